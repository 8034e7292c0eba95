/*
 * Computes a Parabolic SAR series over a candle list and paints it as coloured dots on the price
 * chart. calculate walks the candles once and fills two parallel lists, one SAR value and one
 * trend flag per candle, so index i in either list matches candle i. It also widens minValue and
 * maxValue to cover every SAR. draw, the value lookups and the signal checks only read those
 * lists, so they show the result of the last calculate. An accepted change to step or maxStep
 * through the setters empties both lists and clears calculated, so calculate must run again before
 * anything is drawn.
 */
package com.zalronix.chart.indicator;

import com.zalronix.chart.data.CandleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Parabolic SAR (Stop and Reverse) indicator
 */
public class ParabolicSARIndicator extends Indicator {
    
    /** Параметры */
    private double step;
    /**
     * maxStep caps the acceleration factor, while step is both its starting value and its
     * increment per new extreme; with the defaults 0.02 and 0.2 the factor climbs 0.02, 0.04, 0.06
     * and reaches the cap after nine increments.
     */
    private double maxStep;
    
    /** Цвета для разных трендов */
    private Color bullishColor;
    private Color bearishColor;
    
    /** Внутренние расчеты */
    private List<Double> values;
    /**
     * Filled together with values, so after calculate both lists have the same length, one entry
     * per candle; the setters clear both at once.
     */
    private List<Boolean> trendDirections; // true = uptrend, false = downtrend
    
    public ParabolicSARIndicator() {
        super("PSAR", "Parabolic SAR", IndicatorType.ON_PRICE_CHART);
        this.step = 0.02;
        this.maxStep = 0.2;
        this.bullishColor = Color.LIME;
        this.bearishColor = Color.RED;
        this.values = new ArrayList<>();
        this.trendDirections = new ArrayList<>();
        // shortName embeds both parameters, e.g. "PSAR(0.02,0.2)", and is rebuilt wherever step or
        // maxStep change.
        this.shortName = "PSAR(" + step + "," + maxStep + ")";
    }
    
    public ParabolicSARIndicator(double step, double maxStep) {
        // this() sets colours, empty lists and defaults first; the two parameters are then stored
        // as given, without the range checks that setStep and setMaxStep apply.
        this();
        this.step = step;
        this.maxStep = maxStep;
        this.shortName = "PSAR(" + step + "," + maxStep + ")";
    }
    
    /**
     * Needs at least two candles; with fewer, both lists stay empty, calculated is false and
     * minValue/maxValue keep their sentinel extremes. The series is seeded as an uptrend, with the
     * first SAR at candle 0's low and the first extreme point at its high.
     */
    @Override
    public void calculate(List<CandleData> candleDataList) {
        values.clear();
        trendDirections.clear();
        
        minValue = Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;
        
        if (candleDataList == null || candleDataList.size() < 2) {
            calculated = false;
            return;
        }
        
        // af is the acceleration factor and ep the extreme point of the current trend: the highest
        // high seen in an uptrend, the lowest low in a downtrend.
        boolean isUptrend = true;
        double af = step;
        double sar = candleDataList.get(0).getLow();
        double ep = candleDataList.get(0).getHigh();
        
        // Первое значение
        values.add(sar);
        trendDirections.add(isUptrend);
        
        // Обновляем минимум и максимум
        if (sar < minValue) minValue = sar;
        if (sar > maxValue) maxValue = sar;
        
        // Расчет для остальных свечей
        for (int i = 1; i < candleDataList.size(); i++) {
            CandleData current = candleDataList.get(i);
            CandleData previous = candleDataList.get(i - 1);
            
            // SAR для следующей свечи
            double newSar = sar + af * (ep - sar);
            
            if (isUptrend) {
                // В восходящем тренде SAR не выше минимумов предыдущих свечей
                newSar = Math.min(newSar, previous.getLow());
                
                // From the third candle on, SAR is held at or below the lows of both previous
                // candles; the second candle has only one predecessor to check.
                if (i > 1) {
                    newSar = Math.min(newSar, candleDataList.get(i - 2).getLow());
                }
                
                // A low touching or crossing SAR flips the trend: SAR jumps to the old extreme
                // point, the highest high of the up move, the current low becomes the new extreme
                // and af restarts at step.
                if (current.getLow() <= newSar) {
                    // Разворот в нисходящий тренд
                    isUptrend = false;
                    newSar = ep;
                    ep = current.getLow();
                    af = step;
                } else {
                    // Продолжение в восходящем тренде
                    if (current.getHigh() > ep) {
                        // Only a new high advances af, by step each time and never past maxStep; a
                        // candle without a new high leaves af unchanged.
                        ep = current.getHigh();
                        af = Math.min(af + step, maxStep);
                    }
                }
            } else {
                // В нисходящем тренде SAR не ниже максимумов предыдущих свечей
                newSar = Math.max(newSar, previous.getHigh());
                
                if (i > 1) {
                    newSar = Math.max(newSar, candleDataList.get(i - 2).getHigh());
                }
                
                // Mirror of the uptrend rule: a high touching or crossing SAR flips to an uptrend,
                // SAR jumps to the lowest low of the down move, the current high becomes the
                // extreme and af resets.
                if (current.getHigh() >= newSar) {
                    // Разворот в восходящий тренд
                    isUptrend = true;
                    newSar = ep;
                    ep = current.getHigh();
                    af = step;
                } else {
                    // Продолжение в нисходящем тренде
                    if (current.getLow() < ep) {
                        ep = current.getLow();
                        af = Math.min(af + step, maxStep);
                    }
                }
            }
            
            // On a flip the stored SAR is the post-reversal value, and trendDirections records the
            // new direction for this same candle.
            sar = newSar;
            values.add(sar);
            trendDirections.add(isUptrend);
            
            // Обновляем минимум и максимум
            if (sar < minValue) minValue = sar;
            if (sar > maxValue) maxValue = sar;
        }
        
        calculated = true;
    }
    
    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight,
                    int startIndex, int endIndex, double itemWidth,
                    List<CandleData> candleDataList, double priceMin, double priceMax) {
        
        // Nothing is drawn before calculate has filled the series or while the indicator is
        // hidden.
        if (values.isEmpty() || !visible) return;
        
        gc.save();
        
        double priceRange = priceMax - priceMin;
        // The scale below divides by the price range, so a zero or negative range skips drawing
        // after restoring the saved graphics state.
        if (priceRange <= 0) {
            gc.restore();
            return;
        }
        
        // Рисуем SAR как точки
        double dotSize = Math.min(4, itemWidth * 0.3);
        
        // Dots are at most 4 px wide, otherwise 30% of a candle slot, so itemWidth 10 gives 3 px.
        // The loop stops at the end of the candle list and skips indexes that have no SAR.
        for (int i = startIndex; i <= endIndex && i < candleDataList.size(); i++) {
            if (i < 0 || i >= values.size()) continue;
            
            double sarValue = values.get(i);
            boolean isUptrend = i < trendDirections.size() ? trendDirections.get(i) : true;
            
            // x is the centre of the slot counted from startIndex; y maps priceMin to the bottom
            // and priceMax to the top, e.g. price 105 in 100..110 on a 200 px chart gives y = 200
            // − 0.5 × 200 = 100.
            double x = (i - startIndex) * itemWidth + itemWidth / 2;
            double y = chartHeight - ((sarValue - priceMin) / priceRange) * chartHeight;
            
            // Выбираем цвет в зависимости от тренда
            Color dotColor = isUptrend ? bullishColor : bearishColor;
            gc.setFill(dotColor);
            
            // Рисуем точку
            gc.fillOval(x - dotSize / 2, y - dotSize / 2, dotSize, dotSize);
            
            // Добавляем обводку для лучшей видимости
            gc.setStroke(Color.BLACK);
            gc.setLineWidth(0.5);
            gc.strokeOval(x - dotSize / 2, y - dotSize / 2, dotSize, dotSize);
        }
        
        gc.restore();
    }
    
    @Override
    public String getValueAt(int index) {
        // The index counts candles, since there is one SAR per candle starting at index 0.
        if (index >= 0 && index < values.size()) {
            return formatValue(values.get(index));
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        
        // An out-of-range index gives both keys as "N/A"; a valid one gives the SAR and "Bullish"
        // or "Bearish" from the stored trend flag.
        if (index >= 0 && index < values.size()) {
            allValues.put("PSAR", formatValue(values.get(index)));
            
            if (index < trendDirections.size()) {
                boolean isUptrend = trendDirections.get(index);
                allValues.put("Trend", isUptrend ? "Bullish" : "Bearish");
            }
        } else {
            allValues.put("PSAR", "N/A");
            allValues.put("Trend", "N/A");
        }
        
        return allValues;
    }
    
    @Override
    public Indicator createCopy() {
        // The copy gets the parameters, colours and display flags but no computed values, so it
        // needs its own calculate.
        ParabolicSARIndicator copy = new ParabolicSARIndicator(step, maxStep);
        copy.bullishColor = this.bullishColor;
        copy.bearishColor = this.bearishColor;
        copy.visible = this.visible;
        copy.showInMainWindow = this.showInMainWindow;
        copy.precision = this.precision;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        // step is applied before maxStep and again after it, so the setters check each new value
        // against the other limit; raising or lowering both at once keeps the step.
        Double newStep = null;
        // Example: with step 0.02 and maxStep 0.2, a map holding step 0.3 and maxStep 0.5 first
        // has setStep(0.3) rejected, then maxStep becomes 0.5, then the second setStep(0.3)
        // succeeds.
        if (settings.containsKey("step")) {
            Object stepObj = settings.get("step");
            // Only a Double or a numeric String is used; other types, unparsable strings and
            // out-of-range numbers leave the setting as it was.
            if (stepObj instanceof Double) {
                newStep = (Double) stepObj;
                setStep(newStep);
            } else if (stepObj instanceof String) {
                try {
                    newStep = Double.parseDouble((String) stepObj);
                    setStep(newStep);
                } catch (NumberFormatException e) {
                    // Игнорируем
                }
            }
        }
        
        if (settings.containsKey("maxStep")) {
            Object maxStepObj = settings.get("maxStep");
            if (maxStepObj instanceof Double) {
                setMaxStep((Double) maxStepObj);
            } else if (maxStepObj instanceof String) {
                try {
                    setMaxStep(Double.parseDouble((String) maxStepObj));
                } catch (NumberFormatException e) {
                    // Игнорируем
                }
            }
        }
        
        if (newStep != null) {
            setStep(newStep);
        }
        
        if (settings.containsKey("bullishColor")) {
            Object colorObj = settings.get("bullishColor");
            // A Color is used directly and a string goes through Color.web; a string it rejects
            // leaves the colour unchanged.
            if (colorObj instanceof Color) {
                setBullishColor((Color) colorObj);
            } else if (colorObj instanceof String) {
                try {
                    setBullishColor(Color.web((String) colorObj));
                } catch (Exception e) {
                    // Игнорируем
                }
            }
        }
        
        if (settings.containsKey("bearishColor")) {
            Object colorObj = settings.get("bearishColor");
            if (colorObj instanceof Color) {
                setBearishColor((Color) colorObj);
            } else if (colorObj instanceof String) {
                try {
                    setBearishColor(Color.web((String) colorObj));
                } catch (Exception e) {
                    // Игнорируем
                }
            }
        }
        
        // Colour-only changes also clear calculated, even though the stored values stay in place.
        calculated = false; // Force recalculation
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("step", step);
        settings.put("maxStep", maxStep);
        // Colours are written as Color.toString text, which the String branch of applySettings
        // reads back through Color.web.
        settings.put("bullishColor", bullishColor.toString());
        settings.put("bearishColor", bearishColor.toString());
        settings.put("visible", visible);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public int getRequiredHistorySize() {
        // Matches the two-candle minimum that calculate requires.
        return 2;
    }
    
    /**
     * Проверяет сигнал на покупку (переход на восходящий тренд)
     */
    public boolean isBullishSignal(List<CandleData> candleDataList, int index) {
        // Index 0 and indexes beyond either list return false, because the test needs a previous
        // SAR and a candle for both positions. A reversal in calculate moves SAR to the other side
        // of price, which is what this detects.
        if (index < 1 || index >= values.size() || index >= candleDataList.size()) return false;
        
        double currentSAR = values.get(index);
        double previousSAR = values.get(index - 1);
        CandleData currentCandle = candleDataList.get(index);
        
        // SAR был выше цены, а теперь ниже
        return previousSAR > candleDataList.get(index - 1).getHigh() && currentSAR < currentCandle.getLow();
    }
    
    /**
     * Проверяет сигнал на продажу (переход на нисходящий тренд)
     */
    public boolean isBearishSignal(List<CandleData> candleDataList, int index) {
        // Same bounds as isBullishSignal, with the sides mirrored.
        if (index < 1 || index >= values.size() || index >= candleDataList.size()) return false;
        
        double currentSAR = values.get(index);
        double previousSAR = values.get(index - 1);
        CandleData currentCandle = candleDataList.get(index);
        
        // SAR был ниже цены, а теперь выше
        return previousSAR < candleDataList.get(index - 1).getLow() && currentSAR > currentCandle.getHigh();
    }
    
    /**
     * Проверяет, на восходящем ли тренде
     */
    public boolean isUptrend(List<CandleData> candleDataList, int index) {
        // Indexes past the computed series give false here and in isDowntrend, so both can be
        // false at once; the candle list is not read.
        if (index >= trendDirections.size()) return false;
        return trendDirections.get(index);
    }
    
    /**
     * Проверяет, на нисходящем ли тренде
     */
    public boolean isDowntrend(List<CandleData> candleDataList, int index) {
        if (index >= trendDirections.size()) return false;
        return !trendDirections.get(index);
    }
    
    /**
     * Получает текущее значение SAR
     */
    public double getCurrentSAR() {
        // NaN before calculate has produced any value.
        if (values.isEmpty()) return Double.NaN;
        return values.get(values.size() - 1);
    }
    
    /**
     * Получает текущее направление тренда
     */
    public boolean getCurrentTrend() {
        // Defaults to an uptrend when nothing has been calculated, matching the seed direction in
        // calculate.
        if (trendDirections.isEmpty()) return true;
        return trendDirections.get(trendDirections.size() - 1);
    }
    
    /**
     * Getters и Setters
     */
    public double getStep() { return step; }
    public void setStep(double step) {
        // Accepts only 0 < step ≤ maxStep and silently ignores anything else; an accepted value
        // discards the computed series.
        if (step > 0 && step <= maxStep) {
            this.step = step;
            this.shortName = "PSAR(" + step + "," + maxStep + ")";
            values.clear();
            trendDirections.clear();
            calculated = false;
        }
    }
    
    public double getMaxStep() { return maxStep; }
    public void setMaxStep(double maxStep) {
        // Accepts any value not below the current step, e.g. 0.02 when step is 0.02; lower values
        // are ignored.
        if (maxStep >= step) {
            this.maxStep = maxStep;
            this.shortName = "PSAR(" + step + "," + maxStep + ")";
            values.clear();
            trendDirections.clear();
            calculated = false;
        }
    }
    
    public Color getBullishColor() { return bullishColor; }
    public void setBullishColor(Color bullishColor) {
        // null keeps the current colour.
        if (bullishColor != null) {
            this.bullishColor = bullishColor;
        }
    }
    
    public Color getBearishColor() { return bearishColor; }
    public void setBearishColor(Color bearishColor) {
        if (bearishColor != null) {
            this.bearishColor = bearishColor;
        }
    }
    
    public List<Double> getValues() {
        // Returns a copy, so callers cannot alter the stored series.
        return new ArrayList<>(values);
    }
    
    public List<Boolean> getTrendDirections() {
        return new ArrayList<>(trendDirections);
    }
    
    /**
     * Проверяет наличие рассчитанных данных
     */
    public boolean hasValidValues() {
        // True only when a series exists and calculated is still set; the step setters and
        // applySettings clear that flag.
        return !values.isEmpty() && calculated;
    }
    
    @Override
    public String toString() {
        return "Parabolic SAR(" + step + "," + maxStep + ")";
    }
}
