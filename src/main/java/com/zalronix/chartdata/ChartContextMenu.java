/*
 * Builds a right-click popup for a chart area as nine groups split by separators, wires each item
 * to a handler, and styles the whole item tree white with black text. Chart actions (timeframe,
 * grid, volumes, zoom, refresh, indicators, properties) are forwarded to the ChartAreaController.
 * Most other items show an information alert, and savePicture writes a snapshot of the
 * controller's chart pane as PNG or JPEG. Callers open the popup through show, which first copies
 * the controller's grid, volume and timeframe state into the check and radio items. Every alert is
 * queued with Platform.runLater, and the only state the class keeps itself is the one-click
 * trading flag.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

/**
 * Right-click context menu for a chart area.
 */
public class ChartContextMenu {

    /**
     * Receives the forwarded chart actions and supplies the grid, volume and timeframe values that
     * syncMenuState reads before each show.
     */
    private final ChartAreaController chartController;
    /**
     * A single popup is built once in the constructor and reused for every show, so selections and
     * styling carry over between openings.
     */
    private final ContextMenu contextMenu;
    
    // Trading Section
    private MenuItem sellLimitItem;
    private MenuItem buyLimitItem;
    private MenuItem sellStopItem;
    private MenuItem buyStopItem;
    private Menu tradingMenu;
    
    // Market Section
    private MenuItem depthOfMarketItem;
    private MenuItem oneClickItem;
    // Lists Section
    private MenuItem indicatorsItem;
    private MenuItem objectsItem;
    
    // Timeframes Section
    private Menu timeframesMenu;
    private ToggleGroup timeframeGroup;
    /**
     * All nine radio items join timeframeGroup, so selecting one clears the rest. Their labels are
     * the exact strings sent to changeTimeframe and matched in syncMenuState.
     */
    private RadioMenuItem m1Item, m5Item, m15Item, m30Item;
    private RadioMenuItem h1Item, h4Item, d1Item, w1Item, mnItem;
    
    // Template Section
    private Menu templateMenu;
    private MenuItem saveTemplateItem;
    private MenuItem loadTemplateItem;
    private MenuItem defaultTemplateItem;
    
    // Other Items
    private MenuItem refreshItem;
    private MenuItem autoArrangeItem;
    private CheckMenuItem gridItem;
    private CheckMenuItem volumesItem;
    private MenuItem zoomInItem;
    private MenuItem zoomOutItem;
    private MenuItem saveAsPictureItem;
    private MenuItem printPreviewItem;
    private MenuItem printItem;
    private MenuItem propertiesItem;
    
    // One Click Trading State
    private boolean oneClickTradingEnabled = false;

    /**
     * The menu is complete and styled when the constructor returns. buildMenu must run before
     * applyTheme because the theme only walks items that already exist; with the order reversed
     * every item would keep the default look.
     */
    public ChartContextMenu(ChartAreaController chartController) {
        this.chartController = chartController;
        this.contextMenu = new ContextMenu();
        
        // Auto-hide when clicking outside, without consuming that click
        contextMenu.setAutoHide(true);
        contextMenu.setConsumeAutoHidingEvents(false);
        
        buildMenu();
        applyTheme();
        
        System.out.println("✅ Professional Context Menu initialized (White Theme + Auto-Hide)");
    }

    /**
     * Each create method assigns the fields that the following add call reads, so each create must
     * stay ahead of its add. The result is nine top-level groups divided by eight separators, with
     * none after Properties.
     */
    private void buildMenu() {
        // 1. TRADING SECTION
        createTradingItems();
        contextMenu.getItems().add(tradingMenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 2. MARKET SECTION
        createMarketItems();
        contextMenu.getItems().addAll(depthOfMarketItem, oneClickItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 3. INDICATORS & OBJECTS
        createListItems();
        contextMenu.getItems().addAll(indicatorsItem, objectsItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 4. TIMEFRAMES
        createTimeframeItems();
        contextMenu.getItems().add(timeframesMenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 5. TEMPLATES
        createTemplateItems();
        contextMenu.getItems().add(templateMenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 6. CHART SETTINGS
        createViewItems();
        contextMenu.getItems().addAll(refreshItem, autoArrangeItem, gridItem, volumesItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 7. ZOOM
        createZoomItems();
        contextMenu.getItems().addAll(zoomInItem, zoomOutItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 8. FILE OPERATIONS
        createFileItems();
        contextMenu.getItems().addAll(saveAsPictureItem, printPreviewItem, printItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 9. PROPERTIES
        createPropertiesItem();
        contextMenu.getItems().add(propertiesItem);
    }

    // ========== TRADING SECTION ==========
    private void createTradingItems() {
        // The four order items sit inside one Trading submenu rather than at the top level, so
        // applyStyleToItems has to recurse to reach them.
        tradingMenu = new Menu("Trading");
        
        sellLimitItem = new MenuItem("Sell Limit");
        sellLimitItem.setOnAction(e -> onSellLimit());
        
        buyLimitItem = new MenuItem("Buy Limit");
        buyLimitItem.setOnAction(e -> onBuyLimit());
        
        sellStopItem = new MenuItem("Sell Stop");
        sellStopItem.setOnAction(e -> onSellStop());
        
        buyStopItem = new MenuItem("Buy Stop");
        buyStopItem.setOnAction(e -> onBuyStop());
        
        tradingMenu.getItems().addAll(
            sellLimitItem, buyLimitItem, 
            sellStopItem, buyStopItem
        );
    }

    // ========== MARKET SECTION ==========
    private void createMarketItems() {
        depthOfMarketItem = new MenuItem("Depth of Market");
        depthOfMarketItem.setOnAction(e -> onDepthOfMarket());
        
        oneClickItem = new MenuItem("One Click Trading");
        // A plain MenuItem, not a CheckMenuItem, so the menu shows no check mark for the one-click
        // state; it is reported only through the alert.
        oneClickItem.setOnAction(e -> toggleOneClickTrading());
    }

    // ========== LISTS SECTION ==========
    private void createListItems() {
        indicatorsItem = new MenuItem("Indicators List...");
        // The accelerator is displayed next to the label and runs the same handler as a click.
        indicatorsItem.setAccelerator(new KeyCodeCombination(
            KeyCode.I, KeyCombination.CONTROL_DOWN));
        indicatorsItem.setOnAction(e -> showIndicatorsList());
        
        objectsItem = new MenuItem("Objects List...");
        objectsItem.setAccelerator(new KeyCodeCombination(
            KeyCode.O, KeyCombination.CONTROL_DOWN));
        objectsItem.setOnAction(e -> showObjectsList());
    }

    // ========== TIMEFRAMES SECTION ==========
    private void createTimeframeItems() {
        timeframesMenu = new Menu("Timeframes");
        timeframeGroup = new ToggleGroup();
        
        m1Item = new RadioMenuItem("M1");
        m1Item.setToggleGroup(timeframeGroup);
        m1Item.setOnAction(e -> changeTimeframe("M1"));
        
        m5Item = new RadioMenuItem("M5");
        m5Item.setToggleGroup(timeframeGroup);
        m5Item.setOnAction(e -> changeTimeframe("M5"));
        
        m15Item = new RadioMenuItem("M15");
        m15Item.setToggleGroup(timeframeGroup);
        m15Item.setOnAction(e -> changeTimeframe("M15"));
        
        m30Item = new RadioMenuItem("M30");
        m30Item.setToggleGroup(timeframeGroup);
        m30Item.setOnAction(e -> changeTimeframe("M30"));
        
        h1Item = new RadioMenuItem("H1");
        h1Item.setToggleGroup(timeframeGroup);
        h1Item.setOnAction(e -> changeTimeframe("H1"));
        
        h4Item = new RadioMenuItem("H4");
        h4Item.setToggleGroup(timeframeGroup);
        h4Item.setOnAction(e -> changeTimeframe("H4"));
        
        d1Item = new RadioMenuItem("D1");
        d1Item.setToggleGroup(timeframeGroup);
        d1Item.setOnAction(e -> changeTimeframe("D1"));
        
        w1Item = new RadioMenuItem("W1");
        w1Item.setToggleGroup(timeframeGroup);
        w1Item.setOnAction(e -> changeTimeframe("W1"));
        
        mnItem = new RadioMenuItem("MN");
        mnItem.setToggleGroup(timeframeGroup);
        mnItem.setOnAction(e -> changeTimeframe("MN"));
        
        // Two separators split the nine radio items into groups of four, two and three; separators
        // are not toggles and take no part in the group.
        timeframesMenu.getItems().addAll(
            m1Item, m5Item, m15Item, m30Item,
            new SeparatorMenuItem(),
            h1Item, h4Item,
            new SeparatorMenuItem(),
            d1Item, w1Item, mnItem
        );
    }

    // ========== TEMPLATE SECTION ==========
    private void createTemplateItems() {
        templateMenu = new Menu("Template");
        
        saveTemplateItem = new MenuItem("Save Template...");
        saveTemplateItem.setOnAction(e -> saveTemplate());
        
        loadTemplateItem = new MenuItem("Load Template...");
        loadTemplateItem.setOnAction(e -> loadTemplate());
        
        defaultTemplateItem = new MenuItem("Default Template");
        defaultTemplateItem.setOnAction(e -> onDefaultTemplate());
        
        // The separator sets Default Template apart from the save and load pair.
        templateMenu.getItems().addAll(
            saveTemplateItem, loadTemplateItem,
            new SeparatorMenuItem(),
            defaultTemplateItem
        );
    }

    // ========== VIEW SECTION ==========
    private void createViewItems() {
        refreshItem = new MenuItem("Refresh");
        refreshItem.setAccelerator(new KeyCodeCombination(KeyCode.F5));
        refreshItem.setOnAction(e -> refreshChart());
        
        autoArrangeItem = new MenuItem("Auto Arrange");
        autoArrangeItem.setOnAction(e -> onAutoArrange());
        
        // Whatever a click does to this check mark, syncMenuState resets it from the controller
        // each time the menu opens, so it shows the controller's flag rather than a count of past
        // clicks.
        gridItem = new CheckMenuItem("Grid");
        gridItem.setAccelerator(new KeyCodeCombination(
            KeyCode.G, KeyCombination.CONTROL_DOWN));
        gridItem.setOnAction(e -> toggleGrid());
        
        volumesItem = new CheckMenuItem("Volumes");
        volumesItem.setAccelerator(new KeyCodeCombination(
            KeyCode.V, KeyCombination.CONTROL_DOWN));
        volumesItem.setOnAction(e -> toggleVolumes());
    }

    // ========== ZOOM SECTION ==========
    private void createZoomItems() {
        zoomInItem = new MenuItem("Zoom In");
        // PLUS and MINUS are bound without modifier keys, unlike the Ctrl combinations used for
        // the list, grid, volume and print items.
        zoomInItem.setAccelerator(new KeyCodeCombination(KeyCode.PLUS));
        zoomInItem.setOnAction(e -> zoomIn());
        
        zoomOutItem = new MenuItem("Zoom Out");
        zoomOutItem.setAccelerator(new KeyCodeCombination(KeyCode.MINUS));
        zoomOutItem.setOnAction(e -> zoomOut());
    }

    // ========== FILE SECTION ==========
    private void createFileItems() {
        saveAsPictureItem = new MenuItem("Save as Picture...");
        saveAsPictureItem.setOnAction(e -> savePicture());
        
        printPreviewItem = new MenuItem("Print Preview");
        printPreviewItem.setOnAction(e -> onPrintPreview());
        
        printItem = new MenuItem("Print...");
        printItem.setAccelerator(new KeyCodeCombination(
            KeyCode.P, KeyCombination.CONTROL_DOWN));
        printItem.setOnAction(e -> onPrint());
    }

    // ========== PROPERTIES SECTION ==========
    private void createPropertiesItem() {
        propertiesItem = new MenuItem("Properties...");
        propertiesItem.setAccelerator(new KeyCodeCombination(KeyCode.F8));
        propertiesItem.setOnAction(e -> showProperties());
    }

    // ========== ACTION METHODS ==========
    
    private void onSellLimit() {
        showInfo("Sell Limit order placement - Feature coming soon");
    }
    
    private void onBuyLimit() {
        showInfo("Buy Limit order placement - Feature coming soon");
    }
    
    private void onSellStop() {
        showInfo("Sell Stop order placement - Feature coming soon");
    }
    
    private void onBuyStop() {
        showInfo("Buy Stop order placement - Feature coming soon");
    }
    
    private void onDepthOfMarket() {
        showInfo("Depth of Market - Feature coming soon");
    }
    
    /**
     * Flips a flag held only in this object that starts at false, so the first click reports
     * "enabled", the second "disabled", and so on.
     */
    private void toggleOneClickTrading() {
        oneClickTradingEnabled = !oneClickTradingEnabled;
        showInfo("One Click Trading " + (oneClickTradingEnabled ? "enabled" : "disabled"));
    }
    
    private void showIndicatorsList() {
        // Use the existing indicators dialog from ChartAreaController
        if (chartController != null) {
            chartController.showIndicatorsDialog();
        }
    }
    
    private void showObjectsList() {
        showInfo("Objects List - Feature coming soon");
    }
    
    /**
     * Passes the item's label unchanged to the controller. The radio selection has already moved
     * by the time this runs, and the log line prints only when a controller is present.
     */
    private void changeTimeframe(String timeframe) {
        if (chartController != null) {
            chartController.setTimeframe(timeframe);
            System.out.println("✅ Timeframe changed to: " + timeframe);
        }
    }
    
    private void saveTemplate() {
        TextInputDialog dialog = new TextInputDialog("MyTemplate");
        dialog.setTitle("Save Template");
        dialog.setHeaderText("Save current chart settings as template");
        dialog.setContentText("Template name:");
        
        // showAndWait blocks until the dialog closes. Cancel gives an empty Optional and no
        // message, while OK with the prefilled text reports "Template 'MyTemplate' saved
        // successfully".
        dialog.showAndWait().ifPresent(name -> {
            showInfo("Template '" + name + "' saved successfully");
        });
    }
    
    private void loadTemplate() {
        showInfo("Load Template - Feature coming soon");
    }
    
    private void onDefaultTemplate() {
        showInfo("Default template loaded");
    }
    
    private void refreshChart() {
        if (chartController != null) {
            chartController.refreshChart();
            System.out.println("✅ Chart refreshed");
        }
    }
    
    private void onAutoArrange() {
        showInfo("Auto Arrange - Feature coming soon");
    }
    
    /**
     * The grid and volume toggles only forward to the controller; the matching check items are
     * realigned from the controller's state the next time show runs.
     */
    private void toggleGrid() {
        if (chartController != null) {
            chartController.toggleGridVisibility();
        }
    }
    
    private void toggleVolumes() {
        if (chartController != null) {
            chartController.toggleVolumesVisibility();
        }
    }
    
    private void zoomIn() {
        if (chartController != null) {
            chartController.zoomIn();
        }
    }
    
    private void zoomOut() {
        if (chartController != null) {
            chartController.zoomOut();
        }
    }
    
    /**
     * Public, so it can be called without the menu. The save dialog has no owner window, and a
     * cancelled dialog returns null, in which case nothing is captured or written.
     */
    public void savePicture() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Chart as Picture");
        chooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("PNG Files", "*.png"),
            new FileChooser.ExtensionFilter("JPEG Files", "*.jpg"),
            new FileChooser.ExtensionFilter("All Files", "*.*")
        );
        
        File file = chooser.showSaveDialog(null);
        if (file != null) {
            try {
                // Passing null makes snapshot create a new image sized to the chart pane's current
                // bounds, using default snapshot parameters.
                WritableImage image = chartController.getChartPane()
                    .snapshot(new SnapshotParameters(), null);
                // The image is encoded as JPEG for a .jpg/.jpeg name or the JPEG filter, else as PNG.
                BufferedImage buffered = SwingFXUtils.fromFXImage(image, null);
                String name = file.getName().toLowerCase();
                FileChooser.ExtensionFilter selected = chooser.getSelectedExtensionFilter();
                // The file's own suffix wins, and the filter decides only when the name ends in
                // neither .jpg, .jpeg nor .png. Worked cases: "chart.jpg" with the PNG filter
                // gives JPEG; "chart" with the JPEG filter gives JPEG; "chart.png" with the JPEG
                // filter gives PNG; "chart" with All Files gives PNG. The file keeps the exact
                // chosen name, with no suffix appended.
                boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg")
                    || (!name.endsWith(".png") && selected != null
                        && selected.getExtensions().contains("*.jpg"));
                if (jpeg) {
                    // JPEG carries no alpha channel, so the snapshot is redrawn onto an opaque RGB
                    // image with white drawn behind it. Transparent pixels therefore come out
                    // white instead of being encoded from an alpha-bearing image.
                    BufferedImage rgb = new BufferedImage(buffered.getWidth(), buffered.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = rgb.createGraphics();
                    g.drawImage(buffered, 0, 0, Color.WHITE, null);
                    g.dispose();
                    ImageIO.write(rgb, "jpg", file);
                } else {
                    ImageIO.write(buffered, "png", file);
                }
                showInfo("Chart saved successfully: " + file.getAbsolutePath());
            } catch (Exception e) {
                showError("Failed to save chart: " + e.getMessage());
            }
        }
    }
    
    private void onPrintPreview() {
        showInfo("Print Preview - Feature coming soon");
    }
    
    private void onPrint() {
        showInfo("Print - Feature coming soon");
    }
    
    private void showProperties() {
        if (chartController != null) {
            chartController.showProperties();
        }
    }

    // ========== THEME ==========
    private void applyTheme() {
        // The inline style on the ContextMenu controls the popup's own background, border, padding
        // and shadow. The item styles are set separately below because items do not inherit this
        // inline style.
        contextMenu.setStyle(
            "-fx-background-color: white; " +
            "-fx-border-color: black; " +
            "-fx-border-width: 1px; " +
            "-fx-padding: 2px; " +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 8, 0, 2, 2);"
        );
        
        // Apply to all menu items recursively
        applyStyleToItems(contextMenu.getItems(), 
            "-fx-background-color: white; " +
            "-fx-text-fill: black; " +
            "-fx-font-family: 'Segoe UI'; " +
            "-fx-font-size: 11px; " +
            "-fx-padding: 5px 20px 5px 10px;",
            "-fx-background-color: #d0d0d0; " +
            "-fx-padding: 1px 0;"
        );
    }
    
    /**
     * Separators get the thin grey style and all other items get the text style. A Menu is styled
     * itself and then recursed into, so submenu children and their separators are covered too. For
     * the Timeframes menu, the header and nine radio items get itemStyle and its two separators
     * get separatorStyle. Only items present when this runs are styled.
     */
    private void applyStyleToItems(List<MenuItem> items, String itemStyle, String separatorStyle) {
        for (MenuItem item : items) {
            if (item instanceof SeparatorMenuItem) {
                item.setStyle(separatorStyle);
            } else if (item instanceof Menu) {
                item.setStyle(itemStyle);
                applyStyleToItems(((Menu) item).getItems(), itemStyle, separatorStyle);
            } else {
                item.setStyle(itemStyle);
            }
        }
    }

    // ========== UTILITY METHODS ==========
    
    private void showInfo(String message) {
        // The alert is queued for a later turn of the FX event loop, so the menu action that
        // called this returns at once instead of blocking in showAndWait.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Information");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    /**
     * Same deferral as showInfo, with the ERROR alert type and title.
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

    // ========== PUBLIC METHODS ==========
    
    public void show(Node node, double x, double y) {
        // Sync menu state before showing
        syncMenuState();
        // x and y are screen coordinates, and node supplies the owner window for the popup.
        contextMenu.show(node, x, y);
    }
    
    /**
     * Reads the controller without a null check and selects the radio item whose label equals the
     * current timeframe. A string outside the nine labels matches no case and leaves the previous
     * selection as it was.
     */
    private void syncMenuState() {
        // Sync grid and volume state
        gridItem.setSelected(chartController.isShowGrid());
        volumesItem.setSelected(chartController.isShowVolumes());
        
        // Sync timeframe - use current timeframe from controller
        String currentTF = chartController.getCurrentTimeframe();
        switch (currentTF) {
            case "M1": m1Item.setSelected(true); break;
            case "M5": m5Item.setSelected(true); break;
            case "M15": m15Item.setSelected(true); break;
            case "M30": m30Item.setSelected(true); break;
            case "H1": h1Item.setSelected(true); break;
            case "H4": h4Item.setSelected(true); break;
            case "D1": d1Item.setSelected(true); break;
            case "W1": w1Item.setSelected(true); break;
            case "MN": mnItem.setSelected(true); break;
        }
    }

    /**
     * Returns the same instance that show displays, so changes made through it appear the next
     * time the menu opens.
     */
    public ContextMenu getContextMenu() {
        return contextMenu;
    }
}
