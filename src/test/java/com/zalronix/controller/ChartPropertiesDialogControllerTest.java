/*
 * Loads the chart properties dialog in a shown stage, gives it a fresh ChartTemplate, picks a
 * color scheme and the line chart type through its controls, and checks two things: that the
 * template the controller hands back carries that scheme's colors and chart type, and that the
 * dialog's stylesheet is attached.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.model.ChartTemplate;
import com.zalronix.model.ChartType;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChartPropertiesDialogControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    @SuppressWarnings("unchecked")
    void colorSchemeAndChartTypeReachTheEditedTemplate() throws Exception {
        FXMLLoader loader = FxTestSupport.show("ChartPropertiesDialog.fxml");
        ChartPropertiesDialogController controller = loader.getController();
        Parent root = loader.getRoot();

        // The control changes and the read-back run in one FX-thread task, so listeners fired by
        // setValue and setSelected have already run when getEditedTemplate builds its result.
        ChartTemplate edited = FxTestSupport.onFx(() -> {
            controller.setTemplate(new ChartTemplate("Default"));
            ((ComboBox<String>) root.lookup("#colorSchemeComboBox")).setValue("Green on Black");
            ((RadioButton) root.lookup("#lineChartRadio")).setSelected(true);
            return controller.getEditedTemplate();
        });
        // Lets queued FX work finish before the scene's stylesheets are read.
        FxTestSupport.settle(200);

        // Green on Black gives a black background and green bull candles.
        assertEquals(Color.web("#000000"), edited.getBackgroundColor());
        assertEquals(Color.web("#00FF00"), edited.getBullCandleColor());
        assertEquals(ChartType.LINE, edited.getChartType());
        assertTrue(root.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("chart-properties-dialog.css")));
    }
}
