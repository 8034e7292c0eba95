package com.zalronix.chart.indicator;

/**
 * Стиль лінії
 */
public enum LineStyle {
    /**
     * Each constant names one way of drawing an indicator level line.
     */
    SOLID,   // Суцільна лінія
    DASH,    // Пунктирна лінія
    DOT      // Крапкова лінія
}
