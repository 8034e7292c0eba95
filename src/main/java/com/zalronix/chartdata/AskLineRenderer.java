/*
 * Draws a dashed horizontal line at an ask price and a rounded badge with that price as text. Two
 * entry points differ in how they place things. drawAskLine maps the price over the plot height,
 * adds chartTop, and pins the badge just inside chartRight. drawAskLineWithBadge maps the price
 * from 0 down to chartBottom and ends the line and badge where a reserved strip at the canvas's
 * right edge begins. Both draw nothing when the canvas has no size, the formatter is null or the
 * price range is not a positive finite number. Where a colour argument is null, the matching field
 * is used.
 */
package com.zalronix.chartdata;

import java.text.DecimalFormat;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class AskLineRenderer {
    // Visual properties
    private Color askLineColor = Color.RED;
    private Color badgeColor = Color.web("#1991ff"); // สีน้ำเงิน
    private Color textColor = Color.WHITE;
    /**
     * Only drawAskLine reads this flag; drawAskLineWithBadge takes its own showAskLine parameter.
     */
    private boolean showAskLine = true;
    private DecimalFormat priceFormat = new DecimalFormat("#0.00000");

    /**
     * Main method to draw the ask price line (dashed line) and inline badge.
     */
    public void drawAskLine(GraphicsContext gc, double askPrice, double minPrice, double priceRange,
                            double chartLeft, double chartRight, double chartBottom, double chartTop,
                            Color lineColor, Color badgeFillColor, Color badgeTextColor, DecimalFormat format) {

        if (!isCanvasReady(gc) || format == null || !Double.isFinite(priceRange) || priceRange <= 0) return;

        // The price is mapped over the plot height and then shifted down by chartTop. Example:
        // chartTop 20, chartBottom 220, minPrice 1.1000, priceRange 0.0100 and ask 1.1050 give a
        // ratio of 0.5, an offset of 100 over a height of 200, so yAsk is 120.
        double yAsk = chartTop + priceToY(askPrice, minPrice, priceRange, chartBottom - chartTop);

        // Dashed line for the ask price
        gc.setStroke(lineColor != null ? lineColor : askLineColor);
        gc.setLineWidth(1.0);
        // Stroke colour and width are set even when the line is hidden. The dash pattern is
        // cleared after stroking so later strokes on the same context come out solid.
        if (showAskLine) {
            gc.setLineDashes(5, 5);
            gc.strokeLine(chartLeft, yAsk, chartRight, yAsk);
            gc.setLineDashes(0);
        }

        // Badge dimensions and position
        double badgeWidth = 60;
        double badgeHeight = 24;
        double badgeRadius = badgeHeight / 2;
        // The badge sits 2 px inside chartRight and never left of x = 0.
        double badgeX = Math.max(0, chartRight - badgeWidth - 2);
        // The badge is centred on yAsk but kept from running below chartBottom or above y = 0.
        // Example: with yAsk 215 and chartBottom 220, min(203, 196) puts its top at 196.
        double badgeY = Math.max(0, Math.min(yAsk - badgeHeight / 2, chartBottom - badgeHeight));

        gc.setFill(badgeFillColor != null ? badgeFillColor : badgeColor);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, badgeRadius, badgeRadius);

        gc.setFill(badgeTextColor != null ? badgeTextColor : textColor);
        gc.setFont(Font.font("System", 11));
        gc.setTextBaseline(VPos.CENTER);
        gc.setTextAlign(TextAlignment.CENTER);
        // The text baseline and alignment are both centred, so the label sits in the middle of the
        // badge.
        gc.fillText(format.format(askPrice), badgeX + badgeWidth / 2, badgeY + badgeHeight / 2);
    }

    /**
     * Draws the ask line and a badge placed just left of a reserved area at the right edge of the canvas.
     */
    public void drawAskLineWithBadge(GraphicsContext gc, double basePrice, double askPrice, double minPrice,
                                     double maxPrice, double priceRange, double chartBottom,
                                     double canvasWidth, double chartLeft, double badgeAreaWidth, boolean showAskLine,
                                     Color askLineColor, Color badgeTextColor, DecimalFormat priceFormat) {

        if (!isCanvasReady(gc) || priceFormat == null || !Double.isFinite(priceRange) || priceRange <= 0) return;
        // No chartTop offset is added here, so minPrice lands on chartBottom and minPrice +
        // priceRange lands on y = 0.
        double yAsk = priceToY(askPrice, minPrice, priceRange, chartBottom);

        // Dashed line for the ask price
        gc.setStroke(askLineColor != null ? askLineColor : this.askLineColor);
        gc.setLineWidth(1.0);
        if (showAskLine) {
            gc.setLineDashes(5, 5);
            // The line stops at the left edge of the reserved strip rather than at the canvas
            // edge.
            gc.strokeLine(chartLeft, yAsk, canvasWidth - badgeAreaWidth, yAsk);
            gc.setLineDashes(0);
        }

        // Badge ends where the reserved area begins
        double badgeWidth = 60;
        double badgeHeight = 24;
        double badgeRadius = 12;
        // The badge's right edge meets the line's end. Example: canvasWidth 800 and badgeAreaWidth
        // 70 give badgeX 670 and a right edge at 730.
        double badgeX = Math.max(0, canvasWidth - badgeAreaWidth - badgeWidth);
        double badgeY = Math.max(0, Math.min(yAsk - badgeHeight / 2, chartBottom - badgeHeight));

        // The badge fill always comes from the badgeColor field, because this method takes no fill
        // argument.
        gc.setFill(badgeColor);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, badgeRadius, badgeRadius);

        gc.setFill(badgeTextColor != null ? badgeTextColor : textColor);
        gc.setFont(Font.font("System", 11));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.fillText(priceFormat.format(askPrice), badgeX + badgeWidth / 2, badgeY + badgeHeight / 2);
    }

    /**
     * Linear mapping in which minPrice goes to bottom and minPrice + priceRange goes to 0. Prices
     * outside that span give y values below bottom or negative.
     */
    private double priceToY(double price, double minPrice, double priceRange, double bottom) {
        return bottom * (1 - ((price - minPrice) / priceRange));
    }

    /**
     * A canvas of zero width or height counts as not ready, so callers skip drawing.
     */
    private boolean isCanvasReady(GraphicsContext gc) {
        return gc != null && gc.getCanvas() != null && gc.getCanvas().getWidth() > 0 && gc.getCanvas().getHeight() > 0;
    }
}
