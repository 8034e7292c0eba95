/*
 * Checks that choosing the Arabic radio button and saving the preference switches the shared
 * LanguageService to "ar", that the controller reports a right-to-left choice, and that a freshly
 * loaded dialog shows its title in Arabic. The service is a singleton, so the language in force
 * before the test is restored in finally.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.service.LanguageService;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LanguageSelectionDialogControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    void choosingArabicSwitchesTheLanguageRightToLeft() throws Exception {
        LanguageService service = LanguageService.getInstance();
        String before = service.getCurrentLanguage();
        try {
            // Starting from English makes the switch to Arabic a real change, whatever language an
            // earlier test left behind.
            FxTestSupport.runFx(() -> service.setLanguage("en"));
            FXMLLoader loader = FxTestSupport.show("LanguageSelectionDialog.fxml");
            LanguageSelectionDialogController controller = loader.getController();
            Parent root = loader.getRoot();

            FxTestSupport.runFx(() -> {
                // The radio button is matched by its user data "ar", not by its label text.
                root.lookupAll(".radio-button").stream().map(n -> (RadioButton) n)
                        .filter(r -> "ar".equals(r.getUserData())).findFirst().orElseThrow().setSelected(true);
                controller.saveLanguagePreference();
            });
            assertEquals("ar", service.getCurrentLanguage());
            assertTrue(controller.isSelectedLanguageRTL());

            // Loading the dialog a second time shows that the saved language labels new views, not
            // only the one that was open.
            Parent reopened = FxTestSupport.show("LanguageSelectionDialog.fxml").getRoot();
            assertEquals("اختيار اللغة", ((Label) reopened.lookup("#titleLabel")).getText());
        } finally {
            FxTestSupport.runFx(() -> service.setLanguage(before));
        }
    }
}
