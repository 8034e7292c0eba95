package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalronix.model.AlertEntry;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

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

        assertNull(FxTestSupport.onFx(controller::getAlertEntryFromFields));

        AlertEntry entry = FxTestSupport.onFx(() -> {
            controller.setAvailableSymbols(List.of("EURUSD", "GBPUSD"));
            ((ComboBox<String>) root.lookup("#symbolComboBox")).setValue("GBPUSD");
            ((ComboBox<String>) root.lookup("#conditionComboBox")).setValue("Ask >");
            ((Spinner<Double>) root.lookup("#valueSpinner")).getValueFactory().setValue(1.27);
            return controller.getAlertEntryFromFields();
        });
        assertEquals("GBPUSD", entry.getSymbol());
        assertEquals("Ask >", entry.getCondition());
        assertEquals(String.format("%.5f", 1.27), entry.getValue());
        assertEquals("alert.wav", entry.getSoundSource());
    }
}
