/*
 * Stores indicator settings as Java properties files in a presets folder under the user's home
 * directory, which getPresetDirectory creates on demand before each dialog or listing. Saving
 * writes the Properties returned by the indicator's saveSettings, and loading reads a file back
 * and passes the Properties to loadFromProperties. The dialog variants let the user pick a file
 * through a JavaFX FileChooser opened in that folder, while the file variants take a File
 * directly. I/O failures are printed and swallowed, so callers see no IOException.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.indicator.Indicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Utility for managing indicator preset files through a save/load workflow.
 * Presets are stored (by default) in ~/.zalronix_presets/indicators.
 */
public class IndicatorPresetStore {

    private static final String PRESET_ROOT_DIR_NAME = ".zalronix_presets";
    private static final String PRESET_SUBDIR_NAME = "indicators";

    /**
     * Resolves user.home/.zalronix_presets/indicators and creates any missing parent folders too;
     * an IOException from creation propagates to the caller.
     */
    private static File getPresetDirectory() throws IOException {
        Path path = Paths.get(System.getProperty("user.home"), PRESET_ROOT_DIR_NAME, PRESET_SUBDIR_NAME);
        if (!Files.exists(path)) {
            Files.createDirectories(path);
        }
        return path.toFile();
    }

    public static void savePresetWithDialog(Indicator indicator, Window owner) {
        // A null owner window returns silently, so no dialog appears and nothing is written.
        if (indicator == null || owner == null) return;
        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Indicator Preset");
            fileChooser.setInitialDirectory(getPresetDirectory());
            // Every character other than letters, digits, dot and hyphen becomes an underscore,
            // e.g. the name "RSI (14)" suggests "RSI__14_.properties".
            fileChooser.setInitialFileName(indicator.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + ".properties");
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Indicator Presets (*.properties)", "*.properties"));
            
            File file = fileChooser.showSaveDialog(owner);
            // A null result means the user cancelled the dialog, so nothing is saved.
            if (file != null) {
                Properties properties = indicator.saveSettings();
                try (OutputStream out = new FileOutputStream(file)) {
                    properties.store(out, "Indicator Preset for " + indicator.getName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadPresetWithDialog(Indicator indicator, Window owner) {
        if (indicator == null || owner == null) return;
        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load Indicator Preset");
            fileChooser.setInitialDirectory(getPresetDirectory());
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Indicator Presets (*.properties)", "*.properties"));

            File file = fileChooser.showOpenDialog(owner);
            if (file != null && file.exists()) {
                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    // loadFromProperties runs only after load succeeds, so a read error leaves the
                    // indicator untouched by this method.
                    properties.load(in);
                    indicator.loadFromProperties(properties);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void savePresetToFile(Indicator indicator, File file) {
        if (indicator == null || file == null) return;
        try {
            Properties properties = indicator.saveSettings();
            // FileOutputStream truncates an existing file, so a previous preset with the same name
            // is replaced.
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, "Indicator Preset for " + indicator.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadPresetFromFile(Indicator indicator, File file) {
        if (indicator == null || file == null || !file.exists()) return;
        try {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
                indicator.loadFromProperties(properties);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean ensurePresetDirectory() {
        try {
            getPresetDirectory();
            // True means the folder already existed or was just created.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static File[] listPresetFiles(String indicatorName) {
        try {
            File directory = getPresetDirectory();
            // Applies the same sanitizing as the save dialog so default file names match; matching
            // is by prefix, so "RSI" also lists "RSIX.properties".
            String prefix = indicatorName.replaceAll("[^a-zA-Z0-9.-]", "_");
            return directory.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".properties"));
        } catch (IOException e) {
            e.printStackTrace();
            return new File[0];
        }
    }

    public static boolean deletePresetFile(File file) {
        if (file == null || !file.exists()) return false;
        // Returns the result of File.delete, which is false when the file could not be removed.
        return file.delete();
    }
}
