package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Owns the candle list and the canvas that the nested indicator classes read directly through the
 * chart reference they are handed; indicators also call back into its indexToScreenX,
 * priceToScreenY, isDarkMode and redrawAll.
 */
public class SimpleChartController {

    // ==================== INDICATOR PLACEMENT ENUM ====================
    public enum IndicatorPlacement {
        /**
         * OVERLAY indicators, such as the Bollinger bands, plot against the chart's price scale,
         * while OSCILLATOR indicators, such as the RSI, map values into their own pixel window set
         * with setWindow.
         */
        OVERLAY, OSCILLATOR
    }

    // ==================== FXML COMPONENTS ====================

    @FXML private Canvas mainCanvas;

    // Data
    private List<OhlcData> candles = new ArrayList<>();

    /**
     * calculate fills three parallel lists with one entry per candle, and draw turns them into an
     * optional translucent fill plus three stroked lines; draw shows nothing until calculate has
     * run on a non-empty list.
     */
    public static class BollingerBandsIndicator implements Indicator {
        private String name = "Bollinger Bands";
        private int period = 20;
        private double deviations = 2.0;
        /**
         * Kept equal to middleBandColor by setColor and setBufferColors; this is the colour
         * reported by getParameters and shown in the properties dialog.
         */
        private Color color = Color.web("#2196F3");
        private Color upperBandColor = Color.web("#808080");
        private Color middleBandColor = Color.web("#2196F3");
        private Color lowerBandColor = Color.web("#808080");
        /**
         * Translucent fill between the bands; both colour setters rebuild it from the new colour
         * with alpha 0.1.
         */
        private Color fillColor = Color.web("#2196F3", 0.1);
        private boolean showFill = true;
        private int lineWidth = 1;
        /**
         * Passed to applyLineStyle in draw, so the same style applies to all three band lines.
         */
        private String lineStyle = "Solid";
        private boolean visible = true;
        
        /**
         * Index i holds the value for candle i, and the first period-1 entries are null, so the
         * draw loops can turn a list index straight into an x position.
         */
        private List<Double> middleBand = new ArrayList<>();
        private List<Double> upperBand = new ArrayList<>();
        private List<Double> lowerBand = new ArrayList<>();
        
        /**
         * The display name carries both settings, e.g. (20, 2.0) gives "BB(20, 2.0)", while
         * getShortName shows only the period.
         */
        public BollingerBandsIndicator(int period, double deviations) {
            this.period = period;
            this.deviations = deviations;
            this.name = "BB(" + period + ", " + deviations + ")";
        }
        
        @Override public String getName() { return name; }
        @Override public String getShortName() { return "BB(" + period + ")"; }
        @Override public IndicatorPlacement getType() { return IndicatorPlacement.OVERLAY; }
        @Override public String getLineStyle() { return lineStyle; }
        @Override public void setLineStyle(String style) { this.lineStyle = style; }
        @Override public int getLineWidth() { return lineWidth; }
        @Override public void setLineWidth(int width) { this.lineWidth = width; }
        
        /**
         * Each window is summed from scratch, so the cost is candles times period. The spread is
         * the population standard deviation (divided by period, not period-1). Example with period
         * 3 and closes 1, 2, 3 at i=2: sma=2, sumSq=1+0+1=2, stdDev=sqrt(2/3)≈0.816, so with
         * deviations 2 the upper band is ≈3.633 and the lower band is ≈0.367.
         */
        @Override public void calculate(List<OhlcData> candles) {
            middleBand.clear();
            upperBand.clear();
            lowerBand.clear();
            
            // The lists are cleared before this return, so old bands never survive a recalculation
            // on empty or null input.
            if (candles == null || candles.isEmpty()) return;
            
            for (int i = 0; i < candles.size(); i++) {
                // Nulls pad the warm-up so the index alignment with candles holds; strokeSeries
                // treats a null as a gap.
                if (i < period - 1) {
                    middleBand.add(null);
                    upperBand.add(null);
                    lowerBand.add(null);
                    continue;
                }
                
                double sum = 0;
                for (int j = i - period + 1; j <= i; j++) {
                    sum += candles.get(j).getClose();
                }
                double sma = sum / period;
                
                double sumSq = 0;
                for (int j = i - period + 1; j <= i; j++) {
                    double diff = candles.get(j).getClose() - sma;
                    sumSq += diff * diff;
                }
                double stdDev = Math.sqrt(sumSq / period);
                
                middleBand.add(sma);
                upperBand.add(sma + deviations * stdDev);
                lowerBand.add(sma - deviations * stdDev);
            }
        }
        
        /**
         * The fill is painted first so the three band lines are drawn on top of it.
         */
        @Override public void draw(GraphicsContext gc, SimpleChartController chart) {
            if (middleBand.isEmpty() || !visible) return;
            
            if (showFill) {
                gc.setFill(fillColor);
                // Sized for every point of both bands; only on-canvas points are written, and idx
                // counts how many were used.
                double[] xPoints = new double[middleBand.size() * 2];
                double[] yPoints = new double[middleBand.size() * 2];
                int idx = 0;
                
                // Polygon: upper band left to right, then lower band right to left
                for (int i = 0; i < upperBand.size(); i++) {
                    if (upperBand.get(i) != null) {
                        double x = chart.indexToScreenX(i);
                        // The fill keeps points strictly inside the canvas width, while
                        // strokeSeries allows a 50 px margin so that lines still enter from just
                        // off screen.
                        if (x >= 0 && x <= chart.mainCanvas.getWidth()) {
                            xPoints[idx] = x;
                            yPoints[idx] = chart.priceToScreenY(upperBand.get(i));
                            idx++;
                        }
                    }
                }
                
                // Walking the lower band backwards closes the polygon, e.g. upper points u0..u9
                // followed by lower points l9..l0.
                for (int i = lowerBand.size() - 1; i >= 0; i--) {
                    if (lowerBand.get(i) != null) {
                        double x = chart.indexToScreenX(i);
                        if (x >= 0 && x <= chart.mainCanvas.getWidth()) {
                            xPoints[idx] = x;
                            yPoints[idx] = chart.priceToScreenY(lowerBand.get(i));
                            idx++;
                        }
                    }
                }
                
                // At least three vertices are needed to enclose an area.
                if (idx > 2) {
                    // The copies trim the unused tail of the oversized arrays before filling.
                    double[] usedX = Arrays.copyOf(xPoints, idx);
                    double[] usedY = Arrays.copyOf(yPoints, idx);
                    gc.fillPolygon(usedX, usedY, idx);
                }
            }
            
            // Width and dash style are set once here and shared by all three band strokes.
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);
            
            gc.setStroke(upperBandColor);
            strokeSeries(gc, chart, upperBand);
            
            gc.setStroke(middleBandColor);
            strokeSeries(gc, chart, middleBand);
            
            gc.setStroke(lowerBandColor);
            strokeSeries(gc, chart, lowerBand);
            
            // Clears the dash pattern so later drawing on the shared GraphicsContext starts solid.
            gc.setLineDashes(null);
        }

        /**
         * Draws one band as one or more polylines. A null value ends the current path and starts a
         * new one. Points outside the widened canvas range are skipped without breaking the path,
         * so the line jumps straight to the next point that is in range.
         */
        private void strokeSeries(GraphicsContext gc, SimpleChartController chart, List<Double> values) {
            gc.beginPath();
            boolean started = false;

            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) != null) {
                    double x = chart.indexToScreenX(i);
                    double y = chart.priceToScreenY(values.get(i));

                    if (x >= -50 && x <= chart.mainCanvas.getWidth() + 50) {
                        if (!started) {
                            gc.moveTo(x, y);
                            started = true;
                        } else {
                            gc.lineTo(x, y);
                        }
                    }
                } else if (started) {
                    // Flushes the segment drawn so far; a fresh path lets the next non-null value
                    // begin with moveTo instead of joining across the gap.
                    gc.stroke();
                    gc.beginPath();
                    started = false;
                }
            }

            // Strokes the last open segment, which the loop leaves pending when the list ends on a
            // value.
            if (started) {
                gc.stroke();
            }
        }

        private void drawSeries(GraphicsContext gc, SimpleChartController chart, List<Double> values) {
            strokeSeries(gc, chart, values);
        }
        
        /**
         * Returns only period, deviations, colour and fill flag; line width, line style and the
         * upper and lower band colours are not included.
         */
        @Override public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            params.put("deviations", deviations);
            params.put("color", color);
            params.put("showFill", showFill);
            return params;
        }
        
        /**
         * A key that is present must hold the matching boxed type, otherwise the cast throws;
         * missing keys leave their fields as they are. The bands are not recalculated here, so
         * calculate has to run before the new settings show.
         */
        @Override public void setParameters(Map<String, Object> params) {
            if (params.containsKey("period")) this.period = (int) params.get("period");
            if (params.containsKey("deviations")) this.deviations = (double) params.get("deviations");
            if (params.containsKey("color")) this.color = (Color) params.get("color");
            if (params.containsKey("showFill")) this.showFill = (boolean) params.get("showFill");
            this.name = "BB(" + period + ", " + deviations + ")";
        }
        
        @Override public Color getColor() { return color; }
        /**
         * Also moves the middle band and the fill to the new colour (fill at alpha 0.1); the upper
         * and lower band colours stay as they are.
         */
        @Override public void setColor(Color color) {
            this.color = color;
            this.middleBandColor = color;
            this.fillColor = Color.color(color.getRed(), color.getGreen(), color.getBlue(), 0.1);
        }

        /**
         * The order is upper, middle, lower; a shorter array changes only the leading bands, and
         * index 1 also resets color and the fill, like setColor.
         */
        @Override
        public void setBufferColors(Color[] colors) {
            if (colors == null) return;
            if (colors.length > 0) this.upperBandColor = colors[0];
            if (colors.length > 1) {
                this.middleBandColor = colors[1];
                this.color = colors[1];
                this.fillColor = Color.color(colors[1].getRed(), colors[1].getGreen(), colors[1].getBlue(), 0.1);
            }
            if (colors.length > 2) this.lowerBandColor = colors[2];
        }

        @Override
        public Color[] getBufferColors() {
            // Built fresh on each call, in the same order that setBufferColors accepts.
            return new Color[]{upperBandColor, middleBandColor, lowerBandColor};
        }
        
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean visible) { this.visible = visible; }
        
        /**
         * Opens a modal properties dialog; showAndWait blocks until it closes. The spinners limit
         * period to 1..500 and deviations to 0.5..5.0 in steps of 0.5. Cancel leaves every field
         * unchanged.
         */
        @Override public void attach(SimpleChartController chart) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Bollinger Bands Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20));
            
            Spinner<Integer> periodSpinner = new Spinner<>(1, 500, this.period);
            grid.add(new Label("Period:"), 0, 0);
            grid.add(periodSpinner, 1, 0);
            
            Spinner<Double> deviationsSpinner = new Spinner<>(0.5, 5.0, this.deviations, 0.5);
            grid.add(new Label("Deviations:"), 0, 1);
            grid.add(deviationsSpinner, 1, 1);
            
            ColorPicker colorPicker = new ColorPicker(this.color);
            grid.add(new Label("Color:"), 0, 2);
            grid.add(colorPicker, 1, 2);
            
            CheckBox fillCheck = new CheckBox("Show Fill");
            fillCheck.setSelected(this.showFill);
            grid.add(fillCheck, 1, 3);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            dialog.setResultConverter(btn -> {
                if (btn == ButtonType.OK) {
                    this.period = periodSpinner.getValue();
                    this.deviations = deviationsSpinner.getValue();
                    // Goes through setColor, not a plain assignment, so the middle band and the
                    // fill follow the chosen colour.
                    this.setColor(colorPicker.getValue());
                    this.showFill = fillCheck.isSelected();
                    this.name = "BB(" + period + ", " + deviations + ")";
                    // New settings change every band value, so the bands are recalculated from the
                    // chart's candles before the redraw.
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return btn;
            });
            
            dialog.showAndWait();
        }
        
        /**
         * These return the live lists, which the next calculate call clears and refills.
         */
        public List<Double> getMiddleBand() { return middleBand; }
        public List<Double> getUpperBand() { return upperBand; }
        public List<Double> getLowerBand() { return lowerBand; }
    }
    
    /**
     * Relative Strength Index (RSI)
     */
    public static class RsiIndicator implements Indicator {
        private String name = "RSI";
        private int period = 14;
        private Color color = Color.web("#E91E63");
        /**
         * Translucent fills for the zones above the overbought line and below the oversold line.
         */
        private Color overboughtColor = Color.web("#FF5722", 0.3);
        private Color oversoldColor = Color.web("#4CAF50", 0.3);
        /**
         * Thresholds on the 0..100 RSI scale; draw maps them into the window through
         * valueToScreenY.
         */
        private int overbought = 70;
        private int oversold = 30;
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        
        private List<Double> values = new ArrayList<>();
        /**
         * Pixel top and height of the oscillator pane; these defaults hold until setWindow is
         * called.
         */
        private double windowY = 0;
        private double windowHeight = 100;
        
        public RsiIndicator(int period) {
            this.period = period;
            this.name = "RSI(" + period + ")";
        }
        
        @Override public String getName() { return name; }
        @Override public String getShortName() { return "RSI(" + period + ")"; }
        @Override public IndicatorPlacement getType() { return IndicatorPlacement.OSCILLATOR; }
        @Override public String getLineStyle() { return lineStyle; }
        @Override public void setLineStyle(String style) { this.lineStyle = style; }
        @Override public int getLineWidth() { return lineWidth; }
        @Override public void setLineWidth(int width) { this.lineWidth = width; }
        
        /**
         * Needs at least period+1 candles to form period price changes; with fewer, values stays
         * empty and draw returns early.
         */
        @Override public void calculate(List<OhlcData> candles) {
            values.clear();
            
            if (candles == null || candles.size() < period + 1) return;
            
            List<Double> gainList = new ArrayList<>();
            List<Double> lossList = new ArrayList<>();
            
            for (int i = 1; i < candles.size(); i++) {
                // One change per consecutive pair of closes, split into a non-negative gain and
                // loss, so the two lists are one shorter than candles.
                double change = candles.get(i).getClose() - candles.get(i - 1).getClose();
                gainList.add(change > 0 ? change : 0);
                lossList.add(change < 0 ? Math.abs(change) : 0);
            }
            
            // Leading nulls mark the warm-up entries, which draw skips as gaps.
            values.add(null);
            
            double avgGain = 0, avgLoss = 0;
            for (int i = 0; i < period; i++) {
                avgGain += gainList.get(i);
                avgLoss += lossList.get(i);
                values.add(null);
            }
            avgGain /= period;
            avgLoss /= period;
            
            // When avgLoss is zero, rs is forced to 100, so the reading is 100-100/101≈99.01, also
            // for a perfectly flat window. Example: avgGain 1 and avgLoss 0.5 give rs=2 and
            // RSI=100-100/3≈66.67.
            double rs = avgLoss == 0 ? 100 : avgGain / avgLoss;
            values.add(100 - (100 / (1 + rs)));
            
            // Wilder smoothing of the average gain and loss
            for (int i = period; i < gainList.size(); i++) {
                // Example with period 14, avgGain 1.0 and a new gain of 2.4: (1.0*13+2.4)/14=1.1.
                avgGain = (avgGain * (period - 1) + gainList.get(i)) / period;
                avgLoss = (avgLoss * (period - 1) + lossList.get(i)) / period;
                rs = avgLoss == 0 ? 100 : avgGain / avgLoss;
                values.add(100 - (100 / (1 + rs)));
            }
        }
        
        /**
         * A height of zero or less makes draw return without painting.
         */
        public void setWindow(double y, double height) {
            this.windowY = y;
            this.windowHeight = height;
        }
        
        @Override public void draw(GraphicsContext gc, SimpleChartController chart) {
            // Draws the zone fills and the dashed 70/50/30-style guide lines first, then the RSI
            // polyline, then a label with the latest value.
            if (values.isEmpty() || !visible || windowHeight <= 0) return;
            
            double width = chart.mainCanvas.getWidth();
            
            double overboughtY = valueToScreenY(overbought);
            double oversoldY = valueToScreenY(oversold);
            
            gc.setFill(overboughtColor);
            // The overbought zone runs from the window top down to the overbought line; the
            // oversold zone runs from the oversold line to the window bottom.
            gc.fillRect(0, windowY, width, overboughtY - windowY);
            
            gc.setFill(oversoldColor);
            gc.fillRect(0, oversoldY, width, windowY + windowHeight - oversoldY);
            
            // Guide line colour depends on the chart's dark mode.
            gc.setStroke(chart.isDarkMode() ? Color.web("#666666") : Color.web("#999999"));
            gc.setLineWidth(1);
            gc.setLineDashes(3, 3);
            gc.strokeLine(0, overboughtY, width, overboughtY);
            gc.strokeLine(0, oversoldY, width, oversoldY);
            
            double midY = valueToScreenY(50);
            gc.strokeLine(0, midY, width, midY);
            gc.setLineDashes(null);
            
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);
            
            gc.beginPath();
            boolean started = false;
            
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) != null) {
                    double x = chart.indexToScreenX(i);
                    double y = valueToScreenY(values.get(i));
                    
                    // The same 50 px margin as the Bollinger lines; off-range points are skipped
                    // without breaking the path.
                    if (x >= -50 && x <= width + 50) {
                        if (!started) {
                            gc.moveTo(x, y);
                            started = true;
                        } else {
                            gc.lineTo(x, y);
                        }
                    }
                } else if (started) {
                    gc.stroke();
                    gc.beginPath();
                    started = false;
                }
            }
            
            if (started) gc.stroke();
            gc.setLineDashes(null);
            
            if (!values.isEmpty()) {
                Double lastValue = null;
                // Searches backwards for the newest non-null reading so the label shows the latest
                // value.
                for (int i = values.size() - 1; i >= 0; i--) {
                    if (values.get(i) != null) {
                        lastValue = values.get(i);
                        break;
                    }
                }
                if (lastValue != null) {
                    gc.setFill(color);
                    gc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
                    // Placed 40 px in from the right edge, with the baseline 4 px below the
                    // value's y position.
                    gc.fillText(String.format("%.2f", lastValue), width - 40, valueToScreenY(lastValue) + 4);
                }
            }
        }
        
        // Maps an RSI value (0..100) into the oscillator window
        private double valueToScreenY(double value) {
            // Higher RSI gives a smaller y. Example with windowY 300 and height 100: a value of 70
            // maps to 300+100-70=330, 100 maps to the top at 300, and 0 maps to the bottom at 400;
            // values are not clamped.
            return windowY + windowHeight - (value / 100.0 * windowHeight);
        }
        
        /**
         * Line width and line style are not included.
         */
        @Override public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            params.put("color", color);
            params.put("overbought", overbought);
            params.put("oversold", oversold);
            return params;
        }
        
        /**
         * The name is rebuilt only when a period is given, and values are not recalculated here.
         */
        @Override public void setParameters(Map<String, Object> params) {
            if (params.containsKey("period")) {
                this.period = (int) params.get("period");
                this.name = "RSI(" + period + ")";
            }
            if (params.containsKey("color")) this.color = (Color) params.get("color");
            if (params.containsKey("overbought")) this.overbought = (int) params.get("overbought");
            if (params.containsKey("oversold")) this.oversold = (int) params.get("oversold");
        }
        
        @Override public Color getColor() { return color; }
        /**
         * Changes only the RSI line; the zone fills and guide lines keep their own colours.
         */
        @Override public void setColor(Color color) { this.color = color; }
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean visible) { this.visible = visible; }
        
        /**
         * Spinner ranges keep overbought within 50..100 and oversold within 0..50, so the oversold
         * line never sits above the overbought line. On OK all settings are applied, values are
         * recalculated and the chart is redrawn; Cancel changes nothing.
         */
        @Override public void attach(SimpleChartController chart) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("RSI Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20));
            
            Spinner<Integer> periodSpinner = new Spinner<>(1, 100, this.period);
            grid.add(new Label("Period:"), 0, 0);
            grid.add(periodSpinner, 1, 0);
            
            Spinner<Integer> overboughtSpinner = new Spinner<>(50, 100, this.overbought);
            grid.add(new Label("Overbought:"), 0, 1);
            grid.add(overboughtSpinner, 1, 1);
            
            Spinner<Integer> oversoldSpinner = new Spinner<>(0, 50, this.oversold);
            grid.add(new Label("Oversold:"), 0, 2);
            grid.add(oversoldSpinner, 1, 2);
            
            ColorPicker colorPicker = new ColorPicker(this.color);
            grid.add(new Label("Color:"), 0, 3);
            grid.add(colorPicker, 1, 3);
            
            ComboBox<Integer> widthCombo = new ComboBox<>();
            widthCombo.getItems().addAll(1, 2, 3, 4, 5);
            widthCombo.setValue(this.lineWidth);
            grid.add(new Label("Width:"), 0, 4);
            grid.add(widthCombo, 1, 4);
            
            ComboBox<String> styleCombo = new ComboBox<>();
            // These names are passed to applyLineStyle as the lineStyle string.
            styleCombo.getItems().addAll("Solid", "Dash", "Dot", "DashDot");
            styleCombo.setValue(this.lineStyle);
            grid.add(new Label("Style:"), 0, 5);
            grid.add(styleCombo, 1, 5);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            dialog.setResultConverter(btn -> {
                if (btn == ButtonType.OK) {
                    this.period = periodSpinner.getValue();
                    this.overbought = overboughtSpinner.getValue();
                    this.oversold = oversoldSpinner.getValue();
                    this.color = colorPicker.getValue();
                    this.lineWidth = widthCombo.getValue();
                    this.lineStyle = styleCombo.getValue();
                    this.name = "RSI(" + period + ")";
                    
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return btn;
            });
            
            dialog.showAndWait();
        }
        
        /**
         * Returns the live list that the next calculate call clears and refills.
         */
        public List<Double> getValues() { return values; }
    }

}
