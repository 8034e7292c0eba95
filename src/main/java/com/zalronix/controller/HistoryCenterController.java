/*
 * Lets a user browse, edit, import and export price candles for one symbol and timeframe, read
 * from an HTTP history service. Startup builds the table and a tree with a hidden root (category,
 * then symbol, then timeframe), and a background task then loads the categories. Picking a
 * timeframe node fetches up to 5000 candles into the single observable list the table shows.
 * Network calls and CSV import run as Task threads whose success handlers change UI state on the
 * FX thread, and a late candle response is dropped unless it matches the current selection. Cell
 * edits, added rows and deletions are passed by reflection to a chart controller registered under
 * the matching SYMBOL_CODE key.
 */
package com.zalronix.controller;

import com.zalronix.chart.integration.ServerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.LongStringConverter;

/**
 * =====================================================================================
 * HISTORY CENTER CONTROLLER - MetaTrader Style
 * =====================================================================================
 * 
 * - Editable table cells (double-click to edit OHLCV)
 * - Edits, additions and deletions are pushed to an open chart (if registered)
 * - Multi-select rows for bulk delete
 * - CSV import/export
 * 
 * =====================================================================================
 */
public class HistoryCenterController implements Initializable {
    
    // =========================================================================
    // FXML COMPONENTS
    // =========================================================================
    
    @FXML private BorderPane rootPane;
    /**
     * The meaning of a node depends on its depth under the hidden root. Depth one is a category,
     * depth two is a symbol, and depth three is a timeframe label taken from TIMEFRAMES.
     */
    @FXML private TreeView<String> symbolTreeView;
    /**
     * The table is bound to candleData in setupTableColumns and allows multiple selection, so a
     * bulk delete acts on every highlighted row.
     */
    @FXML private TableView<CandleData> candleTable;
    
    @FXML private Label titleLabel;
    @FXML private Label databaseLabel;
    @FXML private Label statusLabel;
    /**
     * The download code checks this for null before each use, so the layout may leave the progress
     * bar out.
     */
    @FXML private ProgressBar progressBar;
    
    /**
     * setupButtons checks each button for null before wiring it, so the layout may omit any of
     * them.
     */
    @FXML private Button downloadButton;
    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button exportButton;
    @FXML private Button importButton;
    @FXML private Button closeButton;
    
    @FXML private TableColumn<CandleData, String> timeColumn;
    @FXML private TableColumn<CandleData, Double> openColumn;
    @FXML private TableColumn<CandleData, Double> highColumn;
    @FXML private TableColumn<CandleData, Double> lowColumn;
    @FXML private TableColumn<CandleData, Double> closeColumn;
    @FXML private TableColumn<CandleData, Long> volumeColumn;
    
    // =========================================================================
    // STATE VARIABLES
    // =========================================================================
    
    private String serverUrl = "http://localhost:8081";
    /**
     * Read once from the ServerConfig singleton when the controller is built. setBrokerId replaces
     * it, and every request URL sends it as the brokerId query parameter.
     */
    private Long brokerId = ServerConfig.getInstance().getBrokerId();
    
    /**
     * Set only by the tree selection listener. selectedTimeframe holds the display label, such as
     * "1 Hour (H1)", and not the code, so each server call and chart key converts it through
     * TF_CODE_MAP. A null timeframe means a symbol node is selected.
     */
    private String selectedSymbol = null;
    private String selectedTimeframe = null;
    
    /**
     * The one list the table displays. Loads replace it with setAll, a new selection clears it,
     * and add, delete and import change it in place. Background tasks hand their results to
     * success handlers, which run on the FX thread, before the list is touched.
     */
    private ObservableList<CandleData> candleData = FXCollections.observableArrayList();
    /**
     * Maps category name to sorted symbol names. A LinkedHashMap keeps categories in the order the
     * parser found them, which is also the order of the tree folders.
     */
    private Map<String, List<String>> symbolCategories = new LinkedHashMap<>();
    /**
     * Keyed by upper-case symbol, "_" and upper-case timeframe code, for example "EURUSD_H1". The
     * values are typed as Object because their methods are found and called by reflection.
     */
    private final Map<String, Object> liveChartControllers = new HashMap<>();
    
    // =========================================================================
    // CONSTANTS
    // =========================================================================
    
    private static final String[] TIMEFRAMES = {
        "1 Minute (M1)",
        "5 Minutes (M5)",
        "15 Minutes (M15)",
        "30 Minutes (M30)",
        "1 Hour (H1)",
        "4 Hours (H4)",
        "Daily (D1)",
        "Weekly (W1)",
        "Monthly (MN)"
    };
    
    /**
     * Keys must match the TIMEFRAMES strings exactly. Tree nodes carry those labels, and each
     * lookup turns a label into the code the server and chart keys use, e.g. "4 Hours (H4)"
     * becomes "H4". A label that is not a key gives null, and the chart push methods then return
     * early.
     */
    private static final Map<String, String> TF_CODE_MAP = new LinkedHashMap<String, String>() {{
        put("1 Minute (M1)", "M1");
        put("5 Minutes (M5)", "M5");
        put("15 Minutes (M15)", "M15");
        put("30 Minutes (M30)", "M30");
        put("1 Hour (H1)", "H1");
        put("4 Hours (H4)", "H4");
        put("Daily (D1)", "D1");
        put("Weekly (W1)", "W1");
        put("Monthly (MN)", "MN");
    }};
    
    /**
     * Formats every time shown in the table. parseDisplayTime uses the same pattern to read those
     * times back, so rows added or loaded in this shape can be pushed to a chart.
     */
    private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    private static final DateTimeFormatter CSV_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    
    // =========================================================================
    // INITIALIZATION
    // =========================================================================
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        System.out.println("════════════════════════════════════════════════════════════════════");
        System.out.println("📊 History Center V2.0 (MetaTrader Style) - Initializing...");
        System.out.println("════════════════════════════════════════════════════════════════════");
        
        setupTableColumns();
        // Must run before loadSymbols, because buildSymbolTree adds its folders under the root
        // item created here.
        setupTreeView();
        setupButtons();
        
        updateTitle(null, null);
        
        // The symbol load waits until initialize has returned and then 300 ms more. That leaves
        // time for setServerUrl and setBrokerId, which a caller can only call after the loader
        // returns, to take effect before the request URL is built.
        Platform.runLater(() -> {
            new Thread(() -> {
                // An interrupted sleep is ignored and the load goes ahead.
                try { Thread.sleep(300); } catch (InterruptedException e) {}
                Platform.runLater(() -> loadSymbols());
            }).start();
        });
    }
    
    // =========================================================================
    // SETUP METHODS
    // =========================================================================
    
    private void setupTableColumns() {
        // Time column
        timeColumn.setCellValueFactory(cellData -> cellData.getValue().timeProperty());
        timeColumn.setPrefWidth(140);
        
        // Open column - EDITABLE
        openColumn.setCellValueFactory(cellData -> cellData.getValue().openProperty().asObject());
        // TextFieldTableCell shows a text editor on double-click, and DoubleStringConverter turns
        // the typed text into a Double when the edit is committed.
        openColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        // The cell value factory gives a read-only object view of the property, so the commit
        // handler has to write the new value into the row with the setter.
        openColumn.setOnEditCommit(event -> {
            CandleData candle = event.getRowValue();
            // An empty entry converts to null. Refreshing the table then redraws the cell with its
            // old value, and nothing is changed or pushed.
            if (event.getNewValue() == null) { candleTable.refresh(); return; }
            candle.setOpen(event.getNewValue());
            // Passes the whole edited row, with its other fields unchanged, to any chart open for
            // the current selection.
            pushUpdateToChart("UPDATE", candle);
        });
        openColumn.setPrefWidth(100);
        
        // High column - EDITABLE
        highColumn.setCellValueFactory(cellData -> cellData.getValue().highProperty().asObject());
        highColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        highColumn.setOnEditCommit(event -> {
            CandleData candle = event.getRowValue();
            if (event.getNewValue() == null) { candleTable.refresh(); return; }
            candle.setHigh(event.getNewValue());
            pushUpdateToChart("UPDATE", candle);
        });
        highColumn.setPrefWidth(100);
        
        // Low column - EDITABLE
        lowColumn.setCellValueFactory(cellData -> cellData.getValue().lowProperty().asObject());
        lowColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        lowColumn.setOnEditCommit(event -> {
            CandleData candle = event.getRowValue();
            if (event.getNewValue() == null) { candleTable.refresh(); return; }
            candle.setLow(event.getNewValue());
            pushUpdateToChart("UPDATE", candle);
        });
        lowColumn.setPrefWidth(100);
        
        // Close column - EDITABLE
        closeColumn.setCellValueFactory(cellData -> cellData.getValue().closeProperty().asObject());
        closeColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        closeColumn.setOnEditCommit(event -> {
            CandleData candle = event.getRowValue();
            if (event.getNewValue() == null) { candleTable.refresh(); return; }
            candle.setClose(event.getNewValue());
            pushUpdateToChart("UPDATE", candle);
        });
        closeColumn.setPrefWidth(100);
        
        // Volume column - EDITABLE
        volumeColumn.setCellValueFactory(cellData -> cellData.getValue().volumeProperty().asObject());
        // Volume is a long, so it uses LongStringConverter. Its commit path works the same way as
        // the price columns: null is ignored, and any other value is stored and pushed as an
        // UPDATE.
        volumeColumn.setCellFactory(TextFieldTableCell.forTableColumn(new LongStringConverter()));
        volumeColumn.setOnEditCommit(event -> {
            CandleData candle = event.getRowValue();
            if (event.getNewValue() == null) { candleTable.refresh(); return; }
            candle.setVolume(event.getNewValue());
            pushUpdateToChart("UPDATE", candle);
        });
        volumeColumn.setPrefWidth(100);
        
        // Enable editing
        candleTable.setItems(candleData);
        // Cell editors open only when both the table and the column are editable. Without this
        // flag a double-click would not start an edit in any column.
        candleTable.setEditable(true);
        
        // Multi-select mode
        candleTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        // Set placeholder
        candleTable.setPlaceholder(new Label("Select a symbol and timeframe to view history"));
    }
    
    private void setupTreeView() {
        TreeItem<String> root = new TreeItem<>("Symbols");
        root.setExpanded(true);
        symbolTreeView.setRoot(root);
        symbolTreeView.setShowRoot(false);
        
        // Only a change of selection fires this listener. Re-clicking the node that is already
        // selected does not reload its data.
        symbolTreeView.getSelectionModel().selectedItemProperty().addListener((obs, oldItem, newItem) -> {
            if (newItem != null) {
                TreeItem<String> parent = newItem.getParent();
                // For a timeframe node the parent is the symbol, the grandparent is the category
                // and the great-grandparent is the hidden root, so all three checks pass. A symbol
                // node fails the third check, and a category node fails the second.
                if (parent != null && parent.getParent() != null && parent.getParent().getParent() != null) {
                    selectedSymbol = parent.getValue();
                    selectedTimeframe = newItem.getValue();
                    String tfCode = TF_CODE_MAP.get(selectedTimeframe);
                    updateTitle(selectedSymbol, selectedTimeframe);
                    loadCandleData(selectedSymbol, tfCode);
                } else if (!newItem.isLeaf() && parent != null && parent.getParent() != null) {
                    selectedSymbol = newItem.getValue();
                    selectedTimeframe = null;
                    updateTitle(selectedSymbol, null);
                    candleData.clear();
                    updateDatabaseLabel(0);
                }
            }
        });
    }
    
    private void setupButtons() {
        // Each action goes through a handler method, so the FXML does not need onAction
        // attributes.
        if (downloadButton != null) downloadButton.setOnAction(e -> onDownload());
        if (addButton != null) addButton.setOnAction(e -> onAdd());
        if (editButton != null) editButton.setOnAction(e -> onEdit());
        if (deleteButton != null) deleteButton.setOnAction(e -> onDelete());
        if (exportButton != null) exportButton.setOnAction(e -> onExport());
        if (importButton != null) importButton.setOnAction(e -> onImport());
        if (closeButton != null) closeButton.setOnAction(e -> onClose());
    }
    
    // =========================================================================
    // DATA LOADING
    // =========================================================================
    
    private void loadSymbols() {
        // setStatus posts through Platform.runLater, so it can also be called from the worker
        // threads used below.
        setStatus("Loading symbols...");
        
        Task<Map<String, List<String>>> task = new Task<Map<String, List<String>>>() {
            @Override
            protected Map<String, List<String>> call() throws Exception {
                String url = serverUrl + "/api/history/categories?brokerId=" + brokerId;
                System.out.println("📊 Loading symbols from: " + url);
                
                // Any failure here, whether an HTTP error, a parse that finds nothing or a missing
                // key, falls through to a second request to the symbols endpoint. Only if that one
                // also throws does the task fail.
                try {
                    String response = httpGet(url);
                    System.out.println("📊 Response (first 500 chars): " + 
                        response.substring(0, Math.min(500, response.length())));
                    Map<String, List<String>> parsed = parseSymbolsResponse(response);
                    // An empty result is turned into an exception on purpose, so that it reaches
                    // the fallback branch just like a network error.
                    if (parsed.isEmpty()) throw new Exception("No symbols parsed from categories response");
                    return parsed;
                } catch (Exception e) {
                    System.out.println("⚠️ Categories endpoint failed, trying symbols endpoint...");
                    String altUrl = serverUrl + "/api/history/symbols?brokerId=" + brokerId;
                    String response = httpGet(altUrl);
                    Map<String, List<String>> parsed = parseSymbolsResponse(response);
                    if (parsed.isEmpty()) throw new Exception("No symbols parsed from symbols response");
                    return parsed;
                }
            }
        };
        
        // Runs on the FX thread. It replaces the whole map with the one just parsed and then
        // rebuilds the tree from it.
        task.setOnSucceeded(e -> {
            symbolCategories = task.getValue();
            buildSymbolTree();
            setStatus("Loaded " + getTotalSymbolCount() + " symbols in " + symbolCategories.size() + " categories");
        });
        
        task.setOnFailed(e -> {
            System.err.println("❌ Failed to load symbols: " + task.getException().getMessage());
            setStatus("Failed to load symbols");
            // After both endpoints fail, a fixed set of three categories fills the tree so the
            // window can still be used.
            loadDemoSymbols();
        });
        
        new Thread(task).start();
    }
    
    private void loadDemoSymbols() {
        symbolCategories.clear();
        symbolCategories.put("FOREX", Arrays.asList("EURUSD", "GBPUSD", "USDJPY", "AUDUSD"));
        symbolCategories.put("METALS", Arrays.asList("XAUUSD", "XAGUSD"));
        symbolCategories.put("INDICES", Arrays.asList("US30", "NAS100", "SPX500"));
        buildSymbolTree();
    }
    
    /**
     * Clears the tree and rebuilds it from symbolCategories. Every symbol gets one child for each
     * of the nine TIMEFRAMES labels, and each category folder starts collapsed.
     */
    private void buildSymbolTree() {
        TreeItem<String> root = symbolTreeView.getRoot();
        root.getChildren().clear();
        
        for (Map.Entry<String, List<String>> entry : symbolCategories.entrySet()) {
            String category = entry.getKey();
            List<String> symbols = entry.getValue();
            
            // The tree shows the folder prefix, but the selection listener never reads a
            // category's text, so the prefix has no effect on lookups.
            TreeItem<String> categoryItem = new TreeItem<>("📁 " + category);
            categoryItem.setExpanded(false);
            
            for (String symbol : symbols) {
                TreeItem<String> symbolItem = new TreeItem<>(symbol);
                
                for (String tf : TIMEFRAMES) {
                    TreeItem<String> tfItem = new TreeItem<>(tf);
                    symbolItem.getChildren().add(tfItem);
                }
                
                categoryItem.getChildren().add(symbolItem);
            }
            
            root.getChildren().add(categoryItem);
        }
        
        setStatus("Loaded " + getTotalSymbolCount() + " symbols in " + symbolCategories.size() + " categories");
    }
    
    /**
     * Expects the timeframe code, such as "H1", not the display label. With a null symbol or
     * timeframe it returns before making any request.
     */
    private void loadCandleData(String symbol, String timeframe) {
        if (symbol == null || timeframe == null) return;
        
        setStatus("Loading " + symbol + " " + timeframe + "...");
        // The rows are cleared at once so the previous selection's candles are not shown while the
        // new request runs.
        candleData.clear();
        
        Task<List<CandleData>> task = new Task<List<CandleData>>() {
            @Override
            protected List<CandleData> call() throws Exception {
                // Only the symbol is URL-encoded. The timeframe codes contain only letters and
                // digits.
                String url = serverUrl + "/api/history/latest?" + 
                    "brokerId=" + brokerId + 
                    "&symbol=" + URLEncoder.encode(symbol, StandardCharsets.UTF_8) + 
                    "&timeframe=" + timeframe + 
                    "&count=5000";
                
                System.out.println("📊 Loading candles from: " + url);
                String response = httpGet(url);
                System.out.println("📊 Response length: " + response.length());
                
                return parseCandleResponse(response);
            }
        };
        
        task.setOnSucceeded(e -> {
            // Skips the result if the user picked another node while the request was running.
            // Without this check a slow earlier response could overwrite the table with the wrong
            // series.
            if (!Objects.equals(symbol, selectedSymbol) || !Objects.equals(timeframe, TF_CODE_MAP.get(selectedTimeframe))) return;
            List<CandleData> data = task.getValue();
            // setAll replaces the contents in a single list change, so the table redraws once.
            candleData.setAll(data);
            updateDatabaseLabel(data.size());
            setStatus("Loaded " + data.size() + " candles for " + symbol + " " + timeframe);
        });
        
        // On failure the table stays empty, because it was cleared before the request, and the
        // record count is reset to zero.
        task.setOnFailed(e -> {
            System.err.println("❌ Failed to load candles: " + task.getException().getMessage());
            setStatus("Failed to load candle data");
            updateDatabaseLabel(0);
        });
        
        new Thread(task).start();
    }
    
    // =========================================================================
    // BUTTON ACTIONS
    // =========================================================================
    
    private void onDownload() {
        // A symbol is needed, but a timeframe is not. With only a symbol selected, the dialog
        // defaults to the first timeframe.
        if (selectedSymbol == null) {
            showAlert("Please select a symbol first");
            return;
        }
        
        // The selected label is converted to a code here and back to a label below, so the combo
        // box can be preset to the current timeframe.
        String preselectedTF = selectedTimeframe != null ? 
            TF_CODE_MAP.get(selectedTimeframe) : null;
        
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Download History");
        dialog.setHeaderText("Download history data for " + selectedSymbol);
        
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        
        ComboBox<String> tfCombo = new ComboBox<>();
        tfCombo.getItems().addAll(TIMEFRAMES);
        
        if (preselectedTF != null) {
            for (String tf : TIMEFRAMES) {
                if (TF_CODE_MAP.get(tf).equals(preselectedTF)) {
                    tfCombo.setValue(tf);
                    break;
                }
            }
        } else {
            tfCombo.setValue(TIMEFRAMES[0]);
        }
        
        DatePicker fromDate = new DatePicker();
        // The default range covers the past year and ends today.
        fromDate.setValue(LocalDate.now().minusYears(1));
        
        DatePicker toDate = new DatePicker();
        toDate.setValue(LocalDate.now());
        
        content.getChildren().addAll(
            new Label("Timeframe:"), tfCombo,
            new Label("From:"), fromDate,
            new Label("To:"), toDate
        );
        
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        // Only OK starts a download. The combo box always has a value because one is set above, so
        // tfCode cannot come from a null label.
        dialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                String tfCode = TF_CODE_MAP.get(tfCombo.getValue());
                downloadHistory(selectedSymbol, tfCode, fromDate.getValue(), toDate.getValue());
            }
        });
    }
    
    private void downloadHistory(String symbol, String timeframe, LocalDate from, LocalDate to) {
        setStatus("Downloading " + symbol + " " + timeframe + "...");
        // A progress of -1 makes the bar indeterminate while the download runs.
        if (progressBar != null) progressBar.setProgress(-1);
        
        Task<String> task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                // LocalDateTime.toString drops zero seconds, so the start becomes
                // "yyyy-MM-ddT00:00" and the end "yyyy-MM-ddT23:59:59". Both are added to the URL
                // without encoding.
                String fromStr = from.atStartOfDay().toString();
                String toStr = to.atTime(23, 59, 59).toString();
                
                String url = serverUrl + "/api/history/download?" +
                    "brokerId=" + brokerId +
                    "&symbol=" + URLEncoder.encode(symbol, StandardCharsets.UTF_8) +
                    "&timeframe=" + timeframe +
                    "&from=" + fromStr +
                    "&to=" + toStr;
                
                System.out.println("📥 Downloading from: " + url);
                
                try {
                    String response = httpGet(url);
                    // A comma in the body is taken to mean CSV rows. The count subtracts one for a
                    // header line. For example, a header and three rows, each ending in a newline,
                    // split into four parts, since split drops the trailing empty string, and give
                    // 3.
                    if (response != null && response.contains(",")) {
                        int count = response.split("\n").length - 1;
                        return "Downloaded " + count + " candles";
                    }
                    return "Download completed";
                } catch (Exception e) {
                    // Rethrows with a prefix, so onFailed shows the alert as "Download failed:"
                    // followed by "Download failed: <cause>".
                    throw new Exception("Download failed: " + e.getMessage());
                }
            }
        };
        
        task.setOnSucceeded(e -> {
            // Sets the bar to full so it leaves the indeterminate state.
            if (progressBar != null) progressBar.setProgress(1.0);
            setStatus(task.getValue());
            // When the download matches the current selection, the table reloads from the server
            // using the code, not the display label.
            if (Objects.equals(symbol, selectedSymbol) && Objects.equals(timeframe, TF_CODE_MAP.get(selectedTimeframe))) {
                loadCandleData(symbol, timeframe);
            }
        });
        
        task.setOnFailed(e -> {
            if (progressBar != null) progressBar.setProgress(0);
            String error = task.getException().getMessage();
            setStatus("Download failed");
            showAlert("Download failed:\n" + error);
        });
        
        new Thread(task).start();
    }
    
    private void onAdd() {
        // Both must be set, because the push to the chart and the dialog header use the current
        // selection.
        if (selectedSymbol == null || selectedTimeframe == null) {
            showAlert("Please select a symbol and timeframe first");
            return;
        }
        
        Dialog<CandleData> dialog = new Dialog<>();
        dialog.setTitle("Add Candle");
        dialog.setHeaderText("Add new candle for " + selectedSymbol + " " + selectedTimeframe);
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        
        // The default time uses DISPLAY_FORMAT so that parseDisplayTime can read it when the new
        // candle is pushed to a chart.
        TextField timeField = new TextField(LocalDateTime.now().format(DISPLAY_FORMAT));
        TextField openField = new TextField("0.0");
        TextField highField = new TextField("0.0");
        TextField lowField = new TextField("0.0");
        TextField closeField = new TextField("0.0");
        TextField volumeField = new TextField("0");
        
        grid.add(new Label("Time:"), 0, 0);
        grid.add(timeField, 1, 0);
        grid.add(new Label("Open:"), 0, 1);
        grid.add(openField, 1, 1);
        grid.add(new Label("High:"), 0, 2);
        grid.add(highField, 1, 2);
        grid.add(new Label("Low:"), 0, 3);
        grid.add(lowField, 1, 3);
        grid.add(new Label("Close:"), 0, 4);
        grid.add(closeField, 1, 4);
        grid.add(new Label("Volume:"), 0, 5);
        grid.add(volumeField, 1, 5);
        
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        // On OK the text fields are parsed. If any number fails to parse, an alert is shown and
        // null is returned, and the check below stops a null candle from being added.
        dialog.setResultConverter(btn -> {
            if (btn == ButtonType.OK) {
                try {
                    CandleData candle = new CandleData();
                    candle.setTime(timeField.getText());
                    candle.setOpen(Double.parseDouble(openField.getText()));
                    candle.setHigh(Double.parseDouble(highField.getText()));
                    candle.setLow(Double.parseDouble(lowField.getText()));
                    candle.setClose(Double.parseDouble(closeField.getText()));
                    candle.setVolume(Long.parseLong(volumeField.getText()));
                    return candle;
                } catch (NumberFormatException e) {
                    showAlert("Invalid number format");
                    return null;
                }
            }
            return null;
        });
        
        dialog.showAndWait().ifPresent(candle -> {
            if (candle != null) {
                // Inserted at the top, to match the newest-first order the import sort uses. Its
                // position is not checked against the times of the rows around it.
                candleData.add(0, candle);
                updateDatabaseLabel(candleData.size());
                saveCandle(candle);
                
                // Push ADD to chart
                pushUpdateToChart("ADD", candle);
            }
        });
    }
    
    private void onEdit() {
        // Only the focused selected row is used, even when several rows are highlighted.
        CandleData selected = candleTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert("Please select a candle to edit");
            return;
        }
        
        // Enable editing on selected row
        candleTable.edit(candleTable.getSelectionModel().getSelectedIndex(), openColumn);
        // The editor opened above starts in the Open column. The other columns still need a
        // double-click.
        setStatus("Edit mode - double-click cells to edit, press Enter to save");
    }
    
    private void onDelete() {
        // Copied first because getSelectedItems is a live view that changes as rows are removed.
        // Iterating or removing from it directly would miss rows.
        List<CandleData> selected = new ArrayList<>(candleTable.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            showAlert("Please select candles to delete");
            return;
        }
        
        javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
            javafx.scene.control.Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Confirm Delete");
        confirm.setHeaderText("Delete " + selected.size() + " candle(s)?");
        confirm.setContentText("This action cannot be undone.");
        
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                // CandleData does not override equals, so removeAll matches by identity and
                // removes exactly the selected objects, even when two rows hold the same values.
                candleData.removeAll(selected);
                updateDatabaseLabel(candleData.size());
                deleteCandles(selected);
                
                // Push DELETE to chart
                pushDeleteToChart(selected);
                
                // The count comes from the copied list, so it is still correct after the table has
                // been changed.
                setStatus("Deleted " + selected.size() + " candle(s)");
            }
        });
    }
    
    private void onExport() {
        // An empty table can only mean nothing is loaded, since selecting just a symbol clears the
        // table.
        if (candleData.isEmpty()) {
            showAlert("No data to export");
            return;
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export History Data");
        // Suggested as symbol, "_", timeframe code and ".csv", for example "EURUSD_H1.csv".
        fileChooser.setInitialFileName(selectedSymbol + "_" + TF_CODE_MAP.get(selectedTimeframe) + ".csv");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        
        // The table's window owns the chooser, so the dialog stays in front of this window.
        File file = fileChooser.showSaveDialog(candleTable.getScene().getWindow());
        if (file != null) {
            exportToCSV(file);
        }
    }
    
    private void exportToCSV(File file) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            // The header contains "Time", which matches the header test in importFromCSV, so an
            // exported file can be imported again without an extra row.
            writer.println("Time,Open,High,Low,Close,Volume");
            
            for (CandleData candle : candleData) {
                // Fixed locale so the decimal separator never collides with the CSV comma
                writer.println(String.format(Locale.US, "%s,%.5f,%.5f,%.5f,%.5f,%d",
                    candle.getTime(),
                    candle.getOpen(),
                    candle.getHigh(),
                    candle.getLow(),
                    candle.getClose(),
                    candle.getVolume()));
            }
            
            // Runs on the FX thread, since export is not done in a Task.
            setStatus("Exported " + candleData.size() + " candles to " + file.getName());
            showAlert("Exported successfully!\n\nFile: " + file.getAbsolutePath());
            
        } catch (IOException e) {
            showAlert("Export failed: " + e.getMessage());
        }
    }
    
    private void onImport() {
        // Imported rows go into the table for the current selection, so a symbol and timeframe
        // must be chosen first.
        if (selectedSymbol == null || selectedTimeframe == null) {
            showAlert("Please select a symbol and timeframe first");
            return;
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import History Data");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        
        File file = fileChooser.showOpenDialog(candleTable.getScene().getWindow());
        if (file != null) {
            importFromCSV(file);
        }
    }
    
    private void importFromCSV(File file) {
        // Reading and parsing the file happen in a Task. Only the success handler touches
        // candleData.
        setStatus("Importing " + file.getName() + "...");
        
        Task<List<CandleData>> task = new Task<List<CandleData>>() {
            @Override
            protected List<CandleData> call() throws Exception {
                List<CandleData> imported = new ArrayList<>();
                
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    boolean isHeader = true;
                    
                    while ((line = reader.readLine()) != null) {
                        // Only the first line is checked. It is skipped if it contains "time" or
                        // "date" in any case, and otherwise it is parsed as data.
                        if (isHeader) {
                            isHeader = false;
                            if (line.toLowerCase().contains("time") || 
                                line.toLowerCase().contains("date")) {
                                continue;
                            }
                        }
                        
                        // Rows with fewer than five fields are skipped. Volume is optional and
                        // stays 0 when the sixth field is absent. Times are kept exactly as
                        // written.
                        String[] parts = line.split(",");
                        if (parts.length >= 5) {
                            CandleData candle = new CandleData();
                            candle.setTime(parts[0].trim());
                            // A NumberFormatException is not caught here. One bad number fails the
                            // whole task, and onFailed then shows the error with nothing imported.
                            candle.setOpen(Double.parseDouble(parts[1].trim()));
                            candle.setHigh(Double.parseDouble(parts[2].trim()));
                            candle.setLow(Double.parseDouble(parts[3].trim()));
                            candle.setClose(Double.parseDouble(parts[4].trim()));
                            if (parts.length >= 6) {
                                candle.setVolume(Long.parseLong(parts[5].trim()));
                            }
                            imported.add(candle);
                        }
                    }
                }
                
                return imported;
            }
        };
        
        task.setOnSucceeded(e -> {
            List<CandleData> imported = task.getValue();
            // Imported rows are merged with the loaded rows, with no check for duplicate times.
            candleData.addAll(imported);
            // Sorts newest first by comparing strings. This gives time order only for fixed-width
            // values such as yyyy.MM.dd HH:mm, which compare character by character like numbers.
            candleData.sort((a, b) -> b.getTime().compareTo(a.getTime()));
            
            updateDatabaseLabel(candleData.size());
            setStatus("Imported " + imported.size() + " candles from " + file.getName());
            showAlert("Imported " + imported.size() + " candles successfully!");
            
            saveImportedCandles(imported);
        });
        
        task.setOnFailed(e -> {
            setStatus("Import failed");
            showAlert("Import failed: " + task.getException().getMessage());
        });
        
        new Thread(task).start();
    }
    
    private void onClose() {
        // Closes the window that holds the table. The Stage cast assumes the table sits in an
        // ordinary window.
        Stage stage = (Stage) candleTable.getScene().getWindow();
        stage.close();
    }
    
    // =========================================================================
    // DATABASE OPERATIONS
    // =========================================================================
    
    private void saveCandle(CandleData candle) {
        System.out.println("💾 Saving candle: " + candle.getTime());
    }
    
    private void deleteCandles(List<CandleData> candles) {
        System.out.println("🗑️ Deleting " + candles.size() + " candles");
    }
    
    private void saveImportedCandles(List<CandleData> candles) {
        System.out.println("💾 Saving " + candles.size() + " imported candles");
    }
    
    // =========================================================================
    // HTTP HELPERS
    // =========================================================================
    
    private String httpGet(String urlString) throws Exception {
        // Response lines keep their newline (the download counts CSV rows by line).
        // An HTTP error status makes getInputStream throw, which callers treat as failure.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // The connect limit is 10 s and the read limit is 30 s. Going past either throws, and that
        // ends the calling Task as a failure.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        
        // Decodes the body as UTF-8 whatever charset the server declares.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line).append('\n');
            }
            return response.toString();
        }
    }
    
    private String httpPost(String urlString, String body) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "application/json");
        
        if (body != null && !body.isEmpty()) {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }
    
    // =========================================================================
    // JSON PARSERS
    // =========================================================================
    
    private Map<String, List<String>> parseSymbolsResponse(String json) {
        // Reads the JSON by searching text, without a parser. It returns a possibly empty map, and
        // loadSymbols treats an empty map as a failure. Any exception is logged and leaves the map
        // as filled so far.
        Map<String, List<String>> result = new LinkedHashMap<>();
        
        try {
            System.out.println("📊 Parsing symbols response...");
            System.out.println("   Response length: " + json.length());
            System.out.println("   First 300 chars: " + json.substring(0, Math.min(300, json.length())));
            
            json = json.trim();
            
            // Find "symbolsByCategory" key
            int catStart = json.indexOf("\"symbolsByCategory\"");
            if (catStart == -1) {
                catStart = json.indexOf("\"symbolsByCategory\"");
            }
            
            // If the key is missing, only the fallback search at the end can produce symbols.
            if (catStart != -1) {
                // The quoted key is 19 characters long, so the search for the opening brace starts
                // just past the character after the key, where a compact body has its colon.
                int brace = json.indexOf("{", catStart + 20);
                if (brace != -1) {
                    // Counts braces until the opening brace is balanced. catEnd stops one past the
                    // matching closing brace, so the substring below includes both braces.
                    int depth = 1;
                    int catEnd = brace + 1;
                    while (catEnd < json.length() && depth > 0) {
                        char c = json.charAt(catEnd);
                        if (c == '{') depth++;
                        else if (c == '}') depth--;
                        catEnd++;
                    }
                    
                    String categories = json.substring(brace, catEnd);
                    System.out.println("   Found symbolsByCategory block, length: " + categories.length());
                    
                    // Parse: "CATEGORY":[{"symbol":"XXX",...}, ...]
                    int pos = 0;
                    // Walks the block as key and array pairs. After each array, pos jumps past it
                    // so the quotes inside that array are not taken for category keys.
                    while (pos < categories.length()) {
                        int keyStart = categories.indexOf("\"", pos);
                        if (keyStart == -1) break;
                        int keyEnd = categories.indexOf("\"", keyStart + 1);
                        if (keyEnd == -1) break;
                        
                        String catName = categories.substring(keyStart + 1, keyEnd);
                        
                        int arrayStart = categories.indexOf(":[", keyEnd);
                        // The array must start within two characters after the closing quote of
                        // the key, as in "FOREX":[ or "FOREX" :[. Otherwise this quoted text is
                        // not a category key, and the scan moves one character past it.
                        if (arrayStart == -1 || arrayStart > keyEnd + 2) {
                            pos = keyEnd + 1;
                            continue;
                        }
                        
                        // Counts square brackets from the opening one until it is balanced, so
                        // arrayEnd ends one past the closing bracket.
                        int arrayEnd = arrayStart + 2;
                        int arrayDepth = 1;
                        while (arrayEnd < categories.length() && arrayDepth > 0) {
                            char c = categories.charAt(arrayEnd);
                            if (c == '[') arrayDepth++;
                            else if (c == ']') arrayDepth--;
                            arrayEnd++;
                        }
                        
                        // Drops the brackets: the start skips ":[" and the end stops before "]".
                        String symbolsArray = categories.substring(arrayStart + 2, arrayEnd - 1);
                        
                        // Extract symbols
                        List<String> symbols = new ArrayList<>();
                        int symPos = 0;
                        // For each "symbol" key, the value is the next quoted string after the
                        // following colon.
                        while ((symPos = symbolsArray.indexOf("\"symbol\"", symPos)) != -1) {
                            int valStart = symbolsArray.indexOf("\"", symbolsArray.indexOf(":", symPos) + 1);
                            if (valStart == -1) break;
                            int valEnd = symbolsArray.indexOf("\"", valStart + 1);
                            if (valEnd == -1) break;
                            
                            String symbol = symbolsArray.substring(valStart + 1, valEnd);
                            // Empty values and the literal text null are left out, and each symbol
                            // is kept once per category.
                            if (!symbol.isEmpty() && !symbol.equals("null") && !symbols.contains(symbol)) {
                                symbols.add(symbol);
                            }
                            
                            symPos = valEnd + 1;
                        }
                        
                        // A category with no symbols gets no tree folder. The list is sorted
                        // alphabetically before it is stored.
                        if (!symbols.isEmpty()) {
                            Collections.sort(symbols);
                            result.put(catName, symbols);
                        }
                        
                        // Resumes after the closing bracket of the array, so the next quote found
                        // is the next category key.
                        pos = arrayEnd;
                    }
                }
            }
            
            // Fallback: direct symbol search
            if (result.isEmpty() && json.contains("\"symbol\":")) {
                List<String> symbols = new ArrayList<>();
                int pos = 0;
                while ((pos = json.indexOf("\"symbol\":\"", pos)) != -1) {
                    // The pattern "symbol":" is 10 characters long, so start points at the first
                    // character of the value.
                    int start = pos + 10;
                    int end = json.indexOf("\"", start);
                    if (end == -1) break;
                    String symbol = json.substring(start, end);
                    if (!symbol.isEmpty() && !symbol.equals("null")) {
                        symbols.add(symbol);
                    }
                    // The search resumes at the closing quote, which cannot match the pattern
                    // again, so each value is read once.
                    pos = end;
                }
                if (!symbols.isEmpty()) {
                    Collections.sort(symbols);
                    result.put("ALL SYMBOLS", symbols);
                }
            }
            
            System.out.println("   ✅ Parsed " + result.size() + " categories:");
            for (Map.Entry<String, List<String>> entry : result.entrySet()) {
                System.out.println("      - " + entry.getKey() + ": " + entry.getValue().size() + " symbols");
            }
            
        } catch (Exception e) {
            System.err.println("❌ Failed to parse symbols: " + e.getMessage());
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Accepts either a bare array or an object with a "candles" array. The array is cut into
     * objects and fields by splitting strings. A candle is kept only if it has a non-empty time,
     * and other fields that fail to parse keep their zero defaults.
     */
    private List<CandleData> parseCandleResponse(String json) {
        List<CandleData> result = new ArrayList<>();
        
        try {
            System.out.println("📊 Parsing candle response...");
            
            json = json.trim();
            
            // Handle "candles" wrapper object
            if (json.contains("\"candles\":[")) {
                int candlesStart = json.indexOf("\"candles\":[");
                if (candlesStart != -1) {
                    candlesStart += 11; // Skip "candles":[
                    // Counts square brackets from just inside the array until it is balanced.
                    // candlesEnd stops one past the closing bracket, and the substring below
                    // removes that bracket.
                    int depth = 1;
                    int candlesEnd = candlesStart;
                    while (candlesEnd < json.length() && depth > 0) {
                        char c = json.charAt(candlesEnd);
                        if (c == '[') depth++;
                        else if (c == ']') depth--;
                        candlesEnd++;
                    }
                    json = json.substring(candlesStart, candlesEnd - 1);
                }
            }
            
            // Remove array brackets if direct array
            if (json.startsWith("[")) json = json.substring(1);
            // After the cut above the content has no outer brackets, so these trims only change a
            // body that was a bare array.
            if (json.endsWith("]")) json = json.substring(0, json.length() - 1);
            // An empty array gives an empty list, which shows as "Loaded 0 candles".
            if (json.isEmpty()) {
                System.out.println("   ⚠️ Empty candles array");
                return result;
            }
            
            // Split candle objects
            String[] parts = json.split("\\},\\s*\\{");
            // Objects are separated at "}" then optional whitespace then "{". The first and last
            // parts still have their outer brace, which the next step removes.
            System.out.println("   Found " + parts.length + " candle objects");
            
            for (String part : parts) {
                // Removing the braces leaves a flat list of key:value pairs, so a field that held
                // a nested object would be flattened into the same list.
                part = part.replace("{", "").replace("}", "");
                CandleData candle = new CandleData();
                
                // Splits only at commas that have an even number of quote characters after them,
                // which means commas inside quoted values do not split.
                String[] fields = part.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                for (String field : fields) {
                    // The limit of 2 splits only at the first colon, so a time value such as
                    // "HH:mm:ss" keeps its own colons.
                    String[] kv = field.split(":", 2);
                    if (kv.length != 2) continue;
                    
                    String key = kv[0].replace("\"", "").trim();
                    String value = kv[1].replace("\"", "").trim();
                    
                    try {
                        // Key names are compared in lower case, so camelCase names such as
                        // openPrice or candleTime match the lower-case labels below.
                        switch (key.toLowerCase()) {
                            case "time": case "datetime": case "date":
                            case "candletime": case "candle_time":
                                candle.setTime(formatDisplayTime(value)); 
                                break;
                            case "open": case "openprice": case "open_price":
                                candle.setOpen(Double.parseDouble(value)); 
                                break;
                            case "high": case "highprice": case "high_price":
                                candle.setHigh(Double.parseDouble(value)); 
                                break;
                            case "low": case "lowprice": case "low_price":
                                candle.setLow(Double.parseDouble(value)); 
                                break;
                            case "close": case "closeprice": case "close_price":
                                candle.setClose(Double.parseDouble(value)); 
                                break;
                            case "volume": case "tick_volume": case "tickvolume":
                                // Anything after a decimal point is dropped before parsing, so a
                                // volume of "1200.0" is stored as 1200.
                                candle.setVolume(Long.parseLong(value.split("\\.")[0])); 
                                break;
                        }
                    } catch (NumberFormatException e) {
                        // Ignore parse errors for individual fields
                    }
                }
                
                // Objects without a recognised time field are dropped, because the table and the
                // chart push both depend on the time.
                if (candle.getTime() != null && !candle.getTime().isEmpty()) {
                    result.add(candle);
                }
            }
            
            System.out.println("   ✅ Parsed " + result.size() + " candles");
            
        } catch (Exception e) {
            System.err.println("❌ Failed to parse candles: " + e.getMessage());
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Turns a server time into the table's yyyy.MM.dd HH:mm text. Text it cannot handle is
     * returned unchanged.
     */
    private String formatDisplayTime(String isoTime) {
        try {
            // An ISO value is cut to its first 19 characters, "yyyy-MM-ddTHH:mm:ss", which drops
            // fractions and offsets before parsing. Formatting then drops the seconds.
            if (isoTime.contains("T")) {
                LocalDateTime dt = LocalDateTime.parse(
                    isoTime.substring(0, Math.min(19, isoTime.length())));
                return dt.format(DISPLAY_FORMAT);
            }
            // Without a "T", dashes become dots and the text is cut to 16 characters. For example,
            // "yyyy-MM-dd HH:mm:ss" becomes "yyyy.MM.dd HH:mm".
            return isoTime.replace("-", ".").substring(0, Math.min(16, isoTime.length()));
        } catch (Exception e) {
            return isoTime;
        }
    }
    
    // =========================================================================
    // UI UPDATES
    // =========================================================================
    
    private void updateTitle(String symbol, String timeframe) {
        // Builds the title from symbol and code. For example, "EURUSD" with "1 Hour (H1)" gives
        // "History Center: EURUSD,H1". A label that is not in TF_CODE_MAP is shown as it is.
        String title = "History Center";
        if (symbol != null) {
            title += ": " + symbol;
            if (timeframe != null) {
                String tfCode = TF_CODE_MAP.get(timeframe);
                title += "," + (tfCode != null ? tfCode : timeframe);
            }
        }
        
        if (titleLabel != null) titleLabel.setText(title);
        
        final String finalTitle = title;
        // The window title is set later because the table may not be in a scene yet, for example
        // during initialize. Any exception from the lookup is dropped, and only the label title is
        // set.
        Platform.runLater(() -> {
            try {
                Stage stage = (Stage) candleTable.getScene().getWindow();
                if (stage != null) stage.setTitle(finalTitle);
            } catch (Exception e) {}
        });
    }
    
    /**
     * The count shown is the number of rows in the table, passed in by each caller after its
     * change.
     */
    private void updateDatabaseLabel(int count) {
        if (databaseLabel != null) {
            databaseLabel.setText("Database: " + count + " records");
        }
    }
    
    /**
     * Posting to the FX thread lets tasks report progress from worker threads. The console line is
     * printed at the same moment.
     */
    private void setStatus(String status) {
        Platform.runLater(() -> {
            if (statusLabel != null) statusLabel.setText(status);
            System.out.println("📊 " + status);
        });
    }
    
    /**
     * The alert is opened later, after the current handler returns. It does not block the caller,
     * even when the caller is a dialog's result converter.
     */
    private void showAlert(String message) {
        Platform.runLater(() -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.INFORMATION);
            alert.setTitle("History Center");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    /**
     * Sums the list sizes. A symbol listed in two categories is counted twice.
     */
    private int getTotalSymbolCount() {
        return symbolCategories.values().stream().mapToInt(List::size).sum();
    }
    
    // =========================================================================
    // PUBLIC SETTERS
    // =========================================================================
    
    public void setServerUrl(String serverUrl) {
        // Takes effect for requests built after this call. A symbol load that is already running
        // keeps the URL it has already built.
        this.serverUrl = serverUrl;
        System.out.println("📊 History Center - Server URL: " + serverUrl);
    }
    
    public void setBrokerId(Long brokerId) {
        this.brokerId = brokerId;
        System.out.println("📊 History Center - Broker ID: " + brokerId);
    }
    
    /**
     * Both parts are upper-cased, so the key matches the one the push methods build from the
     * selected symbol and timeframe code. The timeframe given here must therefore be a code such
     * as "H1", not a label. Registering the same key again replaces the earlier controller.
     */
    public void registerChartController(String symbol, String timeframe, Object chartController) {
        if (symbol != null && timeframe != null && chartController != null) {
            String key = symbol.toUpperCase() + "_" + timeframe.toUpperCase();
            liveChartControllers.put(key, chartController);
            System.out.println("📊 History Center - Registered chart: " + key);
        }
    }

    // =========================================================================
    // INNER CLASS: CandleData
    // =========================================================================
    
    public static class CandleData {
        /**
         * Each column is a JavaFX property, so the table cells follow setter calls at once. A new
         * instance has an empty time and zero prices and volume.
         */
        private final SimpleStringProperty time = new SimpleStringProperty("");
        private final SimpleDoubleProperty open = new SimpleDoubleProperty(0.0);
        private final SimpleDoubleProperty high = new SimpleDoubleProperty(0.0);
        private final SimpleDoubleProperty low = new SimpleDoubleProperty(0.0);
        private final SimpleDoubleProperty close = new SimpleDoubleProperty(0.0);
        private final SimpleLongProperty volume = new SimpleLongProperty(0);
        
        public String getTime() { return time.get(); }
        public SimpleStringProperty timeProperty() { return time; }
        public void setTime(String t) { time.set(t); }
        
        public double getOpen() { return open.get(); }
        public SimpleDoubleProperty openProperty() { return open; }
        public void setOpen(double o) { open.set(o); }
        
        public double getHigh() { return high.get(); }
        public SimpleDoubleProperty highProperty() { return high; }
        public void setHigh(double h) { high.set(h); }
        
        public double getLow() { return low.get(); }
        public SimpleDoubleProperty lowProperty() { return low; }
        public void setLow(double l) { low.set(l); }
        
        public double getClose() { return close.get(); }
        public SimpleDoubleProperty closeProperty() { return close; }
        public void setClose(double c) { close.set(c); }
        
        public long getVolume() { return volume.get(); }
        public SimpleLongProperty volumeProperty() { return volume; }
        public void setVolume(long v) { volume.set(v); }
    }

// =========================================================================
// CHART SYNCHRONIZATION
// =========================================================================

/**
 * ✅ Đẩy UPDATE/ADD candle lên chart đang mở (tự tìm theo symbol + timeframe)
 * @param type    "UPDATE" hoặc "ADD"
 * @param candle  Nến cần đẩy lên chart
 */
private void pushUpdateToChart(String type, CandleData candle) {
    // Uses the current selection, not anything stored in the candle, to find the chart. Edits and
    // additions only happen on the series being shown.
    if (selectedSymbol == null || selectedTimeframe == null) return;
    
    String tfCode = TF_CODE_MAP.get(selectedTimeframe);
    if (tfCode == null) return;
    
    // Built the same way as in registerChartController, e.g. "EURUSD_H1".
    String key = selectedSymbol.toUpperCase() + "_" + tfCode.toUpperCase();
    Object chartController = liveChartControllers.get(key);
    
    if (chartController == null) {
        System.out.println("📊 No live chart for " + key + " — skip update");
        return;
    }
    
    try {
        // Parse thời gian
        LocalDateTime candleTime = parseDisplayTime(candle.getTime());
        if (candleTime == null) {
            System.err.println("❌ Failed to parse candle time: " + candle.getTime());
            return;
        }
        
        // A type other than "UPDATE" or "ADD" matches no case and does nothing.
        switch (type) {
            case "UPDATE":
                // Gọi updateCandleLocally(LocalDateTime, double, double, double, double, long)
                chartController.getClass()
                    .getMethod("updateCandleLocally", 
                               LocalDateTime.class, double.class, double.class, 
                               double.class, double.class, long.class)
                    .invoke(chartController, 
                            candleTime, 
                            candle.getOpen(), 
                            candle.getHigh(), 
                            candle.getLow(), 
                            candle.getClose(), 
                            candle.getVolume());
                System.out.println("✅ Chart updated: " + key + " " + candle.getTime());
                break;
                
            // getMethod finds only public methods whose parameters match exactly, with primitive
            // doubles and a long. invoke unboxes the values passed in. A missing method or an
            // exception thrown by the chart is caught below and logged, and the table keeps its
            // change.
            case "ADD":
                // Gọi addCandleLocally(LocalDateTime, double, double, double, double, long)
                chartController.getClass()
                    .getMethod("addCandleLocally", 
                               LocalDateTime.class, double.class, double.class, 
                               double.class, double.class, long.class)
                    .invoke(chartController, 
                            candleTime, 
                            candle.getOpen(), 
                            candle.getHigh(), 
                            candle.getLow(), 
                            candle.getClose(), 
                            candle.getVolume());
                System.out.println("✅ Candle added to chart: " + key + " " + candle.getTime());
                break;
        }
    } catch (Exception e) {
        System.err.println("❌ Failed to push " + type + " to chart: " + e.getMessage());
    }
}

/**
 * ✅ Đẩy DELETE lên chart
 */
private void pushDeleteToChart(List<CandleData> candlesToDelete) {
    // Uses the same selection-based key as pushUpdateToChart, but skips the log line when no chart
    // is registered.
    if (selectedSymbol == null || selectedTimeframe == null) return;
    
    String tfCode = TF_CODE_MAP.get(selectedTimeframe);
    if (tfCode == null) return;
    
    String key = selectedSymbol.toUpperCase() + "_" + tfCode.toUpperCase();
    Object chartController = liveChartControllers.get(key);
    
    if (chartController == null) return;
    
    try {
        List<LocalDateTime> times = new ArrayList<>();
        for (CandleData c : candlesToDelete) {
            // Rows whose time cannot be parsed are left out, so the chart may be asked to delete
            // fewer candles than were removed from the table.
            LocalDateTime t = parseDisplayTime(c.getTime());
            if (t != null) times.add(t);
        }
        
        // Gọi deleteCandlesLocally(List<LocalDateTime>)
        chartController.getClass()
            .getMethod("deleteCandlesLocally", List.class)
            .invoke(chartController, times);
        System.out.println("✅ Deleted " + times.size() + " candles from chart: " + key);
    } catch (Exception e) {
        System.err.println("❌ Failed to push DELETE to chart: " + e.getMessage());
    }
}

/**
 * Parse display time (yyyy.MM.dd HH:mm) to LocalDateTime
 */
private LocalDateTime parseDisplayTime(String displayTime) {
    // Null or empty text gives null, and both push methods then skip the candle.
    if (displayTime == null || displayTime.isEmpty()) return null;
    
    try {
        // Matches the table format exactly, for example "yyyy.MM.dd HH:mm". Text with seconds or
        // another layout fails and goes to the fallback.
        return LocalDateTime.parse(displayTime, DISPLAY_FORMAT);
    } catch (Exception e) {
        try {
            // Fallback: thử dạng ISO (yyyy-MM-ddTHH:mm)
            String normalized = displayTime
                .replace(".", "-")
                .replace(" ", "T");
            return LocalDateTime.parse(normalized);
        } catch (Exception e2) {
            System.err.println("❌ Cannot parse time: " + displayTime);
            // Failure is logged and returned as null rather than thrown, so one bad time never
            // stops a push or delete batch.
            return null;
        }
    }
}
}
