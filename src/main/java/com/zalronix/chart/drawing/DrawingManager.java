package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

/**
 * DrawingManager - مدير أدوات الرسم والتعليقات على الرسم البياني
 * واجهة موحدة لجميع العمليات المتعلقة بأدوات الرسم
 */
public class DrawingManager {
    
    /**
     * Controller passed to every tool factory and called by reflection for redraws, x lookup and
     * tool registration.
     */
    private ChartAreaController chartController;
    /**
     * Tool driven by onMousePressed/onMouseDragged/onMouseReleased and isHoveringDrawing; it is
     * kept apart from currentActiveDrawingTool.
     */
    private AbstractDrawingTool currentDrawingTool;
    private Pane drawingOverlayPane;
    
    /**
     * Drawings painted on every redraw; getters hand out this same list, so callers' edits change
     * manager state.
     */
    private List<AbstractDrawingTool> savedDrawingObjects;

    /**
     * Tool driven by the handleMouse* methods; drawAll and draw paint it while its isEditing() is
     * true, unless it is already painted as a saved drawing.
     */
    private AbstractDrawingTool currentActiveDrawingTool;

    /**
     * Starts as NONE; setCurrentToolType rejects null, so only activateDrawingTool can store null
     * here.
     */
    private DrawingToolType currentToolType; 

    private AbstractDrawingTool selectedDrawingTool;

    private boolean editing;

    
   public DrawingManager(ChartAreaController chartController, Pane drawingOverlayPane) {
        this.savedDrawingObjects = new ArrayList<>();
        this.currentToolType = DrawingToolType.NONE;
        
        this.chartController = chartController;
        this.drawingOverlayPane = drawingOverlayPane;
    }
   


       
       public boolean isEditing() {
         return editing;
     }

        public void setEditing(boolean editing) {
            this.editing = editing;
        }     

    /**
     * Re-anchors finished drawings to their time after the x scale changes; unfinished ones are
     * left where they are.
     */
    public void updateDrawingPositions() {
    if (savedDrawingObjects.isEmpty()) return;

    try {
        for (AbstractDrawingTool obj : savedDrawingObjects) {
            if (obj != null && obj.isDrawingFinished()) {
                LocalDateTime anchor = obj.getAnchorDateTime();
                if (anchor != null) {
                    double newX = getXForDateTime(anchor);
                    // NaN means the controller offers no time-to-x mapping, so the drawing keeps
                    // its old position.
                    if (!Double.isNaN(newX)) {
                        obj.updatePositionFromTime(anchor, newX);
                    }
                }
            }
        }
        requestRedraw();
    } catch (Exception e) {
        // Any failure ends the pass, so drawings after the failing one are not updated and no
        // redraw is requested.
        System.err.println("❌ Error updating drawing positions: " + e.getMessage());
    }
}

public void moveAllDrawings(double deltaX) {
    if (savedDrawingObjects.isEmpty()) return;
    // Shifts below 0.1 px are ignored to avoid a redraw for a move that would not be visible.
    if (Math.abs(deltaX) < 0.1) return;

    try {
        for (AbstractDrawingTool t : savedDrawingObjects) {
            if (t != null && t.isDrawingFinished()) t.move(deltaX);
        }
        requestRedraw();
    } catch (Exception e) {
        System.err.println("❌ Error moving drawings: " + e.getMessage());
    }
}

/**
 * Looks up getXForDateTime, then getXForTime, on the controller by reflection; returns NaN if
 * neither exists or neither returns a Number.
 */
private double getXForDateTime(LocalDateTime dt) {
    try {
        // محاولة شائعة: دالة getXForDateTime في الـ Controller
        java.lang.reflect.Method m = chartController.getClass().getMethod("getXForDateTime", LocalDateTime.class);
        Object res = m.invoke(chartController, dt);
        return (res instanceof Number) ? ((Number) res).doubleValue() : Double.NaN;
    } catch (Exception ignore) {}

    try {
        // أو اسم آخر شائع: getXForTime
        java.lang.reflect.Method m2 = chartController.getClass().getMethod("getXForTime", LocalDateTime.class);
        Object res2 = m2.invoke(chartController, dt);
        return (res2 instanceof Number) ? ((Number) res2).doubleValue() : Double.NaN;
    } catch (Exception ignore) {}

    return Double.NaN;
}



    /**
     * Keeps the active tool when it already has this type, so choosing the same type twice does
     * not discard a drawing in progress.
     */
    public void activateDrawingTool(DrawingToolType type) {
    this.currentToolType = type;
    if (type == DrawingToolType.NONE) {
        setCurrentActiveDrawingTool(null);
        return;
    }
    // إنشاء الأداة حسب النوع إن لم تكن الأداة النشطة من نفس النوع
    if (currentActiveDrawingTool == null || currentActiveDrawingTool.getToolType() != type) {
        // Key comes from the display name, lowercased with whitespace removed, e.g. "Fibonacci
        // Retracement" gives "fibonacciretracement". An unknown key returns null and leaves the
        // active tool unchanged.
        AbstractDrawingTool tool = createToolByKey(type.getDisplayName().toLowerCase().replaceAll("\\s", ""));
        if (tool != null) {
            setCurrentActiveDrawingTool(tool);
        }
    }
}



    
public void addDrawing(AbstractDrawingTool drawing) {
            if (drawing != null) {
                savedDrawingObjects.add(drawing);
            }
        }


public List<AbstractDrawingTool> getAllAbstractDrawings() {
    return savedDrawingObjects;
}

public List<AbstractDrawingTool> getSavedDrawingObjects() {
    return savedDrawingObjects;
}


    public void removeDrawing(AbstractDrawingTool drawing) {
            savedDrawingObjects.remove(drawing);
        }

    /**
     * إلغاء تحديد جميع الأدوات المحفوظة
     */
public void deselectAll() {

        // Throws NullPointerException if the list holds a null entry.
        savedDrawingObjects.forEach(drawing -> drawing.setSelected(false));
      
    }


/**
 * Badges go to other layers: time badges on axisGc, price badges on volumeGc.
 */
public void drawAll(GraphicsContext gc, GraphicsContext axisGc, GraphicsContext volumeGc) {
    for (AbstractDrawingTool drawing : savedDrawingObjects) {
        drawing.draw(gc);

        if (drawing instanceof VerticalLineTool) {
            ((VerticalLineTool) drawing).drawTimeBadge(axisGc);
        } 
        else if (drawing instanceof HorizontalLineTool) {
            ((HorizontalLineTool) drawing).drawPriceBadge(volumeGc);
        }
    }

    // --- Draw the currently active drawing in progress ---
    if (currentActiveDrawingTool != null && currentActiveDrawingTool.isEditing()
            && !savedDrawingObjects.contains(currentActiveDrawingTool)) {
        currentActiveDrawingTool.draw(gc);
        if (currentActiveDrawingTool instanceof VerticalLineTool) {
            ((VerticalLineTool) currentActiveDrawingTool).drawTimeBadge(axisGc);
        } else if (currentActiveDrawingTool instanceof HorizontalLineTool) {
            ((HorizontalLineTool) currentActiveDrawingTool).drawPriceBadge(volumeGc);
        }
    }
}
    
    
    /**
     * تعيين أداة الرسم الحالية
     */
    public void setCurrentDrawingTool(AbstractDrawingTool drawingTool) {
        
        this.currentDrawingTool = drawingTool;
     
    }
    
    /**
     * الحصول على أداة الرسم الحالية
     */
    public Object getCurrentDrawingTool() {
        
        return currentDrawingTool;
   
    }
        
    /**
     * إعادة رسم طبقة رسم الأدوات
     */
    public void requestRedrawDrawingOverlay() {
      
        // Runs later on the FX thread, so callers on any thread may call this. Any redrawChart
        // failure is only logged.
        javafx.application.Platform.runLater(() -> {
            try {
                // إعادة رسم الشارت عن طريق استدعاء redrawChart في ChartAreaController
                if (chartController != null) {
                    chartController.getClass().getMethod("redrawChart").invoke(chartController);
                    System.out.println("🎨 Drawing overlay redrawn");
                } else {
                    System.err.println("⚠️ ChartController is null, cannot redraw");
                }
            } catch (Exception e) {
                System.err.println("❌ Error redrawing drawing overlay: " + e.getMessage());
            }
        });
    }
    
    /**
     * إعادة رسم الشارت بالكامل
     */
    public void requestRedraw() {
       
        // هنا نطلب من الكنترولر إعادة رسم كامل
        javafx.application.Platform.runLater(() -> {
            try {
                // إعادة رسم الشارت عن طريق استدعاء redrawChart في ChartAreaController
                if (chartController != null) {
                    chartController.getClass().getMethod("redrawChart").invoke(chartController);
                    System.out.println("🔄 Chart redrawn from DrawingManager");
                } else {
                    System.err.println("⚠️ ChartController is null, cannot redraw");
                }
            } catch (Exception e) {
                System.err.println("❌ Error requesting redraw: " + e.getMessage());
            }
        });
    }
    
    /**
     * التحقق من وجود أداة رسم نشطة
     */
    public boolean hasActiveDrawingTool() {
        
        return currentDrawingTool != null;
 
    }
    
    /**
     * مسح أداة الرسم الحالية
     */
    public void clearCurrentDrawingTool() {
       
        currentDrawingTool = null;
        System.out.println("🗑️ Current drawing tool cleared");       
    }
    
    /**
     * الحصول على نوع أداة الرسم الحالية
     */
    public DrawingToolType getCurrentToolType() {
       
        return currentToolType;
   
    }
    
    /**
     * تعيين نوع أداة الرسم
     */
    public boolean setCurrentToolType(DrawingToolType toolType) {
        
        if (toolType != null) {
            this.currentToolType = toolType;
            return true;
        }
        return false;
      
    }
    
    /**
     * بدء الرسم التفاعلي
     */
    public void startInteractiveDrawing(AbstractDrawingTool tool) {
    // A null tool changes no state.
    if (tool == null) {
        System.err.println("❌ startInteractiveDrawing: الأداة فارغة!");
        return;
    }

    // 1) إلغاء أي تحديد سابق
    deselectAll();

    // 2) اجعل هذه هي الأداة الحالية واجعلها قيد "تحديد/رسم"
    setCurrentActiveDrawingTool(tool);
    this.currentToolType = tool.getToolType();

    tool.setEditing(true);
    tool.setSelected(true);

    // 3) ضعها ضمن القائمة المحفوظة لرسمها فوق الـ canvas في كل إعادة رسم
    if (!savedDrawingObjects.contains(tool)) {
        savedDrawingObjects.add(tool);
    }

    // 4) تعيين الأداة في الكنترولر ثم طلب إعادة رسم
    try { chartController.getClass().getMethod("setCurrentDrawingTool", AbstractDrawingTool.class).invoke(chartController, tool); } catch (Exception ignore) { System.out.println("⚠️ Could not set current drawing tool via reflection: " + ignore.getMessage()); }
    try { chartController.getClass().getMethod("requestRedrawDrawingOverlay").invoke(chartController); } catch (Exception ig2) {
        try { chartController.getClass().getMethod("requestRedraw").invoke(chartController); } catch (Exception ig3) { System.out.println("⚠️ Could not request redraw: " + ig3.getMessage()); }
    }

    System.out.println("🖌️ تم بدء الرسم التفاعلي للأداة: " + tool.getToolType());
}

    /**
     * الحصول على أداة الرسم النشطة حالياً
     */
    public AbstractDrawingTool getCurrentActiveDrawingTool() {
        return currentActiveDrawingTool;
    }

    /**
     * تعيين أداة الرسم النشطة حالياً
     */
    public void setCurrentActiveDrawingTool(AbstractDrawingTool tool) {
        this.currentActiveDrawingTool = tool;
    }

    /**
     * إلغاء تنشيط جميع الأدوات
     */
    public void deactivateAllTools() {
        // Clears only the handleMouse* tool; currentDrawingTool is left as it is.
        this.currentToolType = DrawingToolType.NONE;
        this.currentActiveDrawingTool = null;
    }

    /**
     * معالجة حدث الضغط على الماوس
     */
    public void handleMousePressed(javafx.scene.input.MouseEvent event) {
        // Events reach the tool only while it is editing; after setEditing(false) it stops
        // reacting.
        if (currentActiveDrawingTool != null && currentActiveDrawingTool.isEditing()) {
            currentActiveDrawingTool.onMousePressed(event);
        }
    }

    /**
     * معالجة حدث سحب الماوس
     */
    public void handleMouseDragged(javafx.scene.input.MouseEvent event) {
        if (currentActiveDrawingTool != null && currentActiveDrawingTool.isEditing()) {
            currentActiveDrawingTool.onMouseDragged(event);
        }
    }

    /**
     * معالجة حدث إفلات الماوس
     */
    public void handleMouseReleased(javafx.scene.input.MouseEvent event) {
        if (currentActiveDrawingTool != null && currentActiveDrawingTool.isEditing()) {
            currentActiveDrawingTool.onMouseReleased(event);
        }
    }

    /**
     * معالجة حدث حركة الماوس (للتطابق مع ChartAreaController)
     */
    public void handleMouseMoved(javafx.scene.input.MouseEvent event) {
        // يمكن تفعيل هذا لاحقاً إذا احتاج بعض الأدوات (مثل الـ preview lines)
    }

    /**
     * معالجة حدث خروج الماوس من منطقة الرسم
     */
    public void handleMouseExited(javafx.scene.input.MouseEvent event) {
        // يمكن تنظيف أي preview أو hover هنا
    }

    /**
     * معالجة حدث الضغط على الماوس
     */
    public void onMousePressed(MouseEvent event) {
        // Routes to currentDrawingTool, not the active tool used by handleMousePressed.
        if (currentDrawingTool != null) {
            currentDrawingTool.onMousePressed(event);
        }
    }
    
    /**
     * إزالة أداة رسم محفوظة
     */


public void removeSavedDrawingObject(AbstractDrawingTool drawingToRemove) {
    if (savedDrawingObjects != null) {
        savedDrawingObjects.remove(drawingToRemove);
    }
}
    
    /**
     * البحث عن أداة رسم عند إحداثيات معينة
     */
    public AbstractDrawingTool findDrawingToolAtCoordinates(double x, double y) {

        // Returns the earliest-added drawing when several overlap the point.
        for (AbstractDrawingTool drawing : savedDrawingObjects) {
            if (drawing.hitTest(x, y)) {
                return drawing;
            }
    }
        return null;
}    

/**
     * Selects a specific drawing tool and deselects all others.
     */
    public void selectDrawing(AbstractDrawingTool drawingToSelect) {
        savedDrawingObjects.forEach(d -> d.setSelected(false));
        if (drawingToSelect != null) {
            drawingToSelect.setSelected(true);
        }
    }

    /**
     * Deselects all drawing tools.
     */
    public void clearSelection() {
        savedDrawingObjects.forEach(d -> d.setSelected(false));
    }

    /**
     * Checks if a drawing is currently in the process of being created or edited.
     */
    public boolean isDrawingActive(){
        return currentDrawingTool != null && currentDrawingTool.isInDrawingMode();

}

/**
     * Passes the mouse dragged event to the current active tool.
     */
    public void onMouseDragged(MouseEvent event) {
        if (currentDrawingTool != null) {
            currentDrawingTool.onMouseDragged(event);
        }
    }

    /**
     * Passes the mouse released event to the current active tool.
     */
    public void onMouseReleased(MouseEvent event) {
        if (currentDrawingTool != null) {
            currentDrawingTool.onMouseReleased(event);
        }
    }

     /**
     * Checks if the given coordinates are hovering over the current drawing tool.
     * This is useful for changing the cursor shape during mouse-over.
     * @param x The x-coordinate on the canvas.
     * @param y The y-coordinate on the canvas.
     * @return True if the current drawing tool is at these coordinates, false otherwise.
     */
    public boolean isHoveringDrawing(double x, double y) {
        if (currentDrawingTool != null) {
            return currentDrawingTool.hitTest(x, y);
        }

        return false;
              }
   
    /**
     * Opens the properties dialog for the given drawing.
     */
public void openPropertiesDialog(AbstractDrawingTool drawingToEdit) {
    if (drawingToEdit != null) {
        drawingToEdit.openPropertiesDialog(this.chartController);
    }
} 


 /**
  * Removes everything except a-z and 0-9 after lowercasing, e.g. " Fib-Arc " gives "fibarc". Null
  * gives "", which has no factory.
  */
 private String normalizeToolName(String name) {
        if (name == null) return "";
        return name.trim().toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    private AbstractDrawingTool createToolByKey(String key) {
        // Unknown keys return null silently, unlike createToolByName, which shows an alert.
        Function<ChartAreaController, AbstractDrawingTool> factory = toolFactories.get(key);
        if (factory != null) {
            return factory.apply(chartController);
        }
        return null;
    }

    // A map to hold factories for each tool, keyed by normalized name.
    private static final Map<String, Function<ChartAreaController, AbstractDrawingTool>> toolFactories = new HashMap<>();

    // Populate the factories map with actual tool instantiations.
    static {
        // Lines
        toolFactories.put("verticalline", (ctrl) -> new VerticalLineTool(ctrl));
        toolFactories.put("horizontalline", (ctrl) -> new HorizontalLineTool(ctrl));
        toolFactories.put("trendline", (ctrl) -> new TrendLineTool(ctrl));
        toolFactories.put("cyclelines", (ctrl) -> new CycleLinesTool(ctrl));
        toolFactories.put("angleline", (ctrl) -> new AngleLineTool(ctrl));
        toolFactories.put("arrowedline", (ctrl) -> new ArrowTool(ctrl));

        // Channels
        toolFactories.put("equidistantchannel", (ctrl) -> new EquidistantChannelTool(ctrl));
        toolFactories.put("standarddeviationchannel", (ctrl) -> new StandardDeviationChannelTool(ctrl));
        toolFactories.put("regressionchannel", (ctrl) -> new RegressionChannelTool(ctrl));
        
        // Gann Tools
        toolFactories.put("ganngrid", (ctrl) -> new GannGridTool(ctrl));
        toolFactories.put("gannline", (ctrl) -> new GannLineTool(ctrl));
        
        // Fibonacci Tools
        toolFactories.put("fibonacciretracement", (ctrl) -> new FibonacciRetracementTool(ctrl));
        toolFactories.put("fibonacci", (ctrl) -> new FibonacciRetracementTool(ctrl)); // Alias
        toolFactories.put("retracement", (ctrl) -> new FibonacciRetracementTool(ctrl)); // Alias
        toolFactories.put("fibonaccifan", (ctrl) -> new FibonacciFanTool(ctrl));
        toolFactories.put("fibofan", (ctrl) -> new FibonacciFanTool(ctrl)); // Alias
        toolFactories.put("fan", (ctrl) -> new FibonacciFanTool(ctrl)); // Alias
        toolFactories.put("fibonacciarc", (ctrl) -> new FibonacciArcTool(ctrl));
        toolFactories.put("fibarc", (ctrl) -> new FibonacciArcTool(ctrl)); // Alias
        toolFactories.put("arc", (ctrl) -> new FibonacciArcTool(ctrl)); // Alias
        toolFactories.put("fibonacciexpansion", (ctrl) -> new FibonacciExpansionTool(ctrl));
        toolFactories.put("fibexpansion", (ctrl) -> new FibonacciExpansionTool(ctrl)); // Alias
        toolFactories.put("expansiontool", (ctrl) -> new FibonacciExpansionTool(ctrl)); // Alias
        toolFactories.put("fibonaccitimezones", (ctrl) -> new FibonacciTimeZonesTool(ctrl));
        toolFactories.put("fibtimezones", (ctrl) -> new FibonacciTimeZonesTool(ctrl)); // Alias
        toolFactories.put("timezones", (ctrl) -> new FibonacciTimeZonesTool(ctrl)); // Alias

        // Shapes
        toolFactories.put("rectangle", (ctrl) -> new RectangleTool(ctrl));
        toolFactories.put("square", (ctrl) -> new SquareTool(ctrl));
        toolFactories.put("ellipse", (ctrl) -> new EllipseTool(ctrl));
        toolFactories.put("circle", (ctrl) -> new CircleTool(ctrl));
        toolFactories.put("triangle", (ctrl) -> new TriangleTool(ctrl));

        // Arrows
        toolFactories.put("arrow", (ctrl) -> new ArrowTool(ctrl));
        toolFactories.put("arrows", (ctrl) -> new ArrowTool(ctrl)); // Alias

        // Text
        toolFactories.put("text", (ctrl) -> new TextTool(ctrl)); 
        toolFactories.put("textlabel", (ctrl) -> new TextLabelTool(ctrl));
    }

   /**
    * A tool built here goes to the controller's addDrawingTool and is not added to
    * savedDrawingObjects directly.
    */
   public void activateTool(String toolName) {
    System.out.println("DrawingManager: activateTool(" + toolName + ")");
    AbstractDrawingTool tool = createToolByName(toolName);
    if (tool == null) return;

    try {
        chartController.addDrawingTool(tool);
        System.out.println("✅ Drawing tool added: " + toolName);
    } catch (Exception e) {
        System.err.println("❌ Failed to add drawing tool: " + e.getMessage());
    }
}



    private AbstractDrawingTool createToolByName(String toolName) {
        String norm = normalizeToolName(toolName);
        Function<ChartAreaController, AbstractDrawingTool> factory = toolFactories.get(norm);

        if (factory != null) {
            return factory.apply(chartController);
        } else {
            String errorMessage = "Tool not recognized: '" + toolName + "' (Normalized: '" + norm + "')";
            System.err.println("❌ " + errorMessage);
            // An Alert must be built and shown on the FX thread. showAndWait blocks this call
            // until the user closes it.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Unknown Drawing Tool");
            alert.setHeaderText("Failed to activate drawing tool!");
            // The keys are listed in HashMap order, which is unspecified.
            alert.setContentText(errorMessage + "\n\nAvailable tools (normalized): " + String.join(", ", toolFactories.keySet()));
            alert.showAndWait();
            return null;
        }
    }



    public void addDrawingTool(DrawingTool tool) {
        // Tools of other DrawingTool types are ignored without a message.
        if (tool instanceof AbstractDrawingTool) {
            savedDrawingObjects.add((AbstractDrawingTool) tool);
            // Trigger a redraw if needed
            try {
                chartController.getClass().getMethod("requestRedrawDrawingOverlay").invoke(chartController);
            } catch (Exception ignore) {
                try {
                    chartController.getClass().getMethod("requestRedraw").invoke(chartController);
                } catch (Exception e) {
                    System.out.println("⚠️ Could not request redraw after adding drawing tool: " + e.getMessage());
                }
            }

            System.out.println("✅ Drawing tool added: " + tool.getClass().getSimpleName());
        }
    }

    /**
     * Single-layer variant of drawAll that draws no time or price badges.
     */
    public void draw(GraphicsContext gc) {
        for (AbstractDrawingTool d : savedDrawingObjects) {
            d.draw(gc);
        }

        // ارسم العنصر الحالي أثناء التحرير (إن وُجد)
        if (currentActiveDrawingTool != null && currentActiveDrawingTool.isEditing()
                && !savedDrawingObjects.contains(currentActiveDrawingTool)) {
            currentActiveDrawingTool.draw(gc);
        }
    }




    public List<AbstractDrawingTool> getAllDrawings() {

        return this.savedDrawingObjects;

    }

    public void deleteSelectedDrawing() {
    AbstractDrawingTool selectedTool = null;
    
    // البحث عن الأداة المحددة
    for (AbstractDrawingTool tool : savedDrawingObjects) {
        if (tool.isSelected()) {
            selectedTool = tool;
            break;
        }
    }
    
    if (selectedTool != null) {
        savedDrawingObjects.remove(selectedTool);
        if (currentActiveDrawingTool == selectedTool) {
            setCurrentActiveDrawingTool(null);
        }
        requestRedraw();
        System.out.println("✅ تم حذف الأداة المحددة: " + selectedTool.getToolType());
    } else {
        System.out.println("⚠️ لا توجد أداة محددة للحذف");
    }
}

/**
 * Any click, even one on empty space, clears the selection and requests a redraw.
 */
public void handleDoubleClick(double x, double y) {
    // البحث عن الأداة في هذه الإحداثيات
    AbstractDrawingTool toolAtPoint = findDrawingToolAtCoordinates(x, y);
    
    if (toolAtPoint != null) {
        // إلغاء تحديد جميع الأدوات
        deselectAll();
        
        // تحديد الأداة الموجودة
        toolAtPoint.setSelected(true);
        // selectedDrawingTool is only written here; no shown method reads it.
        selectedDrawingTool = toolAtPoint;
        
        // فتح نافذة الإعدادات
        openPropertiesDialog(toolAtPoint);
        
        System.out.println("🖱️ Double-clicked on: " + toolAtPoint.getToolType());
    } else {
        // إلغاء التحديد إذا تم النقر على منطقة فارغة
        deselectAll();
        selectedDrawingTool = null;
        System.out.println("🖱️ Double-clicked on empty area");
    }
    
    requestRedraw();
}

}
