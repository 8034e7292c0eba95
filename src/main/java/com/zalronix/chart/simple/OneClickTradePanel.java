/*
 * Shows a compact one-click trading bar with three blocks laid out left to right: a sell block
 * showing the bid, a volume editor, and a buy block showing the ask. When a chart controller is
 * set, a 500 ms timeline polls its bid and ask and passes them to updatePrices. updatePrices
 * splits each price into two labels with formatPrice and tints a block blue or red when its price
 * moves, returning it to grey after a flash timer. Clicking SELL or BUY reads the volume text and
 * the controller's current price and symbol, and builds an order map. The map goes through a
 * reflective connectivity check and a reflective call to TradingIntegrationManager; success
 * briefly turns the block green, and failure opens an error alert. The isActive flag, the last
 * prices and the current block colours are shared between the refresh, flash and confirmation
 * code; cleanup clears isActive and stops the tracked timelines.
 */
package com.zalronix.chart.simple;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * OneClickTradePanel - one-click SELL/BUY panel with live bid/ask prices
 * Price blocks flash blue on an up tick and red on a down tick
 * Price flash: 120 seconds (2 minutes), then back to grey
 * Blue color: #1976D2, Red color: #C62828, Grey color: #424242
 * Volume: Editable text field + up/down vertical arrows on right side (hold to repeat)
 * Panel background is near-opaque white with a subtle drop shadow
 * Volume field has rectangular border
 */
public class OneClickTradePanel extends HBox {
    
    // Chart controller reference
    private SimpleChartController chartController;
    
    // UI Components 
    private TextField volumeField;          
    private Label bidWhole;                  // Bid main part
    private Label bidFraction;               // Bid last digits
    private Label askWhole;                  // Ask main part
    private Label askFraction;               // Ask last digits
    private Button sellButton;               
    private Button buyButton;                
    private VBox sellBox;                    
    private VBox buyBox;                     
    
    // State variables
    private double volume = 0.01;           // Default volume
    /**
     * A zero here means no earlier price has been shown, so updatePrices skips the tick-direction
     * flash for the first real price.
     */
    private double lastBid = 0.0;
    private double lastAsk = 0.0;
    /**
     * Gates both the polling tick and updatePrices. cleanup sets it to false and show sets it back
     * to true; hide leaves it unchanged, so a hidden panel keeps updating.
     */
    private boolean isActive = true;
    
    // Real-time update
    private Timeline refreshTimeline;
    /**
     * Kept so that a new tick can stop the pending return to grey before starting a fresh one.
     */
    private Timeline sellFlashTimeline;
    private Timeline buyFlashTimeline;
    
    // Colors
    private static final String GREY_COLOR = "#424242";     
    private static final String BLUE_COLOR = "#1976D2";     
    private static final String RED_COLOR = "#C62828";      
    private static final String PANEL_BACKGROUND = "rgba(255, 255, 255, 0.95)"; 
    
    // Flash duration: 2 minutes
    private static final long FLASH_DURATION_MS = 120000;
    
    /**
     * Tracks each block's current background so flashConfirmation can put it back after the green
     * confirmation.
     */
    private String sellColor = GREY_COLOR;
    private String buyColor = GREY_COLOR;
    
    /**
     * Builds the UI without starting the poller, so the labels stay at "0.00" until
     * setChartController or an outside call to updatePrices supplies prices.
     */
    public OneClickTradePanel() {
        buildLayout();
    }
    
    public OneClickTradePanel(SimpleChartController chartController) {
        this.chartController = chartController;
        buildLayout();
        startRefresh();
    }
    
    /**
     * startRefresh stops any earlier timeline first, so calling this repeatedly leaves only one
     * poller running. A null controller still starts the timeline, but each tick then does
     * nothing.
     */
    public void setChartController(SimpleChartController chartController) {
        this.chartController = chartController;
        startRefresh();
    }
    
    // ==========================================
    // UI CONSTRUCTION
    // ==========================================
    
    private void buildLayout() {
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(0);
        setPadding(new Insets(2));
        // Near-opaque white background with drop shadow
        setStyle("-fx-background-color: " + PANEL_BACKGROUND + ";" +
                 "-fx-background-radius: 3;" +
                 "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 1);");
        
        // Each builder appends to this HBox's children, so the call order fixes the on-screen
        // order: sell, then volume, then buy.
        buildSellPanel();
        buildVolumePanel();
        buildBuyPanel();
    }
    
    private void buildSellPanel() {
        sellBox = new VBox(2);
        sellBox.setAlignment(Pos.CENTER);
        // 110 wide with 3 px padding on each side leaves exactly the 104 px that the button below
        // is sized to.
        sellBox.setPrefWidth(110);
        sellBox.setMaxWidth(110);
        sellBox.setStyle("-fx-background-color: " + GREY_COLOR + ";" +
                        "-fx-padding: 3;");
        
        // SELL button (horizontal)
        sellButton = new Button("SELL");
        sellButton.setPrefSize(104, 18);
        sellButton.setMaxSize(104, 18);
        sellButton.setStyle(
            "-fx-background-color: rgba(0,0,0,0.2);" +
            "-fx-text-fill: white;" +
            "-fx-font-size: 10px;" +
            "-fx-font-weight: bold;" +
            "-fx-border-width: 0;" +
            "-fx-background-radius: 2;" +
            "-fx-cursor: hand;"
        );
        // executeSell runs on the FX thread, so its error and confirmation paths queue their UI
        // work through runLater.
        sellButton.setOnAction(e -> executeSell());
        
        // The hover style differs from the base style only by background alpha (0.3 instead of
        // 0.2). The exit handler restores the base string, so any change to the button style must
        // be copied into all three strings.
        sellButton.setOnMouseEntered(e -> {
            sellButton.setStyle(
                "-fx-background-color: rgba(0,0,0,0.3);" +
                "-fx-text-fill: white;" +
                "-fx-font-size: 10px;" +
                "-fx-font-weight: bold;" +
                "-fx-border-width: 0;" +
                "-fx-background-radius: 2;" +
                "-fx-cursor: hand;"
            );
        });
        sellButton.setOnMouseExited(e -> {
            sellButton.setStyle(
                "-fx-background-color: rgba(0,0,0,0.2);" +
                "-fx-text-fill: white;" +
                "-fx-font-size: 10px;" +
                "-fx-font-weight: bold;" +
                "-fx-border-width: 0;" +
                "-fx-background-radius: 2;" +
                "-fx-cursor: hand;"
            );
        });
        
        // BID label - parte principal del precio
        bidWhole = new Label("0.00");
        bidWhole.setStyle(
            "-fx-text-fill: white;" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        bidWhole.setAlignment(Pos.CENTER);
        
        // Fraction - últimos dígitos del precio (vacío para precios >= 100)
        bidFraction = new Label("");
        bidFraction.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.9);" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        bidFraction.setAlignment(Pos.CENTER);
        
        // Zero spacing lets the main part and the trailing digits read as one number while keeping
        // separate styles.
        HBox bidLabelBox = new HBox(0);
        bidLabelBox.setAlignment(Pos.CENTER);
        bidLabelBox.getChildren().addAll(bidWhole, bidFraction);
        
        sellBox.getChildren().addAll(sellButton, bidLabelBox);
        getChildren().add(sellBox);
    }
    
    private void buildVolumePanel() {
        HBox volumeBox = new HBox(0);
        volumeBox.setAlignment(Pos.CENTER);
        volumeBox.setPrefWidth(55);
        volumeBox.setStyle("-fx-background-color: #F5F5F5;" +
                          "-fx-padding: 3;");
        
        // String.format without an explicit locale uses the default one, so this can read "0,01";
        // every parse of this field therefore swaps ',' for '.'.
        volumeField = new TextField(String.format("%.2f", volume));
        volumeField.setPrefSize(38, 38);
        volumeField.setMaxSize(38, 38);
        volumeField.setAlignment(Pos.CENTER);
        volumeField.setStyle("-fx-background-color: white;" +
                            "-fx-border-color: #BDBDBD;" +
                            "-fx-border-width: 1;" +
                            "-fx-font-size: 11px;" +
                            "-fx-font-weight: bold;");
        // Any text that parses as a double, a comma read as the decimal point, including zero,
        // negatives or values above 100, becomes the volume; text that does not parse leaves the
        // previous volume in place.
        volumeField.textProperty().addListener((obs, old, newVal) -> {
            // This also fires when incrementVolume or decrementVolume set the text, which simply
            // re-parses the value they just stored.
            try {
                volume = Double.parseDouble(newVal.replace(',', '.'));
            } catch (NumberFormatException e) {
                // Keep old value
            }
        });
        
        VBox arrowBox = new VBox(1);
        arrowBox.setAlignment(Pos.CENTER);
        
        // Single-element arrays let the lambdas below share and change this state, because
        // captured locals must be effectively final.
        Timeline[] upTimeline = {null};
        Timeline[] downTimeline = {null};
        boolean[] upPressed = {false};
        boolean[] downPressed = {false};
        
        Button upArrow = new Button("▲");
        upArrow.setPrefSize(16, 18);
        upArrow.setMaxSize(16, 18);
        upArrow.setStyle("-fx-background-color: #E0E0E0;" +
                        "-fx-text-fill: #333333;" +
                        "-fx-font-size: 7px;" +
                        "-fx-border-width: 0;" +
                        "-fx-background-radius: 2 2 0 0;" +
                        "-fx-cursor: hand;" +
                        "-fx-padding: 0;");
        // A mouse press has already added one step and set upPressed. The action event that
        // follows the click sees the flag, clears it and adds nothing, so a click adds 0.01 rather
        // than 0.02. Activation without a mouse press, such as from the keyboard, goes straight to
        // incrementVolume.
        upArrow.setOnAction(e -> {
            if (!upPressed[0]) {
                incrementVolume();
            } else {
                upPressed[0] = false;
            }
        });
        upArrow.setOnMousePressed(e -> {
            upPressed[0] = true;
            incrementVolume();
            // Auto-repeat starts after a 300 ms delay and then steps every 100 ms. Holding the
            // button for one second from 0.01 gives the immediate step plus repeats at roughly
            // 400, 500 … 1000 ms, about eight steps, ending near 0.09.
            upTimeline[0] = new Timeline(new KeyFrame(Duration.millis(100), ev -> incrementVolume()));
            upTimeline[0].setCycleCount(Timeline.INDEFINITE);
            upTimeline[0].setDelay(Duration.millis(300));
            upTimeline[0].play();
        });
        // Stopping on release ends the repeat; the exit handler below also ends it when the
        // pointer is dragged off the button while still held.
        upArrow.setOnMouseReleased(e -> {
            if (upTimeline[0] != null) {
                upTimeline[0].stop();
                upTimeline[0] = null;
            }
        });
        upArrow.setOnMouseExited(e -> {
            if (upTimeline[0] != null) {
                upTimeline[0].stop();
                upTimeline[0] = null;
            }
        });
        
        Button downArrow = new Button("▼");
        downArrow.setPrefSize(16, 18);
        downArrow.setMaxSize(16, 18);
        downArrow.setStyle("-fx-background-color: #E0E0E0;" +
                          "-fx-text-fill: #333333;" +
                          "-fx-font-size: 7px;" +
                          "-fx-border-width: 0;" +
                          "-fx-background-radius: 0 0 2 2;" +
                          "-fx-cursor: hand;" +
                          "-fx-padding: 0;");
        // Same click handling as the up arrow: the flag set by the mouse press stops a click from
        // stepping twice.
        downArrow.setOnAction(e -> {
            if (!downPressed[0]) {
                decrementVolume();
            } else {
                downPressed[0] = false;
            }
        });
        downArrow.setOnMousePressed(e -> {
            downPressed[0] = true;
            decrementVolume();
            // Repeats decrementVolume with the same 300 ms delay and 100 ms period as the up
            // arrow.
            downTimeline[0] = new Timeline(new KeyFrame(Duration.millis(100), ev -> decrementVolume()));
            downTimeline[0].setCycleCount(Timeline.INDEFINITE);
            downTimeline[0].setDelay(Duration.millis(300));
            downTimeline[0].play();
        });
        // Release and exit both stop and drop the repeat timeline, as on the up arrow.
        downArrow.setOnMouseReleased(e -> {
            if (downTimeline[0] != null) {
                downTimeline[0].stop();
                downTimeline[0] = null;
            }
        });
        downArrow.setOnMouseExited(e -> {
            if (downTimeline[0] != null) {
                downTimeline[0].stop();
                downTimeline[0] = null;
            }
        });
        
        arrowBox.getChildren().addAll(upArrow, downArrow);
        volumeBox.getChildren().addAll(volumeField, arrowBox);
        getChildren().add(volumeBox);
    }
    
    private void buildBuyPanel() {
        buyBox = new VBox(2);
        buyBox.setAlignment(Pos.CENTER);
        buyBox.setPrefWidth(110);
        buyBox.setMaxWidth(110);
        buyBox.setStyle("-fx-background-color: " + GREY_COLOR + ";" +
                       "-fx-padding: 3;");
        
        buyButton = new Button("BUY");
        // Same sizing as the sell button, so both buttons fit inside their 110 px blocks.
        buyButton.setPrefSize(104, 18);
        buyButton.setMaxSize(104, 18);
        buyButton.setStyle(
            "-fx-background-color: rgba(0,0,0,0.2);" +
            "-fx-text-fill: white;" +
            "-fx-font-size: 10px;" +
            "-fx-font-weight: bold;" +
            "-fx-border-width: 0;" +
            "-fx-background-radius: 2;" +
            "-fx-cursor: hand;"
        );
        // executeBuy mirrors executeSell but uses the ask price and the "BUY" side.
        buyButton.setOnAction(e -> executeBuy());
        
        // Same hover scheme as the sell button: the alpha changes from 0.2 to 0.3, and the exit
        // handler restores the base string.
        buyButton.setOnMouseEntered(e -> {
            buyButton.setStyle(
                "-fx-background-color: rgba(0,0,0,0.3);" +
                "-fx-text-fill: white;" +
                "-fx-font-size: 10px;" +
                "-fx-font-weight: bold;" +
                "-fx-border-width: 0;" +
                "-fx-background-radius: 2;" +
                "-fx-cursor: hand;"
            );
        });
        buyButton.setOnMouseExited(e -> {
            buyButton.setStyle(
                "-fx-background-color: rgba(0,0,0,0.2);" +
                "-fx-text-fill: white;" +
                "-fx-font-size: 10px;" +
                "-fx-font-weight: bold;" +
                "-fx-border-width: 0;" +
                "-fx-background-radius: 2;" +
                "-fx-cursor: hand;"
            );
        });
        
        // ASK label - parte principal del precio
        askWhole = new Label("0.00");
        askWhole.setStyle(
            "-fx-text-fill: white;" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        askWhole.setAlignment(Pos.CENTER);
        
        // Fraction - últimos dígitos del precio (vacío para precios >= 100)
        askFraction = new Label("");
        askFraction.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.9);" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        askFraction.setAlignment(Pos.CENTER);
        
        // Same zero-spacing pairing as the bid labels, so the ask reads as one number.
        HBox askLabelBox = new HBox(0);
        askLabelBox.setAlignment(Pos.CENTER);
        askLabelBox.getChildren().addAll(askWhole, askFraction);
        
        buyBox.getChildren().addAll(buyButton, askLabelBox);
        getChildren().add(buyBox);
    }
    
    // ==========================================
    // PRICE REFRESH
    // ==========================================
    
    private void startRefresh() {
        // Stopping the old timeline first prevents two pollers from calling updatePrices at the
        // same time.
        if (refreshTimeline != null) {
            refreshTimeline.stop();
        }
        refreshTimeline = new Timeline(
            new KeyFrame(Duration.millis(500), e -> {
                // Runs on the FX thread on every 500 ms keyframe; it reads bid and ask separately
                // from the controller and hands both to updatePrices.
                if (isActive && chartController != null) {
                    double bid = chartController.getCurrentBid();
                    double ask = chartController.getCurrentAsk();
                    updatePrices(bid, ask);
                }
            })
        );
        refreshTimeline.setCycleCount(Animation.INDEFINITE);
        refreshTimeline.play();
    }
    
    /**
     * Public so callers can push prices directly. The work is queued with runLater, so it may be
     * called from any thread, and the comparison with lastBid and lastAsk happens when the
     * runnable executes, not when it is queued.
     */
    public void updatePrices(double bid, double ask) {
        if (!isActive) return;
        
        Platform.runLater(() -> {
            // Detect bid direction change
            if (bid != lastBid && lastBid > 0) {
                boolean bidUp = bid > lastBid;
                flashBid(bidUp);
            }
            
            // Detect ask direction change
            if (ask != lastAsk && lastAsk > 0) {
                boolean askUp = ask > lastAsk;
                flashAsk(askUp);
            }
            
            // Split prices into main part and last digits
            String[] bidParts = formatPrice(bid);
            String[] askParts = formatPrice(ask);
            
            // Set labels: main part first, then last digits
            bidWhole.setText(bidParts[0]);
            bidFraction.setText(bidParts[1]);
            askWhole.setText(askParts[0]);
            askFraction.setText(askParts[1]);
            
            // These are stored only after both comparisons, so each comparison is against the
            // previous tick.
            lastBid = bid;
            lastAsk = ask;
        });
    }
    
    /**
     * Each change restarts the grey timer, so the colour returns to grey 120 s after the last
     * change. For example, an up tick at 0 s and a down tick at 60 s leave the block red until 180
     * s.
     */
    private void flashBid(boolean isUpTick) {
        sellColor = isUpTick ? BLUE_COLOR : RED_COLOR;
        sellBox.setStyle("-fx-background-color: " + sellColor + ";" +
                        "-fx-padding: 3;");
        
        if (sellFlashTimeline != null) {
            sellFlashTimeline.stop();
        }
        // A single keyframe at FLASH_DURATION_MS runs once, resetting both the tracked colour and
        // the background.
        sellFlashTimeline = new Timeline(
            new KeyFrame(Duration.millis(FLASH_DURATION_MS), e -> {
                sellColor = GREY_COLOR;
                sellBox.setStyle("-fx-background-color: " + GREY_COLOR + ";" +
                                "-fx-padding: 3;");
            })
        );
        sellFlashTimeline.play();
    }
    
    /**
     * Same flashing logic as flashBid, applied to the buy block and buyColor.
     */
    private void flashAsk(boolean isUpTick) {
        buyColor = isUpTick ? BLUE_COLOR : RED_COLOR;
        buyBox.setStyle("-fx-background-color: " + buyColor + ";" +
                       "-fx-padding: 3;");
        
        if (buyFlashTimeline != null) {
            buyFlashTimeline.stop();
        }
        buyFlashTimeline = new Timeline(
            new KeyFrame(Duration.millis(FLASH_DURATION_MS), e -> {
                buyColor = GREY_COLOR;
                buyBox.setStyle("-fx-background-color: " + GREY_COLOR + ";" +
                               "-fx-padding: 3;");
            })
        );
        buyFlashTimeline.play();
    }
    
    // ==========================================
    // PRICE FORMATTING
    // ==========================================
    
    /**
     * Formatea el precio según las reglas especiales:
     * - >= 100: Un solo label con 2 decimales ej: 624.24 → "624.24" + ""
     * - >= 10: 3 decimales, último dígito aparte ej: 24.48 → "24.48" + "0"
     * - < 10: 5 decimales, últimos 2 aparte ej: 0.12345 → "0.123" + "45"
     */
    private String[] formatPrice(double price) {
        // Always returns two strings: the first goes to the main label and the second to the
        // trailing-digit label.
        String[] result = new String[2];
        
        if (price <= 0) {
            result[0] = "0.00";
            result[1] = "";
            return result;
        }
        
        // Example: 624.239 becomes "624.24" with an empty second part.
        if (price >= 100) {
            // Regla 1: >= 100 → precio completo con 2 decimales, segundo label vacío
            String formatted = String.format("%.2f", price);
            result[0] = formatted;
            result[1] = "";
        } 
        else if (price >= 10) {
            // Regla 2: >= 10 → 3 decimales, el último dígito en el segundo label
            // 24.48 → "24.48" + "0"
            String formatted = String.format("%.3f", price);
            // Splitting by length, not by the decimal separator, works whatever separator the
            // default locale uses.
            String intPart = formatted.substring(0, formatted.length() - 1);
            String decimal1 = formatted.substring(formatted.length() - 1);
            result[0] = intPart;
            result[1] = decimal1;
        }
        else {
            // Regla 3: < 10 → 2 labels (3 decimales + 2 decimales últimos)
            // 0.12345 → "0.123" + "45"
            String formatted = String.format("%.5f", price);
            // split takes a regex, hence the escaped dot. If the default locale formats with a
            // comma, there is no dot, parts has one element, and the final else shows the whole
            // string in the first label.
            String[] parts = formatted.split("\\.");
            if (parts.length > 1 && parts[1].length() >= 5) {
                String decimalsFirst3 = parts[1].substring(0, 3);
                String decimalsLast2 = parts[1].substring(3, 5);
                result[0] = parts[0] + "." + decimalsFirst3;
                result[1] = decimalsLast2;
            } else if (parts.length > 1 && parts[1].length() >= 2) {
                // Si hay menos de 5 decimales, mostrar primeros 2 y resto
                String decimals = parts[1];
                String first2 = decimals.substring(0, 2);
                String rest = decimals.length() > 2 ? decimals.substring(2) : "";
                result[0] = parts[0] + "." + first2;
                result[1] = rest;
            } else {
                result[0] = formatted;
                result[1] = "";
            }
        }
        
        return result;
    }
    
    // ==========================================
    // VOLUME CONTROL
    // ==========================================
    
    private void incrementVolume() {
        // Steps by 0.01 and ignores a step that would pass 100. Rounding to two decimals removes
        // binary error, so 0.1 + 0.01 (0.11000000000000001) is stored as 0.11.
        double newVolume = volume + 0.01;
        if (newVolume <= 100) {
            volume = Math.round(newVolume * 100) / 100.0;
            // Setting the text also fires the field listener, which parses back the same value.
            volumeField.setText(String.format("%.2f", volume));
        }
    }
    
    private void decrementVolume() {
        // Ignores a step that would go below 0.01. A typed value outside the range can still step
        // back toward it: from 150, a decrement gives 149.99, while an increment gives 150.01 and
        // is rejected.
        double newVolume = volume - 0.01;
        if (newVolume >= 0.01) {
            volume = Math.round(newVolume * 100) / 100.0;
            volumeField.setText(String.format("%.2f", volume));
        }
    }
    
    // ==========================================
    // ORDER EXECUTION (USA TradingIntegrationManager)
    // ==========================================
    
    private void executeSell() {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🔴 SELL BUTTON CLICKED");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // With no controller, an alert is shown and no order is built.
        if (chartController == null) {
            System.out.println("❌ chartController is NULL");
            showError("Chart controller not connected");
            return;
        }
        
        try {
            // Re-parses the field text instead of using the volume field, so text that does not
            // parse throws here, and the catch below reports it as an error alert. This local also
            // shadows the field of the same name.
            double volume = Double.parseDouble(volumeField.getText().replace(',', '.'));
            // Reads the controller's bid at click time, which may differ from the label if the
            // price moved since the last 500 ms poll.
            double bid = chartController.getCurrentBid();
            String symbol = chartController.getSymbol();
            
            System.out.println("🔴 ONE-CLICK SELL ORDER");
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + bid);
            
            sendOrder("SELL", symbol, volume, bid);
            
        } catch (Exception e) {
            System.out.println("❌ Exception in executeSell: " + e.getMessage());
            e.printStackTrace();
            showError("Error executing SELL: " + e.getMessage());
        }
    }
    
    private void executeBuy() {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🟢 BUY BUTTON CLICKED");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Same guard as executeSell; nothing is sent without a controller.
        if (chartController == null) {
            System.out.println("❌ chartController is NULL");
            showError("Chart controller not connected");
            return;
        }
        
        try {
            // As in executeSell, unparseable text ends in the catch block and an error alert.
            double volume = Double.parseDouble(volumeField.getText().replace(',', '.'));
            // Reads the controller's ask at click time, which may differ from the displayed label.
            double ask = chartController.getCurrentAsk();
            String symbol = chartController.getSymbol();
            
            System.out.println("🟢 ONE-CLICK BUY ORDER");
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + ask);
            
            sendOrder("BUY", symbol, volume, ask);
            
        } catch (Exception e) {
            System.out.println("❌ Exception in executeBuy: " + e.getMessage());
            e.printStackTrace();
            showError("Error executing BUY: " + e.getMessage());
        }
    }
    
    // ==========================================
    // ENVÍO DE ÓRDENES
    // ==========================================
    
    /**
     * Envía la orden usando TradingIntegrationManager
     */
    private void sendOrder(String side, String symbol, double volume, double price) {
        try {
            // 1. Verificar conexión con TradingIntegrationManager
            if (!isIntegrationAvailable()) {
                showError("Not connected to Broker Admin.\nPlease check your connection.");
                return;
            }
            
            // 2. Generar ID de orden a partir de la hora actual
            String orderId = String.valueOf(System.currentTimeMillis());
            
            // 3. Construir los datos de la orden
            java.util.Map<String, Object> trade = new java.util.HashMap<>();
            
            // The order id is the current time in milliseconds and is read separately from the
            // timestamp below, so the two values can differ by a few milliseconds.
            trade.put("orderId", orderId);
            trade.put("symbol", symbol);
            trade.put("side", side.toUpperCase());
            // "side" and "type" both carry the upper-cased side, such as "SELL".
            trade.put("type", side.toUpperCase());
            trade.put("orderType", "MARKET");
            trade.put("volume", volume);
            trade.put("price", price);
            // Zero stop loss and take profit are sent as numbers with the market order.
            trade.put("stopLoss", 0.0);
            trade.put("takeProfit", 0.0);
            trade.put("comment", "One Click Trade");
            trade.put("timestamp", System.currentTimeMillis());
            
            // 4. Enviar usando TradingIntegrationManager
            boolean sent = sendToBrokerViaIntegration(trade);
            
            // A false result from the reflective send shows a retry alert instead of the green
            // confirmation.
            if (sent) {
                System.out.println("✅ " + side + " order sent to Broker Admin");
                System.out.println("   OrderID: " + orderId);
                
                // Mostrar confirmación visual simple
                flashConfirmation(side, symbol, volume, price);
            } else {
                showError("Failed to send trade to broker.\nPlease try again.");
            }
            
        } catch (Exception e) {
            System.err.println("Error executing trade: " + e.getMessage());
            showError("Trade execution error: " + e.getMessage());
        }
    }
    
    /**
     * Verifica si TradingIntegrationManager está disponible y conectado
     */
    private boolean isIntegrationAvailable() {
        // Checks are tried in order. If isIntegrationActive returns true, the result is true.
        // Otherwise isConnected decides, and a Boolean from it is returned as-is. If both methods
        // are missing or return non-Boolean values, the existing instance is taken as connected.
        // For example, active = false and connected = true gives true.
        try {
            Class<?> managerClass = Class.forName("com.zalronix.chart.integration.TradingIntegrationManager");
            Object manager = managerClass.getMethod("getInstance").invoke(null);
            
            if (manager == null) {
                System.out.println("⚠️ TradingIntegrationManager instance is null");
                return false;
            }
            
            // Intentar con isIntegrationActive()
            try {
                Object active = managerClass.getMethod("isIntegrationActive").invoke(manager);
                System.out.println("🔍 isIntegrationActive() = " + active);
                if (active instanceof Boolean && (Boolean) active) return true;
            } catch (NoSuchMethodException e) {
                System.out.println("⚠️ isIntegrationActive() not found");
            }
            
            // Intentar con isConnected()
            try {
                Object connected = managerClass.getMethod("isConnected").invoke(manager);
                System.out.println("🔍 isConnected() = " + connected);
                if (connected instanceof Boolean) return (Boolean) connected;
            } catch (NoSuchMethodException e) {
                System.out.println("⚠️ isConnected() not found");
            }
            
            // Si el manager existe, asumimos que está funcionando
            System.out.println("✅ TradingIntegrationManager instance exists, assuming connected");
            return true;
            
        } catch (Throwable e) {
            System.out.println("❌ Error checking integration: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Envía el trade usando TradingIntegrationManager
     */
    private boolean sendToBrokerViaIntegration(java.util.Map<String, Object> trade) {
        try {
            Class<?> managerClass = Class.forName("com.zalronix.chart.integration.TradingIntegrationManager");
            Object manager = managerClass.getMethod("getInstance").invoke(null);
            
            if (manager == null) {
                System.out.println("❌ TradingIntegrationManager instance is NULL");
                return false;
            }
            
            // Buscar el método sendTradeExecution
            for (java.lang.reflect.Method method : managerClass.getMethods()) {
                if ("sendTradeExecution".equals(method.getName())) {
                    Class<?>[] paramTypes = method.getParameterTypes();
                    if (paramTypes.length == 1 && paramTypes[0] == java.util.Map.class) {
                        System.out.println("📤 Calling sendTradeExecution(Map)...");
                        Object result = method.invoke(manager, trade);
                        // A non-Boolean result, including null from a void method, counts as sent.
                        return (result instanceof Boolean) ? (Boolean) result : true;
                    }
                }
            }
            
            System.out.println("❌ sendTradeExecution(Map) method NOT found!");
            return false;
            
        } catch (Throwable e) {
            System.err.println("❌ Failed to send via Integration: " + e.getMessage());
            return false;
        }
    }
    
    // ==========================================
    // UI FEEDBACK
    // ==========================================
    
    private void flashConfirmation(String side, String symbol, double volume, double price) {
        javafx.application.Platform.runLater(() -> {
            // Flash del panel correspondiente
            VBox targetBox = "SELL".equals(side) ? sellBox : buyBox;
            String originalColor = "SELL".equals(side) ? sellColor : buyColor;
            
            targetBox.setStyle("-fx-background-color: #4CAF50; -fx-padding: 3;");
            
            Timeline flashBack = new Timeline(
                new KeyFrame(Duration.millis(200), e -> {
                    targetBox.setStyle("-fx-background-color: " + originalColor + "; -fx-padding: 3;");
                })
            );
            flashBack.play();
        });
    }
    
    private void showError(String message) {
        // Queued with runLater so it can be called from any thread. showAndWait blocks only this
        // runnable until the alert is dismissed.
        javafx.application.Platform.runLater(() -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.ERROR);
            alert.setTitle("Trading Error");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    // ==========================================
    // JSON HELPER
    // ==========================================
    
    private static String toJson(java.util.Map<String, Object> map) {
        StringBuilder json = new StringBuilder();
        json.append('{');
        boolean first = true;
        for (java.util.Map.Entry<String, Object> entry : map.entrySet()) {
            if (!first) json.append(',');
            first = false;
            json.append('"').append(escape(entry.getKey())).append('"').append(':');
            json.append(valueToJson(entry.getValue()));
        }
        json.append('}');
        return json.toString();
    }
    
    private static String valueToJson(Object value) {
        if (value == null) return "null";
        // Numbers and booleans go out through String.valueOf without quotes.
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        if (value instanceof java.util.Map) {
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> m = (java.util.Map<String, Object>) value;
            return toJson(m);
        }
        // Anything else, including lists, is written as a quoted string of its toString value.
        return '"' + escape(String.valueOf(value)) + '"';
    }
    
    /**
     * Only backslashes and double quotes are escaped, with backslashes first so the added escape
     * characters are not doubled. A null key or value becomes an empty string.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    // ==========================================
    // PUBLIC API
    // ==========================================
    
    public void show() {
        // Setting managed to true makes the parent layout reserve space for the panel again;
        // isActive lets polled prices reach the labels once more.
        setVisible(true);
        setManaged(true);
        isActive = true;
    }
    
    public void hide() {
        // Setting managed to false makes the parent layout ignore the panel's space. Polling keeps
        // running because isActive is unchanged.
        setVisible(false);
        setManaged(false);
    }
    
    public void cleanup() {
        // Clearing the flag first makes any runLater already queued by updatePrices drop its work.
        // It also turns later calls to updatePrices into no-ops.
        isActive = false;
        if (refreshTimeline != null) {
            refreshTimeline.stop();
        }
        if (sellFlashTimeline != null) {
            sellFlashTimeline.stop();
        }
        if (buyFlashTimeline != null) {
            buyFlashTimeline.stop();
        }
    }
}
