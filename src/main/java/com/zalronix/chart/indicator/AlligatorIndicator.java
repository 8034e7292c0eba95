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
 * Индикатор Alligator
 * 
 * Создан Биллом Уильямсом
 * 
 * Состоит из трех линий:
 * - Jaw (лента/челюсть)  - 13-period SMMA, смещена на 8 баров
 * - Teeth (зубы)         - 8-period SMMA, смещена на 5 баров  
 * - Lips (губы)          - 5-period SMMA, смещена на 3 бара
 * 
 * При расчетах используется медианная цена (High + Low) / 2
 */
public class AlligatorIndicator extends Indicator {
    
    // Параметры индикатора со значениями по умолчанию (13, 8, 5)
    private int jawPeriod = 13;      // Период для линии челюсти
    private int teethPeriod = 8;     // Период для линии зубов
    private int lipsPeriod = 5;      // Период для линии губ
    
    // Смещения для каждой линии (общепринятые значения)
    private int jawShift = 8;        
    private int teethShift = 5;      
    private int lipsShift = 3;       

    // Данные индикатора
    private List<Double> jawLine = new ArrayList<>();
    private List<Double> teethLine = new ArrayList<>();
    private List<Double> lipsLine = new ArrayList<>();
    private List<Double> values = new ArrayList<>(); 
    
    // Цвета для отображения
    private Color jawColor = Color.BLUE;
    private Color teethColor = Color.RED;
    private Color lipsColor = Color.LIME;


    public AlligatorIndicator() {
        super("ALLIGATOR", "Alligator", IndicatorType.ON_PRICE_CHART);
    }
    
    /**
     * Конструктор с настраиваемыми параметрами
     */
    public AlligatorIndicator(int jawPeriod, int teethPeriod, int lipsPeriod) {
        super("ALLIGATOR", "Alligator(" + jawPeriod + "," + teethPeriod + "," + lipsPeriod + ")", IndicatorType.ON_PRICE_CHART);
        this.jawPeriod = jawPeriod;
        this.teethPeriod = teethPeriod;
        this.lipsPeriod = lipsPeriod;
    }

    /**
     * Определяет максимальный период истории данных для расчета индикатора
     * 
     * @return максимальный период среди jaw, teeth и lips
     */
    @Override
    public int getRequiredHistorySize() {
        // Only the largest period counts here; the shifts add no history.
        return Math.max(Math.max(jawPeriod, teethPeriod), lipsPeriod);
    }

    /**
     * Возвращает требование объемных данных
     * 
     * @return false, так как Alligator не использует объемные данные
     */
    @Override
    public boolean requiresVolumeData() {
        return false;
    }

    /**
     * Основной метод расчета Alligator индикатора
     * 
     * @param data список свечных данных для анализа
     */
    @Override
    public void calculate(List<CandleData> data) {
        // The lines are cleared before the canCalculate check, so a failed check leaves the
        // indicator with no data instead of stale data.
        values.clear();
        jawLine.clear();
        teethLine.clear();
        lipsLine.clear();

        // The field calculated is set to true only on the full path below; returning early resets
        // it to false.
        if (!canCalculate(data)) {
            calculated = false;
            return;
        }

        // Рассчитываем три SMMA линии
        calculateSmoothedMA(data, jawLine, jawPeriod);
        calculateSmoothedMA(data, teethLine, teethPeriod);
        calculateSmoothedMA(data, lipsLine, lipsPeriod);

        // Обновляем min/max значения для всех линий
        updateMinMaxFromAllLines();
        // Only the jaw line goes into values, so getValueAt and getValues report the jaw series
        // alone.
        values.addAll(jawLine);
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }
    
    /**
     * Метод отрисовки индикатора на графике
     */
    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight,
                    int startIndex, int endIndex, double candleWidth, 
                    List<CandleData> data, double minPrice, double maxPrice) {
        
        // Drawing needs all three lines. A chart shorter than the longest period draws nothing,
        // even when the shorter lines have values.
        if (jawLine.isEmpty() || teethLine.isEmpty() || lipsLine.isEmpty()) {
            return;
        }
        
        if (data.isEmpty()) {
            return;
        }
        
        double priceRange = maxPrice - minPrice;
        if (priceRange <= 0) {
            return;
        }
        
        int visibleRange = endIndex - startIndex + 1;
        
        // Отрисовываем каждую линию с учетом смещения
        drawAlligatorLine(gc, jawLine, jawColor, jawShift + jawPeriod - 1, candleWidth, 
                         minPrice, maxPrice, chartHeight, visibleRange, startIndex, "Jaw");
        
        drawAlligatorLine(gc, teethLine, teethColor, teethShift + teethPeriod - 1, candleWidth,
                         minPrice, maxPrice, chartHeight, visibleRange, startIndex, "Teeth");
        
        drawAlligatorLine(gc, lipsLine, lipsColor, lipsShift + lipsPeriod - 1, candleWidth,
                         minPrice, maxPrice, chartHeight, visibleRange, startIndex, "Lips");
    }
    
    @Override
    public String getValueAt(int index) {
        int valueIndex = index - (jawPeriod - 1);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            return formatValue(values.get(valueIndex));
        }
        
        return "N/A";
    }

    /**
     * Возвращает все значения индикатора по индексу
     */
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        
        // Each line is checked against its own range, so an index near the start may return only
        // some of the three keys.
        int jawIndex = index - (jawPeriod - 1);
        if (jawIndex >= 0 && jawIndex < jawLine.size()) {
            allValues.put("Jaw", formatValue(jawLine.get(jawIndex)));
        }
        
        int teethIndex = index - (teethPeriod - 1);
        if (teethIndex >= 0 && teethIndex < teethLine.size()) {
            allValues.put("Teeth", formatValue(teethLine.get(teethIndex)));
        }
        
        int lipsIndex = index - (lipsPeriod - 1);
        if (lipsIndex >= 0 && lipsIndex < lipsLine.size()) {
            allValues.put("Lips", formatValue(lipsLine.get(lipsIndex)));
        }
        
        // The "Alligator" key appears only when no line has a value at this index.
        if (allValues.isEmpty()) {
            allValues.put("Alligator", "N/A");
        }
        
        return allValues;
    }

    /**
     * Создает копию индикатора
     */
    @Override
    public Indicator createCopy() {
        // The calculated lines are not copied, so the copy starts empty until calculate runs.
        AlligatorIndicator copy = new AlligatorIndicator(jawPeriod, teethPeriod, lipsPeriod);
        copy.setVisible(this.isVisible());
        copy.setPrecision(this.getPrecision());
        copy.jawShift = this.jawShift;
        copy.teethShift = this.teethShift;
        copy.lipsShift = this.lipsShift;
        copy.jawColor = this.jawColor;
        copy.teethColor = this.teethColor;
        copy.lipsColor = this.lipsColor;
        return copy;
    }

    /**
     * Применяет настройки к индикатору
     */
    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("jawPeriod")) {
            Object jawObj = settings.get("jawPeriod");
            // Periods accept an Integer or a numeric String. Any other type is ignored without a
            // message. A non-numeric string is reported and leaves the period as it was.
            if (jawObj instanceof Integer) {
                int value = (Integer) jawObj;
                setJawPeriod(value);
            } else if (jawObj instanceof String) {
                try {
                    int value = Integer.parseInt((String) jawObj);
                    setJawPeriod(value);
                } catch (NumberFormatException e) {
                    System.err.println("Invalid jaw period value: " + jawObj);
                }
            }
        }
        
        if (settings.containsKey("teethPeriod")) {
            Object teethObj = settings.get("teethPeriod");
            if (teethObj instanceof Integer) {
                int value = (Integer) teethObj;
                setTeethPeriod(value);
            } else if (teethObj instanceof String) {
                try {
                    int value = Integer.parseInt((String) teethObj);
                    setTeethPeriod(value);
                } catch (NumberFormatException e) {
                    System.err.println("Invalid teeth period value: " + teethObj);
                }
            }
        }
        
        if (settings.containsKey("lipsPeriod")) {
            Object lipsObj = settings.get("lipsPeriod");
            if (lipsObj instanceof Integer) {
                int value = (Integer) lipsObj;
                setLipsPeriod(value);
            } else if (lipsObj instanceof String) {
                try {
                    int value = Integer.parseInt((String) lipsObj);
                    setLipsPeriod(value);
                } catch (NumberFormatException e) {
                    System.err.println("Invalid lips period value: " + lipsObj);
                }
            }
        }
        
        if (settings.containsKey("jawShift")) {
            Object shiftObj = settings.get("jawShift");
            // Shifts and colours accept only their exact type; anything else is ignored. Shifts
            // may be zero or negative because setJawShift has no bound check.
            if (shiftObj instanceof Integer) {
                setJawShift((Integer) shiftObj);
            }
        }
        
        if (settings.containsKey("teethShift")) {
            Object shiftObj = settings.get("teethShift");
            if (shiftObj instanceof Integer) {
                setTeethShift((Integer) shiftObj);
            }
        }
        
        if (settings.containsKey("lipsShift")) {
            Object shiftObj = settings.get("lipsShift");
            if (shiftObj instanceof Integer) {
                setLipsShift((Integer) shiftObj);
            }
        }
        
        if (settings.containsKey("jawColor")) {
            Object colorObj = settings.get("jawColor");
            if (colorObj instanceof Color) {
                jawColor = (Color) colorObj;
            }
        }
        
        if (settings.containsKey("teethColor")) {
            Object colorObj = settings.get("teethColor");
            if (colorObj instanceof Color) {
                teethColor = (Color) colorObj;
            }
        }
        
        if (settings.containsKey("lipsColor")) {
            Object colorObj = settings.get("lipsColor");
            if (colorObj instanceof Color) {
                lipsColor = (Color) colorObj;
            }
        }
        
        // Обработка видимости
        if (settings.containsKey("visible")) {
            Object visibleObj = settings.get("visible");
            if (visibleObj instanceof Boolean) {
                setVisible((Boolean) visibleObj);
            }
        }
        
        // Invalidated in every case, even when no key matched.
        invalidate();
    }

    /**
     * Возвращает текущие настройки индикатора
     */
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("jawPeriod", jawPeriod);
        settings.put("teethPeriod", teethPeriod);
        settings.put("lipsPeriod", lipsPeriod);
        settings.put("jawShift", jawShift);
        settings.put("teethShift", teethShift);
        settings.put("lipsShift", lipsShift);
        settings.put("jawColor", jawColor);
        settings.put("teethColor", teethColor);
        settings.put("lipsColor", lipsColor);
        settings.put("visible", isVisible());
        settings.put("precision", getPrecision());
        return settings;
    }

    /**
     * Рассчитывает Smoothed Moving Average (SMMA)
     */
    private void calculateSmoothedMA(List<CandleData> data, List<Double> targetLine, int period) {
        // With fewer candles than the period, the line stays empty. Because a shorter period can
        // still fill its own line, one line may be empty while the others are filled.
        if (data.size() < period) {
            return;
        }
        
        // Первое значение SMMA = простое среднее за первый период
        double sum = 0;
        for (int i = 0; i < period; i++) {
            double medianPrice = getMedianPrice(data.get(i));
            sum += medianPrice;
        }
        // The seed is a plain average of the first period median prices. For example, medians 10,
        // 12, 14, 16, 18 with period 5 give 70/5 = 14.
        double firstSMMA = sum / period;
        targetLine.add(firstSMMA);
        
        // Остальные значения по формуле SMMA:
        // SMMA = (SMMA_previous * (period - 1) + currentPrice) / period
        for (int i = period; i < data.size(); i++) {
            double medianPrice = getMedianPrice(data.get(i));
            // Each step keeps (period - 1)/period of the previous value and adds 1/period of the
            // new median. With period 5, a previous value of 100 and a median of 110, the result
            // is (100*4 + 110)/5 = 102.
            double currentSMMA = (targetLine.get(targetLine.size() - 1) * (period - 1) + medianPrice) / period;
            targetLine.add(currentSMMA);
        }
    }
    
    /**
     * Вычисляет медианную цену по формуле (High + Low) / 2
     * Согласно оригинальной формуле Alligator
     */
    private double getMedianPrice(CandleData candle) {
        return (candle.getHigh() + candle.getLow()) / 2.0;
    }
    
    /**
     * Обновляет минимальное и максимальное значения для всех линий Alligator
     */
    private void updateMinMaxFromAllLines() {
        List<Double> allLines = new ArrayList<>();
        allLines.addAll(jawLine);
        allLines.addAll(teethLine);
        allLines.addAll(lipsLine);
        
        updateMinMaxValues(allLines);
    }
    
    /**
     * Отрисовывает одну линию Alligator
     */
    private void drawAlligatorLine(GraphicsContext gc, List<Double> line, Color color, int shift,
                                  double candleWidth, double minPrice, double maxPrice,
                                  double chartHeight, int visibleRange, int startIndex, String lineName) {
        
        if (line.isEmpty()) {
            return;
        }
        
        gc.setStroke(color);
        gc.setLineWidth(2.0);
        
        double previousX = 0;
        double previousY = 0;
        boolean hasPrevious = false;
        
        for (int i = 0; i < visibleRange; i++) {
            // The shift argument s is the display shift plus period - 1, so screen column i shows
            // line index startIndex + i - s. With startIndex 20, i 0, jawShift 8 and jawPeriod 13,
            // it draws jawLine[0]. Columns where
            // the index falls outside the line are skipped, so the first shift columns of the
            // chart stay empty.
            int valueIndex = startIndex + i - shift; // Применяем смещение
            
            // Проверяем границы
            if (valueIndex >= 0 && valueIndex < line.size()) {
                double value = line.get(valueIndex);
                
                double x = i * candleWidth + candleWidth/2;
                
                // Maps a price onto a canvas y where higher prices sit nearer the top: maxPrice
                // goes to 0 and minPrice goes to chartHeight. The draw method returns earlier when
                // maxPrice <= minPrice, so this division is never by zero there.
                double y = chartHeight - ((value - minPrice) / (maxPrice - minPrice)) * chartHeight;
                // Values outside the visible price range are pinned to the chart edge instead of
                // being drawn off the canvas.
                y = Math.max(0, Math.min(chartHeight, y));
                
                // Segments only join consecutive drawn points. The first point in range starts the
                // line without a stroke.
                if (hasPrevious && previousY >= 0 && previousY <= chartHeight) {
                    gc.strokeLine(previousX, previousY, x, y);
                }
                
                previousX = x;
                previousY = y;
                hasPrevious = true;
            }
        }
    }
    public int getJawPeriod() { return jawPeriod; }
    public void setJawPeriod(int jawPeriod) { 
        // A period of zero or below is ignored, which keeps the SMMA division and the seed loop
        // valid.
        if (jawPeriod > 0) {
            this.jawPeriod = jawPeriod; 
            invalidate();
        }
    }
    
    public int getTeethPeriod() { return teethPeriod; }
    public void setTeethPeriod(int teethPeriod) { 
        if (teethPeriod > 0) {
            this.teethPeriod = teethPeriod; 
            invalidate();
        }
    }
    
    public int getLipsPeriod() { return lipsPeriod; }
    public void setLipsPeriod(int lipsPeriod) { 
        if (lipsPeriod > 0) {
            this.lipsPeriod = lipsPeriod; 
            invalidate();
        }
    }
    
    public int getJawShift() { return jawShift; }
    /**
     * Shift setters do not invalidate: a shift only moves drawing and does not change computed
     * values.
     */
    public void setJawShift(int jawShift) { this.jawShift = jawShift; }
    
    public int getTeethShift() { return teethShift; }
    public void setTeethShift(int teethShift) { this.teethShift = teethShift; }
    
    public int getLipsShift() { return lipsShift; }
    public void setLipsShift(int lipsShift) { this.lipsShift = lipsShift; }
    
    public void setJawColor(Color jawColor) { this.jawColor = jawColor; }
    public void setTeethColor(Color teethColor) { this.teethColor = teethColor; }
    public void setLipsColor(Color lipsColor) { this.lipsColor = lipsColor; }

    /**
     * These return copies, so callers cannot change the internal lines.
     */
    public List<Double> getJawLine() { return new ArrayList<>(jawLine); }
    public List<Double> getTeethLine() { return new ArrayList<>(teethLine); }
    public List<Double> getLipsLine() { return new ArrayList<>(lipsLine); }
    public List<Double> getValues() { return new ArrayList<>(values); }

    /**
     * Возвращает текущее значение Jaw линии
     */
    public double getCurrentJaw() {
        // An empty line reports 0.0 instead of failing. The trend and price comparisons below read
        // this 0.0 as a real value.
        return jawLine.isEmpty() ? 0.0 : jawLine.get(jawLine.size() - 1);
    }
    
    /**
     * Возвращает текущее значение Teeth линии
     */
    public double getCurrentTeeth() {
        return teethLine.isEmpty() ? 0.0 : teethLine.get(teethLine.size() - 1);
    }
    
    /**
     * Возвращает текущее значение Lips линии
     */
    public double getCurrentLips() {
        return lipsLine.isEmpty() ? 0.0 : lipsLine.get(lipsLine.size() - 1);
    }

  
    /**
     * Определяет состояние "спящего" аллигатора 
     * (линии переплетены и близки друг к другу)
     */
    public boolean isAlligatorSleeping() {
        if (jawLine.isEmpty() || teethLine.isEmpty() || lipsLine.isEmpty()) {
            // With any line empty, the indicator counts as sleeping. In that case hunting is
            // false, so awakening is also false.
            return true;
        }
        
        double jaw = getCurrentJaw();
        double teeth = getCurrentTeeth();
        double lips = getCurrentLips();
        
        double maxValue = Math.max(Math.max(jaw, teeth), lips);
        double minValue = Math.min(Math.min(jaw, teeth), lips);
        double range = maxValue - minValue;
        
        // Если разница между линиями мала, аллигатор "спит"
        double avgValue = (jaw + teeth + lips) / 3.0;
        // The spread of the three latest values is measured relative to their mean. Values 100,
        // 100.05 and 100.02 give 0.05/100.02 ≈ 0.0005, which is below 0.001, so the result is
        // "sleeping". A mean of zero or below produces NaN or a negative ratio, and the result
        // then follows the < comparison.
        return (range / avgValue) < 0.001; // Менее 0.1% разницы
    }
    
    /**
     * Определяет состояние "пробуждающегося" аллигатора
     */
    public boolean isAlligatorAwakening() {
        // The three states do not overlap: sleeping takes priority, hunting needs a strict
        // ordering, and anything else counts as awakening. Lines that are close together and also
        // strictly ordered count as sleeping.
        return !isAlligatorSleeping() && !isAlligatorHunting();
    }
    
    /**
     * Определяет состояние "охотящегося" аллигатора 
     * (линии четко разделены)
     */
    public boolean isAlligatorHunting() {
        if (jawLine.isEmpty() || teethLine.isEmpty() || lipsLine.isEmpty()) {
            return false;
        }
        
        double jaw = getCurrentJaw();
        double teeth = getCurrentTeeth();
        double lips = getCurrentLips();
        
        // Бычий сигнал: Lips > Teeth > Jaw
        boolean bullishAlignment = (lips > teeth && teeth > jaw);
        
        // Медвежий сигнал: Lips < Teeth < Jaw  
        boolean bearishAlignment = (lips < teeth && teeth < jaw);
        
        return bullishAlignment || bearishAlignment;
    }
    
    /**
     * Определяет направление тренда на основе расположения линий
     */
    public boolean isUptrend() {
        if (jawLine.isEmpty() || teethLine.isEmpty() || lipsLine.isEmpty()) {
            return false;
        }
        
        double jaw = getCurrentJaw();
        double teeth = getCurrentTeeth();
        double lips = getCurrentLips();
        
        return lips > teeth && teeth > jaw;
    }
    
    /**
     * Определяет нисходящий тренд
     */
    public boolean isDowntrend() {
        if (jawLine.isEmpty() || teethLine.isEmpty() || lipsLine.isEmpty()) {
            return false;
        }
        
        double jaw = getCurrentJaw();
        double teeth = getCurrentTeeth();
        double lips = getCurrentLips();
        
        return lips < teeth && teeth < jaw;
    }
    
    /**
     * Проверяет, находится ли цена выше всех линий индикатора
     */
    public boolean isPriceAboveAlligator(double price) {
        // With no calculated data every current value is 0.0, so any positive price counts as
        // above the alligator.
        return price > getCurrentJaw() && price > getCurrentTeeth() && price > getCurrentLips();
    }
    
    /**
     * Проверяет, находится ли цена ниже всех линий индикатора
     */
    public boolean isPriceBelowAlligator(double price) {
        return price < getCurrentJaw() && price < getCurrentTeeth() && price < getCurrentLips();
    }

    @Override
    public String toString() {
        return String.format("Alligator - Jaw: %.5f, Teeth: %.5f, Lips: %.5f", 
            getCurrentJaw(), getCurrentTeeth(), getCurrentLips());
    }
}
