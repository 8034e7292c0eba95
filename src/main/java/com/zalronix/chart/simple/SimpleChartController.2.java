/*
 * Renders a candlestick chart on a JavaFX canvas with a fixed-width price axis on the right and a
 * fixed-height time axis below, and overlays text and horizontal trade lines placed by a robot.
 * initialize() anchors the panes, starts resize and mouse handling, and then defers the first draw
 * and history load until the layout has settled. Candle count follows from the content width and
 * one of six zoom levels. Candle timestamps arrive in UTC and are shown in the broker's timezone,
 * which is resolved lazily from a setter, IntegrationClient or an HTTP endpoint and cached in
 * brokerZoneId. Mouse handlers set hover flags that a per-frame watchdog reads to keep the scene
 * cursor in step.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.integration.IntegrationClient;
import com.zalronix.chart.integration.IntegrationConfig;
import com.zalronix.chart.integration.ServerConfig;
import com.zalronix.platform.PlatformPaths;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Simplified Chart Controller.
 * 
 * chartPane manages internal mainCanvas, priceAxisPane, timeAxisPane.
 * 
 * Layout:
 * ┌─────────────────────────────┬──────────────┐
 * │                             │              │
 * │         CHART AREA          │  PRICE AXIS  │
 * │                             │   (right)    │
 * │                             │              │
 * ├─────────────────────────────┼──────────────┤
 * │        TIME AXIS            │   [empty]    │
 * └─────────────────────────────┴──────────────┘
 */
public class SimpleChartController {

    // Static registry of all chart instances
    private static List<SimpleChartController> allChartControllers = new CopyOnWriteArrayList<>();

    // FXML References
    @FXML private AnchorPane chartRoot;      // Root container
    /**
     * Anchored inside its AnchorPane parent with 60 px kept free on the right and 30 px at the
     * bottom, matching the fixed axis sizes set in protectAxesMinimumSize.
     */
    @FXML private AnchorPane chartPane;      // Chart area with canvas
    @FXML private AnchorPane priceAxisPane;  // Price axis (right)
    @FXML private AnchorPane timeAxisPane;   // Time axis (bottom)
    /**
     * Set to pick on bounds in initialize(); its width is only a fallback for content-width math
     * when chartPane has no size yet.
     */
    @FXML private Canvas mainCanvas;

    // Corner box for right-bottom empty area
    private Region cornerBox;

    // Zoom Configuration: 6 fixed levels
    private static final double[] FIXED_CANDLE_WIDTHS = {1, 1, 3, 5, 11, 23};
    /**
     * Indexed by currentZoomLevel together with FIXED_CANDLE_WIDTHS, so both arrays must keep the
     * same length and the zoom level must stay within 0..5, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final double[] FIXED_CANDLE_GAPS = {0, 1, 1, 2, 5, 9};

    // Current Settings
    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];  // Start at level 3
    /**
     * These start at level 3 (5 px wide, 2 px gap) and are overwritten from the arrays on every
     * recalculateVisibleCandles call.
     */
    private double fixedCandleGap = FIXED_CANDLE_GAPS[3];
    /**
     * Default used until a recalculation succeeds; once recalculated it always stays within
     * 10..2000.
     */
    private int visibleCandles = 200;

    // Cursor state flags, enforced by the cursor watchdog
    private boolean mouseOverIndicatorLine = false;
    /**
     * Checked by the watchdog in the order shift badge, then oscillator border, then indicator
     * line, so when several are set the earlier one decides the cursor.
     */
    private boolean mouseOverShiftBadgeArea = false;
    private boolean mouseOverOscillatorBorder = false; // oscillator border top line flag

    // Tool drawing mode; when set, the cursor watchdog leaves the cursor alone
    private String currentDrawingMode = null;

    // Robot chart objects, keyed by name
    private final ConcurrentHashMap<String, RobotChartObject> robotChartObjects = new ConcurrentHashMap<>();
    /**
     * Volatile and read once into a local before drawing, so a concurrent replacement cannot
     * change the text halfway through a frame; null or empty draws nothing.
     */
    private volatile String robotCommentText = null;           // Comment drawn at top-left of chart

    // Current visible price range for robot trade line Y-positioning
    private double currentMinPrice = 0;
    /**
     * Both zero means no price range is known yet, and drawRobotChartObjects then skips all trade
     * lines.
     */
    private double currentMaxPrice = 0;

    // Server Configuration
    private String serverUrl = "";  // Resolved lazily from IntegrationConfig
    /**
     * Cached once resolved; null makes getBrokerAdminUrl resolve it again, while a failed
     * resolution returns "" without caching.
     */
    private String brokerAdminUrl = null;  // Broker Admin API base URL
    /**
     * Read once when the controller is constructed; stays 0 when ServerConfig is not configured,
     * and that 0 is then sent as the brokerId query parameter.
     */
    private Long brokerId = ServerConfig.getInstance().isConfigured() ?
                            ServerConfig.getInstance().getBrokerId() : 0L;

    // Broker timezone support — convert UTC candle timestamps to broker local time
    private ZoneId brokerZoneId = null;  // null = not yet fetched (fall back to UTC)
    /**
     * Stays false after a failed HTTP fetch, so every later resolve call tries the endpoint again
     * until a timezone is obtained or set.
     */
    private volatile boolean brokerTimezoneFetched = false;

    /**
     * URL of the Broker Admin API.
     * Uses the API endpoint from IntegrationConfig, otherwise derives an HTTP(S) URL
     * from the WebSocket URL's host and port. Returns "" if none can be resolved.
     */
    public String getBrokerAdminUrl() {
        // The API endpoint takes priority over the WebSocket-derived URL; initialize() may already
        // have filled the cache from the same endpoint.
        if (brokerAdminUrl != null) return brokerAdminUrl;
        try {
            IntegrationConfig cfg = IntegrationConfig.getInstance();
            if (cfg.isLoaded()) {
                String api = cfg.getApiEndpoint();
                if (api != null && !api.isEmpty()) {
                    brokerAdminUrl = api;
                    return brokerAdminUrl;
                }
            }
            // No API endpoint: derive Broker Admin URL from the WebSocket host.
            String wsUrl = cfg.getWebSocketUrl();
            if (wsUrl == null || wsUrl.isBlank()) return "";
            // The scheme maps wss to https and anything else, including a missing scheme, to http;
            // a WebSocket URL with port 8443 yields https with ":8443" kept, while getPort()
            // returning -1 drops the port entirely.
            URI uri = URI.create(wsUrl.trim());
            String scheme = uri.getScheme();
            if (scheme == null) scheme = "ws";
            String httpScheme = scheme.equalsIgnoreCase("wss") ? "https" : "http";
            String host = uri.getHost();
            int port = uri.getPort();
            // A URL without a parsable host, and any exception from URI.create on malformed input,
            // yields "" with nothing cached.
            if (host == null) return "";
            brokerAdminUrl = httpScheme + "://" + host + (port > 0 ? (":" + port) : "");
            return brokerAdminUrl;
        } catch (Exception ignored) {
            return "";
        }
    }
    
    /** Returns wall-clock time in Broker's timezone. */
    private LocalDateTime nowBrokerTime() {
        // May trigger the lazy timezone lookup, including an HTTP call, and falls back to UTC
        // wall-clock time when none is known.
        return LocalDateTime.now(getBrokerZoneIdResolved());
    }

    /**
     * Index into the two zoom arrays; level 3 matches the initial width and gap values above.
     */
    private int currentZoomLevel = 3;

    // Current candle tracking for live updates
    private LocalDateTime currentCandleTime = null;

    // Chart background color (default white)
    private Color backgroundColor = Color.WHITE;

    // Static Chart Registry
    private static SimpleChartController instance;

    // ══════════════════════════════════════════════════════════════════
    // ROBOT CHART OBJECT
    // ══════════════════════════════════════════════════════════════════
    public static class RobotChartObject {
        /**
         * Key under which the object is stored in robotChartObjects; it is also drawn as the start
         * of the trade-line label.
         */
        public String name;
        /**
         * Only type 1 is drawn; objects of any other type are kept in the map but skipped at
         * render time.
         */
        public int type;         // 1=tradeLine (horizontal price line)
        public double price1;
        public long time1;
        public Color color = Color.RED;
        public int width = 1;
        /**
         * Any value other than 1 or 2 draws a solid line.
         */
        public int style = 0;    // 0=solid, 1=dashed, 2=dotted
        public boolean visible = true;
        public String text;
    }

    /**
     * Convert an int RGB color to a JavaFX Color.
     */
    private Color intToColor(int argb) {
        // Handle common named colors first (fast path)
        if (argb == 0xFF0000) return Color.RED;
        // Only these eight exact int values hit the named constants; any other value, including
        // one with bits set above the low 24, goes through component extraction.
        if (argb == 0x0000FF) return Color.BLUE;
        if (argb == 0x00FF00) return Color.LIME;
        if (argb == 0xFF00FF) return Color.FUCHSIA;
        if (argb == 0x00FFFF) return Color.CYAN;
        if (argb == 0xFFFF00) return Color.YELLOW;
        if (argb == 0xFF8000) return Color.ORANGE;
        if (argb == 0xFFFFFF) return Color.WHITE;
        // General case: extract RGB components
        int r = (argb >> 16) & 0xFF;
        // Bits above the low 24 are ignored, so 0x12345678 produces rgb(0x34, 0x56, 0x78) with
        // full opacity.
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        if (r == 0 && g == 0 && b == 0) return Color.BLACK;
        return Color.rgb(r, g, b);
    }

    /**
     * Draw Robot comment text at top-left of chart canvas.
     */
    private void drawRobotComment(GraphicsContext g) {
        // Copied to a local because the field is volatile and may be replaced from another thread
        // between the check and the drawing.
        String txt = robotCommentText;
        if (txt == null || txt.isEmpty()) return;
        try {
            g.save();
            g.setFont(Font.font("Consolas", 11));
            // The text colour flips with the background so the comment stays readable on both dark
            // and light charts.
            g.setFill(isDarkBackground() ? Color.web("#E0E0E0") : Color.web("#1A1A1A"));
            String[] lines = txt.split("\n");
            // Lines start 14 px down and advance 14 px each, so three lines land at y = 14, 28 and
            // 42, all at x = 8.
            double y = 14;
            for (String line : lines) {
                g.fillText(line, 8, y);
                y += 14;
            }
            g.restore();
        } catch (Exception ignored) {}
    }

    /**
     * Draw Robot chart objects (trade lines) on the canvas.
     * Each trade line is drawn as a horizontal line at its price with a label.
     */
    private void drawRobotChartObjects(GraphicsContext g, double width, double height) {
        // Always draw comment
        drawRobotComment(g);

        // The comment above is drawn even when there are no objects or no price range, so it shows
        // before any data arrives.
        if (robotChartObjects.isEmpty()) return;
        if (currentMinPrice == 0 && currentMaxPrice == 0) return;
        // A zero or inverted range would make the price-to-Y scaling divide by zero or flip, so
        // nothing is drawn in that case.
        double priceRange = currentMaxPrice - currentMinPrice;
        if (priceRange <= 0) return;

        for (RobotChartObject obj : robotChartObjects.values()) {
            // The negated comparison also skips NaN prices, because NaN > 0 is false.
            if (obj.type != 1 /*TRADE_LINE*/ || !(obj.price1 > 0)) continue;
            double y = tradeLinePriceToY(obj.price1, height, priceRange);
            // Lines whose price maps outside the canvas height are skipped rather than clipped.
            if (y < 0 || y > height) continue;

            // Stroke, width and dash pattern are set per object, because the shared
            // GraphicsContext keeps whatever the previous object left.
            g.setStroke(obj.color);
            g.setLineWidth(obj.width);
            if (obj.style == 1) g.setLineDashes(6, 3);
            else if (obj.style == 2) g.setLineDashes(2, 2);
            else g.setLineDashes((double[]) null);

            g.strokeLine(0, y, width, y);
            // Dashes are cleared after each stroke so later drawing on the same context is solid
            // again.
            g.setLineDashes((double[]) null);

            // Label: name + price badge on left
            String label = obj.name + " " + formatTradePrice(obj.price1);
            g.setFont(Font.font("Arial", FontWeight.BOLD, 9));
            g.setFill(obj.color);
            // Width is estimated at 6 px per character plus 2, so a 9-character label is counted
            // as 56 px when choosing its x position.
            double labelW = label.length() * 6 + 2;
            // The label baseline sits 3 px above the line so the text does not overlap the stroke.
            double labelX = placeLeftBadgeX(y, 11, labelW);
            g.fillText(label, labelX, y - 3);
        }
    }

    // ═══════════════════════════════════════════════════════
    // BROKER TIMEZONE SUPPORT
    // ═══════════════════════════════════════════════════════

    /**
     * Resolve the broker's timezone.
     * Uses the timezone set via setBrokerTimezone(), IntegrationClient or the REST API.
     * Returns UTC if no timezone is available yet.
     */
    private ZoneId getBrokerZoneIdResolved() {
        // Once a zone is cached, none of the lookups below run again.
        if (brokerZoneId != null) return brokerZoneId;

        // Try to get broker timezone from IntegrationClient
        try {
            // Any exception here, including an invalid zone ID thrown by ZoneId.of, is swallowed
            // and the HTTP fallback is tried next.
            IntegrationClient client = IntegrationClient.getInstance();
            String tz = client.getBrokerTimezone();
            if (tz != null && !tz.isEmpty()) {
                brokerZoneId = ZoneId.of(tz);
                brokerTimezoneFetched = true;
                System.out.println("📊 Broker timezone from IntegrationClient: " + brokerZoneId);
                return brokerZoneId;
            }
        } catch (Exception ignored) {}

        // Try to fetch from REST API until a timezone has been resolved
        if (!brokerTimezoneFetched) {
            try {
                // A blocking HTTP request on the calling thread; with an empty admin URL the
                // request path has no host part.
                String json = httpGet(getBrokerAdminUrl() + "/api/chart/broker-timezone?brokerId=" + brokerId);
                // The contains check is only a quick filter; extractString still has to yield a
                // non-empty value that ZoneId.of accepts.
                if (json != null && json.contains("timezone")) {
                    String tz = extractString(json, "timezone");
                    if (tz != null && !tz.isEmpty()) {
                        brokerZoneId = ZoneId.of(tz);
                        brokerTimezoneFetched = true;
                        System.out.println("📊 Broker timezone from API: " + brokerZoneId);
                        return brokerZoneId;
                    }
                }
            } catch (Exception e) {
                System.out.println("⚠️ Could not fetch broker timezone from API: " + e.getMessage());
            }
        }

        // The UTC fallback is not cached, so the next call repeats the lookups.
        return ZoneOffset.UTC; // Fallback
    }

    /**
     * Set broker timezone directly.
     */
    public void setBrokerTimezone(String ianaTimezone) {
        // Null or empty input is ignored and any previously set zone is kept.
        if (ianaTimezone == null || ianaTimezone.isEmpty()) return;
        try {
            // An unknown ID makes ZoneId.of throw, which is caught below and leaves the current
            // zone and flags unchanged.
            ZoneId newZone = ZoneId.of(ianaTimezone);
            // Compared before the assignment; when brokerZoneId is still null any valid zone
            // counts as a change.
            boolean changed = !newZone.equals(brokerZoneId);
            brokerZoneId = newZone;
            brokerTimezoneFetched = true;
            // When timezone changes, reset the live candle tracker.
            if (changed) {
                // Cleared only when the zone actually differs, so setting the same zone again
                // keeps the live candle being tracked.
                currentCandleTime = null;
                System.out.println("📊 Broker timezone set: " + brokerZoneId + " → live candle reset");
            }
        } catch (Exception e) {
            System.out.println("⚠️ Invalid timezone '" + ianaTimezone + "': " + e.getMessage());
        }
    }

    /**
     * Convert UTC LocalDateTime to broker timezone.
     *
     * @param utcTime UTC time from server
     * @return Broker local time
     */
    private LocalDateTime convertUtcToBrokerTime(LocalDateTime utcTime) {
        if (utcTime == null) return null;
        ZoneId bz = getBrokerZoneIdResolved();
        // UTC skips the conversion; for a zone at +03:00, 12:00 UTC becomes 15:00 local, and near
        // DST transitions the local time follows the zone rules.
        if (bz.equals(ZoneOffset.UTC)) return utcTime; // No conversion needed
        // Treat utcTime as UTC, convert to broker zone
        return utcTime.atZone(ZoneOffset.UTC).withZoneSameInstant(bz).toLocalDateTime();
    }

    @FXML
    public void initialize() {
        System.out.println("📊 SimpleChartController v4.0 (professional Resize) initializing...");

        // Pick mouse events on the canvas bounds rather than on drawn pixels.
        if (mainCanvas != null) {
            // Bounds picking lets mouse events hit transparent areas of the canvas, not only
            // painted pixels.
            mainCanvas.setPickOnBounds(true);
            System.out.println("✅ V109: mainCanvas.pickOnBounds = true (prevents per-tick synthetic mouse events)");
        }

        // Delete old disk cache files once; a marker file records that this has run.
        try {
            File cacheDir = PlatformPaths.getHistoryCacheDir();
            // The marker makes the cleanup one-shot: it is created whether or not any .cache files
            // existed, and deleting it runs the cleanup again.
            File marker = new File(cacheDir, ".v50_timezone_fix");
            if (cacheDir.exists() && !marker.exists()) {
                // Only files ending in .cache are removed; listFiles returns null on an I/O error,
                // which skips the deletion loop.
                File[] oldFiles = cacheDir.listFiles((d, n) -> n.endsWith(".cache"));
                if (oldFiles != null && oldFiles.length > 0) {
                    int deleted = 0;
                    for (File f : oldFiles) {
                        if (f.delete()) deleted++;
                    }
                    System.out.println("🧹 V50: Cleared " + deleted + " old disk cache files (timezone fix upgrade)");
                }
                // If this throws, the catch below logs it and the cleanup runs again on the next
                // start.
                marker.createNewFile();
            }
        } catch (Exception e) {
            System.out.println("⚠️ V50: Cache cleanup skipped: " + e.getMessage());
        }

        // Load server URL from IntegrationConfig (HTTP API endpoint, not the WebSocket endpoint)
        try {
            IntegrationConfig config = IntegrationConfig.getInstance();
            if (config.isLoaded()) {
                String apiUrl = config.getApiEndpoint();
                if (apiUrl != null && !apiUrl.isEmpty()) {
                    // Both the server URL and the admin URL cache are seeded from the same
                    // endpoint, so getBrokerAdminUrl returns this without recomputing it.
                    serverUrl = apiUrl;
                    brokerAdminUrl = apiUrl;
                    System.out.println("📡 V35: Using Broker Admin at: " + apiUrl);
                }
            } else {
                System.out.println("📡 V29: IntegrationConfig not loaded yet - will resolve URL lazily");
            }
        } catch (Exception e) {
            System.out.println("⚠️ IntegrationConfig not available yet - will resolve URL lazily");
        }

        // Register chart instance
        allChartControllers.add(this);

        // Bind chartPane to root layout bounds
        bindChartPaneToRoot();

        // Protect axes from being squeezed to zero width
        protectAxesMinimumSize();

        // Size tracking is set up before the canvas bindings and resize listeners so those start
        // from a tracked parent size.
        setupParentSizeTracking();
        bindCanvasToParent();
        setupResizeListeners();

        // Setup mouse interactions
        setupMouseHandlers();

        // Setup crosshair lines
        setupCrosshairLines();

        // Setup corner box for right-bottom empty area
        setupCornerBox();

        // The display panels and tooltips are set up after the mouse handlers and crosshair.
        setupDisplayPanels();

        setupCandleTooltip();

        setupIndicatorTooltip();

        // Initial draw with delay to ensure layout is complete
        Platform.runLater(() -> {
            // Nested runLater calls push the first draw past two trips through the FX event queue,
            // giving the layout passes time to assign real sizes to chartPane.
            Platform.runLater(() -> {
                System.out.println("📊 Initial draw - chartPane size: " + chartPane.getWidth() + "x" + chartPane.getHeight());
                resizeCanvases();
                recalculateVisibleCandles();
                redrawAll();
                // History loading starts only after the first sizing and draw, so it can use the
                // visible candle count computed from the real width.
                loadHistoricalData();

                // Delayed recalculation after layout stabilizes
                Platform.runLater(() -> {
                    // A third deferral recalculates once more in case the layout changed sizes
                    // after the first draw.
                    System.out.println("📊 V4.0: Delayed recalculation after layout stabilizes");
                    recalculateVisibleCandles();
                    redrawAll();
                });

                // Diagnostic cursor-change listener (console + log file) and cursor watchdog
                if (chartPane != null && chartPane.getScene() != null) {
                    // Without a scene at this point, neither the cursor log nor the watchdog is
                    // installed.
                    Scene scene = chartPane.getScene();
                    // A one-element array so the lambda below can read a writer that is assigned
                    // after the array is created; it stays null when the file cannot be opened.
                    final PrintWriter[] logWriter = {null};
                    try {
                        // The log file goes on the Desktop if that folder exists, otherwise
                        // directly in the user home, and is opened in append mode with autoflush.
                        String userHome = System.getProperty("user.home");
                        File desktop = new File(userHome, "Desktop");
                        File logFile = new File(desktop.exists() ? desktop : new File(userHome),
                                "v94-cursor.log");
                        logWriter[0] = new PrintWriter(new FileWriter(logFile, true), true); // autoflush
                        logWriter[0].println("");
                        logWriter[0].println("════════════════════════════════════════════════");
                        logWriter[0].println("V94 cursor log started at " + new Date());
                        logWriter[0].println("Log file: " + logFile.getAbsolutePath());
                        logWriter[0].println("════════════════════════════════════════════════");
                        System.out.println("✅ V94B: Cursor log file -> " + logFile.getAbsolutePath());
                    } catch (Exception logEx) {
                        System.err.println("[V94B] Failed to open log file: " + logEx.getMessage());
                    }
                    // Runs on every scene cursor change, whatever set it, and only logs; it never
                    // changes the cursor itself.
                    scene.cursorProperty().addListener((obs, oldCursor, newCursor) -> {
                        long now = System.currentTimeMillis();
                        // Tag each change with a timestamp and the calling method of this class.
                        String caller = "(unknown)";
                        // Takes the first stack frame whose class name contains
                        // SimpleChartController and not $Lambda, giving method and line of the
                        // code that changed the cursor, or "(unknown)".
                        try {
                            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                            for (StackTraceElement el : stack) {
                                String cn = el.getClassName();
                                if (cn.contains("SimpleChartController") && !cn.contains("$Lambda")) {
                                    caller = el.getMethodName() + ":" + el.getLineNumber();
                                    break;
                                }
                            }
                        } catch (Exception ignored) {}
                        String line = "[" + now + "] [V94-CURSOR] "
                            + oldCursor + " -> " + newCursor
                            + " | oscBorder=" + mouseOverOscillatorBorder
                            + " indLine=" + mouseOverIndicatorLine
                            + " shift=" + mouseOverShiftBadgeArea
                            + " | from=" + caller;
                        System.out.println(line);
                        if (logWriter[0] != null) logWriter[0].println(line);
                    });

                    // An AnimationTimer runs handle on the FX thread every frame, so it re-applies
                    // the hover cursor whenever other code has overwritten it.
                    AnimationTimer wdt = new AnimationTimer() {
                        @Override public void handle(long nowNanos) {
                            // Stops doing anything once chartPane is detached from its scene,
                            // though the timer itself keeps running.
                            if (chartPane == null || chartPane.getScene() == null) return;
                            // Skip while a drawing tool is armed
                            if (currentDrawingMode != null) return;
                            Cursor desired;
                            Cursor observed = chartPane.getScene().getCursor();
                            // Each branch writes only when the observed cursor differs, which
                            // avoids a cursor-change event every frame.
                            if (mouseOverShiftBadgeArea && observed != Cursor.H_RESIZE) {
                                desired = Cursor.H_RESIZE;
                                chartPane.getScene().setCursor(desired);
                            } else if (mouseOverOscillatorBorder && observed != null && observed != Cursor.N_RESIZE) {
                                // This branch also requires a non-null observed cursor, so a scene
                                // with no cursor set is left as it is.
                                desired = Cursor.N_RESIZE;
                                chartPane.getScene().setCursor(desired);
                            } else if (mouseOverIndicatorLine && observed != Cursor.HAND) {
                                desired = Cursor.HAND;
                                chartPane.getScene().setCursor(desired);
                            }
                            // else: leave current cursor as-is
                        }
                    };
                    // This timer is started here and never stopped in this class.
                    wdt.start();
                    System.out.println("✅ V94 cursor watchdog started");
                }
            });
        });

        System.out.println("✅ SimpleChartController v4.0 initialized");
    }

    /**
     * Anchor chartPane inside its AnchorPane parent and clear its size constraints.
     */
    private void bindChartPaneToRoot() {
        // With either pane missing, nothing is anchored or resized.
        if (chartRoot != null && chartPane != null) {
            // Set chartPane to expand in all directions
            if (chartPane.getParent() instanceof AnchorPane) {
                // The anchors take effect only because the parent is an AnchorPane; under another
                // parent just the size limits below are applied.
                AnchorPane parent = (AnchorPane) chartPane.getParent();
                // Anchor to expand
                AnchorPane.setTopAnchor(chartPane, 0.0);
                AnchorPane.setLeftAnchor(chartPane, 0.0);
                // Leave space: 60px for price axis (right), 30px for time axis (bottom)
                AnchorPane.setRightAnchor(chartPane, 60.0);
                AnchorPane.setBottomAnchor(chartPane, 30.0);
                System.out.println("✅ V2.8: chartPane anchored in AnchorPane parent");
            }
            // Ensure chartPane has no fixed size constraints
            chartPane.setMinSize(0, 0);
            // Open min and max sizes let the anchors stretch the pane to whatever the parent gives
            // it.
            chartPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            System.out.println("✅ V2.8: chartPane min/max size configured");
        } else {
            System.out.println("⚠️ V2.8: chartRoot or chartPane is null, skipping bind");
        }
    }

    /**
     * Get chart content width: chartPane width (or canvas width as fallback) minus 60 (price axis width).
     */
    private double getChartContentWidth() {
        // Use chartPane width as primary source
        double paneWidth = chartPane != null ? chartPane.getWidth() : 0;
        // The canvas width is used only while chartPane still reports no size, such as before the
        // first layout pass.
        if (paneWidth <= 0 && mainCanvas != null) {
            // Fallback: only use mainCanvas if chartPane has no size yet
            paneWidth = mainCanvas.getWidth();
        }
        // 0 means the width is unknown, and callers then leave visibleCandles unchanged.
        if (paneWidth <= 0) return 0;
        // Chart content = pane width minus price axis (fixed 60px)
        return Math.max(0, paneWidth - 60);
    }

    /**
     * Calculate and update visibleCandles based on chart width and current zoom level.
     */
    private void recalculateVisibleCandles() {
        // Uses the measured pane width; for example a pane 860 px wide gives 800 px of content
        // after the 60 px axis.
        double contentWidth = getChartContentWidth();
        // Returning early keeps the previous visibleCandles and zoom values while the width is
        // unknown.
        if (contentWidth <= 0) return;

        // Get current zoom level settings
        fixedCandleWidth = FIXED_CANDLE_WIDTHS[currentZoomLevel];
        // The extra 1.0 below is added per candle, so level 3 needs 5 + 2 + 1 = 8 px per candle
        // and 800 px fits 100 candles.
        fixedCandleGap = FIXED_CANDLE_GAPS[currentZoomLevel];

        // Calculate visible candles that fit in the measured width
        double totalCandleWidth = fixedCandleWidth + fixedCandleGap + 1.0; // Each candle + gap to next
        // The cast truncates: at level 5 each candle takes 23 + 9 + 1 = 33 px, so 800 px fits
        // 24.24, giving 24.
        int maxFitCandles = contentWidth > 0 ? (int)(contentWidth / totalCandleWidth) : visibleCandles;
        visibleCandles = maxFitCandles;

        // Apply limits
        if (visibleCandles < 10) visibleCandles = 10;
        // The limits apply after the fit, so a 40 px content width at level 5 gives 1 and is
        // raised to 10, and a very wide pane at level 0 is capped at 2000.
        if (visibleCandles > 2000) visibleCandles = 2000;
    }

    /**
     * Overload: Calculate visible candles from explicit canvas width (avoids stale readback).
     */
    private void recalculateVisibleCandles(double explicitCanvasWidth) {
        // Subtracts 15 from the given width rather than 60; a width of 15 or less falls back to
        // the measured-width version.
        double contentWidth = Math.max(0, explicitCanvasWidth - 15);
        if (contentWidth <= 0) {
            recalculateVisibleCandles();
            return;
        }
        fixedCandleWidth = FIXED_CANDLE_WIDTHS[currentZoomLevel];
        fixedCandleGap = FIXED_CANDLE_GAPS[currentZoomLevel];
        double totalCandleWidth = fixedCandleWidth + fixedCandleGap + 1.0;
        // Same per-candle formula as above: at level 3 an 815 px width leaves 800 px and gives 100
        // candles.
        if (totalCandleWidth > 0) visibleCandles = (int)(contentWidth / totalCandleWidth);
        if (visibleCandles < 10) visibleCandles = 10;
        if (visibleCandles > 2000) visibleCandles = 2000;
    }

    /**
     * Protect axes from being squeezed to zero width during resize.
     * Also ensures chartPane and chartRoot have proper minimum sizes.
     */
    private void protectAxesMinimumSize() {
        // Price axis: fixed 60px width
        double priceAxisWidth = 60.0;
        // Time axis: fixed 30px height
        double timeAxisHeight = 30.0;
        // Chart area minimum size
        double minChartWidth = 10.0;
        // Mins only, with no max, so chartPane can still grow with its anchors.
        double minChartHeight = 50.0;

        // Min, pref and max are all set to 60 so the layout can neither shrink nor stretch the
        // price axis; this matches the 60 px right anchor on chartPane.
        if (priceAxisPane != null) {
            priceAxisPane.setMinWidth(priceAxisWidth);
            priceAxisPane.setPrefWidth(priceAxisWidth);
            priceAxisPane.setMaxWidth(priceAxisWidth);
            System.out.println("   ✅ Price axis: FIXED width=" + priceAxisWidth);
        }

        // Likewise pins the time axis at 30 px, matching the bottom anchor on chartPane.
        if (timeAxisPane != null) {
            timeAxisPane.setMinHeight(timeAxisHeight);
            timeAxisPane.setPrefHeight(timeAxisHeight);
            timeAxisPane.setMaxHeight(timeAxisHeight);
            System.out.println("   ✅ Time axis: FIXED height=" + timeAxisHeight);
        }

        if (chartPane != null) {
            chartPane.setMinWidth(minChartWidth);
            chartPane.setMinHeight(minChartHeight);
            System.out.println("   ✅ Chart area: min=" + minChartWidth + "x" + minChartHeight);
        }

        // Minimum size for chartRoot
        if (chartRoot != null) {
            // Lower bounds for the whole chart during resizing.
            double minRootWidth = 80.0;
            double minRootHeight = 114.0;
            chartRoot.setMinWidth(minRootWidth);
            chartRoot.setMinHeight(minRootHeight);
            System.out.println("   ✅ Chart root: min=" + minRootWidth + "x" + minRootHeight);
        }
    }
    
    /**
     * Setup corner box for right-bottom empty area.
     * This region fills the gap between price axis and time axis.
     */
    private void setupCornerBox() {
        // Without all three panes no corner box is created, and updateCornerBoxColor then does
        // nothing.
        if (chartRoot == null || priceAxisPane == null || timeAxisPane == null) {
            System.out.println("⚠️ Cannot setup corner box - missing panes");
            return;
        }
        
        cornerBox = new Region();
        // The colour is applied as an inline CSS style, so later colour changes must call
        // updateCornerBoxColor to stay in sync.
        cornerBox.setStyle("-fx-background-color: " + toHexString(backgroundColor) + ";");  // Dynamic background color
        
        // Get initial size from axes
        double cornerWidth = priceAxisPane.getPrefWidth() > 0 ? priceAxisPane.getPrefWidth() : 60;
        // Pref sizes are used because the axes have not been laid out yet; 60 and 30 apply only
        // when no pref size is set.
        double cornerHeight = timeAxisPane.getPrefHeight() > 0 ? timeAxisPane.getPrefHeight() : 30;
        
        // Min, pref and max are set equal so the AnchorPane cannot resize the box.
        cornerBox.setPrefSize(cornerWidth, cornerHeight);
        cornerBox.setMinSize(cornerWidth, cornerHeight);
        cornerBox.setMaxSize(cornerWidth, cornerHeight);
        
        // Position at right-bottom corner using AnchorPane constraints
        AnchorPane.setRightAnchor(cornerBox, 0.0);
        // Anchored only to the right and bottom, so the box keeps its own size in that corner.
        AnchorPane.setBottomAnchor(cornerBox, 0.0);
        
        // Add to chartRoot
        chartRoot.getChildren().add(cornerBox);
        // Sent to the back of chartRoot's children so the axes and chart drawn over it stay
        // visible.
        cornerBox.toBack();  // Behind axes
        
        // Update corner size when axes sizes change
        priceAxisPane.widthProperty().addListener((obs, old, newVal) -> {
            // Zero-size updates are ignored so a transient collapse during layout does not shrink
            // the box to nothing.
            if (newVal.doubleValue() > 0) {
                cornerBox.setPrefWidth(newVal.doubleValue());
                cornerBox.setMinWidth(newVal.doubleValue());
                cornerBox.setMaxWidth(newVal.doubleValue());
            }
        });
        // Height follows the time axis the same way the width follows the price axis.
        timeAxisPane.heightProperty().addListener((obs, old, newVal) -> {
            if (newVal.doubleValue() > 0) {
                cornerBox.setPrefHeight(newVal.doubleValue());
                cornerBox.setMinHeight(newVal.doubleValue());
                cornerBox.setMaxHeight(newVal.doubleValue());
            }
        });
        
        System.out.println("   ✅ Corner box configured");
    }

    /**
     * Apply the current background color to the corner box.
     */
    private void updateCornerBoxColor() {
        // Does nothing until setupCornerBox has created the box.
        if (cornerBox != null) {
            cornerBox.setStyle("-fx-background-color: " + toHexString(backgroundColor) + ";");
        }
    }
    
}
