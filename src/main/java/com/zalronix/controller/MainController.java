/*
 * Runs the main trading window once Main.fxml is loaded. FXML injects the area controllers, and
 * initialize wires the menus, the chart window manager, and the live price and trade-list
 * listeners, then restores the last session once the chart area has a size. Two kinds of chart
 * live side by side: SimpleChartController charts inside ChartWindowManager windows, found through
 * windowCharts, and ChartAreaController charts in separate stages, tracked in chartWindows and
 * activeChartWindow. Menu and toolbar actions pick their target chart at the moment they run.
 * setPrimaryStage must follow loading to hook up stage placement, closing and full-screen keys,
 * and shutdown saves state once before the engines stop.
 */
package com.zalronix.controller;

import com.zalronix.bsl.editor.BSLEditorWindow;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.bsl.runtime.BSLFileManager;
import com.zalronix.bsl.runtime.BSLGlobalVariableStore;
import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.integration.IntegrationClient;
import com.zalronix.chart.integration.ServerConfig;
import com.zalronix.chart.integration.SymbolDataService;
import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.chartdata.ChartLayoutBuilder;
import com.zalronix.chartdata.ChartTabManager;
import com.zalronix.chartdata.ChartTemplateManager;
import com.zalronix.chartdata.ChartWindow;
import com.zalronix.chartdata.ChartWindowManager;
import com.zalronix.chartdata.FullScreenManager;
import com.zalronix.chartdata.IndicatorsDialogBinder;
import com.zalronix.chartdata.JournalLog;
import com.zalronix.chartdata.OptionsDialog;
import com.zalronix.config.BrokerConfig;
import com.zalronix.model.AlertEntry;
import com.zalronix.model.ChartTemplate;
import com.zalronix.model.ContractSpecification;
import com.zalronix.model.SymbolInfo;
import com.zalronix.model.Trade;
import com.zalronix.platform.PlatformPaths;
import com.zalronix.service.JournalService;
import com.zalronix.service.LanguageService;
import com.zalronix.service.SessionManager;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Controller of the main window (Main.fxml): menu bar, toolbar, Market Watch, Navigator, the chart
 * workspace (chart windows and their tab bar), the terminal tabs, account line and status bar. It
 * wires the areas together, opens the dialogs and charts, and hands the work on to the classes that
 * do it.
 */
public class MainController implements ChartWindowManager.WindowListener, ChartLayoutBuilder.ConfigListener {

    /**
     * Set in initialize, so it stays null until Main.fxml has been loaded; a second load replaces
     * it with the newer controller.
     */
    private static MainController instance;

    // ── Areas included by Main.fxml ──
    @FXML private VBox mainRoot;
    @FXML private MenuBar menuBar;
    /**
     * FXMLLoader injects each nested controller from the fx:include whose fx:id is the field name
     * without the Controller suffix. It is null when Main.fxml has no such include.
     */
    @FXML private MenuBarController menuBarController;
    @FXML private ToolBar mainToolBar;
    @FXML private SplitPane verticalSplitPane;
    @FXML private SplitPane mainSplitPane;
    @FXML private SplitPane sidePanel;
    @FXML private Node marketWatchArea;
    @FXML private MarketWatchAreaController marketWatchAreaController;
    @FXML private Node navigator;
    @FXML private NavigatorController navigatorController;
    /**
     * initialize inserts the ChartTabManager tab bar at index 0 of this box's children, so the
     * tabs sit above whatever the FXML put there.
     */
    @FXML private VBox chartWorkspace;
    /**
     * Hosts the chart windows. Its first non-zero layout size is what starts the session restore.
     */
    @FXML private AnchorPane chartArea;
    /**
     * applyLanguage casts this include to TabPane, so its root must be one. Showing or hiding the
     * terminal removes it from verticalSplitPane or adds it back.
     */
    @FXML private Node bottomTabsArea;
    @FXML private BottomTabsAreaController bottomTabsAreaController;
    /**
     * Labels in here that have no id are treated as translatable captions. Labels with an id hold
     * values and keep their text.
     */
    @FXML private Node accountInfo;
    @FXML private AccountInfoController accountInfoController;
    @FXML private Node statusBar;
    @FXML private StatusBarController statusBarController;

    // ── Toolbar ──
    @FXML private ToggleButton autoTradingButton;
    @FXML private ToggleButton crosshairButton;
    /**
     * Each toggle carries its timeframe string in userData, and selectToggle matches on that
     * string.
     */
    @FXML private ToggleGroup timeframeGroup;
    /**
     * userData here must be the exact name of a SimpleChartController.ChartType constant, because
     * handleChartType passes it to valueOf.
     */
    @FXML private ToggleGroup chartTypeGroup;
    /**
     * Cleared by onDrawingCompleted once a drawing is finished.
     */
    @FXML private ToggleGroup drawingToolGroup;
    @FXML private ImageView brokerLogoView;
    @FXML private Label brokerNameLabel;

    private Stage primaryStage;
    private HostServices hostServices;

    /**
     * Null until loadAccountDetailsFromBrokerAdmin runs, and again after clearAllAccountData. When
     * set, it is the first choice of account for orders and chart trade lines.
     */
    private String loggedInAccountNumber;
    /**
     * Compared case-insensitively with "DEMO" when chart trades are built, so null counts as not
     * demo. loadAccountDetailsFromBrokerAdmin sends "LIVE" when it is null.
     */
    private String requestedAccountMode;
    /**
     * Null until startConnectionMonitoring runs, which uses null as its not-yet-started test.
     */
    private Timeline connectionMonitor;
    /**
     * A Boolean rather than a boolean, so null can mean no check has run yet and the first
     * checkConnection always reports a state.
     */
    private Boolean lastConnected;

    /** Chart windows (File › New Chart, Market Watch › Chart Window) and the one used last. */
    private final List<ChartAreaController> chartWindows = new ArrayList<>();
    /**
     * Any mouse press in the main stage clears it. Focus or a press in a separate chart window
     * sets it.
     */
    private ChartAreaController activeChartWindow;

    /** The chart windows of the chart area, their tab bar, and the chart each window shows. */
    private ChartWindowManager windowManager;
    private ChartTabManager tabManager;
    /**
     * Because this is a HashMap, a lookup with a null window returns null instead of failing.
     * onWindowCreated adds entries and onWindowRemoved takes them out.
     */
    private final Map<ChartWindow, SimpleChartController> windowCharts = new HashMap<>();

    /**
     * Makes hide and restore each take effect once, even when F11, ESC and the fullScreen listener
     * all reach them.
     */
    private boolean fullScreenUiHidden;
    /** Whether the side panel and the terminal were shown when full screen hid them. */
    private boolean sidePanelShownBeforeFullScreen;
    private boolean terminalShownBeforeFullScreen;
    /**
     * Makes shutdown run at most once, whichever exit path reaches it first.
     */
    private boolean shutDown;

    /**
     * Returns null before initialize has run.
     */
    public static MainController getInstance() {
        return instance;
    }

    @FXML
    public void initialize() {
        // Set before the other steps, so code they reach can already find this controller through
        // getInstance.
        instance = this;

        // The back references are given first. wireMenuItems then sets actions only for the ids it
        // names and leaves all other items to MenuBarController.
        menuBarController.setMainController(this);
        navigatorController.setMainController(this);
        wireMenuItems();

        // The listener is set before any window exists, so onWindowCreated sees every window,
        // including those of the session restore. The tab manager is built on the window manager
        // and follows its windows.
        windowManager = new ChartWindowManager(chartArea);
        windowManager.setListener(this);
        tabManager = new ChartTabManager(windowManager);
        chartWorkspace.getChildren().add(0, tabManager.getTabBar());
        // Live prices reach the charts of their symbol.
        marketWatchAreaController.addPriceUpdateListener((symbol, bid, ask, time) -> Platform.runLater(() -> {
            for (SimpleChartController chart : getAllCharts()) {
                if (symbol.equals(chart.getSymbol())) {
                    chart.updatePrice(bid, ask);
                }
            }
        }));
        // The charts' trade lines follow the Trade tab (login, new and closed orders).
        bottomTabsAreaController.getOpenTradesList().addListener(
                (ListChangeListener<Trade>) c -> pushTradesToAllCharts());

        // A language change is also queued on the FX thread before the labels are rewritten.
        LanguageService.getInstance().addLanguageChangeListener(lang -> Platform.runLater(this::applyLanguage));

        // The saved options are applied before the branding and session steps, and restoreSession
        // reads them again to see whether personal settings are kept.
        OptionsDialog.applySettings(OptionsDialog.loadSettings());
        JournalLog.logSystemStarted();
        loadBrokerBranding();
        // This only registers a size listener; the chart windows open later, once chartArea has
        // been laid out.
        restoreSession();
        if (statusBarController != null) {
            // Only a starting value. The immediate checkConnection in startConnectionMonitoring
            // sets the real state on its first run, because lastConnected is still null.
            statusBarController.setConnectionStatus("Disconnected");
        }
        startConnectionMonitoring();
        // Queued rather than run now; the orientation step inside is skipped for as long as the
        // root has no scene.
        Platform.runLater(this::applyLanguage);
    }

    public void setPrimaryStage(Stage stage) {
        this.primaryStage = stage;
        // The session is read here whatever the keep-personal-settings option says; only the
        // window geometry is taken from it.
        SessionManager.SessionData session = SessionManager.getInstance().loadSession();
        // The position and size are restored only when both saved coordinates are non-negative.
        // Otherwise the stage keeps its default placement and size.
        if (session.windowX >= 0 && session.windowY >= 0) {
            stage.setX(session.windowX);
            stage.setY(session.windowY);
            stage.setWidth(session.windowWidth);
            stage.setHeight(session.windowHeight);
        }
        // Closing the window takes the same path as Exit: the state is saved once, then the JVM
        // ends.
        stage.setOnCloseRequest(e -> handleExit(null));
        // A click in the main window makes its active chart window the chart that menus act on.
        stage.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> activeChartWindow = null);
        // Leaving full screen with ESC brings the panels back as F11 does.
        stage.fullScreenProperty().addListener((obs, was, full) -> {
            if (!full) {
                // The fullScreenUiHidden guard makes this a no-op when toggleFullScreen has
                // already restored the panels.
                restoreAllUI();
            }
        });
        // The filter sits on the stage, so F11 works whichever control has focus. Consuming the
        // event keeps that control from handling the key as well.
        stage.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.F11) {
                toggleFullScreen();
                e.consume();
            }
        });
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    // ══════════════════════════════════════════
    // MENUS
    // ══════════════════════════════════════════

    /** Items of MenuBar.fxml that MenuBarController has no handler for are wired here by id. */
    private void wireMenuItems() {
        onMenu("menuNewChart", this::handleNewChart);
        onMenu("menuLogin", this::openLoginDialog);
        onMenu("menuOpenDataFolder", this::openDataFolder);
        onMenu("menuHistoryCenter", this::openHistoryCenter);
        onMenu("menuLanguages", this::openLanguageDialog);
        onMenu("menuMarketWatch", () -> toggleSidePart(marketWatchArea));
        onMenu("menuNavigator", () -> toggleSidePart(navigator));
        onMenu("menuTerminal", this::toggleTerminal);
        onMenu("menuFullScreen", this::toggleFullScreen);
        onMenu("menuAddComponents", this::openAddComponentsDialog);
        onMenu("menuIndicatorsList", this::openIndicatorsDialog);
        onMenu("menuChartProperties", this::openChartProperties);
        onMenu("menuZoomIn", () -> withActiveChart(SimpleChartController::zoomIn));
        onMenu("menuZoomOut", () -> withActiveChart(SimpleChartController::zoomOut));
        onMenu("menuBslEditor", this::openBslEditor);
        onMenu("menuCloseChart", this::closeActiveChart);
        // Insert › Objects: each item arms the drawing tool named in its userData on the active chart.
        for (MenuItem group : ((Menu) findMenuItem(menuBar.getMenus(), "menuObjects")).getItems()) {
            for (MenuItem item : ((Menu) group).getItems()) {
                // Each lambda keeps its own item, so it reads that item's userData when clicked.
                // Nothing happens when no chart is active.
                item.setOnAction(e -> withActiveChart(c -> c.activateTool((String) item.getUserData())));
            }
        }
        onMenu("menuNewWindow", this::openNewWindow);
        // These are lambdas, not method references, because windowManager is still null while
        // wireMenuItems runs: it is created only after this call in initialize. A lambda reads the
        // field at click time, while windowManager::cascadeWindows would fail at once.
        onMenu("menuCascade", () -> windowManager.cascadeWindows());
        onMenu("menuTileHorizontally", () -> windowManager.arrangeColumns());
        onMenu("menuTileVertically", () -> windowManager.arrangeRows());
        // The manager keeps minimized windows as icons lined up in its bar at the bottom.
        onMenu("menuArrangeIcons", () -> windowManager.minimizeAll());
    }

    /**
     * An id that is not in the menu bar is skipped without error. A second call for the same id
     * replaces the earlier action.
     */
    private void onMenu(String id, Runnable action) {
        MenuItem item = findMenuItem(menuBar.getMenus(), id);
        if (item != null) {
            item.setOnAction(e -> action.run());
        }
    }

    /**
     * Searches depth first through submenus and returns the first item whose id matches, or null
     * when none does.
     */
    private MenuItem findMenuItem(List<? extends MenuItem> items, String id) {
        for (MenuItem item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
            if (item instanceof Menu) {
                MenuItem found = findMenuItem(((Menu) item).getItems(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void toggleSidePart(Node part) {
        // Shown parts are removed and hidden ones put back. Market Watch goes in at index 0 and
        // the Navigator at the end, so Market Watch stays on top. For example, showing the
        // Navigator while Market Watch is visible puts it second.
        if (sidePanel.getItems().contains(part)) {
            sidePanel.getItems().remove(part);
        } else {
            sidePanel.getItems().add(part == marketWatchArea ? 0 : sidePanel.getItems().size(), part);
        }
        // An empty side panel is taken out of mainSplitPane altogether. When it comes back, it is
        // put on the left with its divider at 0.2, a fifth of the width, rather than at its
        // earlier position.
        if (sidePanel.getItems().isEmpty()) {
            mainSplitPane.getItems().remove(sidePanel);
        } else if (!mainSplitPane.getItems().contains(sidePanel)) {
            mainSplitPane.getItems().add(0, sidePanel);
            mainSplitPane.setDividerPositions(0.2);
        }
    }

    private void toggleTerminal() {
        // The terminal is appended as the last item, below the charts. Showing it sets the divider
        // to 0.7, giving the charts 70% of the height.
        if (verticalSplitPane.getItems().contains(bottomTabsArea)) {
            verticalSplitPane.getItems().remove(bottomTabsArea);
        } else {
            verticalSplitPane.getItems().add(bottomTabsArea);
            verticalSplitPane.setDividerPositions(0.7);
        }
    }

    /**
     * Relabels menus, terminal tabs, toolbar buttons and the account line's captions in the chosen
     * language (texts are keys of chartdata/Translations); texts the code sets are left alone.
     */
    private void applyLanguage() {
        // Covers the menus, the terminal tab titles, the toolbar buttons and the account captions,
        // in that order. Each element keeps its original text as its key, so switching language
        // several times always translates from that first text.
        LanguageService lang = LanguageService.getInstance();
        for (Menu menu : menuBar.getMenus()) {
            relabel(menu, lang);
        }
        // The terminal include's root must be a TabPane; otherwise this cast fails.
        for (Tab tab : ((TabPane) bottomTabsArea).getTabs()) {
            relabel(tab.getProperties(), tab.getText(), tab::setText, lang);
        }
        for (Node node : mainToolBar.getItems()) {
            // The AutoTrading button is skipped because setAutoTrading writes its text from the
            // engine state.
            if (node instanceof ButtonBase button && button != autoTradingButton) {
                relabel(button.getProperties(), button.getText(), button::setText, lang);
            }
        }
        // The toolbar works out which buttons go to its overflow menu only when its items change.
        mainToolBar.getItems().setAll(List.copyOf(mainToolBar.getItems()));
        for (Node node : accountInfo.lookupAll(".label")) {
            // Only captions without an id are translated; labels with an id hold values that other
            // code sets.
            if (node.getId() == null) {
                Label caption = (Label) node;
                relabel(caption.getProperties(), caption.getText(), caption::setText, lang);
            }
        }
        // Right-to-left languages mirror the whole scene. This step does nothing while the root
        // has no scene yet.
        if (mainRoot != null && mainRoot.getScene() != null) {
            mainRoot.getScene().setNodeOrientation(lang.isRTL()
                    ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT);
        }
    }

    /**
     * Recurses into submenus, so items at any depth are relabelled with the same key rule.
     */
    private void relabel(MenuItem item, LanguageService lang) {
        relabel(item.getProperties(), item.getText(), item::setText, lang);
        if (item instanceof Menu) {
            for (MenuItem child : ((Menu) item).getItems()) {
                relabel(child, lang);
            }
        }
    }

    /**
     * Sets the text for the key kept in the properties (the first text seen); a caption such as
     * "Balance:" is looked up as "Balance".
     */
    private void relabel(Map<Object, Object> properties, String text, Consumer<String> setText,
            LanguageService lang) {
        // The first text seen is stored under "i18nKey" and is reused on every later call, even
        // after the element shows a translated text. If that first text is null, nothing is
        // stored, the key is not a String, and the text is left as it is.
        Object key = properties.computeIfAbsent("i18nKey", k -> text);
        if (key instanceof String k) {
            // A trailing colon is kept outside the lookup. For example, the key "Balance:" is
            // shown as translate("Balance") followed by ":".
            setText.accept(k.endsWith(":")
                    ? lang.translate(k.substring(0, k.length() - 1)) + ":" : lang.translate(k));
        }
    }

    // ══════════════════════════════════════════
    // TOOLBAR
    // ══════════════════════════════════════════

    @FXML
    private void handleNewChart() {
        List<String> symbols = List.of(marketWatchAreaController.getAvailableSymbols());
        // With no symbols in Market Watch, the dialog offers only EURUSD. Otherwise it starts on
        // the first symbol listed.
        String initial = symbols.isEmpty() ? "EURUSD" : symbols.get(0);
        ChoiceDialog<String> dialog = new ChoiceDialog<>(initial, symbols.isEmpty() ? List.of(initial) : symbols);
        dialog.setTitle("New Chart");
        dialog.setHeaderText("Choose the symbol of the new chart");
        dialog.initOwner(primaryStage);
        // A new chart always opens on H1. If the dialog is cancelled, no window is created.
        dialog.showAndWait().ifPresent(symbol -> openChart(symbol, "H1"));
    }

    @FXML
    private void handleNewOrder() {
        SimpleChartController chart = getActiveSimpleChartController();
        // Uses the active chart's symbol, or EURUSD when no chart is active or its symbol is null.
        openNewOrderDialogWithSymbol(chart != null && chart.getSymbol() != null ? chart.getSymbol() : "EURUSD");
    }

    @FXML
    private void handleAutoTrading() {
        // The button's selection after the press is taken as the request. setAutoTrading then sets
        // the button to the state the engine actually reports.
        setAutoTrading(autoTradingButton.isSelected());
    }

    @FXML
    private void handleZoomIn() {
        withActiveChart(SimpleChartController::zoomIn);
    }

    @FXML
    private void handleZoomOut() {
        withActiveChart(SimpleChartController::zoomOut);
    }

    @FXML
    private void handleCrosshair() {
        // The button's new state is passed to the chart, so the crosshair follows the button and
        // does not toggle the chart separately.
        withActiveChart(c -> c.setCrosshairEnabled(crosshairButton.isSelected()));
    }

    @FXML
    private void handleDrawingTool(ActionEvent event) {
        ToggleButton button = (ToggleButton) event.getSource();
        // Deselecting a tool button does nothing on the chart; only selecting one arms a tool.
        if (button.isSelected()) {
            withActiveChart(c -> c.activateTool((String) button.getUserData()));
        }
    }

    @FXML
    private void handleIndicators() {
        openIndicatorsDialog();
    }

    @FXML
    private void handleBslEditor() {
        openBslEditor();
    }

    /** Every press of a timeframe button sets it on the active chart; the pressed button stays selected. */
    @FXML
    private void handleTimeframe(ActionEvent event) {
        ToggleButton button = (ToggleButton) event.getSource();
        // Pressing the selected toggle of a ToggleGroup unselects it. Forcing it back keeps the
        // chosen timeframe visibly selected, and the timeframe is still re-applied to the chart.
        button.setSelected(true);
        withActiveChart(c -> c.changeTimeframe((String) button.getUserData()));
    }

    /** Every press of a chart type button sets it on the active chart; the pressed button stays selected. */
    @FXML
    private void handleChartType(ActionEvent event) {
        ToggleButton button = (ToggleButton) event.getSource();
        button.setSelected(true);
        // If userData is not an exact ChartType name, valueOf throws IllegalArgumentException and
        // the chart is left unchanged.
        withActiveChart(c -> c.setChartType(SimpleChartController.ChartType.valueOf((String) button.getUserData())));
    }

    /** Shows the chart's timeframe, chart type, crosshair and the global AutoTrading state on the toolbar. */
    public void syncToolbarToChart(SimpleChartController chart) {
        // Calls for any chart other than the active one are ignored, so a background window that
        // loads or changes title does not move the toolbar.
        if (chart == null || chart != getActiveSimpleChartController()) {
            return;
        }
        selectToggle(timeframeGroup, chart.getTimeframe());
        // A null chart type is passed on as null, which matches no toggle, so the previous
        // selection stays.
        selectToggle(chartTypeGroup, chart.getChartType() != null ? chart.getChartType().name() : null);
        crosshairButton.setSelected(chart.isCrosshairEnabled());
        // AutoTrading is read from the global flag, so it shows the same state for every chart.
        autoTradingButton.setSelected(SimpleChartController.isGlobalAutoTradingEnabled());
    }

    /**
     * Selects the first toggle whose userData equals the given string. A toggle that is already
     * selected is left alone, and when nothing matches the group is not touched.
     */
    private static void selectToggle(ToggleGroup group, String userData) {
        for (Toggle t : group.getToggles()) {
            if (t.getUserData() != null && t.getUserData().equals(userData)) {
                if (!t.isSelected()) {
                    group.selectToggle(t);
                }
                return;
            }
        }
    }

    /** A drawing was finished on a chart: the toolbar's drawing tool is released. */
    public void onDrawingCompleted() {
        // Queued on the FX thread. Clearing the group unselects every drawing tool button.
        Platform.runLater(() -> drawingToolGroup.selectToggle(null));
    }

    /** A robot that allows live trading was attached: AutoTrading is switched on. */
    public void onRobotAttached() {
        // Goes through the same path as the toolbar button, so the button ends up showing what the
        // engine accepted.
        setAutoTrading(true);
    }

    private void setAutoTrading(boolean on) {
        BSLEngine engine = BSLEngine.getInstance();
        if (on) {
            engine.startAutoTrading();
        } else {
            engine.stopAutoTrading();
        }
        // The state is read back from the engine instead of trusting the request. If starting
        // fails and the engine stays off, the global flag, the selection and the text all show
        // off.
        boolean enabled = engine.isAutoTradingEnabled();
        SimpleChartController.setGlobalAutoTrading(enabled);
        autoTradingButton.setSelected(enabled);
        autoTradingButton.setText(enabled ? "AutoTrading ON" : "AutoTrading");
    }

    // ══════════════════════════════════════════
    // CHARTS
    // ══════════════════════════════════════════

    /** Opens a chart of the symbol in a new window of the chart area. */
    public SimpleChartController openChart(String symbol, String timeframe) {
        // Looks up the chart registered for the new window in windowCharts. The result is null
        // when no chart was registered for it.
        return chartOf(windowManager.createWindow(symbol, timeframe));
    }

    /** Window › New Window: another window of the active chart's symbol and timeframe. */
    private void openNewWindow() {
        SimpleChartController active = getActiveSimpleChartController();
        // The new window copies the active chart's symbol and timeframe, or uses EURUSD on H1 when
        // no chart is active.
        windowManager.createWindow(active != null ? active.getSymbol() : "EURUSD",
                active != null ? active.getTimeframe() : "H1");
    }

    /** A new chart window gets its chart (SimpleChart.fxml) of the window's symbol and timeframe. */
    @Override
    public void onWindowCreated(ChartWindow window) {
        try {
            // Loads the chart view, gives it its callbacks and account, registers it, puts it into
            // the window and then initialises it on the window's symbol and timeframe.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/SimpleChart.fxml"));
            Parent root = loader.load();
            SimpleChartController chart = loader.getController();
            chart.setMainController(this);
            // The request says whether the ticket is a pending order, as the Trade tab lists it.
            chart.setTradeModificationCallback((ticket, sl, tp, account, demo) ->
                    TradingIntegrationManager.getInstance().sendModifyTrade(ticket, sl, tp, account,
                            BottomTabsAreaController.getInstance().getOpenTradesList().stream()
                                    .anyMatch(t -> ticket.equals(t.getTicket()) && t.isPending())));
            // The chart takes its window's id. The account is set now only if someone is logged
            // in; otherwise loadAccountDetailsFromBrokerAdmin sets it later on every chart.
            chart.setChartId(window.getWindowId());
            if (loggedInAccountNumber != null) {
                chart.setCurrentAccountNumber(loggedInAccountNumber);
            }
            // Registered before the window gets content and before the chart is initialised, so
            // chartOf already finds the chart while those steps run.
            windowCharts.put(window, chart);
            window.setChartContent(root);
            // The chart and the title bar consume their presses, so the window is activated before them.
            window.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> windowManager.setActiveWindow(window));
            chart.initializeChart(window.getSymbol(), window.getTimeframe());
            // When the chart changes symbol or timeframe itself, the window's fields and its tab
            // title are updated to match.
            chart.setOnChartTitleChange((sym, tf) -> {
                window.setSymbol(sym);
                window.setTimeframe(tf);
                tabManager.updateTitle(window);
            });
            // Updates the toolbar only if this new window is already the active one.
            syncToolbarToChart(chart);
            JournalService.getInstance().log(com.zalronix.model.JournalEvent.chartOpened(window.getSymbol(), window.getTimeframe()));
        } catch (Exception e) {
            System.err.println("❌ Could not open chart " + window.getSymbol() + ": " + e.getMessage());
            e.printStackTrace();
            JournalService.getInstance().logError("CHART", "Could not open chart " + window.getSymbol() + ": " + e.getMessage());
        }
    }

    /** A closed window's chart detaches its robots (as their Remove does), is cleaned up and its saved state dropped (a later window may get its id). */
    @Override
    public void onWindowRemoved(ChartWindow window) {
        // remove returns null for a window that never got a chart, and then there is nothing to
        // clean up.
        SimpleChartController chart = windowCharts.remove(window);
        if (chart != null) {
            // Robots are detached first, then the chart is cleaned up, and only then is its saved
            // state deleted.
            chart.getAttachedRobotIds().forEach(chart::detachRobot);
            chart.cleanup();
            chart.deleteSavedState();
        }
    }

    /** The active window's chart is the one the menus, toolbar and dialogs act on; its tab is marked. */
    @Override
    public void onActiveWindowChanged(ChartWindow window) {
        // The tab is marked first, then a minimized window is restored, and finally the toolbar is
        // synced to the window's chart, if it has one.
        tabManager.refreshSelection(window);
        // A tab click on a minimized window brings it back.
        if (window.isMinimized()) {
            window.restore();
        }
        SimpleChartController chart = chartOf(window);
        if (chart != null) {
            syncToolbarToChart(chart);
        }
    }

    /** Charts follow their window's size by themselves; the states are read when the session is saved. */
    @Override
    public void onWindowStateChanged(ChartWindow window, ChartWindowManager.WindowState state) {
    }

    /** A layout config (ChartLayoutBuilder) gives the window's chart its symbol and timeframe. */
    @Override
    public void onConfigApplied(ChartWindow window, ChartLayoutBuilder.ChartConfig config) {
        SimpleChartController chart = chartOf(window);
        // The chart is reloaded only when the symbol or timeframe differs. A window already on
        // EURUSD H1 that gets an EURUSD H1 config is left alone.
        if (chart != null && !(config.symbol.equals(chart.getSymbol()) && config.timeframe.equals(chart.getTimeframe()))) {
            chart.initializeChart(config.symbol, config.timeframe);
        }
    }

    /** A layout config's indicator, by the names and parameter order of ChartLayoutBuilder's configs. */
    @Override
    public void onIndicatorApplied(ChartWindow window, String indicatorName, Object[] p) {
        SimpleChartController chart = chartOf(window);
        if (chart == null) {
            return;
        }
        // The parameters are written into a JSON string in the order the layout configs use. For
        // example, p = {14, "EMA", "Close"} for Moving Average gives
        // {"period":14,"type":"EMA","applyTo":"Close"}. Values for the type and applyTo fields are
        // put between quotes; the others are written as they are.
        switch (indicatorName) {
            case "Moving Average" -> chart.addIndicator("MA",
                    "{\"period\":" + p[0] + ",\"type\":\"" + p[1] + "\",\"applyTo\":\"" + p[2] + "\"}");
            case "RSI" -> chart.addIndicator("RSI", "{\"period\":" + p[0] + "}");
            case "Stochastic" -> chart.addIndicator("Stochastic",
                    "{\"kPeriod\":" + p[0] + ",\"dPeriod\":" + p[1] + ",\"slowing\":" + p[2] + "}");
            // Bollinger Bands, MACD, Ichimoku: their demo parameters are the chart's defaults.
            default -> chart.addIndicator(indicatorName.replace(" ", ""), "{}");
        }
    }

    @Override
    public void onLayoutCompleted(List<ChartWindow> windows) {
    }

    /** Opens the symbol in a separate chart window (NewChartDialog.fxml, a ChartArea chart). */
    public void openChartWindow(String symbol) {
        // Opens a separate stage, owned by the main window but not modal, holding a ChartArea
        // chart that is tracked apart from the windows of the chart area.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/NewChartDialog.fxml"));
            Parent root = loader.load();
            NewChartDialogController controller = loader.getController();
            Stage stage = new Stage();
            stage.initOwner(primaryStage);
            stage.setScene(new Scene(root));
            controller.setDialogStage(stage);
            controller.setSymbol(symbol);
            // The included chart's controller is read from the loader namespace under
            // "chartAreaController". If it is missing, the stage still opens but is not tracked.
            ChartAreaController chart = (ChartAreaController) loader.getNamespace().get("chartAreaController");
            if (chart != null) {
                chart.setMainController(this);
                new FullScreenManager(chart);
                chart.setSymbol(symbol);
                // A new window becomes the active chart window at once, before it is shown.
                chartWindows.add(chart);
                activeChartWindow = chart;
                // Focus or a mouse press in this stage makes its chart the active one again after
                // the main window was used.
                stage.focusedProperty().addListener((obs, o, focused) -> {
                    if (focused) {
                        activeChartWindow = chart;
                    }
                });
                stage.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> activeChartWindow = chart);
                // Once the stage is hidden, the chart is dropped. If it was the active one, the
                // most recently opened of the remaining windows takes over, or null when none are
                // left.
                stage.setOnHidden(e -> {
                    chartWindows.remove(chart);
                    if (activeChartWindow == chart) {
                        activeChartWindow = chartWindows.isEmpty() ? null : chartWindows.get(chartWindows.size() - 1);
                    }
                });
            }
            stage.show();
        } catch (Exception e) {
            showError("Chart Window", "Could not open the chart window: " + e.getMessage());
        }
    }

    private void closeActiveChart() {
        // Acts on the active window of the chart area only; separate chart windows are closed
        // through their own stages.
        ChartWindow window = windowManager.getActiveWindow();
        if (window != null) {
            window.close();
        }
    }

    /**
     * A null window, or one whose chart failed to load, gives null.
     */
    private SimpleChartController chartOf(ChartWindow window) {
        return windowCharts.get(window);
    }

    /**
     * Lists charts in the window manager's order and leaves out windows that have no chart.
     */
    private List<SimpleChartController> getAllCharts() {
        List<SimpleChartController> charts = new ArrayList<>();
        for (ChartWindow window : windowManager.getWindows()) {
            SimpleChartController chart = chartOf(window);
            if (chart != null) {
                charts.add(chart);
            }
        }
        return charts;
    }

    public SimpleChartController getActiveSimpleChartController() {
        // When no window is active, the lookup uses a null key and returns null.
        return chartOf(windowManager.getActiveWindow());
    }

    /** The chart area's window manager (the chart windows and their order). */
    ChartWindowManager getChartWindowManager() {
        return windowManager;
    }

    /** The chart window in use (a ChartArea chart), or null when none is open or the main window was used since. */
    public ChartAreaController getActiveChartController() {
        return activeChartWindow;
    }

    /**
     * Does nothing when no chart is active, so menu and toolbar actions are silently ignored
     * without a chart.
     */
    private void withActiveChart(java.util.function.Consumer<SimpleChartController> action) {
        SimpleChartController chart = getActiveSimpleChartController();
        if (chart != null) {
            action.accept(chart);
        }
    }

    /** Draws the account's open trades and pending orders on every chart. */
    public void pushTradesToAllCharts() {
        // Every chart is given its full list again, not only the trades that changed.
        for (SimpleChartController chart : getAllCharts()) {
            pushTradesToChart(chart);
        }
    }

    /** Draws the open trades and pending orders of the chart's symbol (from the Trade tab) on the chart. */
    public void pushTradesToChart(SimpleChartController chart) {
        BottomTabsAreaController tabs = BottomTabsAreaController.getInstance();
        if (chart == null || tabs == null) {
            return;
        }
        // Uses the logged-in account, or else the one the Trade tab shows. The demo flag comes
        // from the requested account mode, not from each trade.
        String account = loggedInAccountNumber != null ? loggedInAccountNumber : tabs.getCurrentAccountNumber();
        boolean demo = "DEMO".equalsIgnoreCase(requestedAccountMode);
        List<SimpleChartController.ChartTrade> trades = new ArrayList<>();
        // Works on a copy of the list, so the loop is not affected if the Trade tab list changes
        // while the trades are built.
        for (Trade t : new ArrayList<>(tabs.getOpenTradesList())) {
            if (t.getSymbol() != null && t.getSymbol().equals(chart.getSymbol())) {
                // Type names are normalised for the chart. For example, " Buy Limit" becomes
                // "BUY_LIMIT", and a null type becomes the empty string.
                String type = t.getType() != null ? t.getType().trim().toUpperCase().replace(' ', '_') : "";
                trades.add(new SimpleChartController.ChartTrade(t.getTicket(), type, t.getOpenPrice(),
                        t.getSl(), t.getTp(), t.getVolume(), account, demo));
            }
        }
        // Replaces the chart's trade list, so trades that have closed drop off the chart.
        chart.setChartTrades(trades);
    }

    /** A pending order from a chart: handed to the Trade tab, which sends it to the server and lists it. */
    public void addPendingOrder(String type, String symbol, double price, double lot) {
        BottomTabsAreaController tabs = BottomTabsAreaController.getInstance();
        if (tabs != null) {
            // After the Trade tab has taken the order, all charts are redrawn, so the new line
            // shows on every chart of that symbol.
            tabs.addPendingOrder(type, symbol, price, lot);
            pushTradesToAllCharts();
        }
    }

    /** An alert from a chart: handed to the Alerts tab, which lists it and checks it on ticks. */
    public void addAlert(AlertEntry alert) {
        bottomTabsAreaController.addAlert(alert);
    }

    // ══════════════════════════════════════════
    // INDICATORS
    // ══════════════════════════════════════════

    /** Indicators of the active chart window. */
    public List<Indicator> getIndicators() {
        ChartAreaController chart = getActiveChartController();
        // Only separate chart windows are asked. If none was used last, the result is an empty
        // list even when a chart in the chart area is active.
        return chart != null ? chart.getIndicatorsForContextMenu() : new ArrayList<>();
    }

    public Indicator getIndicatorById(String id) {
        ChartAreaController chart = getActiveChartController();
        Object indicator = chart != null ? chart.getIndicatorById(id) : null;
        // Anything the chart window returns that is not an Indicator is treated as not found.
        return indicator instanceof Indicator ? (Indicator) indicator : null;
    }

    /**
     * Built-in indicator by name (Navigator): the chart's parameter dialog adds it to the given
     * chart, or to the active one when none is given; onApply runs afterwards.
     */
    public void showIndicatorPropertiesDialog(Indicator indicator, SimpleChartController chart, String indicatorName,
                                              Runnable onApply) {
        // Uses the given chart, or else the active one. With neither, an error is shown and
        // onApply does not run.
        SimpleChartController target = chart != null ? chart : getActiveSimpleChartController();
        if (target == null) {
            showError("Indicators", "Open a chart first.");
            return;
        }
        // The indicator object's name wins over indicatorName when both are given. No dialog is
        // opened here; the chart adds the indicator itself.
        target.addBuiltInIndicator(indicator != null ? indicator.getName() : indicatorName);
        if (onApply != null) {
            onApply.run();
        }
    }

    public void showIndicatorDialogAndAddToActiveChart(String indicatorName) {
        // Adds the named built-in indicator to the active chart, with no callback.
        showIndicatorPropertiesDialog(null, null, indicatorName, null);
    }

    private void openIndicatorsDialog() {
        // A separate chart window used last gets the full Indicators dialog. Otherwise the active
        // chart shows its own indicators list, and nothing happens when no chart is active.
        ChartAreaController chartWindow = getActiveChartController();
        if (chartWindow == null) {
            withActiveChart(SimpleChartController::showIndicatorsList);
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/IndicatorsDialog.fxml"));
            Parent root = loader.load();
            IndicatorsDialogController controller = loader.getController();
            Stage stage = newDialogStage("Indicators", root);
            // The binder links the dialog to the chart window; both OK and Cancel only close the
            // stage, and showAndWait blocks until then.
            new IndicatorsDialogBinder(controller, chartWindow);
            controller.setChartAreaController(chartWindow);
            controller.setOkCallback(stage::close);
            controller.setCancelCallback(stage::close);
            stage.showAndWait();
        } catch (Exception e) {
            showError("Indicators", "Could not open the indicators dialog: " + e.getMessage());
        }
    }

    private void openAddComponentsDialog() {
        // Opens the dialog as window-modal and blocks until it closes. The controller gets this
        // main controller so it can act on charts.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/AddComponentsDialog.fxml"));
            Parent root = loader.load();
            AddComponentsDialogController controller = loader.getController();
            Stage stage = newDialogStage("Add Components", root);
            controller.setMainController(this);
            controller.setDialogStage(stage);
            stage.showAndWait();
        } catch (Exception e) {
            showError("Add Components", "Could not open the dialog: " + e.getMessage());
        }
    }

    // ══════════════════════════════════════════
    // DIALOGS
    // ══════════════════════════════════════════

    public void openNewOrderDialogWithSymbol(String symbol) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/NewOrderDialog.fxml"));
            Parent root = loader.load();
            NewOrderDialogController controller = loader.getController();
            controller.setSymbol(symbol);
            // Uses the logged-in account, or else the one the Trade tab shows. If there is
            // neither, no account is given to the dialog.
            String account = getLoggedInAccountNumber();
            if (account == null && BottomTabsAreaController.getInstance() != null) {
                account = BottomTabsAreaController.getInstance().getCurrentAccountNumber();
            }
            if (account != null) {
                controller.setAccountNumber(account);
            }
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("New Order - " + symbol);
            dialog.getDialogPane().setContent(root);
            // The only button is Close. The controller receives the dialog so it can close it
            // after placing an order.
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            dialog.initOwner(primaryStage);
            controller.setDialogReference(dialog);
            dialog.showAndWait();
            // Runs after the dialog has closed, so trades placed from it show up on the charts.
            pushTradesToAllCharts();
        } catch (Exception e) {
            showError("New Order", "Could not open the New Order dialog: " + e.getMessage());
        }
    }

    public void openLoginDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/LoginDialog.fxml"));
            // The FXML root is the dialog's own DialogPane, not content placed inside one.
            DialogPane pane = loader.load();
            LoginDialogController controller = loader.getController();
            controller.setMainController(this);
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Login");
            dialog.setDialogPane(pane);
            dialog.initOwner(primaryStage);
            // After setDialogPane, the pane sits in the dialog's window, and that window is taken
            // as the controller's stage. This call must therefore follow setDialogPane.
            controller.setDialogStage((Stage) pane.getScene().getWindow());
            controller.setupLoginButton(pane);
            dialog.showAndWait();
        } catch (Exception e) {
            showError("Login", "Could not open the login dialog: " + e.getMessage());
        }
    }

    public void handleOpenAccount(ActionEvent event) {
        try {
            // Opens a window-modal stage and blocks until it closes; the event is not used.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/OpenAccountDialog.fxml"));
            Parent root = loader.load();
            OpenAccountDialogController controller = loader.getController();
            Stage stage = newDialogStage("Open an Account", root);
            controller.setDialogStage(stage);
            stage.showAndWait();
        } catch (Exception e) {
            showError("Open an Account", "Could not open the dialog: " + e.getMessage());
        }
    }

    public void handleExportToCSV(ActionEvent event) {
        try {
            // Opens a window-modal stage and blocks until it closes; the event is not used.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/ExportData.fxml"));
            Parent root = loader.load();
            ExportDataController controller = loader.getController();
            Stage stage = newDialogStage("Export History", root);
            controller.setDialogStage(stage);
            stage.showAndWait();
        } catch (Exception e) {
            showError("Export History", "Could not open the export dialog: " + e.getMessage());
        }
    }

    private void openHistoryCenter() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/HistoryCenter.fxml"));
            Parent root = loader.load();
            HistoryCenterController controller = loader.getController();
            ServerConfig config = ServerConfig.getInstance();
            // The server address and broker id are passed only when a server is configured.
            if (config.isConfigured()) {
                controller.setServerUrl(config.getApiUrl());
                controller.setBrokerId(config.getBrokerId());
            }
            // Registers the charts that are open at this moment; charts opened later are not known
            // to it.
            for (SimpleChartController chart : getAllCharts()) {
                controller.registerChartController(chart.getSymbol(), chart.getTimeframe(), chart);
            }
            // show rather than showAndWait, so this method returns at once, though the stage is
            // still window-modal to the main window.
            newDialogStage("History Center", root).show();
        } catch (Exception e) {
            showError("History Center", "Could not open the History Center: " + e.getMessage());
        }
    }

    private void openLanguageDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/LanguageSelectionDialog.fxml"));
            Parent root = loader.load();
            LanguageSelectionDialogController controller = loader.getController();
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Languages");
            dialog.getDialogPane().setContent(root);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            dialog.initOwner(primaryStage);
            Optional<ButtonType> result = dialog.showAndWait();
            // The choice is saved only on OK; Cancel or closing the dialog leaves the language
            // unchanged.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                controller.saveLanguagePreference();
            }
        } catch (Exception e) {
            showError("Languages", "Could not open the language dialog: " + e.getMessage());
        }
    }

    /** Chart properties of the active chart: the chart window's template dialog, or the chart tab's own dialog. */
    private void openChartProperties() {
        // A separate chart window used last gets the template dialog. Otherwise the active chart
        // opens its own properties dialog, and nothing happens when no chart is active.
        ChartAreaController chartWindow = getActiveChartController();
        if (chartWindow == null) {
            withActiveChart(SimpleChartController::openPropertiesDialog);
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/ChartPropertiesDialog.fxml"));
            DialogPane pane = loader.load();
            ChartPropertiesDialogController controller = loader.getController();
            ChartTemplateManager templates = new ChartTemplateManager(chartWindow);
            controller.setMainController(this);
            // The chart window's current settings are captured as a template named "Current"; the
            // dialog edits that template.
            controller.setTemplate(templates.createTemplate("Current"));
            controller.setTimeframe(chartWindow.getTimeframe());
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Properties - " + chartWindow.getSymbol());
            dialog.setDialogPane(pane);
            dialog.initOwner(primaryStage);
            Optional<ButtonType> result = dialog.showAndWait();
            // The edited template is applied to the chart window only on OK.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                ChartTemplate edited = controller.getEditedTemplate();
                templates.applyTemplate(edited);
            }
        } catch (Exception e) {
            showError("Chart Properties", "Could not open the properties dialog: " + e.getMessage());
        }
    }

    /** Contract specification of a symbol, from the server's symbol settings (Market Watch › Specification). */
    public void openContractSpecification(String symbol) {
        SymbolInfo info = SymbolDataService.getInstance().getSymbol(symbol);
        // Nothing opens until the server's symbol data holds this symbol; the user gets an error
        // instead.
        if (info == null) {
            showError("Specification", "No specification has been received for " + symbol + ".");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/ContractSpecification.fxml"));
            Parent root = loader.load();
            ContractSpecificationController controller = loader.getController();
            Stage stage = newDialogStage(symbol + ", specification", root);
            ContractSpecification spec = new ContractSpecification();
            spec.setDigits(info.getDigits());
            // The int casts drop the fraction toward zero, so a contract size of 100000.0 becomes
            // 100000 and a swap of -2.7 becomes -2.
            spec.setContractSize((int) info.getContractSize());
            // A spread of zero or less is shown as "floating" rather than as a number.
            spec.setSpreads(info.getSpread() > 0 ? String.valueOf(info.getSpread()) : "floating");
            spec.setMarginCurrency(info.getBaseCurrency());
            spec.setMinimalVolume(info.getMinLot());
            spec.setMaximalVolume(info.getMaxLot());
            spec.setVolumeStep(info.getLotStep());
            spec.setSwapLong((int) info.getSwapLong());
            spec.setSwapShort((int) info.getSwapShort());
            controller.setDialogStage(stage);
            controller.setContractSpecification(symbol, spec);
            JournalService.getInstance().log(com.zalronix.model.JournalEvent.symbolSpecification(symbol));
            stage.showAndWait();
        } catch (Exception e) {
            showError("Specification", "Could not open the specification: " + e.getMessage());
        }
    }

    public void showOptionsDialog() {
        ServerConfig config = ServerConfig.getInstance();
        // Passes the server name, the logged-in account (null when nobody is logged in) and the
        // server address.
        OptionsDialog.showDialog(primaryStage, config.getServerName(), getLoggedInAccountNumber(),
                config.getApiUrl(), null);
    }

    public void showAboutDialog() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(primaryStage);
        alert.setTitle("About");
        // The header and text come from the broker configuration, not from the server that is
        // connected.
        alert.setHeaderText(BrokerConfig.getInstance().getBrokerName());
        alert.setContentText(BrokerConfig.getInstance().getAboutText());
        alert.showAndWait();
    }

    private void openBslEditor() {
        BSLEditorWindow.open();
        JournalService.getInstance().log(com.zalronix.model.JournalEvent.bslEditorOpened());
    }

    private void openDataFolder() {
        // Nothing happens without host services; otherwise the folder is handed to the platform as
        // a file URI.
        File dir = PlatformPaths.getAppDataDir();
        if (hostServices != null) {
            hostServices.showDocument(dir.toURI().toString());
        }
    }

    /**
     * Window-modal: input to the main window is blocked while the stage is open, but other windows
     * stay usable. Callers choose show or showAndWait.
     */
    private Stage newDialogStage(String title, Parent root) {
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.initOwner(primaryStage);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setScene(new Scene(root));
        return stage;
    }

    private void showError(String title, String message) {
        // Also writes to standard error, then blocks until the user closes the alert.
        System.err.println("❌ " + title + ": " + message);
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(primaryStage);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // ══════════════════════════════════════════
    // ACCOUNT AND CONNECTION
    // ══════════════════════════════════════════

    public String getLoggedInAccountNumber() {
        return loggedInAccountNumber;
    }

    private String getRequestedAccountMode() {
        return requestedAccountMode;
    }

    /**
     * The status bar shows the new mode at once.
     */
    private void setRequestedAccountMode(String mode) {
        this.requestedAccountMode = mode;
        if (statusBarController != null) {
            statusBarController.setAccountType(mode);
        }
    }

    /** After a login: the account's details, trades and the server's symbols are requested. */
    private void loadAccountDetailsFromBrokerAdmin(String accountNumber) {
        // The account and its mode are set on the trading manager before the account is loaded; a
        // missing mode is sent as "LIVE".
        this.loggedInAccountNumber = accountNumber;
        TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
        manager.setCurrentSession(accountNumber, requestedAccountMode != null ? requestedAccountMode : "LIVE");
        manager.loadAccount(accountNumber);
        ServerConfig config = ServerConfig.getInstance();
        // Symbol data is requested only when a server is configured.
        if (config.isConfigured()) {
            SymbolDataService.getInstance().requestSymbolsData(config.getBrokerId());
        }
        // Charts that are already open get the account here; charts opened later get it in
        // onWindowCreated.
        for (SimpleChartController chart : getAllCharts()) {
            chart.setCurrentAccountNumber(accountNumber);
        }
        if (primaryStage != null) {
            // The title becomes the account number followed by the broker name.
            primaryStage.setTitle(accountNumber + " - " + BrokerConfig.getInstance().getBrokerName());
        }
    }

    /** Watches the server connection: status bar, account line and Journal follow it; each connect asks for the symbols. */
    public void startConnectionMonitoring() {
        // A second call does nothing, so only one timeline ever polls.
        if (connectionMonitor != null) {
            return;
        }
        // Polls every two seconds without end; the direct call below gives a status at once
        // instead of after the first two seconds.
        connectionMonitor = new Timeline(new KeyFrame(Duration.seconds(2), e -> checkConnection()));
        connectionMonitor.setCycleCount(Timeline.INDEFINITE);
        connectionMonitor.play();
        checkConnection();
    }

    private void checkConnection() {
        boolean connected = IntegrationClient.getInstance().isConnected();
        // Only changes are acted on. With lastConnected null, the first check always passes, so
        // the start state is always shown.
        if (lastConnected != null && lastConnected == connected) {
            return;
        }
        // Tells a real disconnect from a start without a connection. Starting disconnected gives
        // wasConnected false and logs nothing; going from true to false logs the disconnect.
        boolean wasConnected = Boolean.TRUE.equals(lastConnected);
        lastConnected = connected;
        if (statusBarController != null) {
            statusBarController.setConnectionStatus(connected ? "Connected" : "Disconnected");
        }
        if (accountInfoController != null) {
            accountInfoController.updateConnectionStatus(connected);
        }
        if (connected) {
            ServerConfig config = ServerConfig.getInstance();
            JournalLog.logConnected(config.isConfigured() ? config.getServerName() : null);
            // The symbol list is answered without a login, so the Market Watch fills before one.
            SymbolDataService.getInstance().requestSymbolsData(config.getBrokerId());
        } else if (wasConnected) {
            JournalLog.logDisconnected();
        }
    }

    /** Before another account logs in: the old account's trades, history and chart lines are cleared. */
    public void clearAllAccountData() {
        // The account is forgotten first, so the chart lines pushed afterwards have no logged-in
        // account.
        loggedInAccountNumber = null;
        BottomTabsAreaController tabs = BottomTabsAreaController.getInstance();
        if (tabs != null) {
            // The Trade tab gets new empty lists for open and closed trades.
            tabs.setOpenTrades(new ArrayList<>());
            tabs.setClosedTrades(new ArrayList<>());
        }
        for (SimpleChartController chart : getAllCharts()) {
            // Each chart drops its trade lines and redraws, so the old account's orders disappear
            // at once.
            chart.clearChartTrades();
            chart.redrawAll();
        }
        JournalLog.logLoggedOut();
    }

    /** Broker name and toolbar logo of the active server (or the built-in branding). */
    public void loadBrokerBranding() {
        String name = BrokerConfig.getInstance().getBrokerName();
        try {
            ServerConfig config = ServerConfig.getInstance();
            // The configured server's broker name wins over the built-in one. If ServerConfig
            // throws, the built-in name stays.
            if (config.isConfigured() && config.getBrokerName() != null) {
                name = config.getBrokerName();
            }
        } catch (Exception e) {
            System.out.println("⚠️ ServerConfig not available, using built-in branding");
        }
        if (brokerNameLabel != null) {
            brokerNameLabel.setText(name);
        }
        String logo = BrokerConfig.getInstance().getLogoToolbarPath();
        if (brokerLogoView != null && logo != null && !logo.isEmpty()) {
            // A path without a leading slash gets one, because Class.getResourceAsStream resolves
            // relative names against this class's package. For example, "images/logo.png" becomes
            // "/images/logo.png".
            try (InputStream in = getClass().getResourceAsStream(logo.startsWith("/") ? logo : "/" + logo)) {
                // A missing resource leaves the logo empty without an error; try-with-resources
                // closes the stream after the image has been read.
                if (in != null) {
                    brokerLogoView.setImage(new Image(in));
                }
            } catch (Exception e) {
                System.out.println("⚠️ Toolbar logo not loaded: " + e.getMessage());
            }
        }
    }

    // ══════════════════════════════════════════
    // FULL SCREEN
    // ══════════════════════════════════════════

    public void toggleFullScreen() {
        // Does nothing until setPrimaryStage has been called.
        if (primaryStage == null) {
            return;
        }
        boolean enter = !primaryStage.isFullScreen();
        // Leaving full screen here also fires the fullScreen listener, whose restoreAllUI call
        // finds the guard already cleared and returns.
        primaryStage.setFullScreen(enter);
        if (enter) {
            hideAllUIExceptChart(null);
        } else {
            restoreAllUI();
        }
    }

    /** Leaves only the chart area visible (full screen). */
    public void hideAllUIExceptChart(AnchorPane chartRoot) {
        // The chartRoot parameter is not read. A second call while the panels are hidden returns
        // early, so the states recorded on entry are not overwritten.
        if (fullScreenUiHidden) {
            return;
        }
        fullScreenUiHidden = true;
        // Records whether the side panel and terminal were shown, before they are removed, so
        // restoreAllUI brings back only what the user had open.
        sidePanelShownBeforeFullScreen = mainSplitPane.getItems().contains(sidePanel);
        terminalShownBeforeFullScreen = verticalSplitPane.getItems().contains(bottomTabsArea);
        for (Node node : new Node[]{menuBar, mainToolBar, sidePanel, bottomTabsArea, accountInfo, statusBar}) {
            // Turning off managed as well as visible frees the space of the hidden nodes for the
            // charts.
            node.setVisible(false);
            node.setManaged(false);
        }
        mainSplitPane.getItems().remove(sidePanel);
        verticalSplitPane.getItems().remove(bottomTabsArea);
    }

    public void restoreAllUI() {
        if (!fullScreenUiHidden) {
            return;
        }
        fullScreenUiHidden = false;
        // All six nodes are made visible and managed again, but only the split-pane items that
        // were shown before are put back.
        for (Node node : new Node[]{menuBar, mainToolBar, sidePanel, bottomTabsArea, accountInfo, statusBar}) {
            node.setVisible(true);
            node.setManaged(true);
        }
        if (sidePanelShownBeforeFullScreen && !mainSplitPane.getItems().contains(sidePanel)) {
            // The side panel and the terminal come back with the fixed dividers 0.2 and 0.7, not
            // the positions they had before.
            mainSplitPane.getItems().add(0, sidePanel);
            mainSplitPane.setDividerPositions(0.2);
        }
        if (terminalShownBeforeFullScreen && !verticalSplitPane.getItems().contains(bottomTabsArea)) {
            verticalSplitPane.getItems().add(bottomTabsArea);
            verticalSplitPane.setDividerPositions(0.7);
        }
    }

    // ══════════════════════════════════════════
    // SESSION AND SHUTDOWN
    // ══════════════════════════════════════════

    /**
     * Reopens the chart windows of the last session ("Keep personal settings and data at startup"
     * in Options), or the default layout of ChartLayoutBuilder when none come back. The windows are
     * placed in the chart area's size, so they open once it has one.
     */
    private void restoreSession() {
        SessionManager.SessionData session = null;
        // The last session is read only when Options keeps personal settings. Otherwise session
        // stays null and the default layout is used.
        if (OptionsDialog.loadSettings().keepPersonalSettings) {
            session = SessionManager.getInstance().loadSession();
            mainSplitPane.setDividerPositions(session.mainSplitPosition);
            if (!session.sidebarVisible) {
                mainSplitPane.getItems().remove(sidePanel);
            }
        }
        // Copied to a final local so the listener below can use it.
        SessionManager.SessionData saved = session;
        chartArea.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(javafx.beans.value.ObservableValue<? extends Bounds> obs, Bounds old, Bounds b) {
                // The listener removes itself at the first size with a non-zero width and height,
                // so the windows are restored only once. The restore is queued so it runs after
                // this layout pass.
                if (b.getWidth() > 0 && b.getHeight() > 0) {
                    chartArea.layoutBoundsProperty().removeListener(this);
                    Platform.runLater(() -> restoreChartWindows(saved));
                }
            }
        });
    }

    private void restoreChartWindows(SessionManager.SessionData session) {
        // Windows with a saved id keep that id; older entries without one get a new id.
        if (session != null && !session.openCharts.isEmpty()) {
            List<ChartWindow> windows = new ArrayList<>();
            for (SessionManager.ChartState cs : session.openCharts) {
                windows.add(cs.windowId != null ? windowManager.createWindowWithId(cs.windowId, cs.symbol, cs.timeframe)
                        : windowManager.createWindow(cs.symbol, cs.timeframe));
            }
            // Tiling comes before maximize and minimize, so it does not undo those states. The
            // active window is then set by its index in the saved list.
            windowManager.tileWindows();
            if (session.activeChartIndex >= 0 && session.activeChartIndex < windows.size()) {
                windowManager.setActiveWindow(windows.get(session.activeChartIndex));
            }
            // Maximize is checked before minimize, so an entry saved with both flags ends up
            // maximized.
            for (int i = 0; i < windows.size(); i++) {
                SessionManager.ChartState cs = session.openCharts.get(i);
                if (windows.get(i) != null && cs.maximized) {
                    windowManager.maximizeWindow(windows.get(i));
                } else if (windows.get(i) != null && cs.minimized) {
                    windows.get(i).minimize();
                }
            }
            JournalService.getInstance().logInfo("SYSTEM", "Session restored: " + session.openCharts.size() + " chart(s)");
        }
        // Runs when nothing came back, including when the session was skipped or empty, and opens
        // the default layout of ChartLayoutBuilder instead.
        if (windowManager.getWindowCount() == 0) {
            ChartLayoutBuilder builder = new ChartLayoutBuilder();
            builder.setListener(this);
            builder.openDefaultLayout(windowManager);
        }
    }

    void saveSession() {
        SessionManager.SessionData data = new SessionManager.SessionData();
        // In the order of the tab bar, which the restart keeps.
        for (String windowId : tabManager.getOrderedWindowIds()) {
            ChartWindow window = windowManager.findWindowById(windowId);
            SimpleChartController chart = chartOf(window);
            if (chart == null) {
                continue;
            }
            SessionManager.ChartState cs = new SessionManager.ChartState(chart.getSymbol(), chart.getTimeframe());
            cs.windowId = windowId;
            cs.maximized = window.isMaximized();
            cs.minimized = window.isMinimized();
            if (window == windowManager.getActiveWindow()) {
                // The index is taken before the active chart is added, so it is that chart's
                // position in openCharts. For example, when the third saved chart is active, the
                // index is 2.
                data.activeChartIndex = data.openCharts.size();
            }
            data.openCharts.add(cs);
        }
        data.marketWatchSymbols = new ArrayList<>(List.of(marketWatchAreaController.getAvailableSymbols()));
        if (primaryStage != null) {
            data.windowMaximized = primaryStage.isMaximized();
            data.windowX = primaryStage.getX();
            data.windowY = primaryStage.getY();
            data.windowWidth = primaryStage.getWidth();
            data.windowHeight = primaryStage.getHeight();
        }
        data.sidebarVisible = mainSplitPane.getItems().contains(sidePanel);
        // The divider is saved only while the side panel is shown; otherwise the value in a new
        // SessionData stays.
        if (data.sidebarVisible && mainSplitPane.getDividerPositions().length > 0) {
            data.mainSplitPosition = mainSplitPane.getDividerPositions()[0];
        }
        // The last order volume and symbol are read from SessionManager's static values and saved
        // with the rest.
        data.lastOrderVolume = SessionManager.getLastOrderVolume();
        data.lastOrderSymbol = SessionManager.getLastOrderSymbol();
        SessionManager.getInstance().saveSession(data);
    }

    /** Saves the session and the Market Watch, then stops the engines. */
    private void shutdown() {
        // Runs only once, so a close request after Exit does not save again.
        if (shutDown) {
            return;
        }
        shutDown = true;
        // The session, the Market Watch and each chart's state are saved in one try block, so an
        // error stops the saving that is left but not the shutdown steps that follow.
        try {
            saveSession();
            marketWatchAreaController.saveState();
            for (SimpleChartController chart : getAllCharts()) {
                chart.saveChartState();
            }
        } catch (Exception e) {
            System.err.println("⚠️ Could not save the session: " + e.getMessage());
        }
        if (connectionMonitor != null) {
            connectionMonitor.stop();
        }
        JournalLog.logSystemShutdown();
        // The engines stop after the saving, so the states written above are taken from charts
        // that are still running.
        BSLEngine.getInstance().shutdown();
        BSLGlobalVariableStore.getInstance().shutdown();
        BSLFileManager.getInstance().shutdown();
    }

    public void handleExit(ActionEvent event) {
        // Platform.exit ends the JavaFX toolkit, and System.exit(0) then ends the JVM even if
        // non-daemon threads are still running.
        shutdown();
        Platform.exit();
        System.exit(0);
    }
}
