/*
 * Computes the Stochastic oscillator from candle highs, lows and closes and draws it in its own
 * panel. calculate fills kValues with raw %K over a kPeriod window, optionally averaged over
 * smooth entries, then fills dValues as a dPeriod average of kValues. Drawing, value lookups and
 * signal checks only read these two lists, so calculate must run before any of them gives results.
 * Candle indexes map to list positions by subtracting fixed offsets built from the three periods.
 * Changing a period calls invalidate but does not clear the lists, which keep their old contents
 * until the next calculate.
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
 * Stochastic Oscillator indicator
 * Compares closing price to price range over a period
 * Formula: %K = (Current Close - Lowest Low) / (Highest High - Lowest Low) * 100
 *          %D = SMA of %K over the %D period
 */
public class StochasticIndicator extends Indicator {
    
    private int kPeriod = 14;        // %K period
    private int dPeriod = 3;         // %D period
    /**
     * A value of 1 means no smoothing, since smoothing only happens when smooth is greater than 1.
     */
    private int smooth = 1;          // Smoothing period for %K
    /**
     * Both levels only affect the reference lines and the overbought and oversold checks, not
     * calculate.
     */
    private double overboughtLevel = 80.0;
    private double oversoldLevel = 20.0;
    
    // Colors for %K and %D lines
    private Color kLineColor = Color.CYAN;
    private Color dLineColor = Color.RED;
    
    // Data
    private List<Double> kValues = new ArrayList<>();
    /**
     * Entry 0 belongs to the same candle as kValues entry dPeriod - 1, so this list is always
     * dPeriod - 1 shorter than kValues when it is filled.
     */
    private List<Double> dValues = new ArrayList<>();
    
    public StochasticIndicator() {
        super("Stochastic", "Momentum indicator comparing closing price to price range", IndicatorType.SUB_WINDOW);
        // The panel range is fixed at 0 to 100 because every %K and %D value is scaled to percent.
        setMinValue(0.0);
        setMaxValue(100.0);
    }
    
    /**
     * Periods are stored as given here; the positive-value checks live only in the setters.
     */
    public StochasticIndicator(int kPeriod, int dPeriod, int smooth) {
        this();
        this.kPeriod = kPeriod;
        this.dPeriod = dPeriod;
        this.smooth = smooth;
    }
    
    @Override
    public void calculate(List<CandleData> candles) {
        // Both lists are cleared before the check so a failed calculation leaves no old values
        // behind for draw or the signal methods.
        kValues.clear();
        dValues.clear();
        
        if (!canCalculate(candles)) {
            calculated = false;
            return;
        }
        
        // Calculate raw %K values
        List<Double> rawKValues = new ArrayList<>();
        
        // The first window ends at candle kPeriod - 1, so rawKValues entry 0 belongs to that
        // candle; with 20 candles and kPeriod 14 there are 7 raw values.
        for (int i = kPeriod - 1; i < candles.size(); i++) {
            // Find highest high and lowest low over kPeriod
            double highestHigh = -Double.MAX_VALUE;
            double lowestLow = Double.MAX_VALUE;
            
            for (int j = i - kPeriod + 1; j <= i; j++) {
                highestHigh = Math.max(highestHigh, candles.get(j).getHigh());
                lowestLow = Math.min(lowestLow, candles.get(j).getLow());
            }
            
            // Calculate %K
            double currentClose = candles.get(i).getClose();
            double kValue = 0.0;
            
            if (highestHigh != lowestLow) { // Avoid division by zero
                // Example: highest high 110, lowest low 100 and close 105 give (5 / 10) * 100 =
                // 50.
                kValue = ((currentClose - lowestLow) / (highestHigh - lowestLow)) * 100.0;
            } else {
                // A window whose highest high equals its lowest low has no range, so 50 is used
                // instead of dividing by zero.
                kValue = 50.0; // Neutral value when no range
            }
            
            rawKValues.add(kValue);
        }
        
        // Apply smoothing to %K if smooth period > 1
        if (smooth > 1) {
            // Each smoothed value averages the last smooth raw values, so kValues starts smooth -
            // 1 candles later; 7 raw values with smooth 3 give 5 entries, and fewer raw values
            // than smooth give none.
            for (int i = smooth - 1; i < rawKValues.size(); i++) {
                double sum = 0.0;
                for (int j = i - smooth + 1; j <= i; j++) {
                    sum += rawKValues.get(j);
                }
                kValues.add(sum / smooth);
            }
        } else {
            kValues.addAll(rawKValues);
        }
        
        // Calculate %D (SMA of %K)
        if (kValues.size() >= dPeriod) {
            for (int i = dPeriod - 1; i < kValues.size(); i++) {
                double sum = 0.0;
                for (int j = i - dPeriod + 1; j <= i; j++) {
                    sum += kValues.get(j);
                }
                dValues.add(sum / dPeriod);
            }
        }
        
        calculated = true;
    }
    
    @Override
    public void draw(GraphicsContext gc, double width, double height, int startIndex, int endIndex, 
                    double candleSpacing, List<CandleData> candles, 
                    double chartHeight, double viewportHeight) {
        if (kValues.isEmpty() || candles.isEmpty()) return;
        
        // Draw background
        gc.setFill(Color.rgb(20, 20, 20));
        // The panel is drawn from the origin, so this method expects a canvas or transform already
        // placed at the panel's top-left corner.
        gc.fillRect(0, 0, width, height);
        
        // Draw border
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1.0);
        gc.strokeRect(0, 0, width, height);
        
        // Draw reference lines for overbought/oversold
        drawReferenceLines(gc, width, height);
        
        // Draw %K line
        drawKLine(gc, width, height, candles, startIndex, endIndex, candleSpacing);
        
        // Draw %D line
        drawDLine(gc, width, height, candles, startIndex, endIndex, candleSpacing);
        
        // Draw title
        drawTitle(gc);
    }
    
    private void drawReferenceLines(GraphicsContext gc, double width, double height) {
        // Overbought line
        gc.setStroke(Color.rgb(80, 80, 80));
        gc.setLineWidth(0.5);
        // Value 100 maps to the top and 0 to the bottom; with height 100 and level 80, overboughtY
        // is 100 * 0.2 = 20.
        double overboughtY = height * (1.0 - overboughtLevel / 100.0);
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
        gc.fillText(String.format("%.0f", overboughtLevel), 2, overboughtY - 2);
        gc.fillText(String.format("%.0f", oversoldLevel), 2, oversoldY - 2);
        gc.fillText("50", 2, middleY - 2);
    }
    
    private void drawKLine(GraphicsContext gc, double width, double height, 
                          List<CandleData> candles, int startIndex, int endIndex, double candleSpacing) {
        if (kValues.isEmpty()) return;
        
        gc.setStroke(kLineColor);
        gc.setLineWidth(1.5);
        
        double lastX = 0;
        double lastY = 0;
        boolean firstPoint = true;
        
        // Calculate offset for K values based on smoothing
        int kOffset = kPeriod - 1 + (smooth > 1 ? smooth - 1 : 0);
        
        for (int i = startIndex; i <= endIndex; i++) {
            int kIndex = i - kOffset;
            
            if (kIndex >= 0 && kIndex < kValues.size()) {
                double kValue = kValues.get(kIndex);
                
                // Calculate pixel coordinates
                double x = (i - startIndex) * candleSpacing + (candleSpacing / 2);
                double y = height * (1.0 - kValue / 100.0);
                
                // A segment needs two points, so the first valid value only sets the start
                // position; candles with no value are skipped and the line joins the nearest valid
                // points.
                if (!firstPoint) {
                    gc.strokeLine(lastX, lastY, x, y);
                }
                
                lastX = x;
                lastY = y;
                firstPoint = false;
            }
        }
    }
    
    private void drawDLine(GraphicsContext gc, double width, double height, 
                          List<CandleData> candles, int startIndex, int endIndex, double candleSpacing) {
        if (dValues.isEmpty()) return;
        
        gc.setStroke(dLineColor);
        gc.setLineWidth(1.5);
        
        double lastX = 0;
        double lastY = 0;
        boolean firstPoint = true;
        
        // Calculate offset for D values
        int dOffset = kPeriod - 1 + (smooth > 1 ? smooth - 1 : 0) + dPeriod - 1;
        
        for (int i = startIndex; i <= endIndex; i++) {
            int dIndex = i - dOffset;
            
            if (dIndex >= 0 && dIndex < dValues.size()) {
                double dValue = dValues.get(dIndex);
                
                // Calculate pixel coordinates
                double x = (i - startIndex) * candleSpacing + (candleSpacing / 2);
                double y = height * (1.0 - dValue / 100.0);
                
                if (!firstPoint) {
                    gc.strokeLine(lastX, lastY, x, y);
                }
                
                lastX = x;
                lastY = y;
                firstPoint = false;
            }
        }
    }
    
    private void drawTitle(GraphicsContext gc) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        // With default periods the title reads Stochastic (14,3,1).
        gc.fillText("Stochastic (" + kPeriod + "," + dPeriod + "," + smooth + ")", 5, 15);
        
        // Draw current values
        if (!kValues.isEmpty()) {
            double currentK = kValues.get(kValues.size() - 1);
            gc.setFill(kLineColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            // The doubled percent sign prints a literal percent, giving text such as %K: 72.50.
            gc.fillText(String.format("%%K: %.2f", currentK), 180, 15);
        }
        
        if (!dValues.isEmpty()) {
            double currentD = dValues.get(dValues.size() - 1);
            gc.setFill(dLineColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%%D: %.2f", currentD), 250, 15);
        }
    }
    
    @Override
    public String getValueAt(int index) {
        // Candles before the first smoothed %K candle have no value to show.
        if (index < kPeriod - 1 + (smooth > 1 ? smooth - 1 : 0) || kValues.isEmpty()) {
            return "N/A";
        }
        
        // Same offset as drawKLine, so a tooltip value matches the plotted point for that candle.
        int kOffset = kPeriod - 1 + (smooth > 1 ? smooth - 1 : 0);
        int kIndex = index - kOffset;
        
        if (kIndex >= 0 && kIndex < kValues.size()) {
            return formatValue(kValues.get(kIndex));
        }
        
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> values = new HashMap<>();
        
        // Before the first %K candle both entries are N/A, so callers always get both keys.
        if (index < kPeriod - 1 + (smooth > 1 ? smooth - 1 : 0) || kValues.isEmpty()) {
            values.put("%K", "N/A");
            values.put("%D", "N/A");
            return values;
        }
        
        // %K value
        int kOffset = kPeriod - 1 + (smooth > 1 ? smooth - 1 : 0);
        int kIndex = index - kOffset;
        
        if (kIndex >= 0 && kIndex < kValues.size()) {
            values.put("%K", formatValue(kValues.get(kIndex)));
        } else {
            values.put("%K", "N/A");
        }
        
        // %D value
        int dOffset = kPeriod - 1 + (smooth > 1 ? smooth - 1 : 0) + dPeriod - 1;
        int dIndex = index - dOffset;
        
        if (dIndex >= 0 && dIndex < dValues.size()) {
            values.put("%D", formatValue(dValues.get(dIndex)));
        } else {
            values.put("%D", "N/A");
        }
        
        return values;
    }
    
    @Override
    public Indicator createCopy() {
        // Only settings are copied; the copy has empty lists and needs its own calculate call
        // before it shows anything.
        StochasticIndicator copy = new StochasticIndicator(kPeriod, dPeriod, smooth);
        copy.setOverboughtLevel(overboughtLevel);
        copy.setOversoldLevel(oversoldLevel);
        copy.setKLineColor(kLineColor);
        copy.setDLineColor(dLineColor);
        copy.setVisible(isVisible());
        copy.setPrecision(getPrecision());
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        // Each period key accepts an Integer or a numeric String; strings that fail to parse and
        // any other types leave the period unchanged, and the setters also reject values below 1.
        if (settings.containsKey("kPeriod")) {
            Object value = settings.get("kPeriod");
            if (value instanceof Integer) {
                setKPeriod((Integer) value);
            } else if (value instanceof String) {
                try {
                    setKPeriod(Integer.parseInt((String) value));
                } catch (NumberFormatException e) {
                    // Keep current value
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
                    // Keep current value
                }
            }
        }
        if (settings.containsKey("smooth")) {
            Object value = settings.get("smooth");
            if (value instanceof Integer) {
                setSmooth((Integer) value);
            } else if (value instanceof String) {
                try {
                    setSmooth(Integer.parseInt((String) value));
                } catch (NumberFormatException e) {
                    // Keep current value
                }
            }
        }
        if (settings.containsKey("overboughtLevel")) {
            Object value = settings.get("overboughtLevel");
            // Any numeric type is accepted here, so an Integer such as 80 is used as well.
            if (value instanceof Number) {
                setOverboughtLevel(((Number) value).doubleValue());
            } else if (value instanceof String) {
                try {
                    setOverboughtLevel(Double.parseDouble((String) value));
                } catch (NumberFormatException e) {
                    // Keep current value
                }
            }
        }
        if (settings.containsKey("oversoldLevel")) {
            Object value = settings.get("oversoldLevel");
            if (value instanceof Number) {
                setOversoldLevel(((Number) value).doubleValue());
            } else if (value instanceof String) {
                try {
                    setOversoldLevel(Double.parseDouble((String) value));
                } catch (NumberFormatException e) {
                    // Keep current value
                }
            }
        }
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
        // Keys for periods, levels, visible and precision match the names applySettings reads.
        Map<String, Object> settings = new HashMap<>();
        settings.put("kPeriod", kPeriod);
        settings.put("dPeriod", dPeriod);
        settings.put("smooth", smooth);
        settings.put("overboughtLevel", overboughtLevel);
        settings.put("oversoldLevel", oversoldLevel);
        settings.put("visible", isVisible());
        settings.put("precision", getPrecision());
        settings.put("kLineColor", kLineColor);
        settings.put("dLineColor", dLineColor);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false; // Stochastic does not require volume data
    }
    
    @Override
    public int getRequiredHistorySize() {
        // Example with 14, 3 and 3: 14 + 3 + 3 - 2 = 18 candles, the number needed for the
        // first %D.
        return kPeriod + smooth + dPeriod - 2; // Account for K calculation, smoothing, and D calculation
    }
    
    /**
     * Check if current position is in overbought territory
     * @return true if %K is above overbought level
     */
    public boolean isOverbought() {
        // Uses only the latest %K, and the comparison is strict, so a value exactly at the level
        // is not overbought.
        if (kValues.isEmpty()) return false;
        double currentK = kValues.get(kValues.size() - 1);
        return currentK > overboughtLevel;
    }
    
    /**
     * Check if current position is in oversold territory
     * @return true if %K is below oversold level
     */
    public boolean isOversold() {
        if (kValues.isEmpty()) return false;
        double currentK = kValues.get(kValues.size() - 1);
        return currentK < oversoldLevel;
    }
    
    /**
     * Check if %K crossed above %D (bullish signal)
     * @return true if bullish crossover occurred
     */
    public boolean isBullishCrossover() {
        // The last entries of both lists belong to the last candle, so comparing their final two
        // entries compares the same two candles.
        if (kValues.size() < 2 || dValues.size() < 2) return false;
        
        double currentK = kValues.get(kValues.size() - 1);
        double currentD = dValues.get(dValues.size() - 1);
        double previousK = kValues.get(kValues.size() - 2);
        double previousD = dValues.get(dValues.size() - 2);
        
        // Equality on the previous candle counts as coming from below; previous %K 40 and %D 40,
        // then %K 45 and %D 42, returns true.
        return currentK > currentD && previousK <= previousD;
    }
    
    /**
     * Check if %K crossed below %D (bearish signal)
     * @return true if bearish crossover occurred
     */
    public boolean isBearishCrossover() {
        if (kValues.size() < 2 || dValues.size() < 2) return false;
        
        double currentK = kValues.get(kValues.size() - 1);
        double currentD = dValues.get(dValues.size() - 1);
        double previousK = kValues.get(kValues.size() - 2);
        double previousD = dValues.get(dValues.size() - 2);
        
        // Mirror of the bullish check: equality on the previous candle counts as coming from
        // above.
        return currentK < currentD && previousK >= previousD;
    }
    
    // Getters and Setters
    
    public int getKPeriod() {
        return kPeriod;
    }
    
    public void setKPeriod(int kPeriod) {
        // Values of 0 or below are ignored without error and keep the current period; the same
        // rule holds for the %D and smoothing setters.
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
    
    public int getSmooth() {
        return smooth;
    }
    
    public void setSmooth(int smooth) {
        if (smooth > 0) {
            this.smooth = smooth;
            invalidate();
        }
    }
    
    public double getOverboughtLevel() {
        return overboughtLevel;
    }
    
    public void setOverboughtLevel(double overboughtLevel) {
        // No range check and no invalidate call, since levels are not used by calculate and take
        // effect on the next draw or signal check.
        this.overboughtLevel = overboughtLevel;
    }
    
    public double getOversoldLevel() {
        return oversoldLevel;
    }
    
    public void setOversoldLevel(double oversoldLevel) {
        this.oversoldLevel = oversoldLevel;
    }
    
    public Color getKLineColor() {
        return kLineColor;
    }
    
    public void setKLineColor(Color kLineColor) {
        this.kLineColor = kLineColor;
    }
    
    public Color getDLineColor() {
        return dLineColor;
    }
    
    public void setDLineColor(Color dLineColor) {
        this.dLineColor = dLineColor;
    }
    
    /**
     * Get the calculated %K values
     * @return List of %K values (0-100)
     */
    public List<Double> getKValues() {
        // A new list is returned, so callers changing it do not affect the stored %K values;
        // getDValues does the same.
        return new ArrayList<>(kValues);
    }
    
    /**
     * Get the calculated %D values
     * @return List of %D values (0-100)
     */
    public List<Double> getDValues() {
        return new ArrayList<>(dValues);
    }
}
