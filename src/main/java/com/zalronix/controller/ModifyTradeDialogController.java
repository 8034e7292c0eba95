/*
 * Backs a dialog that edits one trade's partial stop-loss and take-profit levels and trailing-stop
 * settings, and deletes the trade when it is pending. setTrade must run first: it copies the
 * trade's partial targets into two working lists that the tables edit, seeds the spinners, and
 * starts a 250 ms timer that refreshes the current-price label. Apply sends the working lists in a
 * TRADE_MODIFY_REQUEST through the IntegrationClient, which is reached by reflection. The lists
 * are copied back onto the trade only when the server replies with a success acknowledgement, or
 * when a timeout passes with no error reply. While the trailing checkbox is on, a 500 ms timer
 * shifts the stop levels of the trade and of the working list together as the price moves in the
 * trade's favour. closeDialogWindow runs cleanup, which stops both timers and removes the response
 * handler, before it closes the stage.
 */
package com.zalronix.controller;

import com.zalronix.model.PartialTarget;
import com.zalronix.model.Trade;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * ModifyTradeDialogController - edits partial SL/TP on working copies that are applied to the trade
 * only after the server accepts the modification.
 */
public class ModifyTradeDialogController implements Initializable {

    // Summary Section
    @FXML
    private Label symbolLabel;
    @FXML
    private Label ticketLabel;
    @FXML
    private Label typeLabel;
    @FXML
    private Label openPriceLabel;
    @FXML
    private Label originalVolumeLabel;
    @FXML
    private Label currentPriceLabel;

    // Partial Stop Loss Section
    @FXML
    private Spinner<Double> slPriceSpinner;
    @FXML
    private Spinner<Double> slVolumeSpinner;
    @FXML
    private Button addSLButton;
    @FXML
    private Button editSLButton;
    @FXML
    private Button removeSLButton;
    @FXML
    private TableView<PartialTarget> slTableView;
    @FXML
    private TableColumn<PartialTarget, Double> slPriceColumn;
    @FXML
    private TableColumn<PartialTarget, Double> slVolumeColumn;
    @FXML
    private TableColumn<PartialTarget, Double> slDistanceColumn;
    @FXML
    private Label slTotalVolumeLabel;

    // Trailing Stop Section
    @FXML
    private CheckBox trailingStopCheckBox;
    @FXML
    private Spinner<Double> trailingDistanceSpinner;
    @FXML
    private Spinner<Double> trailingStepSpinner;
    @FXML
    private Label trailingStatusLabel;

    // Partial Take Profit Section
    @FXML
    private Spinner<Double> tpPriceSpinner;
    @FXML
    private Spinner<Double> tpVolumeSpinner;
    @FXML
    private Button addTPButton;
    @FXML
    private Button editTPButton;
    @FXML
    private Button removeTPButton;
    @FXML
    private TableView<PartialTarget> tpTableView;
    @FXML
    private TableColumn<PartialTarget, Double> tpPriceColumn;
    @FXML
    private TableColumn<PartialTarget, Double> tpVolumeColumn;
    @FXML
    private TableColumn<PartialTarget, Double> tpDistanceColumn;
    @FXML
    private Label tpTotalVolumeLabel;

    /**
     * Shown only for pending trades, through updateDeleteButtonVisibility.
     */
    @FXML
    private Button deleteOrderButton;

    // Buttons
    @FXML
    private Button applyButton;
    @FXML
    private Button cancelButton;

    // State Management
    private Trade currentTrade;
    /**
     * Becomes true only when the working copies are written to the trade, after a success reply or
     * after a timeout with no error; both accessors and cleanup read it.
     */
    private boolean changesApplied = false;
    private Stage dialogStage;

    // Trailing Stop monitoring
    private Timer trailingTimer;
    private double lastTrailingPrice = 0.0;
    /**
     * High-water mark for BUY trailing, seeded with the open price in setTrade.
     */
    private double highestPriceForBuy = 0.0;
    /**
     * Low-water mark for SELL trailing; it starts at MAX_VALUE so it sits above any price until
     * setTrade seeds it with the open price.
     */
    private double lowestPriceForSell = Double.MAX_VALUE;
    /**
     * Set once profit from the open price first reaches the trailing distance; after that, ticks
     * only need to beat the water mark by the step.
     */
    private boolean trailingActivated = false;

    // Live Price Updates
    private Timer livePriceTimer;
    private double lastBid = 0.0;
    private double lastAsk = 0.0;
    /**
     * Source of live quotes and symbol digits; null when the lookup in initialize failed.
     */
    private MarketWatchAreaController marketWatchController;

    /**
     * Held in fields so setTrade can remove the exact listener instances it added earlier.
     */
    private final ListChangeListener<PartialTarget> slVolumeUpdater = c -> updateTotalSLVolumeLabel();
    private final ListChangeListener<PartialTarget> tpVolumeUpdater = c -> updateTotalTPVolumeLabel();

    /**
     * The lists the volume listeners were last attached to, or null when none are attached.
     */
    private ObservableList<PartialTarget> previousSLList = null;
    private ObservableList<PartialTarget> previousTPList = null;

    // WORKING LISTS - Temp copies that will be validated by server
    private final ObservableList<PartialTarget> workingSLList = FXCollections.observableArrayList();
    /**
     * Both working lists are final, so each keeps one identity for the whole dialog. setTrade
     * refills them with copies, and only they are edited and sent. They reach the trade only in
     * applyWorkingCopiesToOriginalTrade or through trailing moves.
     */
    private final ObservableList<PartialTarget> workingTPList = FXCollections.observableArrayList();

    // Server response handling
    private Consumer<String> serverResponseHandler;
    /**
     * Volatile because the response handler may write these on another thread while the JavaFX
     * thread reads them in the timeout tasks.
     */
    private volatile boolean serverErrorReceived = false;
    private volatile boolean waitingForServerResponse = false;

    /**
     * Runs once the FXML fields are injected. It wires the table columns, button bindings,
     * selection and checkbox listeners, and looks up the market-watch controller. No trade exists
     * yet, so anything trade-specific waits for setTrade.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Spinners get their value factories first, because the selection listeners and setTrade
        // set values through getValueFactory.
        initializeSpinners();

        // Setup SL Table columns
        slPriceColumn.setCellValueFactory(cellData -> cellData.getValue().priceLevelProperty().asObject());
        slVolumeColumn.setCellValueFactory(cellData -> cellData.getValue().volumeToCloseProperty().asObject());
        // The distance columns may be absent from the FXML, hence the null checks. Each builds a
        // fresh property holding the pip gap from the open price, rather than binding to the row's
        // price.
        if (slDistanceColumn != null) {
            slDistanceColumn.setCellValueFactory(cellData -> {
                // Before setTrade there is no open price, so every row shows 0.0.
                if (currentTrade == null) {
                    return new SimpleDoubleProperty(0.0).asObject();
                }
                double slPrice = cellData.getValue().getPriceLevel();
                double openPrice = currentTrade.getOpenPrice();
                double pipSize = getPipSize(currentTrade.getSymbol());
                // Example with a five-digit symbol: pip size 0.0001, stop at 1.09500 and open at
                // 1.10000 give 0.005 / 0.0001 = 50 pips. Multiplying by 10, rounding and dividing
                // by 10 keeps one decimal, so 12.34 pips shows as 12.3.
                double distance = Math.abs(slPrice - openPrice) / pipSize;
                return new SimpleDoubleProperty(Math.round(distance * 10.0) / 10.0).asObject();
            });
        }

        // Setup TP Table columns
        tpPriceColumn.setCellValueFactory(cellData -> cellData.getValue().priceLevelProperty().asObject());
        tpVolumeColumn.setCellValueFactory(cellData -> cellData.getValue().volumeToCloseProperty().asObject());
        if (tpDistanceColumn != null) {
            // Same calculation as the stop-loss distance; the absolute value makes the distance
            // positive on either side of the open price.
            tpDistanceColumn.setCellValueFactory(cellData -> {
                if (currentTrade == null) {
                    return new SimpleDoubleProperty(0.0).asObject();
                }
                double tpPrice = cellData.getValue().getPriceLevel();
                double openPrice = currentTrade.getOpenPrice();
                double pipSize = getPipSize(currentTrade.getSymbol());
                double distance = Math.abs(tpPrice - openPrice) / pipSize;
                return new SimpleDoubleProperty(Math.round(distance * 10.0) / 10.0).asObject();
            });
        }

        // Edit and Remove stay disabled while their table has no selected row, so the handlers
        // normally find a selection.
        editSLButton.disableProperty().bind(slTableView.getSelectionModel().selectedItemProperty().isNull());
        removeSLButton.disableProperty().bind(slTableView.getSelectionModel().selectedItemProperty().isNull());
        editTPButton.disableProperty().bind(tpTableView.getSelectionModel().selectedItemProperty().isNull());
        removeTPButton.disableProperty().bind(tpTableView.getSelectionModel().selectedItemProperty().isNull());

        // Selecting a row copies its price and volume into the input spinners, ready for a tweaked
        // Add. The editor text is written as well, so the field shows the row's values at the
        // symbol's precision straight away.
        slTableView.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> {
                    if (newSelection != null) {
                        System.out.println("📋 SL Selected: Price=" + newSelection.getPriceLevel()
                                + ", Volume=" + newSelection.getVolumeToClose());
                        slPriceSpinner.getValueFactory().setValue(newSelection.getPriceLevel());
                        slVolumeSpinner.getValueFactory().setValue(newSelection.getVolumeToClose());
                        String symbol = currentTrade != null ? currentTrade.getSymbol() : null;
                        slPriceSpinner.getEditor().setText(formatPrice(newSelection.getPriceLevel(), symbol));
                        slVolumeSpinner.getEditor().setText(String.format("%.2f", newSelection.getVolumeToClose()));
                    }
                });

        tpTableView.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> {
                    if (newSelection != null) {
                        System.out.println("📋 TP Selected: Price=" + newSelection.getPriceLevel()
                                + ", Volume=" + newSelection.getVolumeToClose());
                        tpPriceSpinner.getValueFactory().setValue(newSelection.getPriceLevel());
                        tpVolumeSpinner.getValueFactory().setValue(newSelection.getVolumeToClose());
                        String symbol = currentTrade != null ? currentTrade.getSymbol() : null;
                        tpPriceSpinner.getEditor().setText(formatPrice(newSelection.getPriceLevel(), symbol));
                        tpVolumeSpinner.getEditor().setText(String.format("%.2f", newSelection.getVolumeToClose()));
                    }
                });

        // Toggling the checkbox enables the two trailing spinners and starts or stops the trailing
        // timer. A setSelected call from code also runs this listener when the value changes, and
        // setTrade and startTrailingStop rely on that.
        if (trailingStopCheckBox != null) {
            trailingStopCheckBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                if (trailingDistanceSpinner != null) {
                    trailingDistanceSpinner.setDisable(!isSelected);
                }
                if (trailingStepSpinner != null) {
                    trailingStepSpinner.setDisable(!isSelected);
                }
                if (isSelected) {
                    startTrailingStop();
                } else {
                    stopTrailingStop();
                }
            });
        }

        // If getInstance throws, the controller stays null. Price lookups then fall back to the
        // trade's stored price, and digit lookups use the symbol-name rules in getSymbolDigits.
        try {
            marketWatchController = MarketWatchAreaController.getInstance();
        } catch (Exception e) {
            System.err.println("Could not get MarketWatchAreaController: " + e.getMessage());
        }

        styleAddButtons();
    }

    /**
     * Gives both Add buttons an outlined look and swaps the fill and text colour on hover. The
     * exit handler restores the exact starting style, so an edit to one style string must be
     * mirrored in the others.
     */
    private void styleAddButtons() {
        if (addSLButton != null) {
            addSLButton.setStyle(
                    "-fx-background-color: #f8f8f8; -fx-border-color: #dc3545; -fx-border-width: 1px; "
                    + "-fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: #dc3545; "
                    + "-fx-font-weight: bold; -fx-cursor: hand;");
            addSLButton.setOnMouseEntered(e -> addSLButton.setStyle(
                    "-fx-background-color: #dc3545; -fx-border-color: #dc3545; -fx-border-width: 1px; "
                    + "-fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: white; "
                    + "-fx-font-weight: bold; -fx-cursor: hand;"));
            addSLButton.setOnMouseExited(e -> addSLButton.setStyle(
                    "-fx-background-color: #f8f8f8; -fx-border-color: #dc3545; -fx-border-width: 1px; "
                    + "-fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: #dc3545; "
                    + "-fx-font-weight: bold; -fx-cursor: hand;"));
        }

        if (addTPButton != null) {
            addTPButton.setStyle(
                    "-fx-background-color: #f8f8f8; -fx-border-color: #28a745; -fx-border-width: 1px; "
                    + "-fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: #28a745; "
                    + "-fx-font-weight: bold; -fx-cursor: hand;");
            addTPButton.setOnMouseEntered(e -> addTPButton.setStyle(
                    "-fx-background-color: #28a745; -fx-border-color: #28a745; -fx-border-width: 1px; "
                    + "-fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: white; "
                    + "-fx-font-weight: bold; -fx-cursor: hand;"));
            addTPButton.setOnMouseExited(e -> addTPButton.setStyle(
                    "-fx-background-color: #f8f8f8; -fx-border-color: #28a745; -fx-border-width: 1px; "
                    + "-fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: #28a745; "
                    + "-fx-font-weight: bold; -fx-cursor: hand;"));
        }
    }

    /**
     * Cancels any running price timer before creating a new one, so repeated setTrade calls leave
     * only one. The Timer thread is a daemon, and each tick passes the work to Platform.runLater
     * because live nodes may only be changed on the JavaFX thread. The first tick fires at once,
     * then one every 250 ms.
     */
    private void startLivePriceUpdates() {
        stopLivePriceUpdates();
        livePriceTimer = new Timer("LivePriceUpdater", true);
        livePriceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> updateCurrentPriceLive());
            }
        }, 0, 250);
        System.out.println("✅ Live price updates started for Modify dialog");
    }

    /**
     * cancel stops future ticks, and clearing the field marks that no timer is running.
     */
    private void stopLivePriceUpdates() {
        if (livePriceTimer != null) {
            livePriceTimer.cancel();
            livePriceTimer = null;
        }
    }

    /**
     * Skips the tick when the label, trade or price source is missing. A BUY shows the first price
     * element and every other type shows the second. A price of 0 or below counts as no quote and
     * leaves the label unchanged, and any exception is swallowed, so the label keeps its last
     * value.
     */
    private void updateCurrentPriceLive() {
        if (currentPriceLabel == null || currentTrade == null || marketWatchController == null) {
            return;
        }
        try {
            double[] prices = marketWatchController.getPricesForSymbol(currentTrade.getSymbol());
            if (prices == null || prices.length < 2) return;
            double bid = prices[0];
            double ask = prices[1];
            double price = "BUY".equalsIgnoreCase(currentTrade.getType()) ? bid : ask;
            if (price <= 0) return;
            String symbol = currentTrade.getSymbol();
            String formattedPrice = formatPrice(price, symbol);
            String color;
            // The colour follows whether the quote favours the trade. For a BUY, a price above
            // open gets the first colour, below open the second, and equal the third. For a SELL
            // the first two swap, so a SELL opened at 1.10000 and priced at 1.09900 gets the first
            // colour.
            if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
                if (price > currentTrade.getOpenPrice()) color = "#28a745";
                else if (price < currentTrade.getOpenPrice()) color = "#dc3545";
                else color = "#17a2b8";
            } else {
                if (price < currentTrade.getOpenPrice()) color = "#28a745";
                else if (price > currentTrade.getOpenPrice()) color = "#dc3545";
                else color = "#17a2b8";
            }
            currentPriceLabel.setText(formattedPrice);
            currentPriceLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold;");
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Formats with the symbol's digit count. For example, 1.234567 for a symbol containing JPY (3
     * digits when the market watch gives no value) becomes "1.235".
     */
    private String formatPrice(double price, String symbol) {
        int digits = getSymbolDigits(symbol);
        return String.format("%." + digits + "f", price);
    }

    /**
     * Price spinners accept 0 to 999999.99999 in steps of 0.00001, and volume spinners 0.01 to 100
     * in steps of 0.01. setTrade later changes the price step to match the symbol's digits. All
     * four spinners are editable, so typed text goes through configureSpinnerEditor.
     */
    private void initializeSpinners() {
        SpinnerValueFactory.DoubleSpinnerValueFactory slPriceFactory
                = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.99999, 0.0, 0.00001);
        slPriceSpinner.setValueFactory(slPriceFactory);
        slPriceSpinner.setEditable(true);
        configureSpinnerEditor(slPriceSpinner, 5);

        SpinnerValueFactory.DoubleSpinnerValueFactory slVolumeFactory
                = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 100.0, 0.01, 0.01);
        slVolumeSpinner.setValueFactory(slVolumeFactory);
        slVolumeSpinner.setEditable(true);
        configureSpinnerEditor(slVolumeSpinner, 2);

        SpinnerValueFactory.DoubleSpinnerValueFactory tpPriceFactory
                = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.99999, 0.0, 0.00001);
        tpPriceSpinner.setValueFactory(tpPriceFactory);
        tpPriceSpinner.setEditable(true);
        configureSpinnerEditor(tpPriceSpinner, 5);

        SpinnerValueFactory.DoubleSpinnerValueFactory tpVolumeFactory
                = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 100.0, 0.01, 0.01);
        tpVolumeSpinner.setValueFactory(tpVolumeFactory);
        tpVolumeSpinner.setEditable(true);
        configureSpinnerEditor(tpVolumeSpinner, 2);

        // The trailing spinners start at a distance of 10 pips and a step of 1 pip, with minimums
        // of 1 and 0.1. They stay disabled until the checkbox listener enables them.
        if (trailingDistanceSpinner != null) {
            SpinnerValueFactory.DoubleSpinnerValueFactory distanceFactory
                    = new SpinnerValueFactory.DoubleSpinnerValueFactory(1.0, 1000.0, 10.0, 1.0);
            trailingDistanceSpinner.setValueFactory(distanceFactory);
            trailingDistanceSpinner.setEditable(true);
            trailingDistanceSpinner.setDisable(true);
        }
        if (trailingStepSpinner != null) {
            SpinnerValueFactory.DoubleSpinnerValueFactory stepFactory
                    = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, 100.0, 1.0, 0.1);
            trailingStepSpinner.setValueFactory(stepFactory);
            trailingStepSpinner.setEditable(true);
            trailingStepSpinner.setDisable(true);
        }
    }

    /**
     * When the editor loses focus, the typed text is parsed into the value. Text that does not
     * parse is replaced by the current value formatted to decimalPlaces, so "abc" in a volume
     * spinner holding 0.5 is reset to "0.50".
     */
    private void configureSpinnerEditor(Spinner<Double> spinner, int decimalPlaces) {
        spinner.getEditor().focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
            if (!isNowFocused) {
                try {
                    double value = Double.parseDouble(spinner.getEditor().getText());
                    spinner.getValueFactory().setValue(value);
                } catch (NumberFormatException e) {
                    spinner.getEditor().setText(String.format("%." + decimalPlaces + "f", spinner.getValue()));
                }
            }
        });
        // toString formats with the given decimals and shows "0" for a null value; fromString
        // falls back to the current value on bad input. Installing a new converter is how
        // updateSpinnerSteps changes the displayed precision for each symbol.
        spinner.getValueFactory().setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                if (value == null) return "0";
                return String.format("%." + decimalPlaces + "f", value);
            }

            @Override
            public Double fromString(String string) {
                try {
                    return Double.parseDouble(string);
                } catch (NumberFormatException e) {
                    return spinner.getValue();
                }
            }
        });
    }

    private void commitSpinnerValues() {
        commitSpinnerValue(slPriceSpinner);
        commitSpinnerValue(slVolumeSpinner);
        commitSpinnerValue(tpPriceSpinner);
        commitSpinnerValue(tpVolumeSpinner);
    }

    /**
     * Parses the editor text and accepts a comma as the decimal point, so "1,2345" becomes 1.2345.
     * Empty or unparsable text leaves the value unchanged.
     */
    private void commitSpinnerValue(Spinner<Double> spinner) {
        if (spinner == null || spinner.getValueFactory() == null) return;
        try {
            String text = spinner.getEditor().getText();
            if (text != null && !text.isEmpty()) {
                double value = Double.parseDouble(text.replace(",", "."));
                spinner.getValueFactory().setValue(value);
            }
        } catch (NumberFormatException e) {
            // Ignore
        }
    }

    /**
     * Loads a trade into the dialog; the handlers do nothing useful until it runs. It stops the
     * previous trade's timers, fills the labels and spinners, copies the partial targets into the
     * working lists, restores the trailing settings and starts live price updates. Passing null
     * shows N/A and empty tables and starts no timer.
     */
    public void setTrade(Trade trade) {
        this.currentTrade = trade;
        // Read before stopTrailingStop, which clears the trade's trailing flag; without this copy,
        // a trade saved with trailing on would load with it off.
        boolean savedTrailingEnabled = trade != null && trade.isTrailingStopEnabled();

        stopTrailingStop();
        stopLivePriceUpdates();
        lastBid = 0;
        lastAsk = 0;

        // The working lists are the same instances on every call, so the volume listeners are
        // removed before being added again below. Otherwise each setTrade would add one more
        // listener, and every change would update the labels several times.
        if (previousSLList != null) {
            previousSLList.removeListener(slVolumeUpdater);
        }
        if (previousTPList != null) {
            previousTPList.removeListener(tpVolumeUpdater);
        }

        if (trade != null) {
            symbolLabel.setText(trade.getSymbol());
            ticketLabel.setText(trade.getTicket());
            typeLabel.setText(trade.getType());
            openPriceLabel.setText(String.format("%.5f", trade.getOpenPrice()));
            originalVolumeLabel.setText(String.format("%.2f", trade.getVolume()));

            // Both calls come after currentTrade is set because both read its symbol.
            updateCurrentPrice();
            updateSpinnerSteps(trade.getSymbol());

            // Volume spinners default to the full trade volume.
            slVolumeSpinner.getValueFactory().setValue(trade.getVolume());
            tpVolumeSpinner.getValueFactory().setValue(trade.getVolume());

            // The price spinners start at the current quote, or at the open price when no positive
            // quote is available.
            double currentPrice = getCurrentMarketPrice();
            if (currentPrice > 0) {
                slPriceSpinner.getValueFactory().setValue(currentPrice);
                tpPriceSpinner.getValueFactory().setValue(currentPrice);
            } else {
                slPriceSpinner.getValueFactory().setValue(trade.getOpenPrice());
                tpPriceSpinner.getValueFactory().setValue(trade.getOpenPrice());
            }

            // Seeds the high-water mark for a BUY, or the low-water mark for any other type, with
            // the open price, so trailing measures movement from the entry.
            if ("BUY".equalsIgnoreCase(trade.getType())) {
                highestPriceForBuy = trade.getOpenPrice();
            } else {
                lowestPriceForSell = trade.getOpenPrice();
            }

            // ✅ WORKING COPY PATTERN: Clear and copy to working lists
            workingSLList.clear();
            // Each target is copied into a new PartialTarget, so table adds, edits and removes
            // touch only the working list and leave the trade's own lists as they were.
            if (trade.getPartialStopLosses() != null) {
                for (PartialTarget sl : trade.getPartialStopLosses()) {
                    workingSLList.add(new PartialTarget(sl.getPriceLevel(), sl.getVolumeToClose()));
                }
            }

            workingTPList.clear();
            if (trade.getPartialTakeProfits() != null) {
                for (PartialTarget tp : trade.getPartialTakeProfits()) {
                    workingTPList.add(new PartialTarget(tp.getPriceLevel(), tp.getVolumeToClose()));
                }
            }

            // Assign working lists to TableViews
            slTableView.setItems(workingSLList);
            // The listener is attached after the list is filled; the explicit label updates below
            // set the initial totals.
            workingSLList.addListener(slVolumeUpdater);
            previousSLList = workingSLList;

            tpTableView.setItems(workingTPList);
            workingTPList.addListener(tpVolumeUpdater);
            previousTPList = workingTPList;

            System.out.println("📋 Loaded trade with WORKING COPY pattern:");
            System.out.println("   Original SLs: " + (trade.getPartialStopLosses() != null ? trade.getPartialStopLosses().size() : 0));
            System.out.println("   Working SLs: " + workingSLList.size());
            System.out.println("   Original TPs: " + (trade.getPartialTakeProfits() != null ? trade.getPartialTakeProfits().size() : 0));
            System.out.println("   Working TPs: " + workingTPList.size());

            if (savedTrailingEnabled) {
                System.out.println("📋 Loading Trailing Stop settings:");
                System.out.println("   Enabled: " + savedTrailingEnabled);
                System.out.println("   Distance: " + trade.getTrailingDistance() + " pips");
                System.out.println("   Step: " + trade.getTrailingStep() + " pips");
                // The distance and step are loaded into the spinners first. Selecting the
                // checkbox afterwards runs its listener, which calls startTrailingStop with
                // those spinner values.
                if (trailingDistanceSpinner != null) {
                    trailingDistanceSpinner.getValueFactory().setValue(trade.getTrailingDistance());
                }
                if (trailingStepSpinner != null) {
                    trailingStepSpinner.getValueFactory().setValue(trade.getTrailingStep());
                }
                if (trailingStopCheckBox != null) {
                    trailingStopCheckBox.setSelected(true);
                }
            } else {
                // With trailing off, the spinners go back to 10 and 1. Unchecking runs
                // stopTrailingStop only if the box was checked before.
                System.out.println("📋 Trailing Stop is DISABLED for this trade");
                if (trailingStopCheckBox != null) {
                    trailingStopCheckBox.setSelected(false);
                }
                if (trailingDistanceSpinner != null) {
                    trailingDistanceSpinner.getValueFactory().setValue(10.0);
                }
                if (trailingStepSpinner != null) {
                    trailingStepSpinner.getValueFactory().setValue(1.0);
                }
            }

            updateTotalSLVolumeLabel();
            updateTotalTPVolumeLabel();

            // Live updates start last, once the trade, labels and spinners are in place.
            startLivePriceUpdates();

        } else {
            // With no trade, fresh empty lists are shown and the previous-list references are
            // cleared, so the next setTrade has no listener to remove.
            symbolLabel.setText("N/A");
            ticketLabel.setText("N/A");
            typeLabel.setText("N/A");
            openPriceLabel.setText("N/A");
            originalVolumeLabel.setText("N/A");
            if (currentPriceLabel != null) currentPriceLabel.setText("N/A");
            slTableView.setItems(FXCollections.observableArrayList());
            tpTableView.setItems(FXCollections.observableArrayList());
            previousSLList = null;
            previousTPList = null;
            updateTotalSLVolumeLabel();
            updateTotalTPVolumeLabel();
        }
    }

    /**
     * Sets the price spinners' arrow step to one unit of the last displayed digit, then reformats
     * their current text to that many decimals. For example, 3 digits give 0.001 and 5 digits give
     * 0.00001. The volume spinners keep their 0.01 step.
     */
    private void updateSpinnerSteps(String symbol) {
        if (symbol == null) return;
        int digits = getSymbolDigits(symbol);
        double step = Math.pow(10, -digits);

        if (slPriceSpinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
            SpinnerValueFactory.DoubleSpinnerValueFactory factory
                    = (SpinnerValueFactory.DoubleSpinnerValueFactory) slPriceSpinner.getValueFactory();
            factory.setAmountToStepBy(step);
        }
        configureSpinnerEditor(slPriceSpinner, digits);

        if (tpPriceSpinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
            SpinnerValueFactory.DoubleSpinnerValueFactory factory
                    = (SpinnerValueFactory.DoubleSpinnerValueFactory) tpPriceSpinner.getValueFactory();
            factory.setAmountToStepBy(step);
        }
        configureSpinnerEditor(tpPriceSpinner, digits);

        if (slPriceSpinner.getValue() != null) {
            slPriceSpinner.getEditor().setText(String.format("%." + digits + "f", slPriceSpinner.getValue()));
        }
        if (tpPriceSpinner.getValue() != null) {
            tpPriceSpinner.getEditor().setText(String.format("%." + digits + "f", tpPriceSpinner.getValue()));
        }
    }

    /**
     * Calls getDigitsForSymbol on the market-watch controller by reflection and uses the result
     * when it is a positive Integer. If the method is missing, throws or returns anything else,
     * the symbol-name rules below decide.
     */
    private int getSymbolDigits(String symbol) {
        if (marketWatchController != null) {
            try {
                java.lang.reflect.Method method = marketWatchController.getClass().getMethod("getDigitsForSymbol", String.class);
                Object result = method.invoke(marketWatchController, symbol);
                if (result instanceof Integer && (Integer) result > 0) {
                    return (Integer) result;
                }
            } catch (Exception e) {
                // Fall through to default logic
            }
        }

        // A null symbol gets 5 digits, and so does any symbol no rule below matches.
        if (symbol == null) return 5;
        String sym = symbol.toUpperCase();

        // Matching is on the upper-cased symbol and the first rule that hits wins, so "XAUJPY"
        // gets 2 from this rule before the JPY rule could give 3.
        if (sym.contains("XAU") || sym.equals("GOLD")) return 2;
        if (sym.contains("XAG") || sym.equals("SILVER")) return 3;
        if (sym.contains("JPY")) return 3;

        if (sym.contains("BTC") || sym.contains("ETH")) {
            return 2;
        }

        if (sym.contains("DJ30") || sym.contains("SP500") || sym.contains("DAX")
                || sym.contains("NKD") || sym.contains("NAS") || sym.contains("SPX")
                || sym.contains("US30")) {
            return 2;
        }

        if (sym.contains("OIL") || sym.contains("WTI") || sym.contains("BRENT")) {
            return 2;
        }

        return 5;
    }

    /**
     * Checks the inputs, marks the trade as trailing with them, and starts a 500 ms timer that
     * runs processTrailingStop on the JavaFX thread. The distance and step are captured as finals,
     * so later spinner changes take effect only when the checkbox is toggled again.
     * trailingActivated is reset, so a new run waits again for the full distance in profit.
     */
    private void startTrailingStop() {
        if (currentTrade == null) return;
        double trailingDistance = trailingDistanceSpinner.getValue();
        double trailingStep = trailingStepSpinner.getValue();
        if (trailingDistance <= 0) {
            showAlert(Alert.AlertType.ERROR, "Invalid Input", "Trailing distance must be greater than 0.");
            // Unchecking the box here re-enters the checkbox listener, which runs
            // stopTrailingStop.
            trailingStopCheckBox.setSelected(false);
            return;
        }
        // A step of 0 or below falls back to 1 pip.
        if (trailingStep <= 0) {
            trailingStep = 1.0;
        }

        // Checks the trade's own stop-loss list, not the working list, so a stop added in the
        // dialog but not yet applied does not count.
        if (currentTrade.getPartialStopLosses() == null || currentTrade.getPartialStopLosses().isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Stop Losses", "Please add at least one Stop Loss before enabling Trailing Stop.");
            trailingStopCheckBox.setSelected(false);
            return;
        }

        // These setters change the trade at once, before any Apply.
        currentTrade.setTrailingStopEnabled(true);
        currentTrade.setTrailingDistance(trailingDistance);
        currentTrade.setTrailingStep(trailingStep);
        trailingActivated = false;

        final double finalTrailingDistance = trailingDistance;
        final double finalTrailingStep = trailingStep;
        trailingTimer = new Timer("TrailingStopMonitor", true);
        trailingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> processTrailingStop(finalTrailingDistance, finalTrailingStep));
            }
        }, 0, 500);

        updateTrailingStatus("⏳ Monitoring...");
        System.out.println("✅ Trailing Stop started: " + trailingDistance + " pips, step: " + trailingStep);
    }

    /**
     * Cancels the timer and clears the trade's trailing flag and the status text; it does not
     * uncheck the box. cleanup restores the flag afterwards when it must stay on.
     */
    private void stopTrailingStop() {
        if (trailingTimer != null) {
            trailingTimer.cancel();
            trailingTimer = null;
        }
        if (currentTrade != null) {
            currentTrade.setTrailingStopEnabled(false);
        }
        trailingActivated = false;
        updateTrailingStatus("");
        System.out.println("⏹️ Trailing Stop stopped");
    }

    private void processTrailingStop(double trailingDistance, double trailingStep) {
        // This reads the trade's own stop-loss list. Levels it moves change the trade straight
        // away, and the working list is shifted by the same amount so Apply keeps them.
        if (currentTrade == null || currentTrade.getPartialStopLosses() == null
                || currentTrade.getPartialStopLosses().isEmpty()) return;
        // A tick without a positive quote does nothing. This writes the price label with five
        // decimals, the same label the live updater formats by symbol digits.
        double currentPrice = getCurrentMarketPrice();
        if (currentPrice <= 0) return;

        if (currentPriceLabel != null) {
            currentPriceLabel.setText(String.format("%.5f", currentPrice));
        }

        double pipSize = getPipSize(currentTrade.getSymbol());
        String tradeType = currentTrade.getType();
        // The stop nearest the market is the reference. All stops are then shifted by the same
        // amount, so their spacing is kept.
        PartialTarget closestSL = getClosestStopLoss();
        if (closestSL == null) return;
        double currentSLPrice = closestSL.getPriceLevel();

        // Worked BUY example, five-digit symbol (pip 0.0001), open 1.10000, distance 20, step 1,
        // nearest stop 1.09500. At a price of 1.10250 the rise over the mark is 25 pips, which
        // meets the step, and profit from open is 25 pips, which meets the distance, so trailing
        // activates. newSL = 1.10250 − 0.0020 = 1.10050, so every stop moves up by 0.00550 and the
        // mark becomes 1.10250.
        if ("BUY".equalsIgnoreCase(tradeType)) {
            if (currentPrice > highestPriceForBuy) {
                double profitPips = (currentPrice - highestPriceForBuy) / pipSize;
                if (profitPips >= trailingStep) {
                    double profitFromOpen = (currentPrice - currentTrade.getOpenPrice()) / pipSize;
                    if (profitFromOpen >= trailingDistance || trailingActivated) {
                        trailingActivated = true;
                        double newSL = currentPrice - (trailingDistance * pipSize);
                        // Stops only move in the trade's favour: a new level at or below the
                        // nearest stop leaves them where they are, though the mark still advances.
                        if (newSL > currentSLPrice) {
                            double slMovement = newSL - currentSLPrice;
                            moveAllStopLosses(slMovement);
                            updateTrailingStatus(String.format("✅ Trailing active (+%.1f pips)", profitPips));
                            System.out.println("📈 Trailing SL moved up by " + (slMovement / pipSize) + " pips");
                        }
                        // The mark advances only after both the step check and the activation
                        // check pass, so until activation the rise is measured from the open
                        // price.
                        highestPriceForBuy = currentPrice;
                    }
                }
            }
        } else if ("SELL".equalsIgnoreCase(tradeType)) {
            // Mirror of the BUY branch for SELL: it tracks the low-water mark, measures profit
            // downward, places newSL above the price, and moves the stops by a negative amount.
            // Types other than BUY and SELL are ignored.
            if (currentPrice < lowestPriceForSell) {
                double profitPips = (lowestPriceForSell - currentPrice) / pipSize;
                if (profitPips >= trailingStep) {
                    double profitFromOpen = (currentTrade.getOpenPrice() - currentPrice) / pipSize;
                    if (profitFromOpen >= trailingDistance || trailingActivated) {
                        trailingActivated = true;
                        double newSL = currentPrice + (trailingDistance * pipSize);
                        if (newSL < currentSLPrice) {
                            double slMovement = newSL - currentSLPrice;
                            moveAllStopLosses(slMovement);
                            updateTrailingStatus(String.format("✅ Trailing active (+%.1f pips)", profitPips));
                            System.out.println("📉 Trailing SL moved down by " + Math.abs(slMovement / pipSize) + " pips");
                        }
                        lowestPriceForSell = currentPrice;
                    }
                }
            }
        }
    }

    /**
     * Returns null when the trade has no stops. Otherwise it returns the highest stop for a BUY
     * and the lowest for any other type.
     */
    private PartialTarget getClosestStopLoss() {
        if (currentTrade == null || currentTrade.getPartialStopLosses() == null
                || currentTrade.getPartialStopLosses().isEmpty()) return null;
        ObservableList<PartialTarget> sls = currentTrade.getPartialStopLosses();
        if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
            return sls.stream().max(Comparator.comparingDouble(PartialTarget::getPriceLevel)).orElse(null);
        } else {
            return sls.stream().min(Comparator.comparingDouble(PartialTarget::getPriceLevel)).orElse(null);
        }
    }

    /**
     * Adds the same signed offset, negative for a SELL, to every stop in both lists. refresh is
     * needed so the distance column recomputes, because its values are built once per cell and are
     * not bound to the price.
     */
    private void moveAllStopLosses(double movement) {
        if (currentTrade == null || currentTrade.getPartialStopLosses() == null) return;
        for (PartialTarget sl : currentTrade.getPartialStopLosses()) {
            sl.setPriceLevel(sl.getPriceLevel() + movement);
        }
        for (PartialTarget sl : workingSLList) {
            sl.setPriceLevel(sl.getPriceLevel() + movement);
        }
        slTableView.refresh();
        System.out.println("🔄 All Stop Losses moved by " + String.format("%.5f", movement));
    }

    private void updateTrailingStatus(String status) {
        if (trailingStatusLabel != null) {
            trailingStatusLabel.setText(status);
        }
    }

    /**
     * Returns the first price element for a BUY and the second otherwise. Without a usable array
     * it falls back to the trade's stored current price, and a missing trade or any exception
     * gives 0. Callers treat 0 or below as no quote.
     */
    private double getCurrentMarketPrice() {
        try {
            if (marketWatchController != null && currentTrade != null) {
                double[] prices = marketWatchController.getPricesForSymbol(currentTrade.getSymbol());
                if (prices != null && prices.length >= 2) {
                    return "BUY".equalsIgnoreCase(currentTrade.getType()) ? prices[0] : prices[1];
                }
            }
            if (currentTrade != null) {
                return currentTrade.getCurrentPrice();
            }
        } catch (Exception e) {
            // Ignore
        }
        return 0;
    }

    /**
     * Writes the price with five decimals, or N/A. setTrade calls it once before the live timer
     * takes over.
     */
    private void updateCurrentPrice() {
        if (currentPriceLabel != null && currentTrade != null) {
            double price = getCurrentMarketPrice();
            if (price > 0) {
                currentPriceLabel.setText(String.format("%.5f", price));
            } else {
                currentPriceLabel.setText("N/A");
            }
        }
    }

    /**
     * Pip size comes from the digit count: 5 digits give 0.0001 and 3 give 0.01, one place wider
     * than the last digit. Any other count gives one unit of the last digit, so 2 digits also give
     * 0.01.
     */
    private double getPipSize(String symbol) {
        int digits = getSymbolDigits(symbol);
        if (digits == 5) return 0.0001;
        if (digits == 3) return 0.01;
        return Math.pow(10, -digits);
    }

    /**
     * Both accessors return the same flag, which is set only after the working copies were written
     * to the trade.
     */
    public boolean wereChangesApplied() {
        return changesApplied;
    }

    /**
     * Sums the working list, not the trade's list, against the trade volume. Stops of 0.30 and
     * 0.20 on a trade of volume 1.00 show "Total SL Volume: 0.50 / 1.00". The null check on the
     * trade's list only decides whether to sum at all.
     */
    private void updateTotalSLVolumeLabel() {
        if (currentTrade != null && currentTrade.getPartialStopLosses() != null) {
            double total = workingSLList.stream()
                    .mapToDouble(PartialTarget::getVolumeToClose).sum();
            slTotalVolumeLabel.setText(String.format("Total SL Volume: %.2f / %.2f",
                    total, currentTrade.getVolume()));
        } else {
            slTotalVolumeLabel.setText("Total SL Volume: 0.00 / "
                    + (currentTrade != null ? String.format("%.2f", currentTrade.getVolume()) : "0.00"));
        }
    }

    private void updateTotalTPVolumeLabel() {
        if (currentTrade != null && currentTrade.getPartialTakeProfits() != null) {
            double total = workingTPList.stream()
                    .mapToDouble(PartialTarget::getVolumeToClose).sum();
            tpTotalVolumeLabel.setText(String.format("Total TP Volume: %.2f / %.2f",
                    total, currentTrade.getVolume()));
        } else {
            tpTotalVolumeLabel.setText("Total TP Volume: 0.00 / "
                    + (currentTrade != null ? String.format("%.2f", currentTrade.getVolume()) : "0.00"));
        }
    }

    // ========== PARTIAL STOP LOSS METHODS - USE WORKING LIST ==========
    @FXML
    private void handleAddSL() {
        // Adds a stop built from the spinner values to the working list only, after the volume and
        // price checks, then re-sorts. The list listener updates the total label.
        if (currentTrade == null) return;
        double price = slPriceSpinner.getValue();
        double volume = slVolumeSpinner.getValue();
        if (volume <= 0) {
            showAlert(Alert.AlertType.ERROR, "Invalid Input", "SL Volume must be greater than 0.");
            return;
        }
        if (!validatePartialTarget(price, volume, "SL")) return;

        // Add to WORKING list
        workingSLList.add(new PartialTarget(price, volume));
        sortStopLosses();
        System.out.println("✅ Added SL to WORKING list: Price=" + price + ", Volume=" + volume);
        System.out.println("   Working SL count: " + workingSLList.size());
        System.out.println("   Original Trade SL count: " + (currentTrade.getPartialStopLosses() != null ? currentTrade.getPartialStopLosses().size() : 0));
    }

    /**
     * Edits the selected working stop through a modal form. Validation receives the selected entry
     * so that its old volume is left out of the sum. The label is refreshed by hand because
     * changing an item's fields is not a change to the list.
     */
    @FXML
    private void handleEditSL() {
        if (currentTrade == null) return;
        PartialTarget selected = slTableView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an SL entry to edit.");
            return;
        }

        double[] result = showEditDialog("Edit Stop Loss", selected.getPriceLevel(), selected.getVolumeToClose(), "#dc3545");
        if (result != null) {
            double newPrice = result[0];
            double newVolume = result[1];
            if (newVolume <= 0) {
                showAlert(Alert.AlertType.ERROR, "Invalid Input", "Volume must be greater than 0.");
                return;
            }
            // The setters run only after validation passes, so a rejected edit leaves the row
            // unchanged.
            if (!validatePartialTarget(newPrice, newVolume, "SL", selected)) return;
            selected.setPriceLevel(newPrice);
            selected.setVolumeToClose(newVolume);
            sortStopLosses();
            slTableView.refresh();
            updateTotalSLVolumeLabel();
            System.out.println("✅ Edited SL: Price=" + newPrice + ", Volume=" + newVolume);
        }
    }

    /**
     * Removing the row fires the working list's listener, which updates the total; the trade's own
     * list is untouched until Apply.
     */
    @FXML
    private void handleRemoveSL() {
        if (currentTrade == null) return;
        PartialTarget selected = slTableView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            workingSLList.remove(selected);
            System.out.println("✅ Removed SL from WORKING list");
            System.out.println("   Working SL count: " + workingSLList.size());
        } else {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an SL entry to remove.");
        }
    }

    /**
     * BUY stops are ordered highest first and others lowest first. Index 0 is then the stop
     * nearest the market, which applyWorkingCopiesToOriginalTrade uses as the trade's main SL.
     */
    private void sortStopLosses() {
        if (currentTrade == null || workingSLList.isEmpty()) return;
        if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
            FXCollections.sort(workingSLList, Comparator.comparingDouble(PartialTarget::getPriceLevel).reversed());
        } else {
            FXCollections.sort(workingSLList, Comparator.comparingDouble(PartialTarget::getPriceLevel));
        }
    }

    // ========== PARTIAL TAKE PROFIT METHODS - USE WORKING LIST ==========
    @FXML
    private void handleAddTP() {
        // Same flow as handleAddSL, against the take-profit working list.
        if (currentTrade == null) return;
        double price = tpPriceSpinner.getValue();
        double volume = tpVolumeSpinner.getValue();
        if (volume <= 0) {
            showAlert(Alert.AlertType.ERROR, "Invalid Input", "TP Volume must be greater than 0.");
            return;
        }
        if (!validatePartialTarget(price, volume, "TP")) return;

        // Add to WORKING list
        workingTPList.add(new PartialTarget(price, volume));
        sortTakeProfits();
        System.out.println("✅ Added TP to WORKING list: Price=" + price + ", Volume=" + volume);
        System.out.println("   Working TP count: " + workingTPList.size());
    }

    /**
     * Same flow as handleEditSL for take profits. It passes the selected row itself, so validation
     * can leave that row's volume out of the sum.
     */
    @FXML
    private void handleEditTP() {
        if (currentTrade == null) return;
        PartialTarget selected = tpTableView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select a TP entry to edit.");
            return;
        }

        double[] result = showEditDialog("Edit Take Profit", selected.getPriceLevel(), selected.getVolumeToClose(), "#28a745");
        if (result != null) {
            double newPrice = result[0];
            double newVolume = result[1];
            if (newVolume <= 0) {
                showAlert(Alert.AlertType.ERROR, "Invalid Input", "Volume must be greater than 0.");
                return;
            }
            if (!validatePartialTarget(newPrice, newVolume, "TP", selected)) return;
            selected.setPriceLevel(newPrice);
            selected.setVolumeToClose(newVolume);
            sortTakeProfits();
            tpTableView.refresh();
            updateTotalTPVolumeLabel();
            System.out.println("✅ Edited TP: Price=" + newPrice + ", Volume=" + newVolume);
        }
    }

    @FXML
    private void handleRemoveTP() {
        if (currentTrade == null) return;
        PartialTarget selected = tpTableView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            workingTPList.remove(selected);
            System.out.println("✅ Removed TP from WORKING list");
            System.out.println("   Working TP count: " + workingTPList.size());
        } else {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select a TP entry to remove.");
        }
    }

    /**
     * Take profits are ordered the opposite way from stops: lowest first for a BUY and highest
     * first otherwise. Index 0 is again the level nearest the market, and it becomes the main TP
     * on apply.
     */
    private void sortTakeProfits() {
        if (currentTrade == null || workingTPList.isEmpty()) return;
        if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
            FXCollections.sort(workingTPList, Comparator.comparingDouble(PartialTarget::getPriceLevel));
        } else {
            FXCollections.sort(workingTPList, Comparator.comparingDouble(PartialTarget::getPriceLevel).reversed());
        }
    }

    /**
     * Overload for new entries, which have no existing row to leave out of the volume sum.
     */
    private boolean validatePartialTarget(double price, double volume, String type) {
        return validatePartialTarget(price, volume, type, null);
    }

    /**
     * Checks the side and the volume of a proposed level, shows an alert and returns false on the
     * first failure. The reference price is the live quote, then the trade's stored current price,
     * then its open price. For a BUY a stop must be strictly below it and a take profit strictly
     * above; for a SELL the reverse, and other types skip the price check.
     */
    private boolean validatePartialTarget(double newPrice, double newVolume, String type, PartialTarget existing) {
        if (currentTrade == null) return false;

        double currentPrice = getCurrentMarketPrice();
        if (currentPrice <= 0) {
            currentPrice = currentTrade.getCurrentPrice();
        }
        if (currentPrice <= 0) {
            currentPrice = currentTrade.getOpenPrice();
        }

        if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
            if ("SL".equals(type) && newPrice >= currentPrice) {
                showAlert(Alert.AlertType.ERROR, "Invalid Price", "For a BUY trade, Stop Loss price must be below the current market price (" + String.format("%.5f", currentPrice) + ").");
                return false;
            }
            if ("TP".equals(type) && newPrice <= currentPrice) {
                showAlert(Alert.AlertType.ERROR, "Invalid Price", "For a BUY trade, Take Profit price must be above the current market price (" + String.format("%.5f", currentPrice) + ").");
                return false;
            }
        } else if ("SELL".equalsIgnoreCase(currentTrade.getType())) {
            if ("SL".equals(type) && newPrice <= currentPrice) {
                showAlert(Alert.AlertType.ERROR, "Invalid Price", "For a SELL trade, Stop Loss price must be above the current market price (" + String.format("%.5f", currentPrice) + ").");
                return false;
            }
            if ("TP".equals(type) && newPrice >= currentPrice) {
                showAlert(Alert.AlertType.ERROR, "Invalid Price", "For a SELL trade, Take Profit price must be below the current market price (" + String.format("%.5f", currentPrice) + ").");
                return false;
            }
        }

        // existing is compared by identity, so only the row being edited is left out, even if
        // another row has equal values. With trade volume 1.00 and stops of 0.50 and 0.30, adding
        // 0.30 gives 1.10 and is rejected. Editing the 0.30 row to 0.50 gives 0.50 + 0.50 = 1.00
        // and passes.
        double existingVolume = 0.0;
        if ("SL".equals(type)) {
            existingVolume = workingSLList.stream().filter(pt -> pt != existing).mapToDouble(PartialTarget::getVolumeToClose).sum();
        } else if ("TP".equals(type)) {
            existingVolume = workingTPList.stream().filter(pt -> pt != existing).mapToDouble(PartialTarget::getVolumeToClose).sum();
        }
        // The 0.00001 allowance absorbs floating-point error, so a sum that equals the volume
        // except for rounding is not rejected.
        if (existingVolume + newVolume > currentTrade.getVolume() + 0.00001) {
            showAlert(Alert.AlertType.ERROR, "Invalid Volume",
                    "Total partial " + type + " volume cannot exceed the trade's original volume ("
                    + String.format("%.2f", currentTrade.getVolume()) + "). Current sum: "
                    + String.format("%.2f", existingVolume) + ", Adding: " + String.format("%.2f", newVolume));
            return false;
        }
        return true;
    }

    /**
     * Validates the working lists and sends them to the server; the trade is updated only
     * after the server confirms or the timeout passes without an error.
     */
    public void processApplyChanges() {
        // Public counterpart of handleApply. It rechecks the volume totals before sending and
        // waits 3 seconds instead of 5. It also does not copy the trailing controls onto the trade
        // before sending.
        if (currentTrade == null) {
            changesApplied = false;
            return;
        }

        // ========== VALIDATE ==========
        double totalSL = workingSLList.stream().mapToDouble(PartialTarget::getVolumeToClose).sum();
        // Both totals are checked again over the whole lists; either one above the trade volume by
        // more than 0.00001 stops the apply before anything is sent.
        double totalTP = workingTPList.stream().mapToDouble(PartialTarget::getVolumeToClose).sum();

        if (totalSL > currentTrade.getVolume() + 0.00001) {
            showAlert(Alert.AlertType.ERROR, "Validation Error", "Total Stop Loss partial volumes (" + String.format("%.2f", totalSL) + ") exceed original trade volume (" + String.format("%.2f", currentTrade.getVolume()) + ").");
            changesApplied = false;
            return;
        }

        if (totalTP > currentTrade.getVolume() + 0.00001) {
            showAlert(Alert.AlertType.ERROR, "Validation Error", "Total Take Profit partial volumes (" + String.format("%.2f", totalTP) + ") exceed original trade volume (" + String.format("%.2f", currentTrade.getVolume()) + ").");
            changesApplied = false;
            return;
        }

        // ========== SEND TO SERVER ==========
        System.out.println("═══════════════════════════════════════════════════════");
        System.out.println("📤 APPLY CHANGES - Sending WORKING LISTS to Server");
        System.out.println("   Working SLs: " + workingSLList.size());
        System.out.println("   Working TPs: " + workingTPList.size());
        System.out.println("   Original Trade SLs: " + (currentTrade.getPartialStopLosses() != null ? currentTrade.getPartialStopLosses().size() : 0));
        System.out.println("═══════════════════════════════════════════════════════");

        // Disable apply button while waiting for response
        if (applyButton != null) {
            applyButton.setDisable(true);
            applyButton.setText("Validating...");
        }

        // The flags are reset before the handler is registered and the request sent, so any reply
        // is judged against this attempt.
        serverErrorReceived = false;
        waitingForServerResponse = true;

        // Registered before sending, so a fast reply is not missed.
        registerServerResponseHandler();

        // The request is built from the working lists; the trade itself is not changed yet.
        boolean sent = sendModifyRequestToBroker();

        if (sent) {
            System.out.println("✅ Request sent, waiting for server response...");

            // Timeout after 3 seconds
            java.util.Timer timeoutTimer = new java.util.Timer(true);
            // One-shot daemon timer. After 3 seconds, if no reply has cleared
            // waitingForServerResponse and no error arrived, success is assumed and the working
            // copies are applied. A success reply before then clears the flag, so this branch does
            // nothing and the copy happens once. The task cancels its own timer so the timer
            // thread ends.
            timeoutTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    timeoutTimer.cancel();
                    Platform.runLater(() -> {
                        if (waitingForServerResponse && !serverErrorReceived) {
                            System.out.println("⏱️ Timeout reached - no error received, assuming success");
                            // NOW we apply to original trade
                            applyWorkingCopiesToOriginalTrade();
                            changesApplied = true;
                            if (applyButton != null) {
                                applyButton.setDisable(false);
                                applyButton.setText("Apply Changes");
                            }
                            closeDialogWindow();
                        }
                    });
                }
            }, 3000);

        } else {
            if (applyButton != null) {
                applyButton.setDisable(false);
                applyButton.setText("Apply Changes");
            }
            showAlert(Alert.AlertType.ERROR, "Send Error", "Failed to send modifications to server. Please try again.");
            changesApplied = false;
        }
    }

    /**
     * Apply working copies to original trade (on server confirmation or timeout without error)
     */
    private void applyWorkingCopiesToOriginalTrade() {
        // Replaces the trade's partial lists with fresh copies of the working entries, so later
        // dialog edits cannot reach the trade through shared objects. It then sets the main SL and
        // TP from the first entries, or 0.0 when a list is empty. The trade's two lists must be
        // non-null.
        if (currentTrade == null) return;

        System.out.println("═══════════════════════════════════════════════════════");
        System.out.println("✅ APPLYING WORKING COPIES TO ORIGINAL TRADE");
        System.out.println("═══════════════════════════════════════════════════════");

        // Replace original lists with working lists
        currentTrade.getPartialStopLosses().clear();
        for (PartialTarget pt : workingSLList) {
            currentTrade.getPartialStopLosses().add(new PartialTarget(pt.getPriceLevel(), pt.getVolumeToClose()));
        }

        currentTrade.getPartialTakeProfits().clear();
        for (PartialTarget pt : workingTPList) {
            currentTrade.getPartialTakeProfits().add(new PartialTarget(pt.getPriceLevel(), pt.getVolumeToClose()));
        }

        // Update main SL/TP from first partial
        if (!currentTrade.getPartialStopLosses().isEmpty()) {
            // Index 0 is the nearest level when the list was last sorted by an add or edit;
            // entries loaded from the trade keep the trade's order.
            currentTrade.setSl(currentTrade.getPartialStopLosses().get(0).getPriceLevel());
        } else {
            currentTrade.setSl(0.0);
        }
        if (!currentTrade.getPartialTakeProfits().isEmpty()) {
            currentTrade.setTp(currentTrade.getPartialTakeProfits().get(0).getPriceLevel());
        } else {
            currentTrade.setTp(0.0);
        }

        // Apply trailing stop settings
        if (trailingStopCheckBox != null && trailingStopCheckBox.isSelected()) {
            // Trailing settings come from the checkbox and spinners at this moment; with the box
            // off, distance and step are stored as 0.0.
            double distance = trailingDistanceSpinner.getValue();
            double step = trailingStepSpinner.getValue();
            currentTrade.setTrailingStopEnabled(true);
            currentTrade.setTrailingDistance(distance);
            currentTrade.setTrailingStep(step);
            System.out.println("   Trailing Stop ENABLED: Distance=" + distance + ", Step=" + step);
        } else {
            currentTrade.setTrailingStopEnabled(false);
            currentTrade.setTrailingDistance(0.0);
            currentTrade.setTrailingStep(0.0);
        }

        System.out.println("   Original Trade now has:");
        System.out.println("   SLs: " + currentTrade.getPartialStopLosses().size());
        System.out.println("   TPs: " + currentTrade.getPartialTakeProfits().size());
        System.out.println("   Main SL: " + currentTrade.getSl());
        System.out.println("   Main TP: " + currentTrade.getTp());
        System.out.println("═══════════════════════════════════════════════════════");
    }

    /**
     * Builds a message handler and adds it to the IntegrationClient singleton by reflection,
     * through getInstance and then addMessageHandler(Consumer). The handler may run off the JavaFX
     * thread, so it only sets the volatile flags there and passes all UI work to
     * Platform.runLater. If the client cannot be found or called, the failure is logged and the
     * outcome is left to the timeout.
     */
    private void registerServerResponseHandler() {
        // Drop a handler left over from an earlier attempt
        unregisterServerResponseHandler();
        try {
            serverResponseHandler = (String message) -> {
                try {
                    System.out.println("📨 ModifyDialog received message: " + message.substring(0, Math.min(100, message.length())) + "...");

                    // Check for ERROR first
                    if (message.contains("\"type\":\"TRADE_MODIFY_ERROR\"")) {
                        System.out.println("🔴 TRADE_MODIFY_ERROR detected!");

                        // Clearing waitingForServerResponse as well means neither timeout applies
                        // the working copies after this error. The lists stay as edited for
                        // another try.
                        serverErrorReceived = true;
                        waitingForServerResponse = false;

                        // Either field may be null. The alert then uses a generic text and a
                        // header without a ticket number; the ticket is read only for display.
                        String errorMsg = extractJsonField(message, "message");
                        String ticket = extractJsonField(message, "ticket");

                        System.err.println("═══════════════════════════════════════════════════════");
                        System.err.println("❌ SERVER REJECTED MODIFICATION:");
                        System.err.println("   Ticket: " + ticket);
                        System.err.println("   Error: " + errorMsg);
                        System.err.println("═══════════════════════════════════════════════════════");

                        // Apply is re-enabled before the alert is shown with showAndWait, so the
                        // user can retry once it is closed.
                        Platform.runLater(() -> {
                            System.out.println("🔔 Showing error alert on JavaFX thread...");

                            if (applyButton != null) {
                                applyButton.setDisable(false);
                                applyButton.setText("Apply Changes");
                            }

                            Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                            errorAlert.setTitle("Modification Rejected");
                            errorAlert.setHeaderText("Cannot Modify Trade" + (ticket != null ? " #" + ticket : ""));
                            errorAlert.setContentText(errorMsg != null ? errorMsg : "Server rejected the modification");

                            if (symbolLabel != null && symbolLabel.getScene() != null) {
                                errorAlert.initOwner(symbolLabel.getScene().getWindow());
                            }

                            System.out.println("🔔 Alert created, showing...");
                            errorAlert.showAndWait();
                            System.out.println("🔔 Alert closed by user");
                        });
                    }

                    // Replies are recognised by plain substring: the exact text
                    // "type":"TRADE_MODIFY_ACK" together with "status":"SUCCESS".
                    if (message.contains("\"type\":\"TRADE_MODIFY_ACK\"") && message.contains("\"status\":\"SUCCESS\"")) {
                        serverErrorReceived = false;
                        waitingForServerResponse = false;

                        System.out.println("✅ SERVER CONFIRMED SUCCESS");

                        // Applies the copies and closes on the JavaFX thread; closeDialogWindow
                        // runs cleanup, which unregisters this handler.
                        Platform.runLater(() -> {
                            // NOW apply working copies to original trade
                            applyWorkingCopiesToOriginalTrade();
                            changesApplied = true;
                            closeDialogWindow();
                        });
                    }

                } catch (Exception e) {
                    System.err.println("⚠️ Error processing server response: " + e.getMessage());
                }
            };

            // The client class is loaded by name; a missing class or method throws and lands in
            // the catch below.
            Class<?> clientClass = Class.forName("com.zalronix.chart.integration.IntegrationClient");
            Object client = clientClass.getMethod("getInstance").invoke(null);

            if (client != null) {
                clientClass.getMethod("addMessageHandler", Consumer.class).invoke(client, serverResponseHandler);
                System.out.println("✅ Registered server response handler");
            }

        } catch (Exception e) {
            System.err.println("⚠️ Could not register server response handler: " + e.getMessage());
        }
    }

    /**
     * Small field reader for flat JSON text. It finds the first "name": key and skips whitespace.
     * It returns a quoted value up to the next quote character, or a bare value up to the next
     * comma, brace, bracket or whitespace. A literal null, a missing key or any exception gives
     * null. In {"ticket":123,"message":"SL too close"}, ticket gives "123" and message gives "SL
     * too close".
     */
    private String extractJsonField(String json, String fieldName) {
        try {
            String key = "\"" + fieldName + "\":";
            int startIndex = json.indexOf(key);
            if (startIndex == -1) return null;

            startIndex += key.length();

            while (startIndex < json.length() && Character.isWhitespace(json.charAt(startIndex))) {
                startIndex++;
            }

            if (startIndex >= json.length()) return null;

            if (json.charAt(startIndex) == '"') {
                startIndex++;
                int endIndex = json.indexOf('"', startIndex);
                if (endIndex == -1) return null;
                return json.substring(startIndex, endIndex);
            } else if (json.charAt(startIndex) == 'n' && json.substring(startIndex).startsWith("null")) {
                return null;
            } else {
                int endIndex = startIndex;
                while (endIndex < json.length()) {
                    char c = json.charAt(endIndex);
                    if (c == ',' || c == '}' || c == ']' || Character.isWhitespace(c)) {
                        break;
                    }
                    endIndex++;
                }
                return json.substring(startIndex, endIndex);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds and sends the TRADE_MODIFY_REQUEST map. It returns false without sending when the
     * client is null or reports it is not connected, and false on any reflection or send
     * exception. Otherwise it returns the result of send. The request carries the trade's identity
     * fields, the sorted working lists as price/volume maps, and the trailing settings read from
     * the controls.
     */
    private boolean sendModifyRequestToBroker() {
        try {
            Class<?> clientClass = Class.forName("com.zalronix.chart.integration.IntegrationClient");
            Object client = clientClass.getMethod("getInstance").invoke(null);

            if (client == null) {
                System.err.println("❌ IntegrationClient instance is null");
                return false;
            }

            boolean isConnected = (boolean) clientClass.getMethod("isConnected").invoke(client);
            if (!isConnected) {
                System.err.println("❌ Not connected to Server");
                return false;
            }

            // LinkedHashMap keeps the keys in the order they are put.
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("type", "TRADE_MODIFY_REQUEST");
            request.put("ticket", currentTrade.getTicket());
            request.put("accountNumber", getAccountNumber());
            request.put("symbol", currentTrade.getSymbol());
            request.put("tradeType", currentTrade.getType());
            request.put("volume", currentTrade.getVolume());
            request.put("openPrice", currentTrade.getOpenPrice());

            // Send working SL list
            List<PartialTarget> sortedSLList = new ArrayList<>(workingSLList);
            // Copies are sorted so the working lists keep their own order. BUY stops go highest
            // first and other stops lowest first, the order sortStopLosses uses.
            boolean isBuy = "BUY".equalsIgnoreCase(currentTrade.getType());
            sortedSLList.sort((a, b)
                    -> isBuy ? Double.compare(b.getPriceLevel(), a.getPriceLevel())
                    : Double.compare(a.getPriceLevel(), b.getPriceLevel())
            );

            List<Map<String, Object>> slData = new ArrayList<>();
            for (PartialTarget pt : sortedSLList) {
                Map<String, Object> slMap = new LinkedHashMap<>();
                slMap.put("price", pt.getPriceLevel());
                slMap.put("volume", pt.getVolumeToClose());
                slData.add(slMap);
            }
            request.put("stopLosses", slData);

            // Send working TP list
            List<PartialTarget> sortedTPList = new ArrayList<>(workingTPList);
            // Take profits go lowest first for a BUY and highest first otherwise, matching
            // sortTakeProfits, so the nearest level leads in both lists.
            sortedTPList.sort((a, b)
                    -> isBuy ? Double.compare(a.getPriceLevel(), b.getPriceLevel())
                    : Double.compare(b.getPriceLevel(), a.getPriceLevel())
            );

            List<Map<String, Object>> tpData = new ArrayList<>();
            for (PartialTarget pt : sortedTPList) {
                Map<String, Object> tpMap = new LinkedHashMap<>();
                tpMap.put("price", pt.getPriceLevel());
                tpMap.put("volume", pt.getVolumeToClose());
                tpData.add(tpMap);
            }
            request.put("takeProfits", tpData);

            // Trailing fields come from the controls. When the spinners are absent, 10.0 and 1.0
            // are sent, the defaults setTrade uses for a trade without trailing.
            request.put("trailingEnabled", trailingStopCheckBox != null && trailingStopCheckBox.isSelected());
            request.put("trailingDistance", trailingDistanceSpinner != null ? trailingDistanceSpinner.getValue() : 10.0);
            request.put("trailingStep", trailingStepSpinner != null ? trailingStepSpinner.getValue() : 1.0);
            request.put("timestamp", System.currentTimeMillis());

            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("📤 TRADE_MODIFY_REQUEST sending to Broker Admin");
            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("   Ticket: " + currentTrade.getTicket());
            System.out.println("   Symbol: " + currentTrade.getSymbol());
            System.out.println("   SL entries: " + slData.size());
            System.out.println("   TP entries: " + tpData.size());
            System.out.println("   Trailing: " + currentTrade.isTrailingStopEnabled());
            System.out.println("═══════════════════════════════════════════════════════");

            // send(Map) is found by reflection and its result is unboxed as boolean. A null result
            // throws here and is reported as a failed send.
            Object result = clientClass.getMethod("send", Map.class).invoke(client, request);

            boolean sent = (boolean) result;
            if (sent) {
                System.out.println("✅ TRADE_MODIFY_REQUEST sent successfully");
            } else {
                System.err.println("❌ Failed to send TRADE_MODIFY_REQUEST");
            }
            return sent;

        } catch (Exception e) {
            System.err.println("❌ Error sending modify request: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the account number from the bottom-tabs controller by reflection. A missing controller
     * or method, an exception, or a null or empty value all give "UNKNOWN".
     */
    private String getAccountNumber() {
        try {
            BottomTabsAreaController bottomTabs = BottomTabsAreaController.getInstance();
            if (bottomTabs == null) return "UNKNOWN";
            java.lang.reflect.Method method = bottomTabs.getClass().getMethod("getCurrentAccountNumber");
            Object result = method.invoke(bottomTabs);
            String accountNumber = (String) result;
            return (accountNumber != null && !accountNumber.isEmpty()) ? accountNumber : "UNKNOWN";
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /**
     * Shows a modal price/volume form filled with the entry's values, with the current quote
     * underneath when one is positive. OK with valid numbers returns {price, volume}, and commas
     * are accepted as decimal points. Cancel, closing the window, or text that does not parse
     * returns null; the last case also shows an error alert.
     */
    private double[] showEditDialog(String title, double price, double volume, String color) {
        Dialog<double[]> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(null);

        if (symbolLabel != null && symbolLabel.getScene() != null && symbolLabel.getScene().getWindow() != null) {
            dialog.initOwner(symbolLabel.getScene().getWindow());
        }

        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, cancelButtonType);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 20));

        Label headerLabel = new Label(title);
        headerLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: " + color + ";");
        grid.add(headerLabel, 0, 0, 2, 1);

        Label priceLabel = new Label("Price:");
        TextField priceField = new TextField();
        String symbol = currentTrade != null ? currentTrade.getSymbol() : null;
        priceField.setText(formatPrice(price, symbol));
        priceField.setPrefWidth(150);
        grid.add(priceLabel, 0, 1);
        grid.add(priceField, 1, 1);

        Label volumeLabel = new Label("Volume:");
        TextField volumeField = new TextField();
        volumeField.setText(String.format("%.2f", volume));
        volumeField.setPrefWidth(150);
        grid.add(volumeLabel, 0, 2);
        grid.add(volumeField, 1, 2);

        if (currentTrade != null) {
            double currentPrice = getCurrentMarketPrice();
            if (currentPrice > 0) {
                Label currentPriceLabel = new Label("Current Market Price: " + formatPrice(currentPrice, currentTrade.getSymbol()));
                currentPriceLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
                grid.add(currentPriceLabel, 0, 3, 2, 1);
            }
        }

        dialog.getDialogPane().setContent(grid);

        // Runs once showAndWait has started, so the price field of the shown form takes focus.
        Platform.runLater(() -> priceField.requestFocus());

        dialog.setResultConverter((ButtonType dialogButton) -> {
            if (dialogButton == okButtonType) {
                try {
                    double newPrice = Double.parseDouble(priceField.getText().replace(",", "."));
                    double newVolume = Double.parseDouble(volumeField.getText().replace(",", "."));
                    return new double[]{newPrice, newVolume};
                } catch (NumberFormatException e) {
                    showAlert(Alert.AlertType.ERROR, "Invalid Input", "Please enter valid numbers.");
                    return null;
                }
            }
            return null;
        });

        Optional<double[]> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Shows a modal alert, owned by the dialog window when the summary label or the stop table is
     * in a scene, so it opens over the dialog. With no owner, it stands alone.
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);

        if (symbolLabel != null && symbolLabel.getScene() != null && symbolLabel.getScene().getWindow() != null) {
            alert.initOwner(symbolLabel.getScene().getWindow());
        } else if (slTableView != null && slTableView.getScene() != null && slTableView.getScene().getWindow() != null) {
            alert.initOwner(slTableView.getScene().getWindow());
        }

        alert.showAndWait();
    }

    /**
     * Stops both timers and removes the server handler. stopTrailingStop clears the trade's
     * trailing flag, so the flag is restored only when the changes were applied with trailing on.
     * Closing without an apply therefore leaves the trade with trailing off, even if it had
     * trailing when loaded.
     */
    public void cleanup() {
        boolean keepTrailing = changesApplied && currentTrade != null && currentTrade.isTrailingStopEnabled();
        stopTrailingStop();
        if (keepTrailing) {
            currentTrade.setTrailingStopEnabled(true);
        }
        stopLivePriceUpdates();
        unregisterServerResponseHandler();

        if (currentTrade != null && currentTrade.isTrailingStopEnabled()) {
            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("⚠️ TRAILING STOP SETTINGS SAVED TO TRADE");
            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("   Ticket: " + currentTrade.getTicket());
            System.out.println("   Trailing Enabled: " + currentTrade.isTrailingStopEnabled());
            System.out.println("   Distance: " + currentTrade.getTrailingDistance() + " pips");
            System.out.println("   Step: " + currentTrade.getTrailingStep() + " pips");
            System.out.println("   ℹ️ Trailing should be monitored by BottomTabsAreaController");
            System.out.println("═══════════════════════════════════════════════════════");
        }
        System.out.println("📋 ModifyTradeDialog: Cleanup complete");
    }

    /**
     * Removes the handler from the client by reflection if one is registered. The field is cleared
     * in every case, so a second call does nothing.
     */
    private void unregisterServerResponseHandler() {
        try {
            if (serverResponseHandler != null) {
                Class<?> clientClass = Class.forName("com.zalronix.chart.integration.IntegrationClient");
                Object client = clientClass.getMethod("getInstance").invoke(null);
                if (client != null) {
                    clientClass.getMethod("removeMessageHandler", Consumer.class).invoke(client, serverResponseHandler);
                    System.out.println("✅ Unregistered server response handler");
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ Could not unregister handler: " + e.getMessage());
        }
        serverResponseHandler = null;
    }

    /**
     * When set, closeDialogWindow closes this stage; otherwise it closes the window that holds the
     * summary label.
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Only pending orders can be deleted. After confirmation it sends PENDING_ORDER_DELETE. If
     * send reports success, it removes the order from the bottom-tabs list at once and closes the
     * dialog without waiting for a server reply.
     */
    @FXML
    private void handleDeleteOrder() {
        if (currentTrade == null) {
            showAlert(Alert.AlertType.ERROR, "Error", "No trade selected");
            return;
        }
        if (!currentTrade.isPending()) {
            showAlert(Alert.AlertType.WARNING, "Not Allowed", "Cannot delete active trades. Use Close Order instead.");
            return;
        }

        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("Delete Pending Order");
        confirmAlert.setHeaderText("Delete Pending Order #" + currentTrade.getTicket() + "?");
        confirmAlert.setContentText(
                "Are you sure you want to delete this pending order?\n\n"
                + "Symbol: " + currentTrade.getSymbol() + "\n"
                + "Type: " + currentTrade.getType() + "\n"
                + "Volume: " + currentTrade.getVolume() + "\n"
                + "Price: " + currentTrade.getOpenPrice()
        );

        if (symbolLabel != null && symbolLabel.getScene() != null) {
            confirmAlert.initOwner(symbolLabel.getScene().getWindow());
        }

        Optional<ButtonType> result = confirmAlert.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            boolean sent = sendDeletePendingOrderRequest();

            if (sent) {
                System.out.println("✅ Pending order delete request sent: " + currentTrade.getTicket());
                BottomTabsAreaController bottomTabs = BottomTabsAreaController.getInstance();
                if (bottomTabs != null) {
                    bottomTabs.removePendingOrder(currentTrade.getTicket());
                }
                closeDialogWindow();
            } else {
                showAlert(Alert.AlertType.ERROR, "Delete Failed", "Failed to delete pending order. Please try again.");
            }
        }
    }

    /**
     * Sends the delete request through the client found by reflection. It counts as sent only when
     * send returns Boolean true; any exception, including one from a null client, gives false.
     */
    private boolean sendDeletePendingOrderRequest() {
        try {
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("type", "PENDING_ORDER_DELETE");
            request.put("ticket", currentTrade.getTicket());
            request.put("symbol", currentTrade.getSymbol());
            request.put("accountNumber", getAccountNumber());
            request.put("timestamp", System.currentTimeMillis());

            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("📤 Sending PENDING_ORDER_DELETE to Broker Admin");
            System.out.println("   Ticket: " + currentTrade.getTicket());
            System.out.println("═══════════════════════════════════════════════════════");

            Class<?> clientClass = Class.forName("com.zalronix.chart.integration.IntegrationClient");
            Object client = clientClass.getMethod("getInstance").invoke(null);
            Object result = clientClass.getMethod("send", Map.class).invoke(client, request);

            return result != null && (Boolean) result;

        } catch (Exception e) {
            System.err.println("❌ Error sending delete request: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Apply button handler. Unlike processApplyChanges, it does not recheck the volume totals, it
     * writes the trailing controls onto the trade before sending, and it waits 5 seconds.
     */
    @FXML
    private void handleApply() {
        if (currentTrade == null) {
            showAlert(Alert.AlertType.ERROR, "Error", "No trade selected");
            return;
        }

        if (applyButton != null) {
            applyButton.setDisable(true);
            applyButton.setText("Validating...");
        }

        serverErrorReceived = false;
        waitingForServerResponse = true;

        registerServerResponseHandler();

        // These writes change the trade before the server answers, while the partial lists are
        // copied onto it only on success or timeout.
        if (trailingStopCheckBox != null) {
            currentTrade.setTrailingStopEnabled(trailingStopCheckBox.isSelected());
            if (trailingDistanceSpinner != null && trailingDistanceSpinner.getValue() != null) {
                currentTrade.setTrailingDistance(trailingDistanceSpinner.getValue());
            }
            if (trailingStepSpinner != null && trailingStepSpinner.getValue() != null) {
                currentTrade.setTrailingStep(trailingStepSpinner.getValue());
            }
        }

        boolean sent = sendModifyRequestToBroker();

        if (sent) {
            System.out.println("✅ TRADE_MODIFY_REQUEST sent, waiting for server response...");

            java.util.Timer timeoutTimer = new java.util.Timer(true);
            // After 5 seconds, if the dialog is still waiting, the button is reset. If no error
            // was seen, success is assumed, the working copies are applied, the trades table is
            // refreshed and the dialog closes. A reply that arrived first has already cleared
            // waitingForServerResponse, so this does nothing.
            timeoutTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    timeoutTimer.cancel();
                    Platform.runLater(() -> {
                        if (waitingForServerResponse) {
                            waitingForServerResponse = false;
                            if (applyButton != null) {
                                applyButton.setDisable(false);
                                applyButton.setText("Apply Changes");
                            }
                            if (!serverErrorReceived) {
                                System.out.println("⏱️ Timeout - no error received, assuming success");
                                changesApplied = true;
                                applyWorkingCopiesToOriginalTrade();
                                BottomTabsAreaController bottomTabs = BottomTabsAreaController.getInstance();
                                if (bottomTabs != null) {
                                    bottomTabs.refreshTradesTable();
                                }
                                closeDialogWindow();
                            }
                        }
                    });
                }
            }, 5000);
        } else {
            if (applyButton != null) {
                applyButton.setDisable(false);
                applyButton.setText("Apply Changes");
            }
            showAlert(Alert.AlertType.ERROR, "Apply Failed", "Failed to send modifications to server. Please try again.");
        }
    }

    /**
     * Cancel discards the working lists; cleanup still runs through closeDialogWindow.
     */
    @FXML
    private void handleCancel() {
        closeDialogWindow();
    }

    /**
     * cleanup runs first, stopping the timers and removing the handler. The window is then closed
     * through dialogStage or, failing that, through the window holding the summary label, cast to
     * Stage.
     */
    private void closeDialogWindow() {
        cleanup();
        if (dialogStage != null) {
            dialogStage.close();
        } else if (symbolLabel != null && symbolLabel.getScene() != null) {
            Stage stage = (Stage) symbolLabel.getScene().getWindow();
            if (stage != null) {
                stage.close();
            }
        }
    }

    /**
     * Shows the delete button only for pending trades; setManaged(false) also removes it from the
     * layout, so no gap is left. Does nothing before setTrade.
     */
    public void updateDeleteButtonVisibility() {
        if (deleteOrderButton != null && currentTrade != null) {
            boolean isPending = currentTrade.isPending();
            deleteOrderButton.setVisible(isPending);
            deleteOrderButton.setManaged(isPending);
        }
    }

    public boolean isChangesApplied() {
        return changesApplied;
    }
}
