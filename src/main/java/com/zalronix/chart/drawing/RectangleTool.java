/*
 * Draws a chart rectangle whose corners are stored as time and price rather than pixels, so it
 * stays tied to the data as the chart scrolls. The first press, drag and release create it: the
 * press fixes the start corner, drags move the end corner, and the release marks it finished and
 * registers it with the controller. Afterwards, a press on one of eight grips resizes it, a press
 * inside moves it, and a press elsewhere deselects it. The mode flags and previous-mouse fields
 * carry that choice from the press through the drags until the release clears them. Every draw and
 * hit test converts the corners to screen coordinates through the controller and orders them into
 * min and max, because start may lie right of or below end.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class RectangleTool extends AbstractDrawingTool implements HasLineProperties {

    // --- 座標データ ---
    private LocalDateTime startDateTime;
    /**
     * Prices use NaN, and times use null, as the "not set yet" marker that draw and hitTest check
     * before touching the controller.
     */
    private double startPrice;
    private LocalDateTime endDateTime;
    private double endPrice;

    // --- インタラクション ---
    private boolean resizing = false;
    private boolean moving = false;
    /**
     * While resizing, this holds the start/end-based code produced by toStoredHandle, not the
     * screen grip that was clicked.
     */
    private int activeHandle = NONE;
    /**
     * Mouse time and price at the previous press or drag event; moves and resizes apply only the
     * change since then, so each event adds an increment instead of recomputing from the press
     * point.
     */
    private LocalDateTime prevMouseDateTime;
    private double prevMousePrice;
	/**
	 * Screen position of the last press or drag, or -1 after a release; onMouseDragged uses it to
	 * decide what a drag started on when no press was seen.
	 */
	private double lastMouseX = -1;
	private double lastMouseY = -1;
	/**
	 * Set by a press and cleared by a release; while it is false, a drag on a finished rectangle
	 * first decides whether to move or resize.
	 */
	private boolean mousePressed = false;

    // --- スタイル ---
    private Color color = Color.BLACK;
    private double strokeWidth = 1.5;
    private LineStyle lineStyle = LineStyle.SOLID;
    private boolean filled = false;
    /**
     * Light gray at 30% opacity, so candles under a filled rectangle stay visible.
     */
    private Color fillColor = Color.LIGHTGRAY.deriveColor(0, 1, 1, 0.3);

    // --- 定数 ---
    private static final double HANDLE_SIZE = 8.0;
    /**
     * Grips are drawn 8 px wide but accept clicks up to 12 px from their centre on each axis,
     * which makes them easier to hit than they look.
     */
    private static final double HANDLE_TOLERANCE = 12.0;
    private static final int NONE = -1;
    /**
     * INSIDE is 0 and the grips run 1 to 8, so "handle > INSIDE && handle <= MR" selects exactly
     * the grips.
     */
    private static final int INSIDE = 0;
    private static final int TL = 1;
    private static final int TR = 2;
    private static final int BR = 3;
    private static final int BL = 4;
    private static final int TM = 5;
    private static final int BM = 6;
    private static final int ML = 7;
    private static final int MR = 8;

    public RectangleTool(ChartAreaController controller) {
        super(controller, DrawingToolType.RECTANGLE);
        this.startPrice = Double.NaN;
        this.endDateTime = null;
        this.endPrice = Double.NaN;
        this.drawingCompleted = false;
    }
    
    @Override
    public void onMousePressed(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();
        System.out.println("🖱️ RectangleTool.onMousePressed - X: " + x + ", Y: " + y);
        System.out.println("  🔍 drawingCompleted: " + drawingCompleted);
        
        mousePressed = true;
        lastMouseX = x;
        lastMouseY = y;
        
        // Before the first release, any press (re)starts creation; the end corner is set equal to
        // the start so the rectangle has zero size until a drag.
        if (!drawingCompleted) {
            startDateTime = chartController.getDateTimeForX(x);
            startPrice = chartController.getPriceForY(y);
            endDateTime = startDateTime;
            endPrice = startPrice;
            drawingCompleted = false;
            activeHandle = NONE;
            System.out.println("🎨 Started drawing rectangle");
            
        } else {
            double rxs = chartController.getXForDateTime(startDateTime);
            double rys = chartController.getYForPrice(startPrice);
            double rxe = chartController.getXForDateTime(endDateTime);
            double rye = chartController.getYForPrice(endPrice);
            double drawnXMin = Math.min(rxs, rxe);
            double drawnXMax = Math.max(rxs, rxe);
            double drawnYMin = Math.min(rys, rye);
            double drawnYMax = Math.max(rys, rye);
            
            // Screen bounds come from the stored corners each time, so this stays correct after
            // zooming or scrolling.
            activeHandle = getHandleAtScreenCoords(x, y, drawnXMin, drawnYMin, drawnXMax, drawnYMax);
            System.out.println("   Handle found: " + activeHandle);

            prevMouseDateTime = chartController.getDateTimeForX(x);
            prevMousePrice = chartController.getPriceForY(y);

            // A grip starts a resize; the screen grip is converted so resizeTo knows which of
            // start/end time and price it drives.
            if (activeHandle > INSIDE && activeHandle <= MR) {
                resizing = true;
                moving = false;
                this.setSelected(true);
                activeHandle = toStoredHandle(activeHandle);
                System.out.println("📏 Started resizing from handle: " + activeHandle);
            } else if (activeHandle == INSIDE || (activeHandle == NONE && hitTest(x, y))) {
                moving = true;
                resizing = false;
                this.setSelected(true);
                System.out.println("🎯 Started moving rectangle");
            } else {
                this.setSelected(false);
                moving = false;
                resizing = false;
                // Clearing the current tool hands later mouse events back to the controller
                // instead of this rectangle.
                chartController.setCurrentDrawingTool(null);
                System.out.println("❌ Clicked outside rectangle");
            }
        }
    }
    
    @Override
    public void onMouseDragged(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();
        
        // mousePressedがfalseの場合、ドラッグが始まったのでmousePressedをtrueにする
        if (!mousePressed && drawingCompleted && !resizing && !moving) {
            // 最後のマウス位置を使ってドラッグ開始を判定
            double rxs = chartController.getXForDateTime(startDateTime);
            double rys = chartController.getYForPrice(startPrice);
            double rxe = chartController.getXForDateTime(endDateTime);
            double rye = chartController.getYForPrice(endPrice);
            double drawnXMin = Math.min(rxs, rxe);
            double drawnXMax = Math.max(rxs, rxe);
            double drawnYMin = Math.min(rys, rye);
            double drawnYMax = Math.max(rys, rye);
            
            int handle = getHandleAtScreenCoords(lastMouseX, lastMouseY, drawnXMin, drawnYMin, drawnXMax, drawnYMax);
            if (handle > INSIDE && handle <= MR) {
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
        
        // During creation only the end corner follows the mouse; the start stays where the press
        // put it.
        if (!drawingCompleted) {
            // 新規作成中
            endDateTime = chartController.getDateTimeForX(x);
            endPrice = chartController.getPriceForY(y);
            System.out.println("📐 Drawing rectangle");
            chartController.redrawChart();

        } else if (moving) {
            LocalDateTime currentMouseDateTime = chartController.getDateTimeForX(x);
            double currentMousePrice = chartController.getPriceForY(y);
            // Whole time and price deltas shift both corners. For example, a previous mouse time
            // of 10:00 and a current one of 10:05 give 300000 ms added to start and end, keeping
            // the width in time unchanged.
            long timeDiff = Duration.between(prevMouseDateTime, currentMouseDateTime).toMillis();
            double priceDiff = currentMousePrice - prevMousePrice;
            startDateTime = startDateTime.plus(timeDiff, ChronoUnit.MILLIS);
            startPrice += priceDiff;
            endDateTime = endDateTime.plus(timeDiff, ChronoUnit.MILLIS);
            endPrice += priceDiff;
            prevMouseDateTime = currentMouseDateTime;
            prevMousePrice = currentMousePrice;
            System.out.println("🔄 Rectangle moved");
            chartController.redrawChart();

        } else if (resizing) {
            LocalDateTime currentMouseDateTime = chartController.getDateTimeForX(x);
            double currentMousePrice = chartController.getPriceForY(y);
            // resizeTo overwrites only the coordinates its handle owns, so the opposite edge or
            // corner stays fixed.
            resizeTo(currentMouseDateTime, currentMousePrice, activeHandle);
            prevMouseDateTime = currentMouseDateTime;
            prevMousePrice = currentMousePrice;
            chartController.redrawChart();
        }
        
        lastMouseX = x;
        lastMouseY = y;
    }
    
    @Override
    public void onMouseReleased(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();
        
        System.out.println("🖱️ RectangleTool.onMouseReleased");
        
        // Only the first release finishes creation. The corner is taken from the release point,
        // not the last drag, and the rectangle is added to the controller's drawings.
        if (!drawingCompleted) {
            // 描画完了
            endDateTime = chartController.getDateTimeForX(x);
            endPrice = chartController.getPriceForY(y);
            drawingCompleted = true;
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
            System.out.println("✅ Rectangle drawn");
            chartController.redrawChart();
        }
        
        // Every release ends any move or resize, so the next drag has to choose its mode again.
        moving = false;
        resizing = false;
        activeHandle = NONE;
        mousePressed = false;
        lastMouseX = -1;
        lastMouseY = -1;
    }

    @Override
    public void draw(GraphicsContext gc) {
        if (startDateTime == null || endDateTime == null || Double.isNaN(startPrice) || Double.isNaN(endPrice)) return;
        double rxs = chartController.getXForDateTime(startDateTime);
        double rys = chartController.getYForPrice(startPrice);
        double rxe = chartController.getXForDateTime(endDateTime);
        double rye = chartController.getYForPrice(endPrice);
        // Start and end may be in any order on screen, so they are sorted before drawing; fillRect
        // and strokeRect get a non-negative width and height.
        double xMin = Math.min(rxs, rxe), xMax = Math.max(rxs, rxe);
        double yMin = Math.min(rys, rye), yMax = Math.max(rys, rye);
        double width = xMax - xMin, height = yMax - yMin;

        gc.save();
        if (filled) {
            gc.setFill(fillColor);
            gc.fillRect(xMin, yMin, width, height);
        }
        applyLineStyle(gc, lineStyle);
        // Selection is shown by a brighter stroke one pixel wider than the set width, plus the
        // grips.
        gc.setStroke(isSelected() ? color.brighter() : color);
        gc.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);
        gc.strokeRect(xMin, yMin, width, height);
        // Dashes are reset before the grips so dotted or dashed outlines do not carry over to
        // them; save and restore then return the context to its earlier state for other drawings.
        gc.setLineDashes(0);
        if (isSelected()) {
            drawHandles(gc, xMin, yMin, xMax, yMax);
        }
        gc.restore();
    }
    
    @Override
    public void drawPreview(GraphicsContext gc) {
        // The preview is shown only during creation and uses the controller's live mouse position
        // instead of the end fields, so it tracks the cursor even between drag events.
        if (startDateTime == null || Double.isNaN(startPrice) || drawingCompleted) return;
        double rxs = chartController.getXForDateTime(startDateTime);
        double rys = chartController.getYForPrice(startPrice);
        double currentMouseX = chartController.getCurrentMouseX();
        double currentMouseY = chartController.getCurrentMouseY();
        double xMin = Math.min(rxs, currentMouseX);
        double yMin = Math.min(rys, currentMouseY);
        double xMax = Math.max(rxs, currentMouseX);
        double yMax = Math.max(rys, currentMouseY);
        double width = xMax - xMin;
        double height = yMax - yMin;

        gc.save();
        gc.setStroke(Color.GRAY.deriveColor(0,1,1,0.7));
        gc.setLineWidth(1.5);
        // A fixed gray 5-on, 5-off dashed outline marks the preview regardless of the chosen
        // style.
        gc.setLineDashes(5, 5);
        gc.strokeRect(xMin, yMin, width, height);
        gc.restore();
    }
    
    @Override
    protected void applyLineStyle(GraphicsContext gc, LineStyle style) {
        super.applyLineStyle(gc,style);
    }
    
    private void drawHandles(GraphicsContext gc, double xMin, double yMin, double xMax, double yMax) {
        // Grips sit at the four corners and at the midpoint of each edge, in the same positions
        // getHandleAtScreenCoords tests.
        double midX = (xMin + xMax) / 2.0, midY = (yMin + yMax) / 2.0;
        gc.setFill(Color.WHITE);
        gc.setStroke(color);
        gc.setLineWidth(1.5);
        gc.setLineDashes(null);

        drawHandle(gc, xMin, yMin); drawHandle(gc, xMax, yMin);
        drawHandle(gc, xMax, yMax); drawHandle(gc, xMin, yMax);
        drawHandle(gc, midX, yMin); drawHandle(gc, midX, yMax);
        drawHandle(gc, xMin, midY); drawHandle(gc, xMax, midY);
    }
    
    private void drawHandle(GraphicsContext gc, double cx, double cy) {
        gc.fillRect(cx - HANDLE_SIZE/2, cy - HANDLE_SIZE/2, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeRect(cx - HANDLE_SIZE/2, cy - HANDLE_SIZE/2, HANDLE_SIZE, HANDLE_SIZE);
    }
    
    /**
     * Corners are tested before edge midpoints and the interior last, so where tolerances overlap
     * the first match wins. On a rectangle 10 px wide, a click between a corner and the top
     * midpoint, which is 5 px away, returns the corner.
     */
    private int getHandleAtScreenCoords(double mx, double my, double xMin, double yMin, double xMax, double yMax) {
        double midX = (xMin + xMax) / 2.0, midY = (yMin + yMax) / 2.0;
        if (inHandleScreen(mx, my, xMin, yMin)) return TL;
        if (inHandleScreen(mx, my, xMax, yMin)) return TR;
        if (inHandleScreen(mx, my, xMax, yMax)) return BR;
        if (inHandleScreen(mx, my, xMin, yMax)) return BL;
        if (inHandleScreen(mx, my, midX, yMin)) return TM;
        if (inHandleScreen(mx, my, midX, yMax)) return BM;
        if (inHandleScreen(mx, my, xMin, midY)) return ML;
        if (inHandleScreen(mx, my, xMax, midY)) return MR;
        if (mx >= xMin && mx <= xMax && my >= yMin && my <= yMax) return INSIDE;
        return NONE;
    }

    /**
     * The test is a square, not a circle, with strict bounds. For a grip at (100, 50), a click at
     * (111, 60) hits, while one at (112, 50) misses.
     */
    private boolean inHandleScreen(double mx, double my, double cx, double cy) {
        return Math.abs(mx - cx) < HANDLE_TOLERANCE && Math.abs(my - cy) < HANDLE_TOLERANCE;
    }

    /** Maps a screen-side grip code to the start/end corner codes used by resizeTo. */
    private int toStoredHandle(int handle) {
        // A screen y that grows downward is compared here, so "top" means the smaller y of the two
        // prices.
        boolean startLeft = chartController.getXForDateTime(startDateTime) <= chartController.getXForDateTime(endDateTime);
        boolean startTop = chartController.getYForPrice(startPrice) <= chartController.getYForPrice(endPrice);
        // If start is drawn to the right of end, left and right grips swap. For example, with
        // start at x=300 and end at x=100, the screen TL grip lies over end time and start price,
        // which is stored code TR.
        if (!startLeft) handle = handle == TL ? TR : handle == TR ? TL : handle == BL ? BR : handle == BR ? BL : handle == ML ? MR : handle == MR ? ML : handle;
        // Likewise, if start is drawn below end, top and bottom swap, so each screen grip maps to
        // the start/end fields lying under it.
        if (!startTop) handle = handle == TL ? BL : handle == BL ? TL : handle == TR ? BR : handle == BR ? TR : handle == TM ? BM : handle == BM ? TM : handle;
        return handle;
    }

    /**
     * TL and the other "top"/"left" names refer to start and end, not to screen sides; callers map
     * the grabbed screen grip to them with toStoredHandle.
     */
    private void resizeTo(LocalDateTime currentX, double currentY, int handle) {
        System.out.println("📏 Resizing rectangle - handle: " + handle);
        
        // 現在のstartDateTimeとendDateTimeを取得
        LocalDateTime newStart = startDateTime;
        double newStartPrice = startPrice;
        LocalDateTime newEnd = endDateTime;
        double newEndPrice = endPrice;
        
        // Corners set one time and one price, edge grips set a single field, and any other code
        // leaves all four unchanged. Because codes name start/end fields, dragging a grip past the
        // opposite edge keeps it attached to the cursor rather than switching sides.
        switch (handle) {
            case TL:
                newStart = currentX;
                newStartPrice = currentY;
                break;
            case TR:
                newEnd = currentX;
                newStartPrice = currentY;
                break;
            case BR:
                newEnd = currentX;
                newEndPrice = currentY;
                break;
            case BL:
                newStart = currentX;
                newEndPrice = currentY;
                break;
            case ML:
                newStart = currentX;
                break;
            case MR:
                newEnd = currentX;
                break;
            case TM:
                newStartPrice = currentY;
                break;
            case BM:
                newEndPrice = currentY;
                break;
        }
        
        // 新しい値を設定
        this.startDateTime = newStart;
        this.startPrice = newStartPrice;
        this.endDateTime = newEnd;
        this.endPrice = newEndPrice;
    }



    @Override
    public boolean hitTest(double clickX, double clickY) {
        if (startDateTime == null || endDateTime == null || Double.isNaN(startPrice) || Double.isNaN(endPrice)) return false;
        double rxs = chartController.getXForDateTime(startDateTime);
        double rys = chartController.getYForPrice(startPrice);
        double rxe = chartController.getXForDateTime(endDateTime);
        double rye = chartController.getYForPrice(endPrice);
        double xMin = Math.min(rxs, rxe), xMax = Math.max(rxs, rxe);
        double yMin = Math.min(rys, rye), yMax = Math.max(rys, rye);

        // The grip tolerance reaches up to 12 px outside the outline, so clicks just beyond a
        // corner or edge midpoint still count as hits.
        if (getHandleAtScreenCoords(clickX, clickY, xMin, yMin, xMax, yMax) != NONE) return true;
        if (clickX >= xMin && clickX <= xMax && clickY >= yMin && clickY <= yMax) return true;
        return false;
    }

    @Override
    public void move(double deltaX) {
        // Pixels become milliseconds through the chart's pixels-per-ms scale. With deltaX 50 and
        // 0.0001 px/ms, the shift is 500000 ms. A non-positive scale leaves it at 0, the cast
        // truncates toward zero, and prices stay unchanged.
        long dtOffsetMillis = 0;
        if (chartController.getPixelsPerMs() > 0) {
            dtOffsetMillis = (long) (deltaX / chartController.getPixelsPerMs());
        }
        if (startDateTime != null) startDateTime = startDateTime.plus(dtOffsetMillis, ChronoUnit.MILLIS);
        if (endDateTime != null) endDateTime = endDateTime.plus(dtOffsetMillis, ChronoUnit.MILLIS);
    }
    
    @Override
    public void onDoubleClick(MouseEvent e) {
        System.out.println("Rectangle Double Clicked!");
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        if (startDateTime == null || endDateTime == null) return null;
        // The earlier of the two times is the anchor; when they are equal, end is returned, which
        // has the same value.
        return startDateTime.isBefore(endDateTime) ? startDateTime : endDateTime;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime anchorDateTime, double targetScreenX) {
        if (startDateTime == null || endDateTime == null) return;
        // The offset is measured from this object's own anchor rather than the anchorDateTime
        // argument, and both corners shift so that the anchor lands on targetScreenX.
        double anchorXCurrent = chartController.getXForDateTime(getAnchorDateTime());
        double deltaX = targetScreenX - anchorXCurrent;
        long dtOffsetMillis = 0;
        if (chartController.getPixelsPerMs() > 0) {
            dtOffsetMillis = (long) (deltaX / chartController.getPixelsPerMs());
        }
        startDateTime = startDateTime.plus(dtOffsetMillis, ChronoUnit.MILLIS);
        endDateTime = endDateTime.plus(dtOffsetMillis, ChronoUnit.MILLIS);
    }
    
    @Override public boolean isDrawingFinished() { return drawingCompleted; }
    public LocalDateTime getStartDateTime() { return startDateTime; }
    public double getStartPrice() { return startPrice; }
    public LocalDateTime getEndDateTime() { return endDateTime; }
    public double getEndPrice() { return endPrice; }

    @Override public Color getColor() { return color; }
    /**
     * Style setters ignore null or non-positive values and request a redraw; the coordinate
     * setters below store their values without redrawing.
     */
    @Override public void setColor(Color color) { if (color != null) { this.color = color; chartController.requestRedraw(); } }
    @Override public double getStrokeWidth() { return strokeWidth; }
    @Override public void setStrokeWidth(double strokeWidth) { if (strokeWidth > 0) { this.strokeWidth = strokeWidth; chartController.requestRedraw(); } }
    @Override public LineStyle getLineStyle() { return lineStyle; }
    @Override public void setLineStyle(LineStyle lineStyle) { if (lineStyle != null) { this.lineStyle = lineStyle; chartController.requestRedraw(); } }
    
    public boolean isFilled() { return filled; }
    public void setFilled(boolean filled) { this.filled = filled; chartController.requestRedraw(); }
    public Color getFillColor() { return fillColor; }
    public void setFillColor(Color fillColor) { if (fillColor != null) { this.fillColor = fillColor; chartController.requestRedraw(); } }

    public void setStartDateTime(LocalDateTime dt) { this.startDateTime = dt; }
    public void setStartPrice(double price) { this.startPrice = price; }
    public void setEndDateTime(LocalDateTime dt) { this.endDateTime = dt; }
    public void setEndPrice(double price) { this.endPrice = price; }
}
