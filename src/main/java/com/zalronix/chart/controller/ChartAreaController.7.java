package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.chartdata.ChartShiftControl;
import com.zalronix.chartdata.CrosshairManager;
import com.zalronix.controller.MarketWatchAreaController;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.Animation;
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
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Line;

public class ChartAreaController implements
        MarketWatchAreaController.PriceUpdateListener,
        Initializable {

    private ChartShiftControl shiftLineManager;
    private CrosshairManager crosshairManager;

    public interface ChartDataModel {

        List<Object> getData();

        int getDataSize();

        double getViewStartIndex();

        double getViewEndIndex();

        boolean isEmpty();

        Object getCandle(int index);

        default int size() { return getDataSize(); }

        default List<CandleData> getCandles() {
            List<CandleData> candles = new ArrayList<>();
            for (Object item : getData()) {
                if (item instanceof CandleData) {
                    candles.add((CandleData) item);
                }
            }
            return candles;
        }

        default boolean hasData() { return !isEmpty() && getDataSize() > 0; }

        default int getMaxIndex() { return Math.max(0, getDataSize() - 1); }

    }

    public interface DrawingTool {

        void draw(GraphicsContext gc, ChartAreaController controller);

        boolean hitTest(double mouseX, double mouseY, ChartAreaController controller);

        void setSelected(boolean selected);

        boolean isSelected();

    }

    public interface TechnicalIndicator {

        String getName();

        void calculate(List<CandleData> data);

        void draw(GraphicsContext gc, ChartAreaController controller);

        Map<String, Object> getParameters();

        void setParameters(Map<String, Object> parameters);

    }

    // ========== PROPERTIES ==========
    private final StringProperty symbolProperty = new SimpleStringProperty("EURUSD");
    private final StringProperty timeframeProperty = new SimpleStringProperty("M15");
    private final BooleanProperty chartShiftProperty = new SimpleBooleanProperty(false);
    private final BooleanProperty crosshairEnabledProperty = new SimpleBooleanProperty(false);
    private final DoubleProperty zoomLevelProperty = new SimpleDoubleProperty(1.0);

    // ========== DATA STRUCTURES ==========
    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    private final List<TechnicalIndicator> indicators = new ArrayList<>();

    // ========== CHART STATE ==========
    private double viewStartIndex = 0;
    private double viewEndIndex = 100;
    private double priceMin = 0;
    private double priceMax = 100;
    private double candleWidth = 8.0;

    // ========== VIEWPORT MANAGEMENT ==========
    private ChartViewport viewport;
    private final ChartViewport chartViewport = new ChartViewport(this);
    private final ChartDataModel internalDataModel = new InternalDataModel();

    // ========== DRAWING TOOLS STATE ==========
    private DrawingTool currentDrawingTool = null;
    private String currentDrawingMode = null;

    // ========== CROSSHAIR STATE ==========
    private boolean crosshairManagerInitialized = false;
    private int crosshairInitializationAttempts = 0;

    private boolean showPriceLines = true;

    // ========== LIVE DATA STATE ==========
    private Timeline priceUpdateTimeline;
    private boolean isReceivingLiveData = false;
    private double currentBid = 1.085;
    private double currentAsk = 1.0852;
    private Timeline candleUpdateTimer;
    private Timeline marketWatchSyncTimer;
    private boolean isConnectedToMarketWatch = false;

    // ========== TIMEFRAME ==========
    private int timeframeMinutes = 15;

    // ========== CALLBACK ==========
    private Consumer<String> tabTitleUpdateCallback;

    private Object mainControllerReference;

    // ==========================================
    // TIMEFRAME MANAGEMENT
    // ==========================================
    public void setTimeframe(String timeframe) {
        timeframeProperty.set(timeframe);

        // Update timeframeMinutes for calculations
        switch (timeframe) {
            case "M1": timeframeMinutes = 1; break;
            case "M5": timeframeMinutes = 5; break;
            case "M15": timeframeMinutes = 15; break;
            case "M30": timeframeMinutes = 30; break;
            case "H1": timeframeMinutes = 60; break;
            case "H4": timeframeMinutes = 240; break;
            case "D1": timeframeMinutes = 1440; break;
            case "W1": timeframeMinutes = 10080; break; // 7 * 1440
            case "MN1": timeframeMinutes = 43200; break; // 30 * 1440
            default: timeframeMinutes = 15; break;
        }

        System.out.println("\ud83d\udcca Timeframe changed to " + timeframe + " (" + timeframeMinutes + " minutes)");

        if (priceUpdateTimeline != null && priceUpdateTimeline.getStatus() == Animation.Status.RUNNING) {
        }
    }

    // ==========================================
    // DATA MANAGEMENT
    // ==========================================
    public void addCandleData(CandleData candle) {
        chartData.add(candle);

        // Recalculate indicators
        for (TechnicalIndicator indicator : indicators) {
            indicator.calculate(chartData);
        }

        // Update viewport if we're near the end
        if (viewEndIndex >= chartData.size() - 2) {
            updateViewportToLatest();
        } else {
            requestRedraw();
        }
    }

    public void updateLatestCandle(CandleData candle) {
        // On empty data the update is dropped rather than appended; there must already be a candle
        // to replace.
        if (!chartData.isEmpty()) {
            chartData.set(chartData.size() - 1, candle);

            // Recalculate indicators for updated candle
            for (TechnicalIndicator indicator : indicators) {
                indicator.calculate(chartData);
            }

            requestRedraw();
        }
    }

    public void addOrUpdateIndicator(TechnicalIndicator indicator) {
        // A null indicator is ignored; getName() must not return null, since equals is called on
        // it.
        if (indicator == null) return;

        // Replace existing indicator with same name
        for (int i = 0; i < indicators.size(); i++) {
            if (indicators.get(i).getName().equals(indicator.getName())) {
                indicators.set(i, indicator);
                indicator.calculate(chartData);
                requestRedraw();
                return;
            }
        }

        // Add new indicator
        indicators.add(indicator);
        indicator.calculate(chartData);
        requestRedraw();
        System.out.println("\u2705 Added indicator: " + indicator.getName());
    }

    public void toggleCrosshairFromToolbar() {
        // 1. Vérifier que les composants existent
        if (crosshairHorizontal == null || crosshairVertical == null) {
            initializeCrosshair();
        }

        // 2. Toggle propriété
        boolean currentState = crosshairEnabledProperty.get();
        boolean newState = !currentState;

        System.out.println("\ud83c\udfaf Crosshair toggle: " + currentState + " -> " + newState);

        // 3. Mettre à jour la propriété
        crosshairEnabledProperty.set(newState);

        // 4. Appliquer VISUELLEMENT immédiatement
        if (newState) {
            showCrosshair();
        } else {
            hideCrosshair();
        }
    }

    /**
     * Applique la visibilité du crosshair
     */
    private void applyCrosshairState(boolean enabled) {
        if (enabled) {
            // Afficher les lignes du crosshair FXML
            if (crosshairHorizontal != null) {
                crosshairHorizontal.setVisible(true);
                crosshairHorizontal.setOpacity(0.8);
            }
            if (crosshairVertical != null) {
                crosshairVertical.setVisible(true);
                crosshairVertical.setOpacity(0.8);
            }

            if (crosshairManager != null) {
            }

            System.out.println("\u2705 Crosshair ACTIVATED");

        } else {
            // Masquer les lignes du crosshair FXML
            if (crosshairHorizontal != null) {
                crosshairHorizontal.setVisible(false);
                crosshairHorizontal.setOpacity(0);
            }
            if (crosshairVertical != null) {
                crosshairVertical.setVisible(false);
                crosshairVertical.setOpacity(0);
            }

            if (crosshairManager != null) {
            }

            System.out.println("\u2705 Crosshair DEACTIVATED");
        }
    }

    /**
     * Démarre un outil de dessin
     */
    public void startDrawingTool(String toolType) {
        this.currentDrawingMode = toolType;

        // Changer le curseur
        if (interactionCanvas != null) {
            interactionCanvas.setCursor(Cursor.CROSSHAIR);
        }

        System.out.println("\u270f\ufe0f Drawing tool activated: " + toolType);
    }

    /**
     * Édite les propriétés d'un indicateur
     */
    public void editIndicatorProperties(String indicatorName) {
        // Rechercher l'indicateur dans votre liste interne
        for (TechnicalIndicator indicator : indicators) {
            if (indicator.getName().equals(indicatorName)) {
                System.out.println("\u2699\ufe0f Editing properties for indicator: " + indicatorName);

                // Afficher les paramètres de l'indicateur dans une boîte de dialogue
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Indicator Properties");
                alert.setHeaderText("Properties for: " + indicatorName);
                Map<String, Object> parameters = indicator.getParameters();
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    builder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                }
                alert.setContentText(builder.toString());
                alert.showAndWait();
                return;
            }
        }

        System.out.println("\u274c Indicator not found: " + indicatorName);
    }

    /**
     * Supprime un indicateur par son nom
     */
    public void removeIndicatorByName(String indicatorName) {
        // Removes every indicator with this name, and redraws even when nothing matched.
        indicators.removeIf(indicator -> indicator.getName().equals(indicatorName));
        requestRedraw();
        System.out.println("\ud83d\uddd1\ufe0f Removed indicator by name: " + indicatorName);
    }

    public void addIndicator(Object indicator) {
        // Conversion selon le type réel de votre indicateur
        if (indicator instanceof TechnicalIndicator) {
            addOrUpdateIndicator((TechnicalIndicator) indicator);
        } else {
            // Adaptation pour d'autres types d'indicateurs
            String name = indicator.getClass().getSimpleName();
            // Objects that are not TechnicalIndicator are wrapped and named after their simple
            // class name, so two external indicators of the same class replace each other.
            TechnicalIndicator wrappedIndicator = new ExternalIndicatorWrapper(indicator, name);
            addOrUpdateIndicator(wrappedIndicator);
            System.out.println("\ud83d\udd17 Wrapped external indicator: " + name);
        }
    }

    // ==========================================
    // PROPERTY GETTERS
    // ==========================================
    public StringProperty symbolProperty() {
        return symbolProperty;
    }

    public StringProperty timeframeProperty() {
        return timeframeProperty;
    }

    public BooleanProperty chartShiftProperty() {
        return chartShiftProperty;
    }

    public BooleanProperty crosshairEnabledProperty() {
        return crosshairEnabledProperty;
    }

    public DoubleProperty zoomLevelProperty() {
        return zoomLevelProperty;
    }

    // ==========================================
    // DATA GETTERS
    // ==========================================
    public ObservableList<CandleData> getChartData() {
        return chartData;
    }

    public List<DrawingTool> getDrawingTools() {
        return drawingTools;
    }

    public List<TechnicalIndicator> getIndicators() {
        return indicators;
    }

    public ChartViewport getViewport() {
        return chartViewport;
    }

    public ChartDataModel getDataModel() {
        return internalDataModel;
    }

    public Canvas getPriceCanvas() {
        return priceCanvas;
    }

    public AnchorPane getChartRootPane() {
        return chartRootPane;
    }

    public double getCandleWidth() {
        return candleWidth;
    }

    public double getViewStartIndex() {
        return viewStartIndex;
    }

    public double getViewEndIndex() {
        return viewEndIndex;
    }

    public double getMinPrice() {
        return priceMin;
    }

    public double getMaxPrice() {
        return priceMax;
    }

    public String getSymbol() {
        return symbolProperty.get();
    }

    /**
     * Change le symbole, recharge les données et se reconnecte au MarketWatch
     */
    public void setSymbol(String newSymbol) {
        // Blank or null symbols are ignored; the stored symbol is trimmed, but the log shows the
        // untrimmed value.
        if (newSymbol == null || newSymbol.trim().isEmpty()) return;

        String oldSymbol = symbolProperty.get();
        symbolProperty.set(newSymbol.trim());

        System.out.println("\ud83d\udcca Symbol changed: " + oldSymbol + " \u2192 " + newSymbol);

        // Reloading and reconnecting are deferred to the FX thread, so right after this call
        // getSymbol() is already the new symbol while chartData still holds the old one.
        Platform.runLater(() -> {
            loadSampleData();
            requestRedraw();

            // Sync bidirectionnel
            connectToMarketWatch();
        });
    }

    public String getTimeframe() {
        return timeframeProperty.get();
    }

    public double getVerticalZoomFactor() {
        return zoomLevelProperty.get();
    }

    // ==========================================
    // REAL-TIME PRICE SYNCHRONIZATION
    // ==========================================

    /**
     * Met à jour les prix BID/ASK en temps réel
     */
    public void updateBidAskPrices(String symbol, double bid, double ask) {
        // Vérifier que c'est notre symbole
        if (!symbolProperty.get().equals(symbol)) return;

        // Passer en mode live si ce n'est pas déjà fait
        if (!isReceivingLiveData) {
            enableLiveDataMode();
        }

        // Synchroniser le graphique avec les nouvelles valeurs
        syncChartWithMarketData(bid, ask);

        System.out.println(String.format("\u2705 Chart synchronized: %s Bid=%.5f Ask=%.5f",
                symbol, bid, ask));
    }

    private void hideBidAskLines() {
        requestRedraw();
    }

    private void showBidAskLines() {
        requestRedraw();
    }

    // ==========================================
    // MARKETWATCH SYNCHRONIZATION
    // ==========================================
    public void syncWithMarketWatch(double bid, double ask) {
        this.currentBid = bid;
        this.currentAsk = ask;

        // Synchronize the latest candle with market price
        if (!chartData.isEmpty()) {
            CandleData latestCandle = chartData.get(chartData.size() - 1);

            // Update close price to mid-price
            double midPrice = (bid + ask) / 2.0;
            CandleData updatedCandle = new CandleData(
                    latestCandle.getTime(),
                    latestCandle.getOpen(),
                    Math.max(latestCandle.getHigh(), midPrice),
                    Math.min(latestCandle.getLow(), midPrice),
                    midPrice,
                    latestCandle.getVolume()
            );

            // The candle list is changed on the calling thread while only the redraw is posted to
            // the FX thread; callers from other threads change an ObservableList that the UI may
            // be reading.
            chartData.set(chartData.size() - 1, updatedCandle);

            ensureLastCandleInView();
        }

        // Redraw
        Platform.runLater(() -> requestRedraw());
    }

    /**
     * Garantit que la dernière bougie est TOUJOURS visible
     */
    private void ensureLastCandleInView() {
        if (chartData.isEmpty()) return;

        CandleData lastCandle = chartData.get(chartData.size() - 1);
        double lastHigh = lastCandle.getHigh();
        double lastLow = lastCandle.getLow();

        // Vérifier si la dernière bougie est hors de la plage visible
        boolean outOfView = lastHigh > priceMax || lastLow < priceMin;

        if (outOfView) {
            System.out.println("\u26a0\ufe0f Last candle outside range - adjusting...");

            // Filtrer les prix dans la plage visible
            double minVisible = Double.MAX_VALUE;
            // Double.MIN_VALUE is the smallest positive double, not the most negative one, so this
            // seed only loses to a high above zero; with all highs positive the loop still finds
            // the real maximum.
            double maxVisible = Double.MIN_VALUE;

            // The scan starts at the truncated view start but always runs to the end of the data,
            // so candles to the right of viewEndIndex also widen the range.
            int start = Math.max(0, (int) viewStartIndex);
            int end = chartData.size();

            for (int i = start; i < end; i++) {
                CandleData d = chartData.get(i);
                minVisible = Math.min(minVisible, d.getLow());
                maxVisible = Math.max(maxVisible, d.getHigh());
            }

            // Ajouter un padding de 5%
            double range = maxVisible - minVisible;
            double padding = range * 0.05;

            priceMin = minVisible - padding;
            priceMax = maxVisible + padding;

            // This updates the viewport field, not the chartViewport returned by getViewport();
            // when viewport is null only priceMin and priceMax change.
            if (viewport != null) {
                viewport.setMinPrice(priceMin);
                viewport.setMaxPrice(priceMax);
            }

            System.out.println(String.format("\ud83d\udcca Range adjusted to [%.5f - %.5f]", priceMin, priceMax));
        }
    }

    public void setShowPriceLines(boolean show) {
        this.showPriceLines = show;
        System.out.println("\ud83d\udd04 setShowPriceLines called with: " + show);

        if (show) {
            showBidAskLines();
        } else {
            hideBidAskLines();
        }
    }

    // ==========================================
    // VERTICAL ZOOM MANAGEMENT
    // ==========================================
    public void setVerticalZoomFactor(double factor) {
        // The zoom property is stored even when there is no data, but the price range is then left
        // as it was.
        zoomLevelProperty.set(factor);

        // Recalculate price range with zoom
        if (chartData.isEmpty()) return;

        double centerPrice = (priceMin + priceMax) / 2.0;
        // Dividing by the factor narrows the range for factors above 1, e.g. [1.08, 1.10] at
        // factor 2 becomes [1.085, 1.095] around 1.09; a factor of 0 makes the range infinite and
        // a negative one flips min and max.
        double halfRange = (priceMax - priceMin) / factor;

        priceMin = centerPrice - halfRange / 2.0;
        priceMax = centerPrice + halfRange / 2.0;

        requestRedraw();
    }

    public void resetVerticalZoom() {
        setVerticalZoomFactor(1.0);
    }

    private void redrawChartSafely() {
        Platform.runLater(() -> {
            try {
                drawPriceAxis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void setPriceRange(double min, double max) {
        // Non-finite bounds or an empty or inverted range are rejected and the previous range
        // kept.
        if (!Double.isFinite(min) || !Double.isFinite(max) || max <= min) {
            System.err.println("\u26a0\ufe0f Invalid price range: " + min + " to " + max);
            return;
        }

        this.priceMin = min;
        this.priceMax = max;

        // Redraw the chart if necessary
        requestRedraw();

        System.out.printf("\ud83d\udcca Price range updated: [%.6f - %.6f]\n", min, max);
    }

    public void redrawChart() {
        requestRedraw();
    }

    public boolean isShowOHLC() {
        return true;
    }

    public Object getRenderer() {
        // The returned object is anonymous, so its methods can only be reached by reflection; both
        // delegate back to this controller.
        return new Object() {
            public void renderOHLCDisplay(Canvas canvas, double candleX, double candleWidth) {
                ChartAreaController.this.updatePriceInfo(candleX, candleWidth);
            }

            public void render(GraphicsContext gc) {
                ChartAreaController.this.drawChart();
            }
        };
    }

    public DrawingTool getCurrentDrawingTool() {
        return currentDrawingTool;
    }

    public void setCurrentDrawingTool(DrawingTool tool) {
        this.currentDrawingTool = tool;
        if (tool != null) {
            System.out.println("\u270f\ufe0f Active drawing tool: " + tool.getClass().getSimpleName());
        } else {
            System.out.println("\u274c Drawing tool deactivated");
        }
    }

    public void updateCursor(Cursor cursor) {
        if (interactionCanvas != null) {
            interactionCanvas.setCursor(cursor);
        }

        if (chartRootPane != null) {
            chartRootPane.setCursor(cursor);
        }

        System.out.println("\ud83d\uddb1\ufe0f Cursor updated to: " + cursor);
    }

    public void showCrosshairLines() {
        if (crosshairManager != null && crosshairEnabledProperty.get()) {
        }
        System.out.println("\ud83d\udc40 Crosshair lines shown");
    }

    public void hideCrosshairLines() {
        if (crosshairManager != null) {
        }
        System.out.println("\ud83d\udc41\ufe0f Crosshair lines hidden");
    }

    public void toggleCrosshairLines() {
        boolean currentState = crosshairEnabledProperty.get();
        setCrosshairActive(!currentState);
        System.out.println("\ud83d\udd04 Crosshair lines toggled to: " + !currentState);
    }

    public boolean areCrosshairLinesVisible() {
        return (crosshairHorizontal != null && crosshairHorizontal.isVisible()) ||
                (crosshairVertical != null && crosshairVertical.isVisible());
    }

    public boolean isCrosshairActive() {
        return crosshairEnabledProperty.get();
    }

    public void setCrosshairActive(boolean active) {
        crosshairEnabledProperty.set(active);

        // The crosshair manager is set up only when enabling; disabling never initializes it.
        if (!isCrosshairManagerReady() && active) {
            initializeCrosshairManager();
        }

        System.out.println("\ud83c\udfaf Crosshair active state set to: " + active);
    }

    public void printCrosshairDiagnostics() {
        System.out.println("=== CROSSHAIR DIAGNOSTICS ===");
        System.out.println("Property Enabled: " + crosshairEnabledProperty.get());
        System.out.println("Manager Initialized: " + crosshairManagerInitialized);
        System.out.println("Init Attempts: " + crosshairInitializationAttempts + "/3");
        System.out.println("Manager Ready: " + isCrosshairManagerReady());

        if (crosshairManager == null) {
            System.out.println("CrosshairManager: NULL");
        }

        System.out.println("FXML Components:");
        System.out.println("  crosshairHorizontal: " + (crosshairHorizontal != null ? "\u2705" : "\u274c"));
        System.out.println("  crosshairVertical: " + (crosshairVertical != null ? "\u2705" : "\u274c"));
        System.out.println("  priceAxisPane: " + (priceAxisPane != null ? "\u2705 (" + priceAxisPane.getWidth() + "x" + priceAxisPane.getHeight() + ")" : "\u274c"));
        System.out.println("  timeAxisPane: " + (timeAxisPane != null ? "\u2705 (" + timeAxisPane.getWidth() + "x" + timeAxisPane.getHeight() + ")" : "\u274c"));
        System.out.println("==============================");
    }

    public void toggleCrosshairActive() {
        boolean currentState = isCrosshairActive();
        setCrosshairActive(!currentState);
        System.out.println("\ud83c\udfaf Crosshair toggled to: " + !currentState);
    }

    public void startDrawingEquidistantChannel() {
        startDrawingTool("channel");
        System.out.println("\ud83d\udcca Equidistant channel drawing started");
    }

    public void forceRedrawOnResize() {
        Platform.runLater(() -> {
            updateViewport();

            requestRedraw();

            // Update manager if present
            if (shiftLineManager != null) {
                shiftLineManager.refreshLayout();
            }
        });
    }

    public void dispose() {
        // Unregister from MarketWatch
        MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
        if (mw != null) {
            mw.removePriceUpdateListener(this);
            System.out.println("\ud83d\uddd1\ufe0f Chart unregistered from MarketWatch");
        }

        // Stop all timers
        try {
            if (marketWatchSyncTimer != null) {
                marketWatchSyncTimer.stop();
                marketWatchSyncTimer = null;
            }
            if (priceUpdateTimeline != null) {
                priceUpdateTimeline.stop();
                priceUpdateTimeline = null;
            }
            if (candleUpdateTimer != null) {
                candleUpdateTimer.stop();
                candleUpdateTimer = null;
            }

            // Reset state
            isConnectedToMarketWatch = false;

            // Cleanup managers
            if (crosshairManager != null) {
                crosshairManager.cleanup();
            }

            if (shiftLineManager != null) {
                shiftLineManager.cleanup();
            }

        } catch (Exception ignored) {}

        System.out.println("\ud83e\uddf9 ChartAreaController disposed.");
    }

    // For the tab title update callback
    public void setTabTitleUpdateCallback(Consumer<String> callback) {
        this.tabTitleUpdateCallback = callback;
        System.out.println("\ud83d\udcdd Tab title update callback set");
    }

    public void setMainController(Object mainController) {
        this.mainControllerReference = mainController;
        System.out.println("\ud83c\udfae Main controller reference set");
    }

    public Object getMainController() {
        return mainControllerReference;
    }

    public boolean hasMainController() {
        return mainControllerReference != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getMainController(Class<T> expectedType) {
        // Returns null both when no controller is set and when it is of another type, so a null
        // result doesn't tell the two apart.
        if (mainControllerReference != null && expectedType.isInstance(mainControllerReference)) {
            return (T) mainControllerReference;
        }
        return null;
    }

    public Object getMainControllerSafe() {
        if (mainControllerReference != null) {
            System.out.println("\ud83d\udccb MainController reference available: " + mainControllerReference.getClass().getSimpleName());
            return mainControllerReference;
        }
        System.out.println("\u26a0\ufe0f MainController reference is null");
        return null;
    }

    public void initializeChart(String symbol, String timeframe) {
        symbolProperty.set(symbol);
        timeframeProperty.set(timeframe);

        // Viewport and managers are set up on the FX thread after the properties are set, so
        // listeners on these properties see the new values before the chart is built.
        Platform.runLater(() -> {
            updateViewportToLatest();
            System.out.println("\u2705 Chart initialized: " + symbol + " " + timeframe);

            initializeManagersOnce();

            // Connect to MarketWatch
            connectToMarketWatch();
        });
    }

    @Override
    public void onPriceUpdate(String symbol, double bid, double ask, long timestamp) {
        // Vérifier que c'est notre symbole
        if (!symbol.equals(symbolProperty.get())) return;

        // Mémoriser les prix
        this.currentBid = bid;
        this.currentAsk = ask;

        // Mettre à jour la dernière bougie et tout redessiner
        Platform.runLater(() -> {
            updateLatestCandleWithMarketData(bid, ask);
            redrawAll();
        });
    }

    /**
     * Redessine tout le graphique
     */
    private void redrawAll() {
        // The price range is recomputed before anything is drawn, so candles, indicators, lines
        // and axis all use the same scale.
        updatePriceRange();

        // Clear canvases
        if (priceCanvas != null) {
            priceCanvas.getGraphicsContext2D().clearRect(0, 0,
                    priceCanvas.getWidth(), priceCanvas.getHeight());
        }

        // Redraw in order
        drawCandles();
        drawIndicators();
        drawDrawingTools();
        drawBidAskLines();
        drawPriceAxis();
    }

    // ===================================
    // FXML COMPONENTS
    // ===================================

    @FXML
    private AnchorPane chartRootPane;

    // CHART CANVAS
    @FXML
    private Canvas priceCanvas;

    // INTERACTION CANVAS
    @FXML
    private Canvas interactionCanvas;

    // AXIS PANES
    @FXML
    private AnchorPane priceAxisPane;

    @FXML
    private AnchorPane timeAxisPane;

    // CROSSHAIR LINES
    @FXML
    private Line crosshairHorizontal;

    @FXML
    private Line crosshairVertical;

}
