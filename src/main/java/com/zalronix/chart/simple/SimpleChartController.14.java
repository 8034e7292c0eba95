/*
 * Builds a chart's indicator-management dialog and handles editing of built-in indicator settings.
 * The list dialog gathers built-in indicators from activeIndicators and custom ones from the BSL
 * engine into one tree. Its Edit, Delete and double-click actions pass the selected display name
 * on to handleIndicatorEdit or handleIndicatorDelete. Editing looks for the name among the
 * engine's instances first and then among the built-ins. For a built-in, its type maps to a string
 * key, its current parameters become dialog fields, and confirmed values are mapped back. After a
 * confirmed edit the indicator is recalculated over the shared candles list, then the chart is
 * redrawn and its state saved, in that order.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.BSLIndicatorEngine;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chartdata.IndicatorDialog;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class SimpleChartController
{
    /**
     * symbol and timeframe start as EURUSD and H1. Together with chartId they set the dialog title
     * and every engine lookup, so the custom indicators that are listed or found for editing
     * depend on all three values.
     */
    private String symbol = "EURUSD";
    private String timeframe = "H1";
    /**
     * The bars that a built-in indicator is recalculated over after a confirmed edit; the edit
     * uses whatever this list holds at that moment.
     */
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Starts as null and is passed unchanged to getIndicators together with symbol and the
     * timeframe in minutes.
     */
    private String chartId = null;

    /**
     * Built-in indicators shown in the list dialog and searched when editing. Lookups compare
     * getName, so if two built-ins share a name, the first one in list order is the one edited.
     */
    private final List<Indicator> activeIndicators = new ArrayList<>();
    private static SimpleChartController instance;

    public void showIndicatorsList()
    {
        // Builds a fresh tree on every call, with a hidden root holding "Main chart" and, if
        // needed, "Indicator window 1". The dialog is non-modal, so the method returns while it
        // stays open and all button work happens later in the handlers.
        System.out.println("📈 Show indicators list");

        Dialog<ButtonType> dialog = new Dialog<>();
        // The H1 fallback applies only to the title text; getTimeframeMinutes still receives the
        // raw timeframe value, null included.
        dialog.setTitle("Indicators on " + symbol + "," + (timeframe != null ? timeframe : "H1"));
        dialog.setHeaderText(null);
        dialog.setResizable(true);

        // The owner is set only when a window is available; otherwise the dialog opens without an
        // owner.
        if (getOwnerWindow() != null)
        {
            dialog.initOwner(getOwnerWindow());
        }

        HBox mainContainer = new HBox(10);
        mainContainer.setPadding(new Insets(10));
        mainContainer.setPrefWidth(420);
        mainContainer.setPrefHeight(300);

        // The root is never displayed (setShowRoot(false)) and only groups the two top-level
        // nodes, so users see "Main chart" and the optional indicator window as the top rows.
        TreeItem<String> rootItem = new TreeItem<>("Root");
        rootItem.setExpanded(true);

        TreeItem<String> mainChartItem = new TreeItem<>("Main chart");
        mainChartItem.setExpanded(true);

        // Add indicators from activeIndicators list (built-in)
        for (Indicator ind : activeIndicators)
        {
            // Built-in overlays are added before the engine's custom indicators, so under Main
            // chart the order is built-in overlays first, then BSL indicators in the order the
            // engine returns them.
            if (ind.getType() == IndicatorPlacement.OVERLAY)
            {
                TreeItem<String> indicatorItem = new TreeItem<>(ind.getName());
                indicatorItem.setGraphic(createIndicatorIcon());
                mainChartItem.getChildren().add(indicatorItem);
            }
        }

        // Add indicators from BSL Engine (custom indicators)
        try
        {
            // Engine failures are caught and logged, so the dialog still opens and shows the
            // built-in indicators even if the custom ones cannot be loaded.
            BSLIndicatorEngine engine = BSLIndicatorEngine.getInstance();
            int timeframeMinutes = getTimeframeMinutes(timeframe);
            List<BSLIndicatorEngine.IndicatorInstance> engineIndicators = engine.getIndicators(chartId, symbol, timeframeMinutes);
            // A null result counts as no custom indicators. Every engine indicator goes under Main
            // chart whatever its placement, because IndicatorPlacement is only checked for
            // built-ins.
            if (engineIndicators != null)
            {
                for (BSLIndicatorEngine.IndicatorInstance inst : engineIndicators)
                {
                    TreeItem<String> indicatorItem = new TreeItem<>(inst.indicatorName);
                    indicatorItem.setGraphic(createIndicatorIcon());
                    mainChartItem.getChildren().add(indicatorItem);
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("⚠️ Error loading BSL indicators: " + e.getMessage());
        }

        rootItem.getChildren().add(mainChartItem);

        boolean hasOscillators = false;
        // The window node is always created, because the handlers compare against it. It is
        // attached to the root only when at least one built-in oscillator exists.
        TreeItem<String> indicatorWindowItem = new TreeItem<>("Indicator window 1");
        indicatorWindowItem.setExpanded(true);

        for (Indicator ind : activeIndicators)
        {
            if (ind.getType() == IndicatorPlacement.OSCILLATOR)
            {
                hasOscillators = true;
                TreeItem<String> indicatorItem = new TreeItem<>(ind.getName());
                indicatorItem.setGraphic(createIndicatorIcon());
                indicatorWindowItem.getChildren().add(indicatorItem);
            }
        }

        if (hasOscillators)
        {
            rootItem.getChildren().add(indicatorWindowItem);
        }

        TreeView<String> treeView = new TreeView<>(rootItem);
        treeView.setShowRoot(false);
        treeView.setPrefWidth(260);
        treeView.setPrefHeight(280);

        VBox buttonsContainer = new VBox(8);
        buttonsContainer.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        buttonsContainer.setPadding(new Insets(5));

        javafx.scene.control.Button editButton = new javafx.scene.control.Button("Edit");
        editButton.setPrefWidth(80);
        editButton.setDisable(true);

        javafx.scene.control.Button deleteButton = new javafx.scene.control.Button("Delete");
        deleteButton.setPrefWidth(80);
        deleteButton.setDisable(true);

        editButton.setOnAction(e -> {
            TreeItem<String> selected = treeView.getSelectionModel().getSelectedItem();
            // Tree items hold only display names, so the handler passes a name and
            // handleIndicatorEdit has to look the indicator up again. The group nodes are excluded
            // by identity so a header row is never treated as an indicator.
            if (selected != null && selected != mainChartItem && selected != indicatorWindowItem)
            {
                String indicatorName = selected.getValue();
                handleIndicatorEdit(indicatorName);
            }
        });

        deleteButton.setOnAction(e -> {
            TreeItem<String> selected = treeView.getSelectionModel().getSelectedItem();
            if (selected != null && selected != mainChartItem && selected != indicatorWindowItem)
            {
                String indicatorName = selected.getValue();
                handleIndicatorDelete(indicatorName, dialog);
                // The row is removed right after handleIndicatorDelete returns, whatever that call
                // did, so the tree reflects the deletion without being rebuilt.
                selected.getParent().getChildren().remove(selected);
            }
        });

        treeView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            // This listener alone enables Edit and Delete. Both start disabled and stay so until a
            // leaf row is selected; selecting a group header disables them again.
            boolean isEditable = newSelection != null && newSelection != mainChartItem && newSelection != indicatorWindowItem && newSelection != rootItem;
            editButton.setDisable(!isEditable);
            deleteButton.setDisable(!isEditable);
        });

        treeView.setOnMouseClicked(event -> {
            // A double-click on an indicator row does the same as the Edit button, using the same
            // identity checks that also exclude the root.
            if (event.getClickCount() == 2)
            {
                TreeItem<String> selected = treeView.getSelectionModel().getSelectedItem();
                if (selected != null && selected != mainChartItem && selected != indicatorWindowItem && selected != rootItem)
                {
                    String indicatorName = selected.getValue();
                    handleIndicatorEdit(indicatorName);
                }
            }
        });

        buttonsContainer.getChildren().addAll(editButton, deleteButton);

        VBox rightButtonsContainer = new VBox(8);

        javafx.scene.control.Button closeButton = new javafx.scene.control.Button("Close");
        closeButton.setPrefWidth(80);
        closeButton.setOnAction(e -> dialog.close());

        VBox allButtonsContainer = new VBox(8);
        allButtonsContainer.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        // Button column order is Edit, Delete, spacer Region, Close. The index used on the next
        // line depends on this order.
        allButtonsContainer.getChildren().addAll(editButton, deleteButton, new javafx.scene.layout.Region(), closeButton);

        // Index 2 is the spacer Region. Letting it grow pushes Close to the bottom of the column;
        // if the addAll order changes, a different node would stretch.
        javafx.scene.layout.VBox.setVgrow(allButtonsContainer.getChildren().get(2), Priority.ALWAYS);

        mainContainer.getChildren().addAll(treeView, allButtonsContainer);

        dialog.getDialogPane().setContent(mainContainer);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // JavaFX lets a Dialog close from the window's close control only when it has a close or
        // cancel button type. A CLOSE type is added for that and then hidden, leaving the custom
        // Close button as the visible one.
        dialog.getDialogPane().lookupButton(ButtonType.CLOSE).setVisible(false);
        dialog.show();
    }

    private Label createIndicatorIcon()
    {
        // A new Label is made for each row because a JavaFX node can have only one parent; sharing
        // one icon would move it from row to row.
        Label iconLabel = new Label("📊");
        iconLabel.setStyle("-fx-font-size: 12px;");
        return iconLabel;
    }

    /**
     * Edit built-in indicator with full dialog
     */
    private void editBuiltInIndicatorWithFullDialog(Indicator indicator)
    {
        try
        {
            // Opens the full settings dialog for a built-in indicator and applies the result.
            // Types with no key, and any exception along the way, fall back to
            // indicator.attach(this) instead of the dialog.
            String indicatorKey = getIndicatorKey(indicator);
            if (indicatorKey == null)
            {
                indicator.attach(this);
                return;
            }

            LinkedHashMap<String, Object[]> currentParams = buildCurrentParams(indicator, indicatorKey);
            String indicatorName = getIndicatorDisplayName(indicatorKey);

            Color[] bufferColors = indicator.getBufferColors();
            int[] bufferColorRGBs = null;
            // Colors go to the dialog as packed 0xRRGGBB ints; opacity is not carried over.
            if (bufferColors != null && bufferColors.length > 0)
            {
                bufferColorRGBs = new int[bufferColors.length];
                for (int i = 0; i < bufferColors.length; i++)
                {
                    // Each 0.0–1.0 channel is scaled and truncated. For example, red 1.0, green
                    // 0.5, blue 0.0 gives 255, 127 (from 127.5) and 0, packed as 0xFF7F00.
                    bufferColorRGBs[i] = ((int)(bufferColors[i].getRed() * 255) << 16) |
                            ((int)(bufferColors[i].getGreen() * 255) << 8) |
                            (int)(bufferColors[i].getBlue() * 255);
                }
            }
            // The indicator has one line width and one style, so each is wrapped in a one-element
            // array for the dialog's per-buffer fields.
            int lineStyleInt = lineStyleToInt(indicator.getLineStyle());
            int lineWidth = indicator.getLineWidth();

            IndicatorDialog.IndicatorSettings s = IndicatorDialog.openBuiltIn(
                    indicatorName, symbol, currentParams, null,
                    bufferColorRGBs, new int[]{lineWidth}, new int[]{lineStyleInt}
            );

            // A cancelled dialog returns here before anything is changed, so parameters, colors
            // and buffers stay as they were.
            if (!s.confirmed) return;

            // Parameters are applied first and the visual settings after. calculate then runs with
            // both in place, before the redraw and the save.
            applyParamsToIndicator(indicator, indicatorKey, s.values);

            if (s.bufferColors != null && s.bufferColors.length > 0)
            {
                Color[] newColors = new Color[s.bufferColors.length];
                for (int i = 0; i < s.bufferColors.length; i++)
                {
                    int rgb = s.bufferColors[i];
                    // Unpacks 0xRRGGBB back to channels, e.g. 0xFF7F00 gives Color.rgb(255, 127,
                    // 0) with full opacity.
                    newColors[i] = Color.rgb((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
                }
                indicator.setBufferColors(newColors);
            }
            // Widths and styles are replaced only when the dialog returns non-empty arrays;
            // otherwise the indicator keeps its current values.
            if (s.bufferWidths != null && s.bufferWidths.length > 0) indicator.setBufferWidths(s.bufferWidths);
            if (s.bufferStyles != null && s.bufferStyles.length > 0) indicator.setBufferStyles(s.bufferStyles);

            // The recalculation must come before redrawAll so the redraw uses values computed with
            // the new parameters.
            indicator.calculate(candles);
            redrawAll();
            saveChartState();
        }
        catch (Exception e)
        {
            System.err.println("❌ Error editing indicator with full dialog: " + e.getMessage());
            // The same fallback as for an unmapped type, so a failed dialog still leaves the user
            // a way to adjust the indicator.
            indicator.attach(this);
        }
    }

    /**
     * Helper: Convert line style string to int
     */
    private int lineStyleToInt(String styleStr)
    {
        // Maps style names to the dialog's numeric codes. Null, and any name not listed such as a
        // solid style, become 0.
        if (styleStr == null) return 0;
        switch (styleStr)
        {
            case "Dash": return 1;
            case "Dot": return 2;
            case "DashDot": return 3;
            case "DashDotDot": return 4;
            default: return 0;
        }
    }

    /**
     * Helper: Get indicator key from Indicator instance
     */
    private String getIndicatorKey(Indicator indicator)
    {
        // Moving averages are split by short name: any name containing "EMA" maps to EMA, and
        // every other moving average maps to SMA.
        if (indicator instanceof MovingAverageIndicator)
        {
            MovingAverageIndicator ma = (MovingAverageIndicator) indicator;
            return ma.getShortName().contains("EMA") ? "EMA" : "SMA";
        }
        else if (indicator instanceof BollingerBandsIndicator) return "BollingerBands";
        else if (indicator instanceof RsiIndicator) return "RSI";
        else if (indicator instanceof MacdIndicator) return "MACD";
        else if (indicator instanceof StochasticIndicator) return "Stochastic";
        else if (indicator instanceof CciIndicator) return "CCI";
        else if (indicator instanceof AtrIndicator) return "ATR";
        else if (indicator instanceof ParabolicSarIndicator) return "ParabolicSAR";
        else if (indicator instanceof IchimokuIndicator) return "Ichimoku";
        else if (indicator instanceof AdxIndicator) return "ADX";
        else if (indicator instanceof WilliamsRIndicator) return "Williams";
        else if (indicator instanceof MomentumIndicator) return "Momentum";
        else if (indicator instanceof ObvIndicator) return "OBV";
        else if (indicator instanceof EnvelopesIndicator) return "Envelopes";
        else if (indicator instanceof StdDevIndicator) return "StdDev";
        else if (indicator instanceof BearsPowerIndicator) return "BearsPower";
        else if (indicator instanceof BullsPowerIndicator) return "BullsPower";
        else if (indicator instanceof DeMarkerIndicator) return "DeMarker";
        else if (indicator instanceof ForceIndexIndicator) return "ForceIndex";
        else if (indicator instanceof MfiIndicator) return "MFI";
        else if (indicator instanceof AlligatorIndicator) return "Alligator";
        else if (indicator instanceof AwesomeOscillatorIndicator) return "AO";
        else if (indicator instanceof FractalsIndicator) return "Fractals";
        else if (indicator instanceof GatorOscillator) return "GatorOscillator";
        else if (indicator instanceof BwMfiIndicator) return "BW_MFI";
        else if (indicator instanceof AccumulationDistribution) return "AD";
        // Types not listed return null, which sends the caller to the attach fallback instead of
        // the settings dialog.
        return null;
    }

    private String getIndicatorDisplayName(String indicatorKey)
    {
        // Keys without a case, such as MACD, Ichimoku, ADX, Momentum, Envelopes and DeMarker, are
        // shown under the key itself.
        switch (indicatorKey)
        {
            case "SMA": return "Moving Average (SMA)";
            case "EMA": return "Exponential MA (EMA)";
            case "BollingerBands": return "Bollinger Bands";
            case "ParabolicSAR": return "Parabolic SAR";
            case "Stochastic": return "Stochastic Oscillator";
            case "Williams": return "Williams %R";
            case "StdDev": return "Standard Deviation";
            case "MFI": return "Money Flow Index";
            case "Alligator": return "Alligator";
            case "AO": return "Awesome Oscillator";
            case "Fractals": return "Fractals";
            case "GatorOscillator": return "Gator Oscillator";
            case "BW_MFI": return "Market Facilitation Index";
            case "AD": return "Accumulation/Distribution";
            case "RSI": return "Relative Strength Index (RSI)";
            case "CCI": return "Commodity Channel Index (CCI)";
            case "ATR": return "Average True Range (ATR)";
            case "ForceIndex": return "Force Index";
            case "OBV": return "On Balance Volume";
            case "BearsPower": return "Bears Power";
            case "BullsPower": return "Bulls Power";
            default: return indicatorKey;
        }
    }

    /**
     * Helper: Build current parameters map as LinkedHashMap<String, Object[]>
     */
    private LinkedHashMap<String, Object[]> buildCurrentParams(Indicator indicator, String indicatorKey)
    {
        // Each entry maps a dialog label to {type name, current value}. The LinkedHashMap keeps
        // insertion order, so fields appear in the order they are put.
        LinkedHashMap<String, Object[]> p = new LinkedHashMap<>();
        Map<String, Object> params = indicator.getParameters();

        // Labels differ from the indicator's own keys ("Period" against "period"), and
        // applyParamsToIndicator maps them back. Example: an RSI with {period: 21} gives Period
        // {"int", 21}, OverboughtLevel {"int", 70} and OversoldLevel {"int", 30}.
        switch (indicatorKey)
        {
            case "SMA":
            case "EMA":
                p.put("Period", new Object[]{"int", getIntOrDefault(params, "period", 14)});
                p.put("Shift", new Object[]{"int", getIntOrDefault(params, "shift", 0)});
                break;

            case "BollingerBands":
                p.put("Period", new Object[]{"int", getIntOrDefault(params, "period", 20)});
                p.put("Deviation", new Object[]{"double", getDoubleOrDefault(params, "deviation", 2.0)});
                p.put("Shift", new Object[]{"int", getIntOrDefault(params, "shift", 0)});
                break;

            case "Envelopes":
                p.put("Period", new Object[]{"int", getIntOrDefault(params, "period", 14)});
                p.put("Deviation", new Object[]{"double", getDoubleOrDefault(params, "deviation", 0.1)});
                break;

            case "Ichimoku":
                p.put("Tenkan", new Object[]{"int", getIntOrDefault(params, "tenkanPeriod", 9)});
                p.put("Kijun", new Object[]{"int", getIntOrDefault(params, "kijunPeriod", 26)});
                p.put("Senkou", new Object[]{"int", getIntOrDefault(params, "senkouPeriod", 52)});
                break;

            case "ParabolicSAR":
                p.put("Step", new Object[]{"double", getDoubleOrDefault(params, "step", 0.02)});
                p.put("Maximum", new Object[]{"double", getDoubleOrDefault(params, "maximum", 0.2)});
                break;

            case "RSI":
                p.put("Period", new Object[]{"int", getIntOrDefault(params, "period", 14)});
                p.put("OverboughtLevel", new Object[]{"int", getIntOrDefault(params, "overboughtLevel", 70)});
                p.put("OversoldLevel", new Object[]{"int", getIntOrDefault(params, "oversoldLevel", 30)});
                break;

            case "MACD":
                p.put("FastEMA", new Object[]{"int", getIntOrDefault(params, "fastPeriod", 12)});
                p.put("SlowEMA", new Object[]{"int", getIntOrDefault(params, "slowPeriod", 26)});
                p.put("SignalSMA", new Object[]{"int", getIntOrDefault(params, "signalPeriod", 9)});
                break;

            case "Stochastic":
                p.put("KPeriod", new Object[]{"int", getIntOrDefault(params, "kPeriod", 5)});
                p.put("DPeriod", new Object[]{"int", getIntOrDefault(params, "dPeriod", 3)});
                p.put("Slowing", new Object[]{"int", getIntOrDefault(params, "slowing", 3)});
                break;

            case "CCI":
                p.put("Period", new Object[]{"int", getIntOrDefault(params, "period", 20)});
                break;

            case "Williams":
            case "Momentum":
            case "DeMarker":
            case "MFI":
                p.put("Period", new Object[]{"int", getIntOrDefault(params, "period", 14)});
                break;

            case "BearsPower":
            case "BullsPower":
            case "ForceIndex":
                p.put("Period", new Object[]{"int", getIntOrDefault(params, "period", 13)});
                break;

            case "ATR":
            case "ADX":
                p.put("Period", new Object[]{"int", getIntOrDefault(params, "period", 14)});
                break;

            case "StdDev":
                p.put("Period", new Object[]{"int", getIntOrDefault(params, "period", 20)});
                break;

            case "Alligator":
            case "GatorOscillator":
                p.put("JawPeriod", new Object[]{"int", getIntOrDefault(params, "jawPeriod", 13)});
                p.put("JawShift", new Object[]{"int", getIntOrDefault(params, "jawShift", 8)});
                p.put("TeethPeriod", new Object[]{"int", getIntOrDefault(params, "teethPeriod", 8)});
                p.put("TeethShift", new Object[]{"int", getIntOrDefault(params, "teethShift", 5)});
                p.put("LipsPeriod", new Object[]{"int", getIntOrDefault(params, "lipsPeriod", 5)});
                p.put("LipsShift", new Object[]{"int", getIntOrDefault(params, "lipsShift", 3)});
                break;

            // Keys with no case here, such as OBV, AO, Fractals, BW_MFI and AD, get an empty map,
            // so the dialog opens with no parameter fields.
            default:
                break;
        }

        return p;
    }

    /**
     * Helper: Apply dialog values to indicator parameters
     */
    private void applyParamsToIndicator(Indicator indicator, String indicatorKey, Map<String, Object> values)
    {
        // Turns the dialog's label-keyed values back into the indicator's own parameter keys. Only
        // labels that are present are copied, and the values pass through without type conversion.
        if (values == null || values.isEmpty()) return;

        // Holds only this indicator's mapped keys, so dialog values with labels not listed for the
        // key are dropped.
        Map<String, Object> newParams = new java.util.HashMap<>();

        switch (indicatorKey)
        {
            case "SMA":
            case "EMA":
                if (values.containsKey("Period")) newParams.put("period", values.get("Period"));
                if (values.containsKey("Shift")) newParams.put("shift", values.get("Shift"));
                break;

            case "BollingerBands":
                if (values.containsKey("Period")) newParams.put("period", values.get("Period"));
                if (values.containsKey("Deviation")) newParams.put("deviation", values.get("Deviation"));
                if (values.containsKey("Shift")) newParams.put("shift", values.get("Shift"));
                break;

            case "Envelopes":
                if (values.containsKey("Period")) newParams.put("period", values.get("Period"));
                if (values.containsKey("Deviation")) newParams.put("deviation", values.get("Deviation"));
                break;

            case "Ichimoku":
                if (values.containsKey("Tenkan")) newParams.put("tenkanPeriod", values.get("Tenkan"));
                if (values.containsKey("Kijun")) newParams.put("kijunPeriod", values.get("Kijun"));
                if (values.containsKey("Senkou")) newParams.put("senkouPeriod", values.get("Senkou"));
                break;

            case "ParabolicSAR":
                if (values.containsKey("Step")) newParams.put("step", values.get("Step"));
                if (values.containsKey("Maximum")) newParams.put("maximum", values.get("Maximum"));
                break;

            case "RSI":
                if (values.containsKey("Period")) newParams.put("period", values.get("Period"));
                if (values.containsKey("OverboughtLevel")) newParams.put("overboughtLevel", values.get("OverboughtLevel"));
                if (values.containsKey("OversoldLevel")) newParams.put("oversoldLevel", values.get("OversoldLevel"));
                break;

            case "MACD":
                if (values.containsKey("FastEMA")) newParams.put("fastPeriod", values.get("FastEMA"));
                if (values.containsKey("SlowEMA")) newParams.put("slowPeriod", values.get("SlowEMA"));
                if (values.containsKey("SignalSMA")) newParams.put("signalPeriod", values.get("SignalSMA"));
                break;

            case "Stochastic":
                if (values.containsKey("KPeriod")) newParams.put("kPeriod", values.get("KPeriod"));
                if (values.containsKey("DPeriod")) newParams.put("dPeriod", values.get("DPeriod"));
                if (values.containsKey("Slowing")) newParams.put("slowing", values.get("Slowing"));
                break;

            case "CCI":
                if (values.containsKey("Period")) newParams.put("period", values.get("Period"));
                break;

            case "Williams":
            case "Momentum":
            case "DeMarker":
            case "MFI":
                if (values.containsKey("Period")) newParams.put("period", values.get("Period"));
                break;

            case "BearsPower":
            case "BullsPower":
            case "ForceIndex":
                if (values.containsKey("Period")) newParams.put("period", values.get("Period"));
                break;

            case "ATR":
            case "ADX":
                if (values.containsKey("Period")) newParams.put("period", values.get("Period"));
                break;

            case "StdDev":
                if (values.containsKey("Period")) newParams.put("period", values.get("Period"));
                break;

            case "Alligator":
            case "GatorOscillator":
                if (values.containsKey("JawPeriod")) newParams.put("jawPeriod", values.get("JawPeriod"));
                if (values.containsKey("JawShift")) newParams.put("jawShift", values.get("JawShift"));
                if (values.containsKey("TeethPeriod")) newParams.put("teethPeriod", values.get("TeethPeriod"));
                if (values.containsKey("TeethShift")) newParams.put("teethShift", values.get("TeethShift"));
                if (values.containsKey("LipsPeriod")) newParams.put("lipsPeriod", values.get("LipsPeriod"));
                if (values.containsKey("LipsShift")) newParams.put("lipsShift", values.get("LipsShift"));
                break;
        }

        // setParameters is called only when at least one value was mapped, e.g. never for OBV or
        // for a key with no case.
        if (!newParams.isEmpty())
        {
            indicator.setParameters(newParams);
        }
    }

    /**
     * Helper: Get int parameter with default
     */
    private int getIntOrDefault(Map<String, Object> params, String key, int defaultValue)
    {
        // A missing key, a null map, or a non-Number value such as the String "14" all give the
        // default. A Double 2.7 becomes 2 because intValue truncates.
        if (params == null || !params.containsKey(key)) return defaultValue;
        Object val = params.get(key);
        if (val instanceof Number) return ((Number) val).intValue();
        return defaultValue;
    }

    /**
     * Helper: Get double parameter with default
     */
    private double getDoubleOrDefault(Map<String, Object> params, String key, double defaultValue)
    {
        // Works like getIntOrDefault but keeps the fraction, so an Integer 2 becomes 2.0.
        if (params == null || !params.containsKey(key)) return defaultValue;
        Object val = params.get(key);
        if (val instanceof Number) return ((Number) val).doubleValue();
        return defaultValue;
    }

    /**
     * Helper: Convert Color to hex string
     */
    private String colorToString(Color color)
    {
        // Null gives the named color "Orange"; any other color becomes uppercase #RRGGBB with
        // alpha ignored, e.g. red 1.0, green 0.5, blue 0.0 gives "#FF7F00".
        if (color == null) return "Orange";
        return String.format("#%02X%02X%02X",
                (int)(color.getRed() * 255),
                (int)(color.getGreen() * 255),
                (int)(color.getBlue() * 255));
    }

    private void handleIndicatorEdit(String name)
    {
        try
        {
            // Custom indicators are searched before built-ins, so if a name exists in both, the
            // engine's settings open. The engine list is queried again with the same symbol,
            // timeframe and chartId as the tree.
            BSLIndicatorEngine engine = BSLIndicatorEngine.getInstance();
            int timeframeMinutes = getTimeframeMinutes(timeframe);
            List<BSLIndicatorEngine.IndicatorInstance> engineIndicators = engine.getIndicators(chartId, symbol, timeframeMinutes);
            if (engineIndicators != null)
            {
                for (BSLIndicatorEngine.IndicatorInstance inst : engineIndicators)
                {
                    if (inst.indicatorName.equals(name))
                    {
                        // The first instance with an equal name wins, and the method returns so
                        // the built-in search does not run as well.
                        openIndicatorSettings(inst.indicatorId, inst.indicatorName);
                        return;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An engine failure is only logged; the search then falls through to the built-ins. A
            // name found in neither place does nothing.
            System.err.println("⚠️ Error: " + e.getMessage());
        }

        // If not found in BSL engine, check built-in indicators from activeIndicators list
        for (Indicator ind : activeIndicators)
        {
            // Matching uses the same getName value that labelled the tree row, so renaming an
            // indicator while the dialog is open stops this lookup from finding it.
            if (ind.getName().equals(name))
            {
                // Edit built-in indicator with full dialog
                editBuiltInIndicatorWithFullDialog(ind);
                return;
            }
        }
    }

    /**
     * Decides where a built-in indicator is listed: OVERLAY under Main chart, OSCILLATOR under the
     * separate indicator window node.
     */
    public static enum IndicatorPlacement
    {
        OVERLAY,
        OSCILLATOR
    }
}
