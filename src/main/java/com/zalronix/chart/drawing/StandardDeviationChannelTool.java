package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Standard deviation channel drawing tool.
 * Draws a center line between two points with parallel upper and lower channel lines.
 */
public class StandardDeviationChannelTool extends AbstractDrawingTool implements EditableDrawingTool {
    
    /**
     * Screen position of the first anchor; the move and resize paths change it first, then the
     * chart values are derived from it.
     */
    private Point2D startPoint;
    private Point2D endPoint;
    /**
     * Chart-space copy of startPoint. endPrice minus startPrice sets the channel width, so these
     * must be kept in step with the pixel points.
     */
    private LocalDateTime startDateTime;
    private double startPrice;
    private LocalDateTime endDateTime;
    private double endPrice;
    /**
     * Only one of isDrawing, isDragging and isResizing is set by a press. On release they are
     * cleared in that order of priority.
     */
    private boolean isDrawing = false;
    private boolean isDragging = false;
    private boolean isResizing = false;
    
    // Default styling
    private Color color = Color.rgb(0, 150, 0);
    private double strokeWidth = 1.5;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;
    
    // Channel-specific properties
    private double deviationMultiplier = 2.0; // Default to 2 standard deviations
    private boolean showLabels = true;
    private boolean fillChannel = false;
    private Color fillColor = Color.rgb(0, 150, 0, 0.1); // Light green fill
    
    // Handle resizing
    private enum Handle { START, END, NONE }
    /**
     * The handle grabbed on press. It goes back to NONE on release so a later drag cannot resize
     * by mistake.
     */
    private Handle activeHandle = Handle.NONE;
    /**
     * Drag deltas are measured from this point, and it is moved forward after each drag step, so
     * movement adds up step by step and is not counted twice.
     */
    private Point2D lastMousePos;
    
    /**
     * Creates a new standard deviation channel tool.
     * 
     * @param chartController Reference to the chart controller
     */
    public StandardDeviationChannelTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.STANDARD_DEVIATION_CHANNEL);
    }
    
    @Override
    public void onMousePressed(MouseEvent e) {
        double mouseX = e.getX();
        double mouseY = e.getY();
        lastMousePos = new Point2D(mouseX, mouseY);
        
        // A new channel begins on every press until a drag of more than 5 px finishes one. A tiny
        // click-release therefore leaves the tool ready to start again.
        if (!isDrawingFinished()) {
            // Starting a new drawing
            startPoint = new Point2D(mouseX, mouseY);
            endPoint = new Point2D(mouseX, mouseY);
            
            // Store in chart coordinates
            startDateTime = chartController.getDateTimeForX(mouseX);
            startPrice = chartController.getPriceForY(mouseY);
            // A new channel starts with zero length. Its width, |endPrice - startPrice| times the
            // multiplier, is 0 until the mouse moves.
            endDateTime = startDateTime;
            endPrice = startPrice;
            
            isDrawing = true;
            // The drawing stays unfinished while dragging. onMouseReleased decides whether it
            // becomes finished.
            setDrawingFinished(false);
        } else if (isSelected()) {
            // Check if we're grabbing a handle for resizing
            Handle handle = getHandleAt(mouseX, mouseY);
            if (handle != Handle.NONE) {
                activeHandle = handle;
                isResizing = true;
            } else if (isOnChannel(mouseX, mouseY)) {
                isDragging = true;
            }
        }
    }
    
    @Override
    public void onMouseDragged(MouseEvent e) {
        double mouseX = e.getX();
        double mouseY = e.getY();
        
        if (isDrawing) {
            // Update end point while drawing
            endPoint = new Point2D(mouseX, mouseY);
            
            // Update chart coordinates
            endDateTime = chartController.getDateTimeForX(mouseX);
            endPrice = chartController.getPriceForY(mouseY);
        } else if (isResizing && activeHandle != Handle.NONE) {
            // Resize based on active handle
            handleResize(mouseX, mouseY);
        } else if (isDragging && lastMousePos != null) {
            // Move the channel
            double deltaX = mouseX - lastMousePos.getX();
            double deltaY = mouseY - lastMousePos.getY();
            
            // Both ends shift by the same pixel delta. That keeps the slope and length, but the
            // price gap, and with it the channel width, is read again from the new y values.
            startPoint = new Point2D(startPoint.getX() + deltaX, startPoint.getY() + deltaY);
            endPoint = new Point2D(endPoint.getX() + deltaX, endPoint.getY() + deltaY);
            
            // Update chart coordinates
            updateDateTimeValues();
            
            lastMousePos = new Point2D(mouseX, mouseY);
        }
    }
    
    @Override
    public void onMouseReleased(MouseEvent e) {
        if (isDrawing) {
            isDrawing = false;
            
            // If the channel is too small, don't finish drawing
            if (Math.abs(endPoint.getX() - startPoint.getX()) > 5 || 
                Math.abs(endPoint.getY() - startPoint.getY()) > 5) {
                setDrawingFinished(true);
            }
        } else if (isResizing) {
            isResizing = false;
            activeHandle = Handle.NONE;
        } else if (isDragging) {
            isDragging = false;
        }
    }
    
    @Override
    public void draw(GraphicsContext gc) {
        if (startPoint == null || endPoint == null) {
            return;
        }
        
        // The save and restore pair keeps the alpha, line style and fill set here from reaching
        // drawings painted later.
        gc.save();
        gc.setGlobalAlpha(opacity);
        
        // Draw the channel
        gc.setStroke(color);
        gc.setLineWidth(strokeWidth);
        
        // Apply line style
        applyLineStyle(gc, lineStyle);
        
        double x1 = startPoint.getX();
        double y1 = startPoint.getY();
        double x2 = endPoint.getX();
        double y2 = endPoint.getY();
        
        // Draw the central line
        gc.strokeLine(x1, y1, x2, y2);
        
        // Channel width in price units
        double deviation = calculateDeviation();
        
        // Draw upper and lower channel lines
        drawParallelLine(gc, x1, y1, x2, y2, deviation);  // Upper channel
        // A negative deviation puts the lower line the same pixel distance on the other side of
        // the centre line.
        drawParallelLine(gc, x1, y1, x2, y2, -deviation); // Lower channel
        
        // Fill the channel if enabled
        if (fillChannel) {
            drawChannelFill(gc, x1, y1, x2, y2, deviation);
        }
        
        // Draw labels if enabled
        if (showLabels) {
            drawLabels(gc, x1, y1, x2, y2, deviation);
        }
        
        // Draw handles if selected
        if (isSelected() && !isDrawing) {
            drawHandles(gc);
        }
        
        gc.restore();
    }
    
    @Override
    public void drawPreview(GraphicsContext gc) {
        // Same as draw for standard deviation channel
        draw(gc);
    }
    
    /**
     * Calculates the channel width in price units: the price distance
     * between the two points times the deviation multiplier.
     */
    private double calculateDeviation() {
        // The width comes from the price gap between the anchors, not from a statistic over price
        // data. Example: anchors at 100 and 104 with multiplier 2.0 give 8 price units.
        double lineLength = Math.abs(endPrice - startPrice);
        return lineLength * deviationMultiplier;
    }
    
    /**
     * Draws a line parallel to the main line at the given deviation.
     */
    private void drawParallelLine(GraphicsContext gc, double x1, double y1, double x2, double y2, 
                                 double deviation) {
        // Calculate line direction
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        
        // A zero-length centre line has no direction, so no parallel line is drawn, which also
        // avoids dividing by zero.
        if (length > 0) {
            // Calculate normal vector (perpendicular to the line)
            double nx = -dy / length;
            double ny = dx / length;
            
            // Convert the price deviation to pixels
            double pixelDev = chartController.getYForPrice(0) - chartController.getYForPrice(deviation);
            
            // Draw the parallel line
            gc.strokeLine(
                x1 + nx * pixelDev, y1 + ny * pixelDev,
                x2 + nx * pixelDev, y2 + ny * pixelDev
            );
        }
    }
    
    /**
     * Fills the area between the upper and lower channel lines.
     */
    private void drawChannelFill(GraphicsContext gc, double x1, double y1, double x2, double y2, 
                               double deviation) {
        // Calculate line direction
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        
        if (length > 0) {
            // Calculate normal vector (perpendicular to the line)
            double nx = -dy / length;
            double ny = dx / length;
            
            // Calculate chart to pixel scale
            double pixelDev = chartController.getYForPrice(0) - chartController.getYForPrice(deviation);
            
            // Create a filled polygon between the lines
            double[] xPoints = new double[4];
            double[] yPoints = new double[4];
            
            // Points of the filled area
            xPoints[0] = x1 + nx * pixelDev;
            yPoints[0] = y1 + ny * pixelDev;
            xPoints[1] = x2 + nx * pixelDev;
            yPoints[1] = y2 + ny * pixelDev;
            xPoints[2] = x2 - nx * pixelDev;
            yPoints[2] = y2 - ny * pixelDev;
            xPoints[3] = x1 - nx * pixelDev;
            yPoints[3] = y1 - ny * pixelDev;
            
            gc.setFill(fillColor);
            gc.fillPolygon(xPoints, yPoints, 4);
        }
    }
    
    /**
     * Draws labels for the channel.
     */
    private void drawLabels(GraphicsContext gc, double x1, double y1, double x2, double y2, 
                          double deviation) {
        gc.setFill(color);
        gc.setFont(Font.font(10));
        gc.setTextAlign(TextAlignment.LEFT);
        
        // Position the labels at the end of the line
        double labelX = x2 + 5;
        
        // Draw upper deviation label
        String upperLabel = String.format("+%.1fσ", deviationMultiplier);
        // Label offsets go straight up and down using getPixelsPerPriceUnit. They follow the end
        // point on the y-axis only, not the tilted channel lines.
        gc.fillText(upperLabel, labelX, y2 - deviation * chartController.getPixelsPerPriceUnit());
        
        // Draw center line label
        gc.fillText("Center", labelX, y2);
        
        // Draw lower deviation label
        String lowerLabel = String.format("-%.1fσ", deviationMultiplier);
        gc.fillText(lowerLabel, labelX, y2 + deviation * chartController.getPixelsPerPriceUnit());
    }
    
    /**
     * Draws handles for manipulation.
     */
    private void drawHandles(GraphicsContext gc) {
        gc.setFill(Color.WHITE);
        gc.setStroke(Color.BLACK);
        gc.setLineWidth(1);
        
        double handleSize = 8;
        
        // Draw handle at start point
        drawHandle(gc, startPoint.getX(), startPoint.getY(), handleSize);
        
        // Draw handle at end point
        drawHandle(gc, endPoint.getX(), endPoint.getY(), handleSize);
    }
    
    /**
     * Draws a handle at the specified position.
     */
    private void drawHandle(GraphicsContext gc, double x, double y, double size) {
        gc.fillRect(x - size / 2, y - size / 2, size, size);
        gc.strokeRect(x - size / 2, y - size / 2, size, size);
    }
    
    @Override
    public boolean hitTest(double x, double y) {
        if (startPoint == null || endPoint == null) {
            return false;
        }
        
        // Check if handle is clicked
        if (isSelected()) {
            Handle handle = getHandleAt(x, y);
            if (handle != Handle.NONE) {
                return true;
            }
        }
        
        // Check if on the channel lines
        return isOnChannel(x, y);
    }
    
    /**
     * Determines if a point is on the channel lines.
     */
    private boolean isOnChannel(double x, double y) {
        if (startPoint == null || endPoint == null) {
            return false;
        }
        
        // Pointer tolerance in pixels for the centre line and both channel lines.
        double hitRadius = 5.0;
        double x1 = startPoint.getX();
        double y1 = startPoint.getY();
        double x2 = endPoint.getX();
        double y2 = endPoint.getY();
        
        // Check if on the main line
        double distToMain = distToSegment(x, y, x1, y1, x2, y2);
        if (distToMain < hitRadius) {
            return true;
        }
        
        // Check if on upper channel line
        double deviation = calculateDeviation();
        
        // Calculate line direction
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        
        // With zero length only the centre-line test above can hit, since the parallel lines are
        // not defined.
        if (length > 0) {
            // Calculate normal vector
            double nx = -dy / length;
            double ny = dx / length;
            
            // Calculate pixel deviation
            double pixelDev = chartController.getYForPrice(0) - chartController.getYForPrice(deviation);
            
            // Check upper line
            double distToUpper = distToSegment(
                x, y,
                x1 + nx * pixelDev, y1 + ny * pixelDev,
                x2 + nx * pixelDev, y2 + ny * pixelDev
            );
            
            if (distToUpper < hitRadius) {
                return true;
            }
            
            // Check lower line
            double distToLower = distToSegment(
                x, y,
                x1 - nx * pixelDev, y1 - ny * pixelDev,
                x2 - nx * pixelDev, y2 - ny * pixelDev
            );
            
            if (distToLower < hitRadius) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Determines which handle is at the specified position.
     */
    private Handle getHandleAt(double x, double y) {
        if (startPoint == null || endPoint == null) {
            return Handle.NONE;
        }
        
        // The start handle is checked first, so when both ends overlap within 8 px, START wins.
        double handleRadius = 8.0;
        
        // Check start handle
        double distToStart = Math.hypot(x - startPoint.getX(), y - startPoint.getY());
        if (distToStart < handleRadius) {
            return Handle.START;
        }
        
        // Check end handle
        double distToEnd = Math.hypot(x - endPoint.getX(), y - endPoint.getY());
        if (distToEnd < handleRadius) {
            return Handle.END;
        }
        
        return Handle.NONE;
    }
    
    /**
     * Handles resizing the channel when dragging a handle.
     */
    private void handleResize(double x, double y) {
        // Each handle updates its pixel point and its chart values together so the two stay
        // matched.
        switch (activeHandle) {
            case START:
                startPoint = new Point2D(x, y);
                startDateTime = chartController.getDateTimeForX(x);
                startPrice = chartController.getPriceForY(y);
                break;
            case END:
                endPoint = new Point2D(x, y);
                endDateTime = chartController.getDateTimeForX(x);
                endPrice = chartController.getPriceForY(y);
                break;
            default:
                break;
        }
    }
    
    /**
     * Updates the date and price values based on current screen coordinates.
     */
    private void updateDateTimeValues() {
        if (startPoint != null) {
            startDateTime = chartController.getDateTimeForX(startPoint.getX());
            startPrice = chartController.getPriceForY(startPoint.getY());
        }
        
        if (endPoint != null) {
            endDateTime = chartController.getDateTimeForX(endPoint.getX());
            endPrice = chartController.getPriceForY(endPoint.getY());
        }
    }
    
    // EditableDrawingTool implementation
    
    @Override
    public void move(double deltaX) {
        if (startPoint != null && endPoint != null) {
            // Only x changes, so the prices stay the same. The dates are read again from the
            // shifted pixels.
            startPoint = new Point2D(startPoint.getX() + deltaX, startPoint.getY());
            endPoint = new Point2D(endPoint.getX() + deltaX, endPoint.getY());
            updateDateTimeValues();
        }
    }
    
    @Override
    public void updatePositionFromTime(LocalDateTime timePoint, double newX) {
        // Only a horizontal move is applied
        if (this.startDateTime != null && timePoint.equals(this.startDateTime)) {
            move(newX - startPoint.getX());
        }
    }
    
    @Override
    public void onDoubleClick(MouseEvent e) {
        ChannelPropertiesDialog.show(this, chartController);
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
    public double getOpacity() {
        return opacity;
    }
    
    @Override
    public void setOpacity(double opacity) {
        // Opacity is clamped to 0..1. Example: 1.4 is stored as 1.
        this.opacity = Math.max(0, Math.min(1, opacity));
    }
    
    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }
    
    @Override
    public void setStrokeWidth(double width) {
        // Stroke width is clamped to 0.5..5 px.
        this.strokeWidth = Math.max(0.5, Math.min(5, width));
    }
    
    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }
    
    @Override
    public void setLineStyle(LineStyle style) {
        this.lineStyle = style;
    }
    
    // Getters and setters for standard deviation channel-specific properties
    
    public LocalDateTime getStartDateTime() {
        return startDateTime;
    }
    
    public double getStartPrice() {
        return startPrice;
    }
    
    public LocalDateTime getEndDateTime() {
        return endDateTime;
    }
    
    public double getEndPrice() {
        return endPrice;
    }
    
    public double getDeviationMultiplier() {
        return deviationMultiplier;
    }
    
    public void setDeviationMultiplier(double multiplier) {
        // The multiplier is clamped to 0.1..5. A value of 0 is stored as 0.1, so a channel with a
        // price gap always has some width.
        this.deviationMultiplier = Math.max(0.1, Math.min(5, multiplier));
    }
    
    public boolean isShowLabels() {
        return showLabels;
    }
    
    public void setShowLabels(boolean show) {
        this.showLabels = show;
    }
    
    public boolean isFillChannel() {
        return fillChannel;
    }
    
    public void setFillChannel(boolean fill) {
        this.fillChannel = fill;
    }
    
    public Color getFillColor() {
        return fillColor;
    }
    
    public void setFillColor(Color color) {
        this.fillColor = color;
    }
}
