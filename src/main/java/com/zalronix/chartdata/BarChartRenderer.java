/*
 * Draws OHLC bars as a vertical high-low line with a short open tick to the left and a close tick
 * to the right. It has two entry points. renderRange draws a slice of a list onto a context the
 * caller passes in. render hands off to drawBars, which draws a whole list onto the context given
 * to the constructor, using originY as the top edge. Both paths clip to the plot rectangle inside
 * a save/restore pair, and both share the same tick-width rule and canvas check.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class BarChartRenderer implements ChartRenderer {

    /**
     * The context that drawBars draws on; the render path ignores the context passed to render
     * itself.
     */
    private final GraphicsContext canvasContext;
    private final double originY;

    /**
     * Fraction of a bar's slot taken up by its two ticks together; setBarVisualWidthRatio keeps it
     * within (0, 1].
     */
    private double barWidthRatio = 0.7;
    private Color bullColor = Color.GREEN;
    private Color bearColor = Color.RED;

    public BarChartRenderer(GraphicsContext gc, double originY, double canvasHeight) {
        if (gc == null) {
            throw new IllegalArgumentException("GraphicsContext cannot be null for BarChartRenderer.");
        }
        this.canvasContext = gc;
        this.originY = originY;
    }

    public void setBullColor(Color color) {
        // Passing null restores the green default rather than storing null.
        this.bullColor = color != null ? color : Color.GREEN;
    }

    public void setBearColor(Color color) {
        this.bearColor = color != null ? color : Color.RED;
    }

    public void setBarVisualWidthRatio(double ratio) {
        // A ratio outside (0, 1], or NaN, fails this test, so the previous ratio is kept.
        if (ratio > 0 && ratio <= 1.0) {
            this.barWidthRatio = ratio;
        }
    }

    // ================================================================
    // Renders the bars in [startIndex, endIndex) on the given context
    // ================================================================
    @Override
    public void renderRange(GraphicsContext gc,
                            List<OhlcData> chartData,
                            int startIndex, int endIndex,
                            double width, double height,
                            double minPrice, double maxPrice,
                            double priceRange,
                            int numVisibleBars,
                            double yOffset,
                            double xOffset,
                            Color initialBullColor,
                            Color initialBearColor,
                            Color bodyColor) {

        // Bad input draws nothing and returns before save(), so no save is left without a matching
        // restore.
        if (!isValidCanvas(gc) || chartData == null || chartData.isEmpty() ||
                !Double.isFinite(priceRange) || priceRange <= 0 ||
                width <= 0 || height <= 0) {
            return;
        }

        // The clip and stroke settings are set between save and restore, so they do not carry over
        // to the caller's later drawing.
        gc.save();
        gc.beginPath();
        gc.rect(xOffset, yOffset, width, height);
        gc.clip();

        // Example: height 200 and priceRange 10 give 20 px per price unit. A price 2.5 above
        // minPrice then lands at yOffset + 200 - 50 = yOffset + 150.
        double pixelsPerPrice = height / priceRange;
        // Math.max keeps a zero or negative bar count from dividing by zero.
        double barSpacing = width / Math.max(1, numVisibleBars);
        double bodyW = computeBodyWidth(barSpacing);

        int safeEnd = Math.min(endIndex, chartData.size());
        // Clamping makes a reversed or out-of-bounds range draw nothing instead of failing.
        // Example: start 5, end 3, size 10 gives safeEnd 3, safeStart 3, so no bars are drawn. A
        // start of -2 becomes 0.
        int safeStart = Math.max(0, Math.min(startIndex, safeEnd));
        int barsToRender = Math.max(0, safeEnd - safeStart);

        for (int i = 0; i < barsToRender; i++) {
            int dataIndex = safeStart + i;
            OhlcData bar = chartData.get(dataIndex);

            if (bar == null) continue;

            // Slots are counted from safeStart, so the first drawn bar always sits in slot 0. With
            // barSpacing 10, i = 2 gives x = xOffset + 25.
            double x = xOffset + (i * barSpacing) + (barSpacing / 2.0);

            // Screen Y grows downward, so prices are measured up from the bottom of the area:
            // screenY = yOffset + height - (price - minPrice) * pixelsPerPrice
            double yOpen = yOffset + height - (bar.getOpen() - minPrice) * pixelsPerPrice;
            double yHigh = yOffset + height - (bar.getHigh() - minPrice) * pixelsPerPrice;
            double yLow = yOffset + height - (bar.getLow() - minPrice) * pixelsPerPrice;
            double yClose = yOffset + height - (bar.getClose() - minPrice) * pixelsPerPrice;

            // A bar whose close equals its open counts as bullish.
            Color barColor = (bar.getClose() >= bar.getOpen()) ? initialBullColor : initialBearColor;
            // A null colour parameter falls back to the colours set through the setters.
            if (barColor == null) {
                barColor = (bar.getClose() >= bar.getOpen()) ? bullColor : bearColor;
            }

            gc.setStroke(barColor);
            gc.setLineWidth(1.0);

            // Draw vertical high-low line
            gc.strokeLine(x, yHigh, x, yLow);

            // Draw open tick (left)
            gc.strokeLine(x - (bodyW / 2.0), yOpen, x, yOpen);

            // Draw close tick (right)
            gc.strokeLine(x, yClose, x + (bodyW / 2.0), yClose);
        }

        gc.restore();
    }

    // ================================================================
    // Renders all given bars on the renderer's own context
    // ================================================================
    @Override
    public void render(GraphicsContext gc,
                       List<OhlcData> visibleChartData,
                       double minPriceVisible,
                       double priceVisibleRange,
                       double availableChartWidth,
                       double actualContentHeight,
                       double horizontalPadding) {
        drawBars(visibleChartData,
                minPriceVisible,
                priceVisibleRange,
                availableChartWidth,
                actualContentHeight,
                horizontalPadding);
    }

    // ================================================================
    // 🔧 INTERNAL METHODS
    // ================================================================

    private void drawBars(List<OhlcData> data,
                          double minPrice,
                          double priceRange,
                          double width,
                          double height,
                          double xOffset) {

        if (!isValidCanvas(canvasContext) || data == null || data.isEmpty() ||
                !Double.isFinite(priceRange) || priceRange <= 0 ||
                width <= 0 || height <= 0) {
            return;
        }

        canvasContext.save();
        canvasContext.beginPath();
        // The clip area and all y values are measured from the constructor's originY, unlike
        // renderRange, which uses yOffset.
        canvasContext.rect(xOffset, originY, width, height);  // Use originY as the top edge
        canvasContext.clip();

        double pixelsPerPrice = height / priceRange;
        // The width is split evenly across every entry in the list, including null entries that
        // are skipped when drawing.
        double barW = computeSlotWidth(width, data.size());
        double bodyW = computeBodyWidth(barW);

        for (int i = 0; i < data.size(); i++) {
            OhlcData bar = data.get(i);
            if (bar == null) continue;

            double x = xOffset + (i * barW) + barW / 2;
            double yOpen = originY + height - (bar.getOpen() - minPrice) * pixelsPerPrice;
            double yHigh = originY + height - (bar.getHigh() - minPrice) * pixelsPerPrice;
            double yLow = originY + height - (bar.getLow() - minPrice) * pixelsPerPrice;
            double yClose = originY + height - (bar.getClose() - minPrice) * pixelsPerPrice;

            Color barColor = (bar.getClose() >= bar.getOpen()) ? bullColor : bearColor;
            canvasContext.setStroke(barColor);
            canvasContext.setLineWidth(1.0);

            canvasContext.strokeLine(x, yHigh, x, yLow);
            canvasContext.strokeLine(x - (bodyW / 2), yOpen, x, yOpen);
            canvasContext.strokeLine(x, yClose, x + (bodyW / 2), yClose);
        }

        canvasContext.restore();
    }

    private double computeSlotWidth(double availableWidth, int dataSize) {
        if (dataSize <= 0) return Math.max(1, availableWidth);
        return availableWidth / dataSize;
    }

    private double computeBodyWidth(double slotWidth) {
        // The tick width is capped at 80% of the slot and never falls below 1 px. With slot 10:
        // ratio 0.7 gives 7, and ratio 1.0 gives min(10, 8) = 8. A 1 px slot gives max(1, 0.7) =
        // 1.
        return Math.max(1, Math.min(slotWidth * barWidthRatio, slotWidth * 0.80));
    }

    private boolean isValidCanvas(GraphicsContext gc) {
        // A canvas with zero width or height is treated as invalid, so both render paths draw
        // nothing on it.
        return gc != null && gc.getCanvas() != null &&
                gc.getCanvas().getWidth() > 0 && gc.getCanvas().getHeight() > 0;
    }
}
