/*
 * Computes a volatility ratio for each candle from the longPeriod-th onward and draws it as a line
 * in its own panel; the ratio is the average true range over the last shortPeriod candles divided
 * by the average over the last longPeriod candles. calculate fills the values list, and the
 * drawing, query and signal methods read that list afterward, so calculate must run on the current
 * candles before they give results. values[k] belongs to candle k + longPeriod - 1. The panel draw
 * picks a padded vertical range, then draws reference levels at the neutral level, 1.5 and 0.7,
 * then the ratio line, then a title with the latest value. Changing either period through its
 * setter or applySettings empties values and invalidates the indicator.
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
 * Volatility Ratio 지표
 *
 * 변동성 비율을 계산하는 기술적 분석 지표입니다.
 * VR < 0.7은 저변동성, VR > 1.3은 고변동성으로 판단합니다.
 *
 * 계산 공식:
 * VR = N일 변동성 / M일 변동성 (기본 10일/30일)
 */
public class VolatilityRatioIndicator extends Indicator {

    private int shortPeriod = 10;      // 단기 기간 (기본 10)
    private int longPeriod = 30;       // 장기 기간 (기본 30)
    private Color vrColor = Color.ORANGE;
    /**
     * Only moves the middle reference line and its label; the signal methods use their own fixed
     * thresholds.
     */
    private double neutralLevel = 1.0; // 중립 레벨

    // 변동성 비율 계산된 값들
    private List<Double> values = new ArrayList<>();

    /**
     * Starts the stored range at 0 to 3, and calculate restores that range on each run, so the
     * panel's scale covers at least that span even when every ratio sits near 1.
     */
    public VolatilityRatioIndicator() {
        super("VR", "Volatility Ratio", IndicatorType.SUB_WINDOW);
        this.minValue = 0.0;
        this.maxValue = 3.0;
    }

    /**
     * Assigns both periods directly, so the checks in setShortPeriod and setLongPeriod are not
     * applied here.
     */
    public VolatilityRatioIndicator(int shortPeriod, int longPeriod) {
        this();
        this.shortPeriod = shortPeriod;
        this.longPeriod = longPeriod;
    }

    @Override
    public void calculate(List<CandleData> candles) {
        // Clearing first and restoring the 0 to 3 base range keeps results from an earlier candle
        // list out of this run's values and scale.
        values.clear();
        this.minValue = 0.0;
        this.maxValue = 3.0;

        // Fewer candles than longPeriod yields no values at all, and calculated is reset to
        // false.
        if (candles.size() < longPeriod) {
            calculated = false;
            return;
        }

        // Starts at the first candle whose long window fits, so values[k] belongs to candle k +
        // longPeriod - 1; with 100 candles and longPeriod 30 this gives 71 values, and value 0 is
        // candle 29.
        for (int i = longPeriod - 1; i < candles.size(); i++) {
            double shortVolatility = calculateVolatility(candles, i, shortPeriod);
            double longVolatility = calculateVolatility(candles, i, longPeriod);

            double volatilityRatio;
            // A zero long average means every true range in that window is zero; the ratio is
            // reported as 1.0 instead of dividing by zero.
            if (longVolatility == 0) {
                volatilityRatio = 1.0;
            } else {
                // Example: an average true range of 2.0 over the short window and 1.6 over the
                // long one gives 1.25.
                volatilityRatio = shortVolatility / longVolatility;
            }

            values.add(volatilityRatio);

            // 최소/최대값 업데이트
            if (volatilityRatio < minValue) {
                // True ranges are never negative, so no ratio falls below 0 and minValue stays 0;
                // only maxValue grows, for example to 4.2 when a ratio of 4.2 appears.
                minValue = volatilityRatio;
            }
            if (volatilityRatio > maxValue) {
                maxValue = volatilityRatio;
            }
        }

        // calculated and lastCalculation are set only after a full pass; the early return above
        // leaves lastCalculation as it was.
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }

    /**
     * 변동성 계산 (ATR 방식)
     */
    private double calculateVolatility(List<CandleData> candles, int endIndex, int period) {
        // Returns 0 only when the window would start before candle 0.
        if (endIndex < period - 1) {
            return 0.0;
        }

        double sum = 0.0;
        int count = 0;

        // Candle 0 is skipped because it has no previous close, so at endIndex 29 with period 30
        // the long average uses 29 ranges, not 30.
        for (int i = endIndex - period + 1; i <= endIndex; i++) {
            if (i > 0) { // 전날 데이터가 필요
                CandleData current = candles.get(i);
                CandleData previous = candles.get(i - 1);

                // True Range 계산
                double trueRange = Math.max(
                    current.getHigh() - current.getLow(),
                    Math.max(
                        Math.abs(current.getHigh() - previous.getClose()),
                        Math.abs(current.getLow() - previous.getClose())
                    )
                );

                // Example: high 12, low 10 and previous close 9 give max(2, 3, 1) = 3, so a gap
                // from the prior close counts toward the range.
                sum += trueRange;
                count++;
            }
        }

        // Divides by the number of ranges actually summed, not by period, so the skipped candle 0
        // does not pull the average down; with no ranges counted it yields 0.
        return count > 0 ? sum / count : 0.0;
    }

    /**
     * Drawing on the main price pane does nothing; the panel is drawn by the overload below.
     */
    @Override
    public void draw(GraphicsContext gc, double paneWidth, double paneHeight,
                     int startIndex, int endIndex, double candleWidth,
                     List<CandleData> candles, double chartWidth, double chartHeight) {
        // 메인 차트에 그리지 않음
    }

    /**
     * Paints the band that starts at vrAreaTop and is vrAreaHeight pixels tall: background and
     * border first, then reference lines, the ratio line and the title, each painted over the
     * earlier ones.
     */
    public void draw(GraphicsContext gc, double x, double y, double width, double height,
                     double chartWidth, double vrAreaTop, double vrAreaHeight,
                     List<CandleData> candles, int startIndex, int endIndex) {
        // Returns before touching the canvas when calculate produced nothing, so a too-short
        // candle list leaves the band unpainted.
        if (values.isEmpty() || candles.isEmpty()) {
            return;
        }

        // 배경 설정
        gc.setFill(Color.rgb(20, 20, 20));
        gc.fillRect(0, vrAreaTop, chartWidth, vrAreaHeight);

        // 테두리
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, vrAreaTop, chartWidth, vrAreaHeight);

        // 가시 영역의 최대/최소값 계산
        double visibleMinValue = minValue;
        // The scale starts from the full calculated range and the loop can only widen it.
        double visibleMaxValue = maxValue;

        // Uses the same offset as calculate: slot i shows candle startIndex + i, whose value sits
        // longPeriod - 1 positions earlier in values, and candles before the first full window are
        // skipped.
        int valueOffset = longPeriod - 1;
        for (int i = 0; i < candles.size(); i++) {
            int candleIdx = startIndex + i;
            int valueIdx = candleIdx - valueOffset;

            if (valueIdx >= 0 && valueIdx < values.size()) {
                double value = values.get(valueIdx);
                if (value < visibleMinValue) visibleMinValue = value;
                if (value > visibleMaxValue) visibleMaxValue = value;
            }
        }

        // Pads the range by 10% of its span on each side, with the bottom clamped at 0; the base
        // range 0 to 3 becomes 0 to 3.3.
        double padding = (visibleMaxValue - visibleMinValue) * 0.1;
        visibleMinValue = Math.max(0, visibleMinValue - padding);
        visibleMaxValue = visibleMaxValue + padding;

        double valueRange = visibleMaxValue - visibleMinValue;
        // Keeps the later divisions by valueRange from dividing by zero.
        if (valueRange == 0) valueRange = 1;

        // 기준선 그리기
        drawReferenceLines(gc, chartWidth, vrAreaTop, vrAreaHeight,
                          visibleMinValue, valueRange);

        // VR 라인 그리기
        drawVRLine(gc, chartWidth, vrAreaTop, vrAreaHeight,
                  candles, startIndex, visibleMinValue, valueRange);

        // 제목과 현재값 표시
        drawTitle(gc, vrAreaTop);
    }

    /**
     * 기준선 그리기 (중립선, 고/저변동성 구간)
     */
    private void drawReferenceLines(GraphicsContext gc, double width, double y, double height,
                                   double minValue, double valueRange) {
        gc.setStroke(Color.rgb(80, 80, 80));
        gc.setLineWidth(0.5);

        // 중립선 (neutralLevel)
        if (neutralLevel >= minValue && neutralLevel <= minValue + valueRange) {
            // Maps a value to a y inside the band, with higher values nearer the top; with min 0,
            // range 3.3 and height 100, level 1.0 lands about 69.7 pixels below the band's top.
            double neutralY = y + height * (1.0 - (neutralLevel - minValue) / valueRange);
            gc.strokeLine(0, neutralY, width, neutralY);

            // 레이블
            gc.setFill(Color.rgb(160, 160, 160));
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
            // The label shows neutralLevel, where the line is drawn.
            gc.fillText(String.valueOf(neutralLevel), 2, neutralY + 5);
        }

        // 고변동성 구간 (VR = 1.5)
        double highLevel = 1.5;
        // A level is drawn only when it falls inside the padded range, so no reference line is
        // drawn outside the band.
        if (highLevel >= minValue && highLevel <= minValue + valueRange) {
            double highY = y + height * (1.0 - (highLevel - minValue) / valueRange);
            gc.strokeLine(0, highY, width, highY);

            gc.setFill(Color.rgb(160, 160, 160));
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
            // This label sits 2 pixels above its line, while the 0.7 label sits 12 pixels below
            // its line and the neutral label 5 pixels below.
            gc.fillText("1.5", 2, highY - 2);
        }

        // 저변동성 구간 (VR = 0.7)
        double lowLevel = 0.7;
        if (lowLevel >= minValue && lowLevel <= minValue + valueRange) {
            double lowY = y + height * (1.0 - (lowLevel - minValue) / valueRange);
            gc.strokeLine(0, lowY, width, lowY);

            gc.setFill(Color.rgb(160, 160, 160));
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
            gc.fillText("0.7", 2, lowY + 12);
        }
    }

    /**
     * VR 라인 그리기
     */
    private void drawVRLine(GraphicsContext gc, double width, double y, double height,
                           List<CandleData> candles, int startIndex, double minValue, double valueRange) {
        if (values.isEmpty()) {
            return;
        }

        gc.setStroke(vrColor);
        gc.setLineWidth(1.5);

        // Splits the width evenly over the candles passed in and centres each point in its slot;
        // with width 600 and 120 candles, slot i centres at 5i + 2.5.
        double candleWidth = width / candles.size();
        double previousX = 0;
        double previousY = 0;
        // firstPoint keeps a segment from being drawn from (0,0) to the first point, and it stays
        // true when no slot has a value, which also suppresses the end marker.
        boolean firstPoint = true;

        int valueOffset = longPeriod - 1;

        for (int i = 0; i < candles.size(); i++) {
            int candleIdx = startIndex + i;
            int valueIdx = candleIdx - valueOffset;

            if (valueIdx >= 0 && valueIdx < values.size()) {
                double value = values.get(valueIdx);

                double currentX = (i * candleWidth) + (candleWidth / 2);
                double currentY = y + height * (1.0 - (value - minValue) / valueRange);

                if (!firstPoint) {
                    gc.strokeLine(previousX, previousY, currentX, currentY);
                }

                previousX = currentX;
                previousY = currentY;
                firstPoint = false;
            }
        }

        // 마지막 포인트 표시
        if (!firstPoint) {
            // The marker is placed at the last drawn point of the line.
            gc.setFill(vrColor);
            gc.fillOval(previousX - 2, previousY - 2, 4, 4);
        }
    }

    /**
     * 제목과 현재값 표시
     */
    private void drawTitle(GraphicsContext gc, double y) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        // The title and the value share baseline y + 15; the value is placed at a fixed x of 100
        // and shows the latest calculated ratio, not the last visible one.
        gc.fillText("VR (" + shortPeriod + "," + longPeriod + ")", 5, y + 15);

        // 현재값 표시
        if (!values.isEmpty()) {
            double currentValue = values.get(values.size() - 1);

            gc.setFill(vrColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%.3f", currentValue), 100, y + 15);
        }
    }

    /**
     * 고변동성 구간 감지
     */
    public boolean isHighVolatility() {
        if (values.isEmpty()) {
            return false;
        }

        double currentValue = values.get(values.size() - 1);
        // A ratio of 1.4 counts as high here even though it lies below the panel's 1.5 reference
        // line.
        return currentValue > 1.3; // VR > 1.3이면 고변동성
    }

    /**
     * 저변동성 구간 감지
     */
    public boolean isLowVolatility() {
        if (values.isEmpty()) {
            return false;
        }

        double currentValue = values.get(values.size() - 1);
        // The comparison is strict, so a ratio of exactly 0.7 is not reported as low.
        return currentValue < 0.7; // VR < 0.7이면 저변동성
    }

    /**
     * 변동성 증가 추세 감지
     */
    public boolean isVolatilityIncreasing() {
        // Compares only the last two ratios; an equal pair is neither increasing nor decreasing.
        if (values.size() < 2) {
            return false;
        }

        double current = values.get(values.size() - 1);
        double previous = values.get(values.size() - 2);

        return current > previous;
    }

    /**
     * 변동성 감소 추세 감지
     */
    public boolean isVolatilityDecreasing() {
        if (values.size() < 2) {
            return false;
        }

        double current = values.get(values.size() - 1);
        double previous = values.get(values.size() - 2);

        return current < previous;
    }

    /**
     * 변동성 돌파 감지 (저→고 변동성)
     */
    public boolean isVolatilityBreakout() {
        // Returns false with fewer than three ratios; previous 0.9 with current 1.6 is a breakout,
        // while previous 1.1 with current 1.6 is not.
        if (values.size() < 3) {
            return false;
        }

        double current = values.get(values.size() - 1);
        double previous = values.get(values.size() - 2);

        // 이전 값은 1.0 이하였는데 현재는 1.5 초과
        return current > 1.5 && previous <= 1.0;
    }

    /**
     * 변동성 압축 감지 (최근 5개 값이 모두 0.8 이하)
     */
    public boolean isVolatilityCompression() {
        if (values.size() < 5) {
            return false;
        }

        // 최근 5개 값이 모두 낮은 수준
        for (int i = values.size() - 5; i < values.size(); i++) {
            // A ratio of exactly 0.8 still counts as compressed; any one of the last five above it
            // ends the check with false.
            if (values.get(i) > 0.8) {
                return false;
            }
        }

        return true;
    }

    /**
     * 현재 VR 값 반환
     */
    public double getCurrentValue() {
        // 0.0 is also a real ratio, reached when every short-window true range is zero.
        return values.isEmpty() ? 0.0 : values.get(values.size() - 1);
    }

    @Override
    public String getValueAt(int index) {
        // With longPeriod 30, candle 29 reads value 0 and candles 0 to 28 give N/A.
        int valueIndex = index - (longPeriod - 1);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            return formatValue(values.get(valueIndex));
        }
        return "N/A";
    }

    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        allValues.put("VR", getValueAt(index));
        return allValues;
    }

    @Override
    public Indicator createCopy() {
        // The copy gets the settings only: its values list starts empty, so it needs its own
        // calculate call before it draws or reports values.
        VolatilityRatioIndicator copy = new VolatilityRatioIndicator(shortPeriod, longPeriod);
        copy.vrColor = this.vrColor;
        copy.neutralLevel = this.neutralLevel;
        copy.visible = this.visible;
        copy.precision = this.precision;
        return copy;
    }

    @Override
    public void applySettings(Map<String, Object> settings) {
        // shortPeriod is applied before and again after longPeriod, because each setter checks
        // against the other's current value; this lets both be raised or lowered at once.
        if (settings.containsKey("shortPeriod")) {
            Object periodValue = settings.get("shortPeriod");
            // A period is taken only as an Integer, and the setter may still reject it, which
            // keeps the old period.
            if (periodValue instanceof Integer) {
                setShortPeriod((Integer) periodValue);
            }
        }

        if (settings.containsKey("longPeriod")) {
            Object periodValue = settings.get("longPeriod");
            if (periodValue instanceof Integer) {
                setLongPeriod((Integer) periodValue);
            }
        }

        if (settings.containsKey("shortPeriod")) {
            Object periodValue = settings.get("shortPeriod");
            if (periodValue instanceof Integer) {
                setShortPeriod((Integer) periodValue);
            }
        }

        if (settings.containsKey("neutralLevel")) {
            Object levelValue = settings.get("neutralLevel");
            // Only a Double is taken, so an Integer such as 1 for neutralLevel is ignored.
            if (levelValue instanceof Double) {
                setNeutralLevel((Double) levelValue);
            }
        }

        if (settings.containsKey("color")) {
            Object colorValue = settings.get("color");
            if (colorValue instanceof Color) {
                setVrColor((Color) colorValue);
            }
        }

        if (settings.containsKey("visible")) {
            Object visibleValue = settings.get("visible");
            if (visibleValue instanceof Boolean) {
                setVisible((Boolean) visibleValue);
            }
        }
    }

    @Override
    public Map<String, Object> getSettings() {
        // Uses the same keys that applySettings reads, so passing this map back restores these
        // settings.
        Map<String, Object> settings = new HashMap<>();
        settings.put("shortPeriod", shortPeriod);
        settings.put("longPeriod", longPeriod);
        settings.put("neutralLevel", neutralLevel);
        settings.put("color", vrColor);
        settings.put("visible", visible);
        return settings;
    }

    @Override
    public boolean requiresVolumeData() {
        return false;
    }

    @Override
    public int getRequiredHistorySize() {
        // Matches calculate's threshold, since fewer candles than longPeriod produce no values.
        return longPeriod;
    }

    // Getters and Setters
    public int getShortPeriod() { return shortPeriod; }
    public void setShortPeriod(int shortPeriod) {
        // A value that is not positive or not below longPeriod is ignored without any signal; an
        // accepted change drops the values and calls invalidate so the next calculate rebuilds
        // them.
        if (shortPeriod > 0 && shortPeriod < longPeriod) {
            this.shortPeriod = shortPeriod;
            values.clear();
            invalidate();
        }
    }

    public int getLongPeriod() { return longPeriod; }
    public void setLongPeriod(int longPeriod) {
        // Only has to exceed shortPeriod; an accepted change drops the values, so drawing and the
        // signal methods report nothing until calculate runs again.
        if (longPeriod > shortPeriod) {
            this.longPeriod = longPeriod;
            values.clear();
            invalidate();
        }
    }

    public Color getVrColor() { return vrColor; }
    public void setVrColor(Color vrColor) { this.vrColor = vrColor; }

    public double getNeutralLevel() { return neutralLevel; }
    public void setNeutralLevel(double neutralLevel) { this.neutralLevel = neutralLevel; }

    public double getPreferredHeight() {
        return 100;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter what this indicator draws and
     * reports.
     */
    public List<Double> getValues() { return values; }
}
