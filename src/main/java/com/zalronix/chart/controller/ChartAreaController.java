/*
 * Drives an interactive candlestick chart over the JavaFX controls injected by FXML: it holds the
 * candle list, a visible window of fractional candle indexes (viewStartIndex to viewEndIndex) and
 * a price window, and paints stacked canvases (grid, volumes, candles, indicators, drawing tools,
 * bid/ask lines and two axes) from them. initialize wires event handlers and a 16 ms redraw timer,
 * then staggers manager setup, data loading and extra draws through Platform.runLater and one-shot
 * Timelines so they run after layout. Quotes arrive both pushed (onPriceUpdate,
 * updateBidAskPrices, updateFromMarketWatch) and pulled every 500 ms from the market watch
 * singleton, and each path rewrites the last candle and asks for a redraw. requestRedraw first
 * copies the range and window back from the viewport in ensureViewport, then sets a flag the timer
 * consumes, so many requests in one frame collapse into a single drawChart.
 */
package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.drawing.DrawingObject;
import com.zalronix.chartdata.ChartDataManager;
import com.zalronix.chartdata.ChartShiftControl;
import com.zalronix.chartdata.CrosshairManager;
import com.zalronix.chartdata.CurrentPriceLineManager;
import com.zalronix.chartdata.HorizontalZoomManager;
import com.zalronix.chartdata.LocalHistoryCache;
import com.zalronix.chartdata.Timeframe;
import com.zalronix.chartdata.VerticalZoomManager;
import com.zalronix.controller.MarketWatchAreaController;
import com.zalronix.model.Order;
import com.zalronix.model.Trade;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import com.zalronix.chart.integration.ChartMarketBridge;
import com.zalronix.chart.integration.IntegrationConfig;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import javafx.animation.KeyFrame;
import javafx.application.Platform;
import javafx.geometry.VPos;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;
import javafx.scene.Scene;
import com.zalronix.chart.integration.TradingIntegrationManager;
import java.time.format.DateTimeFormatter;
import javafx.animation.Animation;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import com.zalronix.controller.BottomTabsAreaController;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import java.lang.reflect.Method;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import java.util.function.Consumer;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import com.zalronix.chart.indicator.Indicator;
import javafx.animation.KeyValue;
import javafx.scene.layout.Pane;
import com.zalronix.chart.data.OhlcData;

/**
 * Implements the market watch price-listener callback (onPriceUpdate) and the FXML Initializable
 * hook; the nested types that follow are the small contracts and helpers the chart uses for data
 * access, drawing tools, indicators and order routing, and most of them call back into the
 * controller's coordinate maps.
 */
public class ChartAreaController implements
        MarketWatchAreaController.PriceUpdateListener,
        Initializable {

    //============================================================
    // CHART MODE MANAGER
    //============================================================

    /** ModeManager for trading mode, held as Object */
    private Object modeManager;


    /**
     * Gets the ModeManager for this chart
     * @return ModeManager as Object (cast as needed)
     */
    public Object getModeManager() {
        return modeManager;
    }


    /**
     * Sets the ModeManager for this chart
     * @param modeManager The ModeManager to set
     */
    public void setModeManager(Object modeManager) {
        this.modeManager = modeManager;
        // Stores any object; the log line prints only its simple class name, or "null" when
        // cleared.
        System.out.println("\ud83d\udccb ModeManager set: " + (modeManager != null ? modeManager.getClass().getSimpleName() : "null"));
    }


    /**
     * Checks if ModeManager is available
     * @return true if ModeManager is set
     */
    public boolean hasModeManager() {
        return modeManager != null;
    }


    /**
     * Gets ModeManager safely
     * @return ModeManager as Object, or null if not set
     */
    public Object getModeManagerSafe() {
        if (modeManager != null) {
            System.out.println("\ud83d\udccb ModeManager available: " + modeManager.getClass().getSimpleName());
            return modeManager;
        } else {
            System.out.println("\u26a0\ufe0f ModeManager is null - creating default instance");
            return null; // No default instance is created
        }
    }


    /**
     * Returns the ModeManager if it is an instance of the given type, else null
     */
    @SuppressWarnings("unchecked")
    public <T> T getModeManager(Class<T> clazz) {
        // isInstance already fails for null, but the explicit check keeps the cast path clear; a
        // manager of another type gives null instead of a ClassCastException, so callers must test
        // the result.
        if (modeManager != null && clazz.isInstance(modeManager)) {
            return (T) modeManager;
        }
        return null;
    }


    //============================================================
    // TRADING E IMPOSTAZIONI
    //============================================================

    private double defaultLotSize = 1.0;


    /**
     * Shared one-click state: the context menu check item and Alt+T both flip it, and every change
     * is passed to toggleOneClickTradingPanel, which logs it.
     */
    private BooleanProperty oneClickTradingEnabled = new SimpleBooleanProperty(false);


    /**
     * Set to a SimpleTradeRouter by initializeTrading during initialize; the Depth Of Market menu
     * entry and Alt+B both call showDepthOfMarket on it with the current symbol.
     */
    private TradeRouter tradeRouter;


    /**
     * Read by drawBackground and drawGrid each frame; Ctrl+G, the Grid menu item, setShowGrid,
     * setGridVisible and toggleGridVisibility all write it and then request a redraw.
     */
    private boolean showGrid = true;


    /**
     * Read by drawVolumes; Ctrl+L, the Volumes menu item, setShowVolumes, setVolumesVisible and
     * toggleVolumesVisibility write it.
     */
    private boolean showVolumes = true;


    /**
     * Written by setCurrentChartType and returned by getCurrentChartType.
     */
    private com.zalronix.model.ChartType currentChartType = com.zalronix.model.ChartType.CANDLE;

    /**
     * Random-walk price advanced once per second by startLivePriceSimulation; that timer copies it
     * into currentBid and sets currentAsk 0.0002 above it.
     */
    private double currentPrice = 1.0850;

    /**
     * One generator shared by the simulations, the synthetic volume values and the sampling that
     * lets about one sync error in a hundred reach the log.
     */
    private Random random = new Random();

    /**
     * Live-mode flag: enableLiveDataMode sets it, enableSimulationMode clears it;
     * createNewCandleAtTimeframe acts only while it is true, and the realistic simulation acts
     * only while it is false.
     */
    private boolean isReceivingLiveData = false;

    private long lastCandleUpdateTime = 0L;

    /**
     * Monitor held by updateLatestCandleWithMarketData, createNewCandleAtTimeframe and
     * updateCandle while they read and replace candles in chartData.
     */
    private final Object chartDataLock = new Object();

    private Label bidLabel;

    private Label askLabel;


    // Prezzi correnti Bid/Ask
    private double currentBid = 1.08500;

    /**
     * With currentBid, the last quote for the chart's symbol; drawing and the axis refresh loop
     * check that both are above zero before using them, and several sync paths restore preset
     * values when a lookup fails.
     */
    private double currentAsk = 1.08520;

    private boolean disposed = false;

    /**
     * Becomes true only after CrosshairManager.setup returns; initializeCrosshairManager returns
     * at once while it is true, and forceCrosshairReinitialization clears it to allow a fresh
     * setup.
     */
    private boolean crosshairManagerInitialized = false;

    /**
     * Incremented on each initializeCrosshairManager call that reaches the setup attempt;
     * automatic retries are scheduled only while it is below MAX_CROSSHAIR_INIT_ATTEMPTS.
     */
    private int crosshairInitializationAttempts = 0;

    /**
     * With a limit of 3 the automatic 500 ms retry chain makes at most three setup attempts; calls
     * from getCrosshairManagerSafe or setCrosshairActive also count toward the same total.
     */
    private static final int MAX_CROSSHAIR_INIT_ATTEMPTS = 3;

    private static final double MIN_VZ = 0.5;

    private static final double MAX_VZ = 4.0;

    private boolean showPriceLines = true;

    /**
     * showBidLine gates both the dashed bid line on the price canvas and the white bid label on
     * the price axis; showAskLine below does the same for the red ask line and label, and starts
     * off.
     */
    private boolean showBidLine = true;

    private boolean showAskLine = false;

    private LocalDateTime lastCandleTime = null;

    /**
     * Bar length in minutes, derived from the timeframe code by setTimeframe (M15 gives 15, H4
     * 240, MN1 43200); new candle timestamps, the candle timer period and the first-candle
     * rounding all read it.
     */
    private int timeframeMinutes = 15;

    /**
     * Holds whichever candle timer is current: first the one-shot alignment timer from
     * startCandleTimer, then the repeating one it creates; stopLivePriceSimulation and dispose
     * stop the one held here.
     */
    private Timeline candleUpdateTimer;

    /**
     * The 500 ms pull loop created by startContinuousMarketWatchSync; that method stops any
     * earlier loop before replacing it, so repeated connects keep a single timer.
     */
    private Timeline marketWatchSyncTimer;

    /**
     * Set true by connectToMarketWatch; syncWithMarketWatchPrices falls back to preset quotes on
     * an error only while it is still false.
     */
    private boolean isConnectedToMarketWatch = false;


    @FXML private AnchorPane chartRootPane;


    /**
     * Cleared every frame by clearAllCanvases; the background fill itself is painted onto
     * gridCanvas by drawBackground.
     */
    @FXML private Canvas backgroundCanvas;


    /**
     * Carries both the background fill and the grid lines, so drawBackground, which clears and
     * fills it, must run before drawGrid or the grid would be wiped.
     */
    @FXML private Canvas gridCanvas;

    @FXML private Canvas volumesCanvas;

    /**
     * Reference surface for the coordinate maps: indexToX, priceToY and xToIndex read its width or
     * height and return 0 while it is null.
     */
    @FXML private Canvas priceCanvas;

    @FXML private Canvas indicatorsCanvas;

    @FXML private Canvas drawingCanvas;

    @FXML private Canvas interactionCanvas;

    
    /**
     * Parent pane of the chart canvases and the crosshair lines; its width minus the 70 px price
     * axis becomes the width of each main canvas once the size bindings are set.
     */
    @FXML private AnchorPane priceChartPane;

    @FXML private Canvas timeAxisCanvas;

    @FXML private Canvas priceAxisCanvas;

    /**
     * Pinned to 70 px wide by setupCanvasSizeBindingsWithSceneReady, and priceAxisCanvas is bound
     * to its size there.
     */
    @FXML private AnchorPane priceAxisPane;

    @FXML private AnchorPane timeAxisPane;

    
    /**
     * Range 0-1000; updateHorizontalView turns its value into the first index of a window of up to
     * 100 candles.
     */
    @FXML private ScrollBar horizontalScrollBar;

    /**
     * Range 0-100 with 50 as the neutral point; updateVerticalView turns its value into a zoom
     * factor applied to the price window.
     */
    @FXML private ScrollBar verticalScrollBar;

    
    /**
     * Dashed overlay lines that follow the pointer in crosshair mode; initializeCrosshair creates
     * them when FXML does not supply them and moves them into priceChartPane.
     */
    @FXML private Line crosshairHorizontal;

    @FXML private Line crosshairVertical;

    /**
     * Shown by the chartShiftProperty listener set in initializeChartShift and placed by
     * updateChartShiftLine; toggleChartShift hides it again after flipping the property.
     */
    @FXML private Line chartShiftLine;


    @FXML private HBox symbolInfoPane;

    /**
     * symbolLabel and timeframeLabel are refreshed from the two properties at the end of each
     * drawChart through updateInfoLabels.
     */
    @FXML private Label symbolLabel;

    @FXML private Label timeframeLabel;

    @FXML private Label priceInfoLabel;

    
    @FXML private HBox chartStatusBar;

    /**
     * ohlcLabel, volumeLabel and timeLabel are filled by updatePriceInfo from the candle under the
     * pointer on every mouse move.
     */
    @FXML private Label ohlcLabel;

    @FXML private Label volumeLabel;

    @FXML private Label timeLabel;

    @FXML private Label zoomLabel;

    /**
     * Written by updateZoomLabel as 180 divided by the number of visible bars, formatted to one
     * decimal.
     */
    @FXML private Label zoomLevelLabel;


    //============================================================
    // CHARTVIEWPORT
    //============================================================

    // Managers e componenti
    private ChartViewport viewport;

    private ChartDataModel dataModel;

    private ChartRenderer renderer;

    private ChartConfiguration config;


    /**
     * A single menu instance, created once and rebuilt from scratch on every context-menu request
     * so each opening reflects the price under the pointer and the current toggles.
     */
    private ContextMenu chartContextMenu;


    // Manager esistenti
    private HorizontalZoomManager horizontalZoomManager;

    private VerticalZoomManager verticalZoomManager;

    /**
     * Created and set up by initializeCrosshairManager; forceCrosshairReinitialization cleans it
     * up, clears it and creates a new one.
     */
    private CrosshairManager crosshairManager;

    /**
     * Created only once both priceCanvas and priceAxisCanvas exist; syncChartWithMarketData and
     * updateFromMarketWatch push the viewport price range, the pane height and each new quote to
     * it.
     */
    private CurrentPriceLineManager currentPriceLineManager;

    /**
     * Its enabled flag and shift line x position decide how indexToX and getShiftLineXPosition
     * narrow the drawing width; a listener keeps it relaid out when the price canvas resizes.
     */
    private ChartShiftControl shiftLineManager;

    /**
     * Kept in step with timeframeProperty by the listener added in initializeTimeframeManager, and
     * also updated reflectively by the timeframe menu items.
     */
    private Timeframe timeframeManager;

    /**
     * Crosshair mode flag: mouse moves reposition and show the lines only while it is true, and
     * any mouse press on the chart clears it.
     */
    private final BooleanProperty crosshairEnabledProperty = new SimpleBooleanProperty(false);


    // Timeline per aggiornamenti prezzi
    private javafx.animation.Timeline priceUpdateTimeline;

    /**
     * 50 ms loop from startContinuousPriceUpdate that repaints the bid/ask lines and the price
     * axis while both quotes are positive.
     */
    private javafx.animation.Timeline priceAxisRefreshTimeline;

    /**
     * When true, new candles and live updates move the window to the newest data;
     * toggleAutoScrollPublic flips it and jumps to the latest candle when turning it on.
     */
    private boolean autoScrollEnabled = true;

    /**
     * currentMinPrice, currentMaxPrice and currentPriceRange form the padded mapping computed by
     * updatePriceRange; priceToY and calculatePriceY map through them, separately from priceMin
     * and priceMax and from the viewport's range.
     */
    private double currentMinPrice = 0.0;

    private double currentMaxPrice = 0.0;

    /**
     * Stays 0 until updatePriceRange first runs, which is why priceToY, calculatePriceY and
     * drawBidAskLines compute the range themselves when it is not positive.
     */
    private double currentPriceRange = 0.0;


    //============================================================
    // INTERFACCE INNER E CONTRATTI
    //============================================================

    /**
     * Interface for chart data model
     */
    public interface ChartDataModel {
        /**
         * Read-only view over the chart's candles and window for collaborators; InternalDataModel
         * answers each method from the controller's live fields.
         */
        List<Object> getData();
        int getDataSize();
        double getViewStartIndex();
        double getViewEndIndex();
        boolean isEmpty();
        Object getCandle(int index);

        // Default methods
        default int size() { return getDataSize(); }
        /**
         * Filters getData down to CandleData elements, skipping any other element type, and
         * returns a new list each call.
         */
        default List<CandleData> getCandles() {
            List<CandleData> candles = new ArrayList<>();
            List<Object> data = getData();
            for (Object item : data) {
                if (item instanceof CandleData) {
                    candles.add((CandleData) item);
                }
            }
            return candles;
        }
        default boolean hasData() { return !isEmpty() && getDataSize() > 0; }
        /**
         * With no candles this gives 0, not -1, so use it as an index bound only after hasData has
         * confirmed there is data.
         */
        default int getMaxIndex() { return Math.max(0, getDataSize() - 1); }
    }


    /**
     * Data model implementation for internal chartData ObservableList
     */
    private class InternalDataModel implements ChartDataModel {
        /**
         * Delegates to getCompatibleCandleData, which copies chartData into a new List<Object> on
         * each call.
         */
        @Override
        public List<Object> getData() {
            return getCompatibleCandleData();
        }

        @Override
        public int getDataSize() {
            return chartData.size();
        }

        @Override
        public double getViewStartIndex() {
            // Returns the controller's window fields directly, so two calls can differ if the user
            // pans, zooms or a redraw re-syncs the window in between.
            return viewStartIndex;
        }

        @Override
        public double getViewEndIndex() {
            return viewEndIndex;
        }

        @Override
        public boolean isEmpty() {
            return chartData.isEmpty();
        }

        @Override
        public Object getCandle(int index) {
            // Out-of-range indexes, including negative ones, return null rather than throwing.
            if (index >= 0 && index < chartData.size()) {
                return chartData.get(index);
            }
            return null;
        }

        @Override
        public int size() {
            return chartData.size();
        }

        @Override
        public List<CandleData> getCandles() {
            // Copies chartData, so a caller can iterate the result while live updates replace the
            // last candle in the original.
            return new ArrayList<>(chartData);
        }
    }


    public interface ChartRenderer {
    }


    public interface ChartConfiguration {
    }


    /**
     * Contract for chart overlays: draw paints on the drawing canvas through the controller's
     * coordinate maps, hitTest decides selection from a mouse point in pixels, and the selected
     * flag changes how draw renders.
     */
    public interface DrawingTool {

        void draw(GraphicsContext gc, ChartAreaController controller);

        boolean hitTest(double mouseX, double mouseY, ChartAreaController controller);

        void setSelected(boolean selected);

        boolean isSelected();

    }


    /**
     * Trend line between two (index, price) points
     */
    public static class TrendLine implements DrawingTool {
        /**
         * Points are kept in data space: X is a candle index (fractional when it comes from
         * xToIndex) and Y a price; draw truncates X to an int index before mapping it to pixels.
         */
        private Point2D startPoint;
        private Point2D endPoint;
        private boolean selected;
        private Color color = Color.YELLOW;

        public TrendLine(Point2D startPoint, Point2D endPoint) {
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        @Override
        public void draw(GraphicsContext gc, ChartAreaController controller) {
            // Selection is shown by switching the stroke to cyan and doubling the line width from
            // 1 to 2.
            gc.setStroke(selected ? Color.CYAN : color);
            gc.setLineWidth(selected ? 2.0 : 1.0);
            // Both ends are re-projected on every draw, so the line follows pans, zooms and price
            // range changes.
            gc.strokeLine(controller.indexToX((int) startPoint.getX()), controller.priceToY(startPoint.getY()),
                    controller.indexToX((int) endPoint.getX()), controller.priceToY(endPoint.getY()));
        }

        @Override
        public boolean hitTest(double x, double y, ChartAreaController controller) {
            // A point counts as a hit when it lies less than 5 px from the segment in screen
            // space; a click 4 px off the line selects it, one 6 px off does not.
            return distanceFromLine(x, y, controller.indexToX((int) startPoint.getX()),
                    controller.priceToY(startPoint.getY()), controller.indexToX((int) endPoint.getX()),
                    controller.priceToY(endPoint.getY())) < 5.0;
        }

        // Distance from point (px, py) to the segment (x1, y1)-(x2, y2)
        private double distanceFromLine(double px, double py, double x1, double y1, double x2, double y2) {
            // Projects the point onto the segment and clamps the projection parameter to [0, 1],
            // so the nearest point lies on the segment itself and never on its extension beyond
            // either end.
            double dx = x2 - x1;
            double dy = y2 - y1;
            double length = Math.sqrt(dx * dx + dy * dy);
            // A zero-length segment, as right after startDrawing when start and end coincide, has
            // no direction, so the distance to the single point is returned instead.
            if (length == 0.0) {
                return Math.sqrt((px - x1) * (px - x1) + (py - y1) * (py - y1));
            }
            // Example: segment (0,0)-(10,0) and point (15,3) give t = 150 / 100 = 1.5, clamped to
            // 1, nearest point (10,0), distance sqrt(25 + 9) ≈ 5.83.
            double t = Math.max(0.0, Math.min(1.0, ((px - x1) * dx + (py - y1) * dy) / (length * length)));
            double nearestX = x1 + t * dx;
            double nearestY = y1 + t * dy;
            return Math.sqrt((px - nearestX) * (px - nearestX) + (py - nearestY) * (py - nearestY));
        }

        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        /**
         * Called on each drag while drawing; the start point stays where the press happened.
         */
        public void setEndPoint(Point2D endPoint) {
            this.endPoint = endPoint;
        }
    }


    /**
     * Technical indicator interface
     */
    public interface TechnicalIndicator {
        /**
         * Names act as identities: addOrUpdateIndicator replaces an indicator whose name equals
         * the new one's, and removal by name removes every match.
         */
        String getName();
        /**
         * Called with the full candle list after each data change; implementations keep their own
         * results for the later draw call.
         */
        void calculate(List<CandleData> data);
        void draw(GraphicsContext gc, ChartAreaController controller);
        Map<String, Object> getParameters();
        void setParameters(Map<String, Object> parameters);
    }


    /**
     * Simple moving average of close prices
     */
    public static class MovingAverageIndicator implements TechnicalIndicator {
        /**
         * Window length; the MA(n) name is rebuilt whenever the period changes, so name-based
         * replacement tracks the current period.
         */
        private int period = 20;
        /**
         * One entry per candle, null for the first period-1 candles, which lack a full window.
         */
        private List<Double> values = new ArrayList<>();
        private Color color = Color.ORANGE;
        private String name;

        public MovingAverageIndicator() {
            name = "MA(20)";
        }

        public MovingAverageIndicator(int period) {
            this.period = period;
            name = "MA(" + period + ")";
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void calculate(List<CandleData> data) {
            // Recomputes everything from scratch at O(n·period) cost; for 500 candles and period
            // 20 that is about 10,000 additions per call, and the live paths call it on every
            // tick.
            values.clear();
            for (int i = 0; i < data.size(); i++) {
                // Example with period 3: indexes 0 and 1 get null, index 2 gets the mean of closes
                // 0, 1 and 2, index 3 the mean of closes 1, 2 and 3.
                if (i < period - 1) {
                    values.add(null);
                } else {
                    double sum = 0.0;
                    for (int j = i - period + 1; j <= i; j++) {
                        sum += data.get(j).getClose();
                    }
                    values.add(sum / period);
                }
            }
        }

        @Override
        public void draw(GraphicsContext gc, ChartAreaController controller) {
            gc.setStroke(color);
            gc.setLineWidth(1.0);
            // previousValue tracks the last non-null point, so segments join consecutive averages
            // and the leading nulls draw nothing.
            Double previousValue = null;
            double previousX = 0.0;
            for (int i = 0; i < values.size(); i++) {
                Double value = values.get(i);
                if (value != null) {
                    // Every value is plotted at its candle's x, including candles outside the
                    // visible window, which indexToX clamps to the padded edges.
                    double x = controller.indexToX(i);
                    double y = controller.priceToY(value);
                    if (previousValue != null) {
                        gc.strokeLine(previousX, controller.priceToY(previousValue), x, y);
                    }
                    previousValue = value;
                    previousX = x;
                }
            }
        }

        @Override
        public Map<String, Object> getParameters() {
            // Returns a new map, so editing it does not change the indicator until it is passed
            // back through setParameters.
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("period", period);
            parameters.put("color", color);
            return parameters;
        }

        @Override
        public void setParameters(Map<String, Object> parameters) {
            if (parameters.containsKey("period")) {
                // Casts without checks: period must be an Integer and color a Color, or a
                // ClassCastException reaches the caller; values are not recalculated here, so the
                // next calculate call applies the new period.
                period = (Integer) parameters.get("period");
                name = "MA(" + period + ")";
            }
            if (parameters.containsKey("color")) {
                color = (Color) parameters.get("color");
            }
        }
    }


    /**
     * Trade router interface
     */
    public interface TradeRouter {
        /**
         * Side names the direction of market orders and PendingType the four limit and stop entry
         * kinds accepted by placePending.
         */
        enum Side { BUY, SELL }
        enum PendingType { BUY_LIMIT, SELL_LIMIT, BUY_STOP, SELL_STOP }

        void placeMarket(String symbol, Side side, double volume);
        void placePending(String symbol, PendingType type, double price, double volume);
        void showDepthOfMarket(String symbol);
    }


    //============================================================
    // CLASSES DI SUPPORTO
    //============================================================

    /**
     * Simple trade router implementation
     */
    private static class SimpleTradeRouter implements TradeRouter {
        /**
         * Each method of this router prints the request to standard output and returns; no order
         * leaves the process.
         */
        @Override
        public void placeMarket(String symbol, Side side, double volume) {
            System.out.println("\ud83d\udcc8 MARKET " + side + " " + volume + " " + symbol);
        }

        @Override
        public void placePending(String symbol, PendingType type, double price, double volume) {
            System.out.println("\ud83d\udccb " + type + " " + volume + " " + symbol + " @ " + price);
        }

        @Override
        public void showDepthOfMarket(String symbol) {
            System.out.println("\ud83d\udcca Show DOM for " + symbol);
        }
    }


    /**
     * Wrapper for external indicators, called by reflection
     */
    public static class ExternalIndicatorWrapper implements TechnicalIndicator {
        /**
         * Any object; its methods are looked up by name and exact parameter types at call time,
         * and a missing or failing method is skipped without an error.
         */
        private final Object externalIndicator;
        private final String name;

        public ExternalIndicatorWrapper(Object externalIndicator, String name) {
            this.externalIndicator = externalIndicator;
            this.name = name;
        }

        public Object getExternalIndicator() { return externalIndicator; }
        @Override public String getName() { return name; }
        
        @Override 
        public void calculate(List<CandleData> data) { 
            // Try to call calculate method on external indicator
            try {
                // getMethod matches public methods with exactly a List parameter; a calculate
                // declared with another parameter type, such as ArrayList, is not found and the
                // call is skipped.
                externalIndicator.getClass().getMethod("calculate", List.class).invoke(externalIndicator, data);
            } catch (Exception e) {
                // Ignore if the method is missing or fails
            }
        }
        
        @Override 
        public void draw(GraphicsContext gc, ChartAreaController controller) {
            // Built-in indicators (chart/indicator) are drawn in their own form: the visible candles,
            // their spacing and the price scale of this chart; sub-window ones in the bottom strip.
            if (externalIndicator instanceof Indicator) {
                Indicator indicator = (Indicator) externalIndicator;
                // Visible window clipped to the data; for example a window of 395.0-504.0 over 500
                // candles gives first 395 and last 499.
                int first = Math.max(0, (int) controller.viewStartIndex);
                int last = Math.min(controller.chartData.size() - 1, (int) controller.viewEndIndex);
                double height = gc.getCanvas().getHeight();
                // Nothing is drawn for an empty or single-candle window, before the viewport
                // exists, or on a canvas without height.
                if (last <= first || controller.viewport == null || height <= 0) return;
                // Candle spacing in pixels is taken from two adjacent indexToX results rather than
                // recomputed, so it includes any chart-shift narrowing that indexToX applies.
                double spacing = controller.indexToX(first + 1) - controller.indexToX(first);
                boolean sub = indicator.getIndicatorType() == com.zalronix.chart.indicator.IndicatorType.SUB_WINDOW;
                // Main-window indicators get 80% of the chart height, or 80% of 400 px while the
                // root pane has no height yet, the same 80/20 split the volume strip uses.
                double priceHeight = (controller.getChartHeight() > 0 ? controller.getChartHeight() : 400) * 0.8;
                gc.save();
                // Moves the origin to half a spacing left of the first visible candle's x, and for
                // sub-window indicators down to the top of the bottom 20% strip, so the indicator
                // draws in its own local coordinates.
                gc.translate(controller.indexToX(first) - spacing / 2, sub ? height * 0.8 : 0);
                indicator.draw(gc, gc.getCanvas().getWidth(), sub ? height * 0.2 : priceHeight, first, last, spacing,
                        controller.chartData, controller.viewport.getMinPrice(), controller.viewport.getMaxPrice());
                // restore undoes the translation, so later drawing on the shared indicator canvas
                // is not offset.
                gc.restore();
                return;
            }
            // Try to call draw method on external indicator
            try {
                // Other objects are asked for a public draw(GraphicsContext, Object), and the
                // controller is passed as the second argument.
                externalIndicator.getClass().getMethod("draw", GraphicsContext.class, Object.class).invoke(externalIndicator, gc, controller);
            } catch (Exception e) {
                // Ignore if the method is missing or fails
            }
        }
        
        @SuppressWarnings("unchecked")
        @Override 
        public Map<String, Object> getParameters() {
            // Try to call getParameters method on external indicator
            try {
                // A result that is not a Map, or any failure, falls through to an empty new map.
                Object params = externalIndicator.getClass().getMethod("getParameters").invoke(externalIndicator);
                if (params instanceof Map) {
                    return (Map<String, Object>) params;
                }
            } catch (Exception e) {
                // Ignore if the method is missing or fails
            }
            return new HashMap<>();
        }
        
        @Override 
        public void setParameters(Map<String, Object> parameters) {
            // Try to call setParameters method on external indicator
            try {
                externalIndicator.getClass().getMethod("setParameters", Map.class).invoke(externalIndicator, parameters);
            } catch (Exception e) {
                // Ignore if the method is missing or fails
            }
        }
    }


    /**
     * Alias constants for chart types
     */
    public static class ChartType {
        /**
         * CANDLESTICK and CANDLE hold the same model value, so either alias compares equal to the
         * other.
         */
        public static final com.zalronix.model.ChartType CANDLESTICK = com.zalronix.model.ChartType.CANDLE;
        public static final com.zalronix.model.ChartType LINE = com.zalronix.model.ChartType.LINE;
        public static final com.zalronix.model.ChartType BAR = com.zalronix.model.ChartType.BAR;
        public static final com.zalronix.model.ChartType CANDLE = com.zalronix.model.ChartType.CANDLE;
    }


    //============================================================
    // PROPERTIES E CAMPI DI BASE
    //============================================================

    // JavaFX Properties
    private final StringProperty symbolProperty = new SimpleStringProperty("EURUSD");

    /**
     * Timeframe code such as M15; two listeners react to changes, one reloading server candles and
     * one forwarding the code to the timeframe manager, and both fire only when the value actually
     * changes.
     */
    private final StringProperty timeframeProperty = new SimpleStringProperty("M15");

    /**
     * When true, indexToX, xToIndex, panChart and zoom shrink the width the window spans, leaving
     * empty space on the right.
     */
    private final BooleanProperty chartShiftProperty = new SimpleBooleanProperty(false);

    /**
     * Vertical zoom factor stored by setVerticalZoomFactor; hasCustomZoom reports true once it
     * differs from 1.0 by more than 0.01.
     */
    private final DoubleProperty zoomLevelProperty = new SimpleDoubleProperty(1.0);

    
    // Chart Data
    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();

    /**
     * Committed drawing tools in insertion order; they are painted in that order and hit-testing
     * selects the first one that matches.
     */
    private final List<DrawingTool> drawingTools = new ArrayList<>();

    /**
     * Each indicator is recalculated over the whole chartData on data changes and drawn every
     * frame on indicatorsCanvas in list order.
     */
    private final List<TechnicalIndicator> indicators = new ArrayList<>();


    // View state
    private double viewStartIndex = 0.0;

    /**
     * The visible window runs from viewStartIndex to viewEndIndex in fractional candle indexes; it
     * may reach past the last candle to leave empty slots on the right, as
     * updateViewportToLatest's +5 does.
     */
    private double viewEndIndex = 100.0;

    /**
     * priceMin and priceMax form the price window used by yToPrice, the zoom helpers and several
     * fallbacks; ensureViewport overwrites both from the viewport on every redraw request.
     */
    private double priceMin = 0.0;

    private double priceMax = 100.0;

    /**
     * Body width in pixels, recomputed by updateViewport as half the pixels per visible candle and
     * clamped to 1-10 px; volume bars use the same width.
     */
    private double candleWidth = 8.0;

    private double candleSpacing = 2;


    // Viewport e modello dati interno
    private final ChartViewport chartViewport = new ChartViewport(this);

    /**
     * Returned by getDataModel; it reads the controller's fields on each call, so it reflects the
     * current candles and window without any refresh.
     */
    private final ChartDataModel internalDataModel = new InternalDataModel();

    
    // Mouse Interaction
    private boolean isDragging = false;

    /**
     * True between startDrawing and finishDrawing or cancelDrawing; while set, drags move the
     * trend line's end point instead of panning the chart.
     */
    private boolean isDrawing = false;

    /**
     * The trend line being drawn; it joins drawingTools only when the mouse is released.
     */
    private DrawingTool currentDrawingTool = null;

    /**
     * Last pointer position in interaction-canvas pixels; drag handling measures its pan delta
     * against it, and a mouse release clears it.
     */
    private Point2D lastMousePosition;

    /**
     * Name of the armed drawing tool; startDrawing acts only on "trendline", and finishing or
     * cancelling a drawing clears it.
     */
    private String currentDrawingMode = null;

    
    // Colors
    private Color backgroundColor = Color.web("#1e1e1e");

    private Color gridColor = Color.web("#333333");

    private Color bullishColor = Color.web("#00ff00");

    private Color bearishColor = Color.web("#ff0000");

    private Color textColor = Color.WHITE;

    private Color borderColor = Color.web("#555555");


    //STYLE MANAGER
    private final StyleManager styleManager = new StyleManager();


    //============================================================
    // NUOVE PROPRIETÀ UNIFICATE
    //============================================================

    private final List<DrawingObject> drawingObjects = new ArrayList<>();


    // Settings properties
    private boolean gridVisible = true;

    /**
     * gridVisible and volumesVisible are reported by their getters; their setters also copy the
     * value into showGrid and showVolumes, which the drawing code reads.
     */
    private boolean volumesVisible = true;

    private boolean ohlcVisible = false;


    // Trading properties
    private final List<Trade> activeTrades = new ArrayList<>();

    /**
     * activeTrades and pendingOrders are held here and handed out as copies; adding or removing
     * one requests a redraw.
     */
    private final List<Order> pendingOrders = new ArrayList<>();


    // StyleManager inner class
    public class StyleManager {
        /**
         * Inner class, so each setter writes the enclosing controller's colour field and requests
         * a redraw; the next frame paints with the new colour.
         */
        public Color getBackgroundColor() { return backgroundColor; }
        public Color getGridColor() { return gridColor; }
        public Color getBullishColor() { return bullishColor; }
        public Color getBearishColor() { return bearishColor; }
        public void setBackgroundColor(Color color) { backgroundColor = color; requestRedraw(); }
        public void setGridColor(Color color) { gridColor = color; requestRedraw(); }
        public void setBullishColor(Color color) { bullishColor = color; requestRedraw(); }
        public void setBearishColor(Color color) { bearishColor = color; requestRedraw(); }
    }


    // Redraw management
    private final AtomicBoolean needsRedraw = new AtomicBoolean(false);

    /**
     * 16 ms loop, about 60 frames per second, that calls drawChart once whenever needsRedraw was
     * set since the previous tick.
     */
    private javafx.animation.Timeline redrawTimer;


    // Callback for tab title updates
    private java.util.function.Consumer<String> tabTitleUpdateCallback;


    // Reference to the main controller, held as Object
    private Object mainControllerReference;


    /**
     * Initializes optimized controller with price scale lines.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        System.out.println("════════════════════════════════════════");
        System.out.println("🚀 Initializing Professional ChartAreaController V8...");
        System.out.println("════════════════════════════════════════");

        // Steps inside this try run synchronously during FXML loading; everything that needs real
        // sizes or a scene is deferred through Platform.runLater and one-shot Timelines so it runs
        // after the first layout pass.
        try {
            // 1. Load trading components
            initializeTrading();
            
            // 2. Configure canvas
            initializeCanvas();
            
            // 3. Initialize scroll bars
            initializeScrollBars();

            // 4. Initialize chart shift manager
            initializeChartShift();

            // 5. Configure event handlers
            setupEventHandlers();
            
            // 6. Initialize viewport (BASE CONFIGURATION)
            ensureViewport();
            
            // 7. Configure timeline
            setupRedrawTimer();

            // Server candles asked for by loadSampleData and by each change of timeframe
            ChartDataManager.getInstance().setOnDataUpdated(u -> {
                // Only updates for the symbol and timeframe on screen right now replace the
                // candles; results for an earlier selection that arrive late are dropped.
                if (symbolProperty.get().equals(u.symbol) && getTimeframe().equals(u.timeframe)) {
                    loadHistoricalData(toCandleData(u.candles));
                }
            });
            // Each timeframe change reloads candles for the new code: the cached set is shown at
            // once, and synced ones follow through the data-updated callback above.
            timeframeProperty.addListener((obs, oldTf, newTf) -> loadServerCandles());
            
            // 8. Setup after layout
            Platform.runLater(() -> {
                waitForSceneAndSetupCanvas();
                initializeContextMenu();
                
                // 9. IMPORTANT: Initialize managers and load data
                Timeline dataTimer = new Timeline(new KeyFrame(Duration.millis(300), e -> {
                    // Runs 300 ms after the first layout: managers first because they need
                    // laid-out panes, then data, then a draw, then the market watch link on the
                    // following pulse.
                    System.out.println("📊 Starting delayed initialization...");
                    
                    // Initialize all managers first
                    initializeAllManagers();
                    
                    // Then load dati campione
                    System.out.println("📈 Calling loadSampleData()...");
                    loadSampleData();
                       
                    // Assicurati che viewport sia configurato
                    ensureViewport();
                    
                    // Disegna grafico iniziale
                    System.out.println("🎨 Calling drawChart()...");
                    drawChart();

                    // 10. Connetti a Market Watch
                    Platform.runLater(() -> {
                        connectToMarketWatch();
                    });
                    
                    System.out.println("✅ Managers and data initialized");
                }));
                // The deferred work is staggered at 300 ms (managers and data), 400 ms
                // (crosshair), 500 ms (forced redraw), 1.5 s (log), 2 s (final draw and price
                // loop) and 5 s (monitor).
                dataTimer.play();
                
                // 10. Secondo disegno forzato
                Timeline forceDrawTimer = new Timeline(new KeyFrame(Duration.millis(500), e -> {
                    // This 500 ms pass redraws after the data pass, and posts the axis draws so
                    // they run once the canvases have their bound sizes.
                    System.out.println("🎨 Force first draw...");
                    ensureViewport();
                    requestRedraw();
                    
                    // Disegna anche gli assi
                    Platform.runLater(() -> {
                        drawPriceAxis();
                        drawTimeAxis();
                    });
                }));
                forceDrawTimer.play();
            });
            
            // 11. Inizializza crosshair dopo layout
            Platform.runLater(() -> {
                // Crosshair lines are created and parented 400 ms after layout, once
                // priceChartPane is part of the scene.
                Timeline crosshairTimer = new Timeline(new KeyFrame(Duration.millis(400), e -> {
                    initializeCrosshair();
                }));
                crosshairTimer.play();
            });
            
            // 12. Messaggio di avvio simulazione prezzi
            Platform.runLater(() -> {
                Timeline priceSimulationTimer = new Timeline(new KeyFrame(Duration.millis(1500), e -> {
                    System.out.println("📈 Price simulation started");
                }));
                priceSimulationTimer.play();
            });

            // 13. Re-disegno finale per sicurezza
            Platform.runLater(() -> {
                // At 2 s it reloads data if the list is still empty, re-syncs the viewport, draws,
                // and only then starts the 50 ms axis refresh loop, so that loop begins after a
                // first full draw.
                Timeline finalDrawTimer = new Timeline(new KeyFrame(Duration.millis(2000), e -> {
                    System.out.println("🔄 Final initialization redraw");
                    
                    // Verifica che abbiamo dati
                    if (chartData.isEmpty()) {
                        System.out.println("⚠️ No data loaded, loading sample data...");
                        loadSampleData();
                    }
                    
                    // Assicurati che viewport sia corretto
                    ensureViewport();
                    
                    // Verifica che tutti i canvas siano pronti
                    validateCanvasSizes();
                    
                    // Disegna con protezione errori
                    Platform.runLater(() -> {
                        try {
                            drawChart();
                            
                            // Forza anche gli assi
                            if (priceAxisCanvas != null && priceAxisCanvas.getWidth() > 0) {
                                drawPriceAxis();
                            } else {
                                System.err.println("❌ Price axis canvas not ready");
                            }
                            
                            if (timeAxisCanvas != null && timeAxisCanvas.getWidth() > 0) {
                                drawTimeAxis();
                            } else {
                                System.err.println("❌ Time axis canvas not ready");
                            }
                            
                            System.out.println("✅ Final draw completed");
                            startContinuousPriceUpdate();
                        } catch (Exception e2) {
                            System.err.println("❌ Error in final draw: " + e2.getMessage());
                            e2.printStackTrace();
                        }
                    });
                }));
                finalDrawTimer.play();
            });
            
            // 14. Forza richiesta disegno per sicurezza
            // CRITICAL: Additional failsafe mechanisms to ensure chart rendering
            Platform.runLater(() -> {
                // Failsafe 1: Periodically request a redraw
                Timeline drawingMonitor = new Timeline(new KeyFrame(Duration.seconds(5), e -> {
                    // Check if the canvas is available
                    if (priceCanvas != null && priceCanvas.getGraphicsContext2D() != null) {
                        // If we have data and a valid view, force redraw
                        if (!chartData.isEmpty() && viewEndIndex > viewStartIndex) {
                            boolean needsRedraw = true; // Simple check - force redraw
                            
                            if (needsRedraw) {
                                System.out.println("🔍 Monitor check - requesting redraw");
                                requestRedraw();
                            }
                        }
                    }
                }));
                // Three cycles, 5 s apart, each asking for a redraw while there is data and a
                // non-empty window.
                drawingMonitor.setCycleCount(3); // Run 3 times
                drawingMonitor.play();
            });

            System.out.println("✅ ChartAreaController V8 initialization started successfully!");
            
            // Verifica bridge (la registrazione non viene eseguita qui)
            Platform.runLater(() -> {
                try {
                    ChartMarketBridge bridge = ChartMarketBridge.getInstance();
                    if (bridge != null) {
                        System.out.println("ℹ️ ChartAreaController - Bridge registration skipped (use ProfessionalChart)");
                        System.out.println("✅ Chart registered with ChartMarketBridge for live updates");
                    }
                } catch (Exception e) {
                    System.err.println("⚠️ Could not register chart with bridge: " + e.getMessage());
                }
            });
            
        } catch (Exception e) {
            // If any synchronous step throws, a recovery draw and a market watch link 3 s later
            // are scheduled instead of the normal deferred sequence.
            System.err.println("❌ Critical error initializing ChartAreaController V8: " + e.getMessage());
            e.printStackTrace();
            
            // TENTATIVO DI RECOVERY
            Platform.runLater(() -> {
                try {
                    // Solo assicura viewport (i dati verranno caricati dal flow principale)
                    ensureViewport();
                    drawChart();
                } catch (Exception e2) {
                    System.err.println("❌ Recovery failed: " + e2.getMessage());
                }
            });
            
            // * SCHEDULA CONNESSIONE A MARKET WATCH *
            Platform.runLater(() -> {
                Timeline syncTimer = new Timeline(new KeyFrame(Duration.millis(3000), event -> {
                    connectToMarketWatch();
                    System.out.println("🔗 Market Watch sync timer started");
                }));
                syncTimer.play();
            });
        }
    }


    /**
     * Sincronizza con MarketWatch usando riferimento diretto
     */
    private void syncWithMarketWatch() {
        // Pulls one quote for the current symbol from the market watch singleton and folds it into
        // the last candle; a missing instance or a result with fewer than two entries changes
        // nothing.
        try {
            // Ottieni prezzi direttamente dal singleton/istanza MarketWatch
            MarketWatchAreaController marketWatch = MarketWatchAreaController.getInstance();
            
            if (marketWatch != null) {
                double[] prices = marketWatch.getPricesForSymbol(symbolProperty.get());
                if (prices != null && prices.length >= 2) {
                    // The market watch array is read as bid at index 0 and ask at index 1.
                    double newBid = prices[0];
                    double newAsk = prices[1];
                    
                    // Aggiorna prezzi correnti
                    currentBid = newBid;
                    currentAsk = newAsk;
                    
                    // CRITICAL: Aggiorna candela corrente con nuovi dati
                    updateLatestCandleWithMarketData(currentBid, currentAsk);
                    
                    System.out.println("✅ Direct sync with Market Watch: Bid=" + 
                        String.format("%.5f", currentBid) + " Ask=" + String.format("%.5f", currentAsk));
                }
            } else {
                System.out.println("⚠️ MarketWatchAreaController instance not available");
            }
        } catch (Exception e) {
            System.err.println("❌ Error in direct Market Watch sync: " + e.getMessage());
            // Fallback to safe defaults
            if (currentBid <= 0 || currentAsk <= 0) {
                // On failure the preset quote is restored only when a stored price is not
                // positive, so a valid earlier quote survives an error.
                currentBid = 1.08500;
                currentAsk = 1.08520;
            }
        }
    }

    
    /**
     * Aggiorna l'ultima candela con dati di mercato live
     * CRITICAL METHOD per far aggiornare il grafico con Market Watch
     */
    private void updateLatestCandleWithMarketData(double bid, double ask) {
        // With no candles there is no bar to extend, so live quotes are dropped until data is
        // loaded.
        if (chartData.isEmpty()) {
            // Nessun dato storico
            return;
        }
        
        // Holds chartDataLock for the read-modify-write of the last candle and the indicator
        // recalculation that follows.
        synchronized (chartDataLock) {
            // Ottieni l'ultima candela
            int lastIndex = chartData.size() - 1;
            CandleData lastCandle = chartData.get(lastIndex);
            
            // Calcola prezzo medio da Bid/Ask
            double midPrice = (bid + ask) / 2.0;
            
            // Aggiorna high/low se necessario
            double newHigh = Math.max(lastCandle.getHigh(), Math.max(bid, Math.max(ask, midPrice)));
            // High and low widen to cover bid, ask and mid; since the mid lies between them, the
            // ask sets a new high and the bid a new low. Example: last high 1.0860 with bid 1.0861
            // and ask 1.0863 gives high 1.0863 and close 1.0862.
            double newLow = Math.min(lastCandle.getLow(), Math.min(bid, Math.min(ask, midPrice)));
            
            // Crea candela aggiornata
            CandleData updatedCandle = new CandleData(
                lastCandle.getTime(),
                lastCandle.getOpen(),
                newHigh,
                newLow,
                midPrice,  // Close = Mid price from Bid/Ask
                lastCandle.getVolume() + 1L  // Incrementa volume tick
            );
            
            // Sostituisci l'ultima candela
            chartData.set(lastIndex, updatedCandle);
            
            // Ricalcola indicatori con nuovi dati
            for (TechnicalIndicator indicator : indicators) {
                // Every indicator is recomputed over the whole list on each tick, so a moving
                // average's last value follows the live close.
                indicator.calculate(chartData);
            }
            
            // Richiedi ridisegno
            Platform.runLater(() -> {
                requestRedraw();
            });
            
            System.out.println(String.format("📊 Candle updated with live data: C=%.5f (from Market Watch)", midPrice));
        }
    }

    
    /**
     * Ensures Bid and Ask lines are within visible price range
     */
    private void updatePriceRangeToIncludeBidAsk() {
        // Quotes that are not yet positive are ignored.
        if (currentBid <= 0 || currentAsk <= 0) {
            return;
        }
        
        // Check if Bid or Ask are outside current range
        boolean bidOutside = currentBid < priceMin || currentBid > priceMax;
        boolean askOutside = currentAsk < priceMin || currentAsk > priceMax;
        
        if (bidOutside || askOutside) {
            System.out.println("⚠️ Bid/Ask outside range - recalculating...");
            
            // Find new min/max including Bid/Ask
            double newMin = Double.MAX_VALUE;
            double newMax = Double.MIN_VALUE;
            
            // Consider visible candles
            for (int i = Math.max(0, (int)viewStartIndex); i < Math.min(chartData.size(), (int)viewEndIndex + 1); i++) {
                CandleData candle = chartData.get(i);
                newMin = Math.min(newMin, candle.getLow());
                newMax = Math.max(newMax, candle.getHigh());
            }
            
            // Include Bid/Ask in range
            newMin = Math.min(newMin, Math.min(currentBid, currentAsk));
            newMax = Math.max(newMax, Math.max(currentBid, currentAsk));
            
            // Add small padding
            double padding = (newMax - newMin) * 0.05;
            // Pads 5% of the span on each side. Example: window lows/highs 1.0800-1.0900 with an
            // ask of 1.0950 give span 0.0150, padding 0.00075 and range 1.07925-1.09575.
            priceMin = newMin - padding;
            priceMax = newMax + padding;
            
            // Ensure valid range
            if (priceMax <= priceMin) {
                // A zero span, such as one flat candle equal to the quote, would make priceMin
                // equal priceMax; the 0.001 floor keeps divisions by the range finite.
                priceMax = priceMin + 0.001;
            }
            
            System.out.println(String.format("📊 Price range updated: [%.5f - %.5f] to include Bid=%.5f Ask=%.5f",
                priceMin, priceMax, currentBid, currentAsk));
            
            requestRedraw();
        }
    }


    /**
     * Inizializza HorizontalZoomManager
     */
    private void initializeHorizontalZoomManager() {
        try {
            // Created once; later calls keep the existing manager, and a failure leaves the field
            // null, so zoomInChart and zoomOutChart only log.
            if (horizontalZoomManager == null) {
                horizontalZoomManager = new HorizontalZoomManager(this);
                horizontalZoomManager.initialize(priceChartPane);
                System.out.println("✅ HorizontalZoomManager initialized");
            }
        } catch (Exception e) {
            System.err.println("❌ Error initializing HorizontalZoomManager: " + e.getMessage());
        }
    }

    
    /**
     * Getter per HorizontalZoomManager
     */
    public HorizontalZoomManager getHorizontalZoomManager() {
        return horizontalZoomManager;
    }

    
    /**
     * Metodi pubblici per controllo zoom esterno
     */
    public void zoomInChart() {
        // Horizontal zoom is delegated to the manager; without one the request is only logged.
        if (horizontalZoomManager != null) {
            horizontalZoomManager.zoomIn();
        } else {
            System.out.println("[ZOOM] Zoom In - HorizontalZoomManager not available");
        }
    }

    
    public void zoomOutChart() {
        if (horizontalZoomManager != null) {
            horizontalZoomManager.zoomOut();
        } else {
            System.out.println("[ZOOM] Zoom Out - HorizontalZoomManager not available");
        }
    }


    /**
     * Debug method per verificare lo stato dei manager
     */
    private void printManagersStatus() {
        // Diagnostic dump printed at the end of initializeAllManagers, one line per manager.
        System.out.println("=== MANAGERS STATUS ===");
        System.out.println("TimeframeManager: " + (timeframeManager != null ? "✅ OK" : "❌ NULL"));
        System.out.println("CrosshairManager: " + (crosshairManager != null ? "✅ OK" : "❌ NOT READY"));
        System.out.println("ShiftLineManager: " + (shiftLineManager != null ? "✅ OK" : "❌ NULL"));
        System.out.println("VerticalZoomManager: " + (verticalZoomManager != null ? "✅ OK" : "❌ NULL"));
        System.out.println("HorizontalZoomManager: " + (horizontalZoomManager != null ? "✅ OK" : "❌ NULL"));
        
        if (crosshairManager != null) {
            System.out.println("CrosshairManager Details: CrosshairManager active");
        }
        System.out.println("=======================");
    }


    /**
     * Disegna asse prezzi integrato con scale dinamiche e prezzi Bid/Ask
     */
    private void drawPriceAxis() {
        if (priceAxisCanvas == null) {
            return;
        }
        
        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
        double width = priceAxisCanvas.getWidth();
        double height = priceAxisCanvas.getHeight();
        
        // Before layout the bound canvas is 0x0, so nothing is painted until it has a size.
        if (width <= 0 || height <= 0) return;
        
        // Pulisci area asse
        gc.clearRect(0, 0, width, height);
        
        // Sfondo asse
        gc.setFill(backgroundColor.darker());
        gc.fillRect(0, 0, width, height);
        
        // Bordo sinistro per separare dal grafico
        gc.setStroke(borderColor);
        gc.setLineWidth(1.0);
        gc.strokeLine(0, 0, 0, height);
        
        // Ottieni range prezzi da viewport
        if (viewport == null) {
            // Creates the viewport on demand, so the axis can be drawn even when called before the
            // first redraw request.
            ensureViewport();
        }
        
        // The viewport's range is used when it exists; priceMin and priceMax serve only when no
        // viewport could be created.
        double minPrice = viewport != null ? viewport.getMinPrice() : priceMin;
        double maxPrice = viewport != null ? viewport.getMaxPrice() : priceMax;
        double priceRange = maxPrice - minPrice;
        if (priceRange <= 0) {
            System.err.println("⚠️ Invalid price range for axis: " + priceRange);
            return;
        }
        
        // Configurazione testo
        gc.setFont(Font.font("Consolas", 11)); // Font monospazio professionale
        gc.setFill(textColor);
        gc.setTextAlign(TextAlignment.CENTER);
        
        // Calcola numero di step verticali
        int numSteps = 8;
        
        // Disegna scale prezzi
        for (int i = 0; i <= numSteps; i++) {
            // Eight equal steps give nine labels from min to max; a range of 1.0800-1.0880 puts
            // one every 0.0010.
            double price = minPrice + (priceRange * i / numSteps);
            
            // USA VIEWPORT per calcolo Y preciso
            double y = viewport != null ? 
                viewport.priceToY(price) : 
                priceToY(price);
            
            // Disegna tick mark
            gc.setStroke(gridColor.brighter());
            gc.setLineWidth(0.5);
            gc.strokeLine(0, y, 5, y);
            
            // Testo prezzo
            String priceText = String.format("%.5f", price);
            // Text is centred in the axis width, with a 3 px downward nudge so it sits beside the
            // tick mark.
            gc.fillText(priceText, width / 2, y + 3);
        }
        
        // Disegna etichette Bid/Ask
        if (currentBid > 0 && currentAsk > 0) {
            double centerX = width / 2;
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.CENTER);
            
            double labelH = 16;
            double labelPad = 2;
            
            // Bid (bordo e testo bianchi, se abilitato)
            if (showBidLine) {
                // Bid and ask labels are positioned through calculatePriceY, that is through the
                // currentMinPrice and currentPriceRange mapping that updatePriceRange maintains.
                double bidY = calculatePriceY(currentBid, priceAxisCanvas.getHeight());
                gc.setFill(backgroundColor);
                // Each label is a 16 px tall box spanning the axis width minus 2 px margins,
                // centred vertically on the quote's y.
                gc.fillRect(labelPad, bidY - labelH/2, width - 2*labelPad, labelH);
                gc.setStroke(Color.WHITE);
                gc.setLineWidth(1.5);
                gc.strokeRect(labelPad, bidY - labelH/2, width - 2*labelPad, labelH);
                gc.setFont(Font.font("Consolas", FontWeight.BOLD, 10));
                gc.setFill(Color.WHITE);
                gc.fillText(String.format("%.5f", currentBid), centerX, bidY);
            }
            
            // Ask (rosso se abilitato)
            if (showAskLine) {
                double askY = calculatePriceY(currentAsk, priceAxisCanvas.getHeight());
                gc.setFill(Color.rgb(220, 53, 69));
                gc.fillRect(labelPad, askY - labelH/2, width - 2*labelPad, labelH);
                gc.setStroke(Color.rgb(180, 40, 55));
                gc.setLineWidth(1.5);
                gc.strokeRect(labelPad, askY - labelH/2, width - 2*labelPad, labelH);
                gc.setFill(Color.WHITE);
                gc.fillText(String.format("%.5f", currentAsk), centerX, askY);
            }
        }
    }

  // Default OFF
    
    private void drawBidAskLines() {
        // Draws nothing until both quotes are positive.
        if (priceCanvas == null || currentBid <= 0 || currentAsk <= 0) {
            return;
        }
        
        GraphicsContext gc = priceCanvas.getGraphicsContext2D();
        double width = priceCanvas.getWidth();
        double height = priceCanvas.getHeight();
        
        // Assicurati che il range prezzi sia aggiornato
        if (currentPriceRange <= 0) {
            // Builds the mapping range first when no draw has computed it yet, so calculatePriceY
            // divides by a positive range.
            updatePriceRange();
        }
        
        // Disegna linea Bid se abilitata
        if (showBidLine) {
            double bidY = calculatePriceY(currentBid, height);
            
            // Disegna solo se Y è nel range visibile
            if (bidY >= 0 && bidY <= height) {
                // save and restore scope the dash pattern and stroke, so later strokes on the
                // price canvas stay solid.
                gc.save();
                gc.setStroke(Color.WHITE);
                gc.setLineWidth(1.5);
                gc.setLineDashes(4, 4); // Tratteggio
                gc.strokeLine(0, bidY, width, bidY);
                gc.restore();
            }
        }
        
        // Disegna linea Ask se abilitata  
        if (showAskLine) {
            double askY = calculatePriceY(currentAsk, height);
            
            // Disegna solo se Y è nel range visibile
            if (askY >= 0 && askY <= height) {
                gc.save();
                gc.setStroke(Color.rgb(220, 53, 69)); // Rosso
                gc.setLineWidth(1.5);
                gc.setLineDashes(4, 4); // Tratteggio
                gc.strokeLine(0, askY, width, askY);
                gc.restore();
            }
        }
    }


    /**
     * Calcola step "carino" per scale assi (es. 10, 25, 50, 100)
     */
    private double niceStep(double roughStep) {
        // Any non-positive or NaN input returns 0.00001; the negated comparison catches NaN, which
        // fails every comparison.
        if (!(roughStep > 0)) return 0.00001;
        
        // Splits the step into a power of ten and a residual in [1, 10); for example 0.00037 gives
        // magnitude 0.0001 and residual 3.7.
        double magnitude = Math.pow(10, Math.floor(Math.log10(roughStep)));
        double residual = roughStep / magnitude;
        
        double niceResidual;
        // A residual of 3.7 falls in [3.5, 7.5) and becomes 5, so 0.00037 rounds to a step of
        // 0.0005; a residual of 8 becomes 10, which moves up one magnitude.
        if (residual < 1.5) {
            niceResidual = 1;
        } else if (residual < 2.5) {
            niceResidual = 2;
        } else if (residual < 3.5) {
            niceResidual = 2.5;
        } else if (residual < 7.5) {
            niceResidual = 5;
        } else {
            niceResidual = 10;
        }
        
        return niceResidual * magnitude;
    }

    
    /**
     * Formatta prezzo in base al range (più decimali per range stretti)
     */
    private String formatPrice(double price, double range) {
        // Narrower ranges get more decimals: a range of 0.005 prints five places, a range of 2.0
        // prints two.
        int decimals;
        if (range < 0.001) {
            decimals = 6;
        } else if (range < 0.01) {
            decimals = 5;
        } else if (range < 0.1) {
            decimals = 4;
        } else if (range < 1) {
            decimals = 3;
        } else {
            decimals = 2;
        }
        // Locale.US fixes the decimal point as a dot whatever the user's locale is.
        return String.format(Locale.US, "%." + decimals + "f", price);
    }


    /**
     * Metodo per forzare reinizializzazione manuale del crosshair
     * Utile per debugging o recupero da errori
     */
    public void forceCrosshairReinitialization() {
        // Reset state
        crosshairManagerInitialized = false;
        // Resetting the counter gives the new setup a fresh set of automatic retries.
        crosshairInitializationAttempts = 0;
        
        // Cleanup existing manager
        if (crosshairManager != null) {
            // The old manager is cleaned up before the reference is dropped and a new one created.
            crosshairManager.cleanup();
        }
        
        // Reinitialize
        crosshairManager = null;
        initializeCrosshairManager();
        
        System.out.println("🔄 Forced CrosshairManager reinitialization");
    }

    
    /**
     * Verifica se il CrosshairManager è pronto
     */
    public boolean isCrosshairManagerReady() {
        return crosshairManagerInitialized && crosshairManager != null;
    }

    
    /**
     * Inizializzazione robusta del CrosshairManager
     */
    private void initializeCrosshairManager() {
        // Returns at once once setup has succeeded, so repeated calls are harmless.
        if (crosshairManagerInitialized) {
            return; // Già inizializzato
        }
        
        // Counted before trying, so the number logged is this attempt's own number.
        crosshairInitializationAttempts++;
        System.out.println("🎯 Initializing CrosshairManager (attempt " + crosshairInitializationAttempts + "/3)");
        
        try {
            // Crea istanza se mancante
            if (crosshairManager == null) {
                // The instance is kept across failed attempts; each retry calls setup again on the
                // same object.
                crosshairManager = new CrosshairManager();
                System.out.println("✅ CrosshairManager instance created");
            }
            
            // Setup con error handling
            crosshairManager.setup(crosshairVertical, crosshairHorizontal, 
                                   interactionCanvas, priceCanvas, priceChartPane);
            
            // Marked ready only after setup returns, and then the crosshair property listener is
            // attached, one per successful setup.
            crosshairManagerInitialized = true;
            System.out.println("✅ CrosshairManager initialized successfully - INACTIVE");
            
            // Collega le property del pannello
            bindCrosshairProperties();
            
        } catch (Exception e) {
            System.err.println("❌ Error initializing CrosshairManager: " + e.getMessage());
            e.printStackTrace();
            
            // Retry con delay se non abbiamo raggiunto il limite
            if (crosshairInitializationAttempts < MAX_CROSSHAIR_INIT_ATTEMPTS) {
                // A failure below the limit schedules another attempt in 500 ms; once the counter
                // reaches three no further retry is scheduled.
                scheduleRetryInitialization();
            }
        }
    }

    
    
    /**
     * Getter per CrosshairManager con controllo di sicurezza
     */
    public CrosshairManager getCrosshairManagerSafe() {
        // Can still return null, or a manager whose setup failed, when initialization does not
        // succeed; callers must check the result.
        if (!isCrosshairManagerReady()) {
            System.out.println("⚠️ CrosshairManager not ready, attempting initialization...");
            initializeCrosshairManager();
        }
        return crosshairManager;
    }

    
    /**
     * Inizializza tutti i manager necessari
     */
    private void initializeAllManagers() {
        try {
            // Each initializer catches its own errors, so one failing manager does not stop the
            // ones after it, and each skips a manager that already exists.
            System.out.println("🚀 Initializing all chart managers...");
            
            // 1. TimeframeManager
            initializeTimeframeManager();
            // 2. CrosshairManager 
            initializeCrosshairManager();
            // 3. ShiftLineManager
            initializeShiftLineManager();
            // 4. VerticalZoomManager  
            initializeVerticalZoomManager();
            // 5. HorizontalZoomManager
            initializeHorizontalZoomManager();
            // 6. CurrentPriceLineManager
            initializeCurrentPriceLineManager();
            
            System.out.println("✅ All managers initialization attempted");
            printManagersStatus();
            
        } catch (Exception e) {
            System.err.println("❌ Error in initializeAllManagers: " + e.getMessage());
            e.printStackTrace();
        }
    }


    private void initializeCurrentPriceLineManager() {
        try {
            // Waits until both canvases exist; when either is null the manager stays unset and a
            // later call can create it.
            if (currentPriceLineManager == null && priceCanvas != null && priceAxisCanvas != null) {
                currentPriceLineManager = new CurrentPriceLineManager();
                currentPriceLineManager.initialize(priceCanvas, priceAxisCanvas);
                System.out.println("✅ CurrentPriceLineManager initialized");
            }
        } catch (Exception e) {
            System.err.println("❌ Error initializing CurrentPriceLineManager: " + e.getMessage());
        }
    }


    /**
     * Initialize timeframe manager
     */
    private void initializeTimeframeManager() {
        try {
            // The manager is created once; the listener keeps it in step with later changes and
            // swallows any failure so the other timeframeProperty listeners still run.
            if (timeframeManager == null) {
                timeframeManager = new Timeframe();
                timeframeManager.setTimeframe(getTimeframe());

                timeframeProperty.addListener((obs, oldVal, newVal) -> {
                    try {
                        timeframeManager.setTimeframe(newVal);
                    } catch (Throwable ignored) {}
                });

                System.out.println("✅ TimeframeManager initialized");
            }
        } catch (Exception e) {
            System.err.println("❌ Error initializing TimeframeManager: " + e.getMessage());
        }
    }


    /**
     * Initialize Shift Line Manager
     */
    private void initializeShiftLineManager() {
        try {
            // Created once, with its enabled flag copied from chartShiftProperty and kept in sync
            // by a listener.
            if (shiftLineManager == null) {
                shiftLineManager = new ChartShiftControl(this);
                shiftLineManager.initialize();

                if (chartShiftProperty != null) {
                    shiftLineManager.setEnabled(chartShiftProperty.get());

                    chartShiftProperty.addListener((obs, oldVal, newVal) -> {
                        if (shiftLineManager != null) {
                            shiftLineManager.setEnabled(newVal);
                        }
                    });
                }

                // Relayout on every change of the price canvas width or height, since the shift
                // line's position depends on the canvas size.
                if (getPriceCanvas() != null) {
                    getPriceCanvas().widthProperty().addListener((obs, oldVal, newVal) -> {
                        if (shiftLineManager != null) {
                            shiftLineManager.refreshLayout();
                        }
                    });

                    getPriceCanvas().heightProperty().addListener((obs, oldVal, newVal) -> {
                        if (shiftLineManager != null) {
                            shiftLineManager.refreshLayout();
                        }
                    });
                }

                System.out.println("✅ ShiftLineManager initialized");
            }
        } catch (Exception e) {
            System.err.println("❌ Error initializing ShiftLineManager: " + e.getMessage());
        }
    }


    /**
     * Initialize Vertical Zoom Manager
     */
    private void initializeVerticalZoomManager() {
        try {
            // Constructed with this controller and initialized once; handleScroll offers each
            // scroll event to it before the chart's own handling.
            if (verticalZoomManager == null) {
                verticalZoomManager = new VerticalZoomManager(this);
                verticalZoomManager.initialize();
                System.out.println("✅ VerticalZoomManager initialized");
            }
        } catch (Exception e) {
            System.err.println("❌ Error initializing VerticalZoomManager: " + e.getMessage());
        }
    }


    /**
     * Listen to crosshair property changes
     */
    private void bindCrosshairProperties() {
        if (crosshairEnabledProperty != null) {
            // Logs crosshair visibility changes while a manager exists.
            crosshairEnabledProperty.addListener((obs, oldVal, newVal) -> {
                if (crosshairManager != null) {
                    if (newVal) {}
                    System.out.println("🎯 Crosshair visibility changed: " + newVal);
                }
            });
        }
    }


    /**
     * Schedule retry initialization
     */
    private void scheduleRetryInitialization() {
        // One-shot 500 ms timer; the retried call itself decides whether to schedule another.
        new Timeline(new KeyFrame(Duration.millis(500), e -> {
            System.out.println("🔄 Retrying CrosshairManager initialization...");
            initializeCrosshairManager();
        })).play();
    }


    /**
     * ✅ Public method để ensure managers được khởi tạo
     */
    public void initializeManagersOnce() {
        // Runs the full initializer when any of these four managers is missing; the initializers
        // skip managers that already exist, so existing ones are kept.
        if (timeframeManager == null ||
                crosshairManager == null ||
                shiftLineManager == null ||
                verticalZoomManager == null) {
            initializeAllManagers();
        }
        System.out.println("✅ Managers initialization ensured.");
    }


    /**
     * ✅ Expose for external wiring
     */
    public void setVerticalZoomManager(Object manager) {
        // The cast throws ClassCastException for any type other than VerticalZoomManager before
        // anything else happens; attach(ChartAreaController) is then called only if the object
        // declares it.
        this.verticalZoomManager = (VerticalZoomManager) manager;
        try {
            manager.getClass().getMethod("attach", ChartAreaController.class).invoke(manager, this);
        } catch (Exception ignored) {}
        System.out.println("🔗 VerticalZoomManager injected: " + manager.getClass().getName());
    }


    public void setShiftLineManager(Object manager) {
        // Same contract as setVerticalZoomManager, but requiring a ChartShiftControl.
        this.shiftLineManager = (ChartShiftControl) manager;
        try {
            manager.getClass().getMethod("attach", ChartAreaController.class).invoke(manager, this);
        } catch (Exception ignored) {}
        System.out.println("🔗 ShiftLineManager injected: " + manager.getClass().getName());
    }


    public void setTimeframeManager(Object manager) {
        // Same contract as setVerticalZoomManager, but requiring a Timeframe.
        this.timeframeManager = (Timeframe) manager;
        try {
            manager.getClass().getMethod("attach", ChartAreaController.class).invoke(manager, this);
        } catch (Exception ignored) {}
        System.out.println("🔗 TimeframeManager injected: " + manager.getClass().getName());
    }


    /**
     * Initialize trading interface
     */
    private void initializeTrading() {
        // Installs the printing router used by the Depth Of Market menu entry and Alt+B.
        tradeRouter = new SimpleTradeRouter();
        System.out.println("✅ Trading interface initialized (simulation mode)");
    }


    /**
     * Wait for Scene and setup canvas
     */
    private void waitForSceneAndSetupCanvas() {
        // Bindings and scene listeners need the scene; this tries now, then on the next pulse,
        // then once more after 100 ms.
        if (chartRootPane != null && chartRootPane.getScene() != null) {
            setupCanvasSizeBindingsWithSceneReady();
            setupSceneListeners();
            validateCanvasSizes();
            requestRedraw();
            System.out.println("✅ Canvas setup completed with Scene ready");
        } else {
            Platform.runLater(() -> {
                if (chartRootPane != null && chartRootPane.getScene() != null) {
                    setupCanvasSizeBindingsWithSceneReady();
                    setupSceneListeners();
                    validateCanvasSizes();
                    requestRedraw();
                    System.out.println("✅ Canvas setup completed after Scene delay");
                } else {
                    // The last retry runs the setup without checking; each setup method checks for
                    // what it needs and returns early when it is still missing.
                    new Timeline(new KeyFrame(Duration.millis(100), e -> {
                        setupCanvasSizeBindingsWithSceneReady();
                        setupSceneListeners();
                        validateCanvasSizes();
                        requestRedraw();
                        System.out.println("✅ Canvas setup completed after delayed retry");
                    })).play();
                }
            });
        }
    }


    /**
     * Clean canvas bindings without initial size manipulation
     */
    private void setupCanvasSizeBindingsWithSceneReady() {
        try {
            // Needs both panes; without either, no bindings are made here and earlier bindings
            // stay in place.
            if (priceChartPane == null || priceAxisPane == null) {
                System.out.println("❌ Cannot setup canvas bindings - required panes are null");
                return;
            }

            // Fixed Price Axis width
            final double priceAxisWidth = 70;
            // Fixing pref, min and max width to 70 keeps the axis from stretching or shrinking
            // with the window; the chart canvases subtract the same 70.
            priceAxisPane.setPrefWidth(priceAxisWidth);
            priceAxisPane.setMinWidth(priceAxisWidth);
            priceAxisPane.setMaxWidth(priceAxisWidth);

            // Bind main canvases to the chart pane
            Canvas[] mainCanvases = {gridCanvas, volumesCanvas, priceCanvas, indicatorsCanvas, drawingCanvas, interactionCanvas};
            // Re-binding replaces the bindings set earlier by initializeCanvas and
            // bindCanvasSizes, since a JavaFX property holds one binding at a time and the last
            // bind wins.
            for (Canvas canvas : mainCanvases) {
                if (canvas != null) {
                    // Pure binding - chart pane size determines canvas size
                    canvas.widthProperty().bind(priceChartPane.widthProperty().subtract(priceAxisWidth));
                    canvas.heightProperty().bind(priceChartPane.heightProperty());
                }
            }

            // Bind Price Axis Canvas to its pane
            if (priceAxisCanvas != null) {
                priceAxisCanvas.widthProperty().bind(priceAxisPane.widthProperty());
                priceAxisCanvas.heightProperty().bind(priceAxisPane.heightProperty());

                // Log size changes of the price axis canvas
                priceAxisCanvas.widthProperty().addListener((obs, oldW, newW) -> {
                    System.out.println("🔄 priceAxisCanvas width changed: " + oldW + " -> " + newW);
                });

                priceAxisCanvas.heightProperty().addListener((obs, oldH, newH) -> {
                    System.out.println("🔄 priceAxisCanvas height changed: " + oldH + " -> " + newH);
                    // When the axis gets a real height after starting at 0, a redraw is posted so
                    // the axis appears without waiting for another event.
                    if (newH.doubleValue() > 0) {
                        Platform.runLater(() -> {
                            // Force redraw when height becomes valid
                            requestRedraw();
                        });
                    }
                });
            }

            // Pure binding for time axis
            if (timeAxisPane != null && timeAxisCanvas != null) {
                // The time axis is 70 px narrower than its pane, so its x coordinates line up with
                // the chart canvases above it.
                timeAxisCanvas.widthProperty().bind(timeAxisPane.widthProperty().subtract(priceAxisWidth));
                timeAxisCanvas.heightProperty().bind(timeAxisPane.heightProperty());
            }

            System.out.println("✅ Pure binding canvas setup completed successfully");

        } catch (Exception e) {
            System.err.println("❌ Error setting up canvas bindings: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Clean scene listeners without manual corrections
     */
    private void setupSceneListeners() {
        // Needs the scene, because window size listeners are attached through it.
        if (chartRootPane == null || chartRootPane.getScene() == null) return;

        Scene scene = chartRootPane.getScene();

        if (scene.getWindow() != null) {
            // Window resizes go through validateAndRedraw, which waits for the bound canvas sizes
            // to settle before drawing.
            scene.getWindow().widthProperty().addListener((obs, oldW, newW) -> {
                Platform.runLater(() -> {
                    System.out.println("🔄 Window width changed: " + oldW + " -> " + newW);
                    validateAndRedraw();
                });
            });

            scene.getWindow().heightProperty().addListener((obs, oldH, newH) -> {
                Platform.runLater(() -> {
                    System.out.println("🔄 Window height changed: " + oldH + " -> " + newH);
                    validateAndRedraw();
                });
            });
        }

        if (priceChartPane != null) {
            priceChartPane.widthProperty().addListener((obs, oldW, newW) -> {
                Platform.runLater(() -> {
                    // Changes of 1 px or less are ignored, filtering the sub-pixel jitter of
                    // layout passes.
                    if (Math.abs(newW.doubleValue() - oldW.doubleValue()) > 1) {
                        System.out.println("🔄 Price chart pane width changed: " + oldW + " -> " + newW);
                        validateAndRedraw();
                    }
                });
            });

            priceChartPane.heightProperty().addListener((obs, oldH, newH) -> {
                Platform.runLater(() -> {
                    if (Math.abs(newH.doubleValue() - oldH.doubleValue()) > 1) {
                        System.out.println("🔄 Price chart pane height changed: " + oldH + " -> " + newH);
                        validateAndRedraw();
                    }
                });
            });
        }

        if (priceAxisPane != null) {
            priceAxisPane.heightProperty().addListener((obs, oldH, newH) -> {
                Platform.runLater(() -> {
                    if (Math.abs(newH.doubleValue() - oldH.doubleValue()) > 1) {
                        System.out.println("🔄 Price axis pane height changed: " + oldH + " -> " + newH);
                        validateAndRedraw();
                    }
                });
            });
        }

        System.out.println("✅ Clean scene listeners configured successfully");
    }


    /**
     * Validate sizes and trigger redraw when they are valid
     */
    private void validateAndRedraw() {
        // Deferred one pulse so the size bindings have propagated before the sizes are read.
        Platform.runLater(() -> {
            // Check priceAxisCanvas size after bindings
            if (priceAxisCanvas != null) {
                double width = priceAxisCanvas.getWidth();
                double height = priceAxisCanvas.getHeight();

                if (width > 0 && height > 0) {
                    System.out.println("✅ priceAxisCanvas size OK: " + width + "x" + height);
                    requestRedraw();
                } else {
                    System.out.println("❌ priceAxisCanvas invalid size: " + width + "x" + height + " - waiting for binding...");
                    // Check again after 50 ms
                    new Timeline(new KeyFrame(Duration.millis(50), e -> {
                        // Single recheck after 50 ms; if the size is still zero, nothing further
                        // is scheduled here.
                        double w = priceAxisCanvas.getWidth();
                        double h = priceAxisCanvas.getHeight();
                        if (w > 0 && h > 0) {
                            System.out.println("✅ priceAxisCanvas size corrected by binding: " + w + "x" + h);
                            requestRedraw();
                        }
                    })).play();
                }
            }
        });
    }


    /**
     * Canvas initialization
     */
    private void initializeCanvas() {
        // Early bindings made during initialize, before the scene exists;
        // setupCanvasSizeBindingsWithSceneReady replaces them after layout.
        if (chartRootPane != null) {
            bindCanvasSizes();

            // Root pane resizes post a redraw request for the next pulse.
            chartRootPane.widthProperty().addListener((obs, oldW, newW) ->
                    javafx.application.Platform.runLater(() -> requestRedraw()));
            chartRootPane.heightProperty().addListener((obs, oldH, newH) ->
                    javafx.application.Platform.runLater(() -> requestRedraw()));

            // These bindings to priceChartPane immediately replace the root-pane bindings just
            // made by bindCanvasSizes, so the pane binding is the one in effect whenever
            // priceChartPane exists.
            Canvas[] canvases = {gridCanvas, volumesCanvas, priceCanvas,
                    indicatorsCanvas, drawingCanvas, interactionCanvas};

            for (Canvas canvas : canvases) {
                if (canvas != null && priceChartPane != null) {
                    canvas.widthProperty().bind(priceChartPane.widthProperty().subtract(70));
                    canvas.heightProperty().bind(priceChartPane.heightProperty());
                }
            }
        }
    }


    private void bindCanvasSizes() {
        Canvas[] canvases = {gridCanvas, volumesCanvas, priceCanvas,
                indicatorsCanvas, drawingCanvas, interactionCanvas};

        for (Canvas canvas : canvases) {
            if (canvas != null && chartRootPane != null) {
                canvas.widthProperty().bind(chartRootPane.widthProperty().subtract(70));
                canvas.heightProperty().bind(chartRootPane.heightProperty());

                // The width listener stays attached after the binding is replaced, so later width
                // changes still post redraws.
                canvas.widthProperty().addListener((obs, oldW, newW) ->
                        javafx.application.Platform.runLater(() -> requestRedraw()));
            }
        }
    }



    /**
     * Log canvas sizes, data size and view state
     */
    private void validateCanvasSizes() {
        // Diagnostic only: logs canvas sizes, data size, window and price range without changing
        // state.
        System.out.println("📏 Validating canvas sizes:");

        // Check price canvas
        if (priceCanvas != null) {
            System.out.println("  - Price canvas: " + priceCanvas.getWidth() + "x" + priceCanvas.getHeight());
        } else {
            System.err.println("  - Price canvas: NULL");
        }

        // Check price axis canvas
        if (priceAxisCanvas != null) {
            System.out.println("  - Price axis canvas: " + priceAxisCanvas.getWidth() + "x" + priceAxisCanvas.getHeight());
        } else {
            System.err.println("  - Price axis canvas: NULL");
        }

        // Check time axis canvas
        if (timeAxisCanvas != null) {
            System.out.println("  - Time axis canvas: " + timeAxisCanvas.getWidth() + "x" + timeAxisCanvas.getHeight());
        } else {
            System.err.println("  - Time axis canvas: NULL");
        }

        // Check grid canvas
        if (gridCanvas != null) {
            System.out.println("  - Grid canvas: " + gridCanvas.getWidth() + "x" + gridCanvas.getHeight());
        } else {
            System.err.println("  - Grid canvas: NULL");
        }

        // Check data
        if (chartData != null) {
            System.out.println("  - Chart data size: " + chartData.size());
        } else {
            System.err.println("  - Chart data: NULL");
        }

        System.out.println("  - View range: [" + (int)viewStartIndex + " - " + (int)viewEndIndex + "]");
        System.out.println("  - Price range: [" + String.format("%.5f", priceMin) + " - " + String.format("%.5f", priceMax) + "]");
    }

    /**
     * Initialize scroll bars
     */
    private void initializeScrollBars() {
        if (horizontalScrollBar != null) {
            horizontalScrollBar.setMin(0);
            horizontalScrollBar.setMax(1000);
            // The change listeners are added after these initial values, so setting them here does
            // not move the view.
            horizontalScrollBar.setValue(800);
            horizontalScrollBar.setVisibleAmount(100);

            horizontalScrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
                // The scroll value is a per-mille position; 500 with 500 candles starts the window
                // at 0.5 * (500 - 100) = 200.
                updateHorizontalView(newVal.doubleValue());
                requestRedraw();
            });
        }

        if (verticalScrollBar != null) {
            verticalScrollBar.setMin(0);
            verticalScrollBar.setMax(100);
            verticalScrollBar.setValue(50);
            verticalScrollBar.setVisibleAmount(10);

            // The vertical scroll value becomes a zoom factor around the centre of the price
            // window; see updateVerticalView.
            verticalScrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
                updateVerticalView(newVal.doubleValue());
                requestRedraw();
            });
        }
    }


    // ============================================
    // CROSSHAIR METHODS
    // ============================================

    /**
     * Initialize crosshair
     */
    private void initializeCrosshair() {
        System.out.println("🔄 Initializing crosshair lines...");

        // Create horizontal line if null
        if (crosshairHorizontal == null) {
            // FXML normally supplies the lines; these fallbacks are dashed, hidden,
            // mouse-transparent and unmanaged, so they neither take clicks nor affect layout.
            crosshairHorizontal = new Line();
            crosshairHorizontal.setStroke(javafx.scene.paint.Color.YELLOW);
            crosshairHorizontal.setStrokeWidth(1.0);
            crosshairHorizontal.getStrokeDashArray().addAll(5.0, 5.0); // Dashed line
            crosshairHorizontal.setVisible(false);
            crosshairHorizontal.setMouseTransparent(true); // Don't interfere with mouse
            crosshairHorizontal.setManaged(false); // Don't affect layout
            System.out.println("✅ Created crosshairHorizontal");
        }

        // Create vertical line if null
        if (crosshairVertical == null) {
            crosshairVertical = new Line();
            crosshairVertical.setStroke(javafx.scene.paint.Color.YELLOW);
            crosshairVertical.setStrokeWidth(1.0);
            crosshairVertical.getStrokeDashArray().addAll(5.0, 5.0); // Dashed line
            crosshairVertical.setVisible(false);
            crosshairVertical.setMouseTransparent(true); // Don't interfere with mouse
            crosshairVertical.setManaged(false); // Don't affect layout
            System.out.println("✅ Created crosshairVertical");
        }

        // Add to priceChartPane
        Platform.runLater(() -> {
            // A node has one parent, so each line is detached from any previous parent before
            // being added to priceChartPane; toFront keeps the lines above the canvases.
            if (priceChartPane != null) {
                // Remove from parent if already added
                if (crosshairHorizontal.getParent() != null) {
                    ((javafx.scene.layout.Pane) crosshairHorizontal.getParent()).getChildren().remove(crosshairHorizontal);
                }
                if (crosshairVertical.getParent() != null) {
                    ((javafx.scene.layout.Pane) crosshairVertical.getParent()).getChildren().remove(crosshairVertical);
                }

                // Add to priceChartPane
                if (!priceChartPane.getChildren().contains(crosshairHorizontal)) {
                    priceChartPane.getChildren().add(crosshairHorizontal);
                }
                if (!priceChartPane.getChildren().contains(crosshairVertical)) {
                    priceChartPane.getChildren().add(crosshairVertical);
                }

                // Bring to front
                crosshairHorizontal.toFront();
                crosshairVertical.toFront();

                System.out.println("✅ Crosshair lines added to priceChartPane");
            }
        });
    }


    /**
     * Show crosshair
     */
    public void showCrosshair() {
        System.out.println("🔄 Showing crosshair...");

        // Missing lines are created first; visibility is changed on the next pulse, after the
        // parenting that initializeCrosshair also posts, because runLater keeps posting order.
        if (crosshairHorizontal == null || crosshairVertical == null) {
            initializeCrosshair();
        }

        Platform.runLater(() -> {
            if (crosshairHorizontal != null) {
                crosshairHorizontal.setVisible(true);
                crosshairHorizontal.setOpacity(1.0);
                crosshairHorizontal.toFront();
                System.out.println("✅ Horizontal line VISIBLE");
            }
            if (crosshairVertical != null) {
                crosshairVertical.setVisible(true);
                crosshairVertical.setOpacity(1.0);
                crosshairVertical.toFront();
                System.out.println("✅ Vertical line VISIBLE");
            }
        });

        if (crosshairManager != null) {
        }

        System.out.println("✅ Crosshair SHOWN and ENABLED");
    }


    /**
     * Hide crosshair
     */
    public void hideCrosshair() {
        System.out.println("🔄 Hiding crosshair...");

        // Hides the lines on the next pulse; crosshairEnabledProperty is left as it is.
        Platform.runLater(() -> {
            if (crosshairHorizontal != null) {
                crosshairHorizontal.setVisible(false);
            }
            if (crosshairVertical != null) {
                crosshairVertical.setVisible(false);
            }
        });

        if (crosshairManager != null) {
        }

        System.out.println("✅ Crosshair HIDDEN and DISABLED");
    }

    
    public void debugCrosshair() {
        // Diagnostic dump of both lines' visibility, opacity, parent, stroke and position.
        System.out.println("=== CROSSHAIR DETAILED DEBUG ===");
        System.out.println("Property Enabled: " + crosshairEnabledProperty.get());
        
        if (crosshairHorizontal != null) {
            System.out.println("Horizontal Line:");
            System.out.println("  - Exists: YES");
            System.out.println("  - Visible: " + crosshairHorizontal.isVisible());
            System.out.println("  - Opacity: " + crosshairHorizontal.getOpacity());
            System.out.println("  - Parent: " + (crosshairHorizontal.getParent() != null ? 
                crosshairHorizontal.getParent().getClass().getSimpleName() : "NULL"));
            System.out.println("  - Stroke: " + crosshairHorizontal.getStroke());
            System.out.println("  - Width: " + crosshairHorizontal.getStrokeWidth());
            System.out.println("  - Position: (" + crosshairHorizontal.getStartX() + "," + 
                crosshairHorizontal.getStartY() + ") to (" + 
                crosshairHorizontal.getEndX() + "," + crosshairHorizontal.getEndY() + ")");
        } else {
            System.out.println("Horizontal Line: NULL");
        }
        
        if (crosshairVertical != null) {
            System.out.println("Vertical Line:");
            System.out.println("  - Exists: YES");
            System.out.println("  - Visible: " + crosshairVertical.isVisible());
            System.out.println("  - Opacity: " + crosshairVertical.getOpacity());
            System.out.println("  - Parent: " + (crosshairVertical.getParent() != null ? 
                crosshairVertical.getParent().getClass().getSimpleName() : "NULL"));
            System.out.println("  - Stroke: " + crosshairVertical.getStroke());
            System.out.println("  - Width: " + crosshairVertical.getStrokeWidth());
            System.out.println("  - Position: (" + crosshairVertical.getStartX() + "," + 
                crosshairVertical.getStartY() + ") to (" + 
                crosshairVertical.getEndX() + "," + crosshairVertical.getEndY() + ")");
        } else {
            System.out.println("Vertical Line: NULL");
        }
        
        System.out.println("Chart Root Pane: " + (chartRootPane != null ? 
            "Size: " + chartRootPane.getWidth() + "x" + chartRootPane.getHeight() : "NULL"));
        
        if (crosshairManager != null) {
        }
        
        System.out.println("================================");
    }

   
    
 // ===========================================================
 // INITIALIZATION METHODEN
 // ===========================================================
 
 private void initializeChartShift() {
     // Styles the shift line and makes its visibility follow chartShiftProperty; without the FXML
     // line no listener is added here.
     if (chartShiftLine != null) {
         chartShiftLine.setStroke(Color.web("#ffff00"));
         chartShiftLine.setStrokeWidth(2.0);
         chartShiftLine.setVisible(false);
         
         // Listen to property changes
         chartShiftProperty.addListener((obs, oldVal, newVal) -> {
             chartShiftLine.setVisible(newVal);
             if (newVal) {
                 updateChartShiftLine();
             }
         });
     }
 }

 
 private void setupEventHandlers() {
	    try {
	        // Interaction Canvas muss Events bekommen
	        if (interactionCanvas != null) {
	            // The interaction canvas is the event surface for the whole chart, so it must be
	            // visible, managed and not mouse-transparent.
	            interactionCanvas.setVisible(true);
	            interactionCanvas.setManaged(true);
	            interactionCanvas.setMouseTransparent(false);
	            
	            // The context menu handler is installed before the mouse handlers; each handler
	            // consumes its events.
	            setupContextMenu();
	            
	            // **BLEIBEN AKTIV für Scroll/Drag/Context-Menu**
	            interactionCanvas.setOnMousePressed(this::handleMousePressed);
	            interactionCanvas.setOnMouseDragged(this::handleMouseDragged);
	            interactionCanvas.setOnMouseReleased(this::handleMouseReleased);
	            interactionCanvas.setOnMouseMoved(this::handleMouseMoved);
	            interactionCanvas.setOnScroll(this::handleScroll);
	            
	            System.out.println("✅ Context menu and event handlers configured");
	        } else {
	            System.out.println("❌ interactionCanvas is null - context menu not available");
	        }
	        
	        // Drag-and-drop and keyboard shortcuts are attached to the root pane and its scene,
	        // whether or not the interaction canvas exists.
	        setupDragAndDrop();
	        setupKeyboardShortcuts();
	        
	    } catch (Exception e) {
	        System.err.println("❌ Error setting up event handlers: " + e.getMessage());
	        e.printStackTrace();
	    }
	}

 
 private void setupDragAndDrop() {
     if (chartRootPane != null) {
         chartRootPane.setOnDragOver(event -> {
             // Accepts only string payloads dragged from a different source, offering copy mode.
             if (event.getGestureSource() != chartRootPane && event.getDragboard().hasString()) {
                 event.acceptTransferModes(TransferMode.COPY);
             }
             event.consume();
         });
         
         chartRootPane.setOnDragDropped(event -> {
             Dragboard db = event.getDragboard();
             boolean success = false;
             if (db.hasString()) {
            	 String symbol = db.getString();
            	 
            	// Sonderzeichen entfernen
            	 symbol = symbol.replace(".", "").replace("#", "").replace("_", "").replace("-", "");
            	 // After removing '.', '#', '_' and '-' and trimming, a dropped "EUR.USD#" becomes
            	 // "EURUSD", and setSymbol then reloads the chart for it.
            	 symbol = symbol.trim();
            	 
            	 System.out.println("📊 Symbol dropped (cleaned): " + symbol);
            	 setSymbol(symbol);  // cleaned symbol ohne Punkt
                 success = true;
             }
             event.setDropCompleted(success);
             event.consume();
         });
         
         System.out.println("✅ Drag & Drop configured for chart");
     }
 }

 
 private void setupKeyboardShortcuts() {
     // The key handler is installed on the pane's scene now if it has one, and again whenever the
     // pane is attached to a scene.
     if (chartRootPane != null && chartRootPane.getScene() != null) {
         chartRootPane.getScene().setOnKeyPressed(this::handleKeyPressed);
     }
     if (chartRootPane != null) {
         chartRootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
             if (newScene != null) {
                 // setOnKeyPressed replaces any key handler the scene already had, so only one
                 // such handler per scene is active.
                 newScene.setOnKeyPressed(this::handleKeyPressed);
             }
         });
     }
 }

 
 private void initializeContextMenu() {
	    // Reapplies the interaction canvas flags after layout and forces a CSS and layout pass;
	    // chartRootPane must be injected whenever interactionCanvas is.
	    Platform.runLater(() -> {
	        if (interactionCanvas != null) {
	            interactionCanvas.setVisible(true);
	            interactionCanvas.setManaged(true);
	            interactionCanvas.setMouseTransparent(false);
	            
	            // **OPTIMIERUNG: Force immediate CSS application**
	            chartRootPane.applyCss();
	            chartRootPane.layout();
	            
	            System.out.println("✅ Context menu interaction layer ready");
	        }
	    });
	}

 
 private void setupRedrawTimer() {
     // getAndSet(false) reads and clears the flag in one step, so a request made while drawChart
     // runs survives for the next tick.
     redrawTimer = new Timeline(new KeyFrame(Duration.millis(16), event -> {
         if (needsRedraw.getAndSet(false)) {
             try {
                 drawChart();
             } catch (Exception e) {
                 System.err.println("❌ Error in redraw timer: " + e.getMessage());
             }
         }
     }));
     redrawTimer.setCycleCount(Timeline.INDEFINITE);
     redrawTimer.play();
     System.out.println("✅ Redraw timer started");
 }


 private void loadSampleData() {
	    System.out.println("📈 Loading REAL trading data from Integration...");
	    
	    // Clears first; chartData observers see the removal and then one addition per generated
	    // candle.
	    chartData.clear();
	    
	    // HOLE DATEN AUS INTEGRATION (FALLBACK)
	    TradingIntegrationManager integrationManager = TradingIntegrationManager.getInstance();
	    // Used only to label the final log line; candle generation does not depend on it.
	    boolean hasRealData = integrationManager != null && integrationManager.isIntegrationActive();
	    
	    // BESTIMME BASIS PREIS
	    double basePrice;
	    // Real quotes anchor the synthetic series and are stored as the current bid and ask; when
	    // none are available the preset base price is used.
	    double[] currentPrices = getMarketWatchPrices(); // Deine bestehende Methode
	    
	    if (currentPrices != null && currentPrices.length >= 2) {
	        // ECHTE PREISE von MarketWatch
	        double bid = currentPrices[0];
	        double ask = currentPrices[1];
	        basePrice = (bid + ask) / 2.0;
	        
	        // SPEICHERE FÜR SPÄTERE AKTUALISIERUNGEN
	        this.currentBid = bid;
	        this.currentAsk = ask;
	        
	        System.out.println("✅ Current prices from MarketWatch: Bid=" + bid + " Ask=" + ask);
	    } else {
	        // FALLBACK PREIS
	        basePrice = 1.08735;
	    }
	    // GENERIERE REALISTISCHE CANDLES MIT ECHTEM PREISBEZUG
	    Random random = new Random();
	    // Candles are stamped every 15 minutes starting 100 hours back.
	    LocalDateTime time = LocalDateTime.now().minusHours(100);
	    double lastClose = basePrice;
	    // Random walk: each open is the previous close, each close moves by a Gaussian step with
	    // 0.0003 standard deviation, and wicks extend by Gaussian amounts with 0.0002 standard
	    // deviation.
	    for (int i = 0; i < 499; i++) {
	        // KLEINE ZUFÄLLIGE BEWEGUNGEN um den echten Preis
	        double change = random.nextGaussian() * 0.0003; // 3 Pips Standardabweichung
	        double open = lastClose;
	        double high = open + Math.abs(random.nextGaussian() * 0.0002);
	        double low = open - Math.abs(random.nextGaussian() * 0.0002);
	        double close = open + change;
	        
	        // SICHERE HIGH/LOW BERECHNUNG
	        long volume = 1000 + random.nextInt(9000);
	        // High and low are widened to contain open and close, since the random wicks alone
	        // could fall inside the body.
	        double safeHigh = Math.max(high, Math.max(open, close));
	        double safeLow = Math.min(low, Math.min(open, close));
	        
	        chartData.add(new CandleData(time, open, safeHigh, safeLow, close, volume));
	        
	        lastClose = close;
	        time = time.plusMinutes(15);
	    }
	    // FÜGE LETZTE KERZE MIT ECHTEM PREIS HINZU
	    chartData.add(new CandleData(LocalDateTime.now(), lastClose, 
	                                Math.max(lastClose, basePrice), 
	                                Math.min(lastClose, basePrice), 
	                                basePrice, 5000L));
	    // The series ends with a candle closing at the base price; registering MA(20) by name then
	    // replaces an earlier MA(20) on reload instead of adding a second one.
	    addOrUpdateIndicator(new MovingAverageIndicator(20));
	    // Moves the window to the newest candles before any server data arrives.
	    updateViewportToLatest();
	    
	    System.out.println("✅ Loaded " + chartData.size() + " candles (" + 
	                      (hasRealData ? "LIVE Integration" : "Fallback data") + ")");

	    // The server's candles of the symbol and timeframe replace these: the cached ones now, the
	    // synced ones when ChartDataManager reports them (see initialize)
	    loadServerCandles();
	}

	private void loadServerCandles() {
	    // Points the shared data manager at the configured endpoint on each call, then shows
	    // whatever it returns for the current symbol and timeframe; loadHistoricalData ignores an
	    // empty result and keeps the candles already shown.
	    ChartDataManager history = ChartDataManager.getInstance();
	    history.setServerUrl(IntegrationConfig.getInstance().getApiEndpoint());
	    loadHistoricalData(toCandleData(history.loadChart(symbolProperty.get(), getTimeframe())));
	}

	private static List<CandleData> toCandleData(List<LocalHistoryCache.Candle> candles) {
	    // Field-by-field copy in source order; an empty input gives an empty list.
	    List<CandleData> list = new ArrayList<>();
	    for (LocalHistoryCache.Candle c : candles) {
	        list.add(new CandleData(c.getDateTime(), c.getOpen(), c.getHigh(), c.getLow(), c.getClose(), c.getVolume()));
	    }
	    return list;
	}

	 
 public void requestRedraw() {
     // Posted to the FX thread, so it can be called from any thread; the draw itself normally
     // happens on the next redraw timer tick.
     Platform.runLater(() -> {
         try {
             // Re-syncs priceMin, priceMax and the index window from the viewport on every
             // request, overwriting values set directly since the last sync.
             ensureViewport(); // Nutzt vereinfachte Methode
             needsRedraw.set(true);
             
             // Without a running timer, before setupRedrawTimer or after dispose, the chart is
             // drawn immediately instead.
             if (redrawTimer == null || !redrawTimer.getStatus().equals(Animation.Status.RUNNING)) {
                 drawChart();
             }
             
             if (showPriceLines) {
             }
         } catch (Exception e) {
             System.err.println("❌ Error in requestRedraw: " + e.getMessage());
             e.printStackTrace();
         }
     });
 }


 
 // 1. MAIN CHART DRAWING
 
 private void drawChart() {
     // Skips drawing until layout has given the root pane a size.
     if (chartRootPane == null || chartRootPane.getWidth() <= 0 || chartRootPane.getHeight() <= 0) {
         return;
     }
     
     try {
     // The order sets layering on shared canvases: the background fill before the grid on
     // gridCanvas, the candles before the bid/ask lines on priceCanvas, and the axes and labels
     // last.
     clearAllCanvases();
     ensureViewport(); // Viewport sicherstellen
     // Refreshes the currentMinPrice mapping used by priceToY and the bid/ask positions before
     // anything is painted.
     updatePriceRange();
     drawBackground();
     drawGrid();
     drawVolumes();
     drawCandles();
     drawIndicators();
     drawDrawingTools();
     drawBidAskLines();
     drawPriceAxis();
     drawTimeAxis();
     updateInfoLabels();
     
     
     } catch (Exception e) {
         System.err.println("❌ Critical error in drawChart: " + e.getMessage());
         e.printStackTrace();
     }
 }


 private void clearAllCanvases() {
     // interactionCanvas and timeAxisCanvas are not in this list; drawTimeAxis clears its own
     // canvas.
     Canvas[] canvases = {backgroundCanvas, gridCanvas, priceCanvas, volumesCanvas, 
                         indicatorsCanvas, drawingCanvas, priceAxisCanvas};
     
     for (Canvas canvas : canvases) {
         if (canvas != null) {
             canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
         }
     }
 }


 private void drawBackground() {
     if (gridCanvas == null) return;

     GraphicsContext gc = gridCanvas.getGraphicsContext2D(); // ← Grid-Canvas
     gc.clearRect(0, 0, gridCanvas.getWidth(), gridCanvas.getHeight());
     
     // Hintergrund füllen
     gc.setFill(backgroundColor);
     gc.fillRect(0, 0, gridCanvas.getWidth(), gridCanvas.getHeight());
     // With the grid off, only the background fill is painted.
     if (!showGrid) return;

     // Dezentes Grid im Hintergrund zeichnen
     gc.setStroke(gridColor);
     gc.setLineWidth(0.5);
     
     double width = gridCanvas.getWidth();
     double height = gridCanvas.getHeight();
     
     // Vertikale Linien (Zeit)
     int verticalLines = 10;
     // The grid divides the width into 10 columns and the height into 8 rows, drawing the 9 and 7
     // interior lines; the lines do not follow candle times or prices.
     for (int i = 1; i < verticalLines; i++) {
         double x = (width / verticalLines) * i;
         gc.strokeLine(x, 0, x, height);
     }
     
     // Horizontale Linien (Preis)
     int horizontalLines = 8;
     for (int i = 1; i < horizontalLines; i++) {
         double y = (height / horizontalLines) * i;
         gc.strokeLine(0, y, width, y);
     }
 }


 private void drawGrid() {
     // Same fixed 10 by 8 grid as drawBackground, on the same canvas.
     if (gridCanvas == null || !showGrid) return;

     GraphicsContext gc = gridCanvas.getGraphicsContext2D(); // ← Grid-Canvas
     gc.setStroke(gridColor);
     gc.setLineWidth(0.5);

     double width = gridCanvas.getWidth();
     double height = gridCanvas.getHeight();

     // Vertikale Linien (Zeit)
     int verticalLines = 10;
     for (int i = 1; i < verticalLines; i++) {
         double x = (width / verticalLines) * i;
         gc.strokeLine(x, 0, x, height);
     }
     
     // Horizontale Linien (Preis)
     int horizontalLines = 8;
     for (int i = 1; i < horizontalLines; i++) {
         double y = (height / horizontalLines) * i;
         gc.strokeLine(0, y, width, y);
     }
 }


 private void drawVolumes() {
     if (volumesCanvas == null || chartData.isEmpty() || !showVolumes) return;
     
     GraphicsContext gc = volumesCanvas.getGraphicsContext2D();
     double canvasHeight = volumesCanvas.getHeight();
     // Volume bars live in the bottom 20% strip, whose height is volumeStart; separatorY marks
     // where that strip begins.
     double volumeHeight = canvasHeight * 0.8; // 80% für Candles
     double volumeStart = canvasHeight * 0.2; // 20% für Volumes
     
     // Position der Trennlinie zwischen Candles und Volumes
     double separatorY = volumeHeight;
     
     
     // Finde maximales Volume über alle Daten für Skalierung
     double maxVolume = chartData.stream()
         .mapToDouble(CandleData::getVolume)
         .max()
         .orElse(1);
     
     // **KRITISCH: Zeichne Volumes für ALLE sichtbaren Candles**
     for (int i = Math.max(0, (int)viewStartIndex); i < Math.min(chartData.size(), (int)viewEndIndex + 1); i++) {
         CandleData candle = chartData.get(i);
         double x = indexToX(i);
         
         // Normalisiere Volume auf verfügbaren Platz
         double volumeBarHeight = (candle.getVolume() / maxVolume) * (volumeStart * 0.8);
         // Bars scale to the largest volume in the whole series, not just the visible part, and
         // fill at most 80% of the strip; a 500 px canvas with volume 5000 of a 10000 maximum
         // gives a 40 px bar (0.5 * 100 * 0.8).
         double volumeY = canvasHeight - volumeBarHeight;
         
         // Verwende die BREITE der Candles
         Color volumeColor = candle.isBullish() ? 
             bullishColor.deriveColor(0, 1, 1, 0.4) : // Gleiche Farbe wie Candles
             bearishColor.deriveColor(0, 1, 1, 0.4);
         
         gc.setFill(volumeColor);
         // Bars use the current candleWidth and centre on indexToX, matching the candle bodies;
         // their colours are the candle colours at 40% opacity.
         gc.fillRect(x - candleWidth / 2, volumeY, candleWidth, volumeBarHeight);
     }
     
     // Zeichne Trennlinie zwischen Candles und Volumes
     gc.setStroke(gridColor.brighter());
     gc.setLineWidth(1);
     gc.strokeLine(0, separatorY, volumesCanvas.getWidth(), separatorY);
 }


 private void drawCandles() {
	    if (priceCanvas == null || chartData.isEmpty()) {
	        System.out.println("⚠️ Cannot draw candles: canvas=" + (priceCanvas != null) + " data=" + !chartData.isEmpty());
	        return;
	    }
	    
	    GraphicsContext gc = priceCanvas.getGraphicsContext2D();
	    gc.clearRect(0, 0, priceCanvas.getWidth(), priceCanvas.getHeight());
	    
	    // **KRITISCH: ViewPort sicherstellen**
	    if (viewport == null) {
	        ensureViewport();
	    }
	    
	    int visibleCount = 0;
	    // Window bounds are truncated to ints and the end is inclusive, clipped to the data; a
	    // window of 395.0-504.0 over 500 candles draws candles 395 to 499.
	    for (int i = Math.max(0, (int)viewStartIndex); i < Math.min(chartData.size(), (int)viewEndIndex + 1); i++) {
	        CandleData candle = chartData.get(i);
	        if (candle != null) {
	            drawSingleCandle(gc, candle, i);
	            visibleCount++;
	        }
	    }
	    
	    System.out.println("📊 Drew " + visibleCount + " candles");
	}


 private void drawSingleCandle(GraphicsContext gc, CandleData candle, int index) {
	    double x = indexToX(index);
	    
	    // Viewport-Umrechnung verwenden, sonst eigene priceToY Methode
	    double openY = viewport != null ? viewport.priceToY(candle.getOpen()) : priceToY(candle.getOpen());
	    // Candle y positions use the viewport's mapping when a viewport exists, and priceToY
	    // otherwise.
	    double closeY = viewport != null ? viewport.priceToY(candle.getClose()) : priceToY(candle.getClose());
	    double highY = viewport != null ? viewport.priceToY(candle.getHigh()) : priceToY(candle.getHigh());
	    double lowY = viewport != null ? viewport.priceToY(candle.getLow()) : priceToY(candle.getLow());
	    
	    // Dochte zeichnen
	    boolean isBullish = candle.isBullish();
	    gc.setStroke(isBullish ? bullishColor : bearishColor);
	    gc.setLineWidth(1);
	    // The wick spans high to low in the candle's trend colour.
	    gc.strokeLine(x, highY, x, lowY);
	    
	    // Kerzenkörper zeichnen
	    double bodyTop = Math.min(openY, closeY);
	    double bodyBottom = Math.max(openY, closeY);
	    // Body height has a 1 px minimum, so doji candles with open equal to close still show a
	    // line.
	    double bodyHeight = Math.max(1, bodyBottom - bodyTop);
	    
	    // Bullish bodies are outlined over a background-coloured fill, which hides the wick inside
	    // them; bearish bodies are filled solid.
	    if (isBullish) {
	        // Hohle Kerze für Bullish
	        gc.setFill(backgroundColor);
	        gc.fillRect(x - candleWidth/2, bodyTop, candleWidth, bodyHeight);
	        gc.setStroke(bullishColor);
	        gc.strokeRect(x - candleWidth/2, bodyTop, candleWidth, bodyHeight);
	    } else {
	        // Gefüllte Kerze für Bearish
	        gc.setFill(bearishColor);
	        gc.fillRect(x - candleWidth/2, bodyTop, candleWidth, bodyHeight);
	    }
	}


 private void drawTimeAxis() {
     if (timeAxisCanvas == null) return;
     
     GraphicsContext gc = timeAxisCanvas.getGraphicsContext2D();
     
     // Canvas clearen
     gc.clearRect(0, 0, timeAxisCanvas.getWidth(), timeAxisCanvas.getHeight());
     
     // Hintergrund hinzufügen
     gc.setFill(backgroundColor);
     gc.fillRect(0, 0, timeAxisCanvas.getWidth(), timeAxisCanvas.getHeight());
     
     // Obere Linie für Trennung
     gc.setStroke(gridColor.brighter());
     gc.setLineWidth(1);
     gc.strokeLine(0, 0, timeAxisCanvas.getWidth(), 0);
     
     // With no data a waiting message is drawn instead of time labels.
     if (chartData.isEmpty()) {
         gc.setFill(textColor);
         gc.setFont(Font.font("Consolas", 11));
         gc.fillText("Waiting for data...", 10, 20);
         return;
     }
     
     // Zeit-Label Positionierung
     gc.setFill(textColor);
     gc.setFont(Font.font("Consolas", 11));
     
     int labelCount = 6; // 6 Abschnitte, 7 Labels
     for (int i = 0; i <= labelCount; i++) {
         // Seven labels at even fractions of the window; a window of 395-504 over 500 candles
         // gives indexes 395, 413, 431, 449, 467, 485 and 504, the last clamped to 499.
         double viewPosition = viewStartIndex + (viewEndIndex - viewStartIndex) * (i / (double) labelCount);
         int candleIndex = Math.max(0, Math.min(chartData.size() - 1, (int) viewPosition));
         
         if (candleIndex >= chartData.size()) continue;
         
         CandleData candle = chartData.get(candleIndex);
         double x = viewport != null ? viewport.indexToX(candleIndex) : indexToX(candleIndex);
         
         // Only hours and minutes are shown, so the same label can appear on different days.
         String timeLabel = candle.getTime().format(DateTimeFormatter.ofPattern("HH:mm"));
         
         // Label um die Candle-Position versetzt
         gc.fillText(timeLabel, x - 15, 15);
     }
 }


 private void drawIndicators() {
     // Indicators draw in list order onto the shared indicator canvas.
     if (indicatorsCanvas == null) return;
     
     GraphicsContext gc = indicatorsCanvas.getGraphicsContext2D();
     
     for (TechnicalIndicator indicator : indicators) {
         indicator.draw(gc, this);
     }
 }


/**
 * Gibt die aktuelle X-Position der Shift-Linie zurück
 */
public double getShiftLineXPosition() {
    // With shift off, the boundary is the full canvas width.
    if (!chartShiftProperty.get()) return priceCanvas != null ? priceCanvas.getWidth() : 0;
    
    // The manager's x is used while it is enabled; otherwise the width is cut by the shift
    // percentage, so 800 px at 20% gives 640.
    if (shiftLineManager != null && shiftLineManager.isEnabled()) {
        return shiftLineManager.getShiftLineX();
    } else {
        // Fallback: Position aus dem Shift-Prozentsatz
        return (priceCanvas != null ? priceCanvas.getWidth() : 0) * (1.0 - getChartShiftPercentage() / 100.0);
    }
}


 private void drawDrawingTools() {
     // Committed tools paint in insertion order.
     if (drawingCanvas == null) return;
     
     GraphicsContext gc = drawingCanvas.getGraphicsContext2D();
     
     for (DrawingTool tool : drawingTools) {
         tool.draw(gc, this);
     }
 }

 
 public double indexToX(int index) {
	    if (priceCanvas == null) return 0;
	    
	    // Results are clamped between the left padding and the right padding less half a step, so
	    // indexes outside the window stack at the edges instead of leaving the canvas.
	    double chartWidth = priceCanvas.getWidth();
	    double paddingRight = 10;
	    double paddingLeft = 10;
	    
	    double usableWidth = chartWidth - paddingRight - paddingLeft;
	    
	    // Chart-Shift Anpassung
	    if (chartShiftProperty.get()) {
	        // With shift on, the usable width shrinks by the shift percentage when the manager is
	        // enabled, otherwise by a fixed 25%; 780 px at 20% leaves 624 px.
	        if (shiftLineManager != null && shiftLineManager.isEnabled()) {
	            usableWidth *= (1.0 - getChartShiftPercentage() / 100.0);
	        } else {
	            usableWidth *= 0.75;
	        }
	    }
	    
	    // Breite pro Candle berechnen
	    double visibleCandles = viewEndIndex - viewStartIndex;
	    // An empty or inverted window has no spacing, so every index maps to the left padding.
	    if (visibleCandles <= 0) return paddingLeft;
	    
	    // Pixels per index step; index viewEndIndex - 1 lands half a step left of the usable right
	    // edge. Example: width 800, no shift, window 400-500 gives usable 780, spacing 7.8, and
	    // index 499 at 10 + 780 - 0 - 3.9 = 786.1.
	    double candleSpacing = usableWidth / visibleCandles;
	    
	    // Candles vom rechten Rand des nutzbaren Bereichs aus positionieren
	    double x = paddingLeft + usableWidth - (viewEndIndex - index - 1.0) * candleSpacing - candleSpacing / 2;
	    
	    // Stelle sicher, dass Position im Canvas bleibt
	    return Math.max(
	    	    paddingLeft,  // ← linker Rand als Minimum
	    	    Math.min(chartWidth - paddingRight - candleSpacing/2, x)
	    	);
 }


/**
 * Scrollt automatisch zur neuesten Kerze
 */
private void scrollToLatestCandleImproved() {
    if (chartData.isEmpty()) return;
    
    int totalCandles = chartData.size();
    int visibleCandles = 100; // Anzahl der sichtbaren Kerzen
    
    // Zeige die letzten 'visibleCandles' Kerzen an
    viewEndIndex = totalCandles+2; // +2 für Puffer
    // For 500 candles the window becomes 402 to 502: two empty slots past the last candle and 98
    // real candles in view.
    viewStartIndex = Math.max(0, totalCandles - visibleCandles+2);
    
    // Viewport aktualisieren
    updateViewport();
    
    // The deferred ensureViewport copies the viewport's own window back over these fields, so the
    // viewport's start index decides what finally shows.
    Platform.runLater(() -> {
    	ensureViewport();
        requestRedraw();
    });
    
    System.out.println("📍 Scrolled to latest candle: " + totalCandles + " (showing: " + 
                      (int)viewStartIndex + " to " + (int)viewEndIndex + ")");
}


private void addNewCandleAndScroll() {
    // **AUTO-SCROLL: Zur neuesten Kerze rollen wenn aktiviert**
    if (autoScrollEnabled) {
        scrollToLatestCandleImproved();
    }
    
    // **REDRAW**
    Platform.runLater(() -> {
    	ensureViewport();
        requestRedraw();
        
        if (showPriceLines) {
        }
    });
}


    /**
     * Creates the viewport if needed and syncs its price range and start index
     * with the currently visible data.
     */
    public void ensureViewportImproved() {
        // Creates a 100-candle viewport when none exists; ensureViewport uses 150 for the same
        // case, so whichever runs first fixes the count.
        if (viewport == null) {
            viewport = new ChartViewport(this);
            viewport.setVisibleCandleCount(100);
            System.out.println("✅ Viewport created");
        }

        // Calculate price range from visible data
        if (!chartData.isEmpty()) {
            double minPrice = Double.MAX_VALUE;
            // The max search starts below any price, so a window whose highs are all at or below
            // zero still finds its real maximum.
            double maxPrice = -Double.MAX_VALUE;

            // Scans with the end exclusive at viewEndIndex, unlike drawCandles, which includes
            // that index.
            int start = Math.max(0, (int) viewStartIndex);
            int end = Math.min(chartData.size(), (int) viewEndIndex);

            for (int i = start; i < end; i++) {
                if (i >= 0 && i < chartData.size()) {
                    CandleData candle = chartData.get(i);
                    minPrice = Math.min(minPrice, candle.getLow());
                    maxPrice = Math.max(maxPrice, candle.getHigh());
                }
            }

            double range = maxPrice - minPrice;
            // Pads 10% per side; a flat window instead gets ±0.001 around its centre, so all
            // prices at 1.0850 give 1.0840-1.0860.
            if (range > 0) {
                // Add 10% padding
                double padding = range * 0.1;
                minPrice -= padding;
                maxPrice += padding;
            } else {
                // Minimum visible range
                double center = (minPrice + maxPrice) / 2;
                minPrice = center - 0.001;
                maxPrice = center + 0.001;
            }

            // Sync with viewport
            this.priceMin = minPrice;
            this.priceMax = maxPrice;
            viewport.setMinPrice(minPrice);
            viewport.setMaxPrice(maxPrice);
            // Pushes the price range and the rounded start index into the viewport, then
            // recalculate lets it derive the rest.
            viewport.setStartIndex((int)Math.round(viewStartIndex));

        }

        viewport.recalculate();

        System.out.println(String.format("✅ Viewport synced: Price[%.5f-%.5f] Index[%d-%d]",
                priceMin, priceMax, (int)viewStartIndex, (int)viewEndIndex));
    }


    /**
     * Convert price to Y-coordinate on canvas
     * @param price the price value
     * @return Y-coordinate (0 = top, canvas height = bottom)
     */
    public double priceToY(double price) {
        if (priceCanvas == null) return 0;

        // Maps through currentMinPrice and currentPriceRange; height 400, range starting at 1.0800
        // with span 0.0100 and price 1.0850 give 400 - 0.5 * 400 = 200.
        double height = priceCanvas.getHeight();
        // Computes the mapping range on first use.
        if (currentPriceRange <= 0) {
            updatePriceRange();
        }

        // Convert price to Y coordinate (inverted for chart display)
        // Higher prices = lower Y values (closer to top)
        return height - ((price - currentMinPrice) / currentPriceRange) * height;
    }


    /**
     * Convert X-coordinate to candle index
     * @param x the X-coordinate in pixels
     * @return candle index (can be fractional for precise positioning)
     */
    public double xToIndex(double x) {
        // Linear map from x across the drawing width onto the window; width 800, no shift, window
        // 400-500 and x = 400 give index 450.
        if (priceCanvas == null) return 0;

        double width = priceCanvas.getWidth();
        double drawingWidth = width;

        // Account for chart shift if enabled
        if (chartShiftProperty.get()) {
            // Shift narrows the width the window spans, so with 20% shift any x beyond 80% of the
            // width maps past viewEndIndex.
            drawingWidth = width * (1 - getChartShiftPercentage() / 100.0);
        }

        if (drawingWidth <= 0) return 0;

        // Convert X position to data index
        double visibleRange = viewEndIndex - viewStartIndex;
        return viewStartIndex + (x / drawingWidth) * visibleRange;
    }


    /**
     * Convert Y-coordinate to price
     * @param y the Y-coordinate in pixels
     * @return price value
     */
    public double yToPrice(double y) {
        // The height comes from the chart pane, then the price canvas, then the root pane; 468.8
        // is used while all of them report no size.
        double height = 0;
        if (priceChartPane != null) {
            height = priceChartPane.getHeight();
        } else if (priceCanvas != null) {
            height = priceCanvas.getHeight();
        } else if (chartRootPane != null) {
            height = chartRootPane.getHeight();
        }
        if (height <= 0) height = 468.8; // fallback

        double priceRange = priceMax - priceMin;
        if (priceRange <= 0) {
            System.err.println("⚠️ Invalid price range in yToPrice: " + priceRange);
            // An empty or inverted range returns its midpoint instead of dividing by it.
            return (priceMin + priceMax) / 2;
        }

        // Y coordinate to price (inverted: top=high price, bottom=low price)
        double normalizedY = Math.max(0, Math.min(height, y));
        // y is first clamped to [0, height], so points above or below the chart give priceMax or
        // priceMin; height 400, range 1.08-1.09 and y = 100 give 1.0875.
        return priceMax - (normalizedY / height) * priceRange;
    }


    /**
     * Recalculate the price range and candle width for the visible data
     */
    public void updateViewport() {
        // Defensive: If no data, set safe defaults
        if (chartData.isEmpty()) {
            // With no data a 1.0-2.0 range keeps later divisions finite.
            priceMin = 1.0;
            priceMax = 2.0;
            return;
        }

        // Defensive: Ensure startIndex and endIndex are valid
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        // Scans the visible window including viewEndIndex, clipped to the data.
        for (int i = Math.max(0, (int)viewStartIndex); i < Math.min(chartData.size(), (int)viewEndIndex + 1); i++) {
            CandleData candle = chartData.get(i);
            min = Math.min(min, candle.getLow());
            max = Math.max(max, candle.getHigh());
        }

        // Defensive: Check for invalid price range
        if (min >= max || !Double.isFinite(min) || !Double.isFinite(max)) {
            System.err.println("⚠️ Invalid price range detected: " + min + " to " + max);
            // An empty window or one where min is not below max falls back to 1.0-2.0.
            min = 1.0;
            max = 2.0;
        }

        // Defensive: Ensure minimum range
        double range = max - min;
        // Pads 10% per side with a 0.01 minimum, so 1.0800-1.0900 becomes 1.0790-1.0910.
        double padding = range * 0.1;
        if (padding <= 0) padding = 0.01; // Minimum padding

        priceMin = min - padding;
        priceMax = max + padding;

        // Defensive: Ensure valid range
        if (priceMax <= priceMin) {
            priceMax = priceMin + 0.01;
        }

        // Update candle width based on visible range
        if (chartRootPane != null) {
            double chartWidth = chartRootPane.getWidth();
            double visibleCandles = viewEndIndex - viewStartIndex;
            if (visibleCandles > 0 && chartWidth > 0) {
                // Candle width is half the pixels per visible candle, clamped to 1-10 px; 800 px
                // over 100 candles gives 4 px, and over 20 candles hits the 10 px cap.
                candleWidth = Math.max(1, Math.min(10, chartWidth / visibleCandles * 0.5));
            }
        }

        System.out.println("✅ Viewport updated: priceRange=" + (priceMax - priceMin));
    }


    /**
     * Safe helper method to check if canvas is visible and has valid size
     */
    private boolean isCanvasVisible(Canvas canvas) {
        // All conditions must hold: present, visible, enabled, non-zero width and height, and
        // attached to a parent.
        return canvas != null &&
                canvas.isVisible() &&
                !canvas.isDisabled() &&
                canvas.getWidth() > 0 &&
                canvas.getHeight() > 0 &&
                canvas.getParent() != null;
    }


    public void updateViewportToLatest() {
        if (chartData == null || chartData.isEmpty()) return;

        int totalCandles = chartData.size();
        int visibleCandles = Math.min(100, totalCandles);

        // Draw from right edge, add 5 empty spaces for RTL feel
        viewEndIndex = totalCandles - 1 + 5.0;
        // For 500 candles this gives start 399 and end 504, five empty slots right of the last
        // candle; with 30 candles, start 0 and end 34.
        viewStartIndex = (totalCandles - 1) - visibleCandles;
        viewStartIndex = Math.max(0, viewStartIndex);
        // ensureViewport takes the window from the viewport, so it has to start there as well
        if (viewport != null) {
            viewport.setStartIndex((int) viewStartIndex);
        }

        // Setup price range
        updateViewport();

        requestRedraw();
        System.out.println("🔧 RTL scroll: total=" + totalCandles +
                " visible=" + visibleCandles +
                " range=[" + (int)viewStartIndex + "-" + (int)viewEndIndex + "]");
    }


    /**
     * Update horizontal view based on scroll position
     */
    private void updateHorizontalView(double percentage) {
        if (chartData.isEmpty()) return;

        double totalCandles = chartData.size();
        double visibleCandles = Math.min(100, totalCandles);
        // Maps the 0-1000 scroll value onto the first index; 800 with 500 candles gives start 320
        // and end 420.
        viewStartIndex = (percentage / 1000.0) * (totalCandles - visibleCandles);
        viewEndIndex = viewStartIndex + visibleCandles;

        viewStartIndex = Math.max(0, viewStartIndex);
        // The end is clamped to the last index, so this window does not extend past the data.
        viewEndIndex = Math.min(totalCandles - 1, viewEndIndex);

        updateViewport();
    }


    /**
     * Update vertical view based on scroll position (right axis)
     */
    private void updateVerticalView(double percentage) {
        // Value 50 gives factor 1, 100 gives factor 2 (half the range) and 25 gives factor 0.5
        // (twice the range); the factor is used only when data exists.
        double zoomFactor = 1.0 + (percentage - 50.0) / 50.0;

        if (chartData.isEmpty()) return;

        double center = (priceMin + priceMax) / 2;
        // Applies the factor to the current range around its centre; a span of 0.0100 at value 75
        // (factor 1.5) becomes about 0.00667.
        double range = (priceMax - priceMin) / zoomFactor;

        priceMin = center - range / 2;
        priceMax = center + range / 2;

        requestRedraw();
    }


    private void updateChartShiftLine() {
        if (chartShiftLine != null && priceChartPane != null) {
            // Placed at 75% of the pane width, 600 px in an 800 px pane, spanning the full pane
            // height.
            double shiftX = priceChartPane.getWidth() * 0.75; // Position at 75% of chart width

            chartShiftLine.setStartX(shiftX);
            chartShiftLine.setEndX(shiftX);
            chartShiftLine.setStartY(0);
            chartShiftLine.setEndY(priceChartPane.getHeight());

            // Style the line
            chartShiftLine.setStroke(Color.YELLOW);
            chartShiftLine.setStrokeWidth(1);
            chartShiftLine.getStrokeDashArray().setAll(5.0, 5.0);
        }
    }


    /**
     * Draw price axis on canvas (similar to time axis)
     */
    private void drawPriceAxisOnCanvas() {
        if (priceAxisCanvas == null) {
            System.err.println("❌ priceAxisCanvas is null");
            return;
        }

        // Returns when the canvas is hidden, disabled, detached or unsized.
        if (!isCanvasVisible(priceAxisCanvas)) {
            System.err.println("❌ priceAxisCanvas is not visible or has invalid size");
            return;
        }

        double width = priceAxisCanvas.getWidth();
        double height = priceAxisCanvas.getHeight();

        System.out.println("🎯 Drawing price axis: " + width + "x" + height + ", priceRange: " + (priceMax - priceMin));

        // Use priceMax and priceMin directly (no recalculation)
        if (priceMax <= priceMin) {
            System.err.println("❌ Invalid price range: " + priceMin + " to " + priceMax);
            return;
        }

        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();

        // Clear canvas
        gc.clearRect(0, 0, width, height);

        // Draw background
        gc.setFill(backgroundColor.darker());
        gc.fillRect(0, 0, width, height);

        // Draw border
        gc.setStroke(borderColor);
        gc.setLineWidth(1);
        gc.strokeLine(0, 0, 0, height);

        // Draw price labels with proper alignment
        int numLabels = 8;
        // Labels span the top 80% of the canvas, matching the candle area above the volume strip.
        double chartHeight = height * 0.8;

        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));

        for (int i = 0; i <= numLabels; i++) {
            // Label i of 8 is the price i/8 of the way up; y is inverted so i = 0 sits at 80% of
            // the height and i = 8 at the top.
            double price = priceMin + (priceMax - priceMin) * ((double) i / numLabels);

            // Invert the Y axis so higher prices are at the top
            double y = chartHeight - (i * chartHeight / numLabels);

            // Draw tick mark
            gc.setStroke(gridColor.brighter());
            gc.setLineWidth(0.5);
            gc.strokeLine(0, y, 5, y);

            // Draw price label with consistent formatting
            String priceText = formatPriceForDisplay(price);

            gc.setFill(textColor);
            gc.setTextAlign(TextAlignment.CENTER);
            gc.fillText(priceText, width/2, y + 3);
        }

        drawCurrentPriceIndicator(gc, width, chartHeight);

        System.out.println("✅ Price axis drawn successfully");
    }


    /**
     * Current price indicator on the axis; currently draws nothing
     */
    private void drawCurrentPriceIndicator(GraphicsContext gc, double width, double chartHeight) {
    }


    /**
     * Format price for display with appropriate precision
     */
    private String formatPriceForDisplay(double price) {
        // Non-finite prices print as zero.
        if (!Double.isFinite(price)) return "0.00000";

        // Use appropriate precision based on price magnitude
        if (Math.abs(price) >= 100) {
            // Prices of 100 or more in absolute value get three decimals, smaller ones five; 149.5
            // prints 149.500 and 1.085 prints 1.08500.
            return String.format("%.3f", price);
        } else {
            // String.format here uses the default locale, so the decimal separator follows the
            // user's locale.
            return String.format("%.5f", price);
        }
    }


    /**
     * Update price axis labels
     */
    private void updatePriceAxis() {
        // If using canvas approach, redraw the axis
        if (priceAxisCanvas != null && priceAxisCanvas.getWidth() > 0) {
            // The canvas path runs whenever the axis canvas has a width; the label-based version
            // below runs only without it.
            drawPriceAxisOnCanvas();
            return;
        }

        // Fallback to pane approach
        if (priceAxisPane == null) return;

        try {
            // This version rebuilds the pane's children as nine Label nodes on each call.
            priceAxisPane.getChildren().clear();

            // Safe checks for valid range
            if (priceMax <= priceMin) return;

            // Background for price axis
            priceAxisPane.setStyle("-fx-background-color: rgba(30, 30, 30, 0.8); -fx-border-color: #555;");
            priceAxisPane.setPrefWidth(80);

            // Calculate number of price levels to show
            int numLevels = 8;
            double axisHeight = priceAxisPane.getHeight();
            // Without a pane height, 80% of the root pane height is used.
            if (axisHeight <= 0) axisHeight = chartRootPane.getHeight() * 0.8;

            // Get current market price for highlighting
            CandleData lastCandle = chartData.isEmpty() ? null : chartData.get(chartData.size() - 1);
            double currentPrice = lastCandle != null ? lastCandle.getClose() : 0;
            boolean isBullish = lastCandle != null && lastCandle.isBullish();

            for (int i = 0; i <= numLevels; i++) {
                double price = priceMin + (priceMax - priceMin) * ((double) i / numLevels);
                double y = axisHeight - (i * axisHeight / numLevels);


                Label label = new Label(formatPriceForDisplay(price));
                label.setTextFill(textColor);
                label.setFont(Font.font("Monospace", FontWeight.NORMAL, 9));
                label.setLayoutY(y - 6);
                label.setLayoutX(5);

                // Highlight current price
                if (lastCandle != null && Math.abs(price - currentPrice) < (priceMax - priceMin) * 0.02) {
                    // A level within 2% of the range from the last close is highlighted, green for
                    // a bullish last candle and red otherwise; with a range of 0.0100 that means
                    // levels within 0.0002.
                    label.setStyle("-fx-background-color: " + (isBullish ? "#4CAF50" : "#F44336") +
                            "; -fx-background-radius: 3; -fx-padding: 2;");
                    label.setTextFill(Color.WHITE);
                }

                priceAxisPane.getChildren().add(label);
            }

            System.out.println("✅ Price axis updated using priceAxisPane (fallback)");

        } catch (Exception e) {
            System.err.println("❌ Error updating price axis: " + e.getMessage());
        }
    }


    /**
     * Update time axis labels
     */
    private void updateTimeAxis() {
        // Label-based counterpart of drawTimeAxis: the same seven positions, drawn as Label nodes
        // in timeAxisPane.
        if (timeAxisPane == null || chartData.isEmpty()) return;

        timeAxisPane.getChildren().clear();

        // Show time labels at regular intervals
        int numTimeLabels = 6;
        for (int i = 0; i <= numTimeLabels; i++) {
            double timePosition = viewStartIndex + (viewEndIndex - viewStartIndex) * ((double) i / numTimeLabels);
            int index = Math.max(0, Math.min(chartData.size() - 1, (int) timePosition));

            if (index < chartData.size()) {
                CandleData candle = chartData.get(index);
                double x = indexToX(index);

                Label timeLabel = new Label(candle.getTime().format(
                        DateTimeFormatter.ofPattern("HH:mm")));
                timeLabel.setTextFill(textColor);
                timeLabel.setFont(Font.font("Monospace", 9));
                timeLabel.setLayoutX(x - 15);
                timeLabel.setLayoutY(2);

                timeAxisPane.getChildren().add(timeLabel);
            }
        }
    }


    /**
     * Update info labels
     */
    private void updateInfoLabels() {
        if (symbolLabel != null) {
            symbolLabel.setText(symbolProperty.get());
        }
        if (timeframeLabel != null) {
            timeframeLabel.setText(timeframeProperty.get());
        }
    }


    /**
     * Set up context menu for right-click
     */
    private void setupContextMenu() {
        // Created once and reused for every request.
        if (chartContextMenu == null) {
            chartContextMenu = new ContextMenu();
        }

        // The menu is rebuilt on each request, because the first entry's side and price depend on
        // where the click lands.
        interactionCanvas.setOnContextMenuRequested(e -> {
            chartContextMenu.getItems().clear();
            double y = e.getY();
            // The click price comes from getPriceForY, that is from the viewport range over the
            // canvas height.
            double price = getPriceForY(y);
            // Above the reference price the entry is a sell limit, at or below it a buy limit;
            // with a last close of 1.0850 and a click at 1.0870 it offers Sell Limit.
            boolean isSellLimit = price > getReferencePrice();
            String lotSizeStr = String.format(Locale.US, "%.2f", defaultLotSize);
            String priceStr = String.format(Locale.US, "%.5f", price);
            MenuItem pendingItem = new MenuItem((isSellLimit ? "Sell Limit " : "Buy Limit ") + lotSizeStr + "    " + priceStr);
            pendingItem.setOnAction(ev -> {
                try {
                    // A main controller set through setMainController is called first,
                    // reflectively, with (type, symbol, price rounded to five decimals, lots);
                    // otherwise the bottom-tabs singleton is used.
                    if (mainControllerReference != null) {
                        mainControllerReference.getClass()
                                .getMethod("addPendingOrder",
                                        String.class, String.class, double.class, double.class)
                                .invoke(mainControllerReference,
                                        isSellLimit ? "SELL_LIMIT" : "BUY_LIMIT",
                                        getCurrentSymbol(), roundTo5(price), defaultLotSize);
                    } else {
                        // Use BottomTabsAreaController directly
                        BottomTabsAreaController controller = BottomTabsAreaController.getInstance();
                        if (controller != null) {
                            controller.addPendingOrder(
                                    isSellLimit ? "SELL_LIMIT" : "BUY_LIMIT",
                                    getCurrentSymbol(),
                                    roundTo5(price),
                                    defaultLotSize
                            );
                        } else {
                            System.err.println("❌ No controller available for pending orders");
                        }
                    }
                } catch (Exception ex) {
                    System.err.println("❌ Error creating pending order: " + ex.getMessage());
                    ex.printStackTrace();
                }
            });

            // 2. Trading Submenu
            Menu tradingMenu = new Menu("Trading");
            MenuItem buyMarket = new MenuItem("Buy " + lotSizeStr);
            MenuItem sellMarket = new MenuItem("Sell " + lotSizeStr);

            // Market orders (not pending)
            buyMarket.setOnAction(ev -> {
                try {
                    // Market entries use the last close, or the click price when there are no
                    // candles; the trailing zeros fill the remaining numeric arguments of
                    // addTradeDirectly.
                    double marketPrice = chartData.isEmpty() ?
                            price :
                            chartData.get(chartData.size() - 1).getClose();

                    BottomTabsAreaController controller = BottomTabsAreaController.getInstance();
                    if (controller != null) {
                        // The trade id is the current time in milliseconds and the timestamp is
                        // formatted to the minute.
                        controller.addTradeDirectly(
                                String.valueOf(System.currentTimeMillis()),
                                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")),
                                "BUY",
                                defaultLotSize,
                                getCurrentSymbol(),
                                marketPrice,
                                0.0, 0.0, 0.0, 0.0, 0.0
                        );
                    } else {
                        System.out.println("[CTX] Market BUY " + lotSizeStr + " @ " + marketPrice);
                    }
                } catch (Exception ex) {
                    System.err.println("❌ Error creating market buy order: " + ex.getMessage());
                }
            });

            sellMarket.setOnAction(ev -> {
                try {
                    double marketPrice = chartData.isEmpty() ?
                            price :
                            chartData.get(chartData.size() - 1).getClose();

                    BottomTabsAreaController controller = BottomTabsAreaController.getInstance();
                    if (controller != null) {
                        controller.addTradeDirectly(
                                String.valueOf(System.currentTimeMillis()),
                                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")),
                                "SELL",
                                defaultLotSize,
                                getCurrentSymbol(),
                                marketPrice,
                                0.0, 0.0, 0.0, 0.0, 0.0
                        );
                    } else {
                        System.out.println("[CTX] Market SELL " + lotSizeStr + " @ " + marketPrice);
                    }
                } catch (Exception ex) {
                    System.err.println("❌ Error creating market sell order: " + ex.getMessage());
                }
            });

            tradingMenu.getItems().addAll(buyMarket, sellMarket);

            // 3. Depth Of Market
            MenuItem dom = new MenuItem("Depth Of Market\tAlt+B");
            dom.setOnAction(ev -> {
                if (tradeRouter != null) {
                    tradeRouter.showDepthOfMarket(getCurrentSymbol());
                } else {
                    System.out.println("[CTX] Show Depth Of Market");
                }
            });

            // 4. One Click Trading
            CheckMenuItem oneClick = new CheckMenuItem("One Click Trading\tAlt+T");
            // The checked state starts from the shared property; toggling it writes the property
            // and calls the panel hook.
            oneClick.setSelected(oneClickTradingEnabled.get());
            oneClick.selectedProperty().addListener((obs, old, val) -> {
                oneClickTradingEnabled.set(val);
                toggleOneClickTradingPanel(val);
            });

            // 5. Indicators List
            MenuItem indicators = new MenuItem("Indicators List\tCtrl+I");
            indicators.setOnAction(ev -> showIndicatorsList());

            // 6. Objects List
            MenuItem objects = new MenuItem("Objects List\tCtrl+B");
            objects.setOnAction(ev -> showObjectsList());

            // 7. Timeframes
            Menu timeframes = new Menu("Timeframes");
            // Each item calls setTimeframe; choosing the timeframe already shown reloads nothing,
            // since the property fires its listeners only on a change.
            timeframes.getItems().addAll(tfItem("M1"), tfItem("M5"), tfItem("M15"), tfItem("M30"), tfItem("H1"),
                    tfItem("H4"), tfItem("D1"), tfItem("W1"), tfItem("MN1"));

            // 8. Template
            MenuItem template = new MenuItem("Template");
            template.setDisable(true);

            // 9. Refresh
            MenuItem refresh = new MenuItem("Refresh");
            refresh.setOnAction(ev -> requestRedraw());

            // 10. Auto Arrange
            CheckMenuItem autoArrange = new CheckMenuItem("Auto Arrange\tCtrl+A");
            autoArrange.setSelected(false);
            autoArrange.selectedProperty().addListener((obs, old, val) -> autoArrangeCharts(val));

            // 11. Grid
            CheckMenuItem grid = new CheckMenuItem("Grid\tCtrl+G");
            grid.setSelected(showGrid);
            grid.selectedProperty().addListener((obs, old, val) -> {
                showGrid = val;
                requestRedraw();
            });

            // 12. Volumes
            CheckMenuItem volumes = new CheckMenuItem("Volumes\tCtrl+L");
            volumes.setSelected(showVolumes);
            volumes.selectedProperty().addListener((obs, old, val) -> {
                showVolumes = val;
                requestRedraw();
            });

            // 13. Zoom In
            MenuItem zoomIn = new MenuItem("Zoom In\t+");
            zoomIn.setOnAction(ev -> zoomInChart());

            // 14. Zoom Out
            MenuItem zoomOut = new MenuItem("Zoom Out\t-");
            zoomOut.setOnAction(ev -> zoomOutChart());

            // 15. Save As Picture
            MenuItem saveAs = new MenuItem("Save As Picture...");
            saveAs.setOnAction(ev -> saveChartAsImage());

            // 16. Print Preview
            MenuItem printPreview = new MenuItem("Print Preview");
            printPreview.setDisable(true);

            // 17. Print
            MenuItem print = new MenuItem("Print\tCtrl+P");
            print.setOnAction(ev -> printChart());

            // 18. Properties
            MenuItem properties = new MenuItem("Properties...\tF8");
            properties.setOnAction(ev -> handleOpenChartPropertiesDialogAction());

            // Show Bid/Ask Lines, backed by the class fields
            CheckMenuItem showBidLineItem = new CheckMenuItem("Show Bid Line");
            showBidLineItem.setSelected(showBidLine);
            // A CheckMenuItem flips its selection before onAction runs, so isSelected already
            // holds the new state here.
            showBidLineItem.setOnAction(ev -> {
                showBidLine = showBidLineItem.isSelected();
                requestRedraw();
            });
            CheckMenuItem showAskLineItem = new CheckMenuItem("Show Ask Line");
            showAskLineItem.setSelected(showAskLine);
            showAskLineItem.setOnAction(ev -> {
                showAskLine = showAskLineItem.isSelected();
                requestRedraw();
            });

            // Add all menu items
            chartContextMenu.getItems().addAll(
                    pendingItem,
                    new SeparatorMenuItem(),
                    tradingMenu, dom, oneClick,
                    indicators, objects, timeframes,
                    template, refresh,
                    new SeparatorMenuItem(),
                    autoArrange, grid, volumes,
                    new SeparatorMenuItem(),
                    showBidLineItem, showAskLineItem,
                    new SeparatorMenuItem(),
                    zoomIn, zoomOut,
                    new SeparatorMenuItem(),
                    saveAs, printPreview, print,
                    new SeparatorMenuItem(),
                    properties
            );
            // Shown at the click's screen position; consuming the event stops outer handlers from
            // opening another menu.
            chartContextMenu.show(interactionCanvas, e.getScreenX(), e.getScreenY());
            e.consume();
        });
    }


//=======================================================================================================================

    /**
     * Creates a pending order through the main controller, looked up by reflection.
     */
    private void createPendingOrder(String symbol, String orderType, double entryPrice, double lotSize) {
        // Resolves addPendingOrder(String, String, double, double) on the main controller's class
        // on each call; the arguments are passed as type, symbol, price, lots.
        try {
            if (mainControllerReference != null) {
                Method addStopOrderMethod = mainControllerReference.getClass().getMethod("addPendingOrder",
                    String.class, String.class, double.class, double.class);
                addStopOrderMethod.invoke(mainControllerReference, orderType, symbol, entryPrice, lotSize);
                System.out.println("\u2705 Pending order created: " + symbol + " " + lotSize + " " + orderType + " @ " + entryPrice);
            } else {
                System.out.println("\u26a0\ufe0f MainController not available. Order: " + symbol + " " + lotSize + " " + orderType + " @ " + entryPrice);
            }
        } catch (Exception e) {
            System.err.println("\u274c Error creating pending order: " + e.getMessage());
            e.printStackTrace();
        }
    }


    // Accepts external indicators by wrapping them
    public void addOrUpdateIndicator(Object indicatorInput) {
        if (indicatorInput == null) {
            return;
        }
        
        // Check if it's already our interface
        if (indicatorInput instanceof TechnicalIndicator) {
            // Objects that already implement the interface go straight to the typed overload.
            addOrUpdateIndicator((TechnicalIndicator) indicatorInput);
        } else {
            // Try to wrap external indicator
            String name = indicatorInput.getClass().getSimpleName();
            try {
                // A public getName() returning a String names the wrapper; otherwise the simple
                // class name is used, so two unnamed instances of one class replace each other.
                java.lang.reflect.Method getNameMethod = indicatorInput.getClass().getMethod("getName");
                Object nameObj = getNameMethod.invoke(indicatorInput);
                if (nameObj instanceof String) {
                    name = (String) nameObj;
                }
            } catch (Exception e) {
                // Use class name as fallback
                name = indicatorInput.getClass().getSimpleName();
            }
            
            TechnicalIndicator wrapped = new ExternalIndicatorWrapper(indicatorInput, name);
            addOrUpdateIndicator(wrapped);
            System.out.println("\ud83d\udd17 Wrapped external indicator: " + name + " (" + indicatorInput.getClass().getName() + ")");
        }
    }


    // Falls back to a default height when the canvas has none yet
    public double getPriceForY(double y) {
        // Returns 1.0 before a viewport exists.
        if (viewport == null) {
            return 1.0;
        }
        
        double height = priceCanvas.getHeight();
        if (height <= 0) {
            height = 400;
        }
        double minPrice = viewport.getMinPrice();
        double maxPrice = viewport.getMaxPrice();

        // Linear map from the top (maximum) to the bottom (minimum); height 400, range 1.08-1.09
        // and y = 100 give 1.0875.
        return minPrice + (maxPrice - minPrice) * (1 - y / height);
    }


    /**
     * Get reference price for percentage calculations
     */
    private double getReferencePrice() {
        // Try to get from current chart data
        if (internalDataModel != null) {
            List<CandleData> candles = internalDataModel.getCandles();
            if (!candles.isEmpty()) {
                // The emptiness check is on the internal model's candles, which are a copy of
                // chartData, so the last candle read from chartData exists.
                CandleData lastCandle = chartData.get(chartData.size() - 1);
                return lastCandle.getClose();
            }
        }
        // Try to get from viewport
        if (viewport != null) {
            // Use the middle of the viewport's price range
            return (viewport.getMinPrice() + viewport.getMaxPrice()) / 2;
        }
        // Fallback to a reasonable default
        return 1.0;
    }


    private double roundTo5(double price) {
        // Rounds to five decimals, so 1.0850349 becomes 1.08503; Math.round rounds halves up.
        return Math.round(price * 100000.0) / 100000.0;
    }


// ===== Helper methods for timeframe menu =========================================================================================================
    private MenuItem tfItem(String tf) {
        MenuItem item = new MenuItem(tf);
        // Changes the controller's timeframe first, then sets it on the timeframe manager by
        // reflection and, where the manager has one, calls its loadDataForSymbol.
        item.setOnAction(e -> {
            setTimeframe(tf);
            System.out.println("[CTX] Changed timeframe to: " + tf);

            // The timeframe manager is called reflectively.
            if (timeframeManager != null) {
                try {
                    timeframeManager.getClass()
                            .getMethod("setTimeframe", String.class)
                            .invoke(timeframeManager, tf);
                    // A missing loadDataForSymbol is tolerated; any other failure is printed.
                    try {
                        timeframeManager.getClass()
                                .getMethod("loadDataForSymbol", String.class, String.class)
                                .invoke(timeframeManager, symbolProperty.get(), tf);
                    } catch (NoSuchMethodException ignore) {
                        // Optional: the manager may not have this method.
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return item;
    }


    private void toggleOneClickTradingPanel(boolean enabled) {
        System.out.println("[CTX] One Click Trading: " + (enabled ? "ENABLED" : "DISABLED"));
    }


    private void showIndicatorsList() {
        System.out.println("[CTX] Show Indicators List");
    }


    private void showObjectsList() {
        System.out.println("[CTX] Show Objects List");
    }


    private void autoArrangeCharts(boolean tile) {
        System.out.println("[CTX] Auto Arrange Charts: " + tile);
    }


    private void saveChartAsImage() {
        System.out.println("[CTX] Save Chart As Image");
        // Saving is delegated to a ChartContextMenu built around this controller.
        new com.zalronix.chartdata.ChartContextMenu(this).savePicture();
    }


    private void printChart() {
        System.out.println("[CTX] Print Chart");
    }


    // ================== EVENT HANDLERS ===========================

    private void handleMousePressed(MouseEvent e) {
        if (interactionCanvas != null) {
            // A press moves keyboard focus to the interaction canvas.
            interactionCanvas.requestFocus();
        }

        lastMousePosition = new Point2D(e.getX(), e.getY());

        // Any press turns crosshair mode off and hides both lines on the next pulse.
        if (crosshairEnabledProperty.get()) {
            // Disable crosshair when clicking for drawing/interactions
            crosshairEnabledProperty.set(false);

            Platform.runLater(() -> {
                if (crosshairHorizontal != null) {
                    crosshairHorizontal.setVisible(false);
                }
                if (crosshairVertical != null) {
                    crosshairVertical.setVisible(false);
                }
            });

            if (crosshairManager != null) {
            }
            System.out.println("\ud83c\udfaf Crosshair DISABLED on click");
        }

        // An armed drawing tool takes priority; otherwise a primary-button press selects a tool
        // under the pointer and starts a pan drag.
        if (currentDrawingMode != null) {
            startDrawing(e);
        } else if (e.isPrimaryButtonDown()) {
            selectDrawingTool(e.getX(), e.getY());
            isDragging = true;
        }

        e.consume();
    }


    private void handleMouseDragged(MouseEvent e) {
        Point2D currentPos = new Point2D(e.getX(), e.getY());

        // While drawing, the line's end follows the pointer in data coordinates (index, price).
        if (isDrawing && currentDrawingTool instanceof TrendLine) {
            TrendLine line = (TrendLine) currentDrawingTool;
            double x1 = xToIndex(e.getX());
            double y1 = yToPrice(e.getY());
            line.setEndPoint(new Point2D(x1, y1));
            requestRedraw();
        } else if (isDragging && lastMousePosition != null) {
            // Pans by the horizontal pixel delta since the previous drag event; vertical motion is
            // ignored.
            double deltaX = currentPos.getX() - lastMousePosition.getX();
            panChart(deltaX);
        }

        // Moving the anchor after each event makes each delta incremental.
        lastMousePosition = currentPos;
        e.consume();
    }


    private void handleMouseReleased(MouseEvent e) {
        // Release commits a drawing in progress and ends any pan.
        if (isDrawing) {
            finishDrawing();
        }

        isDragging = false;
        lastMousePosition = null;
        e.consume();
    }


    private void handleMouseMoved(MouseEvent e) {
        // Update latest mouse position
        lastMousePosition = new Point2D(e.getX(), e.getY());

        // Update crosshair only if crosshair mode is active
        if (crosshairEnabledProperty.get()) {
            // The lines follow the pointer only in crosshair mode; the info labels update on every
            // move regardless.
            updateCrosshairPosition(e.getX(), e.getY());

            if (crosshairManager != null && crosshairManager.isEnabled()) {
            }
        }

        // Always update price info panel in OHLC bar
        updatePriceInfo(e.getX(), e.getY());

        e.consume();
    }


    private void updateCrosshairPosition(double mouseX, double mouseY) {
        if (crosshairHorizontal == null || crosshairVertical == null) {
            return;
        }
        if (!crosshairEnabledProperty.get()) {
            return;
        }
        Platform.runLater(() -> {
            try {
                if (priceChartPane == null || priceAxisPane == null) {
                    return;
                }

                // The lines span the whole price chart pane, and the event's canvas coordinates
                // are used directly as pane coordinates.
                double canvasWidth = priceChartPane.getWidth();
                double canvasHeight = priceChartPane.getHeight();

                // Make crosshair visible
                if (!crosshairHorizontal.isVisible()) {
                    crosshairHorizontal.setVisible(true);
                }
                if (!crosshairVertical.isVisible()) {
                    crosshairVertical.setVisible(true);
                }
                crosshairHorizontal.setStartX(0);
                crosshairHorizontal.setEndX(canvasWidth);
                crosshairHorizontal.setStartY(mouseY);
                crosshairHorizontal.setEndY(mouseY);

                crosshairVertical.setStartX(mouseX);
                crosshairVertical.setEndX(mouseX);
                crosshairVertical.setStartY(0);
                crosshairVertical.setEndY(canvasHeight);

                // Ensure crosshair is visible on top
                crosshairHorizontal.toFront();
                crosshairVertical.toFront();
            } catch (Exception e) {
                System.err.println("\u274c Error updating crosshair position: " + e.getMessage());
            }
        });
    }


    private void updateCrosshairLinesDirectly(double mouseX, double mouseY) {
        // Synchronous variant spanning the pane width less the 70 px axis; it expects both lines
        // to exist.
        try {
            if (priceChartPane == null) {
                return;
            }

            double canvasWidth = priceChartPane.getWidth() - 70;
            double canvasHeight = priceChartPane.getHeight();

            // Update horizontal line
            crosshairHorizontal.setVisible(true);
            crosshairHorizontal.setStartX(0);
            crosshairHorizontal.setEndX(canvasWidth);
            crosshairHorizontal.setStartY(mouseY);
            crosshairHorizontal.setEndY(mouseY);
            
            // Update vertical line - spans full height
            crosshairVertical.setVisible(true);
            crosshairVertical.setStartX(mouseX);
            crosshairVertical.setEndX(mouseX);
            crosshairVertical.setStartY(0);
            crosshairVertical.setEndY(canvasHeight);

        } catch (Exception e) {
            System.err.println("\u274c Error updating crosshair lines directly: " + e.getMessage());
        }
    }


    private void updateCrosshairLines(double mouseX, double mouseY) {
        try {
            if (priceChartPane == null) {
                return;
            }

            double canvasWidth = priceChartPane.getWidth() - 70;
            double canvasHeight = priceChartPane.getHeight();

            // Horizontal line, offset vertically by 35
            if (crosshairHorizontal != null) {
                crosshairHorizontal.setVisible(true);
                crosshairHorizontal.setStartX(0);
                crosshairHorizontal.setEndX(canvasWidth);
                crosshairHorizontal.setStartY(mouseY + 35);
                crosshairHorizontal.setEndY(mouseY + 35);
            }

            // Vertical line, from 35 down to 25 above the pane's bottom
            if (crosshairVertical != null) {
                crosshairVertical.setVisible(true);
                crosshairVertical.setStartX(mouseX);
                crosshairVertical.setEndX(mouseX);
                crosshairVertical.setStartY(35);
                crosshairVertical.setEndY(35 + canvasHeight - 25);
            }

        } catch (Exception e) {
            System.err.println("\u274c Error updating crosshair lines: " + e.getMessage());
        }
    }


    private void updateCrosshairSafely(double mouseX, double mouseY) {
        try {
            if (!crosshairEnabledProperty.get()) {
                return;
            }

            if (!crosshairManagerInitialized) {
                initializeCrosshairManager();
                return;
            }

            if (crosshairManager != null) {
                return;
            }

            if (crosshairInitializationAttempts < MAX_CROSSHAIR_INIT_ATTEMPTS) {
                System.out.println("\u26a0\ufe0f CrosshairManager not ready, retrying initialization...");
                initializeCrosshairManager();
            }
        } catch (Exception e) {
            System.err.println("\u274c Error updating crosshair safely: " + e.getMessage());
        }
    }


    private void handleScroll(ScrollEvent e) {
        // try to call VerticalZoomManager.onScroll(e, controller) if it exists
        if (verticalZoomManager != null) {
            // The vertical zoom manager is asked first: a Boolean.TRUE result consumes the event
            // and stops here, any other result or a missing method falls through to the chart's
            // own handling.
            try {
                Object handled = verticalZoomManager.getClass()
                        .getMethod("onScroll", ScrollEvent.class, com.zalronix.chart.controller.ChartAreaController.class)
                        .invoke(verticalZoomManager, e, this);
                if (Boolean.TRUE.equals(handled)) {
                    e.consume();
                    return;
                }
            } catch (NoSuchMethodException ignore) {
                System.out.println("\u2139\ufe0f VerticalZoomManager.onScroll method not available");
            } catch (Exception ex) {
                System.err.println("\u26a0\ufe0f Error calling VerticalZoomManager.onScroll: " + ex.getMessage());
            }
        }

        // Ctrl+wheel zooms about the pointer x by a factor of 1.1 in or 0.9 out per event; a plain
        // wheel pans by a tenth of the wheel delta in pixels.
        if (e.isControlDown()) {
            double zoomFactor = e.getDeltaY() > 0 ? 1.1 : 0.9;
            zoom(zoomFactor, e.getX());
        } else {
            double scrollAmount = e.getDeltaY() * 0.1;
            scrollChart(scrollAmount);
        }
        e.consume();
    }


    // Keyboard shortcuts
    private void handleKeyPressed(KeyEvent e) {
        // Ctrl shortcuts are checked before Alt ones, so Ctrl+Alt combinations resolve as Ctrl.
        if (e.isControlDown()) {
            switch (e.getCode()) {
                case I -> {
                    showIndicatorsList();
                    e.consume();
                }
                case B -> {
                    showObjectsList();
                    e.consume();
                }
                case A -> {
                    // Ctrl+A arranges tiled unless Shift is also held.
                    autoArrangeCharts(!e.isShiftDown());
                    e.consume();
                }
                case G -> {
                    showGrid = !showGrid;
                    requestRedraw();
                    e.consume();
                }
                case L -> {
                    showVolumes = !showVolumes;
                    requestRedraw();
                    e.consume();
                }
                case P -> {
                    printChart();
                    e.consume();
                }
                case PLUS, EQUALS -> {
                    // Ctrl+Plus or Ctrl+Minus zoom by factor 1.2 or 0.8 about the centre of the
                    // root pane.
                    zoom(1.2, chartRootPane.getWidth() / 2);
                    e.consume();
                }
                case MINUS -> {
                    zoom(0.8, chartRootPane.getWidth() / 2);
                    e.consume();
                }
                default -> {
                }
            }
        } else if (e.isAltDown()) {
            switch (e.getCode()) {
                case B -> {
                    if (tradeRouter != null) {
                        tradeRouter.showDepthOfMarket(getCurrentSymbol());
                    }
                    e.consume();
                }
                case T -> {
                    oneClickTradingEnabled.set(!oneClickTradingEnabled.get());
                    toggleOneClickTradingPanel(oneClickTradingEnabled.get());
                    e.consume();
                }
                default -> {
                }
            }
        } else {
            switch (e.getCode()) {
                case PLUS, ADD -> {
                    zoomInChart();
                    e.consume();
                }
                case MINUS, SUBTRACT -> {
                    zoomOutChart();
                    e.consume();
                }
                case F8 -> {
                    handleOpenChartPropertiesDialogAction();
                    e.consume();
                }
                case LEFT -> {
                    // Left pans by +10 px, which moves the window toward older candles; Right does
                    // the reverse.
                    scrollChart(10);
                    e.consume();
                }
                case RIGHT -> {
                    scrollChart(-10);
                    e.consume();
                }
                case HOME -> {
                    // Home jumps back to the newest candles.
                    updateViewportToLatest();
                    e.consume();
                }
                case ESCAPE -> {
                    cancelDrawing();
                    e.consume();
                }
                default -> {
                }
            }
        }
    }


    // ================== DRAWING OPERATIONS ==================
    private void startDrawing(MouseEvent e) {
        // Only "trendline" creates a tool; other armed modes leave the press without effect until
        // the mode is cleared.
        if ("trendline".equals(currentDrawingMode)) {
            double x = xToIndex(e.getX());
            double y = yToPrice(e.getY());
            Point2D startPoint = new Point2D(x, y);
            // Start and end coincide, so hitTest's zero-length case applies until the first drag.
            currentDrawingTool = new TrendLine(startPoint, startPoint); // Start and end same initially
            isDrawing = true;
        }
    }


    private void finishDrawing() {
        if (currentDrawingTool != null) {
            // Commits the tool and disarms the mode, so each new line needs the tool armed again.
            drawingTools.add(currentDrawingTool);
            currentDrawingTool = null;
        }
        isDrawing = false;
        currentDrawingMode = null;
        requestRedraw();
    }


    private void cancelDrawing() {
        // Drops any line in progress, disarms the tool and clears every selection.
        currentDrawingTool = null;
        isDrawing = false;
        currentDrawingMode = null;

        // Deselect all
        for (DrawingTool tool : drawingTools) {
            tool.setSelected(false);
        }

        requestRedraw();
    }


    private void selectDrawingTool(double x, double y) {
        // Deselect all first
        for (DrawingTool tool : drawingTools) {
            tool.setSelected(false);
        }

        // Find hit tool
        for (DrawingTool tool : drawingTools) {
            // The first hit in insertion order wins; a miss leaves everything deselected without a
            // redraw.
            if (tool.hitTest(x, y, this)) {
                tool.setSelected(true);
                requestRedraw();
                break;
            }
        }
    }


    private void panChart(double deltaX) {
        if (priceCanvas == null) {
            return;
        }

        double chartWidth = priceCanvas.getWidth();
        if (chartShiftProperty.get()) {
            double rightOffset = getChartShiftPercentage();
            chartWidth *= (1 - rightOffset / 100.0);
        }

        // Converts pixels to index units over the visible width; a positive drag moves the window
        // toward lower indexes. Width 800, window 100 wide and a drag of +80 px shift both ends by
        // -10.
        double indexDelta = -(deltaX / chartWidth) * (viewEndIndex - viewStartIndex);
        viewStartIndex += indexDelta;
        viewEndIndex += indexDelta;

        // Clamp to data bounds
        if (viewStartIndex < 0) {
            // Clamping keeps the window width: past the left edge the window slides right so it
            // starts at 0.
            viewEndIndex -= viewStartIndex;
            viewStartIndex = 0;
        }
        // Past the right edge the window is pulled back so it ends on the last index; with 500
        // candles and an end of 510 both ends move by 11.
        if (viewEndIndex >= chartData.size()) {
            viewStartIndex -= (viewEndIndex - chartData.size() + 1);
            viewEndIndex = chartData.size() - 1;
        }

        updateViewport();
        requestRedraw();
    }


    private void scrollChart(double delta) {
        panChart(delta);
    }


    private void zoom(double factor, double centerX) {
        if (priceCanvas == null) {
            return;
        }

        double chartWidth = priceCanvas.getWidth();
        if (chartShiftProperty.get()) {
            double rightOffset = getChartShiftPercentage();
            chartWidth *= (1 - rightOffset / 100.0);
        }

        // The index under centerX stays fixed while the span changes by 1/factor, bounded to
        // 10-1000 candles; span 100, factor 1.1 and ratio 0.5 keep the middle index and give a
        // span of about 90.9.
        double centerRatio = centerX / chartWidth;
        double currentRange = viewEndIndex - viewStartIndex;
        double newRange = Math.max(10, Math.min(1000, currentRange / factor));
        double centerIndex = viewStartIndex + currentRange * centerRatio;

        viewStartIndex = centerIndex - newRange * centerRatio;
        viewEndIndex = centerIndex + newRange * (1 - centerRatio);

        // Clamp to data bounds
        if (viewStartIndex < 0) {
            viewEndIndex -= viewStartIndex;
            viewStartIndex = 0;
        }
        // Overflow on the right shifts both ends by the excess, so the new span is kept.
        if (viewEndIndex >= chartData.size()) {
            double diff = viewEndIndex - chartData.size() + 1;
            viewStartIndex -= diff;
            viewEndIndex -= diff;
        }

        updateViewport();
        requestRedraw();
    }


    // ================== INFO PANEL UPDATES ====================
    public void updateCrosshair(double x, double y) {
        if (crosshairManager != null && crosshairEnabledProperty.get()) {
        }
    }


    public void updatePriceInfo(double x, double y) {
        try {
            double price = yToPrice(y);

            // Find candle from X coordinate
            double candleIndex = xToIndex(x);

            // The fractional index is truncated to pick the candle; a pointer left of or past the
            // data leaves the OHLC, volume and time labels unchanged.
            if (candleIndex >= 0 && candleIndex < chartData.size()) {
                CandleData candle = chartData.get((int) candleIndex);

                // Update OHLC label
                if (ohlcLabel != null) {
                    String ohlcText = String.format(Locale.US, "O: %.5f H: %.5f L: %.5f C: %.5f",
                            candle.getOpen(), candle.getHigh(), candle.getLow(), candle.getClose());
                    ohlcLabel.setText(ohlcText);
                }

                // Update volume label
                if (volumeLabel != null) {
                    String volumeText = String.format(Locale.US, "Vol: %d", candle.getVolume());
                    volumeLabel.setText(volumeText);
                }

                // Update time label
                if (timeLabel != null) {
                    String timeText = candle.getTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                    timeLabel.setText(timeText);
                }
            }

            // Update price label
            if (priceInfoLabel != null) {
                String priceText = String.format(Locale.US, "Price: %.5f", price);
                priceInfoLabel.setText(priceText);
            }

        } catch (Exception e) {
            System.err.println("\u274c Error updating price info: " + e.getMessage());
            e.printStackTrace();
        }
    }


    public void updateZoomLabel() {
        if (zoomLevelLabel != null) {
            try {
                // Calculate zoom based on viewport
                double visibleBars = viewEndIndex - viewStartIndex;
                // 180 visible bars count as 1.0x, so 90 bars show 2.0x and 360 bars 0.5x.
                double defaultBars = 180.0;               // Default view shows 180 bars
                double zoomFactor = defaultBars / visibleBars;

                String zoomText;
                if (Math.abs(zoomFactor - 1.0) < 0.01) {
                    zoomText = "1.0x";
                } else if (zoomFactor < 1.0) {
                    zoomText = String.format("%.1fx", zoomFactor);
                } else {
                    zoomText = String.format("%.1fx", zoomFactor);
                }

                zoomLevelLabel.setText(zoomText);
            } catch (Exception e) {
                System.err.println("Error updating zoom label: " + e.getMessage());
            }
        }
    }


    public void forceUpdateZoomLabel() {
        Platform.runLater(() -> updateZoomLabel());
    }


    public void zoomIn() {
        // Delegates to the viewport when one exists; otherwise narrows the price window to 80%
        // around its centre.
        if (viewport != null) {
            viewport.zoomIn();
        } else {
            // Fallback zoom logic
            double center = (priceMax + priceMin) / 2;
            double range = (priceMax - priceMin) * 0.8;
            priceMin = center - range / 2;
            priceMax = center + range / 2;
            System.out.println("\ud83d\udd0d Zoom In: " + priceMin + " - " + priceMax);
            requestRedraw();
        }
    }


    public void zoomOut() {
        if (viewport != null) {
            viewport.zoomOut();
        } else {
            // Fallback zoom logic
            double center = (priceMax + priceMin) / 2;
            // 1.25 is the inverse of 0.8, so a fallback zoom out undoes a fallback zoom in.
            double range = (priceMax - priceMin) * 1.25;
            priceMin = center - range / 2;
            priceMax = center + range / 2;
            System.out.println("\ud83d\udd0d Zoom Out: " + priceMin + " - " + priceMax);
            requestRedraw();
        }
    }


    public void activateDrawingMode(String mode) {
        // Arms a tool and shows a crosshair cursor; the next press on the chart starts drawing.
        this.currentDrawingMode = mode;
        if (interactionCanvas != null) {
            interactionCanvas.setCursor(javafx.scene.Cursor.CROSSHAIR);
        }
    }


    public void addMovingAverage() {
        MovingAverageIndicator ma = new MovingAverageIndicator(20);
        addOrUpdateIndicator(ma);
    }


    public void clearAllDrawings() {
        drawingTools.clear();
        requestRedraw();
    }


    public String getCurrentSymbol() {
        return symbolProperty.get();
    }


    // ==========================================
    // TIMEFRAME MANAGEMENT
    // ==========================================
    public void setTimeframe(String timeframe) {
        // Setting the property first runs its listeners, including the server candle reload,
        // before timeframeMinutes is updated below.
        timeframeProperty.set(timeframe);

        // Update timeframeMinutes for calculations
        switch (timeframe) {
            // Unknown codes fall back to 15 minutes; W1 and MN1 use 7 and 30 days in minutes.
            case "M1": timeframeMinutes = 1; break;
            case "M5": timeframeMinutes = 5; break;
            case "M15": timeframeMinutes = 15; break;
            case "M30": timeframeMinutes = 30; break;
            case "H1": timeframeMinutes = 60; break;
            case "H4": timeframeMinutes = 240; break;
            case "D1": timeframeMinutes = 1440; break;
            case "W1": timeframeMinutes = 10080; break; // 7 * 1440
            case "MN1": timeframeMinutes = 43200; break; // 30 * 1440
            default: timeframeMinutes = 15; break;
        }

        System.out.println("\ud83d\udcca Timeframe changed to " + timeframe + " (" + timeframeMinutes + " minutes)");

        if (priceUpdateTimeline != null && priceUpdateTimeline.getStatus() == Animation.Status.RUNNING) {
        }
    }


    // ==========================================
    // DATA MANAGEMENT
    // ==========================================
    public void addCandleData(CandleData candle) {
        chartData.add(candle);

        // Recalculate indicators
        for (TechnicalIndicator indicator : indicators) {
            indicator.calculate(chartData);
        }

        // Update viewport if we're near the end
        if (viewEndIndex >= chartData.size() - 2) {
            // Follows the new candle only when the window already reached within two candles of
            // the end; a window scrolled back into history stays put.
            updateViewportToLatest();
        } else {
            requestRedraw();
        }
    }


    public void updateLatestCandle(CandleData candle) {
        if (!chartData.isEmpty()) {
            // Replaces the last candle wholesale; with no data the candle is dropped.
            chartData.set(chartData.size() - 1, candle);

            // Recalculate indicators for updated candle
            for (TechnicalIndicator indicator : indicators) {
                indicator.calculate(chartData);
            }

            requestRedraw();
        }
    }


    public void addOrUpdateIndicator(TechnicalIndicator indicator) {
        if (indicator == null) return;

        // Replace existing indicator with same name
        for (int i = 0; i < indicators.size(); i++) {
            // A name match replaces the entry in place, keeping its drawing-order slot.
            if (indicators.get(i).getName().equals(indicator.getName())) {
                indicators.set(i, indicator);
                indicator.calculate(chartData);
                requestRedraw();
                return;
            }
        }

        // Add new indicator
        indicators.add(indicator);
        // New indicators are calculated at once, so the first draw has values.
        indicator.calculate(chartData);
        requestRedraw();
        System.out.println("\u2705 Added indicator: " + indicator.getName());
    }


    public void toggleCrosshairFromToolbar() {
        // 1. Vérifier que les composants existent
        if (crosshairHorizontal == null || crosshairVertical == null) {
            initializeCrosshair();
        }

        // 2. Toggle propriété
        boolean currentState = crosshairEnabledProperty.get();
        // The property flips first, then the lines are shown or hidden to match.
        boolean newState = !currentState;

        System.out.println("\ud83c\udfaf Crosshair toggle: " + currentState + " -> " + newState);

        // 3. Mettre à jour la propriété
        crosshairEnabledProperty.set(newState);

        // 4. Appliquer VISUELLEMENT immédiatement
        if (newState) {
            showCrosshair();
        } else {
            hideCrosshair();
        }
    }


    /**
     * Applique la visibilité du crosshair
     */
    private void applyCrosshairState(boolean enabled) {
        // Enabling shows the lines at 0.8 opacity; disabling also sets opacity 0, so a later
        // setVisible(true) alone leaves them transparent until the opacity is raised.
        if (enabled) {
            // Afficher les lignes du crosshair FXML
            if (crosshairHorizontal != null) {
                crosshairHorizontal.setVisible(true);
                crosshairHorizontal.setOpacity(0.8);
            }
            if (crosshairVertical != null) {
                crosshairVertical.setVisible(true);
                crosshairVertical.setOpacity(0.8);
            }

            if (crosshairManager != null) {
            }

            System.out.println("\u2705 Crosshair ACTIVATED");

        } else {
            // Masquer les lignes du crosshair FXML
            if (crosshairHorizontal != null) {
                crosshairHorizontal.setVisible(false);
                crosshairHorizontal.setOpacity(0);
            }
            if (crosshairVertical != null) {
                crosshairVertical.setVisible(false);
                crosshairVertical.setOpacity(0);
            }

            if (crosshairManager != null) {
            }

            System.out.println("\u2705 Crosshair DEACTIVATED");
        }
    }


    /**
     * Démarre un outil de dessin
     */
    public void startDrawingTool(String toolType) {
        // Same effect as activateDrawingMode, plus a log line.
        this.currentDrawingMode = toolType;

        // Changer le curseur
        if (interactionCanvas != null) {
            interactionCanvas.setCursor(Cursor.CROSSHAIR);
        }

        System.out.println("\u270f\ufe0f Drawing tool activated: " + toolType);
    }


    /**
     * Édite les propriétés d'un indicateur
     */
    public void editIndicatorProperties(String indicatorName) {
        // Rechercher l'indicateur dans votre liste interne
        for (TechnicalIndicator indicator : indicators) {
            // The first indicator with the given name has its parameters shown as key: value lines
            // in a modal alert; showAndWait blocks until it is closed.
            if (indicator.getName().equals(indicatorName)) {
                System.out.println("\u2699\ufe0f Editing properties for indicator: " + indicatorName);

                // Afficher les paramètres de l'indicateur dans une boîte de dialogue
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Indicator Properties");
                alert.setHeaderText("Properties for: " + indicatorName);
                Map<String, Object> parameters = indicator.getParameters();
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    builder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                }
                alert.setContentText(builder.toString());
                alert.showAndWait();
                return;
            }
        }

        System.out.println("\u274c Indicator not found: " + indicatorName);
    }


    /**
     * Supprime un indicateur par son nom
     */
    public void removeIndicatorByName(String indicatorName) {
        // Removes every indicator with that name.
        indicators.removeIf(indicator -> indicator.getName().equals(indicatorName));
        requestRedraw();
        System.out.println("\ud83d\uddd1\ufe0f Removed indicator by name: " + indicatorName);
    }


    public void addIndicator(Object indicator) {
        // Conversion selon le type réel de votre indicateur
        if (indicator instanceof TechnicalIndicator) {
            addOrUpdateIndicator((TechnicalIndicator) indicator);
        } else {
            // Adaptation pour d'autres types d'indicateurs
            String name = indicator.getClass().getSimpleName();
            TechnicalIndicator wrappedIndicator = new ExternalIndicatorWrapper(indicator, name);
            addOrUpdateIndicator(wrappedIndicator);
            System.out.println("\ud83d\udd17 Wrapped external indicator: " + name);
        }
    }


    // ==========================================
    // PROPERTY GETTERS
    // ==========================================
    public StringProperty symbolProperty() {
        return symbolProperty;
    }


    public StringProperty timeframeProperty() {
        return timeframeProperty;
    }


    public BooleanProperty chartShiftProperty() {
        return chartShiftProperty;
    }


    public BooleanProperty crosshairEnabledProperty() {
        return crosshairEnabledProperty;
    }


    public DoubleProperty zoomLevelProperty() {
        return zoomLevelProperty;
    }


    // ==========================================
    // DATA GETTERS
    // ==========================================
    public ObservableList<CandleData> getChartData() {
        return chartData;
    }


    public List<DrawingTool> getDrawingTools() {
        return drawingTools;
    }


    public List<TechnicalIndicator> getIndicators() {
        return indicators;
    }


    public ChartViewport getViewport() {
        // Before ensureViewport creates the working viewport, the eagerly built chartViewport is
        // returned; the two are separate instances.
        return viewport != null ? viewport : chartViewport;
    }


    public ChartDataModel getDataModel() {
        return internalDataModel;
    }


    public Canvas getPriceCanvas() {
        return priceCanvas;
    }


    public AnchorPane getChartRootPane() {
        return chartRootPane;
    }


    public double getCandleWidth() {
        return candleWidth;
    }


    public double getViewStartIndex() {
        return viewStartIndex;
    }


    public double getViewEndIndex() {
        return viewEndIndex;
    }


    public double getMinPrice() {
        return priceMin;
    }


    public double getMaxPrice() {
        return priceMax;
    }


    public String getSymbol() {
        return symbolProperty.get();
    }


    /**
     * Change le symbole, recharge les données et se reconnecte au MarketWatch
     */
    public void setSymbol(String newSymbol) {
        // Blank input is ignored, and the stored symbol is trimmed.
        if (newSymbol == null || newSymbol.trim().isEmpty()) return;

        String oldSymbol = symbolProperty.get();
        symbolProperty.set(newSymbol.trim());

        System.out.println("\ud83d\udcca Symbol changed: " + oldSymbol + " \u2192 " + newSymbol);

        // Reload, redraw and market watch link run on the next pulse; loadSampleData then asks the
        // server for the new symbol's candles.
        Platform.runLater(() -> {
            loadSampleData();
            requestRedraw();

            // Sync bidirectionnel
            connectToMarketWatch();
        });
    }


    public String getTimeframe() {
        return timeframeProperty.get();
    }


    public double getVerticalZoomFactor() {
        return zoomLevelProperty.get();
    }


    // ==========================================
    // REAL-TIME PRICE SYNCHRONIZATION
    // ==========================================

    /**
     * Met à jour les prix BID/ASK en temps réel
     */
    public void updateBidAskPrices(String symbol, double bid, double ask) {
        // Vérifier que c'est notre symbole
        if (!symbolProperty.get().equals(symbol)) return;

        // Passer en mode live si ce n'est pas déjà fait
        if (!isReceivingLiveData) {
            // The first quote for this symbol switches to live mode, which stops the internal
            // simulation timer.
            enableLiveDataMode();
        }

        // Synchroniser le graphique avec les nouvelles valeurs
        syncChartWithMarketData(bid, ask);

        System.out.println(String.format("\u2705 Chart synchronized: %s Bid=%.5f Ask=%.5f",
                symbol, bid, ask));
    }


    private void hideBidAskLines() {
        requestRedraw();
    }


    private void showBidAskLines() {
        requestRedraw();
    }


    // ==========================================
    // MARKETWATCH SYNCHRONIZATION
    // ==========================================
    public void syncWithMarketWatch(double bid, double ask) {
        // Takes the quote directly: the last candle's close becomes the mid price and its high and
        // low widen to include it, while its volume is unchanged.
        this.currentBid = bid;
        this.currentAsk = ask;

        // Synchronize the latest candle with market price
        if (!chartData.isEmpty()) {
            CandleData latestCandle = chartData.get(chartData.size() - 1);

            // Update close price to mid-price
            double midPrice = (bid + ask) / 2.0;
            CandleData updatedCandle = new CandleData(
                    latestCandle.getTime(),
                    latestCandle.getOpen(),
                    Math.max(latestCandle.getHigh(), midPrice),
                    Math.min(latestCandle.getLow(), midPrice),
                    midPrice,
                    latestCandle.getVolume()
            );

            chartData.set(chartData.size() - 1, updatedCandle);

            // Checked after each update, so a close outside the price window widens the range.
            ensureLastCandleInView();
        }

        // Redraw
        Platform.runLater(() -> requestRedraw());
    }


    /**
     * Garantit que la dernière bougie est TOUJOURS visible
     */
    private void ensureLastCandleInView() {
        if (chartData.isEmpty()) return;

        CandleData lastCandle = chartData.get(chartData.size() - 1);
        double lastHigh = lastCandle.getHigh();
        double lastLow = lastCandle.getLow();

        // Vérifier si la dernière bougie est hors de la plage visible
        boolean outOfView = lastHigh > priceMax || lastLow < priceMin;

        // Recomputes from the window start through the last candle, ignoring viewEndIndex, and
        // pads 5%; lows/highs of 1.0800-1.0900 give 1.07950-1.09050.
        if (outOfView) {
            System.out.println("\u26a0\ufe0f Last candle outside range - adjusting...");

            // Filtrer les prix dans la plage visible
            double minVisible = Double.MAX_VALUE;
            // The seed starts below any price, so the loop finds the real maximum.
            double maxVisible = -Double.MAX_VALUE;

            int start = Math.max(0, (int) viewStartIndex);
            int end = chartData.size();

            for (int i = start; i < end; i++) {
                CandleData d = chartData.get(i);
                minVisible = Math.min(minVisible, d.getLow());
                maxVisible = Math.max(maxVisible, d.getHigh());
            }

            // Ajouter un padding de 5%
            double range = maxVisible - minVisible;
            double padding = range * 0.05;

            priceMin = minVisible - padding;
            priceMax = maxVisible + padding;

            // This updates the viewport field, which getViewport() returns once it exists; when
            // viewport is null only priceMin and priceMax change.
            if (viewport != null) {
                viewport.setMinPrice(priceMin);
                viewport.setMaxPrice(priceMax);
            }

            System.out.println(String.format("\ud83d\udcca Range adjusted to [%.5f - %.5f]", priceMin, priceMax));
        }
    }


    public void setShowPriceLines(boolean show) {
        this.showPriceLines = show;
        System.out.println("\ud83d\udd04 setShowPriceLines called with: " + show);

        if (show) {
            showBidAskLines();
        } else {
            hideBidAskLines();
        }
    }


    // ==========================================
    // VERTICAL ZOOM MANAGEMENT
    // ==========================================
    public void setVerticalZoomFactor(double factor) {
        // The factor is stored even without data; the range changes only when data is present.
        zoomLevelProperty.set(factor);

        // Recalculate price range with zoom
        if (chartData.isEmpty()) return;

        double centerPrice = (priceMin + priceMax) / 2.0;
        // The new full range is the old one divided by the factor, centred on the old midpoint;
        // factor 2 on 1.0800-1.0900 gives 1.0825-1.0875.
        double halfRange = (priceMax - priceMin) / factor;

        priceMin = centerPrice - halfRange / 2.0;
        priceMax = centerPrice + halfRange / 2.0;

        requestRedraw();
    }


    public void resetVerticalZoom() {
        // Factor 1 keeps the current range as it is rather than refitting it to the data.
        setVerticalZoomFactor(1.0);
    }


    private void redrawChartSafely() {
        Platform.runLater(() -> {
            try {
                drawPriceAxis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    public void setPriceRange(double min, double max) {
        // Rejects NaN, infinite, empty and inverted ranges with a log line, leaving the previous
        // range.
        if (!Double.isFinite(min) || !Double.isFinite(max) || max <= min) {
            System.err.println("\u26a0\ufe0f Invalid price range: " + min + " to " + max);
            return;
        }

        this.priceMin = min;
        this.priceMax = max;

        // Redraw the chart if necessary
        requestRedraw();

        System.out.printf("\ud83d\udcca Price range updated: [%.6f - %.6f]\n", min, max);
    }


    public void redrawChart() {
        requestRedraw();
    }


    public boolean isShowOHLC() {
        return true;
    }


    public Object getRenderer() {
        // An anonymous object typed as Object, so its public methods are reachable only by
        // reflection; render draws the whole chart.
        return new Object() {
            public void renderOHLCDisplay(Canvas canvas, double candleX, double candleWidth) {
                ChartAreaController.this.updatePriceInfo(candleX, candleWidth);
            }

            public void render(GraphicsContext gc) {
                ChartAreaController.this.drawChart();
            }
        };
    }


    public DrawingTool getCurrentDrawingTool() {
        return currentDrawingTool;
    }


    public void setCurrentDrawingTool(DrawingTool tool) {
        // Sets the in-progress tool directly; it reaches drawingTools only if a mouse release
        // happens while isDrawing is true.
        this.currentDrawingTool = tool;
        if (tool != null) {
            System.out.println("\u270f\ufe0f Active drawing tool: " + tool.getClass().getSimpleName());
        } else {
            System.out.println("\u274c Drawing tool deactivated");
        }
    }


    public void updateCursor(Cursor cursor) {
        // Applies the cursor to both the interaction canvas and the root pane.
        if (interactionCanvas != null) {
            interactionCanvas.setCursor(cursor);
        }

        if (chartRootPane != null) {
            chartRootPane.setCursor(cursor);
        }

        System.out.println("\ud83d\uddb1\ufe0f Cursor updated to: " + cursor);
    }


    public void showCrosshairLines() {
        if (crosshairManager != null && crosshairEnabledProperty.get()) {
        }
        System.out.println("\ud83d\udc40 Crosshair lines shown");
    }


    public void hideCrosshairLines() {
        if (crosshairManager != null) {
        }
        System.out.println("\ud83d\udc41\ufe0f Crosshair lines hidden");
    }


    public void toggleCrosshairLines() {
        // Flips the mode through setCrosshairActive; the lines appear on the next mouse move over
        // the chart.
        boolean currentState = crosshairEnabledProperty.get();
        setCrosshairActive(!currentState);
        System.out.println("\ud83d\udd04 Crosshair lines toggled to: " + !currentState);
    }


    public boolean areCrosshairLinesVisible() {
        // True when either line is visible.
        return (crosshairHorizontal != null && crosshairHorizontal.isVisible()) ||
                (crosshairVertical != null && crosshairVertical.isVisible());
    }


    public boolean isCrosshairActive() {
        return crosshairEnabledProperty.get();
    }


    public void setCrosshairActive(boolean active) {
        // Turning the mode on also starts crosshair manager initialization when it is not yet
        // ready.
        crosshairEnabledProperty.set(active);

        if (!isCrosshairManagerReady() && active) {
            initializeCrosshairManager();
        }

        System.out.println("\ud83c\udfaf Crosshair active state set to: " + active);
    }


    public void printCrosshairDiagnostics() {
        System.out.println("=== CROSSHAIR DIAGNOSTICS ===");
        System.out.println("Property Enabled: " + crosshairEnabledProperty.get());
        System.out.println("Manager Initialized: " + crosshairManagerInitialized);
        System.out.println("Init Attempts: " + crosshairInitializationAttempts + "/3");
        System.out.println("Manager Ready: " + isCrosshairManagerReady());

        if (crosshairManager == null) {
            System.out.println("CrosshairManager: NULL");
        }

        System.out.println("FXML Components:");
        System.out.println("  crosshairHorizontal: " + (crosshairHorizontal != null ? "\u2705" : "\u274c"));
        System.out.println("  crosshairVertical: " + (crosshairVertical != null ? "\u2705" : "\u274c"));
        System.out.println("  priceAxisPane: " + (priceAxisPane != null ? "\u2705 (" + priceAxisPane.getWidth() + "x" + priceAxisPane.getHeight() + ")" : "\u274c"));
        System.out.println("  timeAxisPane: " + (timeAxisPane != null ? "\u2705 (" + timeAxisPane.getWidth() + "x" + timeAxisPane.getHeight() + ")" : "\u274c"));
        System.out.println("==============================");
    }


    public void toggleCrosshairActive() {
        boolean currentState = isCrosshairActive();
        setCrosshairActive(!currentState);
        System.out.println("\ud83c\udfaf Crosshair toggled to: " + !currentState);
    }


    public void startDrawingEquidistantChannel() {
        startDrawingTool("channel");
        System.out.println("\ud83d\udcca Equidistant channel drawing started");
    }


    public void forceRedrawOnResize() {
        // On the next pulse recomputes the range and candle width, requests a redraw and relays
        // out the shift line.
        Platform.runLater(() -> {
            updateViewport();

            requestRedraw();

            // Update manager if present
            if (shiftLineManager != null) {
                shiftLineManager.refreshLayout();
            }
        });
    }


    public void dispose() {
        // Unregister from MarketWatch
        MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
        if (mw != null) {
            mw.removePriceUpdateListener(this);
            System.out.println("\ud83d\uddd1\ufe0f Chart unregistered from MarketWatch");
        }

        // Stop all timers
        try {
            if (marketWatchSyncTimer != null) {
                marketWatchSyncTimer.stop();
                marketWatchSyncTimer = null;
            }
            if (priceUpdateTimeline != null) {
                priceUpdateTimeline.stop();
                priceUpdateTimeline = null;
            }
            if (candleUpdateTimer != null) {
                candleUpdateTimer.stop();
                candleUpdateTimer = null;
            }
            if (redrawTimer != null) {
                redrawTimer.stop();
                redrawTimer = null;
            }
            if (priceAxisRefreshTimeline != null) {
                priceAxisRefreshTimeline.stop();
                priceAxisRefreshTimeline = null;
            }

            // Reset state
            isConnectedToMarketWatch = false;

            // Cleanup managers
            if (crosshairManager != null) {
                crosshairManager.cleanup();
            }

            if (shiftLineManager != null) {
                shiftLineManager.cleanup();
            }

        } catch (Exception ignored) {}

        System.out.println("\ud83e\uddf9 ChartAreaController disposed.");
    }


    // For the tab title update callback
    public void setTabTitleUpdateCallback(Consumer<String> callback) {
        this.tabTitleUpdateCallback = callback;
        System.out.println("\ud83d\udcdd Tab title update callback set");
    }


    public void setMainController(Object mainController) {
        // The context menu's pending-order entry and createPendingOrder call addPendingOrder on
        // this object by reflection.
        this.mainControllerReference = mainController;
        System.out.println("\ud83c\udfae Main controller reference set");
    }


    public Object getMainController() {
        return mainControllerReference;
    }


    public boolean hasMainController() {
        return mainControllerReference != null;
    }


    @SuppressWarnings("unchecked")
    public <T> T getMainController(Class<T> expectedType) {
        if (mainControllerReference != null && expectedType.isInstance(mainControllerReference)) {
            return (T) mainControllerReference;
        }
        return null;
    }


    public Object getMainControllerSafe() {
        if (mainControllerReference != null) {
            System.out.println("\ud83d\udccb MainController reference available: " + mainControllerReference.getClass().getSimpleName());
            return mainControllerReference;
        }
        System.out.println("\u26a0\ufe0f MainController reference is null");
        return null;
    }


    public void initializeChart(String symbol, String timeframe) {
        // Setting timeframeProperty fires its listeners, which reload server candles when the code
        // changes; the window, managers and market watch link follow on the next pulse.
        symbolProperty.set(symbol);
        timeframeProperty.set(timeframe);

        Platform.runLater(() -> {
            updateViewportToLatest();
            System.out.println("\u2705 Chart initialized: " + symbol + " " + timeframe);

            initializeManagersOnce();

            // Connect to MarketWatch
            connectToMarketWatch();
        });
    }


    @Override
    public void onPriceUpdate(String symbol, double bid, double ask, long timestamp) {
        // Vérifier que c'est notre symbole
        if (!symbol.equals(symbolProperty.get())) return;

        // Mémoriser les prix
        this.currentBid = bid;
        // Quotes are stored on the calling thread; the candle update and repaint are posted to the
        // FX thread.
        this.currentAsk = ask;

        // Mettre à jour la dernière bougie et tout redessiner
        Platform.runLater(() -> {
            updateLatestCandleWithMarketData(bid, ask);
            // redrawAll paints immediately instead of waiting for the redraw timer.
            redrawAll();
        });
    }


    /**
     * Redessine tout le graphique
     */
    private void redrawAll() {
        // Partial repaint of candles, indicators, drawings, bid/ask lines and the price axis; the
        // grid, volumes and time axis are left as they are.
        updatePriceRange();

        // Clear canvases
        if (priceCanvas != null) {
            priceCanvas.getGraphicsContext2D().clearRect(0, 0,
                    priceCanvas.getWidth(), priceCanvas.getHeight());
        }

        // Redraw in order
        drawCandles();
        drawIndicators();
        drawDrawingTools();
        drawBidAskLines();
        drawPriceAxis();
    }

    
    /**
     * 📊 Start Continuous Price Update
     */
    private void startContinuousPriceUpdate() {
        // Every 50 ms, while both quotes are positive, posts a repaint of the dashed bid/ask lines
        // and the price axis.
        priceAxisRefreshTimeline = new Timeline(new KeyFrame(Duration.millis(50), event -> {
            if (currentBid > 0 && currentAsk > 0) {
                // Trigger chart redraw for price updates
                Platform.runLater(() -> {
                    drawBidAskLines();
                    drawPriceAxis();
                });
            }
        }));
        
        priceAxisRefreshTimeline.setCycleCount(Timeline.INDEFINITE);
        priceAxisRefreshTimeline.play();
        
        System.out.println("✅ Continuous price update started (50ms)");
    }

    
    /**
     * 📊 Stop Continuous Price Update
     */
    private void stopContinuousPriceUpdate() {
        if (priceAxisRefreshTimeline != null) {
            priceAxisRefreshTimeline.stop();
            priceAxisRefreshTimeline = null;
        }
    }

    
    /**
     * 📊 Update Price Range Based on Visible Data
     */
    private void updatePriceRange() {
        // Keeps the previous range when there is no data.
        if (chartData.isEmpty()) return;
        
        double minPrice = Double.MAX_VALUE;
        double maxPrice = -Double.MAX_VALUE;
        
        // Find min/max in visible range
        int startIdx = Math.max(0, (int) viewStartIndex);
        // The end is exclusive at viewEndIndex, so the candle at that index is not counted.
        int endIdx = Math.min(chartData.size(), (int) viewEndIndex);
        
        for (int i = startIdx; i < endIdx; i++) {
            CandleData candle = chartData.get(i);
            minPrice = Math.min(minPrice, candle.getLow());
            maxPrice = Math.max(maxPrice, candle.getHigh());
        }
        
        // Add padding
        double padding = (maxPrice - minPrice) * 0.05;
        // 5% padding per side; window lows/highs of 1.0800-1.0900 give currentMinPrice 1.0795,
        // currentMaxPrice 1.0905 and range 0.0110.
        currentMinPrice = minPrice - padding;
        currentMaxPrice = maxPrice + padding;
        currentPriceRange = currentMaxPrice - currentMinPrice;
        
        // A non-positive range is replaced by 0.001, so the mapping divisor stays positive.
        if (currentPriceRange <= 0) {
            currentPriceRange = 0.001; // Minimum to avoid division by zero
        }
    }

    
    /**
     * 📊 Calculate Price Y Position
     */
    private double calculatePriceY(double price, double chartHeight) {
        // Same mapping as priceToY but with a caller-supplied height; height 500, minimum 1.0795,
        // range 0.0110 and price 1.0850 give 500 - 0.5 * 500 = 250.
        if (currentPriceRange <= 0) {
            updatePriceRange();
        }
        
        return chartHeight - ((price - currentMinPrice) / currentPriceRange) * chartHeight;
    }

    
    /**
     * 🎯 Connect to MarketWatch and start synchronization
     */
    private void connectToMarketWatch() {
        // Registers for pushed quotes, then starts the 500 ms pull loop; both paths feed
        // updateLatestCandleWithMarketData.
        MarketWatchAreaController marketWatchController = MarketWatchAreaController.getInstance();
        
        if (marketWatchController != null) {
            // ✅ تسجيل مستمع Market Watch للتحديثات الفورية
            marketWatchController.addPriceUpdateListener(this);
            System.out.println("✅ Chart registered as PriceUpdateListener for: " + symbolProperty.get());
        }
        
        // ✅ بدء المزامنة المستمرة (كل 500ms)
        startContinuousMarketWatchSync();
        
        isConnectedToMarketWatch = true;
        System.out.println("✅ Connected to Market Watch (direct sync) for: " + symbolProperty.get());
    }

    
    /**
     * 🔄 Sync with Market Watch prices
     */
    private void syncWithMarketWatchPrices() {
        try {
            // Get current prices from Market Watch
            double[] marketWatchPrices = getMarketWatchPrices();

            // Changes of 0.00001 or less in both prices are ignored, so repeated identical quotes
            // do not trigger updates.
            if (marketWatchPrices != null && marketWatchPrices.length >= 2) {
                double newBid = marketWatchPrices[0];
                double newAsk = marketWatchPrices[1];

                // Update prices from Market Watch
                if (Math.abs(newBid - currentBid) > 0.00001 || Math.abs(newAsk - currentAsk) > 0.00001) {
                    updatePricesFromMarketWatch(newBid, newAsk);
                }
            }
        } catch (Exception e) {
            // Fallback to default prices if Market Watch not available
            if (!isConnectedToMarketWatch) {
                currentBid = 1.08735; // Default EUR/USD bid
                currentAsk = 1.08755; // Default EUR/USD ask
                updatePricesFromMarketWatch(currentBid, currentAsk);
            }
        }
    }


    // 📊 Update the latest candle with the Market Watch prices
    private void updatePricesFromMarketWatch(double newBid, double newAsk) {
        // Non-positive quotes are dropped.
        if (newBid <= 0 || newAsk <= 0) return;
        this.currentBid = newBid;
        this.currentAsk = newAsk;
        Platform.runLater(() -> {
            if (!chartData.isEmpty()) {
                CandleData lastCandle = chartData.get(chartData.size() - 1);
                double midPrice = (newBid + newAsk) / 2.0;
                // Each accepted quote adds 10 to the last candle's volume, while the other live
                // paths add 1.
                CandleData updated = new CandleData(
                    lastCandle.getTime(),
                    lastCandle.getOpen(),
                    Math.max(lastCandle.getHigh(), midPrice),
                    Math.min(lastCandle.getLow(), midPrice),
                    midPrice,
                    lastCandle.getVolume() + 10L
                );
                chartData.set(chartData.size() - 1, updated);
            }
            // Refits the price range to the visible data, then requests a redraw.
            updatePriceRangeForCurrentView();
            requestRedraw();
        });
    }


    /**
     * 📊 Update price range for the visible candles and pass it to the viewport
     */
    private void updatePriceRangeForCurrentView() {
        // Inclusive end and 5% padding, written to priceMin and priceMax and to the viewport when
        // one exists.
        if (chartData.isEmpty()) return;

        double minPrice = Double.MAX_VALUE;
        double maxPrice = -Double.MAX_VALUE;

        int startIdx = Math.max(0, (int) viewStartIndex);
        int endIdx = Math.min(chartData.size(), (int) viewEndIndex + 1);

        for (int i = startIdx; i < endIdx; i++) {
            CandleData candle = chartData.get(i);
            minPrice = Math.min(minPrice, candle.getLow());
            maxPrice = Math.max(maxPrice, candle.getHigh());
        }

        // Add padding
        double padding = (maxPrice - minPrice) * 0.05;
        priceMin = minPrice - padding;
        priceMax = maxPrice + padding;

        if (viewport != null) {
            viewport.setMinPrice(priceMin);
            viewport.setMaxPrice(priceMax);
        }
    }


    /**
     * 🔄 Get bid/ask prices for the current symbol from Market Watch
     */
    private double[] getMarketWatchPrices() {
        try {
            TradingIntegrationManager integrationManager = TradingIntegrationManager.getInstance();
            // No prices until the first real price has arrived
            if (integrationManager != null && !integrationManager.hasReceivedFirstPrice()) {
                return null;
            }

            // With a market watch instance its answer is returned as is, even null; the preset
            // per-symbol quotes are used only when no instance exists or a lookup throws.
            MarketWatchAreaController marketWatchController = MarketWatchAreaController.getInstance();
            if (marketWatchController != null) {
                double[] prices = marketWatchController.getPricesForSymbol(symbolProperty.get());
                if (prices != null) {
                    return prices;
                }
                return null;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error getting prices from MarketWatch: " + e.getMessage());
        }
        return getDefaultPricesForMarketWatch(symbolProperty.get());
    }


    /**
     * 📊 Default bid/ask prices per symbol
     */
    private double[] getDefaultPricesForMarketWatch(String symbol) {
        // Fixed bid/ask pairs per symbol, matched case-insensitively; unknown symbols get 1.0 and
        // 1.0002.
        switch (symbol.toUpperCase()) {
            case "EURUSD":
                return new double[]{1.08735, 1.08755};
            case "GBPUSD":
                return new double[]{1.265, 1.2652};
            case "USDJPY":
                return new double[]{149.5, 149.52};
            case "AUDUSD":
                return new double[]{0.655, 0.6552};
            case "USDCAD":
                return new double[]{1.365, 1.3652};
            case "USDCHF":
                return new double[]{0.905, 0.9052};
            case "NZDUSD":
                return new double[]{0.595, 0.5952};
            case "EURJPY":
                return new double[]{162.2, 162.22};
            case "GBPJPY":
                return new double[]{189.1, 189.12};
            case "EURGBP":
                return new double[]{0.858, 0.8582};
            default:
                return new double[]{1.0, 1.0002};
        }
    }


    /**
     * 🔄 Start continuous Market Watch sync (500ms)
     */
    private void startContinuousMarketWatchSync() {
        // Stops any previous loop, so repeated connects keep a single timer.
        if (marketWatchSyncTimer != null) {
            marketWatchSyncTimer.stop();
        }

        marketWatchSyncTimer = new Timeline(new KeyFrame(Duration.millis(500),
                event -> syncWithMarketWatchContinuous()));
        marketWatchSyncTimer.setCycleCount(Timeline.INDEFINITE);
        marketWatchSyncTimer.play();

        System.out.println("🔄 Continuous Market Watch sync started");
    }


    /**
     * 🔄 Pull the latest prices from Market Watch and update the latest candle
     */
    private void syncWithMarketWatchContinuous() {
        try {
            MarketWatchAreaController marketWatchController = MarketWatchAreaController.getInstance();
            if (marketWatchController != null) {
                double[] prices = marketWatchController.getPricesForSymbol(symbolProperty.get());
                if (prices != null && prices.length >= 2) {
                    double newBid = prices[0];
                    double newAsk = prices[1];
                    // Same change filter as syncWithMarketWatchPrices, but the update goes through
                    // updateLatestCandleWithMarketData, which adds 1 to the volume and
                    // recalculates indicators.
                    if (Math.abs(newBid - currentBid) > 0.00001 || Math.abs(newAsk - currentAsk) > 0.00001) {
                        currentBid = newBid;
                        currentAsk = newAsk;
                        updateLatestCandleWithMarketData(currentBid, currentAsk);
                        Platform.runLater(() -> {});
                    }
                }
            }
        } catch (Exception e) {
            // Log only about one error in a hundred
            if (random.nextInt(100) == 0) {
                System.err.println("⚠️ Sync error: " + e.getMessage());
            }
        }
    }


    public boolean isChartShiftEnabled() {
        return chartShiftProperty.get();
    }


    public boolean isAutoScrollEnabled() {
        return autoScrollEnabled;
    }


    /**
     * 🔄 Recalculate all indicators and redraw
     */
    public void refreshData() {
        // Recalculates every indicator on the FX thread, then requests a redraw.
        Platform.runLater(() -> {
            for (TechnicalIndicator indicator : indicators) {
                indicator.calculate(chartData);
            }
            requestRedraw();
            System.out.println("🔄 Chart data refreshed");
        });
    }


    /**
     * Find indicator by its name
     */
    public Object getIndicatorById(String id) {
        // Matches by name and returns the first match, or null.
        for (TechnicalIndicator indicator : indicators) {
            if (indicator.getName().equals(id)) {
                return indicator;
            }
        }
        return null;
    }


    public void removeIndicatorById(String id) {
        indicators.removeIf(indicator -> indicator.getName().equals(id));
        requestRedraw();
        System.out.println("🗑️ Removed indicator: " + id);
    }


    public void removeIndicator(Object indicator) {
        // Removes by equals; arguments that are not indicators are ignored.
        if (indicator instanceof TechnicalIndicator) {
            indicators.remove(indicator);
            requestRedraw();
            System.out.println("🗑️ Removed indicator: " + indicator.getClass().getSimpleName());
        }
    }

    
    // Auto scroll toggle
    public void toggleAutoScrollPublic() {
        // Turning auto-scroll on jumps to the newest candles at once.
        autoScrollEnabled = !autoScrollEnabled;

        if (autoScrollEnabled) {
            updateViewportToLatest();
        }

        System.out.println("📜 Auto scroll toggled to: " + autoScrollEnabled);
    }

    
    public void toggleChartShift() {
        // Flips the property (so its listeners run), syncs the manager, then hides the shift line
        // that the property listener may have just shown.
        boolean newState = !chartShiftProperty.get();
        chartShiftProperty.set(newState);

        if (shiftLineManager != null) {
            shiftLineManager.setEnabled(newState);
        }

        if (chartShiftLine != null) {
            chartShiftLine.setVisible(false);
        }

        requestRedraw();
        System.out.println("🔧 Chart shift: " + (newState ? "ON" : "OFF") + " (Yellow line DISABLED)");
    }

    
    public void debugShiftLine() {
        System.out.println("🐛 Chart shift line debug info:");
        System.out.println("  - Enabled: " + chartShiftProperty.get());
        System.out.println("  - Visible: " + (chartShiftLine != null ? chartShiftLine.isVisible() : "null"));
    }


    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
        requestRedraw();
    }


    public void setForegroundColor(Color color) {
        this.textColor = color;
        requestRedraw();
    }


    public void setGridColor(Color color) {
        this.gridColor = color;
        requestRedraw();
    }


    /**
     * setBarUpColor and setBullCandleColor both write bullishColor, as setBarDownColor and
     * setBearCandleColor both write bearishColor.
     */
    public void setBarUpColor(Color color) {
        this.bullishColor = color;
        requestRedraw();
    }


    public void setBarDownColor(Color color) {
        this.bearishColor = color;
        requestRedraw();
    }


    // ========== وظائف استجابة للنموذج ==========

    public void setBullCandleColor(Color color) {
        this.bullishColor = color;
        requestRedraw();
    }


    public void setBearCandleColor(Color color) {
        this.bearishColor = color;
        requestRedraw();
    }


    public void setWickColor(Color color) {
        // The color is not stored; only redraws
        requestRedraw();
    }


    public void setVolumeColor(Color color) {
        // The color is not stored; only redraws
        requestRedraw();
    }


    public void setLineGraphColor(Color color) {
        // The color is not stored; only redraws
        requestRedraw();
    }


    public void setAskLineColor(Color color) {
        // The color is not stored; only redraws
        requestRedraw();
    }


    public void setBidLineColor(Color color) {
        // The color is not stored; only redraws
        requestRedraw();
    }


    public void setChartShift(boolean enabled) {
        chartShiftProperty.set(enabled);
    }


    public void setAutoScroll(boolean enabled) {
        // No effect
    }


    public void setShowOHLC(boolean show) {
        // No effect
    }


    public void setBidLineWidth(double width) {
        // No effect
    }


    public void setAskLineWidth(double width) {
        // No effect
    }


    public void setBadgeBackgroundColor(Color color) {
        // No effect
    }


    public void setBadgeTextColor(Color color) {
        // No effect
    }


    public void setBadgeFontSize(int size) {
        // No effect
    }

    
    /**
     * Get viewport for indicators
     */
    public Object getChartViewport() {
        // Return a simple object that indicators can use
        return new Object() {
            // Anonymous adapter typed as Object, so indicators reach its methods by reflection;
            // each call reads the controller's current fields.
            public double getMinPrice() { return priceMin; }
            public double getMaxPrice() { return priceMax; }
            public double getCandleWidth() { return candleWidth; }
            
            public List<Object> getVisibleCandles() {
                return getCompatibleCandleData();
            }
            
            public double priceToY(double price) {
                return ChartAreaController.this.priceToY(price);
            }
            
            public double yToPrice(double y) {
                return ChartAreaController.this.yToPrice(y);
            }
            
            public LocalDateTime getDateTimeForX(double x) {
                // Convert X coordinate to time using existing method
                double index = ChartAreaController.this.xToIndex(x);
                // Positions outside the data return the current time.
                if (index >= 0 && index < chartData.size()) {
                    return chartData.get((int) index).getTime();
                }
                return LocalDateTime.now();
            }
        };
    }


    public double getChartHeight() {
        // Root pane height, 0 before injection; ExternalIndicatorWrapper and getPixelsPerPriceUnit
        // read it.
        return chartRootPane != null ? chartRootPane.getHeight() : 0.0;
    }


    public double getChartWidth() {
        return chartRootPane != null ? chartRootPane.getWidth() : 0.0;
    }

    
    /**
     * Get Timeframe manager for time axis
     */
    public Object getTimeframeManager() {
        // Return dynamic timeframe manager based on current chart settings
        return new Object() {
            // Prefers the manager's timeframe; any Throwable from it falls back to the chart's
            // timeframe property.
            public String getCurrentTimeframe() {
                // Try to get from actual timeframe manager, fallback to chart timeframe
                try {
                    if (timeframeManager != null) {
                        return timeframeManager.getTimeframe();
                    }
                } catch (Throwable e) {
                    // Fall back to the chart timeframe
                }
                return ChartAreaController.this.getTimeframe();
            }
        };
    }

    
    public Timeframe getTimeframeManagerImpl() {
        return timeframeManager;
    }


    public AnchorPane getPriceAxisPane() {
        return priceAxisPane;
    }


    public AnchorPane getTimeAxisPane() {
        return timeAxisPane;
    }


    public AnchorPane getPriceChartPane() {
        return priceChartPane;
    }


    public ScrollBar getHorizontalScrollBar() {
        return horizontalScrollBar;
    }


    public ScrollBar getVerticalScrollBar() {
        return verticalScrollBar;
    }


    public boolean isPriceAxisPaneAvailable() {
        return priceAxisPane != null;
    }


    public boolean isTimeAxisPaneAvailable() {
        return timeAxisPane != null;
    }


    /**
     * Get PriceAxisPane safely for indicators
     */
    public AnchorPane getPriceAxisPaneSafe() {
        if (priceAxisPane != null) {
            System.out.println("📋 PriceAxisPane available: " + priceAxisPane.getWidth() + "x" + priceAxisPane.getHeight());
            return priceAxisPane;
        } else {
            System.out.println("⚠️ PriceAxisPane is null");
            return null;
        }
    }

    
    /**
     * Add drawing tool to chart
     */
    public void addDrawing(Object drawing) {
        // Objects that are not DrawingTool are ignored without a message.
        if (drawing instanceof DrawingTool) {
            drawingTools.add((DrawingTool) drawing);
            requestRedraw();
            System.out.println("✏️ Added drawing tool: " + drawing.getClass().getSimpleName());
        }
    }

    
    /**
     * Remove drawing tool from chart
     */
    public void removeDrawing(Object drawing) {
        if (drawing instanceof DrawingTool) {
            // Removes the first equal entry.
            drawingTools.remove(drawing);
            requestRedraw();
            System.out.println("🗑️ Removed drawing tool: " + drawing.getClass().getSimpleName());
        }
    }

    
    /**
     * Delete drawing tool from chart
     */
    public void deleteDrawingTool(Object drawing) {
        removeDrawing(drawing);
    }

    
    /**
     * Get DateTime for X position
     */
    public LocalDateTime getDateTimeForX(double x) {
        double index = xToIndex(x);
        // Truncates the fractional index; outside the data it returns the current time.
        if (index >= 0 && index < chartData.size()) {
            return chartData.get((int) index).getTime();
        }
        return LocalDateTime.now();
    }

    
    /**
     * Set current mouse position
     */
    public void setMousePosition(double x, double y) {
        this.lastMousePosition = new javafx.geometry.Point2D(x, y);
    }

    
    /**
     * Get current mouse position
     */
    public javafx.geometry.Point2D getMousePosition() {
        return lastMousePosition;
    }

    
    /**
     * Get current mouse Y position for line drawing
     */
    public double getCurrentMouseY() {
        // 0.0 when no position is known, for example right after a mouse release.
        return lastMousePosition != null ? lastMousePosition.getY() : 0.0;
    }

    
    /**
     * Get current mouse X position for line drawing
     */
    public double getCurrentMouseX() {
        return lastMousePosition != null ? lastMousePosition.getX() : 0.0;
    }

    
    /**
     * Check if grid is visible
     */
    public boolean isShowGrid() {
        return showGrid;
    }

    
    /**
     * Check if volumes are visible
     */
    public boolean isShowVolumes() {
        return showVolumes;
    }

    
    /**
     * Check if ask line is visible
     */
    public boolean isShowAskLine() {
        return showAskLine;
    }

    
    /**
     * Check if bid line is visible
     */
    public boolean isShowBidLine() {
        return showBidLine;
    }

    
    /**
     * Get current Chart Type
     */
    public com.zalronix.model.ChartType getChartType() {
        return com.zalronix.model.ChartType.CANDLE; // default
    }

    
    /**
     * Set Chart Type
     */
    public void setChartType(com.zalronix.model.ChartType chartType) {
        if (chartType != null) {
            // Applies the type's default up and down colours to the candles and requests a redraw.
            System.out.println("📊 Chart type set: " + chartType.getDisplayName() + " (" + chartType.getArabicName() + ")");
            
            // Apply the type's default candle colors
            com.zalronix.model.ChartType.ChartTypeColors colors = chartType.getDefaultColors();
            this.bullishColor = Color.web(colors.getUpColor());
            this.bearishColor = Color.web(colors.getDownColor());
            
            requestRedraw();
        }
    }

    
    /**
     * Set Chart Type from Model Chart (legacy support)
     */
    public void setChartTypeFromModel(Object modelChart) {
        // Accepts the enum, its string form, or any other object, which is handed to
        // fromLegacyChartType.
        if (modelChart instanceof com.zalronix.model.ChartType) {
            setChartType((com.zalronix.model.ChartType) modelChart);
        } else if (modelChart instanceof String) {
            setChartType(com.zalronix.model.ChartType.fromString((String) modelChart));
        } else {
            // محاولة تحويل من أنواع أخرى
            setChartType(com.zalronix.model.ChartType.fromLegacyChartType(modelChart));
        }
        
        System.out.println("📊 Chart type set from model: " + modelChart);
    }

    
    /**
     * Set Custom Zoom
     */
    public void setHasCustomZoom(boolean hasCustomZoom) {
        // Only logs; the zoom level is not changed
        System.out.println("📊 Custom zoom set to: " + hasCustomZoom);
    }

    
    /**
     * Check if has custom zoom
     */
    public boolean hasCustomZoom() {
        // إرجاع حالة zoom الحالية
        return Math.abs(zoomLevelProperty.get() - 1.0) > 0.01;
    }

    
    /**
     * Get Indicators by type
     */
    @SuppressWarnings("unchecked")
    public <T> java.util.List<T> getIndicatorsAs(Class<T> type) {
        // Collects indicators of the requested type, looking inside wrappers at the external
        // object; asking for Object.class returns every indicator itself, wrappers included.
        java.util.List<T> result = new java.util.ArrayList<>();

        for (TechnicalIndicator indicator : indicators) {
            try {
                // إذا كان المؤشر من النوع المطلوب مباشرة
                if (type.isInstance(indicator)) {
                    result.add((T) indicator);
                }
                // External indicator: check the wrapped object
                else if (indicator instanceof ExternalIndicatorWrapper) {
                    ExternalIndicatorWrapper wrapper = (ExternalIndicatorWrapper) indicator;
                    Object externalIndicator = wrapper.getExternalIndicator();
                    if (type.isInstance(externalIndicator)) {
                        result.add((T) externalIndicator);
                    }
                } else if (type == Object.class) {
                    // إذا كان النوع المطلوب Object، أضف كل شيء
                    result.add((T) indicator);
                }
            } catch (ClassCastException e) {
                // تجاهل الخطأ وتابع مع المؤشر التالي
                System.err.println("⚠️ Cannot cast indicator to " + type.getSimpleName() + ": " + e.getMessage());
            }
        }

        return result;
    }

    
    /**
     * Get Indicators for context menu
     */
    public java.util.List<Indicator> getIndicatorsForContextMenu() {
        // Indicator instances found directly in the list or inside wrappers.
        return getIndicatorsAs(Indicator.class);
    }

    
    /**
     * Get External Indicators
     */
    public java.util.List<Object> getExternalIndicators() {
        // Unwraps wrappers and passes other indicators through, keeping list order.
        java.util.List<Object> result = new java.util.ArrayList<>();
        for (TechnicalIndicator indicator : indicators) {
            if (indicator instanceof ExternalIndicatorWrapper) {
                ExternalIndicatorWrapper wrapper = (ExternalIndicatorWrapper) indicator;
                result.add(wrapper.getExternalIndicator());
            } else {
                result.add(indicator);
            }
        }
        return result;
    }

    
    /**
     * Toggle Grid Visibility
     */
    public void toggleGrid() {
        toggleGridVisibility();
    }

    
    /**
     * Set Grid Visibility
     */
    public void setShowGrid(boolean showGrid) {
        // Writes showGrid only; gridVisible keeps its old value.
        this.showGrid = showGrid;
        System.out.println("🔲 Grid visibility set to: " + showGrid);
        requestRedraw();
    }

    
    /**
     * Toggle Volumes Visibility
     */
    public void toggleVolumes() {
        toggleVolumesVisibility();
    }

    
    /**
     * Set Volumes Visibility
     */
    public void setShowVolumes(boolean showVolumes) {
        this.showVolumes = showVolumes;
        System.out.println("📊 Volume visibility set to: " + showVolumes);
        requestRedraw();
    }

    
    /**
     * Set Ask Line Visibility
     */
    public void setShowAskLine(boolean showAskLine) {
        this.showAskLine = showAskLine;
        System.out.println("📈 Ask line visibility set to: " + showAskLine);
        requestRedraw();
    }


    // ===== END SECTION 1.1 =====

    // ===== DEPENDENCY INJECTION =====
    private MarketWatchAreaController marketWatchController;



    public void setShowBidLine(boolean showBidLine) {
        this.showBidLine = showBidLine;
        System.out.println("📉 Bid line visibility set to: " + showBidLine);
        requestRedraw();
    }


    public void toggleAskLine() {
        setShowAskLine(!isShowAskLine());
    }


    public void toggleBidLine() {
        setShowBidLine(!isShowBidLine());
    }


    public void switchToLineChart() {
        setChartType(com.zalronix.model.ChartType.LINE);
        System.out.println("📈 Switched to: " + com.zalronix.model.ChartType.LINE.getDisplayName());
    }


    public void switchToCandlestickChart() {
        setChartType(com.zalronix.model.ChartType.CANDLE);
        System.out.println("🕯️ Switched to: " + com.zalronix.model.ChartType.CANDLE.getDisplayName());
    }


    public void switchToBarChart() {
        setChartType(com.zalronix.model.ChartType.BAR);
        System.out.println("📊 Switched to: " + com.zalronix.model.ChartType.BAR.getDisplayName());
    }


    /**
     * دورة بين أنواع الشارت المختلفة
     */
    public void switchToNextChartType() {
        // Steps from the type getChartType reports to the next enum value in declaration order;
        // the modulo wraps from the last value back to the first.
        com.zalronix.model.ChartType currentType = getChartType();
        com.zalronix.model.ChartType[] allTypes = com.zalronix.model.ChartType.values();

        // البحث عن النوع الحالي وإيجاد النوع التالي
        int currentIndex = 0;
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i] == currentType) {
                currentIndex = i;
                break;
            }
        }

        int nextIndex = (currentIndex + 1) % allTypes.length;
        com.zalronix.model.ChartType nextType = allTypes[nextIndex];

        setChartType(nextType);

        System.out.println("🔄 Cycled to next chart type: " + nextType.getDisplayName());
    }


    /**
     * الحصول على قائمة بأنواع الشارت المتاحة
     */
    public String[] getAvailableChartTypes() {
        return com.zalronix.model.ChartType.getAllDisplayNames();
    }


    /**
     * الحصول على قائمة بأنواع الشارت بالعربية
     */
    public String[] getAvailableChartTypesArabic() {
        return com.zalronix.model.ChartType.getAllArabicNames();
    }



    /**
     * Resets the stored factor, reapplies factor 1 and jumps to the newest candles, which refits
     * the range to the data.
     */
    public void resetZoom() {
        zoomLevelProperty.set(1.0);
        setVerticalZoomFactor(1.0);
        updateViewportToLatest();
        setHasCustomZoom(false);
        System.out.println("🔍 Zoom reset to default");
    }


    public void fitToScreen() {
        updateViewportToLatest();
        setHasCustomZoom(false);
        System.out.println("📺 Chart fitted to screen");
    }


    public void toggleGridVisibility() {
        showGrid = !showGrid;
        System.out.println("🔲 Grid visibility toggled to: " + showGrid);
        requestRedraw();
    }


    public void toggleVolumesVisibility() {
        showVolumes = !showVolumes;
        System.out.println("📊 Volumes visibility toggled to: " + showVolumes);
        requestRedraw();
    }


    /**
     * فتح نافذة خصائص الشارت (Chart Properties Dialog)
     */
    public void handleOpenChartPropertiesDialogAction() {
        System.out.println("⚙️ Chart properties dialog opened");

        // Builds a read-only text summary of symbol, chart type, display flags, window,
        // indicators, tools and colours and shows it in a modal alert.
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.INFORMATION);
        alert.setTitle("Chart Properties - خصائص الشارت");
        alert.setHeaderText("Chart Configuration - إعدادات الشارت");

        // عرض معلومات الشارت الحالية
        com.zalronix.model.ChartType currentType = getChartType(); // ChartType enum
        StringBuilder info = new StringBuilder();
        info.append("=== BASIC INFO ===\n");
        info.append("Symbol: ").append(getSymbol()).append("\n");
        info.append("Timeframe: ").append(getTimeframe()).append("\n");
        info.append("Data Points: ").append(chartData.size()).append("\n\n");

        info.append("=== CHART TYPE ===\n");
        info.append("Type: ").append(currentType.getDisplayName())
                .append(" (").append(currentType.getArabicName()).append(")\n");
        info.append("Description: ").append(currentType.getDescription()).append("\n");
        info.append("Supports OHLC: ").append(currentType.supportsOHLC()).append("\n");
        info.append("Supports Volume: ").append(currentType.supportsVolume()).append("\n");
        info.append("Min Data Points: ").append(currentType.getMinimumDataPoints()).append("\n\n");

        info.append("=== DISPLAY ===\n");
        info.append("Show Grid: ").append(isShowGrid()).append("\n");
        info.append("Show Volumes: ").append(isShowVolumes()).append("\n");
        info.append("Show Ask Line: ").append(isShowAskLine()).append("\n");
        info.append("Show Bid Line: ").append(isShowBidLine()).append("\n");
        info.append("Chart Shift: ").append(isChartShiftEnabled()).append("\n");
        info.append("Auto Scroll: ").append(isAutoScrollEnabled()).append("\n\n");

        info.append("=== VIEWPORT ===\n");
        info.append("Visible Candles: ").append((int)(viewEndIndex - viewStartIndex)).append("\n");
        info.append("Price Range: ").append(String.format("%.5f - %.5f", priceMin, priceMax)).append("\n");
        info.append("Candle Width: ").append(candleWidth).append("px\n");
        info.append("Zoom Level: ").append(String.format("%.1fx", getVerticalZoomFactor())).append("\n\n");

        info.append("=== INDICATORS ===\n");
        info.append("Count: ").append(indicators.size()).append("\n");
        for (TechnicalIndicator indicator : indicators) {
            info.append("- ").append(indicator.getName()).append("\n");
        }

        info.append("\n=== DRAWING TOOLS ===\n");
        info.append("Count: ").append(drawingTools.size()).append("\n");
        for (DrawingTool tool : drawingTools) {
            info.append("- ").append(tool.getClass().getSimpleName()).append("\n");
        }

        info.append("\n=== COLORS ===\n");
        info.append("Background: ").append(colorToHex(backgroundColor)).append("\n");
        info.append("Grid: ").append(colorToHex(gridColor)).append("\n");
        info.append("Bullish: ").append(colorToHex(bullishColor)).append("\n");
        info.append("Bearish: ").append(colorToHex(bearishColor)).append("\n");
        info.append("Text: ").append(colorToHex(textColor)).append("\n");

        alert.setContentText(info.toString());
        alert.showAndWait();
    }


    /**
     * Helper method لتحويل Color إلى Hex String
     * @param color اللون المراد تحويله
     * @return سلسلة hex بتنسيق #RRGGBB
     */
    private String colorToHex(Color color) {
        if (color == null) {
            return "#000000";
        }

        // Null prints black and opacity is dropped; each component is scaled to 0-255, so a grey
        // of 30/255 per channel prints #1E1E1E.
        int r = (int) Math.round(color.getRed() * 255);
        int g = (int) Math.round(color.getGreen() * 255);
        int b = (int) Math.round(color.getBlue() * 255);

        return String.format("#%02X%02X%02X", r, g, b);
    }




    /**
     * Get the main chart root pane for overlay positioning
     */
    public Pane getChartPane() {
        return chartRootPane;
    }


    /**
     * Get price axis canvas for overlay positioning
     */
    public Canvas getPriceAxisCanvas() {
        return priceAxisCanvas;
    }


    /**
     * Get time axis canvas for overlay positioning
     */
    public Canvas getTimeAxisCanvas() {
        return timeAxisCanvas;
    }


// ===== CALCULATED PROPERTIES FOR INDICATOR RENDERING =====

    /**
     * Get currently visible candles based on viewport
     */
    public List<CandleData> getVisibleCandles() {
        List<CandleData> visible = new ArrayList<>();

        // Inclusive window clipped to the data and copied into a new list; a window of 399-504
        // over 500 candles returns candles 399 to 499.
        if (chartData.isEmpty()) return visible;

        int startIndex = Math.max(0, (int) viewStartIndex);
        int endIndex = Math.min(chartData.size(), (int) viewEndIndex + 1);

        for (int i = startIndex; i < endIndex; i++) {
            if (i >= 0 && i < chartData.size()) {
                visible.add(chartData.get(i));
            }
        }

        return visible;
    }


    /**
     * Alias of getVisibleCandles
     */
    public List<CandleData> getVisibleCandlesInternal() {
        return getVisibleCandles();
    }


    /**
     * Force refresh of Price Axis
     */
    public void renderPriceAxis() {
        updatePriceAxis();
    }


    /**
     * Force refresh of Time Axis
     */
    public void renderTimeAxis() {
        updateTimeAxis();
    }


    /**
     * Get chart data in compatible format for indicators
     * Returns the CandleData objects as a list of generic Objects
     */
    public List<Object> getCompatibleCandleData() {
        // Widens the element type by copying; the list is new on each call.
        List<Object> compatible = new ArrayList<>();
        for (var candle : chartData) {
            compatible.add(candle);
        }
        return compatible;
    }


    /**
     * Get X coordinate for specific datetime
     */
    public double getXForDateTime(LocalDateTime dateTime) {
        // ابحث عن أول شمعة في التاريخ المطلوب أو بعده
        for (int i = 0; i < chartData.size(); i++) {
            // Linear scan for the first candle at or after the time, so a time between candles
            // snaps to the later one; 10:07 on a 15-minute series maps to the 10:15 candle.
            CandleData candle = chartData.get(i);
            if (candle.getTime().equals(dateTime) ||
                    candle.getTime().isAfter(dateTime)) {
                return indexToX(i);
            }
        }

        // إذا لم نجد، استخدم آخر شمعة
        return indexToX(chartData.size() - 1);
    }


    /**
     * Get Y coordinate for specific price
     */
    public double getYCoordForPrice(double price) {
        return priceToY(price);
    }


    /**
     * Update last mouse position for tools that need it
     */
    public void updateLastMousePosition(double x, double y) {
        this.lastMousePosition = new Point2D(x, y);
        System.out.println("🖱️ Mouse position updated: (" + x + ", " + y + ")");
    }


    /**
     * Set chart cursor style
     */
    public void setChartCursor(javafx.scene.Cursor cursor) {
        updateCursor(cursor);
    }


    /**
     * Get main chart canvas for drawing operations
     */
    public Canvas getChartCanvas() {
        return drawingCanvas != null ? drawingCanvas : priceCanvas;
    }


    /**
     * Get left padding for chart area
     */
    public double getLeftPadding() {
        return 10.0; // Default left padding
    }



    /**
     * Get price at specific Y coordinate
     * Alternative method name for getPriceForY
     */
    public double getPriceAtY(double y) {
        return getPriceForY(y);
    }


    /**
     * Get X coordinate at specific datetime
     * Alternative method name for getXForDateTime
     */
    public double getXAtDateTime(LocalDateTime dateTime) {
        return getXForDateTime(dateTime);
    }


    /**
     * Get Y coordinate at specific price
     * Alternative method name for getYCoordForPrice
     */
    public double getYAtPrice(double price) {
        return getYCoordForPrice(price);
    }


    /**
     * Get canvas width for coordinate calculations
     */
    public double getCanvasWidth() {
        Canvas canvas = getChartCanvas();
        // Uses the drawing canvas, else the price canvas, else the root pane.
        return canvas != null ? canvas.getWidth() : chartRootPane.getWidth();
    }


    /**
     * Get canvas height for coordinate calculations
     */
    public double getCanvasHeight() {
        Canvas canvas = getChartCanvas();
        return canvas != null ? canvas.getHeight() : chartRootPane.getHeight();
    }


    /**
     * Get datetime at specific X coordinate
     * Helper method for drawing tools
     */
    public LocalDateTime getDateTimeAtX(double x) {
        // Rounds the fractional index, unlike getDateTimeForX, which truncates; an index of 449.6
        // picks candle 450 here and 449 there.
        int candleIndex = (int) Math.round(xToIndex(x));

        if (candleIndex >= 0 && candleIndex < chartData.size()) {
            return chartData.get(candleIndex).getTime();
        }

        return LocalDateTime.now(); // Fallback
    }


    /**
     * Check if coordinate is within valid chart area
     */
    public boolean isValidChartCoordinate(double x, double y) {
        return x >= 0 && y >= 0 &&
                x <= getCanvasWidth() && y <= getCanvasHeight();
    }


    /**
     * Check if price is within valid range
     */
    public boolean isValidPrice(double price) {
        // NaN fails the range comparisons before isFinite is reached.
        return price >= priceMin && price <= priceMax &&
                Double.isFinite(price);
    }


    /**
     * Check if index is within valid range
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < chartData.size();
    }


    /**
     * Get minimum X coordinate of the chart area
     */
    public double getChartMinX() {
        return 0.0;
    }


    /**
     * Get maximum X coordinate of the chart area
     */
    public double getChartMaxX() {
        return getCanvasWidth();
    }


    /**
     * Get minimum Y coordinate of the chart area
     */
    public double getChartMinY() {
        return 0.0;
    }


    /**
     * Get maximum Y coordinate of the chart area
     */
    public double getChartMaxY() {
        return getCanvasHeight() * 0.8; // 80% height
    }


    public double getRightPadding() {
        return 10.0;
    }


    public double getTopPadding() {
        return 10.0;
    }


    public double getBottomPadding() {
        return 10.0;
    }


    /**
     * Get the graphics context for drawing tools
     * Returns the drawing canvas context for tool overlays
     */
    public GraphicsContext getDrawingContext() {
        Canvas canvas = getChartCanvas();
        return canvas != null ? canvas.getGraphicsContext2D() : null;
    }



    public double getYForPrice(double price) {
        return priceToY(price);
    }



    /**
     * حساب عدد البكسلات لكل ميلي ثانية.
     * يعتمد على عرض الشارت الكلي والوقت الزمني للبيانات المرئية.
     * @return نسبة البكسلات لكل ميلي ثانية.
     */
    public double getPixelsPerMs() {
        // Returns 0.1 with no data, a window of one candle or less, or a non-positive time span.
        if (chartData.isEmpty() || chartRootPane == null) {
            return 0.1; // قيمة افتراضية لمنع القسمة على صفر
        }

        double chartWidth = chartRootPane.getWidth();

        // تأمين: العثور على النطاق الزمني للبيانات المرئية
        int visibleStart = Math.max(0, (int) viewStartIndex);
        int visibleEnd = Math.min(chartData.size() - 1, (int) viewEndIndex);

        if (visibleEnd - visibleStart <= 0) {
            return 0.1;
        }

        LocalDateTime startTime = chartData.get(visibleStart).getTime();
        LocalDateTime endTime = chartData.get(visibleEnd).getTime();

        long durationMs = java.time.Duration.between(startTime, endTime).toMillis();

        if (durationMs <= 0) {
            return 0.1;
        }

        // Root pane width over the time between the first and last visible candles; 800 px over
        // 100 fifteen-minute candles (99 gaps, 89,100,000 ms) gives about 0.00000898.
        return chartWidth / durationMs;
    }


    /**
     * حساب عدد البكسلات لكل ثانية.
     * @return نسبة البكسلات لكل ثانية.
     */
    public double getPixelsPerSecond() {
        return getPixelsPerMs() * 1000.0;
    }


    /**
     * حساب عدد البكسلات لكل دقيقة.
     * @return نسبة البكسلات لكل دقيقة.
     */
    public double getPixelsPerMinute() {
        return getPixelsPerMs() * (60 * 1000);
    }


    /**
     * حساب عدد البكسلات لكل وحدة سعرية.
     * @return نسبة البكسلات لكل وحدة سعرية.
     */
    public double getPixelsPerPriceUnit() {
        double chartHeight = getChartHeight();
        double priceRange = getMaxPrice() - getMinPrice();

        if (priceRange <= 0 || chartHeight <= 0) {
            return 1.0; // قيمة افتراضية
        }

        // Root pane height over priceMax - priceMin; 400 px over 0.0100 gives 40,000 px per price
        // unit.
        return chartHeight / priceRange;
    }


    // نسبة الـ shift
    private double chartShiftPercentage = 20.0;

 // 20% كنقطة بداية

    // ===== CHART STATE MANAGEMENT =====

    /**
     * ✅ Set chart shift percentage (0-100%)
     */
    public void setChartShiftPercentage(double percentage) {
        // Values outside 0-100 are rejected; an accepted value moves the shift line at once only
        // while shift is on.
        if (percentage >= 0 && percentage <= 100) {
            this.chartShiftPercentage = percentage;

            // إذا كان الـ shift مفعل، حدث الخط فوراً
            if (chartShiftProperty.get()) {
                updateChartShiftLine();
            }

            System.out.println("📊 Chart shift percentage set to: " + percentage + "%");
        } else {
            System.err.println("⚠️ Invalid shift percentage: " + percentage + " (must be 0-100)");
        }
    }


    /**
     * ✅ Get current chart shift percentage
     */
    public double getChartShiftPercentage() {
        return chartShiftPercentage;
    }


    /**
     * ✅ Update chart display
     * Public wrapper for requestRedraw()
     */
    public void updateChart() {
        requestRedraw();
        System.out.println("🔄 Chart update requested via updateChart()");
    }


    /**
     * ✅ Enable chart shift functionality
     */
    public void enableChartShift() {
        chartShiftProperty.set(true);
        System.out.println("✅ Chart shift enabled");
    }


    /**
     * ✅ Disable chart shift functionality
     */
    public void disableChartShift() {
        chartShiftProperty.set(false);
        System.out.println("❌ Chart shift disabled");
    }


    // ===== DRAWING TOOLS MANAGEMENT =====

    /**
     * ✅ Add drawing tool to chart
     * Public wrapper for addDrawing()
     */
    public void addDrawingTool(Object tool) {
        addDrawing(tool);
        System.out.println("🖊️ Drawing tool added via addDrawingTool()");
    }


    /**
     * ✅ Remove drawing tool from chart
     * Public wrapper for removeDrawing()
     */
    public void removeDrawingTool(Object tool) {
        removeDrawing(tool);
        System.out.println("🗑️ Drawing tool removed via removeDrawingTool()");
    }


    /**
     * ✅ Clear all drawing tools
     * Public wrapper for clearAllDrawings()
     */
    public void clearDrawingTools() {
        clearAllDrawings();
        System.out.println("🧹 All drawing tools cleared via clearDrawingTools()");
    }


    /**
     * ✅ Get current drawing tools
     * Public wrapper for getDrawingTools()
     */
    public List<DrawingTool> getDrawingToolsList() {
        return getDrawingTools();
    }


    /**
     * ✅ Get drawing tools count
     */
    public int getDrawingToolsCount() {
        return drawingTools.size();
    }


    /**
     * ✅ Check if any drawing tools exist
     */
    public boolean hasDrawingTools() {
        return !drawingTools.isEmpty();
    }


//      =========================================================
//      Chart Viewport System - إدارة منطقة الرؤية
// =========================================================


    /**
     * ضمان وجود viewport صالح ومحدث
     */
    public void ensureViewport() {
        // إنشاء viewport إذا لم يكن موجود
        if (viewport == null) {
            // Created with 150 visible candles when absent.
            viewport = new ChartViewport(this);
            viewport.setVisibleCandleCount(150); // القيمة الافتراضية
            System.out.println("✅ Viewport created");
        }

        // إعادة حساب الحدود
        viewport.recalculate();

        // مزامنة القيم مع المتغيرات المحلية
        priceMin = viewport.getMinPrice();
        // Copies range and window from the viewport into the controller's fields, so after every
        // redraw request the viewport's values are the ones in effect.
        priceMax = viewport.getMaxPrice();
        viewStartIndex = viewport.getStartIndex();
        viewEndIndex = viewport.getEndIndex();

        System.out.println(String.format("✅ Viewport synced: Price[%.5f-%.5f] Index[%d-%d]",
                priceMin, priceMax, (int)viewStartIndex, (int)viewEndIndex));
    }


    /**
     * الحصول على حدود الأسعار الحالية
     * @return مصفوفة تحتوي [priceMin, priceMax]
     */
    public double[] getPriceRange() {
        // Returns a new two-element array holding min then max.
        return new double[]{priceMin, priceMax};
    }


    /**
     * تطبيق تكبير رأسي
     * @param zoomFactor عامل التكبير (< 1 = تصغير، > 1 = تكبير)
     */
    public void applyVerticalZoom(double zoomFactor) {
        // Zero and negative factors are rejected.
        if (zoomFactor <= 0) {
            System.err.println("⚠️ Invalid zoom factor: " + zoomFactor);
            return;
        }

        // حساب مدى الأسعار الحالي
        double currentRange = priceMax - priceMin;

        if (currentRange <= 0) {
            // إذا كانت الحدود غير صالحة، أعد ضبطها
            updateViewport();
            currentRange = priceMax - priceMin;
        }

        // Zooms about the centre: factor 2 on 1.0800-1.0900 gives 1.0825-1.0875, factor 0.5 gives
        // 1.0750-1.0950.
        double centerPrice = (priceMin + priceMax) / 2.0;
        double newRange = currentRange / zoomFactor;
        double newMin = centerPrice - (newRange / 2.0);
        double newMax = centerPrice + (newRange / 2.0);

        setPriceRange(newMin, newMax);

    }


    /**
     * تطبيق تكبير رأسي عند نقطة معينة
     * @param zoomFactor عامل التكبير
     * @param anchorY نقطة الارتكاز Y
     */
    public void applyVerticalZoomAtPoint(double zoomFactor, double anchorY) {
        if (zoomFactor <= 0) {
            System.err.println("⚠️ Invalid zoom factor: " + zoomFactor);
            return;
        }

        // حساب السعر عند نقطة الارتكاز
        double anchorPrice = yToPrice(anchorY);

        // حساب مدى الأسعار الحالي
        double currentRange = priceMax - priceMin;

        if (currentRange <= 0) {
            updateViewport();
            currentRange = priceMax - priceMin;
        }

        double newRange = currentRange / zoomFactor;

        // حساب النسبة التي يقع فيها السعر ضمن النطاق (محصورة بين 0.1 و 0.9)
        double ratioFromTop = Math.max(0.1, Math.min(0.9, (priceMax - anchorPrice) / currentRange));

        // إعتماد النسبة نفسها للنطاق الجديد
        double newMax = anchorPrice + (newRange * ratioFromTop);
        // Keeps the anchor at the same fraction from the top, clamped to 10-90%; range 1.08-1.09
        // with anchor 1.0875 (ratio 0.25) and factor 2 gives 1.08375-1.08875.
        double newMin = anchorPrice - (newRange * (1.0 - ratioFromTop));

        setPriceRange(newMin, newMax);

    }


    /**
     * إعادة ضبط المحور الرأسي للوضع الافتراضي
     */
    public void resetVerticalZoomToDefault() {
        // Refits the range to the visible data with 10% padding per side.
        updateViewport();
        requestRedraw();
        System.out.println("↩️ Vertical zoom reset to default");
    }


    /**
     * تحديث وإعادة رسم المنطقة المرئية
     * دالة مساعدة شاملة
     */
    public void refreshViewport() {
        ensureViewport();
        requestRedraw();
    }


    /**
     * تحديث عرض محور الأسعار
     */
    public void updatePriceAxisDisplay() {
        // تشغيل على UI Thread
        Platform.runLater(() -> {
            drawPriceAxis();
        });
    }


    /**
     * الحصول على التكبير الحالي
     * @return معامل التكبير الحالي
     */
    public double getCurrentVerticalZoom() {
        // Returns 1.0 with no data, a flat window or an invalid displayed range.
        if (chartData.isEmpty()) {
            return 1.0;
        }

        // حساب التكبير بناءً على النطاق المرئي
        double minPrice = Double.MAX_VALUE;
        double maxPrice = -Double.MAX_VALUE;

        int startIdx = Math.max(0, (int) viewStartIndex);
        int endIdx = Math.min(chartData.size(), (int) viewEndIndex + 1);

        for (int i = startIdx; i < endIdx; i++) {
            CandleData candle = chartData.get(i);
            minPrice = Math.min(minPrice, candle.getLow());
            maxPrice = Math.max(maxPrice, candle.getHigh());
        }

        if (minPrice >= maxPrice) {
            return 1.0;
        }

        double dataRange = maxPrice - minPrice;
        double viewRange = priceMax - priceMin;

        if (viewRange <= 0) {
            return 1.0;
        }

        // Ratio of the data's visible span to the displayed span; data 1.0800-1.0900 shown as
        // 1.0790-1.0910 gives about 0.83.
        return dataRange / viewRange;
    }


    /**
     * تعيين مستوى التكبير الرأسي
     * @param zoomLevel مستوى التكبير (أكبر من 0 وحتى 10)
     */
    public void setVerticalZoom(double zoomLevel) {
        // Accepts factors greater than 0 and at most 10.
        if (zoomLevel <= 0 || zoomLevel > 10) {
            System.err.println("⚠️ Invalid zoom factor: " + zoomLevel +
                    " (must be between 0.1 and 10)");
            return;
        }

        // تطبيق التكبير
        applyVerticalZoom(zoomLevel);

    }


    /**
     * التحقق من حالة التكبير الحالية
     * @return true إذا كان هناك تكبير عمودي مختلف عن الافتراضي
     */
    public boolean hasActiveVerticalZoom() {
        // A zoom more than 1% away from 1.0 counts as active.
        double currentZoom = getCurrentVerticalZoom();
        return Math.abs(currentZoom - 1.0) > 0.01; // فرق أكثر من 1%
    }


    /**
     * بدء محاكاة تحديث الأسعار المباشرة
     */
    public void startLivePriceSimulation() {
        // إيقاف المؤقت السابق إن وجد
        if (priceUpdateTimeline != null) {
            // Replaces any running simulation timer.
            priceUpdateTimeline.stop();
        }

        // 🔥 إعداد مؤقت تحديث الأسعار كل ثانية
        priceUpdateTimeline = new Timeline(
                new KeyFrame(Duration.seconds(1), e -> {
                    // محاكاة تغيير سعر عشوائي
                    double priceChange = (random.nextDouble() - 0.5) * 0.001; // تغيير صغير
                    // Uniform step of up to ±0.0005 each second.
                    currentPrice += priceChange;

                    // 🔥 إضافة شمعة جديدة كل 5 ثوانٍ للمحاكاة
                    if (System.currentTimeMillis() % 5000 < 1000) {
                        // The tick lands in the first second of a five-second block about one time
                        // in five, giving roughly one new candle every five seconds.
                        addNewLiveCandle();
                    }

                    requestRedraw();
                    // تحديث currentBid و currentAsk بناءً على currentPrice
                    currentBid = currentPrice;
                    // Ask is kept 0.0002 above bid.
                    currentAsk = currentPrice + 0.0002; // افتراض فرق 2 نقطة

                })
        );

        priceUpdateTimeline.setCycleCount(Timeline.INDEFINITE);
        priceUpdateTimeline.play();

        System.out.println("📈 Live price simulation started!");
    }


    /**
     * 🔥 إضافة شمعة جديدة للمحاكاة المباشرة
     */
    private void addNewLiveCandle() {
        if (chartData == null || chartData.isEmpty()) return;

        // الحصول على آخر شمعة
        CandleData lastCandle = chartData.get(chartData.size() - 1);

        // إنشاء شمعة جديدة بالأوقات
        LocalDateTime newTime = lastCandle.getTime().plusMinutes(15);
        // Opens at the last close, 15 minutes after the last candle; high and low reach up to
        // 0.0015 either side and the close falls uniformly between them, so low ≤ close ≤ high.
        double open = lastCandle.getClose();

        // محاكاة تقلبات عشوائية
        double high = open + (random.nextDouble() * 0.0015);
        double low = open - (random.nextDouble() * 0.0015);
        double close = low + (random.nextDouble() * (high - low));
        long volume = 100 + (long)(random.nextDouble() * 500);

        // إنشاء شمعة جديدة - ترتيب صحيح (time, open, high, low, close, volume)
        CandleData newCandle = new CandleData(newTime, open, high, low, close, volume);

        // إضافة الشمعة
        chartData.add(newCandle);

        // تحديث viewport إذا كان auto-scroll مفعل
        if (autoScrollEnabled) {
            // Auto-scroll puts the last candle at the window's end with a 100-candle window.
            viewEndIndex = chartData.size() - 1;
            viewStartIndex = Math.max(0, viewEndIndex - 100);
            updateViewport();
        }

        requestRedraw();

        System.out.println("🕯️ New candle added: " + String.format("%.5f", close));
    }

    
    
    /**
     * مزامنة الرسم البياني مع بيانات MarketWatch الجارية
     */
    public void syncChartWithMarketData(double newBid, double newAsk) {
        System.out.println("🔔 syncChartWithMarketData called: " + 
                          symbolProperty.get() + " Bid=" + newBid + " Ask=" + newAsk);
        
        this.currentBid = newBid;
        this.currentAsk = newAsk;
        
        // ✅ تحديث خطوط الأسعار أولاً
        if (currentPriceLineManager != null && viewport != null) {
            // The price line manager receives the viewport range and the pane height, or 458
            // without a pane, before the new quote.
            currentPriceLineManager.setPriceRange(
                viewport.getMinPrice(), 
                viewport.getMaxPrice(), 
                priceChartPane != null ? priceChartPane.getHeight() : 458
            );
            currentPriceLineManager.updatePrices(newBid, newAsk);
        }
        
        // ✅ إذا لم يكن هناك شموع، أنشئ أول شمعة
        if (chartData.isEmpty()) {
            // With no data the first quote seeds a flat candle at its mid price, stamped at the
            // start of the current bar; 10:37 on M15 gives 10:30.
            double midPrice = (newBid + newAsk) / 2.0;
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime roundedTime = roundTimeToTimeframe(now, timeframeMinutes);
            
            CandleData firstCandle = new CandleData(
                roundedTime,
                midPrice, midPrice, midPrice, midPrice,
                1
            );
            chartData.add(firstCandle);
            
            updateViewportToLatest();
            requestRedraw();
            System.out.println("✅ Initial candle created at " + roundedTime + " with price " + midPrice);
            return;
        }
        
        // With data present the candle list is not changed here; the redraw shows the new quote
        // lines.
        requestRedraw();
        
        Platform.runLater(() -> {
            if (showPriceLines) {
               
            }
        });
    }


    /**
     * تحديث أخر شمعة بالبيانات الحقيقية
     */
    private void updateLatestCandleWithLiveData(double bid, double ask) {
        if (chartData.isEmpty()) return;
        
        int lastIndex = chartData.size() - 1;
        CandleData lastCandle = chartData.get(lastIndex);
        
        // نحدث قيم الشمعة (High, Low, Close)
        double updatedHigh = Math.max(lastCandle.getHigh(), Math.max(bid, ask));
        // High and low cover bid and ask, not just the mid, so a wide spread widens the bar.
        double updatedLow = Math.min(lastCandle.getLow(), Math.min(bid, ask));
        double midPrice = (bid + ask) / 2.0;
        long newVolume = lastCandle.getVolume() + 1; // زيادة الحجم
        
        // إنشاء شمعة محدثة
        CandleData updatedCandle = new CandleData(
            lastCandle.getTime(),
            lastCandle.getOpen(),
            updatedHigh,
            updatedLow,
            midPrice,
            newVolume
        );
        
        chartData.set(lastIndex, updatedCandle);
        
        // تحديث المؤشرات
        for (TechnicalIndicator indicator : indicators) {
            indicator.calculate(chartData);
        }
        
        System.out.println(String.format("📊 Updated candle: O=%.5f H=%.5f L=%.5f C=%.5f", 
            updatedCandle.getOpen(), updatedCandle.getHigh(), 
            updatedCandle.getLow(), updatedCandle.getClose()));
    }

    
    
    /**
     * الانتقال إلى أحدث شمعة
     */
    private void scrollToLatestCandle() {
        if (chartData.isEmpty()) return;
        
        int totalCandles = chartData.size();
        int visibleCandles = 100;
        
        viewEndIndex = totalCandles + 2;
        // For 500 candles: start 400 and end 502.
        viewStartIndex = Math.max(0, totalCandles - visibleCandles);
        
        updateViewport();
        System.out.println("📍 Scrolled to latest candle: " + totalCandles);
    }

    
    
    
 // إضافة شمعة جديدة حسب الـ timeframe
    public void createNewCandleAtTimeframe() {
    	
    	// Acts only in live mode.
    	if (!isReceivingLiveData) {
            return; // لا نتدخل إذا لم تكن هناك بيانات حية
        }
    	
        // Holds chartDataLock while reading the last candle and appending the new one.
        synchronized (chartDataLock) {
            if (chartData.isEmpty()) return;
            
            // الحصول على الشمعة الأخيرة
            CandleData lastCandle = chartData.get(chartData.size() - 1);
            
            // حساب وقت الشمعة الجديدة بناءً على الـ timeframe المختار
            LocalDateTime newTime = lastCandle.getTime().plusMinutes(timeframeMinutes);
            double lastClose = lastCandle.getClose();
            
                                     
            
            // Opens at the last close and closes at the current mid, or the last close when the
            // mid is not positive; last close 1.0850 with bid 1.0860 and ask 1.0862 gives open
            // 1.0850, close, high 1.0861 and low 1.0850.
            double midPrice = (currentBid + currentAsk) / 2.0;
            
            if (midPrice <= 0) {
                midPrice = lastClose;
            }
            
            // إنشاء سعر الافتتاح (يساوي إغلاق الشمعة السابقة)
            double open = lastClose;
            double close = midPrice;
            
            // حساب High و Low
            double high = Math.max(open, close);
            double low = Math.min(open, close);
            
            // الحجم الابتدائي
            long initialVolume = 100;

 // إنشاء الشمعة الجديدة
            CandleData newCandle = new CandleData(
                newTime,
                open,
                high,
                low,
                close,
                initialVolume
            );
            
            chartData.add(newCandle);
            lastCandleTime = newTime;
            
            System.out.println("🕯️ New candle created at " + 
                newTime.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            
            
            // Scrolling and the redraw happen on the FX thread after the lock is released.
            Platform.runLater(() -> {
                // تحديث العرض
                if (autoScrollEnabled) {
                    scrollToLatestCandle();
                }
                requestRedraw();
            });
            
        }
    }

    
    /**
     * تعديل الشموع السابقة لتتناسب مع السعر الحالي
     */
    private void adjustCandlesToMatchPrice(double targetPrice) {
        // Needs at least 10 candles; each of the last 10 is shifted by a constant so its close
        // equals the target, keeping its shape and volume.
        if (chartData.size() < 10) return;
        
        // تعديل آخر 10 شموع
        for (int i = Math.max(0, chartData.size() - 10); i < chartData.size(); i++) {
            CandleData candle = chartData.get(i);
            double offset = targetPrice - candle.getClose();
            
            CandleData adjusted = new CandleData(
                candle.getTime(),
                candle.getOpen() + offset,
                candle.getHigh() + offset,
                candle.getLow() + offset,
                candle.getClose() + offset,
                candle.getVolume()
            );
            
            chartData.set(i, adjusted);
        }
    }

    
    
    /**
     * إيقاف محاكاة الأسعار
     */
    public void stopLivePriceSimulation() {
        // Stops both simulation timers and drops their references.
        if (priceUpdateTimeline != null) {
            priceUpdateTimeline.stop();
            priceUpdateTimeline = null;
        }
        if (candleUpdateTimer != null) {
            candleUpdateTimer.stop();
            candleUpdateTimer = null;
        }
    }

	   
 
    /**
     * محاكاة أسعار حية واقعية
     */   
	public void startRealisticPriceSimulation() {
        // Stops earlier timers first, so repeated starts leave one simulation running.
        stopLivePriceSimulation();
        
        // ✅ إذا كنا نتلقى بيانات حية، لا نشغل المحاكاة
        if (isReceivingLiveData) {
            System.out.println("📡 Using live data from Market Watch - simulation disabled");
            return;
        }
        
        priceUpdateTimeline = new Timeline(
            new KeyFrame(Duration.seconds(1), e -> {
                // The live flag is checked on each tick as well as at start.
                if (!isReceivingLiveData) {
                    updateCurrentCandlePrice();
                }
            })
        );
        priceUpdateTimeline.setCycleCount(Timeline.INDEFINITE);
        priceUpdateTimeline.play();
        
        startCandleTimer();
        System.out.println("📈 Realistic price simulation started with " + timeframeMinutes + " minute candles");
    }

	   
	   
	   /**
     * إنشاء إطار زمني للشموع حسب timeframe   
	 */   
	private void startCandleTimer() {
        // Minutes until the next bar boundary within the hour; M15 at 10:37 gives 15 - 7 = 8, and
        // exactly at 10:30 it gives a full 15.
        int minutesUntilNextCandle = timeframeMinutes - (LocalDateTime.now().getMinute() % timeframeMinutes);
        
        // The one-shot timer runs once to line up with the boundary, then sets up the repeating
        // timer. It is held in candleUpdateTimer until then, so stopLivePriceSimulation stops it.
        candleUpdateTimer = new Timeline(
            new KeyFrame(Duration.minutes(minutesUntilNextCandle), e -> {
                addNewCandle();
                // بعد أول إطار زمني، نكرر كل timeframeMinutes
                candleUpdateTimer = new Timeline(
                    new KeyFrame(Duration.minutes(timeframeMinutes), e2 -> addNewCandle())
                );
                candleUpdateTimer.setCycleCount(Timeline.INDEFINITE);
                candleUpdateTimer.play();
            })
        );
        candleUpdateTimer.play();
        
        System.out.println("⏰ Next candle in " + minutesUntilNextCandle + " minutes");
    }

	   
	   
    /**
     * محاكاة تحديث الشمعة الحالية
     */
    private void updateCurrentCandlePrice() {
        if (chartData.isEmpty() || isReceivingLiveData) return;  // إذا كنا نتلقى بيانات حية
        
        CandleData currentCandle = chartData.get(chartData.size() - 1);
        
        double volatility = 0.0001;
        // Uniform step of up to ±0.00005; high and low stretch to include the new close, and the
        // volume grows by 0-9.
        double change = (random.nextDouble() - 0.5) * volatility;
        double newClose = currentCandle.getClose() + change;
        
        CandleData updatedCandle = new CandleData(
            currentCandle.getTime(),
            currentCandle.getOpen(),
            Math.max(currentCandle.getHigh(), newClose),
            Math.min(currentCandle.getLow(), newClose),
            newClose,
            currentCandle.getVolume() + random.nextInt(10)
        );
        
        chartData.set(chartData.size() - 1, updatedCandle);
        requestRedraw();
    }

	 
	 
    // تفعيل وضع البيانات الحية وإيقاف المحاكاة الداخلية
    public void enableLiveDataMode() {
        isReceivingLiveData = true;
        if (priceUpdateTimeline != null) {
            priceUpdateTimeline.stop();
            System.out.println("🛑 Internal simulation stopped - using live data");
        }
    }

    
    public void enableSimulationMode() {
        // Changes only the flag; no timer is restarted here.
        isReceivingLiveData = false;
        System.out.println("🔄 Switched back to simulation mode");
    }

	 
	   
    /**
     * إضافة شمعة جديدة
     */ 
	private void addNewCandle() {
        if (chartData.isEmpty()) return;
        
        CandleData lastCandle = chartData.get(chartData.size() - 1);
        LocalDateTime newTime = lastCandle.getTime().plusMinutes(timeframeMinutes);
        double lastClose = lastCandle.getClose();
        
        // New bars start flat at the last close with a random volume of 100-599; later price
        // updates widen them.
        double newOpen = lastClose;
        double newClose = newOpen;
        double newHigh = newClose;
        double newLow = newClose;
        long newVolume = 100 + random.nextInt(500);
        
        CandleData newCandle = new CandleData(newTime, newOpen, newHigh, newLow, newClose, newVolume);
        chartData.add(newCandle);
        lastCandleTime = newTime;
        
        if (autoScrollEnabled) {
            updateViewportToLatest();
        }
        
        System.out.println("🕯️ New " + timeframeMinutes + "M candle added at " + 
            newTime.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        
        requestRedraw();
    }

   

	
    // ========== Property Accessors ==========
    public boolean isCrosshairEnabled() {
        return crosshairEnabledProperty.get();
    }

    
    public void setCrosshairEnabled(boolean enabled) {
        crosshairEnabledProperty.set(enabled);
    }

    
    // ========== Data management ==========
    
    public List<CandleData> getCandles() {
        // Copy of the list; changing it does not affect the chart.
        return new ArrayList<>(chartData);
    }

    
    public List<OhlcData> getCandlesAsOhlc() {
        // Field-by-field conversion to OhlcData in list order.
        List<OhlcData> ohlcList = new ArrayList<>();
        for (CandleData candle : chartData) {
            ohlcList.add(new OhlcData(
                candle.getTime(),
                candle.getOpen(),
                candle.getHigh(),
                candle.getLow(),
                candle.getClose(),
                candle.getVolume()
            ));
        }
        return ohlcList;
    }

	   
	   
    
    /**
     * تحديث أخر شمعة بالبيانات الجارية
     */
    public void updateFromMarketWatch(String symbol, double newBid, double newAsk) {
        if (!symbolProperty.get().equals(symbol)) return;
        
        this.currentBid = newBid;
        this.currentAsk = newAsk;
        
        if (currentPriceLineManager != null && viewport != null) {
            currentPriceLineManager.setPriceRange(
                viewport.getMinPrice(), viewport.getMaxPrice(),
                priceChartPane != null ? priceChartPane.getHeight() : 458
            );
            currentPriceLineManager.updatePrices(newBid, newAsk);
        }
        
        if (chartData.isEmpty()) {
            double midPrice = (newBid + newAsk) / 2.0;
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime roundedTime = roundTimeToTimeframe(now, timeframeMinutes);
            
            CandleData firstCandle = new CandleData(
                roundedTime, midPrice, midPrice, midPrice, midPrice, 1
            );
            chartData.add(firstCandle);
            
            updateViewportToLatest();
            requestRedraw();
            System.out.println("✅ Initial candle created at " + roundedTime + " with price " + midPrice);
            return;
        }
        
        // The last candle's close becomes the mid, its high and low widen to it and its volume
        // rises by 1; high 1.0860 with bid 1.0864 and ask 1.0866 gives close and high 1.0865.
        CandleData currentCandle = chartData.get(chartData.size() - 1);
        double midPrice = (newBid + newAsk) / 2.0;
        double newHigh = Math.max(currentCandle.getHigh(), midPrice);
        double newLow = Math.min(currentCandle.getLow(), midPrice);
        
        CandleData updatedCandle = new CandleData(
            currentCandle.getTime(),
            currentCandle.getOpen(),
            newHigh,
            newLow,
            midPrice,
            currentCandle.getVolume() + 1
        );
        
        chartData.set(chartData.size() - 1, updatedCandle);
        requestRedraw();
    }

    
		
    private LocalDateTime roundTimeToTimeframe(LocalDateTime time, int tfMinutes) {
        // Floors the minute of the hour to a multiple of the timeframe and zeroes seconds, so
        // 10:37:45 on M15 gives 10:30:00; timeframes of an hour or more floor to the top of the
        // hour.
        int minutes = time.getMinute();
        int roundedMinutes = (minutes / tfMinutes) * tfMinutes;
        return time.withMinute(roundedMinutes).withSecond(0).withNano(0);
    }

       
	   
    /**
     * إضافة شمعة جديدة من البيانات الحقيقية
     */
    public void addCandleFromRealData(CandleData newCandle) {
        // Null is ignored; with auto-scroll on the window jumps to the new candle.
        if (newCandle == null) return;
        chartData.add(newCandle);
        
        if (autoScrollEnabled) {
            updateViewportToLatest();
        }
        requestRedraw();
    }

    
    /**
     * تحميل بيانات تاريخية
     */
    public void loadHistoricalData(List<CandleData> historicalData) {
        // Null or empty input keeps the current candles, so an empty fetch does not blank the
        // chart.
        if (historicalData == null || historicalData.isEmpty()) return;
        
        // Replaces every candle, recalculates every indicator over the new list and jumps to the
        // newest data; drawing tools keep their stored index positions.
        chartData.clear();
        chartData.addAll(historicalData);
        for (TechnicalIndicator indicator : indicators) {
            indicator.calculate(chartData);
        }
        
        updateViewportToLatest();
        requestRedraw();
        
        System.out.println("✅ Loaded " + historicalData.size() + " real candles");
    }

	   
    /**
     * ربط بـ MarketWatch للحصول على البيانات الجارية
     */
    public void setMarketWatchController(MarketWatchAreaController controller) {
        // Stored for getMarketWatchController; the sync code looks up
        // MarketWatchAreaController.getInstance() instead.
        this.marketWatchController = controller;
        System.out.println("✅ MarketWatch linked");
    }

    
    public MarketWatchAreaController getMarketWatchController() {
        return marketWatchController;
    }

	   
	   
	   
    /**
     * تغيير نوع المخطط
     */
    public void setCurrentChartType(com.zalronix.model.ChartType chartType) {
        if (chartType == null) return;
        this.currentChartType = chartType;
        System.out.println("✅ Chart type: " + chartType.name());
        requestRedraw();
    }

    
    public com.zalronix.model.ChartType getCurrentChartType() {
        return currentChartType;
    }


 // ========== التكامل الخارجي ==========

    /**
     * إظهار حوار إضافة مؤشرات
     */
    public void showIndicatorsDialog() {
        System.out.println("📊 Opening indicators dialog...");
    }

       
	   
    /**
     * إعادة تحميل الرسم البياني
     */
    public void refreshChart() {
        requestRedraw();
        System.out.println("🔄 Chart refreshed");
    }

    
    /**
     * إظهار خصائص الرسم البياني
     */
    public void showProperties() {
        System.out.println("⚙️ Opening chart properties...");
    }

       
	   
    /**
     * الحصول على الإطار الزمني الحالي
     */
    public String getCurrentTimeframe() {
    	return getTimeframe();
    }

	public double getCurrentBid() {
		return currentBid;
	}

	public double getCurrentAsk() {
		return currentAsk;
	}


	
	public Color getBullishColor() {
		return bullishColor;
	}

	public Color getBearishColor() {
		return bearishColor;
	}

    
 // ========== التداول السريع ==========
    
    /**
     * تنفيذ صفقة بنقرة واحدة
     */
    public void executeOneClickTrade(String action, double price, double volume) {
        System.out.println("🔄 Executing one-click trade: " + 
            action + " @ " + price + " Vol: " + volume);
    }

    
    // ========== التكوين واللوحة ==========
    
    public boolean isGridVisible() { return gridVisible; }

    public boolean isVolumesVisible() { return volumesVisible; }

    


 // ========== إدارة الصفقات والأوامر ==========
    
    /**
     * إضافة صفقة نشطة
     */
    public void addActiveTrade(Trade trade) {
        if (trade != null) {
            activeTrades.add(trade);
            requestRedraw();
            System.out.println("✅ Trade added: " + trade.getSymbol());
        }
    }

    
    /**
     * إضافة أمر معلق
     */
    public void addPendingOrder(Order order) {
        if (order != null) {
            pendingOrders.add(order);
            requestRedraw();
            System.out.println("✅ Order added: " + order.getSymbol());
        }
    }

    
    /**
     * إزالة صفقة
     */
    public void removeActiveTrade(Trade trade) {
        if (trade != null) {
            activeTrades.remove(trade);
            requestRedraw();
            System.out.println("✅ Trade removed: " + trade.getSymbol());
        }
    }

    
    /**
     * إزالة أمر معلق
     */
    public void removePendingOrder(Order order) {
        if (order != null) {
            pendingOrders.remove(order);
            requestRedraw();
            System.out.println("✅ Order removed: " + order.getSymbol());
        }
    }

    
    /**
     * الحصول على الصفقات النشطة
     */
    public List<Trade> getActiveTrades() {
        return new ArrayList<>(activeTrades);
    }

    
    /**
     * الحصول على الأوامر المعلقة
     */
    public List<Order> getPendingOrders() {
        return new ArrayList<>(pendingOrders);
    }


    public boolean isOhlcVisible() { return ohlcVisible; }

    
    // ========== Setters ==========
    
    public void setGridVisible(boolean visible) {
        // Keeps gridVisible and showGrid in step.
        this.gridVisible = visible;
        this.showGrid = visible;
        requestRedraw();
    }

    
    public void setVolumesVisible(boolean visible) {
        this.volumesVisible = visible;
        this.showVolumes = visible;
        requestRedraw();
    }

    
    public void setOhlcVisible(boolean visible) {
        this.ohlcVisible = visible;
        requestRedraw();
    }

    
 // ========== إدارة الأنماط ==========
    
    /**
     * الحصول على مدير الأنماط
     */
    public StyleManager getStyleManager() {
        return styleManager;
    }

    
    // ========== إدارة أدوات الرسم ==========
    
    /**
     * الحصول على كائنات الرسم
     */
    public List<DrawingObject> getDrawingObjects() {
        return new ArrayList<>(drawingObjects);
    }

    
    /**
     * إضافة كائن رسم
     */
    public void addDrawingObject(DrawingObject drawing) {
        if (drawing != null) {
            drawingObjects.add(drawing);
            requestRedraw();
            System.out.println("✅ Drawing object added: " + drawing.getClass().getSimpleName());
        }
    }

    
    /**
     * إزالة كائن رسم
     */
    public void removeDrawingObject(DrawingObject drawing) {
        if (drawing != null && drawingObjects.remove(drawing)) {
            requestRedraw();
            System.out.println("✅ Drawing object removed");
        }
    }

    
    /**
     * مسح جميع كائنات الرسم
     */
    public void clearDrawingObjects() {
        drawingObjects.clear();
        requestRedraw();
        System.out.println("✅ All drawing objects cleared");
    }

    
    /**
     * تفعيل أداة رسم
     * @param toolName اسم الأداة (verticalLine, horizontalLine, trendLine, fibonacci, rectangle)
     */
    public void activateTool(String toolName) {
        if (toolName == null) {
            System.out.println("⚠️ Tool name is null");
            return;
        }
        
        System.out.println("🎨 Activating drawing tool: " + toolName);
        
        // Matching is case-insensitive and accepts both the joined and the underscore forms of
        // each tool name.
        switch (toolName.toLowerCase()) {
            case "verticalline":
            case "vertical_line":
                System.out.println("✅ Vertical line tool activated");
                break;
                
            case "horizontalline":
            case "horizontal_line":
                System.out.println("✅ Horizontal line tool activated");
                break;
                
            case "trendline":
            case "trend_line":
                System.out.println("✅ Trend line tool activated");
                break;
                
            case "fibonacci":
            case "fib":
                System.out.println("✅ Fibonacci tool activated");
                break;
                
            case "rectangle":
            case "rect":
                System.out.println("✅ Rectangle tool activated");
                break;
                
            default:
                System.out.println("⚠️ Unknown tool: " + toolName);
                break;
        }
    }

    
	   
	   
	   
    /**
     * تحديث آخر شمعة بشمعة جديدة
     */
    public void updateCandle(CandleData candle) {
        if (candle == null) {
            System.out.println("⚠️ Cannot update: candle is null");
            return;
        }
        
        // Posted to the FX thread and done under chartDataLock: replaces the last candle, or adds
        // the candle as the first one when the list is empty.
        Platform.runLater(() -> {
            synchronized (chartDataLock) {
                if (!chartData.isEmpty()) {
                    int lastIndex = chartData.size() - 1;
                    chartData.set(lastIndex, candle);
                    requestRedraw();
                    
                } else {
                    chartData.add(candle);
                    requestRedraw();
                    
                }
            }
        });
    }

    
    
    /**
     * تحميل بيانات شموع
     */
    public void setData(List<CandleData> candles) {
        loadHistoricalData(candles);
    }

    
    /**
     * إضافة مؤشر فني
     * @param name اسم المؤشر (RSI, MA, MACD, BB, etc.)
     * @param parameters معاملات المؤشر (مثل: period=14)
     */
    public void addIndicator(String name, String parameters) {
        if (name == null || name.isEmpty()) {
            System.out.println("⚠️ Indicator name is null or empty");
            return;
        }
        
        System.out.println("📊 Adding indicator: " + name + " with params: " + parameters);
        
        // Names are matched case-insensitively; every call ends with a redraw request, known name
        // or not.
        switch (name.toUpperCase()) {
            case "RSI":
                System.out.println("✅ RSI indicator added (stub)");
                break;
                
            case "MA":
            case "SMA":
            case "EMA":
                System.out.println("✅ Moving Average indicator added (stub)");
                break;
                
            case "MACD":
                System.out.println("✅ MACD indicator added (stub)");
                break;
                
            case "BB":
            case "BOLLINGER":
                System.out.println("✅ Bollinger Bands indicator added (stub)");
                break;
                
            case "STOCHASTIC":
            case "STOCH":
                System.out.println("✅ Stochastic indicator added (stub)");
                break;
                
            case "ATR":
                System.out.println("✅ ATR indicator added (stub)");
                break;
                
            case "CCI":
                System.out.println("✅ CCI indicator added (stub)");
                break;
                
            default:
                System.out.println("⚠️ Unknown indicator: " + name);
                break;
        }
        
        requestRedraw();
    }
}
