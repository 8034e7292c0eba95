package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.controller.BottomTabsAreaController;
import com.zalronix.controller.MarketWatchAreaController;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * Canvas-based Chart Area Controller
 */
public class ChartAreaController implements MarketWatchAreaController.PriceUpdateListener, Initializable {

    // --- Current price range tracking ---
    private double currentMinPrice = 0.0;
    private double currentPriceRange = 0.0;
    private ChartViewport viewport;
    private ContextMenu chartContextMenu;

    // --- Trading and display settings ---
    private double defaultLotSize = 1.0;
    private BooleanProperty oneClickTradingEnabled = new SimpleBooleanProperty(false);
    private TradeRouter tradeRouter;
    private boolean showGrid = true;
    private boolean showVolumes = true;
    private boolean showBidLine = true;
    private boolean showAskLine = false;

    @FXML
    private AnchorPane chartRootPane;
    @FXML
    private Canvas priceCanvas;
    @FXML
    private Canvas interactionCanvas;
    @FXML
    private AnchorPane priceChartPane;
    @FXML
    private Canvas priceAxisCanvas;
    @FXML
    private AnchorPane priceAxisPane;
    @FXML
    private AnchorPane timeAxisPane;
    @FXML
    private Line chartShiftLine;
    @FXML
    private Label symbolLabel;
    @FXML
    private Label timeframeLabel;

    private final StringProperty symbolProperty = new SimpleStringProperty("EURUSD");
    private final StringProperty timeframeProperty = new SimpleStringProperty("M15");
    private final BooleanProperty chartShiftProperty = new SimpleBooleanProperty(false);
    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();

    // --- Visible range ---
    private double viewStartIndex = 0.0;
    private double viewEndIndex = 100.0;
    private double priceMin = 0.0;
    private double priceMax = 100.0;
    private double candleWidth = 8.0;

    // --- Colors ---
    private Color backgroundColor = Color.web("#1e1e1e");
    private Color gridColor = Color.web("#333333");
    private Color textColor = Color.WHITE;
    private Color borderColor = Color.web("#555555");

    // Optional controller reached by reflection for pending orders
    private Object mainControllerReference;

    /**
     * Creates the viewport if needed and syncs its price range and start index
     * with the currently visible data.
     */
    public void ensureViewportImproved() {
        if (viewport == null) {
            viewport = new ChartViewport(this);
            viewport.setVisibleCandleCount(100);
            System.out.println("✅ Viewport created");
        }

        // Calculate price range from visible data
        if (!chartData.isEmpty()) {
            double minPrice = Double.MAX_VALUE;
            // Double.MIN_VALUE is the smallest positive double, not the most negative, so the max
            // search starts just above zero; highs are compared against it, and a window whose
            // highs are all at or below zero leaves maxPrice at that tiny positive value.
            double maxPrice = Double.MIN_VALUE;

            // The window is clamped to [0, size) before reading; an empty window (start >= end)
            // leaves minPrice at MAX_VALUE, and the range arithmetic below then works on that
            // unclamped sentinel.
            int start = Math.max(0, (int) viewStartIndex);
            int end = Math.min(chartData.size(), (int) viewEndIndex);

            for (int i = start; i < end; i++) {
                if (i >= 0 && i < chartData.size()) {
                    CandleData candle = chartData.get(i);
                    minPrice = Math.min(minPrice, candle.getLow());
                    maxPrice = Math.max(maxPrice, candle.getHigh());
                }
            }

            double range = maxPrice - minPrice;
            // Padding adds 10% of the span on each side, e.g. low 1.1000 and high 1.1100 give
            // 1.0990 to 1.1110, so extreme wicks do not touch the canvas edges.
            if (range > 0) {
                // Add 10% padding
                double padding = range * 0.1;
                minPrice -= padding;
                maxPrice += padding;
            } else {
                // Minimum visible range
                double center = (minPrice + maxPrice) / 2;
                minPrice = center - 0.001;
                maxPrice = center + 0.001;
            }

            // Sync with viewport
            this.priceMin = minPrice;
            this.priceMax = maxPrice;
            viewport.setMinPrice(minPrice);
            viewport.setMaxPrice(maxPrice);
            // The fractional start index is rounded to the nearest whole candle because the
            // viewport takes an int.
            viewport.setStartIndex((int)Math.round(viewStartIndex));

        }

        // Runs even with no data, so a newly created viewport is recalculated with whatever
        // defaults it was given.
        viewport.recalculate();

        System.out.println(String.format("✅ Viewport synced: Price[%.5f-%.5f] Index[%d-%d]",
                priceMin, priceMax, (int)viewStartIndex, (int)viewEndIndex));
    }

    /**
     * Convert price to Y-coordinate on canvas
     * @param price the price value
     * @return Y-coordinate (0 = top, canvas height = bottom)
     */
    public double priceToY(double price) {
        if (priceCanvas == null) return 0;

        double height = priceCanvas.getHeight();
        // A zero range would divide by zero below, so the range is rebuilt first; this mapping
        // uses currentMinPrice/currentPriceRange, not priceMin/priceMax.
        if (currentPriceRange <= 0) {
            updatePriceRange();
        }

        // Convert price to Y coordinate (inverted for chart display)
        // Higher prices = lower Y values (closer to top)
        return height - ((price - currentMinPrice) / currentPriceRange) * height;
    }

    /**
     * Convert X-coordinate to candle index
     * @param x the X-coordinate in pixels
     * @return candle index (can be fractional for precise positioning)
     */
    public double xToIndex(double x) {
        if (priceCanvas == null) return 0;

        double width = priceCanvas.getWidth();
        double drawingWidth = width;

        // Account for chart shift if enabled
        if (chartShiftProperty.get()) {
            // With chart shift on, the right part of the canvas is left empty, so only the
            // remaining width maps to candles; e.g. width 800 and shift 25% leave 600 pixels.
            drawingWidth = width * (1 - getChartShiftPercentage() / 100.0);
        }

        // Guards the division below when the canvas has no width or the shift covers everything.
        if (drawingWidth <= 0) return 0;

        // Convert X position to data index
        double visibleRange = viewEndIndex - viewStartIndex;
        // Worked example: start 50, end 150, drawing width 600; x = 300 gives index 50 + 0.5 * 100
        // = 100.
        return viewStartIndex + (x / drawingWidth) * visibleRange;
    }

    /**
     * Convert Y-coordinate to price
     * @param y the Y-coordinate in pixels
     * @return price value
     */
    public double yToPrice(double y) {
        double height = 0;
        // Height comes from the pane first, then the canvas, then the root pane, so results can
        // differ from priceToY, which always uses the canvas height.
        if (priceChartPane != null) {
            height = priceChartPane.getHeight();
        } else if (priceCanvas != null) {
            height = priceCanvas.getHeight();
        } else if (chartRootPane != null) {
            height = chartRootPane.getHeight();
        }
        // Before layout every height is zero; a fixed fallback keeps the division below defined.
        if (height <= 0) height = 468.8; // fallback

        double priceRange = priceMax - priceMin;
        // An empty or inverted range returns the midpoint instead of dividing by a non-positive
        // span.
        if (priceRange <= 0) {
            System.err.println("⚠️ Invalid price range in yToPrice: " + priceRange);
            return (priceMin + priceMax) / 2;
        }

        // Y coordinate to price (inverted: top=high price, bottom=low price)
        double normalizedY = Math.max(0, Math.min(height, y));
        // Worked example: priceMin 1.10, priceMax 1.12, height 400; y = 100 gives 1.12 - 0.25 *
        // 0.02 = 1.115.
        double price = priceMax - (normalizedY / height) * priceRange;
        return price;
    }

    /**
     * Recalculate the price range and candle width for the visible data
     */
    public void updateViewport() {
        // Defensive: If no data, set safe defaults
        if (chartData.isEmpty()) {
            // With no candles a fixed range of 1.0 to 2.0 is set so later divisions by the span
            // stay defined; candle width is left unchanged.
            priceMin = 1.0;
            priceMax = 2.0;
            return;
        }

        // Defensive: Ensure startIndex and endIndex are valid
        double min = Double.MAX_VALUE, max = Double.MIN_VALUE;
        // The end bound is viewEndIndex + 1, so the candle at viewEndIndex itself is included,
        // unlike the exclusive bound in ensureViewportImproved.
        for (int i = Math.max(0, (int)viewStartIndex); i < Math.min(chartData.size(), (int)viewEndIndex + 1); i++) {
            CandleData candle = chartData.get(i);
            min = Math.min(min, candle.getLow());
            max = Math.max(max, candle.getHigh());
        }

        // Defensive: Check for invalid price range
        if (min >= max || !Double.isFinite(min) || !Double.isFinite(max)) {
            System.err.println("⚠️ Invalid price range detected: " + min + " to " + max);
            min = 1.0;
            max = 2.0;
        }

        // Defensive: Ensure minimum range
        double range = max - min;
        double padding = range * 0.1;
        // Keeps some padding even if the span underflows to zero.
        if (padding <= 0) padding = 0.01; // Minimum padding

        priceMin = min - padding;
        priceMax = max + padding;

        // Defensive: Ensure valid range
        if (priceMax <= priceMin) {
            priceMax = priceMin + 0.01;
        }

        // Update candle width based on visible range
        if (chartRootPane != null) {
            double chartWidth = chartRootPane.getWidth();
            double visibleCandles = viewEndIndex - viewStartIndex;
            if (visibleCandles > 0 && chartWidth > 0) {
                // Candle width is half the per-candle slot, kept between 1 and 10 pixels; e.g. 800
                // pixels over 100 candles gives 4.
                candleWidth = Math.max(1, Math.min(10, chartWidth / visibleCandles * 0.5));
            }
        }

        System.out.println("✅ Viewport updated: priceRange=" + (priceMax - priceMin));
    }

    /**
     * Safe helper method to check if canvas is visible and has valid size
     */
    private boolean isCanvasVisible(Canvas canvas) {
        // Also requires a parent, so a canvas detached from the scene is treated as not visible.
        return canvas != null &&
                canvas.isVisible() &&
                !canvas.isDisabled() &&
                canvas.getWidth() > 0 &&
                canvas.getHeight() > 0 &&
                canvas.getParent() != null;
    }

    public void updateViewportToLatest() {
        if (chartData == null || chartData.isEmpty()) return;

        int totalCandles = chartData.size();
        int visibleCandles = Math.min(100, totalCandles);

        // Draw from right edge, add 5 empty spaces for RTL feel
        viewEndIndex = totalCandles - 1 + 5.0;
        // The window spans visibleCandles + 1 slots before that padding, clamped so it never
        // starts below index 0.
        viewStartIndex = (totalCandles - 1) - visibleCandles;
        viewStartIndex = Math.max(0, viewStartIndex);

        // Setup price range
        updateViewport();

        requestRedraw();
        System.out.println("🔧 RTL scroll: total=" + totalCandles +
                " visible=" + visibleCandles +
                " range=[" + (int)viewStartIndex + "-" + (int)viewEndIndex + "]");
    }

    /**
     * Update horizontal view based on scroll position
     */
    private void updateHorizontalView(double percentage) {
        if (chartData.isEmpty()) return;

        double totalCandles = chartData.size();
        double visibleCandles = Math.min(100, totalCandles);
        // The scroll position is read on a 0 to 1000 scale, not 0 to 100; e.g. 500 with 300
        // candles and 100 visible starts at 100.
        viewStartIndex = (percentage / 1000.0) * (totalCandles - visibleCandles);
        viewEndIndex = viewStartIndex + visibleCandles;

        viewStartIndex = Math.max(0, viewStartIndex);
        // The end is clamped to the last valid index, unlike updateViewportToLatest, which allows
        // padding past it.
        viewEndIndex = Math.min(totalCandles - 1, viewEndIndex);

        updateViewport();
    }

    /**
     * Update vertical view based on scroll position (right axis)
     */
    private void updateVerticalView(double percentage) {
        // Worked example: 50 leaves the zoom at 1, 100 gives 2 (half the range), 25 gives 0.5
        // (double); 0 gives a zero factor and an infinite range.
        double zoomFactor = 1.0 + (percentage - 50.0) / 50.0;

        // Checked after the factor is computed but before any field changes, so with no data the
        // price range stays untouched.
        if (chartData.isEmpty()) return;

        double center = (priceMin + priceMax) / 2;
        double range = (priceMax - priceMin) / zoomFactor;

        priceMin = center - range / 2;
        priceMax = center + range / 2;

        requestRedraw();
    }

    private void updateChartShiftLine() {
        if (chartShiftLine != null && priceChartPane != null) {
            // The line is placed at 75% of the pane width, independent of getChartShiftPercentage
            // used in xToIndex.
            double shiftX = priceChartPane.getWidth() * 0.75; // Position at 75% of chart width

            chartShiftLine.setStartX(shiftX);
            chartShiftLine.setEndX(shiftX);
            chartShiftLine.setStartY(0);
            chartShiftLine.setEndY(priceChartPane.getHeight());

            // Style the line
            chartShiftLine.setStroke(Color.YELLOW);
            chartShiftLine.setStrokeWidth(1);
            chartShiftLine.getStrokeDashArray().setAll(5.0, 5.0);
        }
    }

    /**
     * Draw price axis on canvas (similar to time axis)
     */
    private void drawPriceAxisOnCanvas() {
        if (priceAxisCanvas == null) {
            System.err.println("❌ priceAxisCanvas is null");
            return;
        }

        if (!isCanvasVisible(priceAxisCanvas)) {
            System.err.println("❌ priceAxisCanvas is not visible or has invalid size");
            return;
        }

        double width = priceAxisCanvas.getWidth();
        double height = priceAxisCanvas.getHeight();

        System.out.println("🎯 Drawing price axis: " + width + "x" + height + ", priceRange: " + (priceMax - priceMin));

        // Use priceMax and priceMin directly (no recalculation)
        if (priceMax <= priceMin) {
            System.err.println("❌ Invalid price range: " + priceMin + " to " + priceMax);
            return;
        }

        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();

        // Clear canvas
        gc.clearRect(0, 0, width, height);

        // Draw background
        gc.setFill(backgroundColor.darker());
        gc.fillRect(0, 0, width, height);

        // Draw border
        gc.setStroke(borderColor);
        gc.setLineWidth(1);
        gc.strokeLine(0, 0, 0, height);

        // Draw price labels with proper alignment
        int numLabels = 8;
        // Labels fill only the top 80% of the axis height, so they line up with priceToY only when
        // the chart area uses that same proportion.
        double chartHeight = height * 0.8;

        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));

        for (int i = 0; i <= numLabels; i++) {
            double price = priceMin + (priceMax - priceMin) * ((double) i / numLabels);

            // Invert the Y axis so higher prices are at the top
            double y = chartHeight - (i * chartHeight / numLabels);

            // Draw tick mark
            gc.setStroke(gridColor.brighter());
            gc.setLineWidth(0.5);
            gc.strokeLine(0, y, 5, y);

            // Draw price label with consistent formatting
            String priceText = formatPriceForDisplay(price);

            gc.setFill(textColor);
            gc.setTextAlign(TextAlignment.CENTER);
            gc.fillText(priceText, width/2, y + 3);
        }

        drawCurrentPriceIndicator(gc, width, chartHeight);

        System.out.println("✅ Price axis drawn successfully");
    }

    /**
     * Current price indicator on the axis; currently draws nothing
     */
    private void drawCurrentPriceIndicator(GraphicsContext gc, double width, double chartHeight) {
    }

    /**
     * Format price for display with appropriate precision
     */
    private String formatPriceForDisplay(double price) {
        // NaN or infinite prices display as zero rather than as "NaN" text.
        if (!Double.isFinite(price)) return "0.00000";

        // Use appropriate precision based on price magnitude
        if (Math.abs(price) >= 100) {
            return String.format("%.3f", price);
        } else {
            return String.format("%.5f", price);
        }
    }

    /**
     * Update price axis labels
     */
    private void updatePriceAxis() {
        // If using canvas approach, redraw the axis
        if (priceAxisCanvas != null && priceAxisCanvas.getWidth() > 0) {
            drawPriceAxisOnCanvas();
            return;
        }

        // Fallback to pane approach
        if (priceAxisPane == null) return;

        try {
            // Old labels are removed first, so each call rebuilds the axis instead of stacking
            // labels.
            priceAxisPane.getChildren().clear();

            // Safe checks for valid range
            if (priceMax <= priceMin) return;

            // Background for price axis
            priceAxisPane.setStyle("-fx-background-color: rgba(30, 30, 30, 0.8); -fx-border-color: #555;");
            priceAxisPane.setPrefWidth(80);

            // Calculate number of price levels to show
            int numLevels = 8;
            double axisHeight = priceAxisPane.getHeight();
            // chartRootPane is not null-checked here; an exception from it is caught by the
            // surrounding handler.
            if (axisHeight <= 0) axisHeight = chartRootPane.getHeight() * 0.8;

            // Get current market price for highlighting
            CandleData lastCandle = chartData.isEmpty() ? null : chartData.get(chartData.size() - 1);
            double currentPrice = lastCandle != null ? lastCandle.getClose() : 0;
            boolean isBullish = lastCandle != null && lastCandle.isBullish();

            for (int i = 0; i <= numLevels; i++) {
                double price = priceMin + (priceMax - priceMin) * ((double) i / numLevels);
                double y = axisHeight - (i * axisHeight / numLevels);


                Label label = new Label(formatPriceForDisplay(price));
                label.setTextFill(textColor);
                label.setFont(Font.font("Monospace", FontWeight.NORMAL, 9));
                label.setLayoutY(y - 6);
                label.setLayoutX(5);

                // Highlight current price
                if (lastCandle != null && Math.abs(price - currentPrice) < (priceMax - priceMin) * 0.02) {
                    label.setStyle("-fx-background-color: " + (isBullish ? "#4CAF50" : "#F44336") +
                            "; -fx-background-radius: 3; -fx-padding: 2;");
                    label.setTextFill(Color.WHITE);
                }

                priceAxisPane.getChildren().add(label);
            }

            System.out.println("✅ Price axis updated using priceAxisPane (fallback)");

        } catch (Exception e) {
            System.err.println("❌ Error updating price axis: " + e.getMessage());
        }
    }

    /**
     * Update time axis labels
     */
    private void updateTimeAxis() {
        if (timeAxisPane == null || chartData.isEmpty()) return;

        timeAxisPane.getChildren().clear();

        // Show time labels at regular intervals
        int numTimeLabels = 6;
        for (int i = 0; i <= numTimeLabels; i++) {
            double timePosition = viewStartIndex + (viewEndIndex - viewStartIndex) * ((double) i / numTimeLabels);
            // Label positions are clamped to real candles, so when the view runs past the data the
            // rightmost labels repeat the last candle's time.
            int index = Math.max(0, Math.min(chartData.size() - 1, (int) timePosition));

            if (index < chartData.size()) {
                CandleData candle = chartData.get(index);
                double x = indexToX(index);

                Label timeLabel = new Label(candle.getTime().format(
                        DateTimeFormatter.ofPattern("HH:mm")));
                timeLabel.setTextFill(textColor);
                timeLabel.setFont(Font.font("Monospace", 9));
                // The label is shifted 15 pixels left so its text sits roughly centred on the
                // candle x position.
                timeLabel.setLayoutX(x - 15);
                timeLabel.setLayoutY(2);

                timeAxisPane.getChildren().add(timeLabel);
            }
        }
    }

    /**
     * Update info labels
     */
    private void updateInfoLabels() {
        if (symbolLabel != null) {
            symbolLabel.setText(symbolProperty.get());
        }
        if (timeframeLabel != null) {
            timeframeLabel.setText(timeframeProperty.get());
        }
    }

    /**
     * Set up context menu for right-click
     */
    private void setupContextMenu() {
        if (chartContextMenu == null) {
            chartContextMenu = new ContextMenu();
        }

        interactionCanvas.setOnContextMenuRequested(e -> {
            // Items are rebuilt on every right-click so the pending-order label and price follow
            // the clicked position and the current settings.
            chartContextMenu.getItems().clear();
            double y = e.getY();
            double price = getPriceForY(y);
            // A click above the reference price offers a Sell Limit and one below offers a Buy
            // Limit; equal prices fall to Buy Limit.
            boolean isSellLimit = price > getReferencePrice();
            // Locale.US forces a dot decimal separator in the labels regardless of system locale.
            String lotSizeStr = String.format(Locale.US, "%.2f", defaultLotSize);
            String priceStr = String.format(Locale.US, "%.5f", price);
            MenuItem pendingItem = new MenuItem((isSellLimit ? "Sell Limit " : "Buy Limit ") + lotSizeStr + "    " + priceStr);
            pendingItem.setOnAction(ev -> {
                try {
                    // When a main controller is set, its addPendingOrder(String, String, double,
                    // double) is found and called by reflection; a missing method throws and is
                    // caught below.
                    if (mainControllerReference != null) {
                        mainControllerReference.getClass()
                                .getMethod("addPendingOrder",
                                        String.class, String.class, double.class, double.class)
                                .invoke(mainControllerReference,
                                        isSellLimit ? "SELL_LIMIT" : "BUY_LIMIT",
                                        getCurrentSymbol(), roundTo5(price), defaultLotSize);
                    } else {
                        // Use BottomTabsAreaController directly
                        BottomTabsAreaController controller = BottomTabsAreaController.getInstance();
                        if (controller != null) {
                            controller.addPendingOrder(
                                    isSellLimit ? "SELL_LIMIT" : "BUY_LIMIT",
                                    getCurrentSymbol(),
                                    roundTo5(price),
                                    defaultLotSize
                            );
                        } else {
                            System.err.println("❌ No controller available for pending orders");
                        }
                    }
                } catch (Exception ex) {
                    System.err.println("❌ Error creating pending order: " + ex.getMessage());
                    ex.printStackTrace();
                }
            });

            // 2. Trading Submenu
            Menu tradingMenu = new Menu("Trading");
            MenuItem buyMarket = new MenuItem("Buy " + lotSizeStr);
            MenuItem sellMarket = new MenuItem("Sell " + lotSizeStr);

            // Market orders (not pending)
            buyMarket.setOnAction(ev -> {
                try {
                    // Market orders use the last candle's close, and fall back to the clicked
                    // price only when there are no candles.
                    double marketPrice = chartData.isEmpty() ?
                            price :
                            chartData.get(chartData.size() - 1).getClose();

                    BottomTabsAreaController controller = BottomTabsAreaController.getInstance();
                    if (controller != null) {
                        controller.addTradeDirectly(
                                String.valueOf(System.currentTimeMillis()),
                                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")),
                                "BUY",
                                defaultLotSize,
                                getCurrentSymbol(),
                                marketPrice,
                                0.0, 0.0, 0.0, 0.0, 0.0
                        );
                    } else {
                        System.out.println("[CTX] Market BUY " + lotSizeStr + " @ " + marketPrice);
                    }
                } catch (Exception ex) {
                    System.err.println("❌ Error creating market buy order: " + ex.getMessage());
                }
            });

            sellMarket.setOnAction(ev -> {
                try {
                    double marketPrice = chartData.isEmpty() ?
                            price :
                            chartData.get(chartData.size() - 1).getClose();

                    BottomTabsAreaController controller = BottomTabsAreaController.getInstance();
                    if (controller != null) {
                        controller.addTradeDirectly(
                                String.valueOf(System.currentTimeMillis()),
                                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")),
                                "SELL",
                                defaultLotSize,
                                getCurrentSymbol(),
                                marketPrice,
                                0.0, 0.0, 0.0, 0.0, 0.0
                        );
                    } else {
                        System.out.println("[CTX] Market SELL " + lotSizeStr + " @ " + marketPrice);
                    }
                } catch (Exception ex) {
                    System.err.println("❌ Error creating market sell order: " + ex.getMessage());
                }
            });

            tradingMenu.getItems().addAll(buyMarket, sellMarket);

            // 3. Depth Of Market
            MenuItem dom = new MenuItem("Depth Of Market\tAlt+B");
            dom.setOnAction(ev -> {
                if (tradeRouter != null) {
                    tradeRouter.showDepthOfMarket(getCurrentSymbol());
                } else {
                    System.out.println("[CTX] Show Depth Of Market");
                }
            });

            // 4. One Click Trading
            CheckMenuItem oneClick = new CheckMenuItem("One Click Trading\tAlt+T");
            // The check state is copied from the property when the menu is built; toggling writes
            // back to the property and shows or hides the panel.
            oneClick.setSelected(oneClickTradingEnabled.get());
            oneClick.selectedProperty().addListener((obs, old, val) -> {
                oneClickTradingEnabled.set(val);
                toggleOneClickTradingPanel(val);
            });

            // 5. Indicators List
            MenuItem indicators = new MenuItem("Indicators List\tCtrl+I");
            indicators.setOnAction(ev -> showIndicatorsList());

            // 6. Objects List
            MenuItem objects = new MenuItem("Objects List\tCtrl+B");
            objects.setOnAction(ev -> showObjectsList());

            // 7. Timeframes
            Menu timeframes = new Menu("Timeframes");
            timeframes.getItems().addAll(tfItem("M1"), tfItem("M5"), tfItem("M15"), tfItem("M30"), tfItem("H1"),
                    tfItem("H4"), tfItem("D1"), tfItem("W1"), tfItem("MN1"));

            // 8. Template
            MenuItem template = new MenuItem("Template");
            template.setDisable(true);

            // 9. Refresh
            MenuItem refresh = new MenuItem("Refresh");
            refresh.setOnAction(ev -> requestRedraw());

            // 10. Auto Arrange
            CheckMenuItem autoArrange = new CheckMenuItem("Auto Arrange\tCtrl+A");
            autoArrange.setSelected(false);
            autoArrange.selectedProperty().addListener((obs, old, val) -> autoArrangeCharts(val));

            // 11. Grid
            CheckMenuItem grid = new CheckMenuItem("Grid\tCtrl+G");
            grid.setSelected(showGrid);
            grid.selectedProperty().addListener((obs, old, val) -> {
                showGrid = val;
                requestRedraw();
            });

            // 12. Volumes
            CheckMenuItem volumes = new CheckMenuItem("Volumes\tCtrl+L");
            volumes.setSelected(showVolumes);
            volumes.selectedProperty().addListener((obs, old, val) -> {
                showVolumes = val;
                requestRedraw();
            });

            // 13. Zoom In
            MenuItem zoomIn = new MenuItem("Zoom In\t+");
            zoomIn.setOnAction(ev -> zoomInChart());

            // 14. Zoom Out
            MenuItem zoomOut = new MenuItem("Zoom Out\t-");
            zoomOut.setOnAction(ev -> zoomOutChart());

            // 15. Save As Picture
            MenuItem saveAs = new MenuItem("Save As Picture...");
            saveAs.setOnAction(ev -> saveChartAsImage());

            // 16. Print Preview
            MenuItem printPreview = new MenuItem("Print Preview");
            printPreview.setDisable(true);

            // 17. Print
            MenuItem print = new MenuItem("Print\tCtrl+P");
            print.setOnAction(ev -> printChart());

            // 18. Properties
            MenuItem properties = new MenuItem("Properties...\tF8");
            properties.setOnAction(ev -> handleOpenChartPropertiesDialogAction());

            // Show Bid/Ask Lines, backed by the class fields
            CheckMenuItem showBidLineItem = new CheckMenuItem("Show Bid Line");
            showBidLineItem.setSelected(showBidLine);
            // These use action events rather than property listeners; either way the field and a
            // redraw follow each user toggle.
            showBidLineItem.setOnAction(ev -> {
                showBidLine = showBidLineItem.isSelected();
                requestRedraw();
            });
            CheckMenuItem showAskLineItem = new CheckMenuItem("Show Ask Line");
            showAskLineItem.setSelected(showAskLine);
            showAskLineItem.setOnAction(ev -> {
                showAskLine = showAskLineItem.isSelected();
                requestRedraw();
            });

            // Add all menu items
            chartContextMenu.getItems().addAll(
                    pendingItem,
                    new SeparatorMenuItem(),
                    tradingMenu, dom, oneClick,
                    indicators, objects, timeframes,
                    template, refresh,
                    new SeparatorMenuItem(),
                    autoArrange, grid, volumes,
                    new SeparatorMenuItem(),
                    showBidLineItem, showAskLineItem,
                    new SeparatorMenuItem(),
                    zoomIn, zoomOut,
                    new SeparatorMenuItem(),
                    saveAs, printPreview, print,
                    new SeparatorMenuItem(),
                    properties
            );
            // consume stops the event from reaching other handlers once this menu is shown.
            chartContextMenu.show(interactionCanvas, e.getScreenX(), e.getScreenY());
            e.consume();
        });
    }

}
