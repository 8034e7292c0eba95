package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.chartdata.CrosshairManager;
import com.zalronix.chartdata.CurrentPriceLineManager;
import com.zalronix.chartdata.ChartShiftControl;
import com.zalronix.chartdata.Timeframe;
import com.zalronix.chartdata.VerticalZoomManager;
import com.zalronix.controller.MarketWatchAreaController;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Line;
import javafx.util.Duration;

/**
 * Main Chart Area Controller
 */
public class ChartAreaController implements MarketWatchAreaController.PriceUpdateListener , Initializable {

    // ============================================
    // MANAGER INSTANCES
    // ============================================

    private ChartShiftControl shiftLineManager;
    private CrosshairManager crosshairManager;
    private VerticalZoomManager verticalZoomManager;
    private Timeframe timeframeManager;

    private CurrentPriceLineManager currentPriceLineManager;


    // Property for UI binding of the crosshair state
    private final BooleanProperty crosshairEnabledProperty = new SimpleBooleanProperty(false);

    private void initializeCurrentPriceLineManager() {
        try {
            // Both canvases must already be injected; otherwise the manager stays null with no
            // message. The method can be called again later because of the null check.
            if (currentPriceLineManager == null && priceCanvas != null && priceAxisCanvas != null) {
                currentPriceLineManager = new CurrentPriceLineManager();
                currentPriceLineManager.initialize(priceCanvas, priceAxisCanvas);
                System.out.println("✅ CurrentPriceLineManager initialized");
            }
        } catch (Exception e) {
            System.err.println("❌ Error initializing CurrentPriceLineManager: " + e.getMessage());
        }
    }

    // ============================================
    // TRADING
    // ============================================

    private TradeRouter tradeRouter;

    /**
     * Simple trade router implementation
     */
    private static class SimpleTradeRouter implements TradeRouter {
        /**
         * This router only prints orders to stdout; nothing is sent anywhere.
         */
        @Override
        public void placeMarket(String symbol, Side side, double volume) {
            System.out.println("📈 MARKET " + side + " " + volume + " " + symbol);
        }

        @Override
        public void placePending(String symbol, PendingType type, double price, double volume) {
            System.out.println("📋 " + type + " " + volume + " " + symbol + " @ " + price);
        }

        @Override
        public void showDepthOfMarket(String symbol) {
            System.out.println("📊 Show DOM for " + symbol);
        }
    }

    // ============================================
    // FXML COMPONENTS
    // ============================================

    @FXML private AnchorPane chartRootPane;
    @FXML private Canvas gridCanvas, volumesCanvas, priceCanvas, indicatorsCanvas, drawingCanvas, interactionCanvas;

    @FXML private AnchorPane priceChartPane;           // Wrapper for price chart
    @FXML private Canvas timeAxisCanvas;            // Time axis canvas
    @FXML private Canvas priceAxisCanvas;
    @FXML private AnchorPane priceAxisPane;
    @FXML private AnchorPane timeAxisPane;
    @FXML private ScrollBar horizontalScrollBar, verticalScrollBar;
    @FXML private Line crosshairHorizontal, crosshairVertical;

    // ============================================
    // PROPERTIES
    // ============================================

    private final StringProperty timeframeProperty = new SimpleStringProperty("M15");
    private final BooleanProperty chartShiftProperty = new SimpleBooleanProperty(false);

    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();

    // View state
    private double viewStartIndex = 0.0;
    /**
     * The view bounds are doubles, so the visible candle range can start and end between indices.
     */
    private double viewEndIndex = 100.0;
    private double priceMin = 0.0, priceMax = 100.0;

    /**
     * Initialize timeframe manager
     */
    private void initializeTimeframeManager() {
        try {
            if (timeframeManager == null) {
                timeframeManager = new Timeframe();
                // The manager is seeded with the current value because the listener below fires
                // only on later changes.
                timeframeManager.setTimeframe(getTimeframe());

                // This keeps the manager in sync with the property. Any throwable is swallowed, so
                // a value the manager rejects leaves its previous setting in place.
                timeframeProperty.addListener((obs, oldVal, newVal) -> {
                    try {
                        timeframeManager.setTimeframe(newVal);
                    } catch (Throwable ignored) {}
                });

                System.out.println("✅ TimeframeManager initialized");
            }
        } catch (Exception e) {
            System.err.println("❌ Error initializing TimeframeManager: " + e.getMessage());
        }
    }

    /**
     * Initialize Shift Line Manager
     */
    private void initializeShiftLineManager() {
        try {
            if (shiftLineManager == null) {
                shiftLineManager = new ChartShiftControl(this);
                shiftLineManager.initialize();

                if (chartShiftProperty != null) {
                    // The manager is seeded with the current flag, and the listener below carries
                    // later changes.
                    shiftLineManager.setEnabled(chartShiftProperty.get());

                    chartShiftProperty.addListener((obs, oldVal, newVal) -> {
                        if (shiftLineManager != null) {
                            shiftLineManager.setEnabled(newVal);
                        }
                    });
                }

                if (getPriceCanvas() != null) {
                    // Any width or height change of the price canvas re-lays out the shift line so
                    // it follows the new size.
                    getPriceCanvas().widthProperty().addListener((obs, oldVal, newVal) -> {
                        if (shiftLineManager != null) {
                            shiftLineManager.refreshLayout();
                        }
                    });

                    getPriceCanvas().heightProperty().addListener((obs, oldVal, newVal) -> {
                        if (shiftLineManager != null) {
                            shiftLineManager.refreshLayout();
                        }
                    });
                }

                System.out.println("✅ ShiftLineManager initialized");
            }
        } catch (Exception e) {
            System.err.println("❌ Error initializing ShiftLineManager: " + e.getMessage());
        }
    }

    /**
     * Initialize Vertical Zoom Manager
     */
    private void initializeVerticalZoomManager() {
        try {
            if (verticalZoomManager == null) {
                verticalZoomManager = new VerticalZoomManager(this);
                verticalZoomManager.initialize();
                System.out.println("✅ VerticalZoomManager initialized");
            }
        } catch (Exception e) {
            System.err.println("❌ Error initializing VerticalZoomManager: " + e.getMessage());
        }
    }

    /**
     * Listen to crosshair property changes
     */
    private void bindCrosshairProperties() {
        if (crosshairEnabledProperty != null) {
            crosshairEnabledProperty.addListener((obs, oldVal, newVal) -> {
                if (crosshairManager != null) {
                    if (newVal) {}
                    System.out.println("🎯 Crosshair visibility changed: " + newVal);
                }
            });
        }
    }

    /**
     * Schedule retry initialization
     */
    private void scheduleRetryInitialization() {
        // This is a one-shot retry after 500 ms. The Timeline plays once and schedules nothing
        // further if the retry fails again.
        new Timeline(new KeyFrame(Duration.millis(500), e -> {
            System.out.println("🔄 Retrying CrosshairManager initialization...");
            initializeCrosshairManager();
        })).play();
    }

    /**
     * ✅ Public method để ensure managers được khởi tạo
     */
    public void initializeManagersOnce() {
        // The whole init runs again if any of these four managers is missing.
        // currentPriceLineManager is not part of this check.
        if (timeframeManager == null ||
                crosshairManager == null ||
                shiftLineManager == null ||
                verticalZoomManager == null) {
            initializeAllManagers();
        }
        System.out.println("✅ Managers initialization ensured.");
    }

    /**
     * ✅ Expose for external wiring
     */
    public void setVerticalZoomManager(Object manager) {
        // The cast comes before the reflective attach, so an object of the wrong type throws
        // ClassCastException and the field keeps its old value. A null passes the cast and is
        // stored, and then getClass throws NullPointerException.
        this.verticalZoomManager = (VerticalZoomManager) manager;
        try {
            // attach(ChartAreaController) is optional. If the method is absent or it throws, the
            // error is ignored and the manager is still kept.
            manager.getClass().getMethod("attach", ChartAreaController.class).invoke(manager, this);
        } catch (Exception ignored) {}
        System.out.println("🔗 VerticalZoomManager injected: " + manager.getClass().getName());
    }

    public void setShiftLineManager(Object manager) {
        this.shiftLineManager = (ChartShiftControl) manager;
        try {
            manager.getClass().getMethod("attach", ChartAreaController.class).invoke(manager, this);
        } catch (Exception ignored) {}
        System.out.println("🔗 ShiftLineManager injected: " + manager.getClass().getName());
    }

    public void setTimeframeManager(Object manager) {
        this.timeframeManager = (Timeframe) manager;
        try {
            manager.getClass().getMethod("attach", ChartAreaController.class).invoke(manager, this);
        } catch (Exception ignored) {}
        System.out.println("🔗 TimeframeManager injected: " + manager.getClass().getName());
    }

    /**
     * Initialize trading interface
     */
    private void initializeTrading() {
        // Every trade action goes through this printing router until another router is assigned.
        tradeRouter = new SimpleTradeRouter();
        System.out.println("✅ Trading interface initialized (simulation mode)");
    }

    /**
     * Wait for Scene and setup canvas
     */
    private void waitForSceneAndSetupCanvas() {
        // Setup is tried in three tiers: immediately, on the next FX pulse, then after 100 ms. The
        // last tier runs without a scene check; setupSceneListeners returns early if the scene is
        // still missing, while the pane bindings only need the panes.
        if (chartRootPane != null && chartRootPane.getScene() != null) {
            setupCanvasSizeBindingsWithSceneReady();
            setupSceneListeners();
            validateCanvasSizes();
            requestRedraw();
            System.out.println("✅ Canvas setup completed with Scene ready");
        } else {
            // runLater gives FXML loading a chance to attach the root pane to its scene before
            // this check runs again.
            Platform.runLater(() -> {
                if (chartRootPane != null && chartRootPane.getScene() != null) {
                    setupCanvasSizeBindingsWithSceneReady();
                    setupSceneListeners();
                    validateCanvasSizes();
                    requestRedraw();
                    System.out.println("✅ Canvas setup completed after Scene delay");
                } else {
                    new Timeline(new KeyFrame(Duration.millis(100), e -> {
                        setupCanvasSizeBindingsWithSceneReady();
                        setupSceneListeners();
                        validateCanvasSizes();
                        requestRedraw();
                        System.out.println("✅ Canvas setup completed after delayed retry");
                    })).play();
                }
            });
        }
    }

    /**
     * Clean canvas bindings without initial size manipulation
     */
    private void setupCanvasSizeBindingsWithSceneReady() {
        try {
            if (priceChartPane == null || priceAxisPane == null) {
                System.out.println("❌ Cannot setup canvas bindings - required panes are null");
                return;
            }

            // Fixed Price Axis width
            final double priceAxisWidth = 70;
            // Pref, min and max are all pinned so layout can never grow or shrink the axis strip.
            // The subtract(priceAxisWidth) bindings below depend on it being exactly this width.
            priceAxisPane.setPrefWidth(priceAxisWidth);
            priceAxisPane.setMinWidth(priceAxisWidth);
            priceAxisPane.setMaxWidth(priceAxisWidth);

            // Bind main canvases to the chart pane
            Canvas[] mainCanvases = {gridCanvas, volumesCanvas, priceCanvas, indicatorsCanvas, drawingCanvas, interactionCanvas};
            for (Canvas canvas : mainCanvases) {
                if (canvas != null) {
                    // Pure binding - chart pane size determines canvas size
                    canvas.widthProperty().bind(priceChartPane.widthProperty().subtract(priceAxisWidth));
                    canvas.heightProperty().bind(priceChartPane.heightProperty());
                }
            }

            // Bind Price Axis Canvas to its pane
            if (priceAxisCanvas != null) {
                priceAxisCanvas.widthProperty().bind(priceAxisPane.widthProperty());
                priceAxisCanvas.heightProperty().bind(priceAxisPane.heightProperty());

                // Log size changes of the price axis canvas
                priceAxisCanvas.widthProperty().addListener((obs, oldW, newW) -> {
                    System.out.println("🔄 priceAxisCanvas width changed: " + oldW + " -> " + newW);
                });

                priceAxisCanvas.heightProperty().addListener((obs, oldH, newH) -> {
                    System.out.println("🔄 priceAxisCanvas height changed: " + oldH + " -> " + newH);
                    // Only a positive height triggers a redraw, because a zero height during first
                    // layout would draw nothing. runLater defers the redraw until the current
                    // layout pass has finished.
                    if (newH.doubleValue() > 0) {
                        Platform.runLater(() -> {
                            // Force redraw when height becomes valid
                            requestRedraw();
                        });
                    }
                });
            }

            // Pure binding for time axis
            if (timeAxisPane != null && timeAxisCanvas != null) {
                // The time axis is shortened by the same 70 px so its x positions line up with the
                // price canvas above it.
                timeAxisCanvas.widthProperty().bind(timeAxisPane.widthProperty().subtract(priceAxisWidth));
                timeAxisCanvas.heightProperty().bind(timeAxisPane.heightProperty());
            }

            System.out.println("✅ Pure binding canvas setup completed successfully");

        } catch (Exception e) {
            System.err.println("❌ Error setting up canvas bindings: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Clean scene listeners without manual corrections
     */
    private void setupSceneListeners() {
        if (chartRootPane == null || chartRootPane.getScene() == null) return;

        Scene scene = chartRootPane.getScene();

        if (scene.getWindow() != null) {
            // Listeners are attached to the window only if it exists at this moment. A window set
            // later gets no width or height listener from here.
            scene.getWindow().widthProperty().addListener((obs, oldW, newW) -> {
                Platform.runLater(() -> {
                    System.out.println("🔄 Window width changed: " + oldW + " -> " + newW);
                    validateAndRedraw();
                });
            });

            scene.getWindow().heightProperty().addListener((obs, oldH, newH) -> {
                Platform.runLater(() -> {
                    System.out.println("🔄 Window height changed: " + oldH + " -> " + newH);
                    validateAndRedraw();
                });
            });
        }

        if (priceChartPane != null) {
            priceChartPane.widthProperty().addListener((obs, oldW, newW) -> {
                Platform.runLater(() -> {
                    // Changes of 1 px or less are ignored so fractional layout jitter does not
                    // cause repeated redraws. For example, 800 → 800.5 is skipped, but 800 → 802
                    // redraws.
                    if (Math.abs(newW.doubleValue() - oldW.doubleValue()) > 1) {
                        System.out.println("🔄 Price chart pane width changed: " + oldW + " -> " + newW);
                        validateAndRedraw();
                    }
                });
            });

            priceChartPane.heightProperty().addListener((obs, oldH, newH) -> {
                Platform.runLater(() -> {
                    if (Math.abs(newH.doubleValue() - oldH.doubleValue()) > 1) {
                        System.out.println("🔄 Price chart pane height changed: " + oldH + " -> " + newH);
                        validateAndRedraw();
                    }
                });
            });
        }

        if (priceAxisPane != null) {
            priceAxisPane.heightProperty().addListener((obs, oldH, newH) -> {
                Platform.runLater(() -> {
                    if (Math.abs(newH.doubleValue() - oldH.doubleValue()) > 1) {
                        System.out.println("🔄 Price axis pane height changed: " + oldH + " -> " + newH);
                        validateAndRedraw();
                    }
                });
            });
        }

        System.out.println("✅ Clean scene listeners configured successfully");
    }

    /**
     * Validate sizes and trigger redraw when they are valid
     */
    private void validateAndRedraw() {
        Platform.runLater(() -> {
            // Check priceAxisCanvas size after bindings
            if (priceAxisCanvas != null) {
                double width = priceAxisCanvas.getWidth();
                double height = priceAxisCanvas.getHeight();

                // A redraw happens only when both dimensions are positive. Otherwise there is
                // exactly one recheck after 50 ms, and if the size is still zero nothing more
                // happens here; later size listeners trigger the next attempt.
                if (width > 0 && height > 0) {
                    System.out.println("✅ priceAxisCanvas size OK: " + width + "x" + height);
                    requestRedraw();
                } else {
                    System.out.println("❌ priceAxisCanvas invalid size: " + width + "x" + height + " - waiting for binding...");
                    // Check again after 50 ms
                    new Timeline(new KeyFrame(Duration.millis(50), e -> {
                        double w = priceAxisCanvas.getWidth();
                        double h = priceAxisCanvas.getHeight();
                        if (w > 0 && h > 0) {
                            System.out.println("✅ priceAxisCanvas size corrected by binding: " + w + "x" + h);
                            requestRedraw();
                        }
                    })).play();
                }
            }
        });
    }

    /**
     * Canvas initialization
     */
    private void initializeCanvas() {
        if (chartRootPane != null) {
            bindCanvasSizes();

            // Root size changes schedule a redraw on the next pulse rather than drawing inside the
            // layout callback.
            chartRootPane.widthProperty().addListener((obs, oldW, newW) ->
                    javafx.application.Platform.runLater(() -> requestRedraw()));
            chartRootPane.heightProperty().addListener((obs, oldH, newH) ->
                    javafx.application.Platform.runLater(() -> requestRedraw()));

            Canvas[] canvases = {gridCanvas, volumesCanvas, priceCanvas,
                    indicatorsCanvas, drawingCanvas, interactionCanvas};

            for (Canvas canvas : canvases) {
                if (canvas != null && priceChartPane != null) {
                    canvas.widthProperty().bind(priceChartPane.widthProperty().subtract(70));
                    canvas.heightProperty().bind(priceChartPane.heightProperty());
                }
            }
        }
    }

    private void bindCanvasSizes() {
        Canvas[] canvases = {gridCanvas, volumesCanvas, priceCanvas,
                indicatorsCanvas, drawingCanvas, interactionCanvas};

        for (Canvas canvas : canvases) {
            if (canvas != null && chartRootPane != null) {
                // These bindings follow the root pane. The loop in initializeCanvas, which runs
                // after this method, rebinds the same canvases to priceChartPane, replacing these
                // bindings. The width listener added here stays attached.
                canvas.widthProperty().bind(chartRootPane.widthProperty().subtract(70));
                canvas.heightProperty().bind(chartRootPane.heightProperty());

                canvas.widthProperty().addListener((obs, oldW, newW) ->
                        javafx.application.Platform.runLater(() -> requestRedraw()));
            }
        }
    }


    /**
     * Log canvas sizes, data size and view state
     */
    private void validateCanvasSizes() {
        System.out.println("📏 Validating canvas sizes:");

        // Check price canvas
        if (priceCanvas != null) {
            System.out.println("  - Price canvas: " + priceCanvas.getWidth() + "x" + priceCanvas.getHeight());
        } else {
            System.err.println("  - Price canvas: NULL");
        }

        // Check price axis canvas
        if (priceAxisCanvas != null) {
            System.out.println("  - Price axis canvas: " + priceAxisCanvas.getWidth() + "x" + priceAxisCanvas.getHeight());
        } else {
            System.err.println("  - Price axis canvas: NULL");
        }

        // Check time axis canvas
        if (timeAxisCanvas != null) {
            System.out.println("  - Time axis canvas: " + timeAxisCanvas.getWidth() + "x" + timeAxisCanvas.getHeight());
        } else {
            System.err.println("  - Time axis canvas: NULL");
        }

        // Check grid canvas
        if (gridCanvas != null) {
            System.out.println("  - Grid canvas: " + gridCanvas.getWidth() + "x" + gridCanvas.getHeight());
        } else {
            System.err.println("  - Grid canvas: NULL");
        }

        // Check data
        if (chartData != null) {
            System.out.println("  - Chart data size: " + chartData.size());
        } else {
            System.err.println("  - Chart data: NULL");
        }

        // The view range is cast to int for display only, so the fractional part is dropped from
        // the log.
        System.out.println("  - View range: [" + (int)viewStartIndex + " - " + (int)viewEndIndex + "]");
        System.out.println("  - Price range: [" + String.format("%.5f", priceMin) + " - " + String.format("%.5f", priceMax) + "]");
    }
    /**
     * Initialize scroll bars
     */
    private void initializeScrollBars() {
        if (horizontalScrollBar != null) {
            horizontalScrollBar.setMin(0);
            horizontalScrollBar.setMax(1000);
            horizontalScrollBar.setValue(800);
            horizontalScrollBar.setVisibleAmount(100);

            // Every scroll change first updates the horizontal view from the new value and then
            // redraws. The initial range is 0 to 1000, with value 800 and visible amount 100.
            horizontalScrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
                updateHorizontalView(newVal.doubleValue());
                requestRedraw();
            });
        }

        if (verticalScrollBar != null) {
            verticalScrollBar.setMin(0);
            verticalScrollBar.setMax(100);
            verticalScrollBar.setValue(50);
            verticalScrollBar.setVisibleAmount(10);

            // The vertical scroll bar is set to 0 to 100, with value 50 and visible amount 10.
            // Each change updates the vertical view and then redraws.
            verticalScrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
                updateVerticalView(newVal.doubleValue());
                requestRedraw();
            });
        }
    }

    // ============================================
    // CROSSHAIR METHODS
    // ============================================

    /**
     * Initialize crosshair
     */
    private void initializeCrosshair() {
        System.out.println("🔄 Initializing crosshair lines...");

        // Create horizontal line if null
        if (crosshairHorizontal == null) {
            crosshairHorizontal = new Line();
            crosshairHorizontal.setStroke(javafx.scene.paint.Color.YELLOW);
            crosshairHorizontal.setStrokeWidth(1.0);
            crosshairHorizontal.getStrokeDashArray().addAll(5.0, 5.0); // Dashed line
            crosshairHorizontal.setVisible(false);
            // The lines are mouse-transparent so events reach the interaction canvas underneath.
            crosshairHorizontal.setMouseTransparent(true); // Don't interfere with mouse
            // Unmanaged nodes are neither positioned nor sized by the pane, so their coordinates
            // must be set directly.
            crosshairHorizontal.setManaged(false); // Don't affect layout
            System.out.println("✅ Created crosshairHorizontal");
        }

        // Create vertical line if null
        if (crosshairVertical == null) {
            crosshairVertical = new Line();
            crosshairVertical.setStroke(javafx.scene.paint.Color.YELLOW);
            crosshairVertical.setStrokeWidth(1.0);
            crosshairVertical.getStrokeDashArray().addAll(5.0, 5.0); // Dashed line
            crosshairVertical.setVisible(false);
            crosshairVertical.setMouseTransparent(true); // Don't interfere with mouse
            crosshairVertical.setManaged(false); // Don't affect layout
            System.out.println("✅ Created crosshairVertical");
        }

        // Add to priceChartPane
        Platform.runLater(() -> {
            if (priceChartPane != null) {
                // Remove from parent if already added
                if (crosshairHorizontal.getParent() != null) {
                    ((javafx.scene.layout.Pane) crosshairHorizontal.getParent()).getChildren().remove(crosshairHorizontal);
                }
                if (crosshairVertical.getParent() != null) {
                    ((javafx.scene.layout.Pane) crosshairVertical.getParent()).getChildren().remove(crosshairVertical);
                }

                // Add to priceChartPane
                if (!priceChartPane.getChildren().contains(crosshairHorizontal)) {
                    priceChartPane.getChildren().add(crosshairHorizontal);
                }
                if (!priceChartPane.getChildren().contains(crosshairVertical)) {
                    priceChartPane.getChildren().add(crosshairVertical);
                }

                // Bring to front
                crosshairHorizontal.toFront();
                crosshairVertical.toFront();

                System.out.println("✅ Crosshair lines added to priceChartPane");
            }
        });
    }

    /**
     * Show crosshair
     */
    public void showCrosshair() {
        System.out.println("🔄 Showing crosshair...");

        // Missing lines are created first. The add in initializeCrosshair is queued with runLater
        // before the visibility change below, so it runs first on the FX thread.
        if (crosshairHorizontal == null || crosshairVertical == null) {
            initializeCrosshair();
        }

        // Visibility changes go through runLater, so this method may be called from a non-FX
        // thread; the lines change on a later pulse.
        Platform.runLater(() -> {
            if (crosshairHorizontal != null) {
                crosshairHorizontal.setVisible(true);
                crosshairHorizontal.setOpacity(1.0);
                crosshairHorizontal.toFront();
                System.out.println("✅ Horizontal line VISIBLE");
            }
            if (crosshairVertical != null) {
                crosshairVertical.setVisible(true);
                crosshairVertical.setOpacity(1.0);
                crosshairVertical.toFront();
                System.out.println("✅ Vertical line VISIBLE");
            }
        });

        if (crosshairManager != null) {
        }

        System.out.println("✅ Crosshair SHOWN and ENABLED");
    }

    /**
     * Hide crosshair
     */
    public void hideCrosshair() {
        System.out.println("🔄 Hiding crosshair...");

        // Hiding is also deferred to the FX thread, so visibility is still unchanged when this
        // method returns.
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

        System.out.println("✅ Crosshair HIDDEN and DISABLED");
    }
}
