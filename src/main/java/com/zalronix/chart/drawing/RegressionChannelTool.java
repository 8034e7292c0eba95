/*
 * Lets the user place and then edit a line with two parallel lines on either side on a price
 * chart. The endpoints are stored as date-time and price, and every method converts them to pixels
 * through chartController when it needs them. While drawingCompleted is false, press, drag and
 * release create the line: press fixes the start, drag and release move the end, and release
 * registers the tool with the controller. Once the line is complete, press picks a handle through
 * getHandleAt, drag moves the body or one handle, and release clears the editing state. draw,
 * drawPreview and getHandleAt each rebuild the same screen geometry, turning the stored price
 * offset into a pixel distance along the line's unit normal.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * Regression Channel drawing tool with interactive editing.
 * Draws a regression line with parallel channel lines.
 * Fully editable - can be selected, moved, resized, and edited.
 */
public class RegressionChannelTool extends AbstractDrawingTool implements EditableDrawingTool {
    /**
     * Endpoints are kept in chart coordinates, not pixels, so the shape is re-projected whenever
     * the controller's mapping changes.
     */
    private LocalDateTime startDateTime;
    private double startPrice;
    private LocalDateTime endDateTime;
    private double endPrice;

    // Visual properties
    private Color color = Color.DARKBLUE;
    private double strokeWidth = 1.5;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;
    /**
     * This is a price difference from startPrice. Rendering uses only the absolute pixel distance
     * it maps to at the start point, so a negative value draws the same width as a positive one.
     */
    private double channelOffsetPrice; // Offset in price units for channel lines

    // Editing state
    private boolean dragging = false;
    private boolean resizing = false;
    /**
     * These codes are the values getHandleAt returns. onMouseDragged branches on them once the
     * drawing is complete.
     */
    private int activeHandle = -1; // -1=none, 0=channel body, 1=start, 2=end, 3=top, 4=bottom
    /**
     * This is the position from the previous mouse event. A body drag moves by the difference from
     * it, so it must be refreshed after every drag event.
     */
    private double prevMouseX, prevMouseY;
    private static final double HANDLE_SIZE = 8;

    public RegressionChannelTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.REGRESSION_CHANNEL);
        // Null times and NaN prices mean no point has been placed yet. draw and drawPreview return
        // early until both endpoints are set.
        this.startDateTime = null;
        this.endDateTime = null;
        this.startPrice = Double.NaN;
        this.endPrice = Double.NaN;
        // The on-screen channel width produced by this default depends entirely on the chart's
        // current price scale.
        this.channelOffsetPrice = 0.005; // Default offset in price units
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();

        // Creation phase: this press fixes the start point.
        if (!drawingCompleted) {
            startDateTime = chartController.getDateTimeForX(x);
            startPrice = chartController.getPriceForY(y);
            // Setting the end equal to the start yields a zero-length line, which renders as a
            // small cross until the first drag.
            endDateTime = startDateTime;
            endPrice = startPrice;
            activeHandle = 2; // Dragging end point during creation
        } else {
            // A press that misses every handle and the body returns -1, which sets neither
            // dragging nor resizing, so later drags only update the previous position.
            activeHandle = getHandleAt(x, y);
            prevMouseX = x;
            prevMouseY = y;
            dragging = (activeHandle == 0);
            resizing = (activeHandle > 0);
        }
        chartController.redrawChart();
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();

        if (!drawingCompleted) {
            endDateTime = chartController.getDateTimeForX(x);
            endPrice = chartController.getPriceForY(y);
        } else {
            // These deltas are incremental, measured from the previous drag event rather than from
            // the press.
            double dx = x - prevMouseX;
            double dy = y - prevMouseY;

            if (dragging) {
                // Each endpoint is shifted in pixel space and converted back, so time and price
                // move together. channelOffsetPrice is left unchanged.
                double startX = chartController.getXForDateTime(startDateTime);
                double endX = chartController.getXForDateTime(endDateTime);
                double startY = chartController.getYForPrice(startPrice);
                double endY = chartController.getYForPrice(endPrice);

                startDateTime = chartController.getDateTimeForX(startX + dx);
                endDateTime = chartController.getDateTimeForX(endX + dx);
                startPrice = chartController.getPriceForY(startY + dy);
                endPrice = chartController.getPriceForY(endY + dy);
            } else if (resizing) {
                switch (activeHandle) {
                    case 1: // Start point
                        startDateTime = chartController.getDateTimeForX(x);
                        startPrice = chartController.getPriceForY(y);
                        break;
                    case 2: // End point
                        endDateTime = chartController.getDateTimeForX(x);
                        endPrice = chartController.getPriceForY(y);
                        break;
                    case 3: { // Top channel handle
                        // Pixel distance from the main line's midpoint up to the mouse. It is mapped back
                        // through the price axis, so the stored offset stays in price units.
                        double offsetTop = (chartController.getYForPrice(startPrice)
                                + chartController.getYForPrice(endPrice)) / 2 - y;
                        // Example: start at y 200, end at y 100, mouse at y 120. The midpoint is
                        // 150 and offsetTop is 30, so the offset becomes the price at pixel 230
                        // minus startPrice. draw maps that back to a width of about 30 px.
                        channelOffsetPrice = chartController.getPriceForY(
                                chartController.getYForPrice(startPrice) + offsetTop) - startPrice;
                        break;
                    }
                    case 4: { // Bottom channel handle
                        // Mirror of the top handle: the distance below the midpoint is negated,
                        // so dragging either handle away from the line widens the channel.
                        double offsetBottom = y - (chartController.getYForPrice(startPrice)
                                + chartController.getYForPrice(endPrice)) / 2;
                        // Example: start at y 200, end at y 100, mouse at y 180. offsetBottom is
                        // 30, so the offset is the negated difference between the price at pixel
                        // 170 and startPrice, which again draws about 30 px wide.
                        channelOffsetPrice = -(chartController.getPriceForY(
                                chartController.getYForPrice(startPrice) - offsetBottom) - startPrice);
                        break;
                    }
                    default:
                        break;
                }
            }
            // This runs for body drags and handle resizes alike, keeping the next delta relative
            // to this event.
            prevMouseX = x;
            prevMouseY = y;
        }
        chartController.redrawChart();
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // Releasing ends creation, and the end point is taken from the release position.
        if (!drawingCompleted) {
            endDateTime = chartController.getDateTimeForX(event.getX());
            endPrice = chartController.getPriceForY(event.getY());
            drawingCompleted = true;
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
        }
        // The edit state is cleared after both creation and editing, so the next press starts
        // fresh.
        dragging = false;
        resizing = false;
        activeHandle = -1;
        chartController.redrawChart();
    }

    @Override
    public void draw(GraphicsContext gc) {
        if (startDateTime == null || endDateTime == null || Double.isNaN(startPrice) || Double.isNaN(endPrice)) {
            return;
        }

        double startX = chartController.getXForDateTime(startDateTime);
        double startY = chartController.getYForPrice(startPrice);
        double endX = chartController.getXForDateTime(endDateTime);
        double endY = chartController.getYForPrice(endPrice);

        // If any endpoint maps to -1 from the controller, nothing is drawn.
        if (startX == -1 || startY == -1 || endX == -1 || endY == -1) {
            return;
        }

        // Handle zero-length line
        double lineLength = Math.hypot(endX - startX, endY - startY);
        // A zero length would divide by zero in the normal calculation below, so a 10 px cross is
        // drawn at the point instead.
        if (lineLength == 0) {
            gc.setStroke(isSelected() ? Color.RED : color);
            gc.setLineWidth(isSelected() ? 2.5 : strokeWidth);
            gc.strokeLine(startX - 5, startY, startX + 5, startY);
            gc.strokeLine(startX, startY - 5, startX, startY + 5);
            if (isSelected()) {
                drawHandle(gc, startX, startY);
            }
            return;
        }

        // save and restore keep the alpha and dash settings from leaking into other drawings on
        // the same context.
        gc.save();
        gc.setGlobalAlpha(opacity);

        // Apply line style
        applyLineStyle(gc, lineStyle);

        // Calculate perpendicular direction for channel offset
        double dx = endX - startX;
        double dy = endY - startY;
        // This rotates (dx, dy) by 90 degrees and scales it to length 1. For a line from (0,0) to
        // (100,0) the normal is (0,1), so the "top" channel lies at larger y, which is lower on a
        // JavaFX canvas.
        double perpX = -dy / lineLength;
        double perpY = dx / lineLength;

        // Calculate channel offset in pixels
        double priceForOffset = startPrice + channelOffsetPrice;
        double startYOffset = chartController.getYForPrice(priceForOffset);
        // The offset is measured vertically at the start point but applied along the normal. On a
        // 45 degree line, a 30 px offset gives a vertical gap of about 42 px between the main line
        // and each channel line.
        double channelOffsetPixels = Math.abs(startYOffset - startY);

        // Channel lines (parallel to main line)
        double topStartX = startX + perpX * channelOffsetPixels;
        double topStartY = startY + perpY * channelOffsetPixels;
        double topEndX = endX + perpX * channelOffsetPixels;
        double topEndY = endY + perpY * channelOffsetPixels;

        double bottomStartX = startX - perpX * channelOffsetPixels;
        double bottomStartY = startY - perpY * channelOffsetPixels;
        double bottomEndX = endX - perpX * channelOffsetPixels;
        double bottomEndY = endY - perpY * channelOffsetPixels;

        // Draw channel fill with transparency
        Color fillColor = isSelected() ? Color.rgb(0x78, 0xB4, 0xFF, 0.15) : color.deriveColor(0, 1.0, 1.0, 0.08);
        gc.setFill(fillColor);
        gc.beginPath();
        gc.moveTo(topStartX, topStartY);
        gc.lineTo(topEndX, topEndY);
        gc.lineTo(bottomEndX, bottomEndY);
        gc.lineTo(bottomStartX, bottomStartY);
        gc.closePath();
        gc.fill();

        // Draw main regression line
        gc.setLineWidth(isSelected() ? 2.5 : strokeWidth);
        gc.setStroke(isSelected() ? Color.RED : color);
        gc.strokeLine(startX, startY, endX, endY);

        // Draw channel lines
        gc.setStroke(color);
        gc.strokeLine(topStartX, topStartY, topEndX, topEndY);
        gc.strokeLine(bottomStartX, bottomStartY, bottomEndX, bottomEndY);

        // Draw handles
        if (isSelected()) {
            gc.setFill(Color.DARKRED);
            gc.setLineDashes(0);
            drawHandle(gc, startX, startY);
            drawHandle(gc, endX, endY);
            // Draw channel handles
            drawHandle(gc, (topStartX + topEndX) / 2, (topStartY + topEndY) / 2);
            drawHandle(gc, (bottomStartX + bottomEndX) / 2, (bottomStartY + bottomEndY) / 2);
        }

        gc.restore();
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        if (startDateTime == null || endDateTime == null || Double.isNaN(startPrice) || Double.isNaN(endPrice)) {
            return;
        }

        double startX = chartController.getXForDateTime(startDateTime);
        double startY = chartController.getYForPrice(startPrice);
        double endX = chartController.getXForDateTime(endDateTime);
        double endY = chartController.getYForPrice(endPrice);

        if (startX == -1 || startY == -1 || endX == -1 || endY == -1) {
            return;
        }

        // Handle zero-length line
        double lineLength = Math.hypot(endX - startX, endY - startY);
        // During creation the first press leaves start equal to end, so this gray cross is what
        // shows before any drag.
        if (lineLength == 0) {
            gc.setStroke(Color.GRAY.deriveColor(0, 1.0, 1.0, 0.5));
            gc.setLineWidth(1.0);
            gc.strokeLine(startX - 5, startY, startX + 5, startY);
            gc.strokeLine(startX, startY - 5, startX, startY + 5);
            return;
        }

        // Calculate perpendicular direction
        double dx = endX - startX;
        double dy = endY - startY;
        double perpX = -dy / lineLength;
        double perpY = dx / lineLength;

        // Calculate channel offset in pixels
        double priceForOffset = startPrice + channelOffsetPrice;
        double startYOffset = chartController.getYForPrice(priceForOffset);
        double channelOffsetPixels = Math.abs(startYOffset - startY);

        // Channel lines
        double topStartX = startX + perpX * channelOffsetPixels;
        double topStartY = startY + perpY * channelOffsetPixels;
        double topEndX = endX + perpX * channelOffsetPixels;
        double topEndY = endY + perpY * channelOffsetPixels;

        double bottomStartX = startX - perpX * channelOffsetPixels;
        double bottomStartY = startY - perpY * channelOffsetPixels;
        double bottomEndX = endX - perpX * channelOffsetPixels;
        double bottomEndY = endY - perpY * channelOffsetPixels;

        // Draw preview in semi-transparent colors
        gc.setStroke(Color.ORANGE.deriveColor(0, 1.0, 1.0, 0.7));
        gc.setLineWidth(1.0);
        gc.setLineDashes(5);
        gc.strokeLine(startX, startY, endX, endY);
        gc.strokeLine(topStartX, topStartY, topEndX, topEndY);
        gc.strokeLine(bottomStartX, bottomStartY, bottomEndX, bottomEndY);
        // There is no save and restore here, so the dash pattern is reset by hand for whatever
        // draws next.
        gc.setLineDashes(0);
    }

    /**
     * The handle is an 8 px square centered on (cx, cy), filled with the current fill color.
     */
    private void drawHandle(GraphicsContext gc, double cx, double cy) {
        gc.fillRect(cx - HANDLE_SIZE/2, cy - HANDLE_SIZE/2, HANDLE_SIZE, HANDLE_SIZE);
    }

    /**
     * Tests the handles in priority order start, end, top, bottom, then the channel body. Each
     * handle uses a circle of radius HANDLE_SIZE, wider than the drawn square's half-width of 4,
     * so a point near an overlapping handle resolves to the earlier code.
     */
    private int getHandleAt(double mx, double my) {
        if (!isDrawingFinished()) return -1;

        double startX = chartController.getXForDateTime(startDateTime);
        double startY = chartController.getYForPrice(startPrice);
        double endX = chartController.getXForDateTime(endDateTime);
        double endY = chartController.getYForPrice(endPrice);

        if (startX == -1 || startY == -1 || endX == -1 || endY == -1) {
            return -1;
        }

        double lineLength = Math.hypot(endX - startX, endY - startY);

        if (lineLength == 0) {
            // With zero length, only the start handle can be grabbed, so a drag from there moves
            // the start and stretches the line out again.
            return Math.hypot(mx - startX, my - startY) < HANDLE_SIZE ? 1 : -1;
        }

        double dx = endX - startX;
        double dy = endY - startY;
        double perpX = -dy / lineLength;
        double perpY = dx / lineLength;

        double priceForOffset = startPrice + channelOffsetPrice;
        double startYOffset = chartController.getYForPrice(priceForOffset);
        double channelOffsetPixels = Math.abs(startYOffset - startY);

        double topStartX = startX + perpX * channelOffsetPixels;
        double topStartY = startY + perpY * channelOffsetPixels;
        double topEndX = endX + perpX * channelOffsetPixels;
        double topEndY = endY + perpY * channelOffsetPixels;

        double bottomStartX = startX - perpX * channelOffsetPixels;
        double bottomStartY = startY - perpY * channelOffsetPixels;
        double bottomEndX = endX - perpX * channelOffsetPixels;
        double bottomEndY = endY - perpY * channelOffsetPixels;

        // Check handles
        if (Math.hypot(mx - startX, my - startY) < HANDLE_SIZE) return 1;
        if (Math.hypot(mx - endX, my - endY) < HANDLE_SIZE) return 2;
        if (Math.hypot(mx - (topStartX + topEndX) / 2, my - (topStartY + topEndY) / 2) < HANDLE_SIZE) return 3;
        if (Math.hypot(mx - (bottomStartX + bottomEndX) / 2, my - (bottomStartY + bottomEndY) / 2) < HANDLE_SIZE) return 4;

        // Check if inside channel
        if (pointInChannel(mx, my, topStartX, topStartY, topEndX, topEndY, bottomEndX, bottomEndY, bottomStartX, bottomStartY)) {
            return 0;
        }

        return -1;
    }

    /**
     * Treats the four points as a convex polygon and takes the cross product of each edge with the
     * point. The point is inside when every nonzero cross product has the same sign. Zero results,
     * which happen on an edge's line, are skipped, so boundary points count as inside.
     */
    private boolean pointInChannel(double px, double py, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        int sign = 0;
        double[] xs = {x1, x2, x3, x4};
        double[] ys = {y1, y2, y3, y4};

        for (int i = 0; i < 4; i++) {
            double dx = xs[(i + 1) % 4] - xs[i];
            double dy = ys[(i + 1) % 4] - ys[i];
            double cross = dx * (py - ys[i]) - dy * (px - xs[i]);

            if (cross != 0) {
                if (sign == 0) {
                    sign = (int) Math.signum(cross);
                } else if (sign != (int) Math.signum(cross)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean hitTest(double mouseX, double mouseY) {
        // Any handle or a point inside the channel counts as a hit.
        int handle = getHandleAt(mouseX, mouseY);
        return handle != -1;
    }

    @Override
    public void move(double deltaX_pixels) {
        double startX = chartController.getXForDateTime(startDateTime);
        double endX = chartController.getXForDateTime(endDateTime);
        startDateTime = chartController.getDateTimeForX(startX + deltaX_pixels);
        endDateTime = chartController.getDateTimeForX(endX + deltaX_pixels);
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        ChannelPropertiesDialog.show(this, chartController);
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return startDateTime;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime newTime, double targetXOnScreen) {
        double startX = chartController.getXForDateTime(startDateTime);
        chartController.getYForPrice(startPrice);
        double endX = chartController.getXForDateTime(endDateTime);
        chartController.getYForPrice(endPrice);

        double deltaX = targetXOnScreen - chartController.getXForDateTime(newTime);
        double deltaY = 0; // No price change

        startDateTime = chartController.getDateTimeForX(startX + deltaX);
        endDateTime = chartController.getDateTimeForX(endX + deltaX);
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    // Getters
    public LocalDateTime getStartDateTime() { return startDateTime; }
    public double getStartPrice() { return startPrice; }
    public LocalDateTime getEndDateTime() { return endDateTime; }
    public double getEndPrice() { return endPrice; }
    /**
     * No clamping is applied, and negative offsets are accepted because rendering uses only their
     * absolute pixel distance.
     */
    public void setChannelOffsetPrice(double offset) { this.channelOffsetPrice = offset; }
    public double getChannelOffsetPrice() { return channelOffsetPrice; }

    @Override
    public Color getColor() { return color; }

    @Override
    public void setColor(Color color) { this.color = color; }

    @Override
    public double getOpacity() { return opacity; }

    @Override
    public void setOpacity(double opacity) { this.opacity = Math.max(0.0, Math.min(1.0, opacity)); }

    @Override
    public double getStrokeWidth() { return strokeWidth; }

    /**
     * Width is clamped to [0.5, 5.0], so a request of 7 is stored as 5.0.
     */
    @Override
    public void setStrokeWidth(double width) { this.strokeWidth = Math.max(0.5, Math.min(5.0, width)); }

    @Override
    public LineStyle getLineStyle() { return lineStyle; }

    @Override
    public void setLineStyle(LineStyle style) { this.lineStyle = style; }

    @Override
    protected void applyLineStyle(GraphicsContext gc, LineStyle style) {
        switch (style) {
            case DASHED:
                // This gives 5 px dashes separated by 5 px gaps, and DOTTED below uses 2 px for
                // each.
                gc.setLineDashes(5, 5);
                break;
            case DOTTED:
                gc.setLineDashes(2, 2);
                break;
            case SOLID:
            default:
                gc.setLineDashes(0);
                break;
        }
    }
}
