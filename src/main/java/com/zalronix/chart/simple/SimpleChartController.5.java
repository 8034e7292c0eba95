/*
 * JavaFX controller for a candlestick chart that keeps a list of OhlcData candles and draws them
 * on canvases injected from FXML. Horizontal zoom comes from two parallel tables of body width and
 * gap, indexed by currentZoomLevel. Every public zoom, scroll and shift method changes that state
 * and then calls recalculateVisibleCandles, updateZoomLabel and redrawAll, in that order. An
 * optional right-hand margin, the chart shift, is stored as a fraction of the canvas width and is
 * adjusted by dragging a triangle badge or the transparent hotspot around it. Resize listeners on
 * the canvases and panes ignore non-positive sizes and queue their redraws with Platform.runLater.
 */
package com.zalronix.chart.simple;

import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

public class SimpleChartController {

    @FXML private AnchorPane chartRoot;
    @FXML private AnchorPane chartPane;
    @FXML private AnchorPane priceAxisPane;
    @FXML private AnchorPane timeAxisPane;
    @FXML private Canvas mainCanvas;
    @FXML private Canvas priceAxisCanvas;
    @FXML private Canvas timeAxisCanvas;
    @FXML private Label zoomLabel;

    // Timeframe
    private String timeframe = "H1";
    /**
     * Maps the timeframe code to minutes without regard to case. A null or unrecognised code falls
     * back to 60, so "h4" gives 240 and "X" gives 60.
     */
    private int getTimeframeMinutes() {
        if (timeframe == null) return 60;
        return switch (timeframe.toUpperCase()) {
            case "M1" -> 1;
            case "M5" -> 5;
            case "M15" -> 15;
            case "M30" -> 30;
            case "H1" -> 60;
            case "H4" -> 240;
            case "D1" -> 1440;
            case "W1" -> 10080;
            case "MN1" -> 43200;
            default -> 60;
        };
    }

    // Data
    private List<OhlcData> candles = new ArrayList<>();

    // Fixed zoom levels for guaranteed pixel consistency
    private static final double[] FIXED_CANDLE_WIDTHS = {1.0, 1.0, 3.0, 5.0, 11.0, 23.0};
    /**
     * Index i of this array and of FIXED_CANDLE_WIDTHS together describe zoom level i, so both
     * arrays must keep the same length. The zoom methods check bounds only against the widths
     * array but read both arrays with the same index.
     */
    private static final double[] FIXED_CANDLE_GAPS   = {0.0, 1.0, 1.0, 2.0,  5.0,  9.0};
    /**
     * Starts at index 3, which must match the initial currentZoomLevel; resetZoom also returns to
     * level 3.
     */
    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];
    private double fixedCandleGap = FIXED_CANDLE_GAPS[3];
    /**
     * Initial guess until recalculateVisibleCandles runs. scrollToStart subtracts it from the
     * candle count.
     */
    private int visibleCandles = 200;
    /**
     * Zero is the position that scrollToLatest, auto-scroll and addCandle with auto-scroll on all
     * return to; scrollToStart sets it to the largest offset.
     */
    private int scrollOffset = 0;
    private double verticalZoom = 1.0;
    private boolean autoScroll = false;
    private boolean autoScale = true;
    /**
     * Cleared by resetZoom together with verticalZoom and autoScale.
     */
    private boolean verticalZoomDefaultsSet = false;

    // Chart shift - uses PERCENTAGE instead of pixels
    private boolean chartShiftEnabled = false;
    /**
     * Fraction of the main canvas width kept free at the right. Drags clamp it to 0.05 through
     * 0.5. At the default 0.12 on a 1000 px canvas the boundary sits at x = 880.
     */
    private double chartShiftPercentage = 0.12;  // 12% margin by default
    private Polygon shiftBadge;
    private Line shiftLine;
    /**
     * Shared by the badge and hotspot handlers. While it is set, hover restyling and hotspot exit
     * handling are skipped.
     */
    private boolean isDraggingShiftLine = false;
    /**
     * Scene X of the last press or drag event. It is reset after every drag step, so each step
     * applies only the movement since the previous event.
     */
    private double shiftDragStartX;
    /**
     * Set true when the pointer enters the hotspot and false only when an exit passes the
     * in-bounds check.
     */
    private boolean mouseOverShiftBadgeArea = false;

    // Crosshair
    private boolean crosshairEnabled = true;
    /**
     * isCrosshairEnabled reports true only when both this flag and crosshairEnabled are set.
     */
    private boolean crosshairActive = false;
    private boolean crosshairVisible = false;

    /**
     * Must stay equal to the index used to initialise fixedCandleWidth and fixedCandleGap.
     */
    private int currentZoomLevel = 3;  // Default: Level 3 (body=5px, gap=2px, total=8px)

    /**
     * Ignores null and empty candles, inserts the rest through insertCandleInOrder, snaps to the
     * newest candle when auto-scroll is on, then queues a redraw on the JavaFX application thread
     * instead of drawing directly.
     */
    public void addCandle(OhlcData candle) {
        if (candle == null) return;

        // Skip flat candles that carry no volume
        if (candle.getVolume() == 0 && candle.getOpen() == candle.getHigh()
            && candle.getHigh() == candle.getLow() && candle.getLow() == candle.getClose()) {
            return;
        }
        
        insertCandleInOrder(candle);

        if (autoScroll) {
            scrollOffset = 0;
        }
        
        Platform.runLater(this::redrawAll);
        
        System.out.println("📊 New candle added: " + candle.getTime());
    }

    public void zoomIn() {
        // At the top level (5) the call does nothing: no redraw and no log line.
        if (currentZoomLevel < FIXED_CANDLE_WIDTHS.length - 1) {
            currentZoomLevel++;
            fixedCandleWidth = FIXED_CANDLE_WIDTHS[currentZoomLevel];
            fixedCandleGap = FIXED_CANDLE_GAPS[currentZoomLevel];
            // Runs after width and gap are updated, so the visible candle count is computed from
            // the new step before the label and the redraw use it.
            recalculateVisibleCandles();
            updateZoomLabel();
            redrawAll();
            
            // The logged step is body plus gap plus one pixel. At level 3 that is 5 + 2 + 1 = 8
            // px, matching the note on the zoom level field.
            System.out.println("📊 Zoom In → Level " + currentZoomLevel + 
                    " (body=" + fixedCandleWidth + "px, gap=" + fixedCandleGap + 
                    "px, step=" + (fixedCandleWidth + fixedCandleGap + 1) + "px)");
        }
    }

    public void zoomOut() {
        // Stops at level 0, where bodies are 1 px with no gap.
        if (currentZoomLevel > 0) {
            currentZoomLevel--;
            fixedCandleWidth = FIXED_CANDLE_WIDTHS[currentZoomLevel];
            fixedCandleGap = FIXED_CANDLE_GAPS[currentZoomLevel];
            recalculateVisibleCandles();
            updateZoomLabel();
            redrawAll();
            
            System.out.println("📊 Zoom Out → Level " + currentZoomLevel + 
                    " (body=" + fixedCandleWidth + "px, gap=" + fixedCandleGap + 
                    "px, step=" + (fixedCandleWidth + fixedCandleGap + 1) + "px)");
        }
    }

    /**
     * Aliases that only forward to zoomIn and zoomOut.
     */
    public void zoomInChart() { zoomIn(); }
    public void zoomOutChart() { zoomOut(); }

    /**
     * Besides restoring level 3, it also resets the vertical state: zoom back to 1.0, auto-scale
     * back on, and the defaults flag cleared.
     */
    public void resetZoom() {
        currentZoomLevel = 3;
        fixedCandleWidth = FIXED_CANDLE_WIDTHS[currentZoomLevel];
        fixedCandleGap = FIXED_CANDLE_GAPS[currentZoomLevel];
        verticalZoom = 1.0;
        autoScale = true;
        verticalZoomDefaultsSet = false;
        recalculateVisibleCandles();
        updateZoomLabel();
        redrawAll();
        
        System.out.println("📊 Zoom Reset → Level " + currentZoomLevel + 
                " (body=" + fixedCandleWidth + "px, gap=" + fixedCandleGap + "px)");
    }

    public void setZoomLevel(int level) {
        // Out-of-range levels such as -1 or 6 are ignored silently, with no redraw.
        if (level >= 0 && level < FIXED_CANDLE_WIDTHS.length) {
            currentZoomLevel = level;
            fixedCandleWidth = FIXED_CANDLE_WIDTHS[currentZoomLevel];
            fixedCandleGap = FIXED_CANDLE_GAPS[currentZoomLevel];
            recalculateVisibleCandles();
            updateZoomLabel();
            redrawAll();
            
            System.out.println("📊 Zoom Set → Level " + currentZoomLevel + 
                    " (body=" + fixedCandleWidth + "px, gap=" + fixedCandleGap + "px)");
        }
    }

    public int getCurrentZoomLevel() { return currentZoomLevel; }

    private void updateZoomLabel() {
        if (zoomLabel != null) {
            // The width is cast to int, so level 3 shows "L3 (5px)".
            zoomLabel.setText("L" + currentZoomLevel + " (" + (int)fixedCandleWidth + "px)");
        }
    }

    /**
     * Toggle chart shift
     * When ENABLED:
     *   - A right-hand margin of chartShiftPercentage is kept free
     *   - Shift badge appears at the margin boundary
     *   - User can drag to adjust percentage
     * When DISABLED:
     *   - Badge and guide line are hidden
     */
    public void toggleChartShift() {
        System.out.println("📊 toggleChartShift() called - current state: " + chartShiftEnabled);
        // Unlike setChartShiftEnabled, this path also calls recalculateVisibleCandles before
        // redrawing, because getEffectiveChartWidth shrinks when the shift is on.
        chartShiftEnabled = !chartShiftEnabled;
        System.out.println("📊 toggleChartShift() - new state: " + chartShiftEnabled);



        if (chartShiftEnabled) {
            // setupShiftBadge returns at once after its first run, so repeated toggles reuse the
            // same nodes. The position is updated before the badge is shown so it appears at the
            // current percentage.
            setupShiftBadge();
            updateShiftBadgePosition();
            if (shiftBadge != null) shiftBadge.setVisible(true);
        } else {
            // Turning the shift off only hides the nodes. They stay in their group, ready to be
            // shown again.
            if (shiftBadge != null) shiftBadge.setVisible(false);
            if (shiftLine != null) shiftLine.setVisible(false);
        }
        recalculateVisibleCandles();
        redrawAll();
        System.out.println("📊 Chart Shift: " + (chartShiftEnabled ? "ON" : "OFF"));
    }


    public void setChartShiftEnabled(boolean enabled) {
        // Sets the flag and the badge visibility, then goes straight to redrawAll without calling
        // recalculateVisibleCandles.
        chartShiftEnabled = enabled;
        if (enabled) {
            setupShiftBadge();
            updateShiftBadgePosition();
            if (shiftBadge != null) shiftBadge.setVisible(true);
        } else {
            if (shiftBadge != null) shiftBadge.setVisible(false);
            if (shiftLine != null) shiftLine.setVisible(false);
        }
        redrawAll();
    }

    public boolean isChartShiftEnabled() { return chartShiftEnabled; }

    /**
     * Width of the data area (excludes the shift margin and a fixed right padding)
     */
    private double getEffectiveChartWidth(double width) {
        // Worked example: a 1000 px width with the shift on at 0.12 gives 880 - 15 = 865. With the
        // shift off it gives 985. Widths under 15 px yield 0.
        double effectiveWidth = width;
        if (chartShiftEnabled) {
            effectiveWidth *= (1.0 - chartShiftPercentage);
        }
        return Math.max(0, effectiveWidth - 15);
    }
    
    /**
     * Get full canvas width (for resize recalculation)
     */
    public double getTotalCanvasWidth() {
        // Falls back to the chartPane width, then to 0, when the canvas has not been injected.
        return mainCanvas != null ? mainCanvas.getWidth() : 
               (chartPane != null ? chartPane.getWidth() : 0);
    }

    /**
     * Indicator rendering helper
     */
    public double indexToScreenXUnlimited(int index) {
        // Delegates to indexToScreenX and adds no clamping of its own.
        return indexToScreenX(index);
    }

    /**
     * Helper method to extend a line from two points to the right edge of the chart
     * Returns the original end point if it is already at or beyond the right edge
     * 
     * @param startX Start X coordinate of the line
     * @param startY Start Y coordinate of the line
     * @param endX End X coordinate of the line
     * @param endY End Y coordinate of the line
     * @param rightEdge X coordinate of the right edge of the chart
     * @return double array with [extendedEndX, extendedEndY] or original end point
     */
    public static double[] extendLineToRightEdge(double startX, double startY, double endX, double endY, double rightEdge) {
        // If end point is already beyond or at the right edge, return original end point
        if (endX >= rightEdge) {
            return new double[]{endX, endY};
        }
        
        // Calculate the slope of the line
        double dx = endX - startX;
        // Anything narrower than 0.001 px is treated as vertical, which avoids dividing by a
        // near-zero dx and getting a huge slope.
        if (Math.abs(dx) < 0.001) {
            // Vertical line - return original end point
            return new double[]{endX, endY};
        }
        
        double dy = endY - startY;
        double slope = dy / dx;
        
        // Calculate the Y coordinate at the right edge using the slope
        double extendedEndX = rightEdge;
        // Example: start (0,0), end (10,5), edge 30 gives slope 0.5 and Y = 5 + 0.5 × 20 = 15. A
        // segment drawn leftwards, such as start (20,0) to end (10,5), still extends rightwards:
        // slope -0.5 and Y = 5 - 0.5 × 20 = -5.
        double extendedEndY = endY + slope * (rightEdge - endX);
        
        return new double[]{extendedEndX, extendedEndY};
    }

    private void setupShiftBadge() {
        // This guard means the nodes and their handlers are built only once per controller; later
        // calls return immediately.
        if (shiftBadge != null) return;
        // Create a small triangle shape for the badge
        shiftBadge = new Polygon();
        // A downward-pointing triangle 10 px wide and 8 px tall. Its tip sits at x = 5, which is
        // why updateShiftBadgePosition subtracts 5.
        shiftBadge.getPoints().addAll(
                0.0, 0.0,    // Top left
                10.0, 0.0,   // Top right
                5.0, 8.0     // Bottom center
        );

        // Style the shift badge - gray color
        shiftBadge.setFill(Color.rgb(80, 80, 80)); // Gray normal state
        shiftBadge.setStroke(Color.rgb(60, 60, 60));
        shiftBadge.setStrokeWidth(1);
        shiftBadge.setCursor(Cursor.H_RESIZE);

        // Line for during drag operation (initially hidden)
        shiftLine = new Line();
        shiftLine.setStroke(Color.rgb(80, 80, 80, 0.7));  // Semi-transparent gray
        shiftLine.setStrokeWidth(2);
        shiftLine.getStrokeDashArray().addAll(5.0, 5.0);
        shiftLine.setVisible(false);
        // Mouse-transparent so the dashed line never takes press or drag events away from the
        // badge and hotspot under it.
        shiftLine.setMouseTransparent(true);

        // Ensure badge & line are unmanaged so they don't participate in parent layout / resize churn
        shiftBadge.setManaged(false);
        shiftLine.setManaged(false);

        // Make picking bounds explicit to reduce surprises when used as overlay
        shiftBadge.setPickOnBounds(true);

        // Consume mouse move events to prevent hover flicker from bubbling to the chartPane
        shiftBadge.setOnMouseMoved(event -> event.consume());

        // Starts a drag: records the scene X and places the line before showing it, so it never
        // flashes at an old position.
        shiftBadge.setOnMousePressed(e -> {
            isDraggingShiftLine = true;
            shiftDragStartX = e.getSceneX();
            updateShiftLinePosition();
            shiftLine.setVisible(true);
            shiftLine.toFront();
            e.consume();
        });

        shiftBadge.setOnMouseDragged(e -> {
            if (!isDraggingShiftLine) return;
            double currentX = e.getSceneX();
            double dragDeltaX = currentX - shiftDragStartX;
            double effectiveWidth = mainCanvas.getWidth();
            // Despite its name, currentMargin is the boundary's x position, not the margin width.
            // Example: W = 1000 and p = 0.12 put the boundary at 880; a 20 px drag right moves it
            // to 900, so p = (1000 - 900) / 1000 = 0.10. Dragging right shrinks the margin.
            double currentMargin = effectiveWidth * (1.0 - chartShiftPercentage);
            double newMarginWidth = currentMargin + dragDeltaX;
            chartShiftPercentage = Math.max(0.05, Math.min(0.5, (effectiveWidth - newMarginWidth) / effectiveWidth));

            // Only update badge and line position, NOT full redraw during drag
            // Full redraw happens on mouse release
            updateShiftBadgePosition();
            updateShiftLinePosition();
            shiftDragStartX = currentX;
            e.consume();
        });

        shiftBadge.setOnMouseReleased(e -> {
            isDraggingShiftLine = false;
            shiftLine.setVisible(false);
            // A full redraw happens only on release; during the drag only the badge and line move.
            redrawAll(); // Apply chart shift change with full redraw
            System.out.println("📊 Chart shift applied: " + (int)(chartShiftPercentage * 100) + "%");
            e.consume();
        });

        // Add hover effect - subtle light-up when mouse enters (no size change)
        // Make DropShadow reusable to avoid allocating a new instance on every mouse enter
        DropShadow glow = new DropShadow();
        glow.setRadius(6);
        glow.setSpread(0.4);
        glow.setColor(Color.rgb(160, 160, 160));

        shiftBadge.setOnMouseEntered(e -> {
            // Hover restyling is skipped during a drag so the badge keeps its look until release.
            if (!isDraggingShiftLine) {
                shiftBadge.setFill(Color.rgb(120, 120, 120)); // Light up
                shiftBadge.setEffect(glow); // reuse instance
            }
        });

        shiftBadge.setOnMouseExited(e -> {
            if (!isDraggingShiftLine) {
                shiftBadge.setFill(Color.rgb(80, 80, 80)); // Back to gray
                shiftBadge.setEffect(null);
            }
        });

        // Add badge & line to a small Group so they act as a lightweight overlay.
        // Do NOT move badge/line nodes out when toggling visibility so they remain children of group.

        if (chartPane != null) {
            // Looks for an existing child Group with the id "shiftBadgeGroup" in chartPane before
            // creating one, so only one such group is ever added.
            Group group = null;
            // try to find existing group
            for (Node child : chartPane.getChildren()) {
                if (child instanceof Group g && "shiftBadgeGroup".equals(g.getId())) {
                    group = g;
                    break;
                }
            }
            if (group == null) {
                group = new Group();
                group.setId("shiftBadgeGroup");
                // Do not let group expand the layout
                group.setManaged(false);
                // Do not capture mouse events for the whole group; children handle events.
                group.setPickOnBounds(false);
                chartPane.getChildren().add(group);
            }

            // Add shiftLine to the group (permanent) so transform and visibility control drawing
            if (!group.getChildren().contains(shiftLine)) {
                group.getChildren().add(shiftLine);
            }

            // Create the draggable hotspot rectangle (positioned around badge)
            final double _HOTSPOT_W = 40.0;
            final double _HOTSPOT_H = 32.0;

            Rectangle hotspot = new Rectangle(_HOTSPOT_W, _HOTSPOT_H);
            hotspot.setFill(Color.TRANSPARENT);
            hotspot.setCursor(Cursor.H_RESIZE);
            hotspot.setManaged(false);

            // Bind translate to follow the badge
            hotspot.translateXProperty().bind(shiftBadge.translateXProperty().subtract(15));
            hotspot.translateYProperty().bind(shiftBadge.translateYProperty().subtract(12));

            hotspot.setOnMouseMoved(e -> e.consume());

            hotspot.setOnMouseEntered(e -> {
                // Ensure a single H_RESIZE cursor (set only if different to avoid churn)
                Scene scene = hotspot.getScene();
                // The scene cursor is changed only when it differs, so repeated enters do not
                // reset it.
                if (scene != null && scene.getCursor() != Cursor.H_RESIZE) {
                    scene.setCursor(Cursor.H_RESIZE);
                }
                mouseOverShiftBadgeArea = true;
                e.consume();
            });

            hotspot.setOnMouseExited(e -> {
                // If we're dragging, exit events should not tear down the drag
                if (isDraggingShiftLine) return;

                // If the mouse is still inside hotspot bounds (can happen with transforms/effects),
                // ignore this exit and keep cursor stable.
                double x = e.getX();
                double y = e.getY();
                // An exit reported while the local point is still inside the 40 × 32 rectangle is
                // ignored, so the cursor and flag stay as they are.
                if (x >= 0 && x < hotspot.getWidth() && y >= 0 && y < hotspot.getHeight()) {
                    e.consume();
                    return;
                }

                // Safe exit: reset cursor if it's H_RESIZE
                Scene scene = hotspot.getScene();
                if (scene != null && scene.getCursor() == Cursor.H_RESIZE) {
                    scene.setCursor(Cursor.DEFAULT);
                }
                mouseOverShiftBadgeArea = false;
                e.consume();
            });

            // Same drag start as the badge's press handler, so a press anywhere in the hotspot
            // begins a drag.
            hotspot.setOnMousePressed(e -> {
                isDraggingShiftLine = true;
                shiftDragStartX = e.getSceneX();
                updateShiftLinePosition();
                shiftLine.setVisible(true);
                shiftLine.toFront();
                e.consume();
            });

            // Uses the same percentage calculation as the badge's drag handler, but calls
            // drawChart on every move instead of updateShiftBadgePosition.
            hotspot.setOnMouseDragged(e -> {
                if (!isDraggingShiftLine) return;
                double currentX = e.getSceneX();
                double dragDeltaX = currentX - shiftDragStartX;
                double effectiveWidth = mainCanvas.getWidth();
                double currentMargin = effectiveWidth * (1.0 - chartShiftPercentage);
                double newMarginWidth = currentMargin + dragDeltaX;
                chartShiftPercentage = Math.max(0.05, Math.min(0.5, (effectiveWidth - newMarginWidth) / effectiveWidth));
                drawChart();
                updateShiftLinePosition();
                shiftDragStartX = currentX;
                e.consume();
            });

            hotspot.setOnMouseReleased(e -> {
                isDraggingShiftLine = false;
                shiftLine.setVisible(false);
                redrawAll();
                e.consume();
            });

            // The line is added first, then the hotspot, then the badge. Later children are drawn
            // on top, so the badge gets presses and hover where it overlaps the hotspot.
            if (!group.getChildren().contains(hotspot)) {
                group.getChildren().add(hotspot);
            }
            if (!group.getChildren().contains(shiftBadge)) {
                group.getChildren().add(shiftBadge);
            }

            // Moves the group to the end of chartPane's children so it paints above the other
            // children.
            group.toFront(); // double-ensure badge & line are topmost
        }
    }

    private void updateShiftBadgePosition() {
        if (shiftBadge == null || mainCanvas == null) return;

        double dataWidth = mainCanvas.getWidth();
        // Example: W = 1000 and p = 0.12 give x = 880, so translateX = 875 centres the 10 px
        // triangle on the boundary.
        double xPosition = dataWidth * (1.0 - chartShiftPercentage);

        // adjust so badge center is exactly on the line
        shiftBadge.setTranslateX(xPosition - 5.0);
        shiftBadge.setTranslateY(2.0);
    }

    private void updateShiftLinePosition() {
        if (shiftLine == null || chartPane == null) return;

        double dataWidth = mainCanvas.getWidth();
        double totalHeight = chartPane.getHeight();
        // Uses the same x as the badge. On a 400 px tall pane the line runs from y = 10 to y =
        // 395.
        double linePosition = dataWidth * (1.0 - chartShiftPercentage);
        shiftLine.setStartX(linePosition);
        shiftLine.setEndX(linePosition);
        shiftLine.setStartY(10); // Below badge, at top of data area
        shiftLine.setEndY(totalHeight - 5); // Stop just above the bottom edge
    }
    
    /**
     * Also turns auto-scroll on, so later candles keep the view pinned to the newest end.
     */
    public void scrollToLatest() {
        scrollOffset = 0;
        autoScroll = true;
        redrawAll();
    }

    public void scrollToStart() {
        // Example: 500 candles with 200 visible gives 300. With fewer candles than visible slots
        // it gives 0. Auto-scroll is turned off so new candles do not jump the view back.
        scrollOffset = Math.max(0, candles.size() - visibleCandles);
        autoScroll = false;
        redrawAll();
    }

    public void toggleAutoScroll() {
        // Switching auto-scroll on snaps to offset 0; switching it off leaves the offset where it
        // is.
        autoScroll = !autoScroll;
        if (autoScroll) {
            scrollOffset = 0;
        }
        System.out.println("📊 Auto Scroll: " + (autoScroll ? "ON" : "OFF") +
                " scrollOffset=" + scrollOffset);
        redrawAll();
    }

    public void setAutoScrollEnabled(boolean enabled) {
        autoScroll = enabled;
        if (autoScroll) {
            scrollOffset  = 0;
        }
        redrawAll();
    }

    public boolean isAutoScrollEnabled() { return autoScroll; }

    /**
     * Deactivating leaves crosshairEnabled true. Any other state, including after
     * setCrosshairEnabled(false), is switched to enabled and active.
     */
    public void toggleCrosshair() {
        // If crosshair is already enabled and active, deactivate it; otherwise enable and activate it
        if (crosshairEnabled && crosshairActive) {
            crosshairActive = false;
            crosshairVisible = false;
            hideCrosshair();
        } else {
            crosshairEnabled = true;
            crosshairActive = true;
        }
        System.out.println("📊 Crosshair toggled: enabled=" + crosshairEnabled + ", active=" + crosshairActive);
    }

    public void setCrosshairEnabled(boolean enabled) {
        // Enabled and active are always set to the same value here; only toggleCrosshair separates
        // them.
        this.crosshairEnabled = enabled;
        this.crosshairActive = enabled;
        if (!enabled) {
            crosshairVisible = false;
            hideCrosshair();
        }
        System.out.println("📊 Crosshair set: enabled=" + enabled + ", active=" + crosshairActive);
    }

    public boolean isCrosshairEnabled() { return crosshairEnabled && crosshairActive; }

    /**
     * The listener runs whenever chartRoot gets a new parent. It takes that parent's own parent as
     * the Region to watch, deferred with runLater until the hierarchy is attached.
     */
    private void setupParentSizeTracking() {
        // Deferred setup: wait for MDI parent to be set
        chartRoot.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent == null) return;
            
            // Parent is now set - set up resize listeners
            Platform.runLater(() -> {
                if (newParent.getParent() instanceof Region region) {
                    System.out.println("📊 MDI parent detected: " + region.getClass().getSimpleName());
                    
                    region.widthProperty().addListener((o, old, newVal) -> {
                        // Zero and negative widths are skipped; the badge is repositioned after
                        // the redraw because its x depends on the canvas width.
                        if (newVal.doubleValue() <= 0) return;
                        Platform.runLater(() -> { 
                            redrawAll();
                            if (chartShiftEnabled) updateShiftBadgePosition();
                        });
                    });
                    
                    region.heightProperty().addListener((o, old, newVal) -> {
                        if (newVal.doubleValue() <= 0) return;
                        Platform.runLater(this::redrawAll);
                    });
                    
                    // Trigger initial draw if already sized
                    if (region.getWidth() > 0 && region.getHeight() > 0) {
                        Platform.runLater(() -> {
                            redrawAll();
                            if (chartShiftEnabled) updateShiftBadgePosition();
                        });
                    }
                }
            });
        });
    }

    private void resizeChartRoot(double width, double height) {
        // Non-positive sizes are ignored, which leaves the previous preferred size in place.
        if (width <= 0 || height <= 0) return;
        chartRoot.setPrefWidth(width);
        chartRoot.setPrefHeight(height);
        chartRoot.requestLayout();
    }

    /**
     * The main canvas follows chartPane in both directions. The price axis keeps a fixed width of
     * 60 and follows chartPane's height; the time axis keeps a fixed height of 30 and follows
     * chartPane's width.
     */
    private void bindCanvasToParent() {
        mainCanvas.widthProperty().bind(chartPane.widthProperty());
        mainCanvas.heightProperty().bind(chartPane.heightProperty());

        priceAxisCanvas.setWidth(60);
        priceAxisCanvas.heightProperty().bind(chartPane.heightProperty());

        timeAxisCanvas.setHeight(30);
        timeAxisCanvas.widthProperty().bind(chartPane.widthProperty());

        setupClipping(chartPane);
        setupClipping(priceAxisPane);
        setupClipping(timeAxisPane);

        System.out.println("   ✅ V6.1 Canvas bindings: priceAxis.height=chartPane.height, timeAxis.width=chartPane.width");
    }

    /**
     * The clip rectangle is bound to the region's size, so anything drawn past its edges is hidden
     * as the region resizes. A null region is ignored.
     */
    private void setupClipping(Region region) {
        if (region == null) return;

        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(region.widthProperty());
        clip.heightProperty().bind(region.heightProperty());

        region.setClip(clip);
    }

    private void setupResizeListeners() {
        // mainCanvas resize - no resetZoom, consistent zoom
        mainCanvas.widthProperty().addListener((obs, oldW, newW) -> {
            if (newW.doubleValue() <= 0) return;
            System.out.println("📐 V4.3 CANVAS RESIZE: mainCanvas width changed: " + oldW + " → " + newW);
            Platform.runLater(() -> {
                // Only recalculate visible candles, keep zoom level and scrollOffset
                recalculateVisibleCandles(newW.doubleValue());
                redrawAll();
                if (chartShiftEnabled) updateShiftBadgePosition();
            });
        });

        // mainCanvas height resize
        mainCanvas.heightProperty().addListener((obs, oldH, newH) -> {
            if (newH.doubleValue() <= 0) return;
            System.out.println("📐 V4.3 CANVAS RESIZE: mainCanvas height changed: " + oldH + " → " + newH);
            Platform.runLater(this::redrawAll);
        });

        // chartRoot resize - no resetZoom, consistent zoom
        chartRoot.widthProperty().addListener((obs, oldW, newW) -> {
            // Changes to the root's width only request layout; drawing follows from the pane and
            // canvas listeners.
            if (newW.doubleValue() <= 0) return;
            System.out.println("📐 V4.3 ROOT RESIZE: chartRoot width changed: " + oldW + " → " + newW);
            Platform.runLater(() -> {
                chartRoot.requestLayout(); // Ensure layout recalculation
                chartPane.requestLayout();
                // Don't reset zoom, keep current scrollOffset
            });
        });

        // chartPane resize - no resetZoom
        chartPane.widthProperty().addListener((obs, oldW, newW) -> {
            if (newW.doubleValue() <= 0) return;
            System.out.println("📐 V4.0 RESIZE: chartPane width changed: " + oldW + " → " + newW);
            Platform.runLater(() -> {
                // Calls the no-argument recalculateVisibleCandles, keeping the zoom level and
                // scroll offset as they are.
                recalculateVisibleCandles();
                redrawAll();
                if (chartShiftEnabled) updateShiftBadgePosition();
            });
        });

        chartPane.heightProperty().addListener((obs, oldH, newH) -> {
            if (newH.doubleValue() <= 0) return;
            System.out.println("📐 V21 RESIZE: chartPane height changed: " + oldH + " → " + newH);
            Platform.runLater(this::redrawAll);
        });

        priceAxisPane.widthProperty().addListener((obs, oldW, newW) -> {
            if (newW.doubleValue() <= 0) return;
            Platform.runLater(() -> {
                // A price-axis width change redraws the main chart and the price labels but not
                // the time axis.
                drawChart();  // CRITICAL: Must redraw candles because width changed
                drawPriceAxis(); // And price labels
            });
        });

        priceAxisPane.heightProperty().addListener((obs, oldH, newH) -> {
            if (newH.doubleValue() <= 0) return;
            Platform.runLater(this::redrawAll); // redrawAll handles everything
        });

        timeAxisPane.widthProperty().addListener((obs, oldW, newW) -> {
            if (newW.doubleValue() <= 0) return;
            // Time-axis size changes redraw only the time axis.
            Platform.runLater(this::drawTimeAxis);
        });

        timeAxisPane.heightProperty().addListener((obs, oldH, newH) -> {
            if (newH.doubleValue() <= 0) return;
            Platform.runLater(this::drawTimeAxis);
        });

        // Vertical zoom handling is set up last, after every resize listener is in place.
        setupVerticalZoom();

        System.out.println("   ✅ Resize listeners configured (V21 with debug)");
    }



}
