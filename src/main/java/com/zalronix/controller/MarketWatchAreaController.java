/*
 * Keeps a JavaFX table of symbols in step with prices that may arrive on any thread and with the
 * server's symbol list. Prices go into a concurrent map of four-value arrays, each guarded by
 * locking on the array itself, while every change to rows and tableItems is routed through runOnFx
 * onto the FX application thread. A symbol gets a row the first time it is seen, from a price or
 * from the server list, unless the shown list was restored from saved state. Hiding, Show All and
 * the column toggles write the state back. initialize must run before anything else: it sets the
 * static instance, binds the columns, restores the state and subscribes to SymbolDataService.
 */
package com.zalronix.controller;

import com.zalronix.chart.integration.SymbolDataService;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import com.zalronix.service.JournalService;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Market Watch: the symbols the server offers with their moving bid/ask. Prices arrive through
 * updatePriceFromIntegration (server feed, MT5 bridge); other parts read them back through
 * getPricesForSymbol or listen with a PriceUpdateListener. The shown symbols and columns are kept
 * across restarts by MarketWatchStateManager.
 */
public class MarketWatchAreaController {

    /** Told of every live price that reaches the Market Watch. */
    public interface PriceUpdateListener {
        /**
         * Runs synchronously on the thread that delivered the price, with timestamp taken from
         * System.currentTimeMillis() on arrival; an exception thrown here is caught and logged,
         * and the remaining listeners still run.
         */
        void onPriceUpdate(String symbol, double bid, double ask, long timestamp);
    }

    /**
     * Formats the local clock time at which a row was last refreshed, not the time carried by the
     * price.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Null until initialize runs; each new load of the view replaces it.
     */
    private static MarketWatchAreaController instance;

    @FXML private TableView<MarketSymbol> marketWatchTable;
    @FXML private TableColumn<MarketSymbol, String> symbolColumn;
    @FXML private TableColumn<MarketSymbol, String> bidColumn;
    @FXML private TableColumn<MarketSymbol, String> askColumn;
    /**
     * The spread, high and low columns are bound to extraCells, not to MarketSymbol properties.
     */
    @FXML private TableColumn<MarketSymbol, String> spreadColumn;
    @FXML private TableColumn<MarketSymbol, String> highColumn;
    @FXML private TableColumn<MarketSymbol, String> lowColumn;
    @FXML private TableColumn<MarketSymbol, String> timeColumn;

    /** symbol -> {bid, ask, high, low}; read from any thread. */
    private final Map<String, double[]> prices = new ConcurrentHashMap<>();
    /** Symbols that had a live price (historical prices don't overwrite them). */
    private final Set<String> liveSymbols = ConcurrentHashMap.newKeySet();
    /** Every symbol known from the server list or from prices, in first-seen order. */
    private final Set<String> knownSymbols = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
    /** The rows shown, by symbol. */
    private final Map<String, MarketSymbol> rows = new LinkedHashMap<>();
    /** Spread, high and low cells of each row. */
    private final Map<String, StringProperty[]> extraCells = new ConcurrentHashMap<>();
    /**
     * Backing list of the table; rows holds the same MarketSymbol objects, so showSymbol and
     * hideSymbol change both, on the FX thread.
     */
    private final ObservableList<MarketSymbol> tableItems = FXCollections.observableArrayList();
    /**
     * A copy-on-write list lets the feed thread iterate in updatePriceFromIntegration while other
     * threads add or remove listeners, without ConcurrentModificationException.
     */
    private final List<PriceUpdateListener> listeners = new CopyOnWriteArrayList<>();

    /** True when the shown list came from the saved state: new symbols then stay hidden until "Show All". */
    private boolean restoredFromState;
    /**
     * Only carried through: taken from the saved state and written back by saveState.
     */
    private String lastFolder = "Major Forex";

    /**
     * Returns null until the Market Watch view has been loaded.
     */
    public static MarketWatchAreaController getInstance() {
        return instance;
    }

    @FXML
    public void initialize() {
        instance = this;

        symbolColumn.setCellValueFactory(c -> c.getValue().symbolProperty());
        bidColumn.setCellValueFactory(c -> c.getValue().bidProperty());
        askColumn.setCellValueFactory(c -> c.getValue().askProperty());
        timeColumn.setCellValueFactory(c -> c.getValue().timeProperty());
        // The three extra columns share one StringProperty[] per symbol: index 0 is spread, 1 is
        // high and 2 is low, the same indices refreshRow writes.
        spreadColumn.setCellValueFactory(c -> extraCell(c.getValue(), 0));
        highColumn.setCellValueFactory(c -> extraCell(c.getValue(), 1));
        lowColumn.setCellValueFactory(c -> extraCell(c.getValue(), 2));
        marketWatchTable.setItems(tableItems);

        // Must come before setupContextMenu, which sets each check item from the current column
        // visibility; in the other order the checks would show the defaults, not the restored
        // choices.
        restoreState();
        setupContextMenu();

        marketWatchTable.setRowFactory(tv -> {
            TableRow<MarketSymbol> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // A primary-button double-click opens the order dialog for that row; isEmpty skips
                // the blank filler rows below the last symbol.
                if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !row.isEmpty()) {
                    MainController mc = MainController.getInstance();
                    if (mc != null) {
                        mc.openNewOrderDialogWithSymbol(row.getItem().symbolProperty().get());
                    }
                }
            });
            return row;
        });

        // The server's symbol list (SYMBOLS_DATA_RESPONSE) and its hide/show changes
        SymbolDataService symbolData = SymbolDataService.getInstance();
        symbolData.addDataLoadedListener(this::onSymbolsLoaded);
        // Maps the server's hidden flag onto the table; hideSymbol also saves the state,
        // showSymbol does not.
        symbolData.addVisibilityListener(symbol -> {
            if (symbolData.isSymbolHidden(symbol)) {
                hideSymbol(symbol);
            } else {
                showSymbol(symbol);
            }
        });
        // The list may have loaded before this listener was added, so it is applied now; a second
        // delivery adds nothing because onSymbolsLoaded only shows symbols not yet in
        // knownSymbols.
        if (symbolData.isDataLoaded()) {
            onSymbolsLoaded(symbolData.getAllFolders());
        }
    }

    // ==================== PRICES ====================

    /**
     * A live price from the server feed or a bridge. The last argument is the change or spread
     * the sender has at hand; the Market Watch works the spread out from bid and ask itself.
     */
    public void updatePriceFromIntegration(String symbol, double bid, double ask, double change) {
        // Drops prices with no symbol or with a bid or ask of zero or below, before any listener
        // is told.
        if (symbol == null || symbol.isEmpty() || bid <= 0 || ask <= 0) {
            return;
        }
        // Marked live before storing, so from now on updatePriceFromHistoricalData ignores this
        // symbol and a chart's old close can't replace the live price.
        liveSymbols.add(symbol);
        // With high and low null, the bid stretches the range: stored {1.1000, 1.1002, 1.1010,
        // 1.0990} and a bid of 1.1015 give high 1.1015 and keep low 1.0990.
        storePrice(symbol, bid, ask, null, null);
        long timestamp = System.currentTimeMillis();
        // Listeners run in the order they were added, on the caller's thread and after the price
        // is stored, so getPricesForSymbol inside a listener already returns the new bid and ask.
        for (PriceUpdateListener listener : listeners) {
            try {
                listener.onPriceUpdate(symbol, bid, ask, timestamp);
            } catch (Exception e) {
                System.err.println("⚠️ Price listener failed for " + symbol + ": " + e.getMessage());
            }
        }
    }

    /**
     * The last close of a chart's history: fills the row of a symbol that has no live price yet,
     * without telling the listeners (it isn't a tick).
     */
    public void updatePriceFromHistoricalData(String symbol, double bid, double ask, Double high, Double low) {
        // Only fills symbols with no live price; a given high and low widen the stored range
        // through storePrice.
        if (symbol == null || symbol.isEmpty() || liveSymbols.contains(symbol)) {
            return;
        }
        storePrice(symbol, bid, ask, high, low);
    }

    /** [bid, ask] of the symbol, or null when no price has arrived for it. */
    public double[] getPricesForSymbol(String symbol) {
        // The null check keeps the call away from ConcurrentHashMap.get(null), which throws
        // NullPointerException.
        double[] p = symbol != null ? prices.get(symbol) : null;
        if (p == null) {
            return null;
        }
        // Copies under the same lock storePrice writes with, so bid and ask always come from one
        // update.
        synchronized (p) {
            return new double[]{p[0], p[1]};
        }
    }

    /** The symbols shown in the Market Watch. */
    public String[] getAvailableSymbols() {
        // The lock matches the writers in showSymbol and hideSymbol, so other threads get a
        // consistent snapshot in the order the rows were added.
        synchronized (rows) {
            return rows.keySet().toArray(new String[0]);
        }
    }

    /** Digits from the server's symbol settings, else judged from the price level. */
    public int getDigitsForSymbol(String symbol) {
        SymbolInfo info = SymbolDataService.getInstance().getSymbol(symbol);
        // A digits value of 0 or less counts as unset.
        if (info != null && info.getDigits() > 0) {
            return info.getDigits();
        }
        // Fallback from the stored bid: 1950.5 gives 2, 151.2 gives 3 and 1.0850 gives 5; with no
        // price the level is 0, which gives 5.
        double[] p = prices.get(symbol);
        double price = p != null ? p[0] : 0;
        if (price >= 1000) return 2;
        if (price >= 10) return 3;
        return 5;
    }

    public void addPriceUpdateListener(PriceUpdateListener listener) {
        // Equal listeners are added once; null is ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePriceUpdateListener(PriceUpdateListener listener) {
        listeners.remove(listener);
    }

    private void storePrice(String symbol, double bid, double ask, Double high, Double low) {
        // The first price seeds high and low with the bid, so the range starts at zero width and
        // later updates widen it.
        double[] p = prices.computeIfAbsent(symbol, s -> new double[]{bid, ask, bid, bid});
        synchronized (p) {
            p[0] = bid;
            p[1] = ask;
            p[2] = Math.max(p[2], high != null ? high : bid);
            p[3] = Math.min(p[3], low != null ? low : bid);
        }
        // Captured before switching threads, so only the first store of a symbol can create a row;
        // a hidden symbol stays known, so its next price doesn't show it again.
        boolean isNew = knownSymbols.add(symbol);
        runOnFx(() -> {
            // After a restore the shown list stays as saved, and new symbols wait for Show All.
            if (isNew && !restoredFromState) {
                showSymbol(symbol);
            }
            // Runs for every price; refreshRow returns at once when the symbol has no row.
            refreshRow(symbol);
        });
    }

    private void refreshRow(String symbol) {
        // Read without the rows lock because refreshRow only runs on the FX thread, where every
        // change to rows happens.
        MarketSymbol row = rows.get(symbol);
        double[] p = prices.get(symbol);
        if (row == null || p == null) {
            return;
        }
        // Clones under the lock so the four values are consistent, then formats outside it.
        synchronized (p) {
            p = p.clone();
        }
        int digits = getDigitsForSymbol(symbol);
        String format = "%." + digits + "f";
        row.bidProperty().set(String.format(Locale.US, format, p[0]));
        row.askProperty().set(String.format(Locale.US, format, p[1]));
        row.timeProperty().set(LocalTime.now().format(TIME_FORMAT));
        StringProperty[] extra = extraCells.get(symbol);
        // Spread in points is (ask − bid) × 10^digits, rounded, so 1.10020 − 1.10005 with 5 digits
        // gives 15.
        extra[0].set(String.valueOf(Math.round((p[1] - p[0]) * Math.pow(10, digits))));
        extra[1].set(String.format(Locale.US, format, p[2]));
        extra[2].set(String.format(Locale.US, format, p[3]));
    }

    private StringProperty extraCell(MarketSymbol row, int index) {
        // computeIfAbsent hands the cell factory the same array that refreshRow later writes, even
        // when a cell is built first.
        return extraCells.computeIfAbsent(row.symbolProperty().get(), s -> newExtraCells())[index];
    }

    private static StringProperty[] newExtraCells() {
        return new StringProperty[]{new SimpleStringProperty(""), new SimpleStringProperty(""), new SimpleStringProperty("")};
    }

    // ==================== SHOWN SYMBOLS ====================

    private void onSymbolsLoaded(List<FolderInfo> folders) {
        SymbolDataService symbolData = SymbolDataService.getInstance();
        for (FolderInfo folder : folders) {
            for (SymbolInfo info : folder.getVisibleSymbols()) {
                // Only the visible symbols of each folder count, and only ones not yet known;
                // after a restore they are recorded for Show All but get no row, and server-hidden
                // ones get none either.
                if (knownSymbols.add(info.getSymbol()) && !restoredFromState && !symbolData.isSymbolHidden(info.getSymbol())) {
                    showSymbol(info.getSymbol());
                }
            }
        }
        // Logs the service's total count, not the number shown here.
        JournalService.getInstance().logInfo("MARKETWATCH", "Symbols received: " + symbolData.getSymbolCount());
    }

    public void showSymbol(String symbol) {
        // Callable from any thread because the work runs on the FX thread; a symbol that already
        // has a row is left as it is.
        runOnFx(() -> {
            if (rows.containsKey(symbol)) {
                return;
            }
            // Recorded so Show All includes symbols that only ever arrived this way.
            knownSymbols.add(symbol);
            MarketSymbol row = new MarketSymbol(symbol, "", "", "");
            // putIfAbsent keeps an array that extraCell may already have made.
            extraCells.putIfAbsent(symbol, newExtraCells());
            synchronized (rows) {
                rows.put(symbol, row);
            }
            tableItems.add(row);
            // Fills the new row at once from any price already stored.
            refreshRow(symbol);
        });
    }

    public void hideSymbol(String symbol) {
        runOnFx(() -> {
            MarketSymbol row;
            synchronized (rows) {
                // Removes only the row: the price and the knownSymbols entry stay, so Show All
                // brings it back.
                row = rows.remove(symbol);
            }
            // The journal entry and the save happen only when a row was actually removed.
            if (row != null) {
                tableItems.remove(row);
                JournalService.getInstance().log(com.zalronix.model.JournalEvent.symbolRemoved(symbol));
                saveState();
            }
        });
    }

    private void showAllSymbols() {
        // Copying goes through the synchronized set's toArray, so the loop doesn't walk the live
        // set while other threads add to it.
        for (String symbol : new ArrayList<>(knownSymbols)) {
            showSymbol(symbol);
        }
        JournalService.getInstance().log(com.zalronix.model.JournalEvent.showAllSymbols());
        // From the menu this runs on the FX thread, where the showSymbol calls above have already
        // run, so the saved list includes the new rows.
        runOnFx(this::saveState);
    }

    private void setupContextMenu() {
        MenuItem newOrder = new MenuItem("New Order");
        newOrder.setOnAction(e -> {
            MarketSymbol sel = marketWatchTable.getSelectionModel().getSelectedItem();
            MainController mc = MainController.getInstance();
            if (mc != null) {
                // With no row selected, the dialog opens for EURUSD.
                mc.openNewOrderDialogWithSymbol(sel != null ? sel.symbolProperty().get() : "EURUSD");
            }
        });
        MenuItem chartWindow = new MenuItem("Chart Window");
        chartWindow.setOnAction(e -> {
            MarketSymbol sel = marketWatchTable.getSelectionModel().getSelectedItem();
            MainController mc = MainController.getInstance();
            // Chart Window and Specification do nothing without a selected row.
            if (sel != null && mc != null) {
                mc.openChartWindow(sel.symbolProperty().get());
            }
        });
        MenuItem specification = new MenuItem("Specification");
        specification.setOnAction(e -> {
            MarketSymbol sel = marketWatchTable.getSelectionModel().getSelectedItem();
            MainController mc = MainController.getInstance();
            if (sel != null && mc != null) {
                mc.openContractSpecification(sel.symbolProperty().get());
            }
        });
        MenuItem hide = new MenuItem("Hide");
        hide.setOnAction(e -> {
            MarketSymbol sel = marketWatchTable.getSelectionModel().getSelectedItem();
            if (sel != null) {
                hideSymbol(sel.symbolProperty().get());
            }
        });
        MenuItem showAll = new MenuItem("Show All");
        showAll.setOnAction(e -> showAllSymbols());

        CheckMenuItem spreadItem = columnToggle("Spread", spreadColumn);
        // High and Low share one toggle and one saved flag, which is taken from highColumn.
        CheckMenuItem highLowItem = new CheckMenuItem("High/Low");
        highLowItem.setSelected(highColumn.isVisible());
        highLowItem.selectedProperty().addListener((obs, o, n) -> {
            highColumn.setVisible(n);
            lowColumn.setVisible(n);
            saveState();
        });
        CheckMenuItem timeItem = columnToggle("Time", timeColumn);

        marketWatchTable.setContextMenu(new ContextMenu(newOrder, chartWindow, specification,
                new SeparatorMenuItem(), hide, showAll,
                new SeparatorMenuItem(), spreadItem, highLowItem, timeItem));
    }

    private CheckMenuItem columnToggle(String text, TableColumn<MarketSymbol, String> column) {
        CheckMenuItem item = new CheckMenuItem(text);
        // Set before the listener is added, so the initial check doesn't trigger a save.
        item.setSelected(column.isVisible());
        item.selectedProperty().addListener((obs, o, n) -> {
            column.setVisible(n);
            saveState();
        });
        return item;
    }

    // ==================== STATE ====================

    private void restoreState() {
        MarketWatchStateManager.MarketWatchState state = MarketWatchStateManager.loadState();
        // With no saved state, spread and time start hidden and restoredFromState stays false, so
        // every symbol seen later gets a row.
        if (state == null) {
            spreadColumn.setVisible(false);
            timeColumn.setVisible(false);
            return;
        }
        // Set before the symbols are shown, so from here on new symbols don't appear by
        // themselves.
        restoredFromState = true;
        lastFolder = state.lastFolder;
        spreadColumn.setVisible(state.spreadColumnVisible);
        highColumn.setVisible(state.highLowColumnVisible);
        lowColumn.setVisible(state.highLowColumnVisible);
        timeColumn.setVisible(state.timeColumnVisible);
        for (String symbol : state.symbols) {
            showSymbol(symbol);
            // A saved price goes in as historical data, so a live price already received wins;
            // entries with fewer than two values (bid, ask) are skipped.
            double[] p = state.lastPrices != null ? state.lastPrices.get(symbol) : null;
            if (p != null && p.length >= 2) {
                updatePriceFromHistoricalData(symbol, p[0], p[1], null, null);
            }
        }
    }

    /** Writes the shown symbols, their last prices and the column choices. */
    public void saveState() {
        // A snapshot in row order; symbols without a price get no lastPrices entry.
        List<String> shown = List.of(getAvailableSymbols());
        MarketWatchStateManager.MarketWatchState state = new MarketWatchStateManager.MarketWatchState(shown, lastFolder);
        for (String symbol : shown) {
            double[] p = getPricesForSymbol(symbol);
            if (p != null) {
                state.lastPrices.put(symbol, p);
            }
        }
        state.spreadColumnVisible = spreadColumn.isVisible();
        // highColumn stands for both High and Low.
        state.highLowColumnVisible = highColumn.isVisible();
        state.timeColumnVisible = timeColumn.isVisible();
        MarketWatchStateManager.saveState(state);
    }

    private static void runOnFx(Runnable r) {
        // On the FX thread the task runs at once, in order with the caller; from any other thread
        // it is queued and runs later.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
