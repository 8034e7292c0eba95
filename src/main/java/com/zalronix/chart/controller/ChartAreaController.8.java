package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.chartdata.ChartShiftControl;
import com.zalronix.chartdata.Timeframe;
import com.zalronix.controller.MarketWatchAreaController;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.util.Duration;

/**
 * This controller receives Market Watch price pushes and also polls Market Watch every 500 ms. It
 * keeps the last candle's close at the bid/ask midpoint.
 */
public class ChartAreaController implements MarketWatchAreaController.PriceUpdateListener, Initializable {
    
    private ChartShiftControl shiftLineManager;
    private Timeframe timeframeManager;
    private boolean autoScrollEnabled = true;
    
    // Price Update System
    private Timeline priceUpdateTimeline;
    /**
     * The current* price fields are used by calculatePriceY. priceMin/priceMax serve the viewport,
     * and the two pairs are computed separately.
     */
    private double currentMinPrice = 0;
    private double currentMaxPrice = 0;
    private double currentPriceRange = 0;
    private ChartViewport viewport;
    private boolean showGrid = true;
    private boolean showVolumes = true;
    private Random random = new Random();
    /**
     * Starting prices are used until Market Watch supplies real ones. Both are positive, so the 50
     * ms redraw runs from the start.
     */
    private double currentBid = 1.0850;
    private double currentAsk = 1.0852;
    private boolean showBidLine = true;
    private boolean showAskLine = false;
    
    // 🔧 Real-time Market Watch synchronization
    private Timeline marketWatchSyncTimer;
    private boolean isConnectedToMarketWatch = false;

    @FXML
    private AnchorPane chartRootPane;
    @FXML
    private AnchorPane priceChartPane;
    @FXML
    private AnchorPane priceAxisPane;
    @FXML
    private AnchorPane timeAxisPane;
    @FXML
    private ScrollBar horizontalScrollBar;
    @FXML
    private ScrollBar verticalScrollBar;
    @FXML
    private Line chartShiftLine;

    private final StringProperty symbolProperty = new SimpleStringProperty("EURUSD");
    private final BooleanProperty chartShiftProperty = new SimpleBooleanProperty(false);
    private final DoubleProperty zoomLevelProperty = new SimpleDoubleProperty(1.0);
    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    private final List<TechnicalIndicator> indicators = new ArrayList<>();
    /**
     * The view indices are fractional candle positions and are truncated to ints when the data is
     * indexed.
     */
    private double viewStartIndex = 0.0;
    private double viewEndIndex = 100.0;
    private double priceMin = 0.0;
    private double priceMax = 100.0;
    private double candleWidth = 8.0;
    private Point2D lastMousePosition;
    private Color backgroundColor = Color.web("#1e1e1e");
    private Color gridColor = Color.web("#333333");
    private Color bullishColor = Color.web("#00ff00");
    private Color bearishColor = Color.web("#ff0000");
    private Color textColor = Color.WHITE;
    
    /**
     * 📊 Start Continuous Price Update
     */
    private void startContinuousPriceUpdate() {
        // This redraws the bid/ask lines and price axis every 50 ms, but only once both prices are
        // positive.
        priceUpdateTimeline = new Timeline(new KeyFrame(Duration.millis(50), event -> {
            if (currentBid > 0 && currentAsk > 0) {
                // Trigger chart redraw for price updates
                Platform.runLater(() -> {
                    drawBidAskLines();
                    drawPriceAxis();
                });
            }
        }));
        
        priceUpdateTimeline.setCycleCount(Timeline.INDEFINITE);
        priceUpdateTimeline.play();
        
        System.out.println("✅ Continuous price update started (50ms)");
    }
    
    /**
     * 📊 Stop Continuous Price Update
     */
    private void stopContinuousPriceUpdate() {
        // This is safe to call repeatedly. The null reset marks the timeline as stopped.
        if (priceUpdateTimeline != null) {
            priceUpdateTimeline.stop();
            priceUpdateTimeline = null;
        }
    }
    
    /**
     * 📊 Update Price Range Based on Visible Data
     */
    private void updatePriceRange() {
        if (chartData.isEmpty()) return;
        
        double minPrice = Double.MAX_VALUE;
        double maxPrice = Double.MIN_VALUE;
        
        // Find min/max in visible range
        int startIdx = Math.max(0, (int) viewStartIndex);
        // viewEndIndex is exclusive here and truncated toward zero. It is clamped so the loop
        // never reads past the last candle.
        int endIdx = Math.min(chartData.size(), (int) viewEndIndex);
        
        for (int i = startIdx; i < endIdx; i++) {
            CandleData candle = chartData.get(i);
            minPrice = Math.min(minPrice, candle.getLow());
            maxPrice = Math.max(maxPrice, candle.getHigh());
        }
        
        // Add padding
        double padding = (maxPrice - minPrice) * 0.05;
        currentMinPrice = minPrice - padding;
        currentMaxPrice = maxPrice + padding;
        currentPriceRange = currentMaxPrice - currentMinPrice;
        
        if (currentPriceRange <= 0) {
            // A flat or empty visible window would otherwise give a zero range. calculatePriceY
            // divides by this range.
            currentPriceRange = 0.001; // Minimum to avoid division by zero
        }
    }
    
    /**
     * 📊 Calculate Price Y Position
     */
    private double calculatePriceY(double price, double chartHeight) {
        // A zero range means no range has been computed yet, so it is computed now. If chartData
        // is empty, updatePriceRange returns early and the range stays zero.
        if (currentPriceRange <= 0) {
            updatePriceRange();
        }
        
        // Canvas Y grows downward, so the price fraction is flipped. With chartHeight 400,
        // currentMinPrice 1.0800 and currentPriceRange 0.0100, a price of 1.0850 sits halfway and
        // maps to 400 - 0.5 * 400 = 200.
        return chartHeight - ((price - currentMinPrice) / currentPriceRange) * chartHeight;
    }
    
    /**
     * 🎯 Connect to MarketWatch and start synchronization
     */
    private void connectToMarketWatch() {
        MarketWatchAreaController marketWatchController = MarketWatchAreaController.getInstance();
        
        // The listener is registered only when a Market Watch instance exists. The 500 ms polling
        // below starts either way.
        if (marketWatchController != null) {
            // ✅ تسجيل مستمع Market Watch للتحديثات الفورية
            marketWatchController.addPriceUpdateListener(this);
            System.out.println("✅ Chart registered as PriceUpdateListener for: " + symbolProperty.get());
        }
        
        // ✅ بدء المزامنة المستمرة (كل 500ms)
        startContinuousMarketWatchSync();
        
        // The flag is set even when no controller was found. Because of that, the default-price
        // fallback in syncWithMarketWatchPrices stops applying after this call.
        isConnectedToMarketWatch = true;
        System.out.println("✅ Connected to Market Watch (direct sync) for: " + symbolProperty.get());
    }
    
    /**
     * 🔄 Sync with Market Watch prices
     */
    private void syncWithMarketWatchPrices() {
        try {
            // Get current prices from Market Watch
            double[] marketWatchPrices = getMarketWatchPrices();

            if (marketWatchPrices != null && marketWatchPrices.length >= 2) {
                double newBid = marketWatchPrices[0];
                double newAsk = marketWatchPrices[1];

                // Update prices from Market Watch
                if (Math.abs(newBid - currentBid) > 0.00001 || Math.abs(newAsk - currentAsk) > 0.00001) {
                    updatePricesFromMarketWatch(newBid, newAsk);
                }
            }
        } catch (Exception e) {
            // Fallback to default prices if Market Watch not available
            if (!isConnectedToMarketWatch) {
                currentBid = 1.08735; // Default EUR/USD bid
                currentAsk = 1.08755; // Default EUR/USD ask
                updatePricesFromMarketWatch(currentBid, currentAsk);
            }
        }
    }

    // 📊 Update the latest candle with the Market Watch prices
    private void updatePricesFromMarketWatch(double newBid, double newAsk) {
        // Non-positive prices are ignored entirely, so the stored bid/ask keep their last valid
        // values.
        if (newBid <= 0 || newAsk <= 0) return;
        this.currentBid = newBid;
        this.currentAsk = newAsk;
        // chartData is an observable list tied to the UI, so the last-candle replacement and
        // redraw are deferred to the JavaFX thread. currentBid and currentAsk are set before that,
        // on the calling thread.
        Platform.runLater(() -> {
            if (!chartData.isEmpty()) {
                CandleData lastCandle = chartData.get(chartData.size() - 1);
                double midPrice = (newBid + newAsk) / 2.0;
                // The last candle is replaced rather than mutated, so list listeners see a set
                // change. The close becomes the bid/ask midpoint, high and low widen to include
                // it, and volume grows by 10 per price change. For bid 1.0850 and ask 1.0852, the
                // mid is 1.0851.
                CandleData updated = new CandleData(
                    lastCandle.getTime(),
                    lastCandle.getOpen(),
                    Math.max(lastCandle.getHigh(), midPrice),
                    Math.min(lastCandle.getLow(), midPrice),
                    midPrice,
                    lastCandle.getVolume() + 10L
                );
                chartData.set(chartData.size() - 1, updated);
            }
            updatePriceRangeForCurrentView();
            requestRedraw();
        });
    }

    /**
     * 📊 Update price range for the visible candles and pass it to the viewport
     */
    private void updatePriceRangeForCurrentView() {
        if (chartData.isEmpty()) return;

        double minPrice = Double.MAX_VALUE;
        double maxPrice = Double.MIN_VALUE;

        int startIdx = Math.max(0, (int) viewStartIndex);
        // Unlike updatePriceRange, viewEndIndex is treated as inclusive here (+1), so this window
        // can include one more candle.
        int endIdx = Math.min(chartData.size(), (int) viewEndIndex + 1);

        for (int i = startIdx; i < endIdx; i++) {
            CandleData candle = chartData.get(i);
            minPrice = Math.min(minPrice, candle.getLow());
            maxPrice = Math.max(maxPrice, candle.getHigh());
        }

        // Add padding
        double padding = (maxPrice - minPrice) * 0.05;
        priceMin = minPrice - padding;
        priceMax = maxPrice + padding;

        if (viewport != null) {
            viewport.setMinPrice(priceMin);
            viewport.setMaxPrice(priceMax);
        }
    }

    /**
     * 🔄 Get bid/ask prices for the current symbol from Market Watch
     */
    private double[] getMarketWatchPrices() {
        try {
            TradingIntegrationManager integrationManager = TradingIntegrationManager.getInstance();
            // No prices until the first real price has arrived
            if (integrationManager != null && !integrationManager.hasReceivedFirstPrice()) {
                return null;
            }

            MarketWatchAreaController marketWatchController = MarketWatchAreaController.getInstance();
            if (marketWatchController != null) {
                double[] prices = marketWatchController.getPricesForSymbol(symbolProperty.get());
                if (prices != null) {
                    return prices;
                }
                // When Market Watch exists but has no price for the symbol, the result is null,
                // not a default. Defaults are returned only when there is no controller or when an
                // exception was caught.
                return null;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error getting prices from MarketWatch: " + e.getMessage());
        }
        return getDefaultPricesForMarketWatch(symbolProperty.get());
    }

    /**
     * 📊 Default bid/ask prices per symbol
     */
    private double[] getDefaultPricesForMarketWatch(String symbol) {
        // Matching is case-insensitive. Unknown symbols get the generic pair, whose spread is
        // 0.0002.
        switch (symbol.toUpperCase()) {
            case "EURUSD":
                return new double[]{1.08735, 1.08755};
            case "GBPUSD":
                return new double[]{1.265, 1.2652};
            case "USDJPY":
                return new double[]{149.5, 149.52};
            case "AUDUSD":
                return new double[]{0.655, 0.6552};
            case "USDCAD":
                return new double[]{1.365, 1.3652};
            case "USDCHF":
                return new double[]{0.905, 0.9052};
            case "NZDUSD":
                return new double[]{0.595, 0.5952};
            case "EURJPY":
                return new double[]{162.2, 162.22};
            case "GBPJPY":
                return new double[]{189.1, 189.12};
            case "EURGBP":
                return new double[]{0.858, 0.8582};
            default:
                return new double[]{1.0, 1.0002};
        }
    }

    /**
     * 🔄 Start continuous Market Watch sync (500ms)
     */
    private void startContinuousMarketWatchSync() {
        // Any existing timer is stopped first, so calling this again never leaves two sync timers
        // running.
        if (marketWatchSyncTimer != null) {
            marketWatchSyncTimer.stop();
        }

        // This fires every 500 ms on the JavaFX thread and runs indefinitely until stopped.
        marketWatchSyncTimer = new Timeline(new KeyFrame(Duration.millis(500),
                event -> syncWithMarketWatchContinuous()));
        marketWatchSyncTimer.setCycleCount(Timeline.INDEFINITE);
        marketWatchSyncTimer.play();

        System.out.println("🔄 Continuous Market Watch sync started");
    }

    /**
     * 🔄 Pull the latest prices from Market Watch and update the latest candle
     */
    private void syncWithMarketWatchContinuous() {
        try {
            MarketWatchAreaController marketWatchController = MarketWatchAreaController.getInstance();
            if (marketWatchController != null) {
                double[] prices = marketWatchController.getPricesForSymbol(symbolProperty.get());
                if (prices != null && prices.length >= 2) {
                    double newBid = prices[0];
                    double newAsk = prices[1];
                    // Uses the same 0.00001 change threshold as syncWithMarketWatchPrices. The
                    // stored prices are updated only when one side actually moved.
                    if (Math.abs(newBid - currentBid) > 0.00001 || Math.abs(newAsk - currentAsk) > 0.00001) {
                        currentBid = newBid;
                        currentAsk = newAsk;
                        updateLatestCandleWithMarketData(currentBid, currentAsk);
                        Platform.runLater(() -> {});
                    }
                }
            }
        } catch (Exception e) {
            // Log only about one error in a hundred
            if (random.nextInt(100) == 0) {
                System.err.println("⚠️ Sync error: " + e.getMessage());
            }
        }
    }

    public boolean isChartShiftEnabled() {
        return chartShiftProperty.get();
    }

    public boolean isAutoScrollEnabled() {
        return autoScrollEnabled;
    }

    /**
     * 🔄 Recalculate all indicators and redraw
     */
    public void refreshData() {
        Platform.runLater(() -> {
            for (TechnicalIndicator indicator : indicators) {
                indicator.calculate(chartData);
            }
            requestRedraw();
            System.out.println("🔄 Chart data refreshed");
        });
    }

    /**
     * Find indicator by its name
     */
    public Object getIndicatorById(String id) {
        for (TechnicalIndicator indicator : indicators) {
            // Names are matched exactly and the first match is returned. When several indicators
            // share a name, the later ones are unreachable here.
            if (indicator.getName().equals(id)) {
                return indicator;
            }
        }
        return null;
    }

    public void removeIndicatorById(String id) {
        // Every indicator with this name is removed, not just the first.
        indicators.removeIf(indicator -> indicator.getName().equals(id));
        requestRedraw();
        System.out.println("🗑️ Removed indicator: " + id);
    }

    public void removeIndicator(Object indicator) {
        if (indicator instanceof TechnicalIndicator) {
            // Only the first element equal to this object is removed. Non-indicator arguments are
            // ignored and cause no redraw.
            indicators.remove((TechnicalIndicator) indicator);
            requestRedraw();
            System.out.println("🗑️ Removed indicator: " + indicator.getClass().getSimpleName());
        }
    }
    
    // Auto scroll toggle
    public void toggleAutoScrollPublic() {
        autoScrollEnabled = !autoScrollEnabled;

        // Turning auto scroll on jumps the view to the latest candles. Turning it off leaves the
        // view where it is.
        if (autoScrollEnabled) {
            updateViewportToLatest();
        }

        System.out.println("📜 Auto scroll toggled to: " + autoScrollEnabled);
    }
    
    public void toggleChartShift() {
        boolean newState = !chartShiftProperty.get();
        chartShiftProperty.set(newState);

        if (shiftLineManager != null) {
            shiftLineManager.setEnabled(newState);
        }

        if (chartShiftLine != null) {
            // The shift line is hidden on both ON and OFF. Only the shift state and
            // shiftLineManager follow the toggle.
            chartShiftLine.setVisible(false);
        }

        requestRedraw();
        System.out.println("🔧 Chart shift: " + (newState ? "ON" : "OFF") + " (Yellow line DISABLED)");
    }
    
    public void debugShiftLine() {
        System.out.println("🐛 Chart shift line debug info:");
        System.out.println("  - Enabled: " + chartShiftProperty.get());
        System.out.println("  - Visible: " + (chartShiftLine != null ? chartShiftLine.isVisible() : "null"));
    }

    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
        requestRedraw();
    }

    public void setForegroundColor(Color color) {
        this.textColor = color;
        requestRedraw();
    }

    public void setGridColor(Color color) {
        this.gridColor = color;
        requestRedraw();
    }

    public void setBarUpColor(Color color) {
        this.bullishColor = color;
        requestRedraw();
    }

    public void setBarDownColor(Color color) {
        this.bearishColor = color;
        requestRedraw();
    }

    // ========== وظائف استجابة للنموذج ==========

    public void setBullCandleColor(Color color) {
        this.bullishColor = color;
        requestRedraw();
    }

    public void setBearCandleColor(Color color) {
        this.bearishColor = color;
        requestRedraw();
    }

    public void setWickColor(Color color) {
        // The color is not stored; only redraws
        requestRedraw();
    }

    public void setVolumeColor(Color color) {
        // The color is not stored; only redraws
        requestRedraw();
    }

    public void setLineGraphColor(Color color) {
        // The color is not stored; only redraws
        requestRedraw();
    }

    public void setAskLineColor(Color color) {
        // The color is not stored; only redraws
        requestRedraw();
    }

    public void setBidLineColor(Color color) {
        // The color is not stored; only redraws
        requestRedraw();
    }

    public void setChartShift(boolean enabled) {
        chartShiftProperty.set(enabled);
    }

    public void setAutoScroll(boolean enabled) {
        // No effect
    }

    public void setShowOHLC(boolean show) {
        // No effect
    }

    public void setBidLineWidth(double width) {
        // No effect
    }

    public void setAskLineWidth(double width) {
        // No effect
    }

    public void setBadgeBackgroundColor(Color color) {
        // No effect
    }

    public void setBadgeTextColor(Color color) {
        // No effect
    }

    public void setBadgeFontSize(int size) {
        // No effect
    }

    /**
     * Interface للأدوات المرسومة (Drawing Tools)
     */
    public interface DrawingTool {
        void draw(GraphicsContext gc, ChartAreaController chart);
        boolean hitTest(double x, double y, ChartAreaController chart);
        void setSelected(boolean selected);
        boolean isSelected();
    }

    /**
     * Interface for technical indicators drawn on the chart
     */
    public interface TechnicalIndicator {
        String getName();
        void calculate(List<CandleData> data);
        void draw(GraphicsContext gc, ChartAreaController chart);
        Map<String, Object> getParameters();
        void setParameters(Map<String, Object> parameters);
    }
    
    /**
     * Get viewport for indicators
     */
    public Object getChartViewport() {
        // Return a simple object that indicators can use
        return new Object() {
            public double getMinPrice() { return priceMin; }
            public double getMaxPrice() { return priceMax; }
            public double getCandleWidth() { return candleWidth; }
            
            public List<Object> getVisibleCandles() {
                return getCompatibleCandleData();
            }
            
            public double priceToY(double price) {
                return ChartAreaController.this.priceToY(price);
            }
            
            public double yToPrice(double y) {
                return ChartAreaController.this.yToPrice(y);
            }
            
            public LocalDateTime getDateTimeForX(double x) {
                // Convert X coordinate to time using existing method
                double index = ChartAreaController.this.xToIndex(x);
                // The X index is truncated to a whole candle. Positions outside the data,
                // including negative ones, return the current time instead of a candle time.
                if (index >= 0 && index < chartData.size()) {
                    return chartData.get((int) index).getTime();
                }
                return LocalDateTime.now();
            }
        };
    }

    public double getChartHeight() {
        // This returns 0 before FXML injection, so size-based math should not divide by it.
        return chartRootPane != null ? chartRootPane.getHeight() : 0.0;
    }

    public double getChartWidth() {
        return chartRootPane != null ? chartRootPane.getWidth() : 0.0;
    }
    
    /**
     * Get Timeframe manager for time axis
     */
    public Object getTimeframeManager() {
        // Return dynamic timeframe manager based on current chart settings
        return new Object() {
            public String getCurrentTimeframe() {
                // Try to get from actual timeframe manager, fallback to chart timeframe
                try {
                    if (timeframeManager != null) {
                        // Any failure from the timeframe manager, even an Error, falls back to the
                        // chart's own timeframe.
                        return timeframeManager.getTimeframe();
                    }
                } catch (Throwable e) {
                    // Fall back to the chart timeframe
                }
                return ChartAreaController.this.getTimeframe();
            }
        };
    }
    
    public Timeframe getTimeframeManagerImpl() {
        return timeframeManager;
    }

    public AnchorPane getPriceAxisPane() {
        return priceAxisPane;
    }

    public AnchorPane getTimeAxisPane() {
        return timeAxisPane;
    }

    public AnchorPane getPriceChartPane() {
        return priceChartPane;
    }

    public ScrollBar getHorizontalScrollBar() {
        return horizontalScrollBar;
    }

    public ScrollBar getVerticalScrollBar() {
        return verticalScrollBar;
    }

    public boolean isPriceAxisPaneAvailable() {
        return priceAxisPane != null;
    }

    public boolean isTimeAxisPaneAvailable() {
        return timeAxisPane != null;
    }

    /**
     * Get PriceAxisPane safely for indicators
     */
    public AnchorPane getPriceAxisPaneSafe() {
        if (priceAxisPane != null) {
            System.out.println("📋 PriceAxisPane available: " + priceAxisPane.getWidth() + "x" + priceAxisPane.getHeight());
            return priceAxisPane;
        } else {
            System.out.println("⚠️ PriceAxisPane is null");
            return null;
        }
    }
    
    /**
     * Add drawing tool to chart
     */
    public void addDrawing(Object drawing) {
        // Objects that are not DrawingTool are ignored without a redraw or a log line.
        if (drawing instanceof DrawingTool) {
            drawingTools.add((DrawingTool) drawing);
            requestRedraw();
            System.out.println("✏️ Added drawing tool: " + drawing.getClass().getSimpleName());
        }
    }
    
    /**
     * Remove drawing tool from chart
     */
    public void removeDrawing(Object drawing) {
        if (drawing instanceof DrawingTool) {
            // Only the first equal occurrence is removed. The redraw happens even if nothing was
            // in the list.
            drawingTools.remove((DrawingTool) drawing);
            requestRedraw();
            System.out.println("🗑️ Removed drawing tool: " + drawing.getClass().getSimpleName());
        }
    }
    
    /**
     * Delete drawing tool from chart
     */
    public void deleteDrawingTool(Object drawing) {
        removeDrawing(drawing);
    }
    
    /**
     * Get DateTime for X position
     */
    public LocalDateTime getDateTimeForX(double x) {
        double index = xToIndex(x);
        // Same mapping as the viewport helper: the index is truncated, and an out-of-range X
        // yields the current time.
        if (index >= 0 && index < chartData.size()) {
            return chartData.get((int) index).getTime();
        }
        return LocalDateTime.now();
    }
    
    /**
     * Set current mouse position
     */
    public void setMousePosition(double x, double y) {
        this.lastMousePosition = new javafx.geometry.Point2D(x, y);
    }
    
    /**
     * Get current mouse position
     */
    public javafx.geometry.Point2D getMousePosition() {
        return lastMousePosition;
    }
    
    /**
     * Get current mouse Y position for line drawing
     */
    public double getCurrentMouseY() {
        // Returns 0 until a mouse position has been recorded.
        return lastMousePosition != null ? lastMousePosition.getY() : 0.0;
    }
    
    /**
     * Get current mouse X position for line drawing
     */
    public double getCurrentMouseX() {
        return lastMousePosition != null ? lastMousePosition.getX() : 0.0;
    }
    
    /**
     * Check if grid is visible
     */
    public boolean isShowGrid() {
        return showGrid;
    }
    
    /**
     * Check if volumes are visible
     */
    public boolean isShowVolumes() {
        return showVolumes;
    }
    
    /**
     * Check if ask line is visible
     */
    public boolean isShowAskLine() {
        return showAskLine;
    }
    
    /**
     * Check if bid line is visible
     */
    public boolean isShowBidLine() {
        return showBidLine;
    }
    
    /**
     * Get current Chart Type
     */
    public com.zalronix.model.ChartType getChartType() {
        return com.zalronix.model.ChartType.CANDLE; // default
    }
    
    /**
     * Set Chart Type
     */
    public void setChartType(com.zalronix.model.ChartType chartType) {
        if (chartType != null) {
            System.out.println("📊 Chart type set: " + chartType.getDisplayName() + " (" + chartType.getArabicName() + ")");
            
            // Apply the type's default candle colors
            com.zalronix.model.ChartType.ChartTypeColors colors = chartType.getDefaultColors();
            // Color.web throws IllegalArgumentException for an unparsable color string, which
            // would leave the bear color unchanged.
            this.bullishColor = Color.web(colors.getUpColor());
            this.bearishColor = Color.web(colors.getDownColor());
            
            requestRedraw();
        }
    }
    
    /**
     * Set Chart Type from Model Chart (legacy support)
     */
    public void setChartTypeFromModel(Object modelChart) {
        // ChartType instances are used directly, strings are parsed, and anything else, including
        // null, goes through the legacy conversion. A null result from the conversion is silently
        // ignored by setChartType.
        if (modelChart instanceof com.zalronix.model.ChartType) {
            setChartType((com.zalronix.model.ChartType) modelChart);
        } else if (modelChart instanceof String) {
            setChartType(com.zalronix.model.ChartType.fromString((String) modelChart));
        } else {
            // محاولة تحويل من أنواع أخرى
            setChartType(com.zalronix.model.ChartType.fromLegacyChartType(modelChart));
        }
        
        System.out.println("📊 Chart type set from model: " + modelChart);
    }
    
    /**
     * Set Custom Zoom
     */
    public void setHasCustomZoom(boolean hasCustomZoom) {
        // Only logs; the zoom level is not changed
        System.out.println("📊 Custom zoom set to: " + hasCustomZoom);
    }
    
    /**
     * Check if has custom zoom
     */
    public boolean hasCustomZoom() {
        // إرجاع حالة zoom الحالية
        return Math.abs(zoomLevelProperty.get() - 1.0) > 0.01;
    }
    
    /**
     * Get Indicators by type
     */
    @SuppressWarnings("unchecked")
    public <T> java.util.List<T> getIndicatorsAs(Class<T> type) {
        java.util.List<T> result = new java.util.ArrayList<>();

        for (TechnicalIndicator indicator : indicators) {
            try {
                // إذا كان المؤشر من النوع المطلوب مباشرة
                if (type.isInstance(indicator)) {
                    result.add((T) indicator);
                }
                // External indicator: check the wrapped object
                else if (indicator instanceof ExternalIndicatorWrapper) {
                    ExternalIndicatorWrapper wrapper = (ExternalIndicatorWrapper) indicator;
                    Object externalIndicator = wrapper.getExternalIndicator();
                    if (type.isInstance(externalIndicator)) {
                        result.add((T) externalIndicator);
                    }
                } else if (type == Object.class) {
                    // إذا كان النوع المطلوب Object، أضف كل شيء
                    result.add((T) indicator);
                }
            } catch (ClassCastException e) {
                // تجاهل الخطأ وتابع مع المؤشر التالي
                System.err.println("⚠️ Cannot cast indicator to " + type.getSimpleName() + ": " + e.getMessage());
            }
        }

        return result;
    }
    
    /**
     * Get Indicators for context menu
     */
    public java.util.List<Indicator> getIndicatorsForContextMenu() {
        return getIndicatorsAs(Indicator.class);
    }
    
    /**
     * Get External Indicators
     */
    public java.util.List<Object> getExternalIndicators() {
        java.util.List<Object> result = new java.util.ArrayList<>();
        for (TechnicalIndicator indicator : indicators) {
            if (indicator instanceof ExternalIndicatorWrapper) {
                ExternalIndicatorWrapper wrapper = (ExternalIndicatorWrapper) indicator;
                result.add(wrapper.getExternalIndicator());
            } else {
                result.add(indicator);
            }
        }
        return result;
    }
    
    /**
     * Toggle Grid Visibility
     */
    public void toggleGrid() {
        toggleGridVisibility();
    }
    
    /**
     * Set Grid Visibility
     */
    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
        System.out.println("🔲 Grid visibility set to: " + showGrid);
        requestRedraw();
    }
    
    /**
     * Toggle Volumes Visibility
     */
    public void toggleVolumes() {
        toggleVolumesVisibility();
    }
    
    /**
     * Set Volumes Visibility
     */
    public void setShowVolumes(boolean showVolumes) {
        this.showVolumes = showVolumes;
        System.out.println("📊 Volume visibility set to: " + showVolumes);
        requestRedraw();
    }
    
    /**
     * Set Ask Line Visibility
     */
    public void setShowAskLine(boolean showAskLine) {
        this.showAskLine = showAskLine;
        System.out.println("📈 Ask line visibility set to: " + showAskLine);
        requestRedraw();
    }
}
