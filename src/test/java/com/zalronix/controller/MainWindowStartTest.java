package com.zalronix.controller;

import com.zalronix.model.JournalEvent;
import com.zalronix.service.JournalService;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TabPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
}
