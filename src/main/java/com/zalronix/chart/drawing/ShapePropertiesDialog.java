/*
 * Builds and shows a modal JavaFX properties dialog for a triangle, rectangle, ellipse or circle
 * drawing tool, picking the layout by the tool's runtime type. Each dialog has three fixed tabs:
 * Common, Colors and Parameters. Common and Colors controls write each change straight into the
 * tool and ask the ChartAreaController to redraw. Parameters shows read-only anchor points, plus
 * pixel sizes worked out through the controller's chart-coordinate conversions. handleDialogResult
 * then blocks until the dialog closes and either deletes the tool after a second confirmation or
 * requests a final redraw.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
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
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Dialog for editing shape properties
 * Properties dialog with 3 tabs: Common, Colors, Parameters
 */
public class ShapePropertiesDialog {

    /**
     * Shared by every Parameters tab to show anchor times as year.month.day followed by 24-hour
     * hours and minutes; seconds and smaller units are dropped from the display.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = 
        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Show properties dialog for any shape
     */
    public static void showFor(AbstractDrawingTool tool, ChartAreaController controller) {
        // The first matching instanceof branch decides which dialog opens. A tool that matches
        // none of the four types falls through silently, so no dialog is shown and nothing
        // changes.
        if (tool instanceof TriangleTool) {
            showForTriangle((TriangleTool) tool, controller);
        } else if (tool instanceof RectangleTool) {
            showForRectangle((RectangleTool) tool, controller);
        } else if (tool instanceof EllipseTool) {
            showForEllipse((EllipseTool) tool, controller);
        } else if (tool instanceof CircleTool) {
            showForCircle((CircleTool) tool, controller);
        }
    }

    /**
     * Show properties dialog for Triangle
     */
    private static void showForTriangle(TriangleTool tool, ChartAreaController controller) {
        // The four showFor methods differ only in title and tab builders. The tabs must be fully
        // built and added before handleDialogResult runs, because that call puts the TabPane into
        // the dialog and blocks in showAndWait.
        Dialog<ButtonType> dialog = createBaseDialog("Triangle Properties");
        TabPane tabPane = createTabPane();

        // Tab 1: Common
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createTriangleCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Tab 2: Colors
        Tab colorsTab = new Tab("Colors");
        colorsTab.setContent(createShapeColorsTab(tool, controller, true));
        tabPane.getTabs().add(colorsTab);

        // Tab 3: Parameters
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createTriangleParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        // By this point the tab controls are already bound to the tool through listeners. Edits
        // take effect while the dialog is open, not when OK is pressed. The dialog keeps no copy
        // of earlier values, so neither Cancel nor closing the window undoes them.
        handleDialogResult(dialog, tabPane, tool, controller);
    }

    /**
     * Show properties dialog for Rectangle
     */
    private static void showForRectangle(RectangleTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = createBaseDialog("Rectangle Properties");
        TabPane tabPane = createTabPane();

        // Tab 1: Common
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createRectangleCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Tab 2: Colors
        Tab colorsTab = new Tab("Colors");
        colorsTab.setContent(createShapeColorsTab(tool, controller, true));
        tabPane.getTabs().add(colorsTab);

        // Tab 3: Parameters
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createRectangleParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        handleDialogResult(dialog, tabPane, tool, controller);
    }

    /**
     * Show properties dialog for Ellipse
     */
    private static void showForEllipse(EllipseTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = createBaseDialog("Ellipse Properties");
        TabPane tabPane = createTabPane();

        // Tab 1: Common
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createEllipseCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Tab 2: Colors
        Tab colorsTab = new Tab("Colors");
        colorsTab.setContent(createShapeColorsTab(tool, controller, true));
        tabPane.getTabs().add(colorsTab);

        // Tab 3: Parameters
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createEllipseParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        handleDialogResult(dialog, tabPane, tool, controller);
    }

    /**
     * Show properties dialog for Circle
     */
    private static void showForCircle(CircleTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = createBaseDialog("Circle Properties");
        TabPane tabPane = createTabPane();

        // Tab 1: Common
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createCircleCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Tab 2: Colors
        Tab colorsTab = new Tab("Colors");
        // Circle uses its own colours tab. It reads and writes stroke and fill through
        // getStrokeColor and getFillColor instead of the per-type getters used in
        // createShapeColorsTab.
        colorsTab.setContent(createCircleColorsTab(tool, controller));
        tabPane.getTabs().add(colorsTab);

        // Tab 3: Parameters
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createCircleParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        handleDialogResult(dialog, tabPane, tool, controller);
    }

    /**
     * Create base dialog with common settings
     */
    private static Dialog<ButtonType> createBaseDialog(String title) {
        // Only the title varies between shapes. The dialog cannot be resized, so its size follows
        // the preferred size of the TabPane placed in it.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setResizable(false);
        return dialog;
    }

    /**
     * Create configured TabPane
     */
    private static TabPane createTabPane() {
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so all three tabs added by the showFor methods stay available for
        // the life of the dialog.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(400);
        tabPane.setPrefHeight(350);
        return tabPane;
    }

    /**
     * Handle dialog result (OK/Cancel/Delete)
     */
    private static void handleDialogResult(Dialog<ButtonType> dialog, TabPane tabPane, 
                                          AbstractDrawingTool tool, ChartAreaController controller) {
        // The content is set here, after the caller has added every tab, so the dialog opens with
        // its complete tab set.
        dialog.getDialogPane().setContent(tabPane);

        // ButtonData.LEFT lets the button bar lay Delete out apart from OK and Cancel. The same
        // ButtonType instance is compared by identity against the result below, so it must not be
        // recreated between these uses.
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);

        // Style Delete button
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        // lookupButton only finds the button after its type has been added to the pane's button
        // types on the line above. If that order were reversed, the lookup would return null and
        // this call would throw.
        deleteButton.setStyle("-fx-text-fill: red;");

        // Handle result
        Optional<ButtonType> result = dialog.showAndWait();
        // showAndWait blocks the caller until the dialog closes. An empty result skips both
        // branches, so the tool is left as the listeners last set it.
        if (result.isPresent()) {
            // Delete does not remove the shape at once; it opens a second confirmation alert
            // first.
            if (result.get() == deleteButtonType) {
                // Show deletion confirmation
                Alert deleteConfirm = new Alert(Alert.AlertType.CONFIRMATION);
                deleteConfirm.setTitle("Delete Shape");
                deleteConfirm.setHeaderText("Are you sure you want to delete this shape?");
                Optional<ButtonType> deleteResult = deleteConfirm.showAndWait();
                // Only OK in the confirmation alert deletes. Cancel, or closing the alert, returns
                // without changes and the main dialog is not reopened.
                if (deleteResult.isPresent() && deleteResult.get() == ButtonType.OK) {
                    controller.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // Every change was already pushed to the tool by listeners, so OK only asks the
                // controller for one more redraw.
                controller.requestRedraw();
            }
        }
    }

    // ========== TRIANGLE TABS ==========

    private static VBox createTriangleCommonTab(TriangleTool tool, ChartAreaController controller) {
        // Builds the triangle's Common tab as a two-column grid of labels and inputs. The fill
        // checkbox sits below the grid. Stroke width, line style and fill are read from the tool
        // to set the initial values. Each one writes back through a listener followed by
        // requestRedraw.
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Triangle");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);

        // Width spinner
        grid.add(new Label("Width:"), 0, row);
        // The spinner runs from 0.5 to 5.0 in steps of 0.5, starting at the tool's current stroke
        // width. For example, one step up from 1.5 gives 2.0, which the listener then passes to
        // setStrokeWidth.
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        // A value listener fires only on change. The initial value set in the constructor
        // therefore does not call setStrokeWidth or trigger a redraw while the tab is being built.
        widthSpinner.valueProperty().addListener((obs, o, n) -> {
            tool.setStrokeWidth(n);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Style combo
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        // The current style is set before the listener is attached, so filling in the combo does
        // not write back to the tool or redraw.
        styleCombo.setValue(tool.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, o, n) -> {
            tool.setLineStyle(n);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // CheckBoxes
        CheckBox fillCheck = new CheckBox("Fill shape");
        // As with the combo, the initial selection comes before the listener, so only user toggles
        // reach setFilled.
        fillCheck.setSelected(tool.isFilled());
        fillCheck.selectedProperty().addListener((obs, o, n) -> {
            tool.setFilled(n);
            controller.requestRedraw();
        });

        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        content.getChildren().addAll(grid, fillCheck, backgroundCheck);
        return content;
    }

    /**
     * Shows the triangle's three anchor points as read-only date and price fields, followed by a
     * separator and an info line. The tab only reads from the tool and never writes to it.
     */
    private static VBox createTriangleParametersTab(TriangleTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Point 1
        grid.add(new Label("Point 1:"), 0, row);
        HBox p1Box = new HBox(5);
        // A null anchor time gives an empty field instead of a NullPointerException from format.
        TextField p1DateField = new TextField(tool.getP1DateTime() != null ? 
            tool.getP1DateTime().format(DATE_TIME_FORMATTER) : "");
        p1DateField.setPrefWidth(120);
        p1DateField.setEditable(false);
        // Prices are shown with five decimals, so 1.2345 displays as 1.23450. String.format uses
        // the default locale, so the decimal separator follows the system settings.
        TextField p1PriceField = new TextField(String.format("%.5f", tool.getP1Price()));
        p1PriceField.setPrefWidth(100);
        p1PriceField.setEditable(false);
        p1Box.getChildren().addAll(p1DateField, p1PriceField);
        grid.add(p1Box, 1, row++);

        // Point 2
        grid.add(new Label("Point 2:"), 0, row);
        HBox p2Box = new HBox(5);
        TextField p2DateField = new TextField(tool.getP2DateTime() != null ? 
            tool.getP2DateTime().format(DATE_TIME_FORMATTER) : "");
        p2DateField.setPrefWidth(120);
        p2DateField.setEditable(false);
        TextField p2PriceField = new TextField(String.format("%.5f", tool.getP2Price()));
        p2PriceField.setPrefWidth(100);
        p2PriceField.setEditable(false);
        p2Box.getChildren().addAll(p2DateField, p2PriceField);
        grid.add(p2Box, 1, row++);

        // Point 3
        grid.add(new Label("Point 3:"), 0, row);
        HBox p3Box = new HBox(5);
        TextField p3DateField = new TextField(tool.getP3DateTime() != null ? 
            tool.getP3DateTime().format(DATE_TIME_FORMATTER) : "");
        p3DateField.setPrefWidth(120);
        p3DateField.setEditable(false);
        TextField p3PriceField = new TextField(String.format("%.5f", tool.getP3Price()));
        p3PriceField.setPrefWidth(100);
        p3PriceField.setEditable(false);
        p3Box.getChildren().addAll(p3DateField, p3PriceField);
        grid.add(p3Box, 1, row++);

        // Separator
        Separator separator = new Separator();
        separator.setPrefWidth(250);
        // The separator spans both grid columns (column span 2, row span 1). The row counter moves
        // on so the info label goes below it.
        grid.add(separator, 0, row++, 2, 1);

        // Info
        Label infoLabel = new Label("• Triangle defined by three points");
        infoLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        grid.add(infoLabel, 0, row++, 2, 1);

        content.getChildren().add(grid);
        return content;
    }

    // ========== RECTANGLE TABS ==========

    private static VBox createRectangleCommonTab(RectangleTool tool, ChartAreaController controller) {
        // Same layout and live bindings as the triangle Common tab, applied to a RectangleTool.
        // Only the default name text differs.
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Rectangle");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);

        // Width spinner
        grid.add(new Label("Width:"), 0, row);
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        widthSpinner.valueProperty().addListener((obs, o, n) -> {
            tool.setStrokeWidth(n);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Style combo
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        styleCombo.setValue(tool.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, o, n) -> {
            tool.setLineStyle(n);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // CheckBoxes
        CheckBox fillCheck = new CheckBox("Fill shape");
        fillCheck.setSelected(tool.isFilled());
        fillCheck.selectedProperty().addListener((obs, o, n) -> {
            tool.setFilled(n);
            controller.requestRedraw();
        });

        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        content.getChildren().addAll(grid, fillCheck, backgroundCheck);
        return content;
    }

    /**
     * Shows the rectangle's start and end anchors as read-only fields. When both anchor times
     * exist, it adds the on-screen width and height computed through the controller's current
     * scale. The values are computed once when the tab is built and do not follow later zooming or
     * scrolling.
     */
    private static VBox createRectangleParametersTab(RectangleTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Top-Left
        grid.add(new Label("Top-Left:"), 0, row);
        HBox topLeftBox = new HBox(5);
        // The start anchor is labelled Top-Left and the end anchor Bottom-Right. The values shown
        // are the tool's start and end fields as stored.
        TextField tlDateField = new TextField(tool.getStartDateTime() != null ? 
            tool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
        tlDateField.setPrefWidth(120);
        tlDateField.setEditable(false);
        TextField tlPriceField = new TextField(String.format("%.5f", tool.getStartPrice()));
        tlPriceField.setPrefWidth(100);
        tlPriceField.setEditable(false);
        topLeftBox.getChildren().addAll(tlDateField, tlPriceField);
        grid.add(topLeftBox, 1, row++);

        // Bottom-Right
        grid.add(new Label("Bottom-Right:"), 0, row);
        HBox bottomRightBox = new HBox(5);
        TextField brDateField = new TextField(tool.getEndDateTime() != null ? 
            tool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
        brDateField.setPrefWidth(120);
        brDateField.setEditable(false);
        TextField brPriceField = new TextField(String.format("%.5f", tool.getEndPrice()));
        brPriceField.setPrefWidth(100);
        brPriceField.setEditable(false);
        bottomRightBox.getChildren().addAll(brDateField, brPriceField);
        grid.add(bottomRightBox, 1, row++);

        // Separator
        Separator separator = new Separator();
        separator.setPrefWidth(250);
        grid.add(separator, 0, row++, 2, 1);

        // Calculate width and height in pixels
        if (tool.getStartDateTime() != null && tool.getEndDateTime() != null) {
            // Width is the absolute difference between the two X positions, so anchor order does
            // not matter. For example, X values of 300 and 120 give 180.0 px.
            double widthPx = Math.abs(
                controller.getXForDateTime(tool.getEndDateTime()) - 
                controller.getXForDateTime(tool.getStartDateTime()));
            // Height uses the same absolute difference on Y positions from the two prices. For
            // example, Y values of 80 and 230 give 150.0 px.
            double heightPx = Math.abs(
                controller.getYForPrice(tool.getEndPrice()) - 
                controller.getYForPrice(tool.getStartPrice()));

            // These rows are added only inside the null check, so a rectangle missing either
            // anchor time shows just the two anchor rows and the separator.
            grid.add(new Label("Width:"), 0, row);
            TextField widthField = new TextField(String.format("%.1f px", widthPx));
            widthField.setPrefWidth(225);
            widthField.setEditable(false);
            widthField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(widthField, 1, row++);

            grid.add(new Label("Height:"), 0, row);
            TextField heightField = new TextField(String.format("%.1f px", heightPx));
            heightField.setPrefWidth(225);
            heightField.setEditable(false);
            heightField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(heightField, 1, row++);
        }

        content.getChildren().add(grid);
        return content;
    }

    // ========== ELLIPSE TABS ==========

    private static VBox createEllipseCommonTab(EllipseTool tool, ChartAreaController controller) {
        // Same layout and live bindings as the triangle Common tab, applied to an EllipseTool.
        // Only the default name text differs.
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Ellipse");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);

        // Width spinner
        grid.add(new Label("Width:"), 0, row);
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        widthSpinner.valueProperty().addListener((obs, o, n) -> {
            tool.setStrokeWidth(n);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Style combo
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        styleCombo.setValue(tool.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, o, n) -> {
            tool.setLineStyle(n);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // CheckBoxes
        CheckBox fillCheck = new CheckBox("Fill shape");
        fillCheck.setSelected(tool.isFilled());
        fillCheck.selectedProperty().addListener((obs, o, n) -> {
            tool.setFilled(n);
            controller.requestRedraw();
        });

        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        content.getChildren().addAll(grid, fillCheck, backgroundCheck);
        return content;
    }

    /**
     * Shows the ellipse's start and end anchors. When both anchor times are set, it adds the
     * bounding box's pixel width and height and its center, all converted through the controller
     * when the tab is built.
     */
    private static VBox createEllipseParametersTab(EllipseTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Top-Left
        grid.add(new Label("Top-Left:"), 0, row);
        HBox topLeftBox = new HBox(5);
        TextField tlDateField = new TextField(tool.getStartDateTime() != null ? 
            tool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
        tlDateField.setPrefWidth(120);
        tlDateField.setEditable(false);
        TextField tlPriceField = new TextField(String.format("%.5f", tool.getStartPrice()));
        tlPriceField.setPrefWidth(100);
        tlPriceField.setEditable(false);
        topLeftBox.getChildren().addAll(tlDateField, tlPriceField);
        grid.add(topLeftBox, 1, row++);

        // Bottom-Right
        grid.add(new Label("Bottom-Right:"), 0, row);
        HBox bottomRightBox = new HBox(5);
        TextField brDateField = new TextField(tool.getEndDateTime() != null ? 
            tool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
        brDateField.setPrefWidth(120);
        brDateField.setEditable(false);
        TextField brPriceField = new TextField(String.format("%.5f", tool.getEndPrice()));
        brPriceField.setPrefWidth(100);
        brPriceField.setEditable(false);
        bottomRightBox.getChildren().addAll(brDateField, brPriceField);
        grid.add(bottomRightBox, 1, row++);

        // Separator
        Separator separator = new Separator();
        separator.setPrefWidth(250);
        grid.add(separator, 0, row++, 2, 1);

        // Calculate dimensions
        if (tool.getStartDateTime() != null && tool.getEndDateTime() != null) {
            // Width and height are taken from the same absolute X and Y differences as the
            // rectangle tab.
            double widthPx = Math.abs(
                controller.getXForDateTime(tool.getEndDateTime()) - 
                controller.getXForDateTime(tool.getStartDateTime()));
            double heightPx = Math.abs(
                controller.getYForPrice(tool.getEndPrice()) - 
                controller.getYForPrice(tool.getStartPrice()));

            grid.add(new Label("Width:"), 0, row);
            TextField widthField = new TextField(String.format("%.1f px", widthPx));
            widthField.setPrefWidth(225);
            widthField.setEditable(false);
            widthField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(widthField, 1, row++);

            grid.add(new Label("Height:"), 0, row);
            TextField heightField = new TextField(String.format("%.1f px", heightPx));
            heightField.setPrefWidth(225);
            heightField.setEditable(false);
            heightField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(heightField, 1, row++);

            // Center point
            double centerX = (controller.getXForDateTime(tool.getStartDateTime()) + 
                            controller.getXForDateTime(tool.getEndDateTime())) / 2;
            double centerY = (controller.getYForPrice(tool.getStartPrice()) + 
                            controller.getYForPrice(tool.getEndPrice())) / 2;

            // The center is the midpoint of the two converted positions on each axis. For example,
            // X values of 120 and 300 with Y values of 80 and 230 give (210.0, 155.0). The order
            // of the anchors does not change the result.
            grid.add(new Label("Center:"), 0, row);
            TextField centerField = new TextField(String.format("(%.1f, %.1f)", centerX, centerY));
            centerField.setPrefWidth(225);
            centerField.setEditable(false);
            centerField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(centerField, 1, row++);
        }

        content.getChildren().add(grid);
        return content;
    }

    // ========== CIRCLE TABS ==========

    private static VBox createCircleCommonTab(CircleTool tool, ChartAreaController controller) {
        // Same Common layout as the other shapes, except that the fill checkbox is replaced by
        // perfect-circle and show-radius checkboxes. Those two are bound live to the tool, like
        // the width and style controls.
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Circle");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);

        // Width spinner
        grid.add(new Label("Width:"), 0, row);
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        widthSpinner.valueProperty().addListener((obs, o, n) -> {
            tool.setStrokeWidth(n);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Style combo
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        styleCombo.setValue(tool.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, o, n) -> {
            tool.setLineStyle(n);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // CheckBoxes
        CheckBox perfectCircleCheck = new CheckBox("Perfect circle");
        // The initial state is taken from the tool before the listener is attached. Only user
        // toggles call setPerfectCircle and redraw.
        perfectCircleCheck.setSelected(tool.isPerfectCircle());
        perfectCircleCheck.selectedProperty().addListener((obs, o, n) -> {
            tool.setPerfectCircle(n);
            controller.requestRedraw();
        });

        // Bound the same way as the perfect-circle box, writing through setShowRadius followed by
        // requestRedraw.
        CheckBox showRadiusCheck = new CheckBox("Show radius");
        showRadiusCheck.setSelected(tool.isShowRadius());
        showRadiusCheck.selectedProperty().addListener((obs, o, n) -> {
            tool.setShowRadius(n);
            controller.requestRedraw();
        });

        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        content.getChildren().addAll(grid, perfectCircleCheck, showRadiusCheck, backgroundCheck);
        return content;
    }

    /**
     * Special Colors tab for Circle - only Border and Fill colors
     */
    private static VBox createCircleColorsTab(CircleTool tool, ChartAreaController controller) {
        // Offers border and fill pickers for the circle plus a preview rectangle. The pickers are
        // bound to the tool by one listener each and to the preview by another.
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Border color
        grid.add(new Label("Border Color:"), 0, row);
        // Starts from the tool's stroke colour. Each pick writes it back to the tool and requests
        // a redraw.
        ColorPicker borderPicker = new ColorPicker(tool.getStrokeColor());
        borderPicker.setPrefWidth(250);
        borderPicker.valueProperty().addListener((obs, o, n) -> {
            tool.setStrokeColor(n);
            controller.requestRedraw();
        });
        grid.add(borderPicker, 1, row++);

        // Fill color
        grid.add(new Label("Fill Color:"), 0, row);
        // Starts from the tool's fill colour and writes picks back through setFillColor before
        // redrawing.
        ColorPicker fillPicker = new ColorPicker(tool.getFillColor());
        fillPicker.setPrefWidth(250);
        fillPicker.valueProperty().addListener((obs, o, n) -> {
            tool.setFillColor(n);
            controller.requestRedraw();
        });
        grid.add(fillPicker, 1, row++);

        // Separator
        Separator separator = new Separator();
        separator.setPrefWidth(250);
        grid.add(separator, 0, row++, 2, 1);

        // Preview
        Label previewLabel = new Label("Color Preview:");
        previewLabel.setStyle("-fx-font-weight: bold;");
        grid.add(previewLabel, 0, row++, 2, 1);

        // The preview is a 225 by 50 rectangle. Its stroke width is copied once from the tool when
        // the tab is built, and a later change on the Common tab does not resize it.
        Rectangle colorPreview = new Rectangle(225, 50);
        colorPreview.setStroke(tool.getStrokeColor());
        colorPreview.setStrokeWidth(tool.getStrokeWidth());
        colorPreview.setFill(tool.getFillColor());

        // Update preview when colors change
        borderPicker.valueProperty().addListener((obs, o, n) -> colorPreview.setStroke(n));
        // The preview listeners take the new value straight from the event instead of reading the
        // tool back. They therefore do not depend on the order in which listeners run.
        fillPicker.valueProperty().addListener((obs, o, n) -> colorPreview.setFill(n));

        grid.add(colorPreview, 1, row++);

        content.getChildren().add(grid);
        return content;
    }

    /**
     * Shows the circle's center anchor and read-only geometry derived from its radii: radius X,
     * radius Y, an estimated circumference and the area, all computed once when the tab is built.
     */
    private static VBox createCircleParametersTab(CircleTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Center point
        grid.add(new Label("Center:"), 0, row);
        HBox centerBox = new HBox(5);
        // The date half of the center comes from the tool's anchor time. When that is null, the
        // field is left empty.
        LocalDateTime anchorTime = tool.getAnchorDateTime();
        TextField centerDateField = new TextField(anchorTime != null ? 
            anchorTime.format(DATE_TIME_FORMATTER) : "");
        centerDateField.setPrefWidth(120);
        centerDateField.setEditable(false);

        // Calculate price at center Y (approximate)
        double centerPrice = controller.getPriceForY(tool.getCenterY() + 35);
        // The price shown is the controller's price at the tool's center Y plus 35. The result is
        // printed with five decimals, like the other anchor prices.
        TextField centerPriceField = new TextField(String.format("%.5f", centerPrice));
        centerPriceField.setPrefWidth(100);
        centerPriceField.setEditable(false);
        centerBox.getChildren().addAll(centerDateField, centerPriceField);
        grid.add(centerBox, 1, row++);

        // Separator
        Separator separator = new Separator();
        separator.setPrefWidth(250);
        grid.add(separator, 0, row++, 2, 1);

        // Radius X
        grid.add(new Label("Radius X:"), 0, row);
        // Radii are shown with one decimal and a px suffix. For example, 30.0 displays as "30.0
        // px".
        TextField radiusXField = new TextField(String.format("%.1f px", tool.getRadiusX()));
        radiusXField.setPrefWidth(225);
        radiusXField.setEditable(false);
        radiusXField.setStyle("-fx-background-color: #f0f0f0;");
        grid.add(radiusXField, 1, row++);

        // Radius Y
        grid.add(new Label("Radius Y:"), 0, row);
        TextField radiusYField = new TextField(String.format("%.1f px", tool.getRadiusY()));
        radiusYField.setPrefWidth(225);
        radiusYField.setEditable(false);
        radiusYField.setStyle("-fx-background-color: #f0f0f0;");
        grid.add(radiusYField, 1, row++);

        // Circumference (approximate for ellipse)
        double circumference = 2 * Math.PI * Math.max(tool.getRadiusX(), tool.getRadiusY());
        // The circumference is that of a circle on the larger radius. It is exact when both radii
        // are equal, and otherwise larger than the ellipse's true perimeter. With radii 30 and 20
        // it shows 2π·30 ≈ 188.5 px.
        grid.add(new Label("Circumference:"), 0, row);
        TextField circumferenceField = new TextField(String.format("%.1f px", circumference));
        circumferenceField.setPrefWidth(225);
        circumferenceField.setEditable(false);
        circumferenceField.setStyle("-fx-background-color: #f0f0f0;");
        grid.add(circumferenceField, 1, row++);

        // Area
        double area = Math.PI * tool.getRadiusX() * tool.getRadiusY();
        // The ellipse area is π times both radii. With radii 30 and 20 that gives about 1885.0
        // px².
        grid.add(new Label("Area:"), 0, row);
        TextField areaField = new TextField(String.format("%.1f px²", area));
        areaField.setPrefWidth(225);
        areaField.setEditable(false);
        areaField.setStyle("-fx-background-color: #f0f0f0;");
        grid.add(areaField, 1, row++);

        content.getChildren().add(grid);
        return content;
    }

    // ========== SHARED COLORS TAB ==========

    private static VBox createShapeColorsTab(AbstractDrawingTool tool, ChartAreaController controller, boolean hasFill) {
        // Builds the Colors tab shared by triangle, rectangle and ellipse. Each type keeps its
        // border colour under a different accessor, so every read and write branches on
        // instanceof. Every caller in this class passes hasFill as true, so the fill row is always
        // built from those calls.
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Border color
        grid.add(new Label("Border Color:"), 0, row);
        // Black is the fallback border colour if the tool matches none of the three types. In that
        // case the picker starts at black, and later picks change nothing on the tool.
        Color borderColor = Color.BLACK;
        if (tool instanceof TriangleTool) {
            borderColor = ((TriangleTool) tool).getBorderColor();
        } else if (tool instanceof RectangleTool) {
            borderColor = ((RectangleTool) tool).getColor();
        } else if (tool instanceof EllipseTool) {
            borderColor = ((EllipseTool) tool).getColor();
        }

        ColorPicker borderPicker = new ColorPicker(borderColor);
        borderPicker.setPrefWidth(250);
        // Each pick is routed to the type's own border setter. The redraw is requested even when
        // no branch matched.
        borderPicker.valueProperty().addListener((obs, o, n) -> {
            if (tool instanceof TriangleTool) {
                ((TriangleTool) tool).setBorderColor(n);
            } else if (tool instanceof RectangleTool) {
                ((RectangleTool) tool).setColor(n);
            } else if (tool instanceof EllipseTool) {
                ((EllipseTool) tool).setColor(n);
            }
            controller.requestRedraw();
        });
        grid.add(borderPicker, 1, row++);

        // Fill color (if supported)
        ColorPicker fillPicker = null;
        // When hasFill is false, no fill row is added and fillPicker stays null. The preview
        // wiring below checks for that.
        if (hasFill) {
            grid.add(new Label("Fill Color:"), 0, row);
            // Transparent is the fallback fill for a tool that matches none of the three types.
            Color fillColor = Color.TRANSPARENT;
            if (tool instanceof TriangleTool) {
                fillColor = ((TriangleTool) tool).getFillColor();
            } else if (tool instanceof RectangleTool) {
                fillColor = ((RectangleTool) tool).getFillColor();
            } else if (tool instanceof EllipseTool) {
                fillColor = ((EllipseTool) tool).getFillColor();
            }

            // The fill picker is built and bound the same way as the border picker, writing
            // through each type's setFillColor.
            fillPicker = new ColorPicker(fillColor);
            fillPicker.setPrefWidth(250);
            fillPicker.valueProperty().addListener((obs, o, n) -> {
                if (tool instanceof TriangleTool) {
                    ((TriangleTool) tool).setFillColor(n);
                } else if (tool instanceof RectangleTool) {
                    ((RectangleTool) tool).setFillColor(n);
                } else if (tool instanceof EllipseTool) {
                    ((EllipseTool) tool).setFillColor(n);
                }
                controller.requestRedraw();
            });
            grid.add(fillPicker, 1, row++);
        }

        // Separator
        Separator separator = new Separator();
        separator.setPrefWidth(250);
        grid.add(separator, 0, row++, 2, 1);

        // Preview
        Label previewLabel = new Label("Color Preview:");
        previewLabel.setStyle("-fx-font-weight: bold;");
        grid.add(previewLabel, 0, row++, 2, 1);

        Rectangle colorPreview = new Rectangle(225, 50);
        // The preview takes the tool's stroke width only when it implements HasLineProperties.
        // Otherwise the rectangle keeps the JavaFX default stroke width of 1.0.
        if (tool instanceof HasLineProperties) {
            colorPreview.setStrokeWidth(((HasLineProperties) tool).getStrokeWidth());
        }

        // The preview is filled in from the tool's current colours. The pickers on this tab
        // update it again after each change.
        updatePreview(colorPreview, tool);
        // These preview listeners are registered after the listeners that write to the tool.
        // JavaFX runs change listeners in registration order, so updatePreview reads the tool
        // after it already holds the new colour. Moving these lines above the picker bindings
        // would make the preview lag one change behind.
        borderPicker.valueProperty().addListener((obs, o, n) -> updatePreview(colorPreview, tool));
        if (fillPicker != null) {
            fillPicker.valueProperty().addListener((obs, o, n) -> updatePreview(colorPreview, tool));
        }

        grid.add(colorPreview, 1, row++);

        content.getChildren().add(grid);
        return content;
    }

    /**
     * Copies both stroke and fill from the tool into the preview on every call, whichever colour
     * changed. It uses the same per-type accessors as createShapeColorsTab. A tool of any other
     * type leaves the preview untouched.
     */
    private static void updatePreview(Rectangle preview, AbstractDrawingTool tool) {
        if (tool instanceof TriangleTool) {
            TriangleTool triangle = (TriangleTool) tool;
            preview.setStroke(triangle.getBorderColor());
            preview.setFill(triangle.getFillColor());
        } else if (tool instanceof RectangleTool) {
            RectangleTool rect = (RectangleTool) tool;
            preview.setStroke(rect.getColor());
            preview.setFill(rect.getFillColor());
        } else if (tool instanceof EllipseTool) {
            EllipseTool ellipse = (EllipseTool) tool;
            preview.setStroke(ellipse.getColor());
            preview.setFill(ellipse.getFillColor());
        }
    }
}
