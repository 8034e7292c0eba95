package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.beans.binding.BooleanBinding;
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
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * Dialog for editing angle line tool properties.
 * Provides a comprehensive interface for customizing line appearance,
 * information display options, and text styling.
 */
public class AngleLinePropertiesDialog extends Dialog<Boolean> {

    private final AngleLineTool tool;
    private final ChartAreaController chartController;

    // UI components
    private ColorPicker lineColorPicker;
    private Spinner<Double> lineWidthSpinner;
    private Slider opacitySlider;
    private Label opacityValueLabel;
    private ComboBox<AngleLineTool.LineStyle> lineStyleCombo;

    private CheckBox showAngleCheckBox;
    private CheckBox showLengthCheckBox;
    private CheckBox showPriceChangeCheckBox;

    private ColorPicker textColorPicker;
    private ColorPicker backgroundColorPicker;
    private Spinner<Integer> fontSizeSpinner;

    /**
     * Creates a new angle line properties dialog.
     *
     * @param tool The angle line tool to edit
     * @param chartController The chart controller used to remove the drawing
     */
    public AngleLinePropertiesDialog(AngleLineTool tool, ChartAreaController chartController) {
        this.tool = tool;
        this.chartController = chartController;
        // Controls are built from the tool's current values when the dialog is created. Changes
        // made to the tool after that are not shown.
        initializeDialog();
    }

    /**
     * Initializes the dialog components and layout.
     */
    private void initializeDialog() {
        setTitle("Angle Line Properties");
        setHeaderText("Configure angle line appearance and information display");

        // Create content
        GridPane content = createContent();
        getDialogPane().setContent(content);

        // Create buttons
        createButtons();

        // Set result converter
        setResultConverter(this::handleButtonClick);

        // Set dialog size
        getDialogPane().setMinWidth(450);
    }

    /**
     * Creates the main content layout for the dialog.
     *
     * @return The content grid pane
     */
    private GridPane createContent() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 20));

        int row = 0;

        // Line Properties Section
        Label lineSectionLabel = new Label("Line Properties");
        lineSectionLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        // Section headers and separators span both columns. Each control row puts its label in
        // column 0 and the control in column 1, and row advances once per row.
        grid.add(lineSectionLabel, 0, row++, 2, 1);

        // Line color
        grid.add(new Label("Line Color:"), 0, row);
        lineColorPicker = new ColorPicker(tool.getLineColor());
        lineColorPicker.setPrefWidth(150);
        grid.add(lineColorPicker, 1, row++);

        // Line width
        grid.add(new Label("Line Width:"), 0, row);
        // Line width is limited to 0.5 to 10.0 in steps of 0.5, starting from the tool's current
        // width. These bounds match the tooltip text, so change both together.
        lineWidthSpinner = new Spinner<>(0.5, 10.0, tool.getLineWidth(), 0.5);
        lineWidthSpinner.setPrefWidth(150);
        lineWidthSpinner.setEditable(true);
        grid.add(lineWidthSpinner, 1, row++);

        // Line style
        grid.add(new Label("Line Style:"), 0, row);
        lineStyleCombo = new ComboBox<>();
        lineStyleCombo.getItems().addAll(AngleLineTool.LineStyle.values());
        lineStyleCombo.setValue(tool.getLineStyle());
        lineStyleCombo.setPrefWidth(150);
        grid.add(lineStyleCombo, 1, row++);

        // Opacity
        grid.add(new Label("Opacity:"), 0, row);
        grid.add(createOpacityControl(), 1, row++);

        // Separator
        Separator sep1 = new Separator();
        sep1.setPadding(new Insets(5, 0, 5, 0));
        grid.add(sep1, 0, row++, 2, 1);

        // Information Display Section
        Label infoSectionLabel = new Label("Display Options");
        infoSectionLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        grid.add(infoSectionLabel, 0, row++, 2, 1);

        // Show angle checkbox
        showAngleCheckBox = new CheckBox("Show Angle");
        showAngleCheckBox.setSelected(tool.isShowAngle());
        grid.add(showAngleCheckBox, 0, row++, 2, 1);

        // Show length checkbox
        showLengthCheckBox = new CheckBox("Show Length");
        showLengthCheckBox.setSelected(tool.isShowLength());
        grid.add(showLengthCheckBox, 0, row++, 2, 1);

        // Show price change checkbox
        showPriceChangeCheckBox = new CheckBox("Show Price Change");
        showPriceChangeCheckBox.setSelected(tool.isShowPriceChange());
        grid.add(showPriceChangeCheckBox, 0, row++, 2, 1);

        // Separator
        Separator sep2 = new Separator();
        sep2.setPadding(new Insets(5, 0, 5, 0));
        grid.add(sep2, 0, row++, 2, 1);

        // Text Styling Section
        Label textSectionLabel = new Label("Text Properties");
        textSectionLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        grid.add(textSectionLabel, 0, row++, 2, 1);

        // Text color
        grid.add(new Label("Text Color:"), 0, row);
        textColorPicker = new ColorPicker(tool.getTextColor());
        textColorPicker.setPrefWidth(150);
        grid.add(textColorPicker, 1, row++);

        // Background color
        grid.add(new Label("Background Color:"), 0, row);
        backgroundColorPicker = new ColorPicker(tool.getBackgroundColor());
        backgroundColorPicker.setPrefWidth(150);
        grid.add(backgroundColorPicker, 1, row++);

        // Font size
        grid.add(new Label("Font Size:"), 0, row);
        // Font size is limited to 8 to 24 in steps of 1. These bounds match the tooltip text, so
        // change both together.
        fontSizeSpinner = new Spinner<>(8, 24, tool.getFontSize(), 1);
        fontSizeSpinner.setPrefWidth(150);
        fontSizeSpinner.setEditable(true);
        grid.add(fontSizeSpinner, 1, row++);

        // Setup bindings
        setupBindings();

        // Add tooltips
        addTooltips();

        return grid;
    }

    /**
     * Creates the opacity control with slider and value display.
     *
     * @return Container for opacity controls
     */
    private HBox createOpacityControl() {
        HBox opacityBox = new HBox(5);

        opacitySlider = new Slider(0.1, 1.0, tool.getOpacity());
        opacitySlider.setPrefWidth(110);
        opacitySlider.setShowTickLabels(false);
        opacitySlider.setShowTickMarks(false);

        opacityValueLabel = new Label(formatOpacityValue(tool.getOpacity()));
        opacityValueLabel.setPrefWidth(35);

        // Keep the label in sync with the slider
        opacitySlider.valueProperty().addListener((obs, oldVal, newVal) ->
                opacityValueLabel.setText(formatOpacityValue(newVal.doubleValue())));

        opacityBox.getChildren().addAll(opacitySlider, opacityValueLabel);
        return opacityBox;
    }

    /**
     * Sets up property bindings for UI components.
     */
    private void setupBindings() {
        // Enable/disable text controls based on display options
        BooleanBinding anyInfoDisplayed = showAngleCheckBox.selectedProperty()
                .or(showLengthCheckBox.selectedProperty())
                .or(showPriceChangeCheckBox.selectedProperty());

        // The text color, background and font size controls stay disabled while none of the three
        // display options is checked, since no info text would be drawn. They still hold values,
        // and saveProperties writes those values to the tool even when the controls are disabled.
        textColorPicker.disableProperty().bind(anyInfoDisplayed.not());
        backgroundColorPicker.disableProperty().bind(anyInfoDisplayed.not());
        fontSizeSpinner.disableProperty().bind(anyInfoDisplayed.not());
    }

    /**
     * Adds tooltips to provide user guidance.
     */
    private void addTooltips() {
        lineColorPicker.setTooltip(new Tooltip("Choose the line color"));
        lineWidthSpinner.setTooltip(new Tooltip("Set the line thickness (0.5 - 10.0)"));
        lineStyleCombo.setTooltip(new Tooltip("Select the line style"));
        opacitySlider.setTooltip(new Tooltip("Adjust the line transparency"));

        showAngleCheckBox.setTooltip(new Tooltip("Display the angle of the line"));
        showLengthCheckBox.setTooltip(new Tooltip("Display the length of the line in pixels"));
        showPriceChangeCheckBox.setTooltip(new Tooltip("Display the price change and percentage"));

        textColorPicker.setTooltip(new Tooltip("Choose the text color for information display"));
        backgroundColorPicker.setTooltip(new Tooltip("Choose the background color for the info box"));
        fontSizeSpinner.setTooltip(new Tooltip("Set the font size for information text (8 - 24)"));
    }

    /**
     * Creates the dialog buttons.
     */
    private void createButtons() {
        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        // Delete uses LEFT button data so the button bar places it apart from Save and Cancel.
        // handleButtonClick also relies on this data to recognise Delete.
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);

        getDialogPane().getButtonTypes().addAll(saveButtonType, cancelButtonType, deleteButtonType);

        // Style the delete button
        Button deleteButton = (Button) getDialogPane().lookupButton(deleteButtonType);
        if (deleteButton != null) {
            deleteButton.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
        }
    }

    /**
     * Handles button click events.
     *
     * @param buttonType The clicked button type
     * @return true if the properties were saved or the tool was deleted, false otherwise
     */
    private Boolean handleButtonClick(ButtonType buttonType) {
        // Only Save (OK_DONE) and Delete (LEFT) are told apart, by their button data. Cancel, and
        // closing the window, fall through and return false without touching the tool.
        if (buttonType.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            // Save properties
            saveProperties();
            return true;
        } else if (buttonType.getButtonData() == ButtonBar.ButtonData.LEFT) {
            // Delete the tool after confirmation
            Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
            confirmDialog.setTitle("Confirm Delete");
            confirmDialog.setHeaderText("Delete Angle Line");
            confirmDialog.setContentText("Are you sure you want to delete this angle line?");

            // An empty result, as when the confirmation is closed, is treated as Cancel, so only
            // an explicit OK deletes the tool. Declining returns false, the same as Cancel.
            if (confirmDialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
                // Deletion goes through the chart controller rather than the tool, because the
                // controller holds the chart's drawings.
                deleteTool();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Saves the properties from the dialog to the tool.
     */
    private void saveProperties() {
        // Line properties
        tool.setLineColor(lineColorPicker.getValue());
        // An editable spinner commits typed text only when it is confirmed. Text still being typed
        // when Save is pressed may not be reflected in getValue().
        tool.setLineWidth(lineWidthSpinner.getValue());
        tool.setLineStyle(lineStyleCombo.getValue());
        // The slider keeps opacity between 0.1 and 1.0, so saving can never make the line fully
        // transparent.
        tool.setOpacity(opacitySlider.getValue());

        // Information display
        tool.setShowAngle(showAngleCheckBox.isSelected());
        tool.setShowLength(showLengthCheckBox.isSelected());
        tool.setShowPriceChange(showPriceChangeCheckBox.isSelected());

        // Text properties
        tool.setTextColor(textColorPicker.getValue());
        tool.setBackgroundColor(backgroundColorPicker.getValue());
        tool.setFontSize(fontSizeSpinner.getValue());
    }

    /**
     * Deletes the tool from the chart.
     */
    private void deleteTool() {
        chartController.removeDrawing(tool);
    }

    /**
     * Formats the opacity value for display.
     *
     * @param opacity The opacity value (0.0 - 1.0)
     * @return Formatted opacity string
     */
    private String formatOpacityValue(double opacity) {
        // The opacity is shown as a whole percentage. For example, 0.35 is shown as "35%", and
        // 0.125 rounds to "13%". The doubled % in the format prints a literal percent sign.
        return String.format("%.0f%%", opacity * 100);
    }
}
