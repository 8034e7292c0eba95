/*
 * Computes Williams %R for a candle series and draws it in a separate sub-window. calculate slides
 * a window of period candles over the data and stores one value per complete window, so
 * values.get(k) belongs to candle index k + period - 1. The drawing, lookup and state methods all
 * read that stored list and convert candle indices back with the same period - 1 offset. calculate
 * must run after the data or the period changes, because nothing here recomputes on its own.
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
 * 윌리엄스 %R 지표 (서브창 표시)
 * 
 * 공식:
 * %R = ( 최고가(N기간) - 종가 ) / ( 최고가(N기간) - 최저가(N기간 ) ) * -100
 */
public class WilliamsPercentRangeIndicator extends Indicator {
    
    // 계산 결과 저장
    private List<Double> values = new ArrayList<>();
    /**
     * Window length in candles; the first value appears at candle index period - 1, so 14 gives
     * the first value at index 13.
     */
    private int period = 14;
    /**
     * Level thresholds are used only for drawing and for the isOverbought and isOversold checks,
     * never in calculate, so changing them needs no recalculation.
     */
    private double overboughtLevel = -20.0;
    private double oversoldLevel = -80.0;
    
    public WilliamsPercentRangeIndicator() {
        super("WPR", "Williams %R", IndicatorType.SUB_WINDOW);
        this.minValue = -100.0;
        this.maxValue = 0.0;
    }
    
    /**
     * Assigns the field directly instead of going through setPeriod, so name and shortName keep
     * the values set by the no-argument constructor.
     */
    public WilliamsPercentRangeIndicator(int period) {
        this();
        this.period = period;
    }
    
    @Override
    public void calculate(List<CandleData> candleData) {
        values.clear();
        
        // values has already been cleared, so fewer than period candles leaves the list empty and
        // every later lookup falls back to its empty case; exactly period candles yields one
        // value.
        if (candleData == null || candleData.size() < period) {
            minValue = -100.0;
            maxValue = 0.0;
            calculated = false;
            return;
        }
        
        // Williams %R 계산
        for (int i = period - 1; i < candleData.size(); i++) {
            // Starting from the extreme opposite limits guarantees the first real high and low in
            // the window replace them.
            double highestHigh = -Double.MAX_VALUE;
            double lowestLow = Double.MAX_VALUE;
            
            // 최근 N기간의 최고가, 최저가 구하기
            for (int j = i - period + 1; j <= i; j++) {
                highestHigh = Math.max(highestHigh, candleData.get(j).getHigh());
                lowestLow = Math.min(lowestLow, candleData.get(j).getLow());
            }
            
            // 현재 종가
            double currentClose = candleData.get(i).getClose();
            
            // Williams % R 계산
            double range = highestHigh - lowestLow;
            double wpr;
            
            // When every high and low in the window is equal, the range is zero and dividing would
            // give NaN or infinity, so the midpoint -50 is used instead.
            if (range == 0) {
                wpr = -50.0; // 범위가 0일 경우 중앙값
            } else {
                // Example: highest high 110, lowest low 100, close 104 gives (110 - 104) / 10 *
                // -100 = -60; a close at the high gives 0 and a close at the low gives -100.
                wpr = ((highestHigh - currentClose) / range) * -100.0;
            }
                    
            values.add(wpr);
        }
        
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }
    
    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight,
                    int startIndex, int endIndex, double candleWidth,
                    List<CandleData> candleData, double priceRange, double priceMin) {
        // 메인 차트에서는 그리지 않음 - 서브 윈도우에서만 표시
    }
    
    /**
     * Draws with zero top padding, so the sub-window starts at the top of the given graphics
     * context.
     */
    public void drawSubWindow(GraphicsContext gc, double chartWidth, double subWindowHeight,
                            int startIndex, int endIndex, double candleWidth,
                            List<CandleData> candleData) {
        drawWilliamsRSubWindow(gc, chartWidth, 0, subWindowHeight, candleData, 
                            startIndex, endIndex, candleWidth);
    }
    
    /**
     * Williams %R 서브 윈도우 그리기
     */
    public void drawWilliamsRSubWindow(GraphicsContext gc, double chartWidth, double topPadding,
                                     double subWindowHeight, List<CandleData> candleData,
                                     int startIndex, int endIndex, double candleWidth) {
        
        // Returns before painting anything, including the background, when calculate has produced
        // no values.
        if (values.isEmpty() || candleData.isEmpty()) {
            return;
        }
        
        // 서브 윈도우 배경 (조금 다른 색상으로 구분)
        gc.setFill(Color.rgb(20, 20, 20));
        gc.fillRect(0, topPadding, chartWidth, subWindowHeight);
        
        // 서브 윈도우 테두리
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, topPadding, chartWidth, subWindowHeight);
        
        // 기준선 그리기 (과매수/과매도 구간)
        drawReferenceLines(gc, chartWidth, topPadding, subWindowHeight);
        
        // Williams %R 선 그리기
        drawWilliamsRLine(gc, chartWidth, topPadding, subWindowHeight, 
                        candleData, startIndex, endIndex, candleWidth);
        
        // 지표 이름 및 현재 값 표시
        drawTitle(gc, topPadding);
    }
    
    /**
     * 기준선(과매수, 과매도, 중앙선) 그리기
     */
    private void drawReferenceLines(GraphicsContext gc, double chartWidth, 
                                  double topPadding, double subWindowHeight) {
        
        gc.setStroke(Color.rgb(80, 80, 80));
        gc.setLineWidth(0.5);
        
        // 과매수선 (기본 -20)
        double overboughtY = topPadding + subWindowHeight * (1 - (overboughtLevel + 100) / 100);
        gc.strokeLine(0, overboughtY, chartWidth, overboughtY);
        
        // 과매도선 (기본 -80)
        double oversoldY = topPadding + subWindowHeight * (1 - (oversoldLevel + 100) / 100);
        gc.strokeLine(0, oversoldY, chartWidth, oversoldY);
        
        // 중앙선 (-50)
        double middleY = topPadding + subWindowHeight * 0.5;
        gc.strokeLine(0, middleY, chartWidth, middleY);
        
        // 기준선 레이블
        gc.setFill(Color.rgb(160, 160, 160));
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
        gc.fillText(String.format("%.0f", overboughtLevel), 2, overboughtY - 2);
        gc.fillText(String.format("%.0f", oversoldLevel), 2, oversoldY - 2);
        gc.fillText("-50", 2, middleY - 2);
    }
    
    /**
     * Williams %R 선 그리기
     */
    private void drawWilliamsRLine(GraphicsContext gc, double chartWidth, double topPadding,
                                 double subWindowHeight, List<CandleData> candleData,
                                 int startIndex, int endIndex, double candleWidth) {
        
        if (values.isEmpty()) {
            return;
        }
        
        // Williams %R 선 (주황색)
        gc.setStroke(Color.ORANGE);
        gc.setLineWidth(1.5);
        
        // Williams %R 선 그리기
        double prevX = 0, prevY = 0;
        boolean isFirstPoint = true;
        
        // The upper bound is clipped to the last candle so an endIndex past the data cannot read
        // beyond the list.
        for (int i = startIndex; i <= Math.min(endIndex, candleData.size() - 1); i++) {
            // Candles before index period - 1 have no value and give a negative index, so the
            // check below skips them.
            int valueIndex = i - (period - 1);
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double wprValue = values.get(valueIndex);
                
                // X 좌표 계산
                double x = (i - startIndex) * candleWidth + candleWidth / 2;
                
                // Y 좌표 계산 -100~0 범위를 0~SubWindowHeight로 변환
                double y = topPadding + subWindowHeight * (1 - (wprValue + 100) / 100);
                
                // 선 그리기
                if (!isFirstPoint) {
                    gc.strokeLine(prevX, prevY, x, y);
                }
                
                prevX = x;
                prevY = y;
                isFirstPoint = false;
            }
        }
        
        // 현재 값 표시
        int lastValueIndex = Math.min(endIndex, candleData.size() - 1) - (period - 1);
        if (!values.isEmpty() && lastValueIndex >= 0 && lastValueIndex < values.size()) {
            double currentValue = values.get(lastValueIndex);
            double currentX = (Math.min(endIndex, candleData.size() - 1) - startIndex) * candleWidth + candleWidth / 2;
            double currentY = topPadding + subWindowHeight * (1 - (currentValue + 100) / 100);
            
            // 현재 값 포인트
            gc.setFill(Color.ORANGE);
            gc.fillOval(currentX - 2, currentY - 2, 4, 4);
        }
    }
    
    /**
     * 타이틀 및 현재 값 표시
     */
    private void drawTitle(GraphicsContext gc, double topPadding) {
        // 지표 이름
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        String titleText = "Williams %R (" + period + ")";
        gc.fillText(titleText, 5, topPadding + 15);
        
        // 현재 값
        if (!values.isEmpty()) {
            // Shows the latest value of the whole series, independent of the visible range drawn
            // by the line.
            double currentValue = values.get(values.size() - 1);
            gc.setFill(Color.ORANGE);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%.2f", currentValue), 120, topPadding + 15);
        }
    }
    
    @Override
    public String getValueAt(int index) {
        // Williams %R 값이 계산되지 않은 경우 안내(N/A 처리)
        int valueIndex = index - (period - 1);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            Double wprValue = values.get(valueIndex);
            return formatValue(wprValue != null ? wprValue : Double.NaN);
        } else {
            return "N/A";
        }
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        // This local map shadows the values field, so only getValueAt touches the computed list
        // here.
        Map<String, String> values = new HashMap<>();
        values.put("Williams %R", getValueAt(index));
        return values;
    }
    
    @Override
    public Indicator createCopy() {
        // Copies configuration only; the copy's values list is empty until calculate runs on it.
        WilliamsPercentRangeIndicator copy = new WilliamsPercentRangeIndicator(period);
        copy.setVisible(visible);
        copy.setPrecision(precision);
        copy.overboughtLevel = overboughtLevel;
        copy.oversoldLevel = oversoldLevel;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("period")) {
            Object value = settings.get("period");
            // Only an Integer is accepted for period, so other number types are ignored, while the
            // levels accept any Number.
            if (value instanceof Integer) {
                setPeriod((Integer) value);
            }
        }
        
        if (settings.containsKey("overboughtLevel")) {
            Object value = settings.get("overboughtLevel");
            if (value instanceof Number) {
                setOverboughtLevel(((Number) value).doubleValue());
            }
        }
        
        if (settings.containsKey("oversoldLevel")) {
            Object value = settings.get("oversoldLevel");
            if (value instanceof Number) {
                setOversoldLevel(((Number) value).doubleValue());
            }
        }
        
        if (settings.containsKey("visible")) {
            Object value = settings.get("visible");
            if (value instanceof Boolean) {
                visible = (Boolean) value;
            }
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("overboughtLevel", overboughtLevel);
        settings.put("oversoldLevel", oversoldLevel);
        settings.put("visible", visible);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public int getRequiredHistorySize() {
        // One value needs a full window, so period candles is the minimum history.
        return period;
    }
    
    public int getPeriod() {
        return period;
    }
    
    public void setPeriod(int period) {
        // Non-positive periods are ignored, leaving the previous period and names unchanged.
        if (period > 0) {
            this.period = period;
            this.name = "Williams %R(" + period + ")";
            this.shortName = "WPR" + period;
            // The stored values still use the old period until calculate runs again, so index
            // lookups use the new offset against the old results in between.
            invalidate();
        }
    }
    
    public double getOverboughtLevel() {
        return overboughtLevel;
    }
    
    public void setOverboughtLevel(double overboughtLevel) {
        this.overboughtLevel = overboughtLevel;
    }
    
    public double getOversoldLevel() {
        return oversoldLevel;
    }
    
    public void setOversoldLevel(double oversoldLevel) {
        this.oversoldLevel = oversoldLevel;
    }
    
    /**
     * 현재 과매수 상태 확인
     */
    public boolean isOverbought() {
        if (values.isEmpty()) return false;
        
        double currentValue = values.get(values.size() - 1);
        // Works on the -100..0 scale, so overbought means closer to 0, above -20 by default.
        return currentValue > overboughtLevel;
    }
    
    /**
     * 현재 과매도 상태 확인
     */
    public boolean isOversold() {
        if (values.isEmpty()) return false;
        
        double currentValue = values.get(values.size() - 1);
        // Oversold means nearer to -100, below -80 by default.
        return currentValue < oversoldLevel;
    }
    
    /**
     * 현재 Williams %R 값 반환
     */
    public double getCurrentValue() {
        // Returns 0.0 when nothing has been computed, the same number a close at the window high
        // produces.
        return values.isEmpty() ? 0.0 : values.get(values.size() - 1);
    }
    
    /**
     * 서브 윈도우 선호 높이 (픽셀)
     */
    public double getPreferredHeight() {
        return 100; // 서브 윈도우 높이
    }
    
    public List<Double> getValues() {
        // Returns a new list, so callers can modify it without affecting the stored results.
        return new ArrayList<>(values);
    }
    
    @Override
    public String toString() {
        return "Williams %R(" + period + ")";
    }
}
