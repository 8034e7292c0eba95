/*
 * Draws a row of evenly spaced vertical lines that start at a time fixed by a single mouse press.
 * The only stored position is startDateTime. Drawing, hit testing and the end-time query convert
 * it to X through the controller and place line i at startX + i × candleWidth ×
 * candlesPerInterval, so the spacing follows the current candle width. Before the press,
 * drawPreview draws dashed lines at the mouse X. The press fixes the start, marks the drawing
 * complete, adds the tool to the controller's drawings and clears the current tool. move and
 * updatePositionFromTime shift the start by converting a pixel offset back to a time.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * أداة مناطق زمنية فيبوناتشي.
 * تقوم برسم خطوط عمودية عند فترات زمنية منتظمة بعد نقطة بداية محددة.
 */
public class TimeZonesTool extends AbstractDrawingTool {

    /**
     * The tool's only anchor; it stays null until the first mouse press.
     */
    private LocalDateTime startDateTime;
    
    // Configuration for the number of time zones
    private int intervalsCount = 12;
    
    // How many candles to skip between lines
    private int candlesPerInterval = 10;
    
    // Colors and styles
    private Color lineColor = Color.ORANGE;
    private Color selectedColor = Color.RED;
    private double lineWidth = 1.0;
    private double selectedLineWidth = 2.0;

    public TimeZonesTool(ChartAreaController controller) {
        super(controller, DrawingToolType.FIBONACCI_TIME_ZONES);
        // Starting unfinished lets the first press place the tool and keeps the preview showing
        // until then.
        this.drawingCompleted = false;
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        // Only the first press acts. Once the start is set, later presses are ignored.
        if (!drawingCompleted) {
            this.startDateTime = chartController.getDateTimeForX(event.getX());
            this.drawingCompleted = true;
            chartController.addDrawing(this);
            // The tool is cleared from the controller only after it has been added to the
            // drawings, so it lives on as a finished drawing.
            chartController.setCurrentDrawingTool(null); // Explicitly reset tool
            chartController.redrawChart();
        }
    }

    @Override
    public void onMouseDragged(MouseEvent event) {}

    @Override
    public void onMouseReleased(MouseEvent event) {}

    @Override
    public void draw(GraphicsContext gc) {
        if (startDateTime == null) return;

        double startX = chartController.getXForDateTime(startDateTime);
        // -1 is the controller's value for a time with no X position, and in that case nothing is
        // drawn.
        if (startX == -1) return;

        gc.setStroke(isSelected() ? selectedColor : lineColor);
        gc.setLineWidth(isSelected() ? selectedLineWidth : lineWidth);

        double chartAreaHeight = chartController.getChartHeight();
        // The lines always run from the top of the chart area, Y = 0, down through its full
        // height.
        double chartAreaY = 0; // Drawing from top to bottom of the chart area

        // With the defaults of 12 lines and 10 candles per interval, and a candle width of 6 px,
        // the lines fall at startX, startX+60, up to startX+660.
        for (int i = 0; i < intervalsCount; i++) {
            // Calculate the X position for the current vertical line
            double currentX = startX + (i * (chartController.getCandleWidth() * candlesPerInterval));
            
            // Draw a vertical line
            gc.strokeLine(currentX, chartAreaY, currentX, chartAreaY + chartAreaHeight);
        }

        // Draw an anchor point when selected
        if (isSelected()) {
            gc.setFill(Color.BLUE);
            double anchorSize = 8.0;
            // The 8 px anchor dot is centered on the first line at half the chart height, which is
            // the point hitTest checks when the tool is selected.
            gc.fillOval(startX - anchorSize / 2, chartAreaY + chartAreaHeight / 2 - anchorSize / 2, anchorSize, anchorSize);
        }
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // Once the drawing is finished there is nothing to preview, so the method draws nothing.
        if (!isDrawingFinished()) {
            double startX = chartController.getCurrentMouseX();
            // A negative mouse X means there is no usable cursor position, so the preview is
            // skipped.
            if (startX < 0) return;

            // save and restore keep the dashes and the translucent stroke from leaking into
            // whatever is drawn after the preview.
            gc.save();
            gc.setStroke(Color.GRAY.deriveColor(0, 1, 1, 0.5)); // Semi-transparent gray
            gc.setLineWidth(1.0);
            gc.setLineDashes(5.0);
            
            double chartAreaHeight = chartController.getChartHeight();
            double chartAreaY = 0;

            for (int i = 0; i < intervalsCount; i++) {
                double currentX = startX + (i * (chartController.getCandleWidth() * candlesPerInterval));
                gc.strokeLine(currentX, chartAreaY, currentX, chartAreaY + chartAreaHeight);
            }

            gc.restore();
        }
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    @Override
    public boolean hitTest(double x, double y) {
        if (!isDrawingFinished() || startDateTime == null) return false;
        
        // A point counts as a hit only when it is strictly less than 8 px from a line.
        double hitTolerance = 8.0;
        double startX = chartController.getXForDateTime(startDateTime);
        if (startX == -1) return false;
        
        double chartAreaHeight = chartController.getChartHeight();
        double chartAreaY = 0;

        // Check if the mouse is close enough to any of the vertical lines
        for (int i = 0; i < intervalsCount; i++) {
            double currentX = startX + (i * (chartController.getCandleWidth() * candlesPerInterval));
            if (Math.abs(x - currentX) < hitTolerance && y >= chartAreaY && y <= chartAreaY + chartAreaHeight) {
                return true;
            }
        }
        
        // Also check if near the anchor point
        if (isSelected()) {
            // The anchor dot counts as a hit only while the tool is selected, measured as
            // straight-line distance from the dot's center.
            return Math.hypot(x - startX, y - (chartAreaY + chartAreaHeight / 2)) < hitTolerance;
        }

        return false;
    }

    @Override
    public void move(double dx) {
        if (startDateTime == null) return;
        // The move is horizontal only. The start is turned into X, shifted by dx, then turned back
        // into a time.
        double currentX = chartController.getXForDateTime(startDateTime);
        LocalDateTime newDateTime = chartController.getDateTimeForX(currentX + dx);
        // When the shifted X maps to no time, the tool stays where it was.
        if (newDateTime != null) {
            this.startDateTime = newDateTime;
        }
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        System.out.println("Time Zones Tool Double Clicked!");
    }

    @Override public LocalDateTime getAnchorDateTime() { return startDateTime; }

    // Shifts the tool so that its anchor lands on the given X coordinate; the time argument is not used.
    @Override
    public void updatePositionFromTime(LocalDateTime newTime, double targetX) {
        if (this.startDateTime == null) return;
        double originalX = chartController.getXForDateTime(getAnchorDateTime());
        // Moving by the pixel gap between the current anchor X and targetX puts the first line on
        // targetX.
        this.move(targetX - originalX);
    }

    // --- Getters and Setters ---
    public LocalDateTime getStartDateTime() { return startDateTime; }
    public LocalDateTime getEndDateTime() { 
        if (startDateTime == null) return null;
        double startX = chartController.getXForDateTime(startDateTime);
        if (startX == -1) return null;
        // The last line has index intervalsCount − 1. With 12 lines and a spacing of 60 px it sits
        // 660 px after the start, and that X is converted to a time.
        double lastX = startX + ((intervalsCount - 1) * (chartController.getCandleWidth() * candlesPerInterval));
        return chartController.getDateTimeForX(lastX);
    }
    /**
     * The tool has no price coordinate, so both price getters return NaN.
     */
    public double getStartPrice() { return Double.NaN; } // No price-based anchors
    public double getEndPrice() { return Double.NaN; } // No price-based anchors
    public void useFibonacciSequence(boolean use) {
        // Not implemented
    }
    public int getIntervalsCount() { return intervalsCount; }
    /**
     * Counts outside 1 to 50 are ignored and the old count is kept.
     */
    public void setIntervalsCount(int intervalsCount) { if (intervalsCount > 0 && intervalsCount <= 50) this.intervalsCount = intervalsCount; }
    public int getCandlesPerInterval() { return candlesPerInterval; }
    /**
     * Zero or negative spacing is ignored, which keeps the lines from collapsing onto the start
     * line or running leftward.
     */
    public void setCandlesPerInterval(int candlesPerInterval) { if (candlesPerInterval > 0) this.candlesPerInterval = candlesPerInterval; }
    public Color getLineColor() { return lineColor; }
    public void setLineColor(Color lineColor) { if (lineColor != null) this.lineColor = lineColor; }
    public double getLineWidth() { return lineWidth; }
    public void setLineWidth(double lineWidth) { if (lineWidth > 0) this.lineWidth = lineWidth; }
    
    /**
     * Provides a list of Fibonacci numbers for calculating intervals.
     */
    private double[] getFibonacciIntervals() {
        return new double[]{0, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144};
    }
}
