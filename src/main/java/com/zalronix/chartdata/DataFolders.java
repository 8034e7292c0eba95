/*
 * Builds a fixed directory tree under the user's roaming application-data folder and exposes its
 * paths through one shared instance. Construction runs initFolders, which creates every directory,
 * points the legacy BSL alias fields at the matching Trading folders, moves files out of an old
 * BSL directory into Trading, and writes a README once. Public helpers take a case-insensitive
 * folder-type key, map it to one of these paths through resolveFolder, and then list, find,
 * delete, import or open files there. Failures are printed to the console rather than thrown, so a
 * failed setup can leave later path fields null.
 */
package com.zalronix.chartdata;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * DataFolders - Centralized data folder manager.
 *
 * <p>Location: {@code APPDATA/BSTrader/}
 *
 * <p>Structure:</p>
 * <pre>
 * BSTrader/
 *   |-- Trading/              &lt;- compiled files land here
 *   |   |-- Experts/          &lt;- .bse compiled Expert Advisors
 *   |   |-- Indicators/       &lt;- .bsi compiled Indicators
 *   |   |-- Scripts/          &lt;- .bss compiled Scripts
 *   |   |-- Libraries/        &lt;- Shared libraries
 *   |   |-- Include/          &lt;- Include files
 *   |   +-- Data/             &lt;- Shared data files
 *   |-- Profiles/
 *   |-- Templates/
 *   |-- History/
 *   +-- Logs/
 * </pre>
 *
 * <p>Migration: during initialization, files from the legacy {@code BSL/} folder are pulled into
 * {@code Trading/}, then the old folder is deleted if empty.</p>
 */
public class DataFolders {

    /**
     * Directory name appended to the application-data root; changing it points every path at a
     * different, newly created tree.
     */
    private static final String APP_NAME = "BSTrader";
    /**
     * Lazily created shared instance; it stays null until the first getInstance call, which also
     * triggers all folder creation and migration.
     */
    private static DataFolders instance;

    // Master folders
    private Path dataFolder;

    // Trading folders - compiled files land here
    private Path tradingFolder;
    private Path expertsFolder;
    private Path indicatorsFolder;
    private Path scriptsFolder;
    private Path librariesFolder;
    /**
     * Resolves to Trading/Data; the "data" and "files" keys of resolveFolder both map here.
     */
    private Path dataFilesFolder;

    // Support folders
    private Path profilesFolder;
    private Path templatesFolder;
    private Path historyFolder;
    private Path logsFolder;

    // Include folder (inside Trading)
    private Path includeFolder;

    // Legacy BSL aliases (point at the Trading folders)
    private Path bslFolder;
    /**
     * Each alias holds the same Path object as its Trading counterpart, so BSL-keyed lookups read
     * and write the Trading tree, not a separate BSL directory.
     */
    private Path bslExpertsFolder;
    private Path bslIndicatorsFolder;
    private Path bslScriptsFolder;
    private Path bslIncludeFolder;
    private Path bslLibrariesFolder;

    /**
     * Private, so instances come only from getInstance. All setup happens here, so a constructed
     * object has either created its directories or logged the failure.
     */
    private DataFolders() {
        initFolders();
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static DataFolders getInstance() {
        if (instance == null) {
            instance = new DataFolders();
        }
        return instance;
    }

    private void initFolders() {
        try {
            // APPDATA/BSTrader
            String appData = System.getenv("APPDATA");
            // APPDATA may be unset, for example outside Windows. In that case the path falls back
            // to user.home/AppData/Roaming, so the layout is the same either way.
            if (appData == null) {
                appData = System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Roaming";
            }

            dataFolder = Paths.get(appData, APP_NAME);
            // createDirectories also creates missing parents and does not fail when the folder
            // already exists, so every launch can run these calls unconditionally.
            Files.createDirectories(dataFolder);

            // -- Trading/ <- Compiled files ---------
            tradingFolder = dataFolder.resolve("Trading");
            Files.createDirectories(tradingFolder);

            // These lines only compute the paths. The directories are created in the block below,
            // so a failure there leaves some of these fields set even though their folders may not
            // exist.
            expertsFolder = tradingFolder.resolve("Experts");
            indicatorsFolder = tradingFolder.resolve("Indicators");
            scriptsFolder = tradingFolder.resolve("Scripts");
            librariesFolder = tradingFolder.resolve("Libraries");
            dataFilesFolder = tradingFolder.resolve("Data");

            Files.createDirectories(expertsFolder);
            Files.createDirectories(indicatorsFolder);
            Files.createDirectories(scriptsFolder);
            Files.createDirectories(librariesFolder);
            Files.createDirectories(dataFilesFolder);

            // Include inside Trading
            includeFolder = tradingFolder.resolve("Include");
            Files.createDirectories(includeFolder);

            // -- Support folders ----------------------------------------
            profilesFolder = dataFolder.resolve("Profiles");
            templatesFolder = dataFolder.resolve("Templates");
            historyFolder = dataFolder.resolve("History");
            logsFolder = dataFolder.resolve("Logs");

            Files.createDirectories(profilesFolder);
            Files.createDirectories(templatesFolder);
            Files.createDirectories(historyFolder);
            Files.createDirectories(logsFolder);

            // -- Legacy BSL/ aliases (same paths as Trading/) ----
            bslFolder = tradingFolder;
            // Copies the references, so a BSL-keyed call and its Trading-keyed counterpart resolve
            // to the identical directory.
            bslExpertsFolder = expertsFolder;
            bslIndicatorsFolder = indicatorsFolder;
            bslScriptsFolder = scriptsFolder;
            bslIncludeFolder = includeFolder;
            bslLibrariesFolder = librariesFolder;

            // Migrate from old BSL/ folder if present
            migrateBslFolders();

            // Reached only when every folder was created. An IOException earlier jumps to the
            // catch and skips migration, these messages and the README.
            System.out.println("BS Trader data folder initialized: " + dataFolder);
            System.out.println("   Trading folder: " + tradingFolder);
            // Runs after migration, once the tree exists; writeReadme never replaces an existing
            // README.
            writeReadme();

        } catch (IOException e) {
            // The exception is swallowed. Construction still completes, and getInstance returns an
            // object whose unassigned path fields are null.
            System.err.println("❌ Failed to initialize data folder: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Migrates files from the legacy {@code BSL/} folder to {@code Trading/}.
     * Moves BSL/Experts/* to Trading/Experts/, BSL/Indicators/* to Trading/Indicators/, etc.
     * Afterwards, empty BSL subfolders and the BSL/ folder itself are deleted.
     */
    private void migrateBslFolders() {
        // The whole migration shares one try, so an IOException while moving a file stops the
        // remaining steps with some files already moved. The BSL folder then still exists, so a
        // later launch runs the migration again.
        try {
            Path bslRoot = dataFolder.resolve("BSL");
            // Once the BSL folder has been removed, this returns early without any output.
            if (!Files.exists(bslRoot)) return; // nothing to migrate

            System.out.println("📦 Migrating BSL files from old folder structure...");

            // Each row maps a BSL subfolder name (index 0) to a Trading subfolder name (index 1);
            // both halves are equal in all five rows. Data is not listed, so a BSL/Data folder is
            // neither emptied nor deleted, and it then keeps the BSL root from being removed.
            String[][] mappings = {
                    {"Experts",    "Experts"},
                    {"Indicators", "Indicators"},
                    {"Scripts",    "Scripts"},
                    {"Include",    "Include"},
                    {"Libraries",  "Libraries"},
            };

            int moved = 0;
            for (String[] m : mappings) {
                Path src = bslRoot.resolve(m[0]);
                Path dst = tradingFolder.resolve(m[1]);
                // Skips sources that are absent or are not directories, so a plain file named like
                // a subfolder is left alone.
                if (!Files.exists(src) || !Files.isDirectory(src)) continue;

                try (DirectoryStream<Path> stream = Files.newDirectoryStream(src)) {
                    for (Path file : stream) {
                        // Only regular files move. A nested directory stays in the source and
                        // keeps that subfolder from counting as empty below.
                        if (!Files.isRegularFile(file)) continue;
                        Path target = dst.resolve(file.getFileName());
                        // If the target exists, the Trading copy is kept and the BSL copy is
                        // deleted, so a name clash never overwrites a Trading file. For example,
                        // with a.bse in both BSL/Experts and Trading/Experts, only the Trading
                        // file remains.
                        if (!Files.exists(target)) {
                            Files.move(file, target);
                            System.out.println("   ✅ Moved: " + file.getFileName() + " → Trading/" + m[1] + "/");
                            // Counts moves only; copies deleted in the else branch are not
                            // counted.
                            moved++;
                        } else {
                            // Target exists - just delete the BSL copy
                            Files.deleteIfExists(file);
                        }
                    }
                }
            }

            // Remove empty BSL subfolders
            for (String[] m : mappings) {
                // This second pass runs after all moves, so each subfolder is checked only once
                // its files are gone.
                Path src = bslRoot.resolve(m[0]);
                if (Files.exists(src)) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(src)) {
                        // Deletes only when the listing has no entries at all. Deleting a
                        // non-empty directory would throw and end the migration through the outer
                        // catch.
                        if (!stream.iterator().hasNext()) {
                            Files.deleteIfExists(src);
                        }
                    }
                }
            }

            // Remove BSL/ if empty
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(bslRoot)) {
                // The root is removed only when every entry is gone, including top-level files and
                // unmapped subfolders.
                if (!stream.iterator().hasNext()) {
                    Files.deleteIfExists(bslRoot);
                    System.out.println("🗑️ Removed empty BSL/ folder");
                }
            }

            // The summary prints only when at least one file moved. A run that only deleted
            // duplicates or empty folders prints just the removal line, if any.
            if (moved > 0) {
                System.out.println("✅ Migration complete: " + moved + " files moved to Trading/");
            }

        } catch (IOException e) {
            // Logged without a stack trace. Because the exception is caught here, initFolders
            // still prints its status and writes the README.
            System.err.println("⚠️ BSL migration error: " + e.getMessage());
        }
    }

    /**
     * Writes a fixed layout description into the data folder root only when no file of that name
     * exists, so an existing README is never replaced.
     */
    private void writeReadme() {
        try {
            Path readme = dataFolder.resolve("README.txt");
            if (!Files.exists(readme)) {
                String content = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\nBS TRADER - Data Folder Structure\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\nThis folder contains all BS Trader platform data and settings.\n\nFOLDER STRUCTURE:\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n\nBSL/                - BSL Source Files (for BSL Editor)\n  \u251c\u2500\u2500 Experts/      - Expert Advisor source (.bsl)\n  \u251c\u2500\u2500 Indicators/   - Indicator source (.bsl)\n  \u251c\u2500\u2500 Scripts/      - Script source (.bsl)\n  \u251c\u2500\u2500 Include/      - Include files (.bsh)\n  \u2514\u2500\u2500 Libraries/    - Library files\n\nTrading/            - Compiled Files (ready to run)\n  \u251c\u2500\u2500 Experts/      - Compiled Expert Advisors (.bse)\n  \u251c\u2500\u2500 Indicators/   - Compiled Indicators (.bsi)\n  \u251c\u2500\u2500 Scripts/      - Compiled Scripts (.bss)\n  \u251c\u2500\u2500 Libraries/    - Shared Libraries\n  \u2514\u2500\u2500 Data/         - Data Files\n\nProfiles/           - User Profiles\nTemplates/          - Chart Templates\nHistory/            - Trading History\nLogs/               - System Logs\n\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\nBS TRADER Platform - Version 2.0\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n";
                // getBytes uses the JVM's default charset, so the bytes written for the non-ASCII
                // characters depend on that default.
                Files.write(readme, content.getBytes());
                System.out.println("✅ README.txt created");
            }
        } catch (IOException e) {
            System.err.println("⚠️ Failed to create README: " + e.getMessage());
        }
    }

    @SuppressWarnings("unused") private void noopHookStart() {}
    @SuppressWarnings("unused") private void noopHookStop() {}

    /**
     * Writes content only when the file is missing, so existing contents are kept. The folder must
     * already exist, or Files.write throws.
     */
    private void writeFileIfAbsent(Path folder, String fileName, String content) throws IOException {
        Path file = folder.resolve(fileName);
        if (!Files.exists(file)) {
            Files.write(file, content.getBytes());
        }
    }

    /** List files in folder. */
    public List<File> listFiles(String folderType) {
        // resolveFolder returns null for an unknown key, so the method returns an empty list
        // instead of failing. A null key throws from toLowerCase inside resolveFolder.
        Path folder = resolveFolder(folderType);
        List<File> files = new ArrayList<>();
        if (folder != null && Files.exists(folder)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
                for (Path entry : stream) {
                    // Subdirectories are excluded, so only files directly in the folder are
                    // returned, not files in nested folders.
                    if (Files.isRegularFile(entry)) {
                        files.add(entry.toFile());
                    }
                }
            } catch (IOException e) {
                System.err.println("❌ Error reading folder: " + e.getMessage());
            }
        }
        // Sorted by String order, which is case-sensitive, so "Zeta.bse" comes before "alpha.bse"
        // because 'Z' sorts before 'a'.
        files.sort(Comparator.comparing(File::getName));
        return files;
    }

    /** Find file by name. */
    public File findFile(String folderType, String fileName) {
        // Returns null for an unknown key, a missing folder or a missing name. Only existence is
        // checked, so a subdirectory with that name is also returned.
        Path folder = resolveFolder(folderType);
        if (folder != null && Files.exists(folder)) {
            Path file = folder.resolve(fileName);
            if (Files.exists(file)) {
                return file.toFile();
            }
        }
        return null;
    }

    private Path resolveFolder(String folderType) {
        // Lower-cases the key using the default locale, so "Experts" and "EXPERTS" match the same
        // case. BSL keys accept a slash or a joined form: "BSL/Experts" and "bslexperts" both
        // return the Trading Experts folder.
        switch (folderType.toLowerCase()) {
            // Trading folders
            case "experts":     return expertsFolder;
            case "indicators":  return indicatorsFolder;
            case "scripts":     return scriptsFolder;
            case "libraries":   return librariesFolder;
            case "data":
            // Two keys share this folder.
            case "files":       return dataFilesFolder;

            // BSL aliases
            case "bsl":                return bslFolder;
            case "bsl/experts":
            case "bslexperts":         return bslExpertsFolder;
            case "bsl/indicators":
            case "bslindicators":      return bslIndicatorsFolder;
            case "bsl/scripts":
            case "bslscripts":         return bslScriptsFolder;
            case "bsl/include":
            case "bslinclude":         return bslIncludeFolder;
            case "bsl/libraries":
            case "bsllibraries":       return bslLibrariesFolder;

            // Support
            case "profiles":    return profilesFolder;
            case "templates":   return templatesFolder;
            case "history":     return historyFolder;
            case "logs":        return logsFolder;
            case "trading":     return tradingFolder;
            case "include":     return includeFolder;
            // Every public caller checks for this null to reject an unknown key.
            default:            return null;
        }
    }

    /** Open data folder in file explorer. */
    public void openDataFolder() {
        try {
            // Desktop support is checked first because getDesktop throws on platforms without it.
            // The broad catch also covers runtime errors from open, such as an unsupported action.
            if (Desktop.isDesktopSupported()) {
                // dataFolder is null if initialization failed at its start. toFile then throws
                // NullPointerException, which the second catch reports.
                Desktop.getDesktop().open(dataFolder.toFile());
                System.out.println("📂 Opened data folder: " + dataFolder);
            } else {
                System.err.println("⚠️ Desktop is not supported on this system");
            }
        } catch (IOException e) {
            System.err.println("❌ Failed to open data folder: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("❌ Unexpected error opening folder: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void openFolder(String folderType) {
        Path folder = resolveFolder(folderType);
        // Unlike openDataFolder, the existence check runs first, so an unknown key or a folder
        // removed after startup only prints a warning.
        if (folder != null && Files.exists(folder)) {
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(folder.toFile());
                    System.out.println("📂 Opened folder: " + folder);
                } else {
                    System.err.println("⚠️ Desktop is not supported on this system");
                }
            } catch (IOException e) {
                System.err.println("❌ Failed to open folder: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                System.err.println("❌ Unexpected error: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            System.err.println("⚠️ Folder not found: " + folderType);
        }
    }

    /** Get data folder path as string. */
    public String getDataFolderPath() {
        // Gives an empty string instead of null when initialization failed before the data folder
        // was set.
        return dataFolder != null ? dataFolder.toString() : "";
    }

    /** Delete a file. Returns true if deleted successfully. */
    public boolean deleteFile(String folderType, String fileName) {
        // Returns false for an unknown key, a missing file, a directory or a failed delete, so
        // callers cannot tell these cases apart.
        Path folder = resolveFolder(folderType);
        if (folder == null) return false;

        Path file = folder.resolve(fileName);
        // Directories are refused, so this never removes a folder, even one whose name matches.
        if (Files.exists(file) && Files.isRegularFile(file)) {
            try {
                Files.delete(file);
                System.out.println("[OK] Deleted: " + file);
                return true;
            } catch (IOException e) {
                System.err.println("[ERROR] Delete: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /** Import a file (copy) to a folder. Returns the imported file or null. */
    public File importFile(String folderType, File sourceFile) {
        Path folder = resolveFolder(folderType);
        // Rejects an unknown key, a null source or a missing source before any I/O.
        if (folder == null || sourceFile == null || !sourceFile.exists()) {
            return null;
        }

        try {
            Path destFile = folder.resolve(sourceFile.getName());
            // The copy keeps the source file name. REPLACE_EXISTING overwrites a same-named file
            // in the target, whereas migration keeps the existing copy.
            Files.copy(sourceFile.toPath(), destFile, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[OK] Imported: " + destFile);
            return destFile.toFile();
        } catch (IOException e) {
            System.err.println("[ERROR] Import: " + e.getMessage());
            return null;
        }
    }

    /** Check if file exists. */
    public boolean fileExists(String folderType, String fileName) {
        Path folder = resolveFolder(folderType);
        if (folder == null) return false;
        // Checks existence only, so a subdirectory with that name also returns true, unlike
        // deleteFile, which requires a regular file.
        return Files.exists(folder.resolve(fileName));
    }

    // -- Getters --

    public Path getDataFolder()       { return dataFolder; }
    public Path getTradingFolder()    { return tradingFolder; }
    public Path getExpertsFolder()    { return expertsFolder; }
    public Path getIndicatorsFolder() { return indicatorsFolder; }
    public Path getScriptsFolder()    { return scriptsFolder; }
    public Path getLibrariesFolder()  { return librariesFolder; }
    public Path getDataFilesFolder()  { return dataFilesFolder; }

    public Path getProfilesFolder()   { return profilesFolder; }
    public Path getTemplatesFolder()  { return templatesFolder; }
    public Path getHistoryFolder()    { return historyFolder; }
    public Path getLogsFolder()       { return logsFolder; }
    public Path getIncludeFolder()    { return includeFolder; }

    /**
     * These return the same paths as the Trading getters because the alias fields share their
     * references.
     */
    public Path getBslFolder()        { return bslFolder; }
    public Path getBslExpertsFolder() { return bslExpertsFolder; }
    public Path getBslIndicatorsFolder() { return bslIndicatorsFolder; }
    public Path getBslScriptsFolder() { return bslScriptsFolder; }
    public Path getBslIncludeFolder() { return bslIncludeFolder; }
    public Path getBslLibrariesFolder() { return bslLibrariesFolder; }
}
