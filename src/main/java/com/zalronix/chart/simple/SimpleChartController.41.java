/*
 * Computes two technical indicators from a list of OHLC candles and paints them on the chart's
 * canvas. It also declares the contracts for drawing tools and data-load callbacks. Each
 * indicator's calculate fills index-aligned value lists, with null where there is too little
 * history, and draw maps them to pixels with the chart's indexToScreenX plus either priceToScreenY
 * (overlay) or its own 0–100 panel scale (oscillator). The candle list and canvas live on the
 * controller, and each indicator's nested class reads them directly. The properties dialog in
 * attach writes new settings, recalculates from those candles and calls redrawAll, so calculate
 * must have run before draw shows anything.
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
import javafx.util.Callback;

/**
 * Owns the canvas and candle list that the nested indicator classes read through their chart
 * argument, so those fields are not private to the indicators.
 */
public class SimpleChartController {
    
    // Canvas
    @FXML private Canvas mainCanvas;
    
    // Data
    private List<OhlcData> candles = new ArrayList<>();
    
    // Indicator placement enum
    public enum IndicatorPlacement {
        /**
         * Overlay indicators share the price axis, so Ichimoku converts its values with
         * priceToScreenY.
         */
        OVERLAY,        // Draw on main chart
        /**
         * Oscillator indicators use their own vertical scale; ADX maps 0–100 into the rectangle
         * given to setWindow instead of using price coordinates.
         */
        OSCILLATOR      // Draw in separate panel
    }
    
    // Interface for drawing tools
    public interface DrawingTool {
        /**
         * Paints the tool using the chart's coordinate conversions; hitTest receives screen
         * coordinates and reports whether they fall on the tool.
         */
        void draw(GraphicsContext gc, SimpleChartController chart);
        boolean hitTest(double x, double y, SimpleChartController chart);
        void setSelected(boolean selected);
        boolean isSelected();
        String getToolType();
        
        // Chart tools are drawn in front by default
        default boolean isDrawAsBackground() {
            // A tool that never overrides this is painted in front of the chart content.
            return false;
        }
        
        /**
         * Implementations that do not override this ignore the call, so isDrawAsBackground keeps
         * returning false for them.
         */
        default void setDrawAsBackground(boolean background) {
            // No-op by default
        }
    }
    
    // Callback for loaded data
    public interface DataListener {
        /**
         * Receives the symbol, timeframe and candle list once a load completes.
         */
        void onDataLoaded(String symbol, String timeframe, List<OhlcData> data);
    }
    
    // ========== ICHIMOKU INDICATOR ==========
    
    public static class IchimokuIndicator implements Indicator {
        /**
         * Replaced in the constructor and on dialog OK with a label built from the three periods,
         * e.g. "Ichimoku(9,26,52)"; setParameters does not rebuild it.
         */
        private String name = "Ichimoku";
        private int tenkanPeriod = 9;
        private int kijunPeriod = 26;
        private int senkouBPeriod = 52;
        
        private Color tenkanColor = Color.web("#2196F3"); // Blue
        private Color kijunColor = Color.web("#F44336");   // Red
        private Color senkouAColor = Color.web("#4CAF50"); // Green
        private Color senkouBColor = Color.web("#FF9800"); // Orange
        private Color chikouColor = Color.web("#9C27B0");  // Purple
        private Color bullishCloudColor = Color.web("#4CAF50", 0.2); // Green cloud
        private Color bearishCloudColor = Color.web("#F44336", 0.2); // Red cloud
        
        private int lineWidth = 1;
        private boolean visible = true;
        
        // Values
        private List<Double> tenkanValues = new ArrayList<>();
        /**
         * Each list is rebuilt by calculate. Tenkan, Kijun and Chikou get one entry per candle;
         * the two Senkou lists get kijunPeriod extra entries so the cloud extends past the last
         * candle.
         */
        private List<Double> kijunValues = new ArrayList<>();
        private List<Double> senkouAValues = new ArrayList<>();
        private List<Double> senkouBValues = new ArrayList<>();
        private List<Double> chikouValues = new ArrayList<>();
        
        /**
         * With the defaults this sets the name to "Ichimoku(9,26,52)".
         */
        public IchimokuIndicator() {
            this.name = "Ichimoku(" + tenkanPeriod + "," + kijunPeriod + "," + senkouBPeriod + ")";
        }
        
        @Override
        public String getName() { return name; }
        
        @Override
        public String getShortName() { return "Ichimoku"; }
        
        @Override
        public IndicatorPlacement getType() { return IndicatorPlacement.OVERLAY; }
        
        /**
         * Returns the midpoint of the highest high and lowest low over period candles starting at
         * startIndex; the loop also stops at the end of data, so a window running past the end
         * uses fewer candles.
         */
        private double calculateDonchian(List<OhlcData> data, int startIndex, int period) {
            double high = Double.MIN_VALUE;
            double low = Double.MAX_VALUE;
            
            for (int i = startIndex; i < startIndex + period && i < data.size(); i++) {
                high = Math.max(high, data.get(i).getHigh());
                low = Math.min(low, data.get(i).getLow());
            }
            
            return (high + low) / 2.0;
        }
        
        @Override
        public void calculate(List<OhlcData> data) {
            // All five lists are cleared first, so an early return below leaves them empty and
            // draw then paints nothing.
            tenkanValues.clear();
            kijunValues.clear();
            senkouAValues.clear();
            senkouBValues.clear();
            chikouValues.clear();
            
            // Needs at least senkouBPeriod candles (52 by default); fewer leaves every series
            // empty, not partly filled.
            if (data == null || data.size() < senkouBPeriod) return;
            
            // Calculate Tenkan-sen (Conversion Line)
            for (int i = 0; i < data.size(); i++) {
                // Index i uses the window ending at i. With tenkanPeriod 9 the first value is at
                // index 8, covering candles 0–8, and indices 0–7 hold null.
                if (i < tenkanPeriod - 1) {
                    tenkanValues.add(null);
                } else {
                    double value = calculateDonchian(data, i - tenkanPeriod + 1, tenkanPeriod);
                    tenkanValues.add(value);
                }
            }
            
            // Calculate Kijun-sen (Base Line)
            for (int i = 0; i < data.size(); i++) {
                if (i < kijunPeriod - 1) {
                    kijunValues.add(null);
                } else {
                    double value = calculateDonchian(data, i - kijunPeriod + 1, kijunPeriod);
                    kijunValues.add(value);
                }
            }
            
            // Calculate Senkou Span A (Leading Span A), shifted forward by kijunPeriod
            for (int i = 0; i < data.size() + kijunPeriod; i++) {
                // Entry i holds the average of Tenkan and Kijun from candle i − kijunPeriod, which
                // plots it kijunPeriod bars ahead. With 26/26 the first non-null entry is at i =
                // 25 + 26 = 51, because Kijun starts at index 25.
                int lookback = i - kijunPeriod;
                if (lookback >= 0 && lookback < tenkanValues.size()) {
                    Double tenkan = tenkanValues.get(lookback);
                    Double kijun = kijunValues.get(lookback);
                    if (tenkan != null && kijun != null) {
                        double value = (tenkan + kijun) / 2.0;
                        senkouAValues.add(value);
                    } else {
                        senkouAValues.add(null);
                    }
                } else {
                    senkouAValues.add(null);
                }
            }
            
            // Calculate Senkou Span B (Leading Span B), shifted forward by kijunPeriod
            for (int i = 0; i < data.size() + kijunPeriod; i++) {
                int lookback = i - kijunPeriod;
                // Entry i uses the senkouBPeriod-candle midpoint ending at candle i − kijunPeriod.
                // With 52 and 26 the first value appears at i = 51 + 26 = 77. With 100 candles the
                // list has 126 entries.
                if (lookback >= senkouBPeriod - 1 && lookback < data.size()) {
                    double value = calculateDonchian(data, lookback - senkouBPeriod + 1, senkouBPeriod);
                    senkouBValues.add(value);
                } else {
                    senkouBValues.add(null);
                }
            }
            
            // Calculate Chikou Span (Lagging Span) - shifted back by kijunPeriod when drawn
            for (int i = 0; i < data.size(); i++) {
                // Stores raw closes at their own index; the backward shift is applied only at draw
                // time through a negative offset.
                chikouValues.add(data.get(i).getClose());
            }
        }
        
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            // An empty Tenkan list means calculate returned early or never ran.
            if (!visible || tenkanValues.isEmpty()) {
                return;
            }
            
            // Canvas width bounds the cloud culling below; it is read from the controller's canvas
            // each draw, so resizing is picked up.
            double canvasWidth = chart.mainCanvas.getWidth();
            
            // Draw cloud first (behind everything)
            for (int i = 1; i < Math.min(senkouAValues.size(), senkouBValues.size()); i++) {
                // The loop starts at 1, so the previous entry always exists.
                Double prevSenkouA = (i > 0) ? senkouAValues.get(i - 1) : null;
                Double prevSenkouB = (i > 0) ? senkouBValues.get(i - 1) : null;
                Double currSenkouA = senkouAValues.get(i);
                Double currSenkouB = senkouBValues.get(i);
                
                // A cloud slice needs both spans at both ends, so the first drawn slice is at the
                // first index where Senkou B is non-null, 78 with default periods.
                if (prevSenkouA == null || prevSenkouB == null || currSenkouA == null || currSenkouB == null) {
                    continue;
                }
                
                // Uses the entry index directly, so entries beyond the last candle land to the
                // right of it.
                double prevX = chart.indexToScreenX(i - 1);
                double currX = chart.indexToScreenX(i);
                
                // Skips slices wholly left or right of the canvas; a slice crossing an edge is
                // still filled and clipped by the canvas.
                if (currX < 0 || prevX > canvasWidth) continue;
                
                // Forms a quadrilateral from Senkou A at both ends down to Senkou B at both ends.
                double[] xPoints = {prevX, currX, currX, prevX};
                double[] yPoints = {
                    chart.priceToScreenY(prevSenkouA),
                    chart.priceToScreenY(currSenkouA),
                    chart.priceToScreenY(currSenkouB),
                    chart.priceToScreenY(prevSenkouB)
                };
                
                // The slice's color is chosen by the right-hand end only, so a crossing inside a
                // slice takes the color of the later point.
                boolean bullish = currSenkouA > currSenkouB;
                gc.setFill(bullish ? bullishCloudColor : bearishCloudColor);
                gc.fillPolygon(xPoints, yPoints, 4);
            }
            
            // Draw Tenkan-sen
            drawSeries(gc, chart, tenkanValues, tenkanColor, 0);
            
            // Draw Kijun-sen
            drawSeries(gc, chart, kijunValues, kijunColor, 0);
            
            // Draw Chikou Span (shifted back)
            drawShiftedSeries(gc, chart, chikouValues, chikouColor, -kijunPeriod);
        }
        
        /**
         * Connects consecutive non-null values with straight segments shifted by offset bars,
         * using one stroke per segment.
         */
        private void drawSeries(GraphicsContext gc, SimpleChartController chart, List<Double> values, 
                                Color color, int offset) {
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            
            // prevValue is not reset at a null, so a gap in the series is bridged by a line from
            // the last non-null point.
            Double prevValue = null;
            double prevX = 0;
            
            for (int i = 0; i < values.size(); i++) {
                Double value = values.get(i);
                // Skipping leaves prevX at the last drawn point, which is what lets the bridge
                // across gaps form.
                if (value == null) continue;
                
                // With offset −26, the close at candle 30 is plotted at bar 4.
                double x = chart.indexToScreenX(i + offset);
                double y = chart.priceToScreenY(value);
                
                // Only the current point is tested against the canvas, so a segment whose start is
                // off-screen is still drawn and clipped; segments ending off-screen are dropped.
                if (prevValue != null && x >= 0 && x <= chart.mainCanvas.getWidth()) {
                    double prevY = chart.priceToScreenY(prevValue);
                    gc.strokeLine(prevX, prevY, x, y);
                }
                
                // Updated even when the segment was skipped, so the next visible point connects
                // back to an off-screen point.
                prevValue = value;
                prevX = x;
            }
        }
        
        /**
         * Delegates unchanged to drawSeries; a negative offset moves the series left by that many
         * bars.
         */
        private void drawShiftedSeries(GraphicsContext gc, SimpleChartController chart, List<Double> values, 
                                       Color color, int offset) {
            // offset negative for shifting back
            drawSeries(gc, chart, values, color, offset);
        }
        
        /**
         * Keys match those read by setParameters, so a returned map can be fed back in.
         */
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("tenkan", tenkanPeriod);
            params.put("kijun", kijunPeriod);
            params.put("senkou", senkouBPeriod);
            return params;
        }
        
        /**
         * Values are cast to int, so each must be an Integer; other types throw
         * ClassCastException. Series are not recomputed here, so calculate must run again for new
         * periods to show.
         */
        @Override
        public void setParameters(Map<String, Object> params) {
            // Missing keys keep the current period.
            if (params.containsKey("tenkan")) tenkanPeriod = (int) params.get("tenkan");
            if (params.containsKey("kijun")) kijunPeriod = (int) params.get("kijun");
            if (params.containsKey("senkou")) senkouBPeriod = (int) params.get("senkou");
        }
        
        /**
         * The single-color accessors act only on the Tenkan line.
         */
        @Override
        public Color getColor() { return tenkanColor; }
        
        @Override
        public void setColor(Color color) { this.tenkanColor = color; }
        
        /**
         * Array order is Tenkan, Kijun, Senkou A, Senkou B, Chikou. A shorter array updates only
         * its leading entries, and null leaves all colors as they are.
         */
        @Override
        public void setBufferColors(Color[] colors) {
            if (colors != null) {
                if (colors.length > 0) this.tenkanColor = colors[0];    // Tenkan
                if (colors.length > 1) this.kijunColor = colors[1];     // Kijun
                if (colors.length > 2) this.senkouAColor = colors[2];   // Senkou A
                if (colors.length > 3) this.senkouBColor = colors[3];   // Senkou B
                if (colors.length > 4) this.chikouColor = colors[4];    // Chikou
            }
        }
        
        /**
         * Returns the colors in the same order setBufferColors reads them, so the two round-trip.
         */
        @Override
        public Color[] getBufferColors() {
            // Return standard 5 colors
            return new Color[]{tenkanColor, kijunColor, senkouAColor, senkouBColor, chikouColor};
        }
        
        @Override
        public boolean isVisible() { return visible; }
        
        @Override
        public void setVisible(boolean visible) { this.visible = visible; }
        
        /**
         * Opens a modal properties dialog; the chart is needed only to recalculate from its
         * candles and repaint on OK.
         */
        @Override
        public void attach(SimpleChartController chart) {
            // Built fresh on every call, so no dialog state carries over between openings.
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Ichimoku Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20));
            
            // Spinners start at the current periods. Tenkan and Kijun allow 1–100 and Senkou B
            // allows 1–200; a Senkou B above the candle count makes calculate leave every series
            // empty.
            Spinner<Integer> tenkanSpinner = new Spinner<>(1, 100, tenkanPeriod);
            grid.add(new Label("Tenkan-sen:"), 0, 0);
            grid.add(tenkanSpinner, 1, 0);
            
            Spinner<Integer> kijunSpinner = new Spinner<>(1, 100, kijunPeriod);
            grid.add(new Label("Kijun-sen:"), 0, 1);
            grid.add(kijunSpinner, 1, 1);
            
            Spinner<Integer> senkouSpinner = new Spinner<>(1, 200, senkouBPeriod);
            grid.add(new Label("Senkou Span B:"), 0, 2);
            grid.add(senkouSpinner, 1, 2);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            // All changes happen in the result converter on OK; Cancel or closing the dialog
            // leaves periods, name and values untouched.
            dialog.setResultConverter((Callback<ButtonType, ButtonType>) buttonType -> {
                if (buttonType == ButtonType.OK) {
                    tenkanPeriod = tenkanSpinner.getValue();
                    kijunPeriod = kijunSpinner.getValue();
                    senkouBPeriod = senkouSpinner.getValue();
                    this.name = "Ichimoku(" + tenkanPeriod + "," + kijunPeriod + "," + senkouBPeriod + ")";
                    // Recalculates before redrawAll so the repaint sees the new periods.
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return buttonType;
            });
            
            // Blocks until the dialog closes, so the recalculation, if any, has finished when
            // attach returns.
            dialog.showAndWait();
        }
        
        /**
         * Returns the internal list itself, which calculate clears and refills, so a caller
         * holding it sees later recalculations.
         */
        public List<Double> getTenkanSen() {
            return tenkanValues;
        }
        
        /**
         * Same live list as used for drawing; changes made through it alter what is drawn.
         */
        public List<Double> getKijunSen() {
            return kijunValues;
        }
    }
    
    // ========== ADX INDICATOR ==========
    
    public static class AdxIndicator implements Indicator {
        /**
         * Kept as "ADX(n)" by the constructor, setParameters and the dialog.
         */
        private String name = "ADX";
        /**
         * Used for the Wilder-style smoothing and for the warm-up lengths: DI starts at index
         * period and ADX at index 2 × period.
         */
        private int period = 14;
        
        private Color adxColor = Color.web("#2196F3");   // Blue
        private Color diPlusColor = Color.web("#4CAF50");   // Green
        private Color diMinusColor = Color.web("#F44336");  // Red
        
        /**
         * Width and style are applied to all three lines, and the style is passed to
         * applyLineStyle by name.
         */
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        
        // Values
        private List<Double> adxValues = new ArrayList<>();
        /**
         * All three lists hold one entry per candle, with null during warm-up.
         */
        private List<Double> plusDiValues = new ArrayList<>();
        private List<Double> minusDiValues = new ArrayList<>();
        
        // Panel coordinates
        private double windowY = 0;
        /**
         * Vertical panel for the 0–100 scale, set through setWindow; a height of zero or less
         * makes draw paint nothing.
         */
        private double windowHeight = 100;
        
        /**
         * The period is stored as given, without a range check.
         */
        public AdxIndicator(int period) {
            this.period = period;
            this.name = "ADX(" + period + ")";
        }
        
        @Override
        public String getName() { return name; }
        
        @Override
        public String getShortName() { return "ADX(" + period + ")"; }
        
        @Override
        public IndicatorPlacement getType() { return IndicatorPlacement.OSCILLATOR; }
        
        @Override
        public String getLineStyle() { return lineStyle; }
        
        @Override
        public void setLineStyle(String style) { this.lineStyle = style; }
        
        @Override
        public int getLineWidth() { return lineWidth; }
        
        @Override
        public void setLineWidth(int width) { this.lineWidth = width; }
        
        /**
         * Builds per-candle true range and directional movement, smooths them into +DI and −DI,
         * and smooths DX into ADX.
         */
        @Override
        public void calculate(List<OhlcData> data) {
            adxValues.clear();
            plusDiValues.clear();
            minusDiValues.clear();
            
            // Needs at least period + 1 candles. With exactly that many, only index period gets DI
            // values and ADX stays all null.
            if (data == null || data.size() < period + 1) return;
            
            // These working lists stay aligned with data, and index 0 is padded with zero because
            // the first candle has no predecessor.
            List<Double> tr = new ArrayList<>();
            List<Double> plusDm = new ArrayList<>();
            List<Double> minusDm = new ArrayList<>();
            
            tr.add(0.0);
            plusDm.add(0.0);
            minusDm.add(0.0);
            
            // Each candle is compared with the one before it.
            for (int i = 1; i < data.size(); i++) {
                OhlcData current = data.get(i);
                OhlcData previous = data.get(i - 1);
                
                double highDiff = current.getHigh() - previous.getHigh();
                double lowDiff = previous.getLow() - current.getLow();
                
                // Only the larger of the up and down moves counts, and only if positive. With
                // previous high 10 and low 8, and current high 11 and low 7.5: highDiff 1 and
                // lowDiff 0.5, so +DM is 1 and −DM is 0; equal moves give 0 to both.
                double plus = (highDiff > lowDiff && highDiff > 0) ? highDiff : 0;
                double minus = (lowDiff > highDiff && lowDiff > 0) ? lowDiff : 0;
                
                // True range also covers gaps from the previous close. With previous close 9, the
                // range is max(3.5, |11−9|, |7.5−9|) = 3.5.
                double trueRange = Math.max(current.getHigh() - current.getLow(),
                                           Math.max(Math.abs(current.getHigh() - previous.getClose()),
                                                   Math.abs(current.getLow() - previous.getClose())));
                
                tr.add(trueRange);
                plusDm.add(plus);
                minusDm.add(minus);
            }
            
            // These running totals carry over between loop iterations, and each step depends on
            // the one before.
            double smoothedTr = 0, smoothedPlusDm = 0, smoothedMinusDm = 0;
            
            for (int i = 0; i < data.size(); i++) {
                // During warm-up, indices 1 to period−1 are summed into the totals and every
                // output is null.
                if (i < period) {
                    adxValues.add(null);
                    plusDiValues.add(null);
                    minusDiValues.add(null);
                    // Index 0 is left out because its padded zeros carry no movement.
                    if (i > 0) {
                        smoothedTr += tr.get(i);
                        smoothedPlusDm += plusDm.get(i);
                        smoothedMinusDm += minusDm.get(i);
                    }
                } else if (i == period) {
                    // First smoothing step: drop one period's share of the total and add the new
                    // value. Later indices use the same update.
                    smoothedTr = smoothedTr - smoothedTr / period + tr.get(i);
                    smoothedPlusDm = smoothedPlusDm - smoothedPlusDm / period + plusDm.get(i);
                    smoothedMinusDm = smoothedMinusDm - smoothedMinusDm / period + minusDm.get(i);
                    
                    // DI is smoothed movement as a percentage of smoothed range; zero range gives
                    // 0 instead of dividing by zero.
                    double plusDi = smoothedTr > 0 ? 100 * smoothedPlusDm / smoothedTr : 0;
                    double minusDi = smoothedTr > 0 ? 100 * smoothedMinusDm / smoothedTr : 0;
                    
                    plusDiValues.add(plusDi);
                    minusDiValues.add(minusDi);
                    adxValues.add(null);
                } else {
                    smoothedTr = smoothedTr - smoothedTr / period + tr.get(i);
                    smoothedPlusDm = smoothedPlusDm - smoothedPlusDm / period + plusDm.get(i);
                    smoothedMinusDm = smoothedMinusDm - smoothedMinusDm / period + minusDm.get(i);
                    
                    double plusDi = smoothedTr > 0 ? 100 * smoothedPlusDm / smoothedTr : 0;
                    double minusDi = smoothedTr > 0 ? 100 * smoothedMinusDm / smoothedTr : 0;
                    
                    plusDiValues.add(plusDi);
                    minusDiValues.add(minusDi);
                    
                    // DX is the DI gap as a percentage of their sum. With +DI 30 and −DI 10 it is
                    // 100 × 20 / 40 = 50; a zero sum gives 0.
                    double dx = 0;
                    double diff = Math.abs(plusDi - minusDi);
                    double sum = plusDi + minusDi;
                    if (sum > 0) {
                        dx = 100 * diff / sum;
                    }
                    
                    // At index 2 × period (28 for period 14), ADX is seeded by recomputing DX from
                    // the stored DI values starting at index period.
                    if (i == period * 2) {
                        double adxSum = 0;
                        // Entries from index period onward are always non-null at this point, so
                        // the null check never excludes one.
                        for (int j = period; j <= i; j++) {
                            Double plusDiJ = plusDiValues.get(j);
                            Double minusDiJ = minusDiValues.get(j);
                            if (plusDiJ != null && minusDiJ != null) {
                                double diffJ = Math.abs(plusDiJ - minusDiJ);
                                double sumJ = plusDiJ + minusDiJ;
                                adxSum += sumJ > 0 ? 100 * diffJ / sumJ : 0;
                            }
                        }
                        // Indices between period and 2 × period hold null ADX, so the first
                        // plotted ADX point is at 2 × period.
                        adxValues.add(adxSum / period);
                    } else if (i > period * 2) {
                        // Afterwards each ADX blends the previous value with the new DX. With
                        // period 14, previous ADX 20 and DX 34: (20 × 13 + 34) / 14 = 21.
                        Double prevAdx = adxValues.get(adxValues.size() - 1);
                        if (prevAdx != null) {
                            double adx = ((prevAdx * (period - 1)) + dx) / period;
                            adxValues.add(adx);
                        } else {
                            adxValues.add(dx);
                        }
                    } else {
                        adxValues.add(null);
                    }
                }
            }
        }
        
        // Set window coordinates
        public void setWindow(double windowY, double windowHeight) {
            // The caller lays out the oscillator panel; until this is called the panel spans y
            // 0–100.
            this.windowY = windowY;
            this.windowHeight = windowHeight;
        }
        
        /**
         * Draws the dashed 25 level first, then +DI, −DI and finally ADX, so the ADX line sits on
         * top.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            // Also returns when calculate found too few candles and left the lists empty.
            if (adxValues.isEmpty() || !visible || windowHeight <= 0) return;
            
            double canvasWidth = chart.mainCanvas.getWidth();
            
            // Draw trend strength level (25)
            gc.setStroke(Color.web("#555555"));
            // The reference line is fixed gray and one pixel wide whatever the configured line
            // style.
            gc.setLineWidth(1);
            // The dash pattern is cleared right after this line so it does not leak into the
            // series strokes.
            gc.setLineDashes(3, 3);
            // With windowY 300 and height 100, level 25 falls at y 375.
            double levelY = valueToY(25);
            gc.strokeLine(0, levelY, canvasWidth, levelY);
            gc.setLineDashes(null);
            
            // Draw +DI line
            drawSeries(gc, chart, plusDiValues, diPlusColor, canvasWidth);
            
            // Draw -DI line
            drawSeries(gc, chart, minusDiValues, diMinusColor, canvasWidth);
            
            // Draw ADX line
            drawSeries(gc, chart, adxValues, adxColor, canvasWidth);
        }
        
        /**
         * Draws one series as a path that breaks at null entries, so warm-up gaps are left empty
         * rather than bridged.
         */
        private void drawSeries(GraphicsContext gc, SimpleChartController chart, List<Double> values,
                               Color color, double canvasWidth) {
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            SimpleChartController.applyLineStyle(gc, lineStyle);
            
            // The path is stroked at each null and at the end, so each run of values becomes its
            // own subpath.
            gc.beginPath();
            boolean started = false;
            
            for (int i = 0; i < values.size(); i++) {
                Double value = values.get(i);
                // A null ends the current run, and the next value starts a new one with moveTo.
                if (value == null) {
                    if (started) {
                        gc.stroke();
                        gc.beginPath();
                        started = false;
                    }
                    continue;
                }
                
                double x = chart.indexToScreenX(i);
                double y = valueToY(value);
                
                // Points more than 50 pixels outside the canvas are left out of the path without
                // breaking it, so the next visible point joins the last one added.
                if (x >= -50 && x <= canvasWidth + 50) {
                    if (!started) {
                        gc.moveTo(x, y);
                        started = true;
                    } else {
                        gc.lineTo(x, y);
                    }
                }
            }
            
            if (started) {
                gc.stroke();
            }
            // Resets any dash pattern that applyLineStyle set, so later drawing on the shared
            // context starts solid.
            gc.setLineDashes(null);
        }
        
        /**
         * Maps 0 to the panel bottom and 100 to its top. With windowY 300 and height 100, value 40
         * gives 300 + 100 − 40 = 360; values outside 0–100 fall outside the panel.
         */
        private double valueToY(double value) {
            return windowY + windowHeight - (value / 100.0 * windowHeight);
        }
        
        /**
         * The only setting exposed is "period", which setParameters reads back.
         */
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            return params;
        }
        
        /**
         * The value must be an Integer or the cast throws. The name is refreshed here, but values
         * are not recomputed until calculate runs again.
         */
        @Override
        public void setParameters(Map<String, Object> params) {
            if (params.containsKey("period")) {
                period = (int) params.get("period");
                this.name = "ADX(" + period + ")";
            }
        }
        
        @Override
        public Color getColor() { return adxColor; }
        
        @Override
        public void setColor(Color color) { this.adxColor = color; }
        
        /**
         * Array order is ADX, +DI, −DI; a shorter array updates only its leading entries, and null
         * changes nothing.
         */
        @Override
        public void setBufferColors(Color[] colors) {
            // ADX memiliki 3 warna standard
            if (colors != null) {
                if (colors.length > 0) this.adxColor = colors[0];      // ADX line
                if (colors.length > 1) this.diPlusColor = colors[1];   // +DI line
                if (colors.length > 2) this.diMinusColor = colors[2];  // -DI line
            }
        }
        
        /**
         * Returns colors in the order setBufferColors expects, so the two round-trip.
         */
        @Override
        public Color[] getBufferColors() {
            // Return standard 3 colors
            return new Color[]{adxColor, diPlusColor, diMinusColor};
        }
        
        @Override
        public boolean isVisible() { return visible; }
        
        @Override
        public void setVisible(boolean visible) { this.visible = visible; }
        
        /**
         * Modal dialog for the period and the three colors. All edits are applied together on OK,
         * followed by a recalculation from the chart's candles and a repaint.
         */
        @Override
        public void attach(SimpleChartController chart) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("ADX Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20));
            
            // The period is limited to 1–100 here, though the constructor and setParameters accept
            // any int.
            Spinner<Integer> periodSpinner = new Spinner<>(1, 100, period);
            grid.add(new Label("Period:"), 0, 0);
            grid.add(periodSpinner, 1, 0);
            
            ColorPicker adxColorPicker = new ColorPicker(adxColor);
            grid.add(new Label("ADX Color:"), 0, 1);
            grid.add(adxColorPicker, 1, 1);
            
            ColorPicker diPlusColorPicker = new ColorPicker(diPlusColor);
            grid.add(new Label("+DI Color:"), 0, 2);
            grid.add(diPlusColorPicker, 1, 2);
            
            ColorPicker diMinusColorPicker = new ColorPicker(diMinusColor);
            grid.add(new Label("-DI Color:"), 0, 3);
            grid.add(diMinusColorPicker, 1, 3);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            // Cancel returns the button without touching any field.
            dialog.setResultConverter((Callback<ButtonType, ButtonType>) buttonType -> {
                if (buttonType == ButtonType.OK) {
                    period = periodSpinner.getValue();
                    adxColor = adxColorPicker.getValue();
                    diPlusColor = diPlusColorPicker.getValue();
                    diMinusColor = diMinusColorPicker.getValue();
                    this.name = "ADX(" + period + ")";
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return buttonType;
            });
            
            // Waits for the dialog to close, so the recalculation and redraw on OK finish before
            // attach returns.
            dialog.showAndWait();
        }
        
        /**
         * Returns the live ADX list, with the same length and null warm-up entries as the candle
         * data.
         */
        public List<Double> getValues() {
            return adxValues;
        }
    }

}
