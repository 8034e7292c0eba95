/*
 * Lets the user place a three-point Fibonacci expansion on a chart, then draws, selects, moves and
 * restyles it. Three presses fix P1, P2 and P3 in order, tracked by drawState. Drags between
 * presses move the pending point. The third press marks the drawing complete, hands it to the
 * controller and clears the controller's current tool. Points are stored as time and price and
 * turned into pixels through the controller on every draw and hit test, so the drawing follows the
 * chart's time and price mapping. Level lines are the P2–P3 segment shifted along the P1–P2 pixel
 * vector by each level ratio, and draw and hitTest build them the same way.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class FibonacciExpansionTool extends AbstractDrawingTool implements HasLevels, HasLineProperties {

    /**
     * P1, set by the first press; its time is also the anchor for time-based repositioning.
     */
    private LocalDateTime point1DateTime;
    private double point1Price;

    private LocalDateTime point2DateTime;
    private double point2Price;

    /**
     * P3, also returned by getEndDateTime and getEndPrice.
     */
    private LocalDateTime point3DateTime;
    private double point3Price;

    /**
     * Only ever moves forward, one step per press, and nothing here sets it back, so after the
     * third press further presses change no point.
     */
    private int drawState = 0; //0: set P1, 1: set P2, 2: set P3, 3: done

    /**
     * Replaced as a whole by setLevels; draw and hitTest skip entries that are not visible.
     */
    private List<Level> levels;

    // --- ПОЛЯ ДЛЯ СВОЙСТВ ЛИНИИ ---
    private Color baseLineColor = Color.DARKORANGE;
    /**
     * Used for both legs and every level line, with level 0.000 drawn 0.8 px thicker; no range
     * check is applied when it is set.
     */
    private double lineWidth = 1.7;
    private LineStyle lineStyle = LineStyle.SOLID;
    // ------------------------------------

    private double handleSize = 6.0;

    /**
     * A NaN price or null time marks a point as unset, and the draw guards test both;
     * point1DateTime keeps its default null until the first press.
     */
    public FibonacciExpansionTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.FIBONACCI_EXPANSION);
        // Используем NaN для неопределенных координат
        this.point1Price = Double.NaN;
        this.point2DateTime = null;
        this.point2Price = Double.NaN;
        this.point3DateTime = null;
        this.point3Price = Double.NaN;
        this.drawingCompleted = false;
        initializeLevels();
    }

    /**
     * Builds seven levels, each visible and solid, with 1.0 as the width argument and a
     * three-decimal label, e.g. 1.618 becomes "1.618" (String.format uses the default locale, so
     * the separator may be a comma). Level 0.000 gets the base colour as it is at construction, so
     * later setColor calls do not recolour it.
     */
    private void initializeLevels() {
        this.levels = new ArrayList<>();
        double[] levelValues = {0.000, 0.382, 0.618, 1.000, 1.618, 2.618, 4.236};
        Color initialLevelColor = Color.DODGERBLUE;


        for (double value : levelValues) {
            this.levels.add(new Level(
                    value,
                    value == 0.000 ? baseLineColor : initialLevelColor, // 0-й уровень - базовый цвет
                    1.0,
                    String.format("%.3f", value),
                    true,
                    LineStyle.SOLID // По умолчанию сплошные для всех уровней
            ));
        }
    }

    public LocalDateTime getPoint3DateTime() { return point3DateTime; }
    public double getPoint3Price() { return point3Price; }


    @Override
    public void onMousePressed(MouseEvent event) {
        // Each press fixes the point for the current state and advances the state; in state 3 no
        // branch matches and only the redraw runs.
        if (drawState == 0) { // Set P1
            point1DateTime = chartController.getDateTimeForX(event.getX());
            point1Price = chartController.getPriceForY(event.getY());
            drawState = 1;

            // A newly started drawing stays incomplete until the third press.
            this.drawingCompleted=false;

        } else if (drawState == 1) { // Set P2
            point2DateTime = chartController.getDateTimeForX(event.getX());
            point2Price = chartController.getPriceForY(event.getY());
            drawState = 2;
        } else if (drawState == 2) { // Set P3
            point3DateTime = chartController.getDateTimeForX(event.getX());
            point3Price = chartController.getPriceForY(event.getY());
            drawState = 3;
            // Completion is flagged before the tool is registered, so isDrawingFinished and
            // hitTest already report it finished when the controller receives it.
            drawingCompleted = true;
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
        }
        chartController.redrawChart();
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        if (drawingCompleted) return;

        // Between presses a drag moves the point that the next press will set, and that press then
        // overwrites it with its own position; in state 0 a drag only redraws.
        if (drawState == 1) { // Dragging P2
            point2DateTime = chartController.getDateTimeForX(event.getX());
            point2Price = chartController.getPriceForY(event.getY());
        } else if (drawState == 2) { // Dragging P3
            point3DateTime = chartController.getDateTimeForX(event.getX());
            point3Price = chartController.getPriceForY(event.getY());
        }
        chartController.redrawChart();
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // drawingCompleted устанавливается при drawState == 3 в onMousePressed
    }

    @Override
    public void draw(GraphicsContext gc) {
        // Returns while P1 is unset; P2 and P3 are only required once drawState has moved past
        // them, so a pending point that is still missing is just left out.
        if (point1DateTime == null || Double.isNaN(point1Price)) return;
        if (drawState > 1 && (point2DateTime == null || Double.isNaN(point2Price))) return;
        if (drawState > 2 && (point3DateTime == null || Double.isNaN(point3Price))) return;

        gc.setLineWidth(lineWidth); // Используем текущую толщину инструмента для отрезков P1-P2, P2-P3

        double x1 = chartController.getXForDateTime(point1DateTime);
        double y1 = chartController.getYForPrice(point1Price);

        // -1 marks a point not yet set; a controller coordinate of exactly -1 is treated the same
        // way and hides that handle and its leg.
        double x2 = (point2DateTime != null && !Double.isNaN(point2Price)) ? chartController.getXForDateTime(point2DateTime) : -1;
        double y2 = (point2DateTime != null && !Double.isNaN(point2Price)) ? chartController.getYForPrice(point2Price) : -1;

        double x3 = (point3DateTime != null && !Double.isNaN(point3Price)) ? chartController.getXForDateTime(point3DateTime) : -1;
        double y3 = (point3DateTime != null && !Double.isNaN(point3Price)) ? chartController.getYForPrice(point3Price) : -1;

        // Each known point gets a handle: orange for P1, green for P2, blue for P3; each leg is
        // stroked in the base colour and style.
        if (x1 != -1) { gc.setFill(Color.DARKORANGE); gc.fillOval(x1 - handleSize / 2, y1 - handleSize / 2, handleSize, handleSize); }
        if (x2 != -1) {
            gc.setFill(Color.FORESTGREEN); gc.fillOval(x2 - handleSize / 2, y2 - handleSize / 2, handleSize, handleSize);
            gc.setStroke(this.baseLineColor);
            applyLineStyle(gc, this.lineStyle);
            gc.strokeLine(x1, y1, x2, y2);
        }
        if (x3 != -1) {
            gc.setFill(Color.ROYALBLUE); gc.fillOval(x3 - handleSize / 2, y3 - handleSize / 2, handleSize, handleSize);
            gc.setStroke(this.baseLineColor);
            applyLineStyle(gc, this.lineStyle);
            gc.strokeLine(x2, y2, x3, y3);
        }

        // Levels are drawn only when all three points are known. dx/dy are in pixels, so level
        // 1.000 runs from P2+(P2-P1) to P3+(P2-P1). For example, with P1=(0,100), P2=(10,50),
        // P3=(20,80), level 1.000 runs from (20,0) to (30,30).
        if (isDrawingFinished()) {
            double dx_P1P2 = x2 - x1; double dy_P1P2 = y2 - y1;
            double dx_P2P3 = x3 - x2; double dy_P2P3 = y3 - y2;
            for (Level level : levels) {
                if (!level.isVisible()) continue;
                double levelRatio = level.getValue();
                double levelX_end = x3 + dx_P1P2 * levelRatio;
                double levelY_end = y3 + dy_P1P2 * levelRatio;
                double levelX_start = x2 + dx_P1P2 * levelRatio;
                double levelY_start = y2 + dy_P1P2 * levelRatio;

                gc.setStroke(level.getColor());
                // With the default width this gives 2.5 px for level 0.000 and 1.7 px for the
                // others.
                gc.setLineWidth(levelRatio == 0 ? lineWidth + 0.8 : lineWidth); // Ноль-линия чуть толще basеLineWidth инструмента
                applyLineStyle(gc, level.getLineStyle());
                gc.strokeLine(levelX_start, levelY_start, levelX_end, levelY_end);
                gc.setFill(Color.DIMGRAY);
                // The label goes 5 px right of and 5 px above the end of the level line.
                gc.fillText(level.getLabel(), levelX_end + 5, levelY_end - 5);
            }
        }
        // Clears the dashes left by applyLineStyle so later strokes on the same context are solid.
        gc.setLineDashes(null);

        // Selected handles are redrawn in blue over the coloured ones.
        if (isSelected()) {
            gc.setFill(Color.BLUE);
            if (x1 != -1) gc.fillOval(x1 - handleSize / 2, y1 - handleSize / 2, handleSize, handleSize);
            if (x2 != -1) gc.fillOval(x2 - handleSize / 2, y2 - handleSize / 2, handleSize, handleSize);
            if (x3 != -1) gc.fillOval(x3 - handleSize / 2, y3 - handleSize / 2, handleSize, handleSize);
        }
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // Only runs while drawing and once P1 is set. It draws a dashed grey band from the last
        // fixed point to the controller's current mouse position, where -1 means no position.
        if (drawingCompleted || point1DateTime == null || Double.isNaN(point1Price)) return;

        double x1 = chartController.getXForDateTime(point1DateTime);
        double y1 = chartController.getYForPrice(point1Price);

        double mouseXCurrent = chartController.getCurrentMouseX(); // Используем значения из контроллера
        double mouseYCurrent = chartController.getCurrentMouseY();

        gc.setLineDashes(6d);
        gc.setStroke(Color.GRAY.deriveColor(0, 1, 1, 0.7)); // Серый полупрозрачный пунктир для предпросмотра
        gc.setLineWidth(this.lineWidth); // Предпросмотр с текущей толщиной линии

        if (drawState == 1 && x1 != -1 && mouseXCurrent != -1) { // Preview P1-P2 (mouseX/Y for P2)
            gc.strokeLine(x1, y1, mouseXCurrent, mouseYCurrent);
        } else if (drawState == 2 && point2DateTime != null && !Double.isNaN(point2Price) && mouseXCurrent != -1) { // Preview P2-P3 (mouseX/Y for P3)
            double x2 = chartController.getXForDateTime(point2DateTime);
            double y2 = chartController.getYForPrice(point2Price);

            // With P2 fixed, the P1–P2 leg is drawn solid in half-transparent base colour, then
            // dashes come back on for the P2-to-mouse band.
            gc.setLineDashes(null);
            gc.setStroke(this.baseLineColor.deriveColor(0,1,1,0.5)); // Полупрозрачный base цвет для P1-P2
            gc.strokeLine(x1,y1,x2,y2);

            gc.setLineDashes(6d);
            gc.setStroke(Color.GRAY.deriveColor(0, 1, 1, 0.7));
            gc.strokeLine(x2, y2, mouseXCurrent, mouseYCurrent); // P2 to current mouse for P3 preview
        }
        gc.setLineDashes(null);
    }

    @Override
    public boolean hitTest(double mouseX, double mouseY) {
        // Only a finished drawing can be hit, which also means all three points are set. A hit is
        // any point within 9 px of a handle, a leg or a visible level line, built as in draw.
        if (!isDrawingFinished()) return false;
        double h=9;
        double x1 = chartController.getXForDateTime(point1DateTime); double y1 = chartController.getYForPrice(point1Price);
        double x2 = chartController.getXForDateTime(point2DateTime); double y2 = chartController.getYForPrice(point2Price);
        double x3 = chartController.getXForDateTime(point3DateTime); double y3 = chartController.getYForPrice(point3Price);
        if (Math.hypot(mouseX - x1, mouseY - y1) < h) return true;
        if (Math.hypot(mouseX - x2, mouseY - y2) < h) return true;
        if (Math.hypot(mouseX - x3, mouseY - y3) < h) return true;
        if (distToSegment(mouseX, mouseY, x1, y1, x2, y2) < h) return true;
        if (distToSegment(mouseX, mouseY, x2, y2, x3, y3) < h) return true;
        double dx_P1P2 = x2 - x1;
        double dy_P1P2 = y2 - y1;
        double dx_P2P3 = x3 - x2;
        double dy_P2P3 = y3 - y2;
        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double levelRatio = level.getValue();
            double levelX_end = x3 + dx_P1P2 * levelRatio;
            double levelY_end = y3 + dy_P1P2 * levelRatio;
            double levelX_start = x2 + dx_P1P2 * levelRatio;
            double levelY_start = y2 + dy_P1P2 * levelRatio;
            if (distToSegment(mouseX, mouseY, levelX_start, levelY_start, levelX_end, levelY_end) < h) return true;
        }
        return false;
    }


    @Override
    public void move(double dx) {
        // Converts the pixel shift into whole milliseconds, truncating toward zero, and shifts
        // every set time by it; prices stay put. E.g. 25 px at 0.01 px/ms gives 2500 ms. With a
        // scale of zero or below nothing moves.
        long timeShiftMillis = 0;

        if (chartController.getPixelsPerMs() > 0) {
            timeShiftMillis = (long) (dx / chartController.getPixelsPerMs());
        }

        if (point1DateTime != null) {
            point1DateTime = point1DateTime.plusNanos(timeShiftMillis * 1_000_000L);
        }
        if (point2DateTime != null) {
            point2DateTime = point2DateTime.plusNanos(timeShiftMillis * 1_000_000L);
        }
        if (point3DateTime != null) {
            point3DateTime = point3DateTime.plusNanos(timeShiftMillis * 1_000_000L);
        }
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        // Вызываем единую панель свойств
        FibonacciUnifiedPropertiesDialog.showFor(this, chartController);
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return point1DateTime;
    }

    /**
     * targetTime is not read; the shift is the pixel distance from P1's current x to targetXPixel,
     * converted like move. E.g. P1 at x=200 and a target of 230 gives 30 px, which is 3000 ms at
     * 0.01 px/ms.
     */
    @Override
    public void updatePositionFromTime(LocalDateTime targetTime, double targetXPixel) {
        double currentAnchorX = chartController.getXForDateTime(getAnchorDateTime());
        double dx = targetXPixel - currentAnchorX;

        long timeShiftMillis = 0;

        if (chartController.getPixelsPerMs() > 0) {
            timeShiftMillis = (long) (dx / chartController.getPixelsPerMs());
        }

        if (point1DateTime != null) { point1DateTime = point1DateTime.plusNanos(timeShiftMillis * 1_000_000L); }
        if (point2DateTime != null) { point2DateTime = point2DateTime.plusNanos(timeShiftMillis * 1_000_000L); }
        if (point3DateTime != null) { point3DateTime = point3DateTime.plusNanos(timeShiftMillis * 1_000_000L); }
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    /**
     * Start and end mean P1 and P3; P2 has no public accessor.
     */
    public LocalDateTime getStartDateTime() {
        return point1DateTime;
    }

    public double getStartPrice() {
        return point1Price;
    }

    public LocalDateTime getEndDateTime() {
        return point3DateTime;
    }

    public double getEndPrice() {
        return point3Price;
    }

    @Override
    public List<Level> getLevels() {
        return levels;
    }

    @Override
    public void setLevels(List<Level> updatedLevels) {
        // Keeps the given list object itself, so the caller's later changes to it show on the next
        // draw.
        this.levels = updatedLevels;
        chartController.requestRedraw();
    }

    // --- Реализация HasLineProperties ---
    @Override
    public Color getColor() { return this.baseLineColor; }
    @Override
    public void setColor(Color color) { this.baseLineColor = color; chartController.requestRedraw(); }

    @Override
    public double getStrokeWidth() { return this.lineWidth; }
    @Override
    public void setStrokeWidth(double strokeWidth) { this.lineWidth = strokeWidth; chartController.requestRedraw(); }

    @Override
    public LineStyle getLineStyle() { return this.lineStyle; }
    @Override
    public void setLineStyle(LineStyle lineStyle) { this.lineStyle = lineStyle; chartController.requestRedraw(); }
}
