/*
 * Computes the Average Directional Index from candle highs, lows and closes, and draws it in its
 * own sub-window on a fixed 0–100 scale. calculate turns each pair of neighbouring candles into
 * true range and directional movement, smooths them, and then derives DI+, DI-, DX and finally
 * ADX, keeping the results in lists for later reads. draw, the value getters and the trend checks
 * only read those lists, so calculate must run first. Each list starts at a later candle than the
 * one before it, and the draw and lookup methods turn candle positions into list positions with
 * period-based offsets.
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
 * Average Directional Index (ADX) indikátor implementációja
 */
public class ADXIndicator extends Indicator {
    private int period = 14;
    private Color adxColor = Color.WHITE;
    private Color diPlusColor = Color.LIME;
    private Color diMinusColor = Color.RED;
    
    private List<Double> values = new ArrayList<>();
    private List<Double> adxValues = new ArrayList<>();
    private List<Double> diPlusValues = new ArrayList<>();
    private List<Double> diMinusValues = new ArrayList<>();
    
    /**
     * Konstruktor alapértelmezett beállítással
     */
    public ADXIndicator() {
        super("ADX", "Average Directional Index", IndicatorType.SUB_WINDOW);
        // The scale is fixed, not taken from the data, because DI and ADX are percentages between
        // 0 and 100.
        this.minValue = 0;
        this.maxValue = 100;
    }
    
    /**
     * Konstruktor megadott periódussal
     */
    public ADXIndicator(int period) {
        this();
        this.period = period;
    }
    
    @Override
    public void calculate(List<CandleData> candles) {
        values.clear();
        adxValues.clear();
        diPlusValues.clear();
        diMinusValues.clear();
        
        // Fewer than 2*period candles returns early, and calculated is reset to false.
        if (candles.size() < period * 2) {
            calculated = false;
            return;
        }
        
        // True Range (TR) számítása
        List<Double> trValues = new ArrayList<>();
        List<Double> plusDMValues = new ArrayList<>();
        List<Double> minusDMValues = new ArrayList<>();
        
        // Starting at 1 means candle i is paired with candle i-1, so these three lists hold one
        // fewer entry than candles.
        for (int i = 1; i < candles.size(); i++) {
            CandleData current = candles.get(i);
            CandleData previous = candles.get(i - 1);
            
            double tr = Math.max(
                current.getHigh() - current.getLow(),
                Math.max(
                    Math.abs(current.getHigh() - previous.getClose()),
                    Math.abs(current.getLow() - previous.getClose())
                )
            );
            trValues.add(tr);
            
            // Directional Movement számítása
            double upMove = current.getHigh() - previous.getHigh();
            double downMove = previous.getLow() - current.getLow();
            
            // At most one of the two movements can be non-zero for each bar, and a tie between
            // them counts as zero for both.
            double plusDM = (upMove > downMove && upMove > 0) ? upMove : 0;
            double minusDM = (downMove > upMove && downMove > 0) ? downMove : 0;
            
            plusDMValues.add(plusDM);
            minusDMValues.add(minusDM);
        }
        
        // Wilder's smoothing átlag számítása
        List<Double> smoothedTR = calculateSmoothedValues(trValues, period);
        List<Double> smoothedPlusDM = calculateSmoothedValues(plusDMValues, period);
        List<Double> smoothedMinusDM = calculateSmoothedValues(minusDMValues, period);
        
        // DI+ és DI- számítása
        for (int i = 0; i < smoothedTR.size(); i++) {
            // A zero true range, as with flat candles, yields 0 instead of a division by zero.
            double diPlus = (smoothedTR.get(i) != 0) ? 
                (smoothedPlusDM.get(i) / smoothedTR.get(i)) * 100 : 0;
            double diMinus = (smoothedTR.get(i) != 0) ? 
                (smoothedMinusDM.get(i) / smoothedTR.get(i)) * 100 : 0;
            
            diPlusValues.add(diPlus);
            diMinusValues.add(diMinus);
        }
        
        // DX (Directional Index) számítása
        List<Double> dxValues = new ArrayList<>();
        for (int i = 0; i < diPlusValues.size(); i++) {
            double diSum = diPlusValues.get(i) + diMinusValues.get(i);
            // When both DIs are zero, DX is 0. For example, DI+ 30 and DI- 10 give |20|/40*100 =
            // 50.
            double dx = (diSum != 0) ? 
                (Math.abs(diPlusValues.get(i) - diMinusValues.get(i)) / diSum) * 100 : 0;
            dxValues.add(dx);
        }
        
        // ADX számítása (DX Wilder's smoothing)
        adxValues = calculateSmoothedValues(dxValues, period);
        values.addAll(adxValues);
        
        calculated = true;
    }
    
    /**
     * Wilder's smoothing átlag számítása
     */
    private List<Double> calculateSmoothedValues(List<Double> data, int period) {
        // The first output is the plain mean of the first period inputs, and each later one is
        // (previous*(period-1)+next)/period. For example, with period 3 and data 3,6,9,12 the
        // output is 6, then (6*2+12)/3 = 8. The output has data.size()-period+1 entries.
        List<Double> smoothed = new ArrayList<>();
        
        if (data.size() < period) {
            return smoothed;
        }
        
        // Első érték egyszerű átlag
        double sum = 0;
        for (int i = 0; i < period; i++) {
            sum += data.get(i);
        }
        smoothed.add(sum / period);
        
        // Következő értékek Wilder's smoothing
        for (int i = period; i < data.size(); i++) {
            double prevSmoothed = smoothed.get(smoothed.size() - 1);
            double newSmoothed = ((prevSmoothed * (period - 1)) + data.get(i)) / period;
            smoothed.add(newSmoothed);
        }
        
        return smoothed;
    }
    
    @Override
    public void draw(GraphicsContext gc, double width, double height, int startIndex, int endIndex, 
                   double candleWidth, List<CandleData> candles, double priceMin, double priceMax) {
        // Nothing is drawn until an ADX value exists, even if DI values are already filled.
        if (adxValues.isEmpty()) {
            return;
        }
        
        // Al-ablakban rajzolás
        drawSubWindow(gc, width, height, startIndex, endIndex, candleWidth, candles);
    }
    
    /**
     * Al-ablakban rajzolás
     */
    private void drawSubWindow(GraphicsContext gc, double width, double height, int startIndex, int endIndex, 
                             double candleWidth, List<CandleData> candles) {
        // Háttér rajzolás
        gc.setFill(Color.rgb(20, 20, 20));
        gc.fillRect(0, 0, width, height);
        
        // Keret rajzolás
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, 0, width, height);
        
        // Referencia vonalak rajzolás
        drawReferenceLines(gc, width, height);
        
        // ADX vonal rajzolás
        drawLine(gc, adxValues, adxColor, "ADX", width, height, startIndex, endIndex, candleWidth);
        
        // DI+ vonal rajzolás
        drawLine(gc, diPlusValues, diPlusColor, "DI+", width, height, startIndex, endIndex, candleWidth);
        
        // DI- vonal rajzolás
        drawLine(gc, diMinusValues, diMinusColor, "DI-", width, height, startIndex, endIndex, candleWidth);
        
        // Címsáv rajzolás
        drawTitle(gc);
    }
    
    /**
     * Referencia vonalak rajzolás (25, 50, 75 szintek)
     */
    private void drawReferenceLines(GraphicsContext gc, double width, double height) {
        gc.setStroke(Color.rgb(80, 80, 80));
        gc.setLineWidth(0.5);
        
        // 75 szint (erős trend)
        double y75 = height * (1 - 75.0 / 100.0);
        gc.strokeLine(0, y75, width, y75);
        
        // 50 szint (közepes trend)
        double y50 = height * (1 - 50.0 / 100.0);
        gc.strokeLine(0, y50, width, y50);
        
        // 25 szint (gyenge trend)
        double y25 = height * (1 - 25.0 / 100.0);
        gc.strokeLine(0, y25, width, y25);
        
        // Szint feliratok
        gc.setFill(Color.rgb(160, 160, 160));
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
        // The labels are drawn 2 pixels above their lines so the text does not cover the stroke.
        gc.fillText("75", 2, y75 - 2);
        gc.fillText("50", 2, y50 - 2);
        gc.fillText("25", 2, y25 - 2);
    }
    
    /**
     * Vonal rajzolás
     */
    private void drawLine(GraphicsContext gc, List<Double> lineValues, Color color, String name, 
                         double width, double height, int startIndex, int endIndex, double candleWidth) {
        if (lineValues.isEmpty()) {
            return;
        }
        
        gc.setStroke(color);
        gc.setLineWidth(1.5);
        
        double prevX = 0;
        double prevY = 0;
        boolean firstPoint = true;
        
        // Offset számítás a periódus miatt
        int offset = (lineValues == adxValues) ? period * 2 - 1 : period;
        
        for (int i = startIndex; i <= endIndex; i++) {
            int valueIndex = i - offset;
            
            // Candles before the first value, or past the last one, are skipped, and a line
            // segment is only drawn once a previous point exists.
            if (valueIndex >= 0 && valueIndex < lineValues.size()) {
                double value = lineValues.get(valueIndex);
                double x = (i - startIndex) * candleWidth + candleWidth / 2;
                // The y scale is 0 at the bottom and 100 at the top. For example, a value of 25 at
                // a height of 120 gives y = 90.
                double y = height * (1 - value / 100.0);
                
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
     * Címsáv rajzolás
     */
    private void drawTitle(GraphicsContext gc) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.fillText("ADX (" + period + ")", 5, 15);
        
        // Aktuális értékek megjelenítése
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
        if (!adxValues.isEmpty()) {
            double lastADX = adxValues.get(adxValues.size() - 1);
            gc.setFill(adxColor);
            // The x positions 80, 150 and 220 are fixed offsets, so each value sits at its own
            // place in the title bar.
            gc.fillText(String.format("ADX: %.2f", lastADX), 80, 15);
        }
        
        if (!diPlusValues.isEmpty()) {
            double lastDIPlus = diPlusValues.get(diPlusValues.size() - 1);
            gc.setFill(diPlusColor);
            gc.fillText(String.format("DI+: %.2f", lastDIPlus), 150, 15);
        }
        
        if (!diMinusValues.isEmpty()) {
            double lastDIMinus = diMinusValues.get(diMinusValues.size() - 1);
            gc.setFill(diMinusColor);
            gc.fillText(String.format("DI-: %.2f", lastDIMinus), 220, 15);
        }
    }
    
    @Override
    public String getValueAt(int index) {
        // The index here is a position in the ADX list, not a candle index.
        if (index >= 0 && index < adxValues.size()) {
            return String.format("ADX: %.2f", adxValues.get(index));
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        // This local map shadows the values field inside this method. The map gets an entry only
        // for each list whose position is in range, so it can come back empty.
        Map<String, String> values = new HashMap<>();
        
        if (index >= 0 && index < adxValues.size()) {
            values.put("ADX", formatValue(adxValues.get(index)));
        }
        
        // ADX position k is derived from DI position k+period-1, so this shift returns the DI
        // values at the same moment as the ADX value.
        if (index >= 0 && index + period - 1 < diPlusValues.size()) {
            values.put("DI+", formatValue(diPlusValues.get(index + period - 1)));
        }
        
        if (index >= 0 && index + period - 1 < diMinusValues.size()) {
            values.put("DI-", formatValue(diMinusValues.get(index + period - 1)));
        }
        
        return values;
    }
    
    @Override
    public Indicator createCopy() {
        // The copy takes over the period and colours but starts with empty result lists, so
        // calculate must run on it before it can draw.
        ADXIndicator copy = new ADXIndicator(period);
        copy.adxColor = this.adxColor;
        copy.diPlusColor = this.diPlusColor;
        copy.diMinusColor = this.diMinusColor;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("period")) {
            // The casts need an Integer and Color objects. A value of another type throws
            // ClassCastException, and a null period fails when it is unboxed.
            this.period = (Integer) settings.get("period");
        }
        if (settings.containsKey("adxColor")) {
            this.adxColor = (Color) settings.get("adxColor");
        }
        if (settings.containsKey("diPlusColor")) {
            this.diPlusColor = (Color) settings.get("diPlusColor");
        }
        if (settings.containsKey("diMinusColor")) {
            this.diMinusColor = (Color) settings.get("diMinusColor");
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("adxColor", adxColor);
        settings.put("diPlusColor", diPlusColor);
        settings.put("diMinusColor", diMinusColor);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public int getRequiredHistorySize() {
        // This equals the minimum candle count that calculate accepts.
        return period * 2; // Szükséges a Wilder's smoothing miatt
    }
    
    /**
     * Ellenőrzi, hogy erős trend áll-e fenn (ADX > 25).
     * 
     * @return true, ha erős trend áll fenn, egyébként false
     */
    public boolean isStrongTrend() {
        if (adxValues.isEmpty()) {
            return false;
        }
        
        // The comparison is strict, so an ADX of exactly 25 does not count as a strong trend.
        return adxValues.get(adxValues.size() - 1) > 25;
    }
    
    /**
     * Ellenőrzi, hogy bikás trend áll-e fenn.
     * 
     * @return true, ha DI+ nagyobb, mint DI-, egyébként false
     */
    public boolean isBullishTrend() {
        if (diPlusValues.isEmpty() || diMinusValues.isEmpty()) {
            return false;
        }
        
        // calculate fills both DI lists to the same length, so this is the latest position in
        // both.
        int lastIndex = Math.min(diPlusValues.size(), diMinusValues.size()) - 1;
        return diPlusValues.get(lastIndex) > diMinusValues.get(lastIndex);
    }
    
    /**
     * Ellenőrzi, hogy medvei trend áll-e fenn.
     * 
     * @return true, ha medvei trend áll fenn, egyébként false
     */
    public boolean isBearishTrend() {
        if (diPlusValues.isEmpty() || diMinusValues.isEmpty()) {
            return false;
        }
        
        int lastIndex = Math.min(diPlusValues.size(), diMinusValues.size()) - 1;
        // Equal DI values make both this check and isBullishTrend return false.
        return diMinusValues.get(lastIndex) > diPlusValues.get(lastIndex);
    }
    
    public int getPeriod() {
        return period;
    }
    
    public void setPeriod(int period) {
        // A period of zero or less is ignored, and the results are rebuilt on the next calculate.
        if (period > 0) {
            this.period = period;
            values.clear();
        }
    }
    
    public List<Double> getAdxValues() {
        // Callers get a copy, so changing it does not touch the indicator's own list.
        return new ArrayList<>(adxValues);
    }
    
    public List<Double> getDiPlusValues() {
        return new ArrayList<>(diPlusValues);
    }
    
    public List<Double> getDiMinusValues() {
        return new ArrayList<>(diMinusValues);
    }
    
    public double getPreferredHeight() {
        return 120.0;
    }
}
