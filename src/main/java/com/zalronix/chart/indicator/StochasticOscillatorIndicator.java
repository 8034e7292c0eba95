/*
 * Computes a stochastic oscillator from candle data and paints it in a sub-window. calculate must
 * run before draw, the value queries or the signal checks. It refills the two shared lists,
 * fastKValues (smoothed %K) and slowDValues (%D), and every other method only reads them. Each
 * list is stored from its first complete value, so draw and the value lookups map a candle index
 * back into a list by subtracting a warm-up offset built from kPeriod, slowing and dPeriod. Period
 * changes go through setters that call invalidate, and createCopy builds a new instance from the
 * same settings.
 */
package com.zalronix.chart.indicator;

import com.zalronix.chart.data.CandleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Fast Stochastic Oscillator indicator with %K and %D lines
 * Formula:
 * %K = 100 * (Close - Lowest Low) / (Highest High - Lowest Low)
 * %D = SMA of %K
 */
public class StochasticOscillatorIndicator extends Indicator {

    private int kPeriod = 5;       // Lookback period for highest high and lowest low
    private int dPeriod = 3;       // SMA period for %D
    private int slowing = 3;       // SMA period applied to raw %K (no smoothing if 1)

    private double overboughtLevel = 80.0;  // Overbought threshold
    private double oversoldLevel = 20.0;    // Oversold threshold

    private Color fastKColor = Color.CYAN;
    private Color slowDColor = Color.RED;

    // Calculated values
    private List<Double> fastKValues = new ArrayList<>();
    /**
     * Index 0 of fastKValues belongs to the first candle with a full %K window after slowing, and
     * index 0 of slowDValues to the first candle with a full %D window. Both lists end at the last
     * candle, so their tails line up.
     */
    private List<Double> slowDValues = new ArrayList<>();

    public StochasticOscillatorIndicator() {
        super("Stochastic Oscillator", "Fast Stochastic momentum oscillator", IndicatorType.SUB_WINDOW);
        // The oscillator is bounded, so the sub-window scale is fixed at 0 to 100 instead of
        // following the data.
        setMinValue(0);
        setMaxValue(100);
    }

    public StochasticOscillatorIndicator(int kPeriod, int dPeriod, int slowing) {
        // Runs the default constructor for name, type and scale, then assigns the periods
        // directly, without the positivity checks the setters apply.
        this();
        this.kPeriod = kPeriod;
        this.dPeriod = dPeriod;
        this.slowing = slowing;
    }

    @Override
    public void calculate(List<CandleData> candles) {
        // Both lists are cleared before the guard. When calculation is refused, draw, the lookups
        // and the signal checks then see empty lists and report nothing, N/A or false.
        fastKValues.clear();
        slowDValues.clear();

        if (!canCalculate(candles)) {
            calculated = false;
            return;
        }

        // Step 1: Calculate raw %K values
        List<Double> rawKValues = new ArrayList<>();

        // Each window covers the kPeriod candles ending at i, so rawKValues.get(n) belongs to
        // candle n + kPeriod - 1. Example: highest high 110, lowest low 100 and close 105 give 100
        // * 5 / 10 = 50.
        for (int i = kPeriod - 1; i < candles.size(); i++) {
            // Find highest high and lowest low in the period
            double highestHigh = -Double.MAX_VALUE;
            // The seeds start at the opposite extremes, so the first candle in the window always
            // replaces them.
            double lowestLow = Double.MAX_VALUE;

            for (int j = i - kPeriod + 1; j <= i; j++) {
                highestHigh = Math.max(highestHigh, candles.get(j).getHigh());
                lowestLow = Math.min(lowestLow, candles.get(j).getLow());
            }

            // Get current close
            double close = candles.get(i).getClose();

            // Calculate raw %K
            double kValue;
            double range = highestHigh - lowestLow;

            // A window where every high and low are equal has no range, so the midpoint 50 is used
            // instead of dividing by zero.
            if (range == 0) {
                kValue = 50.0; // Avoid division by zero
            } else {
                kValue = ((close - lowestLow) / range) * 100.0;
            }

            rawKValues.add(kValue);
        }

        // Step 2: Apply slowing (if Fast Stochastic, slowing = 1)
        if (slowing > 1 && rawKValues.size() >= slowing) {
            // Smooth %K with SMA
            for (int i = slowing - 1; i < rawKValues.size(); i++) {
                // This is a plain moving average over the last slowing raw values. With slowing 3,
                // the first smoothed value averages raw indices 0 to 2 and belongs to candle
                // kPeriod + 1. When slowing is 1, or there are fewer raw values than slowing, the
                // raw values are copied unchanged.
                double sum = 0;
                for (int j = i - slowing + 1; j <= i; j++) {
                    sum += rawKValues.get(j);
                }
                fastKValues.add(sum / slowing);
            }
        } else {
            // Fast Stochastic - use raw K values directly
            fastKValues.addAll(rawKValues);
        }

        // Step 3: Calculate %D (SMA of %K)
        if (fastKValues.size() >= dPeriod) {
            // %D is an SMA of the smoothed %K, so its first value sits dPeriod - 1 entries later.
            // With fewer than dPeriod %K values, slowDValues stays empty and only the %K line is
            // drawn.
            for (int i = dPeriod - 1; i < fastKValues.size(); i++) {
                double sum = 0;
                for (int j = i - dPeriod + 1; j <= i; j++) {
                    sum += fastKValues.get(j);
                }
                slowDValues.add(sum / dPeriod);
            }
        }

        // This is set even when slowDValues is empty, as long as the guard passed.
        calculated = true;
    }

    @Override
    public void draw(GraphicsContext gc, double width, double height,
                     int startIndex, int endIndex, double candleWidth,
                     List<CandleData> candles, double minPrice, double maxPrice) {

        // Nothing is painted, not even the background, until calculate has produced at least one
        // %K value.
        if (fastKValues.isEmpty() || candles.isEmpty()) {
            return;
        }

        // Clear background
        gc.setFill(Color.rgb(20, 20, 20));
        // Background, border and reference lines are painted first, so the %K and %D lines and the
        // title text land on top.
        gc.fillRect(0, 0, width, height);

        // Draw border
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, 0, width, height);

        // Draw reference lines (overbought, oversold, middle)
        drawReferenceLines(gc, width, height);

        // Draw Fast %K line
        drawFastKLine(gc, width, height, candles, startIndex, endIndex, candleWidth);

        // Draw Slow %D line
        drawSlowDLine(gc, width, height, candles, startIndex, endIndex, candleWidth);

        // Draw indicator title and current values
        drawTitle(gc);
    }

    /**
     * Draw reference lines for overbought, oversold, and middle levels
     */
    private void drawReferenceLines(GraphicsContext gc, double width, double height) {
        gc.setStroke(Color.rgb(80, 80, 80));
        gc.setLineWidth(0.5);

        // Overbought line
        double overboughtY = height * (1.0 - overboughtLevel / 100.0);
        // Values map linearly onto the panel, with 100 at the top and 0 at the bottom. With height
        // 200, the level 80 sits at y = 200 * (1 - 0.8) = 40.
        gc.strokeLine(0, overboughtY, width, overboughtY);

        // Oversold line
        double oversoldY = height * (1.0 - oversoldLevel / 100.0);
        gc.strokeLine(0, oversoldY, width, oversoldY);

        // Middle line (50%)
        double middleY = height * 0.5;
        gc.strokeLine(0, middleY, width, middleY);

        // Draw labels
        gc.setFill(Color.rgb(160, 160, 160));
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));

        // Labels sit 2 pixels above their lines at the left edge. %.0f drops the decimals, so a
        // level such as 80.4 is labelled 80.
        gc.fillText(String.format("%.0f", overboughtLevel), 2, overboughtY - 2);
        gc.fillText(String.format("%.0f", oversoldLevel), 2, oversoldY - 2);
        gc.fillText("50", 2, middleY - 2);
    }

    /**
     * Draw Fast %K line
     */
    private void drawFastKLine(GraphicsContext gc, double width, double height,
                               List<CandleData> candles, int startIndex, int endIndex, double candleWidth) {
        if (fastKValues.isEmpty()) {
            return;
        }

        gc.setStroke(fastKColor);
        gc.setLineWidth(1.5);

        // Offset between a candle index and its %K index
        int kOffset = kPeriod - 1 + (slowing > 1 ? slowing - 1 : 0);

        double prevX = 0;
        double prevY = 0;
        boolean firstPoint = true;

        // Only candles from startIndex to endIndex are visited. x restarts at zero for startIndex
        // and centres each point in its candle slot, so candle startIndex + 2 with candleWidth 10
        // is at x = 25.
        for (int i = startIndex; i <= endIndex; i++) {
            int kIndex = i - kOffset;

            if (kIndex >= 0 && kIndex < fastKValues.size()) {
                double k = fastKValues.get(kIndex);
                double x = (i - startIndex) * candleWidth + candleWidth / 2;
                double y = height * (1.0 - k / 100.0);

                // Segments join consecutive plotted points. The first point only seeds prevX and
                // prevY, and candles whose list index is out of range are skipped.
                if (!firstPoint) {
                    gc.strokeLine(prevX, prevY, x, y);
                }

                prevX = x;
                prevY = y;
                firstPoint = false;
            }
        }
    }

    /**
     * Draw Slow %D line
     */
    private void drawSlowDLine(GraphicsContext gc, double width, double height,
                               List<CandleData> candles, int startIndex, int endIndex, double candleWidth) {
        if (slowDValues.isEmpty()) {
            return;
        }

        gc.setStroke(slowDColor);
        gc.setLineWidth(1.5);

        // Offset between a candle index and its %D index
        int dOffset = kPeriod - 1 + (slowing > 1 ? slowing - 1 : 0) + dPeriod - 1;

        double prevX = 0;
        double prevY = 0;
        boolean firstPoint = true;

        for (int i = startIndex; i <= endIndex; i++) {
            int dIndex = i - dOffset;

            if (dIndex >= 0 && dIndex < slowDValues.size()) {
                double d = slowDValues.get(dIndex);
                double x = (i - startIndex) * candleWidth + candleWidth / 2;
                double y = height * (1.0 - d / 100.0);

                if (!firstPoint) {
                    gc.strokeLine(prevX, prevY, x, y);
                }

                prevX = x;
                prevY = y;
                firstPoint = false;
            }
        }
    }

    /**
     * Draw indicator title and current values
     */
    private void drawTitle(GraphicsContext gc) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));

        // The label always reads Fast Stoch and lists kPeriod, dPeriod and slowing in that order,
        // for example Fast Stoch (5,3,3).
        String label = "Fast Stoch (" + kPeriod + "," + dPeriod + "," + slowing + ")";
        gc.fillText(label, 5, 15);

        // Show current %K and %D values if available
        if (!fastKValues.isEmpty()) {
            // The shown reading is the last list entry, which belongs to the newest candle, not to
            // endIndex of the visible range. The %K and %D texts sit at fixed x positions 200 and
            // 280.
            double currentK = fastKValues.get(fastKValues.size() - 1);
            gc.setFill(fastKColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%%K: %.2f", currentK), 200, 15);
        }

        if (!slowDValues.isEmpty()) {
            double currentD = slowDValues.get(slowDValues.size() - 1);
            gc.setFill(slowDColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%%D: %.2f", currentD), 280, 15);
        }
    }

    @Override
    public String getValueAt(int index) {
        // Indexes below getRequiredHistorySize() - 1 report N/A, which is index 9 with the
        // defaults. For positive periods this bound is at least kOffset, so kIndex below is never
        // negative.
        if (index < getRequiredHistorySize() - 1 || fastKValues.isEmpty()) {
            return "N/A";
        }

        // Offset between a candle index and its %K index
        int kOffset = kPeriod - 1 + (slowing > 1 ? slowing - 1 : 0);
        int kIndex = index - kOffset;

        // Indexes past the last calculated candle, such as a candle added after calculate ran,
        // also give N/A.
        if (kIndex >= fastKValues.size()) {
            return "N/A";
        }

        double kValue = fastKValues.get(kIndex);
        return formatValue(kValue);
    }

    @Override
    public Map<String, String> getAllValuesAt(int index) {
        // The map always holds both the %K and %D keys, with N/A where a value is missing, so
        // callers can read either key without a null check.
        Map<String, String> allValues = new HashMap<>();

        if (index < getRequiredHistorySize() - 1 || fastKValues.isEmpty()) {
            allValues.put("%K", "N/A");
            allValues.put("%D", "N/A");
            return allValues;
        }

        // Calculate %K
        int kOffset = kPeriod - 1 + (slowing > 1 ? slowing - 1 : 0);
        int kIndex = index - kOffset;

        if (kIndex >= 0 && kIndex < fastKValues.size()) {
            double kValue = fastKValues.get(kIndex);
            allValues.put("%K", formatValue(kValue));
        } else {
            allValues.put("%K", "N/A");
        }

        // Calculate %D
        int dOffset = kPeriod - 1 + (slowing > 1 ? slowing - 1 : 0) + dPeriod - 1;
        int dIndex = index - dOffset;

        if (dIndex >= 0 && dIndex < slowDValues.size()) {
            double dValue = slowDValues.get(dIndex);
            allValues.put("%D", formatValue(dValue));
        } else {
            allValues.put("%D", "N/A");
        }

        return allValues;
    }

    @Override
    public boolean requiresVolumeData() {
        return false;
    }

    /**
     * With the defaults this asks for 5 + 3 + 3 - 1 = 10 candles. getValueAt and getAllValuesAt
     * also use it as their lower index bound.
     */
    @Override
    public int getRequiredHistorySize() {
        // Need enough data for highest period + slowing + %D smoothing
        return kPeriod + slowing + dPeriod - 1;
    }

    @Override
    public Indicator createCopy() {
        // The copy gets the settings only. Its lists start empty, so calculate must run on it
        // before it can draw or answer queries.
        StochasticOscillatorIndicator copy = new StochasticOscillatorIndicator(kPeriod, dPeriod, slowing);
        copy.setOverboughtLevel(overboughtLevel);
        copy.setOversoldLevel(oversoldLevel);
        copy.setFastKColor(fastKColor);
        copy.setSlowDColor(slowDColor);
        copy.setVisible(isVisible());
        copy.setPrecision(getPrecision());
        return copy;
    }

    @Override
    public void applySettings(Map<String, Object> settings) {
        // Each key is optional and applied on its own. Periods accept an Integer or a numeric
        // String, and a String that fails to parse leaves the old value. Values go through the
        // setters, so zero or negative periods are ignored.
        if (settings.containsKey("kPeriod")) {
            Object value = settings.get("kPeriod");
            if (value instanceof Integer) {
                setKPeriod((Integer) value);
            } else if (value instanceof String) {
                try {
                    setKPeriod(Integer.parseInt((String) value));
                } catch (NumberFormatException e) {
                    // Ignore invalid format
                }
            }
        }

        if (settings.containsKey("dPeriod")) {
            Object value = settings.get("dPeriod");
            if (value instanceof Integer) {
                setDPeriod((Integer) value);
            } else if (value instanceof String) {
                try {
                    setDPeriod(Integer.parseInt((String) value));
                } catch (NumberFormatException e) {
                    // Ignore invalid format
                }
            }
        }

        if (settings.containsKey("slowing")) {
            Object value = settings.get("slowing");
            if (value instanceof Integer) {
                setSlowing((Integer) value);
            } else if (value instanceof String) {
                try {
                    setSlowing(Integer.parseInt((String) value));
                } catch (NumberFormatException e) {
                    // Ignore invalid format
                }
            }
        }

        if (settings.containsKey("overboughtLevel")) {
            Object value = settings.get("overboughtLevel");
            // Levels accept only a Double or a String. An Integer such as 80 matches neither
            // branch and is ignored.
            if (value instanceof Double) {
                setOverboughtLevel((Double) value);
            } else if (value instanceof String) {
                try {
                    setOverboughtLevel(Double.parseDouble((String) value));
                } catch (NumberFormatException e) {
                    // Ignore invalid format
                }
            }
        }

        if (settings.containsKey("oversoldLevel")) {
            Object value = settings.get("oversoldLevel");
            if (value instanceof Double) {
                setOversoldLevel((Double) value);
            } else if (value instanceof String) {
                try {
                    setOversoldLevel(Double.parseDouble((String) value));
                } catch (NumberFormatException e) {
                    // Ignore invalid format
                }
            }
        }

        // visible accepts only a Boolean and precision only an Integer; any other type is skipped
        // without error.
        if (settings.containsKey("visible")) {
            Object value = settings.get("visible");
            if (value instanceof Boolean) {
                setVisible((Boolean) value);
            }
        }

        if (settings.containsKey("precision")) {
            Object value = settings.get("precision");
            if (value instanceof Integer) {
                setPrecision((Integer) value);
            }
        }
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();

        // Periods are boxed as Integer and levels as Double, the same types applySettings accepts,
        // so these entries can be passed back to it.
        settings.put("kPeriod", kPeriod);
        settings.put("dPeriod", dPeriod);
        settings.put("slowing", slowing);
        settings.put("overboughtLevel", overboughtLevel);
        settings.put("oversoldLevel", oversoldLevel);
        settings.put("visible", isVisible());
        settings.put("precision", getPrecision());
        settings.put("fastKColor", fastKColor);
        settings.put("slowDColor", slowDColor);

        return settings;
    }

    /**
     * Check if market is overbought
     */
    public boolean isOverbought() {
        // Reads only the newest %K and tests strictly above the threshold, so a value equal to 80
        // is not overbought. Returns false before any calculation.
        if (fastKValues.isEmpty()) {
            return false;
        }

        double currentK = fastKValues.get(fastKValues.size() - 1);
        return currentK > overboughtLevel;
    }

    /**
     * Check if market is oversold
     */
    public boolean isOversold() {
        if (fastKValues.isEmpty()) {
            return false;
        }

        double currentK = fastKValues.get(fastKValues.size() - 1);
        return currentK < oversoldLevel;
    }

    /**
     * Check for bullish %K/%D crossover
     */
    public boolean isBullishCrossover() {
        // Both lists end at the newest candle, so the last two entries of each cover the same two
        // candles. A cross counts when %K was at or below %D one candle ago and is strictly above
        // now. Example: previous %K 40 and %D 42, then current 45 and 43, returns true.
        if (fastKValues.size() < 2 || slowDValues.size() < 2) {
            return false;
        }

        // Get recent values
        int kSize = fastKValues.size();
        int dSize = slowDValues.size();

        double currentK = fastKValues.get(kSize - 1);
        double currentD = slowDValues.get(dSize - 1);
        double previousK = fastKValues.get(kSize - 2);
        double previousD = slowDValues.get(dSize - 2);

        // Bullish crossover: %K crosses above %D
        return currentK > currentD && previousK <= previousD;
    }

    /**
     * Check for bearish %K/%D crossover
     */
    public boolean isBearishCrossover() {
        // This mirrors the bullish test: %K was at or above %D one candle ago and is strictly
        // below now.
        if (fastKValues.size() < 2 || slowDValues.size() < 2) {
            return false;
        }

        // Get recent values
        int kSize = fastKValues.size();
        int dSize = slowDValues.size();

        double currentK = fastKValues.get(kSize - 1);
        double currentD = slowDValues.get(dSize - 1);
        double previousK = fastKValues.get(kSize - 2);
        double previousD = slowDValues.get(dSize - 2);

        // Bearish crossover: %K crosses below %D
        return currentK < currentD && previousK >= previousD;
    }

    /**
     * Check for bullish divergence
     * Note: This is a simple detection method based on %K only
     */
    public boolean isBullishDivergence() {
        // Five %K values are required, though only the entries at size - 1 and size - 4 are read.
        // With oversold 20, a move from 12 three candles ago to 15 now returns true. A move to 25
        // does not, since both values must stay under the level.
        if (fastKValues.size() < 5) { // Need enough data to compare
            return false;
        }

        // Compare the current %K with the value three bars earlier
        int size = fastKValues.size();
        double currentK = fastKValues.get(size - 1);
        double previousK = fastKValues.get(size - 4);

        // Both in the oversold zone and %K is rising
        return currentK < oversoldLevel &&
                previousK < oversoldLevel &&
                currentK > previousK;
    }

    /**
     * Check for bearish divergence
     * Note: This is a simple detection method based on %K only
     */
    public boolean isBearishDivergence() {
        // This mirrors the bullish case in the overbought zone. With overbought 80, a move from 92
        // three candles ago to 85 now returns true.
        if (fastKValues.size() < 5) { // Need enough data to compare
            return false;
        }

        // Compare the current %K with the value three bars earlier
        int size = fastKValues.size();
        double currentK = fastKValues.get(size - 1);
        double previousK = fastKValues.get(size - 4);

        // Both in the overbought zone and %K is falling
        return currentK > overboughtLevel &&
                previousK > overboughtLevel &&
                currentK < previousK;
    }

    // Getters and setters

    public int getKPeriod() {
        return kPeriod;
    }

    public void setKPeriod(int kPeriod) {
        // Zero or negative periods are ignored. An accepted value calls invalidate, since the
        // stored lists were built with the old period. setDPeriod and setSlowing follow the same
        // rule.
        if (kPeriod > 0) {
            this.kPeriod = kPeriod;
            invalidate();
        }
    }

    public int getDPeriod() {
        return dPeriod;
    }

    public void setDPeriod(int dPeriod) {
        if (dPeriod > 0) {
            this.dPeriod = dPeriod;
            invalidate();
        }
    }

    public int getSlowing() {
        return slowing;
    }

    public void setSlowing(int slowing) {
        if (slowing > 0) {
            this.slowing = slowing;
            invalidate();
        }
    }

    public double getOverboughtLevel() {
        return overboughtLevel;
    }

    public void setOverboughtLevel(double overboughtLevel) {
        // Levels are read only when drawing and in the signal checks, never by calculate, so
        // changing them needs no invalidate.
        this.overboughtLevel = overboughtLevel;
    }

    public double getOversoldLevel() {
        return oversoldLevel;
    }

    public void setOversoldLevel(double oversoldLevel) {
        this.oversoldLevel = oversoldLevel;
    }

    public Color getFastKColor() {
        return fastKColor;
    }

    public void setFastKColor(Color fastKColor) {
        this.fastKColor = fastKColor;
    }

    public Color getSlowDColor() {
        return slowDColor;
    }

    public void setSlowDColor(Color slowDColor) {
        this.slowDColor = slowDColor;
    }

    public List<Double> getFastKValues() {
        // Returns a new list, so callers cannot alter the list that draw and the signal checks
        // read.
        return new ArrayList<>(fastKValues);
    }

    public List<Double> getSlowDValues() {
        return new ArrayList<>(slowDValues);
    }
}
