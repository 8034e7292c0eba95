/*
 * Checks stop-loss handling in the modify-trade dialog for a BUY trade. The first test adds three
 * levels and expects only the one below the open price and within the trade's volume to be listed,
 * with the two refusals recorded as messages in order. The second turns on the trailing stop and
 * expects the listed level to move up after the price rises. Both use a symbol without a quote, so
 * the trade's own prices are the reference, and cleanup is called after each run before the table
 * is read.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.model.PartialTarget;
import com.zalronix.model.Trade;

import java.time.LocalDateTime;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModifyTradeDialogControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    @SuppressWarnings("unchecked")
    void stopLossLevelsAreCheckedAgainstPriceAndVolume() throws Exception {
        FXMLLoader loader = FxTestSupport.show("ModifyTradeDialog.fxml");
        ModifyTradeDialogController controller = loader.getController();
        Parent root = loader.getRoot();
        // a symbol without a quote, so the open price is the reference the levels are checked against
        Trade trade = new Trade("EURNOK", "1001", "1001", "BUY", 1.0, 1.10000, "",
                LocalDateTime.now(), List.of(), List.of());
        Spinner<Double> price = (Spinner<Double>) root.lookup("#slPriceSpinner");
        Spinner<Double> volume = (Spinner<Double>) root.lookup("#slVolumeSpinner");
        Button add = (Button) root.lookup("#addSLButton");
        TableView<PartialTarget> table = (TableView<PartialTarget>) root.lookup("#slTableView");

        // The dialog's messages are answered and recorded in FxTestSupport.messages; each refused
        // add leaves one message, the wrong side first and the volume second.
        FxTestSupport.withMessagesAnswered(() -> {
            controller.setTrade(trade);
            // Refused because the level is above the reference price of 1.10000.
            price.getValueFactory().setValue(1.10500);      // above the market: wrong side for a BUY
            volume.getValueFactory().setValue(0.5);
            add.fire();
            price.getValueFactory().setValue(1.09500);
            // Accepted because 1.09500 lies below 1.10000 and 0.5 fits within 1.0.
            add.fire();                                      // accepted
            volume.getValueFactory().setValue(0.6);
            price.getValueFactory().setValue(1.09000);
            // The accepted 0.5 plus the new 0.6 gives 1.1, which exceeds the 1.0 lot.
            add.fire();                                      // 0.5 + 0.6 exceeds the 1.0 lot trade
        });
        controller.cleanup();

        // Only the 1.09500 level may remain, so neither refused add left a row behind.
        assertEquals(1, table.getItems().size());
        assertEquals(1.09500, table.getItems().get(0).getPriceLevel(), 1e-9);
        assertTrue(FxTestSupport.messages.get(0).contains("must be below"), FxTestSupport.messages.toString());
        assertTrue(FxTestSupport.messages.get(1).contains("cannot exceed"), FxTestSupport.messages.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void trailedStopLevelsShowInTheTable() throws Exception {
        FXMLLoader loader = FxTestSupport.show("ModifyTradeDialog.fxml");
        ModifyTradeDialogController controller = loader.getController();
        Parent root = loader.getRoot();
        Trade trade = new Trade("EURNOK", "1002", "1002", "BUY", 1.0, 1.10000, "",
                LocalDateTime.now(), List.of(new PartialTarget(1.09500, 1.0)), List.of());
        trade.setCurrentPrice(1.10000);
        TableView<PartialTarget> table = (TableView<PartialTarget>) root.lookup("#slTableView");

        FxTestSupport.runFx(() -> {
            controller.setTrade(trade);
            ((CheckBox) root.lookup("#trailingStopCheckBox")).setSelected(true);   // 10 pips, step 1
            trade.setCurrentPrice(1.10300);                                       // 30 pips in profit
        });
        // The 1200 ms settle gives the trailing stop time to react: at a price of 1.10300 with a
        // 10-pip trail, the stop moves from 1.09500 to 1.10300 − 0.00100 = 1.10200.
        FxTestSupport.settle(1200);
        // cleanup runs on the FX thread here, only after the trail has had time to move.
        FxTestSupport.runFx(controller::cleanup);

        // the stop trails 10 pips under the price, in the list the table shows and Apply sends
        assertEquals(1.10200, table.getItems().get(0).getPriceLevel(), 1e-9);
    }
}
