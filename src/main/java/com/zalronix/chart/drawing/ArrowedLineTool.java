/*
 * Implements an interactive straight-line chart drawing with optional arrowheads at either end and
 * a rotated text label at its midpoint. The mouse handlers form a small state machine. The first
 * press and drag set both endpoints, and the release finishes the drawing and registers it with
 * the chart controller. Later presses on the finished line select it, then drag an endpoint or the
 * whole line. Endpoints are stored shifted up by Y_OFFSET from mouse coordinates, and every hit
 * test and price conversion applies or undoes that same shift. draw renders everything from these
 * fields, and the setters, several of which clamp their input, hold the styling it uses.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Affine;

public class ArrowedLineTool extends AbstractDrawingTool {

    /**
     * Subtracted from every mouse y before it is stored or hit-tested, and added back in
     * getStartPrice/getEndPrice before asking the controller for a price.
     */
    private static final double Y_OFFSET = 35;
    /**
     * Side length in pixels of the square handles. getHandleAt grabs within twice this, 10 pixels,
     * of a handle centre.
     */
    private static final double HANDLE_SIZE = 5;
    /**
     * Added to lineWidth to give the pick distance. With the default width 2, a point within 7
     * pixels of the line or a barb counts as a hit.
     */
    private static final double HIT_TOLERANCE = 5;

    /**
     * Endpoints in the Y_OFFSET-shifted space. They start equal on the first press and stay equal
     * if the mouse is released without dragging, giving a zero-length line.
     */
    private double startX;
    private double startY;
    private double endX;
    private double endY;
    
    // Properties
    private Color lineColor = Color.BLUE;
    private double lineWidth = 2;
    private double opacity = 0.9;
    private LineStyle lineStyle = LineStyle.SOLID;
    
    // Arrow properties
    private ArrowType arrowType = ArrowType.FILLED;
    private double arrowLength = 20;
    private double arrowAngle = 30; // degrees
    private boolean showAtStart = false;
    private boolean showAtEnd = true;
    
    // Label properties
    private boolean showLabel = true;
    private String labelText = "";
    private Color textColor = Color.WHITE;
    private int fontSize = 11;
    
    /**
     * True only between the first press and its release, while the end point follows the pointer.
     */
    private boolean isDrawing = false;
    
    // Dragging state
    private boolean isDragging = false;
    private Handle draggedHandle = null;
    /**
     * Pointer position relative to the line midpoint at grab time. It is set only for
     * Handle.MIDDLE, so the line keeps its grip point instead of jumping its midpoint to the
     * pointer.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    
    private enum Handle {
        START,
        END,
        MIDDLE
    }

    public enum ArrowType {
        SIMPLE("Simple"),
        FILLED("Filled"),
        OPEN("Open"),
        CURVED("Curved");

        private final String displayName;

        ArrowType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * The tool is registered under DrawingToolType.ARROW.
     */
    public ArrowedLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.ARROW);
    }

    @Override
    public void onMousePressed(MouseEvent e) {
        double x = e.getX();
        double y = e.getY() - Y_OFFSET;

        // Handle right-click for properties
        if (e.getButton() == MouseButton.SECONDARY && drawingCompleted && isPointOnLine(x, y)) {
            setSelected(true);
            openPropertiesDialog();
            chartController.redrawChart();
            return;
        }

        if (!drawingCompleted) {
            // Start drawing
            startX = x;
            startY = y;
            endX = x;
            endY = y;
            isDrawing = true;
            setSelected(true);
        } else {
            // Check for handle clicks when selected
            if (isPointOnLine(x, y)) {
                // The first click on an unselected line only selects it, and a second press is
                // needed before handles can be dragged.
                if (!isSelected()) {
                    setSelected(true);
                } else {
                    // When no handle is within reach, the press still lands on the line or a barb,
                    // so the whole line is moved.
                    Handle h = getHandleAt(x, y);
                    if (h != null) {
                        startDragging(h, x, y);
                    } else {
                        // Drag entire line
                        startDragging(Handle.MIDDLE, x, y);
                    }
                }
            } else {
                if (isSelected()) {
                    setSelected(false);
                }
            }
        }
        chartController.redrawChart();
    }

    @Override
    public void onMouseDragged(MouseEvent e) {
        double x = e.getX();
        double y = e.getY() - Y_OFFSET;

        // Drawing takes precedence over dragging. During the first stroke only the end point
        // moves.
        if (isDrawing) {
            // During drawing, update end point
            endX = x;
            endY = y;
        } else if (isDragging && draggedHandle != null) {
            // During dragging, update position
            updateHandlePosition(draggedHandle, x, y);
        }

        chartController.redrawChart();
    }

    @Override
    public void onMouseReleased(MouseEvent e) {
        if (isDrawing) {
            isDrawing = false;
            // Order matters: the drawing is marked complete before it is handed to the controller.
            // Clearing the current tool means the next press starts no new line.
            drawingCompleted = true;
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null); // Disable tool automatically
            setSelected(true);
        } else if (isDragging) {
            isDragging = false;
            draggedHandle = null;
        }
        
        chartController.redrawChart();
    }

    @Override
    public void onMouseMoved(MouseEvent e) {
    }

    @Override
    public void onDoubleClick(MouseEvent e) {
        // Same shift as the press handler, so double-click hit testing uses the stored coordinate
        // space.
        double x = e.getX();
        double y = e.getY() - Y_OFFSET;
        
        if (drawingCompleted && isPointOnLine(x, y)) {
            setSelected(true);
            openPropertiesDialog();
            chartController.redrawChart();
        }
    }

    @Override
    public void draw(GraphicsContext gc) {
        // The outer save/restore keeps opacity, stroke and dash settings from leaking to other
        // drawings on the same canvas.
        gc.save();
        
        // Apply opacity
        gc.setGlobalAlpha(opacity);
        
        // Selection highlight
        Color drawColor = isSelected() ? lineColor.brighter() : lineColor;
        gc.setStroke(drawColor);
        gc.setLineWidth(isSelected() ? lineWidth + 0.5 : lineWidth);
        
        // Apply line style
        applyLineStyle(gc, lineStyle);
        
        // Draw main line
        gc.strokeLine(startX, startY, endX, endY);
        
        // Draw arrow heads
        if (drawingCompleted || isDrawing) {
            gc.save();
            // The inner save/restore lets arrowheads be solid even when the main line is dashed,
            // and returns to the dashed state afterwards.
            gc.setLineDashes(null); // Solid line for arrow heads
            
            if (showAtEnd) {
                // The from-point is the opposite endpoint, so each head points away from the other
                // end of the line.
                drawArrowHead(gc, endX, endY, startX, startY);
            }
            if (showAtStart) {
                drawArrowHead(gc, startX, startY, endX, endY);
            }
            
            gc.restore();
        }
        
        // Draw label
        if (drawingCompleted && showLabel && !labelText.isEmpty()) {
            drawLabel(gc);
        }

        // Draw handles if selected
        if (isSelected() && drawingCompleted) {
            drawHandles(gc);
        }
        
        gc.restore();
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        if (!drawingCompleted) {
            draw(gc);
        }
    }
    
    /**
     * Rotates the drawing space so local +x runs from (fromX, fromY) toward the tip, with the tip
     * at the origin. The shape methods then draw behind the tip along negative x. For a line from
     * (0,0) to (100,0), the angle is 0 and the head spans x from about -17.3 to 0. setTransform
     * replaces the context's current transform, so the translation is in absolute canvas
     * coordinates.
     */
    private void drawArrowHead(GraphicsContext gc, double x, double y, double fromX, double fromY) {
        // Calculate angle of the line
        double angle = Math.atan2(y - fromY, x - fromX);
        
        gc.save();
        
        // Create transform for rotated arrow
        Affine transform = new Affine();
        transform.appendTranslation(x, y);
        transform.appendRotation(Math.toDegrees(angle));
        gc.setTransform(transform);
        
        switch (arrowType) {
            case SIMPLE:
                drawSimpleArrow(gc);
                break;
            case FILLED:
                drawFilledArrow(gc);
                break;
            case OPEN:
                drawOpenArrow(gc);
                break;
            case CURVED:
                drawCurvedArrow(gc);
                break;
        }
        
        gc.restore();
    }
    
    /**
     * Two barbs at ±arrowAngle off the reversed line direction. With length 20 and angle 30, they
     * end at (-17.32, ±10) in the rotated space.
     */
    private void drawSimpleArrow(GraphicsContext gc) {
        double angleRad = Math.toRadians(arrowAngle);
        double dx1 = -arrowLength * Math.cos(angleRad);
        double dy1 = arrowLength * Math.sin(angleRad);
        double dx2 = -arrowLength * Math.cos(angleRad);
        double dy2 = -arrowLength * Math.sin(angleRad);
        
        gc.setStroke(lineColor);
        gc.setLineWidth(lineWidth);
        gc.setLineDashes(null); // Solid line for arrow head
        gc.strokeLine(0, 0, dx1, dy1);
        gc.strokeLine(0, 0, dx2, dy2);
    }
    
    /**
     * Fills the triangle formed by the tip and the same two barb ends, using lineColor as fill.
     */
    private void drawFilledArrow(GraphicsContext gc) {
        double angleRad = Math.toRadians(arrowAngle);
        double dx1 = -arrowLength * Math.cos(angleRad);
        double dy1 = arrowLength * Math.sin(angleRad);
        double dx2 = -arrowLength * Math.cos(angleRad);
        double dy2 = -arrowLength * Math.sin(angleRad);
        
        gc.setFill(lineColor);
        gc.fillPolygon(new double[]{0, dx1, dx2}, 
                      new double[]{0, dy1, dy2}, 3);
    }
    
    /**
     * Strokes barb, tip, barb as one polyline, giving an outlined head with no base.
     */
    private void drawOpenArrow(GraphicsContext gc) {
        double angleRad = Math.toRadians(arrowAngle);
        double dx1 = -arrowLength * Math.cos(angleRad);
        double dy1 = arrowLength * Math.sin(angleRad);
        double dx2 = -arrowLength * Math.cos(angleRad);
        double dy2 = -arrowLength * Math.sin(angleRad);
        
        gc.setStroke(lineColor);
        gc.setLineWidth(lineWidth);
        gc.setLineDashes(null); // Solid line for arrow head
        gc.strokePolyline(new double[]{dx1, 0, dx2}, 
                         new double[]{dy1, 0, dy2}, 3);
    }
    
    /**
     * Draws an arc of the circle whose bounding box spans x -arrowLength..0 and y ±arrowLength/2.
     * It sweeps from -arrowAngle to +arrowAngle degrees, which is the side nearest the tip. With
     * length 20 and angle 30, that is the circle of radius 10 centred at (-10, 0), covering 60
     * degrees.
     */
    private void drawCurvedArrow(GraphicsContext gc) {
        gc.setStroke(lineColor);
        gc.setLineWidth(lineWidth);
        gc.setLineDashes(null); // Solid line for arrow head
        
        // Draw curved arrow head
        double startAngle = -arrowAngle;
        double arcAngle = arrowAngle * 2;
        gc.strokeArc(-arrowLength, -arrowLength/2, arrowLength, arrowLength, 
                    startAngle, arcAngle, ArcType.OPEN);
    }

    private void drawLabel(GraphicsContext gc) {
        double midX = (startX + endX) / 2;
        double midY = (startY + endY) / 2;
        
        // Calculate angle and normalize so text is always readable (never upside down)
        double angle = Math.toDegrees(Math.atan2(endY - startY, endX - startX));
        // Flips the label by half a turn when the line points leftward. A line at 170 degrees
        // becomes 350, which reads the same as -10, so the text stays upright.
        if (angle > 90 || angle < -90) {
            angle += 180;
        }
        
        gc.save();
        
        // Translate to midpoint and rotate
        gc.translate(midX, midY);
        gc.rotate(angle);
        
        // Set font
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, fontSize));
        
        // Estimate text size
        double textWidth = labelText.length() * fontSize * 0.6;
        double textHeight = fontSize + 4;
        
        // Draw background
        gc.setFill(Color.BLACK.deriveColor(0, 1, 1, 0.7));
        // The box spans from -textHeight-5 to 0 in rotated space, so it sits just above the line.
        // At size 11 it is 20 pixels tall, with the text baseline 5 pixels above the line.
        gc.fillRoundRect(-textWidth / 2 - 5, -textHeight - 5, 
                        textWidth + 10, textHeight + 5, 3, 3);
        
        // Draw text
        gc.setFill(textColor);
        gc.fillText(labelText, -textWidth / 2, -5);
        
        gc.restore();
    }

    private void drawHandles(GraphicsContext gc) {
        gc.save();
        // Handles ignore the drawing's opacity and dash style so they stay fully visible.
        gc.setGlobalAlpha(1.0);
        gc.setFill(Color.DODGERBLUE);
        gc.setStroke(Color.WHITE);
        gc.setLineWidth(1);
        gc.setLineDashes(null); // Handles always solid
        
        // Start point handle
        gc.fillRect(startX - HANDLE_SIZE / 2, startY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeRect(startX - HANDLE_SIZE / 2, startY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        
        // End point handle
        gc.fillRect(endX - HANDLE_SIZE / 2, endY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeRect(endX - HANDLE_SIZE / 2, endY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        
        // Middle handle for moving
        double midX = (startX + endX) / 2;
        double midY = (startY + endY) / 2;
        gc.fillRect(midX - HANDLE_SIZE / 2, midY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeRect(midX - HANDLE_SIZE / 2, midY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        
        gc.restore();
    }

    @Override
    public boolean hitTest(double x, double y) {
        // Unfinished drawings are never pickable. Callers pass mouse coordinates, so the same
        // Y_OFFSET shift as the mouse handlers is applied here.
        if (!drawingCompleted) return false;
        
        y -= Y_OFFSET;
        return isPointOnLine(x, y);
    }

    @Override
    public void move(double deltaX) {
        startX += deltaX;
        endX += deltaX;
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return chartController.getDateTimeForX(startX);
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime dateTime, double newXCoord) {
        // The dateTime argument is not used. The line is shifted so its start lands on newXCoord,
        // and the end moves by the same delta.
        move(newXCoord - startX);
    }

    public LocalDateTime getStartDateTime() {
        return chartController.getDateTimeForX(startX);
    }

    public LocalDateTime getEndDateTime() {
        return chartController.getDateTimeForX(endX);
    }
    
    public double getStartPrice() {
        // Undoes the stored Y_OFFSET shift so the controller receives a mouse-space y.
        return chartController.getPriceForY(startY + Y_OFFSET);
    }
    
    public double getEndPrice() {
        return chartController.getPriceForY(endY + Y_OFFSET);
    }

    // --- Helper methods ---
    
    private void startDragging(Handle handle, double x, double y) {
        // START and END keep no offset, so their endpoint snaps to the pointer on the first drag
        // event.
        isDragging = true;
        this.draggedHandle = handle;
        
        if (handle == Handle.MIDDLE) {
            // Calculate offset for middle point
            double midX = (startX + endX) / 2;
            double midY = (startY + endY) / 2;
            dragOffsetX = x - midX;
            dragOffsetY = y - midY;
        }
    }
    
    private void updateHandlePosition(Handle handle, double x, double y) {
        switch (handle) {
            case START:
                startX = x;
                startY = y;
                break;
            case END:
                endX = x;
                endY = y;
                break;
            // Moves both endpoints by the change in midpoint. With offset (3, 0) and the pointer
            // at (53, 40), the new midpoint is (50, 40), and the line slides by its difference
            // from the old one.
            case MIDDLE:
                // Move entire line
                double newMidX = x - dragOffsetX;
                double newMidY = y - dragOffsetY;
                double oldMidX = (startX + endX) / 2;
                double oldMidY = (startY + endY) / 2;
                double deltaX = newMidX - oldMidX;
                double deltaY = newMidY - oldMidY;
                
                startX += deltaX;
                startY += deltaY;
                endX += deltaX;
                endY += deltaY;
                break;
        }
    }
    
    private Handle getHandleAt(double x, double y) {
        // Checked in the order start, end, middle. On a line shorter than 10 pixels the regions
        // overlap and the start handle wins.
        double tolerance = HANDLE_SIZE * 2;
        
        // Check start handle
        if (distance(x, y, startX, startY) <= tolerance) {
            return Handle.START;
        }
        
        // Check end handle
        if (distance(x, y, endX, endY) <= tolerance) {
            return Handle.END;
        }
        
        // Check middle handle
        double midX = (startX + endX) / 2;
        double midY = (startY + endY) / 2;
        if (distance(x, y, midX, midY) <= tolerance) {
            return Handle.MIDDLE;
        }
        
        return null;
    }
    
    /**
     * A point counts when it is near the shaft or near either visible head's barbs. Hidden heads
     * are skipped so invisible areas cannot be picked.
     */
    private boolean isPointOnLine(double px, double py) {
        // Check main line
        if (distanceToLine(px, py, startX, startY, endX, endY) <= lineWidth + HIT_TOLERANCE) {
            return true;
        }
        
        // Check arrow heads
        if (showAtEnd && isPointOnArrowHead(px, py, endX, endY, startX, startY)) {
            return true;
        }
        
        if (showAtStart && isPointOnArrowHead(px, py, startX, startY, endX, endY)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Rebuilds the barb end points in canvas coordinates with the same geometry as
     * drawSimpleArrow. It tests only distance to the two barb segments, whatever arrowType is
     * drawn.
     */
    private boolean isPointOnArrowHead(double px, double py, double tipX, double tipY, double fromX, double fromY) {
        double angle = Math.atan2(tipY - fromY, tipX - fromX);
        double angleRad = Math.toRadians(arrowAngle);
        
        // Calculate arrow head points
        double x1 = tipX - arrowLength * Math.cos(angle - angleRad);
        double y1 = tipY - arrowLength * Math.sin(angle - angleRad);
        double x2 = tipX - arrowLength * Math.cos(angle + angleRad);
        double y2 = tipY - arrowLength * Math.sin(angle + angleRad);
        
        // Check distance to each arrow side
        double dist1 = distanceToLine(px, py, tipX, tipY, x1, y1);
        double dist2 = distanceToLine(px, py, tipX, tipY, x2, y2);
        
        return dist1 <= lineWidth + HIT_TOLERANCE || dist2 <= lineWidth + HIT_TOLERANCE;
    }
    
    private double distance(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    private double distanceToLine(double px, double py, double x1, double y1, double x2, double y2) {
        double length = distance(x1, y1, x2, y2);
        // A zero-length segment, such as a click released without dragging, falls back to plain
        // point distance and so avoids dividing by zero.
        if (length == 0) {
            return distance(px, py, x1, y1);
        }
        
        // Projects the point onto the segment and clamps t to 0..1, so the result is distance to
        // the segment, not the infinite line. For (0,0)–(10,0) and point (15,3), t is 1.5, clamped
        // to 1, giving distance √34 ≈ 5.83.
        double t = Math.max(0, Math.min(1, ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / (length * length)));
        double projX = x1 + t * (x2 - x1);
        double projY = y1 + t * (y2 - y1);
        
        return distance(px, py, projX, projY);
    }
    
    private void openPropertiesDialog() {
        // Any failure in the dialog is printed and swallowed, so the mouse handler that called it
        // still reaches its redraw.
        try {
            ToolPropertiesDialogController.showForTool(this, chartController);
        } catch (Exception e) {
            System.err.println("Error opening properties dialog: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // --- Getters and Setters ---
    
    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public double getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(double lineWidth) {
        // Limited to 0.5–10 pixels, which also bounds the hit tolerance to at most 15.
        this.lineWidth = Math.max(0.5, Math.min(10, lineWidth));
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        // Clamped to 0–1, the range setGlobalAlpha expects.
        this.opacity = Math.max(0, Math.min(1, opacity));
    }
    
    public LineStyle getLineStyle() {
        return lineStyle;
    }
    
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }
    
    public ArrowType getArrowType() {
        return arrowType;
    }
    
    public void setArrowType(ArrowType arrowType) {
        this.arrowType = arrowType;
    }
    
    public double getArrowLength() {
        return arrowLength;
    }
    
    public void setArrowLength(double arrowLength) {
        // Limited to 5–50 pixels. This length drives both drawing and barb hit testing.
        this.arrowLength = Math.max(5, Math.min(50, arrowLength));
    }
    
    public double getArrowAngle() {
        return arrowAngle;
    }
    
    public void setArrowAngle(double arrowAngle) {
        // Limited to 10–60 degrees either side of the line.
        this.arrowAngle = Math.max(10, Math.min(60, arrowAngle));
    }
    
    public boolean isShowAtStart() {
        return showAtStart;
    }
    
    public void setShowAtStart(boolean showAtStart) {
        this.showAtStart = showAtStart;
    }
    
    public boolean isShowAtEnd() {
        return showAtEnd;
    }
    
    public void setShowAtEnd(boolean showAtEnd) {
        this.showAtEnd = showAtEnd;
    }
    
    public boolean isShowLabel() {
        return showLabel;
    }
    
    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }
    
    public String getLabelText() {
        return labelText;
    }
    
    public void setLabelText(String labelText) {
        // Null becomes an empty string, so draw's isEmpty check never sees null.
        this.labelText = labelText != null ? labelText : "";
    }
    
    public Color getTextColor() {
        return textColor;
    }
    
    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }
    
    public int getFontSize() {
        return fontSize;
    }
    
    public void setFontSize(int fontSize) {
        // Limited to 8–24. The label's box size and width estimate scale with this value.
        this.fontSize = Math.max(8, Math.min(24, fontSize));
    }
}
