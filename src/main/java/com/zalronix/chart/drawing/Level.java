package com.zalronix.chart.drawing;

import javafx.scene.paint.Color;

/**
 * One level row of a level-based drawing (Fibonacci and expansion tools, HasLevels): its ratio,
 * colour, fill opacity, label, visibility and line style.
 */
public class Level {
    private double value;
    private Color color;
    private double opacity;
    private String label;
    private boolean visible;
    private LineStyle lineStyle;

    public Level(double value, Color color, double opacity, String label, boolean visible, LineStyle lineStyle) {
        this.value = value;
        this.color = color;
        this.opacity = opacity;
        this.label = label;
        this.visible = visible;
        this.lineStyle = lineStyle;
    }

    public double getValue() { return value; }
    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }
    public double getOpacity() { return opacity; }
    public String getLabel() { return label; }
    public boolean isVisible() { return visible; }
    public LineStyle getLineStyle() { return lineStyle; }
}
