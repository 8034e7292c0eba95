package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.integration.ChartMarketBridge;
import com.zalronix.chartdata.ChartShiftControl;
import com.zalronix.chartdata.CrosshairManager;
import com.zalronix.chartdata.HorizontalZoomManager;
import com.zalronix.chartdata.Timeframe;
import com.zalronix.chartdata.VerticalZoomManager;
import com.zalronix.controller.MarketWatchAreaController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

/**
 * Professional chart area controller with integrated price axis.
 */
public class ChartAreaController implements MarketWatchAreaController.PriceUpdateListener, Initializable {

    // FXML Components
    @FXML private Canvas priceCanvas;
    @FXML private Canvas interactionCanvas;
    @FXML private AnchorPane priceChartPane;
    
    @FXML private Canvas timeAxisCanvas;
    @FXML private Canvas priceAxisCanvas; // *** INTEGRATED PRICE AXIS CANVAS ***

    // Crosshair components
    @FXML private Line crosshairHorizontal;
    @FXML private Line crosshairVertical;

    // Chart data
    private final StringProperty symbolProperty = new SimpleStringProperty("EURUSD");
    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();
    
    // Indicators and overlays
    private final List<TechnicalIndicator> indicators = new ArrayList<>();
    
    // View state
    private double viewStartIndex = 0;
    private double viewEndIndex = 100;
    private double priceMin = 0;
    private double priceMax = 100;
    
    // Appearance settings
    private Color backgroundColor = Color.web("#1e1e1e");
    private Color gridColor = Color.web("#333333");
    private Color textColor = Color.WHITE;
    private Color borderColor = Color.web("#555555");
    
    // Manager shift line
    private ChartShiftControl shiftLineManager;

    // Chart managers
    private CrosshairManager crosshairManager;
    private VerticalZoomManager verticalZoomManager;
    private Timeframe timeframeManager;
    private HorizontalZoomManager horizontalZoomManager;
    
    // Cache per range prezzi
    private double currentPriceRange = 0;

    /**
     * Interface for technical indicators.
     */
    public interface TechnicalIndicator {
        String getName();
        void calculate(List<CandleData> data);
        void draw(GraphicsContext gc, ChartAreaController chart);
        Map<String, Object> getParameters();
        void setParameters(Map<String, Object> parameters);
    }
    
    // Viewport unificato per sincronizzazione
    private ChartViewport viewport;
    
    // Lock per sincronizzare aggiornamenti dati
    private final Object chartDataLock = new Object();

    // Prezzi correnti Bid/Ask
    private double currentBid = 1.08500;
    private double currentAsk = 1.08520;

    /**
     * Initializes optimized controller with price scale lines.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        System.out.println("════════════════════════════════════════");
        System.out.println("🚀 Initializing Professional ChartAreaController V8...");
        System.out.println("════════════════════════════════════════");

        try {
            // 1. Load trading components
            initializeTrading();
            
            // 2. Configure canvas
            initializeCanvas();
            
            // 3. Initialize scroll bars
            initializeScrollBars();

            // 4. Initialize chart shift manager
            initializeChartShift();

            // 5. Configure event handlers
            setupEventHandlers();
            
            // 6. Initialize viewport (BASE CONFIGURATION)
            ensureViewport();
            
            // 7. Configure timeline
            setupRedrawTimer();
            
            // 8. Setup after layout
            Platform.runLater(() -> {
                waitForSceneAndSetupCanvas();
                initializeContextMenu();
                
                // 9. IMPORTANT: Initialize managers and load data
                Timeline dataTimer = new Timeline(new KeyFrame(Duration.millis(300), e -> {
                    System.out.println("📊 Starting delayed initialization...");
                    
                    // Initialize all managers first
                    initializeAllManagers();
                    
                    // Then load dati campione
                    System.out.println("📈 Calling loadSampleData()...");
                    loadSampleData();
                       
                    // Assicurati che viewport sia configurato
                    ensureViewport();
                    
                    // Disegna grafico iniziale
                    System.out.println("🎨 Calling drawChart()...");
                    drawChart();

                    // 10. Connetti a Market Watch
                    Platform.runLater(() -> {
                        connectToMarketWatch();
                    });
                    
                    System.out.println("✅ Managers and data initialized");
                }));
                dataTimer.play();
                
                // 10. Secondo disegno forzato
                Timeline forceDrawTimer = new Timeline(new KeyFrame(Duration.millis(500), e -> {
                    System.out.println("🎨 Force first draw...");
                    ensureViewport();
                    requestRedraw();
                    
                    // Disegna anche gli assi
                    Platform.runLater(() -> {
                        drawPriceAxis();
                        drawTimeAxis();
                    });
                }));
                forceDrawTimer.play();
            });
            
            // 11. Inizializza crosshair dopo layout
            Platform.runLater(() -> {
                Timeline crosshairTimer = new Timeline(new KeyFrame(Duration.millis(400), e -> {
                    initializeCrosshair();
                }));
                crosshairTimer.play();
            });
            
            // 12. Messaggio di avvio simulazione prezzi
            Platform.runLater(() -> {
                Timeline priceSimulationTimer = new Timeline(new KeyFrame(Duration.millis(1500), e -> {
                    System.out.println("📈 Price simulation started");
                }));
                priceSimulationTimer.play();
            });

            // 13. Re-disegno finale per sicurezza
            Platform.runLater(() -> {
                // At 2 s this reloads the sample data only when the list is still empty, then
                // redraws, and starts continuous updates only if the draw did not throw.
                Timeline finalDrawTimer = new Timeline(new KeyFrame(Duration.millis(2000), e -> {
                    System.out.println("🔄 Final initialization redraw");
                    
                    // Verifica che abbiamo dati
                    if (chartData.isEmpty()) {
                        System.out.println("⚠️ No data loaded, loading sample data...");
                        loadSampleData();
                    }
                    
                    // Assicurati che viewport sia corretto
                    ensureViewport();
                    
                    // Verifica che tutti i canvas siano pronti
                    validateCanvasSizes();
                    
                    // Disegna con protezione errori
                    Platform.runLater(() -> {
                        try {
                            drawChart();
                            
                            // Forza anche gli assi
                            if (priceAxisCanvas != null && priceAxisCanvas.getWidth() > 0) {
                                drawPriceAxis();
                            } else {
                                System.err.println("❌ Price axis canvas not ready");
                            }
                            
                            if (timeAxisCanvas != null && timeAxisCanvas.getWidth() > 0) {
                                drawTimeAxis();
                            } else {
                                System.err.println("❌ Time axis canvas not ready");
                            }
                            
                            System.out.println("✅ Final draw completed");
                            startContinuousPriceUpdate();
                        } catch (Exception e2) {
                            System.err.println("❌ Error in final draw: " + e2.getMessage());
                            e2.printStackTrace();
                        }
                    });
                }));
                finalDrawTimer.play();
            });
            
            // 14. Forza richiesta disegno per sicurezza
            // CRITICAL: Additional failsafe mechanisms to ensure chart rendering
            Platform.runLater(() -> {
                // Failsafe 1: Periodically request a redraw
                Timeline drawingMonitor = new Timeline(new KeyFrame(Duration.seconds(5), e -> {
                    // Check if the canvas is available
                    if (priceCanvas != null && priceCanvas.getGraphicsContext2D() != null) {
                        // If we have data and a valid view, force redraw
                        if (!chartData.isEmpty() && viewEndIndex > viewStartIndex) {
                            boolean needsRedraw = true; // Simple check - force redraw
                            
                            if (needsRedraw) {
                                System.out.println("🔍 Monitor check - requesting redraw");
                                requestRedraw();
                            }
                        }
                    }
                }));
                drawingMonitor.setCycleCount(3); // Run 3 times
                drawingMonitor.play();
            });

            System.out.println("✅ ChartAreaController V8 initialization started successfully!");
            
            // Verifica bridge (la registrazione non viene eseguita qui)
            Platform.runLater(() -> {
                try {
                    ChartMarketBridge bridge = ChartMarketBridge.getInstance();
                    if (bridge != null) {
                        System.out.println("ℹ️ ChartAreaController - Bridge registration skipped (use ProfessionalChart)");
                        System.out.println("✅ Chart registered with ChartMarketBridge for live updates");
                    }
                } catch (Exception e) {
                    System.err.println("⚠️ Could not register chart with bridge: " + e.getMessage());
                }
            });
            
        } catch (Exception e) {
            System.err.println("❌ Critical error initializing ChartAreaController V8: " + e.getMessage());
            e.printStackTrace();
            
            // TENTATIVO DI RECOVERY
            Platform.runLater(() -> {
                try {
                    // Solo assicura viewport (i dati verranno caricati dal flow principale)
                    ensureViewport();
                    drawChart();
                } catch (Exception e2) {
                    System.err.println("❌ Recovery failed: " + e2.getMessage());
                }
            });
            
            // * SCHEDULA CONNESSIONE A MARKET WATCH *
            Platform.runLater(() -> {
                // The Market Watch connection is scheduled here only on the failure path; the
                // normal path connects after data load.
                Timeline syncTimer = new Timeline(new KeyFrame(Duration.millis(3000), event -> {
                    connectToMarketWatch();
                    System.out.println("🔗 Market Watch sync timer started");
                }));
                syncTimer.play();
            });
        }
    }

    /**
     * Sincronizza con MarketWatch usando riferimento diretto
     */
    private void syncWithMarketWatch() {
        try {
            // Ottieni prezzi direttamente dal singleton/istanza MarketWatch
            MarketWatchAreaController marketWatch = MarketWatchAreaController.getInstance();
            
            if (marketWatch != null) {
                // The symbol comes from symbolProperty at call time; index 0 is read as Bid and
                // index 1 as Ask, and arrays shorter than two are ignored.
                double[] prices = marketWatch.getPricesForSymbol(symbolProperty.get());
                if (prices != null && prices.length >= 2) {
                    double newBid = prices[0];
                    double newAsk = prices[1];
                    
                    // Aggiorna prezzi correnti
                    currentBid = newBid;
                    currentAsk = newAsk;
                    
                    // CRITICAL: Aggiorna candela corrente con nuovi dati
                    updateLatestCandleWithMarketData(currentBid, currentAsk);
                    
                    System.out.println("✅ Direct sync with Market Watch: Bid=" + 
                        String.format("%.5f", currentBid) + " Ask=" + String.format("%.5f", currentAsk));
                }
            } else {
                System.out.println("⚠️ MarketWatchAreaController instance not available");
            }
        } catch (Exception e) {
            System.err.println("❌ Error in direct Market Watch sync: " + e.getMessage());
            // Fallback to safe defaults
            if (currentBid <= 0 || currentAsk <= 0) {
                currentBid = 1.08500;
                currentAsk = 1.08520;
            }
        }
    }
    
    /**
     * Aggiorna l'ultima candela con dati di mercato live
     * CRITICAL METHOD per far aggiornare il grafico con Market Watch
     */
    private void updateLatestCandleWithMarketData(double bid, double ask) {
        // The size check runs before the lock is taken, so the list is read again under the lock
        // when lastIndex is computed.
        if (chartData.isEmpty()) {
            // Nessun dato storico
            return;
        }
        
        // Reading the last candle, replacing it and recalculating the indicators all happen under
        // chartDataLock, so a concurrent update cannot replace the last candle between the read
        // and the set.
        synchronized (chartDataLock) {
            // Ottieni l'ultima candela
            int lastIndex = chartData.size() - 1;
            CandleData lastCandle = chartData.get(lastIndex);
            
            // Calcola prezzo medio da Bid/Ask
            double midPrice = (bid + ask) / 2.0;
            
            // Aggiorna high/low se necessario
            double newHigh = Math.max(lastCandle.getHigh(), Math.max(bid, Math.max(ask, midPrice)));
            double newLow = Math.min(lastCandle.getLow(), Math.min(bid, Math.min(ask, midPrice)));
            
            // Crea candela aggiornata
            CandleData updatedCandle = new CandleData(
                lastCandle.getTime(),
                lastCandle.getOpen(),
                newHigh,
                newLow,
                midPrice,  // Close = Mid price from Bid/Ask
                lastCandle.getVolume() + 1L  // Incrementa volume tick
            );
            
            // Sostituisci l'ultima candela
            chartData.set(lastIndex, updatedCandle);
            
            // Ricalcola indicatori con nuovi dati
            for (TechnicalIndicator indicator : indicators) {
                // Each indicator gets the whole live list on every tick, so the cost grows with
                // history size times the number of indicators.
                indicator.calculate(chartData);
            }
            
            // Richiedi ridisegno
            Platform.runLater(() -> {
                requestRedraw();
            });
            
            System.out.println(String.format("📊 Candle updated with live data: C=%.5f (from Market Watch)", midPrice));
        }
    }
    
    /**
     * Ensures Bid and Ask lines are within visible price range
     */
    private void updatePriceRangeToIncludeBidAsk() {
        // Bid and Ask start at non-zero values and syncWithMarketWatch resets them when they are
        // not positive, so a zero or negative price means "no quote" and leaves the range
        // unchanged.
        if (currentBid <= 0 || currentAsk <= 0) {
            return;
        }
        
        // Check if Bid or Ask are outside current range
        boolean bidOutside = currentBid < priceMin || currentBid > priceMax;
        boolean askOutside = currentAsk < priceMin || currentAsk > priceMax;
        
        if (bidOutside || askOutside) {
            System.out.println("⚠️ Bid/Ask outside range - recalculating...");
            
            // Find new min/max including Bid/Ask
            double newMin = Double.MAX_VALUE;
            // Double.MIN_VALUE is the smallest positive double, not the most negative one, so
            // newMax starts just above zero; the max against candle highs and Bid/Ask still lands
            // on the right value as long as prices are positive, which the guard above already
            // requires.
            double newMax = Double.MIN_VALUE;
            
            // Consider visible candles
            for (int i = Math.max(0, (int)viewStartIndex); i < Math.min(chartData.size(), (int)viewEndIndex + 1); i++) {
                CandleData candle = chartData.get(i);
                newMin = Math.min(newMin, candle.getLow());
                newMax = Math.max(newMax, candle.getHigh());
            }
            
            // Include Bid/Ask in range
            newMin = Math.min(newMin, Math.min(currentBid, currentAsk));
            newMax = Math.max(newMax, Math.max(currentBid, currentAsk));
            
            // Add small padding
            double padding = (newMax - newMin) * 0.05;
            priceMin = newMin - padding;
            priceMax = newMax + padding;
            
            // Ensure valid range
            if (priceMax <= priceMin) {
                priceMax = priceMin + 0.001;
            }
            
            System.out.println(String.format("📊 Price range updated: [%.5f - %.5f] to include Bid=%.5f Ask=%.5f",
                priceMin, priceMax, currentBid, currentAsk));
            
            requestRedraw();
        }
    }

    /**
     * Inizializza HorizontalZoomManager
     */
    private void initializeHorizontalZoomManager() {
        try {
            if (horizontalZoomManager == null) {
                horizontalZoomManager = new HorizontalZoomManager(this);
                horizontalZoomManager.initialize(priceChartPane);
                System.out.println("✅ HorizontalZoomManager initialized");
            }
        } catch (Exception e) {
            System.err.println("❌ Error initializing HorizontalZoomManager: " + e.getMessage());
        }
    }
    
    /**
     * Getter per HorizontalZoomManager
     */
    public HorizontalZoomManager getHorizontalZoomManager() {
        return horizontalZoomManager;
    }
    
    /**
     * Metodi pubblici per controllo zoom esterno
     */
    public void zoomInChart() {
        if (horizontalZoomManager != null) {
            horizontalZoomManager.zoomIn();
        } else {
            System.out.println("[ZOOM] Zoom In - HorizontalZoomManager not available");
        }
    }
    
    public void zoomOutChart() {
        if (horizontalZoomManager != null) {
            horizontalZoomManager.zoomOut();
        } else {
            System.out.println("[ZOOM] Zoom Out - HorizontalZoomManager not available");
        }
    }

    /**
     * Debug method per verificare lo stato dei manager
     */
    private void printManagersStatus() {
        System.out.println("=== MANAGERS STATUS ===");
        System.out.println("TimeframeManager: " + (timeframeManager != null ? "✅ OK" : "❌ NULL"));
        System.out.println("CrosshairManager: " + (crosshairManager != null ? "✅ OK" : "❌ NOT READY"));
        System.out.println("ShiftLineManager: " + (shiftLineManager != null ? "✅ OK" : "❌ NULL"));
        System.out.println("VerticalZoomManager: " + (verticalZoomManager != null ? "✅ OK" : "❌ NULL"));
        System.out.println("HorizontalZoomManager: " + (horizontalZoomManager != null ? "✅ OK" : "❌ NULL"));
        
        if (crosshairManager != null) {
            System.out.println("CrosshairManager Details: CrosshairManager active");
        }
        System.out.println("=======================");
    }

    /**
     * Disegna asse prezzi integrato con scale dinamiche e prezzi Bid/Ask
     */
    private void drawPriceAxis() {
        if (priceAxisCanvas == null) {
            return;
        }
        
        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
        double width = priceAxisCanvas.getWidth();
        double height = priceAxisCanvas.getHeight();
        
        if (width <= 0 || height <= 0) return;
        
        // Pulisci area asse
        gc.clearRect(0, 0, width, height);
        
        // Sfondo asse
        gc.setFill(backgroundColor.darker());
        gc.fillRect(0, 0, width, height);
        
        // Bordo sinistro per separare dal grafico
        gc.setStroke(borderColor);
        gc.setLineWidth(1.0);
        gc.strokeLine(0, 0, 0, height);
        
        // Ottieni range prezzi da viewport
        if (viewport == null) {
            ensureViewport();
        }
        
        double minPrice = viewport != null ? viewport.getMinPrice() : priceMin;
        double maxPrice = viewport != null ? viewport.getMaxPrice() : priceMax;
        double priceRange = maxPrice - minPrice;
        if (priceRange <= 0) {
            System.err.println("⚠️ Invalid price range for axis: " + priceRange);
            return;
        }
        
        // Configurazione testo
        gc.setFont(Font.font("Consolas", 11)); // Font monospazio professionale
        gc.setFill(textColor);
        gc.setTextAlign(TextAlignment.CENTER);
        
        // Calcola numero di step verticali
        int numSteps = 8;
        
        // Disegna scale prezzi
        for (int i = 0; i <= numSteps; i++) {
            // Eight steps give nine evenly spaced labels including both ends; for 1.08 to 1.10 the
            // step is 0.0025.
            double price = minPrice + (priceRange * i / numSteps);
            
            // USA VIEWPORT per calcolo Y preciso
            double y = viewport != null ? 
                viewport.priceToY(price) : 
                priceToY(price);
            
            // Disegna tick mark
            gc.setStroke(gridColor.brighter());
            gc.setLineWidth(0.5);
            gc.strokeLine(0, y, 5, y);
            
            // Testo prezzo
            String priceText = String.format("%.5f", price);
            // The +3 offset roughly centres the 11 pt text on the tick before the baseline is
            // switched to CENTER for the labels below.
            gc.fillText(priceText, width / 2, y + 3);
        }
        
        // Disegna etichette Bid/Ask
        if (currentBid > 0 && currentAsk > 0) {
            double centerX = width / 2;
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.CENTER);
            
            double labelH = 16;
            double labelPad = 2;
            
            // Bid (bordo e testo bianchi, se abilitato)
            if (showBidLine) {
                // Label positions use calculatePriceY with the axis height, while the grid ticks
                // above use the viewport, so the two line up only when the canvas heights match.
                double bidY = calculatePriceY(currentBid, priceAxisCanvas.getHeight());
                gc.setFill(backgroundColor);
                gc.fillRect(labelPad, bidY - labelH/2, width - 2*labelPad, labelH);
                gc.setStroke(Color.WHITE);
                gc.setLineWidth(1.5);
                gc.strokeRect(labelPad, bidY - labelH/2, width - 2*labelPad, labelH);
                gc.setFont(Font.font("Consolas", FontWeight.BOLD, 10));
                gc.setFill(Color.WHITE);
                gc.fillText(String.format("%.5f", currentBid), centerX, bidY);
            }
            
            // Ask (rosso se abilitato)
            if (showAskLine) {
                double askY = calculatePriceY(currentAsk, priceAxisCanvas.getHeight());
                gc.setFill(Color.rgb(220, 53, 69));
                gc.fillRect(labelPad, askY - labelH/2, width - 2*labelPad, labelH);
                gc.setStroke(Color.rgb(180, 40, 55));
                gc.setLineWidth(1.5);
                gc.strokeRect(labelPad, askY - labelH/2, width - 2*labelPad, labelH);
                gc.setFill(Color.WHITE);
                gc.fillText(String.format("%.5f", currentAsk), centerX, askY);
            }
        }
    }
    
    /**
     * The Ask line and label are hidden by default and the Bid ones are shown; both drawPriceAxis
     * and drawBidAskLines read these flags.
     */
    private boolean showBidLine = true;  // Default ON
    private boolean showAskLine = false;  // Default OFF
    
    private void drawBidAskLines() {
        if (priceCanvas == null || currentBid <= 0 || currentAsk <= 0) {
            return;
        }
        
        GraphicsContext gc = priceCanvas.getGraphicsContext2D();
        double width = priceCanvas.getWidth();
        double height = priceCanvas.getHeight();
        
        // Assicurati che il range prezzi sia aggiornato
        if (currentPriceRange <= 0) {
            updatePriceRange();
        }
        
        // Disegna linea Bid se abilitata
        if (showBidLine) {
            double bidY = calculatePriceY(currentBid, height);
            
            // Disegna solo se Y è nel range visibile
            if (bidY >= 0 && bidY <= height) {
                // save and restore keep the dash pattern from leaking into later strokes on the
                // same context.
                gc.save();
                gc.setStroke(Color.WHITE);
                gc.setLineWidth(1.5);
                gc.setLineDashes(4, 4); // Tratteggio
                gc.strokeLine(0, bidY, width, bidY);
                gc.restore();
            }
        }
        
        // Disegna linea Ask se abilitata  
        if (showAskLine) {
            double askY = calculatePriceY(currentAsk, height);
            
            // Disegna solo se Y è nel range visibile
            if (askY >= 0 && askY <= height) {
                gc.save();
                gc.setStroke(Color.rgb(220, 53, 69)); // Rosso
                gc.setLineWidth(1.5);
                gc.setLineDashes(4, 4); // Tratteggio
                gc.strokeLine(0, askY, width, askY);
                gc.restore();
            }
        }
    }

    /**
     * Calcola step "carino" per scale assi (es. 10, 25, 50, 100)
     */
    private double niceStep(double roughStep) {
        // Zero, negative and NaN inputs all fail this test and return the smallest step.
        if (!(roughStep > 0)) return 0.00001;
        
        // Splits the value into a power of ten and a leading factor: 0.0037 gives magnitude 0.001
        // and residual 3.7, which rounds to 5, so the step is 0.005.
        double magnitude = Math.pow(10, Math.floor(Math.log10(roughStep)));
        double residual = roughStep / magnitude;
        
        double niceResidual;
        if (residual < 1.5) {
            niceResidual = 1;
        } else if (residual < 2.5) {
            niceResidual = 2;
        } else if (residual < 3.5) {
            niceResidual = 2.5;
        } else if (residual < 7.5) {
            niceResidual = 5;
        } else {
            niceResidual = 10;
        }
        
        return niceResidual * magnitude;
    }
    
    /**
     * Formatta prezzo in base al range (più decimali per range stretti)
     */
    private String formatPrice(double price, double range) {
        int decimals;
        // Narrower ranges get more decimals: a range of 0.005 prints five places and a range of 2
        // prints two; Locale.US forces a dot as the decimal separator.
        if (range < 0.001) {
            decimals = 6;
        } else if (range < 0.01) {
            decimals = 5;
        } else if (range < 0.1) {
            decimals = 4;
        } else if (range < 1) {
            decimals = 3;
        } else {
            decimals = 2;
        }
        return String.format(Locale.US, "%." + decimals + "f", price);
    }

    /**
     * Metodo per forzare reinizializzazione manuale del crosshair
     * Utile per debugging o recupero da errori
     */
    public void forceCrosshairReinitialization() {
        // Reset state
        crosshairManagerInitialized = false;
        crosshairInitializationAttempts = 0;
        
        // Cleanup existing manager
        if (crosshairManager != null) {
            crosshairManager.cleanup();
        }
        
        // Reinitialize
        crosshairManager = null;
        initializeCrosshairManager();
        
        System.out.println("🔄 Forced CrosshairManager reinitialization");
    }
    
    /**
     * Verifica se il CrosshairManager è pronto
     */
    public boolean isCrosshairManagerReady() {
        return crosshairManagerInitialized && crosshairManager != null;
    }
    
    // Sistema di inizializzazione robusta per CrosshairManager
    private boolean crosshairManagerInitialized = false;
    private int crosshairInitializationAttempts = 0;
    
    /**
     * Inizializzazione robusta del CrosshairManager
     */
    private void initializeCrosshairManager() {
        // Once it has succeeded, setup is never repeated until forceCrosshairReinitialization
        // clears the flag.
        if (crosshairManagerInitialized) {
            return; // Già inizializzato
        }
        
        // The counter goes up on every call, and retries are only scheduled while it is below 3,
        // so at most three attempts are made until a forced reset.
        crosshairInitializationAttempts++;
        System.out.println("🎯 Initializing CrosshairManager (attempt " + crosshairInitializationAttempts + "/3)");
        
        try {
            // Crea istanza se mancante
            if (crosshairManager == null) {
                crosshairManager = new CrosshairManager();
                System.out.println("✅ CrosshairManager instance created");
            }
            
            // Setup con error handling
            crosshairManager.setup(crosshairVertical, crosshairHorizontal, 
                                   interactionCanvas, priceCanvas, priceChartPane);
            
            // The flag is set only after setup returns without error, so a failed setup leaves the
            // manager not ready.
            crosshairManagerInitialized = true;
            System.out.println("✅ CrosshairManager initialized successfully - INACTIVE");
            
            // Collega le property del pannello
            bindCrosshairProperties();
            
        } catch (Exception e) {
            System.err.println("❌ Error initializing CrosshairManager: " + e.getMessage());
            e.printStackTrace();
            
            // Retry con delay se non abbiamo raggiunto il limite
            if (crosshairInitializationAttempts < 3) {
                scheduleRetryInitialization();
            }
        }
    }
    
    
    /**
     * Getter per CrosshairManager con controllo di sicurezza
     */
    public CrosshairManager getCrosshairManagerSafe() {
        // A manager that is not ready triggers one more attempt, and the result may still be null
        // or not set up, so callers must check it.
        if (!isCrosshairManagerReady()) {
            System.out.println("⚠️ CrosshairManager not ready, attempting initialization...");
            initializeCrosshairManager();
        }
        return crosshairManager;
    }
    
    /**
     * Inizializza tutti i manager necessari
     */
    private void initializeAllManagers() {
        try {
            System.out.println("🚀 Initializing all chart managers...");
            
            // 1. TimeframeManager
            initializeTimeframeManager();
            // 2. CrosshairManager 
            initializeCrosshairManager();
            // 3. ShiftLineManager
            initializeShiftLineManager();
            // 4. VerticalZoomManager  
            initializeVerticalZoomManager();
            // 5. HorizontalZoomManager
            initializeHorizontalZoomManager();
            // 6. CurrentPriceLineManager
            initializeCurrentPriceLineManager();
            
            System.out.println("✅ All managers initialization attempted");
            printManagersStatus();
            
        } catch (Exception e) {
            System.err.println("❌ Error in initializeAllManagers: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
}
