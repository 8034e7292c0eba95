/*
 * Builds modal property dialogs for two Gann drawing tools, a grid and a line, each a three-tab
 * pane (Common, Colors, Parameters) with Delete, OK and Cancel buttons. The public show methods
 * assemble the tabs from private builder methods, then block in showAndWait until the user closes
 * the dialog. Each wired control writes its new value straight into the tool and asks the
 * controller to redraw, so the chart changes while the dialog is still open and OK only triggers
 * one more redraw. Delete asks for confirmation before handing the tool to the controller for
 * removal. The Parameters tabs show the anchor points read-only, and the line's tab derives angle,
 * price range and time range once, when it is built.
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
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Holds only static members and no per-dialog state; each show call builds fresh controls tied to
 * the tool it is given, and no control outlives its dialog.
 */
public class GannPropertiesDialog {
    /**
     * Minute precision: seconds and smaller fields of the anchor times are dropped from the
     * read-only date fields. Both Parameters tabs use this formatter.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Opens the grid dialog and blocks until it closes. Because the tab controls have already
     * pushed every edit into the tool, the result only decides between deletion, an extra redraw,
     * or nothing.
     */
    public static void showForGannGrid(GannGridTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Gann Grid Properties");
        dialog.setResizable(false);

        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(450);
        tabPane.setPrefHeight(400);

        Tab commonTab = new Tab("Common");
        commonTab.setContent(createGannGridCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        Tab colorsTab = new Tab("Colors");
        colorsTab.setContent(createGannGridColorsTab(tool, controller));
        tabPane.getTabs().add(colorsTab);

        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createGannGridParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        dialog.getDialogPane().setContent(tabPane);

        // A custom button type with LEFT data, so the bar lays it out apart from OK and Cancel.
        // The same instance is compared by identity against the result below, so it must not be
        // recreated.
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);

        // lookupButton finds the node only after the type has been added to the dialog pane, so
        // this must stay after the addAll call.
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        deleteButton.setStyle("-fx-text-fill: red;");

        Optional<ButtonType> result = dialog.showAndWait();
        // Cancel or closing the window reaches no branch, and nothing is rolled back: width,
        // style, colors and the other edits made while the dialog was open stay on the tool.
        if (result.isPresent()) {
            if (result.get() == deleteButtonType) {
                Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmAlert.setTitle("Delete Gann Grid");
                confirmAlert.setHeaderText("Are you sure you want to delete this Gann Grid?");

                Optional<ButtonType> confirmResult = confirmAlert.showAndWait();
                // Only an explicit OK in the confirmation deletes; Cancel or an empty result
                // leaves the tool on the chart.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    controller.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // The listeners have already redrawn after each change, so this is one last
                // refresh once the dialog is gone.
                controller.requestRedraw();
            }
        }
    }

    /**
     * Same flow as the grid dialog, but the tabs are built for the line tool, and the confirmation
     * text names a Gann Line.
     */
    public static void showForGannLine(GannLineTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Gann Line Properties");
        dialog.setResizable(false);

        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(450);
        tabPane.setPrefHeight(400);

        Tab commonTab = new Tab("Common");
        commonTab.setContent(createGannLineCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        Tab colorsTab = new Tab("Colors");
        colorsTab.setContent(createGannLineColorsTab(tool, controller));
        tabPane.getTabs().add(colorsTab);

        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createGannLineParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        dialog.getDialogPane().setContent(tabPane);

        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);

        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        deleteButton.setStyle("-fx-text-fill: red;");

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            if (result.get() == deleteButtonType) {
                Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmAlert.setTitle("Delete Gann Line");
                confirmAlert.setHeaderText("Are you sure you want to delete this Gann Line?");

                Optional<ButtonType> confirmResult = confirmAlert.showAndWait();
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    controller.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // As with the grid, edits are already on the tool; OK only requests a redraw.
                controller.requestRedraw();
            }
        }
    }

    /**
     * Builds the grid's Common tab: width, style and opacity controls write through to the tool on
     * each change. The name and description fields and the background checkbox start from fixed
     * values rather than from the tool.
     */
    private static VBox createGannGridCommonTab(GannGridTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        // Row cursor for the GridPane: each label goes in column 0 at the current row, and its
        // control goes in column 1 with row++, so the next pair lands on the following row.
        int row = 0;

        // Name field
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Gann Grid");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description field
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);

        // Line width
        grid.add(new Label("Width:"), 0, row);
        // Range 0.5 to 5.0 in steps of 0.5, starting from the tool's current stroke width. Being
        // editable, typed text is committed through the spinner's value factory, which fires the
        // listener below.
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        // Fires on every committed change, whether from the arrows or from typed text, so each
        // step redraws the chart.
        widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setStrokeWidth(newVal);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Line style
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        // The initial selection is set before the listener is attached, so opening the dialog does
        // not write the style back or trigger a redraw.
        styleCombo.setValue(tool.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, oldStyle, newStyle) -> {
            tool.setLineStyle(newStyle);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // Opacity slider
        grid.add(new Label("Opacity:"), 0, row);
        // Works in percent while the tool stores a 0 to 1 fraction: an opacity of 0.8 starts the
        // slider at 80 and the label at "80%".
        Slider opacitySlider = new Slider(0, 100, tool.getOpacity() * 100);
        opacitySlider.setPrefWidth(200);
        opacitySlider.setShowTickLabels(true);
        opacitySlider.setShowTickMarks(true);
        opacitySlider.setMajorTickUnit(25);

        Label opacityValue = new Label(String.format("%.0f%%", tool.getOpacity() * 100));
        opacityValue.setPrefWidth(50);

        HBox opacityBox = new HBox(5);
        opacityBox.getChildren().addAll(opacitySlider, opacityValue);

        // Converts back on each move: a slider value of 37.6 sets opacity 0.376, and the label
        // rounds it to "38%".
        opacitySlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setOpacity(newVal.doubleValue() / 100.0);
            opacityValue.setText(String.format("%.0f%%", newVal.doubleValue()));
            controller.requestRedraw();
        });
        grid.add(opacityBox, 1, row++);

        CheckBox backgroundCheckbox = new CheckBox("Draw object as background");
        backgroundCheckbox.setSelected(false);

        content.getChildren().addAll(grid, backgroundCheckbox);
        return content;
    }

    /**
     * Builds the grid's Colors tab: four pickers, one per drawn element, each seeded from the tool
     * and writing back on change, plus a reset button that restores fixed defaults.
     */
    private static VBox createGannGridColorsTab(GannGridTool tool, ChartAreaController controller) {
        VBox content = new VBox(15);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Main border color
        Label mainBorderLabel = new Label("Border & Main Lines");
        mainBorderLabel.setStyle("-fx-font-weight: bold;");
        // Section headings and separators span both columns (column span 2, row span 1) and take a
        // row of their own.
        grid.add(mainBorderLabel, 0, row++, 2, 1);

        grid.add(new Label("Border Color:"), 0, row);
        // Seeded with the tool's current border color, so the picker shows the same value the
        // chart uses.
        ColorPicker borderColorPicker = new ColorPicker(tool.getColor());
        borderColorPicker.setPrefWidth(250);
        borderColorPicker.valueProperty().addListener((obs, oldColor, newColor) -> {
            tool.setColor(newColor);
            controller.requestRedraw();
        });
        grid.add(borderColorPicker, 1, row++);

        Separator separator1 = new Separator();
        separator1.setPrefWidth(300);
        grid.add(separator1, 0, row++, 2, 1);

        // Grid lines color
        Label gridLinesLabel = new Label("Grid Lines");
        gridLinesLabel.setStyle("-fx-font-weight: bold;");
        grid.add(gridLinesLabel, 0, row++, 2, 1);

        grid.add(new Label("Grid Color:"), 0, row);
        ColorPicker gridColorPicker = new ColorPicker(tool.getGridColor());
        gridColorPicker.setPrefWidth(250);
        gridColorPicker.valueProperty().addListener((obs, oldColor, newColor) -> {
            tool.setGridColor(newColor);
            controller.requestRedraw();
        });
        grid.add(gridColorPicker, 1, row++);

        Separator separator2 = new Separator();
        separator2.setPrefWidth(300);
        grid.add(separator2, 0, row++, 2, 1);

        // Diagonal lines color
        Label diagonalLabel = new Label("Diagonal Lines");
        diagonalLabel.setStyle("-fx-font-weight: bold;");
        grid.add(diagonalLabel, 0, row++, 2, 1);

        grid.add(new Label("Diagonal Color:"), 0, row);
        ColorPicker diagonalColorPicker = new ColorPicker(tool.getDiagonalColor());
        diagonalColorPicker.setPrefWidth(250);
        diagonalColorPicker.valueProperty().addListener((obs, oldColor, newColor) -> {
            tool.setDiagonalColor(newColor);
            controller.requestRedraw();
        });
        grid.add(diagonalColorPicker, 1, row++);

        Separator separator3 = new Separator();
        separator3.setPrefWidth(300);
        grid.add(separator3, 0, row++, 2, 1);

        // Labels color
        Label labelsLabel = new Label("Labels & Text");
        labelsLabel.setStyle("-fx-font-weight: bold;");
        grid.add(labelsLabel, 0, row++, 2, 1);

        grid.add(new Label("Label Color:"), 0, row);
        ColorPicker labelColorPicker = new ColorPicker(tool.getLabelColor());
        labelColorPicker.setPrefWidth(250);
        labelColorPicker.valueProperty().addListener((obs, oldColor, newColor) -> {
            tool.setLabelColor(newColor);
            controller.requestRedraw();
        });
        grid.add(labelColorPicker, 1, row++);

        // Reset button
        Button resetButton = new Button("Reset to Default Colors");
        resetButton.setPrefWidth(250);
        // Sets all four colors on the tool at once, with partial alpha values, then updates the
        // pickers to match.
        resetButton.setOnAction(e -> {
            tool.setColor(javafx.scene.paint.Color.rgb(0, 120, 215, 0.8));
            tool.setGridColor(javafx.scene.paint.Color.rgb(128, 128, 128, 0.5));
            tool.setDiagonalColor(javafx.scene.paint.Color.rgb(0, 128, 255, 0.7));
            tool.setLabelColor(javafx.scene.paint.Color.rgb(200, 200, 200, 0.8));

            // Without these calls the pickers would still show the old colors while the chart used
            // the defaults. The tool is written first, so the pickers read back exactly what it
            // now holds.
            borderColorPicker.setValue(tool.getColor());
            gridColorPicker.setValue(tool.getGridColor());
            diagonalColorPicker.setValue(tool.getDiagonalColor());
            labelColorPicker.setValue(tool.getLabelColor());

            controller.requestRedraw();
        });

        content.getChildren().addAll(grid, resetButton);
        return content;
    }

    /**
     * Builds the line's Colors tab: a single picker for the line color, which the note says also
     * serves for the text, and a reset button.
     */
    private static VBox createGannLineColorsTab(GannLineTool tool, ChartAreaController controller) {
        VBox content = new VBox(15);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Main line color
        Label mainLineLabel = new Label("Main Line");
        mainLineLabel.setStyle("-fx-font-weight: bold;");
        grid.add(mainLineLabel, 0, row++, 2, 1);

        grid.add(new Label("Line Color:"), 0, row);
        ColorPicker lineColorPicker = new ColorPicker(tool.getColor());
        lineColorPicker.setPrefWidth(250);
        lineColorPicker.valueProperty().addListener((obs, oldColor, newColor) -> {
            tool.setColor(newColor);
            controller.requestRedraw();
        });
        grid.add(lineColorPicker, 1, row++);

        // Note about text colors
        Label noteLabel = new Label("Note: Text colors are currently using the same color as the line.");
        noteLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        noteLabel.setWrapText(true);
        grid.add(noteLabel, 0, row++, 2, 1);

        // Reset button
        Button resetButton = new Button("Reset to Default Color");
        resetButton.setPrefWidth(250);
        resetButton.setOnAction(e -> {
            // The line's default is fully opaque, unlike the grid's border default, which uses the
            // same RGB with alpha 0.8.
            tool.setColor(javafx.scene.paint.Color.rgb(0, 120, 215));
            lineColorPicker.setValue(tool.getColor());
            controller.requestRedraw();
        });

        content.getChildren().addAll(grid, resetButton);
        return content;
    }

    /**
     * Builds the grid's Parameters tab: the two anchor points are shown read-only, then division
     * count and display toggles that write through to the tool.
     */
    private static VBox createGannGridParametersTab(GannGridTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Start point (read-only)
        grid.add(new Label("Point 1:"), 0, row);
        HBox startPointBox = new HBox(5);
        // A null anchor time shows an empty field instead of failing in format.
        TextField startDateField = new TextField(
                tool.getStartDateTime() != null ? tool.getStartDateTime().format(DATE_TIME_FORMATTER) : ""
        );
        startDateField.setPrefWidth(120);
        startDateField.setEditable(false);
        // Prices are fixed to five decimals: 1.2345 is shown as "1.23450", and 0.00001234 as
        // "0.00001".
        TextField startPriceField = new TextField(String.format("%.5f", tool.getStartPrice()));
        startPriceField.setPrefWidth(100);
        startPriceField.setEditable(false);
        startPointBox.getChildren().addAll(startDateField, startPriceField);
        grid.add(startPointBox, 1, row++);

        // End point (read-only)
        grid.add(new Label("Point 2:"), 0, row);
        HBox endPointBox = new HBox(5);
        TextField endDateField = new TextField(
                tool.getEndDateTime() != null ? tool.getEndDateTime().format(DATE_TIME_FORMATTER) : ""
        );
        endDateField.setPrefWidth(120);
        endDateField.setEditable(false);
        TextField endPriceField = new TextField(String.format("%.5f", tool.getEndPrice()));
        endPriceField.setPrefWidth(100);
        endPriceField.setEditable(false);
        endPointBox.getChildren().addAll(endDateField, endPriceField);
        grid.add(endPointBox, 1, row++);

        Separator separator1 = new Separator();
        separator1.setPrefWidth(250);
        grid.add(separator1, 0, row++, 2, 1);

        // Divisions parameter
        grid.add(new Label("Grid Divisions:"), 0, row);
        // Divisions range from 2 to 16 in steps of 1, starting from the tool's current value.
        Spinner<Integer> divisionsSpinner = new Spinner<>(2, 16, tool.getDivisions(), 1);
        divisionsSpinner.setPrefWidth(225);
        divisionsSpinner.setEditable(true);
        divisionsSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setDivisions(newVal);
            controller.requestRedraw();
        });
        grid.add(divisionsSpinner, 1, row++);

        // Show diagonals checkbox
        CheckBox diagonalsCheckbox = new CheckBox("Show diagonal lines");
        // The initial state is set before the listener is attached, so the tool is not rewritten
        // and no redraw happens when the tab opens; the other checkboxes here follow the same
        // order.
        diagonalsCheckbox.setSelected(tool.isShowDiagonals());
        diagonalsCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setShowDiagonals(newVal);
            controller.requestRedraw();
        });
        grid.add(diagonalsCheckbox, 1, row++);

        // Show labels checkbox
        CheckBox labelsCheckbox = new CheckBox("Show ratio labels");
        labelsCheckbox.setSelected(tool.isShowLabels());
        labelsCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setShowLabels(newVal);
            controller.requestRedraw();
        });
        grid.add(labelsCheckbox, 1, row++);

        // Info label showing grid structure
        Label infoLabel = new Label("• Grid creates " + tool.getDivisions() + " x " + tool.getDivisions() + " divisions");
        // A second listener on the same spinner keeps the info text in step: choosing 6 makes it
        // read "6 x 6 divisions". Both listeners run on each change.
        divisionsSpinner.valueProperty().addListener((obs, oldVal, newVal) ->
                infoLabel.setText("• Grid creates " + newVal + " x " + newVal + " divisions"));
        infoLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        grid.add(infoLabel, 0, row++, 2, 1);

        content.getChildren().add(grid);
        return content;
    }

    /**
     * Builds the line's Common tab. It has the same name, description, width and style rows as the
     * grid, but no opacity row.
     */
    private static VBox createGannLineCommonTab(GannLineTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name field
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Gann Line");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description field
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);

        // Line width
        grid.add(new Label("Width:"), 0, row);
        // Same 0.5 to 5.0 width range and live write-through as the grid's spinner.
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setStrokeWidth(newVal);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Line style
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        // As in the grid tab, the value is set before the listener is attached, so opening the tab
        // does not redraw.
        styleCombo.setValue(tool.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, oldStyle, newStyle) -> {
            tool.setLineStyle(newStyle);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        CheckBox backgroundCheckbox = new CheckBox("Draw object as background");
        backgroundCheckbox.setSelected(false);

        content.getChildren().addAll(grid, backgroundCheckbox);
        return content;
    }

    /**
     * Builds the line's Parameters tab: read-only anchors, three display toggles, then a block of
     * values derived from the anchors.
     */
    private static VBox createGannLineParametersTab(GannLineTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Start point (read-only)
        grid.add(new Label("Point 1:"), 0, row);
        HBox startPointBox = new HBox(5);
        TextField startDateField = new TextField(
                tool.getStartDateTime() != null ? tool.getStartDateTime().format(DATE_TIME_FORMATTER) : ""
        );
        startDateField.setPrefWidth(120);
        startDateField.setEditable(false);
        TextField startPriceField = new TextField(String.format("%.5f", tool.getStartPrice()));
        startPriceField.setPrefWidth(100);
        startPriceField.setEditable(false);
        startPointBox.getChildren().addAll(startDateField, startPriceField);
        grid.add(startPointBox, 1, row++);

        // End point (read-only)
        grid.add(new Label("Point 2:"), 0, row);
        HBox endPointBox = new HBox(5);
        TextField endDateField = new TextField(
                tool.getEndDateTime() != null ? tool.getEndDateTime().format(DATE_TIME_FORMATTER) : ""
        );
        endDateField.setPrefWidth(120);
        endDateField.setEditable(false);
        TextField endPriceField = new TextField(String.format("%.5f", tool.getEndPrice()));
        endPriceField.setPrefWidth(100);
        endPriceField.setEditable(false);
        endPointBox.getChildren().addAll(endDateField, endPriceField);
        grid.add(endPointBox, 1, row++);

        Separator separator = new Separator();
        separator.setPrefWidth(250);
        grid.add(separator, 0, row++, 2, 1);

        // Display options
        Label displayLabel = new Label("Display Options:");
        displayLabel.setStyle("-fx-font-weight: bold;");
        grid.add(displayLabel, 0, row++, 2, 1);

        // Each toggle copies its state into the tool and redraws; these three are set from the
        // tool before their listeners are attached.
        CheckBox showPriceCheckbox = new CheckBox("Show price range");
        showPriceCheckbox.setSelected(tool.isShowPriceRange());
        showPriceCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setShowPriceRange(newVal);
            controller.requestRedraw();
        });
        grid.add(showPriceCheckbox, 1, row++);

        CheckBox showTimeCheckbox = new CheckBox("Show time range");
        showTimeCheckbox.setSelected(tool.isShowTimeRange());
        showTimeCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setShowTimeRange(newVal);
            controller.requestRedraw();
        });
        grid.add(showTimeCheckbox, 1, row++);

        CheckBox showAngleCheckbox = new CheckBox("Show angle");
        showAngleCheckbox.setSelected(tool.isShowAngle());
        showAngleCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setShowAngle(newVal);
            controller.requestRedraw();
        });
        grid.add(showAngleCheckbox, 1, row++);

        Separator separator1 = new Separator();
        separator1.setPrefWidth(250);
        grid.add(separator1, 0, row++, 2, 1);

        // Current values
        Label valuesLabel = new Label("Current Values:");
        valuesLabel.setStyle("-fx-font-weight: bold;");
        grid.add(valuesLabel, 0, row++, 2, 1);

        // Both anchor times are needed to place the points and compute a duration; if either is
        // null, the "Current Values" heading stays with no rows under it.
        if (tool.getStartDateTime() != null && tool.getEndDateTime() != null) {
            // The angle is measured in pixels through the controller's current mapping, so it
            // depends on the zoom and scale in effect when the tab is built. It is not recomputed
            // if the chart changes while the dialog is open.
            double startX = controller.getXForDateTime(tool.getStartDateTime());
            double startY = controller.getYForPrice(tool.getStartPrice());
            double endX = controller.getXForDateTime(tool.getEndDateTime());
            double endY = controller.getYForPrice(tool.getEndPrice());

            double dx = endX - startX;
            // Screen Y grows downward, so the difference is negated to make a rise in price give a
            // positive angle.
            double dy = -(endY - startY);
            double angle = Math.toDegrees(Math.atan2(dy, dx));
            // atan2 returns -180 to 180 degrees, and this shifts negatives into 0 to 360. From
            // (100,200) to (200,100): dx 100, dy 100, giving 45.0°. From (100,200) to (200,300):
            // dy -100 gives -45, shown as 315.0°.
            if (angle < 0) angle += 360;

            grid.add(new Label("Angle:"), 0, row);
            TextField angleField = new TextField(String.format("%.1f°", angle));
            angleField.setPrefWidth(225);
            angleField.setEditable(false);
            angleField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(angleField, 1, row++);

            // Absolute difference, so anchor order does not matter: prices 1.1000 and 1.0950 both
            // ways give "0.00500".
            double priceRange = Math.abs(tool.getEndPrice() - tool.getStartPrice());
            grid.add(new Label("Price Range:"), 0, row);
            TextField priceRangeField = new TextField(String.format("%.5f", priceRange));
            priceRangeField.setPrefWidth(225);
            priceRangeField.setEditable(false);
            priceRangeField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(priceRangeField, 1, row++);

            // toMinutes truncates toward zero, so 90 minutes 30 seconds shows as 90. Math.abs
            // makes the result positive when the end anchor lies before the start.
            long timeRange = Math.abs(java.time.Duration.between(tool.getStartDateTime(), tool.getEndDateTime()).toMinutes());
            grid.add(new Label("Time Range:"), 0, row);
            TextField timeRangeField = new TextField(timeRange + " minutes");
            timeRangeField.setPrefWidth(225);
            timeRangeField.setEditable(false);
            timeRangeField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(timeRangeField, 1, row++);
        }

        content.getChildren().add(grid);
        return content;
    }
}
