/*
 * Exercises the login dialog's OK button checks and the filling of a saved account. The first test
 * fires OK with an empty account and then with a blank password, reading the status label after a
 * short settle each time. The second writes an account straight into the user preference node and
 * expects that choosing it in the combo box fills the password field.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginDialogControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    @SuppressWarnings("unchecked")
    void okRefusesAnEmptyAccountOrPassword() throws Exception {
        FXMLLoader loader = FxTestSupport.show("LoginDialog.fxml");
        LoginDialogController controller = loader.getController();
        DialogPane pane = loader.getRoot();
        ComboBox<String> account = (ComboBox<String>) pane.lookup("#accountNumberComboBox");
        Label status = (Label) pane.lookup("#statusMessageLabel");

        FxTestSupport.runFx(() -> {
            // setupLoginButton is called before any fire, so the OK button carries the dialog's
            // checks for this pane.
            controller.setupLoginButton(pane);
            account.getEditor().setText("");
            ((PasswordField) pane.lookup("#passwordField")).setText("secret");
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        // The 200 ms settle gives updates queued by the OK handler time to reach the status label
        // before it is read.
        FxTestSupport.settle(200);
        assertTrue(status.isVisible());
        assertEquals("❌ Please enter account number", status.getText());

        FxTestSupport.runFx(() -> {
            account.getEditor().setText("50012");
            ((PasswordField) pane.lookup("#passwordField")).setText(" ");
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        FxTestSupport.settle(200);
        assertEquals("❌ Please enter password", status.getText());
    }

    @Test
    @SuppressWarnings("unchecked")
    void savedAccountFillsAPasswordContainingAPipe() throws Exception {
        // as saveCredentials writes it: accountNum|password|accountType|brokerId|brokerName|apiUrl|wsUrl
        java.util.prefs.Preferences saved = java.util.prefs.Preferences.userRoot().node("zalronix/saved_accounts");
        // The stored value splits into eight fields at every pipe, where the format lists seven,
        // because the password "pa|ss" carries a pipe. The expected "pa|ss" means the dialog keeps
        // that extra pipe inside the password.
        saved.put("50077", "50077|pa|ss|Demo Account|0|||");
        try {
            FXMLLoader loader = FxTestSupport.show("LoginDialog.fxml");
            DialogPane pane = loader.getRoot();
            ComboBox<String> account = (ComboBox<String>) pane.lookup("#accountNumberComboBox");
            // The entry is matched by prefix because the combo box item begins with the account
            // number and may carry more text after it.
            FxTestSupport.runFx(() -> account.setValue(account.getItems().stream()
                    .filter(s -> s.startsWith("50077")).findFirst().orElseThrow()));
            assertEquals("pa|ss", ((PasswordField) pane.lookup("#passwordField")).getText());
        } finally {
            // Removed in finally because Preferences persist beyond the JVM run, and the test
            // account would otherwise show up in later runs.
            saved.remove("50077");
        }
    }
}
