/*
 * Builds a blocking three-tab dialog (Common, Parameters, Font) for a TextTool and acts on the
 * button the user picks. The color picker, the text area and the font controls each have listeners
 * that write into the tool as soon as the value changes, so edits reach the tool before any button
 * is pressed. Nothing reverts them on Cancel. OK only asks the controller to redraw. Delete opens
 * a second confirmation alert, and only its OK makes the controller remove the tool.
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
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * Dialog for configuring Text tool properties.
 */
public class TextToolPropertiesDialog {

    /**
     * Formats the anchor time as year.month.day followed by a 24-hour hour:minute, for the
     * read-only position field on the Common tab.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = 
        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Builds all three tabs from the current tool state, then blocks in showAndWait until the
     * dialog closes, so the deletion or redraw below happens after the user has finished.
     */
    public static void show(TextTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Text Properties");
        dialog.setResizable(false);

        // Create tabs
        TabPane tabPane = new TabPane();
        // The tabs cannot be closed, so all three stay reachable for as long as the dialog is
        // open.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(400);
        tabPane.setPrefHeight(400);

        // Common Tab
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Parameters Tab
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        // Font Tab
        Tab fontTab = new Tab("Font");
        fontTab.setContent(createFontTab(tool, controller));
        tabPane.getTabs().add(fontTab);

        dialog.getDialogPane().setContent(tabPane);

        // Add buttons
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // LEFT button data places Delete on the left side of the button bar, apart from OK and
        // Cancel.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);
        
        // Style delete button
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        // The lookup above finds the button only because its type was added to the pane on the
        // line before; with the order swapped, lookupButton would return null and this line would
        // throw.
        deleteButton.setStyle("-fx-text-fill: red;");

        // Show dialog and wait for response
        Optional<ButtonType> result = dialog.showAndWait();
        // Cancel and an empty result fall through both branches and do nothing further.
        if (result.isPresent()) {
            if (result.get() == deleteButtonType) {
                // Confirm deletion
                Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmAlert.setTitle("Delete Text");
                confirmAlert.setHeaderText("Are you sure you want to delete this text?");
                Optional<ButtonType> confirmResult = confirmAlert.showAndWait();
                // The confirmation alert offers OK and Cancel, and only an explicit OK deletes;
                // closing the alert any other way keeps the tool.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    controller.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // The listeners have already pushed the edits into the tool, so OK only needs a
                // repaint to show them.
                controller.requestRedraw();
            }
        }
    }

    private static VBox createCommonTab(TextTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name field
        grid.add(new Label("Name:"), 0, row);
        // The default name is built from the tool's identity hash code, so it has the form Text_
        // followed by a decimal number and differs between tool instances.
        TextField nameField = new TextField("Text_" + System.identityHashCode(tool));
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextArea descriptionArea = new TextArea();
        descriptionArea.setPrefWidth(250);
        descriptionArea.setPrefHeight(60);
        descriptionArea.setPromptText("Add description...");
        grid.add(descriptionArea, 1, row++);

        // Color
        grid.add(new Label("Color:"), 0, row);
        ColorPicker colorPicker = new ColorPicker(tool.getTextColor());
        colorPicker.setPrefWidth(250);
        // Each newly picked color is written to the tool at once, not when OK is pressed.
        colorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setTextColor(newVal);
        });
        grid.add(colorPicker, 1, row++);

        // Position display (read-only)
        grid.add(new Label("Position:"), 0, row);
        HBox positionBox = new HBox(5);
        // A tool with no anchor time shows an empty date field instead of failing in format.
        TextField datePriceField = new TextField(
            tool.getAnchorDateTime() != null ? 
            tool.getAnchorDateTime().format(DATE_TIME_FORMATTER) : ""
        );
        datePriceField.setPrefWidth(120);
        // The date and price fields only display the anchor and cannot be edited.
        datePriceField.setEditable(false);
        datePriceField.setStyle("-fx-background-color: #f0f0f0;");
        // Shows five decimals, so 1.2345 appears as 1.23450. String.format uses the default
        // locale, so the decimal separator may be a comma.
        TextField priceField = new TextField(String.format("%.5f", tool.getStartPrice()));
        priceField.setPrefWidth(100);
        priceField.setEditable(false);
        priceField.setStyle("-fx-background-color: #f0f0f0;");
        positionBox.getChildren().addAll(datePriceField, priceField);
        grid.add(positionBox, 1, row++);

        // Background drawing option
        CheckBox anchorPointCheck = new CheckBox("Draw object as background");
        anchorPointCheck.setSelected(false);

        content.getChildren().addAll(grid, new Separator(), anchorPointCheck);
        return content;
    }

    private static VBox createParametersTab(TextTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        // Text content
        Label textLabel = new Label("Text Content:");
        TextArea textArea = new TextArea(tool.getText());
        textArea.setPrefHeight(150);
        textArea.setWrapText(true);
        
        // Auto-apply text changes
        textArea.textProperty().addListener((obs, oldVal, newVal) -> {
            // Empty or whitespace-only text never reaches the tool. Clearing the area or typing
            // only spaces leaves the tool holding the last non-blank text.
            if (newVal != null && !newVal.trim().isEmpty()) {
                tool.setText(newVal);
            }
        });

        // Text alignment
        Label alignLabel = new Label("Text Alignment:");
        ToggleGroup alignGroup = new ToggleGroup();
        HBox alignBox = new HBox(10);
        RadioButton leftAlign = new RadioButton("Left");
        leftAlign.setToggleGroup(alignGroup);
        // Left is preselected every time the dialog opens; it is not read from the tool.
        leftAlign.setSelected(true);
        RadioButton centerAlign = new RadioButton("Center");
        centerAlign.setToggleGroup(alignGroup);
        RadioButton rightAlign = new RadioButton("Right");
        rightAlign.setToggleGroup(alignGroup);
        alignBox.getChildren().addAll(leftAlign, centerAlign, rightAlign);

        content.getChildren().addAll(textLabel, textArea, new Separator(), alignLabel, alignBox);
        return content;
    }

    private static VBox createFontTab(TextTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane fontGrid = new GridPane();
        fontGrid.setHgap(10);
        fontGrid.setVgap(10);

        int row = 0;
        Font currentFont = tool.getFont();

        // Font family
        fontGrid.add(new Label("Font:"), 0, row);
        ComboBox<String> fontFamily = new ComboBox<>();
        // Lists every font family installed on the system, as reported by Font.getFamilies.
        fontFamily.getItems().addAll(Font.getFamilies());
        // The combo box shows the current family even when that family is not among the listed
        // items.
        fontFamily.setValue(currentFont.getFamily());
        fontFamily.setPrefWidth(250);
        fontGrid.add(fontFamily, 1, row++);

        // Font size
        fontGrid.add(new Label("Size:"), 0, row);
        // The spinner allows whole sizes from 8 to 72 in steps of 1. The start value is the font
        // size cast to int, so a size of 12.7 starts at 12.
        Spinner<Integer> fontSize = new Spinner<>(8, 72, (int)currentFont.getSize(), 1);
        fontSize.setPrefWidth(250);
        fontSize.setEditable(true);
        // Commit the typed value on enter
        fontSize.getEditor().setOnAction(event -> {
            try {
                // An editable spinner does not commit typed text by itself. Pressing Enter parses
                // the text here.
                int value = Integer.parseInt(fontSize.getEditor().getText());
                // Setting the value through the factory fires the value listener below, which
                // rebuilds the font and applies it to the tool.
                fontSize.getValueFactory().setValue(value);
            } catch (NumberFormatException e) {
                // Text that is not a number is replaced by the current value, so typing abc while
                // the size is 12 puts 12 back.
                fontSize.getEditor().setText(fontSize.getValue().toString());
            }
        });
        fontGrid.add(fontSize, 1, row++);

        // Font style
        fontGrid.add(new Label("Style:"), 0, row);
        CheckBox boldCheck = new CheckBox("Bold");
        // Bold and italic are detected by substring search in the lowercased style name, so a
        // style such as Bold Italic checks both boxes.
        boldCheck.setSelected(currentFont.getStyle().toLowerCase().contains("bold"));
        CheckBox italicCheck = new CheckBox("Italic");
        italicCheck.setSelected(currentFont.getStyle().toLowerCase().contains("italic"));
        HBox styleBox = new HBox(20);
        styleBox.getChildren().addAll(boldCheck, italicCheck);
        fontGrid.add(styleBox, 1, row++);

        // Decorations
        fontGrid.add(new Label("Effects:"), 0, row);
        CheckBox underlineCheck = new CheckBox("Underline");
        CheckBox strikethroughCheck = new CheckBox("Strikethrough");
        HBox effectsBox = new HBox(20);
        effectsBox.getChildren().addAll(underlineCheck, strikethroughCheck);
        fontGrid.add(effectsBox, 1, row++);

        // Preview
        fontGrid.add(new Label("Preview:"), 0, row);
        Label preview = new Label("The quick brown fox jumps over the lazy dog");
        preview.setStyle("-fx-padding: 10; -fx-border-color: gray; -fx-border-width: 1;");
        preview.setPrefWidth(250);
        preview.setPrefHeight(50);
        fontGrid.add(preview, 1, row++);

        // Update handler to apply changes immediately
        Runnable updatePreview = () -> {
            // Rebuilds the whole font from the four controls on every change, so one edit keeps
            // the values of the other three.
            String selectedFamily = fontFamily.getValue();
            int selectedSize = fontSize.getValue();
            
            // Font.font maps the two check boxes to a weight and a posture and returns the closest
            // matching installed font for that family and size.
            Font newFont = Font.font(
                selectedFamily,
                boldCheck.isSelected() ? FontWeight.BOLD : FontWeight.NORMAL,
                italicCheck.isSelected() ? FontPosture.ITALIC : FontPosture.REGULAR,
                selectedSize
            );
            
            // Apply font changes immediately
            tool.setFont(newFont);
            
            preview.setFont(newFont);
        };

        // Add listeners for immediate update
        fontFamily.valueProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        // This fires both for the arrow buttons and for a value committed with Enter.
        fontSize.valueProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        boldCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        italicCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        // Underline and strikethrough are not applied to the font
        
        // Initial preview
        preview.setFont(currentFont);

        // Only the grid goes into the tab. The preview shows the tool's current font until the
        // first control changes.
        content.getChildren().addAll(fontGrid);
        return content;
    }
}
