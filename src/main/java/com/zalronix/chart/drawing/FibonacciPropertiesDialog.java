/*
 * Builds and runs a modal properties dialog for a Fibonacci retracement tool, with Common,
 * Parameters and Fibo Levels tabs. Most controls write into the tool as soon as they change and
 * then ask the chart controller to redraw, so the chart previews edits while the dialog is open.
 * The Levels tab edits a list of FiboLevelModel rows, and after each change updateToolLevels
 * rebuilds the tool's whole level list from those rows. Before showing, showFor records the
 * trend-line settings and level list, and puts them back for any result other than Delete or OK.
 * Delete asks for confirmation and then hands the tool to the controller for removal.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.Observable;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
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
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.converter.DoubleStringConverter;

public class FibonacciPropertiesDialog {

    /**
     * Used only to render the two anchor date-times in the read-only Parameters tab, e.g.
     * "2021.03.05 14:30".
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Blocks in showAndWait until the dialog closes, so the result handling below runs only after
     * the user has finished editing.
     */
    public static void showFor(FibonacciRetracementTool tool, ChartAreaController chartAreaController) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Fibonacci Retracement Properties");
        dialog.setResizable(false);

        // Snapshot taken before any tab is built, because the tab controls begin changing the tool
        // as soon as the user interacts with them.
        Color originalColor = tool.getTrendLineColor();
        double originalWidth = tool.getTrendLineWidth();
        LineStyle originalStyle = tool.getTrendLineStyle();
        // Copies the list but not the Level objects inside it. Restoring still works because
        // updateToolLevels replaces Level objects instead of changing them.
        List<Level> originalLevels = new ArrayList<>(tool.getLevels());

        // Create TabPane
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(450);
        tabPane.setPrefHeight(400);

        // Common Tab
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createCommonTab(tool, chartAreaController));
        tabPane.getTabs().add(commonTab);

        // Parameters Tab
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createParametersTab(tool, chartAreaController));
        tabPane.getTabs().add(parametersTab);

        // Fibo Levels Tab
        Tab levelsTab = new Tab("Fibo Levels");
        levelsTab.setContent(createLevelsTab(tool, chartAreaController));
        tabPane.getTabs().add(levelsTab);

        dialog.getDialogPane().setContent(tabPane);

        // Buttons
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // ButtonData.LEFT puts Delete on the left side of the button bar, apart from OK and
        // Cancel.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);
        
        // Style delete button
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        deleteButton.setStyle("-fx-text-fill: red;");

        // Handle dialog result
        Optional<ButtonType> result = dialog.showAndWait();
        // When no result is present, nothing is restored or redrawn, and the tool keeps whatever
        // the live controls already applied.
        if (result.isPresent()) {
            if (result.get() == deleteButtonType) {
                // Show confirmation dialog
                Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
                confirmDialog.setTitle("Delete Fibonacci Retracement");
                confirmDialog.setHeaderText("Are you sure you want to delete this Fibonacci Retracement?");
                
                Optional<ButtonType> confirmResult = confirmDialog.showAndWait();
                // If the confirmation is declined, the tool stays as edited, because none of the
                // restore steps in the last branch run on this path.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    chartAreaController.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // OK needs no copying back, since every edit was already written into the tool
                // while the dialog was open.
                chartAreaController.requestRedraw();
            } else {
                // Covers Cancel and any other non-Delete result: the recorded values are written
                // back, and the level list is cleared and refilled with the original Level
                // objects.
                tool.setTrendLineColor(originalColor);
                tool.setTrendLineWidth(originalWidth);
                tool.setTrendLineStyle(originalStyle);
                tool.getLevels().clear();
                tool.getLevels().addAll(originalLevels);
                chartAreaController.requestRedraw();
            }
        }
    }

    private static VBox createCommonTab(FibonacciRetracementTool tool, ChartAreaController chartAreaController) {
        VBox container = new VBox(10);
        container.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name field
        grid.add(new Label("Name:"), 0, row);
        // The default name comes from the identity hash of the tool instance, so two different
        // live tools usually get different default names.
        TextField nameField = new TextField("Fibonacci_" + System.identityHashCode(tool));
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description field
        grid.add(new Label("Description:"), 0, row);
        TextField descriptionField = new TextField();
        descriptionField.setPrefWidth(250);
        descriptionField.setPromptText("Add description...");
        grid.add(descriptionField, 1, row++);

        // Separator
        grid.add(new Separator(), 0, row++, 2, 1);

        // Trend Line section
        Label trendLineLabel = new Label("Trend Line:");
        trendLineLabel.setStyle("-fx-font-weight: bold;");
        grid.add(trendLineLabel, 0, row++, 2, 1);

        // Color
        grid.add(new Label("Color:"), 0, row);
        ColorPicker colorPicker = new ColorPicker(tool.getTrendLineColor());
        colorPicker.setPrefWidth(250);
        // Applies a new color right away, so the chart previews it. Cancel undoes it through the
        // value recorded in showFor.
        colorPicker.valueProperty().addListener((obs, oldColor, newColor) -> {
            tool.setTrendLineColor(newColor);
            chartAreaController.requestRedraw();
        });
        grid.add(colorPicker, 1, row++);

        // Width
        grid.add(new Label("Width:"), 0, row);
        // Allows widths from 0.5 to 5.0 in steps of 0.5, starting from the tool's current width.
        // For example, one arrow click up from 1.0 gives 1.5.
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getTrendLineWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        // newWidth is a boxed Double and is unboxed by setTrendLineWidth's call.
        widthSpinner.valueProperty().addListener((obs, oldWidth, newWidth) -> {
            tool.setTrendLineWidth(newWidth);
            chartAreaController.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Style
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        styleCombo.setValue(tool.getTrendLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, oldStyle, newStyle) -> {
            tool.setTrendLineStyle(newStyle);
            chartAreaController.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // Draw as background checkbox
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        container.getChildren().addAll(grid, backgroundCheck);
        return container;
    }

    /**
     * Anchor points are shown for reference only. The fields are not editable and nothing in this
     * tab writes back to the tool.
     */
    private static VBox createParametersTab(FibonacciRetracementTool tool, ChartAreaController chartAreaController) {
        VBox container = new VBox(10);
        container.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Anchor points (read-only date and price)
        grid.add(new Label("Point 1:"), 0, row);
        HBox point1Box = new HBox(5);
        // A null start time shows an empty field instead of failing in format.
        TextField point1Date = new TextField(tool.getStartDateTime() != null ? tool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
        point1Date.setPrefWidth(120);
        point1Date.setEditable(false);
        // Five fixed decimals, e.g. a price of 1.2345 shows as "1.23450". String.format uses the
        // default locale, so the decimal separator may be a comma.
        TextField point1Price = new TextField(String.format("%.5f", tool.getStartPrice()));
        point1Price.setPrefWidth(100);
        point1Price.setEditable(false);
        point1Box.getChildren().addAll(point1Date, point1Price);
        grid.add(point1Box, 1, row++);

        grid.add(new Label("Point 2:"), 0, row);
        HBox point2Box = new HBox(5);
        TextField point2Date = new TextField(tool.getEndDateTime() != null ? tool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
        point2Date.setPrefWidth(120);
        point2Date.setEditable(false);
        TextField point2Price = new TextField(String.format("%.5f", tool.getEndPrice()));
        point2Price.setPrefWidth(100);
        point2Price.setEditable(false);
        point2Box.getChildren().addAll(point2Date, point2Price);
        grid.add(point2Box, 1, row++);

        // Ray options
        CheckBox leftRayCheck = new CheckBox("Left ray");
        leftRayCheck.setSelected(false);
        grid.add(leftRayCheck, 1, row++);

        CheckBox rightRayCheck = new CheckBox("Right ray");
        rightRayCheck.setSelected(false);
        grid.add(rightRayCheck, 1, row++);

        container.getChildren().add(grid);
        return container;
    }

    /**
     * Every editing path in this table first updates the row model and then calls updateToolLevels
     * with all rows, so the tool's levels always follow the table's current order and contents.
     */
    private static VBox createLevelsTab(FibonacciRetracementTool tool, ChartAreaController chartAreaController) {
        VBox container = new VBox(10);
        container.setPadding(new Insets(15));

        // Table for levels
        TableView<FiboLevelModel> levelsTable = new TableView<>();
        levelsTable.setEditable(true);
        levelsTable.setPrefHeight(250);

        // Columns
        TableColumn<FiboLevelModel, Double> levelColumn = new TableColumn<>("Level");
        // asObject adapts the primitive DoubleProperty to the ObservableValue<Double> that a
        // TableColumn typed on Double expects.
        levelColumn.setCellValueFactory(cellData -> cellData.getValue().levelProperty().asObject());
        // DoubleStringConverter parses the typed text, and empty text converts to null, which the
        // commit handler below checks for.
        levelColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        // Setting onEditCommit replaces the column's default handler that would write to the
        // property, so this handler must set the level itself.
        levelColumn.setOnEditCommit(e -> {
            // A null commit leaves the model unchanged. The refresh redraws the cell so it shows
            // the previous number again instead of the blank edit.
            if (e.getNewValue() == null) {
                levelsTable.refresh();
                return;
            }
            FiboLevelModel level = e.getRowValue();
            level.setLevel(e.getNewValue());
            updateToolLevels(tool, levelsTable.getItems());
            chartAreaController.requestRedraw();
        });
        levelColumn.setPrefWidth(80);

        TableColumn<FiboLevelModel, String> descColumn = new TableColumn<>("Description");
        descColumn.setCellValueFactory(cellData -> cellData.getValue().descriptionProperty());
        descColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // The description is stored as typed, including an empty string, and the tool is rebuilt
        // so the level label updates.
        descColumn.setOnEditCommit(e -> {
            FiboLevelModel level = e.getRowValue();
            level.setDescription(e.getNewValue());
            updateToolLevels(tool, levelsTable.getItems());
            chartAreaController.requestRedraw();
        });
        descColumn.setPrefWidth(120);

        TableColumn<FiboLevelModel, Color> colorColumn = new TableColumn<>("Color");
        colorColumn.setCellValueFactory(cellData -> cellData.getValue().colorProperty());
        // Each cell owns one ColorPicker. Table cells are reused for different rows, so updateItem
        // sets the picker's value and action handler again every time the cell is rebound.
        colorColumn.setCellFactory(column -> new TableCell<FiboLevelModel, Color>() {
            private final ColorPicker colorPicker = new ColorPicker();

            @Override
            protected void updateItem(Color color, boolean empty) {
                super.updateItem(color, empty);
                if (empty || color == null) {
                    setGraphic(null);
                } else {
                    colorPicker.setValue(color);
                    colorPicker.setOnAction(e -> {
                        // The row is looked up by getIndex when the action fires, not when the
                        // handler is created, so a reused cell edits the row it currently shows.
                        FiboLevelModel level = getTableView().getItems().get(getIndex());
                        level.setColor(colorPicker.getValue());
                        updateToolLevels(tool, levelsTable.getItems());
                        chartAreaController.requestRedraw();
                    });
                    setGraphic(colorPicker);
                }
            }
        });
        colorColumn.setPrefWidth(100);

        TableColumn<FiboLevelModel, LineStyle> styleColumn = new TableColumn<>("Style");
        styleColumn.setCellValueFactory(cellData -> cellData.getValue().styleProperty());
        styleColumn.setCellFactory(column -> new TableCell<FiboLevelModel, LineStyle>() {
            private final ComboBox<LineStyle> styleCombo = new ComboBox<>();

            {
                styleCombo.getItems().addAll(LineStyle.values());
            }

            @Override
            protected void updateItem(LineStyle style, boolean empty) {
                super.updateItem(style, empty);
                if (empty || style == null) {
                    setGraphic(null);
                } else {
                    styleCombo.setValue(style);
                    styleCombo.setOnAction(e -> {
                        // As in the color column, the row is resolved at action time through
                        // getIndex, because this cell may since have been rebound to another row.
                        FiboLevelModel level = getTableView().getItems().get(getIndex());
                        level.setStyle(styleCombo.getValue());
                        updateToolLevels(tool, levelsTable.getItems());
                        chartAreaController.requestRedraw();
                    });
                    setGraphic(styleCombo);
                }
            }
        });
        styleColumn.setPrefWidth(100);

        TableColumn<FiboLevelModel, Boolean> showColumn = new TableColumn<>("Show");
        // CheckBoxTableCell binds its check box to this row's visibleProperty, so a toggle changes
        // the model directly. The list listener on levelData then pushes that change into the
        // tool.
        showColumn.setCellValueFactory(cellData -> cellData.getValue().visibleProperty());
        showColumn.setCellFactory(CheckBoxTableCell.forTableColumn(showColumn));
        showColumn.setOnEditCommit(e -> {
            updateToolLevels(tool, levelsTable.getItems());
            chartAreaController.requestRedraw();
        });
        showColumn.setPrefWidth(50);

        levelsTable.getColumns().addAll(levelColumn, descColumn, colorColumn, styleColumn, showColumn);

        // Populate table
        ObservableList<FiboLevelModel> levelData = FXCollections.observableArrayList(model -> new Observable[] { model.visibleProperty() });
        // Only update changes act here. Adds and removes from the buttons are not updates, and
        // those handlers rebuild the tool on their own.
        levelData.addListener((ListChangeListener<FiboLevelModel>) c -> {
            while (c.next()) {
                if (c.wasUpdated()) {
                    updateToolLevels(tool, levelData);
                    chartAreaController.requestRedraw();
                    // One rebuild covers every row, so the loop stops at the first updated
                    // sub-change instead of rebuilding once per change.
                    return;
                }
            }
        });
        // The listener is already attached, but adds are not update changes, so filling the list
        // does not rewrite the tool.
        for (Level level : tool.getLevels()) {
            levelData.add(new FiboLevelModel(level));
        }
        levelsTable.setItems(levelData);

        // Buttons
        HBox buttonBox = new HBox(10);
        Button addButton = new Button("Add");
        addButton.setOnAction(e -> {
            // Add always appends the same 1.618 row. Repeated clicks give duplicate rows, and each
            // one becomes its own tool level.
            FiboLevelModel newLevel = new FiboLevelModel(1.618, "161.8%", Color.ORANGE, LineStyle.SOLID, true);
            levelsTable.getItems().add(newLevel);
            updateToolLevels(tool, levelsTable.getItems());
            chartAreaController.requestRedraw();
        });

        Button deleteButton = new Button("Delete");
        deleteButton.setOnAction(e -> {
            // With no selection, the click does nothing, and the tool is neither rebuilt nor
            // redrawn.
            FiboLevelModel selected = levelsTable.getSelectionModel().getSelectedItem();
            if (selected != null) {
                levelsTable.getItems().remove(selected);
                updateToolLevels(tool, levelsTable.getItems());
                chartAreaController.requestRedraw();
            }
        });

        Button defaultsButton = new Button("Defaults");
        defaultsButton.setOnAction(e -> {
            // Replaces every row with seven fixed levels from 0.0 to 1.0. The tool is then rebuilt
            // once from the new rows.
            levelsTable.getItems().clear();
            levelsTable.getItems().addAll(
                new FiboLevelModel(0.0, "0.0%", Color.rgb(160, 160, 255), LineStyle.SOLID, true),
                new FiboLevelModel(0.236, "23.6%", Color.rgb(120, 200, 255), LineStyle.SOLID, true),
                new FiboLevelModel(0.382, "38.2%", Color.rgb(80, 220, 255), LineStyle.SOLID, true),
                new FiboLevelModel(0.5, "50.0%", Color.rgb(100, 220, 180), LineStyle.SOLID, true),
                new FiboLevelModel(0.618, "61.8%", Color.rgb(180, 255, 170), LineStyle.SOLID, true),
                new FiboLevelModel(0.786, "78.6%", Color.rgb(200, 150, 240), LineStyle.SOLID, true),
                new FiboLevelModel(1.0, "100.0%", Color.rgb(255, 190, 140), LineStyle.SOLID, true)
            );
            updateToolLevels(tool, levelsTable.getItems());
            chartAreaController.requestRedraw();
        });

        buttonBox.getChildren().addAll(addButton, deleteButton, defaultsButton);

        container.getChildren().addAll(levelsTable, buttonBox);
        return container;
    }

    /**
     * Clears the tool's list and rebuilds it in row order, creating a new Level per row. For
     * example, three rows give three fresh Level objects. Every rebuilt level gets 0.15 as its
     * third constructor argument, whatever value the level had there before.
     */
    private static void updateToolLevels(FibonacciRetracementTool tool, ObservableList<FiboLevelModel> levels) {
        tool.getLevels().clear();
        for (FiboLevelModel model : levels) {
            tool.getLevels().add(new Level(model.getLevel(), model.getColor(), 0.15, model.getDescription(), model.isVisible(), model.getStyle()));
        }
    }

    /**
     * Per-row wrapper that exposes a level's fields as JavaFX properties, so table cells can bind
     * to them and the extractor can observe visibility. It is never written back into a Level
     * directly; updateToolLevels reads its getters instead.
     */
    public static class FiboLevelModel {
        private final DoubleProperty level;
        private final StringProperty description;
        private final ObjectProperty<Color> color;
        private final ObjectProperty<LineStyle> style;
        private final BooleanProperty visible;

        public FiboLevelModel(double level, String description, Color color, LineStyle style, boolean visible) {
            this.level = new SimpleDoubleProperty(level);
            this.description = new SimpleStringProperty(description);
            this.color = new SimpleObjectProperty<>(color);
            this.style = new SimpleObjectProperty<>(style);
            this.visible = new SimpleBooleanProperty(visible);
        }

        /**
         * Maps a tool Level to a row: its value becomes level, its label becomes description, and
         * its color, line style and visibility are copied across.
         */
        public FiboLevelModel(Level level) {
            this(level.getValue(), level.getLabel(), level.getColor(), level.getLineStyle(), level.isVisible());
        }

        public double getLevel() { return level.get(); }
        public void setLevel(double level) { this.level.set(level); }
        public DoubleProperty levelProperty() { return level; }

        public String getDescription() { return description.get(); }
        public void setDescription(String description) { this.description.set(description); }
        public StringProperty descriptionProperty() { return description; }

        public Color getColor() { return color.get(); }
        public void setColor(Color color) { this.color.set(color); }
        public ObjectProperty<Color> colorProperty() { return color; }

        public LineStyle getStyle() { return style.get(); }
        public void setStyle(LineStyle style) { this.style.set(style); }
        public ObjectProperty<LineStyle> styleProperty() { return style; }

        public boolean isVisible() { return visible.get(); }
        public void setVisible(boolean visible) { this.visible.set(visible); }
        public BooleanProperty visibleProperty() { return visible; }
    }
}
