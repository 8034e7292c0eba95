/*
 * Connects the indicator dialog to the chart area. The constructor registers three callbacks, and
 * the binder keeps no state of its own. Adding looks up the row's name in the indicator registry
 * and builds a new instance through the class's no-argument constructor. Editing and removing pass
 * the row's name straight to the chart controller.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.controller.IndicatorsDialogController;

import java.lang.reflect.InvocationTargetException;

public class IndicatorsDialogBinder {

    public IndicatorsDialogBinder(IndicatorsDialogController dialogController,
                                  ChartAreaController chartAreaController) {

        dialogController.setAddIndicatorCallback(row -> {
            // Find the IndicatorInfo from registry
            IndicatorRegistry.IndicatorInfo info = IndicatorRegistry.getByName(row.getName());
            // A name the registry doesn't know is ignored without any message.
            if (info != null) {
                try {
                    // Use the class from IndicatorInfo
                    Class<?> clazz = info.getClazz();

                    // Instantiate the indicator
                    Indicator indicator = (Indicator) clazz.getDeclaredConstructor().newInstance();

                    if (indicator != null) {
                        chartAreaController.addOrUpdateIndicator(indicator);
                    }
                } catch (NoSuchMethodException | InstantiationException | IllegalAccessException |
                         InvocationTargetException e) {
                    // If reflection fails, for example because the class has no no-argument
                    // constructor, the stack trace is printed and nothing is added to the chart.
                    e.printStackTrace();
                }
            }
        });

        dialogController.setEditIndicatorCallback(row -> {
            chartAreaController.editIndicatorProperties(row.getName());
        });

        dialogController.setRemoveIndicatorCallback(row -> {
            chartAreaController.removeIndicatorByName(row.getName());
        });

    }
}
