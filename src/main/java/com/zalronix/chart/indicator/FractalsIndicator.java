package com.zalronix.chart.indicator;

import com.zalronix.chart.data.CandleData;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Fractals Indicator
 * 
 * Finds local highs (up fractals) and local lows (down fractals) on the
 * price chart and marks them with arrows.
 */
public class FractalsIndicator extends Indicator {
    
    private int period = 5; // Period for fractal detection (usually 5)
    private List<FractalPoint> upFractals = new ArrayList<>();
    private List<FractalPoint> downFractals = new ArrayList<>();
    private List<Double> values = new ArrayList<>(); // For compatibility
    
    // Display settings
    private Color upFractalColor = Color.LIME;
    private Color downFractalColor = Color.RED;
    private double arrowSize = 8;
    
    /**
     * Creates Fractals indicator with default period 5
     */
    public FractalsIndicator() {
        super("FRACTALS", "Fractals", IndicatorType.ON_PRICE_CHART);
    }
    
    /**
     * Creates Fractals indicator with custom period
     * @param period Period for fractal detection (odd number)
     */
    public FractalsIndicator(int period) {
        // Calling this() first keeps the same id, name and chart type as the default constructor.
        this();
        // This assigns the field directly and skips the positive-and-odd check in setPeriod, so an
        // even or non-positive period is kept as given.
        this.period = period;
    }
    
    @Override
    public boolean requiresVolumeData() {
        return false;
    }
    
    @Override
    public int getRequiredHistorySize() {
        // With period 5 this asks for 11 candles, more than the 5 that a single detection window
        // needs.
        return period * 2 + 1; // Need enough data to detect fractals
    }
    
    @Override
    public void calculate(List<CandleData> priceData) {
        values.clear();
        upFractals.clear();
        downFractals.clear();
        
        // The lists are cleared before this check, so a series that cannot be calculated leaves no
        // fractals from an earlier run.
        if (!canCalculate(priceData)) {
            calculated = false;
            return;
        }
        
        // Detect fractals
        int halfPeriod = period / 2;
        
        // Candidates run from halfPeriod to size-1-halfPeriod so every neighbour window stays
        // inside the list. With period 5 and 10 candles, halfPeriod is 2 and indices 2 through 7
        // are tested.
        for (int i = halfPeriod; i < priceData.size() - halfPeriod; i++) {
            CandleData current = priceData.get(i);
            
            // Check for UP fractal (high point)
            if (isUpFractal(priceData, i, halfPeriod)) {
                upFractals.add(new FractalPoint(i, current.getHigh(), FractalType.UP));
                values.add(current.getHigh()); // For compatibility
            }
            
            // Check for DOWN fractal (low point)
            if (isDownFractal(priceData, i, halfPeriod)) {
                downFractals.add(new FractalPoint(i, current.getLow(), FractalType.DOWN));
                values.add(current.getLow()); // For compatibility
            }
        }
        
        updateMinMaxValues(values);
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }
    
    @Override
    public void draw(GraphicsContext gc, double chartWidth, double chartHeight,
                    int visibleHistoryStart, int offsetHistory, double candleWidth,
                    List<CandleData> priceData, double minPrice, double maxPrice) {
        
        if (upFractals.isEmpty() && downFractals.isEmpty()) return;
        
        // Prevent division by zero
        double priceRange = maxPrice - minPrice;
        if (priceRange <= 0) return;
        
        // Draw fractal arrows
        drawUpFractals(gc, candleWidth, minPrice, maxPrice, chartHeight, visibleHistoryStart);
        drawDownFractals(gc, candleWidth, minPrice, maxPrice, chartHeight, visibleHistoryStart);
    }
    
    @Override
    public String getValueAt(int index) {
        // Return any fractal at this index
        for (FractalPoint fractal : upFractals) {
            if (fractal.getIndex() == index) {
                // Up fractals are searched first, so an index that holds both kinds reports only
                // the up value here.
                return formatValue(fractal.getValue()) + " ▲";
            }
        }
        
        for (FractalPoint fractal : downFractals) {
            if (fractal.getIndex() == index) {
                return formatValue(fractal.getValue()) + " ▼";
            }
        }
        
        return "N/A";
    }
    
    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        
        // Check for up fractal
        for (FractalPoint fractal : upFractals) {
            if (fractal.getIndex() == index) {
                allValues.put("Up Fractal", formatValue(fractal.getValue()));
                break;
            }
        }
        
        // Check for down fractal
        for (FractalPoint fractal : downFractals) {
            if (fractal.getIndex() == index) {
                allValues.put("Down Fractal", formatValue(fractal.getValue()));
                break;
            }
        }
        
        if (allValues.isEmpty()) {
            allValues.put("Fractals", "N/A");
        }
        
        return allValues;
    }
    
    @Override
    public Indicator createCopy() {
        // Computed fractal lists are not copied, so the copy starts empty until calculate runs.
        FractalsIndicator copy = new FractalsIndicator(this.period);
        
        // Copy basic properties
        copy.setVisible(this.isVisible());
        copy.setPrecision(this.getPrecision());
        
        // Copy display settings
        copy.upFractalColor = this.upFractalColor;
        copy.downFractalColor = this.downFractalColor;
        copy.arrowSize = this.arrowSize;
        
        return copy;
    }
    
    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("period")) {
            Object periodObj = settings.get("period");
            // Integer and numeric-string values are accepted. Any other type is ignored, and the
            // call still ends with invalidate().
            if (periodObj instanceof Integer) {
                setPeriod((Integer) periodObj);
            } else if (periodObj instanceof String) {
                try {
                    int newPeriod = Integer.parseInt((String) periodObj);
                    setPeriod(newPeriod);
                } catch (NumberFormatException e) {
                    System.err.println("Invalid period value: " + periodObj);
                }
            }
        }
        
        if (settings.containsKey("upFractalColor")) {
            Object colorObj = settings.get("upFractalColor");
            if (colorObj instanceof Color) {
                setUpFractalColor((Color) colorObj);
            }
        }
        
        if (settings.containsKey("downFractalColor")) {
            Object colorObj = settings.get("downFractalColor");
            if (colorObj instanceof Color) {
                setDownFractalColor((Color) colorObj);
            }
        }
        
        if (settings.containsKey("arrowSize")) {
            Object sizeObj = settings.get("arrowSize");
            if (sizeObj instanceof Double) {
                arrowSize = (Double) sizeObj;
            } else if (sizeObj instanceof String) {
                try {
                    arrowSize = Double.parseDouble((String) sizeObj);
                } catch (NumberFormatException e) {
                    System.err.println("Invalid arrow size value: " + sizeObj);
                }
            }
        }
        
        if (settings.containsKey("visible")) {
            Object visibleObj = settings.get("visible");
            if (visibleObj instanceof Boolean) {
                setVisible((Boolean) visibleObj);
            }
        }
        
        // Invalidate cache to recalculate with new settings
        invalidate();
    }
    
    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("period", period);
        settings.put("upFractalColor", upFractalColor);
        settings.put("downFractalColor", downFractalColor);
        settings.put("arrowSize", arrowSize);
        settings.put("visible", isVisible());
        settings.put("precision", getPrecision());
        return settings;
    }
    
    // ===== FRACTAL DETECTION =====
    
    /**
     * Checks if current index is an up fractal (high point)
     */
    private boolean isUpFractal(List<CandleData> data, int index, int halfPeriod) {
        double currentHigh = data.get(index).getHigh();
        
        // Check if current high is higher than all surrounding highs
        for (int i = index - halfPeriod; i <= index + halfPeriod; i++) {
            // The comparison is strict: a neighbour with an equal high disqualifies the bar, so a
            // flat top of two equal highs yields no up fractal.
            if (i != index && data.get(i).getHigh() >= currentHigh) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Checks if current index is a down fractal (low point)
     */
    private boolean isDownFractal(List<CandleData> data, int index, int halfPeriod) {
        double currentLow = data.get(index).getLow();
        
        // Check if current low is lower than all surrounding lows
        for (int i = index - halfPeriod; i <= index + halfPeriod; i++) {
            // An equal neighbouring low also disqualifies the bar, so equal lows produce no down
            // fractal.
            if (i != index && data.get(i).getLow() <= currentLow) {
                return false;
            }
        }
        
        return true;
    }
    
    // ===== DRAWING METHODS =====
    
    /**
     * Draws up fractals (arrows above high points)
     */
    private void drawUpFractals(GraphicsContext gc, double candleWidth, 
                               double minPrice, double maxPrice, double chartHeight,
                               int visibleHistoryStart) {
        
        gc.setFill(upFractalColor);
        
        for (FractalPoint fractal : upFractals) {
            int visibleIndex = fractal.getIndex() - visibleHistoryStart;
            // Only bars left of the visible start are skipped. Bars to the right are still drawn,
            // and they may land past the chart width.
            if (visibleIndex < 0) continue;
            
            double x = visibleIndex * candleWidth + candleWidth / 2;
            // Price maps linearly to canvas height: minPrice maps to the bottom and maxPrice to
            // the top. The caller has already rejected a zero range.
            double y = chartHeight - ((fractal.getValue() - minPrice) / (maxPrice - minPrice)) * chartHeight;
            
            // Draw arrow above the fractal point
            y -= arrowSize;
            drawUpArrow(gc, x, y);
        }
    }
    
    /**
     * Draws down fractals (arrows below low points)
     */
    private void drawDownFractals(GraphicsContext gc, double candleWidth, 
                                 double minPrice, double maxPrice, double chartHeight,
                                 int visibleHistoryStart) {
        
        gc.setFill(downFractalColor);
        
        for (FractalPoint fractal : downFractals) {
            int visibleIndex = fractal.getIndex() - visibleHistoryStart;
            if (visibleIndex < 0) continue;
            
            double x = visibleIndex * candleWidth + candleWidth / 2;
            double y = chartHeight - ((fractal.getValue() - minPrice) / (maxPrice - minPrice)) * chartHeight;
            
            // Draw arrow below the fractal point
            y += arrowSize;
            drawDownArrow(gc, x, y);
        }
    }
    
    /**
     * Draws an up-pointing arrow (for up fractals)
     */
    private void drawUpArrow(GraphicsContext gc, double x, double y) {
        // The base width is fixed at 8 pixels, so only the arrow height follows arrowSize.
        double[] xPoints = {x, x - 4, x + 4};
        double[] yPoints = {y, y + arrowSize, y + arrowSize};
        
        gc.fillPolygon(xPoints, yPoints, 3);
    }
    
    /**
     * Draws a down-pointing arrow (for down fractals)
     */
    private void drawDownArrow(GraphicsContext gc, double x, double y) {
        double[] xPoints = {x, x - 4, x + 4};
        double[] yPoints = {y, y - arrowSize, y - arrowSize};
        
        gc.fillPolygon(xPoints, yPoints, 3);
    }
    
    // ===== GETTERS AND SETTERS =====
    
    public int getPeriod() {
        return period;
    }
    
    public void setPeriod(int period) {
        // Rejected values are ignored silently, leaving the previous period and cache state
        // unchanged.
        if (period > 0 && period % 2 == 1) { // Must be positive and odd
            this.period = period;
            invalidate();
        }
    }
    
    public Color getUpFractalColor() {
        return upFractalColor;
    }
    
    public void setUpFractalColor(Color upFractalColor) {
        this.upFractalColor = upFractalColor;
    }
    
    public Color getDownFractalColor() {
        return downFractalColor;
    }
    
    public void setDownFractalColor(Color downFractalColor) {
        this.downFractalColor = downFractalColor;
    }
    
    public double getArrowSize() {
        return arrowSize;
    }
    
    public void setArrowSize(double arrowSize) {
        // setArrowSize clamps to 2–20, but applySettings assigns arrowSize directly, so values
        // from a settings map bypass this range.
        this.arrowSize = Math.max(2, Math.min(20, arrowSize)); // Limit to range 2-20
    }
    
    /**
     * Gets list of up fractal points
     */
    public List<FractalPoint> getUpFractals() {
        // This returns a new list, so callers cannot change the internal list. The FractalPoint
        // objects are immutable.
        return new ArrayList<>(upFractals);
    }
    
    /**
     * Gets list of down fractal points
     */
    public List<FractalPoint> getDownFractals() {
        return new ArrayList<>(downFractals);
    }
    
    /**
     * Gets the most recent up fractal
     */
    public FractalPoint getLastUpFractal() {
        // The last element is the most recent one, because calculate adds fractals in increasing
        // index order.
        return upFractals.isEmpty() ? null : upFractals.get(upFractals.size() - 1);
    }
    
    /**
     * Gets the most recent down fractal
     */
    public FractalPoint getLastDownFractal() {
        return downFractals.isEmpty() ? null : downFractals.get(downFractals.size() - 1);
    }
    
    /**
     * Checks if any up fractal exists (barsBack is not used)
     */
    public boolean hasRecentUpFractal(int barsBack) {
        // barsBack is not read. This is true whenever any up fractal exists.
        if (upFractals.isEmpty()) return false;
        
        FractalPoint lastFractal = getLastUpFractal();
        return lastFractal != null;
    }
    
    /**
     * Checks if any down fractal exists (barsBack is not used)
     */
    public boolean hasRecentDownFractal(int barsBack) {
        if (downFractals.isEmpty()) return false;
        
        FractalPoint lastFractal = getLastDownFractal();
        return lastFractal != null;
    }
    
    // ===== INNER CLASSES =====
    
    /**
     * Represents a fractal point
     */
    public static class FractalPoint {
        private final int index;
        private final double value;
        private final FractalType type;
        
        public FractalPoint(int index, double value, FractalType type) {
            this.index = index;
            this.value = value;
            this.type = type;
        }
        
        public int getIndex() {
            return index;
        }
        
        public double getValue() {
            return value;
        }
        
        public FractalType getType() {
            return type;
        }
        
        @Override
        public String toString() {
            return String.format("Fractal{index=%d, value=%.5f, type=%s}", index, value, type);
        }
    }
    
    /**
     * Types of fractals
     */
    public enum FractalType {
        UP,   // High point (resistance)
        DOWN  // Low point (support)
    }
}
