package com.zalronix.chart.drawing;

import javafx.scene.paint.Color;

/**
 * Interface for drawings that have basic line properties.
 * Implemented by drawings that use color, stroke width, and line style.
 */
public interface HasLineProperties {
    /**
     * Main stroke color.
     */
    Color getColor();
    void setColor(Color color);

    /**
     * Stroke width of the drawing's lines.
     */
    double getStrokeWidth();
    void setStrokeWidth(double strokeWidth);

    /**
     * Dash pattern used to stroke the lines.
     */
    LineStyle getLineStyle();
    void setLineStyle(LineStyle lineStyle);
}
