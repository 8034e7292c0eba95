/*
 * Computes Bears Power for each candle as its low minus an exponential moving average of closes,
 * and draws it as a histogram around zero in a sub-window with a title and the latest value.
 * calculate must run before drawing or querying. It refills values from the EMA series and adjusts
 * the shared minValue and maxValue range that the zero line, bar heights and strength checks all
 * read. Painting is done by the draw overload that takes a scroll offset and canvas width; the
 * overridden draw does nothing. Settings pass in and out as maps, and a period change marks the
 * indicator for recalculation.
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

public class BearsPowerIndicator extends Indicator {
    
    // 設定値
    private int period = 13;
    
    // 計算結果
    private List<Double> emaValues = new ArrayList<>();
    /**
     * Holds one Bears Power value per EMA value, so values.get(i) belongs to candle i + period - 1
     * of the data last passed to calculate.
     */
    private List<Double> values = new ArrayList<>();
    
    // 色設定
    private Color bullishColor = Color.LIME;
    private Color bearishColor = Color.RED;
    private Color zeroLineColor = Color.GRAY;
    
    public BearsPowerIndicator() {
        super("BEARS_POWER", "Bears Power", IndicatorType.SUB_WINDOW);
    }
    
    public BearsPowerIndicator(int period) {
        super("BEARS_POWER", "Bears Power(" + period + ")", IndicatorType.SUB_WINDOW);
        this.period = period;
    }
    
    @Override
    public int getRequiredHistorySize() {
        // One candle more than the EMA seed window; calculateEMA itself reads the first period
        // closes to seed the average.
        return period + 1; // EMA計算に必要
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public void calculate(List<CandleData> data) {
        // Both result lists are cleared first, so a rejected input leaves no values from a
        // previous run. In that case calculated is reset to false.
        values.clear();
        emaValues.clear();
        
        if (!canCalculate(data)) {
            calculated = false;
            return;
        }
        
        // 1. EMA計算
        calculateEMA(data);
        
        // 2. Bears Power計算 (Low - EMA)
        for (int i = 0; i < Math.min(data.size(), emaValues.size()); i++) {
            // data.size() - emaValues.size() equals period - 1, the candles used up by the seed
            // average, so each EMA value meets the low of its own candle. Example: period 13 and
            // 100 candles give 88 EMA values, and value 0 uses the low of candle 12.
            double low = data.get(i + (data.size() - emaValues.size())).getLow();
            double ema = emaValues.get(i);
            double bearsPower = low - ema;
            
            values.add(bearsPower);
        }
        
        // 3. 最小値・最大値更新
        updateMinMaxValues(values);
        
        // ゼロ線を中心に表示されるよう調整
        if (minValue > 0) {
            // When the whole range sits above zero, the floor is pulled below zero by a tenth of
            // the top so the zero line still shows: maxValue 2.0 gives minValue -0.2.
            minValue = -Math.abs(maxValue) * 0.1;
        }
        if (maxValue < 0) {
            // Mirror case for a range wholly below zero: minValue -3.0 gives maxValue 0.3.
            maxValue = Math.abs(minValue) * 0.1;
        }
        
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }
    
    /**
     * Leaves the canvas untouched; painting happens only in the overload taking scrollOffset,
     * canvasWidth and offsetX, which the caller must invoke instead.
     */
    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight, 
                    int startIndex, int endIndex, double candleWidth, 
                    List<CandleData> dataList, double subWindowTop, double subWindowHeight) {
        
        // 実際の描画は別のシグネチャを持つdrawメソッドで行う
    }
    
    @Override
    public String getValueAt(int index) {
        // index counts from the first computed value, not from the first candle, so candle period
        // - 1 is index 0; outside the list the text is N/A.
        if (index >= 0 && index < values.size()) {
            double value = values.get(index);
            return formatValue(value);
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> result = new HashMap<>();
        if (index >= 0 && index < values.size()) {
            // The map always holds the single key Bears Power, set to N/A when index is outside
            // values.
            result.put("Bears Power", formatValue(values.get(index)));
        } else {
            result.put("Bears Power", "N/A");
        }
        return result;
    }
    
    @Override
    public Indicator createCopy() {
        // The copy keeps period, visibility, precision and colors but starts with empty result
        // lists, so it needs its own calculate call.
        BearsPowerIndicator copy = new BearsPowerIndicator(this.period);
        copy.setVisible(this.isVisible());
        copy.setPrecision(this.getPrecision());
        copy.bullishColor = this.bullishColor;
        copy.bearishColor = this.bearishColor;
        copy.zeroLineColor = this.zeroLineColor;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("period")) {
            Object periodObj = settings.get("period");
            if (periodObj instanceof Integer) {
                // setPeriod ignores values of zero or below, so such a setting leaves the period
                // as it was.
                setPeriod((Integer) periodObj);
            } else if (periodObj instanceof String) {
                try {
                    setPeriod(Integer.parseInt((String) periodObj));
                } catch (NumberFormatException e) {
                    // A period string that is not an integer is reported on standard error and
                    // skipped; the remaining keys are still applied.
                    System.err.println("Invalid period value: " + periodObj);
                }
            }
        }
        
        if (settings.containsKey("bullishColor")) {
            Object colorObj = settings.get("bullishColor");
            // Color keys take effect only when the value is a JavaFX Color; any other type is
            // skipped without a message.
            if (colorObj instanceof Color) {
                this.bullishColor = (Color) colorObj;
            }
        }
        
        if (settings.containsKey("bearishColor")) {
            Object colorObj = settings.get("bearishColor");
            if (colorObj instanceof Color) {
                this.bearishColor = (Color) colorObj;
            }
        }
        
        if (settings.containsKey("zeroLineColor")) {
            Object colorObj = settings.get("zeroLineColor");
            if (colorObj instanceof Color) {
                this.zeroLineColor = (Color) colorObj;
            }
        }
        
        // 基本設定も適用
        if (settings.containsKey("visible")) {
            Object visibleObj = settings.get("visible");
            if (visibleObj instanceof Boolean) {
                setVisible((Boolean) visibleObj);
            }
        }
        
        // Runs even when no key matched, so every call marks the indicator for recalculation.
        invalidate(); // 再計算が必要
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("bullishColor", bullishColor);
        settings.put("bearishColor", bearishColor);
        settings.put("zeroLineColor", zeroLineColor);
        settings.put("visible", isVisible());
        settings.put("precision", getPrecision());
        return settings;
    }
    
    // ===============================
    // 描画メソッド（サブウィンドウ用）
    // ===============================
    
    /**
     * サブウィンドウに描画
     */
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight, 
                    double candleWidth, double scrollOffset, double canvasWidth, double offsetX,
                    double subWindowHeight, List<CandleData> dataList, int startIndex, int endIndex) {
        // Nothing is painted until calculate has produced values, or when no candles are given.
        if (values.isEmpty() || dataList.isEmpty()) {
            return;
        }
        
        // 背景
        gc.setFill(Color.rgb(20, 20, 20));
        // offsetX is used as the top y coordinate of the sub-window here and in every helper, and
        // the panel spans the whole canvasWidth.
        gc.fillRect(0, offsetX, canvasWidth, subWindowHeight);
        
        // 境界線
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        // Background, border, zero line, histogram and title are painted in that order, so each
        // later step sits on top of the earlier ones.
        gc.strokeRect(0, offsetX, canvasWidth, subWindowHeight);
        
        // ゼロライン
        drawZeroLine(gc, canvasWidth, offsetX, subWindowHeight);
        
        // ヒストグラム
        drawBearsPowerHistogram(gc, canvasWidth, offsetX, subWindowHeight, dataList, startIndex);
        
        // ラベル
        drawTitle(gc, offsetX);
    }
    
    private void calculateEMA(List<CandleData> data) {
        // For period 13 the weight is 2 / 14, about 0.143, so each new close moves the average a
        // seventh of the way from the previous EMA toward that close.
        double multiplier = 2.0 / (period + 1);
        
        // 初期EMA（単純移動平均）
        double sum = 0.0;
        // The seed is the simple average of the first period closes and becomes the EMA of candle
        // period - 1.
        for (int i = 0; i < period; i++) {
            sum += data.get(i).getClose();
        }
        double initialEMA = sum / period;
        emaValues.add(initialEMA);
        
        // 以降のEMA
        for (int i = period; i < data.size(); i++) {
            double currentPrice = data.get(i).getClose();
            double previousEMA = emaValues.get(emaValues.size() - 1);
            
            // Example with period 3: multiplier 0.5 and seed 11 from closes 10, 11, 12; a next
            // close of 14 gives 14 * 0.5 + 11 * 0.5 = 12.5.
            double currentEMA = (currentPrice * multiplier) + (previousEMA * (1 - multiplier));
            emaValues.add(currentEMA);
        }
    }
    
    private void drawZeroLine(GraphicsContext gc, double width, double offsetX, double height) {
        // The line is drawn only when the range straddles zero; calculate moves a one-sided range
        // across zero, but a range ending exactly at zero still skips the line.
        if (minValue >= 0 || maxValue <= 0) {
            return; // ゼロラインが範囲外
        }
        
        double valueRange = maxValue - minValue;
        // Zero sits the fraction -minValue / range up from the bottom: minValue -1, maxValue 3,
        // height 100 and top 0 give range 4 and zeroY 75.
        double zeroY = offsetX + height - ((-minValue) / valueRange) * height;
        
        gc.setStroke(zeroLineColor);
        gc.setLineWidth(1);
        gc.setLineDashes(3, 3);
        gc.strokeLine(0, zeroY, width, zeroY);
        // Clearing the dash pattern keeps later strokes on the shared GraphicsContext solid.
        gc.setLineDashes(); // リセット
        
        // ラベル
        gc.setFill(zeroLineColor);
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
        gc.fillText("0", 2, zeroY - 2);
    }
    
    private void drawBearsPowerHistogram(GraphicsContext gc, double width, double offsetX, double height,
                                       List<CandleData> dataList, int startIndex) {
        // Slots are spread over the full width by the number of candles passed in, and each bar
        // takes 80 percent of its slot but never less than one pixel.
        double candleWidth = width / dataList.size();
        double barWidth = Math.max(1.0, candleWidth * 0.8);
        
        double valueRange = maxValue - minValue;
        // A zero range would divide by zero below, so the histogram is skipped.
        if (valueRange <= 0) return;
        
        double zeroY = offsetX + height - ((-minValue) / valueRange) * height;
        
        for (int i = 0; i < dataList.size(); i++) {
            // When EMA values exist this reduces to i - (dataList.size() - values.size()), with
            // startIndex cancelling out, so the newest value lands in the last slot. Example: 100
            // candles and 88 values put value 0 in slot 12 and leave slots 0 to 11 empty.
            int valueIndex = startIndex + i - (emaValues.size() > 0 ? (dataList.size() + startIndex - values.size()) : 0);
            
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double value = values.get(valueIndex);
                double x = i * candleWidth + candleWidth / 2;
                
                // バーの高さとY座標
                double barHeight = Math.abs(value / valueRange) * height;
                double barY = value >= 0 ? zeroY - barHeight : zeroY;
                
                // 色設定
                Color barColor = value >= 0 ? bullishColor : bearishColor;
                gc.setFill(barColor);
                
                // バー描画
                gc.fillRect(x - barWidth / 2, barY, barWidth, Math.abs(barHeight));
                
                // 境界線
                gc.setStroke(Color.rgb(100, 100, 100, 0.5));
                gc.setLineWidth(0.5);
                gc.strokeRect(x - barWidth / 2, barY, barWidth, Math.abs(barHeight));
            }
        }
    }
    
    private void drawTitle(GraphicsContext gc, double offsetX) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.fillText("Bears Power (" + period + ")", 5, offsetX + 15);
        
        // 現在値表示
        if (!values.isEmpty()) {
            // The latest value is written at x 120 with five decimals, in the bullish color when
            // it is zero or above and the bearish color otherwise.
            double currentValue = values.get(values.size() - 1);
            Color valueColor = currentValue >= 0 ? bullishColor : bearishColor;
            gc.setFill(valueColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%.5f", currentValue), 120, offsetX + 15);
        }
    }
    
    // ===============================
    // ゲッターとセッター
    // ===============================
    
    public int getPeriod() {
        return period;
    }
    
    public void setPeriod(int period) {
        // Non-positive periods are ignored; a valid one calls invalidate so the next calculate
        // uses it.
        if (period > 0) {
            this.period = period;
            invalidate();
        }
    }
    
    public Color getBullishColor() {
        return bullishColor;
    }
    
    public void setBullishColor(Color bullishColor) {
        // Color changes do not alter the computed values, so the color setters make no invalidate
        // call.
        this.bullishColor = bullishColor;
    }
    
    public Color getBearishColor() {
        return bearishColor;
    }
    
    public void setBearishColor(Color bearishColor) {
        this.bearishColor = bearishColor;
    }
    
    public Color getZeroLineColor() {
        return zeroLineColor;
    }
    
    public void setZeroLineColor(Color zeroLineColor) {
        this.zeroLineColor = zeroLineColor;
    }
    
    public List<Double> getValues() {
        // Returns a copy, so callers cannot change the stored results.
        return new ArrayList<>(values);
    }
    
    /**
     * 現在のBears Power値を返す
     */
    public double getCurrentValue() {
        // With no values this reports 0.0, which makes isBearish and isBullish both false.
        return values.isEmpty() ? 0.0 : values.get(values.size() - 1);
    }
    
    /**
     * ベアーズパワーの状態を判定
     */
    public boolean isBearish() {
        return getCurrentValue() < 0;
    }
    
    /**
     * ブルのパワーが強いかどうか
     */
    public boolean isBullish() {
        return getCurrentValue() > 0;
    }
    
    /**
     * パワーが増加傾向かどうか
     */
    public boolean isIncreasing() {
        // Needs at least two values and reports false otherwise; isDecreasing follows the same
        // rule.
        if (values.size() < 2) return false;
        double current = getCurrentValue();
        double previous = values.get(values.size() - 2);
        return current > previous;
    }
    
    /**
     * パワーが減少傾向かどうか
     */
    public boolean isDecreasing() {
        if (values.size() < 2) return false;
        double current = getCurrentValue();
        double previous = values.get(values.size() - 2);
        return current < previous;
    }
    
    /**
     * ダイバージェンスの検出（簡易版）
     * @param priceData 価格データリスト
     * @param lookbackPeriod 検出期間
     * @return 買いダイバージェンスを検出した場合はtrue
     */
    public boolean isDivergenceBuy(List<Double> priceData, int lookbackPeriod) {
        // Returns false when either list holds fewer than lookbackPeriod entries; otherwise both
        // lists are cut to their last lookbackPeriod items.
        if (values.size() < lookbackPeriod || priceData.size() < lookbackPeriod) {
            return false;
        }
        
        List<Double> recentValues = values.subList(values.size() - lookbackPeriod, values.size());
        List<Double> recentPrices = priceData.subList(priceData.size() - lookbackPeriod, priceData.size());
        
        // 簡易ダイバージェンス検出
        double firstPrice = recentPrices.get(0);
        double lastPrice = recentPrices.get(recentPrices.size() - 1);
        
        // 買いダイバージェンス: 価格は下落だがBears Powerは上昇
        boolean priceLower = lastPrice < firstPrice;
        
        // 簡易実装: 最安値付近でのBears Power上昇
        double minValue = recentValues.stream().mapToDouble(Double::doubleValue).min().orElse(0.0);
        // The window's last three values must all stay above the window low. Example: values -5,
        // -8, -3, -2, -1 have low -8 and last-three low -3, so this is true, and with the last
        // close below the first the method returns true.
        boolean valueRising = recentValues.subList(recentValues.size() - 3, recentValues.size())
                .stream().mapToDouble(Double::doubleValue).min().orElse(0.0) > minValue;
        
        return priceLower && valueRising;
    }
    
    /**
     * ベアーズパワーが強いかどうか
     * @return 現在値が値幅の30%を下回る負の値の場合はtrue
     */
    public boolean isStrongBears() {
        double current = getCurrentValue();
        // Example: min -2 and max 1 give a threshold of 0.9, so only a current value below -0.9
        // counts as strong.
        double threshold = Math.abs(maxValue - minValue) * 0.3; // 30%の閾値
        return current < -threshold;
    }
    
    /**
     * ベアーズパワーが弱いかどうか
     */
    public boolean isWeakBears() {
        double current = getCurrentValue();
        double threshold = Math.abs(maxValue - minValue) * 0.1; // 10%の閾値
        // With the same range the 10 percent threshold is 0.3, so any value above -0.3, including
        // every non-negative one, counts as weak.
        return current > -threshold;
    }
    
    @Override
    public String toString() {
        return String.format("Bears Power(%d) - Current: %.5f", period, getCurrentValue());
    }
}
