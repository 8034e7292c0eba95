/*
 * Edits an arrowed line drawing through a dialog whose controls are filled from the tool's current
 * values when the dialog is built. Listeners keep the label controls' enabled state in step with
 * the Show Label box and stop the two arrow position boxes from being cleared one after the other.
 * When a button closes the dialog, the result converter picks the action by the button's data.
 * Save copies every control value back into the tool and redraws the chart. Delete asks for
 * confirmation and then removes the tool from the chart controller. Cancel writes nothing to the
 * tool.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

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
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * Dialog for editing properties of an ArrowedLineTool
 */
public class ArrowedLinePropertiesDialog extends Dialog<Boolean> {

    /**
     * Serves as both the source of the initial control values and the object that Save writes to
     * or Delete removes.
     */
    private final ArrowedLineTool tool;
    /**
     * Used only after a button press, to redraw the chart or to remove the tool.
     */
    private final ChartAreaController chartController;

    // Line properties controls
    private ColorPicker lineColorPicker;
    private Spinner<Double> lineWidthSpinner;
    /**
     * Holds opacity as a fraction from 0.1 to 1.0, while the label beside it shows the same value
     * as a percentage.
     */
    private Slider opacitySlider;
    private Label opacityValueLabel;
    private ComboBox<LineStyle> lineStyleCombo;

    // Arrow properties controls
    private ComboBox<ArrowedLineTool.ArrowType> arrowTypeCombo;
    private Spinner<Double> arrowLengthSpinner;
    private Spinner<Double> arrowAngleSpinner;
    /**
     * This box and the End box have listeners that re-check the other one, so the user cannot
     * clear both.
     */
    private CheckBox showAtStartCheckBox;
    private CheckBox showAtEndCheckBox;

    // Label properties controls
    private CheckBox showLabelCheckBox;
    private TextField labelTextField;
    private ColorPicker textColorPicker;
    private Spinner<Integer> fontSizeSpinner;

    /**
     * Builds every control at once and reads the tool's getters while doing so, so the tool must
     * be fully set up before the dialog is created.
     */
    public ArrowedLinePropertiesDialog(ArrowedLineTool tool, ChartAreaController chartController) {
        this.tool = tool;
        this.chartController = chartController;

        initializeDialog();
    }

    /**
     * The result converter is set here, so the button handling in handleButtonClick runs no matter
     * how the caller shows the dialog.
     */
    private void initializeDialog() {
        setTitle("Arrowed Line Properties");
        setHeaderText("Configure arrow line appearance and properties");

        // Create main content
        GridPane grid = createContent();
        getDialogPane().setContent(grid);

        // Create buttons
        createButtons();

        // Set result converter
        setResultConverter(this::handleButtonClick);

        // Set minimum width
        getDialogPane().setMinWidth(500);
    }

    /**
     * Uses a two-column grid: captions in column 0 and controls in column 1. Section headers,
     * separators and the Show Label box span both columns.
     */
    private GridPane createContent() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 20));

        // Grows by one after each row is placed, so inserting a new row only means adding it in
        // order.
        int row = 0;

        // Line Properties Section
        Label lineSection = new Label("Line Properties");
        lineSection.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        // The arguments are column 0, the current row, a span of 2 columns and 1 row, so the
        // header sits across both columns.
        grid.add(lineSection, 0, row++, 2, 1);

        // Line Color
        Label colorLabel = new Label("Line Color:");
        grid.add(colorLabel, 0, row);
        lineColorPicker = new ColorPicker(tool.getLineColor());
        lineColorPicker.setPrefWidth(150);
        grid.add(lineColorPicker, 1, row++);

        // Line Width
        Label widthLabel = new Label("Line Width:");
        grid.add(widthLabel, 0, row);
        // Takes the arguments as min, max, initial and step, so the width runs from 0.5 to 10.0 in
        // steps of 0.5, starting from the tool's value.
        lineWidthSpinner = new Spinner<>(0.5, 10.0, tool.getLineWidth(), 0.5);
        lineWidthSpinner.setPrefWidth(150);
        lineWidthSpinner.setEditable(true);
        grid.add(lineWidthSpinner, 1, row++);

        // Line Style
        Label styleLabel = new Label("Line Style:");
        grid.add(styleLabel, 0, row);
        lineStyleCombo = new ComboBox<>();
        lineStyleCombo.getItems().addAll(LineStyle.values());
        lineStyleCombo.setValue(tool.getLineStyle());
        lineStyleCombo.setPrefWidth(150);
        grid.add(lineStyleCombo, 1, row++);

        // Opacity
        Label opacityLabel = new Label("Opacity:");
        grid.add(opacityLabel, 0, row);
        HBox opacityBox = createOpacityControl();
        grid.add(opacityBox, 1, row++);

        // Separator
        Separator separator1 = new Separator();
        separator1.setPadding(new Insets(5, 0, 5, 0));
        grid.add(separator1, 0, row++, 2, 1);

        // Arrow Properties Section
        Label arrowSection = new Label("Arrow Properties");
        arrowSection.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        grid.add(arrowSection, 0, row++, 2, 1);

        // Arrow Type
        Label arrowTypeLabel = new Label("Arrow Type:");
        grid.add(arrowTypeLabel, 0, row);
        arrowTypeCombo = new ComboBox<>();
        arrowTypeCombo.getItems().addAll(ArrowedLineTool.ArrowType.values());
        arrowTypeCombo.setValue(tool.getArrowType());
        arrowTypeCombo.setPrefWidth(150);
        grid.add(arrowTypeCombo, 1, row++);

        // Arrow Length
        Label arrowLengthLabel = new Label("Arrow Length:");
        grid.add(arrowLengthLabel, 0, row);
        // Arrow length runs from 5 to 50 in steps of 2, for example 5, 7, 9.
        arrowLengthSpinner = new Spinner<>(5.0, 50.0, tool.getArrowLength(), 2.0);
        arrowLengthSpinner.setPrefWidth(150);
        arrowLengthSpinner.setEditable(true);
        grid.add(arrowLengthSpinner, 1, row++);

        // Arrow Angle
        Label arrowAngleLabel = new Label("Arrow Angle:");
        grid.add(arrowAngleLabel, 0, row);
        // Arrow angle runs from 10 to 60 degrees in steps of 5.
        arrowAngleSpinner = new Spinner<>(10.0, 60.0, tool.getArrowAngle(), 5.0);
        arrowAngleSpinner.setPrefWidth(150);
        arrowAngleSpinner.setEditable(true);
        grid.add(arrowAngleSpinner, 1, row++);

        // Arrow Position
        Label arrowPositionLabel = new Label("Arrow Position:");
        grid.add(arrowPositionLabel, 0, row);
        HBox arrowPositionBox = new HBox(10);
        showAtStartCheckBox = new CheckBox("Start");
        showAtStartCheckBox.setSelected(tool.isShowAtStart());
        showAtEndCheckBox = new CheckBox("End");
        showAtEndCheckBox.setSelected(tool.isShowAtEnd());
        arrowPositionBox.getChildren().addAll(showAtStartCheckBox, showAtEndCheckBox);
        grid.add(arrowPositionBox, 1, row++);

        // Separator
        Separator separator2 = new Separator();
        separator2.setPadding(new Insets(5, 0, 5, 0));
        grid.add(separator2, 0, row++, 2, 1);

        // Label Properties Section
        Label labelSection = new Label("Label Properties");
        labelSection.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        grid.add(labelSection, 0, row++, 2, 1);

        // Show Label
        showLabelCheckBox = new CheckBox("Show Label");
        showLabelCheckBox.setSelected(tool.isShowLabel());
        grid.add(showLabelCheckBox, 0, row++, 2, 1);

        // Label Text
        Label labelTextLabel = new Label("Label Text:");
        grid.add(labelTextLabel, 0, row);
        labelTextField = new TextField(tool.getLabelText());
        labelTextField.setPrefWidth(150);
        labelTextField.setPromptText("Enter label text...");
        // The label controls start disabled when the tool's label is hidden, and setupBindings
        // keeps them in step after that.
        labelTextField.setDisable(!tool.isShowLabel());
        grid.add(labelTextField, 1, row++);

        // Text Color
        Label textColorLabel = new Label("Text Color:");
        grid.add(textColorLabel, 0, row);
        textColorPicker = new ColorPicker(tool.getTextColor());
        textColorPicker.setPrefWidth(150);
        textColorPicker.setDisable(!tool.isShowLabel());
        grid.add(textColorPicker, 1, row++);

        // Font Size
        Label fontSizeLabel = new Label("Font Size:");
        grid.add(fontSizeLabel, 0, row);
        // This is an integer spinner from 8 to 24 with a step of 1, which matches the Integer
        // value that setFontSize receives in saveProperties.
        fontSizeSpinner = new Spinner<>(8, 24, tool.getFontSize(), 1);
        fontSizeSpinner.setPrefWidth(150);
        fontSizeSpinner.setEditable(true);
        fontSizeSpinner.setDisable(!tool.isShowLabel());
        grid.add(fontSizeSpinner, 1, row++);

        // Setup bindings
        setupBindings();

        // Add tooltips
        addTooltips();

        // setupBindings and addTooltips have already run at this point, and both use every control
        // field, so they must stay after the last control is created.
        return grid;
    }

    private HBox createOpacityControl() {
        HBox box = new HBox(5);

        // Sets the range from 0.1 to 1.0 and starts at the tool's current opacity, so the line
        // cannot be made fully transparent here.
        opacitySlider = new Slider(0.1, 1.0, tool.getOpacity());
        opacitySlider.setPrefWidth(110);
        opacitySlider.setShowTickLabels(false);
        opacitySlider.setShowTickMarks(false);

        opacityValueLabel = new Label(formatOpacityValue(tool.getOpacity()));
        opacityValueLabel.setPrefWidth(35);

        // Updates the percentage text as the slider moves. For example, dragging to 0.75 shows
        // "75%".
        opacitySlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            opacityValueLabel.setText(formatOpacityValue(newVal.doubleValue()));
        });

        box.getChildren().addAll(opacitySlider, opacityValueLabel);
        return box;
    }

    private void setupBindings() {
        // Enable/disable label controls based on show label checkbox
        showLabelCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // The disabled controls keep their values, so hiding the label does not clear its
            // text, color or size.
            labelTextField.setDisable(!newVal);
            textColorPicker.setDisable(!newVal);
            fontSizeSpinner.setDisable(!newVal);
        });

        // Ensure at least one arrow position is selected
        showAtStartCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // Unchecking Start while End is clear checks End again. That change fires End's
            // listener with true, which does nothing, so the two listeners never loop. These
            // listeners only react to changes, so a tool that starts with both flags false shows
            // both boxes clear until one is toggled.
            if (!newVal && !showAtEndCheckBox.isSelected()) {
                showAtEndCheckBox.setSelected(true);
            }
        });

        showAtEndCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal && !showAtStartCheckBox.isSelected()) {
                showAtStartCheckBox.setSelected(true);
            }
        });
    }

    private void addTooltips() {
        lineColorPicker.setTooltip(new Tooltip("Choose the line color"));
        lineWidthSpinner.setTooltip(new Tooltip("Set the line thickness (0.5 - 10.0)"));
        lineStyleCombo.setTooltip(new Tooltip("Select the line style"));
        opacitySlider.setTooltip(new Tooltip("Adjust the line transparency"));

        arrowTypeCombo.setTooltip(new Tooltip("Select the arrow head style"));
        arrowLengthSpinner.setTooltip(new Tooltip("Set the arrow head length (5 - 50)"));
        arrowAngleSpinner.setTooltip(new Tooltip("Set the arrow head angle (10 - 60 degrees)"));
        showAtStartCheckBox.setTooltip(new Tooltip("Show arrow at the start of the line"));
        showAtEndCheckBox.setTooltip(new Tooltip("Show arrow at the end of the line"));

        showLabelCheckBox.setTooltip(new Tooltip("Show or hide the label text"));
        labelTextField.setTooltip(new Tooltip("Enter the text to display on the line"));
        textColorPicker.setTooltip(new Tooltip("Choose the label text color"));
        fontSizeSpinner.setTooltip(new Tooltip("Set the font size for label text (8 - 24)"));
    }

    private void createButtons() {
        // handleButtonClick dispatches on the button data, not on the ButtonType instance. Each
        // data value here must therefore stay unique: OK_DONE saves and LEFT deletes.
        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);

        getDialogPane().getButtonTypes().addAll(saveButtonType, cancelButtonType, deleteButtonType);

        // Style the delete button
        Button deleteButton = (Button) getDialogPane().lookupButton(deleteButtonType);
        if (deleteButton != null) {
            deleteButton.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
        }
    }

    /**
     * Returns true for Save and for Delete, and false for Cancel or any other button. Delete
     * returns true whether or not its confirmation is accepted.
     */
    private Boolean handleButtonClick(ButtonType buttonType) {
        if (buttonType.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            saveProperties();
            return true;
        } else if (buttonType.getButtonData() == ButtonBar.ButtonData.LEFT) {
            deleteTool();
            return true;
        }
        return false;
    }

    /**
     * Writes every property from its control, including label text, color and size when the label
     * is hidden, and then redraws once after all the setters have run.
     */
    private void saveProperties() {
        // Save line properties
        tool.setLineColor(lineColorPicker.getValue());
        tool.setLineWidth(lineWidthSpinner.getValue());
        tool.setLineStyle(lineStyleCombo.getValue());
        tool.setOpacity(opacitySlider.getValue());

        // Save arrow properties
        tool.setArrowType(arrowTypeCombo.getValue());
        tool.setArrowLength(arrowLengthSpinner.getValue());
        tool.setArrowAngle(arrowAngleSpinner.getValue());
        // The position listeners keep at least one of these flags true whenever the user has
        // toggled either box.
        tool.setShowAtStart(showAtStartCheckBox.isSelected());
        tool.setShowAtEnd(showAtEndCheckBox.isSelected());

        // Save label properties
        tool.setShowLabel(showLabelCheckBox.isSelected());
        tool.setLabelText(labelTextField.getText());
        tool.setTextColor(textColorPicker.getValue());
        tool.setFontSize(fontSizeSpinner.getValue());

        // Redraw the chart to show changes
        chartController.redrawChart();
    }

    /**
     * Runs inside the result converter and blocks on a nested confirmation dialog. Only an OK
     * response removes the tool and redraws the chart. Any other response, or closing the
     * confirmation, leaves the tool in place.
     */
    private void deleteTool() {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("Confirm Delete");
        confirmAlert.setHeaderText("Delete Arrow Line");
        confirmAlert.setContentText("Are you sure you want to delete this arrow line?");

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Remove the tool from the chart
                chartController.removeDrawing(tool);
                chartController.redrawChart();
            }
        });
    }

    private String formatOpacityValue(double value) {
        // Multiplies by 100 and rounds to a whole number, with %% adding a literal percent sign.
        // For example, 0.456 gives "46%".
        return String.format("%.0f%%", value * 100);
    }
}
