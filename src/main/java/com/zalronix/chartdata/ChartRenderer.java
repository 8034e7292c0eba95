/*
 * Contract shared by the candlestick and line renderers. render draws a whole OHLC list scaled
 * between minPrice and maxPrice. renderRange draws the index slice [startIdx, endIdx) using an
 * explicit price range, a slot count (step), a vertical offset (yOffset) and optional colours.
 * Implementations read some parameters differently; for example, LineChartRenderer uses render's
 * sixth argument as a width.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public interface ChartRenderer {
    void render(
            GraphicsContext gc,
            List<OhlcData> data,
            double minPrice,
            double maxPrice,
            double startX,
            double chartWidth,
            double chartHeight
    );

    void renderRange(
            GraphicsContext gc,
            List<OhlcData> data,
            int startIdx,
            int endIdx,
            double chartWidth,
            double chartHeight,
            double minPrice,
            double maxPrice,
            double priceRange,
            int step,
            double yOffset,
            double startX,
            Color bullColor,
            Color bearColor,
            Color wickColor
    );
}
