package com.zalronix.chart.drawing;

import javafx.scene.paint.Color;

/**
 * Style properties that a properties dialog can read and change on a drawing.
 */
public interface EditableDrawingTool {

    /**
     * Returns the current color of the drawing.
     * @return The Color of the drawing.
     */
    Color getColor();

    /**
     * Sets the color for the drawing.
     * @param color The new Color to apply.
     */
    void setColor(Color color);

    /**
     * Returns the current opacity of the drawing.
     * @return A value from 0.0 (fully transparent) to 1.0 (fully opaque).
     */
    double getOpacity();

    /**
     * Sets the opacity for the drawing.
     * @param opacity The new opacity value.
     */
    void setOpacity(double opacity);

    /**
     * Returns the current width of the drawing's stroke.
     * @return The stroke width in pixels.
     */
    double getStrokeWidth();

    /**
     * Sets the stroke width for the drawing.
     * @param width The new width in pixels.
     */
    void setStrokeWidth(double width);

    /**
     * Returns the current style of the drawn line.
     * @return The LineStyle enum value.
     */
    LineStyle getLineStyle();

    /**
     * Sets the style for the drawn line (e.g., solid, dashed).
     * @param style The new LineStyle to apply.
     */
    void setLineStyle(LineStyle style);
}
