/*
 * Shows a per-symbol exposure table bound to a list handed in by BottomTabsAreaController, with
 * formatted, color-coded cells and three summary labels for long volume, short volume and net P/L.
 * setExposureData must run after FXML injection: it binds the list, installs the column and row
 * factories, and adds a list listener that recomputes the summary on every structural change. The
 * row context menus and the toolbar buttons count entries, ask for confirmation and then hand the
 * trade work (hedge closure, close by symbol, close by side, recalculation) to the main
 * controller. The list and the main controller reference are the state shared by all handlers.
 */
package com.zalronix.controller;

import com.zalronix.model.ExposureEntry;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;

/**
 * Controller for the Exposure Tab.
 * Displays aggregated position exposure across all trades per symbol.
 * Includes functionality to close hedge gaps by creating offsetting trades.
 */
public class ExposureTabController implements Initializable {

    // ========== FXML Components ==========
    
    @FXML private TableView<ExposureEntry> exposureTable;
    /**
     * Each column's value type must match the ExposureEntry getter that PropertyValueFactory reads
     * below: symbol, netVolume, netPositionType and netProfitLoss.
     */
    @FXML private TableColumn<ExposureEntry, String> expSymbolColumn;
    @FXML private TableColumn<ExposureEntry, Double> expNetVolumeColumn;
    @FXML private TableColumn<ExposureEntry, String> expPositionTypeColumn;
    @FXML private TableColumn<ExposureEntry, Double> expNetPLColumn;
    
    // Summary labels
    @FXML private Label totalLongLabel;
    @FXML private Label totalShortLabel;
    @FXML private Label totalNetPLLabel;
    
    // Action buttons
    @FXML private Button hedgeAllButton;
    @FXML private Button closeAllLongButton;
    @FXML private Button closeAllShortButton;
    @FXML private Button refreshButton;
    
    // ========== Data ==========
    
    private ObservableList<ExposureEntry> exposureList;
    /**
     * Both formats use the same pattern, at least one integer digit and exactly two decimals, so
     * 3.456 shows as 3.46 and 0.5 as 0.50; they are static and shared by every instance.
     */
    private static final DecimalFormat volumeFormat = new DecimalFormat("#0.00");
    private static final DecimalFormat plFormat = new DecimalFormat("#0.00");
    
    /**
     * Stays null until setExposureData runs; until then the menu actions and buttons either do
     * nothing or only show an alert.
     */
    private BottomTabsAreaController mainBottomTabsController;

    // ========== Initialization ==========
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // No table setup happens here, because the list only arrives later through
        // setExposureData.
        System.out.println("✅ ExposureTabController initialized.");
    }
    
    /**
     * Called from the main BottomTabsAreaController to set up shared data and setup.
     */
    public void setExposureData(
        ObservableList<ExposureEntry> exposureList,
        BottomTabsAreaController mainController
    ) {
        this.exposureList = exposureList;
        this.mainBottomTabsController = mainController;
        
        // Both the injected table and the list must be present; otherwise nothing is bound, no
        // listener is added, and each missing piece is logged to stderr.
        if (this.exposureList != null && exposureTable != null) {
            exposureTable.setItems(this.exposureList);
            setupExposureTableColumns();
            setupContextMenuForExposureTable();
            
            // Listen for changes in the exposure list to update summary
            this.exposureList.addListener((ListChangeListener<ExposureEntry>) change -> {
                // The listener fires on adds, removals, replacements and permutations, but not
                // when a field inside an existing entry changes, which is why refreshTable also
                // recomputes the summary.
                updateSummaryLabels();
            });
            
            System.out.println("✅ ExposureTabController data set successfully");
        } else {
            if (exposureTable == null) System.err.println("❌ ExposureTabController: exposureTable is null!");
            if (exposureList == null) System.err.println("❌ ExposureTabController: exposureList is null!");
        }
    }
    
    /**
     * Sets up the cell value factories and custom formatting for exposure table columns.
     */
    private void setupExposureTableColumns() {
        if (exposureTable == null) return;
        
        // Symbol column
        expSymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        // TableView reuses cells across rows, so an empty cell must clear both text and style;
        // without the reset a recycled cell would keep the previous row's bold symbol.
        expSymbolColumn.setCellFactory(column -> new TableCell<ExposureEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    setStyle("-fx-font-weight: bold;");
                }
            }
        });
        
        // Net Volume column
        expNetVolumeColumn.setCellValueFactory(new PropertyValueFactory<>("netVolume"));
        expNetVolumeColumn.setCellFactory(column -> new TableCell<ExposureEntry, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // The value is shown with its sign as stored, two decimals, e.g. -1.5 as
                    // -1.50.
                    setText(volumeFormat.format(item));
                }
            }
        });
        
        // Position Type column with color coding
        expPositionTypeColumn.setCellValueFactory(new PropertyValueFactory<>("netPositionType"));
        expPositionTypeColumn.setCellFactory(column -> new TableCell<ExposureEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                    setStyle("");
                } else {
                    setText(item);
                    // Color coding: Long = Green (bought), Short = Red (sold), Flat = Gray
                    if ("Long".equalsIgnoreCase(item) || item.startsWith("+")) {
                        // The type may be a word (Long, Short, Flat) or a signed number string;
                        // "+0.00" starts with "+" yet is shown gray as flat, while "+1.25" turns
                        // green and bold.
                        if (!item.equals("+0.00")) {
                            setTextFill(Color.GREEN);
                            setStyle("-fx-font-weight: bold;");
                        } else {
                            setTextFill(Color.DIMGRAY);
                            setStyle("");
                        }
                    } else if ("Short".equalsIgnoreCase(item) || (item.startsWith("-") && !item.equals("-0.00"))) {
                        // Reached for "Short" or for a minus-prefixed string other than "-0.00";
                        // e.g. "-1.25" turns red, while "-0.00" falls through to the gray branch.
                        setTextFill(Color.RED);
                        setStyle("-fx-font-weight: bold;");
                    } else {
                        setTextFill(Color.DIMGRAY);
                        setStyle("");
                    }
                }
            }
        });
        
        // Net P/L column with color coding
        expNetPLColumn.setCellValueFactory(new PropertyValueFactory<>("netProfitLoss"));
        expNetPLColumn.setCellFactory(column -> new TableCell<ExposureEntry, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setTextFill(Color.BLACK);
                    setStyle("");
                } else {
                    setText(plFormat.format(item));
                    // The ±0.00001 band keeps floating-point residue gray: 0.000004 prints as 0.00
                    // in gray, while 0.01 prints green and bold.
                    if (item > 0.00001) {
                        setTextFill(Color.GREEN);
                        setStyle("-fx-font-weight: bold;");
                    } else if (item < -0.00001) {
                        setTextFill(Color.RED);
                        setStyle("-fx-font-weight: bold;");
                    } else {
                        setTextFill(Color.DIMGRAY);
                        setStyle("");
                    }
                }
            }
        });
    }
    
    /**
     * Sets up context menu for the Exposure table.
     * Allows users to create offsetting trades to close hedge gaps.
     */
    private void setupContextMenuForExposureTable() {
        if (exposureTable == null) return;
        
        // Each row owns its own menu. The rows are recreated by every refresh (each tick), so the
        // actions act on the entry taken when the menu shows.
        exposureTable.setRowFactory(tableView -> {
            TableRow<ExposureEntry> row = new TableRow<>();
            ContextMenu contextMenu = new ContextMenu();
            // A one-element array lets the showing handler store the entry and the item actions
            // read it, since a local variable captured by a lambda must be effectively final.
            ExposureEntry[] shown = new ExposureEntry[1];
            contextMenu.setOnShowing(e -> shown[0] = row.getItem());
            
            // Option 1: Close Hedge Gap for Selected Symbol
            MenuItem closeHedgeGapSymbolItem = new MenuItem("Close Hedge Gap for this Symbol");
            closeHedgeGapSymbolItem.setOnAction(event -> {
                ExposureEntry selected = shown[0];
                if (selected != null) {
                    handleHedgeGap(selected);
                }
            });
            
            // Option 2: Close All Trades for this Symbol
            MenuItem closeAllSymbolItem = new MenuItem("Close All Trades for Symbol");
            closeAllSymbolItem.setOnAction(event -> {
                ExposureEntry selected = shown[0];
                // Evaluation order matters: the confirmation dialog opens only when an entry was
                // captured and the main controller is set, and the close runs only after the user
                // confirms.
                if (selected != null && mainBottomTabsController != null && mainBottomTabsController.showConfirmationDialog(
                        "Close All Trades for Symbol", "close all " + selected.getSymbol() + " trades?")) {
                    mainBottomTabsController.handleCloseAllForSymbol(selected.getSymbol());
                }
            });
            
            contextMenu.getItems().addAll(closeHedgeGapSymbolItem, closeAllSymbolItem);
            
            // Filler rows below the last entry are empty and get no menu, so right-clicking them
            // shows nothing; the menu is attached again once the row receives an item.
            row.emptyProperty().addListener((obs, wasEmpty, isEmpty) -> {
                row.setContextMenu(isEmpty ? null : contextMenu);
            });
            
            return row;
        });
    }
        
    /**
     * Handles the hedge gap closure for a single symbol.
     * Determines if BUY or SELL is needed based on current exposure.
     */
    private void handleHedgeGap(ExposureEntry entry) {
        // A null entry or a missing main controller ends the method without any dialog.
        if (entry == null || mainBottomTabsController == null) return;
        
        // Check if there's actually a gap to close
        if ("Flat".equalsIgnoreCase(entry.getNetPositionType()) || entry.getNetVolume() == 0) {
            // A Flat type or a net volume of exactly 0 ends here with an information alert and no
            // request.
            showAlert(Alert.AlertType.INFORMATION, "No Gap", 
                "Position for " + entry.getSymbol() + " is already flat (hedged).");
            return;
        }
        
        // Confirm with user
        boolean confirm = mainBottomTabsController.showConfirmationDialog(
            "Close Hedge Gap",
            "create an offsetting trade for " + entry.getSymbol() + 
            " (Net " + entry.getNetPositionType() + " " + volumeFormat.format(entry.getNetVolume()) + ")?"
        );
        
        // If the user cancels, nothing is requested.
        if (confirm) {
            // Determine direction: if currently long, we need to SELL to flatten
            // If currently short, we need to BUY to flatten
            String tradeType;
            // The direction is the opposite of the position: "Long" or "+1.50" yields SELL, while
            // "Short", "-1.50" or any other text yields BUY; the volume is passed exactly as
            // netVolume holds it.
            if ("Long".equalsIgnoreCase(entry.getNetPositionType()) || entry.getNetPositionType().startsWith("+")) {
                tradeType = "SELL";
            } else {
                tradeType = "BUY";
            }
            
            System.out.println("📊 Requesting hedge closure for: " + entry.getSymbol() + 
                             " Type: " + tradeType + " Volume: " + entry.getNetVolume());
            
            // Call the main controller method
            mainBottomTabsController.requestHedgeGapClosure(
                entry.getSymbol(), 
                tradeType, 
                entry.getNetVolume()
            );
        }
    }
    
    /**
     * Updates the summary labels with current totals and net P/L.
     */
    private void updateSummaryLabels() {
        // Totals are rebuilt from scratch on each call with one pass over the list; no running
        // sums are kept between calls.
        if (exposureList == null) return;
        
        double totalLongVolume = 0;
        double totalShortVolume = 0;
        double totalNetPL = 0;
        
        for (ExposureEntry entry : exposureList) {
            // Sum volumes based on position type
            if ("Long".equalsIgnoreCase(entry.getNetPositionType())) {
                // Only the words Long and Short count toward the side totals, so a signed-number
                // type such as "+1.50" adds to neither, though its P/L still adds to the net.
                totalLongVolume += entry.getNetVolume();
            } else if ("Short".equalsIgnoreCase(entry.getNetPositionType())) {
                totalShortVolume += entry.getNetVolume();
            }
            
            // Sum P/L for all entries
            totalNetPL += entry.getNetProfitLoss();
        }
        
        // Update labels
        if (totalLongLabel != null) {
            // Each label is checked on its own, so a layout that lacks one label still updates the
            // others.
            totalLongLabel.setText(volumeFormat.format(totalLongVolume));
        }
        if (totalShortLabel != null) {
            totalShortLabel.setText(volumeFormat.format(totalShortVolume));
        }
        if (totalNetPLLabel != null) {
            totalNetPLLabel.setText(plFormat.format(totalNetPL));
            // Color code the net P/L
            if (totalNetPL > 0) {
                // This label has no tolerance band: any nonzero sum, even 0.000001, turns green or
                // red while its text reads 0.00.
                totalNetPLLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-weight: bold;");
            } else if (totalNetPL < 0) {
                totalNetPLLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-weight: bold;");
            } else {
                totalNetPLLabel.setStyle("-fx-text-fill: #666666; -fx-font-weight: bold;");
            }
        }
    }
    
    // ========== Button Click Handlers ==========
    
    /**
     * Closes all hedge gaps for all symbols in the exposure table.
     */
    @FXML
    private void handleHedgeAllGaps() {
        // A missing or empty list ends here with an information alert.
        if (exposureList == null || exposureList.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "No Exposure", "No exposure data to hedge.");
            return;
        }
        
        int gapCount = 0;
        for (ExposureEntry entry : exposureList) {
            // A gap here needs a volume above zero, so a non-flat entry with zero or negative
            // volume is neither counted nor hedged.
            if (!"Flat".equalsIgnoreCase(entry.getNetPositionType()) && entry.getNetVolume() > 0) {
                gapCount++;
            }
        }
        
        if (gapCount == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Gaps", "All positions are already flat (hedged).");
            return;
        }
        
        // Without a main controller, confirm is false and the method ends after counting, with no
        // dialog and no alert.
        boolean confirm = mainBottomTabsController != null && mainBottomTabsController.showConfirmationDialog(
            "Hedge All Gaps",
            "create offsetting trades for " + gapCount + " symbol(s)?"
        );
        
        if (confirm) {
            // The list is walked again to send the requests; the count shown in both dialogs is
            // the one taken before confirmation.
            for (ExposureEntry entry : exposureList) {
                if (!"Flat".equalsIgnoreCase(entry.getNetPositionType()) && entry.getNetVolume() > 0) {
                    // "Long" or a "+"-prefixed type selects SELL, as in handleHedgeGap; anything
                    // else gets BUY.
                    String tradeType = ("Long".equalsIgnoreCase(entry.getNetPositionType())
                            || entry.getNetPositionType().startsWith("+")) ? "SELL" : "BUY";
                    mainBottomTabsController.requestHedgeGapClosure(entry.getSymbol(), tradeType, entry.getNetVolume());
                }
            }
            // The alert reports requests passed to the main controller, not completed trades.
            showAlert(Alert.AlertType.INFORMATION, "Action Complete", 
                "Hedge orders placed for " + gapCount + " symbol(s).");
        }
    }
    
    /**
     * Closes all Long positions (BUY trades) across all symbols.
     */
    @FXML
    private void handleCloseAllLong() {
        // Only the word Long is counted; the count decides whether to ask, while the closing
        // itself goes to handleCloseAllBuyOrders, which acts on BUY trades rather than on these
        // entries.
        if (mainBottomTabsController == null) return;
        
        int longCount = 0;
        for (ExposureEntry entry : exposureList) {
            if ("Long".equalsIgnoreCase(entry.getNetPositionType())) {
                longCount++;
            }
        }
        
        if (longCount == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Long Positions", "No long positions to close.");
            return;
        }
        
        boolean confirm = mainBottomTabsController.showConfirmationDialog(
            "Close All Long",
            "close all BUY trades?"
        );
        
        if (confirm) {
            // Use the existing method from BottomTabsAreaController
            mainBottomTabsController.handleCloseAllBuyOrders();
        }
    }
    
    /**
     * Closes all Short positions (SELL trades) across all symbols.
     */
    @FXML
    private void handleCloseAllShort() {
        // Same flow as handleCloseAllLong, counting Short entries and delegating to
        // handleCloseAllSellOrders.
        if (mainBottomTabsController == null) return;
        
        int shortCount = 0;
        for (ExposureEntry entry : exposureList) {
            if ("Short".equalsIgnoreCase(entry.getNetPositionType())) {
                shortCount++;
            }
        }
        
        if (shortCount == 0) {
            showAlert(Alert.AlertType.INFORMATION, "No Short Positions", "No short positions to close.");
            return;
        }
        
        boolean confirm = mainBottomTabsController.showConfirmationDialog(
            "Close All Short",
            "close all SELL trades?"
        );
        
        if (confirm) {
            mainBottomTabsController.handleCloseAllSellOrders();
        }
    }
    
    /**
     * Refreshes the exposure data and updates the table.
     */
    @FXML
    private void handleRefresh() {
        // The summary is recomputed here as well, so the labels follow the recalculation even when
        // it leaves the list structure unchanged and the listener does not fire.
        if (mainBottomTabsController != null) {
            mainBottomTabsController.calculateAndRefreshExposure();
        }
        updateSummaryLabels();
        System.out.println("🔄 Exposure data refreshed");
    }
    
    // ========== Helper Methods ==========
    
    /**
     * Shows an alert dialog.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Owning the alert by the table's window places it over that window; before the table is
        // in a shown scene, the alert opens without an owner.
        if (exposureTable != null && exposureTable.getScene() != null && exposureTable.getScene().getWindow() != null) {
            alert.initOwner(exposureTable.getScene().getWindow());
        }
        // showAndWait blocks until the user dismisses the alert, so the calling handler resumes
        // only afterwards.
        alert.showAndWait();
    }
    
    /**
     * Refreshes the table data. Called from main controller after new trades.
     */
    public void refreshTable() {
        if (exposureTable != null) {
            // refresh() redraws the visible cells so changed entry values appear, and the summary
            // is recomputed because in-place entry changes do not reach the list listener.
            exposureTable.refresh();
            updateSummaryLabels();
        }
    }
}
