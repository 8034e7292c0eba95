/*
 * Defines the contract for an object drawn on the chart: painting and previewing, hit testing,
 * horizontal moves, selection, deletion marking, re-anchoring to a time, and mouse handling.
 */
package com.zalronix.chart.drawing;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;

/**
 * واجهة مشتركة لكائنات الرسم على الشارت
 */
public interface DrawingObject {
    
    // === الرسم والعرض ===
    void draw(GraphicsContext gc);
    void drawPreview(GraphicsContext gc);
    
    // === التفاعل ===
    boolean hitTest(double x, double y);
    void move(double deltaX);
    
    // === التحديد ===
    boolean isSelected();
    void setSelected(boolean selected);
    
    // === دورة الحياة ===
    boolean isMarkedForDeletion();
    void markForDeletion();
    boolean isDrawingFinished();
    
    // === البيانات ===
    LocalDateTime getAnchorDateTime();
    void updatePositionFromTime(LocalDateTime newTime, double newX);
    DrawingToolType getToolType();
    
    /**
     * Returns the type's display name, for example "Trend Line", or "Unknown" when getToolType
     * returns null.
     */
    default String getType() {
        return getToolType() != null ? getToolType().getDisplayName() : "Unknown";
    }

    /**
     * Returns the current clock time on every call unless overridden, so two calls can give
     * different values.
     */
    default LocalDateTime getCreationTime() {
        return LocalDateTime.now();
    }
    
    // === الأحداث ===
    void onMousePressed(MouseEvent event);
    void onMouseDragged(MouseEvent event);
    void onMouseReleased(MouseEvent event);
    void onDoubleClick(MouseEvent event);
}
