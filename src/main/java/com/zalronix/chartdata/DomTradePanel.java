/*
 * Builds a JavaFX window holding a depth-of-market style price ladder for one symbol, plus
 * controls that send market and pending orders. The ladder levels are computed from the latest bid
 * and ask at fixed steps; they carry no volume. updatePrices may be called from any thread: it
 * hands off to the FX thread, stores the quote and has refreshLadder rewrite all 22 rows. The Sell
 * and Buy buttons send market orders at the stored quote, and the arrows on each row send pending
 * orders at that row's price. Both paths reach a trading integration manager by reflection and
 * pass it a map, and stop-loss and take-profit offsets are taken from the shared spinners. No
 * order goes out until a positive quote has arrived.
 */
package com.zalronix.chartdata;

import java.text.DecimalFormat;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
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
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * DOM (Depth of Market) Trading Panel
 * 
 * Features:
 * - 22 price levels (10 ask + 2 spread + 10 bid)
 * - Red-tinted ask rows at top, blue-tinted bid rows at bottom
 * - Spinner controls for SL, Volume, TP
 * - Sell/Close/Buy buttons
 */
public class DomTradePanel extends Stage {
    
    private String symbol;
    private int digits = 5;
    /**
     * One tick; ten ticks form both the ladder step and the unit of the sl and tp spinners, so
     * 0.00001 gives a step of 0.0001.
     */
    private double tickSize = 0.00001;
    private double contractSize = 100000;
    
    /**
     * Set only by the owner-aware constructor, after the delegated constructor has already built
     * the UI; positionNearOwner does nothing while it is null.
     */
    private Window owner;
    
    // Price state
    private double currentBid = 0;
    /**
     * Latest quote, written only on the FX thread by updatePrices; zero means no quote yet, which
     * sellMarket and buyMarket treat as a reason to return without sending.
     */
    private double currentAsk = 0;
    /**
     * Keep the quote that was current before the latest updatePrices call.
     */
    private double lastBid = 0;
    private double lastAsk = 0;
    
    // UI Components
    private static final int ASK_ROWS = 10;
    private static final int BID_ROWS = 10;
    /**
     * Row indices run 0–9 for levels above the ask, 10 for the ask itself, 11 for the bid itself
     * and 12–21 for levels below the bid.
     */
    private static final int ROW_COUNT = ASK_ROWS + BID_ROWS + 2; // 10 ask + 2 spread + 10 bid
    
    private VBox ladderBox;
    private Label titleLabel;
    private Label bidLabel;
    private Label askLabel;
    private Spinner<Double> volumeSpinner;
    private Spinner<Integer> slSpinner;
    private Spinner<Integer> tpSpinner;
    private Button sellButton;
    private Button buyButton;
    private Button closeButton;
    
    /**
     * Same order as the children of ladderBox, so an index here is also the row's visual position
     * from the top.
     */
    private PriceRow[] rows;
    /**
     * Built once from digits, so every price shown or logged has exactly that many decimals.
     */
    private DecimalFormat priceFormat;
    private Timeline priceUpdateTimeline;
    
    /**
     * Open DOM panel as a child window
     */
    public DomTradePanel(String symbol, int digits, double tickSize, double contractSize, Window owner) {
        // Delegation builds the whole UI first, which already sets modality to NONE; the calls
        // below then replace it before the stage is shown.
        this(symbol, digits, tickSize, contractSize);
        this.owner = owner;
        if (owner != null) {
            try {
                // initOwner and initModality must run before the stage is first shown; if either
                // throws, the exception is swallowed and the window stays without owner or
                // modality.
                this.initOwner(owner);
                // WINDOW_MODAL blocks input to the owner window, but not to other windows, while
                // this panel is open.
                this.initModality(Modality.WINDOW_MODAL);
            } catch (Exception ignored) {}
            // Position window
            this.setOnShown(e -> Platform.runLater(this::positionNearOwner));
        }
    }
    
    /**
     * Places the panel 20 px in from the owner's right edge and 60 px below its top, then keeps it
     * inside the primary screen's visible area with a 10 px margin. For example, an owner at
     * x=100, width 1200, and a panel 340 wide give x = 100+1200-340-20 = 940. The right and bottom
     * clamps run after the left and top ones, so they decide the result when the panel is larger
     * than the screen.
     */
    private void positionNearOwner() {
        if (owner == null) return;
        Rectangle2D vb = Screen.getPrimary().getVisualBounds();
        // The larger of the actual and minimum size is used, so the clamping never works with a
        // size below the 320×480 minimum.
        double w = Math.max(getWidth(), getMinWidth());
        double h = Math.max(getHeight(), getMinHeight());
        double x = owner.getX() + owner.getWidth() - w - 20;
        double y = owner.getY() + 60;
        if (x < vb.getMinX()) x = vb.getMinX() + 10;
        if (y < vb.getMinY()) y = vb.getMinY() + 10;
        if (x + w > vb.getMaxX()) x = vb.getMaxX() - w - 10;
        if (y + h > vb.getMaxY()) y = vb.getMaxY() - h - 10;
        setX(x);
        setY(y);
        toFront();
    }
    
    /**
     * Stores the instrument settings and builds the price pattern before initializeUI, since the
     * rows it creates format prices with priceFormat.
     */
    public DomTradePanel(String symbol, int digits, double tickSize, double contractSize) {
        this.symbol = symbol;
        this.digits = digits;
        this.tickSize = tickSize;
        this.contractSize = contractSize;
        
        // Create price format
        StringBuilder pattern = new StringBuilder("0.");
        // One zero per decimal digit: digits 5 yields "0.00000", so 1.1 is shown as 1.10000.
        for (int i = 0; i < digits; i++) {
            pattern.append("0");
        }
        this.priceFormat = new DecimalFormat(pattern.toString());
        
        initializeUI();
    }
    
    private void initializeUI() {
        // Window setup
        setTitle(symbol + ", " + describeSymbol());
        setResizable(true);
        setMinWidth(320);
        setMinHeight(480);
        initModality(Modality.NONE);
        
        VBox content = new VBox(0);
        content.setStyle("-fx-background-color: #F0F0F0;");
        
        // Header
        HBox header = createHeader();
        content.getChildren().add(header);
        
        // Price ladder
        ScrollPane ladderScroll = createPriceLadder();
        VBox.setVgrow(ladderScroll, Priority.ALWAYS);
        content.getChildren().add(ladderScroll);
        
        // Trading controls
        VBox controls = createTradeControls();
        content.getChildren().add(controls);
        
        // The initial scene size is a little larger than the 320×480 minimum set above.
        Scene scene = new Scene(content, 340, 520);
        setScene(scene);
    }
    
    /**
     * The two growing spacers on either side keep the fixed-width Price and Trade labels centred
     * as the window is resized.
     */
    private HBox createHeader() {
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(8, 10, 8, 10));
        header.setStyle("-fx-background-color: #E8E8E8; -fx-border-color: #CCCCCC; -fx-border-width: 0 0 1 0;");
        
        Label priceHeader = new Label("Price");
        priceHeader.setFont(Font.font("Segoe UI", FontWeight.BOLD, 12));
        priceHeader.setPrefWidth(120);
        priceHeader.setAlignment(Pos.CENTER);
        
        Label tradeHeader = new Label("Trade");
        tradeHeader.setFont(Font.font("Segoe UI", FontWeight.BOLD, 12));
        tradeHeader.setPrefWidth(100);
        tradeHeader.setAlignment(Pos.CENTER);
        
        Region spacer1 = new Region();
        HBox.setHgrow(spacer1, Priority.ALWAYS);
        Region spacer2 = new Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);
        
        header.getChildren().addAll(spacer1, priceHeader, tradeHeader, spacer2);
        
        return header;
    }
    
    /**
     * Creates every PriceRow once; later quotes only change each row's text and colour and never
     * add or remove rows.
     */
    private ScrollPane createPriceLadder() {
        ladderBox = new VBox(0);
        ladderBox.setStyle("-fx-background-color: white;");
        
        rows = new PriceRow[ROW_COUNT];
        
        // Create 22 rows (10 ask + 2 spread + 10 bid)
        for (int i = 0; i < ROW_COUNT; i++) {
            boolean isAsk = (i < ASK_ROWS);
            // The two middle rows get no order arrows and a white background; they later show the
            // ask and the bid themselves.
            boolean isSpread = (i == ASK_ROWS || i == ASK_ROWS + 1);
            
            PriceRow row = new PriceRow(i, isAsk, isSpread);
            rows[i] = row;
            ladderBox.getChildren().add(row.getRow());
        }
        
        ScrollPane scroll = new ScrollPane(ladderBox);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: white; -fx-background: white;");
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        
        return scroll;
    }
    
    private VBox createTradeControls() {
        VBox controls = new VBox(8);
        controls.setPadding(new Insets(10));
        controls.setStyle("-fx-background-color: #F0F0F0; -fx-border-color: #CCCCCC; -fx-border-width: 1 0 0 0;");
        
        // Row 1: SL, Volume, TP controls
        HBox controlRow1 = new HBox(8);
        controlRow1.setAlignment(Pos.CENTER);
        
        Label slLabel = new Label("sl");
        slLabel.setFont(Font.font("Segoe UI", 11));
        
        // The sl and tp spinners count in units of ten ticks; 0 means the order is sent with
        // stop-loss or take-profit set to 0.
        slSpinner = new Spinner<>(0, 9999, 0, 1);
        slSpinner.setPrefWidth(60);
        slSpinner.setEditable(true);
        
        // Volume is a double spinner from 0.01 to 100 in 0.01 steps, and its value is read
        // unchanged into every order map.
        volumeSpinner = new Spinner<>(0.01, 100.0, 1.0, 0.01);
        volumeSpinner.setPrefWidth(75);
        volumeSpinner.setEditable(true);
        
        tpSpinner = new Spinner<>(0, 9999, 0, 1);
        tpSpinner.setPrefWidth(60);
        tpSpinner.setEditable(true);
        
        Label tpLabel = new Label("tp");
        tpLabel.setFont(Font.font("Segoe UI", 11));
        
        controlRow1.getChildren().addAll(slLabel, slSpinner, volumeSpinner, tpSpinner, tpLabel);
        
        // Row 2: Sell, Close, Buy buttons
        HBox buttonRow = new HBox(5);
        buttonRow.setAlignment(Pos.CENTER);
        
        sellButton = new Button("Sell");
        sellButton.setPrefSize(80, 28);
        sellButton.setStyle("-fx-background-color: #DC143C; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;");
        sellButton.setOnAction(e -> sellMarket());
        // The hover handlers swap between the normal and darker colour by setting the full style
        // string, which flashButton compares against.
        sellButton.setOnMouseEntered(e -> sellButton.setStyle("-fx-background-color: #B22222; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;"));
        sellButton.setOnMouseExited(e -> sellButton.setStyle("-fx-background-color: #DC143C; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;"));
        
        closeButton = new Button("Close");
        closeButton.setPrefSize(60, 28);
        closeButton.setStyle("-fx-background-color: #808080; -fx-text-fill: white; -fx-font-size: 11px;");
        // Goes through the overridden close, so the timeline is stopped before the stage closes.
        closeButton.setOnAction(e -> close());
        
        buyButton = new Button("Buy");
        buyButton.setPrefSize(80, 28);
        buyButton.setStyle("-fx-background-color: #4169E1; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;");
        buyButton.setOnAction(e -> buyMarket());
        buyButton.setOnMouseEntered(e -> buyButton.setStyle("-fx-background-color: #27408B; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;"));
        buyButton.setOnMouseExited(e -> buyButton.setStyle("-fx-background-color: #4169E1; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;"));
        
        buttonRow.getChildren().addAll(sellButton, closeButton, buyButton);
        
        controls.getChildren().addAll(controlRow1, buttonRow);
        
        return controls;
    }
    
    /**
     * Returns a small grey button that darkens on hover; it has no action handler attached.
     */
    private Button createStepButton(String symbol) {
        Button btn = new Button(symbol);
        btn.setStyle("-fx-background-color: #E0E0E0; -fx-font-size: 8px; -fx-padding: 2 4; -fx-min-width: 18; -fx-min-height: 14;");
        btn.setOnMouseEntered(e -> btn.setStyle("-fx-background-color: #D0D0D0; -fx-font-size: 8px; -fx-padding: 2 4; -fx-min-width: 18; -fx-min-height: 14;"));
        btn.setOnMouseExited(e -> btn.setStyle("-fx-background-color: #E0E0E0; -fx-font-size: 8px; -fx-padding: 2 4; -fx-min-width: 18; -fx-min-height: 14;"));
        return btn;
    }
    
    /**
     * Individual price row in the ladder
     */
    private class PriceRow {
        /**
         * A single ladder row: a price label on the left and, outside the two middle rows, sell
         * and buy arrows on the right that place pending orders at the row's current price.
         */
        private HBox rowBox;
        private Label priceLabel;
        /**
         * Left null for the two middle rows, which never create arrow buttons.
         */
        private Button sellLevelButton;
        private Button buyLevelButton;
        private int index;
        /**
         * Fixed when the row is built from its index, so it marks position above the ask and
         * decides the order type; it does not follow later repricing.
         */
        private boolean isAsk;
        private boolean isMid;
        /**
         * Zero until the first refreshLadder; while it is zero or negative the arrow clicks are
         * ignored.
         */
        private double price = 0;
        
        public PriceRow(int index, boolean isAsk, boolean isMid) {
            this.index = index;
            this.isAsk = isAsk;
            this.isMid = isMid;
            buildRow();
        }
        
        private void buildRow() {
            rowBox = new HBox(5);
            rowBox.setAlignment(Pos.CENTER);
            rowBox.setPadding(new Insets(2, 10, 2, 10));
            rowBox.setPrefHeight(24);
            
            // Background color
            String bgColor;
            if (isMid) {
                bgColor = "#FFFFFF";
            } else if (isAsk) {
                bgColor = "#FFE4E4"; // Light red tint
            } else {
                bgColor = "#E4E4FF"; // Light blue tint
            }
            rowBox.setStyle("-fx-background-color: " + bgColor + "; -fx-border-color: #E0E0E0; -fx-border-width: 0 0 1 0;");
            
            // Price label (center)
            priceLabel = new Label("0.00000");
            priceLabel.setFont(Font.font("Consolas", 12));
            priceLabel.setPrefWidth(100);
            priceLabel.setAlignment(Pos.CENTER);
            
            // Sell/Buy buttons (right side)
            HBox sideButtons = new HBox(3);
            sideButtons.setAlignment(Pos.CENTER);
            sideButtons.setPrefWidth(80);
            
            // Only the ask-side and bid-side rows get arrows; the ask and bid rows in the middle
            // are display only.
            if (!isMid) {
                sellLevelButton = new Button("▼");
                sellLevelButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #DC143C; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;");
                sellLevelButton.setOnMouseEntered(e -> sellLevelButton.setStyle("-fx-background-color: #FFE0E0; -fx-text-fill: #DC143C; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
                sellLevelButton.setOnMouseExited(e -> sellLevelButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #DC143C; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
                sellLevelButton.setOnAction(e -> onSellLevelClick());
                
                buyLevelButton = new Button("▲");
                buyLevelButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #4169E1; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;");
                buyLevelButton.setOnMouseEntered(e -> buyLevelButton.setStyle("-fx-background-color: #E0E0FF; -fx-text-fill: #4169E1; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
                buyLevelButton.setOnMouseExited(e -> buyLevelButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #4169E1; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
                buyLevelButton.setOnAction(e -> onBuyLevelClick());
                
                sideButtons.getChildren().addAll(sellLevelButton, buyLevelButton);
            }
            
            Region leftSpacer = new Region();
            HBox.setHgrow(leftSpacer, Priority.ALWAYS);
            
            rowBox.getChildren().addAll(priceLabel, leftSpacer, sideButtons);
        }
        
        private void onSellLevelClick() {
            if (price <= 0) return;
            // Rows above the ask sell at a higher price, so the order is a Sell Limit; rows below
            // the bid sell at a lower price, so it is a Sell Stop.
            String orderType = isAsk ? "Sell Limit" : "Sell Stop";
            System.out.println("📊 DOM: " + orderType + " at " + priceFormat.format(price));
            submitLevelOrder(orderType, price);
        }
        
        private void onBuyLevelClick() {
            if (price <= 0) return;
            // Mirrors the sell side: buying above the ask is a Buy Stop, and buying below the bid
            // is a Buy Limit.
            String orderType = isAsk ? "Buy Stop" : "Buy Limit";
            System.out.println("📊 DOM: " + orderType + " at " + priceFormat.format(price));
            submitLevelOrder(orderType, price);
        }
        
        /**
         * The flags passed here control only the highlight: the ask row is bold red, the bid row
         * bold blue, and all other rows plain black. They are separate from the isAsk and isMid
         * values fixed at construction.
         */
        public void setLevel(double price, boolean isAskLevel, boolean isMidLevel) {
            this.price = price;
            priceLabel.setText(priceFormat.format(price));
            
            if (isAskLevel) {
                priceLabel.setTextFill(Color.web("#DC143C")); // Red highlight
                priceLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 12));
            } else if (isMidLevel) {
                priceLabel.setTextFill(Color.web("#4169E1")); // Blue highlight
                priceLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 12));
            } else {
                priceLabel.setTextFill(Color.BLACK);
                priceLabel.setFont(Font.font("Consolas", FontWeight.NORMAL, 12));
            }
        }
        
        public HBox getRow() {
            return rowBox;
        }
    }
    
    /**
     * Update prices and refresh the ladder
     */
    public void updatePrices(double bid, double ask) {
        // Runs on the FX thread, so the fields and labels are changed only there even when a feed
        // thread calls this; the bid and ask arguments are captured by the lambda.
        Platform.runLater(() -> {
            // The previous quote is saved before being overwritten, so lastBid and lastAsk hold
            // the values from one update earlier.
            lastBid = currentBid;
            lastAsk = currentAsk;
            currentBid = bid;
            currentAsk = ask;
            
            refreshLadder(bid, ask);
        });
    }
    
    /**
     * With tickSize 0.00001, ask 1.10050 and bid 1.10040, the step is 0.0001. Row 0 gets 1.10150
     * and row 9 gets 1.10060. Rows 10 and 11 show 1.10050 and 1.10040, row 12 gets 1.10030 and row
     * 21 gets 1.09940. The spread is computed but plays no part in the row prices.
     */
    private void refreshLadder(double bid, double ask) {
        double spread = ask - bid;
        double step = tickSize * 10; // Price step for DOM levels
        
        // Update ask rows (top section) - prices above ask
        for (int i = 0; i < ASK_ROWS; i++) {
            // ASK_ROWS - i puts the highest price at the top: 10 steps above the ask for row 0,
            // and one step for row 9.
            double levelPrice = ask + ((ASK_ROWS - i) * step);
            rows[i].setLevel(levelPrice, false, false);
        }
        
        // Spread rows (middle section)
        rows[ASK_ROWS].setLevel(ask, true, false);     // Ask price row
        rows[ASK_ROWS + 1].setLevel(bid, false, true); // Bid price row
        
        // Update bid rows (bottom section) - prices below bid
        for (int i = 0; i < BID_ROWS; i++) {
            // i + 1 makes the first bid-side row one step below the bid rather than equal to it.
            double levelPrice = bid - ((i + 1) * step);
            rows[ASK_ROWS + 2 + i].setLevel(levelPrice, false, false);
        }
    }
    
    /**
     * Submit a pending order at a specific price level
     */
    private void submitLevelOrder(String orderType, double price) {
        double volume = volumeSpinner.getValue();
        int slPips = slSpinner.getValue();
        int tpPips = tpSpinner.getValue();
        
        // Calculate SL/TP prices
        double slPrice = 0;
        double tpPrice = 0;
        
        // The order type text decides the direction: anything containing "Buy" puts the stop-loss
        // below and the take-profit above, and every other type gets the reverse.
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
     * Execute immediate Sell at market
     */
    private void sellMarket() {
        double volume = volumeSpinner.getValue();
        int slPips = slSpinner.getValue();
        int tpPips = tpSpinner.getValue();
        
        double slPrice = 0;
        double tpPrice = 0;
        
        if (currentBid <= 0) return;
        if (slPips > 0) slPrice = currentBid + (slPips * tickSize * 10);
        if (tpPips > 0) tpPrice = currentBid - (tpPips * tickSize * 10);
        
        System.out.println("🔴 DOM SELL: " + symbol + " Vol=" + volume + " Price=" + currentBid);
        sendMarketOrder("SELL", symbol, volume, currentBid, slPrice, tpPrice);
    }
    
    /**
     * Execute immediate Buy at market
     */
    private void buyMarket() {
        double volume = volumeSpinner.getValue();
        int slPips = slSpinner.getValue();
        int tpPips = tpSpinner.getValue();
        
        double slPrice = 0;
        double tpPrice = 0;
        
        if (currentAsk <= 0) return;
        if (slPips > 0) slPrice = currentAsk - (slPips * tickSize * 10);
        if (tpPips > 0) tpPrice = currentAsk + (tpPips * tickSize * 10);
        
        System.out.println("🟢 DOM BUY: " + symbol + " Vol=" + volume + " Price=" + currentAsk);
        sendMarketOrder("BUY", symbol, volume, currentAsk, slPrice, tpPrice);
    }
    
    /**
     * Send market order through the trading integration manager
     */
    private void sendMarketOrder(String side, String symbol, double volume, double price, double sl, double tp) {
        try {
            Class<?> tiClass = Class.forName("com.zalronix.chart.integration.TradingIntegrationManager");
            Object instance = tiClass.getMethod("getInstance").invoke(null);
            if (instance == null) {
                // A null instance is reported as not connected, and nothing is sent.
                showError("Not connected to Broker Admin");
                return;
            }
            
            // The order id is the current time in milliseconds, as text.
            String orderId = String.valueOf(System.currentTimeMillis());
            
            java.util.Map<String, Object> msg = new java.util.HashMap<>();
            msg.put("orderId", orderId);
            msg.put("symbol", symbol);
            msg.put("side", side.toUpperCase());
            // side and type carry the same upper-case value, BUY or SELL.
            msg.put("type", side.toUpperCase());
            msg.put("orderType", "MARKET");
            msg.put("volume", volume);
            msg.put("price", price);
            msg.put("stopLoss", sl);
            msg.put("takeProfit", tp);
            msg.put("comment", "DOM Trade");
            msg.put("timestamp", System.currentTimeMillis());
            
            java.lang.reflect.Method method = null;
            for (java.lang.reflect.Method m : tiClass.getMethods()) {
                if ("sendTradeExecution".equals(m.getName())) {
                    Class<?>[] paramTypes = m.getParameterTypes();
                    if (paramTypes.length == 1 && paramTypes[0] == java.util.Map.class) {
                        method = m;
                        break;
                    }
                }
            }
            if (method == null) return;
            Object result = method.invoke(instance, msg);
            
            // Any result other than Boolean true, including null, ends the call silently with no
            // dialog and no flash.
            if (result instanceof Boolean && (Boolean) result) {
                // Visual feedback
                flashButton(side.equals("SELL") ? sellButton : buyButton);
            }
            
        } catch (Exception e) {
            System.err.println("DOM Trade error: " + e.getMessage());
            showError("Trade execution failed");
        }
    }
    
    /**
     * Send pending order through the trading integration manager
     */
    private void sendPendingOrder(String orderType, String symbol, double volume, double price, double sl, double tp) {
        try {
            Class<?> tiClass = Class.forName("com.zalronix.chart.integration.TradingIntegrationManager");
            Object instance = tiClass.getMethod("getInstance").invoke(null);
            if (instance == null) {
                showError("Not connected to Broker Admin");
                return;
            }
            
            String orderId = String.valueOf(System.currentTimeMillis());
            // The BUY or SELL side is derived from the same "Buy" substring test that
            // submitLevelOrder uses for the sl and tp direction.
            String side = orderType.contains("Buy") ? "BUY" : "SELL";
            
            java.util.Map<String, Object> msg = new java.util.HashMap<>();
            msg.put("orderId", orderId);
            msg.put("symbol", symbol);
            msg.put("side", side);
            msg.put("type", side);
            msg.put("orderType", orderType);
            msg.put("volume", volume);
            msg.put("price", price);
            msg.put("stopLoss", sl);
            msg.put("takeProfit", tp);
            msg.put("comment", "DOM Pending");
            msg.put("timestamp", System.currentTimeMillis());
            
            java.lang.reflect.Method method = null;
            for (java.lang.reflect.Method m : tiClass.getMethods()) {
                if ("sendTradeExecution".equals(m.getName())) {
                    Class<?>[] paramTypes = m.getParameterTypes();
                    if (paramTypes.length == 1 && paramTypes[0] == java.util.Map.class) {
                        method = m;
                        break;
                    }
                }
            }
            if (method == null) return;
            Object result = method.invoke(instance, msg);
            
            if (result instanceof Boolean && (Boolean) result) {
                System.out.println("✅ Pending order placed: " + orderType + " at " + priceFormat.format(price));
            }
            
        } catch (Exception e) {
            System.err.println("DOM Pending order error: " + e.getMessage());
            showError("Pending order failed");
        }
    }
    
    /**
     * Turns the button green for 300 ms, then restores the style that was captured on entry. If
     * the mouse leaves before the 300 ms are up, the hover handler sets the normal style first and
     * the restore then leaves that style in place.
     */
    private void flashButton(Button button) {
        String original = button.getStyle();
        String flash = "-fx-background-color: #32CD32; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;";
        button.setStyle(flash);
        new Timeline(new KeyFrame(Duration.millis(300), e -> {
            if (flash.equals(button.getStyle())) button.setStyle(original);
        })).play();
    }
    
    /**
     * Deferred with runLater so the dialog opens after the current handler returns; showAndWait
     * then blocks that later runnable until the user dismisses the dialog.
     */
    private void showError(String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    /**
     * A null symbol gives an empty description; an unlisted symbol returns itself, so the title
     * reads for example "ABC, ABC".
     */
    private String describeSymbol() {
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
        if (priceUpdateTimeline != null) {
            priceUpdateTimeline.stop();
        }
        super.close();
    }
}
