/*
 * Draws a Fibonacci retracement between two chart points held as date-time and price, so the shape
 * stays tied to chart data rather than to pixels. Press, drag and release first create the two
 * points. Once drawingCompleted is set, the same mouse handlers let the user move the whole shape
 * by its middle handle or reshape it by an end handle. draw, hitTest and getHandleAt each convert
 * the stored points to screen coordinates through the controller on every call, and draw and
 * hitTest derive the same seven level lines from them. move and updatePositionFromTime shift both
 * points in time only, never in price.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class RetracementTool extends AbstractDrawingTool {

    /**
     * Anchors in chart units. A null time or NaN price means the point is not placed yet, and draw
     * paints nothing until all four are set.
     */
    private LocalDateTime startDateTime;
    private double startPrice;
    private LocalDateTime endDateTime;
    private double endPrice;
    private boolean drawing = false;

    // Handles
    private boolean resizing = false;
    private boolean dragging = false;
    /**
     * 1 is the start handle, 2 the end handle, 3 the middle handle, 0 a press that hit no handle,
     * and -1 no press in progress.
     */
    private int activeHandle = -1; 
    /**
     * Last cursor position as UTC epoch milliseconds and price, kept so each drag step applies
     * only the change since the previous event.
     */
    private double prevMouseX_logical;
    private double prevMouseY_logical;
    private static final double HANDLE_SIZE = 7.0;

    public RetracementTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.FIBONACCI_RETRACEMENT);
        this.startPrice = Double.NaN;
        this.endDateTime = null;
        this.endPrice = Double.NaN;
        this.drawingCompleted = false;
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        double mouseDateTimeMillis = chartController.getDateTimeForX(event.getX()).toEpochSecond(java.time.ZoneOffset.UTC) * 1000.0;
        double mousePriceVal = chartController.getPriceForY(event.getY());

        // The first press of a new tool places both anchors on the cursor point, so a zero-length
        // shape exists before any drag. It returns early, so no handle lookup runs.
        if (!drawingCompleted) {
            startDateTime = chartController.getDateTimeForX(event.getX());
            startPrice = chartController.getPriceForY(event.getY());
            endDateTime = startDateTime; 
            endPrice = startPrice;
            drawing = true;
            drawingCompleted = false;
            return;
        }

        activeHandle = getHandleAt(event.getX(), event.getY());

        prevMouseX_logical = mouseDateTimeMillis;
        prevMouseY_logical = mousePriceVal;

        // A press on an end handle reshapes and a press on the middle handle translates. A press
        // anywhere else deselects the tool and clears it as the controller's current tool.
        if (activeHandle == 1 || activeHandle == 2) { 
            resizing = true;
        } else if (activeHandle == 3) { 
            dragging = true;
        } else {
            setSelected(false); 
            chartController.setCurrentDrawingTool(null); 
        }
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        LocalDateTime currentDateTime = chartController.getDateTimeForX(event.getX());
        double currentPrice = chartController.getPriceForY(event.getY());

        if (drawing) {
            endDateTime = currentDateTime;
            endPrice = currentPrice;
        } else if (dragging) {
            // The offset is in milliseconds and is turned into nanoseconds for plusNanos. For
            // example, a previous value of 1,000 and a current value of 61,000 give 60,000 ms,
            // which moves both times by 60,000,000,000 ns.
            double dxDateTimeMillis = currentDateTime.toEpochSecond(java.time.ZoneOffset.UTC) * 1000.0 - prevMouseX_logical;
            double dyPrice = currentPrice - prevMouseY_logical;

            startDateTime = startDateTime.plusNanos((long)(dxDateTimeMillis * 1_000_000L));
            endDateTime = endDateTime.plusNanos((long)(dxDateTimeMillis * 1_000_000L));
            startPrice += dyPrice;
            endPrice += dyPrice;

            // Resetting the previous position makes the next delta incremental; without it, every
            // event would reapply the whole offset since the press.
            prevMouseX_logical = currentDateTime.toEpochSecond(java.time.ZoneOffset.UTC) * 1000.0;
            prevMouseY_logical = currentPrice;
        } else if (resizing) {
            if (activeHandle == 1) {
                startDateTime = currentDateTime;
                startPrice = currentPrice;
            } else if (activeHandle == 2) {
                endDateTime = currentDateTime;
                endPrice = currentPrice;
            }
        }
        chartController.redrawChart(); 
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // Only the creating gesture registers the drawing with the controller. Release after a
        // move or resize just clears the gesture flags.
        if (drawing) {
            endDateTime = chartController.getDateTimeForX(event.getX());
            endPrice = chartController.getPriceForY(event.getY());
            drawingCompleted = true;
            drawing = false;
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null); 
        }
        resizing = false;
        dragging = false;
        activeHandle = -1; 
        chartController.redrawChart();
    }

    @Override
    public void draw(GraphicsContext gc) {
        if (startDateTime == null || endDateTime == null || Double.isNaN(startPrice) || Double.isNaN(endPrice)) {
            return; 
        }

        double x1_screen = chartController.getXForDateTime(startDateTime);
        double y1_screen = chartController.getYForPrice(startPrice);
        double x2_screen = chartController.getXForDateTime(endDateTime);
        double y2_screen = chartController.getYForPrice(endPrice);

        gc.setStroke(isSelected() ? Color.RED : Color.GOLD); 
        gc.setLineWidth(isSelected() ? 2.0 : 1.5);

        gc.strokeLine(x1_screen, y1_screen, x2_screen, y2_screen);

        // Each level is the fraction of the vertical distance from start to end. With y1 at 100
        // and y2 at 300, the 0.618 level sits at 100 + 200 × 0.618 = 223.6 and is labelled
        // "61.8%".
        double[] levels = {0.0, 0.236, 0.382, 0.5, 0.618, 0.786, 1.0};

        for (double level : levels) {
            double y_screen_level = y1_screen + (y2_screen - y1_screen) * level;

            // Only the 0% and 100% lines are solid. The dash pattern is cleared after each stroke
            // so the next stroke and the diagonal are not dashed.
            gc.setLineDashes(level != 0.0 && level != 1.0 ? new double[]{5.0, 5.0} : null); 
            gc.strokeLine(x1_screen, y_screen_level, x2_screen, y_screen_level);
            gc.setLineDashes(null); 

            gc.setFill(Color.BLACK);
            gc.fillText(String.format("%.1f%%", level * 100), x1_screen + 5, y_screen_level - 2);
        }

        // Handles are drawn at the same three points that getHandleAt tests, so what the user sees
        // matches what a press picks.
        if (isSelected()) {
            gc.setFill(Color.DARKBLUE);
            drawHandle(gc, x1_screen, y1_screen); 
            drawHandle(gc, x2_screen, y2_screen); 
            drawHandle(gc, (x1_screen + x2_screen) / 2, (y1_screen + y2_screen) / 2); 
        }
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // The preview runs only during creation. Its far end follows the controller's current
        // mouse position rather than the stored end anchor.
        if (!drawing) return;

        double x1_screen = chartController.getXForDateTime(startDateTime);
        double y1_screen = chartController.getYForPrice(startPrice);
        double x2_screen_current_mouse = chartController.getCurrentMouseX(); 
        double y2_screen_current_mouse = chartController.getCurrentMouseY(); 

        gc.setStroke(Color.GRAY.deriveColor(0, 1, 1, 0.7)); 
        gc.setLineWidth(1.5);
        gc.setLineDashes(5.0, 5.0);

        gc.strokeLine(x1_screen, y1_screen, x2_screen_current_mouse, y2_screen_current_mouse);

        double[] levels = {0.0, 0.236, 0.382, 0.5, 0.618, 0.786, 1.0};
        for (double level : levels) {
            double y_screen_level = y1_screen + (y2_screen_current_mouse - y1_screen) * level;

            gc.strokeLine(x1_screen, y_screen_level, x2_screen_current_mouse, y_screen_level);
        }
        gc.setLineDashes(0.0);
    }

    private void drawHandle(GraphicsContext gc, double x, double y) {
        gc.fillOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
    }

    /**
     * Handles are tested in order start, end, middle, so overlapping handles resolve to the lower
     * number. The pick radius is HANDLE_SIZE (7 px), twice the drawn radius of 3.5 px.
     */
    private int getHandleAt(double x, double y) {
        double p1x = chartController.getXForDateTime(startDateTime);
        double p1y = chartController.getYForPrice(startPrice);
        double p2x = chartController.getXForDateTime(endDateTime);
        double p2y = chartController.getYForPrice(endPrice);
        double p3x = (p1x + p2x) / 2;
        double p3y = (p1y + p2y) / 2;

        if (Math.hypot(x - p1x, y - p1y) < HANDLE_SIZE) return 1; 
        if (Math.hypot(x - p2x, y - p2y) < HANDLE_SIZE) return 2; 
        if (Math.hypot(x - p3x, y - p3y) < HANDLE_SIZE) return 3;

        return 0; 
    }

    @Override
    public boolean hitTest(double x, double y) {
        // An unfinished retracement is never hit. Otherwise a handle, the diagonal, or any level
        // line within 6 px counts as a hit.
        if (!drawingCompleted) return false;
        if (getHandleAt(x, y) > 0) return true;

        double x1_screen = chartController.getXForDateTime(startDateTime);
        double y1_screen = chartController.getYForPrice(startPrice);
        double x2_screen = chartController.getXForDateTime(endDateTime);
        double y2_screen = chartController.getYForPrice(endPrice);
        double hitTolerance = 6.0;

        if (distToSegment(x, y, x1_screen, y1_screen, x2_screen, y2_screen) < hitTolerance) return true;

        double[] levels = {0.0, 0.236, 0.382, 0.5, 0.618, 0.786, 1.0};
        for (double level : levels) {
            double y_screen_level = y1_screen + (y2_screen - y1_screen) * level;
            if (distToSegment(x, y, x1_screen, y_screen_level, x2_screen, y_screen_level) < hitTolerance) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void move(double dx_pixels) {
        long dx_millis = 0;
        // Pixels become milliseconds by dividing by the scale, truncated toward zero. For example,
        // 30 px at 0.01 px/ms gives 3,000 ms. A non-positive scale leaves both times unchanged.
        if (chartController.getPixelsPerMs() > 0) {
            dx_millis = (long) (dx_pixels / chartController.getPixelsPerMs());
        }
        if (startDateTime != null) {
            startDateTime = startDateTime.plusNanos(dx_millis * 1_000_000L);
        }
        if (endDateTime != null) {
            endDateTime = endDateTime.plusNanos(dx_millis * 1_000_000L);
        }
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return startDateTime;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime newAnchorTime, double anchorPixelX) {
        if (startDateTime == null) return;

        // The shift is the gap between the requested pixel and the start anchor's current pixel,
        // converted to time the same way move converts pixels.
        double dx_delta = anchorPixelX - chartController.getXForDateTime(getAnchorDateTime());

        long dx_millis = 0;
        if (chartController.getPixelsPerMs() > 0) {
            dx_millis = (long) (dx_delta / chartController.getPixelsPerMs());
        }

        startDateTime = startDateTime.plusNanos(dx_millis * 1_000_000L);
        endDateTime = endDateTime.plusNanos(dx_millis * 1_000_000L);
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        System.out.println("Retracement Double Clicked!");
    }

    public LocalDateTime getStartDateTime() { return startDateTime; }
    public double getStartPrice() { return startPrice; }
    public LocalDateTime getEndDateTime() { return endDateTime; }
    public double getEndPrice() { return endPrice; }
    public void setStartDateTime(LocalDateTime startDateTime) { this.startDateTime = startDateTime; }
    public void setStartPrice(double startPrice) { this.startPrice = startPrice; }
    public void setEndDateTime(LocalDateTime endDateTime) { this.endDateTime = endDateTime; }
    public void setEndPrice(double endPrice) { this.endPrice = endPrice; }
}
