/*
 * Computes Bollinger Bands from candle closes: for each full window of period candles, a simple
 * average plus and minus standardDeviations times the population standard deviation of those
 * closes. calculate refills the three band lists in step and records their overall low and high
 * through setMinValue and setMaxValue. draw maps the lists onto the price chart using the caller's
 * value range, filling between the outer bands before stroking each of the three lines. Value
 * lookups, band checks and %B turn a candle index into a band index by subtracting period - 1, and
 * the period and deviation setters mark the indicator for recalculation.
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
 * Bollinger Bands (ボリンジャーバンド) インジケーター
 * 移動平均線と標準偏差を使ったボラティリティ指標
 */
public class BollingerBandsIndicator extends Indicator {
    
    private int period = 20;
    /**
     * Multiplier on the standard deviation that sets how far the outer bands sit from the average.
     */
    private double standardDeviations = 2.0;
    private Color upperBandColor = Color.CYAN;
    private Color middleBandColor = Color.YELLOW;
    private Color lowerBandColor = Color.CYAN;
    /**
     * Cyan at 10 percent opacity, painted under the three band lines.
     */
    private Color fillColor = Color.rgb(0, 255, 255, 0.1);
    
    // 計算結果
    private List<Double> upperBandValues = new ArrayList<>();
    /**
     * The three lists are cleared and appended together in calculate, so they share one length and
     * index i holds the values for candle i + period - 1.
     */
    private List<Double> middleBandValues = new ArrayList<>();
    private List<Double> lowerBandValues = new ArrayList<>();
    
    public BollingerBandsIndicator() {
        super("Bollinger Bands", "Volatility indicator with upper, middle, and lower bands", IndicatorType.ON_PRICE_CHART);
    }
    
    /**
     * Assigns the fields directly, so the positivity checks in setPeriod and setStandardDeviations
     * do not apply to these arguments.
     */
    public BollingerBandsIndicator(int period, double standardDeviations) {
        this();
        this.period = period;
        this.standardDeviations = standardDeviations;
    }
    
    @Override
    public void calculate(List<CandleData> data) {
        upperBandValues.clear();
        middleBandValues.clear();
        lowerBandValues.clear();
        
        if (!canCalculate(data)) {
            calculated = false;
            return;
        }
        
        // min starts at the largest double and max at its negative, so the first window's bands
        // replace both.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        
        // 各期間について計算
        for (int i = period - 1; i < data.size(); i++) {
            // 単純移動平均を計算
            double sma = 0.0;
            // The window for candle i is candles i - period + 1 through i; starting the outer loop
            // at period - 1 makes the first window the first complete one.
            for (int j = i - period + 1; j <= i; j++) {
                sma += data.get(j).getClose();
            }
            sma /= period;
            middleBandValues.add(sma);
            
            // 標準偏差を計算
            double variance = 0.0;
            for (int j = i - period + 1; j <= i; j++) {
                double diff = data.get(j).getClose() - sma;
                variance += diff * diff;
            }
            // Divides by period rather than period - 1, giving the population deviation. Example:
            // closes 1, 2, 3 with period 3 give average 2, variance 2 / 3 and deviation about
            // 0.816, so with 2 deviations the bands are about 3.633 and 0.367.
            double stdDev = Math.sqrt(variance / period);
            
            // 上下バンドを計算
            double upperBand = sma + (standardDeviations * stdDev);
            double lowerBand = sma - (standardDeviations * stdDev);
            
            upperBandValues.add(upperBand);
            lowerBandValues.add(lowerBand);
            
            // 最大・最小値を更新
            min = Math.min(min, Math.min(lowerBand, Math.min(sma, upperBand)));
            max = Math.max(max, Math.max(upperBand, Math.max(sma, lowerBand)));
        }
        
        setMinValue(min);
        setMaxValue(max);
        calculated = true;
    }
    
    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight, 
                    int startIndex, int endIndex, double candleWidth, 
                    List<CandleData> dataList, double minValue, double maxValue) {
        
        if (upperBandValues.isEmpty() || middleBandValues.isEmpty() || 
            lowerBandValues.isEmpty() || dataList.isEmpty()) {
            return;
        }
        
        // minValue and maxValue here are the caller's axis limits, not those set by calculate; a
        // zero span would divide by zero in the mapping, so nothing is drawn.
        double valueRange = maxValue - minValue;
        if (valueRange == 0) return;
        
        // Band index 0 belongs to candle period - 1, so every lookup below uses dataIndex -
        // indicatorStartIndex; the fill is painted first so the three lines are stroked over it.
        int indicatorStartIndex = Math.max(0, period - 1);
        int visibleCount = endIndex - startIndex + 1;
        
        // バンドの塗りつぶし
        drawBandsFill(gc, chartWidth, chartHeight, dataList, startIndex, endIndex, 
                     candleWidth, indicatorStartIndex, minValue, valueRange);
        
        // アッパーバンド
        drawBandLine(gc, upperBandValues, upperBandColor, chartWidth, chartHeight, 
                    dataList, startIndex, endIndex, candleWidth, indicatorStartIndex, minValue, valueRange);
        
        // ミドルバンド
        drawBandLine(gc, middleBandValues, middleBandColor, chartWidth, chartHeight, 
                    dataList, startIndex, endIndex, candleWidth, indicatorStartIndex, minValue, valueRange);
        
        // ロワーバンド
        drawBandLine(gc, lowerBandValues, lowerBandColor, chartWidth, chartHeight, 
                    dataList, startIndex, endIndex, candleWidth, indicatorStartIndex, minValue, valueRange);
    }
    
    private void drawBandsFill(GraphicsContext gc, double chartWidth, double chartHeight, 
                              List<CandleData> dataList, int startIndex, int endIndex, 
                              double candleWidth, int indicatorStartIndex, double minValue, double valueRange) {
        gc.setFill(fillColor);
        // One closed path runs along the upper band left to right and back along the lower band
        // right to left, so the fill covers the area between them.
        gc.beginPath();
        
        boolean firstPoint = true;
        
        // アッパーバンドの左から右へ
        for (int dataIndex = startIndex; dataIndex <= endIndex; dataIndex++) {
            int bandIndex = dataIndex - indicatorStartIndex;
            
            if (bandIndex >= 0 && bandIndex < upperBandValues.size()) {
                double upperValue = upperBandValues.get(bandIndex);
                // Each point sits at the centre of its candle slot, counted from the first visible
                // candle.
                double x = (dataIndex - startIndex) * candleWidth + candleWidth / 2;
                // Price to pixel with y growing downward: chartHeight 400, minValue 100, range 50
                // and value 110 give y = 400 - 0.2 * 400 = 320.
                double y = chartHeight - ((upperValue - minValue) / valueRange * chartHeight);
                
                if (firstPoint) {
                    gc.moveTo(x, y);
                    firstPoint = false;
                } else {
                    gc.lineTo(x, y);
                }
            }
        }
        
        // ロワーバンドの右から左へ
        for (int dataIndex = endIndex; dataIndex >= startIndex; dataIndex--) {
            int bandIndex = dataIndex - indicatorStartIndex;
            
            if (bandIndex >= 0 && bandIndex < lowerBandValues.size()) {
                double lowerValue = lowerBandValues.get(bandIndex);
                double x = (dataIndex - startIndex) * candleWidth + candleWidth / 2;
                double y = chartHeight - ((lowerValue - minValue) / valueRange * chartHeight);
                gc.lineTo(x, y);
            }
        }
        
        // closePath joins the last lower-band point back to the first upper-band point before the
        // fill.
        gc.closePath();
        gc.fill();
    }
    
    private void drawBandLine(GraphicsContext gc, List<Double> bandValues, Color color,
                             double chartWidth, double chartHeight, List<CandleData> dataList, 
                             int startIndex, int endIndex, double candleWidth, 
                             int indicatorStartIndex, double minValue, double valueRange) {
        gc.setStroke(color);
        gc.setLineWidth(1.0);
        
        // Segments join consecutive candles that have band values; the first such point only sets
        // the start of the line.
        double prevX = 0, prevY = 0;
        boolean firstPoint = true;
        
        for (int dataIndex = startIndex; dataIndex <= endIndex; dataIndex++) {
            int bandIndex = dataIndex - indicatorStartIndex;
            
            if (bandIndex >= 0 && bandIndex < bandValues.size()) {
                double value = bandValues.get(bandIndex);
                
                double x = (dataIndex - startIndex) * candleWidth + candleWidth / 2;
                double y = chartHeight - ((value - minValue) / valueRange * chartHeight);
                
                if (!firstPoint) {
                    gc.strokeLine(prevX, prevY, x, y);
                }
                
                prevX = x;
                prevY = y;
                firstPoint = false;
            }
        }
    }
    
    @Override
    public String getValueAt(int index) {
        // ミドルバンド（移動平均線）の値を返す
        if (index < period - 1 || middleBandValues.isEmpty()) {
            return "N/A";
        }
        
        int valueIndex = index - (period - 1);
        if (valueIndex >= middleBandValues.size()) {
            return "N/A";
        }
        
        double value = middleBandValues.get(valueIndex);
        return formatValue(value);
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> result = new HashMap<>();
        
        if (index < period - 1 || upperBandValues.isEmpty() || 
            middleBandValues.isEmpty() || lowerBandValues.isEmpty()) {
            result.put("Upper", "N/A");
            result.put("Middle", "N/A");
            result.put("Lower", "N/A");
            return result;
        }
        
        int valueIndex = index - (period - 1);
        // Since the three lists share one length, checking the upper list's size covers all three,
        // and all entries are N/A together.
        if (valueIndex >= upperBandValues.size()) {
            result.put("Upper", "N/A");
            result.put("Middle", "N/A");
            result.put("Lower", "N/A");
            return result;
        }
        
        result.put("Upper", formatValue(upperBandValues.get(valueIndex)));
        result.put("Middle", formatValue(middleBandValues.get(valueIndex)));
        result.put("Lower", formatValue(lowerBandValues.get(valueIndex)));
        
        return result;
    }
    
    @Override
    public Indicator createCopy() {
        // Band values are not carried over; the copy starts empty and needs its own calculate
        // call.
        BollingerBandsIndicator copy = new BollingerBandsIndicator(period, standardDeviations);
        copy.setUpperBandColor(this.upperBandColor);
        copy.setMiddleBandColor(this.middleBandColor);
        copy.setLowerBandColor(this.lowerBandColor);
        copy.setFillColor(this.fillColor);
        copy.setVisible(this.isVisible());
        copy.setPrecision(this.getPrecision());
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("period")) {
            Object periodObj = settings.get("period");
            if (periodObj instanceof Integer) {
                setPeriod((Integer) periodObj);
            } else if (periodObj instanceof String) {
                try {
                    // Unparseable text is skipped without a message, and setPeriod drops values of
                    // zero or below.
                    setPeriod(Integer.parseInt((String) periodObj));
                } catch (NumberFormatException e) {
                    // Invalid format, ignore
                }
            }
        }
        
        if (settings.containsKey("standardDeviations")) {
            Object stdDevObj = settings.get("standardDeviations");
            // Only a Double or a numeric string is accepted, so an Integer such as 2 is skipped;
            // setStandardDeviations also drops values of zero or below.
            if (stdDevObj instanceof Double) {
                setStandardDeviations((Double) stdDevObj);
            } else if (stdDevObj instanceof String) {
                try {
                    setStandardDeviations(Double.parseDouble((String) stdDevObj));
                } catch (NumberFormatException e) {
                    // Invalid format, ignore
                }
            }
        }
        
        if (settings.containsKey("visible")) {
            Object visibleObj = settings.get("visible");
            if (visibleObj instanceof Boolean) {
                setVisible((Boolean) visibleObj);
            }
        }
        
        if (settings.containsKey("precision")) {
            Object precisionObj = settings.get("precision");
            if (precisionObj instanceof Integer) {
                setPrecision((Integer) precisionObj);
            }
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("standardDeviations", standardDeviations);
        settings.put("visible", isVisible());
        settings.put("precision", getPrecision());
        settings.put("upperBandColor", upperBandColor);
        settings.put("middleBandColor", middleBandColor);
        settings.put("lowerBandColor", lowerBandColor);
        settings.put("fillColor", fillColor);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false; // ボリンジャーバンドは出来高データを必要としない
    }
    
    @Override
    public int getRequiredHistorySize() {
        return period; // 移動平均期間分のデータが必要
    }
    
    /**
     * 価格がアッパーバンドを上抜けしているかチェック
     * @param data ローソク足データ
     * @param index チェックするインデックス
     * @return アッパーバンドを上抜けしている場合はtrue
     */
    public boolean isPriceAboveUpperBand(List<CandleData> data, int index) {
        if (index < period - 1 || upperBandValues.isEmpty()) {
            return false;
        }
        
        int bandIndex = index - (period - 1);
        if (bandIndex >= upperBandValues.size()) {
            return false;
        }
        
        // The close of the candle at index is compared with its own window's upper band; a close
        // equal to the band does not count as above.
        double price = data.get(index).getClose();
        double upperBand = upperBandValues.get(bandIndex);
        
        return price > upperBand;
    }
    
    /**
     * 価格がロワーバンドを下抜けしているかチェック
     * @param data ローソク足データ
     * @param index チェックするインデックス
     * @return ロワーバンドを下抜けしている場合はtrue
     */
    public boolean isPriceBelowLowerBand(List<CandleData> data, int index) {
        if (index < period - 1 || lowerBandValues.isEmpty()) {
            return false;
        }
        
        int bandIndex = index - (period - 1);
        if (bandIndex >= lowerBandValues.size()) {
            return false;
        }
        
        double price = data.get(index).getClose();
        double lowerBand = lowerBandValues.get(bandIndex);
        
        // Strictly below, so a close exactly on the lower band returns false.
        return price < lowerBand;
    }
    
    /**
     * ボリンジャーバンドの幅（ボラティリティ）を取得
     * @return 現在のバンド幅
     */
    public double getBandwidth() {
        if (upperBandValues.isEmpty() || lowerBandValues.isEmpty()) {
            return 0.0;
        }
        
        // Uses only the newest window; the width equals twice standardDeviations times that
        // window's deviation, so deviation 1.5 with 2 deviations gives 6.0.
        int lastIndex = upperBandValues.size() - 1;
        double upper = upperBandValues.get(lastIndex);
        double lower = lowerBandValues.get(lastIndex);
        
        return upper - lower;
    }
    
    /**
     * %B指標を計算（価格がバンド内でどの位置にあるか）
     * @param data ローソク足データ
     * @param index チェックするインデックス
     * @return %B値（0がロワーバンド、1がアッパーバンド、計算できない場合は0.5）
     */
    public double getPercentB(List<CandleData> data, int index) {
        // Index mapping matches isPriceAboveUpperBand, so candles before period - 1 or past the
        // last computed band read 0.5.
        if (index < period - 1 || upperBandValues.isEmpty() || lowerBandValues.isEmpty()) {
            return 0.5;
        }
        
        int bandIndex = index - (period - 1);
        if (bandIndex >= upperBandValues.size()) {
            return 0.5;
        }
        
        double price = data.get(index).getClose();
        double upper = upperBandValues.get(bandIndex);
        double lower = lowerBandValues.get(bandIndex);
        
        // Example: lower 90, upper 110, close 105 gives 0.75. Values fall below 0 or above 1 when
        // the close is outside the bands. If both bands are equal because the window was flat,
        // 0.5 is returned.
        if (upper == lower) {
            return 0.5;
        }
        return (price - lower) / (upper - lower);
    }
    
    // Getters and Setters
    public int getPeriod() { return period; }
    /**
     * Zero or negative periods are ignored; a valid one calls invalidate so stale bands are
     * recomputed on the next calculate.
     */
    public void setPeriod(int period) { 
        if (period > 0) {
            this.period = period;
            invalidate(); 
        }
    }
    
    public double getStandardDeviations() { return standardDeviations; }
    public void setStandardDeviations(double standardDeviations) { 
        if (standardDeviations > 0) {
            this.standardDeviations = standardDeviations;
            invalidate(); 
        }
    }
    
    public Color getUpperBandColor() { return upperBandColor; }
    /**
     * Color setters make no invalidate call because the band values themselves do not change.
     */
    public void setUpperBandColor(Color upperBandColor) { this.upperBandColor = upperBandColor; }
    
    public Color getMiddleBandColor() { return middleBandColor; }
    public void setMiddleBandColor(Color middleBandColor) { this.middleBandColor = middleBandColor; }
    
    public Color getLowerBandColor() { return lowerBandColor; }
    public void setLowerBandColor(Color lowerBandColor) { this.lowerBandColor = lowerBandColor; }
    
    public Color getFillColor() { return fillColor; }
    public void setFillColor(Color fillColor) { this.fillColor = fillColor; }
    
    /**
     * Each getter returns a new list, so callers cannot alter the stored bands.
     */
    public List<Double> getUpperBandValues() { return new ArrayList<>(upperBandValues); }
    public List<Double> getMiddleBandValues() { return new ArrayList<>(middleBandValues); }
    public List<Double> getLowerBandValues() { return new ArrayList<>(lowerBandValues); }
}
