/*
 * Draws and edits a two-point trend line on a chart, storing each point as a date-time and a price
 * and converting them to pixels through the controller on every paint. Creation runs across three
 * mouse events: press fixes the start, drag moves the end and repaints, and release fixes the end
 * and registers the tool with the controller. After that, the same handlers drag one endpoint or
 * the whole line. While selected or still being created, draw labels the line with its screen
 * angle, its price span and its time span in minutes. move and updatePositionFromTime shift both
 * points in time by pixels divided by the controller's pixels-per-millisecond.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class GannLineTool extends AbstractDrawingTool implements HasLineProperties {

    /**
     * Start point in chart units. The date-time stays null until the first press, so draw and
     * hitTest do nothing before then.
     */
    private LocalDateTime startDateTime;
    private double startPrice;
    private LocalDateTime endDateTime;
    private double endPrice;

    // Line Properties
    private Color color = Color.DARKGREEN;
    private double strokeWidth = 2.0;
    private LineStyle lineStyle = LineStyle.SOLID;

    // Gann specific properties
    private boolean showPriceRange = true;
    private boolean showTimeRange = true;
    private boolean showAngle = true;

    // Interaction state
    private LocalDateTime prevMouseDateTime;
    private double prevMousePrice;
    private boolean draggingHandle = false;
    private boolean draggingLine = false;
    /**
     * Picks which endpoint a handle drag rewrites; it is set on press and always reset to -1 on
     * release.
     */
    private int activeHandle = -1; // 0 for start, 1 for end

    public GannLineTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.GANN_LINE);
        // NaN marks an unset price; draw and hitTest check with Double.isNaN, because a NaN
        // comparison would never match.
        this.startPrice = Double.NaN; // Initialize
        this.endDateTime = null; // Initialize
        this.endPrice = Double.NaN;
        this.drawingCompleted = false;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setStrokeWidth(double strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public boolean isShowPriceRange() { return showPriceRange; }
    public void setShowPriceRange(boolean showPriceRange) { this.showPriceRange = showPriceRange; }
    public boolean isShowTimeRange() { return showTimeRange; }
    public void setShowTimeRange(boolean showTimeRange) { this.showTimeRange = showTimeRange; }
    public boolean isShowAngle() { return showAngle; }
    public void setShowAngle(boolean showAngle) { this.showAngle = showAngle; }

    @Override
    public void onMousePressed(MouseEvent event) {
        double screenX = event.getX();
        double screenY = event.getY();

        if (!drawingCompleted) {
            startDateTime = chartController.getDateTimeForX(screenX);
            startPrice = chartController.getPriceForY(screenY);
            // End starts equal to start, so draw sees a zero-length line and returns early until
            // the mouse moves.
            endDateTime = startDateTime; // Initialize end to start for preview
            endPrice = startPrice;
            drawingCompleted = false;
            activeHandle = -1;
            prevMouseDateTime = startDateTime;
            prevMousePrice = startPrice;
        } else {
            // Tool already completed, check if interacting with handles or line
            double sx = chartController.getXForDateTime(startDateTime);
            double sy = chartController.getYForPrice(startPrice);
            double ex = chartController.getXForDateTime(endDateTime);
            double ey = chartController.getYForPrice(endPrice);
            // The start handle is tested first, so when both ends sit within 8 px of the click the
            // start handle wins.
            double handleRadius = 8.0;

            if (Math.hypot(screenX - sx, screenY - sy) < handleRadius) {
                activeHandle = 0;
                draggingHandle = true;
                setSelected(true);
            } else if (Math.hypot(screenX - ex, screenY - ey) < handleRadius) {
                activeHandle = 1;
                draggingHandle = true;
                setSelected(true);
            } else if (hitTest(screenX, screenY)) {
                draggingLine = true;
                setSelected(true);
                // Stores the mouse position in chart units as the reference point; later drag
                // events move the line by the change from it.
                prevMouseDateTime = chartController.getDateTimeForX(screenX);
                prevMousePrice = chartController.getPriceForY(screenY);
            } else {
                // A click that misses the line and both handles deselects the tool and clears the
                // controller's current drawing tool.
                setSelected(false);
                chartController.setCurrentDrawingTool(null);
            }
        }
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        double screenX = event.getX();
        double screenY = event.getY();

        if (!drawingCompleted) {
            // During creation only the end point follows the mouse; the start stays where the
            // press put it.
            endDateTime = chartController.getDateTimeForX(screenX);
            endPrice = chartController.getPriceForY(screenY);
            chartController.redrawChart(); // For preview
        } else if (draggingHandle) {
            if (activeHandle == 0) { // Dragging start handle
                startDateTime = chartController.getDateTimeForX(screenX);
                startPrice = chartController.getPriceForY(screenY);
            } else if (activeHandle == 1) { // Dragging end handle
                endDateTime = chartController.getDateTimeForX(screenX);
                endPrice = chartController.getPriceForY(screenY);
            }
            chartController.redrawChart();
        } else if (draggingLine && event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            LocalDateTime currentDateTime = chartController.getDateTimeForX(screenX);
            double currentPrice = chartController.getPriceForY(screenY);

            if (startDateTime == null || endDateTime == null || prevMouseDateTime == null) return;

            // Whole-line drag moves both points by the same chart-unit delta, keeping the line's
            // time span and price span. Example: the mouse moves from 10:00 to 10:05 and from
            // 1.2000 to 1.2010, so both points gain 300000 ms and 0.0010.
            long deltaMillis = Duration.between(prevMouseDateTime, currentDateTime).toMillis();
            double deltaPrice = currentPrice - prevMousePrice;

            startDateTime = startDateTime.plus(deltaMillis, ChronoUnit.MILLIS);
            startPrice += deltaPrice;
            endDateTime = endDateTime.plus(deltaMillis, ChronoUnit.MILLIS);
            endPrice += deltaPrice;

            // Advancing the reference makes each event apply only its own step; without this, each
            // event would re-add the whole distance from the press point.
            prevMouseDateTime = currentDateTime;
            prevMousePrice = currentPrice;
            chartController.redrawChart();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        if (!drawingCompleted) {
            // The end is read once more from the release point, so the finished line matches where
            // the button came up, not the last drag event.
            endDateTime = chartController.getDateTimeForX(event.getX());
            endPrice = chartController.getPriceForY(event.getY());
            drawingCompleted = true;
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
            chartController.redrawChart();
        }
        // These flags are cleared on every release, whether or not this release finished the
        // creation.
        draggingHandle = false;
        draggingLine = false;
        activeHandle = -1;
    }

    @Override
    public void draw(GraphicsContext gc) {
        if (startDateTime == null || endDateTime == null || Double.isNaN(startPrice) || Double.isNaN(endPrice)) {
            return;
        }

        double x1 = chartController.getXForDateTime(startDateTime);
        double y1 = chartController.getYForPrice(startPrice);
        double x2 = chartController.getXForDateTime(endDateTime);
        double y2 = chartController.getYForPrice(endPrice);

        // Skips a line whose ends map to the same pixel, which is the case right after the
        // creation press.
        if (x1 == x2 && y1 == y2) return;

        gc.setStroke(isSelected() ? Color.RED : color);
        // A selected line is drawn in red and 0.5 px thicker than its set stroke width.
        gc.setLineWidth(isSelected() ? strokeWidth + 0.5 : strokeWidth);
        applyLineStyle(gc, lineStyle);

        gc.strokeLine(x1, y1, x2, y2);

        // Clears the dash pattern so whatever the context draws next is not dashed.
        gc.setLineDashes(); // Reset

        // Draw Gann specific information (angle, price/time range) if selected or not yet completed
        if (isSelected() || !drawingCompleted) {
            gc.setFont(Font.font("Arial", 10));
            gc.setFill(color);
            double midX = (x1 + x2) / 2;
            double midY = (y1 + y2) / 2;

            if (showAngle) {
                // Angle calculation (simplified: based on screen pixels)
                double angleRad = Math.atan2(-(y2 - y1), (x2 - x1)); // -(dy) because Y is inverted on screen
                double angleDeg = Math.toDegrees(angleRad);
                if (angleDeg < 0) angleDeg += 360;
                gc.fillText(String.format("%.1f\u00b0", angleDeg), midX + 5, midY - 5);
            }
            if (showPriceRange) {
                // Shows the absolute price difference to four decimals, so the direction of the
                // line does not change the label.
                gc.fillText(String.format("%.4f", Math.abs(endPrice - startPrice)), midX + 5, midY + 15);
            }
            if (showTimeRange) {
                // toMinutes truncates toward zero, so a 90-second span shows "1 min"; abs makes an
                // end earlier than the start read as positive.
                long diffMinutes = Math.abs(Duration.between(startDateTime, endDateTime).toMinutes());
                gc.fillText(String.format("%d min", diffMinutes), midX + 5, midY + 30);
            }
        }

        // Draw handles if selected
        if (isSelected()) {
            gc.setFill(Color.BLUE);
            double handleSize = 5.0;
            // Handles are drawn as 5 px dots centred on each end. The press and hit checks use an
            // 8 px radius, so the clickable area is larger than the dot.
            gc.fillOval(x1 - handleSize / 2, y1 - handleSize / 2, handleSize, handleSize);
            gc.fillOval(x2 - handleSize / 2, y2 - handleSize / 2, handleSize, handleSize);
        }
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // The preview runs from the start to the controller's live mouse position rather than to
        // endDateTime. It is drawn dashed, 1.5 px wide and at 0.7 alpha, and only before
        // completion.
        if (startDateTime != null && !Double.isNaN(startPrice) && !drawingCompleted) {
            double x1 = chartController.getXForDateTime(startDateTime);
            double y1 = chartController.getYForPrice(startPrice);
            double currentMouseX = chartController.getCurrentMouseX();
            double currentMouseY = chartController.getCurrentMouseY();

            gc.setStroke(color.deriveColor(0, 1, 1, 0.7)); // Semi-transparent
            gc.setLineWidth(1.5);
            gc.setLineDashes(5, 5);
            gc.strokeLine(x1, y1, currentMouseX, currentMouseY);
            gc.setLineDashes(); // Reset
        }
    }

    @Override
    public boolean hitTest(double screenX, double screenY) {
        if (startDateTime == null || endDateTime == null || Double.isNaN(startPrice) || Double.isNaN(endPrice)) {
            return false;
        }
        double hitThreshold = 8.0;
        double x1 = chartController.getXForDateTime(startDateTime);
        double y1 = chartController.getYForPrice(startPrice);
        double x2 = chartController.getXForDateTime(endDateTime);
        double y2 = chartController.getYForPrice(endPrice);

        // The 8 px tolerance is measured to the segment between the two ends, not to the infinite
        // line through them.
        if (distToSegment(screenX, screenY, x1, y1, x2, y2) < hitThreshold) {
            return true;
        }
        // Check handles if selected
        if (isSelected()) {
            double handleRadius = 8.0;
            if (Math.hypot(screenX - x1, screenY - y1) < handleRadius) return true;
            if (Math.hypot(screenX - x2, screenY - y2) < handleRadius) return true;
        }
        return false;
    }

    @Override
    public void move(double deltaX) {
        // Convert the horizontal pixel delta into a time shift applied to both points
        long deltaMillis = 0L;
        // A non-positive pixels-per-millisecond leaves the delta at zero, which avoids dividing by
        // zero. Example: at 0.001 px/ms, deltaX 30 gives 30000 ms; the cast truncates toward zero.
        if (chartController.getPixelsPerMs() > 0.0) {
            deltaMillis = (long) (deltaX / chartController.getPixelsPerMs());
        }
        if (startDateTime != null) {
            startDateTime = startDateTime.plus(deltaMillis, ChronoUnit.MILLIS);
        }
        if (endDateTime != null) {
            endDateTime = endDateTime.plus(deltaMillis, ChronoUnit.MILLIS);
        }
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        ChannelPropertiesDialog.show(this, chartController);
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        // Gann Line positions based on its start point
        return this.startDateTime;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime newAnchorDateTime, double targetX) {
        // Both points must exist; before the first press there is nothing to reposition.
        if (this.startDateTime == null || this.endDateTime == null) return;

        // Shift both points in time so the anchor lands on the target X coordinate
        double deltaX = targetX - chartController.getXForDateTime(getAnchorDateTime());
        long deltaMillis = 0L;
        if (chartController.getPixelsPerMs() > 0.0) {
            deltaMillis = (long) (deltaX / chartController.getPixelsPerMs());
        }
        this.startDateTime = this.startDateTime.plus(deltaMillis, ChronoUnit.MILLIS);
        this.endDateTime = this.endDateTime.plus(deltaMillis, ChronoUnit.MILLIS);
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    // Getters for drawing details
    public LocalDateTime getStartDateTime() { return startDateTime; }
    public double getStartPrice() { return startPrice; }
    public LocalDateTime getEndDateTime() { return endDateTime; }
    public double getEndPrice() { return endPrice; }

    @Override
    protected void applyLineStyle(GraphicsContext gc, LineStyle style) {
        // Maps each style to a dash pattern: SOLID and any other value clear dashes, DASHED is 5
        // on 5 off, and DOTTED is 2 on 3 off.
        switch (style) {
            case SOLID: gc.setLineDashes(); break;
            case DASHED: gc.setLineDashes(5, 5); break;
            case DOTTED: gc.setLineDashes(2, 3); break;
            default: gc.setLineDashes(); break;
        }
    }
}
