/*
 * Builds a JavaFX right-click menu for a chart view and forwards its item clicks to a
 * ChartAreaController. The constructor builds the whole menu once. buildContextMenu adds top-level
 * submenus for trading, chart display, chart type, timeframe, drawing tools, indicators, tools,
 * templates and expert advisors, split into four groups by separators. Check and radio items take
 * their starting state from the controller through the get...Safely readers. Clicks that change
 * the chart go through small action methods that do nothing when the controller is null; the
 * remaining items log and open an information dialog. Almost every step catches and logs its own
 * exceptions, and show and hide queue their work on the JavaFX application thread.
 */
package com.zalronix.chart.controller;

import com.zalronix.model.ChartType;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;

/**
 * ProfessionalContextMenu - Sistema de menú contextual profesional para trading
 * */

public class ProfessionalContextMenu {

    // === COMPONENTES ===
    private final ChartAreaController controller;
    /**
     * The single menu instance that every section adds to. It exists before buildContextMenu runs
     * and is reused by show, hide and getStatus.
     */
    private final ContextMenu contextMenu;
    /**
     * Gate for show, set to true only after buildContextMenu returns in the constructor. Each
     * section catches its own exceptions, so this stays true even when some sections were left
     * out. It is false only when an exception escapes those handlers.
     */
    private boolean isInitialized = false;

    /**
     * Constructor principal
     */
    public ProfessionalContextMenu(ChartAreaController controller) {
        // The controller may be null. Each method that calls it checks first or is reached only
        // after such a check. In that case the menu still builds, with default states (grid off,
        // candlesticks, M15) and actions that do nothing.
        this.controller = controller;
        this.contextMenu = new ContextMenu();

        try {
            // Runs once, since buildContextMenu is private and called only here. Initial check and
            // radio states therefore reflect the controller as it is at construction time.
            buildContextMenu();
            this.isInitialized = true;
            System.out.println("Professional context menu initialized successfully");
        } catch (Exception e) {
            System.err.println("Error initializing ProfessionalContextMenu: " + e.getMessage());
            this.isInitialized = false;
        }
    }

    /**
     * Construye el menú contextual completo con todas las secciones
     */
    private void buildContextMenu() {
        try {
            // The order of the calls below sets the top-to-bottom order of the menu. With every
            // section built there are 12 top-level entries: nine submenus and three separators.
            contextMenu.getItems().clear();

            // === SECCIÓN 1: TRADING ===
            addTradingSection();
            // addSeparator adds to the top-level list, between groups, not inside a submenu.
            addSeparator();

            // === SECCIÓN 2: GRÁFICO Y VISUALIZACIÓN ===
            addChartDisplaySection();
            addChartTypeSection();
            addTimeframeSection();
            addSeparator();

            // === SECCIÓN 3: HERRAMIENTAS DE DIBUJO ===
            addDrawingToolsSection();
            addIndicatorsSection();
            addSeparator();

            // === SECCIÓN 4: HERRAMIENTAS AVANZADAS ===
            addChartToolsSection();
            addTemplateSection();
            // The last group has no trailing separator, so the menu ends with the Expert Advisors
            // submenu.
            addExpertAdvisorSection();

            // === APLICAR ESTILOS ===
            contextMenu.getStyleClass().add("professional-context-menu");

            System.out.println("Context menu built successfully");

        } catch (Exception e) {
            // Sections added before the failure stay in the menu, and the constructor still marks
            // the menu as initialized.
            System.err.println("Error building context menu: " + e.getMessage());
        }
    }

    /**
     * SECCIÓN TRADING - Herramientas de trading simuladas
     */
    private void addTradingSection() {
        try {
            // Each section builds its submenu fully and adds it to contextMenu only at the end. A
            // failure partway through therefore drops the whole section rather than leaving half
            // of it.
            Menu tradingMenu = new Menu("Trading");

            // Method references are wrapped by createMenuItem, which adds per-item error logging
            // around each action.
            MenuItem buyMarket = createMenuItem("Buy Market", this::buyMarket);
            MenuItem sellMarket = createMenuItem("Sell Market", this::sellMarket);
            SeparatorMenuItem sep1 = new SeparatorMenuItem();
            MenuItem buyLimit = createMenuItem("Buy Limit", this::buyLimit);
            MenuItem sellLimit = createMenuItem("Sell Limit", this::sellLimit);
            SeparatorMenuItem sep2 = new SeparatorMenuItem();
            MenuItem buyStop = createMenuItem("Buy Stop", this::buyStop);
            MenuItem sellStop = createMenuItem("Sell Stop", this::sellStop);

            tradingMenu.getItems().addAll(
                    buyMarket, sellMarket, sep1,
                    buyLimit, sellLimit, sep2,
                    buyStop, sellStop
            );

            contextMenu.getItems().add(tradingMenu);

        } catch (Exception e) {
            System.err.println("Error adding trading section: " + e.getMessage());
        }
    }

    /**
     * SECCIÓN VISUALIZACIÓN DEL GRÁFICO
     */
    private void addChartDisplaySection() {
        try {
            Menu chartMenu = new Menu("Chart");

            // Each initial check state is read once here. Clicking a CheckMenuItem flips its own
            // mark and runs the matching toggle method. Mark and controller stay in step only
            // while the setting changes through this menu.
            CheckMenuItem showGrid = createCheckMenuItem("Grid", getGridStateSafely(), this::toggleGrid);
            CheckMenuItem showVolumes = createCheckMenuItem("Volumes", getVolumesStateSafely(), this::toggleVolumes);
            CheckMenuItem showOHLC = createCheckMenuItem("OHLC Data", getOHLCStateSafely(), this::toggleOHLC);
            CheckMenuItem showAskLine = createCheckMenuItem("Ask Line", getAskLineStateSafely(), this::toggleAskLine);

            SeparatorMenuItem sep1 = new SeparatorMenuItem();

            CheckMenuItem chartShift = createCheckMenuItem("Chart Shift", getChartShiftStateSafely(), this::toggleChartShift);
            CheckMenuItem autoScroll = createCheckMenuItem("Auto Scroll", getAutoScrollStateSafely(), this::toggleAutoScroll);

            chartMenu.getItems().addAll(
                    showGrid, showVolumes, showOHLC, showAskLine, sep1,
                    chartShift, autoScroll
            );

            contextMenu.getItems().add(chartMenu);

        } catch (Exception e) {
            System.err.println("Error adding chart display section: " + e.getMessage());
        }
    }

    /**
     * SECCIÓN TIPOS DE GRÁFICO
     */
    private void addChartTypeSection() {
        try {
            Menu chartTypeMenu = new Menu("Chart Type");
            // One ToggleGroup makes the three items mutually exclusive, so choosing Bars deselects
            // Candlesticks.
            ToggleGroup chartTypeGroup = new ToggleGroup();

            // If the controller reports a type other than these three, or null, no item starts
            // selected.
            ChartType currentType = getCurrentChartTypeSafely();

            RadioMenuItem candlestick = new RadioMenuItem("Candlesticks");
            candlestick.setToggleGroup(chartTypeGroup);
            candlestick.setSelected(currentType == ChartType.CANDLE);
            candlestick.setOnAction(e -> setChartTypeSafely(ChartType.CANDLE));

            RadioMenuItem bars = new RadioMenuItem("Bars");
            bars.setToggleGroup(chartTypeGroup);
            bars.setSelected(currentType == ChartType.BAR);
            bars.setOnAction(e -> setChartTypeSafely(ChartType.BAR));

            RadioMenuItem line = new RadioMenuItem("Line");
            line.setToggleGroup(chartTypeGroup);
            line.setSelected(currentType == ChartType.LINE);
            line.setOnAction(e -> setChartTypeSafely(ChartType.LINE));

            chartTypeMenu.getItems().addAll(candlestick, bars, line);
            contextMenu.getItems().add(chartTypeMenu);

        } catch (Exception e) {
            System.err.println("Error adding chart type section: " + e.getMessage());
        }
    }

    /**
     * SECCIÓN TIMEFRAMES
     */
    private void addTimeframeSection() {
        try {
            Menu timeframeMenu = new Menu("Timeframe");
            ToggleGroup timeframeGroup = new ToggleGroup();

            // Fixed list whose order is the order shown in the submenu.
            String[] timeframes = {"M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN1"};
            // Falls back to "M15" when the controller is null or throws.
            String currentTimeframe = getCurrentTimeframeSafely();

            for (String tf : timeframes) {
                RadioMenuItem tfItem = new RadioMenuItem(tf);
                tfItem.setToggleGroup(timeframeGroup);
                // equals is called on the array value, so a null current timeframe selects
                // nothing. A timeframe not in the array also leaves every item unselected.
                tfItem.setSelected(tf.equals(currentTimeframe));
                // tf is a fresh, effectively final variable in each pass of the enhanced for loop.
                // Each item's lambda therefore passes its own label; for example, the fifth item
                // passes "H1".
                tfItem.setOnAction(e -> setTimeframeSafely(tf));
                timeframeMenu.getItems().add(tfItem);
            }

            contextMenu.getItems().add(timeframeMenu);

        } catch (Exception e) {
            System.err.println("Error adding timeframe section: " + e.getMessage());
        }
    }

    /**
     * SECCIÓN HERRAMIENTAS DE DIBUJO
     */
    private void addDrawingToolsSection() {
        try {
            Menu drawingMenu = new Menu("Drawing Tools");

            // The submenu factories have no try block of their own. An exception in any of them
            // aborts the whole Drawing Tools section through the catch below.
            Menu linesMenu = createLinesSubmenu();
            Menu channelsMenu = createChannelsSubmenu();
            Menu fibonacciMenu = createFibonacciSubmenu();
            Menu gannMenu = createGannSubmenu();
            Menu shapesMenu = createShapesSubmenu();
            Menu textMenu = createTextSubmenu();

            SeparatorMenuItem sep = new SeparatorMenuItem();
            // Clear All sits below the separator, apart from the tool submenus, and calls the
            // controller directly rather than starting a tool.
            MenuItem clearAll = createMenuItem("Clear All Drawings", this::clearAllDrawings);

            drawingMenu.getItems().addAll(
                    linesMenu, channelsMenu, fibonacciMenu, gannMenu,
                    shapesMenu, textMenu, sep, clearAll
            );

            contextMenu.getItems().add(drawingMenu);

        } catch (Exception e) {
            System.err.println("Error adding drawing tools section: " + e.getMessage());
        }
    }

    /**
     * SUBMENÚ LINES
     */
    private Menu createLinesSubmenu() {
        // Each string passed to startDrawingToolSafely is a lowercase key handed unchanged to the
        // controller. Label and key are independent, so renaming a label does not change which
        // tool starts, but changing a key does.
        Menu lines = new Menu("Lines");
        lines.getItems().addAll(
                createMenuItem("Vertical Line", () -> startDrawingToolSafely("verticalline")),
                createMenuItem("Horizontal Line", () -> startDrawingToolSafely("horizontalline")),
                createMenuItem("Trend Line", () -> startDrawingToolSafely("trendline")),
                createMenuItem("Angle Line", () -> startDrawingToolSafely("angleline")),
                createMenuItem("Cycle Lines", () -> startDrawingToolSafely("cyclelines"))
        );
        return lines;
    }

    /**
     * SUBMENÚ CHANNELS
     */
    private Menu createChannelsSubmenu() {
        // Same pattern as Lines: a visible label plus a lowercase key for
        // controller.startDrawingTool.
        Menu channels = new Menu("Channels");
        channels.getItems().addAll(
                createMenuItem("Equidistant Channel", () -> startDrawingToolSafely("equidistantchannel")),
                createMenuItem("Std Deviation Channel", () -> startDrawingToolSafely("standarddeviationchannel")),
                createMenuItem("Regression Channel", () -> startDrawingToolSafely("regressionchannel"))
        );
        return channels;
    }

    /**
     * SUBMENÚ FIBONACCI
     */
    private Menu createFibonacciSubmenu() {
        // Each Fibonacci entry maps to its own key; the five keys share the "fibonacci" prefix.
        Menu fibonacci = new Menu("Fibonacci");
        fibonacci.getItems().addAll(
                createMenuItem("Fibonacci Retracement", () -> startDrawingToolSafely("fibonacciretracement")),
                createMenuItem("Fibonacci Fan", () -> startDrawingToolSafely("fibonaccifan")),
                createMenuItem("Fibonacci Arc", () -> startDrawingToolSafely("fibonacciarc")),
                createMenuItem("Fibonacci Expansion", () -> startDrawingToolSafely("fibonacciexpansion")),
                createMenuItem("Fibonacci Time Zones", () -> startDrawingToolSafely("fibonaccitimezones"))
        );
        return fibonacci;
    }

    /**
     * SUBMENÚ GANN
     */
    private Menu createGannSubmenu() {
        Menu gann = new Menu("Gann");
        gann.getItems().addAll(
                createMenuItem("Gann Line", () -> startDrawingToolSafely("gannline")),
                createMenuItem("Gann Grid", () -> startDrawingToolSafely("ganngrid"))
        );
        return gann;
    }

    /**
     * SUBMENÚ SHAPES
     */
    private Menu createShapesSubmenu() {
        Menu shapes = new Menu("Shapes");
        shapes.getItems().addAll(
                createMenuItem("Rectangle", () -> startDrawingToolSafely("rectangle")),
                createMenuItem("Square", () -> startDrawingToolSafely("square")),
                createMenuItem("Ellipse", () -> startDrawingToolSafely("ellipse")),
                createMenuItem("Circle", () -> startDrawingToolSafely("circle")),
                createMenuItem("Triangle", () -> startDrawingToolSafely("triangle"))
        );
        return shapes;
    }

    /**
     * SUBMENÚ TEXT
     */
    private Menu createTextSubmenu() {
        Menu text = new Menu("Text & Arrows");
        text.getItems().addAll(
                createMenuItem("Text Label", () -> startDrawingToolSafely("textlabel")),
                createMenuItem("Arrow", () -> startDrawingToolSafely("arrow"))
        );
        return text;
    }

    /**
     * SECCIÓN INDICADORES
     */
    private void addIndicatorsSection() {
        try {
            // Indicator items pass short uppercase codes, such as "STOCH" for Stochastic, to
            // addIndicatorSafely. That method only logs and opens an information dialog naming the
            // code; the controller is not called.
            Menu indicatorsMenu = new Menu("Indicators");

            // Submenús de categorías
            Menu trendMenu = createTrendIndicatorsSubmenu();
            Menu oscillatorMenu = createOscillatorsSubmenu();
            Menu volumeMenu = createVolumeIndicatorsSubmenu();

            SeparatorMenuItem sep = new SeparatorMenuItem();
            // Indicators List is the only item in this section that reads data from the
            // controller.
            MenuItem indicatorsList = createMenuItem("Indicators List", this::showIndicatorsList);

            indicatorsMenu.getItems().addAll(
                    trendMenu, oscillatorMenu, volumeMenu, sep, indicatorsList
            );

            contextMenu.getItems().add(indicatorsMenu);

        } catch (Exception e) {
            System.err.println("Error adding indicators section: " + e.getMessage());
        }
    }

    /**
     * SUBMENÚ TREND INDICATORS
     */
    private Menu createTrendIndicatorsSubmenu() {
        Menu trend = new Menu("Trend");
        trend.getItems().addAll(
                createMenuItem("Moving Average", () -> addIndicatorSafely("MA")),
                createMenuItem("Bollinger Bands", () -> addIndicatorSafely("BB")),
                createMenuItem("Parabolic SAR", () -> addIndicatorSafely("SAR")),
                createMenuItem("Ichimoku", () -> addIndicatorSafely("ICHIMOKU"))
        );
        return trend;
    }

    /**
     * SUBMENÚ OSCILLATORS
     */
    private Menu createOscillatorsSubmenu() {
        Menu oscillators = new Menu("Oscillators");
        oscillators.getItems().addAll(
                createMenuItem("RSI", () -> addIndicatorSafely("RSI")),
                createMenuItem("MACD", () -> addIndicatorSafely("MACD")),
                createMenuItem("Stochastic", () -> addIndicatorSafely("STOCH")),
                createMenuItem("CCI", () -> addIndicatorSafely("CCI")),
                createMenuItem("Williams %R", () -> addIndicatorSafely("WPR"))
        );
        return oscillators;
    }

    /**
     * SUBMENÚ VOLUME INDICATORS
     */
    private Menu createVolumeIndicatorsSubmenu() {
        Menu volume = new Menu("Volume");
        volume.getItems().addAll(
                createMenuItem("Volume", () -> addIndicatorSafely("VOLUME")),
                createMenuItem("On Balance Volume", () -> addIndicatorSafely("OBV")),
                createMenuItem("Accumulation/Distribution", () -> addIndicatorSafely("AD"))
        );
        return volume;
    }

    /**
     * SECCIÓN HERRAMIENTAS DEL GRÁFICO
     */
    private void addChartToolsSection() {
        try {
            Menu toolsMenu = new Menu("Tools");

            // The crosshair state is read once at build time, like the Chart section checks.
            CheckMenuItem crosshair = createCheckMenuItem("Crosshair", getCrosshairStateSafely(), this::toggleCrosshair);
            SeparatorMenuItem sep1 = new SeparatorMenuItem();

            MenuItem zoomIn = createMenuItem("Zoom In", this::zoomIn);
            MenuItem zoomOut = createMenuItem("Zoom Out", this::zoomOut);
            // Zoom Reset is handled here in resetZoom through three controller calls, while zoom
            // in and out each use a single controller method.
            MenuItem zoomReset = createMenuItem("Zoom Reset", this::resetZoom);

            SeparatorMenuItem sep2 = new SeparatorMenuItem();
            MenuItem refresh = createMenuItem("Refresh Chart", this::refreshChart);
            MenuItem properties = createMenuItem("Chart Properties", this::openChartProperties);

            toolsMenu.getItems().addAll(
                    crosshair, sep1,
                    zoomIn, zoomOut, zoomReset, sep2,
                    refresh, properties
            );

            contextMenu.getItems().add(toolsMenu);

        } catch (Exception e) {
            System.err.println("Error adding chart tools section: " + e.getMessage());
        }
    }

    /**
     * SECCIÓN TEMPLATES
     */
    private void addTemplateSection() {
        try {
            Menu templateMenu = new Menu("Template");

            MenuItem saveTemplate = createMenuItem("Save Template", this::saveTemplate);
            MenuItem loadTemplate = createMenuItem("Load Template", this::loadTemplate);
            SeparatorMenuItem sep = new SeparatorMenuItem();
            MenuItem exportImage = createMenuItem("Export Image", this::exportImage);
            MenuItem printChart = createMenuItem("Print Chart", this::printChart);

            templateMenu.getItems().addAll(
                    saveTemplate, loadTemplate, sep, exportImage, printChart
            );

            // Like the trading items, every entry here only logs and opens an information dialog.
            contextMenu.getItems().add(templateMenu);

        } catch (Exception e) {
            System.err.println("Error adding template section: " + e.getMessage());
        }
    }

    /**
     * SECCIÓN EXPERT ADVISORS
     */
    private void addExpertAdvisorSection() {
        try {
            Menu expertMenu = new Menu("Expert Advisors");

            MenuItem attachEA = createMenuItem("Attach EA", this::attachExpertAdvisor);
            MenuItem removeEA = createMenuItem("Remove EA", this::removeExpertAdvisor);
            SeparatorMenuItem sep = new SeparatorMenuItem();
            MenuItem runScript = createMenuItem("Run Script", this::runScript);

            expertMenu.getItems().addAll(
                    attachEA, removeEA, sep, runScript
            );

            contextMenu.getItems().add(expertMenu);

        } catch (Exception e) {
            System.err.println("Error adding expert advisor section: " + e.getMessage());
        }
    }

    // === MÉTODOS HELPER ===

    private MenuItem createMenuItem(String text, Runnable action) {
        // The action runs inside a try block. An exception it throws is logged with the item
        // label, for example "Error in menu action 'Zoom In': ...", instead of leaving the JavaFX
        // event handler.
        MenuItem item = new MenuItem(text);
        item.setOnAction(e -> {
            try {
                action.run();
            } catch (Exception ex) {
                System.err.println("Error in menu action '" + text + "': " + ex.getMessage());
            }
        });
        return item;
    }

    private CheckMenuItem createCheckMenuItem(String text, boolean selected, Runnable action) {
        CheckMenuItem item = new CheckMenuItem(text);
        // setSelected only sets the mark and does not fire onAction. The action runs only when the
        // user picks the item.
        item.setSelected(selected);
        item.setOnAction(e -> {
            try {
                action.run();
            } catch (Exception ex) {
                System.err.println("Error in check menu action '" + text + "': " + ex.getMessage());
            }
        });
        return item;
    }

    private void addSeparator() {
        // Always appends to the top-level list, so it must be called between sections, not from
        // inside one.
        contextMenu.getItems().add(new SeparatorMenuItem());
    }

    // === MÉTODOS DE ESTADO SEGUROS ===

    private boolean getGridStateSafely() {
        try {
            // A null controller and a thrown exception both yield false, so the item starts
            // unchecked. Each boolean reader below follows the same pattern.
            return controller != null ? controller.isShowGrid() : false;
        } catch (Exception e) {
            System.err.println("Error getting grid state: " + e.getMessage());
            return false;
        }
    }

    private boolean getVolumesStateSafely() {
        try {
            return controller != null ? controller.isShowVolumes() : false;
        } catch (Exception e) {
            System.err.println("Error getting volumes state: " + e.getMessage());
            return false;
        }
    }

    private boolean getOHLCStateSafely() {
        try {
            return controller != null ? controller.isShowOHLC() : false;
        } catch (Exception e) {
            System.err.println("Error getting OHLC state: " + e.getMessage());
            return false;
        }
    }

    private boolean getAskLineStateSafely() {
        try {
            return controller != null ? controller.isShowAskLine() : false;
        } catch (Exception e) {
            System.err.println("Error getting ask line state: " + e.getMessage());
            return false;
        }
    }

    private boolean getChartShiftStateSafely() {
        try {
            return controller != null ? controller.isChartShiftEnabled() : false;
        } catch (Exception e) {
            System.err.println("Error getting chart shift state: " + e.getMessage());
            return false;
        }
    }

    private boolean getAutoScrollStateSafely() {
        try {
            return controller != null ? controller.isAutoScrollEnabled() : false;
        } catch (Exception e) {
            System.err.println("Error getting auto scroll state: " + e.getMessage());
            return false;
        }
    }

    private boolean getCrosshairStateSafely() {
        try {
            return controller != null ? controller.isCrosshairActive() : false;
        } catch (Exception e) {
            System.err.println("Error getting crosshair state: " + e.getMessage());
            return false;
        }
    }

    private ChartType getCurrentChartTypeSafely() {
        try {
            // Falling back to CANDLE makes Candlesticks the selected radio item when the state
            // cannot be read.
            return controller != null ? controller.getChartType() : ChartType.CANDLE;
        } catch (Exception e) {
            System.err.println("Error getting chart type: " + e.getMessage());
            return ChartType.CANDLE;
        }
    }

    private String getCurrentTimeframeSafely() {
        try {
            // The "M15" fallback matches an entry in the timeframes array, so M15 is selected when
            // the state cannot be read.
            return controller != null ? controller.getTimeframe() : "M15";
        } catch (Exception e) {
            System.err.println("Error getting timeframe: " + e.getMessage());
            return "M15";
        }
    }

    // === ACCIONES DE MENÚ ===

    private void buyMarket() {
        System.out.println("Buy Market order");
        showNotImplementedDialog("Buy Market");
    }

    private void sellMarket() {
        System.out.println("Sell Market order");
        showNotImplementedDialog("Sell Market");
    }

    private void buyLimit() {
        System.out.println("Buy Limit order");
        showNotImplementedDialog("Buy Limit");
    }

    private void sellLimit() {
        System.out.println("Sell Limit order");
        showNotImplementedDialog("Sell Limit");
    }

    private void buyStop() {
        System.out.println("Buy Stop order");
        showNotImplementedDialog("Buy Stop");
    }

    private void sellStop() {
        System.out.println("Sell Stop order");
        showNotImplementedDialog("Sell Stop");
    }

    private void toggleGrid() {
        try {
            if (controller != null) {
                // Uses the controller's own toggle, then reads the state back so the log shows the
                // value after the change.
                controller.toggleGridVisibility();
                System.out.println("Grid toggled: " + controller.isShowGrid());
            }
        } catch (Exception e) {
            System.err.println("Error toggling grid: " + e.getMessage());
        }
    }

    private void toggleVolumes() {
        try {
            if (controller != null) {
                controller.toggleVolumesVisibility();
                System.out.println("Volumes toggled: " + controller.isShowVolumes());
            }
        } catch (Exception e) {
            System.err.println("Error toggling volumes: " + e.getMessage());
        }
    }

    private void toggleOHLC() {
        try {
            if (controller != null) {
                // Read-modify-write through the setter. It flips whatever the controller currently
                // reports, which can differ from the menu item's mark if the setting changed
                // elsewhere.
                controller.setShowOHLC(!controller.isShowOHLC());
                System.out.println("OHLC toggled: " + controller.isShowOHLC());
            }
        } catch (Exception e) {
            System.err.println("Error toggling OHLC: " + e.getMessage());
        }
    }

    private void toggleAskLine() {
        try {
            if (controller != null) {
                controller.setShowAskLine(!controller.isShowAskLine());
                System.out.println("Ask line toggled: " + controller.isShowAskLine());
            }
        } catch (Exception e) {
            System.err.println("Error toggling ask line: " + e.getMessage());
        }
    }

    private void toggleChartShift() {
        try {
            if (controller != null) {
                // The controller's own toggle is used here, unlike OHLC, Ask Line and Auto Scroll,
                // which flip their setting through a setter.
                controller.toggleChartShift();
                System.out.println("Chart shift toggled: " + controller.isChartShiftEnabled());
            }
        } catch (Exception e) {
            System.err.println("Error toggling chart shift: " + e.getMessage());
        }
    }

    private void toggleAutoScroll() {
        try {
            if (controller != null) {
                // Same read-then-set pattern as toggleOHLC: the new value is the negation of what
                // the controller reports now.
                controller.setAutoScroll(!controller.isAutoScrollEnabled());
                System.out.println("Auto scroll toggled: " + controller.isAutoScrollEnabled());
            }
        } catch (Exception e) {
            System.err.println("Error toggling auto scroll: " + e.getMessage());
        }
    }

    private void setChartTypeSafely(ChartType type) {
        try {
            if (controller != null) {
                // The log line runs only after setChartType returns normally; an exception skips
                // it and goes to the catch.
                controller.setChartType(type);
                System.out.println("Chart type set to: " + type);
            }
        } catch (Exception e) {
            System.err.println("Error setting chart type: " + e.getMessage());
        }
    }

    private void setTimeframeSafely(String timeframe) {
        try {
            if (controller != null) {
                // timeframe is one of the nine labels from addTimeframeSection, passed as the
                // plain string.
                controller.setTimeframe(timeframe);
                System.out.println("Timeframe set to: " + timeframe);
            }
        } catch (Exception e) {
            System.err.println("Error setting timeframe: " + e.getMessage());
        }
    }

    private void startDrawingToolSafely(String toolType) {
        try {
            if (controller != null) {
                // toolType is the lowercase key from one of the drawing submenus.
                controller.startDrawingTool(toolType);
                System.out.println("Started drawing tool: " + toolType);
            }
        } catch (Exception e) {
            System.err.println("Error starting drawing tool: " + e.getMessage());
        }
    }

    private void clearAllDrawings() {
        try {
            if (controller != null) {
                controller.clearAllDrawings();
                System.out.println("All drawings cleared");
            }
        } catch (Exception e) {
            System.err.println("Error clearing drawings: " + e.getMessage());
        }
    }

    private void addIndicatorSafely(String indicatorType) {
        try {
            // The controller is not called. The dialog header includes the code, for example "Add
            // RSI Indicator".
            System.out.println("Adding indicator: " + indicatorType);
            showNotImplementedDialog("Add " + indicatorType + " Indicator");
        } catch (Exception e) {
            System.err.println("Error adding indicator: " + e.getMessage());
        }
    }

    private void showIndicatorsList() {
        try {
            System.out.println("Show indicators list");
            // With a controller, the dialog is built from its indicator list; without one, only
            // the generic information dialog appears.
            if (controller != null) {
                showIndicatorsListDialog();
            } else {
                showNotImplementedDialog("Indicators List");
            }
        } catch (Exception e) {
            System.err.println("Error showing indicators list: " + e.getMessage());
        }
    }

    private void showIndicatorsListDialog() {
        try {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Indicators List");
            alert.setHeaderText("Current Indicators");

            StringBuilder message = new StringBuilder();
            message.append("Active indicators on this chart:\n\n");

            // If this returns null, isEmpty throws. The outer catch then logs it and falls back to
            // the generic dialog.
            List<?> indicators = controller.getIndicatorsForContextMenu();

            if (indicators.isEmpty()) {
                message.append("No indicators currently active.");
            } else {
                // Entries are numbered by list index, not by a running count, so null entries
                // leave gaps. For [A, null, B] the text reads "1. A" and then "3. B".
                for (int i = 0; i < indicators.size(); i++) {
                    Object indicator = indicators.get(i);
                    if (indicator != null) {
                        message.append((i + 1)).append(". ");
                        try {
                            // Llamada usando reflexión
                            Object name = indicator.getClass().getMethod("getName").invoke(indicator);
                            message.append(name != null ? name.toString() : "Unknown Indicator");
                        } catch (Exception e) {
                            // Falls back to the simple class name. Anonymous classes have an empty
                            // simple name, which is replaced by "Unknown Indicator".
                            message.append(indicator.getClass().getSimpleName().isEmpty() ? "Unknown Indicator" : indicator.getClass().getSimpleName());
                        }
                        message.append("\n");
                    }
                }
            }

            alert.setContentText(message.toString());
            // showAndWait blocks until the dialog closes. It is called directly, not through
            // Platform.runLater, so it depends on running on the JavaFX thread, where menu actions
            // run.
            alert.showAndWait();

        } catch (Exception e) {
            System.err.println("Error in indicators list dialog: " + e.getMessage());
            showNotImplementedDialog("Indicators List");
        }
    }

    private void toggleCrosshair() {
        try {
            if (controller != null) {
                // Goes through the controller's toolbar toggle, so the menu and the toolbar share
                // one path for the crosshair.
                controller.toggleCrosshairFromToolbar();
                System.out.println("Crosshair toggled");
            }
        } catch (Exception e) {
            System.err.println("Error toggling crosshair: " + e.getMessage());
        }
    }

    private void zoomIn() {
        try {
            if (controller != null) {
                controller.zoomInChart();
                System.out.println("Zoom in");
            }
        } catch (Exception e) {
            System.err.println("Error zooming in: " + e.getMessage());
        }
    }

    private void zoomOut() {
        try {
            if (controller != null) {
                controller.zoomOutChart();
                System.out.println("Zoom out");
            }
        } catch (Exception e) {
            System.err.println("Error zooming out: " + e.getMessage());
        }
    }

    private void resetZoom() {
        try {
            if (controller != null) {
                // Sets the vertical zoom factor back to 1.0 and clears the custom-zoom flag. The
                // redraw runs last so the chart is drawn with both reset values.
                controller.setVerticalZoomFactor(1.0);
                controller.setHasCustomZoom(false);
                controller.redrawChart();
                System.out.println("Zoom reset");
            }
        } catch (Exception e) {
            System.err.println("Error resetting zoom: " + e.getMessage());
        }
    }

    private void refreshChart() {
        try {
            if (controller != null) {
                // Only triggers a redraw; it does not reload data or rebuild this menu.
                controller.redrawChart();
                System.out.println("Chart refreshed");
            }
        } catch (Exception e) {
            System.err.println("Error refreshing chart: " + e.getMessage());
        }
    }

    private void openChartProperties() {
        try {
            if (controller != null) {
                // The log line is printed after the controller call returns; whether the dialog
                // blocks until closed depends on the controller.
                controller.handleOpenChartPropertiesDialogAction();
                System.out.println("Chart properties opened");
            }
        } catch (Exception e) {
            System.err.println("Error opening chart properties: " + e.getMessage());
        }
    }

    private void saveTemplate() {
        System.out.println("Save template");
        showNotImplementedDialog("Save Template");
    }

    private void loadTemplate() {
        System.out.println("Load template");
        showNotImplementedDialog("Load Template");
    }

    private void exportImage() {
        System.out.println("Export image");
        showNotImplementedDialog("Export Image");
    }

    private void printChart() {
        System.out.println("Print chart");
        showNotImplementedDialog("Print Chart");
    }

    private void attachExpertAdvisor() {
        System.out.println("Attach Expert Advisor");
        showNotImplementedDialog("Attach Expert Advisor");
    }

    private void removeExpertAdvisor() {
        System.out.println("Remove Expert Advisor");
        showNotImplementedDialog("Remove Expert Advisor");
    }

    private void runScript() {
        System.out.println("Run Script");
        showNotImplementedDialog("Run Script");
    }

    private void showNotImplementedDialog(String feature) {
        try {
            // The alert is queued with Platform.runLater, so it opens after the current menu event
            // finishes and can be requested from any thread. The try covers only queuing, not
            // errors inside the lambda.
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Feature Not Implemented");
                alert.setHeaderText(feature);
                alert.setContentText("This feature will be available in a future version.");
                alert.showAndWait();
            });
        } catch (Exception e) {
            System.err.println("Error showing not implemented dialog: " + e.getMessage());
        }
    }

    // === MÉTODOS PÚBLICOS ===

    /**
     * Muestra el menú contextual en las coordenadas especificadas
     */
    public void show(Node ownerNode, double screenX, double screenY) {
        try {
            // Does nothing when initialization failed. Display is deferred with runLater, so the
            // menu appears after this call returns; screenX and screenY are screen coordinates.
            if (isInitialized && contextMenu != null) {
                Platform.runLater(() -> {
                    contextMenu.show(ownerNode, screenX, screenY);
                });
            }
        } catch (Exception e) {
            System.err.println("Error showing context menu: " + e.getMessage());
        }
    }

    /**
     * Oculta el menú contextual
     */
    public void hide() {
        try {
            if (contextMenu != null) {
                // Hide is also deferred. Calling hide right after show keeps that order, because
                // runLater runs tasks in submission order.
                Platform.runLater(() -> {
                    contextMenu.hide();
                });
            }
        } catch (Exception e) {
            System.err.println("Error hiding context menu: " + e.getMessage());
        }
    }

    /**
     * Obtiene el menú contextual JavaFX
     */
    public ContextMenu getContextMenu() {
        // Returns the live instance, so callers that change its items change what show displays.
        return contextMenu;
    }

    /**
     * Verifica si el sistema está inicializado correctamente
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Obtiene información del estado del menú
     */
    public String getStatus() {
        // Counts only top-level entries, separators and submenus included. With every section
        // built the count is 12, and each section that failed lowers it by one.
        return String.format(
                "ProfessionalContextMenu Status:\n" +
                        "- Initialized: %s\n" +
                        "- Menu Items: %d\n" +
                        "- Controller: %s",
                isInitialized,
                contextMenu != null ? contextMenu.getItems().size() : 0,
                controller != null ? "Connected" : "Disconnected"
        );
    }
}
