/*
 * Builds a modal JavaFX window for editing an indicator's input parameters and its per-buffer line
 * colour, width and style, and returns the choices as an IndicatorSettings. State is filled in one
 * of two ways before buildScene reads it: by scanning a source file with regexes, or from a
 * caller-supplied parameter map plus built-in buffer defaults. The Inputs table edits
 * InputParameter values in place. The Colors tab keeps index-aligned lists of row controls, which
 * OK, Save and Load read and write. The static open methods block until the window closes, and
 * only OK sets confirmed and fills the values.
 */
package com.zalronix.chartdata;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class IndicatorDialog extends Stage {
    
    // ══════════════════════════════════════════════════════════════════════
    // Theme colors
    // ══════════════════════════════════════════════════════════════════════
    private static final String accentColor = "#1a5fb4";
    private static final String accentDarkColor = "#0d47a1";
    private static final String backgroundColor = "#f5f5f5";
    private static final String whiteColor = "#ffffff";
    private static final String blackColor = "#000000";
    private static final String selectionColor = "#cce5ff";
    
    /**
     * Seven rows of eight hex colours, shared by both palette popups. Array row and column become
     * the grid row and column, so each swatch sits in the same place in either popup.
     */
    private static final String[][] palette = {
        {"#000000","#696969","#808080","#000080","#0000FF","#008080","#008000","#808000"},
        {"#800000","#800080","#C0C0C0","#00FFFF","#00FF00","#FFFF00","#FF00FF","#FF0000"},
        {"#FFFFFF","#ADD8E6","#90EE90","#FFFFE0","#FFB6C1","#FFA07A","#E0FFFF","#FAFAD2"},
        {"#D3D3D3","#87CEEB","#98FB98","#F0E68C","#DDA0DD","#F08080","#B0E0E6","#AFEEEE"},
        {"#E6E6FA","#FFF0F5","#FFF5EE","#FFD700","#FFA500","#FF6347","#FF4500","#DC143C"},
        {"#8B0000","#B22222","#A52A2A","#D2691E","#CD853F","#228B22","#2E8B57","#3CB371"},
        {"#00FA9A","#4169E1","#6495ED","#1E90FF","#00BFFF","#87CEFA","#6A5ACD","#483D8B"}
    };
    
    /**
     * Maps uppercase hex strings to display names. Lookups uppercase the hex first, so '#ff0000'
     * still resolves to Red, and a hex without an entry is shown as the hex itself.
     */
    private static final Map<String,String> colorNames = new LinkedHashMap<>();
    static {
        colorNames.put("#000000", "Black");
        colorNames.put("#FFFFFF", "White");
        colorNames.put("#FF0000", "Red");
        colorNames.put("#00FF00", "Lime");
        colorNames.put("#0000FF", "Blue");
        colorNames.put("#FFFF00", "Yellow");
        colorNames.put("#00FFFF", "Aqua");
        colorNames.put("#FF00FF", "Magenta");
        colorNames.put("#C0C0C0", "Silver");
        colorNames.put("#808080", "Gray");
        colorNames.put("#800000", "Maroon");
        colorNames.put("#808000", "Olive");
        colorNames.put("#008000", "Green");
        colorNames.put("#800080", "Purple");
        colorNames.put("#008080", "Teal");
        colorNames.put("#000080", "Navy");
        colorNames.put("#FFA500", "Orange");
        colorNames.put("#FFC0CB", "Pink");
        colorNames.put("#FFD700", "Gold");
        colorNames.put("#E0FFFF", "LightCyan");
        colorNames.put("#F5F0FF", "Lavender");
        colorNames.put("#FAE6E6", "MistyRose");
    }
    
    // ══════════════════════════════════════════════════════════════════════
    // Nested Classes
    // ══════════════════════════════════════════════════════════════════════
    
    public static class IndicatorSettings {
        public String indicatorName;
        public String symbolName;
        /**
         * Filled only by the OK handler: one entry per input, keyed by variable name in table
         * order. Int and double inputs become Integer or Double wherever their text parses.
         */
        public Map<String, Object> values = new LinkedHashMap<>();
        public Map<String, String> stringValues = new LinkedHashMap<>();
        public List<Double> levels = new ArrayList<>();
        public boolean active = true;
        /**
         * Set true by OK and false by Cancel. Closing the window any other way leaves it false, so
         * callers check it before using values or buffers.
         */
        public boolean confirmed = false;
        
        // Buffer configuration (colors, widths, styles)
        public int bufferCount = 0;
        /**
         * Packed 0xRRGGBB ints, e.g. 0x1E90FF. The OK handler fills this array, bufferWidths and
         * bufferStyles with bufferCount entries each, taken from the Colors tab rows.
         */
        public int[] bufferColors;   // RGB colors for each buffer
        public int[] bufferWidths;   // line widths for each buffer
        public int[] bufferStyles;   // index into the line style names (Solid, Dash, Dot, DashDot, DashDotDot)
        public String[] bufferLabels; // buffer names from SetIndexLabel
    }
    
    /**
     * One row of the Inputs table. The property objects back the table columns, so a set on
     * valueProperty is what the value cell observes. The type and the default text stay fixed, for
     * value parsing and for Reset.
     */
    public static class InputParameter {
        private SimpleObjectProperty<String> iconColor;
        private SimpleStringProperty iconSymbol;
        private SimpleStringProperty variable;
        private SimpleObjectProperty<Object> value;
        private String type;
        private String defaultValue;
        
        /**
         * defaultValue is the parsed object shown first. defaultValueStr is the raw text, kept so
         * resetToDefaults can re-parse it with the same rules.
         */
        public InputParameter(String type, String variable, Object defaultValue, String defaultValueStr) {
            this.type = type;
            this.defaultValue = defaultValueStr;
            this.iconColor = new SimpleObjectProperty<>(getTypeColor(type));
            this.iconSymbol = new SimpleStringProperty(getTypeIcon(type));
            this.variable = new SimpleStringProperty(variable);
            this.value = new SimpleObjectProperty<>(defaultValue);
        }
        
        /**
         * The type is matched case-insensitively, so 'Double' and 'double' get the same badge
         * colour. Any type outside the six known ones gets the shared fallback colour.
         */
        private static String getTypeColor(String type) {
            switch (type.toLowerCase()) {
                case "int": return "#E91E63";
                case "double": return "#9C27B0";
                case "string": return "#FF9800";
                case "bool": return "#4CAF50";
                case "color": return "#F44336";
                case "datetime": return "#2196F3";
                default: return "#607D8B";
            }
        }
        
        /**
         * Uses the same type keys as getTypeColor. IconCell shows the returned text, with '?' for
         * any unknown type.
         */
        private static String getTypeIcon(String type) {
            switch (type.toLowerCase()) {
                case "int": return "N";
                case "double": return "D";
                case "string": return "ab";
                case "bool": return "✓";
                case "color": return "C";
                case "datetime": return "T";
                default: return "?";
            }
        }
        
        public String getIconColor() { return iconColor.get(); }
        public String getIconSymbol() { return iconSymbol.get(); }
        public String getVariable() { return variable.get(); }
        public Object getValue() { return value.get(); }
        public void setValue(Object val) { this.value.set(val); }
        public String getType() { return type; }
        public String getDefaultValue() { return defaultValue; }
        
        public SimpleObjectProperty<String> iconColorProperty() { return iconColor; }
        public SimpleStringProperty iconSymbolProperty() { return iconSymbol; }
        public SimpleStringProperty variableProperty() { return variable; }
        public SimpleObjectProperty<Object> valueProperty() { return value; }
    }
    
    // ══════════════════════════════════════════════════════════════════════
    // Fields
    // ══════════════════════════════════════════════════════════════════════
    private IndicatorSettings settings;
    private File file;
    private String symbolName;
    /**
     * Backing list of the Inputs table. It is filled before buildScene, and the preset, Reset and
     * OK code all walk it in this order.
     */
    private ObservableList<InputParameter> inputs = FXCollections.observableArrayList();
    private TableView<InputParameter> inputTable;
    /**
     * Per-buffer settings that buildColorsTab reads to create its rows. They are set by
     * parseBuffers, applyIndicatorDefaults or openWithSettings, and stay at zero or null when no
     * buffers are known, in which case the Colors tab shows a text note instead of a table.
     */
    private int bufferCount = 0;
    private int[] bufferColors;
    private int[] bufferWidths;
    private int[] bufferStyles;
    private String[] bufferLabels;
    /**
     * Index i in each of these three lists is the Colors tab row for buffer i. OK, Save and Load
     * read the chosen values from these controls, not from the arrays above, so the arrays only
     * seed the rows.
     */
    private List<Button> bufferColorButtons = new ArrayList<>();
    private List<ComboBox<String>> bufferWidthBoxes = new ArrayList<>();
    private List<ComboBox<String>> bufferStyleBoxes = new ArrayList<>();
    
    /**
     * Static, so the folder last used by Load or Save is shared by every dialog in the JVM. It is
     * used as the starting folder only while it still exists.
     */
    private static File lastPresetDir = null;
    
    /**
     * Builds the dialog for an indicator source file. The name shown and returned is the file name
     * with '.bsl' and '.bsi' removed, e.g. 'Trend.bsl' becomes 'Trend'.
     */
    public IndicatorDialog(File file, String symbolName) {
        this.file = file;
        this.symbolName = symbolName;
        this.settings = new IndicatorSettings();
        this.settings.indicatorName = file.getName()
            .replace(".bsl", "").replace(".bsi", "");
        this.settings.symbolName = symbolName;
        
        // ✅ Attach to the first showing stage
        for (Window w : Window.getWindows()) {
            // The owner is the first showing Stage in Window.getWindows(). initOwner has to run
            // before the stage is shown, which is why it is called in the constructor.
            if (w instanceof Stage && w.isShowing()) {
                initOwner(w);
                break;
            }
        }
        
        // Application-modal, so showAndWait in showAndGetSettings blocks the caller and input to
        // other windows until this dialog closes.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        setTitle("Custom Indicator - " + settings.indicatorName);
        setResizable(true);
        setMinWidth(550);
        setMinHeight(450);
        // If the icon resource cannot be found, the Image constructor throws; the exception is
        // ignored and the dialog opens without an icon.
        try {
            getIcons().add(new Image(getClass().getResourceAsStream("/icons/indicator.png")));
        } catch (Exception ignored) {}
        
        // Parsing must come first: the Inputs table binds to inputs, and the Colors tab reads
        // bufferCount and the buffer arrays when it is built.
        parseInputs();
        buildScene();
    }
    
    // ✅ Parse input parameters from BSL file
    private void parseInputs() {
        try {
            // Reads the whole file with the platform default charset. On any exception the catch
            // logs it, shows an error alert and keeps whatever was parsed so far, and the dialog
            // is still built.
            String content = new String(java.nio.file.Files.readAllBytes(file.toPath()));
            
            // Matches declarations such as 'input int Period = 14;', giving type 'int', name
            // 'Period' and default text '14'. Keywords and types match in any case, and the
            // default text runs up to the next semicolon.
            Pattern inputPattern = Pattern.compile(
                "(?:input|extern)\\s+(int|double|string|bool|color|datetime)\\s+(\\w+)\\s*=\\s*([^;]+);",
                Pattern.CASE_INSENSITIVE
            );
            
            Matcher matcher = inputPattern.matcher(content);
            while (matcher.find()) {
                String type = matcher.group(1);
                String name = matcher.group(2);
                String defaultValStr = matcher.group(3).trim();
                
                // A default is unquoted only when it starts and ends with a double quote: '"abc"'
                // becomes 'abc', while '"abc' stays as written.
                if (defaultValStr.startsWith("\"") && defaultValStr.endsWith("\"")) {
                    defaultValStr = defaultValStr.substring(1, defaultValStr.length() - 1);
                }
                
                // parseValue turns the text into an Integer, Double or Boolean where it can. The
                // unquoted text is also kept as the default string for Reset.
                Object defaultValue = parseValue(type, defaultValStr);
                inputs.add(new InputParameter(type, name, defaultValue, defaultValStr));
            }
            
            System.out.println("✅ Parsed " + inputs.size() + " input parameters from " + file.getName());
            
            // ✅ Parse buffers from the source code
            parseBuffers(content);
            
        } catch (Exception e) {
            System.err.println("⚠️ Error parsing indicator file: " + e.getMessage());
            showError("Error", "Failed to read indicator file: " + e.getMessage());
        }
    }
    
    /**
     * Parse buffer count, labels, colors, widths, and styles from BSL source
     */
    private void parseBuffers(String content) {
        // Pattern 1: #property indicator_buffers N
        Pattern bufPattern = Pattern.compile(
            "#property\\s+indicator_buffers\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
        // The buffer count is the largest of three sources: '#property indicator_buffers N',
        // 'IndicatorBuffers(N)' and the highest SetIndexBuffer index plus one. For example,
        // indicator_buffers 2 together with SetIndexBuffer(3, ...) gives 4. Only the first match
        // of each of the first two patterns is read.
        java.util.regex.Matcher bm = bufPattern.matcher(content);
        int buf = 0;
        if (bm.find()) buf = Integer.parseInt(bm.group(1));
        
        // Pattern 2: IndicatorBuffers(N)
        Pattern ibPattern = Pattern.compile(
            "IndicatorBuffers\\s*\\(\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher im = ibPattern.matcher(content);
        if (im.find()) buf = Math.max(buf, Integer.parseInt(im.group(1)));
        
        // Pattern 3: SetIndexBuffer(N, ...) — find highest index
        Pattern sbPattern = Pattern.compile(
            "SetIndexBuffer\\s*\\(\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher sm = sbPattern.matcher(content);
        // Every SetIndexBuffer call is scanned, so a gap in the indices still counts up to the top
        // index.
        while (sm.find()) {
            int idx = Integer.parseInt(sm.group(1));
            buf = Math.max(buf, idx + 1);
        }
        
        // If no buffer declaration is found, the arrays stay null and bufferCount stays 0, so
        // buildColorsTab shows its note instead of a table.
        if (buf <= 0) return;
        
        this.bufferCount = buf;
        this.bufferColors = new int[buf];
        this.bufferWidths = new int[buf];
        this.bufferStyles = new int[buf];
        this.bufferLabels = new String[buf];
        
        // Default colors
        int[] defaultColors = {0xFF0000, 0x0000FF, 0x00FF00, 0xFF00FF, 0xFFD700, 0x00FFFF, 0xFF8C00, 0x808080};
        // Default colours cycle through the eight presets by index modulo 8, so buffer 9 gets the
        // same colour as buffer 1. Every buffer starts at width 1, style 0 and the label 'Buffer
        // i'.
        for (int i = 0; i < buf; i++) {
            bufferColors[i] = defaultColors[i % defaultColors.length];
            bufferWidths[i] = 1;
            bufferStyles[i] = 0; // solid
            bufferLabels[i] = "Buffer " + i;
        }
        
        // Parse SetIndexLabel(N, "text") for buffer names
        Pattern labelPattern = Pattern.compile(
            "SetIndexLabel\\s*\\(\\s*(\\d+)\\s*,\\s*\"([^\"]*)\"\\s*\\)", Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher lm = labelPattern.matcher(content);
        // Labels come only from string literals. An index at or past the buffer count is ignored,
        // so the array write stays in bounds.
        while (lm.find()) {
            int idx = Integer.parseInt(lm.group(1));
            if (idx < buf) bufferLabels[idx] = lm.group(2);
        }
        
        // Parse SetIndexStyle(N, DRAW_TYPE, STYLE, WIDTH, COLOR)
        Pattern stylePattern = Pattern.compile(
            "SetIndexStyle\\s*\\(\\s*(\\d+)\\s*,\\s*[^,)]+(?:\\s*,\\s*([^,)]+))?(?:\\s*,\\s*([^,)]+))?(?:\\s*,\\s*([^,)]+))?\\s*\\)",
            Pattern.CASE_INSENSITIVE);
        // Matches SetIndexStyle(index, drawType[, style[, width[, color]]]). For SetIndexStyle(0,
        // DRAW_LINE, 2, 3, 255), buffer 0 gets style 2, width 3 and colour 255. The draw type is
        // matched but not stored.
        java.util.regex.Matcher sm2 = stylePattern.matcher(content);
        while (sm2.find()) {
            int idx = Integer.parseInt(sm2.group(1));
            if (idx >= buf) continue;
            if (sm2.group(2) != null) {
                // Style, width and colour are each parsed on their own. A named constant in place
                // of a number fails parseInt and leaves that buffer's default in place.
                try { bufferStyles[idx] = Integer.parseInt(sm2.group(2).trim()); } catch (Exception ignored) {}
            }
            if (sm2.group(3) != null) {
                try { bufferWidths[idx] = Integer.parseInt(sm2.group(3).trim()); } catch (Exception ignored) {}
            }
            if (sm2.group(4) != null) {
                try {
                    String colorStr = sm2.group(4).trim();
                    // clr* constants and C'...' literals are skipped
                    if (!colorStr.startsWith("clr") && !colorStr.startsWith("C'")) {
                        bufferColors[idx] = Integer.parseInt(colorStr);
                    }
                } catch (Exception ignored) {}
            }
        }
        
        System.out.println("✅ Parsed " + buf + " buffers from " + file.getName());
    }
    
    /**
     * Converts text by its lowercased type: '14' as int gives Integer 14, '1.5' as double gives
     * Double 1.5, and a bool is true only for 'true' in any case. If parsing fails the text comes
     * back unchanged, so a numeric type can still hold a String; color and other types always stay
     * text.
     */
    private Object parseValue(String type, String value) {
        try {
            switch (type.toLowerCase()) {
                case "int": return Integer.parseInt(value);
                case "double": return Double.parseDouble(value);
                case "bool": return value.equalsIgnoreCase("true");
                case "color": return value;
                default: return value;
            }
        } catch (Exception e) {
            return value;
        }
    }
    
    /**
     * Builds a fresh scene from the current state on each call. When openWithSettings calls it a
     * second time, it also replaces inputTable and the Colors tab control lists. Inputs is the tab
     * selected on open, and the 550 by 450 scene matches the minimum window size.
     */
    private void buildScene() {
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: " + backgroundColor + ";");
        
        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.setStyle("-fx-background-color: " + backgroundColor + ";");
        
        Tab commonTab = new Tab("Common", createCommonTab());
        Tab inputsTab = new Tab("Inputs", buildInputsTab());
        Tab colorsTab = new Tab("Colors", buildColorsTab());
        Tab visualTab = new Tab("Visualization", buildVisualizationTab());
        
        tabs.getTabs().addAll(commonTab, inputsTab, colorsTab, visualTab);
        tabs.getSelectionModel().select(inputsTab);
        root.setCenter(tabs);
        root.setBottom(buildButtonBar());
        
        Scene scene = new Scene(root, 550, 450);
        setScene(scene);
    }
    
    /**
     * A read-only summary of the indicator and symbol names; nothing on this tab feeds back into
     * settings.
     */
    private VBox createCommonTab() {
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + backgroundColor + ";");
        
        HBox indicatorRow = new HBox(10);
        indicatorRow.setAlignment(Pos.CENTER_LEFT);
        
        Label indicatorLabel = new Label("Indicator:");
        indicatorLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + blackColor + ";");
        indicatorLabel.setPrefWidth(100);
        
        TextField indicatorField = new TextField(settings.indicatorName);
        indicatorField.setEditable(false);
        indicatorField.setPrefWidth(300);
        indicatorField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + blackColor + ";");
        
        indicatorRow.getChildren().addAll(indicatorLabel, indicatorField);
        
        HBox symbolRow = new HBox(10);
        symbolRow.setAlignment(Pos.CENTER_LEFT);
        
        Label symbolLabel = new Label("Symbol:");
        symbolLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + blackColor + ";");
        symbolLabel.setPrefWidth(100);
        
        TextField symbolField = new TextField(symbolName);
        symbolField.setEditable(false);
        symbolField.setPrefWidth(300);
        symbolField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + blackColor + ";");
        
        symbolRow.getChildren().addAll(symbolLabel, symbolField);
        
        content.getChildren().addAll(indicatorRow, symbolRow);
        return content;
    }
    
    private BorderPane buildInputsTab() {
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        root.setStyle("-fx-background-color: " + backgroundColor + ";");
        
        // The table views the inputs list itself, so rows follow its order. refresh() is needed
        // after values are changed by code outside the cells.
        inputTable = new TableView<>(inputs);
        inputTable.setEditable(true);
        inputTable.setStyle(
            "-fx-background-color: " + whiteColor + "; " +
            "-fx-table-cell-border-color: #e0e0e0; " +
            "-fx-selection-bar: " + selectionColor + "; " +
            "-fx-selection-bar-non-focused: " + selectionColor + ";"
        );
        
        TableColumn<InputParameter, String> iconCol = new TableColumn<>("");
        iconCol.setPrefWidth(35);
        iconCol.setSortable(false);
        // The icon column's cell value is the symbol text only; IconCell reads the colour from the
        // row item.
        iconCol.setCellValueFactory(data -> data.getValue().iconSymbolProperty());
        iconCol.setCellFactory(col -> new IconCell());
        
        TableColumn<InputParameter, String> varCol = new TableColumn<>("Variable");
        varCol.setPrefWidth(150);
        varCol.setCellValueFactory(data -> data.getValue().variableProperty());
        varCol.setCellFactory(col -> new VariableCell());
        
        TableColumn<InputParameter, Object> valCol = new TableColumn<>("Value");
        valCol.setPrefWidth(250);
        // Value cells observe valueProperty, so a setValue from a listener or a palette click
        // calls updateItem on the visible cell.
        valCol.setCellValueFactory(data -> data.getValue().valueProperty());
        valCol.setCellFactory(col -> new ValueCell());
        
        inputTable.getColumns().addAll(iconCol, varCol, valCol);
        root.setCenter(inputTable);
        
        VBox buttonPanel = new VBox(10);
        buttonPanel.setPadding(new Insets(0, 0, 0, 10));
        buttonPanel.setAlignment(Pos.TOP_CENTER);
        
        Button loadBtn = new Button("Load");
        loadBtn.setPrefWidth(70);
        loadBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: #000000;");
        // Load and Save work on .set Properties files; the key layout is described at loadPreset
        // and savePreset.
        loadBtn.setOnAction(e -> loadPreset());
        
        Button saveBtn = new Button("Save");
        saveBtn.setPrefWidth(70);
        saveBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: #000000;");
        saveBtn.setOnAction(e -> savePreset());
        
        buttonPanel.getChildren().addAll(loadBtn, saveBtn);
        root.setRight(buttonPanel);
        
        return root;
    }
    
    /**
     * Edits a parameter's value with a control chosen by its type: a CheckBox for bool, a swatch
     * with a palette button for color, and a TextField for every other type, which stores the raw
     * text.
     */
    private class ValueCell extends TableCell<InputParameter, Object> {
        private TextField textField;
        private CheckBox checkBox;
        private HBox colorBox;
        private Rectangle colorSwatch;
        private Label colorLabel;
        private Button dropdownBtn;
        /**
         * The parameter of the row this cell currently shows. The listeners write to it, and it is
         * set to null on empty so a reused cell cannot write into a row it no longer shows.
         */
        private InputParameter item;
        /**
         * True while the cell itself pushes a value into a control or the item, so the listeners
         * skip echoing that change back.
         */
        private boolean updating = false;
        
        public ValueCell() { }
        
        @Override
        protected void updateItem(Object value, boolean empty) {
            super.updateItem(value, empty);
            
            // The row item is needed because its type decides the editor; a cell with no row is
            // blanked.
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setGraphic(null);
                setText(null);
                setStyle("-fx-background-color: transparent;");
                this.item = null;
                return;
            }
            
            item = getTableRow().getItem();
            
            setStyle("-fx-background-color: transparent; -fx-padding: 3 8;");
            String type = item.getType().toLowerCase();
            
            if (type.equals("bool")) {
                // The CheckBox and its listener are created once per cell and reused across rows.
                // The listener reads the item field, so it always writes to the row shown at the
                // time.
                if (checkBox == null) {
                    checkBox = new CheckBox();
                    checkBox.setStyle("-fx-text-fill: " + blackColor + ";");
                    checkBox.selectedProperty().addListener((obs, old, val) -> {
                        if (item != null && !updating) {
                            item.setValue(val);
                        }
                    });
                }
                this.item = item;
                updating = true;
                // updating is raised around setSelected so the listener does not write the
                // displayed value back as if the user had clicked. Boolean.TRUE and the text
                // 'TRUE' both show as checked; anything else shows unchecked.
                checkBox.setSelected(Boolean.parseBoolean(String.valueOf(value)));
                updating = false;
                setGraphic(checkBox);
                setText(null);
            } 
            else if (type.equals("color")) {
                // Unlike the other editors, the colour controls are rebuilt on every update.
                // colorSwatch, colorLabel and dropdownBtn then refer to the newest ones, which
                // updateSwatch and showPalette use.
                colorBox = new HBox(5);
                colorBox.setAlignment(Pos.CENTER_LEFT);
                
                // 'None' in any case shows a transparent swatch labelled None. Any other value
                // passes through toHexColor, e.g. Integer 255 gives '#0000FF'.
                String colorHex = "None".equalsIgnoreCase(String.valueOf(value)) ? "None" : toHexColor(value);
                
                colorSwatch = new Rectangle(20, 14);
                colorSwatch.setStroke(Color.GRAY);
                try {
                    colorSwatch.setFill("None".equalsIgnoreCase(colorHex) ? Color.TRANSPARENT : Color.web(colorHex));
                } catch (Exception e) {
                    colorSwatch.setFill(Color.WHITE);
                }
                
                String displayName = colorName(colorHex);
                colorLabel = new Label(displayName);
                colorLabel.setStyle("-fx-text-fill: " + blackColor + ";");
                colorLabel.setPrefWidth(120);
                
                dropdownBtn = new Button("▼");
                dropdownBtn.setStyle("-fx-background-color: #e0e0e0; -fx-padding: 2 6; -fx-font-size: 8px;");
                this.item = item;
                // The handler reads this.item at click time rather than keeping its own copy.
                dropdownBtn.setOnAction(e -> showPalette(this.item));
                
                colorBox.getChildren().addAll(colorSwatch, colorLabel, dropdownBtn);
                setGraphic(colorBox);
                setText(null);
            } 
            else {
                // The TextField stores whatever the user types as a String value; conversion to
                // int or double happens only in the OK handler.
                if (textField == null) {
                    textField = new TextField();
                    textField.setStyle("-fx-background-color: white; -fx-text-fill: " + blackColor + "; -fx-border-color: #ccc;");
                    
                    // Each keystroke writes the text into the item at once. The updateItem this
                    // triggers finds the same text already in the field and leaves it alone, so
                    // the caret stays where it is.
                    textField.textProperty().addListener((obs, old, newVal) -> {
                        if (item != null && !updating) {
                            updating = true;
                            item.setValue(newVal);
                            updating = false;
                        }
                    });
                    
                    textField.focusedProperty().addListener((obs, old, focused) -> {
                        if (focused) {
                            // selectAll is deferred with Platform.runLater so it runs after the
                            // focus change has been processed.
                            Platform.runLater(() -> textField.selectAll());
                        }
                    });
                }
                
                this.item = item;
                String displayText = String.valueOf(value);
                // The text is replaced only when it differs, again under the updating guard, so a
                // redraw neither fires the listener nor moves the caret.
                if (!displayText.equals(textField.getText())) {
                    updating = true;
                    textField.setText(displayText);
                    updating = false;
                }
                setGraphic(textField);
                setText(null);
            }
        }
        
        /**
         * Opens a popup with None, the 8-by-7 palette grid and Custom. Every choice stores the
         * value as text ('None' or '#RRGGBB') and updates this cell's swatch and label directly.
         * Auto-hide closes the popup on a click outside it.
         */
        private void showPalette(InputParameter input) {
            Popup popup = new Popup();
            popup.setAutoHide(true);
            
            VBox content = new VBox(5);
            content.setStyle("-fx-background-color: white; -fx-border-color: #999; -fx-border-width: 1; -fx-padding: 8;");
            
            Button noneBtn = new Button("None");
            noneBtn.setPrefWidth(196);
            noneBtn.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            noneBtn.setOnAction(e -> {
                input.setValue("None");
                updateSwatch("None");
                popup.hide();
            });
            
            GridPane grid = new GridPane();
            grid.setHgap(2);
            grid.setVgap(2);
            
            for (int row = 0; row < palette.length; row++) {
                for (int col = 0; col < palette[row].length; col++) {
                    String colorHex = palette[row][col];
                    Rectangle swatch = new Rectangle(22, 18);
                    try { 
                        swatch.setFill(Color.web(colorHex)); 
                    } catch (Exception e) { 
                        swatch.setFill(Color.WHITE); 
                    }
                    swatch.setStroke(Color.LIGHTGRAY);
                    swatch.setStrokeWidth(0.5);
                    // On hover the swatch border thickens to show which colour a click will pick.
                    swatch.setOnMouseEntered(e -> { 
                        swatch.setStroke(Color.BLACK); 
                        swatch.setStrokeWidth(1.5); 
                    });
                    swatch.setOnMouseExited(e -> { 
                        swatch.setStroke(Color.LIGHTGRAY); 
                        swatch.setStrokeWidth(0.5); 
                    });
                    swatch.setOnMouseClicked(e -> {
                        input.setValue(colorHex);
                        updateSwatch(colorHex);
                        popup.hide();
                    });
                    grid.add(swatch, col, row);
                }
            }
            
            Button customBtn = new Button("Custom");
            customBtn.setPrefWidth(196);
            customBtn.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            // The popup is hidden first. If the current value is '#RRGGBB' it seeds the Swing
            // chooser, e.g. '#1E90FF' gives red 30, green 144 and blue 255; any other value starts
            // the chooser at white.
            customBtn.setOnAction(e -> {
                popup.hide();
                java.awt.Color initial = java.awt.Color.WHITE;
                try {
                    String currentVal = String.valueOf(input.getValue());
                    if (currentVal.startsWith("#")) {
                        int r = Integer.parseInt(currentVal.substring(1, 3), 16);
                        int g = Integer.parseInt(currentVal.substring(3, 5), 16);
                        int b = Integer.parseInt(currentVal.substring(5, 7), 16);
                        initial = new java.awt.Color(r, g, b);
                    }
                } catch (Exception ignored) {}
                
                java.awt.Color initialFinal = initial;
                final java.awt.Color[] resultColor = new java.awt.Color[1];
                try {
                    // JColorChooser is a Swing dialog, so it runs on the Swing event thread.
                    // invokeAndWait returns only after the dialog closes, so resultColor is set
                    // before it is read below.
                    javax.swing.SwingUtilities.invokeAndWait(() -> {
                        resultColor[0] = javax.swing.JColorChooser.showDialog(
                            null, "Custom Color", initialFinal);
                    });
                } catch (Exception ex) { ex.printStackTrace(); }
                
                // A null result means the chooser was cancelled, and the value stays as it was.
                // Otherwise the colour is stored as uppercase '#RRGGBB', e.g. (30, 144, 255) gives
                // '#1E90FF'.
                if (resultColor[0] != null) {
                    String hex = String.format("#%02X%02X%02X", 
                        resultColor[0].getRed(), resultColor[0].getGreen(), resultColor[0].getBlue());
                    input.setValue(hex);
                    updateSwatch(hex);
                }
            });
            
            content.getChildren().addAll(noneBtn, grid, customBtn);
            popup.getContent().add(content);
            
            // The popup opens just below the dropdown button, at the button's screen position plus
            // its height.
            Point2D point = dropdownBtn.localToScreen(0, 0);
            popup.show(dropdownBtn, point.getX(), point.getY() + dropdownBtn.getHeight());
        }
        
        /**
         * The null checks cover a call made before any colour editor exists. An unparseable value
         * paints the swatch white, and colorName then labels it with the value itself.
         */
        private void updateSwatch(String colorValue) {
            if (colorSwatch != null) {
                try { 
                    if ("None".equalsIgnoreCase(colorValue)) {
                        colorSwatch.setFill(Color.TRANSPARENT);
                    } else {
                        colorSwatch.setFill(Color.web(colorValue)); 
                    }
                } catch (Exception e) { 
                    colorSwatch.setFill(Color.WHITE); 
                }
            }
            if (colorLabel != null) {
                colorLabel.setText(colorName(colorValue));
            }
        }
    }
    
    /**
     * Turns a colour value into display text. Null gives '#FFFFFF'. An Integer keeps its low 24
     * bits, e.g. 16711680 gives '#FF0000'. Text starting with '#' or '0x' is returned unchanged,
     * and decimal text is converted like an Integer. Other text is kept if Color.web accepts it,
     * such as a CSS colour name; otherwise the result is '#FFFFFF'.
     */
    private String toHexColor(Object value) {
        if (value == null) return "#FFFFFF";
        if (value instanceof Integer) {
            int color = (Integer) value;
            return String.format("#%02X%02X%02X", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
        }
        String str = String.valueOf(value);
        if (str.startsWith("#") || str.startsWith("0x")) return str;
        try { 
            int color = Integer.parseInt(str); 
            return String.format("#%02X%02X%02X", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF); 
        } catch (Exception e) {
            try { 
                Color.web(str); 
                return str; 
            } catch (Exception ex) { 
                return "#FFFFFF"; 
            }
        }
    }
    
    /**
     * Returns a display name. Null or 'None' gives 'None'. A hex found in colorNames gives its
     * name in any case, e.g. '#ff0000' gives 'Red'. Text equal to a stored name in any case gives
     * the stored spelling, so 'red' gives 'Red'. Anything else is returned as is.
     */
    private String colorName(String hex) {
        if (hex == null) return "None";
        if ("None".equalsIgnoreCase(hex)) return "None";
        String upper = hex.toUpperCase();
        if (colorNames.containsKey(upper)) return colorNames.get(upper);
        for (Map.Entry<String,String> entry : colorNames.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(hex)) return entry.getValue();
        }
        return hex;
    }
    
    /**
     * Reads a .set Properties file. Each input whose variable name is a key gets that text parsed
     * by its type, and a missing key leaves the value as it is. Buffer keys are read only when
     * '__buffer_count__' exists, and only for rows the Colors tab has.
     */
    private void loadPreset() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Load Preset");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Preset Files", "*.set"));
        
        // Starts in the last used folder if it still exists, otherwise in the preset folder, which
        // presetDirectory creates when it is absent.
        if (lastPresetDir != null && lastPresetDir.exists()) {
            fc.setInitialDirectory(lastPresetDir);
        } else {
            File presetDir = presetDirectory();
            if (presetDir.exists()) fc.setInitialDirectory(presetDir);
        }
        
        // The file chooser is attached to the dialog's owner when there is one.
        File file = fc.showOpenDialog(getOwner() != null ? getOwner() : this);
        if (file != null) {
            // The folder is remembered as soon as a file is chosen, even if loading then fails.
            lastPresetDir = file.getParentFile();
            try {
                Properties props = new Properties();
                try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
                    props.load(fis);
                }
                
                // Load input values
                for (InputParameter input : inputs) {
                    String value = props.getProperty(input.getVariable());
                    if (value != null) {
                        input.setValue(parseValue(input.getType(), value));
                    }
                }
                // The values were changed outside the cells, so the table is refreshed to redraw
                // them.
                inputTable.refresh();
                
                // Load buffer colors, widths, styles
                String bufCountStr = props.getProperty("__buffer_count__");
                if (bufCountStr != null) {
                    // A non-numeric count throws into the outer catch, after the input values have
                    // already been applied. The loop stops at the smaller of the saved count and
                    // the rows shown, so a 3-buffer preset on a 2-buffer dialog sets only rows 0
                    // and 1.
                    int savedBuf = Integer.parseInt(bufCountStr);
                    for (int i = 0; i < Math.min(savedBuf, bufferColorButtons.size()); i++) {
                        String colorHex = props.getProperty("__buffer_color_" + i + "__");
                        if (colorHex != null && !colorHex.isEmpty()) {
                            // The saved hex is looked up in uppercase for a name, falling back to
                            // the hex itself. applyButtonColor also stores the hex as the button's
                            // user data, where Save and OK read it.
                            String name = colorNames.getOrDefault(colorHex.toUpperCase(), colorHex);
                            applyButtonColor(bufferColorButtons.get(i), colorHex, name);
                        }
                        
                        String widthStr = props.getProperty("__buffer_width_" + i + "__");
                        if (widthStr != null && i < bufferWidthBoxes.size()) {
                            // Widths are saved as combo text such as '2.', so the saved string is
                            // set back directly.
                            bufferWidthBoxes.get(i).setValue(widthStr);
                        }
                        
                        String styleVal = props.getProperty("__buffer_style_" + i + "__");
                        if (styleVal != null && i < bufferStyleBoxes.size()) {
                            try {
                                // Styles are saved as names such as 'Dash', which fail parseInt
                                // and are set as written. A numeric value such as '2' or '2.' maps
                                // through styleName to 'Dot', and an out-of-range number maps to
                                // 'Solid'.
                                int style = Integer.parseInt(styleVal.replace(".", "").trim());
                                bufferStyleBoxes.get(i).setValue(styleName(style));
                            } catch (NumberFormatException e) {
                                bufferStyleBoxes.get(i).setValue(styleVal);
                            }
                        }
                    }
                }
                
            } catch (Exception e) {
                showError("Error", "Failed to load preset: " + e.getMessage());
            }
        }
    }
    
    /**
     * Writes every input as variable=text using String.valueOf. When the Colors tab has rows, it
     * also writes '__buffer_count__' plus '__buffer_color_i__', '__buffer_width_i__' and
     * '__buffer_style_i__' keys for each row. A null colour or combo value is skipped, so Load
     * leaves that setting unchanged.
     */
    private void savePreset() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Save Preset");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Preset Files", "*.set"));
        
        if (lastPresetDir != null && lastPresetDir.exists()) {
            fc.setInitialDirectory(lastPresetDir);
        } else {
            File presetDir = presetDirectory();
            if (presetDir.exists()) fc.setInitialDirectory(presetDir);
        }
        
        // The suggested file name is the indicator name plus '.set'.
        fc.setInitialFileName(settings.indicatorName + ".set");
        
        File file = fc.showSaveDialog(getOwner() != null ? getOwner() : this);
        if (file != null) {
            lastPresetDir = file.getParentFile();
            try {
                Properties props = new Properties();
                
                // Save input values
                for (InputParameter input : inputs) {
                    props.setProperty(input.getVariable(), String.valueOf(input.getValue()));
                }
                
                // Save buffer colors, widths, styles
                if (!bufferColorButtons.isEmpty()) {
                    // The saved count is the number of rows in the Colors tab, which limits the
                    // indices Load will read.
                    props.setProperty("__buffer_count__", String.valueOf(bufferColorButtons.size()));
                    for (int i = 0; i < bufferColorButtons.size(); i++) {
                        String colorHex = (String) bufferColorButtons.get(i).getUserData();
                        if (colorHex != null) {
                            props.setProperty("__buffer_color_" + i + "__", colorHex);
                        }
                        if (i < bufferWidthBoxes.size() && bufferWidthBoxes.get(i).getValue() != null) {
                            props.setProperty("__buffer_width_" + i + "__", bufferWidthBoxes.get(i).getValue());
                        }
                        if (i < bufferStyleBoxes.size() && bufferStyleBoxes.get(i).getValue() != null) {
                            props.setProperty("__buffer_style_" + i + "__", bufferStyleBoxes.get(i).getValue());
                        }
                    }
                }
                
                // Properties.store escapes keys and values and writes the header as a comment
                // line, which Properties.load in loadPreset skips.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                    // Built-in indicators have no source file; fall back to the indicator name
                    props.store(fos, "Indicator Preset - "
                        + (this.file != null ? this.file.getName() : settings.indicatorName));
                }
            } catch (Exception e) {
                showError("Error", "Failed to save preset: " + e.getMessage());
            }
        }
    }
    
    /**
     * Uses the APPDATA environment variable with backslash separators when it is set, otherwise a
     * folder under .config in the user's home. mkdirs creates the path on first use; callers still
     * check exists() because creation can fail.
     */
    private File presetDirectory() {
        String appData = System.getenv("APPDATA");
        File dir = appData != null ? 
            new File(appData + "\\BSTrader\\BSL\\Presets") : 
            new File(System.getProperty("user.home") + "/.config/BSTrader/BSL/Presets");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
    
    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (getOwner() != null) alert.initOwner(getOwner());
        alert.showAndWait();
    }
    
    /**
     * The alert is attached to this dialog's owner when there is one, and showAndWait blocks until
     * it is dismissed. parseInputs can call this before the dialog itself is shown.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (getOwner() != null) alert.initOwner(getOwner());
        alert.showAndWait();
    }
    
    /**
     * Colors tab: a single table with one row per buffer.
     * Columns: "#" | "Color" | "Width" | "Style".
     */
    private VBox buildColorsTab() {
        VBox content = new VBox(0);
        content.setStyle("-fx-background-color: " + backgroundColor + ";");
        
        // With no known buffers the tab shows only a note, and the control lists stay empty, so
        // OK, Save and Load skip buffer settings.
        if (bufferCount <= 0) {
            Label noBuffers = new Label("Color settings are configured in the Inputs tab for color parameters.\n\n" +
                "Click the dropdown button (\u25bc) next to any color parameter to open the color palette.");
            noBuffers.setStyle("-fx-text-fill: " + blackColor + ";");
            noBuffers.setWrapText(true);
            noBuffers.setPadding(new Insets(20));
            content.getChildren().add(noBuffers);
            return content;
        }
        
        // ── Table header ──
        GridPane grid = new GridPane();
        grid.setStyle("-fx-background-color: #ffffff;");
        grid.setHgap(0);
        grid.setVgap(0);
        
        // Fixed column widths keep the header and buffer rows aligned, since both are plain grid
        // cells rather than a TableView.
        ColumnConstraints colNum = new ColumnConstraints(35);
        ColumnConstraints colColor = new ColumnConstraints(180);
        ColumnConstraints colWidth = new ColumnConstraints(160);
        ColumnConstraints colStyle = new ColumnConstraints(160);
        grid.getColumnConstraints().addAll(colNum, colColor, colWidth, colStyle);
        
        String headerBase = "-fx-background-color: #e8e8e8; -fx-padding: 6 8; " +
            "-fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: #333; " +
            "-fx-border-color: #ccc; -fx-border-width: 0 1 1 0;";
        Label headerNum = new Label("#"); headerNum.setStyle(headerBase); headerNum.setMaxWidth(Double.MAX_VALUE);
        Label headerColor = new Label("Color"); headerColor.setStyle(headerBase); headerColor.setMaxWidth(Double.MAX_VALUE);
        Label headerWidth = new Label("Width"); headerWidth.setStyle(headerBase); headerWidth.setMaxWidth(Double.MAX_VALUE);
        Label headerStyle = new Label("Style"); headerStyle.setStyle(headerBase); headerStyle.setMaxWidth(Double.MAX_VALUE);
        grid.addRow(0, headerNum, headerColor, headerWidth, headerStyle);
        
        // ── Clear the lists of row controls ──
        bufferColorButtons.clear();
        bufferWidthBoxes.clear();
        bufferStyleBoxes.clear();
        
        // ── One row per buffer ──
        for (int i = 0; i < bufferCount; i++) {
            // idx is a per-iteration copy, so each button's handler captures its own buffer index.
            int idx = i;
            // An index past the end of a shorter array falls back to colour 0, width 1 and style
            // 0, because openWithSettings may supply arrays whose length differs from bufferCount.
            int color = (bufferColors != null && i < bufferColors.length) ? bufferColors[i] : 0;
            int width = (bufferWidths != null && i < bufferWidths.length) ? bufferWidths[i] : 1;
            int style = (bufferStyles != null && i < bufferStyles.length) ? bufferStyles[i] : 0;
            
            // For example, colour 0x1E90FF becomes '#1E90FF', which has no colorNames entry and is
            // therefore shown as the hex.
            String hex = intToHex(color);
            String name = colorNames.getOrDefault(hex.toUpperCase(), hex);
            
            // Even rows get a white background and odd rows a light grey one.
            String cellBase = "-fx-padding: 4 8; -fx-border-color: #ddd; " +
                "-fx-border-width: 0 1 1 0; -fx-background-color: " + 
                ((i % 2 == 0) ? "#ffffff" : "#f9f9f9") + ";";
            
            // ── Buffer number ──
            Label numLabel = new Label(String.valueOf(i));
            numLabel.setStyle(cellBase + " -fx-font-size: 12px; -fx-text-fill: #333;");
            numLabel.setMaxWidth(Double.MAX_VALUE);
            
            // ── Color: button opening the palette, showing swatch + name ──
            Button btn = new Button();
            btn.setMaxWidth(Double.MAX_VALUE);
            applyButtonColor(btn, hex, name);
            // A click opens the palette below this button; the chosen hex is stored on the button
            // itself.
            btn.setOnAction(e -> showColorPalette(btn, idx));
            bufferColorButtons.add(btn);
            
            // ── Width ──
            ComboBox<String> widthBox = new ComboBox<>();
            widthBox.getItems().addAll("1.", "2.", "3.", "4.", "5.");
            // Widths are shown as '1.' to '5.'. A width outside that range is still set as the
            // value, e.g. '7.', and the OK handler strips the dot to read it back.
            widthBox.setValue(width + ".");
            widthBox.setMaxWidth(Double.MAX_VALUE);
            widthBox.setStyle("-fx-font-size: 12px;");
            bufferWidthBoxes.add(widthBox);
            
            // ── Style ──
            ComboBox<String> styleBox = new ComboBox<>();
            styleBox.getItems().addAll("Solid", "Dash", "Dot", "DashDot", "DashDotDot");
            // The stored int picks its name from lineStyleNames, e.g. 2 gives 'Dot'.
            styleBox.setValue(styleName(style));
            styleBox.setMaxWidth(Double.MAX_VALUE);
            styleBox.setStyle("-fx-font-size: 12px;");
            bufferStyleBoxes.add(styleBox);
            
            // Row 0 holds the header, so buffer i goes on grid row i + 1.
            grid.addRow(i + 1, numLabel, btn, widthBox, styleBox);
        }
        
        ScrollPane sp = new ScrollPane(grid);
        sp.setFitToWidth(true);
        sp.setStyle("-fx-background-color: #ffffff;");
        // The scroll pane grows to fill the tab, so a long buffer list scrolls.
        VBox.setVgrow(sp, Priority.ALWAYS);
        
        content.getChildren().add(sp);
        return content;
    }
    
    /**
     * Apply a color to the button: swatch + name; the hex value is kept as user data.
     */
    private void applyButtonColor(Button btn, String hex, String name) {
        // An unparseable hex draws a black swatch. The hex string is stored as user data either
        // way; savePreset writes it and the OK handler converts it with parseHexColor.
        Rectangle swatch = new Rectangle(16, 16);
        try { swatch.setFill(javafx.scene.paint.Color.web(hex)); }
        catch (Exception e) { swatch.setFill(javafx.scene.paint.Color.BLACK); }
        swatch.setStroke(javafx.scene.paint.Color.GRAY);
        swatch.setStrokeWidth(0.5);
        
        Label text = new Label("  " + name);
        text.setStyle("-fx-font-size: 12px; -fx-text-fill: #333;");
        
        HBox content = new HBox(6, swatch, text);
        content.setAlignment(Pos.CENTER_LEFT);
        
        btn.setGraphic(content);
        btn.setText("");
        btn.setStyle("-fx-background-color: transparent; -fx-padding: 3 8; -fx-cursor: hand;");
        // User data is the only place a row's chosen colour is kept.
        btn.setUserData(hex);
    }
    
    /**
     * Color palette for the Colors table.
     * Opens below the button and changes the color of that buffer.
     */
    private void showColorPalette(Button triggerBtn, int bufferIndex) {
        // Each palette cell applies its colour to the trigger button and closes the popup. Nothing
        // else changes until OK or Save reads the button's user data.
        Popup popup = new Popup();
        popup.setAutoHide(true);
        
        VBox content = new VBox(4);
        content.setStyle("-fx-background-color: #f0f0f0; " +
            "-fx-border-color: #888; -fx-border-width: 1; -fx-padding: 6;");
        
        GridPane grid = new GridPane();
        grid.setHgap(2);
        grid.setVgap(2);
        
        for (int row = 0; row < palette.length; row++) {
            for (int col = 0; col < palette[row].length; col++) {
                String colorHex = palette[row][col];
                Button cell = new Button();
                cell.setMinSize(22, 22);
                cell.setMaxSize(22, 22);
                cell.setPrefSize(22, 22);
                cell.setStyle("-fx-background-color: " + colorHex + "; " +
                    "-fx-border-color: #aaa; -fx-border-width: 0.5; " +
                    "-fx-cursor: hand; -fx-padding: 0;");
                
                cell.setOnAction(e -> {
                    applyButtonColor(triggerBtn, colorHex, colorNames.getOrDefault(colorHex.toUpperCase(), colorHex));
                    popup.hide();
                });
                
                grid.add(cell, col, row);
            }
        }
        
        content.getChildren().add(grid);
        popup.getContent().add(content);
        
        // Position below the clicked button
        javafx.geometry.Bounds bounds = triggerBtn.localToScreen(triggerBtn.getBoundsInLocal());
        // localToScreen returns null when the button is not in a showing window; the popup is then
        // shown on the button's window without explicit coordinates.
        if (bounds != null) {
            popup.show(triggerBtn, bounds.getMinX(), bounds.getMaxY() + 2);
        } else {
            popup.show(triggerBtn.getScene().getWindow());
        }
    }
    
    /**
     * Keeps only the low 24 bits as uppercase RRGGBB, e.g. 255 gives '#0000FF'; any bits above
     * them are dropped.
     */
    private String intToHex(int color) {
        return String.format("#%02X%02X%02X", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }
    
    /**
     * The inverse of intToHex: '#1E90FF' gives 0x1E90FF. The leading '#' is optional, and null or
     * non-hex text returns 0.
     */
    private int parseHexColor(String hex) {
        try {
            if (hex.startsWith("#")) hex = hex.substring(1);
            return Integer.parseInt(hex, 16);
        } catch (Exception e) {
            return 0x000000;
        }
    }
    
    // Line styles for color dialog
    private static final String[] lineStyleNames = {
        "Solid", "Dash", "Dot", "DashDot", "DashDotDot"
    };
    
    /**
     * Indexes lineStyleNames, which matches the 0 to 4 style ints in the buffer arrays. An
     * out-of-range value such as -1 or 7 gives 'Solid'.
     */
    private static String styleName(int style) {
        if (style >= 0 && style < lineStyleNames.length) return lineStyleNames[style];
        return lineStyleNames[0];
    }
    
    /**
     * The reverse of styleName. Names match in any case, e.g. 'dash' gives 1. Otherwise the dots
     * are removed and the rest is parsed, so '3.' gives 3. Null or unparseable text gives 0.
     */
    private static int styleIndex(String name) {
        if (name == null) return 0;
        for (int i = 0; i < lineStyleNames.length; i++) {
            if (lineStyleNames[i].equalsIgnoreCase(name)) return i;
        }
        try { return Integer.parseInt(name.replace(".","").trim()); } 
        catch (Exception e) { return 0; }
    }
    
    private VBox buildVisualizationTab() {
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + backgroundColor + ";");
        
        CheckBox showInDataWindow = new CheckBox("Show in Data Window");
        showInDataWindow.setSelected(true);
        showInDataWindow.setStyle("-fx-text-fill: " + blackColor + ";");
        
        content.getChildren().add(showInDataWindow);
        return content;
    }
    
    /**
     * Builds OK, Cancel and Reset, aligned right. Only OK fills settings.values and the buffer
     * arrays; Cancel and Reset leave settings as they are.
     */
    private HBox buildButtonBar() {
        HBox buttonBar = new HBox(10);
        buttonBar.setPadding(new Insets(15));
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setStyle("-fx-background-color: " + backgroundColor + "; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");
        
        Button okButton = new Button("OK");
        okButton.setPrefWidth(80);
        okButton.setStyle("-fx-background-color: " + accentColor + "; -fx-text-fill: white; -fx-font-weight: bold;");
        okButton.setOnAction(e -> {
            // confirmed is set before the conversion. The dialog then closes, and
            // showAndGetSettings returns this settings object.
            settings.confirmed = true;
            // ✅ Convert all input values to correct types before storing
            for (InputParameter input : inputs) {
                Object val = input.getValue();
                String typeLower = input.getType().toLowerCase();
                
                // Ensure int/double params are proper Number types
                if (val != null && (typeLower.equals("int") || typeLower.equals("double"))) {
                    String intStr = String.valueOf(val).trim();
                    try {
                        if (typeLower.equals("int")) {
                            val = Integer.parseInt(intStr);
                        } else {
                            val = Double.parseDouble(intStr);
                        }
                    } catch (Exception ex) {
                        // Try parsing as raw number or keep as-is
                        try {
                            if (typeLower.equals("int")) {
                                val = (int) Double.parseDouble(intStr);
                            }
                        } catch (Exception e2) {
                            val = val; // keep original
                        }
                    }
                }
                // settings.values is a LinkedHashMap, so its keys keep the table's order.
                settings.values.put(input.getVariable(), val);
            }
            // Collect buffer configurations
            if (!bufferColorButtons.isEmpty()) {
                settings.bufferCount = bufferColorButtons.size();
                settings.bufferColors = new int[settings.bufferCount];
                settings.bufferWidths = new int[settings.bufferCount];
                settings.bufferStyles = new int[settings.bufferCount];
                for (int i = 0; i < settings.bufferCount; i++) {
                    String hex = (String) bufferColorButtons.get(i).getUserData();
                    settings.bufferColors[i] = parseHexColor(hex);
                    try { settings.bufferWidths[i] = Integer.parseInt(bufferWidthBoxes.get(i).getValue().replace(".","").trim()); }
                    catch (Exception ex) { settings.bufferWidths[i] = 1; }
                    settings.bufferStyles[i] = styleIndex(bufferStyleBoxes.get(i).getValue());
                }
            }
            close();
        });
        
        Button cancelButton = new Button("Cancel");
        cancelButton.setPrefWidth(80);
        cancelButton.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: #000000;");
        // Cancel leaves values empty and confirmed false. Closing with the window's own close
        // button gives the same result, since confirmed starts false.
        cancelButton.setOnAction(e -> {
            settings.confirmed = false;
            close();
        });
        
        Button resetButton = new Button("Reset");
        resetButton.setPrefWidth(80);
        resetButton.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: #000000;");
        resetButton.setOnAction(e -> {
            resetToDefaults();
        });
        
        buttonBar.getChildren().addAll(okButton, cancelButton, resetButton);
        return buttonBar;
    }
    
    /**
     * Re-parses each input's original default text. Buffer colours, widths and styles are not
     * reset.
     */
    private void resetToDefaults() {
        for (InputParameter input : inputs) {
            input.setValue(parseValue(input.getType(), input.getDefaultValue()));
        }
        inputTable.refresh();
    }
    
    /**
     * Blocks until the dialog closes, then returns the same IndicatorSettings object whether or
     * not OK was pressed; callers tell the cases apart by confirmed.
     */
    public IndicatorSettings showAndGetSettings() {
        showAndWait();
        return settings;
    }
    
    public static IndicatorSettings open(File file, String symbolName) {
        IndicatorDialog dialog = new IndicatorDialog(file, symbolName);
        return dialog.showAndGetSettings();
    }
    
    /**
     * Open dialog pre-filled with existing settings
     */
    public static IndicatorSettings openWithSettings(File file, String symbolName, IndicatorSettings existingSettings) {
        // The constructor has already parsed the file and built the scene; the code below
        // overrides that state.
        IndicatorDialog dialog = new IndicatorDialog(file, symbolName);
        
        // Pre-fill buffer config if available
        if (existingSettings != null && existingSettings.bufferCount > 0) {
            // The existing arrays are assigned, not copied, so the dialog reads them directly.
            // buildScene then runs again so the Colors tab shows these values and the control
            // lists are rebuilt.
            dialog.bufferCount = existingSettings.bufferCount;
            dialog.bufferColors = existingSettings.bufferColors;
            dialog.bufferWidths = existingSettings.bufferWidths;
            dialog.bufferStyles = existingSettings.bufferStyles;
            dialog.bufferLabels = existingSettings.bufferLabels;
            dialog.buildScene(); // rebuild with proper tabs
        }
        
        // Pre-fill input values
        if (existingSettings != null && existingSettings.values != null) {
            // Only keys that are present with non-null values override the parsed defaults, and
            // settings for variables no longer in the file are ignored. inputTable refers to the
            // table from the latest buildScene, so this refresh redraws the table that will be
            // shown.
            for (InputParameter input : dialog.inputs) {
                Object val = existingSettings.values.get(input.getVariable());
                if (val != null) {
                    input.setValue(val);
                }
            }
            dialog.inputTable.refresh();
        }
        
        return dialog.showAndGetSettings();
    }
    
    /**
     * Open built-in indicator dialog without an explicit owner window
     */
    public static IndicatorSettings openBuiltIn(String indicatorName,
                                                String symbolName,
                                                LinkedHashMap<String, Object[]> parameters) {
        return openBuiltIn(indicatorName, symbolName, parameters, null, null, null, null);
    }
    
    /**
     * Open indicator dialog with pre-defined parameters (for built-in indicators)
     * @param indicatorName The name of the indicator
     * @param symbolName The symbol name
     * @param parameters LinkedHashMap: variableName -> {type, defaultValueObject}
     *                   Example: {"InpPeriod" -> {"int", 14}, "InpColor" -> {"color", "#FFFFFF"}}
     * @param ownerWindow Parent window for modal display
     * @return IndicatorSettings with user-modified values
     */
    public static IndicatorSettings openBuiltIn(String indicatorName,
                                                String symbolName,
                                                LinkedHashMap<String, Object[]> parameters,
                                                Window ownerWindow) {
        return openBuiltIn(indicatorName, symbolName, parameters, ownerWindow, null, null, null);
    }
    
    /**
     * Open built-in indicator with current buffer properties pre-loaded
     */
    public static IndicatorSettings openBuiltIn(String indicatorName,
                                                String symbolName,
                                                LinkedHashMap<String, Object[]> parameters,
                                                Window ownerWindow,
                                                int[] currentBufferColors,
                                                int[] currentBufferWidths,
                                                int[] currentBufferStyles) {
        // Every built-in overload ends here. Null arrays mean the indicator's defaults from
        // applyIndicatorDefaults are shown unchanged.
        IndicatorDialog dialog = new IndicatorDialog(indicatorName, symbolName, parameters, ownerWindow,
            currentBufferColors, currentBufferWidths, currentBufferStyles);
        return dialog.showAndGetSettings();
    }
    
    /**
     * Private constructor for built-in indicators with pre-defined parameters
     */
    private IndicatorDialog(String indicatorName, String symbolName, LinkedHashMap<String, Object[]> parameters, Window ownerWindow) {
        this(indicatorName, symbolName, parameters, ownerWindow, null, null, null);
    }
    
    /**
     * Constructor with pre-loaded buffer properties
     */
    private IndicatorDialog(String indicatorName, String symbolName, LinkedHashMap<String, Object[]> parameters, Window ownerWindow,
                            int[] currentBufferColors, int[] currentBufferWidths, int[] currentBufferStyles) {
        // file stays null on this path, which is why savePreset falls back to the indicator name
        // for its header.
        this.file = null; // No file for built-in indicators
        this.symbolName = symbolName;
        this.settings = new IndicatorSettings();
        this.settings.indicatorName = indicatorName;
        this.settings.symbolName = symbolName;
        
        // Attach to window
        if (ownerWindow != null) {
            // An explicit owner takes precedence; otherwise the first showing Stage is used, as in
            // the file constructor.
            initOwner(ownerWindow);
        } else {
            // Auto-detect active window
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage && w.isShowing()) {
                    initOwner(w);
                    break;
                }
            }
        }
        
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        setTitle("Custom Indicator - " + indicatorName);
        setResizable(true);
        setMinWidth(550);
        setMinHeight(450);
        try {
            getIcons().add(new Image(getClass().getResourceAsStream("/icons/indicator.png")));
        } catch (Exception ignored) {}
        
        // Parse parameters from the provided map
        if (parameters != null) {
            // Each map value is {type, default}: index 0 must be a String type name and index 1
            // the default object, e.g. {"int", 14}. The default is used as given, without
            // parseValue. Its String.valueOf text is kept for Reset, so Reset on that example
            // gives Integer 14 through parseValue("int", "14").
            for (Map.Entry<String, Object[]> entry : parameters.entrySet()) {
                String varName = entry.getKey();
                Object[] typeAndDefault = entry.getValue();
                String type = (String) typeAndDefault[0];
                Object defaultValue = typeAndDefault[1];
                String defaultValueStr = String.valueOf(defaultValue);
                
                inputs.add(new InputParameter(type, varName, defaultValue, defaultValueStr));
            }
        }
        
        System.out.println("✅ Built-in indicator dialog: " + indicatorName + " with " + inputs.size() + " parameters");
        
        // Buffer defaults by indicator type
        applyIndicatorDefaults(indicatorName);
        
        // Override with current chart buffer properties
        if (currentBufferColors != null && bufferColors != null) {
            // Chart values overwrite the defaults element by element, up to the shorter array.
            // When the name has no defaults the arrays are null, the chart values are not used,
            // and the Colors tab has no rows.
            for (int i = 0; i < Math.min(currentBufferColors.length, bufferColors.length); i++) {
                bufferColors[i] = currentBufferColors[i];
            }
        }
        if (currentBufferWidths != null && bufferWidths != null) {
            for (int i = 0; i < Math.min(currentBufferWidths.length, bufferWidths.length); i++) {
                bufferWidths[i] = currentBufferWidths[i];
            }
        }
        if (currentBufferStyles != null && bufferStyles != null) {
            for (int i = 0; i < Math.min(currentBufferStyles.length, bufferStyles.length); i++) {
                bufferStyles[i] = currentBufferStyles[i];
            }
        }
        
        // Built last so the Colors tab sees the merged buffer values.
        buildScene();
    }
    
    /**
     * Set default buffer count, labels, colors, widths, styles based on indicator type.
     */
    private void applyIndicatorDefaults(String indicatorName) {
        // Map display name to short indicator id
        String bslName = indicatorName;
        // First maps menu display names to short ids. A name with no case here passes through
        // unchanged, so ids such as 'MACD', 'ADX' or 'Ichimoku' given directly still match the
        // switch below.
        switch (indicatorName) {
            case "Moving Average (SMA)": bslName = "SMA"; break;
            case "Exponential MA (EMA)": bslName = "EMA"; break;
            case "Bollinger Bands": bslName = "BollingerBands"; break;
            case "Parabolic SAR": bslName = "ParabolicSAR"; break;
            case "Stochastic Oscillator": bslName = "Stochastic"; break;
            case "Williams %R": bslName = "Williams"; break;
            case "Standard Deviation": bslName = "StdDev"; break;
            case "Money Flow Index": bslName = "MFI"; break;
            case "Accumulation/Distribution": bslName = "AD"; break;
            case "Awesome Oscillator": bslName = "AO"; break;
            case "Gator Oscillator": bslName = "GatorOscillator"; break;
            case "Market Facilitation Index": bslName = "BW_MFI"; break;
            case "Relative Strength Index (RSI)": bslName = "RSI"; break;
            case "Commodity Channel Index (CCI)": bslName = "CCI"; break;
            case "Average True Range (ATR)": bslName = "ATR"; break;
            case "Force Index": bslName = "ForceIndex"; break;
            case "On Balance Volume": bslName = "OBV"; break;
            case "Bears Power": bslName = "BearsPower"; break;
            case "Bulls Power": bslName = "BullsPower"; break;
        }
        
        // Each case sets all five buffer fields together, with arrays of length bufferCount, which
        // buildColorsTab relies on. On the built-in path an unmatched id leaves bufferCount at 0
        // and the arrays null.
        switch (bslName) {
            case "SMA":
            case "EMA":
                bufferCount = 1;
                bufferLabels = new String[]{"Line"};
                bufferColors = new int[]{0xFF8C00}; // orange
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "BollingerBands":
                bufferCount = 3;
                bufferLabels = new String[]{"Upper Band", "Middle Band", "Lower Band"};
                bufferColors = new int[]{0x808080, 0xFF0000, 0x808080};
                bufferWidths = new int[]{1, 1, 1};
                bufferStyles = new int[]{0, 0, 0};
                break;
            case "Envelopes":
                bufferCount = 2;
                bufferLabels = new String[]{"Upper", "Lower"};
                bufferColors = new int[]{0x00FF, 0xFF0000};
                bufferWidths = new int[]{1, 1};
                bufferStyles = new int[]{0, 0};
                break;
            case "Ichimoku":
                bufferCount = 5;
                bufferLabels = new String[]{"Tenkan-sen", "Kijun-sen", "Senkou Span A", "Senkou Span B", "Chikou Span"};
                bufferColors = new int[]{0xFF0000, 0x0000FF, 0x228B22, 0xFF4500, 0x808080};
                bufferWidths = new int[]{1, 1, 1, 1, 1};
                bufferStyles = new int[]{0, 0, 0, 0, 0};
                break;
            case "ParabolicSAR":
                bufferCount = 1;
                bufferLabels = new String[]{"SAR"};
                bufferColors = new int[]{0x00FF00};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "RSI":
                bufferCount = 1;
                bufferLabels = new String[]{"RSI"};
                bufferColors = new int[]{0x1E90FF};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "MACD":
                bufferCount = 3;
                bufferLabels = new String[]{"MACD Line", "Signal Line", "Histogram"};
                bufferColors = new int[]{0xC0C0C0, 0xFF0000, 0x006400};
                bufferWidths = new int[]{1, 1, 1};
                bufferStyles = new int[]{0, 0, 0};
                break;
            case "Stochastic":
                bufferCount = 2;
                bufferLabels = new String[]{"%K", "%D"};
                bufferColors = new int[]{0x00FF00, 0xFF0000};
                bufferWidths = new int[]{1, 1};
                bufferStyles = new int[]{0, 2};
                break;
            case "CCI":
                bufferCount = 1;
                bufferLabels = new String[]{"CCI"};
                bufferColors = new int[]{0x008000};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "Williams":
                bufferCount = 1;
                bufferLabels = new String[]{"%R"};
                bufferColors = new int[]{0x00FF00};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "Momentum":
                bufferCount = 1;
                bufferLabels = new String[]{"Momentum"};
                bufferColors = new int[]{0x0000FF};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "DeMarker":
                bufferCount = 1;
                bufferLabels = new String[]{"DeMarker"};
                bufferColors = new int[]{0x008080};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "BearsPower":
            case "BullsPower":
                bufferCount = 1;
                // The label is the short id itself, e.g. 'BullsPower'.
                bufferLabels = new String[]{bslName};
                bufferColors = new int[]{0xC0C0C0};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "ADX":
                bufferCount = 3;
                bufferLabels = new String[]{"ADX", "+DI", "-DI"};
                bufferColors = new int[]{0xFFD700, 0x00FF00, 0xFF0000};
                bufferWidths = new int[]{1, 1, 1};
                bufferStyles = new int[]{0, 0, 0};
                break;
            case "ATR":
            case "StdDev":
            case "ForceIndex":
            case "OBV":
            case "MFI":
                bufferCount = 1;
                // These five ids share one setup, and each is labelled with its own short id, e.g.
                // 'ATR'.
                bufferLabels = new String[]{bslName};
                bufferColors = new int[]{0x0000FF};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "Alligator":
                bufferCount = 3;
                bufferLabels = new String[]{"Jaw (Blue)", "Teeth (Red)", "Lips (Green)"};
                bufferColors = new int[]{0x0000FF, 0xFF0000, 0x00FF00};
                bufferWidths = new int[]{1, 1, 1};
                bufferStyles = new int[]{0, 0, 0};
                break;
            case "AO":
                bufferCount = 1;
                bufferLabels = new String[]{"Awesome Oscillator"};
                bufferColors = new int[]{0x4CAF50};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "Fractals":
                bufferCount = 2;
                bufferLabels = new String[]{"Fractal Up", "Fractal Down"};
                bufferColors = new int[]{0x008000, 0xFF0000};
                bufferWidths = new int[]{1, 1};
                bufferStyles = new int[]{0, 0};
                break;
            case "GatorOscillator":
                bufferCount = 2;
                bufferLabels = new String[]{"Upper Histogram", "Lower Histogram"};
                bufferColors = new int[]{0x4CAF50, 0xFF0000};
                bufferWidths = new int[]{1, 1};
                bufferStyles = new int[]{0, 0};
                break;
            case "BW_MFI":
                bufferCount = 1;
                bufferLabels = new String[]{"MFI"};
                bufferColors = new int[]{0x4CAF50};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "AD":
                bufferCount = 1;
                bufferLabels = new String[]{"A/D"};
                bufferColors = new int[]{0x0000FF};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            default:
                // No defaults — buffer settings stay unchanged
        }
    }
}
