package com.zalronix.bsl.runtime;
import com.zalronix.bsl.indicator.IndicatorContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

/**
 * BSLEngine
 * Singleton engine untuk manage multiple robot instances
 */
public class BSLEngine {
    
    private static BSLEngine instance;
    
    private Map<String, RobotInstance> activeRobots = new ConcurrentHashMap<>();
    private ScheduledExecutorService  tickScheduler;
    private volatile boolean          autoTradingEnabled = false;
    
    /**
     * RobotInstance
     * Represents single running robot on specific symbol
     */
    public static class RobotInstance {
        public String      id;
        public String      robotName;
        public String      symbol;
        public String      timeframe;
        public File        sourceFile;
        public BSLContext  context;
        public BSLExecutor executor;
        public BSLInterpreter interpreter;
        public boolean     useInterpreter = false;
        
        public RobotSettings  settings;
        public RobotState     state = RobotState.STOPPED;
        public long           startTime;
        public int            tickCount = 0;
        public String         lastError;
        public BSLRobotIndicatorCalculator indicatorCalc = new BSLRobotIndicatorCalculator();
        
        public int    totalOrders = 0;
        public double totalProfit = 0;
        public double lastProcessedBid = 0;
        public java.util.Map<String, Object> savedUserInputs = null;  // saved input override
        public volatile boolean inputsDirty = false;  // true = user ubah input
        
        public transient java.util.concurrent.ScheduledFuture<?> tickFuture;
        public transient java.util.concurrent.ScheduledFuture<?> timerFuture;
        public transient Object chartController;
        public int indicatorCounted = 0;  // Track barsCalculated (indicatorCounted)
        public IndicatorContext indicatorContext = null;  // indicator state
    }
    
    /**
     * RobotState
     * Enum defining possible states for robot instance
     */
    public enum RobotState {
        STOPPED,
        INITIALIZING,
        RUNNING,
        PAUSED,
        ERROR
    }

    private void updateRobotEnvironmentPrices(RobotInstance instance) {
        if (!instance.useInterpreter || instance.interpreter == null) return;

        BSLEnvironment env = instance.interpreter.getEnvironment();
        BSLTradingBridge bridge = BSLTradingBridge.getInstance();

        // Update Bid/Ask
        double bid = bridge.getBid(instance.symbol);
        double ask = bridge.getAsk(instance.symbol);
        
        if (bid > 0) {
            env.setVariable("Ask", BSLValue.fromDouble(ask));
            env.setVariable("Bid", BSLValue.fromDouble(bid));
        }

        bridge.setCurrentSymbol(instance.symbol);

        // Update Point dan Digits
        env.setVariable("Point",  BSLValue.fromDouble(bridge.getPoint()));
        env.setVariable("Digits", BSLValue.fromInt(bridge.getDigits()));
    }
    
    // ═══════════════════════════════════════════════════════
    // BROKER PERMISSION HANDLING
    // ═══════════════════════════════════════════════════════
    
    private void logToFile(String msg) {
        try {
            String home = System.getProperty("user.home");
            java.io.File f = new java.io.File(home, "zalronix_robot_debug.log");
            try (java.io.FileWriter fw = new java.io.FileWriter(f, true);
                 java.io.PrintWriter pw = new java.io.PrintWriter(fw)) {
                pw.println("[" + java.time.LocalDateTime.now().toString() + "] " + msg);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Called when broker sends updated trading permissions.
     * Handles EA allowed/blocked state changes from server.
     */
    public void onTradingPermissionsUpdate(boolean isEAAllowed) {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🔐 BSLEngine: TRADING PERMISSIONS UPDATE — EA " + (isEAAllowed ? "ENABLED" : "DISABLED"));
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        if (!isEAAllowed) {
            // EA DISABLED - Stop autoTrading and running robots
            autoTradingEnabled = false;
            int stopped = 0;
            for (RobotInstance robot : activeRobots.values()) {
                if (robot.state == RobotState.RUNNING || robot.state == RobotState.PAUSED) {
                    robot.state = RobotState.STOPPED;
                    stopped++;
                    System.out.println("   🛑 Stopped: " + robot.robotName + " on " + robot.symbol);
                }
            }
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("⛔ EA DISABLED BY BROKER — " + stopped + " robot(s) stopped");
            System.out.println("   AutoTrading: DISABLED");
            System.out.println("   Existing trades remain OPEN (not affected)");
            System.out.println("═══════════════════════════════════════════════════════════════");
        } else {
            // EA ENABLED - Can start robots
            System.out.println("✅ EA ENABLED BY BROKER — Trader can now start robots manually");
            // Don't auto-start, let trader control
        }
    }
    
    /**
     * Show dialog when trader tries to start EA but broker has disabled it
     */
    public static void showPermissionDeniedDialog(String title, String reason) {
        try {
            // Create dialog
            javafx.stage.Stage dialog = new javafx.stage.Stage();
            dialog.initStyle(javafx.stage.StageStyle.UNDECORATED);
            dialog.setAlwaysOnTop(true);
            
            // Build dialog content
            javafx.scene.layout.VBox root = new javafx.scene.layout.VBox();
            root.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #999999; -fx-border-width: 1;");
            root.setPrefWidth(420);
            
            // Title bar
            javafx.scene.layout.HBox titleBar = new javafx.scene.layout.HBox();
            titleBar.setStyle("-fx-background-color: #1a3a5c; -fx-padding: 8 12;");
            titleBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            javafx.scene.control.Label titleLbl = new javafx.scene.control.Label("⚠ " + title);
            titleLbl.setStyle("-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold;");
            javafx.scene.layout.HBox.setHgrow(titleLbl, javafx.scene.layout.Priority.ALWAYS);
            javafx.scene.control.Button closeBtn = new javafx.scene.control.Button("✕");
            closeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-font-size: 14px; -fx-cursor: hand;");
            closeBtn.setOnAction(e -> dialog.close());
            titleBar.getChildren().addAll(titleLbl, closeBtn);
            
            // Message
            javafx.scene.control.Label msgLbl = new javafx.scene.control.Label(reason);
            msgLbl.setStyle("-fx-font-size: 13px; -fx-text-fill: #333333; -fx-padding: 20 20 10 20;");
            msgLbl.setWrapText(true);
            
            // OK button
            javafx.scene.control.Button okBtn = new javafx.scene.control.Button("OK");
            okBtn.setStyle("-fx-background-color: #1a3a5c; -fx-text-fill: white; -fx-font-size: 13px; " +
                    "-fx-padding: 6 30; -fx-cursor: hand; -fx-background-radius: 3;");
            okBtn.setOnAction(e -> dialog.close());
            javafx.scene.layout.HBox btnBar = new javafx.scene.layout.HBox(okBtn);
            btnBar.setAlignment(javafx.geometry.Pos.CENTER);
            btnBar.setStyle("-fx-padding: 10 0 15 0;");
            
            root.getChildren().addAll(titleBar, msgLbl, btnBar);
            
            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            dialog.setScene(scene);
            
            // Make draggable
            double[] offset = new double[2];
            titleBar.setOnMousePressed(e -> { offset[0] = e.getSceneX(); offset[1] = e.getSceneY(); });
            titleBar.setOnMouseDragged(e -> {
                dialog.setX(e.getScreenX() - offset[0]);
                dialog.setY(e.getScreenY() - offset[1]);
            });
            
            // Show and wait until closed
            dialog.showAndWait();
            
        } catch (Exception e) {
            System.err.println("❌ Error showing permission dialog: " + e.getMessage());
        }
    }
    
    /**
     * Shutdown engine
     */
    public void shutdown() {
        System.out.println("🛑 Shutting down BSL Engine...");
        
        // Detach semua robot
        for (String robotId : new ArrayList<>(activeRobots.keySet())) {
            detachRobot(robotId);
        }
        
        // Shutdown scheduler
        tickScheduler.shutdown();
        
        autoTradingEnabled = false;
        
        System.out.println("✅ BSL Engine shutdown complete");
    }
    
    /**
     * SHUTDOWN WITHOUT DEINIT CALL
     * Just stops tick loops without calling OnDeinit() eventHandler
     */
    public void shutdownWithoutDeinit() {
        System.out.println("🛑 BSLEngine safe shutdown (no OnDeinit)...");
        
        // Stop robots tanpa call OnDeinit
        for (RobotInstance robot : new ArrayList<>(activeRobots.values())) {
            try {
                robot.state = RobotState.STOPPED;
                
                // Cancel schedulers
                if (robot.tickFuture != null) {
                    robot.tickFuture.cancel(false);
                    robot.tickFuture = null;
                }
                if (robot.timerFuture != null) {
                    robot.timerFuture.cancel(false);
                    robot.timerFuture = null;
                }
                
                System.out.println("   ✅ Robot stopped (no deinit): " + robot.robotName + " on " + robot.symbol);
            } catch (Exception e) {
                System.err.println("   ⚠️ Error stopping robot " + robot.robotName + ": " + e.getMessage());
            }
        }
        
        // Clear activeRobots tanpa deinit
        activeRobots.clear();
        
        // Shutdown global tickScheduler tanpa await
        try { tickScheduler.shutdownNow(); } catch (Exception ignored) {}
        
        autoTradingEnabled = false;
        
        System.out.println("✅ BSLEngine safe shutdown complete — trades remain open on server");
    }
    
    /**
     * Start autoTrading:
     * Check broker permission first
     */
    public void startAutoTrading() {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🤖 BSLEngine: STARTING AUTO TRADING");
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        // ✅ CHECK BROKER PERMISSION via TradingIntegrationManager
        try {
            com.zalronix.chart.integration.TradingIntegrationManager mgr = 
                com.zalronix.chart.integration.TradingIntegrationManager.getInstance();
            if (!mgr.isEAAllowed()) {
                System.out.println("⛔ EA BLOCKED — broker has disabled Expert Advisors");
                javafx.application.Platform.runLater(() ->
                    showPermissionDeniedDialog("Expert Advisors Disabled",
                        "Your broker has disabled Expert Advisors (Robots) for your account.\n\n" +
                        "Please contact your broker for more information."));
                return;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Could not check EA permission: " + e.getMessage());
            // Allow to continue anyway
        }
        
        // Start account data refresh
        com.zalronix.bsl.runtime.BSLTradingBridge bridge =
            com.zalronix.bsl.runtime.BSLTradingBridge.getInstance();
        // Immediate refresh first
        bridge.refreshAccountDataFromFXThread();
        // Then start periodic refresh
        bridge.startAccountDataRefresh();
        
        autoTradingEnabled = true;
        
        // Resume paused robots
        for (RobotInstance robot : activeRobots.values()) {
            if (robot.state == RobotState.PAUSED) {
                robot.state = RobotState.RUNNING;
                System.out.println("   ▶️ Resumed: " + robot.robotName + " on " + robot.symbol);
            } else if (robot.state == RobotState.RUNNING) {
                System.out.println("   ✅ Already running: " + robot.robotName + " on " + robot.symbol);
            }
        }
        
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("✅ AutoTrading ENABLED - " + getRunningRobotsCount() + " robot(s) active");
        System.out.println("═══════════════════════════════════════════════════════════════");
    }
    
    /**
     * Stop autoTrading:
     * Pause semua robots
     */
    public void stopAutoTrading() {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🤖 BSLEngine: STOPPING AUTO TRADING");
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        autoTradingEnabled = false;
        
        // Pause all running robots
        for (RobotInstance robot : activeRobots.values()) {
            if (robot.state == RobotState.RUNNING) {
                robot.state = RobotState.PAUSED;
                System.out.println("   ⏸️ Paused: " + robot.robotName + " on " + robot.symbol);
            }
        }
        
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🛑 AutoTrading DISABLED - All robots paused");
        System.out.println("   Note: Existing trades remain OPEN");
        System.out.println("═══════════════════════════════════════════════════════════════");
    }
    
    /**
     * check apakah autoTrading enabled
     * @return true jika autoTrading aktif
     */
    public boolean isAutoTradingEnabled() {
        return autoTradingEnabled;
    }
    
    /**
     * Get jumlah robots yang running
     * @return jumlah robots dengan state RUNNING
     */
    public int getRunningRobotsCount() {
        int count = 0;
        for (RobotInstance robot : activeRobots.values()) {
            if (robot.state == RobotState.RUNNING) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * get total jumlah attached robots
     * @return total robots dilampirkan
     */
    public int getTotalRobotsCount() {
        return activeRobots.size();
    }
}
