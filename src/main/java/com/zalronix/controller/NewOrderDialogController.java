/*
 * Drives a trading order dialog: it fills the symbol, order-type and spinner controls, polls
 * bid/ask quotes from the market watch controller about twice a second, and repaints a small
 * canvas chart of the latest ticks. initialize wires the parts in a fixed order, after which an
 * AnimationTimer calls updatePricesNow. That method updates the shared currentBid/currentAsk
 * fields and the rolling tick lists, which drawTickChart, refreshPendingHint, the order handlers
 * and the SL/TP pre-fill listeners all read. Buy, Sell and Place Pending build a map of order
 * fields and hand it by reflection to an integration manager class loaded by name. closeDialog
 * sets a closing flag, stops the timer and closes the dialog given through setDialogReference.
 */
package com.zalronix.controller;

import com.zalronix.service.SoundManager;

import java.lang.reflect.Method;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.prefs.Preferences;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * New order dialog: tick-style chart (no timestamps), ~2 Hz price updates,
 * numeric price badges (Bid/Ask), market and pending order placement.
 */
public class NewOrderDialogController implements Initializable {

    // === FXML refs ===
    @FXML private ComboBox<String> symbolComboBox;
    /**
     * Holds the five order-type constants below; toggleForOrderType and validateButtons treat
     * MARKET as market execution and every other value as a pending order.
     */
    @FXML private ComboBox<String> orderTypeComboBox;
    /**
     * Volume in lots, limited to 0.01–100 by its value factory; each positive change is written to
     * user preferences, so the next dialog starts with it.
     */
    @FXML private Spinner<Double> volumeSpinner;
    @FXML private Spinner<Double> stopLossSpinner;
    @FXML private Spinner<Double> takeProfitSpinner;
    @FXML private TextField commentField;

    /**
     * Shows "bid / ask" with the symbol's decimal places; refreshPendingHint leaves the old text
     * in place while either price is zero or below.
     */
    @FXML private Label priceLabel;
    @FXML private Label executionHint;
    /**
     * Reads "Last: --" while no ticks exist, otherwise the mid price of the latest bid and ask,
     * set at the end of drawTickChart.
     */
    @FXML private Label tickChartStatus;

    @FXML private Button buyButton;
    @FXML private Button sellButton;
    @FXML private Button placeOrderButton;

    // Panels / layout
    @FXML private VBox leftTickPane;
    /**
     * Visibility and managed state are switched together in toggleForOrderType, so a hidden row
     * also gives up its layout space.
     */
    @FXML private HBox marketButtonsRow;     // Buy/Sell (quick)
    @FXML private HBox pendingButtonRow;     // Place Pending
    /**
     * This control and priceLabelField may be absent from the FXML; every use of them is
     * null-checked, unlike the volume, SL and TP spinners.
     */
    @FXML private Spinner<Double> pendingPriceSpinner;
    @FXML private Label priceLabelField;

    /**
     * Its width follows leftTickPane through a binding, and its height is fixed at 280 in
     * initTickChartBindings.
     */
    @FXML private Canvas tickChartCanvas;

    // Dialog ref
    private Dialog<ButtonType> dialogReference;

    // Context
    private String currentSymbol = "EURUSD";
    /**
     * An empty value means the order maps fall back to a fixed account string in executeMarket and
     * handlePlacePending.
     */
    private String currentAccount = "";           // set via setCurrentAccount(...)
    /**
     * The broker and account ids are read only by buildOrderPayload, which puts in its own
     * defaults of 2 and 101 when they are null.
     */
    private Long   currentBrokerId  = 2L;         // set via setCurrentAccount(...)
    private Long   currentAccountId = 101L;       // set/adjust via setCurrentAccountId(...)
    /**
     * Stays null unless the four-argument setCurrentAccount is called; buildOrderPayload stores it
     * as it is, which toJson writes as null.
     */
    private Long   currentTenantId  = null;

    // Ticks (kept small so draw is fast)
    private static final int MAX_TICKS = 120;
    /**
     * Rolling windows of at most MAX_TICKS finite prices; updatePricesNow drops the oldest entry
     * before adding past the limit, and clearing them on a symbol change keeps two instruments off
     * one chart.
     */
    private final List<Double> bidSeries = new ArrayList<>();
    private final List<Double> askSeries = new ArrayList<>();

    /**
     * Both stay 0.0 until the first quote arrives, which is why most readers test for values above
     * zero before using them.
     */
    private double currentBid = 0.0, currentAsk = 0.0;

    /**
     * Set once by closeDialog; the price timer checks it each frame and stops itself, and
     * closeDialog uses it to ignore a second call.
     */
    private boolean isClosing = false;
    /**
     * Created and started in startPriceUpdates and nulled in closeDialog after stopping.
     */
    private AnimationTimer priceTimer;

    // Order types
    private static final String MARKET      = "Market Execution";
    /**
     * These strings are both the combo box text and the "orderType" value sent with pending
     * orders; handlePlacePending takes the side from whether the text contains "sell".
     */
    private static final String BUY_LIMIT   = "Buy Limit";
    private static final String SELL_LIMIT  = "Sell Limit";
    private static final String BUY_STOP    = "Buy Stop";
    private static final String SELL_STOP   = "Sell Stop";

    // Preferences keys
    private static final String PREF_KEY_LAST_VOLUME = "lastOrderVolume";
    /**
     * Also used when a saved volume falls outside 0.01–100, matching the volume spinner's bounds.
     */
    private static final double DEFAULT_VOLUME = 0.10;
    
    /**
     * The order matters: spinners exist before setupButtons calls validateButtons, and
     * toggleForOrderType(true) needs the rows and spinners wired. startPriceUpdates then fetches a
     * first quote so the chart and label can fill right away.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setupSymbolComboBox();
        setupOrderTypeComboBox();
        setupSpinners();
        setupButtons();
        initTickChartBindings();
        toggleForOrderType(true);
        startPriceUpdates();
        
        // ✅ Initialize price spinner step based on symbol
        javafx.application.Platform.runLater(() -> {
            updatePriceSpinnerStep();
        });
    }

    // ---------------- Setup ----------------
    private void setupSymbolComboBox() {
        // Uses the market watch's symbol list when an instance exists; if it is null the fixed
        // list is used, and any exception while reading also falls back to that list.
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            String[] symbols = (mw != null) ? mw.getAvailableSymbols() :
                    new String[]{"EURUSD","GBPUSD","USDJPY","XAUUSD","BTCUSD"};
            symbolComboBox.getItems().setAll(symbols);
        } catch (Exception e) {
            symbolComboBox.getItems().setAll("EURUSD","GBPUSD","USDJPY","XAUUSD","BTCUSD");
        }
        // The value is set before the action handler is registered, so this initial selection does
        // not run the handler.
        symbolComboBox.setValue(currentSymbol);
        symbolComboBox.setOnAction(e -> {
            currentSymbol = symbolComboBox.getValue();
            // Clearing before updatePricesNow means the first point of the new series is the new
            // symbol's price.
            bidSeries.clear(); askSeries.clear();
            updatePricesNow();
            refreshPendingHint();
            
            // ✅ Update price spinner step increment for new symbol
            updatePriceSpinnerStep();
            
            // ✅ Update pending price with current market price
            if (pendingPriceSpinner != null && currentBid > 0 && currentAsk > 0) {
                // Mid price, e.g. bid 1.10000 and ask 1.10020 give 1.10010; it is applied only
                // when both prices are known, so a symbol with no quote yet keeps the old pending
                // price.
                double midPrice = (currentBid + currentAsk) / 2.0;
                pendingPriceSpinner.getValueFactory().setValue(midPrice);
            }
            
            validateButtons();
        });
    }

    private void setupOrderTypeComboBox() {
        orderTypeComboBox.getItems().setAll(MARKET, BUY_LIMIT, SELL_LIMIT, BUY_STOP, SELL_STOP);
        orderTypeComboBox.setValue(MARKET);
        // A null selection is handled like market execution, so the pending controls stay hidden.
        orderTypeComboBox.valueProperty().addListener((obs, o, n) -> {
            boolean isMarket = (n == null || n.equals(MARKET));
            toggleForOrderType(isMarket);
        });
    }

    /**
     * Reads the stored volume from the per-user preferences node for this package; a missing key,
     * an out-of-range value or a storage exception all yield DEFAULT_VOLUME.
     */
    private double loadLastVolume() {
        try {
            Preferences prefs = Preferences.userNodeForPackage(NewOrderDialogController.class);
            double saved = prefs.getDouble(PREF_KEY_LAST_VOLUME, DEFAULT_VOLUME);
            // Validate saved value
            if (saved < 0.01 || saved > 100.0) return DEFAULT_VOLUME;
            return saved;
        } catch (Exception e) {
            return DEFAULT_VOLUME;
        }
    }

    /**
     * Storage failures are swallowed, so a volume change never fails because of preferences.
     */
    private void saveLastVolume(double volume) {
        try {
            Preferences prefs = Preferences.userNodeForPackage(NewOrderDialogController.class);
            prefs.putDouble(PREF_KEY_LAST_VOLUME, volume);
        } catch (Exception e) {
            // Ignore save errors
        }
    }

    private void setupSpinners() {
        // Volume (0.01 - 100) - REMEMBER LAST VALUE
        double lastVolume = loadLastVolume();
        // Minimum 0.01, maximum 100, initial value from preferences, step 0.01 per arrow press.
        volumeSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 100.0, lastVolume, 0.01));
        volumeSpinner.setEditable(true);
        volumeSpinner.valueProperty().addListener((obs, o, n) -> {
            // Runs on every change so the Buy/Sell/Place buttons follow the new volume; zero or
            // null volumes are not saved.
            validateButtons();
            // Save when user changes volume
            if (n != null && n > 0) saveLastVolume(n);
        });

        // Stop Loss (0 - 999999) - WITH HIGH PRECISION
        SpinnerValueFactory.DoubleSpinnerValueFactory slFactory = 
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 999999, 0, 0.0001);
        
        // ✅ ENSURE CONVERTER IS SET - This prevents display issues
        slFactory.setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                if (value == null) return "0.00000";
                return String.format("%.5f", value);
            }
            
            @Override
            public Double fromString(String string) {
                try {
                    return Double.parseDouble(string);
                } catch (Exception e) {
                    return 0.0;
                }
            }
        });
        
        // This five-decimal converter only shows until updatePriceSpinnerStep swaps in a factory
        // sized to the symbol; text that does not parse becomes 0.0.
        stopLossSpinner.setValueFactory(slFactory);
        stopLossSpinner.setEditable(true);
        
        // ✅ Replace a small first value in an empty field with the current price
        stopLossSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Fires when a field at 0 first gets exactly one step, such as a single arrow press
            // from empty. That value is replaced with the live bid. Other values, and any
            // change from a non-zero value, are kept. The replacement is deferred so the value is
            // not set again while this change event is still being delivered.
            if (oldVal != null && oldVal.doubleValue() == 0 && newVal != null && newVal > 0) {
                // Example: with step 0.0001, pressing up on an empty field gives 0.0001, which
                // equals the step, so it is swapped for the bid such as 1.10012. Typing 1.1
                // directly is kept. After applySpinnerSettings the check uses the new factory's
                // step.
                if (newVal == ((SpinnerValueFactory.DoubleSpinnerValueFactory) stopLossSpinner.getValueFactory()).getAmountToStepBy() && currentBid > 0) {
                    Platform.runLater(() -> {
                        stopLossSpinner.getValueFactory().setValue(currentBid);
                    });
                }
            }
        });
        
        // ✅ Pre-fill with current price when the empty field gains focus
        stopLossSpinner.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // The getValue() result is unboxed here, so a null value in this spinner would throw
            // inside the listener.
            if (isFocused && stopLossSpinner.getValue() == 0.0 && currentBid > 0) {
                Platform.runLater(() -> {
                    stopLossSpinner.getValueFactory().setValue(currentBid);
                });
            }
        });

        // Take Profit (0 - 999999) - WITH HIGH PRECISION
        SpinnerValueFactory.DoubleSpinnerValueFactory tpFactory = 
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 999999, 0, 0.0001);
        
        // ✅ ENSURE CONVERTER IS SET
        tpFactory.setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                if (value == null) return "0.00000";
                return String.format("%.5f", value);
            }
            
            @Override
            public Double fromString(String string) {
                try {
                    return Double.parseDouble(string);
                } catch (Exception e) {
                    return 0.0;
                }
            }
        });
        
        takeProfitSpinner.setValueFactory(tpFactory);
        takeProfitSpinner.setEditable(true);
        
        // ✅ Replace a small first value in an empty field with the current price
        takeProfitSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (oldVal != null && oldVal.doubleValue() == 0 && newVal != null && newVal > 0) {
                // Take profit is pre-filled from the ask, while stop loss above uses the bid.
                if (newVal == ((SpinnerValueFactory.DoubleSpinnerValueFactory) takeProfitSpinner.getValueFactory()).getAmountToStepBy() && currentAsk > 0) {
                    Platform.runLater(() -> {
                        takeProfitSpinner.getValueFactory().setValue(currentAsk);
                    });
                }
            }
        });
        
        // ✅ Pre-fill with current price when the empty field gains focus
        takeProfitSpinner.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused && takeProfitSpinner.getValue() == 0.0 && currentAsk > 0) {
                Platform.runLater(() -> {
                    takeProfitSpinner.getValueFactory().setValue(currentAsk);
                });
            }
        });

        // Pending price spinner - WITH HIGH PRECISION
        if (pendingPriceSpinner != null) {
            // Same five-decimal setup as SL/TP, and also replaced later by applySpinnerSettings.
            SpinnerValueFactory.DoubleSpinnerValueFactory pendingFactory = 
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 999999, 0, 0.0001);
            
            // ✅ ENSURE CONVERTER IS SET
            pendingFactory.setConverter(new StringConverter<Double>() {
                @Override
                public String toString(Double value) {
                    if (value == null) return "0.00000";
                    return String.format("%.5f", value);
                }
                
                @Override
                public Double fromString(String string) {
                    try {
                        return Double.parseDouble(string);
                    } catch (Exception e) {
                        return 0.0;
                    }
                }
            });
            
            pendingPriceSpinner.setValueFactory(pendingFactory);
            pendingPriceSpinner.setEditable(true);
            // A price of zero or below keeps Place disabled, so each edit re-runs the check.
            pendingPriceSpinner.valueProperty().addListener((o, ov, nv) -> validateButtons());
        }
    }

    private void setupButtons() {
        // Debug output of which buttons the FXML injected; a missing button just leaves that
        // action unwired.
        System.out.println("[NewOrderDialogController] setupButtons(): buy=" + (buyButton!=null)
                + ", sell=" + (sellButton!=null) + ", place=" + (placeOrderButton!=null));

        if (buyButton != null) buyButton.setOnAction(e -> { System.out.println("[NewOrderDialogController] BUY clicked"); handleBuy(); });
        if (sellButton != null) sellButton.setOnAction(e -> { System.out.println("[NewOrderDialogController] SELL clicked"); handleSell(); });
        if (placeOrderButton != null) placeOrderButton.setOnAction(e -> { System.out.println("[NewOrderDialogController] PLACE clicked"); handlePlacePending(); });

        // Run once after handlers are set so the buttons start in a state matching the initial
        // volume and order type.
        validateButtons();

        if (buyButton != null) buyButton.focusedProperty().addListener((o, ov, nv) -> System.out.println("[NewOrderDialogController] BUY focused="+nv + ", disabled="+buyButton.isDisable()));
        if (sellButton != null) sellButton.focusedProperty().addListener((o, ov, nv) -> System.out.println("[NewOrderDialogController] SELL focused="+nv + ", disabled="+sellButton.isDisable()));
        if (placeOrderButton != null) placeOrderButton.focusedProperty().addListener((o, ov, nv) -> System.out.println("[NewOrderDialogController] PLACE focused="+nv + ", disabled="+placeOrderButton.isDisable()));
    }

    private void initTickChartBindings() {
        if (leftTickPane != null && tickChartCanvas != null) {
            // Keeps a 30-pixel margin, e.g. a 630-pixel pane gives a 600-pixel canvas. A resize
            // does not trigger a repaint by itself; the chart catches up on the next tick, about
            // half a second later.
            tickChartCanvas.widthProperty().bind(leftTickPane.widthProperty().subtract(30));
            tickChartCanvas.setHeight(280);
        }
        drawTickChart();
    }

    private void toggleForOrderType(boolean isMarket) {
        // Switches the UI between market and pending modes; the market row and the pending row,
        // price spinner and label are always shown opposite to each other.
        if (executionHint != null) executionHint.setText(isMarket ? "Market Execution" : "Pending Order");
        if (marketButtonsRow != null) { marketButtonsRow.setVisible(isMarket); marketButtonsRow.setManaged(isMarket); }
        if (pendingButtonRow != null) { pendingButtonRow.setVisible(!isMarket); pendingButtonRow.setManaged(!isMarket); }
        if (pendingPriceSpinner != null) { 
            pendingPriceSpinner.setVisible(!isMarket); 
            pendingPriceSpinner.setManaged(!isMarket);
            
            // ✅ Update step increment when showing pending price spinner
            if (!isMarket) {
                updatePriceSpinnerStep();
                
                // ✅ Set current market price when switching to pending mode
                if (pendingPriceSpinner.getValue() == null || pendingPriceSpinner.getValue() <= 0) {
                    double currentPrice = 0.0;
                    if (currentBid > 0 && currentAsk > 0) {
                        // Use mid price as default
                        currentPrice = (currentBid + currentAsk) / 2.0;
                    }
                    if (currentPrice > 0) {
                        pendingPriceSpinner.getValueFactory().setValue(currentPrice);
                    }
                }
            }
        }
        if (priceLabelField != null) { priceLabelField.setVisible(!isMarket); priceLabelField.setManaged(!isMarket); }
        refreshPendingHint();
        validateButtons();
    }

    /** Update price spinner step increment based on current symbol */
    private void updatePriceSpinnerStep() {
        // A null symbol leaves the spinners with whatever factory they already have.
        if (currentSymbol == null) return;
        
        // ===== Method 1: Try to get digits from MarketWatchAreaController =====
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw != null) {
                // Looked up via reflection since the method may not exist
                try {
                    // Looked up by reflection so the call compiles whatever the market watch class
                    // offers. Example: a result of 5 gives step 10^-5 = 0.00001 with five
                    // decimals. Zero, negative or non-Integer results fall through to the
                    // symbol-name table.
                    java.lang.reflect.Method method = mw.getClass().getMethod("getDigitsForSymbol", String.class);
                    Object result = method.invoke(mw, currentSymbol);
                    if (result instanceof Integer) {
                        int digits = (Integer) result;
                        if (digits > 0) {
                            double step = Math.pow(10, -digits);
                            System.out.println("✅ Got digits from MarketWatch: " + digits + " for " + currentSymbol);
                            applySpinnerSettings(step, digits);
                            return;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Method doesn't exist, continue to fallback
                }
            }
        } catch (Exception e) {
            // Ignore error, continue to fallback
        }
        
        // ===== Method 2: Fallback - guess by symbol type =====
        String symbol = currentSymbol.toUpperCase();
        
        // First match wins by substring, so "USDJPY" takes the JPY branch before any other test;
        // symbols matching nothing get step 0.0001 shown with 5 decimals.
        double step;
        int decimalPlaces;
        
        if (symbol.contains("JPY")) {
            step = 0.001;           // JPY pairs: 3 digits (step 0.001)
            decimalPlaces = 3;
        } else if (symbol.contains("XAU") || symbol.contains("GOLD") || 
                   symbol.contains("XAG") || symbol.contains("SILVER") ||
                   symbol.contains("XPT") || symbol.contains("XPD")) {
            step = 0.01;            // Metals: 2 digits (step 0.01)
            decimalPlaces = 2;
        } else if (symbol.contains("BTC")) {
            // A whole-unit step with two shown decimals, so each arrow press moves 1.00.
            step = 1.0;              // Bitcoin: 2 digits (step 1.00)
            decimalPlaces = 2;
        } else if (symbol.contains("ETH")) {
            step = 0.1;              // Ethereum: 2 digits (step 0.1)
            decimalPlaces = 2;
        } else if (symbol.contains("US30") || symbol.contains("US500") || 
                   symbol.contains("US100") || symbol.contains("DAX")) {
            step = 0.1;              // Indices: 2 digits (step 0.1)
            decimalPlaces = 2;
        } else {
            step = 0.0001;           // Default for regular Forex: 5 digits (step 0.0001)
            decimalPlaces = 5;
        }
        
        applySpinnerSettings(step, decimalPlaces);
    }
    
    /** Apply spinner settings with given step and decimal places */
    private void applySpinnerSettings(double step, int decimalPlaces) {
        // Builds e.g. "%.3f" for three decimals, shared by all three spinners' converters.
        final String format = "%." + decimalPlaces + "f";
        
        final StringConverter<Double> converter = new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                // Locale.ROOT always formats with a dot, which Double.parseDouble in fromString
                // reads back.
                if (value == null) return String.format(Locale.ROOT, format, 0.0);
                return String.format(Locale.ROOT, format, value);
            }
            
            @Override
            public Double fromString(String string) {
                try {
                    return Double.parseDouble(string);
                } catch (Exception e) {
                    return 0.0;
                }
            }
        };
        
        // Update Pending Price Spinner
        if (pendingPriceSpinner != null) {
            // The current value is carried into the new factory so the swap keeps what the user
            // entered; a null value becomes 0.
            double currentValue = pendingPriceSpinner.getValue() != null ? 
                pendingPriceSpinner.getValue() : 0.0;
            SpinnerValueFactory.DoubleSpinnerValueFactory newFactory = 
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 999999, currentValue, step);
            newFactory.setConverter(converter);
            // The listeners added in setupSpinners sit on the spinner's own properties, not on the
            // factory, so they stay attached after this swap.
            pendingPriceSpinner.setValueFactory(newFactory);
            pendingPriceSpinner.setEditable(true);
        }
        
        // Update Stop Loss Spinner
        if (stopLossSpinner != null) {
            double currentValue = stopLossSpinner.getValue() != null ? 
                stopLossSpinner.getValue() : 0.0;
            SpinnerValueFactory.DoubleSpinnerValueFactory newFactory = 
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 999999, currentValue, step);
            newFactory.setConverter(converter);
            stopLossSpinner.setValueFactory(newFactory);
            stopLossSpinner.setEditable(true);
        }
        
        // Update Take Profit Spinner
        if (takeProfitSpinner != null) {
            double currentValue = takeProfitSpinner.getValue() != null ? 
                takeProfitSpinner.getValue() : 0.0;
            SpinnerValueFactory.DoubleSpinnerValueFactory newFactory = 
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 999999, currentValue, step);
            newFactory.setConverter(converter);
            takeProfitSpinner.setValueFactory(newFactory);
            takeProfitSpinner.setEditable(true);
        }
        
        System.out.println("✅ All price spinners updated: step=" + step + ", decimals=" + decimalPlaces + " for " + currentSymbol);
    }

    private void refreshPendingHint() {
        if (priceLabel != null && currentBid > 0 && currentAsk > 0) {
            // Example: with 5 decimals the pattern becomes "%.5f / %.5f", giving "1.10000 /
            // 1.10020".
            final String fmt = "%."+ getDecimalPlaces(currentSymbol) +"f";
            priceLabel.setText(String.format(fmt + " / " + fmt, currentBid, currentAsk));
        }
    }

    /**
     * Market mode enables Buy and Sell when volume is above zero; pending mode enables Place when
     * volume and the pending price are both above zero. Every other button is disabled, and a
     * missing order type counts as market.
     */
    private void validateButtons() {
    String orderType = (orderTypeComboBox != null && orderTypeComboBox.getValue() != null)
            ? orderTypeComboBox.getValue() : MARKET;
    boolean isMarket = MARKET.equals(orderType);
    Double vol = (volumeSpinner != null) ? volumeSpinner.getValue() : null;
    boolean okVolume = (vol != null && vol > 0);
    boolean okMarketButtons = isMarket && okVolume;

    Double price = (pendingPriceSpinner != null) ? pendingPriceSpinner.getValue() : null;
    // An absent pending price spinner gives a null price, which keeps Place disabled.
    boolean okPendingBtn = !isMarket && okVolume && price != null && price > 0;

    if (buyButton != null)  buyButton.setDisable(!okMarketButtons);
    if (sellButton != null) sellButton.setDisable(!okMarketButtons);
    if (placeOrderButton != null) placeOrderButton.setDisable(!okPendingBtn);

    System.out.println("[NewOrderDialogController] validateButtons(): type="+orderType
            +", vol="+vol+", price="+price
            +" => BUY="+(buyButton!=null && !buyButton.isDisable())
            +", SELL="+(sellButton!=null && !sellButton.isDisable())
            +", PLACE="+(placeOrderButton!=null && !placeOrderButton.isDisable()));
}

    /** Debug check that the controller is alive. */
    public void _debugPing() {
    // Prints which buttons are injected; it changes no state.
    System.out.println("[NewOrderDialogController] _debugPing(): controller alive. buy="+(buyButton!=null)
            +", sell="+(sellButton!=null)+", place="+(placeOrderButton!=null));
}


    // ---------------- Integration detection ----------------
    private boolean isIntegrationAvailable() {
        // Loads the integration class by name and asks its singleton for isIntegrationActive
        // first; a true result ends the check at once.
        try {
            Class<?> cls = Class.forName("com.zalronix.chart.integration.TradingIntegrationManager");
            Object manager = cls.getMethod("getInstance").invoke(null);

            // Try "isIntegrationActive" first
            try {
                Object activeObj = cls.getMethod("isIntegrationActive").invoke(manager);
                // A false or non-Boolean result here does not decide the answer; it falls through
                // to isConnected.
                if (activeObj instanceof Boolean && (Boolean) activeObj == true) {
                    return true;
                }
            } catch (NoSuchMethodException e) {
                // Ignore, try next one
            }

            // Fallback "isConnected"
            try {
                // A non-Boolean result from isConnected counts as not connected.
                Object connObj = cls.getMethod("isConnected").invoke(manager);
                return connObj instanceof Boolean ? (Boolean) connObj : false;
            } catch (NoSuchMethodException e) {
                return false;
            }
        } catch (Throwable t) {
            // Any failure, including a missing class, a missing getInstance or a null instance,
            // reports no connection.
            return false;
        }
    }

    // ---------------- Price updates (~2Hz) ----------------
   private void startPriceUpdates() {
    // Fetches once right away so the chart does not wait for the first timer frame.
    updatePricesNow();
    priceTimer = new AnimationTimer() {
        // Starting at 0 makes the first frame's difference huge, so it updates at once.
        private long last = 0;
        @Override public void handle(long now) {
            // Stop once the dialog is closing
            if (isClosing) {
                stop();
                return;
            }
            // 500,000,000 ns is half a second; frames arrive roughly every display pulse, so most
            // of them are skipped and prices refresh about twice a second.
            if (now - last >= 500_000_000L) { // 2 Hz
                updatePricesNow();
                last = now;
            }
        }
    };
    priceTimer.start();
}

    /**
     * Pulls bid and ask for currentSymbol from the market watch singleton, stores them, appends
     * finite values to the rolling series, then queues a label and chart refresh. A missing
     * controller, a blank symbol or a result shorter than two entries returns without changes;
     * exceptions are ignored.
     */
    private void updatePricesNow() {
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw == null || currentSymbol == null || currentSymbol.isBlank()) return;

            double[] p = mw.getPricesForSymbol(currentSymbol);
            if (p == null || p.length < 2) return;

            // Both fields take the new values even when non-finite; only the series below filter
            // NaN and infinity.
            currentBid = p[0]; currentAsk = p[1];

            if (!Double.isNaN(currentBid) && !Double.isInfinite(currentBid)) {
                if (bidSeries.size() >= MAX_TICKS) bidSeries.remove(0);
                bidSeries.add(currentBid);
            }
            if (!Double.isNaN(currentAsk) && !Double.isInfinite(currentAsk)) {
                if (askSeries.size() >= MAX_TICKS) askSeries.remove(0);
                askSeries.add(currentAsk);
            }

            // The repaint is queued on the FX thread rather than drawn inline.
            Platform.runLater(() -> {
                refreshPendingHint();
                drawTickChart();
            });
        } catch (Exception ignored) { /* silent */ }
    }

    // ---------------- Tick-style chart ----------------
    private void drawTickChart() {
        // Repaints the whole canvas each call: background and grid, the bid and ask lines over a
        // shared price scale, the right-hand price labels, badges for the live prices, and the
        // mid-price status text.
        if (tickChartCanvas == null) return;
        GraphicsContext g = tickChartCanvas.getGraphicsContext2D();

        final double W = tickChartCanvas.getWidth();
        final double H = tickChartCanvas.getHeight();

        // Layout: plot area + right label area
        final double rightLabelW = 58;
        final double padL = 6, padR = 6;
        // Example: a 600-pixel canvas gives railX = 600 − 58 − 6 = 536 and plotW = 530; the 58
        // pixels right of the rail hold labels and badges.
        final double railX = W - rightLabelW - padR;
        final double plotX = padL;
        final double plotW = Math.max(1, railX - padL);

        // Background
        g.setFill(Color.WHITE);
        g.fillRect(0, 0, W, H);

        // Light grid
        g.setStroke(Color.web("#E9ECEF"));
        g.setLineWidth(1);
        // Five bands give six horizontal lines, the same positions the price labels use below.
        int hGrid = 5;
        for (int i = 0; i <= hGrid; i++) {
            double y = H * i / hGrid;
            g.strokeLine(plotX, y, railX, y);
        }

        // No data yet
        if (bidSeries.size() < 1 && askSeries.size() < 1) {
            // Only the rail is drawn when both series are empty, and the status text resets.
            g.setStroke(Color.web("#D1D5DB"));
            g.strokeLine(railX, 0, railX, H);
            if (tickChartStatus != null) tickChartStatus.setText("Last: --");
            return;
        }

        // ---- Price bounds ----
        double minP = Double.POSITIVE_INFINITY, maxP = Double.NEGATIVE_INFINITY;
        for (Double v : bidSeries) if (v != null) { minP = Math.min(minP, v); maxP = Math.max(maxP, v); }
        for (Double v : askSeries) if (v != null) { minP = Math.min(minP, v); maxP = Math.max(maxP, v); }
        // A flat or empty range is widened around the live prices. Example: a single bid of
        // 1.10000 with no ask gives minP 1.09990 and maxP 1.10010.
        if (!Double.isFinite(minP) || !Double.isFinite(maxP) || maxP <= minP) {
            double base = (currentBid > 0 ? currentBid : currentAsk);
            minP = base - 0.0001;
            maxP = (currentAsk > 0 ? currentAsk : currentBid) + 0.0001;
        }
        // The 1e-6 floor keeps the divisions below from dividing by zero.
        double range = Math.max(maxP - minP, 1e-6);

        // ---- Series paths ----
        double xStep = plotW / Math.max(MAX_TICKS - 1, 1);
        // The x spacing is fixed by MAX_TICKS, not by the series length: with plotW 530, xStep =
        // 530 / 119 ≈ 4.45, so a full window of 120 ticks spans the plot and a shorter one fills
        // only its left part.
        drawSeries(g, bidSeries, Color.web("#2563EB"), plotX, xStep, H, minP, range); // Bid line
        drawSeries(g, askSeries, Color.web("#DC2626"), plotX, xStep, H, minP, range); // Ask line

        // Right rail and Y labels
        g.setStroke(Color.web("#D1D5DB"));
        g.setLineWidth(1);
        g.strokeLine(railX, 0, railX, H);

        // The same digit count as the price label, so chart labels and badges match the symbol's
        // precision.
        int dp = getDecimalPlaces(currentSymbol);
        String fmt = "%." + dp + "f";
        g.setFill(Color.web("#374151"));
        g.setFont(Font.font("Consolas", 10));
        for (int i = 0; i <= hGrid; i++) {
            // Label i = 0 sits at the bottom with minP and i = hGrid at the top with maxP; the
            // baseline is clamped between 10 and H − 2 so the top and bottom labels stay readable.
            double y = H - H * i / hGrid;
            double p = minP + range * i / hGrid;
            String s = String.format(fmt, p);
            g.fillText(s, railX + 6, clamp(y + 4, 10, H - 2));
        }

        // Live price badges
        if (currentBid > 0) drawBadge(g, currentBid, Color.web("#DBEAFE"), plotX, railX, rightLabelW, H, minP, range, dp);
        // The ask badge is drawn after the bid badge, so it lies on top when the two prices are
        // close.
        if (currentAsk > 0) drawBadge(g, currentAsk, Color.web("#FEE2E2"), plotX, railX, rightLabelW, H, minP, range, dp);

        // Last mid status
        if (tickChartStatus != null && currentBid > 0 && currentAsk > 0) {
            // Shown only when both prices are known, so the text can lag the chart while one side
            // is missing.
            double mid = (currentBid + currentAsk) / 2.0;
            tickChartStatus.setText("Last: " + String.format(fmt, mid));
        }
    }

    private void drawSeries(GraphicsContext g, List<Double> vals, Color color,
                            double plotX, double xStep, double plotH, double minP, double range) {
        // A single point cannot form a line, so fewer than two values draw nothing.
        if (vals == null || vals.size() < 2) return;
        g.setStroke(color);
        g.setLineWidth(1.6);
        // y=0 at top, so price maps to an inverted Y
        double px = plotX, py = plotH - (vals.get(0) - minP) / range * plotH;
        // Price maps to y as plotH − (v − minP) / range × plotH. Example: minP 1.1000, range
        // 0.0010, height 280 and v 1.1005 give y = 140, the middle.
        for (int i = 1; i < vals.size(); i++) {
            Double v = vals.get(i);
            // A null entry is skipped without moving the previous point, so the line bridges the
            // gap while later x positions keep their index spacing.
            if (v == null) continue;
            double x = plotX + i * xStep;
            double y = plotH - (v - minP) / range * plotH;
            g.strokeLine(px, py, x, y);
            px = x; py = y;
        }
    }

    private void drawBadge(GraphicsContext g, Double price, Color badgeColor,
                           double plotX, double railX, double rightLabelW, double plotH,
                           double minP, double range, int dp) {
        if (price == null || price <= 0) return;
        // Clamped to 9..plotH − 9 so a price outside the plotted range still shows its badge at
        // the top or bottom edge.
        double y = clamp(plotH - (price - minP) / range * plotH, 9, plotH - 9);
        // Small height, positioned on right rail
        double h = 18;
        double x = railX + 4;
        double w = rightLabelW - 8;

        // dashed line for current price
        g.setStroke(badgeColor.darker());
        // Dashes are cleared right after this line so the grid and series drawn on the next
        // repaint stay solid.
        g.setLineDashes(4, 4);
        g.strokeLine(plotX, y, railX, y);
        g.setLineDashes(null);

        // rounded badge
        g.setFill(badgeColor);
        // The box spans y − 10 to y + 8 with the text baseline at y + 4, which centres the text
        // near the price line.
        g.fillRoundRect(x, y - 10, w, h, 6, 6);

        // price text
        g.setFill(badgeColor.darker().darker());
        g.setFont(Font.font("Consolas", 10));
        g.fillText(String.format("%." + dp + "f", price), x + 6, y + 4);
    }

    /**
     * Returns lo below the range, otherwise the smaller of v and hi; e.g. clamp(300, 10, 278) is
     * 278.
     */
    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

    // ---------------- Trading ops ----------------
    @FXML
    private void handleBuy() { executeMarket("BUY"); }

    @FXML
    private void handleSell() { executeMarket("SELL"); }

    /**
     * Sends a market order: checks the connection, reads the form, takes the ask for BUY and the
     * bid for SELL, builds the field map and hands it to sendToBrokerViaIntegration. On success it
     * plays a sound and closes the dialog; on failure it plays an error sound and shows an alert.
     */
    private void executeMarket(String side) {
    try {
        // Check connection
        if (!isIntegrationAvailable()) {
            showError("No Broker Connection", "Cannot execute trade - Not connected to Server.");
            return;
        }

        // Get data from form
        double volume = volumeSpinner.getValue();
        // Spinner values are unboxed here; a null value throws, which the outer catch turns into
        // an error dialog.
        double stopLoss = stopLossSpinner.getValue();
        double takeProfit = takeProfitSpinner.getValue();
        String comment = commentField.getText();

        // Get current price for market order
        double marketPrice = "BUY".equals(side) ? currentAsk : currentBid;
        // A zero price means no quote has arrived for this symbol yet, so nothing is sent.
        if (marketPrice <= 0) {
            showError("Invalid Price", "Cannot get valid price for " + currentSymbol);
            return;
        }
        
        // Generate order ID
        String orderId = "#" + System.currentTimeMillis();

        // Build trade data
        Map<String, Object> tradeData = new HashMap<>();
        // A null or empty account is replaced by a fixed account string.
        tradeData.put("accountNumber", currentAccount != null && !currentAccount.isEmpty() ? currentAccount : "DEMO123");
        tradeData.put("orderId", orderId);
        tradeData.put("symbol", currentSymbol);
        // The side is already "BUY" or "SELL" from the callers, so the upper-casing only matters
        // for other callers.
        tradeData.put("type", side.toUpperCase());
        tradeData.put("volume", volume);
        tradeData.put("price", marketPrice);
        // Zero, or any non-positive spinner value, is sent as 0.0.
        tradeData.put("stopLoss", stopLoss > 0 ? stopLoss : 0.0);
        tradeData.put("takeProfit", takeProfit > 0 ? takeProfit : 0.0);
        tradeData.put("comment", comment != null ? comment : "");
        tradeData.put("timestamp", System.currentTimeMillis());

        // ✅ Check the send result
        boolean sent = sendToBrokerViaIntegration(tradeData);
        
        // A true result only means the integration call accepted the map; the log notes that
        // execution is confirmed later by the server.
        if (sent) {
            // Only sent here; nothing is stored locally
            System.out.println("✅ " + side + " order sent to Broker Admin");
            System.out.println("   OrderID: " + orderId);
            System.out.println("   Symbol: " + currentSymbol);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + marketPrice);
            System.out.println("⏳ Waiting for TRADE_EXECUTION_ACK from server...");

            SoundManager.getInstance().playOrderOpenSound();
            // Closing is queued so the alert or sound calls above run first on this event.
            Platform.runLater(() -> closeDialog());
        } else {
            SoundManager.getInstance().playErrorSound();
            showError("Trade Failed", "Failed to send trade to broker.");
        }

    } catch (Exception e) {
        // Also covers exceptions thrown by the reflective send; the message may be null, which the
        // alert then shows as empty.
        e.printStackTrace();
        showError("Trade Execution Error", e.getMessage());
    }
}

/**
 * Sends a pending order: the order type must not be market, the integration must answer as
 * connected, and the pending price must be above zero; each failed check shows its own alert and
 * stops. The map matches the market one plus "orderType", with the entered price in "price".
 */
@FXML
private void handlePlacePending() {
    try {
        String orderType = orderTypeComboBox.getValue();
        if (orderType == null || orderType.equals(MARKET)) {
            showError("Invalid Type", "Select a pending order type.");
            return;
        }
        if (!isIntegrationAvailable()) {
            showError("No Broker Connection", "Cannot place order - Not connected to Server.");
            return;
        }

        double volume = volumeSpinner.getValue();
        double stopLoss = stopLossSpinner.getValue();
        double takeProfit = takeProfitSpinner.getValue();
        String comment = commentField.getText();
        Double pendingPrice = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;

        // A missing pending price spinner yields null here and is reported as an invalid price.
        if (pendingPrice == null || pendingPrice <= 0) {
            showError("Invalid Price", "Please enter a valid price.");
            return;
        }

        // Example: "Sell Limit" contains "sell" and becomes SELL, while "Buy Stop" becomes BUY.
        String side = orderType.toLowerCase().contains("sell") ? "SELL" : "BUY";
        // The "#P" prefix sets pending ids apart from the "#" market ids; both use the current
        // milliseconds.
        String orderId = "#P" + System.currentTimeMillis();

        Map<String, Object> pendingData = new HashMap<>();
        pendingData.put("accountNumber", currentAccount != null && !currentAccount.isEmpty() ? currentAccount : "DEMO123");
        pendingData.put("orderId", orderId);
        pendingData.put("symbol", currentSymbol);
        pendingData.put("type", side);
        pendingData.put("orderType", orderType);
        pendingData.put("volume", volume);
        pendingData.put("price", pendingPrice);
        pendingData.put("stopLoss", stopLoss > 0 ? stopLoss : 0.0);
        pendingData.put("takeProfit", takeProfit > 0 ? takeProfit : 0.0);
        pendingData.put("comment", comment != null ? comment : "");
        pendingData.put("timestamp", System.currentTimeMillis());

        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📤 SENDING PENDING ORDER TO BROKER ADMIN");
        System.out.println("   Order ID: " + orderId);
        System.out.println("   Symbol: " + currentSymbol);
        System.out.println("   Side: " + side);
        System.out.println("   Order Type: " + orderType);
        System.out.println("   Volume: " + volume);
        System.out.println("   Price: " + pendingPrice);
        System.out.println("   SL: " + stopLoss);
        System.out.println("   TP: " + takeProfit);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // ✅ Only sent here; nothing is stored locally
        if (sendToBrokerViaIntegration(pendingData)) {
            System.out.println("✅ Pending order sent to Broker Admin: " + orderId);
            System.out.println("⏳ Waiting for server confirmation...");
            // Same close sequence as market orders, with the pending-order sound instead.
            SoundManager.getInstance().playPendingOrderSound();
            Platform.runLater(() -> closeDialog());
        } else {
            SoundManager.getInstance().playErrorSound();
            showError("Order Failed", "Failed to send pending order.");
        }

    } catch (Exception e) {
        e.printStackTrace();
        showError("Order Placement Error", e.getMessage());
    }
}

    /**
     * Send order to Broker Admin via TradingIntegrationManager
     */
    private boolean sendToBrokerViaIntegration(Map<String, Object> tradeData) {
        try {
            // Resolves the integration class and its singleton by reflection; a null instance
            // returns false with a log line.
            Class<?> integrationClass = Class.forName("com.zalronix.chart.integration.TradingIntegrationManager");
            Object manager = integrationClass.getMethod("getInstance").invoke(null);
            
            if (manager == null) {
                System.err.println("TradingIntegrationManager instance is null");
                return false;
            }
            
            // ✅ Prefer submitUnifiedTrade; fall back to sendTradeExecution if it doesn't exist
            Object response;
            try {
                // submitUnifiedTrade(Map) is tried first; only when it does not exist is
                // sendTradeExecution(Map) used, and if neither exists the NoSuchMethodException
                // falls to the outer catch and returns false.
                Method submitMethod = integrationClass.getMethod("submitUnifiedTrade", Map.class);
                response = submitMethod.invoke(manager, tradeData);
            } catch (NoSuchMethodException e) {
                Method oldMethod = integrationClass.getMethod("sendTradeExecution", Map.class);
                response = oldMethod.invoke(manager, tradeData);
            }
            // Only a Boolean true counts as sent; void or other return values count as failure,
            // unlike dispatchOrderViaIntegration.
            boolean result = response instanceof Boolean && (Boolean) response;
            
            if (result) {
                System.out.println("📤 Trade sent to Broker Admin WebSocket");
                System.out.println("   Awaiting database confirmation...");
            } else {
                System.err.println("❌ sendTradeExecution returned false - Trade NOT sent!");
            }
            
            return result;
            
        } catch (Exception e) {
            System.err.println("Failed to send via Integration: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Add trade to local display list
     */
    private void addToLocalTrades(Map<String, Object> tradeData) {
        // Copies an order map into the bottom tabs list through addTradeDirectly, stamped with the
        // current local time in "yyyy.MM.dd HH:mm" form and the side in lower case. Type
        // mismatches in the map, such as a volume that is not a Double, throw ClassCastException
        // and are only logged.
        try {
            BottomTabsAreaController bottomTabs = BottomTabsAreaController.getInstance();
            if (bottomTabs != null) {
                // Reading keys this way requires a map shaped like those from executeMarket or
                // handlePlacePending.
                String orderId = (String) tradeData.get("orderId");
                bottomTabs.addTradeDirectly(
                    orderId,
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")),
                    ((String)tradeData.get("type")).toLowerCase(),
                    (Double) tradeData.get("volume"),
                    (String) tradeData.get("symbol"),
                    (Double) tradeData.get("price"),
                    (Double) tradeData.get("stopLoss"),
                    (Double) tradeData.get("takeProfit"),
                    0.0, 0.0, 0.0
                );
                System.out.println("✅ Trade added to local display: " + orderId);
            }
        } catch (Exception e) {
            System.err.println("Error adding to local trades: " + e.getMessage());
        }
    }
    
    /**
     * Update margin after a trade
     */
    private void updateMarginAfterTrade(double volume, double price) {
        // Margin = volume × 100000 × price / 100. Example: 0.10 lots at 1.1000 gives 0.10 × 100000
        // × 1.1 / 100 = 110.00. The result is logged and offered to the bottom tabs and the
        // account info controller, each only if it has a matching method.
        try {
            // Calculate margin required (simplified)
            // Standard lot = 100,000 units, leverage 1:100
            double leverage = 100.0; // Default leverage
            double marginRequired = (volume * 100000 * price) / leverage;
            
            System.out.println("💰 Margin Calculation:");
            System.out.println("   Volume: " + volume + " lots");
            System.out.println("   Price: " + price);
            System.out.println("   Leverage: 1:" + leverage);
            System.out.println("   Margin Used: $" + String.format("%.2f", marginRequired));
            
            // Update BottomTabsAreaController trading stats
            BottomTabsAreaController bottomTabs = BottomTabsAreaController.getInstance();
            if (bottomTabs != null) {
                // Call updateMargin method if exists
                try {
                    // Looked up by name with a double parameter; if it is absent a note is printed
                    // and the account info step still runs.
                    Method updateMethod = bottomTabs.getClass().getMethod("updateMargin", double.class);
                    updateMethod.invoke(bottomTabs, marginRequired);
                } catch (NoSuchMethodException e) {
                    // Method doesn't exist - just log
                    System.out.println("Note: updateMargin method not found in BottomTabs");
                }
            }
            
            // Also update AccountInfoController if exists
            try {
                // Any failure here, from a missing class to a null instance, is ignored so the
                // bottom tabs update still stands.
                Class<?> accountInfoClass = Class.forName("com.zalronix.controller.AccountInfoController");
                Object accountInfo = accountInfoClass.getMethod("getInstance").invoke(null);
                if (accountInfo != null) {
                    Method updateMargin = accountInfoClass.getMethod("updateUsedMargin", double.class);
                    updateMargin.invoke(accountInfo, marginRequired);
                    System.out.println("✅ Margin updated in AccountInfo");
                }
            } catch (Exception e) {
                // Ignore - AccountInfoController might not exist
            }
            
        } catch (Exception e) {
            System.err.println("Error calculating margin: " + e.getMessage());
        }
    }

    // ----------- Payload & integration -----------
    private Map<String, Object> buildOrderPayload(
            String accountNumber, Long brokerId, Long accountId, String symbol,
            String side, double volume, Double price, Double sl, Double tp, String orderType, String comment
    ) {
        // A LinkedHashMap keeps insertion order, so toJson writes the keys in the order they are
        // put below.
        Map<String, Object> m = new LinkedHashMap<>();
        // Blank or null account numbers become "101" and others are trimmed; null broker and
        // account ids get 2 and 101, matching the field defaults.
        m.put("accountNumber", (accountNumber == null || accountNumber.isBlank()) ? "101" : accountNumber.trim());
        m.put("brokerId", brokerId == null ? 2L : brokerId);
        m.put("accountId", accountId == null ? 101L : accountId);
        m.put("tenantId", currentTenantId);
        m.put("symbol", symbol);
        m.put("side", side);
        m.put("volume", volume);
        m.put("price", price);
        m.put("sl", sl);
        m.put("tp", tp);
        m.put("type", (orderType == null || orderType.isBlank()) ? "MARKET" : orderType);
        m.put("comment", comment == null ? "" : comment.trim());
        // A random UUID gives each payload its own client id, and the timestamp is the current
        // instant in ISO-8601 text.
        m.put("clientOrderId", "CLI-" + UUID.randomUUID());
        m.put("ts", Instant.now().toString());
        return m;
    }

    /**
     * Try multiple integration entry points:
     * 1) sendTradeExecution(Map)
     * 2) sendTradeExecution(String json)
     */
    private boolean dispatchOrderViaIntegration(Map<String,Object> payload) {
        // Scans the integration class's public methods for a one-argument sendTradeExecution,
        // first one taking a Map, then one taking a String, to which it passes the payload as JSON
        // text. The first match found is called and its result returned.
        try {
            Class<?> cls = Class.forName("com.zalronix.chart.integration.TradingIntegrationManager");
            Object manager = cls.getMethod("getInstance").invoke(null);

            // 1) Map
            for (Method m : cls.getMethods()) {
                if ("sendTradeExecution".equals(m.getName())) {
                    Class<?>[] ps = m.getParameterTypes();
                    // The check accepts a parameter type that is Map or a subtype of it; the
                    // payload is passed as it is.
                    if (ps.length == 1 && Map.class.isAssignableFrom(ps[0])) {
                        Object res = m.invoke(manager, payload);
                        // A void or non-Boolean result counts as success here, the reverse of
                        // sendToBrokerViaIntegration.
                        return (res instanceof Boolean) ? (Boolean) res : true;
                    }
                }
            }

            // 2) JSON String
            String body = toJson(payload);
            // Reached only when no Map overload exists; with no String overload either, the method
            // returns false.
            for (Method m : cls.getMethods()) {
                if ("sendTradeExecution".equals(m.getName())) {
                    Class<?>[] ps = m.getParameterTypes();
                    if (ps.length == 1 && ps[0] == String.class) {
                        Object res = m.invoke(manager, body);
                        return (res instanceof Boolean) ? (Boolean) res : true;
                    }
                }
            }

            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------------- Utils ----------------
    private void showError(String title, String msg) {
        // Queued on the FX thread so it can be called from any thread; showAndWait then blocks
        // that queued task until the alert is closed.
        Platform.runLater(() -> {
            try {
                Alert a = new Alert(Alert.AlertType.ERROR);
                a.setTitle(title);
                // A null header leaves only the title and message in the alert.
                a.setHeaderText(null);
                a.setContentText(msg);
                a.showAndWait();
            } catch (Exception ignore) { /* headless safe */ }
        });
    }

    /**
     * Returns how many decimals to show for a symbol: a positive digit count from the market watch
     * if it answers, otherwise a guess from the name, with 5 for a null symbol.
     */
    private int getDecimalPlaces(String symbol) {
        if (symbol == null) return 5;
        
        // ===== Method 1: Try to get digits from MarketWatchAreaController =====
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw != null) {
                try {
                    java.lang.reflect.Method method = mw.getClass().getMethod("getDigitsForSymbol", String.class);
                    Object result = method.invoke(mw, symbol);
                    if (result instanceof Integer) {
                        int digits = (Integer) result;
                        if (digits > 0) {
                            return digits;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Method doesn't exist, continue to fallback
                }
            }
        } catch (Exception e) {
            // Ignore error, continue to fallback
        }
        
        // ===== Method 2: Fallback - guess by symbol type =====
        String s = symbol.toUpperCase();
        
        // This table also matches LTC, XRP, DOT, ADA, FTSE and NIKKEI, which
        // updatePriceSpinnerStep's table does not, so a symbol such as "LTCUSD" gets 2 decimals in
        // labels but a 0.0001 step shown with 5 decimals in the spinners.
        if (s.contains("JPY")) {
            return 3;           // JPY pairs: 3 digits
        } else if (s.contains("XAU") || s.contains("GOLD") || 
                   s.contains("XAG") || s.contains("SILVER") ||
                   s.contains("XPT") || s.contains("XPD")) {
            return 2;           // Metals: 2 digits
        } else if (s.contains("BTC")) {
            return 2;           // Bitcoin: 2 digits
        } else if (s.contains("ETH")) {
            return 2;           // Ethereum: 2 digits
        } else if (s.contains("LTC") || s.contains("XRP") || 
                   s.contains("DOT") || s.contains("ADA")) {
            return 2;           // Crypto: 2 digits
        } else if (s.contains("US30") || s.contains("US500") || 
                   s.contains("US100") || s.contains("DAX") ||
                   s.contains("FTSE") || s.contains("NIKKEI")) {
            return 2;           // Indices: 2 digits
        } else {
            return 5;           // Default for regular Forex: 5 digits
        }
    }

    /**
     * Null, blank or unparsable text gives null rather than 0; surrounding spaces are trimmed
     * first.
     */
    private Double parseNullable(String s) {
        if (s == null || s.isBlank()) return null;
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return null; }
    }

    // ---------------- Dialog helpers ----------------
public void setDialogReference(Dialog<ButtonType> dialog) {
    // Stores the dialog used by closeDialog; the rest only sizes the pane and repaints.
    this.dialogReference = dialog;
    try {
        if (dialogReference != null) {
            // Fixed dialog size with compact padding
            DialogPane pane = dialogReference.getDialogPane();
            // Equal min, preferred and max sizes pin the pane at 760 × 400 so it cannot be
            // resized.
            pane.setMinSize(760, 400);
            pane.setPrefSize(760, 400);
            pane.setMaxSize(760, 400);
            pane.setStyle("-fx-padding: 0;");
            if (pane.getContent() instanceof Region region) {
                region.setStyle("-fx-padding: 6 10 10 10;");
            }
        }
    } catch (Exception ignored) {}
    // Repaints once the pane has its size, since the canvas width follows the pane through its
    // binding.
    if (tickChartCanvas != null) drawTickChart();
}
    /**
     * Accepts a stage but keeps nothing, so closing relies only on the dialog reference.
     */
    public void setDialogStage(Stage dialogStage) { /* not used */ }

    /**
     * Switches the symbol from outside: the tick lists are cleared at once, and the price fetch
     * and button check are queued on the FX thread.
     */
    public void setSymbol(String symbol) {
        this.currentSymbol = symbol;
        if (symbolComboBox != null) symbolComboBox.setValue(symbol);
        bidSeries.clear(); askSeries.clear();
        // Unlike the combo box handler, this path does not reset the spinner step or the pending
        // price.
        Platform.runLater(() -> {
            updatePricesNow();
            refreshPendingHint();
            validateButtons();
        });
    }

    /**
     * Both setters ignore their argument; prices and trades are reached through the controllers'
     * getInstance methods instead.
     */
    public void setMarketWatchController(MarketWatchAreaController mw) { /* not used */ }
    public void setBottomTabsController(BottomTabsAreaController bt)  { /* not used */ }

    /** Set account + broker */
    public void setCurrentAccount(String accountNumber, Long brokerId) {
        // A null account becomes empty, which the order handlers then replace with their fixed
        // account string.
        this.currentAccount = accountNumber == null ? "" : accountNumber.trim();
        this.currentBrokerId = brokerId;
    }

    /** Extended: (accountNumber, brokerId, accountId, tenantId) */
    public void setCurrentAccount(String accountNumber, Long brokerId, Long accountId, Long tenantId) {
        // The only setter that assigns the tenant id, which buildOrderPayload reads.
        this.currentAccount = accountNumber == null ? "" : accountNumber.trim();
        this.currentBrokerId = brokerId;
        this.currentAccountId = accountId;
        this.currentTenantId = tenantId;
    }
    /**
     * Leaves the tenant id as it was.
     */
    public void setCurrentAccount(String accountNumber, Long brokerId, Long accountId) {
    this.currentAccount = accountNumber == null ? "" : accountNumber.trim();
    this.currentBrokerId = brokerId;
    this.currentAccountId = accountId;
}

    /** Update internal account id */
    public void setCurrentAccountId(Long accountId) {
        this.currentAccountId = accountId;
    }

   /**
    * Stops price polling and closes the dialog once; later calls return at the first line.
    */
   public void closeDialog() {
    if (isClosing) return;  // Avoid closing twice
    // Set before stopping the timer, so a frame already running also sees it and stops.
    isClosing = true;
    
    if (priceTimer != null) {
        priceTimer.stop();
        priceTimer = null;
    }
    // The lists are emptied so a repaint queued earlier draws the empty-chart state.
    bidSeries.clear();
    askSeries.clear();
    
    // The close itself is queued, and failures, such as a missing dialog window, are ignored.
    Platform.runLater(() -> {
        try {
            if (dialogReference != null) {
                dialogReference.close();
            }
        } catch (Exception ignored) {}
    });
}

    // ===== Compatibility adapters for other controllers =====
    public void setAccountNumber(String accountNumber) { this.currentAccount = accountNumber == null ? "" : accountNumber.trim(); }

    /**
     * Same effect as setCurrentAccountId.
     */
    public void setAccountId(Long accountId) { this.currentAccountId = accountId; }

    // Minimal JSON serializer (String/Number/Boolean/null/Map/Collection)
    public static String toJson(Map<String,Object> m) {
        // Writes a flat JSON object with keys in map iteration order. Example: a map with "a" → 1
        // and "b" → "x" gives {"a":1,"b":"x"}.
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String,Object> e : m.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            // Keys are escaped with the same rules as string values.
            sb.append('"').append(escape(e.getKey())).append('"').append(':');
            sb.append(valueToJson(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    private static String valueToJson(Object v) {
        if (v == null) return "null";
        // Numbers and booleans use String.valueOf, so a Double NaN would be written as NaN and a
        // Long as plain digits.
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        // Nested maps are cast unchecked and written through toJson, so keys that are not strings
        // would fail on that cast.
        if (v instanceof Map) return toJson((Map<String,Object>) v);
        if (v instanceof Collection) {
            StringBuilder arr = new StringBuilder();
            arr.append('[');
            boolean first = true;
            for (Object it : (Collection<?>) v) {
                if (!first) arr.append(',');
                first = false;
                arr.append(valueToJson(it));
            }
            arr.append(']');
            return arr.toString();
        }
        // Any other object, such as a String, Instant or Enum, is written as its toString text in
        // quotes.
        return '"' + escape(String.valueOf(v)) + '"';
    }

    private static String escape(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the quotes escaped after them are not escaped twice;
        // these two are the only characters escaped.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
	
}
