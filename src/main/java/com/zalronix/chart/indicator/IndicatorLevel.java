package com.zalronix.chart.indicator;

import javafx.scene.paint.Color;

/**
 * Клас для зберігання рівнів індикатора
 */
public class IndicatorLevel {
    private double value;      // Значення рівня
    private Color color;       // Колір рівня
    private LineStyle style;   // Стиль лінії
    private int width;         // Товщина лінії
    
    /**
     * Конструктор
     */
    public IndicatorLevel(double value, Color color, LineStyle style, int width) {
        this.value = value;
        this.color = color;
        this.style = style;
        this.width = width;
    }
    
    /**
     * Отримати значення рівня
     */
    public double getValue() {
        return value;
    }
    
    /**
     * Отримати колір рівня
     */
    public Color getColor() {
        return color;
    }
    
    /**
     * Отримати стиль лінії
     */
    public LineStyle getStyle() {
        return style;
    }
    
    /**
     * Отримати товщину лінії
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * Встановити значення рівня
     */
    public void setValue(double value) {
        this.value = value;
    }
    
    /**
     * Встановити колір рівня
     */
    public void setColor(Color color) {
        this.color = color;
    }
    
    /**
     * Встановити стиль лінії
     */
    public void setStyle(LineStyle style) {
        this.style = style;
    }
    
    /**
     * Встановити товщину лінії
     */
    public void setWidth(int width) {
        this.width = width;
    }
}
