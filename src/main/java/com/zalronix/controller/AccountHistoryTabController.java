/*
 * Drives the closed-trade history tab. setData binds a supplied observable list of trades and
 * wraps it in a FilteredList that the table shows. It also configures cell formatting, the extra
 * fee columns, persisted column visibility and a right-click menu. Date ranges whose two ends are
 * both today, and the custom period dialog, filter that list locally. Other ranges ask the
 * integration manager for server history, and its callback replaces the list contents and
 * reapplies the range as a predicate. The summary bar comes from a cached server summary map when
 * cachedServerSummary holds one, otherwise from totals over the rows passing the filter; the HTML
 * and CSV exports write those same filtered rows to a chosen file.
 */
package com.zalronix.controller;

import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.model.Trade;

import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * AccountHistoryTabController - shows closed trades, date/type filters,
 * column visibility preferences, HTML/CSV export and the summary bar.
 * Historical date ranges are requested from the server.
 */
public class AccountHistoryTabController implements Initializable {

    /**
     * Injected by the FXML loader. Any of these columns may be absent: each setup step skips a
     * null column, and buildHistColCheck disables the menu item for one.
     */
    @FXML private TableView<Trade> accountHistoryTable;
    @FXML private TableColumn<Trade, String> historyTicketColumn;
    @FXML private TableColumn<Trade, String> historySymbolColumn;
    @FXML private TableColumn<Trade, String> historyTypeColumn;
    @FXML private TableColumn<Trade, Double> historyVolumeColumn;
    @FXML private TableColumn<Trade, LocalDateTime> historyOpenTimeColumn;
    @FXML private TableColumn<Trade, Double> historyOpenPriceColumn;
    @FXML private TableColumn<Trade, LocalDateTime> historyCloseTimeColumn;
    @FXML private TableColumn<Trade, Double> historyClosePriceColumn;
    @FXML private TableColumn<Trade, String> historySLColumn;
    @FXML private TableColumn<Trade, String> historyTPColumn;
    @FXML private TableColumn<Trade, Double> historyProfitColumn;
    @FXML private TableColumn<Trade, String> historyCommentColumn;
    @FXML private Button exportHTMLBtn;
    @FXML private Button exportCSVBtn;

    // Additional columns for Commissions, Taxes, Swap (created programmatically)
    private TableColumn<Trade, Number> historyCommissionsColumn;
    private TableColumn<Trade, Number> historyTaxesColumn;
    private TableColumn<Trade, Number> historySwapColumn;

    // Column preference keys — visibility persists across restarts
    private static final String PREF_KEY_HIST_COL_COMMISSIONS = "history.col.commissions";
    /**
     * All keys live in the preferences node of this class's package and hold booleans.
     * Commissions, taxes and swap are read with a default of false; the other columns default to
     * true.
     */
    private static final String PREF_KEY_HIST_COL_TAXES       = "history.col.taxes";
    private static final String PREF_KEY_HIST_COL_SWAP        = "history.col.swap";
    private static final String PREF_KEY_HIST_COL_COMMENT     = "history.col.comment";
    private static final String PREF_KEY_HIST_COL_SL          = "history.col.sl";
    private static final String PREF_KEY_HIST_COL_TP          = "history.col.tp";
    private static final String PREF_KEY_HIST_COL_OPENTIME    = "history.col.openTime";
    private static final String PREF_KEY_HIST_COL_OPENPRICE   = "history.col.openPrice";
    private static final String PREF_KEY_HIST_COL_CLOSETIME   = "history.col.closeTime";
    private static final String PREF_KEY_HIST_COL_CLOSEPRICE  = "history.col.closePrice";

    // Summary bar labels
    @FXML private HBox summaryBar;
    /**
     * Any label may be null, and each write to a label below is guarded. updateSummaryBar,
     * however, returns early as soon as the profit label alone is missing.
     */
    @FXML private Label summaryProfitLabel;
    @FXML private Label summaryCreditLabel;
    @FXML private Label summaryDepositLabel;
    @FXML private Label summaryWithdrawalLabel;
    @FXML private Label summaryBalanceLabel;
    @FXML private Label summarySwapLabel;
    @FXML private Label summaryTaxLabel;

    // masterClosedTradesList = list supplied through setData (also refilled by server responses)
    // filteredClosedTrades   = filtered view of it shown by the table
    private ObservableList<Trade> masterClosedTradesList;
    private FilteredList<Trade> filteredClosedTrades;
    /**
     * Kept so the listener can be detached when setData receives a different list; otherwise the
     * old list would go on scheduling refreshes of this table.
     */
    private ListChangeListener<Trade> masterListListener;

    /**
     * Supplies the account number, balance and credit. It is assigned on every setData call, even
     * when the table is missing or the list is null.
     */
    private BottomTabsAreaController mainBottomTabsController;

    /**
     * userNodeForPackage gives one node per package, so these keys share a node with any other
     * class in the same controller package that stores preferences.
     */
    private java.util.prefs.Preferences historyPrefs() {
        return java.util.prefs.Preferences.userNodeForPackage(AccountHistoryTabController.class);
    }
    /**
     * Any failure reading the backing store falls back to the caller's default, so the columns
     * then keep their built-in visibility.
     */
    private boolean loadHistBoolPref(String key, boolean def) {
        try { return historyPrefs().getBoolean(key, def); } catch (Exception e) { return def; }
    }
    /**
     * Write failures are swallowed: the column still changes on screen, but the choice is not
     * remembered for the next start.
     */
    private void saveHistBoolPref(String key, boolean val) {
        try { historyPrefs().putBoolean(key, val); } catch (Exception ignored) {}
    }

    // Server-provided summary for the displayed range. null = summary computed client-side.
    private java.util.Map<String, Object> cachedServerSummary = null;

    /**
     * Dotted year.month.day with a 24-hour clock. Both time columns and both exports share it, so
     * table and files show times identically.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Only logs. Cell factories, the menu and the data are all wired in setData, so the table
        // stays unconfigured until that call.
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("📋 AccountHistoryTabController (ENHANCED v2.0.1) initializing...");
        System.out.println("═══════════════════════════════════════════════════════════════");
    }

    /**
     * Set table data and references
     */
    public void setData(ObservableList<Trade> masterClosedTradesList,
                        BottomTabsAreaController mainBottomTabsController) {

        System.out.println("📋 AccountHistoryTabController.setData() called");

        this.mainBottomTabsController = mainBottomTabsController;

        // Without the injected table nothing can be bound, so the method stops after storing the
        // controller reference.
        if (accountHistoryTable == null) {
            System.err.println("❌ accountHistoryTable is NULL!");
            return;
        }

        // A null list shows an empty, unfiltered table with configured columns but no context
        // menu. The previous master list, its listener and the filtered view stay as they were.
        if (masterClosedTradesList == null) {
            System.err.println("⚠️ Received null closedTradesList");
            accountHistoryTable.setItems(FXCollections.observableArrayList());
            setupAccountHistoryTableColumns();
            return;
        }

        if (filteredClosedTrades != null && this.masterClosedTradesList == masterClosedTradesList) {
            // Same list already bound: just refresh the view and keep the current filter
            Platform.runLater(() -> {
                accountHistoryTable.refresh();
                updateSummaryBar();
            });
            System.out.println("✅ AccountHistoryTab refreshed (filter preserved)");
        } else {
            // When a different list arrives, the listener is moved from the old list to the new
            // one, and the table switches to a fresh FilteredList with an empty predicate.
            if (this.masterClosedTradesList != null && masterListListener != null) {
                // Detaching first keeps at most one listener from this controller active, even
                // after several different lists have been passed in.
                this.masterClosedTradesList.removeListener(masterListListener);
            }
            this.masterClosedTradesList = masterClosedTradesList;
            filteredClosedTrades = new FilteredList<>(this.masterClosedTradesList, p -> true);

            // The listener only logs additions. For every change batch, including removals and
            // setAll replacements, it schedules one repaint and one summary recalculation. The
            // assignment inside the call keeps the instance in masterListListener so it can be
            // removed later.
            this.masterClosedTradesList.addListener(masterListListener = change -> {
                while (change.next()) {
                    if (change.wasAdded()) {
                        System.out.println("📊 History: " + change.getAddedSize() + " trade(s) ADDED");
                    }
                }
                Platform.runLater(() -> {
                    accountHistoryTable.refresh();
                    updateSummaryBar();
                });
            });

            // The table shows the filtered view rather than the master list, so predicates set
            // later from the menu take effect in the table immediately.
            accountHistoryTable.setItems(filteredClosedTrades);

            // The order matters. Columns, including the fee columns and their saved visibility,
            // must exist before the context menu is built, because buildHistColCheck disables
            // items for null columns and copies each column's current visibility.
            setupAccountHistoryTableColumns();
            setupContextMenuForHistoryTable();
            updateSummaryBar();

            System.out.println("✅ AccountHistoryTabController fully initialized");
        }
    }

    /**
     * Configure History table columns with proper formatting
     */
    private void setupAccountHistoryTableColumns() {
        if (accountHistoryTable == null) return;

        // Ticket column
        if (historyTicketColumn != null) {
            // PropertyValueFactory looks up the named Trade property or getter by reflection; a
            // name that matches nothing yields an empty cell instead of an error.
            historyTicketColumn.setCellValueFactory(new PropertyValueFactory<>("ticket"));
        }

        // Symbol column
        if (historySymbolColumn != null) {
            historySymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        }

        // Type column
        if (historyTypeColumn != null) {
            historyTypeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
            // Clearing the style in the empty branch matters because cells are reused while
            // scrolling; without it, a blank row could keep a previous row's color.
            historyTypeColumn.setCellFactory(column -> new TableCell<Trade, String>() {
                @Override
                protected void updateItem(String type, boolean empty) {
                    super.updateItem(type, empty);
                    if (empty || type == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        setText(type);
                        // Matching is by substring, so types such as "BUY LIMIT" also get the buy
                        // color; a type with neither word gets no style.
                        if (type.toUpperCase().contains("BUY")) {
                            setStyle("-fx-text-fill: #0088FF; -fx-font-weight: bold;");
                        } else if (type.toUpperCase().contains("SELL")) {
                            setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
                        } else {
                            setStyle("");
                        }
                    }
                }
            });
        }

        // Volume column
        if (historyVolumeColumn != null) {
            historyVolumeColumn.setCellValueFactory(new PropertyValueFactory<>("volume"));
            historyVolumeColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
                @Override
                protected void updateItem(Double volume, boolean empty) {
                    super.updateItem(volume, empty);
                    // Volumes always show two decimals, e.g. 0.1 becomes 0.10. String.format uses
                    // the default locale here, so the decimal separator follows the user's locale.
                    setText(empty || volume == null ? null : String.format("%.2f", volume));
                }
            });
        }

        // Open Time column
        if (historyOpenTimeColumn != null) {
            historyOpenTimeColumn.setCellValueFactory(new PropertyValueFactory<>("openTime"));
            historyOpenTimeColumn.setCellFactory(column -> new TableCell<Trade, LocalDateTime>() {
                @Override
                protected void updateItem(LocalDateTime time, boolean empty) {
                    super.updateItem(time, empty);
                    // Null times, for example on trades parsed without a valid timestamp, show as
                    // an empty cell.
                    setText(empty || time == null ? null : time.format(DATE_FORMAT));
                }
            });
        }

        // Open Price column - Dynamic precision
        if (historyOpenPriceColumn != null) {
            historyOpenPriceColumn.setCellValueFactory(new PropertyValueFactory<>("openPrice"));
            historyOpenPriceColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
                @Override
                protected void updateItem(Double price, boolean empty) {
                    super.updateItem(price, empty);
                    if (empty || price == null) {
                        setText(null);
                    } else {
                        // The row's Trade is taken by cell index from the table's items, which is
                        // the filtered view, so precision follows that row's symbol.
                        Trade trade = getTableView().getItems().get(getIndex());
                        int decimals = getDecimalsForSymbol(trade.getSymbol());
                        // Builds a pattern such as %.3f. A JPY pair price of 151.2346 shows as
                        // 151.235, while 1.08 on a five-decimal symbol shows as 1.08000.
                        setText(String.format("%." + decimals + "f", price));
                    }
                }
            });
        }

        // Close Time column
        if (historyCloseTimeColumn != null) {
            historyCloseTimeColumn.setCellValueFactory(new PropertyValueFactory<>("closeTime"));
            historyCloseTimeColumn.setCellFactory(column -> new TableCell<Trade, LocalDateTime>() {
                @Override
                protected void updateItem(LocalDateTime time, boolean empty) {
                    super.updateItem(time, empty);
                    setText(empty || time == null ? null : time.format(DATE_FORMAT));
                }
            });
        }

        // Close Price column - Dynamic precision
        if (historyClosePriceColumn != null) {
            historyClosePriceColumn.setCellValueFactory(new PropertyValueFactory<>("closePrice"));
            historyClosePriceColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
                @Override
                protected void updateItem(Double price, boolean empty) {
                    super.updateItem(price, empty);
                    if (empty || price == null) {
                        setText(null);
                    } else {
                        // Same per-symbol precision as the open price, so both prices of a row
                        // always show the same number of decimals.
                        Trade trade = getTableView().getItems().get(getIndex());
                        int decimals = getDecimalsForSymbol(trade.getSymbol());
                        setText(String.format("%." + decimals + "f", price));
                    }
                }
            });
        }

        // S/L column
        if (historySLColumn != null) {
            // This column builds a formatted string property directly, so sorting compares text
            // rather than numbers. A missing or zero stop shows as two dashes; for EURUSD a stop
            // of 1.2 shows as 1.20000.
            historySLColumn.setCellValueFactory(cellData -> {
                Double sl = cellData.getValue().getSl();
                if (sl == null || sl == 0) {
                    return new javafx.beans.property.SimpleStringProperty("--");
                }
                int decimals = getDecimalsForSymbol(cellData.getValue().getSymbol());
                return new javafx.beans.property.SimpleStringProperty(String.format("%." + decimals + "f", sl));
            });
        }

        // T/P column
        if (historyTPColumn != null) {
            // Same rule as S/L: null or zero becomes two dashes, and other values use the symbol's
            // precision.
            historyTPColumn.setCellValueFactory(cellData -> {
                Double tp = cellData.getValue().getTp();
                if (tp == null || tp == 0) {
                    return new javafx.beans.property.SimpleStringProperty("--");
                }
                int decimals = getDecimalsForSymbol(cellData.getValue().getSymbol());
                return new javafx.beans.property.SimpleStringProperty(String.format("%." + decimals + "f", tp));
            });
        }

        // Profit column
        if (historyProfitColumn != null) {
            // Positive profit is green, negative red, and exactly zero keeps the default style.
            historyProfitColumn.setCellValueFactory(new PropertyValueFactory<>("profit"));
            historyProfitColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
                @Override
                protected void updateItem(Double profit, boolean empty) {
                    super.updateItem(profit, empty);
                    if (empty || profit == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        setText(String.format("%.2f", profit));
                        if (profit > 0) {
                            setStyle("-fx-text-fill: #00AA00; -fx-font-weight: bold;");
                        } else if (profit < 0) {
                            setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
                        } else {
                            setStyle("");
                        }
                    }
                }
            });
        }

        // Comment column
        if (historyCommentColumn != null) {
            // Shown raw. The Deleted filters and deposit detection read this same comment text.
            historyCommentColumn.setCellValueFactory(new PropertyValueFactory<>("comment"));
        }

        // Create additional columns programmatically (Commissions, Taxes, Swap)
        createAdditionalHistoryColumns();

        // Apply persisted visibility (after all columns exist)
        applyPersistedHistoryColumnVisibility();

        System.out.println("✅ History table columns configured");
    }

    /**
     * Create additional columns for Commissions, Taxes, Swap programmatically
     */
    private void createAdditionalHistoryColumns() {
        // Each fee column is created only while its field is still null, so repeated setData calls
        // with new lists reuse the existing columns instead of adding duplicates.
        if (accountHistoryTable == null) return;

        // Only add columns if they don't exist yet
        if (historyCommissionsColumn == null) {
            historyCommissionsColumn = new TableColumn<>("Commissions");
            // The cell type is Number. Any nonzero commission, positive or negative, is drawn in
            // red, and zero stays unstyled.
            historyCommissionsColumn.setCellValueFactory(new PropertyValueFactory<>("commission"));
            historyCommissionsColumn.setCellFactory(column -> new TableCell<Trade, Number>() {
                @Override
                protected void updateItem(Number val, boolean empty) {
                    super.updateItem(val, empty);
                    if (empty || val == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        double value = val.doubleValue();
                        setText(String.format("%.2f", value));
                        setStyle(value != 0 ? "-fx-text-fill: #CC0000;" : "");
                    }
                }
            });
            historyCommissionsColumn.setPrefWidth(90);
            // Hidden by default - can be shown from the Columns menu
            historyCommissionsColumn.setVisible(false);
            // Appended after the FXML-defined columns, so the fee columns appear at the right end
            // of the table.
            accountHistoryTable.getColumns().add(historyCommissionsColumn);
        }

        if (historyTaxesColumn == null) {
            historyTaxesColumn = new TableColumn<>("Taxes");
            // Reads the tax property. It is styled exactly like commissions: red for any nonzero
            // value.
            historyTaxesColumn.setCellValueFactory(new PropertyValueFactory<>("tax"));
            historyTaxesColumn.setCellFactory(column -> new TableCell<Trade, Number>() {
                @Override
                protected void updateItem(Number val, boolean empty) {
                    super.updateItem(val, empty);
                    if (empty || val == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        double value = val.doubleValue();
                        setText(String.format("%.2f", value));
                        setStyle(value != 0 ? "-fx-text-fill: #CC0000;" : "");
                    }
                }
            });
            historyTaxesColumn.setPrefWidth(80);
            // Hidden by default
            historyTaxesColumn.setVisible(false);
            accountHistoryTable.getColumns().add(historyTaxesColumn);
        }

        if (historySwapColumn == null) {
            historySwapColumn = new TableColumn<>("Swap");
            // Swap differs from the other fee columns: positive values are green, negative values
            // red, and zero is unstyled.
            historySwapColumn.setCellValueFactory(new PropertyValueFactory<>("swap"));
            historySwapColumn.setCellFactory(column -> new TableCell<Trade, Number>() {
                @Override
                protected void updateItem(Number val, boolean empty) {
                    super.updateItem(val, empty);
                    if (empty || val == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        double value = val.doubleValue();
                        setText(String.format("%.2f", value));
                        if (value > 0) {
                            setStyle("-fx-text-fill: #006600;"); // Green for positive swap (credit)
                        } else if (value < 0) {
                            setStyle("-fx-text-fill: #CC0000;"); // Red for negative swap (debit)
                        } else {
                            setStyle("");
                        }
                    }
                }
            });
            historySwapColumn.setPrefWidth(80);
            // Hidden by default
            historySwapColumn.setVisible(false);
            accountHistoryTable.getColumns().add(historySwapColumn);
        }
    }

    /**
     * Apply saved visibility to History columns.
     */
    private void applyPersistedHistoryColumnVisibility() {
        // Runs after createAdditionalHistoryColumns, so the fee columns exist when their saved
        // state is read. Ticket, symbol, type, volume and profit have no key here and are not
        // hidden by this method.
        if (historyCommissionsColumn != null) historyCommissionsColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_COMMISSIONS, false));
        if (historyTaxesColumn != null)       historyTaxesColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_TAXES, false));
        if (historySwapColumn != null)        historySwapColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_SWAP, false));
        if (historyCommentColumn != null)     historyCommentColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_COMMENT, true));
        if (historySLColumn != null)          historySLColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_SL, true));
        if (historyTPColumn != null)          historyTPColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_TP, true));
        if (historyOpenTimeColumn != null)    historyOpenTimeColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_OPENTIME, true));
        if (historyOpenPriceColumn != null)   historyOpenPriceColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_OPENPRICE, true));
        if (historyCloseTimeColumn != null)   historyCloseTimeColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_CLOSETIME, true));
        if (historyClosePriceColumn != null)  historyClosePriceColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_CLOSEPRICE, true));
    }

    /**
     * Setup context menu for history table
     */
    private void setupContextMenuForHistoryTable() {
        // A new menu is built each time setData binds a different list, and it replaces the
        // table's previous menu.
        ContextMenu contextMenu = new ContextMenu();

        // Time Period Filters
        MenuItem allHistoryItem = new MenuItem("All History");
        allHistoryItem.setOnAction(e -> {
            // All History covers five years back to today. Its start is never today, so it always
            // goes to the server path.
            LocalDate today = LocalDate.now();
            filterHistoryByDateRange(today.minusYears(5), today, "All History");
        });

        MenuItem todayItem = new MenuItem("Today");
        todayItem.setOnAction(e -> {
            // Both ends are today, so filterHistoryByDateRange filters the local list and drops
            // any cached server summary.
            LocalDate today = LocalDate.now();
            filterHistoryByDateRange(today, today, "Today");
        });

        MenuItem yesterdayItem = new MenuItem("Yesterday");
        yesterdayItem.setOnAction(e -> {
            // A single past day is not today, so it is requested from the server.
            LocalDate yesterday = LocalDate.now().minusDays(1);
            filterHistoryByDateRange(yesterday, yesterday, "Yesterday");
        });

        MenuItem thisWeekItem = new MenuItem("This Week");
        thisWeekItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // previousOrSame returns today itself on a Monday. This Week on a Monday therefore
            // spans from today to today and is filtered locally, like Today.
            LocalDate startOfWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            filterHistoryByDateRange(startOfWeek, today, "This Week");
        });

        MenuItem thisMonthItem = new MenuItem("This Month");
        thisMonthItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // On the first day of a month This Month also collapses to today and takes the local
            // path.
            LocalDate startOfMonth = today.with(TemporalAdjusters.firstDayOfMonth());
            filterHistoryByDateRange(startOfMonth, today, "This Month");
        });

        MenuItem lastMonthItem = new MenuItem("Last Month");
        lastMonthItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // minusMonths may clamp the day, but only the month is used: during March this yields
            // the whole of February, from its first to its last day.
            LocalDate lastMonth = today.minusMonths(1);
            LocalDate startOfLastMonth = lastMonth.with(TemporalAdjusters.firstDayOfMonth());
            LocalDate endOfLastMonth = lastMonth.with(TemporalAdjusters.lastDayOfMonth());
            filterHistoryByDateRange(startOfLastMonth, endOfLastMonth, "Last Month");
        });

        MenuItem last3MonthsItem = new MenuItem("Last 3 Months");
        last3MonthsItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // The current month counts as one of the three. In any month the range starts on the
            // first day of the month two back, e.g. during May it starts on the first of March,
            // covering two full months plus the current partial month.
            LocalDate threeMonthsAgo = today.minusMonths(2).with(TemporalAdjusters.firstDayOfMonth());
            filterHistoryByDateRange(threeMonthsAgo, today, "Last 3 Months");
        });

        MenuItem last6MonthsItem = new MenuItem("Last 6 Months");
        last6MonthsItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // Same scheme as three months: five months back to their first day, plus the current
            // month.
            LocalDate sixMonthsAgo = today.minusMonths(5).with(TemporalAdjusters.firstDayOfMonth());
            filterHistoryByDateRange(sixMonthsAgo, today, "Last 6 Months");
        });

        // Custom Period
        MenuItem customPeriodItem = new MenuItem("Custom Period...");
        customPeriodItem.setOnAction(e -> openProfessionalCustomPeriodDialog());

        // Trade Type Filters
        MenuItem showTradesOnlyItem = new MenuItem("Show Trades Only");
        showTradesOnlyItem.setOnAction(e -> {
            // Matches the word Deleted anywhere in the comment, case-sensitively, and a null
            // comment counts as a trade. FilteredList holds one predicate, so this replaces any
            // date filter instead of narrowing it.
            filterHistoryByPredicate(trade -> trade.getComment() == null ||
                    !trade.getComment().contains("Deleted"), "Trades Only");
        });

        MenuItem showDeletedOnlyItem = new MenuItem("Show Deleted Orders Only");
        showDeletedOnlyItem.setOnAction(e -> {
            // Exact complement of Trades Only: a row is shown only if its comment exists and
            // contains Deleted.
            filterHistoryByPredicate(trade -> trade.getComment() != null &&
                    trade.getComment().contains("Deleted"), "Deleted Orders Only");
        });

        // Export Options
        MenuItem exportHTMLItem = new MenuItem("Export to HTML Report...");
        exportHTMLItem.setOnAction(e -> exportToHTML());

        MenuItem exportCSVItem = new MenuItem("Export to CSV/Excel...");
        exportCSVItem.setOnAction(e -> exportToCSV());

        // Columns submenu with persistent visibility via CheckMenuItem
        Menu columnsHistoryMenu = new Menu("Columns");
        // Each check item copies its column's visibility at build time, so the saved visibility
        // must already be applied. The items are not bound to the columns afterwards.
        columnsHistoryMenu.getItems().addAll(
            buildHistColCheck("Open Time",       historyOpenTimeColumn,  PREF_KEY_HIST_COL_OPENTIME),
            buildHistColCheck("Open Price",      historyOpenPriceColumn, PREF_KEY_HIST_COL_OPENPRICE),
            buildHistColCheck("Close Time",      historyCloseTimeColumn, PREF_KEY_HIST_COL_CLOSETIME),
            buildHistColCheck("Close Price",     historyClosePriceColumn,PREF_KEY_HIST_COL_CLOSEPRICE),
            new SeparatorMenuItem(),
            buildHistColCheck("S/L",             historySLColumn,        PREF_KEY_HIST_COL_SL),
            buildHistColCheck("T/P",             historyTPColumn,        PREF_KEY_HIST_COL_TP),
            new SeparatorMenuItem(),
            buildHistColCheck("Commissions",     historyCommissionsColumn,PREF_KEY_HIST_COL_COMMISSIONS),
            buildHistColCheck("Taxes",           historyTaxesColumn,     PREF_KEY_HIST_COL_TAXES),
            buildHistColCheck("Swap",            historySwapColumn,      PREF_KEY_HIST_COL_SWAP),
            new SeparatorMenuItem(),
            buildHistColCheck("Comment",         historyCommentColumn,   PREF_KEY_HIST_COL_COMMENT)
        );

        // Assemble context menu
        contextMenu.getItems().addAll(
                allHistoryItem,
                new SeparatorMenuItem(),
                todayItem,
                yesterdayItem,
                thisWeekItem,
                thisMonthItem,
                new SeparatorMenuItem(),
                lastMonthItem,
                last3MonthsItem,
                last6MonthsItem,
                new SeparatorMenuItem(),
                customPeriodItem,
                new SeparatorMenuItem(),
                showTradesOnlyItem,
                showDeletedOnlyItem,
                new SeparatorMenuItem(),
                columnsHistoryMenu,
                new SeparatorMenuItem(),
                exportHTMLItem,
                exportCSVItem
        );

        accountHistoryTable.setContextMenu(contextMenu);
        System.out.println("✅ History context menu configured");
    }

    /**
     * Build a CheckMenuItem for a History column — visibility persists across restarts.
     */
    private javafx.scene.control.CheckMenuItem buildHistColCheck(String label,
            javafx.scene.control.TableColumn<?, ?> col, String prefKey) {
        // A missing column yields a disabled item, so the menu layout stays the same whatever the
        // FXML defines.
        javafx.scene.control.CheckMenuItem item = new javafx.scene.control.CheckMenuItem(label);
        if (col == null) { item.setDisable(true); return item; }
        item.setSelected(col.isVisible());
        // The handler updates the column and the stored preference together. Visibility changed
        // elsewhere, such as from the table's own column menu, is neither reflected in the check
        // mark nor saved.
        item.setOnAction(e -> {
            col.setVisible(item.isSelected());
            saveHistBoolPref(prefKey, item.isSelected());
        });
        return item;
    }

    /**
     * Open professional custom period dialog
     */
    private void openProfessionalCustomPeriodDialog() {
        try {
            // The dialog is loaded from the classpath. A load failure raises IOException, which
            // the catch below turns into an error alert.
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/zalronix/view/CustomPeriodDialog.fxml")
            );
            Parent root = loader.load();

            // The controller must come from this same loader after load(), because FXML creates it
            // while loading.
            CustomPeriodDialogController controller = loader.getController();

            Stage dialogStage = new Stage();
            dialogStage.setTitle("Custom Period");
            // Application modality plus showAndWait block this handler until the dialog closes, so
            // the confirmed state can be read right afterwards.
            dialogStage.initModality(Modality.APPLICATION_MODAL);

            // Without a scene the dialog simply has no owner window.
            if (accountHistoryTable != null && accountHistoryTable.getScene() != null) {
                dialogStage.initOwner(accountHistoryTable.getScene().getWindow());
            }

            Scene scene = new Scene(root);
            dialogStage.setScene(scene);
            dialogStage.setResizable(false);

            dialogStage.showAndWait();

            // Only a confirmed dialog with both ends set changes the view; cancelling leaves the
            // current filter and summary untouched.
            if (controller.isConfirmed()) {
                LocalDateTime fromDateTime = controller.getFromDateTime();
                LocalDateTime toDateTime = controller.getToDateTime();

                if (fromDateTime != null && toDateTime != null) {
                    cachedServerSummary = null;  // Summary recalculated from the displayed rows
                    // Unlike the preset ranges, a custom period always filters the local list,
                    // however long it is. The exact times from the dialog are used without
                    // widening to whole days, while the filter name shows only the dates.
                    filterHistoryByDateTimeRange(fromDateTime, toDateTime,
                            "Custom: " + fromDateTime.toLocalDate() +
                                    " to " + toDateTime.toLocalDate());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Error",
                    "Could not load custom period dialog: " + e.getMessage());
        }
    }

    /**
     * Export history to HTML report
     */
    @FXML
    private void exportToHTML() {
        // Checks the filtered view, so an active filter with no matches counts as no data even
        // when the master list has rows.
        if (filteredClosedTrades == null || filteredClosedTrades.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Data", "No trades to export.");
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export History to HTML");
        // The proposed file name carries the export time to the second, so repeated exports do not
        // suggest the same name.
        fileChooser.setInitialFileName("AccountHistory_" +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".html");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("HTML Files", "*.html")
        );

        // The table's window becomes the chooser's owner when available, and the chooser is
        // unowned otherwise.
        File file = fileChooser.showSaveDialog(
                accountHistoryTable != null && accountHistoryTable.getScene() != null ?
                        accountHistoryTable.getScene().getWindow() : null
        );

        // A cancelled chooser returns null, and nothing is written.
        if (file != null) {
            try {
                generateHTMLReport(file);
                showAlert(Alert.AlertType.INFORMATION, "Export Successful",
                        "History exported to:\n" + file.getAbsolutePath());

                // The open prompt appears only after the report was written. OK opens the file
                // with the desktop's default handler, and nothing happens where Desktop is
                // unsupported.
                Alert openAlert = new Alert(Alert.AlertType.CONFIRMATION);
                openAlert.setTitle("Open File");
                openAlert.setHeaderText(null);
                openAlert.setContentText("Do you want to open the HTML report?");

                Optional<ButtonType> result = openAlert.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(file);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "Export Failed",
                        "Failed to export history: " + e.getMessage());
            }
        }
    }

    /** Escape text for safe insertion into the HTML report. */
    private static String escapeHtml(Object value) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; e.g. a<b becomes a&lt;b. A null value becomes the text null through
        // String.valueOf.
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Generate HTML report with styling
     */
    private void generateHTMLReport(File file) throws IOException {
        // Try-with-resources closes and flushes the writer once all lines are printed. PrintWriter
        // records write errors instead of throwing, so only opening the file raises IOException
        // here.
        try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
            pw.println("<!DOCTYPE html>");
            pw.println("<html>");
            pw.println("<head>");
            pw.println("    <meta charset='UTF-8'>");
            pw.println("    <title>Account History Report</title>");
            pw.println("    <style>");
            pw.println("        body { font-family: Arial, sans-serif; margin: 20px; background-color: #f5f5f5; }");
            pw.println("        .header { background-color: #2c3e50; color: white; padding: 20px; margin-bottom: 20px; }");
            pw.println("        .header h1 { margin: 0; }");
            pw.println("        .stats { background-color: white; padding: 15px; margin-bottom: 20px; border-radius: 5px; }");
            pw.println("        .stats-grid { display: grid; grid-template-columns: repeat(4, 1fr); gap: 15px; }");
            pw.println("        .stat-box { text-align: center; padding: 10px; background-color: #ecf0f1; border-radius: 3px; }");
            pw.println("        .stat-label { font-size: 12px; color: #7f8c8d; }");
            pw.println("        .stat-value { font-size: 20px; font-weight: bold; margin-top: 5px; }");
            pw.println("        .profit-positive { color: #27ae60; }");
            pw.println("        .profit-negative { color: #e74c3c; }");
            pw.println("        table { width: 100%; border-collapse: collapse; background-color: white; }");
            pw.println("        th { background-color: #34495e; color: white; padding: 12px; text-align: left; }");
            pw.println("        td { padding: 10px; border-bottom: 1px solid #ecf0f1; }");
            pw.println("        tr:hover { background-color: #f8f9fa; }");
            pw.println("        .buy { color: #3498db; font-weight: bold; }");
            pw.println("        .sell { color: #e74c3c; font-weight: bold; }");
            pw.println("        .footer { margin-top: 20px; text-align: center; color: #7f8c8d; font-size: 12px; }");
            pw.println("    </style>");
            pw.println("</head>");
            pw.println("<body>");

            pw.println("    <div class='header'>");
            pw.println("        <h1>Account History Report</h1>");
            pw.println("        <p>Generated: " + LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "</p>");
            pw.println("    </div>");

            // A trade with null profit counts toward the total trades but is neither a winner nor
            // a loser; zero profit is also neither.
            double totalProfit = 0;
            int winningTrades = 0;
            int losingTrades = 0;
            double totalVolume = 0;

            for (Trade trade : filteredClosedTrades) {
                Double profit = trade.getProfit();
                if (profit != null) {
                    totalProfit += profit;
                    if (profit > 0) winningTrades++;
                    else if (profit < 0) losingTrades++;
                }
                Double volume = trade.getVolume();
                if (volume != null) {
                    totalVolume += volume;
                }
            }

            int totalTrades = filteredClosedTrades.size();
            // Win rate divides winners by all rows, e.g. 3 winners among 8 rows gives 37.5. The
            // ternary returns 0 for an empty list instead of dividing by zero.
            double winRate = totalTrades > 0 ? (winningTrades * 100.0 / totalTrades) : 0;

            pw.println("    <div class='stats'>");
            pw.println("        <div class='stats-grid'>");
            pw.println("            <div class='stat-box'>");
            pw.println("                <div class='stat-label'>Total Trades</div>");
            pw.println("                <div class='stat-value'>" + totalTrades + "</div>");
            pw.println("            </div>");
            pw.println("            <div class='stat-box'>");
            pw.println("                <div class='stat-label'>Total Profit</div>");
            // Zero total profit gets the positive class.
            pw.println("                <div class='stat-value " +
                    (totalProfit >= 0 ? "profit-positive" : "profit-negative") + "'>$" +
                    String.format("%.2f", totalProfit) + "</div>");
            pw.println("            </div>");
            pw.println("            <div class='stat-box'>");
            pw.println("                <div class='stat-label'>Win Rate</div>");
            pw.println("                <div class='stat-value'>" +
                    String.format("%.1f", winRate) + "%</div>");
            pw.println("            </div>");
            pw.println("            <div class='stat-box'>");
            pw.println("                <div class='stat-label'>Total Volume</div>");
            pw.println("                <div class='stat-value'>" +
                    String.format("%.2f", totalVolume) + "</div>");
            pw.println("            </div>");
            pw.println("        </div>");
            pw.println("    </div>");

            pw.println("    <table>");
            pw.println("        <thead>");
            pw.println("            <tr>");
            pw.println("                <th>Ticket</th><th>Symbol</th><th>Type</th><th>Volume</th>");
            pw.println("                <th>Open Time</th><th>Open Price</th><th>Close Time</th><th>Close Price</th>");
            pw.println("                <th>S/L</th><th>T/P</th><th>Profit</th>");
            pw.println("            </tr>");
            pw.println("        </thead>");
            pw.println("        <tbody>");

            for (Trade trade : filteredClosedTrades) {
                // Any type that does not contain BUY, including null, gets the sell class.
                String typeClass = trade.getType() != null && trade.getType().toUpperCase().contains("BUY") ?
                        "buy" : "sell";
                Double volume = trade.getVolume();
                Double openPrice = trade.getOpenPrice();
                Double closePrice = trade.getClosePrice();
                Double profit = trade.getProfit();
                Double sl = trade.getSl();
                Double tp = trade.getTp();

                String profitClass = profit != null && profit >= 0 ? "profit-positive" : "profit-negative";

                pw.println("            <tr>");
                // Text fields from the trade pass through escapeHtml, while formatted numbers and
                // times are written directly.
                pw.println("                <td>" + escapeHtml(trade.getTicket()) + "</td>");
                pw.println("                <td>" + escapeHtml(trade.getSymbol()) + "</td>");
                pw.println("                <td class='" + typeClass + "'>" + escapeHtml(trade.getType()) + "</td>");
                pw.println("                <td>" + String.format("%.2f", volume != null ? volume : 0) + "</td>");
                pw.println("                <td>" + (trade.getOpenTime() != null ? trade.getOpenTime().format(DATE_FORMAT) : "-") + "</td>");
                // Prices here always use five decimals, unlike the per-symbol precision of the
                // table cells.
                pw.println("                <td>" + (openPrice != null ? String.format("%.5f", openPrice) : "-") + "</td>");
                pw.println("                <td>" + (trade.getCloseTime() != null ? trade.getCloseTime().format(DATE_FORMAT) : "-") + "</td>");
                pw.println("                <td>" + (closePrice != null ? String.format("%.5f", closePrice) : "-") + "</td>");
                // Stops and targets that are missing, zero or negative print as a dash.
                pw.println("                <td>" + (sl != null && sl > 0 ? String.format("%.5f", sl) : "-") + "</td>");
                pw.println("                <td>" + (tp != null && tp > 0 ? String.format("%.5f", tp) : "-") + "</td>");
                pw.println("                <td class='" + profitClass + "'>$" +
                        String.format("%.2f", profit != null ? profit : 0) + "</td>");
                pw.println("            </tr>");
            }

            pw.println("        </tbody>");
            pw.println("    </table>");

            pw.println("    <div class='footer'>");
            pw.println("        <p>Acme Terminal - Account History Report</p>");
            pw.println("    </div>");

            pw.println("</body>");
            pw.println("</html>");

            System.out.println("✅ HTML report generated: " + file.getAbsolutePath());
        }
    }

    /**
     * Export history to CSV/Excel format
     */
    @FXML
    private void exportToCSV() {
        // Same flow as the HTML export: check for rows, pick a file, write it, then offer to open
        // it.
        if (filteredClosedTrades == null || filteredClosedTrades.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Data", "No trades to export.");
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export History to CSV");
        fileChooser.setInitialFileName("AccountHistory_" +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv");
        // Both filters lead to generateCSVReport, so the file content is the same comma-separated
        // text either way.
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv"),
                new FileChooser.ExtensionFilter("Excel Files", "*.xls")
        );

        File file = fileChooser.showSaveDialog(
                accountHistoryTable != null && accountHistoryTable.getScene() != null ?
                        accountHistoryTable.getScene().getWindow() : null
        );

        if (file != null) {
            try {
                generateCSVReport(file);
                showAlert(Alert.AlertType.INFORMATION, "Export Successful",
                        "History exported to:\n" + file.getAbsolutePath());

                Alert openAlert = new Alert(Alert.AlertType.CONFIRMATION);
                openAlert.setTitle("Open File");
                openAlert.setHeaderText(null);
                openAlert.setContentText("Do you want to open the CSV file?");

                Optional<ButtonType> result = openAlert.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(file);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "Export Failed",
                        "Failed to export history: " + e.getMessage());
            }
        }
    }

    /**
     * Generate CSV report
     */
    private void generateCSVReport(File file) throws IOException {
        try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
            // Twelve header fields. Each row below prints the same twelve fields in the same
            // order.
            pw.println("Ticket,Symbol,Type,Volume,Open Time,Open Price,Close Time,Close Price,S/L,T/P,Profit,Comment");

            for (Trade trade : filteredClosedTrades) {
                Double volume = trade.getVolume();
                Double openPrice = trade.getOpenPrice();
                Double closePrice = trade.getClosePrice();
                Double profit = trade.getProfit();
                Double sl = trade.getSl();
                Double tp = trade.getTp();

                // Ticket, symbol and type are written unquoted, and a null value appears as the
                // text null.
                pw.print(trade.getTicket() + ",");
                pw.print(trade.getSymbol() + ",");
                pw.print(trade.getType() + ",");
                // Locale.US keeps the decimal point a period, so formatted numbers do not contain
                // commas that would split fields.
                pw.print(String.format(Locale.US, "%.2f", volume != null ? volume : 0) + ",");
                // Missing times, prices, stops and targets leave an empty field, so the column
                // count stays the same.
                pw.print((trade.getOpenTime() != null ? trade.getOpenTime().format(DATE_FORMAT) : "") + ",");
                pw.print((openPrice != null ? String.format(Locale.US, "%.5f", openPrice) : "") + ",");
                pw.print((trade.getCloseTime() != null ? trade.getCloseTime().format(DATE_FORMAT) : "") + ",");
                pw.print((closePrice != null ? String.format(Locale.US, "%.5f", closePrice) : "") + ",");
                pw.print((sl != null && sl > 0 ? String.format(Locale.US, "%.5f", sl) : "") + ",");
                pw.print((tp != null && tp > 0 ? String.format(Locale.US, "%.5f", tp) : "") + ",");
                pw.print(String.format(Locale.US, "%.2f", profit != null ? profit : 0) + ",");
                // Only the comment is quoted, with inner quotes doubled: a comment He said "hi" is
                // written as "He said ""hi""". println ends the row.
                pw.println("\"" + (trade.getComment() != null ? trade.getComment().replace("\"", "\"\"") : "") + "\"");
            }

            System.out.println("✅ CSV report generated: " + file.getAbsolutePath());
        }
    }

    /**
     * Filter the displayed history with a predicate - central local filter method.
     */
    private void filterHistoryByPredicate(Predicate<Trade> predicate, String filterName) {
        // Create the filtered view lazily if it does not exist yet
        if (filteredClosedTrades == null) {
            // With no master list there is nothing to filter. The call then does nothing, not even
            // a summary update.
            if (masterClosedTradesList == null) {
                // No data yet - ignore silently
                return;
            }
            filteredClosedTrades = new FilteredList<>(masterClosedTradesList, p -> true);
            if (accountHistoryTable != null) {
                accountHistoryTable.setItems(filteredClosedTrades);
            }
        }
        System.out.println("🔍 Filtering history: " + filterName);
        // setPredicate replaces the previous predicate, so filters do not combine: choosing Trades
        // Only after Today shows trades from every date.
        filteredClosedTrades.setPredicate(predicate);
        System.out.println("   Result: " + filteredClosedTrades.size() + " items");
        // The summary follows the new subset only when no server summary is cached; otherwise the
        // cached server values are shown again.
        updateSummaryBar();
    }

    /**
     * Filter history by date range.
     *
     * If range = TODAY -> filters the local list and recalculates the summary client-side.
     * Otherwise -> requests server history via TradingIntegrationManager.
     */
    private void filterHistoryByDateRange(LocalDate fromDate, LocalDate toDate, String filterName) {
        // A null end is ignored silently, and the view stays unchanged.
        if (fromDate == null || toDate == null) return;

        LocalDateTime from = fromDate.atStartOfDay();
        // LocalTime.MAX makes the end inclusive up to the last nanosecond of toDate, so a single
        // day runs from midnight to 23:59:59.999999999.
        LocalDateTime to = toDate.atTime(LocalTime.MAX);

        LocalDate today = LocalDate.now();
        // The two dates are compared exactly with the current date. Today, This Week on a Monday
        // and This Month on the first day take the local branch; any range touching another day
        // goes to the server.
        boolean isToday = fromDate.equals(today) && toDate.equals(today);

        if (isToday) {
            // TODAY mode -> local filter
            cachedServerSummary = null;  // Summary recalculated from the local list
            filterHistoryByDateTimeRange(from, to, filterName);
        } else {
            // Historical range -> request server
            requestHistoryFromServer(from, to, filterName);
        }
    }

    /**
     * Filter the local list by a date time range, using close time (or open time if not closed).
     */
    private void filterHistoryByDateTimeRange(LocalDateTime fromDateTime,
                                              LocalDateTime toDateTime, String filterName) {
        filterHistoryByPredicate(trade -> {
            // A trade without a close time is placed by its open time. A trade with neither time
            // is excluded from every date range.
            LocalDateTime closeTime = trade.getCloseTime();
            if (closeTime == null) {
                closeTime = trade.getOpenTime();
            }

            // Both bounds are inclusive because the checks are negated isBefore and isAfter.
            return closeTime != null &&
                    !closeTime.isBefore(fromDateTime) &&
                    !closeTime.isAfter(toDateTime);
        }, filterName);
    }

    /**
     * Request historical trades from the server for a date range.
     *
     * Builds ISO datetime params and delegates to TradingIntegrationManager.requestHistoryRange.
     * The response is routed to applyServerHistoryResponse() via callback.
     */
    private void requestHistoryFromServer(LocalDateTime from, LocalDateTime to, String filterName) {
        // Each failed precondition here only logs and returns. The table, filter and summary stay
        // as they were, and the user sees no message.
        if (mainBottomTabsController == null) {
            System.err.println("⚠️ V49.5: mainBottomTabsController is null — cannot request history");
            return;
        }

        // Account number from the state of the application
        String accountNumber = null;
        // Throwable is caught so that any failure in the account lookup is handled like a missing
        // account.
        try {
            accountNumber = mainBottomTabsController.getCurrentAccountNumber();
        } catch (Throwable ignored) {}

        if (accountNumber == null || accountNumber.isEmpty()) {
            System.err.println("⚠️ V49.5: No current account — cannot request history");
            return;
        }

        TradingIntegrationManager mgr = TradingIntegrationManager.getInstance();
        // A missing manager instance or a closed connection also ends the request before anything
        // is sent.
        if (mgr == null || !mgr.isConnected()) {
            System.err.println("⚠️ V49.5: Integration not connected — cannot request history");
            return;
        }

        // ISO_LOCAL_DATE_TIME format for the server
        String fromIso = from.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        // The start of a day formats with T00:00:00, and the end built from LocalTime.MAX formats
        // with T23:59:59.999999999.
        String toIso = to.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

        System.out.println("📡 V49.5: Requesting history from server — "
                + filterName + " | " + fromIso + " → " + toIso);

        // from and to are captured for the callback, which keeps the view on that range.
        mgr.requestHistoryRange(accountNumber, fromIso, toIso, data -> applyServerHistoryResponse(data, filterName, from, to));
    }

    /**
     * Process server history response.
     *
     * Expected `data` format:
     * {@code {historySummary: {...}, closedTrades: [{...},...]}}
     *
     * Caches the summary labels and repopulates the master list with closed trades.
     * The TableView updates automatically.
     */
    @SuppressWarnings("unchecked")
    private void applyServerHistoryResponse(java.util.Map<String, Object> data,
                                             String filterName, LocalDateTime from, LocalDateTime to) {
        // A null response changes nothing, including any cached summary from an earlier range.
        if (data == null) {
            return;
        }

        // A list must already be bound by setData; otherwise the response is dropped.
        if (masterClosedTradesList == null || accountHistoryTable == null) {
            return;
        }

        try {
            // 1. Cache the summary labels (server is authoritative)
            Object summaryObj = data.get("historySummary");
            if (summaryObj instanceof java.util.Map) {
                // Once this is non-null, updateSummaryBar shows these server values and skips its
                // own totals, even after later local filters; only the TODAY path in
                // filterHistoryByDateRange, the custom period dialog or a response without a
                // summary map resets it to null.
                cachedServerSummary = (java.util.Map<String, Object>) summaryObj;
            } else {
                // A response without a summary map clears the cache, so the labels fall back to
                // local totals.
                cachedServerSummary = null;
            }

            // 2. Rebuild the master list from closedTrades array
            Object tradesObj = data.get("closedTrades");
            // Rows that are not maps, or that fail conversion, are skipped, so the other rows
            // still load. A missing or non-list closedTrades leaves the table empty.
            java.util.List<Trade> rebuilt = new java.util.ArrayList<>();
            if (tradesObj instanceof java.util.List) {
                java.util.List<?> rows = (java.util.List<?>) tradesObj;
                for (Object row : rows) {
                    if (!(row instanceof java.util.Map)) continue;
                    java.util.Map<String, Object> m = (java.util.Map<String, Object>) row;
                    Trade t = tradeFromServerRow(m);
                    if (t != null) rebuilt.add(t);
                }
            }

            System.out.println("✅ V49.5: Server returned " + rebuilt.size() + " closed trades for " + filterName);

            // 3. Replace the master list content (preserve reference so FilteredList still works)
            masterClosedTradesList.setAll(rebuilt);

            // 4. Keep the requested range on the view: the account snapshots refill the master list
            // with every closed trade. This replaces any earlier local date or type predicate, so a
            // leftover "Today" filter does not hide the returned history.
            filterHistoryByDateTimeRange(from, to, filterName);

            // 5. Force refresh UI
            accountHistoryTable.refresh();

            // 6. Apply cached summary labels
            if (cachedServerSummary != null) {
                // The list listener and the range filter above also call updateSummaryBar. Every
                // one of these calls reads the same cached map, so whichever runs last shows the
                // same values.
                applyServerHistorySummary(cachedServerSummary);
            } else {
                // No server summary -> fallback to client calculation
                updateSummaryBar();
            }

        } catch (Exception e) {
            // A failure is only logged. Steps already done, such as the new summary cache or the
            // replaced list contents, stay in place.
            System.err.println("❌ V49.5: Failed to apply server history response: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Build a Trade object from a server-side trade row map.
     * Best-effort: missing fields are left at defaults.
     */
    private Trade tradeFromServerRow(java.util.Map<String, Object> m) {
        try {
            Trade t = new Trade();

            Object v;
            // Ticket, symbol and type accept any non-null value through its text. Numeric fields
            // are set only when the value is a Number, so a price sent as a string is skipped,
            // unlike the summary values read by doubleOr.
            v = m.get("ticket");         if (v != null) t.setTicket(String.valueOf(v));
            v = m.get("symbol");         if (v != null) t.setSymbol(v.toString());
            v = m.get("type");           if (v != null) t.setType(v.toString());
            v = m.get("volume");         if (v instanceof Number) t.setVolume(((Number) v).doubleValue());
            v = m.get("openPrice");      if (v instanceof Number) t.setOpenPrice(((Number) v).doubleValue());
            v = m.get("closePrice");     if (v instanceof Number) t.setClosePrice(((Number) v).doubleValue());
            v = m.get("sl");             if (v instanceof Number) t.setSl(((Number) v).doubleValue());
            v = m.get("tp");             if (v instanceof Number) t.setTp(((Number) v).doubleValue());
            v = m.get("profit");         if (v instanceof Number) t.setProfit(((Number) v).doubleValue());
            // Each of these setter calls is wrapped separately, so a failure leaves only that
            // field at its default without discarding the row.
            v = m.get("swap");           if (v instanceof Number) { try { t.setSwap(((Number) v).doubleValue()); } catch (Throwable ignored) {} }
            v = m.get("tax");            if (v instanceof Number) { try { t.setTax(((Number) v).doubleValue()); } catch (Throwable ignored) {} }
            v = m.get("commission");     if (v instanceof Number) { try { t.setCommission(((Number) v).doubleValue()); } catch (Throwable ignored) {} }

            // openTime / closeTime (ISO string)
            v = m.get("openTime");
            if (v != null) {
                // Only ISO local date-time text parses. Other forms, such as a zone suffix or an
                // epoch number, leave the time unset. A row with neither time then fails the range
                // filter that follows the reload, and is hidden.
                try { t.setOpenTime(java.time.LocalDateTime.parse(v.toString())); } catch (Throwable ignored) {}
            }
            v = m.get("closeTime");
            if (v != null) {
                try { t.setCloseTime(java.time.LocalDateTime.parse(v.toString())); } catch (Throwable ignored) {}
            }

            v = m.get("comment");
            if (v != null) t.setComment(v.toString());

            return t;
        } catch (Exception e) {
            // Returning null makes the caller skip this row.
            System.err.println("⚠️ V49.5: Bad trade row from server: " + e.getMessage());
            return null;
        }
    }

    /**
     * Apply the server-calculated summary labels.
     * Bypasses client-side calculation.
     */
    private void applyServerHistorySummary(java.util.Map<String, Object> s) {
        if (s == null) return;

        // doubleOr accepts numbers or numeric strings, and absent keys read as zero.
        double profit     = doubleOr(s.get("profit"), 0.0);
        double swap       = doubleOr(s.get("swap"), 0.0);
        double tax        = doubleOr(s.get("tax"), 0.0);
        double deposit    = doubleOr(s.get("deposit"), 0.0);
        double withdrawal = doubleOr(s.get("withdrawal"), 0.0);
        double credit     = 0.0;
        // A single credit key takes priority. Otherwise credit is creditIn minus creditOut, e.g.
        // 500 in and 200 out show 300.00. With none of the three keys it stays 0.
        if (s.containsKey("credit"))     credit = doubleOr(s.get("credit"), 0.0);
        else if (s.containsKey("creditIn") || s.containsKey("creditOut")) {
            credit = doubleOr(s.get("creditIn"), 0.0) - doubleOr(s.get("creditOut"), 0.0);
        }
        double balance    = doubleOr(s.get("balance"), 0.0);

        // credit is reassigned above, so an effectively final copy is needed for the lambda to
        // capture it.
        final double finalCredit = credit;

        // Values are extracted on the calling thread, and the labels are written later on the FX
        // thread.
        Platform.runLater(() -> {
            if (summaryProfitLabel != null) {
                summaryProfitLabel.setText(String.format("%.2f", profit));
                // Same profit coloring as the local summary, including neutral gray for exactly
                // zero.
                if (profit > 0)       summaryProfitLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-size: 12px; -fx-font-weight: bold;");
                else if (profit < 0)  summaryProfitLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px; -fx-font-weight: bold;");
                else                  summaryProfitLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
            }
            if (summaryCreditLabel != null)     summaryCreditLabel.setText(String.format("%.2f", finalCredit));
            if (summaryDepositLabel != null)    summaryDepositLabel.setText(String.format("%.2f", deposit));
            if (summaryWithdrawalLabel != null) summaryWithdrawalLabel.setText(String.format("%.2f", withdrawal));
            if (summarySwapLabel != null) {
                summarySwapLabel.setText(String.format("%.2f", swap));
                // Only negative swap and tax turn red; zero and positive values share the neutral
                // gray, unlike the table's green for positive swap.
                summarySwapLabel.setStyle(swap < 0 ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;"
                                                   : "-fx-text-fill: #333333; -fx-font-size: 12px;");
            }
            if (summaryTaxLabel != null) {
                summaryTaxLabel.setText(String.format("%.2f", tax));
                summaryTaxLabel.setStyle(tax < 0 ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;"
                                                  : "-fx-text-fill: #333333; -fx-font-size: 12px;");
            }
            if (summaryBalanceLabel != null) {
                // The server balance always gets the neutral bold style, whatever its sign.
                summaryBalanceLabel.setText(String.format("%.2f", balance));
                summaryBalanceLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
            }
        });
    }

    /** Safe double extraction from generic Map values. */
    private double doubleOr(Object o, double fallback) {
        // Examples: Integer 3 gives 3.0, the string 12.5 gives 12.5, and a non-numeric string
        // gives the fallback.
        if (o == null) return fallback;
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(o.toString()); } catch (Exception e) { return fallback; }
    }

    /**
     * Public helper — is the user currently viewing a server-provided historical range?
     */
    public boolean isOnServerHistoryView() {
        // True whenever the summary bar shows server values rather than local totals. It says
        // nothing about which rows the table currently shows.
        return cachedServerSummary != null;
    }

    /**
     * Get appropriate decimal places for a symbol
     */
    private int getDecimalsForSymbol(String symbol) {
        // Checks run in order on substrings, and the first hit wins. USDJPY gives 3 and XAUUSD
        // gives 2; a symbol containing both JPY and XAU gives 3, because JPY is tested first. Null
        // or unmatched symbols get 5.
        if (symbol == null) return 5;
        String upperSymbol = symbol.toUpperCase();
        if (upperSymbol.contains("JPY")) return 3;
        if (upperSymbol.contains("XAU") || upperSymbol.contains("GOLD") || upperSymbol.contains("XAG")) return 2;
        if (upperSymbol.contains("BTC") || upperSymbol.contains("ETH")) return 2;
        if (upperSymbol.contains("US30") || upperSymbol.contains("US500") || upperSymbol.contains("US100")) return 2;
        return 5;
    }

    /**
     * Show alert with owner
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        // showAndWait blocks until the alert is dismissed. It must run on the FX thread, which
        // holds for the menu and button handlers that call it here.
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);

        if (accountHistoryTable != null && accountHistoryTable.getScene() != null) {
            alert.initOwner(accountHistoryTable.getScene().getWindow());
        }

        alert.showAndWait();
    }

    /**
     * Refresh table
     */
    public void refreshTable() {
        // Entry point for outside callers. The work is deferred to the FX thread and skipped
        // entirely while the table is not injected.
        Platform.runLater(() -> {
            if (accountHistoryTable != null) {
                accountHistoryTable.refresh();
                updateSummaryBar();
                System.out.println("🔄 History table refreshed. Items: " +
                        (filteredClosedTrades != null ? filteredClosedTrades.size() : 0));
            }
        });
    }

    /**
     * Update the summary bar labels.
     *
     * If a server summary is cached, it is displayed as-is.
     * Otherwise Credit and Balance come from the account info, while Profit, Swap, Tax,
     * Deposit and Withdrawal are calculated from the displayed history trades.
     */
    private void updateSummaryBar() {
        // Everything is skipped when the profit label is absent, even if the other labels exist.
        if (summaryProfitLabel == null) {
            return;
        }

        // Server cached labels active -> display them (bypasses local recalculation)
        if (cachedServerSummary != null) {
            // While a server summary is cached, local filters and list changes do not change the
            // labels.
            applyServerHistorySummary(cachedServerSummary);
            return;
        }

        // Client calculation below
        double totalProfit = 0;
        double totalDeposit = 0;
        double totalWithdrawal = 0;
        double totalSwap = 0;
        double totalTax = 0;
        double credit = 0;
        double balance = 0;

        // Credit and Balance from Account info
        if (mainBottomTabsController != null) {
            // Balance and credit reflect the account at this moment, not the filtered period. If a
            // getter throws, the value not yet read stays 0; a balance read before a failing
            // credit lookup is kept.
            try {
                balance = mainBottomTabsController.getCurrentBalance();
                credit = mainBottomTabsController.getCurrentCredit();
            } catch (Exception e) {
                // Silently handle if not available
            }
        }

        // Calculate Profit, Swap, Tax from displayed history trades
        if (filteredClosedTrades != null) {
            for (Trade trade : filteredClosedTrades) {
                Double profit = trade.getProfit();
                if (profit != null) {
                    totalProfit += profit;
                }

                // Swap from Trade object
                try {
                    // An exception from the swap or tax getter is swallowed for that trade only,
                    // so one bad row drops just its own amount.
                    Double swap = trade.getSwap();
                    if (swap != null) {
                        totalSwap += swap;
                    }
                } catch (Exception e) {
                    // Swap not available for this trade
                }

                // Tax from Trade object
                try {
                    Double tax = trade.getTax();
                    if (tax != null) {
                        totalTax += tax;
                    }
                } catch (Exception e) {
                    // Tax not available for this trade
                }

                // Deposits/withdrawals detected by comment or type
                String comment = trade.getComment();
                String type = trade.getType();

                if (comment != null) {
                    String lowerComment = comment.toLowerCase();

                    // A row counts as a deposit when its comment contains deposit, or its type
                    // equals balance, and its profit is positive. The type test is reached only
                    // with a non-null comment. These rows were already added to total profit
                    // above, e.g. a deposit of 1000 raises both totals by 1000.
                    if (lowerComment.contains("deposit") ||
                            "balance".equalsIgnoreCase(type)) {
                        if (profit != null && profit > 0) {
                            totalDeposit += profit;
                        }
                    } else if (lowerComment.contains("withdraw")) {
                        if (profit != null) {
                            // Math.abs makes withdrawals positive whatever their sign, e.g. a
                            // profit of -250 adds 250.
                            totalWithdrawal += Math.abs(profit);
                        }
                    }
                }
            }
        }

        // Final variables for lambda
        final double finalTotalProfit = totalProfit;
        // The lambda below can only capture effectively final locals, so the accumulators are
        // copied here.
        final double finalCredit = credit;
        final double finalTotalDeposit = totalDeposit;
        final double finalTotalWithdrawal = totalWithdrawal;
        final double finalTotalSwap = totalSwap;
        final double finalTotalTax = totalTax;
        final double finalBalance = balance;

        // Totals are computed on the calling thread, and only the label writes are posted to the
        // FX thread.
        Platform.runLater(() -> {
            if (summaryProfitLabel != null) {
                summaryProfitLabel.setText(String.format("%.2f", finalTotalProfit));
                if (finalTotalProfit > 0) {
                    summaryProfitLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-size: 12px; -fx-font-weight: bold;");
                } else if (finalTotalProfit < 0) {
                    summaryProfitLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px; -fx-font-weight: bold;");
                } else {
                    summaryProfitLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
                }
            }

            // Credit from Account info
            if (summaryCreditLabel != null) {
                summaryCreditLabel.setText(String.format("%.2f", finalCredit));
            }

            // Deposit calculated from trade history
            if (summaryDepositLabel != null) {
                summaryDepositLabel.setText(String.format("%.2f", finalTotalDeposit));
            }

            // Withdrawal calculated from trade history
            if (summaryWithdrawalLabel != null) {
                summaryWithdrawalLabel.setText(String.format("%.2f", finalTotalWithdrawal));
            }

            // Swap total from Trade objects
            if (summarySwapLabel != null) {
                summarySwapLabel.setText(String.format("%.2f", finalTotalSwap));
                if (finalTotalSwap < 0) {
                    summarySwapLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px;");
                } else {
                    summarySwapLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px;");
                }
            }

            // Taxes total from Trade objects
            if (summaryTaxLabel != null) {
                summaryTaxLabel.setText(String.format("%.2f", finalTotalTax));
                if (finalTotalTax < 0) {
                    summaryTaxLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px;");
                } else {
                    summaryTaxLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px;");
                }
            }

            // Balance from Account info
            if (summaryBalanceLabel != null) {
                summaryBalanceLabel.setText(String.format("%.2f", finalBalance));
                // The style changes only for a positive balance; zero or negative keeps whatever
                // style the label had before.
                if (finalBalance > 0) {
                    summaryBalanceLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
                }
            }
        });
    }

    /**
     * Set the summary bar labels from externally provided values.
     */
    public void setSummaryValues(double profit, double credit, double deposit, double withdrawal, double balance) {
        // Writes only profit, credit, deposit, withdrawal and balance, leaving swap and tax as
        // they were. cachedServerSummary is not touched, so the next updateSummaryBar call
        // overwrites these values with server or local totals.
        Platform.runLater(() -> {
            if (summaryProfitLabel != null) {
                summaryProfitLabel.setText(String.format("%.2f", profit));
                if (profit > 0) {
                    summaryProfitLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-size: 12px; -fx-font-weight: bold;");
                } else if (profit < 0) {
                    summaryProfitLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px; -fx-font-weight: bold;");
                } else {
                    summaryProfitLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
                }
            }

            if (summaryCreditLabel != null) {
                // Credit, deposit and withdrawal get plain text with no style change.
                summaryCreditLabel.setText(String.format("%.2f", credit));
            }

            if (summaryDepositLabel != null) {
                summaryDepositLabel.setText(String.format("%.2f", deposit));
            }

            if (summaryWithdrawalLabel != null) {
                summaryWithdrawalLabel.setText(String.format("%.2f", withdrawal));
            }

            if (summaryBalanceLabel != null) {
                // Balance text changes here, but its style does not.
                summaryBalanceLabel.setText(String.format("%.2f", balance));
            }
        });
    }
}
