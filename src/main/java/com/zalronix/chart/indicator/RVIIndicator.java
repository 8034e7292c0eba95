/*
 * Computes the Relative Vigor Index from candle data and draws it in its own sub-window. calculate
 * turns each candle's close-open and high-low ranges into two series and smooths both with a
 * 1-2-2-1 weighted average followed by a simple moving average of period length. It divides the
 * two to get the RVI, then applies the same 1-2-2-1 weighting to the RVI to get the signal line.
 * The drawing, lookup and crossover methods read rviValues and signalValues, which only calculate
 * fills, so they return nothing useful until it has run. Both lines are drawn clamped to a fixed
 * -1..1 scale, whatever price range draw receives.
 */
package com.zalronix.chart.indicator;

import com.zalronix.chart.data.CandleData;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class RVIIndicator extends Indicator {
    /**
     * Length of the moving average inside calculateSmoothedValues; it also sets the minimum candle
     * count (period + 3) and both drawing offsets.
     */
    private int period = 10;
    private Color rviColor = Color.CYAN;
    private Color signalColor = Color.RED;
    /**
     * Mirror of rviValues read by getValueAt; setPeriod clears only this list.
     */
    private List<Double> values = new ArrayList<>();
    /**
     * Entry k belongs to candle k + period + 2, because the 1-2-2-1 weighting uses up three
     * candles and the moving average another period - 1; with period 10, rviValues[0] is candle
     * 12.
     */
    private List<Double> rviValues = new ArrayList<>();
    /**
     * Entry m is the 1-2-2-1 average of rviValues[m..m+3], so it ends on the same candle as
     * rviValues[m + 3], candle m + period + 5; the list is three entries shorter than rviValues.
     */
    private List<Double> signalValues = new ArrayList<>();

    public RVIIndicator() {
        super("RVI", "Relative Vigor Index", IndicatorType.SUB_WINDOW);
        // These bounds match the fixed -1..1 drawing scale; calculate later hands values to the
        // inherited updateMinMaxValues.
        this.minValue = -1.0;
        this.maxValue = 1.0;
    }

    public RVIIndicator(int period) {
        this();
        // Stored as given, without the positive check that setPeriod applies.
        this.period = period;
    }

    @Override
    public void calculate(List<CandleData> data) {
        // All three lists are cleared before the length check, so a call with too little data
        // leaves the indicator empty rather than still showing the previous result.
        values.clear();
        rviValues.clear();
        signalValues.clear();

        // With n candles the weighting leaves n - 3 entries and the moving average n - period - 2,
        // so period + 3 candles are the least that yields one RVI value; with period 10, 13
        // candles give exactly one.
        if (data == null || data.size() < period + 3) {
            calculated = false;
            return;
        }

        List<Double> closeOpenDiffs = new ArrayList<>();
        List<Double> highLowDiffs = new ArrayList<>();

        // Calculate price differences
        for (CandleData candle : data) {
            double close = candle.getClose();
            double open = candle.getOpen();
            double high = candle.getHigh();
            double low = candle.getLow();

            closeOpenDiffs.add(close - open);
            highLowDiffs.add(high - low != 0 ? (high - low) : 0.0001); // Avoid division by zero
        }

        // Calculate smoothed values using weighted average over 4 periods
        List<Double> smoothedCloseOpen = calculateSmoothedValues(closeOpenDiffs);
        // Both smoothed series have the same length, because they come from input lists of equal
        // size with the same period.
        List<Double> smoothedHighLow = calculateSmoothedValues(highLowDiffs);

        // Calculate RVI (Numerator/Denominator)
        for (int i = 0; i < Math.min(smoothedCloseOpen.size(), smoothedHighLow.size()); i++) {
            // Example: a smoothed close-open of 0.6 over a smoothed high-low of 1.2 gives an RVI
            // of 0.5; values beyond ±1 are kept here and are only clamped when drawn.
            double rvi = smoothedCloseOpen.get(i) / smoothedHighLow.get(i);
            rviValues.add(rvi);
        }

        // Calculate SRVI (Signal line)
        for (int i = 3; i < rviValues.size(); i++) {
            // Same 1-2-2-1 weights over the last four RVI entries, divided by their sum of 6; no
            // signal exists until there are four RVI entries.
            double srvi = (rviValues.get(i) + 2 * rviValues.get(i - 1) + 2 * rviValues.get(i - 2) + rviValues.get(i - 3)) / 6.0;
            signalValues.add(srvi);
        }

        // Use RVI values as main values
        values.addAll(rviValues);
        updateMinMaxValues(values);
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }

    /**
     * Returns a twice-smoothed series: a 1-2-2-1 weighted average over each run of four inputs,
     * then a plain average of each run of period weighted entries, giving priceDiffs.size() -
     * period - 2 entries or an empty list when too short. Example with period 2 and inputs 1, 2,
     * 3, 4, 5: the weighted entries are (4 + 6 + 4 + 1) / 6 = 2.5 and (5 + 8 + 6 + 2) / 6 = 3.5,
     * so the result is the single entry 3.0.
     */
    private List<Double> calculateSmoothedValues(List<Double> priceDiffs) {
        List<Double> smoothed = new ArrayList<>();

        if (priceDiffs.size() < 4) {
            return smoothed;
        }

        // First apply 4-period weighted average
        List<Double> weighted = new ArrayList<>();
        for (int i = 3; i < priceDiffs.size(); i++) {
            double avg = (priceDiffs.get(i) + 2 * priceDiffs.get(i - 1) +
                    2 * priceDiffs.get(i - 2) + priceDiffs.get(i - 3)) / 6.0;
            weighted.add(avg);
        }

        // Then apply moving average with specified period
        if (weighted.size() >= period) {
            for (int i = period - 1; i < weighted.size(); i++) {
                double sum = 0;
                // Each window is summed afresh, costing period additions per output entry.
                for (int j = i - period + 1; j <= i; j++) {
                    sum += weighted.get(j);
                }
                smoothed.add(sum / period);
            }
        }

        return smoothed;
    }

    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight,
                     int firstVisibleIndex, int lastVisibleIndex, double candleWidth,
                     List<CandleData> data, double minPrice, double maxPrice) {
        // Nothing is drawn before a successful calculate, or when calculate produced no RVI
        // entries.
        if (!calculated || rviValues.isEmpty() || data.isEmpty()) {
            return;
        }

        // RVI is drawn in sub-window, so we use the full provided dimensions
        double rviTop = 0;
        // The sub-window's full height spans -1..1; minPrice and maxPrice are not used anywhere in
        // this drawing.
        double rviHeight = chartHeight;

        // Draw background
        gc.setFill(Color.rgb(20, 20, 20, 0.3));
        // The translucent fill goes first so that the reference lines and both series are painted
        // over it.
        gc.fillRect(0, rviTop, chartWidth, rviHeight);

        // Draw border
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, rviTop, chartWidth, rviHeight);

        // Draw zero line and reference levels
        drawReferenceLines(gc, chartWidth, rviTop, rviHeight);

        // Draw RVI line
        drawRVILine(gc, chartWidth, rviTop, rviHeight, data, firstVisibleIndex, lastVisibleIndex, candleWidth);

        // Draw signal line
        drawSignalLine(gc, chartWidth, rviTop, rviHeight, data, firstVisibleIndex, lastVisibleIndex, candleWidth);

        // Draw labels
        drawTitle(gc, rviTop);
    }

    /**
     * Positions follow the same mapping as the series lines, y = top + height * (1 - (v + 1) / 2):
     * 0.5 lands at a quarter of the height, 0 at the middle and -0.5 at three quarters.
     */
    private void drawReferenceLines(GraphicsContext gc, double chartWidth, double rviTop, double rviHeight) {
        gc.setStroke(Color.rgb(80, 80, 80));
        gc.setLineWidth(0.5);

        // Zero line
        double zeroY = rviTop + rviHeight * 0.5;
        gc.strokeLine(0, zeroY, chartWidth, zeroY);

        // Overbought/Oversold levels (0.5 and -0.5)
        double overboughtY = rviTop + rviHeight * 0.25;
        gc.strokeLine(0, overboughtY, chartWidth, overboughtY);

        double oversoldY = rviTop + rviHeight * 0.75;
        gc.strokeLine(0, oversoldY, chartWidth, oversoldY);

        // Labels
        gc.setFill(Color.rgb(160, 160, 160));
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
        // The text offsets put the 0.5 label just above its line and the 0 and -0.5 labels just
        // below theirs.
        gc.fillText("0.5", 2, overboughtY - 2);
        gc.fillText("0", 2, zeroY + 5);
        gc.fillText("-0.5", 2, oversoldY + 12);
    }

    /**
     * Plots one point per visible candle that has an RVI entry, centred in that candle's slot, and
     * joins consecutive points.
     */
    private void drawRVILine(GraphicsContext gc, double chartWidth, double rviTop, double rviHeight,
                             List<CandleData> data, int firstVisibleIndex, int lastVisibleIndex, double candleWidth) {
        if (rviValues.isEmpty()) return;

        gc.setStroke(rviColor);
        gc.setLineWidth(1.5);

        double lastX = 0;
        double lastY = 0;
        // The first plotted point only sets the start; segments begin with the second point.
        boolean first = true;

        // Candle i is drawn from rviValues[i - (period + 2)]. Candles whose index falls outside
        // the list are skipped without breaking the line.
        int startOffset = period + 2; // RVI calculation requires extra periods

        for (int i = firstVisibleIndex; i <= lastVisibleIndex && i < data.size(); i++) {
            int rviIndex = i - startOffset;
            if (rviIndex < 0 || rviIndex >= rviValues.size()) continue;

            double rviValue = rviValues.get(rviIndex);

            // Clamp RVI value to the -1..1 range
            double normalizedRVI = Math.max(-1.0, Math.min(1.0, rviValue));
            // Example: an RVI of 0.5 gives displayValue 0.75, and with rviTop 0 and rviHeight 100
            // the point sits at y = 25; an RVI of 1.7 is clamped to 1 and drawn on the top edge.
            double displayValue = (normalizedRVI + 1.0) / 2.0; // Convert to 0-1 range

            // x is measured from the first visible candle, so scrolling by one candle shifts every
            // point by candleWidth.
            double x = (i - firstVisibleIndex) * candleWidth + candleWidth / 2;
            double y = rviTop + rviHeight * (1 - displayValue);

            if (!first) {
                gc.strokeLine(lastX, lastY, x, y);
            }

            lastX = x;
            lastY = y;
            first = false;
        }
    }

    /**
     * Same plotting as drawRVILine, but entries start three candles later; with period 10, candle
     * 15 is the first to show, using signalValues[0].
     */
    private void drawSignalLine(GraphicsContext gc, double chartWidth, double rviTop, double rviHeight,
                                List<CandleData> data, int firstVisibleIndex, int lastVisibleIndex, double candleWidth) {
        if (signalValues.isEmpty()) return;

        gc.setStroke(signalColor);
        gc.setLineWidth(1.5);

        double lastX = 0;
        double lastY = 0;
        boolean first = true;

        // Candle i is drawn from signalValues[i - (period + 5)].
        int startOffset = period + 5; // Signal line requires more periods

        for (int i = firstVisibleIndex; i <= lastVisibleIndex && i < data.size(); i++) {
            int signalIndex = i - startOffset;
            if (signalIndex < 0 || signalIndex >= signalValues.size()) continue;

            double signalValue = signalValues.get(signalIndex);

            // Clamp signal value to the -1..1 range
            double normalizedSignal = Math.max(-1.0, Math.min(1.0, signalValue));
            double displayValue = (normalizedSignal + 1.0) / 2.0; // Convert to 0-1 range

            double x = (i - firstVisibleIndex) * candleWidth + candleWidth / 2;
            double y = rviTop + rviHeight * (1 - displayValue);

            if (!first) {
                gc.strokeLine(lastX, lastY, x, y);
            }

            lastX = x;
            lastY = y;
            first = false;
        }
    }

    /**
     * The title and both current values share one baseline at rviTop + 15, at fixed x positions 5,
     * 80 and 160.
     */
    private void drawTitle(GraphicsContext gc, double rviTop) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));

        String title = "RVI (" + period + ")";
        gc.fillText(title, 5, rviTop + 15);

        // Show current values
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
        // The values shown are the last entries, which belong to the latest candle, not to the
        // visible range.
        if (!rviValues.isEmpty()) {
            double currentRVI = rviValues.get(rviValues.size() - 1);
            gc.setFill(rviColor);
            gc.fillText(String.format("RVI: %.4f", currentRVI), 80, rviTop + 15);
        }

        if (!signalValues.isEmpty()) {
            double currentSignal = signalValues.get(signalValues.size() - 1);
            gc.setFill(signalColor);
            gc.fillText(String.format("Signal: %.4f", currentSignal), 160, rviTop + 15);
        }
    }

    @Override
    public String getValueAt(int index) {
        // index selects a list entry, not a candle; candle i corresponds to entry i - period - 2.
        if (index >= 0 && index < values.size()) {
            return formatValue(values.get(index));
        }
        return "N/A";
    }

    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();

        // The index is used directly on the RVI list with no candle offset. The RVI entry at an
        // index goes with the signal entry three places earlier, which ends on the same candle.
        if (index >= 0 && index < rviValues.size()) {
            allValues.put("RVI", formatValue(rviValues.get(index)));
        }

        if (index >= 3 && index - 3 < signalValues.size()) {
            allValues.put("Signal", formatValue(signalValues.get(index - 3)));
        }

        if (index >= 3 && index < rviValues.size() && index - 3 < signalValues.size()) {
            double rvi = rviValues.get(index);
            double signal = signalValues.get(index - 3);

            // Equal RVI and signal values count as Bearish.
            if (rvi > signal) {
                allValues.put("Status", "Bullish");
            } else {
                allValues.put("Status", "Bearish");
            }

            // Overbought/Oversold conditions
            if (rvi > 0.5) {
                // The thresholds are strict, so exactly 0.5 or -0.5 is Neutral.
                allValues.put("Condition", "Overbought");
            } else if (rvi < -0.5) {
                allValues.put("Condition", "Oversold");
            } else {
                allValues.put("Condition", "Neutral");
            }
        }

        return allValues;
    }

    @Override
    public Indicator createCopy() {
        // Only configuration is copied; the copy's series stay empty until calculate runs on it.
        RVIIndicator copy = new RVIIndicator(period);
        copy.rviColor = this.rviColor;
        copy.signalColor = this.signalColor;
        copy.visible = this.visible;
        copy.showInMainWindow = this.showInMainWindow;

        return copy;
    }

    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("period")) {
            // A value that is not an Integer makes this cast throw ClassCastException; a
            // non-positive period is ignored by setPeriod.
            setPeriod((Integer) settings.get("period"));
        }
        if (settings.containsKey("rviColor")) {
            // Colors are read as Color objects only and assigned without a null check.
            rviColor = (Color) settings.get("rviColor");
        }
        if (settings.containsKey("signalColor")) {
            signalColor = (Color) settings.get("signalColor");
        }
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        // The keys match those read by applySettings, so this map can be passed straight back to
        // it.
        settings.put("period", period);
        settings.put("rviColor", rviColor);
        settings.put("signalColor", signalColor);
        return settings;
    }

    @Override
    public boolean requiresVolumeData() {
        return false; // RVI doesn't use volume data
    }

    @Override
    public int getRequiredHistorySize() {
        // Asks for more history than the period + 3 candles calculate needs at minimum.
        return period + 10; // Need extra periods for smoothing calculations
    }

    // RVI-specific methods

    /**
     * Check if there is a bullish crossover (RVI crosses above signal line)
     */
    public boolean isBullishCrossover() {
        // Two signal entries, and so at least five RVI entries, are needed; both lists end on the
        // latest candle, so their last entries line up.
        if (rviValues.size() < 2 || signalValues.size() < 2) return false;

        int lastIndex = rviValues.size() - 1;
        int signalIndex = signalValues.size() - 1;

        double currentRVI = rviValues.get(lastIndex);
        double currentSignal = signalValues.get(signalIndex);
        double previousRVI = rviValues.get(lastIndex - 1);
        double previousSignal = signalValues.get(signalIndex - 1);

        // Example: previous RVI 0.10 under signal 0.12 and current RVI 0.15 over signal 0.13 gives
        // true; a previous tie also counts as below.
        return currentRVI > currentSignal && previousRVI <= previousSignal;
    }

    /**
     * Check if there is a bearish crossover (RVI crosses below signal line)
     */
    public boolean isBearishCrossover() {
        if (rviValues.size() < 2 || signalValues.size() < 2) return false;

        int lastIndex = rviValues.size() - 1;
        int signalIndex = signalValues.size() - 1;

        double currentRVI = rviValues.get(lastIndex);
        double currentSignal = signalValues.get(signalIndex);
        double previousRVI = rviValues.get(lastIndex - 1);
        double previousSignal = signalValues.get(signalIndex - 1);

        // Mirror of the bullish test, where a previous tie counts as above.
        return currentRVI < currentSignal && previousRVI >= previousSignal;
    }

    /**
     * Check for overbought condition
     */
    public boolean isOverbought() {
        if (rviValues.isEmpty()) return false;
        // Strictly above 0.5, matching the Overbought condition in getAllValuesAt.
        return rviValues.get(rviValues.size() - 1) > 0.5;
    }

    /**
     * Check for oversold condition
     */
    public boolean isOversold() {
        if (rviValues.isEmpty()) return false;
        return rviValues.get(rviValues.size() - 1) < -0.5;
    }

    /**
     * Get current RVI value
     */
    public double getCurrentRVI() {
        // Returns 0.0 when nothing is calculated, which cannot be told apart from a real RVI of
        // zero.
        if (rviValues.isEmpty()) return 0.0;
        return rviValues.get(rviValues.size() - 1);
    }

    /**
     * Get current signal value
     */
    public double getCurrentSignal() {
        if (signalValues.isEmpty()) return 0.0;
        return signalValues.get(signalValues.size() - 1);
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        // Non-positive periods are ignored. Only values is cleared; rviValues and signalValues,
        // read by getAllValuesAt and the crossover and current-value methods, keep their contents
        // until calculate runs again, while draw stops because calculated is false.
        if (period > 0) {
            this.period = period;
            this.values.clear();
            this.calculated = false;
        }
    }

    public Color getRviColor() {
        return rviColor;
    }

    public void setRviColor(Color rviColor) {
        this.rviColor = rviColor;
    }

    public Color getSignalColor() {
        return signalColor;
    }

    public void setSignalColor(Color signalColor) {
        this.signalColor = signalColor;
    }

    public List<Double> getValues() {
        // Each of these list getters returns a copy, so callers cannot change the internal lists.
        return new ArrayList<>(values);
    }

    public List<Double> getRviValues() {
        return new ArrayList<>(rviValues);
    }

    public List<Double> getSignalValues() {
        return new ArrayList<>(signalValues);
    }

    public double getPreferredHeight() {
        return 100.0; // RVI preferred height
    }
}
