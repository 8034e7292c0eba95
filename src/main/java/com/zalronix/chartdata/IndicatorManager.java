package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.controller.IndicatorsDialogController.IndicatorRow;
import com.zalronix.controller.MainController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IndicatorManager {
    private MainController mainController;
    private final ChartAreaController chartArea;
    // Shared list of the indicators drawn on the chart
    private final List<Indicator> chartIndicators;
    private List<Indicator> indicators = new ArrayList<>();

    public IndicatorManager(List<Indicator> chartIndicators, ChartAreaController chartArea) {
        this.chartIndicators = chartIndicators;
        this.chartArea = chartArea;
    }

    // --- Indicator Management (for IndicatorsPanel) ---
    public void addIndicatorByName(String indicatorName) {
        // Use the static IndicatorRegistry to get the class.
        IndicatorRegistry.IndicatorInfo info = IndicatorRegistry.getByName(indicatorName);
        // Unknown names are ignored silently.
        if (info != null) {
            addIndicator(info.getClazz());
        }
    }

    public void loadCustomIndicator(File file) {
        try {
            Class<?> clazz = loadIndicatorClass(file);
            if (Indicator.class.isAssignableFrom(clazz)) {
                addIndicator((Class<? extends Indicator>) clazz);
            } else {
                throw new IllegalArgumentException("The custom file does not implement Indicator interface.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void importPresetFile(File file) {
    }

    // --- Indicator Lifecycle ---

    public void addIndicator(Class<? extends Indicator> indicatorClass) {
        try {
            // Indicator classes need a public no-argument constructor; any failure is only
            // printed, and the chart is left unchanged.
            Indicator indicator = indicatorClass.getDeclaredConstructor().newInstance();
            // We add to the list that the ChartAreaController uses.
            chartIndicators.add(indicator);
            // Re-render the chart to show the new indicator
            chartArea.redrawChart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeIndicator(String indicatorId) {
        // Matches on id, and only the first match is removed.
        Indicator toRemove = chartIndicators.stream()
                .filter(i -> i.getId().equals(indicatorId))
                .findFirst().orElse(null);

        if (toRemove != null) {
            chartIndicators.remove(toRemove);
            chartArea.removeIndicator(toRemove);
            chartArea.redrawChart();
        }
    }

    public Indicator findIndicatorById(String indicatorId) {
        return chartIndicators.stream()
                .filter(i -> i.getId().equals(indicatorId))
                .findFirst()
                .orElse(null);
    }

    // --- Settings ---

    public void loadIndicatorSettings(Indicator indicator) {
    }

    public void saveIndicatorSettings(Indicator indicator) {
        // Call the static method from IndicatorPresetStore.
        // We get the current window from the chart's root pane.
        if (chartArea != null && chartArea.getChartRootPane().getScene() != null) {
            // Exists only so there is an owner window for the file dialog; without a scene nothing
            // is saved.
            IndicatorPresetStore.savePresetWithDialog(indicator, chartArea.getChartRootPane().getScene().getWindow());
        } else {
            System.err.println("Could not save indicator settings: Owner window not found.");
        }
    }

    // --- Helpers ---

    private Class<?> loadIndicatorClass(File file) {
        throw new UnsupportedOperationException("Dynamic class loading not implemented yet.");
    }

    public List<Indicator> getIndicators() {
        return this.indicators;
    }

    public List<Indicator> getChartIndicators() {
        return this.chartIndicators;
    }

    // Builds the rows shown in the indicators TableView
    public List<IndicatorRow> getAvailableIndicatorRowsForDisplay() {
        List<IndicatorRow> items = new ArrayList<>();

        // Fetch indicators currently attached to the chart from MainController
        List<Indicator> currentChartIndicators = mainController.getIndicators();

        System.out.println("DEBUG (IndicatorManager): Indicators currently on chart (fetched from MainController): " + currentChartIndicators.size());

        // Iterate through all indicators the application knows about (from IndicatorRegistry)
        for (IndicatorRegistry.IndicatorInfo info : IndicatorRegistry.getAllIndicators()) {
            boolean isAttached = false;
            String currentId = null;

            // Find if this indicator (by name) is currently on the chart
            for (Indicator chartInd : currentChartIndicators) {
                if (chartInd.getName().equals(info.getName())) {
                    isAttached = true;
                    currentId = chartInd.getId(); // Get its unique ID
                    break;
                }
            }

            System.out.println("DEBUG (IndicatorManager): Processing Indicator '" + info.getName() + "' -> isAttached: " + isAttached + ", ID to be used: " + currentId);

            // Create the IndicatorRow for display.
            items.add(new IndicatorRow(
                    currentId, // null for unattached, actual ID for attached
                    info.getName(),
                    info.getType().toString(),
                    isAttached ? "Attached" : "Not Attached", // Display status (for TableView column)
                    isAttached // Whether it's currently attached (for TableView column and button logic)
            ));
        }

        return items;
    }
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }
}
