/*
 * Backs one JavaFX chart view: FXML-injected canvases and labels are paired with many fields of
 * view state (zoom level, scroll offset, crosshair, drawings, trade and order lines, oscillator
 * panels, colours). Static members are shared by every chart. They include a registry of
 * controllers, used to apply the global auto-trading flag and the broker timezone to all open
 * charts, and a two-tier candle cache of in-memory maps plus one binary file per cache key. Before
 * the first disk read in a process, a version marker file is checked and stale cache files are
 * deleted. Robots add named chart objects with robotObjectCreate, then change them by numeric
 * property ids. A robot comment string triggers a redraw on the FX thread.
 */
package com.zalronix.chart.simple;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.integration.ServerConfig;
import com.zalronix.chartdata.DomTradePanel;
import com.zalronix.controller.MainController;
import com.zalronix.platform.PlatformPaths;
import com.zalronix.service.JournalService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;

/**
 * Each instance is a separate chart, but the static caches, the auto-trading flag, the controller
 * list and the file-chooser directory are shared, so a change made through one chart is seen by
 * all of them.
 */
public class SimpleChartController {
    
    // Axis sizes
    private static final double PRICE_AXIS_WIDTH = 60.0;
    private static final double TIME_AXIS_HEIGHT = 30.0;
    
    // ==============================
    // FXML Components
    // ==============================
    
    @FXML private AnchorPane chartRoot;
    @FXML private AnchorPane chartPane;
    @FXML private AnchorPane priceAxisPane;
    @FXML private AnchorPane timeAxisPane;
    @FXML private Canvas mainCanvas;
    @FXML private Canvas priceAxisCanvas;
    @FXML private Canvas timeAxisCanvas;
    @FXML private Label symbolLabel;
    @FXML private Label timeframeLabel;
    @FXML private Label connectionLabel;
    @FXML private Label dataLabel;
    @FXML private Label zoomLabel;

    
    // OHLC info bar
    @FXML private Label ohlcLabel;
    @FXML private HBox ohlcInfo;
    @FXML private HBox topInfoBar;
    private Region cornerBox;
    
    // ==============================
    // Data Fields
    // ==============================
    
    public enum ChartType {
        /**
         * The chosen value is held in currentChartType, which starts as CANDLE.
         */
        CANDLE, BAR, LINE
    }
    
    /**
     * These defaults stay until another symbol or timeframe is set. Because setOnChartTitleChange
     * fires at once, a listener registered before any change receives EURUSD and H1.
     */
    private String symbol = "EURUSD";
    private String timeframe = "H1";
    /**
     * Candles owned by this chart only, unlike the static candleCache below, whose entries are
     * visible to every controller in the process.
     */
    private List<OhlcData> candles = new ArrayList<>();
    // ---- Candle data cache (static, shared across all controllers) ----
    private static final Map<String, List<OhlcData>> candleCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Both maps are concurrent, so single get or put calls from any thread need no extra lock. A
     * check on cacheTimestamps followed by a put into candleCache is still two separate steps, not
     * one atomic action.
     */
    private static final Map<String, Long> cacheTimestamps = new java.util.concurrent.ConcurrentHashMap<>();
    private static final long CACHE_VALIDITY_MS = 60_000; // 60s

    // ---- Disk cache ----
    private static final long DISK_CACHE_MAX_AGE_MS = 30 * 24 * 60 * 60 * 1000L; // 30 days

    // Cache version: when it changes, the on-disk cache files are cleared
    private static final String CACHE_DATA_VERSION = "V7_BROKERTIME_20260420";
    /**
     * Static, so the version check runs at most once per process however many charts read from
     * disk. It is set before the check does any work, so a check that throws is not retried in the
     * same run.
     */
    private static volatile boolean cacheVersionChecked = false;
    // Unique chart instance id; null until assigned
    private String chartId = null;
    
    // Right padding so candles don't get cut off at the right edge
    private static final double RIGHT_CANDLE_PADDING = 15.0;
    
    // Chart properties
    private OhlcData currentCandle; // Currently forming candle
    /**
     * NaN rather than 0 marks that no price has arrived yet. Every comparison with NaN is false,
     * so Double.isNaN is the only reliable test for it.
     */
    private double lastPrice = Double.NaN; // Guncel son fiyat
    private ChartType currentChartType = ChartType.CANDLE;
    
    // Candle width and gap per zoom level
    private static final double[] FIXED_CANDLE_WIDTHS = {1.0, 1.0, 3.0, 5.0, 11.0, 23.0};
    private static final double[] FIXED_CANDLE_GAPS = {0.0, 1.0, 1.0, 2.0, 5.0, 9.0};
    /**
     * The start values come from index 3, which matches the default currentZoomLevel of 3: a 5 px
     * body plus a 2 px gap, a 7 px slot per candle.
     */
    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];
    private double fixedCandleGap = FIXED_CANDLE_GAPS[3];

    // Spacing ratio: body width / slot width
    private static final double CANDLE_SPACING_RATIO = 0.7;
    
    // History load token
    private volatile long historyLoadToken = 0L;

    
    // Zoom - Load 200 candles default
    private int visibleCandles = 200;
    /**
     * visibleCandles is meant to stay within 10 to 2000; the default of 200 sits well inside that
     * range.
     */
    private static final int MIN_VISIBLE_CANDLES = 10;
    private static final int MAX_VISIBLE_CANDLES = 2000;
    
    // Scroll
    private int scrollOffset = 0; // Kaydirma index (sagdaki mumun offset'i)
    
    // Vertical zoom
    private double verticalZoom = 1.0;
    
    // Auto-scroll vs manual
    private boolean autoScroll = false; // Start in manual mode by default
    private boolean autoScale = true; // Auto-Scale enabled by default
    
    // Set when indicators need recalculation
    private volatile boolean indicatorsNeedRecalc = false;
    
    // Last computed draw geometry
    private int lastDrawStartIndex = 0;
    private int lastDrawCount = 0;
    private double lastDrawStartX = 0;
    private double lastDrawTotalSpace = 0;
    private double lastDrawBodyWidth = 0;
    private double lastDrawSpacing = 0;
    
    // Vertical zoom drag state (for draggable price axis)
    private boolean isVerticalZooming = false;
    private double verticalZoomStartY;
    private double initialVerticalZoom;
    
    // Default price range for vertical zoom
    private double defaultMinPrice = 0;
    private double defaultMaxPrice = 0;
    private boolean verticalZoomDefaultsSet = false; // True once the default price range is set
    
    // Vertical zoom limits
    private static final double VERTICAL_ZOOM_SENSITIVITY = 0.003; // Drag sensitivity
    /**
     * Together these allow a 200-fold span of vertical scale, from 0.05 to 10.0, around the
     * neutral 1.0.
     */
    private static final double MIN_VERTICAL_ZOOM = 0.05; // Max zoom out
    private static final double MAX_VERTICAL_ZOOM = 10.0; // Max zoom in
    private static final double SCROLL_ZOOM_STEP = 0.15; // Scroll wheel zoom step
    
    // Chart shift (empty space to the right of the last candle)
    private boolean chartShiftEnabled = false;
    private double chartShiftPercentage = 0.12; // 12% of the width
    
    // Shift badge and line for dragging
    private Polygon shiftBadge;
    private Line shiftLine;
    private boolean isDraggingShiftLine = false;
    private double shiftDragStartX;
    /**
     * These bound chartShiftPercentage while the shift line is dragged. For an 800 px width they
     * allow 40 px to 400 px of empty space, against 96 px at the default 0.12.
     */
    private static final double MIN_SHIFT = 0.05; // Min 5%
    private static final double MAX_SHIFT = 0.50; // Max 50%
    
    // Mouse dragging
    private boolean isDragging = false;
    private boolean mouseOverIndicatorLine = false;
    private boolean mouseOverShiftBadgeArea = false; // True when mouse is in the shift badge hit zone
    private boolean mouseOverOscillatorBorder = false; // True when cursor is on an oscillator top border
    private double dragStartX;
    private double dragStartY;
    private int scrollOffsetAtDragStart;
    private double dragAccumulatedPixels = 0; // Accumulated fractional pixels for smooth single-candle drag

    // Crosshair
    private boolean crosshairEnabled = true;
    private boolean crosshairActive = false;
    private boolean crosshairVisible = false;
    private double mouseX = 0;
    private double mouseY = 0;
    
    // Crosshair lines
    private Line horizontalLine;
    private Line verticalLine;
    // Candle hover tooltip
    private CandleTooltip candleTooltip;
    private int hoveredCandleIndex = -1; // Currently hovered candle (-1 = none)
    
    // Indicator hover tooltip
    private javafx.scene.layout.VBox indicatorTooltip;
    private javafx.scene.control.Label indicatorTooltipName;
    private javafx.scene.control.Label indicatorTooltipTime;
    private javafx.scene.control.Label indicatorTooltipValue;
    
    // Drawing tools
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    private DrawingTool currentDrawingTool = null;
    private String currentDrawingMode = null; // Current active drawing mode
    private boolean isDrawingMode = false;    // True while a drawing mode is active

    private Point2D drawingStartPoint = null;
    private double drawingStartScreenX = 0;
    private double drawingStartScreenY = 0;
    /**
     * A plain HashMap without synchronization, unlike the concurrent maps used for robot objects.
     * Lookups rely on each DrawingTool's own equals and hashCode.
     */
    private final Map<DrawingTool, List<LocalDateTime>> toolTimestamps = new java.util.HashMap<>();
    
    // ========== Robot Chart Objects ==========
    
    /**
     * Chart object created by a robot (see robotObjectCreate).
     */
    public static class RobotChartObject {
        /**
         * The fields are public and mutable and are filled by robotObjectCreate and
         * robotObjectSet. A new object starts red, width 1, style 0 and visible. text stays null,
         * because neither of those methods assigns it.
         */
        public String name;
        public int type;
        public double price1;
        public long time1;
        public Color color = Color.RED;
        public int width = 1;
        public int style = 0;
        public boolean visible = true;
        public String text;
    }
    
    // Active robot chart objects, keyed by name
    private final java.util.concurrent.ConcurrentHashMap<String, RobotChartObject> robotChartObjects = new java.util.concurrent.ConcurrentHashMap<>();
    
    // Robot comment text
    private volatile String robotCommentText = null;
    
    // ========== Open Trades (on chart) ==========
    
    private final CopyOnWriteArrayList<ChartTrade> chartTrades = new CopyOnWriteArrayList<>();
    private boolean showTradeLines = true;
    
    // Panel trade dragging state
    private ChartTrade draggingTrade = null;       // Which trade is being dragged
    private String draggingLineType = null;
    private double dragStartPrice = 0;
    
    // Line colors for trade overlay
    private final javafx.scene.paint.Color ENTRY_LINE_COLOR_BUY  = javafx.scene.paint.Color.web("#2196F3"); // Buy entry = BLUE
    private final javafx.scene.paint.Color ENTRY_LINE_COLOR_SELL = javafx.scene.paint.Color.web("#FF5722"); // Sell entry = ORANGE
    private final javafx.scene.paint.Color SL_LINE_COLOR = javafx.scene.paint.Color.web("#F44336");  // Red for Stop Loss
    private final javafx.scene.paint.Color TP_LINE_COLOR = javafx.scene.paint.Color.web("#4CAF50");  // Green for Take Profit
    private final javafx.scene.paint.Color TRADE_LABEL_BG = javafx.scene.paint.Color.web("#333333", 0.85); // Dark label bg

    private static final boolean CURSOR_DIAGNOSTICS = false;
    private javafx.scene.Cursor _lastObservedSceneCursor = null;
    private double _lastRealMouseX = Double.NaN, _lastRealMouseY = Double.NaN;
    private final java.util.List<double[]> leftBadgeOccupiedRegions = new java.util.ArrayList<>();
    
    // Liquidation line colors
    private final javafx.scene.paint.Color LIQUIDATION_LINE_COLOR = javafx.scene.paint.Color.web("#FF0000"); // Pure red for liquidation
    private final javafx.scene.paint.Color LIQUIDATION_BG_COLOR = javafx.scene.paint.Color.web("#FF0000", 0.08); // Very light red bg
    
    // Liquidation state
    private double liquidationPrice = 0;
    private double marginLevel = 0;
    private double marginCallLevel = 100;
    private double stopOutLevel = 50;
    private boolean isMarginCall = false;
    
    // Trade line dash pattern
    private static final double TRADE_LINE_WIDTH = 0.8;
    private static final double TRADE_LINE_DASH = 4.0;  // Dash length
    private static final double TRADE_LINE_GAP = 3.0;   // Gap between dashes
    
    // Pending order line colors
    private final javafx.scene.paint.Color PENDING_BUY_LINE_COLOR = javafx.scene.paint.Color.web("#2196F3", 0.7);  // Blue for buy pending
    private final javafx.scene.paint.Color PENDING_SELL_LINE_COLOR = javafx.scene.paint.Color.web("#FF5722", 0.7); // Orange for sell pending
    private static final double PENDING_LINE_DASH = 6.0;  // Longer dashes for pending
    private static final double PENDING_LINE_GAP = 4.0;

    // Pending order line data
    private static class OrderSnapshot {
        /**
         * A plain holder for one pending order's ticket, type, entry price, SL and TP as doubles.
         * It has no behaviour of its own.
         */
        long ticket;
        int type;
        double price;
        double sl;
        double tp;

        /**
         * Copies the five values as given, with no checks, so a zero SL or TP is stored as zero.
         */
        OrderSnapshot(long ticket, int type, double price, double sl, double tp) {
            this.ticket = ticket;
            this.type = type;
            this.price = price;
            this.sl = sl;
            this.tp = tp;
        }
    }
    /**
     * Copy-on-write: every add or remove copies the backing array, and any iteration works on the
     * array as it stood when it began. A reader on one thread therefore never sees a list
     * half-replaced by another thread.
     */
    private final CopyOnWriteArrayList<OrderSnapshot> pendingOrderLineData = new CopyOnWriteArrayList<>();
    
    // Trade line hover state
    private ChartTrade hoveredTrade = null;    // Currently hovered trade (for showing label)
    private String hoveredTradeLineType = null;
    
    /**
     * Callback for trade modification.
     */
    public interface TradeModificationCallback {
        /**
         * The ticket arrives as a String, and SL and TP arrive as boxed Doubles, so an
         * implementation must be ready for null in either. lineType tells which line the change
         * came from.
         */
        void modifyTrade(String ticket, Double newSL, Double newTP, String lineType, boolean isHedgedAccount);
    }
    private TradeModificationCallback tradeModificationCallback;

    /**
     * Every drawing supplies painting, hit testing against screen coordinates, a selection flag
     * and a type string. The background pair has defaults: false, and a setter that does nothing.
     * So a tool that does not override both is always painted in front of the candles.
     */
    public interface DrawingTool {
        void draw(javafx.scene.canvas.GraphicsContext gc, SimpleChartController controller);
        boolean hitTest(double screenX, double screenY, SimpleChartController controller);
        void setSelected(boolean selected);
        boolean isSelected();
        String getToolType();
        /**
         * Returns true if this drawing is painted behind the candles.
         * Default is false.
         */
        default boolean isDrawAsBackground() { return false; }
        /**
         * Sets whether this drawing should be painted behind the candles.
         */
        default void setDrawAsBackground(boolean v) { }
    }
    
    // Indicators

    private final List<Indicator> activeIndicators = new ArrayList<>();
    
    // Oscillator windows (separate resizable panels)
    private final List<OscillatorWindow> oscillatorWindows = new ArrayList<>();
    private javafx.scene.layout.VBox oscillatorContainer;
    private double mainChartHeightRatio = 0.7; // Main chart takes 70%
    private static final double MIN_OSCILLATOR_HEIGHT = 60.0; // Minimum oscillator panel height
    private static final double DEFAULT_OSCILLATOR_HEIGHT = 80.0; // Default oscillator panel height
    
    // Oscillator border dragging (resize main chart vs oscillator)
    private boolean isResizingOscillator = false;
    private OscillatorWindow resizingWindow = null;
    private double oscillatorResizeStartY = 0;
    private double oscillatorResizeStartHeight = 0;
    private static final double OSCILLATOR_RESIZE_ZONE = 8.0; // pixels from border to detect drag
    
    // Display options
    private boolean showGrid = true;
    private boolean showOhlc = true; // Show OHLC info bar
    private boolean showOneClickTrading = false; // 1-Click Trading panel visible
    
    // OHLC panel
    private OhlcBar ohlcPanel;
    private OneClickTradePanel oneClickPanel; // 1-Click Trading panel

    private final List<Region> oscillatorBorderHandles = new ArrayList<>();
    
    // Context menu
    private ContextMenu chartContextMenu;
    private MenuItem tradingItem1;
    private MenuItem tradingItem2;
    private MenuItem alertItem;
    private double currentMinPrice = 0;
    private double currentMaxPrice = 0;
    private double rightClickPrice = 0; // Price at right-click location
    
    // Colors
    private final javafx.scene.paint.Color WICK_COLOR = javafx.scene.paint.Color.web("#333333");
    private final javafx.scene.paint.Color MA_COLOR = javafx.scene.paint.Color.web("#FF9800");
    private final javafx.scene.paint.Color CROSSHAIR_COLOR = javafx.scene.paint.Color.web("#95A5A6", 0.8);
    private final javafx.scene.paint.Color BADGE_COLOR = javafx.scene.paint.Color.web("#323232", 0.95);

    // History loading state
    private volatile long historyLoadSeq = 0L;
    /**
     * A concurrent set backed by ConcurrentHashMap, safe to add to from loader threads while
     * others read. Like its backing map, it rejects null elements.
     */
    private final Set<LocalDateTime> temporaryCandleTimes = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean historyReady = true;
    private final Object historyLoadLock = new Object();
    private volatile boolean historyLoading = false;

    private static final double PRICE_PADDING_PIXELS = 12.0;
    private static final double MIN_CANDLE_WIDTH = 1.0;

    // Server URL and broker ID
    private String serverUrl = "";
    private String brokerAdminUrl = null;
    /**
     * Read once, when the controller is constructed. If ServerConfig is not configured at that
     * moment, brokerId stays 0L even if it is configured later.
     */
    private Long brokerId = ServerConfig.getInstance().isConfigured() ? ServerConfig.getInstance().getBrokerId() : 0L;
    
    private String currentAccountNumber = null;

    // Broker timezone, used to convert candle timestamps
    private ZoneId brokerZoneId = null;
    private volatile boolean brokerTimezoneFetched = false;
    private volatile boolean needsReloadOnFirstTick = true;
    private volatile long lastDataCheckTime = 0L;
    private long lastPriceLogTime = 0L;

    
    // ==========================================
    // ZOOM LEVEL (0-5)
    // ==========================================
    private int currentZoomLevel = 3;
    /**
     * These bounds match the six entries of FIXED_CANDLE_WIDTHS and FIXED_CANDLE_GAPS, so any
     * level from 0 to 5 is a valid array index. Level 0 gives 1 px bodies with no gap; level 5
     * gives 23 px bodies with a 9 px gap, a 32 px slot.
     */
    private static final int MIN_ZOOM_LEVEL = 0;
    private static final int MAX_ZOOM_LEVEL = 5;
    
    
    // ===== PERFORMANCE OPTIMIZATION =====
    // Throttle redraw to prevent UI freezing on rapid tick updates
    private long lastRedrawTime = 0;
    private boolean redrawPending = false;
    private static final long MIN_REDRAW_INTERVAL_MS = 33; // Target ~30 FPS
    private volatile long lastRedrawScheduledAt = 0L;
    private static final long SCHEDULE_THROTTLE_MS = 50; // Throttle scheduleRedraw from high-frequency events

    // Cache keys marked for a fresh load / pending invalidation
    private static final Set<String> forceFreshLoad = Collections.synchronizedSet(new HashSet<>());
    /**
     * Synchronized wrappers make single add, remove and contains calls thread-safe. Iterating over
     * either set still needs a synchronized block on the set itself.
     */
    private static final Set<String> pendingCacheInvalidations = Collections.synchronizedSet(new HashSet<>());

    
    // Current price line
    private javafx.scene.shape.Line currentPriceLine;
    private javafx.scene.shape.Line askPriceLine;  // Ask price line (for spread display)
    private double currentPrice = 0;
    private boolean showCurrentPriceLine = true;
    private boolean showAskLine = false;
    
    // Candle clock — tracks when the current forming candle started
    private java.time.LocalDateTime currentCandleTime = null;
    private volatile boolean isFetchingMissingCandle = false;
    
    // Last live candle price
    private double lastLiveCandlePrice = 0;
    
    // ==========================================
    // CHART TEMPLATES
    // ==========================================
    
    // Template directory
    private static final String TEMPLATES_DIR = getTemplatesDirectory();
    
    
    // DOM trade window
    private DomTradePanel activeDomWindow;
    private boolean showVolumes = false;
    
    // Template colors
    private javafx.scene.paint.Color bullColor = javafx.scene.paint.Color.web("#0000FF"); // Blue
    private javafx.scene.paint.Color bearColor = javafx.scene.paint.Color.web("#FF0000"); // Red
    private javafx.scene.paint.Color backgroundColor = javafx.scene.paint.Color.WHITE;
    private javafx.scene.paint.Color gridColor = javafx.scene.paint.Color.web("#E8E8E8");
    private javafx.scene.paint.Color textColor = javafx.scene.paint.Color.web("#333333");
    private javafx.scene.paint.Color lineColor = javafx.scene.paint.Color.web("#2196F3"); // Close line color
    private javafx.scene.paint.Color volumeColor = javafx.scene.paint.Color.GREEN;
    
    // Current Bid/Ask prices
    private double currentBid = 0;
    private double currentAsk = 0;
    
    // Drawing mode cursor
    private javafx.scene.Cursor drawingModeCursor = null;
    
    // Tool editing state
    private DrawingTool editingTool = null;
    private int dragHandle = -1;  // -1: none
    private boolean isEditMode = false;
    
    // BSL line calculation state
    private volatile boolean bslCalcRunning = false;
    private volatile boolean bslNeedsRecalc = false;
    
    // Robot indicator panel
    private javafx.scene.layout.VBox robotIndicatorPanel;
    
    // Attached robots
    private java.util.Map<String, javafx.scene.layout.HBox> attachedRobots = new java.util.concurrent.ConcurrentHashMap<>();
    // Attached indicators
    private java.util.Map<String, javafx.scene.layout.HBox> attachedIndicators = new java.util.concurrent.ConcurrentHashMap<>();

    
    private final List<DataListener> dataListeners = new ArrayList<>();

    // Static instance
    private static SimpleChartController instance;

    public interface DataListener {
        void onDataLoaded(String symbol, String timeframe, List<OhlcData> candles);
    }

    /**
     * One static volatile flag for every chart, so a write from any thread is seen by the next
     * read on any other thread.
     */
    private static volatile boolean globalAutoTradingEnabled = false;
    
    /**
     * Enable or disable auto-trading globally for ALL charts
     */
    public static void setGlobalAutoTrading(boolean enabled) {
        globalAutoTradingEnabled = enabled;
        System.out.println("\ud83e\udd16 Global AutoTrading set to: " + enabled);
        
        // Trading Journal
        if (enabled) {
            // Every call writes one journal entry, even when the flag already had the requested
            // value.
            com.zalronix.service.JournalService.getInstance().logAutoTradingEnabled();
        } else {
            com.zalronix.service.JournalService.getInstance().logAutoTradingDisabled();
        }
        
        // Update all robot smileys
        for (SimpleChartController controller : allChartControllers) {
            controller.updateAllRobotSmileys();
        }
    }
    
    /**
     * Check if auto-trading is enabled globally
     */
    public static boolean isGlobalAutoTradingEnabled() {
        return globalAutoTradingEnabled;
    }
    
    /**
     * Static list of all chart controllers (for global operations)
     */
    private static List<SimpleChartController> allChartControllers = new CopyOnWriteArrayList<>();

    /**
     * Push broker timezone to all open charts.
     */
    public static void pushBrokerTimezoneToAllCharts(String timezone) {
        // A null or empty timezone is ignored before any chart is touched, so existing chart
        // timezones stay as they were.
        if (timezone == null || timezone.isEmpty()) return;
        int pushed = 0;
        for (SimpleChartController c : allChartControllers) {
            // Errors are caught per chart, so one failing chart does not stop the others. pushed
            // counts only the charts that accepted the value.
            try {
                c.setBrokerTimezone(timezone);
                pushed++;
            } catch (Exception e) {
                System.out.println("\u26a0\ufe0f pushBrokerTimezone: chart error: " + e.getMessage());
            }
        }
        System.out.println("\ud83d\udcca Pushed broker timezone '" + timezone + "' to " + pushed + " chart(s)");
    }
    

    
    // Last directory used by the file chooser, shared by all charts
    private static java.io.File lastFileChooserDirectory = null;
    
    // Reference to MainController
    private com.zalronix.controller.MainController mainController;

    // Notified with (symbol, timeframe) when the chart title changes
    private java.util.function.BiConsumer<String, String> onChartTitleChange;

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void setOnChartTitleChange(BiConsumer<String, String> onChartTitleChange) {
        this.onChartTitleChange = onChartTitleChange;
        // Fires straight away, so the new listener learns the current symbol and timeframe without
        // waiting for the next change.
        notifyChartTitleChange();
    }

    private void notifyChartTitleChange() {
        // Nothing is sent while either value is null. An exception thrown by the listener is
        // caught and logged, so it never reaches the code that changed the title.
        try {
            if (onChartTitleChange != null && symbol != null && timeframe != null) {
                onChartTitleChange.accept(symbol, timeframe);
            }
        } catch (Exception e) {
            System.err.println("\u274c onChartTitleChange failed: " + e.getMessage());
        }
    }

    // ==============================
    // Disk cache
    // ==============================

    private static File getDiskCacheDir() {
        return PlatformPaths.getHistoryCacheDir();
    }

    private static File getDiskCacheFile(String cacheKey) {
        // The file is named after the cache key plus the .cache suffix, which is exactly the
        // suffix the version check deletes.
        return new File(getDiskCacheDir(), cacheKey + ".cache");
    }

    /**
     * Clears all disk cache files once per run if the stored cache version differs from CACHE_DATA_VERSION.
     */
    private static synchronized void checkAndInvalidateCacheVersion() {
        // The method is synchronized, so when two charts load at the same moment, the second waits
        // here and then returns early instead of deleting files a second time.
        if (cacheVersionChecked) {
            return;
        }
        cacheVersionChecked = true;
        try {
            File cacheDir = getDiskCacheDir();
            File versionFile = new File(cacheDir, "cache_version.txt");
            String storedVersion = "";
            // A missing version file is treated as a mismatch, so the first run on a new cache
            // directory clears any .cache files and writes the marker.
            if (versionFile.exists()) {
                storedVersion = new String(Files.readAllBytes(versionFile.toPath())).trim();
            }
            if (!CACHE_DATA_VERSION.equals(storedVersion)) {
                System.out.println("\ud83d\uddd1\ufe0f Cache version changed: " + storedVersion + " \u2192 " + CACHE_DATA_VERSION);
                // listFiles returns null when the directory does not exist or cannot be read. In
                // that case nothing is deleted and the count stays 0.
                File[] cacheFiles = cacheDir.listFiles((dir, name) -> name.endsWith(".cache"));
                int deleted = 0;
                if (cacheFiles != null) {
                    for (File cacheFile : cacheFiles) {
                        if (cacheFile.delete()) {
                            deleted++;
                        }
                    }
                }
                System.out.println("\ud83d\uddd1\ufe0f Cleared " + deleted + " stale cache files");
                // The marker is written only after the deletions, so a crash in between leaves the
                // old marker, and the clearing runs again in the next process.
                Files.write(versionFile.toPath(), CACHE_DATA_VERSION.getBytes());
                System.out.println("\u2705 Cache version saved: " + CACHE_DATA_VERSION);
            } else {
                System.out.println("\u2705 Cache version OK: " + CACHE_DATA_VERSION);
            }
        } catch (Exception e) {
            // Any failure, such as a directory that cannot be written, is only logged. Loading
            // then goes ahead against whatever files remain.
            System.out.println("\u26a0\ufe0f Cache version check failed: " + e.getMessage());
        }
    }

    // File layout: save time, candle count, then per candle: epoch second, open, high, low, close, volume
    private void saveCandlesToDiskV50(String cacheKey, List<OhlcData> list) {
        // Header: an 8-byte save time and a 4-byte count. Each candle then takes 48 bytes: an
        // 8-byte epoch second, four 8-byte doubles and an 8-byte volume. 1000 candles make 12 +
        // 48000 = 48012 bytes. FileOutputStream truncates any earlier file for the key.
        try {
            File cacheFile = getDiskCacheFile(cacheKey);
            // Candle times are wall-clock values in the broker zone. They are turned into true
            // epoch seconds here, and the loader turns them back using the zone resolved at load
            // time.
            ZoneId zone = getBrokerZoneIdResolved();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)))) {
                // The write time, not the newest candle's time, is what the loader compares with
                // DISK_CACHE_MAX_AGE_MS.
                out.writeLong(System.currentTimeMillis());
                out.writeInt(list.size());
                for (OhlcData candle : list) {
                    long epochSecond;
                    // A zone not equal to ZoneOffset.UTC, such as the region id UTC, takes this
                    // branch. For such a zone it gives the same seconds as the UTC branch.
                    if (!zone.equals(ZoneOffset.UTC)) {
                        epochSecond = candle.getTime().atZone(zone).toInstant().getEpochSecond();
                    } else {
                        epochSecond = candle.getTime().toEpochSecond(ZoneOffset.UTC);
                    }
                    out.writeLong(epochSecond);
                    out.writeDouble(candle.getOpen());
                    out.writeDouble(candle.getHigh());
                    out.writeDouble(candle.getLow());
                    out.writeDouble(candle.getClose());
                    out.writeLong(candle.getVolume());
                }
            }
            System.out.println("\ud83d\udcbe Disk cache saved: " + cacheKey + " (" + list.size() + " candles)");
        } catch (Exception e) {
            // A failure part-way through can leave a truncated file. The loader then hits end of
            // file, catches the exception and returns null.
            System.out.println("\u26a0\ufe0f Disk cache write failed: " + e.getMessage());
        }
    }

    private List<OhlcData> loadCandlesFromDiskV50(String cacheKey) {
        // Called before every read, but after the first call in a process it returns at once.
        checkAndInvalidateCacheVersion();
        try {
            File cacheFile = getDiskCacheFile(cacheKey);
            // null means no usable cache in every failure path: missing file, expired file, or any
            // read error.
            if (!cacheFile.exists()) {
                return null;
            }
            ZoneId zone = getBrokerZoneIdResolved();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
                long savedAt = in.readLong();
                long ageMs = System.currentTimeMillis() - savedAt;
                // The limit is 30 × 24 × 60 × 60 = 2,592,000, times 1000L = 2,592,000,000 ms. The
                // L on the last factor makes that step long arithmetic; the int product before it
                // still fits in an int. An expired file is left on disk and is overwritten by the
                // next save.
                if (ageMs > DISK_CACHE_MAX_AGE_MS) {
                    System.out.println("\u26a0\ufe0f Disk cache expired (" + ageMs / 60000L + " min): " + cacheKey);
                    return null;
                }
                int count = in.readInt();
                // A corrupt negative count makes the ArrayList constructor throw
                // IllegalArgumentException. That is caught below and the method returns null.
                List<OhlcData> list = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    long epochSecond = in.readLong();
                    LocalDateTime time;
                    // This is the inverse of the save conversion. If the broker zone differs from
                    // the one used at save time, the same instants come back as different
                    // wall-clock times.
                    if (!zone.equals(ZoneOffset.UTC)) {
                        time = Instant.ofEpochSecond(epochSecond).atZone(zone).toLocalDateTime();
                    } else {
                        time = LocalDateTime.ofEpochSecond(epochSecond, 0, ZoneOffset.UTC);
                    }
                    double open = in.readDouble();
                    double high = in.readDouble();
                    double low = in.readDouble();
                    double close = in.readDouble();
                    long volume = in.readLong();
                    // Candles are added in file order, so the list keeps whatever order it had
                    // when saved.
                    list.add(new OhlcData(time, open, high, low, close, volume));
                }
                System.out.println("\u26a1 Disk cache loaded: " + cacheKey + " (" + count + " candles, age=" + ageMs / 1000L
                        + "s)");
                return list;
            }
        } catch (Exception e) {
            // EOFException from a short file lands here as well, so a partly written cache falls
            // back to null rather than returning partial data.
            System.out.println("\u26a0\ufe0f Disk cache read failed: " + e.getMessage());
            return null;
        }
    }

    // ==============================
    // Robot chart objects
    // ==============================

    public void setRobotComment(String robotCommentText) {
        this.robotCommentText = robotCommentText;
        try {
            // The comment is stored first and the redraw is queued. The redraw runs on the FX
            // thread, so it reads the latest value even if the comment is set again before it
            // runs.
            Platform.runLater(this::redrawChart);
        } catch (Exception e) {
            // FX toolkit may not be running
        }
    }

    public void robotObjectCreate(String name, int type, long time1, double price1) {
        // Calling this again with an existing name replaces the whole object. Colour, width, style
        // and visibility return to their defaults rather than being kept.
        RobotChartObject object = new RobotChartObject();
        object.name = name;
        object.type = type;
        object.time1 = time1;
        object.price1 = price1;
        // Neither this method nor robotObjectSet asks for a redraw, so the change shows at the
        // next redraw triggered by something else.
        robotChartObjects.put(name, object);
    }

    // Property ids: 1=time, 2=price, 6=color, 7=style, 8=width, 18=visible
    public void robotObjectSet(String name, int property, double value) {
        RobotChartObject object = robotChartObjects.get(name);
        // A property set on a name that was never created, or was already deleted, is silently
        // ignored.
        if (object == null) {
            return;
        }
        // Any property id other than 1, 2, 6, 7, 8 or 18 falls to default and changes nothing.
        switch (property) {
            case 1:
                // The cast truncates toward zero, so a fractional time or style value loses its
                // fraction; 3.9 becomes 3.
                object.time1 = (long) value;
                break;
            case 2:
                object.price1 = value;
                break;
            case 6:
                object.color = intToColor((int) value);
                break;
            case 7:
                object.style = (int) value;
                break;
            case 8:
                object.width = (int) value;
                break;
            case 18:
                // Any non-zero value, including negatives, means visible; only exactly 0.0 hides
                // the object.
                object.visible = value != 0.0;
                break;
            default:
                break;
        }
    }

    public void robotObjectDelete(String name) {
        // Deleting a name that is not present does nothing.
        robotChartObjects.remove(name);
    }

    public void clearRobotObjects() {
        // Objects and comment are cleared together. Because nothing is queued for redraw here, the
        // cleared state shows at the next redraw.
        robotChartObjects.clear();
        robotCommentText = null;
    }
}
