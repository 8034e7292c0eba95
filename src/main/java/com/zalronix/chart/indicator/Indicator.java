/*
 * Base for chart indicators: keeps identity, display options, calculation state and the value
 * range, and supplies moving-average, deviation, high/low and formatting helpers to subclasses.
 * Subclasses fill in calculate and draw; the calculated flag and lastCalculation, set by them and
 * cleared by invalidate, decide what needsRecalculation reports. Settings persist as Properties by
 * turning getSettings into strings and, on load, guessing each string's type before handing the
 * map to applySettings.
 */
package com.zalronix.chart.indicator;

import com.zalronix.chart.data.CandleData;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public abstract class Indicator {
    protected String id;
    protected String name;
    protected String shortName;
    protected String description;
    protected IndicatorType type;
    protected boolean visible = true;
    protected boolean showInMainWindow = true;
    protected int subWindowHeight = 100;
    protected Color backgroundColor = Color.TRANSPARENT;

    protected boolean calculated = false;
    protected LocalDateTime lastCalculation;
    protected boolean optimized = false;
    protected boolean realTimeCalculation = true;

    protected int precision = 4;
    protected double minValue = Double.NaN;
    protected double maxValue = Double.NaN;

    /**
     * id doubles as the initial name and shortName, and name drives equals, hashCode and toString;
     * lastCalculation starts at construction time so needsRecalculation has a time to compare
     * before the first calculate.
     */
    public Indicator(String id, String description, IndicatorType type) {
        this.id = id;
        this.name = id;
        this.shortName = id;
        this.description = description;
        this.type = type;
        this.lastCalculation = LocalDateTime.now();
    }

    public abstract void calculate(List<CandleData> data);
    public abstract void draw(GraphicsContext gc, double width, double height,
                            int startIndex, int endIndex, double startX,
                            List<CandleData> visibleData, double minPrice, double maxPrice);
    public abstract String getValueAt(int index);

    public abstract Map<String, String> getAllValuesAt(int index);

    public abstract Indicator createCopy();
    public abstract void applySettings(Map<String, Object> settings);
    public abstract Map<String, Object> getSettings();

    public IndicatorType getIndicatorType() { return type; }
    public abstract boolean requiresVolumeData();
    public abstract int getRequiredHistorySize();

    public boolean getIsVisible() { return visible; }

    protected double calculateSMA(List<Double> data, int period, int index) {
        // NaN until the window is full or when index is past the end; data [1, 2, 3, 4] with
        // period 3 and index 3 gives (2 + 3 + 4) / 3 = 3.
        if (index < period - 1 || data.size() <= index) return Double.NaN;

        double sum = 0.0;
        for (int i = index - period + 1; i <= index; i++) {
            sum += data.get(i);
        }
        return sum / period;
    }

    protected double calculateEMA(List<Double> data, int period, int index, Double previousEMA) {
        if (index < 0 || data.size() <= index) return Double.NaN;

        // Period 9 gives a multiplier of 0.2, so a previous EMA of 10 and a current value of 15
        // give 15 * 0.2 + 10 * 0.8 = 11.
        double multiplier = 2.0 / (period + 1);
        double currentValue = data.get(index);

        // With no usable previous value the series is seeded with the SMA at index, or NaN while
        // fewer than period values exist.
        if (previousEMA == null || Double.isNaN(previousEMA)) {
            return index >= period - 1 ? calculateSMA(data, period, index) : Double.NaN;
        }

        return (currentValue * multiplier) + (previousEMA * (1.0 - multiplier));
    }

    protected double calculateWilderMA(double currentValue, double previousMA, int period) {
        // A NaN previous value seeds the average with the current one; after that, period 14,
        // previous 50 and current 64 give (50 * 13 + 64) / 14 = 51.
        if (Double.isNaN(previousMA)) return currentValue;
        return (previousMA * (period - 1) + currentValue) / period;
    }

    protected double calculateStandardDeviation(List<Double> data, int period, int index) {
        if (index < period - 1 || data.size() <= index) return Double.NaN;

        double mean = calculateSMA(data, period, index);
        if (Double.isNaN(mean)) return Double.NaN;

        double sumSquaredDiff = 0.0;
        for (int i = index - period + 1; i <= index; i++) {
            double diff = data.get(i) - mean;
            sumSquaredDiff += diff * diff;
        }

        // Divides by period, not period - 1, giving the population deviation: 2, 4, 4, 4, 5, 5, 7,
        // 9 over period 8 have mean 5, squared differences summing to 32, and result 2.
        return Math.sqrt(sumSquaredDiff / period);
    }

    protected double findHighest(List<CandleData> data, int period, int index) {
        if (index < period - 1 || data.size() <= index) return Double.NaN;

        // Starting from negative infinity means a window of highs that are all zero or negative
        // returns the actual highest of them.
        double highest = Double.NEGATIVE_INFINITY;
        for (int i = index - period + 1; i <= index; i++) {
            highest = Math.max(highest, data.get(i).getHigh());
        }
        return highest;
    }

    protected double findLowest(List<CandleData> data, int period, int index) {
        if (index < period - 1 || data.size() <= index) return Double.NaN;

        // Starts from the largest double so any finite low in the window replaces it.
        double lowest = Double.MAX_VALUE;
        for (int i = index - period + 1; i <= index; i++) {
            lowest = Math.min(lowest, data.get(i).getLow());
        }
        return lowest;
    }

    protected String formatValue(double value) {
        // NaN and infinities print as N/A; other values use precision decimal places and the
        // default locale's number format through String.format.
        if (Double.isNaN(value) || Double.isInfinite(value)) return "N/A";
        return String.format("%." + precision + "f", value);
    }

    protected boolean canCalculate(List<CandleData> data) {
        // A null list counts as too short, so callers need no separate null check.
        return data != null && data.size() >= getRequiredHistorySize();
    }

    public void invalidate() {
        calculated = false;
    }

    public boolean needsRecalculation(LocalDateTime lastDataUpdate) {
        // Stale when never calculated or invalidated, or when the data changed after the last
        // calculation; a null update time falls back to the calculated flag alone.
        return !calculated || (lastDataUpdate != null && lastDataUpdate.isAfter(lastCalculation));
    }

    protected void updateMinMaxValues(List<Double> values) {
        if (values == null || values.isEmpty()) {
            minValue = Double.NaN;
            maxValue = Double.NaN;
            return;
        }

        // Nulls, NaN and infinities are skipped; if none remain, both ends become NaN through
        // orElse.
        double newMin = values.stream().filter(v -> v != null && !Double.isNaN(v) && !Double.isInfinite(v))
                              .mapToDouble(Double::doubleValue).min().orElse(Double.NaN);
        double newMax = values.stream().filter(v -> v != null && !Double.isNaN(v) && !Double.isInfinite(v))
                              .mapToDouble(Double::doubleValue).max().orElse(Double.NaN);

        minValue = newMin;
        maxValue = newMax;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getShortName() { return shortName; }
    public void setShortName(String shortName) { this.shortName = shortName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public IndicatorType getType() { return type; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isShowInMainWindow() { return showInMainWindow; }
    public void setShowInMainWindow(boolean showInMainWindow) { this.showInMainWindow = showInMainWindow; }

    public int getSubWindowHeight() { return subWindowHeight; }
    public void setSubWindowHeight(int subWindowHeight) { this.subWindowHeight = subWindowHeight; }

    public Color getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(Color backgroundColor) { this.backgroundColor = backgroundColor; }

    public double getMinValue() { return minValue; }
    public double getMaxValue() { return maxValue; }
    protected void setMinValue(double minValue) { this.minValue = minValue; }
    protected void setMaxValue(double maxValue) { this.maxValue = maxValue; }

    public boolean isCalculated() { return calculated; }
    public LocalDateTime getLastCalculation() { return lastCalculation; }

    public boolean isOptimized() { return optimized; }
    public void setOptimized(boolean optimized) { this.optimized = optimized; }

    public boolean isRealTimeCalculation() { return realTimeCalculation; }
    public void setRealTimeCalculation(boolean realTimeCalculation) { this.realTimeCalculation = realTimeCalculation; }

    public int getPrecision() { return precision; }
    public void setPrecision(int precision) {
        // Clamps to 0..8, so 12 becomes 8 and -1 becomes 0.
        this.precision = Math.max(0, Math.min(8, precision));
    }

    public Properties saveSettings() {
        Properties props = new Properties();
        Map<String, Object> settings = getSettings();

        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            // Null setting values are left out; the others are stored through toString.
            if (entry.getValue() != null) {
                props.setProperty(entry.getKey(), entry.getValue().toString());
            }
        }

        return props;
    }

    public void loadFromProperties(Properties props) {
        Map<String, Object> settings = new HashMap<>();

        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);

            try {
                // The type is guessed from the text: exact lowercase true or false become Boolean,
                // whole numbers Integer, numbers with a decimal point and digits after it Double,
                // and anything else stays a String.
                if (value.equals("true") || value.equals("false")) {
                    settings.put(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+")) {
                    settings.put(key, Integer.parseInt(value));
                } else if (value.matches("-?\\d*\\.\\d+([eE]-?\\d+)?")) {
                    settings.put(key, Double.parseDouble(value));
                } else {
                    settings.put(key, value);
                }
            } catch (NumberFormatException e) {
                settings.put(key, value);
            }
        }

        // applySettings decides which keys and types it accepts; every parsed entry is passed
        // along, recognised or not.
        applySettings(settings);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Two indicators are equal when they are the same class and share a name, consistent with
        // hashCode using name alone.
        if (obj == null || getClass() != obj.getClass()) return false;
        Indicator indicator = (Indicator) obj;
        return name.equals(indicator.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
