/*
 * Fibonacci arc drawing tool: two anchors are stored as chart date-time and price, and they are
 * turned into pixels through the controller on every draw, hit test and edit, so the shape follows
 * panning and zooming. Each visible level draws a half circle centred on the start point, with a
 * radius equal to the baseline's pixel length times the level coefficient. drawingCompleted splits
 * the tool's life into two phases. During creation, press, drag and release place the anchors.
 * Afterwards, while the tool is selected, a press picks a drag handle, a drag rewrites the anchors
 * and a release ends the drag.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;

public class FibonacciArcTool extends AbstractDrawingTool implements HasLevels, HasLineProperties {

    /**
     * Anchors are kept in chart coordinates rather than pixels; a NaN price means the anchor has
     * not been placed yet.
     */
    private LocalDateTime startDateTime;
    private double startPrice;
    private LocalDateTime endDateTime;
    private double endPrice;

    /**
     * Starts with the defaults from initializeLevels; setLevels swaps in the caller's list by
     * reference.
     */
    private List<Level> levels;

    private Color arcColor = Color.MEDIUMPURPLE;
    private Color baseLineColor = Color.DARKBLUE;

    private double arcWidth = 1.7;
    private double baseLineWidth = 1.8;
    private LineStyle lineStyle = LineStyle.SOLID;

    /**
     * Diameter in pixels of the drawn anchor dots; it does not affect hit detection, which uses 10
     * px on press and 15 px in hitTest.
     */
    private double handleSize = 7.0;

    private boolean isDragging = false;
    /**
     * Holds "start", "end" or "move" while a drag is active, and null otherwise.
     */
    private String dragHandle = null;
    /**
     * Pointer position relative to the start anchor at the moment a "move" drag begins.
     */
    private double dragOffsetX = 0, dragOffsetY = 0;

    public FibonacciArcTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.FIBONACCI_ARC);
        // NaN prices make draw return early until the first press places the anchors.
        this.startPrice = Double.NaN;
        this.endPrice = Double.NaN;
        initializeLevels();
    }

    private void initializeLevels() {
        levels = new ArrayList<>();
        // Each coefficient scales the baseline length; a 100 px baseline gives radii from 23.6 px
        // up to 423.6 px. Each level copies the arcColor in effect at construction.
        double[] coeffs = {0.236, 0.382, 0.5, 0.618, 0.786, 1.0, 1.272, 1.618, 2.618, 4.236};
        for (double coeff : coeffs) {
            levels.add(new Level(coeff, arcColor, 1.0, String.format("%.3f", coeff), true, LineStyle.SOLID));
        }
    }

    @Override
    public void onMousePressed(MouseEvent event) {

        // The first press during creation puts both anchors at the pointer, so the preview grows
        // from a zero-length baseline.
        if (!drawingCompleted) {
            startDateTime = chartController.getDateTimeForX(event.getX());
            startPrice = chartController.getPriceForY(event.getY());
            endDateTime = startDateTime;
            endPrice = startPrice;
            drawingCompleted = false;
        } else if (isSelected() && drawingCompleted) {
            double x = event.getX(), y = event.getY();
            double startX = chartController.getXForDateTime(startDateTime);
            double startY = chartController.getYForPrice(startPrice);
            double endX = chartController.getXForDateTime(endDateTime);
            double endY = chartController.getYForPrice(endPrice);
            // The start anchor is tested first, so when both anchors lie within 10 px of the
            // pointer, the start handle wins.
            double selectRadius = 10;
            if (Math.hypot(x - startX, y - startY) < selectRadius) {
                isDragging = true;
                dragHandle = "start";
                event.consume();
            } else if (Math.hypot(x - endX, y - endY) < selectRadius) {
                isDragging = true;
                dragHandle = "end";
                event.consume();
            } else if (hitTest(x, y)) {
                isDragging = true;
                dragHandle = "move";
                // The offset keeps the grabbed point fixed relative to the start anchor while
                // moving.
                dragOffsetX = x - startX;
                dragOffsetY = y - startY;
                event.consume();
            }
        }
    }

    @Override
    public void onMouseDragged(MouseEvent event) {

        if (!drawingCompleted) {
            endDateTime = chartController.getDateTimeForX(event.getX());
            endPrice = chartController.getPriceForY(event.getY());
        } else if (isDragging && isSelected()) {
            double x = event.getX(), y = event.getY();
            if ("start".equals(dragHandle)) {
                startDateTime = chartController.getDateTimeForX(x);
                startPrice = chartController.getPriceForY(y);
            } else if ("end".equals(dragHandle)) {
                endDateTime = chartController.getDateTimeForX(x);
                endPrice = chartController.getPriceForY(y);
            } else if ("move".equals(dragHandle)) {
                // Tính lại vị trí mới dựa trên vị trí chuột và offset
                double newX = x - dragOffsetX;
                double newY = y - dragOffsetY;
                double dx = chartController.getXForDateTime(startDateTime);
                double dy = chartController.getYForPrice(startPrice);
                double ex = chartController.getXForDateTime(endDateTime);
                double ey = chartController.getYForPrice(endPrice);
                // The offset works out to the pointer's pixel travel since the last event, because
                // the anchors are rewritten on each event. For example, grabbing 20 px right of
                // start and then reaching 50 px right gives newX = start+30, so both anchors shift
                // 30 px.
                double offsetX = newX - dx;
                double offsetY = newY - dy;
                startDateTime = chartController.getDateTimeForX(dx + offsetX);
                startPrice = chartController.getPriceForY(dy + offsetY);
                endDateTime = chartController.getDateTimeForX(ex + offsetX);
                endPrice = chartController.getPriceForY(ey + offsetY);
            }
            // Only editing drags are consumed; creation drags pass on to other handlers.
            event.consume();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {

        // Release fixes the end anchor and switches the tool to the editing phase; the event is
        // consumed in every case.
        if (!drawingCompleted) {
            endDateTime = chartController.getDateTimeForX(event.getX());
            endPrice = chartController.getPriceForY(event.getY());
            drawingCompleted = true;
        } else if (isDragging) {
            isDragging = false;
            dragHandle = null;
        }
        event.consume();
    }

    @Override
    public void draw(GraphicsContext gc) {



        // Either anchor still unset means there is nothing to draw.
        if (startDateTime == null || endDateTime == null || Double.isNaN(startPrice) || Double.isNaN(endPrice)) return;
        double startX = chartController.getXForDateTime(startDateTime);
        double startY = chartController.getYForPrice(startPrice);
        double endX = chartController.getXForDateTime(endDateTime);
        double endY = chartController.getYForPrice(endPrice);
        // A coordinate of -1 from the controller is treated as unmappable, and the whole shape is
        // skipped.
        if (startX == -1 || startY == -1 || endX == -1 || endY == -1) return;

        gc.save();

        double dx = endX - startX;
        double dy = endY - startY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Screen y grows downward, so -dy yields a counter-clockwise angle for the baseline
        // direction. Adding 90 and sweeping -180 draws a clockwise half circle bisected by the
        // baseline. For an end point directly to the right, baseAngle is 90 and the arc runs from
        // top through right to bottom.
        double baseAngle = Math.toDegrees(Math.atan2(-dy, dx)) + 90;
        double arcSpan = -180;

        // Vẽ các cung Fibonacci
        gc.setLineWidth(arcWidth);
        for (Level level : levels) {
            if (!level.isVisible()) continue;
            // Radii come from pixel distance, so they are recomputed each frame and track zoom.
            double radius = distance * level.getValue();
            // While selected, every arc is drawn red instead of its level colour.
            gc.setStroke(isSelected() ? Color.RED : level.getColor());
            applyLineStyle(gc, level.getLineStyle());
            gc.strokeArc(
                    startX - radius,
                    startY - radius,
                    radius * 2,
                    radius * 2,
                    baseAngle,
                    arcSpan,
                    ArcType.OPEN
            );

            gc.setFill(Color.DARKGRAY);
            gc.setFont(Font.font("Arial", 10));
            // baseAngle + arcSpan/2 equals the baseline direction, so each label sits where its
            // arc crosses the extended baseline. The sine term is subtracted because screen y
            // points down.
            double labelAngle = Math.toRadians(baseAngle + arcSpan / 2);
            double labelX = startX + radius * Math.cos(labelAngle);
            double labelY = startY - radius * Math.sin(labelAngle);
            gc.fillText(level.getLabel(), labelX + 5, labelY - 5);
        }

        // Resets the dash pattern after the level loop, before the baseline's own style is
        // applied.
        gc.setLineDashes(null);

        // Vẽ baseline
        gc.setStroke(isSelected() ? Color.RED : baseLineColor);
        gc.setLineWidth(baseLineWidth);
        applyLineStyle(gc, lineStyle); // Đặt kiểu cho baseline
        gc.strokeLine(startX, startY, endX, endY);

        gc.setLineDashes(null);

        // Vẽ các điểm điều khiển nếu được chọn
        if (isSelected()) {
            gc.setFill(Color.BLUE);
            // Dots are offset by half their size so they are centred on the anchors.
            gc.fillOval(startX - handleSize / 2, startY - handleSize / 2, handleSize, handleSize);
            gc.fillOval(endX - handleSize / 2, endY - handleSize / 2, handleSize, handleSize);
        }
        // Restores the stroke, fill, font, width and dashes saved above, so other tools are
        // unaffected.
        gc.restore();
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // The preview is shown only during the creation phase, between the first press and the
        // release.
        if (isDrawingFinished() || startDateTime == null) return;
        double startX = chartController.getXForDateTime(startDateTime);
        double startY = chartController.getYForPrice(startPrice);
        double endX = chartController.getXForDateTime(endDateTime);
        double endY = chartController.getYForPrice(endPrice);
        if (startX == -1 || startY == -1 || endX == -1 || endY == -1) return;

        gc.save();

        double dx = endX - startX;
        double dy = endY - startY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        double baseAngle = Math.toDegrees(Math.atan2(-dy, dx)) + 90;
        double arcSpan = -180;

        gc.setLineWidth(1.0);
        // The preview uses fixed 5 px dashes and half-transparent level colours; level line styles
        // and selection are ignored.
        gc.setLineDashes(5.0);
        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double radius = distance * level.getValue();
            gc.setStroke(level.getColor().deriveColor(0, 1, 1, 0.5));
            gc.strokeArc(startX - radius, startY - radius, radius * 2, radius * 2, baseAngle, arcSpan, ArcType.OPEN);
        }

        gc.setStroke(baseLineColor.deriveColor(0, 1, 1, 0.6));
        gc.setLineWidth(1.0);
        gc.strokeLine(startX, startY, endX, endY);
        gc.setFill(Color.BLUE.deriveColor(0, 1, 1, 0.5));
        gc.fillOval(startX - handleSize / 2, startY - handleSize / 2, handleSize, handleSize);
        gc.fillOval(endX - handleSize / 2, endY - handleSize / 2, handleSize, handleSize);
        gc.restore();
    }

    @Override
    public boolean hitTest(double x, double y) {
        // An unfinished tool is never hit, so creation clicks cannot select it.
        if (!isDrawingFinished()) return false;
        double startX = chartController.getXForDateTime(startDateTime);
        double startY = chartController.getYForPrice(startPrice);
        double endX = chartController.getXForDateTime(endDateTime);
        double endY = chartController.getYForPrice(endPrice);
        if (startX == -1 || startY == -1 || endX == -1 || endY == -1) return false;

        double threshold = 15.0;
        // Check handles
        if (Math.hypot(x - startX, y - startY) < threshold) return true;
        if (Math.hypot(x - endX, y - endY) < threshold) return true;
        // Check baseline
        if (distToSegment(x, y, startX, startY, endX, endY) < threshold) return true;
        // Check arcs
        double dx = endX - startX;
        double dy = endY - startY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Arcs are tested as full rings: only the pointer's distance from the start anchor is
        // compared with each radius, and its angle is not checked.
        double dist = Math.sqrt((x - startX) * (x - startX) + (y - startY) * (y - startY));
        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double radius = distance * level.getValue();
            // For example, with a 100 px baseline and level 0.618 the radius is 61.8, so a pointer
            // 70 px from start is a hit (8.2 < 15).
            if (Math.abs(dist - radius) < threshold) return true;
        }
        return false;
    }

    @Override
    public void move(double deltaX) {
        // Only time shifts; prices stay the same. Going through pixels and back snaps the new
        // times to whatever the controller maps those x values to.
        double newStartX = chartController.getXForDateTime(startDateTime) + deltaX;
        double newEndX = chartController.getXForDateTime(endDateTime) + deltaX;
        this.startDateTime = chartController.getDateTimeForX(newStartX);
        this.endDateTime = chartController.getDateTimeForX(newEndX);
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        System.out.println("FibonacciArcTool: Double click detected! Opening properties dialog...");
        event.consume();
    }

    public void handleExternalMousePress(double mouseX, double mouseY) {
        // Nếu công cụ đang được chọn thì bỏ chọn khi chuột trái được nhấn ngoài vùng công cụ
        if (isSelected()) {
            setSelected(false);
            // Also cancels any drag in progress, so stray drag events cannot move a deselected
            // tool.
            isDragging = false;
            dragHandle = null;
            if (chartController != null) {
                chartController.requestRedraw();
            }

        }
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return startDateTime;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime newTime, double screenX) {
        // The start anchor is the reference, so after this call the start lands at screenX and the
        // end keeps its pixel distance from it.
        LocalDateTime anchorTime = getAnchorDateTime();
        if (anchorTime == null) return;
        double originalAnchorX = chartController.getXForDateTime(anchorTime);
        double deltaX = screenX - originalAnchorX;
        double startX = chartController.getXForDateTime(startDateTime);
        double endX = chartController.getXForDateTime(endDateTime);
        this.startDateTime = chartController.getDateTimeForX(startX + deltaX);
        this.endDateTime = chartController.getDateTimeForX(endX + deltaX);
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    public LocalDateTime getStartDateTime() {
        return startDateTime;
    }

    public LocalDateTime getEndDateTime() {
        return endDateTime;
    }

    public double getStartPrice() {
        return startPrice;
    }

    public double getEndPrice() {
        return endPrice;
    }

    @Override
    public List<Level> getLevels() {
        // Returns the live list; edits made by callers change what is drawn.
        return levels;
    }

    @Override
    public void setLevels(List<Level> newLevels) {
        if (newLevels != null) {
            // The list is stored without copying, so later changes to it by the caller show up on
            // the next draw.
            this.levels = newLevels;
            if (chartController != null) {
                chartController.requestRedraw();
            }
        }
    }

    @Override
    public Color getColor() {
        return baseLineColor;
    }

    @Override
    public void setColor(Color newColor) {
        if (newColor != null) {
            this.baseLineColor = newColor;
            this.arcColor = newColor; // Đồng bộ màu cung
            // Overwrites the colour of every current level, including any individually customised
            // one.
            for (Level level : levels) {
                level.setColor(newColor);
            }
            if (chartController != null) {
                chartController.requestRedraw();
            }
        }
    }

    @Override
    public double getStrokeWidth() {
        // The reported stroke width is the arc width; the baseline width is derived from it when
        // setting.
        return arcWidth;
    }

    @Override
    public void setStrokeWidth(double newWidth) {
        if (newWidth > 0) {
            this.arcWidth = newWidth;
            // For example, a width of 2.0 gives arcs 2.0 px and a baseline 2.1 px.
            this.baseLineWidth = newWidth + 0.1; // Giữ baseline dày hơn một chút
            if (chartController != null) {
                chartController.requestRedraw();
            }
        }
    }

    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle(LineStyle newStyle) {
        if (newStyle != null) {
            this.lineStyle = newStyle;
            if (chartController != null) {
                chartController.requestRedraw();
            }
        }
    }

    @Override
    protected double distToSegment(double x, double y, double x1, double y1, double x2, double y2) {
        // Projects the point onto the segment. A zero-length segment falls back to plain point
        // distance, which avoids dividing by zero.
        double lenSq = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        if (lenSq == 0) return Math.hypot(x - x1, y - y1);
        double t = ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / lenSq;
        // Clamping keeps the nearest point on the segment. For example, segment (0,0)-(10,0) and
        // point (15,5) give t = 1.5 clamped to 1, so the distance is hypot(5,5) ≈ 7.07.
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(x - (x1 + t * (x2 - x1)), y - (y1 + t * (y2 - y1)));
    }

    /**
     * Unlike the style setters, these anchor setters request no redraw.
     */
    public void setStartDateTime(LocalDateTime startTime) {
        this.startDateTime = startTime;
    }

    public void setEndDateTime(LocalDateTime endTime) {
        this.endDateTime = endTime;
    }

    public void setStartPrice(double startPrice) {
        this.startPrice = startPrice;
    }

    public void setEndPrice(double endPrice) {
        this.endPrice = endPrice;
    }

    public Color getArcColor() {
        return arcColor;
    }

    /**
     * draw takes arc colours from each level, so this alone does not recolour existing arcs;
     * setColor does.
     */
    public void setArcColor(Color color) {
        if (color != null) {
            this.arcColor = color;
            if (chartController != null) {
                chartController.requestRedraw();
            }
        }
    }

    public Color getBaseLineColor() {
        return baseLineColor;
    }

    public void setBaseLineColor(Color color) {
        if (color != null) {
            this.baseLineColor = color;
            if (chartController != null) {
                chartController.requestRedraw();
            }
        }
    }

    public double getArcWidth() {
        return arcWidth;
    }

    /**
     * Changes only the arcs, whereas setStrokeWidth also resets the baseline width.
     */
    public void setArcWidth(double width) {
        if (width > 0) {
            this.arcWidth = width;
            if (chartController != null) {
                chartController.requestRedraw();
            }
        }
    }

    public double getBaseLineWidth() {
        return baseLineWidth;
    }

    public void setBaseLineWidth(double width) {
        if (width > 0) {
            this.baseLineWidth = width;
            if (chartController != null) {
                chartController.requestRedraw();
            }
        }
    }
}
