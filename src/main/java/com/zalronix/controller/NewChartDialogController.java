/*
 * Holds a chart dialog's stage and symbol, and pushes the symbol to the heading label, the
 * embedded chart area and the window title. setDialogStage must be called before setSymbol,
 * because the title is set only when the stage is already known.
 */
package com.zalronix.controller;

import com.zalronix.chart.controller.ChartAreaController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class NewChartDialogController implements Initializable {

    @FXML private Label chartSymbolLabel;
    @FXML private ChartAreaController chartAreaController;

    private Stage dialogStage;
    private String currentSymbol;

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setSymbol(String symbol) {
        this.currentSymbol = symbol;

        // The chart area receives the symbol only when the label has also been injected.
        if (chartSymbolLabel != null) {
            chartSymbolLabel.setText(symbol + " Chart");
            if (chartAreaController != null) {
                chartAreaController.setSymbol(symbol);
            }
        }

        if (dialogStage != null) {
            dialogStage.setTitle("Chart - " + symbol);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Nothing to initialize
    }
}
