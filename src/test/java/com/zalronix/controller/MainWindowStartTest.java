package com.zalronix.controller;

import com.zalronix.chart.integration.StandIn;
import com.zalronix.chart.integration.SymbolDataService;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.chartdata.OptionsDialog;
import com.zalronix.model.JournalEvent;
import com.zalronix.service.JournalService;
import com.zalronix.service.LanguageService;
import com.zalronix.service.SoundManager;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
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

    /** A terminal hidden before F11 stays hidden after it; the side panel shown before comes back. */
    @Test
    void leavingFullScreenRestoresOnlyWhatWasShown() throws Exception {
        MainController main = showMainWindow();
        Scene scene = FxTestSupport.onFx(() -> main.getPrimaryStage().getScene());
        Node terminal = FxTestSupport.onFx(() -> scene.lookup("#bottomTabsArea"));
        Node side = FxTestSupport.onFx(() -> scene.lookup("#sidePanel"));
        try {
            FxTestSupport.runFx(() -> menuItem(main, "Terminal").fire());
            FxTestSupport.runFx(main::toggleFullScreen);
            FxTestSupport.runFx(main::toggleFullScreen);
            assertNull(FxTestSupport.onFx(terminal::getScene), "the terminal stays hidden");
            assertNotNull(FxTestSupport.onFx(side::getScene), "the side panel is back");
        } finally {
            close(main);
        }
    }

    /** Insert › Objects › Shapes › Rectangle arms the rectangle on the active chart; a press and release draw it. */
    @Test
    void objectsMenuItemArmsItsToolOnTheActiveChart() throws Exception {
        MainController main = showMainWindow();
        SimpleChartController chart = FxTestSupport.onFx(main::getActiveSimpleChartController);
        try {
            FxTestSupport.runFx(() -> menuItem(main, "Rectangle").fire());
            Node pane = FxTestSupport.onFx(() -> activeChartPane(main));
            for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED)) {
                double x = type == MouseEvent.MOUSE_PRESSED ? 100 : 250;
                FxTestSupport.runFx(() -> Event.fireEvent(pane, new MouseEvent(type, x, x / 2, x, x / 2, MouseButton.PRIMARY,
                        1, false, false, false, false, true, false, false, false, false, false, null)));
            }
            List<SimpleChartController.DrawingTool> tools = FxTestSupport.onFx(() -> List.copyOf(chart.getDrawingTools()));
            assertEquals(1, tools.size());
            assertInstanceOf(SimpleChartController.RectangleTool.class, tools.get(0));
        } finally {
            close(main);
        }
    }

    /** A timeframe or chart type set on the chart itself shows on the toolbar; pressing the shown button keeps it. */
    @Test
    void toolbarFollowsTheChartAndActsOnEveryPress() throws Exception {
        MainController main = showMainWindow();
        SimpleChartController chart = FxTestSupport.onFx(main::getActiveSimpleChartController);
        try {
            FxTestSupport.runFx(() -> chart.changeTimeframe("M15")); // as the chart's context menu does
            ToggleButton m15 = toolbarButton(main, "M15");
            assertTrue(FxTestSupport.onFx(m15::isSelected));
            FxTestSupport.runFx(m15::fire);
            assertTrue(FxTestSupport.onFx(m15::isSelected), "pressing the selected timeframe keeps it");
            FxTestSupport.runFx(() -> chart.setChartType(SimpleChartController.ChartType.LINE));
            assertTrue(FxTestSupport.onFx(toolbarButton(main, "Line")::isSelected));
            FxTestSupport.runFx(toolbarButton(main, "H1")::fire);
            assertEquals("H1", FxTestSupport.onFx(chart::getTimeframe));
        } finally {
            close(main);
        }
    }

    /** File › Close closes the window's chart (no more ticks reach it); the window is hidden. */
    private static void close(MainController main) throws Exception {
        FxTestSupport.runFx(() -> {
            menuItem(main, "Close").fire();
            main.getPrimaryStage().hide();
        });
    }

    private static MenuItem menuItem(MainController main, String text) {
        MenuBar bar = (MenuBar) main.getPrimaryStage().getScene().lookup(".menu-bar");
        List<MenuItem> items = new java.util.ArrayList<>(bar.getMenus());
        for (int i = 0; i < items.size(); i++) {
            if (text.equals(items.get(i).getText())) return items.get(i);
            if (items.get(i) instanceof Menu m) items.addAll(m.getItems());
        }
        throw new AssertionError("no menu item " + text);
    }

    private static ToggleButton toolbarButton(MainController main, String text) throws Exception {
        return FxTestSupport.onFx(() -> (ToggleButton) main.getPrimaryStage().getScene().getRoot()
                .lookupAll(".toggle-button").stream().filter(n -> text.equals(((ToggleButton) n).getText()))
                .findFirst().orElseThrow());
    }

    /** The chart pane that is shown (the active chart's). */
    private static Node activeChartPane(MainController main) {
        return main.getPrimaryStage().getScene().getRoot().lookupAll("#chartPane").stream().filter(n -> {
            for (Node p = n; p != null; p = p.getParent()) if (!p.isVisible()) return false;
            return true;
        }).findFirst().orElseThrow();
    }

    /** Sounds switched off in Options (saved settings) are off again after a start. */
    @Test
    void savedOptionsApplyAtStart() throws Exception {
        OptionsDialog.Settings soundsOff = new OptionsDialog.Settings();
        soundsOff.connectSound = false;
        OptionsDialog.saveSettings(soundsOff);
        try {
            showMainWindow();
            assertFalse(SoundManager.getInstance().isSoundEnabled("connect"));
        } finally {
            OptionsDialog.saveSettings(new OptionsDialog.Settings());
            OptionsDialog.applySettings(new OptionsDialog.Settings());
        }
    }

    /** The language chosen before a start labels terminal tabs, toolbar and account line; a change relabels them. */
    @Test
    void terminalTabsToolbarAndAccountLineFollowTheLanguage() throws Exception {
        LanguageService.getInstance().setLanguage("de");
        try {
            MainController main = showMainWindow();
            Parent root = FxTestSupport.onFx(() -> main.getPrimaryStage().getScene().getRoot());
            assertTrue(FxTestSupport.waitFor(() -> texts(root).containsAll(
                    List.of("Handel", "Nachrichten", "Postfach", "Tagebuch", "Neues Diagramm", "Saldo:"))), texts(root)::toString);
            LanguageService.getInstance().setLanguage("en");
            assertTrue(FxTestSupport.waitFor(() -> texts(root).containsAll(
                    List.of("Trade", "News", "Mailbox", "Journal", "New Chart", "Balance:"))), texts(root)::toString);
        } finally {
            LanguageService.getInstance().setLanguage("en");
        }
    }

    /** Tab, button and label texts of the main window. */
    private static List<String> texts(Parent root) {
        List<String> texts = new ArrayList<>();
        root.lookupAll(".tab-pane").forEach(p -> ((TabPane) p).getTabs().forEach(t -> texts.add(t.getText())));
        root.lookupAll(".button").forEach(b -> texts.add(((Labeled) b).getText()));
        root.lookupAll(".label").forEach(l -> texts.add(((Labeled) l).getText()));
        return texts;
    }
}
