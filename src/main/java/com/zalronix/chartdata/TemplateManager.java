package com.zalronix.chartdata;

import com.zalronix.model.ChartTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javafx.scene.control.Alert;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Saves and loads ChartTemplate objects with Java serialization, and every outcome is also
 * reported to the user in an alert.
 */
public class TemplateManager {

    private static final String TEMPLATE_GLOB = "*.tpl";
    private static final String TEMPLATE_FILTER_DESCRIPTION = "Chart Templates (*.tpl)";

    // Classes that may appear in a serialized chart template
    private static final String TEMPLATE_CLASS_FILTER
            = "com.bstrade.**;java.lang.*;java.util.*;java.time.*;java.math.*;!*";

    /**
     * Resolved once at class load from the "user.home" system property.
     */
    private static final File USER_HOME_DIR = new File(System.getProperty("user.home"));
    private static final File APP_DATA_DIR = new File(USER_HOME_DIR, "ZalroNixApp");
    private static final File TEMPLATES_DIR = new File(APP_DATA_DIR, "Templates");

    /**
     * Only tries to create the templates folder and logs on failure. The file dialogs still point
     * at it later, so a missing folder is not caught here.
     */
    public TemplateManager() {
        if (!TEMPLATES_DIR.exists()) {
            if (TEMPLATES_DIR.mkdirs()) {
                System.out.println("TemplateManager: Created default templates directory at: " + TEMPLATES_DIR.getAbsolutePath());
            } else {
                System.err.println("TemplateManager: Failed to create default templates directory at: " + TEMPLATES_DIR.getAbsolutePath());
            }
        } else {
            System.out.println("TemplateManager: Default templates directory already exists at: " + TEMPLATES_DIR.getAbsolutePath());
        }
    }

    /**
     * Saves the given ChartTemplate object to a .tpl file chosen by the user.
     *
     * @param template The ChartTemplate object to save.
     * @param owner The primary stage or parent window for the FileChooser dialog.
     * @return true if the template was saved successfully, false otherwise
     * (e.g., user cancelled, an error occurred).
     */
    public boolean saveTemplate(ChartTemplate template, Window owner) {
        // A null template is refused before any dialog opens.
        if (template == null) {
            System.err.println("TemplateManager: Cannot save a null template.");
            showAlert(Alert.AlertType.ERROR, "Save Error", "Cannot save an empty template.", owner);
            return false;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Chart Template");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(TEMPLATE_FILTER_DESCRIPTION, "*.tpl");
        fileChooser.getExtensionFilters().add(extFilter);

        // --- Default File Name Setup ---
        String defaultFileName = "untitled.tpl"; // Fallback
        if (template.getTemplateName() != null && !template.getTemplateName().trim().isEmpty()) {
            // Sanitize name for use as a filename
            defaultFileName = template.getTemplateName().trim().replaceAll("[^a-zA-Z0-9\\-_\\.]", "_") + ".tpl";
        }
        fileChooser.setInitialFileName(defaultFileName);
        fileChooser.setInitialDirectory(TEMPLATES_DIR);

        // --- Show Save Dialog ---
        File file = fileChooser.showSaveDialog(owner);

        if (file != null) {
            // Name the template after the chosen file if it is blank or still the default name
            if (template.getTemplateName() == null || template.getTemplateName().trim().isEmpty() || template.getTemplateName().equals("MyTemplate")) {
                // The regex strips only the last extension, so "a.b.tpl" gives "a.b".
                template.setTemplateName(file.getName().replaceFirst("[.][^.]+$", "")); // Use filename without extension
            }

            // The name is set before writing, so a renamed template is stored under its new name.
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
                oos.writeObject(template);
                System.out.println("TemplateManager: Template saved successfully to: " + file.getAbsolutePath());
                showAlert(Alert.AlertType.INFORMATION, "Template Saved", "Template '" + template.getTemplateName() + "' saved successfully.", owner);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("TemplateManager: Error saving template to file - " + e.getMessage());
                showAlert(Alert.AlertType.ERROR, "Save Error", "Failed to save template: " + e.getMessage(), owner);
                return false;
            }
        } else {
            System.out.println("TemplateManager: Save template operation cancelled by user.");
            return false; // User cancelled the dialog
        }
    }

    /**
     * Opens a FileChooser dialog for the user to select a .tpl file, loads it,
     * and returns the ChartTemplate object.
     *
     * @param owner The primary stage or parent window for the FileChooser
     * dialog.
     * @return The loaded ChartTemplate object, or null if the user cancels or
     * an error occurs.
     */
    public ChartTemplate loadTemplate(Window owner) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Chart Template");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(TEMPLATE_FILTER_DESCRIPTION, "*.tpl");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialDirectory(TEMPLATES_DIR);

        File file = fileChooser.showOpenDialog(owner);

        if (file != null) {
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
                // The filter must be set before readObject, because it only checks classes read
                // after it is in place.
                ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(TEMPLATE_CLASS_FILTER));
                Object loadedObject = ois.readObject();

                // Any other object that passes the filter is rejected here with an error alert and
                // a null result.
                if (loadedObject instanceof ChartTemplate loadedTemplate) {
                    System.out.println("TemplateManager: Template loaded successfully from: " + file.getAbsolutePath());
                    // If the loaded template has no name, use the filename
                    if (loadedTemplate.getTemplateName() == null || loadedTemplate.getTemplateName().trim().isEmpty()) {
                        // Only fills in a blank name. Unlike saving, a stored "MyTemplate" name is
                        // kept.
                        loadedTemplate.setTemplateName(file.getName().replaceFirst("[.][^.]+$", ""));
                    }
                    showAlert(Alert.AlertType.INFORMATION, "Template Loaded", "Template '" + loadedTemplate.getTemplateName() + "' loaded successfully.", owner);
                    return loadedTemplate;
                } else {
                    System.err.println("TemplateManager: Loaded file is not a valid ChartTemplate instance.");
                    showAlert(Alert.AlertType.ERROR, "Load Error", "The selected file is not a valid chart template.", owner);
                    return null;
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                System.err.println("TemplateManager: Error loading template from file - " + e.getMessage());
                showAlert(Alert.AlertType.ERROR, "Load Error", "Failed to load template: " + e.getMessage(), owner);
                return null;
            }
        } else {
            System.out.println("TemplateManager: Load template operation cancelled by user.");
            return null;
        }
    }

    // Utility method to show alerts
    private void showAlert(Alert.AlertType alertType, String title, String message, Window owner) {
        // showAndWait blocks until the dialog is dismissed, so this must run on the JavaFX
        // application thread.
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (owner != null) {
            alert.initOwner(owner); // Set owner for modality
        }
        alert.showAndWait();
    }
}
