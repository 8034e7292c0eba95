/*
 * Tests the history center view in two ways. The first points it at a port with no listener and
 * waits for the symbol tree to fill, then selects an H1 timeframe. It fills the candle table by
 * hand, exports it with the private exportToCSV, clears it and reads the file back with
 * importFromCSV, with modal messages answered throughout, and then checks both the file and the
 * reloaded rows. The second starts StandIn, points the controller at the returned URL, calls the
 * private downloadHistory and watches the status label for a Downloaded report with a positive
 * count.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.zalronix.chart.integration.StandIn;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HistoryCenterControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    /**
     * Builds a candle whose high and low sit 0.001 outside the open and close: open 1.08520 and
     * close 1.08610 give high 1.08710 and low 1.08420.
     */
    private static HistoryCenterController.CandleData candle(String time, double open, double close, long volume) {
        HistoryCenterController.CandleData c = new HistoryCenterController.CandleData();
        c.setTime(time);
        c.setOpen(open);
        c.setHigh(Math.max(open, close) + 0.001);
        c.setLow(Math.min(open, close) - 0.001);
        c.setClose(close);
        c.setVolume(volume);
        return c;
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportedCandlesImportBackIntoTheTable() throws Exception {
        int deadPort;
        // Binding port 0 gets a free port from the system; closing the socket right away leaves
        // nothing listening, so requests to that URL fail to connect.
        try (ServerSocket s = new ServerSocket(0)) { deadPort = s.getLocalPort(); }
        String noServer = "http://127.0.0.1:" + deadPort;

        FXMLLoader loader = FxTestSupport.show("HistoryCenter.fxml");
        HistoryCenterController controller = loader.getController();
        controller.setServerUrl(noServer);
        Parent root = loader.getRoot();
        TreeView<String> tree = (TreeView<String>) root.lookup("#symbolTreeView");
        TableView<HistoryCenterController.CandleData> table =
                (TableView<HistoryCenterController.CandleData>) root.lookup("#candleTable");
        File csv = Files.createTempFile("history", ".csv").toFile();
        csv.deleteOnExit();
        // Both methods are private, so they are fetched by reflection and made accessible before
        // use.
        Method export = HistoryCenterController.class.getDeclaredMethod("exportToCSV", File.class);
        Method importCsv = HistoryCenterController.class.getDeclaredMethod("importFromCSV", File.class);
        export.setAccessible(true);
        importCsv.setAccessible(true);

        // Messages are answered for the whole block, so modal windows raised while loading,
        // exporting or importing neither block the FX thread nor go unrecorded.
        try (AutoCloseable answering = FxTestSupport.answerMessages()) {
            // the server is unreachable, so the tree falls back to its built-in symbol list
            assertTrue(FxTestSupport.waitFor(() -> !tree.getRoot().getChildren().isEmpty()));
            FxTestSupport.runFx(() -> {
                TreeItem<String> category = tree.getRoot().getChildren().get(0);
                TreeItem<String> symbol = category.getChildren().get(0);
                category.setExpanded(true);
                symbol.setExpanded(true);
                tree.getSelectionModel().select(symbol.getChildren().get(4));   // 1 Hour (H1)
            });
            // Gives the selection time to run whatever loading it starts before the table is
            // filled by hand.
            FxTestSupport.settle(500);
            FxTestSupport.onFx(() -> {
                // The candles are listed newest first, and the reloaded table must keep that
                // order.
                table.getItems().setAll(List.of(
                        candle("2024.03.01 11:00", 1.08520, 1.08610, 1200),
                        candle("2024.03.01 10:00", 1.08400, 1.08520, 900)));
                export.invoke(controller, csv);
                table.getItems().clear();
                // Method.invoke wraps anything the method throws in InvocationTargetException,
                // which onFx then rethrows from its future.
                importCsv.invoke(controller, csv);
                return null;
            });
            // The import may fill the table later, so the size is polled rather than checked at
            // once.
            assertTrue(FxTestSupport.waitFor(() -> table.getItems().size() == 2));
            FxTestSupport.settle(500);
        }

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Time,Open,High,Low,Close,Volume", lines.get(0));
        // One header line plus one line for each candle.
        assertEquals(3, lines.size());
        HistoryCenterController.CandleData newest = table.getItems().get(0);
        assertEquals("2024.03.01 11:00", newest.getTime());
        assertEquals(1.08610, newest.getClose(), 1e-9);
        assertEquals(1200, newest.getVolume());
        assertEquals(900, table.getItems().get(1).getVolume());
        // The import reports its count in a message window, whose text the answerer recorded.
        assertTrue(FxTestSupport.messages.stream().anyMatch(m -> m.contains("Imported 2 candles")),
                FxTestSupport.messages.toString());
    }

    @Test
    void downloadReportsTheCandlesTheServerSent() throws Exception {
        // StandIn.start returns the base URL of a locally started server, and the controller is
        // pointed at it.
        String server = StandIn.start();
        FXMLLoader loader = FxTestSupport.show("HistoryCenter.fxml");
        HistoryCenterController controller = loader.getController();
        controller.setServerUrl(server);
        Label status = (Label) ((Parent) loader.getRoot()).lookup("#statusLabel");
        // The listener fills this list on the FX thread while the test thread reads it, so a
        // thread-safe list is used.
        List<String> shown = new CopyOnWriteArrayList<>();
        Method download = HistoryCenterController.class.getDeclaredMethod("downloadHistory",
                String.class, String.class, LocalDate.class, LocalDate.class);
        download.setAccessible(true);
        FxTestSupport.onFx(() -> {
            // The listener is added before the download starts, so every status text is recorded,
            // including ones that are replaced quickly.
            status.textProperty().addListener((o, old, text) -> shown.add(text));
            return download.invoke(controller, "EURUSD", "H1", LocalDate.now().minusDays(10), LocalDate.now());
        });
        assertTrue(FxTestSupport.waitFor(() -> shown.stream().anyMatch(t -> t.startsWith("Downloaded "))),
                shown.toString());
        String done = shown.stream().filter(t -> t.startsWith("Downloaded ")).findFirst().orElseThrow();
        // The second space-separated word of the report is the candle count: a report starting
        // Downloaded 240 gives 240, which must be positive.
        assertTrue(Integer.parseInt(done.split(" ")[1]) > 0, done);
    }
}
