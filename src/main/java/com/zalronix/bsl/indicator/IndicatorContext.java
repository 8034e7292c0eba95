/*
 * Keeps indicator metadata in fixed arrays of MAX_BUFFERS buffers and MAX_LEVELS levels, plus a
 * short name, display digits and a generic property map. The constructor fills every buffer slot
 * with defaults. Setters silently ignore out-of-range indices, and getters return a fallback for
 * them. The contained IndicatorBufferManager is separate storage: nothing here copies this
 * metadata into it. setProperty records any value in the map, and also forwards three known ids to
 * their typed fields.
 */
package com.zalronix.bsl.indicator;

import com.zalronix.bsl.runtime.BSLValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime context for indicator-specific metadata and values.
 * Implements buffer management and runtime bindings.
 */
public class IndicatorContext {
    
    // =======================================================================
    // BUFFER MANAGEMENT
    // =======================================================================
    
    private final IndicatorBufferManager buffers = new IndicatorBufferManager();
    
    /**
     * Always returns the same manager instance created with this context.
     */
    public IndicatorBufferManager buffers() { return buffers; }
    
    // Maximum buffers per indicator
    public static final int MAX_BUFFERS = 8;
    
    // Buffer metadata
    private final boolean[] bufferBound = new boolean[MAX_BUFFERS];
    private final int[] bufferDrawType = new int[MAX_BUFFERS];
    private final int[] bufferLineStyle = new int[MAX_BUFFERS];
    private final int[] bufferLineWidth = new int[MAX_BUFFERS];
    private final int[] bufferColor = new int[MAX_BUFFERS];
    private final String[] bufferLabel = new String[MAX_BUFFERS];
    private final double[] bufferEmptyValue = new double[MAX_BUFFERS];
    private final int[] bufferDrawBegin = new int[MAX_BUFFERS];
    private final int[] bufferShift = new int[MAX_BUFFERS];
    /**
     * Starts at 1, and setBufferCount only changes it for counts from 1 to MAX_BUFFERS.
     */
    private int bufferCount = 1;
    
    /**
     * Initialize buffer metadata with defaults.
     */
    public IndicatorContext() {
        for (int i = 0; i < MAX_BUFFERS; i++) {
            bufferBound[i] = false;
            bufferDrawType[i] = 0;
            bufferLineStyle[i] = 0;       // STYLE_SOLID
            bufferLineWidth[i] = 1;
            // Every buffer starts with color 0xFF0000; getBufferColor returns the same value for
            // out-of-range indices.
            bufferColor[i] = 0xFF0000;    // Default color
            // Labels default to "Buffer 0", "Buffer 1" and so on up to "Buffer 7".
            bufferLabel[i] = "Buffer " + i;
            bufferEmptyValue[i] = 0.0;
            bufferDrawBegin[i] = 0;
            bufferShift[i] = 0;
        }
    }
    
    // Buffer property setters
    public void setBufferBound(int buffer, boolean bound) {
        if (buffer >= 0 && buffer < MAX_BUFFERS) bufferBound[buffer] = bound;
    }
    
    public void setBufferStyle(int buffer, int drawType, int lineStyle, int lineWidth, int color) {
        if (buffer < 0 || buffer >= MAX_BUFFERS) return;
        bufferDrawType[buffer] = drawType;
        bufferLineStyle[buffer] = lineStyle;
        bufferLineWidth[buffer] = lineWidth;
        // A color of 0 leaves the current color unchanged, so this method cannot set a buffer's
        // color to 0; draw type, line style and width are always overwritten.
        if (color != 0) bufferColor[buffer] = color;
    }
    
    public void setBufferLabel(int buffer, String label) {
        // A null label is stored as an empty string, so getBufferLabel never returns null.
        if (buffer >= 0 && buffer < MAX_BUFFERS) bufferLabel[buffer] = label != null ? label : "";
    }
    
    public void setBufferEmptyValue(int buffer, double emptyValue) {
        if (buffer >= 0 && buffer < MAX_BUFFERS) bufferEmptyValue[buffer] = emptyValue;
    }
    
    public void setBufferDrawBegin(int buffer, int drawBegin) {
        if (buffer >= 0 && buffer < MAX_BUFFERS) bufferDrawBegin[buffer] = drawBegin;
    }
    
    public void setBufferShift(int buffer, int shift) {
        if (buffer >= 0 && buffer < MAX_BUFFERS) bufferShift[buffer] = shift;
    }
    
    public void setBufferCount(int count) {
        // Out-of-range counts such as 0 or 9 are ignored and keep the previous value.
        if (count > 0 && count <= MAX_BUFFERS) bufferCount = count;
    }
    
    // Buffer property getters
    public boolean isBufferBound(int buffer) {
        // Indices outside 0..MAX_BUFFERS-1 report unbound instead of throwing.
        return buffer >= 0 && buffer < MAX_BUFFERS && bufferBound[buffer];
    }
    
    public int getBufferDrawType(int buffer) {
        return buffer >= 0 && buffer < MAX_BUFFERS ? bufferDrawType[buffer] : 0;
    }
    
    public int getBufferLineStyle(int buffer) {
        return buffer >= 0 && buffer < MAX_BUFFERS ? bufferLineStyle[buffer] : 0;
    }
    
    public int getBufferLineWidth(int buffer) {
        return buffer >= 0 && buffer < MAX_BUFFERS ? bufferLineWidth[buffer] : 1;
    }
    
    public int getBufferColor(int buffer) {
        return buffer >= 0 && buffer < MAX_BUFFERS ? bufferColor[buffer] : 0xFF0000;
    }
    
    public String getBufferLabel(int buffer) {
        // The out-of-range fallback is "", not the "Buffer n" form given to valid slots.
        return buffer >= 0 && buffer < MAX_BUFFERS ? bufferLabel[buffer] : "";
    }
    
    public double getBufferEmptyValue(int buffer) {
        return buffer >= 0 && buffer < MAX_BUFFERS ? bufferEmptyValue[buffer] : 0.0;
    }
    
    public int getBufferDrawBegin(int buffer) {
        return buffer >= 0 && buffer < MAX_BUFFERS ? bufferDrawBegin[buffer] : 0;
    }
    
    public int getBufferShift(int buffer) {
        return buffer >= 0 && buffer < MAX_BUFFERS ? bufferShift[buffer] : 0;
    }
    
    public int getBufferCount() {
        return bufferCount;
    }

    // =======================================================================
    // INDICATOR PROPERTIES
    // =======================================================================

    private String shortName = "";
    /**
     * Defaults to 4; setIndicatorDigits stores any int without a range check.
     */
    private int indicatorDigits = 4;
    private static final int MAX_LEVELS = 8;
    private final double[] levelValues = new double[MAX_LEVELS];
    private final int[] levelStyles = new int[MAX_LEVELS];
    /**
     * Counts levels from 0 through the highest index set; this is not the number of distinct
     * levels set.
     */
    private int levelCount = 0;

    // Indicator property identifiers
    public static final int INDICATOR_DIGITS = 0;
    public static final int INDICATOR_HEIGHT = 1;
    public static final int INDICATOR_LEVELS = 2;
    public static final int INDICATOR_LEVELCOLOR = 3;
    public static final int INDICATOR_LEVELSTYLE = 4;
    public static final int INDICATOR_LEVELWIDTH = 5;
    public static final int INDICATOR_MINIMUM = 6;
    public static final int INDICATOR_MAXIMUM = 7;
    public static final int INDICATOR_SHORTNAME = 8;

    public void setShortName(String shortName) {
        this.shortName = shortName != null ? shortName : "";
    }

    public String getShortName() {
        return shortName;
    }

    public void setIndicatorDigits(int digits) {
        this.indicatorDigits = digits;
    }

    public int getIndicatorDigits() {
        return indicatorDigits;
    }

    public void setLevelValue(int level, double value) {
        if (level >= 0 && level < MAX_LEVELS) {
            levelValues[level] = value;
            // levelCount grows to the highest index written plus one. For example, setting level 3
            // on a fresh context makes the count 4, and levels 0 to 2 read as 0.0.
            if (level >= levelCount) levelCount = level + 1;
        }
    }

    public void setLevelStyle(int level, int style) {
        if (level >= 0 && level < MAX_LEVELS) {
            // Setting a style does not change levelCount.
            levelStyles[level] = style;
        }
    }

    /**
     * Can also hold any int set through INDICATOR_LEVELS, including values above MAX_LEVELS or
     * below 0; the level getters return 0 for indices past the arrays.
     */
    public int getLevelCount() { return levelCount; }
    public double getLevelValue(int level) {
        return level >= 0 && level < MAX_LEVELS ? levelValues[level] : 0.0;
    }
    public int getLevelStyle(int level) {
        return level >= 0 && level < MAX_LEVELS ? levelStyles[level] : 0;
    }

    // Generic property map
    private final Map<Integer, Object> properties = new ConcurrentHashMap<>();

    public void setProperty(int id, BSLValue value) {
        // The raw value is stored before routing, so getProperty returns it even for routed ids. A
        // null value throws here, because ConcurrentHashMap does not accept nulls.
        properties.put(id, value);
        // Route to specific setters
        switch (id) {
            case INDICATOR_DIGITS:
                setIndicatorDigits((int) value.asLong());
                break;
            case INDICATOR_LEVELS:
                // Assigned directly, bypassing the bounds used by setLevelValue; the long is
                // narrowed by the int cast.
                levelCount = (int) value.asLong();
                break;
            case INDICATOR_SHORTNAME:
                setShortName(value.asString());
                break;
        }
    }

    /**
     * Ids never set return a BSLValue holding 0. Ids without a case in the switch are kept only in
     * this map.
     */
    public BSLValue getProperty(int id) {
        Object v = properties.get(id);
        if (v instanceof BSLValue) {
            return (BSLValue) v;
        }
        return BSLValue.fromInt(0);
    }
}
