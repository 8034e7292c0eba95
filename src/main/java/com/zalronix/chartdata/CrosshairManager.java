package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * CROSSHAIR (lignes + bulles)
 * 
 * Principe:
 * ---------
 * - La crosshair suit STRICTEMENT la position de la souris.
 * - Les lignes ne sont jamais "symétriées" autour du curseur.
 * - Les bulles (axes) sont recentrées autour du curseur.
 */
public class CrosshairManager {
    
    // ==================== DEPENDENCIES ====================

    private Line horizontalLine;
    private Line verticalLine;
    private Canvas priceAxisCanvas;
    private Canvas timeAxisCanvas;
    private Pane chartPane;

    private PriceAxisRenderer dataSource;
    private CandleTimeAxisRenderer renderer;

    // ==================== STATE ====================

    private boolean enabled = false;
    private boolean visible = false;
    private double mouseX = 0.0;
    private double mouseY = 0.0;
    private double priceBadgeY = -1.0;
    private double timeBadgeX = -1.0;

    private final double BADGE_HEIGHT = 20.0;
    private final double BADGE_WIDTH = 100.0;

    private List<OhlcData> candles;
    private double minPrice;
    private double maxPrice;
    private double chartWidth;
    private double chartHeight;
    private int visibleCandles;

    private Timeframe timeframeManager;

    // Couleurs
    private Color lineColor = Color.rgb(149, 165, 166, 0.8);
    private Color badgeColor = Color.rgb(50, 50, 50, 0.95);
    private Color textColor = Color.WHITE;

    // Throttle global pour limiter la fréquence de rerendu des axes
    private Runnable axisRerenderCallback;
    private long lastAxisRerenderTime = 0L;
    private static final long AXIS_RERENDER_INTERVAL_MS = 50L;
    
    // ==================== CONSTRUCTOR ====================
    
    public CrosshairManager() {
        this.timeframeManager = new Timeframe();
    }
    
    /**
     * Initializes crosshair on specified lines and canvases.
     */
    public void setup(Line horizontalLine, Line verticalLine,
                     Canvas priceAxisCanvas, Canvas timeAxisCanvas,
                     Pane chartPane) {
        this.horizontalLine = horizontalLine;
        this.verticalLine = verticalLine;
        this.priceAxisCanvas = priceAxisCanvas;
        this.timeAxisCanvas = timeAxisCanvas;
        this.chartPane = chartPane;

        // Lignes du curseur (créées par l'appelant)
        if (horizontalLine != null) {
            horizontalLine.setStroke(lineColor);
            horizontalLine.setStrokeWidth(1.0);
            horizontalLine.setVisible(false);
            horizontalLine.setMouseTransparent( true);
        }
        if (verticalLine != null) {
            verticalLine.setStroke(lineColor);
            verticalLine.setStrokeWidth(1.0);
            verticalLine.setVisible(false);
            verticalLine.setMouseTransparent(true);
        }

        System.out.println("\u2705 CrosshairManager initialized (external mouse handling)");
    }

    // ==================== CONTROLLER API ====================

    /** Le controller doit appeler ça pour passer les sources de data/rendu. */
    public void bindSources(PriceAxisRenderer dataSource, CandleTimeAxisRenderer renderer) {
        this.dataSource = dataSource;
        this.renderer = renderer;
    }

    /** No-op: crosshair ne se redessine que sur mouvement souris, pas sur events d'AxisRenderer. */
    public void bindListeners(PriceAxisRenderer2 legacyDataSource,
                              final TimeAxisRenderer renderingEngine) {
        // intentionnellement vide
    }

    public void setAxisRerenderCallback(Runnable cb) {
        this.axisRerenderCallback = cb;
    }

    private void fireAxisRerender() {
        if (axisRerenderCallback != null) {
            axisRerenderCallback.run();
        }
    }

    /** Force un redraw visuel des bulles (si visibles). */
    public void redraw() {
        if (!enabled || !visible) return;
        drawPriceBadge();
        drawTimeBadge();
    }

    // ==================== PURE MOUSE-DRIVEN REFRESH ====================
    /** Recentre la crosshair exactement sous la souris (quand visible). */
    private void updateCrosshair() {
        if (!enabled || !visible) return;
        // All drawing is deferred to the FX thread. Because mouseX and mouseY are read inside the
        // lambda, a queued update draws the latest position rather than the one at queue time.
        Platform.runLater(() -> {
            positionLines();

            // Rerendu des axes limité à un intervalle minimal
            long now = System.currentTimeMillis();
            // Axis repaints are limited to one per 50 ms. Badges are drawn after the repaint,
            // which clears old badges, so the order matters; between repaints the last badges
            // (one pixel wider for their border) are cleared here instead.
            if (now - lastAxisRerenderTime > AXIS_RERENDER_INTERVAL_MS) {
                fireAxisRerender();
                lastAxisRerenderTime = now;
            } else {
                if (priceAxisCanvas != null && priceBadgeY >= 0) {
                    priceAxisCanvas.getGraphicsContext2D().clearRect(0, priceBadgeY - 1,
                            priceAxisCanvas.getWidth(), BADGE_HEIGHT + 2);
                }
                if (timeAxisCanvas != null && timeBadgeX >= 0) {
                    timeAxisCanvas.getGraphicsContext2D().clearRect(timeBadgeX - 1, 1, BADGE_WIDTH + 2, BADGE_HEIGHT + 2);
                }
            }

            drawPriceBadge();
            drawTimeBadge();
        });
    }

    private void positionLines() {
        if (horizontalLine == null || verticalLine == null || chartPane == null) return;
        final double paneW = chartPane.getWidth();

        // Ligne horizontale: y = mouseY
        horizontalLine.setStartX(0);
        horizontalLine.setEndX(paneW);
        horizontalLine.setStartY(mouseY);
        horizontalLine.setEndY(mouseY);
        horizontalLine.setVisible(true);
        // Unmanaged, so pane layout does not reposition the lines away from their explicit
        // coordinates.
        horizontalLine.setManaged(false);

        // Ligne verticale: x = mouseX
        verticalLine.setStartX(mouseX);
        verticalLine.setEndX(mouseX);
        verticalLine.setStartY(0);
        // The horizontal line spans the pane width, but the vertical one uses the chartHeight set
        // through setData; it stays at zero length until setData has been called.
        verticalLine.setEndY(chartHeight);
        verticalLine.setVisible(true);
        verticalLine.setManaged(false);

        horizontalLine.toFront();
        verticalLine.toFront();

    }

    private void drawPriceBadge() {
        if (priceAxisCanvas == null || maxPrice <= minPrice || chartHeight <= 0) {
            return;
        }

        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
        double priceRange = maxPrice - minPrice;
        // Screen Y grows downward, so it is inverted. With min 1.0, max 2.0, height 400 and mouseY
        // 100, this gives 0.75 and a price of 1.75.
        double normalizedY = 1.0 - (mouseY / chartHeight);
        double price = minPrice + (normalizedY * priceRange);

        // Centre la bulle sur le curseur
        double badgeY = Math.max(0, Math.min(mouseY - BADGE_HEIGHT / 2.0, 
                                            priceAxisCanvas.getHeight() - BADGE_HEIGHT));
        double axisWidth = priceAxisCanvas.getWidth();

        // Badge background
        gc.setFill(badgeColor);
        gc.fillRect(0, badgeY, axisWidth, BADGE_HEIGHT);

        // Border
        gc.setStroke(Color.rgb(100, 100, 100));
        gc.setLineWidth(1.0);
        gc.strokeRect(0, badgeY, axisWidth, BADGE_HEIGHT);

        // Text
        gc.setFill(textColor);
        gc.setFont(Font.font("Consolas", FontWeight.NORMAL, 11));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);

        String priceText = String.format("%.5f", price);
        gc.fillText(priceText, axisWidth / 2.0, badgeY + BADGE_HEIGHT / 2.0);

        priceBadgeY = badgeY;
    }

    private void drawTimeBadge() {
        if (timeAxisCanvas == null || candles == null || candles.isEmpty() || chartWidth <= 0 || visibleCandles <= 0) {
            return;
        }

        GraphicsContext gc = timeAxisCanvas.getGraphicsContext2D();
        double axisWidth = timeAxisCanvas.getWidth();
        double candleWidth = axisWidth / visibleCandles;

        // When there are fewer candles than slots, they are right-aligned. For example, 50 candles
        // in 150 slots on a 600 px axis start at x = 600 - 200 = 400.
        double offsetStartX = Math.max(0, axisWidth - (candles.size() * candleWidth));
        double adjustedX = mouseX - offsetStartX;
        if (adjustedX < 0) return;

        // This index assumes the candles list holds exactly the visible candles starting at the
        // left; scrollOffset is not applied here.
        int candleIndex = (int) (adjustedX / candleWidth);
        if (candleIndex < 0 || candleIndex >= candles.size()) return;

        OhlcData candle = candles.get(candleIndex);
        // A null candle or time simply skips the badge and leaves any previous badge as drawn.
        if (candle == null || candle.getTime() == null) return;

        String timeText = timeframeManager.formatCandleTime(candle.getTime());

        // Centre la bulle sur X
        double badgeX = Math.max(0, Math.min(mouseX - BADGE_WIDTH / 2.0, axisWidth - BADGE_WIDTH));
        double badgeY = 2.0;

        // Badge background
        gc.setFill(badgeColor);
        gc.fillRect(badgeX, badgeY, BADGE_WIDTH, BADGE_HEIGHT);

        // Border
        gc.setStroke(Color.rgb(100, 100, 100));
        gc.setLineWidth(1.0);
        gc.strokeRect(badgeX, badgeY, BADGE_WIDTH, BADGE_HEIGHT);

        // Text
        gc.setFill(textColor);
        gc.setFont(Font.font("Consolas", FontWeight.NORMAL, 10));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.fillText(timeText, badgeX + BADGE_WIDTH / 2.0, badgeY + BADGE_HEIGHT / 2.0);

        timeBadgeX = badgeX;
    }

    private void hideCrosshair() {

        Platform.runLater(() -> {
            if (horizontalLine != null) horizontalLine.setVisible(false);
            if (verticalLine != null) verticalLine.setVisible(false);


            // The badges are painted onto the axis canvases, so hiding them depends on the
            // callback repainting those axes; without a callback, stale badges remain.
            fireAxisRerender();          // efface les bulles dans les axes
            // On ne change pas positions; suffit de cacher.
            priceBadgeY = -1;
            timeBadgeX = -1;
        });
    }

    // ==================== DATA SETTERS ====================
    
    /**
     * Sets current chart data used to compute the crosshair labels.
     */
    public void setData(List<OhlcData> candles,
                       double minPrice, double maxPrice,
                       double chartWidth, double chartHeight,
                       int visibleCandles) {
        this.candles = candles;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.chartWidth = chartWidth;
        this.chartHeight = chartHeight;
        this.visibleCandles = visibleCandles;
    }
    
    // ==================== MOUSE EVENT HANDLERS ====================
    
    /**
     * Handles mouse moved event from chart pane.
     * Updates crosshair position and redraws.
     */
    public void onMouseMoved(MouseEvent event) {
        if (!enabled) return;
        
        double rawMouseX = event.getX();
        double rawMouseY = event.getY();

        // Pas de smoothing : c'est LA SOURIS qui commande
        mouseX = rawMouseX;
        mouseY = rawMouseY;

        visible = true;
        updateCrosshair();
    }
    
    /**
     * Handles mouse entered event.
     */
    public void onMouseEntered(MouseEvent event) {
        if (!enabled) return;
        visible = true;
        updateCrosshair();
    }
    
    /**
     * Handles mouse exited event - hides crosshair.
     */
    public void onMouseExited(MouseEvent event) {
        // Hiding runs even when the crosshair is disabled, so exiting always clears it.
        visible = false;
        hideCrosshair();
    }
    
    // ==================== CONFIGURATION ====================
    
    /**
     * Sets external timeframe manager for time formatting.
     */
    public void setTimeframeManager(Timeframe manager) {
        if (manager != null) {
            this.timeframeManager = manager;
        }
    }
    
    /**
     * Enables crosshair.
     */
    public void enable() {
        enabled = true;
        // NO console output
    }
    
    /**
     * Disables crosshair.
     */
    public void disable() {
        enabled = false;
        visible = false;
        hideCrosshair();
        // NO console output
    }
    
    /**
     * Toggles crosshair enable/disable.
     */
    public void toggle() {
        if (enabled) {
            disable();
        } else {
            enable();
        }
    }
    
    /**
     * Sets line color.
     */
    public void setLineColor(Color color) {
        if (color != null) {
            this.lineColor = color;
            if (horizontalLine != null) horizontalLine.setStroke(color);
            if (verticalLine != null) verticalLine.setStroke(color);
        }
    }
    
    /**
     * Sets label background color.
     */
    public void setLabelBackgroundColor(Color color) {
        if (color != null) {
            this.badgeColor = color;
        }
    }
    
    /**
     * Sets label text color.
     */
    public void setLabelTextColor(Color color) {
        if (color != null) {
            this.textColor = color;
        }
    }
    
    /**
     * Sets line width for both crosshair lines.
     */
    public void setLineWidth(double width) {
        if (width > 0) {
            if (horizontalLine != null) horizontalLine.setStrokeWidth(width);
            if (verticalLine != null) verticalLine.setStrokeWidth(width);
        }
    }
    
    // ==================== STATE ACCESSORS ====================
    
    public boolean isEnabled() { return enabled; }
    public boolean isVisible() { return visible; }
    public double getCurrentMouseX() { return mouseX; }
    public double getCurrentMouseY() { return mouseY; }
    
    /**
     * Gets price at current mouse position.
     */
    public double getPriceAtMouse() {
        if (maxPrice <= minPrice || chartHeight <= 0) return 0;
        double priceRange = maxPrice - minPrice;
        double normalizedY = 1.0 - (mouseY / chartHeight);
        return minPrice + (normalizedY * priceRange);
    }
    
    /**
     * Gets candle index at current mouse position.
     */
    public int getCandleIndexAtMouse() {
        if (chartWidth <= 0 || visibleCandles <= 0) return -1;
        // Fewer candles than slots are right-aligned, as in drawTimeBadge, so the index matches
        // the badge's candle.
        double candleWidth = chartWidth / visibleCandles;
        double offsetStartX = candles == null ? 0 : Math.max(0, chartWidth - (candles.size() * candleWidth));
        double adjustedX = mouseX - offsetStartX;
        return adjustedX < 0 ? -1 : (int) (adjustedX / candleWidth);
    }
    
    /**
     * Gets candle at current mouse position.
     */
    public OhlcData getCandleAtMouse() {
        if (candles == null) return null;
        int index = getCandleIndexAtMouse();
        if (index >= 0 && index < candles.size()) {
            return candles.get(index);
        }
        return null;
    }
    
    // ==================== CLEANUP ====================
    
    public void cleanup() {
        hideCrosshair();
        
        if (chartPane != null) {
            // This only clears the pane handlers; those for the lines are kept, and the lines stay
            // attached to their parent.
            chartPane.setOnMouseMoved(null);
            chartPane.setOnMouseEntered(null);
            chartPane.setOnMouseExited(null);
        }
        
        // Les lignes ne sont pas retirées de leur parent
        
        // NO console output
    }
}
