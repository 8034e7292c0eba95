/*
 * Shows an input parameter's variable name as plain, padded black text, and clears the text of
 * empty cells so a reused cell keeps no stale name.
 */
package com.zalronix.chartdata;

import javafx.scene.control.TableCell;

class VariableCell extends TableCell<IndicatorDialog.InputParameter, String> {
    @Override
    protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        if (empty || value == null) {
            setText(null);
            setStyle("-fx-background-color: transparent;");
        } else {
            setText(value);
            setStyle("-fx-background-color: transparent; -fx-text-fill: #000000; -fx-padding: 5 10;");
        }
    }
}
