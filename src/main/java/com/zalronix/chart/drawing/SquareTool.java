/*
 * Draws a square on the chart from two corners stored in chart space (a time and a price), so the
 * shape stays tied to the data when the view scrolls or rescales. A press, drag and release
 * creates the square. Once drawingCompleted is set, a later press picks a grip or the interior,
 * and the drags that follow resize or move it. Every hit test and paint goes through
 * calculateSquareCoords, which converts both corners to pixels and uses the shorter span as the
 * side, so the figure stays square wherever the corners lie. The prev* and last* fields carry the
 * mouse position from one event to the next and are reset on release.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class SquareTool extends AbstractDrawingTool implements HasLineProperties {

    /**
     * Anchor corner, set by the first press. The square is laid out from its pixel position toward
     * the other corner.
     */
    private LocalDateTime initialDateTime;
    private double initialPrice;

    /**
     * Opposite corner. It follows the mouse while drawing and is fixed at release. A null time or
     * NaN price on either corner means nothing is painted yet.
     */
    private LocalDateTime currentDateTime;
    private double currentPrice;

    // --- Свойства инструмента ---
    private Color color = Color.BLACK;
    private double strokeWidth = 1.5;
    private LineStyle lineStyle = LineStyle.SOLID;
    private boolean filled = false;
    /**
     * Light gray with its opacity multiplied by 0.3, so whatever lies under a filled square stays
     * visible.
     */
    private Color fillColor = Color.LIGHTGRAY.deriveColor(0, 1, 1, 0.3);

    /**
     * At most one of resizing and moving is true, since every place that sets one clears the
     * other, and both are cleared on release. While resizing, activeHandle holds a code already
     * mapped by toStoredHandle.
     */
    private boolean resizing = false;
    private boolean moving = false;
    private int activeHandle = NONE;

    /**
     * Chart-space mouse position at the previous press or drag. Moving adds only the difference
     * since this point, so it must be refreshed after each step or the shift would be applied
     * again.
     */
    private LocalDateTime prevMouseDateTime;
    private double prevMousePrice;

    /**
     * Pixel position of the last press or drag, reset to -1 on release. The drag fallback in
     * onMouseDragged looks up grips here when no press was recorded.
     */
    private double lastMouseX = -1;
    private double lastMouseY = -1;
    private boolean mousePressed = false;

    private static final double HANDLE_SIZE = 8;
    /**
     * A point is on a grip when it lies strictly less than 12 px from the grip centre on both
     * axes, which gives a 24 px square zone, wider than the 8 px grip that is drawn.
     */
    private static final double HANDLE_TOLERANCE = 12;

    /**
     * Codes 0 to 7 are the four corners and then the four edge midpoints. INSIDE and NONE are
     * results of getHandleAt and are not grips.
     */
    private static final int NONE = -1;
    private static final int INSIDE = 8;
    private static final int TL = 0;
    private static final int TR = 1;
    private static final int BR = 2;
    private static final int BL = 3;
    private static final int TM = 4;
    private static final int RM = 5;
    private static final int BM = 6;
    private static final int LM = 7;

    public SquareTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.SQUARE);
        // NaN marks the prices as unset. draw and drawPreview check for it before painting.
        this.initialPrice = Double.NaN;
        this.currentDateTime = null;
        this.currentPrice = Double.NaN;
        this.drawingCompleted = false;
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        System.out.println("🖱️ SquareTool.onMousePressed - X: " + mouseX + ", Y: " + mouseY);
        System.out.println("  🔍 drawingCompleted: " + drawingCompleted);

        mousePressed = true;
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        // The first press puts both corners on the same point, so the square has size 0 until the
        // mouse is dragged.
        if (!drawingCompleted) {
            initialDateTime = chartController.getDateTimeForX(mouseX);
            initialPrice = chartController.getPriceForY(mouseY);
            currentDateTime = initialDateTime;
            currentPrice = initialPrice;
            drawingCompleted = false;

            System.out.println("🎨 Started drawing square at: (" + mouseX + ", " + mouseY + ")");

        } else {
            // The grip lookup uses the square as laid out for the current view, the same geometry
            // draw paints from.
            SquareCoords sq = calculateSquareCoords();
            activeHandle = getHandleAt(mouseX, mouseY, sq);
            prevMouseDateTime = chartController.getDateTimeForX(mouseX);
            prevMousePrice = chartController.getPriceForY(mouseY);

            System.out.println("   Handle found: " + activeHandle);

            if (activeHandle != NONE && activeHandle != INSIDE) {
                resizing = true;
                moving = false;
                setSelected(true);
                // The screen grip is mapped to stored-corner fields once, at press, so the mapping
                // stays fixed for the whole drag even if the corners cross.
                activeHandle = toStoredHandle(activeHandle);
                System.out.println("📏 Started resizing from handle: " + activeHandle);
            } else if (activeHandle == INSIDE || hitTest(mouseX, mouseY)) {
                moving = true;
                resizing = false;
                setSelected(true);
                System.out.println("🎯 Started moving square");
            } else {
                // A press away from the square deselects it and clears the controller's current
                // drawing tool.
                setSelected(false);
                moving = false;
                resizing = false;
                chartController.setCurrentDrawingTool(null);
                System.out.println("❌ Clicked outside square");
            }
        }
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        // Если нажатие не было зафиксировано, определяем состояние по последней позиции мыши
        if (!mousePressed && drawingCompleted && !resizing && !moving) {
            SquareCoords sq = calculateSquareCoords();
            int handle = getHandleAt(lastMouseX, lastMouseY, sq);
            if (handle != NONE && handle != INSIDE) {
                mousePressed = true;
                resizing = true;
                moving = false;
                activeHandle = toStoredHandle(handle);
                prevMouseDateTime = chartController.getDateTimeForX(lastMouseX);
                prevMousePrice = chartController.getPriceForY(lastMouseY);
                System.out.println("🔄 Started resizing from onMouseDragged - handle: " + handle);
            } else if (handle == INSIDE || hitTest(lastMouseX, lastMouseY)) {
                mousePressed = true;
                moving = true;
                resizing = false;
                prevMouseDateTime = chartController.getDateTimeForX(lastMouseX);
                prevMousePrice = chartController.getPriceForY(lastMouseY);
                System.out.println("🔄 Started moving from onMouseDragged");
            }
        }

        // While drawing, only the current corner follows the mouse; the anchor stays at the press
        // point.
        if (!drawingCompleted) {
            currentDateTime = chartController.getDateTimeForX(mouseX);
            currentPrice = chartController.getPriceForY(mouseY);
            System.out.println("📐 Drawing square");
            chartController.redrawChart();
        } else if (moving) {
            LocalDateTime currentMouseDateTime = chartController.getDateTimeForX(mouseX);
            double currentMousePrice = chartController.getPriceForY(mouseY);

            // Both corners shift by the same time and price delta, so the square keeps its size.
            // Example: previous mouse at 10:00:00 and price 100, now at 10:00:05 and 102, moves
            // both corners 5000 ms later and 2 higher. toMillis drops any sub-millisecond part of
            // the delta.
            long deltaXTime = Duration.between(prevMouseDateTime, currentMouseDateTime).toMillis();
            double deltaY = currentMousePrice - prevMousePrice;

            initialDateTime = initialDateTime.plus(deltaXTime, ChronoUnit.MILLIS);
            initialPrice = initialPrice + deltaY;
            currentDateTime = currentDateTime.plus(deltaXTime, ChronoUnit.MILLIS);
            currentPrice = currentPrice + deltaY;

            prevMouseDateTime = currentMouseDateTime;
            prevMousePrice = currentMousePrice;

            System.out.println("🔄 Square moved");
            chartController.redrawChart();
        } else if (resizing) {
            LocalDateTime currentMouseDateTime = chartController.getDateTimeForX(mouseX);
            double currentMousePrice = chartController.getPriceForY(mouseY);

            // resizeSquare takes the mouse point itself rather than a delta, so the grabbed edge
            // or corner lands exactly under the pointer.
            resizeSquare(currentMouseDateTime, currentMousePrice, activeHandle);

            prevMouseDateTime = currentMouseDateTime;
            prevMousePrice = currentMousePrice;

            chartController.redrawChart();
        }

        lastMouseX = mouseX;
        lastMouseY = mouseY;
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        System.out.println("🖱️ SquareTool.onMouseReleased");

        // Ending a new square fixes its corner at the release point, registers the tool with the
        // controller and clears the current tool. For a finished square only the drag state below
        // is reset.
        if (!drawingCompleted) {
            currentDateTime = chartController.getDateTimeForX(event.getX());
            currentPrice = chartController.getPriceForY(event.getY());
            drawingCompleted = true;
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
            System.out.println("✅ Square drawn");
        }

        moving = false;
        resizing = false;
        activeHandle = NONE;
        mousePressed = false;
        lastMouseX = -1;
        lastMouseY = -1;
        chartController.redrawChart();
    }

    @Override
    public void draw(GraphicsContext gc) {
        // Nothing is painted until the first press has filled both corners.
        if (initialDateTime == null || currentDateTime == null || Double.isNaN(initialPrice) || Double.isNaN(currentPrice)) {
            return;
        }

        SquareCoords sq = calculateSquareCoords();

        // The fill is painted first so the outline lies over it.
        if (filled) {
            gc.setFill(fillColor);
            gc.fillRect(sq.x, sq.y, sq.size, sq.size);
        }

        applyLineStyle(gc, lineStyle);
        // Selection is shown by a brighter outline 1 px wider, plus the eight grips.
        gc.setStroke(isSelected() ? color.brighter() : color);
        gc.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);
        gc.strokeRect(sq.x, sq.y, sq.size, sq.size);
        // A single 0 turns dashing off, so the pattern set by applyLineStyle does not carry over
        // to later drawing on the shared context.
        gc.setLineDashes(0);

        if (isSelected()) {
            drawHandles(gc, sq);
        }
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // Only shown during creation. It reads the controller's live mouse position instead of
        // currentDateTime, so the dashed outline tracks the pointer directly, using the same
        // square math as calculateSquareCoords.
        if (initialDateTime != null && !Double.isNaN(initialPrice) && !drawingCompleted) {
            double startX = chartController.getXForDateTime(initialDateTime);
            double startY = chartController.getYForPrice(initialPrice);
            double endX = chartController.getCurrentMouseX();
            double endY = chartController.getCurrentMouseY();

            double size = Math.min(Math.abs(endX - startX), Math.abs(endY - startY));
            double x = endX < startX ? startX - size : startX;
            double y = endY < startY ? startY - size : startY;

            gc.setStroke(Color.GRAY.deriveColor(0, 1, 1, 0.7));
            gc.setLineWidth(1.5);
            gc.setLineDashes(5, 5);
            gc.strokeRect(x, y, size, size);
            gc.setLineDashes(0);
        }
    }

    /**
     * Grips sit at the corners and edge midpoints, the same points getHandleAt tests. They have a
     * white fill and a solid outline in the tool colour.
     */
    private void drawHandles(GraphicsContext gc, SquareCoords sq) {
        gc.setFill(Color.WHITE);
        gc.setStroke(color);
        gc.setLineWidth(1.5);
        gc.setLineDashes(null);

        // TL
        drawHandle(gc, sq.x, sq.y);
        drawHandle(gc, sq.x + sq.size, sq.y);                      // TR
        drawHandle(gc, sq.x + sq.size, sq.y + sq.size);              // BR
        drawHandle(gc, sq.x, sq.y + sq.size);                      // BL
        drawHandle(gc, sq.x + sq.size / 2, sq.y);                  // TM
        drawHandle(gc, sq.x + sq.size, sq.y + sq.size / 2);              // RM
        drawHandle(gc, sq.x + sq.size / 2, sq.y + sq.size);                  // BM
        drawHandle(gc, sq.x, sq.y + sq.size / 2);                  // LM
    }

    private void drawHandle(GraphicsContext gc, double x, double y) {
        double halfHandle = HANDLE_SIZE / 2;
        gc.fillRect(x - halfHandle, y - halfHandle, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeRect(x - halfHandle, y - halfHandle, HANDLE_SIZE, HANDLE_SIZE);
    }

    /**
     * Corners are tested before midpoints and midpoints before the interior, and the first match
     * wins. On a small square the zones overlap. With size 10, a press at (x+5, y) is 5 px from
     * TL, so TL is returned rather than TM. The interior test includes the edges.
     */
    private int getHandleAt(double mouseX, double mouseY, SquareCoords sq) {
        if (inHandle(mouseX, mouseY, sq.x, sq.y)) return TL;
        if (inHandle(mouseX, mouseY, sq.x + sq.size, sq.y)) return TR;
        if (inHandle(mouseX, mouseY, sq.x + sq.size, sq.y + sq.size)) return BR;
        if (inHandle(mouseX, mouseY, sq.x, sq.y + sq.size)) return BL;

        if (inHandle(mouseX, mouseY, sq.x + sq.size / 2, sq.y)) return TM;
        if (inHandle(mouseX, mouseY, sq.x + sq.size, sq.y + sq.size / 2)) return RM;
        if (inHandle(mouseX, mouseY, sq.x + sq.size / 2, sq.y + sq.size)) return BM;
        if (inHandle(mouseX, mouseY, sq.x, sq.y + sq.size / 2)) return LM;

        if (mouseX >= sq.x && mouseX <= sq.x + sq.size && mouseY >= sq.y && mouseY <= sq.y + sq.size) {
            return INSIDE;
        }

        return NONE;
    }

    private boolean inHandle(double mouseX, double mouseY, double handleX, double handleY) {
        return Math.abs(mouseX - handleX) < HANDLE_TOLERANCE && Math.abs(mouseY - handleY) < HANDLE_TOLERANCE;
    }

    /** Maps a screen-side grip code to the initial/current codes used by resizeSquare. */
    private int toStoredHandle(int handle) {
        // The corners are compared in pixels. Screen y grows downward, so initialTop is true when
        // the initial price sits at or above the current one on screen. If the initial corner is
        // right of the current one, left and right codes swap; if it is below, top and bottom
        // codes swap. Example: initial at x 200 and current at x 100 turns the screen TL grip into
        // TR, which sets currentDateTime (now the left edge) and initialPrice.
        boolean initialLeft = chartController.getXForDateTime(initialDateTime) <= chartController.getXForDateTime(currentDateTime);
        boolean initialTop = chartController.getYForPrice(initialPrice) <= chartController.getYForPrice(currentPrice);
        if (!initialLeft) handle = handle == TL ? TR : handle == TR ? TL : handle == BL ? BR : handle == BR ? BL : handle == LM ? RM : handle == RM ? LM : handle;
        if (!initialTop) handle = handle == TL ? BL : handle == BL ? TL : handle == TR ? BR : handle == BR ? TR : handle == TM ? BM : handle == BM ? TM : handle;
        return handle;
    }

    /**
     * A code outside 0 to 7 matches no case and leaves the corners unchanged. The stored corners
     * are not squared here; calculateSquareCoords applies the shorter-span rule at each paint.
     */
    private void resizeSquare(LocalDateTime mouseDateTime, double mousePrice, int handle) {
        System.out.println("📏 Resizing square - handle: " + handle);

        // Corner handles set both a time and a price, mid handles only one of them. "Top" and
        // "left" name the initial corner's fields and the others the current corner's, after
        // toStoredHandle, so a drag on a handle on the initial side moves the initial corner and
        // the far corner stays.
        switch (handle) {
            case TL:
                this.initialDateTime = mouseDateTime;
                this.initialPrice = mousePrice;
                break;
            case TR:
                this.currentDateTime = mouseDateTime;
                this.initialPrice = mousePrice;
                break;
            case BR:
                this.currentDateTime = mouseDateTime;
                this.currentPrice = mousePrice;
                break;
            case BL:
                this.initialDateTime = mouseDateTime;
                this.currentPrice = mousePrice;
                break;
            case TM:
                this.initialPrice = mousePrice;
                break;
            case BM:
                this.currentPrice = mousePrice;
                break;
            case RM:
                this.currentDateTime = mouseDateTime;
                break;
            case LM:
                this.initialDateTime = mouseDateTime;
                break;
        }
    }

    /**
     * The side is the shorter of the two pixel spans, and the square grows from the anchor toward
     * the current corner on each axis. Example: start (100, 50) and end (40, 130) give spans 60
     * and 80, so size is 60. endX < startX gives x = 40, and endY >= startY gives y = 50.
     */
    private SquareCoords calculateSquareCoords() {
        double startX = chartController.getXForDateTime(initialDateTime);
        double startY = chartController.getYForPrice(initialPrice);

        double endX = chartController.getXForDateTime(currentDateTime);
        double endY = chartController.getYForPrice(currentPrice);

        double size = Math.min(Math.abs(endX - startX), Math.abs(endY - startY));
        double x = endX < startX ? startX - size : startX;
        double y = endY < startY ? startY - size : startY;

        return new SquareCoords(x, y, size);
    }

    /**
     * Top-left pixel corner and side length of the square as laid out on screen.
     */
    private static class SquareCoords {
        final double x, y, size;

        SquareCoords(double x, double y, double size) {
            this.x = x;
            this.y = y;
            this.size = size;
        }
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    @Override
    public boolean hitTest(double mouseX, double mouseY) {
        // A square still being created never reports a hit.
        if (!drawingCompleted) {
            return false;
        }

        SquareCoords sq = calculateSquareCoords();
        // True for any grip zone or anywhere inside the square, edges included.
        int handle = getHandleAt(mouseX, mouseY, sq);
        return handle != NONE;
    }

    @Override
    public void move(double deltaX) {
        // The pixel delta becomes milliseconds through the chart's pixels-per-ms scale; the cast
        // truncates toward zero, and a scale of 0 or less gives no shift. Example: deltaX 30 at
        // 0.001 px/ms gives 30000 ms, so both corners move 30 s later. Prices are not changed.
        long deltaTimeMillis = 0;
        if (chartController.getPixelsPerMs() > 0) {
            deltaTimeMillis = (long) (deltaX / chartController.getPixelsPerMs());
        }

        if (initialDateTime != null) {
            initialDateTime = initialDateTime.plusNanos(deltaTimeMillis * 1_000_000L);
        }
        if (currentDateTime != null) {
            currentDateTime = currentDateTime.plusNanos(deltaTimeMillis * 1_000_000L);
        }
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        // Opens the shared properties dialog for this tool.
        System.out.println("Square Double Clicked!");
        UnifiedPropertiesDialog.showFor(this, chartController);
    }

    @Override
    public java.time.LocalDateTime getAnchorDateTime() {
        // The anchor is the initial corner, null before the first press.
        if (initialDateTime == null) return null;
        return initialDateTime;
    }

    @Override
    public void updatePositionFromTime(java.time.LocalDateTime targetTime, double targetX) {
        if (initialDateTime == null) return;
        // Both corners move by the time that brings the initial corner to targetX, using the same
        // pixel-to-ms conversion as move, so the square keeps its width.
        double currentAnchorX = chartController.getXForDateTime(getAnchorDateTime());
        double deltaX = targetX - currentAnchorX;
        long deltaTimeMillis = 0;
        if (chartController.getPixelsPerMs() > 0) {
            deltaTimeMillis = (long) (deltaX / chartController.getPixelsPerMs());
        }
        initialDateTime = initialDateTime.plusNanos(deltaTimeMillis * 1_000_000L);
        currentDateTime = currentDateTime.plusNanos(deltaTimeMillis * 1_000_000L);
    }

    /**
     * These return the raw stored corners, which need not be the drawn corners, because the square
     * is derived from them at paint time.
     */
    public LocalDateTime getStartDateTime() {
        return initialDateTime;
    }

    public double getStartPrice() {
        return initialPrice;
    }

    public LocalDateTime getEndDateTime() {
        return currentDateTime;
    }

    public double getEndPrice() {
        return currentPrice;
    }

    @Override
    public Color getColor() {
        return color;
    }

    /**
     * The setters only store the value. Nothing here triggers a redraw; the change shows on the
     * next draw.
     */
    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setStrokeWidth(double strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }
}
