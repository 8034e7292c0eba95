/*
 * Captures a chart controller's display flags, style colors, indicators and drawings into named
 * templates, and can apply them back to the chart. Each template is persisted as an XML file under
 * a chart_templates directory. An in-memory map from name to template acts as a cache: the
 * constructor fills it from disk, loadTemplate reads from disk on a miss, and save and delete
 * update both map and file. When the directory is missing or yields nothing, a built-in default
 * template is created and saved. The name of the preferred default is kept separately in user
 * preferences.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.drawing.DrawingObject;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.model.ChartTemplate;
import com.zalronix.model.ChartType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javafx.scene.paint.Color;

/**
 * ============================================================================
 * CHART TEMPLATE MANAGER
 * ============================================================================
 * Chart template save/load system.
 * Stores chart settings, indicators, and drawings as templates.
 * ============================================================================
 */
public class ChartTemplateManager {

    /**
     * The one controller this manager reads in createTemplate and writes in applyTemplate.
     */
    private final ChartAreaController chart;
    /**
     * Keyed by name. Saving another template under an existing name replaces the entry and
     * overwrites its file.
     */
    private final Map<String, ChartTemplate> templates = new HashMap<>();
    /**
     * Preferences node tied to this class's package. Only setDefaultTemplate writes to it, and
     * getDefaultTemplate reads it back.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(ChartTemplateManager.class);

    /**
     * Relative path, resolved against the process working directory.
     */
    private static final String TEMPLATE_DIR = "chart_templates";
    /**
     * Name of the fallback template, used as the map key, the file name and the default preference
     * value.
     */
    private static final String DEFAULT_NAME = "Default";

    /**
     * The constructor touches the disk right away, so creating a manager may create the directory
     * and save the default template.
     */
    public ChartTemplateManager(ChartAreaController chart) {
        this.chart = chart;
        loadTemplatesFromDisk();
        System.out.println("✅ ChartTemplateManager initialized");
    }

    // ════════════════════════════════════════════════════════════════════════
    // TEMPLATE CREATION
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Create new template from current chart state.
     */
    public ChartTemplate createTemplate(String name) {
        // Builds a template from the chart's current state without caching or saving it;
        // saveTemplate does that. The color setters run only when the chart has a style manager.
        ChartTemplate template = new ChartTemplate(name);

        template.setChartType(chart.getCurrentChartType());
        template.setShowGrid(chart.isShowGrid());
        template.setVolumesVisible(chart.isShowVolumes());
        template.setOhlcVisible(chart.isOhlcVisible());

        // Style settings
        if (chart.getStyleManager() != null) {
            template.setBullishColor(chart.getStyleManager().getBullishColor());
            template.setBearishColor(chart.getStyleManager().getBearishColor());
            template.setBackgroundColor(chart.getStyleManager().getBackgroundColor());
        }

        // Indicators
        for (Indicator indicator : chart.getIndicatorsForContextMenu()) {
            template.addIndicator(indicator);
        }

        // Drawings
        for (DrawingObject drawing : chart.getDrawingObjects()) {
            template.addDrawingObject(drawing);
        }

        return template;
    }

    // ════════════════════════════════════════════════════════════════════════
    // TEMPLATE APPLICATION
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Apply template to chart.
     */
    public void applyTemplate(ChartTemplate template) {
        // A null template is ignored.
        if (template == null) return;

        // Settings are applied in order under one try. An exception partway through leaves the
        // earlier steps applied and skips the rest, including the redraw.
        try {
            chart.setCurrentChartType(template.getChartType());
            chart.setShowGrid(template.isShowGrid());
            chart.setShowVolumes(template.isVolumesVisible());
            chart.setOhlcVisible(template.isOhlcVisible());

            // Style settings
            if (chart.getStyleManager() != null) {
                chart.getStyleManager().setBullishColor(template.getBullishColor());
                chart.getStyleManager().setBearishColor(template.getBearishColor());
                chart.getStyleManager().setBackgroundColor(template.getBackgroundColor());
            }

            // Indicators
            for (Object indicator : template.getIndicators()) {
                // Indicators and drawings are added on top of the chart's current ones, none of
                // which are removed first. Entries of any other type are skipped silently.
                if (indicator instanceof Indicator) {
                    chart.addIndicator((Indicator) indicator);
                }
            }

            // Drawings
            for (Object drawing : template.getDrawingObjects()) {
                if (drawing instanceof DrawingObject) {
                    chart.addDrawingObject((DrawingObject) drawing);
                }
            }

            // Force redraw
            chart.redrawChart();

        } catch (Exception e) {
            System.err.println("❌ Error applying template: " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // TEMPLATE SAVE/LOAD
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Save template to disk.
     */
    public void saveTemplate(ChartTemplate template) {
        // A null template is ignored.
        if (template == null) return;

        // Cached before the file write, so the entry stays in memory even when writing fails.
        templates.put(template.getTemplateName(), template);

        try {
            File dir = new File(TEMPLATE_DIR);
            if (!dir.exists()) dir.mkdirs();

            // The template name becomes the file name unchanged; for example, Scalping is saved to
            // chart_templates/Scalping.xml.
            File file = new File(dir, template.getTemplateName() + ".xml");
            template.saveToFile(file);

        } catch (Exception e) {
            System.err.println("❌ Error saving template: " + e.getMessage());
        }
    }

    /**
     * Load template by name.
     */
    public ChartTemplate loadTemplate(String name) {
        // A cache hit returns the stored object itself, so changes the caller makes affect the
        // cached template.
        if (templates.containsKey(name)) {
            return templates.get(name);
        }

        try {
            File file = new File(TEMPLATE_DIR, name + ".xml");
            // A missing file yields null, and so does any load error caught below.
            if (!file.exists()) return null;

            // The map is keyed by the requested name here, while the initial disk load keys by
            // template.getTemplateName().
            ChartTemplate template = ChartTemplate.loadFromFile(file);
            templates.put(name, template);
            return template;

        } catch (Exception e) {
            System.err.println("❌ Error loading template: " + e.getMessage());
            return null;
        }
    }

    /**
     * Delete template.
     */
    public void deleteTemplate(String name) {
        // Removes the name from the cache, then deletes the file if present. delete's result is
        // ignored, and an unknown name raises no error.
        templates.remove(name);

        File file = new File(TEMPLATE_DIR, name + ".xml");
        if (file.exists()) file.delete();
    }

    // ════════════════════════════════════════════════════════════════════════
    // TEMPLATE STORAGE
    // ════════════════════════════════════════════════════════════════════════

    private void loadTemplatesFromDisk() {
        // On first run the directory is created and only the default template is made and saved;
        // nothing is scanned.
        File dir = new File(TEMPLATE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
            createDefaultTemplate();
            return;
        }

        // Only names ending in .xml are read. listFiles returns null when the path cannot be
        // listed, and then nothing is loaded.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
        if (files != null) {
            for (File file : files) {
                try {
                    ChartTemplate template = ChartTemplate.loadFromFile(file);
                    // A later file with the same template name replaces an earlier one in the map.
                    templates.put(template.getTemplateName(), template);
                } catch (Exception e) {
                    // A file that fails to load is logged by name and skipped; the others still
                    // load.
                    System.err.println("❌ Error loading: " + file.getName());
                }
            }
        }

        // An existing directory that yields no templates also gets the default.
        if (templates.isEmpty()) {
            createDefaultTemplate();
        }
    }

    private ChartTemplate createDefaultTemplate() {
        // Dark background at 30, 30, 30 with green up and red down candles. The template is put in
        // the map here, and saveTemplate then stores it again under the same key before writing
        // its file.
        ChartTemplate defaultTemplate = new ChartTemplate(DEFAULT_NAME);
        defaultTemplate.setChartType(ChartType.CANDLE);
        defaultTemplate.setShowGrid(true);
        defaultTemplate.setVolumesVisible(true);
        defaultTemplate.setOhlcVisible(true);
        defaultTemplate.setBullishColor(Color.GREEN);
        defaultTemplate.setBearishColor(Color.RED);
        defaultTemplate.setBackgroundColor(Color.rgb(30, 30, 30));
        templates.put(DEFAULT_NAME, defaultTemplate);
        saveTemplate(defaultTemplate);
        return defaultTemplate;
    }

    // ════════════════════════════════════════════════════════════════════════
    // GETTERS
    // ════════════════════════════════════════════════════════════════════════

    public List<String> getTemplateNames() {
        // A copy of the keys in HashMap iteration order, which is not sorted.
        return new ArrayList<>(templates.keySet());
    }

    public Collection<ChartTemplate> getAllTemplates() {
        // Live view of the map's values. Later saves and deletes show through it, and removing
        // from it removes templates from the cache.
        return templates.values();
    }

    public boolean templateExists(String name) {
        // Checks only the cache. A template that exists only on disk reports false here until
        // loadTemplate has read it.
        return templates.containsKey(name);
    }

    public ChartTemplate getDefaultTemplate() {
        // Tries the name stored in preferences, or Default when none is stored, then the cached
        // Default, and as a last resort rebuilds and saves Default. Example: preference Swing with
        // no Swing.xml makes loadTemplate return null, so the cached Default is returned.
        ChartTemplate template = loadTemplate(preferences.get("defaultTemplate", DEFAULT_NAME));
        if (template == null) {
            template = templates.get(DEFAULT_NAME);
        }
        if (template == null) {
            template = createDefaultTemplate();
        }
        return template;
    }

    public void setDefaultTemplate(String name) {
        // Stores only the name; no check is made that such a template exists, because
        // getDefaultTemplate falls back when loading fails.
        preferences.put("defaultTemplate", name);
    }

    public void cleanup() {
        // Empties only the cache. Files and the preference stay, and later loadTemplate calls read
        // from disk again.
        templates.clear();
    }
}
