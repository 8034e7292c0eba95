/*
 * Creates a CandlestickChartCanvas when FXML initialization runs, stretches it over the injected
 * AnchorPane, and forwards each public call to it through Platform.runLater, so the canvas work
 * runs on the JavaFX application thread in the order the calls were made. While the canvas field
 * is null, before initialize or after its constructor threw, the forwarding methods do nothing or
 * only log. Symbol, timeframe and drawing tool are stored in fields at once, while the indicator
 * flags change only inside queued tasks.
 */
package com.zalronix.chart.canvas;

import com.zalronix.chart.data.CandleData;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

/**
 * Contrôleur FXML du graphique en chandeliers
 */
public class ChartCanvasController implements Initializable {

    /**
     * Injected by FXML before initialize runs; initializeChart reads its size properties and adds
     * the canvas to its children.
     */
    @FXML private AnchorPane chartRoot;

    /**
     * Assigned only in initializeChart; every public method checks it for null before queuing
     * work.
     */
    private CandlestickChartCanvas chartCanvas;
    /**
     * This default and the timeframe below are returned by the getters until a setter runs;
     * initializeChart does not push them to the canvas.
     */
    private String currentSymbol = "EURUSD";
    private String currentTimeframe = "M15";
    /**
     * Null means no tool is active.
     */
    private String activeDrawingTool = null;

    // Indicateurs
    private boolean hasRSI = false;
    /**
     * These flags, with hasRSI above, are written only by tasks queued on the FX thread, but
     * hasIndicator reads them on whatever thread calls it.
     */
    private boolean hasMACD = false;
    private boolean hasMA = false;
    private boolean hasBB = false;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        System.out.println("🚀 Initializing ChartCanvasController...");
        // FXMLLoader calls initialize after injection, so chartRoot is already set here.
        initializeChart();
    }

    /**
     * Initialisation du canvas
     */
    private void initializeChart() {
        try {
            // Créer le canvas
            chartCanvas = new CandlestickChartCanvas(800.0, 600.0);

            // Binding automatique de la taille
            chartCanvas.widthProperty().bind(chartRoot.widthProperty());
            // With the width binding above, the canvas follows the pane's size, so the 800x600
            // given to the constructor holds only until the first layout.
            chartCanvas.heightProperty().bind(chartRoot.heightProperty());

            // Ancrer le canvas
            AnchorPane.setTopAnchor(chartCanvas, 0.0);
            // Zero anchors on all four sides pin the canvas to the pane's edges.
            AnchorPane.setBottomAnchor(chartCanvas, 0.0);
            AnchorPane.setLeftAnchor(chartCanvas, 0.0);
            AnchorPane.setRightAnchor(chartCanvas, 0.0);

            // Ajouter au conteneur
            chartRoot.getChildren().add(chartCanvas);

            System.out.println("✅ Chart canvas initialized with property binding");

        } catch (Exception e) {
            // The exception is logged and not rethrown; if the constructor threw, chartCanvas
            // stays null and later calls become no-ops.
            System.err.println("❌ Error initializing chart: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ==================== MÉTHODES PUBLIQUES ====================

    /**
     * Définir les bougies (données complètes)
     */
    public void setData(List<CandleData> candles) {
        if (chartCanvas != null) {
            // The lambda holds the caller's list reference, so the canvas sees any change the
            // caller makes to that list before the task runs.
            Platform.runLater(() -> chartCanvas.setData(candles));
        }
    }

    /**
     * Mettre à jour une bougie (temps réel)
     */
    public void updateCandle(CandleData candle) {
        if (chartCanvas != null) {
            // runLater runs tasks in submission order, so a batch of updates reaches the canvas in
            // the order it was sent.
            Platform.runLater(() -> chartCanvas.updateCandle(candle));
        }
    }

    /**
     * Ajouter une bougie
     */
    public void addCandle(CandleData candle) {
        if (chartCanvas != null) {
            Platform.runLater(() -> chartCanvas.addCandle(candle));
        }
    }

    /**
     * Mettre à jour les lignes de prix
     */
    public void updatePriceLines(double tp, double sl) {
        if (chartCanvas != null) {
            // tp and sl are copied into the lambda when this method is called.
            Platform.runLater(() -> chartCanvas.updatePriceLines(tp, sl));
        }
    }

    /**
     * Changer de symbole
     */
    public void setSymbol(String symbol) {
        // The getter returns the new symbol at once, even before the queued canvas call has run.
        this.currentSymbol = symbol;
        if (chartCanvas != null) {
            Platform.runLater(() -> chartCanvas.setSymbol(symbol));
        }
    }

    /**
     * Changer de timeframe
     */
    public void setTimeframe(String timeframe) {
        this.currentTimeframe = timeframe;
        if (chartCanvas != null) {
            Platform.runLater(() -> chartCanvas.setTimeframe(timeframe));
        }
    }

    /**
     * Zoom avant
     */
    public void zoomIn() {
        if (chartCanvas != null) {
            Platform.runLater(() -> chartCanvas.zoomIn());
        }
    }

    /**
     * Zoom arrière
     */
    public void zoomOut() {
        if (chartCanvas != null) {
            Platform.runLater(() -> chartCanvas.zoomOut());
        }
    }

    // ==================== OUTILS DE DESSIN ====================

    /**
     * Activer un outil de dessin
     */
    public void activateTool(String tool) {
        if (chartCanvas == null) {
            System.err.println("⚠️ Chart canvas not initialized");
            return;
        }

        // The active tool is set immediately, before the queued call runs. If setDrawingTool
        // fails, this field returns to the previous tool unless another tool was set since.
        String previousTool = this.activeDrawingTool;
        this.activeDrawingTool = tool;
        Platform.runLater(() -> {
            try {
                chartCanvas.setDrawingTool(tool);
                System.out.println("🖊️ Drawing tool activated: " + tool);
            } catch (Exception e) {
                // Compares references, so the rollback happens only if the field still holds the
                // same String object this call stored.
                if (this.activeDrawingTool == tool) {
                    this.activeDrawingTool = previousTool;
                }
                System.err.println("❌ Error activating tool: " + e.getMessage());
            }
        });
    }

    /**
     * Désactiver l'outil de dessin
     */
    public void deactivateTool() {
        // Cleared immediately, even when no canvas exists.
        this.activeDrawingTool = null;
        if (chartCanvas != null) {
            Platform.runLater(() -> chartCanvas.clearDrawingTool());
        }
    }

    /**
     * Obtenir l'outil actif
     */
    public String getActiveDrawingTool() {
        return activeDrawingTool;
    }

    // ==================== INDICATEURS TECHNIQUES ====================

    /**
     * Ajouter un indicateur
     */
    public void addIndicator(String type, String params) {
        if (chartCanvas == null) {
            System.err.println("⚠️ Chart canvas not initialized");
            return;
        }

        // The flag check runs on the FX thread, so two quick RSI requests are serialized: the
        // first sets hasRSI and the second only logs. A null type throws inside this try and is
        // logged.
        Platform.runLater(() -> {
            try {
                switch (type.toUpperCase()) {
                    case "RSI":
                        if (!hasRSI) {
                            chartCanvas.addIndicator("RSI", params);
                            hasRSI = true;
                            System.out.println("📈 RSI indicator added");
                        } else {
                            System.out.println("⚠️ RSI already exists");
                        }
                        break;

                    case "MACD":
                        if (!hasMACD) {
                            chartCanvas.addIndicator("MACD", params);
                            hasMACD = true;
                            System.out.println("📈 MACD indicator added");
                        } else {
                            System.out.println("⚠️ MACD already exists");
                        }
                        break;

                    case "MA":
                    case "SMA":
                    case "EMA":
                        // This case has no duplicate check, so every MA, SMA or EMA request adds
                        // another "MA" indicator to the canvas.
                        chartCanvas.addIndicator("MA", params);
                        hasMA = true;
                        System.out.println("📈 Moving Average indicator added");
                        break;

                    case "BB":
                    case "BOLLINGER":
                        if (!hasBB) {
                            chartCanvas.addIndicator("BB", params);
                            hasBB = true;
                            System.out.println("📈 Bollinger Bands indicator added");
                        } else {
                            System.out.println("⚠️ Bollinger Bands already exists");
                        }
                        break;

                    default:
                        System.out.println("⚠️ Unknown indicator type: " + type);
                }
            } catch (Exception e) {
                System.err.println("❌ Error adding indicator: " + e.getMessage());
            }
        });
    }

    /**
     * Supprimer un indicateur
     */
    public void removeIndicator(String type) {
        if (chartCanvas == null) return;

        Platform.runLater(() -> {
            try {
                // The canvas gets the type as given, but the switch below resets flags only for
                // RSI, MACD, MA and BB; aliases such as SMA or BOLLINGER leave the flags as they
                // were. If the canvas throws, no flag is reset.
                chartCanvas.removeIndicator(type);

                switch (type.toUpperCase()) {
                    case "RSI": hasRSI = false; break;
                    case "MACD": hasMACD = false; break;
                    case "MA": hasMA = false; break;
                    case "BB": hasBB = false; break;
                }

                System.out.println("📉 Indicator removed: " + type);

            } catch (Exception e) {
                System.err.println("❌ Error removing indicator: " + e.getMessage());
            }
        });
    }

    /**
     * Vérifier si un indicateur est actif
     */
    public boolean hasIndicator(String type) {
        // Runs on the caller's thread: right after addIndicator("RSI", ...), this returns false
        // until the queued task has run. A null type throws here because no try surrounds it.
        switch (type.toUpperCase()) {
            case "RSI": return hasRSI;
            case "MACD": return hasMACD;
            case "MA": return hasMA;
            case "BB": return hasBB;
            default: return false;
        }
    }

    // ==================== GETTERS ====================

    public String getCurrentSymbol() {
        return currentSymbol;
    }

    public String getCurrentTimeframe() {
        return currentTimeframe;
    }

    /**
     * Vérifier si le graphique est prêt
     */
    public boolean isReady() {
        // True as soon as the canvas was constructed, even if a later step in initializeChart
        // threw.
        return chartCanvas != null;
    }

    /**
     * Obtenir le canvas
     */
    public CandlestickChartCanvas getChartCanvas() {
        // Calls made on the returned canvas are not queued through runLater the way this
        // controller's own methods are.
        return chartCanvas;
    }
}
