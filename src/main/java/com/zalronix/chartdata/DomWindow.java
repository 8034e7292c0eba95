/*
 * Shows a depth-of-market ladder for one symbol in its own JavaFX window and sends market and
 * pending orders from it. The constructor stores the contract values and builds a price pattern
 * with one decimal per digit. It then builds the header, the ladder and the trade panel, in that
 * order. updatePrices hops onto the FX thread, records the quote, and refreshPrices respaces all
 * 22 rows ten ticks apart around the ask and bid. Row arrows go through placeOrderAtPrice to
 * sendPendingOrder, and the bottom buttons go through sellMarket or buyMarket to sendMarketOrder.
 * Both paths read the spinners and current quote at click time and hand a map to an integration
 * manager found by reflection.
 */
package com.zalronix.chartdata;

import java.text.DecimalFormat;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Depth of Market window.
 * 
 * Features:
 * - 22 price rows: 10 above the current ask, the current ask and bid, 10 below the current bid
 * - Sell/buy buttons in each non-current row place pending orders at that row's price
 * - Row 10: Current Offer, Row 11: Current Bid (non-clickable)
 * - Rows 0-9: Sell Limit / Buy Stop, Rows 12-21: Sell Stop / Buy Limit
 * - SL/TP spinners (in steps of ten ticks) around a volume spinner
 * - Sell, Close and Buy market order buttons at bottom
 */
public class DomWindow extends Stage {

    // ========== CONTRACT SPECIFICATION ==========
    private String symbol;
    /**
     * Overwritten by the constructor; it sets how many decimals the price pattern shows.
     */
    private int digits = 5;
    /**
     * Smallest price increment; ten of these make one ladder step and one unit of the stop loss
     * and take profit spinners.
     */
    private double tickSize = 0.00001;

    private double contractSize = 100000;
    /**
     * Both stay 0 until the first queued updatePrices task runs, and sellMarket and buyMarket
     * return without sending anything while the price they need is 0 or less.
     */
    private double currentBid = 0;
    private double currentAsk = 0;
    /**
     * Hold the quote before the latest one; updatePrices copies them from currentBid and
     * currentAsk before overwriting those.
     */
    private double lastBid = 0;
    private double lastAsk = 0;

    // ========== CONFIGURATION ==========
    private static final int ABOVE_ROWS = 10;
    private static final int BELOW_ROWS = 10;  
    /**
     * Rows 0 to 9 sit above the ask, row 10 holds the ask, row 11 the bid and rows 12 to 21 lie
     * below, so this must be at least ABOVE_ROWS plus BELOW_ROWS plus 2 for refreshPrices to stay
     * inside the array.
     */
    private static final int TOTAL_ROWS = 22;

    // ========== UI COMPONENTS ==========
    private VBox rowsBox;

    private Label titleLabel;

    private Label bidLabel;
    private Label askLabel;

    private Spinner<Double> volumeSpinner;
    private Spinner<Integer> stopLossSpinner;
    private Spinner<Integer> takeProfitSpinner;
    private Button sellButton;
    private Button buyButton;
    private Button closeButton;
    /**
     * Indexed in ladder order from top to bottom; entry i is also the i-th child of rowsBox, and
     * refreshPrices relies on that fixed layout.
     */
    private DomRow[] rows;

    /**
     * Built in the constructor from digits, so labels and log lines show prices with exactly that
     * many decimals.
     */
    private DecimalFormat priceFormat;
    private Timeline priceUpdateTimeline;

    // ========== CONSTRUCTOR ==========

    public DomWindow(String symbol, int digits, double tickSize, double contractSize) {
        this.symbol = symbol;

        this.digits = digits;
        this.tickSize = tickSize;
        this.contractSize = contractSize;

        // Setup price format
        StringBuilder priceFormatStr = new StringBuilder("0.");
        // One zero per digit: digits 5 gives the pattern 0.00000, so 1.1 prints as 1.10000.
        for (int i = 0; i < digits; i++) priceFormatStr.append("0");

        this.priceFormat = new DecimalFormat(priceFormatStr.toString());

        // Runs after the fields are set because the title reads symbol.
        initializeUI();
    }

    private void initializeUI() {
        // A null symbol gives the title "null, " because symbolName returns an empty string for
        // it.
        setTitle(symbol + ", " + symbolName());
        setResizable(true);
        setMinWidth(320);
        setMinHeight(480);
        // initModality is only allowed before the stage is first shown, which calling it from the
        // constructor ensures; NONE leaves other windows usable while this one is open.
        initModality(Modality.NONE);

        VBox mainLayout = new VBox(0);
        mainLayout.setStyle("-fx-background-color: #F0F0F0;");

        // Row labels header
        mainLayout.getChildren().add(createHeader());

        // DOM Rows in ScrollPane
        ScrollPane rowsScrollPane = createLadder();
        // Gives the ladder all vertical space left over by the header and trade panel when the
        // window is resized.
        VBox.setVgrow(rowsScrollPane, Priority.ALWAYS);
        mainLayout.getChildren().add(rowsScrollPane);

        // Bottom panel with trade controls
        mainLayout.getChildren().add(createTradePanel());

        // The starting size of 340 by 520 sits just above the 320 by 480 minimum set earlier.
        Scene scene = new Scene(mainLayout, 340, 520);
        setScene(scene);
    }

    // ========== UI COMPONENTS ==========

    private HBox createHeader() {
        // The two growing spacers on either side keep both captions centred at any window width.
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(8, 10, 8, 10));
        header.setStyle("-fx-background-color: #E8E8E8; -fx-border-color: #CCCCCC; -fx-border-width: 0 0 1 0;");

        Label labelsLeft = new Label("Price");
        labelsLeft.setFont(Font.font("Segoe UI", FontWeight.BOLD, 12));
        labelsLeft.setPrefWidth(120);
        labelsLeft.setAlignment(Pos.CENTER);


        Label labelsRight = new Label("Trade");
        labelsRight.setFont(Font.font("Segoe UI", FontWeight.BOLD, 12));
        labelsRight.setPrefWidth(100);
        labelsRight.setAlignment(Pos.CENTER);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Region spacer2 = new Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);
        
        header.getChildren().addAll(spacer, labelsLeft, labelsRight, spacer2);
        return header;
    }

    private ScrollPane createLadder() {
        // Fills both rowsBox and rows; this must happen before any refreshPrices runs, because
        // that method dereferences every entry of rows.
        rowsBox = new VBox(0);
        rowsBox.setStyle("-fx-background-color: white;");
        
        // Create 22 DOM rows
        rows = new DomRow[TOTAL_ROWS];
        for (int i = 0; i < TOTAL_ROWS; i++) {
            boolean isAbove = (i < ABOVE_ROWS);
            // Only rows 10 and 11 are flagged current and get no arrow buttons; rows 0 to 9 are
            // flagged above, and rows 12 to 21 carry neither flag.
            boolean isCurrent = (i == ABOVE_ROWS || i == ABOVE_ROWS + 1); // Rows 10-11
            DomRow row = new DomRow(i, isAbove, isCurrent);
            rows[i] = row;
            rowsBox.getChildren().add(row.getRow());
        }
        
        ScrollPane scrollPane = new ScrollPane(rowsBox);
        // Stretches rows to the pane's width, which together with the NEVER horizontal policy
        // keeps the ladder from scrolling sideways.
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: white; -fx-background: white;");
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        
        return scrollPane;
    }

    private VBox createTradePanel() {
        // Builds the controls whose values every order method reads at click time: stop loss,
        // volume and take profit spinners, then the three market buttons.
        VBox panel = new VBox(8);
        panel.setPadding(new Insets(10));
        panel.setStyle("-fx-background-color: #F0F0F0; -fx-border-color: #CCCCCC; -fx-border-width: 1 0 0 0;");
        
        // ===== ROW 1: SL Spinner | Volume | TP Spinner =====
        HBox spinnersRow = new HBox(8);
        spinnersRow.setAlignment(Pos.CENTER);
        
        // SL Spinner
        Label slLabel = new Label("sl");
        slLabel.setFont(Font.font("Segoe UI", 11));
        // Integer counts from 0 to 9999; the order methods multiply each unit by ten ticks, and 0
        // means no stop loss level is computed.
        stopLossSpinner = new Spinner<>(0, 9999, 0, 1);
        stopLossSpinner.setPrefWidth(60);
        stopLossSpinner.setEditable(true);
        
        // Volume Spinner
        volumeSpinner = new Spinner<>(0.01, 100.00, 1.00, 0.01);
        // Volume runs from 0.01 to 100 lots in steps of 0.01, starting at 1, and is sent unchanged
        // as the order volume.
        volumeSpinner.setPrefWidth(75);
        volumeSpinner.setEditable(true);
        
        // TP Spinner
        takeProfitSpinner = new Spinner<>(0, 9999, 0, 1);
        // Take profit uses the same 0 to 9999 range and ten-tick unit as stop loss.
        takeProfitSpinner.setPrefWidth(60);
        takeProfitSpinner.setEditable(true);
        
        Label tpLabel = new Label("tp");
        tpLabel.setFont(Font.font("Segoe UI", 11));
        
        // The child order puts stop loss left and take profit right of the volume field, next to
        // their sl and tp captions.
        spinnersRow.getChildren().addAll(slLabel, stopLossSpinner, volumeSpinner, takeProfitSpinner, tpLabel);
        
        // ===== ROW 2: Sell | Close | Buy (Market Orders) =====
        HBox tradeButtonsRow = new HBox(5);
        tradeButtonsRow.setAlignment(Pos.CENTER);
        
        // SELL Button (Red)
        sellButton = new Button("Sell");
        sellButton.setPrefSize(80, 28);
        sellButton.setStyle(
            "-fx-background-color: #DC143C; " +
            "-fx-text-fill: white; " +
            "-fx-font-weight: bold; " +
            "-fx-font-size: 12px;"
        );
        sellButton.setOnAction(e -> sellMarket());
        // Hover handlers swap the whole inline style, so a style change to this button must be
        // repeated in all three style strings.
        sellButton.setOnMouseEntered(e -> sellButton.setStyle(
            "-fx-background-color: #B22222; " +
            "-fx-text-fill: white; " +
            "-fx-font-weight: bold; " +
            "-fx-font-size: 12px;"
        ));
        sellButton.setOnMouseExited(e -> sellButton.setStyle(
            "-fx-background-color: #DC143C; " +
            "-fx-text-fill: white; " +
            "-fx-font-weight: bold; " +
            "-fx-font-size: 12px;"
        ));
        
        // CLOSE Button (Gray)
        closeButton = new Button("Close");
        closeButton.setPrefSize(60, 28);
        closeButton.setStyle(
            "-fx-background-color: #808080; " +
            "-fx-text-fill: white; " +
            "-fx-font-size: 11px;"
        );
        // Goes through this class's close override, which also stops the price timeline when one
        // is set.
        closeButton.setOnAction(e -> close());
        
        // BUY Button (Blue)
        buyButton = new Button("Buy");
        buyButton.setPrefSize(80, 28);
        buyButton.setStyle(
            "-fx-background-color: #4169E1; " +
            "-fx-text-fill: white; " +
            "-fx-font-weight: bold; " +
            "-fx-font-size: 12px;"
        );
        buyButton.setOnAction(e -> buyMarket());
        buyButton.setOnMouseEntered(e -> buyButton.setStyle(
            "-fx-background-color: #27408B; " +
            "-fx-text-fill: white; " +
            "-fx-font-weight: bold; " +
            "-fx-font-size: 12px;"
        ));
        buyButton.setOnMouseExited(e -> buyButton.setStyle(
            "-fx-background-color: #4169E1; " +
            "-fx-text-fill: white; " +
            "-fx-font-weight: bold; " +
            "-fx-font-size: 12px;"
        ));
        
        tradeButtonsRow.getChildren().addAll(sellButton, closeButton, buyButton);
        
        panel.getChildren().addAll(spinnersRow, tradeButtonsRow);
        
        return panel;
    }

    private Button createStepButton(String text) {
        Button btn = new Button(text);
        btn.setStyle(
            "-fx-background-color: #E0E0E0; " +
            "-fx-font-size: 8px; " +
            "-fx-padding: 2 4; " +
            "-fx-min-width: 18; " +
            "-fx-min-height: 14;"
        );
        btn.setOnMouseEntered(e -> btn.setStyle(
            "-fx-background-color: #D0D0D0; " +
            "-fx-font-size: 8px; " +
            "-fx-padding: 2 4; " +
            "-fx-min-width: 18; " +
            "-fx-min-height: 14;"
        ));
        btn.setOnMouseExited(e -> btn.setStyle(
            "-fx-background-color: #E0E0E0; " +
            "-fx-font-size: 8px; " +
            "-fx-padding: 2 4; " +
            "-fx-min-width: 18; " +
            "-fx-min-height: 14;"
        ));
        return btn;
    }

    // ========== INNER CLASS: DOM ROW ==========

    private class DomRow {
        /**
         * Holds one ladder line; price starts at 0 and is replaced on every refreshPrices call,
         * and the click handlers use whatever price the row holds when clicked.
         */
        private HBox rowBox;
        private Label priceLabel;
        private Button sellButton;
        private Button buyButton;
        
        private int index;
        private boolean isAbove;
        /**
         * Fixed at construction: isAbove picks limit versus stop for the arrows, and isCurrent
         * removes them altogether.
         */
        private boolean isCurrent;
        private double price = 0;

        public DomRow(int index, boolean isAbove, boolean isCurrent) {
            this.index = index;
            this.isAbove = isAbove;
            this.isCurrent = isCurrent;
            buildRow();
        }

        private void buildRow() {
            // Builds the row's controls once; afterwards only updateRow changes them.
            rowBox = new HBox(5);
            rowBox.setAlignment(Pos.CENTER);
            rowBox.setPadding(new Insets(2, 10, 2, 10));
            rowBox.setPrefHeight(24);
            
            // Background color based on position
            String bgColor;
            // Background follows the construction flags, not the live price, so each row keeps its
            // tint across refreshes.
            if (isCurrent) {
                bgColor = "#FFFFFF"; // White for current price rows
            } else if (isAbove) {
                bgColor = "#FFE4E4"; // Light red for above rows
            } else {
                bgColor = "#E4E4FF"; // Light blue for below rows
            }
            rowBox.setStyle("-fx-background-color: " + bgColor + "; -fx-border-color: #E0E0E0; -fx-border-width: 0 0 1 0;");
            
            // Price Label (center)
            priceLabel = new Label("0.00000");
            // Placeholder text until the first refresh writes a formatted price.
            priceLabel.setFont(Font.font("Consolas", 12));
            priceLabel.setPrefWidth(100);
            priceLabel.setAlignment(Pos.CENTER);
            
            // Buttons container
            HBox buttonsBox = new HBox(3);
            buttonsBox.setAlignment(Pos.CENTER);
            buttonsBox.setPrefWidth(80);
            
            // Rows 10 and 11 keep an empty buttons box that still asks for its preferred width, so
            // their prices line up with the rows that have arrows.
            if (!isCurrent) {
                // SELL button (red) - Sell Limit for above rows, Sell Stop for below rows
                sellButton = new Button("▼");
                sellButton.setStyle(
                    "-fx-background-color: transparent; " +
                    "-fx-text-fill: #DC143C; " +
                    "-fx-font-size: 10px; " +
                    "-fx-padding: 2 6; " +
                    "-fx-cursor: hand;"
                );
                sellButton.setOnMouseEntered(e -> sellButton.setStyle(
                    "-fx-background-color: #FFE0E0; " +
                    "-fx-text-fill: #DC143C; " +
                    "-fx-font-size: 10px; " +
                    "-fx-padding: 2 6; " +
                    "-fx-cursor: hand;"
                ));
                sellButton.setOnMouseExited(e -> sellButton.setStyle(
                    "-fx-background-color: transparent; " +
                    "-fx-text-fill: #DC143C; " +
                    "-fx-font-size: 10px; " +
                    "-fx-padding: 2 6; " +
                    "-fx-cursor: hand;"
                ));
                // Both arrows call the owning row's handlers, which choose the order type from
                // isAbove.
                sellButton.setOnAction(e -> onSellClick());
                
                // BUY button (blue) - Buy Limit for below rows, Buy Stop for above rows
                buyButton = new Button("▲");
                buyButton.setStyle(
                    "-fx-background-color: transparent; " +
                    "-fx-text-fill: #4169E1; " +
                    "-fx-font-size: 10px; " +
                    "-fx-padding: 2 6; " +
                    "-fx-cursor: hand;"
                );
                buyButton.setOnMouseEntered(e -> buyButton.setStyle(
                    "-fx-background-color: #E0E0FF; " +
                    "-fx-text-fill: #4169E1; " +
                    "-fx-font-size: 10px; " +
                    "-fx-padding: 2 6; " +
                    "-fx-cursor: hand;"
                ));
                buyButton.setOnMouseExited(e -> buyButton.setStyle(
                    "-fx-background-color: transparent; " +
                    "-fx-text-fill: #4169E1; " +
                    "-fx-font-size: 10px; " +
                    "-fx-padding: 2 6; " +
                    "-fx-cursor: hand;"
                ));
                buyButton.setOnAction(e -> onBuyClick());
                
                buttonsBox.getChildren().addAll(sellButton, buyButton);
            }
            

            
            // Spacers and alignment
            Region spacerLeft = new Region();
            HBox.setHgrow(spacerLeft, Priority.ALWAYS);
            
            // The growing spacer pushes the buttons to the right edge while the price label stays
            // at the left.
            rowBox.getChildren().addAll(priceLabel, spacerLeft, buttonsBox);
        }
        
        // ========== CLICK HANDLERS ==========
        
        private void onSellClick() {
            // Price is 0 until the first refresh, so clicks before any quote arrives do nothing.
            if (price <= 0) return;
            
            // Sell when at ASK level (above) = Sell Limit
            // Sell when at BID level (below) = Sell Stop
            String orderType = isAbove ? "Sell Limit" : "Sell Stop";
            
            System.out.println("📊 DOM: " + orderType + " at " + priceFormat.format(price));
            
            // Place pending order at this price
            placeOrderAtPrice(orderType, price);
        }
        
        private void onBuyClick() {
            // Same guard as onSellClick; the chosen text is later tested for "Buy" to decide the
            // side and the direction of stop loss and take profit.
            if (price <= 0) return;
            
            // Buy when at ASK level (above) = Buy Stop
            // Buy when at BID level (below) = Buy Limit
            String orderType = isAbove ? "Buy Stop" : "Buy Limit";
            
            System.out.println("📊 DOM: " + orderType + " at " + priceFormat.format(price));
            
            // Place pending order at this price
            placeOrderAtPrice(orderType, price);
        }
        
        // ========== UPDATE ROW ==========
        
        public void updateRow(double price, boolean isAboveBid, boolean isBelowAsk) {
            // Stores the price the click handlers will use; the first flag is true only for row 11
            // (the bid) and the second only for row 10 (the ask), so the bid shows red and the ask
            // blue.
            this.price = price;
            
            // Update price label
            priceLabel.setText(priceFormat.format(price));
            
            // Color based on position
            if (isAboveBid) {
                // Current bid = RED
                priceLabel.setTextFill(Color.web("#DC143C"));
                priceLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 12));
            } else if (isBelowAsk) {
                // Current ask = BLUE
                priceLabel.setTextFill(Color.web("#4169E1"));
                priceLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 12));
            } else {
                // Other price levels
                priceLabel.setTextFill(Color.BLACK);
                priceLabel.setFont(Font.font("Consolas", FontWeight.NORMAL, 12));
            }
        }
        
        public HBox getRow() {
            return rowBox;
        }
    }

    // ========== PRICE UPDATES ==========

    public void updatePrices(double bid, double ask) {
        // Can be called from any thread: the work is queued onto the FX thread, so the quote
        // fields and labels only change there, on the same thread where the click handlers read
        // them.
        Platform.runLater(() -> {
            // Previous values are saved before the new quote overwrites them.
            lastBid = currentBid;
            lastAsk = currentAsk;
            currentBid = bid;
            currentAsk = ask;
            refreshPrices(bid, ask);
        });
    }

    private void refreshPrices(double bid, double ask) {
        double spread = ask - bid;
        // One ladder step is ten ticks; with tickSize 0.00001 the step is 0.0001.
        double step = tickSize * 10;
        
        // Update rows 0-9 (above current ask)
        for (int i = 0; i < ABOVE_ROWS; i++) {
            // Row 0 is farthest from the ask: with ask 1.10050 and step 0.0001, row 0 gets 1.10150
            // and row 9 gets 1.10060.
            double price = ask + ((ABOVE_ROWS - i) * step);
            rows[i].updateRow(price, false, false);
        }
        
        // Row 10 = Current Ask (Offer)
        rows[ABOVE_ROWS].updateRow(ask, false, true);
        
        // Row 11 = Current Bid (Bid)
        rows[ABOVE_ROWS + 1].updateRow(bid, true, false);
        
        // Rows 12-21 (below current bid)
        for (int i = 0; i < BELOW_ROWS; i++) {
            // Counts down from one step below the bid: with bid 1.10040, row 12 gets 1.10030 and
            // row 21 gets 1.09940.
            double price = bid - ((i + 1) * step);
            rows[ABOVE_ROWS + 2 + i].updateRow(price, false, false);
        }
    }

    // ========== ORDER PLACEMENT ==========
    
    /**
     * Place an order (pending) at the clicked price
     */
    private void placeOrderAtPrice(String orderType, double price) {
        // Spinner values are read at click time, so the order uses whatever the controls show when
        // the row arrow is pressed.
        double volume = volumeSpinner.getValue();
        int slPips = stopLossSpinner.getValue();
        int tpPips = takeProfitSpinner.getValue();
        
        double slPrice = 0, tpPrice = 0;
        
        // For a buy, stop loss sits below and take profit above the entry, and for a sell the
        // reverse. For example, a Buy Limit at 1.10000 with sl 5 and tickSize 0.00001 gives a stop
        // loss of 1.10000 - 5 * 0.0001 = 1.09950. A spinner left at 0 sends that level as 0.
        if (orderType.contains("Buy")) {
            if (slPips > 0) slPrice = price - (slPips * tickSize * 10);
            if (tpPips > 0) tpPrice = price + (tpPips * tickSize * 10);
        } else {
            if (slPips > 0) slPrice = price + (slPips * tickSize * 10);
            if (tpPips > 0) tpPrice = price - (tpPips * tickSize * 10);
        }
        
        sendPendingOrder(orderType, symbol, volume, price, slPrice, tpPrice);
    }
    
    /**
     * Execute market sell order
     */
    private void sellMarket() {
        // Sells at the last bid recorded by updatePrices, with stop loss above and take profit
        // below it, each spinner unit being ten ticks.
        double volume = volumeSpinner.getValue();
        int slPips = stopLossSpinner.getValue();
        int tpPips = takeProfitSpinner.getValue();
        
        double slPrice = 0, tpPrice = 0;
        double price = currentBid;
        // Refuses to trade before the first quote, while currentBid is still 0.
        if (price <= 0) return;
        
        if (slPips > 0) slPrice = price + (slPips * tickSize * 10);
        if (tpPips > 0) tpPrice = price - (tpPips * tickSize * 10);
        
        System.out.println("🔴 DOM SELL: " + symbol + " Vol=" + volume + " Price=" + price);
        sendMarketOrder("SELL", symbol, volume, price, slPrice, tpPrice);
    }
    
    /**
     * Execute market buy order
     */
    private void buyMarket() {
        double volume = volumeSpinner.getValue();
        int slPips = stopLossSpinner.getValue();
        int tpPips = takeProfitSpinner.getValue();
        
        double slPrice = 0, tpPrice = 0;
        // Buys at the last recorded ask, with stop loss below and take profit above it.
        double price = currentAsk;
        if (price <= 0) return;
        
        if (slPips > 0) slPrice = price - (slPips * tickSize * 10);
        if (tpPips > 0) tpPrice = price + (tpPips * tickSize * 10);
        
        System.out.println("🟢 DOM BUY: " + symbol + " Vol=" + volume + " Price=" + price);
        sendMarketOrder("BUY", symbol, volume, price, slPrice, tpPrice);
    }
    
    // ========== BROKER ADMIN COMMUNICATION ==========
    
    private void sendMarketOrder(String side, String symbol, double volume, double price, double sl, double tp) {
        try {
            // The manager is looked up by name at run time; a missing class or getInstance method
            // throws and ends in the catch below.
            Class<?> managerClass = Class.forName("com.zalronix.chart.integration.TradingIntegrationManager");
            Object manager = managerClass.getMethod("getInstance").invoke(null);
            // A null instance from getInstance ends the call with an error dialog before any order
            // is built.
            if (manager == null) {
                showError("Not connected to Broker Admin");
                return;
            }
            
            // The order id is the current time in milliseconds.
            String orderId = String.valueOf(System.currentTimeMillis());
            
            Map<String, Object> order = new java.util.HashMap<>();
            order.put("orderId", orderId);
            order.put("symbol", symbol);
            // side and type both carry the upper-cased side, while orderType marks it as a market
            // order.
            order.put("side", side.toUpperCase());
            order.put("type", side.toUpperCase());
            order.put("orderType", "MARKET");
            order.put("volume", volume);
            order.put("price", price);
            order.put("stopLoss", sl);
            order.put("takeProfit", tp);
            order.put("comment", "DOM Trade");
            order.put("timestamp", System.currentTimeMillis());
            
            java.lang.reflect.Method method = null;
            // Takes the first public sendTradeExecution whose single parameter is declared exactly
            // as Map; an overload taking HashMap or Object would not match.
            for (java.lang.reflect.Method m : managerClass.getMethods()) {
                if ("sendTradeExecution".equals(m.getName())) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params.length == 1 && params[0] == Map.class) {
                        method = m;
                        break;
                    }
                }
            }
            
            // If no such method exists, or it returns anything other than Boolean true, nothing
            // more happens: no flash and no dialog.
            if (method != null) {
                Object result = method.invoke(manager, order);
                if (result instanceof Boolean && (Boolean) result) {
                    // A green flash on the matching bottom button confirms success.
                    flashButton(side.equals("SELL") ? sellButton : buyButton);
                }
            }
            
        } catch (Exception e) {
            // Any reflection or invocation failure, including an exception thrown inside the
            // manager, lands here and shows a generic dialog.
            System.err.println("DOM Trade error: " + e.getMessage());
            showError("Trade execution failed");
        }
    }
    
    private void sendPendingOrder(String orderType, String symbol, double volume, double price, double sl, double tp) {
        try {
            Class<?> managerClass = Class.forName("com.zalronix.chart.integration.TradingIntegrationManager");
            Object manager = managerClass.getMethod("getInstance").invoke(null);
            if (manager == null) {
                showError("Not connected to Broker Admin");
                return;
            }
            
            String orderId = String.valueOf(System.currentTimeMillis());
            // The side comes from the order type text, so Buy Stop and Buy Limit send BUY and both
            // sell types send SELL; orderType keeps the full text.
            String side = orderType.contains("Buy") ? "BUY" : "SELL";
            
            Map<String, Object> order = new java.util.HashMap<>();
            order.put("orderId", orderId);
            order.put("symbol", symbol);
            order.put("side", side);
            order.put("type", side);
            order.put("orderType", orderType);
            order.put("volume", volume);
            order.put("price", price);
            order.put("stopLoss", sl);
            order.put("takeProfit", tp);
            order.put("comment", "DOM Pending");
            order.put("timestamp", System.currentTimeMillis());
            
            java.lang.reflect.Method method = null;
            for (java.lang.reflect.Method m : managerClass.getMethods()) {
                if ("sendTradeExecution".equals(m.getName())) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params.length == 1 && params[0] == Map.class) {
                        method = m;
                        break;
                    }
                }
            }
            
            // Success only prints a log line; unlike market orders no button flashes, and a false
            // result is silent.
            if (method != null) {
                Object result = method.invoke(manager, order);
                if (result instanceof Boolean && (Boolean) result) {
                    System.out.println("✅ Pending order placed: " + orderType + " at " + priceFormat.format(price));
                }
            }
            
        } catch (Exception e) {
            System.err.println("DOM Pending order error: " + e.getMessage());
            showError("Pending order failed");
        }
    }
    
    private void flashButton(Button btn) {
        // Captures the style in force when the order returned and restores it after 300 ms; the
        // timeline plays once.
        String original = btn.getStyle();
        btn.setStyle(
            "-fx-background-color: #32CD32; " +
            "-fx-text-fill: white; " +
            "-fx-font-weight: bold; " +
            "-fx-font-size: 12px;"
        );
        
        Timeline flash = new Timeline(new KeyFrame(
            Duration.millis(300),
            e -> btn.setStyle(original)
        ));
        flash.play();
    }
    
    private void showError(String message) {
        Platform.runLater(() -> {
            // Queued onto the FX thread so the catch blocks can call it; showAndWait holds that
            // queued task until the dialog is dismissed.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    // ========== UTILITY ==========

    private String symbolName() {
        // Known codes get a readable name for the title, any other symbol is returned as is, and
        // null gives an empty string.
        if (symbol == null) return "";
        if (symbol.equals("EURUSD")) return "Euro vs US Dollar";
        if (symbol.equals("GBPUSD")) return "Pound Sterling vs US Dollar";
        if (symbol.equals("USDJPY")) return "US Dollar vs Yen";
        if (symbol.equals("USDCHF")) return "US Dollar vs Swiss Franc";
        if (symbol.equals("XAUUSD")) return "Gold Spot";
        if (symbol.equals("XAGUSD")) return "Silver Spot";
        return symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public void close() {
        // Stops the timeline, when one has been assigned, before the stage closes; the Close
        // button also comes through here.
        if (priceUpdateTimeline != null) priceUpdateTimeline.stop();
        super.close();
    }
}
