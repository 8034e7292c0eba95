/*
 * Draws a horizontal time axis onto its own canvas, under a candle chart. Callers first set the
 * canvas, the candle list, the layout (candle width, spacing and first visible index) and the
 * timeframe. render then fills the background and walks the visible candle range at a stride
 * chosen from the candle width. For each sampled candle it draws a short tick and a centred label,
 * then a line along the top edge. Intraday labels show only the time unless the calendar day
 * changed since the previous label, and the first label always uses the fuller pattern from
 * selectFormatter.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Time axis renderer for candle chart with timeframe-aware labels.
 * Shows appropriate date/time format based on selected timeframe.
 */
public class CandleTimeAxisRenderer {

    /**
     * Until this is set, render and clear do nothing.
     */
    private Canvas canvas;
    private List<OhlcData> candles;
    private double candleWidth = 10.0;
    private double candleSpacing = 2.0;
    /**
     * Index into candles of the leftmost visible candle; render starts sampling here and measures
     * x offsets from it.
     */
    private int startIndex = 0;
    /**
     * Matched exactly against the codes in formatLabel and selectFormatter, and unknown codes get
     * the intraday default; a null value makes those switch statements throw NullPointerException
     * once a label is drawn.
     */
    private String currentTimeframe = "M15"; // Default timeframe

    // Colors
    private final Color backgroundColor = Color.rgb(30, 30, 30);
    private final Color textColor = Color.rgb(180, 180, 180);
    private final Color axisColor = Color.rgb(50, 50, 50);
    private final Color gridColor = Color.rgb(45, 45, 45);
    private final Font font = Font.font("Consolas", 11);

    // Date/time formatters for different timeframes
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    /**
     * Used for the first intraday label and for any intraday label whose calendar day differs from
     * the previous label.
     */
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH);
    /**
     * Same pattern as fullDateFormatter; D1 labels use this one, W1 labels after the first use the
     * other.
     */
    private final DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private final DateTimeFormatter fullDateFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private final DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
        System.out.println("✅ TimeAxisRenderer initialized");
    }

    /**
     * The list is kept as given and read at each render, so changes made to it appear on the next
     * render.
     */
    public void setCandles(List<OhlcData> candles) {
        this.candles = candles;
    }

    /**
     * These must match the chart's own layout, or the ticks will not sit under their candles.
     */
    public void setCandleLayout(double candleWidth, double candleSpacing, int startIndex) {
        this.candleWidth = candleWidth;
        this.candleSpacing = candleSpacing;
        this.startIndex = startIndex;
    }

    /**
     * Sets the current timeframe for proper label formatting
     */
    public void setTimeframe(String timeframe) {
        this.currentTimeframe = timeframe;
        System.out.println("✅ TimeAxisRenderer timeframe set to: " + timeframe);
    }

    public void render() {
        if (canvas == null || candles == null || candles.isEmpty()) return;

        GraphicsContext gc = canvas.getGraphicsContext2D();
        double width = canvas.getWidth();
        double height = canvas.getHeight();

        gc.clearRect(0, 0, width, height);
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, width, height);

        // Example: width 600, candleWidth 10, spacing 2 gives 600 / 12 = 50 visible candles;
        // endIdx then caps this at the list size.
        int visibleCount = (int) (width / (candleWidth + candleSpacing));
        int endIdx = Math.min(startIndex + visibleCount, candles.size());
        // The stride comes from candleWidth alone; width 10 gives step 4, so every fourth candle
        // gets a label.
        int step = labelStep(candleWidth);

        gc.setFont(font);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.TOP);

        LocalDateTime prevDate = null;
        int labelCount = 0;

        // Null candles or null times are skipped without raising labelCount, so the next drawn
        // label still gets the first-label format.
        for (int i = startIndex; i < endIdx && i < candles.size(); i += step) {
            OhlcData candle = candles.get(i);
            if (candle == null || candle.getTime() == null) continue;

            LocalDateTime time = candle.getTime();
            String label = formatLabel(time, prevDate, labelCount == 0);

            // Centre of candle i; with startIndex 0, i = 4, width 10 and spacing 2 this is 4 * 12
            // + 5 = 53.
            double x = (i - startIndex) * (candleWidth + candleSpacing) + candleWidth / 2;

            // Grid line
            gc.setStroke(gridColor);
            gc.setLineWidth(1.0);
            // The tick runs 8 px down from the top edge, and the label starts at y = 10 just below
            // it.
            gc.strokeLine(x, 0, x, 8);

            // Label
            gc.setFill(textColor);
            gc.fillText(label, x, 10);

            labelCount++;
            // This holds the previous label's time, not the previous candle's, so a day change
            // that falls between sampled candles shows on the next label.
            prevDate = time;
        }

        // Axis line
        gc.setStroke(axisColor);
        gc.setLineWidth(1.0);
        gc.strokeLine(0, 0, width, 0);
    }

    private String formatLabel(LocalDateTime time, LocalDateTime prevTime, boolean isFirst) {
        if (isFirst) {
            return selectFormatter().format(time);
        }

        // Check if date changed
        boolean dateChanged = prevTime != null &&
                (prevTime.getDayOfYear() != time.getDayOfYear() ||
                        prevTime.getYear() != time.getYear());

        // dateChanged compares both day of year and year, so crossing from day 365 to day 1 of the
        // next year counts as a change; H4 and coarser cases ignore it and use one pattern for
        // every label.
        switch (currentTimeframe) {
            case "M1":
                return dateChanged ? dateTimeFormatter.format(time) : timeFormatter.format(time);

            case "M5":
                return dateChanged ? dateTimeFormatter.format(time) : timeFormatter.format(time);

            case "M15":
            case "M30":
                return dateChanged ? dateTimeFormatter.format(time) : timeFormatter.format(time);

            case "H1":
                return dateChanged ? dateTimeFormatter.format(time) : timeFormatter.format(time);

            case "H4":
                return dateFormatter.format(time);

            case "D1":
                return yearFormatter.format(time);

            case "W1":
                return fullDateFormatter.format(time);

            case "MN":
                return monthFormatter.format(time);

            default:
                return dateChanged ? dateTimeFormatter.format(time) : timeFormatter.format(time);
        }
    }

    private DateTimeFormatter selectFormatter() {
        switch (currentTimeframe) {
            case "M1":
            case "M5":
            case "M15":
            case "M30":
            case "H1":
                return dateTimeFormatter;
            case "H4":
                return dateFormatter;
            case "D1":
            case "W1":
                return yearFormatter;
            case "MN":
                return monthFormatter;
            default:
                return dateTimeFormatter;
        }
    }

    /**
     * Narrower candles get a larger stride so the labels do not overlap: below 3 px every 30th
     * candle, below 5 px every 15th, below 10 px every 8th, below 20 px every 4th, otherwise every
     * 2nd.
     */
    private int labelStep(double w) {
        if (w < 3) return 30;
        if (w < 5) return 15;
        if (w < 10) return 8;
        if (w < 20) return 4;
        return 2;
    }

    /**
     * Unlike render, this only erases the canvas and does not paint the background colour.
     */
    public void clear() {
        if (canvas != null) {
            canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}
