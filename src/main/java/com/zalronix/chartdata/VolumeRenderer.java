package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.text.DecimalFormat;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Dedicated renderer for drawing the Volume Bars area at the bottom of the chart.
 */
public class VolumeRenderer {

    // --- Private Fields ---
    private GraphicsContext gc;
    private double panelLeft;
    private double panelHeight;
    private Color bullColor = Color.rgb(0, 100, 0, 0.6);
    private Color bearColor = Color.rgb(139, 0, 0, 0.6);
    private Color neutralColor = Color.rgb(128, 128, 128, 0.6);
    private boolean isVisible = true;


    /**
     * panelTopY is not kept; vertical placement comes from the y passed to each draw call.
     */
    public VolumeRenderer(GraphicsContext gc, double panelLeft, double panelTopY, double panelHeight) {
        if (gc == null) {
            throw new IllegalArgumentException("GraphicsContext cannot be null for VolumeRenderer.");
        }
        this.gc = gc;
        this.panelLeft = panelLeft;
        this.panelHeight = panelHeight;
    }

    // --- Setters for Colors and State ---
    public void setVolumeBullColor(Color color) { if (color != null) this.bullColor = color; }
    public void setVolumeBearColor(Color color) { if (color != null) this.bearColor = color; }
    public void setVolumeColor(Color color) { if (color != null) this.neutralColor = color; }
    public void setBullColor(Color color) { setVolumeBullColor(color); } // Alias
    public void setBearColor(Color color) { setVolumeBearColor(color); } // Alias
    /**
     * Despite its name this sets the neutral bar color, not a border.
     */
    public void setBorderColor(Color color) { if (color != null) this.neutralColor = color; } // Alias for neutralColor


    public void setIsVisible(boolean visible) { this.isVisible = visible; }
    public boolean getIsVisible() { return this.isVisible; }

    /**
     * Draws the volume bars for the relevant window of candles.
     * The GraphicsContext should be pre-cleared by the caller if needed.
     *
     * @param gcDrawingContext The GraphicsContext to draw on; it also becomes this renderer's context.
     * @param visibleCandles The list of candles (already sliced).
     * @param startIndex The starting index of the currently visible/relevant part of 'candles' list.
     * @param endIndex The ending index (exclusive) of the currently visible/relevant part.
     * @param totalCanvasWidth The full width of the chart canvas where volume is to be drawn.
     * @param vPanelTopY The Y-coordinate of the top of the volume panel.
     * @param panelHeight The height of the volume panel.
     * @param currentChartCandleSpacing The number of slots the canvas width is divided into.
     * @param defaultBullColor Fallback bull color.
     * @param defaultBearColor Fallback bear color.
     * @param defaultNeutralColor Fallback neutral color.
     * @param priceFormat DecimalFormat (not used here).
     */
    public void draw(GraphicsContext gcDrawingContext, List<OhlcData> visibleCandles, int startIndex, int endIndex,
                     double totalCanvasWidth, double vPanelTopY, double panelHeight,
                     int currentChartCandleSpacing,
                     Color defaultBullColor, Color defaultBearColor, Color defaultNeutralColor,
                     DecimalFormat priceFormat) {

        // A hidden renderer, unusable context, empty list or non-positive size draws nothing and
        // leaves colors and context unchanged.
        if (!isVisible || !isValid(gcDrawingContext) || visibleCandles == null || visibleCandles.isEmpty() || panelHeight <= 0 || totalCanvasWidth <= 0) {
            return;
        }
        // From here on the passed context replaces the stored one, so later drawBars calls draw
        // there too.
        this.gc = gcDrawingContext;

        // Non-null fallback colors are stored permanently and affect later drawBars calls.
        this.bullColor = defaultBullColor != null ? defaultBullColor : this.bullColor;
        this.bearColor = defaultBearColor != null ? defaultBearColor : this.bearColor;
        this.neutralColor = defaultNeutralColor != null ? defaultNeutralColor : this.neutralColor;

        double maxVolume = 0;
        for (OhlcData candle : visibleCandles) {
            if (candle != null) {
                maxVolume = Math.max(maxVolume, candle.getVolume());
            }
        }
        // All-zero volume would divide by zero in the bar height, so nothing is drawn.
        if (maxVolume <= 0) return;

        // Canvas width split into currentChartCandleSpacing slots, at least one; e.g. 600 / 100
        // gives slots of 6 px and bars of 3.6 px.
        double slotWidth = totalCanvasWidth / Math.max(1, currentChartCandleSpacing);
        // Bars are never narrower than 2 px, even in very thin slots.
        double barWidth = Math.max(2, slotWidth * 0.6);
        double contentWidth = visibleCandles.size() * slotWidth;
        // Bars are right-aligned with a 5 px right margin; when they overflow, the clamp below
        // pins the first bar to panelLeft and the rest run past the right edge.
        double offsetX = this.panelLeft + totalCanvasWidth - contentWidth - 5; // Căn phải, cách lề phải 5px
        offsetX = Math.max(this.panelLeft, offsetX); // Không lấn vào panelLeft gốc của renderer

        for (int i = 0; i < visibleCandles.size(); i++) {
            OhlcData candle = visibleCandles.get(i);
            if (candle == null) continue;

            double x = offsetX + i * slotWidth;
            // Height is linear in volume with the largest visible volume filling the panel.
            double barHeight = (candle.getVolume() / maxVolume) * panelHeight;
            double y = vPanelTopY + panelHeight - barHeight; // Sử dụng vPanelTopY

            Color bodyColor = this.neutralColor;
            // Close equal to open uses the neutral color.
            if (candle.getClose() > candle.getOpen()) {
                bodyColor = this.bullColor;
            } else if (candle.getClose() < candle.getOpen()) {
                bodyColor = this.bearColor;
            }
            gcDrawingContext.setFill(bodyColor);
            gcDrawingContext.fillRect(x + (slotWidth - barWidth) / 2.0, y, barWidth, barHeight);
        }
    }

    /**
     * Uses the stored context and colors; candleSpacing is not used.
     */
    public void drawBars(List<OhlcData> candlesToDraw, double currentPanelLeft, double currentPanelWidth,
                         double vTopY, double currentPanelHeight, double candleSpacing) {
        if (!isVisible || !isValid(this.gc) || candlesToDraw == null || candlesToDraw.isEmpty() || currentPanelWidth <= 0 || currentPanelHeight <=0) return;
        GraphicsContext effectiveGc = this.gc; // Luôn dùng field gc cho đường overload này

        double maxVolume = 0;
        for (OhlcData candle : candlesToDraw) {
            if (candle != null) maxVolume = Math.max(maxVolume, candle.getVolume());
        }
        if (maxVolume <= 0) return;

        // Width divided evenly among the given candles, so the bars always fill the panel less the
        // margin.
        double barUnitWidth = currentPanelWidth / candlesToDraw.size();
        double barDrawWidth = Math.max(2, barUnitWidth * 0.6);
        // Content width equals the panel width here, so this always lands on currentPanelLeft.
        double startX = Math.max(currentPanelLeft, currentPanelLeft + currentPanelWidth - (candlesToDraw.size() * barUnitWidth) - 5);

        for (int i = 0; i < candlesToDraw.size(); i++) {
            OhlcData barData = candlesToDraw.get(i);
            if (barData == null) continue;

            double x = startX + i * barUnitWidth;
            double barDrawHeight = (barData.getVolume() / maxVolume) * currentPanelHeight;
            double y = vTopY + currentPanelHeight - barDrawHeight; // Sử dụng vTopY

            Color barColor = neutralColor;
            if (barData.getClose() > barData.getOpen()) barColor = bullColor;
            else if (barData.getClose() < barData.getOpen()) barColor = bearColor;
            effectiveGc.setFill(barColor);
            effectiveGc.fillRect(x + (barUnitWidth - barDrawWidth)/2.0, y, barDrawWidth, barDrawHeight);
        }
    }

    /**
     * A context whose canvas has zero width or height counts as unusable.
     */
    private boolean isValid(GraphicsContext gcParam) {
        return gcParam != null && gcParam.getCanvas() != null && gcParam.getCanvas().getWidth() > 0 && gcParam.getCanvas().getHeight() > 0;
    }
}
