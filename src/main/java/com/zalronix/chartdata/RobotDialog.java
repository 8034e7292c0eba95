/*
 * Shows a modal JavaFX dialog that reads "input type name = value;" declarations from a robot
 * script, lets the user edit them next to a few trading switches, and returns the choices as a
 * RobotConfig. The constructor reads the file into the observable inputs list, then builds the
 * Common and Inputs tabs and the button bar. The open methods then block in showAndWait until OK,
 * Cancel or the window's close button ends the dialog. Table cells write edits straight into each
 * InputParam's value property. Only the OK handler copies those values, cast by declared type,
 * together with the checkbox and combo states, into the shared config.
 */
package com.zalronix.chartdata;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * A Stage that owns its scene and controls; callers read the outcome from the config field after
 * showAndWait returns.
 */
public class RobotDialog extends Stage {
    
    // Config to return
    public static class RobotConfig {
        /**
         * Both names are set by the constructor. robotName is the file name with every ".bsl" and
         * ".bse" removed, so "Trend.bsl" becomes "Trend".
         */
        public String robotName;
        public String symbolName;
        /**
         * These defaults match the initial states of the Common tab controls, so a config returned
         * after Cancel still agrees with what the dialog first showed.
         */
        public boolean allowLiveTrading = true;
        public boolean allowDllImports = false;
        public boolean enableAlerts = true;
        public String positionMode = "Long & Short";
        /**
         * Filled only by the OK handler, keyed by variable name in file order; a repeated name
         * keeps its first position but takes the later value.
         */
        public Map<String, Object> inputValues = new LinkedHashMap<>();
        /**
         * Only OK sets this to true. Cancel and closing the window leave it false, and in those
         * cases inputValues also stays empty.
         */
        public boolean confirmed = false;
    }
    
    // Input parameter item
    public static class InputParam {
        /**
         * Icon colour and symbol are fixed at construction from the declared type. Only value
         * changes afterwards, and the Value column observes it through valueProperty.
         */
        private SimpleObjectProperty<String> iconColor;
        private SimpleStringProperty iconSymbol;
        private SimpleStringProperty variable;
        private SimpleObjectProperty<Object> value;
        /**
         * Keeps the case used in the script, so every comparison on it lowercases first.
         */
        private String type;
        /**
         * Raw default text as read from the file, with any surrounding quotes already removed;
         * Reset parses it again to restore the value.
         */
        private String defaultValue;
        
        public InputParam(String type, String varName, Object value, String defaultVal) {
            this.type = type;
            this.defaultValue = defaultVal;
            this.iconColor = new SimpleObjectProperty<>(getIconColor(type));
            this.iconSymbol = new SimpleStringProperty(getIconSymbol(type));
            this.variable = new SimpleStringProperty(varName);
            this.value = new SimpleObjectProperty<>(value);
        }
        
        /**
         * Matches the type case-insensitively, and any type outside the five listed gets the grey
         * fallback; a null type throws on toLowerCase.
         */
        private static String getIconColor(String type) {
            switch (type.toLowerCase()) {
                case "int": return "#E91E63";
                case "double": return "#9C27B0";
                case "string": return "#FF9800";
                case "bool": return "#4CAF50";
                case "color": return "#F44336";
                default: return "#607D8B";
            }
        }
        
        /**
         * Short badge text drawn in the icon column, matched the same case-insensitive way as
         * getIconColor.
         */
        private static String getIconSymbol(String type) {
            switch (type.toLowerCase()) {
                case "int": return "N";
                case "double": return "D";
                case "string": return "ab";
                case "bool": return "✓";
                case "color": return "C";
                default: return "?";
            }
        }
        
        public String getIconColor() { return iconColor.get(); }
        public String getIconSymbol() { return iconSymbol.get(); }
        public String getVariable() { return variable.get(); }
        public Object getValue() { return value.get(); }
        public void setValue(Object v) { value.set(v); }
        public String getType() { return type; }
        public String getDefaultValue() { return defaultValue; }
        
        public SimpleObjectProperty<String> iconColorProperty() { return iconColor; }
        public SimpleStringProperty iconSymbolProperty() { return iconSymbol; }
        public SimpleStringProperty variableProperty() { return variable; }
        public SimpleObjectProperty<Object> valueProperty() { return value; }
    }
    
    /**
     * Result object handed back to callers; it is created in the constructor and never replaced,
     * so both open methods return this instance.
     */
    private RobotConfig config;
    /**
     * Backing list for inputTable. parseInputs fills it before buildLayout, and the OK and Reset
     * handlers both walk it in file order.
     */
    private ObservableList<InputParam> inputs = FXCollections.observableArrayList();
    private File robotFile;
    private String symbolName;
    /**
     * Kept as a field so Reset and open can call refresh after changing values from outside the
     * cells.
     */
    private TableView<InputParam> inputTable;
    
    /**
     * Created in createCommonTab, so they stay null until the constructor has run buildLayout; the
     * OK handler and open read them.
     */
    private CheckBox liveTradingBox;
    private CheckBox dllImportsBox;
    private CheckBox alertsBox;
    private ComboBox<String> positionModeBox;
    
    // Palet warna: 7 baris, 8 warna per baris
    private static final String[][] PALETTE = {
        {"#000000", "#696969", "#808080", "#000080", "#0000FF", "#008080", "#008000", "#808000"},
        {"#800000", "#800080", "#C0C0C0", "#00FFFF", "#00FF00", "#FFFF00", "#FF00FF", "#FF0000"},
        {"#FFFFFF", "#ADD8E6", "#90EE90", "#FFFFE0", "#FFB6C1", "#FFA07A", "#E0FFFF", "#FAFAD2"},
        {"#D3D3D3", "#87CEEB", "#98FB98", "#F0E68C", "#DDA0DD", "#F08080", "#B0E0E6", "#AFEEEE"},
        {"#E6E6FA", "#FFF0F5", "#FFF5EE", "#FFD700", "#FFA500", "#FF6347", "#FF4500", "#DC143C"},
        {"#8B0000", "#B22222", "#A52A2A", "#D2691E", "#CD853F", "#228B22", "#2E8B57", "#3CB371"},
        {"#00FA9A", "#4169E1", "#6495ED", "#1E90FF", "#00BFFF", "#87CEFA", "#6A5ACD", "#483D8B"}
    };
    
    // Nama warna untuk hex
    private static final Map<String, String> COLOR_NAMES = new LinkedHashMap<>();
    static {
        // Only these twelve codes get a readable name. Keys must stay upper case because colorName
        // upper-cases its input before the lookup; for example "#ffd700" gives "Gold".
        COLOR_NAMES.put("#000000", "Black");
        COLOR_NAMES.put("#FFFFFF", "White");
        COLOR_NAMES.put("#FF0000", "Red");
        COLOR_NAMES.put("#00FF00", "Lime");
        COLOR_NAMES.put("#0000FF", "Blue");
        COLOR_NAMES.put("#FFFF00", "Yellow");
        COLOR_NAMES.put("#00FFFF", "Aqua");
        COLOR_NAMES.put("#FF00FF", "Magenta");
        COLOR_NAMES.put("#C0C0C0", "Silver");
        COLOR_NAMES.put("#808080", "Gray");
        COLOR_NAMES.put("#FFA500", "Orange");
        COLOR_NAMES.put("#FFD700", "Gold");
    }
    
    // ========== COLORS ==========
    private static final String ACCENT_COLOR = "#1a5fb4";      // Biru
    private static final String PANEL_COLOR = "#f5f5f5";       // Abu-abu terang
    private static final String BLACK_COLOR = "#000000";       // Hitam
    private static final String WHITE_COLOR = "#ffffff";       // Putih
    /**
     * Used for both focused and unfocused selection, so the selected row looks the same after the
     * table loses focus.
     */
    private static final String SELECTION_COLOR = "#cce5ff";   // Biru terang untuk seleksi baris
    
    /**
     * Order matters here. parseInputs fills inputs first. buildLayout then creates the table and
     * the controls that the OK handler and open read. Only after that is the window positioned.
     */
    public RobotDialog(File robotFile, String symbolName) {
        this.robotFile = robotFile;
        this.symbolName = symbolName;
        this.config = new RobotConfig();
        // String.replace removes each occurrence anywhere in the name, not just at the end;
        // "a.bsl.bse" becomes "a".
        this.config.robotName = robotFile.getName().replace(".bsl", "").replace(".bse", "");
        this.config.symbolName = symbolName;
        
        // Application-modal, so showAndWait blocks the caller and input to the application's other
        // windows until this one closes.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        setTitle("Expert Advisor - " + config.robotName);
        setResizable(true);
        setMinWidth(550);
        setMinHeight(480);
        
        // Owner: stage yang sedang fokus, kalau tidak ada pakai stage yang tampil
        try {
            // Prefers the focused Stage, otherwise the first showing one; with neither, the dialog
            // has no owner. Any failure is swallowed so the dialog still opens.
            Stage owner = null;
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage && w.isFocused()) {
                    owner = (Stage) w;
                    break;
                }
            }
            if (owner == null) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Stage && w.isShowing()) {
                        owner = (Stage) w;
                        break;
                    }
                }
            }
            if (owner != null) initOwner(owner);
        } catch(Exception e) {}
        
        // Load robot.png untuk stage icon
        try {
            // A missing resource makes the Image construction throw; the catch leaves the stage
            // without an icon instead of aborting the dialog.
            Image robotIcon = new Image(getClass().getResourceAsStream("/icons/robot.png"));
            getIcons().add(robotIcon);
        } catch(Exception e) {}
        
        parseInputs();
        buildLayout();
        centerOnScreen();
        
        // Runs once the window has its real size and clamps it inside the primary screen's visual
        // bounds. Left is checked before right, so a window wider than the screen ends up against
        // the right edge. For example, x=1700 with width 550 on a screen 1920 wide moves to
        // x=1370.
        setOnShown(e -> {
            Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
            if (getX() < screenBounds.getMinX()) setX(screenBounds.getMinX());
            if (getX() + getWidth() > screenBounds.getMaxX()) setX(screenBounds.getMaxX() - getWidth());
            if (getY() < screenBounds.getMinY()) setY(screenBounds.getMinY());
            if (getY() + getHeight() > screenBounds.getMaxY()) setY(screenBounds.getMaxY() - getHeight());
        });
    }
    
    /**
     * Reads the whole script with the platform default charset and adds one InputParam per
     * declaration, in match order. A read failure is logged, and the dialog still opens with
     * whatever was parsed so far, possibly none.
     */
    private void parseInputs() {
        try {
            String content = new String(Files.readAllBytes(robotFile.toPath()));
            // Cari deklarasi input (case-insensitive)
            Pattern pattern = Pattern.compile("input\\s+(int|double|string|bool|color)\\s+(\\w+)\\s*=\\s*([^;]+);", Pattern.CASE_INSENSITIVE);
            // Matches declarations such as "input int Period = 14;". Group 1 is the type, group 2
            // the name, and group 3 everything up to the next semicolon, so a value cannot itself
            // contain ';'. CASE_INSENSITIVE lets "INPUT Double" match too.
            Matcher matcher = pattern.matcher(content);
            
            while (matcher.find()) {
                String type = matcher.group(1);
                String varName = matcher.group(2);
                // Trim drops the spaces before the semicolon; "input double Lot = 0.1 ;" yields
                // "0.1".
                String rawValue = matcher.group(3).trim();
                
                // Hapus quotes kalo string
                if (rawValue.startsWith("\"") && rawValue.endsWith("\"")) {
                    // A value is unwrapped only if it both starts and ends with a quote, so a lone
                    // leading quote stays. The unwrapped text is also stored as the default that
                    // Reset uses.
                    rawValue = rawValue.substring(1, rawValue.length() - 1);
                }
                
                // Parse nilai sesuai tipe
                Object value = parseValue(type, rawValue);
                inputs.add(new InputParam(type, varName, value, rawValue));
            }
            
            System.out.println("✅ Parsed " + inputs.size() + " input parameters from " + robotFile.getName());
        } catch (Exception e) {
            System.err.println("⚠️ Error parsing robot file: " + e.getMessage());
        }
    }
    
    /**
     * Converts raw text to the type's Java value; any parse failure returns the raw String
     * instead. For example, "99999999999" declared int overflows and stays a String. Bool is true
     * only for "true" in any case, so "1" or "yes" give false. Called while parsing and again by
     * Reset.
     */
    private Object parseValue(String type, String rawValue) {
        try {
            switch (type.toLowerCase()) {
                case "int":
                    return Integer.parseInt(rawValue);
                case "double":
                    return Double.parseDouble(rawValue);
                case "bool":
                    return rawValue.equalsIgnoreCase("true");
                case "string":
                case "color":
                default:
                    return rawValue;
            }
        } catch (Exception e) {
            return rawValue;
        }
    }
    
    /**
     * Puts the tabs and the button bar into a 550x480 scene, which matches the minimum size set in
     * the constructor.
     */
    private void buildLayout() {
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: " + PANEL_COLOR + ";");
        
        // Tab Pane
        TabPane tabPane = new TabPane();
        // Neither tab can be closed, so both stay reachable for the dialog's lifetime.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: " + PANEL_COLOR + ";");
        
        Tab commonTab = new Tab("Common", createCommonTab());
        Tab inputsTab = new Tab("Inputs", createInputsTab());
        
        tabPane.getTabs().addAll(commonTab, inputsTab);
        root.setCenter(tabPane);
        
        HBox buttonBar = createButtonBar();
        root.setBottom(buttonBar);
        
        Scene scene = new Scene(root, 550, 480);
        setScene(scene);
    }
    
    /**
     * Expert and Symbol are read-only displays. The three checkboxes and the position combo are
     * kept in fields, with initial states equal to the RobotConfig defaults, so open can overwrite
     * them before the dialog shows.
     */
    private VBox createCommonTab() {
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + PANEL_COLOR + ";");
        
        HBox exportBox = new HBox(10);
        exportBox.setAlignment(Pos.CENTER_LEFT);
        Label exportLabel = new Label("Expert:");
        exportLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + BLACK_COLOR + ";");
        exportLabel.setPrefWidth(120);
        TextField exportField = new TextField(config.robotName);
        exportField.setEditable(false);
        exportField.setPrefWidth(280);
        exportField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + BLACK_COLOR + ";");
        exportBox.getChildren().addAll(exportLabel, exportField);
        
        HBox symbolBox = new HBox(10);
        symbolBox.setAlignment(Pos.CENTER_LEFT);
        Label symbolLabel = new Label("Symbol:");
        symbolLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + BLACK_COLOR + ";");
        symbolLabel.setPrefWidth(120);
        TextField symbolField = new TextField(symbolName);
        symbolField.setEditable(false);
        symbolField.setPrefWidth(280);
        symbolField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + BLACK_COLOR + ";");
        symbolBox.getChildren().addAll(symbolLabel, symbolField);
        
        Separator sep1 = new Separator();
        sep1.setPadding(new Insets(10, 0, 10, 0));
        
        Label tradingLabel = new Label("Trading Settings");
        tradingLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: " + ACCENT_COLOR + ";");
        
        liveTradingBox = new CheckBox("Allow Live Trading");
        liveTradingBox.setSelected(true);
        liveTradingBox.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
        dllImportsBox = new CheckBox("Allow DLL Imports");
        dllImportsBox.setSelected(false);
        dllImportsBox.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
        alertsBox = new CheckBox("Allow Alerts");
        alertsBox.setSelected(true);
        alertsBox.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
        
        HBox positionBox = new HBox(10);
        positionBox.setAlignment(Pos.CENTER_LEFT);
        Label positionLabel = new Label("Position Mode:");
        positionLabel.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
        positionLabel.setPrefWidth(120);
        positionModeBox = new ComboBox<>();
        // These three strings are what ends up in positionMode. open may set a value outside this
        // list, and ComboBox accepts it.
        positionModeBox.getItems().addAll("Long & Short", "Only Long", "Only Short");
        positionModeBox.setValue("Long & Short");
        positionModeBox.setStyle("-fx-background-color: white;");
        positionBox.getChildren().addAll(positionLabel, positionModeBox);
        
        content.getChildren().addAll(
            exportBox, symbolBox, sep1,
            tradingLabel,
            liveTradingBox, dllImportsBox, alertsBox, positionBox
        );
        
        return content;
    }
    
    /**
     * Builds a three-column table over inputs: a type badge, the variable name and the value.
     * Value edits are written by ValueCell itself, not through an onEditCommit handler.
     */
    private BorderPane createInputsTab() {
        BorderPane content = new BorderPane();
        content.setPadding(new Insets(10));
        content.setStyle("-fx-background-color: " + PANEL_COLOR + ";");
        
        inputTable = new TableView<>(inputs);
        inputTable.setEditable(true);
        inputTable.setStyle("-fx-background-color: " + WHITE_COLOR + "; -fx-table-cell-border-color: #e0e0e0; " +
                           "-fx-selection-bar: " + SELECTION_COLOR + "; -fx-selection-bar-non-focused: " + SELECTION_COLOR + ";");
        
        // Icon column
        TableColumn<InputParam, String> iconCol = new TableColumn<>("");
        iconCol.setPrefWidth(35);
        iconCol.setSortable(false);
        iconCol.setCellValueFactory(cellData -> cellData.getValue().iconSymbolProperty());
        iconCol.setCellFactory(col -> new TableCell<InputParam, String>() {
            @Override
            protected void updateItem(String symbol, boolean empty) {
                super.updateItem(symbol, empty);
                // Cells are reused as rows scroll, so an empty or row-less cell must clear both
                // graphic and text, or it would show a stale badge.
                if (empty || symbol == null || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    // The cell value carries only the symbol, so the badge colour is read from the
                    // row's InputParam.
                    InputParam item = getTableRow().getItem();
                    Label iconLabel = new Label(symbol);
                    iconLabel.setStyle(
                        "-fx-background-color: " + item.getIconColor() + "; " +
                        "-fx-text-fill: white; " +
                        "-fx-font-weight: bold; " +
                        "-fx-padding: 2 6; " +
                        "-fx-background-radius: 10;"
                    );
                    setGraphic(iconLabel);
                    setText(null);
                    setAlignment(Pos.CENTER);
                }
            }
        });
        
        // Variable column
        TableColumn<InputParam, String> varCol = new TableColumn<>("Variable");
        varCol.setPrefWidth(150);
        varCol.setCellValueFactory(cellData -> cellData.getValue().variableProperty());
        varCol.setCellFactory(col -> new TableCell<InputParam, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-text-fill: " + BLACK_COLOR + "; -fx-padding: 5 10;");
                }
            }
        });
        
        // Value column
        TableColumn<InputParam, Object> valueCol = new TableColumn<>("Value");
        valueCol.setPrefWidth(250);
        valueCol.setCellValueFactory(cellData -> cellData.getValue().valueProperty());
        // The table creates a new ValueCell for each visible cell, and each cell keeps its own
        // controls across reuse.
        valueCol.setCellFactory(col -> new ValueCell());
        
        inputTable.getColumns().addAll(iconCol, varCol, valueCol);
        content.setCenter(inputTable);
        
        // Load/Save buttons
        VBox loadSaveBox = new VBox(10);
        loadSaveBox.setPadding(new Insets(0, 0, 0, 10));
        loadSaveBox.setAlignment(Pos.TOP_CENTER);
        Button loadBtn = new Button("Load");
        loadBtn.setPrefWidth(70);
        loadBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + BLACK_COLOR + ";");
        Button saveBtn = new Button("Save");
        saveBtn.setPrefWidth(70);
        saveBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + BLACK_COLOR + ";");
        loadSaveBox.getChildren().addAll(loadBtn, saveBtn);
        content.setRight(loadSaveBox);
        
        return content;
    }
    
    /**
     * Picks an editor on every update from the row's type: a checkbox for bool, a swatch with a
     * palette button for color, and a text field for everything else. Changes are written straight
     * into the row's InputParam.
     */
    private class ValueCell extends TableCell<InputParam, Object> {
        private TextField editor;
        private CheckBox checkBox;
        private HBox colorBox;
        private Rectangle colorSquare;
        private Label colorLabel;
        private Button dropdownBtn;
        /**
         * True while the cell itself is changing a control or an item. The listeners check it so
         * that programmatic changes are not fed back as user edits.
         */
        private boolean isUpdating = false;
        
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            
            // The type comes from the row item rather than the cell value, because a reused cell
            // can move between rows of different types.
            InputParam param = getTableRow().getItem();
            
            setStyle("-fx-padding: 3 8;");
            
            String type = param.getType().toLowerCase();
            
            if (type.equals("bool")) {
                // Boolean.parseBoolean accepts only "true" in any case, so a null item or a String
                // such as "yes" shows as unchecked.
                boolean val = Boolean.parseBoolean(String.valueOf(item));
                // The checkbox and its listener are created once per cell. The listener looks up
                // the row when the change happens, so it writes to whichever row the cell shows at
                // that moment.
                if (checkBox == null) {
                    checkBox = new CheckBox();
                    checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                        if (!isUpdating && getTableRow() != null && getTableRow().getItem() != null) {
                            isUpdating = true;
                            getTableRow().getItem().setValue(newVal);
                            isUpdating = false;
                        }
                    });
                }
                // When the state actually changes, this call also fires the listener, which writes
                // the same state back to the item as a Boolean.
                checkBox.setSelected(val);
                setGraphic(checkBox);
                setText(null);
            } else if (type.equals("color")) {
                // Unlike the other branches, the colour controls are rebuilt on every update, so
                // colorSquare and colorLabel always point at the current row's nodes.
                String hex = String.valueOf(item);
                colorBox = new HBox(5);
                colorBox.setAlignment(Pos.CENTER_LEFT);
                colorSquare = new Rectangle(20, 14);
                colorSquare.setStroke(Color.GRAY);
                
                try {
                    // Color.web rejects text such as "None" or a malformed code; the swatch then
                    // falls back to white.
                    colorSquare.setFill(Color.web(hex));
                } catch (Exception e) {
                    colorSquare.setFill(Color.WHITE);
                }
                
                String name = colorName(hex);
                colorLabel = new Label(name);
                colorLabel.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
                colorLabel.setPrefWidth(120);
                
                dropdownBtn = new Button("▼");
                dropdownBtn.setStyle("-fx-background-color: #e0e0e0; -fx-padding: 2 6; -fx-font-size: 8px;");
                // The handler captures this update's param, so the palette writes to the row that
                // was shown when the button was built.
                dropdownBtn.setOnAction(e -> showPalette(param));
                
                colorBox.getChildren().addAll(colorSquare, colorLabel, dropdownBtn);
                
                setGraphic(colorBox);
                setText(null);
            } else {
                // The text field is created once. Pressing Enter commits, and so does losing focus
                // unless the cell is mid-update.
                if (editor == null) {
                    editor = new TextField();
                    editor.setStyle("-fx-background-color: white; -fx-text-fill: " + BLACK_COLOR + "; -fx-border-color: #ccc;");
                    editor.setOnAction(e -> commit());
                    editor.focusedProperty().addListener((obs, old, focused) -> {
                        if (!focused && !isUpdating) commit();
                    });
                }
                
                // Skipped while the field has focus, so a redraw during typing does not overwrite
                // text the user has not committed yet.
                if (!editor.isFocused()) {
                    isUpdating = true;
                    editor.setText(String.valueOf(item));
                    isUpdating = false;
                }
                
                setGraphic(editor);
                setText(null);
            }
        }
        
        /**
         * Parses the field's text by the row's type and stores it. An int or double that fails to
         * parse keeps the previous value; for example, "12a" for an int keeps 12 while the field
         * still shows "12a". Other types that reach the text field store the raw text. The flag
         * blocks re-entry while setValue triggers the cell's own update.
         */
        private void commit() {
            if (editor == null || isUpdating) return;
            if (getTableRow() == null || getTableRow().getItem() == null) return;
            isUpdating = true;
            try {
                InputParam param = getTableRow().getItem();
                String type = param.getType().toLowerCase();
                String text = editor.getText();
                
                if (type.equals("int")) {
                    try { param.setValue(Integer.parseInt(text)); } catch(Exception e) {}
                } else if (type.equals("double")) {
                    try { param.setValue(Double.parseDouble(text)); } catch(Exception e) {}
                } else {
                    param.setValue(text);
                }
            } catch(Exception e) {}
            isUpdating = false;
        }
        
        /**
         * Opens an auto-hiding popup under the dropdown button with a None button and the 7x8
         * PALETTE grid. A choice writes to param first, then repaints this cell's swatch and label
         * directly, then hides the popup. None stores the literal text "None", which colorName and
         * updateSquareAndLabel treat as no colour.
         */
        private void showPalette(InputParam param) {
            Popup popup = new Popup();
            popup.setAutoHide(true);
            
            VBox paletteContainer = new VBox(5);
            paletteContainer.setStyle("-fx-background-color: white; -fx-border-color: #999; -fx-border-width: 1; -fx-padding: 8;");
            
            Button noneBtn = new Button("None");
            noneBtn.setPrefWidth(240);
            noneBtn.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            noneBtn.setOnAction(e -> {
                param.setValue("None");
                updateSquareAndLabel("None");
                popup.hide();
            });
            
            GridPane palette = new GridPane();
            palette.setHgap(2);
            palette.setVgap(2);
            
            for (int row = 0; row < PALETTE.length; row++) {
                for (int col = 0; col < PALETTE[row].length; col++) {
                    String colorHex = PALETTE[row][col];
                    Rectangle colorRect = new Rectangle(22, 16);
                    
                    try {
                        colorRect.setFill(Color.web(colorHex));
                    } catch (Exception ex) {
                        colorRect.setFill(Color.WHITE);
                    }
                    
                    colorRect.setStroke(Color.LIGHTGRAY);
                    colorRect.setStrokeWidth(0.5);
                    colorRect.setArcWidth(2);
                    colorRect.setArcHeight(2);
                    colorRect.setOnMouseEntered(e -> {
                        colorRect.setStroke(Color.BLACK);
                        colorRect.setStrokeWidth(1.5);
                    });
                    colorRect.setOnMouseExited(e -> {
                        colorRect.setStroke(Color.LIGHTGRAY);
                        colorRect.setStrokeWidth(0.5);
                    });
                    colorRect.setOnMouseClicked(e -> {
                        param.setValue(colorHex);
                        updateSquareAndLabel(colorHex);
                        popup.hide();
                    });
                    
                    // GridPane.add takes the column before the row, so each PALETTE row becomes
                    // one visual row of eight swatches.
                    palette.add(colorRect, col, row);
                }
            }
            
            paletteContainer.getChildren().addAll(noneBtn, palette);
            popup.getContent().add(paletteContainer);
            
            // localToScreen gives the button's top-left corner in screen coordinates; adding the
            // button's height places the popup just below it.
            Point2D position = dropdownBtn.localToScreen(0, 0);
            popup.show(dropdownBtn, position.getX(), position.getY() + dropdownBtn.getHeight());
        }
        
        /**
         * Repaints without waiting for the table to refresh. None gets a transparent fill, and any
         * code that Color.web rejects falls back to white. The label reuses colorName, so codes
         * without a name show their hex text.
         */
        private void updateSquareAndLabel(String colorHex) {
            if (colorSquare != null) {
                try {
                    if ("None".equalsIgnoreCase(colorHex)) {
                        colorSquare.setFill(Color.TRANSPARENT);
                    } else {
                        colorSquare.setFill(Color.web(colorHex));
                    }
                } catch (Exception ex) {
                    colorSquare.setFill(Color.WHITE);
                }
            }
            if (colorLabel != null) {
                colorLabel.setText(colorName(colorHex));
            }
        }
    }
    
    /**
     * Null and "None" in any case give "None". Known codes give their name through an upper-case
     * lookup. Anything else is returned unchanged, so "#123abc" stays "#123abc".
     */
    private String colorName(String hexColor) {
        if (hexColor == null || "None".equalsIgnoreCase(hexColor)) return "None";
        String upper = hexColor.toUpperCase();
        if (COLOR_NAMES.containsKey(upper)) return COLOR_NAMES.get(upper);
        return hexColor;
    }
    
    /**
     * OK and Cancel both close the dialog, which lets showAndWait return in showAndGetConfig;
     * Reset leaves it open.
     */
    private HBox createButtonBar() {
        HBox buttonBar = new HBox(10);
        buttonBar.setPadding(new Insets(15));
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setStyle("-fx-background-color: " + PANEL_COLOR + "; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");
        
        Button okBtn = new Button("OK");
        okBtn.setPrefWidth(80);
        okBtn.setStyle("-fx-background-color: " + ACCENT_COLOR + "; -fx-text-fill: white; -fx-font-weight: bold;");
        // Copies the control states into config, then converts each input by its declared type, so
        // callers get Integer, Double or Boolean wherever the text allows.
        okBtn.setOnAction(e -> {
            config.confirmed = true;
            config.allowLiveTrading = liveTradingBox.isSelected();
            config.allowDllImports = dllImportsBox.isSelected();
            config.enableAlerts = alertsBox.isSelected();
            config.positionMode = positionModeBox.getValue();
            for (InputParam param : inputs) {
                Object value = param.getValue();
                String type = param.getType().toLowerCase();
                Object finalValue = value;
                
                // CAST TYPE
                if (value != null && (type.equals("int") || type.equals("double"))) {
                    // Values are normalised through their text, so an Integer passes through
                    // unchanged and a String is parsed.
                    String strVal = String.valueOf(value).trim();
                    if (type.equals("int")) {
                        try { 
                            finalValue = Integer.parseInt(strVal);
                        } catch(Exception e1) {
                            try {
                                // Fallback for decimal text: "3.7" fails parseInt, parses as 3.7
                                // and is truncated to 3. Text that parses as neither keeps the
                                // original object.
                                finalValue = (int) Double.parseDouble(strVal);
                            } catch(Exception e2) {
                                finalValue = value;
                            }
                        }
                    } else if (type.equals("double")) {
                        try { 
                            finalValue = Double.parseDouble(strVal);
                        } catch(Exception e1) {
                            // Text that is not numeric is stored unchanged, so the map can hold a
                            // String for a double input.
                            finalValue = value;
                        }
                    }
                } else if (value != null && type.equals("bool")) {
                    if (value instanceof String) {
                        // Only String values are converted, after trimming spaces; a value that is
                        // already a Boolean is kept as is.
                        finalValue = Boolean.parseBoolean(((String) value).trim());
                    }
                }
                
                // Keyed by variable name, so a duplicate name overwrites the earlier entry.
                config.inputValues.put(param.getVariable(), finalValue);
            }
            close();
        });
        
        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(80);
        cancelBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + BLACK_COLOR + ";");
        cancelBtn.setOnAction(e -> {
            // Cancel only clears confirmed: inputValues stays empty and the control states are not
            // copied.
            config.confirmed = false;
            close();
        });
        
        Button resetBtn = new Button("Reset");
        resetBtn.setPrefWidth(80);
        resetBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + BLACK_COLOR + ";");
        resetBtn.setOnAction(e -> {
            // Restores each value from its quote-stripped default through parseValue, while the
            // Common tab controls keep their state. refresh then makes reused cells redraw with
            // the restored values.
            for (InputParam param : inputs) {
                param.setValue(parseValue(param.getType(), param.getDefaultValue()));
            }
            inputTable.refresh();
        });
        
        buttonBar.getChildren().addAll(okBtn, cancelBtn, resetBtn);
        return buttonBar;
    }
    
    /**
     * Blocks until the dialog closes, so it must run on the JavaFX application thread as
     * showAndWait requires. It returns the shared config whichever way the dialog was closed.
     */
    public RobotConfig showAndGetConfig() {
        showAndWait();
        return config;
    }
    
    /**
     * Opens a fresh dialog with default control states and the values read from the script.
     */
    public static RobotConfig open(File robotFile, String symbolName) {
        RobotDialog dialog = new RobotDialog(robotFile, symbolName);
        return dialog.showAndGetConfig();
    }
    
    /**
     * Seeds the new dialog from a previous config before it shows. Control states are copied, and
     * each stored value replaces the script value of the variable with the same name. Stored
     * variables missing from the file, and null values, are ignored. existingConfig itself is not
     * changed; a new config is returned.
     */
    public static RobotConfig open(File robotFile, String symbolName, RobotConfig existingConfig) {
        RobotDialog dialog = new RobotDialog(robotFile, symbolName);
        if (existingConfig != null) {
            dialog.liveTradingBox.setSelected(existingConfig.allowLiveTrading);
            dialog.dllImportsBox.setSelected(existingConfig.allowDllImports);
            dialog.alertsBox.setSelected(existingConfig.enableAlerts);
            dialog.positionModeBox.setValue(existingConfig.positionMode);
            
            if (existingConfig.inputValues != null) {
                for (InputParam param : dialog.inputs) {
                    Object val = existingConfig.inputValues.get(param.getVariable());
                    // Stored values replace script values without any type check; OK later
                    // converts them by declared type.
                    if (val != null) param.setValue(val);
                }
                dialog.inputTable.refresh();
            }
        }
        return dialog.showAndGetConfig();
    }
}
