/*
 * Draws an interactive chart overlay: a rectangle split by lines at fixed fractions of its width
 * and height, with optional corner-to-corner diagonals and fraction labels. The press, drag and
 * release handlers move the tool through one of three gestures. While unfinished, a press starts a
 * new rectangle. Once finished and selected, a press on a corner handle resizes it and a press
 * inside moves it. The two pixel corners are the shared state; after each change,
 * updateDateTimeValues turns them into date-time and price through the chart controller, and move
 * and updatePositionFromTime shift them horizontally to follow the time axis.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Gann Grid tool with grid lines and Gann ratios.
 * Draws a rectangular grid with vertical and horizontal lines at Gann ratios.
 */
public class GannGridTool extends AbstractDrawingTool implements EditableDrawingTool {

    /**
     * Corners in canvas pixels, kept in the order they were entered: start can lie right of or
     * below end. Drawing uses them as given, while the hit tests sort them with min and max.
     */
    private Point2D startPoint;
    private Point2D endPoint;
    /**
     * True from a press on an unfinished tool until the next release, so every drag in between
     * only moves endPoint.
     */
    private boolean isDrawing = false;
    private boolean isResizing = false;
    /**
     * A release ends one gesture, checked in the order isDrawing, isResizing, isDragging; ending a
     * draw also clears isDragging, which the press that starts a draw may set.
     */
    private boolean isDragging = false;
    
    // Basic properties
    private Color color = Color.rgb(0, 120, 215, 0.8);
    /**
     * Clamped by setStrokeWidth to 0.5–5.0; grid lines are stroked at half this width.
     */
    private double strokeWidth = 1.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    /**
     * Applied as the canvas global alpha, so it multiplies each color's own alpha: the default 0.8
     * with the grid color's 0.5 gives about 0.4 on screen.
     */
    private double opacity = 0.8;
    
    // Gann Grid specific properties
    private int divisions = 8; // Number of divisions
    private boolean showDiagonals = true; // Show diagonal lines
    private boolean showLabels = true; // Show Gann ratio labels
    
    // Gann ratios for grid lines (standard ratios)
    private static final double[] GANN_RATIOS = {0.125, 0.25, 0.333, 0.375, 0.5, 0.618, 0.666, 0.75, 0.875, 1.0};
    
    // Custom colors for grid elements
    private Color gridColor = Color.rgb(128, 128, 128, 0.5); // Grid lines
    private Color diagonalColor = Color.rgb(0, 128, 255, 0.7); // Diagonal lines
    private Color labelColor = Color.rgb(200, 200, 200, 0.8); // Labels
    
    /**
     * The drawn square is 8 px wide, but a press counts as on a handle within a 12 px radius of
     * the corner, so the hit area reaches past the visible square.
     */
    private static final double HANDLE_SIZE = 8.0;
    private static final double HANDLE_DETECTION_RADIUS = 12.0;
    
    private enum Handle {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, NONE
    }
    
    /**
     * Set by a press on a handle and read by handleResize on every drag; the release resets it to
     * NONE.
     */
    private Handle activeHandle = Handle.NONE;
    /**
     * Only gates the move branch in onMouseDragged and is nulled on release; the move distance
     * itself comes from lastMousePos.
     */
    private Point2D dragOffset;
    /**
     * Set on every press and after each move step, so drag deltas are measured from the previous
     * event, not from the press.
     */
    private Point2D lastMousePos;
    
    // Date/Time information
    private java.time.LocalDateTime startDateTime;
    /**
     * Derived from the pixel corners through the chart controller; they hold whatever the
     * controller returns for those coordinates.
     */
    private java.time.LocalDateTime endDateTime;
    private double startPrice;
    private double endPrice;
    
    public GannGridTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.GANN_GRID);
    }
    
    /**
     * Picks the gesture for the coming drags: a new rectangle while unfinished, otherwise a resize
     * or move, and only when selected. A press on a finished, unselected tool sets no flag, so the
     * drags that follow do nothing.
     */
    @Override
    public void onMousePressed(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();
        lastMousePos = new Point2D(x, y);
        
        // Both corners start at the click, so the rectangle has zero size until the first drag.
        if (!isDrawingFinished()) {
            // Drawing mode - create new grid
            startPoint = new Point2D(x, y);
            endPoint = new Point2D(x, y);
            isDrawing = true;
            
            if (isInsideRectangle(x, y)) {
                isDragging = true;
                dragOffset = new Point2D(x - startPoint.getX(), y - startPoint.getY());
                System.out.println("🔄 Started dragging Gann Grid");
                System.out.println("   Click at: (" + x + ", " + y + ")");
                System.out.println("   Start point: " + startPoint);
                System.out.println("   Drag offset: " + dragOffset);
            } else {
                System.out.println("❌ Click outside rectangle - not dragging");
            }
            
            if (isInsideRectangle(x, y)) {
                isDragging = true;
                dragOffset = new Point2D(x - startPoint.getX(), y - startPoint.getY());
                System.out.println("🔄 Started dragging Gann Grid");
                System.out.println("   Click at: (" + x + ", " + y + ")");
                System.out.println("   Start point: " + startPoint);
                System.out.println("   Drag offset: " + dragOffset);
            } else {
                System.out.println("❌ Click outside rectangle - not dragging");
            }
            
            // Store date/time information
            startDateTime = chartController.getDateTimeForX(x);
            // Only the start side is stored here; the end values are first set by onMouseDragged.
            startPrice = chartController.getPriceForY(y);
            
            System.out.println("🎯 Started drawing Gann Grid at: " + startPoint);
        } 
        // Check if we're clicking on a handle for resizing
        else if (isSelected()) {
            // Handles are checked before the interior, so a press near a corner resizes rather
            // than moves even though that point is also inside the rectangle.
            Handle handle = getHandleAt(x, y);
            if (handle != Handle.NONE) {
                activeHandle = handle;
                isResizing = true;
                System.out.println("📐 Resizing Gann Grid from handle: " + handle);
            }
            // Check if we're clicking inside the rectangle for dragging
            else if (isInsideRectangle(x, y)) {
                isDragging = true;
                dragOffset = new Point2D(x - startPoint.getX(), y - startPoint.getY());
                System.out.println("🔄 Started dragging Gann Grid");
            }
        }
    }
    
    /**
     * The flags are checked in the order set by the press, and only one branch runs per event.
     */
    @Override
    public void onMouseDragged(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();
        
        if (isDrawing) {
            // Drawing - update end point
            endPoint = new Point2D(x, y);
            
            // Update date/time information
            endDateTime = chartController.getDateTimeForX(x);
            endPrice = chartController.getPriceForY(y);
            
            System.out.println("📐 Drawing Gann Grid to: " + endPoint);
        } else if (isResizing && activeHandle != Handle.NONE) {
            // Resizing from handle
            handleResize(x, y);
            // After a resize, both corners are converted again because handleResize may change
            // either point.
            updateDateTimeValues();
        } else if (isDragging && dragOffset != null && lastMousePos != null) {
            // Dragging - move the rectangle using delta movement
            double deltaX = x - lastMousePos.getX();
            double deltaY = y - lastMousePos.getY();
            
            // Both corners shift by the same delta, which keeps the size. For example, last
            // position (100,50) and current (110,45) give a delta of (10,-5), applied to each
            // point.
            startPoint = new Point2D(startPoint.getX() + deltaX, startPoint.getY() + deltaY);
            endPoint = new Point2D(endPoint.getX() + deltaX, endPoint.getY() + deltaY);
            
            updateDateTimeValues();
            // Without this update, each event would add the whole distance from the press again,
            // and the grid would run ahead of the pointer.
            lastMousePos = new Point2D(x, y);
            System.out.println("🔄 Gann Grid moved by: (" + deltaX + ", " + deltaY + ")");
        }
    }
    
    /**
     * Ends exactly one gesture per release; a finished draw also converts both corners to time and
     * price.
     */
    @Override
    public void onMouseReleased(MouseEvent event) {
        if (isDrawing) {
            isDrawing = false;
            isDragging = false;
            
            // Check if grid is large enough
            if (Math.abs(endPoint.getX() - startPoint.getX()) > 5 && 
                Math.abs(endPoint.getY() - startPoint.getY()) > 5) {
                // Both sides must exceed 5 px. A 40×4 drag fails on height, leaves the tool
                // unfinished, and the next press starts a fresh rectangle at the new click.
                setDrawingFinished(true);
                updateDateTimeValues();
                System.out.println("✅ Gann Grid completed: " + Math.abs(endPoint.getX() - startPoint.getX()) + "x" + Math.abs(endPoint.getY() - startPoint.getY()));
            } else {
                System.out.println("❌ Gann Grid too small, canceling");
            }
        } else if (isResizing) {
            // Finish resizing
            isResizing = false;
            activeHandle = Handle.NONE;
            System.out.println("✅ Finished resizing Gann Grid");
        } else if (isDragging) {
            // Finish dragging
            isDragging = false;
            dragOffset = null;
            System.out.println("✅ Finished dragging Gann Grid");
        }
    }
    
    /**
     * Renders nothing until a press has set both corners.
     */
    @Override
    public void draw(GraphicsContext gc) {
        if (startPoint == null || endPoint == null) return;
        
        // save and restore keep the alpha, stroke, fill, font and alignment set below from leaking
        // into the next drawing on the same canvas.
        gc.save();
        
        double x = startPoint.getX();
        double y = startPoint.getY();
        double x1 = endPoint.getX();
        double y1 = endPoint.getY();
        
        // Calculate rectangle bounds
        double width = x1 - x;
        // Width and height keep their sign, so everything below is laid out from startPoint toward
        // endPoint, whichever direction the drag went.
        double height = y1 - y;
        
        // Set opacity
        gc.setGlobalAlpha(opacity);
        
        // Draw the Gann grid
        drawGannGrid(gc, x, y, width, height);
        
        // Draw handles if selected
        if (isSelected() && !isDrawing) {
            // Handles sit on the raw corners and are hidden while a new rectangle is still being
            // dragged out.
            drawHandles(gc, x, y, x1, y1);
        }
        
        gc.restore();
    }
    
    /**
     * No separate preview style: the in-progress rectangle is drawn just like a finished one.
     */
    @Override
    public void drawPreview(GraphicsContext gc) {
        // Same as regular draw for immediate feedback
        draw(gc);
    }
    
    /**
     * Stroke order is border, then grid, then diagonals, then labels, so the later elements paint
     * over the earlier ones.
     */
    private void drawGannGrid(GraphicsContext gc, double x, double y, double width, double height) {
        // Apply line style for main rectangle
        applyLineStyle(gc, lineStyle);
        gc.setStroke(color);
        gc.setLineWidth(strokeWidth);
        
        // Draw main rectangle border
        gc.strokeRect(x, y, width, height);
        
        // Draw grid lines with Gann ratios
        gc.setStroke(gridColor);
        // The ratio filter drops 1.0, so each direction gets nine interior lines, one for each
        // other entry in GANN_RATIOS.
        gc.setLineWidth(strokeWidth * 0.5);
        
        // Vertical lines at Gann ratios
        for (double ratio : GANN_RATIOS) {
            if (ratio > 0 && ratio < 1) { // Don't draw at edges
                // With start x = 200 and end x = 100, width is -100, and ratio 0.25 puts the line
                // at 175, a quarter of the way in from the start edge.
                double lineX = x + (width * ratio);
                gc.strokeLine(lineX, y, lineX, y + height);
            }
        }
        
        // Horizontal lines at Gann ratios
        for (double ratio : GANN_RATIOS) {
            if (ratio > 0 && ratio < 1) { // Don't draw at edges
                double lineY = y + (height * ratio);
                gc.strokeLine(x, lineY, x + width, lineY);
            }
        }
        
        // Draw diagonal lines if enabled
        if (showDiagonals) {
            gc.setStroke(diagonalColor);
            // Diagonals use the full stroke width, not the grid's half width, and run between the
            // raw corners.
            gc.setLineWidth(strokeWidth);
            
            // Diagonal from top-left to bottom-right
            gc.strokeLine(x, y, x + width, y + height);
            
            // Diagonal from top-right to bottom-left
            gc.strokeLine(x + width, y, x, y + height);
        }
        
        // Draw Gann ratio labels if enabled
        if (showLabels) {
            drawLabels(gc, x, y, width, height);
        }
    }
    
    /**
     * Labels match the same interior ratios as the grid lines, each placed at its line's position
     * along the start-side edges.
     */
    private void drawLabels(GraphicsContext gc, double x, double y, double width, double height) {
        gc.setFont(Font.font(9));
        gc.setFill(labelColor);
        
        // Draw labels for vertical ratios (along top)
        for (int i = 0; i < GANN_RATIOS.length; i++) {
            double ratio = GANN_RATIOS[i];
            if (ratio > 0 && ratio < 1) { // Don't label at edges
                double labelX = x + (width * ratio);
                String label = formatRatio(ratio);
                
                gc.setTextAlign(TextAlignment.CENTER);
                // Centered on its vertical line, 5 px above the edge at startPoint's y.
                gc.fillText(label, labelX, y - 5);
            }
        }
        
        // Draw labels for horizontal ratios (along left)
        for (int i = 0; i < GANN_RATIOS.length; i++) {
            double ratio = GANN_RATIOS[i];
            if (ratio > 0 && ratio < 1) { // Don't label at edges
                double labelY = y + (height * ratio);
                String label = formatRatio(ratio);
                
                gc.setTextAlign(TextAlignment.RIGHT);
                // Right-aligned so the text ends 5 px before startPoint's x; the +3 lowers the
                // baseline so the 9-point text sits roughly level with its line.
                gc.fillText(label, x - 5, labelY + 3);
            }
        }
    }
    
    /**
     * Exact double comparisons work here because each GANN_RATIOS entry is written as the same
     * literal tested below, so 0.333 maps to "1/3".
     */
    private String formatRatio(double ratio) {
        // Format ratio as fraction or decimal
        if (ratio == 0.125) return "1/8";
        if (ratio == 0.25) return "1/4";
        if (ratio == 0.333) return "1/3";
        if (ratio == 0.375) return "3/8";
        if (ratio == 0.5) return "1/2";
        if (ratio == 0.618) return "0.618";
        if (ratio == 0.666) return "2/3";
        if (ratio == 0.75) return "3/4";
        if (ratio == 0.875) return "7/8";
        if (ratio == 1.0) return "1";
        // Reached only by a ratio not listed above. For example, 0.3 would print as "0.300"
        // (locale-dependent separator).
        return String.format("%.3f", ratio);
    }
    
    /**
     * Fill and stroke are set once here and shared by all four handle squares.
     */
    private void drawHandles(GraphicsContext gc, double x, double y, double x1, double y1) {
        gc.setFill(Color.WHITE);
        gc.setStroke(Color.BLACK);
        gc.setLineWidth(1.0);
        
        // Draw corner handles
        drawHandle(gc, x, y);           // Top-left
        drawHandle(gc, x1, y);          // Top-right
        drawHandle(gc, x, y1);          // Bottom-left
        drawHandle(gc, x1, y1);         // Bottom-right
    }
    
    /**
     * Centers an 8 px square on the point: for a corner at (100,50), the square spans 96–104 by
     * 46–54.
     */
    private void drawHandle(GraphicsContext gc, double x, double y) {
        double halfSize = HANDLE_SIZE / 2;
        gc.fillRect(x - halfSize, y - halfSize, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeRect(x - halfSize, y - halfSize, HANDLE_SIZE, HANDLE_SIZE);
    }
    
    /**
     * Handles count only when selected, because they are drawn only then; otherwise the border or
     * interior decides.
     */
    @Override
    public boolean hitTest(double x, double y) {
        if (startPoint == null || endPoint == null) {
            return false;
        }
        
        if (isSelected()) {
            Handle handle = getHandleAt(x, y);
            if (handle != Handle.NONE) {
                System.out.println("✅ Hit on handle: " + handle);
                return true;
            }
        }
        
        // The border test reaches 5 px beyond the rectangle, so a click up to 5 px outside an edge
        // still hits, while the interior test adds no margin.
        boolean hit = isOnBorder(x, y) || isInsideRectangle(x, y);
        
        if (hit) {
            System.out.println("✅ Hit on Gann Grid at (" + x + ", " + y + ")");
        }
        
        return hit;
    }
    
    /**
     * With corners (100,100) and (200,150), the point (203,120) is within 5 px of maxX and between
     * minY - 5 and maxY + 5, so it is on the right edge.
     */
    private boolean isOnBorder(double x, double y) {
        if (startPoint == null || endPoint == null) return false;
        
        double minX = Math.min(startPoint.getX(), endPoint.getX());
        double minY = Math.min(startPoint.getY(), endPoint.getY());
        double maxX = Math.max(startPoint.getX(), endPoint.getX());
        double maxY = Math.max(startPoint.getY(), endPoint.getY());
        double tolerance = 5.0;
        
        boolean onLeft = Math.abs(x - minX) < tolerance && y >= minY - tolerance && y <= maxY + tolerance;
        boolean onRight = Math.abs(x - maxX) < tolerance && y >= minY - tolerance && y <= maxY + tolerance;
        boolean onTop = Math.abs(y - minY) < tolerance && x >= minX - tolerance && x <= maxX + tolerance;
        boolean onBottom = Math.abs(y - maxY) < tolerance && x >= minX - tolerance && x <= maxX + tolerance;
        
        return onLeft || onRight || onTop || onBottom;
    }
    
    /**
     * Bounds are inclusive and sorted, so this works whichever way the rectangle was dragged out.
     */
    private boolean isInsideRectangle(double x, double y) {
        if (startPoint == null || endPoint == null) return false;
        
        double minX = Math.min(startPoint.getX(), endPoint.getX());
        double minY = Math.min(startPoint.getY(), endPoint.getY());
        double maxX = Math.max(startPoint.getX(), endPoint.getX());
        double maxY = Math.max(startPoint.getY(), endPoint.getY());
        
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
    
    /**
     * Corners are taken from the raw points, not sorted, so the handle names follow start and end,
     * not screen position. TOP_RIGHT is always (end x, start y), even if end lies left of start.
     */
    private Handle getHandleAt(double x, double y) {
        if (startPoint == null || endPoint == null) return Handle.NONE;
        
        double x1 = startPoint.getX();      // Top-left x
        double y1 = startPoint.getY();      // Top-left y
        double x2 = endPoint.getX();        // Bottom-right x
        double y2 = endPoint.getY();        // Bottom-right y
        
        System.out.println("🔍 Checking handles at (" + x + ", " + y + ")");
        System.out.println("   Start: (" + x1 + ", " + y1 + "), End: (" + x2 + ", " + y2 + ")");
        
        // Checked in fixed order, so when corners lie within 12 px of each other on a tiny grid,
        // the first match wins and start is preferred.
        if (isNearPoint(x, y, x1, y1)) {
            System.out.println("   ✅ Found TOP_LEFT handle");
            return Handle.TOP_LEFT;
        }
        if (isNearPoint(x, y, x2, y1)) {
            System.out.println("   ✅ Found TOP_RIGHT handle");
            return Handle.TOP_RIGHT;
        }
        if (isNearPoint(x, y, x1, y2)) {
            System.out.println("   ✅ Found BOTTOM_LEFT handle");
            return Handle.BOTTOM_LEFT;
        }
        if (isNearPoint(x, y, x2, y2)) {
            System.out.println("   ✅ Found BOTTOM_RIGHT handle");
            return Handle.BOTTOM_RIGHT;
        }
        
        System.out.println("   ❌ No handle found");
        return Handle.NONE;
    }
    
    /**
     * Euclidean distance with an inclusive 12 px limit: an offset of (6,8) gives 10 and hits,
     * while (9,9) gives about 12.7 and misses.
     */
    private boolean isNearPoint(double x, double y, double px, double py) {
        double distance = Math.sqrt((x - px) * (x - px) + (y - py) * (y - py));
        return distance <= HANDLE_DETECTION_RADIUS;
    }
    
    /**
     * Each handle takes the pointer's x and y into whichever stored coordinates form that corner.
     * TOP_LEFT replaces startPoint, BOTTOM_RIGHT replaces endPoint, and the mixed corners split x
     * and y between the two points.
     */
    private void handleResize(double x, double y) {
        switch (activeHandle) {
            case TOP_LEFT:
                startPoint = new Point2D(x, y);
                break;
            case TOP_RIGHT:
                if (endPoint.getY() == startPoint.getY()) {
                    endPoint = new Point2D(x, endPoint.getY());
                    startPoint = new Point2D(startPoint.getX(), y);
                } else {
                    startPoint = new Point2D(startPoint.getX(), y);
                    endPoint = new Point2D(x, endPoint.getY());
                }
                break;
            case BOTTOM_LEFT:
                if (endPoint.getX() == startPoint.getX()) {
                    startPoint = new Point2D(x, startPoint.getY());
                    endPoint = new Point2D(endPoint.getX(), y);
                } else {
                    startPoint = new Point2D(x, startPoint.getY());
                    endPoint = new Point2D(endPoint.getX(), y);
                }
                break;
            case BOTTOM_RIGHT:
                endPoint = new Point2D(x, y);
                break;
            default:
                break;
        }
        
        System.out.println("📐 Resizing: " + activeHandle + " -> start:" + startPoint + ", end:" + endPoint);
    }
    
    /**
     * Keeps the stored time and price in step with the pixel corners after a draw, move or resize;
     * a null point leaves its side unchanged.
     */
    private void updateDateTimeValues() {
        if (startPoint != null) {
            startDateTime = chartController.getDateTimeForX(startPoint.getX());
            startPrice = chartController.getPriceForY(startPoint.getY());
        }
        if (endPoint != null) {
            endDateTime = chartController.getDateTimeForX(endPoint.getX());
            endPrice = chartController.getPriceForY(endPoint.getY());
        }
    }
    
    /**
     * Shifts only horizontally, leaving prices untouched, then recomputes times from the new x
     * positions.
     */
    @Override
    public void move(double deltaX) {
        if (startPoint != null && endPoint != null) {
            // Move only horizontally
            startPoint = new Point2D(startPoint.getX() + deltaX, startPoint.getY());
            endPoint = new Point2D(endPoint.getX() + deltaX, endPoint.getY());
            updateDateTimeValues();
        }
    }
    
    /**
     * Acts only when the given time equals the stored start time. The grid shifts so that
     * startPoint lands on x: with start at 100 and x = 130, both corners move by 30.
     */
    @Override
    public void updatePositionFromTime(java.time.LocalDateTime dateTime, double x) {
        if (startDateTime != null && dateTime.equals(startDateTime)) {
            double currentX = startPoint.getX();
            double deltaX = x - currentX;
            move(deltaX);
        }
    }
    
    /**
     * Hands this tool and the chart controller to the Gann properties dialog, which can then call
     * the setters below.
     */
    @Override
    public void onDoubleClick(MouseEvent event) {
        // Handle double-click to open properties dialog
        GannPropertiesDialog.showForGannGrid(this, chartController);
    }
    
    // Properties implementation
    @Override
    public Color getColor() {
        return color;
    }
    
    @Override
    public void setColor(Color color) {
        this.color = color;
    }
    
    @Override
    public double getOpacity() {
        return opacity;
    }
    
    /**
     * Clamped to 0–1, so 1.4 is stored as 1.0 and -0.2 as 0.0.
     */
    @Override
    public void setOpacity(double opacity) {
        this.opacity = Math.max(0.0, Math.min(1.0, opacity));
    }
    
    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }
    
    /**
     * Clamped to 0.5–5.0, so 8 is stored as 5.0.
     */
    @Override
    public void setStrokeWidth(double width) {
        this.strokeWidth = Math.max(0.5, Math.min(5.0, width));
    }
    
    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }
    
    @Override
    public void setLineStyle(LineStyle style) {
        this.lineStyle = style;
    }
    
    // Date/Time getters
    public java.time.LocalDateTime getStartDateTime() { return startDateTime; }
    public java.time.LocalDateTime getEndDateTime() { return endDateTime; }
    public double getStartPrice() { return startPrice; }
    public double getEndPrice() { return endPrice; }
    
    // Gann Grid specific properties
    public int getDivisions() { return divisions; }
    /**
     * Clamped to 2–16, so 1 is stored as 2 and 20 as 16.
     */
    public void setDivisions(int divisions) { 
        this.divisions = Math.max(2, Math.min(16, divisions)); // Limit between 2 and 16
    }
    
    public boolean isShowDiagonals() { return showDiagonals; }
    public void setShowDiagonals(boolean showDiagonals) { this.showDiagonals = showDiagonals; }
    
    public boolean isShowLabels() { return showLabels; }
    public void setShowLabels(boolean showLabels) { this.showLabels = showLabels; }
    
    public Color getGridColor() { return gridColor; }
    public void setGridColor(Color color) { this.gridColor = color; }
    
    public Color getDiagonalColor() { return diagonalColor; }
    public void setDiagonalColor(Color color) { this.diagonalColor = color; }
    
    public Color getLabelColor() { return labelColor; }
    public void setLabelColor(Color color) { this.labelColor = color; }
}
