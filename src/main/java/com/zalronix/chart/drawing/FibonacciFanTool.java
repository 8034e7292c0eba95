/*
 * Draws a Fibonacci fan: one base line from a start point to an end point, plus one ray from the
 * start for each visible level, stretched to the chart's right edge. Drawing is a single press,
 * drag and release. The press puts both points at the cursor, drags move the end point, and the
 * release fixes it, marks the fan complete, registers it with the controller and clears the
 * current tool. After that, presses only toggle selection through hitTest. Points are kept as time
 * and price and turned into pixels on each draw, and draw and hitTest share the ray geometry.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class FibonacciFanTool extends AbstractDrawingTool implements HasLevels, HasLineProperties {

    private LocalDateTime startDateTime;
    private double startPrice;

    private LocalDateTime endDateTime;
    private double endPrice;

    private List<Level> levels;

    private Color baseLineColor = Color.DARKORANGE; // Базовый цвет
    private double lineWidth = 1.5;              // Базовая толщина
    private LineStyle lineStyle = LineStyle.SOLID;    // Базовый стиль

    /**
     * Handle diameter in pixels; endpoint hits also use it, plus 2.
     */
    private double handleSize = 5.0;

    /**
     * A NaN price or null time marks a point unset; startDateTime keeps its default null until the
     * first press.
     */
    public FibonacciFanTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.FIBONACCI_FAN);
        this.startPrice = Double.NaN;
        this.endDateTime = null;
        this.endPrice = Double.NaN;
        this.drawingCompleted = false;
        initializeLevels();
    }

    /**
     * Five levels, all sky blue, visible and solid, labelled to three decimals.
     */
    private void initializeLevels() {
        this.levels = new ArrayList<>();
        double[] levelValues = {0.236, 0.382, 0.500, 0.618, 0.786};
        Color initialLevelColor = Color.SKYBLUE;

        for (double value : levelValues) {
            this.levels.add(new Level(
                    value, initialLevelColor, 1.0,
                    String.format("%.3f", value), true, LineStyle.SOLID
            ));
        }
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        // Both points start at the press position, so the fan has zero length until dragged.
        if (!drawingCompleted) {
            startDateTime = chartController.getDateTimeForX(mouseX);
            startPrice = chartController.getPriceForY(mouseY);
            endDateTime = startDateTime;
            endPrice = startPrice;
            drawingCompleted = false;
        } else {
            // Once drawn, a press selects the fan if it hits it and deselects it otherwise.
            if (hitTest(mouseX, mouseY)) {
                setSelected(true);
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
        if (!drawingCompleted) {
            endDateTime = chartController.getDateTimeForX(mouseX);
            endPrice = chartController.getPriceForY(mouseY);
            chartController.redrawChart();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        if (!drawingCompleted) {
            // The release position, not the last drag position, becomes the end point.
            endDateTime = chartController.getDateTimeForX(event.getX());
            endPrice = chartController.getPriceForY(event.getY());
            drawingCompleted = true;
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
            chartController.redrawChart();
        }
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

        // A coordinate of exactly -1 from the controller skips drawing altogether.
        if (startX == -1 || startY == -1 || endX == -1 || endY == -1) return;

        double dx = endX - startX;
        double dy = endY - startY;

        // The scale makes every ray end exactly at the right edge, since startX + dx·(W −
        // startX)/dx = W, while the level value only scales the vertical part. E.g. start
        // (100,200), end (200,100), W=600: scale 5, and level 0.5 ends at (600, 200 − 100·0.5·5) =
        // (600, −50). When dx is 0 the scale stays 1 and the rays end at endX.
        double chartRightEdgeX = chartController.getChartWidth();
        double scaleFactor = 1.0;
        if (dx != 0) {
            scaleFactor = (chartRightEdgeX - startX) / dx;
        }

        // save and restore bracket every state change here, so stroke, fill, width and dashes do
        // not carry over to other drawings.
        gc.save();

        // A selected fan gets a brighter base line, 0.5 px thicker.
        Color drawColorBase = isSelected() ? this.baseLineColor.brighter() : this.baseLineColor;


        gc.setStroke(drawColorBase);
        gc.setLineWidth(isSelected() ? this.lineWidth + 0.5 : this.lineWidth);
        applyLineStyle(gc, this.lineStyle);
        gc.strokeLine(startX, startY, endX, endY);

        for (Level level : levels) {
            if (!level.isVisible()) continue;
            gc.setStroke(level.getColor());
            // Rays use the tool width, not a width from the level.
            gc.setLineWidth(this.lineWidth);
            applyLineStyle(gc, level.getLineStyle());
            double levelEndX = startX + dx * scaleFactor;
            double levelEndY = startY + dy * level.getValue() * scaleFactor;
            gc.strokeLine(startX, startY, levelEndX, levelEndY);
            gc.setFill(level.getColor());
            // Labels sit 40 px left of and 5 px above the ray end, so at the right edge they stay
            // on the chart.
            gc.fillText(level.getLabel(), levelEndX - 40, levelEndY - 5);
        }


        gc.setLineDashes(null);

        if (isSelected() && drawingCompleted) {
            gc.setFill(Color.BLUE);
            gc.setStroke(Color.WHITE);
            gc.setLineWidth(1.0);
            gc.fillOval(startX - handleSize / 2, startY - handleSize / 2, handleSize, handleSize);
            gc.strokeOval(startX - handleSize / 2, startY - handleSize / 2, handleSize, handleSize);
            gc.fillOval(endX - handleSize / 2, endY - handleSize / 2, handleSize, handleSize);
            gc.strokeOval(endX - handleSize / 2, endY - handleSize / 2, handleSize, handleSize);
        }
        gc.restore();
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // Preview reuses draw as is while the fan is in progress.
        if (drawingCompleted) return;
        draw(gc);
    }

    @Override
    public boolean hitTest(double mouseX, double mouseY) {
        if (!isDrawingFinished()) return false;

        double startXp = chartController.getXForDateTime(startDateTime);
        double startYp = chartController.getYForPrice(startPrice);
        double endXp = chartController.getXForDateTime(endDateTime);
        double endYp = chartController.getYForPrice(endPrice);

        if (startXp == -1 || startYp == -1 || endXp == -1 || endYp == -1) return false;

        // Endpoints hit within 7 px (handleSize + 2) and lines within 5 px; the rays are rebuilt
        // with the same scale as in draw.
        double hitTolerance = handleSize + 2;
        if (Math.hypot(mouseX - startXp, mouseY - startYp) < hitTolerance || Math.hypot(mouseX - endXp, mouseY - endYp) < hitTolerance) {
            return true;
        }
        if (distToSegment(mouseX, mouseY, startXp, startYp, endXp, endYp) < 5.0) {
            return true;
        }

        double dx = endXp - startXp;
        double dy = endYp - startYp;
        double chartRightEdgeX = chartController.getChartWidth();
        double scaleFactor = 1.0;
        if (dx != 0) {
            scaleFactor = (chartRightEdgeX - startXp) / dx;
        }

        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double levelLineEndX = startXp + dx * scaleFactor;
            double levelLineEndY = startYp + dy * level.getValue() * scaleFactor;
            if (distToSegment(mouseX, mouseY, startXp, startYp, levelLineEndX, levelLineEndY) < 5.0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void move(double deltaX) {
        // With a scale of zero or below the fan stays put; otherwise both times shift by the
        // truncated millisecond count, e.g. 12 px at 0.004 px/ms gives 3000 ms.
        if (chartController.getPixelsPerMs() > 0) {
            long timeDeltaMillis = (long) (deltaX / chartController.getPixelsPerMs());
            if (startDateTime != null) startDateTime = startDateTime.plusNanos(timeDeltaMillis * 1_000_000L);
            if (endDateTime != null) endDateTime = endDateTime.plusNanos(timeDeltaMillis * 1_000_000L);
        }
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        // The properties dialog only opens when the double click hits the fan.
        if (hitTest(event.getX(), event.getY())) {
            // Вызываем единую панель свойств
            FibonacciUnifiedPropertiesDialog.showFor(this, chartController);
        }
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return startDateTime;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime newAnchorDateTime, double newAnchorPixelX) {
        // Does nothing while either point or the new anchor is unset. The shift is the distance
        // from newAnchorDateTime's current x to newAnchorPixelX. It is added to each point's x,
        // and the result is turned back into a time through the controller. E.g. an anchor at
        // x=300 and a target of 320 move both points 20 px.
        if (newAnchorDateTime == null || startDateTime == null || endDateTime == null) return;
        double dxForTimeShift = newAnchorPixelX - chartController.getXForDateTime(newAnchorDateTime);
        LocalDateTime newStartTime = chartController.getDateTimeForX(chartController.getXForDateTime(startDateTime) + dxForTimeShift);
        LocalDateTime newEndTime = chartController.getDateTimeForX(chartController.getXForDateTime(endDateTime) + dxForTimeShift);
        this.startDateTime = newStartTime;
        this.endDateTime = newEndTime;
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    public LocalDateTime getStartDateTime() {
        return startDateTime;
    }

    /**
     * The point setters change the point without asking for a redraw.
     */
    public void setStartDateTime(LocalDateTime startDateTime) {
        this.startDateTime = startDateTime;
    }

    public double getStartPrice() {
        return startPrice;
    }

    public void setStartPrice(double startPrice) {
        this.startPrice = startPrice;
    }

    public LocalDateTime getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(LocalDateTime endDateTime) {
        this.endDateTime = endDateTime;
    }

    public double getEndPrice() {
        return endPrice;
    }

    public void setEndPrice(double endPrice) {
        this.endPrice = endPrice;
    }

    @Override
    public List<Level> getLevels() {
        return levels;
    }

    @Override
    public void setLevels(List<Level> updatedLevels) {
        // Keeps the given list object itself; the controller null check lets this run on a tool
        // without a controller.
        this.levels = updatedLevels;
        if (chartController != null) {
            chartController.requestRedraw();
        }
    }

    @Override
    public Color getColor() {
        return this.baseLineColor;
    }

    @Override
    public void setColor(Color color) {
        this.baseLineColor = color;
        if (chartController != null) {
            chartController.requestRedraw();
        }
    }

    @Override
    public double getStrokeWidth() {
        return this.lineWidth;
    }

    @Override
    public void setStrokeWidth(double strokeWidth) {
        // Clamps to 0.5–5.0 px, e.g. 7 becomes 5.0 and 0.2 becomes 0.5.
        this.lineWidth = Math.max(0.5, Math.min(5.0, strokeWidth));
        if (chartController != null) {
            chartController.requestRedraw();
        }
    }

    @Override
    public LineStyle getLineStyle() {
        return this.lineStyle;
    }

    @Override
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        if (chartController != null) {
            chartController.requestRedraw();
        }
    }
}
