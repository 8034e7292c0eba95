/*
 * Computes the Bulls Power series, the candle high minus an EMA of closes, and draws it as a bar
 * histogram in a sub-window. calculate builds emaValues first, then values from them; draw reads
 * values. Index i in both lists belongs to candle i + period - 1, so every lookup by candle index
 * subtracts period - 1. Changing the period through setPeriod or applySettings empties both lists
 * and clears calculated, so calculate must run again before anything is drawn. The analysis
 * methods always read the newest value, not the visible range.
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
 * Bulls Power Indicator
 * 
 * Bull Power计算公式：
 * Bulls Power = High - EMA(Close, period)
 * 
 * 其中：
 * - High是当前K线的最高价
 * - EMA(Close, period)是收盘价的指数移动平均线
 * 
 * Bulls Power指标显示多头的力量。当Bulls Power为正值时，表示牛市力量占优；
 * 当Bulls Power为负值时，表示熊市力量占优。
 */
public class BullsPowerIndicator extends Indicator {
    
    // 参数
    private int period = 13;           // EMA周期，默认13
    
    // 颜色
    private Color bullsPowerColor = Color.LIME;
    private Color zeroLineColor = Color.GRAY;
    
    // 计算结果
    private List<Double> values;       // Bulls Power值
    /**
     * Has the same length and alignment as values: entry i is the EMA at candle i + period - 1.
     */
    private List<Double> emaValues;    // EMA值
    
    /**
     * 默认构造函数
     */
    public BullsPowerIndicator() {
        // The shortName built here uses the default period of 13; the period constructor rebuilds
        // it after changing the period.
        super("BULLS", "Bulls Power", IndicatorType.SUB_WINDOW);
        this.values = new ArrayList<>();
        this.emaValues = new ArrayList<>();
        this.shortName = "Bulls(" + period + ")";
    }
    
    /**
     * 指定EMA周期的构造函数
     */
    public BullsPowerIndicator(int period) {
        this();
        // No positive check is made here, unlike setPeriod, so whatever value is passed becomes
        // the period.
        this.period = period;
        this.shortName = "Bulls(" + period + ")";
    }
    
    @Override
    public void calculate(List<CandleData> candleData) {
        values.clear();
        emaValues.clear();
        // Sentinels that the first computed value always replaces; they stay in place when there
        // is too little data.
        minValue = Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;
        
        // With fewer candles than one EMA period, both lists stay empty and draw returns at once.
        if (candleData == null || candleData.size() < period) {
            calculated = false;
            return;
        }
        
        // 先计算EMA
        emaValues = calculateEMAList(candleData, period);
        
        // 计算Bulls Power值
        for (int i = 0; i < emaValues.size(); i++) {
            // With 20 candles and period 13, there are 8 EMA values; i = 0 maps to candle 12 and i
            // = 7 to candle 19.
            int candleIndex = i + period - 1;  // EMA从period-1开始
            // emaValues holds size - period + 1 entries, so the largest candleIndex is size - 1.
            if (candleIndex < candleData.size()) {
                double bullsPower = candleData.get(candleIndex).getHigh() - emaValues.get(i);
                values.add(bullsPower);
                
                if (bullsPower < minValue) minValue = bullsPower;
                if (bullsPower > maxValue) maxValue = bullsPower;
            }
        }
        
        calculated = true;
    }
    
    /**
     * 计算EMA（指数移动平均）
     */
    private List<Double> calculateEMAList(List<CandleData> candleData, int period) {
        List<Double> emaList = new ArrayList<>();
        
        if (candleData.size() < period) {
            return emaList;
        }
        
        // Smoothing weight of the newest close: period 13 gives 2/14 ≈ 0.143, and period 3 gives
        // 0.5.
        double multiplier = 2.0 / (period + 1);
        
        // 计算第一个EMA（使用SMA）
        double sum = 0;
        for (int i = 0; i < period; i++) {
            sum += candleData.get(i).getClose();
        }
        // The first EMA is seeded with the simple average of the first period closes. For closes
        // 10, 11, 12 it is 11.
        double ema = sum / period;
        emaList.add(ema);
        
        // 计算后续EMA
        for (int i = period; i < candleData.size(); i++) {
            double close = candleData.get(i).getClose();
            // Continuing that example with multiplier 0.5: a next close of 13 gives 13·0.5 +
            // 11·0.5 = 12.
            ema = (close * multiplier) + (ema * (1 - multiplier));
            emaList.add(ema);
        }
        
        return emaList;
    }
    
    @Override
    public void draw(GraphicsContext gc, double timeAxisX, double priceAxisY, 
                    int startIndex, int endIndex, double candleWidth, 
                    List<CandleData> candleData, double mainChartHeight, double subChartHeight) {
        
        // Nothing is drawn before a successful calculate or while the indicator is hidden.
        if (values.isEmpty() || !visible) {
            return;
        }
        
        // Bulls Power显示在子图中
        drawSubWindow(gc, timeAxisX, priceAxisY, startIndex, endIndex, candleWidth, candleData);
    }
    
    /**
     * 绘制子窗口形式的Bulls Power
     */
    private void drawSubWindow(GraphicsContext gc, double timeAxisX, double subChartHeight, 
                              int startIndex, int endIndex, double candleWidth, 
                              List<CandleData> candleData) {
        
        double subWindowHeight = 100; // 子图高度
        // The priceAxisY argument arrives as subChartHeight and serves as the bottom edge; the
        // window fills the 100 pixels above it.
        double startY = subChartHeight - subWindowHeight;
        
        // 绘制背景
        gc.save();
        // The translucent fill lets the content beneath show through. save and restore keep these
        // settings from leaking to other painters.
        gc.setFill(Color.rgb(20, 20, 20, 0.8));
        gc.fillRect(0, startY, timeAxisX, subWindowHeight);
        
        // 绘制边框
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1.0);
        gc.strokeRect(0, startY, timeAxisX, subWindowHeight);
        
        // 重新计算在显示范围内的最小值和最大值
        double localMinValue = Double.MAX_VALUE;
        double localMaxValue = -Double.MAX_VALUE;
        int emaOffset = period - 1;
        
        for (int i = startIndex; i <= endIndex && i < candleData.size(); i++) {
            // Converts a chart candle index into a values index. With period 13, candle 12 reads
            // values[0], and candles below 12 are skipped.
            int valueIndex = i - emaOffset;
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double value = values.get(valueIndex);
                if (value < localMinValue) localMinValue = value;
                if (value > localMaxValue) localMaxValue = value;
            }
        }
        
        // 使用局部最小值和最大值
        double actualMinValue = localMinValue;
        double actualMaxValue = localMaxValue;
        
        if (actualMinValue == Double.MAX_VALUE || actualMaxValue == -Double.MAX_VALUE) {
            // Restores the state before returning early, so the earlier save stays balanced.
            gc.restore();
            return;
        }
        
        double valueRange = actualMaxValue - actualMinValue;
        // A flat visible range would divide by zero in the scaling below; using 1 keeps the maths
        // finite.
        if (valueRange == 0) valueRange = 1;
        
        // 绘制零线
        if (actualMinValue <= 0 && actualMaxValue >= 0) {
            // With a visible min of -2, a max of 6 and a range of 8, zero sits 2/8 up from the
            // bottom: startY + 100·0.75 = startY + 75.
            double zeroY = startY + subWindowHeight * (1 - (0 - actualMinValue) / valueRange);
            gc.setStroke(zeroLineColor);
            gc.setLineWidth(0.5);
            gc.strokeLine(0, zeroY, timeAxisX, zeroY);
        }
        
        // 绘制Bulls Power柱状图
        double zeroY = Math.max(startY, Math.min(startY + subWindowHeight,
                startY + subWindowHeight * (1 - (0 - actualMinValue) / valueRange)));
        
        for (int i = startIndex; i <= endIndex && i < candleData.size(); i++) {
            int valueIndex = i - emaOffset;
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double value = values.get(valueIndex);
                
                double x = (i - startIndex) * candleWidth;
                // Linear scaling puts the visible minimum at the bottom (startY + 100) and the
                // maximum at the top (startY).
                double y = startY + subWindowHeight * (1 - (value - actualMinValue) / valueRange);
                
                // 根据正负值设置颜色
                if (value >= 0) {
                    gc.setFill(bullsPowerColor);
                } else {
                    gc.setFill(Color.RED);
                }
                
                double barWidth = candleWidth * 0.8;
                double barHeight = Math.abs(y - zeroY);
                
                // Bars take 80% of the candle slot, with 10% margins on each side. The top-left
                // corner is min(y, zeroY), so the height stays positive.
                gc.fillRect(x + candleWidth * 0.1, Math.min(y, zeroY), barWidth, barHeight);
                
                // 绘制边框
                gc.setStroke(Color.BLACK);
                gc.setLineWidth(0.5);
                gc.strokeRect(x + candleWidth * 0.1, Math.min(y, zeroY), barWidth, barHeight);
            }
        }
        
        // 绘制标题
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.fillText("Bulls Power (" + period + ")", 5, startY + 15);
        
        // 显示当前Bulls Power值
        if (!values.isEmpty()) {
            // The label shows the newest calculated value, even when the last candle is scrolled
            // out of view.
            double currentValue = values.get(values.size() - 1);
            gc.setFill(currentValue >= 0 ? bullsPowerColor : Color.RED);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            String valueText = String.format("%.5f", currentValue);
            gc.fillText(valueText, 120, startY + 15);
        }
        
        gc.restore();
    }
    
    @Override
    public String getValueAt(int index) {
        // Same alignment as calculate: candles before period - 1 have no value and report N/A.
        int valueIndex = index - (period - 1);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            return formatValue(values.get(valueIndex));
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        
        int valueIndex = index - (period - 1);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            allValues.put("Bulls Power", formatValue(values.get(valueIndex)));
        } else {
            allValues.put("Bulls Power", "N/A");
        }
        
        // The EMA entry is added only when the same index is valid, which matches the Bulls Power
        // check above because both lists share a length.
        if (valueIndex >= 0 && valueIndex < emaValues.size()) {
            allValues.put("EMA(" + period + ")", formatValue(emaValues.get(valueIndex)));
        }
        
        return allValues;
    }
    
    @Override
    public Indicator createCopy() {
        // The copy gets settings only; its values are empty until it runs calculate itself.
        BullsPowerIndicator copy = new BullsPowerIndicator(this.period);
        copy.bullsPowerColor = this.bullsPowerColor;
        copy.zeroLineColor = this.zeroLineColor;
        copy.visible = this.visible;
        copy.showInMainWindow = this.showInMainWindow;
        copy.subWindowHeight = this.subWindowHeight;
        copy.precision = this.precision;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        // The period may come as an Integer or a numeric String; a string that fails to parse
        // leaves the period unchanged.
        if (settings.containsKey("period")) {
            Object periodObj = settings.get("period");
            if (periodObj instanceof Integer) {
                setPeriod((Integer) periodObj);
            } else if (periodObj instanceof String) {
                try {
                    setPeriod(Integer.parseInt((String) periodObj));
                } catch (NumberFormatException e) {
                    // 忽略无效的数字格式
                }
            }
        }
        
        if (settings.containsKey("bullsPowerColor")) {
            Object colorObj = settings.get("bullsPowerColor");
            if (colorObj instanceof Color) {
                setBullsPowerColor((Color) colorObj);
            } else if (colorObj instanceof String) {
                try {
                    // Color.web parses CSS color strings; a bad string throws, and the exception
                    // is ignored, so the previous color stays.
                    setBullsPowerColor(Color.web((String) colorObj));
                } catch (Exception e) {
                    // 忽略无效的颜色格式
                }
            }
        }
        
        if (settings.containsKey("zeroLineColor")) {
            Object colorObj = settings.get("zeroLineColor");
            if (colorObj instanceof Color) {
                setZeroLineColor((Color) colorObj);
            } else if (colorObj instanceof String) {
                try {
                    setZeroLineColor(Color.web((String) colorObj));
                } catch (Exception e) {
                    // 忽略无效的颜色格式
                }
            }
        }
        
        // 重新计算
        calculated = false;
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        // Colors are stored as strings, so feeding this map back into applySettings goes through
        // the String branch.
        settings.put("bullsPowerColor", bullsPowerColor.toString());
        settings.put("zeroLineColor", zeroLineColor.toString());
        settings.put("visible", visible);
        settings.put("subWindowHeight", subWindowHeight);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false; // Bulls Power不需要成交量数据
    }
    
    @Override
    public int getRequiredHistorySize() {
        // One full EMA window of candles is the minimum that gives a value.
        return period;
    }
    
    // ======================== 分析方法 ========================
    
    /**
     * 检查是否为牛市（Bulls Power > 0）
     */
    public boolean isBullish() {
        if (values.isEmpty()) return false;
        // Judged only on the newest value; an empty series counts as neither bullish nor bearish.
        return values.get(values.size() - 1) > 0;
    }
    
    /**
     * 检查是否为熊市（Bulls Power < 0）
     */
    public boolean isBearish() {
        if (values.isEmpty()) return false;
        return values.get(values.size() - 1) < 0;
    }
    
    /**
     * 检查Bulls Power是否在增强
     */
    public boolean isIncreasing() {
        // A trend needs two points; with fewer it reports neither increasing nor decreasing.
        if (values.size() < 2) return false;
        int currentIndex = values.size() - 1;
        return values.get(currentIndex) > values.get(currentIndex - 1);
    }
    
    /**
     * 检查Bulls Power是否在减弱
     */
    public boolean isDecreasing() {
        if (values.size() < 2) return false;
        int currentIndex = values.size() - 1;
        return values.get(currentIndex) < values.get(currentIndex - 1);
    }
    
    /**
     * 获取当前Bulls Power值
     */
    public double getCurrentValue() {
        // NaN marks the absence of data, so callers can tell it apart from a real zero.
        if (values.isEmpty()) return Double.NaN;
        return values.get(values.size() - 1);
    }
    
    // ======================== Getter和Setter方法 ========================
    
    public int getPeriod() {
        return period;
    }
    
    public void setPeriod(int period) {
        // A non-positive or unchanged period is ignored. Otherwise the stale lists are cleared,
        // because their index alignment depends on the period.
        if (period > 0 && period != this.period) {
            this.period = period;
            this.shortName = "Bulls(" + period + ")";
            this.values.clear();
            this.emaValues.clear();
            this.calculated = false;
        }
    }
    
    public Color getBullsPowerColor() {
        return bullsPowerColor;
    }
    
    public void setBullsPowerColor(Color bullsPowerColor) {
        // Null is ignored, so draw always has a color.
        if (bullsPowerColor != null) {
            this.bullsPowerColor = bullsPowerColor;
        }
    }
    
    public Color getZeroLineColor() {
        return zeroLineColor;
    }
    
    public void setZeroLineColor(Color zeroLineColor) {
        if (zeroLineColor != null) {
            this.zeroLineColor = zeroLineColor;
        }
    }
    
    public List<Double> getValues() {
        // Returns copies, so callers cannot change the internal series.
        return new ArrayList<>(values);
    }
    
    public List<Double> getEmaValues() {
        return new ArrayList<>(emaValues);
    }
    
    public boolean hasValidValues() {
        // Requires both a successful calculate and at least one value.
        return !values.isEmpty() && calculated;
    }
    
    @Override
    public String toString() {
        return "Bulls Power(" + period + ")";
    }
}
