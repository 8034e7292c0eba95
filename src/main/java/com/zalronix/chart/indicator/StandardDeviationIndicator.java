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

/**
 * Standard Deviation Indicator
 * Measures the volatility of price movements relative to their mean
 */
public class StandardDeviationIndicator extends Indicator {
    
    /**
     * Window length for each deviation value; setPeriod only accepts values above zero, but the
     * constructor stores whatever it is given.
     */
    private int period = 20;
    private Color stdDevColor = Color.YELLOW;
    
    // Data
    private List<Double> values = new ArrayList<>();
    
    /**
     * Starts the scale floor at zero; maxValue is raised by calculate but never lowered, so it
     * only grows across recalculations.
     */
    public StandardDeviationIndicator() {
        super("StdDev", "Standard Deviation", IndicatorType.SUB_WINDOW);
        minValue = 0.0;  // Standard Deviation is always >= 0
        maxValue = Double.MAX_VALUE;  // No upper limit
    }
    
    public StandardDeviationIndicator(int period) {
        this();
        this.period = period;
    }
    
    /**
     * Computes the population standard deviation (divides by period, not period - 1) of closing
     * prices over a sliding window. values[k] belongs to candle k + period - 1, so the list is
     * period - 1 shorter than the candle list.
     */
    @Override
    public void calculate(List<CandleData> candles) {
        values.clear();
        
        // With fewer candles than one window, values stays empty and calculated is reset to false.
        if (candles.size() < period) {
            calculated = false;
            return;
        }
        
        // Calculate Standard Deviation
        for (int i = period - 1; i < candles.size(); i++) {
            // First, calculate the SMA (simple moving average/mean)
            double sum = 0;
            for (int j = i - period + 1; j <= i; j++) {
                sum += candles.get(j).getClose();
            }
            // Example with period 3 and closes 10, 12, 14: mean 12, squared diffs 4+0+4 = 8, 8/3 ≈
            // 2.667, sqrt ≈ 1.633.
            double mean = sum / period;
            
            // Now calculate the sum of squared differences from the mean
            double squaredDiffSum = 0;
            for (int j = i - period + 1; j <= i; j++) {
                double diff = candles.get(j).getClose() - mean;
                squaredDiffSum += diff * diff;
            }
            
            // Calculate standard deviation
            double stdDev = Math.sqrt(squaredDiffSum / period);
            // Each window is summed twice from scratch, so the cost is about candles × period.
            values.add(stdDev);
            
            // Update max value for scaling
            if (stdDev > maxValue) {
                maxValue = stdDev;
            }
        }
        
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }
    
    /**
     * Left empty because rendering for this indicator goes through the sub-window overload, which
     * takes an explicit topY and height.
     */
    @Override
    public void draw(GraphicsContext gc, double x, double y, int startIndex, int endIndex, 
                    double candleSpacing, List<CandleData> candles, 
                    double chartHeight, double viewportHeight) {
        // Drawing is done by the sub-window draw method below
    }
    
    /**
     * Draws the indicator into a sub-window region starting at topY
     */
    public void draw(GraphicsContext gc, double x, double y, double height, double candleSpacing,
                    double width, double topY, double chartSubHeight,
                    List<CandleData> candles, int startIndex, int endIndex) {
        if (values.isEmpty() || candles.isEmpty()) return;
        
        // Draw background
        gc.setFill(Color.rgb(20, 20, 20));
        gc.fillRect(0, topY, width, chartSubHeight);
        
        // Draw border
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1.0);
        gc.strokeRect(0, topY, width, chartSubHeight);
        
        // Find min/max standard deviation values for scaling
        double minStdDev = Double.MAX_VALUE;
        double maxStdDev = 0;
        
        // Index i is a screen slot; startIndex + i is the candle index, shifted by period - 1 to
        // reach the value for that candle. Slots before the first full window fall outside the
        // range and are skipped.
        for (int i = 0; i < candles.size(); i++) {
            int actualIndex = startIndex + i - (period - 1);
            if (actualIndex >= 0 && actualIndex < values.size()) {
                double stdDev = values.get(actualIndex);
                if (stdDev < minStdDev) minStdDev = stdDev;
                if (stdDev > maxStdDev) maxStdDev = stdDev;
            }
        }
        
        // No value was in view, so a default 0..1 range keeps the scale labels finite.
        if (minStdDev == Double.MAX_VALUE) {
            minStdDev = 0;
            maxStdDev = 1;
        } else {
            // Add 10% padding
            double padding = (maxStdDev - minStdDev) * 0.1;
            // Example: values 2..4 give padding 0.2, so the scale runs 1.8..4.2; the floor is
            // clamped at 0 because a deviation cannot be negative.
            minStdDev = Math.max(0, minStdDev - padding); // Can't go below 0
            maxStdDev += padding;
        }
        
        double range = maxStdDev - minStdDev;
        // All visible values equal and padding zero would divide by zero in the normalisation.
        if (range == 0) range = 1; // Avoid division by zero
        
        // Draw Standard Deviation line
        drawStdDevLine(gc, width, topY, chartSubHeight, candles, startIndex, minStdDev, range);
        
        // Draw scale labels
        drawScaleLabels(gc, width, topY, chartSubHeight, minStdDev, maxStdDev);
        
        // Draw title
        drawTitle(gc, topY);
    }
    
    /**
     * The minValue parameter shadows the inherited field and carries the padded minimum from draw.
     */
    private void drawStdDevLine(GraphicsContext gc, double width, double topY, double chartSubHeight, 
                               List<CandleData> candles, int startIndex, 
                               double minValue, double range) {
        if (values.isEmpty()) return;
        
        gc.setStroke(stdDevColor);
        gc.setLineWidth(1.5);
        
        // Spacing is recomputed from the width and candle count, so the candleSpacing passed to
        // draw is not used here.
        double candleSpacing = width / candles.size();
        double lastX = 0;
        double lastY = 0;
        boolean firstPoint = true;
        
        for (int i = 0; i < candles.size(); i++) {
            int actualIndex = startIndex + i - (period - 1);
            if (actualIndex >= 0 && actualIndex < values.size()) {
                double stdDev = values.get(actualIndex);
                
                // Calculate pixel coordinates
                double x = i * candleSpacing + (candleSpacing / 2);
                double normalizedHeight = (stdDev - minValue) / range;
                double pixelY = topY + (chartSubHeight * (1.0 - normalizedHeight));
                
                // Segments are drawn only between consecutive points, so the first valid point
                // only sets the start.
                if (!firstPoint) {
                    gc.strokeLine(lastX, lastY, x, pixelY);
                }
                
                lastX = x;
                lastY = pixelY;
                firstPoint = false;
            }
        }
        
        // Draw current value marker
        if (!values.isEmpty()) {
            // The marker uses the newest value but is placed at the last screen slot, whatever
            // candle that slot holds.
            double currentStdDev = values.get(values.size() - 1);
            double x = (candles.size() - 1) * candleSpacing + (candleSpacing / 2);
            double normalizedHeight = (currentStdDev - minValue) / range;
            double y = topY + (chartSubHeight * (1.0 - normalizedHeight));
            
            gc.setFill(stdDevColor);
            gc.fillOval(x - 2, y - 2, 4, 4);
        }
    }
    
    private void drawScaleLabels(GraphicsContext gc, double width, double topY, double chartSubHeight, double minValue, double maxValue) {
        gc.setFill(Color.rgb(160, 160, 160));
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
        
        // Max value label
        gc.fillText(String.format("%.4f", maxValue), width - 60, topY + 12);
        
        // Min value label
        gc.fillText(String.format("%.4f", minValue), width - 60, topY + chartSubHeight - 2);
        
        // Middle value label
        double middleValue = (maxValue + minValue) / 2;
        gc.fillText(String.format("%.4f", middleValue), width - 60, topY + chartSubHeight / 2);
    }
    
    private void drawTitle(GraphicsContext gc, double topY) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.fillText("StdDev (" + period + ")", 5, topY + 15);
        
        if (!values.isEmpty()) {
            double currentValue = values.get(values.size() - 1);
            gc.setFill(stdDevColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%.4f", currentValue), 100, topY + 15);
        }
    }
    
    /**
     * Check if volatility is currently high (standard deviation significantly above its average)
     * @return true if current standard deviation is high
     */
    public boolean isHighVolatility() {
        // Needs ten values; the average then includes the current value itself.
        if (values.size() < 10) return false;
        
        double currentStdDev = values.get(values.size() - 1);
        
        // Calculate average of last 10 standard deviations
        double sum = 0;
        int count = Math.min(10, values.size());
        for (int i = values.size() - count; i < values.size(); i++) {
            sum += values.get(i);
        }
        double average = sum / count;
        
        // Consider it high volatility if current value is 50% above average
        return currentStdDev > average * 1.5;
    }
    
    /**
     * Check if volatility is currently low (standard deviation significantly below its average)
     * @return true if current standard deviation is low
     */
    public boolean isLowVolatility() {
        if (values.size() < 10) return false;
        
        double currentStdDev = values.get(values.size() - 1);
        
        // Calculate average of last 10 standard deviations
        double sum = 0;
        int count = Math.min(10, values.size());
        for (int i = values.size() - count; i < values.size(); i++) {
            sum += values.get(i);
        }
        double average = sum / count;
        
        // Consider it low volatility if current value is 30% below average
        return currentStdDev < average * 0.7;
    }
    
    /**
     * Check if volatility is increasing
     * @return true if standard deviation is increasing
     */
    public boolean isVolatilityIncreasing() {
        if (values.size() < 2) return false;
        
        double currentStdDev = values.get(values.size() - 1);
        double previousStdDev = values.get(values.size() - 2);
        
        return currentStdDev > previousStdDev;
    }
    
    /**
     * Check if volatility is decreasing
     * @return true if standard deviation is decreasing
     */
    public boolean isVolatilityDecreasing() {
        if (values.size() < 2) return false;
        
        double currentStdDev = values.get(values.size() - 1);
        double previousStdDev = values.get(values.size() - 2);
        
        return currentStdDev < previousStdDev;
    }
    
    /**
     * Get the volatility trend over the last 5 periods
     * @return Trend value (positive = increasing, negative = decreasing)
     */
    public double getVolatilityTrend() {
        // Uses the last five values: the first two versus the last three (5/2 = 2 and 5 - 2 = 3).
        if (values.size() < 5) return 0.0;
        
        int lookback = Math.min(5, values.size());
        double firstHalf = 0, secondHalf = 0;
        
        // Calculate average for first half and second half
        for (int i = values.size() - lookback; i < values.size() - lookback/2; i++) {
            firstHalf += values.get(i);
        }
        firstHalf /= (lookback/2);
        
        for (int i = values.size() - lookback/2; i < values.size(); i++) {
            secondHalf += values.get(i);
        }
        secondHalf /= (lookback - lookback/2);
        
        // Divides by the first-half average, so a flat zero deviation there gives NaN or infinity.
        return (secondHalf - firstHalf) / firstHalf; // Relative change
    }
    
    @Override
    public String getValueAt(int index) {
        // Converts a candle index to a value index using the same period - 1 offset as calculate.
        int actualIndex = index - (period - 1);
        if (actualIndex >= 0 && actualIndex < values.size()) {
            return formatValue(values.get(actualIndex));
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        allValues.put("StdDev", getValueAt(index));
        return allValues;
    }
    
    @Override
    public Indicator createCopy() {
        // The constructor sets period directly; calculated values are not copied, so the copy must
        // be recalculated.
        StandardDeviationIndicator copy = new StandardDeviationIndicator(period);
        copy.stdDevColor = this.stdDevColor;
        copy.visible = this.visible;
        copy.precision = this.precision;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        // Only an Integer is taken for period; other types are ignored without any notice.
        if (settings.containsKey("period")) {
            Object periodValue = settings.get("period");
            if (periodValue instanceof Integer) {
                setPeriod((Integer) periodValue);
            }
        }
        if (settings.containsKey("color")) {
            Object colorValue = settings.get("color");
            if (colorValue instanceof Color) {
                setStdDevColor((Color) colorValue);
            }
        }
        if (settings.containsKey("visible")) {
            Object visibleValue = settings.get("visible");
            if (visibleValue instanceof Boolean) {
                setVisible((Boolean) visibleValue);
            }
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("color", stdDevColor);
        settings.put("visible", visible);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false; // Standard Deviation doesn't need volume data
    }
    
    @Override
    public int getRequiredHistorySize() {
        return period; // Need 'period' number of candles for calculation
    }
    
    // Getters and Setters
    
    public int getPeriod() {
        return period;
    }
    
    /**
     * Values that are zero or negative are ignored. A change clears the old values because their
     * offsets depend on period.
     */
    public void setPeriod(int period) {
        if (period > 0) {
            this.period = period;
            values.clear();
            invalidate();
        }
    }
    
    public Color getStdDevColor() {
        return stdDevColor;
    }
    
    public void setStdDevColor(Color stdDevColor) {
        this.stdDevColor = stdDevColor;
    }
    
    public double getPreferredHeight() {
        return 100; // Standard Deviation typically shown in 100px sub-window
    }
    
    /**
     * Get the calculated Standard Deviation values
     * @return List of Standard Deviation values
     */
    public List<Double> getValues() {
        // Returns the live internal list; callers that modify it change what is drawn.
        return values;
    }
    
    /**
     * Get the current volatility value
     * @return Current standard deviation value or 0 if no data
     */
    public double getCurrentValue() {
        return values.isEmpty() ? 0 : values.get(values.size() - 1);
    }
}
