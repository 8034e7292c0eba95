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
 * Accelerator Oscillator (AC) indikátor megvalósítása
 */
public class ACIndicator extends Indicator {
    private int fastPeriod = 5; // Gyors periódus a Median Price SMA számításához
    private int slowPeriod = 34; // Lassú periódus a Median Price SMA számításához
    private int signalPeriod = 5; // Signal vonal periódusa
    
    private Color positiveColor = Color.LIME;
    private Color negativeColor = Color.RED;
    private Color increasingColor = Color.LIME;
    private Color decreasingColor = Color.RED;
    
    private List<Double> values = new ArrayList<>();
    private List<Double> aoValues = new ArrayList<>(); // Awesome Oscillator értékek
    
    /**
     * Konstruktor
     */
    public ACIndicator() {
        super("AC", "Accelerator Oscillator", IndicatorType.SUB_WINDOW);
    }
    
    /**
     * Konstruktor paraméterekkel
     */
    public ACIndicator(int fastPeriod, int slowPeriod, int signalPeriod) {
        this();
        this.fastPeriod = fastPeriod;
        this.slowPeriod = slowPeriod;
        this.signalPeriod = signalPeriod;
    }
    
    @Override
    public void calculate(List<CandleData> candles) {
        values.clear();
        aoValues.clear();
        
        // Fewer than slowPeriod candles cannot yield a single slow SMA point, so earlier results
        // are left cleared and the indicator is marked not calculated.
        if (candles == null || candles.size() < slowPeriod) {
            calculated = false;
            return;
        }
        
        // Először kiszámítjuk az Awesome Oscillator értékeket
        calculateAO(candles);
        
        // AC needs at least signalPeriod AO points to average. With the defaults that means 34 + 5
        // - 1 = 38 candles in total.
        if (aoValues.size() < signalPeriod) {
            calculated = false;
            return;
        }
        
        // Most számítjuk az AC értékeket = AO - AO SMA(signalPeriod)
        List<Double> aoSma = calculateSMAList(aoValues, signalPeriod);
        
        // Min/max értékek nyomon követése
        minValue = Double.MAX_VALUE;
        // The negative MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double,
        // not the most negative one.
        maxValue = -Double.MAX_VALUE;
        
        // Számítjuk az AC értékeket
        for (int i = 0; i < aoSma.size(); i++) {
            // aoSma.get(i) averages aoValues[i .. i+signalPeriod-1], so it lines up with the AO
            // point at i + signalPeriod - 1. With signalPeriod 5, SMA index 0 pairs with AO index
            // 4.
            int aoIndex = i + signalPeriod - 1; // Eltolás, mert az SMA lista rövidebb
            
            if (aoIndex < aoValues.size()) {
                double ac = aoValues.get(aoIndex) - aoSma.get(i);
                values.add(ac);
                
                // Frissítsük a min/max értékeket
                if (ac < minValue) minValue = ac;
                if (ac > maxValue) maxValue = ac;
            }
        }
        
        // minValue and maxValue now cover every AC value, not just the visible ones. draw()
        // computes its own visible range.
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }
    
    /**
     * Awesome Oscillator értékek számítása
     */
    private void calculateAO(List<CandleData> candles) {
        // Medián árak számítása (high + low) / 2
        List<Double> medians = new ArrayList<>();
        
        for (CandleData candle : candles) {
            // The median price uses only high and low. Open and close never enter the AC
            // calculation.
            double median = (candle.getHigh() + candle.getLow()) / 2;
            medians.add(median);
        }
        
        // SMA(fastPeriod) és SMA(slowPeriod) számítása a medián árakon
        List<Double> fastSma = calculateSMAList(medians, fastPeriod);
        List<Double> slowSma = calculateSMAList(medians, slowPeriod);
        
        // AO = Fast SMA - Slow SMA
        int offset = slowPeriod - fastPeriod; // Eltolás, mert a slow SMA lista rövidebb
        
        // fastSma[i] covers candles up to i+fastPeriod-1, and slowSma[k] covers candles up to
        // k+slowPeriod-1. Both end on the same candle when k = i - (slow - fast). With 5/34, fast
        // index 29 pairs with slow index 0, at candle 33, so AO index 0 belongs to candle
        // slowPeriod-1.
        for (int i = offset; i < fastSma.size(); i++) {
            int slowIndex = i - offset;
            
            // When fastPeriod < slowPeriod this always holds, because fastSma is exactly (slow -
            // fast) entries longer than slowSma.
            if (slowIndex < slowSma.size()) {
                double ao = fastSma.get(i) - slowSma.get(slowIndex);
                aoValues.add(ao);
            }
        }
    }
    
    /**
     * SMA értékek számítása egy értéklistából
     */
    private List<Double> calculateSMAList(List<Double> values, int period) {
        List<Double> result = new ArrayList<>();
        
        if (values.size() < period) {
            return result;
        }
        
        // Each window is summed from scratch, so the cost is O(n * period). The benefit is that
        // there is no running-sum drift.
        for (int i = period - 1; i < values.size(); i++) {
            double sum = 0;
            for (int j = i - period + 1; j <= i; j++) {
                sum += values.get(j);
            }
            result.add(sum / period);
        }
        
        return result;
    }
    
    @Override
    public void draw(GraphicsContext gc, double width, double height, int startIndex, int endIndex, 
                   double candleWidth, List<CandleData> candles, double priceMin, double priceMax) {
        // When the indicator is not calculated, draw() paints nothing, not even the background or
        // the frame.
        if (!calculated || values.isEmpty() || candles.isEmpty()) {
            return;
        }
        
        double top = 0;
        
        // Alsó ablak kirajzolása
        gc.setFill(Color.rgb(20, 20, 20, 0.3));
        gc.fillRect(0, top, width, height);
        
        // Keret
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, top, width, height);
        
        // Min/max értékek meghatározása a látható területen
        double acMin = Double.MAX_VALUE;
        double acMax = -Double.MAX_VALUE;
        
        // AO index 0 sits at candle slowPeriod-1, and AC index 0 is signalPeriod-1 AO points
        // later. With 34/5, candle 37 shows AC value 0.
        int dataOffset = slowPeriod - 1 + signalPeriod - 1; // Indikátor értékek eltolódása
        
        // The vertical scale is fitted only to the bars in the visible candle range, so the same
        // value can sit at a different height after scrolling.
        for (int i = startIndex; i <= endIndex && i < candles.size(); i++) {
            int valueIndex = i - dataOffset;
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double value = values.get(valueIndex);
                if (value < acMin) acMin = value;
                if (value > acMax) acMax = value;
            }
        }
        
        // Ha nincs látható adat, alapértelmezett tartomány
        if (acMin == Double.MAX_VALUE || acMax == -Double.MAX_VALUE) {
            acMin = -1;
            acMax = 1;
        }
        
        // Zero, where the bars start, stays inside the scale.
        acMin = Math.min(acMin, 0);
        acMax = Math.max(acMax, 0);
        double range = acMax - acMin;
        // A zero range would divide by zero in the y mapping, for example when only one bar is
        // visible.
        if (range == 0) range = 1; // Ha 0 a tartomány, állítsunk be valamit
        
        // Nulla vonal rajzolása
        drawZeroLine(gc, width, top, height, acMin, range);
        
        // Hisztogram rajzolása
        drawACHistogram(gc, width, top, height, candles, startIndex, endIndex, candleWidth, acMin, range);
        
        // Cím rajzolása
        drawTitle(gc, top);
    }
    
    /**
     * Nulla vonal rajzolása
     */
    private void drawZeroLine(GraphicsContext gc, double width, double top, double height,
                           double acMin, double acRange) {
        // Nulla pozíciója a grafikonon
        if (acMin <= 0 && acMin + acRange >= 0) {
            // This is the same linear mapping as for the bars: acMin goes to the bottom
            // (top+height) and acMin+range goes to the top. With acMin -2 and range 4, zero lands
            // at the vertical middle.
            double zeroY = top + height * (1 - (0 - acMin) / acRange);
            
            gc.setStroke(Color.GRAY);
            gc.setLineWidth(0.5);
            gc.strokeLine(0, zeroY, width, zeroY);
        }
    }
    
    /**
     * AC hisztogram rajzolása
     */
    private void drawACHistogram(GraphicsContext gc, double width, double top, double height, List<CandleData> candles,
                              int startIndex, int endIndex, double candleWidth, 
                              double acMin, double acRange) {
        if (values.isEmpty()) return;
        
        // Nulla vonal pozíció
        double zeroY = top + height * (1 - (0 - acMin) / acRange);
        
        // This must match the offset in draw(), or the bar heights and the min/max scale would
        // come from different values.
        int dataOffset = slowPeriod - 1 + signalPeriod - 1; // Indikátor értékek eltolódása
        
        // Oszlop szélessége
        double barWidth = candleWidth * 0.8;
        
        for (int i = startIndex; i <= endIndex && i < candles.size(); i++) {
            int valueIndex = i - dataOffset;
            
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double acValue = values.get(valueIndex);
                
                // Oszlop x pozíciója
                double x = (i - startIndex) * candleWidth + (candleWidth - barWidth) / 2;
                
                // Oszlop y pozíciója és magassága
                double y = top + height * (1 - (acValue - acMin) / acRange);
                
                // Oszlop színének meghatározása
                gc.setFill(determineBarColor(valueIndex));
                
                // Oszlop rajzolása a nulla vonaltól
                double barHeight = Math.abs(y - zeroY);
                // Bars grow up or down from the zero line, so the top edge is whichever of the
                // value and zero lies higher on screen.
                gc.fillRect(x, Math.min(y, zeroY), barWidth, barHeight);
                
                // Keret rajzolása
                gc.setStroke(Color.BLACK);
                gc.setLineWidth(0.5);
                gc.strokeRect(x, Math.min(y, zeroY), barWidth, barHeight);
            }
        }
    }
    
    /**
     * Oszlop színének meghatározása
     */
    private Color determineBarColor(int index) {
        // The colour depends on the change against the previous AC value, not the previous visible
        // bar. Index 0 has no predecessor and counts as not rising.
        if (index >= values.size()) return Color.GRAY;
        
        double currentValue = values.get(index);
        
        // Zero is treated as positive.
        if (currentValue >= 0) {
            // Pozitív érték - zöld szín
            if (index > 0 && currentValue > values.get(index - 1)) {
                // Az érték növekszik
                return increasingColor;
            } else {
                // Az érték csökken vagy stabil - sötét zöld
                return Color.DARKGREEN;
            }
        } else {
            // Negatív érték - piros szín
            if (index > 0 && currentValue > values.get(index - 1)) {
                // Az érték növekszik (kevésbé negatív) - sötét piros
                return Color.DARKRED;
            } else {
                // Az érték csökken vagy stabil - negatív szín
                return negativeColor;
            }
        }
    }
    
    /**
     * Címsáv rajzolása
     */
    private void drawTitle(GraphicsContext gc, double top) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        
        // Indikátor neve
        gc.fillText("AC (" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")", 5, top + 15);
        
        // Aktuális érték megjelenítése
        if (!values.isEmpty()) {
            // The readout always shows the last computed value, whatever range is scrolled into
            // view.
            double latestValue = values.get(values.size() - 1);
            gc.setFill(latestValue >= 0 ? positiveColor : negativeColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%.5f", latestValue), 150, top + 15);
        }
    }
    
    @Override
    public String getValueAt(int index) {
        // The index is into the AC list, not a candle index. Callers must subtract the same offset
        // draw() uses.
        if (index >= 0 && index < values.size()) {
            return formatValue(values.get(index));
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> result = new HashMap<>();
        
        if (index >= 0 && index < values.size()) {
            double acValue = values.get(index);
            
            result.put("AC", formatValue(acValue));
            
            // További jelzések
            if (acValue >= 0) {
                result.put("Signal", "Bullish");
            } else {
                result.put("Signal", "Bearish");
            }
            
            // A Trend entry appears only from the second value on. An equal value is reported as
            // Decelerating.
            if (index > 0) {
                if (acValue > values.get(index - 1)) {
                    result.put("Trend", "Accelerating");
                } else {
                    result.put("Trend", "Decelerating");
                }
            }
        }
        
        return result;
    }
    
    @Override
    public Indicator createCopy() {
        // Calculated values are not copied, so the copy must be recalculated before it draws
        // anything.
        ACIndicator copy = new ACIndicator(fastPeriod, slowPeriod, signalPeriod);
        copy.positiveColor = this.positiveColor;
        copy.negativeColor = this.negativeColor;
        copy.increasingColor = this.increasingColor;
        copy.decreasingColor = this.decreasingColor;
        copy.visible = this.visible;
        copy.showInMainWindow = this.showInMainWindow;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("fastPeriod")) {
            // The values go through the setters, so an invalid or out-of-order period is silently
            // ignored. The casts throw if the map holds a non-Integer value. Because the fast
            // period is applied before the slow one, a new fast period that is not below the
            // current slow period is dropped, even if the new slow period would have allowed it.
            setFastPeriod((Integer) settings.get("fastPeriod"));
        }
        
        if (settings.containsKey("slowPeriod")) {
            setSlowPeriod((Integer) settings.get("slowPeriod"));
        }
        
        if (settings.containsKey("signalPeriod")) {
            setSignalPeriod((Integer) settings.get("signalPeriod"));
        }
        
        // Only the positive and negative colours are read back here, although getSettings also
        // exports the increasing and decreasing colours.
        if (settings.containsKey("positiveColor")) {
            this.positiveColor = (Color) settings.get("positiveColor");
        }
        
        if (settings.containsKey("negativeColor")) {
            this.negativeColor = (Color) settings.get("negativeColor");
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("fastPeriod", fastPeriod);
        settings.put("slowPeriod", slowPeriod);
        settings.put("signalPeriod", signalPeriod);
        settings.put("positiveColor", positiveColor);
        settings.put("negativeColor", negativeColor);
        settings.put("increasingColor", increasingColor);
        settings.put("decreasingColor", decreasingColor);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public int getRequiredHistorySize() {
        return slowPeriod + signalPeriod;
    }
    
    /**
     * Ellenőrzi, hogy az AC pozitív-e (bullish).
     * 
     * @return true, ha az AC pozitív, egyébként false
     */
    public boolean isBullish() {
        if (values.isEmpty()) {
            return false;
        }
        
        return values.get(values.size() - 1) > 0;
    }
    
    /**
     * Ellenőrzi, hogy az AC negatív-e (bearish).
     * 
     * @return true, ha az AC negatív, egyébként false
     */
    public boolean isBearish() {
        if (values.isEmpty()) {
            return false;
        }
        
        return values.get(values.size() - 1) < 0;
    }
    
    /**
     * Ellenőrzi, hogy az AC növekvő-e (gyorsuló).
     * 
     * @return true, ha az AC növekvő, egyébként false
     */
    public boolean isAccelerating() {
        if (values.size() < 2) {
            return false;
        }
        
        return values.get(values.size() - 1) > values.get(values.size() - 2);
    }
    
    /**
     * Ellenőrzi, hogy az AC csökkenő-e (lassuló).
     * 
     * @return true, ha az AC csökkenő, egyébként false
     */
    public boolean isDecelerating() {
        if (values.size() < 2) {
            return false;
        }
        
        return values.get(values.size() - 1) < values.get(values.size() - 2);
    }
    
    /**
     * Ellenőrzi, hogy bullish divergencia áll-e fenn.
     * 
     * @return true, ha bullish divergencia áll fenn, egyébként false
     */
    public boolean isBullishDivergence() {
        // This compares only the last two AC values, not AC against price.
        if (values.size() < 2) {
            return false;
        }
        
        int lastIndex = values.size() - 1;
        double lastValue = values.get(lastIndex);
        double prevValue = values.get(lastIndex - 1);
        
        // Csak az AC értékeket vizsgálja: negatív tartományban emelkedő érték
        return (lastValue < 0) && (prevValue < 0) && (lastValue > prevValue);
    }
    
    /**
     * Ellenőrzi, hogy bearish divergencia áll-e fenn.
     * 
     * @return true, ha bearish divergencia áll fenn, egyébként false
     */
    public boolean isBearishDivergence() {
        if (values.size() < 2) {
            return false;
        }
        
        int lastIndex = values.size() - 1;
        double lastValue = values.get(lastIndex);
        double prevValue = values.get(lastIndex - 1);
        
        // Csak az AC értékeket vizsgálja: pozitív tartományban csökkenő érték
        return (lastValue > 0) && (prevValue > 0) && (lastValue < prevValue);
    }
    
    /**
     * Visszaadja az aktuális AC értéket.
     * 
     * @return Az aktuális AC érték
     */
    public double getCurrentValue() {
        return values.isEmpty() ? 0.0 : values.get(values.size() - 1);
    }
    
    public int getFastPeriod() {
        return fastPeriod;
    }
    
    public void setFastPeriod(int fastPeriod) {
        // Keeps 0 < fastPeriod < slowPeriod, which calculateAO relies on for a non-negative
        // offset.
        if (fastPeriod > 0 && fastPeriod < slowPeriod) {
            this.fastPeriod = fastPeriod;
            values.clear();
            calculated = false;
        }
    }
    
    public int getSlowPeriod() {
        return slowPeriod;
    }
    
    public void setSlowPeriod(int slowPeriod) {
        // No lower bound is needed beyond fastPeriod, because fastPeriod is itself kept positive.
        if (slowPeriod > fastPeriod) {
            this.slowPeriod = slowPeriod;
            values.clear();
            calculated = false;
        }
    }
    
    public int getSignalPeriod() {
        return signalPeriod;
    }
    
    public void setSignalPeriod(int signalPeriod) {
        if (signalPeriod > 0) {
            this.signalPeriod = signalPeriod;
            values.clear();
            calculated = false;
        }
    }
    
    public List<Double> getValues() {
        // Returns a defensive copy, so callers cannot alter the cached series.
        return new ArrayList<>(values);
    }
    
    public List<Double> getAoValues() {
        return new ArrayList<>(aoValues);
    }
    
    public double getPreferredHeight() {
        return 100.0;
    }
}
