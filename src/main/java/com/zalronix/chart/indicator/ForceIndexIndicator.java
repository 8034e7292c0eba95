/*
 * Measures buying and selling pressure by multiplying each close-to-close price change by that
 * candle's volume. The result is smoothed with an exponential moving average and drawn as bars and
 * a line in a panel at the bottom of the canvas. calculate builds rawForceValues, one per candle
 * after the first, and then values, one per candle from index period onward. Every lookup converts
 * a candle index to these lists by subtracting 1 or period. The signal helpers read only the tail
 * of values, so they reflect the last calculate call.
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
 * Force Index（力指数）- 価格変化と出来高を組み合わせた勢いを測定するオシレーター型インジケーター
 * 主要な仕様：
 * - 下部パネルに表示（0ラインを中心とした表示）
 * - 0ライン以上：強い上昇圧力
 * - 0ライン以下：強い下降圧力
 * - 大きな正の値：強い買い圧力
 * - 大きな負の値：強い売り圧力
 * - 0ラインクロスはトレンド変化のシグナルとされる
 */
public class ForceIndexIndicator extends Indicator {

    // Force Indexの計算用パラメータ
    private int period = 13;  // 計算期間（通常2または13）

    // 描画設定
    private Color forceIndexColor = Color.ORANGE;    // Force Indexライン色
    private Color zeroLineColor = Color.GRAY;        // 0ライン色

    // データ保持用配列
    private List<Double> values = new ArrayList<>();      // Force Index値
    /**
     * rawForceValues[k] belongs to candle k + 1, because candle 0 has no previous close. values[m]
     * belongs to candle m + period.
     */
    private List<Double> rawForceValues = new ArrayList<>(); // 生のForce値（価格変化×出来高）

    /**
     * デフォルトコンストラクタ 期間13でForce Indexを作成
     */
    public ForceIndexIndicator() {
        // With the default period of 13 the short name is "FI(13)".
        super("FI", "Force Index", IndicatorType.SUB_WINDOW);
        this.shortName = "FI(" + period + ")";
    }

    /**
     * 期間指定コンストラクタ
     *
     * @param period 計算期間（通常2または13）
     */
    public ForceIndexIndicator(int period) {
        // Delegates to the default constructor for name and type, then overwrites period and the
        // short name. The period is stored without the positive check that setPeriod applies.
        this();
        this.period = period;
        this.shortName = "FI(" + period + ")";
    }

    @Override
    public void calculate(List<CandleData> candleData) {
        // 結果をクリア
        values.clear();
        rawForceValues.clear();

        // 最小値・最大値をリセット
        minValue = Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;

        // Fewer than two candles give no price change at all.
        if (candleData == null || candleData.size() < 2) {
            calculated = false;
            return;
        }

        // 1. 生のForce値を計算（価格変化 × 出来高）
        // Force Index = (現在の終値 - 前日の終値) × 出来高
        for (int i = 1; i < candleData.size(); i++) {
            CandleData current = candleData.get(i);
            CandleData previous = candleData.get(i - 1);

            double priceChange = current.getClose() - previous.getClose();
            // A close rising from 100 to 102 on volume 5000 gives a raw force of 10000. A fall of
            // the same size gives -10000.
            double rawForce = priceChange * current.getVolume();
            rawForceValues.add(rawForce);
        }

        // データ不足の場合は未計算とする
        if (rawForceValues.size() < period) {
            calculated = false;
            return;
        }

        // 2. Force Indexにパラメータ期間のEMAを適用
        List<Double> emaValues = calculateEMAFromValues(rawForceValues, period);
        values.addAll(emaValues);

        // 最小値・最大値を更新
        for (double value : values) {
            if (value < minValue) {
                minValue = value;
            }
            if (value > maxValue) {
                maxValue = value;
            }
        }

        calculated = true;
    }

    /**
     * 値のリストからEMAを計算
     */
    private List<Double> calculateEMAFromValues(List<Double> inputValues, int period) {
        // Returns an empty list when the input is shorter than period. Otherwise the output has
        // input size - period + 1 entries, and index 0 is the seed average.
        List<Double> emaValues = new ArrayList<>();

        if (inputValues.size() < period) {
            return emaValues;
        }

        // For period 13 the newest value gets a weight of 2/14 ≈ 0.143 and the previous EMA gets
        // 0.857.
        double multiplier = 2.0 / (period + 1.0);
        double ema = 0.0;

        // 初期値として最初のperiod個の値の単純平均を使用
        for (int i = 0; i < period; i++) {
            ema += inputValues.get(i);
        }
        ema /= period;
        emaValues.add(ema);

        // 以降の値を指数平滑法で計算
        for (int i = period; i < inputValues.size(); i++) {
            ema = (inputValues.get(i) * multiplier) + (ema * (1.0 - multiplier));
            emaValues.add(ema);
        }

        return emaValues;
    }

    @Override
    public void draw(GraphicsContext gc, double width, double height,
            int startIndex, int endIndex, double candleWidth,
            List<CandleData> candleData, double minPrice, double maxPrice) {

        // Skips drawing when the indicator is hidden or nothing has been calculated. The main
        // chart's minPrice and maxPrice are not passed on, because the panel scales to its own
        // values.
        if (values.isEmpty() || !visible) {
            return;
        }

        // Force Indexはサブウィンドウに表示
        drawSubWindow(gc, width, height, startIndex, endIndex, candleWidth, candleData);
    }

    /**
     * サブウィンドウにForce Indexを描画
     */
    private void drawSubWindow(GraphicsContext gc, double width, double totalHeight,
            int startIndex, int endIndex, double candleWidth,
            List<CandleData> candleData) {

        // サブウィンドウの領域を仮定（下部100ピクセル）
        double subWindowHeight = 100;
        // The panel covers the bottom 100 pixels of the given height; with a height of 500 it
        // spans y 400 to 500.
        double subWindowY = totalHeight - subWindowHeight;

        // The save here and the matching restore on both exits keep the fills, strokes, line
        // widths and font set here from carrying over to later drawing on the shared context.
        gc.save();

        // サブウィンドウの背景を描画
        gc.setFill(Color.rgb(20, 20, 20, 0.8));
        gc.fillRect(0, subWindowY, width, subWindowHeight);

        // サブウィンドウの境界線
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1); // 太さ1
        gc.strokeRect(0, subWindowY, width, subWindowHeight);

        // 表示範囲内の最小値・最大値を求める
        double indicatorMinValue = Double.MAX_VALUE;
        double indicatorMaxValue = -Double.MAX_VALUE;

        // This equals period, because values[m] belongs to candle m + period. With period 13 the
        // first drawable candle is index 13.
        int dataOffset = 1 + period - 1;
        // The min and max of the visible window alone set the panel scale, so the visible bars and
        // line use the full panel height.
        for (int i = startIndex; i <= endIndex && i < candleData.size(); i++) {
            int indicatorIndex = i - dataOffset;
            if (indicatorIndex >= 0 && indicatorIndex < values.size()) {
                double value = values.get(indicatorIndex);
                if (value < indicatorMinValue) {
                    indicatorMinValue = value;
                }
                if (value > indicatorMaxValue) {
                    indicatorMaxValue = value;
                }
            }
        }

        // No visible candle has a value, for example when only the first period candles are on
        // screen, so nothing more is drawn.
        if (indicatorMinValue == Double.MAX_VALUE || indicatorMaxValue == -Double.MAX_VALUE) {
            gc.restore();
            return;
        }

        // 値の範囲を計算（ゼロ除算を防ぐ）
        double valueRange = indicatorMaxValue - indicatorMinValue;
        // A single value or a flat run makes the range zero. Using 1 avoids division by zero and
        // places every value at the bottom of the panel.
        if (valueRange == 0) {
            valueRange = 1;
        }

        // 0ラインを描画（Force Indexは0を基準とした指標）
        if (indicatorMinValue <= 0 && indicatorMaxValue >= 0) {
            double zeroY = subWindowY + subWindowHeight * (1 - (0 - indicatorMinValue) / valueRange);
            gc.setStroke(zeroLineColor);
            gc.setLineWidth(0.5);
            gc.strokeLine(0, zeroY, width, zeroY);
        }

        // ヒストグラム風のバーを描画
        double baseValue = Math.max(indicatorMinValue, Math.min(0, indicatorMaxValue));
        double zeroY = subWindowY + subWindowHeight * (1 - (baseValue - indicatorMinValue) / valueRange);
        for (int i = startIndex; i <= endIndex && i < candleData.size(); i++) {
            int indicatorIndex = i - dataOffset;
            if (indicatorIndex >= 0 && indicatorIndex < values.size()) {
                double value = values.get(indicatorIndex);

                // Each bar is inset by 10% of the slot width and takes 80% of it, leaving a gap
                // between neighbours.
                double x = (i - startIndex) * candleWidth + candleWidth * 0.1;
                double valueY = subWindowY + subWindowHeight * (1 - (value - indicatorMinValue) / valueRange);

                // 正負で色を変える
                if (value >= 0) {
                    gc.setFill(Color.LIME); // 正の値は緑
                } else {
                    gc.setFill(Color.RED); // 負の値は赤
                }

                double barWidth = candleWidth * 0.8;
                double barHeight = Math.abs(valueY - zeroY);

                // Taking the smaller y as the top works for both signs, because positive values
                // lie above the base line and negative ones below it.
                gc.fillRect(x, Math.min(valueY, zeroY), barWidth, barHeight);

                // バーの境界線
                gc.setStroke(Color.BLACK);
                gc.setLineWidth(0.5);
                gc.strokeRect(x, Math.min(valueY, zeroY), barWidth, barHeight);
            }
        }

        // Force Indexラインを描画
        gc.setStroke(forceIndexColor);
        gc.setLineWidth(1.5);

        // A value of -1 marks that no point has been plotted yet, so the first visible value
        // starts the line without a segment.
        double lastX = -1, lastY = -1;

        for (int i = startIndex; i <= endIndex && i < candleData.size(); i++) {
            int indicatorIndex = i - dataOffset;
            if (indicatorIndex >= 0 && indicatorIndex < values.size()) {
                double value = values.get(indicatorIndex);

                double x = (i - startIndex) * candleWidth + candleWidth / 2;
                double y = subWindowY + subWindowHeight * (1 - (value - indicatorMinValue) / valueRange);

                if (lastX >= 0 && lastY >= 0) {
                    gc.strokeLine(lastX, lastY, x, y);
                }

                lastX = x;
                lastY = y;
            }
        }

        // サブウィンドウのタイトル
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.fillText("Force Index (" + period + ")", 5, subWindowY + 15);

        // 現在値を表示
        if (!values.isEmpty()) {
            double currentValue = values.get(values.size() - 1);
            gc.setFill(forceIndexColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%.0f", currentValue), 130, subWindowY + 15);
        }

        gc.restore();
    }

    @Override
    public String getValueAt(int index) {
        // Force Indexの開始インデックスを考慮
        int indicatorIndex = index - (1 + period - 1);
        if (indicatorIndex >= 0 && indicatorIndex < values.size()) {
            double value = values.get(indicatorIndex);
            return formatValue(value);
        }
        return "N/A";
    }

    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        int indicatorIndex = index - (1 + period - 1);
        if (indicatorIndex >= 0 && indicatorIndex < values.size()) {
            allValues.put("Force Index", formatValue(values.get(indicatorIndex)));
        } else {
            allValues.put("Force Index", "N/A");
        }

        // 生のForce値も表示
        int rawIndex = index - 1;
        if (rawIndex >= 0 && rawIndex < rawForceValues.size()) {
            allValues.put("Raw Force", formatValue(rawForceValues.get(rawIndex)));
        }

        return allValues;
    }

    @Override
    public Indicator createCopy() {
        // The constructor sets period and the short name, and the remaining display fields are
        // copied directly. Computed values stay empty until calculate runs on the copy.
        ForceIndexIndicator copy = new ForceIndexIndicator(this.period);
        copy.forceIndexColor = this.forceIndexColor;
        copy.zeroLineColor = this.zeroLineColor;
        copy.visible = this.visible;
        copy.showInMainWindow = this.showInMainWindow;
        copy.subWindowHeight = this.subWindowHeight;
        copy.precision = this.precision;
        return copy;
    }

    /**
     * 設定を適用
     */
    @Override
    public void applySettings(Map<String, Object> settings) {
        // Colors are accepted as Color objects or as strings parsed by Color.web. Parse failures
        // and malformed periods are ignored without notice. Clearing calculated at the end does
        // not empty values unless setPeriod actually changed the period.
        if (settings.containsKey("period")) {
            Object periodValue = settings.get("period");
            if (periodValue instanceof Integer) {
                setPeriod((Integer) periodValue);
            } else if (periodValue instanceof String) {
                try {
                    setPeriod(Integer.parseInt((String) periodValue));
                } catch (NumberFormatException e) {
                    // 無効な値の場合は無視
                }
            }
        }
        if (settings.containsKey("forceIndexColor")) {
            Object colorValue = settings.get("forceIndexColor");
            if (colorValue instanceof Color) {
                setForceIndexColor((Color) colorValue);
            } else if (colorValue instanceof String) {
                try {
                    setForceIndexColor(Color.web((String) colorValue));
                } catch (Exception e) {
                    // 無効な値の場合は無視
                }
            }
        }
        if (settings.containsKey("zeroLineColor")) {
            Object colorValue = settings.get("zeroLineColor");
            if (colorValue instanceof Color) {
                setZeroLineColor((Color) colorValue);
            } else if (colorValue instanceof String) {
                try {
                    setZeroLineColor(Color.web((String) colorValue));
                } catch (Exception e) {
                    // 無効な値の場合は無視
                }
            }
        }

        // 設定変更後は再計算が必要
        this.calculated = false;
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        // Colors are stored as Color.toString text, which applySettings turns back into colors
        // through Color.web.
        settings.put("forceIndexColor", forceIndexColor.toString());
        settings.put("zeroLineColor", zeroLineColor.toString());
        settings.put("visible", visible);
        settings.put("subWindowHeight", subWindowHeight);
        return settings;
    }

    @Override
    public boolean requiresVolumeData() {
        return true;  // Force Indexは出来高データが必要
    }

    @Override
    public int getRequiredHistorySize() {
        // One extra candle is needed because the first raw force needs a previous close, so period
        // 13 needs 14 candles.
        return period + 1;  // 期間指定分 + 前日の比較用
    }

    // ========== Force Index特有のメソッド群 ==========
    /**
     * 現在のForce Index値が正（強い買い圧力）かどうかを判定
     *
     * @return 正の値ならtrue
     */
    public boolean isBullish() {
        // A value of exactly zero counts as neither bullish here nor bearish in isBearish. With no
        // values both methods return false.
        if (values.isEmpty()) {
            return false;
        }
        double currentValue = values.get(values.size() - 1);
        return currentValue > 0;
    }

    /**
     * 現在のForce Index値が負（強い売り圧力）かどうかを判定
     *
     * @return 負の値ならtrue
     */
    public boolean isBearish() {
        if (values.isEmpty()) {
            return false;
        }
        double currentValue = values.get(values.size() - 1);
        return currentValue < 0;
    }

    /**
     * Force Indexが上昇トレンドかどうかを判定
     *
     * @return 前回値より大きければtrue
     */
    public boolean isIncreasing() {
        // Compares only the last two smoothed values, so a flat step returns false here and in
        // isDecreasing.
        if (values.size() < 2) {
            return false;
        }

        double current = values.get(values.size() - 1);
        double previous = values.get(values.size() - 2);
        return current > previous;
    }

    /**
     * Force Indexが下降トレンドかどうかを判定
     *
     * @return 前回値より小さければtrue
     */
    public boolean isDecreasing() {
        if (values.size() < 2) {
            return false;
        }

        double current = values.get(values.size() - 1);
        double previous = values.get(values.size() - 2);
        return current < previous;
    }

    /**
     * ダイバージェンスの簡易判定 （価格が上昇しているがForce Indexが下降）
     *
     * @param candleData ローソク足データ
     * @return ダイバージェンスが発生している場合true
     */
    public boolean isDivergence(List<CandleData> candleData) {
        // Looks five steps back in both series: values at lastIndex - 5, and the close at size -
        // 6, which is five candles before the last. Only the bearish case is detected; price
        // falling while the index rises returns false.
        if (values.size() < 10 || candleData.size() < 10) {
            return false;
        }

        int lastIndex = values.size() - 1;
        double currentIndicator = values.get(lastIndex);
        double previousIndicator = values.get(lastIndex - 5);

        double currentPrice = candleData.get(candleData.size() - 1).getClose();
        double previousPrice = candleData.get(candleData.size() - 6).getClose();

        // 弱気のダイバージェンス：価格上昇、Force Index下降
        return currentPrice > previousPrice && currentIndicator < previousIndicator;
    }

    /**
     * 現在のForce Index値を取得
     *
     * @return 最新のForce Index値、データがない場合はNaN
     */
    public double getCurrentValue() {
        // Returns NaN rather than 0 to mean no data, because zero is a meaningful reading for this
        // indicator.
        if (values.isEmpty()) {
            return Double.NaN;
        }
        return values.get(values.size() - 1);
    }

    // Getters and Setters
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        // Ignores non-positive and unchanged periods. A real change clears both result lists and
        // the calculated flag, so values computed with the old period cannot be read.
        if (period > 0 && period != this.period) {
            this.period = period;
            this.shortName = "FI(" + period + ")";
            this.values.clear();
            this.rawForceValues.clear();
            this.calculated = false;
        }
    }

    public Color getForceIndexColor() {
        return forceIndexColor;
    }

    public void setForceIndexColor(Color color) {
        // Null is ignored, so the stored color is never replaced by null.
        if (color != null) {
            this.forceIndexColor = color;
        }
    }

    public Color getZeroLineColor() {
        return zeroLineColor;
    }

    public void setZeroLineColor(Color color) {
        if (color != null) {
            this.zeroLineColor = color;
        }
    }

    public List<Double> getValues() {
        // Returns a copy, so callers cannot change the stored series.
        return new ArrayList<>(values);
    }

    public List<Double> getRawForceValues() {
        return new ArrayList<>(rawForceValues);
    }

    public boolean hasValidValues() {
        // Returns false after applySettings even if values still holds the previous series,
        // because applySettings clears the flag.
        return !values.isEmpty() && calculated;
    }

    @Override
    public String toString() {
        return "Force Index(" + period + ")";
    }
}
