/*
 * Shows a modal options window whose tabs edit one working copy of Settings, then on OK copies
 * those values back to the caller's object (if one was given), writes them to the user's Java
 * Preferences, and pushes the sound flags to SoundManager. Every control writes straight into the
 * working copy through a change listener, so there is no separate read-back step when OK is
 * pressed. The static loadSettings, saveSettings and applySettings methods also work without a
 * dialog, sharing one Preferences node and one key scheme. A nested dialog sends a password change
 * as a hand-built JSON POST on a background thread and reports the outcome on the FX thread.
 */
package com.zalronix.chartdata;

import com.zalronix.service.SoundManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Options dialog with six tabs:
 * Server, Charts, Objects, Trade, Robot, Events
 */
public class OptionsDialog extends Stage {

    /**
     * Every Preferences key is this prefix plus a name, e.g. "options.enableNews"; loadSettings
     * and saveSettings must use the same key string for each field.
     */
    private static final String PREFERENCE_PREFIX = "options.";
    /**
     * Colors are pasted into inline CSS strings across the tabs, so changing one here restyles
     * every place that uses it.
     */
    private static final String COLOR_BACKGROUND = "#f5f5f5";
    private static final String COLOR_ACCENT = "#1a5fb4";
    private static final String COLOR_BLACK = "#000000";

    /**
     * Plain mutable holder whose field initializers are the defaults; loadSettings passes the same
     * values as Preferences fallbacks. copyInto copies the public fields by reflection, so a new
     * field is copied automatically, but it must also be added to loadSettings, saveSettings and a
     * tab to be persisted and editable.
     */
    public static class Settings {
        // Server
        public boolean keepPersonalSettings = true;
        public boolean enableNews = true;

        // Charts
        public boolean showTradeLevels = true;
        public boolean useAltKeyToDragTradeLevels = false;
        public boolean showOhlc = true;
        public boolean showAskLine = false;
        public boolean showPeriodSeparators = false;
        public boolean colorPrint = false;
        public boolean saveDeletedChartsToReopen = true;
        /**
         * Held as int; the Charts combo strips commas before parsing, so typing "1,000,000" stores
         * 1000000.
         */
        public int maxBarsInHistory = 10000000;
        public int maxBarsInChart = 65000;

        // Objects
        public boolean showPropertiesAfterCreation = false;
        public boolean selectObjectAfterCreation = false;
        public boolean selectObjectBySingleClick = false;
        public int magnetSensitivity = 10;

        // Trade
        public String symbolDefault = "Automatic"; // Automatic, LastUsed, Default
        public String symbolDefaultValue = "";
        public String sizeDefault = "LastUsed"; // LastUsed, Default
        /**
         * Kept even while "LastUsed" is chosen; the size combo is merely disabled then, so the
         * number survives a switch back to "Default".
         */
        public double sizeDefaultValue = 1.0;
        public String deviationDefault = "LastUsed"; // LastUsed, Default
        public int deviationDefaultValue = 0;
        public boolean oneClickTrading = true;

        // Robot
        public boolean allowAutomatedTrading = false;
        public boolean disableOnAccountChange = true;
        public boolean disableOnProfileChange = true;
        public boolean disableOnSymbolChange = false;
        public boolean allowDllImports = true;

        // Events
        public boolean eventsEnabled = true;
        public boolean connectSound = true;
        public boolean disconnectSound = true;
        public boolean emailNotifySound = true;
        public boolean timeoutSound = true;
        public boolean okSound = true;
        public boolean newsSound = true;
        public boolean expertSound = true;
        public boolean alertSound = true;
        public boolean requoteSound = true;
    }

    /**
     * Edited in place by every control listener; a copy of the object passed in to the
     * constructor, which receives the values only when OK is pressed.
     */
    private Settings settings;
    /**
     * Null when the dialog loaded from Preferences; otherwise the object that OK overwrites field
     * by field.
     */
    private Settings callerSettings;
    /**
     * Starts false and becomes true only in the OK handler, so closing with the window's close
     * button reports the same as Cancel.
     */
    private boolean confirmed = false;
    /**
     * Shown in a read-only field; nothing in the dialog edits it.
     */
    private String serverName;
    private String login;
    /**
     * Base for the change-password request; null or empty makes every change attempt fail without
     * a network call.
     */
    private String apiBaseUrl;

    public OptionsDialog(Window owner, String serverName, String login, String apiBaseUrl, Settings existingSettings) {
        // Null names fall back to placeholders so the read-only text fields and the JSON body
        // never receive null.
        this.serverName = serverName != null ? serverName : "Example Server";
        this.login = login != null ? login : "";
        this.apiBaseUrl = apiBaseUrl;
        // With null, values come from Preferences; otherwise the caller's object is copied and
        // written back on OK.
        this.callerSettings = existingSettings;
        this.settings = existingSettings != null ? copyInto(existingSettings, new Settings()) : loadSettings();

        // JavaFX only allows modality, style and owner to be set before the stage is first shown,
        // which is why they are set here and not in showDialog.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        if (owner != null)
            initOwner(owner);

        setTitle("Options");
        setResizable(false);
        // Minimum size equals the 540 by 470 scene built in buildUi, and with resizing off the
        // window stays at that size.
        setMinWidth(540);
        setMinHeight(470);

        try {
            // A missing resource makes the Image construction fail, which is swallowed so the
            // dialog still opens, just without an icon.
            getIcons().add(new Image(getClass().getResourceAsStream("/icons/settings.png")));
        } catch (Exception e) {
            // Icon not found
        }

        // Must run last: every tab builder reads settings, serverName and login, which are all
        // assigned above.
        buildUi();
    }

    /**
     * Builds, shows and blocks until the window closes, then reports whether OK was pressed; by
     * then an OK has already saved and applied the values.
     */
    public static boolean showDialog(Window owner, String serverName, String login, String apiBaseUrl,
            Settings currentSettings) {
        // A new dialog per call, so each showing starts from a fresh copy of currentSettings or
        // from Preferences.
        OptionsDialog dialog = new OptionsDialog(owner, serverName, login, apiBaseUrl, currentSettings);
        dialog.showAndWait();
        return dialog.confirmed;
    }

    /**
     * Returns the working copy, which still holds the user's edits after Cancel, so callers should
     * only use it when showDialog returned true.
     */
    public Settings getSettings() {
        return settings;
    }

    /** Copies every public field of from into to, and returns to. */
    private static Settings copyInto(Settings from, Settings to) {
        // getFields lists the public fields of Settings, all of which are instance fields;
        // boolean, int and double values are boxed on get and unboxed on set, and Strings are
        // shared, which is harmless because they are immutable.
        for (java.lang.reflect.Field f : Settings.class.getFields()) {
            try {
                f.set(to, f.get(from));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return to;
    }

    private void buildUi() {
        // Tabs fill the center and the OK/Cancel bar sits at the bottom.
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: " + COLOR_BACKGROUND + ";");

        // Tab Pane
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so every settings control stays reachable for the life of the
        // dialog.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: " + COLOR_BACKGROUND + "; -fx-font-size: 12px;");

        // Tab order on screen follows the order of these calls.
        tabPane.getTabs().addAll(
                buildServerTab(),
                buildChartsTab(),
                buildObjectsTab(),
                buildTradeTab(),
                buildRobotTab(),
                buildEventsTab());

        root.setCenter(tabPane);

        // Button Bar
        HBox buttonBar = buildButtonBar();
        root.setBottom(buttonBar);

        // Fixed scene size matching the minimum window size set in the constructor.
        Scene scene = new Scene(root, 540, 470);
        setScene(scene);
    }

    private HBox buildButtonBar() {
        // Right-aligned so OK and Cancel sit at the lower right, with a top border separating the
        // bar from the tabs.
        HBox bar = new HBox(10);
        bar.setPadding(new Insets(12));
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setStyle("-fx-background-color: " + COLOR_BACKGROUND + "; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");

        Button okBtn = new Button("OK");
        okBtn.setPrefWidth(85);
        okBtn.setStyle("-fx-background-color: " + COLOR_ACCENT + "; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 6 20; -fx-cursor: hand;");
        // Sets confirmed first, then copies the edits to the caller's object, persists, pushes the
        // values to SoundManager, then closes; showDialog reads confirmed only after showAndWait returns.
        okBtn.setOnAction(e -> {
            confirmed = true;
            // Copies from the working copy into the caller's object, keeping the caller's
            // reference so anything already holding that object sees the new values.
            if (callerSettings != null) copyInto(settings, callerSettings);
            // Persists the working copy, which after the copy above equals the caller's object.
            saveSettings(settings);
            applySettings(settings);
            close();
        });

        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(85);
        cancelBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + COLOR_BLACK + "; -fx-padding: 6 20; -fx-cursor: hand;");
        // Only closes; the edits stay in the dialog's copy and never reach the caller's object.
        cancelBtn.setOnAction(e -> {
            // Explicit reset, although confirmed can only be true once OK has also closed the
            // window.
            confirmed = false;
            close();
        });

        bar.getChildren().addAll(okBtn, cancelBtn);
        return bar;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // TAB 1: SERVER
    // ══════════════════════════════════════════════════════════════════════════

    private Tab buildServerTab() {
        Tab tab = new Tab("Server");
        // Rows stacked 12 pixels apart with 20 pixels of padding, the same layout as the other
        // tabs.
        VBox content = new VBox(12);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + COLOR_BACKGROUND + ";");

        // Server name - read only text box
        HBox serverRow = createLabeledField("Server:", serverName, false, 320);

        // Login and Password row
        HBox loginRow = new HBox(10);
        // Login, a masked password and the Change button share one horizontal row.
        loginRow.setAlignment(Pos.CENTER_LEFT);
        
        Label loginLabel = createLabel("Login:");
        loginLabel.setPrefWidth(70);
        // Read-only and greyed; the login comes from the constructor and is not part of Settings.
        TextField loginField = new TextField(login);
        loginField.setEditable(false);
        loginField.setPrefWidth(120);
        loginField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + COLOR_BLACK + ";");
        
        Label passLabel = createLabel("Password:");
        PasswordField passField = new PasswordField();
        // Fixed placeholder bullets, not the account's password; the field is read-only and is
        // never read, and changes go through the Change dialog.
        passField.setText("••••••••");
        passField.setEditable(false);
        passField.setPrefWidth(90);
        passField.setStyle("-fx-background-color: #e8e8e8;");
        
        Button changeBtn = new Button("Change");
        changeBtn.setStyle("-fx-background-color: " + COLOR_ACCENT + "; -fx-text-fill: white; -fx-font-size: 11px; -fx-padding: 4 12; -fx-cursor: hand;");
        // Opens a nested modal window; this handler blocks until that window closes.
        changeBtn.setOnAction(e -> showChangePasswordDialog());
        
        loginRow.getChildren().addAll(loginLabel, loginField, passLabel, passField, changeBtn);

        Separator sep1 = new Separator();
        sep1.setPadding(new Insets(5, 0, 5, 0));

        // Keep personal settings
        CheckBox keepSettings = createCheckBox("Keep personal settings and data at startup", settings.keepPersonalSettings);
        // Each checkbox writes into settings on every toggle, so the working copy always matches
        // the screen and OK needs no read-back.
        keepSettings.selectedProperty().addListener((obs, old, val) -> settings.keepPersonalSettings = val);
        
        // Indented 25 pixels so the hint lines up under the checkbox text above it.
        Label settingsLabel = new Label("Saves charts, indicators, drawing tools, Market Watch, and window positions");
        settingsLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 10px; -fx-padding: 0 0 0 25;");

        // Enable news
        CheckBox enableNews = createCheckBox("Enable news", settings.enableNews);
        // Same listener pattern as every other checkbox in the dialog.
        enableNews.selectedProperty().addListener((obs, old, val) -> settings.enableNews = val);

        content.getChildren().addAll(serverRow, loginRow, sep1, keepSettings, settingsLabel, enableNews);
        tab.setContent(content);
        return tab;
    }

    private void showChangePasswordDialog() {
        // Owned by this options window and application-modal, so both it and the options window
        // block input to the rest of the application until it closes.
        Stage cpDialog = new Stage();
        cpDialog.initModality(Modality.APPLICATION_MODAL);
        cpDialog.initOwner(this);
        cpDialog.initStyle(StageStyle.DECORATED);
        cpDialog.setTitle("Change Password");
        cpDialog.setResizable(false);

        VBox content = new VBox(12);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + COLOR_BACKGROUND + ";");

        // Account Number (display)
        HBox accountRow = new HBox(10);
        accountRow.setAlignment(Pos.CENTER_LEFT);
        Label accountLabel = createLabel("Account:");
        accountLabel.setPrefWidth(120);
        // Shows the same login as the read-only field, possibly the empty string.
        Label accountValue = new Label(login);
        accountValue.setStyle("-fx-font-weight: bold; -fx-text-fill: #1a5fb4;");
        accountRow.getChildren().addAll(accountLabel, accountValue);

        // Password Type (radio buttons)
        HBox typeRow = new HBox(10);
        typeRow.setAlignment(Pos.CENTER_LEFT);
        Label typeLabel = createLabel("Change:");
        typeLabel.setPrefWidth(120);
        ToggleGroup typeGroup = new ToggleGroup();
        RadioButton masterRadio = new RadioButton("Master password");
        masterRadio.setToggleGroup(typeGroup);
        // Master is preselected, so the group always has a selection and isMaster below is always
        // defined.
        masterRadio.setSelected(true);
        masterRadio.setStyle("-fx-text-fill: " + COLOR_BLACK + ";");
        RadioButton investorRadio = new RadioButton("Investor (read-only)");
        investorRadio.setToggleGroup(typeGroup);
        investorRadio.setStyle("-fx-text-fill: " + COLOR_BLACK + ";");
        typeRow.getChildren().addAll(typeLabel, masterRadio, investorRadio);

        Separator sep = new Separator();

        // Old Password
        HBox oldPassRow = new HBox(10);
        oldPassRow.setAlignment(Pos.CENTER_LEFT);
        Label oldLabel = createLabel("Current Password:");
        oldLabel.setPrefWidth(120);
        PasswordField oldPassField = new PasswordField();
        oldPassField.setPrefWidth(250);
        oldPassRow.getChildren().addAll(oldLabel, oldPassField);

        // New Password
        HBox newPassRow = new HBox(10);
        newPassRow.setAlignment(Pos.CENTER_LEFT);
        Label newLabel = createLabel("New Password:");
        newLabel.setPrefWidth(120);
        PasswordField newPassField = new PasswordField();
        newPassField.setPrefWidth(250);
        newPassRow.getChildren().addAll(newLabel, newPassField);

        // Confirm Password
        HBox confirmRow = new HBox(10);
        confirmRow.setAlignment(Pos.CENTER_LEFT);
        Label confirmLabel = createLabel("Confirm:");
        confirmLabel.setPrefWidth(120);
        PasswordField confirmField = new PasswordField();
        confirmField.setPrefWidth(250);
        confirmRow.getChildren().addAll(confirmLabel, confirmField);

        // Status
        Label statusLabel = new Label("");
        // Empty until Change is pressed; its text and color report validation errors and the
        // server result.
        statusLabel.setStyle("-fx-font-size: 11px;");

        // Buttons
        HBox buttonRow = new HBox(10);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        buttonRow.setPadding(new Insets(10, 0, 0, 0));

        Button changeBtn = new Button("Change");
        changeBtn.setPrefWidth(85);
        changeBtn.setStyle("-fx-background-color: " + COLOR_ACCENT + "; -fx-text-fill: white; -fx-font-weight: bold; -fx-cursor: hand;");
        changeBtn.setOnAction(e -> {
            // Fields are read at click time, so each press uses whatever is typed now.
            String oldPass = oldPassField.getText();
            String newPass = newPassField.getText();
            String confirm = confirmField.getText();

            // Checks run in order and the first failure is shown: empty fields, then length, then
            // mismatch.
            if (oldPass.isEmpty() || newPass.isEmpty() || confirm.isEmpty()) {
                statusLabel.setText("⚠ All fields are required");
                statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }
            // Counts characters: "abc12" (5) is rejected, "abc123" (6) passes.
            if (newPass.length() < 6) {
                statusLabel.setText("⚠ New password must be at least 6 characters");
                statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }
            // String.equals is case-sensitive, so "Secret1" and "secret1" count as different.
            if (!newPass.equals(confirm)) {
                statusLabel.setText("⚠ New passwords do not match");
                statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }

            // The radio state is read here on the FX thread, before the worker starts, because
            // JavaFX controls should not be read from other threads.
            boolean isMaster = masterRadio.isSelected();
            statusLabel.setText("Changing password...");
            statusLabel.setStyle("-fx-text-fill: #333; -fx-font-size: 11px;");

            // The request runs on its own thread so the window stays responsive and shows the
            // "Changing password..." text; the result is shown back on the FX thread. The button
            // stays disabled meanwhile, so one request is sent at a time.
            changeBtn.setDisable(true);
            new Thread(() -> {
                // The worker only uses values already copied into locals and fields, never the
                // controls themselves.
                boolean success = changePassword(apiBaseUrl, login, oldPass, newPass, isMaster ? "master" : "investor");
                // Label, button and sound updates go back to the FX thread, because JavaFX
                // controls must be changed there.
                Platform.runLater(() -> {
                    changeBtn.setDisable(false);
                    if (success) {
                        statusLabel.setText("✅ Password changed successfully!");
                        statusLabel.setStyle("-fx-text-fill: #008000; -fx-font-size: 11px;");
                        // A sound failure is ignored so the status text set just above still
                        // stands.
                        try { SoundManager.getInstance().playOkSound(); } catch (Exception ex) {}
                    } else {
                        statusLabel.setText("❌ Failed. Check current password.");
                        statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                        try { SoundManager.getInstance().playErrorSound(); } catch (Exception ex) {}
                    }
                });
            }).start();
        });

        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(85);
        cancelBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + COLOR_BLACK + "; -fx-cursor: hand;");
        // Only closes the window; a request already in flight still finishes and updates the
        // now-hidden labels.
        cancelBtn.setOnAction(e -> cpDialog.close());

        buttonRow.getChildren().addAll(changeBtn, cancelBtn);

        content.getChildren().addAll(accountRow, typeRow, sep, oldPassRow, newPassRow, confirmRow, statusLabel, buttonRow);

        // Fixed 420 by 320 scene; the window is not resizable.
        cpDialog.setScene(new Scene(content, 420, 320));
        cpDialog.showAndWait();
    }

    /**
     * Returns true only for a 2xx response; a blank base URL, a network error or a timeout all
     * give false. It runs on the calling thread, which is a thread of its own when invoked from
     * the button.
     */
    private static boolean changePassword(String apiBaseUrl, String account, String oldPass, String newPass, String passwordType) {
        try {
            // Checked before any connection is opened, so a missing base URL fails at once.
            if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
                System.err.println("❌ No API base URL for change password");
                return false;
            }

            // The path is appended as is: a base "B" becomes "B/api/account/change-password".
            String url = apiBaseUrl + "/api/account/change-password";
            // The account and both passwords pass through escapeJson; passwordType is inserted as
            // is because the caller passes only "master" or "investor".
            String json = "{\"accountNumber\":\"" + escapeJson(account) + "\",\"currentPassword\":\"" + escapeJson(oldPass)
                    + "\",\"newPassword\":\"" + escapeJson(newPass) + "\",\"passwordType\":\"" + passwordType + "\"}";

            System.out.println("🔐 Sending change password request to: " + url);

            // openConnection only prepares the request; the connection is made when the body is
            // written.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Required before getOutputStream, which otherwise throws ProtocolException and would
            // land in the catch below.
            conn.setDoOutput(true);
            // Each timeout is 10000 ms, so a dead server can keep the request waiting for about
            // 10 s to connect plus 10 s to read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Writes the body as UTF-8 bytes; this is the step that connects and sends.
            conn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));

            // Reads the status line; a 4xx or 5xx status is returned here as a number rather than
            // thrown.
            int responseCode = conn.getResponseCode();
            System.out.println("🔐 Response code: " + responseCode);
            // The response body is never read, only the status code.
            conn.disconnect();
            
            // 200 or 204 give true; 300, 400, 401 and 500 give false.
            return responseCode >= 200 && responseCode < 300;
            
        } catch (Exception e) {
            // Any failure (bad URL, refused connection, timeout) is logged with its message and
            // reported as false.
            System.err.println("❌ Change password failed: " + e.getMessage());
            return false;
        }
    }

    private static String escapeJson(String s) {
        // Escapes only backslash and double quote, backslashes first: a"b becomes a\"b, whereas
        // the reverse order would double the new backslash and give a\\"b, which ends the JSON
        // string early. Null becomes the empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ══════════════════════════════════════════════════════════════════════════
    // TAB 2: CHARTS
    // ══════════════════════════════════════════════════════════════════════════

    private Tab buildChartsTab() {
        Tab tab = new Tab("Charts");
        // Rows 10 pixels apart; the bar limits sit in one row below a separator.
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + COLOR_BACKGROUND + ";");

        CheckBox showTradeLevels = createCheckBox("Show trade levels", settings.showTradeLevels);
        showTradeLevels.selectedProperty().addListener((obs, old, val) -> settings.showTradeLevels = val);

        CheckBox useAltKey = createCheckBox("Use 'Alt' key to drag trade levels", settings.useAltKeyToDragTradeLevels);
        // Indented to look like a sub-option of trade levels, but it is not bound to that checkbox
        // and stays enabled on its own.
        useAltKey.setPadding(new Insets(0, 0, 0, 20));
        useAltKey.selectedProperty().addListener((obs, old, val) -> settings.useAltKeyToDragTradeLevels = val);

        CheckBox showOhlc = createCheckBox("Show OHLC", settings.showOhlc);
        showOhlc.selectedProperty().addListener((obs, old, val) -> settings.showOhlc = val);

        CheckBox showAskLine = createCheckBox("Show ask line", settings.showAskLine);
        showAskLine.selectedProperty().addListener((obs, old, val) -> settings.showAskLine = val);

        CheckBox showPeriodSep = createCheckBox("Show period separators", settings.showPeriodSeparators);
        showPeriodSep.selectedProperty().addListener((obs, old, val) -> settings.showPeriodSeparators = val);

        CheckBox colorPrint = createCheckBox("Color print", settings.colorPrint);
        colorPrint.selectedProperty().addListener((obs, old, val) -> settings.colorPrint = val);

        CheckBox saveDeleted = createCheckBox("Save deleted charts to reopen", settings.saveDeletedChartsToReopen);
        saveDeleted.selectedProperty().addListener((obs, old, val) -> settings.saveDeletedChartsToReopen = val);

        Separator sep1 = new Separator();

        HBox barsRow = new HBox(15);
        barsRow.setAlignment(Pos.CENTER_LEFT);
        // Editable, so any number can be typed; the initial text is the stored int as a string,
        // e.g. 10000000 matches the last item, and a stored value not in the list is still shown.
        ComboBox<String> maxBarsHistory = createComboBox(
                new String[]{"50000", "100000", "500000", "1000000", "5000000", "10000000"},
                String.valueOf(settings.maxBarsInHistory), true, 120);
        // For an editable combo the value changes when typed text is committed. Commas are
        // stripped before parsing; text that is null, not a number or out of int range (e.g.
        // "3000000000") throws, is caught, and the previous value stays. No lower bound is
        // applied, so negative numbers are stored.
        maxBarsHistory.valueProperty().addListener((obs, old, val) -> {
            try { settings.maxBarsInHistory = Integer.parseInt(val.replace(",", "")); } catch (Exception ex) {}
        });

        ComboBox<String> maxBarsChart = createComboBox(
                new String[]{"5000", "10000", "25000", "50000", "65000", "100000"},
                String.valueOf(settings.maxBarsInChart), true, 120);
        // Same parsing and fallback as the history limit.
        maxBarsChart.valueProperty().addListener((obs, old, val) -> {
            try { settings.maxBarsInChart = Integer.parseInt(val.replace(",", "")); } catch (Exception ex) {}
        });

        // Labels and combos alternate in one row 15 pixels apart.
        barsRow.getChildren().addAll(createLabel("Max bars in history:"), maxBarsHistory, createLabel("Max bars in chart:"), maxBarsChart);

        content.getChildren().addAll(showTradeLevels, useAltKey, showOhlc, showAskLine, showPeriodSep, colorPrint, saveDeleted, sep1, barsRow);
        tab.setContent(content);
        return tab;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // TAB 3: OBJECTS
    // ══════════════════════════════════════════════════════════════════════════

    private Tab buildObjectsTab() {
        Tab tab = new Tab("Objects");
        // Three checkboxes, a separator and the magnet row, 12 pixels apart.
        VBox content = new VBox(12);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + COLOR_BACKGROUND + ";");

        CheckBox showProps = createCheckBox("Show properties after creation", settings.showPropertiesAfterCreation);
        showProps.selectedProperty().addListener((obs, old, val) -> settings.showPropertiesAfterCreation = val);

        CheckBox selectAfter = createCheckBox("Select object after creation", settings.selectObjectAfterCreation);
        selectAfter.selectedProperty().addListener((obs, old, val) -> settings.selectObjectAfterCreation = val);

        CheckBox selectSingle = createCheckBox("Select object by single mouse click", settings.selectObjectBySingleClick);
        selectSingle.selectedProperty().addListener((obs, old, val) -> settings.selectObjectBySingleClick = val);

        Separator sep = new Separator();

        HBox magnetRow = new HBox(10);
        magnetRow.setAlignment(Pos.CENTER_LEFT);
        // Not editable, so the user can only pick listed values; a stored value outside the list,
        // e.g. 12, is still shown until another item is picked.
        ComboBox<String> magnet = createComboBox(
                new String[]{"0", "5", "10", "15", "20", "25", "30"},
                String.valueOf(settings.magnetSensitivity), false, 80);
        magnet.valueProperty().addListener((obs, old, val) -> {
            // No comma stripping here because only list items can be chosen; a parse failure keeps
            // the old value.
            try { settings.magnetSensitivity = Integer.parseInt(val); } catch (Exception ex) {}
        });
        magnetRow.getChildren().addAll(createLabel("Magnet sensitivity"), magnet, createLabel("pixels"));

        content.getChildren().addAll(showProps, selectAfter, selectSingle, sep, magnetRow);
        tab.setContent(content);
        return tab;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // TAB 4: TRADE
    // ══════════════════════════════════════════════════════════════════════════

    private Tab buildTradeTab() {
        Tab tab = new Tab("Trade");
        // Three default groups (symbol, size, deviation), each a header, radios and an optional
        // value control, then the one-click option.
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + COLOR_BACKGROUND + ";");

        // Symbol by default
        Label symbolTitle = createHeaderLabel("Symbol by default:");
        ToggleGroup symbolGroup = new ToggleGroup();
        RadioButton symbolAuto = createRadioButton("Automatic", symbolGroup);
        RadioButton symbolLast = createRadioButton("Last used", symbolGroup);
        RadioButton symbolDefault = createRadioButton("Default", symbolGroup);
        // The symbol text is editable only while "Default" is chosen, matching the selection made
        // below.
        TextField symbolDefaultField = new TextField(settings.symbolDefaultValue);
        symbolDefaultField.setPrefWidth(120);
        symbolDefaultField.setDisable(!"Default".equals(settings.symbolDefault));
        HBox symbolDefaultRow = new HBox(10, symbolDefault, symbolDefaultField);
        symbolDefaultRow.setAlignment(Pos.CENTER_LEFT);

        // Runs before the group listener is attached, so this initial selection writes nothing
        // back; an unrecognised stored string selects Automatic on screen while
        // settings.symbolDefault keeps that string until a radio is clicked.
        switch (settings.symbolDefault) {
            case "LastUsed" -> symbolLast.setSelected(true);
            case "Default" -> symbolDefault.setSelected(true);
            default -> symbolAuto.setSelected(true);
        }

        // Keeps the stored string and the text field's enabled state in step with the chosen
        // radio; anything but Automatic or Last used is treated as Default.
        symbolGroup.selectedToggleProperty().addListener((obs, old, val) -> {
            if (val == symbolAuto) { settings.symbolDefault = "Automatic"; symbolDefaultField.setDisable(true); }
            else if (val == symbolLast) { settings.symbolDefault = "LastUsed"; symbolDefaultField.setDisable(true); }
            else { settings.symbolDefault = "Default"; symbolDefaultField.setDisable(false); }
        });
        // Stored on every keystroke, so the value is current whenever OK is pressed.
        symbolDefaultField.textProperty().addListener((obs, old, val) -> settings.symbolDefaultValue = val);

        // Size by default
        Label sizeTitle = createHeaderLabel("Size by default:");
        ToggleGroup sizeGroup = new ToggleGroup();
        RadioButton sizeLast = createRadioButton("Last used", sizeGroup);
        RadioButton sizeDefault = createRadioButton("Default", sizeGroup);
        ComboBox<String> sizeCombo = createComboBox(
                new String[]{"0.01", "0.05", "0.10", "0.50", "1.00", "2.00", "5.00", "10.00"},
                String.format("%.2f", settings.sizeDefaultValue), true, 100);
        // Enabled only when "Default" is stored, set before the radios so the first frame is
        // already consistent.
        sizeCombo.setDisable(!"Default".equals(settings.sizeDefault));
        sizeCombo.valueProperty().addListener((obs, old, val) -> {
            // "0.50" stores 0.5; text that does not parse, or null, keeps the previous number.
            try { settings.sizeDefaultValue = Double.parseDouble(val); } catch (Exception ex) {}
        });
        HBox sizeRow = new HBox(10, sizeDefault, sizeCombo);
        sizeRow.setAlignment(Pos.CENTER_LEFT);

        // Any stored value other than "Default" selects Last used.
        if ("Default".equals(settings.sizeDefault)) sizeDefault.setSelected(true);
        else sizeLast.setSelected(true);

        // Attached after the initial selection, so loading never rewrites sizeDefault; an
        // unrecognised stored string survives until a radio is clicked.
        sizeGroup.selectedToggleProperty().addListener((obs, old, val) -> {
            if (val == sizeLast) { settings.sizeDefault = "LastUsed"; sizeCombo.setDisable(true); }
            else { settings.sizeDefault = "Default"; sizeCombo.setDisable(false); }
        });

        // Deviation by default
        Label devTitle = createHeaderLabel("Deviation by default:");
        ToggleGroup devGroup = new ToggleGroup();
        RadioButton devLast = createRadioButton("Last used", devGroup);
        RadioButton devDefault = createRadioButton("Default", devGroup);
        ComboBox<String> devCombo = createComboBox(
                new String[]{"0", "1", "2", "3", "5", "10", "20", "50"},
                String.valueOf(settings.deviationDefaultValue), true, 100);
        devCombo.setDisable(!"Default".equals(settings.deviationDefault));
        devCombo.valueProperty().addListener((obs, old, val) -> {
            // Unlike the bar limits, commas are not stripped, so "1,000" fails to parse and the
            // old value stays.
            try { settings.deviationDefaultValue = Integer.parseInt(val); } catch (Exception ex) {}
        });
        HBox devRow = new HBox(10, devDefault, devCombo, createLabel("pips"));
        devRow.setAlignment(Pos.CENTER_LEFT);

        // Same mapping as size: "Default" selects Default, anything else selects Last used.
        if ("Default".equals(settings.deviationDefault)) devDefault.setSelected(true);
        else devLast.setSelected(true);

        // Attached after the initial selection, like the size group, so loading writes nothing
        // back.
        devGroup.selectedToggleProperty().addListener((obs, old, val) -> {
            if (val == devLast) { settings.deviationDefault = "LastUsed"; devCombo.setDisable(true); }
            else { settings.deviationDefault = "Default"; devCombo.setDisable(false); }
        });

        Separator sep2 = new Separator();
        CheckBox oneClick = createCheckBox("One Click Trading", settings.oneClickTrading);
        // Bold so the one-click switch stands out from the default groups above.
        oneClick.setStyle("-fx-font-weight: bold; -fx-text-fill: " + COLOR_BLACK + ";");
        oneClick.selectedProperty().addListener((obs, old, val) -> settings.oneClickTrading = val);

        content.getChildren().addAll(symbolTitle, symbolAuto, symbolLast, symbolDefaultRow,
                sizeTitle, sizeLast, sizeRow,
                devTitle, devLast, devRow,
                sep2, oneClick);
        tab.setContent(content);
        return tab;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // TAB 5: ROBOT
    // ══════════════════════════════════════════════════════════════════════════

    private Tab buildRobotTab() {
        Tab tab = new Tab("Robot");
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + COLOR_BACKGROUND + ";");

        // The three options below are governed by this checkbox.
        CheckBox allowAuto = createCheckBox("Allow automated trading", settings.allowAutomatedTrading);
        allowAuto.selectedProperty().addListener((obs, old, val) -> settings.allowAutomatedTrading = val);

        CheckBox disableOnAcc = createCheckBox("Disable automated trading when the account has been changed", settings.disableOnAccountChange);
        disableOnAcc.setPadding(new Insets(0, 0, 0, 25));
        disableOnAcc.selectedProperty().addListener((obs, old, val) -> settings.disableOnAccountChange = val);
        // Bound, so while automated trading is off these checkboxes are greyed but keep their
        // checked state and stored values; a bound disable property cannot be changed with
        // setDisable.
        disableOnAcc.disableProperty().bind(allowAuto.selectedProperty().not());

        CheckBox disableOnProf = createCheckBox("Disable automated trading when the profile has been changed", settings.disableOnProfileChange);
        disableOnProf.setPadding(new Insets(0, 0, 0, 25));
        disableOnProf.selectedProperty().addListener((obs, old, val) -> settings.disableOnProfileChange = val);
        disableOnProf.disableProperty().bind(allowAuto.selectedProperty().not());

        CheckBox disableOnSym = createCheckBox("Disable automated trading when the chart's symbol or period has been changed", settings.disableOnSymbolChange);
        disableOnSym.setPadding(new Insets(0, 0, 0, 25));
        // Wraps because the label is longer than the 540-pixel window.
        disableOnSym.setWrapText(true);
        disableOnSym.selectedProperty().addListener((obs, old, val) -> settings.disableOnSymbolChange = val);
        disableOnSym.disableProperty().bind(allowAuto.selectedProperty().not());

        Separator sep = new Separator();

        // Independent of the automated-trading checkbox and not bound to it.
        CheckBox allowDll = createCheckBox("Allow DLL imports (potentially dangerous, enable only for trusted applications)", settings.allowDllImports);
        allowDll.setWrapText(true);
        allowDll.selectedProperty().addListener((obs, old, val) -> settings.allowDllImports = val);

        content.getChildren().addAll(allowAuto, disableOnAcc, disableOnProf, disableOnSym, sep, allowDll);
        tab.setContent(content);
        return tab;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // TAB 6: EVENTS
    // ══════════════════════════════════════════════════════════════════════════

    private Tab buildEventsTab() {
        Tab tab = new Tab("Events");
        // The master checkbox sits above a grid with one row per event.
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        content.setStyle("-fx-background-color: " + COLOR_BACKGROUND + ";");

        // Enable checkbox
        CheckBox enableEvents = createCheckBox("Enable", settings.eventsEnabled);
        enableEvents.setStyle("-fx-font-weight: bold; -fx-text-fill: " + COLOR_BLACK + ";");
        enableEvents.selectedProperty().addListener((obs, old, val) -> settings.eventsEnabled = val);

        // Events grid with test buttons
        GridPane eventsGrid = new GridPane();
        eventsGrid.setHgap(15);
        eventsGrid.setVgap(4);
        eventsGrid.setPadding(new Insets(8));
        eventsGrid.setStyle("-fx-background-color: white; -fx-border-color: #ccc; -fx-border-width: 1; -fx-border-radius: 3;");

        // Header row
        Label evHeader = new Label("Event");
        evHeader.setStyle("-fx-font-weight: bold; -fx-text-fill: " + COLOR_BLACK + ";");
        evHeader.setPrefWidth(140);
        Label actHeader = new Label("Action");
        actHeader.setStyle("-fx-font-weight: bold; -fx-text-fill: " + COLOR_BLACK + ";");
        actHeader.setPrefWidth(130);
        // Header cells go in columns 1 and 2; column 0 holds icons and column 3 the play buttons,
        // neither with a header.
        eventsGrid.add(evHeader, 1, 0);
        eventsGrid.add(actHeader, 2, 0);

        // Separator
        Separator headerSep = new Separator();
        // Row 1, spanning all four columns under the headers.
        eventsGrid.add(headerSep, 0, 1, 4, 1);

        // Event rows: {name, soundFile, reference to setting}
        String[][] events = {
            {"Connect",        "connect.wav",      "connectSound"},
            {"Disconnect",     "disconnect.wav",    "disconnectSound"},
            {"Email Notify",   "notify.wav",        "emailNotifySound"},
            {"Timeout",        "error.wav",         "timeoutSound"},
            {"Ok",             "ok.wav",            "okSound"},
            {"News",           "news.wav",          "newsSound"},
            {"Robot",          "robot.wav",         "expertSound"},
            {"Alert",          "alert.wav",         "alertSound"},
            {"Requote",        "error.wav",         "requoteSound"},
        };

        // Kept so the master Enable listener and the initial-state block below can reach every
        // event checkbox.
        CheckBox[] eventCheckboxes = new CheckBox[events.length];

        for (int i = 0; i < events.length; i++) {
            // i = 0 (Connect) lands in row 2 and i = 8 (Requote) in row 10.
            int row = i + 2; // offset for header + separator
            String eventName = events[i][0];
            String soundFile = events[i][1];
            // Must match a case in isSoundEnabled and setSoundEnabled; an unknown key reads as
            // true and its changes are dropped.
            String settingKey = events[i][2];

            // Event icon
            Label icon = new Label("🔔");
            icon.setStyle("-fx-font-size: 14px;");

            // Event name with checkbox
            CheckBox evCheckBox = new CheckBox(eventName);
            // Initial state comes through the key switch, not by touching the Settings field
            // directly.
            evCheckBox.setSelected(isSoundEnabled(settingKey));
            evCheckBox.setPrefWidth(140);
            evCheckBox.setStyle("-fx-text-fill: " + COLOR_BLACK + ";");
            // Every toggle goes through setSoundEnabled into the working copy.
            evCheckBox.selectedProperty().addListener((obs, old, val) -> {
                setSoundEnabled(settingKey, val);
            });
            eventCheckboxes[i] = evCheckBox;

            // Sound file label
            Label soundLabel = new Label(soundFile);
            soundLabel.setStyle("-fx-text-fill: #555;");
            soundLabel.setPrefWidth(130);

            // Test button
            Button testBtn = new Button("▶");
            testBtn.setStyle("-fx-font-size: 10px; -fx-padding: 2 8; -fx-cursor: hand; -fx-background-color: " + COLOR_ACCENT + "; -fx-text-fill: white;");
            testBtn.setTooltip(new Tooltip("Play " + soundFile));
            // The sound name is the file name without ".wav": "connect.wav" gives "connect", and
            // Timeout and Requote both play "error". These names follow the files, not the keys
            // applySettings uses, e.g. "notify" here and "email" there. The button plays whatever
            // the checkboxes say.
            testBtn.setOnAction(e -> {
                try {
                    String soundName = soundFile.replace(".wav", "");
                    SoundManager.getInstance().playSound(soundName);
                } catch (Exception ex) {
                    // Only the file name is logged; the exception itself is not printed.
                    System.err.println("⚠️ " + soundFile);
                }
            });

            eventsGrid.add(icon, 0, row);
            eventsGrid.add(evCheckBox, 1, row);
            eventsGrid.add(soundLabel, 2, row);
            eventsGrid.add(testBtn, 3, row);
        }

        // Enable/disable all based on events checkbox
        enableEvents.selectedProperty().addListener((obs, old, val) -> {
            for (CheckBox cb : eventCheckboxes) {
                cb.setDisable(!val);
            }
            eventsGrid.setOpacity(val ? 1.0 : 0.5);
        });

        // The listener above fires only on a change, so a stored false has to be applied here
        // once.
        if (!settings.eventsEnabled) {
            for (CheckBox cb : eventCheckboxes) cb.setDisable(true);
            eventsGrid.setOpacity(0.5);
        }

        content.getChildren().addAll(enableEvents, eventsGrid);
        tab.setContent(content);
        return tab;
    }

    private boolean isSoundEnabled(String key) {
        // An unknown key returns true, so an unmapped row starts checked.
        return switch (key) {
            case "connectSound" -> settings.connectSound;
            case "disconnectSound" -> settings.disconnectSound;
            case "emailNotifySound" -> settings.emailNotifySound;
            case "timeoutSound" -> settings.timeoutSound;
            case "okSound" -> settings.okSound;
            case "newsSound" -> settings.newsSound;
            case "expertSound" -> settings.expertSound;
            case "alertSound" -> settings.alertSound;
            case "requoteSound" -> settings.requoteSound;
            default -> true;
        };
    }

    private void setSoundEnabled(String key, boolean value) {
        // An unknown key matches no case and is silently ignored.
        switch (key) {
            case "connectSound" -> settings.connectSound = value;
            case "disconnectSound" -> settings.disconnectSound = value;
            case "emailNotifySound" -> settings.emailNotifySound = value;
            case "timeoutSound" -> settings.timeoutSound = value;
            case "okSound" -> settings.okSound = value;
            case "newsSound" -> settings.newsSound = value;
            case "expertSound" -> settings.expertSound = value;
            case "alertSound" -> settings.alertSound = value;
            case "requoteSound" -> settings.requoteSound = value;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // HELPER METHODS
    // ══════════════════════════════════════════════════════════════════════════

    private Label createLabel(String text) {
        Label label = new Label(text);
        // Black 12-pixel text, the base style for labels in every tab.
        label.setStyle("-fx-text-fill: " + COLOR_BLACK + "; -fx-font-size: 12px;");
        return label;
    }

    private Label createHeaderLabel(String text) {
        Label label = new Label(text);
        // Bold accent-colored text for section titles in the Trade tab.
        label.setStyle("-fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: " + COLOR_ACCENT + ";");
        return label;
    }

    private CheckBox createCheckBox(String text, boolean selected) {
        CheckBox checkBox = new CheckBox(text);
        // Set before callers attach their listeners, so the initial value is not written back into
        // settings.
        checkBox.setSelected(selected);
        checkBox.setStyle("-fx-text-fill: " + COLOR_BLACK + ";");
        return checkBox;
    }

    private RadioButton createRadioButton(String text, ToggleGroup group) {
        RadioButton radio = new RadioButton(text);
        radio.setToggleGroup(group);
        radio.setStyle("-fx-text-fill: " + COLOR_BLACK + ";");
        return radio;
    }

    private ComboBox<String> createComboBox(String[] items, String defaultValue, boolean editable, double width) {
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().addAll(items);
        // The value is set before editability, and may be a string that is not among the items.
        combo.setValue(defaultValue);
        combo.setEditable(editable);
        combo.setPrefWidth(width);
        return combo;
    }

    private HBox createLabeledField(String label, String value, boolean editable, double width) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);

        Label lbl = createLabel(label);
        lbl.setPrefWidth(70);

        TextField field = new TextField(value);
        // A read-only field still allows selecting and copying its text.
        field.setEditable(editable);
        field.setPrefWidth(width);
        // The blue read-only style applies only to non-editable fields.
        if (!editable) {
            field.setStyle("-fx-background-color: #d0dfff; -fx-border-color: " + COLOR_ACCENT + "; -fx-border-radius: 3; -fx-text-fill: " + COLOR_BLACK + "; -fx-font-weight: bold;");
        }

        row.getChildren().addAll(lbl, field);
        return row;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // PERSISTENCE
    // ══════════════════════════════════════════════════════════════════════════

    public static Settings loadSettings() {
        // Starts from the field defaults and overwrites each field with its stored value or the
        // same default; if the Preferences call throws, the fields not reached keep their
        // defaults, so a partial load is possible. Never returns null.
        Settings s = new Settings();
        try {
            // User-level node named after this class's package; saveSettings writes to the same
            // node.
            Preferences prefs = Preferences.userNodeForPackage(OptionsDialog.class);
            s.keepPersonalSettings = prefs.getBoolean(PREFERENCE_PREFIX + "keepPersonalSettings", true);
            s.enableNews = prefs.getBoolean(PREFERENCE_PREFIX + "enableNews", true);
            s.showTradeLevels = prefs.getBoolean(PREFERENCE_PREFIX + "showTradeLevels", true);
            s.useAltKeyToDragTradeLevels = prefs.getBoolean(PREFERENCE_PREFIX + "useAltKeyToDragTradeLevels", false);
            // The key is "showOHLC" while the field is showOhlc; saveSettings uses the same key,
            // so both must change together.
            s.showOhlc = prefs.getBoolean(PREFERENCE_PREFIX + "showOHLC", true);
            s.showAskLine = prefs.getBoolean(PREFERENCE_PREFIX + "showAskLine", false);
            s.showPeriodSeparators = prefs.getBoolean(PREFERENCE_PREFIX + "showPeriodSeparators", false);
            s.colorPrint = prefs.getBoolean(PREFERENCE_PREFIX + "colorPrint", false);
            s.saveDeletedChartsToReopen = prefs.getBoolean(PREFERENCE_PREFIX + "saveDeletedChartsToReopen", true);
            // getInt returns the default when the stored text is not an int.
            s.maxBarsInHistory = prefs.getInt(PREFERENCE_PREFIX + "maxBarsInHistory", 10000000);
            s.maxBarsInChart = prefs.getInt(PREFERENCE_PREFIX + "maxBarsInChart", 65000);
            s.showPropertiesAfterCreation = prefs.getBoolean(PREFERENCE_PREFIX + "showPropertiesAfterCreation", false);
            s.selectObjectAfterCreation = prefs.getBoolean(PREFERENCE_PREFIX + "selectObjectAfterCreation", false);
            s.selectObjectBySingleClick = prefs.getBoolean(PREFERENCE_PREFIX + "selectObjectBySingleClick", false);
            s.magnetSensitivity = prefs.getInt(PREFERENCE_PREFIX + "magnetSensitivity", 10);
            // Any stored string is accepted here; the Trade tab maps unknown values to Automatic
            // on screen.
            s.symbolDefault = prefs.get(PREFERENCE_PREFIX + "symbolDefault", "Automatic");
            s.symbolDefaultValue = prefs.get(PREFERENCE_PREFIX + "symbolDefaultValue", "");
            s.sizeDefault = prefs.get(PREFERENCE_PREFIX + "sizeDefault", "LastUsed");
            s.sizeDefaultValue = prefs.getDouble(PREFERENCE_PREFIX + "sizeDefaultValue", 1.0);
            s.deviationDefault = prefs.get(PREFERENCE_PREFIX + "deviationDefault", "LastUsed");
            s.deviationDefaultValue = prefs.getInt(PREFERENCE_PREFIX + "deviationDefaultValue", 0);
            s.oneClickTrading = prefs.getBoolean(PREFERENCE_PREFIX + "oneClickTrading", true);
            s.allowAutomatedTrading = prefs.getBoolean(PREFERENCE_PREFIX + "allowAutomatedTrading", false);
            s.disableOnAccountChange = prefs.getBoolean(PREFERENCE_PREFIX + "disableOnAccountChange", true);
            s.disableOnProfileChange = prefs.getBoolean(PREFERENCE_PREFIX + "disableOnProfileChange", true);
            s.disableOnSymbolChange = prefs.getBoolean(PREFERENCE_PREFIX + "disableOnSymbolChange", false);
            s.allowDllImports = prefs.getBoolean(PREFERENCE_PREFIX + "allowDllImports", true);
            s.eventsEnabled = prefs.getBoolean(PREFERENCE_PREFIX + "eventsEnabled", true);
            s.connectSound = prefs.getBoolean(PREFERENCE_PREFIX + "connectSound", true);
            s.disconnectSound = prefs.getBoolean(PREFERENCE_PREFIX + "disconnectSound", true);
            s.emailNotifySound = prefs.getBoolean(PREFERENCE_PREFIX + "emailNotifySound", true);
            s.timeoutSound = prefs.getBoolean(PREFERENCE_PREFIX + "timeoutSound", true);
            s.okSound = prefs.getBoolean(PREFERENCE_PREFIX + "okSound", true);
            s.newsSound = prefs.getBoolean(PREFERENCE_PREFIX + "newsSound", true);
            s.expertSound = prefs.getBoolean(PREFERENCE_PREFIX + "expertSound", true);
            s.alertSound = prefs.getBoolean(PREFERENCE_PREFIX + "alertSound", true);
            s.requoteSound = prefs.getBoolean(PREFERENCE_PREFIX + "requoteSound", true);
        } catch (Exception e) {
            System.err.println("⚠️ Error loading options: " + e.getMessage());
        }
        // Returned even after an error, holding whatever was loaded plus defaults.
        return s;
    }

    public static void saveSettings(Settings s) {
        try {
            // Same node and keys as loadSettings, written one by one in the same order.
            Preferences prefs = Preferences.userNodeForPackage(OptionsDialog.class);
            prefs.putBoolean(PREFERENCE_PREFIX + "keepPersonalSettings", s.keepPersonalSettings);
            prefs.putBoolean(PREFERENCE_PREFIX + "enableNews", s.enableNews);
            prefs.putBoolean(PREFERENCE_PREFIX + "showTradeLevels", s.showTradeLevels);
            prefs.putBoolean(PREFERENCE_PREFIX + "useAltKeyToDragTradeLevels", s.useAltKeyToDragTradeLevels);
            prefs.putBoolean(PREFERENCE_PREFIX + "showOHLC", s.showOhlc);
            prefs.putBoolean(PREFERENCE_PREFIX + "showAskLine", s.showAskLine);
            prefs.putBoolean(PREFERENCE_PREFIX + "showPeriodSeparators", s.showPeriodSeparators);
            prefs.putBoolean(PREFERENCE_PREFIX + "colorPrint", s.colorPrint);
            prefs.putBoolean(PREFERENCE_PREFIX + "saveDeletedChartsToReopen", s.saveDeletedChartsToReopen);
            prefs.putInt(PREFERENCE_PREFIX + "maxBarsInHistory", s.maxBarsInHistory);
            prefs.putInt(PREFERENCE_PREFIX + "maxBarsInChart", s.maxBarsInChart);
            prefs.putBoolean(PREFERENCE_PREFIX + "showPropertiesAfterCreation", s.showPropertiesAfterCreation);
            prefs.putBoolean(PREFERENCE_PREFIX + "selectObjectAfterCreation", s.selectObjectAfterCreation);
            prefs.putBoolean(PREFERENCE_PREFIX + "selectObjectBySingleClick", s.selectObjectBySingleClick);
            prefs.putInt(PREFERENCE_PREFIX + "magnetSensitivity", s.magnetSensitivity);
            // Preferences.put rejects null values with NullPointerException; that is caught below,
            // the keys after it are skipped and flush is not reached.
            prefs.put(PREFERENCE_PREFIX + "symbolDefault", s.symbolDefault);
            prefs.put(PREFERENCE_PREFIX + "symbolDefaultValue", s.symbolDefaultValue);
            prefs.put(PREFERENCE_PREFIX + "sizeDefault", s.sizeDefault);
            prefs.putDouble(PREFERENCE_PREFIX + "sizeDefaultValue", s.sizeDefaultValue);
            prefs.put(PREFERENCE_PREFIX + "deviationDefault", s.deviationDefault);
            prefs.putInt(PREFERENCE_PREFIX + "deviationDefaultValue", s.deviationDefaultValue);
            prefs.putBoolean(PREFERENCE_PREFIX + "oneClickTrading", s.oneClickTrading);
            prefs.putBoolean(PREFERENCE_PREFIX + "allowAutomatedTrading", s.allowAutomatedTrading);
            prefs.putBoolean(PREFERENCE_PREFIX + "disableOnAccountChange", s.disableOnAccountChange);
            prefs.putBoolean(PREFERENCE_PREFIX + "disableOnProfileChange", s.disableOnProfileChange);
            prefs.putBoolean(PREFERENCE_PREFIX + "disableOnSymbolChange", s.disableOnSymbolChange);
            prefs.putBoolean(PREFERENCE_PREFIX + "allowDllImports", s.allowDllImports);
            prefs.putBoolean(PREFERENCE_PREFIX + "eventsEnabled", s.eventsEnabled);
            prefs.putBoolean(PREFERENCE_PREFIX + "connectSound", s.connectSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "disconnectSound", s.disconnectSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "emailNotifySound", s.emailNotifySound);
            prefs.putBoolean(PREFERENCE_PREFIX + "timeoutSound", s.timeoutSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "okSound", s.okSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "newsSound", s.newsSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "expertSound", s.expertSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "alertSound", s.alertSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "requoteSound", s.requoteSound);
            // Forces the writes to the backing store now instead of at some later point chosen by
            // the Preferences implementation.
            prefs.flush();
            System.out.println("✅ Options saved");
        } catch (Exception e) {
            // A failure is only logged; the OK handler goes on to apply the values and close
            // regardless.
            System.err.println("❌ Error saving options: " + e.getMessage());
        }
    }

    /**
     * Apply settings to the sound manager (on OK, and with the saved settings at start).
     */
    public static void applySettings(Settings s) {
        try {
            // If getInstance or any setter throws, the remaining setters are skipped and the
            // message is logged.
            SoundManager sm = SoundManager.getInstance();
            // The master switch is set first, then each per-event flag.
            sm.setEnabled(s.eventsEnabled);
            sm.setSoundEnabled("connect", s.connectSound);
            sm.setSoundEnabled("disconnect", s.disconnectSound);
            // The key here is "email" for emailNotifySound and, below, "robot" for expertSound;
            // these differ from the file-based names the Events tab's play buttons use.
            sm.setSoundEnabled("email", s.emailNotifySound);
            sm.setSoundEnabled("timeout", s.timeoutSound);
            sm.setSoundEnabled("ok", s.okSound);
            sm.setSoundEnabled("news", s.newsSound);
            sm.setSoundEnabled("robot", s.expertSound);
            sm.setSoundEnabled("alert", s.alertSound);
            sm.setSoundEnabled("requote", s.requoteSound);
        } catch (Exception e) {
            System.err.println("⚠️ " + e.getMessage());
        }

        // Printed even when the block above failed.
        System.out.println("✅ Settings applied");
    }

}
