package com.zalronix.bsl;

import com.zalronix.bsl.indicator.IndicatorBufferManager;
import com.zalronix.bsl.indicator.IndicatorContext;
import com.zalronix.bsl.runtime.BSLIndicatorRuntime;
import com.zalronix.bsl.stdlib.BSLConstants;
import com.zalronix.platform.PlatformPaths;
import com.zalronix.bsl.stdlib.BSLTimeFunctions;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.service.JournalService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * 📊 BSL Indicator Engine - Custom indicator execution system.
 * 
 * Features:
 * - Attach/detach indicators to charts
 * - Calculate on every tick
 * - Draw using chart objects
 * - Support input parameters
 * - Shared IndicatorContext per indicator instance
 */
public class BSLIndicatorEngine {
    
    // Trading root for runtime-created directories
    private static final String TRADING_ROOT = PlatformPaths.getAppDataDir() + "/Trading";
    private static final String TRADING_INDICATORS_DIR = TRADING_ROOT + "/Indicators";
    
    // BSL root for BSL-related directories
    private static final String BSL_ROOT = PlatformPaths.getAppDataDir() + "/BSL";
    private static final String BSL_INDICATORS_DIR = BSL_ROOT + "/Indicators";
    
    // Chart key format: "symbol_timeframe" or "brokerId|symbol_timeframe" → list of indicators
    private Map<String, List<IndicatorInstance>> chartIndicators = new ConcurrentHashMap<>();
    
    /**
     * Build namespaced chart key using '|' separator for broker isolation.
     */
    private static String buildChartKey(String brokerId, String symbol, int timeframe) {
        // A null or empty brokerId gives the unnamespaced key. For example, ("b1", "EURUSD", 60)
        // gives "b1|EURUSD_60", and (null, "EURUSD", 60) gives "EURUSD_60".
        if (brokerId != null && !brokerId.isEmpty()) {
            return brokerId + "|" + symbol + "_" + timeframe;
        }
        return symbol + "_" + timeframe;
    }
    
    /**
     * Represents an attached indicator instance
     */
    public static class IndicatorInstance {
        public String indicatorId;
        public String indicatorName;
        public String chartKey;
        public BSLIndicatorRuntime runtime;
        public IndicatorContext context;
        public Map<String, Object> parameters = new LinkedHashMap<>();
        public boolean initialized = false;
        
        // Calculated results
        public List<ChartObjectResult> chartObjects = new ArrayList<>();
        public List<BufferResult> buffers = new ArrayList<>();
    }
    
    /**
     * Chart object result for rendering.
     */
    public static class ChartObjectResult {
        public String name;         // Object name (unique identifier)
        public String type;         // Object type (TREND, RECTANGLE, HLINE, VLINE, TEXT, ARROW, LABEL)
        public LocalDateTime time1;   // Start time
        public LocalDateTime time2;   // End time
        public double price1;       // Start price
        public double price2;       // End price
        public String color;        // Hex color
        public int style;           // Line style
        public int width;           // Line width
        public boolean back;        // Draw in background
        public boolean fill;        // Fill shape
        public String text;         // Text content (for TEXT/LABEL)
        public String fontName;     // Font name (for TEXT/LABEL)
        public int fontSize;        // Font size (for TEXT/LABEL)
        public int corner;          // Corner position (for LABEL)
        public int xDistance;       // X distance (for LABEL)
        public int yDistance;       // Y distance (for LABEL)
    }
    
    /**
     * Buffer result for indicator buffer values
     */
    public static class BufferResult {
        public int index;           // Buffer index
        public double[] values;     // Buffer values array
        public int drawType;        // DRAW_NONE, DRAW_LINE, DRAW_SECTION, DRAW_HISTOGRAM, etc.
        public String color;        // Hex color
        // Raw int color alongside the hex form
        public int colorRaw = 0xFFFFFFFF;
        public int style;           // Line style
        public int width;           // Line width
        public String label;        // Label
        public int arrowCode;       // Arrow code
    }
    
    private static BSLIndicatorEngine instance;
    
    /**
     * The instance is created lazily without synchronization.
     */
    public static BSLIndicatorEngine getInstance() {
        if (instance == null) {
            instance = new BSLIndicatorEngine();
        }
        return instance;
    }
    
    private BSLIndicatorEngine() {
        // Ensure indicator directories exist (fallback)
        try {
            Files.createDirectories(Paths.get(TRADING_INDICATORS_DIR));
            Files.createDirectories(Paths.get(BSL_INDICATORS_DIR));
        } catch (Exception e) {
            System.err.println("⚠️ Failed to create indicators directory: " + e.getMessage());
        }
    }
    
    // =========================================================================
    // INDICATOR MANAGEMENT
    // =========================================================================
    
    /**
     * Attach an indicator to a chart
     * 
     * @param indicatorName Name of the indicator file
     * @param symbol Chart symbol
     * @param timeframe Chart timeframe
     * @param parameters Input parameters (key-value pairs)
     * @return The attached indicator instance, or null if the indicator was not found
     */
    public IndicatorInstance attachIndicator(String indicatorName, String symbol, int timeframe, 
                                             Map<String, Object> parameters) {
        return attachIndicator(null, indicatorName, symbol, timeframe, parameters);
    }
    
    /**
     * Attach indicator with broker-namespaced chart key.
     */
    public IndicatorInstance attachIndicator(String brokerId, String indicatorName, String symbol, int timeframe, 
                                             Map<String, Object> parameters) {
        File indicatorFile = findIndicatorFile(indicatorName);
        if (indicatorFile == null) {
            System.err.println("❌ Indicator not found: " + indicatorName);
            return null;
        }
        
        String chartKey = buildChartKey(brokerId, symbol, timeframe);
        
        // Create instance
        IndicatorInstance instance = new IndicatorInstance();
        // The id is the first 8 characters of a random UUID. getIndicator and detach return or
        // remove by this id alone.
        instance.indicatorId = UUID.randomUUID().toString().substring(0, 8);
        instance.indicatorName = indicatorName;
        instance.chartKey = chartKey;
        // The caller's map is kept as it is, not copied. Later changes to it reach the runtime the
        // next time parameters are applied.
        instance.parameters = parameters != null ? parameters : new LinkedHashMap<>();
        
        // Create runtime for this instance
        instance.runtime = new BSLIndicatorRuntime(indicatorFile, symbol, timeframe);
        instance.context = new IndicatorContext();
        instance.runtime.setIndicatorContext(instance.context);
        
        // Set input parameters
        for (Map.Entry<String, Object> entry : instance.parameters.entrySet()) {
            instance.runtime.setInputParameter(entry.getKey(), entry.getValue());
        }
        
        // Store instance with broker-namespaced chart key
        chartIndicators.computeIfAbsent(chartKey, k -> new CopyOnWriteArrayList<>()).add(instance);
        
        System.out.println("✅ Indicator attached: " + indicatorName + " to " + chartKey + " [" + instance.indicatorId + "]");
        JournalService.getInstance().logInfo("INDICATOR", symbol + ": Custom indicator '" + indicatorName + "' loaded [" + instance.indicatorId + "]");
        return instance;
    }
    
    /**
     * Detach an indicator from a chart
     */
    public void detachIndicator(String chartKey, String indicatorId) {
        List<IndicatorInstance> indicators = chartIndicators.get(chartKey);
        if (indicators != null) {
            // An unknown id removes nothing, but the detach is still logged.
            indicators.removeIf(i -> i.indicatorId.equals(indicatorId));
            System.out.println("🗑️ Indicator detached: " + indicatorId);
            JournalService.getInstance().logInfo("INDICATOR", "Custom indicator detached: " + indicatorId);
        }
    }
    
    /**
     * Detach indicator with broker-namespaced chart key.
     */
    public void detachIndicator(String brokerId, String symbol, int timeframe, String indicatorId) {
        detachIndicator(buildChartKey(brokerId, symbol, timeframe), indicatorId);
    }
    
    // Per-chart recalculation throttle
    private Map<String, Long> lastCalculationTime = new ConcurrentHashMap<>();
    private Map<String, Integer> lastCandleCount = new ConcurrentHashMap<>();
    private Map<String, Double> lastBid = new ConcurrentHashMap<>();
    private static final long CALCULATION_INTERVAL_MS = 250;
    
    /**
     * Calculate all indicators for a chart (called on each tick)
     */
    public void calculateIndicators(String symbol, int timeframe, List<OhlcData> candles, 
                                    double bid, double ask) {
        calculateIndicators(null, symbol, timeframe, candles, bid, ask);
    }

    /**
     * Calculate indicators with broker-namespaced chart key.
     * Recalculation is skipped unless CALCULATION_INTERVAL_MS has elapsed,
     * the bar count changed or the bid moved.
     */
    public void calculateIndicators(String brokerId, String symbol, int timeframe, List<OhlcData> candles, 
                                    double bid, double ask) {
        String chartKey = buildChartKey(brokerId, symbol, timeframe);
        List<IndicatorInstance> indicators = chartIndicators.get(chartKey);
        // Charts with no attached indicators never get throttle entries.
        if (indicators == null || indicators.isEmpty()) return;
        
        long now = System.currentTimeMillis();
        Long lastTime = lastCalculationTime.get(chartKey);
        Integer lastCount = lastCandleCount.get(chartKey);
        Double lastBidValue = lastBid.get(chartKey);
        
        // Check if recalculation is needed
        boolean needsCalculation = false;
        // When there is no history, or after forceRecalculate has cleared it, the next call always
        // recalculates.
        if (lastTime == null || lastCount == null) {
            // First time - always calculate
            needsCalculation = true;
        } else {
            // Check all conditions
            if ((now - lastTime) > CALCULATION_INTERVAL_MS) {
                // The interval test is strict, so a call at exactly 250 ms with the same bar count
                // and bid is skipped. The bid check applies only when a previous bid is recorded.
                needsCalculation = true; // Time elapsed
            } else if (lastCount != candles.size()) {
                needsCalculation = true; // Bar count changed
            } else if (lastBidValue != null && Math.abs(lastBidValue - bid) > 0.000001) {
                needsCalculation = true; // Price changed
            }
        }
        
        if (!needsCalculation) {
            // When skipped, each instance keeps the chartObjects and buffers from its last run.
            return; // Skip recalculation - use cached values
        }
        
        // Update tracking state
        lastCalculationTime.put(chartKey, now);
        // Tracking state is updated before the indicators run, so a failing indicator still resets
        // the throttle window.
        lastCandleCount.put(chartKey, candles.size());
        lastBid.put(chartKey, bid);
        
        // One indicator throwing does not stop the others on the same chart.
        for (IndicatorInstance instance : indicators) {
            try {
                calculateSingleIndicator(instance, candles, bid, ask);
            } catch (Exception e) {
                System.err.println("⚠️ Error calculating indicator " + instance.indicatorName + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Force immediate recalculation (bypasses throttle)
     */
    public void forceRecalculate(String symbol, int timeframe) {
        forceRecalculate(null, symbol, timeframe);
    }
    
    /**
     * Force recalculation with broker-namespaced chart key.
     */
    public void forceRecalculate(String brokerId, String symbol, int timeframe) {
        String chartKey = buildChartKey(brokerId, symbol, timeframe);
        lastCalculationTime.remove(chartKey);
        lastCandleCount.remove(chartKey);
        lastBid.remove(chartKey);
    }
    
    /**
     * Get all indicators for a chart
     */
    public List<IndicatorInstance> getIndicators(String symbol, int timeframe) {
        return getIndicators(null, symbol, timeframe);
    }

    /**
     * Get indicators with broker-namespaced chart key.
     */
    public List<IndicatorInstance> getIndicators(String brokerId, String symbol, int timeframe) {
        String chartKey = buildChartKey(brokerId, symbol, timeframe);
        return chartIndicators.getOrDefault(chartKey, Collections.emptyList());
    }
    
    /**
     * Get indicator instance by ID
     */
    public IndicatorInstance getIndicator(String indicatorId) {
        for (List<IndicatorInstance> list : chartIndicators.values()) {
            for (IndicatorInstance instance : list) {
                if (instance.indicatorId.equals(indicatorId)) {
                    return instance;
                }
            }
        }
        return null;
    }
    
    // =========================================================================
    // INTERNAL METHODS
    // =========================================================================
    
    private void calculateSingleIndicator(IndicatorInstance instance, List<OhlcData> candles,
                                          double bid, double ask) {
        BSLIndicatorRuntime runtime = instance.runtime;
        
        // Update market data
        runtime.setCandles(candles);
        runtime.setBidAsk(bid, ask);
        
        // Initialize if needed
        if (!instance.initialized) {
            // Inputs are applied both before init, so init sees them, and after it, so the
            // configured values are in force when start runs.
            applyIndicatorParameters(instance);
            runtime.runInit();
            applyIndicatorParameters(instance);
            instance.initialized = true;
        }
        
        // Run start() (OnCalculate)
        runtime.runStart();
        
        // Collect results
        collectResults(instance);
    }
    
    private void applyIndicatorParameters(IndicatorInstance instance) {
        if (instance.parameters == null || instance.parameters.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : instance.parameters.entrySet()) {
            instance.runtime.setInputParameter(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Collect drawing results after indicator execution
     */
    private void collectResults(IndicatorInstance instance) {
        BSLIndicatorRuntime runtime = instance.runtime;
        List<ChartObjectResult> chartObjects = new ArrayList<>();
        List<BufferResult> buffers = new ArrayList<>();
        
        // Results are rebuilt from scratch on every run, then swapped in at the end. Readers never
        // see a half-filled list.
        for (BSLIndicatorRuntime.ChartObject obj : runtime.getChartObjects().values()) {
            ChartObjectResult result = new ChartObjectResult();
            result.name = obj.name;
            result.type = getObjectTypeName(obj.type);
            
            // Convert BSL time to LocalDateTime for rendering
            result.time1 = obj.time1 > 0 ? BSLTimeFunctions.fromBslTime(obj.time1) : null;
            // A time of 0 or less means unset and becomes null. Validation below relies on that.
            result.time2 = obj.time2 > 0 ? BSLTimeFunctions.fromBslTime(obj.time2) : null;
            
            result.price1 = obj.price1;
            result.price2 = obj.price2;
            
            // Convert int color to hex string for rendering
            result.color = BSLConstants.colorToHex(obj.color);
            
            result.style = obj.style;
            result.width = obj.width;
            result.back = obj.back;
            result.fill = obj.fill;
            result.text = obj.text;
            result.fontName = obj.fontName;
            result.fontSize = obj.fontSize;
            result.corner = obj.corner;
            result.xDistance = obj.xDistance;
            result.yDistance = obj.yDistance;
            
            // Only add if object has valid coordinates for its type
            if (isObjectValid(result)) {
                chartObjects.add(result);
            }
        }
        
        // Collect indicator buffers: from the context buffer manager when
        // present, otherwise from the runtime's own buffers.
        IndicatorBufferManager buffMgr = instance.context != null ? instance.context.buffers() : null;
        // The context buffer manager takes priority. The runtime's own buffer array is used only
        // when there is no context.
        int usedCount = buffMgr != null ? buffMgr.used() : runtime.getUsedBuffers();
        for (int i = 0; i < usedCount; i++) {
            // Missing or empty buffers are skipped, so a buffer's index field can differ from its
            // position in the list.
            double[] bufferValues = buffMgr != null ? buffMgr.values(i) : runtime.getBuffers()[i];
            if (bufferValues == null || bufferValues.length == 0) continue;

            BufferResult buffer = new BufferResult();
            buffer.index = i;
            buffer.values = bufferValues;

            // Copy draw properties
            buffer.drawType = runtime.getBufferDrawTypes()[i];
            buffer.width = runtime.getBufferWidths()[i];
            buffer.arrowCode = runtime.getBufferArrowCodes()[i];

            // Convert int color to hex string
            int colorInt = runtime.getBufferColors()[i];
            buffer.color = BSLConstants.colorToHex(colorInt);
            buffer.colorRaw = colorInt;

            buffers.add(buffer);
        }
        
        // Both fields are replaced by reference in one step after collection, not mutated in
        // place.
        instance.chartObjects = chartObjects;
        instance.buffers = buffers;
    }
    
    /**
     * Get object type name from code
     */
    private String getObjectTypeName(int typeCode) {
        switch (typeCode) {
            case BSLConstants.OBJ_VLINE: return "VLINE";
            case BSLConstants.OBJ_HLINE: return "HLINE";
            case BSLConstants.OBJ_TREND: return "TREND";
            // Any code not listed maps to "UNKNOWN" and is validated by the default rule.
            case BSLConstants.OBJ_RECTANGLE: return "RECTANGLE";
            case BSLConstants.OBJ_TEXT: return "TEXT";
            case BSLConstants.OBJ_ARROW: return "ARROW";
            case BSLConstants.OBJ_LABEL: return "LABEL";
            default: return "UNKNOWN";
        }
    }
    
    /**
     * Validation - filters objects with missing/default critical fields
     */
    private boolean isObjectValid(ChartObjectResult obj) {
        switch (obj.type) {
            case "HLINE":
                // A price of exactly 0.0 counts as unset, so an HLINE or ARROW at price zero is
                // dropped.
                return obj.price1 != 0.0;  // Must have non-default price
            case "VLINE":
                return obj.time1 != null;  // Must have time
            case "TREND":
            case "RECTANGLE":
                return obj.time1 != null && obj.time2 != null;  // Must have both times
            case "TEXT":
                // Allow text OR time - something must be displayable
                return obj.time1 != null || (obj.text != null && !obj.text.isEmpty());
            case "LABEL":
                // LABEL must have text to render
                return obj.text != null && !obj.text.isEmpty();
            case "ARROW":
                return obj.time1 != null && obj.price1 != 0.0;
            default:
                // For unknown types, require at least time1 OR price1
                return obj.time1 != null || obj.price1 != 0.0;
        }
    }
    
    // =========================================================================
    // FILE HELPERS
    // =========================================================================
    
    private File findIndicatorFile(String indicatorName) {
        // Search order: indicators directory, then subdirectories
        String[] searchPaths = {
            TRADING_INDICATORS_DIR,
            BSL_INDICATORS_DIR,
            System.getProperty("user.home") + "/BSL/Indicators",
            System.getProperty("user.home") + "/AppData/Roaming/BSTrader/BSL/Indicators"
        };
        String[] encExts = {".bsl", ".bsi"};

        for (String basePath : searchPaths) {
            java.io.File dir = new java.io.File(basePath);
            // Missing directories are skipped. The first directory with a match wins.
            if (!dir.exists()) continue;
            // Try direct match
            for (String enc : encExts) {
                File file = new File(basePath, indicatorName + enc);
                if (file.exists()) {
                    System.out.println("   📂 Found indicator: " + file.getAbsolutePath());
                    return file;
                }
            }
            // Try recursive search
            try (Stream<Path> walk = Files.walk(Paths.get(basePath))) {
                // The direct match tries .bsl before .bsi. The walk then matches base names
                // case-insensitively, including files in subfolders and files whose full name
                // equals indicatorName.
                Optional<Path> found = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String fn = p.getFileName().toString();
                        // Only one trailing .bsl or .bsi extension is stripped.
                        String base = fn.replaceAll("\\.(bsl|bsi)$", "");
                        return base.equalsIgnoreCase(indicatorName);
                    })
                    .findFirst();
                if (found.isPresent()) {
                    System.out.println("   📂 Found indicator: " + found.get());
                    return found.get().toFile();
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        System.err.println("   ❌ Indicator file not found: " + indicatorName);
        return null;
    }
    
    /**
     * Get list of available indicators (.bsl and .bsi files)
     */
    public List<String> getAvailableIndicators() {
        List<String> indicators = new ArrayList<>();
        
        String[] searchDirs = {TRADING_INDICATORS_DIR, BSL_INDICATORS_DIR};
        
        for (String dirPath : searchDirs) {
            try {
                Path dir = Paths.get(dirPath);
                if (Files.exists(dir)) {
                    try (Stream<Path> walk = Files.walk(dir)) {
                    walk
                        .filter(Files::isRegularFile)
                        .filter(p -> {
                            String fn = p.toString().toLowerCase();
                            return fn.endsWith(".bsl") || fn.endsWith(".bsi");
                        })
                        .forEach(p -> {
                            String name = p.getFileName().toString().replaceAll("\\.(bsl|bsi)$", "");
                            // A name found in both directories is listed once.
                            if (!indicators.contains(name)) {
                                indicators.add(name);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                System.err.println("⚠️ Error listing indicators in " + dirPath + ": " + e.getMessage());
            }
        }
        
        // Sorting uses natural String order, which is case-sensitive.
        Collections.sort(indicators);
        return indicators;
    }
}
