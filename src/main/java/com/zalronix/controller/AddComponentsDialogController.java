/*
 * Shows a tabbed dialog listing the chart's built-in indicators and the .bsl files found in the
 * Trading Experts and Scripts folders. initialize fills the three lists and wires each button, and
 * a "selected" button is enabled only while its list has a selection. Choosing an indicator hands
 * its name to the MainController given through setMainController, then closes the Stage given
 * through setDialogStage, so both setters must run before the user acts. The robot, script and
 * "new" buttons only log a message.
 */
package com.zalronix.controller;

import com.zalronix.chart.indicator.Indicator;

import com.zalronix.platform.PlatformPaths;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

public class AddComponentsDialogController {

    @FXML
    private TabPane mainTabPane;

    @FXML
    private ListView<String> indicatorsListView;

    @FXML
    private ListView<String> robotsListView;

    @FXML
    private ListView<String> scriptsListView;

    @FXML
    private Button addSelectedIndicatorButton;
    @FXML
    private Button addNewIndicatorButton;
    @FXML
    private Button attachSelectedRobotButton;
    @FXML
    private Button addNewRobotButton;
    @FXML
    private Button runSelectedScriptButton;
    @FXML
    private Button addNewScriptButton;

    /**
     * Closed after an indicator is handed over; while null, the dialog stays open.
     */
    private Stage dialogStage;
    private MainController mainController; // Reference to MainController

    /**
     * Robots and scripts are the .bsl files of the Navigator's Trading folders.
     */
    private static final String ROBOTS_PATH = PlatformPaths.getAppDataDir() + File.separator + "Trading" + File.separator + "Experts";
    /**
     * Both folder paths are built once when the class loads, from whatever
     * PlatformPaths.getAppDataDir returns at that moment.
     */
    private static final String SCRIPTS_PATH = PlatformPaths.getAppDataDir() + File.separator + "Trading" + File.separator + "Scripts";

    /**
     * Sets the MainController instance from which this dialog was called.
     * @param mainController The MainController.
     */
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
        System.out.println("AddComponentsDialogController: MainController reference set.");
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    @FXML
    public void initialize() {
        loadComponents();

        // Setup button actions
        addSelectedIndicatorButton.setOnAction(event -> handleAddSelectedIndicator());
        addNewIndicatorButton.setOnAction(event -> handleAddNewIndicator());
        attachSelectedRobotButton.setOnAction(event -> handleAttachSelectedRobot());
        addNewRobotButton.setOnAction(event -> handleAddNewRobot());
        runSelectedScriptButton.setOnAction(event -> handleRunSelectedScript());
        addNewScriptButton.setOnAction(event -> handleAddNewScript());

        // Enable/disable "add selected" buttons based on ListView selection
        indicatorsListView.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends String> ov, String old_val, String new_val) ->
                addSelectedIndicatorButton.setDisable(new_val == null));

        // Each listener enables its button while an item is selected and disables it when the
        // selection clears to null. Listeners fire only on change, which is why the buttons are
        // also disabled explicitly below.
        robotsListView.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends String> ov, String old_val, String new_val) ->
                attachSelectedRobotButton.setDisable(new_val == null));

        scriptsListView.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends String> ov, String old_val, String new_val) ->
                runSelectedScriptButton.setDisable(new_val == null));
        
        // Initially disable them until something is selected
        addSelectedIndicatorButton.setDisable(true);
        attachSelectedRobotButton.setDisable(true);
        runSelectedScriptButton.setDisable(true);
    }

    /**
     * Indicator names come from NavigatorController's list, while robot and script names are read
     * from disk each time the dialog is built.
     */
    private void loadComponents() {
        // Indicators are the chart's built-ins, as the Navigator lists them.
        indicatorsListView.getItems().addAll(NavigatorController.BUILT_IN_INDICATORS);
        robotsListView.getItems().addAll(getComponentNames(ROBOTS_PATH, ".bsl"));
        scriptsListView.getItems().addAll(getComponentNames(SCRIPTS_PATH, ".bsl"));
    }

    /**
     * Keeps regular files whose name ends with the extension in any letter case, and strips the
     * extension from the name, so "Grid.bsl" becomes "Grid". A missing folder is logged and gives
     * an empty list. Names are sorted in natural String order, so "Zeta" comes before "alpha".
     */
    private List<String> getComponentNames(String directoryPath, String extension) {
        File directory = new File(directoryPath);
        List<String> componentNames = new ArrayList<>();

        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(extension)) {
                    String fileName = file.getName();
                    String componentName = fileName.replace(extension, "");
                    componentNames.add(componentName);
                }
            }
        } else {
            System.err.println("Directory not found or not a directory: " + directoryPath);
        }
        return componentNames.stream().sorted().collect(Collectors.toList());
    }

    /**
     * The null check covers the button being fired while nothing is selected.
     */
    private void handleAddSelectedIndicator() {
        String selectedIndicator = indicatorsListView.getSelectionModel().getSelectedItem();
        if (selectedIndicator != null) {
            System.out.println("Adding selected indicator: " + selectedIndicator);
            openIndicatorPropertiesDialog(selectedIndicator);
        }
    }

    private void handleAddNewIndicator() {
        System.out.println("Adding new indicator (e.g., open file dialog)");
    }

    private void handleAttachSelectedRobot() {
        String selectedRobot = robotsListView.getSelectionModel().getSelectedItem();
        if (selectedRobot != null) {
            System.out.println("Attaching selected robot: " + selectedRobot);
        }
    }

    private void handleAddNewRobot() {
        System.out.println("Adding new robot (e.g., open file dialog)");
    }

    private void handleRunSelectedScript() {
        String selectedScript = scriptsListView.getSelectionModel().getSelectedItem();
        if (selectedScript != null) {
            System.out.println("Running selected script: " + selectedScript);
        }
    }

    private void handleAddNewScript() {
        System.out.println("Adding new script (e.g., open file dialog)");
    }

    /**
     * If the delegate throws, the close is skipped, so the dialog stays open behind the error
     * alert. With no MainController set, the alert is shown and the dialog still closes once it is
     * dismissed.
     */
    private void openIndicatorPropertiesDialog(String indicatorName) {
        try {
            // Delegate the call to MainController to handle adding and opening the indicator dialog
            if (mainController != null) {
                mainController.showIndicatorDialogAndAddToActiveChart(indicatorName);
            } else {
                System.err.println("MainController is not set in AddComponentsDialogController. Cannot open indicator properties dialog.");
                showAlert("Error", "Initialization Error", "Application's main controller is not linked. Cannot open properties dialog.");
            }

            // After delegating, close this ComponentsDialog
            if (dialogStage != null) {
                dialogStage.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Could not open indicator properties", "Failed to load dialog for " + indicatorName + ": " + e.getMessage());
        }
    }

    /**
     * showAndWait blocks the caller until the user dismisses the alert, so the caller's following
     * steps run only after that.
     */
    private void showAlert(String title, String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }

    public void initData(List<Indicator> indicators,
                          Consumer<Indicator> onAdd, Consumer<Indicator> onRemove, Consumer<Indicator> onUpdate) {
    }
    
    public void processOkAction() {
    }
}
