/*
 * Computes the MACD oscillator from candle closing prices and paints it in a fixed-height band
 * along the bottom of the chart. calculate builds a fast and a slow EMA of the closes and
 * subtracts them into the MACD line. It then smooths that line into the signal line, subtracts
 * again for the histogram, and scans all three for one shared vertical range. The three lists are
 * shorter than the candle list, so draw, getValueAt and getAllValuesAt map a candle index back to
 * a list position by subtracting slowPeriod - 1, plus signalPeriod - 1 for signal and histogram.
 * Each period setter empties the lists, so draw paints nothing until calculate runs again.
 */
package com.zalronix.chart.indicator;

import com.zalronix.chart.data.CandleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * MACD (Moving Average Convergence Divergence) 지표
 * 
 * 구성 요소:
 * - MACD Line: 12일 EMA - 26일 EMA
 * - Signal Line: MACD의 9일 EMA
 * - Histogram: MACD Line - Signal Line
 * 
 * 별도 하단 영역(SUB_WINDOW)에 표시됩니다.
 */
public class MACDIndicator extends Indicator {
    
    /**
     * setFastPeriod and setSlowPeriod only accept a change that keeps fastPeriod below slowPeriod;
     * the three-argument constructor assigns its arguments directly.
     */
    private int fastPeriod = 12;    // 빠른 EMA 기간
    private int slowPeriod = 26;    // 느린 EMA 기간
    private int signalPeriod = 9;   // 시그널 라인 EMA 기간
    
    private Color macdColor = Color.CYAN;
    private Color signalColor = Color.RED;
    private Color histogramColor = Color.GRAY;
    
    /**
     * After a successful calculate this holds the same numbers as macdValues; signal and histogram
     * are kept only in their own lists.
     */
    private List<Double> values = new ArrayList<>();
    private List<Double> macdValues = new ArrayList<>();
    private List<Double> signalValues = new ArrayList<>();
    private List<Double> histogramValues = new ArrayList<>();
    
    public MACDIndicator() {
        super("MACD", "MACD", IndicatorType.SUB_WINDOW);
        this.shortName = "MACD(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
    }
    
    public MACDIndicator(int fastPeriod, int slowPeriod, int signalPeriod) {
        // this() runs first with the default periods, so shortName is rebuilt below from the given
        // ones.
        this();
        this.fastPeriod = fastPeriod;
        this.slowPeriod = slowPeriod;
        this.signalPeriod = signalPeriod;
        this.shortName = "MACD(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
    }
    
    @Override
    public void calculate(List<CandleData> candles) {
        // Clearing before the size check means an early return leaves every list empty, which
        // makes draw return without painting.
        values.clear();
        macdValues.clear();
        signalValues.clear();
        histogramValues.clear();
        minValue = Double.MAX_VALUE;
        maxValue = Double.MIN_VALUE;
        
        // With fewer closes than slowPeriod the slow EMA would have no entries, so no MACD value
        // could be formed.
        if (candles == null || candles.size() < slowPeriod) {
            calculated = false;
            return;
        }
        
        // 1. 빠른 EMA와 느린 EMA 계산
        List<Double> fastEMA = calculateEMAFromCandles(candles, fastPeriod);
        List<Double> slowEMA = calculateEMAFromCandles(candles, slowPeriod);
        
        // 2. MACD Line 계산 (빠른 EMA - 느린 EMA)
        // 느린 EMA가 시작되는 캔들에 빠른 EMA를 맞춤
        int fastOffset = Math.max(0, slowPeriod - fastPeriod);
        // With 100 candles and 12/26: fastEMA has 89 entries, slowEMA 75, fastOffset is 14, so the
        // loop runs min(89 - 14, 75) = 75 times.
        for (int i = 0; i < Math.min(fastEMA.size() - fastOffset, slowEMA.size()); i++) {
            // fastEMA entry i + fastOffset and slowEMA entry i both belong to candle slowPeriod -
            // 1 + i, so MACD entry 0 sits at candle 25 with the defaults.
            double macdValue = fastEMA.get(i + fastOffset) - slowEMA.get(i);
            macdValues.add(macdValue);
        }
        
        // 3. Signal Line 계산 (MACD의 EMA)
        signalValues = calculateEMAFromValues(macdValues, signalPeriod);
        
        // 4. Histogram 계산 (MACD - Signal)
        // Signal이 시작되는 지점에 MACD를 맞춤
        int signalOffset = Math.max(0, signalPeriod - 1);
        // Signal entry i belongs to MACD entry i + signalPeriod - 1; with 75 MACD values and
        // period 9 the loop yields min(75 - 8, 67) = 67 histogram values.
        for (int i = 0; i < Math.min(macdValues.size() - signalOffset, signalValues.size()); i++) {
            double histogramValue = macdValues.get(i + signalOffset) - signalValues.get(i);
            histogramValues.add(histogramValue);
        }
        
        // values에는 MACD 값만 저장
        values.addAll(macdValues);
        
        // Runs after all three lists are filled because the range has to cover the signal and
        // histogram values as well as the MACD line.
        updateMinMaxValues();
        calculated = true;
    }
    
    /**
     * CandleData에서 EMA 계산
     */
    private List<Double> calculateEMAFromCandles(List<CandleData> candles, int period) {
        // Returns candles.size() - period + 1 values, where entry k belongs to candle period - 1 +
        // k; the first entry is the plain mean of the first period closes.
        List<Double> emaValues = new ArrayList<>();
        
        if (candles.size() < period) {
            return emaValues;
        }
        
        // For period 12 this is 2 / 13 ≈ 0.154, so each new close carries about 15% of the weight
        // and the previous EMA the rest.
        double multiplier = 2.0 / (period + 1);
        
        // 첫 EMA는 SMA로 계산
        double sum = 0.0;
        for (int i = 0; i < period; i++) {
            sum += candles.get(i).getClose();
        }
        double ema = sum / period;
        emaValues.add(ema);
        
        // 이후 EMA 계산
        for (int i = period; i < candles.size(); i++) {
            double price = candles.get(i).getClose();
            ema = (price * multiplier) + (ema * (1 - multiplier));
            emaValues.add(ema);
        }
        
        return emaValues;
    }
    
    /**
     * Double 값 리스트에서 EMA 계산 (Signal Line용)
     */
    private List<Double> calculateEMAFromValues(List<Double> valueList, int period) {
        // Same recurrence as calculateEMAFromCandles over plain numbers; for 75 MACD values and
        // period 9 it returns 67 entries, the first being the mean of the first nine.
        List<Double> emaValues = new ArrayList<>();
        
        if (valueList.size() < period) {
            return emaValues;
        }
        
        double multiplier = 2.0 / (period + 1);
        
        // 첫 EMA는 SMA로 계산
        double sum = 0.0;
        for (int i = 0; i < period; i++) {
            sum += valueList.get(i);
        }
        double ema = sum / period;
        emaValues.add(ema);
        
        // 이후 EMA 계산
        for (int i = period; i < valueList.size(); i++) {
            double value = valueList.get(i);
            ema = (value * multiplier) + (ema * (1 - multiplier));
            emaValues.add(ema);
        }
        
        return emaValues;
    }
    
    private void updateMinMaxValues() {
        // All three series are scanned so that lines and bars share a single scale in the
        // sub-window.
        minValue = Double.MAX_VALUE;
        maxValue = Double.MIN_VALUE;
        
        // MACD, Signal, Histogram 모든 값의 min/max 계산
        for (double value : macdValues) {
            if (value < minValue) minValue = value;
            if (value > maxValue) maxValue = value;
        }
        
        for (double value : signalValues) {
            if (value < minValue) minValue = value;
            if (value > maxValue) maxValue = value;
        }
        
        for (double value : histogramValues) {
            if (value < minValue) minValue = value;
            if (value > maxValue) maxValue = value;
        }
        
        // These fallbacks apply only when every list is empty, leaving a 0..0 range.
        if (minValue == Double.MAX_VALUE) minValue = 0;
        if (maxValue == Double.MIN_VALUE) maxValue = 0;
    }
    
    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight, 
                    int startIndex, int endIndex, double candleWidth, 
                    List<CandleData> candles, double priceMin, double priceMax) {
        
        // priceMin and priceMax are not used; the sub-window scales by this indicator's own
        // minValue and maxValue.
        if (macdValues.isEmpty() || !visible) {
            return;
        }
        
        // MACD Oscillator는 항상 하단 서브 창에 그림
        drawSubWindow(gc, chartWidth, chartHeight, startIndex, endIndex, candleWidth, candles);
    }
    
    /**
     * 서브 창에 MACD 그리기
     */
    private void drawSubWindow(GraphicsContext gc, double chartWidth, double chartHeight,
                              int startIndex, int endIndex, double candleWidth, List<CandleData> candles) {
        
        // The band is 120 pixels tall and anchored to the bottom edge, so it is painted over
        // whatever lies in that strip of the chart.
        double subWindowHeight = 120; // 서브 창 높이
        double subWindowY = chartHeight - subWindowHeight;
        
        // save and restore bracket all fill, stroke, line width and font changes made below, so
        // the caller's drawing state is left as it was.
        gc.save();
        
        // 서브 창 배경
        gc.setFill(Color.rgb(20, 20, 20, 0.8));
        gc.fillRect(0, subWindowY, chartWidth, subWindowHeight);
        
        // 서브 창 경계선
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, subWindowY, chartWidth, subWindowHeight);
        
        // MACD 범위 계산
        double range = maxValue - minValue;
        // A range of 0 happens when every value is equal; using 1 keeps the y mapping finite.
        if (range == 0) range = 1; // 0으로 나누기 방지
        
        // 0 라인 그리기
        if (minValue <= 0 && maxValue >= 0) {
            // Value v maps to subWindowY + h * (1 - (v - min) / range): min lands on the bottom
            // edge, max on the top; with min -2 and max 2, zero falls 60 px down the 120 px band.
            double zeroY = subWindowY + subWindowHeight * (1 - (0 - minValue) / range);
            gc.setStroke(Color.rgb(100, 100, 100));
            gc.setLineWidth(0.5);
            gc.strokeLine(0, zeroY, chartWidth, zeroY);
        }
        
        // Histogram 그리기 (막대형) - 가장 먼저 그려서 다른 라인들 아래에
        if (!histogramValues.isEmpty()) {
            double zeroY = subWindowY + subWindowHeight * (1 - (0 - minValue) / range);
            
            for (int i = startIndex; i <= endIndex && i < candles.size(); i++) {
                // Histogram entries share the signal line's offset; with defaults the first bar is
                // drawn at candle 25 + 8 = 33.
                int indicatorIndex = i - (slowPeriod - 1 + signalPeriod - 1);
                if (indicatorIndex >= 0 && indicatorIndex < histogramValues.size()) {
                    double histValue = histogramValues.get(indicatorIndex);
                    
                    // The bar starts a quarter candle in and is half a candle wide, so it is
                    // centred in the candle slot.
                    double x = (i - startIndex) * candleWidth + candleWidth / 4;
                    double y = subWindowY + subWindowHeight * (1 - (histValue - minValue) / range);
                    
                    // 양수는 초록색, 음수는 빨간색
                    gc.setFill(histValue >= 0 ? Color.LIME : Color.RED);
                    double barHeight = Math.abs(y - zeroY);
                    // Taking the smaller y as the top lets one fillRect call draw bars both above
                    // and below the zero line.
                    gc.fillRect(x, Math.min(y, zeroY), candleWidth / 2, barHeight);
                }
            }
        }
        
        // MACD 라인 그리기
        if (!macdValues.isEmpty()) {
            gc.setStroke(macdColor);
            gc.setLineWidth(1.5);
            
            // -1 marks that no point has been placed yet, so the first visible value only starts
            // the line.
            double prevX = -1;
            double prevY = -1;
            
            for (int i = startIndex; i <= endIndex && i < candles.size(); i++) {
                // MACD entry 0 belongs to candle slowPeriod - 1, so earlier candles get no point.
                int indicatorIndex = i - (slowPeriod - 1);
                if (indicatorIndex >= 0 && indicatorIndex < macdValues.size()) {
                    double macdValue = macdValues.get(indicatorIndex);
                    
                    double x = (i - startIndex) * candleWidth + candleWidth / 2;
                    double y = subWindowY + subWindowHeight * (1 - (macdValue - minValue) / range);
                    
                    if (prevX >= 0 && prevY >= 0) {
                        gc.strokeLine(prevX, prevY, x, y);
                    }
                    
                    prevX = x;
                    prevY = y;
                }
            }
        }
        
        // Signal 라인 그리기
        if (!signalValues.isEmpty()) {
            gc.setStroke(signalColor);
            gc.setLineWidth(1.5);
            
            double prevX = -1;
            double prevY = -1;
            
            for (int i = startIndex; i <= endIndex && i < candles.size(); i++) {
                int indicatorIndex = i - (slowPeriod - 1 + signalPeriod - 1);
                if (indicatorIndex >= 0 && indicatorIndex < signalValues.size()) {
                    double signalValue = signalValues.get(indicatorIndex);
                    
                    double x = (i - startIndex) * candleWidth + candleWidth / 2;
                    double y = subWindowY + subWindowHeight * (1 - (signalValue - minValue) / range);
                    
                    if (prevX >= 0 && prevY >= 0) {
                        gc.strokeLine(prevX, prevY, x, y);
                    }
                    
                    prevX = x;
                    prevY = y;
                }
            }
        }
        
        // 범례 및 현재 값 표시
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        // The legend shows the configured periods at the top left of the band.
        gc.fillText("MACD (" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")", 5, subWindowY + 15);
        
        // 현재 값 표시 (가장 최근 값)
        if (!macdValues.isEmpty() && !signalValues.isEmpty() && !histogramValues.isEmpty()) {
            // These are the last entries of each list, i.e. the final candle, whatever range is
            // currently scrolled into view.
            double currentMACD = macdValues.get(macdValues.size() - 1);
            double currentSignal = signalValues.get(signalValues.size() - 1);
            double currentHist = histogramValues.get(histogramValues.size() - 1);
            
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.setFill(macdColor);
            // The three readouts sit at fixed x positions 200, 300 and 400 px from the left edge.
            gc.fillText(String.format("MACD: %.4f", currentMACD), 200, subWindowY + 15);
            
            gc.setFill(signalColor);
            gc.fillText(String.format("Signal: %.4f", currentSignal), 300, subWindowY + 15);
            
            gc.setFill(histogramColor);
            gc.fillText(String.format("Hist: %.4f", currentHist), 400, subWindowY + 15);
        }
        
        gc.restore();
    }
    
    @Override
    public String getValueAt(int index) {
        // With defaults, candle index 25 reads MACD entry 0; any earlier index or one past the
        // list returns N/A.
        int macdIndex = index - (slowPeriod - 1);
        if (macdIndex >= 0 && macdIndex < macdValues.size()) {
            return formatValue(macdValues.get(macdIndex));
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> result = new HashMap<>();
        
        // MACD 값
        int macdIndex = index - (slowPeriod - 1);
        if (macdIndex >= 0 && macdIndex < macdValues.size()) {
            result.put("MACD", formatValue(macdValues.get(macdIndex)));
        } else {
            result.put("MACD", "N/A");
        }
        
        // Signal 값
        int signalIndex = index - (slowPeriod - 1 + signalPeriod - 1);
        if (signalIndex >= 0 && signalIndex < signalValues.size()) {
            result.put("Signal", formatValue(signalValues.get(signalIndex)));
        } else {
            result.put("Signal", "N/A");
        }
        
        // Histogram 값
        if (signalIndex >= 0 && signalIndex < histogramValues.size()) {
            result.put("Histogram", formatValue(histogramValues.get(signalIndex)));
        } else {
            result.put("Histogram", "N/A");
        }
        
        return result;
    }
    
    @Override
    public Indicator createCopy() {
        // Only periods and display settings are copied; the new instance starts with empty lists
        // and needs calculate before it can draw.
        MACDIndicator copy = new MACDIndicator(fastPeriod, slowPeriod, signalPeriod);
        copy.macdColor = this.macdColor;
        copy.signalColor = this.signalColor;
        copy.histogramColor = this.histogramColor;
        copy.visible = this.visible;
        copy.showInMainWindow = this.showInMainWindow;
        copy.subWindowHeight = this.subWindowHeight;
        copy.precision = this.precision;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        // Each period accepts an Integer or a numeric String; any other type or an unparsable
        // string is skipped, and the setter itself rejects out-of-range values.
        if (settings.containsKey("fastPeriod")) {
            Object value = settings.get("fastPeriod");
            if (value instanceof Integer) {
                setFastPeriod((Integer) value);
            } else if (value instanceof String) {
                try {
                    setFastPeriod(Integer.parseInt((String) value));
                } catch (NumberFormatException e) {}
            }
        }
        
        // Example with current 12/26 and settings fast 30, slow 40: setFastPeriod(30) is first
        // rejected since 30 is not below 26, setSlowPeriod(40) succeeds, and the retry below then
        // accepts 30.
        if (settings.containsKey("slowPeriod")) {
            Object value = settings.get("slowPeriod");
            if (value instanceof Integer) {
                setSlowPeriod((Integer) value);
            } else if (value instanceof String) {
                try {
                    setSlowPeriod(Integer.parseInt((String) value));
                } catch (NumberFormatException e) {}
            }
        }
        
        // fastPeriod is applied once more after slowPeriod, so a fast period that only fits under
        // the new slow period is accepted as well; a missing or non-numeric value is ignored.
        try {
            setFastPeriod(Integer.parseInt(String.valueOf(settings.get("fastPeriod"))));
        } catch (NumberFormatException e) {}
        
        if (settings.containsKey("signalPeriod")) {
            Object value = settings.get("signalPeriod");
            if (value instanceof Integer) {
                setSignalPeriod((Integer) value);
            } else if (value instanceof String) {
                try {
                    setSignalPeriod(Integer.parseInt((String) value));
                } catch (NumberFormatException e) {}
            }
        }
        
        applyColorSetting(settings, "macdColor", this::setMacdColor);
        applyColorSetting(settings, "signalColor", this::setSignalColor);
        applyColorSetting(settings, "histogramColor", this::setHistogramColor);
        
        // 설정 변경 후 재계산 필요 플래그
        calculated = false;
    }
    
    /**
     * Color 객체 또는 웹 색상 문자열 설정을 적용
     */
    private void applyColorSetting(Map<String, Object> settings, String key, Consumer<Color> setter) {
        // A Color is used as is; a String goes through Color.web, and a string it cannot parse is
        // caught and ignored, leaving the old color.
        if (settings.containsKey(key)) {
            Object value = settings.get(key);
            if (value instanceof Color) {
                setter.accept((Color) value);
            } else if (value instanceof String) {
                try {
                    setter.accept(Color.web((String) value));
                } catch (Exception e) {}
            }
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("fastPeriod", fastPeriod);
        settings.put("slowPeriod", slowPeriod);
        settings.put("signalPeriod", signalPeriod);
        // Colors are stored as Color.toString() text, a hex form that the Color.web branch of
        // applyColorSetting reads back.
        settings.put("macdColor", macdColor.toString());
        settings.put("signalColor", signalColor.toString());
        settings.put("histogramColor", histogramColor.toString());
        settings.put("visible", visible);
        settings.put("subWindowHeight", subWindowHeight);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false; // MACD는 종가만 필요
    }
    
    @Override
    public int getRequiredHistorySize() {
        return slowPeriod + signalPeriod; // 기본값 기준 26 + 9 = 35개 필요
    }
    
    // Getters and Setters
    public int getFastPeriod() {
        return fastPeriod;
    }
    
    public void setFastPeriod(int fastPeriod) {
        // Rejected values leave the period, shortName and stored results untouched; an accepted
        // one empties the lists so draw returns early until calculate runs.
        if (fastPeriod > 0 && fastPeriod < slowPeriod) {
            this.fastPeriod = fastPeriod;
            this.shortName = "MACD(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
            // 캐시 무효화
            values.clear();
            macdValues.clear();
            signalValues.clear();
            histogramValues.clear();
            calculated = false;
        }
    }
    
    public int getSlowPeriod() {
        return slowPeriod;
    }
    
    public void setSlowPeriod(int slowPeriod) {
        if (slowPeriod > 0 && slowPeriod > fastPeriod) {
            this.slowPeriod = slowPeriod;
            this.shortName = "MACD(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
            // 캐시 무효화
            values.clear();
            macdValues.clear();
            signalValues.clear();
            histogramValues.clear();
            calculated = false;
        }
    }
    
    public int getSignalPeriod() {
        return signalPeriod;
    }
    
    /**
     * Only positivity is checked here, since signalPeriod has no ordering rule against the other
     * two periods.
     */
    public void setSignalPeriod(int signalPeriod) {
        if (signalPeriod > 0) {
            this.signalPeriod = signalPeriod;
            this.shortName = "MACD(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
            // 캐시 무효화
            values.clear();
            macdValues.clear();
            signalValues.clear();
            histogramValues.clear();
            calculated = false;
        }
    }
    
    public Color getMacdColor() {
        return macdColor;
    }
    
    public void setMacdColor(Color color) {
        // A null color is ignored, so the previous color stays in use.
        if (color != null) {
            this.macdColor = color;
        }
    }
    
    public Color getSignalColor() {
        return signalColor;
    }
    
    public void setSignalColor(Color color) {
        if (color != null) {
            this.signalColor = color;
        }
    }
    
    public Color getHistogramColor() {
        return histogramColor;
    }
    
    public void setHistogramColor(Color color) {
        if (color != null) {
            this.histogramColor = color;
        }
    }
    
    public List<Double> getMacdValues() {
        // Returns a copy, so callers cannot alter the stored series.
        return new ArrayList<>(macdValues);
    }
    
    public List<Double> getSignalValues() {
        return new ArrayList<>(signalValues);
    }
    
    public List<Double> getHistogramValues() {
        return new ArrayList<>(histogramValues);
    }
    
    public boolean hasValidValues() {
        // Requires both a finished calculate and at least one MACD value.
        return !macdValues.isEmpty() && calculated;
    }
    
    @Override
    public String toString() {
        return "MACD(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
    }
}
