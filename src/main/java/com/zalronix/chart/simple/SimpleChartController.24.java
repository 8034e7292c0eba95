/*
 * Draws the output of script indicators from BSLIndicatorEngine on a JavaFX canvas, and turns
 * built-in indicator values into crosshair text. Each draw asks the engine for the indicator
 * instances keyed by chartId, symbol and the timeframe in minutes. drawBSLIndicatorsBackground
 * paints rectangles before the candles, and drawBSLIndicators paints buffers and the other object
 * types after them. When bslNeedsRecalc is set, drawBSLIndicators copies the candles, runs the
 * engine's calculation on a daemon thread and then queues redrawAll on the FX thread. The current
 * frame renders from whatever results the engine already holds, mapping candle index to x and
 * buffer value to y with indexToScreenX and priceToScreenY over the window set by visibleCandles
 * and scrollOffset.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.BSLIndicatorEngine;
import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.List;
import javafx.scene.canvas.GraphicsContext;

public class SimpleChartController {
    
    // Chart data
    private String symbol = "EURUSD";
    /**
     * getTimeframeMinutes turns this code into the minute count that, with symbol and chartId,
     * selects the engine's indicator instances; "H1" gives 60.
     */
    private String timeframe = "H1"; // Default timeframe: H1
    /**
     * The newest candle is last in this list: with scrollOffset 0 the visible window ends at
     * candles.size(). drawBSLIndicators hands a copy of this list, not the list itself, to the
     * background calculation.
     */
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Passed unchanged as the first key to every engine call, null included. The async task
     * captures it at launch, so changing it later does not affect a calculation that is already
     * running.
     */
    private String chartId = null;
    
    // Chart state
    private int visibleCandles = 200;
    /**
     * visibleCandles and scrollOffset are both counted in candles, with the offset counted back
     * from the newest. With 500 candles, visibleCandles 200 and scrollOffset 50, buffers draw
     * indices 250 to 449. An offset that reaches past the start clamps the window to begin at
     * index 0.
     */
    private int scrollOffset = 0; // For scrolling back in time
    
    // Price info
    private double currentBid = 0.0;
    /**
     * A bid or ask of 0 or below counts as unknown. The calculation then takes the bid from the
     * last candle's close and uses the bid plus 0.0001 as the ask.
     */
    private double currentAsk = 0.0;
    
    // BSL indicator calculation throttling
    private volatile boolean bslCalcRunning = false;
    /**
     * Both flags are volatile because the background thread clears bslCalcRunning while the FX
     * thread reads it. bslNeedsRecalc requests a calculation, and bslCalcRunning keeps at most one
     * in flight from this controller. A request made during a run therefore stays pending until a
     * later draw.
     */
    private volatile boolean bslNeedsRecalc = false;
    
    private static SimpleChartController instance;
    
    /**
     * Get indicator value as string for crosshair display
     */
    public String getIndicatorValueStringAtIndex(Indicator ind, int candleIndex) {
        // Returns null for a null indicator or a negative index. A non-negative index past a
        // series' end, a null entry, an unmatched indicator type or any exception also gives null,
        // so callers only need a null check.
        if (ind == null || candleIndex < 0) return null;
        
        // The instanceof checks pick one branch in this order, and each branch formats only the
        // entry at candleIndex. The surrounding try turns any runtime failure inside a branch into
        // a null return.
        try {
            // MovingAverageIndicator
            if (ind instanceof MovingAverageIndicator) {
                MovingAverageIndicator ma = (MovingAverageIndicator) ind;
                List<Double> values = ma.getValues();
                // Both checks are needed: a series holds null where the indicator has no value,
                // and get with an index past the end would throw.
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return formatIndicatorValue(values.get(candleIndex));
                }
            }
            // BollingerBandsIndicator
            else if (ind instanceof BollingerBandsIndicator) {
                BollingerBandsIndicator bb = (BollingerBandsIndicator) ind;
                // Only the middle band's length is checked; the upper and lower entries are read
                // at the same index. If either of those lists is shorter, the exception is caught
                // below and the whole result becomes null. Present bands are joined as upper /
                // middle / lower, and a null band is skipped without leaving an extra separator.
                if (candleIndex < bb.getMiddleBand().size()) {
                    StringBuilder sb = new StringBuilder();
                    if (bb.getUpperBand().get(candleIndex) != null) {
                        sb.append(formatIndicatorValue(bb.getUpperBand().get(candleIndex)));
                    }
                    if (bb.getMiddleBand().get(candleIndex) != null) {
                        if (sb.length() > 0) sb.append(" / ");
                        sb.append(formatIndicatorValue(bb.getMiddleBand().get(candleIndex)));
                    }
                    if (bb.getLowerBand().get(candleIndex) != null) {
                        if (sb.length() > 0) sb.append(" / ");
                        sb.append(formatIndicatorValue(bb.getLowerBand().get(candleIndex)));
                    }
                    // An empty builder means all three bands were null at this index, which is
                    // reported as null rather than as an empty string.
                    return sb.length() > 0 ? sb.toString() : null;
                }
            }
            // ParabolicSARIndicator
            else if (ind instanceof ParabolicSarIndicator) {
                ParabolicSarIndicator psar = (ParabolicSarIndicator) ind;
                List<Double> values = psar.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return formatIndicatorValue(values.get(candleIndex));
                }
            }
            // IchimokuIndicator
            else if (ind instanceof IchimokuIndicator) {
                IchimokuIndicator ichimoku = (IchimokuIndicator) ind;
                // Only the tenkan and kijun lines are shown, each checked against its own length.
                // Values 1.1023 and 1.1010 give "1.1023 / 1.1010"; with tenkan missing, only the
                // kijun value appears, with no leading separator.
                StringBuilder sb = new StringBuilder();
                List<Double> tenkan = ichimoku.getTenkanSen();
                List<Double> kijun = ichimoku.getKijunSen();
                if (candleIndex < tenkan.size() && tenkan.get(candleIndex) != null) {
                    sb.append(formatIndicatorValue(tenkan.get(candleIndex)));
                }
                if (candleIndex < kijun.size() && kijun.get(candleIndex) != null) {
                    if (sb.length() > 0) sb.append(" / ");
                    sb.append(formatIndicatorValue(kijun.get(candleIndex)));
                }
                return sb.length() > 0 ? sb.toString() : null;
            }
            // RsiIndicator
            else if (ind instanceof RsiIndicator) {
                RsiIndicator rsi = (RsiIndicator) ind;
                List<Double> values = rsi.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    // Oscillator values use fixed precision instead of formatIndicatorValue, so an
                    // RSI of 55.123 prints as "55.12". String.format uses the default locale, so
                    // the decimal separator may be a comma.
                    return String.format("%.2f", values.get(candleIndex));
                }
            }
            // MacdIndicator
            else if (ind instanceof MacdIndicator) {
                MacdIndicator macd = (MacdIndicator) ind;
                List<Double> macdLine = macd.getMacdLine();
                List<Double> signalLine = macd.getSignalLine();
                // The MACD line decides whether anything is returned. Signal and histogram are
                // appended only when present, giving for example "0.00012 / 0.00008 / 0.00004", or
                // just "0.00012" when the signal entry is null.
                if (candleIndex < macdLine.size() && macdLine.get(candleIndex) != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.format("%.5f", macdLine.get(candleIndex)));
                    if (candleIndex < signalLine.size() && signalLine.get(candleIndex) != null) {
                        sb.append(" / ").append(String.format("%.5f", signalLine.get(candleIndex)));
                    }
                    List<Double> hist = macd.getHistogram();
                    if (candleIndex < hist.size() && hist.get(candleIndex) != null) {
                        sb.append(" / ").append(String.format("%.5f", hist.get(candleIndex)));
                    }
                    return sb.toString();
                }
            }
            // StochasticIndicator
            else if (ind instanceof StochasticIndicator) {
                StochasticIndicator stoch = (StochasticIndicator) ind;
                List<Double> k = stoch.getKLine();
                List<Double> d = stoch.getDLine();
                // %K decides whether a result is returned, and a missing %D is shown as a dash,
                // for example "72.50 / -".
                if (candleIndex < k.size() && k.get(candleIndex) != null) {
                    return String.format("%.2f", k.get(candleIndex)) + " / " + 
                           (candleIndex < d.size() && d.get(candleIndex) != null ? String.format("%.2f", d.get(candleIndex)) : "-");
                }
            }
            // CciIndicator
            else if (ind instanceof CciIndicator) {
                CciIndicator cci = (CciIndicator) ind;
                List<Double> values = cci.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.2f", values.get(candleIndex));
                }
            }
            // AtrIndicator
            else if (ind instanceof AtrIndicator) {
                // Price-distance series such as ATR, standard deviation, bears and bulls power and
                // the awesome oscillator use five decimals. Percentage-style oscillators use two,
                // momentum and DeMarker use four, and OBV uses none.
                AtrIndicator atr = (AtrIndicator) ind;
                List<Double> values = atr.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.5f", values.get(candleIndex));
                }
            }
            // AdxIndicator
            else if (ind instanceof AdxIndicator) {
                AdxIndicator adx = (AdxIndicator) ind;
                List<Double> values = adx.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.2f", values.get(candleIndex));
                }
            }
            // WilliamsRIndicator
            else if (ind instanceof WilliamsRIndicator) {
                WilliamsRIndicator wr = (WilliamsRIndicator) ind;
                List<Double> values = wr.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.2f", values.get(candleIndex));
                }
            }
            // MomentumIndicator
            else if (ind instanceof MomentumIndicator) {
                MomentumIndicator mom = (MomentumIndicator) ind;
                List<Double> values = mom.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.4f", values.get(candleIndex));
                }
            }
            // ObvIndicator
            else if (ind instanceof ObvIndicator) {
                ObvIndicator obv = (ObvIndicator) ind;
                List<Double> values = obv.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    // %.0f rounds rather than truncates, so an OBV of 12345.6 prints as "12346".
                    return String.format("%.0f", values.get(candleIndex));
                }
            }
            // StdDevIndicator
            else if (ind instanceof StdDevIndicator) {
                StdDevIndicator std = (StdDevIndicator) ind;
                List<Double> values = std.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.5f", values.get(candleIndex));
                }
            }
            // BearsPowerIndicator
            else if (ind instanceof BearsPowerIndicator) {
                BearsPowerIndicator bears = (BearsPowerIndicator) ind;
                List<Double> values = bears.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.5f", values.get(candleIndex));
                }
            }
            // BullsPowerIndicator
            else if (ind instanceof BullsPowerIndicator) {
                BullsPowerIndicator bulls = (BullsPowerIndicator) ind;
                List<Double> values = bulls.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.5f", values.get(candleIndex));
                }
            }
            // DeMarkerIndicator
            else if (ind instanceof DeMarkerIndicator) {
                DeMarkerIndicator dem = (DeMarkerIndicator) ind;
                List<Double> values = dem.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.4f", values.get(candleIndex));
                }
            }
            // ForceIndexIndicator
            else if (ind instanceof ForceIndexIndicator) {
                ForceIndexIndicator fi = (ForceIndexIndicator) ind;
                List<Double> values = fi.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.2f", values.get(candleIndex));
                }
            }
            // MfiIndicator
            else if (ind instanceof MfiIndicator) {
                MfiIndicator mfi = (MfiIndicator) ind;
                List<Double> values = mfi.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.2f", values.get(candleIndex));
                }
            }
            // AwesomeOscillatorIndicator
            else if (ind instanceof AwesomeOscillatorIndicator) {
                AwesomeOscillatorIndicator ao = (AwesomeOscillatorIndicator) ind;
                List<Double> values = ao.getValues();
                if (candleIndex < values.size() && values.get(candleIndex) != null) {
                    return String.format("%.5f", values.get(candleIndex));
                }
            }
            // EnvelopesIndicator
            else if (ind instanceof EnvelopesIndicator) {
                EnvelopesIndicator env = (EnvelopesIndicator) ind;
                // Only the upper band's length is checked before the lower band is read at the
                // same index, so a shorter lower band ends in the catch and a null result. The
                // text is upper / lower, with null entries left out.
                if (candleIndex < env.getUpperBand().size()) {
                    StringBuilder sb = new StringBuilder();
                    if (env.getUpperBand().get(candleIndex) != null) {
                        sb.append(formatIndicatorValue(env.getUpperBand().get(candleIndex)));
                    }
                    if (env.getLowerBand().get(candleIndex) != null) {
                        if (sb.length() > 0) sb.append(" / ");
                        sb.append(formatIndicatorValue(env.getLowerBand().get(candleIndex)));
                    }
                    return sb.length() > 0 ? sb.toString() : null;
                }
            }
        } catch (Exception ex) {
            // Ignore - return null
        }
        
        // Reached when no branch matched, when an index or null check failed, or after a swallowed
        // exception.
        return null;
    }
    
    /**
     * Helper: Format indicator value based on magnitude
     */
    private String formatIndicatorValue(double value) {
        // Decimal places shrink as magnitude grows: 1234.5678 gives "1234.57", 123.4567 gives
        // "123.457", 1.23456 gives "1.2346" and 0.5 gives "0.50000". The tiers compare the
        // absolute value, so -150 gets three decimals like 150, and exactly 1000 falls in the
        // two-decimal tier.
        if (Math.abs(value) >= 1000) {
            return String.format("%.2f", value);
        } else if (Math.abs(value) >= 100) {
            return String.format("%.3f", value);
        } else if (Math.abs(value) >= 1) {
            return String.format("%.4f", value);
        } else {
            return String.format("%.5f", value);
        }
    }
    
    /**
     * Draw ONLY background BSL objects (RECTANGLE) - called BEFORE candles
     */
    private void drawBSLIndicatorsBackground(GraphicsContext gc, double canvasWidth, double canvasHeight) {
        try {
            // Uses the same lookup key as drawBSLIndicators, so the background and foreground
            // passes see the same instance list for this chart.
            BSLIndicatorEngine bslEngine = BSLIndicatorEngine.getInstance();
            int timeframeMinutes = getTimeframeMinutes(timeframe);
            List<BSLIndicatorEngine.IndicatorInstance> bslIndicators = 
                bslEngine.getIndicators(chartId, symbol, timeframeMinutes);
            
            // A null or empty list means no script indicator is attached for this key, so nothing
            // is painted.
            if (bslIndicators == null || bslIndicators.isEmpty()) {
                return;
            }
            
            // Draw RECTANGLE objects first (background - behind candles)
            for (BSLIndicatorEngine.IndicatorInstance bslInst : bslIndicators) {
                if (bslInst.chartObjects != null && !bslInst.chartObjects.isEmpty()) {
                    for (BSLIndicatorEngine.ChartObjectResult obj : bslInst.chartObjects) {
                        // Only RECTANGLE objects are drawn here, before the candles, so candle
                        // bodies paint over them. drawBSLIndicators skips this type, so each
                        // rectangle is drawn once per frame.
                        if (obj != null && "RECTANGLE".equals(obj.type)) {
                            javafx.scene.paint.Color color = javafx.scene.paint.Color.WHITE;
                            // A null, empty or unparseable color leaves the rectangle white.
                            // Color.web throws on bad input, and the inner catch absorbs that so
                            // one bad color does not stop the loop.
                            if (obj.color != null && !obj.color.isEmpty()) {
                                try {
                                    color = javafx.scene.paint.Color.web(obj.color);
                                } catch (Exception e) {
                                    // Use default
                                }
                            }
                            drawBSLRectangle(gc, obj, color);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure abandons the remaining rectangles for this frame but is only
            // logged, so the rest of the frame still draws.
            System.err.println("⚠️ Error in drawBSLIndicatorsBackground: " + e.getMessage());
        }
    }
    
    /**
     * Draw FOREGROUND BSL indicators (buffers, lines, text) - called AFTER candles
     */
    private void drawBSLIndicators(GraphicsContext gc) {
        try {
            BSLIndicatorEngine bslEngine = BSLIndicatorEngine.getInstance();
            int timeframeMinutes = getTimeframeMinutes(timeframe);
            List<BSLIndicatorEngine.IndicatorInstance> bslIndicators = 
                bslEngine.getIndicators(chartId, symbol, timeframeMinutes);
            
            // Returning here also skips launching a calculation, so a pending bslNeedsRecalc stays
            // set until the engine reports indicators for this key.
            if (bslIndicators == null || bslIndicators.isEmpty()) {
                return;
            }
            
            // Async recalculation on background thread
            // This keeps the UI responsive while indicators are calculated
            if (bslNeedsRecalc && !bslCalcRunning && candles != null && !candles.isEmpty()) {
                bslNeedsRecalc = false;
                bslCalcRunning = true;
                
                final String calcSymbol = symbol;
                final int calcTfMinutes = timeframeMinutes;
                // The candle list is copied so the worker uses a fixed snapshot while this list
                // may change for later frames. Symbol, timeframe and chartId are captured into
                // finals for the same reason.
                final List<OhlcData> calcCandles = new ArrayList<>(candles);
                
                // Get current bid/ask for calculation
                final double calcBid = currentBid > 0 ? currentBid : 
                    (candles.isEmpty() ? 0 : candles.get(candles.size()-1).getClose());
                // With no live quote and a last close of 1.1000, the bid is 1.1000 and the ask is
                // 1.1001. Candles are known to be non-empty at this point, so the zero branch only
                // guards.
                final double calcAsk = currentAsk > 0 ? currentAsk : calcBid + 0.0001;
                // Capture chartId for the async task
                final String captureChartId = this.chartId;
                
                // Mark indicators as needing update before the async calculation
                bslEngine.forceRecalculate(captureChartId, calcSymbol, calcTfMinutes);
                
                // forceRecalculate runs on the drawing thread before the worker starts, so the
                // engine has the key marked before calculateIndicators receives the snapshot with
                // this bid and ask.
                Thread bslCalcThread = new Thread(() -> {
                    try {
                        bslEngine.calculateIndicators(captureChartId, calcSymbol, calcTfMinutes, calcCandles, calcBid, calcAsk);
                    } catch (Exception e) {
                        System.err.println("⚠️ BSL background calc error: " + e.getMessage());
                    } finally {
                        // Clearing the flag in finally means a failed calculation cannot leave
                        // bslCalcRunning stuck true and block every later recalculation.
                        bslCalcRunning = false;
                        // Trigger redraw on FX thread to show updated data
                        javafx.application.Platform.runLater(() -> {
                            // redrawAll is queued with Platform.runLater because canvas drawing
                            // belongs on the FX thread. That repaint shows the new results, and if
                            // bslNeedsRecalc was set again meanwhile, the draw starts the next
                            // run.
                            try { redrawAll(); } catch (Exception ignored) {}
                        });
                    }
                }, "BSL-Calc-" + calcSymbol);
                // As a daemon thread, a calculation still running does not keep the JVM alive when
                // the application exits.
                bslCalcThread.setDaemon(true);
                bslCalcThread.start();
            }
            
            // Render from cached buffer data (calculated by background thread)
            for (BSLIndicatorEngine.IndicatorInstance bslInst : bslIndicators) {
                // Buffers and objects are drawn from the engine's stored results; until the worker
                // finishes, these are the results of the previous calculation.
                drawBSLBuffers(gc, bslInst);
                
                    // Draw chart objects: TREND lines, HLINE, VLINE, TEXT, LABEL
                    if (bslInst.chartObjects != null && !bslInst.chartObjects.isEmpty()) {
                        for (BSLIndicatorEngine.ChartObjectResult obj : bslInst.chartObjects) {
                            // RECTANGLE drawn in background (drawBSLIndicatorsBackground)
                            if (obj == null || "RECTANGLE".equals(obj.type)) continue;
                            
                            // Stroke color and width are set here for all the object helpers, and
                            // a width of 0 or less becomes 1. A null type makes the string switch
                            // throw, which skips that object through the catch; unknown types draw
                            // nothing.
                            try {
                                javafx.scene.paint.Color color = javafx.scene.paint.Color.WHITE;
                                if (obj.color != null && !obj.color.isEmpty()) {
                                    try {
                                        color = javafx.scene.paint.Color.web(obj.color);
                                    } catch (Exception e) {
                                        // Use default white
                                    }
                                }
                                
                                gc.setStroke(color);
                                gc.setLineWidth(obj.width > 0 ? obj.width : 1);
                                
                                switch (obj.type) {
                                    case "HLINE":
                                        drawBSLHLine(gc, obj, color);
                                        break;
                                    case "VLINE":
                                        drawBSLVLine(gc, obj, color);
                                        break;
                                    case "TREND":
                                        drawBSLTrendLine(gc, obj, color);
                                        break;
                                    case "TEXT":
                                        drawBSLText(gc, obj, color);
                                        break;
                                    case "LABEL":
                                        drawBSLLabel(gc, obj, color);
                                        break;
                                }
                            } catch (Exception e) {
                                // Ignore individual object errors
                            }
                    }
                }
            }               
        } catch (Exception e) {
            // Unlike the background pass, this path also prints the stack trace.
            System.err.println("⚠️ Error in drawBSLIndicators: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Get timeframe in minutes
     */
    private int getTimeframeMinutes(String timeframe) {
        // Null gives 1. The input is trimmed and upper-cased, so " m15 " becomes "M15" and parses
        // to 15.
        if (timeframe == null) return 1;
        timeframe = timeframe.trim().toUpperCase();
        
        // The monthly codes are matched before the generic M-prefix parse; otherwise "MN1" would
        // reach the M branch and fail to parse.
        switch (timeframe) {
            case "MN1":
            case "MN":
                return 43200; // MONTH
            case "W1":
                return 10080; // WEEK
            case "D1":
                return 1440; // DAY
            default:
                // Try to parse MX or HX
                if (timeframe.startsWith("M") && timeframe.length() > 1) {
                    try {
                        return Integer.parseInt(timeframe.substring(1));
                    } catch (NumberFormatException e) {
                        return 1;
                    }
                }
                // H followed by digits is hours times 60, so "H4" is 240, and an unparseable
                // suffix gives 60. A lone "M" or "H", or any other string, gives 1.
                if (timeframe.startsWith("H") && timeframe.length() > 1) {
                    try {
                        return Integer.parseInt(timeframe.substring(1)) * 60;
                    } catch (NumberFormatException e) {
                        return 60;
                    }
                }
                return 1;
        }
    }
    
    /**
     * Draw BSL indicator buffers (lines) using actual BSL buffer data
     */
    private void drawBSLBuffers(GraphicsContext gc, BSLIndicatorEngine.IndicatorInstance bslInst) {
        // Nothing is drawn without buffers or candles, since every buffer index is drawn against
        // the candle window.
        if (bslInst == null || bslInst.buffers == null || bslInst.buffers.isEmpty()) {
            return;
        }
        
        if (candles == null || candles.isEmpty()) {
            return;
        }
        
        // EMPTY_VALUE constant - buffer values at EMPTY_VALUE should be skipped (don't draw)
        final double EMPTY_VALUE = Integer.MAX_VALUE; // 2147483647 - MQL4 empty value
        // Buffers whose drawType equals DRAW_NONE are skipped entirely.
        final int DRAW_NONE = 12;
        
        // Colors for different buffers
        javafx.scene.paint.Color[] defaultColors = {
            javafx.scene.paint.Color.BLACK,
            javafx.scene.paint.Color.LIMEGREEN,
            javafx.scene.paint.Color.RED,
            javafx.scene.paint.Color.BLUE,
            javafx.scene.paint.Color.ORANGE,
            javafx.scene.paint.Color.PURPLE
        };
        
        // Get buffer metadata from runtime
        int[] bufferColors = null;
        int[] bufferWidths = null;
        int[] bufferStyles = null;
        final int STYLE_SOLID = 0;
        final int STYLE_DASH = 1;
        final int STYLE_DOT = 2;
        final int STYLE_DASHDOT = 3;
        final int STYLE_DASHDOTDOT = 4;
        
        // Colors, widths and styles come from the runtime when one is attached and are indexed by
        // buffer.index. Each array is checked against that index before use, so a shorter array
        // falls back to defaults for the remaining buffers.
        if (bslInst.runtime != null) {
            bufferColors = bslInst.runtime.getBufferColors();
            bufferWidths = bslInst.runtime.getBufferWidths();
            bufferStyles = bslInst.runtime.getBufferStyles();
        }
        
        for (BSLIndicatorEngine.BufferResult buffer : bslInst.buffers) {
            if (buffer == null || buffer.values == null || buffer.values.length == 0) {
                continue;
            }
            
            // Check DRAW_NONE - skip buffers that shouldn't be drawn
            if (buffer.drawType == DRAW_NONE) {
                continue;
            }
            
            // Use buffer color if available, otherwise default
            javafx.scene.paint.Color color;
            if (bufferColors != null && buffer.index < bufferColors.length) {
                // The int is read as 0xRRGGBB and higher bits are dropped: 0xFF8000 gives r 255, g
                // 128 and b 0.
                int colorRgb = bufferColors[buffer.index];
                // Convert RGB int to JavaFX Color
                int r = (colorRgb >> 16) & 0xFF;
                int g = (colorRgb >> 8) & 0xFF;
                int b = colorRgb & 0xFF;
                color = javafx.scene.paint.Color.rgb(r, g, b);
            } else {
                // Without a runtime color, the palette cycles by buffer index, so index 7 gets
                // LIMEGREEN.
                color = defaultColors[buffer.index % defaultColors.length];
            }
            
            // Determine line width
            double lineWidth = buffer.width > 0 ? buffer.width : 1.5;
            // A positive runtime width wins, then a positive buffer.width, then 1.5. A buffer with
            // width 0 and runtime width 3 draws at 3.
            if (bufferWidths != null && buffer.index < bufferWidths.length && bufferWidths[buffer.index] > 0) {
                lineWidth = bufferWidths[buffer.index];
            }
            
            // Set drawing properties
            gc.setStroke(color);
            gc.setFill(color);
            gc.setLineWidth(lineWidth);
            
            // Get draw style
            int style = STYLE_SOLID;
            // Missing style data means solid, and style values outside 1 to 4 also reach the
            // default branch and clear the dashes.
            if (bufferStyles != null && buffer.index < bufferStyles.length) {
                style = bufferStyles[buffer.index];
            }
            
            // Apply dash pattern
            switch (style) {
                case STYLE_DASH:
                    // Dash arrays alternate drawn and blank lengths: DASH is 10 on and 5 off, and
                    // the dot styles insert 2-long dots between 3-long gaps.
                    gc.setLineDashes(10, 5);
                    break;
                case STYLE_DOT:
                    gc.setLineDashes(2, 3);
                    break;
                case STYLE_DASHDOT:
                    gc.setLineDashes(10, 3, 2, 3);
                    break;
                case STYLE_DASHDOTDOT:
                    gc.setLineDashes(10, 3, 2, 3, 2, 3);
                    break;
                default:
                    gc.setLineDashes(null); // Solid line
                    break;
            }
            
            // Calculate visible range
            int startIdx = Math.max(0, candles.size() - visibleCandles - scrollOffset);
            // The loops below also stop at the buffer's own length, so a buffer shorter than the
            // candle list simply ends early inside the window.
            int endIdx = Math.min(candles.size(), startIdx + visibleCandles);
            
            // Check draw type - DRAW_ARROW (3) vs DRAW_HISTOGRAM (2), anything else is drawn as a line
            final int DRAW_ARROW = 3;
            final int DRAW_HISTOGRAM = 2;
            
            if (buffer.drawType == DRAW_ARROW) {
                // Draw as ARROW markers
                int arrowPoints = 0;
                int arrowCode = buffer.arrowCode;
                
                double arrowSize = 10; // Base size
                double xSize = 5; // For X-shaped arrows
                
                // Markers skip NaN, 0 and anything at or beyond plus or minus EMPTY_VALUE, so a
                // value of exactly 0 can never be marked.
                for (int i = startIdx; i < endIdx && i < buffer.values.length; i++) {
                    double value = buffer.values[i];
                    
                    // Skip EMPTY_VALUE markers
                    if (Double.isNaN(value) || value == 0 || value >= EMPTY_VALUE || value <= -EMPTY_VALUE) {
                        continue;
                    }
                    
                    double x = indexToScreenX(i);
                    double y = priceToScreenY(value);
                    
                    // Set fill color for arrow
                    gc.setFill(color);
                    gc.setStroke(color);
                    // Fill, stroke and a fixed width of 2 are set for every marker, so the
                    // buffer's computed line width does not apply to arrows.
                    gc.setLineWidth(2);
                    
                    // Draw arrow based on Wingdings code:
                    // 233, 333 = up arrow; 234, 334 = down arrow; 251, 253 = cross
                    // 225-240 = up for odd codes, down for even codes; anything else = cross
                    switch (arrowCode) {
                        case 233: // ↑ Up arrow
                            drawUpArrow(gc, x, y, arrowSize);
                            break;
                        case 234: // ↓ Down arrow  
                            drawDownArrow(gc, x, y, arrowSize);
                            break;
                        case 251: // ✕ Small X
                        case 253: // ✓ Checkmark
                            drawCross(gc, x, y, xSize);
                            break;
                        case 333:
                            drawUpArrow(gc, x, y, arrowSize);
                            break;
                        case 334:
                            drawDownArrow(gc, x, y, arrowSize);
                            break;
                        default:
                            // 233 and 234 never reach this branch because their own cases match
                            // first. Within 225 to 240, odd codes point up and even codes down, so
                            // 225 is up and 226 is down; every other code becomes a cross of size
                            // xSize.
                            if (arrowCode >= 225 && arrowCode <= 240) {
                                // Wingdings range - alternate up/down
                                if (arrowCode % 2 == 1) {
                                    drawUpArrow(gc, x, y, arrowSize);
                                } else {
                                    drawDownArrow(gc, x, y, arrowSize);
                                }
                            } else {
                                // Small X for unknown codes
                                drawCross(gc, x, y, xSize);
                            }
                            break;
                    }
                    
                    arrowPoints++;
                }
            } else if (buffer.drawType == DRAW_HISTOGRAM) {
                // Draw as HISTOGRAM bars
                for (int i = startIdx; i < endIdx && i < buffer.values.length; i++) {
                    // Histogram bars skip NaN, 0 and values at or above EMPTY_VALUE; negative
                    // values draw as bars below the zero level.
                    double value = buffer.values[i];
                    
                    // Skip EMPTY_VALUE markers
                    if (Double.isNaN(value) || value == 0 || value >= EMPTY_VALUE) {
                        continue;
                    }
                    
                    // Calculate X position (center of candle)
                    double x = indexToScreenX(i);
                    double y = priceToScreenY(value);
                    
                    // Draw histogram bar from zero level up/down
                    // Zero line is at y=0 price
                    double zeroY = priceToScreenY(0);
                    
                    // Use wider bar for visibility
                    double barWidth = buffer.width > 0 ? buffer.width : 2;
                    // Each bar is a vertical stroke from the screen y of price 0 to the value's y,
                    // with thickness buffer.width or 2. This replaces the width chosen above for
                    // this buffer.
                    gc.setLineWidth(barWidth);
                    gc.strokeLine(x, zeroY, x, y);
                }
            } else {
                // Draw as LINE (default)
                gc.beginPath();
                // The path is stroked and restarted at every gap, so the line never bridges
                // missing values. For values 1.10, EMPTY_VALUE, 1.20 and 1.30, the first point
                // ends up as a lone path, and a separate segment joins indices 2 and 3.
                boolean started = false;
                
                for (int i = startIdx; i < endIdx && i < buffer.values.length; i++) {
                    double value = buffer.values[i];
                    
                    // Skip EMPTY_VALUE markers (MQL4: EMPTY_VALUE is 2147483647)
                    // Also skip NaN, zero values which indicate no data
                    if (Double.isNaN(value) || value == 0 || value >= EMPTY_VALUE || value <= -EMPTY_VALUE) {
                        // Break the line - don't connect across gaps
                        if (started) {
                            gc.stroke();
                            gc.beginPath();
                            started = false;
                        }
                        continue;
                    }
                    
                    // Calculate X position (center of candle)
                    double x = indexToScreenX(i);
                    double y = priceToScreenY(value);
                    
                    if (!started) {
                        gc.moveTo(x, y);
                        started = true;
                    } else {
                        gc.lineTo(x, y);
                    }
                }
                
                // Strokes the last open segment; a buffer with no drawable value in the window
                // draws nothing.
                if (started) {
                    gc.stroke();
                }
            }
            
            // Reset line dashes for next buffer
            gc.setLineDashes(null);
        }
    }
    
    /**
     * Draw BSL chart objects (TEXT, LABEL, HLINE, VLINE, RECTANGLE)
     */
    private void drawBSLChartObjects(GraphicsContext gc, BSLIndicatorEngine.IndicatorInstance bslInst) {
        // Draws every object type, rectangles included, in one pass in list order, without the
        // background and foreground split. Invalid colors and per-object failures are logged with
        // the object's color or name instead of being dropped silently.
        if (bslInst == null || bslInst.chartObjects == null || bslInst.chartObjects.isEmpty()) {
            return;
        }
        
        for (BSLIndicatorEngine.ChartObjectResult obj : bslInst.chartObjects) {
            if (obj == null) continue;
            
            try {
                // Parse color - use white as default
                javafx.scene.paint.Color color = javafx.scene.paint.Color.WHITE;
                if (obj.color != null && !obj.color.isEmpty()) {
                    try {
                        color = javafx.scene.paint.Color.web(obj.color);
                    } catch (Exception e) {
                        System.err.println("      ⚠️ Invalid color: " + obj.color);
                    }
                }
                
                // Always set stroke (white default if parsing failed)
                gc.setStroke(color);
                // Stroke and width are applied before the switch, so each type helper starts from
                // the object's color and a width of at least 1.
                gc.setLineWidth(obj.width > 0 ? obj.width : 1);
                
                switch (obj.type) {
                    case "RECTANGLE":
                        drawBSLRectangle(gc, obj, color);
                        break;
                    case "HLINE":
                        drawBSLHLine(gc, obj, color);
                        break;
                    case "VLINE":
                        drawBSLVLine(gc, obj, color);
                        break;
                    case "TREND":
                        drawBSLTrendLine(gc, obj, color);
                        break;
                    case "TEXT":
                        drawBSLText(gc, obj, color);
                        break;
                    case "LABEL":
                        drawBSLLabel(gc, obj, color);
                        break;
                }
            } catch (Exception e) {
                System.err.println("      ⚠️ Error drawing object " + obj.name + ": " + e.getMessage());
            }
        }
    }
    
   
}
