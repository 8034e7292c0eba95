/*
 * Renders the Inputs table's icon column as a rounded, bold, white-on-colour badge whose
 * background comes from the row's InputParameter type colour, and blanks any cell that shows no
 * row.
 */
package com.zalronix.chartdata;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

/**
 * Draws the coloured type badge (N, D, ab, ✓...) of an input parameter.
 */
class IconCell extends TableCell<IndicatorDialog.InputParameter, String> {
    @Override
    protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        // Cells are reused while scrolling, so an empty cell must drop its old badge. The row item
        // is also required, because the colour lives on the parameter and is not part of the cell
        // value.
        if (empty || value == null || getTableRow() == null ||
                getTableRow().getItem() == null) {
            setGraphic(null);
            setText(null);
            setStyle("-fx-background-color: transparent;");
            return;
        }

        IndicatorDialog.InputParameter input =
                getTableRow().getItem();
        Label iconLabel = new Label(value);
        iconLabel.setStyle("-fx-background-color: " + input.getIconColor() + "; " +
                "-fx-text-fill: white; " +
                "-fx-font-weight: bold; " +
                "-fx-padding: 2 6; " +
                "-fx-background-radius: 10;");
        setGraphic(iconLabel);
        setText(null);
        setAlignment(Pos.CENTER);
        setStyle("-fx-background-color: transparent;");
    }
}
