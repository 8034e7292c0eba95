/*
 * Restores chart indicators from a saved template and writes the chart's drawing tools out as a
 * JSON array, using hand-written string scanning instead of a JSON library. On import, the
 * built-in indicator lists are cleared and the array is split into top-level objects by counting
 * braces. Each object then goes either to the BSL engine (type "BSL") or to the built-in factory,
 * which takes its parameters from the nested "params" object through the small extract helpers.
 * After one redraw, a JavaFX Timeline polls for candle data and starts one BSL recalculation once
 * candles exist. Export walks drawingTools in order and writes one object per tool, with fields
 * chosen by the tool's runtime class; the symbol, timeframe, chartId and candles fields are read
 * both by the immediate attach and by the deferred recalculation.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.BSLIndicatorEngine;
import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Simple Chart Controller - System indicators + BSL custom indicators
 */
public class SimpleChartController {

    /**
     * Symbol used for BSL attach and recalculation; if it is null or empty, the import skips every
     * BSL entry.
     */
    private String symbol = "EURUSD";
    private String timeframe = "H1";
    /**
     * The deferred BSL recalculation runs only when this list is non-null and non-empty, and it
     * takes the last element's close as the current price.
     */
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Passed unchanged to the BSL engine for attaching, listing and calculating, so a null value
     * reaches those calls as null.
     */
    private String chartId = null;
    
    // ═══════════════════════════════════════════════════════════════
    // DRAWING TOOLS
    // ═══════════════════════════════════════════════════════════════
    
    public interface DrawingTool {
        /**
         * Implementations get the controller so they can read its state while rendering or
         * hit-testing.
         */
        void draw(GraphicsContext gc, SimpleChartController controller);
        /**
         * Returns true when the given point touches this tool.
         */
        boolean hitTest(double x, double y, SimpleChartController controller);
        void setSelected(boolean selected);
        boolean isSelected();
        /**
         * Written as the "type" field of every exported object, before any class-specific fields.
         */
        String getToolType();
        
        /** Whether the tool is drawn as background. */
        default boolean isDrawAsBackground() { return false; }
        /** Set background mode. */
        default void setDrawAsBackground(boolean bg) { }
    }
    /**
     * The order of this list is the order of the objects in the exported JSON array.
     */
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    /**
     * Cleared at the start of every non-empty import, so built-in indicators from before the
     * import are dropped even if later parsing fails.
     */
    private final List<Indicator> activeIndicators = new ArrayList<>();
    private final List<OscillatorWindow> oscillatorWindows = new ArrayList<>();
    
    // Track HBox containers of attached BSL indicators (indicatorId -> HBox)
    private Map<String, HBox> attachedIndicators = new ConcurrentHashMap<>();
    private static SimpleChartController instance;
    
    // ═══════════════════════════════════════════════════════════════
    // INDICATOR EXPORT/IMPORT (Template Save/Load)
    // ═══════════════════════════════════════════════════════════════
    
    /**
     * Import indicators from saved template
     * Creates actual indicator instances and adds to activeIndicators
     * @param json Indicators JSON array string
     */
    public void importIndicatorsFromJson(String json) {
        // A null, empty or exactly "[]" input returns before anything is cleared, so the current
        // indicators stay and no redraw or deferred recalc is scheduled. "[ ]" with a space does
        // not match: it clears the lists, finds zero objects, redraws and still starts the timer.
        if (json == null || json.isEmpty() || json.equals("[]")) {
            System.out.println("⚠️ No indicators to import");
            return;
        }

        System.out.println("📊 Importing indicators from template...");

        // Clear existing indicators
        activeIndicators.clear();
        // Only the built-in lists are reset; entries in attachedIndicators and indicators already
        // attached in the BSL engine are left as they are.
        oscillatorWindows.clear();

        try {
            // Split objects - naive approach for simple JSON
            List<String> objects = new ArrayList<>();
            // braceCount tracks nesting depth, and an object is captured only when the depth
            // returns to zero, so nested params objects stay inside their parent's substring.
            // Example: [{"type":"RSIIndicator","params":{"period":14}}] yields one string that
            // runs from the first { to the second-to-last }. Braces inside string values are
            // counted too.
            int braceCount = 0;
            // start is -1 between objects; the start >= 0 check keeps a stray closing brace that
            // comes before any opening one from producing a substring.
            int start = -1;

            for (int i = 0; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == '{') {
                    if (braceCount == 0) start = i;
                    braceCount++;
                } else if (c == '}') {
                    braceCount--;
                    if (braceCount == 0 && start >= 0) {
                        objects.add(json.substring(start, i + 1));
                        start = -1;
                    }
                }
            }

            // Create indicators from parsed objects
            for (String objJson : objects) {
                // Each object has its own try, so a failure in one entry is logged and the loop
                // goes on with the next.
                try {
                    // Parse indicator properties using simple key extraction
                    String type = extractJsonString(objJson, "type");
                    // indexOf returns the first match anywhere in the object text, so a params key
                    // named "type" or "name" that comes before the top-level one would be read
                    // instead.
                    String displayName = extractJsonString(objJson, "name");

                    // BSL indicators: attach to engine
                    if ("BSL".equals(type)) {
                        System.out.println("   📊 Importing BSL indicator: " + displayName);
                        System.out.println("      Symbol: " + symbol + ", TF: " + timeframe);

                        try {
                            com.zalronix.bsl.BSLIndicatorEngine engine = com.zalronix.bsl.BSLIndicatorEngine.getInstance();
                            
                            // Ensure symbol is set before attach
                            if (symbol == null || symbol.isEmpty()) {
                                System.err.println("      ⚠️ Symbol is null/empty - cannot attach BSL indicator!");
                                // This continue skips only the current entry, but every other BSL
                                // entry fails the same check.
                                continue;
                            }
                            
                            // The timeframe string is converted to minutes here and again in the
                            // deferred recalc, so attach and the later lookup use the same value
                            // as long as timeframe does not change in between.
                            int tf = getTimeframeMinutes();
                            Map<String, Object> bslParams = extractJsonParams(objJson);
                            System.out.println("      Params: " + bslParams);
                            
                            // The template's "name" field is passed as the indicator name,
                            // together with the symbol, the minutes and the parsed params. The
                            // returned instance carries the indicatorId used below.
                            BSLIndicatorEngine.IndicatorInstance inst = engine.attachIndicator(
                                chartId, displayName, symbol, tf, bslParams);

                            if (inst != null) {
                                // A new, empty HBox is stored as the value, so the map records
                                // which indicator ids were restored rather than holding a laid-out
                                // container.
                                attachedIndicators.put(inst.indicatorId, new javafx.scene.layout.HBox());
                                System.out.println("      ✅ BSL restored: " + displayName + " [" + inst.indicatorId + "]");
                            } else {
                                System.err.println("      ❌ BSL attachIndicator returned null for: " + displayName);
                            }
                        } catch (Exception e) {
                            System.err.println("      ⚠️ BSL restore failed: " + displayName + " - " + e.getMessage());
                            e.printStackTrace();
                        }
                        // Skips the built-in path whether attach succeeded, returned null or
                        // threw.
                        continue;
                    }

                    // Built-in indicators: extract params for setParameters()
                    Map<String, Object> parameters = extractJsonParams(objJson);

                    // Extract display properties
                    String colorHex = extractJsonString(objJson, "color");
                    // lineWidth falls back to 1 when the key is absent or its value does not begin
                    // with a digit or minus sign. For example, "lineWidth":"3" yields 1, because
                    // the opening quote stops the digit scan.
                    int lineWidth = extractJsonInt(objJson, "lineWidth", 1);
                    // lineStyle stays null when absent, and then neither fullParams nor the setter
                    // below receives it.
                    String lineStyle = extractJsonString(objJson, "lineStyle");

                    // Returns null for unknown or null types; the else branch below handles that
                    // case.
                    Indicator indicator = createIndicatorFromParams(type, parameters);

                    if (indicator != null) {
                        // Apply parameters (period, etc.) to the indicator instance
                        if (parameters != null && !parameters.isEmpty()) {
                            try {
                                // Also merge display properties into params
                                Map<String, Object> fullParams = new HashMap<>(parameters);
                                if (colorHex != null && !colorHex.isEmpty()) {
                                    // Color.web throws on a string it cannot parse; that failure
                                    // is swallowed and the color key is left out.
                                    try { fullParams.put("color", Color.web(colorHex)); } catch (Exception ex) {}
                                }
                                // With the default of 1, this key is always present unless the
                                // stored width is zero or negative.
                                if (lineWidth > 0) fullParams.put("lineWidth", lineWidth);
                                if (lineStyle != null) fullParams.put("lineStyle", lineStyle);
                                
                                // A throw here is caught locally, so the direct setters below
                                // still run.
                                indicator.setParameters(fullParams);
                            } catch (Exception e) {
                                System.err.println("   ⚠️ setParameters failed: " + e.getMessage());
                            }
                        }
                        
                        // Color, width and style are applied again through the setters, so they
                        // take effect even when the params object was empty and setParameters was
                        // skipped.
                        if (colorHex != null && !colorHex.isEmpty()) {
                            try { indicator.setColor(Color.web(colorHex)); } catch (Exception e) { /* ignore */ }
                        }
                        // Called unconditionally, so a stored zero or negative width is passed on
                        // here even though fullParams left it out.
                        indicator.setLineWidth(lineWidth);
                        if (lineStyle != null) indicator.setLineStyle(lineStyle);
                        
                        // Added only after all setters have run, so the indicator is registered
                        // already configured.
                        addIndicator(indicator);
                        System.out.println("   ✅ Built-in restored: " + indicator.getName());
                    } else {
                        System.err.println("   ⚠️ Unknown indicator type: " + type);
                    }
                } catch (Exception e) {
                    System.err.println("   ⚠️ Failed to import indicator: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // This outer catch covers the splitting loop; objects processed before the failure
            // stay added.
            System.err.println("⚠️ Failed to import indicators: " + e.getMessage());
        }

        // Redraws once right away so built-in indicators show without waiting for the timer; BSL
        // indicators are calculated only later by the timer below.
        redrawAll();

        // ═══════════════════════════════════════════════════════════════
        // Deferred BSL recalc: retry until candles are available, then
        // force calculation of the attached BSL indicators.
        // ═══════════════════════════════════════════════════════════════
        final int[] attempts = {0};
        // attempts is a one-element array because the lambda can capture only effectively final
        // locals. With 10 cycles of 800 ms, polling lasts at most about 8 seconds; if candles
        // never arrive, the timeline ends after the tenth tick without recalculating.
        final int maxAttempts = 10;
        final long delayMs = 800;
        javafx.animation.Timeline deferredRecalc = new javafx.animation.Timeline();
        // The key frame fires at the end of each 800 ms cycle, so the first check happens 800 ms
        // after play, not immediately.
        deferredRecalc.setCycleCount(maxAttempts);
        deferredRecalc.getKeyFrames().add(new javafx.animation.KeyFrame(
            javafx.util.Duration.millis(delayMs),
            ev -> {
                // The counter only feeds the log messages; the cycle count, not this value, ends
                // polling.
                attempts[0]++;
                try {
                    // Once candles exist, polling stops after this tick whether or not any BSL
                    // instance was found, so the recalculation happens at most once. Timeline
                    // handlers run on the JavaFX application thread, which is where candles is
                    // read.
                    if (candles != null && !candles.isEmpty()) {
                        com.zalronix.bsl.BSLIndicatorEngine engine =
                            com.zalronix.bsl.BSLIndicatorEngine.getInstance();
                        int tf = getTimeframeMinutes();
                        // Lists the instances for this chart, symbol and timeframe, which can
                        // include ones attached before this import.
                        java.util.List<?> insts =
                            engine.getIndicators(chartId, symbol, tf);
                        if (insts != null && !insts.isEmpty()) {
                            // The last candle's close is passed for both price arguments; with a
                            // final close of 1.0850, the call receives 1.0850 twice.
                            double currentPrice = candles.get(candles.size() - 1).getClose();
                            engine.calculateIndicators(chartId, symbol, tf, candles, currentPrice, currentPrice);
                            // Redraws again so the newly calculated BSL values are painted.
                            redrawAll();
                            System.out.println("   ✅ BSL indicators recalculated: " + insts.size()
                                + " indicator(s) on " + symbol);
                        }
                        // Candles available — stop retrying
                        deferredRecalc.stop();
                    } else {
                        System.out.println("   ⏳ BSL recalc waiting for candles... (attempt "
                            + attempts[0] + "/" + maxAttempts + ")");
                    }
                } catch (Exception ex) {
                    // An exception does not stop the timeline, so the next tick tries again until
                    // the cycles run out.
                    System.err.println("   ⚠️ BSL recalc attempt " + attempts[0] + " failed: "
                        + ex.getMessage());
                }
            }));
        // play returns immediately, so this method finishes before any recalculation happens.
        deferredRecalc.play();
    }
    
    /**
     * Create indicator instance from type string and parameters
     */
    private Indicator createIndicatorFromParams(String type, Map<String, Object> params) {
        // The early return matters because switching on a null String throws NullPointerException.
        if (type == null) return null;

        // Cases match the stored type names, and each case reads its own param keys with separate
        // fallbacks; for example, {"period":50} for MovingAverageIndicator gives period 50 and
        // type "SMA".
        switch (type) {
            case "MovingAverageIndicator":
                int maPeriod = getIntParam(params, "period", 20);
                // The moving-average type is read from params "type", which is separate from the
                // top-level "type" that chose this case.
                String maType = getStringParam(params, "type", "SMA");
                // Starts blue; the import loop applies a stored color afterwards.
                return new MovingAverageIndicator(maPeriod, maType, Color.BLUE);

            case "BollingerBandsIndicator":
                int bbPeriod = getIntParam(params, "period", 20);
                double stdDev = getDoubleParam(params, "deviation", 2.0);
                return new BollingerBandsIndicator(bbPeriod, stdDev);

            case "RSIIndicator":
                int rsiPeriod = getIntParam(params, "period", 14);
                return new RsiIndicator(rsiPeriod);

            case "MACDIndicator":
                // Three independent lookups, each with its own fallback, so {"fast":8} gives 8, 26
                // and 9.
                int fast = getIntParam(params, "fast", 12);
                int slow = getIntParam(params, "slow", 26);
                int signal = getIntParam(params, "signal", 9);
                return new MacdIndicator(fast, slow, signal);

            case "StochasticIndicator":
                int kPeriod = getIntParam(params, "kPeriod", 14);
                int dPeriod = getIntParam(params, "dPeriod", 3);
                int slowing = getIntParam(params, "slowing", 3);
                return new StochasticIndicator(kPeriod, dPeriod, slowing);

            case "CCIIndicator":
                int cciPeriod = getIntParam(params, "period", 14);
                return new CciIndicator(cciPeriod);

            case "ATRIndicator":
                int atrPeriod = getIntParam(params, "period", 14);
                return new AtrIndicator(atrPeriod);

            case "ParabolicSARIndicator":
                double sarStep = getDoubleParam(params, "step", 0.02);
                double sarMax = getDoubleParam(params, "maxStep", 0.2);
                return new ParabolicSarIndicator(sarStep, sarMax);

            case "IchimokuIndicator":
                // Takes no constructor arguments; stored params reach it only through
                // setParameters.
                return new IchimokuIndicator();

            case "ADXIndicator":
                int adxPeriod = getIntParam(params, "period", 14);
                return new AdxIndicator(adxPeriod);

            case "WilliamsRIndicator":
                int wrPeriod = getIntParam(params, "period", 14);
                return new WilliamsRIndicator(wrPeriod);

            case "MomentumIndicator":
                int momPeriod = getIntParam(params, "period", 14);
                return new MomentumIndicator(momPeriod);

            case "OBVIndicator":
                return new ObvIndicator();

            default:
                // Unknown names, including ones with different letter case, return null, and the
                // caller logs them as unknown.
                return null;
        }
    }
    
    /**
     * Extract string value from simple JSON object
     */
    private String extractJsonString(String json, String key) {
        // Matches only the exact form "key":"value" with no whitespace around the colon, and the
        // value ends at the next double quote. Example: {"type":"RSIIndicator"} with key "type"
        // returns RSIIndicator. Returns null when the key is absent or no closing quote follows.
        String searchKey = "\"" + key + "\":\"";
        int start = json.indexOf(searchKey);
        if (start < 0) return null;
        start += searchKey.length();
        int end = json.indexOf("\"", start);
        if (end < 0) return null;
        return json.substring(start, end);
    }
    
    /**
     * Extract int value from simple JSON object
     */
    private int extractJsonInt(String json, String key, int defaultValue) {
        // Unlike extractJsonString, the pattern has no opening quote, so it matches numbers
        // written directly after the colon.
        String searchKey = "\"" + key + "\":";
        int start = json.indexOf(searchKey);
        if (start < 0) return defaultValue;
        start += searchKey.length();
        StringBuilder numStr = new StringBuilder();
        // Collects digits and minus signs up to the first other character: "lineWidth":2.5 becomes
        // "2" and returns 2, while "-" alone fails parsing and returns the default.
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (Character.isDigit(c) || c == '-') {
                numStr.append(c);
            } else {
                break;
            }
        }
        try {
            return Integer.parseInt(numStr.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    /**
     * Extract params object from indicator JSON
     */
    private Map<String, Object> extractJsonParams(String json) {
        // LinkedHashMap keeps params in their stored order; an empty map is returned when there is
        // no params object.
        Map<String, Object> result = new LinkedHashMap<>();
        
        // Find params section
        String paramsKey = "\"params\":{";
        // Requires "params":{ with no space before the brace.
        int paramsStart = json.indexOf(paramsKey);
        if (paramsStart < 0) return result;
        
        // paramsStart + 8 lands on the colon inside the matched key, so this finds the brace that
        // opens the params object.
        int start = json.indexOf("{", paramsStart + 8);
        if (start < 0) return result;
        
        // Find matching closing brace
        int braceCount = 0;
        // Scans from the opening brace, counting nesting, and stops at the brace that brings the
        // depth back to zero.
        int end = start;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') braceCount++;
            else if (c == '}') {
                braceCount--;
                if (braceCount == 0) {
                    end = i;
                    break;
                }
            }
        }
        
        // Takes only the text between the braces; for {"period":14,"type":"EMA"} that is
        // "period":14,"type":"EMA".
        String paramsJson = json.substring(start + 1, end);
        if (paramsJson.trim().isEmpty()) return result;
        
        // Simple key:value parser (handles numbers and strings)
        String[] pairs = paramsJson.split(",");
        for (String pair : pairs) {
            pair = pair.trim();
            if (pair.isEmpty()) continue;
            
            // Each pair is split at its first colon, so later colons remain in the value.
            int colon = pair.indexOf(':');
            if (colon < 0) continue;
            
            // All double quotes are stripped from both key and value, so "EMA" becomes EMA and a
            // quoted "14" becomes 14, which is then parsed as a number below.
            String key = pair.substring(0, colon).trim().replace("\"", "");
            String value = pair.substring(colon + 1).trim().replace("\"", "");
            
            // Parse value type
            if ("true".equals(value)) {
                result.put(key, true);
            } else if ("false".equals(value)) {
                result.put(key, false);
            } else {
                try {
                    // The type is chosen by content: a dot gives a Double ("deviation":2.0 gives
                    // 2.0), otherwise an Integer ("period":14 gives 14). Anything that fails to
                    // parse, such as EMA or 1e3, is kept as a String.
                    if (value.contains(".")) {
                        result.put(key, Double.parseDouble(value));
                    } else {
                        result.put(key, Integer.parseInt(value));
                    }
                } catch (NumberFormatException e) {
                    result.put(key, value); // string value
                }
            }
        }
        
        return result;
    }


    /**
     * Export drawing tools to JSON array string
     * @return JSON array string
     */
    public String exportDrawingToolsToJson() {
        // An empty drawingTools list yields "[]".
        StringBuilder json = new StringBuilder();
        json.append("[");

        boolean first = true;
        for (DrawingTool dt : drawingTools) {
            // A comma goes before every object except the first, so there is never a trailing
            // comma.
            if (!first) json.append(",");
            first = false;

            json.append("{");

            String type = dt.getToolType();
            // Every object opens with its escaped tool type; the class-specific fields that follow
            // each start with their own comma.
            json.append("\"type\":\"").append(escapeJsonStr(type)).append("\"");

            // TrendLine
            if (dt instanceof TrendLine tl) {
                // The if/else chain takes the first class that matches, so a tool that is an
                // instance of several listed classes gets only the earlier branch's fields. Points
                // are written as raw x and y numbers.
                json.append(",\"sx\":").append(tl.getStartPoint().getX());
                json.append(",\"sy\":").append(tl.getStartPoint().getY());
                json.append(",\"ex\":").append(tl.getEndPoint().getX());
                json.append(",\"ey\":").append(tl.getEndPoint().getY());
                json.append(",\"color\":\"").append(colorToHexStr(tl.getColor())).append("\"");
                json.append(",\"lineStyle\":\"").append(escapeJsonStr(tl.getLineStyle())).append("\"");
                json.append(",\"lineWidth\":").append(tl.getLineWidth());
                // Booleans are appended unquoted as true or false.
                json.append(",\"rayRight\":").append(tl.isRayRight());
                json.append(",\"rayLeft\":").append(tl.isRayLeft());
            }
            // HorizontalLine
            else if (dt instanceof HorizontalLine hl) {
                // Only the price is stored for this type, not a point.
                json.append(",\"price\":").append(hl.getPrice());
                json.append(",\"color\":\"").append(colorToHexStr(hl.getColor())).append("\"");
                json.append(",\"lineStyle\":\"").append(escapeJsonStr(hl.getLineStyle())).append("\"");
                json.append(",\"lineWidth\":").append(hl.getLineWidth());
            }
            // VerticalLine
            else if (dt instanceof VerticalLine vl) {
                json.append(",\"index\":").append(vl.getIndex());
                json.append(",\"color\":\"").append(colorToHexStr(vl.getColor())).append("\"");
                json.append(",\"lineStyle\":\"").append(escapeJsonStr(vl.getLineStyle())).append("\"");
                json.append(",\"lineWidth\":").append(vl.getLineWidth());
            }
            // RectangleTool
            else if (dt instanceof RectangleTool rt) {
                json.append(",\"sx\":").append(rt.getStartPoint().getX());
                json.append(",\"sy\":").append(rt.getStartPoint().getY());
                json.append(",\"ex\":").append(rt.getEndPoint().getX());
                json.append(",\"ey\":").append(rt.getEndPoint().getY());
                json.append(",\"borderColor\":\"").append(colorToHexStr(rt.getBorderColor())).append("\"");
                json.append(",\"fillColor\":\"").append(colorToHexStr(rt.getFillColor())).append("\"");
                json.append(",\"showFill\":").append(rt.isShowFill());
                json.append(",\"lineStyle\":\"").append(escapeJsonStr(rt.getLineStyle())).append("\"");
                json.append(",\"lineWidth\":").append(rt.getLineWidth());
                json.append(",\"square\":").append(rt.isSquare());
            }
            // ArrowTool
            else if (dt instanceof ArrowTool at) {
                json.append(",\"sx\":").append(at.getStartPoint().getX());
                json.append(",\"sy\":").append(at.getStartPoint().getY());
                json.append(",\"ex\":").append(at.getEndPoint().getX());
                json.append(",\"ey\":").append(at.getEndPoint().getY());
                json.append(",\"color\":\"").append(colorToHexStr(at.getColor())).append("\"");
                json.append(",\"lineStyle\":\"").append(escapeJsonStr(at.getLineStyle())).append("\"");
                json.append(",\"lineWidth\":").append(at.getLineWidth());
                json.append(",\"labelPosition\":\"").append(escapeJsonStr(at.getLabelPosition())).append("\"");
            }
            // ParallelChannel
            else if (dt instanceof ParallelChannel pc) {
                json.append(",\"sx\":").append(pc.getStartPoint().getX());
                json.append(",\"sy\":").append(pc.getStartPoint().getY());
                json.append(",\"ex\":").append(pc.getEndPoint().getX());
                json.append(",\"ey\":").append(pc.getEndPoint().getY());
                // The offset is written as one number next to the two base points.
                json.append(",\"channelOffset\":").append(pc.getChannelOffset());
                json.append(",\"color\":\"").append(colorToHexStr(pc.getColor())).append("\"");
                json.append(",\"fillColor\":\"").append(colorToHexStr(pc.getFillColor())).append("\"");
                json.append(",\"showFill\":").append(pc.isShowFill());
                json.append(",\"lineStyle\":\"").append(escapeJsonStr(pc.getLineStyle())).append("\"");
                json.append(",\"lineWidth\":").append(pc.getLineWidth());
                json.append(",\"rayRight\":").append(pc.isRayRight());
                json.append(",\"rayLeft\":").append(pc.isRayLeft());
            }
            // TextLabel
            else if (dt instanceof TextLabel txt) {
                json.append(",\"px\":").append(txt.getPosition().getX());
                json.append(",\"py\":").append(txt.getPosition().getY());
                // The text goes through escapeJsonStr because it is free text placed inside
                // quotes.
                json.append(",\"text\":\"").append(escapeJsonStr(txt.getText())).append("\"");
                json.append(",\"color\":\"").append(colorToHexStr(txt.getColor())).append("\"");
                json.append(",\"fontSize\":").append(txt.getFontSize());
            }
            // ArrowMarker
            else if (dt instanceof ArrowMarker am) {
                json.append(",\"px\":").append(am.getPosition().getX());
                json.append(",\"py\":").append(am.getPosition().getY());
                // The enum constant's name() is written as is, without escaping.
                json.append(",\"arrowType\":\"").append(am.getArrowType().name()).append("\"");
                json.append(",\"color\":\"").append(colorToHexStr(am.getColor())).append("\"");
            }
            // CircleTool
            else if (dt instanceof CircleTool cl) {
                json.append(",\"cx\":").append(cl.getCenter().getX());
                json.append(",\"cy\":").append(cl.getCenter().getY());
                json.append(",\"radiusX\":").append(cl.getRadiusX());
                json.append(",\"radiusY\":").append(cl.getRadiusY());
                // The key is "circle" while the getter is isPerfectCircle.
                json.append(",\"circle\":").append(cl.isPerfectCircle());
                json.append(",\"borderColor\":\"").append(colorToHexStr(cl.getBorderColor())).append("\"");
                json.append(",\"fillColor\":\"").append(colorToHexStr(cl.getFillColor())).append("\"");
                json.append(",\"showFill\":").append(cl.isShowFill());
                json.append(",\"lineStyle\":\"").append(escapeJsonStr(cl.getLineStyle())).append("\"");
                json.append(",\"lineWidth\":").append(cl.getLineWidth());
            }
            // TriangleTool
            else if (dt instanceof TriangleTool tri) {
                json.append(",\"sx\":").append(tri.getStartPoint().getX());
                json.append(",\"sy\":").append(tri.getStartPoint().getY());
                json.append(",\"ex\":").append(tri.getEndPoint().getX());
                json.append(",\"ey\":").append(tri.getEndPoint().getY());
                json.append(",\"borderColor\":\"").append(colorToHexStr(tri.getBorderColor())).append("\"");
                json.append(",\"fillColor\":\"").append(colorToHexStr(tri.getFillColor())).append("\"");
                json.append(",\"showFill\":").append(tri.isShowFill());
                json.append(",\"lineStyle\":\"").append(escapeJsonStr(tri.getLineStyle())).append("\"");
                json.append(",\"lineWidth\":").append(tri.getLineWidth());
            }
            // ArrowLineTool
            else if (dt instanceof ArrowLineTool alt) {
                json.append(",\"sx\":").append(alt.getStartPoint().getX());
                json.append(",\"sy\":").append(alt.getStartPoint().getY());
                json.append(",\"ex\":").append(alt.getEndPoint().getX());
                json.append(",\"ey\":").append(alt.getEndPoint().getY());
                json.append(",\"color\":\"").append(colorToHexStr(alt.getColor())).append("\"");
                json.append(",\"lineStyle\":\"").append(escapeJsonStr(alt.getLineStyle())).append("\"");
                json.append(",\"lineWidth\":").append(alt.getLineWidth());
            }
            // FibonacciFanTool
            else if (dt instanceof FibonacciFanTool fft) {
                json.append(",\"sx\":").append(fft.getStartPoint().getX());
                json.append(",\"sy\":").append(fft.getStartPoint().getY());
                json.append(",\"ex\":").append(fft.getEndPoint().getX());
                json.append(",\"ey\":").append(fft.getEndPoint().getY());
                json.append(",\"color\":\"").append(colorToHexStr(fft.getColor())).append("\"");
                json.append(",\"lineStyle\":\"").append(escapeJsonStr(fft.getLineStyle())).append("\"");
                json.append(",\"lineWidth\":").append(fft.getLineWidth());
            }
            // Generic fallback for unknown tools
            else {
                try {
                    // Reflection fallback for other tool classes. getMethod finds only public
                    // methods, and any absent method, failed call or wrong return type throws and
                    // is swallowed, so that field group is simply left out. Points are written
                    // only when both are non-null.
                    var startMethod = dt.getClass().getMethod("getStartPoint");
                    var endMethod = dt.getClass().getMethod("getEndPoint");
                    Point2D s = (Point2D) startMethod.invoke(dt);
                    Point2D e = (Point2D) endMethod.invoke(dt);
                    if (s != null && e != null) {
                        json.append(",\"sx\":").append(s.getX());
                        json.append(",\"sy\":").append(s.getY());
                        json.append(",\"ex\":").append(e.getX());
                        json.append(",\"ey\":").append(e.getY());
                    }
                } catch (Exception ex) { /* ignore */ }
                try {
                    var colorMethod = dt.getClass().getMethod("getColor");
                    Color c = (Color) colorMethod.invoke(dt);
                    if (c != null) json.append(",\"color\":\"").append(colorToHexStr(c)).append("\"");
                } catch (Exception ex) { /* ignore */ }
                try {
                    var lwMethod = dt.getClass().getMethod("getLineWidth");
                    // Casting the Object result to int unboxes an Integer; any other return type
                    // throws ClassCastException, and lineWidth is left out.
                    int lw = (int) lwMethod.invoke(dt);
                    json.append(",\"lineWidth\":").append(lw);
                } catch (Exception ex) { /* ignore */ }
                try {
                    var lsMethod = dt.getClass().getMethod("getLineStyle");
                    String ls = (String) lsMethod.invoke(dt);
                    if (ls != null) json.append(",\"lineStyle\":\"").append(escapeJsonStr(ls)).append("\"");
                } catch (Exception ex) { /* ignore */ }
            }

            // The object is closed even when only the type was written.
            json.append("}");
        }

        // The result is one line with no whitespace between tokens.
        json.append("]");
        return json.toString();
    }
}
