/*
 * Checks that the indicators dialog, once wired to a chart area controller, first lists RSI as not
 * attached and then marks it attached, with status "Attached", after the row is selected and the
 * add button is fired. All widget work runs on the JavaFX thread through FxTestSupport.onFx, which
 * hands back the row for the assertions on the test thread.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chartdata.IndicatorsDialogBinder;
import com.zalronix.controller.IndicatorsDialogController.IndicatorRow;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IndicatorsDialogControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    @SuppressWarnings("unchecked")
    void addedIndicatorIsListedAsAttached() throws Exception {
        ChartAreaController chart = FxTestSupport.onFx(ChartAreaController::new);
        FXMLLoader loader = FxTestSupport.show("IndicatorsDialog.fxml");
        IndicatorsDialogController controller = loader.getController();
        Parent root = loader.getRoot();
        TableView<IndicatorRow> table = (TableView<IndicatorRow>) root.lookup("#indicatorsTable");

        IndicatorRow rsi = FxTestSupport.onFx(() -> {
            // The test keeps no reference to the binder and relies only on what its constructor
            // connects between the dialog controller and the chart.
            new IndicatorsDialogBinder(controller, chart);
            controller.setChartAreaController(chart);
            IndicatorRow row = table.getItems().stream()
                    .filter(r -> r.getName().equals("RSI")).findFirst().orElseThrow();
            assertFalse(row.isAttached());
            table.getSelectionModel().select(row);
            ((Button) root.lookup("#addButton")).fire();
            // RSI is looked up again rather than reusing row, so the assertions see the item the
            // table holds after the add.
            return table.getItems().stream().filter(r -> r.getName().equals("RSI")).findFirst().orElseThrow();
        });

        assertTrue(rsi.isAttached());
        assertEquals("Attached", rsi.getStatus());
    }
}
