/*
 * Holds a chart canvas and its candle list, plus three oscillator indicators (Williams %R,
 * Momentum and OBV) that turn those candles into one value per candle and draw the result as a
 * line in a horizontal strip of the same canvas. Each indicator first fills its values in
 * calculate, then receives its strip through setWindow, and finally paints in draw, using the
 * controller's canvas width, visible index range and indexToScreenX for the x axis. The attach
 * methods open a modal properties dialog; on OK they copy the new settings back, recompute from
 * the controller's candles where values depend on them, and ask the controller to redraw. A
 * missing window keeps the default strip at y 0 with height 100, and draw paints nothing until
 * calculate has produced values.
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * The nested indicator classes read its private mainCanvas and candles fields directly, so
 * renaming or moving those fields affects them too.
 */
public class SimpleChartController {

    /**
     * Injected by the FXML loader; the indicators read only its width, to stretch level lines and
     * to cull points that fall off-screen.
     */
    @FXML
    private Canvas mainCanvas;

    /**
     * The candle series the dialogs recompute from when their settings change.
     */
    private List<OhlcData> candles = new ArrayList<>();

    // Placement information
    public enum IndicatorPlacement {
        OVERLAY,   // Draws over main chart
        OSCILLATOR // Draws in a separate pane
    }

    // %R Indicator
    public static class WilliamsRIndicator implements Indicator {
        private String name = "Williams %R";
        private int period = 14;
        private Color color = Color.web("#9C27B0");
        /**
         * Both levels lie on the fixed -100..0 scale; draw uses them as zone edges and as dashed
         * guide lines.
         */
        private int overboughtLevel = -20;
        private int oversoldLevel = -80;
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;

        /**
         * One entry per candle, aligned by index with the candle list; warm-up candles hold null
         * so indices still match.
         */
        private List<Double> values = new ArrayList<>();
        private double windowY = 0;
        private double windowHeight = 100;

        /**
         * The period is not checked here; a period above the candle count leaves values empty
         * after calculate.
         */
        public WilliamsRIndicator(int period) {
            this.period = period;
            this.name = "Williams %R(" + period + ")";
        }

        @Override public String getName() { return name; }
        @Override public String getShortName() { return "%R(" + period + ")"; }
        @Override public IndicatorPlacement getType() { return IndicatorPlacement.OSCILLATOR; }
        @Override public String getLineStyle() { return lineStyle; }
        @Override public void setLineStyle(String style) { this.lineStyle = style; }
        @Override public int getLineWidth() { return lineWidth; }
        @Override public void setLineWidth(int width) { this.lineWidth = width; }

        /**
         * Scans a window of period candles for every candle, so the cost is size times period; a
         * rerun replaces the previous values entirely.
         */
        @Override
        public void calculate(List<OhlcData> data) {
            values.clear();
            // With too few candles the list stays empty, and draw then returns without painting
            // anything.
            if (data == null || data.size() < period) return;

            for (int i = 0; i < data.size(); i++) {
                // For period 14, indices 0 to 12 get null and the first real value lands at index
                // 13, the first candle with a full window behind it.
                if (i < period - 1) {
                    values.add(null);
                    continue;
                }

                double highestHigh = Double.MIN_VALUE;
                double lowestLow = Double.MAX_VALUE;

                // Covers exactly period candles ending at i, including the current one.
                for (int j = i - period + 1; j <= i; j++) {
                    highestHigh = Math.max(highestHigh, data.get(j).getHigh());
                    lowestLow = Math.min(lowestLow, data.get(j).getLow());
                }

                double range = highestHigh - lowestLow;
                // With highest high 110, lowest low 100 and close 108 this gives (110-108)/10 *
                // -100 = -20; a flat window with zero range is pinned to the midline -50 instead
                // of dividing by zero.
                double r = (range == 0) ? -50 : ((highestHigh - data.get(i).getClose()) / range) * -100;
                values.add(r);
            }
        }

        public void setWindow(double y, double height) {
            this.windowY = y;
            this.windowHeight = height;
        }

        /**
         * Paints the overbought and oversold shading, three dashed guides, then the value line,
         * all in the strip set by setWindow.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController controller) {
            if (values.isEmpty() || !visible || windowHeight <= 0) return;

            double width = controller.mainCanvas.getWidth();

            // Overbought and oversold zones
            double y80 = valueToY(overboughtLevel);
            double y20 = valueToY(oversoldLevel);

            gc.setFill(Color.web("#FF5722", 0.2));
            // The top band runs from the strip top down to the overbought line, and the second
            // band from the oversold line to the strip bottom.
            gc.fillRect(0, windowY, width, y80 - windowY);
            gc.setFill(Color.web("#4CAF50", 0.2));
            gc.fillRect(0, y20, width, (windowY + windowHeight) - y20);

            // Level lines
            gc.setStroke(Color.web("#555555"));
            gc.setLineWidth(1);
            gc.setLineDashes(3.0, 3.0);
            gc.strokeLine(0, y80, width, y80);
            gc.strokeLine(0, y20, width, y20);
            gc.strokeLine(0, valueToY(-50), width, valueToY(-50));
            // Clears the dash pattern so the value line does not inherit the guide lines' dashes
            // before its own style is applied.
            gc.setLineDashes(null);

            // Draw line
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);

            gc.beginPath();
            boolean pathStarted = false;

            for (int i = 0; i < values.size(); i++) {
                Double val = values.get(i);
                if (val == null) {
                    // A null ends the current segment, so warm-up gaps are never bridged by a
                    // line.
                    if (pathStarted) { gc.stroke(); gc.beginPath(); pathStarted = false; }
                    continue;
                }

                double x = controller.indexToScreenX(i);
                double y = valueToY(val);

                // Points more than 50 px past either edge are skipped without ending the segment,
                // so the next drawn point joins the last drawn one.
                if (x < -50 || x > width + 50) continue;

                if (!pathStarted) {
                    gc.moveTo(x, y);
                    pathStarted = true;
                } else {
                    gc.lineTo(x, y);
                }
            }

            if (pathStarted) gc.stroke();
            // Leaves the shared context with no dash pattern for whatever is drawn next.
            gc.setLineDashes(null);
        }

        /**
         * Maps linearly with 0 at the top: for -20 the ratio is -0.8, giving windowY - 0.8h + h =
         * windowY + 0.2h; for -100 the ratio is 0, giving the bottom edge windowY + h.
         */
        private double valueToY(double val) {
            // Map -100..0 onto the window:
            // 0 -> windowY (top)
            // -100 -> windowY + height (bottom)
            double ratio = (val + 100.0) / -100.0;
            return windowY + ratio * windowHeight + windowHeight;
        }

        @Override public Map<String, Object> getParameters() { Map<String, Object> m = new HashMap<>(); m.put("period", period); return m; }
        /**
         * The value must be an Integer or the cast fails; values are not recomputed here, so they
         * keep the old period until calculate runs again.
         */
        @Override public void setParameters(Map<String, Object> p) { if(p.containsKey("period")) { period = (Integer)p.get("period"); name="Williams %R("+period+")"; } }

        @Override public Color getColor() { return color; }
        @Override public void setColor(Color c) { color = c; }
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean b) { visible = b; }

        /**
         * Blocks until the user closes the dialog; Cancel or closing the window leaves period,
         * color and values unchanged.
         */
        @Override
        public void attach(SimpleChartController controller) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Williams %R Properties");
            GridPane grid = new GridPane(); grid.setHgap(10); grid.setVgap(10); grid.setPadding(new Insets(20));
            // Limits the period to the range 1 to 100 and starts from the current setting.
            Spinner<Integer> pSpin = new Spinner<>(1, 100, period);
            grid.add(new Label("Period:"), 0, 0); grid.add(pSpin, 1, 0);
            ColorPicker cp = new ColorPicker(color);
            grid.add(new Label("Color:"), 0, 1); grid.add(cp, 1, 1);
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            dialog.setResultConverter(btn -> {
                if (btn == ButtonType.OK) {
                    period = pSpin.getValue(); color = cp.getValue(); name = "Williams %R("+period+")";
                    // Recomputes with the new period before redrawing, so the line and its warm-up
                    // gap match the period just chosen.
                    calculate(controller.candles); controller.redrawAll();
                }
                return btn;
            });
            dialog.showAndWait();
        }

        /**
         * Returns the live list itself, so the next calculate also changes what earlier callers
         * hold.
         */
        public List<Double> getValues() { return values; }
    }

    // Momentum
    public static class MomentumIndicator implements Indicator {
        private String name = "Momentum";
        private int period = 14;
        private Color color = Color.web("#00BCD4");
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;

        private List<Double> values = new ArrayList<>();
        private double windowY = 0;
        private double windowHeight = 100;
        /**
         * Scale bounds for valueToY; calculate sets them over the whole series, and draw replaces
         * them with the visible range when that range is not flat.
         */
        private double minValue = 0, maxValue = 0;

        public MomentumIndicator(int period) {
            this.period = period;
            this.name = "Momentum(" + period + ")";
        }

        @Override public String getName() { return name; }
        @Override public String getShortName() { return "Mom(" + period + ")"; }
        @Override public IndicatorPlacement getType() { return IndicatorPlacement.OSCILLATOR; }
        @Override public String getLineStyle() { return lineStyle; }
        @Override public void setLineStyle(String s) { this.lineStyle = s; }
        @Override public int getLineWidth() { return lineWidth; }
        @Override public void setLineWidth(int w) { this.lineWidth = w; }

        /**
         * Compares each close with the close period candles earlier and tracks the overall minimum
         * and maximum as it goes.
         */
        @Override
        public void calculate(List<OhlcData> data) {
            values.clear();
            minValue = Double.MAX_VALUE;
            maxValue = Double.MIN_VALUE;
            // Each value looks period candles back, so at least period + 1 candles are needed
            // before any value exists.
            if (data == null || data.size() < period + 1) return;

            for (int i = 0; i < data.size(); i++) {
                // For period 14, indices 0 to 13 are null and index 14 is the first value,
                // comparing candle 14 against candle 0.
                if (i < period) {
                    values.add(null);
                    continue;
                }

                // Momentum = (Price / Price N days ago) * 100
                double current = data.get(i).getClose();
                double past = data.get(i - period).getClose();
                // A close of 110 against a close of 100 period candles ago gives 110; 100 means no
                // change.
                double val = (current / past) * 100;

                values.add(val);
                minValue = Math.min(minValue, val);
                maxValue = Math.max(maxValue, val);
            }

            // Pads the scale by 10% of the range on each side, so values of 95 to 105 scale as 94
            // to 106 and the line never touches the strip edges.
            double range = maxValue - minValue;
            if (range > 0) {
                maxValue += range * 0.1;
                minValue -= range * 0.1;
            }
        }

        public void setWindow(double y, double h) { this.windowY = y; this.windowHeight = h; }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController controller) {
            if (values.isEmpty() || !visible || windowHeight <= 0) return;

            // Calculate visible range for auto-scaling
            int startIdx = controller.getVisibleStartIndex();
            int endIdx = controller.getVisibleEndIndex();
            double localMin = Double.MAX_VALUE;
            double localMax = -Double.MAX_VALUE;
            for (int i = startIdx; i < endIdx && i < values.size(); i++) {
                if (values.get(i) != null) {
                    localMin = Math.min(localMin, values.get(i));
                    localMax = Math.max(localMax, values.get(i));
                }
            }

            // Both sentinels still unchanged means no non-null value is visible, and then the
            // scale from calculate or the last draw is kept.
            if (localMin < Double.MAX_VALUE && localMax > -Double.MAX_VALUE) {
                double range = localMax - localMin;
                // A flat visible series, with zero range, also keeps the previous scale rather
                // than collapsing it.
                if (range > 0) {
                    minValue = localMin - (range * 0.1);
                    maxValue = localMax + (range * 0.1);
                }
            }

            double width = controller.mainCanvas.getWidth();

            // 100 Line
            gc.setStroke(Color.web("#555555"));
            gc.setLineWidth(1);
            gc.setLineDashes(3.0, 3.0);
            // The dashed 100 line marks the no-change level; it is drawn even when 100 falls
            // outside the current scale.
            double y100 = valueToY(100);
            gc.strokeLine(0, y100, width, y100);
            gc.setLineDashes(null);

            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);

            gc.beginPath();
            boolean path = false;

            for (int i = 0; i < values.size(); i++) {
                Double val = values.get(i);
                if (val == null) {
                    if (path) { gc.stroke(); gc.beginPath(); path = false; }
                    continue;
                }
                double x = controller.indexToScreenX(i);
                double y = valueToY(val);

                // The same 50 px margin as above; off-screen points are skipped but do not end the
                // segment.
                if (x < -50 || x > width + 50) continue;

                if (!path) { gc.moveTo(x, y); path = true; }
                else gc.lineTo(x, y);
            }
            if (path) gc.stroke();
            gc.setLineDashes(null);

            // Label with the latest value
            if (!values.isEmpty()) {
                // Find last non-null
                Double last = null;
                // Scans from the end, so trailing nulls are passed over and the label shows the
                // newest real value.
                for(int i=values.size()-1; i>=0; i--) {
                    if(values.get(i) != null) { last = values.get(i); break; }
                }

                if (last != null) {
                    gc.setFill(color);
                    gc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
                    // Drawn 50 px from the right edge and nudged 4 px down so the text sits on the
                    // value's level.
                    gc.fillText(String.format("%.4f", last), width - 50, valueToY(last) + 4);
                }
            }
        }

        /**
         * The maximum maps to the strip top and the minimum to its bottom; with minValue 90,
         * maxValue 110, windowY 0 and height 100, a value of 100 lands at y 50. Equal bounds place
         * every value at mid-height.
         */
        private double valueToY(double val) {
            if (maxValue == minValue) return windowY + windowHeight / 2;
            return windowY + windowHeight - ((val - minValue) / (maxValue - minValue)) * windowHeight;
        }

        @Override public Map<String, Object> getParameters() { Map<String, Object> m = new HashMap<>(); m.put("period", period); return m; }
        /**
         * The same cast and no-recalculation rule as the Williams indicator.
         */
        @Override public void setParameters(Map<String, Object> p) { if(p.containsKey("period")) { period = (Integer)p.get("period"); name="Momentum("+period+")"; } }
        @Override public Color getColor() { return color; }
        @Override public void setColor(Color c) { color = c; }
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean b) { visible = b; }

        @Override
        public void attach(SimpleChartController controller) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Momentum Properties");
            GridPane grid = new GridPane(); grid.setHgap(10); grid.setVgap(10); grid.setPadding(new Insets(20));
            // Allows periods up to 500, starting from the current one.
            Spinner<Integer> pSpin = new Spinner<>(1, 500, period);
            grid.add(new Label("Period:"), 0, 0); grid.add(pSpin, 1, 0);
            ColorPicker cp = new ColorPicker(color);
            grid.add(new Label("Color:"), 0, 1); grid.add(cp, 1, 1);
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            dialog.setResultConverter(btn -> {
                if (btn == ButtonType.OK) {
                    period = pSpin.getValue(); color = cp.getValue(); name = "Momentum("+period+")";
                    // Recomputes from the controller's candles before redrawing, so the warm-up
                    // gap follows the new period.
                    calculate(controller.candles); controller.redrawAll();
                }
                return btn;
            });
            dialog.showAndWait();
        }
        /**
         * The live list, replaced in place on every calculate.
         */
        public List<Double> getValues() { return values; }
    }

    // OBV
    public static class ObvIndicator implements Indicator {
        private String name = "OBV";
        private Color color = Color.web("#795548");
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;

        private List<Double> values = new ArrayList<>();
        private double windowY = 0;
        private double windowHeight = 100;
        /**
         * Set by calculate over all values and replaced by draw with the visible range when it is
         * not flat.
         */
        private double minValue = 0, maxValue = 0;

        public ObvIndicator() {
            this.name = "OBV";
        }

        @Override public String getName() { return name; }
        @Override public String getShortName() { return "OBV"; }
        @Override public IndicatorPlacement getType() { return IndicatorPlacement.OSCILLATOR; }
        @Override public String getLineStyle() { return lineStyle; }
        @Override public void setLineStyle(String s) { this.lineStyle = s; }
        @Override public int getLineWidth() { return lineWidth; }
        @Override public void setLineWidth(int w) { this.lineWidth = w; }

        /**
         * Builds a running total in which volume is added on an up close, subtracted on a down
         * close and ignored on an unchanged close.
         */
        @Override
        public void calculate(List<OhlcData> data) {
            values.clear();
            minValue = Double.MAX_VALUE;
            maxValue = -Double.MAX_VALUE;
            // A single candle has no previous close to compare against, so at least two are
            // needed.
            if (data == null || data.size() < 2) return;

            double obv = 0;
            // The first candle always holds 0 and is not counted in the minimum or maximum; there
            // are no null entries, so the line starts at the first candle.
            values.add(obv); // First is 0

            for (int i = 1; i < data.size(); i++) {
                double currentClose = data.get(i).getClose();
                double prevClose = data.get(i-1).getClose();
                double vol = data.get(i).getVolume();

                // With closes 10, 11, 11, 9 and volumes 100, 50, 30 for the last three candles,
                // the totals run 0, 100, 100, 70.
                if (currentClose > prevClose) {
                    obv += vol;
                } else if (currentClose < prevClose) {
                    obv -= vol;
                }
                // Else unchanged

                values.add(obv);
                minValue = Math.min(minValue, obv);
                maxValue = Math.max(maxValue, obv);
            }

            // Adds the same 10% padding as Momentum.
            double range = maxValue - minValue;
            if (range > 0) {
                maxValue += range * 0.1;
                minValue -= range * 0.1;
            }
        }

        public void setWindow(double y, double h) { this.windowY = y; this.windowHeight = h; }

        /**
         * Rescales to the visible range the same way Momentum does, then draws a zero guide and
         * the running-total line.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController controller) {
            if (values.isEmpty() || !visible || windowHeight <= 0) return;

            int startIdx = controller.getVisibleStartIndex();
            int endIdx = controller.getVisibleEndIndex();
            double localMin = Double.MAX_VALUE;
            double localMax = -Double.MAX_VALUE;
            for (int i = startIdx; i < endIdx && i < values.size(); i++) {
                if (values.get(i) != null) {
                    localMin = Math.min(localMin, values.get(i));
                    localMax = Math.max(localMax, values.get(i));
                }
            }

            if (localMin < Double.MAX_VALUE && localMax > -Double.MAX_VALUE) {
                double range = localMax - localMin;
                if (range > 0) {
                    minValue = localMin - (range * 0.1);
                    maxValue = localMax + (range * 0.1);
                }
            }

            double width = controller.mainCanvas.getWidth();

            // 0 Line
            if (minValue < 0 && maxValue > 0) {
                gc.setStroke(Color.web("#555555"));
                gc.setLineWidth(1);
                gc.setLineDashes(3.0, 3.0);
                double y0 = valueToY(0);
                gc.strokeLine(0, y0, width, y0);
                gc.setLineDashes(null);
            }

            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);

            gc.beginPath();
            boolean path = false;

            for (int i = 0; i < values.size(); i++) {
                Double val = values.get(i);
                if (val == null) {
                    if (path) { gc.stroke(); gc.beginPath(); path = false; }
                    continue;
                }
                double x = controller.indexToScreenX(i);
                double y = valueToY(val);

                // Skips points beyond the 50 px margin without ending the segment.
                if (x < -50 || x > width + 50) continue;

                if (!path) { gc.moveTo(x, y); path = true; }
                else gc.lineTo(x, y);
            }
            if (path) gc.stroke();
            gc.setLineDashes(null);
        }

        /**
         * The same linear mapping as Momentum: the maximum at the top, the minimum at the bottom,
         * and mid-height when the bounds are equal.
         */
        private double valueToY(double val) {
            if (maxValue == minValue) return windowY + windowHeight / 2;
            return windowY + windowHeight - ((val - minValue) / (maxValue - minValue)) * windowHeight;
        }

        /**
         * No tunable settings: an empty map goes out, and any map passed in is ignored.
         */
        @Override public Map<String, Object> getParameters() { return new HashMap<>(); }
        @Override public void setParameters(Map<String, Object> p) {}
        @Override public Color getColor() { return color; }
        @Override public void setColor(Color c) { color = c; }
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean b) { visible = b; }

        /**
         * Only color and line width can change here and neither affects the totals, so OK redraws
         * without calling calculate.
         */
        @Override
        public void attach(SimpleChartController controller) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("OBV Properties");
            GridPane grid = new GridPane(); grid.setHgap(10); grid.setVgap(10); grid.setPadding(new Insets(20));
            ColorPicker cp = new ColorPicker(color);
            grid.add(new Label("Color:"), 0, 0); grid.add(cp, 1, 0);
            ComboBox<Integer> widthCombo = new ComboBox<>();
            // Offers widths of 1 to 5 and preselects the current width.
            widthCombo.getItems().addAll(1, 2, 3, 4, 5);
            widthCombo.setValue(lineWidth);
            grid.add(new Label("Line Width:"), 0, 1);
            grid.add(widthCombo, 1, 1);
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

            dialog.setResultConverter(btn -> {
                if (btn == ButtonType.OK) {
                    color = cp.getValue();
                    lineWidth = widthCombo.getValue();
                    controller.redrawAll();
                }
                return btn;
            });
            dialog.showAndWait();
        }
        public List<Double> getValues() { return values; }
    }
}
