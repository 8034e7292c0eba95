package com.zalronix.chart.drawing;

/**
 * Enum for different line styles in drawing tools
 */
public enum LineStyle {
    /**
     * Each tool applies the chosen style through applyLineStyle.
     */
    SOLID,      // Normal solid line
    DASHED,     // Dashed line (--------)
    DOTTED      // Dotted line (........)
}
