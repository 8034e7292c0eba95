package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.model.TradingAccountDetails;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.RadioButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TradingAccountDetailsControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    void choicesAreRequiredAndBuildTheDetails() throws Exception {
        FXMLLoader loader = FxTestSupport.show("TradingAccountDetails.fxml");
        TradingAccountDetailsController controller = loader.getController();
        Parent root = loader.getRoot();

        FxTestSupport.withMessagesAnswered(controller::processInput);
        assertFalse(controller.isDialogResult());
        assertTrue(FxTestSupport.messages.stream().anyMatch(m -> m.contains("Account Type is required")),
                FxTestSupport.messages.toString());

        FxTestSupport.runFx(() -> {
            ((RadioButton) root.lookup("#ecnAccountRadio")).setSelected(true);
            ((RadioButton) root.lookup("#eurCurrencyRadio")).setSelected(true);
            ((RadioButton) root.lookup("#mt4Radio")).setSelected(true);
            assertTrue(controller.processInput());
        });
        TradingAccountDetails details = controller.getTradingAccountDetails();
        assertEquals("ECN", details.getAccountType());
        assertEquals("EUR", details.getCurrency());
        assertEquals("1:100", details.getLeverage());
    }
}
