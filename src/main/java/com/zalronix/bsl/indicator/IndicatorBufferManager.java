/*
 * Stores references to a buffer array set and its per-buffer drawing metadata, then answers
 * lookups by buffer index. bindRuntime sets the value buffers, the count and six metadata arrays
 * together; bindRuntimeExtra sets line styles and widths separately, so either can be called
 * without the other. Each getter checks for a null array and an out-of-range index, then falls
 * back to a fixed default instead of throwing. Arrays are kept as the caller's own objects, so
 * later writes by the caller show through these getters.
 */
package com.zalronix.bsl.indicator;

/**
 * Holds runtime indicator buffer bindings.
 */
public class IndicatorBufferManager {
    private double[][] buffers;
    private int used;
    private int[] drawTypes;
    private int[] colors;
    private String[] labels;
    private int[] drawBegins;
    private int[] shifts;
    private double[] emptyValues;

    public void bindRuntime(double[][] buffers, int used,
                            int[] drawTypes, int[] colors,
                            String[] labels, int[] drawBegins,
                            int[] shifts, double[] emptyValues) {
        this.buffers = buffers;
        // The count is stored as given and is not checked against buffers.length or any other
        // array's length.
        this.used = used;
        this.drawTypes = drawTypes;
        this.colors = colors;
        this.labels = labels;
        this.drawBegins = drawBegins;
        this.shifts = shifts;
        this.emptyValues = emptyValues;
    }

    public void bindRuntimeExtra(int[] lineStyles, int[] widths) {
        this.lineStyles = lineStyles;
        this.widths = widths;
    }

    public int used() { return used; }

    /**
     * Returns the bound array itself, not a copy, so writes into it change the bound data; null
     * when nothing is bound or the index is outside the array.
     */
    public double[] values(int buffer) {
        if (buffers == null) return null;
        if (buffer < 0 || buffer >= buffers.length) return null;
        return buffers[buffer];
    }

    // Dynamic getters for drawing/metadata
    public int drawType(int buffer) {
        return (drawTypes != null && buffer >= 0 && buffer < drawTypes.length) ? drawTypes[buffer] : 0;
    }

    public int color(int buffer) {
        return (colors != null && buffer >= 0 && buffer < colors.length) ? colors[buffer] : 0;
    }

    public String label(int buffer) {
        return (labels != null && buffer >= 0 && buffer < labels.length) ? labels[buffer] : null;
    }

    public int drawBegin(int buffer) {
        return (drawBegins != null && buffer >= 0 && buffer < drawBegins.length) ? drawBegins[buffer] : 0;
    }

    public int shift(int buffer) {
        return (shifts != null && buffer >= 0 && buffer < shifts.length) ? shifts[buffer] : 0;
    }

    public double emptyValue(int buffer) {
        // Unbound or out-of-range buffers report NaN as their empty value, while the int getters
        // here fall back to 0.
        return (emptyValues != null && buffer >= 0 && buffer < emptyValues.length) ? emptyValues[buffer] : Double.NaN;
    }

    // Line style and width
    private int[] lineStyles;
    private int[] widths;

    public int lineStyle(int buffer) {
        return (lineStyles != null && buffer >= 0 && buffer < lineStyles.length) ? lineStyles[buffer] : 0;
    }

    public int width(int buffer) {
        // Width falls back to 1 rather than 0, so an unbound buffer still reports a drawable line
        // width.
        return (widths != null && buffer >= 0 && buffer < widths.length) ? widths[buffer] : 1;
    }
}
