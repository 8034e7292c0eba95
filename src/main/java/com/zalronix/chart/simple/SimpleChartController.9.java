/*
 * Loads historical OHLC candles for the current symbol and timeframe from an HTTP history
 * endpoint, merges them into a process-wide cache and installs them as the chart's candle list.
 * loadHistoricalData draws a cache entry younger than one minute at once, then always starts a
 * background Task that fetches up to 5000 candles. The Task parses the JSON by hand through
 * parseCandles, parseCandlesArray, parseOneCandle and the extract helpers, and the success handler
 * aggregates rows by candle start. Results reach the UI on the JavaFX thread and are dropped when
 * a newer load has begun or the symbol or timeframe changed. The historyLoading and historyReady
 * flags tell live-tick code when the loaded history is in place.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.integration.ServerConfig;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import lombok.SneakyThrows;

/**
 * The candle cache, its timestamps and the force-fresh set are static, so every instance of the
 * controller shares the same entries per symbol-and-timeframe key.
 */
public class SimpleChartController {
    
    @FXML private Label connectionLabel;

    @FXML private Label dataLabel;
    
    // State
    private String symbol = "EURUSD";
    private String timeframe = "H1";
    /**
     * Loads replace the contents of this list with clear() and addAll() rather than assigning a
     * new list, so other holders of the reference keep seeing current data.
     */
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Keyed by symbol and timeframe joined with an underscore, e.g. "EURUSD_H1"; each successful
     * load merges into the entry by candle time, so an entry grows or has candles overwritten but
     * loses none.
     */
    private static final Map<String, List<OhlcData>> candleCache = new ConcurrentHashMap<>();
    // Cache timestamps so we can detect stale cache and force refresh
    private static final Map<String, Long> cacheTimestamps = new ConcurrentHashMap<>();
    // Monotonic token to ignore stale async history loads after symbol/timeframe switches.
    private volatile long historyLoadToken = 0L;
    
    // Vertical auto-scale scroll/zoom
    private int scrollOffset = 0;
    private double verticalZoom = 1.0;   // 1.0 = default
    /**
     * Volatile, like bslNeedsRecalc; a load that succeeds but returns no data sets both to true.
     */
    private volatile boolean indicatorsNeedRecalc = false;

    
    private double defaultMinPrice = 0;  // Default min price for current view
    private double defaultMaxPrice = 0;  // Default max price for current view
    private boolean verticalZoomDefaultsSet = false;  // Flag to track first draw
    
    // Chart Shift (right bar offset)
    private boolean chartShiftEnabled = false;
    
    // Last drawn min/max price, used to detect price range changes
    private double currentMinPrice = 0;
    private double currentMaxPrice = 0;
    
    // ═══════════════════════════════════════════════════════════════════════════════
    // Async Loading State Flags
    // ═══════════════════════════════════════════════════════════════════════════════
    
    /**
     * If true, historical data is ready and live ticks can be drawn.
     * If false, live ticks should be buffered.
     */
    private volatile boolean historyReady = true;
    
    /**
     * If true, async history loading is in progress.
     * Live ticks should be buffered until loading completes.
     */
    private volatile boolean historyLoading = false;
    
    /**
     * Inserted verbatim ahead of "/api/history/last", so it must carry scheme and host; a trailing
     * slash would put a double slash in the request path.
     */
    private String serverUrl = "";  // Server URL prefix for API requests
    
    // Broker ID for multi-broker support (0 when ServerConfig is not configured)
    private Long brokerId = ServerConfig.getInstance().isConfigured() ? ServerConfig.getInstance().getBrokerId() : 0L;
    
    /**
     * Starts true and is cleared only when an API load is applied on the JavaFX thread; the
     * cache-hit path leaves it unchanged.
     */
    private volatile boolean needsReloadOnFirstTick = true;
    /**
     * Holds cache keys in the same "SYMBOL_TF" form; a successful API load for a key removes that
     * key from the set.
     */
    private static final Set<String> forceFreshLoad = Collections.synchronizedSet(new HashSet<>());  // Keys that need a fresh load
    
    // Start time of the candle that incoming live ticks belong to
    private LocalDateTime currentCandleTime = null;
    // Last price of the live candle
    private double lastLiveCandlePrice = 0.0;
    /**
     * Live quote values; when currentBid is positive, the post-load gap check uses the bid/ask mid
     * as its reference price instead of the last close.
     */
    private double currentBid = 0.0;
    private double currentAsk = 0.0;
    /**
     * Set together with indicatorsNeedRecalc when a load returns no candles.
     */
    private volatile boolean bslNeedsRecalc = false;
    
    /**
     * Load historical candles from API
     */
    public void loadHistoricalData() {
        // Symbol and timeframe are captured in locals so the background task and its handlers keep
        // the values this request was made for; the handlers compare them with the fields to drop
        // stale results.
        String requestSymbol = symbol;
        String requestTimeframe = timeframe;
        String cacheKey = requestSymbol + "_" + requestTimeframe;

        historyLoading = true;
        // Each call takes a new token, and any handler whose captured token no longer equals
        // historyLoadToken belongs to a superseded load and returns without touching state. For
        // example, switching from H1 to M15 while the H1 request is in flight raises the token
        // from 3 to 4, so the H1 response is ignored.
        final long token = ++historyLoadToken;

        System.out.println("📊 Loading history: " + requestSymbol + " " + requestTimeframe + " count=5000");

        // Try cache first for instant loading
        Long cacheTimestamp = cacheTimestamps.get(cacheKey);
        List<OhlcData> cached = candleCache.get(cacheKey);

        // A cache hit needs both the candles and their timestamp, and the data is drawn only when
        // under 60000 ms old: an entry stored 45 s ago is shown at once, one stored 75 s ago is
        // not. Either way the API request below still runs and later merges into the entry.
        if (cached != null && cacheTimestamp != null) {
            long cacheAge = System.currentTimeMillis() - cacheTimestamp;
            if (cacheAge < 60000) {
                System.out.println("⚡ Using cached data (" + cached.size() + " candles, age=" + cacheAge + "ms)");
                candles.clear();
                candles.addAll(new ArrayList<>(cached));
                // An empty cached list falls through without marking history ready, so the flags
                // stay in the loading state until the API result arrives.
                if (!candles.isEmpty()) {
                    currentCandleTime = candles.get(candles.size() - 1).getTime();
                    scrollOffset = 0;
                    historyLoading = false;
                    historyReady = true;

                    if (dataLabel != null) {
                        dataLabel.setText(candles.size() + " candles (cached)");
                    }
                    if (connectionLabel != null) {
                        connectionLabel.setText("Connected");
                    }

                    // Recalculation and redraw are queued to the JavaFX thread in the same order
                    // used after an API load: visible range, drawing-tool indices, indicators,
                    // then paint.
                    Platform.runLater(() -> {
                        recalculateVisibleCandles();
                        recalculateDrawingToolsIndices();
                                            recalculateAllIndicators();
                        redrawAll();
                        if (chartShiftEnabled) {
                            updateShiftBadgePosition();
                        }
                    });
                }
                System.out.println("📊 Refreshing cache in background...");
            } else {
                System.out.println("⚠️ Cache expired (age=" + cacheAge + "ms), fetching fresh data...");
            }
        } else {
            System.out.println("📊 No cache found, fetching from API...");
        }
        
        // Only a complete cache miss shows the loading text; with an expired entry the previous
        // labels stay while the request runs.
        if (cached == null) {
            if (connectionLabel != null) {
                connectionLabel.setText("Loading...");
            }
            if (dataLabel != null) {
                dataLabel.setText("Loading " + requestTimeframe + "...");
            }
        }
        
        // Never apply async response unless symbol/timeframe are still current.
        Task<List<OhlcData>> loadTask = new Task<List<OhlcData>>() {
            @Override
            protected List<OhlcData> call() throws Exception {
                // Request 5000 candles for each timeframe
                int count = 5000;
                // Only the symbol is URL-encoded; broker id and timeframe go into the query
                // unchanged. serverUrl is read here, when the task runs, not when
                // loadHistoricalData was called.
                String url = String.format(
                    "%s/api/history/last?brokerId=%d&symbol=%s&timeframe=%s&count=%d",
                    serverUrl,
                    brokerId,
                    URLEncoder.encode(requestSymbol, "UTF-8"),
                    requestTimeframe,
                    count
                );
                
                System.out.println("📊 Fetching: " + url);
                
                // httpGet rethrows I/O errors unchecked, so a timeout or an HTTP error status
                // fails the task and the onFailed handler runs instead of onSucceeded.
                String response = httpGet(url);
                
                System.out.println("📊 API Response length: " + response.length() + " chars");
                
                // parseCandles returns an empty list rather than throwing on malformed JSON, which
                // leads to the no-data branch of the success handler.
                List<OhlcData> parsed = parseCandles(response);
                System.out.println("📊 Parsed " + parsed.size() + " candles from API");
                
                if (!parsed.isEmpty()) {
                    System.out.println("   First: " + parsed.get(0).getTime());
                    System.out.println("   Last:  " + parsed.get(parsed.size() - 1).getTime());
                }
                
                return parsed;
            }
        };
        
        // Task success and failure handlers run on the JavaFX application thread, so the labels
        // and fields below are updated there.
        loadTask.setOnSucceeded(e -> {
            if (token != historyLoadToken) {
                System.out.println("⏭️ Ignored stale history load (token mismatch).");
                return;
            }
            // Both the token and the current symbol and timeframe must match; either mismatch
            // discards the whole response, including the cache merge.
            if (!requestSymbol.equals(symbol) || !requestTimeframe.equals(timeframe)) {
                System.out.println("⏭️ Ignored stale history load (symbol/timeframe changed).");
                return;
            }
            List<OhlcData> apiCandles = loadTask.getValue();
            
            if (apiCandles != null && !apiCandles.isEmpty()) {
                // Merge by candle start time, aggregating duplicate open times in API payload.
                System.out.println("📊 Received " + apiCandles.size() + " candles from API");
                
                // Keyed by normalized start time, so the resulting list is in ascending time order
                // with exactly one candle per start.
                TreeMap<LocalDateTime, OhlcData> uniqueByStartTime = new TreeMap<>();
                int skippedNoTime = 0;
                int skippedNullStart = 0;
                
                for (OhlcData c : apiCandles) {
                    if (c != null && c.getTime() != null) {
                        LocalDateTime originalTime = c.getTime();
                        // Normalize every candle timestamp to its candle start.
                        LocalDateTime startTime = getCandleStartTime(originalTime);
                        
                        if (startTime != null) {
                            OhlcData existing = uniqueByStartTime.get(startTime);
                            if (existing == null) {
                                // The first row for a start supplies the open, and a new OhlcData
                                // is built so the aggregation below never mutates the parsed rows.
                                uniqueByStartTime.put(startTime, new OhlcData(
                                    startTime,
                                    c.getOpen(),
                                    c.getHigh(),
                                    c.getLow(),
                                    c.getClose(),
                                    c.getVolume()
                                ));
                            } else {
                                // Aggregate multiple raw rows that map to same normalized candle start.
                                // Close follows the latest row.
                                existing.setClose(c.getClose());
                                // Later rows with the same start widen the range and add volume;
                                // rows (O 1.10 H 1.12 L 1.09 C 1.11 V 5) then (H 1.13 L 1.10 C
                                // 1.125 V 3) give O 1.10 H 1.13 L 1.09 C 1.125 V 8.
                                if (c.getHigh() > existing.getHigh()) {
                                    existing.setHigh(c.getHigh());
                                }
                                if (c.getLow() < existing.getLow()) {
                                    existing.setLow(c.getLow());
                                }
                                existing.setVolume(existing.getVolume() + c.getVolume());
                            }
                        } else {
                            // Counted for the log only; a row whose start cannot be computed is
                            // dropped.
                            skippedNullStart++;
                        }
                    } else {
                        skippedNoTime++;
                    }
                }
                
                System.out.println("📊 Deduplication stats:");
                System.out.println("   Skipped (null time): " + skippedNoTime);
                System.out.println("   Skipped (null start): " + skippedNullStart);
                System.out.println("   Final unique candles: " + uniqueByStartTime.size());
                
                ArrayList<OhlcData> uniqueCandles = new ArrayList<>(uniqueByStartTime.values());
                // Drops bars with zero volume whose four prices are all equal, the same rule
                // parseOneCandle applies to each raw row.
                uniqueCandles.removeIf(c -> c.getVolume() == 0
                        && c.getOpen() == c.getHigh()
                        && c.getHigh() == c.getLow()
                        && c.getLow() == c.getClose());

                // ═══════════════════════════════════════════════════════════
                // MERGE API data with existing cached data by time:
                // existing cache candles are preserved, API candles with
                // the same time overwrite cached ones.
                // ═══════════════════════════════════════════════════════════
                
                TreeMap<LocalDateTime, OhlcData> mergedByTime = new TreeMap<>();
                
                // Step 1: Load existing cache
                List<OhlcData> existingCache = candleCache.get(cacheKey);
                // Cached candles enter first, keyed by their stored time; cached entries that are
                // null or lack a time are left out of the merge.
                if (existingCache != null) {
                    for (OhlcData c : existingCache) {
                        if (c != null && c.getTime() != null) {
                            mergedByTime.put(c.getTime(), c);
                        }
                    }
                }
                int cacheBeforeMerge = mergedByTime.size();
                
                // Step 2: Overlay API data on top
                for (OhlcData c : uniqueCandles) {
                    // API candles replace cached ones with the same time and add new ones, so the
                    // result can exceed the 5000 requested: a 4990-candle cache and 5000 API
                    // candles sharing 4980 times merge to 5010.
                    mergedByTime.put(c.getTime(), c);
                }
                
                List<OhlcData> mergedCandles = new ArrayList<>(mergedByTime.values());
                
                System.out.println("📊 V47 MERGE: existing=" + cacheBeforeMerge + 
                    " + API=" + uniqueCandles.size() + 
                    " → merged=" + mergedCandles.size());
                
                // Cache the merged set
                candleCache.put(cacheKey, new ArrayList<>(mergedCandles));
                // The 60000 ms freshness window checked at the top of loadHistoricalData counts
                // from this moment.
                cacheTimestamps.put(cacheKey, System.currentTimeMillis());
                System.out.println("💾 Cached " + mergedCandles.size() + " merged candles for " + cacheKey);
                
                // Remove force fresh load flag
                forceFreshLoad.remove(cacheKey);
                
                final List<OhlcData> finalCandles = mergedCandles;
                
                // Save to disk cache in the background
                final String diskCacheKey = cacheKey;
                final List<OhlcData> diskCandles = finalCandles;
                // The disk write runs on its own thread named after the key so the JavaFX thread
                // does not wait for it; it receives the same merged list that is handed to the
                // chart.
                new Thread(() -> saveCandlesToDiskV50(diskCacheKey, diskCandles), "DiskCache-" + cacheKey).start();
                
                System.out.println("✅ Loaded " + finalCandles.size() + " candles (merged) for " + requestTimeframe);
                
                OhlcData firstC = finalCandles.get(0);
                OhlcData lastC = finalCandles.get(finalCandles.size() - 1);
                
                System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                System.out.println("📊 LOADED DATA DEBUG:");
                System.out.println("   Symbol: " + requestSymbol + " Timeframe: " + requestTimeframe);
                System.out.println("   Total candles: " + finalCandles.size());
                System.out.println("   First candle: " + firstC.getTime() + " O:" + firstC.getOpen() + " C:" + firstC.getClose());
                System.out.println("   Last candle:  " + lastC.getTime() + " O:" + lastC.getOpen() + " C:" + lastC.getClose());
                System.out.println("   Current system time: " + LocalDateTime.now() + " (local) | Broker time: " + nowBrokerTime() + " (" + getBrokerZoneIdResolved() + ")");
                System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

                
                // Pre-compute post-load sync state before Platform.runLater();
                // the gap fill itself runs inside runLater() after candles are set.
                final LocalDateTime postLoadLastTime = lastC.getTime();
                // Computed from the broker clock before queuing: a sync is needed only when the
                // candle that should be current starts after the last loaded candle, e.g. last
                // 10:00 and current start 13:00.
                final LocalDateTime postLoadCandleStart = getCandleStartTime(nowBrokerTime(), timeframe);
                final boolean postLoadNeedsSync = postLoadLastTime != null && postLoadCandleStart.isAfter(postLoadLastTime);
                // currentBid/currentAsk are read inside Platform.runLater(), not here.
                
                Platform.runLater(() -> {
                    // The checks are repeated because another load can be started on the JavaFX
                    // thread between the success handler and this queued runnable.
                    if (token != historyLoadToken) {
                        return;
                    }
                    if (!requestSymbol.equals(symbol) || !requestTimeframe.equals(timeframe)) {
                        return;
                    }

                    // clear() + addAll() keeps the same list reference.
                    candles.clear();
                    candles.addAll(finalCandles);
                    currentCandleTime = lastC.getTime();
                    needsReloadOnFirstTick = false;  // Already loaded and merged, safe to draw ticks
                    scrollOffset = 0;  // Reset vertical scroll
                    currentMinPrice = 0;  // Reset min/max price for fresh data
                    currentMaxPrice = 0;
                    defaultMinPrice = 0;
                    defaultMaxPrice = 0;
                    verticalZoomDefaultsSet = false;  // Reset so defaults get captured on next paint
                    verticalZoom = 1.0;  // Reset zoom
                    historyLoading = false;
                    historyReady = true;  // Enable tick processing after history loads
                    
                    if (dataLabel != null) {
                        dataLabel.setText(candles.size() + " candles");
                    }
                    if (connectionLabel != null) {
                        connectionLabel.setText("Connected");
                    }
                    
                    // Always force redraw after loading new timeframe data
                    System.out.println("📊 Force redraw after loading " + requestTimeframe);
                    
                    // The recalculations run before redrawAll so the paint uses state derived from
                    // the new candle list.
                    recalculateVisibleCandles();
                    recalculateDrawingToolsIndices();
                    recalculateAllIndicators();
                    redrawAll();
                    
                    // Update shift badge position after timeframe change
                    if (chartShiftEnabled) {
                        updateShiftBadgePosition();
                    }
                    
                    // ═════════════════════════════════════════════════════════════════════════
                    // POST-LOAD SYNC: detect & fill candle gap
                    // Pre-computed values are used (candles were set above, so gap check works)
                    // ═════════════════════════════════════════════════════════════════════════
                    if (postLoadNeedsSync) {
                        // Prefer the live mid price; fall back to the last candle's close.
                        double refPrice = (currentBid > 0) ? (currentBid + currentAsk) / 2.0 : lastC.getClose();
                        // If the price has not changed materially, the market is likely closed: log and skip.
                        if (Math.abs(refPrice - lastC.getClose()) < getMinimumPriceChange()) {
                            System.out.println("📊 Post-load sync: Skipped — price unchanged (" + refPrice + " vs " + lastC.getClose() + "). Market likely closed.");
                        } else {
                            // Fill candle-gap only if price changed materially
                            long gapM = Duration.between(postLoadLastTime, postLoadCandleStart).toMinutes();
                            // gapM runs from the last loaded candle to the current candle start;
                            // with a 60-minute interval, a last candle at 10:00 and a start at
                            // 13:00 give 180 > 60 and trigger the fetch, while a start at 11:00
                            // gives 60, which is not greater, so nothing is fetched.
                            int candleIntervalM = getTimeframeMinutes(timeframe);
                            if (gapM > candleIntervalM) {
                                System.out.println("📊 Post-load sync: " + gapM + " min gap. Fetching newer candles...");
                                // Called after candles was replaced above, so the fetch works
                                // against the newly loaded list, given the current candle start
                                // and the reference price.
                                fetchAndAddMissingCandles(postLoadCandleStart, refPrice);
                            }
                        }
                    }
                    
                    // Send the historical price to MarketWatch
                    try {
                        // The last candle's close, high and low are sent to the market watch panel
                        // as a quote built from history.
                        if (!candles.isEmpty()) {
                            OhlcData lastCandle = candles.get(candles.size() - 1);
                            // Close price from historical data
                            double realPrice = lastCandle.getClose();
                            double realHigh = lastCandle.getHigh();
                            double realLow = lastCandle.getLow();
                            
                            if (realPrice > 0) {
                                // Ask is estimated from the price level
                                double realBid = realPrice;
                                double realAsk;
                                // The ask is the close plus a fixed step chosen by price level:
                                // 150.25 gives 150.35, 25.5 gives 25.51 and 1.0850 gives 1.0851; a
                                // close of exactly 100 takes the 0.01 step.
                                if (realPrice > 100) {
                                    realAsk = realPrice + 0.1;
                                } else if (realPrice > 10) {
                                    realAsk = realPrice + 0.01;
                                } else {
                                    realAsk = realPrice + 0.0001;
                                }
                                
                                Class<?> mwClass = Class.forName("com.zalronix.controller.MarketWatchAreaController");
                                // The controller is looked up by name at run time and getInstance
                                // is static, hence invoke(null); a missing class or method, or an
                                // exception from the call, is caught below and only logged, so the
                                // chart load carries on. High and low are boxed to match the
                                // Double parameters.
                                Object mwInstance = mwClass.getMethod("getInstance").invoke(null);
                                if (mwInstance != null) {
                                    // Passes High/Low along with bid/ask
                                    mwClass.getMethod("updatePriceFromHistoricalData", 
                                        String.class, double.class, double.class, Double.class, Double.class)
                                        .invoke(mwInstance, requestSymbol, realBid, realAsk, realHigh, realLow);
                                    System.out.println("✅ V35: Sent historical price to MarketWatch: " + requestSymbol + " bid=" + realBid + " ask=" + realAsk);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        System.err.println("⚠️ V35: Could not update MarketWatch: " + ex.getMessage());
                    }
                });
            } else {
                // Reached when the request succeeded but yielded no candles: the chart keeps its
                // previous candle list, the live-candle state is cleared and both flags are
                // released so ticks are no longer buffered.
                System.out.println("⚠️ No data returned for " + requestSymbol + " " + requestTimeframe);
                if (dataLabel != null) {
                    dataLabel.setText("No data for " + requestTimeframe);
                }
                if (connectionLabel != null) {
                    connectionLabel.setText("Connected");
                }
                currentCandleTime = null;
                lastLiveCandlePrice = 0;
                historyLoading = false;
                historyReady = true;  // Even if no data, enable drawing live ticks
                indicatorsNeedRecalc = true;  // Recalculate indicators (clear stale cache)
                bslNeedsRecalc = true;  // Recalculate BSL (clear stale cached data)
                Platform.runLater(this::redrawAll);  // Clear indicators/BSL immediately
            }
        });
        
        // Failures from httpGet end here; stale failures are ignored like stale successes, and the
        // flags are released so live-tick handling does not stay in buffering mode.
        loadTask.setOnFailed(e -> {
            if (token != historyLoadToken) {
                return;
            }
            if (!requestSymbol.equals(symbol) || !requestTimeframe.equals(timeframe)) {
                return;
            }
            Throwable ex = loadTask.getException();
            System.err.println("❌ Failed to load history for " + requestSymbol + " " + requestTimeframe);
            if (ex != null) {
                System.err.println("   Error: " + ex.getMessage());
                ex.printStackTrace();
            } else {
                System.err.println("   Error: unknown (no exception)");
            }
            if (connectionLabel != null) {
                connectionLabel.setText("Error");
            }
            if (dataLabel != null) {
                dataLabel.setText("Load failed");
            }
            historyLoading = false;
            historyReady = true;
        });
        
        // Each load runs on a new thread named after symbol and timeframe; overlapping loads are
        // allowed and resolved by the token check in the handlers.
        Thread t = new Thread(loadTask, "HistoryLoadThread-" + requestSymbol + "-" + requestTimeframe);
        t.start();
    }

    /**
     * Ensure all candles are snapped/deduplicated for current timeframe context.
     */
    private void normalizeCandlesForCurrentContext() {
        // Candles that are null or have no time are removed first, since snapping needs a time; an
        // empty list is left as it is.
        if (candles == null || candles.isEmpty()) return;

        candles.removeIf(c -> c == null || c.getTime() == null);
        if (candles.isEmpty()) return;

        // Deduplicate by snapped candle start time
        TreeMap<LocalDateTime, OhlcData> unique = new TreeMap<>();
        // A null timeframe becomes an empty string and others are upper-cased, so a lower-case
        // value reaches snapToTimeframe in upper case.
        String tf = (timeframe == null) ? "" : timeframe.toUpperCase();

        for (OhlcData c : candles) {
            LocalDateTime t = c.getTime();
            LocalDateTime snapped;
            try {
                snapped = snapToTimeframe(t, tf);
            } catch (Exception e) {
                // If snapping throws, the candle keeps its raw time rather than being dropped.
                snapped = t;
            }
            c.setTime(snapped);
            // Times are changed in place on the candle objects, and unlike the API merge there is
            // no aggregation: when two candles snap to the same start, the one later in the list
            // replaces the earlier.
            unique.put(snapped, c);
        }

        // The TreeMap yields candles in ascending time order, so the list ends up sorted with
        // unique times.
        candles.clear();
        candles.addAll(unique.values());
    }
    
    /**
     * Simple HTTP GET
     */
    @SneakyThrows
    private String httpGet(String url) {
        // A connect over 10 s or a read stall over 30 s throws, and @SneakyThrows passes the
        // checked exception on unchecked to the caller.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);  // 10s connect
        conn.setReadTimeout(30000);     // 30s read (large data from server)
        
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks and they are not re-added; JSON allows no raw line breaks
            // inside strings, so only insignificant whitespace is lost.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }
    
    /**
     * Parse candles from JSON response: a "candles" or "data" array, or a bare array.
     */
    private List<OhlcData> parseCandles(String json) {
        List<OhlcData> result = new ArrayList<>();
        
        try {
            System.out.println("📊 API Response (first 500 chars):");
            System.out.println(json.substring(0, Math.min(500, json.length())));
            
            // The "candles" key takes precedence over "data"; the search is plain text, so the
            // first occurrence anywhere in the body counts, even inside a nested object or a
            // string.
            int candlesIdx = json.indexOf("\"candles\"");
            if (candlesIdx == -1) {
                candlesIdx = json.indexOf("\"data\"");
            }
            
            if (candlesIdx == -1) {
                // With neither key, a body that is itself an array, like [{...},{...}], is parsed
                // directly; any other shape yields an empty list.
                if (json.trim().startsWith("[")) {
                    return parseCandlesArray(json);
                }
                System.err.println("⚠️ No 'candles' or 'data' field found in response!");
                return result;
            }
            
            // The array is the first [ after the key, and findMatchingBracket finds its closing
            // bracket by depth so nested arrays stay inside the slice.
            int startIdx = json.indexOf("[", candlesIdx);
            int endIdx = findMatchingBracket(json, startIdx);
            
            if (startIdx == -1 || endIdx == -1) {
                System.err.println("⚠️ Could not find candles array in response!");
                return result;
            }
            
            // The brackets are stripped and re-added so parseCandlesArray always receives a single
            // bracketed array.
            String arrayStr = json.substring(startIdx + 1, endIdx);
            return parseCandlesArray("[" + arrayStr + "]");
            
        } catch (Exception e) {
            System.err.println("❌ JSON parse error in parseCandles: " + e.getMessage());
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Returns the index of the ] closing the [ at startIdx, or -1 when startIdx is -1 or the
     * brackets never balance; for "[[1],[2]]" from index 0 the depth runs 1, 2, 1, 2, 1, 0 and the
     * result is 8.
     */
    private int findMatchingBracket(String json, int startIdx) {
        if (startIdx == -1) return -1;
        int depth = 0;
        for (int i = startIdx; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '[') depth++;
            else if (c == ']') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }
    
    /**
     * Splits the array body on "}," plus optional whitespace and "{", then strips any braces left
     * in each piece: [{"a":1}, {"a":2}] yields "a":1 and "a":2. Pieces that fail to parse are
     * skipped rather than failing the whole array.
     */
    private List<OhlcData> parseCandlesArray(String arrayJson) {
        List<OhlcData> result = new ArrayList<>();
        String content = arrayJson.trim();
        if (content.startsWith("[")) content = content.substring(1);
        if (content.endsWith("]")) content = content.substring(0, content.length() - 1);
        content = content.trim();
        if (content.isEmpty()) return result;
        
        String[] candleJsons = content.split("\\},\\s*\\{");
        System.out.println("📊 Found " + candleJsons.length + " candle strings to parse");
        
        for (String candleJson : candleJsons) {
            candleJson = candleJson.replace("{", "").replace("}", "").trim();
            if (candleJson.isEmpty()) continue;
            
            OhlcData candle = parseOneCandle(candleJson);
            if (candle != null) {
                result.add(candle);
            }
        }
        
        System.out.println("📊 Parsed " + result.size() + " candles from JSON");
        return result;
    }
    
    /**
     * Parse single candle JSON
     * Supports volume fields: tickVolume, tick_volume, volume, realVolume, real_volume
     */
    private OhlcData parseOneCandle(String json) {
        // Returns null for a row that should not become a candle: a missing or unparseable time, a
        // flat bar with no volume, or any exception. Missing price fields read as 0 through
        // extractDouble.
        try {
            double open = extractDouble(json, "open");
            double high = extractDouble(json, "high");
            double low = extractDouble(json, "low");
            double close = extractDouble(json, "close");
            
            // First non-zero volume field wins
            long volume = 0;
            double tickVol = extractDouble(json, "tickVolume");          // camelCase
            double tickVolSnake = extractDouble(json, "tick_volume");    // snake_case variant
            double volFallback = extractDouble(json, "volume");          // plain volume
            double realVol = extractDouble(json, "realVolume");          // real volume
            double realVolSnake = extractDouble(json, "real_volume");    // snake_case variant
            
            // Volume fields are tried in a fixed order and the first non-zero one wins, truncated
            // to a whole number: tickVolume 0 and volume 12.7 give 12.
            if (tickVol != 0) {
                volume = (long) tickVol;
            } else if (tickVolSnake != 0) {
                volume = (long) tickVolSnake;
            } else if (volFallback != 0) {
                volume = (long) volFallback;
            } else if (realVol != 0) {
                volume = (long) realVol;
            } else if (realVolSnake != 0) {
                volume = (long) realVolSnake;
            }
            
            // Accept zero-volume candles only if OHLC is a real bar (not empty/bad data)
            if (volume == 0 && open == high && high == low && low == close) {
                return null;
            }
            
            // The time key is tried as "time", then "candleTime", then "candle_time"; an empty
            // string counts as missing.
            String timeStr = extractString(json, "time");
            if (timeStr == null || timeStr.isEmpty()) {
                timeStr = extractString(json, "candleTime");
            }
            if (timeStr == null || timeStr.isEmpty()) {
                timeStr = extractString(json, "candle_time");
            }
            
            LocalDateTime time = parseCandleTimeSafe(timeStr);
            if (time == null) return null;
            // The time is snapped with the controller's timeframe as read at parse time, and
            // loadHistoricalData later normalizes it again with getCandleStartTime.
            LocalDateTime snapped = snapToTimeframe(time, timeframe);
            
            return new OhlcData(snapped, open, high, low, close, volume);
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Reads the number after the field's colon, skipping spaces and an opening quote so both
     * "open":1.1 and "open":"1.1" give 1.1; only digits, dots and minus signs are collected, and
     * an absent field or unparseable text gives 0. The quotes around the key keep "volume" from
     * matching inside "real_volume".
     */
    private double extractDouble(String json, String field) {
        try {
            int idx = json.indexOf("\"" + field + "\"");
            if (idx == -1) return 0;
            
            int colonIdx = json.indexOf(":", idx);
            if (colonIdx == -1) return 0;
            
            int start = colonIdx + 1;
            while (start < json.length() && (json.charAt(start) == ' ' || json.charAt(start) == '"')) {
                start++;
            }
            
            int end = start;
            while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '.' || json.charAt(end) == '-')) {
                end++;
            }
            
            return Double.parseDouble(json.substring(start, end));
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Returns the text between the first two double quotes after the field's colon, or null when
     * the key, the colon or either quote is missing, or on any exception.
     */
    private String extractString(String json, String field) {
        try {
            int idx = json.indexOf("\"" + field + "\"");
            if (idx == -1) return null;
            
            int colonIdx = json.indexOf(":", idx);
            if (colonIdx == -1) return null;
            
            int start = json.indexOf("\"", colonIdx);
            if (start == -1) return null;
            
            int end = json.indexOf("\"", start + 1);
            if (end == -1) return null;
            
            return json.substring(start + 1, end);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The value is read when a load task builds its request URL, so it must be set before a load's
     * background thread formats the URL.
     */
    public void setServerUrl(String url) { this.serverUrl = url; }
}
