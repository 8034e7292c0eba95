/*
 * Computes the Commodity Channel Index for each candle from a rolling window of typical prices and
 * draws it as a line with reference levels. calculate fills values, where entry i belongs to
 * candle i + period - 1, and keeps the stored min and max widening. The inherited draw does
 * nothing; the overload with explicit geometry paints the background, the reference lines, the CCI
 * polyline and the title, in that order. Getters and settings expose the period, the scaling
 * constant, the threshold levels and the color, and changing the period or constant clears the
 * computed values.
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
 * CCI (Commodity Channel Index) 商品通道指数指标
 * 
 * CCI指标说明：
 * - 用于测量价格相对于其统计平均值的偏离程度
 * - 可以识别超买和超卖区域
 * - CCI > +100: 超买区域（可能出现下跌）
 * - CCI < -100: 超卖区域（可能出现上涨）
 * - 零线穿越可用于趋势判断
 * 
 * 计算公式：
 * 1. Typical Price = (High + Low + Close) / 3
 * 2. SMA of Typical Price = SMA(Typical Price, period)
 * 3. Mean Deviation = Average of |Typical Price - SMA|
 * 4. CCI = (Current Typical Price - SMA) / (0.015 × Mean Deviation)
 */
public class CCIIndicator extends Indicator {
    
    private int period = 20;                    // CCI周期，默认20
    /**
     * Divisor scale: CCI reaches 100 when the typical price lies 1/0.015 ≈ 66.7 mean deviations...
     * more exactly, when its distance from the SMA equals 1.5 mean deviations.
     */
    private double constant = 0.015;            // CCI常数，默认0.015
    private double overboughtLevel = 100.0;     // 超买线
    private double oversoldLevel = -100.0;      // 超卖线
    private Color cciColor = Color.ORANGE;      // CCI线颜色
    
    private List<Double> values;                // CCI计算结果值
    
    /**
     * 默认构造函数
     */
    public CCIIndicator() {
        super("CCI", "Commodity Channel Index", IndicatorType.SUB_WINDOW);
        this.values = new ArrayList<>();
        // Starting bounds. calculate never resets them and only pushes them outward, so they widen
        // over repeated calls.
        this.minValue = -300;                   // CCI理论最小值
        this.maxValue = 300;                    // CCI理论最大值
    }
    
    /**
     * 指定周期的构造函数
     */
    public CCIIndicator(int period) {
        this();
        this.period = period;
    }
    
    @Override
    public void calculate(List<CandleData> data) {
        values.clear();
        // With too little data, values stays empty and calculated is reset to false.
        if (data.size() < period) {
            calculated = false;
            return;
        }
        
        // 逐点计算CCI
        for (int i = period - 1; i < data.size(); i++) {
            // 计算Typical Price的SMA
            double typicalPriceSum = 0;
            // Window of the last period candles ending at i. With period 20, i = 19 covers candles
            // 0 to 19.
            for (int j = i - period + 1; j <= i; j++) {
                double typicalPrice = (data.get(j).getHigh() + 
                                     data.get(j).getLow() + 
                                     data.get(j).getClose()) / 3.0;
                typicalPriceSum += typicalPrice;
            }
            double sma = typicalPriceSum / period;
            
            // 计算Mean Deviation（平均绝对偏差）
            double meanDeviationSum = 0;
            for (int j = i - period + 1; j <= i; j++) {
                double typicalPrice = (data.get(j).getHigh() + 
                                     data.get(j).getLow() + 
                                     data.get(j).getClose()) / 3.0;
                // Mean absolute deviation around the window SMA, recomputing each typical price,
                // so each point costs O(period).
                meanDeviationSum += Math.abs(typicalPrice - sma);
            }
            double meanDeviation = meanDeviationSum / period;
            
            // 计算当前Typical Price
            double currentTypicalPrice = (data.get(i).getHigh() + 
                                        data.get(i).getLow() + 
                                        data.get(i).getClose()) / 3.0;
            
            // 计算CCI
            double cci;
            // Identical typical prices across the window give zero deviation; CCI is then pinned
            // to 0 rather than dividing by zero.
            if (meanDeviation == 0) {
                cci = 0; // 避免除零
            } else {
                // Example: a typical price 3 above the SMA with a mean deviation of 2 gives 3 /
                // (0.015·2) = 100.
                cci = (currentTypicalPrice - sma) / (constant * meanDeviation);
            }
            
            values.add(cci);
            
            // 更新最小值和最大值（可选，用于缩放）
            if (cci < minValue) minValue = cci;
            // Only widens the bounds set in the constructor; a value of 150 leaves them at -300
            // and 300.
            if (cci > maxValue) maxValue = cci;
        }
        
        this.calculated = true;
        this.lastCalculation = LocalDateTime.now();
    }
    
    /**
     * The inherited entry point paints nothing; the overload below does the drawing.
     */
    @Override
    public void draw(GraphicsContext gc, double timeAxisX, double priceAxisY, 
                    int startIndex, int endIndex, double candleWidth, 
                    List<CandleData> candleData, double mainChartHeight, double subChartHeight) {
        // 由子图重载方法负责绘制
    }
    
    /**
     * Takes explicit sub-window geometry: startY and height place it, and width spreads
     * data.size() points across it.
     */
    public void draw(GraphicsContext gc, double offsetX, double offsetY, double chartWidth, double chartHeight,
                     double width, double startY, double height, List<CandleData> data,
                     int startIndex, int endIndex) {
        if (values.isEmpty() || data.isEmpty()) return;
        
        // 绘制子图背景
        gc.setFill(Color.rgb(20, 20, 20));
        gc.fillRect(0, startY, width, height);
        
        // 绘制边框
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1.0);
        gc.strokeRect(0, startY, width, height);
        
        // 计算显示范围
        double displayMinValue = -200; // 默认显示范围
        // Starting at ±200 keeps the ±100 levels and zero in view even when the data are quiet.
        double displayMaxValue = 200;
        
        // 根据实际数据调整显示范围
        int offset = period - 1;
        for (int i = 0; i < data.size(); i++) {
            // Column i is candle startIndex + i, shifted by period - 1 to reach the aligned CCI
            // entry.
            int valueIndex = startIndex + i - offset;
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double value = values.get(valueIndex);
                if (value < displayMinValue) displayMinValue = value;
                if (value > displayMaxValue) displayMaxValue = value;
            }
        }
        
        double valueRange = displayMaxValue - displayMinValue;
        // The range is at least 400 here, because the minimum starts at or below -200 and the
        // maximum at or above 200.
        if (valueRange == 0) valueRange = 400;
        
        // 绘制超买线和超卖线
        drawReferenceLines(gc, width, startY, height, displayMinValue, valueRange);
        
        // 绘制CCI线
        drawCCILine(gc, width, startY, height, data, startIndex, displayMinValue, valueRange);
        
        // 绘制标题
        drawTitle(gc, startY);
    }
    
    /**
     * 绘制参考线（超买线、超卖线、零线）
     */
    private void drawReferenceLines(GraphicsContext gc, double width, double startY, 
                                   double height, double minValue, double valueRange) {
        gc.setStroke(Color.rgb(80, 80, 80));
        gc.setLineWidth(0.5);
        
        // 绘制超买线
        if (overboughtLevel >= minValue && overboughtLevel <= minValue + valueRange) {
            // With a minimum of -200, a range of 400 and a height of 100, the level 100 lands at
            // startY + 100·(1 - 300/400) = startY + 25.
            double overboughtY = startY + height * (1 - (overboughtLevel - minValue) / valueRange);
            gc.strokeLine(0, overboughtY, width, overboughtY);
            
            // 超买线标签
            gc.setFill(Color.rgb(160, 160, 160));
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
            gc.fillText(String.format("%+.0f", overboughtLevel), 2, overboughtY - 2);
        }
        
        // 绘制超卖线
        if (oversoldLevel >= minValue && oversoldLevel <= minValue + valueRange) {
            double oversoldY = startY + height * (1 - (oversoldLevel - minValue) / valueRange);
            gc.strokeLine(0, oversoldY, width, oversoldY);
            
            // 超卖线标签
            gc.setFill(Color.rgb(160, 160, 160));
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
            gc.fillText(String.format("%.0f", oversoldLevel), 2, oversoldY + 12);
        }
        
        // 绘制零线
        if (0 >= minValue && 0 <= minValue + valueRange) {
            // Zero is always inside the range, so this line is always drawn.
            double zeroY = startY + height * (1 - (0 - minValue) / valueRange);
            gc.strokeLine(0, zeroY, width, zeroY);
            
            // 零线标签
            gc.setFill(Color.rgb(160, 160, 160));
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
            gc.fillText("0", 2, zeroY + 5);
        }
    }
    
    /**
     * 绘制CCI线
     */
    private void drawCCILine(GraphicsContext gc, double width, double startY, 
                            double height, List<CandleData> data, int startIndex,
                            double minValue, double valueRange) {
        if (values.isEmpty()) return;
        
        gc.setStroke(cciColor);
        gc.setLineWidth(1.5);
        
        // Each point takes an equal share of the width, and x sits in the middle of its column.
        double pointWidth = width / data.size();
        boolean first = true;
        double lastX = 0, lastY = 0;
        
        // 绘制CCI线
        int offset = period - 1;
        for (int i = 0; i < data.size(); i++) {
            int valueIndex = startIndex + i - offset;
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double value = values.get(valueIndex);
                double x = i * pointWidth + pointWidth / 2;
                double y = startY + height * (1 - (value - minValue) / valueRange);
                
                // The first drawn point only sets the starting anchor; each later point draws a
                // segment from the previous one.
                if (!first) {
                    gc.strokeLine(lastX, lastY, x, y);
                }
                
                lastX = x;
                lastY = y;
                first = false;
            }
        }
        
        // 绘制当前值点
        int newestColumn = values.size() - 1 + offset - startIndex;
        if (!values.isEmpty() && newestColumn >= 0 && newestColumn < data.size()) {
            double currentValue = values.get(values.size() - 1);
            // The dot plots the newest calculated value at the column of its own candle, and only
            // when that candle is in view.
            double currentX = newestColumn * pointWidth + pointWidth / 2;
            double currentY = startY + height * (1 - (currentValue - minValue) / valueRange);
            
            gc.setFill(cciColor);
            gc.fillOval(currentX - 2, currentY - 2, 4, 4);
        }
    }
    
    /**
     * 绘制标题信息
     */
    private void drawTitle(GraphicsContext gc, double startY) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.fillText("CCI (" + period + ")", 5, startY + 15);
        
        // 显示当前CCI值
        if (!values.isEmpty()) {
            double currentValue = values.get(values.size() - 1);
            gc.setFill(cciColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            // Two decimals suit CCI magnitudes, which are usually in the tens or hundreds.
            String valueText = String.format("%.2f", currentValue);
            gc.fillText(valueText, 80, startY + 15);
        }
    }
    
    /**
     * 检查是否处于超买状态
     */
    public boolean isOverbought() {
        if (values.isEmpty()) return false;
        double currentValue = values.get(values.size() - 1);
        // Compares the newest value with the configurable level, 100 by default; equal to the
        // level does not count.
        return currentValue > overboughtLevel;
    }
    
    /**
     * 检查是否处于超卖状态
     */
    public boolean isOversold() {
        if (values.isEmpty()) return false;
        double currentValue = values.get(values.size() - 1);
        return currentValue < oversoldLevel;
    }
    
    /**
     * 检查是否处于极端超买状态（CCI > +200）
     */
    public boolean isExtremeOverbought() {
        if (values.isEmpty()) return false;
        double currentValue = values.get(values.size() - 1);
        // Fixed ±200 thresholds, not tied to the overbought and oversold fields.
        return currentValue > 200;
    }
    
    /**
     * 检查是否处于极端超卖状态（CCI < -200）
     */
    public boolean isExtremeOversold() {
        if (values.isEmpty()) return false;
        double currentValue = values.get(values.size() - 1);
        return currentValue < -200;
    }
    
    /**
     * 获取当前CCI值
     */
    public double getCurrentValue() {
        // Returns 0 when empty, which is indistinguishable from a genuine zero reading.
        return values.isEmpty() ? 0 : values.get(values.size() - 1);
    }
    
    @Override
    public String getValueAt(int index) {
        // Candles before period - 1 have no CCI and report N/A.
        int valueIndex = index - (period - 1);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            return formatValue(values.get(valueIndex));
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        allValues.put("CCI", getValueAt(index));
        return allValues;
    }
    
    @Override
    public Indicator createCopy() {
        // Carries settings only; the copy must calculate before it has values.
        CCIIndicator copy = new CCIIndicator(this.period);
        copy.constant = this.constant;
        copy.overboughtLevel = this.overboughtLevel;
        copy.oversoldLevel = this.oversoldLevel;
        copy.cciColor = this.cciColor;
        copy.visible = this.visible;
        copy.precision = this.precision;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("period")) {
            Object periodObj = settings.get("period");
            // Only exact types are accepted: an Integer for the period, and Double for the
            // constant and levels, so an Integer 100 for a level is ignored.
            if (periodObj instanceof Integer) {
                setPeriod((Integer) periodObj);
            }
        }
        
        if (settings.containsKey("constant")) {
            Object constantObj = settings.get("constant");
            if (constantObj instanceof Double) {
                setConstant((Double) constantObj);
            }
        }
        
        if (settings.containsKey("overboughtLevel")) {
            Object levelObj = settings.get("overboughtLevel");
            if (levelObj instanceof Double) {
                setOverboughtLevel((Double) levelObj);
            }
        }
        
        if (settings.containsKey("oversoldLevel")) {
            Object levelObj = settings.get("oversoldLevel");
            if (levelObj instanceof Double) {
                setOversoldLevel((Double) levelObj);
            }
        }
        
        if (settings.containsKey("color")) {
            Object colorObj = settings.get("color");
            if (colorObj instanceof Color) {
                setCciColor((Color) colorObj);
            }
        }
        
        if (settings.containsKey("visible")) {
            Object visibleObj = settings.get("visible");
            if (visibleObj instanceof Boolean) {
                setVisible((Boolean) visibleObj);
            }
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("constant", constant);
        settings.put("overboughtLevel", overboughtLevel);
        settings.put("oversoldLevel", oversoldLevel);
        // Stores the Color object itself, which matches the Color check in applySettings.
        settings.put("color", cciColor);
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
    
    public int getPeriod() { return period; }
    public void setPeriod(int period) {
        // Non-positive periods are ignored; the values are cleared because their alignment depends
        // on the period.
        if (period > 0) {
            this.period = period;
            values.clear();
            invalidate();
        }
    }
    
    public double getConstant() { return constant; }
    public void setConstant(double constant) {
        // The constant must stay positive, because it is part of the CCI divisor.
        if (constant > 0) {
            this.constant = constant;
            values.clear();
            invalidate();
        }
    }
    
    public double getOverboughtLevel() { return overboughtLevel; }
    /**
     * The levels affect only drawing and threshold checks, so values are kept.
     */
    public void setOverboughtLevel(double overboughtLevel) { this.overboughtLevel = overboughtLevel; }
    
    public double getOversoldLevel() { return oversoldLevel; }
    public void setOversoldLevel(double oversoldLevel) { this.oversoldLevel = oversoldLevel; }
    
    public Color getCciColor() { return cciColor; }
    public void setCciColor(Color cciColor) { this.cciColor = cciColor; }
    
    /**
     * Fixed height of 100 pixels for the sub-window.
     */
    public double getPreferredHeight() { return 100; } // 固定高度100像素
    
    /**
     * Returns the live list, so changes by callers alter the indicator's own data.
     */
    public List<Double> getValues() { return values; }
}
