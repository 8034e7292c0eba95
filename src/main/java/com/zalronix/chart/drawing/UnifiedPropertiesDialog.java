/*
 * Builds and shows a modal JavaFX editor for one chart drawing tool, choosing its tabs and rows by
 * the tool's runtime type. showFor builds a TabPane from createCommonTab and createParametersTab,
 * then createVisualizationTab (hasVisualizationSettings returns true for every tool) and, for
 * Fibonacci tools only, createLevelsTab. It then blocks in showAndWait. Most editable controls
 * write into the tool through change listeners while the user edits, and many also ask the
 * controller to redraw, so those edits are live before OK is pressed and Cancel does not undo
 * them. Both tab builders receive a one-element ColorPicker array, which lets the arrow-type combo
 * on the Parameters tab update the arrow color picker built on the Common tab.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * Unified properties dialog.
 * Supports all drawing tool types with appropriate tabs
 */
public class UnifiedPropertiesDialog {

    /**
     * Used only to format dates for display, never to parse: a four-digit year, month and day
     * joined by dots, then 24-hour hours and minutes; seconds and smaller fields are dropped.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Shows the properties dialog for a given drawing tool
     * @param tool The drawing tool to edit
     * @param controller Chart area controller for refresh
     */
    public static void showFor(AbstractDrawingTool tool, ChartAreaController controller) {
        // The dialog's result type is ButtonType, so the button that closes it comes back from
        // showAndWait and is compared by identity further down.
        Dialog<ButtonType> dialog = new Dialog<>();
        // The title comes from the tool type's display name, so every tool of one type shares the
        // same title.
        dialog.setTitle(tool.getToolType().getDisplayName() + " Properties");
        dialog.setResizable(false);

        // Create tab pane
        TabPane tabPane = new TabPane();
        // UNAVAILABLE hides the close buttons on the tabs, so the set of tabs built below cannot
        // change while the dialog is open.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(400);
        tabPane.setPrefHeight(350);

        // Storage for color pickers to enable synchronization
        ColorPicker[] colorPickerRef = new ColorPicker[1]; // Use array to make it mutable

        // Common tab (always present)
        Tab commonTab = new Tab("Common");
        // For an ArrowTool, createCommonTab puts its arrow color picker into colorPickerRef[0].
        // The Parameters tab's arrow-type listener reads that slot only when it fires, and by then
        // both tabs are built. For every other tool the slot stays null, and the listener checks
        // for that.
        commonTab.setContent(createCommonTab(tool, controller, colorPickerRef));
        tabPane.getTabs().add(commonTab);

        // Parameters tab (always present)
        Tab parametersTab = new Tab("Parameters");
        // createParametersTab uses one else-if chain, so a tool gets the parameter rows of the
        // first type it matches, or an empty grid if it matches none.
        parametersTab.setContent(createParametersTab(tool, controller, colorPickerRef));
        tabPane.getTabs().add(parametersTab);

        // Visualization tab (for drawing objects that support period visibility)
        if (hasVisualizationSettings(tool)) {
            // hasVisualizationSettings returns true for any tool, so this branch always runs and
            // every dialog has at least three tabs.
            Tab visualizationTab = new Tab("Visualization");
            visualizationTab.setContent(createVisualizationTab(tool));
            tabPane.getTabs().add(visualizationTab);
        }

        // Levels tab (for Fibonacci and similar multi-level tools)
        if (tool instanceof FibonacciRetracementTool) {
            // The instanceof check in the condition makes the cast safe. Only Fibonacci
            // retracement tools get the fourth tab.
            Tab levelsTab = new Tab("Levels");
            levelsTab.setContent(createLevelsTab((FibonacciRetracementTool) tool));
            tabPane.getTabs().add(levelsTab);
        }

        // The TabPane is the whole content area. Its preferred size of 400 by 350 fixes the dialog
        // size, since resizing is switched off.
        dialog.getDialogPane().setContent(tabPane);

        // Add buttons
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // ButtonData.LEFT puts Delete at the left end of the button bar, away from OK and Cancel.
        // OK and Cancel are the shared ButtonType constants, which is why they can be compared
        // with == below.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);

        // Style the delete button
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        // lookupButton only finds a node for a button type that is already in the pane's list.
        // That is why this comes after the addAll call, and why the cast to Button holds.
        deleteButton.setStyle("-fx-text-fill: red;");

        // Show dialog and handle result
        Optional<ButtonType> result = dialog.showAndWait();
        // If no result is present, nothing is done. Cancel has no branch either, so any values the
        // listeners have already written into the tool stay in place.
        if (result.isPresent()) {
            // deleteButtonType is the local instance added above, so reference equality is enough
            // to recognise it. An OK result only asks for a redraw, because the edits are already
            // in the tool.
            if (result.get() == deleteButtonType) {
                // Show confirmation dialog
                Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmAlert.setTitle("Delete " + tool.getToolType().getDisplayName());
                confirmAlert.setHeaderText("Are you sure you want to delete this object?");
                Optional<ButtonType> confirmResult = confirmAlert.showAndWait();

                // Only an explicit OK in the confirmation alert deletes. Cancelling or closing the
                // alert leaves the tool on the chart and ends the method without a redraw.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    // Removing the tool from the chart is left entirely to the controller. The
                    // dialog keeps no reference once this returns.
                    controller.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // Redraw canvas
                controller.requestRedraw();
            }
        }
    }

    /**
     * Creates the Common tab with basic settings
     */
    private static VBox createCommonTab(AbstractDrawingTool tool, ChartAreaController controller, ColorPicker[] colorPickerRef) {
        // Rows go into a two-column grid, labels in column 0 and controls in column 1, with row
        // advanced after each control. The type checks are separate ifs, not an else-if chain, so
        // a tool that matches several of them gets the rows of each, one after another.
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name field
        grid.add(new Label("Name:"), 0, row);
        // The default name joins the display name and the identity hash with an underscore. For a
        // display name "Text" and an identity hash of 12345 the field starts as "Text_12345".
        TextField nameField = new TextField(tool.getToolType().getDisplayName() + "_" + System.identityHashCode(tool));
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description field
        grid.add(new Label("Description:"), 0, row);
        TextField descriptionField = new TextField();
        descriptionField.setPrefWidth(250);
        descriptionField.setPromptText("Add description...");
        grid.add(descriptionField, 1, row++);

        // Color property
        if (tool instanceof TextTool) {
            // Each ColorPicker is built with the tool's current color before its listener is
            // attached, so setting up the control writes nothing back and triggers no redraw.
            TextTool textTool = (TextTool) tool;
            grid.add(new Label("Color:"), 0, row);
            ColorPicker colorPicker = new ColorPicker(textTool.getTextColor());
            colorPicker.setPrefWidth(250);
            // Every color change is copied into the text tool and followed by a redraw request, so
            // the chart follows the picker while the dialog is still open.
            colorPicker.valueProperty().addListener((obs, oldV, newV) -> {
                textTool.setTextColor(newV);
                controller.requestRedraw();
            });
            grid.add(colorPicker, 1, row++);
        }
        if (tool instanceof TextLabelTool) {
            // Label tools get a color row and a border width row. These come from their own if
            // block, separate from the text-tool block above.
            TextLabelTool labelTool = (TextLabelTool) tool;
            grid.add(new Label("Color:"), 0, row);
            ColorPicker colorPicker = new ColorPicker(labelTool.getLabelColor());
            colorPicker.setPrefWidth(250);
            colorPicker.valueProperty().addListener((obs, oldV, newV) -> {
                labelTool.setLabelColor(newV);
                controller.requestRedraw();
            });
            grid.add(colorPicker, 1, row++);

            // Border width for TextLabel
            grid.add(new Label("Border Width:"), 0, row);
            // The range is 0.5 to 5.0 in steps of 0.5, so one arrow press from 1.0 gives 1.5. The
            // start value is the label's current border width.
            Spinner<Double> borderWidthSpinner = new Spinner<>(0.5, 5.0, labelTool.getBorderWidth(), 0.5);
            borderWidthSpinner.setPrefWidth(250);
            borderWidthSpinner.setEditable(true);
            // The spinner's boxed Double is unboxed into setBorderWidth on every committed change,
            // and each change also requests a redraw.
            borderWidthSpinner.valueProperty().addListener((obs, oldV, newV) -> {
                labelTool.setBorderWidth(newV);
                controller.requestRedraw();
            });
            grid.add(borderWidthSpinner, 1, row++);
        }
        if (tool instanceof HasLineProperties) {
            // For all line-based tools - use universal interface
            HasLineProperties lineTool = (HasLineProperties) tool;
            grid.add(new Label("Color:"), 0, row);
            ColorPicker colorPicker = new ColorPicker(lineTool.getColor());
            colorPicker.setPrefWidth(250);
            colorPicker.valueProperty().addListener((obs, oldV, newV) -> {
                lineTool.setColor(newV);
                controller.requestRedraw();
            });
            grid.add(colorPicker, 1, row++);

            // Line width
            grid.add(new Label("Width:"), 0, row);
            // This uses the same 0.5 to 5.0 range and 0.5 step as the label border, starting from
            // the tool's current stroke width.
            Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, lineTool.getStrokeWidth(), 0.5);
            widthSpinner.setPrefWidth(250);
            widthSpinner.setEditable(true);
            // The new width reaches the tool only through the matching concrete-class branch, and
            // a redraw is requested either way. A new line-tool class has to be added to this
            // chain and to the style chain below for its edits to take effect.
            widthSpinner.valueProperty().addListener((obs, oldV, newV) -> {
                // Use specific setters based on actual class
                if (lineTool instanceof TrendLineTool) {
                    ((TrendLineTool) lineTool).setStrokeWidth(newV);
                } else if (lineTool instanceof CycleLinesTool) {
                    ((CycleLinesTool) lineTool).setStrokeWidth(newV);
                } else if (lineTool instanceof FibonacciRetracementTool) {
                    ((FibonacciRetracementTool) lineTool).setStrokeWidth(newV);
                } else if (lineTool instanceof RectangleTool) {
                    ((RectangleTool) lineTool).setStrokeWidth(newV);
                } else if (lineTool instanceof EllipseTool) {
                    ((EllipseTool) lineTool).setStrokeWidth(newV);
                } else if (lineTool instanceof SquareTool) {
                    ((SquareTool) lineTool).setStrokeWidth(newV);
                }
                controller.requestRedraw();
            });
            grid.add(widthSpinner, 1, row++);

            // Line style
            grid.add(new Label("Style:"), 0, row);
            ComboBox<LineStyle> styleCombo = new ComboBox<>();
            // The combo offers every LineStyle constant in declaration order.
            styleCombo.getItems().addAll(LineStyle.values());
            // The current style is selected before the listener is attached, so opening the dialog
            // does not write the style back or trigger a redraw.
            styleCombo.setValue(lineTool.getLineStyle());
            styleCombo.setPrefWidth(250);
            // This dispatches by concrete class in the same order as the width listener, then
            // requests a redraw.
            styleCombo.valueProperty().addListener((obs, oldV, newV) -> {
                // Use specific setters based on actual class
                if (lineTool instanceof TrendLineTool) {
                    ((TrendLineTool) lineTool).setLineStyle(newV);
                } else if (lineTool instanceof CycleLinesTool) {
                    ((CycleLinesTool) lineTool).setLineStyle(newV);
                } else if (lineTool instanceof FibonacciRetracementTool) {
                    ((FibonacciRetracementTool) lineTool).setLineStyle(newV);
                } else if (lineTool instanceof RectangleTool) {
                    ((RectangleTool) lineTool).setLineStyle(newV);
                } else if (lineTool instanceof EllipseTool) {
                    ((EllipseTool) lineTool).setLineStyle(newV);
                } else if (lineTool instanceof SquareTool) {
                    ((SquareTool) lineTool).setLineStyle(newV);
                }
                controller.requestRedraw();
            });
            grid.add(styleCombo, 1, row++);
        }
        if (tool instanceof ArrowTool) {
            // Arrow tools get color, size and opacity rows here. Their remaining settings are on
            // the Parameters tab.
            ArrowTool arrowTool = (ArrowTool) tool;

            // Color
            grid.add(new Label("Arrow Color:"), 0, row);
            ColorPicker colorPicker = new ColorPicker(arrowTool.getArrowColor());
            colorPicker.setPrefWidth(250);
            colorPicker.valueProperty().addListener((obs, oldV, newV) -> {
                arrowTool.setArrowColor(newV);
                controller.requestRedraw();
            });
            grid.add(colorPicker, 1, row++);
            // Store reference to color picker for later synchronization
            if (colorPickerRef != null) {
                // The null check lets callers pass no holder at all. When a holder is given, the
                // arrow-type combo can later push a new default color into this picker.
                colorPickerRef[0] = colorPicker;
            }

            // Size
            grid.add(new Label("Size:"), 0, row);
            // Arrow size ranges from 10 to 100 in steps of 5, so one press from 30 gives 35.
            Spinner<Double> sizeSpinner = new Spinner<>(10.0, 100.0, arrowTool.getArrowSize(), 5.0);
            sizeSpinner.setPrefWidth(250);
            sizeSpinner.setEditable(true);
            sizeSpinner.valueProperty().addListener((obs, oldV, newV) -> {
                arrowTool.setArrowSize(newV);
                controller.requestRedraw();
            });
            grid.add(sizeSpinner, 1, row++);

            // Opacity
            grid.add(new Label("Opacity:"), 0, row);
            // Opacity is a fraction from 0.0 to 1.0, taken straight from the tool.
            Slider opacitySlider = new Slider(0.0, 1.0, arrowTool.getOpacity());
            opacitySlider.setPrefWidth(200);
            opacitySlider.setShowTickLabels(true);
            opacitySlider.setShowTickMarks(true);
            // A major tick unit of 0.25 puts labelled ticks at 0, 0.25, 0.5, 0.75 and 1.
            opacitySlider.setMajorTickUnit(0.25);
            opacitySlider.valueProperty().addListener((obs, oldV, newV) -> {
                // The slider reports a Number, so doubleValue is needed. The tool is updated and
                // the chart redrawn at every step of a drag, not only on release.
                arrowTool.setOpacity(newV.doubleValue());
                controller.requestRedraw();
            });

            HBox opacityBox = new HBox(5);
            // The fraction is shown as a rounded percentage, with "%%" as the literal percent
            // sign. For example, 0.75 shows "75%" and 0.333 shows "33%".
            Label opacityValue = new Label(String.format("%.0f%%", arrowTool.getOpacity() * 100));
            opacityValue.setPrefWidth(40);
            // A second listener on the same slider only updates the percentage label. It is
            // independent of the one that writes to the tool, and both run on every change.
            opacitySlider.valueProperty().addListener((obs, oldV, newV) -> {
                opacityValue.setText(String.format("%.0f%%", newV.doubleValue() * 100));
            });
            opacityBox.getChildren().addAll(opacitySlider, opacityValue);
            grid.add(opacityBox, 1, row++);
        }

        // Checkboxes
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        // The grid and the checkbox are stacked in the tab with 10 pixels between them.
        vbox.getChildren().addAll(grid, backgroundCheck);
        return vbox;
    }

    /**
     * Creates the Parameters tab with tool-specific parameters
     */
    private static VBox createParametersTab(AbstractDrawingTool tool, ChartAreaController controller, ColorPicker[] colorPickerRef) {
        // A single else-if chain picks one tool type, so its order decides what a tool matching
        // more than one type gets. A tool that matches none of the types gets an empty grid in
        // this tab.
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        if (tool instanceof TextTool) {
            // Text tools get rows for text, font family, size, bold and italic styles, and a
            // read-only position.
            TextTool textTool = (TextTool) tool;

            // Text editing
            grid.add(new Label("Text:"), 0, row);
            TextArea textArea = new TextArea(textTool.getText());
            textArea.setPrefWidth(250);
            textArea.setPrefHeight(60);
            textArea.setWrapText(true);
            // Text that is null, empty or only whitespace is ignored, so the tool keeps its last
            // non-blank text. Deleting "ab" one character at a time stores "a" and then leaves "a"
            // in place when the field becomes empty.
            textArea.textProperty().addListener((obs, old, newV) -> {
                if (newV != null && !newV.trim().isEmpty()) {
                    textTool.setText(newV);
                }
            });
            grid.add(textArea, 1, row++);

            // Font family
            grid.add(new Label("Font:"), 0, row);
            ComboBox<String> fontCombo = new ComboBox<>();
            // The combo lists every font family the platform reports, so it can be long.
            fontCombo.getItems().addAll(Font.getFamilies());
            // Set current font family
            Font currentFont = textTool.getFont();
            fontCombo.setValue(currentFont.getFamily());
            fontCombo.setPrefWidth(250);
            // The Size and Style labels are placed at row + 1 and row + 2 now. Their controls are
            // added later with three row++ calls, which puts them in the same three rows as the
            // Font, Size and Style labels.
            grid.add(new Label("Size:"), 0, row + 1);
            // The integer cast truncates the current size, so a 12.5-point font starts the spinner
            // at 12. The spinner allows 8 to 72 in steps of 1.
            Spinner<Integer> fontSizeSpinner = new Spinner<>(8, 72, (int) currentFont.getSize(), 1);
            fontSizeSpinner.setPrefWidth(250);
            fontSizeSpinner.setEditable(true);

            grid.add(new Label("Style:"), 0, row + 2);
            HBox styleBox = new HBox(10);
            CheckBox boldCheck = new CheckBox("Bold");
            // Bold and italic are read from the font's style name in lower case, so a style of
            // "Bold Italic" ticks both boxes and "Regular" ticks neither.
            boldCheck.setSelected(currentFont.getStyle().toLowerCase().contains("bold"));
            CheckBox italicCheck = new CheckBox("Italic");
            italicCheck.setSelected(currentFont.getStyle().toLowerCase().contains("italic"));
            styleBox.getChildren().addAll(boldCheck, italicCheck);

            // Listeners for font changes
            Runnable updateFont = () -> {
                String family = fontCombo.getValue();
                double size = fontSizeSpinner.getValue();
                FontWeight weight = boldCheck.isSelected() ? FontWeight.BOLD : FontWeight.NORMAL;
                FontPosture posture = italicCheck.isSelected() ? FontPosture.ITALIC : FontPosture.REGULAR;
                textTool.setFont(Font.font(family, weight, posture, size));
            };

            // These listeners are attached after the initial values are set, so building the
            // controls does not replace the tool's font.
            fontCombo.valueProperty().addListener((obs, old, newV) -> updateFont.run());
            fontSizeSpinner.valueProperty().addListener((obs, old, newV) -> updateFont.run());
            boldCheck.selectedProperty().addListener((obs, old, newV) -> updateFont.run());
            italicCheck.selectedProperty().addListener((obs, old, newV) -> updateFont.run());

            // These three calls fill column 1 of the rows the Font, Size and Style labels already
            // occupy, and leave row pointing past them.
            grid.add(fontCombo, 1, row++);
            grid.add(fontSizeSpinner, 1, row++);
            grid.add(styleBox, 1, row++);

            // Position
            grid.add(new Label("Position:"), 0, row);
            HBox posBox = new HBox(5);

            // The anchor time is shown read-only, and the field is empty when the tool has no
            // anchor time.
            TextField dateTimeField = new TextField(
                textTool.getAnchorDateTime() != null ?
                textTool.getAnchorDateTime().format(DATE_TIME_FORMATTER) : "");
            dateTimeField.setPrefWidth(120);
            dateTimeField.setEditable(false);

            // Prices show five decimals, so 1.23456789 appears as "1.23457". String.format uses
            // the default locale, so the decimal separator may be a comma.
            TextField priceField = new TextField(String.format("%.5f", textTool.getStartPrice()));
            priceField.setPrefWidth(100);
            priceField.setEditable(false);

            posBox.getChildren().addAll(dateTimeField, priceField);
            grid.add(posBox, 1, row++);

        } else if (tool instanceof TextLabelTool) {
            // Label tools repeat the text-tool layout against the label's own text and font, then
            // add border, background and position rows.
            TextLabelTool labelTool = (TextLabelTool) tool;

            // Label text
            grid.add(new Label("Label:"), 0, row);
            TextField labelField = new TextField(labelTool.getLabel());
            labelField.setPrefWidth(250);
            // The same rule applies here: blank input is ignored and the label keeps its last
            // non-blank text.
            labelField.textProperty().addListener((obs, old, newV) -> {
                if (newV != null && !newV.trim().isEmpty()) {
                    labelTool.setLabel(newV);
                }
            });
            grid.add(labelField, 1, row++);

            // Font family
            grid.add(new Label("Font:"), 0, row);
            ComboBox<String> fontCombo = new ComboBox<>();
            fontCombo.getItems().addAll(Font.getFamilies());
            // Set current font family
            Font currentFont = labelTool.getLabelFont();
            fontCombo.setValue(currentFont.getFamily());
            fontCombo.setPrefWidth(250);
            grid.add(new Label("Size:"), 0, row + 1);
            // As above, the size is truncated to an integer and limited to 8 to 72.
            Spinner<Integer> fontSizeSpinner = new Spinner<>(8, 72, (int) currentFont.getSize(), 1);
            fontSizeSpinner.setPrefWidth(250);
            fontSizeSpinner.setEditable(true);

            grid.add(new Label("Style:"), 0, row + 2);
            HBox styleBox = new HBox(10);
            CheckBox boldCheck = new CheckBox("Bold");
            boldCheck.setSelected(currentFont.getStyle().toLowerCase().contains("bold"));
            CheckBox italicCheck = new CheckBox("Italic");
            italicCheck.setSelected(currentFont.getStyle().toLowerCase().contains("italic"));
            styleBox.getChildren().addAll(boldCheck, italicCheck);

            // Listeners for font changes
            Runnable updateFont = () -> {
                String family = fontCombo.getValue();
                double size = fontSizeSpinner.getValue();
                FontWeight weight = boldCheck.isSelected() ? FontWeight.BOLD : FontWeight.NORMAL;
                FontPosture posture = italicCheck.isSelected() ? FontPosture.ITALIC : FontPosture.REGULAR;
                labelTool.setLabelFont(Font.font(family, weight, posture, size));
            };

            fontCombo.valueProperty().addListener((obs, old, newV) -> updateFont.run());
            fontSizeSpinner.valueProperty().addListener((obs, old, newV) -> updateFont.run());
            boldCheck.selectedProperty().addListener((obs, old, newV) -> updateFont.run());
            italicCheck.selectedProperty().addListener((obs, old, newV) -> updateFont.run());

            // These controls land in the rows whose labels were placed at row, row + 1 and row + 2
            // above.
            grid.add(fontCombo, 1, row++);
            grid.add(fontSizeSpinner, 1, row++);
            grid.add(styleBox, 1, row++);

            // Show border
            CheckBox showBorderCheck = new CheckBox("Show border");
            // The checkbox writes to the tool without requesting a redraw. A second listener below
            // also toggles the border color picker.
            showBorderCheck.setSelected(labelTool.isShowBorder());
            showBorderCheck.selectedProperty().addListener((obs, old, newV) -> {
                labelTool.setShowBorder(newV);
            });
            grid.add(showBorderCheck, 1, row++);

            // Border color
            grid.add(new Label("Border Color:"), 0, row);
            ColorPicker borderColorPicker = new ColorPicker(labelTool.getBorderColor());
            borderColorPicker.setPrefWidth(225);
            // The picker starts enabled only if the border is shown. The listener added below
            // keeps it in step when the box is toggled.
            borderColorPicker.setDisable(!labelTool.isShowBorder());
            borderColorPicker.valueProperty().addListener((obs, old, newV) -> {
                labelTool.setBorderColor(newV);
            });
            // Both listeners on showBorderCheck run on every toggle: one updates the tool and this
            // one enables or disables the picker.
            showBorderCheck.selectedProperty().addListener((obs, old, newV) -> {
                borderColorPicker.setDisable(!newV);
            });
            grid.add(borderColorPicker, 1, row++);

            // Show background
            CheckBox showBackgroundCheck = new CheckBox("Show background");
            // Background visibility follows the same pattern as the border: written into the tool,
            // with no redraw.
            showBackgroundCheck.setSelected(labelTool.isShowBackground());
            showBackgroundCheck.selectedProperty().addListener((obs, old, newV) -> {
                labelTool.setShowBackground(newV);
            });
            grid.add(showBackgroundCheck, 1, row++);

            // Background color
            grid.add(new Label("Background Color:"), 0, row);
            ColorPicker bgColorPicker = new ColorPicker(labelTool.getBackgroundColor());
            bgColorPicker.setPrefWidth(225);
            // The background picker is enabled only while the background checkbox is ticked. It
            // starts from the tool's flag and is then updated by the listener below.
            bgColorPicker.setDisable(!labelTool.isShowBackground());
            bgColorPicker.valueProperty().addListener((obs, old, newV) -> {
                labelTool.setBackgroundColor(newV);
            });
            showBackgroundCheck.selectedProperty().addListener((obs, old, newV) -> {
                bgColorPicker.setDisable(!newV);
            });
            grid.add(bgColorPicker, 1, row++);

            // Position
            grid.add(new Label("Position:"), 0, row);
            HBox posBox = new HBox(5);

            // The label's start time and start price are shown read-only in the Position row.
            TextField dateTimeField = new TextField(
                labelTool.getStartDateTime() != null ?
                labelTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            dateTimeField.setPrefWidth(120);
            dateTimeField.setEditable(false);

            TextField priceField = new TextField(String.format("%.5f", labelTool.getStartPrice()));
            priceField.setPrefWidth(100);
            priceField.setEditable(false);

            posBox.getChildren().addAll(dateTimeField, priceField);
            grid.add(posBox, 1, row++);

        } else if (tool instanceof TrendLineTool) {
            // Trend lines show both endpoints as a formatted time and a five-decimal price. A date
            // field is empty when that endpoint has no time.
            TrendLineTool trendLine = (TrendLineTool) tool;

            // Point 1
            grid.add(new Label("Point 1:"), 0, row);
            HBox point1Box = new HBox(5);
            TextField dt1 = new TextField(
                trendLine.getStartDateTime() != null ?
                trendLine.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            dt1.setPrefWidth(120);
            TextField p1 = new TextField(String.format("%.5f", trendLine.getStartPrice()));
            p1.setPrefWidth(100);
            point1Box.getChildren().addAll(dt1, p1);
            grid.add(point1Box, 1, row++);

            // Point 2
            grid.add(new Label("Point 2:"), 0, row);
            HBox point2Box = new HBox(5);
            TextField dt2 = new TextField(
                trendLine.getEndDateTime() != null ?
                trendLine.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
            dt2.setPrefWidth(120);
            TextField p2 = new TextField(String.format("%.5f", trendLine.getEndPrice()));
            p2.setPrefWidth(100);
            point2Box.getChildren().addAll(dt2, p2);
            grid.add(point2Box, 1, row++);

            // Ray checkbox
            CheckBox rayCheck = new CheckBox("Ray (extend line to the right)");
            rayCheck.setSelected(false);
            grid.add(rayCheck, 1, row++);

        } else if (tool instanceof CycleLinesTool) {
            // Cycle lines show a read-only anchor time and an editable interval in minutes.
            CycleLinesTool cycleLine = (CycleLinesTool) tool;

            // Anchor point (read-only)
            grid.add(new Label("Anchor Point:"), 0, row);
            TextField anchorField = new TextField(
                cycleLine.getStartDateTime() != null ?
                cycleLine.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            anchorField.setPrefWidth(225);
            anchorField.setEditable(false);
            grid.add(anchorField, 1, row++);

            // Cycle interval in minutes (editable)
            grid.add(new Label("Interval:"), 0, row);
            HBox intervalBox = new HBox(5);
            // The field starts with the tool's current interval as plain digits.
            TextField intervalField = new TextField(String.valueOf(cycleLine.getCycleIntervalMinutes()));
            intervalField.setPrefWidth(100);
            Label minutesLabel = new Label("minutes");

            // Add listener to update cycle lines when interval changes
            intervalField.textProperty().addListener((obs, old, newV) -> {
                // The text is parsed on every keystroke, and only a positive integer is stored.
                // "15" sets 15 minutes, while "0", "-5", "", or "1a" leave the last valid value,
                // because NumberFormatException is caught and ignored. No redraw is requested.
                try {
                    int minutes = Integer.parseInt(newV.trim());
                    if (minutes > 0) {
                        cycleLine.setCycleIntervalMinutes(minutes);
                    }
                } catch (NumberFormatException e) {
                    // Ignore invalid input
                }
            });

            intervalBox.getChildren().addAll(intervalField, minutesLabel);
            grid.add(intervalBox, 1, row++);

        } else if (tool instanceof RectangleTool) {
            // The start point fills the Top-Left row and the end point the Bottom-Right row,
            // whichever corner each point actually occupies.
            RectangleTool rectTool = (RectangleTool) tool;

            // Top-left point
            grid.add(new Label("Top-Left:"), 0, row);
            HBox tlBox = new HBox(5);
            TextField tlDateTime = new TextField(
                rectTool.getStartDateTime() != null ?
                rectTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            tlDateTime.setPrefWidth(120);
            TextField tlPrice = new TextField(String.format("%.5f", rectTool.getStartPrice()));
            tlPrice.setPrefWidth(100);
            tlBox.getChildren().addAll(tlDateTime, tlPrice);
            grid.add(tlBox, 1, row++);

            // Bottom-right point
            grid.add(new Label("Bottom-Right:"), 0, row);
            HBox brBox = new HBox(5);
            TextField brDateTime = new TextField(
                rectTool.getEndDateTime() != null ?
                rectTool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
            brDateTime.setPrefWidth(120);
            TextField brPrice = new TextField(String.format("%.5f", rectTool.getEndPrice()));
            brPrice.setPrefWidth(100);
            brBox.getChildren().addAll(brDateTime, brPrice);
            grid.add(brBox, 1, row++);

            // Fill option
            CheckBox fillCheck = new CheckBox("Fill rectangle");
            // The fill checkbox writes into the tool, and the listener below also enables or
            // disables the fill color picker.
            fillCheck.setSelected(rectTool.isFilled());
            fillCheck.selectedProperty().addListener((obs, old, newV) -> {
                rectTool.setFilled(newV);
            });
            grid.add(fillCheck, 1, row++);

            // Fill color
            grid.add(new Label("Fill Color:"), 0, row);
            ColorPicker fillColorPicker = new ColorPicker(rectTool.getFillColor());
            fillColorPicker.setPrefWidth(225);
            // The fill picker is usable only while fill is on. It starts from the tool's flag and
            // follows the checkbox after that.
            fillColorPicker.setDisable(!rectTool.isFilled());
            fillColorPicker.valueProperty().addListener((obs, old, newV) -> {
                rectTool.setFillColor(newV);
            });
            fillCheck.selectedProperty().addListener((obs, old, newV) -> {
                fillColorPicker.setDisable(!newV);
            });
            grid.add(fillColorPicker, 1, row++);

        } else if (tool instanceof EllipseTool) {
            // Ellipses show values derived from the two corner points (center, width in minutes,
            // height in price). All of them are read-only.
            EllipseTool ellipseTool = (EllipseTool) tool;

            // Calculate center from corner points
            LocalDateTime centerDateTime = null;
            // NaN marks a missing center. Formatted with %.5f it shows as "NaN" when either corner
            // time is null, even if both prices are set.
            double centerPrice = Double.NaN;
            if (ellipseTool.getStartDateTime() != null && ellipseTool.getEndDateTime() != null) {
                // Calculate center time (timestamp midpoint)
                long startMillis = ellipseTool.getStartDateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                long endMillis = ellipseTool.getEndDateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                // The midpoint uses integer division, so an odd millisecond sum rounds toward
                // zero. Corners at 10:00 and 12:00 give a center of 11:00.
                long centerMillis = (startMillis + endMillis) / 2;
                // The midpoint instant goes back to a local time in the same system zone used to
                // build it, so the round trip is consistent.
                centerDateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(centerMillis),
                    ZoneId.systemDefault()
                );

                // Calculate center price
                centerPrice = (ellipseTool.getStartPrice() + ellipseTool.getEndPrice()) / 2;
            }

            // Center point (calculated)
            grid.add(new Label("Center:"), 0, row);
            HBox centerBox = new HBox(5);
            TextField centerDateTimeField = new TextField(
                centerDateTime != null ? centerDateTime.format(DATE_TIME_FORMATTER) : ""
            );
            centerDateTimeField.setPrefWidth(120);
            centerDateTimeField.setEditable(false); // Read-only since it's calculated

            TextField centerPriceField = new TextField(String.format("%.5f", centerPrice));
            centerPriceField.setPrefWidth(100);
            centerPriceField.setEditable(false); // Read-only since it's calculated
            centerBox.getChildren().addAll(centerDateTimeField, centerPriceField);
            grid.add(centerBox, 1, row++);

            // Width (in minutes)
            grid.add(new Label("Width:"), 0, row);
            HBox widthBox = new HBox(5);
            // Width stays 0 unless both times are set. toMinutes truncates and abs makes the
            // corner order irrelevant, so 10:00 to 12:30, or 12:30 to 10:00, gives 150.
            long widthMinutes = 0;
            if (ellipseTool.getStartDateTime() != null && ellipseTool.getEndDateTime() != null) {
                widthMinutes = Math.abs(Duration.between(ellipseTool.getStartDateTime(), ellipseTool.getEndDateTime()).toMinutes());
            }
            TextField widthField = new TextField(String.valueOf(widthMinutes));
            widthField.setPrefWidth(100);
            widthField.setEditable(false); // Read-only
            Label widthUnit = new Label("minutes");
            widthBox.getChildren().addAll(widthField, widthUnit);
            grid.add(widthBox, 1, row++);

            // Height (in price)
            grid.add(new Label("Height:"), 0, row);
            // Height is the absolute price difference, so prices of 1.1000 and 1.2000 give
            // "0.10000" in either order.
            double heightPrice = Math.abs(ellipseTool.getEndPrice() - ellipseTool.getStartPrice());
            TextField heightField = new TextField(String.format("%.5f", heightPrice));
            heightField.setPrefWidth(225);
            heightField.setEditable(false); // Read-only
            grid.add(heightField, 1, row++);

            // Fill option
            CheckBox fillCheck = new CheckBox("Fill ellipse");
            // Fill works as for rectangles: the flag goes to the tool, and a second listener
            // toggles the color picker.
            fillCheck.setSelected(ellipseTool.isFilled());
            fillCheck.selectedProperty().addListener((obs, old, newV) -> {
                ellipseTool.setFilled(newV);
            });
            grid.add(fillCheck, 1, row++);

            // Fill color
            grid.add(new Label("Fill Color:"), 0, row);
            ColorPicker fillColorPicker = new ColorPicker(ellipseTool.getFillColor());
            fillColorPicker.setPrefWidth(225);
            fillColorPicker.setDisable(!ellipseTool.isFilled());
            fillColorPicker.valueProperty().addListener((obs, old, newV) -> {
                ellipseTool.setFillColor(newV);
            });
            fillCheck.selectedProperty().addListener((obs, old, newV) -> {
                fillColorPicker.setDisable(!newV);
            });
            grid.add(fillColorPicker, 1, row++);
        } else if (tool instanceof SquareTool) {
            // Squares show an anchor time and price, a size on screen, and fill options.
            SquareTool squareTool = (SquareTool) tool;

            // Anchor point
            grid.add(new Label("Anchor Point:"), 0, row);
            HBox anchorBox = new HBox(5);
            TextField anchorDateTime = new TextField(
                squareTool.getStartDateTime() != null ?
                squareTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            anchorDateTime.setPrefWidth(120);
            TextField anchorPrice = new TextField(String.format("%.5f", squareTool.getStartPrice()));
            anchorPrice.setPrefWidth(100);
            anchorBox.getChildren().addAll(anchorDateTime, anchorPrice);
            grid.add(anchorBox, 1, row++);

            // Size (in pixels, read-only)
            grid.add(new Label("Size:"), 0, row);
            HBox sizeBox = new HBox(5);

            // Calculate square size on screen
            double squareSize = 0;
            // The size is measured in pixels with the controller's current time-to-x and
            // price-to-y mapping. It reflects the chart view when the dialog opens and does not
            // change afterwards. With either time missing it stays 0.
            if (squareTool.getStartDateTime() != null && squareTool.getEndDateTime() != null) {
                double x1 = controller.getXForDateTime(squareTool.getStartDateTime());
                double y1 = controller.getYForPrice(squareTool.getStartPrice());
                double x2 = controller.getXForDateTime(squareTool.getEndDateTime());
                double y2 = controller.getYForPrice(squareTool.getEndPrice());

                double width = Math.abs(x2 - x1);
                double height = Math.abs(y2 - y1);
                // The smaller side is used, so a 120 by 80 pixel box shows 80.0.
                squareSize = Math.min(width, height);
            }

            // One decimal is enough for a pixel size, for example 80.0.
            TextField sizeField = new TextField(String.format("%.1f", squareSize));
            sizeField.setPrefWidth(100);
            sizeField.setEditable(false); // Read-only
            Label sizeUnit = new Label("pixels");
            sizeBox.getChildren().addAll(sizeField, sizeUnit);
            grid.add(sizeBox, 1, row++);

            // Fill option
            CheckBox fillCheck = new CheckBox("Fill square");
            fillCheck.setSelected(squareTool.isFilled());
            fillCheck.selectedProperty().addListener((obs, old, newV) -> {
                squareTool.setFilled(newV);
            });
            grid.add(fillCheck, 1, row++);

            // Fill color
            grid.add(new Label("Fill Color:"), 0, row);
            ColorPicker fillColorPicker = new ColorPicker(squareTool.getFillColor());
            fillColorPicker.setPrefWidth(225);
            fillColorPicker.setDisable(!squareTool.isFilled());
            fillColorPicker.valueProperty().addListener((obs, old, newV) -> {
                squareTool.setFillColor(newV);
            });
            fillCheck.selectedProperty().addListener((obs, old, newV) -> {
                fillColorPicker.setDisable(!newV);
            });
            grid.add(fillColorPicker, 1, row++);
        } else if (tool instanceof ArrowTool) {
            // Arrow tools get arrow-type, position and label rows here. The arrow color, size and
            // opacity rows come from the Common tab.
            ArrowTool arrowTool = (ArrowTool) tool;

            // Arrow type selection
            grid.add(new Label("Arrow Type:"), 0, row);
            // The combo lists every ArrowStyle constant in declaration order.
            ComboBox<ArrowTool.ArrowStyle> typeCombo = new ComboBox<>();
            typeCombo.getItems().addAll(ArrowTool.ArrowStyle.values());
            // The current style is selected before the listener below is attached, so opening the
            // dialog does not run the recoloring and label logic.
            typeCombo.setValue(arrowTool.getArrowStyle());
            typeCombo.setPrefWidth(225);
            typeCombo.valueProperty().addListener((obs, old, newV) -> {
                // Recoloring needs both the previous and the new style. The first selection, with
                // no previous style, skips it.
                if (old != null && newV != null) {
                    // Update color if it was default for old type
                    if (arrowTool.getArrowColor().equals(old.getDefaultColor())) {
                        arrowTool.setArrowColor(newV.getDefaultColor());
                        // Update the color picker if we have a reference
                        if (colorPickerRef != null && colorPickerRef[0] != null) {
                            // Setting the Common-tab picker fires that picker's own listener,
                            // which stores the same color again and requests another redraw.
                            colorPickerRef[0].setValue(newV.getDefaultColor());
                        }
                    }
                }
                arrowTool.setArrowStyle(newV);
                // Auto-enable label visibility for price-changing arrows
                if (newV.isShowPrice() && !arrowTool.isShowLabel()) {
                    // The label is switched on for a price-showing style. The matching checkbox is
                    // found by scanning this grid for a CheckBox whose text is exactly "Show
                    // label", so changing that caption breaks the lookup. Ticking it fires its
                    // listeners, which enable the label controls.
                    arrowTool.setShowLabel(true);
                    // Update the checkbox if it exists
                    grid.getChildren().stream()
                        .filter(node -> node instanceof CheckBox)
                        .map(node -> (CheckBox) node)
                        .filter(cb -> "Show label".equals(cb.getText()))
                        .findFirst()
                        .ifPresent(cb -> cb.setSelected(true));
                }
                // One redraw covers the style change and any color or label change made above.
                controller.requestRedraw();
            });
            grid.add(typeCombo, 1, row++);

            // Position (date/time and price)
            grid.add(new Label("Position:"), 0, row);
            HBox posBox = new HBox(5);
            // The position row shows the arrow's start time and start price read-only.
            TextField dateField = new TextField(arrowTool.getStartDateTime() != null ?
                arrowTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            dateField.setPrefWidth(120);
            dateField.setEditable(false);
            TextField priceField = new TextField(String.format("%.5f", arrowTool.getStartPrice()));
            priceField.setPrefWidth(100);
            priceField.setEditable(false);
            posBox.getChildren().addAll(dateField, priceField);
            grid.add(posBox, 1, row++);

            // Show label checkbox
            CheckBox showLabelCheck = new CheckBox("Show label");
            // This checkbox drives four dependent controls below through separate listeners, in
            // addition to writing the flag and requesting a redraw.
            showLabelCheck.setSelected(arrowTool.isShowLabel());
            showLabelCheck.selectedProperty().addListener((obs, old, newV) -> {
                arrowTool.setShowLabel(newV);
                controller.requestRedraw();
            });
            grid.add(showLabelCheck, 1, row++);

            // Custom label text
            grid.add(new Label("Custom Text:"), 0, row);
            // Unlike the text tools, every edit is stored, including empty text, and each
            // keystroke requests a redraw.
            TextField labelField = new TextField(arrowTool.getCustomLabel());
            labelField.setPrefWidth(225);
            // The label text is editable only while the label is shown. It starts from the tool's
            // flag and then follows the checkbox listener below.
            labelField.setDisable(!arrowTool.isShowLabel());
            labelField.textProperty().addListener((obs, old, newV) -> {
                arrowTool.setCustomLabel(newV);
                controller.requestRedraw();
            });
            showLabelCheck.selectedProperty().addListener((obs, old, newV) -> {
                labelField.setDisable(!newV);
            });
            grid.add(labelField, 1, row++);

            // Label color
            grid.add(new Label("Label Color:"), 0, row);
            // Label color, background color and font size follow the same pattern: each is written
            // with a redraw, and each is enabled only while "Show label" is ticked.
            ColorPicker labelColorPicker = new ColorPicker(arrowTool.getLabelColor());
            labelColorPicker.setPrefWidth(225);
            labelColorPicker.setDisable(!arrowTool.isShowLabel());
            labelColorPicker.valueProperty().addListener((obs, old, newV) -> {
                arrowTool.setLabelColor(newV);
                controller.requestRedraw();
            });
            showLabelCheck.selectedProperty().addListener((obs, old, newV) -> {
                labelColorPicker.setDisable(!newV);
            });
            grid.add(labelColorPicker, 1, row++);

            // Label background color
            grid.add(new Label("Label Background:"), 0, row);
            ColorPicker bgColorPicker = new ColorPicker(arrowTool.getLabelBackground());
            bgColorPicker.setPrefWidth(225);
            bgColorPicker.setDisable(!arrowTool.isShowLabel());
            bgColorPicker.valueProperty().addListener((obs, old, newV) -> {
                arrowTool.setLabelBackground(newV);
                controller.requestRedraw();
            });
            showLabelCheck.selectedProperty().addListener((obs, old, newV) -> {
                bgColorPicker.setDisable(!newV);
            });
            grid.add(bgColorPicker, 1, row++);

            // Font size
            grid.add(new Label("Font Size:"), 0, row);
            // The label font size is limited to 8 to 24 in steps of 1 and starts at the tool's
            // current size.
            Spinner<Integer> fontSizeSpinner = new Spinner<>(8, 24, arrowTool.getFontSize(), 1);
            fontSizeSpinner.setPrefWidth(225);
            fontSizeSpinner.setEditable(true);
            fontSizeSpinner.setDisable(!arrowTool.isShowLabel());
            fontSizeSpinner.valueProperty().addListener((obs, old, newV) -> {
                arrowTool.setFontSize(newV);
                controller.requestRedraw();
            });
            showLabelCheck.selectedProperty().addListener((obs, old, newV) -> {
                fontSizeSpinner.setDisable(!newV);
            });
            grid.add(fontSizeSpinner, 1, row++);
        } else if (tool instanceof FibonacciRetracementTool) {
            // Fibonacci tools show both anchor points as a formatted time and a five-decimal
            // price. Their levels are on the separate Levels tab.
            FibonacciRetracementTool fibTool = (FibonacciRetracementTool) tool;

            // Point 1
            grid.add(new Label("Point 1:"), 0, row);
            HBox point1Box = new HBox(5);
            TextField dt1 = new TextField(
                fibTool.getStartDateTime() != null ?
                fibTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            dt1.setPrefWidth(120);
            TextField p1 = new TextField(String.format("%.5f", fibTool.getStartPrice()));
            p1.setPrefWidth(100);
            point1Box.getChildren().addAll(dt1, p1);
            grid.add(point1Box, 1, row++);

            // Point 2
            grid.add(new Label("Point 2:"), 0, row);
            HBox point2Box = new HBox(5);
            TextField dt2 = new TextField(
                fibTool.getEndDateTime() != null ?
                fibTool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
            dt2.setPrefWidth(120);
            TextField p2 = new TextField(String.format("%.5f", fibTool.getEndPrice()));
            p2.setPrefWidth(100);
            point2Box.getChildren().addAll(dt2, p2);
            grid.add(point2Box, 1, row++);
        }

        // The grid is the only child, so a tool that matched no branch gets an empty tab with
        // padding.
        vbox.getChildren().add(grid);
        return vbox;
    }

    /**
     * Creates the Visualization tab with period visibility settings
     */
    private static VBox createVisualizationTab(AbstractDrawingTool tool) {
        // This tab lists timeframe checkboxes indented 20 pixels under a caption, and it does not
        // use the tool it is given.
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));

        Label infoLabel = new Label("Show on the timeframes:");
        vbox.getChildren().add(infoLabel);

        VBox checkBoxes = new VBox(5);
        checkBoxes.setPadding(new Insets(0, 0, 0, 20));

        // The nine codes appear as checkboxes in this order, top to bottom.
        String[] timeframes = {"M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN"};
        for (String tf : timeframes) {
            CheckBox checkBox = new CheckBox(tf);
            // Each box starts ticked, whatever the tool.
            checkBox.setSelected(true); // All timeframes selected by default
            checkBoxes.getChildren().add(checkBox);
        }

        vbox.getChildren().add(checkBoxes);
        return vbox;
    }

    /**
     * Creates the Levels tab for Fibonacci and similar tools
     */
    private static VBox createLevelsTab(FibonacciRetracementTool fibTool) {
        // This tab builds a two-column table of level values and descriptions with buttons
        // underneath. The rows are the fixed values below and are not read from fibTool.
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));

        // Create table for levels
        TableView<FibLevel> levelsTable = new TableView<>();
        levelsTable.setEditable(true);
        levelsTable.setPrefHeight(200);

        // Columns
        TableColumn<FibLevel, Double> valueCol = new TableColumn<>("Level");
        // asObject adapts the DoubleProperty, which is typed by Number, to the ObjectValue of
        // Double that this Double-typed column needs.
        valueCol.setCellValueFactory(data -> data.getValue().levelProperty().asObject());
        valueCol.setPrefWidth(80);

        TableColumn<FibLevel, String> descCol = new TableColumn<>("Description");
        // The description column is bound directly to the row's StringProperty.
        descCol.setCellValueFactory(data -> data.getValue().descriptionProperty());
        descCol.setPrefWidth(200);

        // Six rows follow. Each level is a fraction and its description is the same value as a
        // percentage, so 0.618 is shown as "61.8%".
        levelsTable.getColumns().addAll(valueCol, descCol);

        // Sample levels
        levelsTable.getItems().addAll(
            new FibLevel(0.0, "0.0%"),
            new FibLevel(0.236, "23.6%"),
            new FibLevel(0.382, "38.2%"),
            new FibLevel(0.5, "50.0%"),
            new FibLevel(0.618, "61.8%"),
            new FibLevel(1.0, "100.0%")
        );

        // Buttons
        HBox buttonBox = new HBox(10);
        Button addButton = new Button("Add");
        Button deleteButton = new Button("Delete");
        Button defaultsButton = new Button("Defaults");
        buttonBox.getChildren().addAll(addButton, deleteButton, defaultsButton);

        // The table sits above the button row in the tab.
        vbox.getChildren().addAll(levelsTable, buttonBox);
        return vbox;
    }

    /**
     * Checks if the tool supports visualization settings
     */
    private static boolean hasVisualizationSettings(AbstractDrawingTool tool) {
        // Every drawing tool gets the visualization tab
        return true;
    }

    /**
     * Inner class for Fibonacci levels
     */
    private static class FibLevel {
        /**
         * Both values are JavaFX properties, so table cells bound to them can observe changes.
         * They are final, so each row keeps the same property objects for its whole life.
         */
        private final DoubleProperty level;
        private final StringProperty description;

        /**
         * The plain constructor values become the initial values of new simple properties.
         */
        public FibLevel(double level, String description) {
            this.level = new SimpleDoubleProperty(level);
            this.description = new SimpleStringProperty(description);
        }

        /**
         * The accessors return the property objects themselves, so cell value factories bind to
         * live values rather than copies.
         */
        public DoubleProperty levelProperty() { return level; }
        public StringProperty descriptionProperty() { return description; }
    }
}
