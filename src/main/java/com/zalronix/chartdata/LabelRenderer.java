package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.text.DecimalFormat;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class LabelRenderer {

    private Color foregroundColor = Color.WHITE;

    public void setForegroundColor(Color foregroundColor) {
        if (foregroundColor != null) {
            this.foregroundColor = foregroundColor;
        }
    }

    /**
     * Draws a label with symbol, timeframe, and optionally, the current price.
     * This method only draws the label, it does not clear the entire canvas.
     * @param gc GraphicsContext to draw on.
     * @param symbolName The current trading symbol.
     * @param timeframe The current timeframe.
     * @param currentCandle The current OHLCData to extract the close price from. Can be null.
     * @param x The x-coordinate for the label.
     * @param y The y-coordinate for the label.
     * @param color The color to use for the label.
     * @param priceFormat The DecimalFormat to format the price.
     */
    public void drawLabel(GraphicsContext gc, String symbolName, String timeframe, OhlcData currentCandle, double x, double y, Color color, DecimalFormat priceFormat) {
        // Nothing is drawn without a context, symbol and timeframe; the price is optional.
        if (gc == null || symbolName == null || timeframe == null) {
            return;
        }

        // A null color falls back to the stored foreground color.
        gc.setFill(color != null ? color : foregroundColor); // Sử dụng màu được cung cấp hoặc màu chữ mặc định nếu null
        gc.setFont(Font.font("System", 12));
        gc.setTextAlign(TextAlignment.LEFT);

        String labelText = symbolName + " " + timeframe;
        // priceFormat is only used here, so it may be null when no candle is passed.
        if (currentCandle != null) { // Đảm bảo currentCandle không null
            labelText += "  " + priceFormat.format(currentCandle.getClose());
        }
        // Vẽ chữ ở vị trí y + 15
        gc.fillText(labelText, x, y + 15);
    }
}
