package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.drawing.DrawingObject;
import com.zalronix.chartdata.ChartShiftControl;
import com.zalronix.chartdata.CrosshairManager;
import com.zalronix.chartdata.CurrentPriceLineManager;
import com.zalronix.chartdata.HorizontalZoomManager;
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

public class ChartAreaController implements MarketWatchAreaController.PriceUpdateListener, Initializable {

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
     * Off by default, so one-click trading has to be switched on explicitly.
     */
    private BooleanProperty oneClickTradingEnabled = new SimpleBooleanProperty(false);

    private TradeRouter tradeRouter;

    private boolean showGrid = true;

    private boolean showVolumes = true;

    private com.zalronix.model.ChartType currentChartType = com.zalronix.model.ChartType.CANDLE;

    // Stato prezzi e dati live
    private double currentPrice = 1.085;
    private Random random = new Random();
    private boolean isReceivingLiveData = false;
    private long lastCandleUpdateTime = 0L;
    /**
     * A dedicated lock object for guarding chart data, kept separate from the observable list
     * itself.
     */
    private final Object chartDataLock = new Object();
    private Label bidLabel;
    private Label askLabel;
    private double currentBid = 1.085;
    private double currentAsk = 1.0852;
    private boolean disposed = false;
    private boolean crosshairManagerInitialized = false;
    private int crosshairInitializationAttempts = 0;
    /**
     * Bounds the number of attempts made to initialize the crosshair manager, counted by
     * crosshairInitializationAttempts.
     */
    private static final int MAX_CROSSHAIR_INIT_ATTEMPTS = 3;
    /**
     * Constant bounds named for vertical zoom: 0.5 minimum and 4.0 maximum.
     */
    private static final double MIN_VZ = 0.5;
    private static final double MAX_VZ = 4.0;
    private boolean showPriceLines = true;
    private boolean showBidLine = true;
    private boolean showAskLine = false;
    private LocalDateTime lastCandleTime = null;
    private int timeframeMinutes = 15;
    private Timeline candleUpdateTimer;
    private Timeline marketWatchSyncTimer;
    private boolean isConnectedToMarketWatch = false;

    @FXML private AnchorPane chartRootPane;

    @FXML private Canvas backgroundCanvas;

    @FXML private Canvas gridCanvas;
    @FXML private Canvas volumesCanvas;
    @FXML private Canvas priceCanvas;
    @FXML private Canvas indicatorsCanvas;
    @FXML private Canvas drawingCanvas;
    @FXML private Canvas interactionCanvas;
    
    @FXML private AnchorPane priceChartPane;
    @FXML private Canvas timeAxisCanvas;
    @FXML private Canvas priceAxisCanvas;
    @FXML private AnchorPane priceAxisPane;
    @FXML private AnchorPane timeAxisPane;
    
    @FXML private ScrollBar horizontalScrollBar;
    @FXML private ScrollBar verticalScrollBar;
    
    @FXML private Line crosshairHorizontal;
    @FXML private Line crosshairVertical;
    @FXML private Line chartShiftLine;

    @FXML private HBox symbolInfoPane;
    @FXML private Label symbolLabel;
    @FXML private Label timeframeLabel;
    @FXML private Label priceInfoLabel;
    
    @FXML private HBox chartStatusBar;
    @FXML private Label ohlcLabel;
    @FXML private Label volumeLabel;
    @FXML private Label timeLabel;
    @FXML private Label zoomLabel;
    @FXML private Label zoomLevelLabel;

    //============================================================
    // CHARTVIEWPORT
    //============================================================

    // Managers e componenti
    private ChartViewport viewport;
    private ChartDataModel dataModel;
    private ChartRenderer renderer;
    private ChartConfiguration config;

    private ContextMenu chartContextMenu;

    // Manager esistenti
    private HorizontalZoomManager horizontalZoomManager;
    private VerticalZoomManager verticalZoomManager;
    private CrosshairManager crosshairManager;
    private CurrentPriceLineManager currentPriceLineManager;
    private ChartShiftControl shiftLineManager;
    private Timeframe timeframeManager;
    private final BooleanProperty crosshairEnabledProperty = new SimpleBooleanProperty(false);

    // Timeline per aggiornamenti prezzi
    private javafx.animation.Timeline priceUpdateTimeline;
    private boolean autoScrollEnabled = true;
    private double currentMinPrice = 0.0;
    private double currentMaxPrice = 0.0;
    private double currentPriceRange = 0.0;

    //============================================================
    // INTERFACCE INNER E CONTRATTI
    //============================================================

    /**
     * Interface for chart data model
     */
    public interface ChartDataModel {
        List<Object> getData();
        int getDataSize();
        double getViewStartIndex();
        double getViewEndIndex();
        boolean isEmpty();
        Object getCandle(int index);

        // Default methods
        default int size() { return getDataSize(); }
        /**
         * Items that are not CandleData are dropped, so the result may be shorter than
         * getDataSize().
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
         * An empty model gives 0, the same as a model holding one candle, so check hasData()
         * before using it as a valid index.
         */
        default int getMaxIndex() { return Math.max(0, getDataSize() - 1); }
    }

    /**
     * Data model implementation for internal chartData ObservableList
     */
    private class InternalDataModel implements ChartDataModel {
        /**
         * This model reads the controller's own chartData and view indexes on every call, so it
         * always reflects their current state and holds no data of its own.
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
            // An out-of-range index gives null instead of throwing.
            if (index >= 0 && index < chartData.size()) {
                return chartData.get(index);
            }
            return null;
        }

        @Override
        public int size() {
            return chartData.size();
        }

        /**
         * Returns a new list each time, so callers may modify it without touching chartData.
         */
        @Override
        public List<CandleData> getCandles() {
            return new ArrayList<>(chartData);
        }
    }

    public interface ChartRenderer {
    }

    public interface ChartConfiguration {
    }

    /**
     * Drawing tool interface
     */
    public interface DrawingTool {
        void draw(GraphicsContext gc, ChartAreaController controller);
        boolean hitTest(double x, double y, ChartAreaController controller);
        void setSelected(boolean selected);
        boolean isSelected();
    }

    /**
     * Trend line between two (index, price) points
     */
    public static class TrendLine implements DrawingTool {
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
            gc.setStroke(selected ? Color.CYAN : color);
            gc.setLineWidth(selected ? 2.0 : 1.0);
            // Points are kept as (candle index, price) and converted through the controller on
            // every draw, so the line follows scrolling and zooming without being stored again.
            gc.strokeLine(controller.indexToX((int) startPoint.getX()), controller.priceToY(startPoint.getY()),
                    controller.indexToX((int) endPoint.getX()), controller.priceToY(endPoint.getY()));
        }

        @Override
        public boolean hitTest(double x, double y, ChartAreaController controller) {
            // Hit testing runs in screen pixels, so the 5-pixel tolerance stays the same at any
            // zoom. The X of each stored point is cast to int, so a fractional index is truncated
            // to its candle before conversion.
            return distanceFromLine(x, y, controller.indexToX((int) startPoint.getX()),
                    controller.priceToY(startPoint.getY()), controller.indexToX((int) endPoint.getX()),
                    controller.priceToY(endPoint.getY())) < 5.0;
        }

        // Distance from point (px, py) to the segment (x1, y1)-(x2, y2)
        private double distanceFromLine(double px, double py, double x1, double y1, double x2, double y2) {
            double dx = x2 - x1;
            double dy = y2 - y1;
            double length = Math.sqrt(dx * dx + dy * dy);
            // A zero-length segment (both endpoints on the same pixel) would divide by zero below,
            // so the plain distance to that point is returned instead.
            if (length == 0.0) {
                return Math.sqrt((px - x1) * (px - x1) + (py - y1) * (py - y1));
            }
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

        public void setEndPoint(Point2D endPoint) {
            this.endPoint = endPoint;
        }
    }

    /**
     * Technical indicator interface
     */
    public interface TechnicalIndicator {
        String getName();
        void calculate(List<CandleData> data);
        void draw(GraphicsContext gc, ChartAreaController controller);
        Map<String, Object> getParameters();
        void setParameters(Map<String, Object> parameters);
    }

    /**
     * Simple moving average of close prices
     */
    public static class MovingAverageIndicator implements TechnicalIndicator {
        private int period = 20;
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
            values.clear();
            for (int i = 0; i < data.size(); i++) {
                if (i < period - 1) {
                    values.add(null);
                } else {
                    double sum = 0.0;
                    // The window is summed again for each position, so the cost is about
                    // data.size() * period.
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
            Double previousValue = null;
            double previousX = 0.0;
            // Null entries are skipped, and previousValue is only set by a non-null value, so the
            // line starts at the first full average and joins consecutive computed points.
            for (int i = 0; i < values.size(); i++) {
                Double value = values.get(i);
                if (value != null) {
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
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("period", period);
            parameters.put("color", color);
            return parameters;
        }

        @Override
        public void setParameters(Map<String, Object> parameters) {
            if (parameters.containsKey("period")) {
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
                externalIndicator.getClass().getMethod("calculate", List.class).invoke(externalIndicator, data);
            } catch (Exception e) {
                // Ignore if the method is missing or fails
            }
        }
        
        @Override 
        public void draw(GraphicsContext gc, ChartAreaController controller) {
            // Try to call draw method on external indicator
            try {
                // The target method must be declared as draw(GraphicsContext, Object); a draw
                // declared with ChartAreaController as its parameter type will not be found.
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
                // Returns the external map itself when one is given. Anything that is not a Map,
                // or any failure, gives a new empty map, never null.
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
    private final StringProperty timeframeProperty = new SimpleStringProperty("M15");
    private final BooleanProperty chartShiftProperty = new SimpleBooleanProperty(false);
    private final DoubleProperty zoomLevelProperty = new SimpleDoubleProperty(1.0);
    
    // Chart Data
    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    private final List<TechnicalIndicator> indicators = new ArrayList<>();
    
    // Viewport Properties
    private double viewStartIndex = 0;
    private double viewEndIndex = 100;
    private double priceMin = 0;
    private double priceMax = 100;
    private double candleWidth = 8;
    private double candleSpacing = 2;

    // Viewport e modello dati interno
    private final ChartViewport chartViewport = new ChartViewport(this);
    private final ChartDataModel internalDataModel = new InternalDataModel();
    
    // Mouse Interaction
    private boolean isDragging = false;
    private boolean isDrawing = false;
    private DrawingTool currentDrawingTool = null;
    private Point2D lastMousePosition;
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
    private boolean volumesVisible = true;
    private boolean ohlcVisible = false;

    // Trading properties
    private final List<Trade> activeTrades = new ArrayList<>();
    private final List<Order> pendingOrders = new ArrayList<>();

    // StyleManager inner class
    public class StyleManager {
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
    private javafx.animation.Timeline redrawTimer;

    // Callback for tab title updates
    private java.util.function.Consumer<String> tabTitleUpdateCallback;

    // Reference to the main controller, held as Object
    private Object mainControllerReference;
}
