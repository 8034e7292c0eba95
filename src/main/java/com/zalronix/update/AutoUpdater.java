/*
 * Checks a configured update server for a newer platform version and, only when one exists, shows
 * a non-modal JavaFX popup; on Windows it downloads the new JAR, checks its SHA-256 hash, and
 * stages a batch script that swaps the JAR after the app exits, while other platforms get a
 * browser download page. The running version and build are static state, loaded at class
 * initialization from the first version.properties found on disk or on the classpath. A check goes
 * through fetchVersionInfo, which reads a flat JSON document with parseSimpleJson, and then
 * isNewerVersion, which compares dotted version numbers first and build numbers second. A
 * successful check stores the server data in latestVersionInfo, which the Windows download step
 * later reads to record the new version in version.properties and broker_about.properties.
 */
package com.zalronix.update;

import com.zalronix.config.BrokerConfig;
import com.zalronix.platform.PlatformPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Auto-Updater for BS Trader Platform.
 * 
 * Silent when no update is available — only shows a notification
 * popup when a newer version exists on the server.
 * 
 * Version comparison: compares fetched version+build against the version
 * loaded at startup. Only updates FORWARD (never suggests downgrade).
 * 
 * Supports:
 * - Windows: Download JAR → replace → restart
 * - Other platforms: Open download page in browser
 * 
 * Version source:
 * 1. version.properties on disk (updated after each auto-update)
 * 2. version.properties on the classpath
 * 3. Hardcoded fallback
 */
public class AutoUpdater {

    // ==================== VERSION INFO ====================
    
    private static String CURRENT_VERSION = "1.0.0";
    /**
     * Together with CURRENT_VERSION, this is overwritten by loadVersionFromFile. The default
     * survives only when no properties file is found, the key is absent, or the value fails to
     * parse.
     */
    private static int CURRENT_BUILD = 1;
    private static final String VERSION_PROPS_FILE = "version.properties";
    
    /**
     * Load version from version.properties at class initialization.
     */
    static {
        // Runs after the field initializers above it, so CURRENT_VERSION and CURRENT_BUILD already
        // hold their defaults when loadVersionFromFile uses them as fallbacks.
        loadVersionFromFile();
    }
    
    /**
     * Tries the candidate files in priority order and falls back to the classpath resource. The
     * static fields are replaced only when some source loaded.
     */
    private static void loadVersionFromFile() {
        Properties props = new Properties();
        boolean found = false;
        
        // Check multiple probable locations in priority order
        String[] candidates = {
            getJarDirectory() + File.separator + VERSION_PROPS_FILE,  // Next to JAR
            getInstallRoot() + File.separator + VERSION_PROPS_FILE,   // Install root
            System.getProperty("user.dir") + File.separator + VERSION_PROPS_FILE,
            PlatformPaths.getVersionFile().getAbsolutePath()
        };
        
        // An existing file that throws while loading is skipped, and the loop tries the next
        // candidate.
        for (String path : candidates) {
            if (path == null) continue;
            File f = new File(path);
            if (f.exists()) {
                try (FileInputStream in = new FileInputStream(f)) {
                    props.load(in);
                    found = true;
                    System.out.println("📋 Version loaded from: " + f.getAbsolutePath());
                    // The first readable file wins, so lower-priority copies are never merged in.
                    break;
                }
                catch (Exception e) { /* skip */ }
            }
        }
        
        // Fallback to classpath
        if (!found) {
            // The leading slash makes the lookup start at the classpath root instead of this
            // class's package.
            try (InputStream in = AutoUpdater.class.getResourceAsStream("/" + VERSION_PROPS_FILE)) {
                if (in != null) {
                    props.load(in);
                    found = true;
                    System.out.println("📋 Version loaded from classpath");
                }
            } catch (Exception e) { /* skip */ }
        }
        
        if (found) {
            // Passing the current value as the default keeps it when the key is missing from the
            // file.
            CURRENT_VERSION = props.getProperty("platform.version", CURRENT_VERSION);
            try {
                // A non-numeric build string such as "abc" throws here, and CURRENT_BUILD keeps
                // its earlier value.
                CURRENT_BUILD = Integer.parseInt(props.getProperty("platform.build", String.valueOf(CURRENT_BUILD)));
            } catch (NumberFormatException e) { /* keep default */ }
            System.out.println("📋 Current version: " + CURRENT_VERSION + " build " + CURRENT_BUILD);
        } else {
            System.out.println("⚠️ No version.properties found — using default: " + CURRENT_VERSION + " build " + CURRENT_BUILD);
        }
    }
    
    /**
     * Get the directory where the JAR file is located.
     */
    private static String getJarDirectory() {
        try {
            // The code source location is the JAR file when running from a JAR, or a classes
            // directory otherwise. URI.getPath returns the decoded path, so %20 becomes a space.
            String jarPath = AutoUpdater.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI().getPath();
            // Fix Windows path format
            if (PlatformPaths.IS_WINDOWS && jarPath.startsWith("/")) {
                // On Windows the URI path looks like /C:/app/lib/x.jar, and dropping the leading
                // slash gives C:/app/lib/x.jar.
                jarPath = jarPath.substring(1);
            }
            // getParent returns the containing directory, e.g. C:/app/lib for C:/app/lib/x.jar.
            return new File(jarPath).getParent();
        } catch (Exception e) {
            // Any failure here, such as a missing code source, falls back to the working
            // directory.
            return System.getProperty("user.dir");
        }
    }
    
    /**
     * Get the install ROOT directory (parent of lib/ if JAR is in lib/).
     */
    private static String getInstallRoot() {
        String jarDir = getJarDirectory();
        // This is a plain suffix test on the path string, so C:/app/lib yields C:/app, and any
        // other directory is returned unchanged.
        if (jarDir != null && jarDir.endsWith("lib")) {
            return new File(jarDir).getParent();
        }
        return jarDir;
    }
    
    /**
     * Save version to version.properties file after successful update.
     */
    private static void saveVersionToFile(String version, int build) {
        // Next to the JAR first, as loadVersionFromFile reads it before the install root
        String[] candidates = {
            getJarDirectory() + File.separator + VERSION_PROPS_FILE,
            getInstallRoot() + File.separator + VERSION_PROPS_FILE,
            PlatformPaths.getVersionFile().getAbsolutePath()
        };
        // Writes to the first candidate that can be opened for writing and then returns. A failure
        // such as a missing directory or denied access moves on to the next candidate, so only one
        // location is updated per call.
        for (String path : candidates) {
            try {
                // A fresh Properties holding just the two keys is used, and FileOutputStream
                // truncates the file, so any other entries in an existing file are dropped.
                Properties props = new Properties();
                props.setProperty("platform.version", version);
                props.setProperty("platform.build", String.valueOf(build));
                try (FileOutputStream out = new FileOutputStream(path)) {
                    // store writes the comment and a date line as header comments, ahead of the
                    // keys.
                    props.store(out, "BS Trade Platform Version - Auto-updated");
                }
                System.out.println("✅ Version saved to: " + path);
                return;
            } catch (Exception e) { /* try next */ }
        }
        // Reached only when all three writes failed; the caller is not told.
        System.err.println("⚠️ Could not save version.properties");
    }
    
    /**
     * Connect timeout in milliseconds, used by both the version check and the download.
     */
    private static final int CONNECT_TIMEOUT = 5000;  // 5 sec
    /**
     * Per-read timeout for the version check only; the download sets its own longer value inline.
     */
    private static final int READ_TIMEOUT = 10000;     // 10 sec
    /**
     * Chunk size for copying the download stream to disk: 64 KiB per read.
     */
    private static final int BUFFER_SIZE = 65536;
    
    /**
     * Optional owner for the popup; it takes effect only if set before showUpdateNotification
     * builds the stage.
     */
    private Stage ownerWindow;
    /**
     * Preferred by openInBrowser; without it, OS commands are used to open the page.
     */
    private HostServices hostServices;
    private boolean updateAvailable = false;
    /**
     * Set by a successful check and read by downloadAndApplyWindows for the version to record. In
     * the background check it is written from a pool thread.
     */
    private Map<String, Object> latestVersionInfo = null;
    
    // ==================== CONSTRUCTOR ====================
    
    public AutoUpdater() {}
    
    /**
     * Same as the no-argument constructor, but with the popup owner already set.
     */
    public AutoUpdater(Stage ownerWindow) {
        this.ownerWindow = ownerWindow;
    }
    
    /**
     * Set this before a check starts, because the popup reads it when it is created.
     */
    public void setOwnerWindow(Stage ownerWindow) {
        this.ownerWindow = ownerWindow;
    }
    
    /**
     * Without this, openInBrowser skips HostServices and falls back to OS commands.
     */
    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }
    
    /**
     * Reflects the most recent load, including any change made by reloadVersion.
     */
    public static String getCurrentVersion() {
        return CURRENT_VERSION;
    }
    
    public static int getCurrentBuild() {
        return CURRENT_BUILD;
    }
    
    /**
     * Reload version from file (e.g. after update).
     */
    public static void reloadVersion() {
        // Repeats the whole search. saveVersionToFile writes the JAR-directory copy first, which
        // is also the first place read here, so after a successful write there, a reload picks up
        // the new values.
        loadVersionFromFile();
        System.out.println("🔄 Version reloaded: " + CURRENT_VERSION + " build " + CURRENT_BUILD);
    }
    
    /**
     * Load broker_about.properties from the best available location.
     * Priority: user data dir → install root → jar dir → user.dir → classpath
     */
    public static Properties loadBrokerAboutProperties() {
        // Unlike loadVersionFromFile, this search starts with the user data file and checks the
        // install root before the JAR directory.
        Properties props = new Properties();
        String[] candidates = {
            PlatformPaths.getBrokerAboutFile().getAbsolutePath(),
            getInstallRoot() + File.separator + "broker_about.properties",
            getJarDirectory() + File.separator + "broker_about.properties",
            System.getProperty("user.dir") + File.separator + "broker_about.properties"
        };
        for (String path : candidates) {
            if (path == null) continue;
            File f = new File(path);
            // The first existing file that loads is returned; a file that throws while loading
            // falls through to the next candidate.
            if (f.exists()) {
                try (FileInputStream in = new FileInputStream(f)) {
                    props.load(in);
                    System.out.println("📋 broker_about.properties loaded from: " + path);
                    return props;
                }
                catch (Exception e) { /* skip */ }
            }
        }
        // Fallback to classpath
        try (InputStream in = AutoUpdater.class.getResourceAsStream("/broker_about.properties")) {
            // The classpath copy is used only when no candidate file was returned; if it is absent
            // too, an empty Properties is returned rather than null.
            if (in != null) { 
                props.load(in); 
                System.out.println("📋 broker_about.properties loaded from classpath");
            }
        }
        catch (Exception e) { /* skip */ }
        return props;
    }
    
    // ==================== PUBLIC API ====================
    
    /**
     * Background update check — silently checks server for newer version.
     * Only shows notification popup if a newer version is available.
     */
    public void checkForUpdateInBackground() {
        // The URL is checked on the caller's thread, so a disabled updater returns without
        // starting a task; fetchVersionInfo reads it again inside.
        String checkUrl = getVersionCheckUrl();
        if (checkUrl == null) {
            System.out.println("ℹ️ Auto-update disabled (broker.update.url not set)");
            return;
        }
        
        // runAsync uses the common pool, so the network call stays off the JavaFX thread.
        // Exceptions are caught inside the task, and the returned future is not kept.
        CompletableFuture.runAsync(() -> {
            try {
                System.out.println("🔄 Checking for updates...");
                Map<String, Object> versionInfo = fetchVersionInfo();
                
                if (versionInfo == null) {
                    // Server unreachable — stay silent (don't bother user)
                    System.out.println("⚠️ Could not reach update server");
                    return;
                }
                
                // A version sent as a JSON number parses to a Long, so this cast throws and the
                // outer catch logs the failure.
                String serverVersion = (String) versionInfo.get("version");
                // parseSimpleJson returns whole numbers as Long, and casting to Number also
                // accepts a Double, which intValue truncates. A missing buildNumber counts as
                // build 0.
                int serverBuild = versionInfo.containsKey("buildNumber") ? 
                        ((Number) versionInfo.get("buildNumber")).intValue() : 0;
                
                System.out.println("   Current: " + CURRENT_VERSION + " (build " + CURRENT_BUILD + ")");
                System.out.println("   Latest:  " + serverVersion + " (build " + serverBuild + ")");
                
                // A newer version records the result and then hands popup creation to the FX
                // application thread through runLater, because stages must be built on that
                // thread.
                if (isNewerVersion(serverVersion, serverBuild)) {
                    updateAvailable = true;
                    latestVersionInfo = versionInfo;
                    // True only when the key holds a Boolean true. A quoted "true" parses as a
                    // String, so the cast throws and the catch below handles it.
                    boolean mandatory = versionInfo.containsKey("mandatory") && 
                            (Boolean) versionInfo.get("mandatory");
                    
                    System.out.println("✅ Update available: " + serverVersion);
                    
                    // Show notification popup on JavaFX thread
                    Platform.runLater(() -> showUpdateNotification(versionInfo, mandatory));
                } else {
                    System.out.println("✅ Platform is up to date");
                }
            } catch (Exception e) {
                // Check failed — stay silent, don't interrupt the user
                System.err.println("⚠️ Update check failed: " + e.getMessage());
            }
        });
    }
    
    /**
     * Synchronous version check.
     * Returns true if a NEWER version is available.
     */
    public boolean checkForUpdateSilent() {
        // Blocks the calling thread while the request runs; each step is bounded by the connect
        // and read timeouts, so call this off the JavaFX thread.
        String checkUrl = getVersionCheckUrl();
        if (checkUrl == null) return false;
        
        try {
            Map<String, Object> info = fetchVersionInfo();
            if (info == null) return false;
            
            String serverVersion = (String) info.get("version");
            int serverBuild = info.containsKey("buildNumber") ? 
                    ((Number) info.get("buildNumber")).intValue() : 0;
            
            // Records the result as the background check does but shows no popup. The
            // latestVersionInfo set here is what a later Windows download reads.
            if (isNewerVersion(serverVersion, serverBuild)) {
                updateAvailable = true;
                latestVersionInfo = info;
                return true;
            }
            return false;
        } catch (Exception e) {
            System.err.println("⚠️ Silent update check failed: " + e.getMessage());
            return false;
        }
    }
    
    // ==================== VERSION COMPARISON ====================
    
    /**
     * Compare server version against the CURRENT running version.
     * Only returns true if server is genuinely NEWER.
     * 
     * Uses semantic version comparison (major.minor.patch) then build number.
     */
    private boolean isNewerVersion(String serverVersion, int serverBuild) {
        // A null version, e.g. when the server omits the key, never counts as newer.
        if (serverVersion == null) return false;
        
        // Positive means the server is ahead. For example, "3.0.0" against "2.6.0" gives 1.
        int versionCmp = compareVersionStrings(serverVersion, CURRENT_VERSION);
        
        if (versionCmp > 0) {
            // Server has higher semantic version (e.g. 3.0.0 > 2.6.0)
            return true;
        }
        
        // The build is compared only when versions are equal. Server 2.6.0 build 5 against current
        // 2.6.0 build 3 is newer; server 2.5.9 build 99 is not, since its version is lower.
        if (versionCmp == 0 && serverBuild > CURRENT_BUILD) {
            // Same version but higher build number
            return true;
        }
        
        // Server version is older, equal, or has lower build — NO update
        return false;
    }
    
    /**
     * Compare two semantic version strings numerically.
     * Returns: negative if a < b, 0 if equal, positive if a > b
     * 
     * Examples: compareVersionStrings("3.0.0", "2.6.0") → positive
     *           compareVersionStrings("2.5.0", "2.6.0") → negative
     *           compareVersionStrings("2.6.0", "2.6.0") → 0
     */
    private static int compareVersionStrings(String a, String b) {
        // split takes a regex, so the dot is escaped to split on a literal period.
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        // The shorter list is padded with zeros, so "2.6" equals "2.6.0".
        int len = Math.max(partsA.length, partsB.length);
        
        for (int i = 0; i < len; i++) {
            int numA = i < partsA.length ? parseIntSafe(partsA[i]) : 0;
            int numB = i < partsB.length ? parseIntSafe(partsB[i]) : 0;
            // Returns the difference of the first unequal part, compared as numbers rather than
            // text. For example, "2.5.0" against "2.10.0" gives 5 - 10 = -5.
            if (numA != numB) return numA - numB;
        }
        return 0;
    }
    
    private static int parseIntSafe(String s) {
        try { 
            // A non-numeric part counts as 0, so "1.0-beta" splits into 1 and "0-beta" and
            // compares equal to "1.0.0".
            return Integer.parseInt(s.trim()); 
        } catch (Exception e) { 
            return 0; 
        }
    }
    
    // ==================== FETCH VERSION INFO ====================
    
    /**
     * Read the update server base URL.
     * Returns null (auto-update disabled) when no URL is configured.
     */
    private static String getUpdateServerUrl() {
        try {
            // Any exception from the config is treated like a blank URL: auto-update is disabled.
            String url = BrokerConfig.getInstance().getUpdateServerUrl();
            if (url == null || url.trim().isEmpty()) return null;
            // One trailing slash is removed, so appending "/update/version.json" does not produce
            // a double slash.
            if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            return url;
        } catch (Exception e) {
            return null;
        }
    }
    
    /** Build the version check URL from server URL. */
    private static String getVersionCheckUrl() {
        String serverUrl = getUpdateServerUrl();
        if (serverUrl == null) return null;
        return serverUrl + "/update/version.json";
    }
    
    private Map<String, Object> fetchVersionInfo() {
        String baseUrl = getVersionCheckUrl();
        if (baseUrl == null) return null;
        
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("User-Agent", "BSTrader/" + CURRENT_VERSION);
            
            // getResponseCode sends the request. Any status other than 200 returns null, which
            // callers treat like an unreachable server.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                return null; // Server error — stay silent
            }
            
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            
            // A malformed body that makes the parser throw is caught below and also yields null.
            return parseSimpleJson(response.toString());
            
        } catch (Exception e) {
            return null; // Network error — stay silent
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (conn != null) conn.disconnect();
        }
    }
    
    // ==================== NOTIFICATION POPUP ====================
    
    /**
     * Show a small, non-intrusive notification popup.
     * User can "Update Now" or "Later" (for non-mandatory updates).
     */
    private void showUpdateNotification(Map<String, Object> info, boolean mandatory) {
        Stage popup = new Stage();
        popup.initStyle(StageStyle.DECORATED);
        // When an owner is known, the popup stays above it and is closed with it.
        popup.initModality(Modality.NONE); // NON-MODAL — doesn't block the trading screen
        if (ownerWindow != null) {
            popup.initOwner(ownerWindow);
        }
        popup.setTitle("Update Available");
        popup.setResizable(false);
        
        VBox root = new VBox(8);
        root.setPadding(new Insets(15));
        root.setStyle("-fx-background-color: #f5f5f5;");
        
        // Header
        Label headerLabel = new Label("🔄 New Update Available!");
        headerLabel.setFont(Font.font("System", FontWeight.BOLD, 16));
        headerLabel.setTextFill(Color.web("#1a5fb4"));
        
        // Version info
        String newVersion = (String) info.get("version");
        // getOrDefault keeps versionDate non-null, so the date suffix is simply left out when the
        // key is absent.
        String versionDate = (String) info.getOrDefault("releaseDate", "");
        String versionText = "Version " + newVersion + 
                (versionDate.isEmpty() ? "" : "  (" + versionDate + ")");
        Label versionLabel = new Label(versionText);
        versionLabel.setFont(Font.font("System", 13));
        versionLabel.setTextFill(Color.web("#333"));
        
        // Current version
        Label currentLabel = new Label("Current version: " + CURRENT_VERSION);
        currentLabel.setFont(Font.font("System", 12));
        currentLabel.setTextFill(Color.web("#888"));
        
        // Release notes
        VBox notesBox = new VBox(3);
        
        // instanceof is false for a missing key, so the heading appears only when a changelog
        // array was sent; an empty array still adds the heading.
        if (info.get("changelog") instanceof List) {
            @SuppressWarnings("unchecked")
            List<String> changelog = (List<String>) info.get("changelog");
            Label whatsNew = new Label("What's new:");
            whatsNew.setFont(Font.font("System", FontWeight.BOLD, 12));
            whatsNew.setTextFill(Color.web("#333"));
            notesBox.getChildren().add(whatsNew);
            for (String note : changelog) {
                Label bullet = new Label("  • " + note);
                bullet.setFont(Font.font("System", 12));
                bullet.setTextFill(Color.web("#555"));
                bullet.setWrapText(true);
                // 370 is the 400-pixel scene width minus 15 pixels of padding on each side.
                bullet.setMaxWidth(370);
                notesBox.getChildren().add(bullet);
            }
        }
        
        ScrollPane scrollPane = new ScrollPane(notesBox);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // With both scroll bars hidden, the pane acts as a borderless holder for the notes.
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent; " +
                "-fx-border-color: transparent; -fx-padding: 0;");
        
        // File size
        long fileSize = info.containsKey("fileSize") ?
                ((Number) info.get("fileSize")).longValue() : 0;
        // The size label is shown only for a positive fileSize, and the same value is passed to
        // the download as totalSize.
        String sizeStr = fileSize > 0 ? formatFileSize(fileSize) : "";
        
        // Progress bar (hidden until download starts)
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(350);
        progressBar.setVisible(false);
        // An unmanaged node takes no space in the VBox; both flags are switched on together when a
        // download starts.
        progressBar.setManaged(false);
        
        // Status label (for download progress text)
        Label statusLabel = new Label();
        statusLabel.setFont(Font.font("System", 11));
        statusLabel.setTextFill(Color.web("#666"));
        statusLabel.setVisible(false);
        // Hidden the same way as the progress bar until a download begins.
        statusLabel.setManaged(false);
        
        // Buttons
        Button updateBtn = new Button(PlatformPaths.IS_WINDOWS ? "Update Now" : "Open Download Page");
        updateBtn.setStyle("-fx-background-color: #1a5fb4; -fx-text-fill: white; " +
                "-fx-font-size: 13px; -fx-padding: 8 20; -fx-cursor: hand;");
        
        Button laterBtn = new Button(mandatory ? "Exit" : "Later");
        laterBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #555; " +
                "-fx-font-size: 12px; -fx-padding: 8 15; -fx-cursor: hand;");
        
        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        // For a mandatory update laterBtn is left out of the row, so only the update button is
        // shown.
        if (!mandatory) {
            buttons.getChildren().add(laterBtn);
        }
        buttons.getChildren().add(updateBtn);
        
        // Download URL and SHA256 from server
        String downloadUrl = (String) info.get("downloadUrl");
        // Either value is null when the server omits it. A null hash makes the Windows path stop
        // at verification.
        String sha256 = (String) info.get("sha256");
        
        // Button actions
        laterBtn.setOnAction(e -> {
            if (mandatory) {
                Platform.exit();
                System.exit(0);
            } else {
                popup.close();
            }
        });
        
        updateBtn.setOnAction(e -> {
            if (PlatformPaths.IS_WINDOWS) {
                // Windows: download and apply automatically
                updateBtn.setDisable(true);
                laterBtn.setDisable(true);
                progressBar.setVisible(true);
                progressBar.setManaged(true);
                statusLabel.setVisible(true);
                statusLabel.setManaged(true);
                
                downloadAndApplyWindows(downloadUrl, sha256, fileSize, 
                        progressBar, statusLabel, updateBtn, laterBtn, popup);
            } else {
                // Other platforms: open download page in browser
                String url = downloadUrl;
                // With no download URL, the broker website from the config is used; a config
                // failure leaves url empty.
                if (url == null || url.isEmpty()) {
                    // Fallback: use the broker website as download page
                    try {
                        url = BrokerConfig.getInstance().getBrokerWebsite();
                    } catch (Exception ignored) { /* no fallback */ }
                }
                // If no URL could be found, no browser opens, but the instructions below are still
                // shown.
                if (url != null && !url.isEmpty()) {
                    openInBrowser(url);
                }
                
                Alert instructions = new Alert(Alert.AlertType.INFORMATION);
                instructions.setTitle("Download Update");
                instructions.setHeaderText("Update Download");
                if (PlatformPaths.IS_MAC) {
                    instructions.setContentText(
                        "The new version download page has opened in your browser.\n\n" +
                        "1. Download the new .dmg installer\n" +
                        "2. Open the .dmg file\n" +
                        "3. Drag BS Trader to your Applications folder, replacing the old version\n" +
                        "4. Re-launch BS Trader");
                } else {
                    instructions.setContentText(
                        "The new version download page has opened in your browser.\n\n" +
                        "Download and install the new package, then re-launch BS Trader.");
                }
                // showAndWait blocks this handler until the alert is dismissed, and only then is
                // the popup closed.
                instructions.showAndWait();
                
                popup.close();
            }
        });
        
        // Assemble
        root.getChildren().addAll(headerLabel, versionLabel, currentLabel);
        if (!sizeStr.isEmpty()) {
            Label sizeLabel = new Label("Size: " + sizeStr);
            sizeLabel.setFont(Font.font("System", 11));
            sizeLabel.setTextFill(Color.web("#888"));
            root.getChildren().add(sizeLabel);
        }
        // The notes pane is added only when a changelog heading was created.
        if (!notesBox.getChildren().isEmpty()) {
            root.getChildren().add(scrollPane);
        }
        // The progress bar and status label are always added, but take no space until made
        // managed.
        root.getChildren().addAll(progressBar, statusLabel, buttons);
        
        // Fixed size of 400 by 320; the popup is not resizable.
        Scene scene = new Scene(root, 400, 320);
        popup.setScene(scene);
        popup.show();
    }
    
    // ==================== WINDOWS AUTO-DOWNLOAD & APPLY ====================
    
    /**
     * Download the update JAR and prepare a replacement script.
     * After download, shows "Restart & Apply" button.
     */
    private void downloadAndApplyWindows(String downloadUrl, String expectedSha256,
                                          long totalSize, ProgressBar progressBar,
                                          Label statusLabel, Button updateBtn,
                                          Button laterBtn, Stage popup) {
        // Runs on the common pool. Every UI change inside goes through Platform.runLater, because
        // these controls belong to the FX thread.
        CompletableFuture.runAsync(() -> {
            HttpURLConnection conn = null;
            try {
                // Determine where to save the update
                Path appDir = getAppDirectory();
                // Default JAR name; replaced below if lib/ holds a differently named JAR
                String downloadedJarName = "bs-trade-1.0-SNAPSHOT.jar";
                // Check if we're in lib/ structure (install) or flat (dev/zip)
                Path libDir = appDir.resolve("lib");
                Path targetJarPath;
                // A lib directory under the app directory marks an installed layout; otherwise the
                // JAR is expected directly in the app directory.
                if (Files.exists(libDir) && Files.isDirectory(libDir)) {
                    // Install mode: replace JAR in lib/
                    targetJarPath = libDir.resolve(downloadedJarName);
                    // Find the actual JAR in lib/ (might have different name)
                    if (!Files.exists(targetJarPath)) {
                        // When the default name is missing from lib, the first JAR matching the
                        // prefix is used. listFiles gives no guaranteed order, so with several
                        // matches the choice depends on the file system.
                        File[] jars = libDir.toFile().listFiles((d, n) -> n.startsWith("bs-trade") && n.endsWith(".jar"));
                        if (jars != null && jars.length > 0) {
                            targetJarPath = jars[0].toPath();
                            // The name is updated so the temporary file is named after the JAR
                            // that will actually be replaced.
                            downloadedJarName = targetJarPath.getFileName().toString();
                        }
                    }
                    System.out.println("📂 Install mode: replacing JAR in lib/ folder");
                } else {
                    // Dev/portable mode: JAR is in app root
                    targetJarPath = appDir.resolve(downloadedJarName);
                    System.out.println("📂 Dev/portable mode: replacing JAR in app directory");
                }
                
                // The download lands beside its target, e.g. lib/x.jar becomes lib/x.jar.update,
                // so the batch copy stays within one directory.
                Path tempJar = targetJarPath.getParent().resolve(downloadedJarName + ".update");
                
                System.out.println("📥 Downloading update from: " + downloadUrl);
                System.out.println("   Target JAR: " + targetJarPath);
                
                // Download with progress
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                // A 30-second per-read timeout for the larger transfer, instead of READ_TIMEOUT.
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "BSTrader/" + CURRENT_VERSION);
                
                int responseCode = conn.getResponseCode();
                if (responseCode != 200) {
                    // Thrown into the catch below, which shows the status code and offers Retry.
                    throw new IOException("Server returned HTTP " + responseCode);
                }
                
                // This is -1 when the server sends no length.
                long contentLength = conn.getContentLengthLong();
                long downloaded = 0;
                
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(tempJar.toFile())) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    long lastProgressUpdate = 0;
                    
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        downloaded += read;
                        
                        // Update progress every 100ms
                        long now = System.currentTimeMillis();
                        // Throttles UI posts to about one per 100 ms. The first chunk always
                        // posts, because lastProgressUpdate starts at 0.
                        if (now - lastProgressUpdate > 100) {
                            lastProgressUpdate = now;
                            // Example: 5 MB of 20 MB gives 0.25. Without a length the value is -1,
                            // which a ProgressBar shows as indeterminate.
                            double progress = contentLength > 0 ? 
                                    (double) downloaded / contentLength : -1;
                            // progress and progressText are fresh locals on each pass, so the
                            // lambda can capture them, whereas the changing downloaded counter
                            // could not be captured.
                            String progressText = formatFileSize(downloaded) + 
                                    (contentLength > 0 ? " / " + formatFileSize(contentLength) : "");
                            
                            Platform.runLater(() -> {
                                progressBar.setProgress(progress);
                                statusLabel.setText("Downloading... " + progressText);
                            });
                        }
                    }
                }
                
                System.out.println("✅ Download complete: " + formatFileSize(downloaded));
                
                // Verify SHA256; a download the server gives no hash for is refused
                Platform.runLater(() -> statusLabel.setText("Verifying integrity..."));
                // computeSHA256 produces lowercase hex; equalsIgnoreCase also accepts an uppercase
                // hash from the server.
                String actualHash = computeSHA256(tempJar.toFile());
                if (expectedSha256 == null || !expectedSha256.equalsIgnoreCase(actualHash)) {
                    // On a mismatch the temporary file is deleted before failing, so an unverified
                    // JAR is not left behind for the script.
                    Files.deleteIfExists(tempJar);
                    throw new IOException("Hash mismatch! Expected: " + expectedSha256 + 
                            " Got: " + actualHash);
                }
                System.out.println("✅ Hash verified");
                
                // Create replacement batch script
                Path targetJarFinal = targetJarPath;
                Platform.runLater(() -> statusLabel.setText("Preparing update..."));
                
                // The script sits next to the target JAR; the restart launcher is looked for in
                // the app directory.
                Path batchScript = targetJarFinal.getParent().resolve("_apply_update.bat");
                Path vbsFile = getAppDirectory().resolve("BSTrader.vbs");
                
                StringBuilder batch = new StringBuilder();
                batch.append("@echo off\r\n");
                batch.append("echo Applying BS Trade Platform update...\r\n");
                batch.append("echo Waiting for platform to close...\r\n");
                // Gives the JVM a few seconds to exit after Platform.exit before the first copy
                // attempt.
                batch.append("timeout /t 3 /nobreak > nul\r\n");
                batch.append("echo Replacing files...\r\n");
                // The copy fails while the old JAR is still locked by the exiting process. The
                // loop retries every 2 seconds with no attempt limit.
                batch.append(":retry\r\n");
                batch.append("copy /Y \"").append(tempJar.toAbsolutePath()).append("\" \"")
                     .append(targetJarFinal.toAbsolutePath()).append("\" > nul 2>&1\r\n");
                batch.append("if errorlevel 1 (\r\n");
                batch.append("  echo File still locked, waiting...\r\n");
                batch.append("  timeout /t 2 /nobreak > nul\r\n");
                batch.append("  goto retry\r\n");
                batch.append(")\r\n");
                batch.append("del \"").append(tempJar.toAbsolutePath()).append("\" > nul 2>&1\r\n");
                batch.append("echo Update applied successfully!\r\n");
                
                // A restart is added only when the launcher file exists; otherwise the user starts
                // the app again by hand.
                if (Files.exists(vbsFile)) {
                    batch.append("echo Restarting platform...\r\n");
                    batch.append("start \"\" wscript.exe \"").append(vbsFile.toAbsolutePath()).append("\"\r\n");
                }
                
                // %~f0 expands to the script's own full path, so the batch file deletes itself as
                // its last step.
                batch.append("del \"%~f0\" > nul 2>&1\r\n");
                
                Files.writeString(batchScript, batch.toString());
                
                // The NEW version, saved to version.properties once the script that replaces the JAR runs
                String newVer = (String) latestVersionInfo.get("version");
                int newBuild = latestVersionInfo.containsKey("buildNumber") ?
                        ((Number) latestVersionInfo.get("buildNumber")).intValue() : 0;
                
                // One UI batch turns the popup into its ready-to-restart state.
                Platform.runLater(() -> {
                    progressBar.setProgress(1.0);
                    statusLabel.setText("✅ Download complete! Click Restart to apply.");
                    updateBtn.setText("Restart & Apply");
                    updateBtn.setDisable(false);
                    updateBtn.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; " +
                            "-fx-font-size: 13px; -fx-padding: 8 20; -fx-cursor: hand;");
                    // This replaces the download handler, so the next click launches the script
                    // and exits instead of downloading again.
                    updateBtn.setOnAction(ev -> {
                        try {
                            // Use WSH to launch batch script hidden (no console window)
                            Path wsPath = batchScript.getParent().resolve("_run_hidden.vbs");
                            // WshShell.Run with window style 0 and False runs the batch hidden and
                            // without waiting; chr(34) wraps the path in quotes so spaces survive.
                            String wsScript = "Set WshShell = CreateObject(\"WScript.Shell\")\r\n" +
                                    "WshShell.Run chr(34) & \"" + batchScript.toAbsolutePath().toString()
                                        .replace("\\", "\\") + "\" & chr(34), 0, False\r\n";
                            Files.writeString(wsPath, wsScript);
                            
                            ProcessBuilder pb = new ProcessBuilder(
                                    "wscript.exe", wsPath.toAbsolutePath().toString());
                            // The process starts in the script's own directory.
                            pb.directory(batchScript.getParent().toFile());
                            pb.start();
                            System.out.println("✅ Update script launched");
                            // The version files are rewritten before exit, so the next start reads
                            // the new version; a missing version key skips both writes.
                            if (newVer != null) {
                                saveVersionToFile(newVer, newBuild);
                                updateBrokerAboutVersion(newVer, newBuild);
                            }
                        } catch (Exception ex) {
                            System.err.println("❌ Could not launch update script: " + ex.getMessage());
                        }
                        // Exit the platform
                        Platform.exit();
                        System.exit(0);
                    });
                    laterBtn.setText("Later");
                    laterBtn.setDisable(false);
                    // After a completed download, Later just closes the popup.
                    laterBtn.setOnAction(ev -> popup.close());
                });
                
            } catch (Exception e) {
                System.err.println("❌ Update failed: " + e.getMessage());
                e.printStackTrace();
                // The update button keeps its original handler, so Retry starts a fresh download
                // from the beginning.
                Platform.runLater(() -> {
                    progressBar.setProgress(0);
                    statusLabel.setText("❌ Update failed: " + e.getMessage());
                    statusLabel.setTextFill(Color.RED);
                    updateBtn.setText("Retry");
                    updateBtn.setDisable(false);
                    laterBtn.setDisable(false);
                });
            } finally {
                // Also releases the connection after a failure.
                if (conn != null) conn.disconnect();
            }
        });
    }
    
    // ==================== BROWSER FALLBACK ====================
    
    private void openInBrowser(String url) {
        // HostServices is tried first; if it throws, the OS command below is used instead.
        if (hostServices != null) {
            try {
                hostServices.showDocument(url);
                return;
            } catch (Exception e) { /* fall through */ }
        }
        try {
            if (PlatformPaths.IS_MAC) {
                // Passing an array hands the URL to the command as one argument, with no shell
                // parsing. exec does not wait for the browser.
                Runtime.getRuntime().exec(new String[]{"open", url});
            } else if (PlatformPaths.IS_WINDOWS) {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
            } else {
                Runtime.getRuntime().exec(new String[]{"xdg-open", url});
            }
        } catch (Exception e) {
            System.err.println("❌ Could not open browser: " + e.getMessage());
        }
    }
    
    // ==================== BROKER_ABOUT UPDATE ====================
    
    /**
     * Update the version in every existing broker_about.properties after successful update.
     * Searches: user data dir → install root → jar dir → user.dir, then falls back to creation.
     */
    private static void updateBrokerAboutVersion(String version, int build) {
        // Uses the same candidate order as loadBrokerAboutProperties.
        String[] candidates = {
            PlatformPaths.getBrokerAboutFile().getAbsolutePath(),
            getInstallRoot() + File.separator + "broker_about.properties",
            getJarDirectory() + File.separator + "broker_about.properties",
            System.getProperty("user.dir") + File.separator + "broker_about.properties"
        };
        
        boolean saved = false;
        // Unlike the readers, this updates every existing candidate, not just the first one.
        for (String path : candidates) {
            if (path == null) continue;
            File f = new File(path);
            if (f.exists()) {
                try {
                    // The existing file is loaded first, so all its other keys are kept. store
                    // rewrites the file, dropping its original comments and key order.
                    Properties props = new Properties();
                    try (FileInputStream in = new FileInputStream(f)) {
                        props.load(in);
                    }
                    props.setProperty("platform.version", version);
                    props.setProperty("platform.build", String.valueOf(build));
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        props.store(out, "Updated by AutoUpdater");
                    }
                    System.out.println("✅ broker_about.properties updated at: " + path);
                    saved = true;
                } catch (Exception e) {
                    System.err.println("⚠️ Could not update " + path + ": " + e.getMessage());
                }
            }
        }
        
        // If no existing file was updated, create one at the first writable location
        if (!saved) {
            Properties props = new Properties();
            // Try to load from classpath first for defaults
            try (InputStream in = AutoUpdater.class.getResourceAsStream("/broker_about.properties")) {
                // Defaults come from the bundled classpath copy when there is one, so a newly
                // created file carries the same entries.
                if (in != null) props.load(in);
            } catch (Exception e) { /* skip */ }
            props.setProperty("platform.version", version);
            props.setProperty("platform.build", String.valueOf(build));
            
            // The working directory is left out of the places where a new file may be created.
            String[] fallbackPaths = {
                PlatformPaths.getBrokerAboutFile().getAbsolutePath(),
                getInstallRoot() + File.separator + "broker_about.properties",
                getJarDirectory() + File.separator + "broker_about.properties"
            };
            // The first location that can be written wins, and the loop stops there.
            for (String path : fallbackPaths) {
                try {
                    try (FileOutputStream out = new FileOutputStream(path)) {
                        props.store(out, "Created by AutoUpdater");
                    }
                    System.out.println("✅ broker_about.properties CREATED at: " + path);
                    saved = true;
                    break;
                } catch (Exception e) { /* try next */ }
            }
            if (!saved) {
                System.err.println("⚠️ Could not create broker_about.properties anywhere");
            }
        }
    }
    
    // ==================== HELPERS ====================
    
    private Path getAppDirectory() {
        // Falls back to the working directory when not running from a JAR or when path handling
        // throws.
        try {
            String jarPath = getRunningJarPath();
            if (jarPath != null) {
                Path jarParent = Paths.get(jarPath).getParent();
                // If we're in lib/, go up one level to app root
                if (jarParent.getFileName().toString().equalsIgnoreCase("lib")) {
                    return jarParent.getParent();
                }
                return jarParent;
            }
        } catch (Exception e) { /* ignore */ }
        return Paths.get(System.getProperty("user.dir"));
    }
    
    private String getRunningJarPath() {
        try {
            String jarPath = AutoUpdater.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI().getPath();
            if (PlatformPaths.IS_WINDOWS && jarPath.startsWith("/")) {
                jarPath = jarPath.substring(1);
            }
            // Null when running from a classes directory, which sends getAppDirectory to its
            // fallback.
            if (!jarPath.endsWith(".jar")) return null;
            return jarPath;
        } catch (Exception e) {
            return null;
        }
    }
    
    private static String computeSHA256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            // Hashes the file in 8 KB chunks, so the whole JAR is never held in memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02x gives two lowercase hex digits per byte, so a 32-byte digest becomes 64
            // characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    
    /**
     * Example: 1536 gives "1.5 KB", and 5242880 gives "5.0 MB".
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // 1024 * 1024 * 1024 = 1073741824 still fits in an int, so this int product does not
        // overflow.
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
    
    /**
     * SIMPLE JSON PARSER — no external library needed.
     * Handles the flat version.json format from the update server.
     */
    private static Map<String, Object> parseSimpleJson(String json) {
        // LinkedHashMap keeps keys in the order the server sent them.
        Map<String, Object> result = new LinkedHashMap<>();
        json = json.trim();
        // One outer brace is stripped from each end, leaving the comma-separated pairs.
        if (json.startsWith("{")) json = json.substring(1);
        if (json.endsWith("}")) json = json.substring(0, json.length() - 1);
        
        int pos = 0;
        while (pos < json.length()) {
            // Find key
            int keyStart = json.indexOf('"', pos);
            if (keyStart < 0) break;
            int keyEnd = json.indexOf('"', keyStart + 1);
            if (keyEnd < 0) break;
            // The key is whatever lies between the next pair of quote characters after pos.
            String key = json.substring(keyStart + 1, keyEnd);
            
            // Find colon
            int colonPos = json.indexOf(':', keyEnd + 1);
            if (colonPos < 0) break;
            
            // Skip whitespace
            pos = colonPos + 1;
            while (pos < json.length() && json.charAt(pos) == ' ') pos++;
            if (pos >= json.length()) break;
            
            char c = json.charAt(pos);
            if (c == '"') {
                // String value
                int valEnd = json.indexOf('"', pos + 1);
                // A string value runs to the next quote character.
                result.put(key, json.substring(pos + 1, valEnd));
                pos = valEnd + 1;
            } else if (c == '[') {
                // Array value
                int arrEnd = json.indexOf(']', pos);
                String arrContent = json.substring(pos + 1, arrEnd).trim();
                List<String> items = new ArrayList<>();
                if (!arrContent.isEmpty()) {
                    int ip = 0;
                    while (ip < arrContent.length()) {
                        int is = arrContent.indexOf('"', ip);
                        if (is < 0) break;
                        int ie = arrContent.indexOf('"', is + 1);
                        if (ie < 0) break;
                        items.add(arrContent.substring(is + 1, ie));
                        ip = ie + 1;
                    }
                }
                result.put(key, items);
                pos = arrEnd + 1;
            } else if (c == 't' || c == 'f') {
                // Boolean
                if (json.startsWith("true", pos)) {
                    // Advances by 4 or 5, the lengths of true and false.
                    result.put(key, true);
                    pos += 4;
                } else {
                    result.put(key, false);
                    pos += 5;
                }
            } else if (c == '-' || Character.isDigit(c)) {
                // Number
                int numEnd = pos + 1;
                boolean isDecimal = false;
                // Scans digits, dots and minus signs, so 12345 becomes a Long and 1.5 becomes a
                // Double.
                while (numEnd < json.length() && 
                       (Character.isDigit(json.charAt(numEnd)) || 
                        json.charAt(numEnd) == '.' || 
                        json.charAt(numEnd) == '-')) {
                    if (json.charAt(numEnd) == '.') isDecimal = true;
                    numEnd++;
                }
                String numStr = json.substring(pos, numEnd).trim();
                if (isDecimal) {
                    result.put(key, Double.parseDouble(numStr));
                } else {
                    result.put(key, Long.parseLong(numStr));
                }
                pos = numEnd;
            } else {
                // Any other first character, such as the n of null, advances one position, and
                // that key gets no entry.
                pos++;
            }
            
            // Skip comma and whitespace
            while (pos < json.length() && (json.charAt(pos) == ',' || 
                    json.charAt(pos) == ' ' || json.charAt(pos) == '\n' || json.charAt(pos) == '\r')) {
                pos++;
            }
        }
        
        return result;
    }
}
