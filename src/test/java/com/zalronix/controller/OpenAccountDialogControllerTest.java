/*
 * Loads OpenAccountDialog.fxml, fills only the first name and an email without an @, and fires
 * Open Account. It then checks the messages FxTestSupport collected: the missing last name and the
 * bad email are reported, the filled first name is not, and no account was created.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OpenAccountDialogControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    void missingAndMalformedFieldsAreRefused() throws Exception {
        FXMLLoader loader = FxTestSupport.show("OpenAccountDialog.fxml");
        OpenAccountDialogController controller = loader.getController();
        Parent root = loader.getRoot();

        FxTestSupport.withMessagesAnswered(() -> {
            ((TextField) root.lookup("#firstNameField")).setText("Ann");
            ((TextField) root.lookup("#emailField")).setText("ann-at-example");
            ((Button) root.lookup("#openAccountButton")).fire();
        });

        // All messages are joined into one string so a report spread over several messages and one
        // combined message both pass.
        String message = String.join("\n", FxTestSupport.messages);
        assertTrue(message.contains("Last Name is required"), message);
        assertTrue(message.contains("Invalid email format"), message);
        assertFalse(message.contains("First Name is required"), message);
        assertFalse(controller.isAccountCreated());
    }
}
