/*
 * Draws BSL script chart objects (boxes, lines, text and corner labels) and stacked oscillator
 * sub-windows onto a JavaFX canvas, and manages the chart's candle window, indicator list and
 * indicator export. Drawing maps each object's time to a candle index with getIndexForTime, then
 * to screen coordinates through indexToScreenX and priceToScreenY, and clips against the chart
 * width. The candles list, visibleCandles and scrollOffset together decide which candles are on
 * screen. activeIndicators is shared by recalculation, the toolbar add methods and JSON export,
 * which also pulls BSL indicators from BSLIndicatorEngine for this chartId, symbol and timeframe.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.BSLIndicatorEngine;
import com.zalronix.chart.data.OhlcData;
import java.time.LocalDateTime;
import java.util.ArrayList;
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
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class SimpleChartController {

    @FXML private AnchorPane chartPane;
    @FXML private Canvas mainCanvas;

    private String symbol = "EURUSD";
    /**
     * Bars in list order. Every index used here, whether visible range, time lookup or indicator
     * input, refers to positions in this list.
     */
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Stays null unless assigned elsewhere, and is passed as it stands to
     * BSLIndicatorEngine.getIndicators during export.
     */
    private String chartId = null; // Unique chart identifier
    private int visibleCandles = 200;
    /**
     * Number of candles the view is shifted back from the newest bar. At 0 the last visibleCandles
     * bars are shown.
     */
    private int scrollOffset = 0;
    
    private final List<Indicator> activeIndicators = new ArrayList<>();
    private final List<OscillatorWindow> oscillatorWindows = new ArrayList<>();
    private static SimpleChartController instance;

    // --- BSL Objects ---
    private void drawBSLRectangle(GraphicsContext ctx, BSLIndicatorEngine.ChartObjectResult obj, Color color) {
        if (obj.time1 == null || obj.time2 == null)
            return;

        // Times before the first candle resolve to index 0 and times after the last resolve to the
        // last index, so a box edge outside the data is pinned to the nearest end.
        int idx1 = getIndexForTime(obj.time1);
        int idx2 = getIndexForTime(obj.time2);

        double x1 = indexToScreenX(idx1);
        double x2 = indexToScreenX(idx2);
        double y1 = priceToScreenY(obj.price1);
        double y2 = priceToScreenY(obj.price2);

        // The two corners may come in any order. min and abs normalise them so fillRect always
        // gets a non-negative width and height.
        double left = Math.min(x1, x2);
        double top = Math.min(y1, y2);
        double width = Math.abs(x2 - x1);
        double height = Math.abs(y2 - y1);

        // Get effective chart width (excluding price axis)
        double chartWidth = getEffectiveChartWidth(mainCanvas != null ? mainCanvas.getWidth() : chartPane.getWidth());

        // Check visibility bounds
        if (left + width < 0 || left > chartWidth)
            return;
        // A box narrower than one pixel, for example both times resolving to the same candle, is
        // not drawn at all.
        if (width < 1)
            return;

        // Clamp to chart bounds
        if (left + width > chartWidth) {
            width = chartWidth - left;
        }
        // Left clipping shrinks the width by the part that lies off screen. For example, with
        // chartWidth 800, left -50 and width 200, the box becomes left 0 and width 150. Right
        // clipping first turns left 700 and width 200 into width 100.
        if (left < 0) {
            width += left;
            left = 0;
        }
        if (width < 1)
            return;

        // Fill (transparent)
        ctx.setFill(color.deriveColor(0, 1, 1, 0.3));
        ctx.fillRect(left, top, width, height);

        // Border
        ctx.setStroke(color.deriveColor(0, 1, 1, 0.7));
        ctx.setLineWidth(1);
        ctx.strokeRect(left, top, width, height);

        // Draw session high/low labels
        if (obj.price1 > 0 && obj.price2 > 0 && height > 25) {
            double sessionHigh = Math.max(obj.price1, obj.price2);
            double sessionLow = Math.min(obj.price1, obj.price2);

            String highLabel = formatSessionPrice(sessionHigh);
            String lowLabel = formatSessionPrice(sessionLow);

            ctx.setFont(Font.font("Arial", FontWeight.BOLD, 11));

            // Position at right edge of session box
            Text textNode = new Text(highLabel);
            textNode.setFont(ctx.getFont());
            double labelWidth = textNode.getLayoutBounds().getWidth();
            double labelHeight = textNode.getLayoutBounds().getHeight();
            // Right-aligns the label 5 px inside the box's clipped right edge. The same labelX is
            // shared by the high and low labels.
            double labelX = left + width - labelWidth - 5;

            // Check if label fits in chart area
            if (labelX + labelWidth > chartWidth) {
                labelX = chartWidth - labelWidth - 5;
            }

            double highY = priceToScreenY(sessionHigh);
            double lowY = priceToScreenY(sessionLow);

            // High label (below the high line, green) - shadow + text
            ctx.setFill(Color.BLACK);
            // fillText takes y as the text baseline. Adding labelHeight plus 2 puts the high label
            // just below the top edge, inside the box. Each label is drawn first in black, 1 px
            // down and right, as a shadow.
            ctx.fillText(highLabel, labelX + 1, highY + labelHeight + 2 + 1);
            ctx.setFill(Color.web("#00AA00"));
            ctx.fillText(highLabel, labelX, highY + labelHeight + 2);

            // Low label (above the low line, red) - shadow + text
            ctx.setFill(Color.BLACK);
            // The low label's baseline is 4 px above the low edge, which also keeps it inside the
            // box.
            ctx.fillText(lowLabel, labelX + 1, lowY - 4 + 1);
            ctx.setFill(Color.web("#CC0000"));
            ctx.fillText(lowLabel, labelX, lowY - 4);
        }
    }

    /**
     * Format session prices with 2, 3 or 5 decimal places depending on magnitude
     */
    private String formatSessionPrice(double price) {
        // For example, 150.123 becomes "150.12", 15.1234 becomes "15.123" and 1.08345 becomes
        // "1.08345". String.format uses the default locale, so the decimal separator can be a
        // comma.
        if (price >= 100)
            return String.format("%.2f", price);
        else if (price >= 10)
            return String.format("%.3f", price);
        else
            return String.format("%.5f", price);
    }

    private void drawBSLHLine(GraphicsContext ctx, BSLIndicatorEngine.ChartObjectResult obj, Color color) {
        // Spans the full canvas width, including any price-axis area. The line uses the stroke
        // paint and width the context currently holds, because the color argument is not applied
        // here.
        double y = priceToScreenY(obj.price1);
        ctx.strokeLine(0, y, mainCanvas.getWidth(), y);
    }

    private void drawBSLVLine(GraphicsContext ctx, BSLIndicatorEngine.ChartObjectResult obj, Color color) {
        if (obj.time1 == null)
            return;
        int idx = getIndexForTime(obj.time1);
        // Like the horizontal line, this uses the context's current stroke and runs the full
        // canvas height.
        double x = indexToScreenX(idx);
        ctx.strokeLine(x, 0, x, mainCanvas.getHeight());
    }

    private void drawBSLTrendLine(GraphicsContext ctx, BSLIndicatorEngine.ChartObjectResult obj, Color color) {
        if (obj.time1 == null || obj.time2 == null)
            return;

        int idx1 = getIndexForTime(obj.time1);
        int idx2 = getIndexForTime(obj.time2);

        // The endpoints are not clipped, so a segment may run past the chart area or be drawn
        // entirely off screen.
        double x1 = indexToScreenX(idx1);
        double x2 = indexToScreenX(idx2);
        double y1 = priceToScreenY(obj.price1);
        double y2 = priceToScreenY(obj.price2);

        ctx.strokeLine(x1, y1, x2, y2);
    }

    private void drawBSLText(GraphicsContext ctx, BSLIndicatorEngine.ChartObjectResult obj, Color color) {
        if (obj.text == null || obj.text.isEmpty())
            return;
        if (obj.time1 == null)
            return;

        int idx = getIndexForTime(obj.time1);
        double x = indexToScreenX(idx);
        // The price gives the baseline of the text, so the text sits just above that price level.
        double y = priceToScreenY(obj.price1);

        // Use font from object or default
        int fontSize = obj.fontSize > 0 ? obj.fontSize : 10;
        if (fontSize < 9)
            fontSize = 9; // Minimum readable
        ctx.setFont(Font.font(obj.fontName != null && !obj.fontName.isEmpty() ? obj.fontName : "Arial",
                FontWeight.NORMAL, fontSize));

        // Shadow for readability
        ctx.setFill(Color.color(0, 0, 0, 0.4));
        ctx.fillText(obj.text, x + 1, y + 1);

        // Text
        ctx.setFill(color);
        ctx.fillText(obj.text, x, y);
    }

    /**
     * Draw a label at a fixed corner position
     */
    private void drawBSLLabel(GraphicsContext ctx, BSLIndicatorEngine.ChartObjectResult obj, Color color) {
        if (obj.text == null || obj.text.isEmpty())
            return;

        // Determine canvas size
        double canvasWidth = mainCanvas != null ? mainCanvas.getWidth() : chartPane.getWidth();
        double canvasHeight = mainCanvas != null ? mainCanvas.getHeight() : chartPane.getHeight();

        // Set font from object
        int fontSize = obj.fontSize > 0 ? obj.fontSize : 10;
        ctx.setFont(Font.font(obj.fontName != null && !obj.fontName.isEmpty() ? obj.fontName : "Arial",
                FontWeight.BOLD, fontSize));

        // Calculate text dimensions
        Text textNode = new Text(obj.text);
        textNode.setFont(ctx.getFont());
        double textWidth = textNode.getLayoutBounds().getWidth();
        double textHeight = textNode.getLayoutBounds().getHeight();

        // Position based on corner
        // 0=topLeft, 1=topRight, 2=bottomLeft, 3=bottomRight
        double x, y;
        // Distances are measured inward from the chosen corner, in pixels.
        int xDist = obj.xDistance;
        int yDist = obj.yDistance;

        switch (obj.corner) {
            case 1: // topRight
                // The right corners subtract the text width, so the text ends xDist from the right
                // edge. For example, with width 800, xDist 10 and textWidth 60, x is 730.
                x = canvasWidth - xDist - textWidth;
                // fillText's y is the baseline, so the top corners add the text height to keep the
                // whole text yDist below the top edge. The bottom corners use canvasHeight minus
                // yDist directly as the baseline.
                y = yDist + textHeight;
                break;
            case 2: // bottomLeft
                x = xDist;
                y = canvasHeight - yDist;
                break;
            case 3: // bottomRight
                x = canvasWidth - xDist - textWidth;
                y = canvasHeight - yDist;
                break;
            // Any corner value other than 1, 2 or 3 is treated as top-left.
            default: // topLeft
                x = xDist;
                y = yDist + textHeight;
                break;
        }

        // Shadow for readability
        ctx.setFill(Color.color(0, 0, 0, 0.5));
        ctx.fillText(obj.text, x + 1, y + 1);

        // Text
        ctx.setFill(color);
        ctx.fillText(obj.text, x, y);
    }

    /**
     * Get the candle index for a given timestamp
     */
    private int getIndexForTime(LocalDateTime time) {
        // An empty or null candle list gives 0, which callers still pass to indexToScreenX.
        if (time == null || candles == null || candles.isEmpty())
            return 0;

        // Returns the first candle, in list order, whose time is not before the requested time.
        // With bars at 10:00, 10:05 and 10:10, a time of 10:03 gives index 1 and 10:20 gives 2.
        // This means the nearest later bar only when candles are sorted by ascending time. Candles
        // with a null time are skipped.
        for (int i = 0; i < candles.size(); i++) {
            OhlcData c = candles.get(i);
            if (c.getTime() != null && !c.getTime().isBefore(time)) {
                return i;
            }
        }
        return candles.size() - 1;
    }

    // --- Oscillator Windows ---
    private void drawOscillatorWindows(GraphicsContext ctx, double startY) {
        // Visible windows are stacked downward from startY. Hidden windows are skipped and take no
        // vertical space.
        if (ctx == null || oscillatorWindows.isEmpty())
            return;

        double chartWidth = mainCanvas.getWidth();
        double currentY = startY;

        for (OscillatorWindow window : oscillatorWindows) {
            if (window.isVisible()) {
                double windowHeight = window.getHeight();

                // Update indicator bounds for correct scaling
                for (Indicator indicator : window.getIndicators()) {
                    if (indicator instanceof RsiIndicator) {
                        ((RsiIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof MacdIndicator) {
                        ((MacdIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof StochasticIndicator) {
                        ((StochasticIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof CciIndicator) {
                        ((CciIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof AtrIndicator) {
                        ((AtrIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof AdxIndicator) {
                        ((AdxIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof WilliamsRIndicator) {
                        ((WilliamsRIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof MomentumIndicator) {
                        ((MomentumIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof ObvIndicator) {
                        ((ObvIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof StdDevIndicator) {
                        ((StdDevIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof BearsPowerIndicator) {
                        ((BearsPowerIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof BullsPowerIndicator) {
                        ((BullsPowerIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof DeMarkerIndicator) {
                        ((DeMarkerIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof ParabolicSarIndicator) {
                        ((ParabolicSarIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof MfiIndicator) {
                        ((MfiIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof AwesomeOscillatorIndicator) {
                        ((AwesomeOscillatorIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof GatorOscillator) {
                        ((GatorOscillator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof BwMfiIndicator) {
                        ((BwMfiIndicator) indicator).setWindow(currentY, windowHeight);
                    } else if (indicator instanceof AccumulationDistribution) {
                        ((AccumulationDistribution) indicator).setWindow(currentY, windowHeight);
                    }
                }

                // Draw oscillator window background and indicators
                window.draw(ctx, this, currentY, chartWidth);

                // The next window starts where this one ends. With startY 350 and heights 100 and
                // 150, the windows span 350 to 450 and 450 to 600.
                currentY += windowHeight;
            }
        }
    }

    private void drawOscillatorWindows(GraphicsContext ctx) {
        // Starts the stack at the canvas height minus the total visible height, so the last window
        // ends exactly at the bottom of the canvas. With a 600 px canvas and windows of 100 and
        // 150, it starts at 350.
        drawOscillatorWindows(ctx, mainCanvas.getHeight() - getOscillatorWindowsHeight());
    }

    public double getOscillatorWindowsHeight() {
        // Only visible windows count, matching the ones that drawOscillatorWindows actually lays
        // out.
        return oscillatorWindows.stream()
                .filter(OscillatorWindow::isVisible)
                .mapToDouble(OscillatorWindow::getHeight)
                .sum();
    }

    // --- Getters ---
    public int getVisibleStartIndex() {
        // The window counts back from the newest candle. With 1000 candles, visibleCandles 200 and
        // scrollOffset 0, the range is 800 to 1000, and with scrollOffset 50 it is 750 to 950. The
        // result is clamped at 0 when there are fewer candles or the scroll is large.
        return Math.max(0, candles.size() - visibleCandles - scrollOffset);
    }

    public int getVisibleEndIndex() {
        // The end index is exclusive and capped at the list size. With 100 candles the range is 0
        // to 100.
        return Math.min(candles.size(), getVisibleStartIndex() + visibleCandles);
    }

    // --- Indicator Management ---
    public void recalculateAllIndicators() {
        // Each indicator gets the whole candle list, not only the visible range, so it has to be
        // called again after candles change.
        for (Indicator i : activeIndicators) {
            i.calculate(candles);
        }
    }

    public List<Indicator> getActiveIndicators() {
        // Returns the live list, so changes a caller makes are seen by drawing, recalculation and
        // export.
        return activeIndicators;
    }

    // --- Quick Add Methods for Toolbar Buttons ---

    public void addMovingAverage() {
        // Each toolbar method only passes a fixed key to addBuiltInIndicator, spelled as it
        // stands, for example "SMA" for the moving average and "Williams" for Williams %R.
        addBuiltInIndicator("SMA");
    }

    public void addBollingerBands() {
        addBuiltInIndicator("BollingerBands");
    }

    public void addRSI() {
        addBuiltInIndicator("RSI");
    }

    public void addMACD() {
        addBuiltInIndicator("MACD");
    }

    public void addStochastic() {
        addBuiltInIndicator("Stochastic");
    }

    public void addCCI() {
        addBuiltInIndicator("CCI");
    }

    public void addATR() {
        addBuiltInIndicator("ATR");
    }

    public void addParabolicSAR() {
        addBuiltInIndicator("ParabolicSAR");
    }

    public void addIchimoku() {
        addBuiltInIndicator("Ichimoku");
    }

    public void addADX() {
        addBuiltInIndicator("ADX");
    }

    public void addWilliamsR() {
        addBuiltInIndicator("Williams");
    }

    public void addMomentum() {
        addBuiltInIndicator("Momentum");
    }

    public void addOBV() {
        addBuiltInIndicator("OBV");
    }

    public void addEnvelopes() {
        addBuiltInIndicator("Envelopes");
    }

    public void addStandardDeviation() {
        // Show configuration dialog
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Add Standard Deviation");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));

        // The period is limited to 1 to 500 and starts at 20.
        Spinner<Integer> periodSpinner = new Spinner<>(1, 500, 20);
        grid.add(new Label("Period:"), 0, 0);
        grid.add(periodSpinner, 1, 0);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // The indicator is created and added only when OK is pressed. Cancel or closing the dialog
        // adds nothing.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                StdDevIndicator stdDev = new StdDevIndicator(periodSpinner.getValue());
                addIndicator(stdDev);
            }
            return buttonType;
        });

        // Blocks until the dialog is closed, so the indicator is already in place by the time this
        // method returns.
        dialog.showAndWait();
    }

    // --- Bulls/Bears Power ---
    public void addBearsPower() {
        addBuiltInIndicator("BearsPower");
    }

    public void addBullsPower() {
        addBuiltInIndicator("BullsPower");
    }

    // --- DeMarker ---
    public void addDeMarker() {
        addBuiltInIndicator("DeMarker");
    }

    // --- Force Index ---
    public void addForceIndex() {
        addBuiltInIndicator("ForceIndex");
    }

    // --- Money Flow Index ---
    public void addMFI() {
        addBuiltInIndicator("MFI");
    }

    // --- Indicator Persistence ---

    /**
     * Export all active indicators to JSON string for persistence
     */
    public String exportIndicatorsToJson() {
        StringBuilder json = new StringBuilder();
        json.append("[");
        // Shared by the UI loop and the BSL loop, so commas stay correct between entries from both
        // sources.
        boolean first = true;

        // Export UI indicators (SimpleChartController.activeIndicators)
        for (Indicator indicator : activeIndicators) {
            if (!first)
                json.append(",");
            first = false;

            json.append("{");
            // The type is the runtime class's simple name, for example "RsiIndicator". Any reader
            // of this JSON depends on those class names.
            json.append("\"type\":\"").append(indicator.getClass().getSimpleName()).append("\",");
            json.append("\"name\":\"").append(escapeJsonStr(indicator.getName())).append("\",");
            json.append("\"visible\":").append(indicator.isVisible()).append(",");
            json.append("\"color\":\"").append(colorToHexStr(indicator.getColor())).append("\",");
            json.append("\"lineWidth\":").append(indicator.getLineWidth()).append(",");
            // A null line style is written as "SOLID".
            json.append("\"lineStyle\":\"").append(indicator.getLineStyle() != null ? indicator.getLineStyle().toString() : "SOLID").append("\",");
            json.append("\"params\":{");

            // Export parameters if available
            Map<String, Object> params = indicator.getParameters();
            if (params != null) {
                boolean firstParam = true;
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // These keys are skipped because they are already written as top-level fields.
                    // For example, params holding period 14 and a color exports as
                    // "params":{"period":14}.
                    if ("color".equals(entry.getKey()) || "lineWidth".equals(entry.getKey()) || "lineStyle".equals(entry.getKey()))
                        continue;
                    if (!firstParam)
                        json.append(",");
                    firstParam = false;
                    json.append("\"").append(escapeJsonStr(entry.getKey())).append("\":");
                    Object val = entry.getValue();
                    // Strings are escaped and quoted, numbers and booleans are written raw, and
                    // any other value is quoted using its String.valueOf text.
                    if (val instanceof String) {
                        json.append("\"").append(escapeJsonStr((String)val)).append("\"");
                    } else if (val instanceof Number) {
                        json.append(val);
                    } else if (val instanceof Boolean) {
                        json.append(val);
                    } else {
                        json.append("\"").append(escapeJsonStr(String.valueOf(val))).append("\"");
                    }
                }
            }
            json.append("}");
            json.append("}");
        }

        // Export BSL indicators if engine is available
        try {
            BSLIndicatorEngine engine = BSLIndicatorEngine.getInstance();
            if (symbol != null) {
                int tfMinutes = getTimeframeMinutes();
                // Looks up the engine's indicators for this chart, symbol and timeframe, and marks
                // each entry as type "BSL".
                List<BSLIndicatorEngine.IndicatorInstance> bslIndicators = engine.getIndicators(chartId, symbol, tfMinutes);
                for (BSLIndicatorEngine.IndicatorInstance ind : bslIndicators) {
                    if (!first) json.append(",");
                    first = false;
                    json.append("{");
                    json.append("\"type\":\"BSL\",");
                    json.append("\"name\":\"").append(escapeJsonStr(ind.indicatorName)).append("\",");
                    json.append("\"params\":{");
                    if (ind.parameters != null) {
                        boolean firstParam = true;
                        for (Map.Entry<String, Object> entry : ind.parameters.entrySet()) {
                            if (!firstParam) json.append(",");
                            firstParam = false;
                            json.append("\"").append(escapeJsonStr(entry.getKey())).append("\":");
                            Object val = entry.getValue();
                            // Here, unlike the UI loop, every value that is not a String is
                            // appended through its own toString.
                            if (val instanceof String) {
                                json.append("\"").append(escapeJsonStr((String)val)).append("\"");
                            } else {
                                json.append(val);
                            }
                        }
                    }
                    json.append("}");
                    json.append("}");
                }
            }
        } catch (Exception e) {
            // Any exception from the engine is only logged, and the UI entries already appended
            // are still returned in the closed array.
            System.err.println("⚠️ Could not export BSL indicators: " + e.getMessage());
        }

        json.append("]");
        return json.toString();
    }
}
