/*
 * Builds and shows a modal, three-tab properties dialog for one chart drawing tool, choosing which
 * controls appear by testing the tool's runtime type. Each tab builder seeds its controls from the
 * tool. Their listeners write every edit straight back to the tool and call the controller's
 * requestRedraw, so changes are live while the dialog is open and are already on the tool
 * whichever button closes it. show() links the fill checkbox on one tab to the fill picker on
 * another by node id, which works only after both tabs exist. Private helpers read and write
 * shared properties, falling back to fixed defaults when the tool lacks the needed type.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Node;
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
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

/**
 * Universal properties dialog for channel and line drawing tools.
 * Contains 3 tabs: Common, Parameters, Colors.
 */
public class ChannelPropertiesDialog {

	/**
	 * Formats the read-only point and date fields to minute precision, so seconds and finer parts
	 * of the stored times are not displayed.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

	/**
	 * Shows the properties dialog for any drawing tool.
	 */
	public static void show(AbstractDrawingTool tool, ChartAreaController controller) {
		// Typed by ButtonType so the result of showAndWait tells which of Delete, OK or Cancel
		// closed the dialog.
		Dialog<ButtonType> dialog = new Dialog<>();

		// Determine dialog title based on tool type
		String title = "Channel Properties";
		// The first matching instanceof wins. A tool of none of these five types keeps the generic
		// "Channel Properties" title, and all three tabs are still built for it.
		if (tool instanceof StandardDeviationChannelTool) {
			title = "Standard Deviation Channel Properties";
		} else if (tool instanceof EquidistantChannelTool) {
			title = "Equidistant Channel Properties";
		} else if (tool instanceof RegressionChannelTool) {
			title = "Regression Channel Properties";
		} else if (tool instanceof VerticalLineTool) {
			title = "Vertical Line Properties";
		} else if (tool instanceof HorizontalLineTool) {
			title = "Horizontal Line Properties";
		}

		dialog.setTitle(title);
		dialog.setResizable(false);

		// Create tab pane
		TabPane tabPane = new TabPane();
		// Tabs cannot be closed, so all three stay present; the lookups below depend on the
		// Parameters and Colors content still being there.
		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		tabPane.setPrefWidth(450);
		tabPane.setPrefHeight(400);

		// Tab 1: Common
		Tab commonTab = new Tab("Common");
		// Every tab builder receives the controller because its control listeners call
		// requestRedraw directly rather than waiting for OK.
		commonTab.setContent(createCommonTab(tool, controller));
		tabPane.getTabs().add(commonTab);

		// Tab 2: Parameters
		Tab parametersTab = new Tab("Parameters");
		parametersTab.setContent(createParametersTab(tool, controller));
		tabPane.getTabs().add(parametersTab);

		// Tab 3: Colors
		Tab colorsTab = new Tab("Colors");
		colorsTab.setContent(createColorsTab(tool, controller));
		tabPane.getTabs().add(colorsTab);

		// Keep the fill color picker enabled state in step with the "Fill channel" checkbox
		Node fillPicker = colorsTab.getContent().lookup("#fillColorPicker");
		Node fillCheck = parametersTab.getContent().lookup("#fillChannelCheckBox");
		// Both nodes are created only for standard deviation channels. For every other tool at
		// least one lookup returns null, and no binding is made.
		if (fillPicker != null && fillCheck instanceof CheckBox) {
			// The binding keeps the picker disabled whenever the box is unchecked. createColorsTab
			// calls setDisable before this point; calling setDisable on the picker after this
			// would throw, because a bound property cannot be set.
			fillPicker.disableProperty().bind(((CheckBox) fillCheck).selectedProperty().not());
		}

		dialog.getDialogPane().setContent(tabPane);

		// Buttons
		ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
		// ButtonData.LEFT places Delete apart from OK and Cancel, on the left side of the button
		// bar.
		dialog.getDialogPane().getButtonTypes().addAll(
			deleteButtonType,
			ButtonType.OK,
			ButtonType.CANCEL
		);

		// Style delete button as red
		Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
		// lookupButton returns the Button node the dialog pane created for the custom type. The
		// inline style colors only its text.
		deleteButton.setStyle("-fx-text-fill: red;");

		// Show dialog and handle result
		Optional<ButtonType> result = dialog.showAndWait();
		if (result.isPresent()) {
			// Compared by identity: deleteButtonType is the local instance added above, and OK and
			// CANCEL are the shared constants.
			if (result.get() == deleteButtonType) {
				// Show confirmation dialog
				Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
				confirmAlert.setTitle("Delete " + getToolTypeName(tool));
				// The type name is lowercased into the question, for example "Are you sure you
				// want to delete this horizontal line?".
				confirmAlert.setHeaderText("Are you sure you want to delete this " + getToolTypeName(tool).toLowerCase() + "?");
				Optional<ButtonType> confirmResult = confirmAlert.showAndWait();

				// Only OK in the confirmation deletes. Cancel or closing the alert leaves the tool
				// in place, and the properties dialog does not reopen.
				if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
					controller.deleteDrawingTool(tool);
				}
			} else if (result.get() == ButtonType.OK) {
				// OK applies nothing new, because the listeners already did; it only asks for one
				// more redraw. A Cancel or an empty result does nothing.
				controller.requestRedraw();
			}
		}
	}

	/**
	 * Gets a human-readable name for the drawing tool type.
	 */
	private static String getToolTypeName(AbstractDrawingTool tool) {
		// Checks the line tools first, then the channels, which is a different order from the
		// title chain in show(). An unrecognised tool gets "Drawing Tool". The result feeds the
		// Name field and the delete confirmation text.
		if (tool instanceof VerticalLineTool) {
			return "Vertical Line";
		} else if (tool instanceof HorizontalLineTool) {
			return "Horizontal Line";
		} else if (tool instanceof StandardDeviationChannelTool) {
			return "Standard Deviation Channel";
		} else if (tool instanceof EquidistantChannelTool) {
			return "Equidistant Channel";
		} else if (tool instanceof RegressionChannelTool) {
			return "Regression Channel";
		}
		return "Drawing Tool";
	}

	/**
	 * Creates the Common tab.
	 */
	private static VBox createCommonTab(AbstractDrawingTool tool, ChartAreaController controller) {
		VBox vbox = new VBox(10);
		vbox.setPadding(new Insets(15));

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);

		int row = 0;

		// Name field
		grid.add(new Label("Name:"), 0, row);
		// The name field starts with the type name from getToolTypeName, not with a name read from
		// the tool.
		String toolName = getToolTypeName(tool);
		TextField nameField = new TextField(toolName);
		nameField.setPrefWidth(250);
		grid.add(nameField, 1, row++);

		// Description field
		grid.add(new Label("Description:"), 0, row);
		TextField descriptionField = new TextField();
		descriptionField.setPrefWidth(250);
		descriptionField.setPromptText("Add description...");
		grid.add(descriptionField, 1, row++);

		// Line Width
		grid.add(new Label("Line Width:"), 0, row);
		// Range 0.5 to 5.0 in steps of 0.5. The start value is the tool's stroke width, or 1.5 for
		// tools that are not EditableDrawingTool. Being editable lets typed text be committed as a
		// value.
		Spinner<Double> lineWidthSpinner = new Spinner<>(0.5, 5.0, getLineWidth(tool), 0.5);
		lineWidthSpinner.setPrefWidth(250);
		lineWidthSpinner.setEditable(true);
		// Each value change is written to the tool and redrawn at once. For tools that are not
		// EditableDrawingTool the write is skipped, but the redraw still runs.
		lineWidthSpinner.valueProperty().addListener((obs, old, newVal) -> {
			setLineWidth(tool, newVal);
			controller.requestRedraw();
		});
		grid.add(lineWidthSpinner, 1, row++);

		// Line Style
		grid.add(new Label("Line Style:"), 0, row);
		ComboBox<LineStyle> lineStyleCombo = new ComboBox<>();
		// Lists every LineStyle constant in declaration order; the initial selection comes from
		// the tool, or SOLID.
		lineStyleCombo.getItems().addAll(LineStyle.values());
		lineStyleCombo.setValue(getLineStyle(tool));
		lineStyleCombo.setPrefWidth(250);
		lineStyleCombo.valueProperty().addListener((obs, old, newVal) -> {
			setLineStyle(tool, newVal);
			controller.requestRedraw();
		});
		grid.add(lineStyleCombo, 1, row++);

		// Opacity (0-100%)
		grid.add(new Label("Opacity:"), 0, row);
		// The tool stores opacity as 0.0 to 1.0 while the slider runs from 0 to 100, so the value
		// is scaled by 100 here and divided by 100 in the listener. For example, an opacity of
		// 0.35 starts the slider at 35 and the label at "35%".
		Slider opacitySlider = new Slider(0, 100, getOpacity(tool) * 100);
		opacitySlider.setPrefWidth(200);
		opacitySlider.setShowTickLabels(true);
		opacitySlider.setShowTickMarks(true);
		// A major tick every 25 gives marks at 0, 25, 50, 75 and 100.
		opacitySlider.setMajorTickUnit(25);
		Label opacityLabel = new Label(String.format("%.0f%%", getOpacity(tool) * 100));
		opacityLabel.setPrefWidth(50);
		HBox opacityBox = new HBox(5);
		opacityBox.getChildren().addAll(opacitySlider, opacityLabel);

		opacitySlider.valueProperty().addListener((obs, old, newVal) -> {
			// Slider values are continuous: dragging to 62.4 stores 0.624 on the tool, while %.0f
			// shows the label as "62%".
			setOpacity(tool, newVal.doubleValue() / 100.0);
			opacityLabel.setText(String.format("%.0f%%", newVal.doubleValue()));
			controller.requestRedraw();
		});
		grid.add(opacityBox, 1, row++);

		// Background checkbox
		CheckBox backgroundCheckBox = new CheckBox("Draw object as background");
		backgroundCheckBox.setSelected(false);

		vbox.getChildren().addAll(grid, backgroundCheckBox);

		return vbox;
	}

	/**
	 * Creates the Parameters tab.
	 */
	private static VBox createParametersTab(AbstractDrawingTool tool, ChartAreaController controller) {
		VBox vbox = new VBox(10);
		vbox.setPadding(new Insets(15));

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);

		int row = 0;

		// Handle different tool types
		if (tool instanceof StandardDeviationChannelTool) {
			StandardDeviationChannelTool channelTool = (StandardDeviationChannelTool) tool;

			// Date/Time - Price Point 1
			grid.add(new Label("Point 1:"), 0, row);
			HBox point1Box = new HBox(5);
			// A null date-time shows as an empty field instead of being formatted. Prices show
			// with five decimals, so 1.2345 appears as "1.23450".
			TextField point1DateTime = new TextField(
				channelTool.getStartDateTime() != null ? channelTool.getStartDateTime().format(DATE_TIME_FORMATTER) : ""
			);
			point1DateTime.setPrefWidth(120);
			point1DateTime.setEditable(false);
			TextField point1Price = new TextField(String.format("%.5f", channelTool.getStartPrice()));
			point1Price.setPrefWidth(100);
			point1Price.setEditable(false);
			point1Box.getChildren().addAll(point1DateTime, point1Price);
			grid.add(point1Box, 1, row++);

			// Date/Time - Price Point 2
			grid.add(new Label("Point 2:"), 0, row);
			HBox point2Box = new HBox(5);
			TextField point2DateTime = new TextField(
				channelTool.getEndDateTime() != null ? channelTool.getEndDateTime().format(DATE_TIME_FORMATTER) : ""
			);
			point2DateTime.setPrefWidth(120);
			point2DateTime.setEditable(false);
			TextField point2Price = new TextField(String.format("%.5f", channelTool.getEndPrice()));
			point2Price.setPrefWidth(100);
			point2Price.setEditable(false);
			point2Box.getChildren().addAll(point2DateTime, point2Price);
			grid.add(point2Box, 1, row++);

			// Separator
			Separator separator = new Separator();
			separator.setPrefWidth(300);
			// Spans both grid columns and one row; row then advances so the next control sits
			// below it.
			grid.add(separator, 0, row++, 2, 1);

			// Deviation Multiplier
			grid.add(new Label("Deviation Multiplier:"), 0, row);
			// Range 0.1 to 5.0 in steps of 0.1, seeded from the tool's current multiplier. Each
			// change is applied and redrawn immediately.
			Spinner<Double> multiplierSpinner = new Spinner<>(0.1, 5.0, channelTool.getDeviationMultiplier(), 0.1);
			multiplierSpinner.setPrefWidth(225);
			multiplierSpinner.setEditable(true);
			multiplierSpinner.valueProperty().addListener((obs, old, newVal) -> {
				channelTool.setDeviationMultiplier(newVal);
				controller.requestRedraw();
			});
			grid.add(multiplierSpinner, 1, row++);

			// Show Labels checkbox
			CheckBox showLabelsCheckBox = new CheckBox("Show standard deviation labels");
			showLabelsCheckBox.setSelected(channelTool.isShowLabels());
			showLabelsCheckBox.selectedProperty().addListener((obs, old, newVal) -> {
				channelTool.setShowLabels(newVal);
				controller.requestRedraw();
			});
			grid.add(showLabelsCheckBox, 1, row++);

			// Info label
			Label infoLabel = new Label("• Standard deviation is calculated from the price range");
			infoLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
			grid.add(infoLabel, 0, row++, 2, 1);

		} else if (tool instanceof EquidistantChannelTool) {
			EquidistantChannelTool channelTool = (EquidistantChannelTool) tool;

			// Date/Time - Price Point 1
			grid.add(new Label("Point 1:"), 0, row);
			HBox point1Box = new HBox(5);
			TextField point1DateTime = new TextField(
				channelTool.getStartDateTime() != null ? channelTool.getStartDateTime().format(DATE_TIME_FORMATTER) : ""
			);
			point1DateTime.setPrefWidth(120);
			point1DateTime.setEditable(false);
			TextField point1Price = new TextField(String.format("%.5f", channelTool.getStartPrice()));
			point1Price.setPrefWidth(100);
			point1Price.setEditable(false);
			point1Box.getChildren().addAll(point1DateTime, point1Price);
			grid.add(point1Box, 1, row++);

			// Date/Time - Price Point 2
			grid.add(new Label("Point 2:"), 0, row);
			HBox point2Box = new HBox(5);
			TextField point2DateTime = new TextField(
				channelTool.getEndDateTime() != null ? channelTool.getEndDateTime().format(DATE_TIME_FORMATTER) : ""
			);
			point2DateTime.setPrefWidth(120);
			point2DateTime.setEditable(false);
			TextField point2Price = new TextField(String.format("%.5f", channelTool.getEndPrice()));
			point2Price.setPrefWidth(100);
			point2Price.setEditable(false);
			point2Box.getChildren().addAll(point2DateTime, point2Price);
			grid.add(point2Box, 1, row++);

			// Separator
			Separator separator = new Separator();
			separator.setPrefWidth(300);
			grid.add(separator, 0, row++, 2, 1);

			// Info labels
			Label info1 = new Label("• Equidistant channel with parallel lines");
			info1.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
			grid.add(info1, 0, row++, 2, 1);

			Label info2 = new Label("• Drag the channel borders to adjust width");
			info2.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
			grid.add(info2, 0, row++, 2, 1);

		} else if (tool instanceof RegressionChannelTool) {
			RegressionChannelTool channelTool = (RegressionChannelTool) tool;

			// Date/Time - Price Point 1
			grid.add(new Label("Point 1:"), 0, row);
			HBox point1Box = new HBox(5);
			TextField point1DateTime = new TextField(
				channelTool.getStartDateTime() != null ? channelTool.getStartDateTime().format(DATE_TIME_FORMATTER) : ""
			);
			point1DateTime.setPrefWidth(120);
			point1DateTime.setEditable(false);
			TextField point1Price = new TextField(String.format("%.5f", channelTool.getStartPrice()));
			point1Price.setPrefWidth(100);
			point1Price.setEditable(false);
			point1Box.getChildren().addAll(point1DateTime, point1Price);
			grid.add(point1Box, 1, row++);

			// Date/Time - Price Point 2
			grid.add(new Label("Point 2:"), 0, row);
			HBox point2Box = new HBox(5);
			TextField point2DateTime = new TextField(
				channelTool.getEndDateTime() != null ? channelTool.getEndDateTime().format(DATE_TIME_FORMATTER) : ""
			);
			point2DateTime.setPrefWidth(120);
			point2DateTime.setEditable(false);
			TextField point2Price = new TextField(String.format("%.5f", channelTool.getEndPrice()));
			point2Price.setPrefWidth(100);
			point2Price.setEditable(false);
			point2Box.getChildren().addAll(point2DateTime, point2Price);
			grid.add(point2Box, 1, row++);

			// Separator
			Separator separator = new Separator();
			separator.setPrefWidth(300);
			grid.add(separator, 0, row++, 2, 1);

			// Channel Offset
			grid.add(new Label("Channel Offset:"), 0, row);
			// Shows the regression channel's offset with five decimals. The field is read-only, so
			// nothing in this dialog changes the offset.
			TextField offsetField = new TextField(String.format("%.5f", channelTool.getChannelOffsetPrice()));
			offsetField.setPrefWidth(225);
			offsetField.setEditable(false);
			grid.add(offsetField, 1, row++);

			// Info label
			Label infoLabel = new Label("• Based on linear regression of price data");
			infoLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
			grid.add(infoLabel, 0, row++, 2, 1);

		} else if (tool instanceof VerticalLineTool) {
			VerticalLineTool vLine = (VerticalLineTool) tool;

			// Date/Time
			grid.add(new Label("Date/Time:"), 0, row);
			TextField dateTimeField = new TextField();
			// Unlike the channel branches, the text is set only when a date-time exists, so a null
			// leaves the field empty.
			if (vLine.getDateTime() != null) {
				dateTimeField.setText(vLine.getDateTime().format(DATE_TIME_FORMATTER));
			}
			dateTimeField.setPrefWidth(225);
			dateTimeField.setEditable(false);
			grid.add(dateTimeField, 1, row++);

			// Label
			grid.add(new Label("Label:"), 0, row);
			TextField labelField = new TextField(vLine.getLabel());
			labelField.setPrefWidth(225);
			// Listens to the text itself, not to a commit, so every keystroke sets the label and
			// triggers a redraw.
			labelField.textProperty().addListener((obs, old, newVal) -> {
				vLine.setLabel(newVal);
				controller.requestRedraw();
			});
			grid.add(labelField, 1, row++);

			// Show Label checkbox
			CheckBox showLabelCheckBox = new CheckBox("Show label");
			showLabelCheckBox.setSelected(vLine.isShowLabel());
			showLabelCheckBox.selectedProperty().addListener((obs, old, newVal) -> {
				vLine.setShowLabel(newVal);
				controller.requestRedraw();
			});
			grid.add(showLabelCheckBox, 1, row++);

		} else if (tool instanceof HorizontalLineTool) {
			HorizontalLineTool hLine = (HorizontalLineTool) tool;

			// Price
			grid.add(new Label("Price:"), 0, row);
			// The lower bound of 0.0 keeps negative prices out. The step of 0.00001 matches the
			// five decimals the converter shows.
			Spinner<Double> priceSpinner = new Spinner<>(0.0, Double.MAX_VALUE, hLine.getPrice(), 0.00001);
			priceSpinner.setPrefWidth(225);
			priceSpinner.setEditable(true);
			priceSpinner.getValueFactory().setConverter(new StringConverter<Double>() {
				@Override
				public String toString(Double value) {
					// Formats with five decimals, for example 1.1 as "1.10000", so each arrow step
					// of 0.00001 is visible in the text.
					return String.format("%.5f", value);
				}

				@Override
				public Double fromString(String string) {
					// Unparseable text such as "abc" falls back to the line's current price, so
					// the field reverts instead of failing. Reading hLine here picks up the latest
					// value written by the listener below.
					try {
						return Double.parseDouble(string);
					} catch (NumberFormatException e) {
						return hLine.getPrice();
					}
				}
			});
			priceSpinner.valueProperty().addListener((obs, old, newVal) -> {
				hLine.setPrice(newVal);
				controller.requestRedraw();
			});
			grid.add(priceSpinner, 1, row++);

			// Show Label checkbox
			CheckBox showLabelCheckBox = new CheckBox("Show price label");
			showLabelCheckBox.setSelected(hLine.isShowLabel());
			showLabelCheckBox.selectedProperty().addListener((obs, old, newVal) -> {
				hLine.setShowLabel(newVal);
				controller.requestRedraw();
			});
			grid.add(showLabelCheckBox, 1, row++);
		}

		// Fill Channel checkbox (only for channels with fill)
		if (tool instanceof StandardDeviationChannelTool) {
			CheckBox fillCheckBox = new CheckBox("Fill channel");
			// show() looks up this id to bind the fill picker. Renaming it here alone leaves the
			// picker unbound, with no error.
			fillCheckBox.setId("fillChannelCheckBox");
			// Seeded from the tool so the checkbox and the picker's initial disabled state agree
			// before the binding takes over.
			fillCheckBox.setSelected(isFillEnabled(tool));
			fillCheckBox.selectedProperty().addListener((obs, old, newVal) -> {
				setFillEnabled(tool, newVal);
				controller.requestRedraw();
			});
			grid.add(fillCheckBox, 1, row++);
		}

		vbox.getChildren().add(grid);

		return vbox;
	}

	/**
	 * Creates the Colors tab.
	 */
	private static VBox createColorsTab(AbstractDrawingTool tool, ChartAreaController controller) {
		VBox vbox = new VBox(15);
		vbox.setPadding(new Insets(15));

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);

		int row = 0;

		// Main Lines section
		Label mainLinesLabel = new Label("Main Lines");
		mainLinesLabel.setStyle("-fx-font-weight: bold;");
		grid.add(mainLinesLabel, 0, row++, 2, 1);

		// Line Color
		grid.add(new Label("Line Color:"), 0, row);
		// Seeded from the tool's color, or DARKBLUE for tools that are not EditableDrawingTool.
		// Each pick is applied live.
		ColorPicker lineColorPicker = new ColorPicker(getLineColor(tool));
		lineColorPicker.setPrefWidth(250);
		lineColorPicker.valueProperty().addListener((obs, old, newVal) -> {
			setLineColor(tool, newVal);
			controller.requestRedraw();
		});
		grid.add(lineColorPicker, 1, row++);

		Separator sep1 = new Separator();
		sep1.setPrefWidth(300);
		grid.add(sep1, 0, row++, 2, 1);

		// Declared outside the if so the reset button's lambda can capture it. It is null for
		// every other tool, and the lambda only touches it under the same instanceof check.
		ColorPicker fillColorPicker = tool instanceof StandardDeviationChannelTool ? new ColorPicker(getFillColor(tool)) : null;

		// Fill section (only for channels)
		if (tool instanceof StandardDeviationChannelTool) {
			Label fillLabel = new Label("Fill");
			fillLabel.setStyle("-fx-font-weight: bold;");
			grid.add(fillLabel, 0, row++, 2, 1);

			grid.add(new Label("Fill Color:"), 0, row);
			// Must match the id looked up in show() for the fill binding.
			fillColorPicker.setId("fillColorPicker");
			fillColorPicker.setPrefWidth(250);
			// Enabled state starts from the tool; show() then ties it to the "Fill channel"
			// checkbox on the Parameters tab.
			fillColorPicker.setDisable(!isFillEnabled(tool));
			fillColorPicker.valueProperty().addListener((obs, old, newVal) -> {
				setFillColor(tool, newVal);
				controller.requestRedraw();
			});
			grid.add(fillColorPicker, 1, row++);
		}

		// Labels section (only for StandardDeviationChannelTool)
		if (tool instanceof StandardDeviationChannelTool) {
			StandardDeviationChannelTool channelTool = (StandardDeviationChannelTool) tool;
			Separator sep2 = new Separator();
			sep2.setPrefWidth(300);
			grid.add(sep2, 0, row++, 2, 1);

			Label labelsLabel = new Label("Labels");
			labelsLabel.setStyle("-fx-font-weight: bold;");
			grid.add(labelsLabel, 0, row++, 2, 1);

			grid.add(new Label("Label Color:"), 0, row);
			ColorPicker labelColorPicker = new ColorPicker(channelTool.getColor());
			labelColorPicker.setPrefWidth(250);
			labelColorPicker.valueProperty().addListener((obs, old, newVal) -> {
				// Labels will use the same color for now
				controller.requestRedraw();
			});
			grid.add(labelColorPicker, 1, row++);
		}

		// Badge section (only for Vertical Line and Horizontal Line)
		if (tool instanceof VerticalLineTool || tool instanceof HorizontalLineTool) {
			Separator sepBadge = new Separator();
			sepBadge.setPrefWidth(300);
			grid.add(sepBadge, 0, row++, 2, 1);

			Label badgeLabel = new Label("Badge");
			badgeLabel.setStyle("-fx-font-weight: bold;");
			grid.add(badgeLabel, 0, row++, 2, 1);

			if (tool instanceof VerticalLineTool) {
				VerticalLineTool vLine = (VerticalLineTool) tool;

				grid.add(new Label("Use Line Color:"), 0, row);
				CheckBox useLineColorCheckBox = new CheckBox();
				useLineColorCheckBox.setSelected(true);
				grid.add(useLineColorCheckBox, 1, row++);

				grid.add(new Label("Text Always White:"), 0, row);
				CheckBox whiteTextCheckBox = new CheckBox();
				whiteTextCheckBox.setSelected(true);
				whiteTextCheckBox.setDisable(true); // Always on, cannot be changed
				grid.add(whiteTextCheckBox, 1, row++);

			} else if (tool instanceof HorizontalLineTool) {
				HorizontalLineTool hLine = (HorizontalLineTool) tool;

				grid.add(new Label("Use Line Color:"), 0, row);
				CheckBox useLineColorCheckBox = new CheckBox();
				useLineColorCheckBox.setSelected(true);
				grid.add(useLineColorCheckBox, 1, row++);

				grid.add(new Label("Text Always White:"), 0, row);
				CheckBox whiteTextCheckBox = new CheckBox();
				whiteTextCheckBox.setSelected(true);
				whiteTextCheckBox.setDisable(true); // Always on, cannot be changed
				grid.add(whiteTextCheckBox, 1, row++);
			}
		}

		// Reset to default colors button
		Button resetButton = new Button("Reset to Default Colors");
		resetButton.setPrefWidth(250);
		// After resetting, the line picker and, for standard deviation channels, the fill picker
		// are refreshed.
		resetButton.setOnAction(e -> {
			resetColors(tool);
			// resetColors must run first so getLineColor returns the new default. Setting the
			// picker fires its own listener, which writes the same color back to the tool and
			// requests a redraw.
			lineColorPicker.setValue(getLineColor(tool));
			if (tool instanceof StandardDeviationChannelTool) {
				fillColorPicker.setValue(getFillColor(tool));
			}
			controller.requestRedraw();
		});

		vbox.getChildren().addAll(grid, resetButton);

		return vbox;
	}

	// Helper methods to get/set properties (polymorphic approach)

	private static double getLineWidth(AbstractDrawingTool tool) {
		// Tools that are not EditableDrawingTool report a fixed 1.5 width. This lets the spinner
		// open for any tool, even though edits then have no effect.
		return tool instanceof EditableDrawingTool ? ((EditableDrawingTool) tool).getStrokeWidth() : 1.5;
	}

	private static void setLineWidth(AbstractDrawingTool tool, double width) {
		// Writes are skipped for tools without EditableDrawingTool, which is why the dialog's
		// listeners can call these setters for any tool type.
		if (tool instanceof EditableDrawingTool) {
			((EditableDrawingTool) tool).setStrokeWidth(width);
		}
	}

	private static LineStyle getLineStyle(AbstractDrawingTool tool) {
		// SOLID is the fallback, so the combo box always has a selection.
		return tool instanceof EditableDrawingTool ? ((EditableDrawingTool) tool).getLineStyle() : LineStyle.SOLID;
	}

	private static void setLineStyle(AbstractDrawingTool tool, LineStyle style) {
		if (tool instanceof EditableDrawingTool) {
			((EditableDrawingTool) tool).setLineStyle(style);
		}
	}

	private static double getOpacity(AbstractDrawingTool tool) {
		// The fallback 1.0 means fully opaque, which starts the slider at 100.
		return tool instanceof EditableDrawingTool ? ((EditableDrawingTool) tool).getOpacity() : 1.0;
	}

	private static void setOpacity(AbstractDrawingTool tool, double opacity) {
		if (tool instanceof EditableDrawingTool) {
			((EditableDrawingTool) tool).setOpacity(opacity);
		}
	}

	private static Color getLineColor(AbstractDrawingTool tool) {
		// DARKBLUE is also the value resetColors gives equidistant and regression channels.
		return tool instanceof EditableDrawingTool ? ((EditableDrawingTool) tool).getColor() : Color.DARKBLUE;
	}

	private static void setLineColor(AbstractDrawingTool tool, Color color) {
		if (tool instanceof EditableDrawingTool) {
			((EditableDrawingTool) tool).setColor(color);
		}
	}

	private static boolean isFillEnabled(AbstractDrawingTool tool) {
		// Only standard deviation channels keep fill state; every other tool reports false, which
		// also starts their fill controls disabled.
		if (tool instanceof StandardDeviationChannelTool) {
			return ((StandardDeviationChannelTool) tool).isFillChannel();
		}
		return false;
	}

	private static void setFillEnabled(AbstractDrawingTool tool, boolean enabled) {
		if (tool instanceof StandardDeviationChannelTool) {
			((StandardDeviationChannelTool) tool).setFillChannel(enabled);
		}
	}

	private static Color getFillColor(AbstractDrawingTool tool) {
		if (tool instanceof StandardDeviationChannelTool) {
			return ((StandardDeviationChannelTool) tool).getFillColor();
		}
		// Fallback for tools without fill: RGB (0, 120, 215) at alpha 0.1.
		return Color.rgb(0, 120, 215, 0.1);
	}

	private static void setFillColor(AbstractDrawingTool tool, Color color) {
		if (tool instanceof StandardDeviationChannelTool) {
			((StandardDeviationChannelTool) tool).setFillColor(color);
		}
	}

	/**
	 * Each known tool type gets its own default line color; a tool of none of these types is left
	 * unchanged. For standard deviation channels, the fill reuses the line's RGB (0, 150, 0) at
	 * alpha 0.1.
	 */
	private static void resetColors(AbstractDrawingTool tool) {
		if (tool instanceof StandardDeviationChannelTool) {
			StandardDeviationChannelTool channelTool = (StandardDeviationChannelTool) tool;
			channelTool.setColor(Color.rgb(0, 150, 0));
			channelTool.setFillColor(Color.rgb(0, 150, 0, 0.1));
		} else if (tool instanceof EquidistantChannelTool) {
			EquidistantChannelTool eqTool = (EquidistantChannelTool) tool;
			// Reset to default blue color
			if (eqTool instanceof EditableDrawingTool) {
				eqTool.setColor(Color.DARKBLUE);
			}
		} else if (tool instanceof RegressionChannelTool) {
			RegressionChannelTool rcTool = (RegressionChannelTool) tool;
			if (rcTool instanceof EditableDrawingTool) {
				rcTool.setColor(Color.DARKBLUE);
			}
		} else if (tool instanceof VerticalLineTool) {
			// The line tools reset to RGB (70, 130, 180) for vertical and (178, 34, 34) for
			// horizontal.
			VerticalLineTool vLine = (VerticalLineTool) tool;
			vLine.setColor(Color.rgb(70, 130, 180));
		} else if (tool instanceof HorizontalLineTool) {
			HorizontalLineTool hLine = (HorizontalLineTool) tool;
			hLine.setColor(Color.rgb(178, 34, 34));
		}
	}
}
