/*
 * Loads a dialog pane from an FXML resource and passes the tool and the chart controller to its
 * FXML controller through init before showing it. The dialog is owned by the chart's window, is
 * titled with the tool's class name, and blocks until it is closed.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

/**
 * A universal dialog for editing properties of various drawing tools.
 */
public class ToolPropertiesDialog extends Dialog<Void> {

    public static void showFor(AbstractDrawingTool tool, ChartAreaController controller) {
        try {
            FXMLLoader loader = new FXMLLoader(
                ToolPropertiesDialog.class.getResource("/com/zalronix/view/ToolPropertiesDialog.fxml")
            );
            DialogPane dialogPane = loader.load();

            ToolPropertiesDialogController dialogController = loader.getController();
            // init runs before the dialog is shown, so the form already holds the tool's values
            // when it appears.
            dialogController.init(tool, controller);

            Dialog<Void> dialog = new Dialog<>();
            dialog.setDialogPane(dialogPane);
            // The owner window is reached through the chart root pane's scene, so that pane must
            // already be in a displayed scene.
            dialog.initOwner(controller.getChartRootPane().getScene().getWindow());
            dialog.setTitle("خصائص الأداة: " + tool.getClass().getSimpleName());

            dialog.showAndWait();

        } catch (Exception e) {
            // Any failure, including a missing FXML resource or a load error, is printed, and no
            // dialog is shown.
            e.printStackTrace();
        }
    }
}
