/*
 * Drives the login dialog for a trading account: it fills the form from saved preferences, lets
 * the user pick a broker server, sends a LOGIN message over the shared IntegrationClient
 * connection and hands a successful result to the main window. initialize() sets the account-type
 * and account-number fields in a fixed order (defaults, saved list, last account, then a one-shot
 * forced type), and setupLoginButton() routes the dialog's OK button to handleLogin(). One click
 * can run handleLogin() several times: an account or mode switch first tears down the old session
 * and re-enters after a reconnect wait, and a missing connection re-enters after up to 15 seconds.
 * Each successful send registers a one-shot response handler that races a background timeout, and
 * whichever first clears the shared handler reference decides the outcome. Saved accounts live in
 * Java Preferences as pipe-separated records that may carry the broker's id, name and URLs, so
 * picking one can switch the active server.
 */
package com.zalronix.controller;

import com.zalronix.chart.integration.IntegrationClient;
import com.zalronix.chart.integration.ServerConfig;
import com.zalronix.chart.integration.ServerSelectionDialog;
import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.config.BrokerConfig;
import com.zalronix.model.TradingAccountDetails;
import com.zalronix.service.SoundManager;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.json.JSONObject;

/**
 * LoginDialogController - login dialog for trading accounts.
 * Sends LOGIN over the IntegrationClient WebSocket, locks the session to the
 * requested account/mode and detects account or mode switches.
 */
public class LoginDialogController implements Initializable {
    
    // Debug logging to a file on the user's desktop
    private static void logToFile(String msg) {
        // Opens the file in append mode on every call, so each message becomes one timestamped
        // line; any exception is swallowed, so a logging failure never interrupts a login.
        try {
            String logPath = System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "login_debug.txt";
            java.io.FileWriter fw = new java.io.FileWriter(logPath, true);
            fw.write("[" + java.time.LocalDateTime.now() + "] " + msg + "\n");
            fw.close();
        } catch (Exception e) { /* ignore */ }
    }
    
    /**
     * Static field used to pass the account type into the dialog before it opens.
     * Consumed (reset to null) in initialize().
     */
    public static volatile String FORCE_ACCOUNT_TYPE = null;
    
    /**
     * Holds only the two display values Live Account and Demo Account; getModeFromComboBox turns
     * the selection into the LIVE or DEMO mode sent to the server.
     */
    @FXML
    private ComboBox<String> accountTypeComboBox;
    
    /**
     * Editable so an unsaved account number can be typed; dropdown entries may read "number  —
     * broker", so the login path reads the editor text rather than the selected value.
     */
    @FXML
    private ComboBox<String> accountNumberComboBox;
    
    @FXML
    private PasswordField passwordField;
    
    @FXML
    private CheckBox saveAccountCheckBox;
    
    /**
     * Hidden and unmanaged from initialize until the first error or success message, so it
     * reserves no layout space while empty.
     */
    @FXML
    private Label statusMessageLabel;
    
    /**
     * Shown by setLoading while a request or one of the background waits is in flight.
     */
    @FXML
    private HBox loadingIndicator;
    
    @FXML
    private ImageView brokerLogoImageView;
    
    @FXML
    private Label brokerNameLabel;
    
    /**
     * Used here only for the classpath path of the login logo in loadBrokerBranding.
     */
    private final BrokerConfig brokerConfig = BrokerConfig.getInstance();
    /**
     * Plays the error sound for every error shown through showErrorInDialog and the connect sound
     * just before the dialog closes after a successful login.
     */
    private final SoundManager soundManager = SoundManager.getInstance();

    /**
     * Closed on cancel or after a successful login; if it was never set, the success path skips
     * the sound, connection monitoring and closing.
     */
    private Stage dialogStage;
    /**
     * Volatile because the background timeout thread polls it every 500 ms and stops early once
     * the response handler sets it true.
     */
    private volatile boolean loggedIn = false;
    /**
     * Set after the switch teardown so the re-entrant handleLogin call skips switch detection
     * once; every attempt clears it at the start, so the skip applies only to the very next call.
     */
    private boolean sessionSwitchPending = false;
    /**
     * Filled only from outside through setAccountDetails; nothing in this class builds it from the
     * login response.
     */
    private TradingAccountDetails accountDetails;
    /**
     * Stays null if getInstance() threw in initialize; handleLogin then reports the client as not
     * initialized instead of sending anything.
     */
    private IntegrationClient integrationClient;
    /**
     * Completed with true only after a successful LOGIN_RESPONSE with an access token; failures,
     * timeouts and cancel do not complete it in this class.
     */
    private final java.util.concurrent.CompletableFuture<Boolean> loginCompleteFuture = new java.util.concurrent.CompletableFuture<>();
    /**
     * Injected through setMainController; handleLogin dereferences it during switch detection
     * without a null check, so it has to be set before the first login click.
     */
    private MainController mainController;
    
    /**
     * This and the next two values mirror the last TradingAccountDetails passed to
     * setAccountDetails and stay 0.0 until then.
     */
    private double lastBalance = 0.0;
    private double lastEquity = 0.0;
    private double lastCredit = 0.0;
    /**
     * Set from the editor text on a successful login or from the details' account number, and
     * reset to null when a switch tears down the session.
     */
    private String loggedInAccountNumber;
    /**
     * Holds the short form Demo or Live, unlike the combo box's display text; starts as Demo until
     * a login or setAccountType changes it.
     */
    private String loggedInAccountType = "Demo";
    /**
     * Mirrors the broker label: the chosen broker's name, "Server" when that name is blank, or
     * empty when no server override is active.
     */
    private String brokerName = "";
    
    /**
     * The same display text is written to preferences as the account type, and
     * normalizeAccountTypeForComboBox maps any stored text back to one of these two.
     */
    private static final String LIVE_ACCOUNT_DISPLAY = "Live Account";
    private static final String DEMO_ACCOUNT_DISPLAY = "Demo Account";

    /**
     * Complete saved account info with broker association
     */
    private static final class SavedAccountInfo {
        /**
         * Taken from the first field of the stored record, not from the preferences key it was
         * stored under.
         */
        final String accountNumber;
        /**
         * May itself contain '|'; loadSavedAccounts rejoins the surplus fields into this one
         * before reading the rest.
         */
        final String password;
        /**
         * Raw stored text, such as Demo Account or a short form; it defaults to Live Account for
         * records with fewer than three fields and is normalized only when written to the combo
         * box.
         */
        final String accountType;
        final long brokerId;       // 0 = no broker association (legacy data)
        final String brokerName;
        /**
         * Null when the stored field was empty; the broker name and both URLs turn empty fields
         * into null the same way.
         */
        final String apiUrl;
        final String wsUrl;

        SavedAccountInfo(String accountNumber, String password, String accountType,
                         long brokerId, String brokerName, String apiUrl, String wsUrl) {
            this.accountNumber = accountNumber;
            this.password = password;
            this.accountType = accountType;
            this.brokerId = brokerId;
            this.brokerName = brokerName;
            this.apiUrl = apiUrl;
            this.wsUrl = wsUrl;
        }

        /**
         * Requires a positive id and a non-empty API URL, so a seven-field record with a zero or
         * unparsable id, or a blank API URL, counts as having no broker and never triggers a
         * server switch.
         */
        boolean hasBrokerInfo() {
            return brokerId > 0 && apiUrl != null && !apiUrl.isEmpty();
        }
    }
    
    // ✅ Cache لبيانات الحسابات المحفوظة مع معلومات السيرفر
    // Key = displayed text in dropdown, Value = SavedAccountInfo
    private final java.util.Map<String, SavedAccountInfo> savedAccountsCache = new java.util.LinkedHashMap<>();
    
    /**
     * Runs when the FXML is loaded. The account type is set up to three times in order, first Live
     * Account here, then the last saved type in loadLastAccount, then FORCE_ACCOUNT_TYPE if
     * present, so each later step overrides the earlier one.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🔐 LoginDialogController initialized - V28 (Account Type Fix)");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        if (accountTypeComboBox != null) {
            accountTypeComboBox.getItems().addAll(
                LIVE_ACCOUNT_DISPLAY,
                DEMO_ACCOUNT_DISPLAY
            );
            accountTypeComboBox.setValue(LIVE_ACCOUNT_DISPLAY);
        }
        
        if (accountNumberComboBox != null) {
            accountNumberComboBox.setEditable(true);
            accountNumberComboBox.setPromptText("Type or select account number");
            // Builds the saved-account entries and their selection handler before loadLastAccount
            // writes the last used account into the editor.
            loadSavedAccounts();
        }
        
        // Both start hidden and unmanaged so they neither show nor take layout space until
        // setLoading or a status message turns them on.
        if (loadingIndicator != null) {
            loadingIndicator.setVisible(false);
            loadingIndicator.setManaged(false);
        }
        
        if (statusMessageLabel != null) {
            statusMessageLabel.setVisible(false);
            statusMessageLabel.setManaged(false);
        }
        
        // Restores the last used account, password and type, replacing the Live Account default
        // chosen above.
        loadLastAccount();
        
        // تعيين النوع المخصص مرة واحدة (بعد loadLastAccount)
        if (FORCE_ACCOUNT_TYPE != null && accountTypeComboBox != null) {
            // The forced value wins over the saved one; for example, a caller that set
            // FORCE_ACCOUNT_TYPE to DEMO before opening gets Demo Account selected whatever was
            // saved.
            String normalizedType = normalizeAccountTypeForComboBox(FORCE_ACCOUNT_TYPE);
            accountTypeComboBox.setValue(normalizedType);
            System.out.println("✅ Account type forced to: " + normalizedType);
            // Reset after use so the override applies to this dialog only, and a later dialog
            // falls back to the saved type.
            FORCE_ACCOUNT_TYPE = null;
        }
        
        if (accountNumberComboBox != null) {
            // Added after loadLastAccount, so the restored text is not filtered; from here on
            // every character other than letters, digits and '-' is removed, e.g. pasting "12 34#"
            // leaves "1234".
            accountNumberComboBox.getEditor().textProperty().addListener(
                (obs, oldVal, newVal) -> {
                    if (!newVal.matches("[a-zA-Z0-9-]*")) {
                        // Writing the filtered text fires this listener again, but the new value
                        // already matches the pattern, so it stops after one round.
                        accountNumberComboBox.getEditor().setText(
                            newVal.replaceAll("[^a-zA-Z0-9-]", "")
                        );
                    }
                }
            );
            System.out.println("✅ Account field configured for alphanumeric input");
        }
        
        try {
            // If this throws, integrationClient stays null and only an error message is shown; the
            // dialog still opens.
            integrationClient = IntegrationClient.getInstance();
            System.out.println("✅ IntegrationClient obtained");
            System.out.println("   Connected: " + integrationClient.isConnected());
        } catch (Exception e) {
            System.err.println("❌ Failed to get IntegrationClient: " + e.getMessage());
            showErrorInDialog("❌ Failed to connect to server");
        }

        // Runs last so the broker label and logo show whichever server ServerConfig holds at this
        // moment.
        loadBrokerBranding();

        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
    }
    
    /**
     * Maps any account type text to the ComboBox display value:
     * anything containing "demo" = Demo Account, everything else = Live Account.
     */
    private String normalizeAccountTypeForComboBox(String accountType) {
        // Null or empty falls back to Live Account; otherwise a case-insensitive "demo" substring
        // decides, so "Demo", "DEMO" and "Demo Account" give Demo Account while "Live", "LIVE" or
        // any other text give Live Account.
        if (accountType == null || accountType.isEmpty()) {
            return LIVE_ACCOUNT_DISPLAY;
        }
        
        String normalized = accountType.toLowerCase().trim();
        
        if (normalized.contains("demo")) {
            return DEMO_ACCOUNT_DISPLAY;
        }
        
        return LIVE_ACCOUNT_DISPLAY;
    }
    

    
    /**
     * الحصول على الـ mode من ComboBox (الـ mode الذي اختاره المستخدم)
     * DEMO إذا "Demo Account" محدد، وإلا LIVE (افتراضي)
     */
    private String getModeFromComboBox() {
        // Returns the protocol mode, not display text: Demo Account gives DEMO, while Live
        // Account, any other value, no selection or no combo box gives LIVE.
        if (accountTypeComboBox != null && accountTypeComboBox.getValue() != null) {
            String selected = accountTypeComboBox.getValue();
            if (selected.toLowerCase().contains("demo")) {
                return "DEMO";
            }
        }
        return "LIVE";
    }
    
    /**
     * Loads all saved accounts into the account dropdown, showing the broker
     * name for every entry.
     */
    private void loadSavedAccounts() {
        // Reads every key under the saved_accounts node and rebuilds both the dropdown items and
        // savedAccountsCache from scratch, in the same order, so each item text is also a cache
        // key.
        try {
            java.util.prefs.Preferences savedPrefs = 
                java.util.prefs.Preferences.userRoot().node("zalronix/saved_accounts");
            
            String[] savedAccounts = savedPrefs.keys();
            
            // Checked after reading the keys but before clearing anything, so without a combo box
            // the current cache is left untouched.
            if (accountNumberComboBox == null) return;

            // Cleared together so entries from a previous load or a different broker don't survive
            // the reload.
            accountNumberComboBox.getItems().clear();
            savedAccountsCache.clear();
            
            // With no saved accounts it returns before installing the selection handler.
            if (savedAccounts.length == 0) {
                // لا توجد حسابات محفوظة
                return;
            }

            // ── Parse and load ALL saved accounts ───────
            java.util.List<SavedAccountInfo> loadedAccounts = new java.util.ArrayList<>();
            
            for (String accountNum : savedAccounts) {
                // Keys whose stored value is empty are skipped.
                String savedData = savedPrefs.get(accountNum, "");
                if (!savedData.isEmpty()) {
                    // Format (backward compatible):
                    //   OLD: "accountNum|password|accountType"
                    //   NEW: "accountNum|password|accountType|brokerId|brokerName|apiUrl|wsUrl"
                    String[] parts = savedData.split("\\|", -1);  // -1 لعدم حذف الأجزاء الفارغة
                    // A full record has seven fields, so more than seven means the password
                    // contained '|'. Example: "A1|p|q|Live Account|3|B|api|ws" splits into 8
                    // parts, extra is 1, parts 1 to 2 are rejoined as "p|q", and parts 3 to 7 move
                    // into slots 2 to 6.
                    if (parts.length > 7) {
                        // Password contained '|': rejoin it so the trailing fields stay aligned
                        int extra = parts.length - 7;
                        String[] merged = new String[7];
                        merged[0] = parts[0];
                        merged[1] = String.join("|", java.util.Arrays.copyOfRange(parts, 1, 2 + extra));
                        System.arraycopy(parts, 2 + extra, merged, 2, 5);
                        parts = merged;
                    }
                    // Entries with an empty first field are dropped; records with fewer than three
                    // fields get an empty password and the Live Account type.
                    if (parts.length >= 1 && !parts[0].isEmpty()) {
                        String accNum = parts[0];
                        String password = parts.length >= 2 ? parts[1] : "";
                        String accountType = parts.length >= 3 ? parts[2] : LIVE_ACCOUNT_DISPLAY;
                        
                        long brokerId = 0;
                        String brokerName = null;
                        String apiUrl = null;
                        String wsUrl = null;
                        
                        // Extract broker info if present
                        if (parts.length >= 7) {
                            // Only seven-field records carry broker data; an unparsable id stays
                            // 0, which makes hasBrokerInfo false, and records with four to six
                            // fields are read without broker data.
                            try { brokerId = Long.parseLong(parts[3]); }
                            catch (NumberFormatException ignored) {}
                            brokerName = parts[4].isEmpty() ? null : parts[4];
                            apiUrl = parts[5].isEmpty() ? null : parts[5];
                            wsUrl = parts[6].isEmpty() ? null : parts[6];
                        }
                        
                        loadedAccounts.add(new SavedAccountInfo(
                            accNum, password, accountType, brokerId, brokerName, apiUrl, wsUrl));
                    }
                }
            }
            
            // Show the broker name next to every account (falls back to the current broker)
            for (SavedAccountInfo acc : loadedAccounts) {
                // Entries with no stored broker name borrow the active broker's name from
                // ServerConfig, so the same entry can show a different broker after a server
                // change.
                String brokerDisplay = acc.brokerName;
                if (brokerDisplay == null || brokerDisplay.isEmpty()) {
                    brokerDisplay = ServerConfig.getInstance().getBrokerName();
                }
                String displayText;
                // If no broker name is available at all, the bare account number becomes both the
                // item text and the cache key.
                if (brokerDisplay != null && !brokerDisplay.isEmpty()) {
                    displayText = acc.accountNumber + "  —  " + brokerDisplay;
                } else {
                    displayText = acc.accountNumber;
                }
                accountNumberComboBox.getItems().add(displayText);
                // Keyed by the exact item text so fillCredentialsFromSaved can get the full record
                // back from the selected item.
                savedAccountsCache.put(displayText, acc);
            }

            System.out.println("✅ Loaded " + loadedAccounts.size() + " saved accounts (broker name shown for every entry)");
            
            // ملء تلقائي عند اختيار حساب
            accountNumberComboBox.setOnAction(e -> {
                // Runs when a value is committed; the handler is re-installed on every reload, and
                // setOnAction replaces the previous one, so only one handler is active.
                String selectedDisplay = accountNumberComboBox.getValue();
                if (selectedDisplay != null && !selectedDisplay.isEmpty()) {
                    fillCredentialsFromSaved(selectedDisplay);
                }
            });

        } catch (Exception e) {
            // A preferences or parsing failure only logs and leaves the dropdown in whatever state
            // it had reached.
            System.err.println("⚠️ Could not load saved accounts: " + e.getMessage());
        }
    }

    /**
     * Fills the saved account's credentials. If the account is associated with a
     * different broker, the active server is switched before the password is filled.
     */
    private void fillCredentialsFromSaved(String selectedAccountDisplay) {
        // Resolves the selected text to a SavedAccountInfo, writes the bare number into the
        // editor, switches server when the record's broker differs, then fills the password and
        // account type, in that order.
        try {
            // ابحث في الـ cache أولاً
            SavedAccountInfo savedInfo = savedAccountsCache.get(selectedAccountDisplay);
            
            // A value that equals a saved number exactly, e.g. "1001" rather than "1001  —  name",
            // is found by scanning the cache values, and the first match wins.
            if (savedInfo == null) {
                // Fallback: match the plain account number (legacy support)
                for (SavedAccountInfo info : savedAccountsCache.values()) {
                    if (info.accountNumber.equals(selectedAccountDisplay)) {
                        savedInfo = info;
                        break;
                    }
                }
            }

            // Text that matches no saved record, such as a newly typed account, leaves every field
            // as it is.
            if (savedInfo == null) return;

            // ملء اسم الحساب
            if (accountNumberComboBox != null) {
                // Replaces the display text with just the number, because handleLogin sends
                // whatever the editor holds as the account number.
                accountNumberComboBox.getEditor().setText(savedInfo.accountNumber);
            }

            // If the saved entry belongs to a different broker, switch the active
            // server before filling the password.
            ServerConfig config = ServerConfig.getInstance();
            boolean serverWasSwitched = false;
            
            if (savedInfo.hasBrokerInfo()) {
                // Only records with broker data can switch servers, and a record whose id equals
                // ServerConfig's current id keeps the active server.
                boolean brokerMismatch = savedInfo.brokerId != config.getBrokerId();
                
                if (brokerMismatch) {
                    System.out.println("🔄 Saved account belongs to a different broker — switching server");
                    System.out.println("   From: " + config.getBrokerName() + " (ID " + config.getBrokerId() + ")");
                    System.out.println("   To:   " + savedInfo.brokerName + " (ID " + savedInfo.brokerId + ")");
                    
                    // Points ServerConfig at the saved API and WebSocket URLs and broker id,
                    // passing the saved broker name for both name arguments, before the password
                    // is written.
                    config.setActiveServer(savedInfo.apiUrl, savedInfo.wsUrl,
                        savedInfo.brokerId, savedInfo.brokerName, savedInfo.brokerName, "LIVE", null);
                    serverWasSwitched = true;
                    
                    // Refreshes this dialog's label and logo from the updated ServerConfig; a
                    // failure refreshing the main window is logged and does not stop the password
                    // from being filled.
                    loadBrokerBranding();
                    
                    // Refresh the main window's broker branding
                    if (mainController != null) {
                        try {
                            mainController.loadBrokerBranding();
                        } catch (Exception e) {
                            System.err.println("⚠️ Failed to refresh main toolbar: " + e.getMessage());
                        }
                    }
                    
                    if (statusMessageLabel != null) {
                        statusMessageLabel.setText("✅ Switched to " + savedInfo.brokerName + " — please log in.");
                        statusMessageLabel.setStyle("-fx-text-fill: #4CAF50;");
                    }
                }
            }

            // كلمة المرور
            if (passwordField != null) {
                passwordField.setText(savedInfo.password);
            }

            // The stored text is normalized first, so both "Demo Account" and short forms such as
            // "Demo" select the matching item.
            if (accountTypeComboBox != null && savedInfo.accountType != null) {
                String normalizedType = normalizeAccountTypeForComboBox(savedInfo.accountType);
                accountTypeComboBox.setValue(normalizedType);
                System.out.println("✅ Account type loaded: '" + savedInfo.accountType 
                    + "' → '" + normalizedType + "'");
            }

            System.out.println("✅ Credentials filled for account: " + savedInfo.accountNumber
                + (savedInfo.brokerName != null ? " on " + savedInfo.brokerName : "")
                + (serverWasSwitched ? " (broker switched)" : ""));

        } catch (Exception e) {
            // Errors only log; fields already written before the failure keep their new values.
            System.err.println("⚠️ Could not fill credentials: " + e.getMessage());
        }
    }
    
    /**
     * تحميل آخر حساب محفوظ
     */
    private void loadLastAccount() {
        // Reads the last_account, last_password and last_account_type keys written by
        // saveCredentials; a missing type defaults to "Live" and therefore selects Live Account.
        try {
            java.util.prefs.Preferences prefs = 
                java.util.prefs.Preferences.userRoot().node("zalronix");
            
            String lastAccount = prefs.get("last_account", "");
            String lastPassword = prefs.get("last_password", "");
            String lastAccountType = prefs.get("last_account_type", "Live");
            
            // Only the editor text is set; the combo box value is left unchanged.
            if (!lastAccount.isEmpty() && accountNumberComboBox != null) {
                accountNumberComboBox.getEditor().setText(lastAccount);
                System.out.println("✅ Loaded last account: " + lastAccount);
            }
            
            // Empty stored values are skipped, so absent keys leave the fields blank.
            if (!lastPassword.isEmpty() && passwordField != null) {
                passwordField.setText(lastPassword);
            }
            
            if (accountTypeComboBox != null) {
                // تحويل "Live" → "Live Account" أو "Demo" → "Demo Account" قبل الإسناد
                String normalizedType = normalizeAccountTypeForComboBox(lastAccountType);
                accountTypeComboBox.setValue(normalizedType);
                System.out.println("✅ V28: Loaded account type: '" + lastAccountType + "' → '" + normalizedType + "'");
            }
            
        } catch (Exception e) {
            System.err.println("⚠️ Could not load last account: " + e.getMessage());
        }
    }

    /**
     * Needed by cancel and by the success path, which both close this stage.
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Has to run after the dialog pane has its buttons; it routes the OK action to handleLogin, so
     * the dialog stays open until a login succeeds or the user cancels.
     */
    public void setupLoginButton(DialogPane dialogPane) {
        System.out.println("🔧 Setting up login button from DialogPane...");
        
        Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
        if (okButton != null) {
            System.out.println("✅ Found OK button in DialogPane");
            
            // An event filter runs before the button's own handlers, and consuming the event here
            // stops the dialog's default OK handling from closing it; handleLogin closes the stage
            // itself on success.
            okButton.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
                event.consume();
                System.out.println("🖱️ OK Button clicked!");
                handleLogin();
            });
            
            System.out.println("✅ Login handler attached to OK button");
        } else {
            System.err.println("❌ Could not find OK button in DialogPane");
            
            // Fallback when no OK button is found: buttons are matched by type or by OK_DONE or
            // CANCEL_CLOSE data, and setOnAction wires either the login or a close that marks the
            // dialog as not logged in.
            dialogPane.getButtonTypes().forEach(type -> {
                Button btn = (Button) dialogPane.lookupButton(type);
                if (btn != null) {
                    System.out.println("   Found button: " + btn.getText() + " (type: " + type + ")");
                    if (type == ButtonType.OK || type.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                        btn.setOnAction(event -> {
                            event.consume();
                            System.out.println("🖱️ Button clicked: " + btn.getText());
                            handleLogin();
                        });
                    } else if (type == ButtonType.CANCEL || type.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE) {
                        btn.setOnAction(event -> {
                            event.consume();
                            System.out.println("🖱️ Cancel clicked - closing dialog");
                            loggedIn = false;
                            if (dialogStage != null) {
                                dialogStage.close();
                            }
                        });
                    }
                }
            });
        }
    }
    
    /**
     * Handles a login attempt: detects account/mode switches, waits for the
     * connection if needed, sends LOGIN and processes the response.
     */
    private void handleLogin() {
        // Called from the OK button and re-entered from two background waits. It reads the editor
        // text, not the combo value, so the typed or trimmed-down number is used. The flow is:
        // validate, detect a switch and restart after teardown, wait for a connection if needed,
        // then register a one-shot handler, lock the session, send LOGIN and start the timeout.
        String accountNumber = accountNumberComboBox.getEditor().getText();
        String password = passwordField.getText();
        
        // Diagnostic logging
        logToFile("==================== LOGIN ATTEMPT ====================");
        logToFile("Account: " + accountNumber);
        // Only the password's length goes to the log file.
        logToFile("Password length: " + (password != null ? password.length() : 0));
        logToFile("integrationClient: " + (integrationClient != null ? "EXISTS" : "NULL"));
        logToFile("integrationClient.connected: " + (integrationClient != null ? String.valueOf(integrationClient.isConnected()) : "N/A"));
        logToFile("mainController: " + (mainController != null ? "EXISTS" : "NULL"));
        logToFile("loggedIn: " + loggedIn);
        logToFile("loggedInAccountNumber: " + loggedInAccountNumber);
        
        // Whitespace-only input is rejected here, but the untrimmed values are what get sent and
        // saved.
        if (accountNumber == null || accountNumber.trim().isEmpty()) {
            showErrorInDialog("❌ Please enter account number");
            return;
        }
        
        if (password == null || password.trim().isEmpty()) {
            showErrorInDialog("❌ Please enter password");
            System.err.println("❌ SECURITY: Password is empty!");
            return;
        }
        
        // Held in an AtomicLong because lambdas can only capture effectively final variables, and
        // both the response handler and the timeout read the value after it is reset below.
        AtomicLong loginAttemptTime = new AtomicLong(System.currentTimeMillis());
        
        // The mode is sent as requestedAccountMode and the raw display text as accountType; e.g.
        // Demo Account yields mode DEMO and accountType "Demo Account".
        String accountMode = getModeFromComboBox();
        // Without a combo box the type text falls back to Live Account, matching the LIVE mode
        // getModeFromComboBox returns in that case.
        String accountType = accountTypeComboBox != null ? 
            accountTypeComboBox.getValue() : "Live Account";
        
        logToFile("requestedMode: " + accountMode + " | accountType: " + accountType);
        
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🔐 V28: Login request analysis:");
        System.out.println("   Account: " + accountNumber);
        System.out.println("   ComboBox Value: " + accountType);
        System.out.println("   Calculated Mode: " + accountMode);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // ════════════════════════════════════════════════════════════════
        // ACCOUNT/MODE SWITCH DETECTION
        // ════════════════════════════════════════════════════════════════
        
        String currentLoggedIn = mainController.getLoggedInAccountNumber();
        String currentMode = null;
        try {
            currentMode = TradingIntegrationManager.getInstance().getCurrentSessionAccountNumber() != null 
                ? (TradingIntegrationManager.getInstance().getCurrentSessionAccountNumber().equals(currentLoggedIn) 
                    ? TradingIntegrationManager.getInstance().getCurrentSessionAccountNumber() : null) 
                : null;
            // Reads the main window's requested mode through reflection; getDeclaredMethod with
            // setAccessible reaches the method regardless of its access modifier, and any failure
            // is ignored.
            java.lang.reflect.Method getModeMethod = mainController.getClass().getDeclaredMethod("getRequestedAccountMode");
            getModeMethod.setAccessible(true);
            currentMode = (String) getModeMethod.invoke(mainController);
        } catch (Exception e) { 
            /* ignore */ 
        }
        
        // A switch needs a non-empty current account different from the typed one, or a known mode
        // that differs case-insensitively from the requested one; e.g. logged in as 1001 in LIVE
        // and submitting 1001 with Demo Account gives modeChanged true.
        boolean accountChanged = currentLoggedIn != null && 
                                 !currentLoggedIn.isEmpty() && 
                                 !currentLoggedIn.equals(accountNumber);
        boolean modeChanged = currentMode != null && 
                              !currentMode.isEmpty() && 
                              !currentMode.equalsIgnoreCase(accountMode);
        
        boolean isAccountSwitch = accountChanged || modeChanged;
        // Captured and cleared before the check, so the teardown path runs at most once per click
        // and the flag never carries into a later attempt.
        boolean switchAlreadyPrepared = sessionSwitchPending;
        sessionSwitchPending = false;
        
        // Teardown also runs when already logged in without a detected switch, so re-submitting
        // the same account and mode still clears and re-prepares the session before a LOGIN is
        // sent.
        if ((isAccountSwitch || loggedIn) && !switchAlreadyPrepared) {
            
            if (isAccountSwitch) {
                System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                System.out.println("🔄 ACCOUNT/MODE SWITCH DETECTED");
                if (accountChanged) {
                    System.out.println("   Account: " + currentLoggedIn + " → " + accountNumber);
                }
                if (modeChanged) {
                    System.out.println("   Mode: " + currentMode + " → " + accountMode);
                }
                System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            }
            
            // Step 1: Clear Session Lock and allow new account to login
            System.out.println("🔌 V24: Clearing session for new login...");
            logToFile("🔄 ACCOUNT SWITCH detected - clearing session");
            
            try {
                // Releases the lock set by setCurrentSession for the previous login so the new
                // account and mode can be locked before sending.
                TradingIntegrationManager.getInstance().clearCurrentSession();
                System.out.println("✅ V26: Session lock cleared for account switch");
            } catch (Exception e) {
                System.err.println("⚠️ Error clearing session: " + e.getMessage());
            }
            
            // Step 2: Clear old data from UI
            javafx.application.Platform.runLater(() -> {
                try {
                    // Posted to the FX thread, so it runs after this method has returned; a
                    // failure only logs.
                    mainController.clearAllAccountData();
                } catch (Exception clearErr) {
                    System.err.println("⚠️ Error clearing data: " + clearErr.getMessage());
                }
            });
            
            // Step 3: Disable auto-login and prepare the client for a new login
            try {
                // Auto-login is disabled before the client is prepared, and it is enabled again,
                // with the new account and mode, only on a successful response.
                integrationClient.disableAutoLogin();
                System.out.println("🛑 V33: Auto-login disabled for account switch");
                
                integrationClient.prepareForNewLogin();
                System.out.println("✅ V24: prepareForNewLogin() called (ONCE only)");
                logToFile("prepareForNewLogin() called");
            } catch (Exception e) {
                System.err.println("⚠️ Error preparing: " + e.getMessage());
            }
            
            // Has to be false before the retry: the retried attempt's timeout thread returns at
            // its first check that finds loggedIn true.
            loggedIn = false;
            loggedInAccountNumber = null;
            
            // Wait for reconnection (up to 5 seconds) off the UI thread, then retry the login
            System.out.println("⏳ V24: Waiting for reconnection...");
            // Set before the wait thread starts so the re-entrant call sees it and goes straight
            // to the sending path.
            sessionSwitchPending = true;
            setLoading(true);
            // Polls isConnected up to 25 times at 200 ms, about 5 seconds, then re-enters
            // handleLogin on the FX thread whether or not the connection came back; a retry that
            // still finds no connection falls into the 15-second wait below.
            new Thread(() -> {
                for (int i = 0; i < 25; i++) {
                    if (integrationClient != null && integrationClient.isConnected()) {
                        // i * 200 approximates the wait so far; e.g. a connection found on the
                        // fourth check (i = 3) logs 600 ms.
                        System.out.println("✅ V24: Reconnected after " + (i * 200) + "ms");
                        logToFile("✅ Reconnected after " + (i * 200) + "ms");
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early but still leads to the retry below.
                        break;
                    }
                }
                javafx.application.Platform.runLater(() -> handleLogin());
            }, "V24-WaitForReconnect").start();
            
            // Reset login attempt time for new attempt
            loginAttemptTime.set(System.currentTimeMillis());
            return;
        }
        
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🔐 Login attempt: " + accountNumber);
        System.out.println("   Requested Mode: " + accountMode);
        System.out.println("⏱️  Starting timer... (timeout: 25 seconds)");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Inputs are disabled from here; every exit below either re-enables them or leaves that to
        // a background wait, the response handler or the timeout.
        setLoading(true);
        loginAttemptTime.set(System.currentTimeMillis());
        
        try {
            if (integrationClient == null) {
                logToFile("❌ integrationClient is NULL!");
                showErrorInDialog("❌ Integration client not initialized");
                setLoading(false);
                return;
            }
            
            // إذا لم نكن متصلين بعد، ننتظر الاتصال (مهلة 15 ثانية) ثم نعيد المحاولة
            if (!integrationClient.isConnected()) {
                // Instead of blocking the FX thread, a background thread checks every 200 ms and
                // re-enters handleLogin once connected; if the time runs out it re-enables the
                // form and shows a connection error on the FX thread.
                System.out.println("⚠️ [V30] Not connected yet - waiting for connection...");
                logToFile("⚠️ NOT CONNECTED - waiting (up to 15 seconds)");
                
                final long connectStart = System.currentTimeMillis();
                new Thread(() -> {
                    try {
                        for (int i = 0; i < 75; i++) {  // 75 × 200ms = 15 seconds
                            Thread.sleep(200);
                            if (integrationClient.isConnected()) {
                                long elapsed = System.currentTimeMillis() - connectStart;
                                System.out.println("✅ [V30] Connected after " + elapsed + "ms - proceeding with login");
                                logToFile("✅ Connected after " + elapsed + "ms");
                                javafx.application.Platform.runLater(() -> handleLogin());
                                return;
                            }
                        }
                        System.err.println("❌ [V30] Connection timeout after 15 seconds");
                        logToFile("❌ Connection timeout after 15 seconds");
                        javafx.application.Platform.runLater(() -> {
                            setLoading(false);
                            showErrorInDialog("❌ Cannot connect to server\nPlease check your network and server status");
                        });
                    } catch (InterruptedException ignored) {}
                }, "V30-WaitForConnection").start();
                return;
            }
            
            // ════════════════════════════════════════════════════════════════
            // Step 1: إرسال LOGIN عبر WebSocket
            // ════════════════════════════════════════════════════════════════
            
            Map<String, Object> loginData = new HashMap<>();
            // Both accountNumber and username carry the typed number; accountType carries the
            // combo display text and requestedAccountMode the LIVE or DEMO mode.
            loginData.put("type", "LOGIN");
            loginData.put("accountNumber", accountNumber);
            loginData.put("username", accountNumber);
            loginData.put("password", password);
            loginData.put("accountType", accountType);
            loginData.put("requestedAccountMode", accountMode);
            // Device text has the form JavaFX/os.name/os.version taken from the JVM system
            // properties.
            loginData.put("device", getDeviceInfo());
            loginData.put("timestamp", System.currentTimeMillis());

            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            System.out.println("📤 Sending LOGIN to Broker Admin...");
            System.out.println("   Account: " + accountNumber);
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            System.out.println("   Server Mode: " + accountMode);
            
            // ════════════════════════════════════════════════════════════════
            // Step 2: Register the response handler before send()
            // ════════════════════════════════════════════════════════════════
            
            AtomicReference<Consumer<String>> handlerRef = new AtomicReference<>();
            
            // Receives every message the client dispatches while it is registered, not just login
            // replies, so it filters by type and account. The work is posted to the FX thread,
            // which is also where the timeout claims handlerRef, so the two never interleave.
            Consumer<String> loginResponseHandler = response -> {
                // Elapsed time is measured when the message arrives, before the hop to the FX
                // thread.
                long elapsed = System.currentTimeMillis() - loginAttemptTime.get();
                System.out.println("📥 [" + elapsed + "ms] Received message...");
                
                javafx.application.Platform.runLater(() -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        String msgType = json.optString("type", "");
                        boolean success = json.optBoolean("success", false);
                        String message = json.optString("message", "Unknown error");
                        
                        System.out.println("📥 Response from Broker Admin:");
                        logToFile("📥 LOGIN_RESPONSE received: type=" + msgType + " success=" + success + " msg=" + message);
                        System.out.println("   Type: " + msgType);
                        System.out.println("   Success: " + success);
                        System.out.println("   Message: " + message);
                        System.out.println("   Elapsed: " + elapsed + "ms");
                        
                        // Three type names count as a login reply, compared case-insensitively;
                        // any other message returns and leaves the handler registered.
                        if (!msgType.equalsIgnoreCase("LOGIN_RESPONSE") && 
                            !msgType.equalsIgnoreCase("LOGIN_SUCCESS") &&
                            !msgType.equalsIgnoreCase("AUTH_RESPONSE")) {
                            System.out.println("⚠️  Ignoring message type: " + msgType);
                            return;
                        }
                        
                        // ════════════════════════════════════════════════════════════════
                        // ACCOUNT NUMBER VALIDATION
                        // The LOGIN_RESPONSE must match the CURRENT login attempt
                        // ════════════════════════════════════════════════════════════════
                        
                        String responseAccount = json.optString("accountNumber", "");
                        // A reply naming a different account, e.g. a late reply for the previous
                        // account after a switch, is skipped and the handler keeps waiting; a
                        // reply without an accountNumber is accepted.
                        if (!responseAccount.isEmpty() && !responseAccount.equals(accountNumber)) {
                            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                            System.out.println("🚫 V27: IGNORED stale LOGIN_RESPONSE for wrong account!");
                            System.out.println("   Expected: " + accountNumber);
                            System.out.println("   Received: " + responseAccount);
                            System.out.println("   Waiting for correct response...");
                            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                            return;
                        }
                        
                        // إزالة الـ Handler بعد استقبال الرد الأول من الحساب الصحيح
                        // (clearing the reference also tells the timeout that a response arrived)
                        Consumer<String> handlerToRemove = handlerRef.getAndSet(null);
                        // getAndSet makes this reply and the timeout mutually exclusive: whichever
                        // takes the non-null handler first acts, and the other finds null and
                        // returns without touching the UI.
                        if (handlerToRemove != null) {
                            integrationClient.removeMessageHandler(handlerToRemove);
                            System.out.println("✅ Login handler removed after LOGIN_RESPONSE");
                        } else {
                            return;  // this login attempt already timed out
                        }
                        
                        if (success) {
                            String accessToken = json.optString("accessToken", "");
                            // A success without an accessToken is handled as a failure, and
                            // nothing is stored or passed to the main window.
                            if (accessToken.isEmpty()) {
                                showErrorInDialog("❌ No access token received from server");
                                setLoading(false);
                                System.err.println("❌ Access token missing in response");
                                return;
                            }
                            
                            showSuccessInDialog("✅ Login successful!");
                            
                            try {
                                // SessionManager is looked up by name and storeAccessToken is
                                // invoked with a null target, so it has to be a static method; if
                                // the lookup or call fails the login still proceeds.
                                Class<?> sessionMgr = Class.forName("com.zalronix.service.SessionManager");
                                java.lang.reflect.Method m = sessionMgr.getDeclaredMethod("storeAccessToken", String.class);
                                m.setAccessible(true);
                                m.invoke(null, accessToken);
                                System.out.println("✅ Access token stored in SessionManager");
                            } catch (Exception e) {
                                System.err.println("⚠️ Could not store token: " + e.getMessage());
                            }
                            
                            // Stores the editor text as entered; a later setAccountDetails call
                            // may replace it with the details' account number.
                            loggedInAccountNumber = accountNumber;
                            System.out.println("✅ Account number stored: " + loggedInAccountNumber);
                            
                            // Converts the mode into the short type form, e.g. DEMO gives Demo and
                            // LIVE gives Live.
                            loggedInAccountType = accountMode.equals("DEMO") ? "Demo" : "Live";
                            System.out.println("✅ Account type: " + loggedInAccountType);
                            
                            // Credentials, password included, are written to preferences only when
                            // the save checkbox is ticked.
                            if (saveAccountCheckBox != null && saveAccountCheckBox.isSelected()) {
                                saveCredentials(accountNumber, password);
                            }
                            
                            if (mainController != null) {
                                try {
                                    java.lang.Class<?> mainClass = mainController.getClass();
                                    
                                    // The mode is pushed to the main window first, and its failure
                                    // is caught separately so loadAccountDetailsFromBrokerAdmin
                                    // still runs.
                                    try {
                                        java.lang.reflect.Method setModeMethod = 
                                            mainClass.getDeclaredMethod("setRequestedAccountMode", String.class);
                                        setModeMethod.setAccessible(true);
                                        setModeMethod.invoke(mainController, accountMode);  // يُمرر "DEMO" أو "LIVE"
                                        System.out.println("✅ setRequestedAccountMode called with: " + accountMode);
                                    } catch (Exception e) {
                                        System.err.println("⚠️ Could not set requested account mode: " + e.getMessage());
                                    }
                                    
                                    // Asks the main window to load the account's data for this
                                    // number; a reflection failure is logged and the login still
                                    // completes.
                                    java.lang.reflect.Method method = mainClass.getDeclaredMethod(
                                        "loadAccountDetailsFromBrokerAdmin", String.class);
                                    method.setAccessible(true);
                                    method.invoke(mainController, accountNumber);
                                    System.out.println("✅ loadAccountDetailsFromBrokerAdmin called");
                                } catch (Exception e) {
                                    System.err.println("⚠️ Error calling main controller: " + e.getMessage());
                                }
                            }
                            
                            // Set before the future completes and before the delayed close, so the
                            // timeout thread returns at its next 500 ms check.
                            loggedIn = true;
                            
                            // Signals waiters with true; a CompletableFuture completes once, so
                            // any later complete call on this controller has no effect.
                            loginCompleteFuture.complete(true);
                            
                            // Enable auto-login for the logged-in account
                            try {
                                // Re-enables auto-login with this account and mode; a failure is
                                // silently ignored.
                                integrationClient.enableAutoLogin(accountNumber, accountMode);
                            } catch (Exception e) { /* ignore */ }
                            
                            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                            System.out.println("✅ LOGIN SUCCESSFUL [" + elapsed + "ms]");
                            logToFile("✅ LOGIN SUCCESSFUL in " + elapsed + "ms - account: " + accountNumber);
                            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                            System.out.println("⏳ Waiting for detailed data (openTrades, pendingOrders, closedTrades)...");
                            
                            setLoading(false);
                            
                            // A separate thread waits 500 ms, then on the FX thread plays the
                            // connect sound, calls markSoundJustPlayed on the bottom tabs
                            // controller, starts connection monitoring and closes the dialog.
                            new Thread(() -> {
                                try {
                                    Thread.sleep(500);
                                    javafx.application.Platform.runLater(() -> {
                                        // Everything in this block is skipped when no stage was
                                        // set, which leaves the dialog open and monitoring
                                        // unstarted.
                                        if (dialogStage != null) {
                                            soundManager.playConnectSound();
                                            System.out.println("🔊 Connect sound played (login success)");
                                            
                                            try {
                                                com.zalronix.controller.BottomTabsAreaController tabsController = 
                                                    com.zalronix.controller.BottomTabsAreaController.getInstance();
                                                if (tabsController != null) {
                                                    tabsController.markSoundJustPlayed();
                                                }
                                            } catch (Exception e) {
                                                // تجاهل
                                            }
                                            
                                            startConnectionMonitoringAfterLogin();
                                            
                                            dialogStage.close();
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    // ignore
                                }
                            }).start();
                            
                            System.out.println("✅ LOGIN_RESPONSE processing complete");
                            
                        } else {
                            // The server message is mapped to friendlier text; the handler is
                            // already removed, so another attempt needs another click.
                            showErrorInDialog("❌ " + getLoginFailureMessage(message));
                            setLoading(false);
                            System.err.println("❌ Authentication failed: " + message);
                            logToFile("❌ AUTH FAILED: " + message);
                        }
                        
                    } catch (Exception e) {
                        // A parse failure shows the error and re-enables the form; when it happens
                        // before the handler is claimed, the handler stays registered and the
                        // timeout can still fire later.
                        System.err.println("❌ Error parsing response: " + e.getMessage());
                        e.printStackTrace();
                        showErrorInDialog("❌ Invalid response from server:\n" + e.getMessage());
                        setLoading(false);
                    }
                });
            };
            
            // Stored before registration so a reply that arrives immediately can already claim and
            // remove the handler.
            handlerRef.set(loginResponseHandler);
            
            // Registration has to precede send; a reply that came back before registration would
            // otherwise be missed.
            integrationClient.addMessageHandler(loginResponseHandler);
            
            // Lock the session before sending LOGIN
            try {
                // A failure to lock only logs and the LOGIN is still sent; clearCurrentSession
                // releases this lock on the next account switch.
                TradingIntegrationManager.getInstance().setCurrentSession(accountNumber, accountMode);
                System.out.println("🔒 V26: Session locked to account=" + accountNumber + " mode=" + accountMode);
            } catch (Exception e) {
                System.err.println("⚠️ Could not lock session: " + e.getMessage());
            }
            
            // إرسال LOGIN عبر WebSocket
            boolean sent = integrationClient.send(loginData);
            
            // On a failed send the handler is removed directly and no timeout thread is started.
            if (!sent) {
                logToFile("❌ Could not send login request! integrationClient.send() returned false");
                showErrorInDialog("❌ Could not send login request");
                setLoading(false);
                integrationClient.removeMessageHandler(loginResponseHandler);
                return;
            }
            
            System.out.println("✅ LOGIN sent successfully");
            logToFile("✅ LOGIN sent successfully via WebSocket");
            
            // ════════════════════════════════════════════════════════════════
            // Timeout handler (checks loggedIn every 500ms)
            // ════════════════════════════════════════════════════════════════
            
            AtomicReference<Thread> timeoutThreadRef = new AtomicReference<>();
            
            // Returns at the first check that finds loggedIn true; after the last round it acts
            // only if handlerRef is still non-null, meaning no matching reply has been taken.
            Thread timeoutThread = new Thread(() -> {
                try {
                    // انتظر 30 ثانية
                    for (int i = 0; i < 60; i++) {
                        Thread.sleep(500);
                        
                        // إذا تم تسجيل الدخول، لا داعي للـ timeout
                        if (loggedIn) {
                            return;  // الـ timeout لن يُفيد
                        }
                    }
                    
                    // بعد 30 ثانية، إذا لم نسجل الدخول ولم يصل أي رد، نعتبره timeout
                    if (!loggedIn && handlerRef.get() != null) {
                        // The non-null check off the FX thread is only a quick filter; the
                        // getAndSet below, on the FX thread, decides against a reply posted at the
                        // same moment.
                        javafx.application.Platform.runLater(() -> {
                            Consumer<String> handlerToRemove = handlerRef.getAndSet(null);
                            if (handlerToRemove == null) {
                                return;
                            }
                            long elapsed = System.currentTimeMillis() - loginAttemptTime.get();
                            setLoading(false);
                            
                            // Once removed, later replies for this attempt are no longer delivered
                            // to the handler.
                            integrationClient.removeMessageHandler(handlerToRemove);
                            
                            System.err.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                            System.err.println("❌ LOGIN TIMEOUT");
                            logToFile("❌ LOGIN TIMEOUT after 25 seconds!");
                            System.err.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                            System.err.println("⚠️  Elapsed: " + elapsed + "ms");
                            System.err.println("⚠️  Broker Admin did not respond within 25 seconds");
                            System.err.println("💡 Possible causes:");
                            System.err.println("   1. Broker Admin is not running");
                            System.err.println("   2. WebSocket connection is not established");
                            System.err.println("   3. WebSocket endpoint is incorrect");
                            System.err.println("   4. Network connectivity issue");
                            System.err.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                            
                            showErrorInDialog("❌ Server not responding\n(timeout after 25 seconds)");
                        });
                    }
                } catch (InterruptedException e) {
                    // تم إلغاء الـ timer
                }
            }, "login-timeout-v33");
            
            timeoutThreadRef.set(timeoutThread);
            // Daemon so a pending timeout does not keep the JVM alive when the application exits.
            timeoutThread.setDaemon(true);
            timeoutThread.start();
            
        } catch (Exception e) {
            // Any exception in the sending path re-enables the form and shows its message.
            setLoading(false);
            showErrorInDialog("❌ Error: " + e.getMessage());
            System.err.println("❌ Exception during login: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Posts to the FX thread, so background threads can call it; the red text and the error sound
     * happen only when the label exists.
     */
    private void showErrorInDialog(String message) {
        javafx.application.Platform.runLater(() -> {
            if (statusMessageLabel != null) {
                statusMessageLabel.setText(message);
                statusMessageLabel.setVisible(true);
                statusMessageLabel.setManaged(true);
                statusMessageLabel.setStyle("-fx-text-fill: #d32f2f; -fx-font-size: 12px; -fx-font-weight: bold;");
                
                System.out.println("📢 ERROR: " + message);
                soundManager.playErrorSound();
                System.out.println("🔊 Playing error sound");
            }
        });
    }
    
    /**
     * Works like showErrorInDialog but uses green text and plays no sound.
     */
    private void showSuccessInDialog(String message) {
        javafx.application.Platform.runLater(() -> {
            if (statusMessageLabel != null) {
                statusMessageLabel.setText(message);
                statusMessageLabel.setVisible(true);
                statusMessageLabel.setManaged(true);
                statusMessageLabel.setStyle("-fx-text-fill: #4caf50; -fx-font-size: 12px; -fx-font-weight: bold;");
                System.out.println("📢 SUCCESS: " + message);
            }
        });
    }
    
    /**
     * Checks substrings in a fixed order and the first match wins; e.g. "Account locked" matches
     * only the last check, and unmatched text such as "Server busy" becomes "Login failed: Server
     * busy". A null reason would throw here.
     */
    private String getLoginFailureMessage(String reason) {
        if (reason.contains("Account not found")) {
            return "Invalid account number\nThe account does not exist";
        } else if (reason.contains("Invalid password")) {
            return "Invalid password\nPlease check your password";
        } else if (reason.contains("Account disabled")) {
            return "Account disabled\nPlease contact support";
        } else if (reason.contains("locked")) {
            return "Account locked\nToo many login attempts";
        }
        return "Login failed: " + reason;
    }
    
    /**
     * Writes the last used values to the app's preferences node and a full seven-field record to
     * saved_accounts, keyed by account number so a later save of the same number overwrites it.
     * The broker fields come from the current ServerConfig, with null text written as empty.
     */
    private void saveCredentials(String accountNumber, String password) {
        try {
            java.util.prefs.Preferences prefs = 
                java.util.prefs.Preferences.userRoot().node("zalronix");
            
            prefs.put("last_account", accountNumber);
            prefs.put("last_password", password);
            
            // حفظ account type من ComboBox
            // يحفظ "Live Account" أو "Demo Account" كما يظهر في الـ UI
            String accountTypeValue = accountTypeComboBox != null && accountTypeComboBox.getValue() != null
                ? accountTypeComboBox.getValue() : LIVE_ACCOUNT_DISPLAY;
            // The display text, e.g. Demo Account, is stored, and loadLastAccount normalizes it
            // back when reading.
            prefs.put("last_account_type", accountTypeValue);
            System.out.println("✅ V28: Saved account type: " + accountTypeValue);
            
            // Save broker association along with credentials
            ServerConfig config = ServerConfig.getInstance();
            // A brokerId of 0 written here makes the record read back as having no broker data.
            long brokerId = config.getBrokerId();
            String brokerName = config.getBrokerName() != null ? config.getBrokerName() : "";
            String apiUrl = config.getApiUrl() != null ? config.getApiUrl() : "";
            String wsUrl = config.getWsUrl() != null ? config.getWsUrl() : "";
            
            // Format: accountNum|password|accountType|brokerId|brokerName|apiUrl|wsUrl
            java.util.prefs.Preferences accountsPrefs = 
                java.util.prefs.Preferences.userRoot().node("zalronix/saved_accounts");
            accountsPrefs.put(accountNumber, 
                accountNumber + "|" + password + "|" + accountTypeValue + "|" +
                brokerId + "|" + brokerName + "|" + apiUrl + "|" + wsUrl);
            
            // Flushing both nodes pushes the changes to the backing store now rather than at some
            // later point.
            prefs.flush();
            accountsPrefs.flush();
            
            System.out.println("✅ Credentials saved for account: " + accountNumber
                + " (broker: " + brokerName + ", id: " + brokerId + ")");
            
            // تحديث القائمة
            javafx.application.Platform.runLater(() -> {
                try {
                    // Reloading on the FX thread rebuilds the dropdown and cache so the new or
                    // updated record appears.
                    loadSavedAccounts();
                } catch (Exception e) {
                    // تجاهل
                }
            });
            
        } catch (Exception e) {
            System.err.println("⚠️ Could not save credentials: " + e.getMessage());
        }
    }

    /**
     * Wired from FXML; marks the dialog as not logged in and closes the stage if one was set.
     */
    @FXML
    private void handleCancel() {
        System.out.println("ℹ️ Login cancelled by user");
        loggedIn = false;
        if (dialogStage != null) {
            dialogStage.close();
        }
    }

    /**
     * Toggles the spinner and disables or enables the three inputs together; the background
     * threads call it only through Platform.runLater.
     */
    private void setLoading(boolean loading) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisible(loading);
            loadingIndicator.setManaged(loading);
        }
        if (accountNumberComboBox != null) {
            accountNumberComboBox.setDisable(loading);
        }
        if (passwordField != null) {
            passwordField.setDisable(loading);
        }
        if (accountTypeComboBox != null) {
            accountTypeComboBox.setDisable(loading);
        }
    }

    /**
     * A system property that is not set appears as the text "null" in the result.
     */
    private String getDeviceInfo() {
        String os = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        return "JavaFX/" + os + "/" + osVersion;
    }

    /**
     * True only after a successful reply with an access token; cancel and the switch teardown set
     * it back to false.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }
    
    public TradingAccountDetails getAccountDetails() {
        return accountDetails;
    }
    
    /**
     * Cached from the last setAccountDetails call, 0.0 before any.
     */
    public double getBalance() {
        return lastBalance;
    }
    
    public double getEquity() {
        return lastEquity;
    }
    
    public double getCredit() {
        return lastCredit;
    }
    
    public java.util.concurrent.CompletableFuture<Boolean> getLoginFuture() {
        return loginCompleteFuture;
    }
    
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }
    
    /**
     * Null before the first login and after a switch teardown.
     */
    public String getLoggedInAccountNumber() {
        return loggedInAccountNumber;
    }

    public String getBrokerName() {
        return brokerName;
    }
    
    /**
     * Returns Demo or Live after a login, or whatever setAccountType last set.
     */
    public String getAccountType() {
        return loggedInAccountType;
    }
    
    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }
    
    public void setAccountType(String accountType) {
        this.loggedInAccountType = accountType;
    }
    
    /**
     * Forces the ComboBox to display a specific account type,
     * overriding the value loaded from saved preferences.
     */
    public void forceComboBoxAccountType(String accountType) {
        // Unlike FORCE_ACCOUNT_TYPE this acts on the open dialog after initialize; a null type
        // leaves the selection unchanged.
        if (accountTypeComboBox != null && accountType != null) {
            String normalizedType = normalizeAccountTypeForComboBox(accountType);
            accountTypeComboBox.setValue(normalizedType);
            System.out.println("✅ ComboBox account type forced to: " + normalizedType);
        }
    }
    
    /**
     * Copies balance, equity and credit into the cached fields and replaces the logged-in number
     * with the details' number as a string; null details only clear the stored reference.
     */
    public void setAccountDetails(TradingAccountDetails accountDetails) {
        this.accountDetails = accountDetails;
        if (accountDetails != null) {
            lastBalance = accountDetails.getBalance();
            lastEquity = accountDetails.getEquity();
            lastCredit = accountDetails.getCredit();
            if (accountDetails.getAccountNumber() != null) {
                loggedInAccountNumber = String.valueOf(accountDetails.getAccountNumber());
            }
            System.out.println("✅ Account details set:");
            System.out.println("   Balance: " + lastBalance);
            System.out.println("   Equity: " + lastEquity);
            System.out.println("   Credit: " + lastCredit);
        }
    }

    /**
     * Shows the chosen broker's name and logo when ServerConfig reports an override, otherwise a
     * "Select Server" placeholder with the logo hidden; the label, and the logo when it loads,
     * open the server chooser on click.
     */
    private void loadBrokerBranding() {
        try {
            ServerConfig serverCfg = ServerConfig.getInstance();
            // isUsingOverride alone decides between branded mode and placeholder mode.
            boolean hasChosenBroker = serverCfg.isUsingOverride();

            if (brokerNameLabel != null) {
                if (hasChosenBroker) {
                    String name = serverCfg.getBrokerName();
                    if (name == null || name.isEmpty()) {
                        name = "Server";
                    }
                    // A blank broker name shows "Server" followed by the dropdown arrow and is
                    // stored as the broker name too.
                    brokerNameLabel.setText(name + "  ▾");
                    this.brokerName = name;
                    System.out.println("✅ Login Dialog: showing chosen broker: " + name);
                } else {
                    brokerNameLabel.setText("Select Server  ▾");
                    this.brokerName = "";
                    System.out.println("⚪ Login Dialog: no broker selected — showing placeholder");
                }

                // Cursor, tooltip and click handler are reassigned on each call, replacing what an
                // earlier call set.
                brokerNameLabel.setCursor(Cursor.HAND);
                brokerNameLabel.setTooltip(new Tooltip("Click to choose your broker"));
                brokerNameLabel.setOnMouseClicked(this::handleChangeServer);
            }

            if (brokerLogoImageView != null) {
                if (hasChosenBroker) {
                    try {
                        String logoLoginPath = brokerConfig.getLogoLoginPath();
                        // The path is resolved as a classpath resource; a missing resource hides
                        // the image view instead of showing an empty one.
                        java.net.URL logoUrl = getClass().getClassLoader().getResource(logoLoginPath);
                        if (logoUrl != null) {
                            Image logoImage = new Image(logoUrl.toString());
                            brokerLogoImageView.setImage(logoImage);
                            brokerLogoImageView.setVisible(true);
                            brokerLogoImageView.setManaged(true);

                            brokerLogoImageView.setCursor(Cursor.HAND);
                            brokerLogoImageView.setOnMouseClicked(this::handleChangeServer);

                            System.out.println("✅ Login Dialog: logo loaded: " + logoLoginPath);
                        } else {
                            brokerLogoImageView.setVisible(false);
                            brokerLogoImageView.setManaged(false);
                        }
                    } catch (Exception ex) {
                        System.err.println("⚠️ Failed to load broker logo: " + ex.getMessage());
                        brokerLogoImageView.setVisible(false);
                        brokerLogoImageView.setManaged(false);
                    }
                } else {
                    brokerLogoImageView.setImage(null);
                    brokerLogoImageView.setVisible(false);
                    brokerLogoImageView.setManaged(false);
                }
            }
        } catch (Exception e) {
            System.err.println("❌ Failed to load broker branding: " + e.getMessage());
        }
    }

    /**
     * Opens the server chooser owned by this dialog's window, or with no owner when the label is
     * not in a scene yet. After a selection it refreshes branding here and in the main window,
     * reloads saved accounts and clears the account and password fields.
     */
    private void handleChangeServer(MouseEvent event) {
        try {
            javafx.stage.Window owner = brokerNameLabel != null && brokerNameLabel.getScene() != null
                ? brokerNameLabel.getScene().getWindow()
                : null;

            ServerSelectionDialog.Result result = ServerSelectionDialog.show(owner);
            if (result.selected) {
                System.out.println("✅ Phase B: Broker changed in Login Dialog to: " +
                    result.serverInfo.brokerName);

                loadBrokerBranding();

                if (mainController != null) {
                    try {
                        mainController.loadBrokerBranding();
                    } catch (Exception ex) {
                        System.err.println("⚠️ Failed to refresh main toolbar: " + ex.getMessage());
                    }
                }

                // Rebuilt so that entries without a stored broker name now show the newly chosen
                // broker.
                loadSavedAccounts();

                if (accountNumberComboBox != null) {
                    // Both the value and the editor are cleared, since the editor text, not the
                    // value, is what handleLogin sends.
                    accountNumberComboBox.setValue(null);
                    accountNumberComboBox.getEditor().clear();
                }
                if (passwordField != null) {
                    passwordField.clear();
                }

                if (statusMessageLabel != null) {
                    statusMessageLabel.setText("✅ Connected to " + result.serverInfo.brokerName +
                        " — please log in.");
                    statusMessageLabel.setStyle("-fx-text-fill: #4CAF50;");
                }
            }
        } catch (Exception e) {
            System.err.println("❌ Phase B: Failed to open server selection: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Uses getMethod, which finds only public methods, including inherited ones, unlike the
     * getDeclaredMethod lookups in handleLogin; a failed lookup or call is logged and the dialog
     * still closes.
     */
    private void startConnectionMonitoringAfterLogin() {
        try {
            if (mainController != null) {
                java.lang.reflect.Method method = mainController.getClass().getMethod("startConnectionMonitoring");
                method.invoke(mainController);
                System.out.println("✅ Connection Monitoring started after login");
            } else {
                System.err.println("⚠️ MainController is null - cannot start Connection Monitoring");
            }
        } catch (Exception e) {
            System.err.println("❌ Failed to start Connection Monitoring: " + e.getMessage());
        }
    }
}
