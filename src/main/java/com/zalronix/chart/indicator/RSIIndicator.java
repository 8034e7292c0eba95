/*
 * Computes Wilder's Relative Strength Index from closing prices and draws it in its own sub-window
 * on a fixed 0–100 scale with overbought, oversold and 50 lines. calculate fills values with one
 * RSI per candle starting at candle index period, so value k belongs to candle k + period and the
 * list is period entries shorter than the candle list. draw paints background, reference lines,
 * the RSI line and the title in that order; drawRSILine applies the period offset to line values
 * up with candles, while getValueAt, getAllValuesAt and the analysis methods take indexes into
 * values itself. setPeriod empties the series and clears calculated, so calculate must run again.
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
 * Relative Strength Index indicator
 */
public class RSIIndicator extends Indicator {
    
    /** Параметры по умолчанию */
    private int period;
    /**
     * Levels sit on the 0–100 RSI scale; the setters keep overbought within 50–100 and oversold
     * within 0–50.
     */
    private double overboughtLevel;
    private double oversoldLevel;
    
    /** Цвета */
    private Color rsiColor;
    
    /** Внутренние расчеты */
    private List<Double> values;
    
    public RSIIndicator() {
        super("RSI", "Relative Strength Index", IndicatorType.SUB_WINDOW);
        this.period = 14;
        this.overboughtLevel = 70;
        this.oversoldLevel = 30;
        this.rsiColor = Color.YELLOW;
        this.values = new ArrayList<>();
        // Fixed bounds give the sub-window a 0–100 scale; calculate does not change them.
        this.minValue = 0;
        this.maxValue = 100;
    }
    
    public RSIIndicator(int period) {
        // period is stored as given; the positivity check in setPeriod does not apply here.
        this();
        this.period = period;
    }
    
    /**
     * Needs period + 1 candles, since the first value averages the changes across candles
     * 0..period; with fewer, values stays empty and calculated is false. Example: period 14 with
     * 20 candles gives 20 − 14 = 6 values.
     */
    @Override
    public void calculate(List<CandleData> candleDataList) {
        values.clear();
        
        if (candleDataList == null || candleDataList.size() < period + 1) {
            calculated = false;
            return;
        }
        
        // Массивы для хранения положительных и отрицательных изменений
        double[] gains = new double[candleDataList.size()];
        double[] losses = new double[candleDataList.size()];
        
        // Рассчитываем изменения цены
        for (int i = 1; i < candleDataList.size(); i++) {
            // gains[0] and losses[0] stay 0 and are never read; each change lands in exactly one
            // array, and the other gets 0.
            double change = candleDataList.get(i).getClose() - candleDataList.get(i - 1).getClose();
            gains[i] = change > 0 ? change : 0;
            losses[i] = change < 0 ? Math.abs(change) : 0;
        }
        
        // Рассчитываем первое значение RSI используя простое среднее
        double sumGain = 0;
        double sumLoss = 0;
        
        // The seed is the plain average of the first period changes.
        for (int i = 1; i <= period; i++) {
            sumGain += gains[i];
            sumLoss += losses[i];
        }
        
        double avgGain = sumGain / period;
        double avgLoss = sumLoss / period;
        
        // With zero average loss RSI is exactly 100; if both averages are 0 it is the neutral 50.
        double rs = avgLoss == 0 ? 100 : avgGain / avgLoss;
        double rsi = avgLoss == 0 ? (avgGain == 0 ? 50 : 100) : 100 - (100 / (1 + rs));
        values.add(rsi);
        
        // Рассчитываем остальные значения используя сглаженное среднее
        for (int i = period + 1; i < candleDataList.size(); i++) {
            // Wilder smoothing gives the old average a weight of period − 1 out of period; with
            // period 14, avgGain 1.0 and a new gain of 2.9 this gives (13 + 2.9) / 14 ≈ 1.136.
            avgGain = (avgGain * (period - 1) + gains[i]) / period;
            avgLoss = (avgLoss * (period - 1) + losses[i]) / period;
            
            rs = avgLoss == 0 ? 100 : avgGain / avgLoss;
            rsi = avgLoss == 0 ? (avgGain == 0 ? 50 : 100) : 100 - (100 / (1 + rs));
            values.add(rsi);
        }
        
        calculated = true;
        // The timestamp is set only on a run that produced values.
        lastCalculation = LocalDateTime.now();
    }
    
    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight,
                    int startIndex, int endIndex, double itemWidth,
                    List<CandleData> candleDataList, double priceMin, double priceMax) {
        
        if (!calculated || values.isEmpty() || candleDataList.isEmpty()) return;
        
        // RSI занимает всю высоту области
        double rsiAreaHeight = chartHeight;
        // The sub-window fills the whole height with its top at 0; the helpers still take top and
        // height, so they all map a value with y = top + height × (1 − rsi/100).
        double rsiAreaTop = 0;
        
        // Рисуем фон RSI области
        gc.setFill(Color.rgb(20, 20, 20, 0.3));
        gc.fillRect(0, rsiAreaTop, chartWidth, rsiAreaHeight);
        
        // Рисуем границы области
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, rsiAreaTop, chartWidth, rsiAreaHeight);
        
        // Рисуем уровни перекупленности/перепроданности
        drawReferenceLines(gc, chartWidth, rsiAreaTop, rsiAreaHeight);
        
        // Рисуем RSI линию
        drawRSILine(gc, chartWidth, rsiAreaTop, rsiAreaHeight, candleDataList, startIndex, endIndex, itemWidth);
        
        // Рисуем заголовок и текущее значение
        drawTitle(gc, rsiAreaTop);
    }
    
    /**
     * Рисует линии перекупленности, перепроданности и центральную линию
     */
    private void drawReferenceLines(GraphicsContext gc, double chartWidth, double rsiAreaTop, double rsiAreaHeight) {
        gc.setStroke(Color.rgb(80, 80, 80));
        gc.setLineWidth(0.5);
        
        // Линия перекупленности
        double overboughtY = rsiAreaTop + rsiAreaHeight * (1 - overboughtLevel / 100);
        // A level L lands at top + height × (1 − L/100); with height 200, level 70 gives y 60 and
        // level 30 gives y 140.
        gc.strokeLine(0, overboughtY, chartWidth, overboughtY);
        
        // Линия перепроданности
        double oversoldY = rsiAreaTop + rsiAreaHeight * (1 - oversoldLevel / 100);
        gc.strokeLine(0, oversoldY, chartWidth, oversoldY);
        
        // Центральная линия
        double centerY = rsiAreaTop + rsiAreaHeight * 0.5;
        gc.strokeLine(0, centerY, chartWidth, centerY);
        
        // Подписи уровней
        gc.setFill(Color.rgb(160, 160, 160));
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
        
        // Labels are rounded to whole numbers and drawn 2 px above their lines at the left edge.
        gc.fillText(String.format("%.0f", overboughtLevel), 2, overboughtY - 2);
        gc.fillText(String.format("%.0f", oversoldLevel), 2, oversoldY - 2);
        gc.fillText("50", 2, centerY - 2);
    }
    
    /**
     * Рисует линию RSI
     */
    private void drawRSILine(GraphicsContext gc, double chartWidth, double rsiAreaTop, double rsiAreaHeight,
                            List<CandleData> candleDataList, int startIndex, int endIndex, double itemWidth) {
        
        if (values.isEmpty()) return;
        
        gc.setStroke(rsiColor);
        gc.setLineWidth(1.5);
        
        double lastX = 0;
        double lastY = 0;
        boolean first = true;
        
        // Учитываем что у нас меньше значений RSI чем свечей
        int indicatorOffset = period;
        
        // Candle i reads values[i − period], so with period 14 candle 20 reads values[6]. Candles
        // before index period have no RSI and are skipped, and the first drawn point only sets
        // where the line starts.
        for (int i = startIndex; i <= endIndex && i < candleDataList.size(); i++) {
            int rsiIndex = i - indicatorOffset;
            if (rsiIndex < 0 || rsiIndex >= values.size()) continue;
            
            // RSI на шкале 0-100
            double rsiValue = values.get(rsiIndex);
            
            double x = (i - startIndex) * itemWidth + (itemWidth / 2);
            double y = rsiAreaTop + rsiAreaHeight * (1 - rsiValue / 100);
            
            if (!first) {
                gc.strokeLine(lastX, lastY, x, y);
            }
            
            lastX = x;
            lastY = y;
            first = false;
        }
        
        // Рисуем текущее значение (последнее)
        if (!values.isEmpty() && endIndex - indicatorOffset >= 0 && endIndex - indicatorOffset < values.size()) {
            double rsiValue = values.get(Math.min(values.size() - 1, endIndex - indicatorOffset));
            double x = (Math.min(candleDataList.size() - 1 - startIndex, endIndex - startIndex)) * itemWidth + (itemWidth / 2);
            double y = rsiAreaTop + rsiAreaHeight * (1 - rsiValue / 100);
            
            gc.setFill(rsiColor);
            gc.fillOval(x - 2, y - 2, 4, 4);
        }
    }
    
    /**
     * Рисует заголовок и текущее значение RSI
     */
    private void drawTitle(GraphicsContext gc, double rsiAreaTop) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        
        String title = "RSI (" + period + ")";
        gc.fillText(title, 5, rsiAreaTop + 15);
        
        // Показываем текущее значение RSI
        if (!values.isEmpty()) {
            // Shows the last RSI of the whole series, not of the last visible candle; it turns red
            // above overbought, lime below oversold, and otherwise uses the line colour.
            double currentRSI = values.get(values.size() - 1);
            
            // Цвет в зависимости от уровня
            if (currentRSI > overboughtLevel) {
                gc.setFill(Color.RED);
            } else if (currentRSI < oversoldLevel) {
                gc.setFill(Color.LIME);
            } else {
                gc.setFill(rsiColor);
            }
            
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            gc.fillText(String.format("%.2f", currentRSI), 80, rsiAreaTop + 15);
        }
    }
    
    @Override
    public String getValueAt(int index) {
        // The index counts RSI values, not candles, so candle i is index i − period.
        if (index >= 0 && index < values.size()) {
            return formatValue(values.get(index));
        }
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        
        // An out-of-range index returns an empty map. The comparisons are strict, so a value equal
        // to a level counts as Neutral, and Momentum is added only from index 1, by comparison
        // with the previous value.
        if (index >= 0 && index < values.size()) {
            double rsiValue = values.get(index);
            allValues.put("RSI", formatValue(rsiValue));
            
            // Добавляем интерпретацию
            if (rsiValue > overboughtLevel) {
                allValues.put("Condition", "Overbought");
            } else if (rsiValue < oversoldLevel) {
                allValues.put("Condition", "Oversold");
            } else {
                allValues.put("Condition", "Neutral");
            }
            
            // Добавляем сигнал тренда
            if (index > 0) {
                double prevRSI = values.get(index - 1);
                if (rsiValue > prevRSI) {
                    allValues.put("Momentum", "Rising");
                } else if (rsiValue < prevRSI) {
                    allValues.put("Momentum", "Falling");
                } else {
                    allValues.put("Momentum", "Flat");
                }
            }
        }
        
        return allValues;
    }
    
    @Override
    public Indicator createCopy() {
        // The copy gets the parameters, colour and display flags but an empty series, so it needs
        // its own calculate.
        RSIIndicator copy = new RSIIndicator(period);
        copy.overboughtLevel = this.overboughtLevel;
        copy.oversoldLevel = this.oversoldLevel;
        copy.rsiColor = this.rsiColor;
        copy.visible = this.visible;
        copy.showInMainWindow = this.showInMainWindow;
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        // Values are cast directly, so period must be an Integer, the levels Doubles and rsiColor
        // a Color. The levels pass through their clamping setters, while rsiColor is stored as
        // given; only a period change clears the series.
        if (settings.containsKey("period")) {
            setPeriod((Integer) settings.get("period"));
        }
        if (settings.containsKey("overboughtLevel")) {
            setOverboughtLevel((Double) settings.get("overboughtLevel"));
        }
        if (settings.containsKey("oversoldLevel")) {
            setOversoldLevel((Double) settings.get("oversoldLevel"));
        }
        if (settings.containsKey("rsiColor")) {
            this.rsiColor = (Color) settings.get("rsiColor");
        }
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("overboughtLevel", overboughtLevel);
        settings.put("oversoldLevel", oversoldLevel);
        // The colour is stored as a Color object, the type applySettings casts it back to.
        settings.put("rsiColor", rsiColor);
        return settings;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public int getRequiredHistorySize() {
        // Matches the period + 1 candles that calculate requires.
        return period + 1;
    }
    
    /**
     * Геттеры и сеттеры для настроек
     */
    public int getPeriod() { return period; }
    public void setPeriod(int period) {
        // Zero or negative periods are ignored; an accepted one discards the series.
        if (period > 0) {
            this.period = period;
            values.clear();
            calculated = false;
        }
    }
    
    public double getOverboughtLevel() { return overboughtLevel; }
    public void setOverboughtLevel(double level) { 
        // Clamped to 50–100, so 120 becomes 100 and 40 becomes 50.
        this.overboughtLevel = Math.max(50, Math.min(100, level)); 
    }
    
    public double getOversoldLevel() { return oversoldLevel; }
    public void setOversoldLevel(double level) { 
        // Clamped to 0–50, so −5 becomes 0 and 60 becomes 50.
        this.oversoldLevel = Math.max(0, Math.min(50, level)); 
    }
    
    public Color getRsiColor() { return rsiColor; }
    public void setRsiColor(Color rsiColor) { this.rsiColor = rsiColor; }
    
    public List<Double> getValues() {
        return new ArrayList<>(values);
    }
    
    /**
     * Дополнительные методы анализа
     */
    public boolean isOverbought() {
        // Reads only the last value with a strict comparison; false when there is no series.
        if (values.isEmpty()) return false;
        return values.get(values.size() - 1) > overboughtLevel;
    }
    
    public boolean isOversold() {
        if (values.isEmpty()) return false;
        return values.get(values.size() - 1) < oversoldLevel;
    }
    
    public boolean isBullishDivergence(List<CandleData> candleDataList) {
        // Простая реализация бычьей дивергенции
        if (values.size() < 4 || candleDataList.size() < values.size() + period) return false;
        
        // Compares the last RSI with the value two steps back, and the last candle's low with the
        // low two candles back. The candle list must hold at least values.size() + period candles,
        // which the list used for calculate does exactly. A bullish result also needs the latest
        // RSI below oversold.
        int last = values.size() - 1;
        int prev = last - 2;
        
        double currentRSI = values.get(last);
        double prevRSI = values.get(prev);
        
        // Цена падает, а RSI растет
        int priceLast = candleDataList.size() - 1;
        int pricePrev = priceLast - 2;
        
        return candleDataList.get(priceLast).getLow() < candleDataList.get(pricePrev).getLow() &&
               currentRSI > prevRSI && currentRSI < oversoldLevel;
    }
    
    public boolean isBearishDivergence(List<CandleData> candleDataList) {
        // Простая реализация медвежьей дивергенции
        if (values.size() < 4 || candleDataList.size() < values.size() + period) return false;
        
        // Mirror of isBullishDivergence: a higher high, a falling RSI, and the latest RSI above
        // overbought.
        int last = values.size() - 1;
        int prev = last - 2;
        
        double currentRSI = values.get(last);
        double prevRSI = values.get(prev);
        
        // Цена растет, а RSI падает
        int priceLast = candleDataList.size() - 1;
        int pricePrev = priceLast - 2;
        
        return candleDataList.get(priceLast).getHigh() > candleDataList.get(pricePrev).getHigh() &&
               currentRSI < prevRSI && currentRSI > overboughtLevel;
    }
    
    /**
     * Получение текущего значения
     */
    public double getCurrentValue() {
        // Falls back to 50, the midpoint, when there is no series.
        return values.isEmpty() ? 50.0 : values.get(values.size() - 1);
    }
    
    /**
     * Получение предпочтительной высоты
     */
    public double getPreferredHeight() {
        // A fixed height in pixels, independent of the data.
        return 100.0;
    }
}
