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
 * Indicador Awesome Oscillator (AO)
 * Muestra el momentum del mercado como un histograma de barras con valores positivos/negativos
 */
public class AOIndicator extends Indicator {

    // Parámetros del indicador
    private int fastPeriod = 5;
    private int slowPeriod = 34;

    // Configuración de colores
    private Color positiveColor = Color.LIME;        // Color del valor actual cuando es positivo
    private Color negativeColor = Color.RED;         // Color para valores negativos no crecientes
    private Color increasingColor = Color.LIME;      // Color para barras crecientes (positivas)
    private Color decreasingColor = Color.RED;

    // Datos calculados
    private List<Double> values;

    public AOIndicator() {
        super("AO", "Awesome Oscillator", IndicatorType.SUB_WINDOW);
        this.values = new ArrayList<>();
    }

    public AOIndicator(int fastPeriod, int slowPeriod) {
        this();
        this.fastPeriod = fastPeriod;
        this.slowPeriod = slowPeriod;
    }

    @Override
    public void calculate(List<CandleData> candleData) {
        values.clear();

        // With fewer candles than slowPeriod the slow average has no entries, so values stays
        // empty and calculated is reset to false.
        if (candleData.size() < slowPeriod) {
            calculated = false;
            return;
        }

        // Calcular precios medios
        List<Double> medianPrices = new ArrayList<>();
        for (CandleData candle : candleData) {
            // The median price (high + low) / 2 is the only price input; open, close and volume
            // are ignored.
            double medianPrice = (candle.getHigh() + candle.getLow()) / 2.0;
            medianPrices.add(medianPrice);
        }

        // Calcular SMA rápida y lenta de los precios medios
        List<Double> fastSMA = calculateSMAList(medianPrices, fastPeriod);
        List<Double> slowSMA = calculateSMAList(medianPrices, slowPeriod);

        // AO = SMA rápida - SMA lenta
        int startIndex = slowPeriod - fastPeriod;

        // fastSMA entry i and slowSMA entry i - startIndex both end on candle i + fastPeriod - 1,
        // so each AO value pairs the two averages of the same candle. With 5/34: fastSMA[29] and
        // slowSMA[0] both end on candle 33.
        for (int i = startIndex; i < fastSMA.size(); i++) {
            int slowIndex = i - startIndex;
            if (slowIndex < slowSMA.size()) {
                // values[k] belongs to candle k + slowPeriod - 1; the drawing code and getValueAt
                // rely on this offset when mapping candle positions to values.
                double aoValue = fastSMA.get(i) - slowSMA.get(slowIndex);
                values.add(aoValue);

                // Actualizar valores min/max
                if (aoValue < minValue) minValue = aoValue;
                if (aoValue > maxValue) maxValue = aoValue;
            }
        }

        calculated = true;
        lastCalculation = LocalDateTime.now();
    }

    /**
     * Simple moving average, one entry per full window. The first entry ends at index period - 1,
     * so the list holds size - period + 1 entries (40 prices with period 5 give 36). It is empty
     * when there are fewer values than period.
     */
    private List<Double> calculateSMAList(List<Double> values, int period) {
        List<Double> smaList = new ArrayList<>();

        if (values.size() < period) return smaList;

        for (int i = period - 1; i < values.size(); i++) {
            double sum = 0.0;
            // The window is summed again for each output, which costs O(n * period); there is no
            // running sum.
            for (int j = i - period + 1; j <= i; j++) {
                sum += values.get(j);
            }
            smaList.add(sum / period);
        }

        return smaList;
    }

    @Override
    public void draw(GraphicsContext gc, double width, double height,
                     int startIndex, int endIndex, double barWidth,
                     List<CandleData> candleData, double minPrice, double maxPrice) {
        // AO es un indicador de sub-ventana, este método no se usa
    }

    /**
     * Dibuja el indicador AO en una sub-ventana
     * @param gc Contexto gráfico
     * @param chartWidth Ancho del chart
     * @param chartHeight Altura de la sub-ventana
     * @param mainChartWidth Ancho del chart principal
     * @param barWidth Ancho de cada barra
     * @param panelWidth Ancho del panel
     * @param panelY Posición Y inicial del panel
     * @param panelHeight Altura del panel
     * @param candleData Datos de velas
     * @param visibleStartIndex Índice inicial visible
     * @param visibleEndIndex Índice final visible
     */
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight,
                     double mainChartWidth, double barWidth, double panelWidth,
                     double panelY, double panelHeight,
                     List<CandleData> candleData, int visibleStartIndex, int visibleEndIndex) {

        if (values.isEmpty() || candleData.isEmpty()) return;

        // Dibujar fondo de la sub-ventana
        gc.setFill(Color.rgb(20, 20, 20));
        gc.fillRect(0, panelY, panelWidth, panelHeight);

        // Dibujar borde
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, panelY, panelWidth, panelHeight);

        // Calcular rango de escala para este datos
        double min = 0;
        double max = 0;

        // Buscar min y max en el rango visible
        int offset = slowPeriod - 1; // Ajustar por el período del indicador

        // The loop runs over candleData.size() slots starting at visibleStartIndex, not up to
        // visibleEndIndex. The range starts at zero, where the bars begin, and widens to the
        // values found.
        for (int i = 0; i < candleData.size(); i++) {
            int valueIndex = visibleStartIndex + i - offset;
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double value = values.get(valueIndex);
                if (value < min) min = value;
                if (value > max) max = value;
            }
        }

        double range = max - min;
        // A zero range would make the divisions in the scaling code undefined, so it is replaced
        // by 1.
        if (range == 0) range = 1;

        // Dibujar línea de cero
        drawZeroLine(gc, panelWidth, panelY, panelHeight, min, range);

        // Dibujar histograma AO
        drawAOHistogram(gc, panelWidth, panelY, panelHeight, candleData,
                visibleStartIndex, min, range);

        // Dibujar título
        drawTitle(gc, panelY);
    }

    private void drawZeroLine(GraphicsContext gc, double width, double panelY,
                              double panelHeight, double minValue, double range) {
        // Calcular posición Y de la línea cero
        if (minValue <= 0 && (minValue + range) >= 0) {
            double zeroRatio = (0 - minValue) / range;
            double zeroY = panelY + panelHeight * (1 - zeroRatio);

            gc.setStroke(Color.GRAY);
            gc.setLineWidth(0.5);
            gc.strokeLine(0, zeroY, width, zeroY);
        }
    }

    private void drawAOHistogram(GraphicsContext gc, double width, double panelY,
                                 double panelHeight, List<CandleData> candleData,
                                 int visibleStartIndex, double minValue, double range) {

        if (values.isEmpty()) return;

        // Bar width is the panel width split over every candle in the list, independent of the
        // main chart's barWidth.
        double barWidth = width / candleData.size();

        // Calcular posición Y de la línea cero
        double zeroRatio = (0 - minValue) / range;
        double zeroY = panelY + panelHeight * (1 - zeroRatio);

        int offset = slowPeriod - 1;

        for (int i = 0; i < candleData.size(); i++) {
            int valueIndex = visibleStartIndex + i - offset;

            if (valueIndex >= 0 && valueIndex < values.size()) {
                double value = values.get(valueIndex);

                // Each bar takes up the middle 80% of its slot, leaving a 10% gap on each side.
                double x = i * barWidth + barWidth * 0.1;
                double valueY = panelY + panelHeight * (1 - (value - minValue) / range);

                // Determinar color basado en el valor y la tendencia
                Color barColor = determineBarColor(valueIndex);
                gc.setFill(barColor);

                // Dibujar barra desde la línea cero
                double barHeight = Math.abs(valueY - zeroY);
                double barTop = Math.min(valueY, zeroY);

                gc.fillRect(x, barTop, barWidth * 0.8, barHeight);

                // Borde de la barra para mejor visibilidad
                gc.setStroke(Color.BLACK);
                gc.setLineWidth(0.5);
                gc.strokeRect(x, barTop, barWidth * 0.8, barHeight);
            }
        }
    }

    /**
     * Determina el color de una barra basado en su valor y tendencia
     */
    private Color determineBarColor(int index) {
        // An out-of-range index falls back to gray instead of throwing an exception.
        if (index >= values.size()) return Color.GRAY;

        double value = values.get(index);
        boolean isBullish = value >= 0;

        // Verificar tendencia creciente/decreciente
        boolean isIncreasing = index > 0 && value > values.get(index - 1);

        // A value of exactly zero counts as bullish. Falling positive bars use decreasingColor
        // and rising negative bars a fixed dark shade.
        if (isBullish) {
            return isIncreasing ? increasingColor : decreasingColor;
        } else {
            return isIncreasing ? Color.DARKRED : negativeColor;
        }
    }

    private void drawTitle(GraphicsContext gc, double panelY) {
        // Nombre del indicador con parámetros
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        String title = "Awesome Oscillator (" + fastPeriod + "," + slowPeriod + ")";
        gc.fillText(title, 5, panelY + 15);

        // Valor actual si está disponible
        if (!values.isEmpty()) {
            double currentValue = values.get(values.size() - 1);
            // Zero is shown in positiveColor because the test is >= 0.
            Color valueColor = currentValue >= 0 ? positiveColor : negativeColor;

            gc.setFill(valueColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            String valueText = String.format("%.5f", currentValue);
            gc.fillText(valueText, 220, panelY + 15);
        }
    }

    @Override
    public String getValueAt(int index) {
        // Converts a candle index to a value index; any candle before slowPeriod - 1 returns
        // "N/A".
        int valueIndex = index - (slowPeriod - 1);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            return formatValue(values.get(valueIndex));
        }
        return "N/A";
    }

    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        allValues.put("AO", getValueAt(index));
        return allValues;
    }

    /**
     * Obtiene la señal actual del AO
     * @return true si está por encima de 0 (bullish), false en caso contrario
     */
    public boolean isBullish() {
        if (values.isEmpty()) return false;
        // Strictly above zero, so zero is neither bullish nor bearish.
        return values.get(values.size() - 1) > 0;
    }

    /**
     * Verifica si el AO está en tendencia bajista
     */
    public boolean isBearish() {
        if (values.isEmpty()) return false;
        return values.get(values.size() - 1) < 0;
    }

    /**
     * Verifica si el momentum está aumentando (barras verdes crecientes)
     */
    public boolean isIncreasing() {
        if (values.size() < 2) return false;
        return values.get(values.size() - 1) > values.get(values.size() - 2);
    }

    /**
     * Verifica si el momentum está disminuyendo (barras rojas decrecientes)
     */
    public boolean isDecreasing() {
        if (values.size() < 2) return false;
        return values.get(values.size() - 1) < values.get(values.size() - 2);
    }

    /**
     * Verifica señal de dos picos (Twin Peaks): valor actual negativo y creciente
     */
    public boolean isTwinPeaksSignal() {
        // Requires five values, but only the last two are compared through isIncreasing.
        if (values.size() < 5) return false;

        int last = values.size() - 1;
        double current = values.get(last);

        return current < 0 && isIncreasing();
    }

    /**
     * Verifica señal de platillo (Saucer)
     */
    public boolean isSaucerSignal() {
        if (values.size() < 3) return false;

        int last = values.size() - 1;
        double v3 = values.get(last - 2);
        double v2 = values.get(last - 1);
        double v1 = values.get(last);

        // Tres valores negativos: el del medio es el mínimo y el último vuelve a subir
        return v3 < 0 && v2 < 0 && v1 < 0 && v2 < v3 && v1 > v2;
    }

    @Override
    public Indicator createCopy() {
        // Calculated values are not copied, so the copy needs to run calculate before it draws.
        AOIndicator copy = new AOIndicator(fastPeriod, slowPeriod);
        copy.positiveColor = positiveColor;
        copy.negativeColor = negativeColor;
        copy.increasingColor = increasingColor;
        copy.decreasingColor = decreasingColor;
        copy.visible = visible;
        copy.precision = precision;
        return copy;
    }

    @Override
    public void applySettings(Map<String, Object> settings) {
        // Fast is applied before slow, and each setter checks against the current value of the
        // other. Fast is applied again after slow so a new fast value above the old slow value
        // is kept.
        if (settings.containsKey("fastPeriod")) {
            Object fast = settings.get("fastPeriod");
            // Values that are not Integer are ignored without an error.
            if (fast instanceof Integer) setFastPeriod((Integer) fast);
        }
        if (settings.containsKey("slowPeriod")) {
            Object slow = settings.get("slowPeriod");
            if (slow instanceof Integer) setSlowPeriod((Integer) slow);
        }
        if (settings.containsKey("fastPeriod")) {
            Object fast = settings.get("fastPeriod");
            if (fast instanceof Integer) setFastPeriod((Integer) fast);
        }
        if (settings.containsKey("positiveColor")) {
            Object color = settings.get("positiveColor");
            if (color instanceof Color) setPositiveColor((Color) color);
        }
        if (settings.containsKey("negativeColor")) {
            Object color = settings.get("negativeColor");
            if (color instanceof Color) setNegativeColor((Color) color);
        }
        if (settings.containsKey("increasingColor")) {
            Object color = settings.get("increasingColor");
            if (color instanceof Color) setIncreasingColor((Color) color);
        }
        if (settings.containsKey("decreasingColor")) {
            Object color = settings.get("decreasingColor");
            if (color instanceof Color) setDecreasingColor((Color) color);
        }
        if (settings.containsKey("visible")) {
            Object vis = settings.get("visible");
            if (vis instanceof Boolean) setVisible((Boolean) vis);
        }
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("fastPeriod", fastPeriod);
        settings.put("slowPeriod", slowPeriod);
        settings.put("positiveColor", positiveColor);
        settings.put("negativeColor", negativeColor);
        settings.put("increasingColor", increasingColor);
        settings.put("decreasingColor", decreasingColor);
        settings.put("visible", visible);
        return settings;
    }

    @Override
    public boolean requiresVolumeData() {
        return false; // AO solo usa precios high/low
    }

    @Override
    public int getRequiredHistorySize() {
        return slowPeriod; // Necesita al menos el período lento
    }

    // Getters y Setters
    public int getFastPeriod() { return fastPeriod; }
    public void setFastPeriod(int fastPeriod) {
        // The period must stay positive and below slowPeriod; otherwise the call does nothing.
        if (fastPeriod > 0 && fastPeriod < slowPeriod) {
            this.fastPeriod = fastPeriod;
            this.values.clear(); // Limpiar para recalcular
            invalidate();
        }
    }

    public int getSlowPeriod() { return slowPeriod; }
    public void setSlowPeriod(int slowPeriod) {
        if (slowPeriod > fastPeriod) {
            this.slowPeriod = slowPeriod;
            this.values.clear(); // Limpiar para recalcular
            invalidate();
        }
    }

    public Color getPositiveColor() { return positiveColor; }
    public void setPositiveColor(Color positiveColor) {
        this.positiveColor = positiveColor;
    }

    public Color getNegativeColor() { return negativeColor; }
    public void setNegativeColor(Color negativeColor) {
        this.negativeColor = negativeColor;
    }

    public Color getIncreasingColor() { return increasingColor; }
    public void setIncreasingColor(Color increasingColor) {
        this.increasingColor = increasingColor;
    }

    public Color getDecreasingColor() { return decreasingColor; }
    public void setDecreasingColor(Color decreasingColor) {
        this.decreasingColor = decreasingColor;
    }

    /**
     * Obtiene la altura preferida para este indicador
     * @return Altura en píxeles
     */
    public double getPreferredHeight() {
        return 100; // Altura estándar para sub-ventana AO
    }

    /**
     * Obtiene el valor actual del AO
     * @return Último valor calculado
     */
    public double getCurrentValue() {
        return values.isEmpty() ? 0 : values.get(values.size() - 1);
    }

    /**
     * Obtiene los valores del AO
     * @return Lista de valores AO
     */
    public List<Double> getValues() {
        // Returns the live internal list, so changes made by the caller affect this indicator.
        return values;
    }
}
