/*
 * Computes the OsMA histogram from candle closes and draws it in a sub-window at the bottom of the
 * chart. calculate must run before draw or any query. It builds a fast and a slow EMA of closes,
 * takes their difference as the MACD line, takes an EMA of that as the signal line, and takes
 * their difference as the OsMA values, holding all three in cached lists. draw, getValueAt and
 * getAllValuesAt map a candle index onto those lists by subtracting a fixed warm-up offset. The
 * period setters clear the caches and applySettings resets the calculated flag, so a recalculation
 * is needed after changes.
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
 * OsMA (Moving Average of Oscillator) 指标实现
 *
 */
public class OsMAIndicator extends Indicator {

    private int fastPeriod = 12;            // 快速EMA周期
    private int slowPeriod = 26;            // 慢速EMA周期
    private int signalPeriod = 9;           // 信号线周期
    private Color positiveColor = Color.LIME;  // 正值颜色
    private Color negativeColor = Color.RED;   // 负值颜色

    // 缓存
    private List<Double> values = new ArrayList<>();      // OsMA指标值
    /**
     * Entry i belongs to candle i + slowPeriod - 1, the first candle where both EMAs exist.
     */
    private List<Double> macdValues = new ArrayList<>();   // MACD线
    /**
     * Entry 0 is seeded from the first signalPeriod MACD entries; calculate replaces this list
     * rather than filling it.
     */
    private List<Double> signalValues = new ArrayList<>(); // 信号线

    public OsMAIndicator() {
        super("OsMA", "Moving Average of Oscillator", IndicatorType.SUB_WINDOW);
        this.shortName = "OsMA(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
    }

    /**
     * Assigns the periods directly, without the range checks the setters apply. this() runs first
     * to set the name and sub-window type, and the name is then rebuilt with the given periods.
     */
    public OsMAIndicator(int fastPeriod, int slowPeriod, int signalPeriod) {
        this();
        this.fastPeriod = fastPeriod;
        this.slowPeriod = slowPeriod;
        this.signalPeriod = signalPeriod;
        this.shortName = "OsMA(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
    }

    @Override
    public void calculate(List<CandleData> candleData) {
        values.clear();
        macdValues.clear();
        signalValues.clear();
        // These sentinels stay at the extremes if no OsMA value is produced.
        minValue = Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;

        // The slow EMA needs slowPeriod closes for its seed. With fewer, the caches stay empty and
        // calculated is false.
        if (candleData == null || candleData.size() < slowPeriod) {
            calculated = false;
            return;
        }

        // 计算快速EMA
        List<Double> fastEMA = calculateEMAFromCandles(candleData, fastPeriod);
        // 计算慢速EMA
        List<Double> slowEMA = calculateEMAFromCandles(candleData, slowPeriod);

        // 计算MACD线 (快速EMA - 慢速EMA)
        for (int i = 0; i < Math.min(fastEMA.size(), slowEMA.size()); i++) {
            // Each EMA list starts at its own seed candle: fast entry 0 is candle fastPeriod-1 and
            // slow entry 0 is candle slowPeriod-1, so the fast index is shifted by
            // slowPeriod-fastPeriod to pair the same candle. With 30 candles and 12/26, fastEMA
            // has 19 entries and slowEMA has 5, so i runs 0..4 and reads fast entries 14..18.
            double macd = fastEMA.get(i + slowPeriod - fastPeriod) - slowEMA.get(i);
            macdValues.add(macd);
        }

        // 计算信号线 (MACD的EMA)
        signalValues = calculateEMAFromValues(macdValues, signalPeriod);

        // 计算OsMA (MACD - Signal)
        for (int i = 0; i < Math.min(macdValues.size(), signalValues.size()); i++) {
            // Pairs MACD entry i with signal entry i, so the list is as long as signalValues, that
            // is macdValues.size() - signalPeriod + 1 when positive. If MACD has fewer than
            // signalPeriod entries, signal and OsMA stay empty although calculated still becomes
            // true, and draw then returns early.
            double osma = macdValues.get(i) - signalValues.get(i);
            values.add(osma);

            if (osma < minValue) minValue = osma;
            if (osma > maxValue) maxValue = osma;
        }

        calculated = true;
    }

    /**
     * EMA seeded with the simple mean of the first period closes. The result has data.size() -
     * period + 1 entries, entry k belonging to candle k + period - 1, and it is empty when the
     * data is shorter than period.
     */
    private List<Double> calculateEMAFromCandles(List<CandleData> data, int period) {
        List<Double> ema = new ArrayList<>();
        if (data.size() < period) return ema;

        // Smoothing weight is 2/(period+1). For period 12 this is 2/13, about 0.154, so each new
        // close contributes about 15%.
        double multiplier = 2.0 / (period + 1);
        double sum = 0.0;

        for (int i = 0; i < period; i++) {
            sum += data.get(i).getClose();
        }

        double currentEMA = sum / period;
        ema.add(currentEMA);

        for (int i = period; i < data.size(); i++) {
            currentEMA = data.get(i).getClose() * multiplier + currentEMA * (1 - multiplier);
            ema.add(currentEMA);
        }

        return ema;
    }

    /**
     * Same EMA as calculateEMAFromCandles, but over a list of doubles; it is used for the signal
     * line over MACD values.
     */
    private List<Double> calculateEMAFromValues(List<Double> data, int period) {
        List<Double> ema = new ArrayList<>();
        if (data.size() < period) return ema;

        double multiplier = 2.0 / (period + 1);
        double sum = 0.0;

        for (int i = 0; i < period; i++) {
            sum += data.get(i);
        }

        double currentEMA = sum / period;
        ema.add(currentEMA);

        for (int i = period; i < data.size(); i++) {
            currentEMA = data.get(i) * multiplier + currentEMA * (1 - multiplier);
            ema.add(currentEMA);
        }

        return ema;
    }

    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight,
                     int startIndex, int endIndex, double candleWidth,
                     List<CandleData> candleData, double minPrice, double maxPrice) {

        // Nothing is drawn when hidden or when calculate produced no values. minPrice and maxPrice
        // are not used because the histogram scales itself.
        if (values.isEmpty() || !visible) {
            return;
        }

        drawSubWindow(gc, chartWidth, chartHeight, startIndex, endIndex, candleWidth, candleData);
    }

    private void drawSubWindow(GraphicsContext gc, double chartWidth, double mainChartHeight,
                               int startIndex, int endIndex, double candleWidth,
                               List<CandleData> candleData) {
        double subWindowHeight = this.subWindowHeight;
        // The sub-window occupies the bottom subWindowHeight pixels of the height passed in.
        double subWindowTop = mainChartHeight - subWindowHeight;

        // Each exit path below restores this saved state, including the early return when no value
        // is visible.
        gc.save();

        // 绘制子窗口背景
        gc.setFill(Color.rgb(20, 20, 20, 0.8));
        gc.fillRect(0, subWindowTop, chartWidth, subWindowHeight);

        // 绘制边框
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, subWindowTop, chartWidth, subWindowHeight);

        // 计算子窗口内的最大值和最小值
        double subMinValue = Double.MAX_VALUE;
        double subMaxValue = -Double.MAX_VALUE;

        // Value index v belongs to candle v + offset. With 26 and 9 the offset is 33, so candle 40
        // shows value 7.
        int offset = slowPeriod - 1 + signalPeriod - 1;

        // The scale is taken only from the visible candles, so the histogram rescales as the view
        // scrolls.
        for (int i = startIndex; i <= endIndex && i < candleData.size(); i++) {
            int valueIndex = i - offset;
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double value = values.get(valueIndex);
                if (value < subMinValue) subMinValue = value;
                if (value > subMaxValue) subMaxValue = value;
            }
        }

        if (subMinValue == Double.MAX_VALUE || subMaxValue == -Double.MAX_VALUE) {
            gc.restore();
            return;
        }

        // Folding zero into the range keeps the zero line inside the window. For example, visible
        // values -0.002..0.006 give a range of 0.008 and place zero 75% of the height down from
        // the top.
        subMinValue = Math.min(subMinValue, 0);
        subMaxValue = Math.max(subMaxValue, 0);
        double subRange = subMaxValue - subMinValue;
        // If all visible values are zero, the range would be zero; 1 avoids dividing by zero.
        if (subRange == 0) subRange = 1;

        // 绘制零线
        if (subMinValue <= 0 && subMaxValue >= 0) {
            // After zero was folded into the range, the check above always passes, so this line is
            // drawn whenever any value is visible.
            double zeroY = subWindowTop + subWindowHeight * (1 - (0 - subMinValue) / subRange);
            gc.setStroke(Color.GRAY);
            gc.setLineWidth(0.5);
            gc.strokeLine(0, zeroY, chartWidth, zeroY);
        }

        // 绘制OsMA柱状图
        double zeroY = subWindowTop + subWindowHeight * (1 - (0 - subMinValue) / subRange);

        for (int i = startIndex; i <= endIndex && i < candleData.size(); i++) {
            int valueIndex = i - offset;
            if (valueIndex < 0 || valueIndex >= values.size()) continue;

            double value = values.get(valueIndex);
            // Each bar starts 10% into the candle slot and is 80% wide, leaving equal gaps on both
            // sides.
            double x = (i - startIndex) * candleWidth + candleWidth * 0.1;
            // Canvas y grows downward, so larger values map to smaller y.
            double valueY = subWindowTop + subWindowHeight * (1 - (value - subMinValue) / subRange);

            // 根据值的正负设置颜色
            Color barColor = determineBarColor(valueIndex);
            gc.setFill(barColor);

            double barWidth = candleWidth * 0.8;
            double barHeight = Math.abs(valueY - zeroY);

            // The top edge is the smaller y: the value for positive bars and the zero line for
            // negative ones.
            gc.fillRect(x, Math.min(valueY, zeroY), barWidth, barHeight);

            // 柱子边框
            gc.setStroke(Color.BLACK);
            gc.setLineWidth(0.5);
            gc.strokeRect(x, Math.min(valueY, zeroY), barWidth, barHeight);
        }

        // 绘制标签
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.fillText("OsMA (" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")", 5, subWindowTop + 15);

        // 显示当前值
        if (!values.isEmpty()) {
            // The readout uses the newest value of the whole series, not the last visible one, and
            // colours it by sign with zero counted as positive.
            double currentValue = values.get(values.size() - 1);
            Color valueColor = currentValue >= 0 ? positiveColor : negativeColor;
            gc.setFill(valueColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%.5f", currentValue), 200, subWindowTop + 15);
        }

        gc.restore();
    }

    /**
     * Picks one of four colours. A non-negative value above the previous one gives positiveColor,
     * and other non-negative values give DARKGREEN. A negative value above the previous one gives
     * DARKRED, and other negatives give negativeColor. An equal previous value counts as not
     * rising, and index 0 never counts as rising.
     */
    private Color determineBarColor(int valueIndex) {
        if (valueIndex >= values.size()) return Color.GRAY;

        double currentValue = values.get(valueIndex);
        double prevValue = valueIndex > 0 ? values.get(valueIndex - 1) : 0;

        if (currentValue >= 0) {
            if (valueIndex > 0 && currentValue > prevValue) {
                return positiveColor; // 正值且上涨
            } else {
                return Color.DARKGREEN; // 正值但下降
            }
        } else {
            if (valueIndex > 0 && currentValue > prevValue) {
                return Color.DARKRED; // 负值但上升
            } else {
                return negativeColor; // 负值且下降
            }
        }
    }

    @Override
    public String getValueAt(int index) {
        // Uses the same warm-up offset as drawSubWindow, so index is a candle index.
        int offset = slowPeriod - 1 + signalPeriod - 1;
        int valueIndex = index - offset;
        if (valueIndex >= 0 && valueIndex < values.size()) {
            return formatValue(values.get(valueIndex));
        }
        return "N/A";
    }

    @Override
    public Map<String, String> getAllValuesAt(int index) {
        // This local map shadows the field, hence this.values below.
        Map<String, String> values = new HashMap<>();

        int offset = slowPeriod - 1 + signalPeriod - 1;
        int valueIndex = index - offset;

        if (valueIndex >= 0 && valueIndex < this.values.size()) {
            values.put("OsMA", formatValue(this.values.get(valueIndex)));
        } else {
            values.put("OsMA", "N/A");
        }

        // 显示MACD和信号线值
        int macdIndex = index - (slowPeriod - 1);
        // MACD entries start at candle slowPeriod-1, matching how calculate builds them. The MACD
        // and Signal keys are left out when out of range, while OsMA is always present, as N/A
        // when needed.
        if (macdIndex >= 0 && macdIndex < macdValues.size()) {
            values.put("MACD", formatValue(macdValues.get(macdIndex)));
        }

        int signalIndex = index - (slowPeriod - 1 + signalPeriod - 1);
        // Signal uses the same offset as OsMA and its list has the same length, so for a given
        // index both are present or both are missing.
        if (signalIndex >= 0 && signalIndex < signalValues.size()) {
            values.put("Signal", formatValue(signalValues.get(signalIndex)));
        }

        return values;
    }

    @Override
    public Indicator createCopy() {
        // The copy gets settings only. Its caches start empty, so it needs calculate before it
        // draws anything.
        OsMAIndicator copy = new OsMAIndicator(fastPeriod, slowPeriod, signalPeriod);
        copy.positiveColor = this.positiveColor;
        copy.negativeColor = this.negativeColor;
        copy.visible = this.visible;
        copy.showInMainWindow = this.showInMainWindow;
        copy.subWindowHeight = this.subWindowHeight;
        copy.precision = this.precision;
        return copy;
    }

    @Override
    public void applySettings(Map<String, Object> settings) {
        // Settings are applied in the order fast, slow, fast again, signal. Each setter checks
        // against the current value of the other period, so fast is applied once more after slow
        // to keep a fast period that only fits under the new slow period.
        if (settings.containsKey("fastPeriod")) {
            Object val = settings.get("fastPeriod");
            if (val instanceof Integer) {
                setFastPeriod((Integer) val);
            } else if (val instanceof String) {
                try {
                    // Strings that are not integers are ignored, leaving the current period.
                    setFastPeriod(Integer.parseInt((String) val));
                } catch (NumberFormatException e) {}
            }
        }

        if (settings.containsKey("slowPeriod")) {
            Object val = settings.get("slowPeriod");
            if (val instanceof Integer) {
                setSlowPeriod((Integer) val);
            } else if (val instanceof String) {
                try {
                    setSlowPeriod(Integer.parseInt((String) val));
                } catch (NumberFormatException e) {}
            }
        }

        try {
            // When the key is absent, String.valueOf gives "null", parsing fails and nothing
            // changes. An Integer or a numeric String is accepted here.
            setFastPeriod(Integer.parseInt(String.valueOf(settings.get("fastPeriod"))));
        } catch (NumberFormatException e) {}

        if (settings.containsKey("signalPeriod")) {
            Object val = settings.get("signalPeriod");
            if (val instanceof Integer) {
                setSignalPeriod((Integer) val);
            } else if (val instanceof String) {
                try {
                    setSignalPeriod(Integer.parseInt((String) val));
                } catch (NumberFormatException e) {}
            }
        }

        if (settings.containsKey("positiveColor")) {
            Object val = settings.get("positiveColor");
            if (val instanceof Color) {
                setPositiveColor((Color) val);
            } else if (val instanceof String) {
                try {
                    // Color.web rejects malformed strings with an exception, which leaves the
                    // colour unchanged.
                    setPositiveColor(Color.web((String) val));
                } catch (Exception e) {}
            }
        }

        if (settings.containsKey("negativeColor")) {
            Object val = settings.get("negativeColor");
            if (val instanceof Color) {
                setNegativeColor((Color) val);
            } else if (val instanceof String) {
                try {
                    setNegativeColor(Color.web((String) val));
                } catch (Exception e) {}
            }
        }

        // Colour-only changes also mark the indicator for recalculation. Period changes have
        // already cleared the caches in their setters.
        calculated = false;
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("fastPeriod", fastPeriod);
        settings.put("slowPeriod", slowPeriod);
        settings.put("signalPeriod", signalPeriod);
        // Colours are stored as Color.toString() hex text, which applySettings parses back through
        // Color.web.
        settings.put("positiveColor", positiveColor.toString());
        settings.put("negativeColor", negativeColor.toString());
        settings.put("visible", visible);
        settings.put("subWindowHeight", subWindowHeight);
        return settings;
    }

    @Override
    public boolean requiresVolumeData() {
        return false;
    }

    @Override
    public int getRequiredHistorySize() {
        // calculate yields its first OsMA value from slowPeriod + signalPeriod - 1 candles, so
        // this asks for one more. With 26 and 9, 34 candles give one value and 35 give two.
        return slowPeriod + signalPeriod;
    }

    /**
     * 判断是否处于多头市场
     */
    public boolean isBullish() {
        if (values.isEmpty()) return false;
        double lastValue = values.get(values.size() - 1);
        return lastValue > 0;
    }

    /**
     * 判断是否处于空头市场
     */
    public boolean isBearish() {
        if (values.isEmpty()) return false;
        double lastValue = values.get(values.size() - 1);
        return lastValue < 0;
    }

    /**
     * 判断是否上升趋势
     */
    public boolean isIncreasing() {
        if (values.size() < 2) return false;
        double current = values.get(values.size() - 1);
        double previous = values.get(values.size() - 2);
        return current > previous;
    }

    /**
     * 判断是否下降趋势
     */
    public boolean isDecreasing() {
        if (values.size() < 2) return false;
        double current = values.get(values.size() - 1);
        double previous = values.get(values.size() - 2);
        return current < previous;
    }

    /**
     * 判断是否出现买入信号（零线上穿）
     */
    public boolean isBullishSignal() {
        if (values.size() < 2) return false;
        int size = values.size();
        double current = values.get(size - 1);
        double previous = values.get(size - 2);
        // A previous value of exactly zero counts as below, so a move from 0 to a positive value
        // is a crossing.
        return current > 0 && previous <= 0;
    }

    /**
     * 判断是否出现卖出信号（零线下穿）
     */
    public boolean isBearishSignal() {
        if (values.size() < 2) return false;
        int size = values.size();
        double current = values.get(size - 1);
        double previous = values.get(size - 2);
        // A previous value of exactly zero counts as above, so a move from 0 to a negative value
        // is a crossing.
        return current < 0 && previous >= 0;
    }

    /**
     * 判断是否出现背离信号
     */
    public boolean isDivergence() {
        // 简化的背离判断
        if (values.size() < 5) return false;

        // OsMA上升但仍处于零线以下
        boolean osmaIncreasing = isIncreasing();
        // Requires five values, then reports a rise while still below zero; only the last two
        // values are compared.
        boolean osmaNegative = values.get(values.size() - 1) < 0;

        return osmaIncreasing && osmaNegative;
    }

    /**
     * 获取OsMA数值
     */
    public double getCurrentValue() {
        // NaN, not zero, marks that no value has been computed.
        if (values.isEmpty()) return Double.NaN;
        return values.get(values.size() - 1);
    }

    // Getters and Setters
    public int getFastPeriod() {
        return fastPeriod;
    }

    public void setFastPeriod(int fastPeriod) {
        // Out-of-range values are ignored without notice. A valid change clears all three caches
        // so stale values are not drawn under the new name.
        if (fastPeriod > 0 && fastPeriod < slowPeriod) {
            this.fastPeriod = fastPeriod;
            this.shortName = "OsMA(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
            values.clear();
            macdValues.clear();
            signalValues.clear();
            calculated = false;
        }
    }

    public int getSlowPeriod() {
        return slowPeriod;
    }

    public void setSlowPeriod(int slowPeriod) {
        // Checked only against the current fast period. As with the other period setters, success
        // clears the caches.
        if (slowPeriod > fastPeriod) {
            this.slowPeriod = slowPeriod;
            this.shortName = "OsMA(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
            values.clear();
            macdValues.clear();
            signalValues.clear();
            calculated = false;
        }
    }

    public int getSignalPeriod() {
        return signalPeriod;
    }

    public void setSignalPeriod(int signalPeriod) {
        // Any positive period is accepted. Success clears the caches and resets calculated.
        if (signalPeriod > 0) {
            this.signalPeriod = signalPeriod;
            this.shortName = "OsMA(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
            values.clear();
            macdValues.clear();
            signalValues.clear();
            calculated = false;
        }
    }

    public Color getPositiveColor() {
        return positiveColor;
    }

    public void setPositiveColor(Color positiveColor) {
        // null is ignored, keeping the previous colour.
        if (positiveColor != null) {
            this.positiveColor = positiveColor;
        }
    }

    public Color getNegativeColor() {
        return negativeColor;
    }

    public void setNegativeColor(Color negativeColor) {
        if (negativeColor != null) {
            this.negativeColor = negativeColor;
        }
    }

    /**
     * 获取所有值
     */
    public List<Double> getValues() {
        // Returns a copy, so callers cannot change the cached series.
        return new ArrayList<>(values);
    }

    /**
     * 获取MACD值
     */
    public List<Double> getMacdValues() {
        return new ArrayList<>(macdValues);
    }

    /**
     * 获取信号线值
     */
    public List<Double> getSignalValues() {
        return new ArrayList<>(signalValues);
    }

    /**
     * 是否有有效的OsMA值
     */
    public boolean hasValidValues() {
        // Both conditions are needed. applySettings can leave old values in place while calculated
        // is false, and a successful calculate can leave values empty.
        return !values.isEmpty() && calculated;
    }

    @Override
    public String toString() {
        return "OsMA(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
    }
}
