/*
 * Holds the colour and line-width settings for a chart as mutable fields, starting from the dark
 * palette. applyTemplate overwrites every colour at once with one of four named palettes. Line
 * widths keep their initial values because no template or setter touches them. Getters expose
 * every setting, while setters exist for only five colours, so the remaining colours change only
 * through a template. The static helpers derive new colours from a given one without touching any
 * stored field.
 */
package com.zalronix.chart.controller;

import javafx.scene.paint.Color;

public class ChartConfiguration {
    
    // Color themes
    private Color backgroundColor = Color.rgb(28, 28, 30);
    /**
     * The initial values match applyDarkTemplate field for field, so a new instance already shows
     * the dark theme.
     */
    private Color gridColor = Color.rgb(60, 60, 60);
    private Color borderColor = Color.rgb(100, 100, 100);
    private Color bullCandleColor = Color.rgb(76, 175, 80);
    private Color bearCandleColor = Color.rgb(244, 67, 54);
    private Color wickColor = Color.rgb(200, 200, 200);
    private Color barUpColor = Color.rgb(76, 175, 80);
    private Color barDownColor = Color.rgb(244, 67, 54);
    private Color lineGraphColor = Color.rgb(33, 150, 243);
    /**
     * Volume bars reuse the candle colours at 60% opacity.
     */
    private Color bullVolumeColor = Color.rgb(76, 175, 80, 0.6);
    private Color bearVolumeColor = Color.rgb(244, 67, 54, 0.6);
    /**
     * In every palette the ask line takes the bearish colour and the bid line the bullish one.
     */
    private Color askLineColor = Color.rgb(244, 67, 54);
    private Color bidLineColor = Color.rgb(76, 175, 80);
    /**
     * These widths, like the three below, keep their initial values, since no template or setter
     * changes them.
     */
    private double askLineWidth = 1.5;
    private double bidLineWidth = 1.5;
    private Color textColor = Color.WHITE;
    private Color textSecondaryColor = Color.rgb(170, 170, 170);
    private Color priceTextColor = Color.WHITE;
    private Color indicatorLineColor = Color.rgb(255, 193, 7);
    private Color indicatorFillColor = Color.rgb(255, 193, 7, 0.3);
    
    // Line widths
    private double gridLineWidth = 0.5;
    private double candleOutlineWidth = 1.0;
    private double indicatorLineWidth = 2.0;
    
    /**
     * Apply predefined theme template
     */
    public void applyTemplate(String templateName) {
        // Matching ignores case through toLowerCase, so "Dark" and "DARK" both select the dark
        // palette; a null name throws NullPointerException.
        switch (templateName.toLowerCase()) {
            case "dark":
                applyDarkTemplate();
                break;
            case "light":
                applyLightTemplate();
                break;
            case "blue":
                applyBlueTemplate();
                break;
            case "classic":
                applyClassicTemplate();
                break;
            // Any unrecognised name falls back to the dark palette rather than failing.
            default:
                applyDarkTemplate();
                break;
        }
    }
    
    /**
     * Writes the same values as the field initialisers, so switching back to "dark" restores the
     * starting colours, including any changed through the setters.
     */
    private void applyDarkTemplate() {
        backgroundColor = Color.rgb(28, 28, 30);
        gridColor = Color.rgb(60, 60, 60);
        borderColor = Color.rgb(100, 100, 100);
        
        bullCandleColor = Color.rgb(76, 175, 80);
        bearCandleColor = Color.rgb(244, 67, 54);
        wickColor = Color.rgb(200, 200, 200);
        
        barUpColor = Color.rgb(76, 175, 80);
        barDownColor = Color.rgb(244, 67, 54);
        
        lineGraphColor = Color.rgb(33, 150, 243);
        
        bullVolumeColor = Color.rgb(76, 175, 80, 0.6);
        bearVolumeColor = Color.rgb(244, 67, 54, 0.6);
        
        askLineColor = Color.rgb(244, 67, 54);
        bidLineColor = Color.rgb(76, 175, 80);
        
        textColor = Color.WHITE;
        textSecondaryColor = Color.rgb(170, 170, 170);
        priceTextColor = Color.WHITE;
        
        indicatorLineColor = Color.rgb(255, 193, 7);
        indicatorFillColor = Color.rgb(255, 193, 7, 0.3);
    }
    
    /**
     * Swaps to a white background with black text and darker candle, wick and indicator colours
     * that contrast with the light background.
     */
    private void applyLightTemplate() {
        backgroundColor = Color.rgb(255, 255, 255);
        gridColor = Color.rgb(220, 220, 220);
        borderColor = Color.rgb(180, 180, 180);
        
        bullCandleColor = Color.rgb(34, 139, 34);
        bearCandleColor = Color.rgb(220, 20, 60);
        wickColor = Color.rgb(100, 100, 100);
        
        barUpColor = Color.rgb(34, 139, 34);
        barDownColor = Color.rgb(220, 20, 60);
        
        lineGraphColor = Color.rgb(30, 144, 255);
        
        bullVolumeColor = Color.rgb(34, 139, 34, 0.6);
        bearVolumeColor = Color.rgb(220, 20, 60, 0.6);
        
        askLineColor = Color.rgb(220, 20, 60);
        bidLineColor = Color.rgb(34, 139, 34);
        
        textColor = Color.BLACK;
        textSecondaryColor = Color.rgb(100, 100, 100);
        priceTextColor = Color.BLACK;
        
        indicatorLineColor = Color.rgb(255, 140, 0);
        indicatorFillColor = Color.rgb(255, 140, 0, 0.3);
    }
    
    /**
     * Keeps a dark navy background but uses light blue for bullish elements and a softer red for
     * bearish ones.
     */
    private void applyBlueTemplate() {
        backgroundColor = Color.rgb(15, 25, 35);
        gridColor = Color.rgb(40, 60, 80);
        borderColor = Color.rgb(70, 90, 110);
        
        bullCandleColor = Color.rgb(64, 196, 255);
        bearCandleColor = Color.rgb(255, 82, 82);
        wickColor = Color.rgb(180, 200, 220);
        
        barUpColor = Color.rgb(64, 196, 255);
        barDownColor = Color.rgb(255, 82, 82);
        
        lineGraphColor = Color.rgb(100, 181, 246);
        
        bullVolumeColor = Color.rgb(64, 196, 255, 0.6);
        bearVolumeColor = Color.rgb(255, 82, 82, 0.6);
        
        askLineColor = Color.rgb(255, 82, 82);
        bidLineColor = Color.rgb(64, 196, 255);
        
        textColor = Color.rgb(220, 240, 255);
        textSecondaryColor = Color.rgb(150, 170, 190);
        priceTextColor = Color.rgb(220, 240, 255);
        
        indicatorLineColor = Color.rgb(255, 213, 79);
        indicatorFillColor = Color.rgb(255, 213, 79, 0.3);
    }
    
    /**
     * Uses pure black, pure green, pure red and yellow, with a white wick and white text.
     */
    private void applyClassicTemplate() {
        backgroundColor = Color.rgb(0, 0, 0);
        gridColor = Color.rgb(80, 80, 80);
        borderColor = Color.rgb(128, 128, 128);
        
        bullCandleColor = Color.rgb(0, 255, 0);
        bearCandleColor = Color.rgb(255, 0, 0);
        wickColor = Color.rgb(255, 255, 255);
        
        barUpColor = Color.rgb(0, 255, 0);
        barDownColor = Color.rgb(255, 0, 0);
        
        lineGraphColor = Color.rgb(255, 255, 0);
        
        bullVolumeColor = Color.rgb(0, 255, 0, 0.6);
        bearVolumeColor = Color.rgb(255, 0, 0, 0.6);
        
        askLineColor = Color.rgb(255, 0, 0);
        bidLineColor = Color.rgb(0, 255, 0);
        
        textColor = Color.WHITE;
        textSecondaryColor = Color.rgb(192, 192, 192);
        priceTextColor = Color.WHITE;
        
        indicatorLineColor = Color.rgb(255, 255, 0);
        indicatorFillColor = Color.rgb(255, 255, 0, 0.3);
    }
    
    // Getters
    public Color getBackgroundColor() { return backgroundColor; }
    public Color getGridColor() { return gridColor; }
    public Color getBorderColor() { return borderColor; }
    public Color getBullCandleColor() { return bullCandleColor; }
    public Color getBearCandleColor() { return bearCandleColor; }
    public Color getWickColor() { return wickColor; }
    public Color getBarUpColor() { return barUpColor; }
    public Color getBarDownColor() { return barDownColor; }
    public Color getLineGraphColor() { return lineGraphColor; }
    public Color getBullVolumeColor() { return bullVolumeColor; }
    public Color getBearVolumeColor() { return bearVolumeColor; }
    public Color getAskLineColor() { return askLineColor; }
    public Color getBidLineColor() { return bidLineColor; }
    public double getAskLineWidth() { return askLineWidth; }
    public double getBidLineWidth() { return bidLineWidth; }
    public Color getTextColor() { return textColor; }
    public Color getTextSecondaryColor() { return textSecondaryColor; }
    public Color getPriceTextColor() { return priceTextColor; }
    public Color getIndicatorLineColor() { return indicatorLineColor; }
    public Color getIndicatorFillColor() { return indicatorFillColor; }
    public double getGridLineWidth() { return gridLineWidth; }
    public double getCandleOutlineWidth() { return candleOutlineWidth; }
    public double getIndicatorLineWidth() { return indicatorLineWidth; }
    
    // Setters
    public void setBackgroundColor(Color color) { this.backgroundColor = color; }
    /**
     * A null argument is stored unchanged; getConfigInfo then throws if the background, bull or
     * bear colour is null.
     */
    public void setGridColor(Color color) { this.gridColor = color; }
    public void setBullCandleColor(Color color) { this.bullCandleColor = color; }
    public void setBearCandleColor(Color color) { this.bearCandleColor = color; }
    public void setLineGraphColor(Color color) { this.lineGraphColor = color; }
    
    // Utility methods
    public static Color withOpacity(Color color, double opacity) {
        // Keeps the RGB components and replaces alpha outright, so withOpacity(red, 0.3) gives red
        // at 30% whatever its previous alpha was.
        return Color.color(color.getRed(), color.getGreen(), color.getBlue(), opacity);
    }
    
    public static Color brighten(Color color, double factor) {
        // Applies JavaFX's fixed brighter() step first, then multiplies brightness by factor, so a
        // factor of 1.0 gives just brighter() and larger factors lighten further.
        return color.brighter().deriveColor(0, 1, factor, 1);
    }
    
    public static Color darken(Color color, double factor) {
        // Applies darker() first, then multiplies brightness by 1/factor: factor 2 halves the
        // brightness of the already darkened colour, and 1.0 gives just darker().
        return color.darker().deriveColor(0, 1, 1 / factor, 1);
    }
    
    public String getConfigInfo() {
        // Color.toString prints hex with alpha, so the default background rgb(28, 28, 30) appears
        // as 0x1c1c1eff.
        return String.format(
            "Background: %s, Bull: %s, Bear: %s",
            backgroundColor.toString(),
            bullCandleColor.toString(),
            bearCandleColor.toString()
        );
    }
}
