/*
 * Keeps the most recent bid/ask quote per symbol in a concurrent map and keeps pushing the quote
 * for the one active chart into that chart. Quotes enter through onPriceUpdate or updatePrice, but
 * only while the synchronizer is active. A changed quote for the active chart's symbol is
 * forwarded at once. Alongside that, two JavaFX timelines re-read the cache: one every 16 ms
 * resends bid/ask, and one every 100 ms overwrites the last candle's close, high and low. start
 * must run before quotes are cached, since updates arriving while inactive are dropped; stop halts
 * both timelines and clears the chart reference.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.controller.MarketWatchAreaController;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

/**
 * ============================================================================
 * CHART PRICE SYNCHRONIZER - LIVE PRICE STREAMING
 * ============================================================================
 * Caches the latest bid/ask quote per symbol and pushes it to the active chart.
 *
 * FEATURES:
 * - ~60 FPS price line updates
 * - Thread-safe price cache
 * - Periodic update of the latest candle's close/high/low
 * - Push rate limiting
 * ============================================================================
 */
public class ChartPriceSynchronizer {

    // ════════════════════════════════════════════════════════════════════════
    // SINGLETON PATTERN
    // ════════════════════════════════════════════════════════════════════════

    private static volatile ChartPriceSynchronizer instance;
    /**
     * Monitor for the double-checked creation in getInstance. The instance field is volatile,
     * so a thread that sees it non-null also sees the fully constructed synchronizer.
     */
    private static final Object LOCK = new Object();

    /**
     * Double-checked lazy creation. The unlocked first test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from each constructing
     * one.
     */
    public static ChartPriceSynchronizer getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ChartPriceSynchronizer();
                }
            }
        }
        return instance;
    }

    // ════════════════════════════════════════════════════════════════════════
    // FIELDS
    // ════════════════════════════════════════════════════════════════════════

    private final ConcurrentHashMap<String, PriceQuote> priceCache = new ConcurrentHashMap<>();
    /**
     * Gate for onPriceUpdate: while false, incoming quotes are discarded rather than cached. start
     * sets it and stop clears it.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * The single chart being fed. Both timeline handlers and notifyChart read it on each call, and
     * a null value makes each of them return without doing anything.
     */
    private final AtomicReference<ChartAreaController> activeController = new AtomicReference<>();

    // Animation timelines for smooth updates
    private Timeline priceTimeline;
    /**
     * Both timelines are built once in the constructor and reused across every start/stop cycle;
     * they are never rebuilt.
     */
    private Timeline candleTimeline;

    // Frame tracking
    private long lastPushTime = 0;
    /**
     * Minimum gap between bid/ask pushes in pushPriceToChart, and also the priceTimeline period.
     * 1000 / 16 gives about 62 pushes per second. lastPushTime above holds when the previous push
     * was queued and is only touched from the timeline handler.
     */
    private static final long PUSH_INTERVAL_MS = 16;  // ~60 FPS

    // ════════════════════════════════════════════════════════════════════════
    // CONSTRUCTOR
    // ════════════════════════════════════════════════════════════════════════

    private ChartPriceSynchronizer() {
        initTimelines();
        System.out.println("✅ ChartPriceSynchronizer initialized");
    }

    /**
     * Builds both repeating timelines without starting them; start plays them. Each KeyFrame runs
     * its handler once per cycle, and INDEFINITE repeats the cycle until stop. So the price
     * handler runs every 16 ms and the candle handler every 100 ms.
     */
    private void initTimelines() {
        // Price line update timeline - ~60 FPS
        priceTimeline = new Timeline(new KeyFrame(
                Duration.millis(PUSH_INTERVAL_MS),
                event -> pushPriceToChart()
        ));
        priceTimeline.setCycleCount(Timeline.INDEFINITE);

        // Candle update timeline - 100ms intervals
        candleTimeline = new Timeline(new KeyFrame(
                Duration.millis(100),
                event -> updateCandle()
        ));
        candleTimeline.setCycleCount(Timeline.INDEFINITE);
    }

    // ════════════════════════════════════════════════════════════════════════
    // PUBLIC API - LIFECYCLE
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Start synchronization for a specific chart.
     */
    public void start(ChartAreaController controller) {
        // Returning before any state change means a null argument leaves a running sync feeding
        // the previous chart.
        if (controller == null) {
            System.err.println("❌ Cannot start sync for null chart");
            return;
        }

        // Switching charts only swaps this reference. Cached quotes for other symbols stay in
        // place and are used as soon as the new chart's symbol matches one of them.
        activeController.set(controller);
        active.set(true);

        // Already-running timelines are left as they are, so repeated start calls while switching
        // charts do not call play on them again.
        if (!priceTimeline.getStatus().equals(Animation.Status.RUNNING)) {
            priceTimeline.play();
        }
        if (!candleTimeline.getStatus().equals(Animation.Status.RUNNING)) {
            candleTimeline.play();
        }

        System.out.println("✅ Price sync started for chart: " + controller.getSymbol());
    }

    /**
     * Stop synchronization.
     */
    public void stop() {
        // active is cleared first so onPriceUpdate drops quotes that arrive while the timelines
        // are stopping. The cache is kept, so a later start resumes from the last known quotes.
        active.set(false);
        activeController.set(null);

        if (priceTimeline != null) {
            priceTimeline.stop();
        }
        if (candleTimeline != null) {
            candleTimeline.stop();
        }

        System.out.println("🛑 Price sync stopped");
    }

    // ════════════════════════════════════════════════════════════════════════
    // PUBLIC API - PRICE UPDATES
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Update price from market stream.
     */
    public void onPriceUpdate(String symbol, double bid, double ask) {
        // Quotes received while inactive are neither cached nor forwarded. After start, a symbol
        // therefore has no cached quote until its next update arrives.
        if (!active.get()) return;

        // Previous quote, used for the change value
        PriceQuote oldQuote = priceCache.get(symbol);
        // change is the bid move since the cached quote. For example, bid 1.1002 after 1.1000
        // gives 0.0002. The first quote for a symbol records 0.
        double change = oldQuote != null ? bid - oldQuote.bid : 0;

        PriceQuote newQuote = new PriceQuote(symbol, bid, ask, change);

        // Only update if changed
        if (oldQuote == null || newQuote.hasChangedFrom(oldQuote)) {
            // A quote that moves neither bid nor ask by more than 0.00001 is dropped entirely. In
            // that case the cached timestamp and change keep the older quote's values.
            priceCache.put(symbol, newQuote);
            // Forwarded immediately, in addition to the timeline pushes, but only when the symbol
            // matches the active chart.
            notifyChart(symbol, newQuote);
        }
    }

    /**
     * Get current quote for symbol.
     */
    public PriceQuote getQuote(String symbol) {
        // Returns null for a symbol never cached, or for any symbol after shutdown emptied the
        // cache.
        return priceCache.get(symbol);
    }

    /**
     * Check if sync is active.
     */
    public boolean isActive() {
        return active.get();
    }

    /**
     * Get active chart symbol.
     */
    public String getActiveChartSymbol() {
        ChartAreaController c = activeController.get();
        return c != null ? c.getSymbol() : null;
    }

    // ════════════════════════════════════════════════════════════════════════
    // PRIVATE - CHART SYNC
    // ════════════════════════════════════════════════════════════════════════

    private void pushPriceToChart() {
        // Runs on each 16 ms priceTimeline tick. The controller is read once into a local so the
        // whole tick works on one chart even if start or stop swaps the reference meanwhile. With
        // no controller, no symbol or no cached quote, the tick does nothing.
        ChartAreaController controller = activeController.get();
        if (controller == null) return;

        String symbol = controller.getSymbol();
        if (symbol == null) return;

        PriceQuote quote = priceCache.get(symbol);
        if (quote == null) return;

        long now = System.currentTimeMillis();
        // With the timeline already paced at the same 16 ms, a tick arriving slightly early, say
        // 15 ms after the last push, is skipped, and the following tick pushes instead.
        if (now - lastPushTime >= PUSH_INTERVAL_MS) {
            // The timeline already runs on the FX thread, so runLater here defers the chart call
            // to a later pulse instead of switching threads. Exceptions from the chart are
            // caught and logged so the timeline keeps firing.
            Platform.runLater(() -> {
                try {
                    // The same cached quote is resent on every push, even when it has not changed
                    // since the previous one.
                    controller.syncChartWithMarketData(quote.bid, quote.ask);
                } catch (Exception e) {
                    System.err.println("❌ Error syncing chart with market data: " + e.getMessage());
                }
            });
            // Recorded when the push is queued, not when the queued chart call actually runs.
            lastPushTime = now;
        }
    }

    private void updateCandle() {
        // Runs on each 100 ms candleTimeline tick. It uses the same single read and early returns
        // as pushPriceToChart, then queues the bid to become the latest candle's close.
        ChartAreaController controller = activeController.get();
        if (controller == null) return;

        String symbol = controller.getSymbol();
        if (symbol == null) return;

        PriceQuote quote = priceCache.get(symbol);
        if (quote == null) return;

        // Update current candle's close price
        Platform.runLater(() -> {
            try {
                // Candles follow the bid; the ask plays no part in the candle values.
                applyCandleClose(controller, quote.bid);
            } catch (Exception e) {
                // Silent error handling
            }
        });
    }

    private void applyCandleClose(ChartAreaController controller, double price) {
        // Mutates the last element of the controller's candle list in place and calls nothing else
        // on the chart. Its own try/catch logs failures, so the outer catch in updateCandle only
        // sees errors thrown outside it.
        try {
            // Get latest candle and update close price
            List<OhlcData> candles = controller.getCandlesAsOhlc();
            // Nothing to update before the chart has any candles.
            if (candles == null || candles.isEmpty()) return;

            // Treats the last list element as the forming candle; the ordering comes from
            // getCandlesAsOhlc.
            OhlcData latest = candles.get(candles.size() - 1);
            // Close is overwritten first, and the two checks below then widen the range to contain
            // it. Example: high 1.1010 and low 1.0990 with bid 1.1015 set close and high to 1.1015
            // and leave low alone. Bid 1.1000 changes only close.
            latest.setClose(price);

            // Update high/low if needed
            if (price > latest.getHigh()) latest.setHigh(price);
            if (price < latest.getLow()) latest.setLow(price);

        } catch (Exception e) {
            System.err.println("❌ Error updating latest candle: " + e.getMessage());
        }
    }

    private void notifyChart(String symbol, PriceQuote quote) {
        // Quotes for other symbols are only cached for later. symbol must be non-null here,
        // because equals is called on it.
        ChartAreaController controller = activeController.get();
        if (controller != null && symbol.equals(controller.getSymbol())) {
            syncChart(controller, quote);
        }
    }

    private void syncChart(ChartAreaController controller, PriceQuote quote) {
        // Platform.runLater hands the chart call to the JavaFX application thread, whichever
        // thread onPriceUpdate ran on. Exceptions from the chart are swallowed without logging.
        if (controller == null || quote == null) return;

        Platform.runLater(() -> {
            try {
                controller.syncChartWithMarketData(quote.bid, quote.ask);
            } catch (Exception e) {
                // Silent error handling
            }
        });
    }

    /**
     * Only checks that a MarketWatch instance is available.
     */
    public void connectToMarketWatch() {
        // Keeps no reference to the instance and registers no listener; the outcome is only
        // logged.
        try {
            MarketWatchAreaController marketWatch = MarketWatchAreaController.getInstance();
            if (marketWatch != null) {
                System.out.println("✅ Connected to MarketWatch");
            } else {
                System.err.println("❌ MarketWatch instance not found");
            }
        } catch (Exception e) {
            System.err.println("❌ Error connecting to MarketWatch: " + e.getMessage());
        }
    }

    /**
     * Update price from external source
     */
    public void updatePrice(String symbol, double bid, double ask) {
        // Plain alias for onPriceUpdate, so it is subject to the same active gate.
        onPriceUpdate(symbol, bid, ask);
    }

    // ════════════════════════════════════════════════════════════════════════
// PERFORMANCE MONITORING
// ════════════════════════════════════════════════════════════════════════

    private long totalUpdates = 0;
    /**
     * Start of the current logStats window, first set when the singleton is built.
     */
    private long statsStartTime = System.currentTimeMillis();

    /**
     * Log performance statistics
     */
    public void logStats() {
        // Counts its own calls: each call adds one to totalUpdates. Once more than 5000 ms have
        // passed since the window start, it prints the rate and opens a new window. Example: 600
        // earlier calls over 6000 ms print 100.0.
        long now = System.currentTimeMillis();
        long elapsed = now - statsStartTime;

        if (elapsed > 5000) { // Her 5 saniyede bir
            double updatesPerSecond = (double) totalUpdates * 1000 / elapsed;

            System.out.println("📊 ChartPriceSynchronizer Stats:");
            System.out.println("   Updates/sec: " + String.format("%.1f", updatesPerSecond));
            System.out.println("   Active chart: " + getActiveChartSymbol());
            System.out.println("   Cached symbols: " + priceCache.size());
            System.out.println("   Timeline status: " +
                    (priceTimeline.getStatus() == Animation.Status.RUNNING ?
                            "RUNNING" : "STOPPED"));

            // Reset counters
            totalUpdates = 0;
            statsStartTime = now;
        }

        // Incremented after the reset, so the call that printed counts toward the new window.
        totalUpdates++;
    }

    /**
     * Remove price cache entries older than 5 minutes
     */
    private void pruneStaleEntries() {
        long cutoff = System.currentTimeMillis() - (5 * 60 * 1000); // 5 dakika

        // Removes an entry when more than five whole minutes separate its timestamp from now.
        // toMinutes truncates, so a quote 5 min 59 s old stays and one 6 min old is removed.
        priceCache.entrySet().removeIf(entry -> {
            LocalDateTime quoteTime = entry.getValue().timestamp;
            return java.time.Duration.between(quoteTime, LocalDateTime.now()).toMinutes() > 5;
        });
    }

    /**
     * Safe shutdown
     */
    public void shutdown() {
        // stop clears active and the controller and halts the timelines. The cache is then
        // emptied, so a later start has no quotes until fresh updates arrive. The singleton itself
        // remains usable.
        System.out.println("🛑 Shutting down ChartPriceSynchronizer...");

        stop();

        // Clear caches
        priceCache.clear();

        // Clear references
        activeController.set(null);

        System.out.println("✅ ChartPriceSynchronizer shutdown complete");
    }

    // ════════════════════════════════════════════════════════════════════════
// DIAGNOSTIC METHODS
// ════════════════════════════════════════════════════════════════════════

    public String getDiagnosticInfo() {
        // Builds a read-only multi-line snapshot. Timeline status prints as the Animation.Status
        // name, for example RUNNING or STOPPED.
        StringBuilder sb = new StringBuilder();
        sb.append("ChartPriceSynchronizer Diagnostics:\n");
        sb.append("- Active: ").append(active.get()).append("\n");
        sb.append("- Active Chart: ").append(getActiveChartSymbol()).append("\n");
        sb.append("- Cached Prices: ").append(priceCache.size()).append("\n");
        sb.append("- Price Lines Timeline: ")
                .append(priceTimeline != null ? priceTimeline.getStatus() : "NULL").append("\n");
        sb.append("- Candle Update Timeline: ")
                .append(candleTimeline != null ? candleTimeline.getStatus() : "NULL").append("\n");

        return sb.toString();
    }

    public void dumpCache() {
        System.out.println("💾 Price Cache Contents:");
        // Each line shows bid/ask to five decimals, spread to one decimal, and the quote time as
        // hours:minutes:seconds. Iterating the concurrent map may reflect updates made while it
        // runs.
        priceCache.forEach((symbol, quote) -> {
            System.out.println("  " + symbol + ": " +
                    String.format("%.5f/%.5f (%.1f pips) @ %s",
                            quote.bid, quote.ask, quote.spread,
                            quote.timestamp.format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
        });
    }

    // ════════════════════════════════════════════════════════════════════════
    // INNER CLASS - PRICE QUOTE
    // ════════════════════════════════════════════════════════════════════════

    public static class PriceQuote {
        /**
         * Immutable snapshot of one quote: every field is final and set once in the constructor.
         */
        public final String symbol;
        public final double bid;
        public final double ask;
        public final double spread;
        public final LocalDateTime timestamp;
        public final double change;

        public PriceQuote(String symbol, double bid, double ask, double change) {
            this.symbol = symbol;
            this.bid = bid;
            this.ask = ask;
            // Spread is ask minus bid scaled by 10000. For example, bid 1.1000 and ask 1.1002 give
            // about 2.0.
            this.spread = (ask - bid) * 10000;  // In pips
            // Local wall-clock time at construction, read by pruneStaleEntries, isNewerThan and
            // dumpCache.
            this.timestamp = LocalDateTime.now();
            this.change = change;
        }

        public boolean isNewerThan(PriceQuote other) {
            // A null other counts as older; an equal timestamp is not newer.
            return other == null || this.timestamp.isAfter(other.timestamp);
        }

        public boolean hasChangedFrom(PriceQuote other) {
            // A null previous quote always counts as changed. Otherwise a bid or ask move of
            // 0.00002 counts as a change, while a move of 0.000005 on both sides does not.
            if (other == null) return true;
            double bidDiff = Math.abs(this.bid - other.bid);
            double askDiff = Math.abs(this.ask - other.ask);
            return bidDiff > 0.00001 || askDiff > 0.00001;
        }
    }
}
