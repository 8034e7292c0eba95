/*
 * Drives the custom period dialog by firing its buttons on the FX thread. One case picks the This
 * Year preset, confirms with OK and reads the chosen range back. The other sets a from date three
 * days after the to date and expects OK to be refused with a message and no confirmation.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomPeriodDialogControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    /**
     * Finds the first node styled as a button whose text matches exactly; orElseThrow fails the
     * test with NoSuchElementException when there is no such button.
     */
    private static Button button(Parent root, String text) {
        return (Button) root.lookupAll(".button").stream()
                .filter(n -> text.equals(((Button) n).getText())).findFirst().orElseThrow();
    }

    @Test
    void presetSetsTheRangeAndOkConfirmsIt() throws Exception {
        FXMLLoader loader = FxTestSupport.show("CustomPeriodDialog.fxml");
        CustomPeriodDialogController controller = loader.getController();
        Parent root = loader.getRoot();

        FxTestSupport.runFx(() -> {
            button(root, "This Year").fire();
            button(root, "OK").fire();
        });

        LocalDate today = LocalDate.now();
        assertTrue(controller.isConfirmed());
        // This Year runs from January 1 at midnight of the current year to today at 23:45.
        assertEquals(LocalDateTime.of(today.getYear(), 1, 1, 0, 0), controller.getFromDateTime());
        assertEquals(today.atTime(23, 45), controller.getToDateTime());
    }

    @Test
    void reversedRangeIsRefused() throws Exception {
        FXMLLoader loader = FxTestSupport.show("CustomPeriodDialog.fxml");
        CustomPeriodDialogController controller = loader.getController();
        Parent root = loader.getRoot();

        // The refusal raises a modal message; answering it in the background keeps OK from
        // blocking the FX thread and records its text in messages.
        FxTestSupport.withMessagesAnswered(() -> {
            ((DatePicker) root.lookup("#fromDatePicker")).setValue(LocalDate.now());
            ((DatePicker) root.lookup("#toDatePicker")).setValue(LocalDate.now().minusDays(3));
            button(root, "OK").fire();
        });

        assertFalse(controller.isConfirmed());
        // Passing the recorded texts as the failure message shows what was said when the expected
        // wording is missing.
        assertTrue(FxTestSupport.messages.stream().anyMatch(m -> m.contains("must be before")),
                FxTestSupport.messages.toString());
    }
}
