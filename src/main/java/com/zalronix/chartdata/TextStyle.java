/*
 * Pairs a font family name with a size, both fixed at construction. DEFAULT supplies a shared
 * fallback style for callers.
 */
package com.zalronix.chartdata;

public class TextStyle {

    private String fontFamily;
    private double fontSize;

    public TextStyle(String fontFamily, double fontSize) {
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public double getFontSize() {
        return fontSize;
    }

    public static final TextStyle DEFAULT = new TextStyle("Arial", 12);
}
