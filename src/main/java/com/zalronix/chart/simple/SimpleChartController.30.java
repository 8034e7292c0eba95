/*
 * Holds the state of one price chart (symbol, timeframe, candle list, chart type, scroll and
 * display flags, built-in indicators and oscillator windows) and changes it in response to data
 * edits, settings changes and indicator requests. Most candle and indicator edits are posted to
 * the JavaFX application thread with Platform.runLater, change the candle list there, then call
 * recalculateAllIndicators and redrawAll in that order. Script indicators live in the
 * BSLIndicatorEngine singleton, keyed by chartId, symbol and timeframe minutes;
 * openIndicatorSettings and detachIndicator go through that engine. addIndicator rebuilds a
 * built-in indicator from a name and a flat JSON parameter string.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.BSLIndicatorEngine;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chartdata.IndicatorDialog;
import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.paint.Color;

/**
 * Fields are plain, not volatile; the runLater methods touch them on the FX application thread,
 * while methods such as clearAllIndicators and removeIndicatorByName change the lists on whatever
 * thread calls them.
 */
public class SimpleChartController {

    // ========== STATE ==========
    private String symbol = "EURUSD";
    private String timeframe = "H1";
    /**
     * Only addCandleLocally re-sorts this list by time; setData keeps the incoming order.
     * getAllCandles and the data listeners receive new list copies that share the same candle
     * objects.
     */
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Starts null and is passed unchanged as the chart key to every BSLIndicatorEngine call made
     * here.
     */
    private String chartId = null;
    private ChartType currentChartType = ChartType.CANDLE;
    /**
     * setData resets this to 0 and autoScroll to false whenever new history arrives.
     */
    private int scrollOffset = 0;
    private boolean autoScroll = false;
    private boolean chartShiftEnabled = false;
    /**
     * clearAllIndicators empties this list, but getIndicators, getIndicatorById and
     * removeIndicatorByName search only oscillatorWindows.
     */
    private final List<Indicator> activeIndicators = new ArrayList<>();
    private final List<OscillatorWindow> oscillatorWindows = new ArrayList<>();

    private boolean showGrid = true;
    /**
     * setShowAskLine(false) hides this line at once; when showAskLine is true its visibility is
     * left to redrawAll.
     */
    private javafx.scene.shape.Line askPriceLine;
    private boolean showAskLine = false;
    /**
     * setData sets this to the time of the last kept candle, which is the newest only if the input
     * was in ascending order.
     */
    private LocalDateTime currentCandleTime = null;

    // Settings
    private boolean showVolumes = false;

    // Current prices
    private double currentBid = 0;
    /**
     * A value of 0 means no price is known yet; updateLiveCandle then falls back to the price it
     * was given.
     */
    private double currentAsk = 0;

    // Attached indicators panel (for robot indicators)
    private javafx.scene.layout.VBox robotIndicatorPanel;
    /**
     * Maps an indicator id to its row in robotIndicatorPanel; detachIndicator removes both the map
     * entry and the row.
     */
    private Map<String, javafx.scene.layout.HBox> attachedIndicators = new ConcurrentHashMap<>();

    // Data listeners of this chart instance
    private final List<DataListener> dataListeners = new ArrayList<>();

    public enum ChartType {
        CANDLE,
        BAR,
        LINE
    }

    /**
     * Open indicator settings dialog for editing runtime indicators.
     */
    private void openIndicatorSettings(String indicatorId, String indicatorName) {
        try {
            System.out.println("📊 Opening settings for indicator: " + indicatorName + " (ID: " + indicatorId + ")");

            // Get runtime instance
            BSLIndicatorEngine engine = BSLIndicatorEngine.getInstance();
            BSLIndicatorEngine.IndicatorInstance instance = engine.getIndicator(indicatorId);

            // A missing instance or runtime only logs and returns; unlike a missing file, no alert
            // is shown.
            if (instance == null || instance.runtime == null) {
                System.err.println("⚠️ Indicator instance not found: " + indicatorId);
                return;
            }

            // Find .bsl file for this indicator - CHECK ALL POSSIBLE PATHS
            String userHome = System.getProperty("user.home");
            // APPDATA is usually unset outside Windows, so the APPDATA-based entries below are
            // added only when it is present.
            String appData = System.getenv("APPDATA");

            // Build path list dynamically to avoid null concatenation
            java.util.List<String> pathsToCheck = new java.util.ArrayList<>();

            // Main paths
            pathsToCheck.add(new java.io.File(com.zalronix.platform.PlatformPaths.getIndicatorsDir(), indicatorName + ".bsl").getAbsolutePath());
            pathsToCheck.add(new java.io.File(com.zalronix.platform.PlatformPaths.getLegacyBSLIndicatorsDir(), indicatorName + ".bsl").getAbsolutePath());

            // Windows roaming paths, APPDATA first when it is set
            if (appData != null) {
                pathsToCheck.add(appData + "\\BSTrader\\Trading\\Indicators\\" + indicatorName + ".bsl");
            }
            pathsToCheck.add(userHome + "\\AppData\\Roaming\\BSTrader\\Trading\\Indicators\\" + indicatorName + ".bsl");
            if (appData != null) {
                pathsToCheck.add(appData + "\\BSTrader\\BSL\\Indicators\\" + indicatorName + ".bsl");
            }
            pathsToCheck.add(userHome + "\\AppData\\Roaming\\BSTrader\\BSL\\Indicators\\" + indicatorName + ".bsl");

            // Linux, macOS and relative paths
            pathsToCheck.add(userHome + "/.config/BSTrader/Trading/Indicators/" + indicatorName + ".bsl");
            pathsToCheck.add(userHome + "/.config/BSTrader/BSL/Indicators/" + indicatorName + ".bsl");
            pathsToCheck.add(userHome + "/Library/Application Support/BSTrader/Trading/Indicators/" + indicatorName + ".bsl");
            pathsToCheck.add(userHome + "/Library/Application Support/BSTrader/BSL/Indicators/" + indicatorName + ".bsl");
            pathsToCheck.add("Trading/Indicators/" + indicatorName + ".bsl");

            File indicatorFile = null;

            for (String pathStr : pathsToCheck) {
                if (pathStr == null) continue;

                File testFile = new File(pathStr);
                System.out.println("   Checking: " + testFile.getPath() + " -> " + (testFile.exists() ? "EXISTS" : "not found"));

                if (testFile.exists()) {
                    indicatorFile = testFile;
                    System.out.println("📊 Found indicator file: " + testFile.getPath());
                    break;
                }
            }

            // The alert is posted with runLater so it is built on the FX thread; this method
            // returns at once without waiting for the user to close it.
            if (indicatorFile == null || !indicatorFile.exists()) {
                System.err.println("⚠️ Indicator file not found in any path for: " + indicatorName);

                // Show error dialog to user
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Indicator Settings");
                    alert.setHeaderText("Cannot open settings");
                    alert.setContentText("Indicator file not found: " + indicatorName + ".bsl");
                    if (getOwnerWindow() != null) alert.initOwner(getOwnerWindow());
                    alert.showAndWait();
                });
                return;
            }

            // Prepare current settings for dialog
            IndicatorDialog.IndicatorSettings currentSettings = new IndicatorDialog.IndicatorSettings();
            currentSettings.values = instance.runtime.getInputs();

            // Get current buffer visual settings for Colors tab
            int[] bufferTypes = instance.runtime.getBufferDrawTypes();
            int[] bufferColors = instance.runtime.getBufferColors();
            int[] bufferWidths = instance.runtime.getBufferWidths();
            int[] bufferStyles = instance.runtime.getBufferStyles();
            String[] bufferLabels = instance.runtime.getBufferLabels();
            instance.runtime.getBufferArrowCodes();

            // The instance's buffer list size is preferred. When it is empty, the count runs up to
            // the last buffer whose draw type is not 12; for types [0, 12, 0, 12] the loop leaves
            // visibleBuffers at 3.
            int visibleBuffers = 0;
            if (instance.buffers != null) {
                visibleBuffers = instance.buffers.size();
            }
            if (visibleBuffers == 0 && bufferColors != null) {
                // Count up to the last buffer whose draw type is not 12
                for (int i = 0; i < bufferColors.length; i++) {
                    if (bufferTypes != null && bufferTypes[i] != 12) {
                        visibleBuffers = i + 1;
                    }
                }
            }

            // This count is later the loop bound for copying colors, widths and styles back into
            // the runtime.
            currentSettings.bufferCount = visibleBuffers;
            currentSettings.bufferColors = bufferColors;
            currentSettings.bufferWidths = bufferWidths;
            currentSettings.bufferStyles = bufferStyles;
            currentSettings.bufferLabels = bufferLabels;

            System.out.println("📊 Current runtime inputs:");
            if (currentSettings.values != null) {
                for (Map.Entry<String, Object> entry : currentSettings.values.entrySet()) {
                    System.out.println("   " + entry.getKey() + " = " + entry.getValue() +
                            " (" + (entry.getValue() != null ? entry.getValue().getClass().getSimpleName() : "null") + ")");
                }
            } else {
                System.out.println("   (null inputs)");
            }
            System.out.println("📊 Buffer count for Colors tab: " + visibleBuffers);

            // Open dialog with current settings
            IndicatorDialog.IndicatorSettings newSettings =
                    IndicatorDialog.openWithSettings(indicatorFile, symbol, currentSettings);

            // A null result or an unconfirmed dialog skips all updates, so cancelling leaves the
            // runtime untouched.
            if (newSettings != null && newSettings.confirmed) {
                // Apply new values to runtime
                if (newSettings.values != null) {
                    System.out.println("📊 New settings from dialog:");
                    // Type conversion: dialog values may come as String while runtime holds Integer/Double/Boolean
                    Map<String, Object> currentInputs = instance.runtime.getInputs();

                    // Each dialog value is converted to the type of the runtime's current value
                    // for the same key. With current Integer 14 and dialog value "20 ", the result
                    // is Integer 20. "abc" cannot be parsed and stays a String. For a Boolean,
                    // "yes" becomes false, because parseBoolean accepts only "true" in any case.
                    for (Map.Entry<String, Object> entry : newSettings.values.entrySet()) {
                        Object value = entry.getValue();
                        // КОНВЕРТАЦИЯ ТИПОВ: получаем тип из current значения
                        if (currentInputs != null && currentInputs.containsKey(entry.getKey())) {
                            Object currentValue = currentInputs.get(entry.getKey());
                            if (currentValue instanceof Integer && value instanceof String) {
                                try {
                                    value = Integer.parseInt(((String) value).trim());
                                } catch (Exception e) { /* keep as string */ }
                            } else if (currentValue instanceof Double && value instanceof String) {
                                try {
                                    value = Double.parseDouble(((String) value).trim());
                                } catch (Exception e) { /* keep as string */ }
                            } else if (currentValue instanceof Boolean && value instanceof String) {
                                value = Boolean.parseBoolean(((String) value).trim());
                            }
                        }
                        System.out.println("   " + entry.getKey() + " = " + value +
                                " (" + (value != null ? value.getClass().getSimpleName() : "null") + ")");
                        instance.runtime.setInputParameter(entry.getKey(), value);
                    }
                }

                // Apply visual settings to buffers
                if (newSettings.bufferCount > 0 && newSettings.bufferColors != null) {
                    // Writes go into the arrays the runtime returns, and indices past each array's
                    // length are skipped. Buffer visuals change only when the dialog reports at
                    // least one buffer and a colors array.
                    int[] runtimeColors = instance.runtime.getBufferColors();
                    int[] runtimeWidths = instance.runtime.getBufferWidths();
                    int[] runtimeStyles = instance.runtime.getBufferStyles();

                    for (int i = 0; i < newSettings.bufferCount; i++) {
                        if (runtimeColors != null && i < runtimeColors.length) runtimeColors[i] = newSettings.bufferColors[i];
                        if (runtimeWidths != null && i < runtimeWidths.length) runtimeWidths[i] = newSettings.bufferWidths[i];
                        if (runtimeStyles != null && i < runtimeStyles.length) runtimeStyles[i] = newSettings.bufferStyles[i];
                    }
                    System.out.println("✅ Applied Colors tab: " + newSettings.bufferCount + " buffers updated");
                }

                // Re-run OnInit with new parameters
                try {
                    // prevCalculated is reset to 0 before OnInit runs again. A failing OnInit is
                    // only logged, and the parameter re-apply, cache update and recalculation
                    // still run.
                    instance.runtime.setPrevCalculated(0);
                    instance.runtime.callOnInit();
                } catch (Exception e) {
                    System.out.println("⚠️ Re-init: " + e.getMessage());
                }

                // Повторно применяем значения из диалога после OnInit
                if (newSettings.values != null) {
                    System.out.println("📌 Re-applying parameters after OnInit:");
                    for (Map.Entry<String, Object> entry : newSettings.values.entrySet()) {
                        instance.runtime.setInputParameter(entry.getKey(), entry.getValue());
                    }
                }

                // Update instance parameters cache
                if (newSettings.values != null) {
                    // The instance's parameter cache is replaced rather than merged, so keys
                    // missing from the dialog's map are dropped.
                    instance.parameters.clear();
                    instance.parameters.putAll(newSettings.values);
                }

                // Force recalculation
                engine.forceRecalculate(chartId, symbol, getTimeframeMinutes(timeframe));

                // Recalculate indicators
                int tfMinutes = getTimeframeMinutes(timeframe);
                engine.calculateIndicators(chartId, symbol, tfMinutes, candles, currentBid, currentAsk);

                // Redraw chart
                redrawAll();

                System.out.println("✅ Indicator settings updated: " + indicatorName);
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error opening indicator settings: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // =========================================================================
    // INDICATOR DETACH METHOD
    // =========================================================================

    /**
     * Detach indicator from chart.
     */
    public void detachIndicator(String indicatorId) {
        Platform.runLater(() -> {
            // Удаляем из UI
            javafx.scene.layout.HBox indicatorRow = attachedIndicators.remove(indicatorId);
            if (indicatorRow != null && robotIndicatorPanel != null) {
                robotIndicatorPanel.getChildren().remove(indicatorRow);
            }

            // Удаляем из BSLIndicatorEngine
            try {
                com.zalronix.bsl.BSLIndicatorEngine engine =
                        com.zalronix.bsl.BSLIndicatorEngine.getInstance();
                int tfMinutes = getTimeframeMinutes(timeframe);
                engine.detachIndicator(chartId, symbol, tfMinutes, indicatorId);
            } catch (Exception e) {
                System.err.println("⚠️ Error detaching indicator: " + e.getMessage());
            }

            // Перерисовываем график
            redrawAll();

            System.out.println("✅ Indicator detached: " + indicatorId);
        });
    }

    /**
     * Update current candle with new price.
     */
    private void updateLiveCandle(double currentPrice) {
        // Known bid and ask take priority over the given price. If both are 0, the price is 1.1000
        // and getTypicalSpread returned 0.0002, the live candle gets bid 1.1000 and ask 1.1002,
        // stamped with nowBrokerTime.
        updateLiveCandle(currentBid > 0 ? currentBid : currentPrice,
                currentAsk > 0 ? currentAsk : (currentPrice + getTypicalSpread()),
                nowBrokerTime());
    }

    /**
     * Get candle start time for given timestamp and timeframe.
     */
    private LocalDateTime getCandleStartTime(LocalDateTime time) {
        // Uses the chart's current timeframe, so the result changes if the timeframe field changes
        // between calls.
        return getCandleStartTime(time, timeframe);
    }

    private LocalDateTime nowUtc() {
        // Reads the UTC clock and drops the zone, so the returned LocalDateTime carries no offset.
        return LocalDateTime.now(java.time.Clock.systemUTC());
    }

    public void activateTool(String toolName) {
        System.out.println("📊 Drawing tool activated: " + toolName);
        startDrawingTool(toolName);
    }

    public List<OhlcData> getAllCandles() {
        return new ArrayList<>(candles);
    }

    /**
     * Matches by exact time equality and updates only the first match. Indicators are recalculated
     * and the chart redrawn only when a candle is found; otherwise it just logs.
     */
    public void updateCandleLocally(LocalDateTime time, double open, double high, double low, double close, long volume) {
        Platform.runLater(() -> {
            for (OhlcData candle : candles) {
                if (candle.getTime() != null && candle.getTime().equals(time)) {
                    candle.setOpen(open);
                    candle.setHigh(high);
                    candle.setLow(low);
                    candle.setClose(close);
                    candle.setVolume(volume);
                    System.out.println("📊 Candle updated locally: " + time + " O=" + open + " H=" + high + " L=" + low + " C=" + close);
                    recalculateAllIndicators();
                    redrawAll();
                    return;
                }
            }
            System.out.println("⚠️ Candle not found for local update: " + time);
        });
    }

    /**
     * A null or empty list returns before anything is scheduled. The times go into a HashSet, so
     * duplicates collapse and each lookup is constant time. Nothing is recalculated or redrawn
     * unless at least one candle was removed.
     */
    public void deleteCandlesLocally(List<LocalDateTime> times) {
        if (times == null || times.isEmpty()) return;
        Platform.runLater(() -> {
            Set<LocalDateTime> timesSet = new HashSet<>(times);
            int before = candles.size();
            candles.removeIf(candle -> candle.getTime() != null && timesSet.contains(candle.getTime()));
            int deleted = before - candles.size();
            System.out.println("📊 Deleted " + deleted + " candles locally");
            if (deleted > 0) {
                recalculateAllIndicators();
                redrawAll();
            }
        });
    }

    /**
     * The new candle is appended and the whole list re-sorted by time. A candle whose time already
     * exists is added as a second entry, not merged.
     */
    public void addCandleLocally(LocalDateTime time, double open, double high, double low, double close, long volume) {
        Platform.runLater(() -> {
            OhlcData candle = new OhlcData(time, open, high, low, close, volume);
            candles.add(candle);
            candles.sort(Comparator.comparing(OhlcData::getTime));
            System.out.println("📊 Candle added locally: " + time);
            recalculateAllIndicators();
            redrawAll();
        });
    }

    /**
     * Null or empty input returns early and keeps the current candles. Null entries are skipped
     * and fully flat candles are dropped: volume 0 with open, high, low and close all equal. For
     * example, O=H=L=C=1.1 with volume 0 is dropped, but the same prices with volume 5 are kept.
     */
    public void setData(List<OhlcData> newData) {
        if (newData == null || newData.isEmpty()) return;

        Platform.runLater(() -> {
            candles.clear();
            for (OhlcData candle : newData) {
                if (candle != null) {
                    // Filter out completely flat candles
                    if (candle.getVolume() == 0 &&
                            candle.getOpen() == candle.getHigh() &&
                            candle.getHigh() == candle.getLow() &&
                            candle.getLow() == candle.getClose()) {
                        continue;
                    }
                    candles.add(candle);
                }
            }

            if (!candles.isEmpty()) {
                currentCandleTime = candles.get(candles.size() - 1).getTime();
            }
            // New history always disables auto-scroll and jumps the view back to offset 0 before
            // recalculation and redraw.
            autoScroll = false;
            scrollOffset = 0;
            recalculateVisibleCandles();
            recalculateAllIndicators();
            redrawAll();
        });
    }

    public void forceRedrawOnResize() {
        Platform.runLater(this::redrawAll);
    }

    /**
     * Parses a flat JSON object by stripping braces and quotes, then splitting on commas and
     * colons. {"period":14,"type":"EMA"} gives period Integer 14 and type "EMA". A value
     * containing "." becomes a Double, other numbers become Integers, and anything else stays a
     * String. Pairs that do not split into exactly two parts are skipped. A null string throws
     * inside the try, leaving params empty so every default applies.
     */
    public void addIndicator(String indicatorName, String paramsJson) {
        System.out.println("📊 Restoring indicator: " + indicatorName + " with params: " + paramsJson);

        // Парсим JSON параметры (упрощённо)
        Map<String, Object> params = new java.util.HashMap<>();
        try {
            // Простой парсинг вида {"period":14}
            String cleanJson = paramsJson.replace("{", "").replace("}", "").replace("\"", "");
            for (String pair : cleanJson.split(",")) {
                String[] kv = pair.split(":");
                if (kv.length == 2) {
                    String key = kv[0].trim();
                    String value = kv[1].trim();
                    try {
                        // Пытаемся распарсить как число
                        if (value.contains(".")) {
                            params.put(key, Double.parseDouble(value));
                        } else {
                            params.put(key, Integer.parseInt(value));
                        }
                    } catch (NumberFormatException e) {
                        // Если не число — строка
                        params.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error parsing indicator params: " + e.getMessage());
        }

        // Создаём встроенный индикатор по имени
        Indicator indicator;
        // Names are matched case-insensitively, and several aliases map to one class, e.g. "sma"
        // and "MA". An unknown name logs and returns without adding anything.
        switch (indicatorName.toUpperCase()) {
            case "RSI":
                int rsiPeriod = params.containsKey("period") ? ((Number) params.get("period")).intValue() : 14;
                indicator = new RsiIndicator(rsiPeriod);
                break;
            case "MA":
            case "SMA":
                int maPeriod = params.containsKey("period") ? ((Number) params.get("period")).intValue() : 20;
                String maType = params.containsKey("type") ? (String) params.get("type") : "SMA";
                // A "#" color goes to Color.web directly. A "0x" color keeps only the six
                // characters after the prefix, so "0xFF0000FF" becomes "#FF0000" and the trailing
                // alpha digits are ignored. Any parse error leaves the color ORANGE.
                Color maColor = Color.ORANGE;
                if (params.containsKey("color")) {
                    try {
                        String colorStr = String.valueOf(params.get("color"));
                        if (colorStr.startsWith("#")) {
                            maColor = Color.web(colorStr);
                        } else if (colorStr.startsWith("0x") && colorStr.length() >= 8) {
                            maColor = Color.web("#" + colorStr.substring(2, 8));
                        }
                    } catch (Exception ignored) {}
                }
                MovingAverageIndicator maInd = new MovingAverageIndicator(maPeriod, maType, maColor);

                // ✅ Восстанавливаем стиль линии (lineStyle, lineWidth)
                if (params.containsKey("lineStyle")) {
                    maInd.setLineStyle(String.valueOf(params.get("lineStyle")));
                }
                if (params.containsKey("lineWidth")) {
                    try {
                        maInd.setLineWidth(((Number) params.get("lineWidth")).intValue());
                    } catch (Exception ignored) {}
                }

                // ✅ Восстанавливаем APPLY TO (applyTo)
                if (params.containsKey("applyTo")) {
                    // Вызываем метод setParameters у самого объекта индикатора
                    Map<String, Object> indicatorParams = new java.util.HashMap<>();
                    indicatorParams.put("applyTo", params.get("applyTo"));
                    indicatorParams.put("period", maPeriod);
                    indicatorParams.put("type", maType);
                    maInd.setParameters(indicatorParams);
                }

                indicator = maInd;
                break;
            case "MACD":
                int fast = params.containsKey("fast") ? ((Number) params.get("fast")).intValue() : 12;
                int slow = params.containsKey("slow") ? ((Number) params.get("slow")).intValue() : 26;
                int signal = params.containsKey("signal") ? ((Number) params.get("signal")).intValue() : 9;
                indicator = new MacdIndicator(fast, slow, signal);
                break;
            case "BB":
            case "BOLLINGERBANDS":
                int bbPeriod = params.containsKey("period") ? ((Number) params.get("period")).intValue() : 20;
                double deviation = params.containsKey("deviation") ? ((Number) params.get("deviation")).doubleValue() : 2.0;
                indicator = new BollingerBandsIndicator(bbPeriod, deviation);
                break;
            case "STOCHASTIC":
            case "STOCH":
                int kPeriod = params.containsKey("kPeriod") ? ((Number) params.get("kPeriod")).intValue() : 5;
                int dPeriod = params.containsKey("dPeriod") ? ((Number) params.get("dPeriod")).intValue() : 3;
                int stochSlowing = params.containsKey("slowing") ? ((Number) params.get("slowing")).intValue() : 3;
                indicator = new StochasticIndicator(kPeriod, dPeriod, stochSlowing);
                break;
            case "CCI":
                int cciPeriod = params.containsKey("period") ? ((Number) params.get("period")).intValue() : 14;
                indicator = new CciIndicator(cciPeriod);
                break;
            case "ATR":
                int atrPeriod = params.containsKey("period") ? ((Number) params.get("period")).intValue() : 14;
                indicator = new AtrIndicator(atrPeriod);
                break;
            case "SAR":
            case "PARABOLICSAR":
                double step = params.containsKey("step") ? ((Number) params.get("step")).doubleValue() : 0.02;
                double maxStep = params.containsKey("maxStep") ? ((Number) params.get("maxStep")).doubleValue() : 0.2;
                indicator = new ParabolicSarIndicator(step, maxStep);
                break;
            case "ICHIMOKU":
                indicator = new IchimokuIndicator();
                break;
            case "ADX":
                int adxPeriod = params.containsKey("period") ? ((Number) params.get("period")).intValue() : 14;
                indicator = new AdxIndicator(adxPeriod);
                break;
            case "WR":
            case "WILLIAMSR":
                int wrPeriod = params.containsKey("period") ? ((Number) params.get("period")).intValue() : 14;
                indicator = new WilliamsRIndicator(wrPeriod);
                break;
            case "MOMENTUM":
            case "MOM":
                int momPeriod = params.containsKey("period") ? ((Number) params.get("period")).intValue() : 14;
                indicator = new MomentumIndicator(momPeriod);
                break;
            case "OBV":
                indicator = new ObvIndicator();
                break;
            default:
                System.err.println("⚠️ Unknown indicator: " + indicatorName);
                return;
        }
        if (indicator != null) {
            System.out.println("   ✅ Built-in indicator restored: " + indicatorName);
            addOrUpdateIndicatorCompat(indicator);
        }
    }

    // ========== МЕТОД СОВМЕСТИМОСТИ ==========
    private void addOrUpdateIndicatorCompat(Indicator indicator) {
        if (indicator == null) return;

        // Используем существующий метод с Indicator объектом
        addIndicator(indicator);
    }

    public void setTabTitleUpdateCallback(Consumer<String> callback) {
        System.out.println("📊 Tab title callback registered");
    }

    public void initializeManagersOnce() {
        System.out.println("📊 Managers already initialized");
    }

    public void setMarketWatchController(Object mwController) {
        System.out.println("📊 MarketWatch controller linked");
    }

    /**
     * Refreshing simply reloads history through loadHistoricalData.
     */
    public void refreshData() {
        loadHistoricalData();
    }

    // ========== DATA LISTENER PATTERN ==========
    public interface DataListener {
        void onDataLoaded(String symbol, String timeframe, List<OhlcData> data);
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    /**
     * A fresh copy is made for each listener, so one listener changing its list cannot affect what
     * the next listener receives.
     */
    private void notifyDataListeners() {
        for (DataListener listener : dataListeners) {
            listener.onDataLoaded(symbol, timeframe, new ArrayList<>(candles));
        }
    }

    // ========== COMPATIBILITY METHODS ==========
    private static SimpleChartController instance;

    /**
     * Created lazily on the first call; controllers built directly with new are separate objects
     * and do not share state with this one.
     */
    public static SimpleChartController getInstance() {
        if (instance == null) instance = new SimpleChartController();
        return instance;
    }
    public void getChartRootPane() { }

    public void editIndicatorProperties(String indicatorName) {
        System.out.println("📊 Editing indicator properties: " + indicatorName);
    }

    /**
     * Searches only indicators inside oscillator windows, comparing by getName. It returns the
     * first match or null, and never finds indicators held only in activeIndicators.
     */
    public Indicator getIndicatorById(String indicatorName) {
        for (OscillatorWindow window : oscillatorWindows) {
            for (Indicator ind : window.getIndicators()) {
                if (ind.getName().equals(indicatorName)) {
                    return ind;
                }
            }
        }
        return null;
    }

    public void removeIndicatorByName(String indicatorName) {
        // Removes every window holding a matching indicator, including any other indicators in
        // that window, then recalculates and redraws on the calling thread.
        oscillatorWindows.removeIf(window ->
                window.getIndicators().stream().anyMatch(ind -> ind.getName().equals(indicatorName))
        );
        recalculateAllIndicators();
        redrawAll();
    }

    public void clearAllIndicators() {
        // Empties both lists but does not recalculate or redraw, so the chart keeps showing them
        // until the next redraw.
        activeIndicators.clear();
        oscillatorWindows.clear();
        System.out.println("🧹 All built-in indicators cleared");
    }

    /**
     * Get the indicators of all oscillator windows.
     */
    public List<Indicator> getIndicators() {
        // Returns a new flat list in window order; changing it does not change the windows.
        List<Indicator> allInds = new ArrayList<>();
        for (OscillatorWindow window : oscillatorWindows) {
            allInds.addAll(window.getIndicators());
        }
        return allInds;
    }

    public String getName() {
        return "SimpleChartController[" + symbol + " " + timeframe + "]";
    }

    public void toggleAutoScrollPublic() {
        toggleAutoScroll();
    }

    public void toggleVolumesVisibility() {
        // Flips the flag and redraws immediately; setShowVolumes sets it to an explicit value
        // instead.
        showVolumes = !showVolumes;
        redrawAll();
    }

    public void setShowOHLC(boolean show) {
    }

    /**
     * Turning the line off hides it at once; turning it on relies on redrawAll to show it. The
     * change is then persisted with saveChartState.
     */
    public void setShowAskLine(boolean show) {
        this.showAskLine = show;
        if (askPriceLine != null && !show) {
            askPriceLine.setVisible(false);
        }
        redrawAll();
        saveChartState();
    }

    public boolean isShowAskLine() {
        return showAskLine;
    }

    public void setBidLineColor(Color color) {
    }

    public void setShowGrid(boolean show) {
        this.showGrid = show;
        redrawAll();
    }

    public void setShowVolumes(boolean show) {
        this.showVolumes = show;
        redrawAll();
    }

    public void setChartShift(boolean enabled) {
        this.chartShiftEnabled = enabled;
        redrawAll();
    }

    public void setAutoScroll(boolean enabled) {
        // Unlike the other display setters, this one does not trigger a redraw.
        this.autoScroll = enabled;
    }

    public void setBadgeBackgroundColor(Color color) {
    }

    public void setBadgeTextColor(Color color) {
    }

    public void setBadgeFontSize(double size) {
    }

    public void debugShiftLine() {
        System.out.println("📊 Chart Shift: " + chartShiftEnabled);
    }

    public void setCurrentChartType(ChartType type) {
        this.currentChartType = type;
        redrawAll();
    }

    public void setTabTitleUpdateCallback(java.lang.Runnable callback) {
    }

    public void handleOpenChartPropertiesDialogAction() {
        System.out.println("📊 Open chart properties dialog");
    }

}
