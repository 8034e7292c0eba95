package com.zalronix.chartdata;

import javafx.scene.Cursor;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

/**
 * ZoomScrollHandler
 * 
 * Handles chart zoom (visible candle count) and horizontal scrolling
 * via mouse drag, mouse wheel and keyboard.
 */
public class ZoomScrollHandler {
    
    // ==================== DEPENDENCIES ====================
    private final Object chartHost;
    
    // ==================== STATE ====================
    private boolean enabled = true;
    private boolean isDragging = false;
    private double dragStartX;
    private int scrollOffsetAtDragStart;
    
    // ==================== ZOOM & SCROLL ====================
    private int scrollOffset = 0;  // Horizontal scroll position
    private int visibleCandles = 150;  // Number of candles visible
    private int minVisibleCandles = 30;  // Minimum zoom level
    private int maxVisibleCandles = 500;  // Maximum zoom level
    
    // ==================== AUTO-SCROLL ====================
    private boolean autoScroll = true;
    private boolean chartShift = false;
    private double chartShiftPercentage = 25.0;
    
    // ==================== CONSTANTS ====================
    private static final double ZOOM_FACTOR = 0.15;  // 15% zoom per step
    private static final int SCROLL_STEP = 5;  // Candles per left/right step
    
    // ==================== CONSTRUCTOR ====================
    
    /**
     * Creates ZoomScrollHandler.
     * 
     * @param chartHost object whose redrawChart or updateChart method is invoked on changes
     */
    public ZoomScrollHandler(Object chartHost) {
        this.chartHost = chartHost;
        System.out.println("\u2705 ChartZoomAndScrollHandler created");
    }
    
    // ==================== INITIALIZATION ====================
    
    /**
     * Initializes event handlers on chart pane.
     */
    public void initialize(Pane pane) {
        if (pane == null) {
            System.err.println("\u274c Cannot initialize ChartZoomAndScrollHandler: chartPane is null");
            return;
        }
        
        attachHandlers(pane);
        System.out.println("\u2705 ChartZoomAndScrollHandler initialized");
    }
    
    /**
     * Attaches all event handlers to pane.
     * 
     * @param pane Pane to attach handlers to
     */
    private void attachHandlers(Pane pane) {
        pane.setOnMousePressed(this::handleMousePressed);
        pane.setOnMouseDragged(this::handleMouseDragged);
        pane.setOnMouseReleased(this::handleMouseReleased);
        pane.setOnScroll(this::handleScroll);
        pane.setOnKeyPressed(this::handleKeyPressed);
        // The pane must be able to take focus, or its key handler never receives arrow, plus,
        // minus, Home and End presses.
        pane.setFocusTraversable(true);
        
        System.out.println("\u2705 Event handlers attached");
    }
    
    // ==================== EVENT HANDLERS ====================
    
    private void handleMousePressed(MouseEvent event) {
        if (!enabled) return;
        
        // Only handle left mouse button
        if (event.getButton() != MouseButton.PRIMARY) return;
        
        // Disable auto-scroll on user interaction
        if (autoScroll) {
            autoScroll = false;
            System.out.println("\ud83d\udcca Auto-scroll disabled (user interaction)");
        }
        
        isDragging = true;
        dragStartX = event.getX();
        // The drag works from the offset at press time, not cumulatively per event, so each drag
        // event recomputes from the same origin and rounding errors do not accumulate.
        scrollOffsetAtDragStart = scrollOffset;
        
        // Change cursor to closed hand
        ((Pane) event.getSource()).setCursor(Cursor.CLOSED_HAND);
        event.consume();
    }
    
    private void handleMouseDragged(MouseEvent event) {
        if (!enabled || !isDragging) return;
        
        double deltaX = event.getX() - dragStartX;
        double width = ((Pane) event.getSource()).getWidth();
        
        // A pane not yet laid out reports width 0, which would make the pixels-per-candle division
        // yield infinity or NaN.
        if (width <= 0) return;
        
        // Convert pixel delta to candle offset
        int offsetDelta = (int) (deltaX / (width / visibleCandles));
        // Dragging right (positive deltaX) lowers the offset toward newer candles; the result is
        // floored at 0 and has no upper bound here.
        scrollOffset = scrollOffsetAtDragStart - offsetDelta;
        scrollOffset = Math.max(scrollOffset, 0);
        
        // Request redraw
        requestRedraw();
        event.consume();
    }
    
    private void handleMouseReleased(MouseEvent event) {
        if (!enabled) return;
        
        if (isDragging) {
            isDragging = false;
            ((Pane) event.getSource()).setCursor(Cursor.DEFAULT);
            System.out.println("\ud83d\udcca Scroll offset: " + scrollOffset);
        }
        event.consume();
    }
    
    private void handleScroll(ScrollEvent event) {
        if (!enabled) return;
        
        double deltaY = event.getDeltaY();
        if (deltaY > 0) {
            zoomIn();
        } else if (deltaY < 0) {
            zoomOut();
        }
        event.consume();
    }
    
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
    
    // ==================== ZOOM OPERATIONS ====================
    
    /**
     * Zooms in by reducing visible candle count (decreases field of view).
     */
    public void zoomIn() {
        int visibleCandles = this.visibleCandles;
        // Dividing by 1.15 and truncating shrinks the count, e.g. 150 becomes 130, then 113; the
        // clamp keeps it at or above minVisibleCandles.
        this.visibleCandles = (int) (visibleCandles / (1 + ZOOM_FACTOR));
        this.visibleCandles = Math.max(this.visibleCandles, minVisibleCandles);
        
        // Redraw only when the count actually changed, so repeated zooming at the limit costs no
        // redraws.
        if (this.visibleCandles != visibleCandles) {
            System.out.println("\ud83d\udd0d Zoom in: " + this.visibleCandles + " candles");
            requestRedraw();
        }
    }
    
    /**
     * Zooms out by increasing visible candle count (increases field of view).
     */
    public void zoomOut() {
        int visibleCandles = this.visibleCandles;
        // Multiplying by 1.15 and truncating grows the count, e.g. 150 becomes 172. Below 7
        // candles the product truncates back to the same value, but the minimum of at least 10
        // keeps counts above that.
        this.visibleCandles = (int) (visibleCandles * (1 + ZOOM_FACTOR));
        this.visibleCandles = Math.min(this.visibleCandles, maxVisibleCandles);
        
        if (this.visibleCandles != visibleCandles) {
            System.out.println("\ud83d\udd0d Zoom out: " + this.visibleCandles + " candles");
            requestRedraw();
        }
    }
    
    /**
     * Sets visible candle count directly (zoom level).
     * 
     * @param newCount Number of candles to show
     */
    public void setVisibleCandles(int newCount) {
        // Clamps into the range minVisibleCandles to maxVisibleCandles; if min is set above max,
        // min wins because it is applied last.
        int clamped = Math.max(minVisibleCandles, Math.min(newCount, maxVisibleCandles));
        
        if (clamped != visibleCandles) {
            visibleCandles = clamped;
            System.out.println("\ud83d\udd0d Visible candles set to: " + visibleCandles);
            requestRedraw();
        }
    }
    
    /**
     * Resets zoom to default (150 candles).
     */
    public void resetZoom() {
        // This bypasses the min and max clamp and always redraws, even when the count is already
        // 150.
        visibleCandles = 150;
        System.out.println("\ud83d\udd04 Zoom reset to default: " + visibleCandles);
        requestRedraw();
    }
    
    // ==================== SCROLL OPERATIONS ====================
    
    /**
     * Scrolls left (shows older candles).
     */
    public void scrollLeft() {
        // No upper bound is applied here; the offset can grow past the data length.
        scrollOffset += SCROLL_STEP;
        if (autoScroll) {
            autoScroll = false;
            System.out.println("\ud83d\udcca Auto-scroll disabled");
        }
        System.out.println("\u2b05\ufe0f Scroll left: offset = " + scrollOffset);
        requestRedraw();
    }
    
    /**
     * Scrolls right (shows newer candles).
     */
    public void scrollRight() {
        scrollOffset -= SCROLL_STEP;
        scrollOffset = Math.max(scrollOffset, 0);
        // Reaching offset 0 means the newest candle is in view again, so following new candles
        // resumes.
        if (scrollOffset == 0) {
            autoScroll = true;
            System.out.println("\ud83d\udcca Auto-scroll re-enabled");
        }
        System.out.println("\u27a1\ufe0f Scroll right: offset = " + scrollOffset);
        requestRedraw();
    }
    
    /**
     * Scrolls to start (oldest candles).
     */
    public void scrollToStart() {
        // A large sentinel offset rather than the data length; the renderer is expected to clamp
        // it to the oldest available candle.
        scrollOffset = 100000;  // Large value: show oldest
        autoScroll = false;
        System.out.println("\u23ee\ufe0f Scrolled to start");
        requestRedraw();
    }
    
    /**
     * Scrolls to end (newest candles).
     */
    public void scrollToEnd() {
        scrollOffset = 0;
        autoScroll = true;
        System.out.println("\u23ed\ufe0f Scrolled to end (latest)");
        requestRedraw();
    }
    
    /**
     * Sets scroll offset directly.
     * 
     * @param offset Scroll offset in candles
     */
    public void setScrollOffset(int offset) {
        // Negative offsets are floored to 0, and the auto-scroll flag is derived from the result,
        // so offset 0 and auto-scroll stay in step.
        scrollOffset = Math.max(0, offset);
        if (scrollOffset == 0) {
            autoScroll = true;
        } else {
            autoScroll = false;
        }
        requestRedraw();
    }
    
    // ==================== AUTO-SCROLL ====================
    
    /**
     * Enables auto-scroll (follow latest candles).
     */
    public void enableAutoScroll() {
        // Auto-scroll implies offset 0; both are set together so the view jumps to the newest
        // candle.
        autoScroll = true;
        scrollOffset = 0;
        System.out.println("\u2705 Auto-scroll enabled");
        requestRedraw();
    }
    
    /**
     * Disables auto-scroll.
     */
    public void disableAutoScroll() {
        autoScroll = false;
        System.out.println("\u274c Auto-scroll disabled");
    }
    
    /**
     * Toggles auto-scroll state.
     */
    public void toggleAutoScroll() {
        if (autoScroll) {
            disableAutoScroll();
        } else {
            enableAutoScroll();
        }
    }
    
    // ==================== CHART SHIFT ====================
    
    /**
     * Enables chart shift.
     * 
     * @param shiftPercentage Percentage to shift viewport (5-50%)
     */
    public void enableChartShift(double shiftPercentage) {
        chartShift = true;
        // The clamp keeps the shift between 5 and 50 percent, so at least half of the candle slots
        // stay in use.
        chartShiftPercentage = Math.max(5, Math.min(50, shiftPercentage));
        System.out.println("\u2705 Chart shift enabled: " + chartShiftPercentage + "%");
        requestRedraw();
    }
    
    /**
     * Disables chart shift.
     */
    public void disableChartShift() {
        chartShift = false;
        System.out.println("\u274c Chart shift disabled");
        requestRedraw();
    }
    
    /**
     * Sets chart shift percentage.
     */
    public void setChartShiftPercentage(double percentage) {
        // The value is stored even when shift is off, but a redraw is requested only when it is
        // on.
        chartShiftPercentage = Math.max(5, Math.min(50, percentage));
        if (chartShift) {
            System.out.println("\ud83d\udcca Chart shift: " + chartShiftPercentage + "%");
            requestRedraw();
        }
    }
    
    // ==================== HELPERS ====================
    
    /**
     * Requests chart to redraw.
     */
    private void requestRedraw() {
        // Redraw is found by reflection so any host type works. The public no-argument redrawChart
        // is tried first, and updateChart only when redrawChart does not exist. Failures are
        // logged and never rethrown.
        if (chartHost == null) return;
        
        // Try common method names
        try {
            chartHost.getClass().getMethod("redrawChart").invoke(chartHost);
        } catch (NoSuchMethodException e) {
            try {
                chartHost.getClass().getMethod("updateChart").invoke(chartHost);
            } catch (Exception e2) {
                System.err.println("\u26a0\ufe0f Could not request chart redraw: " + e2.getMessage());
            }
        } catch (Exception e) {
            System.err.println("\u26a0\ufe0f Error requesting chart redraw: " + e.getMessage());
        }
    }
    
    // ==================== STATE ACCESSORS ====================
    
    /**
     * Enables zoom and scroll.
     */
    public void enable() {
        this.enabled = true;
        System.out.println("\u2705 Zoom and scroll enabled");
    }
    
    /**
     * Disables zoom and scroll.
     */
    public void disable() {
        this.enabled = false;
        // Clears the drag flag so that a release arriving after disable does not leave a stale
        // drag; the cursor is not reset here.
        this.isDragging = false;
        System.out.println("\u274c Zoom and scroll disabled");
    }
    
    /**
     * Checks if zoom/scroll is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Checks if user is currently dragging.
     */
    public boolean isDragging() {
        return isDragging;
    }
    
    /**
     * Gets current scroll offset.
     */
    public int getScrollOffset() {
        return scrollOffset;
    }
    
    /**
     * Gets number of visible candles.
     */
    public int getVisibleCandles() {
        return visibleCandles;
    }
    
    /**
     * Gets auto-scroll state.
     */
    public boolean isAutoScroll() {
        return autoScroll;
    }
    
    /**
     * Gets chart shift state.
     */
    public boolean isChartShift() {
        return chartShift;
    }
    
    /**
     * Gets chart shift percentage.
     */
    public double getChartShiftPercentage() {
        return chartShiftPercentage;
    }
    
    // ==================== CONFIGURATION ====================
    
    /**
     * Sets minimum visible candles (minimum zoom).
     */
    public void setMinVisibleCandles(int min) {
        // The floor of 10 keeps zoom-in from collapsing the count to 0.
        this.minVisibleCandles = Math.max(10, min);
    }
    
    /**
     * Sets maximum visible candles (maximum zoom).
     */
    public void setMaxVisibleCandles(int max) {
        // No lower bound is applied, so a max below the current min is possible; setVisibleCandles
        // then resolves to min.
        this.maxVisibleCandles = Math.min(1000, max);
    }
    
    /**
     * Gets effective visible candles (accounting for chart shift).
     */
    public int getEffectiveVisibleCandles() {
        if (!chartShift) return visibleCandles;
        
        // The shift reserves the right-hand part of the view as empty space. For example, 150
        // candles with a 25 percent shift gives 150 * 0.75 = 112 candle slots.
        double shiftRatio = 1.0 - (chartShiftPercentage / 100.0);
        return (int) (visibleCandles * shiftRatio);
    }
    
    /**
     * Gets zoom percentage relative to the default of 150 visible candles.
     * Higher percentage = more zoomed in = fewer visible candles.
     */
    public double getZoomPercentage() {
        // With the default of 150 candles this returns 100; 75 candles gives 200 and 300 candles
        // gives 50. visibleCandles is never 0 under the clamps.
        return (150.0 / visibleCandles) * 100.0;
    }
    
    // ==================== DIAGNOSTICS ====================
    
    /**
     * Prints detailed diagnostics.
     */
    public void printDiagnostics() {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\ud83d\udcca ChartZoomAndScrollHandler Diagnostics");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("Enabled: " + enabled);
        System.out.println("Is Dragging: " + isDragging);
        System.out.println("Scroll Offset: " + scrollOffset);
        System.out.println("Visible Candles: " + visibleCandles);
        System.out.println("Zoom Level: " + String.format("%.1f%%", getZoomPercentage()));
        System.out.println("Auto-Scroll: " + autoScroll);
        System.out.println("Chart Shift: " + chartShift + (chartShift ? " (" + chartShiftPercentage + "%)" : ""));
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
}
