/*
 * Runs the login dialog. Once the FXML fields are injected it fills the controls and tries a
 * background auto-login with a stored remember token. Otherwise the user enters credentials, which
 * are sent on a worker thread. Both paths return to the JavaFX thread with Platform.runLater, save
 * the session through SessionManager on success, set loginSuccess and close the stage that the
 * owner passed to setDialogStage. Every UI helper also goes through Platform.runLater, so it can
 * be called from any thread, but its effect is queued rather than immediate.
 */
package com.zalronix.controller;

import com.zalronix.service.AuthenticationAPIClient;
import com.zalronix.service.SessionManager;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Login Dialog Controller
 * 
 * FEATURES:
 * - Supports remember me token-based auto-login
 * - Error handling and logging
 */
public class LoginController implements Initializable {

    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private ComboBox<String> accountTypeComboBox;
    @FXML
    private CheckBox rememberMeCheckBox;
    @FXML
    private Button loginButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Label errorLabel;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private Label infoLabel;
    @FXML
    private VBox mainContainer;
    @FXML
    private ImageView logoImageView;

    /**
     * Stays null until setDialogStage is called; until then closeDialog does nothing and the
     * dialog stays open.
     */
    private Stage dialogStage;
    /**
     * Becomes true only inside the success branches, which run on the JavaFX thread, and
     * handleCancel sets it back to false, so the owner can read isLoginSuccess once the stage has
     * closed.
     */
    private boolean loginSuccess = false;
    private MainController mainController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // FXMLLoader calls this after all @FXML fields are injected, so setupUI can use them
        // directly.
        System.out.println("\ud83d\udd10 Initializing LoginDialog...");

        // setupUI must run before checkAndAutoLogin: it hides the progress indicator and clears
        // the labels directly, and the auto-login's queued showProgress and updateStatus calls
        // then override that. If setupUI throws, auto-login is skipped and only the error is
        // shown.
        try {
            setupUI();
            checkAndAutoLogin();
        } catch (Exception e) {
            System.err.println("\u274c Error initializing login dialog: " + e.getMessage());
            e.printStackTrace();
            showError("Failed to initialize login dialog");
        }
    }

    private void setupUI() {
        System.out.println("Setting up UI elements...");

        // Setup account type combo box
        if (accountTypeComboBox != null) {
            accountTypeComboBox.getItems().addAll("Live Account", "Demo Account");
            // Preselects the account type from the stored session; only the exact value "DEMO"
            // picks "Demo Account", and anything else, including null, picks "Live Account".
            if ("DEMO".equals(SessionManager.getAccountType())) {
                accountTypeComboBox.setValue("Demo Account");
            } else {
                accountTypeComboBox.setValue("Live Account");
            }
            System.out.println("Account Type ComboBox initialized");
        }

        // Load logo
        try {
            // A missing resource gives a null URL and leaves the ImageView empty without logging
            // anything; only exceptions while loading are logged.
            URL logoURL = getClass().getResource("/images/bs-trader-logo.png");
            if (logoURL != null) {
                logoImageView.setImage(new Image(logoURL.toExternalForm()));
            }
        } catch (Exception e) {
            System.out.println("Logo image not found: " + e.getMessage());
        }

        // Hide progress indicator initially
        progressIndicator.setVisible(false);

        // Setup button handlers
        loginButton.setOnAction(this::handleLogin);
        cancelButton.setOnAction(this::handleCancel);

        // Allow Enter key to trigger login
        passwordField.setOnAction(e -> handleLogin(null));

        // Load saved username if exists
        loadSavedUsername();

        // Clear error messages
        errorLabel.setText("");
        infoLabel.setText("");
    }

    /**
     * Pre-fills the username field from the stored session; a null or empty value leaves the field
     * as it is.
     */
    private void loadSavedUsername() {
        String savedUsername = SessionManager.getUsername();
        if (savedUsername != null && !savedUsername.isEmpty()) {
            usernameField.setText(savedUsername);
            System.out.println("Loaded saved username: " + savedUsername);
        }
    }

    /**
     * AUTO-LOGIN: If remember me token exists, try auto-login
     */
    private void checkAndAutoLogin() {
        System.out.println("\ud83d\udd10 Checking for auto-login opportunity...");

        try {
            // Two checks are needed: a valid token is still skipped if getRememberToken returns
            // null or an empty string.
            if (!SessionManager.isRememberTokenValid()) {
                System.out.println("\u2139\ufe0f No valid remember token found");
                return;
            }

            // Get remember token
            String rememberToken = SessionManager.getRememberToken();
            if (rememberToken == null || rememberToken.isEmpty()) {
                System.out.println("\u2139\ufe0f Remember token not available");
                return;
            }

            System.out.println("\u2705 Valid remember token found - attempting auto-login...");
            // The form controls stay enabled during auto-login, so the user can start a manual
            // login while this thread is still running.
            showProgress(true);
            updateStatus("Auto-logging in...");

            // Try auto-login in background
            new Thread(() -> {
                try {
                    String accountType = SessionManager.getAccountType();
                    // With no stored account type, auto-login falls back to "LIVE", the same
                    // default the manual path uses.
                    if (accountType == null)
                        accountType = "LIVE";

                    System.out.println("   Auto-login Account Type: " + accountType);
                    AuthenticationAPIClient.LoginResponse response = AuthenticationAPIClient
                            .autoLogin(rememberToken, accountType, "DESKTOP");

                    // The response is handled on the JavaFX thread, which is also where
                    // loginSuccess is written, so the check against a concurrent manual login sees
                    // a consistent value.
                    Platform.runLater(() -> {
                        if (response.success) {
                            System.out.println("\u2705 Auto-login successful!");
                            updateStatus("Auto-login successful!");

                            // Save session
                            SessionManager.saveSession(response, "DESKTOP");
                            loginSuccess = true;
                            closeDialog();
                        } else {
                            System.out.println("\u274c Auto-login failed: " + response.message);
                            // Clear invalid token
                            if (!loginSuccess) {
                                SessionManager.clearSession();
                            }
                            showProgress(false);
                            updateStatus("Please login manually");
                        }
                    });

                } catch (Exception ex) {
                    System.err.println("\u274c Auto-login error: " + ex.getMessage());
                    ex.printStackTrace();
                    Platform.runLater(() -> {
                        showProgress(false);
                        // Any failure, including a network error, also clears the session and its
                        // token, unless a manual login has already succeeded.
                        if (!loginSuccess) {
                            SessionManager.clearSession();
                        }
                        updateStatus("Please login manually");
                    });
                }
            }).start();

        } catch (Exception e) {
            System.err.println("\u274c Auto-login check failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * MANUAL LOGIN: User enters credentials and clicks login
     */
    @FXML
    private void handleLogin(ActionEvent event) {
        System.out.println("\ud83d\udd10 Login button clicked...");

        try {
            // The username is trimmed but the password is not, so leading or trailing spaces in
            // the password are sent as typed. A username made only of spaces counts as empty.
            String username = usernameField.getText().trim();
            String password = passwordField.getText();

            // Validate input
            if (username.isEmpty()) {
                showError("\u274c Username is required");
                usernameField.requestFocus();
                return;
            }

            if (password.isEmpty()) {
                showError("\u274c Password is required");
                passwordField.requestFocus();
                return;
            }

            // Disable buttons and show progress
            disableControls(true);
            // These helpers queue their changes, so the controls are disabled and the progress
            // shows only after this handler returns, just before or while the worker thread
            // starts.
            showProgress(true);
            updateStatus("Authenticating...");

            // Perform login in background
            new Thread(() -> performLogin(username, password)).start();

        } catch (Exception e) {
            System.err.println("\u274c Login error: " + e.getMessage());
            e.printStackTrace();
            showError("Login failed: " + e.getMessage());
            disableControls(false);
            showProgress(false);
        }
    }

    private void performLogin(String username, String password) {
        System.out.println("\ud83d\udce4 Sending login request to Broker Admin...");

        try {
            // Perform login via AuthenticationAPIClient
            boolean rememberMe = rememberMeCheckBox.isSelected();

            // Get account type from combo box
            String accountTypePrivileges = "LIVE";
            if (accountTypeComboBox != null && accountTypeComboBox.getValue() != null) {
                // Any combo value containing "Demo" maps to DEMO; "Demo Account" gives DEMO and
                // "Live Account" gives LIVE. A missing combo box or a null value keeps the LIVE
                // default.
                if (accountTypeComboBox.getValue().contains("Demo")) {
                    accountTypePrivileges = "DEMO";
                } else {
                    accountTypePrivileges = "LIVE";
                }
            }
            System.out.println("   Account Type: " + accountTypePrivileges);

            // This runs on the worker thread and blocks until the server answers or the call
            // throws. Either outcome is then handed back through Platform.runLater.
            AuthenticationAPIClient.LoginResponse response = AuthenticationAPIClient.login(
                    username,
                    password,
                    accountTypePrivileges, // Using dynamic value
                    "DESKTOP", // appType
                    rememberMe // rememberMe flag
            );

            Platform.runLater(() -> {
                if (response.success) {
                    System.out.println("\u2705 Login successful!");
                    // runLater tasks run in submission order, so this status text is set before
                    // the close queued by closeDialog runs.
                    updateStatus("\u2705 Login successful! Loading platform...");

                    // Save session
                    SessionManager.saveSession(response, "DESKTOP");
                    loginSuccess = true;

                    // Close dialog
                    closeDialog();
                } else {
                    System.out.println("\u274c Login failed: " + response.message);
                    // The server's message is shown as given; the form is re-enabled and the
                    // password cleared so the user can retry at once.
                    showError("\u274c Login failed: " + response.message);
                    disableControls(false);
                    showProgress(false);

                    // Clear password field
                    passwordField.clear();
                    passwordField.requestFocus();
                }
            });

        } catch (Exception e) {
            System.err.println("\u274c Login request failed: " + e.getMessage());
            e.printStackTrace();

            Platform.runLater(() -> {
                // An exception, such as a network failure, is reported as a connection failure;
                // like a rejected login, it re-enables the form and clears the password, and the
                // stored session is left untouched.
                showError("\u274c Connection failed: " + e.getMessage());
                disableControls(false);
                showProgress(false);
                passwordField.clear();
            });
        }
    }

    /**
     * Handle Cancel button
     */
    @FXML
    private void handleCancel(ActionEvent event) {
        System.out.println("\ud83d\udeaa Login cancelled");
        // Cancel always reports failure to the owner, even after an earlier success, and closes
        // through the same path as a successful login.
        loginSuccess = false;
        closeDialog();
    }

    /**
     * HELPER: Show error message
     */
    private void showError(String message) {
        System.err.println("Error: " + message);
        // Queued even when called on the JavaFX thread, so several calls in a row apply in call
        // order; the red style marks the text as an error.
        Platform.runLater(() -> {
            errorLabel.setText(message);
            errorLabel.setStyle("-fx-text-fill: #d32f2f;");
        });
    }

    /**
     * HELPER: Update status message
     */
    private void updateStatus(String message) {
        System.out.println("Status: " + message);
        // Writes to infoLabel, separate from errorLabel, so a status update does not clear an
        // error already shown.
        Platform.runLater(() -> {
            infoLabel.setText(message);
            infoLabel.setStyle("-fx-text-fill: #1976d2;");
        });
    }

    /**
     * HELPER: Show/hide progress indicator
     */
    private void showProgress(boolean show) {
        Platform.runLater(() -> {
            progressIndicator.setVisible(show);
        });
    }

    /**
     * HELPER: Enable/disable controls
     */
    private void disableControls(boolean disable) {
        Platform.runLater(() -> {
            usernameField.setDisable(disable);
            passwordField.setDisable(disable);
            rememberMeCheckBox.setDisable(disable);
            loginButton.setDisable(disable);
            cancelButton.setDisable(disable);
        });
    }

    /**
     * HELPER: Close dialog
     */
    private void closeDialog() {
        // The close itself is queued, so any label updates queued before this call are applied
        // first.
        Platform.runLater(() -> {
            if (dialogStage != null) {
                dialogStage.close();
            }
        });
    }

    /**
     * Sets the dialog stage reference
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Sets the MainController reference
     */
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * Getter: Check if login was successful
     */
    public boolean isLoginSuccess() {
        return loginSuccess;
    }

    /**
     * Getter: Get dialog stage
     */
    public Stage getDialogStage() {
        return dialogStage;
    }

}
