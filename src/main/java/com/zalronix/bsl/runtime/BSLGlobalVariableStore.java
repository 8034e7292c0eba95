package com.zalronix.bsl.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BSLGlobalVariableStore — Thread-safe persistent global variable storage.
 * MQL5-compatible: GlobalVariableSet/Get/Del/Check/Time/SetOnCondition/Temp
 * 
 * Global variables (GV) are saved to disk and reloaded on startup.
 * 
 * Storage: %APPDATA%/BSTrader/GlobalVariables.dat (key=value format)
 */
public class BSLGlobalVariableStore {
    
    // ═══ Singleton ═══
    private static final BSLGlobalVariableStore INSTANCE = new BSLGlobalVariableStore();
    
    public static BSLGlobalVariableStore getInstance() {
        return INSTANCE;
    }
    
    // ═══ State ═══
    
    /** Thread-safe storage: name → value */
    private final ConcurrentHashMap<String, Double> variables = new ConcurrentHashMap<>();
    
    /** Last modification times: name → epoch seconds */
    private final ConcurrentHashMap<String, Long> lastModified = new ConcurrentHashMap<>();
    
    /** File for persistence */
    private final File storageFile;
    
    /** Flag: dirty state needs saving */
    private volatile boolean dirty = false;
    
    /**
     * Runs once, when the class loads. Previously saved values are loaded before any caller can
     * set new ones.
     */
    private BSLGlobalVariableStore() {
        // Determine storage path: %APPDATA%/BSTrader/GlobalVariables.dat
        String appData = System.getenv("APPDATA");
        File baseDir;
        if (appData != null) {
            baseDir = new File(appData + File.separator + "BSTrader");
        } else {
            baseDir = new File(System.getProperty("user.home")
                + File.separator + ".config" + File.separator + "BSTrader");
        }
        
        if (!baseDir.exists()) baseDir.mkdirs();
        
        storageFile = new File(baseDir, "GlobalVariables.dat");
        loadFromDisk();
        
        // Auto-save thread (every 30 seconds if dirty)
        Thread saver = new Thread(() -> {
            while (true) {
                try {
                    // Changes can be lost for up to 30 seconds if the process ends without
                    // shutdown(). The thread is a daemon, so it does not keep the JVM alive.
                    Thread.sleep(30000);
                    if (dirty) saveToDisk();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "BSL-GVarSaver");
        saver.setDaemon(true);
        saver.start();
    }
    
    // ══════════════════════════════════════════════════════
    //  MQL5-compatible API
    // ══════════════════════════════════════════════════════
    
    /**
     * GlobalVariableSet(name, value)
     * @return last modification time (epoch seconds)
     */
    public long globalVariableSet(String name, double value) {
        variables.put(name, value);
        // Times are whole epoch seconds. Two sets within the same second report the same time.
        long now = System.currentTimeMillis() / 1000;
        lastModified.put(name, now);
        // dirty is set after both maps are updated, so the saver thread will not clear it before
        // this change exists.
        dirty = true;
        return now;
    }
    
    /**
     * GlobalVariableGet(name)
     * @return variable value, or 0.0 if not found
     */
    public double globalVariableGet(String name) {
        Double val = variables.get(name);
        return val != null ? val : 0.0;
    }
    
    /**
     * GlobalVariableDel(name)
     * @return true if the variable existed and was removed
     */
    public boolean globalVariableDel(String name) {
        boolean removed = variables.remove(name) != null;
        lastModified.remove(name);
        if (removed) dirty = true;
        return removed;
    }
    
    /**
     * GlobalVariableCheck(name)
     * @return true if variable exists
     */
    public boolean globalVariableCheck(String name) {
        return variables.containsKey(name);
    }
    
    /**
     * GlobalVariableTime(name)
     * @return last modification time (epoch seconds), 0 if not found
     */
    public long globalVariableTime(String name) {
        Long time = lastModified.get(name);
        return time != null ? time : 0;
    }
    
    /**
     * GlobalVariableSetOnCondition(name, newVal, check_value)
     * Sets value only if current value equals check_value
     * @return true if value was set
     */
    public boolean globalVariableSetOnCondition(String name, double newVal, double checkVal) {
        // The value is replaced only if it is still the one read here, so this is an atomic
        // compare-and-set. A missing name never matches, even when checkVal is 0.
        Double current = variables.get(name);
        // Values within 1e-7 of each other count as equal. For example, 0.30000000000000004
        // matches 0.3.
        if (current != null && Math.abs(current - checkVal) < 1e-7
                && variables.replace(name, current, newVal)) {
            lastModified.put(name, System.currentTimeMillis() / 1000);
            dirty = true;
            return true;
        }
        return false;
    }
    
    /**
     * GlobalVariableTemp(name, value)
     * Sets the value without marking the store as dirty
     * @return true on success
     */
    public boolean globalVariableTemp(String name, double value) {
        // The value is held in memory but not marked dirty. It is still written out if some other
        // change triggers a save.
        variables.put(name, value);
        lastModified.put(name, System.currentTimeMillis() / 1000);
        return true;
    }
    
    /**
     * Additional: get total number of variables
     */
    public int globalVariablesTotal() {
        return variables.size();
    }
    
    /**
     * Additional: delete all variables starting with prefix (all if prefix is null/empty)
     */
    public boolean globalVariablesDeleteAll(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            variables.clear();
            lastModified.clear();
            dirty = true;
            return true;
        }
        boolean found = false;
        // Removing through the key-set iterator also removes the entry from the concurrent map.
        // Timestamps are removed alongside.
        Iterator<String> it = variables.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.startsWith(prefix)) {
                it.remove();
                lastModified.remove(key);
                found = true;
            }
        }
        if (found) dirty = true;
        return found;
    }
    
    // ══════════════════════════════════════════════════════
    //  PERSISTENCE
    // ══════════════════════════════════════════════════════
    
    private synchronized void saveToDisk() {
        try {
            Properties props = new Properties();
            // dirty is cleared before the snapshot, so a set made during the write marks it again.
            dirty = false;
            // Timestamps are not persisted. After a reload, every variable takes the file's
            // modification time.
            for (var entry : variables.entrySet()) {
                props.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
            try (FileOutputStream fos = new FileOutputStream(storageFile)) {
                props.store(fos, "BSL Global Variables");
            }
        } catch (Exception e) {
            dirty = true;
            System.err.println("⚠️ Failed to save global variables: " + e.getMessage());
        }
    }
    
    private void loadFromDisk() {
        if (!storageFile.exists()) return;
        try {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(storageFile)) {
                props.load(fis);
            }
            for (String key : props.stringPropertyNames()) {
                try {
                    // Entries that do not parse are skipped one by one, so a bad line does not
                    // drop the rest.
                    double value = Double.parseDouble(props.getProperty(key));
                    variables.put(key, value);
                    lastModified.put(key, storageFile.lastModified() / 1000);
                } catch (NumberFormatException ignored) {}
            }
            if (!variables.isEmpty()) {
                System.out.println("✅ Loaded " + variables.size() + " global variables from disk");
            }
        } catch (Exception e) {
            System.err.println("⚠️ Failed to load global variables: " + e.getMessage());
        }
    }
    
    /**
     * Get all variables as a read-only map
     */
    public Map<String, Double> getAll() {
        // The view is read-only but live. It reflects later sets and deletes.
        return Collections.unmodifiableMap(variables);
    }
    
    /**
     * Save to disk if there are unsaved changes
     */
    public void shutdown() {
        if (dirty) saveToDisk();
    }
}
