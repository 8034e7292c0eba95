/*
 * Computes a histogram oscillator for a sub-window from three smoothed moving averages of each
 * candle's median price. calculate clears every list, builds the three averaged lines, pairs them
 * up aligned at their newest values into an upper series of |jaw − teeth| and a lower series of
 * −|teeth − lips|, and then sets the inherited minValue and maxValue that drawing and the state
 * checks read. draw paints a background, a dashed zero line, one pair of bars per index coloured
 * by whether its magnitude grew since the previous bar, and a title with the latest values. The
 * query and state methods read the same lists, so they reflect only the most recent calculate
 * call.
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
 * Gator Oscillator Indicator
 * 
 * The Gator oscillator is a histogram, whose values are calculated
 * as the difference between the values of the lines of the
 * Alligator indicator.
 * 
 * Upper histogram part:
 *   = ABS(Jaw - Teeth)
 * 
 * Lower histogram part:
 *   = -ABS(Teeth - Lips)
 */
public class GatorOscillatorIndicator extends Indicator {
    
    /**
     * Each period is the number of median prices averaged to seed its line, so a longer period
     * yields a shorter line; the line holds priceData.size() − period + 1 values.
     */
    private int jawPeriod = 13;
    private int teethPeriod = 8;
    private int lipsPeriod = 5;
    
    // Gator data storage
    private List<Double> jawLine = new ArrayList<>();
    private List<Double> teethLine = new ArrayList<>();
    private List<Double> lipsLine = new ArrayList<>();
    
    /**
     * Index k of upperGator, lowerGator and values always refers to the same bar, because
     * calculateGatorValues appends to all three in one loop.
     */
    private List<Double> upperGator = new ArrayList<>(); // Upper histogram values
    private List<Double> lowerGator = new ArrayList<>(); // Lower histogram values
    private List<Double> values = new ArrayList<>();     // Upper values for compatibility
    
    // Colors for histogram bars
    private Color upperGrowingColor = Color.LIME;   // Upper bar increasing
    /**
     * Growing and shrinking are judged by absolute value against the previous index of the same
     * series, so the lower bars use the same rule as the upper bars even though the lower values
     * are negative.
     */
    private Color upperShrinkingColor = Color.RED;  // Upper bar decreasing  
    private Color lowerGrowingColor = Color.LIME;   // Lower bar growing (absolute value increasing)
    private Color lowerShrinkingColor = Color.RED;  // Lower bar shrinking (absolute value decreasing)
    private Color zeroLineColor = Color.GRAY;
    
    public GatorOscillatorIndicator() {
        super("GATOR", "Gator Oscillator", IndicatorType.SUB_WINDOW);
    }
    
    public GatorOscillatorIndicator(int jawPeriod, int teethPeriod, int lipsPeriod) {
        // Unlike the no-argument constructor, this one puts the three periods into the display
        // name, for example "Gator(13,8,5)".
        super("GATOR", "Gator(" + jawPeriod + "," + teethPeriod + "," + lipsPeriod + ")", IndicatorType.SUB_WINDOW);
        this.jawPeriod = jawPeriod;
        this.teethPeriod = teethPeriod;
        this.lipsPeriod = lipsPeriod;
    }
    
    @Override
    public void calculate(List<CandleData> priceData) {
        // Clear previous values
        values.clear();
        jawLine.clear();
        teethLine.clear();
        lipsLine.clear();
        upperGator.clear();
        lowerGator.clear();
        
        // An empty input leaves every list cleared and marks the indicator as not calculated, so
        // draw returns at once.
        if (priceData.isEmpty()) {
            calculated = false;
            return;
        }
        
        // Initialize min/max values
        minValue = Double.MAX_VALUE;
        // Both bounds start at extreme values so the loops in updateMinMaxFromGatorValues can
        // replace them with real data.
        maxValue = Double.MIN_VALUE;
        
        // First calculate the three Alligator lines
        calculateAlligatorLines(priceData);
        
        // Then calculate Gator values from these lines
        calculateGatorValues();
        
        // Update min/max from calculated values
        updateMinMaxFromGatorValues();
        
        // This is set even when the input is shorter than jawPeriod; in that case the jaw line
        // stays empty and so do both histograms.
        calculated = true;
        
    }
    
    private void calculateAlligatorLines(List<CandleData> priceData) {
        // Calculate Jaw - Smoothed Moving Average
        calculateSmoothedMA(priceData, jawLine, jawPeriod);
        
        // Calculate Teeth - Smoothed Moving Average  
        calculateSmoothedMA(priceData, teethLine, teethPeriod);
        
        // Calculate Lips - Smoothed Moving Average
        calculateSmoothedMA(priceData, lipsLine, lipsPeriod);
    }
    
    private void calculateSmoothedMA(List<CandleData> priceData, List<Double> targetList, int period) {
        // With fewer candles than period nothing is added, which leaves this line empty and,
        // through the minimum size in calculateGatorValues, every histogram empty as well.
        if (priceData.size() < period) return;
        
        // Calculate first SMMA using SMA
        double sum = 0;
        for (int i = 0; i < period; i++) {
            sum += getMedianPrice(priceData.get(i));
        }
        // The seed is a plain average of the first period median prices, and it stands for candle
        // index period − 1.
        double firstSMMA = sum / period;
        targetList.add(firstSMMA);
        
        // Calculate subsequent SMMA values
        for (int i = period; i < priceData.size(); i++) {
            double currentPrice = getMedianPrice(priceData.get(i));
            // Each new value reads the one just appended, so the loop must run in candle order.
            double prevSMMA = targetList.get(targetList.size() - 1);
            
            // SMMA formula: (prev * (period-1) + current_price) / period
            double newSMMA = (prevSMMA * (period - 1) + currentPrice) / period;
            // Example with period 5, a previous value of 10 and a median of 15: (10 × 4 + 15) / 5
            // = 11.
            targetList.add(newSMMA);
        }
    }
    
    private double getMedianPrice(CandleData candle) {
        return (candle.getHigh() + candle.getLow()) / 2.0;
    }
    
    private void calculateGatorValues() {
        // Calculate histogram bars based on alligator lines
        int startIndex = Math.min(Math.min(jawLine.size(), teethLine.size()), lipsLine.size());
        
        // The lines differ in length, so each one is read from an offset that leaves its last
        // element paired with the others' last elements. With 20 candles, jaw 8 values, teeth 13
        // and lips 16 give startIndex 8, and index 0 reads jaw[0], teeth[5] and lips[8], which all
        // belong to candle 12.
        for (int i = 0; i < startIndex; i++) {
            double jaw = jawLine.get(jawLine.size() - startIndex + i);
            double teeth = teethLine.get(teethLine.size() - startIndex + i);
            double lips = lipsLine.get(lipsLine.size() - startIndex + i);
            
            // Upper histogram: ABS(Jaw - Teeth)
            double upperValue = Math.abs(jaw - teeth);
            upperGator.add(upperValue);
            
            // Lower histogram: -ABS(Teeth - Lips)  
            double lowerValue = -Math.abs(teeth - lips);
            lowerGator.add(lowerValue);
            
            // For compatibility with base class
            values.add(upperValue);
        }
    }
    
    /**
     * Only upper values feed maxValue and only lower values feed minValue; the upper series is
     * never negative and the lower series never positive.
     */
    private void updateMinMaxFromGatorValues() {
        // Find actual min/max from both histograms
        for (double upper : upperGator) {
            maxValue = Math.max(maxValue, upper);
        }
        for (double lower : lowerGator) {
            minValue = Math.min(minValue, lower);
        }
        
        // When the two bounds are equal, each is moved outward by 0.0001 so that the range used
        // for scaling in drawing is not zero.
        if (maxValue == minValue) {
            maxValue += 0.0001;
            minValue -= 0.0001;
        }
    }
    
    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight,
                    int startIndex, int endIndex, double barWidth, 
                    List<CandleData> visibleData, double minPrice, double maxPrice) {
        
        // Both histograms are filled together, so they are either both empty or both full.
        if (upperGator.isEmpty() || lowerGator.isEmpty()) return;
        
        // Only draw in sub-window mode
        drawSubWindow(gc, chartWidth, chartHeight, startIndex, endIndex, barWidth, visibleData);
    }
    
    private void drawSubWindow(GraphicsContext gc, double chartWidth, double chartHeight,
                              int startIndex, int endIndex, double barWidth, 
                              List<CandleData> visibleData) {
        
        // Set background
        gc.setFill(Color.rgb(20, 20, 20));
        gc.fillRect(0, 0, chartWidth, chartHeight);
        
        // Draw border
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, 0, chartWidth, chartHeight);
        
        // Draw zero line
        drawZeroLine(gc, chartWidth, chartHeight);
        
        // Draw gator histogram bars
        drawGatorHistograms(gc, chartWidth, chartHeight, startIndex, endIndex, barWidth);
        
        // Draw indicator title
        drawTitle(gc);
    }
    
    private void drawZeroLine(GraphicsContext gc, double chartWidth, double chartHeight) {
        double valueRange = maxValue - minValue;
        
        if (valueRange <= 0) return;
        
        // The zero value is placed in proportion to where it falls between minValue and maxValue.
        // With min −2, max 6 and height 120: 120 − (2 / 8) × 120 = 90.
        double zeroY = chartHeight - ((-minValue) / valueRange) * chartHeight;
        
        gc.setStroke(zeroLineColor);
        gc.setLineWidth(1);
        gc.setLineDashes(2, 2);
        gc.strokeLine(0, zeroY, chartWidth, zeroY);
        // Calling this with no arguments clears the dash pattern so later strokes on the same
        // context are solid again.
        gc.setLineDashes();
    }
    
    private void drawGatorHistograms(GraphicsContext gc, double chartWidth, double chartHeight,
                                   int startIndex, int endIndex, double barWidth) {
        
        // This is the full drawn width of each bar, 80% of the slot and at least 1 pixel;
        // drawGatorBar centres it on x.
        double halfBarWidth = Math.max(1, barWidth * 0.8);
        double valueRange = maxValue - minValue;
        
        if (valueRange <= 0) return;
        
        double zeroY = chartHeight - ((-minValue) / valueRange) * chartHeight;
        
        // The loop stops at whichever comes first, endIndex or the end of the histogram, and x
        // counts slots from startIndex, so the first drawn bar sits in slot 0.
        for (int i = startIndex; i <= endIndex && i < upperGator.size(); i++) {
            double x = (i - startIndex) * barWidth + barWidth / 2;
            
            // Draw upper histogram (positive values)
            if (i < upperGator.size()) {
                double upperValue = upperGator.get(i);
                drawGatorBar(gc, x, zeroY, halfBarWidth, upperValue, valueRange, 
                            chartHeight, i, upperGator, true);
            }
            
            // Draw lower histogram (negative values)
            if (i < lowerGator.size()) {
                double lowerValue = lowerGator.get(i);
                drawGatorBar(gc, x, zeroY, halfBarWidth, lowerValue, valueRange, 
                            chartHeight, i, lowerGator, false);
            }
        }
    }
    
    private void drawGatorBar(GraphicsContext gc, double x, double zeroY, double barWidth,
                            double value, double valueRange, double chartHeight, 
                            int index, List<Double> gatorList, boolean isUpper) {
        
        // Bar height scales the magnitude by the whole value range. With value 3, range 8 and
        // height 120 the bar is 45 pixels, and an upper bar then spans from 45 down to a zero line
        // at 90.
        double barHeight = Math.abs(value / valueRange) * chartHeight;
        // Upper bars grow upward from the zero line and lower bars grow downward from it, which is
        // why only upper bars move their top.
        double barTop = isUpper ? (zeroY - barHeight) : zeroY;
        
        // Determine color based on growth/shrinkage compared to previous bar
        boolean isGrowing = false;
        // The first index has no previous bar, so it always gets the shrinking colour.
        if (index > 0) {
            double currentAbsValue = Math.abs(value);
            double prevAbsValue = Math.abs(gatorList.get(index - 1));
            isGrowing = currentAbsValue > prevAbsValue;
        }
        
        Color barColor;
        if (isUpper) {
            barColor = isGrowing ? upperGrowingColor : upperShrinkingColor;
        } else {
            barColor = isGrowing ? lowerGrowingColor : lowerShrinkingColor;
        }
        
        gc.setFill(barColor);
        gc.fillRect(x - barWidth/2, barTop, barWidth, Math.abs(barHeight));
        
        // Add subtle border
        gc.setStroke(Color.rgb(100, 100, 100, 0.3));
        gc.setLineWidth(0.5);
        gc.strokeRect(x - barWidth/2, barTop, barWidth, Math.abs(barHeight));
    }
    
    private void drawTitle(GraphicsContext gc) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.fillText("Gator Oscillator", 5, 15);
        
        // Show current values
        if (!upperGator.isEmpty() && !lowerGator.isEmpty()) {
            double upperVal = upperGator.get(upperGator.size() - 1);
            double lowerVal = lowerGator.get(lowerGator.size() - 1);
            
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
            gc.setFill(Color.LIME);
            // The lower value is shown as an absolute number, as it is in getValueAt and
            // getAllValuesAt.
            gc.fillText(String.format("U: %.5f", upperVal), 120, 12);
            gc.setFill(Color.RED);
            gc.fillText(String.format("L: %.5f", Math.abs(lowerVal)), 120, 24);
        }
    }
    
    @Override
    public String getValueAt(int index) {
        // Only upperGator's size is checked; lowerGator always has the same length, so the second
        // read is within range as well.
        if (index < 0 || index >= upperGator.size()) return "N/A";
        
        double upper = upperGator.get(index);
        double lower = lowerGator.get(index);
        
        return String.format("U: %.5f, L: %.5f", upper, Math.abs(lower));
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        
        // An index outside the histogram yields an empty map here, while getValueAt returns "N/A"
        // instead.
        if (index >= 0 && index < upperGator.size()) {
            allValues.put("Upper", formatValue(upperGator.get(index)));
            allValues.put("Lower", formatValue(Math.abs(lowerGator.get(index))));
        }
        
        return allValues;
    }
    
    @Override
    public Indicator createCopy() {
        // Passing the periods to the constructor copies the settings and colours but not the
        // calculated lists, so the copy needs its own calculate call before it draws.
        GatorOscillatorIndicator copy = new GatorOscillatorIndicator(jawPeriod, teethPeriod, lipsPeriod);
        
        // Copy colors
        copy.upperGrowingColor = this.upperGrowingColor;
        copy.upperShrinkingColor = this.upperShrinkingColor;
        copy.lowerGrowingColor = this.lowerGrowingColor;
        copy.lowerShrinkingColor = this.lowerShrinkingColor;
        copy.zeroLineColor = this.zeroLineColor;
        
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("jawPeriod")) {
            // The values are cast straight to Integer, so a value of any other type makes the cast
            // throw ClassCastException; none of these assignments recalculates the lists.
            jawPeriod = (Integer) settings.get("jawPeriod");
        }
        if (settings.containsKey("teethPeriod")) {
            teethPeriod = (Integer) settings.get("teethPeriod");
        }
        if (settings.containsKey("lipsPeriod")) {
            lipsPeriod = (Integer) settings.get("lipsPeriod");
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("jawPeriod", jawPeriod);
        settings.put("teethPeriod", teethPeriod);
        settings.put("lipsPeriod", lipsPeriod);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public int getRequiredHistorySize() {
        // This is the largest period, which is the fewest candles that give every line at least
        // one value.
        return Math.max(jawPeriod, Math.max(teethPeriod, lipsPeriod));
    }
    
    // Getters and setters
    public int getJawPeriod() { return jawPeriod; }
    /**
     * These setters change only the period; the lists keep their old values until calculate runs
     * again.
     */
    public void setJawPeriod(int jawPeriod) { this.jawPeriod = jawPeriod; }
    
    public int getTeethPeriod() { return teethPeriod; }
    public void setTeethPeriod(int teethPeriod) { this.teethPeriod = teethPeriod; }
    
    public int getLipsPeriod() { return lipsPeriod; }
    public void setLipsPeriod(int lipsPeriod) { this.lipsPeriod = lipsPeriod; }
    
    // Color setters
    public void setUpperGrowingColor(Color color) { this.upperGrowingColor = color; }
    public void setUpperShrinkingColor(Color color) { this.upperShrinkingColor = color; }
    public void setLowerGrowingColor(Color color) { this.lowerGrowingColor = color; }
    public void setLowerShrinkingColor(Color color) { this.lowerShrinkingColor = color; }
    
    /**
     * Get Upper Gator histogram values
     */
    public List<Double> getUpperGator() {
        return new ArrayList<>(upperGator);
    }
    
    /**
     * Get Lower Gator histogram values  
     */
    public List<Double> getLowerGator() {
        return new ArrayList<>(lowerGator);
    }
    
    /**
     * Check if Alligator is sleeping (Gator values near zero)
     */
    public boolean isAlligatorSleeping() {
        double upper = getCurrentUpperGator();
        double lower = getCurrentLowerGator();
        
        // Consider sleeping if both values are very small
        return upper < 0.0001 && lower < 0.0001;
    }
    
    /**
     * Get current Upper Gator value
     */
    public double getCurrentUpperGator() {
        return upperGator.isEmpty() ? 0 : upperGator.get(upperGator.size() - 1);
    }
    
    /**
     * Get current Lower Gator value
     */
    public double getCurrentLowerGator() {
        // The sign is dropped here, so callers compare magnitudes of the two series directly.
        return lowerGator.isEmpty() ? 0 : Math.abs(lowerGator.get(lowerGator.size() - 1));
    }
    
    /**
     * Check if Alligator is awakening (values starting to grow)
     */
    public boolean isAlligatorAwakening() {
        // Two bars per series are needed to compare the newest value with the one before it.
        if (upperGator.size() < 2 || lowerGator.size() < 2) return false;
        
        double currentUpper = getCurrentUpperGator();
        double prevUpper = upperGator.get(upperGator.size() - 2);
        double currentLower = getCurrentLowerGator();
        double prevLower = Math.abs(lowerGator.get(lowerGator.size() - 2));
        
        // Awakening if either value is growing
        boolean upperGrowing = currentUpper > prevUpper;
        boolean lowerGrowing = currentLower > prevLower;
        
        return upperGrowing || lowerGrowing;
    }
    
    /**
     * Check if Alligator is eating (both values are significant and growing)
     */
    public boolean isAlligatorEating() {
        if (upperGator.size() < 2 || lowerGator.size() < 2) return false;
        
        double currentUpper = getCurrentUpperGator();
        double currentLower = getCurrentLowerGator();
        
        // Eating if both values are above threshold and growing
        boolean upperSignif = currentUpper > maxValue * 0.3;
        // The thresholds are 30% of the largest magnitudes across the whole calculated history, so
        // one spike earlier in the data raises the bar for every later check.
        boolean lowerSignif = currentLower > Math.abs(minValue) * 0.3;
        
        boolean upperGrowing = currentUpper > upperGator.get(upperGator.size() - 2);
        boolean lowerGrowing = currentLower > Math.abs(lowerGator.get(lowerGator.size() - 2));
        
        return upperSignif && lowerSignif && upperGrowing && lowerGrowing;
    }
    
    /**
     * Check if Alligator is sated (values shrinking)
     */
    public boolean isAlligatorSated() {
        // Three bars are required here even though only the last two are compared.
        if (upperGator.size() < 3 || lowerGator.size() < 3) return false;
        
        double currentUpper = getCurrentUpperGator();
        double currentLower = getCurrentLowerGator();
        double prevUpper = upperGator.get(upperGator.size() - 2);
        double prevLower = Math.abs(lowerGator.get(lowerGator.size() - 2));
        
        // Sated if both values are shrinking
        boolean upperShrinking = currentUpper < prevUpper;
        boolean lowerShrinking = currentLower < prevLower;
        
        return upperShrinking && lowerShrinking;
    }
    
    /**
     * Get preferred height for sub-window
     */
    public double getPreferredHeight() {
        return 120;
    }
    
    @Override
    public String toString() {
        // Both numbers come from the current getters, so an empty indicator prints zeros rather
        // than failing.
        return String.format("Gator Oscillator - Upper: %.5f, Lower: %.5f", 
                           getCurrentUpperGator(), getCurrentLowerGator());
    }
}
