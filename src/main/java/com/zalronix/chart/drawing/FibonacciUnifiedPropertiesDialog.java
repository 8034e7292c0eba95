/*
 * Builds and shows a modal, tabbed properties dialog for one drawing tool, choosing tabs and
 * controls by which types and interfaces the tool implements. showFor builds the Common,
 * Parameters, optional Levels and Style tabs through the create helpers, then blocks in
 * showAndWait until a button closes the dialog. Line, fill and level edits are written to the tool
 * as they happen, each followed by controller.requestRedraw, and no step reverts them. So OK only
 * asks for one more redraw, and Delete asks for confirmation before calling
 * controller.deleteDrawingTool. The Levels tab keeps its own FiboLevelModel rows and rebuilds the
 * tool's whole Level list from them after every change, with getDefaultLevelsForTool supplying
 * presets for each type.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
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
import javafx.scene.control.Slider;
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

/**
 * Универсальный диалог свойств для инструментов рисования (в первую очередь Фибоначчи).
 * Набор вкладок и их содержимое адаптируются под тип инструмента.
 */
public class FibonacciUnifiedPropertiesDialog {

    /**
     * Shared formatter for the read-only point times; it keeps minute precision and drops seconds.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Создает и отображает диалог для указанного инструмента
     */
    public static void showFor(AbstractDrawingTool tool, ChartAreaController controller) {
        // The dialog's result is whichever ButtonType closed it, and showFor compares that result
        // against the buttons registered below.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tool.getToolType().getDisplayName() + " Properties");
        dialog.setResizable(false);

        // Создаем вкладки - какие показывать зависит от типа инструмента
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so the tab set built here stays fixed for the dialog's lifetime.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(450);
        tabPane.setPrefHeight(400);

        // Всегда показываем вкладку Common
        Tab commonTab = new Tab("Common");
        // Each helper builds its content right away, so its listeners are attached to the live
        // tool before the dialog is even shown.
        commonTab.setContent(createCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Всегда показываем вкладку Parameters
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        // Уровни - только для инструментов с уровнями
        if (tool instanceof HasLevels) {
            Tab levelsTab = new Tab("Levels");
            levelsTab.setContent(createLevelsTab((HasLevels) tool, controller));
            tabPane.getTabs().add(levelsTab);
        }

        // Вкладку Стиль показываем для всех, но содержимое адаптируется
        Tab styleTab = new Tab("Style");
        styleTab.setContent(createStyleTab(tool, controller));
        tabPane.getTabs().add(styleTab);

        dialog.getDialogPane().setContent(tabPane);

        // Кнопки
        ButtonType deleteButton = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // Delete is a custom ButtonType with ButtonData.LEFT, which places it apart on the left of
        // the button bar, away from OK and Cancel.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButton, ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(deleteButton)).setStyle("-fx-text-fill: red;");

        // Обработка результата
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            // An identity comparison works here because deleteButton is the same instance that was
            // added to the dialog pane.
            if (result.get() == deleteButton) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.setTitle("Delete " + tool.getToolType().getDisplayName());
                confirm.setHeaderText("Are you sure you want to delete this object?");
                Optional<ButtonType> confirmResult = confirm.showAndWait();
                // Only an explicit OK in the confirmation deletes the tool; Cancel or closing the
                // alert leaves it untouched.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    controller.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // By this point every edit has already reached the tool through the listeners, so
                // OK only requests a final repaint.
                controller.requestRedraw();
            }
        }
    }

    /**
     * Вкладка COMMON - универсальная для всех инструментов
     */
    private static VBox createCommonTab(AbstractDrawingTool tool, ChartAreaController controller) {
        // Builds the name, description and, for HasLineProperties tools, the line color, width and
        // style controls in a two-column grid.
        VBox commonBox = new VBox(10);
        commonBox.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        // A label goes in column 0 with row, and its control goes in column 1 with row++, so each
        // pair shares a row before the counter advances.
        int row = 0;

        // Имя объекта
        grid.add(new Label("Name:"), 0, row);
        // The default name joins the display name with the identity hash code, so two tools of the
        // same type usually show different text.
        TextField nameField = new TextField(tool.getToolType().getDisplayName() + "_" + System.identityHashCode(tool));
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Описание
        grid.add(new Label("Description:"), 0, row);
        TextField descriptionField = new TextField();
        descriptionField.setPrefWidth(250);
        descriptionField.setPromptText("Add description...");
        grid.add(descriptionField, 1, row++);

        // Разделитель
        grid.add(new Separator(), 0, row++, 2, 1);

        // Настройки линии (если инструмент поддерживает)
        if (tool instanceof HasLineProperties) {
            // The cast is guarded by the instanceof check; the three controls below each write
            // straight into this interface and then request a redraw.
            HasLineProperties lineProps = (HasLineProperties) tool;

            Label lineLabel = new Label("Line Settings:");
            lineLabel.setStyle("-fx-font-weight: bold;");
            grid.add(lineLabel, 0, row++, 2, 1);

            // Цвет
            grid.add(new Label("Color:"), 0, row);
            // The picker starts at the tool's current color, and its listener runs only on an
            // actual value change.
            ColorPicker colorPicker = new ColorPicker(lineProps.getColor());
            colorPicker.setPrefWidth(250);
            colorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                lineProps.setColor(newVal);
                controller.requestRedraw();
            });
            grid.add(colorPicker, 1, row++);

            // Толщина
            grid.add(new Label("Width:"), 0, row);
            // The spinner ranges from 0.5 to 5.0 in steps of 0.5, starting at the tool's current
            // width; one arrow click moves 1.0 to 1.5.
            Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, lineProps.getStrokeWidth(), 0.5);
            widthSpinner.setPrefWidth(250);
            // With the spinner editable, typed text becomes the value once it is committed, and
            // only then does the listener push it to the tool.
            widthSpinner.setEditable(true);
            widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                lineProps.setStrokeWidth(newVal);
                controller.requestRedraw();
            });
            grid.add(widthSpinner, 1, row++);

            // Стиль линии
            grid.add(new Label("Style:"), 0, row);
            ComboBox<LineStyle> styleCombo = new ComboBox<>();
            // The combo offers every LineStyle constant and preselects the tool's current one.
            styleCombo.getItems().addAll(LineStyle.values());
            styleCombo.setValue(lineProps.getLineStyle());
            styleCombo.setPrefWidth(250);
            styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
                lineProps.setLineStyle(newVal);
                controller.requestRedraw();
            });
            grid.add(styleCombo, 1, row++);
        }

        // Фоновая настройка
        CheckBox drawAsBackground = new CheckBox("Draw object as background");
        drawAsBackground.setSelected(false);

        commonBox.getChildren().addAll(grid, drawAsBackground);
        return commonBox;
    }

    /**
     * Вкладка PARAMETERS - специфичная для типа инструмента
     */
    private static VBox createParametersTab(AbstractDrawingTool tool, ChartAreaController controller) {
        // Shows the tool's anchor points as read-only time and price fields, plus extra rows for
        // some Fibonacci types.
        VBox parametersBox = new VBox(10);
        parametersBox.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Координаты точек - зависят от типа инструмента
        LocalDateTime startTime = null;
        LocalDateTime endTime = null;
        // NaN marks "no price known", so the check below must use Double.isNaN, since NaN never
        // equals itself.
        double startPrice = Double.NaN;
        double endPrice = Double.NaN;

        // Извлекаем координаты в зависимости от типа
        if (tool instanceof FibonacciRetracementTool) {
            // The first matching branch wins, and every branch reads the same four getters; a tool
            // matching none keeps null and NaN and shows "N/A" in both points.
            FibonacciRetracementTool t = (FibonacciRetracementTool) tool;
            startTime = t.getStartDateTime();
            endTime = t.getEndDateTime();
            startPrice = t.getStartPrice();
            endPrice = t.getEndPrice();
        } else if (tool instanceof FibonacciFanTool) {
            FibonacciFanTool t = (FibonacciFanTool) tool;
            startTime = t.getStartDateTime();
            endTime = t.getEndDateTime();
            startPrice = t.getStartPrice();
            endPrice = t.getEndPrice();
        } else if (tool instanceof FibonacciArcTool) {
            FibonacciArcTool t = (FibonacciArcTool) tool;
            startTime = t.getStartDateTime();
            endTime = t.getEndDateTime();
            startPrice = t.getStartPrice();
            endPrice = t.getEndPrice();
        } else if (tool instanceof FibonacciTimeZonesTool) {
            FibonacciTimeZonesTool t = (FibonacciTimeZonesTool) tool;
            startTime = t.getStartDateTime();
            endTime = t.getEndDateTime();
            startPrice = t.getStartPrice();
            endPrice = t.getEndPrice();
        } else if (tool instanceof FibonacciExpansionTool) {
            FibonacciExpansionTool t = (FibonacciExpansionTool) tool;
            startTime = t.getStartDateTime();
            endTime = t.getEndDateTime();
            startPrice = t.getStartPrice();
            endPrice = t.getEndPrice();
        } else if (tool instanceof ExpansionTool) {
            ExpansionTool t = (ExpansionTool) tool;
            startTime = t.getStartDateTime();
            endTime = t.getEndDateTime();
            startPrice = t.getStartPrice();
            endPrice = t.getEndPrice();
        } else if (tool instanceof TrendLineTool) {
            TrendLineTool t = (TrendLineTool) tool;
            startTime = t.getStartDateTime();
            endTime = t.getEndDateTime();
            startPrice = t.getStartPrice();
            endPrice = t.getEndPrice();
        } else if (tool instanceof HorizontalLineTool) {
            HorizontalLineTool t = (HorizontalLineTool) tool;
            startTime = t.getStartDateTime();
            endTime = t.getEndDateTime();
            startPrice = t.getStartPrice();
            endPrice = t.getEndPrice();
        } else if (tool instanceof VerticalLineTool) {
            VerticalLineTool t = (VerticalLineTool) tool;
            startTime = t.getStartDateTime();
            endTime = t.getEndDateTime();
            startPrice = t.getStartPrice();
            endPrice = t.getEndPrice();
        }

        grid.add(new Label("Point 1:"), 0, row);
        HBox point1Box = new HBox(5);
        // A null time shows "N/A"; otherwise it is formatted with DATE_TIME_FORMATTER.
        TextField timeField1 = new TextField(startTime != null ? startTime.format(DATE_TIME_FORMATTER) : "N/A");
        timeField1.setPrefWidth(120);
        // These fields are display-only, and the grey background marks them as not editable.
        timeField1.setEditable(false);
        timeField1.setStyle("-fx-background-color: #f0f0f0;");
        // The price is shown with five decimals, so 1.2345 becomes "1.23450"; String.format uses
        // the default locale, so the decimal separator may be a comma.
        TextField priceField1 = new TextField(!Double.isNaN(startPrice) ? String.format("%.5f", startPrice) : "N/A");
        priceField1.setPrefWidth(100);
        priceField1.setEditable(false);
        priceField1.setStyle("-fx-background-color: #f0f0f0;");
        point1Box.getChildren().addAll(timeField1, priceField1);
        grid.add(point1Box, 1, row++);

        grid.add(new Label("Point 2:"), 0, row);
        HBox point2Box = new HBox(5);
        TextField timeField2 = new TextField(endTime != null ? endTime.format(DATE_TIME_FORMATTER) : "N/A");
        timeField2.setPrefWidth(120);
        timeField2.setEditable(false);
        timeField2.setStyle("-fx-background-color: #f0f0f0;");
        TextField priceField2 = new TextField(!Double.isNaN(endPrice) ? String.format("%.5f", endPrice) : "N/A");
        priceField2.setPrefWidth(100);
        priceField2.setEditable(false);
        priceField2.setStyle("-fx-background-color: #f0f0f0;");
        point2Box.getChildren().addAll(timeField2, priceField2);
        grid.add(point2Box, 1, row++);

        // Для расширения - третья точка (всегда только для Fibonacci Expansion)
        if (tool instanceof FibonacciExpansionTool) {
            FibonacciExpansionTool expansion = (FibonacciExpansionTool) tool;
            grid.add(new Label("Point 3:"), 0, row);
            HBox point3Box = new HBox(5);
            LocalDateTime point3Time = null;
            double point3Price = Double.NaN;
            TextField timeField3 = new TextField(point3Time != null ? point3Time.format(DATE_TIME_FORMATTER) : "N/A");
            timeField3.setPrefWidth(120);
            timeField3.setEditable(false);
            timeField3.setStyle("-fx-background-color: #f0f0f0;");
            TextField priceField3 = new TextField(!Double.isNaN(point3Price) ? String.format("%.5f", point3Price) : "N/A");
            priceField3.setPrefWidth(100);
            priceField3.setEditable(false);
            priceField3.setStyle("-fx-background-color: #f0f0f0;");
            point3Box.getChildren().addAll(timeField3, priceField3);
            grid.add(point3Box, 1, row++);
        }

        // Чекбоксы для лучей - только для Ретр и Фан
        if (tool instanceof FibonacciRetracementTool || tool instanceof FibonacciFanTool) {
            // The separator spans both grid columns, from column 0 with a colspan of 2.
            grid.add(new Separator(), 0, row++, 2, 1);

            CheckBox leftRay = new CheckBox("Left ray");
            leftRay.setSelected(false);
            grid.add(leftRay, 1, row++);

            CheckBox rightRay = new CheckBox("Right ray");
            rightRay.setSelected(false);
            grid.add(rightRay, 1, row++);
        }

        parametersBox.getChildren().add(grid);
        return parametersBox;
    }

    /**
     * Вкладка LEVELS - для инструментов с уровнями
     */
    private static VBox createLevelsTab(HasLevels levelsTool, ChartAreaController controller) {
        // Builds an editable table of FiboLevelModel rows plus Add, Delete and Defaults buttons;
        // every change ends in updateToolLevels followed by a redraw.
        VBox levelsBox = new VBox(10);
        levelsBox.setPadding(new Insets(15));

        // Таблица уровней
        TableView<FiboLevelModel> levelsTable = new TableView<>();
        // The table must be editable for the TextFieldTableCell columns to enter edit mode and
        // fire commit events.
        levelsTable.setEditable(true);
        levelsTable.setPrefHeight(250);

        TableColumn<FiboLevelModel, Double> valueCol = new TableColumn<>("Level");
        // asObject adapts the DoubleProperty to an ObjectProperty<Double>, which is the type a
        // TableColumn<FiboLevelModel, Double> needs.
        valueCol.setCellValueFactory(cellData -> cellData.getValue().levelProperty().asObject());
        // DoubleStringConverter turns blank input into null, which the commit handler below treats
        // as a cancelled edit.
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        valueCol.setOnEditCommit(event -> {
            // On a null value the model is left alone and refresh redraws the cell from the
            // unchanged model, so the tool is not touched either.
            if (event.getNewValue() == null) {
                levelsTable.refresh();
                return;
            }
            // The model is updated first so that the rebuild below, which reads every row, already
            // sees the new value.
            event.getRowValue().setLevel(event.getNewValue());
            updateToolLevels(levelsTool, levelsTable.getItems());
            controller.requestRedraw();
        });
        valueCol.setPrefWidth(80);

        TableColumn<FiboLevelModel, String> descCol = new TableColumn<>("Description");
        descCol.setCellValueFactory(cellData -> cellData.getValue().descriptionProperty());
        descCol.setCellFactory(TextFieldTableCell.forTableColumn());
        descCol.setOnEditCommit(event -> {
            // The edited text replaces the row's description, which updateToolLevels passes on as
            // the Level label.
            event.getRowValue().setDescription(event.getNewValue());
            updateToolLevels(levelsTool, levelsTable.getItems());
            controller.requestRedraw();
        });
        descCol.setPrefWidth(120);

        TableColumn<FiboLevelModel, Color> colorCol = new TableColumn<>("Color");
        colorCol.setCellValueFactory(cellData -> cellData.getValue().colorProperty());
        // Each cell owns one ColorPicker, which is reused as the table recycles the cell across
        // rows.
        colorCol.setCellFactory(column -> {
            return new TableCell<FiboLevelModel, Color>() {
                private final ColorPicker colorPicker = new ColorPicker();

                @Override
                protected void updateItem(Color item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty or placeholder rows show no picker.
                    if (empty || item == null) {
                        setGraphic(null);
                    } else {
                        colorPicker.setValue(item);
                        // The handler is replaced on each update so only one is active, and
                        // getIndex is read when the action fires, so it targets the row the
                        // recycled cell currently shows.
                        colorPicker.setOnAction(event -> {
                            getTableView().getItems().get(getIndex()).setColor(colorPicker.getValue());
                            updateToolLevels(levelsTool, levelsTable.getItems());
                            controller.requestRedraw();
                        });
                        setGraphic(colorPicker);
                    }
                }
            };
        });
        colorCol.setPrefWidth(100);

        TableColumn<FiboLevelModel, LineStyle> styleCol = new TableColumn<>("Style");
        styleCol.setCellValueFactory(cellData -> cellData.getValue().styleProperty());
        styleCol.setCellFactory(column -> {
            return new TableCell<FiboLevelModel, LineStyle>() {
                private final ComboBox<LineStyle> styleCombo = new ComboBox<>();
                {
                    // The instance initializer fills the choices once for each cell, not on every
                    // updateItem call.
                    styleCombo.getItems().addAll(LineStyle.values());
                }

                @Override
                protected void updateItem(LineStyle item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setGraphic(null);
                    } else {
                        // setValue comes before setOnAction here, so setting the shown value does
                        // not trigger the new handler.
                        styleCombo.setValue(item);
                        styleCombo.setOnAction(event -> {
                            // This is FiboLevelModel.setStyle(LineStyle), which sets the row's
                            // line style, not the Node CSS setStyle.
                            getTableView().getItems().get(getIndex()).setStyle(styleCombo.getValue());
                            updateToolLevels(levelsTool, levelsTable.getItems());
                            controller.requestRedraw();
                        });
                        setGraphic(styleCombo);
                    }
                }
            };
        });
        styleCol.setPrefWidth(100);

        TableColumn<FiboLevelModel, Boolean> visibleCol = new TableColumn<>("Show");
        visibleCol.setCellValueFactory(cellData -> cellData.getValue().visibleProperty());
        // CheckBoxTableCell uses the BooleanProperty from the cell value factory, so a click
        // writes straight into the row's visibleProperty.
        visibleCol.setCellFactory(CheckBoxTableCell.forTableColumn(visibleCol));
        // The Show checkbox cell binds straight to visibleProperty, so the model already holds the
        // new value; this handler only pushes the list to the tool. A CheckBoxTableCell bound to a
        // property may not fire edit commits at all, so the levels list below also pushes
        // visibility changes to the tool.
        visibleCol.setOnEditCommit(event -> {
            updateToolLevels(levelsTool, levelsTable.getItems());
            controller.requestRedraw();
        });
        visibleCol.setPrefWidth(50);

        // The column order here sets the display order: level, description, color, style,
        // visibility.
        levelsTable.getColumns().addAll(valueCol, descCol, colorCol, styleCol, visibleCol);

        // Заполняем данными из инструмента
        ObservableList<FiboLevelModel> levelsData = FXCollections.observableArrayList(
                model -> new Observable[] { model.visibleProperty() });
        // The extractor makes the list report an update change whenever a row's visibleProperty
        // changes. One rebuild covers every row, so the listener pushes once and returns; add,
        // remove and clear changes are not updates and are pushed by the buttons themselves.
        levelsData.addListener((ListChangeListener<FiboLevelModel>) change -> {
            while (change.next()) {
                if (change.wasUpdated()) {
                    updateToolLevels(levelsTool, levelsTable.getItems());
                    controller.requestRedraw();
                    return;
                }
            }
        });
        // A null level list from the tool yields an empty table rather than an exception.
        if (levelsTool.getLevels() != null) {
            for (Level level : levelsTool.getLevels()) {
                // Each Level is copied into its own model, so edits change the models and reach
                // the tool only through updateToolLevels.
                levelsData.add(new FiboLevelModel(level));
            }
        }
        levelsTable.setItems(levelsData);

        // Кнопки управления уровнями
        HBox buttonsBox = new HBox(10);

        Button addBtn = new Button("Add");
        addBtn.setOnAction(e -> {
            // Add always appends the same 1.618 orange row at the end; duplicates of an existing
            // level are allowed.
            FiboLevelModel newLevel = new FiboLevelModel(1.618, "161.8%", Color.ORANGE, LineStyle.SOLID, true);
            levelsTable.getItems().add(newLevel);
            updateToolLevels(levelsTool, levelsTable.getItems());
            controller.requestRedraw();
        });

        Button deleteBtn = new Button("Delete");
        deleteBtn.setOnAction(e -> {
            // With nothing selected the button does nothing, and the tool is not rewritten.
            FiboLevelModel selected = levelsTable.getSelectionModel().getSelectedItem();
            if (selected != null) {
                levelsTable.getItems().remove(selected);
                updateToolLevels(levelsTool, levelsTable.getItems());
                controller.requestRedraw();
            }
        });

        Button defaultsBtn = new Button("Defaults");
        defaultsBtn.setOnAction(e -> {
            // clear and addAll produce add and remove changes, not updates, so the list listener
            // ignores them and the explicit push below is needed. For a HasLevels type that
            // getDefaultLevelsForTool does not match, the table and the tool end up empty.
            levelsTable.getItems().clear();
            levelsTable.getItems().addAll(getDefaultLevelsForTool(levelsTool));
            updateToolLevels(levelsTool, levelsTable.getItems());
            controller.requestRedraw();
        });

        buttonsBox.getChildren().addAll(addBtn, deleteBtn, defaultsBtn);

        levelsBox.getChildren().addAll(levelsTable, buttonsBox);
        return levelsBox;
    }

    /**
     * Вкладка STYLE - для всех, содержимое адаптируется к типу
     */
    private static VBox createStyleTab(AbstractDrawingTool tool, ChartAreaController controller) {
        // Builds fill controls for HasFillProperties tools, then a shared options grid with extend
        // options for Retracement and Fan, label position, and price and percent checkboxes.
        VBox styleBox = new VBox(15);
        styleBox.setPadding(new Insets(15));

        // Заливка - только для инструментов, которые её поддерживают
        if (tool instanceof HasFillProperties) {
            // The cast is guarded by the instanceof check; both controls below write to the tool
            // and then request a redraw.
            HasFillProperties fillProps = (HasFillProperties) tool;

            Label fillLabel = new Label("Fill Settings:");
            fillLabel.setStyle("-fx-font-weight: bold;");

            GridPane fillGrid = new GridPane();
            fillGrid.setHgap(10);
            fillGrid.setVgap(10);
            // The left padding of 20 indents the fill controls under their bold header.
            fillGrid.setPadding(new Insets(0, 0, 0, 20));

            int fillRow = 0;

            fillGrid.add(new Label("Fill Color:"), 0, fillRow);
            ColorPicker fillColorPicker = new ColorPicker(fillProps.getFillColor());
            fillColorPicker.setPrefWidth(200);
            fillColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                fillProps.setFillColor(newVal);
                controller.requestRedraw();
            });
            fillGrid.add(fillColorPicker, 1, fillRow++);

            fillGrid.add(new Label("Fill Opacity:"), 0, fillRow);
            // The slider spans 0 to 1 and starts at the tool's opacity; the side label shows it as
            // a whole percent, so 0.25 reads "25%".
            Slider fillSlider = new Slider(0, 1, fillProps.getFillOpacity());
            fillSlider.setPrefWidth(150);
            fillSlider.setShowTickLabels(true);
            fillSlider.setShowTickMarks(true);
            // A major tick unit of 0.25 labels 0, 0.25, 0.5, 0.75 and 1.
            fillSlider.setMajorTickUnit(0.25);
            Label opacityValue = new Label(String.format("%.0f%%", fillSlider.getValue() * 100));
            opacityValue.setPrefWidth(40);
            fillSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
                // The listener fires on every step while the slider is dragged, so the tool and
                // the percent label stay in step and each step triggers a redraw.
                fillProps.setFillOpacity(newVal.doubleValue());
                opacityValue.setText(String.format("%.0f%%", newVal.doubleValue() * 100));
                controller.requestRedraw();
            });
            HBox opacityBox = new HBox(5);
            opacityBox.getChildren().addAll(fillSlider, opacityValue);
            fillGrid.add(opacityBox, 1, fillRow++);

            // The trailing separator divides the fill section from the options grid added below.
            styleBox.getChildren().addAll(fillLabel, fillGrid, new Separator());
        }

        // Для инструментов без заливки просто пропускаем

        // Дополнительные опции
        GridPane optionsGrid = new GridPane();
        optionsGrid.setHgap(10);
        optionsGrid.setVgap(10);

        // This counter is separate from fillRow because the options live in their own grid.
        int row = 0;

        // Extend опции - только для Ретр и Фан
        if (tool instanceof FibonacciRetracementTool || tool instanceof FibonacciFanTool) {
            Label extendLabel = new Label("Extend Options:");
            extendLabel.setStyle("-fx-font-weight: bold;");
            optionsGrid.add(extendLabel, 0, row++, 2, 1);

            CheckBox extendLeft = new CheckBox("Extend left");
            extendLeft.setSelected(false);
            optionsGrid.add(extendLeft, 1, row++);

            CheckBox extendRight = new CheckBox("Extend right");
            extendRight.setSelected(false);
            optionsGrid.add(extendRight, 1, row++);
        }

        // Настройки меток
        Label labelLabel = new Label("Label Settings:");
        labelLabel.setStyle("-fx-font-weight: bold;");
        optionsGrid.add(labelLabel, 0, row++, 2, 1);

        optionsGrid.add(new Label("Label Position:"), 0, row);
        ComboBox<String> labelPositionCombo = new ComboBox<>();
        labelPositionCombo.getItems().addAll("Left", "Right", "Center");
        labelPositionCombo.setValue("Right");
        labelPositionCombo.setPrefWidth(200);
        optionsGrid.add(labelPositionCombo, 1, row++);

        CheckBox showPrices = new CheckBox("Show prices");
        showPrices.setSelected(true);
        optionsGrid.add(showPrices, 1, row++);

        CheckBox showPercents = new CheckBox("Show percents");
        showPercents.setSelected(true);
        optionsGrid.add(showPercents, 1, row++);

        // When fill controls exist they sit above this grid, because they were added to styleBox
        // first.
        styleBox.getChildren().add(optionsGrid);
        return styleBox;
    }

    /**
     * Обновляет уровни в инструменте
     */
    private static void updateToolLevels(HasLevels tool, ObservableList<FiboLevelModel> levelModels) {
        // Rebuilds the tool's entire level list from the table rows in display order, so row order
        // becomes level order. The third Level argument is always the constant 0.15, whatever
        // value the tool's original levels held in that position.
        List<Level> newLevels = new ArrayList<>();
        for (FiboLevelModel model : levelModels) {
            newLevels.add(new Level(model.getLevel(), model.getColor(), 0.15,
                    model.getDescription(), model.isVisible(), model.getStyle()));
        }
        // The tool receives a fresh list on every call, never the table's own list.
        tool.setLevels(newLevels);
    }

    /**
     * Возвращает уровни по умолчанию в зависимости от типа инструмента
     */
    private static ObservableList<FiboLevelModel> getDefaultLevelsForTool(HasLevels tool) {
        // A new list is built on each call, so clearing or editing the table never changes a
        // shared preset.
        ObservableList<FiboLevelModel> defaults = FXCollections.observableArrayList();

        // The first matching type wins, and any HasLevels type not listed here gets an empty list.
        if (tool instanceof FibonacciRetracementTool) {
            defaults.addAll(
                    new FiboLevelModel(0.0, "0.0%", Color.rgb(160, 160, 255), LineStyle.SOLID, true),
                    new FiboLevelModel(0.236, "23.6%", Color.rgb(120, 200, 255), LineStyle.SOLID, true),
                    new FiboLevelModel(0.382, "38.2%", Color.rgb(80, 220, 255), LineStyle.SOLID, true),
                    new FiboLevelModel(0.5, "50.0%", Color.rgb(100, 220, 180), LineStyle.SOLID, true),
                    new FiboLevelModel(0.618, "61.8%", Color.rgb(180, 255, 170), LineStyle.SOLID, true),
                    new FiboLevelModel(0.786, "78.6%", Color.rgb(200, 150, 240), LineStyle.SOLID, true),
                    new FiboLevelModel(1.0, "100.0%", Color.rgb(255, 190, 140), LineStyle.SOLID, true)
            );
        } else if (tool instanceof FibonacciFanTool) {
            // The Fan preset leaves out the 0 and 1 levels that the Retracement preset includes.
            defaults.addAll(
                    new FiboLevelModel(0.236, "23.6%", Color.SKYBLUE, LineStyle.SOLID, true),
                    new FiboLevelModel(0.382, "38.2%", Color.DODGERBLUE, LineStyle.SOLID, true),
                    new FiboLevelModel(0.5, "50.0%", Color.CORNFLOWERBLUE, LineStyle.SOLID, true),
                    new FiboLevelModel(0.618, "61.8%", Color.ROYALBLUE, LineStyle.SOLID, true),
                    new FiboLevelModel(0.786, "78.6%", Color.MEDIUMBLUE, LineStyle.SOLID, true)
            );
        } else if (tool instanceof FibonacciTimeZonesTool) {
            // Time zone levels are the Fibonacci numbers 1, 2, 3, 5, 8, 13 and 21, with plain
            // number labels instead of percentages.
            defaults.addAll(
                    new FiboLevelModel(1.0, "1", Color.DARKCYAN, LineStyle.SOLID, true),
                    new FiboLevelModel(2.0, "2", Color.DARKCYAN, LineStyle.SOLID, true),
                    new FiboLevelModel(3.0, "3", Color.DARKCYAN, LineStyle.SOLID, true),
                    new FiboLevelModel(5.0, "5", Color.DARKCYAN, LineStyle.SOLID, true),
                    new FiboLevelModel(8.0, "8", Color.DARKCYAN, LineStyle.SOLID, true),
                    new FiboLevelModel(13.0, "13", Color.DARKCYAN, LineStyle.SOLID, true),
                    new FiboLevelModel(21.0, "21", Color.DARKCYAN, LineStyle.SOLID, true)
            );
        } else if (tool instanceof FibonacciExpansionTool || tool instanceof ExpansionTool) {
            // FibonacciExpansionTool and ExpansionTool share one preset, which runs from 0 up to
            // 4.236.
            defaults.addAll(
                    new FiboLevelModel(0.0, "0.0%", Color.DARKORANGE, LineStyle.SOLID, true),
                    new FiboLevelModel(0.382, "38.2%", Color.DODGERBLUE, LineStyle.SOLID, true),
                    new FiboLevelModel(0.618, "61.8%", Color.DODGERBLUE, LineStyle.SOLID, true),
                    new FiboLevelModel(1.0, "100.0%", Color.DODGERBLUE, LineStyle.SOLID, true),
                    new FiboLevelModel(1.618, "161.8%", Color.DODGERBLUE, LineStyle.SOLID, true),
                    new FiboLevelModel(2.618, "261.8%", Color.DODGERBLUE, LineStyle.SOLID, true),
                    new FiboLevelModel(4.236, "423.6%", Color.DODGERBLUE, LineStyle.SOLID, true)
            );
        } else if (tool instanceof FibonacciArcTool) {
            defaults.addAll(
                    new FiboLevelModel(0.236, "23.6%", Color.MEDIUMPURPLE, LineStyle.SOLID, true),
                    new FiboLevelModel(0.382, "38.2%", Color.MEDIUMPURPLE, LineStyle.SOLID, true),
                    new FiboLevelModel(0.5, "50.0%", Color.MEDIUMPURPLE, LineStyle.SOLID, true),
                    new FiboLevelModel(0.618, "61.8%", Color.MEDIUMPURPLE, LineStyle.SOLID, true),
                    new FiboLevelModel(0.786, "78.6%", Color.MEDIUMPURPLE, LineStyle.SOLID, true),
                    new FiboLevelModel(1.0, "100.0%", Color.MEDIUMPURPLE, LineStyle.SOLID, true)
            );
        }

        return defaults;
    }

    // Вспомогательный класс для таблицы
    public static class FiboLevelModel {
        /**
         * Each column value is a JavaFX property, so the table cells can bind to it and the
         * visible extractor can observe it; the fields are final, so a row keeps the same property
         * objects for its whole life.
         */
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

        public FiboLevelModel(Level level) {
            // The Level label becomes the description, and value, color, line style and visibility
            // are copied as they are.
            this(level.getValue(), level.getLabel(), level.getColor(), level.getLineStyle(), level.isVisible());
        }

        /**
         * Plain delegating accessors; the Property methods hand out the live property objects the
         * table binds to.
         */
        public double getLevel() { return level.get(); }
        public void setLevel(double value) { level.set(value); }
        public DoubleProperty levelProperty() { return level; }

        public String getDescription() { return description.get(); }
        public void setDescription(String value) { description.set(value); }
        public StringProperty descriptionProperty() { return description; }

        public Color getColor() { return color.get(); }
        public void setColor(Color value) { color.set(value); }
        public ObjectProperty<Color> colorProperty() { return color; }

        public LineStyle getStyle() { return style.get(); }
        public void setStyle(LineStyle value) { style.set(value); }
        public ObjectProperty<LineStyle> styleProperty() { return style; }

        public boolean isVisible() { return visible.get(); }
        public void setVisible(boolean value) { visible.set(value); }
        public BooleanProperty visibleProperty() { return visible; }
    }
}
