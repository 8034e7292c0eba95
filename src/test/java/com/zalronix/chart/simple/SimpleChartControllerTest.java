/*
 * Drives real SimpleChartController instances, loaded from SimpleChart.fxml and shown in their own
 * stages, from the test thread by hopping onto the JavaFX thread with onFx and polling with
 * waitFor. openChart builds each chart and records its FXML root in ROOTS, so that mouse and key
 * can fire events straight at the #chartPane node. Each test feeds candles either from a local
 * HttpServer or directly through setData, then checks the controller's candles, drawings,
 * indicators, trade callback, Depth of Market window or colours. startFx must run before any
 * helper, because every helper depends on Platform.runLater.
 */
package com.zalronix.chart.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalronix.chart.data.OhlcData;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Charts opened the way the main window opens them (SimpleChart.fxml, initializeChart), checked
 * through their candle list, drawing list and templates.
 */
class SimpleChartControllerTest {

    /**
     * Each controller maps to its FXML root. The map is filled only in openChart and never
     * cleared. It is written and read only inside onFx jobs, so a plain HashMap is touched by the
     * FX thread alone.
     */
    private static final java.util.Map<SimpleChartController, Parent> ROOTS = new java.util.HashMap<>();

    /**
     * Runs once before any test. user.home is redirected first, so every chart opened later in
     * this class reads and writes under the temporary directory.
     */
    @BeforeAll
    static void startFx() throws Exception {
        // Templates and chart state go under the user's config dir; keep them out of the real one.
        System.setProperty("user.home", Files.createTempDirectory("scc-home").toString());
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // for example when another test class in the same JVM started it. Catching that
            // exception lets either case go on.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
    }

    /**
     * Runs the job on the FX thread and blocks the caller for up to 20 seconds. Failures thrown by
     * the job, including AssertionErrors, come back wrapped in an ExecutionException from get.
     * This must not be called on the FX thread itself: the queued job could never run while get
     * blocks that thread, so the call would hang until the timeout.
     */
    private static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(job.call());
            } catch (Throwable t) {
                // Throwable is caught so that the future always completes; otherwise an Error in
                // the job would leave get waiting out the full timeout.
                f.completeExceptionally(t);
            }
        });
        return f.get(20, TimeUnit.SECONDS);
    }

    /**
     * The condition is evaluated on the FX thread, so it sees the state that thread writes. It is
     * rechecked every 50 ms, and the 15 second deadline is tested only between checks, so one slow
     * check can overrun it.
     */
    private static void waitFor(BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!onFx(cond::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Loads a fresh chart in its own 800 by 500 stage and returns its controller once the queued
     * layout work has run.
     */
    private static SimpleChartController openChart() throws Exception {
        SimpleChartController c = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(SimpleChartController.class.getResource("/com/zalronix/view/SimpleChart.fxml"));
            Parent root = loader.load();
            // Other test classes in this JVM point the server setting at the stand-in; these charts
            // get their candles from the test, so their own history load must find no server.
            ((SimpleChartController) loader.getController()).setServerUrl("http://127.0.0.1:1");
            // Anchoring on all four sides stretches the chart root over the whole scene, so the
            // pixel positions the tests fire at fall on the chart.
            AnchorPane holder = new AnchorPane(root);
            AnchorPane.setTopAnchor(root, 0.0);
            AnchorPane.setLeftAnchor(root, 0.0);
            AnchorPane.setRightAnchor(root, 0.0);
            AnchorPane.setBottomAnchor(root, 0.0);
            Stage stage = new Stage();
            stage.setScene(new Scene(holder, 800, 500));
            stage.show();
            // The root must be recorded before any mouse or key call, because those helpers find
            // #chartPane through ROOTS.
            ROOTS.put(loader.getController(), root);
            return loader.getController();
        });
        // initialize() defers its first sizing through nested runLater calls
        for (int i = 0; i < 5; i++) onFx(() -> null);
        return c;
    }

    /**
     * Builds hourly candles from a fixed start. The open swings by at most 0.001 around 1.10, high
     * and low sit 0.002 either side, and close is open plus 0.0005. For i = 0 that gives open
     * 1.10, high 1.102, low 1.098, close 1.1005 and volume 100. Every volume is non-zero, and all
     * prices stay within 1.097 to 1.103.
     */
    private static List<OhlcData> candles(int n) {
        List<OhlcData> list = new ArrayList<>();
        LocalDateTime t = LocalDateTime.of(2024, 3, 4, 0, 0);
        for (int i = 0; i < n; i++) {
            double o = 1.10 + 0.001 * Math.sin(i / 3.0);
            list.add(new OhlcData(t.plusHours(i), o, o + 0.002, o - 0.002, o + 0.0005, 100 + i));
        }
        return list;
    }

    /**
     * Builds a primary-button event with click count 1, primaryButtonDown true, no modifier keys
     * and no pick result, using x and y for both the event and the screen coordinates.
     */
    private static void mouse(SimpleChartController c, javafx.event.EventType<MouseEvent> type, double x, double y) throws Exception {
        onFx(() -> {
            Event.fireEvent(ROOTS.get(c).lookup("#chartPane"), new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
    }

    @Test
    void historyFromServerBecomesTheCandleListAndFollowsTheTimeframe() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A query containing timeframe=M15 gets a bare JSON array of three candles. Any other
        // query gets the candles wrapped in an object, so one test feeds the chart both shapes.
        server.createContext("/api/history/last", ex -> {
            String q = ex.getRequestURI().getQuery();
            String body = q.contains("timeframe=M15")
                    ? "[{\"time\":\"2024-03-04T12:00:00\",\"open\":1.2,\"high\":1.21,\"low\":1.19,\"close\":1.205,\"tickVolume\":5},"
                    + "{\"time\":\"2024-03-04T12:15:00\",\"open\":1.205,\"high\":1.22,\"low\":1.2,\"close\":1.215,\"tickVolume\":6},"
                    + "{\"time\":\"2024-03-04T12:30:00\",\"open\":1.215,\"high\":1.23,\"low\":1.21,\"close\":1.225,\"tickVolume\":7}]"
                    : "{\"candles\":["
                    + "{\"time\":\"2024-03-04T10:00:00\",\"open\":1.1000,\"high\":1.1010,\"low\":1.0990,\"close\":1.1005,\"tickVolume\":12},"
                    + "{\"time\":\"2024-03-04T11:00:00\",\"open\":1.1005,\"high\":1.1005,\"low\":1.1005,\"close\":1.1005,\"tickVolume\":0},"
                    + "{\"time\":\"2024-03-04T12:00:00\",\"open\":1.1005,\"high\":1.1030,\"low\":1.1001,\"close\":1.1025,\"tickVolume\":30}"
                    + "]}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is declared up front, and close ends the exchange.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        try {
            SimpleChartController c = openChart();
            onFx(() -> {
                // Replaces the unreachable URL set in openChart before initializeChart starts its
                // history load, so this chart's candles come from the server above.
                c.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
                c.initializeChart("AUDNZD", "H1"); // a symbol no other test caches
                return null;
            });
            // The history arrives asynchronously, so the test polls until the list settles at two
            // of the three served candles.
            waitFor(() -> c.getCandles().size() == 2);
            // the flat zero-volume candle is dropped; the others keep their prices in time order
            List<OhlcData> got = onFx(() -> new ArrayList<>(c.getCandles()));
            assertEquals(1.1005, got.get(0).getClose(), 1e-9);
            assertEquals(1.1025, got.get(1).getClose(), 1e-9);
            assertEquals(30, got.get(1).getVolume());
            assertTrue(got.get(0).getTime().isBefore(got.get(1).getTime()));

            // The M15 body has no flat zero-volume candle, so all three should remain, the last
            // closing at 1.225.
            onFx(() -> { c.changeTimeframe("M15"); return null; });
            waitFor(() -> c.getCandles().size() == 3);
            assertEquals("M15", onFx(c::getTimeframe));
            assertEquals(1.225, onFx(() -> c.getCandles().get(2).getClose()), 1e-9);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void trendLineIsDrawnSelectedAndMovedWithTheMouse() throws Exception {
        SimpleChartController c = openChart();
        onFx(() -> { c.setData(candles(120)); return null; });
        waitFor(() -> c.getCandles().size() == 120);
        // the price scale is set by the first redraw after the data arrives
        waitFor(() -> c.priceToScreenY(1.099) > c.priceToScreenY(1.101) + 10);

        onFx(() -> { c.activateDrawingMode("Trend Line"); return null; });
        // Press, drag and release together draw a segment from (200, 150) to (400, 300).
        mouse(c, MouseEvent.MOUSE_PRESSED, 200, 150);
        mouse(c, MouseEvent.MOUSE_DRAGGED, 400, 300);
        mouse(c, MouseEvent.MOUSE_RELEASED, 400, 300);

        SimpleChartController.DrawingTool tool = onFx(() -> c.getDrawingTools().get(0));
        assertTrue(tool instanceof SimpleChartController.TrendLine);
        // (300, 225) is the midpoint of that segment, so it must hit. (300, 120) lies 105 pixels
        // above it, so it must miss.
        assertTrue(onFx(() -> tool.hitTest(300, 225, c)));
        assertFalse(onFx(() -> tool.hitTest(300, 120, c)));

        // click selects it, then dragging its middle handle moves both ends
        SimpleChartController.TrendLine line = (SimpleChartController.TrendLine) tool;
        // The stored points hold a candle index in x and a price in y, as the conversions below
        // show. The start is captured before the drag for comparison.
        Point2D start = line.getStartPoint();
        mouse(c, MouseEvent.MOUSE_PRESSED, 300, 225);
        mouse(c, MouseEvent.MOUSE_RELEASED, 300, 225);
        assertTrue(onFx(tool::isSelected));
        // The middle handle's screen position is recomputed from the stored ends rather than
        // reusing (300, 225), so the press lands wherever those ends now map.
        double midX = onFx(() -> (c.indexToScreenX((int) line.getStartPoint().getX()) + c.indexToScreenX((int) line.getEndPoint().getX())) / 2);
        double midY = onFx(() -> (c.priceToScreenY(line.getStartPoint().getY()) + c.priceToScreenY(line.getEndPoint().getY())) / 2);
        mouse(c, MouseEvent.MOUSE_PRESSED, midX, midY);
        // A purely horizontal 70 pixel drag must move the start index forward and leave its price
        // unchanged within 1e-9.
        mouse(c, MouseEvent.MOUSE_DRAGGED, midX + 70, midY);
        mouse(c, MouseEvent.MOUSE_RELEASED, midX + 70, midY);
        assertTrue(line.getStartPoint().getX() > start.getX());
        assertEquals(start.getY(), line.getStartPoint().getY(), 1e-9);
    }

    /**
     * Fires a KEY_PRESSED event with empty character and text, with only Alt optionally down,
     * straight at #chartPane.
     */
    private static void key(SimpleChartController c, KeyCode code, boolean alt) throws Exception {
        onFx(() -> {
            Event.fireEvent(ROOTS.get(c).lookup("#chartPane"),
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, alt, false));
            return null;
        });
    }

    @Test
    void deleteKeyRemovesTheSelectedDrawingOnly() throws Exception {
        SimpleChartController c = openChart();
        // Two lines at different prices; only the second is marked selected.
        SimpleChartController.HorizontalLine kept = new SimpleChartController.HorizontalLine(1.1010);
        SimpleChartController.HorizontalLine selected = new SimpleChartController.HorizontalLine(1.1020);
        onFx(() -> {
            c.addDrawingTool(kept);
            c.addDrawingTool(selected);
            selected.setSelected(true);
            return null;
        });
        key(c, KeyCode.DELETE, false);
        // Comparing with List.of(kept) checks that exactly one drawing remains and that it is the
        // unselected one.
        assertEquals(List.of(kept), onFx(() -> new ArrayList<>(c.getDrawingTools())));
    }

    @Test
    void depthOfMarketLadderFollowsTheChartTicks() throws Exception {
        SimpleChartController c = openChart();
        onFx(() -> { c.setSymbol("EURUSD"); c.setData(candles(20)); return null; });
        waitFor(() -> c.getCandles().size() == 20);
        key(c, KeyCode.B, true); // Alt+B opens the Depth of Market
        try {
            // Sends the two prices as a tick. The ladder is then found by scanning every open
            // window for a DomTradePanel with a label reading 1.23450, which also checks the
            // five-decimal formatting.
            onFx(() -> { c.updatePrice(1.23450, 1.23470); return null; });
            waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof com.zalronix.chartdata.DomTradePanel d
                    && d.getScene().getRoot().lookupAll(".label").stream()
                            .anyMatch(n -> "1.23450".equals(((Label) n).getText()))));
        } finally {
            onFx(() -> {
                // The windows are copied with toList before closing, because closing removes them
                // from the live window list while it is being streamed. Closing them keeps later
                // tests that scan all windows from seeing this panel.
                Window.getWindows().stream().filter(w -> w instanceof com.zalronix.chartdata.DomTradePanel).toList()
                        .forEach(w -> ((Stage) w).close());
                return null;
            });
        }
    }

    @Test
    void templateCarriesDrawingsAndIndicatorsToAnotherChart() throws Exception {
        SimpleChartController a = openChart();
        onFx(() -> {
            a.setData(candles(80));
            return null;
        });
        waitFor(() -> a.getCandles().size() == 80);
        onFx(() -> {
            // Explicit index and price points plus a non-default colour, so the template must
            // carry coordinates and colour as well as the drawing type.
            SimpleChartController.TrendLine tl = new SimpleChartController.TrendLine(new Point2D(10, 1.1010), new Point2D(40, 1.1030));
            tl.setColor(Color.web("#123456"));
            a.addDrawingTool(tl);
            a.addDrawingTool(new SimpleChartController.HorizontalLine(1.1020));
            a.addIndicator(new SimpleChartController.MovingAverageIndicator(14, "EMA", Color.ORANGE));
            // Saved under the temporary user.home, where chart b loads it by the same name.
            a.saveAsTemplate("roundtrip");
            return null;
        });

        SimpleChartController b = openChart();
        onFx(() -> {
            b.setData(candles(80));
            return null;
        });
        waitFor(() -> b.getCandles().size() == 80);
        onFx(() -> { b.loadTemplate("roundtrip"); return null; });

        // The restored drawings are expected in the order they were added: the trend line first,
        // then the horizontal line.
        List<SimpleChartController.DrawingTool> tools = onFx(() -> new ArrayList<>(b.getDrawingTools()));
        assertEquals(2, tools.size());
        SimpleChartController.TrendLine tl = (SimpleChartController.TrendLine) tools.get(0);
        assertEquals(new Point2D(10, 1.1010), tl.getStartPoint());
        assertEquals(new Point2D(40, 1.1030), tl.getEndPoint());
        assertEquals(Color.web("#123456"), tl.getColor());
        assertEquals(1.1020, ((SimpleChartController.HorizontalLine) tools.get(1)).getPrice(), 1e-9);

        List<SimpleChartController.Indicator> inds = onFx(() -> new ArrayList<>(b.getActiveIndicators()));
        assertEquals(1, inds.size());
        assertEquals(14, inds.get(0).getParameters().get("period"));
        assertEquals("EMA", inds.get(0).getParameters().get("type"));
    }

    @Test
    void indicatorsInsertedByNameComputeOnTheChartCandles() throws Exception {
        SimpleChartController c = openChart();
        // With period 3, the SMA has no value for the first two candles, then (1+2+3)/3 = 2,
        // (2+3+4)/3 = 3 and (3+4+3)/3 = 10/3.
        double[] closes = {1.0, 2.0, 3.0, 4.0, 3.0};
        List<OhlcData> data = new ArrayList<>();
        for (int i = 0; i < closes.length; i++) {
            data.add(new OhlcData(LocalDateTime.of(2024, 3, 4, i, 0), closes[i], closes[i] + 0.5, closes[i] - 0.5, closes[i], 10));
        }
        onFx(() -> { c.setData(data); return null; });
        waitFor(() -> c.getCandles().size() == 5);
        onFx(() -> {
            // Indicators are added by name, with their parameters given as JSON text.
            c.addIndicator("SMA", "{\"period\":3}");
            c.addIndicator("RSI", "{\"period\":3}");
            return null;
        });
        List<SimpleChartController.Indicator> inds = onFx(() -> new ArrayList<>(c.getActiveIndicators()));
        List<Double> sma = ((SimpleChartController.MovingAverageIndicator) inds.get(0)).getValues();
        assertEquals(java.util.Arrays.asList(null, null, 2.0, 3.0), sma.subList(0, 4));
        assertEquals(10.0 / 3, sma.get(4), 1e-9);
        // one RSI value per candle: the first at the candle that completes the period
        List<Double> rsi = ((SimpleChartController.RsiIndicator) inds.get(1)).getValues();
        assertEquals(5, rsi.size());
        assertEquals(null, rsi.get(2));
        // Price changes are +1, +1, +1, -1. At candle 3 all three changes are gains, so the RSI is
        // 100. At candle 4 the smoothed gain is (1·2+0)/3 = 2/3 and the loss is (0·2+1)/3 = 1/3,
        // so RS is 2 and the RSI is 100 − 100/3.
        assertEquals(100.0, rsi.get(3), 1e-9);
        assertEquals(100 - 100 / 3.0, rsi.get(4), 1e-9);
    }

    @Test
    void draggingAStopLossLineSendsTheModification() throws Exception {
        SimpleChartController c = openChart();
        onFx(() -> { c.setData(candles(120)); return null; });
        waitFor(() -> c.priceToScreenY(1.099) > c.priceToScreenY(1.101) + 10);
        List<Object[]> sent = new ArrayList<>();
        onFx(() -> {
            // The callback records the first four arguments and ignores the fifth.
            c.setTradeModificationCallback((ticket, sl, tp, account, flag) -> sent.add(new Object[]{ticket, sl, tp, account}));
            // A single trade whose 1.0990 level is the line pressed below.
            c.setChartTrades(List.of(new SimpleChartController.ChartTrade("777", "BUY", 1.1000, 1.0990, 1.1010, 0.1, "5001", true)));
            return null;
        });
        double slY = onFx(() -> c.priceToScreenY(1.0990));
        mouse(c, MouseEvent.MOUSE_PRESSED, 300, slY);
        // Dragging 20 pixels down lowers the price, so the reported stop loss must fall below
        // 1.0990 while the take profit is reported as null.
        mouse(c, MouseEvent.MOUSE_DRAGGED, 300, slY + 20);
        mouse(c, MouseEvent.MOUSE_RELEASED, 300, slY + 20);

        // One call is expected for the whole press-drag-release, not one per drag step. The list
        // is written on the FX thread, and the read happens only after the mouse helpers' round
        // trips have returned.
        assertEquals(1, sent.size());
        assertEquals("777", sent.get(0)[0]);
        assertTrue((Double) sent.get(0)[1] < 1.0990);
        assertEquals(null, sent.get(0)[2]);
        assertEquals("5001", sent.get(0)[3]);
    }

    @Test
    void propertiesOkWithoutTouchingTheColoursKeepsTheChartColours() throws Exception {
        SimpleChartController c = openChart();
        onFx(() -> {
            // Seven colours are set directly. The properties dialog is then opened and its OK
            // button fired without any edits, so the four colours read back must be unchanged.
            c.setColors(Color.web("#112233"), Color.web("#445566"), Color.BLACK, Color.DIMGRAY, Color.YELLOW,
                    Color.ORANGE, Color.PURPLE);
            ChartPropertiesDialog dialog = new ChartPropertiesDialog(c);
            // The OK button is found by its text among the dialog's .button nodes and fired
            // programmatically.
            dialog.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> "OK".equals(((javafx.scene.control.Button) b).getText()))
                    .forEach(b -> ((javafx.scene.control.Button) b).fire());
            return null;
        });
        assertEquals(Color.web("#112233"), onFx(c::getBullColor));
        assertEquals(Color.web("#445566"), onFx(c::getBearColor));
        assertEquals(Color.BLACK, onFx(c::getBackgroundColor));
        assertEquals(Color.YELLOW, onFx(c::getTextColor));
    }
}
