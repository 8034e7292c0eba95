/*
 * Lists each kind of chart drawing tool with a readable display name; NONE means no tool is
 * active.
 */
package com.zalronix.chart.drawing;

public enum DrawingToolType {

    NONE("None"),
    VERTICAL_LINE("Vertical Line"),
    HORIZONTAL_LINE("Horizontal Line"),
    TREND_LINE("Trend Line"),
    ANGLE_LINE("Angle Line"),
    CYCLE_LINES("Cycle Lines"),

    // Channels
    EQUIDISTANT_CHANNEL("Equidistant Channel"),
    STANDARD_DEVIATION_CHANNEL("Standard Deviation Channel"),
    REGRESSION_CHANNEL("Regression Channel"),

    // Fibonacci
    FIBONACCI_RETRACEMENT("Fibonacci Retracement"),
    FIBONACCI_FAN("Fibonacci Fan"),
    FIBONACCI_ARC("Fibonacci Arc"),
    FIBONACCI_EXPANSION("Fibonacci Expansion"),
    FIBONACCI_TIME_ZONES("Fibonacci Time Zones"),

    // Gann
    GANN_LINE("Gann Line"),
    GANN_GRID("Gann Grid"),

    // Shapes
    RECTANGLE("Rectangle"),
    SQUARE("Square"),
    ELLIPSE("Ellipse"),
    CIRCLE("Circle"),
    TRIANGLE("Triangle"),

    // Annotations
    ARROW("Arrow"),
    TEXT_LABEL("Text Label")
    ;

    /**
     * DrawingManager.activateDrawingTool lowercases this name and removes whitespace to build its
     * factory key, so "Fibonacci Retracement" becomes "fibonacciretracement"; renaming a value can
     * break that lookup.
     */
    private final String displayName;

    DrawingToolType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
