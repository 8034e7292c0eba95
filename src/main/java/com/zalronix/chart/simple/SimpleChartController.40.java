/*
 * Computes and paints technical indicators for the candles held by a JavaFX canvas chart. The CCI
 * and ATR indicators each fill a value list in calculate, with null placeholders where there is
 * not yet enough history. They draw those values into their own horizontal band of the canvas, set
 * through setWindow. Parabolic SAR instead fills parallel lists of stop levels and trend flags,
 * and paints them as dots over the price chart. Each indicator converts positions through
 * chart.indexToScreenX, and its attach dialog writes the new settings, recalculates from the
 * chart's candles and asks the chart to redraw.
 */
package com.zalronix.chart.simple;

import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Holds the canvas and the candle list that the nested indicators read directly, since they are
 * static nested classes and may access the controller's private members.
 */
public class SimpleChartController  {

    /**
     * Injected by the FXML loader, so it is null until loading finishes. Indicators read its width
     * on every draw to size their lines and zones.
     */
    @FXML
    private Canvas mainCanvas;
    /**
     * Candle series shared with the indicators: each attach callback passes chart.candles to
     * calculate. Values are indexed the same way, so value i belongs to candle i.
     */
    private List<OhlcData> candles = new ArrayList<>();

    // ==================== INDICATOR TYPES ====================
    
    public enum IndicatorPlacement {
        OVERLAY,      // Overlaid on main chart
        OSCILLATOR    // Drawn in separate window
    }
    
    // ==================== CCI INDICATOR ====================
    
    public static class CciIndicator implements Indicator {
        /**
         * Display name, rebuilt as "CCI(period)" whenever the period changes through the
         * constructor, setParameters or the dialog.
         */
        private String name = "CCI";
        private int period = 20;
        private javafx.scene.paint.Color color = javafx.scene.paint.Color.web("#9C27B0");
        private int upperLevel = 100;
        private int lowerLevel = -100;
        private int lineWidth = 1;  // Line width
        private String lineStyle = "Solid";  // Line style
        private boolean visible = true;
        
        /**
         * One entry per candle after calculate: null for the first period - 1 candles, otherwise
         * the CCI value. The list is empty when there are fewer candles than the period.
         */
        private List<Double> values = new ArrayList<>();
        
        // Separate window
        private double windowY = 0;
        /**
         * Vertical band of the canvas, in pixels, that this indicator draws into. A height of zero
         * or less makes draw return without painting.
         */
        private double windowHeight = 100;
        /**
         * Vertical scale bounds. calculate seeds them at ±200 and pads them, and draw then
         * replaces them with the padded range of the visible values.
         */
        private double minValue = -200;  // CCI can go above ±100
        private double maxValue = 200;
        
        /**
         * Sets only the period. Values stay empty until calculate is called with candles.
         */
        public CciIndicator(int period) {
            this.period = period;
            this.name = "CCI(" + period + ")";
        }
        
        @Override
        public String getName() { return name; }
        
        /**
         * Built from the current period, so it always matches the value that name was last set to.
         */
        @Override
        public String getShortName() { return "CCI(" + period + ")"; }
        
        @Override
        public IndicatorPlacement getType() { return IndicatorPlacement.OSCILLATOR; }
        @Override
        public String getLineStyle() { return lineStyle; }
        @Override
        public void setLineStyle(String lineStyle) { this.lineStyle = lineStyle; }
        @Override
        public int getLineWidth() { return lineWidth; }
        @Override
        public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }
        
        /**
         * Recomputes the whole series from scratch on every call. For each candle it takes the
         * typical price (high + low + close) / 3, averages it over the last period candles, and
         * averages the absolute deviations from that mean. Worked example with period 3 and
         * typical prices 10, 12, 14: the mean is 12, the mean deviation is (2 + 0 + 2) / 3 ≈
         * 1.333, and CCI = (14 - 12) / (0.015 × 1.333) = 100.
         */
        @Override
        public void calculate(List<OhlcData> candles) {
            // Clearing first keeps the list aligned one-to-one with the candles on every
            // recalculation instead of appending to stale values.
            values.clear();
            // Resetting to ±200 means the scale always covers at least -200..200, even when every
            // CCI value stays inside ±100.
            minValue = -200;
            maxValue = 200;
            
            // With too few candles the list stays empty, and draw then paints nothing.
            if (candles == null || candles.size() < period) return;
            
            for (int i = 0; i < candles.size(); i++) {
                // Null placeholders keep index i matching candle i, so the drawing code can map
                // indices straight to x positions.
                if (i < period - 1) {
                    values.add(null);
                    continue;
                }
                
                // Calculate typical price
                double typicalPrice = (candles.get(i).getHigh() + candles.get(i).getLow() + candles.get(i).getClose()) / 3;
                
                // Calculate SMA of typical price
                double sum = 0;
                // Window of exactly period candles ending at i, inclusive. The sum is rebuilt for
                // each i, so the cost is candles × period.
                for (int j = i - period + 1; j <= i; j++) {
                    sum += (candles.get(j).getHigh() + candles.get(j).getLow() + candles.get(j).getClose()) / 3;
                }
                double sma = sum / period;
                
                // Calculate mean deviation
                double meanDev = 0;
                // The deviation is measured from the window's mean typical price, not from the
                // current candle's price.
                for (int j = i - period + 1; j <= i; j++) {
                    double tp = (candles.get(j).getHigh() + candles.get(j).getLow() + candles.get(j).getClose()) / 3;
                    meanDev += Math.abs(tp - sma);
                }
                // Flat prices give a deviation of 0. The next step maps that case to a CCI of 0
                // instead of dividing by zero.
                meanDev /= period;
                
                // Calculate CCI
                double cci = (meanDev == 0) ? 0 : (typicalPrice - sma) / (0.015 * meanDev);
                // Added in the same pass as the null placeholders, which preserves the index
                // alignment.
                values.add(cci);
                
                // The bounds only widen beyond the ±200 seed, for example to -350 when one bar
                // reaches that far.
                minValue = Math.min(minValue, cci);
                maxValue = Math.max(maxValue, cci);
            }
            
            // Add 10% padding to both top and bottom
            double range = maxValue - minValue;
            // The range is at least 400, so padding always applies. Example: bounds -200..200
            // become -240..240.
            maxValue = maxValue + range * 0.1;
            minValue = minValue - range * 0.1;
        }
        
        /**
         * Must be called before draw so the indicator knows its band. The defaults place a
         * 100-pixel band at the top of the canvas.
         */
        public void setWindow(double windowY, double windowHeight) {
            this.windowY = windowY;
            this.windowHeight = windowHeight;
            
        }
        
        /**
         * Rescales to the visible candles, shades the zones above the upper level and below the
         * lower level, draws dashed lines at the upper level, the lower level and zero, and then
         * strokes the CCI line, breaking it at null entries.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            
            // Nothing is drawn before calculate has produced values or while the indicator is
            // hidden.
            if (values.isEmpty() || !visible) {
                return;
            }
            
            if (windowHeight <= 0) {
                return;
            }
            
            // Calculate min/max from visible data
            int startIdx = chart.getVisibleStartIndex();
            int endIdx = chart.getVisibleEndIndex();
            // Sentinels that let the following check tell whether any non-null value fell inside
            // the visible range.
            double visibleMin = Double.MAX_VALUE;
            double visibleMax = -Double.MAX_VALUE;
            
            // The end index is exclusive, and the values.size() bound guards against an end index
            // beyond the calculated series.
            for (int i = startIdx; i < endIdx && i < values.size(); i++) {
                if (values.get(i) != null) {
                    visibleMin = Math.min(visibleMin, values.get(i));
                    visibleMax = Math.max(visibleMax, values.get(i));
                }
            }
            
            // Use visible data range with padding
            if (visibleMin < Double.MAX_VALUE && visibleMax > -Double.MAX_VALUE) {
                double range = visibleMax - visibleMin;
                // A flat visible series (range 0) keeps the previous bounds, so valueToScreenY
                // never divides by zero here.
                if (range > 0) {
                    minValue = visibleMin - range * 0.1;
                    maxValue = visibleMax + range * 0.1;
                }
            }
            
            // Zones and level lines span the full canvas width rather than only the plotted
            // candles.
            double chartWidth = chart.mainCanvas.getWidth();
            
            // Draw overbought/oversold levels
            double upperY = valueToScreenY(upperLevel);
            // Example with windowY 300, height 100 and bounds -240..240: +100 maps to 300 + 100 −
            // (340 / 480) × 100 ≈ 329.2, and -100 maps to about 370.8.
            double lowerY = valueToScreenY(lowerLevel);
            double zeroY = valueToScreenY(0);
            
            
            // Upper and lower zones
            gc.setFill(javafx.scene.paint.Color.web("#FF5722", 0.15));
            // The upper zone runs from the top of the band down to the +100 line, and the lower
            // zone from the -100 line to the bottom of the band.
            gc.fillRect(0, windowY, chartWidth, upperY - windowY);
            gc.setFill(javafx.scene.paint.Color.web("#4CAF50", 0.15));
            gc.fillRect(0, lowerY, chartWidth, (windowY + windowHeight) - lowerY);
            
            // Level lines
            gc.setStroke(javafx.scene.paint.Color.web("#555555"));
            gc.setLineWidth(1);
            // A 3-pixel-on, 3-pixel-off dash pattern is used for the reference lines only. It is
            // cleared before the data line is drawn.
            gc.setLineDashes(3, 3);
            
            gc.strokeLine(0, upperY, chartWidth, upperY);
            gc.strokeLine(0, lowerY, chartWidth, lowerY);
            gc.strokeLine(0, zeroY, chartWidth, zeroY);
            
            gc.setLineDashes(null);
            
            // Draw CCI line
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            
            // Apply line style
            SimpleChartController.applyLineStyle(gc, lineStyle);
            
            // Draw as single continuous line
            gc.beginPath();
            // Tracks whether the current subpath has a first point yet, so the first visible value
            // uses moveTo and later ones use lineTo.
            boolean pathStarted = false;
            
            for (int i = 0; i < values.size(); i++) {
                Double cci = values.get(i);
                // Stroking and opening a new path at each null leaves a gap instead of joining
                // across missing values.
                if (cci == null) {
                    // Break the path for null values
                    if (pathStarted) {
                        gc.stroke();
                        gc.beginPath();
                        pathStarted = false;
                    }
                    continue;
                }
                
                double x = chart.indexToScreenX(i);
                double y = valueToScreenY(cci);
                
                // A 50-pixel margin on each side lets the line enter and leave the canvas edges
                // without being cut off at the last on-screen point. Points outside the margin are
                // skipped, but they do not break the path.
                if (x >= -50 && x <= chartWidth + 50) {
                    if (!pathStarted) {
                        gc.moveTo(x, y);
                        pathStarted = true;
                    } else {
                        gc.lineTo(x, y);
                    }
                }
            }
            
            // Stroke the final path
            if (pathStarted) {
                gc.stroke();
            }
            
            // Clears any dash pattern left on the shared graphics context, so later drawing does
            // not inherit this line's style.
            gc.setLineDashes(null);
            
        }
        
        /**
         * Maps a value linearly into the band, with minValue at the bottom edge (windowY +
         * windowHeight) and maxValue at the top edge (windowY). Equal bounds return the middle of
         * the band so the division cannot fail.
         */
        private double valueToScreenY(double value) {
            if (maxValue == minValue) {
                return windowY + windowHeight / 2;
            }
            // Invert: lower values at bottom, higher values at top
            return windowY + windowHeight - ((value - minValue) / (maxValue - minValue)) * windowHeight;
        }
        
        /**
         * Exposes only period and color. Line width, line style and the levels are not included.
         */
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            params.put("color", color);
            return params;
        }
        
        /**
         * The casts require an Integer and a Color: another type throws ClassCastException, and a
         * null period fails on unboxing. This method does not recalculate, so the caller must call
         * calculate afterwards.
         */
        @Override
        public void setParameters(Map<String, Object> params) {
            // Updating name here keeps it in step with the period.
            if (params.containsKey("period")) {
                this.period = (int) params.get("period");
                this.name = "CCI(" + period + ")";
            }
            if (params.containsKey("color")) {
                this.color = (javafx.scene.paint.Color) params.get("color");
            }
        }
        
        @Override
        public javafx.scene.paint.Color getColor() { return color; }
        
        @Override
        public void setColor(javafx.scene.paint.Color color) { this.color = color; }
        
        @Override
        public boolean isVisible() { return visible; }
        
        @Override
        public void setVisible(boolean visible) { this.visible = visible; }
        
        /**
         * Opens a modal properties dialog for period and color. OK applies both, recalculates from
         * chart.candles and redraws the chart. Cancel leaves everything unchanged.
         */
        @Override
        public void attach(SimpleChartController chart) {
            javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog = new javafx.scene.control.Dialog<>();
            dialog.setTitle("CCI Properties");
            
            javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new javafx.geometry.Insets(20));
            
            // Limits the period the user can enter to 1..500 and starts at the current value.
            javafx.scene.control.Spinner<Integer> periodSpinner = new javafx.scene.control.Spinner<>(1, 500, period);
            grid.add(new javafx.scene.control.Label("Period:"), 0, 0);
            grid.add(periodSpinner, 1, 0);
            
            javafx.scene.control.ColorPicker colorPicker = new javafx.scene.control.ColorPicker(color);
            grid.add(new javafx.scene.control.Label("Color:"), 0, 1);
            grid.add(colorPicker, 1, 1);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(javafx.scene.control.ButtonType.OK, javafx.scene.control.ButtonType.CANCEL);
            
            // Settings are applied inside the result converter, so they change only when OK is
            // pressed.
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == javafx.scene.control.ButtonType.OK) {
                    period = periodSpinner.getValue();
                    color = colorPicker.getValue();
                    this.name = "CCI(" + period + ")";
                    // The new period is used immediately, so values and bounds are rebuilt before
                    // the redraw.
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return dialogButton;
            });
            
            // Blocks until the dialog closes. The changes, if any, have already been applied when
            // this call returns.
            dialog.showAndWait();
        }
        
        /**
         * Returns the internal list itself, which the next calculate clears and refills.
         */
        public List<Double> getValues() { return values; }
    }
    
    // ==================== ATR INDICATOR ====================
    
    public static class AtrIndicator implements Indicator {
        /**
         * Shown as "ATR(period)" after construction and after any period change.
         */
        private String name = "ATR";
        private int period = 14;
        private javafx.scene.paint.Color color = javafx.scene.paint.Color.web("#FF5722");
        private int lineWidth = 1;  // Line width
        private String lineStyle = "Solid";  // Line style
        private boolean visible = true;
        
        /**
         * After calculate, entries 0..period-1 are null and entry period onward hold ATR values.
         * The list is empty when there are fewer than period + 1 candles.
         */
        private List<Double> values = new ArrayList<>();
        
        // Separate window
        private double windowY = 0;
        private double windowHeight = 100;
        /**
         * Scale bounds for the band. calculate fills and pads them, and draw replaces them with
         * the visible range.
         */
        private double minValue = 0;
        private double maxValue = 0;
        
        /**
         * Stores the period. calculate must run before anything is drawn.
         */
        public AtrIndicator(int period) {
            this.period = period;
            this.name = "ATR(" + period + ")";
        }
        
        @Override
        public String getName() { return name; }
        
        @Override
        public String getShortName() { return "ATR(" + period + ")"; }
        
        @Override
        public IndicatorPlacement getType() { return IndicatorPlacement.OSCILLATOR; }
        @Override
        public String getLineStyle() { return lineStyle; }
        @Override
        public void setLineStyle(String lineStyle) { this.lineStyle = lineStyle; }
        @Override
        public int getLineWidth() { return lineWidth; }
        @Override
        public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }
        
        /**
         * First builds the true range of each candle against the previous close, then averages the
         * first period true ranges. After that it applies Wilder's smoothing. Example with period
         * 3 and true ranges 2, 4, 6 at indices 1..3: ATR[3] = 4, and a next true range of 8 gives
         * (4 × 2 + 8) / 3 ≈ 5.33.
         */
        @Override
        public void calculate(List<OhlcData> candles) {
            values.clear();
            // Starting sentinels that the Math.min and Math.max calls below replace with real ATR
            // values.
            minValue = Double.MAX_VALUE;
            maxValue = Double.MIN_VALUE;
            
            // One extra candle is needed because the true range at index 0 has no previous close.
            if (candles == null || candles.size() < period + 1) return;
            
            // Calculate True Range for each candle
            List<Double> trueRanges = new ArrayList<>();
            // The null at index 0 keeps the true ranges indexed the same as the candles.
            trueRanges.add(null); // First candle has no previous close
            
            for (int i = 1; i < candles.size(); i++) {
                double high = candles.get(i).getHigh();
                double low = candles.get(i).getLow();
                double prevClose = candles.get(i - 1).getClose();
                
                // The true range is the largest of the bar's own span and its distances from the
                // previous close, so gaps between bars are counted.
                double tr = Math.max(high - low,
                           Math.max(Math.abs(high - prevClose),
                                   Math.abs(low - prevClose)));
                trueRanges.add(tr);
            }
            
            // Calculate ATR using Wilder's smoothing
            values.add(null); // First value has no ATR
            
            // This loop starts at 1 because the null for index 0 was added just above. Indices
            // 1..period-1 get nulls, and index period gets the first average.
            for (int i = 1; i < trueRanges.size(); i++) {
                if (i < period) {
                    values.add(null);
                } else if (i == period) {
                    // First ATR is simple average
                    double sum = 0;
                    // Sums indices 1..period, never index 0, so the null entry is never unboxed.
                    for (int j = 1; j <= period; j++) {
                        sum += trueRanges.get(j);
                    }
                    double atr = sum / period;
                    values.add(atr);
                    minValue = Math.min(minValue, atr);
                    maxValue = Math.max(maxValue, atr);
                } else {
                    // Subsequent ATRs use Wilder's smoothing
                    Double prevAtr = values.get(values.size() - 1);
                    // The previous entry is always non-null once index period has been filled, so
                    // this else branch only guards the chain.
                    if (prevAtr != null) {
                        double atr = (prevAtr * (period - 1) + trueRanges.get(i)) / period;
                        values.add(atr);
                        minValue = Math.min(minValue, atr);
                        maxValue = Math.max(maxValue, atr);
                    } else {
                        values.add(null);
                    }
                }
            }
            
            // Add padding
            double range = maxValue - minValue;
            // Padding is skipped when every ATR value is identical. valueToScreenY then centres
            // the line.
            if (range > 0) {
                maxValue = maxValue + range * 0.1;
                // The lower bound is clamped at 0 in calculate only. The visible rescaling in draw
                // does not clamp it.
                minValue = Math.max(0, minValue - range * 0.1); // ATR can't be negative
            }
        }
        
        /**
         * Sets the pixel band for this oscillator and must be called before draw.
         */
        public void setWindow(double windowY, double windowHeight) {
            this.windowY = windowY;
            this.windowHeight = windowHeight;
        }
        
        /**
         * Rescales to the visible candles, draws a dashed zero line, strokes the ATR series with
         * gaps at nulls, and labels the latest value near the right edge.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            // A hidden indicator, an empty series or a collapsed band all skip drawing.
            if (values.isEmpty() || !visible || windowHeight <= 0) return;
            
            // Calculate min/max from visible data
            int startIdx = chart.getVisibleStartIndex();
            int endIdx = chart.getVisibleEndIndex();
            double visibleMin = Double.MAX_VALUE;
            double visibleMax = -Double.MAX_VALUE;
            
            for (int i = startIdx; i < endIdx && i < values.size(); i++) {
                if (values.get(i) != null) {
                    visibleMin = Math.min(visibleMin, values.get(i));
                    visibleMax = Math.max(visibleMax, values.get(i));
                }
            }
            
            // Only replaces the bounds when at least one visible value exists and the values
            // differ, which avoids a zero-height scale.
            if (visibleMin < Double.MAX_VALUE && visibleMax > -Double.MAX_VALUE) {
                double range = visibleMax - visibleMin;
                if (range > 0) {
                    minValue = visibleMin - range * 0.1;
                    maxValue = visibleMax + range * 0.1;
                }
            }
            
            double chartWidth = chart.mainCanvas.getWidth();
            
            // Draw zero line
            gc.setStroke(javafx.scene.paint.Color.web("#555555"));
            gc.setLineWidth(1);
            gc.setLineDashes(3, 3);
            // The zero line is only on screen when 0 lies within the current bounds. With bounds
            // that sit above 0, it maps below the band.
            double zeroY = valueToScreenY(0);
            gc.strokeLine(0, zeroY, chartWidth, zeroY);
            gc.setLineDashes(null);
            
            // Draw ATR line
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            SimpleChartController.applyLineStyle(gc, lineStyle);
            
            gc.beginPath();
            boolean pathStarted = false;
            
            // Same path building as the CCI line: a null ends the current subpath, and only points
            // within 50 pixels of the canvas edges are added.
            for (int i = 0; i < values.size(); i++) {
                Double atrValue = values.get(i);
                if (atrValue == null) {
                    if (pathStarted) {
                        gc.stroke();
                        gc.beginPath();
                        pathStarted = false;
                    }
                    continue;
                }
                
                double x = chart.indexToScreenX(i);
                double y = valueToScreenY(atrValue);
                
                // Points far off screen are left out of the path, but the path itself continues.
                if (x >= -50 && x <= chartWidth + 50) {
                    if (!pathStarted) {
                        gc.moveTo(x, y);
                        pathStarted = true;
                    } else {
                        gc.lineTo(x, y);
                    }
                }
            }
            
            if (pathStarted) {
                gc.stroke();
            }
            
            gc.setLineDashes(null);
            
            // Draw current ATR value label
            if (!values.isEmpty()) {
                Double lastValue = null;
                // Scans backwards for the most recent non-null value, because the trailing entries
                // of the series are not guaranteed to be filled.
                for (int i = values.size() - 1; i >= 0; i--) {
                    if (values.get(i) != null) {
                        lastValue = values.get(i);
                        break;
                    }
                }
                if (lastValue != null) {
                    gc.setFill(color);
                    gc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
                    // Prints five decimals, placed 50 pixels from the right edge and 4 pixels
                    // below the value's y, so the text sits roughly centred on the line.
                    gc.fillText(String.format("%.5f", lastValue), chartWidth - 50, valueToScreenY(lastValue) + 4);
                }
            }
        }
        
        /**
         * Linear mapping with minValue at the bottom of the band and maxValue at the top. Equal
         * bounds give the band's vertical middle.
         */
        private double valueToScreenY(double value) {
            if (maxValue == minValue) {
                return windowY + windowHeight / 2;
            }
            return windowY + windowHeight - ((value - minValue) / (maxValue - minValue)) * windowHeight;
        }
        
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            params.put("color", color);
            return params;
        }
        
        /**
         * Needs an Integer period and a Color, or the casts throw. The values are not recalculated
         * here.
         */
        @Override
        public void setParameters(Map<String, Object> params) {
            if (params.containsKey("period")) {
                this.period = (int) params.get("period");
                this.name = "ATR(" + period + ")";
            }
            if (params.containsKey("color")) {
                this.color = (javafx.scene.paint.Color) params.get("color");
            }
        }
        
        @Override
        public javafx.scene.paint.Color getColor() { return color; }
        
        @Override
        public void setColor(javafx.scene.paint.Color color) { this.color = color; }
        
        @Override
        public boolean isVisible() { return visible; }
        
        @Override
        public void setVisible(boolean visible) { this.visible = visible; }
        
        /**
         * Modal dialog for period and color. OK stores the new settings, recalculates from the
         * chart's candles and redraws. Cancel changes nothing.
         */
        @Override
        public void attach(SimpleChartController chart) {
            javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog = new javafx.scene.control.Dialog<>();
            dialog.setTitle("ATR Properties");

            javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new javafx.geometry.Insets(20));

            // The period spinner accepts 1..500 and starts at the current period.
            javafx.scene.control.Spinner<Integer> periodSpinner = new javafx.scene.control.Spinner<>(1, 500, period);
            grid.add(new javafx.scene.control.Label("Period:"), 0, 0);
            grid.add(periodSpinner, 1, 0);

            javafx.scene.control.ColorPicker colorPicker = new javafx.scene.control.ColorPicker(color);
            grid.add(new javafx.scene.control.Label("Color:"), 0, 1);
            grid.add(colorPicker, 1, 1);

            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(javafx.scene.control.ButtonType.OK, javafx.scene.control.ButtonType.CANCEL);

            // All mutations happen only for the OK button. The button is returned as the dialog's
            // result either way.
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == javafx.scene.control.ButtonType.OK) {
                    period = periodSpinner.getValue();
                    color = colorPicker.getValue();
                    this.name = "ATR(" + period + ")";
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return dialogButton;
            });

            dialog.showAndWait();
        }

        /**
         * Exposes the live list that calculate rebuilds.
         */
        public List<Double> getValues() { return values; }
    }

    // ==================== PARABOLIC SAR INDICATOR ====================

    public static class ParabolicSarIndicator implements Indicator {
        /**
         * Replaced by "SAR(step, maxStep)" in the constructor, in setParameters and by the dialog.
         */
        private String name = "Parabolic SAR";
        private double step = 0.02;         // Acceleration factor step
        private double maxStep = 0.2;       // Maximum acceleration factor
        private javafx.scene.paint.Color upColor = javafx.scene.paint.Color.web("#4CAF50");   // Green for uptrend
        private javafx.scene.paint.Color downColor = javafx.scene.paint.Color.web("#F44336"); // Red for downtrend
        private int markerSize = 3;         // Dot size
        private boolean visible = true;

        /**
         * One stop level per candle, parallel to trendUp: entry i is the SAR plotted at candle i.
         * Both lists are empty for fewer than two candles.
         */
        private List<Double> sarValues = new ArrayList<>();
        private List<Boolean> trendUp = new ArrayList<>();  // true = uptrend, false = downtrend

        /**
         * Sets the acceleration step and its cap. The name embeds both numbers using Java's
         * default double formatting, for example "SAR(0.02, 0.2)".
         */
        public ParabolicSarIndicator(double step, double maxStep) {
            this.step = step;
            this.maxStep = maxStep;
            this.name = "SAR(" + step + ", " + maxStep + ")";
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getShortName() {
            return "SAR";
        }

        /**
         * Drawn in price coordinates on the main chart through chart.priceToScreenY, not in a
         * separate band.
         */
        @Override
        public IndicatorPlacement getType() {
            return IndicatorPlacement.OVERLAY;  // SAR is drawn on main chart
        }

        /**
         * Walks the candles once while carrying the stop level, the extreme point (ep) and the
         * acceleration factor (af). Each bar moves the stop toward ep by af, reverses when price
         * crosses it, and raises af by step up to maxStep each time a new extreme is reached.
         */
        @Override
        public void calculate(List<OhlcData> candles) {
            sarValues.clear();
            trendUp.clear();

            // At least two candles are needed because the starting trend compares the first two
            // closes.
            if (candles == null || candles.size() < 2) return;

            // Initialize: start with first candle
            boolean isUptrend = candles.get(1).getClose() > candles.get(0).getClose();
            double af = step;  // Acceleration factor
            // The extreme point starts at candle 0's high in an uptrend, or its low in a
            // downtrend. The stop starts at the opposite side of the same candle.
            double ep = isUptrend ? candles.get(0).getHigh() : candles.get(0).getLow();  // Extreme point
            // Example of the start: with candle 0 low 10 and high 12 in an uptrend, sar = 10 and
            // ep = 12. At af 0.02 the next raw stop is 10 + 0.02 × 2 = 10.04, which the previous
            // low of 10 then caps at 10.
            double sar = isUptrend ? candles.get(0).getLow() : candles.get(0).getHigh();

            // First bar uses the initial SAR
            sarValues.add(sar);
            trendUp.add(isUptrend);

            // Calculate SAR for each subsequent bar
            for (int i = 1; i < candles.size(); i++) {
                // Index i runs from 1, so candles.get(i - 1) is always valid. The i - 2 lookups
                // below are guarded separately.
                OhlcData current = candles.get(i);
                OhlcData previous = candles.get(i - 1);

                // Calculate next SAR
                double nextSar = sar + af * (ep - sar);

                // Check for reversal
                boolean reversed = false;
                // In an uptrend the stop may not rise above the lows of the previous two bars.
                // Only one bar is available at i = 1.
                if (isUptrend) {
                    // In uptrend, check if price goes below SAR
                    nextSar = Math.min(nextSar, previous.getLow());
                    // At i = 1 there is no bar two back, so only the previous low limits the stop.
                    if (i > 1) {
                        nextSar = Math.min(nextSar, candles.get(i - 2).getLow());
                    }

                    // A low breaking the stop flips to a downtrend. The stop jumps to the old
                    // extreme high, and the extreme and af restart from this bar.
                    if (current.getLow() < nextSar) {
                        reversed = true;
                        isUptrend = false;
                        // After a reversal the new stop skips the prior-bars clamp that applies in
                        // the new direction.
                        nextSar = ep;  // Previous EP becomes new SAR
                        ep = current.getLow();  // Reset EP
                        af = step;  // Reset AF
                    }
                } else {
                    // In downtrend, check if price goes above SAR
                    nextSar = Math.max(nextSar, previous.getHigh());
                    if (i > 1) {
                        nextSar = Math.max(nextSar, candles.get(i - 2).getHigh());
                    }

                    if (current.getHigh() > nextSar) {
                        reversed = true;
                        isUptrend = true;
                        nextSar = ep;  // Previous EP becomes new SAR
                        ep = current.getHigh();  // Reset EP
                        af = step;  // Reset AF
                    }
                }

                // Update EP and AF if no reversal
                if (!reversed) {
                    // A bar that has just reversed does not update ep again, because ep was
                    // already set from that bar.
                    if (isUptrend) {
                        // In uptrend, new high extends the trend
                        if (current.getHigh() > ep) {
                            ep = current.getHigh();
                            // af grows by step only on a new extreme. Example: 0.02 rises to 0.04,
                            // 0.06 and so on, up to maxStep.
                            af = Math.min(af + step, maxStep);
                        }
                    } else {
                        // In downtrend, new low extends the trend
                        if (current.getLow() < ep) {
                            ep = current.getLow();
                            af = Math.min(af + step, maxStep);
                        }
                    }
                }

                // The value stored for bar i is the stop computed for that bar, and it feeds the
                // next iteration.
                sar = nextSar;
                sarValues.add(sar);
                trendUp.add(isUptrend);
            }
        }

        /**
         * Paints one dot per candle whose x falls within the canvas width, coloured by that bar's
         * trend flag.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            if (sarValues.isEmpty() || !visible) return;

            // trendUp has the same length as sarValues, so trendUp.get(i) matches each stop level.
            for (int i = 0; i < sarValues.size(); i++) {
                Double sarValue = sarValues.get(i);
                // calculate never stores nulls here. The check only guards against them.
                if (sarValue == null) continue;

                // The stop is placed with the price scale, so dots line up with the candles.
                double x = chart.indexToScreenX(i);
                double y = chart.priceToScreenY(sarValue);

                // Check if visible on screen
                if (x >= 0 && x <= chart.mainCanvas.getWidth()) {
                    // Use different color for uptrend/downtrend
                    gc.setFill(trendUp.get(i) ? upColor : downColor);

                    // Draw filled circle (dot)
                    gc.fillOval(x - markerSize / 2.0, y - markerSize / 2.0, markerSize, markerSize);
                }
            }
        }

        /**
         * Returns only step and maxStep as boxed Doubles. Colors are not included.
         */
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("step", step);
            params.put("maxStep", maxStep);
            return params;
        }

        /**
         * Each value must be a Double, or the cast throws. The name is rebuilt even when neither
         * key is present, and values are not recalculated.
         */
        @Override
        public void setParameters(Map<String, Object> params) {
            if (params.containsKey("step")) {
                this.step = (double) params.get("step");
            }
            if (params.containsKey("maxStep")) {
                this.maxStep = (double) params.get("maxStep");
            }
            // The name always reflects whatever step and maxStep are now, whether or not they
            // changed.
            this.name = "SAR(" + step + ", " + maxStep + ")";
        }

        /**
         * Only the uptrend color is exposed through the shared color accessors.
         */
        @Override
        public javafx.scene.paint.Color getColor() {
            return upColor;  // Return up color as default
        }

        /**
         * Changes only the uptrend dots. The downtrend color is set only through the dialog.
         */
        @Override
        public void setColor(javafx.scene.paint.Color color) {
            this.upColor = color;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        /**
         * Modal dialog for step, max step and both colors. OK applies them, recalculates from
         * chart.candles and redraws.
         */
        @Override
        public void attach(SimpleChartController chart) {
            javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog = new javafx.scene.control.Dialog<>();
            dialog.setTitle("Parabolic SAR Properties");

            javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new javafx.geometry.Insets(20));

            // Step range 0.01..0.1 in 0.01 increments, starting at the current step.
            javafx.scene.control.Spinner<Double> stepSpinner = new javafx.scene.control.Spinner<>(0.01, 0.1, step, 0.01);
            grid.add(new javafx.scene.control.Label("Step:"), 0, 0);
            grid.add(stepSpinner, 1, 0);

            // Max step range 0.1..0.5 in 0.05 increments. Nothing forces the max step to be at
            // least the step.
            javafx.scene.control.Spinner<Double> maxStepSpinner = new javafx.scene.control.Spinner<>(0.1, 0.5, maxStep, 0.05);
            grid.add(new javafx.scene.control.Label("Max Step:"), 0, 1);
            grid.add(maxStepSpinner, 1, 1);

            javafx.scene.control.ColorPicker upColorPicker = new javafx.scene.control.ColorPicker(upColor);
            grid.add(new javafx.scene.control.Label("Up Color:"), 0, 2);
            grid.add(upColorPicker, 1, 2);

            javafx.scene.control.ColorPicker downColorPicker = new javafx.scene.control.ColorPicker(downColor);
            grid.add(new javafx.scene.control.Label("Down Color:"), 0, 3);
            grid.add(downColorPicker, 1, 3);

            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(javafx.scene.control.ButtonType.OK, javafx.scene.control.ButtonType.CANCEL);

            // The settings are written only when OK is pressed. The new step and cap take effect
            // in the calculate call that follows.
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == javafx.scene.control.ButtonType.OK) {
                    step = stepSpinner.getValue();
                    maxStep = maxStepSpinner.getValue();
                    upColor = upColorPicker.getValue();
                    downColor = downColorPicker.getValue();
                    this.name = "SAR(" + step + ", " + maxStep + ")";
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return dialogButton;
            });

            // Blocks until the user closes the dialog.
            dialog.showAndWait();
        }

        /**
         * Returns the live stop-level list. The parallel trend flags are not exposed.
         */
        public List<Double> getValues() { return sarValues; }
    }

}
