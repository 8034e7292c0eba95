/*
 * Shows and manages the robots and indicators attached to one chart view. Robot rows are built
 * into a lazily created overlay panel and kept in a map keyed by robot id. Each robot in the
 * BSLEngine singleton is bound to this controller and its timeframe, and pending-order callbacks
 * from BSLTradingBridge are filtered by this chart's symbol. Indicators are attached to
 * BSLIndicatorEngine and tracked only through an id map. Public entry points hand their work to
 * the JavaFX thread with Platform.runLater, so map checks and UI changes run there in the order
 * they were submitted.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.BSLIndicatorEngine;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.bsl.runtime.BSLTradingBridge;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chartdata.RobotDialog;
import com.zalronix.controller.MainController;
import com.zalronix.service.JournalService;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * SimpleChartController - FXML controller for a chart.
 */
public class SimpleChartController {

    /**
     * Static, so one value is shared by every chart controller; volatile, so a write from any
     * thread is seen by the next read. attachRobot and updateAllRobotSmileys combine it with each
     * robot's own allowLiveTrading flag. updateAllRobotSmileysState takes the state as an argument
     * instead and never reads or writes this field.
     */
    private static volatile boolean globalAutoTradingEnabled = false;

    /**
     * Used only by attachRobot to switch on auto-trading after a robot that allows live trading is
     * attached; while it is null, that step is skipped.
     */
    private MainController mainController;

    /**
     * The overlay panel is added to this pane. If the pane is null when the panel is first built,
     * the panel exists but never enters the scene.
     */
    @FXML private AnchorPane chartPane;

    /**
     * Returns true if the mouse event lies within the scene bounds of a visible node.
     */
    private boolean isMouseOverNode(MouseEvent event, Node node) {
        // A null or invisible node counts as not under the pointer. Otherwise the node's local
        // bounds are converted to scene coordinates and tested against the event's scene point.
        // Any exception from that conversion also yields false.
        if (node == null || !node.isVisible()) return false;
        try {
            javafx.geometry.Bounds bounds = node.localToScene(node.getBoundsInLocal());
            return bounds.contains(event.getSceneX(), event.getSceneY());
        } catch (Exception e) { return false; }
    }

    private String symbol = "EURUSD";
    private String timeframe = "H1";
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Stays null unless assigned elsewhere, and is passed to the indicator engine exactly as it
     * stands.
     */
    private String chartId = null;

    /**
     * Both prices start at 0 and are handed to calculateIndicators when an indicator is attached,
     * so until they are set the first calculation sees zero prices.
     */
    private double currentBid = 0;
    private double currentAsk = 0;

    /**
     * Created on first robot attach. New rows are inserted at index 0, so the most recently
     * attached robot appears at the top.
     */
    private VBox robotIndicatorPanel;
    /**
     * ConcurrentHashMap from robot id to its display row. The refresh methods expect the icon
     * Label at child 0 and the name Label at child 1, as createRobotDisplayRow builds them.
     */
    private Map<String, HBox> attachedRobots = new ConcurrentHashMap<>();
    /**
     * Values are empty HBox placeholders that are never placed in the scene, so the map serves
     * only as a record of attached ids and a guard against duplicates.
     */
    private Map<String, HBox> attachedIndicators = new ConcurrentHashMap<>();

    private static SimpleChartController instance;

    /**
     * Initialize robot/indicator panel - ensures it's always on top and visible
     */
    private void initializeRobotIndicatorPanel() {
        // Makes the method idempotent: attachRobot calls it on every attach, and only the first
        // call builds the panel.
        if (robotIndicatorPanel != null) return;

        robotIndicatorPanel = new VBox(3);
        robotIndicatorPanel.setAlignment(Pos.TOP_RIGHT);
        robotIndicatorPanel.setPadding(new Insets(5));
        // Enable picking bounds for proper event routing
        robotIndicatorPanel.setPickOnBounds(true);
        // Together with pickOnBounds, this makes the panel's whole rectangle, including the gaps
        // between rows, receive mouse events instead of letting them fall through to the chart.
        robotIndicatorPanel.setMouseTransparent(false);

        // Consume context menu requests that target the panel itself (its empty area)
        robotIndicatorPanel.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            // Only requests whose target is the panel itself are consumed; requests that target a
            // row or its children pass on unchanged.
            if (event.getTarget() == robotIndicatorPanel) {
                System.out.println("🖱️ robotIndicatorPanel CONTEXT_MENU (empty area) - consuming");
                event.consume();
            }
        });

        // Pins the panel 80 px from the top and 10 px from the right of the chart pane.
        AnchorPane.setTopAnchor(robotIndicatorPanel, 80.0);
        AnchorPane.setRightAnchor(robotIndicatorPanel, 10.0);

        if (chartPane != null) {
            // The add is deferred again even when called on the FX thread, so the first robot row
            // joins the panel before the panel joins the pane. toFront runs after the add so the
            // panel sits above chart nodes already present.
            Platform.runLater(() -> {
                chartPane.getChildren().add(robotIndicatorPanel);
                // Ensure it's always on top
                robotIndicatorPanel.toFront();
                System.out.println("✅ Robot/Indicator panel initialized and brought to front");
            });
        }
    }

    /**
     * Attach robot to chart
     * Shows 😊 when the robot allows live trading AND global auto-trading is ON, otherwise 😐.
     * @param robotName Display name of the robot
     * @param robotId Unique ID of the robot
     * @param robotAllows Whether the robot's own settings allow live trading
     */
    public void attachRobot(String robotName, String robotId, boolean robotAllows) {
        // The duplicate check and the later put run in the same FX-thread task, so two attach
        // calls with the same id, queued one after the other, produce only one row.
        Platform.runLater(() -> {
            if (attachedRobots.containsKey(robotId)) {
                System.out.println("⚠️ Robot already attached: " + robotId);
                return;
            }

            // Bind the robot to this chart and its timeframe
            try {
                BSLEngine engine = BSLEngine.getInstance();
                // If the engine has no robot with this id, the row is still shown but no binding
                // happens. An exception from the engine is logged and does not stop the UI work
                // below.
                BSLEngine.RobotInstance robot = engine.getRobot(robotId);
                if (robot != null) {
                    robot.chartController = this;
                    robot.timeframe = this.timeframe;
                    System.out.println("✅ chartController set for robot: " + robotName + " on " + this.symbol + " " + this.timeframe);
                }
            } catch (Exception e) {
                System.out.println("⚠️ Could not set chartController: " + e.getMessage());
            }

            // Wire pending order chart listener so order lines appear on this chart
            final String currentSymbol = this.symbol;
            // Installed through a setter on the shared bridge singleton; detachRobot passes null
            // to the same setter.
            BSLTradingBridge.getInstance().setPendingOrderChartListener(new BSLTradingBridge.PendingOrderChartListener() {
                @Override
                public void onPendingOrderPlaced(String sym, long ticket, int orderType, double price, double sl, double tp) {
                    // Events with a null symbol, or a symbol other than this chart's, are ignored.
                    if (sym != null && sym.equals(currentSymbol)) {
                        SimpleChartController.this.addPendingOrderLine(ticket, orderType, price, sl, tp);
                    }
                }
                @Override
                public void onPendingOrderRemoved(String sym, long ticket) {
                    if (sym != null && sym.equals(currentSymbol)) {
                        SimpleChartController.this.removePendingOrderLine(ticket);
                    }
                }
            });

            initializeRobotIndicatorPanel();
            if (robotIndicatorPanel != null) {
                // Reapplies the same 80 px anchor that initializeRobotIndicatorPanel sets, so the
                // offset holds even when the panel already existed.
                AnchorPane.setTopAnchor(robotIndicatorPanel, 80.0);
            }

            // Create robot row - smiley depends on BOTH robot config AND global auto-trading switch
            boolean showLiveTrading = robotAllows && globalAutoTradingEnabled;
            HBox robotRow = createRobotDisplayRow(robotName, robotId, showLiveTrading);
            attachedRobots.put(robotId, robotRow);
            if (robotIndicatorPanel != null) {
                robotIndicatorPanel.getChildren().add(0, robotRow);
            }

            System.out.println("✅ Robot displayed: " + robotName + " (smiley=" + (showLiveTrading ? "😊" : "😐") +
                    ", robotAllows=" + robotAllows + ", globalEnabled=" + globalAutoTradingEnabled + ")");

            // Log to journal: Robot loaded on this symbol
            JournalService.getInstance().logRobotLoaded(
                symbol != null ? symbol : "N/A",
                robotName
            );

            // If the robot allows live trading, enable global AutoTrading via MainController
            if (robotAllows && !globalAutoTradingEnabled && mainController != null) {
                try {
                    mainController.onRobotAttached();
                    System.out.println("🟢 AutoTrading enabled automatically after robot attach");
                } catch (Exception e) {
                    System.err.println("⚠️ Could not enable AutoTrading via MainController: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Create robot display row
     * Shows 😐 for paused robots, 😊 for active trading robots
     */
    private HBox createRobotDisplayRow(String robotName, String robotId, boolean isActiveTrading) {
        // The child order set at the end of this method (icon first, name second) is what the
        // refresh methods cast and restyle by index.
        HBox row = new HBox(3);
        row.setAlignment(Pos.CENTER_RIGHT);
        row.setPadding(new Insets(2, 5, 2, 5));

        // GREEN background LIGHT for active trading, GREY for paused
        if (isActiveTrading) {
            // This style uses radius 3 and border width 1, while both refresh methods use 4 and
            // 1.5, so a row's border changes slightly on its first refresh even when its state is
            // unchanged.
            row.setStyle("-fx-background-color: rgba(46, 125, 50, 0.15); " +
                    "-fx-background-radius: 3; " +
                    "-fx-border-color: #2e7d32; " +
                    "-fx-border-radius: 3; " +
                    "-fx-border-width: 1;");
        } else {
            // GREY style for paused robots
            row.setStyle("-fx-background-color: rgba(255,255,255,0.9); " +
                    "-fx-background-radius: 3; " +
                    "-fx-border-color: #888888; " +
                    "-fx-border-radius: 3; " +
                    "-fx-border-width: 1;");
        }

        // Robot icon
        Label icon = new Label(isActiveTrading ? "😊" : "😐");
        icon.setStyle("-fx-font-size: 11px;");
        // The icon and the name are mouse-transparent so clicks land on the row, where the filters
        // below handle them.
        icon.setMouseTransparent(true); // Prevent icon from capturing events

        // Robot name
        Label nameLabel = new Label(robotName);
        nameLabel.setFont(Font.font("System", FontWeight.BOLD, 9));
        nameLabel.setStyle(isActiveTrading ? "-fx-text-fill: #2e7d32;" : "-fx-text-fill: #888888;");
        nameLabel.setMouseTransparent(true); // Prevent label from capturing events

        // IMPORTANT: Ensure row itself captures events
        row.setPickOnBounds(true);
        row.setMouseTransparent(false);

        // Context menu with settings and remove
        ContextMenu contextMenu = new ContextMenu();

        MenuItem settingsItem = new MenuItem("⚙ Settings...");
        settingsItem.setOnAction(e -> openRobotSettings(robotId, robotName));

        MenuItem removeItem = new MenuItem("❌ Remove");
        removeItem.setOnAction(e -> detachRobot(robotId));

        contextMenu.getItems().addAll(settingsItem, removeItem);

        // Use event filter instead of event handler
        // This captures the event BEFORE child nodes can consume it
        row.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            System.out.println("🤖 Robot row clicked: " + robotName +
                    " button=" + event.getButton() +
                    " clicks=" + event.getClickCount());

            // A double-click first delivers a click with count 1, which the single-click branch
            // consumes, and then one with count 2, which opens settings. Middle-button clicks
            // match no branch and are not consumed.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                openRobotSettings(robotId, robotName);
                event.consume(); // Stop event propagation
            } else if (event.getButton() == MouseButton.SECONDARY) {
                // The menu opens at the pointer's screen coordinates, anchored to the row.
                contextMenu.show(row, event.getScreenX(), event.getScreenY());
                event.consume(); // Stop event propagation
            } else if (event.getButton() == MouseButton.PRIMARY) {
                // Single left-click - consume to prevent chart interaction
                event.consume();
            }
        });

        // Also add mousePressed to ensure we capture the event early
        row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            System.out.println("🤖 Robot row pressed: " + robotName);
            // Every press on the row is consumed, whatever the button, so it does not reach the
            // row's children or bubble up to its parents.
            event.consume(); // Absorb mouse presses on row
        });

        row.getChildren().addAll(icon, nameLabel);
        // Stores the robot id on the row node.
        row.setUserData(robotId);

        return row;
    }

    /**
     * Update all robot smileys based on global auto-trading state
     * Also updates row colors: green=active robot, grey=paused
     */
    public void updateAllRobotSmileys() {
        // Reads the static global flag when the queued task runs, not when this method is called.
        Platform.runLater(() -> {
            try {
                BSLEngine engine = BSLEngine.getInstance();
                for (Map.Entry<String, HBox> entry : attachedRobots.entrySet()) {
                    String robotId = entry.getKey();
                    HBox row = entry.getValue();

                    // Rows with no children are skipped.
                    if (row != null && !row.getChildren().isEmpty()) {
                        // Check robot's own settings: BOTH allowLiveTrading AND global switch must be ON
                        boolean robotAllows = false;
                        // robotAllows stays false when the robot is missing, has no settings, or
                        // the lookup throws, so such rows always show 😐.
                        try {
                            BSLEngine.RobotInstance robot = engine.getRobot(robotId);
                            if (robot != null && robot.settings != null) {
                                robotAllows = robot.settings.allowLiveTrading;
                            }
                        } catch (Exception ignored) {}
                        boolean showLiveTrading = globalAutoTradingEnabled && robotAllows;
                        String smiley = showLiveTrading ? "😊" : "😐";

                        // The try block wraps the whole loop, so a failed cast on one row stops
                        // every later row from being refreshed in this pass.
                        Label icon = (Label) row.getChildren().get(0);
                        icon.setText(smiley);

                        // Update row style
                        if (showLiveTrading) {
                            row.setStyle("-fx-background-color: rgba(46, 125, 50, 0.15); " +
                                    "-fx-background-radius: 4; " +
                                    "-fx-border-color: #2e7d32; " +
                                    "-fx-border-radius: 4; " +
                                    "-fx-border-width: 1.5;");
                        } else {
                            // GREY style for paused
                            row.setStyle("-fx-background-color: rgba(255,255,255,0.9); " +
                                    "-fx-background-radius: 4; " +
                                    "-fx-border-color: #888888; " +
                                    "-fx-border-radius: 4; " +
                                    "-fx-border-width: 1.5;");
                        }

                        // Update name label color
                        if (row.getChildren().size() > 1) {
                            Label nameLabel = (Label) row.getChildren().get(1);
                            nameLabel.setStyle(showLiveTrading ? "-fx-text-fill: #2e7d32;" : "-fx-text-fill: #888888;");
                        }
                    }
                }
                System.out.println("✅ Updated " + attachedRobots.size() + " robot smileys (global=" + globalAutoTradingEnabled + ")");
            } catch (Exception e) {
                System.err.println("⚠️ Error updating smileys: " + e.getMessage());
            }
        });
    }

    /**
     * Update all robot smiley indicators based on the given auto trading state
     */
    public void updateAllRobotSmileysState(boolean isAutoTradingNow) {
        // Same restyling as updateAllRobotSmileys, except that the global state comes from the
        // argument, and the static flag is neither used nor changed.
        Platform.runLater(() -> {
            try {
                BSLEngine engine = BSLEngine.getInstance();
                for (String robotId : attachedRobots.keySet()) {
                    BSLEngine.RobotInstance robot = engine.getRobot(robotId);
                    // A missing robot or missing settings counts as not allowing live trading.
                    boolean robotAllows = robot != null && robot.settings != null ? robot.settings.allowLiveTrading : false;
                    boolean showLiveTrading = isAutoTradingNow && robotAllows;

                    HBox row = attachedRobots.get(robotId);
                    if (row != null && !row.getChildren().isEmpty()) {
                        Label icon = (Label) row.getChildren().get(0);
                        if (icon != null) icon.setText(showLiveTrading ? "😊" : "😐");

                        // Update row style
                        if (showLiveTrading) {
                            row.setStyle("-fx-background-color: rgba(46, 125, 50, 0.15); " +
                                    "-fx-background-radius: 4; " +
                                    "-fx-border-color: #2e7d32; " +
                                    "-fx-border-radius: 4; " +
                                    "-fx-border-width: 1.5;");
                        } else {
                            row.setStyle("-fx-background-color: rgba(255,255,255,0.9); " +
                                    "-fx-background-radius: 4; " +
                                    "-fx-border-color: #888888; " +
                                    "-fx-border-radius: 4; " +
                                    "-fx-border-width: 1.5;");
                        }

                        if (row.getChildren().size() > 1) {
                            Label name = (Label) row.getChildren().get(1);
                            name.setStyle(showLiveTrading ? "-fx-text-fill: #2e7d32;" : "-fx-text-fill: #888888;");
                        }
                    }
                }
                System.out.println("✅ Updated " + attachedRobots.size() + " robot smileys (globalEnabled=" + isAutoTradingNow + ")");
            } catch (Exception e) {
                System.err.println("⚠️ Error updating robot smileys: " + e.getMessage());
            }
        });
    }

    /**
     * Get set of currently attached robot IDs
     */
    public Set<String> getAttachedRobotIds() {
        // Returns a new set, so the caller holds a snapshot it can iterate or modify without
        // touching the live map.
        return new HashSet<>(attachedRobots.keySet());
    }

    /**
     * Detach robot from chart
     */
    public void detachRobot(String robotId) {
        // Steps run in this order: remove the row, stop the robot in the engine, clear the
        // bridge's pending orders, unset the listener, then clear and refresh the chart lines.
        // Every step after the row removal runs even when the id was never attached here.
        Platform.runLater(() -> {
            HBox row = attachedRobots.remove(robotId);
            if (row != null && robotIndicatorPanel != null) {
                robotIndicatorPanel.getChildren().remove(row);
            }
            
            // STOP the robot from running in BSLEngine
            try {
                BSLEngine engine = BSLEngine.getInstance();
                engine.detachRobot(robotId);
                System.out.println("✅ Robot stopped in BSLEngine: " + robotId);
            } catch (Exception e) {
                System.err.println("⚠️ Error stopping robot in engine: " + e.getMessage());
            }

            // Clear local pending orders
            BSLTradingBridge.getInstance().clearLocalPendingOrders();

            // Unwire listener and clear order lines
            BSLTradingBridge.getInstance().setPendingOrderChartListener(null);
            clearPendingOrderLines();
            refreshTradeLines();

            System.out.println("✅ Robot detached from chart: " + robotId);

            // Log to journal: Robot unloaded from this symbol
            JournalService.getInstance().logRobotUnloaded(
                symbol != null ? symbol : "N/A",
                robotId
            );
        });
    }

    /**
     * Open robot settings dialog (DOUBLE-CLICK or right-click menu)
     */
    private void openRobotSettings(String robotId, String robotName) {
        // Reached from the row's double-click filter or its Settings menu item. Nothing is written
        // back unless the dialog result has confirmed set.
        try {
            BSLEngine engine = BSLEngine.getInstance();
            BSLEngine.RobotInstance robot = engine.getRobot(robotId);

            // Without a robot or a source file, the only effect is a log line.
            if (robot != null && robot.sourceFile != null) {
                logToFile("═══ OPEN SETTINGS: " + robotName + " (id=" + robotId + ") ═══");
                logToFile("  State BEFORE: " + robot.state);
                logToFile("  AutoTrading: " + engine.isAutoTradingEnabled());
                logToFile("  TickCount: " + robot.tickCount);
                logToFile("  chartController: " + (robot.chartController != null ? robot.chartController.getClass().getSimpleName() : "NULL"));

                // Build RobotConfig with current settings
                RobotDialog.RobotConfig initialConfig =
                        new RobotDialog.RobotConfig();
                // A null settings object throws here, and the catch at the bottom turns it into
                // log output only.
                initialConfig.allowLiveTrading = robot.settings.allowLiveTrading;
                initialConfig.allowDllImports = robot.settings.allowDllImports;
                initialConfig.enableAlerts = robot.settings.enableAlerts;
                initialConfig.positionMode = robot.settings.positionMode;
                // Use savedUserInputs if user previously changed settings, otherwise parser defaults
                if (robot.savedUserInputs != null && !robot.savedUserInputs.isEmpty()) {
                    initialConfig.inputValues = new LinkedHashMap<>(robot.savedUserInputs);
                } else if (robot.settings.inputs != null && !robot.settings.inputs.isEmpty()) {
                    initialConfig.inputValues = new LinkedHashMap<>(robot.settings.inputs);
                }

                // Open dialog with initial values
                RobotDialog.RobotConfig result =
                        RobotDialog.open(robot.sourceFile, symbol, initialConfig);

                // When the user cancels, the robot's settings and inputs are left unchanged.
                if (result.confirmed) {
                    logToFile("  User confirmed settings");
                    logToFile("  allowLiveTrading: " + result.allowLiveTrading);
                    logToFile("  inputParameters: " + (result.inputValues != null ? result.inputValues.size() + " entries" : "NULL"));
                    if (result.inputValues != null) {
                        for (Map.Entry<String, ?> e : result.inputValues.entrySet()) {
                            logToFile("    " + e.getKey() + " = " + e.getValue());
                        }
                    }
                    // Update settings (copy result into robot.settings)
                    robot.settings.allowLiveTrading = result.allowLiveTrading;
                    robot.settings.enableAlerts = result.enableAlerts;
                    robot.settings.allowDllImports = result.allowDllImports;
                    robot.settings.positionMode = result.positionMode;

                    // Hand the new input values to the engine
                    engine.updateRobotInputs(robotId, result.inputValues);

                    // Update robot row colors based on new settings (smileys)
                    updateAllRobotSmileys();

                    logToFile("  State AFTER: " + robot.state);
                    logToFile("  inputsDirty: " + robot.inputsDirty);
                    logToFile("  savedUserInputs: " + (robot.savedUserInputs != null ? robot.savedUserInputs.size() : 0));
                    logToFile("═══ SETTINGS DONE ═══");
                } else {
                    logToFile("  User CANCELLED settings dialog");
                }
            } else {
                String msg = "⚠️ Robot or sourceFile is NULL for " + robotId;
                logToFile(msg);
            }
        } catch (Exception e) {
            logToFile("❌ ERROR in openRobotSettings: " + e.getMessage());
            System.err.println("⚠️ Error opening settings: " + e.getMessage());
        }
    }
    
    /**
     * Log to file for debugging
     */
    private void logToFile(String message) {
        // Each call opens the log in the user's home directory in append mode, writes one
        // timestamped line and closes it. Any failure is swallowed, so logging can never interrupt
        // the caller.
        try {
            String userHome = System.getProperty("user.home");
            File logFile = new File(userHome, "zalronix_robot_debug.log");
            try (FileWriter fw = new FileWriter(logFile, true);
                 PrintWriter pw = new PrintWriter(fw)) {
                pw.println("[" + LocalDateTime.now().toString() + "] " + message);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Attach an indicator on-chart WITHOUT adding any UI row/dot.
     */
    public void attachIndicator(String indicatorName, String indicatorId) {
        // Delegates with null parameters, so the engine receives whatever it treats as its
        // defaults.
        attachIndicator(indicatorName, indicatorId, null);
    }

    /**
     * Attach an indicator on-chart with parameters.
     * @param indicatorName The indicator type name
     * @param indicatorId Unique ID for this instance
     * @param params Parameters for the indicator
     */
    public void attachIndicator(String indicatorName, String indicatorId, Map<String, Object> params) {
        // As with robots, the duplicate check and the later put share one FX-thread task.
        Platform.runLater(() -> {
            // Check if already attached
            if (attachedIndicators.containsKey(indicatorId)) {
                return;
            }

            // Attach to BSL Indicator Engine with parameters
            try {
                BSLIndicatorEngine engine = BSLIndicatorEngine.getInstance();
                // Convert timeframe string to int minutes
                int timeframeMinutes = getTimeframeMinutes(timeframe);
                // Check if this exact indicatorId is already attached (avoid duplicate engine calls)
                boolean alreadyInEngine = false;
                // The engine and this map can disagree, so the engine's instances for this chart,
                // symbol and timeframe are scanned to avoid a second engine attach when only the
                // map lacks the id.
                for (BSLIndicatorEngine.IndicatorInstance inst : engine.getIndicators(chartId, symbol, timeframeMinutes)) {
                    if (inst.indicatorId.equals(indicatorId)) {
                        alreadyInEngine = true;
                        break;
                    }
                }
                if (!alreadyInEngine) {
                    // Pass parameters to engine
                    BSLIndicatorEngine.IndicatorInstance instance = engine.attachIndicator(
                        chartId, indicatorName, symbol, timeframeMinutes, params
                    );
                    if (instance != null) {
                        // Override engine-generated ID to match the UI-provided unique ID
                        instance.indicatorId = indicatorId;
                        System.out.println("✅ BSL Indicator attached to engine: " + indicatorName + " [" + indicatorId + "]");
                        // Calculate values immediately so the indicator shows up without waiting for a tick
                        engine.calculateIndicators(chartId, symbol, timeframeMinutes, candles, currentBid, currentAsk);
                    } else {
                        System.err.println("⚠️ Failed to attach indicator: " + indicatorName);
                    }
                }
            } catch (Exception e) {
                System.err.println("⚠️ Error attaching indicator to engine: " + e.getMessage());
                e.printStackTrace();
            }

            // Track internally with a placeholder row
            HBox row = new HBox();
            attachedIndicators.put(indicatorId, row);

            // Runs after the id is recorded, whether or not the engine attach succeeded.
            redrawChart();

            System.out.println("✅ Indicator attached (no chart icon): " + indicatorName);
        });
    }
    // ─────────────────────────────────────────────────────────────────────────
    // Track an indicator without attaching it to the engine
    // ─────────────────────────────────────────────────────────────────────────
    private void addIndicatorUIRow(String indicatorId, String indicatorName) {
        // Records the id and nothing more: no engine call and no redraw. Unlike the public
        // methods, it runs directly on the calling thread, with the same skip for duplicate ids.
        if (attachedIndicators.containsKey(indicatorId)) return;
        HBox row = new HBox();
        attachedIndicators.put(indicatorId, row);
        System.out.println("✅ Indicator tracked (transfer): " + indicatorName + " [" + indicatorId + "]");
    }

}
