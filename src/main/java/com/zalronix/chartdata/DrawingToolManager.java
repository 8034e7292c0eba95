/*
 * Keeps a list of finished drawings, at most one drawing in progress and at most one selected
 * drawing, and turns mouse press, drag and release into calls on tool objects built for the
 * current tool type. startDrawing builds a tool through createTool when none is in progress,
 * updateDrawing forwards drags, and finishDrawing moves the tool into the list once the tool
 * reports itself finished. drawAll paints the list in insertion order and then the preview, so
 * later drawings sit on top; selectAt and handleDoubleClick scan the list backwards so the topmost
 * hit wins. Drag and release do nothing unless a press has started a drawing.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.drawing.AngleLineTool;
import com.zalronix.chart.drawing.ArrowTool;
import com.zalronix.chart.drawing.CircleTool;
import com.zalronix.chart.drawing.CycleLinesTool;
import com.zalronix.chart.drawing.DrawingTool;
import com.zalronix.chart.drawing.DrawingToolType;
import com.zalronix.chart.drawing.EllipseTool;
import com.zalronix.chart.drawing.EquidistantChannelTool;
import com.zalronix.chart.drawing.FibonacciArcTool;
import com.zalronix.chart.drawing.FibonacciExpansionTool;
import com.zalronix.chart.drawing.FibonacciFanTool;
import com.zalronix.chart.drawing.FibonacciRetracementTool;
import com.zalronix.chart.drawing.FibonacciTimeZonesTool;
import com.zalronix.chart.drawing.GannGridTool;
import com.zalronix.chart.drawing.GannLineTool;
import com.zalronix.chart.drawing.HorizontalLineTool;
import com.zalronix.chart.drawing.RectangleTool;
import com.zalronix.chart.drawing.RegressionChannelTool;
import com.zalronix.chart.drawing.SquareTool;
import com.zalronix.chart.drawing.StandardDeviationChannelTool;
import com.zalronix.chart.drawing.TextTool;
import com.zalronix.chart.drawing.TrendLineTool;
import com.zalronix.chart.drawing.TriangleTool;
import com.zalronix.chart.drawing.VerticalLineTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * ✅ DrawingToolManager - Quản lý tất cả công cụ vẽ (drawing tools)
 * 
 * Chức năng:
 * 1. Quản lý danh sách đối tượng đã vẽ
 * 2. Xử lý mouse events khi ở chế độ vẽ
 * 3. Vẽ tất cả đối tượng lên canvas
 * 4. Quản lý trạng thái selection
 */
public class DrawingToolManager {
    
    // References
    private final ChartAreaController chartController;
    
    // Danh sách tất cả drawing objects
    private final List<DrawingTool> drawings = new ArrayList<>();
    
    // Drawing state
    private DrawingToolType currentToolType = DrawingToolType.NONE;
    /**
     * Survives across presses until the tool reports finished, so a tool that is still unfinished
     * after a release keeps receiving the following presses.
     */
    private DrawingTool activeDrawing = null;  // Drawing đang vẽ
    /**
     * Whichever drawing is stored here also has its own selected flag set to true; every path that
     * replaces or drops it first clears that flag, except removal.
     */
    private DrawingTool selectedDrawing = null; // Drawing đang được chọn
    /**
     * True exactly when currentToolType is not NONE; startDrawing checks this flag.
     */
    private boolean isDrawingMode = false;
    /**
     * True from the first press that produced a tool until that tool reports finished, or until
     * the tool is changed or reset.
     */
    private boolean isDrawing = false;  // ✅ Private, dùng method isCurrentlyDrawing()
    
    // Drawing properties
    private Color currentColor = Color.WHITE;
    private double currentLineWidth = 1.0;
    private boolean snapToPrice = false;
    private boolean snapToTime = false;
    
    // ========================================
    // CONSTRUCTOR
    // ========================================
    
    public DrawingToolManager(ChartAreaController chartController) {
        this.chartController = chartController;
        System.out.println("\u2705 DrawingToolManager initialized");
    }
    
    // ========================================
    // TOOL MANAGEMENT
    // ========================================
    
    /**
     * ✅ Chọn công cụ vẽ hiện tại
     */
    public void setCurrentTool(DrawingToolType toolType) {
        // toolType must not be null, because its display name is read below; choosing NONE turns
        // drawing mode off.
        this.currentToolType = toolType;
        this.isDrawingMode = (toolType != DrawingToolType.NONE);
        // Switching tools throws away any unfinished drawing without adding it to the list.
        this.isDrawing = false;
        this.activeDrawing = null;
        
        // Bỏ chọn drawing hiện tại
        if (selectedDrawing != null) {
            // Deselected so that a tool change does not leave a highlighted drawing behind.
            selectedDrawing.setSelected(false);
            selectedDrawing = null;
        }
        
        System.out.println("\ud83c\udfa8 Drawing tool activated: " + toolType.getDisplayName());
    }
    
    /**
     * Unlike setCurrentTool, this leaves the current selection untouched.
     */
    public void resetTool() {
        this.currentToolType = DrawingToolType.NONE;
        this.isDrawingMode = false;
        this.isDrawing = false;
        this.activeDrawing = null;
        System.out.println("\ud83c\udfa8 Drawing tool cleared");
    }
    
    public DrawingToolType getCurrentTool() {
        return currentToolType;
    }
    
    public boolean isInDrawingMode() {
        return isDrawingMode;
    }
    
    /**
     * ✅ Factory method tạo drawing tool instance
     */
    private DrawingTool createTool(DrawingToolType type) {
        // Each handled type gets a fresh tool bound to the chart controller. NONE and any type
        // without a case log an error and return null, which startDrawing treats as nothing to
        // draw.
        switch (type) {
            // ========== LINE TOOLS ==========
            case TREND_LINE:
                return new TrendLineTool(chartController);
            case HORIZONTAL_LINE:
                return new HorizontalLineTool(chartController);
            case VERTICAL_LINE:
                return new VerticalLineTool(chartController);
            case ANGLE_LINE:
                return new AngleLineTool(chartController);
            
            // ========== SHAPE TOOLS ==========
            case RECTANGLE:
                return new RectangleTool(chartController);
            case SQUARE:
                return new SquareTool(chartController);
            case ELLIPSE:
                return new EllipseTool(chartController);
            case CIRCLE:
                return new CircleTool(chartController);
            case TRIANGLE:
                return new TriangleTool(chartController);
            
            // ========== CHANNEL TOOLS ==========
            case EQUIDISTANT_CHANNEL:
                return new EquidistantChannelTool(chartController);
            case STANDARD_DEVIATION_CHANNEL:
                return new StandardDeviationChannelTool(chartController);
            case REGRESSION_CHANNEL:
                return new RegressionChannelTool(chartController);
            
            // ========== FIBONACCI TOOLS ==========
            case FIBONACCI_RETRACEMENT:
                return new FibonacciRetracementTool(chartController);
            case FIBONACCI_FAN:
                return new FibonacciFanTool(chartController);
            case FIBONACCI_ARC:
                return new FibonacciArcTool(chartController);
            case FIBONACCI_EXPANSION:
                return new FibonacciExpansionTool(chartController);
            case FIBONACCI_TIME_ZONES:
                return new FibonacciTimeZonesTool(chartController);
            
            // ========== GANN TOOLS ==========
            case GANN_LINE:
                return new GannLineTool(chartController);
            case GANN_GRID:
                return new GannGridTool(chartController);
            
            // ========== ANNOTATION TOOLS ==========
            case ARROW:
                return new ArrowTool(chartController);
            case TEXT_LABEL:
                return new TextTool(chartController);
            case CYCLE_LINES:
                return new CycleLinesTool(chartController);
            
            default:
                System.err.println("\u26a0\ufe0f Unknown drawing tool type: " + type);
                return null;
        }
    }
    
    // ========================================
    // MOUSE EVENT HANDLING
    // ========================================
    
    /**
     * ✅ Mouse pressed - bắt đầu vẽ
     */
    public void startDrawing(MouseEvent event) {
        // Presses are ignored outside drawing mode, so a plain click does not create anything.
        if (!isDrawingMode || currentToolType == DrawingToolType.NONE) {
            return;
        }
        
        // Tạo drawing mới
        if (!isDrawing || activeDrawing == null) {
            // A new tool is built only when nothing is in progress; otherwise the same unfinished
            // instance receives this press as its next point.
            activeDrawing = createTool(currentToolType);
        }
        // When createTool returned null, isDrawing stays false, so the drags and the release that
        // follow are ignored.
        if (activeDrawing != null) {
            isDrawing = true;
            activeDrawing.onMousePressed(event);
            System.out.println("\ud83c\udfa8 Started drawing: " + currentToolType.getDisplayName());
        }
    }
    
    /**
     * ✅ Mouse dragged - cập nhật drawing đang vẽ
     */
    public void updateDrawing(MouseEvent event) {
        if (!isDrawing || activeDrawing == null) {
            return;
        }
        
        activeDrawing.onMouseDragged(event);
        // Redrawn on every drag so the preview follows the mouse.
        chartController.redrawChart();  // Vẽ lại để thấy preview
    }
    
    /**
     * ✅ Mouse released - hoàn thành drawing
     */
    public void finishDrawing(MouseEvent event) {
        if (!isDrawing || activeDrawing == null) {
            return;
        }
        
        activeDrawing.onMouseReleased(event);
        
        // Kiểm tra xem drawing đã hoàn thành chưa
        if (activeDrawing.isDrawingFinished()) {
            drawings.add(activeDrawing);
            System.out.println("\u2705 Drawing completed: " + currentToolType.getDisplayName());
            activeDrawing = null;
            isDrawing = false;
        }
        
        // Redrawn whether or not the drawing finished, so the latest preview state shows.
        chartController.redrawChart();
    }
    
    /**
     * ✅ Vẽ tất cả drawing objects lên canvas
     */
    public void drawAll(GraphicsContext gc) {
        if (gc == null) return;
        
        // Vẽ các drawing đã hoàn thành
        for (DrawingTool drawing : drawings) {
            // Each drawing gets its own try block, so one failing drawing is logged and the rest
            // still paint.
            try {
                drawing.draw(gc);
            } catch (Exception e) {
                System.err.println("\u274c Error drawing object: " + e.getMessage());
            }
        }
        
        // Vẽ drawing đang vẽ (preview)
        if (isDrawing && activeDrawing != null) {
            try {
                activeDrawing.drawPreview(gc);
            } catch (Exception e) {
                System.err.println("\u274c Error drawing preview: " + e.getMessage());
            }
        }
    }
    
    // ========================================
    // SELECTION & MANIPULATION
    // ========================================
    
    /**
     * ✅ Chọn drawing tại vị trí click
     */
    public boolean selectAt(double x, double y) {
        // Bỏ chọn drawing hiện tại
        if (selectedDrawing != null) {
            // The previous selection is cleared first. If the same drawing is hit again, it is
            // simply selected again.
            selectedDrawing.setSelected(false);
        }
        
        // Tìm drawing mới để chọn (duyệt ngược để chọn drawing trên cùng)
        for (int i = drawings.size() - 1; i >= 0; i--) {
            DrawingTool drawing = drawings.get(i);
            if (drawing.hitTest(x, y)) {
                drawing.setSelected(true);
                selectedDrawing = drawing;
                chartController.redrawChart();
                return true;
            }
        }
        
        // A click on empty space leaves nothing selected but still redraws, so the old highlight
        // disappears.
        selectedDrawing = null;
        chartController.redrawChart();
        return false;
    }
    
    /**
     * ✅ Bỏ chọn drawing đang được chọn
     */
    public void clearSelection() {
        if (selectedDrawing != null) {
            selectedDrawing.setSelected(false);
            selectedDrawing = null;
            chartController.redrawChart();
        }
    }
    
    /**
     * ✅ Lấy drawing đang được chọn
     */
    public Optional<DrawingTool> getSelectedDrawing() {
        return Optional.ofNullable(selectedDrawing);
    }
    
    /**
     * ✅ Xử lý double click trên drawing trên cùng tại vị trí chuột
     */
    public void handleDoubleClick(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();
        
        // Only the topmost drawing under the cursor gets the double click; the selection is not
        // changed.
        for (int i = drawings.size() - 1; i >= 0; i--) {
            DrawingTool drawing = drawings.get(i);
            if (drawing.hitTest(mouseX, mouseY)) {
                drawing.onDoubleClick(event);
                break;
            }
        }
    }
    
    // ========================================
    // DRAWING LIST MANAGEMENT
    // ========================================
    
    /**
     * ✅ Di chuyển drawing được chọn
     */
    public void moveSelectedDrawing(double deltaX) {
        if (selectedDrawing != null) {
            // Only a horizontal delta is passed to the drawing.
            selectedDrawing.move(deltaX);
            chartController.redrawChart();
        }
    }
    
    /**
     * ✅ Thêm drawing vào danh sách
     */
    public void addDrawing(DrawingTool drawing) {
        // Null and duplicates, judged by contains and therefore by equals, are ignored; in those
        // cases no redraw happens.
        if (drawing != null && !drawings.contains(drawing)) {
            drawings.add(drawing);
            chartController.redrawChart();
            System.out.println("\u2705 Drawing added");
        }
    }
    
    /**
     * ✅ Xóa drawing khỏi danh sách
     */
    public void removeDrawing(DrawingTool drawing) {
        // remove returns false when the drawing is absent, in which case nothing is redrawn or
        // logged.
        if (drawing != null && drawings.remove(drawing)) {
            if (selectedDrawing == drawing) {
                selectedDrawing = null;
            }
            chartController.redrawChart();
            System.out.println("\u2705 Drawing removed");
        }
    }
    
    /**
     * ✅ Xóa drawing được chọn
     */
    public void deleteSelectedDrawing() {
        if (selectedDrawing != null) {
            removeDrawing(selectedDrawing);
            // removeDrawing already clears the selection when it actually removes something. This
            // line also clears it when the selected drawing was not in the list.
            selectedDrawing = null;
        }
    }
    
    /**
     * ✅ Xóa tất cả drawings
     */
    public void clearAllDrawings() {
        drawings.clear();
        selectedDrawing = null;
        // isDrawing is left as it is, but the next press still builds a fresh tool because
        // activeDrawing is now null.
        activeDrawing = null;
        chartController.redrawChart();
        System.out.println("\u2705 All drawings cleared");
    }
    
    /**
     * ✅ Lấy danh sách tất cả drawings
     */
    public List<DrawingTool> getAllDrawings() {
        // A copy is returned, so callers cannot add or remove entries; the drawing objects
        // themselves are shared.
        return new ArrayList<>(drawings);
    }
    
    /**
     * ✅ Đếm số lượng drawings
     */
    public int getDrawingCount() {
        return drawings.size();
    }
    
    // ========================================
    // PROPERTIES
    // ========================================
    
    public void setCurrentColor(Color color) {
        this.currentColor = color;
    }
    
    public Color getCurrentColor() {
        return currentColor;
    }
    
    public void setCurrentLineWidth(double width) {
        this.currentLineWidth = width;
    }
    
    public double getCurrentLineWidth() {
        return currentLineWidth;
    }
    
    public void setSnapToPrice(boolean snap) {
        this.snapToPrice = snap;
    }
    
    public boolean isSnapToPrice() {
        return snapToPrice;
    }
    
    public void setSnapToTime(boolean snap) {
        this.snapToTime = snap;
    }
    
    public boolean isSnapToTime() {
        return snapToTime;
    }
    
    public boolean isCurrentlyDrawing() {
        return isDrawing;
    }
    
    public DrawingTool getCurrentDrawing() {
        return activeDrawing;
    }
    
    // ========================================
    // CLEANUP
    // ========================================
    
    public void cleanup() {
        // The drawings are cleared, and a redraw is requested, before the tool state is reset.
        clearAllDrawings();
        resetTool();
        System.out.println("\u2705 DrawingToolManager cleaned up");
    }
}
