package com.zalronix.controller;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.util.Duration;

public class StatusBarController implements Initializable {
    
    @FXML private Label connectionStatusLabel;
    @FXML private Label marketDataLabel;
    
    private String currentAccountType = "LIVE"; // Default to Live
    private boolean isConnected = false;
    private String marketDataInfo;
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Initialize with disconnected status
        connectionStatusLabel.setText("Connection: Disconnected");
        
        // Refresh the market time every second
        updateMarketTime();
        Timeline marketTimer = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
            updateMarketTime();
        }));
        marketTimer.setCycleCount(Timeline.INDEFINITE);
        marketTimer.play();
    }
    
    private void updateMarketTime() {
        if (marketDataInfo != null) {
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        marketDataLabel.setText("Market Time: " + dateFormat.format(new Date()));
    }
    
    public void setConnectionStatus(String status) {
        // This method expects "Connected" or "Disconnected" as input
        isConnected = status.equals("Connected");
        updateConnectionLabel();
    }
    
    // Sets the account type (Demo or Live)
    public void setAccountType(String accountType) {
        this.currentAccountType = (accountType != null) ? accountType : "LIVE"; // Default to Live if null
        updateConnectionLabel();
    }

    private void updateConnectionLabel() {
        // Determine the display name for the account type
        // DEMO becomes "Demo", anything else (LIVE or null) becomes "Live"
        String accountDisplayType = "DEMO".equalsIgnoreCase(currentAccountType) ? "Demo" : "Live";
        
        String connectionStatusText = isConnected ? "Connected" : "Disconnected";
        // Format: "Live Server: Connected" or "Demo Server: Disconnected"
        connectionStatusLabel.setText(accountDisplayType + " Server: " + connectionStatusText);

        if (isConnected) {
            connectionStatusLabel.setStyle("-fx-text-fill: #2ecc71;"); // Green for connected
        } else {
            connectionStatusLabel.setStyle("-fx-text-fill: #e74c3c;"); // Red for disconnected
        }
    }

    public void setMarketDataInfo(String info) {
        marketDataInfo = info;
        marketDataLabel.setText(info);
    }
}
