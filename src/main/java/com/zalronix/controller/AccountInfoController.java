package com.zalronix.controller;

import com.zalronix.model.AccountDetails;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

/**
 * BS Trader Platform - Account Information Bar Controller
 * 
 * Controls the account information bar.
 * Displays balance, equity, margin, and connection status.
 * 
 * FEATURES:
 * - Balance display
 * - Equity display  
 * - Margin information
 * - Connection status
 * - Color coding based on free margin
 * 
 * THREAD SAFETY:
 * All UI updates wrapped in Platform.runLater()
 */
public class AccountInfoController implements Initializable {
    
    @FXML private AnchorPane accountInfoRoot;
    @FXML private HBox accountInfoContainer;
    @FXML private Label balanceLabel;
    @FXML private Label equityLabel;
    @FXML private Label marginLabel;
    @FXML private Label freeMarginLabel;
    @FXML private Label marginLevelLabel;
    @FXML private Label connectionStatusLabel;
    @FXML private Label clientNameLabel;
    
    /**
     * Both styles draw only a bottom border (widths top right bottom left = 0 0 1 0); danger
     * changes just the colours.
     */
    private static final String DEFAULT_BACKGROUND_STYLE = "-fx-background-color: #E0E0E0; -fx-border-color: #CCCCCC; -fx-border-width: 0 0 1 0;";
    private static final String DANGER_BACKGROUND_STYLE = "-fx-background-color: #FFCCCC; -fx-border-color: #FF0000; -fx-border-width: 0 0 1 0;";
    
    /**
     * Holds the most recent controller created by FXML loading; if the view is loaded again,
     * getInstance returns the newer one.
     */
    private static AccountInfoController instance;

    /**
     * Registers this instance before any placeholders are set, so getInstance is non-null as soon
     * as initialize starts.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        instance = this;
        
        System.out.println("═══════════════════════════════════════");
        System.out.println("📊 AccountInfoController initialized");
        System.out.println("═══════════════════════════════════════");
        
        setInitialPlaceholders();
        
        System.out.println("✅ AccountInfoController ready");
    }
    
    /**
     * Get the singleton instance of AccountInfoController.
     * 
     * @return AccountInfoController instance, or null if not yet initialized
     */
    public static AccountInfoController getInstance() {
        return instance;
    }
    
    /**
     * Set initial placeholder values
     */
    private void setInitialPlaceholders() {
        // Null checks let the controller work with layouts that omit some labels.
        if (balanceLabel != null) balanceLabel.setText("--");
        if (equityLabel != null) equityLabel.setText("--");
        if (marginLabel != null) marginLabel.setText("--");
        if (freeMarginLabel != null) freeMarginLabel.setText("--");
        if (marginLevelLabel != null) marginLevelLabel.setText("--");
        if (clientNameLabel != null) clientNameLabel.setText("--");
        if (connectionStatusLabel != null) {
            connectionStatusLabel.setText("Disconnected");
            connectionStatusLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
        }
    }
    
    /**
     * Update all account information
     * 
     * @param details AccountDetails object
     */
    public void updateAccountInfo(AccountDetails details) {
        // All label and style changes are queued on the JavaFX thread, so these update methods can
        // be called from any thread.
        Platform.runLater(() -> {
        	// A null details object resets the bar to placeholders and the normal background
        	// instead of failing.
        	if (details == null) {
                setInitialPlaceholders();
                if (accountInfoRoot != null) {
                    accountInfoRoot.setStyle(DEFAULT_BACKGROUND_STYLE);
                }
                return;
            }
            
            System.out.println("═══════════════════════════════════════");
            System.out.println("📊 UPDATING ACCOUNT INFO BAR");
            System.out.println("   Account: " + details.getAccountNumber());
            System.out.println("   Balance: $" + details.getBalance());
            System.out.println("   Equity: $" + details.getEquity());
            
            // Update labels
            if (balanceLabel != null) {
                balanceLabel.setText(String.format("%.2f", details.getBalance()));
            }
            
            if (equityLabel != null) {
                equityLabel.setText(String.format("%.2f", details.getEquity()));
            }
            
            if (marginLabel != null) {
                marginLabel.setText(String.format("%.2f", details.getMargin()));
            }
            
            if (freeMarginLabel != null) {
                freeMarginLabel.setText(String.format("%.2f", details.getFreeMargin()));
            }
            
            if (marginLevelLabel != null) {
                // The doubled percent sign prints a literal "%", for example 153.2 becomes
                // "153.20%".
                marginLevelLabel.setText(String.format("%.2f%%", details.getMarginLevel()));
            }
            
            // Change background color based on free margin status
            if (accountInfoRoot != null) {
                // Only a strictly negative free margin turns the bar red; exactly zero keeps the
                // normal style.
                if (details.getFreeMargin() < 0) {
                    // Danger: Negative free margin
                    accountInfoRoot.setStyle(DANGER_BACKGROUND_STYLE);
                } else {
                    // Normal background
                    accountInfoRoot.setStyle(DEFAULT_BACKGROUND_STYLE);
                }
            }
            
            System.out.println("✅ Account info bar updated");
        });
    }
    
    /**
     * Update connection status
     * 
     * @param connected true if connected, false if disconnected
     */
    public void updateConnectionStatus(boolean connected) {
        Platform.runLater(() -> {
            if (connectionStatusLabel != null) {
                if (connected) {
                    connectionStatusLabel.setText("Connected");
                    connectionStatusLabel.setStyle("-fx-text-fill: #008000; -fx-font-weight: bold;");
                    System.out.println("✅ Connection status: Connected");
                } else {
                    connectionStatusLabel.setText("Disconnected");
                    connectionStatusLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
                    System.out.println("⚠️ Connection status: Disconnected");
                }
            }
        });
    }
    
    /**
     * Update client name
     * 
     * @param clientName The client name to display
     */
    public void updateClientName(String clientName) {
        Platform.runLater(() -> {
            // A null or empty name is ignored, so the previously shown name stays in place.
            if (clientNameLabel != null && clientName != null && !clientName.isEmpty()) {
                clientNameLabel.setText(clientName);
                System.out.println("✅ Client name updated: " + clientName);
            }
        });
    }
    
    /**
     * Update trades information - not displayed in this layout, only logs a warning
     */
    public void updateTradesInfo(int openTrades, int pendingOrders, double totalProfit, double totalVolume) {
        // Only logs; it does not touch the UI, so it needs no runLater.
        System.out.println("⚠️ updateTradesInfo called but trades info not displayed in new layout");
    }
    
    /**
     * Update only equity
     * 
     * @param equity New equity value
     */
    public void updateEquity(double equity) {
    	// Updates only the equity label and leaves the background colour unchanged, even if free
    	// margin has changed.
    	Platform.runLater(() -> {
            if (equityLabel != null) {
                equityLabel.setText(String.format("%.2f", equity));
            }
        });
    }
    
    /**
     * Update account details
     * 
     * @param details AccountDetails object
     */
    public void updateAccountDetails(AccountDetails details) {
        // Delegate to updateAccountInfo
        updateAccountInfo(details);
    }

	
}
