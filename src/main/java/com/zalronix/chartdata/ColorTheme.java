/*
 * Holds an eight-colour palette for chart and panel drawing as public final fields, with two
 * ready-made palettes, DARK and LIGHT, each built once when the class loads from hex strings.
 * Callers read the fields directly. A theme cannot change after it is built, so a different look
 * needs a new instance.
 */
package com.zalronix.chartdata;

import javafx.scene.paint.Color;

public class ColorTheme {

    public final Color backgroundColor;
    public final Color textColor;
    public final Color panelColor;
    public final Color deepBackgroundColor;
    public final Color borderColor;
    public final Color bullishColor;
    public final Color bearishColor;
    public final Color axisColor;

    /**
     * All eight parameters share the type Color, so the compiler cannot catch a swapped order. The
     * presets below follow exactly this order, and any reorder here must be repeated there. Null
     * arguments are stored as given.
     */
    public ColorTheme(Color backgroundColor, Color textColor, Color panelColor, Color deepBackgroundColor, Color borderColor, Color bullishColor, Color bearishColor, Color axisColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.panelColor = panelColor;
        this.deepBackgroundColor = deepBackgroundColor;
        this.borderColor = borderColor;
        this.bullishColor = bullishColor;
        this.bearishColor = bearishColor;
        this.axisColor = axisColor;
    }

    // DARK Theme
    public static final ColorTheme DARK = new ColorTheme(
            Color.web("#2c2f33"), // backgroundColor
            Color.web("#e0e0e0"), // textColor
            Color.web("#36393f"), // panelColor
            Color.web("#1e2124"), // deepBackgroundColor
            Color.web("#444444"), // borderColor
            Color.web("#00c476"), // bullishColor
            Color.web("#ff3b3b"), // bearishColor
            Color.web("#a0a0a0") // axisColor
    );

    // LIGHT Theme
    public static final ColorTheme LIGHT = new ColorTheme(
            Color.web("#f5f5f5"), // backgroundColor
            Color.web("#333333"), // textColor
            Color.web("#e0e0e0"), // panelColor
            Color.web("#ffffff"), // deepBackgroundColor
            Color.web("#cccccc"), // borderColor
            Color.web("#2ecc71"), // bullishColor
            Color.web("#e74c3c"), // bearishColor
            Color.web("#808080") // axisColor
    );

}
