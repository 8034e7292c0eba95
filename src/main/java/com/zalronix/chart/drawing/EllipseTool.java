/*
 * Lets the user drag out an axis-aligned ellipse on a chart, then select, resize and move it with
 * the mouse. Its two opposite corners are kept in chart terms (time and price) and are converted
 * to pixels through the controller on every draw and hit test, so the shape follows the chart's
 * current mapping. Before the first release, a press starts a new shape. After that, a press picks
 * a grip, the interior or nothing, and drags stretch, resize or translate. Grip positions are
 * computed the same way in drawHandles and getHandleAt, and toStoredHandle maps a grabbed screen
 * grip to the start/end fields that resizeEllipse edits.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * Инструмент для рисования эллипсов/овалов на графике.
 */
public class EllipseTool extends AbstractDrawingTool implements HasLineProperties {

    // Границы фигуры
    private LocalDateTime startDateTime;
    /**
     * Start and end are opposite corners of the bounding box in no particular order; either may be
     * the left or the top one, so every reader normalises with min/max or abs. A null time or NaN
     * price means the shape is not placed yet.
     */
    private double startPrice;
    private LocalDateTime endDateTime;
    private double endPrice;

    // Состояние для перемещения
    private boolean draggingHandle = false;
    /**
     * The press and drag handlers set at most one of the two drag flags; onMouseReleased clears
     * both.
     */
    private boolean draggingEllipse = false;
    private int activeHandle = NONE;
    /**
     * Chart position of the previous drag event, so each move applies only the increment since
     * then; onMouseReleased resets it to null and NaN.
     */
    private LocalDateTime prevMouseDateTime;
    private double prevMousePrice;
    /**
     * -1 means no position has been recorded since the last release; the getCurrentMouse fallbacks
     * test for this value.
     */
    private double lastMouseX = -1;
    private double lastMouseY = -1;
    /**
     * Set by a press, or by onMouseDragged when it starts a grab itself, and cleared on release.
     */
    private boolean mousePressed = false;

    // Свойства отображения
    private Color color = Color.BLUE;
    private double strokeWidth = 1.5;
    private LineStyle lineStyle = LineStyle.SOLID;
    private boolean filled = false;
    /**
     * LIGHTBLUE with its opacity scaled to 0.3, so chart content stays visible through the fill.
     */
    private Color fillColor = Color.LIGHTBLUE.deriveColor(0, 1, 1, 0.3);

    // Размеры точек управления
    private static final double HANDLE_SIZE = 8;
    /**
     * Hit radius in pixels around each grip centre. It is wider than the drawn dot, whose radius
     * is HANDLE_SIZE / 2 = 4, so a grab up to 12 px away still counts.
     */
    private static final double HANDLE_TOLERANCE = 12;

    // Индексы точек управления
    private static final int NONE = -1;
    /**
     * Grip codes 0 to 7 are contiguous, so callers test for a grip with the range check TL..LM;
     * NONE and INSIDE lie outside that range.
     */
    private static final int TL = 0;    // Top-Left
    private static final int TR = 1;    // Top-Right
    private static final int BR = 2;    // Bottom-Right
    private static final int BL = 3;    // Bottom-Left
    private static final int TM = 4;    // Top-Middle
    private static final int RM = 5;    // Right-Middle
    private static final int BM = 6;    // Bottom-Middle
    private static final int LM = 7;    // Left-Middle
    private static final int INSIDE = 8; // Внутри эллипса (для перемещения)

    /**
     * Leaves startDateTime null and both prices NaN, which draw, hitTest and drawPreview treat as
     * nothing to paint or hit yet.
     */
    public EllipseTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.ELLIPSE);
        this.startPrice = Double.NaN;
        this.endDateTime = null;
        this.endPrice = Double.NaN;
        this.drawingCompleted = false;
    }

    /**
     * While the shape is unfinished, a press anchors both corners at the cursor, giving a
     * zero-size shape that drags then stretch. Afterwards the press picks a grip, the interior or
     * nothing, and a miss deselects the shape and clears the controller's current tool.
     */
    @Override
    public void onMousePressed(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();

        System.out.println("🖱️ EllipseTool.onMousePressed - X: " + x + ", Y: " + y);
        System.out.println("  🔍 drawingCompleted: " + drawingCompleted);

        // Сохраняем позицию мыши
        mousePressed = true;
        lastMouseX = x;
        lastMouseY = y;

        if (!isDrawingFinished()) {
            // Начало рисования
            this.startDateTime = chartController.getDateTimeForX(x);
            this.startPrice = chartController.getPriceForY(y);
            this.endDateTime = this.startDateTime;
            this.endPrice = this.startPrice;
            drawingCompleted = false;
            activeHandle = NONE;
            System.out.println("🎨 Started drawing ellipse");
        } else {
            // Проверяем, попали ли в точку управления
            double minX = chartController.getXForDateTime(getMinDateTime());
            double maxX = chartController.getXForDateTime(getMaxDateTime());
            double minY = chartController.getYForPrice(getMaxPrice());
            double maxY = chartController.getYForPrice(getMinPrice());

            activeHandle = getHandleAt(x, y, minX, minY, maxX, maxY);
            System.out.println("   Handle found: " + activeHandle);

            // A grip wins over the interior because getHandleAt checks grips first. The code is
            // converted to start/end terms before it is stored, since resizeEllipse edits fields,
            // not screen sides.
            if (activeHandle >= TL && activeHandle <= LM) {
                draggingHandle = true;
                draggingEllipse = false;
                setSelected(true);
                activeHandle = toStoredHandle(activeHandle);
                System.out.println("📏 Started resizing from handle: " + activeHandle);
            } else if (activeHandle == INSIDE || hitTestEllipse(x, y)) {
                draggingEllipse = true;
                draggingHandle = false;
                setSelected(true);
                System.out.println("🎯 Started dragging ellipse");
            } else {
                setSelected(false);
                draggingHandle = false;
                draggingEllipse = false;
                chartController.setCurrentDrawingTool(null);
                System.out.println("❌ Clicked outside ellipse");
            }

            // The press point becomes the reference for the first incremental move or resize.
            if (draggingHandle || draggingEllipse) {
                prevMouseDateTime = chartController.getDateTimeForX(x);
                prevMousePrice = chartController.getPriceForY(y);
            }
        }
    }

    /**
     * Handles three modes in order of priority: stretching an unfinished shape, resizing through
     * the stored grip, and translating by the increment since the previous event.
     */
    @Override
    public void onMouseDragged(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();

        // 🔥 Для быстрого движения - проверяем попадание на хендлы в onMouseDragged
        if (!mousePressed && drawingCompleted && !draggingHandle && !draggingEllipse) {
            double minX = chartController.getXForDateTime(getMinDateTime());
            double maxX = chartController.getXForDateTime(getMaxDateTime());
            double minY = chartController.getYForPrice(getMaxPrice());
            double maxY = chartController.getYForPrice(getMinPrice());

            int handle = getHandleAt(lastMouseX, lastMouseY, minX, minY, maxX, maxY);
            if (handle >= TL && handle <= LM) {
                mousePressed = true;
                draggingHandle = true;
                draggingEllipse = false;
                activeHandle = toStoredHandle(handle);
                prevMouseDateTime = chartController.getDateTimeForX(lastMouseX);
                prevMousePrice = chartController.getPriceForY(lastMouseY);
                System.out.println("🔄 Started resizing from onMouseDragged - handle: " + handle);
            } else if (handle == INSIDE || hitTestEllipse(lastMouseX, lastMouseY)) {
                mousePressed = true;
                draggingEllipse = true;
                draggingHandle = false;
                prevMouseDateTime = chartController.getDateTimeForX(lastMouseX);
                prevMousePrice = chartController.getPriceForY(lastMouseY);
                System.out.println("🔄 Started dragging from onMouseDragged");
            }
        }

        // While drawing, only the end corner follows the cursor; the start stays where the press
        // put it.
        if (!isDrawingFinished() && this.startDateTime != null) {
            // Рисование
            this.endDateTime = chartController.getDateTimeForX(x);
            this.endPrice = chartController.getPriceForY(y);
            System.out.println("📐 Drawing ellipse");
            chartController.redrawChart();

        } else if (draggingHandle) {
            // Изменение размера
            LocalDateTime newDateTime = chartController.getDateTimeForX(x);
            double newPrice = chartController.getPriceForY(y);

            // activeHandle is already in start/end terms from toStoredHandle, so the cursor's
            // chart position is written straight into the fields that grip owns.
            resizeEllipse(newDateTime, newPrice, activeHandle);
            chartController.redrawChart();

        } else if (draggingEllipse) {
            // Перемещение эллипса
            LocalDateTime currentDateTime = chartController.getDateTimeForX(x);
            double currentPrice = chartController.getPriceForY(y);

            if (prevMouseDateTime != null && !Double.isNaN(prevMousePrice)) {
                // Both corners shift by the same time and price deltas, so the size is kept. For
                // example, moving from 10:00 at price 100 to 10:05 at 102 adds 300000 ms and 2.0
                // to each corner.
                long deltaMs = Duration.between(prevMouseDateTime, currentDateTime).toMillis();
                double deltaPrice = currentPrice - prevMousePrice;

                // Перемещаем эллипс
                this.startDateTime = this.startDateTime.plus(deltaMs, ChronoUnit.MILLIS);
                this.startPrice += deltaPrice;
                this.endDateTime = this.endDateTime.plus(deltaMs, ChronoUnit.MILLIS);
                this.endPrice += deltaPrice;

                // Updating the reference on every event keeps the deltas incremental, so no part
                // of the motion is applied twice.
                prevMouseDateTime = currentDateTime;
                prevMousePrice = currentPrice;
                System.out.println("🔄 Ellipse moved");
                chartController.redrawChart();
            }
        }

        // Обновляем последнюю позицию
        lastMouseX = x;
        lastMouseY = y;
    }

    /**
     * The first release after drawing fixes the end corner, marks the shape done, registers it
     * with the controller and clears the current tool. A click with no drag leaves start equal to
     * end, a zero-size shape. The reset below runs on every release.
     */
    @Override
    public void onMouseReleased(MouseEvent event) {
        System.out.println("🖱️ EllipseTool.onMouseReleased");

        if (!isDrawingFinished() && this.startDateTime != null) {
            // Завершение рисования
            this.endDateTime = chartController.getDateTimeForX(event.getX());
            this.endPrice = chartController.getPriceForY(event.getY());
            setDrawingFinished(true);
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
            System.out.println("✅ Ellipse drawn");
            chartController.redrawChart();
        }

        // Сбрасываем флаги
        draggingHandle = false;
        draggingEllipse = false;
        activeHandle = NONE;
        prevMouseDateTime = null;
        prevMousePrice = Double.NaN;
        mousePressed = false;
        lastMouseX = -1;
        lastMouseY = -1;
    }

    @Override
    public void draw(GraphicsContext gc) {
        // Nothing is painted until both corners are placed.
        if (this.startDateTime == null || this.endDateTime == null ||
                Double.isNaN(this.startPrice) || Double.isNaN(this.endPrice)) {
            return;
        }

        double startX = chartController.getXForDateTime(this.startDateTime);
        double startY = chartController.getYForPrice(this.startPrice);
        double endX = chartController.getXForDateTime(this.endDateTime);
        double endY = chartController.getYForPrice(this.endPrice);

        // Normalising lets start and end cross during a drag without producing a negative width or
        // height.
        double x = Math.min(startX, endX);
        double y = Math.min(startY, endY);
        double width = Math.abs(endX - startX);
        double height = Math.abs(endY - startY);

        // Заливка
        if (filled) {
            gc.setFill(fillColor);
            gc.fillOval(x, y, width, height);
        }

        applyLineStyle(gc, lineStyle);

        // Цвет
        gc.setStroke(isSelected() ? color.brighter() : color);
        gc.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);

        // Рисуем эллипс
        gc.strokeOval(x, y, width, height);
        // Clears any dash pattern left by the line style, so later drawings on the same context
        // are not dashed.
        gc.setLineDashes(0);

        // Рисуем точки управления
        if (isSelected()) {
            drawHandles(gc, x, y, width, height);
        }
    }

    /**
     * Paints eight grips: four on the outline at 45° from the axes and four at the box's side
     * midpoints. For a 200 by 100 box at (0, 0), a = 100 and b = 50, so the top-left grip sits at
     * about (29.3, 14.6) and the top-right one at about (170.7, 14.6).
     */
    private void drawHandles(GraphicsContext gc, double x, double y, double width, double height) {
        gc.setFill(Color.WHITE);
        gc.setStroke(color);
        gc.setLineWidth(1.5);
        // Grips are always drawn solid, whatever the outline's line style.
        gc.setLineDashes(null);

        // Handle positions come from the parametric form (cx + a·cos t, cy − b·sin t) at ±45° and
        // ±135°, the sine subtracted because screen y grows downward. They must match getHandleAt
        // exactly, or the dots and hit zones drift apart.
        double centerX = x + width / 2;
        double centerY = y + height / 2;
        double a = width / 2;
        double b = height / 2;

        // Углы эллипса (по бокам)
        double angle45 = Math.PI / 4; // 45 градусов

        // Левый верхний угол
        drawHandle(gc, centerX + a * Math.cos(Math.PI - angle45),
                centerY - b * Math.sin(Math.PI - angle45));

        // Правый верхний угол
        drawHandle(gc, centerX + a * Math.cos(angle45),
                centerY - b * Math.sin(angle45));

        // Правый нижний угол
        drawHandle(gc, centerX + a * Math.cos(-angle45),
                centerY - b * Math.sin(-angle45));

        // Левый нижний угол
        drawHandle(gc, centerX + a * Math.cos(Math.PI + angle45),
                centerY - b * Math.sin(Math.PI + angle45));

        // Середины сторон
        drawHandle(gc, centerX, y); // Top-Middle
        drawHandle(gc, x + width, centerY); // Right-Middle
        drawHandle(gc, centerX, y + height); // Bottom-Middle
        drawHandle(gc, x, centerY); // Left-Middle
    }

    /**
     * The dot is centred on the point: its box starts half a size up and left of it.
     */
    private void drawHandle(GraphicsContext gc, double x, double y) {
        double size = HANDLE_SIZE;
        gc.fillOval(x - size/2, y - size/2, size, size);
        gc.strokeOval(x - size/2, y - size/2, size, size);
    }

    /**
     * Takes the normalised box as left, top, right and bottom in pixels and returns the first
     * match: corner grips, then side midpoints, then the interior, else NONE. Where grips overlap
     * on a small box the earlier check wins; on a zero-size box all grips coincide, so TL is
     * returned.
     */
    private int getHandleAt(double mouseX, double mouseY, double x, double y, double maxX, double maxY) {
        double width = maxX - x;
        double height = maxY - y;
        double centerX = x + width / 2;
        double centerY = y + height / 2;
        double a = width / 2;
        double b = height / 2;

        // Углы эллипса
        double angle45 = Math.PI / 4;

        // Проверяем углы
        if (isNearPoint(mouseX, mouseY, centerX + a * Math.cos(Math.PI - angle45),
                centerY - b * Math.sin(Math.PI - angle45)))
            return TL;
        if (isNearPoint(mouseX, mouseY, centerX + a * Math.cos(angle45),
                centerY - b * Math.sin(angle45)))
            return TR;
        if (isNearPoint(mouseX, mouseY, centerX + a * Math.cos(-angle45),
                centerY - b * Math.sin(-angle45)))
            return BR;
        if (isNearPoint(mouseX, mouseY, centerX + a * Math.cos(Math.PI + angle45),
                centerY - b * Math.sin(Math.PI + angle45)))
            return BL;

        // Проверяем середины сторон
        if (isNearPoint(mouseX, mouseY, centerX, y))
            return TM;
        if (isNearPoint(mouseX, mouseY, maxX, centerY))
            return RM;
        if (isNearPoint(mouseX, mouseY, centerX, maxY))
            return BM;
        if (isNearPoint(mouseX, mouseY, x, centerY))
            return LM;

        // Проверяем центр (фигура)
        double dx = (mouseX - centerX) / a;
        double dy = (mouseY - centerY) / b;
        if ((dx * dx + dy * dy) <= 1) {
            return INSIDE;
        }

        return NONE;
    }

    private boolean isNearPoint(double x1, double y1, double x2, double y2) {
        // Distance is Euclidean, so each grip's hit zone is a disc of radius HANDLE_TOLERANCE.
        return Math.hypot(x1 - x2, y1 - y2) < HANDLE_TOLERANCE;
    }

    /** Maps a screen-side grip code to the start/end codes used by resizeEllipse. */
    private int toStoredHandle(int handle) {
        // Compares the corners on screen. If start lies right of end, left and right grips swap;
        // if it lies below end, top and bottom grips swap. For start at (300, 50) and end at (100,
        // 150), a grab of the screen TL grip becomes TR, which writes endDateTime (the left side)
        // and startPrice (the top side).
        boolean startLeft = chartController.getXForDateTime(startDateTime) <= chartController.getXForDateTime(endDateTime);
        boolean startTop = chartController.getYForPrice(startPrice) <= chartController.getYForPrice(endPrice);
        if (!startLeft) handle = handle == TL ? TR : handle == TR ? TL : handle == BL ? BR : handle == BR ? BL : handle == LM ? RM : handle == RM ? LM : handle;
        if (!startTop) handle = handle == TL ? BL : handle == BL ? TL : handle == TR ? BR : handle == BR ? TR : handle == TM ? BM : handle == BM ? TM : handle;
        return handle;
    }

    /**
     * Since each grip writes only its own fields, the grip across from the dragged one stays
     * pinned; dragging TL, for example, leaves both end values untouched.
     */
    private void resizeEllipse(LocalDateTime newDateTime, double newPrice, int handle) {
        System.out.println("📏 Resizing ellipse - handle: " + handle);

        // Each handle edits only the fields it names. TL, for example, writes both start values
        // and BR writes both end values; callers map the grabbed screen grip to these names with
        // toStoredHandle. start and end may cross during a drag, because draw, hitTest and
        // getHandleAt all normalise with min/abs.
        switch (handle) {
            case TL:
                startDateTime = newDateTime;
                startPrice = newPrice;
                break;
            case TR:
                endDateTime = newDateTime;
                startPrice = newPrice;
                break;
            case BR:
                endDateTime = newDateTime;
                endPrice = newPrice;
                break;
            case BL:
                startDateTime = newDateTime;
                endPrice = newPrice;
                break;
            case TM: // Верхняя середина - изменяем только высоту
                startPrice = newPrice;
                break;
            case RM: // Правая середина - изменяем только ширину
                endDateTime = newDateTime;
                break;
            case BM: // Нижняя середина - изменяем только высоту
                endPrice = newPrice;
                break;
            case LM: // Левая середина - изменяем только ширину
                startDateTime = newDateTime;
                break;
        }
    }

    // 🔥 Методы для получения текущей позиции мыши
    private double getCurrentMouseX() {
        // On any exception from the controller, falls back to the last recorded x, or to half the
        // chart width when none has been recorded since the last release.
        try {
            return chartController.getCurrentMouseX();
        } catch (Exception e) {
            return lastMouseX != -1 ? lastMouseX : chartController.getChartWidth() / 2.0;
        }
    }

    /**
     * Same fallback chain as getCurrentMouseX, using y and the chart height.
     */
    private double getCurrentMouseY() {
        try {
            return chartController.getCurrentMouseY();
        } catch (Exception e) {
            return lastMouseY != -1 ? lastMouseY : chartController.getChartHeight() / 2.0;
        }
    }

    /**
     * Paints a grey dashed outline from the start corner to the live cursor in pixels, bypassing
     * the end fields, and only while the shape is unfinished.
     */
    @Override
    public void drawPreview(GraphicsContext gc) {
        if (this.startDateTime == null || Double.isNaN(this.startPrice) || isDrawingFinished()) {
            return;
        }

        double startX = chartController.getXForDateTime(this.startDateTime);
        double startY = chartController.getYForPrice(this.startPrice);

        // 🔥 Используем текущую позицию мыши для предпросмотра
        double endX = getCurrentMouseX();
        double endY = getCurrentMouseY();

        double x = Math.min(startX, endX);
        double y = Math.min(startY, endY);
        double width = Math.abs(endX - startX);
        double height = Math.abs(endY - startY);

        // GRAY at 0.7 opacity, with dashes 5 px on and 5 px off; the dash pattern is cleared
        // afterwards.
        gc.setStroke(Color.GRAY.deriveColor(0, 1, 1, 0.7));
        gc.setLineWidth(1.5);
        gc.setLineDashes(5, 5);
        gc.strokeOval(x, y, width, height);
        gc.setLineDashes(0);
    }

    /**
     * Counts any grip or the strict interior as a hit, reusing getHandleAt with the same
     * normalised box as draw. Unlike hitTestEllipse, it has no 10% slack.
     */
    @Override
    public boolean hitTest(double x, double y) {
        if (this.startDateTime == null || this.endDateTime == null ||
                Double.isNaN(this.startPrice) || Double.isNaN(this.endPrice)) {
            return false;
        }

        double screenX = chartController.getXForDateTime(this.startDateTime);
        double screenY = chartController.getYForPrice(this.startPrice);
        double endScreenX = chartController.getXForDateTime(this.endDateTime);
        double endScreenY = chartController.getYForPrice(this.endPrice);

        double x1 = Math.min(screenX, endScreenX);
        double y1 = Math.min(screenY, endScreenY);
        // The right and bottom edges are derived as left plus width, the form getHandleAt expects.
        double x2 = x1 + Math.abs(endScreenX - screenX);
        double y2 = y1 + Math.abs(endScreenY - screenY);

        int handle = getHandleAt(x, y, x1, y1, x2, y2);
        return handle != NONE;
    }

    /**
     * Проверяет попадание точки в эллипс (математический тест)
     */
    private boolean hitTestEllipse(double x, double y) {
        if (this.startDateTime == null || this.endDateTime == null ||
                Double.isNaN(this.startPrice) || Double.isNaN(this.endPrice)) {
            return false;
        }

        double screenX1 = chartController.getXForDateTime(this.startDateTime);
        double screenY1 = chartController.getYForPrice(this.startPrice);
        double screenX2 = chartController.getXForDateTime(this.endDateTime);
        double screenY2 = chartController.getYForPrice(this.endPrice);

        double left = Math.min(screenX1, screenX2);
        double top = Math.min(screenY1, screenY2);
        double width = Math.abs(screenX2 - screenX1);
        double height = Math.abs(screenY2 - screenY1);

        // Избегаем деления на ноль
        if (width == 0 || height == 0) return false;

        double centerX = left + width / 2;
        double centerY = top + height / 2;
        double a = width / 2;
        double b = height / 2;

        // Проверяем, находится ли точка внутри эллипса
        double dx = (x - centerX) / a;
        double dy = (y - centerY) / b;
        // The bound 1.1 on the squared normalised radius lets points up to √1.1 ≈ 1.049 semi-axes
        // from the centre count as inside. With a = 100 px, a point 104 px right of the centre on
        // the axis still hits.
        return (dx * dx + dy * dy) <= 1 + 0.1;
    }

    /**
     * Shifts both corners in time only and leaves prices untouched. The pixel offset becomes
     * milliseconds through getPixelsPerMs, truncated toward zero; for deltaX = 50 and 0.0001 px
     * per ms the shift is 500000 ms. A non-positive scale gives no shift.
     */
    @Override
    public void move(double deltaX) {
        long timeShiftMs = 0;
        if (chartController.getPixelsPerMs() > 0) {
            timeShiftMs = (long) (deltaX / chartController.getPixelsPerMs());
        }

        if (this.startDateTime != null) {
            this.startDateTime = this.startDateTime.plus(timeShiftMs, ChronoUnit.MILLIS);
        }
        if (this.endDateTime != null) {
            this.endDateTime = this.endDateTime.plus(timeShiftMs, ChronoUnit.MILLIS);
        }
    }

    /**
     * Hands this shape and its controller to ShapePropertiesDialog.showFor.
     */
    @Override
    public void onDoubleClick(MouseEvent event) {
        System.out.println("EllipseTool double-clicked");
        ShapePropertiesDialog.showFor(this, chartController);
    }

    /**
     * The anchor is the earlier of the two times; getMinDateTime needs both to be set.
     */
    @Override
    public LocalDateTime getAnchorDateTime() {
        return getMinDateTime();
    }

    /**
     * Shifts both times by the same amount so that the anchor lands at pixel newX. If the anchor
     * sits at x = 200 and newX = 260, the shape moves by 60 px converted to milliseconds and
     * truncated; a non-positive scale moves nothing.
     */
    @Override
    public void updatePositionFromTime(LocalDateTime dateTime, double newX) {
        if (this.startDateTime == null || this.endDateTime == null) return;

        LocalDateTime anchor = getAnchorDateTime();
        double anchorX = chartController.getXForDateTime(anchor);
        double deltaX = newX - anchorX;

        long timeShiftMs = 0;
        if (chartController.getPixelsPerMs() > 0) {
            timeShiftMs = (long) (deltaX / chartController.getPixelsPerMs());
        }

        this.startDateTime = this.startDateTime.plus(timeShiftMs, ChronoUnit.MILLIS);
        this.endDateTime = this.endDateTime.plus(timeShiftMs, ChronoUnit.MILLIS);
    }

    /**
     * The mouse handlers and drawPreview use this flag to choose between drawing mode and editing
     * mode; onMouseReleased sets it to true through setDrawingFinished.
     */
    @Override
    public boolean isDrawingFinished() {
        return this.drawingCompleted;
    }

    // Геттеры
    public LocalDateTime getStartDateTime() { return startDateTime; }
    public double getStartPrice() { return startPrice; }
    public LocalDateTime getEndDateTime() { return endDateTime; }
    public double getEndPrice() { return endPrice; }

    // HasLineProperties методы
    @Override public Color getColor() { return color; }
    @Override public void setColor(Color color) { this.color = color; }
    @Override public double getStrokeWidth() { return strokeWidth; }
    @Override public void setStrokeWidth(double width) { this.strokeWidth = width; }
    @Override public LineStyle getLineStyle() { return lineStyle; }
    @Override public void setLineStyle(LineStyle style) { this.lineStyle = style; }
    public boolean isFilled() { return filled; }
    public void setFilled(boolean filled) { this.filled = filled; }
    public Color getFillColor() { return fillColor; }
    public void setFillColor(Color fillColor) { this.fillColor = fillColor; }

    // Вспомогательные методы
    private LocalDateTime getMinDateTime() {
        // When the times are equal, either corner gives the same value; both times must be
        // non-null, or isBefore throws.
        return startDateTime.isBefore(endDateTime) ? startDateTime : endDateTime;
    }

    private LocalDateTime getMaxDateTime() {
        return startDateTime.isAfter(endDateTime) ? startDateTime : endDateTime;
    }

    private double getMinPrice() {
        return Math.min(startPrice, endPrice);
    }

    private double getMaxPrice() {
        return Math.max(startPrice, endPrice);
    }

    @Override
    protected void setDrawingFinished(boolean finished) {
        this.drawingCompleted = finished;
    }
}
