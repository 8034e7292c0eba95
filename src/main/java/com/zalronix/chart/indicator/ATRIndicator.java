/*
 * Computes the Average True Range of a candle series and draws it as a line in its own panel.
 * calculate builds a true range per candle, seeds the average with a simple mean and then smooths
 * it, storing one value per candle from index period - 1 onward. It also sets minValue and
 * maxValue, with a margin, and these give the vertical scale used by drawing and the scale labels.
 * valuesOffset links candle indices to value indices in the drawing code, getValueAt and
 * getAllValuesAt, so calculate must run before draw shows anything.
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

public class ATRIndicator extends Indicator {

    private int period = 14;
    private Color atrColor = Color.ORANGE;

    // Datos calculados
    private List<Double> values;
    /**
     * Candle index minus this offset gives the index into values; it is only updated in calculate,
     * so it stays consistent with the stored values until the next calculation.
     */
    private int valuesOffset;

    public ATRIndicator() {
        super("ATR", "Average True Range", IndicatorType.SUB_WINDOW);
        this.values = new ArrayList<>();
        this.minValue = 0;
        // Until calculate sets a real range, the scale spans zero to Double.MAX_VALUE.
        this.maxValue = Double.MAX_VALUE;
    }

    public ATRIndicator(int period) {
        this();
        this.period = period;
    }

    @Override
    public void calculate(List<CandleData> candleData) {
        values.clear();
        // The offset is set before the size check, so it already matches the current period even
        // when no values are produced.
        valuesOffset = period - 1;

        if (candleData.size() < period) {
            calculated = false;
            return;
        }

        // Calcular True Range para cada vela
        double[] trueRanges = new double[candleData.size()];
        for (int i = 0; i < candleData.size(); i++) {
            if (i == 0) {
                // The first candle has no previous close, so its true range is just high minus
                // low.
                trueRanges[i] = candleData.get(i).getHigh() - candleData.get(i).getLow();
            } else {
                double tr1 = candleData.get(i).getHigh() - candleData.get(i).getLow();
                double tr2 = Math.abs(candleData.get(i).getHigh() - candleData.get(i - 1).getClose());
                double tr3 = Math.abs(candleData.get(i).getLow() - candleData.get(i - 1).getClose());
                trueRanges[i] = Math.max(tr1, Math.max(tr2, tr3));
            }
        }

        // Calcular ATR (Media exponencial de True Range)
        for (int i = period - 1; i < candleData.size(); i++) {
            double atr;

            if (i == period - 1) {
                // Primera media: promedio simple
                double sum = 0;
                for (int j = 0; j <= i; j++) {
                    sum += trueRanges[j];
                }
                // The seed uses the first period true ranges, indices 0 through period - 1, and
                // lands at candle period - 1.
                atr = sum / period;
            } else {
                // Siguientes valores: EMA
                atr = (values.get(values.size() - 1) * (period - 1) + trueRanges[i]) / period;
            }

            // values[k] belongs to candle k + period - 1; readers subtract valuesOffset from the
            // candle index.
            values.add(atr);
        }

        // Actualizar rango dinámicamente
        updateMinMaxValues();
        this.calculated = true;
    }

    private void updateMinMaxValues() {
        if (!values.isEmpty()) {
            minValue = values.stream().mapToDouble(Double::doubleValue).min().orElse(0);
            maxValue = values.stream().mapToDouble(Double::doubleValue).max().orElse(1);

            // Añadir margen
            double margin = (maxValue - minValue) * 0.1;
            // A 10% margin of the span is added on both sides, with the floor clamped at zero. For
            // example, values from 1.0 to 2.0 give a scale from 0.9 to 2.1.
            minValue = Math.max(0, minValue - margin);
            maxValue = maxValue + margin;
        }
    }

    @Override
    public void draw(GraphicsContext gc, double width, double height,
                     int startIndex, int endIndex, double barWidth,
                     List<CandleData> candleData, double minPrice, double maxPrice) {

        // ATR siempre se dibuja en sub-ventana
        if (!values.isEmpty() && !candleData.isEmpty()) {
            // minPrice and maxPrice are ignored; the panel uses its own minValue and maxValue and
            // draws from the canvas origin.
            drawSubWindow(gc, width, height, startIndex, endIndex, barWidth, candleData);
        }
    }

    private void drawSubWindow(GraphicsContext gc, double width, double height,
                               int startIndex, int endIndex, double barWidth,
                               List<CandleData> candleData) {

        // Fondo de la sub-ventana
        gc.setFill(Color.rgb(20, 20, 20));
        gc.fillRect(0, 0, width, height);

        // Borde
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeRect(0, 0, width, height);

        // Dibujar ATR
        drawATRLine(gc, width, height, startIndex, endIndex, barWidth);

        // Título y valores
        drawTitle(gc);
        drawScaleLabels(gc, width, height);
    }

    private void drawATRLine(GraphicsContext gc, double width, double height,
                             int startIndex, int endIndex, double barWidth) {
        if (values.isEmpty()) return;

        double valueRange = maxValue - minValue;
        if (valueRange == 0) valueRange = 1;

        gc.setStroke(atrColor);
        gc.setLineWidth(1.5);

        double lastX = 0, lastY = 0;
        boolean firstPoint = true;

        // Drawing starts at the first visible candle that has a value and stops at endIndex or at
        // the last value, whichever comes first. x is measured from startIndex and centred in the
        // bar.
        for (int i = Math.max(startIndex, valuesOffset); i <= endIndex && i - valuesOffset < values.size(); i++) {
            double value = values.get(i - valuesOffset);

            double x = (i - startIndex) * barWidth + barWidth / 2;
            // ATR siempre es positivo, así que invertimos: más ATR = más alto
            double y = height * (1 - (value - minValue) / valueRange);

            // The first point only records a position; each later point draws a segment from the
            // one before it.
            if (!firstPoint) {
                gc.strokeLine(lastX, lastY, x, y);
            }

            lastX = x;
            lastY = y;
            firstPoint = false;
        }

        // Dibujar punto del último valor
        int lastIndex = Math.min(endIndex, values.size() - 1 + valuesOffset);
        // No dot is drawn when the visible range ends before the first candle that has a value.
        if (!values.isEmpty() && lastIndex >= Math.max(startIndex, valuesOffset)) {
            double lastValue = values.get(lastIndex - valuesOffset);
            double x = (lastIndex - startIndex) * barWidth + barWidth / 2;
            double y = height * (1 - (lastValue - minValue) / valueRange);

            gc.setFill(atrColor);
            gc.fillOval(x - 2, y - 2, 4, 4);
        }
    }

    private void drawScaleLabels(GraphicsContext gc, double width, double height) {
        gc.setFill(Color.rgb(160, 160, 160));
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));

        // Etiquetas pequeñas en el borde derecho
        gc.fillText(String.format("%.4f", maxValue), width - 50, 12);
        // The labels sit 50 pixels from the right edge at the top, bottom and middle, and show the
        // padded scale bounds, not the raw extremes.
        gc.fillText(String.format("%.4f", minValue), width - 50, height - 2);

        // Valor medio
        double middle = (minValue + maxValue) / 2;
        gc.fillText(String.format("%.4f", middle), width - 50, height / 2);
    }

    private void drawTitle(GraphicsContext gc) {
        gc.setFill(Color.rgb(200, 200, 200));
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));

        String title = "ATR (" + period + ")";
        gc.fillText(title, 5, 15);

        // Mostrar valor actual si está disponible
        if (!values.isEmpty()) {
            double currentValue = values.get(values.size() - 1);
            gc.setFill(atrColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
            String valueText = String.format("%.4f", currentValue);
            gc.fillText(valueText, 80, 15);
        }
    }

    @Override
    public String getValueAt(int index) {
        if (index - valuesOffset >= 0 && index - valuesOffset < values.size()) {
            return formatValue(values.get(index - valuesOffset));
        }
        return "N/A";
    }

    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        // Out of range, this returns an empty map instead of the "N/A" that getValueAt gives.
        if (index - valuesOffset >= 0 && index - valuesOffset < values.size()) {
            allValues.put("ATR", formatValue(values.get(index - valuesOffset)));
        }
        return allValues;
    }

    @Override
    public Indicator createCopy() {
        // Only the period and colour are copied; the copy starts with no values and must be
        // calculated.
        ATRIndicator copy = new ATRIndicator(period);
        copy.atrColor = atrColor;
        return copy;
    }

    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("period")) {
            // Both entries are cast without a type check, so a value of another type throws
            // ClassCastException. The period is set directly, without the positive check in
            // setPeriod, and the stored values are kept until the next calculate.
            this.period = (Integer) settings.get("period");
        }
        if (settings.containsKey("color")) {
            this.atrColor = (Color) settings.get("color");
        }
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("color", atrColor);
        return settings;
    }

    @Override
    public boolean requiresVolumeData() {
        return false; // ATR solo necesita precios high/low/close, no volumen
    }

    @Override
    public int getRequiredHistorySize() {
        return period;
    }

    // Getters y Setters
    public int getPeriod() { return period; }
    public void setPeriod(int period) {
        // Zero or negative periods are ignored, and the stored values are not recalculated here.
        if (period > 0) this.period = period;
    }

    public Color getAtrColor() { return atrColor; }
    public void setAtrColor(Color atrColor) { this.atrColor = atrColor; }

    /**
     * Obtiene el valor actual del ATR
     * @return Último valor calculado
     */
    public double getCurrentValue() {
        return values.isEmpty() ? 0 : values.get(values.size() - 1);
    }

    /**
     * Obtiene la altura preferida para este indicador
     * @return Altura en píxeles
     */
    public double getPreferredHeight() {
        return 100; // Altura estándar para sub-ventana ATR
    }
}
