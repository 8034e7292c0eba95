package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class FibonacciTimeZonesTool extends AbstractDrawingTool implements HasLevels, HasLineProperties {

    /**
     * -1 marks an anchor that has not been placed yet; draw and drawPreview test for exactly -1,
     * while the getters and hasValidCoordinates treat any negative X as unset.
     */
    private double startX = -1, endX = -1;
    private LocalDateTime startTime, endTime;
    private List<Level> levels;
    private Color lineColor = Color.DARKCYAN; // Цвет по умолчанию
    private double strokeWidth = 1.5;        // Толщина по умолчанию
    private LineStyle lineStyle = LineStyle.SOLID; // Стиль по умолчанию


    public FibonacciTimeZonesTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.FIBONACCI_TIME_ZONES);
        initializeLevels();
    }

    private void initializeLevels() {
        levels = new ArrayList<>();
        // Multipliers are counted in units of the A-B distance, not in bars; the list is mutable
        // and each entry can be hidden through its visible flag.
        double[] fibLevels = {1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144}; // Типичные уровни Фибоначчи для времени
        for (double lvl : fibLevels) {
            levels.add(new Level(lvl, Color.GRAY, 1, String.valueOf((int)lvl), true, LineStyle.DASHED));
        }
    }

    @Override
    public void draw(GraphicsContext gc) {
        if (startX == -1 || endX == -1) {
            return;
        }

        double canvasHeight = chartController.getChartCanvas().getHeight();
        double canvasWidth = chartController.getChartCanvas().getWidth();
        double paneX = 0.0, paneY = 0.0;
        double topOffset = 30.0, bottomOffset = 60.0;

        gc.save();
        gc.setStroke(isSelected() ? Color.RED : lineColor);
        gc.setLineWidth(isSelected() ? strokeWidth + 0.5 : strokeWidth); // При выделении линия толще
        applyLineStyle(gc, lineStyle); // Применяем стиль основных вертикальных линий

        // Основные вертикальные линии (A и B)
        double absStartX = startX + paneX;
        double absEndX = endX + paneX;
        gc.strokeLine(absStartX, topOffset, absStartX, canvasHeight - bottomOffset);
        gc.strokeLine(absEndX, topOffset, absEndX, canvasHeight - bottomOffset);

        // Zone spacing is the pixel distance between the two anchors, floored at 3 px so that a
        // zero-width drag (press and release at the same X) still fans out; e.g. startX=100,
        // endX=100 gives level 13 at 100+3*13=139.
        double baseTimeDelta = Math.abs(endX - startX);
        if (baseTimeDelta < 3) baseTimeDelta = 3; // минимальная дельта

        for (Level level : levels) {
            if (!level.isVisible()) {
                continue;
            }

            double fibMultiplier = level.getValue();
            double levelX;
            // Levels run from startX in the direction of the drag, so each multiplier is measured
            // from A, not from B; with startX=200, endX=180 the spacing is 20 and level 5 lands at
            // 200-100=100.
            if (endX >= startX) { // Рисование вправо
                levelX = startX + baseTimeDelta * fibMultiplier;
            } else { // Рисование влево
                levelX = startX - baseTimeDelta * fibMultiplier;
            }
            levelX += paneX;

            // Levels outside the band [50, width-80] are skipped, matching the margins reserved by
            // the chart; hitTest applies no such bound, so an off-screen level can still be hit.
            if (levelX < 50.0 || levelX > canvasWidth - 80.0) {
                continue; // Не рисуем за пределами видимой области
            }

            gc.setStroke(level.getColor());
            applyLineStyle(gc, level.getLineStyle()); // Стиль для каждого уровня Фибоначчи
            gc.strokeLine(levelX, topOffset, levelX, canvasHeight - bottomOffset);

            gc.setFill(Color.BLACK);
            double labelXPos = levelX + 5;
            // Labels are taken as about 20 px wide; when one would cross the right margin it is
            // placed 25 px to the left of its line instead.
            if (labelXPos + 20 > canvasWidth - 80.0) {
                labelXPos = levelX - 25;
            }
            gc.fillText(level.getLabel(), labelXPos, topOffset + 15);
        }
        // The dash pattern set by applyLineStyle must not leak to the handles; restore() below
        // also resets it, this just clears it first.
        gc.setLineDashes(null);

        if (isSelected()) {
            gc.setFill(Color.BLUE);
            double handleSize = 7;
            double drawingHeight = canvasHeight - topOffset - bottomOffset;
            double midY = topOffset + drawingHeight / 2;
            gc.fillOval(absStartX - handleSize / 2, midY - handleSize / 2, handleSize, handleSize);
            gc.fillOval(absEndX - handleSize / 2, midY - handleSize / 2, handleSize, handleSize);
        }
        gc.restore();
    }

    @Override
    public boolean hitTest(double x, double y) {
        double hitTolerance = 8.0;
        // Always 0, so hit testing works in the same coordinates as startX/endX, as draw does with
        // paneX.
        double paneX = 0.0;
        double adjustedX = x - paneX;

        if (Math.abs(adjustedX - startX) < hitTolerance) return true;
        if (Math.abs(adjustedX - endX) < hitTolerance) return true;

        // Must mirror the spacing and direction rules in draw, or clicks would miss the lines that
        // are shown.
        double baseTimeDelta = Math.abs(endX - startX);
        if (baseTimeDelta < 3) baseTimeDelta = 3; // минимальная дельта

        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double fibMultiplier = level.getValue();
            double levelX;
            if (endX >= startX) {
                levelX = startX + baseTimeDelta * fibMultiplier;
            } else {
                levelX = startX - baseTimeDelta * fibMultiplier;
            }
            if (Math.abs(adjustedX - levelX) < hitTolerance) return true;
        }
        return false;
    }

    @Override
    public void move(double deltaX) {
        startX += deltaX;
        endX += deltaX;
        // The time is recomputed only for non-negative X, so an anchor dragged left of the canvas
        // keeps its last valid time while startX goes negative.
        if (startX >= 0) startTime = chartController.getDateTimeForX(startX);
        if (endX >= 0) endTime = chartController.getDateTimeForX(endX);
        chartController.requestRedraw();
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        System.out.println("Fibonacci Time Zones double clicked");
    }


    @Override
    public LocalDateTime getAnchorDateTime() {
        // The anchor time is re-derived from startX on each call rather than read from startTime.
        return startX == -1 ? null : chartController.getDateTimeForX(startX);
    }

    @Override
    public void updatePositionFromTime(LocalDateTime targetTime, double targetX) {
        // Якорная точка - startX; перемещаем обе точки целиком
        if (getAnchorDateTime() == null) return;
        // The whole tool shifts by the same delta, so the A-B distance, and with it every zone
        // spacing, is kept while the anchor is pinned to targetX.
        double currentAnchorPointX = chartController.getXForDateTime(getAnchorDateTime());
        double deltaX = targetX - currentAnchorPointX;
        this.startX += deltaX;
        this.endX += deltaX;
        if (this.startX >= 0) this.startTime = chartController.getDateTimeForX(this.startX);
        if (this.endX >= 0) this.endTime = chartController.getDateTimeForX(this.endX);
    }


    @Override
    public void onMousePressed(MouseEvent event) {
        // Если мы кликнули мышью первый раз для рисования
        if (!drawingCompleted) {
            // Устанавливаем начальную точку (X)
            startX = event.getX();
            // Collapsing B onto A lets the preview show the 3 px minimum spacing before any drag
            // happens.
            endX = startX; // Изначально конечная точка совпадает с начальной

            // Преобразуем X в время
            startTime = chartController.getDateTimeForX(startX);

            // Сбрасываем флаг завершения, так как начинаем рисование
            drawingCompleted = false;
        }
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        // Если рисование еще не завершено
        if (!drawingCompleted) {
            // Обновляем конечную точку при перетаскивании мыши
            endX = event.getX();
            endTime = chartController.getDateTimeForX(endX);

            // Drag redraws synchronously via redrawChart, while the property setters use
            // requestRedraw.
            chartController.redrawChart();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // Если рисование еще не завершено
        if (!drawingCompleted) {
            // Фиксируем конечную точку
            endX = event.getX();
            endTime = chartController.getDateTimeForX(endX);

            // Помечаем, что рисование завершено
            drawingCompleted = true;

            // The tool registers itself on release and then clears the current tool, so a new
            // instance must be made for the next drawing.
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);

            chartController.redrawChart();
        }
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // The preview is only drawn while the tool is being placed; after release, draw takes
        // over.
        if (startX == -1 || isDrawingFinished()) {
            return;
        }

        double canvasHeight = chartController.getChartCanvas().getHeight();
        double canvasWidth = chartController.getChartCanvas().getWidth(); // Для проверки границ уровней
        double paneX = 0.0;
        double topOffset = 30.0, bottomOffset = 60.0;

        gc.save();

        double absStartX = startX + paneX;
        double absEndX = endX + paneX;

        // Основные вертикальные линии (A и B)
        gc.setStroke(Color.ORANGE.deriveColor(0, 1, 1, 0.5)); // Полупрозрачный цвет для предпросмотра
        gc.setLineWidth(1);
        // The preview uses its own fixed dash and colours; save/restore keeps them off the
        // finished drawing.
        gc.setLineDashes(5); // Пунктир

        gc.strokeLine(absStartX, topOffset, absStartX, canvasHeight - bottomOffset);
        gc.strokeLine(absEndX, topOffset, absEndX, canvasHeight - bottomOffset);

        double baseTimeDelta = Math.abs(endX - startX);
        if (baseTimeDelta < 3) baseTimeDelta = 3;

        // One stroke colour is shared by all levels in the preview, so per-level colours and
        // styles are ignored until the drawing is complete.
        gc.setStroke(Color.GRAY.deriveColor(0, 1, 1, 0.50)); // Цвет уровней в предпросмотре с прозрачностью 0.5

        for (Level level : levels) {
            if (!level.isVisible()) {
                continue;
            }
            double fibMultiplier = level.getValue();

            double levelX;
            if (endX >= startX) { // Рисование вправо
                levelX = startX + baseTimeDelta * fibMultiplier;
            } else { // Рисование влево
                levelX = startX - baseTimeDelta * fibMultiplier;
            }
            levelX += paneX;


            if (levelX < 50.0 || levelX > canvasWidth - 80.0) continue; // Не рисуем за пределами видимой области

            gc.strokeLine(levelX, topOffset, levelX, canvasHeight - bottomOffset);
            gc.setFill(Color.DARKGRAY.deriveColor(0, 1, 1, 0.5));
            double labelXPos = levelX + 5;
            // Простая проверка, чтобы текст метки не вылезал за правый край
            if (labelXPos + 20 > canvasWidth - 80) { // 20 - примерная ширина текста
                labelXPos = levelX - 25; // Сдвигаем влево
            }
            gc.fillText(level.getLabel(), labelXPos, topOffset + 15);
        }
        gc.restore();
    }

    /**
     * Возвращает время начальной точки
     * @return время начальной точки
     */
    public LocalDateTime getStartDateTime() {
        if (startX < 0) return null;
        return chartController.getDateTimeForX(startX);
    }

    /**
     * Возвращает время конечной точки
     * @return время конечной точки
     */
    public LocalDateTime getEndDateTime() {
        if (endX < 0) return null;
        return chartController.getDateTimeForX(endX);
    }

    /**
     * Возвращает цену начальной точки (для Time Zones не нужно, возвращаем NaN)
     * @return константа NaN
     */
    public double getStartPrice() {
        // Time zones have no price coordinate; NaN tells callers there is nothing to map on the
        // price axis.
        return Double.NaN;
    }

    /**
     * Возвращает цену конечной точки (для Time Zones не нужно, возвращаем NaN)
     * @return константа NaN
     */
    public double getEndPrice() {
        return Double.NaN;
    }

    // Методы интерфейса HasLevels
    @Override
    public List<Level> getLevels() {
        // The live list is returned, so callers that change it change what is drawn and
        // hit-tested.
        return levels;
    }

    @Override
    public void setLevels(List<Level> levels) {
        // A null list is ignored, which keeps draw and hitTest from failing on iteration.
        if (levels != null) {
            this.levels = levels;
            chartController.requestRedraw();
        }
    }


    // Методы интерфейса HasLineProperties
    @Override
    public Color getColor() {
        return lineColor;
    }

    @Override
    public void setColor(Color color) {
        if (color != null) {
            this.lineColor = color;
            chartController.requestRedraw();
        }
    }

    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setStrokeWidth(double width) {
        // Zero or negative widths are ignored; the selected outline adds 0.5 to this value.
        if (width > 0) {
            this.strokeWidth = width;
            chartController.requestRedraw();
        }
    }

    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle(LineStyle style) {
        if (style != null) {
            this.lineStyle = style;
            chartController.requestRedraw();
        }
    }

    // -------------------- Методы доступа к координатам --------------------

    /**
     * Возвращает X-координату начальной точки.
     * @return X-координата начальной точки в пикселях
     */
    public double getStartX() {
        return startX;
    }

    /**
     * Устанавливает X-координату начальной точки.
     * @param x новая X-координата
     */
    public void setStartX(double x) {
        // Setting a negative X stores it but keeps the previous time, so startX and startTime can
        // disagree.
        this.startX = x;
        // Обновляем время, соответствующее новой X-координате
        if (x >= 0) {
            this.startTime = chartController.getDateTimeForX(x);
        }
    }

    /**
     * Возвращает X-координату конечной точки.
     * @return X-координата конечной точки в пикселях
     */
    public double getEndX() {
        return endX;
    }

    /**
     * Устанавливает X-координату конечной точки.
     * @param x новая X-координата
     */
    public void setEndX(double x) {
        this.endX = x;
        // Обновляем время, соответствующее новой X-координате
        if (x >= 0) {
            this.endTime = chartController.getDateTimeForX(x);
        }
    }

    /**
     * Возвращает время начальной точки.
     * @return LocalDateTime начальной точки
     */
    public LocalDateTime getStartTime() {
        return startTime;
    }

    /**
     * Возвращает время конечной точки.
     * @return LocalDateTime конечной точки
     */
    public LocalDateTime getEndTime() {
        return endTime;
    }

    /**
     * Сбрасывает состояние инструмента для повторного использования.
     */
    public void reset() {
        // drawingCompleted is reset so that the next press starts a new placement.
        this.startX = -1;
        this.endX = -1;
        this.startTime = null;
        this.endTime = null;
        this.drawingCompleted = false;
        this.setSelected(false);
    }

    /**
     * Проверяет, установлены ли валидные координаты.
     * @return true, если instrument имеет валидные координаты
     */
    public boolean hasValidCoordinates() {
        return startX >= 0 && endX >= 0;
    }
}
