/*
 * Drives a JavaFX dialog that closes all or part of one open trade at market price.
 * setTradeDetails fills the order labels, builds a lot spinner bounded by the trade volume, and
 * starts a 500 ms timeline that pulls bid and ask from the market watch controller. Each tick
 * keeps the last 80 quotes per side, sets the close price (bid for BUY, ask otherwise) and redraws
 * the price labels, the profit estimate and a canvas tick chart. The button validates volume and
 * price, stops polling and hands a keyed request map to the trading integration manager; on
 * success the dialog closes, on failure polling restarts and the dialog stays open.
 */
package com.zalronix.controller;

import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.model.SymbolCache;
import com.zalronix.model.Trade;
import com.zalronix.service.SoundManager;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Controller for Close Order Dialog
 * Live prices, tick chart and partial close support
 */
public class CloseOrderDialogController implements Initializable {

    // UI Components - Order Information
    @FXML private Label headerLabel;
    @FXML private Label symbolLabel;
    @FXML private Label volumeLabel;
    @FXML private Label slLabel;
    @FXML private Label tpLabel;
    @FXML private Label openPriceLabel;
    @FXML private Label typeLabel;
    @FXML private Label priceLabel;
    @FXML private Label warningLabel;
    @FXML private Label tickChartStatus;
    @FXML private Label maxVolumeLabel;

    // UI Components - Profit/Loss
    @FXML private Label profitLossLabel;
    @FXML private Label profitLossCurrencyLabel;

    // Tick Chart
    @FXML private VBox leftTickPane;
    @FXML private Canvas tickChartCanvas;

    // Buttons
    @FXML private Button closeTradeButton;

    // Volume Spinner
    @FXML private Spinner<Double> closeVolumeSpinner;

    // Data
    private Trade tradeToClose;
    /**
     * Price the trade would close at: bid for BUY, ask for any other type. It starts as the
     * caller's value and is overwritten on every successful fetch, so it can become 0 if the feed
     * reports no quote.
     */
    private double marketClosePrice;
    /**
     * Zero or below means no usable quote yet; price labels and the dashed current-price lines are
     * skipped while either side is not positive.
     */
    private double currentBid = 0;
    private double currentAsk = 0;
    private String currentSymbol = "";
    private String currentAccountNumber;

    // Volume tracking
    private double originalVolume = 0;  // Total volume of the trade
    /**
     * Fallback close volume, used only when the spinner is missing or has a null value; the
     * spinner listener keeps it in step with the spinner otherwise.
     */
    private double closeVolume = 0;     // Volume to close (can be partial)

    // Tick data series
    private final List<Double> bidSeries = new ArrayList<>();
    private final List<Double> askSeries = new ArrayList<>();
    /**
     * Rolling window length: once a series holds 80 quotes, the oldest is removed before each new
     * one is appended.
     */
    private static final int MAX_TICKS = 80;

    // Timeline for continuous price fetching
    private Timeline priceUpdateTimeline;
    /**
     * Gate checked by each timeline tick; stopPriceUpdates clears it, and the failed-send path in
     * the close handler sets it back before restarting polling.
     */
    private volatile boolean dialogOpen = true;

    // Dialog window
    private Stage dialogStage;

    /**
     * Two fixed decimals, so 1.5 shows as "1.50" and 0.1 as "0.10"; DecimalFormat uses the default
     * locale's separator, which is why the spinner parser turns a comma back into a dot.
     */
    private static final DecimalFormat volumeFormat = new DecimalFormat("#0.00");

    /**
     * Runs when FXML is loaded, before any trade is set, so the listener only stores state and
     * refreshes views that themselves check tradeToClose.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (closeTradeButton != null) {
            closeTradeButton.setOnAction(e -> handleCloseTradeAction());
        }

        // Setup spinner value change listener
        if (closeVolumeSpinner != null) {
            closeVolumeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                // The value property can briefly be null while the factory changes; skipping null
                // keeps closeVolume on its last valid lot size.
                if (newVal != null) {
                    closeVolume = newVal;
                    updateCloseButtonText();
                    updateProfitLossDisplay();
                }
            });
        }
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setAccountNumber(String accountNumber) {
        this.currentAccountNumber = accountNumber;
    }

    /**
     * Main entry after loading: stores the trade, fills the labels, builds the spinner, then
     * starts live polling. A null trade keeps only the price and returns before polling starts, so
     * the dialog then stays static.
     */
    public void setTradeDetails(Trade trade, double closePrice) {
        this.tradeToClose = trade;
        this.marketClosePrice = closePrice;

        if (trade == null) {
            return;
        }

        this.currentSymbol = trade.getSymbol();
        this.originalVolume = trade.getVolume();
        this.closeVolume = originalVolume; // Default to full volume

        // Decimal count comes from the symbol, e.g. EURUSD gives "%.5f" and USDJPY gives "%.3f";
        // the same pattern formats open price, SL and TP.
        String priceFormat = "%." + getDigitsForSymbol(currentSymbol) + "f";

        // Update UI labels
        if (headerLabel != null) {
            headerLabel.setText("Order #" + trade.getTicket() + " " +
                    trade.getType().toLowerCase() + " " +
                    volumeFormat.format(trade.getVolume()) + " " +
                    trade.getSymbol() + " at " +
                    String.format(priceFormat, trade.getOpenPrice()) +
                    " sl: " + String.format(priceFormat, trade.getSl()) +
                    " tp: " + String.format(priceFormat, trade.getTp()));
        }

        if (symbolLabel != null) symbolLabel.setText(trade.getSymbol() + ", CFD");
        if (volumeLabel != null) volumeLabel.setText(volumeFormat.format(trade.getVolume()));
        if (slLabel != null) slLabel.setText(String.format(priceFormat, trade.getSl()));
        if (tpLabel != null) tpLabel.setText(String.format(priceFormat, trade.getTp()));
        if (openPriceLabel != null) openPriceLabel.setText(String.format(priceFormat, trade.getOpenPrice()));
        if (typeLabel != null) {
            typeLabel.setText(trade.getType());
            // Only the exact word BUY, ignoring case, is coloured green; every other type string
            // is shown in red.
            if ("BUY".equalsIgnoreCase(trade.getType())) {
                typeLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #4CAF50;");
            } else {
                typeLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #F44336;");
            }
        }

        // Setup Volume Spinner
        setupVolumeSpinner();

        // Update max volume label
        if (maxVolumeLabel != null) {
            // Shown beside the spinner as "/ 1.00" for a one-lot trade, so the user sees the upper
            // bound.
            maxVolumeLabel.setText("/ " + volumeFormat.format(originalVolume));
        }

        // Update button text and profit
        updateCloseButtonText();
        // Both refreshes read the spinner, so they must run after setupVolumeSpinner has installed
        // the factory and its full-volume initial value.
        updateProfitLossDisplay();

        // Start LIVE updates
        startLivePriceUpdates();
    }

    /**
     * Setup the Volume Spinner with min/max bounds
     */
    private void setupVolumeSpinner() {
        // Without a spinner the dialog works on closeVolume alone, which setTradeDetails has
        // already set to the full volume.
        if (closeVolumeSpinner == null) return;

        // SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, initialValue, amountToStepBy)
        double minVolume = 0.01;
        // Upper bound is the whole trade, and the initial value equals it, so an untouched spinner
        // means a full close.
        double maxVolume = originalVolume;
        double initialValue = originalVolume; // Default to full volume

        SpinnerValueFactory<Double> valueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                minVolume, maxVolume, initialValue, 0.01  // step = 0.01 lots
        );

        // Set a converter for better formatting
        valueFactory.setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                // A null value is displayed as the minimum lot rather than as empty text.
                if (value == null) return "0.01";
                return volumeFormat.format(value);
            }

            @Override
            public Double fromString(String string) {
                try {
                    // Typed text is normalised: a comma becomes a dot, the number is clamped to
                    // [0.01, trade volume], then rounded to 2 decimals. With a 1.00-lot trade,
                    // "0,257" gives 0.26 and "5" gives 1.0; unparsable text, including null, falls
                    // back to the full volume.
                    double value = Double.parseDouble(string.replace(",", "."));
                    // Clamp value between min and max
                    value = Math.max(minVolume, Math.min(maxVolume, value));
                    // Round to 2 decimal places
                    return Math.round(value * 100.0) / 100.0;
                } catch (Exception e) {
                    return initialValue;
                }
            }
        });

        // Editable, so typed text passes through fromString above when committed, while arrow
        // clicks step by 0.01 within the bounds.
        closeVolumeSpinner.setValueFactory(valueFactory);
        closeVolumeSpinner.setEditable(true);

        // Set initial close volume
        this.closeVolume = initialValue;

        // Style the spinner
        closeVolumeSpinner.setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");

    }

    /**
     * Builds a new indefinite timeline firing every 500 ms and overwrites the field, so callers
     * stop any earlier timeline first. The direct fetch after play fills prices at once rather
     * than after the first 500 ms.
     */
    private void startLivePriceUpdates() {
        priceUpdateTimeline = new Timeline(
                new KeyFrame(Duration.millis(500), e -> {
                    if (dialogOpen && tradeToClose != null) {
                        fetchAndUpdatePrices();
                    }
                })
        );
        priceUpdateTimeline.setCycleCount(Timeline.INDEFINITE);
        priceUpdateTimeline.play();

        fetchAndUpdatePrices();
    }

    /**
     * Reads [bid, ask] from the market watch singleton for currentSymbol. Current prices are
     * stored even when not positive, but only positive ones enter the chart series. Any exception
     * is swallowed, so a failed fetch just leaves the previous data until the next tick.
     */
    private void fetchAndUpdatePrices() {
        try {
            MarketWatchAreaController marketWatch = MarketWatchAreaController.getInstance();
            if (marketWatch == null || currentSymbol == null) return;

            double[] prices = marketWatch.getPricesForSymbol(currentSymbol);
            if (prices == null || prices.length < 2) return;

            currentBid = prices[0];
            currentAsk = prices[1];

            if (currentBid > 0) {
                // Removal before append caps each series at MAX_TICKS; with 80 entries the oldest
                // goes and the new quote becomes the last point drawn.
                if (bidSeries.size() >= MAX_TICKS) bidSeries.remove(0);
                bidSeries.add(currentBid);
            }

            if (currentAsk > 0) {
                if (askSeries.size() >= MAX_TICKS) askSeries.remove(0);
                askSeries.add(currentAsk);
            }

            // Update marketClosePrice based on trade type
            marketClosePrice = "BUY".equalsIgnoreCase(tradeToClose.getType()) ? currentBid : currentAsk;

            // marketClosePrice has just been set from the new quote, so the labels and chart
            // queued here on the JavaFX application thread show the matching close price.
            Platform.runLater(() -> {
                updatePriceLabels();
                drawTickChart();
            });

        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Both sides must be positive; otherwise labels keep their last text and the button and profit
     * are not refreshed from this path.
     */
    private void updatePriceLabels() {
        if (currentBid <= 0 || currentAsk <= 0) return;

        String priceFormat = "%." + getDigitsForSymbol(currentSymbol) + "f";

        if (priceLabel != null) {
            // One pattern repeated for both sides, e.g. "1.08512 / 1.08525" for a five-digit
            // symbol.
            priceLabel.setText(String.format(priceFormat + " / " + priceFormat, currentBid, currentAsk));
        }

        if (tickChartStatus != null) {
            tickChartStatus.setText("Last: " + String.format(priceFormat, marketClosePrice));
        }

        // Update close button with new price
        updateCloseButtonText();
        updateProfitLossDisplay();
    }

    /**
     * Update profit/loss display
     */
    private void updateProfitLossDisplay() {
        // Estimates profit for the spinner's volume at the current close price and colours it by
        // sign: green above zero, red below, grey for exactly zero. Errors in the estimate show
        // "--".
        if (profitLossLabel != null && tradeToClose != null) {
            try {
                double volume = closeVolume;
                // Get current spinner value if available
                if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
                    volume = closeVolumeSpinner.getValue();
                }

                double estimatedProfit = calculateExpectedProfit(volume);

                // Two decimals in the default locale, independent of the symbol's price digits.
                String profitText = String.format("%.2f", estimatedProfit);
                profitLossLabel.setText(profitText);

                // Update color based on profit/loss
                if (estimatedProfit > 0) {
                    profitLossLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #00AA00;");
                } else if (estimatedProfit < 0) {
                    profitLossLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #FF0000;");
                } else {
                    profitLossLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #333333;");
                }

            } catch (Exception e) {
                profitLossLabel.setText("--");
            }
        }
    }

    /**
     * Update Close button text with current volume
     */
    private void updateCloseButtonText() {
        // Caption reflects the chosen volume, e.g. "Partial Close #123 buy 0.30 EURUSD by Market"
        // when 0.30 of 1.00 lots is selected.
        if (closeTradeButton != null && tradeToClose != null) {
            double volume = closeVolume;
            if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
                volume = closeVolumeSpinner.getValue();
            }

            // The 0.001 margin absorbs floating error: with 1.00 lots, 0.99 counts as partial,
            // while a value differing from 1.00 only by rounding noise counts as full.
            boolean isPartialClose = volume < originalVolume - 0.001;
            String prefix = isPartialClose ? "Partial Close" : "Close";

            closeTradeButton.setText(prefix + " #" + tradeToClose.getTicket() + " " +
                    tradeToClose.getType().toLowerCase() + " " +
                    volumeFormat.format(volume) + " " +
                    tradeToClose.getSymbol() + " by Market");
        }
    }

    /**
     * Repaints the whole canvas each tick: white background, six horizontal grid lines, both
     * series on one shared price scale, right-hand axis labels, then dashed lines at the live bid
     * and ask.
     */
    private void drawTickChart() {
        if (tickChartCanvas == null) return;

        GraphicsContext gc = tickChartCanvas.getGraphicsContext2D();
        double width = tickChartCanvas.getWidth();
        double height = tickChartCanvas.getHeight();
        double priceAxisWidth = 55;
        // The right 55 px is kept for price text; lines and grid use only the area left of it.
        double chartAreaWidth = width - priceAxisWidth;

        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, width, height);

        gc.setStroke(Color.web("#E8E8E8"));
        gc.setLineWidth(1.0);
        for (int i = 0; i <= 5; i++) {
            double y = (height * i) / 5;
            gc.strokeLine(0, y, chartAreaWidth, y);
        }

        // Returning after the grid leaves an empty but gridded chart before the first quote
        // arrives.
        if (bidSeries.isEmpty() && askSeries.isEmpty()) return;

        double minPrice = Double.MAX_VALUE;
        double maxPrice = -Double.MAX_VALUE;

        for (double price : bidSeries) {
            minPrice = Math.min(minPrice, price);
            maxPrice = Math.max(maxPrice, price);
        }
        for (double price : askSeries) {
            minPrice = Math.min(minPrice, price);
            maxPrice = Math.max(maxPrice, price);
        }

        double priceRange = maxPrice - minPrice;
        // A flat or near-flat window would make the scale divide by almost zero, so it is widened
        // to ±0.0001 around the middle; all ticks at 1.08500 give a range of 1.08490 to 1.08510.
        if (priceRange < 0.00001) {
            double mid = (maxPrice + minPrice) / 2;
            minPrice = mid - 0.0001;
            maxPrice = mid + 0.0001;
            priceRange = 0.0002;
        }

        // Draw BID (Blue)
        gc.setStroke(Color.web("#1E88E5"));
        gc.setLineWidth(1.5);
        drawSeries(gc, bidSeries, chartAreaWidth, height, minPrice, priceRange);

        // Draw ASK (Red)
        gc.setStroke(Color.web("#E53935"));
        gc.setLineWidth(1.5);
        drawSeries(gc, askSeries, chartAreaWidth, height, minPrice, priceRange);

        // Draw price axis
        int digits = getDigitsForSymbol(currentSymbol);
        gc.setFill(Color.web("#666"));
        gc.setFont(Font.font(9));
        for (int i = 0; i <= 5; i++) {
            // Labels run from maxPrice at the top to minPrice at the bottom in five equal steps,
            // matching the grid lines.
            double price = maxPrice - (priceRange * i / 5);
            double y = (height * i / 5);
            gc.fillText(String.format("%." + digits + "f", price), chartAreaWidth + 3, y + 3);
        }

        // Draw current BID line
        if (currentBid > 0) {
            // Canvas y grows downward, so the price fraction is flipped: min 1.0849, range 0.0002,
            // bid 1.0850 and height 100 give y = 100 - 50 = 50.
            double bidY = height - (((currentBid - minPrice) / priceRange) * height);
            gc.setStroke(Color.web("#1E88E5"));
            gc.setLineDashes(2, 2);
            gc.strokeLine(0, bidY, chartAreaWidth, bidY);
            gc.setFill(Color.web("#1E88E5"));
            gc.fillText(String.format("%." + digits + "f", currentBid), chartAreaWidth + 3, bidY);
            // Dashes are part of the graphics state and persist into later frames, so they are
            // reset here to keep the next series lines solid.
            gc.setLineDashes(null);
        }

        // Draw current ASK line
        if (currentAsk > 0) {
            double askY = height - (((currentAsk - minPrice) / priceRange) * height);
            gc.setStroke(Color.web("#E53935"));
            gc.setLineDashes(2, 2);
            gc.strokeLine(0, askY, chartAreaWidth, askY);
            gc.setFill(Color.web("#E53935"));
            gc.fillText(String.format("%." + digits + "f", currentAsk), chartAreaWidth + 3, askY);
            gc.setLineDashes(null);
        }
    }

    /**
     * Spreads points evenly across the width, with the first at x = 0 and the last at the right
     * edge; with 80 points and width 200 the step is 200 / 79. Fewer than two points draw nothing.
     */
    private void drawSeries(GraphicsContext gc, List<Double> series, double width, double height, double minPrice, double priceRange) {
        if (series.size() < 2) return;

        gc.beginPath();
        for (int i = 0; i < series.size(); i++) {
            double x = (width * i) / (series.size() - 1);
            double y = height - (((series.get(i) - minPrice) / priceRange) * height);
            if (i == 0) gc.moveTo(x, y);
            else gc.lineTo(x, y);
        }
        gc.stroke();
    }

    // ============================================
    //    HANDLE CLOSE ACTION
    // ============================================

    /**
     * Handle Close Trade action
     * - SENDS VOLUME TO CLOSE
     * - SENDS closePrice and expectedProfit
     * - SUPPORTS PARTIAL CLOSE
     */
    private void handleCloseTradeAction() {
        // Get volume from spinner
        double volumeToClose = closeVolume;
        // Spinner value wins over closeVolume. Checks run in order: lot bounds, rounding, logging,
        // trade and price checks, then the send; polling is stopped before sending and restarted
        // if the send is refused.
        if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
            volumeToClose = closeVolumeSpinner.getValue();
        }

        // Validate volume
        if (volumeToClose < 0.01) {
            // Rejects anything under the smallest lot; the alert blocks until dismissed and the
            // dialog stays open.
            showError("Minimum close volume is 0.01");
            return;
        }
        // The 0.001 margin lets a value equal to the trade volume pass despite floating error.
        if (volumeToClose > originalVolume + 0.001) {
            showError("Close volume cannot exceed trade volume (" + volumeFormat.format(originalVolume) + ")");
            return;
        }

        // Round to 2 decimal places
        volumeToClose = Math.round(volumeToClose * 100.0) / 100.0;

        // Rounding happens first, so 0.499 on a 0.50-lot trade becomes 0.50 and is treated as a
        // full close.
        boolean isPartialClose = volumeToClose < originalVolume - 0.001;

        // Console trace of the click, written before the null-trade check, so the ticket may print
        // as "null".
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\ud83d\udd34 CLOSE BUTTON CLICKED - " + (isPartialClose ? "PARTIAL CLOSE" : "FULL CLOSE"));
        System.out.println("   Ticket: " + (tradeToClose != null ? tradeToClose.getTicket() : "null"));
        System.out.println("   Volume to close: " + volumeToClose + " / " + originalVolume);
        System.out.println("   Close Price: " + marketClosePrice);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // Validate
        if (tradeToClose == null) {
            // Reached only after logging; with no trade nothing is sent.
            showError("No trade selected");
            return;
        }
        // A zero close price means no quote has been seen yet, so the user is told to wait for the
        // next update.
        if (marketClosePrice <= 0) {
            showError("Invalid close price - waiting for price update");
            return;
        }

        // Stop price updates
        dialogOpen = false;
        // Stopping first freezes marketClosePrice, so the price and profit in the request match
        // what was shown at click time.
        stopPriceUpdates();

        // Send Close Request to Server with volume; keep the dialog open if it was not sent
        if (!sendCloseRequestToBroker(volumeToClose, isPartialClose)) {
            // The flag must be true before restarting, because each timeline tick checks it;
            // stopPriceUpdates has already nulled the old timeline.
            dialogOpen = true;
            startLivePriceUpdates();
            return;
        }

        // Show info for partial close
        if (isPartialClose) {
            // Remaining lots are the plain difference, e.g. 1.00 - 0.30 shows "0.70"; the dialog
            // closes only after this alert is dismissed.
            showInfo("Partial Close", "Partial close: " + volumeFormat.format(volumeToClose) + " lots\n"
                    + "Remaining: " + volumeFormat.format(originalVolume - volumeToClose) + " lots");
        }

        // Close dialog
        closeDialog();
    }

    /**
     * Send SINGLE close request to broker - INCLUDES VOLUME
     * For partial close, sends TRADE_PARTIAL_CLOSE type
     */
    private boolean sendCloseRequestToBroker(double volumeToClose, boolean isPartialClose) {
        // Returns true only when the integration manager accepts the request; every false path has
        // already shown an error alert. A missing account number is looked up once from the bottom
        // tabs controller and kept for later calls.
        try {
            // Get account number
            if (currentAccountNumber == null || currentAccountNumber.isEmpty()) {
                BottomTabsAreaController tabsController = BottomTabsAreaController.getInstance();
                if (tabsController != null) {
                    currentAccountNumber = tabsController.getCurrentAccountNumber();
                }
            }

            if (currentAccountNumber == null || currentAccountNumber.isEmpty()) {
                System.err.println("\u274c No account number");
                showError("No account number - please login first");
                return false;
            }

            // Calculate expected profit based on volumeToClose
            double expectedProfit = calculateExpectedProfit(volumeToClose);

            // Build Close Request - INCLUDES CLOSE VOLUME
            Map<String, Object> closeRequest = new LinkedHashMap<>();

            // Close request type - use TRADE_PARTIAL_CLOSE for partial close
            String closeRequestType = isPartialClose ? "TRADE_PARTIAL_CLOSE" : "TRADE_CLOSE_REQUEST";
            // Partial and full closes share one map layout and differ in this type value and the
            // two flag fields below.
            closeRequest.put("type", closeRequestType);
            closeRequest.put("accountNumber", currentAccountNumber);

            // Trade identifiers
            closeRequest.put("ticket", tradeToClose.getTicket());
            closeRequest.put("symbol", tradeToClose.getSymbol());
            closeRequest.put("tradeType", tradeToClose.getType());

            // VOLUME TO CLOSE - The key field for partial/full close
            closeRequest.put("volume", volumeToClose);           // Main volume field
            // Volume is sent under two keys with the same value, next to the original volume, so a
            // receiver can read either key and compare.
            closeRequest.put("volumeToClose", volumeToClose);    // Explicit field
            closeRequest.put("originalVolume", originalVolume);  // Original trade volume for reference

            // Prices
            closeRequest.put("openPrice", tradeToClose.getOpenPrice());
            // Frozen close price from the last fetch before polling stopped; expectedProfit was
            // computed from the same value.
            closeRequest.put("closePrice", marketClosePrice);
            closeRequest.put("expectedProfit", expectedProfit);

            // SL/TP
            closeRequest.put("sl", tradeToClose.getSl());
            closeRequest.put("tp", tradeToClose.getTp());

            // Flags
            closeRequest.put("isPartialClose", isPartialClose);
            closeRequest.put("reason", isPartialClose ? "Manual Partial Close" : "Manual Close");
            // Milliseconds since the Unix epoch at the moment the map is built.
            closeRequest.put("timestamp", System.currentTimeMillis());

            System.out.println("\ud83d\udce4 Sending " + closeRequestType + ": " + closeRequest);

            // Send via TradingIntegrationManager
            TradingIntegrationManager integrationManager = TradingIntegrationManager.getInstance();

            if (integrationManager == null) {
                showError("Connection manager not available");
                return false;
            }

            if (!integrationManager.isConnected()) {
                showError("The server is disconnected");
                return false;
            }

            // A true result leads to closing the dialog without waiting for any server reply; a
            // false result plays the error sound and keeps the dialog open.
            boolean sent = integrationManager.sendCloseRequest(closeRequest);

            if (sent) {
                System.out.println("\u2705 " + closeRequestType + " sent - waiting for ACK");
                SoundManager.getInstance().playOrderCloseSound();
                return true;
            } else {
                SoundManager.getInstance().playErrorSound();
                showError("Failed to send close request");
                return false;
            }

        } catch (Exception e) {
            // Any exception, such as one from a singleton or the send itself, is reported and
            // treated as not sent.
            System.err.println("\u274c Exception: " + e.getMessage());
            showError("Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Calculate expected profit/loss based on VOLUME TO CLOSE
     */
    private double calculateExpectedProfit(double volumeToClose) {
        // profit = (close - open) x lots x contract size x direction, with direction -1 for
        // non-BUY types. BUY EURUSD from 1.08000 to 1.08500 on 0.50 lots with size 100000 gives
        // 0.005 x 0.5 x 100000 = 250. For symbols containing but not starting with JPY the result
        // is divided by the close price: USDJPY from 150.000 to 150.500 on 1 lot gives 50000 /
        // 150.5 ≈ 332.23. Any exception returns 0.
        try {
            double priceDiff = marketClosePrice - tradeToClose.getOpenPrice();
            int direction = "BUY".equalsIgnoreCase(tradeToClose.getType()) ? 1 : -1;
            String symbol = tradeToClose.getSymbol();

            // Get contract size from cache
            double contractSize = getContractSizeFromCache(symbol);

            // Calculate profit based on volume to close
            double profit = priceDiff * volumeToClose * contractSize * direction;

            // Handle JPY pairs
            String upperSymbol = (symbol != null) ? symbol.toUpperCase() : "";
            if (upperSymbol.contains("JPY") && !upperSymbol.startsWith("JPY")) {
                profit = profit / marketClosePrice;
            }

            return profit;

        } catch (Exception e) {
            System.err.println("\u274c Error calculating profit: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Get contract size from SymbolCache
     */
    private double getContractSizeFromCache(String symbol) {
        // A positive contract size from the symbol cache wins; a missing cache, missing entry,
        // non-positive size or exception falls back to the name-based table.
        try {
            SymbolCache cache = SymbolCache.getInstance();
            if (cache != null) {
                SymbolCache.SymbolSettings settings = cache.getSymbolSettings(symbol);
                if (settings != null && settings.contractSize > 0) {
                    System.out.println("\ud83d\udcca Using contract size from cache: " + symbol + " = " + settings.contractSize);
                    return settings.contractSize;
                }
            }
        } catch (Exception e) {
            System.err.println("\u26a0\ufe0f Could not get contract size from cache: " + e.getMessage());
        }
        return getContractSize(symbol);
    }

    /**
     * Get contract size based on symbol (fallback)
     */
    private double getContractSize(String symbol) {
        // Substring tests run top to bottom and the first match wins, so order matters: XAUUSD
        // returns 100 at the metals rule before the USD rule is reached, and BTCUSD returns 1.
        // Empty or null symbols and anything unmatched get 100000.
        if (symbol == null || symbol.isEmpty()) return 100000;
        String upperSymbol = symbol.toUpperCase();

        if (upperSymbol.contains("XAU") || upperSymbol.contains("GOLD")) return 100;
        if (upperSymbol.contains("XAG") || upperSymbol.contains("SILVER")) return 5000;
        if (upperSymbol.contains("XPT") || upperSymbol.contains("PLATINUM")) return 100;
        if (upperSymbol.contains("XPD") || upperSymbol.contains("PALLADIUM")) return 100;
        if (upperSymbol.contains("BTC") || upperSymbol.contains("BITCOIN")) return 1;
        if (upperSymbol.contains("ETH") || upperSymbol.contains("ETHEREUM")) return 1;
        if (upperSymbol.contains("LTC") || upperSymbol.contains("LITECOIN")) return 1;
        if (upperSymbol.contains("XRP") || upperSymbol.contains("RIPPLE")) return 1;
        if (upperSymbol.contains("BCH")) return 1;
        if (upperSymbol.contains("DOT")) return 1;
        if (upperSymbol.contains("LINK") || upperSymbol.contains("LNK")) return 1;
        if (upperSymbol.contains("ADA") || upperSymbol.contains("CARDANO")) return 1;
        if (upperSymbol.contains("SOL") || upperSymbol.contains("SOLANA")) return 1;
        if (upperSymbol.contains("BNB")) return 1;
        if (upperSymbol.contains("DSH") || upperSymbol.contains("DASH")) return 1;

        // A name of at most 8 characters ending in USD, whose remaining text (all "USD" removed)
        // is 3 to 5 letters and not a listed currency or metal, gets size 1; AAPLUSD qualifies,
        // while EURUSD is excluded and falls through to 100000.
        if (upperSymbol.endsWith("USD") && upperSymbol.length() <= 8) {
            String base = upperSymbol.replace("USD", "");
            if (base.length() >= 3 && base.length() <= 5 &&
                    !base.equals("EUR") && !base.equals("GBP") && !base.equals("JPY") &&
                    !base.equals("AUD") && !base.equals("NZD") && !base.equals("CAD") &&
                    !base.equals("CHF") && !base.equals("XAU") && !base.equals("XAG")) {
                return 1;
            }
        }

        // Index names of the listed forms are all sized 1.
        if (upperSymbol.contains("US30") || upperSymbol.contains("DJ30") || upperSymbol.contains("DOW")) return 1;
        if (upperSymbol.contains("US500") || upperSymbol.contains("SPX") || upperSymbol.contains("SP500")) return 1;
        if (upperSymbol.contains("US100") || upperSymbol.contains("NAS") || upperSymbol.contains("NDX")) return 1;
        if (upperSymbol.contains("DE30") || upperSymbol.contains("DAX") || upperSymbol.contains("GER")) return 1;
        if (upperSymbol.contains("UK100") || upperSymbol.contains("FTSE")) return 1;
        if (upperSymbol.contains("JP225") || upperSymbol.contains("NIKKEI")) return 1;

        // Energy names are sized per barrel or unit bundle here: 1000 for oil names, 10000 for gas
        // names.
        if (upperSymbol.contains("WTI") || upperSymbol.contains("USOIL") || upperSymbol.contains("OIL") || upperSymbol.contains("CL")) return 1000;
        if (upperSymbol.contains("BRENT") || upperSymbol.contains("UKOIL")) return 1000;
        if (upperSymbol.contains("NGAS") || upperSymbol.contains("NATGAS")) return 10000;

        return 100000;
    }

    /**
     * Prefers the stage the caller supplied; otherwise closes whatever window currently holds the
     * button.
     */
    private void closeDialog() {
        if (dialogStage != null) {
            dialogStage.close();
        } else if (closeTradeButton != null && closeTradeButton.getScene() != null) {
            Stage stage = (Stage) closeTradeButton.getScene().getWindow();
            if (stage != null) stage.close();
        }
    }

    /**
     * Modal error alert; showAndWait blocks the caller until the user dismisses it.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Close Order Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * JPY is tested first, so any symbol containing JPY gets 3 digits even if it also names a
     * metal; gold and the two listed coins get 2, everything else 5.
     */
    private int getDigitsForSymbol(String symbol) {
        if (symbol == null) return 5;
        String upperSymbol = symbol.toUpperCase();
        if (upperSymbol.contains("JPY")) return 3;
        if (upperSymbol.contains("XAU") || upperSymbol.contains("GOLD") ||
                upperSymbol.contains("BTC") || upperSymbol.contains("ETH")) return 2;
        return 5;
    }

    /**
     * Can be called repeatedly: it clears the flag, stops the timeline if one exists and drops the
     * reference so a later start builds a new one.
     */
    public void stopPriceUpdates() {
        dialogOpen = false;
        if (priceUpdateTimeline != null) {
            priceUpdateTimeline.stop();
            priceUpdateTimeline = null;
        }
    }

    /**
     * Public hook whose only effect is stopping the price timeline.
     */
    public void cleanup() {
        stopPriceUpdates();
    }

    public Trade getTradeToClose() {
        return tradeToClose;
    }

    /**
     * Last close price seen, frozen once polling stops.
     */
    public double getMarketClosePrice() {
        return marketClosePrice;
    }

    /**
     * Same precedence as the rest of the class: spinner value if present, else the stored
     * closeVolume.
     */
    public double getCloseVolume() {
        if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
            return closeVolumeSpinner.getValue();
        }
        return closeVolume;
    }
}
