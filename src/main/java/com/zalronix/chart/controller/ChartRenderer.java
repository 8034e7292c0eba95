/*
 * Draws a candlestick chart onto JavaFX canvases: background, grid, candles, ask/bid/close lines,
 * a hover OHLC tooltip and a crosshair. Each public render method first checks that the canvas has
 * positive size and belongs to a scene. If called off the FX application thread, it reposts itself
 * through Platform.runLater, so the drawing itself runs on that thread. Price range, candle width
 * and the visible candle list come from a viewport object taken from the controller at
 * construction and queried by reflection, while price-to-pixel mapping goes through
 * controller.priceToY. Candle values are read by extractPrice, which substitutes 0.0 on failure.
 * renderBackground, renderGrid and renderCrosshair each clear their whole canvas first, so on a
 * shared canvas the order of calls decides what stays visible.
 */
package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * Chart Renderer
 * 
 * Responsibility: Render core chart visuals - candlesticks, grids, background, etc.
 * 
 * Features: Candle rendering, grid lines, ask/bid lines, crosshair, OHLC display.
 */
public class ChartRenderer {
    
    // === DEPENDENCIES ===
    private final ChartAreaController controller;
    private final Object config;
    /**
     * Fetched once in the constructor and reused by every render call; all access goes through
     * reflection, so a missing or renamed method surfaces as an exception caught and logged by the
     * calling method.
     */
    private final Object viewport;
    
    // === RENDERING CONSTANTS ===
    private static final double MIN_CANDLE_WIDTH = 1.0;
    private static final double OPTIMAL_CANDLE_WIDTH = 8.0;
    private static final int MAX_VISIBLE_CANDLES = 1000;
    private static final double WICK_WIDTH_RATIO = 0.1;
    private static final double VOLUME_HEIGHT_RATIO = 0.3;
    private static final double GRID_OPACITY = 0.3;
    
    /**
     * Constructor with dependencies
     */
    public ChartRenderer(ChartAreaController controller, Object config) {
        this.controller = controller;
        this.config = config;
        this.viewport = controller.getChartViewport();
    }

    // Helpers: reduce flicker by guarding canvas state and threading
    private boolean guardCanvasReady(Canvas canvas) {
        // A canvas with zero width or height, or one not yet attached to a scene, is skipped
        // silently rather than drawn into.
        return canvas != null && canvas.getWidth() > 0 && canvas.getHeight() > 0 && canvas.getScene() != null;
    }

    /**
     * Returns true when the work was reposted to the FX thread; every caller returns at once in
     * that case, so the body runs only once, on the FX thread, where the posted lambda re-enters
     * the same method and repeats the readiness check.
     */
    private boolean ensureFxThread(Runnable r) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(r);
            return true; // deferred
        }
        return false; // already on FX thread
    }
    
    /**
     * 🎨 RENDER CANDLESTICK BACKGROUND
     */
    public void renderBackground(Canvas canvas) {
        if (!guardCanvasReady(canvas)) return;
        // The guard above runs before the thread hop and again inside the reposted call, since the
        // canvas may have changed size or been detached in between.
        if (ensureFxThread(() -> renderBackground(canvas))) return;
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        
        Color bgColor = Color.web("#1e1e1e"); // Dark theme
        gc.setFill(bgColor);
        gc.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }
    
    /**
     * 🎨 RENDER GRID LINES
     */
    public void renderGrid(Canvas canvas) {
        if (!guardCanvasReady(canvas)) return;
        if (ensureFxThread(() -> renderGrid(canvas))) return;
        GraphicsContext gc = canvas.getGraphicsContext2D();
        // Ensure grid does not stack over repeated calls within the same frame
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        
        // Fine-tune grid appearance
        Color gridColor = Color.web("#333333"); // Subtle dark gray
        // Color.web yields an opaque colour, so it is rebuilt with GRID_OPACITY (0.3) as alpha to
        // keep grid lines faint behind the candles.
        gc.setStroke(Color.color(gridColor.getRed(), gridColor.getGreen(), gridColor.getBlue(), GRID_OPACITY));
        gc.setLineWidth(0.5);
        
        // Horizontal lines (price levels)
        renderHorizontalGridLines(gc, width, height);
        
        // Vertical lines (time intervals)
        renderVerticalGridLines(gc, width, height);
    }
    
    /**
     * Render horizontal grid lines for price levels
     */
    private void renderHorizontalGridLines(GraphicsContext gc, double width, double height) {
        try {
            double minPrice = (double) viewport.getClass().getMethod("getMinPrice").invoke(viewport);
            double maxPrice = (double) viewport.getClass().getMethod("getMaxPrice").invoke(viewport);
            double priceRange = maxPrice - minPrice;
            
            // Without this, a flat or inverted range gives a zero step, log10(0) makes the
            // magnitude zero, niceStep becomes 0 and the loop below would never advance.
            if (priceRange <= 0) return;
            
            // Calculate optimal grid spacing
            int targetGridLines = calculateOptimalGridLines((int) height);
            // Example: height 600 gives 600 / 40 = 15 target lines; a price range of 0.0150 then
            // gives a raw step of 0.001.
            double priceStep = priceRange / targetGridLines;
            
            // Round to nice numbers
            double niceStep = calculateNiceStep(priceStep);
            // First multiple of the step at or above minPrice; e.g. minPrice 1.0823 with step
            // 0.002 gives ceil(541.15) = 542, so the first line is at 1.084.
            double startPrice = Math.ceil(minPrice / niceStep) * niceStep;
            
            for (double price = startPrice; price <= maxPrice; price += niceStep) {
                double y = controller.priceToY(price);
                // priceToY can map a price outside the canvas, so only lines that land within
                // 0..height are stroked.
                if (y >= 0 && y <= height) {
                    gc.strokeLine(0, y, width, y);
                }
            }
            
        } catch (Exception e) {
            System.err.println("⚠️ Error rendering horizontal grid: " + e.getMessage());
        }
    }
    
    /**
     * Render vertical grid lines for time intervals  
     */
    private void renderVerticalGridLines(GraphicsContext gc, double width, double height) {
        try {
            @SuppressWarnings("unchecked")
            List<Object> visibleCandles = (List<Object>) viewport.getClass()
                    .getMethod("getVisibleCandles").invoke(viewport);
            
            // A null list throws here and is caught below, so it behaves like an empty one apart
            // from the log line.
            if (visibleCandles.isEmpty()) return;
            
            double candleWidth = (double) viewport.getClass().getMethod("getCandleWidth").invoke(viewport);
            // About one line per 50 pixels: width 8 gives (int) 6.25 = 6, a line every 6 candles
            // (48 px); widths above 50 give 0, which is clamped to 1 so the loop still advances.
            int gridInterval = Math.max(1, (int)(50 / candleWidth)); // Show grid every ~50 pixels
            
            for (int i = 0; i < visibleCandles.size(); i += gridInterval) {
                // Same centre formula as the candle drawing, so vertical grid lines pass through
                // candle wicks.
                double x = i * candleWidth + candleWidth / 2;
                if (x >= 0 && x <= width) {
                    gc.strokeLine(x, 0, x, height);
                }
            }
            
        } catch (Exception e) {
            System.err.println("⚠️ Error rendering vertical grid: " + e.getMessage());
        }
    }
    
    /**
     * Calculate optimal number of grid lines
     */
    private int calculateOptimalGridLines(int chartHeight) {
        // More grid lines for taller charts
        return Math.max(5, Math.min(20, chartHeight / 40));
    }
    
    /**
     * Calculate "nice" price step (1, 2, 5, 10, 20, 50, etc.)
     */
    private double calculateNiceStep(double rawStep) {
        // Power of ten at or below the raw step, then rounded up to 1, 2, 5 or 10 times it; e.g.
        // 0.0023 gives magnitude 0.001, normalized 2.3, and a nice step of 0.005.
        double magnitude = Math.pow(10, Math.floor(Math.log10(Math.abs(rawStep))));
        double normalizedStep = rawStep / magnitude;
        
        double niceStep;
        if (normalizedStep <= 1) niceStep = 1;
        else if (normalizedStep <= 2) niceStep = 2;
        else if (normalizedStep <= 5) niceStep = 5;
        else niceStep = 10;
        
        // The result is never smaller than a positive raw step, so the drawn line count never
        // exceeds the target from calculateOptimalGridLines.
        return niceStep * magnitude;
    }
    
    // =====================================
    // CANDLESTICK RENDERING
    // =====================================
    
    /**
     * Main candlestick rendering method
     */
    public void renderCandles(Canvas canvas, List<Object> candles) {
        if (!guardCanvasReady(canvas)) return;
        // The lambda captures the same list reference, so the deferred call reads whatever it
        // contains once the FX thread runs.
        if (ensureFxThread(() -> renderCandles(canvas, candles))) return;
        
        if (candles == null || candles.isEmpty()) {
            return; // Silently return for empty candles to reduce spam
        }
        
        GraphicsContext gc = canvas.getGraphicsContext2D();
        
        try {
            // The cast unboxes the reflected Double; a null or non-Double result throws and is
            // logged instead of drawing.
            double candleWidth = (double) viewport.getClass().getMethod("getCandleWidth").invoke(viewport);
            
            // Optimize rendering based on candle width
            if (candleWidth < MIN_CANDLE_WIDTH) {
                // Below MIN_CANDLE_WIDTH (1 px) bodies would be invisible, so each candle becomes
                // a single high-low line.
                renderOptimizedCandles(gc, candles, candleWidth);
            } else {
                renderDetailedCandles(gc, candles, candleWidth);
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error rendering candles: " + e.getMessage());
        }
    }
    
    /**
     * Render detailed candles with full OHLC visualization
     */
    private void renderDetailedCandles(GraphicsContext gc, List<Object> candles, double candleWidth) {
        // Body fills 80% of the slot and the wick 10%, with floors of 1 and 0.5 px; width 8 gives
        // a 6.4 px body and a 0.8 px wick.
        double bodyWidth = Math.max(1.0, candleWidth * 0.8);
        double wickWidth = Math.max(0.5, candleWidth * WICK_WIDTH_RATIO);
        
        for (int i = 0; i < candles.size(); i++) {
            Object candle = candles.get(i);
            // Position comes from list index alone, so index 0 sits at the left edge and the
            // caller must pass only the visible slice in screen order.
            double x = i * candleWidth + candleWidth / 2;
            
            try {
                // Get OHLC values
                double open = extractPrice(candle, "getOpen");
                double close = extractPrice(candle, "getClose");
                double high = extractPrice(candle, "getHigh");
                double low = extractPrice(candle, "getLow");
                
                // Convert to Y coordinates
                double yOpen = controller.priceToY(open);
                double yClose = controller.priceToY(close);
                double yHigh = controller.priceToY(high);
                double yLow = controller.priceToY(low);

                // Determine candle color
                Color candleColor = close > open ? Color.GREEN : Color.RED;
                
                // 1. Draw wick (high-low line)
                gc.setStroke(Color.GRAY);
                gc.setLineWidth(wickWidth);
                gc.strokeLine(x, yHigh, x, yLow);
                
                // 2. Draw body (open-close rectangle)
                double bodyTop = Math.min(yOpen, yClose);
                // A body under one pixel tall is drawn as a horizontal tick at the open price; an
                // equal open and close is coloured red, since green needs close strictly above
                // open.
                double bodyHeight = Math.abs(yClose - yOpen);
                
                if (bodyHeight < 1.0) {
                    // Doji candle - draw horizontal line
                    gc.setStroke(candleColor);
                    gc.setLineWidth(1.0);
                    gc.strokeLine(x - bodyWidth / 2, yOpen, x + bodyWidth / 2, yOpen);
                } else {
                    // Regular candle - draw filled rectangle
                    gc.setFill(candleColor);
                    gc.fillRect(x - bodyWidth / 2, bodyTop, bodyWidth, bodyHeight);
                }
                
            } catch (Exception e) {
                // Caught per candle, so one bad candle is logged and skipped while the rest still
                // draw.
                System.err.println("⚠️ Error rendering candle " + i + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Render optimized candles for very narrow candle widths
     */
    private void renderOptimizedCandles(GraphicsContext gc, List<Object> candles, double candleWidth) {
        // At very low zoom, just render simple vertical lines
        gc.setLineWidth(Math.max(0.5, candleWidth));
        
        for (int i = 0; i < candles.size(); i++) {
            Object candle = candles.get(i);
            double x = i * candleWidth + candleWidth / 2;
            
            try {
                double high = extractPrice(candle, "getHigh");
                double low = extractPrice(candle, "getLow");
                double open = extractPrice(candle, "getOpen");
                // Open and close only choose the colour here; the line spans high to low with a
                // width equal to the candle width, at least 0.5 px.
                double close = extractPrice(candle, "getClose");
                
                double yHigh = controller.priceToY(high);
                double yLow = controller.priceToY(low);
                
                // Color based on direction
                gc.setStroke(close > open ? Color.GREEN : Color.RED);
                gc.strokeLine(x, yHigh, x, yLow);
                
            } catch (Exception e) {
                System.err.println("⚠️ Error rendering optimized candle " + i + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Extract OHLC value from candle object, via reflection for non-CandleData types
     */
    private double extractPrice(Object candle, String methodName) {
        try {
            // First try if candle is CandleData
            if (candle instanceof CandleData candleData) {
                // CandleData is read directly with no reflection; any method name besides the four
                // OHLC getters yields 0.
                switch (methodName) {
                    case "getOpen": return candleData.getOpen();
                    case "getClose": return candleData.getClose();
                    case "getHigh": return candleData.getHigh();
                    case "getLow": return candleData.getLow();
                    default: return 0;
                }
            }
            
            // Fallback to reflection for other candle types
            Object result = candle.getClass().getMethod(methodName).invoke(candle);
            // A null or non-numeric return value is treated as 0.0 instead of throwing.
            if (!(result instanceof Number)) {
                return 0.0;
            }
            return ((Number) result).doubleValue();
        } catch (Exception e) {
            System.err.println("⚠️ Error extracting price: " + e.getMessage());
            // Failures yield 0.0, which callers pass to priceToY like any real price.
            return 0.0;
        }
    }
    
    /**
     * Render Ask/Bid lines for trading context
     */
    public void renderAskBidLines(Canvas canvas) {
        if (!guardCanvasReady(canvas)) return;
        if (ensureFxThread(() -> renderAskBidLines(canvas))) return;
        // Works on a copy of the controller's list, and the last element is taken as the candle
        // whose close sets all three lines.
        List<Object> candles = new ArrayList<>(controller.getCompatibleCandleData());
        if (candles.isEmpty()) return;
        
        GraphicsContext gc = canvas.getGraphicsContext2D();
        Object lastCandle = candles.get(candles.size() - 1);
        
        try {
            double close = extractPrice(lastCandle, "getClose");
            double yClose = controller.priceToY(close);
            
            // Approximate ask/bid spread as 0.01% of the close price
            double spread = close * 0.0001;
            double ask = close + spread / 2;
            double bid = close - spread / 2;
            
            double yAsk = controller.priceToY(ask);
            double yBid = controller.priceToY(bid);
            
            double canvasWidth = canvas.getWidth();
            
            // Draw ask line (blue)
            gc.setStroke(Color.BLUE);
            gc.setLineWidth(1.0);
            // Dash settings persist on the GraphicsContext, which is why they are cleared again
            // before the solid close line is stroked.
            gc.setLineDashes(5, 5);
            gc.strokeLine(0, yAsk, canvasWidth, yAsk);
            
            // Draw bid line (orange) 
            gc.setStroke(Color.ORANGE);
            gc.setLineWidth(1.0);
            gc.setLineDashes(5, 5);
            gc.strokeLine(0, yBid, canvasWidth, yBid);
            
            // Reset line dashes
            gc.setLineDashes();
            
            // Draw close line (solid, colored by direction)
            double open = extractPrice(lastCandle, "getOpen");
            gc.setStroke(close > open ? Color.GREEN : Color.RED);
            gc.setLineWidth(2.0);
            // The close line is drawn last and thicker, so it sits above both dashed lines where
            // they overlap.
            gc.strokeLine(0, yClose, canvasWidth, yClose);
            
        } catch (Exception e) {
            System.err.println("⚠️ Error rendering ask/bid lines: " + e.getMessage());
        }
    }
    
    /**
     * Render OHLC info display on hover
     */
    public void renderOHLCDisplay(Canvas canvas, double mouseX, double mouseY) {
        if (!guardCanvasReady(canvas)) return;
        if (ensureFxThread(() -> renderOHLCDisplay(canvas, mouseX, mouseY))) return;
        
        try {
            @SuppressWarnings("unchecked")
            List<Object> visibleCandles = (List<Object>) viewport.getClass().getMethod("getVisibleCandles").invoke(viewport);
            
            // Find candle at mouse position
            int candleIndex = (int) (mouseX / (Double) viewport.getClass().getMethod("getCandleWidth").invoke(viewport));
            
            // Pointer positions left of the first or right of the last visible candle draw
            // nothing.
            if (candleIndex < 0 || candleIndex >= visibleCandles.size()) return;
            
            Object candle = visibleCandles.get(candleIndex);
            
            // Extract OHLC values
            double open = extractPrice(candle, "getOpen");
            double high = extractPrice(candle, "getHigh");
            double low = extractPrice(candle, "getLow");
            double close = extractPrice(candle, "getClose");
            
            // Format OHLC string
            String ohlcText = String.format("O: %.5f  H: %.5f  L: %.5f  C: %.5f", open, high, low, close);
            
            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.setFont(Font.font("Segoe UI", FontWeight.NORMAL, 11));
            gc.setTextAlign(TextAlignment.LEFT);
            
            // Calculate text position and size
            double textWidth = ohlcText.length() * 6.5;  // Approximate character width
            double textHeight = 20;
            double padding = 8;
            
            // Position tooltip near mouse but ensure it stays in canvas bounds
            double tooltipX = Math.min(mouseX + 10, canvas.getWidth() - textWidth - padding * 2);
            // Placed 30 px above the pointer, but never higher than y = 20.
            double tooltipY = Math.max(20, mouseY - 30);
            
            // Draw semi-transparent background
            gc.setFill(Color.rgb(40, 40, 40, 0.9));
            // The box is text width plus 16 wide and 28 tall, with 5 px rounded corners.
            gc.fillRoundRect(tooltipX, tooltipY, textWidth + padding * 2, textHeight + padding, 5, 5);
            
            // Add border for better definition
            gc.setStroke(Color.rgb(100, 100, 100));
            gc.setLineWidth(1.0);
            gc.strokeRoundRect(tooltipX, tooltipY, textWidth + padding * 2, textHeight + padding, 5, 5);
            
            // Draw text
            gc.setFill(Color.WHITE);
            // Text baseline sits 18 px below the box top, which is half the text height plus the
            // padding.
            gc.fillText(ohlcText, tooltipX + padding, tooltipY + textHeight / 2 + padding);
            
        } catch (Exception e) {
            System.err.println("⚠️ Error rendering OHLC display: " + e.getMessage());
        }
    }
    
    /**
     * Render crosshair at mouse position
     */
    public void renderCrosshair(Canvas canvas, double x, double y) {
        if (!guardCanvasReady(canvas)) return;
        if (ensureFxThread(() -> renderCrosshair(canvas, x, y))) return;
        
        GraphicsContext gc = canvas.getGraphicsContext2D();
        
        // Clear previous crosshair
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        
        // Draw crosshair lines
        gc.setStroke(Color.rgb(150, 150, 150, 0.8));
        gc.setLineWidth(1.0);
        // The 3-on/3-off dash applies to both lines and is reset afterwards so later strokes on
        // this context are solid.
        gc.setLineDashes(3, 3);
        
        // Horizontal line
        gc.strokeLine(0, y, canvas.getWidth(), y);
        
        // Vertical line  
        gc.strokeLine(x, 0, x, canvas.getHeight());
        
        // Reset line dashes
        gc.setLineDashes();
    }
    
    /**
     * Format price for display
     */
    private String formatPrice(double price) {
        if (price < 0.01) {
            return String.format("%.6f", price);
        } else if (price < 1.0) {
            return String.format("%.5f", price);
        } else if (price < 100.0) {
            return String.format("%.4f", price);
        } else if (price < 10000.0) {
            return String.format("%.2f", price);
        } else {
            return String.format("%.0f", price);
        }
    }
    
    /**
     * Apply rendering quality settings
     */
    public void setRenderingHints(GraphicsContext gc) {
        // Enable image smoothing
        gc.setImageSmoothing(true);
    }
    
    /**
     * Check if rendering should be skipped
     */
    public boolean shouldSkipRendering(Canvas canvas) {
        // Unlike guardCanvasReady, this tests visibility instead of scene attachment, so the two
        // checks can disagree for a hidden canvas that is still in a scene.
        return canvas == null || 
               canvas.getWidth() <= 0 || 
               canvas.getHeight() <= 0 ||
               !canvas.isVisible();
    }
}
