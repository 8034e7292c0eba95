/*
 * Manages a chart's indicators and drawing objects through JavaFX dialogs. Indicator removal first
 * searches the BSL engine's indicators for this chart, symbol and timeframe, then falls back to
 * the activeIndicators list. Each add-indicator method either builds a small modal form or creates
 * the indicator with fixed values, then calls addIndicator, adds it to the caller's table and
 * refreshes the caller's count label. The objects list shows drawingTools in a table whose buttons
 * edit or delete entries, keeping drawingTools and toolTimestamps in step. DrawingTool is the
 * contract every drawable object implements.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.BSLIndicatorEngine;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class SimpleChartController {
    /**
     * Default symbol; the objects list title shows it and the BSL lookup uses it as part of the
     * indicator key.
     */
    private String symbol = "EURUSD";
    /**
     * Timeframe code converted to minutes by getTimeframeMinutes before querying the BSL engine,
     * so the engine sees a number rather than this string.
     */
    private String timeframe = "H1";
    /**
     * Passed unchanged as the chart key to engine.getIndicators, including while it is still null.
     */
    private String chartId = null;
    /**
     * Drawing objects shown by the objects list; entries are removed from here and from
     * toolTimestamps together so both collections hold the same tools.
     */
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    /**
     * Per-tool timestamp lists keyed by the tool object; every removal in the objects list also
     * removes the tool's entry here.
     */
    private final Map<DrawingTool, List<LocalDateTime>> toolTimestamps = new HashMap<>();
    /**
     * Legacy indicator list; each add dialog reads its size after addIndicator to update the
     * caller's count label.
     */
    private final List<Indicator> activeIndicators = new ArrayList<>();
    private static SimpleChartController instance;
    
    /**
     * Removes one indicator by display name: the first match among the BSL engine's indicators is
     * detached, otherwise the first legacy indicator with that name is removed, then the chart is
     * redrawn. If no name matches anywhere, nothing changes and nothing is redrawn.
     */
    private void handleIndicatorDelete(String indicatorName, Dialog<?> dialog) {
        // Try both: 1) BSL engine indicators, 2) Legacy indicator list
        try {
            BSLIndicatorEngine engine = BSLIndicatorEngine.getInstance();
            // The engine stores indicators per chart, symbol and timeframe in minutes, so the same
            // three values must be used here as when they were attached.
            int tfMinutes = getTimeframeMinutes(timeframe);
            
            // Try BSL indicators first
            List<BSLIndicatorEngine.IndicatorInstance> bslIndicators = 
                engine.getIndicators(chartId, symbol, tfMinutes);
            
            // A null result skips straight to the legacy search instead of failing in the loop.
            if (bslIndicators != null) {
                for (var inst : bslIndicators) {
                    // Only the first instance with a matching name is detached; a second instance
                    // with the same name stays attached.
                    if (inst.indicatorName.equals(indicatorName)) {
                        detachIndicator(inst.indicatorId);
                        redrawAll();
                        // Returning here means the legacy list is never searched once a BSL
                        // indicator matched, so a name present in both only loses its BSL copy.
                        return;
                    }
                }
            }
            
        } catch (Exception e) {
            // Any failure in the BSL path is only logged; control falls through to the legacy
            // search, so the delete still works for legacy indicators.
            System.err.println("\u26a0\ufe0f Error: " + e.getMessage());
        }
        
        // Try legacy indicators: remove the first one with this name
        for (Indicator ind : new ArrayList<>(activeIndicators)) {
            if (ind.getName().equals(indicatorName)) {
                removeIndicator(ind);
                redrawAll();
                return;
            }
        }
    }
    
    /**
     * Helper to create indicator menu items
     */
    private MenuItem createIndicatorMenuItem(String name, Runnable action) {
        // The menu item ignores the action event and only runs the given action, so callers supply
        // behavior without handling JavaFX events.
        MenuItem item = new MenuItem(name);
        item.setOnAction(e -> action.run());
        return item;
    }
    
    // Indicator dialogs
    private void showAddMADialog(String type, Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Add " + type);
        // Owning the parent dialog's window keeps this form above it; the parent must already be
        // showing, since its scene supplies the window.
        dialog.initOwner(parent.getDialogPane().getScene().getWindow());
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        
        // Period limited to 1..500 starting at 20; the spinner's value factory keeps typed or
        // stepped values inside that range.
        Spinner<Integer> periodSpinner = new Spinner<>(1, 500, 20);
        grid.add(new Label("Period:"), 0, 0);
        grid.add(periodSpinner, 1, 0);
        
        ComboBox<String> appliedToCombo = new ComboBox<>();
        appliedToCombo.getItems().addAll("Close", "Open", "High", "Low", "Median", "Typical", "Weighted");
        appliedToCombo.setValue("Close");
        grid.add(new Label("Apply to:"), 0, 1);
        grid.add(appliedToCombo, 1, 1);
        
        // Only the exact type string "SMA" gets orange; any other type, such as "EMA", starts with
        // the blue default.
        ColorPicker colorPicker = new ColorPicker(type.equals("SMA") ? Color.ORANGE : Color.web("#2196F3"));
        grid.add(new Label("Color:"), 0, 2);
        grid.add(colorPicker, 1, 2);
        
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        // The converter runs when the dialog closes, so the indicator is built from the controls'
        // values at that moment; it returns the pressed button unchanged.
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                MovingAverageIndicator ma = new MovingAverageIndicator(periodSpinner.getValue(), type, colorPicker.getValue());
                Map<String, Object> params = new HashMap<>();
                // The applied price is passed in a parameters map under "applyTo" instead of
                // through the constructor.
                params.put("applyTo", appliedToCombo.getValue());
                ma.setParameters(params);
                addIndicator(ma);
                table.getItems().add(ma);
                // The label reads activeIndicators after addIndicator and table insertion, so it
                // reflects whatever that call did to the list.
                countLabel.setText("Active indicators: " + activeIndicators.size());
            }
            return button;
        });
        
        // Blocks until the form closes, so the caller sees the new row once this method returns.
        dialog.showAndWait();
    }
    
    /**
     * Same modal pattern as the moving average form, with a period and a band width in deviations.
     */
    private void showAddBollingerDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Add Bollinger Bands");
        dialog.initOwner(parent.getDialogPane().getScene().getWindow());
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        
        Spinner<Integer> periodSpinner = new Spinner<>(1, 500, 20);
        grid.add(new Label("Period:"), 0, 0);
        grid.add(periodSpinner, 1, 0);
        
        // Deviation runs 0.5..5.0 in steps of 0.5, starting at 2.0; one step up from the start
        // gives 2.5, and values stay on that range.
        Spinner<Double> deviationSpinner = new Spinner<>(0.5, 5.0, 2.0, 0.5);
        grid.add(new Label("Deviations:"), 0, 1);
        grid.add(deviationSpinner, 1, 1);
        
        ColorPicker colorPicker = new ColorPicker(Color.web("#2196F3"));
        grid.add(new Label("Color:"), 0, 2);
        grid.add(colorPicker, 1, 2);
        
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                BollingerBandsIndicator bb = new BollingerBandsIndicator(periodSpinner.getValue(), deviationSpinner.getValue());
                // Color is applied after construction through setColor rather than through a
                // parameters map.
                bb.setColor(colorPicker.getValue());
                addIndicator(bb);
                table.getItems().add(bb);
                countLabel.setText("Active indicators: " + activeIndicators.size());
            }
            return button;
        });
        
        dialog.showAndWait();
    }
    
    /**
     * Modal form for RSI period, overbought and oversold levels, and color.
     */
    private void showAddRSIDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Add RSI");
        dialog.initOwner(parent.getDialogPane().getScene().getWindow());
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        
        Spinner<Integer> periodSpinner = new Spinner<>(1, 100, 14);
        grid.add(new Label("Period:"), 0, 0);
        grid.add(periodSpinner, 1, 0);
        
        // Overbought is held in 50..100 and oversold below in 0..50, so the two levels can only
        // meet at 50 and the defaults 70 and 30 sit on either side of it.
        Spinner<Integer> overboughtSpinner = new Spinner<>(50, 100, 70);
        grid.add(new Label("Overbought:"), 0, 1);
        grid.add(overboughtSpinner, 1, 1);
        
        Spinner<Integer> oversoldSpinner = new Spinner<>(0, 50, 30);
        grid.add(new Label("Oversold:"), 0, 2);
        grid.add(oversoldSpinner, 1, 2);
        
        ColorPicker colorPicker = new ColorPicker(Color.web("#E91E63"));
        grid.add(new Label("Color:"), 0, 3);
        grid.add(colorPicker, 1, 3);
        
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                // Only the period goes to the constructor; levels and color are handed over
                // together through setParameters.
                RsiIndicator rsi = new RsiIndicator(periodSpinner.getValue());
                Map<String, Object> params = new HashMap<>();
                params.put("overbought", overboughtSpinner.getValue());
                params.put("oversold", oversoldSpinner.getValue());
                // Unlike the Bollinger, CCI and ATR forms, color is stored in the parameters map
                // under "color" instead of via setColor.
                params.put("color", colorPicker.getValue());
                rsi.setParameters(params);
                addIndicator(rsi);
                table.getItems().add(rsi);
                countLabel.setText("Active indicators: " + activeIndicators.size());
            }
            return button;
        });
        
        dialog.showAndWait();
    }
    
    /**
     * Modal form for the three MACD periods; no color is offered, so the indicator keeps whatever
     * color its constructor sets.
     */
    private void showAddMACDDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Add MACD");
        dialog.initOwner(parent.getDialogPane().getScene().getWindow());
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        
        // Defaults 12, 26 and 9; each spinner has its own range (1..100, 1..200, 1..50) and the
        // three are not checked against each other.
        Spinner<Integer> fastSpinner = new Spinner<>(1, 100, 12);
        grid.add(new Label("Fast EMA:"), 0, 0);
        grid.add(fastSpinner, 1, 0);
        
        Spinner<Integer> slowSpinner = new Spinner<>(1, 200, 26);
        grid.add(new Label("Slow EMA:"), 0, 1);
        grid.add(slowSpinner, 1, 1);
        
        Spinner<Integer> signalSpinner = new Spinner<>(1, 50, 9);
        grid.add(new Label("Signal SMA:"), 0, 2);
        grid.add(signalSpinner, 1, 2);
        
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                // Arguments are passed in the form's order: fast, slow, signal.
                MacdIndicator macd = new MacdIndicator(fastSpinner.getValue(), slowSpinner.getValue(), signalSpinner.getValue());
                addIndicator(macd);
                table.getItems().add(macd);
                countLabel.setText("Active indicators: " + activeIndicators.size());
            }
            return button;
        });
        
        dialog.showAndWait();
    }
    
    /**
     * Modal form for the stochastic oscillator's three periods, with no color choice.
     */
    private void showAddStochasticDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Add Stochastic Oscillator");
        dialog.initOwner(parent.getDialogPane().getScene().getWindow());
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        
        Spinner<Integer> kSpinner = new Spinner<>(1, 100, 14);
        grid.add(new Label("%K Period:"), 0, 0);
        grid.add(kSpinner, 1, 0);
        
        Spinner<Integer> dSpinner = new Spinner<>(1, 100, 3);
        grid.add(new Label("%D Period:"), 0, 1);
        grid.add(dSpinner, 1, 1);
        
        Spinner<Integer> slowingSpinner = new Spinner<>(1, 100, 3);
        grid.add(new Label("Slowing:"), 0, 2);
        grid.add(slowingSpinner, 1, 2);
        
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                // Constructor arguments follow the form's order: %K period, %D period, slowing,
                // defaults 14, 3 and 3.
                StochasticIndicator stoch = new StochasticIndicator(kSpinner.getValue(), dSpinner.getValue(), slowingSpinner.getValue());
                addIndicator(stoch);
                table.getItems().add(stoch);
                countLabel.setText("Active indicators: " + activeIndicators.size());
            }
            return button;
        });
        
        dialog.showAndWait();
    }
    
    /**
     * Modal form for CCI period and color, using the same register-then-table-then-label sequence
     * as the other forms.
     */
    private void showAddCCIDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Add CCI");
        dialog.initOwner(parent.getDialogPane().getScene().getWindow());
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        
        Spinner<Integer> periodSpinner = new Spinner<>(1, 500, 20);
        grid.add(new Label("Period:"), 0, 0);
        grid.add(periodSpinner, 1, 0);
        
        ColorPicker colorPicker = new ColorPicker(Color.web("#9C27B0"));
        grid.add(new Label("Color:"), 0, 1);
        grid.add(colorPicker, 1, 1);
        
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                CciIndicator cci = new CciIndicator(periodSpinner.getValue());
                cci.setColor(colorPicker.getValue());
                addIndicator(cci);
                table.getItems().add(cci);
                countLabel.setText("Active indicators: " + activeIndicators.size());
            }
            return button;
        });
        
        dialog.showAndWait();
    }
    
    /**
     * Modal form for ATR period and color; the period starts at 14 within 1..500.
     */
    private void showAddATRDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Add ATR");
        dialog.initOwner(parent.getDialogPane().getScene().getWindow());
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        
        Spinner<Integer> periodSpinner = new Spinner<>(1, 500, 14);
        grid.add(new Label("Period:"), 0, 0);
        grid.add(periodSpinner, 1, 0);
        
        ColorPicker colorPicker = new ColorPicker(Color.web("#FF5722"));
        grid.add(new Label("Color:"), 0, 1);
        grid.add(colorPicker, 1, 1);
        
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                AtrIndicator atr = new AtrIndicator(periodSpinner.getValue());
                atr.setColor(colorPicker.getValue());
                addIndicator(atr);
                table.getItems().add(atr);
                countLabel.setText("Active indicators: " + activeIndicators.size());
            }
            return button;
        });
        
        dialog.showAndWait();
    }
    
    /**
     * No dialog is shown despite the name: the indicator is created at once with 0.02 and 0.2 and
     * registered, and the parent dialog is not used.
     */
    private void showAddParabolicSARDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        ParabolicSarIndicator psar = new ParabolicSarIndicator(0.02, 0.2);
        addIndicator(psar);
        table.getItems().add(psar);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with its no-argument constructor; no form is shown.
     */
    private void showAddIchimokuDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        IchimokuIndicator ichimoku = new IchimokuIndicator();
        addIndicator(ichimoku);
        table.getItems().add(ichimoku);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with a fixed period of 14; no form is shown.
     */
    private void showAddWilliamsDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        WilliamsRIndicator williams = new WilliamsRIndicator(14);
        addIndicator(williams);
        table.getItems().add(williams);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with a fixed period of 14.
     */
    private void showAddMomentumDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        MomentumIndicator momentum = new MomentumIndicator(14);
        addIndicator(momentum);
        table.getItems().add(momentum);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds nothing to the chart, the table or the label; it only shows an informational alert.
     */
    private void showAddVolumesDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        showInfoAlert("Volumes", "Volumes are toggled via View menu or toolbar.");
    }
    
    /**
     * Adds the indicator immediately with its no-argument constructor.
     */
    private void showAddOBVDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        ObvIndicator obv = new ObvIndicator();
        addIndicator(obv);
        table.getItems().add(obv);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with a fixed period of 20.
     */
    private void showAddStdDevDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        StdDevIndicator stdDev = new StdDevIndicator(20);
        addIndicator(stdDev);
        table.getItems().add(stdDev);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with fixed values 20 and 0.1.
     */
    private void showAddEnvelopesDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        EnvelopesIndicator envelopes = new EnvelopesIndicator(20, 0.1);
        addIndicator(envelopes);
        table.getItems().add(envelopes);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with a fixed period of 14.
     */
    private void showAddADXDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        AdxIndicator adx = new AdxIndicator(14);
        addIndicator(adx);
        table.getItems().add(adx);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with a fixed period of 14.
     */
    private void showAddDeMarkerDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        DeMarkerIndicator deMarker = new DeMarkerIndicator(14);
        addIndicator(deMarker);
        table.getItems().add(deMarker);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with a fixed period of 13.
     */
    private void showAddBearsPowerDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        BearsPowerIndicator bearsPower = new BearsPowerIndicator(13);
        addIndicator(bearsPower);
        table.getItems().add(bearsPower);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with a fixed period of 13.
     */
    private void showAddBullsPowerDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        BullsPowerIndicator bullsPower = new BullsPowerIndicator(13);
        addIndicator(bullsPower);
        table.getItems().add(bullsPower);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with a fixed period of 13.
     */
    private void showAddForceIndexDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        ForceIndexIndicator forceIndex = new ForceIndexIndicator(13);
        addIndicator(forceIndex);
        table.getItems().add(forceIndex);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Adds the indicator immediately with a fixed period of 14.
     */
    private void showAddMFIDialog(Dialog<?> parent, TableView<Indicator> table, Label countLabel) {
        MfiIndicator mfi = new MfiIndicator(14);
        addIndicator(mfi);
        table.getItems().add(mfi);
        countLabel.setText("Active indicators: " + activeIndicators.size());
    }
    
    /**
     * Show Objects List dialog
     * Shows all drawing objects with their properties
     */
    private void showObjectsList() {
        System.out.println("\ud83d\udcd0 Show objects list");
        
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Objects List - " + symbol);
        dialog.setHeaderText(null);
        dialog.setResizable(true);
        // The owner is set only when a window is available, so the list can still open, unowned,
        // without one.
        if (getOwnerWindow() != null) dialog.initOwner(getOwnerWindow());
        
        VBox content = new VBox(10);
        content.setPadding(new Insets(10));
        content.setPrefWidth(500);
        content.setPrefHeight(400);
        
        // TableView for objects
        TableView<DrawingTool> table = new TableView<>();
        table.setPrefHeight(300);
        
        // Name column
        TableColumn<DrawingTool, String> nameCol = new TableColumn<>("Name");
        // The Name column shows the tool type string, so two tools of the same type show the same
        // name.
        nameCol.setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty(
            data.getValue().getToolType()));
        nameCol.setPrefWidth(150);
        
        // Time column
        TableColumn<DrawingTool, String> timeCol = new TableColumn<>("Time");
        timeCol.setCellValueFactory(data -> {
            String timeStr = getToolTimeString(data.getValue());
            return new javafx.beans.property.SimpleStringProperty(timeStr);
        });
        timeCol.setPrefWidth(140);
        
        // Price column
        TableColumn<DrawingTool, String> priceCol = new TableColumn<>("Price");
        priceCol.setCellValueFactory(data -> {
            String priceStr = getToolPriceString(data.getValue());
            return new javafx.beans.property.SimpleStringProperty(priceStr);
        });
        priceCol.setPrefWidth(100);
        
        // Color column (with color swatch)
        TableColumn<DrawingTool, String> colorCol = new TableColumn<>("Color");
        // The cell value is the tool's color as a hex string; the custom cell below turns it into
        // a background fill instead of text.
        colorCol.setCellValueFactory(data -> {
            Color color = getToolColor(data.getValue());
            return new javafx.beans.property.SimpleStringProperty(colorToHex(color));
        });
        colorCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String hex, boolean empty) {
                super.updateItem(hex, empty);
                // Cells are reused as rows scroll, so empty cells must clear the fill or a stale
                // swatch would stay visible.
                if (empty || hex == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText("");
                    setStyle("-fx-background-color: " + hex + ";");
                }
            }
        });
        colorCol.setPrefWidth(60);
        
        // Table rows come from drawingTools once at open time; later changes to drawingTools are
        // mirrored here only by the buttons in this dialog.
        table.getColumns().addAll(nameCol, timeCol, priceCol, colorCol);
        
        // Add all drawing tools to table
        table.getItems().addAll(drawingTools);
        
        // Info label
        Label infoLabel = new Label("Total objects: " + drawingTools.size());
        
        // Buttons
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        
        Button editBtn = new Button("Edit...");
        // Edit and Delete start disabled and are enabled by the selection listener, so they never
        // act with nothing selected.
        editBtn.setDisable(true);
        editBtn.setOnAction(e -> {
            DrawingTool selected = table.getSelectionModel().getSelectedItem();
            if (selected != null) {
                final DrawingTool toolToEdit = selected;
                // The list closes first and the edit runs later on the FX thread, after the close
                // has been processed, so the edit dialog does not open over this one.
                dialog.close();
                javafx.application.Platform.runLater(() -> {
                    // Select the tool first
                    toolToEdit.setSelected(true);
                    enableEditMode(toolToEdit);
                    redrawAll();
                    // Show edit dialog directly
                    showEditDialog(toolToEdit);
                });
            }
        });
        
        Button deleteBtn = new Button("Delete");
        deleteBtn.setDisable(true);
        deleteBtn.setStyle("-fx-background-color: #CC3333; -fx-text-fill: white;");
        deleteBtn.setOnAction(e -> {
            DrawingTool selected = table.getSelectionModel().getSelectedItem();
            if (selected != null) {
                // Removing from drawingTools, toolTimestamps and the table together keeps the
                // chart, the timestamp map and the visible list consistent; the chart is redrawn
                // so the object disappears at once.
                drawingTools.remove(selected);
                toolTimestamps.remove(selected);
                table.getItems().remove(selected);
                infoLabel.setText("Total objects: " + drawingTools.size());
                redrawAll();
            }
        });
        
        Button deleteAllBtn = new Button("Delete All");
        deleteAllBtn.setStyle("-fx-background-color: #990000; -fx-text-fill: white;");
        deleteAllBtn.setOnAction(e -> {
            // The prompt counts drawingTools at click time, so it reflects deletions already made
            // in this dialog.
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, 
                "Delete all " + drawingTools.size() + " objects?", ButtonType.YES, ButtonType.NO);
            confirm.setHeaderText("Confirm Delete All");
            confirm.showAndWait().ifPresent(response -> {
                // Only an explicit YES clears; NO or closing the alert leaves every object in
                // place.
                if (response == ButtonType.YES) {
                    drawingTools.clear();
                    toolTimestamps.clear();
                    table.getItems().clear();
                    infoLabel.setText("Total objects: 0");
                    redrawAll();
                }
            });
        });
        
        Button closeBtn = new Button("Close");
        closeBtn.setOnAction(e -> dialog.close());
        
        // Enable/disable buttons based on selection
        table.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            boolean selected = val != null;
            editBtn.setDisable(!selected);
            deleteBtn.setDisable(!selected);
        });
        
        // Double-click to edit
        table.setOnMouseClicked(event -> {
            // A double-click on a selected row reuses the Edit button's handler, so both paths
            // behave identically.
            if (event.getClickCount() == 2) {
                DrawingTool selected = table.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    editBtn.fire();
                }
            }
        });
        
        buttonBox.getChildren().addAll(editBtn, deleteBtn, deleteAllBtn, closeBtn);
        content.getChildren().addAll(table, infoLabel, buttonBox);
        
        dialog.getDialogPane().setContent(content);
        // A hidden CLOSE button type is added because a JavaFX dialog needs a cancel or close
        // button to be closable from its window frame; the visible Close button in the layout is
        // used instead.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().lookupButton(ButtonType.CLOSE).setVisible(false);
        
        // Shown without blocking, unlike the indicator forms, so the method returns while the list
        // is still open.
        dialog.show();
    }
    
    /**
     * Interface for drawing tools (all have common draw method)
     */
    public interface DrawingTool {
        void draw(GraphicsContext gc, SimpleChartController controller);
        /**
         * Returns whether the point (x, y) falls on this tool; the coordinate space is whatever
         * the controller uses.
         */
        boolean hitTest(double x, double y, SimpleChartController controller);
        void setSelected(boolean selected);
        boolean isSelected();
        /**
         * Shown as the Name column in the objects list.
         */
        String getToolType();
        
        // Background tool support
        default boolean isDrawAsBackground() { return false; }
        default void setDrawAsBackground(boolean drawAs) { /* override in implementations */ }
    }
}
