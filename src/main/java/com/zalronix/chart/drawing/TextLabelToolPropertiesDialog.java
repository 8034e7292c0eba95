/*
 * Shows a modal, four-tab dialog that edits a TextLabelTool. Each tab builder reads the tool's
 * current values into its controls, then attaches listeners that write each edit straight back to
 * the tool as it happens. No separate apply step exists. After the dialog closes, the button
 * pressed decides what follows: Delete asks for confirmation and then removes the tool through the
 * controller, and OK requests a redraw. Because edits are already written to the tool, Cancel only
 * skips those follow-ups.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.format.DateTimeFormatter;
import java.util.Optional;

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
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

public class TextLabelToolPropertiesDialog {

    /**
     * Minute-precision pattern, used only to render the label's start time in the read-only
     * position field.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Blocks in showAndWait until the dialog closes, so it runs on the JavaFX application thread;
     * every tab is built fresh from the tool's state on each call.
     */
    public static void show(TextLabelTool tool, ChartAreaController chartController) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Label Properties");
        dialog.setResizable(false);

        // Create TabPane
        TabPane tabPane = new TabPane();
        // With closing disabled, all four tabs stay available for the dialog's whole life.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(400);
        tabPane.setPrefHeight(450);

        // Common tab
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createCommonTab(tool, chartController));
        tabPane.getTabs().add(commonTab);

        // Parameters tab
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createParametersTab(tool, chartController));
        tabPane.getTabs().add(parametersTab);

        // Font tab
        Tab fontTab = new Tab("Font");
        fontTab.setContent(createFontTab(tool, chartController));
        tabPane.getTabs().add(fontTab);

        // Style tab
        Tab styleTab = new Tab("Style");
        styleTab.setContent(createStyleTab(tool, chartController));
        tabPane.getTabs().add(styleTab);

        dialog.getDialogPane().setContent(tabPane);

        // Buttons
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // LEFT button data places Delete at the left of the button bar, apart from OK and Cancel.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);

        // Style delete button
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        deleteButton.setStyle("-fx-text-fill: red;");

        // Show dialog
        Optional<ButtonType> result = dialog.showAndWait();
        // An empty result or Cancel does nothing here; any values already edited stay on the tool.
        if (result.isPresent()) {
            if (result.get() == deleteButtonType) {
                // Confirm deletion
                Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmAlert.setTitle("Delete Label");
                confirmAlert.setHeaderText("Are you sure you want to delete this label?");

                Optional<ButtonType> confirmResult = confirmAlert.showAndWait();
                // Deletion happens only on an explicit OK in the confirmation; cancelling or
                // closing the alert keeps the label.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    chartController.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // Redraw with the applied changes
                chartController.requestRedraw();
            }
        }
    }

    private static VBox createCommonTab(TextLabelTool tool, ChartAreaController chartController) {
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name field
        grid.add(new Label("Name:"), 0, row);
        // Builds the default name from the tool's identity hash, so different tool instances
        // usually get different names.
        TextField nameField = new TextField("Label_" + System.identityHashCode(tool));
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextArea descriptionArea = new TextArea();
        descriptionArea.setPrefWidth(250);
        descriptionArea.setPrefHeight(60);
        descriptionArea.setPromptText("Add description...");
        grid.add(descriptionArea, 1, row++);

        // Text color
        grid.add(new Label("Text Color:"), 0, row);
        ColorPicker textColorPicker = new ColorPicker(tool.getLabelColor());
        textColorPicker.setPrefWidth(250);
        // Each colour pick is written to the tool at once, not when OK is pressed.
        textColorPicker.valueProperty().addListener((obs, oldColor, newColor) -> {
            tool.setLabelColor(newColor);
        });
        grid.add(textColorPicker, 1, row++);

        // Position info
        grid.add(new Label("Position:"), 0, row);
        HBox posBox = new HBox(5);
        // Shows an empty field when the label has no start time yet.
        TextField posX = new TextField(tool.getStartDateTime() != null ?
                tool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
        posX.setPrefWidth(120);
        posX.setEditable(false);
        posX.setStyle("-fx-background-color: #f0f0f0;");
        // Five decimals via the default locale, e.g. a price of 1.2345678 shows as "1.23457".
        TextField posY = new TextField(String.format("%.5f", tool.getStartPrice()));
        posY.setPrefWidth(100);
        posY.setEditable(false);
        posY.setStyle("-fx-background-color: #f0f0f0;");
        posBox.getChildren().addAll(posX, posY);
        grid.add(posBox, 1, row++);

        // Background checkbox
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        vbox.getChildren().addAll(grid, new Separator(), backgroundCheck);

        return vbox;
    }

    private static VBox createParametersTab(TextLabelTool tool, ChartAreaController chartController) {
        VBox vbox = new VBox(15);
        vbox.setPadding(new Insets(15));

        // Text input
        Label textLabel = new Label("Label Text:");
        TextField textField = new TextField(tool.getLabel());
        textField.setPromptText("Enter label text...");

        // Blank or whitespace-only text is not written, so clearing the field leaves the tool with
        // its last non-blank label.
        textField.textProperty().addListener((obs, oldText, newText) -> {
            if (newText != null && !newText.trim().isEmpty()) {
                tool.setLabel(newText);
            }
        });

        // Anchor point selection
        Label anchorLabel = new Label("Anchor Position:");
        ToggleGroup anchorGroup = new ToggleGroup();

        GridPane anchorGrid = new GridPane();
        anchorGrid.setHgap(10);
        anchorGrid.setVgap(10);

        // Names are laid out row-major to match the nested loops below.
        String[] anchorNames = {
                "Top Left", "Top Center", "Top Right",
                "Middle Left", "Center", "Middle Right",
                "Bottom Left", "Bottom Center", "Bottom Right"
        };

        // The index runs on across both loops, so cell (row, col) gets anchorNames[row * 3 + col].
        // For example, (1, 1) gives index 4, "Center", which is also the cell preselected below.
        int index = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                RadioButton rb = new RadioButton(anchorNames[index++]);
                rb.setToggleGroup(anchorGroup);
                if (row == 1 && col == 1) {
                    rb.setSelected(true); // Center is default
                }
                anchorGrid.add(rb, col, row);
            }
        }

        // Tooltip
        Label tooltipLabel = new Label("Tooltip:");
        TextField tooltipField = new TextField();
        tooltipField.setPromptText("Optional tooltip text...");

        vbox.getChildren().addAll(
                textLabel, textField,
                new Separator(),
                anchorLabel, anchorGrid,
                new Separator(),
                tooltipLabel, tooltipField
        );

        return vbox;
    }

    private static VBox createFontTab(TextLabelTool tool, ChartAreaController chartController) {
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Font family
        Font currentFont = tool.getLabelFont();
        grid.add(new Label("Font:"), 0, row);
        ComboBox<String> fontCombo = new ComboBox<>();
        // Offers every font family that JavaFX reports as installed.
        fontCombo.getItems().addAll(Font.getFamilies());
        fontCombo.setValue(currentFont.getFamily());
        fontCombo.setPrefWidth(250);
        grid.add(fontCombo, 1, row++);

        // Font size
        grid.add(new Label("Size:"), 0, row);
        // Integer range 8 to 72 in steps of 1. The current size is truncated to an int, e.g. 12.7
        // starts the spinner at 12.
        Spinner<Integer> sizeSpinner = new Spinner<>(8, 72, (int)currentFont.getSize(), 1);
        sizeSpinner.setPrefWidth(250);
        sizeSpinner.setEditable(true);
        // Enter in the editor parses the typed text into the value factory. Non-numeric input such
        // as "abc" is replaced by the spinner's current value.
        sizeSpinner.getEditor().setOnAction(e -> {
            try {
                int value = Integer.parseInt(sizeSpinner.getEditor().getText());
                sizeSpinner.getValueFactory().setValue(value);
            } catch (NumberFormatException ex) {
                sizeSpinner.getEditor().setText(sizeSpinner.getValue().toString());
            }
        });
        grid.add(sizeSpinner, 1, row++);

        // Font style
        grid.add(new Label("Style:"), 0, row);
        CheckBox boldCheck = new CheckBox("Bold");
        // Bold and italic are detected by a case-insensitive substring match on the style name, so
        // a style like "Bold Italic" ticks both boxes.
        boldCheck.setSelected(currentFont.getStyle().toLowerCase().contains("bold"));
        CheckBox italicCheck = new CheckBox("Italic");
        italicCheck.setSelected(currentFont.getStyle().toLowerCase().contains("italic"));
        HBox styleBox = new HBox(20);
        styleBox.getChildren().addAll(boldCheck, italicCheck);
        grid.add(styleBox, 1, row++);

        // Preview
        grid.add(new Label("Preview:"), 0, row);
        Label previewLabel = new Label(tool.getLabel());
        previewLabel.setStyle("-fx-padding: 10; -fx-border-color: gray; -fx-border-width: 1; -fx-background-color: white;");
        previewLabel.setPrefWidth(250);
        previewLabel.setPrefHeight(50);
        previewLabel.setTextFill(tool.getLabelColor());
        grid.add(previewLabel, 1, row++);

        // Update preview
        Runnable updatePreview = () -> {
            String family = fontCombo.getValue();
            int size = sizeSpinner.getValue();

            // Font.font picks the closest available match, so the resulting font may differ from
            // the requested family or style if that exact one isn't installed.
            Font font = Font.font(family,
                    boldCheck.isSelected() ? FontWeight.BOLD : FontWeight.NORMAL,
                    italicCheck.isSelected() ? FontPosture.ITALIC : FontPosture.REGULAR,
                    size);

            tool.setLabelFont(font);
            previewLabel.setFont(font);
        };

        // Listeners are attached only after every control has its initial value, so building the
        // tab never rewrites the tool's font.
        fontCombo.valueProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        sizeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        boldCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        italicCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());

        // Initial preview
        previewLabel.setFont(currentFont);

        vbox.getChildren().addAll(grid);

        return vbox;
    }

    private static VBox createStyleTab(TextLabelTool tool, ChartAreaController chartController) {
        VBox vbox = new VBox(15);
        vbox.setPadding(new Insets(15));

        // Border settings
        Label borderLabel = new Label("Border Settings:");
        borderLabel.setStyle("-fx-font-weight: bold;");

        CheckBox showBorderCheck = new CheckBox("Show border");
        // Set before the toggle listener is attached below, so initialising it doesn't call
        // setShowBorder.
        showBorderCheck.setSelected(tool.isShowBorder());

        GridPane borderGrid = new GridPane();
        borderGrid.setHgap(10);
        borderGrid.setVgap(10);
        borderGrid.setPadding(new Insets(0, 0, 0, 20));

        int row = 0;

        // Border color
        borderGrid.add(new Label("Border Color:"), 0, row);
        ColorPicker borderColorPicker = new ColorPicker(tool.getBorderColor());
        borderColorPicker.setPrefWidth(200);
        // The border controls start disabled when the border is off; the checkbox listener below
        // keeps them in sync afterwards.
        borderColorPicker.setDisable(!tool.isShowBorder());
        borderColorPicker.valueProperty().addListener((obs, oldColor, newColor) -> {
            tool.setBorderColor(newColor);
        });
        borderGrid.add(borderColorPicker, 1, row++);

        // Border width
        borderGrid.add(new Label("Border Width:"), 0, row);
        // Double spinner from 0.5 to 5.0 in steps of 0.5, starting at the tool's current border
        // width.
        Spinner<Double> borderWidthSpinner = new Spinner<>(0.5, 5.0, tool.getBorderWidth(), 0.5);
        borderWidthSpinner.setPrefWidth(200);
        borderWidthSpinner.setEditable(true);
        borderWidthSpinner.setDisable(!tool.isShowBorder());
        borderWidthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setBorderWidth(newVal);
        });
        borderGrid.add(borderWidthSpinner, 1, row++);

        // One toggle both updates the tool's flag and enables or disables the dependent border
        // controls.
        showBorderCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setShowBorder(newVal);
            borderColorPicker.setDisable(!newVal);
            borderWidthSpinner.setDisable(!newVal);
        });

        // Background settings
        Label bgLabel = new Label("Background Settings:");
        bgLabel.setStyle("-fx-font-weight: bold;");

        CheckBox showBgCheck = new CheckBox("Show background");
        showBgCheck.setSelected(tool.isShowBackground());

        GridPane bgGrid = new GridPane();
        bgGrid.setHgap(10);
        bgGrid.setVgap(10);
        bgGrid.setPadding(new Insets(0, 0, 0, 20));

        row = 0;

        // Background color
        bgGrid.add(new Label("Background Color:"), 0, row);
        ColorPicker bgColorPicker = new ColorPicker(tool.getBackgroundColor());
        bgColorPicker.setPrefWidth(200);
        bgColorPicker.setDisable(!tool.isShowBackground());
        // Keeps the tool's current opacity and takes only RGB from the picker, because opacity is
        // owned by the slider. For example, picking opaque red while the opacity is 0.4 yields red
        // at 0.4.
        bgColorPicker.valueProperty().addListener((obs, oldColor, newColor) -> {
            double opacity = tool.getBackgroundColor().getOpacity();
            tool.setBackgroundColor(new Color(newColor.getRed(), newColor.getGreen(), newColor.getBlue(), opacity));
        });
        bgGrid.add(bgColorPicker, 1, row++);

        // Opacity
        bgGrid.add(new Label("Opacity:"), 0, row);
        // The slider covers the colour's opacity range of 0 to 1 and starts at the background's
        // current alpha.
        Slider opacitySlider = new Slider(0, 1, tool.getBackgroundColor().getOpacity());
        opacitySlider.setPrefWidth(150);
        opacitySlider.setShowTickLabels(true);
        opacitySlider.setShowTickMarks(true);
        opacitySlider.setMajorTickUnit(0.25);
        opacitySlider.setDisable(!tool.isShowBackground());

        // Shows the slider value as a whole percentage, e.g. 0.25 becomes "25%".
        Label opacityLabel = new Label(String.format("%.0f%%", opacitySlider.getValue() * 100));
        opacityLabel.setPrefWidth(40);

        // Rebuilds the background colour with unchanged RGB and the new alpha, then refreshes the
        // percentage text.
        opacitySlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            Color bgColor = tool.getBackgroundColor();
            tool.setBackgroundColor(new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), newVal.doubleValue()));
            opacityLabel.setText(String.format("%.0f%%", newVal.doubleValue() * 100));
        });

        HBox opacityBox = new HBox(5);
        opacityBox.getChildren().addAll(opacitySlider, opacityLabel);
        bgGrid.add(opacityBox, 1, row++);

        // Mirrors the border toggle: updates the tool's flag and enables or disables the colour
        // picker and opacity slider.
        showBgCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setShowBackground(newVal);
            bgColorPicker.setDisable(!newVal);
            opacitySlider.setDisable(!newVal);
        });

        vbox.getChildren().addAll(
                borderLabel, showBorderCheck, borderGrid,
                new Separator(),
                bgLabel, showBgCheck, bgGrid
        );

        return vbox;
    }
}
