/*
 * Draws closing prices as one connected polyline, clipped to the chart area. Each point sits at
 * the centre of its slot and is scaled vertically the same way as in the candlestick renderer.
 * render draws with the constructor's context and top, and treats its chartRight argument as a
 * width for both the clip and the slot size. renderRange draws into the context it is passed and
 * places the slice from the left using step slots. The stroke colour and width always come from
 * the fields.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class LineChartRenderer implements ChartRenderer {

    private final GraphicsContext graphicsContext;
    private final double top;

    private Color lineColor = Color.DODGERBLUE;
    private double lineWidth = 1.5;

    public LineChartRenderer(GraphicsContext gc, double top, double bottom) {
        // The context is checked here, because render draws through this stored context rather
        // than its gc argument.
        if (gc == null) {
            throw new IllegalArgumentException("GraphicsContext cannot be null for LineChartRenderer.");
        }
        this.graphicsContext = gc;
        this.top = top;
    }

    /**
     * A null colour or a non-positive width is ignored and the current value is kept.
     */
    public void setLineColor(Color c) { if (c != null) this.lineColor = c; }
    public void setLineWidth(double w) { if (w > 0) this.lineWidth = w; }

    @Override
    public void render(GraphicsContext gc, List<OhlcData> data, double minPrice, double maxPrice, double chartLeft, double chartRight, double chartHeight) {
        drawLine(data, minPrice, maxPrice, chartLeft, chartRight, chartHeight);
    }

    @Override
    public void renderRange(GraphicsContext gc, List<OhlcData> data, int startIdx, int endIdx, double chartWidth, double chartHeight, double minPrice, double maxPrice, double priceRange, int step, double yOffset, double startX, Color bullColor, Color bearColor, Color wickColor) {
        if (!isCanvasReady(gc) || data == null || data.isEmpty()) return;
        if (!Double.isFinite(priceRange) || priceRange <= 0 || chartWidth <= 0 || chartHeight <= 0) return;

        gc.save();
        gc.beginPath();
        gc.rect(startX, yOffset, chartWidth, chartHeight);
        gc.clip();
        // A fresh path is started after clipping; without it the clip rectangle would stay in the
        // path and be stroked with the line.
        gc.beginPath();

        double scaleY = chartHeight / priceRange;
        // Slots are laid out from startX, left-aligned. Example: chartWidth 500 and step 100 give
        // 5 px slots, so point i sits at startX + 5i + 2.5.
        double slotWidth = chartWidth / Math.max(1, step);

        int safeEnd = Math.min(endIdx, data.size());
        int safeStart = Math.max(0, Math.min(startIdx, safeEnd));
        int sliceLen = Math.max(0, safeEnd - safeStart);
        // Because save and clip have already been done, an empty slice must still restore before
        // returning.
        if (sliceLen <= 0) {
            gc.restore();
            return;
        }

        gc.setStroke(lineColor);
        gc.setLineWidth(lineWidth);

        for (int i = 0; i < sliceLen; i++) {
            OhlcData c = data.get(safeStart + i);
            // A null entry leaves no point, so the line joins its neighbours directly.
            if (c == null) continue;

            double x = startX + (i * slotWidth) + (slotWidth / 2.0);
            double closeY = yOffset + chartHeight - ((c.getClose() - minPrice) * scaleY);

            // Only index 0 starts a new subpath; every later point extends the same polyline,
            // which is stroked once after the loop.
            if (i == 0) gc.moveTo(x, closeY);
            else gc.lineTo(x, closeY);
        }

        gc.stroke();
        gc.restore();
    }

    private void drawLine(List<OhlcData> data, double minPrice, double maxPrice, double chartLeft, double chartRight, double chartHeight) {
        if (!isCanvasReady(graphicsContext) || data == null || data.isEmpty()) return;
        if (!Double.isFinite(maxPrice - minPrice) || maxPrice - minPrice <= 0 || chartRight <= 0 || chartHeight <= 0) return;

        graphicsContext.save();
        graphicsContext.beginPath();
        // chartRight is used as the width of the clip rectangle, not as a right-edge coordinate.
        graphicsContext.rect(chartLeft, top, chartRight, chartHeight);
        graphicsContext.clip();
        graphicsContext.beginPath();

        // Same scaling as the candle renderer: divides by the price range and subtracts minPrice.
        double scaleY = chartHeight / (maxPrice - minPrice);
        // Example: a width of 600 with 120 candles gives 5 px per point.
        double step = chartRight / Math.max(1, data.size());

        graphicsContext.setStroke(lineColor);
        graphicsContext.setLineWidth(lineWidth);

        for (int i = 0; i < data.size(); i++) {
            OhlcData c = data.get(i);
            if (c == null) continue;

            double x = chartLeft + (i * step) + (step / 2.0);
            double closeY = top + chartHeight - ((c.getClose() - minPrice) * scaleY);

            if (i == 0) graphicsContext.moveTo(x, closeY);
            else graphicsContext.lineTo(x, closeY);
        }

        graphicsContext.stroke();
        graphicsContext.restore();
    }

    private boolean isCanvasReady(GraphicsContext gc) {
        return gc != null && gc.getCanvas() != null && gc.getCanvas().getWidth() > 0 && gc.getCanvas().getHeight() > 0;
    }
}
