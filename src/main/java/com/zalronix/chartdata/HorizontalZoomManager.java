package com.zalronix.chartdata;

import javafx.scene.Cursor;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

/**
 * HorizontalZoomManager - Simultaneous Zoom & Scroll System
 *
 * DESIGN PRINCIPLES:
 * 1. Keyboard Controls: UP/PLUS = ZoomIn, DOWN/MINUS = ZoomOut, LEFT/RIGHT = Scroll, HOME/END = Jump
 * 2. Mouse Controls: Drag = Pan Chart, Scroll Wheel = Zoom In/Out
 * 3. 6-level discrete zoom: Level 0-5 (Max Zoom Out to Max Zoom In)
 * 4. Detail level mapping via ChartDetailLevel
 * 5. Scroll functionality for historical data browsing
 */
public class HorizontalZoomManager {
    private final Object chartHost;

    // ==================== STATE ====================
    private boolean enabled = true;
    private boolean isDragging = false;

    // Drag tracking for smooth panning
    private double dragStartX;
    private int scrollOffsetAtDragStart;

    // 6-level zoom: Level 0-5 (Max Zoom Out to Max Zoom In)
    private int currentZoomLevel = 2; // Default: medium zoom
    /**
     * Must be recomputed whenever currentZoomLevel changes; every zoom path below reassigns both
     * together so the pair stays consistent.
     */
    private int visibleCandles = ChartDetailLevel.candleCountForLevel(currentZoomLevel);

    // Scroll offset for historical data browsing
    private int scrollOffset = 0; // Number of candles shifted from newest (0 = showing latest)
    private static final int SCROLL_STEP = 5; // Arrow key scroll amount (candles per press)

    // Auto-scroll: When new candle added, keep showing latest
    private boolean autoScroll = true; // Default: enabled

    // Chart Shift Mode - Reserve space for future candles
    private boolean chartShiftEnabled = false;
    private double chartShiftPercentage = 25.0; // Default: 25% empty space

    // ==================== INITIALIZATION ====================

    public HorizontalZoomManager(Object chartHost) {
        this.chartHost = chartHost;

        System.out.println("\u2705 HorizontalZoomManager created with ZoomLevel support");
        System.out.println("\ud83d\udcca Default Zoom Level: " + currentZoomLevel + " (" + visibleCandles + " candles)");
    }

    public void initialize(Pane chartPane) {
        if (chartPane == null) {
            System.err.println("\u274c Cannot initialize HorizontalZoomManager: chartPane is null");
            return;
        }

        attachEventHandlers(chartPane);
        System.out.println("\u2705 HorizontalZoomManager initialized");
    }

    private void attachEventHandlers(Pane chartPane) {
        // Mouse events
        chartPane.setOnMousePressed(this::handleMousePressed);
        chartPane.setOnMouseDragged(this::handleMouseDragged);
        chartPane.setOnMouseReleased(this::handleMouseReleased);

        // Scroll wheel for zoom
        chartPane.setOnScroll(this::handleScroll);

        // Keyboard events for scroll
        chartPane.setOnKeyPressed(this::handleKeyPressed);
        // Key events only reach the pane while it has focus; without this the keyboard handler
        // never fires.
        chartPane.setFocusTraversable(true); // Enable keyboard focus

        System.out.println("\u2705 Event handlers attached");
    }

    // ==================== ZOOM LOGIC (6-Level) ====================

    /**
     * Zoom IN - Show fewer candles (more detail)
     * Zoom Level: 0 (most zoomed out) to 5 (most zoomed in)
     */
    public void zoomIn() {
        // Level 5 is the upper bound; the same limit appears in setZoomLevel and canZoomIn and
        // must be changed in all three places.
        if (currentZoomLevel < 5) {
            currentZoomLevel++;
            visibleCandles = ChartDetailLevel.candleCountForLevel(currentZoomLevel);

            System.out.println("\ud83d\udd0d Zoom IN: Level " + currentZoomLevel + " \u2192 " + visibleCandles + " candles");
            requestChartRedraw();
        } else {
            System.out.println("\u26a0\ufe0f Already at maximum zoom (Level " + currentZoomLevel + ")");
        }
    }

    /**
     * Zoom OUT - Show more candles (less detail)
     * Zoom Level: 0 (most zoomed out) to 5 (most zoomed in)
     */
    public void zoomOut() {
        if (currentZoomLevel > 0) {
            currentZoomLevel--;
            visibleCandles = ChartDetailLevel.candleCountForLevel(currentZoomLevel);

            System.out.println("\ud83d\udd0d Zoom OUT: Level " + currentZoomLevel + " \u2192 " + visibleCandles + " candles");
            requestChartRedraw();
        } else {
            System.out.println("\u26a0\ufe0f Already at minimum zoom (Level " + currentZoomLevel + ")");
        }
    }

    /**
     * Set specific zoom level programmatically
     */
    public void setZoomLevel(int zoomLevel) {
        if (zoomLevel < 0 || zoomLevel > 5) {
            System.err.println("\u274c Invalid zoom level: " + zoomLevel + " (must be 0-5)");
            return;
        }

        if (zoomLevel != currentZoomLevel) {
            currentZoomLevel = zoomLevel;
            visibleCandles = ChartDetailLevel.candleCountForLevel(currentZoomLevel);

            System.out.println("\ud83d\udd0d Zoom Level set to: " + currentZoomLevel + " (" + visibleCandles + " candles)");
            requestChartRedraw();
        }
    }

    /**
     * Reset zoom to default level (Level 2)
     */
    public void resetZoom() {
        setZoomLevel(2);
        System.out.println("\ud83d\udd04 Zoom reset to default");
    }

    // ==================== MOUSE DRAG HANDLING ====================

    private void handleMousePressed(MouseEvent event) {
        if (!enabled) return;
        if (event.getButton() != MouseButton.PRIMARY) return;

        // Disable auto-scroll when user manually drags
        if (autoScroll) {
            autoScroll = false;
            System.out.println("\ud83d\udcca Auto-scroll disabled (user interaction)");
        }

        isDragging = true;
        dragStartX = event.getX();
        scrollOffsetAtDragStart = scrollOffset; // Record scroll position at drag start
        ((Pane) event.getSource()).setCursor(Cursor.CLOSED_HAND);
        event.consume();
    }

    private void handleMouseDragged(MouseEvent event) {
        // isDragging guards against drag events whose press was ignored, either because it was not
        // the primary button or because the manager was disabled.
        if (!enabled || !isDragging) return;

        // Calculate how many candles moved from drag start position
        double dragDeltaX = event.getX() - dragStartX;

        // Get chart width to calculate candle movement
        double chartWidth = ((Pane) event.getSource()).getWidth();
        if (chartWidth <= 0) return;

        // Pixels per candle at the current zoom; e.g. an 800px pane showing 80 candles gives 10px
        // per candle. Width was checked positive above, so this division cannot divide by zero on
        // that side.
        double candleWidth = chartWidth / visibleCandles;
        // The cast truncates toward zero, so a drag shorter than one candle width moves nothing,
        // and partial candles are dropped in either direction.
        int candlesMoved = (int) (dragDeltaX / candleWidth);

        // Set scroll offset: start position + movement (right drag = back in history)
        scrollOffset = scrollOffsetAtDragStart + candlesMoved;
        // Offset counts candles back from the newest one, so negative values are clamped to 0,
        // which is the latest candle.
        scrollOffset = Math.max(scrollOffset, 0); // Cannot scroll into future

        requestChartRedraw();
        event.consume();
    }

    private void handleMouseReleased(MouseEvent event) {
        if (!enabled) return;

        if (isDragging) {
            isDragging = false;
            ((Pane) event.getSource()).setCursor(Cursor.DEFAULT);

            System.out.println("\ud83d\udcca Scroll offset: " + scrollOffset);
        }

        // The release is consumed even when no drag was active, as long as the manager is enabled.
        event.consume();
    }

    // ==================== SCROLL WHEEL ZOOM ====================

    private void handleScroll(ScrollEvent event) {
        if (!enabled) return;

        double deltaY = event.getDeltaY();

        // A deltaY of 0, as from a purely horizontal scroll, changes nothing. Each wheel event
        // moves at most one level, whatever its size.
        if (deltaY > 0) {
            // Scroll up = Zoom IN
            zoomIn();
        } else if (deltaY < 0) {
            // Scroll down = Zoom OUT
            zoomOut();
        }

        event.consume();
    }

    // ==================== KEYBOARD SCROLL ====================

    /**
     * Handle keyboard input for scrolling and zooming
     * - LEFT ARROW:  Scroll left (show older data)
     * - RIGHT ARROW: Scroll right (show newer data)
     * - UP/PLUS:     Zoom in
     * - DOWN/MINUS:  Zoom out
     * - HOME:        Jump to oldest data
     * - END:         Jump to latest data
     */
    private void handleKeyPressed(KeyEvent event) {
        if (!enabled) return;

        KeyCode code = event.getCode();
        switch (code) {
            case LEFT:
                scrollLeft();
                event.consume();
                break;
            case RIGHT:
                scrollRight();
                event.consume();
                break;
            case UP:
            case PLUS:
            case ADD:
                zoomIn();
                event.consume();
                break;
            case DOWN:
            case MINUS:
            case SUBTRACT:
                zoomOut();
                event.consume();
                break;
            case HOME:
                scrollToStart();
                event.consume();
                break;
            case END:
                scrollToEnd();
                event.consume();
                break;
            default:
                break;
        }
    }

    /**
     * Scroll left: Show older data (increase scroll offset)
     */
    public void scrollLeft() {
        // Left scrolling has no upper bound here, unlike scrollRight, which clamps at 0.
        scrollOffset += SCROLL_STEP;

        // Keyboard scroll also disables auto-scroll
        if (autoScroll) {
            autoScroll = false;
            System.out.println("\ud83d\udcca Auto-scroll disabled");
        }

        System.out.println("\u2b05\ufe0f Scroll left: offset = " + scrollOffset);
        requestChartRedraw();
    }

    /**
     * Scroll right: Show newer data (decrease scroll offset)
     */
    public void scrollRight() {
        // Decrease offset (can go back to 0 = latest)
        scrollOffset -= SCROLL_STEP;
        scrollOffset = Math.max(scrollOffset, 0); // Cannot go beyond latest

        // Re-enable auto-scroll when returning to latest
        if (scrollOffset == 0) {
            autoScroll = true;
            System.out.println("\ud83d\udcca Auto-scroll re-enabled");
        }

        System.out.println("\u27a1\ufe0f Scroll right: offset = " + scrollOffset);
        requestChartRedraw();
    }

    /**
     * Scroll to start: Jump to oldest data
     */
    public void scrollToStart() {
        // Fixed large offset meaning "as far back as possible". This class keeps no candle count,
        // so it sets no upper bound, and any clamping to the real history length must happen in
        // whatever reads getScrollOffset().
        scrollOffset = 100000;
        autoScroll = false; // Disable auto-scroll
        System.out.println("\u23ee\ufe0f Scrolled to start");
        requestChartRedraw();
    }

    /**
     * Scroll to end: Jump to latest data (newest)
     */
    public void scrollToEnd() {
        scrollOffset = 0;
        autoScroll = true; // Re-enable auto-scroll
        System.out.println("\u23ed\ufe0f Scrolled to end");
        requestChartRedraw();
    }

    /**
     * Set scroll offset programmatically
     */
    public void setScrollOffset(int offset) {
        this.scrollOffset = Math.max(0, offset);
        // Auto-scroll is derived from the clamped offset, so any value at or below 0 also turns it
        // on.
        this.autoScroll = (scrollOffset == 0); // Auto-enable when at latest
        requestChartRedraw();
    }

    /**
     * Enable auto-scroll mode
     * Chart will automatically show latest candle when new candle is added
     */
    public void enableAutoScroll() {
        this.autoScroll = true;
        this.scrollOffset = 0; // Jump to latest
        System.out.println("\u2705 Auto-scroll enabled");
        requestChartRedraw();
    }

    /**
     * Disable auto-scroll mode
     * Chart will stay at current scroll position when new candle added
     */
    public void disableAutoScroll() {
        // Leaves scrollOffset unchanged, so the view stays where it is. enableAutoScroll, by
        // contrast, also jumps to offset 0.
        this.autoScroll = false;
        System.out.println("\u274c Auto-scroll disabled");
    }

    /**
     * Toggle auto-scroll mode
     */
    public void toggleAutoScroll() {
        if (autoScroll) {
            disableAutoScroll();
        } else {
            enableAutoScroll();
        }
    }

    // ==================== CHART SHIFT MODE ====================

    /**
     * Enable Chart Shift mode - Reserve space on right for future candles
     * @param percentage Percentage of chart width to reserve (e.g., 20.0 = 20% for future)
     */
    public void enableChartShift(double percentage) {
        this.chartShiftEnabled = true;
        // Clamped to 5 to 50 percent, so the shift can never be turned on with zero reserved space
        // or more than half the width.
        this.chartShiftPercentage = Math.max(5.0, Math.min(50.0, percentage)); // Clamp 5-50%
        System.out.println("\u2705 Chart shift enabled: " + chartShiftPercentage + "%");
        requestChartRedraw();
    }

    /**
     * Disable Chart Shift mode - chart uses full width
     */
    public void disableChartShift() {
        this.chartShiftEnabled = false;
        System.out.println("\u274c Chart shift disabled");
        requestChartRedraw();
    }

    /**
     * Update Chart Shift percentage dynamically
     */
    public void setChartShiftPercentage(double percentage) {
        // Clamps and stores the value even while shift is off; it takes effect the next time shift
        // is enabled, and redraws only if shift is already on.
        this.chartShiftPercentage = Math.max(5.0, Math.min(50.0, percentage));
        if (chartShiftEnabled) {
            System.out.println("\ud83d\udcca Chart shift: " + chartShiftPercentage + "%");
            requestChartRedraw();
        }
    }

    // ==================== CHART REDRAW ====================

    /**
     * Request chart redraw - checks for method existence before calling
     */
    private void requestChartRedraw() {
        // Without a host, every state change just updates fields and skips the redraw.
        if (chartHost == null) {
            return;
        }

        // The host type is unknown (Object), so a redraw is found by reflection. redrawChart() is
        // preferred, and updateChart() is tried only when that method does not exist.
        try {
            // Try redrawChart() first
            java.lang.reflect.Method redrawMethod = chartHost.getClass().getMethod("redrawChart");
            redrawMethod.invoke(chartHost);
        } catch (NoSuchMethodException e1) {
            // Fallback to updateChart()
            try {
                java.lang.reflect.Method updateMethod = chartHost.getClass().getMethod("updateChart");
                updateMethod.invoke(chartHost);
            } catch (Exception e2) {
                System.err.println("\u26a0\ufe0f Could not request chart redraw: " + e2.getMessage());
            }
        } catch (Exception e) {
            System.err.println("\u26a0\ufe0f Error requesting chart redraw: " + e.getMessage());
        }
    }

    // ==================== ENABLE/DISABLE ====================

    public void enableZoomAndScroll() {
        this.enabled = true;
        System.out.println("\u2705 Zoom and scroll enabled");
    }

    public void disableZoomAndScroll() {
        this.enabled = false;
        // Clearing isDragging stops a drag in progress from continuing once the manager is enabled
        // again.
        this.isDragging = false;
        System.out.println("\u274c Zoom and scroll disabled");
    }

    // ==================== GETTERS ====================

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDragging() {
        return isDragging;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getVisibleCandles() {
        return visibleCandles;
    }

    public int getCurrentZoomLevel() {
        return currentZoomLevel;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    /**
     * Check if chart shift mode is enabled
     */
    public boolean isChartShift() {
        return chartShiftEnabled;
    }

    /**
     * Get chart shift percentage
     */
    public double getChartShiftPercentage() {
        return chartShiftPercentage;
    }

    /**
     * Check if can zoom in further
     */
    public boolean canZoomIn() {
        return currentZoomLevel < 5;
    }

    /**
     * Check if can zoom out further
     */
    public boolean canZoomOut() {
        return currentZoomLevel > 0;
    }

    /**
     * Get zoom percentage (for UI display)
     * Relative to the default level: default candle count = 100%, fewer candles = higher percentage
     */
    public String getZoomPercentage() {
        int defaultCandles = ChartDetailLevel.candleCountForLevel(2); // Default level
        // Ratio of the default level's candle count to the current one; e.g. 100 default and 50
        // visible gives "200%".
        double percentage = (defaultCandles / (double) visibleCandles) * 100;
        return String.format("%.0f%%", percentage);
    }

    /**
     * Calculate effective visible candles with chart shift
     * Returns the number of candles visible in the actual chart area (excluding reserved space)
     */
    public int getEffectiveVisibleCandles() {
        if (!chartShiftEnabled) {
            return visibleCandles; // Full width
        }

        // With shift, effective visible area is smaller
        double usableWidth = 1.0 - (chartShiftPercentage / 100.0);
        return (int) (visibleCandles * usableWidth);
    }

    // ==================== DIAGNOSTICS ====================

    /**
     * Print current status (for debugging)
     */
    public void printDiagnostics() {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\ud83d\udcca HorizontalZoomManager Diagnostics");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("Enabled: " + enabled);
        System.out.println("Zoom Level: " + currentZoomLevel + " (0-5)");
        System.out.println("Visible Candles: " + visibleCandles);
        System.out.println("Scroll Offset: " + scrollOffset);
        System.out.println("Auto-Scroll: " + autoScroll);
        System.out.println("Chart Shift: " + chartShiftEnabled + (chartShiftEnabled ? " (" + chartShiftPercentage + "%)" : ""));
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
}
