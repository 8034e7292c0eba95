/*
 * Keeps the candle series for one chart window and folds live bid/ask ticks into it, opening a new
 * candle when a tick falls in a later timeframe period and updating the last candle otherwise.
 * When a new period opens more than two timeframes after the last candle, a background JavaFX Task
 * asks the server for candles after the newest stored one and merges them in by time, falling back
 * to a full history reload. Live ticks, sync merges and temporary candles all write to the same
 * candles list and currentCandleTime, and set the volatile recalculation flags whenever a candle
 * changes. saveChartState writes view settings, colours, indicators, drawing tools and any
 * attached BSL robot to a properties file.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.integration.ServerConfig;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.paint.Color;

public class SimpleChartController {

    // ==================== DATA ====================
    private String symbol = "EURUSD";
    /**
     * Default timeframe for getCandleStartTime when no timeframe is passed; it is also sent
     * unencoded in the sync URL.
     */
    private String timeframe = "H1";
    /**
     * Kept in chronological order with the forming candle last, because updateLiveCandle treats
     * the final element as the current candle and insertCandleInOrder places other candles by time
     * around it.
     */
    private List<OhlcData> candles = new ArrayList<>();

    // ==================== CHART PROPERTIES ====================
    // Track this chart's ID so we can use its properties
    private String chartId = null;  // Unique ID for this chart window
    private ChartType currentChartType = ChartType.CANDLE;  // Current chart type
    
    // View state
    private int visibleCandles = 200;
    /**
     * Reset to 0 when a new candle opens with autoScroll on, and after every successful sync
     * merge.
     */
    private int scrollOffset = 0;
    private double verticalZoom = 1.0;
    private boolean autoScroll = false;
    /**
     * Set true by every change to a candle in updateLiveCandle, so derived values can be
     * recomputed.
     */
    private volatile boolean indicatorsNeedRecalc = false;
    
    // Chart Shift properties
    private boolean chartShiftEnabled = false;
    /**
     * Stored as a fraction, so 0.12 means 12%, and saved in that form.
     */
    private double chartShiftPercentage = 0.12;  // 12% default
    
    private boolean crosshairEnabled = true;
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    private final List<Indicator> activeIndicators = new ArrayList<>();
    
    // Grid/View properties
    private boolean showGrid = true;
    private String serverUrl = "";
    /**
     * Read once when the controller is built; it is 0 when the server config is not set up, and it
     * goes into the sync URL via %d.
     */
    private Long brokerId = ServerConfig.getInstance().isConfigured() ? ServerConfig.getInstance().getBrokerId() : 0L;  // Server config broker ID (0 when not configured)
    
    // Zoom level
    private int currentZoomLevel = 3;  // Default: 3
    
    // Current price line
    private javafx.scene.shape.Line currentPriceLine;
    /**
     * Non-zero is required for the price line to be shown in toggleCurrentPriceLine; the local of
     * the same name in updateLiveCandle shadows this field and leaves it unchanged.
     */
    private double currentPrice = 0;
    private boolean showCurrentPriceLine = true;  // Visibility control
    
    // Bid/Ask price lines
    private boolean showAskLine = false;  // Visibility control for SELL/Ask lines (default: false)
    
    // ==================== LIVE CANDLE TRACKING ====================
    // Tracks the current forming candle based on timeframe and broker time
    private LocalDateTime currentCandleTime = null;  // Start time of current forming candle
    /**
     * Set just before the sync thread starts and cleared in the finally block of both the success
     * and failure handlers; while it is true, further gap requests only touch the candle for their
     * own time.
     */
    private volatile boolean isFetchingMissingCandle = false;  // Prevent parallel fetches
    
    // ==================== CANDLE-BASED TRACKING ====================
    // Last mid price applied to the forming candle
    private double lastLiveCandlePrice = 0;
    
    /**
     * All seven colours are saved as hex strings by saveChartState.
     */
    private Color bullColor = Color.web("#0000FF"); // Blue for bull candles
    private Color bearColor = Color.web("#FF0000"); // Red for bear candles
    private Color backgroundColor = Color.WHITE;
    private Color gridColor = Color.web("#E8E8E8");
    private Color textColor = Color.web("#333333");
    private Color lineColor = Color.web("#2196F3");
    private Color volumeColor = Color.GREEN;
    
    // ==================== BSL ====================
    private volatile boolean bslNeedsRecalc = false;
    private static SimpleChartController instance;
    
    /**
     * Get typical spread for current symbol
     */
    private double getTypicalSpread() {
        // Return typical spread in points for different instruments
        if (symbol == null) return 0.0001;
        
        // Matching is case-insensitive and by substring, and the first match wins, so for example
        // "XAUJPY" returns the gold value 0.30 before the JPY check is reached.
        String sym = symbol.toUpperCase();
        
        if (sym.contains("XAU")) return 0.30;      // Gold: 0.30 USD
        if (sym.contains("XAG")) return 0.03;      // Silver: 0.03 USD
        if (sym.contains("OIL") || sym.contains("USO") || sym.contains("WTI") || sym.contains("BRENT")) return 0.03;
        if (sym.contains("NAS") || sym.contains("SPX") || sym.contains("DJ")) return 1.0;  // Indices
        if (sym.contains("BTC")) return 10.0;      // Bitcoin
        if (sym.contains("ETH")) return 1.0;       // Ethereum
        if (sym.contains("JPY")) return 0.01;      // JPY pairs
        
        // Any symbol matching none of the substrings above gets this value.
        return 0.0001;  // Default for FOREX pairs
    }
    
    /**
     * Apply a live tick to the candle list.
     * A tick in a new timeframe period always adds a new candle, never replaces one.
     * If the gap to the last candle exceeds 2x the timeframe, missing candles are fetched from the server.
     * All candle timestamps are broker timestamps.
     * 
     * @param lastClosePrice price used for open, low and close (bid side of the tick)
     * @param openPrice price used for the high (ask side of the tick)
     * @param candleTime tick time in broker time, or null for the current broker time
     */
    private void updateLiveCandle(double lastClosePrice, double openPrice, LocalDateTime candleTime) {
        // Mid of the two tick prices, for example 1.1000 and 1.1002 give 1.1001; it is stored in
        // lastLiveCandlePrice and drives the duplicate check at period boundaries.
        double currentPrice = (lastClosePrice + openPrice) / 2.0;
        
        // Use provided broker time or current broker time
        LocalDateTime tickTime = candleTime != null ? candleTime : nowBrokerTime();
        // Snaps the tick time to the start of its period, so every tick in the same period maps to
        // the same candle time.
        LocalDateTime newCandleTime = getCandleStartTime(tickTime, timeframe);
        
        // The first tick seeds the series: open, low and close come from lastClosePrice, the high
        // from openPrice, and volume counts applied ticks starting at 1.
        if (candles == null || candles.isEmpty()) {
            OhlcData candle = new OhlcData();
            candle.setTime(newCandleTime);
            candle.setOpen(lastClosePrice);
            candle.setHigh(openPrice);
            candle.setLow(lastClosePrice);
            candle.setClose(lastClosePrice);
            candle.setVolume(1);
            candles.add(candle);
            currentCandleTime = newCandleTime;
            lastLiveCandlePrice = currentPrice;
            return;
        }
        
        // Only the last candle is compared against, because every earlier candle is treated as
        // closed.
        OhlcData lastCandle = candles.get(candles.size() - 1);
        LocalDateTime lastCandleTime = lastCandle.getTime();
        
        // PROTECTION: Never modify OLD candles
        if (newCandleTime.isBefore(lastCandleTime)) {
            // A tick whose period is before the last candle is dropped, so late ticks can never
            // reopen a closed candle.
            return;  // Ignore ticks for old candles
        }
        
        // ===== New timeframe period → new candle =====
        if (newCandleTime.isAfter(lastCandleTime)) {
            // Timeframe changed - check if price changed to avoid duplicates
            double priceChange = Math.abs(currentPrice - lastLiveCandlePrice);
            double minChange = getMinimumPriceChange();
            
            // Stops a new period from opening on a near-identical price: for EURUSD the step is
            // 0.00001, so a last mid of 1.10000 and a new mid of 1.100004 differ by 0.000004 and
            // the tick is ignored; a later tick with a larger move opens the candle. The
            // lastLiveCandlePrice > 0 check lets the very first price through.
            if (priceChange < minChange && lastLiveCandlePrice > 0) {
                // Price hasn't changed significantly - this is likely a duplicate tick at period boundary
                return;
            }
            
            // Calculate gap (number of missing candles)
            int tfMinutes = getTimeframeMinutes(timeframe);
            // Measured between period starts; on H1 (60 minutes) a last candle at 10:00 and a new
            // one at 14:00 give 240, which is more than 120 and triggers a fetch, while 12:00
            // gives exactly 120 and does not.
            long diffMinutes = java.time.Duration.between(lastCandleTime, newCandleTime).toMinutes();
            
            // Create NEW candle immediately
            OhlcData newCandle = new OhlcData();
            newCandle.setTime(newCandleTime);
            newCandle.setOpen(lastClosePrice);
            newCandle.setHigh(openPrice);
            newCandle.setLow(lastClosePrice);
            newCandle.setClose(lastClosePrice);
            newCandle.setVolume(1);
            // Appended before any gap fetch so the live price shows at once; candles returned by
            // the sync are later placed around it by timestamp.
            candles.add(newCandle);
            currentCandleTime = newCandleTime;
            lastLiveCandlePrice = currentPrice;
            indicatorsNeedRecalc = true;
            bslNeedsRecalc = true;  // BSL indicators need recalculation on new candle
            if (autoScroll) {
                scrollOffset = 0;
            }
            
            // ===== If a gap is detected, fetch the missing candles ONLY IN BACKGROUND =====
            if (diffMinutes > tfMinutes * 2) {
                System.out.println("📊 Gap detected: " + diffMinutes + " min. Live candle created, fetching gap in background...");
                // This runs in separate thread, doesn't block live updates
                fetchAndAddMissingCandles(newCandleTime, lastClosePrice);
            }
            return;
        }
        
        // ===== Update CURRENT candle with new tick =====
        // Only update if price changed or no live price was applied yet
        boolean hasNewHigh = openPrice > lastCandle.getHigh();
        boolean hasNewLow = lastClosePrice < lastCandle.getLow();
        // A close move smaller than one minimum step with no new extreme leaves the candle
        // untouched and does not count toward volume.
        boolean priceChanged = Math.abs(lastClosePrice - lastCandle.getClose()) >= getMinimumPriceChange();
        
        // lastLiveCandlePrice == 0 forces the first tick after startup to be applied even if it
        // moves nothing.
        if (hasNewHigh || hasNewLow || priceChanged || lastLiveCandlePrice == 0) {
            if (hasNewHigh) lastCandle.setHigh(openPrice);
            if (hasNewLow) lastCandle.setLow(lastClosePrice);
            lastCandle.setClose(lastClosePrice);
            // Volume here counts applied ticks, not traded size.
            lastCandle.setVolume(lastCandle.getVolume() + 1);
            lastLiveCandlePrice = currentPrice;
            indicatorsNeedRecalc = true;
            bslNeedsRecalc = true;
        }
    }
    
    /**
     * Get minimum price change for this instrument
     * Used to detect duplicate ticks at timeframe boundaries
     */
    private double getMinimumPriceChange() {
        // Same first-match substring order as the spread table, so "XAUJPY" resolves to 0.01 from
        // the XAU check.
        if (symbol == null) return 0.00001;
        
        String sym = symbol.toUpperCase();
        
        // Minimal price changes (1 tick)
        if (sym.contains("XAU")) return 0.01;      // Gold: 0.01
        if (sym.contains("XAG")) return 0.001;     // Silver: 0.001
        if (sym.contains("BTC")) return 1.0;       // Bitcoin: 1 USD
        if (sym.contains("ETH")) return 0.1;       // Ethereum: 0.1
        if (sym.contains("JPY")) return 0.001;     // JPY pairs: 0.001
        if (sym.contains("NAS") || sym.contains("SPX") || sym.contains("DJ")) return 0.1;  // Indices
        if (sym.contains("OIL") || sym.contains("WTI") || sym.contains("BRENT")) return 0.01;  // Oil
        
        // The fallback step for unmatched symbols, also used to decide when a temporary candle is
        // created.
        return 0.00001;  // Default for FOREX
    }
    
    /**
     * Find a candle by its timestamp among the last 50 candles
     */
    private OhlcData findCandleByTime(LocalDateTime time) {
        // Returns null for an empty list, a null time, or a timestamp that is not among the last
        // 50 candles.
        if (time == null || candles.isEmpty()) return null;
        
        // Search from end for efficiency (most candles we care about are recent)
        for (int i = candles.size() - 1; i >= 0 && i >= candles.size() - 50; i--) {
            OhlcData c = candles.get(i);
            if (c.getTime() != null && c.getTime().equals(time)) {
                return c;
            }
        }
        // Candle not found for this timestamp
        return null;
    }
    
    /**
     * Ensure candles list is sorted by time and contains no duplicate timestamps.
     * Keeps the LAST occurrence for each timestamp.
     */
    private void ensureCandlesSortedAndUnique() {
        // Lists of zero or one element are already sorted and unique.
        if (candles == null || candles.size() < 2) return;
        
        // Remove nulls first
        candles.removeIf(c -> c == null || c.getTime() == null);
        
        // Sort by time (stable enough for our purposes)
        candles.sort(java.util.Comparator.comparing(OhlcData::getTime));
        
        // Remove duplicates keeping last
        List<OhlcData> deduped = new ArrayList<>(candles.size());
        OhlcData prev = null;
        for (OhlcData c : candles) {
            // List.sort is stable, so equal timestamps keep their original relative order and the
            // later-added one wins: [10:00a, 11:00, 10:00b] sorts to [10:00a, 10:00b, 11:00] and
            // dedups to [10:00b, 11:00].
            if (prev != null && prev.getTime().equals(c.getTime())) {
                // Replace previous duplicate with current
                deduped.set(deduped.size() - 1, c);
            } else {
                deduped.add(c);
            }
            prev = c;
        }
        
        // The list is refilled in place so the same candles object keeps being used.
        candles.clear();
        candles.addAll(deduped);
    }
    
    /**
     * Sync missing candles from server in background thread
     * Uses /api/history/sync endpoint to get ONLY new candles
     * @param newCandleTime Time of the new candle (broker time)
     * @param currentPrice Current price for fallback when server fails
     */
    private void fetchAndAddMissingCandles(LocalDateTime newCandleTime, double currentPrice) {
        // Null check for newCandleTime
        if (newCandleTime == null) {
            // Falls back to the period containing the current broker time.
            newCandleTime = getCandleStartTime(nowBrokerTime());
        }
        
        // Still no candle time
        if (newCandleTime == null) return;
        
        // Prevent parallel fetches for the same gap
        if (isFetchingMissingCandle) {
            // While a sync is in flight no second request is made; the tick only updates the
            // candle for this time or creates a temporary one.
            OhlcData existing = findCandleByTime(newCandleTime);
            if (existing != null) {
                existing.setClose(currentPrice);
                if (currentPrice > existing.getHigh()) existing.setHigh(currentPrice);
                if (currentPrice < existing.getLow()) existing.setLow(currentPrice);
                existing.setVolume(existing.getVolume() + 1);
                currentCandleTime = newCandleTime;
                // We may have added/updated candles - force UI refresh
                Platform.runLater(this::redrawAll);
            } else {
                createTemporaryCandle(newCandleTime, currentPrice);
            }
            return;
        }
        
        // Use last candle time if available, otherwise use currentCandleTime
        // PROTECTION: Use null-safe approach
        LocalDateTime syncStartTime = null;
        // Scanning from the end, the newest candle that has a time marks where the sync starts.
        if (candles != null && !candles.isEmpty()) {
            // Find the most recent candle time
            for (int i = candles.size() - 1; i >= 0; i--) {
                OhlcData c = candles.get(i);
                if (c != null && c.getTime() != null) {
                    syncStartTime = c.getTime();
                    break;
                }
            }
        }
        // With no timed candle in the list, the start of the forming candle is used instead.
        if (syncStartTime == null) {
            syncStartTime = currentCandleTime;
        }
        
        // Nothing to sync from - just keep the live candle
        if (syncStartTime == null) {
            // With no reference time at all, a server request has no starting point, so only the
            // live candle is kept.
            createTemporaryCandle(newCandleTime, currentPrice);
            return;
        }
        
        // Raised before the task starts so ticks that arrive during the request take the branch
        // above.
        isFetchingMissingCandle = true;
        
        // syncStartTime is in BROKER timezone, convert to UTC for server
        ZoneId brokerZone = getBrokerZoneIdResolved();
        long afterTimestamp;
        // Candle times are broker-local, while the server expects UTC epoch seconds; with a broker
        // zone of UTC+2, 12:00 broker time becomes 10:00 UTC before conversion.
        if (!brokerZone.equals(ZoneOffset.UTC)) {
            // Convert: broker time -> UTC epoch seconds
            afterTimestamp = syncStartTime.atZone(brokerZone).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().toEpochSecond(ZoneOffset.UTC);
        } else {
            afterTimestamp = syncStartTime.toEpochSecond(ZoneOffset.UTC);
        }
        
        // Effectively final copies so the Task and the handlers can capture them.
        final long finalAfterTimestamp = afterTimestamp;
        final LocalDateTime finalNewCandleTime = newCandleTime;
        final double finalCurrentPrice = currentPrice;
        
        // Create background task for server sync
        Task<List<OhlcData>> syncTask = new Task<List<OhlcData>>() {
            // Runs on the background thread; network or parse errors are caught and turned into a
            // null result, so they reach the success handler rather than the failure one.
            @Override
            protected List<OhlcData> call() throws Exception {
                // Use the /api/history/sync endpoint
                String url = String.format("%s/api/history/sync?brokerId=%d&symbol=%s&timeframe=%s&after=%d&count=300",
                    serverUrl, brokerId, java.net.URLEncoder.encode(symbol, "UTF-8"), timeframe, finalAfterTimestamp);
                
                System.out.println("📊 SYNC: Fetching missing candles: " + url);
                
                try {
                    String response = httpGet(url);
                    List<OhlcData> serverCandles = parseCandles(response);
                    return serverCandles;
                } catch (Exception e) {
                    System.out.println("⚠️ SYNC: Could not fetch missing candles: " + e.getMessage());
                    return null;
                }
            }
        };
        
        // JavaFX Task handlers run on the application thread, so the merge below changes candles
        // on that thread.
        syncTask.setOnSucceeded(e -> {
            try {
                List<OhlcData> serverCandles = syncTask.getValue();
                
                // An empty or failed sync falls back to reloading all history; the flag is cleared
                // here and again in the finally block.
                if (serverCandles == null || serverCandles.isEmpty()) {
                    System.out.println("⚠️ SYNC: No candles returned, falling back to full reload");
                    loadHistoricalData();
                    isFetchingMissingCandle = false;
                    return;
                }
                
                // Insert candles in correct order, avoid duplicates
                for (OhlcData serverCandle : serverCandles) {
                    // Server entries without a time cannot be placed and are skipped.
                    if (serverCandle == null || serverCandle.getTime() == null) continue;
                    
                    // Skip empty/zero candles
                    if (serverCandle.getVolume() == 0 && 
                        serverCandle.getOpen() == serverCandle.getHigh() &&
                        serverCandle.getHigh() == serverCandle.getLow() &&
                        serverCandle.getLow() == serverCandle.getClose()) {
                        // Flat zero-volume bars, such as open = high = low = close = 1.1 with
                        // volume 0, are treated as empty and never inserted.
                        continue;
                    }
                    
                    // Check if candle already exists
                    OhlcData existing = findCandleByTime(serverCandle.getTime());
                    // A local candle with the same time among the last 50 wins over the server
                    // copy, so live updates to recent candles are not overwritten.
                    if (existing != null) {
                        continue;  // Already exists - skip
                    }
                    
                    // Insert at correct position (by time)
                    insertCandleInOrder(serverCandle);
                }
                
                // Ensure newCandle exists
                OhlcData existingNewCandle = findCandleByTime(finalNewCandleTime);
                // createTemporaryCandle may do nothing when the price is within one step of the
                // last close, so the second lookup can still return null.
                if (existingNewCandle == null) {
                    createTemporaryCandle(finalNewCandleTime, finalCurrentPrice);
                    existingNewCandle = findCandleByTime(finalNewCandleTime);
                }
                // The sync result does not include this tick, so its price is applied to the new
                // candle here.
                if (existingNewCandle != null) {
                    // Update with latest price
                    existingNewCandle.setClose(finalCurrentPrice);
                    if (finalCurrentPrice > existingNewCandle.getHigh()) {
                        existingNewCandle.setHigh(finalCurrentPrice);
                    }
                    if (finalCurrentPrice < existingNewCandle.getLow()) {
                        existingNewCandle.setLow(finalCurrentPrice);
                    }
                    existingNewCandle.setVolume(existingNewCandle.getVolume() + 1);
                }
                
                // Once the merge is done the new period is current again and the view is reset
                // before redrawing.
                currentCandleTime = finalNewCandleTime;
                scrollOffset = 0;
                Platform.runLater(this::redrawAll);
                
            } finally {
                // Cleared even if the merge throws, so later gaps can start a new sync.
                isFetchingMissingCandle = false;
            }
        });
        
        // Reached only when call() itself throws outside its inner try, such as during URL
        // building.
        syncTask.setOnFailed(e -> {
            try {
            System.out.println("⚠️ SYNC: Fetch failed, falling back to full reload. Reason: " + syncTask.getException());
                loadHistoricalData();
            } finally {
                isFetchingMissingCandle = false;
            }
        });
        
        // A separate named thread keeps the HTTP request off the caller's thread.
        Thread t = new Thread(syncTask, "HistorySyncThread");
        t.start();
    }
    
    /**
     * Create a temporary candle with current price data
     * This ensures we don't go with zero/empty candles
     */
    private void createTemporaryCandle(LocalDateTime candleTime, double price) {
        // Null check
        if (candleTime == null) {
            // Without a time the candle cannot be placed in order.
            return;
        }
        
        // IMPORTANT: Do not touch candles if price didn't change since last stored candle.
        if (!candles.isEmpty()) {
            // The check is against the last candle's close whatever candleTime is, so a price
            // within one step of it leaves the list untouched and no candle is made for the new
            // time.
            OhlcData last = candles.get(candles.size() - 1);
            if (Math.abs(price - last.getClose()) < getMinimumPriceChange()) {
                return;
            }
        }
        
        // Update instead of creating if we already have this candle
        OhlcData existing = findCandleByTime(candleTime);
        // An existing candle for this time is extended rather than duplicated.
        if (existing != null) {
            existing.setClose(price);
            if (price > existing.getHigh()) existing.setHigh(price);
            if (price < existing.getLow()) existing.setLow(price);
            existing.setVolume(existing.getVolume() + 1);
            currentCandleTime = candleTime;
            return;
        }
        
        // A flat candle with all four prices equal and volume 1, placed by time rather than
        // appended.
        OhlcData tempCandle = new OhlcData(candleTime, price, price, price, price, 1);
        insertCandleInOrder(tempCandle);
        currentCandleTime = candleTime;
        System.out.println("📊 TEMP: New temporary candle created: " + candleTime + " @ " + price);
    }
    
    /**
     * Insert candle maintaining chronological order
     */
    private void insertCandleInOrder(OhlcData candle) {
        // Candles without a time cannot be ordered and are ignored.
        if (candle == null || candle.getTime() == null) return;
        
        if (candles.isEmpty()) {
            candles.add(candle);
            return;
        }
        
        // Find correct position and REPLACE if same timestamp exists
        LocalDateTime candleTime = candle.getTime();
        
        // Fast path: the most common inserts are append/replace near the end
        int limit = 500;
        // A same-time candle within the last 500 entries is replaced in place; an older duplicate
        // falls through to a plain insert.
        for (int i = candles.size() - 1; i >= 0 && i >= candles.size() - limit; i--) {
            OhlcData existing = candles.get(i);
            if (existing != null && existing.getTime() != null && existing.getTime().equals(candleTime)) {
                candles.set(i, candle);
                return;
            }
        }
        
        // Walks back past candles later than the new one and stops at the first that is not later:
        // for times [9, 10, 12] and a new 11, index 2 is kept after 12, then 10 sets it to 2 and
        // stops, giving [9, 10, 11, 12]. If every candle is later, the index ends at 0.
        int insertIndex = candles.size();
        for (int i = candles.size() - 1; i >= 0; i--) {
            OhlcData c = candles.get(i);
            if (c == null || c.getTime() == null) continue;
            if (c.getTime().isAfter(candleTime)) {
                insertIndex = i;
            } else {
                insertIndex = i + 1;
                break;
            }
        }
        
        candles.add(insertIndex, candle);
    }
    
    /**
     * Calculate candle start time based on timeframe
     * 
     * @param time Broker time
     * @param tf Timeframe, or null for the current timeframe
     * @return Candle start time aligned to timeframe
     */
    private LocalDateTime getCandleStartTime(LocalDateTime time, String tf) {
        // A null timeframe means the chart's current one.
        if (tf == null) {
            tf = timeframe; // Use current timeframe if not specified
        }
        
        // Use the existing snapToTimeframe method for precise alignment
        return snapToTimeframe(time, tf);
    }
    
    /**
     * Toggle current price line visibility
     */
    public void toggleCurrentPriceLine() {
        // The line is shown only when the toggle is on and a positive price is known; the chart is
        // redrawn either way.
        showCurrentPriceLine = !showCurrentPriceLine;
        if (currentPriceLine != null) {
            currentPriceLine.setVisible(showCurrentPriceLine && currentPrice > 0);
        }
        redrawAll();
        System.out.println("📊 Current price line: " + (showCurrentPriceLine ? "ON" : "OFF"));
    }
    
    // ==================== SAVE CHART STATE ====================
    /**
     * Save current chart state to file
     */
    public void saveChartState() {
        // Nothing is written without a chartId, since it is saved as a property and in the file
        // header.
        if (chartId == null || chartId.isEmpty()) {
            System.out.println("⚠️ Cannot save chart state - chartId not set");
            return;
        }
        
        try {
            Properties props = new Properties();
            
            // Basic info
            props.setProperty("chartId", chartId != null ? chartId : "");
            props.setProperty("symbol", symbol != null ? symbol : "");
            props.setProperty("timeframe", timeframe != null ? timeframe : "");
            // Stored by enum constant name.
            props.setProperty("chartType", currentChartType.name());
            
            // Chart behavior
            props.setProperty("chartShiftEnabled", String.valueOf(chartShiftEnabled));
            props.setProperty("chartShiftPercentage", String.valueOf(chartShiftPercentage));
            props.setProperty("autoScrollEnabled", String.valueOf(autoScroll));
            // View position and zoom are saved as they are right now, so a reopened chart returns
            // to the same place.
            props.setProperty("scrollOffset", String.valueOf(scrollOffset));
            props.setProperty("visibleCandles", String.valueOf(visibleCandles));
            props.setProperty("verticalZoom", String.valueOf(verticalZoom));
            props.setProperty("zoomLevel", String.valueOf(currentZoomLevel));
            
            // Crosshair
            props.setProperty("crosshairEnabled", String.valueOf(crosshairEnabled));
            
            // Grid
            props.setProperty("gridVisible", String.valueOf(showGrid));
            
            // Bid/Ask lines
            props.setProperty("showAskLine", String.valueOf(showAskLine));
            
            // Colors (store as hex strings)
            props.setProperty("backgroundColor", toHexString(backgroundColor));
            props.setProperty("textColor", toHexString(textColor));
            props.setProperty("gridColor", toHexString(gridColor));
            props.setProperty("bullColor", toHexString(bullColor));
            props.setProperty("bearColor", toHexString(bearColor));
            props.setProperty("lineColor", toHexString(lineColor));
            props.setProperty("volumeColor", toHexString(volumeColor));
            
            // Indicators (as JSON)
            String indicatorsJson = exportIndicatorsToJson();
            // Empty or "[]" results are left out, so a missing key means no indicators.
            if (indicatorsJson != null && !indicatorsJson.isEmpty() && !indicatorsJson.equals("[]")) {
                props.setProperty("indicatorsJson", indicatorsJson);
            }
            
            // Drawing tools
            String drawingToolsJson = exportDrawingToolsToJson();
            if (drawingToolsJson != null && !drawingToolsJson.isEmpty() && !drawingToolsJson.equals("[]")) {
                props.setProperty("drawingToolsJson", drawingToolsJson);
            }
            
            // BSL Attached Robot
            try {
                // Robot data is looked up by symbol; this inner try lets the rest of the state be
                // saved even if the engine throws.
                BSLEngine engine = BSLEngine.getInstance();
                String robotName = engine.getAttachedRobotName(symbol);
                if (robotName != null && !robotName.isEmpty()) {
                    props.setProperty("attachedRobot", robotName);
                    
                    // Save robot file path as well
                    String robotFilePath = engine.getAttachedRobotFilePath(symbol);
                    if (robotFilePath != null && !robotFilePath.isEmpty()) {
                        props.setProperty("robotFilePath", robotFilePath);
                    }
                    
                    // Save robot parameters (if any were set)
                    String inputsJson = engine.getAttachedRobotInputsJson(symbol);
                    if (inputsJson != null && !inputsJson.isEmpty()) {
                        props.setProperty("robotInputsJson", inputsJson);
                    }
                    
                    // Save auto-trading state
                    props.setProperty("autoTradingEnabled", String.valueOf(engine.isAutoTradingEnabled()));
                }
            } catch (Exception e) {
                // BSL engine might not be available
            }
            
            // File
            String filename = getChartStateFilename();
            // The parent directory is created first because FileOutputStream does not create it.
            java.io.File file = new java.io.File(filename);
            
            // Create directory if not exists
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                // The mkdirs result is not checked; if it fails, opening the stream throws and the
                // outer catch reports it.
                file.getParentFile().mkdirs();
            }
            
            // try-with-resources closes the stream even when store throws.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                // Properties.store writes the given comment plus a timestamp comment line above
                // the key=value entries.
                props.store(out, "Chart State - " + chartId);
            }
            
            // Counts are taken from the live lists, not from the exported JSON, and only logged.
            int drawingToolsCount = drawingTools.size();
            int indicatorsCount = activeIndicators.size();
            System.out.println("💾 Chart state saved: " + file.getAbsolutePath());
            System.out.println("   ChartId: " + chartId + ", Type: " + currentChartType + ", Indicators: " + indicatorsCount + ", DrawingTools: " + drawingToolsCount);
            
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers cannot tell whether the state was
            // saved.
            System.err.println("❌ Error saving chart state: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
