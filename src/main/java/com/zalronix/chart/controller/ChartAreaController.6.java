package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.controller.MarketWatchAreaController;
import com.zalronix.chartdata.CrosshairManager;
import com.zalronix.chartdata.Timeframe;
import com.zalronix.chartdata.VerticalZoomManager;
import java.lang.reflect.Method;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Line;

public class ChartAreaController implements MarketWatchAreaController.PriceUpdateListener, Initializable {

    // ================== MANAGERS ============================

    private CrosshairManager crosshairManager;
    private VerticalZoomManager verticalZoomManager;
    private Timeframe timeframeManager;
    private final BooleanProperty crosshairEnabledProperty = new SimpleBooleanProperty(false);

    private ChartViewport viewport;
    private ChartDataModel dataModel;

    private BooleanProperty oneClickTradingEnabled = new SimpleBooleanProperty(false);
    private TradeRouter tradeRouter;
    private boolean showGrid = true;
    private boolean showVolumes = true;
    private boolean crosshairManagerInitialized = false;
    private int crosshairInitializationAttempts = 0;

    @FXML
    private Label zoomLevelLabel;
    // ================== FXML CANVAS & PANES ==================
    @FXML
    private AnchorPane chartRootPane;
    @FXML
    private Canvas priceCanvas;
    @FXML
    private Canvas interactionCanvas;
    @FXML
    private AnchorPane priceChartPane;
    @FXML
    private AnchorPane priceAxisPane;

    // ================== FXML CROSSHAIR ======================
    @FXML
    private Line crosshairHorizontal;
    @FXML
    private Line crosshairVertical;

    // ================== FXML LABELS =========================
    @FXML
    private Label priceInfoLabel;
    @FXML
    private Label ohlcLabel;
    @FXML
    private Label volumeLabel;
    @FXML
    private Label timeLabel;

    // ================== BINDABLE PROPERTIES ==================
    private final StringProperty symbolProperty = new SimpleStringProperty("EURUSD");
    private final StringProperty timeframeProperty = new SimpleStringProperty("M15");
    private final BooleanProperty chartShiftProperty = new SimpleBooleanProperty(false);
    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();

    // ================== SHARED STATE ==========================
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    private double viewStartIndex = 0;
    private double viewEndIndex = 100;
    private double priceMin = 0;
    private double priceMax = 100;
    private boolean isDragging = false;
    private boolean isDrawing = false;
    private DrawingTool currentDrawingTool = null;
    private Point2D lastMousePosition;
    private String currentDrawingMode = null;

    // ================== OTHER FIELDS ==================

    private Object mainControllerReference;

//=======================================================================================================================

    /**
     * Creates a pending order through the main controller, looked up by reflection.
     */
    private void createPendingOrder(String symbol, String orderType, double entryPrice, double lotSize) {
        try {
            if (mainControllerReference != null) {
                // The main controller is held as Object, so the method is resolved by name and
                // exact parameter types. A missing or renamed method is caught below and only
                // logged, and the order is dropped.
                Method addStopOrderMethod = mainControllerReference.getClass().getMethod("addPendingOrder",
                    String.class, String.class, double.class, double.class);
                addStopOrderMethod.invoke(mainControllerReference, symbol, orderType, entryPrice, lotSize);
                System.out.println("\u2705 Pending order created: " + symbol + " " + lotSize + " " + orderType + " @ " + entryPrice);
            } else {
                System.out.println("\u26a0\ufe0f MainController not available. Order: " + symbol + " " + lotSize + " " + orderType + " @ " + entryPrice);
            }
        } catch (Exception e) {
            System.err.println("\u274c Error creating pending order: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Accepts external indicators by wrapping them
    public void addOrUpdateIndicator(Object indicatorInput) {
        // A null input is ignored, with no wrapping and no log output.
        if (indicatorInput == null) {
            return;
        }
        
        // Check if it's already our interface
        if (indicatorInput instanceof TechnicalIndicator) {
            addOrUpdateIndicator((TechnicalIndicator) indicatorInput);
        } else {
            // Try to wrap external indicator
            String name = indicatorInput.getClass().getSimpleName();
            try {
                java.lang.reflect.Method getNameMethod = indicatorInput.getClass().getMethod("getName");
                Object nameObj = getNameMethod.invoke(indicatorInput);
                if (nameObj instanceof String) {
                    name = (String) nameObj;
                }
            } catch (Exception e) {
                // Use class name as fallback
                name = indicatorInput.getClass().getSimpleName();
            }
            
            // External objects are wrapped, with the name taken from getName() when it returns a
            // String. Otherwise the simple class name is used.
            TechnicalIndicator wrapped = new ExternalIndicatorWrapper(indicatorInput, name);
            addOrUpdateIndicator(wrapped);
            System.out.println("\ud83d\udd17 Wrapped external indicator: " + name + " (" + indicatorInput.getClass().getName() + ")");
        }
    }

    // Falls back to a default height when the canvas has none yet
    public double getPriceForY(double y) {
        // Returns 1.0, not NaN, when there is no viewport, so callers always get a finite price.
        if (viewport == null) {
            return 1.0;
        }
        
        double height = priceCanvas.getHeight();
        if (height <= 0) {
            height = 400;
        }
        double minPrice = viewport.getMinPrice();
        double maxPrice = viewport.getMaxPrice();

        // Linear map with y = 0 at maxPrice and y = height at minPrice. Example: range 1.0 to 1.2,
        // height 400, y = 100 gives 1.15. The 400 fallback only applies before the canvas is laid
        // out.
        return minPrice + (maxPrice - minPrice) * (1 - y / height);
    }

    /**
     * Get reference price for percentage calculations
     */
    private double getReferencePrice() {
        // Try to get from current chart data
        if (dataModel != null) {
            List<CandleData> candles = dataModel.getCandles();
            if (!candles.isEmpty()) {
                // The emptiness check is on dataModel's candles, but the value is read from
                // chartData. If chartData is empty while the model is not, get(-1) throws.
                CandleData lastCandle = chartData.get(chartData.size() - 1);
                return lastCandle.getClose();
            }
        }
        // Try to get from viewport
        if (viewport != null) {
            // Use the middle of the viewport's price range
            return (viewport.getMinPrice() + viewport.getMaxPrice()) / 2;
        }
        // Fallback to a reasonable default
        return 1.0;
    }

    private double roundTo5(double price) {
        // Rounds to 5 decimal places, for example 1.234567 becomes 1.23457. The result is still a
        // binary double and is not exact.
        return Math.round(price * 100000.0) / 100000.0;
    }

// ===== Helper methods for timeframe menu =========================================================================================================
    private MenuItem tfItem(String tf) {
        MenuItem item = new MenuItem(tf);
        item.setOnAction(e -> {
            // The timeframe property is set before the manager call, so it changes even if the
            // reflective call fails.
            timeframeProperty.set(tf);
            System.out.println("[CTX] Changed timeframe to: " + tf);

            // The timeframe manager is called reflectively.
            if (timeframeManager != null) {
                try {
                    // setTimeframe must exist, or the whole block fails and only a stack trace is
                    // printed. loadDataForSymbol is tried only after it succeeds, and its absence
                    // is skipped silently.
                    timeframeManager.getClass()
                            .getMethod("setTimeframe", String.class)
                            .invoke(timeframeManager, tf);
                    try {
                        timeframeManager.getClass()
                                .getMethod("loadDataForSymbol", String.class, String.class)
                                .invoke(timeframeManager, symbolProperty.get(), tf);
                    } catch (NoSuchMethodException ignore) {
                        // Optional: the manager may not have this method.
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return item;
    }

    private void toggleOneClickTradingPanel(boolean enabled) {
        System.out.println("[CTX] One Click Trading: " + (enabled ? "ENABLED" : "DISABLED"));
    }

    private void showIndicatorsList() {
        System.out.println("[CTX] Show Indicators List");
    }

    private void showObjectsList() {
        System.out.println("[CTX] Show Objects List");
    }

    private void autoArrangeCharts(boolean tile) {
        System.out.println("[CTX] Auto Arrange Charts: " + tile);
    }

    private void saveChartAsImage() {
        System.out.println("[CTX] Save Chart As Image");
    }

    private void printChart() {
        System.out.println("[CTX] Print Chart");
    }

    // ================== EVENT HANDLERS ===========================

    private void handleMousePressed(MouseEvent e) {
        if (interactionCanvas != null) {
            interactionCanvas.requestFocus();
        }

        lastMousePosition = new Point2D(e.getX(), e.getY());

        // A click turns crosshair mode off before any drawing or selection. The lines are hidden
        // on the FX thread later, not right away.
        if (crosshairEnabledProperty.get()) {
            // Disable crosshair when clicking for drawing/interactions
            crosshairEnabledProperty.set(false);

            Platform.runLater(() -> {
                if (crosshairHorizontal != null) {
                    crosshairHorizontal.setVisible(false);
                }
                if (crosshairVertical != null) {
                    crosshairVertical.setVisible(false);
                }
            });

            if (crosshairManager != null) {
            }
            System.out.println("\ud83c\udfaf Crosshair DISABLED on click");
        }

        // An active drawing mode takes priority, so clicks in that mode never select or pan,
        // whichever button is pressed.
        if (currentDrawingMode != null) {
            startDrawing(e);
        } else if (e.isPrimaryButtonDown()) {
            selectDrawingTool(e.getX(), e.getY());
            isDragging = true;
        }

        e.consume();
    }

    private void handleMouseDragged(MouseEvent e) {
        Point2D currentPos = new Point2D(e.getX(), e.getY());

        // The trend line endpoint is kept in index and price space, not pixels, so the line stays
        // anchored to the data when the view pans or zooms.
        if (isDrawing && currentDrawingTool instanceof TrendLine) {
            TrendLine line = (TrendLine) currentDrawingTool;
            double x1 = xToIndex(e.getX());
            double y1 = yToPrice(e.getY());
            line.setEndPoint(new Point2D(x1, y1));
            requestRedraw();
        } else if (isDragging && lastMousePosition != null) {
            double deltaX = currentPos.getX() - lastMousePosition.getX();
            panChart(deltaX);
        }

        // The last position updates on every drag event, so panning uses incremental deltas, not
        // the total distance from the press.
        lastMousePosition = currentPos;
        e.consume();
    }

    private void handleMouseReleased(MouseEvent e) {
        if (isDrawing) {
            finishDrawing();
        }

        isDragging = false;
        lastMousePosition = null;
        e.consume();
    }

    private void handleMouseMoved(MouseEvent e) {
        // Update latest mouse position
        lastMousePosition = new Point2D(e.getX(), e.getY());

        // Update crosshair only if crosshair mode is active
        if (crosshairEnabledProperty.get()) {
            updateCrosshairPosition(e.getX(), e.getY());

            if (crosshairManager != null && crosshairManager.isEnabled()) {
            }
        }

        // Always update price info panel in OHLC bar
        updatePriceInfo(e.getX(), e.getY());

        e.consume();
    }

    private void updateCrosshairPosition(double mouseX, double mouseY) {
        if (crosshairHorizontal == null || crosshairVertical == null) {
            return;
        }
        if (!crosshairEnabledProperty.get()) {
            return;
        }
        // Line geometry is set in a later FX pulse using the coordinates captured now. Rapid moves
        // queue one update each, and the last one wins.
        Platform.runLater(() -> {
            try {
                if (priceChartPane == null || priceAxisPane == null) {
                    return;
                }

                double canvasWidth = priceChartPane.getWidth();
                double canvasHeight = priceChartPane.getHeight();

                // Make crosshair visible
                if (!crosshairHorizontal.isVisible()) {
                    crosshairHorizontal.setVisible(true);
                }
                if (!crosshairVertical.isVisible()) {
                    crosshairVertical.setVisible(true);
                }
                crosshairHorizontal.setStartX(0);
                crosshairHorizontal.setEndX(canvasWidth);
                crosshairHorizontal.setStartY(mouseY);
                crosshairHorizontal.setEndY(mouseY);

                crosshairVertical.setStartX(mouseX);
                crosshairVertical.setEndX(mouseX);
                crosshairVertical.setStartY(0);
                crosshairVertical.setEndY(canvasHeight);

                // Ensure crosshair is visible on top
                crosshairHorizontal.toFront();
                crosshairVertical.toFront();
            } catch (Exception e) {
                System.err.println("\u274c Error updating crosshair position: " + e.getMessage());
            }
        });
    }

    private void updateCrosshairLinesDirectly(double mouseX, double mouseY) {
        try {
            if (priceChartPane == null) {
                return;
            }

            // The 70 px subtraction keeps the horizontal line clear of the price axis. The pane's
            // full height is used for the vertical line.
            double canvasWidth = priceChartPane.getWidth() - 70;
            double canvasHeight = priceChartPane.getHeight();

            // Update horizontal line
            crosshairHorizontal.setVisible(true);
            crosshairHorizontal.setStartX(0);
            crosshairHorizontal.setEndX(canvasWidth);
            crosshairHorizontal.setStartY(mouseY);
            crosshairHorizontal.setEndY(mouseY);
            
            // Update vertical line - spans full height
            crosshairVertical.setVisible(true);
            crosshairVertical.setStartX(mouseX);
            crosshairVertical.setEndX(mouseX);
            crosshairVertical.setStartY(0);
            crosshairVertical.setEndY(canvasHeight);

        } catch (Exception e) {
            System.err.println("\u274c Error updating crosshair lines directly: " + e.getMessage());
        }
    }

    private void updateCrosshairLines(double mouseX, double mouseY) {
        try {
            if (priceChartPane == null) {
                return;
            }

            double canvasWidth = priceChartPane.getWidth() - 70;
            double canvasHeight = priceChartPane.getHeight();

            // Horizontal line, offset vertically by 35
            if (crosshairHorizontal != null) {
                crosshairHorizontal.setVisible(true);
                crosshairHorizontal.setStartX(0);
                crosshairHorizontal.setEndX(canvasWidth);
                // Both lines are offset by 35 px, so mouse coordinates here come from a space 35
                // px above the pane's origin. The vertical line ends 25 px short, at 10 +
                // canvasHeight.
                crosshairHorizontal.setStartY(mouseY + 35);
                crosshairHorizontal.setEndY(mouseY + 35);
            }

            // Vertical line, from 35 down to 25 above the pane's bottom
            if (crosshairVertical != null) {
                crosshairVertical.setVisible(true);
                crosshairVertical.setStartX(mouseX);
                crosshairVertical.setEndX(mouseX);
                crosshairVertical.setStartY(35);
                crosshairVertical.setEndY(35 + canvasHeight - 25);
            }

        } catch (Exception e) {
            System.err.println("\u274c Error updating crosshair lines: " + e.getMessage());
        }
    }

    private void updateCrosshairSafely(double mouseX, double mouseY) {
        try {
            if (!crosshairEnabledProperty.get()) {
                return;
            }

            // The first call only starts initialization and returns without drawing. Retries are
            // capped by crosshairInitializationAttempts below 3, which this method never
            // increments itself.
            if (!crosshairManagerInitialized) {
                initializeCrosshairManager();
                return;
            }

            if (crosshairManager != null) {
                return;
            }

            if (crosshairInitializationAttempts < 3) {
                System.out.println("\u26a0\ufe0f CrosshairManager not ready, retrying initialization...");
                initializeCrosshairManager();
            }
        } catch (Exception e) {
            System.err.println("\u274c Error updating crosshair safely: " + e.getMessage());
        }
    }

    private void handleScroll(ScrollEvent e) {
        // try to call VerticalZoomManager.onScroll(e, controller) if it exists
        if (verticalZoomManager != null) {
            try {
                // Only a Boolean TRUE result stops the default handling. Any other return value, a
                // missing method or an error falls through to the scroll or Ctrl-zoom below.
                Object handled = verticalZoomManager.getClass()
                        .getMethod("onScroll", ScrollEvent.class, com.zalronix.chart.controller.ChartAreaController.class)
                        .invoke(verticalZoomManager, e, this);
                if (Boolean.TRUE.equals(handled)) {
                    e.consume();
                    return;
                }
            } catch (NoSuchMethodException ignore) {
                System.out.println("\u2139\ufe0f VerticalZoomManager.onScroll method not available");
            } catch (Exception ex) {
                System.err.println("\u26a0\ufe0f Error calling VerticalZoomManager.onScroll: " + ex.getMessage());
            }
        }

        if (e.isControlDown()) {
            // Only the sign of deltaY matters: each notch zooms by a fixed 1.1 or 0.9.
            double zoomFactor = e.getDeltaY() > 0 ? 1.1 : 0.9;
            zoom(zoomFactor, e.getX());
        } else {
            // Scroll delta is scaled to 10% and then treated as pixels by panChart, so a delta of
            // 40 pans as a 4 px drag.
            double scrollAmount = e.getDeltaY() * 0.1;
            scrollChart(scrollAmount);
        }
        e.consume();
    }

    // Keyboard shortcuts
    private void handleKeyPressed(KeyEvent e) {
        if (e.isControlDown()) {
            switch (e.getCode()) {
                case I -> {
                    showIndicatorsList();
                    e.consume();
                }
                case B -> {
                    showObjectsList();
                    e.consume();
                }
                case A -> {
                    autoArrangeCharts(!e.isShiftDown());
                    e.consume();
                }
                case G -> {
                    showGrid = !showGrid;
                    requestRedraw();
                    e.consume();
                }
                case L -> {
                    showVolumes = !showVolumes;
                    requestRedraw();
                    e.consume();
                }
                case P -> {
                    printChart();
                    e.consume();
                }
                case PLUS, EQUALS -> {
                    zoom(1.2, chartRootPane.getWidth() / 2);
                    e.consume();
                }
                case MINUS -> {
                    zoom(0.8, chartRootPane.getWidth() / 2);
                    e.consume();
                }
                default -> {
                }
            }
        } else if (e.isAltDown()) {
            switch (e.getCode()) {
                case B -> {
                    if (tradeRouter != null) {
                        tradeRouter.showDepthOfMarket(getCurrentSymbol());
                    }
                    e.consume();
                }
                case T -> {
                    oneClickTradingEnabled.set(!oneClickTradingEnabled.get());
                    toggleOneClickTradingPanel(oneClickTradingEnabled.get());
                    e.consume();
                }
                default -> {
                }
            }
        } else {
            switch (e.getCode()) {
                // Unmodified plus and minus map to zoomInChart and zoomOutChart. The Ctrl variants
                // instead zoom the index range by 1.2 or 0.8 about the horizontal center.
                case PLUS, ADD -> {
                    zoomInChart();
                    e.consume();
                }
                case MINUS, SUBTRACT -> {
                    zoomOutChart();
                    e.consume();
                }
                case F8 -> {
                    handleOpenChartPropertiesDialogAction();
                    e.consume();
                }
                // Arrow keys pass ±10 as a pixel delta to panChart, so the number of bars moved
                // depends on canvas width and the current range.
                case LEFT -> {
                    scrollChart(10);
                    e.consume();
                }
                case RIGHT -> {
                    scrollChart(-10);
                    e.consume();
                }
                case HOME -> {
                    updateViewportToLatest();
                    e.consume();
                }
                case ESCAPE -> {
                    cancelDrawing();
                    e.consume();
                }
                default -> {
                }
            }
        }
    }

    // ================== DRAWING OPERATIONS ==================
    private void startDrawing(MouseEvent e) {
        if ("trendline".equals(currentDrawingMode)) {
            double x = xToIndex(e.getX());
            double y = yToPrice(e.getY());
            Point2D startPoint = new Point2D(x, y);
            currentDrawingTool = new TrendLine(startPoint, startPoint); // Start and end same initially
            isDrawing = true;
        }
    }

    private void finishDrawing() {
        if (currentDrawingTool != null) {
            drawingTools.add(currentDrawingTool);
            currentDrawingTool = null;
        }
        isDrawing = false;
        // Finishing clears the mode, so each trend line needs the drawing mode activated again.
        currentDrawingMode = null;
        requestRedraw();
    }

    private void cancelDrawing() {
        currentDrawingTool = null;
        isDrawing = false;
        currentDrawingMode = null;

        // Deselect all
        for (DrawingTool tool : drawingTools) {
            tool.setSelected(false);
        }

        requestRedraw();
    }

    private void selectDrawingTool(double x, double y) {
        // Deselect all first
        for (DrawingTool tool : drawingTools) {
            tool.setSelected(false);
        }

        // Find hit tool
        for (DrawingTool tool : drawingTools) {
            if (tool.hitTest(x, y, this)) {
                tool.setSelected(true);
                requestRedraw();
                break;
            }
        }
    }

    private void panChart(double deltaX) {
        if (priceCanvas == null) {
            return;
        }

        double chartWidth = priceCanvas.getWidth();
        // With chart shift on, only the unshifted share of the canvas maps to candles. A 20% shift
        // on 1000 px leaves 800 px for the pixel-to-index ratio.
        if (chartShiftProperty.get()) {
            double rightOffset = getChartShiftPercentage();
            chartWidth *= (1 - rightOffset / 100.0);
        }

        // Converts a pixel drag into candle indices, with the sign inverted so dragging right
        // moves the view toward earlier candles. Example: 800 px wide, 100 visible bars, deltaX =
        // 40 gives an indexDelta of -5.
        double indexDelta = -(deltaX / chartWidth) * (viewEndIndex - viewStartIndex);
        viewStartIndex += indexDelta;
        viewEndIndex += indexDelta;

        // Clamp to data bounds
        if (viewStartIndex < 0) {
            viewEndIndex -= viewStartIndex;
            viewStartIndex = 0;
        }
        // End is clamped to the last valid index, size - 1, and start shifts by the same amount,
        // so the visible width is kept.
        if (viewEndIndex >= chartData.size()) {
            viewStartIndex -= (viewEndIndex - chartData.size() + 1);
            viewEndIndex = chartData.size() - 1;
        }

        updateViewport();
        requestRedraw();
    }

    private void scrollChart(double delta) {
        panChart(delta);
    }

    private void zoom(double factor, double centerX) {
        if (priceCanvas == null) {
            return;
        }

        double chartWidth = priceCanvas.getWidth();
        if (chartShiftProperty.get()) {
            double rightOffset = getChartShiftPercentage();
            chartWidth *= (1 - rightOffset / 100.0);
        }

        double centerRatio = centerX / chartWidth;
        double currentRange = viewEndIndex - viewStartIndex;
        // The visible range is held between 10 and 1000 bars whatever the factor. Factor 1.1 on
        // 100 bars gives about 90.9; factor 0.9 on 950 bars gives 1000 instead of about 1055.6.
        double newRange = Math.max(10, Math.min(1000, currentRange / factor));
        // The candle under centerX stays at the same screen ratio after zooming. Example: start 0,
        // range 100, ratio 0.25, new range 50 gives center 25 and a new view of 12.5 to 62.5.
        double centerIndex = viewStartIndex + currentRange * centerRatio;

        viewStartIndex = centerIndex - newRange * centerRatio;
        viewEndIndex = centerIndex + newRange * (1 - centerRatio);

        // Clamp to data bounds
        if (viewStartIndex < 0) {
            viewEndIndex -= viewStartIndex;
            viewStartIndex = 0;
        }
        // Unlike panChart, this keeps end one past the last index minus the overshoot, so the
        // zoomed width is preserved.
        if (viewEndIndex >= chartData.size()) {
            double diff = viewEndIndex - chartData.size() + 1;
            viewStartIndex -= diff;
            viewEndIndex -= diff;
        }

        updateViewport();
        // Zoom factor is relative to a 180-bar view: 90 visible bars gives "2.0x", 360 gives
        // "0.5x", and anything within 0.01 of 1 shows "1.0x". A zero-width range divides to
        // Infinity rather than throwing.
        requestRedraw();
    }

    // ================== INFO PANEL UPDATES ====================
    public void updateCrosshair(double x, double y) {
        if (crosshairManager != null && crosshairEnabledProperty.get()) {
        }
    }

    public void updatePriceInfo(double x, double y) {
        try {
            double price = yToPrice(y);

            // Find candle from X coordinate
            double candleIndex = xToIndex(x);

            // Truncating the fractional index picks the candle whose slot contains x. Values from
            // -1 to 0 are already rejected by the >= 0 check.
            if (candleIndex >= 0 && candleIndex < chartData.size()) {
                CandleData candle = chartData.get((int) candleIndex);

                // Update OHLC label
                if (ohlcLabel != null) {
                    String ohlcText = String.format(Locale.US, "O: %.5f H: %.5f L: %.5f C: %.5f",
                            candle.getOpen(), candle.getHigh(), candle.getLow(), candle.getClose());
                    ohlcLabel.setText(ohlcText);
                }

                // Update volume label
                if (volumeLabel != null) {
                    String volumeText = String.format(Locale.US, "Vol: %.0f", candle.getVolume());
                    volumeLabel.setText(volumeText);
                }

                // Update time label
                if (timeLabel != null) {
                    // Assumes getTime() returns a temporal value with a time of day. A date-only
                    // value would throw, and the exception is caught below.
                    String timeText = candle.getTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                    timeLabel.setText(timeText);
                }
            }

            // Update price label
            if (priceInfoLabel != null) {
                String priceText = String.format(Locale.US, "Price: %.5f", price);
                priceInfoLabel.setText(priceText);
            }

        } catch (Exception e) {
            System.err.println("\u274c Error updating price info: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void updateZoomLabel() {
        if (zoomLevelLabel != null) {
            try {
                // Calculate zoom based on viewport
                double visibleBars = viewEndIndex - viewStartIndex;
                // Only the index span is used here, so vertical (price) zoom never changes this
                // label.
                double defaultBars = 180.0;               // Default view shows 180 bars
                double zoomFactor = defaultBars / visibleBars;

                String zoomText;
                if (Math.abs(zoomFactor - 1.0) < 0.01) {
                    zoomText = "1.0x";
                } else if (zoomFactor < 1.0) {
                    zoomText = String.format("%.1fx", zoomFactor);
                } else {
                    zoomText = String.format("%.1fx", zoomFactor);
                }

                zoomLevelLabel.setText(zoomText);
            } catch (Exception e) {
                System.err.println("Error updating zoom label: " + e.getMessage());
            }
        }
    }

    public void forceUpdateZoomLabel() {
        Platform.runLater(() -> updateZoomLabel());
    }

    public void zoomIn() {
        if (viewport != null) {
            viewport.zoomIn();
        } else {
            // Fallback zoom logic
            double center = (priceMax + priceMin) / 2;
            double range = (priceMax - priceMin) * 0.8;
            priceMin = center - range / 2;
            priceMax = center + range / 2;
            System.out.println("\ud83d\udd0d Zoom In: " + priceMin + " - " + priceMax);
            requestRedraw();
        }
    }

    public void zoomOut() {
        if (viewport != null) {
            viewport.zoomOut();
        } else {
            // Fallback zoom logic
            double center = (priceMax + priceMin) / 2;
            // The 1.25 factor is the inverse of 0.8, so one zoom in followed by one zoom out
            // restores the original range.
            double range = (priceMax - priceMin) * 1.25;
            priceMin = center - range / 2;
            priceMax = center + range / 2;
            System.out.println("\ud83d\udd0d Zoom Out: " + priceMin + " - " + priceMax);
            requestRedraw();
        }
    }

    public void activateDrawingMode(String mode) {
        this.currentDrawingMode = mode;
        if (interactionCanvas != null) {
            interactionCanvas.setCursor(javafx.scene.Cursor.CROSSHAIR);
        }
    }

    public void addMovingAverage() {
        MovingAverageIndicator ma = new MovingAverageIndicator(20);
        addOrUpdateIndicator(ma);
    }

    public void clearAllDrawings() {
        drawingTools.clear();
        requestRedraw();
    }

    public String getCurrentSymbol() {
        return symbolProperty.get();
    }

    // ================== INDICATORS & DRAWING TOOLS ==================
    public interface TechnicalIndicator {

        String getName();

        void calculate(List<CandleData> data);

        void draw(GraphicsContext gc, ChartAreaController controller);

        Map<String, Object> getParameters();

        void setParameters(Map<String, Object> params);
    }

    public interface DrawingTool {

        void draw(GraphicsContext gc, ChartAreaController controller);

        boolean hitTest(double x, double y, ChartAreaController controller);

        void setSelected(boolean selected);

        boolean isSelected();
    }
}
