package com.zalronix.chartdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Global live-price cache for server-side profit calculation.
 *
 * Key    = symbol name, e.g. "EURUSD", "XAUUSD"
 * Value  = current price (double)
 *
 * - Update tracking (update count, last update time).
 * - Write API: putAll(Map), put(String, double), remove, clear.
 * - Optional Consumer<Map<String, Double>> listeners notified on bulk price updates.
 */
public final class ServerProfitCache {

    private ServerProfitCache() {}

    /**
     * Static state shared across the whole process. ConcurrentHashMap rejects null keys and
     * values, so every write path filters them out first.
     */
    private static final ConcurrentHashMap<String, Double> cache = new ConcurrentHashMap<>();

    // -- Health counters --
    private static final AtomicLong updateCount = new AtomicLong(0);
    /**
     * A plain volatile write that other threads can see. Zero means no price has been stored yet.
     */
    private static volatile long lastUpdateTime = 0L;

    /** Optional listeners notified after every {@link #putAll(Map)} batch. */
    private static final List<Consumer<Map<String, Double>>> listeners = new CopyOnWriteArrayList<>();

    // ==================== LISTENER MANAGEMENT ====================

    /** Add a price-update listener; called once per {@link #putAll(Map)} batch after merge. */
    public static void addListener(Consumer<Map<String, Double>> listener) {
        if (listener == null) return;
        // contains and add are two separate steps, so two threads adding the same listener at once
        // can register it twice.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** Remove a listener previously registered with {@link #addListener(Consumer)}. */
    public static void removeListener(Consumer<Map<String, Double>> listener) {
        if (listener != null) listeners.remove(listener);
    }

    /** Number of registered listeners. */
    public static int listenerCount() { return listeners.size(); }

    // ==================== WRITE ====================

    /**
     * Bulk-update prices used for server-side profit calculation.
     *
     * <p>Accepts both {@code Map<String, Double>} and {@code Map<String, Object>};
     * numeric strings are parsed, other non-numeric values and non-finite numbers are silently ignored.
     * Increments the update count by the number of actually stored entries, stamps
     * {@code lastUpdateTime}, then notifies all registered listeners with the stored entries.</p>
     */
    public static void putAll(Map<String, ?> rawPrices) {
        if (rawPrices == null || rawPrices.isEmpty()) return;

        // Built only when a listener exists, so batches with no listeners allocate nothing extra.
        Map<String, Double> normalized = null;
        long added = 0;
        for (Map.Entry<String, ?> e : rawPrices.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            // Entries with a null or empty key, or a null value, are skipped without counting.
            if (k == null || k.isEmpty() || v == null) continue;

            double dv;
            if (v instanceof Number) {
                dv = ((Number) v).doubleValue();
            } else if (v instanceof String) {
                // String values are parsed. For example, "1.0845" becomes 1.0845, and "abc" is
                // dropped.
                try { dv = Double.parseDouble((String) v); } catch (NumberFormatException ignored) { continue; }
            } else {
                continue;
            }

            // NaN and infinities are rejected after parsing, so "NaN" and "Infinity" strings are
            // dropped too.
            if (Double.isNaN(dv) || Double.isInfinite(dv)) continue;
            cache.put(k, dv);
            added++;
            // A listener added partway through the loop sees only the entries that come after it
            // was added.
            if (!listeners.isEmpty()) {
                if (normalized == null) normalized = new HashMap<>();
                normalized.put(k, dv);
            }
        }

        // Counts stored entries, not calls. A batch of 3 valid entries and 1 invalid one adds 3.
        if (added > 0) {
            updateCount.addAndGet(added);
            lastUpdateTime = System.currentTimeMillis();
        }

        if (normalized != null && !normalized.isEmpty()) {
            for (Consumer<Map<String, Double>> l : listeners) {
                // A listener that throws is logged and skipped, so the remaining listeners still
                // get the batch. All of them receive the same mutable map.
                try {
                    l.accept(normalized);
                } catch (Exception ex) {
                    System.err.println("⚠️ ServerProfitCache listener threw: " + ex.getMessage());
                }
            }
        }
    }

    /** Update (or insert) a single symbol price. Non-finite values are ignored. */
    public static void put(String symbol, double price) {
        if (symbol == null || symbol.isEmpty()) return;
        if (Double.isNaN(price) || Double.isInfinite(price)) return;
        // Single puts never notify listeners. Only putAll does.
        cache.put(symbol, price);
        updateCount.incrementAndGet();
        lastUpdateTime = System.currentTimeMillis();
    }

    /** Remove a cached price. */
    public static void remove(String symbol) {
        if (symbol == null) return;
        // Removal leaves the counters and timestamp unchanged.
        cache.remove(symbol);
    }

    /**
     * Remove all cached prices.
     * NOTE: does NOT change the update count or lastUpdateTime.
     */
    public static void clear() {
        cache.clear();
    }

    // ==================== READ ====================

    /**
     * Get the cached price for a symbol.
     *
     * <p>Returns the live price if known, or <b>{@code null}</b> if the symbol is null, empty or
     * not in the cache.</p>
     */
    public static Double getPrice(String symbol) {
        if (symbol == null || symbol.isEmpty()) return null;
        return cache.get(symbol);
    }

    /**
     * Get the cached price for an object, keyed by {@code String.valueOf(object)}.
     *
     * <p>Returns {@code null} when the object is null or the symbol is unknown.</p>
     */
    public static Double getPriceFor(Object bslObject) {
        if (bslObject == null) return null;
        // Looks up by the object's toString text, so it matches only when that text equals the
        // cached symbol exactly.
        return cache.get(String.valueOf(bslObject));
    }

    /**
     * Check whether {@code lastUpdateTime} is within the last {@code maxAgeMillis} milliseconds.
     */
    public static boolean isFresh(long maxAgeMillis) {
        // Never fresh before the first stored price. clear() does not reset this, so an emptied
        // cache can still report fresh.
        if (lastUpdateTime == 0) return false;
        // For example, with a last update 4,000 ms ago and maxAgeMillis of 5,000, this returns
        // true. A negative maxAgeMillis always returns false.
        return (System.currentTimeMillis() - lastUpdateTime) <= maxAgeMillis;
    }

    /** Number of symbols in the cache. */
    public static int size() { return cache.size(); }

    // ==================== DIAGNOSTICS ====================

    /** Total number of price updates applied since startup. */
    public static long getUpdateCount() { return updateCount.get(); }

    /** Epoch millis of the last successful price update, or 0 if never updated. */
    public static long getLastUpdateTime() { return lastUpdateTime; }
}
