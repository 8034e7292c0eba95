/*
 * Holds the candle list and crosshair state for a candlestick chart, and defines the panels and
 * indicators drawn on JavaFX canvases. An OscillatorWindow hosts one or more indicators in its own
 * resizable pane. It paints the background, grid and borders, lets each visible indicator draw
 * itself, then writes a legend for the candle under the crosshair or for the latest values.
 * MovingAverageIndicator turns the candles into one value per candle with calculate and plots them
 * with the chart's index-to-X and price-to-Y conversions. calculate must run before draw, and any
 * parameter change needs a recalculation and a redraw.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

/**
 * ローソク足チャートコントローラー
 */

public class SimpleChartController {
    
    // ========================================
    // 描画対象
    // ========================================
    
    @FXML private Canvas mainCanvas;
    
    
    // ========================================
    // データ
    // ========================================
    
    private List<OhlcData> candles = new ArrayList<>();
    
    /**
     * Read by OscillatorWindow.draw: the legend shows values at the crosshair candle only while
     * this is true and mouseX is above zero.
     */
    private boolean crosshairVisible = false;
    /**
     * Canvas X of the pointer, turned into a candle index through getCandleIndexAtX for the
     * legend; zero or less is treated as no position.
     */
    private double mouseX = 0.0;
    /**
     * While any drawing mode name is set, a double-click on an oscillator canvas does not open the
     * indicator properties dialog.
     */
    private String currentDrawingMode = null;
    /**
     * Also used as the fill behind every oscillator window, so panels match the main chart
     * background.
     */
    private Color backgroundColor = Color.WHITE;
    
    
    // ========================================
    // インナークラス
    // ========================================
    
    // ========================================
    // インジケーター位置タイプ
    // ========================================
    
    public enum IndicatorPlacement {
        /**
         * OVERLAY indicators share the price axis of the main chart, and MovingAverageIndicator
         * always reports this value; OSCILLATOR ones belong in a separate OscillatorWindow.
         */
        OVERLAY,      // メインチャート
        OSCILLATOR    // オシレーター窓
    }
    
    
    // ========================================
    // オシレーター窓クラス（複数指標対応）
    // ========================================
    
    public class OscillatorWindow {
        /**
         * Non-static inner class, because its handlers read currentDrawingMode and call redrawAll
         * and editBuiltInIndicatorWithFullDialog on the enclosing controller.
         */
        private String name;
        private Canvas canvas;
        /**
         * Panel height in pixels; setHeight and the drag handler keep it at 60 or more.
         */
        private double height = 80;  // デフォルト80px
        private double minValue = 0;
        private double maxValue = 100;
        /**
         * Order matters: index 0 is the indicator opened on double-click, and legend parts follow
         * this order.
         */
        private List<Indicator> indicators = new ArrayList<>();
        private boolean visible = true;
        /**
         * Pane that holds the canvas and receives the resize mouse events; the layout that places
         * it is outside this class.
         */
        private Pane container;
        
        // リサイズ用
        private boolean isResizing = false;
        /**
         * Screen Y and panel height captured on press, so each drag event measures its offset from
         * the press point rather than from the previous event.
         */
        private double dragStartY;
        private double dragStartHeight;
        /**
         * Remembers whether the pointer is already in the resize band, which widens the band from
         * 8 to 20 px so the cursor does not flicker at the edge.
         */
        private boolean nearResizeEdge = false;
        
        /**
         * The given height is stored as is here; the 60 px minimum applies only through setHeight
         * and the drag handler, while the pane itself gets a 60 px minimum height.
         */
        public OscillatorWindow(String name, double height) {
            this.name = name;
            this.height = height;
            this.canvas = new Canvas();
            buildContainer();
        }
        
        /**
         * Builds the pane and wires the handlers: move sets the cursor, press starts a resize near
         * the top edge, drag changes the height and redraws, release ends the resize.
         */
        private void buildContainer() {
            container = new Pane();
            container.setPrefHeight(height);
            container.setMinHeight(60);
            
            // Canvasのみ追加
            container.getChildren().add(canvas);
            
            // リサイズ機能（境界線付近でのみ）
            container.setOnMouseMoved(e -> {
                // 境界線付近（上部8px）のみリサイズカーソル表示
                double edgeThreshold = nearResizeEdge ? 20 : 8;  // 一度入ったら広めに保持
                // Hysteresis example: entering needs Y of 8 or less, but once inside the pointer
                // can move down to Y 20 before the cursor reverts.
                nearResizeEdge = (e.getY() <= edgeThreshold);
                Cursor newCursor = nearResizeEdge ? Cursor.N_RESIZE : null;
                // Setting the cursor only when it changes avoids resetting it on every mouse move.
                if (container.getCursor() != newCursor) {
                    container.setCursor(newCursor);
                }
            });
            
            // Leaving the pane clears the edge state, so the next entry must come within 8 px
            // again.
            container.setOnMouseExited(e -> {
                nearResizeEdge = false;
                if (container.getCursor() != null) {
                    container.setCursor(null);
                }
            });
            
            container.setOnMousePressed(e -> {
                // 境界線付近のみリサイズ開始
                if (nearResizeEdge || e.getY() <= 8) {
                    // A press below the band only leaves isResizing false, so drags from elsewhere
                    // on the panel do not change its size.
                    isResizing = true;
                    // Screen coordinates stay fixed while the pane itself grows or shrinks, which
                    // local Y would not.
                    dragStartY = e.getScreenY();
                    dragStartHeight = height;
                }
            });
            
            container.setOnMouseDragged(e -> {
                if (isResizing) {
                    // Dragging up makes deltaY positive and the panel taller: with a start height
                    // of 80 at screen Y 500, moving to 470 gives 110; moving to 540 gives 40,
                    // which is raised to 60.
                    double deltaY = dragStartY - e.getScreenY();
                    double newHeight = Math.max(60, dragStartHeight + deltaY);
                    setHeight(newHeight);
                    container.setPrefHeight(newHeight);
                    redrawAll();
                }
            });
            
            // Release always ends the resize, even if the press did not start one.
            container.setOnMouseReleased(e -> isResizing = false);
            
            // キャンバスでのダブルクリック処理
            canvas.setOnMouseClicked(e -> {
                // Drawing modes take priority over editing, so clicks in such a mode are ignored
                // here.
                if (currentDrawingMode != null) return;
                
                // ダブルクリックで先頭指標のプロパティ編集
                if (e.getClickCount() == 2 && !indicators.isEmpty()) {
                    // Only the first indicator is editable this way, even when several share the
                    // window.
                    Indicator firstIndicator = indicators.get(0);
                    editBuiltInIndicatorWithFullDialog(firstIndicator);
                }
            });
        }
        
        /**
         * 指標を追加
         */
        public void addIndicator(Indicator indicator) {
            // Each addition rebuilds name from all short names, replacing the name given to the
            // constructor.
            indicators.add(indicator);
            updateName();
        }
        
        private void updateName() {
            // Short names joined by two spaces, e.g. "SMA(20)  EMA(50)" for two indicators.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < indicators.size(); i++) {
                if (i > 0) sb.append("  ");
                sb.append(indicators.get(i).getShortName());
            }
            this.name = sb.toString();
        }
        
        /**
         * 表示用文字列を取得（全指標の情報を結合）
         */
        public String getDisplayText() {
            // Passing -1 selects each indicator's last non-null value instead of a particular
            // candle.
            return getLegendText(-1);  // 最新値
        }

        /**
         * 凡例テキストを取得
         * @param candleIndex 表示するローソク足のインデックス（-1なら最新値）
         */
        public String getLegendText(int candleIndex) {
            // Each part is the full name, then a space and the value when one exists; an indicator
            // with no value adds just its name.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < indicators.size(); i++) {
                if (i > 0) sb.append("  ");
                Indicator ind = indicators.get(i);
                sb.append(ind.getName());
                
                // 指定インデックスの値を取得
                String value;
                // Non-negative indexes ask the controller for the value at that candle; negative
                // ones fall back to the latest value.
                if (candleIndex >= 0) {
                    value = getIndicatorValueStringAtIndex(ind, candleIndex);
                } else {
                    value = formatLatestValue(ind);
                }
                
                if (value != null) {
                    sb.append(" ").append(value);
                }
            }
            return sb.toString();
        }

        /**
         * 指標の最新値をフォーマット
         */
        private String formatLatestValue(Indicator indicator) {
            // Checks the known indicator types in turn; each searches from the end for the last
            // non-null value and formats it with the decimals suited to that type.
            try {
                if (indicator instanceof OscillatorResult) {
                    OscillatorResult result = (OscillatorResult) indicator;
                    List<Double> values = result.getValues();
                    // Example: values [null, null, 55.123, null] give "55.12", because the
                    // trailing null is skipped; an all-null or empty list gives null.
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.2f", values.get(i));
                    }
                    return null;
                }
                // MACD shows the last candle where the MACD line has a value, with five decimals,
                // adding " / " and the signal value only if the signal is also set at that index.
                if (indicator instanceof MacdIndicator) {
                    MacdIndicator macd = (MacdIndicator) indicator;
                    List<Double> macdLine = macd.getMacdLine();
                    List<Double> signalLine = macd.getSignalLine();
                    StringBuilder sb = new StringBuilder();
                    for (int i = macdLine.size() - 1; i >= 0; i--) {
                        if (macdLine.get(i) != null) {
                            sb.append(String.format("%.5f", macdLine.get(i)));
                            // The signal list is read at the MACD line's index; if that read
                            // throws, the catch below turns it into null.
                            if (signalLine.get(i) != null) {
                                sb.append(" / ").append(String.format("%.5f", signalLine.get(i)));
                            }
                            return sb.toString();
                        }
                    }
                    return null;
                }
                // Stochastic shows %K and %D at the last candle with a %K value; a missing %D
                // prints as "-".
                if (indicator instanceof StochasticIndicator) {
                    StochasticIndicator sto = (StochasticIndicator) indicator;
                    List<Double> kLine = sto.getKLine();
                    List<Double> dLine = sto.getDLine();
                    for (int i = kLine.size() - 1; i >= 0; i--) {
                        if (kLine.get(i) != null) {
                            // Example: K 80.456 and D null give "80.46 / -".
                            return String.format("%.2f", kLine.get(i)) + " / " + 
                                (dLine.get(i) != null ? String.format("%.2f", dLine.get(i)) : "-");
                        }
                    }
                    return null;
                }
                // The remaining single-line types differ only in decimals: two for CCI, ADX,
                // Williams %R, Force Index and MFI; four for Momentum and DeMarker; five for ATR,
                // StdDev, Bears and Bulls Power; none for OBV.
                if (indicator instanceof CciIndicator) {
                    List<Double> values = ((CciIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.2f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof AtrIndicator) {
                    List<Double> values = ((AtrIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.5f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof AdxIndicator) {
                    List<Double> values = ((AdxIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.2f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof WilliamsRIndicator) {
                    List<Double> values = ((WilliamsRIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.2f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof MomentumIndicator) {
                    List<Double> values = ((MomentumIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.4f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof ObvIndicator) {
                    List<Double> values = ((ObvIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.0f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof StdDevIndicator) {
                    List<Double> values = ((StdDevIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.5f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof BearsPowerIndicator) {
                    List<Double> values = ((BearsPowerIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.5f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof BullsPowerIndicator) {
                    List<Double> values = ((BullsPowerIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.5f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof DeMarkerIndicator) {
                    List<Double> values = ((DeMarkerIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.4f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof ForceIndexIndicator) {
                    List<Double> values = ((ForceIndexIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.2f", values.get(i));
                    }
                    return null;
                }
                if (indicator instanceof MfiIndicator) {
                    List<Double> values = ((MfiIndicator) indicator).getValues();
                    for (int i = values.size() - 1; i >= 0; i--) {
                        if (values.get(i) != null) return String.format("%.2f", values.get(i));
                    }
                    return null;
                }
                // Any other indicator type, including MovingAverageIndicator, has no latest-value
                // text.
                return null;
            } catch (Exception e) {
                // Any exception during lookup or formatting leaves the legend without a value for
                // this indicator instead of failing the redraw.
                return null;
            }
        }
        
        /**
         * Unlike addIndicator, this leaves name as it was.
         */
        public void removeIndicator(Indicator indicator) {
            indicators.remove(indicator);
        }
        
        /**
         * Paints the panel into a shared context at vertical offset startY; the context's current
         * font, fill and text settings are changed and not restored afterward.
         */
        public void draw(GraphicsContext gc, SimpleChartController chart, double startY, double width) {
            boolean isDark = chart.isDarkMode();
            Color bgColor = chart.backgroundColor;
            // Light or dark colours are chosen by the controller's isDarkMode; the background
            // itself always comes from backgroundColor.
            Color borderColor = isDark ? Color.web("#333355") : Color.web("#cccccc");
            Color textColor = isDark ? Color.web("#dddddd") : Color.web("#222222");
            Color gridColor = isDark ? Color.web("#2a2a4e", 0.5) : Color.web("#dddddd", 0.5);
            
            // 背景
            gc.setFill(bgColor);
            // Covers the full panel height first so grid, border and text draw on a clean
            // background.
            gc.fillRect(0, startY, width, height);
            
            // グリッド線（薄く）
            gc.setStroke(gridColor);
            gc.setLineWidth(0.5);
            
            // 横線を3本
            int gridLines = 4;
            // With gridLines 4 the loop draws three lines at quarters: a panel at startY 0 with
            // height 80 gets lines at 20, 40 and 60.
            for (int i = 1; i < gridLines; i++) {
                double y = startY + (height * i / gridLines);
                gc.strokeLine(0, y, width, y);
            }
            
            // 上境界線（強調）
            gc.setStroke(borderColor);
            gc.setLineWidth(2);
            // The top border is 2 px and the bottom 1 px; the bottom line sits 1 px inside the
            // panel so it is not cut off.
            gc.strokeLine(0, startY, width, startY);
            
            // 下境界線
            gc.setLineWidth(1);
            gc.strokeLine(0, startY + height - 1, width, startY + height - 1);
            
            // 指標描画（クリッピングなし）
            gc.save();
            // Each indicator draws itself through the chart's coordinate conversions; save and
            // restore keep any stroke or dash settings it changes from reaching the legend.
            for (Indicator ind : indicators) {
                if (ind.isVisible()) {
                    ind.draw(gc, chart);
                }
            }
            gc.restore();
            
            // 左上に指標名を表示
            gc.setFill(textColor);
            gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
            gc.setTextAlign(TextAlignment.LEFT);
            gc.setTextBaseline(VPos.BASELINE);
            
            // カーソル位置の値を表示
            int crossIdx = -1;
            // Without a visible crosshair and a positive mouseX, crossIdx stays -1 and the legend
            // shows the latest values.
            if (chart.crosshairVisible && chart.mouseX > 0) {
                crossIdx = chart.getCandleIndexAtX(chart.mouseX);
            }
            String legendText = getLegendText(crossIdx);
            
            // Placed 13 px below the top border at X 5, with a baseline anchor so the 11 pt bold
            // text sits inside the panel.
            gc.fillText(legendText, 5, startY + 13);
        }
        
        // Getters
        public String getName() { return name; }
        public double getHeight() { return height; }
        /**
         * Enforces the same 60 px floor used by the drag handler.
         */
        public void setHeight(double height) { this.height = Math.max(60, height); }
        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
        public List<Indicator> getIndicators() { return indicators; }
        public Canvas getCanvas() { return canvas; }
        public Pane getContainer() { return container; }
        /**
         * The range defaults to 0 to 100 and is only stored and returned by these accessors.
         */
        public double getMinValue() { return minValue; }
        public void setMinValue(double minValue) { this.minValue = minValue; }
        public double getMaxValue() { return maxValue; }
        public void setMaxValue(double maxValue) { this.maxValue = maxValue; }
    }

    // ========================================
    // インジケータークラス
    // ========================================

    /**
     * 移動平均線インジケーター
     */
    public static class MovingAverageIndicator implements Indicator {
        
        /**
         * Label built as type plus period, e.g. "EMA(50)"; rebuilt whenever type or period change
         * through setParameters or the dialog.
         */
        private String name;
        private int period = 20;
        /**
         * SMMA and LWMA are accepted and listed in the dialog, but calculate sends every type
         * other than EMA to the SMA routine.
         */
        private String maType = "SMA";  // SMA, EMA, SMMA, LWMA
        private String appliedPrice = "Close";  // Close, Open, High, Low, Median, Typical, Weighted
        private Color color = Color.ORANGE;
        private int lineWidth = 1;
        private String lineStyle = "Solid";
        private boolean visible = true;
        /**
         * One entry per candle after calculate, with null for candles before enough history
         * exists; draw reads it by candle index.
         */
        private List<Double> values = new ArrayList<>();
        
        /**
         * The applied price starts as Close and the line as 1 px Solid; only period, type and
         * colour are set here.
         */
        public MovingAverageIndicator(int period, String maType, Color color) {
            this.period = period;
            this.maType = maType;
            this.color = color;
            this.name = maType + "(" + period + ")";
        }
        
        @Override
        public String getName() { return name; }
        
        @Override
        public String getShortName() {
            return maType + "(" + period + ")";
        }
        
        @Override
        public IndicatorPlacement getType() {
            return IndicatorPlacement.OVERLAY;
        }
        
        @Override
        public void calculate(List<OhlcData> candles) {
            // Cleared first so recalculating never appends to old results, and empty or null input
            // leaves an empty list, which makes draw do nothing.
            values.clear();
            if (candles == null || candles.isEmpty()) return;
            
            // EMA以外はSMAで計算
            switch (maType) {
                // Switch on the type string; an unknown string takes the default branch, so the
                // list is always filled.
                case "SMA":
                    calculateSma(candles);
                    break;
                case "EMA":
                    calculateEMA(candles);
                    break;
                default:
                    calculateSma(candles);
                    break;
            }
        }
        
        /**
         * Sums the last period prices for each candle, costing period additions per candle.
         */
        private void calculateSma(List<OhlcData> candles) {
            for (int i = 0; i < candles.size(); i++) {
                // Example with period 3 and prices 1, 2, 3, 4: the first two entries are null,
                // then (1+2+3)/3 = 2 and (2+3+4)/3 = 3.
                if (i < period - 1) {
                    values.add(null);
                    continue;
                }
                
                double sum = 0;
                for (int j = i - period + 1; j <= i; j++) {
                    sum += getPrice(candles.get(j));
                }
                values.add(sum / period);
            }
        }
        
        private void calculateEMA(List<OhlcData> candles) {
            // Smoothing factor: period 20 gives 2/21, about 0.095; period 3 gives 0.5.
            double multiplier = 2.0 / (period + 1);
            Double ema = null;
            
            for (int i = 0; i < candles.size(); i++) {
                if (i < period - 1) {
                    values.add(null);
                    continue;
                }
                
                // The first value is a plain average of the first period prices, so the recursion
                // has a starting point.
                if (i == period - 1) {
                    // 最初のEMAはSMA
                    double sum = 0;
                    for (int j = 0; j < period; j++) {
                        sum += getPrice(candles.get(j));
                    }
                    ema = sum / period;
                    values.add(ema);
                } else {
                    double price = getPrice(candles.get(i));
                    // Example with period 3 and prices 1, 2, 3, 4: index 2 seeds 2.0, then index 3
                    // gives (4 - 2) * 0.5 + 2 = 3.0.
                    ema = (price - ema) * multiplier + ema;
                    values.add(ema);
                }
            }
        }
        
        /**
         * Maps the applied price name to a value per candle; unknown names fall back to Close.
         */
        private double getPrice(OhlcData candle) {
            switch (appliedPrice) {
                case "Open": return candle.getOpen();
                case "High": return candle.getHigh();
                case "Low": return candle.getLow();
                case "Median": return (candle.getHigh() + candle.getLow()) / 2;
                case "Typical": return (candle.getHigh() + candle.getLow() + candle.getClose()) / 3;
                // Weighted counts Close twice: High 10, Low 6, Close 8 give (10 + 6 + 16) / 4 = 8.
                case "Weighted": return (candle.getHigh() + candle.getLow() + candle.getClose() * 2) / 4;
                default: return candle.getClose();
            }
        }
        
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            // Nothing is drawn before calculate has run or while hidden.
            if (values.isEmpty() || !visible) return;
            
            gc.setStroke(color);
            gc.setLineWidth(lineWidth);
            applyLineStyle(gc, lineStyle);
            
            gc.beginPath();
            boolean started = false;
            
            for (int i = 0; i < values.size(); i++) {
                Double value = values.get(i);
                // A null ends the current segment and strokes it, so the warm-up period leaves a
                // gap rather than a line from zero.
                if (value == null) {
                    if (started) {
                        gc.stroke();
                        gc.beginPath();
                        started = false;
                    }
                    continue;
                }
                
                double x = chart.indexToScreenX(i);
                double y = chart.priceToScreenY(value);
                
                // Points more than 50 px beyond either canvas edge are skipped; the margin lets
                // the line run to just past the visible edge.
                if (x < -50 || x > chart.mainCanvas.getWidth() + 50) continue;
                
                // The first point of each segment moves the pen, and later points connect to the
                // last point drawn.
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
            
            // Dash settings from applyLineStyle are cleared so later strokes on this context are
            // solid again.
            gc.setLineDashes(null);
        }
        
        @Override
        public Map<String, Object> getParameters() {
            // Keys match those read by setParameters, so this map can be fed back to restore the
            // same settings.
            Map<String, Object> params = new HashMap<>();
            params.put("period", period);
            params.put("type", maType);
            params.put("applyTo", appliedPrice);
            // hex形式で保存（PaintのtoString()は"0x..."形式で返すため）
            String colorHex = String.format("#%02X%02X%02X", 
                (int)(color.getRed() * 255),
                (int)(color.getGreen() * 255),
                (int)(color.getBlue() * 255));
            // Each channel is scaled to 0–255 and truncated: red 1.0, green 0.5, blue 0 give
            // "#FF7F00"; opacity is not saved.
            params.put("color", colorHex);
            params.put("lineWidth", lineWidth);
            params.put("lineStyle", lineStyle);
            return params;
        }
        
        @Override
        public void setParameters(Map<String, Object> params) {
            // Each key is applied only if present; a non-number period or lineWidth leaves the
            // current value.
            if (params.containsKey("period")) {
                Object p = params.get("period");
                if (p instanceof Number) {
                    period = ((Number) p).intValue();
                }
            }
            if (params.containsKey("type")) {
                // String.valueOf turns a stored null into the text "null", which calculate then
                // treats like SMA.
                maType = String.valueOf(params.get("type"));
            }
            if (params.containsKey("applyTo")) {
                appliedPrice = String.valueOf(params.get("applyTo"));
            }
            if (params.containsKey("color")) {
                Object colorObj = params.get("color");
                // Accepts a Color object, "#RRGGBB" text, or "0x" text whose next six hex digits
                // are kept, e.g. "0xff8080ff" becomes "#ff8080"; a failed parse keeps the old
                // colour.
                if (colorObj instanceof Color) {
                    color = (Color) colorObj;
                } else if (colorObj instanceof String) {
                    // #FF8080 形式または 0x... 形式の両方に対応
                    String colorStr = (String) colorObj;
                    try {
                        if (colorStr.startsWith("#")) {
                            color = Color.web(colorStr);
                        } else if (colorStr.startsWith("0x") && colorStr.length() >= 8) {
                            // 0xRRGGBB... → #RRGGBB
                            color = Color.web("#" + colorStr.substring(2, 8));
                        }
                    } catch (Exception e) {
                        // パースエラーは無視
                    }
                }
            }
            // The values list is not recomputed here, so calculate must run afterward for a new
            // period, type or price to show.
            if (params.containsKey("lineWidth")) {
                Object lw = params.get("lineWidth");
                if (lw instanceof Number) {
                    lineWidth = ((Number) lw).intValue();
                }
            }
            if (params.containsKey("lineStyle")) {
                lineStyle = String.valueOf(params.get("lineStyle"));
            }
            // Rebuilt after all keys so the label matches the final type and period.
            this.name = maType + "(" + period + ")";
        }
        
        @Override
        public Color getColor() { return color; }
        @Override
        public void setColor(Color color) { this.color = color; }
        
        @Override
        public boolean isVisible() { return visible; }
        @Override
        public void setVisible(boolean visible) { this.visible = visible; }
        
        @Override
        public void attach(SimpleChartController chart) {
            // ダイアログで設定
            Dialog<ButtonType> dialog = new Dialog<>();
            // Builds a modal form filled with the current settings; changes reach the fields only
            // when OK is pressed.
            dialog.setTitle("Moving Average Properties");
            dialog.setResizable(true);
            
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20));
            
            // The spinner limits the period to 1 through 500, which keeps the averaging division
            // from using zero.
            Spinner<Integer> periodSpinner = new Spinner<>(1, 500, period);
            grid.add(new Label("Period:"), 0, 0);
            grid.add(periodSpinner, 1, 0);
            
            ComboBox<String> typeCombo = new ComboBox<>();
            typeCombo.getItems().addAll("SMA", "EMA", "SMMA", "LWMA");
            typeCombo.setValue(maType);
            grid.add(new Label("Method:"), 0, 1);
            grid.add(typeCombo, 1, 1);
            
            ComboBox<String> appliedCombo = new ComboBox<>();
            appliedCombo.getItems().addAll("Close", "Open", "High", "Low", "Median", "Typical", "Weighted");
            appliedCombo.setValue(appliedPrice);
            grid.add(new Label("Apply to:"), 0, 2);
            grid.add(appliedCombo, 1, 2);
            
            ColorPicker colorPicker = new ColorPicker(color);
            grid.add(new Label("Color:"), 0, 3);
            grid.add(colorPicker, 1, 3);
            
            ComboBox<Integer> widthCombo = new ComboBox<>();
            widthCombo.getItems().addAll(1, 2, 3, 4, 5);
            widthCombo.setValue(lineWidth);
            grid.add(new Label("Width:"), 0, 4);
            grid.add(widthCombo, 1, 4);
            
            ComboBox<String> styleCombo = new ComboBox<>();
            styleCombo.getItems().addAll("Solid", "Dash", "Dot", "DashDot");
            styleCombo.setValue(lineStyle);
            grid.add(new Label("Style:"), 0, 5);
            grid.add(styleCombo, 1, 5);
            
            dialog.getDialogPane().setContent(grid);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            
            // On OK the fields are copied from the controls, the name is rebuilt, and the values
            // are recalculated before the chart redraws, so the new line appears at once.
            dialog.setResultConverter((Callback<ButtonType, ButtonType>) buttonType -> {
                if (buttonType == ButtonType.OK) {
                    period = periodSpinner.getValue();
                    maType = typeCombo.getValue();
                    appliedPrice = appliedCombo.getValue();
                    color = colorPicker.getValue();
                    lineWidth = widthCombo.getValue();
                    lineStyle = styleCombo.getValue();
                    this.name = maType + "(" + period + ")";
                    // Uses the controller's current candle list, so the result always matches the
                    // data on screen.
                    calculate(chart.candles);
                    chart.redrawAll();
                }
                // Cancel or close leaves every setting unchanged.
                return buttonType;
            });
            
            // Blocks until the dialog closes, so callers see the updated settings when attach
            // returns.
            dialog.showAndWait();
        }
        
        @Override
        public String getLineStyle() { return lineStyle; }
        @Override
        public void setLineStyle(String lineStyle) { this.lineStyle = lineStyle; }
        
        @Override
        public int getLineWidth() { return lineWidth; }
        @Override
        public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }
        
        public int getPeriod() { return period; }
        public String getMaType() { return maType; }
        /**
         * Returns the live list that calculate refills, not a copy.
         */
        public List<Double> getValues() { return values; }
    }

}
