/*
 * Runs the modal properties dialog for one chart drawing tool, held by a controller that keeps the
 * tool list and a timestamp map keyed by tool. showEditDialog highlights the tool and enters edit
 * mode, then builds tabs: Common styling for every tool, a Parameters form picked by the tool's
 * concrete type, a Fibo Levels table for Fibonacci retracements, and a Visualization timeframe
 * panel. Almost every control writes its change straight into the tool through a listener and
 * calls redrawAll, so the chart follows the dialog live. Closing through a dialog button runs the
 * result converter, which leaves edit mode. The Delete button removes the tool from both the list
 * and the timestamp map.
 */
package com.zalronix.chart.simple;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Holds a chart's drawing tools and its timeframe code; the edit dialog reads and mutates tools in
 * place. If a tool passed to showEditDialog is not in drawingTools, indexOf gives -1, so its
 * default name ends in 0 and Delete removes nothing from the list.
 */
public class SimpleChartController {
    
    /**
     * Timeframe code used as the first word of the edit dialog's title; when it is null the dialog
     * uses an empty prefix, so the title then starts with a space.
     */
    private String timeframe = "H1";
    
    // Список рисовальных инструментов
    private final List<DrawingTool> drawingTools = new ArrayList<>();

    // Временные метки, привязанные к инструментам
    private final Map<DrawingTool, List<LocalDateTime>> toolTimestamps = new HashMap<>();

    // ============= ИНТЕРФЕЙС ИНСТРУМЕНТОВ =============
    public interface DrawingTool {
        /**
         * draw and hitTest both receive this controller alongside the GraphicsContext or the point
         * to test. showEditDialog calls setSelected(true) to highlight the tool being edited and
         * uses getToolType in both the dialog title and the default name.
         */
        void draw(GraphicsContext gc, SimpleChartController controller);
        boolean hitTest(double x, double y, SimpleChartController controller);
        void setSelected(boolean selected);
        boolean isSelected();
        String getToolType();
        // Методы для отрисовки под графиком
        default boolean isDrawAsBackground() { return false; }
        /**
         * Tools that keep these defaults always report false and drop the setter's argument, so
         * neither the Draw object as background checkbox nor the OK handler changes them; a tool
         * must override both methods for the flag to persist.
         */
        default void setDrawAsBackground(boolean background) {}
    }

    
    /**
     * Mutable row of the Fibo Levels table: level holds the ratio text exactly as typed and
     * description holds its percent text. The table's edit-commit handlers assign these fields
     * directly, and the Add button's sort parses level as a double.
     */
    private static class FibonacciLevel {
        String level;
        String description;
        FibonacciLevel(String level, String description) {
            this.level = level;
            this.description = description;
        }
    }
    


    /**
     * Диалог редактирования начальных параметров инструмента
     */
    public void showEditDialog(DrawingTool tool) {
        // A null tool returns before anything is touched, so there is no highlight, no edit mode
        // and no redraw.
        if (tool == null) return;
        
        // Подсвечиваем инструмент
        tool.setSelected(true);
        // Selection and edit mode are switched on, and the chart redrawn, before the dialog is
        // built, so the tool already shows as highlighted while the modal dialog blocks in
        // showAndWait. Only the result converter and the Delete action leave edit mode again.
        enableEditMode(tool);
        redrawAll();
        
        // Создаем диалог с изменяемым размером
        Dialog<ButtonType> dialog = new Dialog<>();
        
        String prefix = (timeframe != null) ? timeframe : "";
        // The title number combines list position with a random part: at index 2 it is 3 * 10000
        // plus an int from 0 to 99998, i.e. 30000 to 129998; a tool not in the list gets only the
        // random part. It differs on every opening.
        int toolIndex = drawingTools.indexOf(tool);
        int toolNumber = (toolIndex >= 0) ?
            (toolIndex + 1) * 10000 + (int)(Math.random() * 99999) :
            (int)(Math.random() * 99999);
        
        // With timeframe H1 and a tool whose getToolType returns T, the title reads like "H1 T
        // 35871".
        dialog.setTitle(prefix + " " + tool.getToolType() + " " + toolNumber);
        dialog.setResizable(true);
        dialog.getDialogPane().setPrefSize(400, 350);
        // The owner is set only when getOwnerWindow returns a window; otherwise the dialog opens
        // without one. initOwner has to be called before the dialog is shown, which is why it
        // happens here during construction.
        if (getOwnerWindow() != null) {
            dialog.initOwner(getOwnerWindow());
        }
        
        // Создаем TabPane
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed by the user, so the tab set assembled below stays fixed for the
        // life of the dialog.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        
        // ========== ВКЛАДКА "COMMON" ==========
        Tab commonTab = new Tab("Common");
        
        GridPane commonGrid = new GridPane();
        commonGrid.setHgap(10);
        commonGrid.setVgap(10);
        commonGrid.setPadding(new Insets(15));
        
        // Default name is the tool type plus its 1-based list position: a type string T at index 0
        // gives "T 1". The position is looked up again here rather than reusing toolIndex.
        TextField nameField = new TextField(tool.getToolType() + " " + (drawingTools.indexOf(tool) + 1));
        commonGrid.add(new Label("Name:"), 0, 0);
        commonGrid.add(nameField, 1, 0);
        
        TextField descField = new TextField();
        commonGrid.add(new Label("Description:"), 0, 1);
        commonGrid.add(descField, 1, 1);
        
        Label styleLabel = new Label("Style:");
        // The picker starts from getToolColor, and its listener applies each pick to the tool at
        // once, so the chart recolours while the dialog is still open, not only on OK.
        ColorPicker colorPicker = new ColorPicker(getToolColor(tool));
        colorPicker.valueProperty().addListener((obs, old, newVal) -> {
            applyColorToTool(tool, newVal);
            redrawAll();
        });
        
        // The box is seeded from getToolLineStyle and hands the chosen string unchanged to
        // applyLineStyleToTool, so both sides work with these four names.
        ComboBox<String> styleBox = new ComboBox<>();
        styleBox.getItems().addAll("Solid", "Dash", "Dot", "Dash-Dot");
        styleBox.setValue(getToolLineStyle(tool));
        styleBox.valueProperty().addListener((obs, old, newVal) -> {
            applyLineStyleToTool(tool, newVal);
            redrawAll();
        });
        
        // Widths 1 to 5 are offered; the box is seeded from getToolLineWidth and each pick is
        // applied live.
        ComboBox<Integer> widthBox = new ComboBox<>();
        widthBox.getItems().addAll(1, 2, 3, 4, 5);
        widthBox.setValue(getToolLineWidth(tool));
        widthBox.valueProperty().addListener((obs, old, newVal) -> {
            // Guards against a cleared ComboBox value reaching applyLineWidthToTool; a null
            // selection neither applies a width nor redraws.
            if (newVal != null) {
                applyLineWidthToTool(tool, newVal);
                redrawAll();
            }
        });
        
        // Colour, line style and width share one HBox at column 1 of row 2, beside the Style label
        // in column 0.
        HBox styleBox2 = new HBox(10, colorPicker, styleBox, widthBox);
        commonGrid.add(styleLabel, 0, 2);
        commonGrid.add(styleBox2, 1, 2);
        
        // ✅ ЧЕКБОКС "РИСОВАТЬ ОБЪЕКТ ПОД ГРАФИКОМ" ВО ВКЛАДКЕ COMMON
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        // The checkbox is seeded before its listener is attached, so opening the dialog does not
        // call setDrawAsBackground itself; the same seed-then-listen order is used for every
        // control below. Each later toggle writes the flag and redraws.
        backgroundCheck.setSelected(tool.isDrawAsBackground());
        backgroundCheck.selectedProperty().addListener((obs, old, newVal) -> {
            tool.setDrawAsBackground(newVal);
            redrawAll();
        });
        // Placed in column 1 of row 3 with no label, so it lines up under the value column of the
        // rows above.
        commonGrid.add(backgroundCheck, 1, 3);
        
        commonTab.setContent(commonGrid);
        tabPane.getTabs().add(commonTab);
        
        // ========== ВКЛАДКА "PARAMETERS" ==========
        if (hasCoordinates(tool)) {
            // Only tools for which hasCoordinates returns true get a Parameters tab. The form
            // comes from an instanceof chain, and only the first matching branch runs, so a type
            // matching several branches gets the earlier form, and a type matching none gets an
            // empty tab.
            Tab paramsTab = new Tab("Parameters");
            
            GridPane paramsGrid = new GridPane();
            paramsGrid.setHgap(10);
            paramsGrid.setVgap(10);
            paramsGrid.setPadding(new Insets(15));
            
            // row is the next free grid row; each branch advances it as it lays out rows in four
            // columns: label, time, label, value.
            int row = 0;
            
            if (tool instanceof TrendLine) {
                // Each point shows its X as a time and its Y as a price. Only the value fields get
                // listeners: an accepted value keeps the point's current X and replaces Y,
                // building a new Point2D because JavaFX Point2D is immutable.
                TrendLine trendLine = (TrendLine) tool;
                
                // X is truncated to int before formatTime, so an X of 12.7 is displayed as the
                // time for 12.
                TextField startTimeField = new TextField(formatTime((int)trendLine.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(trendLine.getStartPoint().getY()));
                paramsGrid.add(new Label("Date:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                TextField endTimeField = new TextField(formatTime((int)trendLine.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(trendLine.getEndPoint().getY()));
                paramsGrid.add(new Label("Date:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                row++;
                
                // Обработчики для полей
                addValueFieldListener(startValueField, newVal -> {
                    // X is read from the tool when the edit is committed, not captured when the
                    // dialog opened, so it reflects the point as it is at that moment.
                    trendLine.setStartPoint(new Point2D(trendLine.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    trendLine.setEndPoint(new Point2D(trendLine.getEndPoint().getX(), newVal));
                    redrawAll();
                });

                // ✅ ЧЕКБОКСЫ ДЛЯ ТРЕНДОВОЙ ЛИНИИ
                CheckBox rayRightCheck = new CheckBox("Ray right");
                // The two ray flags are independent: either end, both or neither can be extended,
                // and each toggle is written to the line and redrawn at once.
                rayRightCheck.setSelected(trendLine.isRayRight());
                rayRightCheck.selectedProperty().addListener((obs, old, newVal) -> {
                    trendLine.setRayRight(newVal);
                    redrawAll();
                });
                // Each ray checkbox spans two columns, so Ray right takes columns 0-1 and Ray left
                // columns 2-3 of the same row.
                paramsGrid.add(rayRightCheck, 0, row, 2, 1);
                
                CheckBox rayLeftCheck = new CheckBox("Ray left");
                rayLeftCheck.setSelected(trendLine.isRayLeft());
                rayLeftCheck.selectedProperty().addListener((obs, old, newVal) -> {
                    trendLine.setRayLeft(newVal);
                    redrawAll();
                });
                paramsGrid.add(rayLeftCheck, 2, row, 2, 1);
                
            } else if (tool instanceof HorizontalLine) {
                // The price field is wired here directly: the value is committed on Enter through
                // setOnAction and again when focus leaves the field. Text that does not parse as a
                // double is ignored and the line keeps its price.
                HorizontalLine hLine = (HorizontalLine) tool;
                
                TextField priceField = new TextField(formatPrice(hLine.getPrice()));
                paramsGrid.add(new Label("Price:"), 0, row);
                paramsGrid.add(priceField, 1, row);
                
                // hLine is already effectively final, so this alias only gives the lambdas below a
                // second name for the same line.
                final HorizontalLine finalHLine = hLine;
                priceField.setOnAction(e -> {
                    try {
                        double newVal = Double.parseDouble(priceField.getText().trim());
                        finalHLine.setPrice(newVal);
                        redrawAll();
                    } catch (NumberFormatException ex) {}
                });
                // newVal false means the field just lost focus; gaining focus does nothing.
                // Pressing Enter and then tabbing away parses and sets the same price twice, each
                // time followed by a redraw.
                priceField.focusedProperty().addListener((obs, old, newVal) -> {
                    if (!newVal) {
                        try {
                            double newVal2 = Double.parseDouble(priceField.getText().trim());
                            finalHLine.setPrice(newVal2);
                            redrawAll();
                        } catch (NumberFormatException ex) {}
                    }
                });
                
            } else if (tool instanceof VerticalLine) {
                VerticalLine vLine = (VerticalLine) tool;
                
                // The line's int index is displayed as a time; addIntFieldListener hands each
                // accepted integer to setIndex, followed by a redraw.
                TextField timeField = new TextField(formatTime(vLine.getIndex()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(timeField, 1, row);
                
                addIntFieldListener(timeField, newVal -> {
                    vLine.setIndex(newVal);
                    redrawAll();
                });
                
            } else if (tool instanceof FibonacciRetracementTool) {
                // Same two-point layout as the trend line, followed by a separator and the
                // label-side selector; this tool also receives the Fibo Levels tab built further
                // down.
                FibonacciRetracementTool fiboTool = (FibonacciRetracementTool) tool;
                
                TextField startTimeField = new TextField(formatTime((int)fiboTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(fiboTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                TextField endTimeField = new TextField(formatTime((int)fiboTool.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(fiboTool.getEndPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                row++;
                
                addValueFieldListener(startValueField, newVal -> {
                    fiboTool.setStartPoint(new Point2D(fiboTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    fiboTool.setEndPoint(new Point2D(fiboTool.getEndPoint().getX(), newVal));
                    redrawAll();
                });
                
                // Добавляем разделитель
                paramsGrid.add(new Separator(), 0, row, 4, 1);
                row++;
                
                // Поле для выбора позиции подписи
                Label labelPositionLabel = new Label("Label Position:");
                ComboBox<String> labelPositionBox = new ComboBox<>();
                labelPositionBox.getItems().addAll("Left", "Right");
                // The box shows whatever getLabelPosition returns, and picking Left or Right
                // passes that exact string to setLabelPosition.
                labelPositionBox.setValue(fiboTool.getLabelPosition());
                paramsGrid.add(labelPositionLabel, 0, row);
                paramsGrid.add(labelPositionBox, 1, row, 3, 1);
                
                labelPositionBox.valueProperty().addListener((obs, old, newVal) -> {
                    fiboTool.setLabelPosition(newVal);
                    redrawAll();
                });
                
            } else if (tool instanceof RectangleTool) {
                // Anchors as above, then fill controls: Show Fill toggles the fill, while colour
                // and opacity are edited in separate controls and recombined into one Color for
                // setFillColor.
                RectangleTool rectTool = (RectangleTool) tool;
                
                TextField startTimeField = new TextField(formatTime((int)rectTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(rectTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                TextField endTimeField = new TextField(formatTime((int)rectTool.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(rectTool.getEndPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                row++;
                
                addValueFieldListener(startValueField, newVal -> {
                    rectTool.setStartPoint(new Point2D(rectTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    rectTool.setEndPoint(new Point2D(rectTool.getEndPoint().getX(), newVal));
                    redrawAll();
                });
                
                // Разделитель
                paramsGrid.add(new Separator(), 0, row, 4, 1);
                row++;
                
                // ✅ УПРАВЛЕНИЕ ЗАЛИВКОЙ
                CheckBox showFillCheck = new CheckBox("Show Fill");
                showFillCheck.setSelected(rectTool.isShowFill());
                paramsGrid.add(showFillCheck, 0, row, 2, 1);
                
                Label fillColorLabel = new Label("Fill Color:");
                // The picker is built from the fill's RGB only, so it shows the colour at full
                // opacity; alpha is held by the slider, which starts at the fill's current
                // opacity.
                ColorPicker fillColorPicker = new ColorPicker(
                    Color.color(rectTool.getFillColor().getRed(), 
                                rectTool.getFillColor().getGreen(), 
                                rectTool.getFillColor().getBlue())
                );
                paramsGrid.add(fillColorLabel, 2, row);
                paramsGrid.add(fillColorPicker, 3, row);
                row++;
                
                Label opacityLabel = new Label("Opacity:");
                Slider opacitySlider = new Slider(0.0, 1.0, rectTool.getFillColor().getOpacity());
                opacitySlider.setShowTickLabels(true);
                paramsGrid.add(opacityLabel, 0, row);
                paramsGrid.add(opacitySlider, 1, row, 3, 1);
                
                // Обработчики для заливки (финальные переменные!)
                final RectangleTool finalRectTool = rectTool;
                
                showFillCheck.selectedProperty().addListener((obs, old, newVal) -> {
                    finalRectTool.setShowFill(newVal);
                    redrawAll();
                });
                
                fillColorPicker.valueProperty().addListener((obs, old, newColor) -> {
                    // Each fill listener rebuilds the Color from the picker's RGB and the slider's
                    // alpha: a red pick with the slider at 0.3 stores (1, 0, 0, 0.3). Moving the
                    // slider keeps the picked colour, and a new pick keeps the chosen opacity.
                    finalRectTool.setFillColor(Color.color(newColor.getRed(), newColor.getGreen(), newColor.getBlue(), opacitySlider.getValue()));
                    redrawAll();
                });
                
                opacitySlider.valueProperty().addListener((obs, old, newVal) -> {
                    Color currentColor = fillColorPicker.getValue();
                    finalRectTool.setFillColor(Color.color(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue(), newVal.doubleValue()));
                    redrawAll();
                });
                
            } else if (tool instanceof CircleTool) {
                // Centre and radii are edited here. The Radius Y field is laid out only when
                // isPerfectCircle is false; for a perfect circle each new X radius is copied into
                // Y, so the two stay equal.
                CircleTool circleTool = (CircleTool) tool;
                
                // ========== ПОЛЯ ЦЕНТРА ==========
                TextField centerTimeField = new TextField(formatTime((int)circleTool.getCenter().getX()));
                TextField centerValueField = new TextField(formatPrice(circleTool.getCenter().getY()));
                paramsGrid.add(new Label("Center Time:"), 0, row);
                paramsGrid.add(centerTimeField, 1, row);
                paramsGrid.add(new Label("Center Value:"), 2, row);
                paramsGrid.add(centerValueField, 3, row);
                row++;
                
                // ========== ПОЛЯ РАДИУСОВ ==========
                TextField radiusXField = new TextField(String.format("%.0f", circleTool.getRadiusX()));
                // Radii are displayed with no decimals, so a radius of 12.6 appears as 13 in the
                // field.
                TextField radiusYField = new TextField(String.format("%.0f", circleTool.getRadiusY()));
                paramsGrid.add(new Label("Radius X:"), 0, row);
                paramsGrid.add(radiusXField, 1, row);
                // Radius Y показываем только для неперфектного круга
                if (!circleTool.isPerfectCircle()) {
                    paramsGrid.add(new Label("Radius Y:"), 2, row);
                    paramsGrid.add(radiusYField, 3, row);
                }
                row++;
                
                // ========== ОБРАБОТЧИКИ ==========
                addValueFieldListener(centerValueField, newVal -> {
                    circleTool.setCenter(new Point2D(circleTool.getCenter().getX(), newVal));
                    redrawAll();
                });
                
                addValueFieldListener(radiusXField, newVal -> {
                    circleTool.setRadiusX(newVal);
                    // Если перфектный, обновляем и Y
                    if (circleTool.isPerfectCircle()) {
                        circleTool.setRadiusY(newVal);
                    }
                    redrawAll();
                });
                
                // The Y field is on screen only for non-perfect circles; committing it writes Y
                // alone and leaves X unchanged.
                addValueFieldListener(radiusYField, newVal -> {
                    circleTool.setRadiusY(newVal);
                    redrawAll();
                });
                
                // ========== РАЗДЕЛИТЕЛЬ ==========
                paramsGrid.add(new Separator(), 0, row, 4, 1);
                row++;
                
                // ========== УПРАВЛЕНИЕ ЗАЛИВКОЙ ==========
                CheckBox showFillCheck = new CheckBox("Show Fill");
                // Fill controls follow the rectangle's scheme: RGB in the picker, alpha in the
                // slider, merged into one Color on every change.
                showFillCheck.setSelected(circleTool.isShowFill());
                paramsGrid.add(showFillCheck, 0, row, 2, 1);
                
                Label fillColorLabel = new Label("Fill Color:");
                ColorPicker fillColorPicker = new ColorPicker(
                    Color.color(circleTool.getFillColor().getRed(),
                                circleTool.getFillColor().getGreen(),
                                circleTool.getFillColor().getBlue())
                );
                paramsGrid.add(fillColorLabel, 2, row);
                paramsGrid.add(fillColorPicker, 3, row);
                row++;
                
                Label opacityLabel = new Label("Opacity:");
                Slider opacitySlider = new Slider(0.0, 1.0, circleTool.getFillColor().getOpacity());
                opacitySlider.setShowTickLabels(true);
                paramsGrid.add(opacityLabel, 0, row);
                paramsGrid.add(opacitySlider, 1, row, 3, 1);
                
                // Обработчики заливки
                final CircleTool finalCircleTool = circleTool;
                showFillCheck.selectedProperty().addListener((obs, old, newVal) -> {
                    finalCircleTool.setShowFill(newVal);
                    redrawAll();
                });
                
                fillColorPicker.valueProperty().addListener((obs, old, newColor) -> {
                    finalCircleTool.setFillColor(Color.color(newColor.getRed(), 
                                                            newColor.getGreen(), 
                                                            newColor.getBlue(), 
                                                           opacitySlider.getValue()));
                    redrawAll();
                });
                
                opacitySlider.valueProperty().addListener((obs, old, newVal) -> {
                    Color currentColor = fillColorPicker.getValue();
                    finalCircleTool.setFillColor(Color.color(currentColor.getRed(), 
                                                     currentColor.getGreen(), 
                                                     currentColor.getBlue(), 
                                                     newVal.doubleValue()));
                    redrawAll();
                });
                
            } else if (tool instanceof ParallelChannel) {
                // Two anchor rows plus a third row for the channel's second line, whose price is
                // displayed as an absolute value rather than as the stored offset.
                ParallelChannel channelTool = (ParallelChannel) tool;
                
                // ========== ПОЛЯ ТОЧЕК НА ГРАФИКЕ ==========
                TextField startTimeField = new TextField(formatTime((int)channelTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(channelTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Date:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                TextField endTimeField = new TextField(formatTime((int)channelTool.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(channelTool.getEndPoint().getY()));
                paramsGrid.add(new Label("Date:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                row++;
                
                // ========== ПОЛЯ СМЕЩЕНИЯ ==========
                double offsetValue = channelTool.getStartPoint().getY() + channelTool.getPriceOffset();
                
                // Поле даты для смещения (показывает время первой точки)
                TextField offsetTimeField = new TextField(formatTime((int)channelTool.getStartPoint().getX()));
                // Поле цены для смещения
                TextField offsetValueField = new TextField(formatPrice(offsetValue));
                
                // The third row shows start price plus getPriceOffset: with start Y 1.1000 and
                // offset 0.0050 the field shows 1.1050, and its time repeats the first point's
                // time. Entering 1.1100 stores offset 1.1100 - 1.1000 = 0.0100, measured from the
                // start price at the moment of the edit.
                paramsGrid.add(new Label("Date:"), 0, row);
                paramsGrid.add(offsetTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(offsetValueField, 3, row);
                row++;
                
                // ========== ОБРАБОТЧИКИ ДЛЯ ТОЧЕК НА ГРАФИКЕ ==========
                addValueFieldListener(startValueField, newVal -> {
                    channelTool.setStartPoint(new Point2D(channelTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    channelTool.setEndPoint(new Point2D(channelTool.getEndPoint().getX(), newVal));
                    redrawAll();
                });
                
                // ========== ОБРАБОТЧИК ДЛЯ СМЕЩЕНИЯ ==========
                addValueFieldListener(offsetValueField, newVal -> {
                    // Обновляем только смещение, не меняя точки
                    channelTool.setPriceOffset(newVal - channelTool.getStartPoint().getY());
                    redrawAll();
                });
                
                // ========== ЧЕКБОКСЫ ЛУЧЕЙ ==========
                CheckBox rayRightCheck = new CheckBox("Ray right");
                rayRightCheck.setSelected(channelTool.isRayRight());
                rayRightCheck.selectedProperty().addListener((obs, old, newVal) -> {
                    channelTool.setRayRight(newVal);
                    redrawAll();
                });
                paramsGrid.add(rayRightCheck, 0, row, 2, 1);
                
                CheckBox rayLeftCheck = new CheckBox("Ray left");
                rayLeftCheck.setSelected(channelTool.isRayLeft());
                rayLeftCheck.selectedProperty().addListener((obs, old, newVal) -> {
                    channelTool.setRayLeft(newVal);
                    redrawAll();
                });
                // Ray right spans two columns and Ray left one, which leaves column 3 of the same
                // row free for the Fill checkbox.
                paramsGrid.add(rayLeftCheck, 2, row, 1, 1);
                
                CheckBox fillCheck = new CheckBox("Fill");
                fillCheck.setSelected(channelTool.isShowFill());
                fillCheck.selectedProperty().addListener((obs, old, newVal) -> {
                    channelTool.setShowFill(newVal);
                    redrawAll();
                });
                paramsGrid.add(fillCheck, 3, row);
                row++;

                // ========== РАЗДЕЛИТЕЛЬ ==========
                paramsGrid.add(new Separator(), 0, row, 4, 1);
                row++;

                // ========== УПРАВЛЕНИЕ ЗАЛИВКОЙ ==========
                Label fillColorLabel = new Label("Fill Color:");
                ColorPicker fillColorPicker = new ColorPicker(
                    Color.color(channelTool.getFillColor().getRed(),
                                channelTool.getFillColor().getGreen(),
                                channelTool.getFillColor().getBlue())
                );
                paramsGrid.add(fillColorLabel, 0, row);
                paramsGrid.add(fillColorPicker, 1, row);

                Label opacityLabel = new Label("Opacity:");
                // Unlike the other fill forms, colour and opacity share one row here, and the
                // slider also shows tick marks.
                Slider opacitySlider = new Slider(0.0, 1.0, channelTool.getFillColor().getOpacity());
                opacitySlider.setShowTickLabels(true);
                opacitySlider.setShowTickMarks(true);
                paramsGrid.add(opacityLabel, 2, row);
                paramsGrid.add(opacitySlider, 3, row);

                // Обработчики заливки
                final ParallelChannel finalChannelTool = channelTool;
                // These aliases name locals that are already effectively final; the listeners
                // below use them to merge the picker's RGB with the slider's alpha. Fill on or off
                // is the Fill checkbox two rows up, not a Show Fill box beside the colour.
                final ColorPicker finalFillPicker = fillColorPicker;
                final Slider finalOpacitySlider = opacitySlider;

                fillColorPicker.valueProperty().addListener((obs, old, newColor) -> {
                    finalChannelTool.setFillColor(Color.color(
                        newColor.getRed(), 
                        newColor.getGreen(), 
                        newColor.getBlue(), 
                        finalOpacitySlider.getValue()
                    ));
                    redrawAll();
                });

                opacitySlider.valueProperty().addListener((obs, old, val) -> {
                    Color c = finalFillPicker.getValue();
                    finalChannelTool.setFillColor(Color.color(
                        c.getRed(), 
                        c.getGreen(), 
                        c.getBlue(), 
                        val.doubleValue()
                    ));
                    redrawAll();
                });
                
            } else if (tool instanceof TriangleTool) {
                // Two anchor rows, then the same fill scheme as the rectangle: a Show Fill toggle,
                // RGB from the picker and alpha from the slider, merged on every change.
                TriangleTool triangleTool = (TriangleTool) tool;
                
                TextField startTimeField = new TextField(formatTime((int)triangleTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(triangleTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                TextField endTimeField = new TextField(formatTime((int)triangleTool.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(triangleTool.getEndPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                row++;
                
                addValueFieldListener(startValueField, newVal -> {
                    triangleTool.setStartPoint(new Point2D(triangleTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    triangleTool.setEndPoint(new Point2D(triangleTool.getEndPoint().getX(), newVal));
                    redrawAll();
                });
                
                // Разделитель
                paramsGrid.add(new Separator(), 0, row, 4, 1);
                row++;
                
                // ✅ УПРАВЛЕНИЕ ЗАЛИВКОЙ
                CheckBox showFillCheck = new CheckBox("Show Fill");
                showFillCheck.setSelected(triangleTool.isShowFill());
                paramsGrid.add(showFillCheck, 0, row, 2, 1);
                
                Label fillColorLabel = new Label("Fill Color:");
                ColorPicker fillColorPicker = new ColorPicker(
                    Color.color(triangleTool.getFillColor().getRed(),
                                triangleTool.getFillColor().getGreen(),
                                triangleTool.getFillColor().getBlue())
                );
                paramsGrid.add(fillColorLabel, 2, row);
                paramsGrid.add(fillColorPicker, 3, row);
                row++;
                
                Label opacityLabel = new Label("Opacity:");
                Slider opacitySlider = new Slider(0.0, 1.0, triangleTool.getFillColor().getOpacity());
                opacitySlider.setShowTickLabels(true);
                paramsGrid.add(opacityLabel, 0, row);
                paramsGrid.add(opacitySlider, 1, row, 3, 1);
                
                // Обработчики заливки (используем finalTriangleTool)
                final TriangleTool finalTriangleTool = triangleTool;
                
                showFillCheck.selectedProperty().addListener((obs, old, newVal) -> {
                    finalTriangleTool.setShowFill(newVal);
                    redrawAll();
                });
                
                fillColorPicker.valueProperty().addListener((obs, old, newColor) -> {
                    finalTriangleTool.setFillColor(Color.color(newColor.getRed(), 
                                                            newColor.getGreen(), 
                                                            newColor.getBlue(), 
                                                           opacitySlider.getValue()));
                    redrawAll();
                });
                
                opacitySlider.valueProperty().addListener((obs, old, newVal) -> {
                    Color currentColor = fillColorPicker.getValue();
                    finalTriangleTool.setFillColor(Color.color(currentColor.getRed(), 
                                                            currentColor.getGreen(), 
                                                            currentColor.getBlue(), 
                                                           newVal.doubleValue()));
                    redrawAll();
                });
                
            } else if (tool instanceof ArrowLineTool) {
                // Two anchor rows with value-only editing. row is not advanced after the second
                // row, which has no effect because nothing else is added to this form.
                ArrowLineTool arrowLineTool = (ArrowLineTool) tool;
                
                TextField startTimeField = new TextField(formatTime((int)arrowLineTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(arrowLineTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                TextField endTimeField = new TextField(formatTime((int)arrowLineTool.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(arrowLineTool.getEndPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                
                addValueFieldListener(startValueField, newVal -> {
                    arrowLineTool.setStartPoint(new Point2D(arrowLineTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    arrowLineTool.setEndPoint(new Point2D(arrowLineTool.getEndPoint().getX(), newVal));
                    redrawAll();
                });
            } else if (tool instanceof TextLabel) {
            // The text spans columns 1-3, font size and colour share the next row, and the
            // position row shows time in column 1 and price in column 3, with column 2 left empty.
            TextLabel textLabel = (TextLabel) tool;
            
            // ✅ ТЕКСТ НА ПЕРВОМ МЕСТЕ (широкое поле)
            Label textLabelText = new Label("Text:");
            TextField textField = new TextField(textLabel.getText());
            textField.setPrefWidth(250);  // Предпочтительная ширина
            paramsGrid.add(textLabelText, 0, row);
            paramsGrid.add(textField, 1, row, 3, 1);
            row++;
            
            // ✅ РАЗМЕР ШРИФТА И ЦВЕТ В ОДНОЙ СТРОКЕ
            Label fontLabel = new Label("Font Size:");
            ComboBox<Integer> fontSizeBox = new ComboBox<>();
            fontSizeBox.getItems().addAll(8, 10, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48);
            fontSizeBox.setValue(textLabel.getFontSize());
            paramsGrid.add(fontLabel, 0, row);
            paramsGrid.add(fontSizeBox, 1, row);
            
            Label colorLabel = new Label("Color:");
            ColorPicker colorPicker = new ColorPicker(textLabel.getColor());
            paramsGrid.add(colorLabel, 2, row);
            paramsGrid.add(colorPicker, 3, row);
            row++;
            
            // ✅ ПОЗИЦИЯ (ИЗМЕНЯЕТСЯ ТОЛЬКО ЦЕНА)
            Label positionLabel = new Label("Position:");
            TextField timeField = new TextField(formatTime((int)textLabel.getPosition().getX()));
            TextField priceField = new TextField(formatPrice(textLabel.getPosition().getY()));

            paramsGrid.add(positionLabel, 0, row);
            paramsGrid.add(timeField, 1, row);
            paramsGrid.add(priceField, 3, row);
            
            final TextLabel finalTextLabel = textLabel;
            addValueFieldListener(priceField, newVal -> {
                finalTextLabel.setPosition(new Point2D(finalTextLabel.getPosition().getX(), newVal));
                redrawAll();
            });
            
            // Обработчики
            textField.textProperty().addListener((obs, old, newVal) -> {
                // The text listener fires on every keystroke, so each typed or deleted character
                // updates the label and redraws the chart; clearing the field sets an empty text.
                finalTextLabel.setText(newVal);
                redrawAll();
            });
            
            fontSizeBox.valueProperty().addListener((obs, old, newVal) -> {
                // Skips a cleared selection, so setFontSize receives only sizes picked from the
                // fixed list of 8 to 48.
                if (newVal != null) {
                    finalTextLabel.setFontSize(newVal);
                    redrawAll();
                }
            });
            
            colorPicker.valueProperty().addListener((obs, old, newVal) -> {
                finalTextLabel.setColor(newVal);
                redrawAll();
            });
            
        } else if (tool instanceof ArrowMarker) {
            // Type names are listed in ArrowType enum order and matched back by getName, so each
            // type needs a distinct name for the round trip; the position row edits only the
            // price.
            ArrowMarker arrowMarker = (ArrowMarker) tool;
            
            Label typeLabel = new Label("Type:");
            ComboBox<String> arrowTypeBox = new ComboBox<>();
            for (ArrowType type : ArrowType.values()) {
                arrowTypeBox.getItems().add(type.getName());
            }
            arrowTypeBox.setValue(arrowMarker.getArrowType().getName());
            paramsGrid.add(typeLabel, 0, row);
            paramsGrid.add(arrowTypeBox, 1, row, 3, 1);
            row++;
            
            // Позиция
            Label posLabel = new Label("Position:");
            TextField timeField = new TextField(formatTime((int)arrowMarker.getPosition().getX()));
            TextField valueField = new TextField(formatPrice(arrowMarker.getPosition().getY()));
            paramsGrid.add(posLabel, 0, row);
            paramsGrid.add(timeField, 1, row);
            paramsGrid.add(valueField, 3, row);
            
            final ArrowMarker finalArrowMarker = arrowMarker;
            
            addValueFieldListener(valueField, newVal -> {
                finalArrowMarker.setPosition(new Point2D(finalArrowMarker.getPosition().getX(), newVal));
                redrawAll();
            });
            
            // ✅ При изменении типа сразу меняем цвет на дефолтный для этого типа
            arrowTypeBox.valueProperty().addListener((obs, old, newVal) -> {
                // The first ArrowType whose name equals the choice wins. Picking a type also
                // resets the marker's colour to that type's getDefaultColor, replacing any colour
                // set before.
                for (ArrowType type : ArrowType.values()) {
                    if (type.getName().equals(newVal)) {
                        finalArrowMarker.setArrowType(type);
                        finalArrowMarker.setColor(type.getDefaultColor());
                        redrawAll();
                        break;
                    }
                }
            });
        }else if (tool instanceof AngleLineTool) {
                // Two anchor rows with value-only editing, as for the other two-point tools; row
                // is not advanced after the second point.
                AngleLineTool angleTool = (AngleLineTool) tool;
                
                // ========== ТОЧКА 1 ==========
                TextField startTimeField = new TextField(formatTime((int)angleTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(angleTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                // ========== ТОЧКА 2 ==========
                TextField endTimeField = new TextField(formatTime((int)angleTool.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(angleTool.getEndPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                
                // ========== ОБРАБОТЧИКИ ==========
                addValueFieldListener(startValueField, newVal -> {
                    angleTool.setStartPoint(new Point2D(angleTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    angleTool.setEndPoint(new Point2D(angleTool.getEndPoint().getX(), newVal));
                    redrawAll();
                });
                
            } else if (tool instanceof ArcTool) {
                // Only the start and end times are displayed, each on its own row; there are no
                // value fields and no listeners in this form.
                ArcTool arcTool = (ArcTool) tool;
                
                TextField startTimeField = new TextField(formatTime((int)arcTool.getStartPoint().getX()));
                TextField endTimeField = new TextField(formatTime((int)arcTool.getEndPoint().getX()));
                paramsGrid.add(new Label("Start Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                row++;
                paramsGrid.add(new Label("End Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                
            } else if (tool instanceof ChannelTool) {
                // Anchors as for the other two-point tools, then a separator and a row with the
                // deviations spinner and the Show Fill toggle.
                ChannelTool channelTool = (ChannelTool) tool;
                
                TextField startTimeField = new TextField(formatTime((int)channelTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(channelTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                TextField endTimeField = new TextField(formatTime((int)channelTool.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(channelTool.getEndPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                row++;
                
                addValueFieldListener(startValueField, newVal -> {
                    channelTool.setStartPoint(new Point2D(channelTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    channelTool.setEndPoint(new Point2D(channelTool.getEndPoint().getX(), newVal));
                    redrawAll();
                });

                // Разделитель
                paramsGrid.add(new Separator(), 0, row, 4, 1);
                row++;
                
                // Поле отклонений
                Spinner<Double> deviationsSpinner = new Spinner<>(0.5, 5.0, channelTool.getDeviations(), 0.5);
                // The spinner steps from 0.5 to 5.0 by 0.5 and starts at getDeviations; every step
                // calls setDeviations and redraws.
                paramsGrid.add(new Label("Deviations:"), 0, row);
                paramsGrid.add(deviationsSpinner, 1, row);
                
                CheckBox showFillCheck = new CheckBox("Show Fill");
                showFillCheck.setSelected(channelTool.isShowFill());
                paramsGrid.add(showFillCheck, 2, row, 2, 1);
                
                final ChannelTool finalChannelTool = channelTool;
                deviationsSpinner.valueProperty().addListener((obs, old, newVal) -> {
                    finalChannelTool.setDeviations(newVal);
                    redrawAll();
                });
                
                showFillCheck.selectedProperty().addListener((obs, old, newVal) -> {
                    finalChannelTool.setShowFill(newVal);
                    redrawAll();
                });
                
            } else if (tool instanceof FreehandTool) {
                // Exposes only the stored start and end points; each value edit replaces that
                // endpoint's Y and keeps its X. Show Fill spans the full width of the last row.
                FreehandTool freehandTool = (FreehandTool) tool;
                
                TextField startTimeField = new TextField(formatTime((int)freehandTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(freehandTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                TextField endTimeField = new TextField(formatTime((int)freehandTool.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(freehandTool.getEndPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                row++;
                
                addValueFieldListener(startValueField, newVal -> {
                    freehandTool.setStartPoint(new Point2D(freehandTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    freehandTool.setEndPoint(new Point2D(freehandTool.getEndPoint().getX(), newVal));
                    redrawAll();
                });
                
                CheckBox showFillCheck = new CheckBox("Show Fill");
                showFillCheck.setSelected(freehandTool.isShowFill());
                paramsGrid.add(showFillCheck, 0, row, 4, 1);
                
                final FreehandTool finalFreehandTool = freehandTool;
                showFillCheck.selectedProperty().addListener((obs, old, newVal) -> {
                    finalFreehandTool.setShowFill(newVal);
                    redrawAll();
                });
                
            } else if (tool instanceof CalloutTool2) {
                // Only the start point can be moved here; the rest of the form picks a Gann angle
                // from nine presets, each label carrying its degree value.
                CalloutTool2 calloutTool2 = (CalloutTool2) tool;
                
                // ========== НАЧАЛЬНАЯ ТОЧКА ==========
                TextField startTimeField = new TextField(formatTime((int)calloutTool2.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(calloutTool2.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                // Обработчик для начальной точки
                final CalloutTool2 finalCallout2Tool = calloutTool2;
                addValueFieldListener(startValueField, newVal -> {
                    finalCallout2Tool.setStartPoint(new Point2D(finalCallout2Tool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                
                // Разделитель
                paramsGrid.add(new Separator(), 0, row, 4, 1);
                row++;
                
                // ========== УПРАВЛЕНИЕ УГЛОМ ГАННА ==========
                Label gannLabel = new Label("Gann Angle:");
                ComboBox<String> gannAngleBox = new ComboBox<>();
                gannAngleBox.getItems().addAll(
                    "1x8 (7.5°)", "1x4 (15°)", "1x3 (18.75°)", 
                    "1x2 (26.25°)", "1x1 (45°)", "2x1 (63.75°)", 
                    "3x1 (71.25°)", "4x1 (75°)", "8x1 (82.5°)"
                );
                
                // Устанавливаем текущее значение угла
                double currentGannAngle = finalCallout2Tool.getGannAngle();
                // Exact double comparison maps the stored angle back to its preset label. Any
                // other angle, e.g. 30.0, shows 1x1 (45°), and because this happens before the
                // listener is attached the tool keeps 30.0 until the user picks an entry.
                if (currentGannAngle == 7.5) gannAngleBox.setValue("1x8 (7.5°)");
                else if (currentGannAngle == 15.0) gannAngleBox.setValue("1x4 (15°)");
                else if (currentGannAngle == 18.75) gannAngleBox.setValue("1x3 (18.75°)");
                else if (currentGannAngle == 26.25) gannAngleBox.setValue("1x2 (26.25°)");
                else if (currentGannAngle == 45.0) gannAngleBox.setValue("1x1 (45°)");
                else if (currentGannAngle == 63.75) gannAngleBox.setValue("2x1 (63.75°)");
                else if (currentGannAngle == 71.25) gannAngleBox.setValue("3x1 (71.25°)");
                else if (currentGannAngle == 75.0) gannAngleBox.setValue("4x1 (75°)");
                else if (currentGannAngle == 82.5) gannAngleBox.setValue("8x1 (82.5°)");
                else gannAngleBox.setValue("1x1 (45°)");
                
                paramsGrid.add(gannLabel, 0, row);
                paramsGrid.add(gannAngleBox, 1, row, 3, 1);
                
                // Обработчик изменения угла
                gannAngleBox.valueProperty().addListener((obs, old, newVal) -> {
                    // Labels are matched by substring, and the order matters: 2x1 (63.75°) also
                    // contains 75°, so the 63.75 test must come before the 75° test. A value
                    // matching no test leaves the angle as it was but still redraws.
                    if (newVal.contains("7.5")) finalCallout2Tool.setGannAngle(7.5);
                    else if (newVal.contains("15°")) finalCallout2Tool.setGannAngle(15.0);
                    else if (newVal.contains("18.75")) finalCallout2Tool.setGannAngle(18.75);
                    else if (newVal.contains("26.25")) finalCallout2Tool.setGannAngle(26.25);
                    else if (newVal.contains("45")) finalCallout2Tool.setGannAngle(45.0);
                    else if (newVal.contains("63.75")) finalCallout2Tool.setGannAngle(63.75);
                    else if (newVal.contains("71.25")) finalCallout2Tool.setGannAngle(71.25);
                    else if (newVal.contains("75°")) finalCallout2Tool.setGannAngle(75.0);
                    else if (newVal.contains("82.5")) finalCallout2Tool.setGannAngle(82.5);
                    
                    redrawAll();
                });
                
            } else if (tool instanceof LabelTool) {
                // A single anchor row; only the price of the start point is editable, and row is
                // left where it was.
                LabelTool labelTool = (LabelTool) tool;
                TextField startTimeField = new TextField(formatTime((int)labelTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(labelTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                
                addValueFieldListener(startValueField, newVal -> {
                    labelTool.setStartPoint(new Point2D(labelTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                
            } else if (tool instanceof CalloutTool) {
                // Only start and end times are displayed, on separate rows, with no value fields
                // or listeners.
                CalloutTool calloutTool = (CalloutTool) tool;
                TextField startTimeField = new TextField(formatTime((int)calloutTool.getStartPoint().getX()));
                TextField endTimeField = new TextField(formatTime((int)calloutTool.getEndPoint().getX()));
                paramsGrid.add(new Label("Start Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                row++;
                paramsGrid.add(new Label("End Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                
            } else if (tool instanceof FibonacciFanTool) {
                // Two anchor rows; each value edit replaces that point's Y and keeps its X, then
                // redraws.
                FibonacciFanTool fanTool = (FibonacciFanTool) tool;
                
                // ========== ТОЧКА 1 ==========
                TextField startTimeField = new TextField(formatTime((int)fanTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(fanTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                // ========== ТОЧКА 2 ==========
                TextField endTimeField = new TextField(formatTime((int)fanTool.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(fanTool.getEndPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                
                // ========== ОБРАБОТЧИКИ ==========
                addValueFieldListener(startValueField, newVal -> {
                    fanTool.setStartPoint(new Point2D(fanTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    fanTool.setEndPoint(new Point2D(fanTool.getEndPoint().getX(), newVal));
                    redrawAll();
                });
                
            } else if (tool instanceof FibonacciArcTool) {
                // Same two-point layout and value-only editing as the fan; row is not advanced
                // after the second point.
                FibonacciArcTool arcTool = (FibonacciArcTool) tool;
                
                // ========== ТОЧКА 1 ==========
                TextField startTimeField = new TextField(formatTime((int)arcTool.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(arcTool.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                // ========== ТОЧКА 2 ==========
                TextField endTimeField = new TextField(formatTime((int)arcTool.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(arcTool.getEndPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                
                // ========== ОБРАБОТЧИКИ ==========
                addValueFieldListener(startValueField, newVal -> {
                    arcTool.setStartPoint(new Point2D(arcTool.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    arcTool.setEndPoint(new Point2D(arcTool.getEndPoint().getX(), newVal));
                    redrawAll();
                });
                
            } else if (tool instanceof ExtendedSegmentTool) {
                // Two anchor rows with value-only editing, matching the other two-point tools.
                ExtendedSegmentTool extSeg = (ExtendedSegmentTool) tool;
                
                TextField startTimeField = new TextField(formatTime((int)extSeg.getStartPoint().getX()));
                TextField startValueField = new TextField(formatPrice(extSeg.getStartPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(startTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(startValueField, 3, row);
                row++;
                
                TextField endTimeField = new TextField(formatTime((int)extSeg.getEndPoint().getX()));
                TextField endValueField = new TextField(formatPrice(extSeg.getEndPoint().getY()));
                paramsGrid.add(new Label("Time:"), 0, row);
                paramsGrid.add(endTimeField, 1, row);
                paramsGrid.add(new Label("Value:"), 2, row);
                paramsGrid.add(endValueField, 3, row);
                
                addValueFieldListener(startValueField, newVal -> {
                    extSeg.setStartPoint(new Point2D(extSeg.getStartPoint().getX(), newVal));
                    redrawAll();
                });
                addValueFieldListener(endValueField, newVal -> {
                    extSeg.setEndPoint(new Point2D(extSeg.getEndPoint().getX(), newVal));
                    redrawAll();
                });
            }
            
            // The tab is added after the chain even when no branch matched, in which case it is
            // empty.
            paramsTab.setContent(paramsGrid);
            tabPane.getTabs().add(paramsTab);
        }
        
        // ========== ВКЛАДКА "FIBO LEVELS" ==========
        if (tool instanceof FibonacciRetracementTool) {
            // The table is filled with the same five preset rows every time the dialog opens; rows
            // are local to this dialog and are edited in place through TextFieldTableCell commits.
            Tab fiboTab = new Tab("Fibo Levels");

            VBox fiboContainer = new VBox(10);
            fiboContainer.setPadding(new Insets(15));

            TableView<FibonacciLevel> levelsTable = new TableView<>();
            levelsTable.setPrefHeight(150);
            levelsTable.setEditable(true);

            TableColumn<FibonacciLevel, String> levelColumn = new TableColumn<>("Level");
            levelColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().level));
            levelColumn.setPrefWidth(80);
            levelColumn.setCellFactory(TextFieldTableCell.forTableColumn());
            // A commit writes straight into the row object, and no sort follows an edit, so a
            // level changed to 0.9 stays in its current row until the next Add sorts the list.
            levelColumn.setOnEditCommit(event -> event.getRowValue().level = event.getNewValue());

            TableColumn<FibonacciLevel, String> descColumn = new TableColumn<>("Description");
            descColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().description));
            descColumn.setPrefWidth(100);
            descColumn.setCellFactory(TextFieldTableCell.forTableColumn());
            descColumn.setOnEditCommit(event -> event.getRowValue().description = event.getNewValue());

            levelsTable.getColumns().addAll(levelColumn, descColumn);
            levelsTable.getItems().addAll(
                new FibonacciLevel("0.382", "38.2"),
                new FibonacciLevel("0.5", "50.0"),
                new FibonacciLevel("0.618", "61.8"),
                new FibonacciLevel("0.786", "78.6"),
                new FibonacciLevel("1", "100.0")
            );

            HBox buttonBox = new HBox(10);
            Button addButton = new Button("Add");
            Button deleteButton = new Button("Delete");
            Button defaultsButton = new Button("Defaults");

            addButton.setOnAction(e -> {
                TextInputDialog inputDialog = new TextInputDialog("0.5");
                inputDialog.setTitle("Add Fibonacci Level");
                inputDialog.setHeaderText("Enter Fibonacci level (0.0 - 1.0):");
                inputDialog.setContentText("Level:");
                
                inputDialog.showAndWait().ifPresent(value -> {
                    try {
                        double level = Double.parseDouble(value);
                        // Description is the level times 100 with one decimal: input 0.25 gives
                        // 25.0. The level text is kept as typed, so 0.250 stays 0.250. Text that
                        // is not a number is dropped by the outer catch, and the parsed value is
                        // not range-checked.
                        String description = String.format("%.1f", level * 100);
                        levelsTable.getItems().add(new FibonacciLevel(value, description));
                        // After every Add the list is sorted by numeric level; a row whose level
                        // text no longer parses compares as 0, that is equal, against any other
                        // row.
                        levelsTable.getItems().sort((l1, l2) -> {
                            try {
                                double v1 = Double.parseDouble(l1.level);
                                double v2 = Double.parseDouble(l2.level);
                                return Double.compare(v1, v2);
                            } catch (NumberFormatException ex) {
                                return 0;
                            }
                        });
                    } catch (NumberFormatException ex) {
                        // Игнорируем некорректные значения
                    }
                });
            });

            deleteButton.setOnAction(e -> {
                // Delete acts on the single selected row; with nothing selected it does nothing.
                FibonacciLevel selected = levelsTable.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    levelsTable.getItems().remove(selected);
                }
            });

            defaultsButton.setOnAction(e -> {
                // Defaults drops every row, including user-added ones, and restores the five
                // presets used when the table was created.
                levelsTable.getItems().clear();
                levelsTable.getItems().addAll(
                    new FibonacciLevel("0.382", "38.2"),
                    new FibonacciLevel("0.5", "50.0"),
                    new FibonacciLevel("0.618", "61.8"),
                    new FibonacciLevel("0.786", "78.6"),
                    new FibonacciLevel("1", "100.0")
                );
            });

            buttonBox.getChildren().addAll(addButton, deleteButton, defaultsButton);
            fiboContainer.getChildren().addAll(levelsTable, buttonBox);
            fiboTab.setContent(fiboContainer);
            tabPane.getTabs().add(fiboTab);
        }
        
        // ========== ВКЛАДКА "VISUALIZATION" ==========
        Tab visibilityTab = new Tab("Visualization");
        
        VBox visibilityBox = new VBox(10);
        visibilityBox.setPadding(new Insets(15));
        
        CheckBox showOnAllTFs = new CheckBox("Show on all the timeframes");
        // All timeframes is on by default, so the nine per-timeframe boxes start disabled.
        // Unticking enables them, and ticking again disables them without clearing any ticks.
        showOnAllTFs.setSelected(true);
        
        GridPane tfGrid = new GridPane();
        tfGrid.setHgap(30);
        tfGrid.setVgap(5);
        tfGrid.setPadding(new Insets(10, 0, 0, 20));
        
        String[][] tfLabels = {
            {"M1", "M30", "Daily"},
            {"M5", "H1", "Weekly"},
            {"M15", "H4", "Monthly"}
        };
        
        // tfLabels[i][j] goes to column j, row i, so each inner array is a grid row:
        // tfLabels[1][2], Weekly, lands in column 2 row 1, under Daily.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                CheckBox tfCheck = new CheckBox(tfLabels[i][j]);
                tfCheck.setDisable(true);
                tfGrid.add(tfCheck, j, i);
            }
        }
        
        showOnAllTFs.selectedProperty().addListener((obs, old, newVal) -> {
            // Every child of tfGrid is one of the nine timeframe checkboxes, so all of them follow
            // the master box together.
            tfGrid.getChildren().forEach(node -> {
                if (node instanceof CheckBox) {
                    ((CheckBox) node).setDisable(newVal);
                }
            });
        });
        
        visibilityBox.getChildren().addAll(showOnAllTFs, tfGrid);
        visibilityTab.setContent(visibilityBox);
        tabPane.getTabs().add(visibilityTab);
        
        // ========== КНОПКИ ДИАЛОГА ==========
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Delete sits below the tabs, outside the dialog's button bar. It removes the tool from
        // drawingTools and toolTimestamps, leaves edit mode and redraws before closing, so the
        // tool is gone from the chart when the dialog disappears.
        Button deleteToolButton = new Button("Delete");
        deleteToolButton.setStyle("-fx-background-color: #CC0000; -fx-text-fill: white;");
        deleteToolButton.setOnAction(e -> {
            drawingTools.remove(tool);
            toolTimestamps.remove(tool);
            disableEditMode();
            redrawAll();
            dialog.close();
        });

        HBox buttonBox = new HBox(deleteToolButton);
        buttonBox.setPadding(new Insets(0, 0, 10, 10));

        VBox dialogContent = new VBox(tabPane, buttonBox);
        dialog.getDialogPane().setContent(dialogContent);
        
        // Runs for whichever dialog button closes the dialog. On OK it re-applies colour, line
        // style, width and the background flag, which the listeners have normally already set, and
        // redraws. In every case it then leaves edit mode, redraws again and returns the button
        // type as the result.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                applyColorToTool(tool, colorPicker.getValue());
                applyLineStyleToTool(tool, styleBox.getValue());
                applyLineWidthToTool(tool, widthBox.getValue());
                tool.setDrawAsBackground(backgroundCheck.isSelected());
                redrawAll();
            }
            disableEditMode();
            redrawAll();
            return buttonType;
        });
        
        // Blocks until the dialog closes, so showEditDialog returns only after the result
        // converter or the Delete action has run.
        dialog.showAndWait();
    }

    
}
