/*
 * Backs a dialog for choosing new-account options. initialize fills three combo boxes and a choice
 * box with fixed options and preselected defaults, and adds Create Account and Cancel buttons to
 * the DialogPane root. processInput checks that each selector has a value, shows an error alert
 * owned by the dialog stage if not, and records the outcome in okClicked; the getters then hand
 * the chosen values to the caller. Each control access is null-guarded, so a layout that leaves a
 * control out simply skips it.
 */
package com.zalronix.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

public class OpenAccountController implements Initializable {

    @FXML
    private ComboBox<String> accountTypeComboBox;

    @FXML
    private ComboBox<String> leverageComboBox;

    @FXML
    private ComboBox<String> currencyComboBox;

    @FXML
    private ChoiceBox<String> tradingPlatformChoiceBox;

    @FXML
    private CheckBox subscribeToNewslettersCheckBox;

    private Stage dialogStage;
    /**
     * Stays false until processInput passes, then holds the last validation result.
     */
    private boolean okClicked = false;

    @FXML
    private DialogPane newAccountDialogPane; // Root of the FXML

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Populate ComboBoxes and ChoiceBox
        if (accountTypeComboBox != null) {
            accountTypeComboBox.getItems().addAll("Standard", "ECN", "Demo");
            // Every selector starts with a value, so processInput's null checks fail only if a
            // value is cleared later.
            accountTypeComboBox.setValue("Standard");
        }
        if (leverageComboBox != null) {
            leverageComboBox.getItems().addAll("1:100", "1:200", "1:500");
            leverageComboBox.setValue("1:100");
        }
        if (currencyComboBox != null) {
            currencyComboBox.getItems().addAll("USD", "EUR", "GBP");
            currencyComboBox.setValue("USD");
        }
        if (tradingPlatformChoiceBox != null) {
            tradingPlatformChoiceBox.getItems().addAll("MetaTrader 5", "WebTrader", "Mobile App");
            tradingPlatformChoiceBox.setValue("MetaTrader 5");
        }
        // Set button types for the DialogPane
        if (newAccountDialogPane != null) {
            // The ButtonData values place the buttons on the button bar and mark which one
            // confirms and which one cancels.
            newAccountDialogPane.getButtonTypes().addAll(
                    new ButtonType("Create Account", ButtonBar.ButtonData.OK_DONE),
                    new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE)
            );
        }
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public boolean processInput() {
        String errorMessage = "";

        // An absent control counts as valid, since the value check runs only when the control
        // exists.
        if (accountTypeComboBox != null && accountTypeComboBox.getValue() == null) {
            errorMessage += "Please select an account type!\n";
        }
        if (leverageComboBox != null && leverageComboBox.getValue() == null) {
            errorMessage += "Please select leverage!\n";
        }
        if (currencyComboBox != null && currencyComboBox.getValue() == null) {
            errorMessage += "Please select a currency!\n";
        }
        if (tradingPlatformChoiceBox != null && tradingPlatformChoiceBox.getValue() == null) {
            errorMessage += "Please select a trading platform!\n";
        }

        // Each failed check adds one line, so with leverage and currency both empty the alert
        // lists two lines.
        if (errorMessage.isEmpty()) {
            okClicked = true;
            return true;
        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            // If setDialogStage was never called, dialogStage is null and the alert has no owner
            // window.
            alert.initOwner(dialogStage);
            alert.setTitle("Invalid Input");
            alert.setHeaderText("Please correct invalid fields");
            alert.setContentText(errorMessage);
            alert.showAndWait();
            okClicked = false;
            return false;
        }
    }

    public boolean isOkClicked() {
        return okClicked;
    }

    // Getter methods for the main controller
    public String getAccountType() {
        // Each getter returns null when its control is absent.
        return accountTypeComboBox != null ? accountTypeComboBox.getValue() : null;
    }

    public String getLeverage() {
        return leverageComboBox != null ? leverageComboBox.getValue() : null;
    }

    public String getCurrency() {
        return currencyComboBox != null ? currencyComboBox.getValue() : null;
    }

    public String getTradingPlatform() {
        return tradingPlatformChoiceBox != null ? tradingPlatformChoiceBox.getValue() : null;
    }

    public boolean isSubscribeToNewsletters() {
        return subscribeToNewslettersCheckBox != null ? subscribeToNewslettersCheckBox.isSelected() : false;
    }
}
