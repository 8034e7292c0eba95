package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExportDataControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    @SuppressWarnings("unchecked")
    void periodPresetSetsDatesAndReversedCustomPeriodIsRefused() throws Exception {
        FXMLLoader loader = FxTestSupport.show("ExportData.fxml");
        ExportDataController controller = loader.getController();
        Parent root = loader.getRoot();
        ComboBox<String> period = (ComboBox<String>) root.lookup("#timePeriodComboBox");
        DatePicker from = (DatePicker) root.lookup("#fromDate");
        DatePicker to = (DatePicker) root.lookup("#toDate");

        FxTestSupport.runFx(() -> period.getSelectionModel().select("Last 30 Days"));
        assertEquals(LocalDate.now().minusDays(30), from.getValue());
        assertEquals(LocalDate.now(), to.getValue());

        FxTestSupport.withMessagesAnswered(() -> {
            period.getSelectionModel().select("Custom Period");
            from.setValue(LocalDate.now());
            to.setValue(LocalDate.now().minusDays(5));
            ((Button) root.lookupAll(".button").stream()
                    .filter(n -> "Export".equals(((Button) n).getText())).findFirst().orElseThrow()).fire();
        });

        assertTrue(FxTestSupport.messages.stream().anyMatch(m -> m.contains("Invalid Date Range")),
                FxTestSupport.messages.toString());
        assertNull(controller.getExportResult());
    }
}
