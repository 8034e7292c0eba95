/*
 * Shows one button per ArrowStyle, each with the style's symbol and name, and returns the style
 * the user picks. A click records the style, resets the look of every tile, highlights the clicked
 * one and enables OK. OK starts disabled, so the dialog can only return a style after a click.
 * Cancel and closing the dialog return null.
 */
package com.zalronix.chart.drawing;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

/**
 * حوار اختيار نوع السهم
 */
public class ArrowSelectorDialog extends Dialog<ArrowTool.ArrowStyle> {

    /**
     * Null until a tile is clicked; it is written by the button handlers and read by the result
     * converter.
     */
    private ArrowTool.ArrowStyle selectedStyle = null;

    public ArrowSelectorDialog() {
        setTitle("Select Arrow Type");
        setHeaderText("Choose an arrow type:");

        // إنشاء المحتوى
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setPrefWidth(400);

        // إنشاء شبكة للأسهم
        TilePane arrowGrid = new TilePane();
        arrowGrid.setHgap(10);
        arrowGrid.setVgap(10);
        // Only a layout hint: TilePane may wrap the buttons differently as the width changes.
        arrowGrid.setPrefColumns(4);

        // إضافة خيارات الأسهم
        for (ArrowTool.ArrowStyle style : ArrowTool.ArrowStyle.values()) {
            Button arrowButton = createArrowButton(style);
            arrowGrid.getChildren().add(arrowButton);
        }

        content.getChildren().add(arrowGrid);

        getDialogPane().setContent(content);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // تعطيل زر OK حتى يتم الاختيار
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // Disabled until the first tile click, so pressing OK can never return a null selection.
        okButton.setDisable(true);

        // إرجاع النوع المختار عند الضغط على OK
        setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return selectedStyle;
            }
            // Cancel and closing both return null, so the caller sees null as "no choice".
            return null;
        });
    }

    private Button createArrowButton(ArrowTool.ArrowStyle style) {
        Button button = new Button();
        button.setPrefSize(80, 80);
        // Uses the same style string that the click handler resets to, so unselected tiles look
        // the same before and after any click.
        button.setStyle("-fx-background-color: white; -fx-border-color: #ccc;");

        // إنشاء محتوى الزر
        VBox buttonContent = new VBox(5);
        buttonContent.setAlignment(Pos.CENTER);

        // رمز السهم
        Label symbolLabel = new Label(style.getSymbol());
        symbolLabel.setFont(javafx.scene.text.Font.font("Arial", javafx.scene.text.FontWeight.BOLD, 30));
        // The symbol is drawn in the style's default colour, matching the colour the properties
        // dialog starts from.
        symbolLabel.setTextFill(style.getDefaultColor());

        // اسم السهم
        Label nameLabel = new Label(style.toString());
        nameLabel.setFont(javafx.scene.text.Font.font("Arial", 10));
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(70);

        buttonContent.getChildren().addAll(symbolLabel, nameLabel);
        button.setGraphic(buttonContent);

        // أحداث الزر
        button.setOnAction(e -> {
            selectedStyle = style;

            // تحديث مظهر الأزرار
            button.getParent().getChildrenUnmodifiable().forEach(node -> {
                if (node instanceof Button) {
                    ((Button) node).setStyle("-fx-background-color: white; -fx-border-color: #ccc;");
                }
            });

            // تمييز الزر المختار
            button.setStyle("-fx-background-color: #e3f2fd; -fx-border-color: #2196F3; -fx-border-width: 2;");

            // تفعيل زر OK
            ((Button) getDialogPane().lookupButton(ButtonType.OK)).setDisable(false);
        });

        return button;
    }
}
