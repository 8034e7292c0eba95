/*
 * Renders a scrollable, zoomable candlestick chart on a JavaFX canvas, keeping the newest candles
 * in view. Candles arrive through setData, addCandle or updateCandle, and mouse, scroll and zoom
 * calls change the same view state: the window start, the window size and the vertical zoom.
 * Whenever the window or zoom changes, recalculatePriceRange must run before redraw, because every
 * drawing helper maps prices to pixels through minPrice, maxPrice and priceRange. redraw repaints
 * the whole canvas on each call, drawing the grid first and the crosshair and symbol label last so
 * they sit on top.
 */
package com.zalronix.chart.canvas;

import com.zalronix.chart.data.CandleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Reusable Professional Candlestick Chart Canvas Component
 */
public class CandlestickChartCanvas extends Canvas {
    
    // Colors
    private static final Color backgroundColor = Color.rgb(19, 23, 34);
    private static final Color gridColor = Color.rgb(30, 34, 45);
    private static final Color textColor = Color.rgb(209, 212, 220);
    private static final Color bullColor = Color.rgb(8, 153, 129);
    private static final Color bearColor = Color.rgb(242, 54, 69);
    private static final Color crosshairColor = Color.rgb(117, 134, 150);
    
    // Data
    private List<CandleData> candles = new ArrayList<>();
    /**
     * Only shown in the top-left label; changing either through its setter triggers a redraw.
     */
    private String symbol = "EURUSD";
    private String timeframe = "M15";
    
    // Chart dimensions
    private double canvasWidth, canvasHeight;
    /**
     * Right strip reserved for price labels and bottom strip for time labels; the plot area is the
     * canvas minus these, inset by padding on its other edges.
     */
    private double priceAxisWidth = 60;
    private double timeAxisHeight = 25;
    private double padding = 10;
    
    // Candle display
    private int visibleCandles = 100;
    /**
     * Index of the first drawn candle; the window spans startIndex up to startIndex +
     * visibleCandles, clipped to the list size.
     */
    private int startIndex = 0;
    /**
     * One candle slot is candleWidth + candleSpacing = 10 px wide, and x positions are computed
     * from this step alone, not from the canvas width.
     */
    private double candleWidth = 8;
    private double candleSpacing = 2;
    
    // Price range
    private double minPrice = Double.MAX_VALUE;
    /**
     * Derived by recalculatePriceRange from the visible window, with padding and zoom applied;
     * priceRange is always maxPrice - minPrice after that call.
     */
    private double maxPrice = Double.MIN_VALUE;
    private double priceRange;
    
    // Interaction
    private boolean crosshairVisible = false;
    /**
     * Last pointer position in canvas coordinates, read by drawCrosshair.
     */
    private double mouseX, mouseY;
    
    // Price lines (Bid/Ask)
    private double bidPrice = 0;
    private double askPrice = 0;
    
    // Drawing tools
    private String activeDrawingTool = null;
    private List<DrawingObject> drawings = new ArrayList<>();
    private Map<String, IndicatorConfig> indicators = new HashMap<>();
    
    // Vertical zoom (price axis drag)
    private boolean zoomDragging = false;
    /**
     * Snapshots taken on a press in the price axis so each drag step scales from the zoom at press
     * time rather than compounding.
     */
    private double dragStartY = 0;
    private double dragStartZoom = 1.0;
    private double verticalZoom = 1.0;

    public CandlestickChartCanvas(double width, double height) {
        super(width, height);
        this.canvasWidth = width;
        this.canvasHeight = height;
        setupEventHandlers();
        setupResizeListeners();
        System.out.println("✅ CandlestickChartCanvas created: " + width + "x" + height);
    }
    
    private void setupEventHandlers() {
        // Mouse move for crosshair
        setOnMouseMoved(this::updateCrosshair);
        setOnMouseExited(e -> { 
            crosshairVisible = false; 
            redraw(); 
        });
        
        // Scroll for zoom
        setOnScroll(this::handleScroll);
        
        // Mouse press for drawing or vertical zoom
        setOnMousePressed(this::handleMousePressed);
        setOnMouseReleased(this::handleMouseReleased);
        setOnMouseDragged(this::handleMouseDragged);
        
        // Double-click to reset vertical zoom
        setOnMouseClicked(e -> {
            // Resets zoom only for a double-click inside the price axis strip; with an 800 px
            // canvas that is x >= 740.
            if (e.getClickCount() == 2) {
                double priceAxisX = canvasWidth - priceAxisWidth;
                if (e.getX() >= priceAxisX) {
                    verticalZoom = 1.0;
                    recalculatePriceRange();
                    redraw();
                    System.out.println("✅ Vertical zoom reset");
                }
            }
        });
    }
    
    private void setupResizeListeners() {
        widthProperty().addListener((obs, oldWidth, newWidth) -> {
            double width = newWidth.doubleValue();
            // Ignores zero sizes and repeats of the stored size so layout passes do not trigger
            // redundant redraws.
            if (width > 0 && width != canvasWidth) {
                canvasWidth = width;
                redraw();
                System.out.println("📏 Width changed: " + width);
            }
        });
        
        heightProperty().addListener((obs, oldHeight, newHeight) -> {
            double height = newHeight.doubleValue();
            if (height > 0 && height != canvasHeight) {
                canvasHeight = height;
                redraw();
                System.out.println("📏 Height changed: " + height);
            }
        });
    }
    
    private void updateCrosshair(MouseEvent e) {
        mouseX = e.getX();
        mouseY = e.getY();
        crosshairVisible = true;
        redraw();
    }
    
    private void handleScroll(ScrollEvent e) {
        // Horizontal zoom
        if (e.getDeltaY() > 0) {
            // Wheel up shrinks the window by 5 candles, so 100 becomes 95, but never below 20.
            visibleCandles = Math.max(20, visibleCandles - 5);
        } else {
            // Capped at the data size but kept at the floor of 20 that zooming in enforces, so a
            // zoom out before any data has arrived does not leave 0 candles visible.
            visibleCandles = Math.max(20, Math.min(candles.size(), visibleCandles + 5));
        }
        // Re-anchors the window on the newest candles for the new width, as setData does.
        if (!candles.isEmpty()) {
            startIndex = Math.max(0, candles.size() - visibleCandles);
            recalculatePriceRange();
        }
        redraw();
    }
    
    private void handleMousePressed(MouseEvent e) {
        // A press on the price axis starts a zoom drag and returns early, so it never reaches the
        // drawing-tool branch.
        double priceAxisX = canvasWidth - priceAxisWidth;
        
        // Check if clicking on price axis for vertical zoom
        if (e.getX() >= priceAxisX) {
            zoomDragging = true;
            dragStartY = e.getY();
            dragStartZoom = verticalZoom;
            return;
        }
        
        // Drawing tool logic
        if (activeDrawingTool != null) {
            // Start drawing
            System.out.println("🖊️ Starting drawing: " + activeDrawingTool);
        }
    }
    
    private void handleMouseReleased(MouseEvent e) {
        // Cleared on any release, wherever the pointer is, so a drag that leaves the axis still
        // ends cleanly.
        zoomDragging = false;
        
        if (activeDrawingTool != null) {
            System.out.println("✅ Drawing finished: " + activeDrawingTool);
        }
    }
    
    private void handleMouseDragged(MouseEvent e) {
        if (zoomDragging) {
            // Vertical zoom
            double deltaY = e.getY() - dragStartY;
            double sensitivity = 200.0;
            // Dragging 100 px up from zoom 1.0 gives 1.0 * (1 + 100/200) = 1.5, and 100 px down
            // gives 0.5; larger values narrow the price range and make candles taller.
            verticalZoom = dragStartZoom * (1.0 - deltaY / sensitivity);
            // Clamped to the range 0.3 to 5.0.
            verticalZoom = Math.max(0.3, Math.min(5.0, verticalZoom));
            
            recalculatePriceRange();
            redraw();
            return;
        }
        
        if (activeDrawingTool != null) {
        }
    }
    
    public void setData(List<CandleData> data) {
        // Copies the list, so later changes to the caller's list do not alter the chart; with
        // empty data the old window and range stay, and redraw shows the empty message.
        this.candles = new ArrayList<>(data);
        if (!data.isEmpty()) {
            // Anchors the window on the newest candles; with 250 candles and 100 visible,
            // startIndex is 150.
            startIndex = Math.max(0, data.size() - visibleCandles);
            recalculatePriceRange();
        }
        redraw();
        System.out.println("📊 Chart data set: " + data.size() + " candles");
    }
    
    public void updateCandle(CandleData candle) {
        if (!candles.isEmpty()) {
            // Replaces the last candle in place, suiting an in-progress bar; with no candles the
            // update is dropped.
            candles.set(candles.size() - 1, candle);
            recalculatePriceRange();
            redraw();
        }
    }
    
    public void addCandle(CandleData candle) {
        candles.add(candle);
        // Slides the window forward so the appended candle stays in view.
        startIndex = Math.max(0, candles.size() - visibleCandles);
        recalculatePriceRange();
        redraw();
    }
    
    public void updatePriceLines(double bid, double ask) {
        this.bidPrice = bid;
        this.askPrice = ask;
        redraw();
    }
    
    private void recalculatePriceRange() {
        minPrice = Double.MAX_VALUE;
        maxPrice = Double.MIN_VALUE;
        
        // Scans only the visible window, so the vertical scale follows what is on screen.
        int endIndex = Math.min(startIndex + visibleCandles, candles.size());
        for (int i = startIndex; i < endIndex; i++) {
            CandleData candle = candles.get(i);
            minPrice = Math.min(minPrice, candle.getLow());
            maxPrice = Math.max(maxPrice, candle.getHigh());
        }
        
        priceRange = maxPrice - minPrice;
        // A flat window would give a zero range; using 1 then padding by 5% leaves 0.05 above and
        // below the price.
        if (priceRange == 0) priceRange = 1;
        
        // Add padding
        double pricePadding = priceRange * 0.05;
        // For lows and highs spanning 1.1000 to 1.1100, the range 0.0100 pads by 0.0005 to 1.0995
        // through 1.1105.
        minPrice -= pricePadding;
        maxPrice += pricePadding;
        priceRange = maxPrice - minPrice;
        
        // Apply vertical zoom
        double center = (minPrice + maxPrice) / 2.0;
        // Zoom shrinks or grows the range around its centre: at zoom 2 the range above, 0.0110,
        // becomes 0.0055, spanning 1.10225 to 1.10775.
        double halfRange = priceRange / (2.0 * verticalZoom);
        minPrice = center - halfRange;
        maxPrice = center + halfRange;
        priceRange = maxPrice - minPrice;
    }
    
    public void setDrawingTool(String tool) {
        // The tool name is stored and only reported in log output by the press and release
        // handlers.
        this.activeDrawingTool = tool;
        System.out.println("🖊️ Drawing tool activated: " + tool);
    }
    
    public void clearDrawingTool() {
        this.activeDrawingTool = null;
        System.out.println("✋ Drawing tool deactivated");
    }
    
    public String getActiveDrawingTool() {
        return activeDrawingTool;
    }
    
    public void registerIndicator(String name, String type, String params) {
        // Keyed by name, so registering an existing name replaces its config.
        indicators.put(name, new IndicatorConfig(type, params));
        System.out.println("📈 Indicator added: " + name + " (" + type + ")");
        redraw();
    }
    
    // Registers the indicator under its type as name
    public void addIndicator(String type, String params) {
        registerIndicator(type, type, params);
    }
    
    public void removeIndicator(String name) {
        // Removing an absent name leaves the map unchanged but still logs and redraws.
        indicators.remove(name);
        System.out.println("🗑️ Indicator removed: " + name);
        redraw();
    }
    
    // ============= REDRAW =============
    
    public void redraw() {
        // Rereads the canvas size on every call so bound or layout-driven sizes are used; a zero
        // size keeps the previous value.
        GraphicsContext gc = getGraphicsContext2D();
        
        // Update canvas dimensions
        double currentWidth = getWidth();
        double currentHeight = getHeight();
        
        if (currentWidth > 0) canvasWidth = currentWidth;
        if (currentHeight > 0) canvasHeight = currentHeight;
        
        // Clear background
        gc.clearRect(0, 0, canvasWidth, canvasHeight);
        // Clears and then fills with the background colour, so nothing from the previous frame
        // survives.
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, canvasWidth, canvasHeight);
        
        // With no candles only the message is drawn, so the price fields are never read on an
        // empty chart.
        if (candles.isEmpty()) {
            drawEmptyMessage(gc);
            return;
        }
        
        // Later steps paint over earlier ones: candles over the grid, price lines and crosshair
        // over candles.
        drawGrid(gc);
        drawCandles(gc);
        drawPriceLabels(gc);
        drawTimeLabels(gc);
        drawPriceLines(gc);
        
        if (crosshairVisible) {
            drawCrosshair(gc);
        }
        
        drawSymbolLabel(gc);
    }
    
    private void drawEmptyMessage(GraphicsContext gc) {
        gc.setFill(textColor);
        gc.setFont(Font.font(16));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.fillText("No data available", canvasWidth / 2, canvasHeight / 2);
    }
    
    private void drawGrid(GraphicsContext gc) {
        double chartHeight = canvasHeight - timeAxisHeight;
        double chartWidth = canvasWidth - priceAxisWidth;
        
        gc.setStroke(gridColor);
        gc.setLineWidth(1);
        
        // Horizontal grid lines
        int horizontalLines = 8;
        for (int i = 0; i <= horizontalLines; i++) {
            // Nine evenly spaced lines from padding to chartHeight - padding, the same y values
            // drawPriceLabels uses, so each label sits on a grid line; with chartHeight 400 they
            // are 47.5 px apart.
            double y = padding + ((chartHeight - 2 * padding) * i) / horizontalLines;
            gc.strokeLine(padding, y, chartWidth, y);
        }
        
        // Vertical grid lines
        int verticalLines = 10;
        for (int i = 0; i <= verticalLines; i++) {
            // Eleven vertical lines spread across the plot width, independent of candle positions.
            double x = padding + ((chartWidth - 2 * padding) * i) / verticalLines;
            gc.strokeLine(x, padding, x, chartHeight);
        }
    }
    
    private void drawCandles(GraphicsContext gc) {
        double chartHeight = canvasHeight - timeAxisHeight;
        double chartWidth = canvasWidth - priceAxisWidth;
        
        int endIndex = Math.min(startIndex + visibleCandles, candles.size());
        double xStep = candleWidth + candleSpacing;
        
        for (int i = startIndex; i < endIndex; i++) {
            CandleData candle = candles.get(i);
            int candleIndex = i - startIndex;
            // Candle centre for slot k is padding + k * 10 + 4, so slot 0 is at x = 14 and slot 1
            // at x = 24.
            double x = padding + candleIndex * xStep + candleWidth / 2;
            
            double openY = priceToY(candle.getOpen(), chartHeight);
            double closeY = priceToY(candle.getClose(), chartHeight);
            double highY = priceToY(candle.getHigh(), chartHeight);
            double lowY = priceToY(candle.getLow(), chartHeight);
            
            // A candle whose close equals its open counts as bullish and is drawn hollow.
            boolean isBullish = candle.getClose() >= candle.getOpen();
            Color candleColor = isBullish ? bullColor : bearColor;
            
            // Wick
            gc.setStroke(candleColor);
            gc.setLineWidth(1);
            gc.strokeLine(x, highY, x, lowY);
            
            // Body
            double bodyTop = Math.min(openY, closeY);
            double bodyHeight = Math.max(openY, closeY) - bodyTop;
            // A one-pixel minimum keeps candles whose open equals their close visible.
            if (bodyHeight < 1) bodyHeight = 1;
            
            if (isBullish) {
                // Bullish bodies are filled with the background colour first, hiding the wick
                // inside the body before the outline is stroked.
                gc.setFill(backgroundColor);
                gc.fillRect(x - candleWidth / 2, bodyTop, candleWidth, bodyHeight);
                gc.setStroke(bullColor);
                gc.strokeRect(x - candleWidth / 2, bodyTop, candleWidth, bodyHeight);
            } else {
                gc.setFill(bearColor);
                gc.fillRect(x - candleWidth / 2, bodyTop, candleWidth, bodyHeight);
            }
        }
    }
    
    private double priceToY(double price, double chartHeight) {
        // maxPrice maps to y = padding and minPrice to chartHeight - padding, linearly; with
        // padding 10 and chartHeight 400, the mid price lands at y = 200.
        if (priceRange == 0) return chartHeight / 2;
        double ratio = (maxPrice - price) / priceRange;
        return padding + ratio * (chartHeight - 2 * padding);
    }
    
    private void drawPriceLabels(GraphicsContext gc) {
        double chartHeight = canvasHeight - timeAxisHeight;
        double chartWidth = canvasWidth - priceAxisWidth;
        
        gc.setFill(textColor);
        gc.setFont(Font.font(10));
        gc.setTextAlign(TextAlignment.CENTER);
        
        int labels = 8;
        for (int i = 0; i <= labels; i++) {
            // Nine labels step down from maxPrice to minPrice in equal parts, printed with five
            // decimals and centred in the axis strip; the +4 roughly centres the text on its line.
            double price = maxPrice - (priceRange * i) / labels;
            double y = padding + ((chartHeight - 2 * padding) * i) / labels;
            gc.fillText(String.format("%.5f", price), chartWidth + priceAxisWidth / 2, y + 4);
        }
    }
    
    private void drawTimeLabels(GraphicsContext gc) {
        double chartHeight = canvasHeight - timeAxisHeight;
        double chartWidth = canvasWidth - priceAxisWidth;
        
        gc.setFill(textColor);
        gc.setFont(Font.font(10));
        gc.setTextAlign(TextAlignment.CENTER);
        
        int endIndex = Math.min(startIndex + visibleCandles, candles.size());
        // Aims at about ten labels: 100 visible candles give a step of 10, and fewer than 10
        // candles give a step of 1.
        int step = Math.max(1, (endIndex - startIndex) / 10);
        
        for (int i = startIndex; i < endIndex && i < candles.size(); i += step) {
            CandleData candle = candles.get(i);
            int candleIndex = i - startIndex;
            double x = padding + candleIndex * (candleWidth + candleSpacing) + candleWidth / 2;
            
            // Only hour and minute are shown, so candles from different days can carry identical
            // labels.
            String time = String.format("%02d:%02d", 
                candle.getTime().getHour(), 
                candle.getTime().getMinute());
            
            // Placed 15 px below the plot, inside the time axis strip.
            gc.fillText(time, x, chartHeight + 15);
        }
    }
    
    private void drawPriceLines(GraphicsContext gc) {
        if (bidPrice == 0 || askPrice == 0) return;
        
        double chartHeight = canvasHeight - timeAxisHeight;
        double chartWidth = canvasWidth - priceAxisWidth;
        
        // Bid line (red)
        if (bidPrice >= minPrice && bidPrice <= maxPrice) {
            double bidY = priceToY(bidPrice, chartHeight);
            gc.setStroke(bearColor);
            gc.setLineWidth(1);
            gc.setLineDashes(5, 5);
            gc.strokeLine(padding, bidY, chartWidth, bidY);
            // Dashes are reset so later strokes on the shared graphics context are solid.
            gc.setLineDashes(0);
            
            gc.setFill(bearColor);
            // The bid label sits above its line and the ask label below, so close prices do not
            // overlap.
            gc.fillText(String.format("Bid %.5f", bidPrice), chartWidth - 70, bidY - 5);
        }
        
        // Ask line (green)
        if (askPrice >= minPrice && askPrice <= maxPrice) {
            double askY = priceToY(askPrice, chartHeight);
            gc.setStroke(bullColor);
            gc.setLineWidth(1);
            gc.setLineDashes(5, 5);
            gc.strokeLine(padding, askY, chartWidth, askY);
            gc.setLineDashes(0);
            
            gc.setFill(bullColor);
            gc.fillText(String.format("Ask %.5f", askPrice), chartWidth - 70, askY + 12);
        }
    }
    
    private void drawCrosshair(GraphicsContext gc) {
        double chartHeight = canvasHeight - timeAxisHeight;
        double chartWidth = canvasWidth - priceAxisWidth;
        
        // Draws only while the pointer is inside the plot area, not over either axis strip.
        if (mouseX < padding || mouseX > chartWidth || mouseY < padding || mouseY > chartHeight) {
            return;
        }
        
        gc.setStroke(crosshairColor);
        gc.setLineWidth(1);
        gc.setLineDashes(3, 3);
        
        // Vertical line
        gc.strokeLine(mouseX, padding, mouseX, chartHeight);
        
        // Horizontal line
        gc.strokeLine(padding, mouseY, chartWidth, mouseY);
        
        gc.setLineDashes(0);
        
        // Price label
        double price = maxPrice - ((mouseY - padding) / (chartHeight - 2 * padding)) * priceRange;
        
        gc.setFill(Color.rgb(42, 46, 57));
        // A dark box in the price axis behind the crosshair price so it stays readable over the
        // axis labels.
        gc.fillRect(chartWidth + 2, mouseY - 10, priceAxisWidth - 4, 20);
        gc.setFill(textColor);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.fillText(String.format("%.5f", price), chartWidth + priceAxisWidth / 2, mouseY + 4);
    }
    
    private void drawSymbolLabel(GraphicsContext gc) {
        gc.setFill(textColor);
        gc.setFont(Font.font(12));
        gc.setTextAlign(TextAlignment.LEFT);
        // Drawn last so it stays on top of grid and candles in the top-left corner.
        gc.fillText(symbol + " - " + timeframe, padding + 5, padding + 15);
    }
    
    // ============= PUBLIC API =============
    
    public void zoomIn() {
        // Steps by 10 candles, twice the mouse wheel step, with the same floor of 20.
        visibleCandles = Math.max(20, visibleCandles - 10);
        if (!candles.isEmpty()) {
            startIndex = Math.max(0, candles.size() - visibleCandles);
            recalculatePriceRange();
        }
        redraw();
    }
    
    public void zoomOut() {
        // Capped at the number of candles but never below 20; with 60 candles and 100 visible the
        // result is 60.
        visibleCandles = Math.max(20, Math.min(candles.size(), visibleCandles + 10));
        if (!candles.isEmpty()) {
            startIndex = Math.max(0, candles.size() - visibleCandles);
            recalculatePriceRange();
        }
        redraw();
    }
    
    @Override
    public void resize(double width, double height) {
        // Stores the size directly so redraw has a size to work with before the property listeners
        // fire.
        this.canvasWidth = width;
        this.canvasHeight = height;
        // Layout calls this too; a size bound to the parent is set by its binding instead.
        if (!widthProperty().isBound()) setWidth(width);
        if (!heightProperty().isBound()) setHeight(height);
        redraw();
        System.out.println("📐 Canvas resized: " + width + "x" + height);
    }
    
    public void setSymbol(String symbol) {
        this.symbol = symbol;
        redraw();
    }
    
    public void setTimeframe(String timeframe) {
        this.timeframe = timeframe;
        redraw();
    }
    
    public String getSymbol() {
        return symbol;
    }
    
    public String getTimeframe() {
        return timeframe;
    }
    
    // Drawing object class
    private static class DrawingObject {
        /**
         * Holds a shape type and two endpoints; the colour is always cyan as set by the
         * constructor.
         */
        String type;
        double x1, y1, x2, y2;
        Color color;
        
        DrawingObject(String type, double x1, double y1, double x2, double y2) {
            this.type = type;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.color = Color.CYAN;
        }
    }
    
    // Indicator config class
    private static class IndicatorConfig {
        /**
         * Type and parameter strings are kept exactly as passed to registerIndicator.
         */
        String type;
        String params;
        
        IndicatorConfig(String type, String params) {
            this.type = type;
            this.params = params;
        }
    }
}
