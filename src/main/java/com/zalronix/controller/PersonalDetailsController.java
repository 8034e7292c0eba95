/*
 * Collects a user's personal details in a dialog and keeps the Next button disabled until the
 * phone number is verified with a one-time code. The user sends a 4-digit code, which the shown
 * code displays in an alert, types it in and verifies it; otpVerified then drives Next's disabled
 * state through a binding. Editing the phone number discards the code and the verification, so a
 * new round is needed. processInput first validates the fields, then checks verification, and only
 * then builds the PersonalDetails result and sets dialogResult.
 */
package com.zalronix.controller;

import com.zalronix.model.PersonalDetails;

import java.net.URL;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;

public class PersonalDetailsController implements Initializable {

    @FXML private TextField firstNameField;
    @FXML private TextField lastNameField;
    @FXML private TextField emailField;
    @FXML private TextField phoneField;
    @FXML private ComboBox<String> countryComboBox;
    @FXML private TextField cityField;
    @FXML private TextField addressField;
    @FXML private TextField zipCodeField;
    @FXML private DatePicker dateOfBirthPicker;

    // OTP related fields
    @FXML private TextField otpField; // For OTP input
    @FXML private Button sendOtpButton;
    @FXML private Button verifyOtpButton;

    /**
     * Not injected from FXML; found at run time among the DialogPane's buttons.
     */
    private Button nextButton; // To control its disabled state

    private PersonalDetails personalDetails;
    private boolean dialogResult = false;
    /**
     * Null until a code is sent, and set back to null whenever the phone number changes.
     */
    private String generatedOtp;
    /**
     * A property rather than a plain boolean so that Next's disable property can be bound to its
     * negation.
     */
    private BooleanProperty otpVerified = new SimpleBooleanProperty(false); // To track if OTP is verified

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Populate country ComboBox
        List<String> countries = Arrays.asList("United States", "Canada", "United Kingdom", "Germany", "France", "Japan", "Australia", "Jordan");
        countryComboBox.getItems().addAll(countries);
        countryComboBox.getSelectionModel().select("Jordan");

        // Disable OTP fields initially
        otpField.setDisable(true);
        // Entering and verifying a code is possible only after handleSendOtp enables these.
        verifyOtpButton.setDisable(true);

        // Any change to the phone number discards the current code and verification.
        phoneField.textProperty().addListener((obs, oldText, newText) -> {
            // Fires on every edit of the phone field, so even one changed character voids a sent
            // code or a finished verification and re-enables sending.
            generatedOtp = null;
            otpVerified.set(false);
            otpField.setDisable(true);
            verifyOtpButton.setDisable(true);
            sendOtpButton.setDisable(false);
        });

        // The DialogPane is only reachable once the scene is set, so the "Next" button
        // is looked up later and kept disabled until the OTP is verified.
        Platform.runLater(() -> {
            // The lookup is posted with runLater because the field has no scene while initialize
            // runs; it finds the node styled as the dialog pane.
            DialogPane dialogPane = (DialogPane) firstNameField.getScene().lookup(".dialog-pane");
            if (dialogPane != null) {
                // Takes the first button type marked NEXT_FORWARD; if there is none, Next is not
                // tied to verification.
                Optional<ButtonType> nextButtonType = dialogPane.getButtonTypes().stream()
                        .filter(type -> type.getButtonData() == ButtonBar.ButtonData.NEXT_FORWARD).findFirst();
                if (nextButtonType.isPresent()) {
                    nextButton = (Button) dialogPane.lookupButton(nextButtonType.get());
                    if (nextButton != null) {
                        // Next is disabled whenever otpVerified is false; since the property is
                        // bound, calling setDisable on it directly would throw.
                        nextButton.disableProperty().bind(otpVerified.not());
                    }
                }
            }
        });
    }

    public PersonalDetails getPersonalDetails() {
        return personalDetails;
    }

    public boolean isDialogResult() {
        return dialogResult;
    }

    /**
     * Field errors are reported first; the verification alert appears only once every field is
     * valid.
     */
    public boolean processInput() {
        // First, validate all text fields for non-emptiness / basic validity
        if (!validatePersonalDetailsInput()) {
            return false;
        }

        // Then, check if OTP is verified
        if (!otpVerified.get()) {
            showAlert(Alert.AlertType.ERROR, "OTP Required", "OTP Not Verified", "Please verify your phone number with OTP to proceed.");
            return false;
        }

        // Values are passed as typed, untrimmed, although validation trims them when checking for
        // emptiness.
        personalDetails = new PersonalDetails(
                firstNameField.getText(),
                lastNameField.getText(),
                emailField.getText(),
                phoneField.getText(),
                countryComboBox.getValue(),
                cityField.getText(),
                addressField.getText(),
                zipCodeField.getText(),
                dateOfBirthPicker.getValue(),
                false
        );
        dialogResult = true;
        return true;
    }

    private boolean validatePersonalDetailsInput() {
        // All errors are collected so that a single alert lists every problem at once.
        StringBuilder errorMessage = new StringBuilder();

        if (firstNameField.getText() == null || firstNameField.getText().trim().isEmpty()) {
            errorMessage.append("First Name is required!\n");
        }
        if (lastNameField.getText() == null || lastNameField.getText().trim().isEmpty()) {
            errorMessage.append("Last Name is required!\n");
        }
        if (emailField.getText() == null || !isValidEmail(emailField.getText())) {
            errorMessage.append("A valid Email is required!\n");
        }
        if (phoneField.getText() == null || !isValidPhoneNumber(phoneField.getText())) {
            errorMessage.append("A valid Phone number is required (e.g., +1234567890)!\n");
        }
        if (countryComboBox.getValue() == null || countryComboBox.getValue().isEmpty()) {
            errorMessage.append("Country is required!\n");
        }
        if (cityField.getText() == null || cityField.getText().trim().isEmpty()) {
            errorMessage.append("City is required!\n");
        }
        if (addressField.getText() == null || addressField.getText().trim().isEmpty()) {
            errorMessage.append("Address is required!\n");
        }
        if (zipCodeField.getText() == null || zipCodeField.getText().trim().isEmpty()) {
            errorMessage.append("Zip Code is required!\n");
        }
        if (dateOfBirthPicker.getValue() == null) {
            errorMessage.append("Date of Birth is required!\n");
        } else if (dateOfBirthPicker.getValue().isAfter(LocalDate.now().minusYears(18))) {
            errorMessage.append("You must be at least 18 years old!\n");
        }

        if (errorMessage.length() == 0) {
            return true;
        } else {
            showAlert(Alert.AlertType.ERROR, "Invalid Personal Details", "Please correct the following errors:", errorMessage.toString());
            return false;
        }
    }

    private boolean isValidEmail(String email) {
        String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$";
        Pattern pattern = Pattern.compile(emailRegex);
        return email != null && pattern.matcher(email).matches();
    }

    private boolean isValidPhoneNumber(String phoneNumber) {
        // This is a very basic check. Real phone number validation is complex.
        // Example: E.164 format support.
        String phoneRegex = "^\\+[1-9]\\d{1,14}$"; // Basic E.164
        // A leading plus, a non-zero first digit and 2 to 15 digits in all are required:
        // "+1234567890" passes, while "1234567890", "+0123" and "+1" fail.
        Pattern pattern = Pattern.compile(phoneRegex);
        return phoneNumber != null && pattern.matcher(phoneNumber).matches();
    }

    @FXML
    private void handleSendOtp(ActionEvent event) {
        String phoneNumber = phoneField.getText();
        if (phoneNumber == null || !isValidPhoneNumber(phoneNumber)) {
            showAlert(Alert.AlertType.ERROR, "Invalid Phone Number", "Please enter a valid phone number to send OTP.", null);
            return;
        }

        // Simulate OTP generation and sending
        Random random = new SecureRandom();
        // nextInt(10000) gives 0 to 9999 and %04d pads it, so 42 becomes "0042" and the code
        // always has four characters.
        generatedOtp = String.format("%04d", random.nextInt(10000)); // 4-digit OTP
        System.out.println("Simulating OTP sent to " + phoneNumber);
        // The code is only shown in this alert; sending it anywhere is simulated by the log line
        // above.
        showAlert(Alert.AlertType.INFORMATION, "OTP Sent", "OTP has been sent to " + phoneNumber, "For testing purposes, the OTP is: " + generatedOtp + "\n(In a real app, this would be sent via SMS)");

        otpField.setDisable(false);
        verifyOtpButton.setDisable(false);
        // A new send replaces any earlier code and clears a previous verification.
        otpVerified.set(false); // Reset verification status if OTP is resent
    }

    @FXML
    private void handleVerifyOtp(ActionEvent event) {
        // The null check on generatedOtp blocks verifying before any code is sent or after the
        // phone number changed.
        if (generatedOtp == null || otpField.getText() == null || otpField.getText().trim().isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "OTP Missing", "Please send an OTP first and enter it.", null);
            return;
        }

        // The comparison is exact and untrimmed, so " 0042" does not match "0042".
        if (otpField.getText().equals(generatedOtp)) {
            showAlert(Alert.AlertType.INFORMATION, "OTP Verified", "Phone number verified successfully!", null);
            otpVerified.set(true);
            otpField.setDisable(true);
            // After success all code controls are locked; only editing the phone number re-enables
            // sending.
            sendOtpButton.setDisable(true);
            verifyOtpButton.setDisable(true);
        } else {
            showAlert(Alert.AlertType.ERROR, "OTP Mismatch", "The entered OTP is incorrect. Please try again.", null);
            // A wrong entry keeps the same code active, so the user can retry without sending a
            // new one.
            otpVerified.set(false);
        }
    }

    /**
     * No owner is set, and showAndWait blocks until the alert closes; a null content leaves the
     * body empty.
     */
    private void showAlert(Alert.AlertType alertType, String title, String header, String content) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }

}
