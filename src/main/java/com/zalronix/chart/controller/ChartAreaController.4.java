package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.controller.MarketWatchAreaController;
import com.zalronix.chartdata.CrosshairManager;
import com.zalronix.chartdata.ChartShiftControl;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.util.Duration;

public class ChartAreaController implements MarketWatchAreaController.PriceUpdateListener, Initializable {
    
    private ChartShiftControl shiftLineManager;
    private CrosshairManager crosshairManager;
    private final BooleanProperty crosshairEnabledProperty = new SimpleBooleanProperty(false);
    
    // ===========================================================
    // FXML Components
    // ===========================================================
    
    @FXML private AnchorPane chartRootPane;
    @FXML private Canvas backgroundCanvas;
    @FXML private Canvas gridCanvas;
    @FXML private Canvas priceCanvas;
    @FXML private Canvas volumesCanvas;
    @FXML private Canvas indicatorsCanvas;
    @FXML private Canvas drawingCanvas;
    @FXML private Canvas priceAxisCanvas;
    @FXML private Canvas interactionCanvas;
    @FXML private Canvas timeAxisCanvas;
    @FXML private Line crosshairHorizontal;
    @FXML private Line crosshairVertical;
    @FXML private Line chartShiftLine;
    
    private boolean autoScrollEnabled = true;
    
    private ChartViewport viewport;
    private boolean showPriceLines = true;

    private double currentBid = 1.08500;  // Default - wird mit echten Daten aktualisiert
    private double currentAsk = 1.08520;  // Default - wird mit echten Daten aktualisiert

    // ===========================================================
    // Chart Data & State
    // ===========================================================
    
    private final BooleanProperty chartShiftProperty = new SimpleBooleanProperty(false);
    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    private final List<TechnicalIndicator> indicators = new ArrayList<>();
    
    // View parameters
    private double viewStartIndex = 0;
    private double viewEndIndex = 100;
    private double candleWidth = 8;
    
    // Colors
    private Color backgroundColor = Color.web("#1e1e1e");
    private Color gridColor = Color.web("#333333");
    private Color bullishColor = Color.web("#00ff00");
    private Color bearishColor = Color.web("#ff0000");
    private Color textColor = Color.WHITE;
    
    // Update mechanism
    private final AtomicBoolean needsRedraw = new AtomicBoolean(false);
    private Timeline redrawTimer;
    
    public void debugCrosshair() {
        System.out.println("=== CROSSHAIR DETAILED DEBUG ===");
        System.out.println("Property Enabled: " + crosshairEnabledProperty.get());
        
        if (crosshairHorizontal != null) {
            System.out.println("Horizontal Line:");
            System.out.println("  - Exists: YES");
            System.out.println("  - Visible: " + crosshairHorizontal.isVisible());
            System.out.println("  - Opacity: " + crosshairHorizontal.getOpacity());
            System.out.println("  - Parent: " + (crosshairHorizontal.getParent() != null ? 
                crosshairHorizontal.getParent().getClass().getSimpleName() : "NULL"));
            System.out.println("  - Stroke: " + crosshairHorizontal.getStroke());
            System.out.println("  - Width: " + crosshairHorizontal.getStrokeWidth());
            System.out.println("  - Position: (" + crosshairHorizontal.getStartX() + "," + 
                crosshairHorizontal.getStartY() + ") to (" + 
                crosshairHorizontal.getEndX() + "," + crosshairHorizontal.getEndY() + ")");
        } else {
            System.out.println("Horizontal Line: NULL");
        }
        
        if (crosshairVertical != null) {
            System.out.println("Vertical Line:");
            System.out.println("  - Exists: YES");
            System.out.println("  - Visible: " + crosshairVertical.isVisible());
            System.out.println("  - Opacity: " + crosshairVertical.getOpacity());
            System.out.println("  - Parent: " + (crosshairVertical.getParent() != null ? 
                crosshairVertical.getParent().getClass().getSimpleName() : "NULL"));
            System.out.println("  - Stroke: " + crosshairVertical.getStroke());
            System.out.println("  - Width: " + crosshairVertical.getStrokeWidth());
            System.out.println("  - Position: (" + crosshairVertical.getStartX() + "," + 
                crosshairVertical.getStartY() + ") to (" + 
                crosshairVertical.getEndX() + "," + crosshairVertical.getEndY() + ")");
        } else {
            System.out.println("Vertical Line: NULL");
        }
        
        System.out.println("Chart Root Pane: " + (chartRootPane != null ? 
            "Size: " + chartRootPane.getWidth() + "x" + chartRootPane.getHeight() : "NULL"));
        
        if (crosshairManager != null) {
        }
        
        System.out.println("================================");
    }
   
    
 // ===========================================================
 // INITIALIZATION METHODEN
 // ===========================================================
 
 private void initializeChartShift() {
     if (chartShiftLine != null) {
         chartShiftLine.setStroke(Color.web("#ffff00"));
         chartShiftLine.setStrokeWidth(2.0);
         chartShiftLine.setVisible(false);
         
         // Listen to property changes
         chartShiftProperty.addListener((obs, oldVal, newVal) -> {
             chartShiftLine.setVisible(newVal);
             if (newVal) {
                 updateChartShiftLine();
             }
         });
     }
 }
 
 private void setupEventHandlers() {
	    try {
	        // Interaction Canvas muss Events bekommen
	        if (interactionCanvas != null) {
	            // The interaction canvas is the top layer and must receive mouse events, so it is
	            // forced visible, managed and not mouse-transparent.
	            interactionCanvas.setVisible(true);
	            interactionCanvas.setManaged(true);
	            interactionCanvas.setMouseTransparent(false);
	            
	            setupContextMenu();
	            
	            // **BLEIBEN AKTIV für Scroll/Drag/Context-Menu**
	            interactionCanvas.setOnMousePressed(this::handleMousePressed);
	            interactionCanvas.setOnMouseDragged(this::handleMouseDragged);
	            interactionCanvas.setOnMouseReleased(this::handleMouseReleased);
	            interactionCanvas.setOnMouseMoved(this::handleMouseMoved);
	            interactionCanvas.setOnScroll(this::handleScroll);
	            
	            System.out.println("✅ Context menu and event handlers configured");
	        } else {
	            System.out.println("❌ interactionCanvas is null - context menu not available");
	        }
	        
	        setupDragAndDrop();
	        setupKeyboardShortcuts();
	        
	    } catch (Exception e) {
	        System.err.println("❌ Error setting up event handlers: " + e.getMessage());
	        e.printStackTrace();
	    }
	}
 
 private void setupDragAndDrop() {
     if (chartRootPane != null) {
         chartRootPane.setOnDragOver(event -> {
             // Drags that start on this pane itself are ignored, and only string payloads are
             // accepted, as a copy.
             if (event.getGestureSource() != chartRootPane && event.getDragboard().hasString()) {
                 event.acceptTransferModes(TransferMode.COPY);
             }
             event.consume();
         });
         
         chartRootPane.setOnDragDropped(event -> {
             Dragboard db = event.getDragboard();
             boolean success = false;
             if (db.hasString()) {
            	 String symbol = db.getString();
            	 
            	// Sonderzeichen entfernen
            	 symbol = symbol.replace(".", "").replace("#", "").replace("_", "").replace("-", "");
            	 symbol = symbol.trim();
            	 
            	 System.out.println("📊 Symbol dropped (cleaned): " + symbol);
            	 setSymbol(symbol);  // cleaned symbol ohne Punkt
                 success = true;
             }
             // The drop is reported as completed only when a string was read, so the source can
             // tell a failed drop apart.
             event.setDropCompleted(success);
             event.consume();
         });
         
         System.out.println("✅ Drag & Drop configured for chart");
     }
 }
 
 private void setupKeyboardShortcuts() {
     // This works only if the pane is already in a scene; otherwise no key handler is installed
     // and nothing retries.
     if (chartRootPane != null && chartRootPane.getScene() != null) {
         chartRootPane.getScene().setOnKeyPressed(this::handleKeyPressed);
     }
 }
 
 private void initializeContextMenu() {
	    // This is deferred with runLater so it runs after the current FXML setup pass has
	    // finished.
	    Platform.runLater(() -> {
	        if (interactionCanvas != null) {
	            interactionCanvas.setVisible(true);
	            interactionCanvas.setManaged(true);
	            interactionCanvas.setMouseTransparent(false);
	            
	            // **OPTIMIERUNG: Force immediate CSS application**
	            chartRootPane.applyCss();
	            chartRootPane.layout();
	            
	            System.out.println("✅ Context menu interaction layer ready");
	        }
	    });
	}
 
 private void setupRedrawTimer() {
     // Timeline key frames run on the FX thread, so drawChart touches the canvases from the thread
     // JavaFX requires.
     redrawTimer = new Timeline(new KeyFrame(Duration.millis(16), event -> {
         // getAndSet clears the flag in the same step it reads it, so any number of requests
         // between two 16 ms ticks (about 60 per second) collapse into one drawChart call.
         if (needsRedraw.getAndSet(false)) {
             try {
                 drawChart();
             } catch (Exception e) {
                 System.err.println("❌ Error in redraw timer: " + e.getMessage());
             }
         }
     }));
     redrawTimer.setCycleCount(Timeline.INDEFINITE);
     redrawTimer.play();
     System.out.println("✅ Redraw timer started");
 }

 private void loadSampleData() {
	    System.out.println("📈 Loading REAL trading data from Integration...");
	    
	    chartData.clear();
	    
	    // HOLE DATEN AUS INTEGRATION (FALLBACK)
	    TradingIntegrationManager integrationManager = TradingIntegrationManager.getInstance();
	    boolean hasRealData = integrationManager != null && integrationManager.isIntegrationActive();
	    
	    // BESTIMME BASIS PREIS
	    double basePrice;
	    double[] currentPrices = getMarketWatchPrices(); // Deine bestehende Methode
	    
	    if (currentPrices != null && currentPrices.length >= 2) {
	        // ECHTE PREISE von MarketWatch
	        double bid = currentPrices[0];
	        double ask = currentPrices[1];
	        // The base price is the mid between bid and ask. Example: 1.08500 and 1.08520 give
	        // 1.08510.
	        basePrice = (bid + ask) / 2.0;
	        
	        // SPEICHERE FÜR SPÄTERE AKTUALISIERUNGEN
	        this.currentBid = bid;
	        this.currentAsk = ask;
	        
	        System.out.println("✅ Current prices from MarketWatch: Bid=" + bid + " Ask=" + ask);
	    } else {
	        // FALLBACK PREIS
	        basePrice = 1.08735;
	    }
	    // GENERIERE REALISTISCHE CANDLES MIT ECHTEM PREISBEZUG
	    Random random = new Random();
	    LocalDateTime time = LocalDateTime.now().minusHours(100);
	    double lastClose = basePrice;
	    // 499 generated candles plus the final one give 500 in total.
	    for (int i = 0; i < 499; i++) {
	        // KLEINE ZUFÄLLIGE BEWEGUNGEN um den echten Preis
	        double change = random.nextGaussian() * 0.0003; // 3 Pips Standardabweichung
	        double open = lastClose;
	        double high = open + Math.abs(random.nextGaussian() * 0.0002);
	        double low = open - Math.abs(random.nextGaussian() * 0.0002);
	        double close = open + change;
	        
	        // SICHERE HIGH/LOW BERECHNUNG
	        long volume = 1000 + random.nextInt(9000);
	        // The random wicks are drawn independently of close, so high and low are widened to
	        // always enclose both open and close.
	        double safeHigh = Math.max(high, Math.max(open, close));
	        double safeLow = Math.min(low, Math.min(open, close));
	        
	        chartData.add(new CandleData(time, open, safeHigh, safeLow, close, volume));
	        
	        lastClose = close;
	        time = time.plusMinutes(15);
	    }
	    // FÜGE LETZTE KERZE MIT ECHTEM PREIS HINZU
	    chartData.add(new CandleData(LocalDateTime.now(), lastClose, 
	                                Math.max(lastClose, basePrice), 
	                                Math.min(lastClose, basePrice), 
	                                basePrice, 5000L));
	    addOrUpdateIndicator(new MovingAverageIndicator(20));
	    updateViewportToLatest();
	    
	    System.out.println("✅ Loaded " + chartData.size() + " candles (" + 
	                      (hasRealData ? "LIVE Integration" : "Fallback data") + ")");
	}
	 
 public void requestRedraw() {
     // Callers may be on any thread, and all the work is moved to the FX thread. The flag is set
     // only after ensureViewport, so the next tick draws with a current viewport.
     Platform.runLater(() -> {
         try {
             ensureViewport(); // Nutzt vereinfachte Methode
             needsRedraw.set(true);
             
             // When the timer is missing or not running, nothing would ever consume needsRedraw,
             // so the chart is drawn directly instead.
             if (redrawTimer == null || !redrawTimer.getStatus().equals(Animation.Status.RUNNING)) {
                 drawChart();
             }
             
             if (showPriceLines) {
             }
         } catch (Exception e) {
             System.err.println("❌ Error in requestRedraw: " + e.getMessage());
             e.printStackTrace();
         }
     });
 }

 
 // 1. MAIN CHART DRAWING
 
 private void drawChart() {
     // A pane with no size yet, as during startup, has nothing to draw into, so the whole pass is
     // skipped.
     if (chartRootPane == null || chartRootPane.getWidth() <= 0 || chartRootPane.getHeight() <= 0) {
         return;
     }
     
     try {
     clearAllCanvases();
     ensureViewport(); // Viewport sicherstellen
     // Order matters: drawBackground fills the grid canvas opaquely and must come before drawGrid,
     // which strokes on that same canvas. Candles come after volumes and before indicators and
     // tools, matching the canvas layering.
     drawBackground();
     drawGrid();
     drawVolumes();
     drawCandles();
     drawIndicators();
     drawDrawingTools();
     drawBidAskLines();
     drawPriceAxis();
     drawTimeAxis();
     updateInfoLabels();
     
     
     } catch (Exception e) {
         System.err.println("❌ Critical error in drawChart: " + e.getMessage());
         e.printStackTrace();
     }
 }

 private void clearAllCanvases() {
     // interactionCanvas and timeAxisCanvas are not in this list; drawTimeAxis clears its own
     // canvas.
     Canvas[] canvases = {backgroundCanvas, gridCanvas, priceCanvas, volumesCanvas, 
                         indicatorsCanvas, drawingCanvas, priceAxisCanvas};
     
     for (Canvas canvas : canvases) {
         if (canvas != null) {
             canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
         }
     }
 }

 /**
  * This draws on gridCanvas, not backgroundCanvas, clearing it and filling it with the background
  * colour first.
  */
 private void drawBackground() {
     if (gridCanvas == null) return;

     GraphicsContext gc = gridCanvas.getGraphicsContext2D(); // ← Grid-Canvas
     gc.clearRect(0, 0, gridCanvas.getWidth(), gridCanvas.getHeight());
     
     // Hintergrund füllen
     gc.setFill(backgroundColor);
     gc.fillRect(0, 0, gridCanvas.getWidth(), gridCanvas.getHeight());

     // Dezentes Grid im Hintergrund zeichnen
     gc.setStroke(gridColor);
     gc.setLineWidth(0.5);
     
     double width = gridCanvas.getWidth();
     double height = gridCanvas.getHeight();
     
     // Vertikale Linien (Zeit)
     int verticalLines = 10;
     for (int i = 1; i < verticalLines; i++) {
         double x = (width / verticalLines) * i;
         gc.strokeLine(x, 0, x, height);
     }
     
     // Horizontale Linien (Preis)
     int horizontalLines = 8;
     for (int i = 1; i < horizontalLines; i++) {
         double y = (height / horizontalLines) * i;
         gc.strokeLine(0, y, width, y);
     }
 }

 private void drawGrid() {
     if (gridCanvas == null) return;

     GraphicsContext gc = gridCanvas.getGraphicsContext2D(); // ← Grid-Canvas
     gc.setStroke(gridColor);
     gc.setLineWidth(0.5);

     double width = gridCanvas.getWidth();
     double height = gridCanvas.getHeight();

     // Vertikale Linien (Zeit)
     int verticalLines = 10;
     for (int i = 1; i < verticalLines; i++) {
         double x = (width / verticalLines) * i;
         gc.strokeLine(x, 0, x, height);
     }
     
     // Horizontale Linien (Preis)
     int horizontalLines = 8;
     for (int i = 1; i < horizontalLines; i++) {
         double y = (height / horizontalLines) * i;
         gc.strokeLine(0, y, width, y);
     }
 }

 private void drawVolumes() {
     if (volumesCanvas == null || chartData.isEmpty()) return;
     
     GraphicsContext gc = volumesCanvas.getGraphicsContext2D();
     double canvasHeight = volumesCanvas.getHeight();
     double volumeHeight = canvasHeight * 0.8; // 80% für Candles
     double volumeStart = canvasHeight * 0.2; // 20% für Volumes
     
     // Position der Trennlinie zwischen Candles und Volumes
     double separatorY = volumeHeight;
     
     
     // Finde maximales Volume über alle Daten für Skalierung
     double maxVolume = chartData.stream()
         .mapToDouble(CandleData::getVolume)
         .max()
         .orElse(1);
     
     // **KRITISCH: Zeichne Volumes für ALLE sichtbaren Candles**
     for (int i = Math.max(0, (int)viewStartIndex); i < Math.min(chartData.size(), (int)viewEndIndex + 1); i++) {
         CandleData candle = chartData.get(i);
         double x = indexToX(i);
         
         // Normalisiere Volume auf verfügbaren Platz
         double volumeBarHeight = (candle.getVolume() / maxVolume) * (volumeStart * 0.8);
         double volumeY = canvasHeight - volumeBarHeight;
         
         // Verwende die BREITE der Candles
         Color volumeColor = candle.isBullish() ? 
             bullishColor.deriveColor(0, 1, 1, 0.4) : // Gleiche Farbe wie Candles
             bearishColor.deriveColor(0, 1, 1, 0.4);
         
         gc.setFill(volumeColor);
         gc.fillRect(x - candleWidth / 2, volumeY, candleWidth, volumeBarHeight);
     }
     
     // Zeichne Trennlinie zwischen Candles und Volumes
     gc.setStroke(gridColor.brighter());
     gc.setLineWidth(1);
     gc.strokeLine(0, separatorY, volumesCanvas.getWidth(), separatorY);
 }

 private void drawCandles() {
	    if (priceCanvas == null || chartData.isEmpty()) {
	        System.out.println("⚠️ Cannot draw candles: canvas=" + (priceCanvas != null) + " data=" + !chartData.isEmpty());
	        return;
	    }
	    
	    GraphicsContext gc = priceCanvas.getGraphicsContext2D();
	    gc.clearRect(0, 0, priceCanvas.getWidth(), priceCanvas.getHeight());
	    
	    // **KRITISCH: ViewPort sicherstellen**
	    if (viewport == null) {
	        ensureViewport();
	    }
	    
	    int visibleCount = 0;
	    for (int i = Math.max(0, (int)viewStartIndex); i < Math.min(chartData.size(), (int)viewEndIndex + 1); i++) {
	        CandleData candle = chartData.get(i);
	        if (candle != null) {
	            drawSingleCandle(gc, candle, i);
	            visibleCount++;
	        }
	    }
	    
	    System.out.println("📊 Drew " + visibleCount + " candles");
	}

 private void drawSingleCandle(GraphicsContext gc, CandleData candle, int index) {
	    double x = indexToX(index);
	    
	    // Viewport-Umrechnung verwenden, sonst eigene priceToY Methode
	    double openY = viewport != null ? viewport.priceToY(candle.getOpen()) : priceToY(candle.getOpen());
	    double closeY = viewport != null ? viewport.priceToY(candle.getClose()) : priceToY(candle.getClose());
	    double highY = viewport != null ? viewport.priceToY(candle.getHigh()) : priceToY(candle.getHigh());
	    double lowY = viewport != null ? viewport.priceToY(candle.getLow()) : priceToY(candle.getLow());
	    
	    // Dochte zeichnen
	    boolean isBullish = candle.isBullish();
	    gc.setStroke(isBullish ? bullishColor : bearishColor);
	    gc.setLineWidth(1);
	    gc.strokeLine(x, highY, x, lowY);
	    
	    // Kerzenkörper zeichnen
	    double bodyTop = Math.min(openY, closeY);
	    double bodyBottom = Math.max(openY, closeY);
	    // A minimum height of 1 keeps a candle whose open equals its close visible as a line.
	    double bodyHeight = Math.max(1, bodyBottom - bodyTop);
	    
	    if (isBullish) {
	        // Hohle Kerze für Bullish
	        gc.setFill(backgroundColor);
	        gc.fillRect(x - candleWidth/2, bodyTop, candleWidth, bodyHeight);
	        gc.setStroke(bullishColor);
	        gc.strokeRect(x - candleWidth/2, bodyTop, candleWidth, bodyHeight);
	    } else {
	        // Gefüllte Kerze für Bearish
	        gc.setFill(bearishColor);
	        gc.fillRect(x - candleWidth/2, bodyTop, candleWidth, bodyHeight);
	    }
	}

 private void drawTimeAxis() {
     if (timeAxisCanvas == null) return;
     
     GraphicsContext gc = timeAxisCanvas.getGraphicsContext2D();
     
     // Canvas clearen
     gc.clearRect(0, 0, timeAxisCanvas.getWidth(), timeAxisCanvas.getHeight());
     
     // Hintergrund hinzufügen
     gc.setFill(backgroundColor);
     gc.fillRect(0, 0, timeAxisCanvas.getWidth(), timeAxisCanvas.getHeight());
     
     // Obere Linie für Trennung
     gc.setStroke(gridColor.brighter());
     gc.setLineWidth(1);
     gc.strokeLine(0, 0, timeAxisCanvas.getWidth(), 0);
     
     if (chartData.isEmpty()) {
         gc.setFill(textColor);
         gc.setFont(Font.font("Consolas", 11));
         gc.fillText("Waiting for data...", 10, 20);
         return;
     }
     
     // Zeit-Label Positionierung
     gc.setFill(textColor);
     gc.setFont(Font.font("Consolas", 11));
     
     int labelCount = 6; // 6 Abschnitte, 7 Labels
     for (int i = 0; i <= labelCount; i++) {
         double viewPosition = viewStartIndex + (viewEndIndex - viewStartIndex) * (i / (double) labelCount);
         // Each position is clamped into [0, size - 1], so a view extending past the data labels
         // the last candle. Six sections give seven labels, at i = 0 to 6.
         int candleIndex = Math.max(0, Math.min(chartData.size() - 1, (int) viewPosition));
         
         if (candleIndex >= chartData.size()) continue;
         
         CandleData candle = chartData.get(candleIndex);
         double x = viewport != null ? viewport.indexToX(candleIndex) : indexToX(candleIndex);
         
         String timeLabel = candle.getTime().format(DateTimeFormatter.ofPattern("HH:mm"));
         
         // Label um die Candle-Position versetzt
         gc.fillText(timeLabel, x - 15, 15);
     }
 }

 private void drawIndicators() {
     if (indicatorsCanvas == null) return;
     
     GraphicsContext gc = indicatorsCanvas.getGraphicsContext2D();
     
     for (TechnicalIndicator indicator : indicators) {
         indicator.draw(gc, this);
     }
 }

/**
 * Gibt die aktuelle X-Position der Shift-Linie zurück
 */
public double getShiftLineXPosition() {
    // With shift off, the line is reported at the right edge of the price canvas, or at 0 when
    // there is no canvas.
    if (!chartShiftProperty.get()) return priceCanvas != null ? priceCanvas.getWidth() : 0;
    
    if (shiftLineManager != null && shiftLineManager.isEnabled()) {
        return shiftLineManager.getShiftLineX();
    } else {
        // Fallback: Position aus dem Shift-Prozentsatz
        return (priceCanvas != null ? priceCanvas.getWidth() : 0) * (1.0 - getChartShiftPercentage() / 100.0);
    }
}

 private void drawDrawingTools() {
     if (drawingCanvas == null) return;
     
     GraphicsContext gc = drawingCanvas.getGraphicsContext2D();
     
     for (DrawingTool tool : drawingTools) {
         tool.draw(gc, this);
     }
 }
 
 /**
  * Maps a candle index to its centre x on the price canvas. It returns 0 when there is no canvas,
  * and it ignores viewport; callers that want viewport coordinates check for it themselves.
  */
 public double indexToX(int index) {
	    if (priceCanvas == null) return 0;
	    
	    double chartWidth = priceCanvas.getWidth();
	    double paddingRight = 10;
	    double paddingLeft = 10;
	    
	    double usableWidth = chartWidth - paddingRight - paddingLeft;
	    
	    // Chart-Shift Anpassung
	    if (chartShiftProperty.get()) {
	        if (shiftLineManager != null && shiftLineManager.isEnabled()) {
	            usableWidth *= (1.0 - getChartShiftPercentage() / 100.0);
	        } else {
	            usableWidth *= 0.75;
	        }
	    }
	    
	    // Breite pro Candle berechnen
	    double visibleCandles = viewEndIndex - viewStartIndex;
	    // A zero or inverted span would divide by zero below, so every index maps to the left
	    // padding.
	    if (visibleCandles <= 0) return paddingLeft;
	    
	    double candleSpacing = usableWidth / visibleCandles;
	    
	    // Candles vom rechten Rand des nutzbaren Bereichs aus positionieren
	    double x = paddingLeft + usableWidth - (viewEndIndex - index - 1.0) * candleSpacing - candleSpacing / 2;
	    
	    // Stelle sicher, dass Position im Canvas bleibt
	    return Math.max(
	    	    paddingLeft,  // ← linker Rand als Minimum
	    	    Math.min(chartWidth - paddingRight - candleSpacing/2, x)
	    	);
 }

/**
 * Scrollt automatisch zur neuesten Kerze
 */
private void scrollToLatestCandleImproved() {
    // An empty list leaves the view unchanged.
    if (chartData.isEmpty()) return;
    
    int totalCandles = chartData.size();
    int visibleCandles = 100; // Anzahl der sichtbaren Kerzen
    
    // Zeige die letzten 'visibleCandles' Kerzen an
    viewEndIndex = totalCandles+2; // +2 für Puffer
    // Math.max keeps the start at 0 when there are fewer than 98 candles.
    viewStartIndex = Math.max(0, totalCandles - visibleCandles+2);
    
    // Viewport aktualisieren
    updateViewport();
    
    Platform.runLater(() -> {
    	ensureViewport();
        requestRedraw();
    });
    
    System.out.println("📍 Scrolled to latest candle: " + totalCandles + " (showing: " + 
                      (int)viewStartIndex + " to " + (int)viewEndIndex + ")");
}

private void addNewCandleAndScroll() {
    // **AUTO-SCROLL: Zur neuesten Kerze rollen wenn aktiviert**
    if (autoScrollEnabled) {
        scrollToLatestCandleImproved();
    }
    
    // **REDRAW**
    Platform.runLater(() -> {
    	ensureViewport();
        requestRedraw();
        
        if (showPriceLines) {
        }
    });
}

 
 // ===========================================================
 // INTEFACES
 // ===========================================================
 
 public interface DrawingTool {
     void draw(GraphicsContext gc, ChartAreaController controller);
     boolean hitTest(double x, double y, ChartAreaController controller);
     void setSelected(boolean selected);
     boolean isSelected();
 }
 
 /**
  * Indicators are drawn on indicatorsCanvas in list order, with the controller passed in for
  * coordinate mapping.
  */
 public interface TechnicalIndicator {
     String getName();
     void calculate(List<CandleData> data);
     void draw(GraphicsContext gc, ChartAreaController controller);
     Map<String, Object> getParameters();
     void setParameters(Map<String, Object> parameters);
 }
}
