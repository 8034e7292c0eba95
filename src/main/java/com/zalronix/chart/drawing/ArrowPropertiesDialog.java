/*
 * Lets the user view and edit one ArrowTool's appearance in a three-tab dialog, and delete it from
 * the chart. The constructor builds the tabs, which create the control fields, and then copies the
 * tool's current values into those controls. The result converter then decides what happens. OK
 * copies every control back into the tool through its setters and yields true. Delete asks for
 * confirmation and, if confirmed, hands the tool to the chart controller for removal. Delete and
 * Cancel both yield false. The style combo's handler shares state with the colour picker and the
 * label checkbox, so the order of loading matters.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * إعدادات خصائص السهم المعقدة
 */
public class ArrowPropertiesDialog extends Dialog<Boolean> {
    
    /**
     * The drawing being edited: it is read when the dialog opens, written on OK, and passed to
     * removeDrawing on Delete.
     */
    private final ArrowTool arrowTool;
    private final ChartAreaController chartController;
    
    // UI Components
    private ComboBox<ArrowTool.ArrowStyle> styleComboBox;
    /**
     * The style that the colour picker is compared against when the style changes; while it is
     * null, the tool's own style is used instead.
     */
    private ArrowTool.ArrowStyle previousStyle;
    private ColorPicker colorPicker;
    private Spinner<Double> sizeSpinner;
    private Slider opacitySlider;
    private CheckBox showLabelCheckBox;
    private TextField customLabelField;
    private ColorPicker labelColorPicker;
    private ColorPicker labelBackgroundPicker;
    private Spinner<Integer> fontSizeSpinner;
    
    public ArrowPropertiesDialog(ArrowTool arrowTool, ChartAreaController chartController) {
        this.arrowTool = arrowTool;
        this.chartController = chartController;
        
        setTitle("Arrow Properties");
        setResizable(false);
        
        // Must run before loadCurrentProperties, which writes into controls that only exist once
        // the tab builders have created them.
        initializeContent();
        loadCurrentProperties();
        
        // أزرار الحوار
        ButtonType deleteButton = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // LEFT button data puts Delete on the left of the button bar, apart from OK and Cancel.
        getDialogPane().getButtonTypes().addAll(deleteButton, ButtonType.OK, ButtonType.CANCEL);
        
        // تحديث لون زر Delete
        Button delBtn = (Button) getDialogPane().lookupButton(deleteButton);
        delBtn.setStyle("-fx-text-fill: red;");
        
        // معالجة النتيجة
        setResultConverter(dialogButton -> {
            // The confirmation blocks inside the converter, and removal happens only if the user
            // answers OK. The result is false whether or not the arrow was removed, so the caller
            // gets the same value as for Cancel.
            if (dialogButton == deleteButton) {
                // تأكيد الحذف
                Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
                confirmation.setTitle("Delete Arrow");
                confirmation.setHeaderText("Are you sure you want to delete this arrow?");
                confirmation.showAndWait().ifPresent(response -> {
                    if (response == ButtonType.OK) {
                        chartController.removeDrawing(arrowTool);
                    }
                });
                return false;
            } else if (dialogButton == ButtonType.OK) {
                applyProperties();
                return true;
            }
            return false;
        });
    }
    
    private void initializeContent() {
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so all three panels are always reachable.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(400);
        tabPane.setPrefHeight(300);
        
        // Tab: Common
        Tab propertiesTab = new Tab("Common");
        propertiesTab.setContent(createPropertiesTab());
        tabPane.getTabs().add(propertiesTab);
        
        // Tab: Parameters  
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createParametersTab());
        tabPane.getTabs().add(parametersTab);
        
        // Tab: Label
        Tab labelTab = new Tab("Label");
        labelTab.setContent(createLabelTab());
        tabPane.getTabs().add(labelTab);
        
        getDialogPane().setContent(tabPane);
    }
    
    /**
     * Tab: Common - خصائص السهم الأساسية
     */
    private VBox createPropertiesTab() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        int row = 0;
        
        // Style (Arrow Type)
        grid.add(new Label("Type:"), 0, row);
        styleComboBox = new ComboBox<>();
        styleComboBox.getItems().addAll(ArrowTool.ArrowStyle.values());
        styleComboBox.setPrefWidth(250);
        styleComboBox.setConverter(new javafx.util.StringConverter<ArrowTool.ArrowStyle>() {
            @Override
            public String toString(ArrowTool.ArrowStyle object) {
                return object != null ? object.toString() : "";
            }
            @Override
            public ArrowTool.ArrowStyle fromString(String string) { return null; }
        });
        // Fires on user selection and also when loadCurrentProperties sets the value. The colour
        // follows the style only if the picker still holds the previous style's default colour.
        // For example, if the previous default is red and the picker shows red, switching to a
        // style whose default is green sets green; a blue the user chose stays blue.
        styleComboBox.setOnAction(e -> {
            ArrowTool.ArrowStyle selected = styleComboBox.getValue();
            if (selected != null) {
                // تحديث اللون الافتراضي
                ArrowTool.ArrowStyle previous = previousStyle != null ? previousStyle : arrowTool.getArrowStyle();
                if (colorPicker.getValue().equals(previous.getDefaultColor())) {
                    colorPicker.setValue(selected.getDefaultColor());
                }
                previousStyle = selected;
                
                // إظهار السعر تلقائياً إذا كان مطلوب
                if (selected.isShowPrice() && !showLabelCheckBox.isSelected()) {
                    showLabelCheckBox.setSelected(true);
                }
            }
        });
        grid.add(styleComboBox, 1, row++);
        
        // Color
        grid.add(new Label("Color:"), 0, row);
        colorPicker = new ColorPicker();
        colorPicker.setPrefWidth(250);
        grid.add(colorPicker, 1, row++);
        
        // Size
        grid.add(new Label("Size:"), 0, row);
        // Range 10 to 100, starting at 30, stepping by 5; it is editable, so typed values are
        // accepted too.
        sizeSpinner = new Spinner<>(10.0, 100.0, 30.0, 5.0);
        sizeSpinner.setPrefWidth(250);
        sizeSpinner.setEditable(true);
        grid.add(sizeSpinner, 1, row++);
        
        // Opacity
        grid.add(new Label("Opacity:"), 0, row);
        HBox opacityBox = new HBox(5);
        // Opacity runs from 0 to 1 with a starting value of 0.9, and ticks are labelled every
        // 0.25.
        opacitySlider = new Slider(0, 1, 0.9);
        opacitySlider.setPrefWidth(200);
        opacitySlider.setShowTickLabels(true);
        opacitySlider.setShowTickMarks(true);
        opacitySlider.setMajorTickUnit(0.25);
        // Shows the value as a whole percentage: 0.9 gives "90%" and 0.255 gives "26%".
        Label opacityValue = new Label(String.format("%.0f%%", opacitySlider.getValue() * 100));
        opacityValue.setPrefWidth(40);
        // Keeps the percentage label in step with every slider move, including the value set while
        // loading.
        opacitySlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            opacityValue.setText(String.format("%.0f%%", newVal.doubleValue() * 100));
        });
        opacityBox.getChildren().addAll(opacitySlider, opacityValue);
        grid.add(opacityBox, 1, row++);
        
        content.getChildren().add(grid);
        return content;
    }
    
    /**
     * Tab: Parameters - معلومات إضافية
     */
    private VBox createParametersTab() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        int row = 0;
        
        // Date/Time
        grid.add(new Label("Position:"), 0, row);
        HBox posBox = new HBox(5);
        LocalDateTime startTime = arrowTool.getStartDateTime();
        // A null start time leaves the field empty instead of failing to format.
        TextField dateField = new TextField(startTime != null ? startTime.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")) : "");
        dateField.setPrefWidth(120);
        dateField.setEditable(false);
        
        // Always shows five decimals, so 1.2 appears as "1.20000"; both position fields are
        // read-only.
        TextField priceField = new TextField(String.format("%.5f", arrowTool.getStartPrice()));
        priceField.setPrefWidth(100);
        priceField.setEditable(false);
        
        posBox.getChildren().addAll(dateField, priceField);
        grid.add(posBox, 1, row++);
        
        // Description
        grid.add(new Label("Description:"), 0, row);
        TextArea descArea = new TextArea();
        descArea.setPrefRowCount(3);
        descArea.setPrefWidth(250);
        descArea.setPromptText("Add a description for this arrow...");
        grid.add(descArea, 1, row++);
        
        content.getChildren().add(grid);
        return content;
    }
    
    /**
     * Tab: Label - تسمية وإعدادات العرض
     */
    private VBox createLabelTab() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        int row = 0;
        
        // Show Label
        showLabelCheckBox = new CheckBox("Show Label");
        grid.add(showLabelCheckBox, 0, row);
        grid.add(new Label(""), 1, row++);
        
        // Custom Label
        grid.add(new Label("Custom Text:"), 0, row);
        customLabelField = new TextField();
        customLabelField.setPrefWidth(250);
        customLabelField.setPromptText("Optional custom text");
        // While Show Label is unchecked, each label control is disabled. Because disableProperty
        // is bound, calling setDisable on these controls would throw.
        customLabelField.disableProperty().bind(showLabelCheckBox.selectedProperty().not());
        grid.add(customLabelField, 1, row++);
        
        // Label Color
        grid.add(new Label("Text Color:"), 0, row);
        labelColorPicker = new ColorPicker(Color.WHITE);
        labelColorPicker.setPrefWidth(250);
        labelColorPicker.disableProperty().bind(showLabelCheckBox.selectedProperty().not());
        grid.add(labelColorPicker, 1, row++);
        
        // Background Color
        grid.add(new Label("Background:"), 0, row);
        // Black with its opacity multiplied by 0.7; loadCurrentProperties replaces it with the
        // tool's stored colour.
        labelBackgroundPicker = new ColorPicker(Color.BLACK.deriveColor(0, 1, 1, 0.7));
        labelBackgroundPicker.setPrefWidth(250);
        labelBackgroundPicker.disableProperty().bind(showLabelCheckBox.selectedProperty().not());
        grid.add(labelBackgroundPicker, 1, row++);
        
        // Font Size
        grid.add(new Label("Font Size:"), 0, row);
        // Font size from 8 to 24, starting at 12, stepping by 1.
        fontSizeSpinner = new Spinner<>(8, 24, 12, 1);
        fontSizeSpinner.setPrefWidth(250);
        fontSizeSpinner.setEditable(true);
        fontSizeSpinner.disableProperty().bind(showLabelCheckBox.selectedProperty().not());
        grid.add(fontSizeSpinner, 1, row++);
        
        // Note about price display
        if (arrowTool.getArrowStyle().isShowPrice()) {
            Label note = new Label("Note: This arrow type automatically shows price.");
            note.setStyle("-fx-text-fill: gray; -fx-font-size: 11px;");
            note.setWrapText(true);
            grid.add(note, 0, row++, 2, 1);
        }
        
        content.getChildren().add(grid);
        return content;
    }
    
    private void loadCurrentProperties() {
        // Style is set first because this fires the combo handler, which may change the colour
        // picker and tick the label checkbox. The lines that follow overwrite both with the tool's
        // stored values, so the dialog opens showing exactly the tool's state.
        styleComboBox.setValue(arrowTool.getArrowStyle());
        colorPicker.setValue(arrowTool.getArrowColor());
        sizeSpinner.getValueFactory().setValue(arrowTool.getArrowSize());
        opacitySlider.setValue(arrowTool.getOpacity());
        showLabelCheckBox.setSelected(arrowTool.isShowLabel());
        customLabelField.setText(arrowTool.getCustomLabel());
        labelColorPicker.setValue(arrowTool.getLabelColor());
        labelBackgroundPicker.setValue(arrowTool.getLabelBackground());
        fontSizeSpinner.getValueFactory().setValue(arrowTool.getFontSize());
    }
    
    /**
     * Called only from the OK branch of the result converter. It copies every control into the
     * matching setter on the tool, unboxing the spinner values.
     */
    private void applyProperties() {
        arrowTool.setArrowStyle(styleComboBox.getValue());
        arrowTool.setArrowColor(colorPicker.getValue());
        arrowTool.setArrowSize(sizeSpinner.getValue());
        arrowTool.setOpacity(opacitySlider.getValue());
        arrowTool.setShowLabel(showLabelCheckBox.isSelected());
        arrowTool.setCustomLabel(customLabelField.getText());
        arrowTool.setLabelColor(labelColorPicker.getValue());
        arrowTool.setLabelBackground(labelBackgroundPicker.getValue());
        arrowTool.setFontSize(fontSizeSpinner.getValue());
    }
}
