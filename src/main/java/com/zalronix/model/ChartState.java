/*
 * Holds the view settings of one chart (symbol, timeframe, type, scrolling, zoom, overlays, and
 * drawing-tool and indicator strings) and saves them as a Java properties text file in a
 * "chart_states" directory. Files are named from symbol and timeframe through generateFilename, so
 * save, load, delete and exists for the same pair all touch one file, and each save overwrites it.
 * toProperties and fromProperties form the round trip: lists are joined with "|" on save and split
 * on load, and missing keys fall back to the same defaults the no-argument constructor sets.
 * Failures are printed, not thrown, and load returns null when there is no file or it cannot be
 * read.
 */
package com.zalronix.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ChartState implements Serializable {
    
    /**
     * Used only by Java serialization; the file-based save and load below write Properties text
     * and do not depend on it.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * A relative path, so files land under the process's working directory.
     */
    private static final String STATES_DIR = "chart_states";
    
    // ===== INFORMACIÓN DEL GRÁFICO =====
    private String symbol;
    private String timeframe;
    private String chartType;
    
    // ===== CONFIGURACIÓN DE VISTA =====
    private boolean chartShiftEnabled;
    private double chartShiftPercentage;
    private boolean autoScrollEnabled;
    private int scrollOffset; // Posición del scroll
    private int visibleCandles;
    
    // ===== ZOOM =====
    private double verticalZoom;
    private int zoomLevel;
    
    // ===== OVERLAYS Y HERRAMIENTAS =====
    private boolean crosshairEnabled;
    private boolean gridVisible;
    private boolean volumeVisible;
    
    // ===== LÍNEAS DE DIBUJO GUARDADAS =====
    private List<String> drawingTools; // Herramientas de dibujo
    
    // ===== INDICADORES =====
    private List<String> indicators; // Lista de indicadores activos
    
    // ===== TIMESTAMP =====
    private LocalDateTime lastSaved;
    
    // ===== WINDOW/CHART ID =====
    private String windowId; // Identificador único de la ventana
    
    /**
     * Constructor vacío
     */
    public ChartState() {
        // These values match the fallbacks in fromProperties, so a file missing a key loads the
        // same value a fresh object would have.
        this.chartType = "CANDLE";
        this.chartShiftEnabled = false;
        this.chartShiftPercentage = 0.25;
        this.autoScrollEnabled = true;
        this.scrollOffset = 0;
        this.visibleCandles = 180;
        this.verticalZoom = 1.0;
        this.zoomLevel = 2;
        this.crosshairEnabled = true;
        this.gridVisible = true;
        this.volumeVisible = false;
        this.drawingTools = new ArrayList<>();
        this.indicators = new ArrayList<>();
    }
    
    /**
     * Constructor con símbolo y timeframe
     */
    public ChartState(String symbol, String timeframe) {
        // Calling this() first allocates the two lists and sets the defaults before symbol and
        // timeframe are applied.
        this();
        this.symbol = symbol;
        this.timeframe = timeframe;
        this.windowId = generateWindowId(symbol, timeframe);
    }
    
    // ===== MÉTODOS DE PERSISTENCIA =====
    
    /**
     * Guarda el estado en un archivo .chartstate
     */
    public void save() {
        try {
            File dir = new File(STATES_DIR);
            // Creates the directory, with any missing parents, on the first save.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            // The timestamp is set before toProperties runs, so the written file always carries
            // the time of this save.
            this.lastSaved = LocalDateTime.now();
            
            // The file name comes from the current symbol and timeframe. If either was changed
            // through a setter after a load, the save goes to a different file and the old one
            // stays on disk.
            String filename = STATES_DIR + "/" + getStateFilename();
            Properties props = this.toProperties();
            
            // Properties.store rewrites the whole file, and try-with-resources closes the stream
            // even if writing fails.
            try (FileOutputStream fos = new FileOutputStream(filename)) {
                props.store(fos, "Chart State - " + symbol + " " + timeframe);
            }
            
            System.out.println("\ud83d\udcbe Chart state saved: " + filename);
            
        } catch (Exception e) {
            System.err.println("\u274c Error saving chart state: " + e.getMessage());
        }
    }
    
    /**
     * Carga el estado desde un archivo .chartstate
     */
    public static ChartState load(String symbol, String timeframe) {
        try {
            String filename = STATES_DIR + "/" + generateFilename(symbol, timeframe);
            File file = new File(filename);
            
            // A missing file and a read or parse failure both return null, so callers must treat
            // null as "use defaults".
            if (!file.exists()) {
                System.out.println("\ud83d\udcc2 No saved state for " + symbol + " " + timeframe);
                return null;
            }
            
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            }
            
            // A malformed number in the file makes fromProperties throw; the outer catch turns
            // that into a null result.
            ChartState state = fromProperties(props);
            System.out.println("\ud83d\udcc2 Chart state loaded: " + filename);
            return state;
            
        } catch (Exception e) {
            System.err.println("\u274c Error loading chart state: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Elimina un archivo de estado
     */
    public static void delete(String symbol, String timeframe) {
        try {
            String filename = STATES_DIR + "/" + generateFilename(symbol, timeframe);
            File file = new File(filename);
            
            if (file.exists()) {
                // The message is printed whenever the file existed beforehand.
                file.delete();
                System.out.println("\ud83d\uddd1\ufe0f Chart state deleted: " + filename);
            }
        } catch (Exception e) {
            System.err.println("\u274c Error deleting chart state: " + e.getMessage());
        }
    }
    
    /**
     * Verifica si existe un estado guardado
     */
    public static boolean exists(String symbol, String timeframe) {
        // A pure existence check on the same file name load would use, with no output and no try
        // block.
        String filename = STATES_DIR + "/" + generateFilename(symbol, timeframe);
        return new File(filename).exists();
    }
    
    // ===== CONVERSIÓN A/DESDE PROPERTIES =====
    
    private Properties toProperties() {
        Properties props = new Properties();
        
        // Properties cannot hold null values, so a null symbol or timeframe is written as "" and
        // comes back as "" rather than null.
        props.setProperty("symbol", this.symbol != null ? this.symbol : "");
        props.setProperty("timeframe", this.timeframe != null ? this.timeframe : "");
        props.setProperty("chartType", this.chartType != null ? this.chartType : "CANDLE");
        props.setProperty("chartShiftEnabled", String.valueOf(this.chartShiftEnabled));
        props.setProperty("chartShiftPercentage", String.valueOf(this.chartShiftPercentage));
        props.setProperty("autoScrollEnabled", String.valueOf(this.autoScrollEnabled));
        props.setProperty("scrollOffset", String.valueOf(this.scrollOffset));
        props.setProperty("visibleCandles", String.valueOf(this.visibleCandles));
        props.setProperty("verticalZoom", String.valueOf(this.verticalZoom));
        props.setProperty("zoomLevel", String.valueOf(this.zoomLevel));
        props.setProperty("crosshairEnabled", String.valueOf(this.crosshairEnabled));
        props.setProperty("gridVisible", String.valueOf(this.gridVisible));
        props.setProperty("volumeVisible", String.valueOf(this.volumeVisible));
        // ["Line", "Fibo"] becomes "Line|Fibo"; an empty list becomes "", which fromProperties
        // reads back as an empty list.
        props.setProperty("drawingTools", String.join("|", this.drawingTools));
        props.setProperty("indicators", String.join("|", this.indicators));
        
        // Only written when set, but save always sets it before calling this method.
        if (this.lastSaved != null) {
            props.setProperty("lastSaved", this.lastSaved.toString());
        }
        
        return props;
    }
    
    private static ChartState fromProperties(Properties props) {
        // Starting from a default-constructed object means each key absent from the file keeps its
        // default value.
        ChartState state = new ChartState();
        
        state.symbol = props.getProperty("symbol", "");
        state.timeframe = props.getProperty("timeframe", "");
        state.chartType = props.getProperty("chartType", "CANDLE");
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text reads
        // as false.
        state.chartShiftEnabled = Boolean.parseBoolean(props.getProperty("chartShiftEnabled", "false"));
        state.chartShiftPercentage = Double.parseDouble(props.getProperty("chartShiftPercentage", "0.25"));
        state.autoScrollEnabled = Boolean.parseBoolean(props.getProperty("autoScrollEnabled", "true"));
        // Integer.parseInt throws on malformed text such as "1.5"; the exception reaches load's
        // catch and the whole load returns null.
        state.scrollOffset = Integer.parseInt(props.getProperty("scrollOffset", "0"));
        state.visibleCandles = Integer.parseInt(props.getProperty("visibleCandles", "180"));
        state.verticalZoom = Double.parseDouble(props.getProperty("verticalZoom", "1.0"));
        state.zoomLevel = Integer.parseInt(props.getProperty("zoomLevel", "2"));
        state.crosshairEnabled = Boolean.parseBoolean(props.getProperty("crosshairEnabled", "true"));
        state.gridVisible = Boolean.parseBoolean(props.getProperty("gridVisible", "true"));
        state.volumeVisible = Boolean.parseBoolean(props.getProperty("volumeVisible", "false"));
        
        // Parsear herramientas de dibujo
        String drawingToolsStr = props.getProperty("drawingTools", "");
        if (!drawingToolsStr.isEmpty()) {
            // split takes a regular expression, so the bar must be escaped. "A||B" splits to ["A",
            // "", "B"], and the empty check keeps only A and B.
            String[] tools = drawingToolsStr.split("\\|");
            for (String tool : tools) {
                if (!tool.isEmpty()) {
                    state.drawingTools.add(tool);
                }
            }
        }
        
        // Parsear indicadores
        String indicatorsStr = props.getProperty("indicators", "");
        if (!indicatorsStr.isEmpty()) {
            String[] indicators = indicatorsStr.split("\\|");
            for (String indicator : indicators) {
                if (!indicator.isEmpty()) {
                    state.indicators.add(indicator);
                }
            }
        }
        
        // Timestamp
        String lastSavedStr = props.getProperty("lastSaved");
        if (lastSavedStr != null && !lastSavedStr.isEmpty()) {
            try {
                // LocalDateTime.toString output parses back with LocalDateTime.parse; unreadable
                // text leaves lastSaved null without failing the load.
                state.lastSaved = LocalDateTime.parse(lastSavedStr);
            } catch (Exception e) {
                // Ignorar si no se puede parsear
            }
        }
        
        // A fresh id is generated, so it differs from the id the saved object had.
        state.windowId = generateWindowId(state.symbol, state.timeframe);
        
        return state;
    }
    
    // ===== UTILIDADES =====
    
    private String getStateFilename() {
        return generateFilename(this.symbol, this.timeframe);
    }
    
    private static String generateFilename(String symbol, String timeframe) {
        // Every character other than an ASCII letter, digit or underscore becomes "_": "EUR/USD"
        // with "M15" gives "EUR_USD_M15.chartstate". As a result "EUR/USD" and "EUR.USD" share one
        // file, and a null symbol yields a name starting with "null_".
        String clean = (symbol + "_" + timeframe).replaceAll("[^a-zA-Z0-9_]", "_");
        return clean + ".chartstate";
    }
    
    private static String generateWindowId(String symbol, String timeframe) {
        // Unlike the file name this is not sanitized, for example "EURUSD_H1_" followed by the
        // millisecond clock value.
        return symbol + "_" + timeframe + "_" + System.currentTimeMillis();
    }
    
    // ===== GETTERS Y SETTERS =====
    
    public String getSymbol() {
        return symbol;
    }
    
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
    
    public String getTimeframe() {
        return timeframe;
    }
    
    public void setTimeframe(String timeframe) {
        this.timeframe = timeframe;
    }
    
    public String getChartType() {
        return chartType;
    }
    
    public void setChartType(String chartType) {
        this.chartType = chartType;
    }
    
    public boolean isChartShiftEnabled() {
        return chartShiftEnabled;
    }
    
    public void setChartShiftEnabled(boolean chartShiftEnabled) {
        this.chartShiftEnabled = chartShiftEnabled;
    }
    
    public double getChartShiftPercentage() {
        return chartShiftPercentage;
    }
    
    public void setChartShiftPercentage(double chartShiftPercentage) {
        this.chartShiftPercentage = chartShiftPercentage;
    }
    
    public boolean isAutoScrollEnabled() {
        return autoScrollEnabled;
    }
    
    public void setAutoScrollEnabled(boolean autoScrollEnabled) {
        this.autoScrollEnabled = autoScrollEnabled;
    }
    
    public int getScrollOffset() {
        return scrollOffset;
    }
    
    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }
    
    public int getVisibleCandles() {
        return visibleCandles;
    }
    
    public void setVisibleCandles(int visibleCandles) {
        this.visibleCandles = visibleCandles;
    }
    
    public double getVerticalZoom() {
        return verticalZoom;
    }
    
    public void setVerticalZoom(double verticalZoom) {
        this.verticalZoom = verticalZoom;
    }
    
    public int getZoomLevel() {
        return zoomLevel;
    }
    
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }
    
    public boolean isCrosshairEnabled() {
        return crosshairEnabled;
    }
    
    public void setCrosshairEnabled(boolean crosshairEnabled) {
        this.crosshairEnabled = crosshairEnabled;
    }
    
    public boolean isGridVisible() {
        return gridVisible;
    }
    
    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }
    
    public boolean isVolumeVisible() {
        return volumeVisible;
    }
    
    public void setVolumeVisible(boolean volumeVisible) {
        this.volumeVisible = volumeVisible;
    }
    
    /**
     * Returns the live list, so changes made through it are what the next save writes.
     */
    public List<String> getDrawingTools() {
        return drawingTools;
    }
    
    /**
     * Keeps the caller's list by reference, so later changes the caller makes to it show up here
     * and in the next save.
     */
    public void setDrawingTools(List<String> drawingTools) {
        this.drawingTools = drawingTools;
    }
    
    public void addDrawingTool(String tool) {
        this.drawingTools.add(tool);
    }
    
    public void clearDrawingTools() {
        this.drawingTools.clear();
    }
    
    public List<String> getIndicators() {
        return indicators;
    }
    
    public void setIndicators(List<String> indicators) {
        this.indicators = indicators;
    }
    
    public void addIndicator(String indicator) {
        this.indicators.add(indicator);
    }
    
    public void clearIndicators() {
        this.indicators.clear();
    }
    
    public LocalDateTime getLastSaved() {
        return lastSaved;
    }
    
    public String getWindowId() {
        return windowId;
    }
    
    @Override
    public String toString() {
        // Prints only the sizes of the drawing and indicator lists, not their contents.
        return "ChartState{" +
            "symbol='" + symbol + '\'' +
            ", timeframe='" + timeframe + '\'' +
            ", chartType='" + chartType + '\'' +
            ", chartShift=" + chartShiftEnabled +
            ", autoScroll=" + autoScrollEnabled +
            ", zoomLevel=" + zoomLevel +
            ", drawings=" + drawingTools.size() +
            ", indicators=" + indicators.size() +
            '}';
    }
}
