/*
 * Builds and maintains a strip of clickable labels, one for each chart window added to the window
 * manager's observable list, and keeps it in step by listening to that list. Each label stores its
 * window id as user data and is indexed by that id in a map, which lets selection styling, title
 * updates and removal find it. The drag fields are shared by every label's mouse handlers: a press
 * records the screen x, a drag past a small threshold marks the label as dragged and highlights
 * the label under the pointer, and a release reinserts the dragged label at that label's index.
 * Clicks activate, maximize or close windows, and a per-tab context menu forwards close and layout
 * commands to the manager.
 */
package com.zalronix.chartdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;

/**
 * Gestiona la barra de pestañas de las ventanas del workspace.
 * Con soporte para reordenar las tabs mediante arrastre.
 */
public class ChartTabManager {
    
    /**
     * Source of the window list and the active window; the list drives tab creation and removal,
     * and every click and menu action is forwarded here.
     */
    private final ChartWindowManager windowManager;
    /**
     * Children are the tab labels in display order; drag reordering changes this order, and
     * getOrderedWindowIds reports it.
     */
    private final HBox tabBox;
    /**
     * Wraps tabBox with both scroll bars hidden, as a bar pinned to 30 pixels high.
     */
    private final ScrollPane scrollPane;
    /**
     * Entries are added in addTab and removed in removeTab, so refreshSelection and updateTitle
     * only reach tabs of windows still listed.
     */
    private final Map<String, Label> tabsById = new HashMap<>();
    
    // --- Estado del arrastre ---
    private Label draggedTab = null;
    /**
     * Screen x of the last primary press; the drag handler measures movement from it to tell a
     * drag from a click.
     */
    private double pressX;

    // --- Estilos de tabs ---
    private static final String STYLE_NORMAL =
        "-fx-background-color: linear-gradient(to bottom, #F5F5F5, #E0E0E0);" +
        "-fx-background-radius: 3 3 0 0;" +
        "-fx-border-color: #B0B0B0 #B0B0B0 transparent #B0B0B0;" +
        "-fx-border-radius: 3 3 0 0;" +
        "-fx-border-width: 1;" +
        "-fx-padding: 4 15 4 15;" +
        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;" +
        "-fx-font-size: 12px;" +
        "-fx-text-fill: #333333;" +
        "-fx-cursor: hand;";
    
    /**
     * Used for the active window's tab, and also for the dragged tab itself while it moves.
     */
    private static final String STYLE_ACTIVE =
        "-fx-background-color: #FFFFFF;" +
        "-fx-background-radius: 3 3 0 0;" +
        "-fx-border-color: #B0B0B0 #B0B0B0 #FFFFFF #B0B0B0;" +
        "-fx-border-radius: 3 3 0 0;" +
        "-fx-border-width: 1;" +
        "-fx-padding: 4 15 4 15;" +
        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;" +
        "-fx-font-size: 12px;" +
        "-fx-font-weight: bold;" +
        "-fx-text-fill: #000000;" +
        "-fx-cursor: hand;";
    
    /**
     * Shown only on non-active tabs, and only while no drag is in progress.
     */
    private static final String STYLE_HOVER =
        "-fx-background-color: linear-gradient(to bottom, #FFFFFF, #F0F0F0);" +
        "-fx-background-radius: 3 3 0 0;" +
        "-fx-border-color: #909090 #909090 transparent #909090;" +
        "-fx-border-radius: 3 3 0 0;" +
        "-fx-border-width: 1;" +
        "-fx-padding: 4 15 4 15;" +
        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;" +
        "-fx-font-size: 12px;" +
        "-fx-text-fill: #000000;" +
        "-fx-cursor: hand;";

    /**
     * Marks the drop target under the pointer; the border is 1 pixel wider and the padding 1 pixel
     * smaller than the other styles, so each side still totals 5 vertically and 16 horizontally
     * and the tab keeps its size.
     */
    private static final String STYLE_DRAGGING =
        "-fx-background-color: linear-gradient(to bottom, #D0E8FF, #B8D8FF);" +
        "-fx-background-radius: 3 3 0 0;" +
        "-fx-border-color: #4A90D9 #4A90D9 transparent #4A90D9;" +
        "-fx-border-radius: 3 3 0 0;" +
        "-fx-border-width: 2;" +
        "-fx-padding: 3 14 3 14;" +
        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;" +
        "-fx-font-size: 12px;" +
        "-fx-text-fill: #000000;" +
        "-fx-cursor: hand;";

    /**
     * The listener is registered last, so tabs are created only for windows added to the list
     * after construction.
     */
    public ChartTabManager(ChartWindowManager windowManager) {
        this.windowManager = windowManager;
        
        // One pixel between tabs; bottom-left alignment keeps the tabs resting on the lower edge
        // of the bar.
        tabBox = new HBox(1.0);
        tabBox.setAlignment(Pos.BOTTOM_LEFT);
        tabBox.setPadding(new Insets(2, 5, 0, 5));
        tabBox.setStyle("-fx-background-color: #E0E0E0;");
        
        scrollPane = new ScrollPane(tabBox);
        scrollPane.setFitToHeight(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color: #E0E0E0; -fx-background: #E0E0E0; -fx-border-width: 0;");
        // Equal min, max and preferred heights fix the bar at exactly 30 pixels.
        scrollPane.setMinHeight(30);
        scrollPane.setMaxHeight(30);
        scrollPane.setPrefHeight(30);
        
        observeWindows();
    }

    private void observeWindows() {
        windowManager.getWindows().addListener((ListChangeListener.Change<? extends ChartWindow> change) -> {
            // One change can bundle several sub-changes, and next() must be called before each one
            // is read.
            while (change.next()) {
                if (change.wasAdded()) {
                    for (ChartWindow window : change.getAddedSubList()) {
                        // New tabs are appended at the end of the strip whatever the window's
                        // index in the list.
                        addTab(window);
                    }
                }
                // A replacement reports both added and removed items, so both branches can run for
                // the same sub-change.
                if (change.wasRemoved()) {
                    for (ChartWindow window : change.getRemoved()) {
                        removeTab(window);
                    }
                }
            }
        });
    }

    private void addTab(ChartWindow window) {
        // Text is symbol and timeframe joined by a comma, for example "EURUSD,H1"; updateTitle
        // rebuilds it the same way.
        Label tab = new Label(window.getSymbol() + "," + window.getTimeframe());
        // The id kept as user data is read back by updateTabStyle and getOrderedWindowIds.
        tab.setUserData(window.getWindowId());
        tab.setStyle(STYLE_NORMAL);

        // --- Drag de tabs para reordenar ---
        tab.setOnMousePressed(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            // Every primary press clears the drag state, so a drag can only start from movement
            // within this press.
            draggedTab = null;
            pressX = e.getScreenX();
            tab.setCursor(Cursor.CLOSED_HAND);
        });

        tab.setOnMouseDragged(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;

            // Empezar a arrastrar si se movió suficiente
            if (draggedTab == null && Math.abs(e.getScreenX() - pressX) > 4) {
                // Horizontal movement must exceed 4 screen pixels: a press at x 100 dragged to 103
                // stays a click, while 105 starts a drag.
                draggedTab = tab;
            }

            // Drag events on any tab other than the one that started the drag stop here.
            if (draggedTab != tab) return;

            // Calcular dónde mover la tab según posición del ratón
            Point2D local = tabBox.sceneToLocal(e.getSceneX(), e.getSceneY());
            // Converting into tabBox coordinates makes mouseX directly comparable with each
            // child's layoutX.
            double mouseX = local.getX();

            // Resaltar la tab bajo el ratón
            for (Node node : tabBox.getChildren()) {
                if (!(node instanceof Label)) continue;
                Label other = (Label) node;
                if (other == tab) {
                    other.setStyle(STYLE_ACTIVE);
                    continue;
                }
                double ox = other.getLayoutX();
                // Right edge of the other tab, for example layoutX 80 and width 60 give a hit
                // range of 80 to 140 inclusive.
                double ow = other.getLayoutX() + other.getLayoutBounds().getWidth();
                if (mouseX >= ox && mouseX <= ow) {
                    other.setStyle(STYLE_DRAGGING);
                } else {
                    // Tabs not under the pointer return to their selection-based style, which
                    // clears an earlier drag highlight.
                    updateTabStyle(other);
                }
            }
            // Consumed so the drag does not propagate to the tab bar's parents.
            e.consume();
        });

        tab.setOnMouseReleased(e -> {
            tab.setCursor(Cursor.HAND);
            if (draggedTab == tab) {
                // Mover: encontrar la tab bajo el ratón y colocar la arrastrada en su posición
                Point2D local = tabBox.sceneToLocal(e.getSceneX(), e.getSceneY());
                double mouseX = local.getX();
                // Stays -1 when the pointer is over a gap, past the last tab or over the dragged
                // tab itself, and then the order is left unchanged.
                int dropIdx = -1;
                for (int i = 0; i < tabBox.getChildren().size(); i++) {
                    Node node = tabBox.getChildren().get(i);
                    if (node == tab) continue;
                    double ox = node.getLayoutX();
                    double ow = ox + node.getLayoutBounds().getWidth();
                    if (mouseX >= ox && mouseX <= ow) {
                        dropIdx = i;
                        break;
                    }
                }
                if (dropIdx >= 0) {
                    // dropIdx was taken before removal, so the result depends on direction: with
                    // A,B,C, dragging A onto C (index 2) gives B,C,A, and dragging C onto A (index
                    // 0) gives C,A,B.
                    tabBox.getChildren().remove(tab);
                    tabBox.getChildren().add(dropIdx, tab);
                }
                draggedTab = null;
                // Reapplies active or normal styles to every tab, removing the drag highlights.
                refreshSelection(windowManager.getActiveWindow());
            }
            // Si no hubo arrastre, el MOUSE_CLICKED se disparará normalmente
        });

        // --- Clicks (el click simple solo cuando no hay arrastre) ---
        tab.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                // The first click of a double click has already activated the window through the
                // single-click branch; the second toggles maximize.
                if (e.getClickCount() == 2) {
                    windowManager.setActiveWindow(window);
                    window.toggleMaximize();
                } else if (e.getClickCount() == 1 && draggedTab == null) {
                    windowManager.setActiveWindow(window);
                }
            } else if (e.getButton() == MouseButton.MIDDLE) {
                // Removing the window triggers the list listener, which removes this tab.
                windowManager.removeWindow(window);
            }
        });

        // --- Hover ---
        tab.setOnMouseEntered(e -> {
            // Skipped for the active tab so it keeps its active style, and skipped during a drag
            // so highlights are not overwritten.
            if (draggedTab == null && windowManager.getActiveWindow() != window) {
                tab.setStyle(STYLE_HOVER);
            }
        });
        tab.setOnMouseExited(e -> {
            if (draggedTab == null && windowManager.getActiveWindow() != window) {
                tab.setStyle(STYLE_NORMAL);
            }
        });

        // Menú contextual
        ContextMenu ctx = createContextMenu(window);
        // Each tab gets its own menu bound to its window.
        tab.setContextMenu(ctx);

        tabsById.put(window.getWindowId(), tab);
        tabBox.getChildren().add(tab);
        
        // A window already active when its tab is created starts with the active style.
        if (windowManager.getActiveWindow() == window) {
            tab.setStyle(STYLE_ACTIVE);
        }
    }

    /** Estilo según selección actual */
    private void updateTabStyle(Label tab) {
        // The cast relies on addTab having stored the window id string as user data.
        String windowId = (String) tab.getUserData();
        ChartWindow active = windowManager.getActiveWindow();
        if (active != null && active.getWindowId().equals(windowId)) {
            tab.setStyle(STYLE_ACTIVE);
        } else {
            tab.setStyle(STYLE_NORMAL);
        }
    }

    private void removeTab(ChartWindow window) {
        // Removing an id with no tab, such as a repeated removal, returns null and leaves the
        // strip as it is.
        Label tab = tabsById.remove(window.getWindowId());
        if (tab != null) {
            tabBox.getChildren().remove(tab);
        }
    }
    
    /**
     * Only tabs in the map are restyled; a null active window leaves every tab normal.
     */
    public void refreshSelection(ChartWindow active) {
        for (Map.Entry<String, Label> entry : tabsById.entrySet()) {
            Label tab = entry.getValue();
            if (active != null && active.getWindowId().equals(entry.getKey())) {
                tab.setStyle(STYLE_ACTIVE);
            } else {
                tab.setStyle(STYLE_NORMAL);
            }
        }
    }
    
    private ContextMenu createContextMenu(ChartWindow window) {
        ContextMenu ctx = new ContextMenu();
        
        MenuItem closeItem = new MenuItem("Close");
        closeItem.setOnAction(e -> windowManager.removeWindow(window));
        
        MenuItem closeOthersItem = new MenuItem("Close All But This");
        // toList() takes a snapshot first, so removeWindow does not change the list while it is
        // being streamed.
        closeOthersItem.setOnAction(e -> windowManager.getWindows().stream()
                .filter(w -> w != window)
                .toList()
                .forEach(windowManager::removeWindow));
        
        MenuItem closeAllItem = new MenuItem("Close All");
        closeAllItem.setOnAction(e -> windowManager.closeAll());
        
        SeparatorMenuItem sep1 = new SeparatorMenuItem();
        
        MenuItem maximizeItem = new MenuItem("Maximize");
        // Activates first and toggles only when not maximized, so choosing it twice does not undo
        // the maximize.
        maximizeItem.setOnAction(e -> {
            windowManager.setActiveWindow(window);
            if (!window.isMaximized()) window.toggleMaximize();
        });
        
        MenuItem restoreItem = new MenuItem("Restore");
        // Maximized and minimized states are undone independently, so a window in either state
        // ends up restored.
        restoreItem.setOnAction(e -> {
            if (window.isMaximized()) window.toggleMaximize();
            if (window.isMinimized()) window.restore();
        });
        
        SeparatorMenuItem sep2 = new SeparatorMenuItem();
        
        // "Tile Horizontally" calls arrangeColumns, and "Tile Vertically" below calls arrangeRows.
        MenuItem columnsItem = new MenuItem("Tile Horizontally");
        columnsItem.setOnAction(e -> windowManager.arrangeColumns());
        
        MenuItem rowsItem = new MenuItem("Tile Vertically");
        rowsItem.setOnAction(e -> windowManager.arrangeRows());
        
        MenuItem tileItem = new MenuItem("Tile Windows");
        tileItem.setOnAction(e -> windowManager.tileWindows());
        
        MenuItem cascadeItem = new MenuItem("Cascade");
        cascadeItem.setOnAction(e -> windowManager.cascadeWindows());
        
        ctx.getItems().addAll(closeItem, closeOthersItem, closeAllItem, sep1,
                maximizeItem, restoreItem, sep2,
                columnsItem, rowsItem, tileItem, cascadeItem);
        
        return ctx;
    }
    
    /**
     * Call after a window's symbol or timeframe changes; windows without a tab are ignored.
     */
    public void updateTitle(ChartWindow window) {
        Label tab = tabsById.get(window.getWindowId());
        if (tab != null) {
            tab.setText(window.getSymbol() + "," + window.getTimeframe());
        }
    }
    
    /**
     * The scroll pane is the node to place in a layout; getTabBarContent exposes the inner box
     * holding the labels.
     */
    public ScrollPane getTabBar() {
        return scrollPane;
    }
    
    public HBox getTabBarContent() {
        return tabBox;
    }

    /** IDs de ventanas en el orden actual de las pestañas */
    public List<String> getOrderedWindowIds() {
        // Follows the current child order, so drag reorders are reflected; children that are not
        // labels, or have no id, are skipped.
        List<String> ids = new ArrayList<>();
        for (Node node : tabBox.getChildren()) {
            if (node instanceof Label) {
                String id = (String) ((Label) node).getUserData();
                if (id != null) ids.add(id);
            }
        }
        return ids;
    }
}
