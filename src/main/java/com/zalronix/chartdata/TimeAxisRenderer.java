/*
 * Draws a time axis for a list of candles that is already sliced to the visible part, onto
 * whatever GraphicsContext draw receives. The canvas width is split into slots, and the candles
 * are right-aligned when they fill fewer slots than the width holds. Every step-th candle gets a
 * full-height grid line and a centred label, and a line is then drawn along the top edge. The only
 * stored state is the colours, the formatters and the timeframe, which picks label patterns the
 * same way as the candle axis renderer.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class TimeAxisRenderer {

    /**
     * A null timeframe makes the switch statements throw NullPointerException once a label is
     * drawn.
     */
    private String currentTimeframe = "M15";
    // Colors
    private Color backgroundColor = Color.rgb(30, 30, 30);
    private Color textColor = Color.rgb(180, 180, 180);
    private final Color axisColor = Color.rgb(50, 50, 50);
    private final Color gridColor = Color.rgb(45, 45, 45);
    private final Font font = Font.font("Consolas", 10);

    public TimeAxisRenderer(GraphicsContext gcInstance, int topPadding, int leftPadding, int axisHeight, int bottomPadding) {
    }

    public TimeAxisRenderer() {

    }
    /**
     * Null colours are ignored and the current colour is kept.
     */
    public void setTextColor(Color color){if(color !=null) this. textColor = color;}
    public void setBackgroundColor(Color color){if(color !=null) this. backgroundColor = color;}
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH);
    private final DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private final DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);

    /**
     * Sets the current timeframe for proper label formatting
     */
    public void setTimeframe(String timeframe) {
        this.currentTimeframe = timeframe;
    }

    public void draw(GraphicsContext gc, List<OhlcData> visibleCandles, int startIndex, int endIndex, int candleSpacing, double candleWidth, double canvasWidth, double plotTopY, double plotHeight, Color currentTextColor, Color currentBackgroundColor) {
        if (gc == null || visibleCandles == null || visibleCandles.isEmpty()) return;

        double width = gc.getCanvas().getWidth();
        double height = gc.getCanvas().getHeight();

        gc.clearRect(0, 0, width, height);
        gc.setFill(currentBackgroundColor != null ? currentBackgroundColor : this.backgroundColor);
        gc.fillRect(0, 0, width, height);

        // candleSpacing is treated as the number of slots across the canvas: width 800 with
        // candleSpacing 100 gives 8 px per slot, and values below 1 count as 1.
        double candleDrawingWidth = width / Math.max(1, candleSpacing);
        // With 60 candles at 8 px the content is 480 px wide, so offsetX = 320 and the candles end
        // at the right edge; if there are more candles than slots, offsetX is 0.
        double offsetX = Math.max(0, width - (visibleCandles.size() * candleDrawingWidth));
        // The stride comes from the slot width, so 8 px slots give step 8.
        int step = labelStep(candleDrawingWidth);

        gc.setFont(this.font);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.TOP);

        LocalDateTime prevDate = null;
        int labelCount = 0;

        // Null candles or times are skipped without raising labelCount, so the first drawn label
        // keeps the fuller format.
        for (int i = 0; i < visibleCandles.size(); i += step) {
            OhlcData candle = visibleCandles.get(i);
            if (candle == null || candle.getTime() == null) continue;

            LocalDateTime time = candle.getTime();
            String label = formatLabel(time, prevDate, labelCount == 0);

            // Slot centre; with offsetX 320, i = 8 and 8 px slots this is 320 + 64 + 4 = 388.
            double x = offsetX + i * candleDrawingWidth + candleDrawingWidth / 2;

            gc.setStroke(this.gridColor);
            gc.setLineWidth(1.0);
            gc.strokeLine(x, 0, x, height);

            gc.setFill(currentTextColor != null ? currentTextColor : this.textColor);
            gc.fillText(label, x, 10);

            labelCount++;
            // Dates are compared between drawn labels, not between adjacent candles.
            prevDate = time;
        }

        gc.setStroke(this.axisColor);
        gc.setLineWidth(1.0);
        gc.strokeLine(0, 0, width, 0);
    }

    private String formatLabel(LocalDateTime time, LocalDateTime prevTime, boolean isFirst) {
        if (isFirst) {
            return selectFormatter().format(time);
        }

        boolean dateChanged = prevTime != null &&
                (prevTime.getDayOfYear() != time.getDayOfYear() ||
                        prevTime.getYear() != time.getYear());

        switch (currentTimeframe) {
            case "M1":
            case "M5":
                return dateChanged ? dateTimeFormatter.format(time) : timeFormatter.format(time);
            case "M15":
            case "M30":
            case "H1":
                return dateChanged ? dateTimeFormatter.format(time) : timeFormatter.format(time);
            // H4 and coarser timeframes use one pattern for every label and ignore whether the day
            // changed.
            case "H4":
                return dateFormatter.format(time);
            case "D1":
            case "W1":
                return yearFormatter.format(time);
            case "MN":
                return monthFormatter.format(time);
            default:
                return dateChanged ? dateTimeFormatter.format(time) : timeFormatter.format(time);
        }
    }

    /**
     * Used only for the first drawn label, which carries the date even on intraday timeframes.
     */
    private DateTimeFormatter selectFormatter() {
        switch (currentTimeframe) {
            case "M1": case "M5": case "M15": case "M30": case "H1":
                return dateTimeFormatter;
            case "H4":
                return dateFormatter;
            case "D1": case "W1":
                return yearFormatter;
            case "MN":
                return monthFormatter;
            default:
                return dateTimeFormatter;
        }
    }

    /**
     * Narrower slots get a larger stride so labels do not overlap, for example below 5 px only
     * every 15th candle is labelled.
     */
    private int labelStep(double w) {
        if (w < 3) return 30;
        if (w < 5) return 15;
        if (w < 10) return 8;
        if (w < 20) return 4;
        return 2;
    }
}
