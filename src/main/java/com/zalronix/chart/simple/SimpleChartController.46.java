/*
 * Holds chart state that nested oscillator indicators read while they compute and paint series
 * from OHLC candles. Each indicator builds its series in calculate, one entry per candle, and
 * draws in draw into a horizontal band that setWindow sets. Drawing reads the owner's mainCanvas
 * width and fixedCandleWidth directly, maps bar indices to pixels through indexToScreenX, and
 * scales against the bars between getVisibleStartIndex and getVisibleEndIndex. calculate must run
 * before draw, because draw only renders what the last calculation stored.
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
import javafx.scene.paint.Color;

public class SimpleChartController {

    /**
     * Injected by FXML; the nested indicators read its width to skip bars whose x falls off the
     * canvas.
     */
    @FXML private Canvas mainCanvas;

    /**
     * Starts at the fourth entry of FIXED_CANDLE_WIDTHS; indicator bars are drawn at 60% of this
     * width, never narrower than 1 pixel.
     */
    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];

    public enum ChartType {CANDLE, BAR, LINE}

    /**
     * Every indicator in this class reports OSCILLATOR, so each draws in its own band rather than
     * over the price.
     */
    public enum IndicatorPlacement {OVERLAY, OSCILLATOR}

    /**
     * Smooths the median price three ways (jaw, teeth, lips) and shifts each line forward by its
     * own shift. It stores the jaw–teeth gap as a positive upper histogram and the teeth–lips gap
     * as a negated lower histogram, both aligned one-to-one with the candles.
     */
    public static class GatorOscillator implements Indicator {
        private String name = "Gator Oscillator";
        private int jawPeriod, jawShift, teethPeriod, teethShift, lipsPeriod, lipsShift;
        private Color upColor = Color.web("#4CAF50");
        private Color downColor = Color.web("#F44336");
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;

        // Data holders
        private List<Double> upperHistogram = new ArrayList<>();
        private List<Double> lowerHistogram = new ArrayList<>();

        // Window bounds for drawing
        private double windowY = 0;
        private double windowHeight = 100;

        public GatorOscillator(int jawPeriod, int jawShift, int teethPeriod, int teethShift, int lipsPeriod, int lipsShift) {
            this.jawPeriod = jawPeriod;
            this.jawShift = jawShift;
            this.teethPeriod = teethPeriod;
            this.teethShift = teethShift;
            this.lipsPeriod = lipsPeriod;
            this.lipsShift = lipsShift;
            // The constructor replaces the default name with the three periods but not the shifts,
            // e.g. periods 13, 8, 5 give "Gator(13,8,5)".
            this.name = "Gator(" + jawPeriod + "," + teethPeriod + "," + lipsPeriod + ")";
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getShortName() {
            return "Gator";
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
            this.lineStyle = style;
        }

        @Override
        public int getLineWidth() {
            return lineWidth;
        }

        @Override
        public void setLineWidth(int width) {
            this.lineWidth = width;
        }

        /**
         * getColor and setColor only touch the up colour; the down colour changes only through
         * setBufferColors.
         */
        @Override
        public Color getColor() {
            return upColor;
        }

        @Override
        public void setColor(Color color) {
            this.upColor = color;
        }

        /**
         * A null or empty array leaves both colours unchanged, index 0 sets up, index 1 sets down,
         * and further entries are ignored.
         */
        @Override
        public void setBufferColors(Color[] colors) {
            if (colors != null) {
                if (colors.length > 0) upColor = colors[0];
                if (colors.length > 1) downColor = colors[1];
            }
        }

        @Override
        public Color[] getBufferColors() {
            return new Color[]{upColor, downColor};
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
         * Returns a list the same size as data: the first period-1 entries are null, entry
         * period-1 is the plain average of the first period values, and each later entry is
         * (previous*(period-1)+value)/period. Example: period 3 over 1, 2, 3, 6 gives null, null,
         * 2, then (2*2+6)/3 ≈ 3.33.
         */
        private List<Double> smooth(List<Double> data, int period) {
            List<Double> result = new ArrayList<>();
            // With fewer values than the period, no average can be formed, so every slot is null.
            if (data.size() < period) {
                for (int i = 0; i < data.size(); i++) result.add(null);
                return result;
            }
            double sum = 0;
            for (int i = 0; i < period; i++) {
                sum += data.get(i);
                result.add(null);
            }
            double prevSMMA = sum / period;
            // Overwrites the last placeholder so the first average sits at the index of the bar
            // that completes it.
            result.set(period - 1, prevSMMA);
            for (int i = period; i < data.size(); i++) {
                prevSMMA = (prevSMMA * (period - 1) + data.get(i)) / period;
                result.add(prevSMMA);
            }
            return result;
        }

        @Override
        public void calculate(List<OhlcData> data) {
            upperHistogram.clear();
            lowerHistogram.clear();
            if (data == null || data.isEmpty()) return;

            List<Double> median = new ArrayList<>();
            // The median of each candle is (high+low)/2; this input never contains null, so smooth
            // can unbox it safely.
            for (OhlcData candle : data) median.add((candle.getHigh() + candle.getLow()) / 2);

            List<Double> jaw = smooth(median, jawPeriod);
            List<Double> teeth = smooth(median, teethPeriod);
            List<Double> lips = smooth(median, lipsPeriod);

            for (int i = 0; i < data.size(); i++) {
                // Bar i takes the smoothed value from index i-shift, so the first shift bars are
                // null. The final shift smoothed values never reach the output, because the loop
                // stops at the last candle.
                Double jValue = (i >= jawShift && i - jawShift < jaw.size()) ? jaw.get(i - jawShift) : null;
                Double tValue = (i >= teethShift && i - teethShift < teeth.size()) ? teeth.get(i - teethShift) : null;
                Double lValue = (i >= lipsShift && i - lipsShift < lips.size()) ? lips.get(i - lipsShift) : null;

                // A gap exists only where both of its lines exist. The upper histogram first has a
                // value at index max(jawPeriod-1+jawShift, teethPeriod-1+teethShift).
                Double up = (jValue != null && tValue != null) ? Math.abs(jValue - tValue) : null;
                upperHistogram.add(up);
                Double down = (tValue != null && lValue != null) ? -Math.abs(tValue - lValue) : null;
                lowerHistogram.add(down);
            }
        }

        /**
         * Reports the three periods only; the shifts are not included.
         */
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> m = new HashMap<>();
            m.put("JawPeriod", jawPeriod);
            m.put("TeethPeriod", teethPeriod);
            m.put("LipsPeriod", lipsPeriod);
            return m;
        }

        @Override
        public void setParameters(Map<String, Object> p) {
        }

        @Override
        public void attach(SimpleChartController chart) {
        }

        /**
         * y is the top of the band in canvas pixels and h its height; draw does nothing when h <=
         * 0.
         */
        public void setWindow(double y, double h) {
            windowY = y;
            windowHeight = h;
        }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController owner) {
            if (!visible || windowHeight <= 0) return;
            double canvasWidth = owner.mainCanvas.getWidth();
            int start = owner.getVisibleStartIndex();
            int end = owner.getVisibleEndIndex();
            // The scale starts at 1, so the division below never hits zero and gaps smaller than 1
            // are drawn against 1 rather than stretched. The scan starts at index 1 because the
            // drawing loop also starts there.
            double maxVal = 1;
            for (int i = Math.max(1, start); i < end; i++) {
                if (i < upperHistogram.size() && upperHistogram.get(i) != null)
                    maxVal = Math.max(maxVal, Math.abs(upperHistogram.get(i)));
                if (i < lowerHistogram.size() && lowerHistogram.get(i) != null)
                    maxVal = Math.max(maxVal, Math.abs(lowerHistogram.get(i)));
            }
            // The band's midline is the zero line: upper bars grow up from it and lower bars grow
            // down, each with a 5-pixel margin at the band edge.
            double centerY = windowY + windowHeight / 2;
            double barWidth = Math.max(1, owner.fixedCandleWidth * 0.6);
            // Starts at 1 because each bar's colour compares it with the previous bar. It reads
            // lowerHistogram at the same index, which relies on calculate filling both lists to
            // equal length.
            for (int i = 1; i < upperHistogram.size(); i++) {
                Double up = upperHistogram.get(i), prevUp = upperHistogram.get(i - 1);
                Double down = lowerHistogram.get(i), prevDown = lowerHistogram.get(i - 1);
                double x = owner.indexToScreenX(i);
                if (x < 0 || x > canvasWidth) continue;
                if (up != null) {
                    // Example: windowHeight 100, maxVal 2 and up 1 give h = 0.5 * 45 = 22.5 pixels
                    // above centerY.
                    double h = (up / maxVal) * (windowHeight / 2 - 5);
                    // Green when the upper bar is taller than the previous one; red when it is
                    // equal or shorter, or when the previous bar is null.
                    gc.setFill(prevUp != null && up > prevUp ? Color.web("#4CAF50") : Color.web("#F44336"));
                    gc.fillRect(x - barWidth / 2, centerY - h, barWidth, h);
                }
                if (down != null) {
                    double h = (Math.abs(down) / maxVal) * (windowHeight / 2 - 5);
                    // Lower bars are green when their magnitude shrinks against the previous bar
                    // and red otherwise.
                    gc.setFill(prevDown != null && Math.abs(down) < Math.abs(prevDown) ? Color.web("#4CAF50") : Color.web("#F44336"));
                    gc.fillRect(x - barWidth / 2, centerY, barWidth, h);
                }
            }
            // The dashed zero line spans the full canvas width; dashes are cleared afterwards so
            // later strokes on the shared context are solid.
            gc.setStroke(Color.web("#555"));
            gc.setLineWidth(1);
            gc.setLineDashes(2, 2);
            gc.strokeLine(0, centerY, canvasWidth, centerY);
            gc.setLineDashes(null);
        }

        /**
         * Returns the live list that the next calculate clears and refills, not a snapshot.
         */
        public List<Double> getUpperHist() {
            return upperHistogram;
        }

        public List<Double> getLowerHist() {
            return lowerHistogram;
        }
    }

    /**
     * Computes each candle's range divided by its volume, scaled by 100000. Each bar is coloured
     * by whether this value and the volume rose against the previous candle.
     */
    public static class BwMfiIndicator implements Indicator {
        private String name = "BW MFI";
        private List<Double> values = new ArrayList<>();
        private List<Color> colors = new ArrayList<>();
        private Color color = Color.web("#4CAF50");
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        private double windowY = 0, windowHeight = 100;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getShortName() {
            return "BW_MFI";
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
            this.lineStyle = style;
        }

        @Override
        public int getLineWidth() {
            return lineWidth;
        }

        @Override
        public void setLineWidth(int width) {
            this.lineWidth = width;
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
        public void calculate(List<OhlcData> data) {
            values.clear();
            colors.clear();
            // With fewer than two candles both lists stay empty, so draw returns at once.
            if (data == null || data.size() < 2) return;

            for (int i = 0; i < data.size(); i++) {
                OhlcData current = data.get(i);
                double range = current.getHigh() - current.getLow();
                double volume = current.getVolume();
                // Zero or negative volume gives 0. Example: high 10.5, low 10.0 and volume 50000
                // give 0.5/50000*100000 = 1.0.
                double mfi = (volume > 0) ? (range / volume) * 100000 : 0;
                values.add(mfi);

                // The first bar has nothing to compare with, so it gets gray and keeps colors the
                // same length as values.
                if (i == 0) {
                    colors.add(Color.GRAY);
                    continue;
                }

                double prevMfi = values.get(i - 1);
                double prevVolume = data.get(i - 1).getVolume();
                boolean increasingMfi = mfi > prevMfi;
                // Strict comparisons mean an unchanged value counts as not rising, so ties fall
                // into the orange or pink branches.
                boolean increasingVolume = volume > prevVolume;

                if (increasingMfi && increasingVolume) {
                    // 1 - Зеленый (MFI вверх, объем вверх)
                    colors.add(Color.web("#4CAF50"));
                } else if (!increasingMfi && !increasingVolume) {
                    // 2 - Коричневый/Оранжевый (MFI вниз, объем вниз)
                    colors.add(Color.web("#FF9800"));
                } else if (increasingMfi && !increasingVolume) {
                    // 3 - Синий (MFI вверх, объем вниз)
                    colors.add(Color.web("#2196F3"));
                } else {
                    // 4 - Розовый (MFI вниз, объем вверх)
                    colors.add(Color.web("#FF69B4"));
                }
            }
        }

        @Override
        public Map<String, Object> getParameters() {
            return new HashMap<>();
        }

        @Override
        public void setParameters(Map<String, Object> p) {
        }

        @Override
        public void attach(SimpleChartController chart) {
        }

        public void setWindow(double y, double h) {
            windowY = y;
            windowHeight = h;
        }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController owner) {
            if (!visible || values.isEmpty() || windowHeight <= 0) return;
            double canvasWidth = owner.mainCanvas.getWidth();
            int start = owner.getVisibleStartIndex();
            int end = owner.getVisibleEndIndex();
            // The scale starts at 1 and only the visible bars raise it, so a visible peak of 4
            // draws at full band height and smaller peaks are not stretched.
            double maxVal = 1;
            for (int i = start; i < end && i < values.size(); i++) {
                if (values.get(i) != null) maxVal = Math.max(maxVal, values.get(i));
            }
            double barWidth = Math.max(1, owner.fixedCandleWidth * 0.6);
            // Bars stand on the bottom of the band, shifted up 2 pixels. Example: windowHeight
            // 100, maxVal 4 and val 2 give h = 0.5 * 90 = 45.
            double baseY = windowY + windowHeight;
            for (int i = 0; i < values.size(); i++) {
                Double val = values.get(i);
                if (val == null) continue;
                double x = owner.indexToScreenX(i);
                if (x < 0 || x > canvasWidth) continue;
                double h = (val / maxVal) * (windowHeight - 10);
                // Gray is a fallback for an index beyond colors; calculate keeps both lists the
                // same length.
                gc.setFill(i < colors.size() ? colors.get(i) : Color.GRAY);
                gc.fillRect(x - barWidth / 2, baseY - h - 2, barWidth, h);
            }
        }

        public List<Double> getValues() {
            return values;
        }
    }

    /**
     * Keeps a running total of close-location value times volume, one cumulative entry per candle,
     * and draws it as a single line scaled to the visible range.
     */
    public static class AccumulationDistribution implements Indicator {
        private String name = "Accumulation/Distribution";
        private List<Double> values = new ArrayList<>();
        private Color color = Color.web("#2196F3");
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        private double windowY = 0, windowHeight = 100;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getShortName() {
            return "A/D";
        }

        @Override
        public SimpleChartController.IndicatorPlacement getType() {
            return SimpleChartController.IndicatorPlacement.OSCILLATOR;
        }

        @Override
        public String getLineStyle() {
            return lineStyle;
        }

        @Override
        public void setLineStyle(String style) {
            this.lineStyle = style;
        }

        @Override
        public int getLineWidth() {
            return lineWidth;
        }

        @Override
        public void setLineWidth(int width) {
            this.lineWidth = width;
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
        public void calculate(List<OhlcData> data) {
            values.clear();
            // Null input leaves the list empty; an empty list also stays empty, and draw returns
            // at once.
            if (data == null) return;
            double ad = 0;
            for (OhlcData d : data) {
                double range = d.getHigh() - d.getLow();
                // The close-location value runs from -1 (close at low) to +1 (close at high).
                // Example: high 12, low 10 and close 11.5 give (1.5-0.5)/2 = 0.5, so volume 1000
                // adds 500. A zero-range candle adds nothing.
                double clv = (range > 0) ? ((d.getClose() - d.getLow()) - (d.getHigh() - d.getClose())) / range : 0;
                double moneyFlow = clv * d.getVolume();
                ad += moneyFlow;
                values.add(ad);
            }
        }

        @Override
        public Map<String, Object> getParameters() {
            return new HashMap<>();
        }

        @Override
        public void setParameters(Map<String, Object> p) {
        }

        @Override
        public void attach(SimpleChartController chart) {
        }

        public void setWindow(double y, double h) {
            windowY = y;
            windowHeight = h;
        }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController owner) {
            if (!visible || values.isEmpty() || windowHeight <= 0) return;

            double canvasWidth = owner.mainCanvas.getWidth();
            int start = owner.getVisibleStartIndex();
            int end = owner.getVisibleEndIndex();

            double maxVal = -Double.MAX_VALUE;
            double minVal = Double.MAX_VALUE;
            // Only visible entries set the vertical scale, so off-screen entries can map outside
            // the band.
            for (int i = start; i < end && i < values.size(); i++) {
                maxVal = Math.max(maxVal, values.get(i));
                minVal = Math.min(minVal, values.get(i));
            }
            // If no visible index fell inside values, the sentinel is still there and a 0..1 scale
            // is used instead.
            if (maxVal == -Double.MAX_VALUE) {
                maxVal = 1;
                minVal = 0;
            }
            double range = maxVal - minVal;
            // A flat visible range would divide by zero, so it becomes 1 and every point lies on
            // the lowest line of the band.
            if (range == 0) range = 1;

            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            // Dashes set here are cleared at the end of draw so later strokes are not affected.
            applyLineStyle(gc, lineStyle);

            gc.beginPath();
            boolean first = true;
            for (int i = 0; i < values.size(); i++) {
                double x = owner.indexToScreenX(i);
                // The 50-pixel margin keeps points just past each edge, so segments crossing the
                // canvas border are still drawn.
                if (x < -50 || x > canvasWidth + 50) continue;
                // minVal maps to 5 pixels above the band bottom and maxVal to 5 pixels below its
                // top.
                double y = windowY + windowHeight - (values.get(i) - minVal) / range * (windowHeight - 10) - 5;
                if (first) {
                    gc.moveTo(x, y);
                    first = false;
                } else gc.lineTo(x, y);
            }
            // Strokes only when at least one point was added to the path.
            if (!first) gc.stroke();
            gc.setLineDashes(null);
        }

        public List<Double> getValues() {
            return values;
        }
    }

    /**
     * Callback that receives the symbol, timeframe and candle list once data has loaded.
     */
    public interface DataListener {
        void onDataLoaded(String symbol, String timeframe, List<OhlcData> data);
    }
}
