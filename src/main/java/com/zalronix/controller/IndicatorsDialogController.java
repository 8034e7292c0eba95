/*
 * Lists every indicator from IndicatorRegistry, filtered by a group combo and merged with the
 * indicators currently attached to the chart, and lets the user add, edit or remove them through
 * callbacks supplied by the caller. refreshRowsByGroup rebuilds all rows whenever the chart
 * controller is set, the group changes or an action runs. Attached instances are matched to
 * registry entries by trimmed, case-insensitive name; attached indicators that match no entry are
 * appended as custom rows. The dialog changes no indicator itself: each action passes the selected
 * row to its consumer, fires onIndicatorsChanged and rebuilds the rows.
 */
package com.zalronix.controller;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.chart.indicator.IndicatorType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

public class IndicatorsDialogController {
    @FXML private TableView<IndicatorRow> indicatorsTable;
    @FXML private TableColumn<IndicatorRow, String> nameCol;
    @FXML private TableColumn<IndicatorRow, String> typeCol;
    @FXML private TableColumn<IndicatorRow, String> statusCol;
    @FXML private TableColumn<IndicatorRow, Boolean> attachedCol;
    @FXML private ComboBox<String> groupCombo;
    @FXML private Button addButton, editButton, removeButton, okButton, cancelButton;
    
    /**
     * The table's backing list; it is cleared and refilled in place, so the binding made in
     * initialize stays valid.
     */
    private ObservableList<IndicatorRow> rows = FXCollections.observableArrayList();
    private ChartAreaController chartAreaController;
    /**
     * Any callback may be left null; executeCallback and the OK and Cancel handlers then skip it.
     */
    private Consumer<IndicatorRow> addCallback, editCallback, removeCallback;
    private Runnable okCallback, cancelCallback;
    private Runnable onIndicatorsChanged;

    public void setChartAreaController(ChartAreaController controller) { 
        this.chartAreaController = controller; 
        // Meant to run after FXML loading: refreshRowsByGroup reads groupCombo, which initialize
        // sets to All.
        refreshRowsByGroup(); 
    }

    @FXML private void initialize() {
        // Each factory wraps a plain getter in a new property, so cells do not track changes; rows
        // are immutable and are replaced on each rebuild instead.
        nameCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getName()));
        typeCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getType()));
        statusCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getStatus()));
        attachedCol.setCellValueFactory(data -> new SimpleBooleanProperty(data.getValue().isAttached()));
        indicatorsTable.setItems(rows);
        
        // These names must match the strings returned by getGroupFromType and
        // getGroupFromIndicatorType; the comparison ignores case.
        groupCombo.getItems().setAll("All", "Trend", "Oscillator", "BillWilliams", "Volume", "Custom");
        groupCombo.getSelectionModel().select("All");
        // Choosing another group rebuilds the rows at once.
        groupCombo.valueProperty().addListener((obs, oldVal, newVal) -> refreshRowsByGroup());
        
        indicatorsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> updateButtons());

        addButton.setOnAction(e -> handleAdd());
        editButton.setOnAction(e -> handleEdit());
        removeButton.setOnAction(e -> handleRemove());
        okButton.setOnAction(e -> handleOk());
        cancelButton.setOnAction(e -> handleCancel());
        
        updateButtons();
    }

    /**
     * Add is enabled only for an available row, edit and remove only for an attached one, and all
     * three are disabled when nothing is selected.
     */
    private void updateButtons() {
        IndicatorRow selected = indicatorsTable.getSelectionModel().getSelectedItem();
        boolean hasSelection = selected != null;
        
        if (!hasSelection) {
            addButton.setDisable(true);
            editButton.setDisable(true);
            removeButton.setDisable(true);
        } else {
            boolean isAttached = selected.isAttached();
            addButton.setDisable(isAttached);
            editButton.setDisable(!isAttached);
            removeButton.setDisable(!isAttached);
        }
    }

    public void refreshRowsByGroup() {
        // The rows are cleared before the null check, so without a chart controller the table
        // stays empty.
        rows.clear();
        if (chartAreaController == null) return;
        String group = groupCombo.getValue();

        // Get all attached indicators
        List<Indicator> attachedIndicators = new ArrayList<>();
        // The chart returns plain objects; only Indicator instances are kept for matching.
        for (Object obj : chartAreaController.getIndicatorsForContextMenu()) {
            if (obj instanceof Indicator) {
                attachedIndicators.add((Indicator) obj);
            }
        }
        
        // List all available indicators
        IndicatorRegistry.getAllIndicators().stream()
            .filter(info -> {
                if (!"All".equals(group)) {
                    // The registry type is classified through its string form; e.g. the
                    // lower-cased text "sub_window" returns Oscillator.
                    String infoGroup = getGroupFromType(String.valueOf(info.getType()));
                    return group.equalsIgnoreCase(infoGroup);
                }
                return true;
            })
            .sorted(Comparator.comparing(IndicatorRegistry.IndicatorInfo::getName))
            .forEach(info -> {
                // Check for multiple instances - compare by trimmed name, ignoring case
                List<Indicator> availableInstances = attachedIndicators.stream()
                    .filter(ind -> ind.getName().trim().equalsIgnoreCase(info.getName().trim()))
                    .collect(Collectors.toList());
                
                if (availableInstances.isEmpty()) {
                    // No attached instances - show as available
                    String typeStr = String.valueOf(info.getType());
                    // Available rows carry a null id, since no chart instance exists yet.
                    rows.add(new IndicatorRow(null, info.getName(), typeStr, "Available", false));
                } else {
                    // Attached instances - show each one
                    for (Indicator instance : availableInstances) {
                        // Each attached instance gets its own row, so two copies of one indicator
                        // show as two rows with their own ids.
                        rows.add(new IndicatorRow(instance.getId(), instance.getName(), 
                            instance.getType().toString(), "Attached", true));
                    }
                    // Matched instances are dropped so that only indicators without a registry
                    // entry remain for the custom pass below.
                    attachedIndicators.removeAll(availableInstances);
                }
            });

        // Add remaining attached indicators that don't match registry (custom indicators)
        attachedIndicators.forEach(ind -> {
            // Leftover indicators are grouped only by IndicatorType: ON_PRICE_CHART is Trend,
            // SUB_WINDOW is Oscillator, anything else Custom.
            String indGroup = getGroupFromIndicatorType(ind.getType());
            if ("All".equals(group) || group.equalsIgnoreCase(indGroup)) {
                rows.add(new IndicatorRow(ind.getId(), ind.getName(), 
                    ind.getType().toString(), "Attached (Custom)", true));
            }
        });

        if (!rows.isEmpty()) {
            // Selecting the first row fires the selection listener; updateButtons is still called
            // below for the empty case, where no selection event occurs.
            indicatorsTable.getSelectionModel().selectFirst();
        }
        updateButtons();
    }

    /**
     * Substring tests run in order and the first match wins, so placement words are checked before
     * the keyword families; null or unmatched text returns Custom.
     */
    private String getGroupFromType(String type) {
        if (type == null) return "Custom";
        String lower = type.toLowerCase();
        
        if (lower.contains("on_price_chart") || lower.contains("onpricechart")) 
            return "Trend";
        if (lower.contains("sub_window") || lower.contains("subwindow")) 
            return "Oscillator";
        if (lower.contains("trend") || lower.contains("moving") || lower.contains("ma") || 
            lower.contains("bollinger") || lower.contains("envelope") || lower.contains("parabolic")) 
            return "Trend";
        if (lower.contains("oscillator") || lower.contains("rsi") || lower.contains("stochastic") || 
            lower.contains("macd") || lower.contains("momentum") || lower.contains("cci") || 
            lower.contains("atr") || lower.contains("rvi")) 
            return "Oscillator";
        if (lower.contains("williams") || lower.contains("alligator") || lower.contains("fractal") || 
            lower.contains("awesome") || lower.contains("ac") || lower.contains("ao") || 
            lower.contains("gator")) 
            return "BillWilliams";
        if (lower.contains("volume") || lower.contains("obv") || lower.contains("mfi") || 
            lower.contains("volumes") || lower.contains("money flow")) 
            return "Volume";
        
        return "Custom";
    }
    
    private String getGroupFromIndicatorType(IndicatorType type) {
        if (type == null) return "Custom";
        if (type == IndicatorType.ON_PRICE_CHART) return "Trend";
        if (type == IndicatorType.SUB_WINDOW) return "Oscillator";
        return "Custom";
    }

    // Callback setters
    public void setAddIndicatorCallback(Consumer<IndicatorRow> callback) { this.addCallback = callback; }
    public void setEditIndicatorCallback(Consumer<IndicatorRow> callback) { this.editCallback = callback; }
    public void setRemoveIndicatorCallback(Consumer<IndicatorRow> callback) { this.removeCallback = callback; }
    public void setOkCallback(Runnable callback) { this.okCallback = callback; }
    public void setCancelCallback(Runnable callback) { this.cancelCallback = callback; }
    public void setOnIndicatorsChanged(Runnable callback) { this.onIndicatorsChanged = callback; }

    /**
     * The callback receives the selected row; the rebuild afterwards resets the selection to the
     * first row.
     */
    @FXML private void handleAdd() { 
        executeCallback(addCallback); 
        if (onIndicatorsChanged != null) onIndicatorsChanged.run();
        refreshRowsByGroup(); 
    }
    
    @FXML private void handleEdit() { 
        executeCallback(editCallback);
        if (onIndicatorsChanged != null) onIndicatorsChanged.run();
        refreshRowsByGroup(); 
    }
    
    /**
     * Only removal asks for confirmation, and only for an attached row; closing the dialog any way
     * other than OK leaves everything unchanged.
     */
    @FXML private void handleRemove() {
        IndicatorRow selected = indicatorsTable.getSelectionModel().getSelectedItem();
        if (selected != null && selected.isAttached()) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Remove Indicator");
            confirm.setHeaderText("Remove " + selected.getName() + "?");
            confirm.setContentText("Are you sure you want to remove this indicator from the chart?");
            confirm.showAndWait().ifPresent(response -> {
                if (response == ButtonType.OK) {
                    executeCallback(removeCallback);
                    if (onIndicatorsChanged != null) onIndicatorsChanged.run();
                    refreshRowsByGroup();
                }
            });
        }
    }
    
    /**
     * OK and Cancel differ only in which callback runs before the window closes.
     */
    @FXML private void handleOk() { 
        if (okCallback != null) okCallback.run(); 
        closeDialog(); 
    }
    
    @FXML private void handleCancel() { 
        if (cancelCallback != null) cancelCallback.run(); 
        closeDialog(); 
    }

    /**
     * Does nothing when no row is selected or the callback is null.
     */
    private void executeCallback(Consumer<IndicatorRow> callback) {
        IndicatorRow selected = indicatorsTable.getSelectionModel().getSelectedItem();
        if (selected != null && callback != null) {
            callback.accept(selected);
        }
    }

    private void closeDialog() { 
        if (okButton != null && okButton.getScene() != null && okButton.getScene().getWindow() != null) {
            // Casts the window to Stage, so the dialog must be shown in a Stage.
            Stage stage = (Stage) okButton.getScene().getWindow();
            stage.close(); 
        }
    }

    /**
     * An immutable snapshot of one table row: the id is null for available rows, and status is
     * "Available", "Attached" or "Attached (Custom)" as set by refreshRowsByGroup.
     */
    public static class IndicatorRow {
        private final String id;
        private final String name;
        private final String type;
        private final String status;
        private final boolean attached;
        
        public IndicatorRow(String id, String name, String type, String status, boolean attached) { 
            this.id = id; this.name = name; this.type = type; this.status = status; this.attached = attached; 
        }
        
        public String getId() { return id; }
        public String getName() { return name; }
        public String getType() { return type; }
        public String getStatus() { return status; }
        public boolean isAttached() { return attached; }
    }
}
