/*
 * Keeps arbitrary values under string keys in one map and converts them on read, returning empty
 * or zero defaults instead of throwing.
 */
package com.zalronix.chartdata;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-value container with typed getters.
 */
public class ValueStore {

    /**
     * getAll returns this map itself, so changes made through it show up here.
     */
    private final Map<String, Object> values = new HashMap<>();

    // =========================================================================
    // Core Get/Set methods
    // =========================================================================

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object v = values.get(key);
        // Missing keys and null values both read as an empty string.
        return v != null ? v.toString() : "";
    }

    public int getInt(String key) {
        Object v = values.get(key);
        // Numbers are truncated, so 3.9 reads as 3, while the text "3.9" fails integer parsing and
        // reads as 0.
        if (v instanceof Number) return ((Number) v).intValue();
        // Missing or unparsable values yield 0
        try { return Integer.parseInt(v.toString()); } catch (Exception e) { return 0; }
    }

    public double getDouble(String key) {
        Object v = values.get(key);
        // Numbers convert directly and text such as "2.5" parses to 2.5.
        if (v instanceof Number) return ((Number) v).doubleValue();
        // Missing or unparsable values yield 0.0
        try { return Double.parseDouble(v.toString()); } catch (Exception e) { return 0.0; }
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        // Only text equal to true, ignoring case, reads as true, and missing keys read as false.
        if (v != null) return Boolean.parseBoolean(v.toString());
        return false;
    }

    public Map<String, Object> getAll() { return values; }
    public void setAll(Map<String, Object> newValues) {
        // Replaces all contents; passing null just empties the store.
        values.clear();
        if (newValues != null) values.putAll(newValues);
    }
}
