/*
 * Builds a modal JavaFX window for editing a chart's colors and display options, backed by a
 * SimpleChartController that it reads from and writes to. The constructor first snapshots a few
 * controller settings. It then builds the Colors and Common tabs plus the OK/Cancel/Reset bar, and
 * finally copies the controller's current values into the widgets. Edits live only in the widgets
 * until the OK handler pushes them to the controller and asks it to redraw; Cancel re-applies the
 * snapshot, and Reset only rewrites the widgets. Color edits repaint a small canvas preview drawn
 * from fixed sample prices, so the preview does not show the real chart data.
 */
package com.zalronix.chart.simple;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Chart Properties Dialog Window.
 *
 * Provides two tabs:
 * - Colors Tab: Background, foreground, grid, bar up/down, candles, volumes, etc.
 * - Common Tab: Chart settings like chart shift, autoscroll, scale fixing, chart type.
 *
 * All changes are applied to the chart only after pressing OK button.
 * Cancel button discards all changes.
 *
 */
public class ChartPropertiesDialog extends Stage {
    
    /**
     * Source of the initial widget values and target of OK and Cancel. It must be assigned before
     * initializeDialog runs, because the title and the first preview redraw both read its symbol
     * and timeframe.
     */
    private final SimpleChartController chartController;
    
    // Colors Tab widgets
    private ComboBox<String> colorSchemeCombo;
    private ColorPicker backgroundColorPicker;
    private ColorPicker foregroundColorPicker;
    private ColorPicker gridColorPicker;
    private ColorPicker barUpColorPicker;
    private ColorPicker barDownColorPicker;
    private ColorPicker bullCandleColorPicker;
    private ColorPicker bearCandleColorPicker;
    private ColorPicker lineGraphColorPicker;
    private ColorPicker volumesColorPicker;
    private ColorPicker askLineColorPicker;
    private ColorPicker stopLevelsColorPicker;
    /**
     * Preview surface, created at 200 by 250 in createColorsTab; redrawPreview derives its
     * coordinates from the canvas width and height, so a different size rescales the sample
     * drawing.
     */
    private Canvas chartCanvas;
    
    // Common Tab widgets
    private CheckBox offlineChartCheck;
    private CheckBox chartOnForegroundCheck;
    private CheckBox chartShiftCheck;
    private CheckBox autoScrollCheck;
    private CheckBox scaleFixOneToOneCheck;
    private CheckBox scaleFixCheck;
    /**
     * Price bounds held as text; both fields start disabled and are enabled only while the user
     * has ticked scaleFixCheck.
     */
    private TextField fixedMaxField;
    private TextField fixedMinField;
    /**
     * These three share one ToggleGroup built in createCommonTab, so at most one is selected;
     * applyChanges falls back to candles when neither bar nor line is selected.
     */
    private RadioButton barChartRadio;
    private RadioButton candlesticksRadio;
    private RadioButton lineChartRadio;
    private CheckBox showOhlcCheck;
    private CheckBox showAskLineCheck;
    private CheckBox showPeriodSeparatorsCheck;
    private CheckBox showGridCheck;
    private CheckBox showVolumesCheck;
    private CheckBox showObjectDescriptionsCheck;
    
    // Backup of original settings for cancel functionality
    private ChartSettingsSnapshot originalSettings;
    
    /**
     * Creates the Properties dialog.
     * 
     * @param controller The chart controller to apply settings to
     */
    public ChartPropertiesDialog(SimpleChartController controller) {
        this.chartController = controller;
        // Captured before any widget exists and read from the controller alone, so it records the
        // state at the moment the dialog opened; Cancel later writes these values back.
        this.originalSettings = captureSettings();
        
        // Builds every widget and then fills it from the controller; all later handlers assume the
        // widget fields assigned here are non-null.
        initializeDialog();
    }
    
    private void initializeDialog() {
        // Symbol and timeframe are joined by a comma with no space, e.g. "Properties of S,T" for
        // symbol S and timeframe T.
        setTitle("Properties of " + chartController.getSymbol() + "," + chartController.getTimeframe());
        // Application modality blocks input to the application's other windows while this dialog
        // is showing.
        initModality(Modality.APPLICATION_MODAL);
        setResizable(false);
        
        // Create tab pane
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so both stay reachable for the dialog's lifetime.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        
        Tab colorsTab = new Tab("Colors");
        colorsTab.setContent(createColorsTab());
        
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createCommonTab());
        
        tabPane.getTabs().addAll(colorsTab, commonTab);
        
        // Create button bar
        HBox buttonBar = createButtonBar();
        
        // Main layout
        VBox mainLayout = new VBox(10);
        mainLayout.setPadding(new Insets(10));
        mainLayout.getChildren().addAll(tabPane, buttonBar);
        
        // With setResizable(false), this fixed 580 by 420 scene sets the window's content size.
        Scene scene = new Scene(mainLayout, 580, 420);
        setScene(scene);
        
        // Initialize controls with current settings
        populateControls();
    }
    
    /**
     * Creates the Colors tab with color pickers and preview.
     */
    private VBox createColorsTab() {
        VBox colorsPanel = new VBox(10);
        colorsPanel.setPadding(new Insets(10));
        
        // Preview on the left, color pickers list on the right
        HBox mainContent = new HBox(15);
        
        // Color pickers list with labels
        backgroundColorPicker = createColorPicker(Color.WHITE);
        // These start values are placeholders, because populateControls overwrites every picker
        // right after construction. resetToDefaults uses a similar but not identical set: there
        // bar up and bar down take the candle hex colors instead of blue and red.
        foregroundColorPicker = createColorPicker(Color.BLACK);
        gridColorPicker = createColorPicker(Color.SILVER);
        barUpColorPicker = createColorPicker(Color.BLUE);
        barDownColorPicker = createColorPicker(Color.RED);
        bullCandleColorPicker = createColorPicker(Color.web("#26A69A"));
        bearCandleColorPicker = createColorPicker(Color.web("#EF5350"));
        lineGraphColorPicker = createColorPicker(Color.web("#2196F3"));
        volumesColorPicker = createColorPicker(Color.GREEN);
        askLineColorPicker = createColorPicker(Color.ORANGERED);
        stopLevelsColorPicker = createColorPicker(Color.ORANGERED);
        
        // Chart preview and color scheme
        VBox previewPanel = new VBox(5);
        
        // Color scheme dropdown
        HBox schemeBox = new HBox(10);
        schemeBox.setAlignment(Pos.CENTER_LEFT);
        Label schemeLabel = new Label("Color scheme:");
        colorSchemeCombo = new ComboBox<>();
        // The blank first entry stands for no scheme: applyColorScheme ignores it, and
        // resetToDefaults selects it to clear the shown scheme name.
        colorSchemeCombo.getItems().addAll("", "Yellow On Black", "Green On Black", "Black On White");
        // Choosing a named scheme overwrites nine pickers at once and then repaints the preview.
        colorSchemeCombo.setOnAction(e -> applyColorScheme());
        schemeBox.getChildren().addAll(schemeLabel, colorSchemeCombo);
        
        // Chart preview canvas
        chartCanvas = new Canvas(200, 250);
        chartCanvas.setStyle("-fx-border-color: #999; -fx-border-width: 1;");
        
        previewPanel.getChildren().addAll(schemeBox, chartCanvas);
        
        // Build color picker list with labels
        GridPane colorList = new GridPane();
        colorList.setHgap(10);
        colorList.setVgap(8);
        
        // row is post-incremented after each picker is added, giving rows 0 to 10 for the eleven
        // label/picker pairs in columns 0 and 1.
        int row = 0;
        colorList.add(new Label("Background:"), 0, row);
        // Each picker repaints the preview when the user confirms a color, so the canvas tracks
        // edits before they are applied to the chart.
        backgroundColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(backgroundColorPicker, 1, row++);
        
        colorList.add(new Label("Foreground:"), 0, row);
        foregroundColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(foregroundColorPicker, 1, row++);
        
        colorList.add(new Label("Grid:"), 0, row);
        gridColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(gridColorPicker, 1, row++);
        
        colorList.add(new Label("Bar Up:"), 0, row);
        barUpColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(barUpColorPicker, 1, row++);
        
        colorList.add(new Label("Bar Down:"), 0, row);
        barDownColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(barDownColorPicker, 1, row++);
        
        colorList.add(new Label("Bull candle:"), 0, row);
        bullCandleColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(bullCandleColorPicker, 1, row++);
        
        colorList.add(new Label("Bear candle:"), 0, row);
        bearCandleColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(bearCandleColorPicker, 1, row++);
        
        colorList.add(new Label("Line graph:"), 0, row);
        lineGraphColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(lineGraphColorPicker, 1, row++);
        
        colorList.add(new Label("Volumes:"), 0, row);
        volumesColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(volumesColorPicker, 1, row++);
        
        colorList.add(new Label("Ask line:"), 0, row);
        askLineColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(askLineColorPicker, 1, row++);
        
        colorList.add(new Label("Stop levels:"), 0, row);
        stopLevelsColorPicker.setOnAction(e -> redrawPreview());
        colorList.add(stopLevelsColorPicker, 1, row++);
        
        mainContent.getChildren().addAll(previewPanel, colorList);
        colorsPanel.getChildren().add(mainContent);
        
        // Draw initial preview
        redrawPreview();
        
        // The preview has already been painted once, with the placeholder colors; populateControls
        // repaints it after loading the controller's colors.
        return colorsPanel;
    }
    
    /**
     * Shared factory giving each picker a fixed 120 px width and a swatch-only look through the
     * -fx-color-label-visible style.
     */
    private ColorPicker createColorPicker(Color initialColor) {
        ColorPicker picker = new ColorPicker(initialColor);
        picker.setPrefWidth(120);
        picker.setStyle("-fx-color-label-visible: false;");
        return picker;
    }
    
    /**
     * Maps the selected name to a palette. A null or blank value returns early, and a name
     * matching no case leaves the pickers unchanged.
     */
    private void applyColorScheme() {
        String scheme = colorSchemeCombo.getValue();
        if (scheme == null || scheme.isEmpty()) return;
        
        switch (scheme) {
            case "Yellow On Black":
                backgroundColorPicker.setValue(Color.BLACK);
                foregroundColorPicker.setValue(Color.YELLOW);
                // Each scheme sets nine pickers; the ask line and stop levels pickers keep
                // whatever they held.
                gridColorPicker.setValue(Color.rgb(64, 64, 64));
                barUpColorPicker.setValue(Color.LIME);
                barDownColorPicker.setValue(Color.RED);
                bullCandleColorPicker.setValue(Color.LIME);
                bearCandleColorPicker.setValue(Color.RED);
                lineGraphColorPicker.setValue(Color.YELLOW);
                volumesColorPicker.setValue(Color.LIME);
                break;
                
            case "Green On Black":
                backgroundColorPicker.setValue(Color.BLACK);
                foregroundColorPicker.setValue(Color.LIME);
                gridColorPicker.setValue(Color.rgb(0, 64, 0));
                barUpColorPicker.setValue(Color.LIME);
                barDownColorPicker.setValue(Color.RED);
                bullCandleColorPicker.setValue(Color.LIME);
                bearCandleColorPicker.setValue(Color.RED);
                lineGraphColorPicker.setValue(Color.LIME);
                volumesColorPicker.setValue(Color.LIME);
                break;
                
            case "Black On White":
                backgroundColorPicker.setValue(Color.WHITE);
                foregroundColorPicker.setValue(Color.BLACK);
                gridColorPicker.setValue(Color.SILVER);
                barUpColorPicker.setValue(Color.BLACK);
                barDownColorPicker.setValue(Color.BLACK);
                bullCandleColorPicker.setValue(Color.WHITE);
                bearCandleColorPicker.setValue(Color.BLACK);
                lineGraphColorPicker.setValue(Color.BLACK);
                volumesColorPicker.setValue(Color.rgb(0, 128, 0));
                break;
        }
        
        // Repaints once after all picker values are set, so the preview shows the whole scheme.
        redrawPreview();
    }
    
    /**
     * Paints from scratch on every call: first the background, then the grid, sample candles,
     * volume bars and fixed labels, each colored from the current picker values. Only the
     * background, grid, bull and bear candle, volumes and foreground pickers are read here.
     */
    private void redrawPreview() {
        GraphicsContext gc = chartCanvas.getGraphicsContext2D();
        double width = chartCanvas.getWidth();
        double height = chartCanvas.getHeight();
        
        // Background
        gc.setFill(backgroundColorPicker.getValue());
        // Filling the whole canvas first erases the previous frame; without it, old candles and
        // text would stay visible under the new colors.
        gc.fillRect(0, 0, width, height);
        
        // Grid
        gc.setStroke(gridColorPicker.getValue());
        gc.setLineWidth(0.5);
        // Four horizontal lines at fifths of the height: y = 50, 100, 150 and 200 on the 250 px
        // canvas.
        for (int i = 1; i < 5; i++) {
            double y = height * i / 5;
            gc.strokeLine(0, y, width, y);
        }
        // Three vertical lines at quarters of the width (x = 50, 100, 150 for 200 px). They stop
        // 30 px above the bottom, at y = 220, to leave room for the time labels.
        for (int i = 1; i < 4; i++) {
            double x = width * i / 4;
            gc.strokeLine(x, 0, x, height - 30);
        }
        
        // Sample candle layout
        double candleWidth = 8;
        double candleStep = 12;
        double startX = 20;
        // The price baseline sits 50 px above the bottom (y = 200 on a 250 px canvas), leaving the
        // strip below for the volume bars and the time axis.
        double chartBottom = height - 50;
        
        // Sample OHLC data
        double[] opens = {100, 120, 110, 130, 125, 140, 135, 150, 145, 155, 140, 135, 145};
        // The four arrays are parallel by index and hold thirteen sample bars; opens.length drives
        // both loops, so all four must keep the same length.
        double[] closes = {120, 110, 130, 125, 140, 135, 150, 145, 155, 140, 135, 145, 150};
        double[] highs = {125, 125, 135, 135, 145, 145, 155, 155, 160, 158, 148, 150, 155};
        double[] lows = {95, 105, 105, 120, 120, 130, 130, 140, 142, 135, 130, 132, 140};
        
        // The fixed 90 to 170 price window encloses every sample low and high (95 to 160), so each
        // candle stays inside the plot.
        double minPrice = 90;
        double maxPrice = 170;
        double priceRange = maxPrice - minPrice;
        double chartHeight = height - 80;
        // Pixels per price unit: with height 250, chartHeight is 170 and priceRange is 80, so
        // priceScale is 2.125.
        double priceScale = chartHeight / priceRange;
        
        // Draw candlesticks
        for (int i = 0; i < opens.length; i++) {
            // Candles start at x = 20 and advance 12 px, leaving 4 px gaps between 8 px bodies;
            // the thirteenth (i = 12) starts at x = 164.
            double x = startX + i * candleStep;
            // The comparison is strict, so a bar whose close equals its open is drawn in the bear
            // color.
            boolean isUp = closes[i] > opens[i];
            
            // Convert prices to Y coordinates
            double openY = chartBottom - (opens[i] - minPrice) * priceScale;
            // Y grows downward, so higher prices map to smaller y. For bar 0, open 100 gives 200 −
            // 10 × 2.125 = 178.75, close 120 gives 136.25, high 125 gives 125.625 and low 95 gives
            // 189.375.
            double closeY = chartBottom - (closes[i] - minPrice) * priceScale;
            double highY = chartBottom - (highs[i] - minPrice) * priceScale;
            double lowY = chartBottom - (lows[i] - minPrice) * priceScale;
            
            // Draw vertical line (high-low)
            gc.setStroke(isUp ? bullCandleColorPicker.getValue() : bearCandleColorPicker.getValue());
            gc.setLineWidth(1);
            // The wick runs through the body's horizontal center, x + 4.
            gc.strokeLine(x + candleWidth / 2, highY, x + candleWidth / 2, lowY);
            
            // Draw filled rectangle (open-close)
            double rectY = Math.min(openY, closeY);
            // The body starts at the smaller y, which is the higher price; for bar 0 that is y =
            // 136.25, with height 178.75 − 136.25 = 42.5.
            double rectHeight = Math.abs(openY - closeY);
            if (rectHeight < 1) rectHeight = 1; // Minimum height for doji
            
            if (isUp) {
                gc.setFill(bullCandleColorPicker.getValue());
                gc.setStroke(bullCandleColorPicker.getValue());
            } else {
                gc.setFill(bearCandleColorPicker.getValue());
                gc.setStroke(bearCandleColorPicker.getValue());
            }
            gc.fillRect(x, rectY, candleWidth, rectHeight);
            gc.strokeRect(x, rectY, candleWidth, rectHeight);
        }
        
        // Volume bars at bottom
        gc.setFill(volumesColorPicker.getValue());
        for (int i = 0; i < opens.length; i++) {
            double x = startX + i * candleStep;
            // Heights are random between 10 and 25 px on each call, so the volume bars change
            // shape whenever the preview is repainted, for instance after any color pick.
            double volHeight = 10 + Math.random() * 15;
            // Bars rest on y = height − 25 (225 px), just above the time-axis text drawn at height
            // − 5.
            gc.fillRect(x, height - 25 - volHeight, candleWidth, volHeight);
        }
        
        // Right side price scale
        gc.setFill(foregroundColorPicker.getValue());
        gc.setFont(Font.font(9));
        // Price and date labels are fixed sample text, not derived from minPrice, maxPrice or the
        // controller's data; only their color follows the foreground picker.
        gc.fillText("4669.90", width - 45, 30);
        gc.fillText("4654.45", width - 45, height * 0.3);
        gc.fillText("4638.25", width - 45, height * 0.5);
        gc.fillText("4622.50", width - 45, height * 0.7);
        
        // Bottom time axis
        gc.fillText("16 Jan", 10, height - 5);
        gc.fillText("19 Jan", width / 2 - 15, height - 5);
        
        // Symbol label at top
        gc.fillText(chartController.getSymbol() + "," + chartController.getTimeframe(), 5, 12);
    }
    
    /**
     * Creates the Common tab with chart settings.
     */
    private VBox createCommonTab() {
        // Builds two columns: general and scale-fix toggles on the left, and chart type radios
        // plus display toggles on the right. Apart from the price-field texts and their disabled
        // state, these widgets get their values later from populateControls.
        VBox commonPanel = new VBox(15);
        commonPanel.setPadding(new Insets(15));
        
        HBox mainContent = new HBox(30);
        
        // Left column - Checkboxes
        VBox leftColumn = new VBox(10);
        
        offlineChartCheck = new CheckBox("Offline chart");
        chartOnForegroundCheck = new CheckBox("Chart on foreground");
        chartShiftCheck = new CheckBox("Chart shift");
        autoScrollCheck = new CheckBox("Chart autoscroll");
        
        leftColumn.getChildren().addAll(
            offlineChartCheck,
            chartOnForegroundCheck,
            chartShiftCheck,
            autoScrollCheck
        );
        
        // Scale fix section
        VBox scaleFixSection = new VBox(8);
        scaleFixSection.setPadding(new Insets(10, 0, 0, 0));
        
        scaleFixOneToOneCheck = new CheckBox("Scale fix One to One");
        scaleFixCheck = new CheckBox("Scale fix");
        
        HBox fixedMaxBox = new HBox(10);
        fixedMaxBox.setAlignment(Pos.CENTER_LEFT);
        // This starting text is replaced by populateControls with the controller's current maximum
        // price.
        fixedMaxField = new TextField("4811.00");
        fixedMaxField.setPrefWidth(80);
        fixedMaxField.setDisable(true);
        fixedMaxBox.getChildren().addAll(fixedMaxField, new Label("Fixed maximum"));
        
        HBox fixedMinBox = new HBox(10);
        fixedMinBox.setAlignment(Pos.CENTER_LEFT);
        fixedMinField = new TextField("4420.00");
        fixedMinField.setPrefWidth(80);
        fixedMinField.setDisable(true);
        fixedMinBox.getChildren().addAll(fixedMinField, new Label("Fixed minimum"));
        
        // Enable/disable fixed price fields based on scale fix checkbox
        scaleFixCheck.setOnAction(e -> {
            // Runs only on a user click: populateControls and resetToDefaults never touch
            // scaleFixCheck, so the price fields stay disabled until it is clicked.
            boolean enabled = scaleFixCheck.isSelected();
            fixedMaxField.setDisable(!enabled);
            fixedMinField.setDisable(!enabled);
        });
        
        scaleFixSection.getChildren().addAll(
            scaleFixOneToOneCheck,
            scaleFixCheck,
            fixedMaxBox,
            fixedMinBox
        );
        
        leftColumn.getChildren().add(scaleFixSection);
        
        // Right column - Chart type radio buttons
        VBox rightColumn = new VBox(10);
        
        // The shared group makes the three radios mutually exclusive, so selecting one in code
        // deselects the others.
        ToggleGroup chartTypeGroup = new ToggleGroup();
        barChartRadio = new RadioButton("Bar chart");
        barChartRadio.setToggleGroup(chartTypeGroup);
        candlesticksRadio = new RadioButton("Candlesticks");
        candlesticksRadio.setToggleGroup(chartTypeGroup);
        lineChartRadio = new RadioButton("Line chart");
        lineChartRadio.setToggleGroup(chartTypeGroup);
        
        VBox chartTypeBox = new VBox(8);
        chartTypeBox.getChildren().addAll(barChartRadio, candlesticksRadio, lineChartRadio);
        
        // Additional checkboxes
        VBox displayOptions = new VBox(8);
        displayOptions.setPadding(new Insets(15, 0, 0, 0));
        
        showOhlcCheck = new CheckBox("Show OHLC");
        showAskLineCheck = new CheckBox("Show Ask line");
        showPeriodSeparatorsCheck = new CheckBox("Show period separators");
        showGridCheck = new CheckBox("Show grid");
        showVolumesCheck = new CheckBox("Show volumes");
        showObjectDescriptionsCheck = new CheckBox("Show object descriptions");
        
        displayOptions.getChildren().addAll(
            showOhlcCheck,
            showAskLineCheck,
            showPeriodSeparatorsCheck,
            showGridCheck,
            showVolumesCheck,
            showObjectDescriptionsCheck
        );
        
        rightColumn.getChildren().addAll(chartTypeBox, displayOptions);
        
        mainContent.getChildren().addAll(leftColumn, rightColumn);
        commonPanel.getChildren().add(mainContent);
        
        return commonPanel;
    }
    
    /**
     * Creates the button bar with OK, Cancel, Reset buttons.
     */
    private HBox createButtonBar() {
        // Buttons sit right-aligned in the order OK, Cancel, Reset; only OK and Cancel close the
        // dialog.
        HBox buttonBar = new HBox(10);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setPadding(new Insets(10, 0, 0, 0));
        
        Button okButton = new Button("OK");
        okButton.setPrefWidth(80);
        okButton.setOnAction(e -> {
            // applyChanges runs before close, so the controller already has the new settings and
            // has redrawn by the time the dialog disappears.
            applyChanges();
            close();
        });
        
        Button cancelButton = new Button("Cancel");
        cancelButton.setPrefWidth(80);
        cancelButton.setOnAction(e -> {
            // Controller setters are called only from OK and Cancel, so Cancel writes back the
            // five snapshot values and drops every widget edit by never applying it.
            revertChanges();
            close();
        });
        
        Button resetButton = new Button("Reset");
        resetButton.setPrefWidth(80);
        // Reset only rewrites the widgets; nothing reaches the controller unless OK is pressed
        // afterwards.
        resetButton.setOnAction(e -> resetToDefaults());
        
        buttonBar.getChildren().addAll(okButton, cancelButton, resetButton);
        
        return buttonBar;
    }
    
    /**
     * Populates all controls with current chart settings.
     */
    private void populateControls() {
        // Chart colors; OK writes these seven back, the other pickers keep their defaults
        backgroundColorPicker.setValue(chartController.getBackgroundColor());
        foregroundColorPicker.setValue(chartController.getTextColor());
        gridColorPicker.setValue(chartController.getGridColor());
        barUpColorPicker.setValue(Color.web("#26A69A"));
        barDownColorPicker.setValue(Color.web("#EF5350"));
        bullCandleColorPicker.setValue(chartController.getBullColor());
        bearCandleColorPicker.setValue(chartController.getBearColor());
        lineGraphColorPicker.setValue(chartController.getLineColor());
        volumesColorPicker.setValue(chartController.getVolumeColor());
        askLineColorPicker.setValue(Color.ORANGERED);
        stopLevelsColorPicker.setValue(Color.ORANGERED);
        
        // Common settings
        chartShiftCheck.setSelected(chartController.isChartShiftEnabled());
        // Six booleans are copied from the controller; the other check boxes keep their unselected
        // default.
        autoScrollCheck.setSelected(chartController.isAutoScrollEnabled());
        showGridCheck.setSelected(chartController.isGridVisible());
        showVolumesCheck.setSelected(chartController.isVolumesVisible());
        showOhlcCheck.setSelected(chartController.isShowOhlc());
        showAskLineCheck.setSelected(chartController.isShowAskLine());
        
        // Chart type
        switch (chartController.getChartType().toString()) {
            // Matches the chart type's string form against CANDLE, BAR and LINE; any other value
            // selects candlesticks, the same fallback applyChanges uses.
            case "CANDLE" -> candlesticksRadio.setSelected(true);
            case "BAR" -> barChartRadio.setSelected(true);
            case "LINE" -> lineChartRadio.setSelected(true);
            default -> candlesticksRadio.setSelected(true);
        }
        
        // Fixed max/min
        fixedMaxField.setText(String.format("%.2f", chartController.getCurrentMaxPrice()));
        // %.2f follows the default locale, so a price of 4811 shows as 4811.00, or as 4811,00
        // under locales that use a decimal comma.
        fixedMinField.setText(String.format("%.2f", chartController.getCurrentMinPrice()));
        
        // Repaints now that the pickers hold the controller's colors.
        redrawPreview();
    }
    
    /**
     * Applies all changes to the chart controller.
     */
    private void applyChanges() {
        // Apply common settings
        chartController.setChartShiftEnabled(chartShiftCheck.isSelected());
        // Each setter receives the current box state whether or not the user changed it.
        chartController.setAutoScrollEnabled(autoScrollCheck.isSelected());
        chartController.setGridVisible(showGridCheck.isSelected());
        chartController.setVolumesVisible(showVolumesCheck.isSelected());
        chartController.setShowOhlc(showOhlcCheck.isSelected());
        chartController.setShowAskLine(showAskLineCheck.isSelected());
        
        // Apply chart type
        if (barChartRadio.isSelected()) {
            // Bar is checked before line, and candles are sent when neither of those radios is
            // selected.
            chartController.setChartType("BAR");
        } else if (lineChartRadio.isSelected()) {
            chartController.setChartType("LINE");
        } else {
            chartController.setChartType("CANDLE");
        }
        
        // Apply colors
         chartController.setColors(
            bullCandleColorPicker.getValue(),
            bearCandleColorPicker.getValue(),
            backgroundColorPicker.getValue(),
            gridColorPicker.getValue(),
            foregroundColorPicker.getValue(),
            lineGraphColorPicker.getValue(),
            volumesColorPicker.getValue()
        );

        // Redraw chart
        chartController.redrawAll();
        
        // Writes a confirmation line to standard output after the redraw request.
        System.out.println("\u2705 Chart properties applied");
    }
    
    /**
     * Resets all controls to default values.
     */
    private void resetToDefaults() {
        // Colors defaults
        backgroundColorPicker.setValue(Color.WHITE);
        foregroundColorPicker.setValue(Color.BLACK);
        gridColorPicker.setValue(Color.SILVER);
        barUpColorPicker.setValue(Color.web("#26A69A"));
        barDownColorPicker.setValue(Color.web("#EF5350"));
        bullCandleColorPicker.setValue(Color.web("#26A69A"));
        bearCandleColorPicker.setValue(Color.web("#EF5350"));
        lineGraphColorPicker.setValue(Color.web("#2196F3"));
        volumesColorPicker.setValue(Color.GREEN);
        askLineColorPicker.setValue(Color.ORANGERED);
        stopLevelsColorPicker.setValue(Color.ORANGERED);
        
        // Common defaults
        chartShiftCheck.setSelected(false);
        // Defaults turn autoscroll, grid and OHLC on, turn chart shift, volumes and ask line off,
        // and select candlesticks; check boxes not named here keep their current state.
        autoScrollCheck.setSelected(true);
        showGridCheck.setSelected(true);
        showVolumesCheck.setSelected(false);
        showAskLineCheck.setSelected(false);
        showOhlcCheck.setSelected(true);
        candlesticksRadio.setSelected(true);
        
        // Clears the shown scheme; an empty value makes applyColorScheme return at once, so the
        // picker values just set are not overwritten.
        colorSchemeCombo.setValue("");
        
        // Explicit repaint so the preview shows the default colors.
        redrawPreview();
    }
    
    /**
     * Captures current settings for cancel functionality.
     */
    private ChartSettingsSnapshot captureSettings() {
        // The snapshot holds five settings: chart shift, autoscroll, grid, volumes and chart type.
        // OHLC, ask line and colors are not part of it.
        ChartSettingsSnapshot snapshot = new ChartSettingsSnapshot();
        snapshot.chartShift = chartController.isChartShiftEnabled();
        snapshot.autoScroll = chartController.isAutoScrollEnabled();
        snapshot.showGrid = chartController.isGridVisible();
        snapshot.showVolumes = chartController.isVolumesVisible();
        // Stored as its string form so revertChanges can pass it to the same setChartType(String)
        // that applyChanges uses.
        snapshot.chartType = chartController.getChartType().toString();
        return snapshot;
    }
    
    /**
     * Reverts to original settings (cancel).
     */
    private void revertChanges() {
        // captureSettings never returns null, so in practice this branch runs whenever Cancel is
        // pressed.
        if (originalSettings != null) {
            chartController.setChartShiftEnabled(originalSettings.chartShift);
            chartController.setAutoScrollEnabled(originalSettings.autoScroll);
            chartController.setGridVisible(originalSettings.showGrid);
            chartController.setVolumesVisible(originalSettings.showVolumes);
            chartController.setChartType(originalSettings.chartType);
            // Redraws once after all five setters rather than after each one.
            chartController.redrawAll();
        }
    }
    
    /**
     * Inner class to store original settings for cancel functionality.
     */
    private static class ChartSettingsSnapshot {
        /**
         * Plain fields with no accessors; they are written only by captureSettings and read only
         * by revertChanges.
         */
        boolean chartShift;
        boolean autoScroll;
        boolean showGrid;
        boolean showVolumes;
        String chartType;
    }
}
