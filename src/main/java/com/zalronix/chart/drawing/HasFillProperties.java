package com.zalronix.chart.drawing;

import javafx.scene.paint.Color;

/**
 * Interface for drawings that have fill properties (color and opacity).
 */
public interface HasFillProperties {
    /**
     * Fill color of the drawing.
     */
    Color getFillColor();
    void setFillColor(Color color);
    /**
     * Fill opacity, kept separately from the color.
     */
    double getFillOpacity();
    void setFillOpacity(double opacity);
}
