/*
 * Draws the price and time axes of a candlestick chart onto JavaFX canvases, reading the visible
 * price range, candle width, timeframe and candle list from a ChartAreaController. renderPriceAxis
 * picks a rounded tick step and labels each level that maps inside the canvas. It then overlays a
 * coloured tag at the last candle's close. The time-axis methods sample candles at a fixed stride
 * and label their timestamps, positioning them either by the controller's candle width or by the
 * canvas width divided by the candle count. Candles arrive as plain Objects, so prices and times
 * are read through CandleData when possible and by reflection otherwise, with failures logged and
 * replaced by neutral values.
 */
package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class ChartAxisManager {
    private final ChartAreaController controller;
    private final Object config;

    public ChartAxisManager(ChartAreaController controller, Object config) {
        this.controller = controller;
        this.config = config;
    }

    public void renderPriceAxis(Canvas priceAxisCanvas) {
        // Returns before clearing, so a missing canvas or controller leaves the previous drawing
        // in place.
        if (priceAxisCanvas == null || controller == null) return;
        var gc = priceAxisCanvas.getGraphicsContext2D();
        double canvasWidth = priceAxisCanvas.getWidth();
        double canvasHeight = priceAxisCanvas.getHeight();
        gc.clearRect(0, 0, canvasWidth, canvasHeight);
        gc.setFill(Color.rgb(44, 44, 46));
        gc.fillRect(0, 0, canvasWidth, canvasHeight);
        gc.setStroke(Color.rgb(60, 60, 62));
        gc.setLineWidth(1.0);
        gc.strokeLine(0, 0, 0, canvasHeight);
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", 11));
        double minPrice = controller.getMinPrice();
        double maxPrice = controller.getMaxPrice();
        double priceRange = maxPrice - minPrice;
        // With a zero or negative range there are no levels to place, so the axis keeps only its
        // background and edge line, and the current-price tag is skipped too.
        if (priceRange <= 0) return;
        int numLevels = 10;
        // Ten levels is only a target: a range of 0.0235 gives a raw step of 0.00235, which
        // calculateNiceStep rounds up to 0.005, so about five levels appear.
        double rawStep = priceRange / numLevels;
        double niceStep = calculateNiceStep(rawStep);
        // Flooring to a multiple of the step puts the first level at or below minPrice, e.g. min
        // 1.0812 with step 0.005 starts at 1.080; levels that land off the canvas are dropped by
        // the y check below.
        double startPrice = Math.floor(minPrice / niceStep) * niceStep;
        for (double price = startPrice; price <= maxPrice; price += niceStep) {
            double y = controller.priceToY(price);
            if (y < 0 || y > canvasHeight) continue;
            gc.setStroke(Color.rgb(80, 80, 82));
            gc.strokeLine(0, y, 5, y);
            String priceText = formatPrice(price);
            double textHeight = 12;
            gc.setFill(Color.rgb(180, 180, 180));
            // The label sits 8 px from the edge, just right of the 5 px tick, and the baseline at
            // y + 4 places the text roughly centred on the level line.
            gc.fillText(priceText, 8, y + textHeight / 2 - 2);
        }
        // Drawn after the level labels so the tag covers any label at the same height.
        drawCurrentPrice(gc, canvasWidth, canvasHeight);
    }

    private String formatPrice(double price) {
        // Prints fewer decimals as the price grows: 1.2345678 prints "1.2346" and 12345.6 prints
        // "12346"; zero and negative values fall into the six-decimal branch.
        if (price < 0.01) return String.format("%.6f", price);
        else if (price < 1) return String.format("%.5f", price);
        else if (price < 100) return String.format("%.4f", price);
        else if (price < 10000) return String.format("%.2f", price);
        else return String.format("%.0f", price);
    }

    private double calculateNiceStep(double rawStep) {
        // NaN, infinite, zero or negative steps fall back to 1.0 so the caller's loop always
        // advances.
        if (!Double.isFinite(rawStep) || rawStep <= 0) return 1.0;
        // Splits the step into a power of ten and a mantissa in [1, 10): for 0.00235 the magnitude
        // is -3, pow10 is 0.001 and normalized is 2.35, which rounds up to 5, giving 0.005.
        double magnitude = Math.floor(Math.log10(rawStep));
        double pow10 = Math.pow(10, magnitude);
        double normalized = rawStep / pow10;
        double niceNormalized;
        // Rounding the mantissa up to 1, 2, 5 or 10 keeps the step at least rawStep, so the range
        // never holds more than ten steps.
        if (normalized <= 1) niceNormalized = 1;
        else if (normalized <= 2) niceNormalized = 2;
        else if (normalized <= 5) niceNormalized = 5;
        else niceNormalized = 10;
        return niceNormalized * pow10;
    }

    private void drawCurrentPrice(GraphicsContext gc, double width, double height) {
        try {
            // Copies the controller's collection first; a null result or any other failure lands
            // in the catch, which logs it and leaves the axis without a tag.
            List<Object> compatibleList = new ArrayList<>(controller.getCompatibleCandleData());
            if (compatibleList.isEmpty()) return;
            Object lastCandle = compatibleList.get(compatibleList.size() - 1);
            double currentPrice = extractPrice(lastCandle, "getClose");
            double openPrice = extractPrice(lastCandle, "getOpen");
            // extractPrice returns 0.0 when it cannot read a value, so this also skips candles
            // whose close could not be read.
            if (currentPrice <= 0) return;
            double y = controller.priceToY(currentPrice);
            if (y < 0 || y > height) return;
            // A close equal to the open counts as bearish and gets the red tag; an unreadable open
            // becomes 0.0, so any positive close then reads as bullish.
            boolean isBullish = currentPrice > openPrice;
            Color bgColor = isBullish ? Color.rgb(76, 175, 80) : Color.rgb(244, 67, 54);
            gc.setFill(bgColor);
            // The 20 px band is centred on the price line across the full axis width, and the
            // baseline at y + 4 roughly centres the 11 px bold text inside it.
            gc.fillRect(0, y - 10, width, 20);
            gc.setFill(Color.WHITE);
            gc.setFont(Font.font("Arial", javafx.scene.text.FontWeight.BOLD, 11));
            String priceText = formatPrice(currentPrice);
            gc.fillText(priceText, 8, y + 4);
        } catch (Exception e) {
            System.err.println("⚠️ Error drawing current price: " + e.getMessage());
        }
    }

    private double extractPrice(Object candle, String method) {
        try {
            // CandleData is read directly; an unknown method name returns 0.0 without logging.
            if (candle instanceof com.zalronix.chart.data.CandleData c) {
                switch (method) {
                    case "getClose": return c.getClose();
                    case "getOpen": return c.getOpen();
                    case "getHigh": return c.getHigh();
                    case "getLow": return c.getLow();
                    default: return 0.0;
                }
            }
            // Other types must expose a public no-argument method of that name; a missing method,
            // a null candle or a throwing call is logged and yields 0.0, and a non-numeric result
            // yields 0.0 silently.
            Object value = candle.getClass().getMethod(method).invoke(candle);
            return (value instanceof Number) ? ((Number) value).doubleValue() : 0.0;
        } catch (Exception e) {
            System.err.println("⚠️ Error extracting price: " + e.getMessage());
            return 0.0;
        }
    }

    private LocalDateTime extractTime(Object candle) {
        try {
            if (candle instanceof com.zalronix.chart.data.CandleData c) return c.getTime();
            // Tries the names in order, and the first that returns a LocalDateTime wins; each
            // failure is swallowed so the next name can be tried.
            String[] methods = {"getTime", "getDateTime", "getTimestamp"};
            for (String methodName : methods) {
                try {
                    Object result = candle.getClass().getMethod(methodName).invoke(candle);
                    if (result instanceof LocalDateTime) return (LocalDateTime) result;
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error extracting time: " + e.getMessage());
        }
        // When no accessor yields a time, the current clock time is used, so such candles are
        // labelled with the present time instead of stopping the render.
        return LocalDateTime.now();
    }

    public void renderTimeAxis(Canvas timeAxisCanvas, List<Object> data) {
        if (timeAxisCanvas == null || data == null || data.isEmpty()) return;
        GraphicsContext gc = timeAxisCanvas.getGraphicsContext2D();
        double canvasWidth = timeAxisCanvas.getWidth();
        double canvasHeight = timeAxisCanvas.getHeight();
        gc.clearRect(0, 0, canvasWidth, canvasHeight);
        gc.setFill(Color.rgb(44, 44, 46));
        gc.fillRect(0, 0, canvasWidth, canvasHeight);
        gc.setStroke(Color.rgb(60, 60, 62));
        gc.setLineWidth(1.0);
        gc.strokeLine(0, 0, canvasWidth, 0);
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", 10));
        // Aims for about one label per 100 px: an 800 px canvas gives 8 labels, and 200 candles
        // then give a stride of 25, drawing candles 0, 25, …, 175.
        int intervalLabels = Math.max(1, (int) (canvasWidth / 100));
        int step = Math.max(1, data.size() / intervalLabels);
        String timeframe = controller.getTimeframe();
        java.time.format.DateTimeFormatter formatter = resolveFormatter(timeframe);
        double candleWidth = controller.getCandleWidth();
        LocalDate lastDate = null;
        for (int i = 0; i < data.size(); i += step) {
            LocalDateTime candleTime = extractTime(data.get(i));
            // Centre of candle i, measured from x = 0 with the controller's current candle width.
            double candleX = i * candleWidth + (candleWidth / 2);
            // This throws if getTimeframe returns null, because only resolveFormatter substitutes
            // a default. Timeframes starting with "MN" also begin with "M", so they are excluded
            // from this intraday branch explicitly.
            if ((timeframe.startsWith("M") && !timeframe.startsWith("MN")) || timeframe.startsWith("H")) {
                LocalDate currentDate = candleTime.toLocalDate();
                // Only sampled candles are compared, so the first sample always gets a date tag,
                // and a day change between two samples is marked at the next sampled candle.
                if (lastDate == null || !currentDate.equals(lastDate)) {
                    gc.setStroke(Color.rgb(80, 80, 82));
                    gc.strokeLine(candleX, 0, candleX, 5);
                    String dateText = currentDate.format(java.time.format.DateTimeFormatter.ofPattern("dd MMM"));
                    double textWidth = computeTextWidth(dateText, gc.getFont());
                    gc.setFill(Color.rgb(60, 60, 62));
                    // A dark box padded 2 px on each side sits behind the date at the top so it
                    // stays readable over the tick.
                    gc.fillRect(candleX - textWidth/2 - 2, 2, textWidth + 4, 12);
                    gc.setFill(Color.rgb(220, 220, 220));
                    gc.fillText(dateText, candleX - textWidth/2, 11);
                    lastDate = currentDate;
                }
            }
            String text = candleTime.format(formatter);
            double textWidth = computeTextWidth(text, gc.getFont());
            // Labels that would extend past either edge are skipped, not shifted;
            // renderTimeAxisCorrectly clamps them instead.
            if (candleX - textWidth/2 > 0 && candleX + textWidth/2 < canvasWidth) {
                gc.setFill(Color.rgb(180, 180, 180));
                gc.fillText(text, candleX - textWidth/2, canvasHeight - 5);
                gc.setStroke(Color.rgb(80, 80, 82));
                gc.strokeLine(candleX, 0, candleX, 3);
            }
        }
    }

    public void renderTimeAxis(Canvas timeAxisCanvas) {
        try {
            // Any failure, including a null collection from the controller, is logged instead of
            // thrown.
            List<Object> dataList = new ArrayList<>(controller.getCompatibleCandleData());
            renderTimeAxis(timeAxisCanvas, dataList);
        } catch (Exception e) {
            System.err.println("⚠️ Error rendering time axis: " + e.getMessage());
        }
    }

    private DateTimeFormatter resolveFormatter(String timeframe) {
        // A null timeframe is treated as "M15"; "H4" gives "HH:mm", "D1" gives "dd MMM", "W1" and
        // "MN1" give "MMM yyyy", and anything else such as "Y1" gives "dd/MM HH:mm".
        String tf = (timeframe != null) ? timeframe : "M15";
        // "MN" starts with "M", so this first branch excludes it explicitly and lets the "MN" test
        // further down handle it.
        if ((tf.startsWith("M") && !tf.startsWith("MN")) || tf.startsWith("H")) return DateTimeFormatter.ofPattern("HH:mm");
        else if (tf.startsWith("D")) return DateTimeFormatter.ofPattern("dd MMM");
        else if (tf.startsWith("W") || tf.startsWith("MN")) return DateTimeFormatter.ofPattern("MMM yyyy");
        else return DateTimeFormatter.ofPattern("dd/MM HH:mm");
    }

    private double computeTextWidth(String text, Font font) {
        // Builds a fresh off-screen Text node on each call, so the measured width matches the font
        // the canvas is using.
        Text t = new Text(text);
        t.setFont(font);
        return t.getBoundsInLocal().getWidth();
    }

    public void renderTimeAxisCorrectly(Canvas timeAxisCanvas, List<Object> data) {
        if (timeAxisCanvas == null || data == null || data.isEmpty()) return;
        GraphicsContext gc = timeAxisCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, timeAxisCanvas.getWidth(), timeAxisCanvas.getHeight());
        gc.setFill(Color.WHITE);
        gc.setFont(Font.font("Arial", javafx.scene.text.FontWeight.NORMAL, 10));
        double chartWidth = timeAxisCanvas.getWidth();
        // Spreads the candles evenly over the whole canvas, ignoring the controller's candle
        // width: 200 candles on 800 px get 4 px each.
        double candleWidth = chartWidth / data.size();
        // Aims for about eight labels whatever the canvas width; 200 candles give a stride of 25.
        int step = Math.max(1, data.size() / 8);
        for (int i = 0; i < data.size(); i += step) {
            Object candleObj = data.get(i);
            LocalDateTime time = extractTime(candleObj); // helper works with CandleData objects too
            double x = i * candleWidth + (candleWidth / 2);
            String timeText = time.format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
            double textWidth = computeTextWidth(timeText, gc.getFont());
            // Clamps each label into [2, width - textWidth - 2], so labels at the edges shift
            // inward instead of being dropped; a label wider than the canvas starts at x = 2.
            double drawX = Math.max(2, Math.min(chartWidth - textWidth - 2, x - textWidth / 2));
            gc.fillText(timeText, drawX, 15);
            gc.setStroke(Color.GRAY);
            gc.setLineWidth(1.0);
            gc.strokeLine(x, 0, x, 5);
        }
    }

    // raw list variant of renderTimeAxisCorrectly
    public void renderTimeAxisWithRawList(Canvas timeAxisCanvas, List rawList) {
        // The raw list reaches the List<Object> parameter by unchecked conversion; elements are
        // read only through extractTime, so any element type is accepted.
        if (rawList == null) return;
        // delegate to the typed version
        renderTimeAxisCorrectly(timeAxisCanvas, rawList);
    }
}
