/*
 * Holds the chart canvas and candle list together with three oscillator indicators, each of which
 * turns the candles into one value per bar and paints it in a horizontal band of the canvas. For
 * each indicator, calculate fills a list aligned index-for-index with the candles, using null for
 * bars that lack enough history. setWindow places the band that draw maps values into, and draw
 * asks the controller for its visible index range, bar-to-x mapping and candle width. attach opens
 * a modal settings dialog whose OK button changes period and color, recomputes from the
 * controller's candles and triggers a full redraw.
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
 * The nested indicator classes read this class's private canvas, candle list and candle width
 * directly, so renaming or retyping those fields affects them too.
 */
public class SimpleChartController {

    /**
     * Injected from FXML; the indicators read its width for zero lines, zones and their horizontal
     * cut-off test, so it must be loaded before any draw runs.
     */
    @FXML private Canvas mainCanvas;
    /**
     * The bar series every indicator recomputes from after a settings change; index i here is the
     * same bar as index i in each indicator's values list.
     */
    private List<OhlcData> candles = new ArrayList<>();

    /**
     * Width of one candle slot used by the Bulls Power histogram, initialised from the fourth
     * entry of the preset table.
     */
    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];

    /**
     * Tells the chart whether an indicator is drawn over the price area or in its own band; all
     * three indicators here report OSCILLATOR.
     */
    public enum IndicatorPlacement {
        OVERLAY,
        OSCILLATOR
    }

    /**
     * Bulls Power: each bar's high minus an exponential average of closes, drawn as a histogram
     * around zero in the indicator color when at or above zero and a fixed red otherwise.
     */
    public static class BullsPowerIndicator implements Indicator {
        private String name = "Bulls Power";
        private int period = 13;
        private Color color = Color.web("#4CAF50");
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        /**
         * One entry per candle after calculate; null until the average has period closes behind
         * it.
         */
        private List<Double> values = new ArrayList<>();
        /**
         * Top edge and height of the band the histogram is scaled into; set by setWindow, and the
         * default is a band 100 high at the top of the canvas.
         */
        private double windowY = 0;
        private double windowHeight = 100;
        /**
         * Vertical scale bounds used by toScreenY. calculate sets them from the whole series and
         * draw replaces them with the visible bars' range, so the scale follows the view.
         */
        private double minValue = 0;
        private double maxValue = 0;
        
        /**
         * Sets period and display name together; afterwards only setParameters or the dialog
         * refresh the name.
         */
        public BullsPowerIndicator(int period) {
            this.period = period;
            this.name = "Bulls(" + period + ")";
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public String getShortName() {
            return "Bulls(" + period + ")";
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
         * Rebuilds values from scratch. With period 13 the first 12 entries are null, index 12
         * seeds the average with the plain mean of closes 0..12, and each later bar gives weight
         * 2/14, about 0.143, to the new close. Null data or fewer than period candles leaves
         * values empty, and draw then paints nothing.
         */
        @Override
        public void calculate(List<OhlcData> data) {
            values.clear();
            // Reset to extremes so the first bulls value replaces them through min and max.
            minValue = Double.MAX_VALUE;
            maxValue = Double.MIN_VALUE;
            
            if (data == null || data.size() < period) {
                return;
            }
            
            // Calculate EMA
            List<Double> ema = new ArrayList<>();
            double multiplier = 2.0 / (period + 1);
            
            for (int i = 0; i < data.size(); i++) {
                // Warm-up bars get null in both lists so later indexes stay aligned with the
                // candles.
                if (i < period - 1) {
                    ema.add(null);
                    values.add(null);
                } else if (i == period - 1) {
                    // First value is SMA
                    double sum = 0;
                    for (int j = 0; j < period; j++) {
                        sum += data.get(j).getClose();
                    }
                    double value = sum / period;
                    ema.add(value);
                    // The high is compared with an average of closes, so the value goes negative
                    // whenever the high sits below that average.
                    double bullsPower = data.get(i).getHigh() - value;
                    values.add(bullsPower);
                    minValue = Math.min(minValue, bullsPower);
                    maxValue = Math.max(maxValue, bullsPower);
                } else {
                    // EMA formula
                    double value = (data.get(i).getClose() - ema.get(i-1)) * multiplier + ema.get(i-1);
                    ema.add(value);
                    double bullsPower = data.get(i).getHigh() - value;
                    values.add(bullsPower);
                    minValue = Math.min(minValue, bullsPower);
                    maxValue = Math.max(maxValue, bullsPower);
                }
            }
            
            // Add padding for better visibility
            double range = maxValue - minValue;
            if (range > 0) {
                maxValue += range * 0.1;
                minValue -= range * 0.1;
            }
        }
        
        /**
         * Places the band on the shared canvas; a height of zero or less makes draw return without
         * painting.
         */
        public void setWindow(double y, double height) {
            this.windowY = y;
            this.windowHeight = height;
        }
        
        /**
         * Paints a dashed zero line and one bar per value. Scaling comes only from bars in the
         * controller's start-to-end index range; if none of them holds a value, or all are equal,
         * the bounds from calculate or the previous draw stay in use.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            if (values.isEmpty() || !visible || windowHeight <= 0) {
                return;
            }
            
            // Get visible bars from the main chart
            int startIdx = chart.getVisibleStartIndex();
            int endIdx = chart.getVisibleEndIndex();
            
            // Calculate min and max in visible range
            double visibleMin = Double.MAX_VALUE;
            // Negated MAX_VALUE is the lowest finite double, so any real value beats it.
            double visibleMax = -Double.MAX_VALUE;
            
            for (int i = startIdx; i < endIdx && i < values.size(); i++) {
                if (values.get(i) != null) {
                    visibleMin = Math.min(visibleMin, values.get(i));
                    visibleMax = Math.max(visibleMax, values.get(i));
                }
            }
            
            // Update min/max for visible range with padding
            if (visibleMin < Double.MAX_VALUE && visibleMax > -Double.MAX_VALUE) {
                double range = visibleMax - visibleMin;
                if (range > 0) {
                    minValue = visibleMin - range * 0.1;
                    maxValue = visibleMax + range * 0.1;
                }
            }
            
            double chartWidth = chart.mainCanvas.getWidth();
            double candleWidth = chart.fixedCandleWidth;
            // Bars fill 80% of the candle slot, leaving a gap between neighbours.
            double actualCandleWidth = candleWidth * 0.8;
            
            // Draw zero line
            gc.setStroke(Color.web("#555555"));
            gc.setLineWidth(1);
            gc.setLineDashes(3, 3);
            // Zero is mapped with the same bounds, so the line can fall outside the band when
            // every visible value has the same sign.
            double zeroY = toScreenY(0);
            gc.strokeLine(0, zeroY, chartWidth, zeroY);
            gc.setLineDashes(null);
            
            // Walks every value, not just the visible index range, and drops bars whose centre x
            // lies off the canvas.
            for (int i = 0; i < values.size(); i++) {
                Double value = values.get(i);
                if (value == null) continue;
                
                double x = chart.indexToScreenX(i);
                double y = toScreenY(value);
                
                if (x < 0 || x > chartWidth) continue;
                
                // Draw histogram bars
                gc.setFill(value >= 0 ? color : Color.web("#F44336"));
                double barHeight = Math.abs(y - zeroY);
                // A rectangle starts at its upper edge, which is the value's y for positive bars
                // and the zero line for negative ones, because canvas y grows downward; its height
                // is the distance between the two.
                gc.fillRect(x - actualCandleWidth / 2, value >= 0 ? y : zeroY, actualCandleWidth, barHeight);
            }
        }
        
        /**
         * Maps a value linearly into the band with the lower bound at the bottom edge. With
         * windowY 300, height 100 and bounds -2 and 2, zero gives 300 + 100 - 0.5 * 100 = 350.
         */
        private double toScreenY(double value) {
            // Equal bounds would divide by zero, so every value is placed at the band's middle
            // instead.
            if (maxValue == minValue) return windowY + windowHeight / 2;
            return windowY + windowHeight - ((value - minValue) / (maxValue - minValue)) * windowHeight;
        }
        
        /**
         * Only period is exposed; color, width, style and visibility are not part of this map.
         */
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            return params;
        }
        
        /**
         * A period entry must be an Integer or the cast throws. values are not recomputed here, so
         * calculate has to run again before the new period shows.
         */
        @Override
        public void setParameters(Map<String, Object> params) {
            if (params.containsKey("period")) {
                period = (Integer) params.get("period");
                name = "Bulls(" + period + ")";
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
        
        /**
         * Opens a blocking dialog for period and color. Only the OK branch changes state, so
         * Cancel or closing the window leaves the indicator as it was.
         */
        @Override
        public void attach(SimpleChartController chart) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Bulls Power Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20));
            
            // The spinner bounds of 1 and 100 limit the period chosen here.
            Spinner<Integer> periodSpinner = new Spinner<>(1, 100, period);
            grid.add(new Label("Period:"), 0, 0);
            grid.add(periodSpinner, 1, 0);
            
            ColorPicker colorPicker = new ColorPicker(color);
            grid.add(new Label("Color:"), 0, 1);
            grid.add(colorPicker, 1, 1);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            // The converter runs when the dialog closes; on OK it commits both fields, renames,
            // recomputes from the controller's candles and asks for a full redraw so the new
            // period shows at once.
            dialog.setResultConverter(buttonType -> {
                if (buttonType == ButtonType.OK) {
                    period = periodSpinner.getValue();
                    color = colorPicker.getValue();
                    name = "Bulls(" + period + ")";
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return buttonType;
            });
            
            // showAndWait blocks the caller until the user closes the dialog.
            dialog.showAndWait();
        }
        
        /**
         * Returns the live list, not a copy; it is cleared and refilled on every calculate.
         */
        public List<Double> getValues() {
            return values;
        }
    }

    /**
     * DeMarker: the share of upward high moves in the total of upward high moves and downward low
     * moves over period bars. The value always lies between 0 and 1 and is drawn as a line over
     * shaded overbought and oversold zones.
     */
    public static class DeMarkerIndicator implements Indicator {
        private String name = "DeMarker";
        private int period = 14;
        private Color color = Color.web("#E91E63");
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        /**
         * Null for the first period bars, then a ratio in 0..1.
         */
        private List<Double> values = new ArrayList<>();
        /**
         * There are no min or max fields because the scale is fixed at 0..1 across the band.
         */
        private double windowY = 0;
        private double windowHeight = 100;
        
        public DeMarkerIndicator(int period) {
            this.period = period;
            this.name = "DeM(" + period + ")";
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public String getShortName() {
            return "DeM(" + period + ")";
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
         * Needs period+1 candles because the first bar has nothing to compare with. With period
         * 14, entries 0..13 are null and entry 14 sums the moves of bars 1..14.
         */
        @Override
        public void calculate(List<OhlcData> data) {
            values.clear();
            
            if (data == null || data.size() < period + 1) {
                return;
            }
            
            List<Double> demax = new ArrayList<>();
            List<Double> demin = new ArrayList<>();
            
            // Bar 0 has no previous bar, so its moves are 0; this keeps the demax and demin
            // indexes aligned with the candles.
            demax.add(0.0);
            demin.add(0.0);
            
            for (int i = 1; i < data.size(); i++) {
                // Only increases count: a higher high adds to demax, a lower low adds to demin,
                // and anything else contributes 0.
                double upMove = data.get(i).getHigh() - data.get(i-1).getHigh();
                double downMove = data.get(i-1).getLow() - data.get(i).getLow();
                
                demax.add(upMove > 0 ? upMove : 0.0);
                demin.add(downMove > 0 ? downMove : 0.0);
            }
            
            for (int i = 0; i < data.size(); i++) {
                if (i < period) {
                    values.add(null);
                } else {
                    double deMaxSum = 0;
                    double deMinSum = 0;
                    
                    // Sums the last period moves ending at i, recomputed for every bar rather than
                    // kept as a running total.
                    for (int j = i - period + 1; j <= i; j++) {
                        deMaxSum += demax.get(j);
                        deMinSum += demin.get(j);
                    }
                    
                    // For sums 3 and 1 the value is 3 / 4 = 0.75. When no high rose and no low
                    // fell across the window, 0.5 is used instead of dividing by zero.
                    double deM = deMaxSum + deMinSum != 0 ? 
                        deMaxSum / (deMaxSum + deMinSum) : 0.5;
                    values.add(deM);
                }
            }
        }
        
        public void setWindow(double y, double height) {
            this.windowY = y;
            this.windowHeight = height;
        }
        
        /**
         * Draws two shaded zones, dashed guide lines at 0.3, 0.5 and 0.7, then the value line.
         * Unlike the other two indicators, nothing here depends on the visible range.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            if (values.isEmpty() || !visible || windowHeight <= 0) {
                return;
            }
            
            double chartWidth = chart.mainCanvas.getWidth();
            
            // Draw overbought zone (0.7-1.0)
            gc.setFill(Color.web("#FF5722", 0.2));
            double oboughtY = toScreenY(0.7);
            // The overbought fill runs from the band top down to the 0.7 level, and the oversold
            // fill below runs from 0.3 to the band bottom.
            gc.fillRect(0, windowY, chartWidth, oboughtY - windowY);
            
            // Draw oversold zone (0-0.3)
            gc.setFill(Color.web("#4CAF50", 0.2));
            double oversoldY = toScreenY(0.3);
            gc.fillRect(0, oversoldY, chartWidth, windowY + windowHeight - oversoldY);
            
            // Draw reference lines
            gc.setStroke(Color.web("#555555"));
            gc.setLineWidth(1);
            gc.setLineDashes(3, 3);
            
            // 0.7 line
            gc.strokeLine(0, toScreenY(0.7), chartWidth, toScreenY(0.7));
            
            // 0.3 line
            gc.strokeLine(0, toScreenY(0.3), chartWidth, toScreenY(0.3));
            
            // 0.5 line
            gc.strokeLine(0, toScreenY(0.5), chartWidth, toScreenY(0.5));
            
            gc.setLineDashes(null);
            
            // Draw DeMarker line
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            // The dash pattern for the chosen style is set by the controller's helper before the
            // path is built.
            applyLineStyle(gc, lineStyle);
            
            gc.beginPath();
            boolean started = false;
            
            // A null entry ends the current path segment, so warm-up bars leave a gap instead of a
            // joined line.
            for (int i = 0; i < values.size(); i++) {
                Double value = values.get(i);
                if (value == null) {
                    if (started) {
                        gc.stroke();
                        gc.beginPath();
                        started = false;
                    }
                    continue;
                }
                
                double x = chart.indexToScreenX(i);
                double y = toScreenY(value);
                
                // Points more than 50 units beyond either canvas edge are skipped without ending
                // the path, so the line still enters the canvas from the last kept point.
                if (x < -50 || x > chartWidth + 50) continue;
                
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
            
            // Clears any dash pattern the style helper set so it does not carry over to later
            // drawing on the shared context.
            gc.setLineDashes(null);
        }
        
        /**
         * Fixed 0..1 scale with 0 at the band bottom and 1 at the top, so 0.7 lands 30% of the
         * height below windowY.
         */
        private double toScreenY(double value) {
            return windowY + windowHeight - (value * windowHeight);
        }
        
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            return params;
        }
        
        /**
         * A period entry must be an Integer; values keep the old period until calculate runs
         * again.
         */
        @Override
        public void setParameters(Map<String, Object> params) {
            if (params.containsKey("period")) {
                period = (Integer) params.get("period");
                name = "DeM(" + period + ")";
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
        
        /**
         * Same dialog flow as Bulls Power: OK commits period and color, recomputes and redraws,
         * and any other close leaves the indicator unchanged.
         */
        @Override
        public void attach(SimpleChartController chart) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("DeMarker Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20));
            
            Spinner<Integer> periodSpinner = new Spinner<>(1, 100, period);
            grid.add(new Label("Period:"), 0, 0);
            grid.add(periodSpinner, 1, 0);
            
            ColorPicker colorPicker = new ColorPicker(color);
            grid.add(new Label("Color:"), 0, 1);
            grid.add(colorPicker, 1, 1);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            dialog.setResultConverter(buttonType -> {
                if (buttonType == ButtonType.OK) {
                    period = periodSpinner.getValue();
                    color = colorPicker.getValue();
                    name = "DeM(" + period + ")";
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return buttonType;
            });
            
            dialog.showAndWait();
        }
        
        /**
         * Returns the live list that calculate clears and refills.
         */
        public List<Double> getValues() {
            return values;
        }
    }

    /**
     * Force Index: the close-to-close change times the bar's volume, smoothed by an exponential
     * average and drawn as a line around a dashed zero level.
     */
    public static class ForceIndexIndicator implements Indicator {
        private String name = "Force Index";
        private int period = 13;
        private Color color = Color.web("#00BCD4");
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        /**
         * Null for indexes 0..period-1, then the smoothed force.
         */
        private List<Double> values = new ArrayList<>();
        private double windowY = 0;
        private double windowHeight = 100;
        private double minValue = 0;
        private double maxValue = 0;
        
        /**
         * Sets period and the display name together.
         */
        public ForceIndexIndicator(int period) {
            this.period = period;
            this.name = "Force(" + period + ")";
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public String getShortName() {
            return "Force(" + period + ")";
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
         * Requires period+1 candles because raw force starts at bar 1. With period 13, index 13
         * holds the mean of raw forces 1..13, skipping the placeholder at index 0, and later bars
         * use weight 2/14.
         */
        @Override
        public void calculate(List<OhlcData> data) {
            values.clear();
            minValue = Double.MAX_VALUE;
            maxValue = Double.MIN_VALUE;
            
            if (data == null || data.size() < period + 1) {
                return;
            }
            
            // Calculate raw force index values
            List<Double> rawForce = new ArrayList<>();
            // The placeholder keeps rawForce aligned with candle indexes and is never averaged.
            rawForce.add(0.0); // First value is 0
            
            for (int i = 1; i < data.size(); i++) {
                double diff = data.get(i).getClose() - data.get(i-1).getClose();
                // A close moving from 100 to 102 on volume 500 gives 2 * 500 = 1000; a falling
                // close gives a negative force.
                double force = diff * data.get(i).getVolume();
                rawForce.add(force);
            }
            
            // Calculate EMA of force index
            double multiplier = 2.0 / (period + 1);
            
            for (int i = 0; i < data.size(); i++) {
                if (i < period) {
                    values.add(null);
                } else if (i == period) {
                    // First value is SMA
                    double sum = 0;
                    for (int j = 1; j <= period; j++) {
                        sum += rawForce.get(j);
                    }
                    double value = sum / period;
                    values.add(value);
                    minValue = Math.min(minValue, value);
                    maxValue = Math.max(maxValue, value);
                } else {
                    // EMA formula
                    double prevValue = values.get(values.size() - 1) != null ? values.get(values.size() - 1) : 0;
                    double value = (rawForce.get(i) - prevValue) * multiplier + prevValue;
                    values.add(value);
                    minValue = Math.min(minValue, value);
                    maxValue = Math.max(maxValue, value);
                }
            }
            
            // Add padding for better visibility
            double range = maxValue - minValue;
            // Same 10% widening as Bulls Power, so a flat series keeps equal bounds and is
            // centred.
            if (range > 0) {
                maxValue += range * 0.1;
                minValue -= range * 0.1;
            }
        }
        
        public void setWindow(double y, double height) {
            this.windowY = y;
            this.windowHeight = height;
        }
        
        /**
         * Rescales to the visible bars exactly as Bulls Power does, then draws the zero line and a
         * connected line of values, using the same null-gap and 50-unit margin rules as DeMarker.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            if (values.isEmpty() || !visible || windowHeight <= 0) {
                return;
            }
            
            // Get visible bars from the main chart
            int startIdx = chart.getVisibleStartIndex();
            int endIdx = chart.getVisibleEndIndex();
            
            // Calculate min and max in visible range
            double visibleMin = Double.MAX_VALUE;
            double visibleMax = -Double.MAX_VALUE;
            
            for (int i = startIdx; i < endIdx && i < values.size(); i++) {
                if (values.get(i) != null) {
                    visibleMin = Math.min(visibleMin, values.get(i));
                    visibleMax = Math.max(visibleMax, values.get(i));
                }
            }
            
            // Update min/max for visible range with padding
            if (visibleMin < Double.MAX_VALUE && visibleMax > -Double.MAX_VALUE) {
                double range = visibleMax - visibleMin;
                if (range > 0) {
                    minValue = visibleMin - range * 0.1;
                    maxValue = visibleMax + range * 0.1;
                }
            }
            
            double chartWidth = chart.mainCanvas.getWidth();
            
            // Draw zero line
            gc.setStroke(Color.web("#555555"));
            gc.setLineWidth(1);
            gc.setLineDashes(3, 3);
            double zeroY = toScreenY(0);
            gc.strokeLine(0, zeroY, chartWidth, zeroY);
            gc.setLineDashes(null);
            
            // Draw Force Index line
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);
            
            gc.beginPath();
            boolean started = false;
            
            for (int i = 0; i < values.size(); i++) {
                Double value = values.get(i);
                if (value == null) {
                    if (started) {
                        gc.stroke();
                        gc.beginPath();
                        started = false;
                    }
                    continue;
                }
                
                double x = chart.indexToScreenX(i);
                double y = toScreenY(value);
                
                if (x < -50 || x > chartWidth + 50) continue;
                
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
            
            gc.setLineDashes(null);
        }
        
        /**
         * Linear map from the current bounds into the band, with equal bounds sent to the middle
         * to avoid dividing by zero.
         */
        private double toScreenY(double value) {
            if (maxValue == minValue) return windowY + windowHeight / 2;
            return windowY + windowHeight - ((value - minValue) / (maxValue - minValue)) * windowHeight;
        }
        
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            return params;
        }
        
        /**
         * A period entry must be an Integer; values keep the old period until calculate runs
         * again.
         */
        @Override
        public void setParameters(Map<String, Object> params) {
            if (params.containsKey("period")) {
                period = (Integer) params.get("period");
                name = "Force(" + period + ")";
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
        
        /**
         * Same dialog flow as the other indicators: only OK changes period and color, then
         * recomputes from the controller's candles and redraws.
         */
        @Override
        public void attach(SimpleChartController chart) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Force Index Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20));
            
            Spinner<Integer> periodSpinner = new Spinner<>(1, 100, period);
            grid.add(new Label("Period:"), 0, 0);
            grid.add(periodSpinner, 1, 0);
            
            ColorPicker colorPicker = new ColorPicker(color);
            grid.add(new Label("Color:"), 0, 1);
            grid.add(colorPicker, 1, 1);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            dialog.setResultConverter(buttonType -> {
                if (buttonType == ButtonType.OK) {
                    period = periodSpinner.getValue();
                    color = colorPicker.getValue();
                    name = "Force(" + period + ")";
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return buttonType;
            });
            
            dialog.showAndWait();
        }
        
        /**
         * Returns the live list that calculate clears and refills.
         */
        public List<Double> getValues() {
            return values;
        }
    }
}
