/*
 * Keeps one chart's view settings as fields and moves them to and from Java Properties files.
 * These settings are chart type, shift, zoom, scroll, grid, crosshair, Ask line and colors. There
 * are two kinds of file: a per-chart state file whose path ProfileManager builds from chartId,
 * symbol and timeframe, and named ".template" files in one shared templates directory. Each loader
 * parses every key with a fallback default and writes it into the fields. It then passes
 * indicator, drawing-tool and robot data to the import and BSLEngine calls, and calls redrawAll
 * last so the view reflects the new fields. The grid setters redraw and then call saveChartState.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.BSLIndicatorEngine;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.controller.MainController;
import com.zalronix.platform.PlatformPaths;
import com.zalronix.service.ProfileManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javafx.animation.PauseTransition;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.util.Duration;

public class SimpleChartController {

    /**
     * Stored with name() and read back with valueOf, so renaming a constant makes files that hold
     * the old name fall back to CANDLE.
     */
    public enum ChartType {
        CANDLE, BAR, LINE
    }

    private MainController mainController;
    private String symbol = "EURUSD";
    private String timeframe = "H1";
    private String chartId = null;
    private ChartType currentChartType = ChartType.CANDLE;

    /**
     * Starts at 200, but both loaders fall back to 180 when the key is absent, and
     * createDefaultTemplate also sets 180.
     */
    private int visibleCandles = 200;
    /**
     * Only loadChartState reads this from a file; templates neither write nor read it.
     */
    private int scrollOffset = 0;
    private double verticalZoom = 1.0;
    private boolean autoScroll = false;
    private boolean chartShiftEnabled = false;
    /**
     * Written and read as a plain decimal string. The 0.12 default is repeated in both loaders and
     * in createDefaultTemplate, so changing it means changing all four places.
     */
    private double chartShiftPercentage = 0.12;
    /**
     * Stays null until setupShiftBadge runs, which is why every visibility change is guarded with
     * a null check.
     */
    private Polygon shiftBadge;

    private boolean crosshairEnabled = true;

    private final List<Indicator> activeIndicators = new ArrayList<>();

    private boolean showGrid = true;
    private boolean showOhlc = true;
    /**
     * Starts at 3, which matches the loaders' fallback, while createDefaultTemplate sets 4.
     */
    private int currentZoomLevel = 3;
    /** Affiche la ligne horizontale Ask (prix d'achat) sur le chart */
    private boolean showAskLine = false;

    /**
     * Resolved once, when the class is initialised; every template method joins this absolute path
     * with "/" and the template name.
     */
    private static final String TEMPLATES_DIR = getTemplatesDirectory();

    private boolean showVolumes = false;
    /**
     * The fallback strings in loadChartState repeat these defaults, so the two must be kept in
     * step.
     */
    private Color bullColor = Color.web("#0000FF");
    private Color bearColor = Color.web("#FF0000");
    private Color backgroundColor = Color.WHITE;
    private Color gridColor = Color.web("#E8E8E8");
    private Color textColor = Color.web("#333333");
    private Color lineColor = Color.web("#2196F3");
    /**
     * Color.GREEN is #008000, which is why loadChartState uses "#008000" as the fallback for
     * volumeColor.
     */
    private Color volumeColor = Color.GREEN;

    private static SimpleChartController instance;

    /**
     * Charge l'état complet du graphique depuis un fichier .chartstate
     */
    public void loadChartState() {
        System.out.println("\ud83d\udcc2 loadChartState() called for chartId=" + chartId);
        // A null or empty chartId returns before any field changes, so the chart keeps its current
        // settings.
        if (chartId == null || chartId.isEmpty()) {
            System.out.println("   \u26a0\ufe0f chartId not set, skipping load");
            return;
        }
        
        try {
            String filename = getChartStateFilename();
            File file = new File(filename);
    System.out.println("   Looking for: " + file.getAbsolutePath());
            // A missing file is not treated as an error; the method returns with every field
            // untouched and no redraw.
            if (!file.exists()) {
    System.out.println("   \u274c File does not exist");
                return;
            }
            System.out.println("   \u2705 File found, loading...");
            
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            }
            
            // 1. TYPE DE GRAPHIQUE
            String chartTypeStr = props.getProperty("chartType", "CANDLE");
            // valueOf throws for any string that is not an exact constant name. For example,
            // "Candle" fails because of its case, and the chart type becomes CANDLE.
            try {
                this.currentChartType = ChartType.valueOf(chartTypeStr);
            } catch (Exception e) {
                this.currentChartType = ChartType.CANDLE;
            }
            
            // 2. CHART SHIFT
            this.chartShiftEnabled = Boolean.parseBoolean(props.getProperty("chartShiftEnabled", "false"));
            // A malformed number here is not caught locally. The outer catch ends the load,
            // leaving the chart type and shift flag already applied and everything after them
            // unchanged.
            this.chartShiftPercentage = Double.parseDouble(props.getProperty("chartShiftPercentage", "0.12"));
            
            // Only the enabled case is handled here. When the flag is false, an existing badge
            // keeps whatever visibility it already had.
            if (chartShiftEnabled) {
                setupShiftBadge();
                updateShiftBadgePosition();
                if (shiftBadge != null) shiftBadge.setVisible(true);
            }
            
            // 3. ZOOM ET DÉFILEMENT
            this.autoScroll = Boolean.parseBoolean(props.getProperty("autoScrollEnabled", "false"));
            this.scrollOffset = Integer.parseInt(props.getProperty("scrollOffset", "0"));
            this.visibleCandles = Integer.parseInt(props.getProperty("visibleCandles", "180"));
            this.verticalZoom = Double.parseDouble(props.getProperty("verticalZoom", "1.0"));
            this.currentZoomLevel = Integer.parseInt(props.getProperty("zoomLevel", "3"));
            
            // 4. CROSSHAIR
            this.crosshairEnabled = Boolean.parseBoolean(props.getProperty("crosshairEnabled", "true"));
            
            // 5. GRILLE
            this.showGrid = Boolean.parseBoolean(props.getProperty("gridVisible", "true"));
            
            
            // Ligne Ask
            this.showAskLine = Boolean.parseBoolean(props.getProperty("showAskLine", "false"));
// 6. COULEURS
            String bgColor = props.getProperty("backgroundColor", null);
            // Colors are restored only when the file has a backgroundColor key; the other six
            // colors then use their defaults if missing. If a value such as bullColor is
            // malformed, background, text and grid have already changed, bull, bear, line and
            // volume keep their old values, and the two update calls are skipped.
            if (bgColor != null) {
                try {
                    this.backgroundColor = Color.web(bgColor);
                    this.textColor = Color.web(props.getProperty("textColor", "#333333"));
                    this.gridColor = Color.web(props.getProperty("gridColor", "#E8E8E8"));
                    this.bullColor = Color.web(props.getProperty("bullColor", "#0000FF"));
                    this.bearColor = Color.web(props.getProperty("bearColor", "#FF0000"));
                    this.lineColor = Color.web(props.getProperty("lineColor", "#2196F3"));
                    this.volumeColor = Color.web(props.getProperty("volumeColor", "#008000"));
                    updateCurrentPriceLineColor();
                    updateCornerBoxColor();
                    System.out.println("   \ud83c\udfa8 Colors restored: bg=" + bgColor);
                } catch (Exception e) {
                    System.out.println("   \u26a0\ufe0f Error parsing colors, using defaults");
                }
            }
            
            // 7. INDICATEURS (depuis chartstate)
            String indicatorsJson = props.getProperty("indicatorsJson");
            // An absent key, an empty string or "[]" all skip the import. Indicators already on
            // the chart are therefore left in place, not cleared.
            if (indicatorsJson != null && !indicatorsJson.isEmpty() && !indicatorsJson.equals("[]")) {
                System.out.println("   \ud83d\udcca Restoring indicators from chartstate...");
                importIndicatorsFromJson(indicatorsJson);
            }
            
            // 8. OUTILS DE DESSIN (depuis chartstate)
            String drawingToolsJson = props.getProperty("drawingToolsJson");
            if (drawingToolsJson != null && !drawingToolsJson.isEmpty() && !drawingToolsJson.equals("[]")) {
                System.out.println("   \ud83c\udfa8 Restoring drawing tools from chartstate...");
                importDrawingToolsFromJson(drawingToolsJson);
            }
            
            // 9. ROBOT ATTACHÉ (depuis chartstate)
            // Robot restored ON, with autoTrade disabled
            String attachedRobot = props.getProperty("attachedRobot");
            // The robot's inputs and file path are read now, while the Properties object is in
            // scope. The lambda then captures them as effectively final locals.
            if (attachedRobot != null && !attachedRobot.isEmpty()) {
                System.out.println("   \ud83e\udd16 Restoring robot: " + attachedRobot);
                
                // Get saved robot inputs and file path from chartstate
                String robotInputsJson = props.getProperty("robotInputsJson");
                String robotFilePath = props.getProperty("robotFilePath");
                
                // Delay attachment by 2 seconds
                PauseTransition delay = new PauseTransition(Duration.millis(2000));
                delay.setOnFinished(e -> {
                    try {
                        BSLEngine engine = BSLEngine.getInstance();
                        
                        // Re-attach robot with saved inputs and file path
                        engine.attachRobotFromTemplate(symbol, attachedRobot, 
                            robotInputsJson != null ? robotInputsJson : "{}",
                            robotFilePath);
                        
                        // Get the robot key from BSLEngine
                        String restoredKey = "restored_" + symbol;
                        try {
                            // Reads BSLEngine's private activeRobots map by reflection and takes
                            // the key of the first entry whose value has a "symbol" field equal to
                            // this chart's symbol. The catch sits outside the loop, so one
                            // instance without a "symbol" field ends the whole search and the
                            // fallback key is kept.
                            Field activeRobotsField = engine.getClass().getDeclaredField("activeRobots");
                            activeRobotsField.setAccessible(true);
                            @SuppressWarnings("unchecked")
                            Map<String, Object> activeRobots = (Map<String, Object>) activeRobotsField.get(engine);
                            for (Map.Entry<String, Object> entry : activeRobots.entrySet()) {
                                Object instance = entry.getValue();
                                Field symbolField = instance.getClass().getDeclaredField("symbol");
                                symbolField.setAccessible(true);
                                // Calling equals on this chart's symbol means a null symbol field
                                // on an instance simply does not match.
                                if (symbol.equals(symbolField.get(instance))) {
                                    restoredKey = entry.getKey();
                                    break;
                                }
                            }
                        } catch (Exception ignored) {}
                        
                        // autoTrade = FALSE (robot is ON but not trading automatically)
                        attachRobot(attachedRobot, restoredKey, false);
                        
                        System.out.println("   \u2705 Robot restored: " + attachedRobot + " [ON but NOT auto-trading]");
                    } catch (Exception ex) {
                        System.err.println("   \u26a0\ufe0f Robot restore failed: " + ex.getMessage());
                    }
                });
                delay.play();
            }
            
            // 10. Synchroniser les composants UI
            if (mainController != null) {
                try {
                    mainController.syncToolbarToChart(this);
                } catch (Exception e) {
                    // Erreurs de synchronisation ignorées
                }
            }
            
            // 11. Redessiner
            redrawAll();
            
            System.out.println("\u2705 Chart state loaded: " + filename);
            System.out.println("   Type: " + currentChartType + ", Shift: " + chartShiftEnabled 
                + ", Zoom: " + currentZoomLevel + ", AutoScroll: " + autoScroll);
            
        } catch (Exception e) {
            System.err.println("\u274c Error loading chart state: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Sauvegarde l'état du graphique
     */
    public void autoSaveState() {
        // Just forwards to saveChartState.
        saveChartState();
    }
    
    /**
     * Charge l'état du graphique
     */
    public void autoLoadState() {
        // Just forwards to loadChartState, with the same chartId and missing-file checks.
        loadChartState();
    }
    
    // ==================== GESTION CHART.STATE ====================
    
    public void setChartId(String chartId) {
        this.chartId = chartId;
        System.out.println("\ud83d\udccc Chart ID set: " + chartId);
    }
    
    public String getChartId() {
        return chartId;
    }
    
    private String getChartStateFilename() {
        // Computed on every call from the current chartId, symbol and timeframe, never cached.
        // Changing any of these before saving or loading affects which path is passed to
        // ProfileManager.
        return ProfileManager.getInstance().getChartStatePath(chartId, symbol, timeframe);
    }
    
    /**
     * Vérifie si un fichier .chartstate existe pour ce chart
     */
    public boolean hasSavedState() {
        return new File(getChartStateFilename()).exists();
    }
    
    /**
     * Supprime le fichier .chartstate (reset)
     */
    public void deleteSavedState() {
        try {
            String filename = getChartStateFilename();
            File file = new File(filename);
            if (file.exists()) {
                file.delete();
                System.out.println("\ud83d\uddd1\ufe0f Chart state deleted: " + filename);
            }
        } catch (Exception e) {
            System.err.println("\u274c Error deleting chart state: " + e.getMessage());
        }
    }
    
    // ==================== GESTION DES TEMPLATES ====================
    
    private static String getTemplatesDirectory() {
        return PlatformPaths.getTemplatesDir().getAbsolutePath();
    }
    
    /**
     * Sauvegarde le template actuel avec un nom spécifique
     * (type, zoom, couleurs, indicateurs, dessins, robot)
     */
    public void saveAsTemplate(String templateName) {
        try {
            // mkdirs' result is not checked. If the directory still cannot be created, the
            // FileOutputStream below throws and the outer catch logs the error.
            File dir = new File(TEMPLATES_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            Properties props = new Properties();
            
            // ===== 1. MÉTADONNÉES =====
            props.setProperty("name", templateName);
            
            // ===== 2. TYPE & TIMEFRAME =====
            props.setProperty("chartType", currentChartType.name());
            // A null timeframe is stored as "H1", so a loaded template never receives a null
            // timeframe from this key.
            props.setProperty("timeframe", timeframe != null ? timeframe : "H1");
            
            // ===== 3. CHART SHIFT =====
            props.setProperty("chartShiftEnabled", String.valueOf(chartShiftEnabled));
            props.setProperty("chartShiftPercentage", String.valueOf(chartShiftPercentage));
            
            // ===== 4. ZOOM & AFFICHAGE =====
            props.setProperty("visibleCandles", String.valueOf(visibleCandles));
            props.setProperty("verticalZoom", String.valueOf(verticalZoom));
            props.setProperty("zoomLevel", String.valueOf(currentZoomLevel));
            props.setProperty("crosshairEnabled", String.valueOf(crosshairEnabled));
            props.setProperty("gridVisible", String.valueOf(showGrid));
            props.setProperty("showAskLine", String.valueOf(showAskLine));
            props.setProperty("showVolumes", String.valueOf(showVolumes));
            props.setProperty("showOhlc", String.valueOf(showOhlc));
            // Stored under "autoScroll". loadTemplate reads that same key but defaults it to true,
            // while the field itself starts false.
            props.setProperty("autoScroll", String.valueOf(autoScroll));
            
            // ===== 5. COULEURS =====
            props.setProperty("bullColor", colorToHex(bullColor));
            props.setProperty("bearColor", colorToHex(bearColor));
            if (backgroundColor != null)
                props.setProperty("backgroundColor", colorToHex(backgroundColor));
            if (gridColor != null)
                props.setProperty("gridColor", colorToHex(gridColor));
            
            // ===== 6. INDICATEURS (JSON) =====
            String indicatorsJson = exportIndicatorsToJson();
            if (indicatorsJson != null && !indicatorsJson.isEmpty() && !indicatorsJson.equals("[]")) {
                props.setProperty("indicatorsJson", indicatorsJson);
            }
            
            // ===== 7. OUTILS DE DESSIN (JSON) =====
            String drawingToolsJson = exportDrawingToolsToJson();
            if (drawingToolsJson != null && !drawingToolsJson.isEmpty() && !drawingToolsJson.equals("[]")) {
                props.setProperty("drawingToolsJson", drawingToolsJson);
            }
            
            // ===== 8. ROBOT ATTACHÉ (Nom + Paramètres) =====
            try {
                BSLEngine engine = BSLEngine.getInstance();
                String attachedRobotName = engine.getAttachedRobotName(symbol);
                if (attachedRobotName != null && !attachedRobotName.isEmpty()) {
                    props.setProperty("attachedRobot", attachedRobotName);
                    
                    // Sauvegarder les paramètres du robot
                    String robotInputsJson = engine.getAttachedRobotInputsJson(symbol);
                    if (robotInputsJson != null && !robotInputsJson.isEmpty()) {
                        props.setProperty("robotInputsJson", robotInputsJson);
                    }
                    System.out.println("   \ud83e\udd16 Robot saved: " + attachedRobotName);
                }
            } catch (Exception e) {
                // Ignorer si BSLEngine non disponible
            }
            
            // ===== 9. COULEURS 3 =====
            if (textColor != null)
                props.setProperty("textColor", colorToHex(textColor));
            if (lineColor != null)
                props.setProperty("lineColor", colorToHex(lineColor));
            if (volumeColor != null)
                props.setProperty("volumeColor", colorToHex(volumeColor));
            
            // ===== 10. SAUVEGARDER =====
            String filename = TEMPLATES_DIR + "/" + templateName + ".template";
            try (FileOutputStream fos = new FileOutputStream(filename)) {
                // Properties.store writes a comment header and escapes keys and values. Because
                // Properties is hash-based, the key order in the file is not fixed.
                props.store(fos, "Chart Template - " + templateName);
            }
            
            // Log avec détails
            int builtInIndicators = activeIndicators.size();
            int bslIndicators = 0;
            try {
                bslIndicators = BSLIndicatorEngine.getInstance().getIndicators(chartId, symbol, getTimeframeMinutes()).size();
            } catch (Exception e) {}
            System.out.println("\ud83d\udcbe Template saved: " + templateName + " (TF=" + timeframe + ", built-in=" + builtInIndicators + ", BSL=" + bslIndicators + ")");
            
        } catch (Exception e) {
            System.err.println("\u274c Error saving template: " + e.getMessage());
        }
    }
    
    /**
     * Charge un template et l'applique au graphique
     * (type, zoom, couleurs, indicateurs, dessins, robot)
     */
    public void loadTemplate(String templateName) {
        try {
            String filename = TEMPLATES_DIR + "/" + templateName + ".template";
            File file = new File(filename);
            
            // A missing template returns before any field changes, so nothing is redrawn.
            if (!file.exists()) {
                System.out.println("\ud83d\udcc2 Template not found: " + templateName);
                return;
            }
            
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            }
            
            // ===== 1. TYPE DE GRAPHIQUE =====
            String chartTypeStr = props.getProperty("chartType", "CANDLE");
            try {
                currentChartType = ChartType.valueOf(chartTypeStr);
            } catch (Exception e) {
                currentChartType = ChartType.CANDLE;
            }
            
            // ===== 2. CHART SHIFT =====
            chartShiftEnabled = Boolean.parseBoolean(props.getProperty("chartShiftEnabled", "false"));
            chartShiftPercentage = Double.parseDouble(props.getProperty("chartShiftPercentage", "0.12"));
            
            // Unlike loadChartState, both branches are handled here, so a template with the shift
            // disabled hides an existing badge.
            if (chartShiftEnabled) {
                setupShiftBadge();
                updateShiftBadgePosition();
                if (shiftBadge != null) shiftBadge.setVisible(true);
            } else {
                if (shiftBadge != null) shiftBadge.setVisible(false);
            }
            
            // ===== 3. ZOOM ET AFFICHAGE =====
            visibleCandles = Integer.parseInt(props.getProperty("visibleCandles", "180"));
            verticalZoom = Double.parseDouble(props.getProperty("verticalZoom", "1.0"));
            currentZoomLevel = Integer.parseInt(props.getProperty("zoomLevel", "3"));
            crosshairEnabled = Boolean.parseBoolean(props.getProperty("crosshairEnabled", "true"));
            showGrid = Boolean.parseBoolean(props.getProperty("gridVisible", "true"));
            showAskLine = Boolean.parseBoolean(props.getProperty("showAskLine", "false"));
            showVolumes = Boolean.parseBoolean(props.getProperty("showVolumes", "false"));
            showOhlc = Boolean.parseBoolean(props.getProperty("showOhlc", "true"));
            // Defaults to true when the key is missing, unlike the field default and
            // loadChartState, which both fall back to false.
            autoScroll = Boolean.parseBoolean(props.getProperty("autoScroll", "true"));
            
            // ===== 4. COULEURS =====
            String bullHex = props.getProperty("bullColor");
            // hexToColor turns a malformed value into WHITE, not an exception. A bad bullColor
            // therefore paints white candles and the load continues, unlike the color block in
            // loadChartState.
            if (bullHex != null) bullColor = hexToColor(bullHex);
            
            String bearHex = props.getProperty("bearColor");
            if (bearHex != null) bearColor = hexToColor(bearHex);
            
            String bgHex = props.getProperty("backgroundColor");
            if (bgHex != null) backgroundColor = hexToColor(bgHex);
            
            String gridHex = props.getProperty("gridColor");
            if (gridHex != null) gridColor = hexToColor(gridHex);
            
            // ===== 5. TIMEFRAME =====
            String savedTimeframe = props.getProperty("timeframe");
            // changeTimeframe is called only when the saved value is non-empty and differs from
            // the current one. It runs before the indicator, drawing and robot steps, so those run
            // after it returns.
            if (savedTimeframe != null && !savedTimeframe.isEmpty() && !savedTimeframe.equals(timeframe)) {
                System.out.println("   \ud83d\udcca Applying timeframe: " + savedTimeframe);
                changeTimeframe(savedTimeframe);
            }
            
            // ===== 6. INDICATEURS (restaurer depuis JSON) =====
            String indicatorsJson = props.getProperty("indicatorsJson");
            if (indicatorsJson != null && !indicatorsJson.isEmpty() && !indicatorsJson.equals("[]")) {
                System.out.println("   \ud83d\udcca Indicators JSON: " + indicatorsJson.length() + " chars");
                importIndicatorsFromJson(indicatorsJson);
            }
            
            // ===== 7. OUTILS DE DESSIN (restaurer depuis JSON) =====
            String drawingToolsJson = props.getProperty("drawingToolsJson");
            if (drawingToolsJson != null && !drawingToolsJson.isEmpty() && !drawingToolsJson.equals("[]")) {
                importDrawingToolsFromJson(drawingToolsJson);
            }
            
            // ===== 8. ROBOT ATTACHÉ (restaurer) =====
            String attachedRobotName = props.getProperty("attachedRobot");
            if (attachedRobotName != null && !attachedRobotName.isEmpty()) {
                try {
                    String robotInputsJson = props.getProperty("robotInputsJson");
                    // Uses the three-argument call with inputs that may be null. There is no delay
                    // here and no attachRobot call, unlike the restore path in loadChartState.
                    BSLEngine.getInstance().attachRobotFromTemplate(symbol, attachedRobotName, robotInputsJson);
                    System.out.println("   \ud83e\udd16 Robot restored: " + attachedRobotName);
                } catch (Exception e) {
                    System.out.println("   \u26a0\ufe0f Could not restore robot: " + e.getMessage());
                }
            }
            
            // ===== 9. COULEURS 3 =====
            String textHex = props.getProperty("textColor");
            // Text, line and volume colors are applied last, after the robot step. A robot failure
            // is caught above and does not stop them.
            if (textHex != null) textColor = hexToColor(textHex);
            
            String lineHex = props.getProperty("lineColor");
            if (lineHex != null) lineColor = hexToColor(lineHex);
            
            String volHex = props.getProperty("volumeColor");
            if (volHex != null) volumeColor = hexToColor(volHex);
            
            // ===== 10. REDESSINER =====
            redrawAll();
            
            System.out.println("\ud83d\udcc2 Template loaded: " + templateName);
            
        } catch (Exception e) {
            System.err.println("\u274c Error loading template: " + e.getMessage());
        }
    }
    
    /**
     * Récupère la liste des templates disponibles
     */
    public String[] getAvailableTemplates() {
        File dir = new File(TEMPLATES_DIR);
        // With no directory or no template files, the list still offers "Default" even though no
        // file backs it. applyDefaultTemplate creates that file on first use.
        if (!dir.exists()) {
            return new String[]{"Default"};
        }
        
        // listFiles returns null on an I/O error, which the check below treats the same as an
        // empty folder.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".template"));
        if (files == null || files.length == 0) {
            return new String[]{"Default"};
        }
        
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // replace removes every occurrence, not only the suffix. For example,
            // "a.template.template" becomes "a", so that entry no longer matches its file name
            // when loaded.
            names[i] = files[i].getName().replace(".template", "");
        }
        return names;
    }
    
    /**
     * Supprime un template
     */
    public void deleteTemplate(String templateName) {
        try {
            String filename = TEMPLATES_DIR + "/" + templateName + ".template";
            File file = new File(filename);
            if (file.exists()) {
                file.delete();
                System.out.println("\ud83d\uddd1\ufe0f Template deleted: " + templateName);
            }
        } catch (Exception e) {
            System.err.println("\u274c Error deleting template: " + e.getMessage());
        }
    }
    
    /**
     * Vérifie si un template existe
     */
    public boolean templateExists(String templateName) {
        String filename = TEMPLATES_DIR + "/" + templateName + ".template";
        return new File(filename).exists();
    }
    
    /**
     * Réinitialise les réglages et les sauvegarde comme template par défaut
     */
    public void createDefaultTemplate() {
        // This overwrites the live fields before saving, so the open chart itself switches to
        // these values. Colors, timeframe, indicators, drawings and the robot are not reset and
        // are saved into Default as they currently are. No redraw follows.
        currentChartType = ChartType.CANDLE;
        chartShiftEnabled = false;
        chartShiftPercentage = 0.12;
        visibleCandles = 180;
        verticalZoom = 1.0;
        currentZoomLevel = 4;
        crosshairEnabled = true;
        showGrid = true;
        autoScroll = false;
        
        saveAsTemplate("Default");
    }
    
    /**
     * Applique le template par défaut, en le créant s'il n'existe pas
     */
    public void applyDefaultTemplate() {
        // When the file is missing, Default is created from the current chart after the reset in
        // createDefaultTemplate, and loadTemplate is not called in that case.
        if (templateExists("Default")) {
            loadTemplate("Default");
        } else {
            createDefaultTemplate();
        }
    }
    
    // ==================== UTILITAIRES ====================
    
    private String colorToHex(Color color) {
        // Each channel in 0..1 is multiplied by 255 and truncated, not rounded. For example, 0.5
        // gives 127.5, which becomes 127 and is written as "7F". Alpha is dropped.
        return String.format("#%02X%02X%02X",
            (int)(color.getRed() * 255),
            (int)(color.getGreen() * 255),
            (int)(color.getBlue() * 255));
    }
    
    private Color hexToColor(String hex) {
        try {
            // Any exception from Color.web, including malformed text, returns WHITE, so callers
            // never see a parse failure for a single color.
            return Color.web(hex);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }
    
    // Getters/Setters
    public boolean isGridVisible() {
        return showGrid;
    }

    /**
     * The redraw comes before the save, so the screen updates even if saveChartState fails.
     */
    public void setGridVisible(boolean show) {
        this.showGrid = show;
        redrawAll();
        saveChartState();
    }

    /**
     * Affiche/cache la grille du graphique
     */
    public void toggleGridVisibility() {
        // Flips the current value, so two calls in a row restore the original setting and save the
        // state twice.
        this.showGrid = !this.showGrid;
        redrawAll();
        saveChartState(); // Sauvegarder automatiquement
        System.out.println("\ud83d\udcca Grid: " + (this.showGrid ? "ON" : "OFF"));
    }
}
