package com.zalronix.chart.drawing;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;

/**
 * واجهة أساسية لجميع أدوات الرسم
 * تحدد المعايير والوظائف المطلوبة لكل أداة
 */
public interface DrawingTool {

    // === الرسم والعرض ===
    
    /**
     * رسم الأداة على الكانفاس
     */
    void draw(GraphicsContext gc);
    
    /**
     * رسم معاينة أثناء الرسم التفاعلي
     */
    void drawPreview(GraphicsContext gc);
    
    // === التفاعل ===
    
    /**
     * اختبار هل النقطة (x, y) داخل حدود الأداة
     */
    boolean hitTest(double x, double y);
    
    /**
     * هل الأداة محددة
     */
    boolean isSelected();
    void setSelected(boolean selected);
    
    /**
     * نقل الأداة بمقدار محدد (للتحريك في الـ Pan)
     */
    void move(double deltaX);
    
    /**
     * تحديث موضع الأداة بناءً على تغيير الإطار الزمني
     */
    void updatePositionFromTime(LocalDateTime newTime, double newX);
    
    // === البيانات ===
    
    /**
     * وقت التثبيت
     */
    LocalDateTime getAnchorDateTime();
    
    /**
     * هل انتهى رسم الأداة
     */
    boolean isDrawingFinished();
    
    /**
     * هل مطلوب حذف الأداة
     */
    boolean isMarkedForDeletion();
    void markForDeletion();
    
    /**
     * الحصول على نوع الأداة
     */
    DrawingToolType getToolType();
    
    // === معالجة الأحداث ===
    
    void onMousePressed(MouseEvent event);
    void onMouseDragged(MouseEvent event);
    void onMouseReleased(MouseEvent event);
    void onDoubleClick(MouseEvent event);
    
   
}
