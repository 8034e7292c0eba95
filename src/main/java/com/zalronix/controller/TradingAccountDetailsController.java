/*
 * Backs a form where the user picks account type, leverage, currency and platform, plus a
 * newsletter opt-in. Initialization fills and preselects the leverage list. A caller then invokes
 * processInput, which checks that every choice is made and either shows one error alert listing
 * each gap or builds a TradingAccountDetails from the selected radio button labels. The built
 * details and a success flag stay on the controller for getTradingAccountDetails and
 * isDialogResult to read afterwards.
 */
package com.zalronix.controller;

import com.zalronix.model.TradingAccountDetails;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

/**
 * Trading Account Details Controller
 * Collects and validates the trading account options
 */
public class TradingAccountDetailsController implements Initializable {
    /**
     * Each ToggleGroup makes its radio buttons mutually exclusive; the label text of the selected
     * button, not a fixed code, becomes the stored value.
     */
    @FXML private ToggleGroup accountTypeGroup;
    @FXML private RadioButton standardAccountRadio;
    @FXML private RadioButton ecnAccountRadio;
    @FXML private RadioButton centAccountRadio;
    @FXML private ComboBox<String> leverageComboBox;
    @FXML private ToggleGroup currencyGroup;
    @FXML private RadioButton usdCurrencyRadio;
    @FXML private RadioButton eurCurrencyRadio;
    @FXML private RadioButton gbpCurrencyRadio;
    @FXML private ToggleGroup platformGroup;
    @FXML private RadioButton mt5Radio;
    @FXML private RadioButton mt4Radio;
    @FXML private CheckBox newslettersCheckBox;
    
    // This will hold the trading details once the form is submitted
    private TradingAccountDetails tradingAccountDetails;
    /**
     * Starts false and only becomes true after a successful processInput; nothing here sets it
     * back to false.
     */
    private boolean dialogResult = false;
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Initialize available leverage options
        List<String> leverageOptions = Arrays.asList(
            "1:1", "1:10", "1:50", "1:100", "1:200", "1:500"
        );
        leverageComboBox.getItems().addAll(leverageOptions);
        // With this default in place, the leverage check in validation fails only if the value is
        // later cleared.
        leverageComboBox.getSelectionModel().select("1:100"); // Default value
    }
    
    public TradingAccountDetails getTradingAccountDetails() {
        return tradingAccountDetails;
    }
    
    public boolean isDialogResult() {
        return dialogResult;
    }
    
    // Process user input when the form is submitted
    public boolean processInput() {
        // Validation runs first, so each group has a selected toggle by the time the getters below
        // read it.
        if (validateTradingDetailsInput()) {
            // Create trading details object
            tradingAccountDetails = new TradingAccountDetails(
                getSelectedAccountType(),
                leverageComboBox.getValue(),
                getSelectedCurrency(),
                getSelectedTradingPlatform(),
                newslettersCheckBox.isSelected()
            );
            // Set only on success; a failed attempt leaves both the flag and any earlier details
            // unchanged.
            dialogResult = true;
            return true;
        }
        return false;
    }
    
    // Get the selected account type
    private String getSelectedAccountType() {
        // The instanceof test also covers the no-selection case, since null is never an instance;
        // a selected toggle that is not a RadioButton also yields null.
        if (accountTypeGroup.getSelectedToggle() instanceof RadioButton) {
            return ((RadioButton) accountTypeGroup.getSelectedToggle()).getText();
        }
        return null;
    }
    
    // Get the selected currency
    private String getSelectedCurrency() {
        if (currencyGroup.getSelectedToggle() instanceof RadioButton) {
            return ((RadioButton) currencyGroup.getSelectedToggle()).getText();
        }
        return null;
    }
    
    // Get the selected trading platform
    private String getSelectedTradingPlatform() {
        if (platformGroup.getSelectedToggle() instanceof RadioButton) {
            return ((RadioButton) platformGroup.getSelectedToggle()).getText();
        }
        return null;
    }
    
    // Validate trading details input
    private boolean validateTradingDetailsInput() {
        // Messages accumulate so a single alert reports every missing field, one per line; for
        // example, no currency and no platform gives two lines.
        StringBuilder errorMessage = new StringBuilder();
        
        if (accountTypeGroup.getSelectedToggle() == null) {
            errorMessage.append("Account Type is required!\n");
        }
        
        // Covers both no selection (null) and an empty string value.
        if (leverageComboBox.getValue() == null || leverageComboBox.getValue().isEmpty()) {
            errorMessage.append("Leverage is required!\n");
        }
        
        if (currencyGroup.getSelectedToggle() == null) {
            errorMessage.append("Currency is required!\n");
        }
        
        if (platformGroup.getSelectedToggle() == null) {
            errorMessage.append("Trading Platform is required!\n");
        }
        
        if (errorMessage.length() == 0) {
            return true;
        } else {
            // Show validation errors
            showAlert(Alert.AlertType.ERROR, "Invalid Trading Details", 
                     "Please correct the following errors:", errorMessage.toString());
            return false;
        }
    }
    
    // Helper method to show alerts
    private void showAlert(Alert.AlertType alertType, String title, String header, String content) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        // showAndWait blocks until the user closes the alert, so processInput returns false only
        // after the alert is dismissed.
        alert.showAndWait();
    }
}
