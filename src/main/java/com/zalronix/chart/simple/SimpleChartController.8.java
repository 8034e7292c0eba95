/*
 * Holds one chart's symbol, timeframe, candle list and live-tick state, and switches symbol or
 * timeframe in place. A switch logs to the journal, then moves attached BSL indicators to the new
 * (symbol, minutes) key, and only after that resets live and history state and stores the new
 * value. The history reload and UI refresh come last. Candle and cache-timestamp maps are static,
 * so every controller instance shares them, keyed by symbol and timeframe. Scene-graph updates are
 * queued with Platform.runLater so they run on the JavaFX application thread.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.BSLIndicatorEngine;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.service.JournalService;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SimpleChartController {

    @FXML private Label symbolLabel;
    @FXML private Label timeframeLabel;

    private String symbol = "EURUSD";
    private String timeframe = "H1";
    /**
     * Working candle list for this chart; a cached symbol switch clears and refills it in place
     * rather than replacing the reference.
     */
    private List<OhlcData> candles = new ArrayList<>();

    // Candle cache for instant symbol/timeframe switching
    private static final java.util.Map<String, List<OhlcData>> candleCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Millisecond timestamps for candleCache entries, under the same "SYMBOL_TIMEFRAME" key, for
     * example "GBPUSD_H1"; changeSymbol trusts an entry only while it is under 60000 ms old.
     */
    private static final java.util.Map<String, Long> cacheTimestamps = new java.util.concurrent.ConcurrentHashMap<>();

    // Optional per-chart ID, prefixed to the BSL chart keys; null for no prefix
    private String chartId = null;
    private int scrollOffset = 0; // Number of candles to offset from latest (for scrolling history)
    private double verticalZoom = 1.0; // Vertical zoom factor (1.0 = default)
    private volatile boolean indicatorsNeedRecalc = false; // Flag to request indicator recalculation
    private double defaultMinPrice = 0; // Initial price range bounds
    private double defaultMaxPrice = 0;
    private boolean verticalZoomDefaultsSet = false; // Track if defaults are set for current symbol/timeframe

    // ========== CHART SHIFT ==========
    private boolean chartShiftEnabled = false; // Whether chart shift is currently active
    /**
     * Along with currentMaxPrice, set back to 0 on a cached symbol switch together with the
     * default bounds and zoom.
     */
    private double currentMinPrice = 0; // Current visible min price
    private double currentMaxPrice = 0; // Current visible max price
    // ========== HISTORY LOADING STATE TRACKING ==========
    private volatile boolean historyReady = true; // Indicates if history is ready for indicator calcs
    /**
     * Set to true at the start of every symbol or timeframe change, and set to false at once only
     * on the cached symbol path.
     */
    private volatile boolean historyLoading = false; // Tracks if historical data is currently being loaded
    /**
     * Both change methods clear this, so a switch loads history immediately instead of waiting for
     * a tick.
     */
    private volatile boolean needsReloadOnFirstTick = true; // Forces reload on first tick
    // ========== LIVE TICK STATE ==========
    private volatile long lastDataCheckTime = 0; // Last time we checked for new data
    // ========== PER-CHART LIVE CANDLE TRACKING ==========
    private long lastPriceLogTime = 0;
    /**
     * Zeroed on a symbol change together with bid and ask, but a timeframe change leaves all three
     * as they are.
     */
    private double currentPrice = 0.0; // Current live price
    private LocalDateTime currentCandleTime = null; // Tracks the time of the currently updating candle
    // Prevents multiple concurrent gap-fill calls
    private volatile boolean isFetchingMissingCandle = false;
    // Last live candle close price for THIS chart, for price change detection
    private double lastLiveCandlePrice = 0.0;
    // BID and ASK live values
    private double currentBid = 0.0; // Last known BID price
    private double currentAsk = 0.0; // Last known ASK price
    // ========== BSL INDICATORS - dirty flag requesting recalculation ==========
    private volatile boolean bslNeedsRecalc = false;
    
    // ========== ROBOT INDICATOR UI ==========
    private VBox robotIndicatorPanel;
    /**
     * Maps a BSL indicator id to its row in robotIndicatorPanel; the transfer methods remove rows
     * under old ids and add rows under the new ids.
     */
    private Map<String, HBox> attachedIndicators = new ConcurrentHashMap<>();
    // Static instance
    private static SimpleChartController instance;

    /**
     * Round a LocalDateTime down to the start of its bucket of the given number of minutes.
     */
    private LocalDateTime snapToMinuteBucket(LocalDateTime time, int bucketMinutes) {
        // Truncates the minute to a multiple of bucketMinutes and zeroes seconds and nanos; with
        // 10:37:45 and 15 it computes 37/15=2, 2*15=30, so 10:30:00. A bucket of 60 or more always
        // gives minute 0 and keeps the hour, and a bucket of 0 throws ArithmeticException.
        return time.withMinute((time.getMinute() / bucketMinutes) * bucketMinutes).withSecond(0).withNano(0);
    }

    /**
     * Format price value with the symbol's number of decimal places.
     */
    private String formatPrice(double price) {
        // Builds the pattern from the digit count, so 5 digits gives "%.5f" and 1.234567 prints as
        // "1.23457".
        int digits = getSymbolDigits();
        // Use exact decimal places from getSymbolDigits()
        return String.format("%." + digits + "f", price);
    }
    
    /**
     * Set the symbol to display
     * @param symbol The symbol to display (e.g., "EURUSD", "GBPUSD")
     */
    public void setSymbol(String symbol) {
        // Stores the symbol only; unlike changeSymbol it does not reset live state, transfer
        // indicators or reload history.
        this.symbol = symbol;
        if (symbolLabel != null) {
            symbolLabel.setText(symbol);
        }
        notifyChartTitleChange();
    }
    
    /**
     * Change to a new symbol dynamically.
     * Transfers BSL indicators from the old symbol to the new symbol,
     * resets the live state, shows cached candles if fresh, and loads historical data.
     *
     * @param newSymbol The new symbol (e.g., "GBPUSD")
     */
    public void changeSymbol(String newSymbol) {
        if (newSymbol == null || newSymbol.isBlank()) return;
        // Compares after trimming and ignoring case, so " eurusd" while showing "EURUSD" does
        // nothing.
        if (symbol != null && symbol.equalsIgnoreCase(newSymbol.trim())) return;
        String oldSymbol = this.symbol;
        String newSymbolTrimmed = newSymbol.trim();
        
        System.out.println("📊 Changing symbol from " + oldSymbol + " to " + newSymbolTrimmed + " (timeframe=" + timeframe + ")");
        
        // Log symbol change
        JournalService.getInstance().logChartSymbolChanged(newSymbolTrimmed + "," + timeframe, oldSymbol, newSymbolTrimmed);
        
        // ========== BSL INDICATOR TRANSFER: Capture old indicators BEFORE changing symbol ==========
        transferBSLIndicatorsToNewSymbol(oldSymbol, newSymbolTrimmed);
        // ============================================================================================

        // Reset history state
        historyLoading = true;
        currentCandleTime = null;
        lastLiveCandlePrice = 0.0;
        isFetchingMissingCandle = false;
        
        // Each value cleared here belongs to the previous symbol; leaving one set would let the
        // new symbol's first ticks be judged against old candle times or prices.
        needsReloadOnFirstTick = false; // Don't force reload for symbol change - load immediately

        lastDataCheckTime = 0;
        lastPriceLogTime = 0;
        indicatorsNeedRecalc = true; // Force full indicator recalculation for new symbol
        bslNeedsRecalc = true; // Request BSL indicator recalculation

        // Clear live tick prices – stale values from previous symbol must not leak
        currentPrice = 0.0;
        currentBid   = 0.0;
        currentAsk   = 0.0;

        // Set new symbol
        this.symbol = newSymbolTrimmed;
        if (symbolLabel != null) {
            symbolLabel.setText(newSymbolTrimmed);
        }

        // Reset scroll position
        scrollOffset = 0;

        // Instant symbol switch: if new symbol data was cached within the last 60 seconds, show it immediately
        String cacheKey = newSymbolTrimmed + "_" + timeframe;
        List<OhlcData> cachedCandles = candleCache.get(cacheKey);
        Long cacheTime = cacheTimestamps.get(cacheKey);
        if (cachedCandles != null && cacheTime != null && (System.currentTimeMillis() - cacheTime) < 60000L) {
            System.out.println("⚡ Instant symbol switch: " + cachedCandles.size() + " cached candles for " + cacheKey);
            candles.clear();
            // Copies the cached list first, so later changes to this chart's candles never reach
            // the shared cache entry.
            candles.addAll(new ArrayList<>(cachedCandles));
            if (!candles.isEmpty()) {
                // Points live tracking at the last cached candle so the next tick updates that bar
                // instead of starting from null.
                currentCandleTime = candles.get(candles.size() - 1).getTime();
            }
            // Reset vertical zoom for the new symbol
            currentMinPrice = 0;
            currentMaxPrice = 0;
            defaultMinPrice = 0;
            defaultMaxPrice = 0;
            verticalZoom = 1.0;
            verticalZoomDefaultsSet = false;

            historyReady = true;
            historyLoading = false;
            
            // Update UI immediately
            Platform.runLater(() -> {
                recalculateVisibleCandles();
                recalculateDrawingToolsIndices();
                recalculateAllIndicators();
                redrawAll();
                if (chartShiftEnabled) updateShiftBadgePosition();
            });
        }

        // Load historical data for new symbol
        loadHistoricalData();
        
        // Load open trades for new symbol
        loadOpenTradesForSymbol();
        
        // Update indicator window title
        notifyChartTitleChange();
    }
    
    /**
     * Set the timeframe to display
     * @param timeframe The timeframe to display (e.g., "M1", "M5", "H1")
     */
    public void setTimeframe(String timeframe) {
        // Save current state before changing timeframe
        boolean hadPreviousTimeframe = this.timeframe != null && !this.timeframe.equals(timeframe);
        if (hadPreviousTimeframe) {
            // Runs before this.timeframe is overwritten, so the state is saved under the old
            // timeframe; a null current timeframe skips the save.
            saveChartState();
        }
        
        this.timeframe = timeframe;
        if (timeframeLabel != null) {
            timeframeLabel.setText(timeframe);
        }
        // Reset live candle tracking when timeframe changes (per-chart)
        currentCandleTime = null;
        lastLiveCandlePrice = 0.0;  // Reset price tracking for new timeframe
        System.out.println("📊 Timeframe set to: " + timeframe);
        notifyChartTitleChange();
    }
    
    /**
     * Change to a new timeframe dynamically
     * @param newTimeframe The new timeframe (e.g., "M1", "M5", "H1")
     */
    public void changeTimeframe(String newTimeframe) {
        // The match is exact and case-sensitive, unlike changeSymbol, so "h1" while on "H1" still
        // goes ahead as a change.
        if (newTimeframe == null || newTimeframe.isBlank()) return;
        if (newTimeframe.equals(timeframe)) return;
        
        System.out.println("📊 Changing timeframe from " + timeframe + " to " + newTimeframe);
        
        // Log timeframe change
        JournalService.getInstance().logChartTimeframeChanged(symbol, timeframe, newTimeframe);
        
        // ========== BSL INDICATOR TRANSFER: Capture old indicators BEFORE changing timeframe ==========
        transferBSLIndicatorsToNewTimeframe(newTimeframe);
        // ============================================================================================

        // Reset history state
        historyLoading = true;
        currentCandleTime = null;
        lastLiveCandlePrice = 0.0;
        isFetchingMissingCandle = false;
        
        needsReloadOnFirstTick = false; // Don't force reload for timeframe change - load immediately

        lastDataCheckTime = 0;
        indicatorsNeedRecalc = true; // Force full indicator recalculation for new timeframe
        bslNeedsRecalc = true; // Request BSL indicator recalculation

        // Reset scroll position
        scrollOffset = 0;

        // Set new timeframe
        setTimeframe(newTimeframe);

        // Load historical data for new timeframe
        loadHistoricalData();

        // Update indicator window title
        notifyChartTitleChange();
    }
    
    /**
     * Transfer BSL indicators from old timeframe to new timeframe.
     * Re-attaches them to (symbol, newTimeframeMinutes) and detaches them
     * from the old (symbol, oldTimeframeMinutes) slot.
     *
     * Includes the chartId prefix in the chart keys.
     */
    private void transferBSLIndicatorsToNewTimeframe(String newTimeframe) {
        try {
            BSLIndicatorEngine bslEngine = BSLIndicatorEngine.getInstance();
            int oldTfMinutes = getTimeframeMinutes(timeframe);
            int newTfMinutes = getTimeframeMinutes(newTimeframe);

            // BSL chart key: "chartId|SYMBOL_N" (chartId prefix only when set)
            String oldChartKey = (chartId != null ? chartId + "|" : "") + symbol + "_" + oldTfMinutes;
            String newChartKey = (chartId != null ? chartId + "|" : "") + symbol + "_" + newTfMinutes;

            List<BSLIndicatorEngine.IndicatorInstance> oldIndicators = bslEngine.getIndicators(chartId, symbol, oldTfMinutes);

            if (oldIndicators == null || oldIndicators.isEmpty()) return;

            System.out.println("🔄 Transferring " + oldIndicators.size() + " BSL indicators from " + oldChartKey + " to " + newChartKey);

            // Store names before transfer
            List<String[]> indicatorNames = new ArrayList<>();
            for (BSLIndicatorEngine.IndicatorInstance inst : oldIndicators) {
                // Keeps each old id with its name, so the UI step can still find old rows after
                // the old instances are detached.
                indicatorNames.add(new String[]{inst.indicatorId, inst.indicatorName});
            }

            // Re-attach at new timeframe with same chartId
            List<String> newIds = new ArrayList<>();
            for (BSLIndicatorEngine.IndicatorInstance inst : oldIndicators) {
                BSLIndicatorEngine.IndicatorInstance newInst = bslEngine.attachIndicator(
                    chartId, inst.indicatorName, symbol, newTfMinutes, inst.parameters);
                // newIds stays index-aligned with indicatorNames; a failed attach records null,
                // and that row's old UI entry is left in place.
                newIds.add(newInst != null ? newInst.indicatorId : null);
            }

            // Detach from old slot
            for (BSLIndicatorEngine.IndicatorInstance inst : new ArrayList<>(oldIndicators)) {
                bslEngine.detachIndicator(oldChartKey, inst.indicatorId);
            }

            // Update the UI panel
            Platform.runLater(() -> {
                for (int i = 0; i < indicatorNames.size(); i++) {
                    String oldId = indicatorNames.get(i)[0];
                    String indName = indicatorNames.get(i)[1];
                    String newId = (i < newIds.size()) ? newIds.get(i) : null;
                    if (newId != null && attachedIndicators != null) {
                        HBox indicatorBox = attachedIndicators.remove(oldId);
                        if (indicatorBox != null) robotIndicatorPanel.getChildren().remove(indicatorBox);
                        addIndicatorUIRow(newId, indName);
                    }
                }
            });
        } catch (Exception e) {
            // An exception partway through is only logged. Indicators already attached at the new
            // key stay attached, and old ones not yet detached stay in place.
            System.err.println("⚠️ Error transferring BSL indicators: " + e.getMessage());
        }
    }
    
    /**
     * Transfer BSL indicators from old symbol to new symbol.
     * Re-attaches all indicators to (chartId+"|"+newSymbol+"_N") and
     * detaches them from (chartId+"|"+oldSymbol+"_N").
     *
     * Includes the chartId prefix in the chart keys.
     */
    private void transferBSLIndicatorsToNewSymbol(String oldSymbol, String newSymbol) {
        try {
            BSLIndicatorEngine bslEngine = BSLIndicatorEngine.getInstance();
            // The timeframe stays the same, so only the symbol part of the key differs between old
            // and new.
            int tfMinutes = getTimeframeMinutes(timeframe);

            // BSL chart key: "chartId|SYMBOL_N" (chartId prefix only when set)
            String oldChartKey = (chartId != null ? chartId + "|" : "") + oldSymbol + "_" + tfMinutes;
            String newChartKey = (chartId != null ? chartId + "|" : "") + newSymbol + "_" + tfMinutes;

            List<BSLIndicatorEngine.IndicatorInstance> oldIndicators = bslEngine.getIndicators(chartId, oldSymbol, tfMinutes);

            if (oldIndicators == null || oldIndicators.isEmpty()) return;

            System.out.println("🔄 Transferring " + oldIndicators.size() + " BSL indicators from " + oldChartKey + " to " + newChartKey);

            // Store names before transfer
            List<String[]> indicatorNames = new ArrayList<>();
            for (BSLIndicatorEngine.IndicatorInstance inst : oldIndicators) {
                indicatorNames.add(new String[]{inst.indicatorId, inst.indicatorName});
            }

            // Re-attach at new symbol with same chartId
            List<String> newIds = new ArrayList<>();
            for (BSLIndicatorEngine.IndicatorInstance inst : oldIndicators) {
                BSLIndicatorEngine.IndicatorInstance newInst = bslEngine.attachIndicator(
                    chartId, inst.indicatorName, newSymbol, tfMinutes, inst.parameters);
                newIds.add(newInst != null ? newInst.indicatorId : null);
            }

            // Detach from old slot
            for (BSLIndicatorEngine.IndicatorInstance inst : new ArrayList<>(oldIndicators)) {
                // The old slot is emptied only after every re-attach is attempted, so an indicator
                // exists under at least one key throughout.
                bslEngine.detachIndicator(oldChartKey, inst.indicatorId);
            }

            // Update the UI panel
            Platform.runLater(() -> {
                for (int i = 0; i < indicatorNames.size(); i++) {
                    String oldId = indicatorNames.get(i)[0];
                    String indName = indicatorNames.get(i)[1];
                    String newId = (i < newIds.size()) ? newIds.get(i) : null;
                    if (newId != null && attachedIndicators != null) {
                        HBox indicatorBox = attachedIndicators.remove(oldId);
                        if (indicatorBox != null) robotIndicatorPanel.getChildren().remove(indicatorBox);
                        addIndicatorUIRow(newId, indName);
                    }
                }
                // Unlike the timeframe variant, this one redraws once all rows are swapped.
                redrawAll();
            });
        } catch (Exception e) {
            System.err.println("⚠️ Error transferring BSL indicators to new symbol: " + e.getMessage());
        }
    }
    
    /**
     * Get list of available timeframes
     * @return Array of timeframe strings
     */
    public String[] getAvailableTimeframes() {
        // Listed from shortest to longest period; nextTimeframe and previousTimeframe step through
        // this order by index.
        return new String[]{"M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN1"};
    }
    
    /**
     * Switch to next higher timeframe
     */
    public void nextTimeframe() {
        String[] available = getAvailableTimeframes();
        int currentIndex = -1;
        for (int i = 0; i < available.length; i++) {
            if (available[i].equals(timeframe)) {
                currentIndex = i;
                break;
            }
        }
        // Does nothing when the current timeframe is not in the list (index -1) or is already the
        // last one, "MN1".
        if (currentIndex >= 0 && currentIndex < available.length - 1) {
            changeTimeframe(available[currentIndex + 1]);
        }
    }
    
    /**
     * Switch to previous lower timeframe
     */
    public void previousTimeframe() {
        String[] available = getAvailableTimeframes();
        int currentIndex = -1;
        for (int i = 0; i < available.length; i++) {
            if (available[i].equals(timeframe)) {
                currentIndex = i;
                break;
            }
        }
        // Does nothing on "M1" or on a timeframe not in the list, because both leave the index at
        // 0 or below.
        if (currentIndex > 0) {
            changeTimeframe(available[currentIndex - 1]);
        }
    }

}
