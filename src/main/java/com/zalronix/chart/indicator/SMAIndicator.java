/*
 * Computes a simple moving average of closing prices and draws it as a line over the price chart.
 * calculate fills values, where entry k averages the closes of candles k through k + period - 1
 * and so belongs to candle k + period - 1. draw, getValueAt and getValueAtIndex all turn a candle
 * index into an entry index by subtracting period - 1. draw scales the line with the price range
 * the caller passes, not with the indicator's own bounds. Settings may arrive as typed objects or
 * as strings, and applying them clears calculated.
 */
package com.zalronix.chart.indicator;

import com.zalronix.chart.data.CandleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Simple Moving Average индикатор
 */
public class SMAIndicator extends Indicator {
    private int period = 20;
    private Color smaColor = Color.BLUE;
    private double lineWidth = 1.5;
    /**
     * With period 20, values[0] belongs to candle 19.
     */
    private List<Double> values = new ArrayList<>();

    public SMAIndicator() {
        super("SMA", "Simple Moving Average", IndicatorType.ON_PRICE_CHART);
        // shortName embeds the period and is rebuilt wherever the period changes.
        this.shortName = "SMA(" + period + ")";
    }

    public SMAIndicator(int period) {
        this();
        // Stored as given, without setPeriod's positive check; shortName is rebuilt because this()
        // built it with the default 20.
        this.period = period;
        this.shortName = "SMA(" + period + ")";
    }

    public SMAIndicator(int period, Color smaColor) {
        this(period);
        // Assigned directly, so unlike setSmaColor a null color is accepted here.
        this.smaColor = smaColor;
    }

    @Override
    public void calculate(List<CandleData> data) {
        // The bounds are reset to the extremes below so the first average replaces both; with too
        // little data they stay at these extremes.
        values.clear();

        // Сбрасываем значения min/max
        minValue = Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;

        if (data == null || data.size() < period) {
            calculated = false;
            return;
        }

        // Рассчитываем SMA для каждой свечи, начиная с определенного периода
        for (int i = period - 1; i < data.size(); i++) {
            double sum = 0;

            // Суммируем цены закрытия за период
            for (int j = i - period + 1; j <= i; j++) {
                // Example with period 3 and closes 10, 11, 12, 13: values become 11 and 12,
                // belonging to candles 2 and 3.
                sum += data.get(j).getClose();
            }

            double sma = sum / period;
            values.add(sma);

            // Обновляем min/max значения
            if (sma < minValue) minValue = sma;
            if (sma > maxValue) maxValue = sma;
        }

        calculated = true;
    }

    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight,
                     int firstVisibleIndex, int lastVisibleIndex, double candleWidth,
                     List<CandleData> data, double minPrice, double maxPrice) {
        // Hidden indicators and uncalculated ones draw nothing.
        if (values.isEmpty() || !visible) return;

        // Сохраняем текущие установки
        gc.save();

        // Устанавливаем цвет и ширину линии для индикатора
        gc.setStroke(smaColor);
        // The save above and the restore on both exits keep this stroke color and width from
        // carrying over into later drawing.
        gc.setLineWidth(lineWidth);

        // Рассчитываем масштаб Y
        double priceRange = maxPrice - minPrice;
        // A flat range would divide by zero and a negative one would flip the axis, so nothing is
        // drawn.
        if (priceRange <= 0) {
            gc.restore();
            return;
        }

        // Координаты предыдущей точки для соединения линий
        double prevX = -1;
        // -1 marks that no point has been plotted yet, since real x values are not negative for a
        // non-negative candleWidth.
        double prevY = -1;

        // Индекс, с которого начинаются значения SMA
        int smaFirstValueIndex = period - 1;

        // Рисуем линию SMA
        for (int i = firstVisibleIndex; i <= lastVisibleIndex && i < data.size(); i++) {
            int valueIndex = i - smaFirstValueIndex;

            // Проверяем, что индекс значения находится в допустимом диапазоне
            if (valueIndex >= 0 && valueIndex < values.size()) {
                double sma = values.get(valueIndex);

                // Рассчитываем координаты
                double x = (i - firstVisibleIndex) * candleWidth + candleWidth / 2;
                // Example: with minPrice 100, maxPrice 200 and chartHeight 400, an SMA of 150 is
                // drawn at y = 200; an SMA above maxPrice gets a negative y, and the prevY check
                // then draws no segment starting from that point.
                double y = chartHeight - ((sma - minPrice) / priceRange * chartHeight);

                // Если это не первая точка, рисуем линию к предыдущей точке
                if (prevX >= 0 && prevY >= 0) {
                    gc.strokeLine(prevX, prevY, x, y);
                }

                prevX = x;
                prevY = y;
            }
        }

        // Восстанавливаем графический контекст
        gc.restore();
    }

    @Override
    public String getValueAt(int index) {
        // Учитываем смещение, так как SMA начинает считаться только с определенного индекса
        int valueIndex = index - (period - 1);

        // Example with period 20: candle 19 maps to values[0], while candle 18 returns N/A.
        if (valueIndex >= 0 && valueIndex < values.size()) {
            return formatValue(values.get(valueIndex));
        }
        return "N/A";
    }

    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        // The key carries the period, and the value is N/A for candles without an average.
        allValues.put("SMA(" + period + ")", getValueAt(index));
        return allValues;
    }

    @Override
    public Indicator createCopy() {
        // Configuration only; the copy's values stay empty until it is calculated.
        SMAIndicator copy = new SMAIndicator(this.period, this.smaColor);
        copy.lineWidth = this.lineWidth;
        copy.visible = this.visible;
        copy.showInMainWindow = this.showInMainWindow;
        copy.precision = this.precision;
        return copy;
    }

    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("period")) {
            Object periodObj = settings.get("period");
            // The period is read from an Integer or numeric String; other types and unparsable
            // text are ignored, as is a non-positive result in setPeriod.
            if (periodObj instanceof Integer) {
                setPeriod((Integer) periodObj);
            } else if (periodObj instanceof String) {
                try {
                    setPeriod(Integer.parseInt((String) periodObj));
                } catch (NumberFormatException e) {
                    // Игнорируем ошибку
                }
            }
        }

        if (settings.containsKey("color")) {
            Object colorObj = settings.get("color");
            if (colorObj instanceof Color) {
                setSmaColor((Color) colorObj);
            } else if (colorObj instanceof String) {
                try {
                    // Color.web throws on text it cannot parse, and that case keeps the current
                    // color.
                    setSmaColor(Color.web((String) colorObj));
                } catch (Exception e) {
                    // Игнорируем ошибку
                }
            }
        }

        if (settings.containsKey("lineWidth")) {
            Object widthObj = settings.get("lineWidth");
            // Only Double or String values are read, so an Integer width is ignored.
            if (widthObj instanceof Double) {
                setLineWidth((Double) widthObj);
            } else if (widthObj instanceof String) {
                try {
                    setLineWidth(Double.parseDouble((String) widthObj));
                } catch (NumberFormatException e) {
                    // Игнорируем ошибку
                }
            }
        }


        // Сбрасываем расчеты, чтобы пересчитать с новыми параметрами
        calculated = false;
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        // The color is saved as a string, which applySettings turns back through Color.web; the
        // visible entry is not read back by applySettings.
        settings.put("color", smaColor.toString());
        settings.put("lineWidth", lineWidth);
        settings.put("visible", visible);
        return settings;
    }

    @Override
    public boolean requiresVolumeData() {
        return false; // SMA не требует данных о объеме
    }

    @Override
    public int getRequiredHistorySize() {
        return period; // Нужно минимум period свечей для расчета SMA
    }

    // Геттеры и сеттеры

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        // Non-positive values and the current period are ignored, so setting the same period keeps
        // the computed values.
        if (period > 0 && period != this.period) {
            this.period = period;
            this.shortName = "SMA(" + period + ")";
            values.clear();
            calculated = false;
        }
    }

    public Color getSmaColor() {
        return smaColor;
    }

    public void setSmaColor(Color smaColor) {
        if (smaColor != null) {
            this.smaColor = smaColor;
        }
    }

    public double getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(double lineWidth) {
        if (lineWidth > 0) {
            this.lineWidth = lineWidth;
        }
    }

    /**
     * Возвращает текущее значение индикатора (последнее доступное)
     */
    public double getCurrentValue() {
        // NaN marks that there is no value; test for it with Double.isNaN, since NaN never equals
        // itself.
        if (values.isEmpty()) {
            return Double.NaN;
        }
        return values.get(values.size() - 1);
    }

    /**
     * Возвращает значение индикатора для указанной свечи
     */
    public double getValueAtIndex(int index) {
        // Same candle-to-entry mapping as getValueAt, returning NaN instead of N/A.
        int valueIndex = index - (period - 1);
        if (valueIndex >= 0 && valueIndex < values.size()) {
            return values.get(valueIndex);
        }
        return Double.NaN;
    }

    /**
     * Возвращает список всех рассчитанных значений
     */
    public List<Double> getValues() {
        return new ArrayList<>(values);
    }

    /**
     * Проверяет, есть ли рассчитанные значения
     */
    public boolean hasValidValues() {
        // False after applySettings until calculate runs again, even though values may still hold
        // the old averages.
        return !values.isEmpty() && calculated;
    }

    @Override
    public String toString() {
        // Same text as shortName for the current period.
        return "SMA(" + period + ")";
    }
}
