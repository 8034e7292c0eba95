/*
 * Computes a simple moving average of closing prices plus upper and lower bands set a fixed
 * fraction above and below it, and draws them over the price chart. calculate fills three parallel
 * lists (middle, upper, lower) plus a values list that mirrors the middle line, with one entry per
 * completed averaging window. draw, the value lookups and the band queries all read those lists,
 * so calculate must run before anything returns data. Drawing maps each visible candle to a band
 * entry by subtracting period - 1, fills the area between the bands, then strokes the three lines.
 * Changing period or percentage calls invalidate, but the old lists stay in place until the next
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
 * Envelopes - 移動平均線を基準とした乖離帯インジケーター主要な仕様：
 * - 中央線: 単純移動平均線（SMA）
 * - 上下バンド: 中央線から一定パーセンテージ離れた位置
 * - メインウィンドウに表示されるオーバーレイインジケーター
 * - 価格のトレンドを視覚的に把握しやすい
 */
public class EnvelopesIndicator extends Indicator {

    // デフォルトパラメータ
    private int period = 20;            // 移動平均期間
    /**
     * A fraction, not a percent: 0.1 puts the bands at 110 and 90 around an average of 100.
     */
    private double percentage = 0.1;    // 乖離率（10%）

    // 計算結果
    private List<Double> upperBand = new ArrayList<>();    // 上側バンド
    /**
     * After calculate these lists all have n - period + 1 entries for n candles, and index 0 holds
     * the window ending at candle period - 1.
     */
    private List<Double> lowerBand = new ArrayList<>();    // 下側バンド
    private List<Double> middleLine = new ArrayList<>();   // 中央線（SMA）
    private List<Double> values = new ArrayList<>();       // 中央線の値（互換性のため）

    // 描画設定
    private Color upperBandColor = Color.rgb(255, 0, 0, 0.6);     // 半透明の赤
    private Color lowerBandColor = Color.rgb(0, 255, 0, 0.6);     // 半透明の緑
    private Color middleLineColor = Color.rgb(255, 255, 0, 0.8);  // 半透明の黄色
    private Color fillColor = Color.rgb(128, 128, 128, 0.1);      // 薄いグレーの塗りつぶし

    /**
     * デフォルトコンストラクタ 期間20、10%でEnvelopesを作成
     */
    public EnvelopesIndicator() {
        // Keeps the field defaults of period 20 and 0.1, so the display name carries no
        // parameters.
        super("ENVELOPES", "Envelopes", IndicatorType.ON_PRICE_CHART);
    }

    /**
     * パラメータ指定コンストラクタ
     *
     * @param period 移動平均期間
     * @param percentage 乖離率（0.05 = 5%）
     */
    public EnvelopesIndicator(int period, double percentage) {
        // The label shows the fraction as a percent with one decimal, so period 20 and 0.05 give
        // "Envelopes(20,5.0%)". This constructor does not go through setPeriod or setPercentage,
        // so zero or negative values are stored as given.
        super("ENVELOPES", "Envelopes(" + period + "," + String.format("%.1f", percentage * 100) + "%)",
                IndicatorType.ON_PRICE_CHART);
        this.period = period;
        this.percentage = percentage;
    }

    /**
     * The first band value needs exactly period closes.
     */
    @Override
    public int getRequiredHistorySize() {
        return period;
    }

    @Override
    public boolean requiresVolumeData() {
        return false;  // Envelopesは出来高データ不要
    }

    /**
     * Each output recomputes its window sum from scratch, which costs period additions per candle.
     * The lists are cleared before the canCalculate check, so a failed calculation leaves them
     * empty rather than holding older results.
     */
    @Override
    public void calculate(List<CandleData> candleData) {
        // 結果をクリア
        values.clear();
        upperBand.clear();
        lowerBand.clear();
        middleLine.clear();

        if (!canCalculate(candleData)) {
            calculated = false;
            return;
        }

        // SMAの計算
        for (int i = period - 1; i < candleData.size(); i++) {
            double sum = 0;

            // period分の終値の合計を計算
            for (int j = i - period + 1; j <= i; j++) {
                sum += candleData.get(j).getClose();
            }

            double average = sum / period;  // 単純移動平均
            // With an average of 100 and 0.1, upper is 110 and lower is 90. Both bands scale with
            // price, so the band width grows as price rises.
            double upper = average * (1 + percentage);  // 上側バンド
            double lower = average * (1 - percentage);  // 下側バンド

            // 各ラインにセット
            middleLine.add(average);
            upperBand.add(upper);
            lowerBand.add(lower);

            // 互換性のためvaluesには中央線を設定
            values.add(average);
        }

        // 表示範囲を計算（すべてのバンドの値を含める）
        List<Double> allValues = new ArrayList<>();
        // Min and max are taken over all three series, so the range reaches the upper band above
        // and the lower band below the average, not just the middle line.
        allValues.addAll(upperBand);
        allValues.addAll(lowerBand);
        allValues.addAll(middleLine);

        updateMinMaxValues(allValues);

        calculated = true;
        lastCalculation = LocalDateTime.now();
    }

    /**
     * Returns without drawing when no bands exist, when there are no candles, or when minPrice is
     * not below maxPrice. That last check also keeps the later division by maxPrice - minPrice
     * away from zero. The fill is drawn before the lines so the lines stay on top of it.
     */
    @Override
    public void draw(GraphicsContext gc, double width, double height,
            int startIndex, int endIndex, double candleWidth,
            List<CandleData> candleData, double minPrice, double maxPrice) {

        if (upperBand.isEmpty() || lowerBand.isEmpty() || middleLine.isEmpty()) {
            return;
        }

        // Envelopesはメインウィンドウに表示（価格チャートと同じグラフィックスコンテキストを使用）
        if (candleData.isEmpty()) {
            return;
        }

        // 価格範囲が無効なら描画しない
        double priceRange = maxPrice - minPrice;
        if (priceRange <= 0) {
            return;
        }

        // Counts visible candles with both ends included: startIndex 10 and endIndex 59 give 50.
        int dataCount = endIndex - startIndex + 1;

        // 1. バンド間の塗りつぶしを描画
        drawEnvelopeFill(gc, candleWidth, minPrice, maxPrice, height, dataCount, startIndex);

        // 2. 各ラインを描画
        drawBandLine(gc, upperBand, upperBandColor, candleWidth, minPrice, maxPrice, height, dataCount, startIndex);
        drawBandLine(gc, lowerBand, lowerBandColor, candleWidth, minPrice, maxPrice, height, dataCount, startIndex);
        drawBandLine(gc, middleLine, middleLineColor, candleWidth, minPrice, maxPrice, height, dataCount, startIndex);
    }

    /**
     * index is a position in values, counted from the first completed window, so 0 is the average
     * ending at candle period - 1. An index out of range gives "N/A".
     */
    @Override
    public String getValueAt(int index) {
        if (index >= 0 && index < values.size()) {
            double value = values.get(index);
            return formatValue(value);
        }
        return "N/A";
    }

    /**
     * Bounds are checked against upperBand only. All three lists are cleared and appended
     * together, so the same index is valid in middleLine and lowerBand.
     */
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        if (index >= 0 && index < upperBand.size()) {
            allValues.put("Upper Band", formatValue(upperBand.get(index)));
            allValues.put("Middle Line", formatValue(middleLine.get(index)));
            allValues.put("Lower Band", formatValue(lowerBand.get(index)));
        } else {
            allValues.put("Envelopes", "N/A");
        }
        return allValues;
    }

    @Override
    public Indicator createCopy() {
        // Only parameters, visibility, precision and colors are carried over. The copy starts with
        // empty result lists and must be calculated itself.
        EnvelopesIndicator copy = new EnvelopesIndicator(period, percentage);
        copy.setVisible(this.isVisible());
        copy.setPrecision(this.getPrecision());

        // 色設定もコピー
        copy.upperBandColor = this.upperBandColor;
        copy.lowerBandColor = this.lowerBandColor;
        copy.middleLineColor = this.middleLineColor;
        copy.fillColor = this.fillColor;

        return copy;
    }

    @Override
    public void applySettings(Map<String, Object> settings) {
        // period is accepted as an Integer or numeric String, and percentage as a Double or
        // String; any other type is ignored. Text that cannot be parsed is reported to standard
        // error and skipped, and setPeriod and setPercentage also drop values that are not
        // positive. Colors are taken only when they are already Color instances. invalidate runs
        // at the end even when no key matched.
        if (settings.containsKey("period")) {
            Object periodValue = settings.get("period");
            if (periodValue instanceof Integer) {
                setPeriod((Integer) periodValue);
            } else if (periodValue instanceof String) {
                try {
                    setPeriod(Integer.parseInt((String) periodValue));
                } catch (NumberFormatException e) {
                    System.err.println("Invalid period value: " + periodValue);
                }
            }
        }
        if (settings.containsKey("percentage")) {
            Object percentageValue = settings.get("percentage");
            if (percentageValue instanceof Double) {
                setPercentage((Double) percentageValue);
            } else if (percentageValue instanceof String) {
                try {
                    setPercentage(Double.parseDouble((String) percentageValue));
                } catch (NumberFormatException e) {
                    System.err.println("Invalid percentage value: " + percentageValue);
                }
            }
        }
        if (settings.containsKey("upperBandColor")) {
            Object colorValue = settings.get("upperBandColor");
            if (colorValue instanceof Color) {
                this.upperBandColor = (Color) colorValue;
            }
        }
        if (settings.containsKey("lowerBandColor")) {
            Object colorValue = settings.get("lowerBandColor");
            if (colorValue instanceof Color) {
                this.lowerBandColor = (Color) colorValue;
            }
        }
        if (settings.containsKey("middleLineColor")) {
            Object colorValue = settings.get("middleLineColor");
            if (colorValue instanceof Color) {
                this.middleLineColor = (Color) colorValue;
            }
        }
        if (settings.containsKey("fillColor")) {
            Object colorValue = settings.get("fillColor");
            if (colorValue instanceof Color) {
                this.fillColor = (Color) colorValue;
            }
        }
        if (settings.containsKey("visible")) {
            Object visibleValue = settings.get("visible");
            if (visibleValue instanceof Boolean) {
                setVisible((Boolean) visibleValue);
            }
        }

        invalidate(); // 再計算が必要
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("percentage", percentage);
        settings.put("upperBandColor", upperBandColor);
        settings.put("lowerBandColor", lowerBandColor);
        settings.put("middleLineColor", middleLineColor);
        settings.put("fillColor", fillColor);
        settings.put("visible", isVisible());
        settings.put("precision", getPrecision());
        return settings;
    }

    /**
     * バンド間の塗りつぶしを描画 エンベロープの内側領域を薄い色で塗る
     */
    private void drawEnvelopeFill(GraphicsContext gc, double candleWidth, double minPrice, double maxPrice, double height, int dataCount, int startIndex) {
        // Collects one x and a clamped upper and lower y for each visible candle that has a band
        // value, then joins them into one polygon. The upper points run left to right and the
        // lower points right to left, so n collected candles become 2n vertices enclosing the band
        // area.
        gc.setFill(fillColor);

        // 塗りつぶしポリゴンの座標を収集
        List<Double> xPoints = new ArrayList<>();
        List<Double> upperYPoints = new ArrayList<>();
        List<Double> lowerYPoints = new ArrayList<>();

        for (int i = 0; i < dataCount; i++) {
            int dataIndex = startIndex + i;
            // Maps a chart candle to its band index by subtracting period - 1; candles before the
            // first full window have no band value and are skipped.
            int lineIndex = dataIndex - (period - 1);  // 移動平均の開始位置を考慮

            if (lineIndex < 0 || lineIndex >= upperBand.size() || lineIndex >= lowerBand.size()) {
                continue;
            }

            // x is the centre of the candle's slot, measured from the first visible candle: with
            // candleWidth 8, i = 3 gives 28.
            double x = i * candleWidth + candleWidth / 2;

            // 上側バンドの位置（価格座標からY座標に変換）
            double upperPrice = upperBand.get(lineIndex);
            // Converts price to pixels: height 400, a range of 90 to 110 and a price of 100 give
            // 400 - 0.5 * 400 = 200. Higher prices give smaller y because canvas y grows downward.
            double upperY = height - ((upperPrice - minPrice) / (maxPrice - minPrice)) * height;

            // 下側バンドの位置
            double lowerPrice = lowerBand.get(lineIndex);
            double lowerY = height - ((lowerPrice - minPrice) / (maxPrice - minPrice)) * height;

            // 描画範囲内に収める
            upperY = Math.max(0, Math.min(height, upperY));
            lowerY = Math.max(0, Math.min(height, lowerY));

            xPoints.add(x);
            upperYPoints.add(upperY);
            lowerYPoints.add(lowerY);
        }

        // ポリゴンを描画（上側バンドから下側バンドまで）
        if (xPoints.size() >= 2) {
            double[] xArray = new double[xPoints.size() * 2];
            double[] yArray = new double[upperYPoints.size() * 2];

            // 上側バンドを左から右へ
            for (int i = 0; i < xPoints.size(); i++) {
                xArray[i] = xPoints.get(i);
                yArray[i] = upperYPoints.get(i);
            }

            // 下側バンドを右から左へ
            for (int i = 0; i < xPoints.size(); i++) {
                int reverseIndex = xPoints.size() - 1 - i;
                xArray[xPoints.size() + i] = xPoints.get(reverseIndex);
                yArray[xPoints.size() + i] = lowerYPoints.get(reverseIndex);
            }

            gc.fillPolygon(xArray, yArray, xArray.length);
        }
    }

    /**
     * 個別のバンドラインを描画
     */
    private void drawBandLine(GraphicsContext gc, List<Double> bandValues, Color color,
            double candleWidth, double minPrice, double maxPrice, double height,
            int dataCount, int startIndex) {

        // Draws a segment from each plotted point to the next, using the same slot centre and
        // price-to-pixel mapping as the fill so that lines and fill line up. firstPoint stops a
        // segment from being drawn from the initial 0,0 to the first real point.
        if (bandValues.isEmpty()) {
            return;
        }

        gc.setStroke(color);
        gc.setLineWidth(1.5);

        // 線を描画
        boolean firstPoint = true;
        double lastX = 0, lastY = 0;

        for (int i = 0; i < dataCount; i++) {
            int dataIndex = startIndex + i;
            int lineIndex = dataIndex - (period - 1);  // 移動平均の開始位置を考慮

            if (lineIndex < 0 || lineIndex >= bandValues.size()) {
                continue;
            }

            double value = bandValues.get(lineIndex);

            // X座標（ローソク足の中央）
            double x = i * candleWidth + candleWidth / 2;

            // Y座標（価格座標からY座標に変換）
            double y = height - ((value - minPrice) / (maxPrice - minPrice)) * height;

            // 描画範囲内に収める
            y = Math.max(0, Math.min(height, y));

            if (!firstPoint && lastY >= 0 && lastY <= height) {
                gc.strokeLine(lastX, lastY, x, y);
            }

            lastX = x;
            lastY = y;
            firstPoint = false;
        }
    }

    // ========== Envelopes特有のメソッド群 ==========
    /**
     * 期間を取得
     */
    public int getPeriod() {
        return period;
    }

    /**
     * 期間を設定
     */
    public void setPeriod(int period) {
        // Non-positive periods are ignored without notice. A valid change only marks the indicator
        // for recalculation and does not clear the existing lists.
        if (period > 0) {
            this.period = period;
            invalidate();
        }
    }

    /**
     * 乖離率を取得
     */
    public double getPercentage() {
        return percentage;
    }

    /**
     * 乖離率を設定
     */
    public void setPercentage(double percentage) {
        // Zero or negative fractions are ignored, so a band is never set onto the average itself.
        if (percentage > 0) {
            this.percentage = percentage;
            invalidate();
        }
    }

    /**
     * 上側バンドの値を取得
     */
    public List<Double> getUpperBand() {
        // Returns a copy, so callers can modify the list without affecting the stored bands.
        return new ArrayList<>(upperBand);
    }

    /**
     * 下側バンドの値を取得
     */
    public List<Double> getLowerBand() {
        return new ArrayList<>(lowerBand);
    }

    /**
     * 中央線の値を取得
     */
    public List<Double> getMiddleLine() {
        return new ArrayList<>(middleLine);
    }

    /**
     * 中央線の値を取得（互換性のため）
     */
    public List<Double> getValues() {
        return new ArrayList<>(values);
    }

    /**
     * 上側バンドの色を設定
     */
    public void setUpperBandColor(Color color) {
        this.upperBandColor = color;
    }

    /**
     * 下側バンドの色を設定
     */
    public void setLowerBandColor(Color color) {
        this.lowerBandColor = color;
    }

    /**
     * 中央線の色を設定
     */
    public void setMiddleLineColor(Color color) {
        this.middleLineColor = color;
    }

    /**
     * 塗りつぶし色を設定
     */
    public void setFillColor(Color color) {
        this.fillColor = color;
    }

    /**
     * 現在価格が上側バンドを超えているかを判定
     *
     * @param currentPrice 現在価格
     * @return 上側バンドを超える場合true
     */
    public boolean isPriceAboveUpperBand(double currentPrice) {
        // Compares only with the latest band value, which is the window ending at the last candle
        // passed to calculate. With no data it returns false rather than throwing.
        if (upperBand.isEmpty()) {
            return false;
        }

        double lastUpperBand = upperBand.get(upperBand.size() - 1);
        return currentPrice > lastUpperBand;
    }

    /**
     * 現在価格が下側バンドを下回っているかを判定
     *
     * @param currentPrice 現在価格
     * @return 下側バンドを下回る場合true
     */
    public boolean isPriceBelowLowerBand(double currentPrice) {
        if (lowerBand.isEmpty()) {
            return false;
        }

        double lastLowerBand = lowerBand.get(lowerBand.size() - 1);
        return currentPrice < lastLowerBand;
    }

    /**
     * 現在価格がバンド内にあるかを判定
     *
     * @param currentPrice 現在価格
     * @return バンド内にある場合true
     */
    public boolean isPriceInEnvelope(double currentPrice) {
        // Both bounds are inclusive, so a price exactly on either band counts as inside.
        if (upperBand.isEmpty() || lowerBand.isEmpty()) {
            return false;
        }

        double lastUpperBand = upperBand.get(upperBand.size() - 1);
        double lastLowerBand = lowerBand.get(lowerBand.size() - 1);

        return currentPrice >= lastLowerBand && currentPrice <= lastUpperBand;
    }

    /**
     * 最新の上側バンド値を取得
     *
     * @return 最新の上側バンド値
     */
    public double getCurrentUpperBand() {
        // Returns 0.0 when nothing has been calculated, which looks the same as a real zero band.
        return upperBand.isEmpty() ? 0.0 : upperBand.get(upperBand.size() - 1);
    }

    /**
     * 最新の下側バンド値を取得
     *
     * @return 最新の下側バンド値
     */
    public double getCurrentLowerBand() {
        return lowerBand.isEmpty() ? 0.0 : lowerBand.get(lowerBand.size() - 1);
    }

    /**
     * 最新の中央線値を取得
     *
     * @return 最新の中央線値
     */
    public double getCurrentMiddleLine() {
        return middleLine.isEmpty() ? 0.0 : middleLine.get(middleLine.size() - 1);
    }

    /**
     * 価格から上側バンドまでの距離を計算
     *
     * @param currentPrice 現在価格
     * @return 上側バンドまでの距離
     */
    public double getDistanceFromUpperBand(double currentPrice) {
        // Positive while price is below the upper band: an upper band of 110 and a price of 105
        // give 5. With no data the band reads 0.0, so the result is -currentPrice.
        double upperBandValue = getCurrentUpperBand();
        return upperBandValue - currentPrice;
    }

    /**
     * 価格から下側バンドまでの距離を計算
     *
     * @param currentPrice 現在価格
     * @return 下側バンドまでの距離
     */
    public double getDistanceFromLowerBand(double currentPrice) {
        double lowerBandValue = getCurrentLowerBand();
        return currentPrice - lowerBandValue;
    }

    /**
     * バンドの幅を計算（上側バンドと下側バンドの差）
     *
     * @return バンドの幅
     */
    public double getEnvelopeWidth() {
        // With a fixed percentage this equals 2 * percentage * the current average, for example 20
        // for an average of 100 at 0.1.
        return getCurrentUpperBand() - getCurrentLowerBand();
    }

    @Override
    public String toString() {
        // The percentage is printed as a percent with one decimal and the bands with five
        // decimals, for example "Envelopes(20, 10.0%) - Upper: 110.00000, Lower: 90.00000".
        return String.format("Envelopes(%d, %.1f%%) - Upper: %.5f, Lower: %.5f",
                period, percentage * 100, getCurrentUpperBand(), getCurrentLowerBand());
    }
}
