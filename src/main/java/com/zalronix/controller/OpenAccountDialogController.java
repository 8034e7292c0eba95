/*
 * Runs a JavaFX dialog that opens a trading account. After FXML injection, initialize fills the
 * combo boxes from BrokerConfig defaults. A background thread then asks the integration client for
 * group settings, parses the reply with plain string searches on the FX thread, and refreshes the
 * leverage and currency lists. Submitting validates the fields, asks for confirmation, disables
 * the form and POSTs a JSON body from a worker thread to a REST endpoint derived from the
 * WebSocket URL; live account requests stop with a notice before any POST. On success the returned
 * credentials are shown, can be saved to Preferences, and the login dialog is opened through
 * reflection.
 */
package com.zalronix.controller;

import com.zalronix.chart.integration.IntegrationClient;
import com.zalronix.chart.integration.IntegrationConfig;
import com.zalronix.chart.integration.ServerConfig;
import com.zalronix.config.BrokerConfig;
import com.zalronix.model.PersonalDetails;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * One instance backs one dialog. Its fields are read and written on the FX thread and on the
 * worker threads started by loadGroupsSettings and createAccountOnBroker, so the settings lists
 * and generated credentials pass between threads.
 */
public class OpenAccountDialogController {

    /**
     * The FXMLLoader injects these by matching fx:id. Any of them can be null if the FXML leaves
     * it out, which is why many methods null-check them before use.
     */
    @FXML private TextField firstNameField;
    @FXML private TextField lastNameField;
    @FXML private TextField emailField;
    @FXML private TextField phoneNumberField;
    @FXML private TextField addressField;
    @FXML private TextField cityField;
    @FXML private TextField countryField;
    /**
     * Items are "Demo Account" and "Live Account". Every demo-or-live decision in this class tests
     * whether the selected text contains "Demo".
     */
    @FXML private ComboBox<String> accountTypeComboBox;
    @FXML private ComboBox<String> leverageComboBox;
    /**
     * Items are labels built by buildCurrencyLabel, such as "USD - US Dollar". The bare code is
     * recovered by splitting on " - " and taking the first part.
     */
    @FXML private ComboBox<String> currencyComboBox;
    @FXML private CheckBox autoGeneratePasswordCheckbox;
    @FXML private Button openAccountButton;
    @FXML private Button cancelButton;

    /**
     * Set by the caller through setDialogStage. It is used as owner of every popup and closed on
     * cancel or after success; a null value is tolerated everywhere it is used.
     */
    private Stage dialogStage;
    /**
     * Stays null until onAccountCreationSuccess runs, so callers can read it after the dialog
     * closes to get the submitted details.
     */
    private PersonalDetails personalDetails;
    /**
     * Becomes true only in onAccountCreationSuccess. A caller reading it after the dialog closes
     * learns whether the server really created the account.
     */
    private boolean accountCreated = false;
    /**
     * Both are written on the account-creation worker thread from the server response. They are
     * written before the success handler is posted with Platform.runLater, so the FX thread sees
     * them when it builds the popup.
     */
    private String generatedAccountNumber;
    private String generatedPassword;

    // Group Names
    private static final String DEMO_GROUP = "Demo";
    /**
     * Shown as the Group line in the confirmation popup whenever the selected account type does
     * not contain "Demo".
     */
    private static final String LIVE_GROUP = "Standard";

    // Settings from Broker Admin (with defaults)
    private List<String> demoLeverageOptions = new ArrayList<>();
    /**
     * These start with BrokerConfig values in setupDefaultValues. parseGroupsSettings replaces a
     * list only when the server sends a non-empty one, so the config values stay as fallback.
     */
    private List<String> standardLeverageOptions = new ArrayList<>();
    private List<String> demoCurrencies = new ArrayList<>();
    private List<String> standardCurrencies = new ArrayList<>();
    /**
     * The defaults are compared with combo items and used when the current selection is not
     * offered. Values from the server are stored with a "1:" prefix, for example 100 becomes
     * "1:100", to match the item format.
     */
    private String demoDefaultLeverage = "";
    private String standardDefaultLeverage = "";
    private String demoDefaultCurrency = "";
    private String standardDefaultCurrency = "";
    
    // Loading flag
    private boolean settingsLoaded = false;

    @FXML
    public void initialize() {
        // Console banner only; it has no effect on the dialog state.
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\ud83d\udcdd OpenAccountDialogController v3.0 - Dynamic Settings");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // 1. Load defaults first
        setupDefaultValues();
        
        // 2. Setup UI components
        setupAccountTypeComboBox();
        // The type box starts on "Demo Account", and its listener is added only after that value
        // is set, so it never fires for the start value. These two calls fill the leverage and
        // currency lists with the demo options directly.
        setupLeverageComboBox();
        setupCurrencyComboBox();
        // The email and phone listeners react to every keystroke, not only on submit.
        setupValidationListeners();
        // Hover styles swap whole style strings, so any change to the base button look must be
        // made in both the entered and exited strings.
        setupButtonHoverEffects();
        
        // 3. Load settings from Broker Admin
        loadGroupsSettings();
    }

    /**
     * Loads the default values from BrokerConfig
     */
    private void setupDefaultValues() {
        // Reads every list and default from the BrokerConfig singleton. These values are what the
        // dialog shows if the server never answers.
        BrokerConfig config = BrokerConfig.getInstance();
        
        // Demo defaults
        demoLeverageOptions.clear();
        // Clearing before adding means a repeated call replaces the lists instead of appending
        // duplicates.
        demoLeverageOptions.addAll(config.getDemoLeverages());
        demoCurrencies.clear();
        demoCurrencies.addAll(config.getDemoCurrencies());
        // The demo defaults are stored as given by BrokerConfig, with no "1:" prefix added, unlike
        // the values parsed from the server.
        demoDefaultLeverage = config.getDemoDefaultLeverage();
        demoDefaultCurrency = config.getDemoDefaultCurrency();
        
        // Standard defaults
        standardLeverageOptions.clear();
        standardLeverageOptions.addAll(config.getStandardLeverages());
        standardCurrencies.clear();
        standardCurrencies.addAll(config.getStandardCurrencies());
        standardDefaultLeverage = config.getStandardDefaultLeverage();
        standardDefaultCurrency = config.getStandardDefaultCurrency();
        
        // Logs the lists that were just loaded, for diagnosis only.
        System.out.println("\ud83d\udccb Account settings loaded from BrokerConfig:");
        System.out.println("   Demo currencies:     " + demoCurrencies);
        System.out.println("   Demo leverages:      " + demoLeverageOptions);
        System.out.println("   Standard currencies: " + standardCurrencies);
        System.out.println("   Standard leverages:  " + standardLeverageOptions);
    }

    /**
     * Load Groups Settings from Broker Admin
     */
    private void loadGroupsSettings() {
        // Runs on its own thread because the loop below can sleep for up to five seconds, which
        // would freeze the dialog if it ran on the FX thread.
        new Thread(() -> {
            try {
                System.out.println("\ud83d\udce1 Loading groups settings from Broker Admin...");
                
                IntegrationClient client = IntegrationClient.getInstance();
                // When the integration client is offline, the method returns at once. The
                // BrokerConfig defaults stay in place and no refresh is posted.
                if (!client.isConnected()) {
                    System.out.println("\u26a0\ufe0f Not connected to Server, using default settings");
                    return;
                }
                
                // Register listener for response
                final AtomicBoolean responseReceived = new AtomicBoolean(false);
                // Any incoming message whose text contains "GROUPS_SETTINGS_RESPONSE" counts as
                // the reply. Parsing changes lists the combo boxes read, so it is posted to the FX
                // thread instead of running here.
                Consumer<String> listener = message -> {
                    try {
                        if (message.contains("GROUPS_SETTINGS_RESPONSE")) {
                            System.out.println("\ud83d\udce8 Received GROUPS_SETTINGS_RESPONSE");
                            Platform.runLater(() -> parseGroupsSettings(message));
                            // The parse is posted before this flag is set. The worker posts its UI
                            // refresh only after it sees the flag, and Platform.runLater runs
                            // tasks in posting order, so the parse always runs before
                            // updateUIWithLoadedSettings.
                            responseReceived.set(true);
                        }
                    } catch (Exception e) {
                        System.err.println("\u274c Error parsing settings: " + e.getMessage());
                    }
                };
                
                // The handler is registered before the request is sent, so a fast reply cannot
                // arrive while nothing is listening.
                client.addMessageHandler(listener);
                
                // The try/finally removes the handler even if send or sleep throws. Without it, a
                // stale listener could keep receiving later messages and posting parses.
                try {
                    // Request settings
                    Map<String, Object> request = new LinkedHashMap<>();
                    // The request carries only a type tag and the current time in milliseconds;
                    // the reply is matched by type text, not by this timestamp.
                    request.put("type", "GET_GROUPS_SETTINGS");
                    request.put("timestamp", System.currentTimeMillis());
                    client.send(request);
                    
                    System.out.println("\ud83d\udce4 GET_GROUPS_SETTINGS sent");
                    
                    // Wait for response (max 5 seconds)
                    int attempts = 0;
                    // Polls every 100 ms at most 50 times, giving a wait of at most about 5
                    // seconds (50 × 100 ms) before the defaults are kept.
                    while (!responseReceived.get() && attempts < 50) {
                        Thread.sleep(100);
                        attempts++;
                    }
                } finally {
                    // Remove listener
                    client.removeMessageHandler(listener);
                }
                
                // The flag is true only if the listener matched a reply within the wait. A reply
                // that arrives after the loop has ended finds no handler.
                if (responseReceived.get()) {
                    System.out.println("\u2705 Groups settings loaded successfully");
                    // This flag records that the server reply arrived; it is written on this
                    // worker thread.
                    settingsLoaded = true;
                    
                    // Update UI if already showing
                    Platform.runLater(() -> updateUIWithLoadedSettings());
                } else {
                    // On timeout nothing is changed, so the combo boxes keep the BrokerConfig
                    // options.
                    System.out.println("\u26a0\ufe0f Timeout waiting for settings, using defaults");
                }
                
            } catch (Exception e) {
                // Any failure here, such as an exception from send, is only logged. The dialog
                // stays usable with the defaults.
                System.err.println("\u274c Error loading groups settings: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Parse Groups Settings from server response JSON
     */
    private void parseGroupsSettings(String json) {
        // Runs on the FX thread, posted by the response listener. Each setting is optional: a
        // missing key, empty list or empty value leaves that field's current value in place.
        try {
            // Parse demoLeverageOptions
            if (json.contains("demoLeverageOptions")) {
                // Leverage lists are read from top-level keys, while default leverage and
                // currencies are read from inside the demoGroup and standardGroup objects.
                List<String> leverages = extractListFromJson(json, "demoLeverageOptions");
                if (!leverages.isEmpty()) {
                    demoLeverageOptions.clear();
                    demoLeverageOptions.addAll(leverages);
                    System.out.println("   Demo Leverage Options: " + demoLeverageOptions);
                }
            }
            
            // Parse standardLeverageOptions
            if (json.contains("standardLeverageOptions")) {
                List<String> leverages = extractListFromJson(json, "standardLeverageOptions");
                if (!leverages.isEmpty()) {
                    standardLeverageOptions.clear();
                    standardLeverageOptions.addAll(leverages);
                    System.out.println("   Standard Leverage Options: " + standardLeverageOptions);
                }
            }
            
            // Parse demo default leverage
            String demoLev = extractStringValue(json, "demoGroup", "defaultLeverage");
            // Example: `"demoGroup":{"defaultLeverage":100,...}` gives "100", and the stored
            // default becomes "1:100". Quotes around the value are stripped, so "100" in quotes
            // gives the same result.
            if (demoLev != null && !demoLev.isEmpty()) {
                // The prefix makes the default match leverage items written as "1:N", so setValue
                // selects an existing entry.
                demoDefaultLeverage = "1:" + demoLev;
            }
            
            // Parse standard default leverage
            String stdLev = extractStringValue(json, "standardGroup", "defaultLeverage");
            if (stdLev != null && !stdLev.isEmpty()) {
                standardDefaultLeverage = "1:" + stdLev;
            }
            
            // Parse demo currencies from demoGroup object
            List<String> demoCurrs = extractCurrenciesFromJson(json, "demoGroup");
            // An empty result, from a missing group or missing currencies key, keeps the previous
            // currency list.
            if (!demoCurrs.isEmpty()) {
                demoCurrencies.clear();
                demoCurrencies.addAll(demoCurrs);
            }
            
            // Parse standard currencies from standardGroup object  
            List<String> stdCurrs = extractCurrenciesFromJson(json, "standardGroup");
            if (!stdCurrs.isEmpty()) {
                standardCurrencies.clear();
                standardCurrencies.addAll(stdCurrs);
            }
            
        } catch (Exception e) {
            // A parsing failure is only logged. Fields updated before the exception keep their new
            // values and later ones keep their old values.
            System.err.println("\u274c Error parsing groups settings: " + e.getMessage());
        }
    }

    /**
     * Extract array of strings from JSON
     */
    private List<String> extractListFromJson(String json, String key) {
        // Finds `"key":[` written exactly, with no spaces, then splits the text up to the first
        // "]" on commas and strips quotes. Example: `"demoLeverageOptions":["1:50","1:100"]` gives
        // [1:50, 1:100].
        List<String> result = new ArrayList<>();
        try {
            // The pattern has no whitespace, so `"key": [` with a space after the colon is not
            // found and an empty list is returned.
            String pattern = "\"" + key + "\":[";
            int start = json.indexOf(pattern);
            // A missing key returns an empty list, which parseGroupsSettings treats as "keep
            // current values".
            if (start == -1) return result;
            
            // Moves past the opening bracket so the slice holds only the element text.
            start += pattern.length();
            int end = json.indexOf("]", start);
            if (end == -1) return result;
            
            String arrayStr = json.substring(start, end);
            // Elements are split on every comma, so each element must itself contain no comma for
            // the result to line up with the array.
            String[] items = arrayStr.split(",");
            
            for (String item : items) {
                // Blank pieces, such as those from an empty array `[]`, are dropped instead of
                // becoming empty options.
                String cleaned = item.trim().replace("\"", "");
                if (!cleaned.isEmpty()) {
                    result.add(cleaned);
                }
            }
        } catch (Exception e) {
            System.err.println("Error extracting list: " + e.getMessage());
        }
        // Never returns null; a failure inside gives whatever was collected so far.
        return result;
    }

    /**
     * Extract string value from nested JSON
     */
    private String extractStringValue(String json, String parentKey, String childKey) {
        // Cuts the parent object from `"parent":{` up to the first "}" after it. It then reads the
        // child value up to the next comma, or to the slice end. Example:
        // `"standardGroup":{"defaultLeverage":200,"currencies":["USD"]}` gives "200".
        try {
            String parentPattern = "\"" + parentKey + "\":{";
            int parentStart = json.indexOf(parentPattern);
            if (parentStart == -1) return null;
            
            // The slice ends at the first closing brace, so the child key must come before any
            // nested object inside the parent closes.
            int parentEnd = json.indexOf("}", parentStart + parentPattern.length());
            if (parentEnd == -1) return null;
            
            // The closing brace is excluded, so a child that is the last key runs to the end of
            // the slice without picking up the brace.
            String parentObj = json.substring(parentStart, parentEnd);
            
            String childPattern = "\"" + childKey + "\":";
            int childStart = parentObj.indexOf(childPattern);
            if (childStart == -1) return null;
            
            childStart += childPattern.length();
            int childEnd = parentObj.indexOf(",", childStart);
            // With no comma after the child, the value runs to the end of the parent slice. For
            // `{"defaultLeverage":200}` that gives "200".
            if (childEnd == -1) childEnd = parentObj.length();
            
            // The value is trimmed and unquoted, so a string "200" and a number 200 give the same
            // result.
            return parentObj.substring(childStart, childEnd).trim().replace("\"", "");
        } catch (Exception e) {
            // Any exception gives null, which callers treat the same as a missing key.
            return null;
        }
    }

    /**
     * Extract currencies array from nested object like demoGroup or standardGroup
     */
    private List<String> extractCurrenciesFromJson(String json, String groupKey) {
        // Finds the group object, then its `"currencies":[` array, and splits it like
        // extractListFromJson. Example: `"demoGroup":{"currencies":["USD","EUR"]}` gives [USD,
        // EUR].
        List<String> result = new ArrayList<>();
        try {
            // Find the group object first (e.g., "demoGroup":{...)
            String groupPattern = "\"" + groupKey + "\":{";
            int groupStart = json.indexOf(groupPattern);
            if (groupStart == -1) return result;
            
            // Find the end of this group object
            int groupEnd = json.indexOf("}", groupStart + groupPattern.length());
            
            // The +1 keeps the closing brace in the slice. If no brace follows, groupEnd is -1 and
            // substring throws; the catch turns that into an empty list.
            String groupObj = json.substring(groupStart, groupEnd + 1);
            
            // Extract currencies array from this group
            String currPattern = "\"currencies\":[";
            // The currencies array is searched only inside this group slice, so the other group's
            // array is never picked up.
            int start = groupObj.indexOf(currPattern);
            if (start == -1) return result;
            
            start += currPattern.length();
            int end = groupObj.indexOf("]", start);
            if (end == -1) return result;
            
            // The items run from after the opening bracket to the first "]", then are split on
            // commas and unquoted.
            String arrayStr = groupObj.substring(start, end);
            String[] items = arrayStr.split(",");
            
            for (String item : items) {
                String cleaned = item.trim().replace("\"", "");
                if (!cleaned.isEmpty()) {
                    result.add(cleaned);
                }
            }
        } catch (Exception e) {
            System.err.println("Error extracting currencies: " + e.getMessage());
        }
        // Never null; an empty list tells parseGroupsSettings to keep the existing currencies.
        return result;
    }

    /**
     * Update UI with loaded settings
     */
    private void updateUIWithLoadedSettings() {
        // Uses the same "contains Demo" test as the type listener, so the refreshed lists match
        // the type shown. A null selection counts as live.
        String currentType = accountTypeComboBox.getValue();
        boolean isDemo = currentType != null && currentType.contains("Demo");
        
        // Both lists are rebuilt so the server values show at once, without waiting for the user
        // to change the account type.
        updateLeverageOptions(isDemo);
        updateCurrencyOptions(isDemo);
        System.out.println("\u2705 UI updated with loaded settings");
    }

    /**
     * Update leverage options based on account type
     */
    private void updateLeverageOptions(boolean isDemo) {
        // With no injected leverage box there is nothing to refresh, and the option lists are left
        // untouched.
        if (leverageComboBox == null) return;
        
        // The current value is saved before clear, because clearing the items can reset the
        // selection.
        String currentValue = leverageComboBox.getValue();
        leverageComboBox.getItems().clear();
        
        // The live choice uses the standard lists and the standard default.
        List<String> options = isDemo ? demoLeverageOptions : standardLeverageOptions;
        String defaultLeverage = isDemo ? demoDefaultLeverage : standardDefaultLeverage;
        
        leverageComboBox.getItems().addAll(options);
        
        // A still-valid choice survives a refresh. Example: "1:100" is selected and the new list
        // contains "1:100", so it stays selected; otherwise the default is set. ComboBox accepts a
        // value even if it is not among the items.
        if (currentValue != null && options.contains(currentValue)) {
            leverageComboBox.setValue(currentValue);
        } else {
            leverageComboBox.setValue(defaultLeverage);
        }
    }

    /**
     * Update currency options based on account type
     */
    private void updateCurrencyOptions(boolean isDemo) {
        // With no currency box there is nothing to refresh.
        if (currencyComboBox == null) return;

        String currentValue = currencyComboBox.getValue();
        // The code is taken from a label such as "USD - US Dollar", which gives "USD". A bare code
        // label is left whole by the split.
        String selectedCode = currentValue != null ? currentValue.split(" - ")[0] : null;
        currencyComboBox.getItems().clear();

        List<String> options = isDemo ? demoCurrencies : standardCurrencies;
        String defaultCurrency = isDemo ? demoDefaultCurrency : standardDefaultCurrency;
        String selectedItem = null;

        // A match with the previous code always replaces selectedItem, but the default only fills
        // it while it is empty. So the previous choice wins over the default. Example: options
        // [EUR, USD], default EUR, previous USD: EUR is picked first, then USD replaces it.
        for (String code : options) {
            String item = buildCurrencyLabel(code);
            currencyComboBox.getItems().add(item);
            if (code.equals(selectedCode)) {
                selectedItem = item;
            }
            if (code.equals(defaultCurrency) && selectedItem == null) {
                selectedItem = item;
            }
        }

        // If neither the previous code nor the default is offered, the first item is chosen. An
        // empty list leaves the value unset.
        if (selectedItem != null) {
            currencyComboBox.setValue(selectedItem);
        } else if (!currencyComboBox.getItems().isEmpty()) {
            currencyComboBox.setValue(currencyComboBox.getItems().get(0));
        }
    }

    /**
     * Turns a code into a display label. Example: " usd" becomes "USD - US Dollar" using the
     * English name from java.util.Currency. A code that Currency does not recognise throws and
     * comes back as the bare upper-case code. Null or blank input gives "".
     */
    private String buildCurrencyLabel(String code) {
        if (code == null || code.trim().isEmpty()) {
            return "";
        }
        String normalized = code.trim().toUpperCase();
        try {
            Currency currency = Currency.getInstance(normalized);
            String displayName = currency.getDisplayName(Locale.ENGLISH);
            return normalized + " - " + displayName;
        } catch (Exception e) {
            return normalized;
        }
    }

    /**
     * The start value is set before the listener is added, so the listener never fires for "Demo
     * Account". The setup methods below fill the dependent boxes instead.
     */
    private void setupAccountTypeComboBox() {
        if (accountTypeComboBox != null) {
            accountTypeComboBox.getItems().clear();
            accountTypeComboBox.getItems().addAll("Demo Account", "Live Account");
            accountTypeComboBox.setValue("Demo Account");
            accountTypeComboBox.setStyle(
                "-fx-background-color: #FFFFFF; -fx-border-color: #CCCCCC; " +
                "-fx-border-radius: 3; -fx-background-radius: 3;");
            
            // Any change of type rebuilds both dependent lists. For example, picking "Live
            // Account" loads the standard leverage and currency options, keeping the current
            // choices that are still offered.
            accountTypeComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null) {
                    boolean isDemo = newVal.contains("Demo");
                    System.out.println("\ud83d\udcca Account Type changed to: " + newVal + " (isDemo=" + isDemo + ")");
                    updateLeverageOptions(isDemo);
                    updateCurrencyOptions(isDemo);
                }
            });
        }
    }

    /**
     * Fills the demo list to match the "Demo Account" start value.
     */
    private void setupLeverageComboBox() {
        if (leverageComboBox != null) {
            updateLeverageOptions(true);
        }
    }

    /**
     * Same as for leverage: the demo currencies are loaded because the type starts on Demo.
     */
    private void setupCurrencyComboBox() {
        if (currencyComboBox != null) {
            updateCurrencyOptions(true);
        }
    }

    /**
     * These are display-only checks. Submission is still gated by validateAllFields.
     */
    private void setupValidationListeners() {
        if (emailField != null) {
            // A non-empty invalid address gets a red border. An empty field keeps the neutral
            // border, so the user is not flagged before typing.
            emailField.textProperty().addListener((obs, oldVal, newVal) -> {
                if (!isValidEmail(newVal) && !newVal.isEmpty()) {
                    emailField.setStyle(
                        "-fx-background-color: #FFFFFF; -fx-border-color: #E53E3E; " +
                        "-fx-border-radius: 3; -fx-background-radius: 3;");
                } else {
                    emailField.setStyle(
                        "-fx-background-color: #FFFFFF; -fx-border-color: #CCCCCC; " +
                        "-fx-border-radius: 3; -fx-background-radius: 3;");
                }
            });
        }
        
        if (phoneNumberField != null) {
            phoneNumberField.textProperty().addListener((obs, oldVal, newVal) -> {
                // Any edit that adds a character other than digits, '+', '-', whitespace or
                // parentheses is undone by restoring the old text. Example: "+1 (555)" is
                // accepted; typing "a" after it reverts to "+1 (555)". The restore fires this
                // listener again with a valid value, so it does not loop.
                if (!newVal.matches("[0-9+\\-\\s()]*")) {
                    phoneNumberField.setText(oldVal);
                }
            });
        }
    }

    /**
     * The exited styles act as the normal look, so the FXML base style should match them or the
     * button will change after the first hover.
     */
    private void setupButtonHoverEffects() {
        if (openAccountButton != null) {
            openAccountButton.setOnMouseEntered(e -> 
                openAccountButton.setStyle("-fx-background-color: #1A365D; -fx-text-fill: white; " +
                    "-fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 3; -fx-cursor: hand;"));
            openAccountButton.setOnMouseExited(e -> 
                openAccountButton.setStyle("-fx-background-color: #2C5282; -fx-text-fill: white; " +
                    "-fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 3; -fx-cursor: hand;"));
        }
        
        if (cancelButton != null) {
            cancelButton.setOnMouseEntered(e -> 
                cancelButton.setStyle("-fx-background-color: #CCCCCC; -fx-text-fill: #333333; " +
                    "-fx-font-size: 12px; -fx-background-radius: 3; -fx-cursor: hand;"));
            cancelButton.setOnMouseExited(e -> 
                cancelButton.setStyle("-fx-background-color: #E0E0E0; -fx-text-fill: #333333; " +
                    "-fx-font-size: 12px; -fx-background-radius: 3; -fx-cursor: hand;"));
        }
    }

    /**
     * Steps run in order: validate, collect, confirm, disable, send. Each early return leaves the
     * form enabled. After the disable step, only the worker's posted failure handlers re-enable
     * it.
     */
    @FXML
    private void handleCreateAccount() {
        System.out.println("\ud83c\udd95 Open Account button clicked");

        if (!validateAllFields()) {
            return;
        }

        PersonalDetails details = collectPersonalDetails();

        if (!showStyledConfirmation(details)) {
            return;
        }

        // Disabling before the request starts stops a second submit while the worker is still
        // running.
        setFormDisabled(true);
        createAccountOnBroker(details);
    }

    /**
     * Closing without creating an account leaves accountCreated false and the credential getters
     * null.
     */
    @FXML
    private void handleCancel() {
        if (dialogStage != null) {
            dialogStage.close();
        }
    }

    /**
     * Collects every problem into one alert instead of stopping at the first. Address and city are
     * optional; a missing field counts as empty.
     */
    private boolean validateAllFields() {
        StringBuilder errors = new StringBuilder();
        
        // isEmpty treats whitespace-only text as empty, so "   " fails here.
        if (isEmpty(firstNameField)) errors.append("\u2022 First Name is required\n");
        if (isEmpty(lastNameField)) errors.append("\u2022 Last Name is required\n");
        if (isEmpty(emailField)) {
            errors.append("\u2022 Email is required\n");
        } else if (!isValidEmail(emailField.getText())) {
            errors.append("\u2022 Invalid email format\n");
        }
        // Format is checked here only as "not empty". The phone listener already limits which
        // characters can be entered.
        if (isEmpty(phoneNumberField)) errors.append("\u2022 Phone Number is required\n");
        if (isEmpty(countryField)) errors.append("\u2022 Country is required\n");
        
        if (errors.length() > 0) {
            showStyledAlert("Validation Error", "Please correct the following:",
                errors.toString(), false);
            return false;
        }
        return true;
    }

    /**
     * Values are trimmed, and a missing field becomes "", so PersonalDetails never receives null
     * from here.
     */
    private PersonalDetails collectPersonalDetails() {
        PersonalDetails details = new PersonalDetails();
        details.setFirstName(getText(firstNameField));
        details.setLastName(getText(lastNameField));
        details.setEmail(getText(emailField));
        details.setPhoneNumber(getText(phoneNumberField));
        details.setAddress(getText(addressField));
        details.setCity(getText(cityField));
        details.setCountry(getText(countryField));
        return details;
    }

    /**
     * A one-element array is used because the button lambda cannot assign a local variable.
     * showAndWait blocks until the popup closes, so result[0] holds the choice when it is
     * returned.
     */
    private boolean showStyledConfirmation(PersonalDetails details) {
        final boolean[] result = {false};
        
        String accountType = accountTypeComboBox.getValue();
        String leverage = leverageComboBox.getValue();
        // Only the code part of the currency label is shown, for example "USD" from "USD - US
        // Dollar".
        String currency = currencyComboBox.getValue().split(" - ")[0];
        // The group shown uses the same "Demo" substring test as the rest of the class.
        String group = accountType.contains("Demo") ? DEMO_GROUP : LIVE_GROUP;
        
        Stage confirmStage = new Stage();
        // Application-modal and owned by the dialog, so input to the other windows waits until
        // this popup closes.
        confirmStage.initModality(Modality.APPLICATION_MODAL);
        // An undecorated stage has no title bar, so the Confirm and Cancel buttons are how the
        // user closes it.
        confirmStage.initStyle(StageStyle.UNDECORATED);
        if (dialogStage != null) confirmStage.initOwner(dialogStage);
        
        VBox mainContainer = new VBox();
        mainContainer.setPrefWidth(420);
        mainContainer.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #2C5282; -fx-border-width: 2;");
        
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER);
        header.setPrefHeight(45);
        header.setStyle("-fx-background-color: linear-gradient(to bottom, #3182CE, #2C5282);");
        Label headerLabel = new Label("Confirm Account Details");
        headerLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
        header.getChildren().add(headerLabel);
        
        VBox content = new VBox(8);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: #FFFFFF;");
        
        // Address and city are not included in this summary, although they are collected and
        // stored in PersonalDetails.
        String message = String.format(
            "Name: %s %s\nEmail: %s\nPhone: %s\nCountry: %s\n\n" +
            "Account Type: %s\nLeverage: %s\nCurrency: %s\nGroup: %s",
            details.getFirstName(), details.getLastName(),
            details.getEmail(), details.getPhoneNumber(), details.getCountry(),
            accountType, leverage, currency, group);
        
        Label messageLabel = new Label(message);
        messageLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px;");
        messageLabel.setWrapText(true);
        
        Label questionLabel = new Label("\nDo you want to proceed with account creation?");
        questionLabel.setStyle("-fx-text-fill: #2C5282; -fx-font-size: 12px; -fx-font-weight: bold;");
        
        content.getChildren().addAll(messageLabel, questionLabel);
        
        HBox buttonArea = new HBox(10);
        buttonArea.setAlignment(Pos.CENTER_RIGHT);
        buttonArea.setPadding(new Insets(15, 20, 15, 20));
        buttonArea.setStyle("-fx-background-color: #F5F5F5; -fx-border-color: #E0E0E0; -fx-border-width: 1 0 0 0;");
        
        Button confirmBtn = new Button("Confirm");
        confirmBtn.setPrefWidth(100);
        confirmBtn.setPrefHeight(32);
        confirmBtn.setStyle("-fx-background-color: #2C5282; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 3; -fx-cursor: hand;");
        // Confirm sets the flag before closing. Cancel only closes, so the method returns false.
        confirmBtn.setOnAction(e -> { result[0] = true; confirmStage.close(); });
        
        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(100);
        cancelBtn.setPrefHeight(32);
        cancelBtn.setStyle("-fx-background-color: #E0E0E0; -fx-text-fill: #333333; -fx-background-radius: 3; -fx-cursor: hand;");
        cancelBtn.setOnAction(e -> confirmStage.close());
        
        buttonArea.getChildren().addAll(confirmBtn, cancelBtn);
        mainContainer.getChildren().addAll(header, content, buttonArea);
        
        Scene scene = new Scene(mainContainer);
        confirmStage.setScene(scene);
        // Blocks the caller inside a nested event loop until the popup closes, which is why the
        // method can return the choice directly.
        confirmStage.showAndWait();
        
        return result[0];
    }

    /**
     * Builds a modal popup. isSuccess chooses green or red for the border, header and button, and
     * the header label is left out when it is null or empty. showAndWait has to run on the FX
     * thread, so worker threads call this method through Platform.runLater.
     */
    private void showStyledAlert(String title, String header, String content, boolean isSuccess) {
        Stage alertStage = new Stage();
        alertStage.initModality(Modality.APPLICATION_MODAL);
        alertStage.initStyle(StageStyle.UNDECORATED);
        if (dialogStage != null) alertStage.initOwner(dialogStage);
        
        VBox mainContainer = new VBox();
        mainContainer.setPrefWidth(400);
        mainContainer.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: " + 
            (isSuccess ? "#48BB78" : "#E53E3E") + "; -fx-border-width: 2;");
        
        HBox header_box = new HBox();
        header_box.setAlignment(Pos.CENTER);
        header_box.setPrefHeight(45);
        header_box.setStyle("-fx-background-color: " + (isSuccess ? "#48BB78" : "#E53E3E") + ";");
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
        header_box.getChildren().add(titleLabel);
        
        VBox contentBox = new VBox(10);
        contentBox.setPadding(new Insets(20));
        contentBox.setAlignment(Pos.CENTER_LEFT);
        
        // A null or empty header gives a popup with only the title bar and content text.
        if (header != null && !header.isEmpty()) {
            Label headerLabel = new Label(header);
            headerLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 13px; -fx-font-weight: bold;");
            contentBox.getChildren().add(headerLabel);
        }
        
        Label contentLabel = new Label(content);
        contentLabel.setStyle("-fx-text-fill: #555555; -fx-font-size: 12px;");
        contentLabel.setWrapText(true);
        contentBox.getChildren().add(contentLabel);
        
        HBox buttonArea = new HBox();
        buttonArea.setAlignment(Pos.CENTER);
        buttonArea.setPadding(new Insets(15));
        buttonArea.setStyle("-fx-background-color: #F5F5F5;");
        
        Button okBtn = new Button("OK");
        okBtn.setPrefWidth(100);
        okBtn.setPrefHeight(32);
        okBtn.setStyle("-fx-background-color: " + (isSuccess ? "#48BB78" : "#E53E3E") + "; " +
            "-fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 3; -fx-cursor: hand;");
        okBtn.setOnAction(e -> alertStage.close());
        
        buttonArea.getChildren().add(okBtn);
        mainContainer.getChildren().addAll(header_box, contentBox, buttonArea);
        
        Scene scene = new Scene(mainContainer);
        alertStage.setScene(scene);
        // Blocks until OK is pressed, so code after a call runs only once the user has dismissed
        // the alert.
        alertStage.showAndWait();
    }

    /**
     * Creates a demo account through the Broker Admin REST API
     */
    private void createAccountOnBroker(PersonalDetails details) {
        // Network work runs on a new thread so the FX thread stays responsive. Every path except
        // success ends by posting an alert and re-enabling the form, so the user can correct input
        // and retry.
        new Thread(() -> {
            try {
                System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                System.out.println("\ud83d\ude80 Creating account via REST API /api/public/demo/create ...");
                System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

                // Derive the Broker Admin base URL from the connection settings
                String baseUrl;
                try {
                    IntegrationConfig iCfg = IntegrationConfig.getInstance();
                    String wsUrl = iCfg.getWebSocketUrl().trim();
                    // ws://host:port/... -> http://host:port
                    URI uri = URI.create(wsUrl);
                    // A URL with no scheme is treated as "ws" and maps to http.
                    String scheme = uri.getScheme() != null ? uri.getScheme() : "ws";
                    String restScheme = scheme.equalsIgnoreCase("wss") ? "https" : "http";
                    String host = uri.getHost();
                    int port = uri.getPort();
                    // URI.getPort returns -1 when no port is given, so the port and its colon are
                    // left out.
                    baseUrl = restScheme + "://" + host + (port > 0 ? ":" + port : "");
                } catch (Throwable t) {
                    // Any Throwable, including a parse error on a malformed URL, falls back to
                    // this fixed local address.
                    baseUrl = "http://localhost:8081"; // fallback
                    System.out.println("\u26a0\ufe0f Could not read IntegrationConfig, using default: " + baseUrl);
                }

                // brokerId from ServerConfig, overridden by a numeric last URL segment
                long brokerId = ServerConfig.getInstance().getBrokerId();
                // Overrides the configured broker id when the URL's last path part is all digits.
                // Example: ".../ws/42" gives 42, while ".../ws" keeps the ServerConfig value.
                // String.split drops trailing empty strings, so ".../42/" also gives 42.
                try {
                    IntegrationConfig iCfg = IntegrationConfig.getInstance();
                    String[] wsParts = iCfg.getWebSocketUrl().split("/");
                    String lastPart = wsParts[wsParts.length - 1];
                    if (lastPart.matches("\\d+")) brokerId = Long.parseLong(lastPart);
                } catch (Throwable t) {
                    System.out.println("\u26a0\ufe0f Could not extract brokerId, using default: " + brokerId);
                }

                // The form values are read here on the worker thread, after the form was disabled,
                // so the user cannot change them meanwhile.
                String accountType  = accountTypeComboBox.getValue();
                // The code part is sent, for example "USD" from "USD - US Dollar".
                String currency     = currencyComboBox.getValue().split(" - ")[0];
                String leverage     = leverageComboBox.getValue();
                // A null type counts as live and stops at the check below.
                boolean isDemo      = accountType != null && accountType.contains("Demo");

                // Live accounts are not sent to the server. The user gets a notice and the form is
                // re-enabled on the FX thread.
                if (!isDemo) {
                    Platform.runLater(() -> {
                        showStyledAlert("Live Account", "Live Account Registration",
                            "To open a Live account, please contact your broker directly or visit the Client Portal.",
                            false);
                        setFormDisabled(false);
                    });
                    return;
                }

                // The name is sent as one field, first and last joined by a space.
                String fullName = details.getFirstName() + " " + details.getLastName();
                String serverName;
                // Picks the server name to send. A server typed DEMO keeps its name. Otherwise
                // "Alpha-Live" becomes "Alpha-Demo", "AlphaLive" becomes "AlphaDemo", and "Alpha"
                // becomes "Alpha-Demo". A missing or empty name, or any failure, gives "DEMO".
                try {
                    ServerConfig srvCfg = ServerConfig.getInstance();
                    String sName = srvCfg.getServerName();
                    String sType = srvCfg.getServerType();
                    if ("DEMO".equalsIgnoreCase(sType) && sName != null && !sName.isEmpty()) {
                        serverName = sName;
                    } else if (sName != null && !sName.isEmpty()) {
                        String demoName = sName.replace("-Live", "-Demo").replace("Live", "Demo");
                        // If no "Live" was found to replace, the name is unchanged, so "-Demo" is
                        // appended instead.
                        serverName = demoName.equals(sName) ? sName + "-Demo" : demoName;
                    } else {
                        serverName = "DEMO";
                    }
                } catch (Exception e) {
                    serverName = "DEMO";
                }

                // The body is built by hand with String.format. Every string value goes through
                // escapeJson, brokerId is written as a bare number, and the starting balance is
                // fixed at 10000.
                String jsonBody = String.format(
                    "{\"brokerId\":%d,\"name\":\"%s\",\"email\":\"%s\",\"phone\":\"%s\"," +
                    "\"leverage\":\"%s\",\"currency\":\"%s\",\"balance\":10000,\"server\":\"%s\"}",
                    brokerId,
                    escapeJson(fullName),
                    escapeJson(details.getEmail()),
                    escapeJson(details.getPhoneNumber()),
                    escapeJson(leverage),
                    escapeJson(currency),
                    escapeJson(serverName)
                );

                System.out.println("\ud83d\udce4 Sending POST " + baseUrl + "/api/public/demo/create");
                System.out.println("\ud83d\udccb Body: " + jsonBody);

                // The endpoint path is fixed and appended to the derived base URL.
                URL url = new URL(baseUrl + "/api/public/demo/create");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                // Waits at most 10 s to connect and 15 s for the response. A timeout raises an
                // exception that the generic catch turns into an error alert.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                // setDoOutput must be set before getOutputStream, otherwise HttpURLConnection
                // refuses to send a body.
                conn.setDoOutput(true);

                // Try-with-resources closes the stream after writing, which completes the request
                // body before the status is read.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }

                // For status 400 or above, HttpURLConnection gives the body through
                // getErrorStream. getInputStream would throw on those codes.
                int status = conn.getResponseCode();
                InputStream responseIs = status >= 400
                    ? conn.getErrorStream()
                    : conn.getInputStream();

                String responseStr = "";
                // getErrorStream can return null when there is no body, and the response string
                // then stays "".
                if (responseIs != null) {
                    try (Scanner s = new Scanner(responseIs, "UTF-8")) {
                        // The "\\A" delimiter matches only at the start of input, so the whole
                        // stream is read as one token. An empty stream gives "".
                        responseStr = s.useDelimiter("\\A").hasNext() ? s.next() : "";
                    }
                }

                // Mask the generated password before logging the response
                String loggedResponse = responseStr.replaceAll("\"password\":\"[^\"]*\"", "\"password\":\"***\"");
                System.out.println("\ud83d\udce8 Response " + status + ": " + loggedResponse);

                // Success needs both HTTP 200 and the exact text `"success":true` with no space. A
                // 201 status, or `"success": true` with a space, goes to the error branch.
                if (status == HttpURLConnection.HTTP_OK && responseStr.contains("\"success\":true")) {
                    // Both values must be JSON strings. A numeric accountNumber such as
                    // `"accountNumber":1001` gives null and leads to the parse-failure alert.
                    String accountNumber = extractJsonString(responseStr, "accountNumber");
                    String password      = extractJsonString(responseStr, "password");

                    if (accountNumber != null && password != null) {
                        // Stored before the success handler is posted, so the popup and the public
                        // getters see the new credentials.
                        this.generatedAccountNumber = accountNumber;
                        this.generatedPassword      = password;

                        // Final copies for the lambda posted to the FX thread.
                        final PersonalDetails finalDetails = details;
                        final boolean finalIsDemo = isDemo;
                        Platform.runLater(() -> onAccountCreationSuccess(finalDetails, finalIsDemo));
                    } else {
                        Platform.runLater(() -> {
                            showStyledAlert("Account Creation Failed", "Server Error",
                                "Could not parse account details from server response.", false);
                            setFormDisabled(false);
                        });
                    }
                } else {
                    // The server's "message" string is preferred. Without it, the alert shows the
                    // status and raw body, for example "HTTP 500: " followed by the body.
                    String errMsg = extractJsonString(responseStr, "message");
                    if (errMsg == null || errMsg.isEmpty())
                        errMsg = "HTTP " + status + ": " + responseStr;
                    final String finalErr = errMsg;
                    Platform.runLater(() -> {
                        showStyledAlert("Account Creation Failed", "Server Error",
                            finalErr, false);
                        setFormDisabled(false);
                    });
                }

            } catch (ConnectException e) {
                // A refused connection gets a specific alert asking the user to check the server
                // connection.
                System.err.println("\u274c Cannot connect to Broker Admin: " + e.getMessage());
                Platform.runLater(() -> {
                    showStyledAlert("Connection Error", "Cannot Connect to Broker Admin",
                        "Please make sure you are connected to the trading server and try again.", false);
                    setFormDisabled(false);
                });
            } catch (Exception e) {
                // Covers every other failure, including timeouts and malformed responses. The
                // exception message is shown in the alert and the form is re-enabled.
                System.err.println("\u274c Account creation error: " + e.getMessage());
                e.printStackTrace();
                Platform.runLater(() -> {
                    showStyledAlert("Account Creation Failed", "An error occurred",
                        "Error: " + e.getMessage(), false);
                    setFormDisabled(false);
                });
            }
        }).start();
    }

    // --- Helpers ---

    private String escapeJson(String s) {
        // Null becomes "". Backslashes are doubled first so the backslashes added for quotes are
        // not doubled again. CR and LF are removed rather than escaped. Example: a"b becomes a\"b.
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "");
    }

    /**
     * Returns the text between `"key":"` and the next quote. Example: `"accountNumber":"1001"`
     * gives "1001". A missing key, a non-string value or a missing closing quote gives null.
     */
    private String extractJsonString(String json, String key) {
        try {
            String pattern = "\"" + key + "\":\"";
            int start = json.indexOf(pattern);
            if (start == -1) return null;
            start += pattern.length();
            int end = json.indexOf("\"", start);
            if (end == -1) return null;
            return json.substring(start, end);
        } catch (Exception e) { return null; }
    }

    /**
     * This method handles successful account creation
     */
    private void onAccountCreationSuccess(PersonalDetails details, boolean isDemo) {
        // Runs on the FX thread, posted by the account-creation worker after the credential fields
        // have been set.
        System.out.println("\u2705 Account created successfully!");
        System.out.println("   Account Number: " + generatedAccountNumber);
        
        // These fields are set before the popup blocks, so they are already valid while the popup
        // is open.
        this.personalDetails = details;
        accountCreated = true;
        
        // Show success popup
        Stage successStage = new Stage();
        successStage.initModality(Modality.APPLICATION_MODAL);
        successStage.initStyle(StageStyle.UNDECORATED);
        // Owned by the dialog so it stays above it, and modal so the form cannot be used while the
        // credentials are shown.
        if (dialogStage != null) successStage.initOwner(dialogStage);
        
        VBox mainContainer = new VBox();
        mainContainer.setPrefWidth(450);
        mainContainer.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #48BB78; -fx-border-width: 2;");
        
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER);
        header.setPrefHeight(50);
        header.setStyle("-fx-background-color: linear-gradient(to bottom, #68D391, #48BB78);");
        Label headerLabel = new Label("\u2713 Account Created Successfully!");
        headerLabel.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
        header.getChildren().add(headerLabel);
        
        VBox content = new VBox(15);
        content.setPadding(new Insets(25));
        content.setAlignment(Pos.CENTER);
        content.setStyle("-fx-background-color: #FFFFFF;");
        
        Label welcomeLabel = new Label("Welcome to BS Trade Platform!");
        welcomeLabel.setStyle("-fx-text-fill: #2C5282; -fx-font-size: 14px; -fx-font-weight: bold;");
        
        VBox accountInfo = new VBox(8);
        accountInfo.setPadding(new Insets(15));
        accountInfo.setStyle("-fx-background-color: #EDF2F7; -fx-background-radius: 5; " +
            "-fx-border-color: #CBD5E0; -fx-border-radius: 5;");
        
        Label accountLabel = new Label("Account Number:");
        accountLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        Label accountValue = new Label(generatedAccountNumber);
        accountValue.setStyle("-fx-text-fill: #2C5282; -fx-font-size: 18px; -fx-font-weight: bold;");
        
        Label passwordLabel = new Label("Password:");
        passwordLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        Label passwordValue = new Label(generatedPassword);
        passwordValue.setStyle("-fx-text-fill: #2C5282; -fx-font-size: 16px; -fx-font-weight: bold; -fx-font-family: monospace;");
        
        accountInfo.getChildren().addAll(accountLabel, accountValue, passwordLabel, passwordValue);
        
        Label importantLabel = new Label("\u26a0 IMPORTANT: Please save these credentials securely.\n" +
            "You will need them to log in to your trading account.");
        importantLabel.setStyle("-fx-text-fill: #C53030; -fx-font-size: 11px;");
        importantLabel.setWrapText(true);
        
        content.getChildren().addAll(welcomeLabel, accountInfo, importantLabel);
        
        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER);
        buttons.setPadding(new Insets(20));
        buttons.setStyle("-fx-background-color: #F5F5F5; -fx-border-color: #E0E0E0; -fx-border-width: 1 0 0 0;");
        
        Button loginBtn = new Button("Login Now");
        loginBtn.setPrefWidth(120);
        loginBtn.setPrefHeight(35);
        loginBtn.setStyle("-fx-background-color: #2C5282; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 3; -fx-cursor: hand;");
        // Closes both windows, saves the credentials for prefill, sets LoginDialogController's
        // public static FORCE_ACCOUNT_TYPE by reflection, and then opens the login dialog.
        // getField finds only public fields, and set(null, ...) needs the field to be static.
        loginBtn.setOnAction(e -> {
            successStage.close();

            if (dialogStage != null) {
                dialogStage.close();
            }

            // The credentials are saved before the login dialog opens, so the prefill can find
            // them.
            saveCredentialsForLogin(generatedAccountNumber, generatedPassword);

            // Make the login dialog open with the Demo account type
            try {
                // Reflection is used here instead of a direct reference. A failure is only logged
                // and the login dialog still opens.
                Class<?> loginCtrl = Class.forName("com.zalronix.controller.LoginDialogController");
                java.lang.reflect.Field forceField = loginCtrl.getField("FORCE_ACCOUNT_TYPE");
                forceField.set(null, "Demo Account");
                System.out.println("\u2705 FORCE_ACCOUNT_TYPE set to Demo Account");
            } catch (Exception reflectEx) {
                System.err.println("\u26a0\ufe0f Could not set FORCE_ACCOUNT_TYPE: " + reflectEx.getMessage());
            }

            // Posting defers the open until this click handler has returned. The reflective code
            // calls a static no-argument getInstance, then the declared, possibly non-public
            // openLoginDialog. setAccessible is needed to call a non-public method.
            Platform.runLater(() -> {
                try {
                    Class<?> mainClass = Class.forName("com.zalronix.controller.MainController");
                    Object mainController = mainClass.getMethod("getInstance").invoke(null);

                    if (mainController != null) {
                        Method loginMethod =
                            mainClass.getDeclaredMethod("openLoginDialog");
                        loginMethod.setAccessible(true);
                        loginMethod.invoke(mainController);

                        System.out.println("\u2705 Login dialog opened with pre-filled credentials");
                    } else {
                        System.err.println("\u274c MainController instance is null");
                        showStyledAlert("Error", "Cannot Login", "MainController not available", false);
                    }
                } catch (Exception ex) {
                    System.err.println("\u274c Error opening login dialog: " + ex.getMessage());
                    ex.printStackTrace();
                    showStyledAlert("Error", "Cannot Login", "Error: " + ex.getMessage(), false);
                }
            });
        });
        
        Button closeBtn = new Button("Later");
        closeBtn.setPrefWidth(100);
        closeBtn.setPrefHeight(35);
        closeBtn.setStyle("-fx-background-color: #E0E0E0; -fx-text-fill: #333333; -fx-background-radius: 3; -fx-cursor: hand;");
        // Later closes both windows without saving the credentials. They stay readable through the
        // getters.
        closeBtn.setOnAction(e -> {
            successStage.close();
            if (dialogStage != null) dialogStage.close();
        });
        
        buttons.getChildren().addAll(loginBtn, closeBtn);
        mainContainer.getChildren().addAll(header, content, buttons);
        
        Scene scene = new Scene(mainContainer);
        successStage.setScene(scene);
        // Blocks until one of the two buttons closes the popup.
        successStage.showAndWait();
    }

    /**
     * Save credentials to Preferences for pre-filling login form
     */
    private void saveCredentialsForLogin(String accountNumber, String password) {
        // Writes the last account, password and type under one Preferences node for prefill. It
        // also adds an entry to a saved_accounts child node keyed by account number, so saving the
        // same account again overwrites it. flush pushes changes to the backing store; any failure
        // is only logged.
        try {
            Preferences prefs = Preferences.userRoot().node("zalronix");
            prefs.put("last_account", accountNumber);
            prefs.put("last_password", password);
            prefs.put("last_account_type", "Demo Account");
            prefs.flush();
            
            Preferences savedPrefs = Preferences.userRoot().node("zalronix/saved_accounts");
            // The value is pipe-joined, for example "ACC|PWD|Demo Account". A reader splitting on
            // '|' depends on the password containing no pipe.
            savedPrefs.put(accountNumber, accountNumber + "|" + password + "|" + "Demo Account");
            savedPrefs.flush();
            
            System.out.println("\u2705 Credentials saved for account: " + accountNumber + " (Demo)");
        } catch (Exception e) {
            System.err.println("\u26a0\ufe0f Could not save credentials: " + e.getMessage());
        }
    }
    
    /**
     * Builds a 12-character password from SecureRandom with at least one upper-case letter,
     * lower-case letter, digit and special character. The final shuffle moves those guaranteed
     * characters out of their fixed first four places.
     */
    private String generateSecurePassword() {
        String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String lower = "abcdefghijklmnopqrstuvwxyz";
        String digits = "0123456789";
        String special = "!@#$%&";
        String allChars = upper + lower + digits + special;
        
        StringBuilder password = new StringBuilder();
        SecureRandom random = new SecureRandom();
        
        // The four required character classes fill positions 0 to 3, one character each.
        password.append(upper.charAt(random.nextInt(upper.length())));
        password.append(lower.charAt(random.nextInt(lower.length())));
        password.append(digits.charAt(random.nextInt(digits.length())));
        password.append(special.charAt(random.nextInt(special.length())));
        
        // Positions 4 to 11 add 8 characters from the full pool, giving 12 in total.
        for (int i = 4; i < 12; i++) {
            password.append(allChars.charAt(random.nextInt(allChars.length())));
        }
        
        char[] chars = password.toString().toCharArray();
        // Fisher–Yates shuffle: each position i swaps with a random index from 0 to i, so every
        // ordering is equally likely.
        for (int i = chars.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char temp = chars[i];
            chars[i] = chars[j];
            chars[j] = temp;
        }
        
        return new String(chars);
    }

    /**
     * Locks or unlocks the inputs and the submit button, and switches its text between
     * "Creating..." and "Open Account". Cancel is not disabled, so the dialog can still be closed
     * during a request.
     */
    private void setFormDisabled(boolean disabled) {
        if (firstNameField != null) firstNameField.setDisable(disabled);
        if (lastNameField != null) lastNameField.setDisable(disabled);
        if (emailField != null) emailField.setDisable(disabled);
        if (phoneNumberField != null) phoneNumberField.setDisable(disabled);
        if (addressField != null) addressField.setDisable(disabled);
        if (cityField != null) cityField.setDisable(disabled);
        if (countryField != null) countryField.setDisable(disabled);
        if (accountTypeComboBox != null) accountTypeComboBox.setDisable(disabled);
        if (leverageComboBox != null) leverageComboBox.setDisable(disabled);
        if (currencyComboBox != null) currencyComboBox.setDisable(disabled);
        if (openAccountButton != null) openAccountButton.setDisable(disabled);
        
        if (disabled && openAccountButton != null) {
            openAccountButton.setText("Creating...");
        } else if (openAccountButton != null) {
            openAccountButton.setText("Open Account");
        }
    }

    /**
     * A missing field, null text or whitespace-only text all count as empty.
     */
    private boolean isEmpty(TextField field) {
        return field == null || field.getText() == null || field.getText().trim().isEmpty();
    }

    /**
     * Returns trimmed text, or "" for a missing field or null text.
     */
    private String getText(TextField field) {
        return field != null && field.getText() != null ? field.getText().trim() : "";
    }

    private boolean isValidEmail(String email) {
        if (email == null || email.isEmpty()) return false;
        return email.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }

    // Getters and Setters
    public void setDialogStage(Stage dialogStage) { this.dialogStage = dialogStage; }
    /**
     * These return null or false until onAccountCreationSuccess has run; the account number and
     * password are set slightly earlier on the worker thread.
     */
    public PersonalDetails getPersonalDetails() { return personalDetails; }
    public boolean isAccountCreated() { return accountCreated; }
    public String getGeneratedAccountNumber() { return generatedAccountNumber; }
    public String getGeneratedPassword() { return generatedPassword; }
}
