package com.zalronix.service;

import com.zalronix.platform.PlatformPaths;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages chart state profiles. A "profile" is a named set of .chartstate files.
 *
 * Default profile name is "Default".
 */
public class ProfileManager {

    private static ProfileManager instance;

    /**
     * Lazily created once; synchronized so concurrent first calls share one instance.
     */
    public static synchronized ProfileManager getInstance() {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public static final String DEFAULT_PROFILE = "Default";

    private String activeProfile = DEFAULT_PROFILE;

    private ProfileManager() {}

    /** Restores the last active profile. */
    public void init() {
        String saved = SessionManager.getActiveProfile();
        // A null or empty stored name falls back to Default.
        activeProfile = (saved == null || saved.isEmpty()) ? DEFAULT_PROFILE : saved;
        // Creates the chart state directory so switchProfile and saving find it present.
        getChartStatesDir(activeProfile).mkdirs();
        System.out.println("📁 ProfileManager: active profile = " + activeProfile
            + " (" + getChartStatesDir(activeProfile).getAbsolutePath() + ")");
    }

    // ── Paths ─────────────────────────────────────────────────────────────

    public String getActiveProfile() { return activeProfile; }

    public File getProfilesRoot() {
        return PlatformPaths.getProfilesDir();
    }

    public File getProfileDir(String profileName) {
        return PlatformPaths.getProfileDir(profileName);
    }

    public File getChartStatesDir(String profileName) {
        return PlatformPaths.getChartStatesDir(profileName);
    }

    /** Path for the currently active profile's chart state directory. */
    public File getActiveChartStatesDir() {
        File d = getChartStatesDir(activeProfile);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Full path to a .chartstate file in the active profile.
     * Uses chartName if non-empty, otherwise falls back to "{symbol}_{timeframe}".
     */
    public String getChartStatePath(String chartName, String symbol, String timeframe) {
        File dir = getActiveChartStatesDir();
        // An explicit chart name wins. Example: null name, EURUSD and H1 give
        // "EURUSD_H1.chartstate". The name is not sanitized here.
        String fileName = (chartName != null && !chartName.isEmpty())
            ? chartName + ".chartstate"
            : symbol + "_" + timeframe + ".chartstate";
        return dir.getAbsolutePath() + File.separator + fileName;
    }

    // ── Profile CRUD ──────────────────────────────────────────────────────

    /** Lists all saved profile names (includes "Default" even if dir doesn't exist yet). */
    public List<String> listProfiles() {
        List<String> profiles = new ArrayList<>();
        File root = getProfilesRoot();
        if (root.exists()) {
            File[] dirs = root.listFiles(File::isDirectory);
            if (dirs != null) {
                for (File d : dirs) profiles.add(d.getName());
            }
        }
        // Ensure Default always present in list
        profiles.remove(DEFAULT_PROFILE);
        profiles.add(0, DEFAULT_PROFILE);
        return profiles;
    }

    /**
     * Switches the active profile if its chart state directory exists.
     */
    public boolean switchProfile(String profileName) {
        File dir = getChartStatesDir(profileName);
        // Only a profile whose chartstates subdirectory exists counts; a bare profile directory is
        // rejected.
        if (!dir.exists()) {
            System.err.println("❌ Profile not found: " + profileName);
            return false;
        }
        activeProfile = profileName;
        SessionManager.saveActiveProfile(activeProfile);
        System.out.println("✅ Switched to profile: " + activeProfile);
        return true;
    }

    /**
     * Copies all current chart state files from the active profile into a new profile directory
     * and makes the new profile active.
     */
    public boolean saveAsProfile(String newProfileName) {
        if (newProfileName == null || newProfileName.trim().isEmpty()) return false;
        // Characters not allowed in Windows file names become '_', e.g. "a/b" becomes "a_b", so
        // the stored name can differ from the input.
        String sanitized = sanitize(newProfileName.trim());
        File sourceDir = getActiveChartStatesDir();
        File destDir   = getChartStatesDir(sanitized);
        destDir.mkdirs();

        // Only .chartstate files are copied; an existing target profile with the same name is
        // overwritten file by file, and copy failures still leave the new profile active.
        File[] srcFiles = sourceDir.listFiles((d, n) -> n.endsWith(".chartstate"));
        if (srcFiles != null) {
            for (File f : srcFiles) {
                try {
                    Files.copy(f.toPath(), new File(destDir, f.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    System.err.println("⚠️ Could not copy " + f.getName() + ": " + e.getMessage());
                }
            }
        }
        activeProfile = sanitized;
        SessionManager.saveActiveProfile(activeProfile);
        System.out.println("✅ Profile saved as: " + activeProfile);
        return true;
    }

    /** Deletes a profile directory. Cannot delete active or Default. */
    public boolean deleteProfile(String profileName) {
        if (DEFAULT_PROFILE.equals(profileName)) return false;
        // Refusing the active profile keeps the active directory from being deleted underneath.
        if (activeProfile.equals(profileName)) return false;
        File dir = getProfileDir(profileName);
        return deleteRecursive(dir);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private String sanitize(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private boolean deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            // Child deletion results are ignored; the returned value reflects only the final
            // delete, which fails if any child remained.
            if (children != null) for (File c : children) deleteRecursive(c);
        }
        return f.delete();
    }
}
