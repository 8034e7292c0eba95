/*
 * Keeps one instrument's candles on a right-aligned price chart and translates between screen
 * pixels and chart coordinates, where x is a candle index and y is a price. Drawing runs in
 * stages: startDrawingTool arms a normalized mode and the crosshair, the first click
 * (startDrawing) either places a one-click marker or creates a two-point tool, and later mouse
 * moves (updateDrawing) reshape that tool and redraw. Both placement and later repaints depend on
 * the shared mapping state: candle widths, the visible window, scrollOffset and the current
 * min/max price. The color setters, the properties dialog and template loading all redraw and then
 * save the chart state.
 */
package com.zalronix.chart.simple;

import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

/**
 * Interactive chart controller with drawing tools, colors and chart save/load.
 */
public class SimpleChartController {
    
    /**
     * Injected from FXML; the geometry methods fall back to this pane's size when mainCanvas is
     * null, and the cursor and dialog code return early or skip the owner when it is missing.
     */
    @FXML private AnchorPane chartPane;
    @FXML private Canvas mainCanvas;
    
    // Data
    private String symbol = "EURUSD";
    /**
     * Ordered oldest to newest; the last element is the latest candle, which the bid/ask fallbacks
     * read.
     */
    private List<OhlcData> candles = new ArrayList<>();

    // Chart settings
    private double fixedCandleWidth = SimpleChartController.FIXED_CANDLE_WIDTHS[3];
    /**
     * Width and gap both start at entry 3 of their static size tables; each candle slot on screen
     * takes width + gap + 1 pixels.
     */
    private double fixedCandleGap = SimpleChartController.FIXED_CANDLE_GAPS[3];
    /**
     * Visible window size and its offset from the newest candle; with offset 0 the window ends at
     * the last candle.
     */
    private int visibleCandles = 200;
    private int scrollOffset = 0;
    
    // Drawing tools
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    /**
     * Drawing state: currentDrawingMode is the normalized tool name, isDrawingMode turns true only
     * after the first click creates a two-point tool, and currentDrawingTool is the shape being
     * reshaped.
     */
    private DrawingTool currentDrawingTool = null;
    private String currentDrawingMode = null;
    private boolean isDrawingMode = false;  // True when actively drawing (after first click)
    /**
     * Data-space anchor of the first click, stored as (candle index, price) rather than pixels.
     */
    private Point2D drawingStartPoint = null;
    /**
     * Raw pixel position of the first click; square and circle sizing is measured from here so
     * they keep a 1:1 look on screen, whatever the price and index scales are.
     */
    private double drawingStartScreenX = 0;  // Screen X of first click
    private double drawingStartScreenY = 0;  // Screen Y of first click
    
    // Context menu for drawing tools
    private ContextMenu chartContextMenu;
    
    // Price range for mapping
    private double currentMinPrice = 0;
    /**
     * Vertical mapping range: priceToScreenY puts currentMaxPrice at y = 0 and currentMinPrice at
     * the bottom of the chart area.
     */
    private double currentMaxPrice = 0;
    /**
     * Fallback price used by getCurrentBid/getCurrentAsk when there is neither a quoted bid/ask
     * nor any candle.
     */
    private double currentPrice = 0;
    
    /**
     * Shows a chooser of saved template names and loads the one picked; with no templates it only
     * shows an info alert and returns.
     */
    private void showLoadTemplateDialog() {
        String[] templates = getAvailableTemplates();
        if (templates.length == 0) {
            showInfoAlert("Load Template", "No templates available");
            return;
        }
        
        // The first template is preselected, so pressing OK without choosing loads templates[0].
        ChoiceDialog<String> dialog = new ChoiceDialog<>(templates[0], templates);
        dialog.setTitle("Load Template");
        dialog.setHeaderText("Select template to load");
        dialog.setContentText("Template:");
        // The dialog is owned by the chart window only when the pane is already in a shown scene;
        // otherwise it opens without an owner.
        if (chartPane != null && chartPane.getScene() != null && chartPane.getScene().getWindow() != null) {
            dialog.initOwner(chartPane.getScene().getWindow());
        }

        dialog.showAndWait().ifPresent(templateName -> {
            // Cancel yields an empty Optional, so nothing runs; a blank name is ignored and any
            // other name is trimmed before loading.
            if (templateName != null && !templateName.trim().isEmpty()) {
                loadTemplate(templateName.trim());
            }
        });
    }

    private void showPropertiesDialog() {
        openPropertiesDialog();
    }
    
    /**
     * Upper bound of the price range that the price-to-pixel mapping currently uses.
     */
    public double getCurrentMaxPrice() {
        return this.currentMaxPrice;
    }
    
    public double getCurrentMinPrice() {
        return this.currentMinPrice;
    }
    
    // Colors
    private Color bullColor = Color.web("#0000FF");
    private Color bearColor = Color.web("#FF0000");
    private Color backgroundColor = Color.WHITE;
    private Color gridColor = Color.web("#E8E8E8");
    private Color textColor = Color.web("#333333");
    private Color lineColor = Color.web("#2196F3");
    private Color volumeColor = Color.GREEN;

    // Bid/Ask prices
    private double currentBid = 0;
    private double currentAsk = 0;

    /**
     * Replaces the whole palette at once so the chart redraws and saves only once rather than once
     * per color. The price line and corner box are updated before redrawAll so the repaint already
     * uses the new background.
     */
    public void setColors(Color bullColor, Color bearColor, Color backgroundColor,
                          Color gridColor, Color textColor, Color lineColor, Color volumeColor) {
        this.bullColor = bullColor;
        this.bearColor = bearColor;
        this.backgroundColor = backgroundColor;
        this.gridColor = gridColor;
        this.textColor = textColor;
        this.lineColor = lineColor;
        this.volumeColor = volumeColor;
        // Update current price line color when background changes
        updateCurrentPriceLineColor();
        // Update corner box color and text
        updateCornerBoxColor();
        // Redraw chart with new colors
        redrawAll();
        // Save to persistent storage
        saveChartState();
        // Console trace only; it has no effect on state.
        System.out.println("🎨 Chart colors updated and saved");
    }

    public Color getBullColor() { return bullColor; }
    public void setBullColor(Color color) { this.bullColor = color; redrawAll(); saveChartState(); }
    
    public Color getBearColor() { return bearColor; }
    public void setBearColor(Color color) { this.bearColor = color; redrawAll(); saveChartState(); }
    
    public Color getBackgroundColor() { return backgroundColor; }
    /**
     * A background change also recolors the current price line and the corner box, which the other
     * single-color setters leave alone.
     */
    public void setBackgroundColor(Color color) { 
        this.backgroundColor = color; 
        updateCurrentPriceLineColor();  // Update price line color when background changes
        updateCornerBoxColor();  // Update corner box color and text
        redrawAll(); 
        saveChartState(); 
    }
    
    public Color getGridColor() { return gridColor; }
    public void setGridColor(Color color) { this.gridColor = color; redrawAll(); saveChartState(); }
    
    public Color getTextColor() { return textColor; }
    public void setTextColor(Color color) { this.textColor = color; redrawAll(); }
    
    public Color getLineColor() { return lineColor; }
    public void setLineColor(Color color) { this.lineColor = color; redrawAll(); saveChartState(); }
    
    public Color getVolumeColor() { return volumeColor; }
    public void setVolumeColor(Color color) { this.volumeColor = color; redrawAll(); saveChartState(); }
    
    /**
     * Opens the Properties dialog
     */
    public void openPropertiesDialog() {
        // Close any open context menus
        if (chartContextMenu != null && chartContextMenu.isShowing()) {
            // The context menu is hidden first so it is not left showing over the modal dialog.
            chartContextMenu.hide();
        }
        
        // Open dialog on FX thread
        Platform.runLater(() -> {
            try {
                // Runs later on the FX thread; showAndWait blocks until the dialog closes, and
                // only then is the state saved, so changes made in the dialog are included.
                ChartPropertiesDialog dialog = new ChartPropertiesDialog(this);
                dialog.showAndWait();
                // Save state after dialog closes
                saveChartState();
            } catch (Exception e) {
                // Any failure while building or showing the dialog is logged, and then the state
                // is not saved.
                System.err.println("❌ Error opening Properties dialog: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Gets current Bid price from actual data
     */
    public double getCurrentBid() {
        // A positive quoted bid set by updateBidAsk always wins; zero or a negative value counts
        // as no quote.
        if (currentBid > 0) {
            return currentBid;
        }
        // Fallback: try to get from recent candle
        if (!candles.isEmpty()) {
            OhlcData lastCandle = candles.get(candles.size() - 1);
            // Without a quote the bid is estimated as half a spread below the last close, e.g.
            // EURUSD close 1.10000 minus 0.0001 / 2 gives 1.09995.
            return lastCandle.getClose() - getSpread() / 2.0;
        }
        // With no candles either, it uses currentPrice the same way, or returns 0.0 when that is
        // not positive.
        return currentPrice > 0 ? currentPrice - getSpread() / 2.0 : 0.0;
    }
    
    /**
     * Gets current Ask price from actual data
     */
    public double getCurrentAsk() {
        // Mirrors getCurrentBid: a positive quoted ask is returned as is.
        if (currentAsk > 0) {
            return currentAsk;
        }
        // Fallback: try to get from recent candle
        if (!candles.isEmpty()) {
            OhlcData lastCandle = candles.get(candles.size() - 1);
            // The estimate sits half a spread above the last close, so estimated ask minus
            // estimated bid equals getSpread().
            return lastCandle.getClose() + getSpread() / 2.0;
        }
        // Last fallback; 0.0 means no price is known.
        return currentPrice > 0 ? currentPrice + getSpread() / 2.0 : 0.0;
    }
    
    /**
     * Updates current Bid and Ask prices
     */
    public void updateBidAsk(double bid, double ask) {
        // Stored as given, with no check; passing 0 for either side makes that side's getter fall
        // back to the estimate again.
        this.currentBid = bid;
        this.currentAsk = ask;
    }
    
    /**
     * Gets the spread for the current symbol (calculated from typical spreads)
     */
    private double getSpread() {
        // A null symbol gets the standard forex spread.
        if (symbol == null) return 0.0001;
        // Matching is by substring in the upper-cased symbol, checked in order, so a symbol
        // holding both XAU and JPY gets the gold value 0.30 and any JPY pair such as USDJPY gets
        // 0.02.
        String upperSymbol = symbol.toUpperCase();
        if (upperSymbol.contains("XAU") || upperSymbol.contains("GOLD")) {
            return 0.30; // Gold spread
        } else if (upperSymbol.contains("JPY")) {
            return 0.02; // JPY pairs spread
        } else if (upperSymbol.contains("XAG") || upperSymbol.contains("SILVER")) {
            return 0.03; // Silver spread
        } else {
            return 0.0001; // Standard forex spread
        }
    }
    
    
    /**
     * Logs a One Click Trading order request
     * 
     * @param orderType order type
     * @param volume Trade volume
     * @param price Price at which order is requested
     */
    public void executeOneClickTrade(String orderType, double volume, double price) {
        // Only prints the order to the console; no order is sent and no chart state changes.
        System.out.println("📈 One Click Trade Request:");
        System.out.println("   Type: " + orderType);
        System.out.println("   Symbol: " + symbol);
        System.out.println("   Volume: " + volume);
        System.out.println("   Price: " + price);
    }
    
    /**
     * Applies line style to the graphics context
     * @param gc The graphics context
     * @param lineStyle The line style name (Solid, Dash, Dot, Dash-Dot, etc.)
     */
    private static void applyLineStyle(GraphicsContext gc, String lineStyle) {
        // A null style clears any dash pattern, so the stroke is solid.
        if (lineStyle == null) {
            gc.setLineDashes((double[]) null);
            return;
        }
        
        // Each array alternates dash length and gap length in pixels; both spellings of the
        // compound styles map to the same pattern.
        switch (lineStyle) {
            case "Dash":
                gc.setLineDashes(10, 5);
                break;
            case "Dot":
                gc.setLineDashes(2, 3);
                break;
            case "DashDot":
            case "Dash-Dot":
                gc.setLineDashes(10, 3, 2, 3);
                break;
            case "DashDotDot":
            case "Dash-Dot-Dot":
                gc.setLineDashes(10, 3, 2, 3, 2, 3);
                break;
            case "Solid":
            // Solid and any unrecognized name both clear the dashes, so a misspelled style draws
            // solid instead of failing.
            default:
                gc.setLineDashes((double[]) null);
                break;
        }
    }
    
    // Methods for drawing tools
    public double indexToScreenX(int index) {
        // Maps a candle index to the pixel x of that candle's center, using the same window and
        // width math as getChartStartX; the two must stay in step or drawings drift off their
        // candles.
        if (candles.isEmpty()) return 0;
        
        double currentChartWidth = getEffectiveChartWidth(mainCanvas != null ? mainCanvas.getWidth() : chartPane.getWidth());
        // The window ends scrollOffset candles before the newest; e.g. 500 candles, 200 visible,
        // offset 0 gives start 300 and end 500. With fewer candles than visibleCandles, or a large
        // offset, start clamps to 0.
        int startIndex = Math.max(0, candles.size() - visibleCandles - scrollOffset);
        int endIndex = Math.min(candles.size(), startIndex + visibleCandles);
        int visible = endIndex - startIndex;
        // The window is empty only when there are no candles to show, and then x is 0.
        if (visible <= 0) return 0;
        
        // Slot width per candle; the extra 1.0 pixel keeps neighboring candles apart even when the
        // gap is 0.
        double totalCandleWidth = fixedCandleWidth + fixedCandleGap + 1.0;
        double totalCandlesWidth = visible * totalCandleWidth;
        
        // Chart is aligned to the right edge
        double chartStartX = currentChartWidth - totalCandlesWidth;
        // Example: chart width 2500, width 8, gap 2 gives slots of 11, 200 visible candles take
        // 2200, start x is 300, and index 310 maps to 300 + 10 * 11 + 4 = 414. Indices outside the
        // window still map, to x values off either edge.
        return chartStartX + (index - startIndex) * totalCandleWidth + fixedCandleWidth / 2;
    }

    
    /**
     * Height used for price mapping: the full canvas (or pane) height minus the space taken by the
     * oscillator windows below the chart.
     */
    public double getChartAreaHeight() {
        double currentHeight = mainCanvas != null ? mainCanvas.getHeight() : chartPane.getHeight();
        // Subtract oscillator windows height from chart drawing area
        return currentHeight - getOscillatorWindowsHeight();
    }
    
    /**
     * Left edge in pixels of the first visible candle; the candles are right-aligned, so with few
     * candles this is far to the right.
     */
    public double getChartStartX() {
        // 5 is the fixed left edge returned when there is no data to lay out.
        if (candles == null || candles.isEmpty()) return 5;
        
        double currentChartWidth = getEffectiveChartWidth(mainCanvas != null ? mainCanvas.getWidth() : chartPane.getWidth());
        int startIndex = Math.max(0, candles.size() - visibleCandles - scrollOffset);
        int endIndex = Math.min(candles.size(), startIndex + visibleCandles);
        int visible = endIndex - startIndex;
        if (visible <= 0) return 5;
        
        double totalCandleWidth = fixedCandleWidth + fixedCandleGap + 1.0;
        double totalCandlesWidth = visible * totalCandleWidth;
        
        // Chart is aligned to the right edge, so startX = currentChartWidth - totalCandlesWidth
        return currentChartWidth - totalCandlesWidth;
    }

    
    /**
     * Linear price-to-pixel mapping with the highest price at the top.
     */
    public double priceToScreenY(double price) {
        double height = getChartAreaHeight();
        // When the area has no height or the range is empty or inverted, every price maps to the
        // middle of the area instead of dividing by zero.
        if (height <= 0 || currentMaxPrice <= currentMinPrice) return height / 2;
        
        // Example: height 400, min 1.0, max 1.2, price 1.15 gives 400 * (1 - 0.75) = 100. Prices
        // outside the range land above 0 or below the area height.
        return height * (1 - (price - currentMinPrice) / (currentMaxPrice - currentMinPrice));
    }
    
    /**
     * Public inverses for drawing tools; they delegate to the same lookups that startDrawing and
     * updateDrawing use.
     */
    public int screenXToIndex(double screenX) {
        return getCandleIndexAtX(screenX);
    }
    
    public double screenYToPrice(double screenY) {
        return getPriceAtY(screenY);
    }
    
    // Track drawing mode cursor to prevent overwriting
    private Cursor drawingModeCursor = null;
    
    /**
     * Սահմանում է գծապատկերի կուրսորը
     */
    private void setChartCursor(Cursor cursor) {
        // Without the chart pane there is nothing to set a cursor on, so the call does nothing.
        if (chartPane == null) return;
        
        // Եթե նկարելու ռեժիմի մեջ ենք և փորձում ենք նշանակել CROSSHAIR կուրսոր
        if (cursor == Cursor.CROSSHAIR && currentDrawingMode != null) {
            // The crosshair is also set on the scene, and drawingModeCursor is remembered so the
            // else branch knows the scene cursor was changed and must be reset. A crosshair asked
            // for with no drawing mode active takes the else branch and changes only the pane and
            // canvas.
            drawingModeCursor = Cursor.CROSSHAIR;
            // Սահմանում ենք թե scene-ի, թե chart pane-ի կուրսորը
            if (chartPane.getScene() != null && chartPane.getScene().getCursor() != Cursor.CROSSHAIR) {
                chartPane.getScene().setCursor(Cursor.CROSSHAIR);
            }
            // Each node is only set when its cursor differs, which avoids redundant property
            // changes.
            if (chartPane.getCursor() != Cursor.CROSSHAIR) {
                chartPane.setCursor(Cursor.CROSSHAIR);
            }
            if (mainCanvas != null && mainCanvas.getCursor() != Cursor.CROSSHAIR) {
                mainCanvas.setCursor(Cursor.CROSSHAIR);
            }
        } else {
            // Նորմալ կուրսորի կառավարում
            if (drawingModeCursor != null) {
                // Reset only the scene cursor that drawing mode changed; a scene cursor set by
                // other code without drawing mode is left untouched.
                drawingModeCursor = null;
                // Վերադարձնում ենք կուրսորի default վիճակը
                if (chartPane.getScene() != null && chartPane.getScene().getCursor() != Cursor.DEFAULT) {
                    chartPane.getScene().setCursor(Cursor.DEFAULT);
                }
            }
            
            // The requested cursor is applied to both the pane and the canvas so it shows wherever
            // the mouse is over the chart.
            if (chartPane.getCursor() != cursor) {
                chartPane.setCursor(cursor);
            }
            if (mainCanvas != null && mainCanvas.getCursor() != cursor) {
                mainCanvas.setCursor(cursor);
            }
        }
    }
    
    // Public API for drawing tools
    public void startDrawingTool(String toolName) {
        // Normalize tool name (remove spaces, dashes, underscores, convert to lowercase)
        currentDrawingMode = normalizeToolName(toolName);
        // The mode is armed, but the first click still has to create the tool; any half-built tool
        // from an earlier mode is dropped here. currentDrawingMode must be set before
        // setChartCursor, because that method only applies the crosshair to the scene when a mode
        // is active.
        isDrawingMode = false;  // Wait for first click
        currentDrawingTool = null;
        drawingStartPoint = null;
        // Set crosshair cursor over chart
        setChartCursor(Cursor.CROSSHAIR);
        // Console trace only; it has no effect on state.
        System.out.println("✏️ Drawing tool activated: " + toolName + " (normalized: " + currentDrawingMode + ")");
    }
    
    /**
     * Normalizes tool name to match switch case
     */
    private String normalizeToolName(String toolName) {
        // A null name stays null, which leaves drawing mode off, since startDrawing returns at
        // once on a null mode.
        if (toolName == null) return null;
        
        // First convert to lowercase for comparison
        String lower = toolName.toLowerCase().replace(" ", "").replace("-", "").replace("_", "");
        
        // Map common variations to standard names
        switch (lower) {
            // Spaces, dashes and underscores are already removed, so "Trend Line", "trend-line"
            // and "TREND_LINE" all arrive here as "trendline".
            case "trendline":
            case "trend":
                return "trendline";
            case "horizontalline":
            case "horizontal":
            case "hline":
                return "horizontalline";
            case "verticalline":
            case "vertical":
            case "vline":
                return "verticalline";
            case "rectangle":
            case "rect":
                return "rectangle";
            case "square":
                return "square";
            case "fibonacciretracement":
            case "fibonacci":
            case "fib":
                return "fibonacci";
            case "fibonaccifan":
                return "fibonaccifan";
            case "fibonacciarc":
            case "fibarc":
                return "fibonacciarc";
            case "fibonacciexpansion":
            case "fibexpansion":
                return "fibonacciexpansion";
            case "fibonaccitimezones":
            case "fibtimezones":
                return "fibonaccitimezones";
            case "equidistantchannel":
            case "channel":
                return "channel";
            case "text":
            case "textlabel":
                return "text";
            case "arrow":
            case "arrows":
                return "arrow";
            case "arrowup":
            case "arrow_up":
                return "arrowup";
            case "arrowdown":
            case "arrow_down":
                return "arrowdown";
            case "thumbsup":
            case "thumbs_up":
                return "thumbsup";
            case "thumbsdown":
            case "thumbs_down":
                return "thumbsdown";
            case "stopsign":
            case "stop_sign":
                return "stopsign";
            case "checksign":
            case "check_sign":
                return "checksign";
            case "leftpricelabel":
            case "left_price_label":
                return "leftpricelabel";
            case "rightpricelabel":
            case "right_price_label":
                return "rightpricelabel";
            case "arrowedline":
                return "arrowedline";
            case "circle":
                return "circle";
            case "ellipse":
                return "ellipse";
            case "triangle":
                return "triangle";
            case "gannfan":
                return "gannfan";
            case "ganngrid":
                return "ganngrid";
            case "gannline":
                return "gannline";
            case "cyclelines":
                return "cyclelines";
            case "angleline":
                return "angleline";
            // This name is shortened; startDrawing accepts both the long and the short form.
            case "standarddeviationchannel":
                return "stddevchannel";
            case "regressionchannel":
                return "regressionchannel";
            case "andrewspitchfork":
                return "andrewspitchfork";
            default:
                // Unknown names pass through in their reduced lowercase form; startDrawing then
                // treats them as a trend line.
                return lower; // Return as-is if not found
        }
    }
    
    /**
     * Handles the first click in drawing mode: it builds the tool for the current mode at the
     * clicked candle and price. Two-point tools start with both anchors on the click point and set
     * isDrawingMode so that later moves reshape them; one-click tools are added and finished here.
     */
    private void startDrawing(MouseEvent event) {
        // With no armed mode a click is not a drawing action.
        if (currentDrawingMode == null) return;
        
        int candleIndex = getCandleIndexAtX(event.getX());
        double price = getPriceAtY(event.getY());
        // The anchor is stored in data units, x as the candle index and y as the price, so it
        // stays on its candle and price when the view scrolls or rescales.
        Point2D point = new Point2D(candleIndex, price);
        drawingStartPoint = point;
        // Store screen coordinates for accurate square constraint
        drawingStartScreenX = event.getX();
        // Pixel position kept for the square and circle sizing in updateDrawing, which works in
        // screen units.
        drawingStartScreenY = event.getY();
        
        System.out.println("✏️ Start drawing: " + currentDrawingMode + " at index=" + candleIndex + ", price=" + formatPrice(price));
        
        // Each case sets currentDrawingTool; the break cases fall through to isDrawingMode = true
        // at the end, and the return cases never enter drawing mode.
        switch (currentDrawingMode) {
            case "trendline":
                // Both anchors equal at first, so the line has zero length until the mouse moves.
                currentDrawingTool = new TrendLine(point, point);
                break;
            case "horizontalline":
                currentDrawingTool = new HorizontalLine(price);
                break;
            case "verticalline":
                currentDrawingTool = new VerticalLine(candleIndex);
                break;
            case "rectangle":
                currentDrawingTool = new RectangleTool(point, point, false);
                break;
            case "square":
                currentDrawingTool = new RectangleTool(point, point, true);
                break;
            case "fibonacci":
                currentDrawingTool = new ArrowTool(point, point);
                break;
            case "fibonaccifan":
                currentDrawingTool = new FibonacciFanTool(point, point);
                break;
            case "fibonacciarc":
                currentDrawingTool = new FibonacciArcTool(point, point);
                break;
            case "fibonacciexpansion":
                currentDrawingTool = new ExtendedSegmentTool(point, point);
                break;
            case "channel":
                currentDrawingTool = new ParallelChannel(point, point);
                break;
            case "text":
                // TextTool: Show input dialog and place text immediately (single-click tool)
                String inputText = showTextInputDialog();
                // A cancelled or empty input adds nothing, but drawing is still cancelled below,
                // so the user has to pick the tool again.
                if (inputText != null && !inputText.isEmpty()) {
                    currentDrawingTool = new TextLabel(point, inputText);
                    drawingTools.add(currentDrawingTool);
                    System.out.println("✅ TextTool added: " + inputText + " at " + point);
                }
                // Cancel drawing mode for TextTool (single-click only)
                cancelDrawing();
                // Redraw at once so the new label, or the cleared preview state, shows without
                // waiting for a mouse move.
                redrawAll();
                return;  // Exit early - TextTool doesn't need drawing mode
            case "arrow":
                // Single-click placement: arrow up if the click is below the candle's close, else arrow down
                boolean isBelowClose = true;
                // Direction follows the clicked price against that candle's close; when the click
                // index has no candle, isBelowClose keeps its default of true.
                if (!candles.isEmpty() && candleIndex >= 0 && candleIndex < candles.size()) {
                    OhlcData currentCandle = candles.get(candleIndex);
                    isBelowClose = price < currentCandle.getClose();
                }
                // The marker is added at once; since the method returns before the end,
                // isDrawingMode stays false for every one-click marker.
                currentDrawingTool = new ArrowMarker(point, isBelowClose);
                
                // Add immediately and cancel drawing mode
                drawingTools.add(currentDrawingTool);
                // Cancel after adding, so the tool stays in drawingTools while the mode is
                // cleared.
                cancelDrawing();
                redrawAll();
                return;
            case "arrowup":
                // Place marker immediately with ArrowType.ARROW_UP
                currentDrawingTool = new ArrowMarker(point, ArrowType.ARROW_UP);
                drawingTools.add(currentDrawingTool);
                cancelDrawing();
                redrawAll();
                return;
            case "arrowdown":
                // Place marker immediately with ArrowType.ARROW_DOWN
                currentDrawingTool = new ArrowMarker(point, ArrowType.ARROW_DOWN);
                drawingTools.add(currentDrawingTool);
                cancelDrawing();
                redrawAll();
                return;
            case "thumbsup":
                // Place marker immediately with THUMBS_UP
                currentDrawingTool = new ArrowMarker(point, ArrowType.THUMBS_UP);
                drawingTools.add(currentDrawingTool);
                cancelDrawing();
                redrawAll();
                return;
            case "thumbsdown":
                // Place marker immediately with THUMBS_DOWN
                currentDrawingTool = new ArrowMarker(point, ArrowType.THUMBS_DOWN);
                drawingTools.add(currentDrawingTool);
                cancelDrawing();
                redrawAll();
                return;
            case "stopsign":
                // Place marker immediately with STOP_SIGN
                currentDrawingTool = new ArrowMarker(point, ArrowType.STOP_SIGN);
                drawingTools.add(currentDrawingTool);
                cancelDrawing();
                redrawAll();
                return;
            case "checksign":
                // Place marker immediately with CHECK_SIGN
                currentDrawingTool = new ArrowMarker(point, ArrowType.CHECK_SIGN);
                drawingTools.add(currentDrawingTool);
                cancelDrawing();
                redrawAll();
                return;
            case "leftpricelabel":
                // Place marker immediately with LEFT_PRICE_LABEL
                currentDrawingTool = new ArrowMarker(point, ArrowType.LEFT_PRICE_LABEL);
                drawingTools.add(currentDrawingTool);
                cancelDrawing();
                redrawAll();
                return;
            case "rightpricelabel":
                // Place marker immediately with RIGHT_PRICE_LABEL
                currentDrawingTool = new ArrowMarker(point, ArrowType.RIGHT_PRICE_LABEL);
                drawingTools.add(currentDrawingTool);
                cancelDrawing();
                redrawAll();
                return;
            case "arrowedline":
                currentDrawingTool = new ArrowLineTool(point, point);
                break;

            case "circle":
                // Circles and ellipses are centered on the click and start with radius 0;
                // updateDrawing sets the radii from the pixel distance dragged.
                currentDrawingTool = new CircleTool(point, 0, true);
                break;
            case "ellipse":
                currentDrawingTool = new CircleTool(point, 0, false);
                break;
            case "triangle":
                currentDrawingTool = new TriangleTool(point, point);
                break;
            case "angleline":
                currentDrawingTool = new AngleLineTool(point, point);
                break;
            case "cyclelines":
                currentDrawingTool = new ArcTool(point, point);
                break;
            case "standarddeviationchannel":
            case "stddevchannel":
                currentDrawingTool = new ChannelTool(point, point);
                break;
            case "regressionchannel":
                currentDrawingTool = new FreehandTool(point, point);
                break;
            case "gannline":
                currentDrawingTool = new CalloutTool2(point, point);
                break;
            case "ganngrid":
                currentDrawingTool = new LabelTool(point, point);
                break;
            case "fibonaccitimezones":
            case "timezones":
                currentDrawingTool = new CalloutTool(point, point);
                break;
            default:
                System.out.println("⚠️ Unknown drawing tool: " + currentDrawingMode + " - treating as trend line");
                currentDrawingTool = new TrendLine(point, point);
                break;
        }
        // Reached only by the two-point tools; from here updateDrawing reshapes the tool on each
        // mouse event.
        isDrawingMode = true;
    }
    
    /**
     * Moves the end of the tool being drawn to the current mouse position and redraws; it does
     * nothing unless startDrawing created a two-point tool.
     */
    private void updateDrawing(MouseEvent event) {
        if (currentDrawingTool == null || !isDrawingMode) return;
        
        // The mouse is converted to (candle index, price) the same way as the first click, so both
        // anchors share one coordinate space.
        int candleIndex = getCandleIndexAtX(event.getX());
        double price = getPriceAtY(event.getY());
        Point2D point = new Point2D(candleIndex, price);
        // Pixel offsets from the first click, used only by the square and circle cases.
        double deltaX = event.getX() - drawingStartScreenX;
        double deltaY = event.getY() - drawingStartScreenY;
        
        // Each tool type needs its own setter, so the tool is matched by its concrete class; a
        // type not listed here is redrawn unchanged.
        if (currentDrawingTool instanceof TrendLine) {
            ((TrendLine) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof ArrowLineTool) {
            ((ArrowLineTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof RectangleTool) {
            RectangleTool rect = (RectangleTool) currentDrawingTool;
            // SQUARE CONSTRAINT: Use screen coordinates for accurate 1:1 pixel ratio
            if (rect.isSquare()) {
                // The side is the shorter pixel offset, with each direction kept. Example:
                // dragging 30 px right and 50 px up gives side 30 and an end point 30 px right and
                // 30 px up, converted back to an index and a price.
                double side = Math.min(Math.abs(deltaX), Math.abs(deltaY));
                double signX = deltaX >= 0 ? 1 : -1;
                double signY = deltaY >= 0 ? 1 : -1;
                int newIndex = getCandleIndexAtX(drawingStartScreenX + side * signX);
                double newPrice = getPriceAtY(drawingStartScreenY + side * signY);
                // The end point is stored in data units like the other anchors, but its pixels
                // were squared at the current zoom.
                rect.setEndPoint(new Point2D(newIndex, newPrice));
            } else {
                rect.setEndPoint(point);
            }
        } else if (currentDrawingTool instanceof ArrowTool) {
            ((ArrowTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof FibonacciFanTool) {
            ((FibonacciFanTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof FibonacciArcTool) {
            ((FibonacciArcTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof ExtendedSegmentTool) {
            ((ExtendedSegmentTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof ParallelChannel) {
            ((ParallelChannel) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof HorizontalLine) {
            ((HorizontalLine) currentDrawingTool).setPrice(price);
        } else if (currentDrawingTool instanceof VerticalLine) {
            ((VerticalLine) currentDrawingTool).setIndex(candleIndex);
        } else if (currentDrawingTool instanceof CircleTool) {
            CircleTool circle = (CircleTool) currentDrawingTool;
            // PERFECT CIRCLE: Use screen coordinates with uniform radius
            if (circle.isPerfectCircle()) {
                // The radius is the straight-line pixel distance, e.g. a drag of 30 right and 40
                // down gives 50, used for both axes.
                double radius = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                circle.setRadiusX(radius);
                circle.setRadiusY(radius);
            } else {
                // For an ellipse each radius is the absolute pixel offset on its own axis, so
                // dragging in any direction grows it.
                circle.setRadiusX(Math.abs(deltaX));
                circle.setRadiusY(Math.abs(deltaY));
            }
        } else if (currentDrawingTool instanceof TriangleTool) {
            ((TriangleTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof AngleLineTool) {
            ((AngleLineTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof ArcTool) {
            ((ArcTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof ChannelTool) {
            ((ChannelTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof FreehandTool) {
            ((FreehandTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof CalloutTool2) {
            ((CalloutTool2) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof LabelTool) {
            ((LabelTool) currentDrawingTool).setEndPoint(point);
        } else if (currentDrawingTool instanceof CalloutTool) {
            ((CalloutTool) currentDrawingTool).setEndPoint(point);
        }
        
        // Every mouse update repaints the whole chart so the stretching shape shows live.
        redrawAll();
    }

}
