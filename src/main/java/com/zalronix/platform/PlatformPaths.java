package com.zalronix.platform;

import java.io.File;

/**
 * Cross-platform application paths following OS conventions:
 *
 * Windows: %APPDATA%\BSTrader\                        (usually C:\Users\<user>\AppData\Roaming\BSTrader\)
 * macOS:   ~/Library/Application Support/BSTrader/
 * Linux:   $XDG_CONFIG_HOME/BSTrader/  (fallback: ~/.config/BSTrader/)
 *
 * Directory structure:
 * <APP_DATA>/
 * ├── Profiles/<profileName>/
 * │   └── chart_states/
 * ├── templates/
 * ├── HistoryCache/
 * ├── Trading/
 * │   ├── Indicators/
 * │   └── Robots/
 * ├── updates/
 * ├── version.properties
 * ├── broker_about.properties
 * └── logs/
 */
public final class PlatformPaths {

    public static final String APP_NAME = "BSTrader";

    private PlatformPaths() {}

    // ── Operating System Detection ────────────────────────────────────
    private static final String OS = System.getProperty("os.name", "").toLowerCase();
    /**
     * Matching is done on the lowercased os.name. getAppDataDir checks Windows first, and anything
     * that is neither Windows nor macOS takes the XDG branch whether or not IS_LINUX is set.
     */
    public static final boolean IS_WINDOWS = OS.contains("win");
    public static final boolean IS_MAC     = OS.contains("mac") || OS.contains("darwin");
    public static final boolean IS_LINUX   = OS.contains("linux") || OS.contains("nix") || OS.contains("nux");

    // ── Core Application Directories ──────────────────────────────────

    /**
     * Ensures the main application data directory exists and returns it.
     */
    public static File getAppDataDir() {
        File base;
        if (IS_WINDOWS) {
            String appData = System.getenv("APPDATA");
            // An empty APPDATA is treated the same as a missing one.
            if (appData != null && !appData.isEmpty()) {
                base = new File(appData, "BSTrader");
            } else {
                // Fallback if APPDATA is missing
                base = new File(
                        System.getProperty("user.home") + File.separator
                                + "AppData" + File.separator + "Roaming",
                        "BSTrader");
            }
        } else if (IS_MAC) {
            base = new File(System.getProperty("user.home")
                    + File.separator + "Library"
                    + File.separator + "Application Support",
                    "BSTrader");
        } else {
            // Linux / Other Unix-like systems (XDG Base Directory Specification)
            String xdgConfig = System.getenv("XDG_CONFIG_HOME");
            if (xdgConfig != null && !xdgConfig.isEmpty()) {
                base = new File(xdgConfig, "BSTrader");
            } else {
                // Fallback to standard dot-.config folder
                base = new File(System.getProperty("user.home")
                        + File.separator + ".config",
                        "BSTrader");
            }
        }
        // Each call re-reads the environment and tries to create the directory, so every getter
        // below also creates the application root.
        return ensureDir(base);
    }

    // ── Profiles & Setups ─────────────────────────────────────────────

    public static File getProfilesDir() {
        return ensureDir(new File(getAppDataDir(), "Profiles"));
    }

    public static File getProfileDir(String profileName) {
        return ensureDir(new File(getProfilesDir(), sanitize(profileName)));
    }

    /**
     * Path for saving/loading chart states of a specific profile.
     */
    public static File getChartStatesDir(String profileName) {
        return ensureDir(new File(getProfileDir(profileName), "chart_states"));
    }

    // ── Data & Cache ──────────────────────────────────────────────────

    public static File getHistoryCacheDir() {
        return ensureDir(new File(getAppDataDir(), "HistoryCache"));
    }

    public static File getTemplatesDir() {
        return ensureDir(new File(getAppDataDir(), "templates"));
    }

    // ── Trading Tools ─────────────────────────────────────────────────

    /**
     * Directory for indicator files.
     */
    public static File getIndicatorsDir() {
        return ensureDir(new File(getAppDataDir(),
                "Trading" + File.separator + "Indicators"));
    }

    public static File getRobotsDir() {
        return ensureDir(new File(getAppDataDir(),
                "Trading" + File.separator + "Robots"));
    }

    // ── System & Utility ──────────────────────────────────────────────

    public static File getLogsDir() {
        return ensureDir(new File(getAppDataDir(), "logs"));
    }

    public static File getUpdateDir() {
        return ensureDir(new File(getAppDataDir(), "updates"));
    }

    /**
     * Only the parent directory is ensured; the file itself is not created.
     */
    public static File getVersionFile() {
        // <AppData>/version.properties
        return new File(getAppDataDir(), "version.properties");
    }

    public static File getBrokerAboutFile() {
        // <AppData>/broker_about.properties
        return new File(getAppDataDir(), "broker_about.properties");
    }

    // ── Compatibility ─────────────────────────────────────────────────

    /**
     * Legacy folder for BSL indicator files (not created automatically).
     */
    public static File getLegacyBSLIndicatorsDir() {
        // The application root is created here, but the BSL folders are not.
        return new File(getAppDataDir(), "BSL" + File.separator + "Indicators");
    }

    // ── Internal Helper Methods ───────────────────────────────────────

    private static String sanitize(String name) {
        // Null or blank names map to "Default". Each of \ / : * ? " < > | becomes an underscore
        // before trimming, so "a/b " becomes "a_b" and cannot nest folders, while "a:b" and "a?b"
        // share one folder.
        if (name == null || name.trim().isEmpty()) return "Default";
        // Remove characters that are illegal in file names on Windows/Linux/macOS
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    private static File ensureDir(File dir) {
        if (!dir.exists()) {
            try {
                // mkdirs also creates missing parents, so getIndicatorsDir creates Trading and
                // Indicators together. A failure shows up as a false return rather than an
                // exception, so callers cannot assume the returned directory exists.
                dir.mkdirs();
            } catch (Exception e) {
                // Ignored; the path is returned either way
            }
        }
        return dir;
    }

    // ── Globals Information (Debug / Diagnostics) ──────────────────────

    /**
     * Returns a string containing path information for debugging purposes.
     */
    public static String getPlatformInfo() {
        // Building this string creates every listed directory as a side effect.
        StringBuilder sb = new StringBuilder();
        sb.append("Platform: ").append(System.getProperty("os.name")).append(" ")
                .append(System.getProperty("os.version")).append(" (")
                .append(System.getProperty("os.arch")).append(")\n");
        sb.append("Java:     ").append(System.getProperty("java.version")).append("\n");
        sb.append("App Data: ").append(getAppDataDir().getAbsolutePath()).append("\n");
        sb.append("Profiles: ").append(getProfilesDir().getAbsolutePath()).append("\n");
        sb.append("Templates:    ").append(getTemplatesDir().getAbsolutePath()).append("\n");
        sb.append("HistoryCache: ").append(getHistoryCacheDir().getAbsolutePath()).append("\n");
        sb.append("Indicators:   ").append(getIndicatorsDir().getAbsolutePath()).append("\n");
        sb.append("Robots:       ").append(getRobotsDir().getAbsolutePath());
        return sb.toString();
    }
}
