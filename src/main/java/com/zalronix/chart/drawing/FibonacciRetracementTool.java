/*
 * Lets the user drag out a Fibonacci retracement on a chart, then select, reshape, move and redraw
 * it. Press, drag and release first fix a start and an end anchor, each a date-time plus a price,
 * through the chart controller's coordinate conversions. After release, the finished drawing is
 * handed to the controller, and a later press on the selected tool grabs the start or end handle
 * instead. Anchors are kept in chart units rather than pixels, so every draw, hit test and cursor
 * update converts them back to screen coordinates. drawPreview renders only while the drawing is
 * unfinished, and each level's price is interpolated between the two anchor prices by that level's
 * ratio.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class FibonacciRetracementTool extends AbstractDrawingTool implements HasLevels, HasLineProperties {
    /**
     * The two anchors in chart units: the start is ratio 0.0 and the end is ratio 1.0 of every
     * level.
     */
    private LocalDateTime startDateTime;
    private double startPrice;
    private LocalDateTime endDateTime;
    private double endPrice;

    /**
     * Base color is used only for the dashed preview trend line; strokeWidth sets the level line
     * width and also widens the hit tolerance.
     */
    private Color color = Color.PURPLE;
    private double strokeWidth = 1.2;
    private LineStyle lineStyle = LineStyle.SOLID;

    /**
     * Style of the diagonal start-to-end line drawn by draw once the tool is finished.
     */
    private Color trendLineColor = Color.PURPLE;
    private double trendLineWidth = 1.5;
    private LineStyle trendLineStyle = LineStyle.SOLID;

    /**
     * List order matters: the fill band for a level spans from the previous list entry, so bands
     * only come out right when levels are in ascending ratio order.
     */
    private List<Level> fibonacciLevels;

    /**
     * Set on a press over a handle of a selected finished tool, and cleared on release or by
     * handleExternalMousePress.
     */
    private boolean isDragging = false;
    private DragHandle activeHandle = DragHandle.NONE;
    private double dragStartX, dragStartY;

    private enum DragHandle { NONE, START, END }

    /**
     * Starts unfinished with the default level set; the anchors stay null until the first press.
     */
    public FibonacciRetracementTool(ChartAreaController controller) {
        super(controller, DrawingToolType.FIBONACCI_RETRACEMENT);
        initializeDefaultLevels();
    }

    /**
     * The fourth argument is the alpha of the band filled between this level and the one before it
     * in the list, so the first entry's band value is not drawn while it stays first.
     */
    private void initializeDefaultLevels() {
        fibonacciLevels = new ArrayList<>();
        fibonacciLevels.add(new Level(0.0,   Color.rgb(160, 160, 255), 0.22, "0.0%",   true, LineStyle.SOLID));
        fibonacciLevels.add(new Level(0.236, Color.rgb(120, 200, 255), 0.12, "23.6%",  true, LineStyle.SOLID));
        fibonacciLevels.add(new Level(0.382, Color.rgb( 80, 220, 255), 0.10, "38.2%",  true, LineStyle.SOLID));
        fibonacciLevels.add(new Level(0.500, Color.rgb(100, 220, 180), 0.12, "50.0%",  true, LineStyle.SOLID));
        fibonacciLevels.add(new Level(0.618, Color.rgb(180, 255, 170), 0.12, "61.8%",  true, LineStyle.SOLID));
        fibonacciLevels.add(new Level(0.786, Color.rgb(200, 150, 240), 0.13, "78.6%",  true, LineStyle.SOLID));
        fibonacciLevels.add(new Level(1.0,   Color.rgb(255, 190, 140), 0.16, "100.0%", true, LineStyle.SOLID));
    }


    @Override
    public void onMousePressed(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        // While unfinished, each press restarts the drawing, collapsing both anchors onto the
        // pressed point until a drag moves the end.
        if (!drawingCompleted) {
            // Start a new drawing at the pressed point
            startDateTime = chartController.getDateTimeForX(mouseX);
            startPrice = chartController.getPriceForY(mouseY);
            // End point starts at the same position and follows the drag
            endDateTime = startDateTime;
            endPrice = startPrice;
            drawingCompleted = false;
        } 
        else {
            // Only a selected, finished tool can grab a handle; a press anywhere else leaves
            // isDragging false, so later drags change nothing here.
            if (isSelected()) {
                activeHandle = detectHandle(mouseX, mouseY,
                    chartController.getXForDateTime(startDateTime), chartController.getYCoordForPrice(startPrice),
                    chartController.getXForDateTime(endDateTime), chartController.getYCoordForPrice(endPrice));
                if (activeHandle != DragHandle.NONE) {
                    isDragging = true;
                    dragStartX = mouseX; 
                    dragStartY = mouseY;
                }
            }
        }
        // Every press, drag and release ends with a redraw request so the canvas reflects the
        // updated anchors.
        chartController.updateLastMousePosition(mouseX, mouseY);
        chartController.requestRedraw();

    }

    @Override
    public void onMouseDragged(MouseEvent event) {
    	double mouseX = event.getX();
        double mouseY = event.getY();

        // The first branch applies during creation; the second only after a handle was grabbed on
        // press.
        if (!this.drawingCompleted) {
            // Drawing phase: Update the end point of the drawing
            this.endDateTime = chartController.getDateTimeForX(mouseX);
            this.endPrice = chartController.getPriceForY(mouseY);
        } else if (this.isDragging && this.activeHandle != DragHandle.NONE) {
            // Editing phase (Dragging a handle): Update the active handle
            switch (this.activeHandle) {
                case START:
                    this.startDateTime = chartController.getDateTimeForX(mouseX);
                    this.startPrice = chartController.getPriceForY(mouseY);
                    break;
                case END:
                    this.endDateTime = chartController.getDateTimeForX(mouseX);
                    this.endPrice = chartController.getPriceForY(mouseY);
                    break;
            }
        }
        chartController.updateLastMousePosition(mouseX, mouseY);
        chartController.requestRedraw();
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
    	// Finalising order matters: the end is taken from the release point, the tool is marked
    	// complete and deselected, and only then is it registered with the controller and cleared
    	// as the current tool.
    	if (!this.drawingCompleted) {
            this.endDateTime = chartController.getDateTimeForX(event.getX());
            this.endPrice = chartController.getPriceForY(event.getY());
            this.drawingCompleted = true;
            this.setSelected(false); // Deselect after drawing

            // Notify the main controller that the drawing is done
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);

        } else if (this.isDragging) {
            this.isDragging = false;
            this.activeHandle = DragHandle.NONE;
        }
        chartController.requestRedraw();
    }

    @Override
    public void onMouseMoved(MouseEvent event) {
    	// Cursor feedback is given only for a selected, finished tool; otherwise the cursor is
    	// left untouched.
    	if (!this.isSelected() || !this.drawingCompleted) return;

        double mouseX = event.getX();
        double mouseY = event.getY();
        double startX = chartController.getXForDateTime(this.startDateTime);
        double startY = chartController.getYCoordForPrice(this.startPrice);
        double endX = chartController.getXForDateTime(this.endDateTime);
        double endY = chartController.getYCoordForPrice(this.endPrice);

        // First, check if the mouse is hovering over a drag handle.
        DragHandle handle = detectHandle(mouseX, mouseY, startX, startY, endX, endY);
        // Handles are tested before the body because both handle points lie on the trend line,
        // where hitTest would also succeed; this order makes HAND win over MOVE.
        if (handle != DragHandle.NONE) {
            chartController.setChartCursor(Cursor.HAND);
        }
        // If not over a handle, check if it's over the tool's body for moving it.
        else if (this.hitTest(mouseX, mouseY)) {
            chartController.setChartCursor(Cursor.MOVE);
        }
        // Otherwise, it's the default cursor.
        else {
            chartController.setChartCursor(Cursor.DEFAULT);
        }
    }

    /**
     * Grab zones are circles of radius 10 px. Start is tested first, so when the anchors are close
     * it wins: start (100,100), end (105,100), mouse (103,100) gives distance 3 to start and
     * returns START.
     */
    private DragHandle detectHandle(double mouseX, double mouseY, double sx, double sy, double ex, double ey) {
        double DRAG_HANDLE_SIZE = 10;
        if (distance(mouseX, mouseY, sx, sy) < DRAG_HANDLE_SIZE) return DragHandle.START;
        if (distance(mouseX, mouseY, ex, ey) < DRAG_HANDLE_SIZE) return DragHandle.END;
        return DragHandle.NONE;
    }

    private double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }
    
	@Override
	public void draw(GraphicsContext gc) {
		// Requires both times to be non-null and neither price equal to Double.MIN_VALUE.
		if (!isValidForDrawing())
			return;
	
	    double sx = chartController.getXForDateTime(startDateTime);
	    double sy = chartController.getYCoordForPrice(startPrice);
	    double ex = chartController.getXForDateTime(endDateTime);
	    double ey = chartController.getYCoordForPrice(endPrice);
	
	    // Any coordinate equal to -1 skips drawing altogether.
	    if (!isOnScreen(sx, sy, ex, ey))
	        return;
	
	    // Levels and bands are painted first so the trend line and handles end up on top of them.
	    drawFibonacciLevels(gc, sx, sy, ex, ey);

	    // Selection is shown by a red trend line half a pixel wider than the configured width.
	    gc.setStroke(isSelected() ? javafx.scene.paint.Color.RED : trendLineColor);
	    gc.setLineWidth(isSelected() ? trendLineWidth + 0.5 : trendLineWidth);
	
	    applyLineStyle(gc, trendLineStyle);
	    gc.strokeLine(sx, sy, ex, ey);


	    // Draw selection handles if selected.
	    if (isSelected() && drawingCompleted) {
	        drawHandles(gc, sx, sy, ex, ey);
	    }
	}

    /**
     * Each level price is start minus (start minus end) times the ratio. With start 110 and end
     * 100 the difference is 10, so 0.618 gives 110 - 6.18 = 103.82; ratio 0 lands on the start and
     * 1 on the end. Lines run across the whole canvas width, not just between the anchors.
     */
    private void drawFibonacciLevels(GraphicsContext gc, double sx, double sy, double ex, double ey) {
        double left = 0;
        double right = chartController.getChartCanvas().getWidth();

        double startToEndPriceDiff = this.startPrice - this.endPrice;

        for (int i = 0; i < fibonacciLevels.size(); i++) {
            Level level = fibonacciLevels.get(i);
            if (!level.isVisible()) continue;

            // Calculate level price
            double levelPrice = this.startPrice - (startToEndPriceDiff * level.getValue());
            double levelY = chartController.getYCoordForPrice(levelPrice);

            // Draw fill if not the first level
            if (i > 0) {
                Level prevLevel = fibonacciLevels.get(i - 1);
                // A hidden level breaks the banding: if 0.382 is hidden, neither the
                // 0.236-to-0.382 nor the 0.382-to-0.5 band is filled.
                if (prevLevel.isVisible()) {
                    double prevLevelPrice = this.startPrice - (startToEndPriceDiff * prevLevel.getValue());
                    double prevLevelY = chartController.getYCoordForPrice(prevLevelPrice);

                    gc.setFill(level.getColor().deriveColor(0, 1, 1, level.getOpacity()));
                    // Taking min and abs keeps the rectangle height positive whether the end is
                    // above or below the start.
                    gc.fillRect(left, Math.min(prevLevelY, levelY), right - left, Math.abs(levelY - prevLevelY));
                }
            }

            // Draw level line
            gc.setStroke(level.getColor());
            gc.setLineWidth(strokeWidth);
            
            applyLineStyle(gc, level.getLineStyle());
            gc.strokeLine(left, levelY, right, levelY);

            // Labels are anchored at the end point's x, so they move with the end handle.
            drawLevelText(gc, level, levelPrice, ex, levelY, right);
        }
    }

    /**
     * Label is the level text plus the price to four decimals. It starts 9 px right of the anchor;
     * if an assumed 80 px width would pass the right edge it flips to 90 px left. With right 800
     * and anchor 750, 759 + 80 = 839 > 800, so x becomes 660, which is kept unless it falls left
     * of the chart's left padding.
     */
    private void drawLevelText(GraphicsContext gc, Level level, double price, double anchorX, double levelY, double right) {
        gc.setFill(javafx.scene.paint.Color.DARKBLUE);
        gc.setFont(Font.font("Arial", 11));
        String text = level.getLabel() + "  " + String.format("%.4f", price);
        double textX = anchorX + 9;
        // Adjust text position based on screen bounds
        if (textX + 80 > right) {
             textX = anchorX - 90;
        }
         if (textX < chartController.getLeftPadding()) { // Clamp if too far left
             textX = anchorX + 9;
         }
        gc.fillText(text, textX, levelY - 3);
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        if (!isValidForPreview()) return;
        
        double sx = chartController.getXForDateTime(startDateTime);
        double sy = chartController.getYCoordForPrice(startPrice);
        // For preview, the end point is updated during mouse drag
        double ex = chartController.getXForDateTime(endDateTime);
        double ey = chartController.getYCoordForPrice(endPrice);

        if (!isOnScreen(sx, sy, ex, ey)) return;

        // Draw base trend line
        gc.setStroke(color.deriveColor(0, 1, 1, 0.6)); // Use main color for preview line
        gc.setLineWidth(1.0);
        gc.setLineDashes(5); // Dashed line for preview
        gc.strokeLine(sx, sy, ex, ey);

        // Draw Fibonacci level previews
        drawFibonacciLevelsPreview(gc, sx, sy, ex, ey);

        // Dashes stay set on the graphics context, so clearing them here keeps later strokes on
        // the same canvas solid.
        gc.setLineDashes(0.0); // Reset line dash
    }

    /**
     * Preview ignores the per-level colors, fills and line styles: all visible levels share one
     * translucent blue dashed stroke, and labels sit near the left edge without prices.
     */
    private void drawFibonacciLevelsPreview(GraphicsContext gc, double sx, double sy, double ex, double ey) {
        double left = 0;
        double right = chartController.getChartCanvas().getWidth();
        double startToEndPriceDiff = this.startPrice - this.endPrice;

        gc.setStroke(javafx.scene.paint.Color.BLUE.deriveColor(0,1,1,0.4)); // Lighter color for previews
        gc.setLineWidth(1.0);
        gc.setLineDashes(3); // Dashed for previews

        for (Level level : fibonacciLevels) {
            if (!level.isVisible()) continue;

            double levelPrice = this.startPrice - (startToEndPriceDiff * level.getValue());
            double levelY = chartController.getYCoordForPrice(levelPrice);
            gc.strokeLine(left, levelY, right, levelY);
            // Labels sit 5 px right of the left padding, and never closer than 5 px to the canvas
            // edge.
            double textX = Math.max(chartController.getLeftPadding() + 5, 5); // Text near left edge
            gc.setFill(javafx.scene.paint.Color.DARKGRAY.deriveColor(0,1,1,0.6));
            gc.fillText(level.getLabel(), textX, levelY - 2);
        }
         // No line dashes reset here, will be reset in main preview method
    }

    /**
     * Body hits count only for a finished tool on screen: first near the trend line, then near any
     * visible level line.
     */
    @Override
    public boolean hitTest(double x, double y) {
        if (!isDrawingFinished()) {
             // No body hit testing while still drawing.
             return false;
        }
        double sx = chartController.getXForDateTime(startDateTime);
        double sy = chartController.getYCoordForPrice(startPrice);
        double ex = chartController.getXForDateTime(endDateTime);
        double ey = chartController.getYCoordForPrice(endPrice);

        if (!isOnScreen(sx, sy, ex, ey)) return false;

        // Tolerance is at least 6 px and grows with the level stroke width: 1.2 gives 6, 10 gives
        // 12.
        double hitTolerance = Math.max(6, strokeWidth + 2);
        double distToTrendLine = distToSegment(x, y, sx, sy, ex, ey);

        if (distToTrendLine < hitTolerance) return true;
        return hitTestLevels(x, y);
    }

    /**
     * A point hits when it lies within 6 px vertically of a visible level and within the canvas
     * width, matching the full-width lines that draw paints.
     */
    private boolean hitTestLevels(double x, double y) {
        double left = 0;
        double right = chartController.getChartCanvas().getWidth();
        
        double startToEndPriceDiff = this.startPrice - this.endPrice;
        for (Level level : fibonacciLevels) {
            if (!level.isVisible()) continue;
            double levelPrice = this.startPrice - (startToEndPriceDiff * level.getValue());

            double levelYVal = chartController.getYCoordForPrice(levelPrice);
            if (Math.abs(y - levelYVal) < 6 && x >= left && x <= right) {
                return true;
            }
        }
        return false;
    }

    public Color getTrendLineColor() { return trendLineColor; }
    /**
     * Every setter requests a redraw so property edits show immediately.
     */
    public void setTrendLineColor(Color color) { this.trendLineColor = color; chartController.requestRedraw(); }
    public double getTrendLineWidth() { return trendLineWidth; }
    /**
     * Widths are clamped to the range 0.5 to 10: for example, 0.1 becomes 0.5 and 25 becomes 10.
     */
    public void setTrendLineWidth(double width) { this.trendLineWidth = Math.max(0.5, Math.min(10.0, width)); chartController.requestRedraw(); }
    public LineStyle getTrendLineStyle() { return trendLineStyle; }
    /**
     * A null style falls back to SOLID rather than being stored.
     */
    public void setTrendLineStyle(LineStyle style) { this.trendLineStyle = (style != null) ? style : LineStyle.SOLID;chartController.requestRedraw() ; }

    @Override public Color getColor() { return color; }
    @Override public void setColor(Color color) { this.color = color; chartController.requestRedraw(); }
    @Override public double getStrokeWidth() { return strokeWidth; }
    @Override public void setStrokeWidth(double strokeWidth) { this.strokeWidth = Math.max(0.5, Math.min(10.0, strokeWidth)); chartController.requestRedraw(); }
    @Override public LineStyle getLineStyle() { return lineStyle; }
    @Override public void setLineStyle(LineStyle lineStyle) { this.lineStyle = (lineStyle != null) ? lineStyle : LineStyle.SOLID; chartController.requestRedraw(); }
    /**
     * The live list is returned and the given list is stored as is, so edits made through either
     * reference change what is drawn on the next redraw; null becomes an empty list, which draws
     * no levels.
     */
    @Override public List<Level> getLevels() { return fibonacciLevels; }
    @Override public void setLevels(List<Level> levels) { this.fibonacciLevels = (levels != null) ? levels : new ArrayList<>(); chartController.requestRedraw(); }
    
    // --- Validation Helpers ---
    private boolean isValidForDrawing() {
        return startDateTime != null && endDateTime != null &&
               startPrice != Double.MIN_VALUE && endPrice != Double.MIN_VALUE;
    }

    /**
     * Preview needs only a start anchor and an unfinished drawing, because the end is kept equal
     * to the start from the first press on.
     */
    private boolean isValidForPreview() {
        // For preview, we need a starting point while the drawing is not completed;
        // the end point gets updated by mouse drag
        return startDateTime != null && (!drawingCompleted);
    }

    // Points are invalid if any coordinate is -1
    private boolean isOnScreen(double x1, double y1, double x2, double y2) {
         // Only an exact -1 is rejected; any other coordinate, even one off the canvas, passes.
         return x1 != -1 && y1 != -1 && x2 != -1 && y2 != -1;
    }
    
    /**
     * Handles are 8 px squares centred on each anchor, slightly smaller than the 10 px grab radius
     * used by detectHandle.
     */
    private void drawHandles(GraphicsContext gc, double sx, double sy, double ex, double ey) {
        gc.setFill(javafx.scene.paint.Color.WHITE);
        gc.setStroke(javafx.scene.paint.Color.BLACK);
        gc.setLineWidth(1.0);
        final double HANDLE_SIZE = 8.0;

        gc.fillRect(sx - HANDLE_SIZE / 2, sy - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeRect(sx - HANDLE_SIZE / 2, sy - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);

        gc.fillRect(ex - HANDLE_SIZE / 2, ey - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeRect(ex - HANDLE_SIZE / 2, ey - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
    }

    @Override
    public void move(double deltaX) {
    	// Does nothing until both anchors exist.
    	if (this.startDateTime == null || this.endDateTime == null) return;

        // Convert the anchor point and the end point to screen coordinates.
        double startX = chartController.getXForDateTime(this.startDateTime);
        double endX = chartController.getXForDateTime(this.endDateTime);

        // Calculate their new screen coordinates by applying the deltaX.
        // We keep the price-based Y coordinates unchanged, as we are only moving horizontally.
        double newStartX = startX + deltaX;
        double newEndX = endX + deltaX;

        // Convert the new screen X coordinates back into the underlying time values.
        this.startDateTime = chartController.getDateTimeForX(newStartX);
        // Each end goes through its own pixel-to-time conversion, so the time span between them
        // follows the controller's mapping at the new positions.
        this.endDateTime = chartController.getDateTimeForX(newEndX);

        // The drawing's vertical position (price) is not changed, so we don't need to
        // touch startPrice or endPrice.
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        System.out.println("Fibonacci Retracement Double Clicked - Opening Properties!");
        
        // Open the properties dialog later on the UI thread.
        Platform.runLater(() -> {
            FibonacciPropertiesDialog.showFor(this, this.chartController);
        });

    }
    
    /**
     * The start time serves as the tool's anchor for callers that position drawings by time.
     */
    @Override public LocalDateTime getAnchorDateTime() {return this.startDateTime;}

    public LocalDateTime getStartDateTime() { return startDateTime; }
    public LocalDateTime getEndDateTime() { return endDateTime; }
    public double getStartPrice() { return startPrice; }
    public double getEndPrice() { return endPrice; }
    @Override public boolean isDrawingFinished() { return drawingCompleted; }
    
    /**
     * Only times change; both prices are kept. The span is kept to whole milliseconds: with start
     * 10:00 and end 11:30 the span is 5,400,000 ms, so a new start of 12:00 puts the end at 13:30.
     */
    @Override
    public void updatePositionFromTime(LocalDateTime time, double newXOnScreen) {
    	 if (this.startDateTime == null || this.endDateTime == null) return;

        // First, calculate the duration of the line segment (in milliseconds) to preserve it.
        long durationMillis = Duration.between(this.startDateTime, this.endDateTime).toMillis();

        // Set the new start point based on the provided new X coordinate
        this.startDateTime = chartController.getDateTimeForX(newXOnScreen);

        // Set the new end point by adding the preserved duration to the new start point
        this.endDateTime = this.startDateTime.plus(Duration.ofMillis(durationMillis));
    }
    
    /**
     * Only a selected tool reacts: a click that misses it clears selection and any grab state and
     * restores the default cursor, while a click on it leaves everything as it was.
     */
    public void handleExternalMousePress(double mouseX, double mouseY) {
        // If the tool is selected, this check is needed to see if the next click is on another tool.
        if (this.isSelected() && !this.hitTest(mouseX, mouseY)) {
            // The new click was NOT on this tool, so deselect it.
            this.setSelected(false);
            this.isDragging = false;
            this.activeHandle = DragHandle.NONE;
            
            // We need to tell the chartController to update the cursor and redraw the canvas to show the deselection.
            chartController.setChartCursor(javafx.scene.Cursor.DEFAULT);
            chartController.requestRedraw();
        }
    }
}
