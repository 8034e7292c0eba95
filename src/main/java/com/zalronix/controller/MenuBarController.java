/*
 * Handles the menu bar's FXML actions by passing them to MainController, which is set through
 * setMainController after the FXML is loaded. Each handler checks for the reference on every call:
 * without it most show an information alert, while Exit ends the JVM directly. Both About entries
 * open the same About dialog. Three actions only show a placeholder alert.
 */
package com.zalronix.controller;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

/**
 * Controller for the menu bar.
 * This controller is responsible for all menu bar interactions and actions.
 * It receives a reference to the MainController to delegate complex actions.
 */
public class MenuBarController
{

    /**
     * Null until setMainController is called, so menu items used before that get the fallback
     * behaviour instead of throwing.
     */
    private MainController mainController;

    public void setMainController(MainController mainController)
    {
        this.mainController = mainController;
        System.out.println("MenuBarController: MainController reference set.");
    }

    @FXML
    private void handleNewOrder(ActionEvent event)
    {
        if (mainController != null)
        {
            // A new order from the menu always opens with EURUSD preselected.
            mainController.openNewOrderDialogWithSymbol("EURUSD");
        } else
        {
            showAlert("MainController is not set. Cannot open New Order dialog.");
        }
    }

    @FXML
    private void handleOpenAccount(ActionEvent event)
    {
        if (mainController != null)
        {
            mainController.handleOpenAccount(event);
        } else
        {
            showAlert("MainController is not set. Cannot open Account dialog.");
        }
    }

    @FXML
    private void handleExportHistory(ActionEvent event)
    {
        if (mainController != null)
        {
            mainController.handleExportToCSV(event);
        } else
        {
            showAlert("MainController is not set. Cannot export history.");
        }
    }

    @FXML
    private void handleExit(ActionEvent event)
    {
        if (mainController != null)
        {
            mainController.handleExit(event);
        } else
        {
            // Unlike the other handlers, which show an alert, Exit without a controller ends the
            // JVM at once with status 0.
            System.exit(0);
        }
    }

    @FXML
    private void handleAbout(ActionEvent event)
    {
        if (mainController != null)
        {
            mainController.showAboutDialog();
        } else
        {
            showAlert("MainController is not set. Cannot show About dialog.");
        }
    }

    @FXML
    private void handleInsertAction1(ActionEvent event)
    {
        showAlert("Insert Action 1 not implemented yet.");
    }

    @FXML
    private void handleChartsAction1(ActionEvent event)
    {
        showAlert("Charts Action 1 not implemented yet.");
    }

    @FXML
    private void handleOptions(ActionEvent event)
    {
        if (mainController != null)
        {
            mainController.showOptionsDialog();
        } else
        {
            showAlert("MainController is not set. Cannot open Options dialog.");
        }
    }

    @FXML
    private void handleWindowAction1(ActionEvent event)
    {
        showAlert("Window Action 1 not implemented yet.");
    }

    @FXML
    private void handleHelpAbout(ActionEvent event)
    {
        if (mainController != null)
        {
            mainController.showAboutDialog();
        } else
        {
            showAlert("MainController is not set. Cannot show About dialog.");
        }
    }

    /**
     * showAndWait blocks the calling handler until the alert is dismissed, so it must run on the
     * JavaFX thread; every caller here is an FXML action handler, which runs there. A null header
     * leaves only the message text.
     */
    private void showAlert(String message)
    {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Information");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

}
