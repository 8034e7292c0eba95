/*
 * Holds a canvas, a candle list and a candle width, and nests four indicators that each turn the
 * candle list into per-bar series in calculate and paint them in draw. Every series is
 * index-aligned with the candles and holds null where a bar lacks enough history; drawing maps a
 * list index to x through the chart's indexToScreenX. Overlay indicators map values to y on the
 * chart's price scale, while oscillators map into their own vertical band set by setWindow, so
 * setWindow and calculate must both run before draw gives useful output. Setters and parameter
 * maps only change settings; series change only when calculate runs again, which the MFI
 * properties dialog does before it asks the chart to redraw.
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

public class SimpleChartController {

    /**
     * Injected by FXML; indicators read its width to clip and to size full-width fills, so it must
     * be set before any draw call.
     */
    @FXML private Canvas mainCanvas;

    /**
     * Shared with the nested indicators, which read it directly in attach to recalculate after a
     * settings change.
     */
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Also read by the Awesome Oscillator to size its histogram bars.
     */
    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];

    /**
     * OVERLAY series are drawn on the price scale through priceToScreenY; OSCILLATOR series are
     * drawn in their own band given by setWindow.
     */
    public enum IndicatorPlacement { OVERLAY, OSCILLATOR }

    public static class MfiIndicator implements Indicator {
        private String name = "MFI";
        private int period = 14;
        private Color color = Color.web("#9C27B0");
        private int overboughtLevel = 80;
        private int oversoldLevel = 20;
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        private List<Double> values = new ArrayList<>();
        /**
         * windowY and windowHeight default to a band at the top of the canvas, 100 pixels tall,
         * until setWindow is called.
         */
        private double windowY = 0;
        private double windowHeight = 100;

        public MfiIndicator(int period) {
            this.period = period;
            this.name = "MFI(" + period + ")";
        }

        @Override public String getName() { return name; }
        @Override public String getShortName() { return "MFI(" + period + ")"; }
        @Override public IndicatorPlacement getType() { return IndicatorPlacement.OSCILLATOR; }
        @Override public String getLineStyle() { return lineStyle; }
        @Override public void setLineStyle(String style) { this.lineStyle = style; }
        @Override public int getLineWidth() { return lineWidth; }
        @Override public void setLineWidth(int width) { this.lineWidth = width; }

        @Override
        public void calculate(List<OhlcData> candles) {
            values.clear();
            if (candles == null || candles.size() < period + 1) return;

            List<Double> typicalPrices = new ArrayList<>();
            List<Double> moneyFlows = new ArrayList<>();

            // Calculate typical prices and money flows
            for (int i = 0; i < candles.size(); i++) {
                OhlcData candle = candles.get(i);
                // Typical price is the mean of high, low and close; raw money flow is that price
                // times the bar's volume.
                double tp = (candle.getHigh() + candle.getLow() + candle.getClose()) / 3.0;
                typicalPrices.add(tp);
                moneyFlows.add(tp * candle.getVolume());
            }

            // Calculate MFI
            for (int i = 0; i < candles.size(); i++) {
                // A bar needs period earlier bars to compare against, so index period is the first
                // with a value.
                if (i < period) {
                    values.add(null);
                    continue;
                }

                double positiveFlow = 0.0;
                double negativeFlow = 0.0;

                // The window covers the last period bars ending at i. Since i >= period, j starts
                // at 1 or more, so the j > 0 check always passes here and j - 1 is a valid index.
                for (int j = i - period + 1; j <= i; j++) {
                    if (j > 0) {
                        // Flow counts as positive when typical price rose from the previous bar
                        // and negative when it fell; an unchanged price adds to neither side.
                        if (typicalPrices.get(j) > typicalPrices.get(j - 1)) {
                            positiveFlow += moneyFlows.get(j);
                        } else if (typicalPrices.get(j) < typicalPrices.get(j - 1)) {
                            negativeFlow += moneyFlows.get(j);
                        }
                    }
                }

                double mfi;
                // With no negative flow the ratio would divide by zero, so the value is pinned at
                // 100; this includes a window where prices never moved.
                if (negativeFlow == 0.0) {
                    mfi = 100.0;
                } else {
                    // Equivalent to 100 * positive / (positive + negative). Example: positive 300
                    // and negative 100 give a ratio of 3, so 100 - 100 / 4 = 75.
                    mfi = 100.0 - (100.0 / (1.0 + (positiveFlow / negativeFlow)));
                }
                values.add(mfi);
            }
        }

        /**
         * Sets the vertical band, in canvas pixels, that draw and valueToScreenY map the 0..100
         * range into.
         */
        public void setWindow(double y, double h) {
            this.windowY = y;
            this.windowHeight = h;
        }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            // A zero or negative band height, or no computed values, draws nothing at all, not
            // even the zone backgrounds.
            if (values.isEmpty() || !visible || windowHeight <= 0) return;

            double width = chart.mainCanvas.getWidth();

            // Draw overbought zone (red background)
            gc.setFill(Color.web("#FF5722", 0.2));
            double overboughtY = valueToScreenY(overboughtLevel);
            // The overbought zone spans from the top of the band down to the overbought line; the
            // oversold zone spans from the oversold line to the bottom.
            gc.fillRect(0, windowY, width, overboughtY - windowY);

            // Draw oversold zone (green background)
            gc.setFill(Color.web("#4CAF50", 0.2));
            double oversoldY = valueToScreenY(oversoldLevel);
            gc.fillRect(0, oversoldY, width, (windowY + windowHeight) - oversoldY);

            gc.setStroke(Color.web("#555555"));
            gc.setLineWidth(1.0);
            gc.setLineDashes(3, 3);

            // Draw overbought and oversold lines
            gc.strokeLine(0, overboughtY, width, overboughtY);
            gc.strokeLine(0, oversoldY, width, oversoldY);

            // Draw center line (50 level)
            gc.strokeLine(0, valueToScreenY(50), width, valueToScreenY(50));
            // Dashes are cleared before applyLineStyle so the MFI line does not inherit the guide
            // lines' dash pattern.
            gc.setLineDashes(null);

            // Draw MFI line
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);

            gc.beginPath();
            boolean firstPoint = true;

            for (int i = 0; i < values.size(); i++) {
                Double value = values.get(i);
                // A null value ends the current segment and starts a fresh path, so the leading
                // warm-up bars never connect to the first real value.
                if (value == null) {
                    if (!firstPoint) {
                        gc.stroke();
                        gc.beginPath();
                        firstPoint = true;
                    }
                    continue;
                }

                double x = chart.indexToScreenX(i);
                double y = valueToScreenY(value);

                // Points more than 50 pixels outside the canvas are skipped, letting the line run
                // just past the edges while ignoring far off-screen bars.
                if (x < -50 || x > width + 50) continue;

                if (firstPoint) {
                    gc.moveTo(x, y);
                    firstPoint = false;
                } else {
                    gc.lineTo(x, y);
                }
            }

            if (!firstPoint) gc.stroke();
            // Resets any dash pattern applyLineStyle set, so later drawing on the same context
            // starts solid.
            gc.setLineDashes(null);
        }

        /**
         * Maps 0 to the bottom of the band and 100 to its top. Example: windowY 200, windowHeight
         * 100 and value 80 give 200 + 100 - 80 = 220.
         */
        private double valueToScreenY(double value) {
            return windowY + windowHeight - (value / 100.0 * windowHeight);
        }

        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> p = new HashMap<>();
            p.put("period", period);
            return p;
        }

        @Override
        public void setParameters(Map<String, Object> p) {
            if (p.containsKey("period")) {
                // The cast unboxes the value, so it must be stored as an Integer. The new period
                // takes effect only at the next calculate; existing values are kept until then.
                period = (int) p.get("period");
                name = "MFI(" + period + ")";
            }
        }

        @Override public Color getColor() { return color; }
        @Override public void setColor(Color c) { this.color = c; }
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean v) { visible = v; }

        @Override
        public void attach(SimpleChartController chart) {
            Dialog<ButtonType> d = new Dialog<>();
            d.setTitle("Money Flow Index Properties");
            GridPane g = new GridPane();
            g.setHgap(10);
            g.setVgap(10);
            g.setPadding(new Insets(20));
            // The spinner accepts periods from 1 to 100 and starts at the current period.
            Spinner<Integer> ps = new Spinner<>(1, 100, period);
            g.add(new Label("Period:"), 0, 0);
            g.add(ps, 1, 0);
            ColorPicker cp = new ColorPicker(color);
            g.add(new Label("Color:"), 0, 1);
            g.add(cp, 1, 1);
            d.getDialogPane().setContent(g);
            d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            // Only OK applies the new period and colour, recomputes from the chart's candles and
            // triggers a full redraw; Cancel or closing the dialog leaves everything unchanged.
            d.setResultConverter(r -> {
                if (r == ButtonType.OK) {
                    period = ps.getValue();
                    color = cp.getValue();
                    name = "MFI(" + period + ")";
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return r;
            });
            // Blocks until the dialog closes, so the new settings are in place when attach
            // returns.
            d.showAndWait();
        }

        public List<Double> getValues() { return values; }
    }

    public static class AlligatorIndicator implements Indicator {
        private String name = "Alligator";
        private int jawPeriod, jawShift, teethPeriod, teethShift, lipsPeriod, lipsShift;
        /**
         * Jaw, teeth and lips colours in that order; this order is also used by the buffer colour
         * methods.
         */
        private Color jawColor = Color.BLUE, teethColor = Color.RED, lipsColor = Color.LIME;
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        private List<Double> jawLine = new ArrayList<>(), teethLine = new ArrayList<>(), lipsLine = new ArrayList<>();

        public AlligatorIndicator(int jp, int js, int tp, int ts, int lp, int ls) {
            this.jawPeriod = jp;
            this.jawShift = js;
            this.teethPeriod = tp;
            this.teethShift = ts;
            this.lipsPeriod = lp;
            this.lipsShift = ls;
            this.name = "Alligator(" + jp + "," + tp + "," + lp + ")";
        }

        @Override public String getName() { return name; }
        @Override public String getShortName() { return "Alligator"; }
        @Override public IndicatorPlacement getType() { return IndicatorPlacement.OVERLAY; }
        @Override public String getLineStyle() { return lineStyle; }
        @Override public void setLineStyle(String style) { this.lineStyle = style; }
        @Override public int getLineWidth() { return lineWidth; }
        @Override public void setLineWidth(int width) { this.lineWidth = width; }
        /**
         * The single-colour accessors act on the jaw line only; teeth and lips colours change only
         * through setBufferColors.
         */
        @Override public Color getColor() { return jawColor; }
        @Override public void setColor(Color c) { this.jawColor = c; }
        @Override public void setBufferColors(Color[] c) {
            // Applies colours by position as jaw, teeth, lips; a shorter array leaves the
            // remaining colours unchanged and null is ignored.
            if(c==null)return; if(c.length>0)jawColor=c[0]; if(c.length>1)teethColor=c[1]; if(c.length>2)lipsColor=c[2];
        }
        @Override public Color[] getBufferColors() { return new Color[]{jawColor,teethColor,lipsColor}; }
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean v) { visible = v; }

        /**
         * Returns a list the same length as the input. The first period - 1 entries are null,
         * entry period - 1 is the simple average of the first period values, and each later entry
         * is (previous * (period - 1) + value) / period. Example: period 3 with 10, 12, 14, 16
         * gives null, null, 12, then (12 * 2 + 16) / 3 = 13.33.
         */
        private List<Double> computeSmma(List<Double> ohlc, int period) {
            List<Double> smma = new ArrayList<>();
            // Too few values yields an all-null list of the same length, so callers can still
            // index it per bar.
            if (ohlc.size() < period) { for (int i = 0; i < ohlc.size(); i++) smma.add(null); return smma; }
            double sum = 0;
            for (int i = 0; i < period; i++) {
                sum += ohlc.get(i);
                smma.add(null);
            }
            double prevSmma = sum / period;
            smma.set(period - 1, prevSmma);
            for (int i = period; i < ohlc.size(); i++) {
                double currentSmma = (prevSmma * (period - 1) + ohlc.get(i)) / period;
                smma.add(currentSmma);
                prevSmma = currentSmma;
            }
            return smma;
        }

        @Override
        public void calculate(List<OhlcData> candles) {
            jawLine.clear();
            teethLine.clear();
            lipsLine.clear();
            if (candles == null || candles.isEmpty()) return;

            List<Double> ohlc = new ArrayList<>();
            for (OhlcData c : candles) {
                // The smoothing input is each bar's median price, the midpoint of high and low.
                ohlc.add((c.getHigh() + c.getLow()) / 2.0);
            }

            List<Double> jaw = computeSmma(ohlc, jawPeriod);
            List<Double> teeth = computeSmma(ohlc, teethPeriod);
            List<Double> lips = computeSmma(ohlc, lipsPeriod);

            // Each line is shifted right by its shift: line entry i takes smoothed entry i -
            // shift. Example: with jawShift 8, jawLine[8] holds jaw[0] and the first 8 entries are
            // null. Lines stay as long as the candle list, so the last shift smoothed values are
            // not shown.
            for(int i = 0; i < candles.size(); i++) {
                jawLine.add(i >= jawShift && i - jawShift < jaw.size() ? jaw.get(i - jawShift) : null);
                teethLine.add(i >= teethShift && i - teethShift < teeth.size() ? teeth.get(i - teethShift) : null);
                lipsLine.add(i >= lipsShift && i - lipsShift < lips.size() ? lips.get(i - lipsShift) : null);
            }
        }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController c) {
            if (!visible) return;
            // All three lines share one width and dash style; only the stroke colour changes
            // between them.
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);
            gc.setStroke(jawColor);
            drawLine(gc, c, jawLine);
            gc.setStroke(teethColor);
            drawLine(gc, c, teethLine);
            gc.setStroke(lipsColor);
            drawLine(gc, c, lipsLine);
            gc.setLineDashes(null);
        }

        /**
         * Strokes one series, breaking the path at nulls so gaps and warm-up bars are not joined,
         * and skipping points more than 50 pixels outside the canvas width.
         */
        private void drawLine(GraphicsContext gc, SimpleChartController chart, List<Double> points) {
            gc.beginPath();
            boolean first = true;
            for (int i = 0; i < points.size(); i++) {
                Double v = points.get(i);
                if (v == null) {
                    if (!first) {
                        gc.stroke();
                        gc.beginPath();
                        first = true;
                    }
                    continue;
                }

                double x = chart.indexToScreenX(i);
                double y = chart.priceToScreenY(v);

                if (x < -50 || x > chart.mainCanvas.getWidth() + 50) continue;

                if (first) {
                    gc.moveTo(x, y);
                    first = false;
                } else {
                    gc.lineTo(x, y);
                }
            }
            if (!first) gc.stroke();
        }

        @Override
        public void attach(SimpleChartController c) {
        }

        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> p = new HashMap<>();
            p.put("JawPeriod", jawPeriod);
            p.put("JawShift", jawShift);
            p.put("TeethPeriod", teethPeriod);
            p.put("TeethShift", teethShift);
            p.put("LipsPeriod", lipsPeriod);
            p.put("LipsShift", lipsShift);
            return p;
        }

        @Override
        public void setParameters(Map<String, Object> p) {
            // Each key is optional and must map to an Integer. The name is rebuilt from whatever
            // periods result, but the lines are not recomputed until calculate runs.
            if (p.containsKey("JawPeriod"))
                jawPeriod = (int) p.get("JawPeriod");
            if (p.containsKey("JawShift"))
                jawShift = (int) p.get("JawShift");
            if (p.containsKey("TeethPeriod"))
                teethPeriod = (int) p.get("TeethPeriod");
            if (p.containsKey("TeethShift"))
                teethShift = (int) p.get("TeethShift");
            if (p.containsKey("LipsPeriod"))
                lipsPeriod = (int) p.get("LipsPeriod");
            if (p.containsKey("LipsShift"))
                lipsShift = (int) p.get("LipsShift");
            name = "Alligator(" + jawPeriod + "," + teethPeriod + "," + lipsPeriod + ")";
        }

    }

    public static class AwesomeOscillatorIndicator implements Indicator {
        private String name = "Awesome Oscillator";
        private Color color = Color.web("#4CAF50");
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        private List<Double> values = new ArrayList<>();
        private double windowY = 0, windowHeight = 100;

        @Override public String getName() { return name; }
        @Override public String getShortName() { return "AO"; }
        @Override public IndicatorPlacement getType() { return IndicatorPlacement.OSCILLATOR; }
        @Override public String getLineStyle() { return lineStyle; }
        @Override public void setLineStyle(String style) { this.lineStyle = style; }
        @Override public int getLineWidth() { return lineWidth; }
        @Override public void setLineWidth(int width) { this.lineWidth = width; }
        @Override public Color getColor() { return color; }
        @Override public void setColor(Color c) { this.color = c; }
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean v) { visible = v; }

        @Override
        public void calculate(List<OhlcData> c) {
            values.clear();
            // Needs at least 34 candles for the longer average; with fewer (or null input) the
            // list stays empty.
            if (c == null || c.size() < 34) return;

            List<Double> median = new ArrayList<>();
            for(OhlcData d : c) median.add((d.getHigh() + d.getLow()) / 2.0);

            for(int i = 0; i < c.size(); i++) {
                // The first 33 bars are null; index 33 is the first with a full 34-bar window.
                if(i < 33) { values.add(null); continue; }

                double sum5 = 0, sum34 = 0;
                // The difference of a 5-bar and a 34-bar simple average of median prices, both
                // ending at bar i. Example at i = 33: bars 29..33 against bars 0..33.
                for(int j = i - 4; j <= i; j++) sum5 += median.get(j);
                double sma5 = sum5 / 5;
                for(int j = i - 33; j <= i; j++) sum34 += median.get(j);
                double sma34 = sum34 / 34;

                values.add(sma5 - sma34);
            }
        }

        public void setWindow(double y, double h) { this.windowY = y; this.windowHeight = h; }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            if (!visible || values.isEmpty() || windowHeight <= 0) return;

            double width = chart.mainCanvas.getWidth();
            int start = chart.getVisibleStartIndex(); int end = chart.getVisibleEndIndex();
            double max = 1.0;
            // Scales bars to the largest absolute value among the visible bars, starting the scan
            // at index 1 or later. The floor of 1.0 keeps very small values from being stretched
            // to full height.
            for(int i=Math.max(1,start); i<end && i<values.size(); i++) if(values.get(i)!=null) max = Math.max(max, Math.abs(values.get(i)));

            // Ensure width is reasonable
            double w = Math.max(1.0, chart.fixedCandleWidth * 0.6);

            // Starts at 1 so every bar has a previous value to compare colours against.
            for (int i = 1; i < values.size(); i++) {
                Double curr = values.get(i);
                Double prev = values.get(i-1);
                if(curr == null) continue;

                double x = chart.indexToScreenX(i);
                // Unlike the line indicators, bars are skipped as soon as their centre leaves the
                // canvas, with no extra margin.
                if(x < 0 || x > width) continue;

                double center = windowY + windowHeight / 2;
                // Height scales to half the band less a 5-pixel margin. Example: band height 100,
                // max 2, value 1 gives 1 / 2 * 45 = 22.5 pixels.
                double h = (curr / max) * (windowHeight / 2 - 5);

                // Above zero: dark green when rising from the previous bar, light green otherwise.
                // Zero or below: red when falling, orange otherwise. A null previous value uses
                // the second colour of each pair.
                Color col = curr > 0 ? (prev!=null && curr > prev ? Color.web("#4CAF50") : Color.web("#8BC34A")) : (prev!=null && curr < prev ? Color.web("#F44336") : Color.web("#FF9800"));
                gc.setFill(col);

                // Positive bars rise from the centre line. For zero or negative values h is zero
                // or negative, so a height of -h draws the bar downward from the centre.
                if(curr > 0) gc.fillRect(x - w/2, center - h, w, h);
                else gc.fillRect(x - w/2, center, w, -h);
            }
            // The centre guide line is drawn last, so it sits over the bars.
            gc.setStroke(Color.web("#555")); gc.setLineWidth(1); gc.setLineDashes(2,2);
            gc.strokeLine(0, windowY + windowHeight/2, width, windowY + windowHeight/2);
            gc.setLineDashes(null);
        }

        @Override
        public void attach(SimpleChartController c) {
        }

        @Override
        public Map<String, Object> getParameters() {
            return new HashMap<>();
        }

        @Override
        public void setParameters(Map<String, Object> p) {
        }

        public List<Double> getValues() { return values; }
    }

    public static class FractalsIndicator implements Indicator {
        private String name = "Fractals";
        private Color upColor = Color.web("#008000"), downColor = Color.web("#FF0000");
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        private List<Double> fractalHighs = new ArrayList<>(), fractalLows = new ArrayList<>();

        @Override public String getName() { return name; }
        @Override public String getShortName() { return "Fractals"; }
        @Override public IndicatorPlacement getType() { return IndicatorPlacement.OVERLAY; }
        @Override public String getLineStyle() { return lineStyle; }
        @Override public void setLineStyle(String style) { this.lineStyle = style; }
        @Override public int getLineWidth() { return lineWidth; }
        @Override public void setLineWidth(int width) { this.lineWidth = width; }
        @Override public Color getColor() { return upColor; }
        @Override public void setColor(Color c) { this.upColor = c; }
        @Override public void setBufferColors(Color[] c) {
            if(c==null)return; if(c.length>0)upColor=c[0]; if(c.length>1)downColor=c[1];
        }
        @Override public Color[] getBufferColors() { return new Color[]{upColor,downColor}; }
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean v) { visible = v; }

        @Override
        public void calculate(List<OhlcData> c) {

            // Both lists are rebuilt to the candle count and filled with null, so bars that are
            // not fractals stay null.
            fractalHighs.clear();
            fractalLows.clear();

            if (c == null) {
                return;
            }

            for (int i = 0; i < c.size(); ++i) {
                fractalHighs.add(null);
                fractalLows.add(null);
            }

            // A fractal needs two bars on each side, so the first two and last two bars are never
            // marked; with fewer than five candles the loop does not run.
            for(int i=2; i<c.size()-2; i++){

                double c_i_H = c.get(i).getHigh();

                // Comparisons are strict, so a high that ties a neighbour's high is not marked,
                // and the same holds for lows.
                if(c_i_H > c.get(i-2).getHigh() &&
                   c_i_H > c.get(i-1).getHigh() &&
                   c_i_H > c.get(i+1).getHigh() &&
                   c_i_H > c.get(i+2).getHigh()) {

                    fractalHighs.set(i, c_i_H);
                }

                double c_i_L = c.get(i).getLow();
                if(c_i_L < c.get(i-2).getLow() &&
                   c_i_L < c.get(i-1).getLow() &&
                   c_i_L < c.get(i+1).getLow() &&
                   c_i_L < c.get(i+2).getLow()) {

                    fractalLows.set(i, c_i_L);
                }
            }
        }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController c) {
            if(!visible)return;
            // s is the half-width and half-height of each triangle marker in pixels.
            double s=6.0;
            for(int i=0; i<fractalHighs.size(); i++){
                Double v=fractalHighs.get(i);
                if(v!=null){
                    double x=c.indexToScreenX(i);
                    // Up markers sit 5 pixels above the high and point up. Example: x = 100, y =
                    // 50 gives vertices (100, 44), (94, 56) and (106, 56).
                    double y=c.priceToScreenY(v) - 5;
                    gc.setFill(upColor);
                    gc.fillPolygon(new double[]{x, x - s, x + s}, new double[]{y - s, y + s, y + s}, 3);
                }
                v=fractalLows.get(i);
                if(v!=null){
                    double x=c.indexToScreenX(i);
                    // Down markers sit 5 pixels below the low and point down, using the same size
                    // with the vertical coordinates mirrored.
                    double y=c.priceToScreenY(v) + 5;
                    gc.setFill(downColor);
                    gc.fillPolygon(new double[]{x, x - s, x + s}, new double[]{y + s, y - s, y - s}, 3);
                }
            }
        }

        @Override
        public void attach(SimpleChartController c) {
        }

        @Override
        public Map<String, Object> getParameters() {
            return new HashMap<>();
        }

        @Override
        public void setParameters(Map<String, Object> p) {
        }
    }
}
