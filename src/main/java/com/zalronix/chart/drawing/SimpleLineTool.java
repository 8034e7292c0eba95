/*
 * Draws a straight line whose end points are stored as raw screen pixels rather than as chart time
 * and price. A press puts both ends on the cursor and selects the line. Drags move only the end
 * point. Release marks the line complete, registers it with the controller and clears the active
 * tool. Time and price values are computed from the pixels when asked for, and horizontal shifts
 * move both ends by the same pixel amount.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class SimpleLineTool extends AbstractDrawingTool {

    private double startX, startY;
    private double endX, endY;
    private boolean isDrawing = false;

    public SimpleLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.TREND_LINE); 
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        startX = event.getX();
        startY = event.getY();
        endX = startX;
        endY = startY;
        isDrawing = true;
        setSelected(true);
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        if (isDrawing) {
            endX = event.getX();
            endY = event.getY();

            chartController.redrawChart(); 
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        if (isDrawing) {

            isDrawing = false;
            drawingCompleted = true; 

            chartController.addDrawing(this);

            chartController.setCurrentDrawingTool(null);
        }
    }

    @Override
    public void draw(GraphicsContext gc) {

        // Saving and restoring the graphics state keeps this line's colour and width from leaking
        // into later drawings on the same context.
        gc.save(); 

        gc.setStroke(isSelected() ? Color.BLUE.brighter() : Color.BLUE); 
        gc.setLineWidth(isSelected() ? 2.5 : 2.0); 

        gc.strokeLine(startX, startY, endX, endY);

        gc.restore(); 
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        if (isDrawing) { 

            gc.save();
            gc.setStroke(Color.BLUE.deriveColor(0, 1, 1, 0.5)); 
            gc.setLineWidth(1.5);

            gc.strokeLine(startX, startY, endX, endY);
            gc.restore();
        }
    }

    @Override
    public boolean hitTest(double x, double y) {
        if (!drawingCompleted) return false; 

        // A line of zero length is never hit, which also avoids dividing by zero below.
        double lineLengthSq = (endX - startX) * (endX - startX) + (endY - startY) * (endY - startY);
        if (lineLengthSq == 0) return false; 

        // t is the cursor's projection onto the line, clamped to the segment. For a line from
        // (0,0) to (10,0), the point (15,3) gives t = 1.5, clamped to 1, so the nearest point is
        // (10,0) at distance about 5.83, which is a miss against the 5 px limit.
        double t = ((x - startX) * (endX - startX) + (y - startY) * (endY - startY)) / lineLengthSq;
        t = Math.max(0, Math.min(1, t));

        double closestX = startX + t * (endX - startX);
        double closestY = startY + t * (endY - startY);

        double distance = Math.sqrt((x - closestX) * (x - closestX) + (y - closestY) * (y - closestY));

        return distance <= 5.0; 
    }

    @Override
    public void move(double dx) {

        startX += dx;
        endX += dx;

    }

    /**
     * Converts the stored pixel through the controller's current mapping, so the result changes
     * whenever the chart is scrolled or rescaled.
     */
    public LocalDateTime getStartDateTime() {
        return chartController.getDateTimeForX(startX);
    }

    public LocalDateTime getEndDateTime() {
        return chartController.getDateTimeForX(endX);
    }

    public double getStartPrice() {
        return chartController.getPriceForY(startY);
    }

    public double getEndPrice() {
        return chartController.getPriceForY(endY);
    }

    @Override
    public LocalDateTime getAnchorDateTime() {

        return getStartDateTime();
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted; 
    }

    @Override
    public void updatePositionFromTime(LocalDateTime anchorDateTime, double anchorPixelX) {

        // Moves the start point onto the given pixel and carries the end point by the same
        // horizontal offset.
        double dx = anchorPixelX - startX;
        move(dx);
    }
}
