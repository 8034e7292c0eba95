/*
 * Draws indicators for a candlestick chart on a JavaFX canvas, where each indicator keeps its own
 * computed series. Every indicator runs the same cycle. calculate fills lists that line up index
 * for index with the chart's candle list, with null in the first period−1 slots. draw then maps
 * those values to pixels through the chart's indexToScreenX, plus either priceToScreenY for
 * overlays or the indicator's own window mapping for oscillators. attach shows a modal properties
 * dialog; on OK it rewrites the parameters, recalculates from the chart's candles and calls
 * redrawAll. The nested classes read the chart's private canvas, candles and candle width
 * directly, and calculate must run before draw has anything to show.
 */
package com.zalronix.chart.simple;

import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

/**
 * A simple candlestick chart with fixed-width candles
 * Supports multiple line indicators (moving averages, etc.)
 */
public class SimpleChartController {
    
    /**
     * Injected by FXML; the indicators read its width to decide which x positions are on screen.
     */
    @FXML
    private Canvas mainCanvas;
    
    // Candle data
    private List<OhlcData> candles = new ArrayList<>();
    
    /**
     * Starts at the fourth entry of FIXED_CANDLE_WIDTHS; BearsPowerIndicator sizes its histogram
     * bars from this value.
     */
    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];
    
    
    /**
     * Enum for indicator placement types
     */
    public enum IndicatorPlacement {
        /**
         * OVERLAY values are drawn against the chart's price axis via priceToScreenY; OSCILLATOR
         * values in this file are drawn through their own windowY/windowHeight band, set with
         * setWindow.
         */
        OVERLAY,    // Displayed on the main chart (like MAs)
        OSCILLATOR  // Displayed in a separate window (like RSI, MACD)
    }
    
    
    /**
     * Implementation of Envelopes indicator as an overlay
     */
    public static class EnvelopesIndicator implements Indicator {
        private String name = "Envelopes";
        private int period = 20;
        /**
         * A fraction, not a percent: 0.1 puts the bands 10% above and below the middle line.
         */
        private double deviation = 0.1;
        private String maMethod = "SMA";
        private Color color = Color.web("#9C27B0");
        private Color upperColor = Color.web("#0000FF");
        private Color lowerColor = Color.web("#FF0000");
        /**
         * Same hue as color but at 10% opacity, so the candles stay visible under the filled band.
         */
        private Color fillColor = Color.web("#9C27B0", 0.1);
        private boolean fillEnabled = true;
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        /**
         * After calculate, these three lists have one entry per candle, or are empty when there
         * are fewer candles than period.
         */
        private List<Double> upperBand = new ArrayList<>();
        private List<Double> lowerBand = new ArrayList<>();
        private List<Double> middleLine = new ArrayList<>();
        
        /**
         * The display name shows deviation as a percent; for example, period 20 and deviation 0.1
         * give "Envelopes(20, 10.0%)".
         */
        public EnvelopesIndicator(int period, double deviation) {
            this.period = period;
            this.deviation = deviation;
            this.name = "Envelopes(" + period + ", " + deviation * 100.0 + "%)";
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public String getShortName() {
            // The short name leaves out the deviation, so two envelopes that differ only in
            // deviation share the same short name.
            return "Env(" + period + ")";
        }
        
        @Override
        public IndicatorPlacement getType() {
            return IndicatorPlacement.OVERLAY;
        }
        
        @Override
        public String getLineStyle() {
            return lineStyle;
        }
        
        @Override
        public void setLineStyle(String style) {
            lineStyle = style;
        }
        
        @Override
        public int getLineWidth() {
            return lineWidth;
        }
        
        @Override
        public void setLineWidth(int width) {
            lineWidth = width;
        }
        
        @Override
        public void calculate(List<OhlcData> candles) {
            // Clearing first means a failed or short calculation leaves empty lists rather than
            // stale bands, and draw treats empty as nothing to draw.
            upperBand.clear();
            lowerBand.clear();
            middleLine.clear();
            
            if (candles == null || candles.size() < period) {
                return; // Not enough data
            }
            
            for (int i = 0; i < candles.size(); i++) {
                // With period 20, indices 0 through 18 hold null and the first band value appears
                // at index 19, which keeps each band aligned with its candle.
                if (i < period - 1) {
                    upperBand.add(null); // Not enough data yet
                    lowerBand.add(null);
                    middleLine.add(null);
                    continue;
                }
                
                // Simple moving average of closing prices
                double sum = 0;
                // The window sum is rebuilt for every index, so the cost is proportional to
                // candles × period.
                for (int j = i - period + 1; j <= i; j++) {
                    sum += candles.get(j).getClose();
                }
                double sma = sum / period;
                
                // Bands are shifted by the deviation percentage
                middleLine.add(sma);
                // Example: an SMA of 100 with deviation 0.1 gives an upper band of 110 and a lower
                // band of 90.
                upperBand.add(sma * (1.0 + deviation));
                lowerBand.add(sma * (1.0 - deviation));
            }
        }
        
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            // Returns early when calculate has not produced data or the indicator is hidden; the
            // band lists are always filled together, so checking one is enough.
            if (upperBand.isEmpty() || !visible) return;
            
            double width = chart.mainCanvas.getWidth();
            
            // Fill the area between the bands
            if (fillEnabled) {
                gc.setFill(fillColor);
                // Each pair of neighbouring candles forms one quadrilateral, which is why the loop
                // starts at 1 and looks back to i − 1.
                for (int i = 1; i < upperBand.size(); i++) {
                    Double prevUpper = upperBand.get(i - 1);
                    Double upper = upperBand.get(i);
                    Double prevLower = lowerBand.get(i - 1);
                    Double lower = lowerBand.get(i);
                    
                    // Skips any segment that touches the null warm-up entries, so the fill starts
                    // at the first complete pair.
                    if (prevUpper == null || upper == null || prevLower == null || lower == null) {
                        continue;
                    }
                    
                    double prevX = chart.indexToScreenX(i - 1);
                    double x = chart.indexToScreenX(i);
                    
                    // Keeps a quad when its current x is at or right of the canvas's left edge and
                    // its previous x is at or left of the right edge, so segments that are only
                    // partly on screen still get filled.
                    if (x >= 0 && prevX <= width) {
                        gc.fillPolygon(
                            new double[]{prevX, x, x, prevX},
                            new double[]{chart.priceToScreenY(prevUpper), chart.priceToScreenY(upper),
                                         chart.priceToScreenY(lower), chart.priceToScreenY(prevLower)},
                            4);
                    }
                }
            }
            
            // Draw the band lines
            gc.setLineWidth(lineWidth);
            // The lines use lineWidth and lineStyle, while the fill above ignores them; the dash
            // pattern is cleared after both bands are stroked.
            applyLineStyle(gc, lineStyle);
            // The band lines are stroked with upperColor and lowerColor, which setBufferColors
            // controls.
            gc.setStroke(upperColor);
            drawBandLine(gc, chart, upperBand, width);
            gc.setStroke(lowerColor);
            drawBandLine(gc, chart, lowerBand, width);
            
            // Reset line style
            gc.setLineDashes(null);
        }
        
        /**
         * Joins consecutive non-null points of one band with straight segments, carrying the
         * previous point's x and value from one iteration to the next.
         */
        private void drawBandLine(GraphicsContext gc, SimpleChartController chart, List<Double> band, double width) {
            Double prevValue = null;
            double prevX = 0;
            
            for (int i = 0; i < band.size(); i++) {
                Double value = band.get(i);
                // Nulls are skipped without resetting prevValue; calculate only places nulls in
                // the leading warm-up slots, so no gap is bridged.
                if (value == null) {
                    continue;
                }
                
                double x = chart.indexToScreenX(i);
                double y = chart.priceToScreenY(value);
                
                // A segment is drawn only when its end point is within [0, width]. A segment that
                // starts on screen but ends past the right edge is not drawn.
                if (prevValue != null && x >= 0 && x <= width) {
                    gc.strokeLine(prevX, chart.priceToScreenY(prevValue), x, y);
                }
                
                prevValue = value;
                prevX = x;
            }
        }
        
        @Override
        public Map<String, Object> getParameters() {
            // period is stored as an Integer and deviation as a Double; setParameters casts them
            // back, so callers must pass exactly those boxed types or a ClassCastException is
            // thrown.
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            params.put("deviation", deviation);
            return params;
        }
        
        @Override
        public void setParameters(Map<String, Object> params) {
            if (params.containsKey("period")) {
                period = (Integer) params.get("period");
            }
            if (params.containsKey("deviation")) {
                deviation = (Double) params.get("deviation");
            }
            // The name is rebuilt even if neither key was present. The bands are not recomputed
            // here, so calculate must be called before the new values show.
            name = "Envelopes(" + period + ", " + deviation * 100.0 + "%)";
        }
        
        @Override
        public Color getColor() {
            return color;
        }
        
        @Override
        public void setColor(Color color) {
            this.color = color;
        }
        
        /**
         * Index 0 sets the upper band and also color, and index 1 sets the lower band. Extra
         * entries are ignored and a null array changes nothing.
         */
        @Override
        public void setBufferColors(Color[] colors) {
            if (colors == null) {
                return;
            }
            if (colors.length > 0) {
                upperColor = colors[0];
                color = colors[0];
            }
            if (colors.length > 1) {
                lowerColor = colors[1];
            }
        }
        
        @Override
        public Color[] getBufferColors() {
            // Builds a new array on each call, so writing to the result does not change the
            // indicator's colors.
            return new Color[]{upperColor, lowerColor};
        }
        
        @Override
        public boolean isVisible() {
            return visible;
        }
        
        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
        
        @Override
        public void attach(SimpleChartController chart) {
            // showAndWait at the end blocks until the dialog closes, so the changes are in place
            // when attach returns.
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Envelopes Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 20, 20, 20));
            
            // Period spinner
            Spinner<Integer> spinner = new Spinner<>(1, 500, period);
            grid.add(new Label("Period:"), 0, 0);
            grid.add(spinner, 1, 0);
            
            // Deviation spinner
            Spinner<Double> deviationSpinner = new Spinner<>(0.01, 0.5, deviation, 0.01);
            // The deviation spinner allows 0.01 to 0.5 in steps of 0.01, which is 1% to 50% bands;
            // the period spinner above allows 1 to 500.
            grid.add(new Label("Deviation:"), 0, 1);
            grid.add(deviationSpinner, 1, 1);
            
            // Color picker
            ColorPicker colorPicker = new ColorPicker(color);
            grid.add(new Label("Color:"), 0, 2);
            grid.add(colorPicker, 1, 2);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            // The converter runs when the dialog closes. Only OK applies the spinner and picker
            // values; Cancel or closing the window leaves every field as it was.
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == ButtonType.OK) {
                    // Apply changes
                    period = spinner.getValue();
                    deviation = deviationSpinner.getValue();
                    color = colorPicker.getValue();
                    name = "Envelopes(" + period + ", " + deviation * 100.0 + "%)";
                    
                    // Recalculate
                    calculate(chart.candles);
                    // Recalculating before the redraw is needed because a new period shifts the
                    // warm-up nulls and every band value.
                    chart.redrawAll();
                }
                return dialogButton;
            });
            
            dialog.showAndWait();
        }
        
        /**
         * Returns the live list rather than a copy; its contents are replaced on the next
         * calculate.
         */
        public List<Double> getUpperBand() {
            return upperBand;
        }
        
        public List<Double> getLowerBand() {
            return lowerBand;
        }
    }
    
    
    /**
     * Implementation of Standard Deviation indicator as a line indicator
     */
    public static class StdDevIndicator implements Indicator {
        private String name = "StdDev";
        private int period = 20;
        private Color color = Color.web("#607D8B"); // Blue Grey
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        private List<Double> values = new ArrayList<>();
        
        // Display properties
        private double windowY = 0;           // Starting Y-coordinate of the indicator window
        /**
         * Stays at 100 and windowY stays at 0 until setWindow is called, so the line draws at the
         * top of the canvas by default.
         */
        private double windowHeight = 100;    // Height of the indicator window
        /**
         * Set by calculate over all values, then replaced in draw by bounds taken from the visible
         * values only.
         */
        private double minValue = 0;
        private double maxValue = 0;
        
        public StdDevIndicator(int period) {
            this.period = period;
            this.name = "StdDev(" + period + ")";
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public String getShortName() {
            return "StdDev(" + period + ")";
        }
        
        @Override
        public IndicatorPlacement getType() {
            return IndicatorPlacement.OSCILLATOR;
        }
        
        @Override
        public String getLineStyle() {
            return lineStyle;
        }
        
        @Override
        public void setLineStyle(String style) {
            lineStyle = style;
        }
        
        @Override
        public int getLineWidth() {
            return lineWidth;
        }
        
        @Override
        public void setLineWidth(int width) {
            lineWidth = width;
        }
        
        /**
         * Computes the population standard deviation of closes over each window, dividing by
         * period rather than period − 1. Example: closes 1, 2, 3 with period 3 give mean 2,
         * squared differences 1 + 0 + 1 = 2, and √(2/3) ≈ 0.816.
         */
        @Override
        public void calculate(List<OhlcData> candles) {
            values.clear();
            // These are sentinels that the first computed value replaces through min and max.
            minValue = Double.MAX_VALUE;
            maxValue = Double.MIN_VALUE;
            
            if (candles == null || candles.size() < period) {
                return; // Not enough data
            }
            
            // Calculate Standard Deviation values
            for (int i = 0; i < candles.size(); i++) {
                if (i < period - 1) {
                    values.add(null); // Not enough data yet
                    continue;
                }
                
                // Calculate mean
                double sum = 0;
                for (int j = i - period + 1; j <= i; j++) {
                    sum += candles.get(j).getClose();
                }
                double mean = sum / period;
                
                // Calculate standard deviation
                double sumSquaredDifferences = 0;
                for (int j = i - period + 1; j <= i; j++) {
                    double diff = candles.get(j).getClose() - mean;
                    sumSquaredDifferences += diff * diff;
                }
                double stdDev = Math.sqrt(sumSquaredDifferences / period);
                
                values.add(stdDev);
                
                // Update min/max
                minValue = Math.min(minValue, stdDev);
                maxValue = Math.max(maxValue, stdDev);
            }
            
            // Add some padding to the min/max for better visualization
            double range = maxValue - minValue;
            // Pads the range by 10% on each side and keeps the lower bound at 0 or above. Example:
            // values from 1 to 3 give a range of 2, so the bounds become 0.8 and 3.2. When all
            // values are equal the bounds stay unpadded and mapToY centres the line.
            if (range > 0) {
                maxValue += range * 0.1;
                minValue = Math.max(0, minValue - range * 0.1); // StdDev can't be negative
            }
        }
        
        /**
         * Set the window parameters for this indicator
         */
        public void setWindow(double y, double height) {
            // Sets the vertical band the line is drawn in: y is its top edge and height its size
            // in pixels.
            this.windowY = y;
            this.windowHeight = height;
        }
        
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            // A window with zero or negative height has no room to draw in, so nothing is stroked.
            if (values.isEmpty() || !visible || windowHeight <= 0) return;
            
            // Calculate min/max based on visible values
            int startIndex = chart.getVisibleStartIndex();
            int endIndex = chart.getVisibleEndIndex();
            
            double visibleMin = Double.MAX_VALUE;
            double visibleMax = -Double.MAX_VALUE;
            
            // Scans the visible index range [start, end), bounded by the list size, so the
            // vertical scale fits what is on screen.
            for (int i = startIndex; i < endIndex && i < values.size(); i++) {
                if (values.get(i) != null) {
                    visibleMin = Math.min(visibleMin, values.get(i));
                    visibleMax = Math.max(visibleMax, values.get(i));
                }
            }
            
            // The bounds change only when at least one visible value is non-null; otherwise the
            // previous min and max are kept.
            if (visibleMin < Double.MAX_VALUE && visibleMax > -Double.MAX_VALUE) {
                // Add padding
                double range = visibleMax - visibleMin;
                // Unlike calculate, this padding does not clamp at 0. A flat visible range leaves
                // the earlier bounds unchanged.
                if (range > 0) {
                    minValue = visibleMin - range * 0.1;
                    maxValue = visibleMax + range * 0.1;
                }
            }
            
            // Draw the Standard Deviation line
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);
            
            // Get visible range
            double width = chart.mainCanvas.getWidth();
            // Points up to 50 px beyond either canvas edge are still included, so the line runs
            // off the edges instead of stopping short of them.
            double buffer = 50; // Extra buffer for smooth transitions
            
            gc.beginPath();
            boolean started = false;
            
            // A null value ends the current subpath and starts a new one. Points outside the
            // buffer are skipped without ending the path.
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) == null) {
                    if (started) {
                        gc.stroke();
                        gc.beginPath();
                        started = false;
                    }
                    continue;
                }
                
                double x = chart.indexToScreenX(i);
                double y = mapToY(values.get(i));
                
                if (x < -buffer || x > width + buffer) {
                    continue;
                }
                
                if (!started) {
                    gc.moveTo(x, y);
                    started = true;
                } else {
                    gc.lineTo(x, y);
                }
            }
            
            if (started) {
                gc.stroke();
            }
            
            // Reset line style
            gc.setLineDashes(null);
        }
        
        /**
         * Maps linearly so that minValue lands on the window's bottom edge and maxValue on its top
         * edge. Example: with windowY 300, height 100, bounds 0 to 2 and value 0.5, the result is
         * 300 + 100 − 25 = 375. Equal bounds place the value in the middle of the window.
         */
        private double mapToY(double value) {
            if (maxValue == minValue) return windowY + (windowHeight / 2);
            
            return windowY + windowHeight - ((value - minValue) / (maxValue - minValue)) * windowHeight;
        }
        
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            return params;
        }
        
        @Override
        public void setParameters(Map<String, Object> params) {
            // Only period is accepted; the name is rebuilt but values stay stale until calculate
            // runs again.
            if (params.containsKey("period")) {
                period = (Integer) params.get("period");
                name = "StdDev(" + period + ")";
            }
        }
        
        @Override
        public Color getColor() {
            return color;
        }
        
        @Override
        public void setColor(Color color) {
            this.color = color;
        }
        
        @Override
        public boolean isVisible() {
            return visible;
        }
        
        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
        
        @Override
        public void attach(SimpleChartController chart) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Standard Deviation Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 20, 20, 20));
            
            // Period spinner
            Spinner<Integer> spinner = new Spinner<>(1, 500, period);
            // The period spinner allows 1 to 500.
            grid.add(new Label("Period:"), 0, 0);
            grid.add(spinner, 1, 0);
            
            // Color picker
            ColorPicker colorPicker = new ColorPicker(color);
            grid.add(new Label("Color:"), 0, 1);
            grid.add(colorPicker, 1, 1);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == ButtonType.OK) {
                    // Apply changes
                    period = spinner.getValue();
                    color = colorPicker.getValue();
                    name = "StdDev(" + period + ")";
                    
                    // Recalculate
                    calculate(chart.candles);
                    // Redraws after recalculating so the new period and color appear together.
                    chart.redrawAll();
                }
                return dialogButton;
            });
            
            dialog.showAndWait();
        }
        
        /**
         * Returns the live list, which is replaced on each calculate.
         */
        public List<Double> getValues() {
            return values;
        }
    }
    
    
    /**
     * Implementation of Bears Power indicator as an oscillator
     */
    public static class BearsPowerIndicator implements Indicator {
        private String name = "Bears Power";
        private int period = 13;
        private Color color = Color.web("#F44336"); // Red
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        private List<Double> values = new ArrayList<>();
        
        // Display properties
        private double windowY = 0;           // Starting Y-coordinate of the indicator window
        private double windowHeight = 100;    // Height of the indicator window
        private double minValue = 0;
        private double maxValue = 0;
        
        public BearsPowerIndicator(int period) {
            this.period = period;
            this.name = "Bears(" + period + ")";
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public String getShortName() {
            return "Bears(" + period + ")";
        }
        
        @Override
        public IndicatorPlacement getType() {
            return IndicatorPlacement.OSCILLATOR;
        }
        
        @Override
        public String getLineStyle() {
            return lineStyle;
        }
        
        @Override
        public void setLineStyle(String style) {
            lineStyle = style;
        }
        
        @Override
        public int getLineWidth() {
            return lineWidth;
        }
        
        @Override
        public void setLineWidth(int width) {
            lineWidth = width;
        }
        
        /**
         * Computes Bears Power as each candle's low minus an EMA of closes. The EMA is seeded with
         * the SMA of the first period closes and then updated recursively.
         */
        @Override
        public void calculate(List<OhlcData> candles) {
            values.clear();
            minValue = Double.MAX_VALUE;
            maxValue = Double.MIN_VALUE;
            
            if (candles == null || candles.size() < period) {
                return; // Not enough data
            }
            
            // First calculate EMA of closing prices
            List<Double> emaValues = new ArrayList<>();
            // The smoothing factor is 2/(period+1); for example, period 13 gives 2/14 ≈ 0.143.
            double multiplier = 2.0 / (period + 1);
            
            // Initialize EMA with SMA for the first value
            for (int i = 0; i < candles.size(); i++) {
                // Adding null to emaValues too keeps it index-aligned with candles, so
                // emaValues.get(i − 1) below always reads the previous EMA.
                if (i < period - 1) {
                    emaValues.add(null); // Not enough data yet
                    values.add(null);
                    continue;
                }
                
                // At i = period − 1 the window 0..period−1 is exactly the first full window, so
                // this seed equals that candle's SMA.
                if (i == period - 1) {
                    // First EMA value is SMA
                    double sum = 0;
                    for (int j = 0; j < period; j++) {
                        sum += candles.get(j).getClose();
                    }
                    emaValues.add(sum / period);
                } else {
                    // EMA = Price(t) * k + EMA(y) * (1 - k)
                    double prevEMA = emaValues.get(i - 1);
                    double currentClose = candles.get(i).getClose();
                    // This is the same as close·k + prevEMA·(1 − k). Example: prevEMA 100, close
                    // 107 and k = 2/14 give 101.
                    double ema = (currentClose - prevEMA) * multiplier + prevEMA;
                    emaValues.add(ema);
                }
                
                // Calculate Bears Power as Low - EMA
                double bears = candles.get(i).getLow() - emaValues.get(i);
                // Example: a low of 99 against an EMA of 101 gives −2. Values go negative whenever
                // the low is under the EMA.
                values.add(bears);
                
                // Update min/max
                minValue = Math.min(minValue, bears);
                maxValue = Math.max(maxValue, bears);
            }
            
            // Add some padding to the min/max for better visualization
            double range = maxValue - minValue;
            // Pads both ends by 10% without clamping, because Bears Power can be negative.
            if (range > 0) {
                maxValue += range * 0.1;
                minValue -= range * 0.1;
            }
        }
        
        /**
         * Set the window parameters for this indicator
         */
        public void setWindow(double y, double height) {
            this.windowY = y;
            this.windowHeight = height;
        }
        
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            // A hidden indicator, one with no data, or one with a window of zero or negative
            // height draws nothing, not even the zero line.
            if (values.isEmpty() || !visible || windowHeight <= 0) return;
            
            // Calculate min/max based on visible values
            int startIndex = chart.getVisibleStartIndex();
            int endIndex = chart.getVisibleEndIndex();
            
            double visibleMin = Double.MAX_VALUE;
            double visibleMax = -Double.MAX_VALUE;
            
            // Rescales to the visible indices only, the same way as the standard-deviation line.
            for (int i = startIndex; i < endIndex && i < values.size(); i++) {
                if (values.get(i) != null) {
                    visibleMin = Math.min(visibleMin, values.get(i));
                    visibleMax = Math.max(visibleMax, values.get(i));
                }
            }
            
            if (visibleMin < Double.MAX_VALUE && visibleMax > -Double.MAX_VALUE) {
                // Add padding
                double range = visibleMax - visibleMin;
                if (range > 0) {
                    minValue = visibleMin - range * 0.1;
                    maxValue = visibleMax + range * 0.1;
                }
            }
            
            // Get visible range
            double width = chart.mainCanvas.getWidth();
            // Bars take 80% of the candle width, which leaves a gap between neighbouring bars.
            double barWidth = chart.fixedCandleWidth * 0.8;
            
            // Draw the zero line
            gc.setStroke(Color.web("#555555"));
            gc.setLineWidth(1.0);
            gc.setLineDashes(3.0, 3.0);
            // The zero line is placed at the mapped position of 0. If 0 is outside the current
            // bounds, this line lies outside the window.
            double zeroY = mapToY(0);
            gc.strokeLine(0, zeroY, width, zeroY);
            gc.setLineDashes(null);
            
            // Draw histogram bars
            for (int i = 0; i < values.size(); i++) {
                // Warm-up entries have no bar.
                if (values.get(i) == null) {
                    continue;
                }
                
                double x = chart.indexToScreenX(i);
                double y = mapToY(values.get(i));
                
                // Bars are kept only when their centre is within [0, width], with no extra margin
                // as the standard-deviation line has, so a bar whose centre is just off screen is
                // not drawn.
                if (x < 0 || x > width) {
                    continue; // Skip if outside viewport
                }
                
                // Set bar color based on value (positive or negative)
                gc.setFill(values.get(i) >= 0 ? 
                          Color.web("#4CAF50") : // Green for positive
                          color);                // Red for negative (default)
                
                // Draw the histogram bar
                double barHeight = Math.abs(y - zeroY);
                
                // A positive value starts at its own y, which is above the zero line, and extends
                // down to zero. A negative value starts at the zero line and extends down to its
                // y. Either way the height is the pixel distance between the two.
                gc.fillRect(x - barWidth/2, 
                          values.get(i) >= 0 ? y : zeroY, 
                          barWidth, 
                          barHeight);
            }
        }
        
        /**
         * Uses the same linear mapping as the standard-deviation window: minValue goes to the
         * bottom edge, maxValue to the top, and equal bounds give the middle.
         */
        private double mapToY(double value) {
            if (maxValue == minValue) return windowY + (windowHeight / 2);
            
            return windowY + windowHeight - ((value - minValue) / (maxValue - minValue)) * windowHeight;
        }
        
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            return params;
        }
        
        @Override
        public void setParameters(Map<String, Object> params) {
            // Only period is read; call calculate afterwards for the values to match the new
            // period.
            if (params.containsKey("period")) {
                period = (Integer) params.get("period");
                name = "Bears(" + period + ")";
            }
        }
        
        @Override
        public Color getColor() {
            return color;
        }
        
        @Override
        public void setColor(Color color) {
            this.color = color;
        }
        
        @Override
        public boolean isVisible() {
            return visible;
        }
        
        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
        
        @Override
        public void attach(SimpleChartController chart) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Bears Power Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 20, 20, 20));
            
            // Period spinner
            Spinner<Integer> spinner = new Spinner<>(1, 100, period);
            // This spinner caps period at 100, lower than the 500 allowed by the other two
            // indicators.
            grid.add(new Label("Period:"), 0, 0);
            grid.add(spinner, 1, 0);
            
            // Color picker
            ColorPicker colorPicker = new ColorPicker(color);
            grid.add(new Label("Color:"), 0, 1);
            grid.add(colorPicker, 1, 1);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == ButtonType.OK) {
                    // Apply changes
                    period = spinner.getValue();
                    color = colorPicker.getValue();
                    name = "Bears(" + period + ")";
                    
                    // Recalculate
                    calculate(chart.candles);
                    // Recalculates and then redraws, so the histogram reflects the new EMA period.
                    chart.redrawAll();
                }
                return dialogButton;
            });
            
            dialog.showAndWait();
        }
        
        /**
         * Returns the live list, which the next calculate clears and refills.
         */
        public List<Double> getValues() {
            return values;
        }
    }
}
