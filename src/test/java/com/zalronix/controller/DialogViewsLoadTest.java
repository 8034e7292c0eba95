/*
 * Walks a table of view files and the controller class each should create, loading every view on
 * the FX thread without showing it. For each view it checks that the file exists, that loading
 * does not throw, and that the controller FXMLLoader built is of the listed class.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Every dialog view loads with its controller: fx:ids, their types and the handlers all resolve. */
class DialogViewsLoadTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    void everyDialogViewLoadsWithItsController() throws Exception {
        // LinkedHashMap keeps insertion order, so views load in the listed order and the first
        // failure stops the loop.
        Map<String, Class<?>> views = new LinkedHashMap<>();
        views.put("LoginDialog.fxml", LoginDialogController.class);
        views.put("OpenAccountDialog.fxml", OpenAccountDialogController.class);
        views.put("NewOrderDialog.fxml", NewOrderDialogController.class);
        views.put("CloseOrderDialog.fxml", CloseOrderDialogController.class);
        views.put("ModifyTradeDialog.fxml", ModifyTradeDialogController.class);
        views.put("AlertEditorDialog.fxml", AlertEditorDialogController.class);
        views.put("CustomPeriodDialog.fxml", CustomPeriodDialogController.class);
        views.put("ContractSpecification.fxml", ContractSpecificationController.class);
        views.put("ChartPropertiesDialog.fxml", ChartPropertiesDialogController.class);
        views.put("IndicatorsDialog.fxml", IndicatorsDialogController.class);
        views.put("AddComponentsDialog.fxml", AddComponentsDialogController.class);
        views.put("NewChartDialog.fxml", NewChartDialogController.class);
        views.put("ExportData.fxml", ExportDataController.class);
        views.put("LanguageSelectionDialog.fxml", LanguageSelectionDialogController.class);
        views.put("HistoryCenter.fxml", HistoryCenterController.class);

        for (Map.Entry<String, Class<?>> view : views.entrySet()) {
            Object controller = FxTestSupport.onFx(() -> {
                // The resource path is absolute from the classpath root, so the class getClass()
                // returns inside the lambda does not affect the lookup.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/" + view.getKey()));
                // getResource gives null for a missing file; the assertion fails on the FX thread,
                // onFx rethrows it from the future, and the file name appears in the message.
                assertNotNull(loader.getLocation(), view.getKey());
                // The root goes into a Scene that is never put in a stage, so none of the fifteen
                // views leaves a window open.
                new Scene(loader.load());
                return loader.getController();
            });
            // Fails with the file name when the FXML creates a different controller class, or
            // none, in which case getController returns null.
            assertInstanceOf(view.getValue(), controller, view.getKey());
        }
    }
}
