package com.zalronix.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MarketWatchStateManager - Persist Market Watch state to disk
 * Saves symbols, current folder, prices, and column visibility
 * 
 * - Saves/restores column visibility states (Spread, High/Low, Time)
 * - Handles migration for old state files (Version 1 -> 2)
 * - Defaults: Spread/Time hidden, High/Low visible
 */
public class MarketWatchStateManager {
    
    /**
     * Resolves to a fixed folder in the user's home, for example
     * ~/.bstrader/marketwatch_state.json.
     */
    private static final String CONFIG_DIR = System.getProperty("user.home") + "/.bstrader";
    private static final String STATE_FILE = "marketwatch_state.json";
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    
    // Track current state version for migrations
    private static final int CURRENT_STATE_VERSION = 2;
    
    /**
     * State holder for Market Watch
     */
    public static class MarketWatchState {
        /**
         * Gson keeps field defaults for keys missing from the file only when this no-arg
         * constructor runs. A file without stateVersion then reads as the current version, not as
         * an older one.
         */
        public int stateVersion = CURRENT_STATE_VERSION;     // Track state format version
        public List<String> symbols = new ArrayList<>();         // Watched symbols
        public String lastFolder = "Major Forex";                // Last folder viewed
        public long lastModified = System.currentTimeMillis();   // When last modified
        /**
         * Maps a symbol to a price array; the layout of the array is set by whoever fills it.
         */
        public Map<String, double[]> lastPrices = new HashMap<>();
        
        // Column visibility states (for context menu checkboxes)
        public boolean spreadColumnVisible = false;      // Default: hidden
        public boolean highLowColumnVisible = true;      // Default: visible
        public boolean timeColumnVisible = false;        // Default: hidden
        
        public MarketWatchState() {}
        
        public MarketWatchState(List<String> symbols, String lastFolder) {
            // Copies the list, so later changes to the caller's list do not alter the saved state.
            this.symbols = new ArrayList<>(symbols);
            this.lastFolder = lastFolder;
            this.lastModified = System.currentTimeMillis();
        }
    }
    
    /**
     * Save state to disk
     * @param state MarketWatchState object
     * @return true if saved successfully
     */
    public static boolean saveState(MarketWatchState state) {
        // Creates the directory on first save. The file is rewritten whole each time, and any I/O
        // error returns false instead of throwing.
        try {
            File configDir = new File(CONFIG_DIR);
            if (!configDir.exists()) {
                configDir.mkdirs();
            }
            
            File stateFile = new File(configDir, STATE_FILE);
            try (Writer writer = new FileWriter(stateFile)) {
                gson.toJson(state, writer);
            }
            
            System.out.println("\u2705 Market Watch state saved: " + state.symbols.size() + " symbols");
            if (state.lastPrices != null && !state.lastPrices.isEmpty()) {
                System.out.println("   \ud83d\udcb0 Saved prices for: " + state.lastPrices.size() + " symbols");
            }
            System.out.println("   \ud83d\udcca Columns: Spread=" + state.spreadColumnVisible 
                             + ", High/Low=" + state.highLowColumnVisible 
                             + ", Time=" + state.timeColumnVisible);
            return true;
            
        } catch (Exception e) {
            System.err.println("\u274c Failed to save Market Watch state: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Load state from disk
     * @return MarketWatchState object or null if not found
     */
    public static MarketWatchState loadState() {
        try {
            File stateFile = new File(CONFIG_DIR, STATE_FILE);
            
            if (!stateFile.exists()) {
                System.out.println("\ud83d\udca1 No saved state found - using defaults");
                return null;
            }
            
            try (Reader reader = new FileReader(stateFile)) {
                Type type = new TypeToken<MarketWatchState>(){}.getType();
                // Returns null for an empty file. A state without a symbols list is treated like
                // no state, and null is returned.
                MarketWatchState state = gson.fromJson(reader, type);
                
                if (state != null && state.symbols != null) {
                    // MIGRATION: Check if state needs version upgrade
                    if (state.stateVersion < CURRENT_STATE_VERSION) {
                        System.out.println("\ud83d\udd04 Migrating state from V" + state.stateVersion + " \u2192 V" + CURRENT_STATE_VERSION + " (resetting column defaults)");
                        state.spreadColumnVisible = false;
                        state.highLowColumnVisible = true;
                        state.timeColumnVisible = false;
                        state.stateVersion = CURRENT_STATE_VERSION;
                    }
                    
                    System.out.println("\u2705 Market Watch state loaded: " + state.symbols.size() + " symbols");
                    System.out.println("\ud83d\udcc1 Last folder: " + state.lastFolder);
                    if (state.lastPrices != null && !state.lastPrices.isEmpty()) {
                        System.out.println("   \ud83d\udcb0 Loaded prices for: " + state.lastPrices.size() + " symbols");
                    }
                    System.out.println("   \ud83d\udcca Columns: Spread=" + state.spreadColumnVisible 
                                     + ", High/Low=" + state.highLowColumnVisible 
                                     + ", Time=" + state.timeColumnVisible);
                    return state;
                }
            }
            
        } catch (Exception e) {
            System.err.println("\u274c Failed to load Market Watch state: " + e.getMessage());
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Clear saved state
     * @return true if a state file existed
     */
    public static boolean clearState() {
        try {
            File stateFile = new File(CONFIG_DIR, STATE_FILE);
            if (stateFile.exists()) {
                // The result of delete is not checked, so true means the file existed, not that it
                // was removed.
                stateFile.delete();
                System.out.println("\u2705 Market Watch state cleared");
                return true;
            }
        } catch (Exception e) {
            System.err.println("\u274c Failed to clear state: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Check if state exists
     * @return true if state file exists
     */
    public static boolean hasState() {
        File stateFile = new File(CONFIG_DIR, STATE_FILE);
        return stateFile.exists();
    }
}
