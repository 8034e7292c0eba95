/*
 * Computes an exponential moving average of closing prices and draws it over the price chart.
 * calculate seeds values with the simple average of the first period closes, then applies the
 * multiplier 2 / (period + 1) to each later close, so values[k] belongs to candle k + period - 1.
 * draw, getValueAt and getAllValuesAt all use that offset. setPeriod keeps period, multiplier, id
 * and name in step and invalidates, so calculate must run again before values reflect a new
 * period. The trend and crossover checks read only the newest one or two values.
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
 * 指数移动平均线指标
 */
public class EMAIndicator extends Indicator {
    private int period = 20;
    /**
     * The smoothing weight given to each new close; it is derived from period and is set only
     * through calculateMultiplier.
     */
    private double multiplier;
    private Color lineColor = Color.CYAN;
    private double lineWidth = 1.5;
    private List<Double> values = new ArrayList<>();
    
    public EMAIndicator() {
        super("EMA", "EMA", IndicatorType.ON_PRICE_CHART);
        calculateMultiplier();
    }
    
    public EMAIndicator(int period) {
        super("EMA" + period, "EMA(" + period + ")", IndicatorType.ON_PRICE_CHART);
        this.period = period;
        calculateMultiplier();
    }
    
    public EMAIndicator(int period, Color color) {
        this(period);
        this.lineColor = color;
    }
    
    /**
     * Example: period 20 gives 2 / 21 ≈ 0.0952 and period 9 gives 0.2, so a larger period weights
     * new closes less.
     */
    private void calculateMultiplier() {
        // EMA乘数 = 2 / (周期 + 1)
        this.multiplier = 2.0 / (period + 1);
    }
    
    @Override
    public int getRequiredHistorySize() {
        return period;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public void calculate(List<CandleData> data) {
        values.clear();
        
        // canCalculate comes from the base class; when it refuses, values stays empty and the
        // indicator is marked uncalculated.
        if (!canCalculate(data)) {
            calculated = false;
            return;
        }
        
        // 第一个EMA值使用SMA计算
        if (data.size() >= period) {
            // The seed is the plain mean of the first period closes, stored as values[0] for
            // candle period - 1.
            double sma = 0.0;
            for (int i = 0; i < period; i++) {
                sma += data.get(i).getClose();
            }
            sma /= period;
            values.add(sma);
            
            double prevEMA = sma;
            
            // 后续EMA值使用EMA公式计算
            for (int i = period; i < data.size(); i++) {
                double currentPrice = data.get(i).getClose();
                // Example: with period 3 (multiplier 0.5) and closes 10, 11, 12, 13, the seed is
                // 11 and the next value is 13 * 0.5 + 11 * 0.5 = 12. That gives values [11, 12]
                // for candles 2 and 3.
                double currentEMA = currentPrice * multiplier + prevEMA * (1 - multiplier);
                values.add(currentEMA);
                prevEMA = currentEMA;
            }
        } else {
            // 数据量不足时，使用累计平均值
            for (int i = 1; i <= data.size(); i++) {
                double sum = 0.0;
                for (int j = 0; j < i; j++) {
                    sum += data.get(j).getClose();
                }
                values.add(sum / i);
            }
        }
        
        // Passes the finished list to the base class so its value range is refreshed before
        // calculated is set.
        updateMinMaxValues(values);
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }
    
    @Override
    public void draw(GraphicsContext gc, double canvasWidth, double chartHeight,
                    int startIndex, int endIndex, double barWidth,
                    List<CandleData> data, double priceMin, double priceMax) {
        
        if (values.isEmpty() || data.isEmpty()) return;
        
        gc.setStroke(lineColor);
        gc.setLineWidth(lineWidth);
        
        // 计算Y轴缩放比例
        double priceRange = priceMax - priceMin;
        // A flat or inverted price range would divide by zero or flip the axis, so nothing is
        // drawn.
        if (priceRange <= 0) return;
        
        double lastX = 0;
        double lastY = 0;
        boolean first = true;
        // i counts visible slots from startIndex, so the first visible candle sits at the left
        // edge.
        int visibleCount = endIndex - startIndex + 1;
        
        for (int i = 0; i < visibleCount; i++) {
            // Visible candles before the first EMA value have no value and are skipped.
            int valueIndex = startIndex + i - (period - 1);
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double ema = values.get(valueIndex);
                
                double x = i * barWidth + barWidth / 2;
                // priceMax maps to y 0 and priceMin to chartHeight; a 100..200 range on a 400 px
                // chart puts 150 at y 200. Values outside the range are clamped to the edge on the
                // next line.
                double y = chartHeight - ((ema - priceMin) / priceRange) * chartHeight;
                
                // 确保Y坐标在有效范围内
                y = Math.max(0, Math.min(chartHeight, y));
                
                // Consecutive drawn points are joined; the first point only records where the line
                // starts.
                if (!first && lastY >= 0 && lastY <= chartHeight) {
                    gc.strokeLine(lastX, lastY, x, y);
                }
                
                lastX = x;
                lastY = y;
                first = false;
            }
        }
        
        // 绘制当前值标记
        drawCurrentValueIndicator(gc, canvasWidth, chartHeight, priceMin, priceRange);
    }
    
    @Override
    public String getValueAt(int candleIndex) {
        // Maps the candle index to values with the same period - 1 offset used by draw.
        int valueIndex = candleIndex - (period - 1);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            return formatValue(values.get(valueIndex));
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int candleIndex) {
        Map<String, String> valuesMap = new HashMap<>();
        // Uses the same offset as getValueAt. The key embeds the period, such as "EMA(20)", so it
        // changes when the period does.
        int valueIndex = candleIndex - (period - 1);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            valuesMap.put("EMA(" + period + ")", formatValue(values.get(valueIndex)));
        } else {
            valuesMap.put("EMA(" + period + ")", "N/A");
        }
        return valuesMap;
    }
    
    @Override
    public Indicator createCopy() {
        // The (period, color) constructor rebuilds id, name and multiplier from the period. Values
        // are not copied, so the copy needs its own calculate.
        EMAIndicator copy = new EMAIndicator(this.period, this.lineColor);
        copy.setVisible(this.isVisible());
        copy.setPrecision(this.getPrecision());
        copy.lineWidth = this.lineWidth;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        // period accepts an Integer or a numeric String. An unparsable String is reported on
        // standard error and the old period is kept; any other type is ignored.
        if (settings.containsKey("period")) {
            Object period = settings.get("period");
            if (period instanceof Integer) {
                setPeriod((Integer) period);
            } else if (period instanceof String) {
                try {
                    setPeriod(Integer.parseInt((String) period));
                } catch (NumberFormatException e) {
                    System.err.println("Invalid period value: " + period);
                }
            }
        }
        
        if (settings.containsKey("lineColor")) {
            Object color = settings.get("lineColor");
            if (color instanceof Color) {
                this.lineColor = (Color) color;
            }
        }
        
        // lineWidth follows the same rules with a Double or a numeric String, and the width is not
        // range-checked.
        if (settings.containsKey("lineWidth")) {
            Object width = settings.get("lineWidth");
            if (width instanceof Double) {
                this.lineWidth = (Double) width;
            } else if (width instanceof String) {
                try {
                    this.lineWidth = Double.parseDouble((String) width);
                } catch (NumberFormatException e) {
                    System.err.println("Invalid line width value: " + width);
                }
            }
        }
        
        if (settings.containsKey("visible")) {
            Object visible = settings.get("visible");
            if (visible instanceof Boolean) {
                setVisible((Boolean) visible);
            }
        }
        
        // 标记需要重新计算
        invalidate();
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("lineColor", lineColor);
        settings.put("lineWidth", lineWidth);
        settings.put("visible", isVisible());
        // precision is written here but is not read back by applySettings.
        settings.put("precision", getPrecision());
        return settings;
    }
    
    /**
     * 绘制当前值指示器
     */
    private void drawCurrentValueIndicator(GraphicsContext gc, double canvasWidth, 
                                         double chartHeight, double priceMin, double priceRange) {
        if (values.isEmpty()) return;
        
        double currentValue = values.get(values.size() - 1);
        // Uses the same price-to-y mapping as draw but without clamping, so the dot can land
        // outside the chart when the newest value lies outside priceMin..priceMax.
        double y = chartHeight - ((currentValue - priceMin) / priceRange) * chartHeight;
        
        // 绘制当前值的圆点
        gc.setFill(lineColor);
        // The dot sits at the right edge wherever the visible line ends.
        gc.fillOval(canvasWidth - 4, y - 2, 4, 4);
        
        // 显示当前值（可选）
        if (isShowCurrentValue()) {
            // isShowCurrentValue returns false, so this text is not drawn and only the dot
            // appears.
            gc.setFill(lineColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
            gc.fillText(String.format("%.5f", currentValue), 
                       canvasWidth - 60, y - 5);
        }
    }
    
    // Getter和Setter方法
    public int getPeriod() {
        return period;
    }
    
    public void setPeriod(int period) {
        if (period > 0) {
            // The multiplier is recomputed with the period, or calculate would keep smoothing with
            // the old weight. id and name are rebuilt in the same format the period constructor
            // uses.
            this.period = period;
            calculateMultiplier();
            this.name = "EMA(" + period + ")";
            this.id = "EMA" + period;
            invalidate();
        }
    }
    
    public Color getLineColor() {
        return lineColor;
    }
    
    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }
    
    public double getLineWidth() {
        return lineWidth;
    }
    
    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }
    
    public double getMultiplier() {
        return multiplier;
    }
    
    public List<Double> getValues() {
        // Returns a copy, so callers cannot change the stored values; isCrossedAbove and
        // isCrossedBelow make a fresh copy of the other indicator's values on each read.
        return new ArrayList<>(values);
    }
    
    public double getCurrentValue() {
        return values.isEmpty() ? 0.0 : values.get(values.size() - 1);
    }
    
    /**
     * Takes a raw index into values, not a candle index; an index out of range gives 0.0.
     */
    public double getValueAtIndex(int index) {
        if (index >= 0 && index < values.size()) {
            return values.get(index);
        }
        return 0.0;
    }
    
    /**
     * 判断价格是否在EMA之上
     */
    public boolean isPriceAboveEMA(double price) {
        // Compares only against the newest value and returns false before any calculate.
        return !values.isEmpty() && price > getCurrentValue();
    }
    
    /**
     * 判断价格是否在EMA之下
     */
    public boolean isPriceBelowEMA(double price) {
        return !values.isEmpty() && price < getCurrentValue();
    }
    
    /**
     * 判断EMA是否在上升
     */
    public boolean isEMARising() {
        if (values.size() < 2) return false;
        // Compares the last two values, so equal values count as neither rising nor falling.
        return getCurrentValue() > values.get(values.size() - 2);
    }
    
    /**
     * 判断EMA是否在下降
     */
    public boolean isEMAFalling() {
        if (values.size() < 2) return false;
        return getCurrentValue() < values.get(values.size() - 2);
    }
    
    /**
     * 检查EMA的金叉信号（与其他EMA）
     */
    public boolean isCrossedAbove(EMAIndicator other) {
        if (values.size() < 2 || other.getValues().size() < 2) return false;
        
        double currentThis = getCurrentValue();
        double previousThis = values.get(values.size() - 2);
        double currentOther = other.getCurrentValue();
        double previousOther = other.getValues().get(other.getValues().size() - 2);
        
        // Example: this EMA at 9.8 against 10.0 before, then 10.2 against 10.1 now, is a cross
        // above. Equal previous values also count, but equal current values do not.
        return previousThis <= previousOther && currentThis > currentOther;
    }

    /**
     * 检查EMA的死叉信号（与其他EMA）
     */
    public boolean isCrossedBelow(EMAIndicator other) {
        if (values.size() < 2 || other.getValues().size() < 2) return false;
        
        double currentThis = getCurrentValue();
        double previousThis = values.get(values.size() - 2);
        double currentOther = other.getCurrentValue();
        double previousOther = other.getValues().get(other.getValues().size() - 2);
        
        // Mirror of isCrossedAbove: at or above before, strictly below now. Each indicator is
        // judged by its own last two values, so both should be calculated over the same candles.
        return previousThis >= previousOther && currentThis < currentOther;
    }
    
    /**
     * 是否显示当前值（目前始终不显示）
     */
    private boolean isShowCurrentValue() {
        return false;
    }
    
    @Override
    public String toString() {
        // Produces a string such as "EMA(20) - Current: 1.23450", and shows 0.00000 before any
        // calculate.
        return String.format("EMA(%d) - Current: %.5f", period, getCurrentValue());
    }
}
