/*
 * Holds a candle list and canvas and draws two oscillator indicators, MACD and Stochastic, in
 * bands below the price chart. Each indicator's calculate turns the candles into lists of values
 * with one slot per candle, with null where a value is not yet defined. setWindow places the
 * indicator's band on the canvas. draw then maps candle indices through the controller's
 * indexToScreenX and values through its own toScreenY, so calculate and setWindow must run before
 * draw. attach opens a modal dialog that rewrites the periods, recalculates from the controller's
 * candles and asks the chart to redraw. A small abstract base keeps the selection and background
 * flags shared by drawing tools.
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
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

/**
 * The nested indicator classes read mainCanvas, candles and fixedCandleWidth directly through the
 * parent reference they are given, which Java permits for private members of the enclosing class.
 */
public class SimpleChartController {
    
    // ==================== FXML组件 ====================
    @FXML private Canvas mainCanvas;
    
    // ==================== 数据 ====================
    private List<OhlcData> candles = new ArrayList<>();
    
    /**
     * Starts from the entry at index 3 of FIXED_CANDLE_WIDTHS. MACD histogram bars are drawn at
     * 80% of this width.
     */
    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];
    
    // ==================== 枚举 ====================
    public enum IndicatorPlacement {
        OVERLAY,      // 叠加在主图
        OSCILLATOR    // 独立窗口 (下方)
    }
    
    // ==================== Fibonacci级别 ====================
    private static class FibonacciLevel {
        String level;
        String description;
        
        /**
         * Both values are stored as given; the constructor does no parsing or checking.
         */
        FibonacciLevel(String level, String description) {
            this.level = level;
            this.description = description;
        }
    }
    
    // ==================== MACD指标 ====================
    public static class MacdIndicator implements Indicator {
        /**
         * The constructor replaces this default with a name built from the three periods.
         */
        private String name = "MACD";
        /**
         * These defaults are always overwritten by the constructor arguments.
         */
        private int fastPeriod = 12;
        private int slowPeriod = 26;
        private int signalPeriod = 9;
        
        // 独立的颜色属性
        private Color macdColor = Color.web("#2196F3");  // 蓝色
        private Color signalColor = Color.web("#FF9800"); // 橙色
        private Color histogramUpColor = Color.web("#4CAF50"); // 绿色
        /**
         * setBufferColors replaces this with a darker shade of the up colour, so the two histogram
         * colours stay linked once buffer colours are set.
         */
        private Color histogramDownColor = Color.web("#F44336"); // 红色
        
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        /**
         * The three series are index-aligned with the candle list: entry i belongs to candle i,
         * and null marks an index where the value is not defined yet.
         */
        private List<Double> macdLine = new ArrayList<>();
        private List<Double> signalLine = new ArrayList<>();
        private List<Double> histogram = new ArrayList<>();
        /**
         * windowY and windowHeight give the band's top edge and height in canvas pixels; draw does
         * nothing while the height is zero or negative.
         */
        private double windowY = 0.0;
        private double windowHeight = 100.0;
        /**
         * The value range that toScreenY maps onto the band. calculate sets it over all data plus
         * a 10% margin, and draw narrows it to the visible candles.
         */
        private double minValue = 0, maxValue = 0;
        
        /**
         * Builds the display name from the periods, so arguments 12, 26, 9 give "MACD(12,26,9)".
         */
        public MacdIndicator(int fast, int slow, int signal) {
            this.fastPeriod = fast;
            this.slowPeriod = slow;
            this.signalPeriod = signal;
            this.name = "MACD(" + fast + "," + slow + "," + signal + ")";
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public String getShortName() {
            return "MACD";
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
        public void calculate(List<OhlcData> candles) {
            // Clears the lists first so repeated calls replace the results instead of appending to
            // them. On the early return below they stay empty, which makes draw skip the
            // indicator.
            macdLine.clear();
            signalLine.clear();
            histogram.clear();
            // Sentinels, so that the first real value replaces both bounds.
            minValue = Double.MAX_VALUE;
            maxValue = -Double.MAX_VALUE;
            
            // At least slowPeriod candles are needed; with slowPeriod 26 and 25 candles nothing is
            // computed.
            if (candles == null || candles.size() < slowPeriod) return;
            
            // 计算快线和慢线 EMA
            List<Double> fastEma = computeEma(candles, fastPeriod);
            // Each EMA list has one entry per candle and holds null before index period-1.
            List<Double> slowEma = computeEma(candles, slowPeriod);
            
            // 计算MACD = Fast EMA - Slow EMA
            for (int i = 0; i < candles.size(); i++) {
                // MACD exists only where both EMAs exist, from index max(fast, slow)-1 on; with 12
                // and 26 the first value sits at index 25.
                if (fastEma.get(i) == null || slowEma.get(i) == null) {
                    macdLine.add(null);
                    continue;
                }
                double macd = fastEma.get(i) - slowEma.get(i);
                macdLine.add(macd);
                minValue = Math.min(minValue, macd);
                maxValue = Math.max(maxValue, macd);
            }
            
            // 计算Signal = MACD的EMA
            double multiplier = 2.0 / (signalPeriod + 1);
            Double lastSignal = null;
            // Counts non-null MACD values, so the signal seed is counted from the first MACD
            // value, not from the first candle.
            int validCount = 0;
            
            for (int i = 0; i < macdLine.size(); i++) {
                if (macdLine.get(i) == null) {
                    signalLine.add(null);
                    continue;
                }
                
                validCount++;
                // The first signalPeriod-1 valid MACD values get no signal yet.
                if (validCount < signalPeriod) {
                    signalLine.add(null);
                } else if (validCount == signalPeriod) {
                    // 第一个值用简单平均
                    double sum = 0;
                    int count = 0;
                    // MACD values are unbroken once both EMAs exist, so this window holds exactly
                    // signalPeriod values; with 12/26/9 the first signal lands at index 25 + 8 =
                    // 33.
                    for (int j = i - signalPeriod + 1; j <= i; j++) {
                        if (macdLine.get(j) != null) {
                            sum += macdLine.get(j);
                            count++;
                        }
                    }
                    lastSignal = sum / count;
                    signalLine.add(lastSignal);
                    minValue = Math.min(minValue, lastSignal);
                    maxValue = Math.max(maxValue, lastSignal);
                } else {
                    // 后续值用EMA
                    double signal = (macdLine.get(i) - lastSignal) * multiplier + lastSignal;
                    signalLine.add(signal);
                    lastSignal = signal;
                    minValue = Math.min(minValue, signal);
                    maxValue = Math.max(maxValue, signal);
                }
            }
            
            // 计算Histogram = MACD - Signal
            for (int i = 0; i < macdLine.size(); i++) {
                // The histogram is defined only where the signal is, so it starts at the same
                // index as the signal.
                if (macdLine.get(i) == null || signalLine.get(i) == null) {
                    histogram.add(null);
                    continue;
                }
                double hist = macdLine.get(i) - signalLine.get(i);
                histogram.add(hist);
                minValue = Math.min(minValue, hist);
                maxValue = Math.max(maxValue, hist);
            }
            
            // 添加边距
            double margin = (maxValue - minValue) * 0.1;
            maxValue += margin;
            minValue -= margin;
        }
        
        /**
         * Seeds the EMA with the simple average of the first period closes, then applies the
         * recursive formula; indices before period-1 hold null.
         */
        private List<Double> computeEma(List<OhlcData> candles, int period) {
            List<Double> emaList = new ArrayList<>();
            double multiplier = 2.0 / (period + 1);
            Double lastEma = null;
            
            for (int i = 0; i < candles.size(); i++) {
                if (i < period - 1) {
                    emaList.add(null);
                } else if (i == period - 1) {
                    // 第一个值用简单平均
                    double sum = 0;
                    // Seed example: period 3 with closes 10, 11 and 12 gives 11.
                    for (int j = 0; j < period; j++) {
                        sum += candles.get(j).getClose();
                    }
                    lastEma = sum / period;
                    emaList.add(lastEma);
                } else {
                    // 后续值用EMA公式
                    double ema = (candles.get(i).getClose() - lastEma) * multiplier + lastEma;
                    emaList.add(ema);
                    lastEma = ema;
                }
            }
            return emaList;
        }
        
        /**
         * Must be called before draw; without it the band stays at y 0 with height 100.
         */
        public void setWindow(double windowY, double windowHeight) {
            this.windowY = windowY;
            this.windowHeight = windowHeight;
        }
        
        @Override
        public void draw(GraphicsContext gc, SimpleChartController parent) {
            // Nothing is drawn before a successful calculate, while hidden, or with an empty band.
            if (macdLine.isEmpty() || !visible || windowHeight <= 0) return;
            
            // 获取可见范围
            int visibleStart = parent.getVisibleStartIndex();
            int visibleEnd = parent.getVisibleEndIndex();
            
            // 计算MACD可见范围的最大最小值
            double visibleMin = Double.MAX_VALUE;
            double visibleMax = -Double.MAX_VALUE;
            
            for (int i = visibleStart; i < visibleEnd; i++) {
                // Size checks keep a visible range that runs past the data from going out of
                // bounds.
                if (i < macdLine.size() && macdLine.get(i) != null) {
                    visibleMin = Math.min(visibleMin, macdLine.get(i));
                    visibleMax = Math.max(visibleMax, macdLine.get(i));
                }
                if (i < signalLine.size() && signalLine.get(i) != null) {
                    visibleMin = Math.min(visibleMin, signalLine.get(i));
                    visibleMax = Math.max(visibleMax, signalLine.get(i));
                }
                if (i < histogram.size() && histogram.get(i) != null) {
                    visibleMin = Math.min(visibleMin, histogram.get(i));
                    visibleMax = Math.max(visibleMax, histogram.get(i));
                }
            }
            
            // 更新MACD的min/max以适应可见数据
            if (visibleMin < Double.MAX_VALUE && visibleMax > -Double.MAX_VALUE) {
                double range = visibleMax - visibleMin;
                if (range > 0) {
                    minValue = visibleMin - range * 0.1;
                    maxValue = visibleMax + range * 0.1;
                }
            }
            
            // Canvas width, used to skip bars and points that fall off screen.
            double width = parent.mainCanvas.getWidth();
            
            // 绘制零线
            double zeroY = toScreenY(0);
            gc.setStroke(Color.web("#555555"));
            gc.setLineWidth(1.0);
            gc.setLineDashes(3, 3);
            gc.strokeLine(0, zeroY, width, zeroY);
            gc.setLineDashes(null);
            
            // 绘制 Histogram (柱状图)
            double barWidth = parent.fixedCandleWidth * 0.8;
            for (int i = 0; i < histogram.size(); i++) {
                if (histogram.get(i) == null) continue;
                
                double x = parent.indexToScreenX(i);
                // Skips a bar whose centre is off the canvas, so bars half on screen at the edges
                // are dropped.
                if (x < 0 || x > width) continue;
                
                double value = histogram.get(i);
                double y = toScreenY(value);
                gc.setFill(value >= 0 ? histogramUpColor : histogramDownColor);
                
                // fillRect needs a positive height, so positive bars run from y down to the zero
                // line and negative bars from the zero line down to y. With zeroY 150 and y 120,
                // the bar starts at 120 and is 30 high.
                if (value >= 0) {
                    gc.fillRect(x - barWidth/2, y, barWidth, zeroY - y);
                } else {
                    gc.fillRect(x - barWidth/2, zeroY, barWidth, y - zeroY);
                }
            }
            
            // 绘制 MACD Line
            gc.setStroke(macdColor);
            // Width and style are set once and apply to both the MACD and the signal line, because
            // nothing resets them between the two calls.
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);
            drawSeries(gc, parent, macdLine, width);
            
            // 绘制 Signal Line
            gc.setStroke(signalColor);
            drawSeries(gc, parent, signalLine, width);
            
            // Clears any dash pattern left by applyLineStyle so later drawing on the same context
            // is solid.
            gc.setLineDashes(null);
        }
        
        /**
         * Builds a path from one series. A null ends the current segment, so gaps stay open.
         * Points more than 50 px outside the canvas are left out without ending the segment, and
         * the 50 px margin lets lines reach the edges.
         */
        private void drawSeries(GraphicsContext gc, SimpleChartController parent, List<Double> series, double width) {
            gc.beginPath();
            boolean started = false;
            
            for (int i = 0; i < series.size(); i++) {
                if (series.get(i) != null) {
                    double x = parent.indexToScreenX(i);
                    double y = toScreenY(series.get(i));
                    if (x >= -50 && x <= width + 50) {
                        if (!started) {
                            gc.moveTo(x, y);
                            started = true;
                        } else {
                            gc.lineTo(x, y);
                        }
                    }
                } else if (started) {
                    // Strokes the finished segment before the gap and starts a fresh path for the
                    // next one.
                    gc.stroke();
                    gc.beginPath();
                    started = false;
                }
            }
            
            // Strokes the last segment, which no null closed.
            if (started) {
                gc.stroke();
            }
        }
        
        private void drawLineSeries(GraphicsContext gc, SimpleChartController parent, List<Double> series, double width) {
            drawSeries(gc, parent, series, width);
        }
        
        /**
         * Maps values linearly, minValue to the band bottom and maxValue to the top; a band at
         * 300..400 with range -1..1 puts 0 at 350. An empty range puts every value at the band's
         * centre and avoids division by zero.
         */
        private double toScreenY(double value) {
            if (maxValue == minValue) return windowY + windowHeight / 2;
            return windowY + windowHeight - (value - minValue) / (maxValue - minValue) * windowHeight;
        }
        
        @Override
        public Map<String, Object> getParameters() {
            // Keys are "fast", "slow" and "signal", holding boxed Integer periods.
            Map<String, Object> params = new HashMap<>();
            params.put("fast", fastPeriod);
            params.put("slow", slowPeriod);
            params.put("signal", signalPeriod);
            return params;
        }
        
        @Override
        public void setParameters(Map<String, Object> params) {
            // Values must be Integers, or the cast throws. Only the periods and name change here;
            // the series are not recalculated until calculate is called.
            if (params.containsKey("fast")) fastPeriod = (Integer) params.get("fast");
            if (params.containsKey("slow")) slowPeriod = (Integer) params.get("slow");
            if (params.containsKey("signal")) signalPeriod = (Integer) params.get("signal");
            this.name = "MACD(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
        }
        
        @Override
        public Color getColor() {
            return macdColor;
        }
        
        @Override
        public void setColor(Color color) {
            this.macdColor = color;
        }
        
        @Override
        public void setBufferColors(Color[] colors) {
            // A null array is ignored, and a shorter array updates only the leading colours.
            if (colors != null) {
                if (colors.length > 0) this.macdColor = colors[0];
                if (colors.length > 1) this.signalColor = colors[1];
                if (colors.length > 2) {
                    this.histogramUpColor = colors[2];
                    this.histogramDownColor = colors[2].darker();
                }
            }
        }
        
        @Override
        public Color[] getBufferColors() {
            // Returns only three colours, because the histogram down colour is derived from the up
            // colour.
            return new Color[]{macdColor, signalColor, histogramUpColor};
        }
        
        @Override
        public boolean isVisible() {
            return visible;
        }
        
        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
        
        // 显示属性对话框
        @Override
        public void attach(SimpleChartController chart) {
            // Builds a modal properties dialog; showAndWait blocks until the user closes it.
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("MACD Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20));
            
            // Spinner limits are 1–100 for the fast period, 1–200 for the slow period and 1–50 for
            // the signal period, each starting at the current value.
            Spinner<Integer> fastSpinner = new Spinner<>(1, 100, fastPeriod);
            grid.add(new Label("Fast EMA:"), 0, 0);
            grid.add(fastSpinner, 1, 0);
            
            Spinner<Integer> slowSpinner = new Spinner<>(1, 200, slowPeriod);
            grid.add(new Label("Slow EMA:"), 0, 1);
            grid.add(slowSpinner, 1, 1);
            
            Spinner<Integer> signalSpinner = new Spinner<>(1, 50, signalPeriod);
            grid.add(new Label("Signal SMA:"), 0, 2);
            grid.add(signalSpinner, 1, 2);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            // Only OK applies the values, recalculates from the chart's candles and redraws;
            // Cancel or closing the dialog leaves the indicator unchanged.
            dialog.setResultConverter(btn -> {
                if (btn == ButtonType.OK) {
                    fastPeriod = fastSpinner.getValue();
                    slowPeriod = slowSpinner.getValue();
                    signalPeriod = signalSpinner.getValue();
                    name = "MACD(" + fastPeriod + "," + slowPeriod + "," + signalPeriod + ")";
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return btn;
            });
            
            dialog.showAndWait();
        }
        
        public List<Double> getMacdLine() { return macdLine; }
        public List<Double> getSignalLine() { return signalLine; }
        public List<Double> getHistogram() { return histogram; }
    }
    
    // ==================== Stochastic Oscillator ====================
    public static class StochasticIndicator implements Indicator {
        private String name = "Stochastic";
        /**
         * These defaults are always overwritten by the constructor arguments.
         */
        private int kPeriod = 14;
        private int dPeriod = 3;
        private int slowing = 3;
        
        // 独立的颜色属性
        private Color kColor = Color.web("#2196F3");  // %K 蓝色
        private Color dColor = Color.web("#FF9800");  // %D 橙色
        
        /**
         * Levels on the fixed 0–100 scale that mark the shaded overbought and oversold zones.
         */
        private int overboughtLevel = 80;
        private int oversoldLevel = 20;
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        /**
         * Index-aligned with the candle list, with null where %K or %D is not yet defined.
         */
        private List<Double> kLine = new ArrayList<>();
        private List<Double> dLine = new ArrayList<>();
        private double windowY = 0.0;
        /**
         * The band's top edge and height in canvas pixels, set by setWindow.
         */
        private double windowHeight = 100.0;
        
        public StochasticIndicator(int k, int d, int slowing) {
            this.kPeriod = k;
            this.dPeriod = d;
            this.slowing = slowing;
            this.name = "Stoch(" + k + "," + d + "," + slowing + ")";
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public String getShortName() {
            return "Stoch";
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
        public void calculate(List<OhlcData> candles) {
            // Clears the old results so a short or null input leaves empty lists, which draw
            // skips.
            kLine.clear();
            dLine.clear();
            
            // At least kPeriod candles are needed for a single raw %K value.
            if (candles == null || candles.size() < kPeriod) return;
            
            // 计算原始K值
            List<Double> rawK = new ArrayList<>();
            // Raw %K is the close's position within the high–low range of the last kPeriod
            // candles, times 100; low 90, high 110 and close 105 give 75. A flat range gives 50
            // and avoids division by zero.
            for (int i = 0; i < candles.size(); i++) {
                if (i < kPeriod - 1) {
                    rawK.add(null);
                    continue;
                }
                
                // 找最高最低
                double highest = Double.MIN_VALUE;
                double lowest = Double.MAX_VALUE;
                for (int j = i - kPeriod + 1; j <= i; j++) {
                    highest = Math.max(highest, candles.get(j).getHigh());
                    lowest = Math.min(lowest, candles.get(j).getLow());
                }
                
                double range = highest - lowest;
                double k = range == 0 ? 50 : ((candles.get(i).getClose() - lowest) / range) * 100;
                rawK.add(k);
            }
            
            // 平滑K值 (Slowing)
            for (int i = 0; i < rawK.size(); i++) {
                // Smoothed %K is the mean of the last slowing raw values and first appears at
                // index kPeriod+slowing-2, which is 15 for 14 and 3. From there every raw value in
                // the window is defined, so the count equals slowing.
                if (rawK.get(i) == null || i < kPeriod - 1 + slowing - 1) {
                    kLine.add(null);
                    continue;
                }
                
                double sum = 0;
                int count = 0;
                for (int j = i - slowing + 1; j <= i; j++) {
                    if (rawK.get(j) != null) {
                        sum += rawK.get(j);
                        count++;
                    }
                }
                kLine.add(count > 0 ? sum / count : null);
            }
            
            // 计算D值 (K的SMA)
            for (int i = 0; i < kLine.size(); i++) {
                // %D averages the last dPeriod smoothed values and first appears at index
                // kPeriod+slowing+dPeriod-3, which is 17 for 14, 3, 3.
                if (kLine.get(i) == null || i < kPeriod - 1 + slowing - 1 + dPeriod - 1) {
                    dLine.add(null);
                    continue;
                }
                
                double sum = 0;
                int count = 0;
                for (int j = i - dPeriod + 1; j <= i; j++) {
                    if (kLine.get(j) != null) {
                        sum += kLine.get(j);
                        count++;
                    }
                }
                dLine.add(count > 0 ? sum / count : null);
            }
        }
        
        /**
         * Must be called before draw; without it the band stays at y 0 with height 100.
         */
        public void setWindow(double windowY, double windowHeight) {
            this.windowY = windowY;
            this.windowHeight = windowHeight;
        }
        
        @Override
        public void draw(GraphicsContext gc, SimpleChartController parent) {
            // Nothing is drawn before a successful calculate, while hidden, or with an empty band.
            if (kLine.isEmpty() || !visible || windowHeight <= 0) return;
            
            double width = parent.mainCanvas.getWidth();
            
            // 绘制超买超卖区域
            double overboughtY = toScreenY(overboughtLevel);
            double oversoldY = toScreenY(oversoldLevel);
            
            // 超买区
            gc.setFill(Color.web("#FF5722", 0.2));
            // Shades from the band top down to the overbought line; the oversold zone below runs
            // from the oversold line to the band bottom.
            gc.fillRect(0, windowY, width, overboughtY - windowY);
            
            // 超卖区
            gc.setFill(Color.web("#4CAF50", 0.2));
            gc.fillRect(0, oversoldY, width, windowY + windowHeight - oversoldY);
            
            // 绘制参考线
            gc.setStroke(Color.web("#555555"));
            gc.setLineWidth(1.0);
            gc.setLineDashes(3, 3);
            gc.strokeLine(0, overboughtY, width, overboughtY);
            gc.strokeLine(0, oversoldY, width, oversoldY);
            gc.setLineDashes(null);
            
            // 绘制 %K
            gc.setStroke(kColor);
            gc.setLineWidth(lineWidth);
            // The chosen style applies to %K only; %D below always gets a 3-2 dash that overrides
            // it.
            applyLineStyle(gc, lineStyle);
            drawSeries(gc, parent, kLine, width);
            
            // 绘制 %D
            gc.setStroke(dColor);
            gc.setLineDashes(3, 2);
            drawSeries(gc, parent, dLine, width);
            
            gc.setLineDashes(null);
        }
        
        /**
         * Same path building as in MACD: nulls split segments, and points more than 50 px off the
         * canvas are left out without ending the segment.
         */
        private void drawSeries(GraphicsContext gc, SimpleChartController parent, List<Double> series, double width) {
            gc.beginPath();
            boolean started = false;
            
            for (int i = 0; i < series.size(); i++) {
                if (series.get(i) != null) {
                    double x = parent.indexToScreenX(i);
                    double y = toScreenY(series.get(i));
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
            
            if (started) {
                gc.stroke();
            }
        }
        
        private void drawLineSeries(GraphicsContext gc, SimpleChartController parent, List<Double> series, double width) {
            drawSeries(gc, parent, series, width);
        }
        
        private double toScreenY(double value) {
            // A fixed 0–100 mapping with 100 at the band top; a band at 300..400 puts 80 at 320.
            // Values outside 0–100 land outside the band.
            return windowY + windowHeight - (value / 100) * windowHeight;
        }
        
        @Override
        public Map<String, Object> getParameters() {
            Map<String, Object> params = new HashMap<>();
            // Keys are "kPeriod", "dPeriod" and "slowing", holding boxed Integer periods.
            params.put("kPeriod", kPeriod);
            params.put("dPeriod", dPeriod);
            params.put("slowing", slowing);
            return params;
        }
        
        @Override
        public void setParameters(Map<String, Object> params) {
            // Values must be Integers, or the cast throws. Only the periods and name change here;
            // calculate must be called to refresh the lines.
            if (params.containsKey("kPeriod")) kPeriod = (Integer) params.get("kPeriod");
            if (params.containsKey("dPeriod")) dPeriod = (Integer) params.get("dPeriod");
            if (params.containsKey("slowing")) slowing = (Integer) params.get("slowing");
            this.name = "Stoch(" + kPeriod + "," + dPeriod + "," + slowing + ")";
        }
        
        @Override
        public Color getColor() {
            return kColor;
        }
        
        @Override
        public void setColor(Color color) {
            this.kColor = color;
        }
        
        @Override
        public void setBufferColors(Color[] colors) {
            if (colors != null) {
                // A null array is ignored; one colour updates %K only.
                if (colors.length > 0) this.kColor = colors[0];
                if (colors.length > 1) this.dColor = colors[1];
            }
        }
        
        @Override
        public Color[] getBufferColors() {
            // Returns %K then %D, the same order that setBufferColors reads.
            return new Color[]{kColor, dColor};
        }
        
        @Override
        public boolean isVisible() {
            return visible;
        }
        
        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }
        
        // 显示属性对话框
        @Override
        public void attach(SimpleChartController chart) {
            // Builds a modal properties dialog; showAndWait blocks until it closes.
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Stochastic Properties");
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20));
            
            // All three spinners accept 1–100 and start at the current values.
            Spinner<Integer> kSpinner = new Spinner<>(1, 100, kPeriod);
            grid.add(new Label("%K Period:"), 0, 0);
            grid.add(kSpinner, 1, 0);
            
            Spinner<Integer> dSpinner = new Spinner<>(1, 100, dPeriod);
            grid.add(new Label("%D Period:"), 0, 1);
            grid.add(dSpinner, 1, 1);
            
            Spinner<Integer> slowSpinner = new Spinner<>(1, 100, slowing);
            grid.add(new Label("Slowing:"), 0, 2);
            grid.add(slowSpinner, 1, 2);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            // Only OK writes the periods, rebuilds the name, recalculates from the chart's candles
            // and redraws; any other button leaves the indicator unchanged.
            dialog.setResultConverter(btn -> {
                if (btn == ButtonType.OK) {
                    kPeriod = kSpinner.getValue();
                    dPeriod = dSpinner.getValue();
                    slowing = slowSpinner.getValue();
                    name = "Stoch(" + kPeriod + "," + dPeriod + "," + slowing + ")";
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                return btn;
            });
            
            dialog.showAndWait();
        }
        
        public List<Double> getKLine() { return kLine; }
        public List<Double> getDLine() { return dLine; }
    }
    
    
    // ==================== 抽象Drawing Tool基类（公共字段和方法） ====================
    public abstract static class AbstractChartTool implements DrawingTool {
        /**
         * selected and drawAsBackground start false; subclasses read the protected fields
         * directly.
         */
        protected boolean selected;
        protected boolean drawAsBackground = false;
        
        @Override
        public void setSelected(boolean selected) { this.selected = selected; }
        
        @Override
        public boolean isSelected() { return selected; }
        
        @Override
        public boolean isDrawAsBackground() { return drawAsBackground; }
        
        @Override
        public void setDrawAsBackground(boolean value) { this.drawAsBackground = value; }
    }
}
