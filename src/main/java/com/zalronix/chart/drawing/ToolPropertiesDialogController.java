/*
 * Builds and runs a modal properties dialog for one drawing tool. showDialog loads the FXML pane,
 * passes the tool and chart controller to the loaded controller, calls init, then blocks in
 * showAndWait. Line color, width and style are written to the tool as soon as a control changes,
 * and each change is followed by a chart redraw. Level rows are copied back only when Apply is
 * pressed. Adding or deleting a level edits the tool's list at once and rebuilds every row from
 * it, and Delete removes the tool from the chart and hides the dialog window.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;

public class ToolPropertiesDialogController {

    @FXML private ColorPicker mainLineColorPicker;
    @FXML private Spinner<Double> mainLineWidthSpinner;
    @FXML private ComboBox<LineStyle> mainLineStyleComboBox;

    @FXML private Tab levelsTab;
    @FXML private VBox levelsBox;
    @FXML private TabPane tabPane;
    @FXML private DialogPane dialogPane;

    @FXML private ButtonType deleteButtonType;
    @FXML private ButtonType applyButtonType;
    @FXML private ButtonType closeButtonType;

    private AbstractDrawingTool editingTool;
    private ChartAreaController chartController;
    private ChartAreaController parentController;

    /**
     * Holds one entry per level row, in the same order as the rows in levelsBox and the tool's
     * level list at render time; saveLevels reads it to rebuild the levels.
     */
    private final ObservableList<LevelRow> levelRows = FXCollections.observableArrayList();

    /**
     * Must run after FXML loading, because every control it touches is injected. Initial values
     * are set before the listeners are added, so filling the controls neither writes back to the
     * tool nor triggers a redraw.
     */
    public void init(AbstractDrawingTool tool, ChartAreaController controller) {
        this.editingTool = tool;
        this.chartController = controller;

        if (tool instanceof HasLineProperties props) {
            mainLineColorPicker.setValue(props.getColor());
            // Width runs from 0.5 to 10.0 in steps of 0.5, starting at the tool's current width.
            mainLineWidthSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.5, 10.0, props.getStrokeWidth(), 0.5));
            mainLineStyleComboBox.setItems(FXCollections.observableArrayList(LineStyle.values()));
            mainLineStyleComboBox.setValue(props.getLineStyle());

            mainLineColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                props.setColor(newVal);
                chartController.redrawChart();
            });

            mainLineWidthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                props.setStrokeWidth(newVal);
                chartController.redrawChart();
            });

            mainLineStyleComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
                props.setLineStyle(newVal);
                chartController.redrawChart();
            });
        } else {
            // Tools without line properties keep these controls visible but disabled, and no
            // listener is attached to them.
            mainLineColorPicker.setDisable(true);
            mainLineWidthSpinner.setDisable(true);
            mainLineStyleComboBox.setDisable(true);
        }

        // The levels tab appears only for tools that expose a non-null level list; otherwise it is
        // removed from the tab pane.
        if (tool instanceof HasLevels tl && tl.getLevels() != null) {
            showLevelsTab();
            renderLevels(tl);
        } else {
            hideLevelsTab();
        }

        // lookupButton returns null when the pane has no button for that type, so each handler is
        // attached only if its button exists.
        Button deleteBtn = (Button) dialogPane.lookupButton(deleteButtonType);
        if (deleteBtn != null) {
            deleteBtn.setOnAction(evt -> {
                chartController.deleteDrawingTool(editingTool);
                dialogPane.getScene().getWindow().hide();
            });
        }

        Button applyBtn = (Button) dialogPane.lookupButton(applyButtonType);
        if (applyBtn != null) {
            // Apply only has to copy the level rows, because line properties were already pushed
            // by the listeners.
            applyBtn.setOnAction(evt -> {
                if (editingTool instanceof HasLevels tl) {
                    saveLevels(tl);
                }
                chartController.redrawChart();
            });
        }
    }

    public static void showForTool(AbstractDrawingTool tool, ChartAreaController controller) {
        ToolPropertiesDialog.showFor(tool, controller);
    }

    /**
     * Loads the dialog from the FXML resource next to this class. The owner window comes from the
     * chart root pane's scene, so the chart must already be shown. A load failure is printed and
     * no dialog opens.
     */
    public static void showDialog(ChartAreaController parentController, AbstractDrawingTool tool) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    ToolPropertiesDialogController.class.getResource("ToolPropertiesDialog.fxml")
            );
            DialogPane dialogPane = loader.load();

            // The controller created by the loader receives the parent and tool through setters,
            // then init installs the listeners and level rows.
            ToolPropertiesDialogController controller = loader.getController();
            controller.setParentController(parentController);
            controller.setEditingTool(tool);
            controller.init(tool, parentController);

            Dialog<Void> dialog = new Dialog<>();
            dialog.setDialogPane(dialogPane);
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.initOwner(parentController.getChartRootPane().getScene().getWindow());
            dialog.setTitle("خصائص الأداة");
            dialog.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setParentController(ChartAreaController parent) {
        this.parentController = parent;
    }

    public void setEditingTool(AbstractDrawingTool tool) {
        this.editingTool = tool;
    }

    /**
     * Rebuilds every row from the tool's current Level objects, so values typed into rows but not
     * yet applied are replaced. Box children and levelRows are both cleared first so they stay
     * index-aligned, and the add-button row always ends up last.
     */
    private void renderLevels(HasLevels tl) {
        levelsBox.getChildren().clear();
        levelRows.clear();

        List<Level> levels = tl.getLevels();
        if (levels == null) return;

        for (int i = 0; i < levels.size(); i++) {
            Level level = levels.get(i);
            LevelRow row = new LevelRow(level, i);
            levelRows.add(row);
            levelsBox.getChildren().add(row.hBox);
        }

        Button addBtn = new Button("+");
        // A new level starts at value 0.5, light gray, opacity 0.2, and is added to the tool's
        // list immediately, before Apply.
        addBtn.setOnAction(evt -> {
            Level newLevel = new Level(0.5, Color.LIGHTGRAY, 0.2, "New Level", true, LineStyle.SOLID);
            tl.getLevels().add(newLevel);
            renderLevels(tl);
        });

        HBox addRow = new HBox(addBtn);
        addRow.setAlignment(Pos.CENTER_LEFT);
        levelsBox.getChildren().add(addRow);
    }

    /**
     * Creates fresh Level objects from the rows in their shown order and replaces the tool's whole
     * list; the fifth constructor argument is always passed true, whatever the old level held.
     */
    private void saveLevels(HasLevels tl) {
        List<Level> updatedLevels = new ArrayList<>();
        for (LevelRow row : levelRows) {
            double val = row.valueField.getValue();
            Color color = row.colorPicker.getValue();
            double opacity = row.opacitySlider.getValue();
            String labelText = row.labelField.getText();
            LineStyle lineStyle = row.lineStyleComboBox.getValue();
            updatedLevels.add(new Level(val, color, opacity, labelText, true, lineStyle));
        }
        tl.setLevels(updatedLevels);
    }

    /**
     * The contains check keeps repeated calls from adding the tab twice.
     */
    private void showLevelsTab() {
        if (!tabPane.getTabs().contains(levelsTab)) {
            tabPane.getTabs().add(levelsTab);
        }
        levelsTab.setDisable(false);
        levelsTab.setClosable(false);
    }

    private void hideLevelsTab() {
        tabPane.getTabs().remove(levelsTab);
    }

    private class LevelRow {
        final HBox hBox;
        final Spinner<Double> valueField;
        final ColorPicker colorPicker;
        final Slider opacitySlider;
        final TextField labelField;
        final ComboBox<LineStyle> lineStyleComboBox;
        final Button deleteBtn;

        /**
         * The value spinner spans -10 to 10 in steps of 0.001 and the opacity slider spans 0 to 1;
         * starting values come from the level.
         */
        LevelRow(Level level, int index) {
            valueField = new Spinner<>(-10.0, 10.0, level.getValue(), 0.001);
            colorPicker = new ColorPicker(level.getColor());
            opacitySlider = new Slider(0.0, 1.0, level.getOpacity());
            opacitySlider.setPrefWidth(70);
            labelField = new TextField(level.getLabel());
            lineStyleComboBox = new ComboBox<>(FXCollections.observableArrayList(LineStyle.values()));
            lineStyleComboBox.setValue(level.getLineStyle());

            deleteBtn = new Button("🗑");
            // Removes the level from the tool's list by object rather than by position, then
            // rebuilds all rows.
            deleteBtn.setOnAction(evt -> {
                if (editingTool instanceof HasLevels tl) {
                    tl.getLevels().remove(level);
                    renderLevels(tl);
                }
            });

            hBox = new HBox(6, valueField, colorPicker, opacitySlider, lineStyleComboBox, labelField, deleteBtn);
            hBox.setAlignment(Pos.CENTER_LEFT);
        }
    }
}
