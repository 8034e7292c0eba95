/*
 * Backs a chart properties dialog: its controls hold a chart template's colors, visibility flags,
 * line styles, widths and chart type, and a canvas shows a sample chart drawn from their current
 * values. initialize sets defaults, listeners and the built-in schemes; setTemplate then loads a
 * ChartTemplate into the controls, and getEditedTemplate or applyChanges writes the controls back
 * into that working copy. Every watched control change queues a full preview redraw with
 * Platform.runLater, and choosing a scheme name in the combo box loads that scheme's template into
 * the controls. Schemes can also be exported to or loaded from a sectioned key=value text file, or
 * saved under a new name.
 */
package com.zalronix.controller;

import com.zalronix.chart.drawing.LineStyle;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.model.ChartTemplate;
import com.zalronix.model.ChartType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

public class ChartPropertiesDialogController implements Initializable {

    /**
     * Filled by the FXML loader by fx:id; every use below checks for null, so a layout without a
     * given control still works and the code for that control is skipped.
     */
    @FXML private DialogPane dialogPane;
    @FXML private TabPane propertiesTabPane;
    @FXML private RadioButton barChartRadio;
    @FXML private RadioButton candlesticksRadio;
    @FXML private RadioButton lineChartRadio;
    @FXML private ToggleGroup chartTypeGroup;
    @FXML private ComboBox<String> colorSchemeComboBox;
    @FXML private ColorPicker backgroundColorPicker;
    @FXML private ColorPicker foregroundColorPicker;
    @FXML private ColorPicker gridColorPicker;
    @FXML private ColorPicker barUpColorPicker;
    @FXML private ColorPicker barDownColorPicker;
    @FXML private ColorPicker bullCandleColorPicker;
    @FXML private ColorPicker bearCandleColorPicker;
    @FXML private ColorPicker lineGraphColorPicker;
    @FXML private ColorPicker volumesColorPicker;
    @FXML private ColorPicker askLineColorPicker;
    @FXML private CheckBox showGridCheckBox;
    @FXML private CheckBox showVolumesCheckBox;
    @FXML private CheckBox chartShiftCheckBox;
    @FXML private CheckBox chartAutoscrollCheckBox;
    @FXML private CheckBox showOhlcCheckBox;
    @FXML private CheckBox showAskLineCheckBox;
    @FXML private CheckBox showPeriodSeparatorsCheckBox;
    @FXML private CheckBox showObjectDescriptionsCheckBox;
    @FXML private CheckBox scaleFixOneToOneCheckBox;
    @FXML private CheckBox scaleFixCheckBox;
    @FXML private TextField fixedMaximumTextField;
    @FXML private TextField fixedMinimumTextField;
    @FXML private Canvas colorSchemePreviewCanvas;
    @FXML private ColorPicker bidLineColorPicker;
    @FXML private ComboBox<String> bidLineStyleComboBox;
    @FXML private ColorPicker wickColorPicker;
    @FXML private Spinner<Double> bidLineWidthSpinner;
    @FXML private ComboBox<String> askLineStyleComboBox;
    @FXML private Spinner<Double> askLineWidthSpinner;
    @FXML private ColorPicker badgeBackgroundColorPicker;
    @FXML private ColorPicker badgeTextColorPicker;
    @FXML private Spinner<Integer> badgeFontSizeSpinner;
    @FXML private MenuButton saveSchemeButton;
    @FXML private Button resetButton;

    private LineStyle bidLineStyle;
    /**
     * Fetched once in initialize; it stays null when no preview canvas is injected, and
     * drawMetaTraderStylePreview then returns at once.
     */
    private GraphicsContext previewGc;
    /**
     * Working copy built in setTemplate; controls are written into it only by getEditedTemplate
     * and applyChanges, so it lags behind the controls until one of those runs. It is null until
     * setTemplate is called.
     */
    private ChartTemplate editedChartTemplate;
    /**
     * Scheme name to template: the four built-ins from setupColorSchemesOptions plus any saved in
     * this session by saveColorScheme, which replaces an entry that has the same name.
     */
    private Map<String, ChartTemplate> colorSchemes = new HashMap<>();
    private int badgeFontSize = 13;
    private Indicator currentIndicator;
    private MainController mainController;
    /**
     * Used only in the preview's OHLC text line; "H4" until setTimeframe is called.
     */
    private String currentTimeframe = "H4";
    /**
     * Mirror of the background picker, kept by a picker listener and by loadTemplateIntoControls;
     * drawMetaTraderCandles compares the up color with it to decide on a hollow bullish body.
     */
    private Color bgColor = Color.WHITE;
    /**
     * Guard read by the scheme combo listener; while true, a value change in the combo box leaves
     * the controls untouched.
     */
    private boolean suppressSchemeApply = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Value factories are created first, since loadTemplateIntoControls sets spinner values
        // only when a factory exists.
        initializeSpinners();

        // While scale fix is unchecked the fixed maximum and minimum fields are disabled; because
        // disableProperty is bound, a later direct setDisable call on these fields throws.
        if (fixedMaximumTextField != null && scaleFixCheckBox != null) {
            fixedMaximumTextField.disableProperty().bind(scaleFixCheckBox.selectedProperty().not());
        }
        if (fixedMinimumTextField != null && scaleFixCheckBox != null) {
            fixedMinimumTextField.disableProperty().bind(scaleFixCheckBox.selectedProperty().not());
        }

        // These strings are passed to LineStyle.valueOf in saveControlsToTemplate, so each entry
        // must be exactly a LineStyle constant name or saving throws IllegalArgumentException.
        if (bidLineStyleComboBox != null) {
            bidLineStyleComboBox.getItems().setAll("SOLID", "DASHED", "DOTTED");
            bidLineStyleComboBox.setValue("DASHED");
        }
        if (askLineStyleComboBox != null) {
            askLineStyleComboBox.getItems().setAll("SOLID", "DASHED", "DOTTED");
            askLineStyleComboBox.setValue("DASHED");
        }

        // A new group is made when FXML injects none; joining the three radios to one group makes
        // their selection exclusive, which the chart-type checks rely on by reading only
        // getSelectedToggle.
        if (chartTypeGroup == null) {
            chartTypeGroup = new ToggleGroup();
        }
        if (barChartRadio != null) barChartRadio.setToggleGroup(chartTypeGroup);
        if (candlesticksRadio != null) candlesticksRadio.setToggleGroup(chartTypeGroup);
        if (lineChartRadio != null) lineChartRadio.setToggleGroup(chartTypeGroup);

        // Schemes are built before the combo box is filled because its items come from the map's
        // keys.
        setupColorSchemesOptions();

        if (colorSchemeComboBox != null) {
            colorSchemeComboBox.getItems().clear();
            // Items come from a HashMap key set, so their order in the list does not follow the
            // order the schemes were added.
            colorSchemeComboBox.getItems().addAll(colorSchemes.keySet());
            // "Custom" is selected before the listener below is attached, so startup does not load
            // the Custom scheme over the controls.
            colorSchemeComboBox.getSelectionModel().select("Custom");
            // On a real selection the whole scheme template is loaded, so besides colors the check
            // boxes, spinners, style combos and chart type also take whatever that template holds,
            // including values the scheme never set. The redraw is deferred so it runs after all
            // controls have changed.
            colorSchemeComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
                if (!suppressSchemeApply && newVal != null && colorSchemes.containsKey(newVal)) {
                    applyColorSchemeToPickers(colorSchemes.get(newVal));
                    Platform.runLater(this::drawMetaTraderStylePreview);
                }
            });
        }

        // The first redraw is queued rather than run now because the canvas may not be laid out
        // yet; the listeners are attached only when a canvas exists, so without one bgColor is
        // updated only by loadTemplateIntoControls.
        if (colorSchemePreviewCanvas != null) {
            previewGc = colorSchemePreviewCanvas.getGraphicsContext2D();
            Platform.runLater(this::drawMetaTraderStylePreview);
            addSafeColorListeners();
        }

        addTooltips();

        // The stylesheet goes onto the scene, which exists only once the dialog pane is placed in
        // one; if it is not yet, one retry is queued, and if the scene is still missing then, no
        // stylesheet is added.
        if (dialogPane != null && dialogPane.getScene() != null) {
            dialogPane.getScene().getStylesheets().add(
                    getClass().getResource("/com/zalronix/view/chart-properties-dialog.css").toExternalForm()
            );
        } else {
            Platform.runLater(() -> {
                if (dialogPane != null && dialogPane.getScene() != null) {
                    dialogPane.getScene().getStylesheets().add(
                            getClass().getResource("/com/zalronix/view/chart-properties-dialog.css").toExternalForm()
                    );
                }
            });
        }

        System.out.println("✅ ChartPropertiesDialogController initialized successfully.");
    }

    /* -----------------------------------------------------
     * Preview rendering (MetaTrader-like)
     * ----------------------------------------------------- */
    private void drawMetaTraderStylePreview() {
        // Paints the whole sample chart from scratch in layers, so later layers cover earlier
        // ones: background, grid, price series, bid and ask lines, volumes, then OHLC text. It
        // reads the controls directly each time, so it needs no arguments and can be queued any
        // number of times.
        if (previewGc == null || colorSchemePreviewCanvas == null) return;
        try {
            double w = colorSchemePreviewCanvas.getWidth();
            double h = colorSchemePreviewCanvas.getHeight();
            // Before layout the canvas can be 0 by 0; the method re-queues itself each time until
            // it has a positive size.
            if (w <= 0 || h <= 0) {
                Platform.runLater(this::drawMetaTraderStylePreview);
                return;
            }

            // This local shadows the bgColor field; a missing picker falls back to white.
            Color bgColor = backgroundColorPicker != null ? backgroundColorPicker.getValue() : Color.WHITE;
            previewGc.setFill(bgColor);
            previewGc.fillRect(0, 0, w, h);

            // With h = 200 and w = 400, horizontal lines fall at y = 40, 80, 120, 160 and vertical
            // lines every 50 px from x = 50 to 350, none on the borders.
            if (showGridCheckBox != null && showGridCheckBox.isSelected()) {
                Color gridColor = gridColorPicker != null ? gridColorPicker.getValue() : Color.SILVER;
                previewGc.setStroke(gridColor);
                previewGc.setLineWidth(0.5);
                for (int i = 1; i < 5; i++) {
                    double y = h / 5.0 * i;
                    previewGc.strokeLine(0, y, w, y);
                }
                for (int i = 1; i < 8; i++) {
                    double x = w / 8.0 * i;
                    previewGc.strokeLine(x, 0, x, h);
                }
            }

            // Candles are the fallback when no toggle is selected; the cast assumes every toggle
            // in the group is a RadioButton.
            ChartType type = ChartType.CANDLE;
            if (chartTypeGroup != null && chartTypeGroup.getSelectedToggle() != null) {
                RadioButton sel = (RadioButton) chartTypeGroup.getSelectedToggle();
                if (sel == barChartRadio) type = ChartType.BAR;
                else if (sel == lineChartRadio) type = ChartType.LINE;
                else type = ChartType.CANDLE;
            }
            switch (type) {
                // Any type other than BAR and LINE is drawn as candles.
                case BAR -> drawMetaTraderBars(w, h);
                case LINE -> drawMetaTraderLine(w, h);
                default -> drawMetaTraderCandles(w, h);
            }

            // Price lines come after the series so they sit on top of it.
            drawMetaTraderPriceLines(w, h);

            if (showVolumesCheckBox != null && showVolumesCheckBox.isSelected()) {
                drawMetaTraderVolumes(w, h);
            }

            if (showOhlcCheckBox != null && showOhlcCheckBox.isSelected()) {
                drawOHLCInfo(w, h);
            }

        } catch (Exception ex) {
            // Errors are only printed so an exception in a queued redraw does not escape into the
            // JavaFX event loop; the canvas keeps whatever was painted before the failure.
            System.err.println("Error drawing preview: " + ex.getMessage());
        }
    }

    /**
     * Draws OHLC bars as a vertical high-low line with a left tick at the open and a right tick at
     * the close, from fixed sample rows of open, close, high, low. Prices map linearly between
     * 63.000 and 63.800 into the top 70% of the canvas: with h = 200, chartHeight is 140, and a
     * high of 63.520 lands at (63.800 - 63.520) / 0.800 * 140 = 49 px. The loop ends after the
     * eight rows; bar i sits at x = 10 + i * w/40, so 10, 20, ... 80 for w = 400.
     */
    private void drawMetaTraderBars(double w, double h) {
        double barWidth = 1;
        double barSpacing = w / 40.0;
        double startX = 10;
        double chartHeight = h * 0.7;
        double[][] ohlc = {
                {63.166, 63.276, 63.801, 63.241},
                {63.241, 63.450, 63.520, 63.150},
                {63.450, 63.320, 63.550, 63.200},
                {63.320, 63.480, 63.600, 63.250},
                {63.480, 63.190, 63.550, 63.100},
                {63.190, 63.395, 63.450, 63.150},
                {63.395, 63.280, 63.500, 63.200},
                {63.280, 63.485, 63.550, 63.250}
        };
        double minPrice = 63.000;
        double maxPrice = 63.800;
        double priceRange = maxPrice - minPrice;

        for (int i = 0; i < ohlc.length && i < 16; i++) {
            double x = startX + i * barSpacing;
            double open = ohlc[i % 8][0];
            double close = ohlc[i % 8][1];
            double high = ohlc[i % 8][2];
            double low = ohlc[i % 8][3];

            // Subtracting from maxPrice flips the axis so higher prices get smaller y; the first
            // row's high of 63.801 gives (63.800 - 63.801) / 0.800 * 140 = -0.175, just above the
            // top edge.
            double yHigh = ((maxPrice - high) / priceRange) * chartHeight;
            double yLow = ((maxPrice - low) / priceRange) * chartHeight;
            double yOpen = ((maxPrice - open) / priceRange) * chartHeight;
            double yClose = ((maxPrice - close) / priceRange) * chartHeight;

            // A bar counts as up only when close is strictly above open; equal open and close
            // takes the down color.
            Color color = close > open ?
                    (barUpColorPicker != null ? barUpColorPicker.getValue() : Color.YELLOW) :
                    (barDownColorPicker != null ? barDownColorPicker.getValue() : Color.RED);
            previewGc.setStroke(color);
            previewGc.setLineWidth(1.0);

            previewGc.strokeLine(x, yHigh, x, yLow);
            previewGc.strokeLine(x - 3, yOpen, x, yOpen);
            previewGc.strokeLine(x, yClose, x + 3, yClose);
        }
    }

    /**
     * Joins sixteen fixed sample prices with one 1.5 px path on the same 63.000 to 63.800 scale in
     * the top 70% as the bars; for w = 400 the points are 10 px apart, from x = 10 to x = 160.
     */
    private void drawMetaTraderLine(double w, double h) {
        double pointSpacing = w / 40.0;
        double startX = 10;
        double chartHeight = h * 0.7;

        Color lineColor = lineGraphColorPicker != null ? lineGraphColorPicker.getValue() : Color.BLACK;
        previewGc.setStroke(lineColor);
        previewGc.setLineWidth(1.5);

        double[] prices = {63.241, 63.320, 63.450, 63.380, 63.190, 63.395, 63.280, 63.485, 63.420, 63.350, 63.400, 63.460, 63.380, 63.290, 63.410, 63.470};
        double minPrice = 63.000;
        double maxPrice = 63.800;
        double priceRange = maxPrice - minPrice;

        // beginPath clears any earlier path on the shared context, so only these segments are
        // stroked; the first point uses moveTo so no segment runs in from a previous position.
        previewGc.beginPath();
        for (int i = 0; i < prices.length; i++) {
            double x = startX + i * pointSpacing;
            double y = ((maxPrice - prices[i]) / priceRange) * chartHeight;
            if (i == 0) previewGc.moveTo(x, y);
            else previewGc.lineTo(x, y);
        }
        previewGc.stroke();
    }

    /**
     * Draws eight candles w/20 wide with a gap of a fifth of that width: for w = 400 each is 20 px
     * wide and 4 px apart, candle i at x = 10 + 24i, the last at 178. Prices use the same 63.000
     * to 63.800 scale over the top 70% of the height as the bars.
     */
    private void drawMetaTraderCandles(double w, double h) {
        double candleWidth = w / 20.0;
        double spacing = candleWidth * 0.2;
        double startX = 10;

        double[][] ohlc = {
                {63.166, 63.276, 63.801, 63.241},
                {63.241, 63.450, 63.520, 63.150},
                {63.450, 63.320, 63.550, 63.200},
                {63.320, 63.480, 63.600, 63.250},
                {63.480, 63.190, 63.550, 63.100},
                {63.190, 63.395, 63.450, 63.150},
                {63.395, 63.280, 63.500, 63.200},
                {63.280, 63.485, 63.550, 63.250}
        };

        double minPrice = 63.000;
        double maxPrice = 63.800;
        double priceRange = maxPrice - minPrice;
        double chartHeight = h * 0.7;

        for (int i = 0; i < ohlc.length && i < 8; i++) {
            double x = startX + i * (candleWidth + spacing);
            double open = ohlc[i][0];
            double close = ohlc[i][1];
            double high = ohlc[i][2];
            double low = ohlc[i][3];

            double yHigh = ((maxPrice - high) / priceRange) * chartHeight;
            double yLow = ((maxPrice - low) / priceRange) * chartHeight;
            double yOpen = ((maxPrice - open) / priceRange) * chartHeight;
            double yClose = ((maxPrice - close) / priceRange) * chartHeight;

            // When open equals close the candle takes the bearish branch with a zero-height body.
            boolean isBullish = close > open;

            // The wick is stroked through the candle's middle before the body, so the body covers
            // the part of the wick inside it.
            Color wickColor = wickColorPicker != null ? wickColorPicker.getValue() : Color.BLACK;
            previewGc.setStroke(wickColor);
            previewGc.setLineWidth(1.0);
            previewGc.strokeLine(x + candleWidth/2, yHigh, x + candleWidth/2, yLow);

            // The body runs from whichever of open and close is higher on screen: for the second
            // row with h = 200, open 63.241 gives yOpen of about 97.8 and close 63.450 gives
            // yClose of about 61.3, so the body starts at 61.3 and is about 36.6 px tall.
            double bodyTop = Math.min(yOpen, yClose);
            double bodyHeight = Math.abs(yClose - yOpen);

            if (isBullish) {
                Color upColor = barUpColorPicker != null ? barUpColorPicker.getValue() : Color.YELLOW;
                Color bullBorder = bullCandleColorPicker != null ? bullCandleColorPicker.getValue() : Color.web("#1E90FF");

                // bgColor here is the field mirrored from the background picker, not the local in
                // drawMetaTraderStylePreview. When the up color equals it, as in the Colored and
                // Black and White schemes with their white up color on white, the body blends into
                // the background and only the bull border shows, giving a hollow candle.
                if (upColor.equals(bgColor)) {
                    previewGc.setFill(bgColor);
                    previewGc.fillRect(x, bodyTop, candleWidth, bodyHeight);
                    previewGc.setStroke(bullBorder);
                    previewGc.strokeRect(x, bodyTop, candleWidth, bodyHeight);
                } else {
                    previewGc.setFill(upColor);
                    previewGc.fillRect(x, bodyTop, candleWidth, bodyHeight);
                    previewGc.setStroke(bullBorder);
                    previewGc.strokeRect(x, bodyTop, candleWidth, bodyHeight);
                }
            } else {
                Color downColor = barDownColorPicker != null ? barDownColorPicker.getValue() : Color.RED;
                Color bearBorder = bearCandleColorPicker != null ? bearCandleColorPicker.getValue() : Color.web("#DC143C");

                previewGc.setFill(downColor);
                previewGc.fillRect(x, bodyTop, candleWidth, bodyHeight);
                previewGc.setStroke(bearBorder);
                previewGc.strokeRect(x, bodyTop, candleWidth, bodyHeight);
            }
        }
    }

    /**
     * Draws the bid line at 60% and the ask line at 55% of the chart area's height, each dashed 5
     * on and 5 off, ending 60 px short of the right edge with a price badge starting 5 px beyond
     * that. With h = 200 the chart area is 140 px, so bid sits at y = 84 and ask at y = 77. The
     * bid line appears whenever its picker exists; the ask line also needs the show-ask check box.
     */
    private void drawMetaTraderPriceLines(double w, double h) {
        double bidPrice = 63.241;
        double askPrice = 63.243;
        double chartHeight = h * 0.7;

        if (bidLineColorPicker != null) {
            double yBid = chartHeight * 0.6;
            previewGc.setStroke(bidLineColorPicker.getValue());
            previewGc.setLineWidth(1.0);
            previewGc.setLineDashes(5, 5);
            previewGc.strokeLine(0, yBid, w - 60, yBid);
            drawPriceBadge(w - 55, yBid, String.format("%.3f", bidPrice), true);
        }

        if (showAskLineCheckBox != null && showAskLineCheckBox.isSelected() && askLineColorPicker != null) {
            double yAsk = chartHeight * 0.55;
            previewGc.setStroke(askLineColorPicker.getValue());
            previewGc.setLineWidth(1.0);
            previewGc.setLineDashes(5, 5);
            previewGc.strokeLine(0, yAsk, w - 60, yAsk);
            drawPriceBadge(w - 55, yAsk, String.format("%.3f", askPrice), false);
        }

        // Dashes stay set on the shared context until cleared; without this reset the grid and
        // series of the next redraw would be stroked dashed.
        previewGc.setLineDashes(null);
    }

    /**
     * Fills a 50 by 20 px box vertically centred on y in the line's own color, then writes the
     * price in white bold 10 px text centred horizontally, with its baseline 3 px below y. The
     * local bgColor shadows the field.
     */
    private void drawPriceBadge(double x, double y, String price, boolean isBid) {
        double badgeWidth = 50;
        double badgeHeight = 20;

        Color bgColor = isBid ?
                (bidLineColorPicker != null ? bidLineColorPicker.getValue() : Color.DODGERBLUE) :
                (askLineColorPicker != null ? askLineColorPicker.getValue() : Color.TOMATO);

        previewGc.setFill(bgColor);
        previewGc.fillRect(x, y - badgeHeight/2, badgeWidth, badgeHeight);

        previewGc.setFill(Color.WHITE);
        previewGc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
        // Center alignment stays on the shared context after this call; drawOHLCInfo sets it back
        // to left before its own text.
        previewGc.setTextAlign(TextAlignment.CENTER);
        previewGc.fillText(price, x + badgeWidth/2, y + 3);
    }

    /**
     * Fills eight bars in the bottom quarter of the canvas, each bottom-aligned at h and as tall
     * as its fraction of that quarter: with h = 200 the quarter is 50 px, so the 0.7 bar spans y =
     * 165 to 200. Positions and widths match the candles, so each volume bar sits under its
     * candle.
     */
    private void drawMetaTraderVolumes(double w, double h) {
        double volumeHeight = h * 0.25;
        double startY = h - volumeHeight;
        double barWidth = w / 20.0;
        double spacing = barWidth * 0.2;
        double startX = 10;

        Color volColor = volumesColorPicker != null ? volumesColorPicker.getValue() : Color.GREEN;
        previewGc.setFill(volColor);

        double[] volumes = {0.3, 0.5, 0.4, 0.6, 0.7, 0.3, 0.4, 0.5};
        for (int i = 0; i < volumes.length && i < 8; i++) {
            double x = startX + i * (barWidth + spacing);
            double height = volumes[i] * volumeHeight;
            previewGc.fillRect(x, h - height, barWidth, height);
        }
    }

    private void drawOHLCInfo(double w, double h) {
        Color fgColor = foregroundColorPicker != null ? foregroundColorPicker.getValue() : Color.BLACK;
        previewGc.setFill(fgColor);
        previewGc.setFont(Font.font("Arial", 10));
        // Needed because drawPriceBadge leaves the alignment centred, which would centre this text
        // on x = 5 and push half of it past the left edge.
        previewGc.setTextAlign(TextAlignment.LEFT);

        // The prices are the first sample row; only the timeframe part changes, and only at the
        // next redraw after setTimeframe.
        String info = "USDUSD," + currentTimeframe + "  63.166 63.276 63.801 63.241";
        previewGc.fillText(info, 5, 15);
    }

    /**
     * Attaches one shared redraw listener to every color picker except the two badge pickers, plus
     * the four display check boxes and the chart-type group, so any change there queues a repaint.
     * Each change queues its own redraw, so loading a whole template queues many.
     */
    private void addSafeColorListeners() {
        ChangeListener<Color> colorListener = (obs, oldVal, newVal) -> Platform.runLater(this::drawMetaTraderStylePreview);
        if (backgroundColorPicker != null) {
            backgroundColorPicker.valueProperty().addListener(colorListener);
            // Added after the redraw listener, but the redraw runs later through runLater, so by
            // then the field already holds the new background.
            backgroundColorPicker.valueProperty().addListener((obs, old, newVal) -> bgColor = newVal);
        }
        if (foregroundColorPicker != null) foregroundColorPicker.valueProperty().addListener(colorListener);
        if (gridColorPicker != null) gridColorPicker.valueProperty().addListener(colorListener);
        if (barUpColorPicker != null) barUpColorPicker.valueProperty().addListener(colorListener);
        if (barDownColorPicker != null) barDownColorPicker.valueProperty().addListener(colorListener);
        if (bullCandleColorPicker != null) bullCandleColorPicker.valueProperty().addListener(colorListener);
        if (bearCandleColorPicker != null) bearCandleColorPicker.valueProperty().addListener(colorListener);
        if (wickColorPicker != null) wickColorPicker.valueProperty().addListener(colorListener);
        if (volumesColorPicker != null) volumesColorPicker.valueProperty().addListener(colorListener);
        if (bidLineColorPicker != null) bidLineColorPicker.valueProperty().addListener(colorListener);
        if (askLineColorPicker != null) askLineColorPicker.valueProperty().addListener(colorListener);
        if (lineGraphColorPicker != null) lineGraphColorPicker.valueProperty().addListener(colorListener);

        ChangeListener<Boolean> checkBoxListener = (obs, oldVal, newVal) -> Platform.runLater(this::drawMetaTraderStylePreview);
        if (showGridCheckBox != null) showGridCheckBox.selectedProperty().addListener(checkBoxListener);
        if (showVolumesCheckBox != null) showVolumesCheckBox.selectedProperty().addListener(checkBoxListener);
        if (showOhlcCheckBox != null) showOhlcCheckBox.selectedProperty().addListener(checkBoxListener);
        if (showAskLineCheckBox != null) showAskLineCheckBox.selectedProperty().addListener(checkBoxListener);

        if (chartTypeGroup != null) {
            chartTypeGroup.selectedToggleProperty().addListener((obs, oldToggle, newToggle) ->
                    Platform.runLater(this::drawMetaTraderStylePreview));
        }
    }

    /**
     * Line widths run from 0.5 to 5.0 in steps of 0.5 starting at 1.0; badge font size runs from 8
     * to 30 in steps of 1 starting at 13. Editable spinners also accept typed values.
     */
    private void initializeSpinners() {
        if (bidLineWidthSpinner != null) {
            SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(0.5, 5.0, 1.0, 0.5);
            bidLineWidthSpinner.setValueFactory(factory);
            bidLineWidthSpinner.setEditable(true);
        }
        if (askLineWidthSpinner != null) {
            SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(0.5, 5.0, 1.0, 0.5);
            askLineWidthSpinner.setValueFactory(factory);
            askLineWidthSpinner.setEditable(true);
        }
        if (badgeFontSizeSpinner != null) {
            SpinnerValueFactory.IntegerSpinnerValueFactory factory =
                    new SpinnerValueFactory.IntegerSpinnerValueFactory(8, 30, 13, 1);
            badgeFontSizeSpinner.setValueFactory(factory);
            badgeFontSizeSpinner.setEditable(true);
        }
    }

    /**
     * A null template becomes a fresh template named "Default". Either way the dialog's setters
     * act on a new ChartTemplate built with the copy constructor rather than on the caller's
     * object. Loading the controls fires their listeners, and a final redraw is queued as well.
     */
    public void setTemplate(ChartTemplate template) {
        this.editedChartTemplate = template != null ? new ChartTemplate(template) : new ChartTemplate("Default");
        loadTemplateIntoControls(editedChartTemplate);
        Platform.runLater(this::drawMetaTraderStylePreview);
    }

    public void setIndicator(Indicator indicator) {
        this.currentIndicator = indicator;
        loadIndicatorProperties();
    }

    public void setMainController(MainController controller) {
        this.mainController = controller;
    }

    /**
     * Stores the value only; the preview text picks it up at its next redraw.
     */
    public void setTimeframe(String timeframe) {
        this.currentTimeframe = timeframe;
    }

    private void loadIndicatorProperties() {
        if (currentIndicator == null) return;
    }

    /**
     * Each value is written only when its control exists and, for spinners and combo boxes, holds
     * a value, so missing controls leave the template's existing values in place. When no
     * chart-type toggle is selected, the template's chart type is left as it was.
     */
    private void saveControlsToTemplate(ChartTemplate t) {
        if (t == null) return;

        if (backgroundColorPicker != null) t.setBackgroundColor(backgroundColorPicker.getValue());
        if (foregroundColorPicker != null) t.setForegroundColor(foregroundColorPicker.getValue());
        if (gridColorPicker != null) t.setGridColor(gridColorPicker.getValue());
        if (barUpColorPicker != null) t.setBarUpColor(barUpColorPicker.getValue());
        if (barDownColorPicker != null) t.setBarDownColor(barDownColorPicker.getValue());
        if (bullCandleColorPicker != null) t.setBullCandleColor(bullCandleColorPicker.getValue());
        if (bearCandleColorPicker != null) t.setBearCandleColor(bearCandleColorPicker.getValue());
        if (lineGraphColorPicker != null) t.setLineGraphColor(lineGraphColorPicker.getValue());
        if (volumesColorPicker != null) t.setVolumesColor(volumesColorPicker.getValue());
        if (askLineColorPicker != null) t.setAskLineColor(askLineColorPicker.getValue());
        if (bidLineColorPicker != null) t.setBidLineColor(bidLineColorPicker.getValue());
        if (wickColorPicker != null) t.setWickColor(wickColorPicker.getValue());
        if (badgeBackgroundColorPicker != null) t.setBadgeBackgroundColor(badgeBackgroundColorPicker.getValue());
        if (badgeTextColorPicker != null) t.setBadgeTextColor(badgeTextColorPicker.getValue());
        // A spinner without a value factory reports a null value, which is skipped here.
        if (badgeFontSizeSpinner != null && badgeFontSizeSpinner.getValue() != null) {
            t.setBadgeFontSize(badgeFontSizeSpinner.getValue());
        }
        if (bidLineWidthSpinner != null && bidLineWidthSpinner.getValue() != null) {
            t.setBidLineWidth(bidLineWidthSpinner.getValue());
        }
        if (askLineWidthSpinner != null && askLineWidthSpinner.getValue() != null) {
            t.setAskLineWidth(askLineWidthSpinner.getValue());
        }
        if (bidLineStyleComboBox != null && bidLineStyleComboBox.getValue() != null) {
            // valueOf needs the exact constant name, which the combo items supply.
            t.setBidLineStyle(LineStyle.valueOf(bidLineStyleComboBox.getValue()));
        }
        if (askLineStyleComboBox != null && askLineStyleComboBox.getValue() != null) {
            t.setAskLineStyle(LineStyle.valueOf(askLineStyleComboBox.getValue()));
        }

        if (showGridCheckBox != null) t.setShowGrid(showGridCheckBox.isSelected());
        if (showVolumesCheckBox != null) t.setShowVolumes(showVolumesCheckBox.isSelected());
        if (chartShiftCheckBox != null) t.setChartShiftEnabled(chartShiftCheckBox.isSelected());
        if (chartAutoscrollCheckBox != null) t.setChartAutoscrollEnabled(chartAutoscrollCheckBox.isSelected());
        if (showOhlcCheckBox != null) t.setShowOhlc(showOhlcCheckBox.isSelected());
        if (showAskLineCheckBox != null) t.setShowAskLine(showAskLineCheckBox.isSelected());
        if (showPeriodSeparatorsCheckBox != null) t.setShowPeriodSeparators(showPeriodSeparatorsCheckBox.isSelected());
        if (showObjectDescriptionsCheckBox != null) t.setShowObjectDescriptions(showObjectDescriptionsCheckBox.isSelected());

        if (chartTypeGroup != null && chartTypeGroup.getSelectedToggle() != null) {
            RadioButton selected = (RadioButton) chartTypeGroup.getSelectedToggle();
            if (selected == barChartRadio) t.setChartType(ChartType.BAR);
            else if (selected == candlesticksRadio) t.setChartType(ChartType.CANDLE);
            else if (selected == lineChartRadio) t.setChartType(ChartType.LINE);
        }
    }

    /**
     * Flushes the current control values into the working copy and returns that same object, so
     * repeated calls return one instance. Before setTemplate it returns null, since saving into a
     * null template does nothing.
     */
    public ChartTemplate getEditedTemplate() {
        saveControlsToTemplate(editedChartTemplate);
        return editedChartTemplate;
    }

    /**
     * Pushes a template into the controls; each setter fires the preview listeners. A null color
     * leaves the picker's previous color, except the wick, which falls back to black.
     */
    private void loadTemplateIntoControls(ChartTemplate template) {
        if (template == null) {
            System.err.println("⚠️ Template is null in loadTemplateIntoControls");
            return;
        }

        if (backgroundColorPicker != null && template.getBackgroundColor() != null) {
            backgroundColorPicker.setValue(template.getBackgroundColor());
            // Set here as well as by the picker listener, which exists only when the preview
            // canvas does.
            bgColor = template.getBackgroundColor();
        }
        if (foregroundColorPicker != null && template.getForegroundColor() != null) {
            foregroundColorPicker.setValue(template.getForegroundColor());
        }
        if (gridColorPicker != null && template.getGridColor() != null) {
            gridColorPicker.setValue(template.getGridColor());
        }
        if (barUpColorPicker != null && template.getBarUpColor() != null) {
            barUpColorPicker.setValue(template.getBarUpColor());
        }
        if (barDownColorPicker != null && template.getBarDownColor() != null) {
            barDownColorPicker.setValue(template.getBarDownColor());
        }
        if (bullCandleColorPicker != null && template.getBullCandleColor() != null) {
            bullCandleColorPicker.setValue(template.getBullCandleColor());
        }
        if (bearCandleColorPicker != null && template.getBearCandleColor() != null) {
            bearCandleColorPicker.setValue(template.getBearCandleColor());
        }
        if (lineGraphColorPicker != null && template.getLineGraphColor() != null) {
            lineGraphColorPicker.setValue(template.getLineGraphColor());
        }
        if (volumesColorPicker != null && template.getVolumesColor() != null) {
            volumesColorPicker.setValue(template.getVolumesColor());
        }
        if (askLineColorPicker != null && template.getAskLineColor() != null) {
            askLineColorPicker.setValue(template.getAskLineColor());
        }
        if (bidLineColorPicker != null && template.getBidLineColor() != null) {
            bidLineColorPicker.setValue(template.getBidLineColor());
        }
        if (wickColorPicker != null && template.getWickColor() != null) {
            wickColorPicker.setValue(template.getWickColor());
        } else if (wickColorPicker != null) {
            wickColorPicker.setValue(Color.BLACK);
        }

        if (badgeBackgroundColorPicker != null && template.getBadgeBackgroundColor() != null) {
            badgeBackgroundColorPicker.setValue(template.getBadgeBackgroundColor());
        }
        if (badgeTextColorPicker != null && template.getBadgeTextColor() != null) {
            badgeTextColorPicker.setValue(template.getBadgeTextColor());
        }

        // Spinner values go through the value factory that initializeSpinners created; without one
        // the spinner keeps its value.
        if (bidLineWidthSpinner != null && bidLineWidthSpinner.getValueFactory() != null) {
            bidLineWidthSpinner.getValueFactory().setValue(template.getBidLineWidth());
        }
        if (askLineWidthSpinner != null && askLineWidthSpinner.getValueFactory() != null) {
            askLineWidthSpinner.getValueFactory().setValue(template.getAskLineWidth());
        }
        if (badgeFontSizeSpinner != null && badgeFontSizeSpinner.getValueFactory() != null) {
            badgeFontSizeSpinner.getValueFactory().setValue(template.getBadgeFontSize());
        }

        if (bidLineStyleComboBox != null && template.getBidLineStyle() != null) {
            bidLineStyleComboBox.setValue(template.getBidLineStyle().toString());
        }
        if (askLineStyleComboBox != null && template.getAskLineStyle() != null) {
            askLineStyleComboBox.setValue(template.getAskLineStyle().toString());
        }

        // Check boxes are always overwritten, since the boolean getters have no unset state.
        if (showGridCheckBox != null) showGridCheckBox.setSelected(template.isShowGrid());
        if (showVolumesCheckBox != null) showVolumesCheckBox.setSelected(template.isShowVolumes());
        if (chartShiftCheckBox != null) chartShiftCheckBox.setSelected(template.isChartShiftEnabled());
        if (chartAutoscrollCheckBox != null) chartAutoscrollCheckBox.setSelected(template.isChartAutoscrollEnabled());
        if (showOhlcCheckBox != null) showOhlcCheckBox.setSelected(template.isShowOhlc());
        if (showAskLineCheckBox != null) showAskLineCheckBox.setSelected(template.isShowAskLine());
        if (showPeriodSeparatorsCheckBox != null) showPeriodSeparatorsCheckBox.setSelected(template.isShowPeriodSeparators());
        if (showObjectDescriptionsCheckBox != null) showObjectDescriptionsCheckBox.setSelected(template.isShowObjectDescriptions());

        // Selecting one radio deselects the others through the shared group; a null chart type
        // leaves the current selection.
        if (template.getChartType() != null) {
            switch (template.getChartType()) {
                case BAR -> { if (barChartRadio != null) barChartRadio.setSelected(true); }
                case LINE -> { if (lineChartRadio != null) lineChartRadio.setSelected(true); }
                case CANDLE -> { if (candlesticksRadio != null) candlesticksRadio.setSelected(true); }
            }
        }
    }

    /**
     * Loads the complete template, not only colors, so choosing a scheme also resets check boxes,
     * widths, styles and chart type to that scheme's values.
     */
    private void applyColorSchemeToPickers(ChartTemplate t) {
        if (t == null) return;
        loadTemplateIntoControls(t);
    }

    /**
     * Rebuilds the four built-in schemes, keyed by their template names, all set to candle charts.
     * These names also appear in initialize and loadSchemeFromFile ("Custom"), in resetToDefaults
     * ("Colored") and in the exclusion list of saveColorSchemesPermanently, so renaming one means
     * changing each of those places.
     */
    private void setupColorSchemesOptions() {
        colorSchemes.clear();

        // Green on Black
        ChartTemplate greenOnBlack = new ChartTemplate("Green on Black");
        greenOnBlack.setBackgroundColor(Color.web("#000000"));
        greenOnBlack.setForegroundColor(Color.web("#FFFFFF"));
        greenOnBlack.setGridColor(Color.web("#444444"));
        greenOnBlack.setBarUpColor(Color.BLACK);
        greenOnBlack.setBarDownColor(Color.web("#00FF00"));
        greenOnBlack.setBullCandleColor(Color.web("#00FF00"));
        greenOnBlack.setBearCandleColor(Color.web("#00FF00"));
        greenOnBlack.setLineGraphColor(Color.web("#00FF00"));
        greenOnBlack.setVolumesColor(Color.web("#3399FF"));
        greenOnBlack.setAskLineColor(Color.RED);
        greenOnBlack.setBidLineColor(Color.BLUE);
        greenOnBlack.setWickColor(Color.web("#00FF00"));
        greenOnBlack.setBadgeBackgroundColor(Color.web("#00FF00"));
        greenOnBlack.setBadgeTextColor(Color.BLACK);
        greenOnBlack.setChartType(ChartType.CANDLE);
        colorSchemes.put(greenOnBlack.getTemplateName(), greenOnBlack);

        // Black and White
        ChartTemplate bw = new ChartTemplate("Black and White");
        bw.setBackgroundColor(Color.WHITE);
        bw.setForegroundColor(Color.BLACK);
        bw.setGridColor(Color.SILVER);
        bw.setBarUpColor(Color.WHITE);
        bw.setBarDownColor(Color.BLACK);
        bw.setBullCandleColor(Color.BLACK);
        bw.setBearCandleColor(Color.BLACK);
        bw.setLineGraphColor(Color.BLACK);
        bw.setVolumesColor(Color.GRAY);
        bw.setAskLineColor(Color.web("#FF6347"));
        bw.setBidLineColor(Color.BLACK);
        bw.setWickColor(Color.BLACK);
        bw.setBadgeBackgroundColor(Color.BLACK);
        bw.setBadgeTextColor(Color.WHITE);
        bw.setChartType(ChartType.CANDLE);
        colorSchemes.put(bw.getTemplateName(), bw);

        // Colored
        ChartTemplate colored = new ChartTemplate("Colored");
        colored.setBackgroundColor(Color.WHITE);
        colored.setForegroundColor(Color.BLACK);
        colored.setGridColor(Color.SILVER);
        colored.setBarUpColor(Color.WHITE);
        colored.setBarDownColor(Color.BLACK);
        colored.setBullCandleColor(Color.web("#1E90FF"));
        colored.setBearCandleColor(Color.web("#DC143C"));
        colored.setLineGraphColor(Color.BLACK);
        colored.setVolumesColor(Color.web("#32CD32"));
        colored.setAskLineColor(Color.WHITE);
        colored.setBidLineColor(Color.BLACK);
        colored.setWickColor(Color.BLACK);
        colored.setBadgeBackgroundColor(Color.BLACK);
        colored.setBadgeTextColor(Color.WHITE);
        colored.setChartType(ChartType.CANDLE);
        colorSchemes.put(colored.getTemplateName(), colored);

        // Custom
        ChartTemplate custom = new ChartTemplate("Custom");
        // Custom leaves the bar up, bar down and line graph colors unset, so applying it gives
        // those pickers whatever a new ChartTemplate holds for them, or keeps their previous
        // colors where those values are null.
        custom.setBackgroundColor(Color.WHITE);
        custom.setForegroundColor(Color.BLACK);
        custom.setGridColor(Color.LIGHTGRAY);
        custom.setBullCandleColor(Color.DODGERBLUE);
        custom.setBearCandleColor(Color.CRIMSON);
        custom.setVolumesColor(Color.FORESTGREEN);
        custom.setAskLineColor(Color.ORANGERED);
        custom.setBidLineColor(Color.DODGERBLUE);
        custom.setWickColor(Color.BLACK);
        custom.setBadgeBackgroundColor(Color.STEELBLUE);
        custom.setBadgeTextColor(Color.WHITE);
        custom.setChartType(ChartType.CANDLE);
        colorSchemes.put(custom.getTemplateName(), custom);
    }

    /**
     * Tooltips go only on the pickers listed; the other controls get none.
     */
    private void addTooltips() {
        if (backgroundColorPicker != null)
            Tooltip.install(backgroundColorPicker, new Tooltip("Chart background color"));
        if (foregroundColorPicker != null)
            Tooltip.install(foregroundColorPicker, new Tooltip("Text and labels color"));
        if (gridColorPicker != null)
            Tooltip.install(gridColorPicker, new Tooltip("Grid lines color"));
        if (bullCandleColorPicker != null)
            Tooltip.install(bullCandleColorPicker, new Tooltip("Bullish (rising) candle color"));
        if (bearCandleColorPicker != null)
            Tooltip.install(bearCandleColorPicker, new Tooltip("Bearish (falling) candle color"));
        if (wickColorPicker != null)
            Tooltip.install(wickColorPicker, new Tooltip("Candle wick/shadow color"));
        if (bidLineColorPicker != null)
            Tooltip.install(bidLineColorPicker, new Tooltip("Current bid price line"));
        if (askLineColorPicker != null)
            Tooltip.install(askLineColorPicker, new Tooltip("Current ask price line"));
        if (volumesColorPicker != null)
            Tooltip.install(volumesColorPicker, new Tooltip("Trading volume bars color"));
    }

    /**
     * Writes the current controls as a sectioned text file: comment header lines, a [Colors]
     * section of hex values and a [Settings] section of booleans and the chart type name. The keys
     * match those loadSchemeFromFile looks up, so the written values load back into the same
     * controls. The dialog pane must be in a scene with a window, which parents the file chooser;
     * cancelling the chooser does nothing.
     */
    @FXML
    public void exportSchemeToFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Color Scheme");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Template Files", "*.tpl"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );
        chooser.setInitialFileName("MyColorScheme.tpl");
        File f = chooser.showSaveDialog(dialogPane.getScene().getWindow());
        if (f != null) {
            try {
                // A separate template collects the controls, so exporting leaves the working copy
                // unchanged.
                ChartTemplate tmp = new ChartTemplate("Exported");
                saveControlsToTemplate(tmp);
                try (FileWriter writer = new FileWriter(f)) {
                    writer.write("# BST Chart Template File\n");
                    writer.write("# Version 1.0\n\n");
                    writer.write("[Colors]\n");
                    writer.write("Background=" + colorToHex(tmp.getBackgroundColor()) + "\n");
                    writer.write("Foreground=" + colorToHex(tmp.getForegroundColor()) + "\n");
                    writer.write("Grid=" + colorToHex(tmp.getGridColor()) + "\n");
                    writer.write("BarUp=" + colorToHex(tmp.getBarUpColor()) + "\n");
                    writer.write("BarDown=" + colorToHex(tmp.getBarDownColor()) + "\n");
                    writer.write("BullCandle=" + colorToHex(tmp.getBullCandleColor()) + "\n");
                    writer.write("BearCandle=" + colorToHex(tmp.getBearCandleColor()) + "\n");
                    writer.write("LineGraph=" + colorToHex(tmp.getLineGraphColor()) + "\n");
                    writer.write("Volumes=" + colorToHex(tmp.getVolumesColor()) + "\n");
                    writer.write("AskLine=" + colorToHex(tmp.getAskLineColor()) + "\n");
                    writer.write("BidLine=" + colorToHex(tmp.getBidLineColor()) + "\n");
                    writer.write("Wick=" + colorToHex(tmp.getWickColor()) + "\n");
                    writer.write("\n[Settings]\n");
                    writer.write("ShowGrid=" + tmp.isShowGrid() + "\n");
                    writer.write("ShowVolumes=" + tmp.isShowVolumes() + "\n");
                    writer.write("ChartShift=" + tmp.isChartShiftEnabled() + "\n");
                    writer.write("AutoScroll=" + tmp.isChartAutoscrollEnabled() + "\n");
                    writer.write("ShowOHLC=" + tmp.isShowOhlc() + "\n");
                    writer.write("ShowAskLine=" + tmp.isShowAskLine() + "\n");
                    writer.write("ChartType=" + tmp.getChartType().name() + "\n");
                }
                // The success alert appears only after try-with-resources has closed the writer;
                // an IOException from opening or writing shows the error alert instead.
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Export Successful");
                alert.setHeaderText(null);
                alert.setContentText("Color scheme exported to:\n" + f.getAbsolutePath());
                alert.showAndWait();
            } catch (IOException e) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Export Error");
                alert.setHeaderText(null);
                alert.setContentText("Failed to export color scheme:\n" + e.getMessage());
                alert.showAndWait();
            }
        }
    }

    /**
     * Reads a file in the export format: blank lines and lines starting with # are skipped, [Name]
     * lines set the current section, and key=value lines are stored as "Section.Key". Each known
     * key found then sets its control, and absent keys leave controls unchanged. Any exception,
     * including an unparsable color, shows the error alert, but controls set before the failure
     * keep their new values.
     */
    @FXML
    public void loadSchemeFromFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Load Color Scheme");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Template Files", "*.tpl"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );
        // Cancelling the chooser returns null, and nothing changes.
        File f = chooser.showOpenDialog(dialogPane.getScene().getWindow());
        if (f != null) {
            try {
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(f)) {
                    Scanner scanner = new Scanner(fis);
                    String currentSection = "";
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine().trim();
                        // Trimming first lets indented comments, headers and entries be
                        // recognised.
                        if (line.startsWith("#") || line.isEmpty()) continue;
                        if (line.startsWith("[") && line.endsWith("]")) {
                            currentSection = line.substring(1, line.length() - 1);
                            continue;
                        }
                        if (line.contains("=")) {
                            // Splitting with limit 2 keeps any later "=" in the value: "A=b=c"
                            // gives key "A" and value "b=c". Lines before any section header get
                            // keys like ".A", which no lookup below matches. A repeated key keeps
                            // its last value.
                            String[] parts = line.split("=", 2);
                            if (parts.length == 2) {
                                String key = parts[0].trim();
                                String value = parts[1].trim();
                                props.setProperty(currentSection + "." + key, value);
                            }
                        }
                    }
                    scanner.close();
                }
                String bgHex = props.getProperty("Colors.Background");
                // Color.web accepts the written "#RRGGBB" form and throws IllegalArgumentException
                // on text it cannot parse.
                if (bgHex != null && backgroundColorPicker != null) backgroundColorPicker.setValue(Color.web(bgHex));
                String fgHex = props.getProperty("Colors.Foreground");
                if (fgHex != null && foregroundColorPicker != null) foregroundColorPicker.setValue(Color.web(fgHex));
                String gridHex = props.getProperty("Colors.Grid");
                if (gridHex != null && gridColorPicker != null) gridColorPicker.setValue(Color.web(gridHex));
                String barUpHex = props.getProperty("Colors.BarUp");
                if (barUpHex != null && barUpColorPicker != null) barUpColorPicker.setValue(Color.web(barUpHex));
                String barDownHex = props.getProperty("Colors.BarDown");
                if (barDownHex != null && barDownColorPicker != null) barDownColorPicker.setValue(Color.web(barDownHex));
                String bullCandleHex = props.getProperty("Colors.BullCandle");
                if (bullCandleHex != null && bullCandleColorPicker != null) bullCandleColorPicker.setValue(Color.web(bullCandleHex));
                String bearCandleHex = props.getProperty("Colors.BearCandle");
                if (bearCandleHex != null && bearCandleColorPicker != null) bearCandleColorPicker.setValue(Color.web(bearCandleHex));
                String lineGraphHex = props.getProperty("Colors.LineGraph");
                if (lineGraphHex != null && lineGraphColorPicker != null) lineGraphColorPicker.setValue(Color.web(lineGraphHex));
                String volumesHex = props.getProperty("Colors.Volumes");
                if (volumesHex != null && volumesColorPicker != null) volumesColorPicker.setValue(Color.web(volumesHex));
                String askLineHex = props.getProperty("Colors.AskLine");
                if (askLineHex != null && askLineColorPicker != null) askLineColorPicker.setValue(Color.web(askLineHex));
                String bidLineHex = props.getProperty("Colors.BidLine");
                if (bidLineHex != null && bidLineColorPicker != null) bidLineColorPicker.setValue(Color.web(bidLineHex));
                String wickHex = props.getProperty("Colors.Wick");
                if (wickHex != null && wickColorPicker != null) wickColorPicker.setValue(Color.web(wickHex));
                String showGridStr = props.getProperty("Settings.ShowGrid");
                // parseBoolean yields true only for "true" in any letter case; any other text
                // unchecks the box.
                if (showGridStr != null && showGridCheckBox != null)
                    showGridCheckBox.setSelected(Boolean.parseBoolean(showGridStr));
                String showVolStr = props.getProperty("Settings.ShowVolumes");
                if (showVolStr != null && showVolumesCheckBox != null)
                    showVolumesCheckBox.setSelected(Boolean.parseBoolean(showVolStr));
                String chartShiftStr = props.getProperty("Settings.ChartShift");
                if (chartShiftStr != null && chartShiftCheckBox != null)
                    chartShiftCheckBox.setSelected(Boolean.parseBoolean(chartShiftStr));
                String autoScrollStr = props.getProperty("Settings.AutoScroll");
                if (autoScrollStr != null && chartAutoscrollCheckBox != null)
                    chartAutoscrollCheckBox.setSelected(Boolean.parseBoolean(autoScrollStr));
                String showOhlcStr = props.getProperty("Settings.ShowOHLC");
                if (showOhlcStr != null && showOhlcCheckBox != null)
                    showOhlcCheckBox.setSelected(Boolean.parseBoolean(showOhlcStr));
                String showAskStr = props.getProperty("Settings.ShowAskLine");
                if (showAskStr != null && showAskLineCheckBox != null)
                    showAskLineCheckBox.setSelected(Boolean.parseBoolean(showAskStr));
                String chartTypeStr = props.getProperty("Settings.ChartType");
                if (chartTypeStr != null) {
                    // Names other than BAR and LINE, including CANDLE or a misspelling, select
                    // candlesticks.
                    switch (chartTypeStr) {
                        case "BAR" -> { if (barChartRadio != null) barChartRadio.setSelected(true); }
                        case "LINE" -> { if (lineChartRadio != null) lineChartRadio.setSelected(true); }
                        default -> { if (candlesticksRadio != null) candlesticksRadio.setSelected(true); }
                    }
                }
                // The result is shown as "Custom" because loaded colors match no named scheme.
                // The combo listener is suppressed while "Custom" is set, so that scheme's colors
                // do not overwrite the loaded ones.
                suppressSchemeApply = true;
                colorSchemeComboBox.setValue("Custom");
                suppressSchemeApply = false;
                // Queued once all controls are set; each setter above has already queued a redraw
                // too.
                Platform.runLater(this::drawMetaTraderStylePreview);
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Load Successful");
                alert.setHeaderText(null);
                alert.setContentText("Color scheme loaded from:\n" + f.getName());
                alert.showAndWait();
            } catch (Exception e) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Load Error");
                alert.setHeaderText(null);
                alert.setContentText("Failed to load color scheme:\n" + e.getMessage());
                alert.showAndWait();
            }
        }
    }

    /**
     * Asks for a name and, on OK with a non-blank name, stores the current controls as a new
     * scheme, selects it in the combo box and persists the scheme names. Cancel or closing the
     * dialog gives an empty Optional, so nothing happens. The name is used untrimmed, and an
     * existing name, built-in ones included, is replaced in the map.
     */
    @FXML
    public void saveColorScheme() {
        TextInputDialog dialog = new TextInputDialog("My Scheme");
        dialog.setTitle("Save Color Scheme");
        dialog.setHeaderText("Save Current Colors as New Scheme");
        dialog.setContentText("Scheme name:");
        dialog.getDialogPane().getStylesheets().clear();
        dialog.getDialogPane().setStyle("-fx-background-color: #f0f0f0;" +
                "-fx-font-family: 'Segoe UI', Arial, sans-serif;" +
                "-fx-font-size: 11px;");
        dialog.showAndWait().ifPresent(name -> {
            // Whitespace-only names are rejected with a warning and the prompt is not shown again.
            if (name.trim().isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Invalid Name");
                alert.setHeaderText(null);
                alert.setContentText("Please enter a valid scheme name.");
                alert.showAndWait();
                return;
            }
            // Filled from all controls, so the scheme holds check boxes, widths, styles and chart
            // type as well as colors.
            ChartTemplate newTemplate = new ChartTemplate(name);
            saveControlsToTemplate(newTemplate);
            colorSchemes.put(name, newTemplate);
            // The item is added only once, so saving under an existing name does not duplicate it
            // in the list. Setting the value fires the scheme listener, which loads the just-saved
            // template back into the controls, so they end with the values just saved.
            if (!colorSchemeComboBox.getItems().contains(name)) colorSchemeComboBox.getItems().add(name);
            colorSchemeComboBox.setValue(name);
            saveColorSchemesPermanently();
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Success");
            alert.setHeaderText(null);
            alert.setContentText("Color scheme '" + name + "' saved successfully!");
            alert.showAndWait();
        });
    }

    /**
     * Channels are scaled to 0–255 and truncated, and opacity is dropped: red 1.0 gives 255
     * ("FF"), green 0.5 gives 127 ("7F"), blue 0 gives "00", so the result is "#FF7F00". Null
     * becomes "#000000".
     */
    private String colorToHex(Color color) {
        if (color == null) return "#000000";
        return String.format("#%02X%02X%02X",
                (int)(color.getRed() * 255),
                (int)(color.getGreen() * 255),
                (int)(color.getBlue() * 255));
    }

    /**
     * Stores the names of non-built-in schemes under the key "custom_color_schemes" in the user
     * preferences node for this class's package, each followed by ";": schemes "A" and "B" give
     * "A;B;" in key-set order. Only names are stored, not the colors. Failures are printed, not
     * shown to the user.
     */
    private void saveColorSchemesPermanently() {
        try {
            Preferences prefs = Preferences.userNodeForPackage(ChartPropertiesDialogController.class);
            StringBuilder customSchemes = new StringBuilder();
            for (String schemeName : colorSchemes.keySet()) {
                if (!schemeName.equals("Green on Black") && !schemeName.equals("Black and White")
                        && !schemeName.equals("Colored") && !schemeName.equals("Custom")) {
                    customSchemes.append(schemeName).append(";");
                }
            }
            prefs.put("custom_color_schemes", customSchemes.toString());
            System.out.println("✅ Color schemes saved permanently");
        } catch (Exception e) {
            System.err.println("Error saving color schemes: " + e.getMessage());
        }
    }

    /**
     * On OK, loads the "Colored" scheme into all controls and selects it in the combo box. If
     * another scheme was selected, that combo change fires the listener and loads "Colored" a
     * second time, with the same result. Cancel or closing leaves everything unchanged, and the
     * working template is not touched until getEditedTemplate or applyChanges runs.
     */
    @FXML
    public void resetToDefaults() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Reset Confirmation");
        alert.setHeaderText("Reset all settings to defaults?");
        alert.setContentText("This will reset all colors and settings to their default values.");
        alert.getDialogPane().getStylesheets().clear();
        alert.getDialogPane().setStyle("-fx-background-color: #f0f0f0;" +
                "-fx-font-family: 'Segoe UI', Arial, sans-serif;" +
                "-fx-font-size: 11px;");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // After a scheme has been saved under the name "Colored", that saved template is what
            // this loads.
            ChartTemplate defaultScheme = colorSchemes.get("Colored");
            if (defaultScheme != null) {
                loadTemplateIntoControls(defaultScheme);
                colorSchemeComboBox.setValue("Colored");
                Platform.runLater(this::drawMetaTraderStylePreview);
                System.out.println("✅ Reset to default colors completed");
            }
        }
    }

    /**
     * Writes the controls into the working template, the same object getEditedTemplate returns,
     * and then confirms with an alert.
     */
    @FXML
    private void applyChanges() {
        saveControlsToTemplate(editedChartTemplate);
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Applied");
        alert.setHeaderText(null);
        alert.setContentText("Changes have been applied!");
        alert.showAndWait();
    }
}
