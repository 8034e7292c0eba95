/*
 * Tests drive chart classes on the JavaFX application thread through onFx, which posts a job with
 * runLater and blocks on its result; startFx brings up the toolkit once for the class. Candle data
 * either comes from candles, whose OHLC values follow from the given closes, or is whatever a
 * shown FXML view loads. Tests with a shown window poll until data arrives, sleep past the redraws
 * and then read canvas pixels from snapshots. An empty onFx job serves as a barrier for work
 * already queued on the FX thread. Private state is reached by reflection or StandIn.privateField,
 * and T0Chart gives the drawing tools a linear screen mapping so that grip moves yield exact times
 * and prices.
 */
package com.zalronix.chart.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalronix.chart.canvas.CandlestickChartCanvas;
import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.drawing.DrawingTool;
import com.zalronix.chart.drawing.EllipseTool;
import com.zalronix.chart.drawing.HasLevels;
import com.zalronix.chart.drawing.Level;
import com.zalronix.chart.drawing.SquareTool;
import com.zalronix.chart.indicator.ATRIndicator;
import com.zalronix.chart.indicator.BollingerBandsIndicator;
import com.zalronix.chart.indicator.EMAIndicator;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorLevel;
import com.zalronix.chart.indicator.OsMAIndicator;
import com.zalronix.chart.indicator.RSIIndicator;
import com.zalronix.chart.integration.StandIn;
import com.zalronix.chartdata.IndicatorsDialogBinder;
import com.zalronix.chartdata.LocalHistoryCache;
import com.zalronix.controller.IndicatorsDialogController;
import com.zalronix.controller.IndicatorsDialogController.IndicatorRow;
import com.zalronix.controller.NewChartDialogController;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chart windows (ChartAreaController): history and ticks in the candle list, server candles, built-in indicators, zoom, shape tools. */
class ChartAreaControllerTest {

    @BeforeAll
    static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // for example when another test class in the same JVM started it; that case is
            // ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
    }

    private static <T> T onFx(Callable<T> job) throws Exception {
        // Anything the job throws is carried through the future, and get rethrows it wrapped in
        // ExecutionException; a job that has not finished within 10 seconds fails with
        // TimeoutException. runLater runs jobs in the order they are posted, so onFx(() -> null)
        // returns only after every job posted before it has run.
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(job.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    /** Candles whose closes are given; open = previous close, wicks 0.0005 outside the body. */
    private static List<CandleData> candles(double... closes) {
        List<CandleData> list = new ArrayList<>();
        LocalDateTime t = LocalDateTime.of(2024, 1, 2, 0, 0);
        // Needs at least one close, because the first open is closes[0]. Example: closes 1.1000
        // and 1.1010 give a second candle with open 1.1000, high 1.1015, low 1.0995 and volume
        // 100, 15 minutes after the first.
        double open = closes[0];
        for (double c : closes) {
            list.add(new CandleData(t, open, Math.max(open, c) + 0.0005, Math.min(open, c) - 0.0005, c, 100L));
            open = c;
            t = t.plusMinutes(15);
        }
        return list;
    }

    @Test
    void historyAndTicksReachTheCandleList() throws Exception {
        ChartAreaController chart = onFx(ChartAreaController::new);
        // The last history candle has open 1.1005 (the previous close), close 1.1020 and high
        // 1.1025.
        List<CandleData> history = candles(1.1000, 1.1010, 1.1005, 1.1020);
        onFx(() -> { chart.loadHistoricalData(history); return null; });

        // The EURUSD tick has mid (1.1030 + 1.1032) / 2 = 1.1031 and ask 1.1032, which is above
        // the candle's 1.1025 high.
        chart.onPriceUpdate("EURUSD", 1.1030, 1.1032, System.currentTimeMillis());
        chart.onPriceUpdate("GBPUSD", 1.5000, 1.5002, System.currentTimeMillis());   // other symbol: ignored
        // The empty FX jobs make any tick handling already queued on the FX thread finish before
        // the candles are read.
        onFx(() -> null);
        onFx(() -> null);

        List<OhlcData> bars = onFx(chart::getCandlesAsOhlc);
        // There are still four bars because the tick updated the newest candle instead of
        // appending a new one; that candle's volume rose by one, from 100 to 101.
        assertEquals(4, bars.size());
        assertEquals(history.get(0).getTime(), bars.get(0).getTime());
        assertEquals(1.1010, bars.get(1).getClose(), 1e-9);
        OhlcData last = bars.get(3);
        assertEquals(1.1005, last.getOpen(), 1e-9);
        assertEquals(1.1031, last.getClose(), 1e-9);      // mid of the EURUSD tick
        assertEquals(1.1032, last.getHigh(), 1e-9);       // widened to the ask
        assertEquals(101L, last.getVolume());
    }

    @Test
    void chartWindowFromMarketWatchShowsTheServerCandlesOfItsSymbol() throws Exception {
        // StandIn.start returns the base URL that assertShowsTheServerCandle queries for history.
        String server = StandIn.start();
        // Clearing the GBPUSD M15 cache means the candles checked below cannot have come from a
        // cached copy.
        LocalHistoryCache.getInstance().clearCache("GBPUSD", "M15");
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/NewChartDialog.fxml"));
        // The chart's controller is taken from the loader's namespace under "chartAreaController"
        // after setSymbol and show.
        ChartAreaController chart = onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            ((NewChartDialogController) loader.getController()).setSymbol("GBPUSD");
            stage.show();
            return (ChartAreaController) loader.getNamespace().get("chartAreaController");
        });
        long deadline = System.currentTimeMillis() + 15000;
        // The window starts with 500 candles of its own, so a count above 500 means server history
        // has arrived. The loop gives up after 15 seconds and leaves the failure to the assertion
        // below.
        while (onFx(chart::getCandles).size() <= 500 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);   // 500 are the made-up ones
        }

        assertShowsTheServerCandle(server, chart, "M15");

        // its Timeframes menu (setTimeframe) brings that timeframe's candles and label
        LocalHistoryCache.getInstance().clearCache("GBPUSD", "H4");
        // After the H4 cache is cleared, setTimeframe runs on the FX thread. The wait ends once
        // the count drops to 500 or fewer, because the server has 181 H4 candles; another 15
        // seconds are allowed for this.
        onFx(() -> { chart.setTimeframe("H4"); return null; });
        while (onFx(chart::getCandles).size() > 500 && System.currentTimeMillis() < deadline + 15000) {
            Thread.sleep(100);   // the stand-in has 181 H4 candles
        }
        assertShowsTheServerCandle(server, chart, "H4");
        // The pause gives the timeframe label time to update before it is read through its private
        // field.
        Thread.sleep(500);
        assertEquals("H4", onFx(() -> ((Label) StandIn.privateField(chart, "timeframeLabel")).getText()));
    }

    /** A finished candle of the timeframe is the stand-in's. */
    private static void assertShowsTheServerCandle(String server, ChartAreaController chart, String tf) throws Exception {
        // Asks the server for its last three candles of the timeframe and compares the first of
        // them with the chart candle that has the same time. orElseThrow fails the test when the
        // chart has no candle at that time; only open and close are compared.
        String json = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server
                + "/api/history/last?symbol=GBPUSD&timeframe=" + tf + "&count=3")).build(), BodyHandlers.ofString()).body();
        JsonObject bar = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("candles").get(0).getAsJsonObject();
        LocalDateTime time = LocalDateTime.parse(bar.get("time").getAsString());
        CandleData shown = onFx(chart::getCandles).stream().filter(c -> c.getTime().equals(time)).findFirst().orElseThrow();
        assertEquals(bar.get("open").getAsDouble(), shown.getOpen(), 1e-9);
        assertEquals(bar.get("close").getAsDouble(), shown.getClose(), 1e-9);
    }

    @Test
    void builtInIndicatorAddedFromTheIndicatorsDialogComputesOnTheChartCandles() throws Exception {
        ChartAreaController chart = onFx(ChartAreaController::new);
        // 14 alternating changes of +/-1 (RSI 50), then one +1: Wilder smoothing gives 53.5714...
        double[] closes = new double[16];
        // Trace: with 10 and 11 alternating, the 14 changes are seven +1 and seven -1, so average
        // gain and average loss are both 0.5 and RSI is 50. The extra +1 gives average gain (0.5 ×
        // 13 + 1) / 14 = 7.5 / 14 and average loss 0.5 × 13 / 14 = 6.5 / 14, so RSI = 100 − 100 /
        // (1 + 7.5 / 6.5) ≈ 53.57.
        for (int i = 0; i < 15; i++) closes[i] = (i % 2 == 0) ? 10 : 11;
        closes[15] = closes[14] + 1;
        onFx(() -> { chart.loadHistoricalData(candles(closes)); return null; });

        onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/IndicatorsDialog.fxml"));
            loader.load();
            IndicatorsDialogController dialog = loader.getController();
            // The dialog is connected to this chart through IndicatorsDialogBinder and
            // setChartAreaController before the RSI row, found by name in the table, is selected
            // and the add button fired.
            new IndicatorsDialogBinder(dialog, chart);
            dialog.setChartAreaController(chart);
            @SuppressWarnings("unchecked")
            TableView<IndicatorRow> table = (TableView<IndicatorRow>) loader.getNamespace().get("indicatorsTable");
            IndicatorRow rsiRow = table.getItems().stream().filter(r -> r.getName().equals("RSI")).findFirst().orElseThrow();
            table.getSelectionModel().select(rsiRow);
            ((Button) loader.getNamespace().get("addButton")).fire();
            return null;
        });

        List<Indicator> attached = onFx(chart::getIndicatorsForContextMenu);
        assertEquals(1, attached.size());
        assertTrue(attached.get(0) instanceof RSIIndicator);
        List<Double> values = ((RSIIndicator) attached.get(0)).getValues();
        assertNotNull(values);
        // Sixteen closes with period 14 give two values: the first needs 15 closes for 14 changes,
        // and the second comes from the last close.
        assertEquals(2, values.size());
        assertEquals(50.0, values.get(0), 1e-9);
        assertEquals(100 - 100 / (1 + (7.5 / 14) / (6.5 / 14)), values.get(1), 1e-9);
    }

    @Test
    void builtInIndicatorValuesBelongToTheirOwnCandle() {
        double[] closes = new double[40];
        // Closes rise by 0.01 per candle, with an added step of 0.1 that repeats every five
        // candles, so neighbouring values differ and a one-candle shift shows.
        for (int i = 0; i < closes.length; i++) closes[i] = 1 + (i % 5) * 0.1 + i * 0.01;
        List<CandleData> data = candles(closes);
        int last = closes.length - 1;

        // the newest candle shows the newest value
        EMAIndicator ema = new EMAIndicator(5);
        ema.calculate(data);
        // getValueAt(last) must be the newest value with four decimals, the same text as
        // formatting getCurrentValue.
        assertEquals(String.format("%.4f", ema.getCurrentValue()), ema.getValueAt(last));
        ATRIndicator atr = new ATRIndicator(5);
        atr.calculate(data);
        assertEquals(String.format("%.4f", atr.getCurrentValue()), atr.getValueAt(last));

        // OsMA's MACD subtracts the slow EMA from the fast EMA of the same candle
        OsMAIndicator osma = new OsMAIndicator(12, 26, 9);
        osma.calculate(data);
        EMAIndicator fast = new EMAIndicator(12);
        EMAIndicator slow = new EMAIndicator(26);
        fast.calculate(data);
        slow.calculate(data);
        List<Double> macd = osma.getMacdValues();
        // The last MACD value must equal the fast EMA minus the slow EMA at the last candle, to
        // 1e-12; taking the two EMAs from different candles would break this.
        assertEquals(fast.getCurrentValue() - slow.getCurrentValue(), macd.get(macd.size() - 1), 1e-12);
    }

    /** OK in the indicator properties writes each level back with its own label, opacity and visibility. */
    @Test
    @SuppressWarnings("unchecked")
    void indicatorPropertiesKeepTheLevelsOwnData() throws Exception {
        // One level at 70 with a label, opacity 0.2, hidden and dashed; the label, opacity and
        // visibility are each checked after the write-back.
        List<Level> kept = new ArrayList<>(List.of(new Level(70, Color.RED, 0.2, "Overbought", false,
                com.zalronix.chart.drawing.LineStyle.DASHED)));
        HasLevels indicator = new HasLevels() {
            public List<Level> getLevels() { return kept; }
            // setLevels replaces the contents of kept, so the assertions read what the dialog
            // wrote back.
            public void setLevels(List<Level> levels) { kept.clear(); kept.addAll(levels); }
        };
        IndicatorPropertiesDialogController dialog = new IndicatorPropertiesDialogController();
        Class<?> type = IndicatorPropertiesDialogController.class;
        // The dialog's fields and methods are private. Reflection sets its indicator, fills its
        // level rows from convertToIndicatorLevels and then runs updateIndicatorLevels.
        Field shown = type.getDeclaredField("indicator");
        Field rows = type.getDeclaredField("levels");
        Method convert = type.getDeclaredMethod("convertToIndicatorLevels", List.class);
        Method update = type.getDeclaredMethod("updateIndicatorLevels");
        for (java.lang.reflect.AccessibleObject o : List.of(shown, rows, convert, update)) o.setAccessible(true);
        shown.set(dialog, indicator);
        ((List<IndicatorLevel>) rows.get(dialog)).addAll((List<IndicatorLevel>) convert.invoke(dialog, kept));
        update.invoke(dialog);
        assertEquals("Overbought", kept.get(0).getLabel());
        assertEquals(0.2, kept.get(0).getOpacity());
        assertFalse(kept.get(0).isVisible());
    }

    @Test
    void rsiIsHundredWithoutLossesAndFiftyOnFlatCloses() {
        RSIIndicator rising = new RSIIndicator(14);
        // Sixteen rising closes give 15 gains and no losses, so both RSI values are 100. Fifteen
        // flat closes give one value with neither gains nor losses, and it must be 50.
        rising.calculate(candles(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
        assertEquals(List.of(100.0, 100.0), rising.getValues());
        RSIIndicator flat = new RSIIndicator(14);
        flat.calculate(candles(5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5));
        assertEquals(List.of(50.0), flat.getValues());
    }

    @Test
    void shownChartWindowReportsTheCandleUnderTheMouseHidesTheGridAndDrawsABuiltInIndicator() throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/ChartArea.fxml"));
        ChartAreaController chart = onFx(() -> {
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 800, 500));
            stage.show();
            return loader.getController();
        });
        Canvas interaction = (Canvas) loader.getNamespace().get("interactionCanvas");
        Canvas grid = (Canvas) loader.getNamespace().get("gridCanvas");
        long deadline = System.currentTimeMillis() + 8000;
        // Waits up to 8 seconds for the view to have candles and a laid-out canvas, then 2.5
        // seconds more so that later redraws do not replace what is read.
        while ((chart.getChartData().isEmpty() || interaction.getWidth() <= 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Thread.sleep(2500);   // past the start-up redraws

        String[] labels = onFx(() -> {
            double x = interaction.getWidth() / 2, y = interaction.getHeight() / 2;
            // A MOUSE_MOVED event with no button at the centre of the interaction canvas; the
            // labels are read in the same FX job, right after the event is handled.
            interaction.fireEvent(new MouseEvent(MouseEvent.MOUSE_MOVED, x, y, x, y, MouseButton.NONE, 0,
                    false, false, false, false, false, false, false, false, false, false, null));
            return new String[] {((Label) loader.getNamespace().get("ohlcLabel")).getText(),
                    ((Label) loader.getNamespace().get("volumeLabel")).getText()};
        });
        assertTrue(labels[0].startsWith("O: "), labels[0]);
        assertTrue(labels[1].matches("Vol: \\d+"), labels[1]);

        // A vertical grid line runs at a tenth of the width; with the grid off that pixel is background.
        Color background = onFx(() -> chart.getStyleManager().getBackgroundColor());
        // The sampled point is where a vertical grid line falls. With the grid on, its RGB
        // difference from the background, summed over the three channels, must exceed 0.05; after
        // setShowGrid(false) it must be within 0.02 on each channel.
        Color on = gridPixel(grid);
        assertTrue(Math.abs(on.getRed() - background.getRed()) + Math.abs(on.getGreen() - background.getGreen())
                + Math.abs(on.getBlue() - background.getBlue()) > 0.05, on + " vs " + background);
        onFx(() -> { chart.setShowGrid(false); return null; });
        // A sleep and an empty FX job wait for the redraw before the pixel is read again.
        Thread.sleep(500);
        onFx(() -> null);
        Color off = gridPixel(grid);
        assertEquals(background.getRed(), off.getRed(), 0.02);
        assertEquals(background.getGreen(), off.getGreen(), 0.02);
        assertEquals(background.getBlue(), off.getBlue(), 0.02);

        // A built-in indicator added to the window is drawn on its indicator layer.
        Canvas layer = (Canvas) loader.getNamespace().get("indicatorsCanvas");
        // paintedPixels samples every other pixel in each direction, so after > before + 100 means
        // roughly 400 more painted pixels.
        int before = paintedPixels(layer);
        onFx(() -> { chart.addOrUpdateIndicator(new BollingerBandsIndicator()); return null; });
        Thread.sleep(500);
        onFx(() -> null);
        int after = paintedPixels(layer);
        assertTrue(after > before + 100, before + " -> " + after);
    }

    @Test
    void shownChartWindowHidesTheGridFromItsSettingsAndItsCtrlGShortcut() throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/ChartArea.fxml"));
        Parent root = onFx(() -> {
            Parent r = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(r, 800, 500));
            stage.show();
            return r;
        });
        ChartAreaController chart = loader.getController();
        Canvas grid = (Canvas) loader.getNamespace().get("gridCanvas");
        long deadline = System.currentTimeMillis() + 8000;
        while ((chart.getChartData().isEmpty() || grid.getWidth() <= 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Thread.sleep(2500);   // past the start-up redraws
        Color background = onFx(() -> chart.getStyleManager().getBackgroundColor());
        // A fresh window shows the grid. setGridVisible(false) must turn the pixel to background,
        // and setGridVisible(true) must bring the grid back.
        assertFalse(showsBackground(grid, background));

        onFx(() -> { chart.setGridVisible(false); return null; });
        assertTrue(showsBackground(grid, background));
        onFx(() -> { chart.setGridVisible(true); return null; });
        assertFalse(showsBackground(grid, background));

        onFx(() -> {
            // The KeyEvent flags are shift, control, alt and meta in that order, so this is
            // Ctrl+G, fired at the scene root; it must hide the grid just as setGridVisible(false)
            // does.
            root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.G, false, true, false, false));
            return null;
        });
        assertTrue(showsBackground(grid, background));
    }

    /** After the next redraw: whether the grid pixel at a tenth of the width is the background colour. */
    private static boolean showsBackground(Canvas grid, Color background) throws Exception {
        Thread.sleep(500);
        onFx(() -> null);
        Color c = gridPixel(grid);
        // Background here means the RGB difference summed over the three channels is under 0.05.
        return Math.abs(c.getRed() - background.getRed()) + Math.abs(c.getGreen() - background.getGreen())
                + Math.abs(c.getBlue() - background.getBlue()) < 0.05;
    }

    @Test
    void zoomButtonsFromAWidthOutsideTheirStepsZoomTheWayPressed() throws Exception {
        ChartAreaController chart = onFx(ChartAreaController::new);
        onFx(() -> { chart.loadHistoricalData(candles(1.10, 1.11, 1.12, 1.13)); return null; });
        int[] counts = onFx(() -> {
            ChartViewport viewport = new ChartViewport(chart);
            // The counts 30 and 400 are set directly before each zoom. The checks accept an
            // unchanged count, so the test fails only when zoomIn shows more candles or zoomOut
            // shows fewer.
            viewport.setVisibleCandleCount(30);
            viewport.zoomIn();
            int in = viewport.getVisibleCandleCount();
            viewport.setVisibleCandleCount(400);
            viewport.zoomOut();
            return new int[] {in, viewport.getVisibleCandleCount()};
        });
        assertTrue(counts[0] <= 30, "zoom in from 30 shows " + counts[0]);
        assertTrue(counts[1] >= 400, "zoom out from 400 shows " + counts[1]);
    }

    @Test
    void candleCanvasZoomKeepsTheNewestCandlesAndTheirPriceRange() throws Exception {
        double[] closes = new double[500];
        // Closes rise by 0.001 per candle, so older candles are lower and a wider view must lower
        // minPrice.
        for (int i = 0; i < closes.length; i++) closes[i] = 1 + i * 0.001;
        CandlestickChartCanvas canvas = onFx(() -> new CandlestickChartCanvas(800, 600));
        onFx(() -> { canvas.setData(candles(closes)); return null; });   // 100 visible from 400

        onFx(() -> { canvas.fireEvent(wheel(-40)); return null; });      // out to 105
        // startIndex leaves the newest candle as the last one shown: 500 − 105 = 395 after the
        // wheel, 500 − 115 = 385 after zoomOut, and 395 again after zoomIn.
        assertEquals(395, (int) StandIn.privateField(canvas, "startIndex"));
        onFx(() -> { canvas.zoomOut(); return null; });                   // 115
        assertEquals(385, (int) StandIn.privateField(canvas, "startIndex"));
        double wideMin = StandIn.privateField(canvas, "minPrice");
        onFx(() -> { canvas.zoomIn(); return null; });                    // 105
        assertEquals(395, (int) StandIn.privateField(canvas, "startIndex"));
        // After zooming in, the oldest visible candles are newer and higher, so minPrice must rise
        // above its value at the wider zoom.
        assertTrue((double) StandIn.privateField(canvas, "minPrice") > wideMin);

        // zoomed out before any data: the data still shows candles
        CandlestickChartCanvas early = onFx(() -> new CandlestickChartCanvas(800, 600));
        // A wheel step before setData must not push startIndex to 500 or beyond, which would leave
        // no candle to draw.
        onFx(() -> { early.fireEvent(wheel(-40)); early.setData(candles(closes)); return null; });
        assertTrue((int) StandIn.privateField(early, "startIndex") < closes.length);
    }

    private static ScrollEvent wheel(double deltaY) {
        // The arguments are x, y, screen x and y, four modifier flags, direct, inertia, then
        // deltaX 0, deltaY, totalDeltaX 0 and totalDeltaY. wheel(-40) zooms out in the canvas test
        // above.
        return new ScrollEvent(ScrollEvent.SCROLL, 100, 100, 100, 100, false, false, false, false, false, false,
                0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
    }

    @Test
    void ellipseGripResizesTheEdgeItSitsOn() throws Exception {
        T0Chart chart = onFx(T0Chart::new);
        // drawn from top-left (x 100, price 1.9) to bottom-right (x 300, price 1.8); its lower-right
        // grip sits at about (271, 185) and moves the bottom-right corner
        EllipseTool down = onFx(() -> new EllipseTool(chart));
        // The first drag puts the start at T0 + 100 min and price 2 − 0.1 = 1.9, and the end at T0
        // + 300 min and price 1.8. The point 45° round the ellipse from its centre (200, 150),
        // with radii 100 and 50, is at 200 + 100 × 0.707 ≈ 271 and 150 + 50 × 0.707 ≈ 185.
        // Dragging it by (10, 10) moves the end corner to x 281 and y 195, which is price 2 −
        // 0.195 = 1.805, and leaves the start unchanged.
        onFx(() -> { drag(down, 100, 100, 300, 200); drag(down, 271, 185, 281, 195); return null; });
        assertEquals(1.9, down.getStartPrice(), 1e-9);
        assertEquals(1.805, down.getEndPrice(), 1e-9);
        assertEquals(T0Chart.T0.plusMinutes(281), down.getEndDateTime());

        // drawn from the bottom upward; the top-middle grip (200, 100) moves the top edge
        EllipseTool up = onFx(() -> new EllipseTool(chart));
        // Drawn upward, the start is at price 1.8 and the end at 1.9. The top-middle grip at (200,
        // 100) dragged to y 80 gives 2 − 0.08 = 1.92. Min and max are used so that either field
        // may hold the top.
        onFx(() -> { drag(up, 100, 200, 300, 100); drag(up, 200, 100, 200, 80); return null; });
        assertEquals(1.8, Math.min(up.getStartPrice(), up.getEndPrice()), 1e-9);
        assertEquals(1.92, Math.max(up.getStartPrice(), up.getEndPrice()), 1e-9);
    }

    @Test
    void squareGripOnTheFirstCornerSideKeepsTheFarCorner() throws Exception {
        T0Chart chart = onFx(T0Chart::new);
        SquareTool square = onFx(() -> new SquareTool(chart));
        // drawn from (100, 100) to (200, 200); the top-left grip and then the left-middle grip are dragged
        onFx(() -> { drag(square, 100, 100, 200, 200); drag(square, 100, 100, 120, 120); return null; });
        // The top-left grip moves from (100, 100) to (120, 120), so the start becomes T0 + 120 min
        // at 2 − 0.12 = 1.88, while the end stays at T0 + 200 min and 1.8.
        assertEquals(T0Chart.T0.plusMinutes(200), square.getEndDateTime());
        assertEquals(1.8, square.getEndPrice(), 1e-9);
        assertEquals(T0Chart.T0.plusMinutes(120), square.getStartDateTime());
        assertEquals(1.88, square.getStartPrice(), 1e-9);
        // The left edge is now at x 120, with its middle at y (120 + 200) / 2 = 160. Dragging that
        // grip to x 140 moves only the start time.
        onFx(() -> { drag(square, 120, 160, 140, 160); return null; });
        assertEquals(T0Chart.T0.plusMinutes(200), square.getEndDateTime());
        assertEquals(T0Chart.T0.plusMinutes(140), square.getStartDateTime());
    }

    /** A chart whose x is minutes after T0 and whose y is 1000 px per price unit below 2.0. */
    static class T0Chart extends ChartAreaController {
        static final LocalDateTime T0 = LocalDateTime.of(2024, 1, 2, 0, 0);
        /**
         * Example: price 1.85 maps to y (2 − 1.85) × 1000 = 150, and x 90 maps to T0 plus 90
         * minutes; getDateTimeForX drops fractional minutes.
         */
        @Override public double getXForDateTime(LocalDateTime t) { return Duration.between(T0, t).toMinutes(); }
        @Override public LocalDateTime getDateTimeForX(double x) { return T0.plusMinutes((long) x); }
        @Override public double getYForPrice(double price) { return (2 - price) * 1000; }
        @Override public double getPriceForY(double y) { return 2 - y / 1000; }
    }

    /** Presses at the first point, drags to the second and releases there. */
    private static void drag(DrawingTool tool, double x0, double y0, double x1, double y1) {
        // One pressed, one dragged and one released event, with the release at the drag's end
        // point.
        tool.onMousePressed(mouse(MouseEvent.MOUSE_PRESSED, x0, y0));
        tool.onMouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, x1, y1));
        tool.onMouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x1, y1));
    }

    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, double y) {
        // Primary button, click count 1, the primary-button-down flag set and no modifiers.
        return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    private static int paintedPixels(Canvas canvas) throws Exception {
        return onFx(() -> {
            // With a transparent fill, unpainted pixels read as ARGB 0, so any non-zero value
            // counts as painted.
            javafx.scene.SnapshotParameters transparent = new javafx.scene.SnapshotParameters();
            transparent.setFill(Color.TRANSPARENT);
            javafx.scene.image.PixelReader r = canvas.snapshot(transparent, null).getPixelReader();
            int n = 0;
            for (int x = 0; x < (int) canvas.getWidth(); x += 2) {
                for (int y = 0; y < (int) canvas.getHeight(); y += 2) {
                    if (r.getArgb(x, y) != 0) n++;
                }
            }
            return n;
        });
    }

    private static Color gridPixel(Canvas grid) throws Exception {
        // Null snapshot parameters use the default fill behind the canvas. The point read is a
        // tenth of the width across and 30% of the height down.
        return onFx(() -> grid.snapshot(null, null).getPixelReader()
                .getColor((int) (grid.getWidth() / 10), (int) (grid.getHeight() * 0.3)));
    }

    /** The canvas as drawn, on a transparent background. */
    private static javafx.scene.image.PixelReader shot(Canvas canvas) throws Exception {
        return onFx(() -> {
            // With a transparent fill, untouched pixels keep opacity 0, so drawn and blank pixels
            // can be told apart by opacity.
            javafx.scene.SnapshotParameters transparent = new javafx.scene.SnapshotParameters();
            transparent.setFill(Color.TRANSPARENT);
            return canvas.snapshot(transparent, null).getPixelReader();
        });
    }

    private static MouseEvent moveTo(double y) {
        return new MouseEvent(MouseEvent.MOUSE_MOVED, 100, y, 100, y, MouseButton.NONE, 0,
                false, false, false, false, false, false, false, false, false, false, null);
    }

    @Test
    void crosshairMovedTwiceWithinTheAxisRepaintIntervalLeavesOnlyTheNewPriceBadge() throws Exception {
        Canvas priceAxis = onFx(() -> new Canvas(60, 200));
        onFx(() -> {
            com.zalronix.chartdata.CrosshairManager crosshair = new com.zalronix.chartdata.CrosshairManager();
            crosshair.setup(new javafx.scene.shape.Line(), new javafx.scene.shape.Line(), priceAxis, new Canvas(400, 30),
                    new javafx.scene.layout.Pane());
            // The data is an empty bar list with a price range of 1.0 to 2.0.
            crosshair.setData(List.of(), 1.0, 2.0, 400, 200, 0);
            // The callback clears the whole price axis, so a first badge still there afterwards
            // means the axis was not cleared before the second badge was drawn.
            crosshair.setAxisRerenderCallback(() -> priceAxis.getGraphicsContext2D().clearRect(0, 0, 60, 200));
            crosshair.enable();
            // the second move comes after the first is drawn, a few microseconds later
            crosshair.onMouseMoved(moveTo(50));
            // runLater queues the second move to run after this job, so the two moves reach the
            // crosshair as separate FX events only moments apart.
            Platform.runLater(() -> crosshair.onMouseMoved(moveTo(150)));
            return null;
        });
        // The barrier lets the queued second move finish. Then the pixel at x 30 in row 50 must be
        // fully transparent, and the one in row 150 mostly opaque.
        onFx(() -> null);
        javafx.scene.image.PixelReader axis = shot(priceAxis);
        assertEquals(0, axis.getArgb(30, 50), "badge of the first move");
        assertTrue(axis.getColor(30, 150).getOpacity() > 0.5, "badge of the second move");
    }

    @Test
    void lineChartRunsFromTheMinimumAtTheBottomToTheMaximumAtTheTop() throws Exception {
        Canvas canvas = onFx(() -> new Canvas(200, 100));
        onFx(() -> {
            LocalDateTime t = LocalDateTime.of(2024, 1, 2, 0, 0);
            // Two points at prices 100 and 110, with the price range also 100 to 110, on a 200 ×
            // 100 canvas.
            new com.zalronix.chartdata.LineChartRenderer(canvas.getGraphicsContext2D(), 0, 100).render(
                    canvas.getGraphicsContext2D(), List.of(new OhlcData(t, 100, 100, 100, 100, 1),
                            new OhlcData(t.plusHours(1), 110, 110, 110, 110, 1)), 100, 110, 0, 200, 100);
            return null;
        });
        // the line from (50, 100) to (150, 0) crosses the middle row
        javafx.scene.image.PixelReader drawn = shot(canvas);
        boolean middleRowDrawn = false;
        // Any pixel in row 50 with opacity above 0.3 counts, wherever the line crosses that row.
        for (int x = 0; x < 200; x++) middleRowDrawn |= drawn.getColor(x, 50).getOpacity() > 0.3;
        assertTrue(middleRowDrawn);
    }

    @Test
    void candleCountForMinutesCountsTheCandlesOfThoseMinutes() {
        com.zalronix.chartdata.Timeframe timeframe = new com.zalronix.chartdata.Timeframe();
        timeframe.setTimeframe("M15");
        // 60 minutes of M15 candles is 60 / 15 = 4.
        assertEquals(4, timeframe.candleCountForMinutes(60));
    }

    @Test
    void seedCandlesGoBeforeTheBarsBuiltFromEarlierTicks() {
        // ChartDataManager2 is a shared singleton, so this uses a symbol that appears nowhere else
        // in this class; the tick times are set relative to now.
        com.zalronix.chartdata.ChartDataManager2 data = com.zalronix.chartdata.ChartDataManager2.getInstance();
        long now = System.currentTimeMillis();
        // two ticks five minutes apart close one M1 bar before any chart asks for candles
        data.onPriceUpdate("SEEDUSD", 1.1000, 1.1002, now - 300_000);
        data.onPriceUpdate("SEEDUSD", 1.1010, 1.1012, now);
        List<OhlcData> bars = data.getCandles("SEEDUSD", "M1", 500);
        // Times must not decrease from one bar to the next; equal times pass, and a bar older than
        // the one before it fails.
        for (int i = 1; i < bars.size(); i++) {
            assertFalse(bars.get(i).getTime().isBefore(bars.get(i - 1).getTime()), "bar " + i + " is older than the one before");
        }
    }

    @Test
    void candleCanvasResizeTakesTheNewSize() throws Exception {
        CandlestickChartCanvas canvas = onFx(() -> new CandlestickChartCanvas(800, 600));
        double[] size = onFx(() -> { canvas.resize(400, 300); return new double[] {canvas.getWidth(), canvas.getHeight()}; });
        assertEquals(400, size[0], 1e-9);
        assertEquals(300, size[1], 1e-9);
    }

    @Test
    void crosshairCandleIsTheRightAlignedCandleUnderTheMouse() throws Exception {
        List<OhlcData> bars = new ArrayList<>();
        // new double[50] gives 50 zero closes, which are used only for their times; every bar is
        // flat at 1.
        for (CandleData c : candles(new double[50])) bars.add(new OhlcData(c.getTime(), 1, 1, 1, 1, 1));
        com.zalronix.chartdata.CrosshairManager crosshair = new com.zalronix.chartdata.CrosshairManager();
        // 50 candles in 150 slots of 4 px on a 600 px chart start at x = 400
        crosshair.setData(bars, 1.0, 2.0, 600, 400, 150);
        crosshair.enable();
        crosshair.onMouseMoved(new MouseEvent(MouseEvent.MOUSE_MOVED, 410, 100, 410, 100, MouseButton.NONE, 0,
                false, false, false, false, false, false, false, false, false, false, null));
        // (410 − 400) / 4 = 2.5, which falls in the slot of candle 2. The == check demands the
        // very object from the list.
        assertEquals(2, crosshair.getCandleIndexAtMouse());
        assertTrue(bars.get(2) == crosshair.getCandleAtMouse());
    }
}
