/*
 * Computes the DeMarker oscillator from candle highs and lows and draws it in a separate 0-to-1
 * panel. calculate turns each pair of neighbouring candles into an upward step (DeMax) and a
 * downward step (DeMin). It averages each over a sliding window of period steps and stores
 * DeMax/(DeMax+DeMin) in values, where values[k] belongs to candle k + period. The drawing
 * overload, the signal checks and getValueAt all read that shared list, so calculate must run
 * after the data or the period changes. The overbought and oversold levels only affect drawing and
 * signals, not the computed values.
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

/**
 * DeMarker 指标 (德马克指标)
 * 比较当前周期与前一周期的最高价和最低价
 * 数值在0-1之间,默认0.7以上超买,0.3以下超卖
 */
public class DeMarkerIndicator extends Indicator {
    /**
     * Window length in price steps; one window needs period + 1 candles because each step compares
     * a candle with the one before it. The int constructor stores it without the positive check
     * that setPeriod applies.
     */
    private int period = 14;
    /**
     * Used only for reference lines and signal checks. The setters keep overbought strictly
     * between 0.5 and 1.0 and oversold strictly between 0.0 and 0.5, so overbought stays above the
     * 0.5 midline and oversold stays below it.
     */
    private double overboughtLevel = 0.7;
    private double oversoldLevel = 0.3;
    private Color demColor = Color.MAGENTA;
    /**
     * One DeMarker value per full window, in candle order; it is emptied at the start of each
     * calculate and by setPeriod.
     */
    private List<Double> values = new ArrayList<>();
    
    public DeMarkerIndicator() {
        super("DeM", "DeMarker", IndicatorType.SUB_WINDOW);
        // The range is fixed at 0 to 1 because every value is a ratio of two non-negative
        // averages.
        this.minValue = 0.0;
        this.maxValue = 1.0;
    }
    
    public DeMarkerIndicator(int period) {
        this();
        this.period = period;
    }
    
    @Override
    public void calculate(List<CandleData> data) {
        values.clear();
        
        // Fewer than period + 1 candles cannot fill one window, so values stays empty and the
        // indicator is marked uncalculated; for example, period 14 needs 15 candles.
        if (data.size() < period + 1) {
            calculated = false;
            return;
        }
        
        // 计算DeMax和DeMin
        List<Double> deMax = new ArrayList<>();
        List<Double> deMin = new ArrayList<>();
        
        // Step i - 1 compares candle i with candle i - 1, so both lists hold data.size() - 1
        // entries and neither is ever negative. A higher high adds only to DeMax, a lower low adds
        // only to DeMin, and an outside bar adds to both.
        for (int i = 1; i < data.size(); i++) {
            CandleData current = data.get(i);
            CandleData previous = data.get(i-1);
            
            // DeMax = maximum(0, H - H[1]), DeMin = maximum(0, L[1] - L)
            deMax.add(Math.max(current.getHigh() - previous.getHigh(), 0));
            deMin.add(Math.max(previous.getLow() - current.getLow(), 0));
        }
        
        // 计算DeM值
        if (deMax.size() < period) return;
        
        // Each i ends a window of steps i - period + 1 through i, so the first value belongs to
        // candle period. Example: 20 candles with period 14 give 19 steps and windows ending at i
        // = 13..18, which is 6 values for candles 14..19.
        for (int i = period - 1; i < deMax.size(); i++) {
            // 计算period期间的SMA
            double sumMax = 0, sumMin = 0;
            
            // Each window is summed again from scratch, costing period additions per value.
            for (int j = i - period + 1; j <= i; j++) {
                sumMax += deMax.get(j);
                sumMin += deMin.get(j);
            }
            
            double smaMax = sumMax / period;
            double smaMin = sumMin / period;
            
            // DeM = SMA(DeMax, period) / (SMA(DeMax, period) + SMA(DeMin, period))
            double demValue;
            // Both averages are zero only when no high rose and no low fell across the window; 0.5
            // puts the reading on the midline instead of dividing by zero.
            if (smaMax + smaMin == 0) {
                demValue = 0.5; // 无波动时设为中性值
            } else {
                // Example: smaMax 0.3 and smaMin 0.1 give 0.3 / 0.4 = 0.75, which is above the
                // default 0.7 overbought level.
                demValue = smaMax / (smaMax + smaMin);
            }
            
            values.add(demValue);
        }
        
        // Reached only when at least one value was produced; too few candles set calculated to
        // false above.
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }
    
    /**
     * This base-class draw signature paints nothing; the panel is drawn only by the
     * eleven-parameter overload below, which has to be called directly.
     */
    @Override
    public void draw(GraphicsContext gc, double canvasWidth, double chartHeight,
                    int startIndex, int endIndex, double candleWidth, List<CandleData> data,
                    double indicatorTop, double indicatorHeight) {
    }
    
    /**
     * Paints in layer order (background, border, reference lines, DeMarker line, title), so each
     * later layer sits on top of the earlier ones. Nothing is drawn until calculate has produced
     * values. canvasHeight, chartHeight, candleWidth and endIndex are not read.
     */
    public void draw(GraphicsContext gc, double canvasWidth, double canvasHeight,
                    double chartHeight, double candleWidth, double indicatorWidth,
                    double indicatorTop, double indicatorHeight, List<CandleData> data,
                    int startIndex, int endIndex) {
        
        if (values.isEmpty() || data.isEmpty()) return;
        
        // 绘制背景
        gc.setFill(Color.rgb(20, 20, 20));
        gc.fillRect(0, indicatorTop, indicatorWidth, indicatorHeight);
        
        // 绘制边框
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, indicatorTop, indicatorWidth, indicatorHeight);
        
        // 绘制0-1范围参考线
        drawReferenceLines(gc, indicatorWidth, indicatorTop, indicatorHeight);
        
        // 绘制DeMarker线
        drawDeMarkerLine(gc, indicatorWidth, indicatorTop, indicatorHeight, data, startIndex);
        
        // 绘制标题
        drawTitle(gc, indicatorTop);
    }
    
    /**
     * 绘制参考线
     */
    private void drawReferenceLines(GraphicsContext gc, double canvasWidth,
                                  double indicatorTop, double indicatorHeight) {
        // A level maps to y = indicatorTop + indicatorHeight * (1 - level), so 1.0 is the panel
        // top and 0.0 its bottom. With top 300 and height 100, the 0.7 line lands at y 330 and the
        // 0.3 line at y 370. drawDeMarkerLine uses the same mapping, so the line and the reference
        // lines agree.
        gc.setStroke(Color.rgb(80, 80, 80));
        gc.setLineWidth(0.5);
        
        // 超买线
        double overboughtY = indicatorTop + indicatorHeight * (1 - overboughtLevel);
        gc.strokeLine(0, overboughtY, canvasWidth, overboughtY);
        
        // 超卖线
        double oversoldY = indicatorTop + indicatorHeight * (1 - oversoldLevel);
        gc.strokeLine(0, oversoldY, canvasWidth, oversoldY);
        
        // 中线 (0.5)
        double midY = indicatorTop + indicatorHeight * 0.5;
        gc.strokeLine(0, midY, canvasWidth, midY);
        
        // 标签
        gc.setFill(Color.rgb(160, 160, 160));
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
        
        // Labels sit 2 px above their lines at the left edge and show one decimal, so a level of
        // 0.75 prints as 0.8.
        gc.fillText(String.format("%.1f", overboughtLevel), 2, overboughtY - 2);
        gc.fillText(String.format("%.1f", oversoldLevel), 2, oversoldY - 2);
        gc.fillText("0.5", 2, midY - 2);
    }
    
    /**
     * 绘制DeMarker线
     */
    private void drawDeMarkerLine(GraphicsContext gc, double canvasWidth, double indicatorTop,
                                double indicatorHeight, List<CandleData> data, int startIndex) {
        
        if (values.isEmpty()) return;
        
        gc.setStroke(demColor);
        gc.setLineWidth(1.5);
        
        // The panel width is divided by the count of all candles passed in, not by the visible
        // range, so every candle in data gets an evenly spaced slot.
        double candleWidth = canvasWidth / data.size();
        double lastX = 0, lastY = 0;
        boolean first = true;
        int offset = period;
        
        for (int i = 0; i < data.size(); i++) {
            // Slot i reads the value for candle startIndex + i, using the same minus-period offset
            // as getValueAt. Slots outside values are skipped, and the first drawn point only sets
            // where the line starts.
            int valueIndex = startIndex + i - offset;
            
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double demValue = values.get(valueIndex);
                double x = i * candleWidth + candleWidth / 2;
                double y = indicatorTop + indicatorHeight * (1 - demValue);
                
                if (!first) {
                    gc.strokeLine(lastX, lastY, x, y);
                }
                
                lastX = x;
                lastY = y;
                first = false;
            }
        }
        
        // 绘制当前值
        if (!values.isEmpty()) {
            // The marker uses the newest value and is pinned to the last slot whatever startIndex
            // is.
            double currentDeM = values.get(values.size() - 1);
            double currentY = indicatorTop + indicatorHeight * (1 - currentDeM);
            double currentX = (data.size() - 1) * candleWidth + candleWidth / 2;
            
            gc.setFill(demColor);
            gc.fillOval(currentX - 2, currentY - 2, 4, 4);
        }
    }
    
    /**
     * 绘制标题
     */
    private void drawTitle(GraphicsContext gc, double indicatorTop) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.fillText("DeMarker (" + period + ")", 5, indicatorTop + 15);
        
        // 显示当前值
        if (!values.isEmpty()) {
            double currentValue = values.get(values.size() - 1);
            gc.setFill(demColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            // The newest value is printed with three decimals at a fixed x of 120, beside the
            // title.
            gc.fillText(String.format("%.3f", currentValue), 120, indicatorTop + 15);
        }
    }
    
    /**
     * 判断是否超买
     */
    public boolean isOverbought() {
        // The signal checks read only the newest entries of values, so they reflect the last
        // calculate and return false while too few values exist.
        if (values.isEmpty()) return false;
        double currentValue = values.get(values.size() - 1);
        // The comparison is strict, so a value exactly at the level does not count as overbought.
        return currentValue > overboughtLevel;
    }
    
    /**
     * 判断是否超卖
     */
    public boolean isOversold() {
        if (values.isEmpty()) return false;
        double currentValue = values.get(values.size() - 1);
        return currentValue < oversoldLevel;
    }
    
    /**
     * 判断是否从超卖区域向上反转
     */
    public boolean isBullishReversal() {
        if (values.size() < 2) return false;
        
        // Requires the previous value to be at or below oversold and the newest above it. With a
        // level of 0.3, a move from 0.28 to 0.32 qualifies, but a move from 0.31 to 0.35 does not.
        double current = values.get(values.size() - 1);
        double previous = values.get(values.size() - 2);
        
        // 从超卖区域向上突破
        return current > oversoldLevel && previous <= oversoldLevel;
    }
    
    /**
     * 判断是否从超买区域向下反转
     */
    public boolean isBearishReversal() {
        if (values.size() < 2) return false;
        
        // Mirror of the bullish check: the previous value is at or above overbought and the newest
        // is below it.
        double current = values.get(values.size() - 1);
        double previous = values.get(values.size() - 2);
        
        // 从超买区域向下突破
        return current < overboughtLevel && previous >= overboughtLevel;
    }
    
    /**
     * 判断是否为极端超买(可能反转)
     */
    public boolean isExhaustionTop() {
        if (values.size() < 3) return false;
        
        // Looks only at the last three values, all strictly above overbought; a longer stay in the
        // zone keeps reporting true as long as the latest three qualify.
        double current = values.get(values.size() - 1);
        double previous1 = values.get(values.size() - 2);
        double previous2 = values.get(values.size() - 3);
        
        // 连续三次高于超买线
        return current > overboughtLevel && previous1 > overboughtLevel && previous2 > overboughtLevel;
    }
    
    /**
     * 判断是否为极端超卖(可能反转)
     */
    public boolean isExhaustionBottom() {
        if (values.size() < 3) return false;
        
        // The same three-value test against oversold, with all three strictly below it.
        double current = values.get(values.size() - 1);
        double previous1 = values.get(values.size() - 2);
        double previous2 = values.get(values.size() - 3);
        
        // 连续三次低于超卖线
        return current < oversoldLevel && previous1 < oversoldLevel && previous2 < oversoldLevel;
    }
    
    /**
     * 获取当前DeMarker值
     */
    public double getCurrentValue() {
        // Returns 0.0 when nothing has been calculated, which a caller cannot tell apart from a
        // real reading of 0.0.
        return values.isEmpty() ? 0.0 : values.get(values.size() - 1);
    }
    
    @Override
    public String getValueAt(int candleIndex) {
        // Inverse of the mapping of values[k] to candle k + period. With period 14, candle 14 maps
        // to values[0] and candles 0..13 give "N/A".
        int valueIndex = candleIndex - (period);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            return formatValue(values.get(valueIndex));
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int candleIndex) {
        Map<String, String> valuesMap = new HashMap<>();
        valuesMap.put("DeM", getValueAt(candleIndex));
        return valuesMap;
    }
    
    @Override
    public Indicator createCopy() {
        // Only settings are copied; the copy's values list starts empty, so it needs its own
        // calculate before drawing or signalling.
        DeMarkerIndicator copy = new DeMarkerIndicator(this.period);
        copy.overboughtLevel = this.overboughtLevel;
        copy.oversoldLevel = this.oversoldLevel;
        copy.demColor = this.demColor;
        copy.visible = this.visible;
        copy.precision = this.precision;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        // A key is applied only when its value has the exact expected type: Integer for period,
        // Double for the levels, Color and Boolean. Other types, such as an Integer level, are
        // ignored silently, and the setters' range checks can still reject a value.
        if (settings.containsKey("period")) {
            Object value = settings.get("period");
            if (value instanceof Integer) {
                setPeriod((Integer) value);
            }
        }
        
        if (settings.containsKey("overboughtLevel")) {
            Object value = settings.get("overboughtLevel");
            if (value instanceof Double) {
                setOverboughtLevel((Double) value);
            }
        }
        
        if (settings.containsKey("oversoldLevel")) {
            Object value = settings.get("oversoldLevel");
            if (value instanceof Double) {
                setOversoldLevel((Double) value);
            }
        }
        
        if (settings.containsKey("color")) {
            Object value = settings.get("color");
            if (value instanceof Color) {
                setDemColor((Color) value);
            }
        }
        
        if (settings.containsKey("visible")) {
            Object value = settings.get("visible");
            if (value instanceof Boolean) {
                setVisible((Boolean) value);
            }
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        // The keys and value types match those applySettings accepts, so the returned map can be
        // fed back unchanged.
        settings.put("period", period);
        settings.put("overboughtLevel", overboughtLevel);
        settings.put("oversoldLevel", oversoldLevel);
        settings.put("color", demColor);
        settings.put("visible", visible);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public int getRequiredHistorySize() {
        // Matches the minimum of period + 1 candles enforced at the start of calculate.
        return period + 1;
    }
    
    // Getters and Setters
    public int getPeriod() { 
        return period; 
    }
    
    public void setPeriod(int period) { 
        // Non-positive periods are ignored. Old values are cleared so the signal checks return
        // false until the next calculate, instead of reading values from the previous period.
        if (period > 0) {
            this.period = period;
            values.clear();
            invalidate();
        }
    }
    
    public double getOverboughtLevel() { 
        return overboughtLevel; 
    }
    
    public void setOverboughtLevel(double overboughtLevel) { 
        // An out-of-range level is dropped silently; the bounds are exclusive, so 0.5 and 1.0 are
        // both rejected.
        if (overboughtLevel > 0.5 && overboughtLevel < 1.0) {
            this.overboughtLevel = overboughtLevel;
        }
    }
    
    public double getOversoldLevel() { 
        return oversoldLevel; 
    }
    
    public void setOversoldLevel(double oversoldLevel) { 
        // The bounds are exclusive, so 0.0 and 0.5 are both rejected and the old level is kept.
        if (oversoldLevel > 0.0 && oversoldLevel < 0.5) {
            this.oversoldLevel = oversoldLevel;
        }
    }
    
    public Color getDemColor() { 
        return demColor; 
    }
    
    public void setDemColor(Color demColor) { 
        this.demColor = demColor; 
    }
    
    public double getPreferredHeight() { 
        return 100.0; 
    }
    
    public List<Double> getValues() { 
        // Returns the live list rather than a copy, so a caller holding it sees calculate clear
        // and refill it in place.
        return values; 
    }
}
