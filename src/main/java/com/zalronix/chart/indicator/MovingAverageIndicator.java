/*
 * Computes a simple moving average of candle closing prices and draws it as a line over the price
 * chart, scaled by the chart's price range. calculate stores one value per candle, NaN for the
 * first period - 1 candles that lack a full window, and records the lowest and highest average.
 * draw and getValueAt then read that list directly by candle index. Period changes through
 * setPeriod or applySettings call invalidate so the stored results are rebuilt by the next
 * calculate.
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

/**
 * 이동평균선 지표
 */
public class MovingAverageIndicator extends Indicator {
    private int period;
    /**
     * Holds exactly one entry per candle after a successful calculate, so candle index and list
     * index coincide.
     */
    private List<Double> values;
    private Color lineColor;
    private double lineWidth;
    
    public MovingAverageIndicator() {
        super("MA", "Moving Average", IndicatorType.ON_PRICE_CHART);
        this.period = 20;
        this.values = new ArrayList<>();
        this.lineColor = Color.BLUE;
        this.lineWidth = 1.0;
    }
    
    public MovingAverageIndicator(int period) {
        // The name carries the period here, while the no-argument constructor uses plain MA with a
        // period of 20.
        super("MA(" + period + ")", "Moving Average " + period, IndicatorType.ON_PRICE_CHART);
        this.period = period;
        this.values = new ArrayList<>();
        this.lineColor = Color.BLUE;
        this.lineWidth = 1.0;
    }
    
    @Override
    public void calculate(List<CandleData> candles) {
        values.clear();
        
        // With too few candles the bounds are NaN rather than 0, and the value list stays empty.
        if (candles == null || candles.size() < period) {
            minValue = Double.NaN;
            maxValue = Double.NaN;
            calculated = false;
            return;
        }
        
        minValue = Double.MAX_VALUE;
        // -Double.MAX_VALUE is the lowest finite double, so any real average raises maxValue on
        // its first comparison.
        maxValue = -Double.MAX_VALUE;
        
        for (int i = 0; i < candles.size(); i++) {
            if (i < period - 1) {
                values.add(Double.NaN); // 계산할 수 없는 초기 값들
                continue;
            }
            
            double sum = 0.0;
            // For period 20 and i = 19 the window covers closes 0 through 19; each average re-sums
            // its whole window, so the work grows with candles times period.
            for (int j = i - period + 1; j <= i; j++) {
                sum += candles.get(j).getClose();
            }
            
            double ma = sum / period;
            values.add(ma);
            
            if (!Double.isNaN(ma)) {
                minValue = Math.min(minValue, ma);
                maxValue = Math.max(maxValue, ma);
            }
        }
        
        // minValue can only still be MAX_VALUE here if every average was NaN, for example from NaN
        // closes.
        if (minValue == Double.MAX_VALUE) {
            minValue = Double.NaN;
            maxValue = Double.NaN;
        }
        
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }
    
    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight, 
                    int startIndex, int endIndex, double candleWidth, 
                    List<CandleData> candles, double priceMin, double priceMax) {
        
        // A startIndex past the end of the list means nothing of the line is on screen.
        if (values.isEmpty() || !visible || startIndex >= values.size()) {
            return;
        }
        
        gc.setStroke(lineColor);
        gc.setLineWidth(lineWidth);
        
        double priceRange = priceMax - priceMin;
        // A zero or negative price range would make the y mapping divide by zero or flip, so
        // nothing is drawn.
        if (priceRange <= 0) return;
        
        Double prevY = null;
        double prevX = 0;
        
        // The loop stops at the last stored value even when endIndex reaches further.
        for (int i = startIndex; i <= Math.min(endIndex, values.size() - 1); i++) {
            if (i >= 0 && i < values.size()) {
                Double value = values.get(i);
                
                // 값이 없는 지점은 건너뛰고 이전 점과 이어서 그림
                if (value != null && !Double.isNaN(value)) {
                    double x = (i - startIndex) * candleWidth + candleWidth / 2;
                    // priceMax maps to the top (y = 0) and priceMin to the bottom; with a 100..200
                    // range and a 400 px chart, a value of 150 lands at y = 200.
                    double y = chartHeight - ((value - priceMin) / priceRange) * chartHeight;
                    
                    if (prevY != null && !Double.isNaN(prevY)) {
                        gc.strokeLine(prevX, prevY, x, y);
                    }
                    
                    prevX = x;
                    prevY = y;
                }
            }
        }
    }
    
    @Override
    public String getValueAt(int index) {
        if (index >= 0 && index < values.size()) {
            Double value = values.get(index);
            // A null entry is turned into NaN before formatting, the same as the padding values at
            // the start.
            return formatValue(value != null ? value : Double.NaN);
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> result = new HashMap<>();
        // The key carries the period, for example MA(20) for the default.
        result.put("MA(" + period + ")", getValueAt(index));
        return result;
    }
    
    @Override
    public Indicator createCopy() {
        // Only settings are carried over; the copy's value list starts empty until calculate runs
        // on it.
        MovingAverageIndicator copy = new MovingAverageIndicator(period);
        copy.setVisible(this.visible);
        copy.setPrecision(this.precision);
        copy.lineColor = this.lineColor;
        copy.lineWidth = this.lineWidth;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        // Only an Integer is accepted; name and shortName are rebuilt the same way setPeriod does.
        if (settings.containsKey("period")) {
            Object value = settings.get("period");
            if (value instanceof Integer) {
                this.period = (Integer) value;
                this.name = "MA(" + period + ")";
                this.shortName = "MA" + period;
                invalidate(); // 재계산 필요
            }
        }
        
        // Only a Color object is accepted, which matches the Color object that getSettings stores
        // under this key.
        if (settings.containsKey("color")) {
            Object value = settings.get("color");
            if (value instanceof Color) {
                this.lineColor = (Color) value;
            }
        }
        
        if (settings.containsKey("lineWidth")) {
            Object value = settings.get("lineWidth");
            if (value instanceof Number) {
                this.lineWidth = ((Number) value).doubleValue();
            }
        }
        
        if (settings.containsKey("visible")) {
            Object value = settings.get("visible");
            if (value instanceof Boolean) {
                this.visible = (Boolean) value;
            }
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("color", lineColor);
        settings.put("lineWidth", lineWidth);
        settings.put("visible", visible);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public int getRequiredHistorySize() {
        return period;
    }
    
    // Getters and Setters
    public int getPeriod() {
        return period;
    }
    
    public void setPeriod(int period) {
        // Zero or negative periods are ignored, keeping the previous period and results.
        if (period > 0) {
            this.period = period;
            this.name = "MA(" + period + ")";
            this.shortName = "MA" + period;
            invalidate(); // 재계산 필요
        }
    }
    
    public Color getLineColor() {
        return lineColor;
    }
    
    public void setLineColor(Color color) {
        this.lineColor = color;
    }
    
    public double getLineWidth() {
        return lineWidth;
    }
    
    public void setLineWidth(double width) {
        this.lineWidth = width;
    }
    
    public List<Double> getValues() {
        // Returns a copy, including the NaN padding, so callers cannot change the stored values.
        return new ArrayList<>(values);
    }
    
    @Override
    public String toString() {
        return "MA(" + period + ")";
    }
}
