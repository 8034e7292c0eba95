/*
 * Paints a vertical price axis onto an attached canvas: a background, a tick and label at each
 * evenly spaced price level, a full-width line on every other tick, then bid and ask badges.
 * Callers attach a canvas, call setPriceRange, optionally set bid and ask, and then call render.
 * render does nothing until a canvas is attached and the range and height are valid. Prices are
 * mapped against the chartHeight passed to setPriceRange, while the tick count and background use
 * the canvas's own height.
 */
package com.zalronix.chartdata;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class PriceAxisRenderer {

    private Canvas canvas;
    /**
     * With the initial 0–0 range, render returns without drawing until setPriceRange gives min <
     * max.
     */
    private double minPrice = 0;
    private double maxPrice = 0;
    private double chartHeight = 0;

    private double bidPrice = 0;
    private double askPrice = 0;
    private boolean showBid = true;
    private boolean showAsk = true;

    // ✅ สีพื้นหลัง
    private final Color bgColor = Color.rgb(30, 30, 30);
    private final Color labelColor = Color.rgb(180, 180, 180);
    private final Color gridMajorColor = Color.rgb(50, 50, 50);
    private final Color gridMinorColor = Color.rgb(45, 45, 45);
    private final Font axisFont = Font.font("Consolas", 10);

    // ✅ Text Badge Styles
    private final Color bidBadgeColor = Color.rgb(220, 50, 50);
    private final Color bidBorderColor = Color.rgb(180, 30, 30);
    private final Color bidTextColor = Color.WHITE;

    private final Color askBadgeColor = Color.rgb(50, 120, 220);
    private final Color askBorderColor = Color.rgb(30, 80, 180);
    private final Color askTextColor = Color.WHITE;

    private final Font badgeFont = Font.font("Consolas", Font.getDefault().getSize() + 1);
    private final double badgeHeight = 20;
    private final double badgeRadius = 4;
    private final double badgeMargin = 2;

    public void attach(Canvas canvas) {
        this.canvas = canvas;
        // Each call prints a line to standard output.
        System.out.println("\u2705 PriceAxisRenderer initialized with Bid/Ask badges");
    }

    public void setPriceRange(double min, double max, double height) {
        this.minPrice = min;
        this.maxPrice = max;
        this.chartHeight = height;
    }

    public void setBidPrice(double price) {
        this.bidPrice = price;
        // A price of zero or below hides its badge.
        this.showBid = price > 0;
    }

    public void setAskPrice(double price) {
        this.askPrice = price;
        // A price of zero or below hides its badge.
        this.showAsk = price > 0;
    }

    public void render() {
        if (canvas == null) return;

        // ✅ ตรวจสอบข้อมูลก่อน render
        if (minPrice >= maxPrice || chartHeight <= 0) return;

        GraphicsContext gc = canvas.getGraphicsContext2D();
        double w = canvas.getWidth();
        double h = canvas.getHeight();

        // The whole canvas is cleared and refilled each frame, so nothing from the previous render
        // remains.
        gc.clearRect(0, 0, w, h);
        gc.setFill(bgColor);
        gc.fillRect(0, 0, w, h);

        int majorTicks = tickCount(h);
        // Example: a canvas 350 px high gets 8 intervals and 9 labelled levels, from minPrice up
        // to maxPrice.
        double step = (maxPrice - minPrice) / majorTicks;

        gc.setFont(axisFont);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);

        for (int i = 0; i <= majorTicks; i++) {
            double priceLevel = minPrice + i * step;
            // y comes from chartHeight via priceToY, not from the canvas height h.
            double y = priceToY(priceLevel);

            gc.setStroke(gridMinorColor);
            gc.setLineWidth(1);
            gc.strokeLine(0, y, 8, y);

            // Even-numbered ticks, including the one at minPrice, also get a full-width line.
            if (i % 2 == 0) {
                gc.setStroke(gridMajorColor);
                gc.strokeLine(0, y, w, y);
            }

            gc.setFill(labelColor);
            // Labels are centred horizontally on the axis with five decimal places.
            gc.fillText(formatPrice(priceLevel), w / 2, y);
        }

        // ✅ วาด Bid Badge
        if (showBid && bidPrice > 0) {
            drawBidBadge(gc, w);
        }

        // ✅ วาด Ask Badge
        if (showAsk && askPrice > 0) {
            // The ask badge is drawn after the bid badge, so it covers the bid badge where the two
            // overlap.
            drawAskBadge(gc, w);
        }

        gc.setStroke(gridMajorColor);
        gc.setLineWidth(1);
        // A vertical line at x = 0 separates the axis from the chart.
        gc.strokeLine(0, 0, 0, h);
    }

    /**
     * ✅ วาด Bid Price Badge (สีแดง - ราคาขาย)
     */
    private void drawBidBadge(GraphicsContext gc, double canvasWidth) {
        // บีบ Y ให้อยู่ในขอบเขต
        double y = Math.max(10, Math.min(chartHeight - 10, priceToY(bidPrice)));

        String priceText = formatPrice(bidPrice);
        gc.setFont(badgeFont);

        // Example: "1.23456" is 7 characters; at a font size of 13 the estimate is 7 × 7.8 = 54.6,
        // so the badge is 62.6 px wide.
        double textWidth = measureText(priceText, badgeFont);
        double badgeWidth = textWidth + 8;
        double badgeX = Math.max(0, (canvasWidth - badgeWidth) / 2);
        double badgeY = y - badgeHeight / 2;

        // ✅ วาด Badge สี่เหลี่ยมมน
        gc.setFill(bidBadgeColor);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, badgeRadius, badgeRadius);

        // ✅ วาด Border
        gc.setStroke(bidBorderColor);
        gc.setLineWidth(1.5);
        gc.strokeRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, badgeRadius, badgeRadius);

        // ✅ วาด Text
        gc.setFill(bidTextColor);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.fillText(priceText, badgeX + badgeWidth / 2, y);

        // ✅ วาด Pointer ทางขวาของ Badge
        drawBidArrow(gc, badgeX + badgeWidth + 3, y, bidBadgeColor);
    }

    /**
     * ✅ วาด Ask Price Badge (สีน้ำเงิน - ราคาซื้อ)
     */
    private void drawAskBadge(GraphicsContext gc, double canvasWidth) {
        // บีบ Y ให้อยู่ในขอบเขต
        double y = Math.max(10, Math.min(chartHeight - 10, priceToY(askPrice)));

        String priceText = formatPrice(askPrice);
        gc.setFont(badgeFont);

        // Same clamping, sizing and centring as the bid badge; only the colours and the arrow
        // direction differ.
        double textWidth = measureText(priceText, badgeFont);
        double badgeWidth = textWidth + 8;
        double badgeX = Math.max(0, (canvasWidth - badgeWidth) / 2);
        double badgeY = y - badgeHeight / 2;

        // ✅ วาด Badge สี่เหลี่ยมมน
        gc.setFill(askBadgeColor);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, badgeRadius, badgeRadius);

        // ✅ วาด Border
        gc.setStroke(askBorderColor);
        gc.setLineWidth(1.5);
        gc.strokeRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, badgeRadius, badgeRadius);

        // ✅ วาด Text
        gc.setFill(askTextColor);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.fillText(priceText, badgeX + badgeWidth / 2, y);

        // ✅ วาด Pointer ทางขวาของ Badge
        drawAskArrow(gc, badgeX + badgeWidth + 3, y, askBadgeColor);
    }

    /**
     * ✅ วาดลูกศร Bid (ชี้ลง)
     */
    private void drawBidArrow(GraphicsContext gc, double x, double y, Color color) {
        // A downward triangle: its flat edge runs from x to x + 4 at y − 2, and its tip is at (x +
        // 2, y + 2).
        gc.setFill(color);
        double arrowSize = 4;

        gc.fillPolygon(
                new double[]{x, x + arrowSize, x + arrowSize / 2},
                new double[]{y - arrowSize / 2, y - arrowSize / 2, y + arrowSize / 2},
                3
        );
    }

    /**
     * ✅ วาดลูกศร Ask (ชี้ขึ้น)
     */
    private void drawAskArrow(GraphicsContext gc, double x, double y, Color color) {
        // An upward triangle: its flat edge runs at y + 2, and its tip is at (x + 2, y − 2).
        gc.setFill(color);
        double arrowSize = 4;

        gc.fillPolygon(
                new double[]{x, x + arrowSize, x + arrowSize / 2},
                new double[]{y + arrowSize / 2, y + arrowSize / 2, y - arrowSize / 2},
                3
        );
    }

    /**
     * ✅ ประมาณความกว้างของ Text
     */
    private double measureText(String text, Font font) {
        // An approximation of 0.6 × font size per character, with no real font measurement.
        return text.length() * (font.getSize() * 0.6);
    }

    private int tickCount(double h) {
        // Taller axes get more intervals: 5 below 200 px, 8 below 400, 10 below 600, otherwise 12.
        if (h < 200) return 5;
        if (h < 400) return 8;
        if (h < 600) return 10;
        return 12;
    }

    private String formatPrice(double price) {
        // String.format follows the default locale, so the decimal separator may be a comma.
        return String.format("%.5f", price);
    }

    private double priceToY(double priceLevel) {
        // A degenerate range returns mid-height. Otherwise minPrice maps to chartHeight and
        // maxPrice to 0. Example: min 1.10, max 1.20, height 300 and price 1.125 give a ratio of
        // 0.25 and y = 225.
        if (maxPrice <= minPrice || chartHeight <= 0) return chartHeight / 2;
        double range = maxPrice - minPrice;
        double ratio = (priceLevel - minPrice) / range;
        return chartHeight - (ratio * chartHeight);
    }

    public void clear() {
        // This only clears the pixels. The stored range and bid/ask values stay as they are, so
        // the next render redraws them.
        if (canvas != null) {
            canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}
