/*
 * Draws a background grid: horizontal price lines spread over the height, and vertical time lines
 * placed on candle indices. drawGrid sets the horizontal count at about one line per 30 px. It
 * asks countVerticalLines for the vertical count, which is capped by width and by timeframe and
 * reduced when there are few candles. Of the constructor's arguments, only top affects drawing.
 * Nothing is drawn when the grid is hidden, the canvas has no size, or the height or width is not
 * positive.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class GridRenderer {

    private final double top;
    private final double bottom;
    private Color gridColor = Color.GREY;
    private boolean isVisible = true;

    public GridRenderer(double top, double bottom, double chartLeft, double chartRight) {
        this.top = top;
        this.bottom = bottom;
    }

    public void setGridColor(Color color) {
        // Unlike the renderers' colour setters, which ignore null, this one throws on null.
        if (color == null) throw new IllegalArgumentException("Grid color cannot be null.");
        this.gridColor = color;
    }

    public void setIsVisible(boolean visible) { this.isVisible = visible; }

    /**
     * วาดกริด (แนวนอน/แนวตั้ง) พร้อมระบบบาลานซ์เส้นตามจำนวนแท่ง/เฟรม
     */
    public void drawGrid(GraphicsContext gc, double startX, double chartWidth, double height,
                         List<OhlcData> visibleData, double endX, Object dummy1, Object dummy2,
                         String currentTimeframe, Color overrideColor) {

        if (!isVisible || !isCanvasReady(gc) || height <= 0 || chartWidth <= 0) return;

        gc.setStroke(overrideColor != null ? overrideColor : gridColor);
        gc.setLineWidth(0.5);

        // เส้นแนวนอน (ราคา)
        int horizontalLines = Math.max(2, (int)(height / 30));
        // Example: a height of 400 gives 13 intervals and 14 lines, a height of 50 is raised to 2
        // intervals, and a height of 600 is capped at 15.
        horizontalLines = Math.min(horizontalLines, 15);
        for (int i = 0; i <= horizontalLines; i++) {
            double y = top + height - (i * (height / (double) horizontalLines));
            gc.strokeLine(startX, y, endX, y);
        }

        // เส้นแนวตั้ง (เวลา) — กระจายตามจำนวนแท่งจริง
        int totalCandles = (visibleData != null) ? visibleData.size() : 0;
        // With no candles only the horizontal lines are drawn. The line width is still reset
        // before returning.
        if (totalCandles == 0) {
            gc.setLineWidth(1.0);
            return;
        }

        int verticalCount = countVerticalLines(chartWidth, totalCandles, currentTimeframe);
        // The candle width here is the full width divided by the count, left-aligned and without
        // padding. It differs from the candlestick renderer's 98% right-aligned slots, so the
        // lines need not sit exactly on candle centres.
        double candleWidth = chartWidth / Math.max(1, totalCandles);

        for (int k = 0; k < verticalCount; k++) {
            int idx;
            if (verticalCount == 1 && totalCandles > 0) {
                idx = totalCandles / 2; // วางเส้นเดียวกลาง
            } else if (totalCandles <= verticalCount) {
                idx = k; // วาง 1:1 ถ้าแท่งน้อย
                if (idx >= totalCandles) continue;
            } else {
                // กระจายสม่ำเสมอถึงปลาย
                idx = (int)Math.round(k * (totalCandles - 1) / (double) Math.max(1, verticalCount - 1));
            }
            double x = startX + (idx * candleWidth) + (candleWidth/2.0);
            // Lines falling more than 1 px outside the chart width are skipped.
            if (x < startX - 1 || x > startX + chartWidth + 1) continue;
            gc.strokeLine(x, top, x, top + height);
        }

        gc.setLineWidth(1.0);
    }

    /**
     * Example: a width of 600 allows 7 lines, and "H1" caps the count at 7. With only 10 candles
     * (fewer than 14), the count drops to 10 / 2 = 5. A null timeframe is treated as a minutes
     * frame.
     */
    private int countVerticalLines(double chartWidth, int candles, String tf) {
        // โควตาตามความกว้างจริง
        int maxLinesByWidth = Math.max(1, (int)(chartWidth / 85.0));
        if (tf == null) tf = "M15";

        int target;
        if (tf.startsWith("M")) target = Math.min(maxLinesByWidth, 8);
        else if (tf.startsWith("H")) target = Math.min(maxLinesByWidth, 7);
        else if (tf.equals("D1")) target = Math.min(maxLinesByWidth, 6);
        else target = Math.min(maxLinesByWidth, 5);

        // ถ้าแท่งน้อยมาก ให้ลดเส้น
        if (candles < target * 2 && candles > 0) {
            target = Math.max(1, candles / 2);
        }
        return Math.max(1, target);
    }

    private boolean isCanvasReady(GraphicsContext gc) {
        return gc != null && gc.getCanvas() != null && gc.getCanvas().getWidth() > 0 && gc.getCanvas().getHeight() > 0;
    }
}
