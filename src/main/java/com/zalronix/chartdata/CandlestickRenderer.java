/*
 * Draws OHLC candlesticks into a clipped rectangle of a JavaFX canvas: a wick from high to low, a
 * body between open and close, and an outline. render draws the whole list with the context and
 * top captured by the constructor and the colours held in the fields. renderRange draws an index
 * slice into the context it is passed, uses yOffset as the top, and takes per-call colours that
 * fall back to the fields. Both right-align the candles, share the slot-width and body-width
 * helpers, and wrap the drawing in save/restore so the clip does not outlive the call.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class CandlestickRenderer implements ChartRenderer {

    private final GraphicsContext graphicsContext;
    private final double top;
    private double bodyWidthRatio = 0.7;

    private Color wickColor = Color.GRAY;
    private Color bullColor = Color.LIMEGREEN;
    private Color bearColor = Color.RED;
    private Color borderColor = Color.LIGHTGRAY;

    public CandlestickRenderer(GraphicsContext gc, double top, double bottom) {
        // The context is checked here once, because render draws only through this stored context
        // and not through its gc argument.
        if (gc == null) {
            throw new IllegalArgumentException("GraphicsContext cannot be null for CandleRenderer.");
        }
        this.graphicsContext = gc;
        this.top = top;
    }

    /**
     * Only values in (0, 1] are accepted; any other value leaves the current ratio in place.
     */
    public void setCandleBodyWidthRatio(double ratio) {
        if (ratio > 0.0 && ratio <= 1.0) this.bodyWidthRatio = ratio;
    }

    /**
     * A null colour is ignored and the current colour is kept.
     */
    public void setBullColor(Color c) { if (c != null) this.bullColor = c; }
    public void setBearColor(Color c) { if (c != null) this.bearColor = c; }
    public void setBorderColor(Color c) { if (c != null) this.borderColor = c; }
    public void setWickColor(Color c) { if (c != null) this.wickColor = c; }

    @Override
    public void render(GraphicsContext gc, List<OhlcData> data, double minPrice, double maxPrice, double startX, double chartWidth, double chartHeight) {
        drawCandles(data, minPrice, maxPrice, startX, chartWidth, chartHeight);
    }

    private void drawCandles(List<OhlcData> data, double minPrice, double maxPrice, double startX, double chartWidth, double chartHeight) {
        if (!isCanvasReady(graphicsContext) || data == null || data.isEmpty()) return;
        // The price range must be positive because it is the divisor for scaleY.
        if (!Double.isFinite(maxPrice - minPrice) || maxPrice - minPrice <= 0 || chartWidth <= 0 || chartHeight <= 0) return;

        // The clip rectangle starts at the constructor's top. restore at the end removes it.
        graphicsContext.save();
        graphicsContext.beginPath();
        graphicsContext.rect(startX, top, chartWidth, chartHeight);
        graphicsContext.clip();

        int count = data.size();
        // The scale divides by the price range and offsets subtract minPrice, so with min 90 and
        // max 110 on a 200 px chart a price of 110 lands at the top.
        double scaleY = chartHeight / (maxPrice - minPrice);
        // Example: chartWidth 600 with 20 candles gives slot = 600 × 0.98 / 20 = 29.4, and then
        // body = min(40, 29.4 × 0.95) = 27.93.
        double slot = computeSlotWidth(chartWidth, count);
        double bodyW = computeBodyWidth(slot, count);

        for (int i = 0; i < count; i++) {
            OhlcData c = data.get(i);
            // A null entry is skipped but still takes up its slot, because x is computed from i.
            if (c == null) continue;

            // Right-aligned: the last candle sits at the right edge of the chart
            double x = startX + chartWidth - (count - i) * slot + (slot - bodyW) / 2.0;

            double openY = top + chartHeight - ((c.getOpen() - minPrice) * scaleY);
            double highY = top + chartHeight - ((c.getHigh() - minPrice) * scaleY);
            double lowY = top + chartHeight - ((c.getLow() - minPrice) * scaleY);
            double closeY = top + chartHeight - ((c.getClose() - minPrice) * scaleY);

            // A candle whose close equals its open counts as bullish.
            boolean bull = c.getClose() >= c.getOpen();
            Color bodyColor = bull ? bullColor : bearColor;

            // Wick
            graphicsContext.setStroke(wickColor);
            // The wick is one sixth of the body width, but never thinner than 1 px.
            graphicsContext.setLineWidth(Math.max(1.0, bodyW / 6));
            double wickX = x + (bodyW / 2.0);
            graphicsContext.strokeLine(wickX, highY, wickX, lowY);

            // Body
            graphicsContext.setFill(bodyColor);
            double bodyTop = Math.min(openY, closeY);
            double bodyHeight = Math.abs(openY - closeY);
            // A body whose open and close are almost equal still gets a visible 1.2 px height. Its
            // top stays at the upper price, so it grows downward.
            if (bodyHeight < 1.2) {
                bodyHeight = 1.2;
                bodyTop = Math.min(openY, closeY);
            }
            graphicsContext.fillRect(x, bodyTop, bodyW, bodyHeight);

            // Border
            graphicsContext.setStroke(borderColor);
            // The border width stays between 0.5 and 1.1: a 2 px body gets 0.5, a 4 px body gets
            // 1.0, and a 27.93 px body gets 1.1.
            graphicsContext.setLineWidth(Math.min(1.1, Math.max(0.5, bodyW * 0.25)));
            graphicsContext.strokeRect(x, bodyTop, bodyW, bodyHeight);
        }

        graphicsContext.setLineWidth(1.0);
        // Restoring the state removes the clip set above, so later drawing on this context is not
        // confined to the chart rectangle.
        graphicsContext.restore();
    }

    @Override
    public void renderRange(GraphicsContext gc, List<OhlcData> data, int startIdx, int endIdx, double chartWidth, double chartHeight, double minPrice, double maxPrice, double priceRange, int step, double yOffset, double startX, Color bullColor, Color bearColor, Color wickColor) {
        if (!isCanvasReady(gc) || data == null || data.isEmpty()) return;
        if (!Double.isFinite(priceRange) || priceRange <= 0 || chartWidth <= 0 || chartHeight <= 0) return;

        gc.save();
        gc.beginPath();
        gc.rect(startX, yOffset, chartWidth, chartHeight);
        gc.clip();

        double scaleY = chartHeight / priceRange;
        // Widths come from step rather than from the slice length, so each candle is sized as if
        // step slots existed. A slice shorter than step fills only the rightmost slots. A step of
        // zero or less is treated as 1.
        double slot = computeSlotWidth(chartWidth, Math.max(1, step));
        double bodyW = computeBodyWidth(slot, Math.max(1, step));

        // The indices are clamped to the list. Example: startIdx 90, endIdx 120 and size 100 give
        // a slice of 10. A negative endIdx, or a start at or past the end, gives an empty slice.
        int safeEnd = Math.min(endIdx, data.size());
        int safeStart = Math.max(0, Math.min(startIdx, safeEnd));
        int sliceLen = Math.max(0, safeEnd - safeStart);

        for (int i = 0; i < sliceLen; i++) {
            OhlcData c = data.get(safeStart + i);
            if (c == null) continue;

            // Right-aligned: the last candle of the slice sits at the right edge of the chart
            double x = startX + chartWidth - (sliceLen - i) * slot + (slot - bodyW) / 2.0;

            double openY = yOffset + chartHeight - ((c.getOpen() - minPrice) * scaleY);
            double highY = yOffset + chartHeight - ((c.getHigh() - minPrice) * scaleY);
            double lowY = yOffset + chartHeight - ((c.getLow() - minPrice) * scaleY);
            double closeY = yOffset + chartHeight - ((c.getClose() - minPrice) * scaleY);

            boolean bull = c.getClose() >= c.getOpen();
            Color bodyColor = bull ? (bullColor != null ? bullColor : this.bullColor)
                    : (bearColor != null ? bearColor : this.bearColor);

            // Wick
            gc.setStroke(wickColor != null ? wickColor : this.wickColor);
            gc.setLineWidth(Math.max(1.0, bodyW / 6));
            double wickX = x + (bodyW / 2.0);
            gc.strokeLine(wickX, highY, wickX, lowY);

            // Body
            gc.setFill(bodyColor);
            double bodyTop = Math.min(openY, closeY);
            double bodyHeight = Math.abs(openY - closeY);
            if (bodyHeight < 1.2) {
                bodyHeight = 1.2;
                bodyTop = Math.min(openY, closeY);
            }
            gc.fillRect(x, bodyTop, bodyW, bodyHeight);

            // Border
            gc.setStroke(this.borderColor);
            gc.setLineWidth(Math.min(1.1, Math.max(0.5, bodyW * 0.25)));
            gc.strokeRect(x, bodyTop, bodyW, bodyHeight);
        }

        gc.setLineWidth(1.0);
        gc.restore();
    }

    /**
     * Uses 98% of the width, split evenly between the candles. A count of zero or less returns the
     * whole width, with a minimum of 1.
     */
    private double computeSlotWidth(double chartWidth, int candles) {
        if (candles <= 0) return Math.max(1.0, chartWidth);
        double padding = 0.98;
        return (chartWidth * padding) / candles;
    }

    /**
     * The tiers shrink the body as the count grows, with caps of 40, 25 and 12 px. Above 150
     * candles there is no cap, only a 1.5 px floor. For example, a 1.176 px slot (600 px, 500
     * candles) still gets a 1.5 px body.
     */
    private double computeBodyWidth(double slotWidth, int candles) {
        if (candles <= 30) {
            // ข้อมูลน้อยมาก: bar ใหญ่และชัดเจน
            return Math.min(40.0, slotWidth * 0.95);
        } else if (candles <= 80) {
            // ข้อมูลน้อย: bar ใหญ่พอสมควร
            return Math.min(25.0, slotWidth * 0.85);
        } else if (candles <= 150) {
            // ข้อมูลปานกลาง
            return Math.min(12.0, slotWidth * 0.75);
        } else {
            // ข้อมูลเยอะ: bar เล็ก
            return Math.max(1.5, slotWidth * 0.5);
        }
    }

    private boolean isCanvasReady(GraphicsContext gc) {
        return gc != null && gc.getCanvas() != null && gc.getCanvas().getWidth() > 0 && gc.getCanvas().getHeight() > 0;
    }
}
