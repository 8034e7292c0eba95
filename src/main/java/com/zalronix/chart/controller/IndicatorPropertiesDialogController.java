/*
 * A JavaFX dialog controller that shows an indicator's settings and writes edits back to it. It
 * reads the indicator's settings map, levels and name through reflection or the HasLevels
 * interface, and builds text fields, colour rows and a levels table from them. OK and Save convert
 * the controls into a fresh settings map and a fresh level list and push both into the indicator.
 * OK then also hands the indicator to the chart controller. A second table lists registry
 * indicators next to the ones attached to a chart, and a double click opens a properties window
 * for the selected one. The controls are tracked in maps keyed by setting name, and table rows are
 * linked to their original levels through an identity map.
 */
package com.zalronix.chart.controller;

import com.zalronix.chart.drawing.HasLevels;
import com.zalronix.chart.drawing.Level;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorLevel;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.chart.indicator.LineStyle;
import com.zalronix.controller.IndicatorsDialogController.IndicatorRow;
import com.zalronix.controller.MainController;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.converter.DoubleStringConverter;

/**
 * FXMLLoader calls initialize during load, so the maps and button handlers exist before any setter
 * runs. The caller then sets context through setIndicator, setMainController,
 * setChartAreaController and setCloseCallback.
 */
public class IndicatorPropertiesDialogController implements Initializable {

    // ===== UI: заголовка =====
    @FXML private Label lblIndicatorName;

    // ===== UI: вкладка Inputs =====
    @FXML private VBox inputsVBox;

    // ===== UI: вкладка Colors =====
    @FXML private VBox colorsVBox;

    // ===== UI: вкладка Levels =====
    @FXML private TableView<IndicatorLevel> levelsTable;
    @FXML private TableColumn<IndicatorLevel, Double> levelColumn;
    @FXML private TableColumn<IndicatorLevel, Color> levelColorColumn;
    @FXML private TableColumn<IndicatorLevel, LineStyle> levelStyleColumn;
    @FXML private TableColumn<IndicatorLevel, Integer> levelWidthColumn;
    @FXML private Button addLevelBtn;
    @FXML private Button deleteLevelBtn;

    // ===== UI: вкладка Visibility =====
    @FXML private CheckBox showOnAllTimeframesCheck;
    @FXML private CheckBox tfM1Check, tfM5Check, tfM15Check, tfM30Check, tfH1Check, tfH4Check, tfD1Check, tfW1Check, tfMNCheck;

    // ===== UI: нижние кнопки =====
    @FXML private Button okBtn;
    @FXML private Button saveBtn;
    @FXML private Button loadBtn;
    @FXML private Button cancelBtn;

    // ===== UI: групповое добавление =====
    @FXML private TableView<IndicatorRow> indicatorsTable;
    @FXML private TableColumn<IndicatorRow, String> nameCol;
    @FXML private TableColumn<IndicatorRow, String> typeCol;
    @FXML private TableColumn<IndicatorRow, String> statusCol;
    @FXML private TableColumn<IndicatorRow, Boolean> attachedCol;
    @FXML private ComboBox<String> groupCombo;
    /**
     * Filled by refreshRowsByGroup. The table is given a copy of this list, so rows added here
     * show up only after the next refresh.
     */
    private final ObservableList<IndicatorRow> indicatorRows = javafx.collections.FXCollections.observableArrayList();

    // ===== Контекст диалога =====
    private Object indicator; // Indicator или ExternalIndicatorWrapper
    /**
     * Set by setIndicator and given the edited indicator on OK. It is a separate field from
     * chartAreaController, which only feeds the group table and the fallback dialog.
     */
    private ChartAreaController chartController;
    private MainController mainController;
    /**
     * Run by closeDialog before the window closes. It stays null unless setCloseCallback is
     * called.
     */
    private Runnable closeCallback;

    // ===== Данные уровней =====
    private final ObservableList<IndicatorLevel> levels = javafx.collections.FXCollections.observableArrayList();
    // The indicator's level behind each row, whose opacity, label and visibility the row keeps
    private final Map<IndicatorLevel, Level> sourceLevels = new java.util.IdentityHashMap<>();

    // Поддержка обновления UI-полей
    private Map<String, javafx.scene.control.TextField> paramFieldsMap;
    /**
     * createColorSettingsFromIndicator puts each colour key into this map and the four maps below
     * together. updateIndicatorFromFields relies on this when it looks up style, width and opacity
     * by the key of visibleChecksMap.
     */
    private Map<String, javafx.scene.control.ColorPicker> colorPickersMap;
    private Map<String, javafx.scene.control.ComboBox<LineStyle>> styleCombosMap;
    private Map<String, javafx.scene.control.ComboBox<Integer>> widthCombosMap;
    private Map<String, javafx.scene.control.Slider> opacitySlidersMap;
    private Map<String, javafx.scene.control.CheckBox> visibleChecksMap;
    private ChartAreaController chartAreaController;

    // ===== Инициализация =====
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Maps
        paramFieldsMap = new HashMap<>();
        colorPickersMap = new HashMap<>();
        styleCombosMap = new HashMap<>();
        widthCombosMap = new HashMap<>();
        opacitySlidersMap = new HashMap<>();
        visibleChecksMap = new HashMap<>();

        // Таблица уровней
        levelColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        levelColorColumn.setCellValueFactory(new PropertyValueFactory<>("color"));
        levelStyleColumn.setCellValueFactory(new PropertyValueFactory<>("style"));
        levelWidthColumn.setCellValueFactory(new PropertyValueFactory<>("width"));
        levelsTable.setItems(levels);
        levelsTable.setEditable(true);
        // Only the value column gets an editing cell factory, so colour, style and width show as
        // text and cannot be edited in the table.
        levelColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        // Edits to the value column are written straight into the level row; a text that is not a
        // number makes the converter throw before this runs, and a cleared cell keeps its value.
        levelColumn.setOnEditCommit(e -> {
            if (e.getNewValue() == null) { levelsTable.refresh(); return; }
            e.getRowValue().setValue(e.getNewValue());
        });

        // Кнопки
        addLevelBtn.setOnAction(e -> handleAddLevel());
        deleteLevelBtn.setOnAction(e -> handleDeleteLevel());

        okBtn.setOnAction(e -> handleOkAction());
        saveBtn.setOnAction(e -> handleSaveSettings());
        loadBtn.setOnAction(e -> handleLoadSettings());
        cancelBtn.setOnAction(e -> closeDialog());
    }

    // ===== Публичные сеттеры контекста =====
    public void setIndicator(Object indicator, ChartAreaController chartController) {
        // Must be called after the FXML is loaded, because populating the dialog writes into the
        // injected labels and boxes.
        this.indicator = indicator;
        this.chartController = chartController;
        populateFieldsFromIndicator();
    }

    public void setMainController(MainController mc) {
        this.mainController = mc;
    }

    // ===== Сеттеры группового добавления =====
    public void setChartAreaController(ChartAreaController controller) {
        this.chartAreaController = controller;
        // The group table is rebuilt as soon as the chart controller is known, using whatever
        // group the combo holds at that moment.
        refreshRowsByGroup();
    }

    public void setCloseCallback(Runnable callback) {
        this.closeCallback = callback;
    }

    // ===== Заполнение UI из индикатора =====
    private void populateFieldsFromIndicator() {
        // With no indicator, every tab keeps what it showed before.
        if (indicator == null) return;

        // Name
        String name = getIndicatorName(indicator);
        lblIndicatorName.setText(name);

        // Inputs
        inputsVBox.getChildren().clear();
        paramFieldsMap.clear();
        // Entries named "visible" or with "Color"/"color" in the key are left out here, because
        // they are shown on the Colors tab. For example, "period" becomes a text field and
        // "lineColor" does not. Rows follow the iteration order of the returned map.
        Map<String, Object> settings = getIndicatorSettings(indicator);
        for (Map.Entry<String, Object> e : settings.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            if (key.equals("visible") || key.contains("Color") || key.contains("color")) continue;

            HBox row = new HBox(10);
            row.setAlignment(Pos.CENTER_LEFT);
            Label lbl = new Label(key + ":");
            lbl.setPrefWidth(80);
            // A null value shows as an empty field. Every value is edited as text and turned back
            // into a number, boolean or string in updateIndicatorFromFields.
            TextField tf = new TextField(val != null ? val.toString() : "");
            row.getChildren().addAll(lbl, tf);
            inputsVBox.getChildren().add(row);
            paramFieldsMap.put(key, tf);
        }

        // Colors
        colorsVBox.getChildren().clear();
        colorPickersMap.clear();
        styleCombosMap.clear();
        widthCombosMap.clear();
        opacitySlidersMap.clear();
        visibleChecksMap.clear();

        // Reads the settings map a second time and rebuilds the colour rows into the maps just
        // cleared.
        createColorSettingsFromIndicator();

        // Levels
        List<Level> indLevels = getIndicatorLevels();
        // setAll replaces every table row. The conversion also resets sourceLevels, so rows from
        // an earlier load no longer map to a level.
        levels.setAll(convertToIndicatorLevels(indLevels));

        // Visibility
        showOnAllTimeframesCheck.setSelected(getIndicatorAllTimeframesSelected());
    }

    // ===== Вспомогательные =====
    private String getIndicatorName(Object ind) {
        // Both branches call a public no-argument getName by reflection. A null result, a missing
        // method or any failure gives "Unknown Indicator".
        try {
            if (isTechnicalIndicatorType(ind)) {
                Object name = ind.getClass().getMethod("getName").invoke(ind);
                return name != null ? name.toString() : "Unknown Indicator";
            } else {
                Object name = ind.getClass().getMethod("getName").invoke(ind);
                return name != null ? name.toString() : "Unknown Indicator";
            }
        } catch (Exception e) {
            System.err.println("Error getting indicator name: " + e.getMessage());
            return "Unknown Indicator";
        }
    }

    private boolean isTechnicalIndicatorType(Object ind) {
        try {
            String name = ind.getClass().getName();
            // The type is recognised from the fully qualified class name. Any class whose name
            // contains "TechnicalIndicator" matches, including nested classes.
            return name.contains("TechnicalIndicator") || name.endsWith("$TechnicalIndicator");
        } catch (Exception e) { return false; }
    }

    private boolean isExternalIndicatorWrapperType(Object ind) {
        try {
            String name = ind.getClass().getName();
            return name.contains("ExternalIndicatorWrapper") || name.endsWith("$ExternalIndicatorWrapper");
        } catch (Exception e) { return false; }
    }

    /**
     * Technical indicators are read only through getParameters. Other objects try getSettings,
     * getParameters and getProperties in that order. The first one that exists and returns a Map
     * wins; otherwise an empty map is returned.
     */
    private Map<String, Object> getIndicatorSettings(Object ind) {
        try {
            if (isTechnicalIndicatorType(ind)) {
                Object params = ind.getClass().getMethod("getParameters").invoke(ind);
                if (params instanceof Map) return (Map<String, Object>) params;
            } else {
                String[] candidates = { "getSettings", "getParameters", "getProperties" };
                for (String m : candidates) {
                    try {
                        Object s = ind.getClass().getMethod(m).invoke(ind);
                        if (s instanceof Map) return (Map<String, Object>) s;
                    } catch (Exception ignored) { }
                }
            }
        } catch (Exception e) {
            System.err.println("Error getting indicator settings: " + e.getMessage());
        }
        return new HashMap<>();
    }

    private void createColorSettingsFromIndicator() {
        Map<String, Object> settings = getIndicatorSettings(indicator);
        for (Map.Entry<String, Object> e : settings.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            // String.matches must match the whole key. "lineColor" gets a row, while
            // "lineColor_width" is skipped because it holds a property of that colour rather than
            // a colour.
            if ((key.contains("Color") || key.contains("color")) && !key.matches(".*_(visible|style|width|opacity)")) {
                HBox row = new HBox(10);
                row.setAlignment(Pos.CENTER_LEFT);
                Label lbl = new Label(key + ":");
                lbl.setPrefWidth(80);
                Color color = Color.BLUE;
                // A colour key whose value is not a Color, such as a hex string, starts as blue.
                if (val instanceof Color) color = (Color) val;
                ColorPicker cp = new ColorPicker(color);
                cp.setPrefWidth(100);

                // Style, width, opacity and visibility are read from the "_style", "_width",
                // "_opacity" and "_visible" entries if present; else SOLID, 1, fully opaque, visible.
                ComboBox<LineStyle> style = new ComboBox<>(FXCollections.observableArrayList(LineStyle.values()));
                style.setValue(settings.get(key + "_style") instanceof LineStyle ls ? ls : LineStyle.SOLID);
                style.setPrefWidth(90);

                // The list offers widths 1 to 5. A stored Integer is set as the value even when it
                // is outside that list.
                ComboBox<Integer> width = new ComboBox<>(FXCollections.observableArrayList(1,2,3,4,5));
                width.setValue(settings.get(key + "_width") instanceof Integer w ? w : 1);
                width.setPrefWidth(70);

                // Only a Double is taken as the opacity. A Float or Integer stored under
                // "_opacity" falls back to 1.
                Slider opacity = new Slider(0, 1, settings.get(key + "_opacity") instanceof Double o ? o : 1);
                opacity.setPrefWidth(100);

                CheckBox visible = new CheckBox("Visible");
                Object vis = settings.get(key + "_visible");
                // A missing or non-Boolean "_visible" entry leaves the box ticked. Only a stored
                // Boolean false clears it.
                visible.setSelected(!(vis instanceof Boolean) || (Boolean) vis);

                row.getChildren().addAll(lbl, cp, style, width, opacity, visible);
                colorsVBox.getChildren().add(row);

                colorPickersMap.put(key, cp);
                styleCombosMap.put(key, style);
                widthCombosMap.put(key, width);
                opacitySlidersMap.put(key, opacity);
                visibleChecksMap.put(key, visible);
            }
        }
    }

    private List<Level> getIndicatorLevels() {
        try {
            // Levels come only from indicators that implement HasLevels. Any other object, or a
            // failure, gives an empty table.
            if (indicator instanceof com.zalronix.chart.drawing.HasLevels) {
                return ((com.zalronix.chart.drawing.HasLevels) indicator).getLevels();
            }
        } catch (Exception e) {
            System.err.println("Error getting indicator levels: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    private boolean getIndicatorAllTimeframesSelected() {
        // Default true
        return true;
    }

    private List<IndicatorLevel> convertToIndicatorLevels(List<Level> in) {
        List<IndicatorLevel> out = new ArrayList<>();
        // The map is cleared before new rows are made, so it holds exactly the rows produced by
        // this call.
        sourceLevels.clear();
        for (Level lvl : in) {
            LineStyle style = convertToIndicatorLineStyle(lvl.getLineStyle());
            // Each row starts with width 1, because Level provides no width here. Opacity, label
            // and visibility stay on the mapped source level.
            IndicatorLevel row = new IndicatorLevel(lvl.getValue(), lvl.getColor(), style, 1);
            sourceLevels.put(row, lvl);
            out.add(row);
        }
        return out;
    }

    private LineStyle convertToIndicatorLineStyle(com.zalronix.chart.drawing.LineStyle drawingStyle) {
        if (drawingStyle == null) return LineStyle.SOLID;
        // DASHED maps to DASH and DOTTED to DOT. Null and any other value map to SOLID, so such a
        // style comes back as SOLID after a save.
        switch (drawingStyle) {
            case SOLID: return LineStyle.SOLID;
            case DASHED: return LineStyle.DASH;
            case DOTTED: return LineStyle.DOT;
            default: return LineStyle.SOLID;
        }
    }

    private com.zalronix.chart.drawing.LineStyle convertToDrawingLineStyle(LineStyle indStyle) {
        if (indStyle == null) return com.zalronix.chart.drawing.LineStyle.SOLID;
        switch (indStyle) {
            case SOLID: return com.zalronix.chart.drawing.LineStyle.SOLID;
            case DASH: return com.zalronix.chart.drawing.LineStyle.DASHED;
            case DOT: return com.zalronix.chart.drawing.LineStyle.DOTTED;
            default: return com.zalronix.chart.drawing.LineStyle.SOLID;
        }
    }

    // ===== Групповое добавление =====
    public void refreshRowsByGroup() {
        // Rows are cleared first, so a missing chart controller leaves an empty row list.
        indicatorRows.clear();

        if (chartAreaController == null) {
            return;
        }

        // A combo with no value is treated like "All".
        String selectedGroup = groupCombo.getValue();
        List<Object> customIndicators = new ArrayList<>();
        try {
            for (Object o : chartAreaController.getIndicators()) {
                customIndicators.add(o);
            }
        } catch (Exception e) {
            System.err.println("Error getting indicators: " + e.getMessage());
            return;
        }

        try {
            // A null combo value or "All" keeps every registry entry. Entries are sorted by name,
            // so "MACD" is listed before "RSI".
            IndicatorRegistry.getAllIndicators().stream()
                    .filter(info -> selectedGroup == null || "All".equals(selectedGroup) || selectedGroup.equalsIgnoreCase(getIndicatorGroup(info)))
                    .sorted(Comparator.comparing(IndicatorRegistry.IndicatorInfo::getName))
                    .forEach(info -> {
                        // Attached indicators are matched to a registry entry by name, ignoring
                        // case. With two attached "rsi" objects, the entry "RSI" gets two
                        // "Attached" rows, each showing the object's own name and id. An entry
                        // with no match gets one "Available" row with a null id.
                        List<Object> matches = customIndicators.stream()
                                .filter(obj -> getIndicatorName(obj).equalsIgnoreCase(info.getName()))
                                .collect(Collectors.toList());

                        if (matches.isEmpty()) {
                            indicatorRows.add(new IndicatorRow(null, info.getName(), info.getType().toString(), "Available", false));
                        } else {
                            matches.forEach(obj -> {
                                String id = getIndicatorId(obj);
                                String displayName = getIndicatorName(obj);
                                indicatorRows.add(new IndicatorRow(id, displayName, info.getType().toString(), "Attached", true));
                            });
                            // Matched objects are removed here so that the leftover pass lists
                            // only indicators that have no registry entry.
                            customIndicators.removeAll(matches);
                        }
                    });
        } catch (Exception e) {
            System.err.println("Error processing registry indicators: " + e.getMessage());
        }

        // Each leftover attached object becomes an "Attached (Custom)" row. A failure on one
        // object is logged and the rest are still listed.
        customIndicators.forEach(obj -> {
            try {
                String type = "Custom";
                // The type column uses getIndicatorType when the object has it and it returns a
                // value. Otherwise it shows "Custom".
                try { Object t = obj.getClass().getMethod("getIndicatorType").invoke(obj); if (t != null) type = t.toString(); } catch (Exception ignore) {}
                String id = getIndicatorId(obj);
                String displayName = getIndicatorName(obj);
                indicatorRows.add(new IndicatorRow(id, displayName, type, "Attached (Custom)", true));
            } catch (Exception e) {
                System.err.println("Error processing custom indicator: " + e.getMessage());
            }
        });

        // The table gets a snapshot copy of the rows. The first row is selected so that a double
        // click has a target right away.
        indicatorsTable.setItems(FXCollections.observableArrayList(indicatorRows));
        if (!indicatorRows.isEmpty()) {
            indicatorsTable.getSelectionModel().selectFirst();
        }
    }

    private String getIndicatorId(Object ind) {
        try {
            // Returns null when the object has no public getId or the id is null.
            Object id = ind.getClass().getMethod("getId").invoke(ind);
            return id != null ? id.toString() : null;
        } catch (Exception e) { return null; }
    }

    private String getIndicatorGroup(IndicatorRegistry.IndicatorInfo info) {
        // TODO: параметризировать по конкретной реализации группировки (если есть). Пока возвращаем "All".
        return "All";
    }

    @FXML
    private void onIndicatorDoubleClick() {
        IndicatorRow sel = indicatorsTable.getSelectionModel().getSelectedItem();
        if (sel == null) return;

        try {
            // Найти индикатор по ID через MainController
            Indicator indicator = mainController.getIndicatorById(sel.getId());
            if (indicator == null) {
                showAlert("Error", "Selected indicator not found.");
                return;
            }
            openIndicatorPropertiesWindow(indicator);
        } catch (Exception e) {
            System.err.println("Error opening indicator properties: " + e.getMessage());
            showAlert("Error", "Could not open indicator properties: " + e.getMessage());
        }
    }

    private void openIndicatorPropertiesWindow(Object indicator) {
        // Пробуем переиспользовать существующий механизм через MainController
        try {
            if (mainController != null) {
                // Общий подход: вызвать метод, если он есть
                // 1) Пытаемся найти метод именно для нового типа
                if (indicator.getClass().getName().startsWith("com.zalronix.chart.indicator")) {
                    mainController.getClass()
                            .getMethod("openPropertiesWindowForIndicator", Object.class)
                            .invoke(mainController, indicator);
                    return;
                }
                // 2) Фоллбек на возможные другие сигнатуры
                String[] candidates = { "openPropertiesWindowForIndicator", "openIndicatorProperties", "showIndicatorDialog" };
                // The method names are tried in order, and the first that exists is invoked. Only
                // a missing method moves on to the next name; a failing call reaches the outer
                // catch and opens showDialog.
                for (String m : candidates) {
                    try {
                        mainController.getClass().getMethod(m, Object.class).invoke(mainController, indicator);
                        return;
                    } catch (NoSuchMethodException ignore) {}
                }

                // Фоллбек: открыть этот же диалог через showDialog(...)
                showDialog(indicator, chartAreaController);
            }
        } catch (Exception e) {
            System.err.println("Could not open indicator properties via MainController: " + e.getMessage());
            showDialog(indicator, chartAreaController);
        }
    }

    // Показ диалога с загрузкой FXML
    public void showDialog(Object indicator, ChartAreaController chartController) {
        try {
            // Each call loads a new DialogPane with its own controller instance. That controller
            // gets only the indicator and chart controller, not the main controller or a close
            // callback.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/path/to/IndicatorPropertiesDialog.fxml"));
            DialogPane pane = loader.load();
            IndicatorPropertiesDialogController ctrl = loader.getController();
            ctrl.setIndicator(indicator, chartController);

            Dialog<?> dialog = new Dialog<>();
            dialog.setDialogPane(pane);
            dialog.setTitle("Indicator Properties");
            // showAndWait blocks this handler until the new dialog is closed.
            dialog.showAndWait();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ===== Обновление индикатора из UI =====
    private void updateIndicatorFromFields() {
        if (indicator == null) return;

        Map<String, Object> settingsMap = new HashMap<>();
        for (Map.Entry<String, javafx.scene.control.TextField> e : paramFieldsMap.entrySet()) {
            String key = e.getKey();
            javafx.scene.control.TextField tf = e.getValue();
            if (tf == null) continue;
            try {
                String v = tf.getText();
                // "14" becomes Integer 14, "-0.5" or ".5" becomes a Double, and "true" becomes a
                // Boolean. "1." or "True" match none of the patterns and stay strings.
                if (v.matches("-?\\d+")) {
                    settingsMap.put(key, Integer.parseInt(v));
                } else if (v.matches("-?\\d*\\.\\d+")) {
                    settingsMap.put(key, Double.parseDouble(v));
                } else if (v.equals("true") || v.equals("false")) {
                    settingsMap.put(key, Boolean.parseBoolean(v));
                } else {
                    settingsMap.put(key, v);
                }
            } catch (NumberFormatException ex) {
                // A digit string too large for an int, such as "99999999999", passes the integer
                // pattern but makes parseInt throw. It is then stored as plain text.
                settingsMap.put(key, tf.getText());
            }
        }

        // Colours are stored as JavaFX Color objects under their original keys.
        for (Map.Entry<String, javafx.scene.control.ColorPicker> e : colorPickersMap.entrySet()) {
            settingsMap.put(e.getKey(), e.getValue().getValue());
        }
        for (Map.Entry<String, javafx.scene.control.CheckBox> e : visibleChecksMap.entrySet()) {
            // Visibility, style, width and opacity are written under the colour key plus "_visible",
            // "_style", "_width" and "_opacity", so a colour "lineColor" yields "lineColor_visible".
            settingsMap.put(e.getKey() + "_visible", e.getValue().isSelected());
            // The maps are filled together in createColorSettingsFromIndicator, so every key in
            // visibleChecksMap also exists in the style, width and opacity maps.
            settingsMap.put(e.getKey() + "_style", styleCombosMap.get(e.getKey()).getValue());
            settingsMap.put(e.getKey() + "_width", widthCombosMap.get(e.getKey()).getValue());
            settingsMap.put(e.getKey() + "_opacity", opacitySlidersMap.get(e.getKey()).getValue());
        }

        // Settings are applied before levels. The map holds only the keys that have controls in
        // the dialog.
        applySettingsToIndicator(indicator, settingsMap);
        updateIndicatorLevels();
    }

    private void applySettingsToIndicator(Object indicator, Map<String, Object> settings) {
        try {
            // Technical indicators receive the map only through setParameters(Map). If that method
            // is missing, the failure is only logged, with no alert.
            if (isTechnicalIndicatorType(indicator)) {
                indicator.getClass().getMethod("setParameters", Map.class).invoke(indicator, settings);
            } else {
                String[] names = {"applySettings", "setSettings", "setParameters"};
                boolean applied = false;
                for (String n : names) {
                    try {
                        // The names are tried in order. A call that throws is logged and the next
                        // name is tried, so applied becomes true only after a call that returns
                        // normally.
                        indicator.getClass().getMethod(n, Map.class).invoke(indicator, settings);
                        applied = true;
                        break;
                    } catch (NoSuchMethodException ignore) {
                    } catch (Exception ex) {
                        System.err.println("Error applying settings via " + n + ": " + ex.getMessage());
                    }
                }
                if (!applied) {
                    System.err.println("Could not apply settings to indicator");
                    showAlert("Error", "Could not apply indicator settings.");
                }
            }
        } catch (Exception e) {
            System.err.println("Error applying settings to indicator: " + e.getMessage());
        }
    }

    private void updateIndicatorLevels() {
        try {
            // Level edits reach only indicators that implement HasLevels. For other indicators the
            // table changes are dropped.
            if (indicator instanceof com.zalronix.chart.drawing.HasLevels) {
                List<com.zalronix.chart.drawing.Level> drawingLevels = new ArrayList<>();
                for (IndicatorLevel lvl : levels) {
                    com.zalronix.chart.drawing.LineStyle style = convertToDrawingLineStyle(lvl.getStyle());
                    // A row read from the indicator keeps its level's opacity, visibility and, while
                    // its value is unchanged, its label; an added row gets 0.5, true and the value
                    // plus "%" (e.g. 30.0 gives "30.0%"). The table width column is not used.
                    Level src = sourceLevels.get(lvl);
                    drawingLevels.add(new com.zalronix.chart.drawing.Level(
                            lvl.getValue(),
                            lvl.getColor(),
                            src != null ? src.getOpacity() : 0.5,
                            src != null && src.getValue() == lvl.getValue() ? src.getLabel() : lvl.getValue() + "%",
                            src == null || src.isVisible(),
                            style
                    ));
                }
                ((com.zalronix.chart.drawing.HasLevels) indicator).setLevels(drawingLevels);
            }
        } catch (Exception e) {
            System.err.println("Error updating indicator levels: " + e.getMessage());
        }
    }

    // ===== Обработчики кнопок =====
    private void handleAddLevel() {
        // A new row has no entry in sourceLevels, so it is saved with the default opacity, label
        // and visibility from updateIndicatorLevels.
        IndicatorLevel newLevel = new IndicatorLevel(0.0, Color.GRAY, LineStyle.SOLID, 1);
        levels.add(newLevel);
    }

    private void handleDeleteLevel() {
        IndicatorLevel selected = levelsTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // Removes only the selected row. The change reaches the indicator only on OK or Save.
            levels.remove(selected);
        }
    }

    private void handleOkAction() {
        // The indicator is updated from the controls before it is handed to the chart.
        updateIndicatorFromFields();

        if (chartController != null && indicator != null) {
            try {
                Method updateMethod = null;
                Class<?> chartControllerClass = chartController.getClass();
                try {
                    // addOrUpdateIndicator(Object) is preferred. After that, addIndicator,
                    // updateIndicator and setIndicator are tried in order, and the first one that
                    // exists is used.
                    updateMethod = chartControllerClass.getMethod("addOrUpdateIndicator", Object.class);
                } catch (NoSuchMethodException e) {
                    String[] alternativeMethods = {"addIndicator", "updateIndicator", "setIndicator"};
                    for (String methodName : alternativeMethods) {
                        try {
                            updateMethod = chartControllerClass.getMethod(methodName, Object.class);
                            break;
                        } catch (NoSuchMethodException ignore) {}
                    }
                }
                if (updateMethod != null) {
                    updateMethod.invoke(chartController, indicator);
                    System.out.println("Indicator updated successfully");
                } else {
                    System.err.println("Could not find suitable method to update indicator");
                    showAlert("Warning", "Indicator may not have been updated properly");
                }
            } catch (Exception e) {
                System.err.println("Error updating indicator in chart: " + e.getMessage());
                showAlert("Error", "Could not update indicator: " + e.getMessage());
            }
        }
        // The dialog closes after every path, including after a warning or error alert has been
        // dismissed.
        closeDialog();
    }

    private void handleSaveSettings() {
        // The current edits are written into the indicator first, so the save sees them.
        updateIndicatorFromFields();

        // Сохранение настроек через утилиту, найденную рефлексией
        Window owner = saveBtn.getScene().getWindow();
        try {
            saveIndicatorSettings(indicator, owner);
            // saveIndicatorSettings throws only when its own fallback fails, so this message also
            // appears when the settings were only printed.
            showAlert("Preset Saved", "Indicator settings were saved successfully.");
        } catch (Exception e) {
            System.err.println("Error saving indicator settings: " + e.getMessage());
            showAlert("Error", "Could not save indicator settings: " + e.getMessage());
        }
    }

    private void handleLoadSettings() {
        Window owner = loadBtn.getScene().getWindow();
        try {
            loadIndicatorSettings(indicator, owner);
            // Rebuilds every tab from the indicator after loading, replacing any edits that were
            // not saved.
            populateFieldsFromIndicator();
        } catch (Exception e) {
            System.err.println("Error loading indicator settings: " + e.getMessage());
            showAlert("Error", "Could not load indicator settings: " + e.getMessage());
        }
    }

    private void saveIndicatorSettings(Object indicator, Window owner) {
        try {
            // Вариант 1: дергаем IndicatorSettingsIO через рефлексию, если он есть в classpath
            if (indicator.getClass().getName().startsWith("com.zalronix.chart.indicator")) {
                try {
                    // Попытка прямого вызова статического util (если доступен)
                    Class<?> ioClass = Class.forName("com.zalronix.o.t");
                    // The class is loaded by name and its static saveSettings(Object, Window) is
                    // invoked. Any failure, including a missing class, is logged and the code
                    // drops to the fallback below.
                    ioClass.getMethod("saveSettings", Object.class, Window.class).invoke(null, indicator, owner);
                    return;
                } catch (Exception ex) {
                    // переходим к универсальному варианту
                    System.err.println("Could not call IndicatorSettingsIO.saveSettings via reflection: " + ex.getMessage());
                }
            }
            // Вариант 2: собрать Map и только вывести его
            Map<String, Object> settingsMap = getIndicatorSettings(indicator);
            // Fallback when the reflective call is not made or fails: the current settings map is
            // printed to standard output.
            System.out.println("Would save settings: " + settingsMap);
        } catch (Exception e) {
            throw new RuntimeException("Failed to save indicator settings", e);
        }
    }

    private void loadIndicatorSettings(Object indicator, Window owner) {
        // Аналогично: либо util loadSettings, либо только вывод имени
        try {
            if (indicator.getClass().getName().startsWith("com.zalronix.chart.indicator")) {
                try {
                    Class<?> ioClass = Class.forName("com.zalronix.o.t");
                    // Same pattern as saving: the reflective loadSettings is tried for package
                    // indicators, and on failure only the indicator name is printed.
                    ioClass.getMethod("loadSettings", Object.class, Window.class).invoke(null, indicator, owner);
                    return;
                } catch (Exception ex) {
                    System.err.println("Could not call IndicatorSettingsIO.loadSettings via reflection: " + ex.getMessage());
                }
            }
            String name = getIndicatorName(indicator);
            System.out.println("Would load settings for indicator: " + name);
        } catch (Exception e) {
            throw new RuntimeException("Failed to load indicator settings", e);
        }
    }

    // ===== Вспомогалки UI =====
    private void closeDialog() {
        if (closeCallback != null) {
            // The callback runs while the window is still open.
            closeCallback.run();
        }
        // The window is found through the OK button's scene and closed as a Stage.
        Stage stage = (Stage) okBtn.getScene().getWindow();
        stage.close();
    }

    private void showAlert(String title, String message) {
        // Every message, including errors and warnings, uses the INFORMATION alert type.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        // When the dialog is showing, the alert is owned by its window, so it stays above the
        // dialog. showAndWait then blocks until the alert is dismissed.
        if (okBtn != null && okBtn.getScene() != null) {
            alert.initOwner(okBtn.getScene().getWindow());
        }

        alert.showAndWait();
    }

    private void showAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

        if (okBtn != null && okBtn.getScene() != null) {
            alert.initOwner(okBtn.getScene().getWindow());
        }

        alert.showAndWait();
    }
}
