/*
 * Lets the user draw a straight trend line by pressing, dragging and releasing on the chart, then
 * select it and reshape it. Both ends are stored as a date-time and a price and are converted to
 * pixels through the chart controller on every draw and hit test, so the line follows panning and
 * zooming. Before completion, a press sets both ends, a drag moves the end, and the release
 * finishes the line, selects it and registers it with the controller. After that, a press picks a
 * drag mode by hit-testing the ends, the midpoint and the segment, and a drag moves one end or
 * shifts the whole line.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class TrendLineTool extends AbstractDrawingTool implements HasLineProperties {

    /**
     * End points are held in chart units rather than pixels; start equals end until the first
     * drag.
     */
    private LocalDateTime startDateTime;
    private LocalDateTime endDateTime;
    private double startPrice;
    private double endPrice;

    /**
     * isDrawing is true only between the first press and its release, after which drawingCompleted
     * stays true.
     */
    private boolean isDrawing = false;
    private int clickCount = 0;
    private boolean filled = false;

    private Color color = Color.rgb(41, 98, 255);
    private double strokeWidth = 0.5;
    private LineStyle lineStyle = LineStyle.SOLID;

    private double opacity = 1.0;

    private static final double HANDLE_SIZE = 5.0;
    private static final double HIT_TOLERANCE = 4.0;
    private static final double LINE_HIT_TOLERANCE = 6.0;

    private ContextMenu contextMenu;

    /**
     * Drag state set by handleSelection: the mode chosen at press time, the press position, and
     * the anchor values from before the drag, which MOVE offsets from.
     */
    private boolean isDragging = false;
    private enum DragMode { NONE, START, END, MOVE }
    private DragMode dragMode = DragMode.NONE;
    private double dragStartX, dragStartY;
    private LocalDateTime originalStartDateTime;
    private LocalDateTime originalEndDateTime;
    private double originalStartPrice, originalEndPrice;

    private static final double Y_OFFSET = 35.0;

    public TrendLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.TREND_LINE);
        // The context menu is built up front so showContextMenu can use it right away.
        createContextMenu();
        this.drawingCompleted = false;
    }
    @Override
    public void draw(GraphicsContext gc) {
        // Nothing is drawn before the first press, because the anchors are still unset.
        if (!isDrawing && !drawingCompleted) return;
        if (startDateTime == null) return;

        // save/restore keeps alpha, dashes and stroke settings from leaking into other drawings on
        // the same context.
        gc.save();
        gc.setGlobalAlpha(opacity);
        gc.setLineWidth(strokeWidth);
        gc.setLineCap(StrokeLineCap.ROUND);
        gc.setLineJoin(StrokeLineJoin.ROUND);
        applyLineStyle(gc);

        if (isSelected()) {
            gc.setStroke(color.brighter());
        } else {
            gc.setStroke(color);
        }

        // Pixel positions are recomputed from the chart's current mapping on every draw.
        double startX = chartController.getXForDateTime(startDateTime);
        double startY = chartController.getYForPrice(startPrice);
        double endX = chartController.getXForDateTime(endDateTime);
        double endY = chartController.getYForPrice(endPrice);

        gc.strokeLine(startX, startY, endX, endY);

        // Handles are drawn solid and fully opaque even when the line is dashed or faded.
        if (isSelected() && drawingCompleted) {
            gc.setLineDashes();
            gc.setGlobalAlpha(1.0);
            drawHandles(gc, startX, startY, endX, endY);
        }

        gc.restore();
    }
    /**
     * Draws a preview of the tool.
     * @param gc The GraphicsContext for drawing.
     */
    @Override
    public void drawPreview(GraphicsContext gc) {
        // Currently, the preview is identical to the main draw method.
        draw(gc);
    }
    /**
     * Round handles mark the two ends and a square one marks the midpoint; the handle for the
     * current drag mode is drawn in the active style.
     */
    private void drawHandles(GraphicsContext gc, double startX, double startY, double endX, double endY) {
        gc.setLineWidth(1.5);
        drawHandle(gc, startX, startY, dragMode == DragMode.START);
        drawHandle(gc, endX, endY, dragMode == DragMode.END);

        double midX = (startX + endX) / 2;
        double midY = (startY + endY) / 2;
        drawSquareHandle(gc, midX, midY, dragMode == DragMode.MOVE);
    }

    private void drawHandle(GraphicsContext gc, double x, double y, boolean isActive) {
        if (isActive) {
            gc.setFill(color);
            gc.setStroke(Color.WHITE);
            // An active handle grows by 1 pixel on each side: with HANDLE_SIZE 5 the circle is 7
            // pixels wide and starts 3.5 pixels left of and above the centre.
            gc.fillOval(x - HANDLE_SIZE / 2 - 1, y - HANDLE_SIZE / 2 - 1, HANDLE_SIZE + 2, HANDLE_SIZE + 2);
            gc.strokeOval(x - HANDLE_SIZE / 2 - 1, y - HANDLE_SIZE / 2 - 1, HANDLE_SIZE + 2, HANDLE_SIZE + 2);
        } else {
            gc.setFill(Color.WHITE);
            gc.setStroke(color);
            gc.fillOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
            gc.strokeOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        }
    }

    private void drawSquareHandle(GraphicsContext gc, double x, double y, boolean isActive) {
        if (isActive) {
            gc.setFill(color);
            gc.setStroke(Color.WHITE);
            gc.fillRect(x - HANDLE_SIZE / 2 - 1, y - HANDLE_SIZE / 2 - 1, HANDLE_SIZE + 2, HANDLE_SIZE + 2);
            gc.strokeRect(x - HANDLE_SIZE / 2 - 1, y - HANDLE_SIZE / 2 - 1, HANDLE_SIZE + 2, HANDLE_SIZE + 2);
        } else {
            gc.setFill(Color.WHITE);
            gc.setStroke(color);
            gc.fillRect(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
            gc.strokeRect(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        }
    }

    @Override
    public void onMouseMoved(MouseEvent event) {
        // Only changes the cursor, running the hit test on every move once the line is complete;
        // the cursor change is queued with Platform.runLater.
        if (!drawingCompleted) return;
        double x = event.getX();
        double y = event.getY();
        DragMode hoverMode = getDragMode(x, y);

        if (hoverMode != DragMode.NONE) {
            switch (hoverMode) {
                case START:
                case END:
                    // START and END both show a hand cursor, and MOVE shows the move cursor.
                    Platform.runLater(() -> chartController.setChartCursor(Cursor.HAND));
                    break;
                case MOVE:
                    Platform.runLater(() -> chartController.setChartCursor(Cursor.MOVE));
                    break;
            }
        } else {
            Platform.runLater(() -> chartController.setChartCursor(Cursor.DEFAULT));
        }
    }

    @Override
    public void onMouseExited(MouseEvent event) {
        if (!isDragging && drawingCompleted) {
            Platform.runLater(() -> chartController.setChartCursor(Cursor.DEFAULT));
        }
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) return;
        double x = event.getX();
        double y = event.getY();
        // Before completion, a press starts the line as a zero-length segment at the pointer;
        // afterwards it only tries to start a drag.
        if (!drawingCompleted) {
            startDateTime = chartController.getDateTimeForX(x);
            startPrice = chartController.getPriceForY(y);
            endDateTime = startDateTime;
            endPrice = startPrice;
            isDrawing = true;
            System.out.println("🎯 Started drawing at Y=" + y + ", Price=" + startPrice);
        } else {
            handleSelection(x, y);
        }
        chartController.requestRedraw();
    }

    private long lastClickTime = 0;

    @Override
    public void onMouseDragged(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();
        // While drawing, the end follows the pointer; after completion a drag has an effect only
        // if the press picked a mode.
        if (isDrawing && !drawingCompleted) {
            endDateTime = chartController.getDateTimeForX(x);
            endPrice = chartController.getPriceForY(y);
            chartController.requestRedraw();
        } else if (isDragging && drawingCompleted) {
            if (dragMode != DragMode.NONE) {
                handleDrag(x, y);
                chartController.requestRedraw();
            }
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // The first release finishes the drawing: the line is selected and handed to the
        // controller, and the controller's current tool is cleared.
        if (isDrawing && !drawingCompleted) {
            double x = event.getX();
            double y = event.getY();
            endDateTime = chartController.getDateTimeForX(x);
            endPrice = chartController.getPriceForY(y);
            isDrawing = false;
            drawingCompleted = true;
            setSelected(true);
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
            System.out.println("✅ Drawing completed at Y=" + y + ", Price=" + endPrice);
        } else if (isDragging) {
            isDragging = false;
            dragMode = DragMode.NONE;
            System.out.println("✅ Dragging completed");
        }
        // Runs on every release, including ones that neither finished drawing nor ended a drag.
        Platform.runLater(() -> chartController.setChartCursor(Cursor.DEFAULT));
        chartController.requestRedraw();
    }
    public double getOpacity() {
        return opacity;
    }

    /**
     * Opacity is applied as global alpha to the line, but the selection handles are reset to full
     * alpha.
     */
    public void setOpacity(double opacity) {
        this.opacity = opacity;
        chartController.requestRedraw();
    }


    @Override
    public void onDoubleClick(MouseEvent event) {
        System.out.println("🎯 TrendLineTool.onDoubleClick called");
        // Double-clicks during the first draw are ignored.
        if (drawingCompleted) {
            openPropertiesDialog();
        }
    }

    @Override
    public void openPropertiesDialog(ChartAreaController chartController) {
        ChannelPropertiesDialog.show(this,chartController);
    }

    /**
     * A press that hits nothing leaves dragMode at NONE and does not clear selection. On a hit,
     * the press position and all four anchors are recorded so the drag can be computed from them.
     */
    private void handleSelection(double mouseX, double mouseY) {
        dragMode = getDragMode(mouseX, mouseY);
        if (dragMode != DragMode.NONE) {
            setSelected(true);
            isDragging = true;
            dragStartX = mouseX;
            dragStartY = mouseY;
            originalStartDateTime = startDateTime;
            originalStartPrice = startPrice;
            originalEndDateTime = endDateTime;
            originalEndPrice = endPrice;
            updateCursor();
            System.out.println("🎯 Selection - Mode: " + dragMode + ", Selected: " + isSelected());
        }
    }

    /**
     * Skips the cursor change when the controller has no chart canvas.
     */
    private void updateCursor() {
        if (chartController.getChartCanvas() != null) {
            Cursor cursor;
            switch (dragMode) {
                case START:
                case END:
                    cursor = Cursor.HAND;
                    break;
                case MOVE:
                    cursor = Cursor.MOVE;
                    break;
                default:
                    cursor = Cursor.DEFAULT;
            }
            Platform.runLater(() -> chartController.setChartCursor(cursor));
        }
    }

    /**
     * Tests in priority order: start, end, midpoint, then the whole segment, so when handles
     * overlap the start wins. The handle radius is HIT_TOLERANCE * 2.5 = 10 pixels and the segment
     * band is LINE_HIT_TOLERANCE + 5 = 11 pixels. Example: with start at (100,100), a pointer at
     * (106,108) is exactly 10 away and returns START.
     */
    private DragMode getDragMode(double mouseX, double mouseY) {
        if (!drawingCompleted) return DragMode.NONE;

        double startX = chartController.getXForDateTime(startDateTime);
        double startY = chartController.getYForPrice(startPrice);
        double endX = chartController.getXForDateTime(endDateTime);
        double endY = chartController.getYForPrice(endPrice);

        System.out.println("    🎯 Checking hit - Mouse: (" + mouseX + "," + mouseY + ")");
        System.out.println("    📍 Line Start: (" + startX + "," + startY + ") Price: " + startPrice);
        System.out.println("    📍 Line End: (" + endX + "," + endY + ") Price: " + endPrice);

        double distStart = distance(mouseX, mouseY, startX, startY);
        double distEnd = distance(mouseX, mouseY, endX, endY);
        double distMid = distance(mouseX, mouseY, (startX + endX)/2, (startY + endY)/2);

        System.out.println("    📏 Distances - Start: " + distStart + ", End: " + distEnd + ", Mid: " + distMid);

        if (distStart <= HIT_TOLERANCE * 2.5) {
            System.out.println("    ✅ Hit START handle");
            return DragMode.START;
        }
        if (distEnd <= HIT_TOLERANCE * 2.5) {
            System.out.println("    ✅ Hit END handle");
            return DragMode.END;
        }
        if (distMid <= HIT_TOLERANCE * 2.5) {
            System.out.println("    ✅ Hit MID handle");
            return DragMode.MOVE;
        }

        // A hit on the segment away from the handles still moves the whole line.
        double distToLine = distanceToLine(mouseX, mouseY, startX, startY, endX, endY);
        System.out.println("    📏 Distance to line: " + distToLine);

        if (distToLine <= LINE_HIT_TOLERANCE + 5) {
            System.out.println("    ✅ Hit LINE");
            return DragMode.MOVE;
        }

        System.out.println("    ❌ No hit");
        return DragMode.NONE;
    }
    private void handleDrag(double mouseX, double mouseY) {
        System.out.println("🎯 handleDrag called - Mode: " + dragMode + ", X: " + mouseX + ", Y: " + mouseY);
        // START and END place that end directly under the pointer.
        switch (dragMode) {
            case START:
                startDateTime = chartController.getDateTimeForX(mouseX);
                startPrice = chartController.getPriceForY(mouseY);
                System.out.println("📍 Dragging START to Y=" + mouseY + ", price: " + startPrice);
                break;
            case END:
                endDateTime = chartController.getDateTimeForX(mouseX);
                endPrice = chartController.getPriceForY(mouseY);
                System.out.println("📍 Dragging END to Y=" + mouseY + ", price: " + endPrice);
                break;
            case MOVE:
                // Offsets are measured from the press point against the saved anchors, not from
                // the last event, so rounding does not build up over many drag events. Example: a
                // pointer 30 pixels right and 20 up, at 2 pixels per minute and 4 pixels per price
                // unit, shifts both ends by 15 minutes and +5.0 in price.
                double deltaX = mouseX - dragStartX;
                double deltaY = mouseY - dragStartY;

                // التحويل من البكسل إلى الدقائق (تقريبي)
                double pixelsPerMinute = chartController.getPixelsPerMinute();
                long deltaMinutes = Math.round(deltaX / pixelsPerMinute);

                // التحويل من البكسل إلى السعر (تقريبي)
                double pixelsPerPrice = chartController.getPixelsPerPriceUnit();
                double deltaPrice = 0;
                // Without a positive price scale the price shift stays 0 and only time moves.
                if (pixelsPerPrice > 0) {
                    deltaPrice = -deltaY / pixelsPerPrice; // سالب لأن Y يزداد للأسفل
                }

                // تحريك كلا النقطتين
                startDateTime = originalStartDateTime.plusMinutes(deltaMinutes);
                endDateTime = originalEndDateTime.plusMinutes(deltaMinutes);
                startPrice = originalStartPrice + deltaPrice;
                endPrice = originalEndPrice + deltaPrice;

                System.out.println("📍 Moving line - dx: " + deltaX + ", dy: " + deltaY +
                        ", timeShift: " + deltaMinutes + " min, priceShift: " + deltaPrice);
                break;
        }
    }
    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
        chartController.requestRedraw();
    }

    @Override
    public boolean hitTest(double x, double y) {
        // The hit region matches the one used for dragging: the three handles plus the band around
        // the segment.
        if (!drawingCompleted) return false;
        return getDragMode(x, y) != DragMode.NONE;
    }

    @Override
    public void move(double deltaY) {
        // لا حاجة لهذا التنفيذ الآن، لأننا نتحكم بها من خلال DragMode
    }

    private double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * Measures the distance to the segment, not to the infinite line: param is where the point
     * projects, and it is clamped to the nearer end outside 0..1. For a zero-length segment param
     * stays -1 and the start point is used. Example: segment (0,0)-(10,0) and point (15,4) give
     * param 1.5, so the end (10,0) is used and the result is about 6.4.
     */
    private double distanceToLine(double px, double py, double x1, double y1, double x2, double y2) {
        double A = px - x1;
        double B = py - y1;
        double C = x2 - x1;
        double D = y2 - y1;
        double dot = A * C + B * D;
        double lenSq = C * C + D * D;
        double param = -1;
        if (lenSq != 0) param = dot / lenSq;
        double xx, yy;
        if (param < 0) {
            xx = x1;
            yy = y1;
        } else if (param > 1) {
            xx = x2;
            yy = y2;
        } else {
            xx = x1 + param * C;
            yy = y1 + param * D;
        }
        return distance(px, py, xx, yy);
    }

    private void applyLineStyle(GraphicsContext gc) {
        // Dashed is 10 on and 5 off, dotted is 3 on and 3 off, and any other style resets to a
        // solid stroke.
        switch (lineStyle) {
            case DASHED -> gc.setLineDashes(10, 5);
            case DOTTED -> gc.setLineDashes(3, 3);
            default -> gc.setLineDashes();
        }
    }

    /**
     * Builds a properties item and a delete item; the delete item asks the controller to remove
     * this tool.
     */
    private void createContextMenu() {
        contextMenu = new ContextMenu();
        MenuItem propertiesItem = new MenuItem("Trendline Properties...");
        propertiesItem.setOnAction(e -> openPropertiesDialog());
        MenuItem deleteItem = new MenuItem("Delete");
        deleteItem.setOnAction(e -> chartController.deleteDrawingTool(this));
        contextMenu.getItems().addAll(propertiesItem, new SeparatorMenuItem(), deleteItem);
    }

    private void openPropertiesDialog() {

        ChannelPropertiesDialog.show(this,chartController);
    }

    public void showContextMenu(double screenX, double screenY) {
        // The menu is rebuilt if missing, then shown at screen coordinates over the chart canvas.
        if (contextMenu == null) createContextMenu();
        contextMenu.show(chartController.getChartCanvas(), screenX, screenY);
    }

    @Override
    public Color getColor() { return color; }

    @Override
    public void setColor(Color color) {
        // Each setter requests a redraw so the change shows without waiting for another mouse
        // event.
        this.color = color;
        chartController.requestRedraw();
    }

    @Override
    public double getStrokeWidth() { return strokeWidth; }

    @Override
    public void setStrokeWidth(double width) {
        this.strokeWidth = width;
        chartController.requestRedraw();
    }

    @Override
    public LineStyle getLineStyle() { return lineStyle; }

    @Override
    public void setLineStyle(LineStyle style) {
        this.lineStyle = style;
        chartController.requestRedraw();
    }

    public LocalDateTime getStartDateTime() { return startDateTime; }
    public LocalDateTime getEndDateTime() { return endDateTime; }
    public double getStartPrice() { return startPrice; }
    public double getEndPrice() { return endPrice; }

    /**
     * The start point serves as the tool's anchor time.
     */
    @Override
    public LocalDateTime getAnchorDateTime() { return startDateTime; }

    @Override
    public void updatePositionFromTime(LocalDateTime newTime, double newPrice) {}
}
