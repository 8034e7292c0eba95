/*
 * Persists the trading platform's layout and order-form defaults in one shared Java Preferences
 * node for the current OS user. ChartState turns each chart window into a pipe-delimited string,
 * and PlatformState is the snapshot that saveState writes key by key and loadState rebuilds. The
 * "charts.count" key marks that any state exists, and both loadState and hasSavedState treat its
 * absence as nothing saved. The single-value order setters write the same keys as the full
 * snapshot, so whichever call runs last wins.
 */
package com.zalronix.service;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Manages all platform state persistence.
 * Saves charts, market watch, and order form state.
 */
public class PlatformStateManager {
    private static final String PREFS_NODE = "com/zalronix/platform-state";
    /**
     * All static methods share this node, so every run of the application under the same user
     * reads and writes the same keys.
     */
    private static final Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
    
    /**
     * Represents state of a single chart window
     */
    public static class ChartState {
        public String symbol;
        public String timeframe;
        public double x, y, width, height;
        public boolean maximized;
        
        public ChartState() {}
        
        public ChartState(String symbol, String timeframe, double x, double y, double width, double height, boolean maximized) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.maximized = maximized;
        }
        
        /**
         * Serialize to string for storage
         */
        public String serialize() {
            // Fields are positional, for example "EURUSD|H1|10.0|20.0|800.0|600.0|false", so
            // deserialize relies on symbol and timeframe containing no '|'.
            return symbol + "|" + timeframe + "|" + x + "|" + y + "|" + width + "|" + height + "|" + maximized;
        }
        
        /**
         * Deserialize from stored string
         */
        public static ChartState deserialize(String data) {
            // A null result tells loadState to skip this chart rather than abort the whole load.
            if (data == null || data.isEmpty()) return null;
            
            try {
                // Parts beyond the seventh are ignored, and a chart with an empty timeframe still
                // yields an empty middle part because only trailing empty strings are dropped.
                String[] parts = data.split("\\|");
                // Rejecting short input here avoids an ArrayIndexOutOfBoundsException on the
                // indexing below.
                if (parts.length < 7) return null;
                
                ChartState state = new ChartState();
                state.symbol = parts[0];
                state.timeframe = parts[1];
                state.x = Double.parseDouble(parts[2]);
                state.y = Double.parseDouble(parts[3]);
                state.width = Double.parseDouble(parts[4]);
                state.height = Double.parseDouble(parts[5]);
                // parseBoolean yields false for any text other than "true" in any case, so this
                // field never causes a failure.
                state.maximized = Boolean.parseBoolean(parts[6]);
                
                return state;
            } catch (Exception e) {
                // A NumberFormatException from a bad coordinate ends here, dropping only this
                // chart.
                System.err.println("⚠️ Failed to deserialize chart state: " + e.getMessage());
                return null;
            }
        }
    }
    
    /**
     * Complete platform state snapshot
     */
    public static class PlatformState {
        public List<ChartState> charts = new ArrayList<>();
        /**
         * Stored and restored as is, with no bound against the size of charts.
         */
        public int activeChartIndex = 0;
        public List<String> marketWatchSymbols = new ArrayList<>();
        public double lastOrderVolume = 0.1;
        public String lastOrderSymbol = "";
        public String lastOrderType = "Market Execution";
        // Main Window Geometry
        public double mainWindowX = -1;
        public double mainWindowY = -1;
        /**
         * These defaults match the fallbacks in loadState, so a fresh PlatformState and one loaded
         * from partial preferences agree.
         */
        public double mainWindowWidth = 1280;
        public double mainWindowHeight = 720;
        public boolean mainWindowMaximized = false;
    }
    
    // ===== SAVE/LOAD STATE =====
    
    /**
     * Save complete platform state
     */
    public static void saveState(PlatformState state) {
        try {
            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("💾 SAVING PLATFORM STATE");
            
            // Save charts
            int chartCount = state.charts.size();
            // The count is what hasSavedState and loadState test, and loadState reads exactly this
            // many chart keys.
            prefs.putInt("charts.count", chartCount);
            for (int i = 0; i < chartCount; i++) {
                ChartState chart = state.charts.get(i);
                prefs.put("charts." + i, chart.serialize());
            }
            // Clear any extra chart data
            for (int i = chartCount; i < chartCount + 20; i++) {
                // Removes stale keys after a shrink, for example saving 3 charts after 5 removes
                // charts.3 through charts.22; keys further out are never read because loading
                // stops at the count.
                prefs.remove("charts." + i);
            }
            prefs.putInt("charts.active", state.activeChartIndex);
            System.out.println("   📊 Charts: " + chartCount + " (active: " + state.activeChartIndex + ")");
            
            // Save Market Watch
            String symbolList = String.join(",", state.marketWatchSymbols);
            // loadState splits this on commas and trims, so a symbol containing a comma would come
            // back as two entries.
            prefs.put("marketwatch.symbols", symbolList);
            System.out.println("   📋 Market Watch: " + state.marketWatchSymbols.size() + " symbols");
            
            // Save order form state
            prefs.putDouble("order.lastVolume", state.lastOrderVolume);
            // Preferences.put throws NullPointerException on a null value, so nulls are replaced
            // before writing.
            prefs.put("order.lastSymbol", state.lastOrderSymbol != null ? state.lastOrderSymbol : "");
            prefs.put("order.lastType", state.lastOrderType != null ? state.lastOrderType : "Market Execution");
            System.out.println("   📝 Last order: " + state.lastOrderVolume + " " + state.lastOrderSymbol);
            
            // Save Main Window Geometry
            prefs.putDouble("window.x", state.mainWindowX);
            prefs.putDouble("window.y", state.mainWindowY);
            prefs.putDouble("window.width", state.mainWindowWidth);
            prefs.putDouble("window.height", state.mainWindowHeight);
            prefs.putBoolean("window.maximized", state.mainWindowMaximized);
            // The int cast truncates the size for the log line only; the stored values keep their
            // fractions.
            System.out.println("   🪟 Window: " + (int)state.mainWindowWidth + "x" + (int)state.mainWindowHeight + 
                (state.mainWindowMaximized ? " (maximized)" : ""));
            
            // flush pushes the puts to the backing store, and a BackingStoreException lands in the
            // catch below, which only logs it.
            prefs.flush();
            System.out.println("✅ PLATFORM STATE SAVED");
            System.out.println("═══════════════════════════════════════════════════════");
            
        } catch (Exception e) {
            // Failures are not rethrown, so callers cannot tell whether the save succeeded.
            System.err.println("❌ Failed to save platform state: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Load complete platform state
     */
    public static PlatformState loadState() {
        try {
            // The -1 default separates never saved from a saved layout with zero charts, which is
            // valid and loads as an empty list.
            int chartCount = prefs.getInt("charts.count", -1);
            
            // No saved state
            if (chartCount < 0) {
                System.out.println("ℹ️ No saved platform state found");
                // Null tells the caller to fall back to its own defaults.
                return null;
            }
            
            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("📖 LOADING PLATFORM STATE");
            
            PlatformState state = new PlatformState();
            
            // Load charts
            for (int i = 0; i < chartCount; i++) {
                // Missing or undecodable entries are skipped, so charts can end up shorter than
                // chartCount and activeChartIndex may then point past it.
                String data = prefs.get("charts." + i, null);
                if (data != null) {
                    ChartState chart = ChartState.deserialize(data);
                    if (chart != null) {
                        state.charts.add(chart);
                    }
                }
            }
            state.activeChartIndex = prefs.getInt("charts.active", 0);
            System.out.println("   📊 Charts: " + state.charts.size() + " loaded (active: " + state.activeChartIndex + ")");
            
            // Load Market Watch
            String wSymbols = prefs.get("marketwatch.symbols", "");
            if (!wSymbols.isEmpty()) {
                // Trimming and the empty check drop blanks, so "EURUSD, ,GBPUSD" loads two
                // symbols.
                String[] parts = wSymbols.split(",");
                for (String symbol : parts) {
                    String trimmed = symbol.trim();
                    if (!trimmed.isEmpty()) {
                        state.marketWatchSymbols.add(trimmed);
                    }
                }
            }
            System.out.println("   📋 Market Watch: " + state.marketWatchSymbols.size() + " symbols");
            
            // Load order form state
            state.lastOrderVolume = prefs.getDouble("order.lastVolume", 0.1);
            // These fallbacks equal the PlatformState field defaults.
            state.lastOrderSymbol = prefs.get("order.lastSymbol", "");
            state.lastOrderType = prefs.get("order.lastType", "Market Execution");
            System.out.println("   📝 Last order: " + state.lastOrderVolume + " " + state.lastOrderSymbol);
            
            // Load Main Window Geometry
            state.mainWindowX = prefs.getDouble("window.x", -1);
            // Missing geometry keys fall back to -1 position and 1280 by 720, the same as a new
            // PlatformState.
            state.mainWindowY = prefs.getDouble("window.y", -1);
            state.mainWindowWidth = prefs.getDouble("window.width", 1280);
            state.mainWindowHeight = prefs.getDouble("window.height", 720);
            state.mainWindowMaximized = prefs.getBoolean("window.maximized", false);
            System.out.println("   🪟 Window: " + (int)state.mainWindowWidth + "x" + (int)state.mainWindowHeight);
            
            System.out.println("✅ PLATFORM STATE LOADED");
            System.out.println("═══════════════════════════════════════════════════════");
            
            return state;
            
        } catch (Exception e) {
            System.err.println("❌ Failed to load platform state: " + e.getMessage());
            e.printStackTrace();
            // Returning null here makes a read failure indistinguishable from having no saved
            // state.
            return null;
        }
    }
    
    // ===== INDIVIDUAL SETTINGS (Lightweight Updates) =====
    
    /**
     * Get last order volume
     */
    public static double getLastOrderVolume() {
        // Reads the key directly without loadState, using the same 0.1 fallback.
        return prefs.getDouble("order.lastVolume", 0.1);
    }
    
    /**
     * Save last order volume only (lightweight)
     */
    public static void saveLastOrderVolume(double volume) {
        // Each call flushes immediately; any exception, including a failed flush, is swallowed, so
        // the value may exist only in memory.
        try {
            prefs.putDouble("order.lastVolume", volume);
            prefs.flush();
        } catch (Exception e) {
            // Silent fail
        }
    }
    
    /**
     * Get last order symbol
     */
    public static String getLastOrderSymbol() {
        return prefs.get("order.lastSymbol", "");
    }
    
    /**
     * Save last order symbol only (lightweight)
     */
    public static void saveLastOrderSymbol(String symbol) {
        try {
            // A null symbol is stored as an empty string, which getLastOrderSymbol returns just as
            // it does for a missing key.
            prefs.put("order.lastSymbol", symbol != null ? symbol : "");
            prefs.flush();
        } catch (Exception e) {
            // Silent fail
        }
    }
    
    /**
     * Get last order type
     */
    public static String getLastOrderType() {
        return prefs.get("order.lastType", "Market Execution");
    }
    
    /**
     * Save last order type only (lightweight)
     */
    public static void saveLastOrderType(String orderType) {
        try {
            // A null type is stored as "Market Execution", the same value used as the read
            // default.
            prefs.put("order.lastType", orderType != null ? orderType : "Market Execution");
            prefs.flush();
        } catch (Exception e) {
            // Silent fail
        }
    }
    
    // ===== CLEAR STATE =====
    
    /**
     * Clear all saved state
     */
    public static void clearState() {
        try {
            // clear removes every key in this node, including charts.count, so hasSavedState
            // returns false afterwards.
            prefs.clear();
            prefs.flush();
            System.out.println("✅ Platform state cleared");
        } catch (Exception e) {
            System.err.println("❌ Failed to clear state: " + e.getMessage());
        }
    }
    
    /**
     * Check if any state exists
     */
    public static boolean hasSavedState() {
        // Uses the same -1 sentinel test as loadState, so a saved layout with zero charts still
        // counts as state.
        return prefs.getInt("charts.count", -1) >= 0;
    }
}
