/*
 * Places a triangle on the chart with three clicks and keeps each vertex as a date-time and price,
 * so the shape follows the chart's scaling. The press, drag and release handlers share the
 * currentPoint counter while the points are being placed. After completion they share the
 * isDragging, draggedPoint and previous-mouse fields. After the third click the tool adds itself
 * to the controller and clears the controller's current tool. When a press on a handle or inside
 * the shape is followed by a second press, a drag starts that moves one vertex or the whole
 * triangle. draw turns the stored points into pixels through the controller each time it runs.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * 삼각형 그리기 도구
 */
public class TriangleTool extends AbstractDrawingTool implements HasLineProperties {
    /**
     * Vertices in chart coordinates (time, price), not pixels; p1 is the anchor returned by
     * getAnchorDateTime.
     */
    private LocalDateTime p1DateTime, p2DateTime, p3DateTime;
    private double p1Price, p2Price, p3Price;
    /**
     * Count of placed vertices: 0 before the first click, then 1 and 2 while placing, and 3 once
     * completed.
     */
    private int currentPoint = 0;
    private boolean isDragging = false;
    /**
     * Part being dragged: 0–2 for a vertex, 3 for the whole triangle, -1 for none; it is set only
     * by a press on a shape that is already selected.
     */
    private int draggedPoint = -1;
    /**
     * Last mouse position in chart coordinates during a whole-shape drag; each drag event shifts
     * the shape by the difference from it and then overwrites it.
     */
    private LocalDateTime prevMouseDateTime;
    private double prevMousePrice;
    
    private Color borderColor = Color.YELLOW;
    private Color fillColor = Color.color(1, 1, 0, 0.3);
    private double strokeWidth = 2.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    private boolean filled = true;
    
    /**
     * Handle diameter in pixels; getPointAt and hitTest count a vertex as hit within this full
     * distance, so the grab area is larger than the drawn dot.
     */
    private static final double HANDLE_SIZE = 8;
    private static final double HIT_TOLERANCE = 5;

    public TriangleTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.TRIANGLE);
        // NaN prices and null times mark unset points, and draw returns early until all six values
        // are set; p1DateTime is already null from its field default.
        this.p1Price = Double.NaN;
        this.p2DateTime = null;
        this.p2Price = Double.NaN;
        this.p3DateTime = null;
        this.p3Price = Double.NaN;
        this.drawingCompleted = false;
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        // 1. 우클릭 + 완성됨 + 도형 위 → 드래그 없이 속성창만
        if (event.getButton() == MouseButton.SECONDARY && drawingCompleted && hitTest(mouseX, mouseY)) {
            setSelected(true);
            openPropertiesDialog();
            chartController.redrawChart();
            return;
        }

        // 2. 더블클릭 + 완성됨 + 도형 위 → 드래그 없이 속성창만
        if (event.getClickCount() == 2 && drawingCompleted && hitTest(mouseX, mouseY)) {
            setSelected(true);
            openPropertiesDialog();
            chartController.redrawChart();
            return;
        }

        if (!drawingCompleted) {
            if (currentPoint == 0) {
                p1DateTime = chartController.getDateTimeForX(mouseX);
                p1Price = chartController.getPriceForY(mouseY);
                // All three vertices start at the first click, so draw has complete data and the
                // preview begins as a degenerate triangle.
                p2DateTime = p1DateTime; p2Price = p1Price;
                p3DateTime = p1DateTime; p3Price = p1Price;
                currentPoint = 1;
            } else if (currentPoint == 1) {
                p2DateTime = chartController.getDateTimeForX(mouseX);
                p2Price = chartController.getPriceForY(mouseY);
                currentPoint = 2;
            } else if (currentPoint == 2) {
                p3DateTime = chartController.getDateTimeForX(mouseX);
                p3Price = chartController.getPriceForY(mouseY);
                currentPoint = 3;
                drawingCompleted = true;
                setSelected(true);
                // Once added to the controller, the finished triangle receives later presses
                // through the chart rather than as the current tool.
                chartController.addDrawing(this);
                chartController.setCurrentDrawingTool(null);
            }
        } else {
            int p = getPointAt(mouseX, mouseY);
            if (p != -1) {
                // The first press on an unselected shape only selects it; moving it needs a second
                // press.
                if (!isSelected()) {
                    setSelected(true);
                } else {
                    isDragging = true;
                    draggedPoint = p;
                    prevMouseDateTime = chartController.getDateTimeForX(mouseX);
                    prevMousePrice = chartController.getPriceForY(mouseY);
                }
            } else {
                setSelected(false);
            }
        }
        chartController.redrawChart();
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        // While placing, after the first click both p2 and p3 follow the mouse, which draws a line
        // preview; after the second click only p3 follows.
        if (!drawingCompleted && currentPoint > 0) {
            LocalDateTime dt = chartController.getDateTimeForX(mouseX);
            double p = chartController.getPriceForY(mouseY);
            if (currentPoint == 1) { p2DateTime = dt; p2Price = p; p3DateTime = dt; p3Price = p; }
            else if (currentPoint == 2) { p3DateTime = dt; p3Price = p; }
            chartController.redrawChart();
        } else if (isDragging && draggedPoint != -1) {
            LocalDateTime dt = chartController.getDateTimeForX(mouseX);
            double p = chartController.getPriceForY(mouseY);
            if (draggedPoint == 3) { // 도형 전체 이동
                if (prevMouseDateTime != null && !Double.isNaN(prevMousePrice)) {
                    // Example: the previous event was at 10:00:00, price 100, and this one is at
                    // 10:00:30, price 102, so every vertex shifts by 30000 ms and +2 in price.
                    // Working in time and price keeps the shape aligned with the axes.
                    long deltaMs = Duration.between(prevMouseDateTime, dt).toMillis();
                    double deltaPrice = p - prevMousePrice;
                    p1DateTime = p1DateTime.plus(deltaMs, ChronoUnit.MILLIS); p1Price += deltaPrice;
                    p2DateTime = p2DateTime.plus(deltaMs, ChronoUnit.MILLIS); p2Price += deltaPrice;
                    p3DateTime = p3DateTime.plus(deltaMs, ChronoUnit.MILLIS); p3Price += deltaPrice;
                    prevMouseDateTime = dt;
                    prevMousePrice = p;
                }
            } else {
                // Unlike the incremental whole-shape move, a vertex drag puts that vertex exactly
                // at the mouse position.
                switch (draggedPoint) {
                    case 0: p1DateTime = dt; p1Price = p; break;
                    case 1: p2DateTime = dt; p2Price = p; break;
                    case 2: p3DateTime = dt; p3Price = p; break;
                }
            }
            chartController.redrawChart();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        if (isDragging) {
            isDragging = false;
            draggedPoint = -1;
            prevMouseDateTime = null;
            prevMousePrice = Double.NaN;
        }
        chartController.redrawChart();
    }

    @Override
    public void draw(GraphicsContext gc) {
        if (p1DateTime == null || p2DateTime == null || p3DateTime == null || 
            Double.isNaN(p1Price) || Double.isNaN(p2Price) || Double.isNaN(p3Price)) return;

        // Pixel positions are computed again on every draw from the stored time and price, so the
        // shape tracks scrolling and zooming.
        double x1 = chartController.getXForDateTime(p1DateTime), y1 = chartController.getYForPrice(p1Price);
        double x2 = chartController.getXForDateTime(p2DateTime), y2 = chartController.getYForPrice(p2Price);
        double x3 = chartController.getXForDateTime(p3DateTime), y3 = chartController.getYForPrice(p3Price);

        double[] xPoints = {x1, x2, x3}, yPoints = {y1, y2, y3};

        // The fill is painted first so the border is stroked on top of it.
        if (filled) {
            gc.setFill(fillColor);
            gc.fillPolygon(xPoints, yPoints, 3);
        }

        // 스타일 적용
        applyLineStyle(gc, lineStyle);
        // A selected shape gets a red border half a pixel wider than the set width; the configured
        // colour and width themselves stay unchanged.
        gc.setStroke(isSelected() ? Color.RED : borderColor);
        gc.setLineWidth(isSelected() ? strokeWidth + 0.5 : strokeWidth);
        gc.strokePolygon(xPoints, yPoints, 3);
        // Resets the dash pattern so a dashed style from applyLineStyle does not carry over to
        // later drawing on the shared context.
        gc.setLineDashes(0);

        if (isSelected()) {
            drawHandles(gc, x1, y1, x2, y2, x3, y3);
        }
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // Draws only during placement, which is after the first click has set all three points.
        if (!drawingCompleted && currentPoint > 0) {
            draw(gc);
        }
    }

    private void drawHandles(GraphicsContext gc, double x1, double y1, double x2, double y2, double x3, double y3) {
        gc.setFill(Color.BLUE);
        gc.fillOval(x1 - HANDLE_SIZE/2, y1 - HANDLE_SIZE/2, HANDLE_SIZE, HANDLE_SIZE);
        gc.fillOval(x2 - HANDLE_SIZE/2, y2 - HANDLE_SIZE/2, HANDLE_SIZE, HANDLE_SIZE);
        gc.fillOval(x3 - HANDLE_SIZE/2, y3 - HANDLE_SIZE/2, HANDLE_SIZE, HANDLE_SIZE);
    }
    
    private int getPointAt(double mouseX, double mouseY) {
        if (!drawingCompleted) return -1;
        double x1 = chartController.getXForDateTime(p1DateTime), y1 = chartController.getYForPrice(p1Price);
        double x2 = chartController.getXForDateTime(p2DateTime), y2 = chartController.getYForPrice(p2Price);
        double x3 = chartController.getXForDateTime(p3DateTime), y3 = chartController.getYForPrice(p3Price);

        // Handles are checked in the order p1, p2, p3 before the interior, so a handle wins where
        // it overlaps the triangle, and coincident vertices return the lowest index.
        if (Math.hypot(mouseX - x1, mouseY - y1) < HANDLE_SIZE) return 0;
        if (Math.hypot(mouseX - x2, mouseY - y2) < HANDLE_SIZE) return 1;
        if (Math.hypot(mouseX - x3, mouseY - y3) < HANDLE_SIZE) return 2;
        if (isPointInTriangle(mouseX, mouseY, x1, y1, x2, y2, x3, y3)) return 3;
        return -1;
    }

    @Override
    public boolean hitTest(double mouseX, double mouseY) {
        if (!drawingCompleted) return false;
        double x1 = chartController.getXForDateTime(p1DateTime), y1 = chartController.getYForPrice(p1Price);
        double x2 = chartController.getXForDateTime(p2DateTime), y2 = chartController.getYForPrice(p2Price);
        double x3 = chartController.getXForDateTime(p3DateTime), y3 = chartController.getYForPrice(p3Price);

        // 1. 선택된 상태에서 꼭지점(정점) 근처에 있으면 true 리턴
        if (isSelected() && (Math.hypot(mouseX - x1, mouseY - y1) < HANDLE_SIZE || Math.hypot(mouseX - x2, mouseY - y2) < HANDLE_SIZE || Math.hypot(mouseX - x3, mouseY - y3) < HANDLE_SIZE)) {
            return true;
        }

        // 2. 선분 근처에 있으면 이동 가능 (true 리턴)
        if (distToSegment(mouseX, mouseY, x1, y1, x2, y2) < HIT_TOLERANCE) return true;
        if (distToSegment(mouseX, mouseY, x2, y2, x3, y3) < HIT_TOLERANCE) return true;
        if (distToSegment(mouseX, mouseY, x3, y3, x1, y1) < HIT_TOLERANCE) return true;

        // 3. 삼각형 내부 채움 영역이면 이동 가능 (true 리턴)
        return isPointInTriangle(mouseX, mouseY, x1, y1, x2, y2, x3, y3);
    }

    /**
     * Area test: d is twice the triangle's area and a1 to a3 are twice the areas of the
     * sub-triangles formed with the point, and they add up to d only when the point is inside or
     * on an edge. Example: for (0,0),(10,0),(0,10), d=100, and the point (2,2) gives 20+60+20=100,
     * so it is inside.
     */
    private boolean isPointInTriangle(double px, double py, double x1, double y1, double x2, double y2, double x3, double y3) {
        double d = Math.abs((x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1));
        double a1 = Math.abs((x1 - px) * (y2 - py) - (x2 - px) * (y1 - py));
        double a2 = Math.abs((x2 - px) * (y3 - py) - (x3 - px) * (y2 - py));
        double a3 = Math.abs((x3 - px) * (y1 - py) - (x1 - px) * (y3 - py));
        return Math.abs(d - (a1 + a2 + a3)) < 0.1;
    }

    @Override public void move(double deltaX) {
        long deltaMillis = 0;
        // Turns a pixel shift into milliseconds using the controller's scale; if that scale is not
        // positive, deltaMillis stays 0. Prices are untouched, so this moves the shape
        // horizontally only.
        if (chartController.getPixelsPerMs() > 0) deltaMillis = (long) (deltaX / chartController.getPixelsPerMs());
        if (p1DateTime != null) p1DateTime = p1DateTime.plus(deltaMillis, ChronoUnit.MILLIS);
        if (p2DateTime != null) p2DateTime = p2DateTime.plus(deltaMillis, ChronoUnit.MILLIS);
        if (p3DateTime != null) p3DateTime = p3DateTime.plus(deltaMillis, ChronoUnit.MILLIS);
    }
    @Override public void onDoubleClick(MouseEvent event) { 
        openPropertiesDialog();
    }

    private void openPropertiesDialog() {
        com.zalronix.chart.drawing.ShapePropertiesDialog.showFor(this, chartController);
    }
    /**
     * For presses handled outside this tool's own handlers, a miss deselects the shape and cancels
     * any drag, while a hit leaves the selection as it is.
     */
    public void handleExternalMousePress(double mouseX, double mouseY) {
        if (isSelected()) {
            if (hitTest(mouseX, mouseY)) return;
            setSelected(false);
            isDragging = false;
            draggedPoint = -1;
        }
    }

    @Override public LocalDateTime getAnchorDateTime() { return p1DateTime; }
    /**
     * Shifts the whole triangle horizontally so that p1 lands at targetX; newStartTime is not
     * read.
     */
    @Override public void updatePositionFromTime(LocalDateTime newStartTime, double targetX) {
        double currentX1 = chartController.getXForDateTime(getAnchorDateTime());
        move(targetX - currentX1);
    }
    @Override public boolean isDrawingFinished() { return drawingCompleted; }
    /**
     * Start and end are p1 and p3; p2 can only be read through getP2DateTime and getP2Price.
     */
    public LocalDateTime getStartDateTime() { return p1DateTime; }
    public double getStartPrice() { return p1Price; }
    public LocalDateTime getEndDateTime() { return p3DateTime; }
    public double getEndPrice() { return p3Price; }

    /**
     * The HasLineProperties colour is the border colour, the same field that getBorderColor and
     * setBorderColor use.
     */
    @Override
    public Color getColor() {
        return borderColor;
    }

    @Override
    public void setColor(Color color) {
        this.borderColor = color;
    }

    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setStrokeWidth(double width) {
        this.strokeWidth = width;
    }

    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle(LineStyle style) {
        this.lineStyle = style;
    }

    public Color getBorderColor() { return borderColor; }
    public void setBorderColor(Color c) { this.borderColor = c; }
    /**
     * The fill colour defaults to yellow at 0.3 opacity and is painted only while filled is true.
     */
    public Color getFillColor() { return fillColor; }
    public void setFillColor(Color c) { this.fillColor = c; }
    public boolean isFilled() { return filled; }
    public void setFilled(boolean b) { this.filled = b; }

    public java.time.LocalDateTime getP1DateTime() { return p1DateTime; }
    public double getP1Price() { return p1Price; }
    public java.time.LocalDateTime getP2DateTime() { return p2DateTime; }
    public double getP2Price() { return p2Price; }
    public java.time.LocalDateTime getP3DateTime() { return p3DateTime; }
    public double getP3Price() { return p3Price; }
}
