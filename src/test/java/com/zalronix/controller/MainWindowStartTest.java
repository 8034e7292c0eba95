package com.zalronix.controller;

import com.zalronix.chart.integration.StandIn;
import com.zalronix.chart.integration.SymbolDataService;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.model.JournalEvent;
import com.zalronix.service.JournalService;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.zalronix.controller.FxTestSupport.showMainWindow;
import static org.junit.jupiter.api.Assertions.*;

/** The start: MainApp's Main.fxml loads with MainController and the main window's areas. */
class MainWindowStartTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
    }

    @Test
    void mainWindowLoadsWithItsAreasAndLogsTheStart() throws Exception {
        CompletableFuture<Object[]> loaded = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
                Parent root = loader.load();
                TabPane charts = (TabPane) loader.getNamespace().get("chartTabPane");
                loaded.complete(new Object[]{loader.getController(), root, charts.getTabs().size()});
            } catch (Throwable t) {
                loaded.completeExceptionally(t);
            }
        });
        Object[] result = loaded.get(60, TimeUnit.SECONDS);

        assertInstanceOf(MainController.class, result[0]);
        assertSame(result[0], MainController.getInstance());
        assertNotNull(MarketWatchAreaController.getInstance(), "market watch area");
        assertNotNull(BottomTabsAreaController.getInstance(), "terminal tabs");
        assertNotNull(AccountInfoController.getInstance(), "account line");
        assertTrue((int) result[2] >= 1, "the chart area opens a chart");

        CompletableFuture<Boolean> started = new CompletableFuture<>();
        Platform.runLater(() -> started.complete(JournalService.getInstance().getEvents().stream()
                .map(JournalEvent::getMessage).anyMatch("Terminal started"::equals)));
        assertTrue(started.get(10, TimeUnit.SECONDS), "Journal shows the start");
    }

    /** Before any login the started main window connects and asks the server for the Market Watch symbols. */
    @Test
    void marketWatchSymbolsAreRequestedAtStartWithoutLogin() throws Exception {
        StandIn.start();
        SymbolDataService.getInstance().clearData();
        showMainWindow();
        assertTrue(FxTestSupport.waitFor(SymbolDataService.getInstance()::isDataLoaded), "symbols answered before login");
    }

    /** A chart tab opened for a symbol is titled with it and moves with that symbol's live prices. */
    @Test
    void chartTabShowsItsSymbolAndGetsItsTicks() throws Exception {
        StandIn.start();
        MainController main = showMainWindow();
        SimpleChartController chart = FxTestSupport.onFx(() -> main.openChart("GBPUSD", "M15"));
        TabPane tabs = FxTestSupport.onFx(() -> (TabPane) main.getPrimaryStage().getScene().lookup(".tab-pane"));
        assertEquals("GBPUSD,M15", FxTestSupport.onFx(() -> tabs.getSelectionModel().getSelectedItem().getText()));
        assertTrue(FxTestSupport.waitFor(() -> {
            MarketWatchAreaController.getInstance().updatePriceFromIntegration("GBPUSD", 1.23456, 1.23471, 0);
            return chart.getCurrentBid() == 1.23456;
        }), "the tick reaches the chart");
    }

    /** After a click in the main window, chart menus act on its chart tab, not on a chart window opened before. */
    @Test
    void chartMenusFollowTheWindowInUse() throws Exception {
        MainController main = showMainWindow();
        FxTestSupport.runFx(() -> main.openChartWindow("GBPUSD"));
        try {
            assertNotNull(FxTestSupport.onFx(main::getActiveChartController), "the new chart window is in use");
            FxTestSupport.runFx(() -> Event.fireEvent(main.getPrimaryStage(), new MouseEvent(MouseEvent.MOUSE_PRESSED,
                    5, 5, 5, 5, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
            assertNull(FxTestSupport.onFx(main::getActiveChartController), "menus act on the chart tab");
        } finally {
            FxTestSupport.runFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s
                    && String.valueOf(s.getTitle()).startsWith("Chart - ")).toList().forEach(Window::hide));
        }
    }

    /** Leaving full screen with ESC (the stage leaves it by itself) brings the panels back. */
    @Test
    void leavingFullScreenRestoresThePanels() throws Exception {
        MainController main = showMainWindow();
        Node menuBar = FxTestSupport.onFx(() -> main.getPrimaryStage().getScene().lookup(".menu-bar"));
        FxTestSupport.runFx(main::toggleFullScreen);
        assertFalse(FxTestSupport.onFx(menuBar::isVisible));
        FxTestSupport.runFx(() -> main.getPrimaryStage().setFullScreen(false));
        assertTrue(FxTestSupport.onFx(menuBar::isVisible));
    }
}
