/*
 * Turns quote ticks into candle series for charting. Once attachMarketWatch has subscribed this
 * object to the market watch controller, each onPriceUpdate takes the mid price and feeds it to a
 * forming LiveBar for each of seven fixed timeframes. When a bar's period has passed, it is closed
 * into a capped history list, and listeners are then notified on the JavaFX thread. getCandles
 * pads any history shorter than MIN_SEED_CANDLES with random-walk candles placed before the real
 * ones, once per symbol and timeframe, and returns the newest stored candles plus a snapshot of
 * the forming bar. All of this state lives in concurrent maps shared by the tick thread and
 * readers.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.controller.MarketWatchAreaController;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

/**
 * ChartDataManager2 - chart data manager
 * Architecture:
 * - Real-time tick aggregation
 * - Permanent seed storage
 */
public class ChartDataManager2 implements MarketWatchAreaController.PriceUpdateListener {
    /**
     * Volatile, so the double-checked lock below guarantees other threads see a fully built
     * object.
     */
    private static volatile ChartDataManager2 instance;
    /**
     * Monitor taken only while the singleton is first being built.
     */
    private static final Object lock = new Object();
    
    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both saw null from each building an instance.
     */
    public static ChartDataManager2 getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ChartDataManager2();
                }
            }
        }
        return instance;
    }
    
    // ========== DEPENDENCIES ==========
    private MarketWatchAreaController marketWatchController;
    private final SeedHolder seedHolder;
    
    // ========== STATE ==========
    private boolean initialized = false;
    
    // Candle storage
    // symbol → timeframe → list of candles
    private final Map<String, Map<String, List<OhlcData>>> candleHistory = new ConcurrentHashMap<>();
    
    // Live bars - currently forming candles
    // symbol → timeframe → live bar
    private final Map<String, Map<String, LiveBar>> liveBars = new ConcurrentHashMap<>();
    
    // Latest market quotes
    private final Map<String, LiveQuote> latestQuotes = new ConcurrentHashMap<>();
    
    // Listeners for UI updates
    private final List<ChartDataListener> listeners = new CopyOnWriteArrayList<>();
    
    // Track if seeds were generated
    private final Map<String, Boolean> seededKeys = new ConcurrentHashMap<>();
    
    // ========== CONFIG ==========
    private String defaultSymbol = "EURUSD";
    private String defaultTimeframe = "M15";
    /**
     * Each symbol/timeframe history is topped up to at least this many candles the first time
     * getCandles sees that key.
     */
    private static final int MIN_SEED_CANDLES = 100;
    
    private ChartDataManager2() {
        seedHolder = new SeedHolder();
        System.out.println("✅ ChartDataManager created (MarketWatch Mode)");
    }
    
    /**
     * Only sets the flag; a second call logs and returns. No price subscription happens here.
     */
    public void initialize() {
        if (initialized) {
            System.out.println("⚠️ ChartDataManager already initialized");
            return;
        }
        
        System.out.println("🚀 Initializing ChartDataManager (waiting for MarketWatch)...");
        
        // DON'T subscribe yet - we'll do it when MarketWatch is set
        initialized = true;
        System.out.println("✅ ChartDataManager initialized (MarketWatch will be set later)");
    }
    
    /**
     * Attach MarketWatch controller later
     */
    public void attachMarketWatch(com.zalronix.controller.MarketWatchAreaController marketWatchController) {
        // Returns early only when both the flag is set and a controller is already held, so a call
        // after initialize() alone still subscribes, and a call that passed null leaves room for a
        // later call to attach a real controller.
        if (initialized && this.marketWatchController != null) {
            System.out.println("⚠️ ChartDataManager already initialized with MarketWatch");
            return;
        }
        
        System.out.println("🚀 Initializing ChartDataManager with MarketWatch...");
        this.marketWatchController = marketWatchController;
        
        if (marketWatchController != null) {
            marketWatchController.addPriceUpdateListener(this);
            System.out.println("✅ Subscribed to MarketWatch price updates");
        } else {
            System.err.println("❌ MarketWatch controller is null!");
        }
        
        // The flag is set even when the controller was null.
        initialized = true;
        System.out.println("✅ ChartDataManager initialized successfully");
    }
    
    /**
     * Set default values after initialization
     */
    public void setDefaultSymbol(String symbol) {
        // Null or empty input is ignored and the previous default stays.
        if (symbol != null && !symbol.isEmpty()) {
            this.defaultSymbol = symbol;
            System.out.println("✅ Default symbol set to: " + symbol);
        }
    }
    
    public void setDefaultTimeframe(String timeframe) {
        if (timeframe != null && !timeframe.isEmpty()) {
            this.defaultTimeframe = timeframe;
            System.out.println("✅ Default timeframe set to: " + timeframe);
        }
    }
    
    /**
     * Clear all data - removes fake candles and resets
     */
    public void clearAllData() {
        // Clearing seededKeys as well means the next getCandles for any key will generate seeds
        // again.
        candleHistory.clear();
        liveBars.clear();
        latestQuotes.clear();
        seededKeys.clear();
        System.out.println("✅✅✅ All cached data cleared (fake candles removed)");
    }
    
    // ========== PRICE UPDATES ==========
    
    @Override
    public void onPriceUpdate(String symbol, double bid, double ask, long timestamp) {
        // Ticks with no symbol are dropped before any state changes.
        if (symbol == null || symbol.isEmpty()) return;
        
        // Bars are built from the mid price only; for example bid 1.1000 and ask 1.1002 give
        // 1.1001, and bid/ask survive only in the stored quote.
        double mid = (bid + ask) / 2.0;
        
        // Store latest quote
        latestQuotes.put(symbol, new LiveQuote(symbol, bid, ask, mid, timestamp));
        
        // Update all timeframes for this symbol
        String[] timeframes = {"M1", "M5", "M15", "M30", "H1", "H4", "D1"};
        // One tick advances the bar of every listed timeframe; notifyListeners walks the same
        // seven names.
        for (String timeframe : timeframes) {
            updateBar(symbol, timeframe, mid, timestamp);
        }
        
        // Notify listeners
        notifyListeners(symbol);
    }
    
    // ========== BAR UPDATES ==========
    
    private void updateBar(String symbol, String timeframe, double price, long time) {
        // The per-symbol bar map is created on the first tick for that symbol.
        Map<String, LiveBar> symbolBars = liveBars.computeIfAbsent(symbol, k -> new ConcurrentHashMap<>());
        LiveBar bar = symbolBars.get(timeframe);
        
        // A new bar starts when none exists or its period has elapsed since its first tick.
        if (bar == null || isBarExpired(bar, timeframe, time)) {
            // Close current bar and start fresh
            if (bar != null) {
                // The closing bar is snapshotted before replacement; the tick that triggers the
                // rollover is not in it and instead opens the new bar.
                OhlcData closed = bar.rollover(time);
                appendCandle(symbol, timeframe, closed);
            }
            // Bar start times follow the first tick's time and are not aligned to period
            // boundaries.
            symbolBars.put(timeframe, new LiveBar(symbol, timeframe, price, time));
        } else {
            bar.update(price, time);
        }
    }
    
    private boolean isBarExpired(LiveBar bar, String timeframe, long currentTime) {
        long timeframeMs = timeframeMillis(timeframe);
        // The comparison is >=, so an M1 bar started at 0 ms expires on a tick at exactly 60000
        // ms.
        return (currentTime - bar.getStartTime()) >= timeframeMs;
    }
    
    /**
     * Unknown names fall back to 15 minutes, matching getTimeframeMinutes.
     */
    private long timeframeMillis(String timeframe) {
        switch (timeframe) {
            case "M1": return 60_000L;
            case "M5": return 5 * 60_000L;
            case "M15": return 15 * 60_000L;
            case "M30": return 30 * 60_000L;
            case "H1": return 60 * 60_000L;
            case "H4": return 4 * 60 * 60_000L;
            case "D1": return 24 * 60 * 60_000L;
            default: return 15 * 60_000L;
        }
    }
    
    /**
     * History lists are created on first use.
     */
    private void appendCandle(String symbol, String timeframe, OhlcData candle) {
        List<OhlcData> candles = candleHistory
            .computeIfAbsent(symbol, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(timeframe, k -> new CopyOnWriteArrayList<>());
        
        // Locks the list itself, the same monitor getCandles uses for seeding and reading, so the
        // add and trim appear as one step to them.
        synchronized (candles) {
            candles.add(candle);
            // Keep last 5000 candles
            if (candles.size() > 5000) {
                // One candle is added per call, so removing one from the front keeps the size at
                // 5000 at most, dropping the oldest.
                candles.remove(0);
            }
        }
    }
    
    // ========== PUBLIC API ==========
    
    public List<OhlcData> getCandles(String symbol, String timeframe, int count) {
        // Check if we need to generate permanent seed
        String key = symbol + "_" + timeframe;
        // The key joins symbol and timeframe, e.g. "EURUSD_M15".
        boolean hasSeeds = seededKeys.getOrDefault(key, false);
        
        if (!hasSeeds) {
            Map<String, List<OhlcData>> symbolData = candleHistory.get(symbol);
            List<OhlcData> existing = null;
            
            if (symbolData != null) {
                existing = symbolData.get(timeframe);
            }
            
            // With 30 stored candles, 70 seeds are generated; with 100 or more, none are
            // generated, but the key is also not marked.
            int existingCount = (existing != null) ? existing.size() : 0;
            
            // Generate and STORE seed candles permanently if we have fewer than MIN_SEED_CANDLES
            if (existingCount < MIN_SEED_CANDLES) {
                // The current list is passed so the seeds can be anchored to its first candle's
                // open and time.
                List<OhlcData> seedList = generateSeedCandles(symbol, timeframe, 
                    MIN_SEED_CANDLES - existingCount, 
                    existing != null ? existing : new ArrayList<>());
                
                // Store seeds permanently at the beginning
                if (symbolData == null) {
                    symbolData = candleHistory.computeIfAbsent(symbol, k -> new ConcurrentHashMap<>());
                }
                if (existing == null) {
                    existing = symbolData.computeIfAbsent(timeframe, k -> new CopyOnWriteArrayList<>());
                }
                synchronized (existing) {
                    // Seeds go at index 0, ahead of real bars, and are timed to end before the
                    // first of them.
                    existing.addAll(0, seedList);
                }
                
                // Once marked, the key is never seeded again until clearAllData, even if history
                // later shrinks.
                seededKeys.put(key, true);
                System.out.println("📊 Stored " + seedList.size() + " seed candles PERMANENTLY for " + symbol + " " + timeframe);
            }
        }
        
        // Read from permanent storage
        List<OhlcData> result = new ArrayList<>();
        Map<String, List<OhlcData>> symbolData = candleHistory.get(symbol);
        if (symbolData != null) {
            List<OhlcData> candles = symbolData.get(timeframe);
            if (candles != null) {
                synchronized (candles) {
                    // Takes the newest count candles; with 120 stored and count 500 this is all
                    // 120, and with 5000 stored it starts at index 4500.
                    int start = Math.max(0, candles.size() - count);
                    result.addAll(candles.subList(start, candles.size()));
                }
            }
        }
        
        // Add current live bar if exists
        Map<String, LiveBar> symbolBars = liveBars.get(symbol);
        if (symbolBars != null) {
            LiveBar liveBar = symbolBars.get(timeframe);
            if (liveBar != null) {
                // The forming bar is appended after history, so the result can hold count + 1
                // items.
                result.add(liveBar.snapshot());
            }
        }
        
        return result;
    }
    
    /**
     * Generate PERMANENT seed candles (these become part of history)
     */
    private List<OhlcData> generateSeedCandles(String symbol, String timeframe, int count, List<OhlcData> existing) {
        // Builds count candles as a random walk in ascending time order, each opening near the
        // previous close.
        List<OhlcData> seeds = new ArrayList<>();
        
        // Get base price from existing or use default
        double basePrice = basePriceFor(symbol);
        // With stored bars the seeds start at the first bar's open and end one period before it.
        LocalDateTime end = LocalDateTime.now();
        // When history exists, the walk starts at its first candle's open, and the seed times are
        // counted back from that candle's time instead of the current time.
        if (!existing.isEmpty()) {
            basePrice = existing.get(0).getOpen();
            end = existing.get(0).getTime();
        }
        
        long now = System.currentTimeMillis();
        long timeframeMs = timeframeMillis(timeframe);
        
        // Generate random-walk OHLC candles
        Random random = new Random();
        for (int i = count; i > 0; i--) {
            // Example with base 1.16: volatility is 0.000348, the open lies within ±0.000174 of
            // base, and high and low each sit up to 0.000174 from the open.
            double volatility = basePrice * 0.0003; // 0.03% per candle
            double open = basePrice + (random.nextDouble() - 0.5) * volatility;
            double high = open + random.nextDouble() * volatility * 0.5;
            double low = open - random.nextDouble() * volatility * 0.5;
            // The close is drawn between low and high, so every seed keeps low <= open, close <=
            // high.
            double close = low + random.nextDouble() * (high - low);
            
            // i counts down, so for M15 with count 3 the times are end−45, end−30 and end−15
            // minutes. Volume is a random 100 to 599.
            seeds.add(new OhlcData(
                end.minusMinutes(i * getTimeframeMinutes(timeframe)),
                open, high, low, close, 100 + random.nextInt(500)
            ));
            
            // The next candle's open is drawn around this close, so the series has no large gaps.
            basePrice = close; // Next candle starts at this price
        }
        
        return seeds;
    }
    
    /**
     * The latest mid price is preferred; otherwise a fixed per-symbol value is used, with 1.0 for
     * unlisted symbols.
     */
    private double basePriceFor(String symbol) {
        // Use latest quote if available
        LiveQuote quote = latestQuotes.get(symbol);
        if (quote != null) {
            return quote.mid;
        }
        
        // Otherwise use defaults
        switch (symbol) {
            case "EURUSD": return 1.16;
            case "GBPUSD": return 1.38;
            case "USDJPY": return 110.0;
            case "XAUUSD": return 1800.0;
            case "BTCUSDE": return 50000.0;
            case "ETHUSDE": return 3000.0;
            default: return 1.0;
        }
    }
    
    /**
     * These minutes mirror timeframeMillis, including the 15-minute fallback.
     */
    private int getTimeframeMinutes(String timeframe) {
        switch (timeframe) {
            case "M1": return 1;
            case "M5": return 5;
            case "M15": return 15;
            case "M30": return 30;
            case "H1": return 60;
            case "H4": return 240;
            case "D1": return 1440;
            default: return 15;
        }
    }
    
    public void addListener(ChartDataListener listener) {
        // Null and already-registered listeners (by equals) are skipped.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void removeListener(ChartDataListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Fetches up to 500 candles per timeframe through getCandles, so when listeners exist the
     * first tick for a symbol seeds all seven timeframes.
     */
    private void notifyListeners(String symbol) {
        if (listeners.isEmpty()) return;
        
        // Notify for all timeframes
        String[] timeframes = {"M1", "M5", "M15", "M30", "H1", "H4", "D1"};
        for (String timeframe : timeframes) {
            List<OhlcData> candles = getCandles(symbol, timeframe, 500);
            OhlcData currentBar = null;
            
            Map<String, LiveBar> symbolBars = liveBars.get(symbol);
            if (symbolBars != null) {
                LiveBar liveBar = symbolBars.get(timeframe);
                if (liveBar != null) {
                    currentBar = liveBar.snapshot();
                }
            }
            
            // A final copy is needed because the lambda captures it.
            final OhlcData finalBar = currentBar;
            
            for (ChartDataListener listener : listeners) {
                // Each delivery is queued separately on the JavaFX application thread. All
                // listeners receive the same list instance for a given timeframe, and an exception
                // in one is logged without affecting the others.
                Platform.runLater(() -> {
                    try {
                        listener.onDataUpdate(symbol, timeframe, candles, finalBar);
                    } catch (Exception e) {
                        System.err.println("❌ Error notifying listener: " + e.getMessage());
                    }
                });
            }
        }
    }
    
    // ========== INNER CLASSES ==========
    
    public interface ChartDataListener {
        void onDataUpdate(String symbol, String timeframe, List<OhlcData> candles, OhlcData currentBar);
    }
    
    /**
     * Immutable snapshot of the last quote per symbol; its mid is used to pick the base price for
     * seeding.
     */
    static class LiveQuote {
        final String symbol;
        final double bid, ask, mid;
        final long timestamp;
        
        LiveQuote(String symbol, double bid, double ask, double mid, long timestamp) {
            this.symbol = symbol;
            this.bid = bid;
            this.ask = ask;
            this.mid = mid;
            this.timestamp = timestamp;
        }
    }
    
    /**
     * Mutable forming candle whose volume is the number of ticks received.
     */
    static class LiveBar {
        private final String symbol;
        private final String timeframe;
        private double open, high, low, close;
        private final long startTime;
        private long endTime;
        private int tickCount = 0;
        
        LiveBar(String symbol, String timeframe, double price, long time) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.open = price;
            this.high = price;
            this.low = price;
            this.close = price;
            this.startTime = time;
            this.endTime = time;
            this.tickCount = 1;
        }
        
        /**
         * Synchronized together with snapshot, so a snapshot never sees a half-applied tick.
         */
        synchronized void update(double price, long time) {
            if (price > high) high = price;
            if (price < low) low = price;
            close = price;
            endTime = time;
            tickCount++;
        }
        
        /**
         * Records the end time and returns the final snapshot; the end time is not part of the
         * returned candle.
         */
        OhlcData rollover(long newTime) {
            endTime = newTime;
            return snapshot();
        }
        
        /**
         * The start time in epoch millis becomes a local date-time in the system time zone, and
         * the tick count serves as the volume.
         */
        synchronized OhlcData snapshot() {
            return new OhlcData(
                Instant.ofEpochMilli(startTime).atZone(ZoneId.systemDefault()).toLocalDateTime(),
                open, high, low, close, tickCount
            );
        }
        
        long getStartTime() { return startTime; }
    }
    
    // Empty holder created with the manager
    static class SeedHolder {}
}
