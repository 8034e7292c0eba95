/*
 * Builds a navigator tree of built-in indicators plus indicator, robot and script files found
 * under the app-data "Trading" folder, and turns tree actions into file operations or chart
 * attachments. loadNavigatorTree rebuilds the whole tree, together with the filePathMap that links
 * file leaves to absolute paths. Upload, delete and rename change the disk and then rebuild the
 * tree. Double-clicking a leaf picks a path by the top-level branch that holds it: indicators
 * attach to the active chart, robots go through RobotDialog and BSLEngine, and scripts only show a
 * notice. Button enablement follows the current selection through updateButtonStates.
 */
package com.zalronix.controller;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.platform.PlatformPaths;
import com.zalronix.chartdata.IndicatorDialog;
import com.zalronix.chartdata.RobotDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.FileChooser;

/**
 * NavigatorController
 * ── Tree of indicators, robots and scripts ──
 * ── Launches robots and indicators on the active chart */
public class NavigatorController implements Initializable {

    /**
     * The tree holds labels only. A leaf is known to be a file only through filePathMap, and the
     * branch it belongs to is found by walking the labels of its ancestors.
     */
    @FXML private TreeView<String> navigatorTreeView;
    @FXML private Button reloadButton;
    @FXML private Button uploadButton;
    /**
     * These buttons may be absent from the FXML, so updateButtonStates checks each one for null
     * before changing it.
     */
    @FXML private Button deleteButton;
    @FXML private Button renameButton;

    /**
     * While this is null, dialogs open without an owner window and double-clicked indicators and
     * robots do nothing.
     */
    private MainController mainController;
    /**
     * Maps each file leaf, keyed by the TreeItem object itself, to its absolute path. Built-in
     * indicators, folder nodes and branch headers have no entry. The map is cleared on every
     * rebuild, so items from an earlier tree no longer resolve.
     */
    private final Map<TreeItem<String>, String> filePathMap = new HashMap<>();

    /**
     * This is the robots folder on disk, but the tree shows that branch as LABEL_ROBOTS. Lookups
     * by tree position use the label, and disk paths use this name.
     */
    private static final String FOLDER_ROBOTS = "Experts";
    private static final String LABEL_ROBOTS = "Robots";
    /**
     * Used both as the disk folder name and as the tree branch label, because the two are
     * identical.
     */
    private static final String FOLDER_INDICATORS = "Indicators";
    private static final String FOLDER_SCRIPTS = "Scripts";
    /**
     * Computed once when the class loads; every disk folder used below is a direct child of it.
     */
    private static final String BASE_PATH = new File(PlatformPaths.getAppDataDir(), "Trading").getPath();

    public void setMainController(MainController mc) {
        this.mainController = mc;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The tree is loaded before the first updateButtonStates call, so that call sees it; with
        // nothing selected yet, delete, rename and upload all start disabled.
        loadNavigatorTree();
        setupDoubleClickListener();
        setupContextMenu();
        updateButtonStates();
        // Buttons are re-evaluated on every selection change.
        navigatorTreeView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> updateButtonStates());
    }

    // ══════════════════════════════════════════
    // LOAD TREE
    // ══════════════════════════════════════════

    private void loadNavigatorTree() {
        // Cleared first so the paths of discarded tree items do not linger; each rebuild
        // repopulates the map from disk.
        filePathMap.clear();

        TreeItem<String> root = new TreeItem<>("Navigator");
        root.setExpanded(true);

        // The Accounts branch is never given children here, so it stays an empty leaf.
        TreeItem<String> accounts   = new TreeItem<>("Accounts");
        TreeItem<String> indicators = new TreeItem<>("Indicators");
        TreeItem<String> robots     = new TreeItem<>("Robots");
        TreeItem<String> scripts    = new TreeItem<>("Scripts");

        // Branches start collapsed on every rebuild, so expansion is lost after an upload, delete,
        // rename or reload.
        indicators.setExpanded(false);
        robots.setExpanded(false);
        scripts.setExpanded(false);

        addBuiltinIndicators(indicators);
        // Indicator files are appended after the built-in names, so the built-ins stay at the top
        // of that branch.
        loadFilesFromDisk(indicators, FOLDER_INDICATORS, ".bsl", ".bsi");
        loadFilesFromDisk(robots,     FOLDER_ROBOTS,     ".bsl", ".bse");
        loadFilesFromDisk(scripts,    FOLDER_SCRIPTS,    ".bsl", ".bse");

        root.getChildren().addAll(accounts, indicators, robots, scripts);
        navigatorTreeView.setRoot(root);
        navigatorTreeView.setShowRoot(true);

        // These counts are of direct children only, so a subfolder node counts as one entry
        // however many files it holds.
        System.out.println("✅ Navigator loaded - Robots: "
                + robots.getChildren().size()
                + " | Indicators: "
                + indicators.getChildren().size());
    }

    /**
     * Looks in BASE_PATH/folderName. A missing folder is created and its branch is left empty,
     * since a new folder has nothing to list.
     */
    private void loadFilesFromDisk(TreeItem<String> parent, String folderName, String... extensions) {
        File folder = new File(BASE_PATH + File.separator + folderName);
        if (!folder.exists()) {
            try {
                folder.mkdirs();
            } catch (Exception e) {
                // ignore
            }
            return;
        }
        loadFolder(parent, folder, extensions);
    }

    /**
     * Adds matching files under parent, recursing into subfolders. listFiles returns null for an
     * unreadable or non-directory path, and then nothing is added.
     */
    private void loadFolder(TreeItem<String> parent, File folder, String[] extensions) {
        File[] files = folder.listFiles();
        if (files == null) return;

        // Directories come first, then names compared ignoring case. For example, b.bsl, Tools and
        // A.bsl become Tools, A.bsl, b.bsl.
        Arrays.sort(files, (a, b) -> {
            if (a.isDirectory() != b.isDirectory())
                return a.isDirectory() ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        });

        for (File file : files) {
            if (file.isDirectory()) {
                // The folder emoji prefix keeps a subfolder's label from ever equalling a branch
                // name, so a subfolder called Indicators inside Robots cannot confuse
                // isUnderFolder.
                TreeItem<String> sub = new TreeItem<>("📁 " + file.getName());
                loadFolder(sub, file, extensions);
                // Subfolders with no matching file at any depth are left out of the tree.
                if (!sub.getChildren().isEmpty())
                    parent.getChildren().add(sub);
            } else {
                for (String ext : extensions) {
                    // Extensions are compared ignoring case, so "Trend.BSE" matches ".bse".
                    if (file.getName().toLowerCase().endsWith(ext.toLowerCase())) {
                        // Strips only a trailing .bsl, .bse or .bsi in any case. Two files that
                        // differ only in extension therefore show the same label, but each item
                        // keeps its own path in filePathMap.
                        String displayName = file.getName()
                                .replaceAll("(?i)\\.(bsl|bse|bsi)$", "");
                        TreeItem<String> item = new TreeItem<>(displayName);
                        filePathMap.put(item, file.getAbsolutePath());
                        parent.getChildren().add(item);
                        // Stops at the first matching extension so each file is added once.
                        break;
                    }
                }
            }
        }
    }

    /**
     * The chart's built-in indicators, by the names SimpleChartController.addBuiltInIndicator
     * takes; Insert > Indicators lists them too.
     */
    static final String[] BUILT_IN_INDICATORS = {
            "AC", "ADX", "Alligator", "AO", "ATR", "BearsPower",
            "BollingerBands", "BullsPower", "CCI", "DeMarker",
            "EMA", "Envelopes", "ForceIndex", "Fractals",
            "GatorOscillator", "IchimokuKinkoHyo", "MACD",
            "Momentum", "MovingAverage", "OsMA", "ParabolicSAR",
            "RSI", "RVI", "SMA", "StandardDeviation",
            "Stochastic", "StochasticOscillator", "VolatilityRatio",
            "WilliamsPercentRange"
    };

    /**
     * These items get no filePathMap entry. That is how double-click sends them to the properties
     * dialog, and why delete and rename reject them.
     */
    private void addBuiltinIndicators(TreeItem<String> parent) {
        for (String name : BUILT_IN_INDICATORS) {
            parent.getChildren().add(new TreeItem<>(name));
        }
    }

    // ══════════════════════════════════════════
    // ACTION HANDLERS
    // ══════════════════════════════════════════

    @FXML
    private void handleReload() {
        // Rebuilds synchronously on the calling thread, unlike refresh, which queues the rebuild
        // with Platform.runLater.
        loadNavigatorTree();
        System.out.println("✅ Navigator reloaded");
    }

    @FXML
    private void handleUpload() {
        TreeItem<String> selected = navigatorTreeView.getSelectionModel().getSelectedItem();
        // Works from a branch header or from any node inside a branch, and returns the disk folder
        // name, so the Robots branch gives Experts.
        String subFolder = resolveUploadFolder(selected);
        if (subFolder == null) {
            showAlert(Alert.AlertType.WARNING, "Select Folder",
                    "Please select a folder (Robots, Indicators, or Scripts) first.");
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("Upload File to " + subFolder);
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("BSL Files", "*.bsl", "*.bse", "*.bsi"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );

        // With no main controller the chooser opens without an owner window.
        File src = fc.showOpenDialog(mainController != null ? mainController.getPrimaryStage() : null);
        if (src == null) return;

        File destDir = new File(BASE_PATH + File.separator + subFolder);
        // The folder is created on demand in case it was removed after the tree was built.
        destDir.mkdirs();
        // The source file name is kept, so its extension decides whether the rebuilt tree lists
        // the file. A file chosen through "All Files" with another extension is copied but not
        // shown.
        File dest = new File(destDir, src.getName());

        // This confirmation is shown synchronously with showAndWait. Closing the dialog gives an
        // empty result, which cancels the same way as any non-OK button.
        if (dest.exists()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("File Exists");
            alert.setHeaderText(null);
            alert.setContentText("File already exists: " + src.getName() + "\nOverwrite?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.OK) return;
        }

        try {
            // REPLACE_EXISTING lets the copy go through once the user has agreed to overwrite;
            // without it the copy would throw for an existing target.
            java.nio.file.Files.copy(
                    src.toPath(), dest.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.out.println("✅ Uploaded: " + src.getName() + " → " + subFolder);
            // The tree is rebuilt before the message, and showAlert only queues the alert, so this
            // method returns before the user sees it.
            loadNavigatorTree();
            showAlert(Alert.AlertType.INFORMATION, "Upload Successful",
                    "File uploaded: " + src.getName());
        } catch (IOException e) {
            showAlert(Alert.AlertType.ERROR, "Upload Failed", e.getMessage());
        }
    }

    @FXML
    private void handleDelete() {
        TreeItem<String> selected = navigatorTreeView.getSelectionModel().getSelectedItem();
        // Only file leaves have paths, so branch headers, folders and built-in indicators all end
        // in the warning.
        String filePath = (selected != null) ? filePathMap.get(selected) : null;
        if (filePath == null) {
            showAlert(Alert.AlertType.WARNING, "Select File",
                    "Please select a file to delete.");
            return;
        }

        // The label has its extension stripped, so the prompt shows "Trend" for Trend.bsl.
        String fileName = selected.getValue();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Delete File");
        alert.setHeaderText(null);
        alert.setContentText("Delete: " + fileName + "?\nThis cannot be undone.");

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        File file = new File(filePath);
        // If delete returns false, an error alert is shown and the tree is left as it was.
        if (file.delete()) {
            System.out.println("✅ Deleted: " + fileName);
            loadNavigatorTree();
        } else {
            showAlert(Alert.AlertType.ERROR, "Delete Failed",
                    "Could not delete: " + fileName);
        }
    }

    @FXML
    private void handleRename() {
        TreeItem<String> selected = navigatorTreeView.getSelectionModel().getSelectedItem();
        String filePath = (selected != null) ? filePathMap.get(selected) : null;
        if (filePath == null) {
            showAlert(Alert.AlertType.WARNING, "Select File",
                    "Please select a file to rename.");
            return;
        }

        File file = new File(filePath);
        String currentName = file.getName();
        // The extension is everything from the last dot, so "Trend.Follow.bsl" gives extension
        // ".bsl" and base name "Trend.Follow"; a name with no dot gives an empty extension. The
        // old extension is always reapplied, so this dialog cannot change it.
        String extension = currentName.contains(".")
                ? currentName.substring(currentName.lastIndexOf(".")) : "";
        String baseName = currentName.substring(0, currentName.length() - extension.length());

        TextInputDialog dialog = new TextInputDialog(baseName);
        dialog.setTitle("Rename File");
        dialog.setHeaderText(null);
        dialog.setContentText("New name:");
        if (mainController != null && mainController.getPrimaryStage() != null) {
            dialog.initOwner(mainController.getPrimaryStage());
        }

        Optional<String> result = dialog.showAndWait();
        // Cancelling, or entering only whitespace, leaves the file untouched.
        if (result.isEmpty() || result.get().trim().isEmpty()) return;

        String newName = result.get().trim() + extension;
        // The renamed file stays in its current directory.
        File newFile = new File(file.getParent(), newName);

        // This check runs first, so renameTo is never asked to replace an existing file.
        if (newFile.exists()) {
            showAlert(Alert.AlertType.WARNING, "File Exists",
                    "Already exists: " + newName);
            return;
        }

        if (file.renameTo(newFile)) {
            System.out.println("✅ Renamed: " + currentName + " → " + newName);
            loadNavigatorTree();
        } else {
            showAlert(Alert.AlertType.ERROR, "Rename Failed",
                    "Could not rename: " + currentName);
        }
    }

    // ══════════════════════════════════════════
    // DOUBLE-CLICK DISPATCH
    // ══════════════════════════════════════════

    private void setupDoubleClickListener() {
        // Single clicks fall through to normal selection; only a click count of exactly two runs
        // the dispatch below.
        navigatorTreeView.setOnMouseClicked(event -> {
            if (event.getClickCount() != 2) return;

            TreeItem<String> selected = navigatorTreeView.getSelectionModel().getSelectedItem();
            // Branch headers with children and non-empty folders are ignored. An empty header such
            // as Accounts is a leaf, but it matches none of the paths below, because isUnderFolder
            // checks only ancestors.
            if (selected == null || !selected.isLeaf()) return;

            String label = selected.getValue();
            String filePath = filePathMap.get(selected);

            // ── Path 1: Indicators ──────────────────────────────
            if (isUnderFolder(selected, FOLDER_INDICATORS)) {

                if (mainController == null) return;

                SimpleChartController controller =
                        mainController.getActiveSimpleChartController();

                if (controller == null) {
                    showAlert(Alert.AlertType.WARNING, "No Active Chart",
                            "Please open or select a chart first.");
                    return;
                }

                // A path means a script file. No path means a built-in name, which goes to the
                // properties dialog with the chart's redrawAll as its callback.
                if (filePath != null) {
                    // BSL script indicator
                    attachBSLIndicatorToChart(filePath, label, controller);
                } else {
                    // Built-in indicator — use MainController properties dialog
                    mainController.showIndicatorPropertiesDialog(
                            null, null, label,
                            controller::redrawAll);
                }
                return;
            }

            // ── Path 2: Robots ──────────────────────────────────
            if (isUnderFolder(selected, LABEL_ROBOTS) && filePath != null) {
                // Robot leaves are found by the tree label LABEL_ROBOTS, not by the Experts folder
                // name, and must have a file path.
                attachRobotToChart(filePath, label);
                return;
            }

            // ── Path 3: Scripts ─────────────────────────────────
            if (isUnderFolder(selected, FOLDER_SCRIPTS) && filePath != null) {
                // Scripts only reach runScript, which shows a notice without reading the file.
                runScript(filePath, label);
                return;
            }
        });
    }

    /**
     * Menu items call the same handlers as the buttons, so each handler's own checks apply whether
     * or not a button is disabled.
     */
    private void setupContextMenu() {
        ContextMenu ctx = new ContextMenu();

        MenuItem upload = new MenuItem("Upload File...");
        upload.setOnAction(e -> handleUpload());

        MenuItem rename = new MenuItem("Rename");
        rename.setOnAction(e -> handleRename());

        MenuItem delete = new MenuItem("Delete");
        delete.setOnAction(e -> handleDelete());

        MenuItem reload = new MenuItem("Reload");
        reload.setOnAction(e -> handleReload());

        ctx.getItems().addAll(
                upload,
                new SeparatorMenuItem(),
                rename, delete,
                new SeparatorMenuItem(),
                reload
        );
        navigatorTreeView.setContextMenu(ctx);
    }

    // ══════════════════════════════════════════
    // LAUNCH ROBOT — BSLEngine attach
    // ══════════════════════════════════════════

    private void attachRobotToChart(String filePath, String robotName) {
        // Checks run in order: main controller, active chart, file still on disk, then a non-empty
        // symbol. Each failure except the first shows its own alert.
        if (mainController == null) return;

        SimpleChartController controller =
                mainController.getActiveSimpleChartController();

        if (controller == null) {
            showAlert(Alert.AlertType.WARNING, "No Active Chart",
                    "Please open or select a chart first.");
            return;
        }

        File robotFile = new File(filePath);
        if (!robotFile.exists()) {
            showAlert(Alert.AlertType.ERROR, "File Not Found",
                    "Robot file not found:\n" + filePath);
            return;
        }

        String symbol = controller.getCurrentSymbol();
        if (symbol == null || symbol.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Symbol", "Chart has no symbol selected.");
            return;
        }

        // Any exception from the dialog, the engine or the chart is caught below and shown as an
        // error alert.
        try {
            // ── Show dialog and wait for user input ──
            RobotDialog.RobotConfig config = RobotDialog.open(robotFile, symbol);

            // When confirmed is false the dialog was dismissed, and nothing is attached.
            if (!config.confirmed) {
                System.out.println("⚠️ Robot attach cancelled by user.");
                return;
            }

            // ── Build RobotSettings from dialog result ──
            BSLEngine engine = BSLEngine.getInstance();

            // Dialog flags are copied field by field into the engine's settings. The inputs go
            // into a new LinkedHashMap, which keeps the dialog's order and turns a null input map
            // into an empty one.
            BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();
            settings.allowLiveTrading = config.allowLiveTrading;
            settings.allowDllImports  = config.allowDllImports;
            settings.enableAlerts     = config.enableAlerts;
            settings.positionMode     = config.positionMode;

            // ── Copy inputs from dialog ──
            settings.inputs = config.inputValues != null
                    ? new LinkedHashMap<>(config.inputValues)
                    : new LinkedHashMap<>();

            System.out.println("📌 Robot inputs from dialog: " + settings.inputs.size() + " entries");
            for (java.util.Map.Entry<String, Object> e : settings.inputs.entrySet())
                System.out.println("   " + e.getKey() + " = " + e.getValue());

            // ── Attach robot via engine ──
            String robotId = engine.attachRobot(robotFile, symbol, settings);

            // A null id means the engine did not attach the robot, so no row is added to the
            // chart.
            if (robotId != null) {
                // ── Link the running robot to its chart ──
                BSLEngine.RobotInstance inst = engine.getRobot(robotId);
                // The instance records the chart it was launched from. If the instance is missing,
                // only this link is skipped and the chart row is still added.
                if (inst != null) {
                    inst.chartController = controller;
                }
                // The chart's robot row reaches the robot again through its Settings… and Remove.
                controller.attachRobot(robotName, robotId, config.allowLiveTrading);
                System.out.println("✅ Robot attached: " + robotName
                        + " [id=" + robotId + "] on " + symbol);
                showAlert(Alert.AlertType.INFORMATION, "Robot Attached",
                        robotName + " attached to " + symbol + " successfully.");
            } else {
                showAlert(Alert.AlertType.ERROR, "Attach Failed",
                        "Failed to attach robot: " + robotName);
            }

        } catch (Exception e) {
            System.err.println("❌ Error attaching robot: " + e.getMessage());
            showAlert(Alert.AlertType.ERROR, "Error",
                    "Error attaching robot:\n" + e.getMessage());
        }
    }

    // ══════════════════════════════════════════
    // ATTACH BSL INDICATOR — shows dialog
    // ══════════════════════════════════════════

    private void attachBSLIndicatorToChart(String filePath, String indicatorName,
                                           SimpleChartController controller) {
        // Same checks as for robots, except the main controller, which the double-click path has
        // already checked.
        File indFile = new File(filePath);
        if (!indFile.exists()) {
            showAlert(Alert.AlertType.ERROR, "File Not Found",
                    "Indicator file not found:\n" + filePath);
            return;
        }

        String symbol = controller.getCurrentSymbol();
        if (symbol == null || symbol.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Symbol", "Chart has no symbol selected.");
            return;
        }

        try {
            IndicatorDialog.IndicatorSettings settings =
                    IndicatorDialog.open(indFile, symbol);

            // When confirmed is false the dialog was closed, and nothing is attached.
            if (!settings.confirmed) {
                System.out.println("⚠️ Indicator attach cancelled by user.");
                return;
            }

            // Appending the current millisecond count keeps ids apart when the same indicator is
            // attached more than once, as long as the attaches fall in different milliseconds.
            String instanceId = indicatorName + "_" + System.currentTimeMillis();

            // Always use LinkedHashMap
            java.util.Map<String, Object> inputs = settings.values != null
                    ? new LinkedHashMap<>(settings.values)
                    : new LinkedHashMap<>();

            System.out.println("📌 Attaching BSL Indicator: " + indicatorName
                    + " with " + inputs.size() + " parameters");
            for (java.util.Map.Entry<String, Object> e : inputs.entrySet()) {
                System.out.println("   " + e.getKey() + " = " + e.getValue());
            }

            // Attach indicator with parameters
            Object controllerObj = mainController.getActiveSimpleChartController();
            // The active chart is looked up again here instead of using the controller argument.
            // attachIndicator is called by reflection, preferring the overload with name, id and
            // an input map. The two-argument overload is used, and the inputs dropped, only when
            // the first one does not exist.
            if (controllerObj != null) {
                // Try to call attachIndicator with parameters
                try {
                    controllerObj.getClass().getMethod("attachIndicator",
                                    String.class, String.class, java.util.Map.class)
                            .invoke(controllerObj, indicatorName, instanceId, inputs);
                    System.out.println("✅ BSL Indicator attached: " + indicatorName
                            + " on " + symbol);
                } catch (NoSuchMethodException ex) {
                    // Fallback to method without parameters
                    controllerObj.getClass().getMethod("attachIndicator",
                                    String.class, String.class)
                            .invoke(controllerObj, indicatorName, instanceId);
                }
            }

        } catch (Exception e) {
            System.err.println("❌ Error attaching indicator: " + e.getMessage());
            showAlert(Alert.AlertType.ERROR, "Error",
                    "Error attaching indicator:\n" + e.getMessage());
        }
    }

    /**
     * Only shows a notice; filePath is not read.
     */
    private void runScript(String filePath, String name) {
        showAlert(Alert.AlertType.INFORMATION, "Script", "Script execution coming soon:\n" + name);
    }

    // ══════════════════════════════════════════
    // HELPERS
    // ══════════════════════════════════════════

    private String resolveUploadFolder(TreeItem<String> item) {
        // Branch headers map directly, with Robots giving the disk name Experts, and deeper items
        // map through their ancestors. The root, Accounts and anything outside the three branches
        // give null.
        if (item == null) return null;
        String label = item.getValue();
        if (LABEL_ROBOTS.equals(label))      return FOLDER_ROBOTS;
        if (FOLDER_INDICATORS.equals(label)) return FOLDER_INDICATORS;
        if (FOLDER_SCRIPTS.equals(label))    return FOLDER_SCRIPTS;
        if (isUnderFolder(item, LABEL_ROBOTS))      return FOLDER_ROBOTS;
        if (isUnderFolder(item, FOLDER_INDICATORS)) return FOLDER_INDICATORS;
        if (isUnderFolder(item, FOLDER_SCRIPTS))    return FOLDER_SCRIPTS;
        return null;
    }

    /**
     * Delete and rename need a file leaf. Upload only needs a position inside a branch, so it
     * stays enabled on built-in indicators and folders.
     */
    private void updateButtonStates() {
        TreeItem<String> sel = navigatorTreeView.getSelectionModel().getSelectedItem();
        boolean hasFile   = (sel != null && filePathMap.containsKey(sel));
        boolean hasFolder = (sel != null && resolveUploadFolder(sel) != null);
        if (deleteButton != null) deleteButton.setDisable(!hasFile);
        if (renameButton != null) renameButton.setDisable(!hasFile);
        if (uploadButton != null) uploadButton.setDisable(!hasFolder);
    }

    private boolean isUnderFolder(TreeItem<String> item, String folderName) {
        // The walk starts at the parent, so a header never counts as being under its own name;
        // resolveUploadFolder checks headers separately for this reason.
        TreeItem<String> cur = item.getParent();
        while (cur != null) {
            if (folderName.equals(cur.getValue())) return true;
            cur = cur.getParent();
        }
        return false;
    }

    private void showAlert(Alert.AlertType type, String title, String msg) {
        // Queued on the JavaFX application thread, so this can be called from any thread and
        // returns before the alert appears; showAndWait blocks only the queued task.
        Platform.runLater(() -> {
            Alert alert = new Alert(type);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(msg);
            if (mainController != null && mainController.getPrimaryStage() != null) {
                alert.initOwner(mainController.getPrimaryStage());
            }
            alert.showAndWait();
        });
    }
    // ══════════════════════════════════════════
// PUBLIC METHODS
// ══════════════════════════════════════════

    /**
     * Refresh navigator tree (call after file changes)
     */
    public void refresh() {
        // Queued with Platform.runLater so callers on other threads can trigger a rebuild, since
        // tree changes belong on the JavaFX thread.
        Platform.runLater(this::loadNavigatorTree);
    }

    /**
     * Get all robot files (.bsl, .bse) from the Experts folder and its subfolders
     */
    public java.util.List<java.io.File> getRobotFiles() {
        // Reads the disk directly, independent of the tree or filePathMap. A missing Experts
        // folder gives an empty list.
        java.util.List<java.io.File> files = new java.util.ArrayList<>();

        java.io.File expertsFolder = new java.io.File(
                BASE_PATH + java.io.File.separator + FOLDER_ROBOTS);

        if (expertsFolder.exists()) {
            collectFiles(expertsFolder, files, ".bsl", ".bse");
        }

        return files;
    }

    /**
     * Recursively collect files with given extensions
     */
    private void collectFiles(java.io.File folder,
                              java.util.List<java.io.File> result,
                              String... extensions) {
        // Unlike loadFolder, no sorting is done, so files come in whatever order listFiles returns
        // them.
        java.io.File[] children = folder.listFiles();
        if (children == null) return;

        for (java.io.File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, result, extensions);
            } else {
                for (String ext : extensions) {
                    if (child.getName().toLowerCase().endsWith(ext.toLowerCase())) {
                        result.add(child);
                        break;
                    }
                }
            }
        }
    }

}
