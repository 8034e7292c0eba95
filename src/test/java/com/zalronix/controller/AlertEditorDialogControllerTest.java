/*
 * Covers the alert editor dialog and the paths that open it, using FxTestSupport to load FXML
 * views and run steps on the FX thread. The first test fills the dialog's controls, found by
 * fx:id, and reads back the AlertEntry it builds. The second opens an existing alert through the
 * Alerts tab's private openAlertEditorDialog and checks that its symbol and level survive OK. The
 * third fires the chart's Alert menu item and checks the Alerts table. Dialogs raised along the
 * way are handled inside FxTestSupport.withMessagesAnswered.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static com.zalronix.chart.integration.StandIn.privateField;

import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.model.AlertEntry;

import java.time.LocalDateTime;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlertEditorDialogControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    @SuppressWarnings("unchecked")
    void fieldsBuildTheAlertAndAMissingSymbolIsRefused() throws Exception {
        FXMLLoader loader = FxTestSupport.show("AlertEditorDialog.fxml");
        AlertEditorDialogController controller = loader.getController();
        Parent root = loader.getRoot();

        // With no symbol chosen, getAlertEntryFromFields returns null.
        assertNull(FxTestSupport.onFx(controller::getAlertEntryFromFields));

        AlertEntry entry = FxTestSupport.onFx(() -> {
            // The symbol list is given to the controller before the combo box value is set.
            controller.setAvailableSymbols(List.of("EURUSD", "GBPUSD"));
            ((ComboBox<String>) root.lookup("#symbolComboBox")).setValue("GBPUSD");
            ((ComboBox<String>) root.lookup("#conditionComboBox")).setValue("Ask >");
            ((Spinner<Double>) root.lookup("#valueSpinner")).getValueFactory().setValue(1.27);
            return controller.getAlertEntryFromFields();
        });
        assertEquals("GBPUSD", entry.getSymbol());
        assertEquals("Ask >", entry.getCondition());
        // The spinner's 1.27 comes back as text with five decimals, 1.27000. The sound is
        // alert.wav even though the test never sets one.
        assertEquals("1.27000", entry.getValue());
        assertEquals("alert.wav", entry.getSoundSource());
    }

    @Test
    void modifyAndOkKeepTheAlertsLevel() throws Exception {
        // Market Watch holds a EURUSD quote of bid 1.2345 and ask 1.2347 before the editor opens.
        // The last assertion shows the alert keeps its own level of 1.1 and does not take the
        // quote.
        MarketWatchAreaController mw = FxTestSupport.show("MarketWatchArea.fxml").getController();
        FxTestSupport.runFx(() -> {
            mw.showSymbol("EURUSD");
            mw.updatePriceFromIntegration("EURUSD", 1.2345, 1.2347, 0);
        });
        BottomTabsAreaController tabs = FxTestSupport.show("BottomTabsArea.fxml").getController();
        // The Alerts tab controller is a private field, so it is read by reflection.
        java.lang.reflect.Field f = BottomTabsAreaController.class.getDeclaredField("alertsTabController");
        f.setAccessible(true);
        Object alerts = f.get(tabs);
        AlertEntry alert = new AlertEntry(true, "Sound", "EURUSD", "alert.wav", "10 sec",
                LocalDateTime.now().plusDays(1), "Bid <", "1.1", 1000);

        FxTestSupport.withMessagesAnswered(() -> {
            try {
                // call finds the private method by name and argument count. Checked exceptions are
                // wrapped because Runnable cannot throw them.
                BottomTabsAreaControllerTest.call(alerts, "openAlertEditorDialog", alert);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("EURUSD", alert.getSymbol());
        // 1.1 comes back formatted with five decimals, the same as 1.27 in the first test.
        assertEquals("1.10000", alert.getValue(), "written back by OK at the loaded level");
    }

    /** Chart context menu › Alert › OK: the alert joins the Alerts tab's list, which its service checks on ticks. */
    @Test
    void chartAlertItemListsTheAlertInTheAlertsTab() throws Exception {
        SimpleChartController chart = FxTestSupport.onFx(FxTestSupport.showMainWindow()::getActiveSimpleChartController);
        // Reads the private Alerts table of the controller that
        // BottomTabsAreaController.getInstance() returns.
        TableView<AlertEntry> alerts = privateField(privateField(BottomTabsAreaController.getInstance(), "alertsTabController"), "alertsTable");
        MenuItem alertItem = privateField(chart, "alertItem");
        FxTestSupport.withMessagesAnswered(alertItem::fire);
        // The table must hold exactly one alert, for the chart's own symbol, so an alert left over
        // from elsewhere fails the check too.
        assertEquals(List.of(chart.getSymbol()), alerts.getItems().stream().map(AlertEntry::getSymbol).toList());
    }
}
