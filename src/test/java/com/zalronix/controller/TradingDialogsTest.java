/*
 * Runs the login, New Order, Close and Modify dialogs against one main window and one account from
 * StandIn.demoAccount(), in the order fixed by @Order, because later tests depend on earlier ones.
 * Order 2 opens the 0.10-lot EURUSD buy that orders 3 to 5 find through openTrade, and order 3
 * leaves 0.06 lots of it. Each dialog is built from its FXML the way the main window builds it,
 * its controller wired through setters, then driven by firing buttons and setting spinners on the
 * FX thread. Results are read back from the Trade tab list, the account line labels, the Journal,
 * and chart line objects fetched by reflection.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.integration.StandIn;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.model.Trade;
import com.zalronix.service.JournalService;
import com.zalronix.service.SessionManager;

import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Side;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The trading dialogs against the stand-in broker, opened the way the main window opens them:
 * log in, send a market order, close part of it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TradingDialogsTest {

    /**
     * Element 0 is the account number and element 1 its password, as the login test types them;
     * set once in program().
     */
    private static String[] account;
    /**
     * Shared by every test: the controller of the window built in program(), and its root, which
     * is searched for labels such as #marginLabel.
     */
    private static MainController main;
    private static Parent mainRoot;

    @BeforeAll
    static void program() throws Exception {
        FxTestSupport.startToolkit();
        StandIn.start();
        account = StandIn.demoAccount();
        FXMLLoader loader = FxTestSupport.onFx(() -> {
            // The main window is loaded and shown on the FX thread in a 1200x800 scene, with
            // setPrimaryStage called before show so the controller has its stage when the window
            // appears.
            FXMLLoader l = new FXMLLoader(TradingDialogsTest.class.getResource("/com/zalronix/view/Main.fxml"));
            Parent root = l.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 800));
            ((MainController) l.getController()).setPrimaryStage(stage);
            stage.show();
            return l;
        });
        main = loader.getController();
        mainRoot = loader.getRoot();
    }

    /**
     * Streams a copy of the Trade tab's open trades, so the search runs on a fixed snapshot; gives
     * the first EURUSD trade, or null while there is none, which the waitFor calls rely on.
     */
    private static Trade openTrade() {
        BottomTabsAreaController tabs = BottomTabsAreaController.getInstance();
        return List.copyOf(tabs.getOpenTradesList()).stream()
                .filter(t -> "EURUSD".equals(t.getSymbol())).findFirst().orElse(null);
    }

    @Test
    @Order(1)
    @SuppressWarnings("unchecked")
    void loginRefusesAWrongPasswordThenLogsInAndStoresTheToken() throws Exception {
        // The session is cleared first, so the token checked at the end can only come from this
        // login.
        SessionManager.clearSession();
        FXMLLoader loader = FxTestSupport.onFx(() -> {
            FXMLLoader l = new FXMLLoader(getClass().getResource("/com/zalronix/view/LoginDialog.fxml"));
            DialogPane pane = l.load();
            LoginDialogController c = l.getController();
            c.setMainController(main);
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setDialogPane(pane);
            dialog.show();
            // setupLoginButton comes last, after the dialog is showing and the controller knows
            // both its main controller and its stage.
            c.setDialogStage((Stage) pane.getScene().getWindow());
            c.setupLoginButton(pane);
            return l;
        });
        LoginDialogController controller = loader.getController();
        DialogPane pane = loader.getRoot();
        Label status = (Label) pane.lookup("#statusMessageLabel");
        // Account type and number are filled before each attempt, the number through the combo's
        // editor because it is typed rather than picked from the list.
        Runnable fill = () -> {
            ((ComboBox<String>) pane.lookup("#accountTypeComboBox")).setValue("Demo Account");
            ((ComboBox<String>) pane.lookup("#accountNumberComboBox")).getEditor().setText(account[0]);
        };

        // First attempt: the right account with an x appended to the password, e.g. secret becomes
        // secretx.
        FxTestSupport.runFx(() -> {
            fill.run();
            ((PasswordField) pane.lookup("#passwordField")).setText(account[1] + "x");
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        // A refusal must show Invalid password in the status label, leave the controller logged
        // out and keep the dialog open, so the second attempt can use the same dialog.
        assertTrue(FxTestSupport.waitFor(() -> status.getText() != null && status.getText().contains("Invalid password")),
                String.valueOf(status.getText()));
        assertFalse(controller.isLoggedIn());
        assertTrue(pane.getScene().getWindow().isShowing(), "a refused login keeps the dialog open");

        FxTestSupport.runFx(() -> {
            fill.run();
            ((PasswordField) pane.lookup("#passwordField")).setText(account[1]);
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
        // Success is checked on three sides: the controller, a non-empty SessionManager token, and
        // the MainController reporting the same account number.
        assertTrue(FxTestSupport.waitFor(controller::isLoggedIn));
        assertEquals(account[0], controller.getLoggedInAccountNumber());
        assertNotNull(SessionManager.getAccessToken());
        assertFalse(SessionManager.getAccessToken().isEmpty());
        assertTrue(FxTestSupport.waitFor(() -> account[0].equals(main.getLoggedInAccountNumber())));
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void newOrderRefusesAPendingOrderWithoutPriceAndSendsAMarketOrder() throws Exception {
        // The New Order dialog is opened only once Market Watch has EURUSD prices.
        assertTrue(FxTestSupport.waitFor(() -> MarketWatchAreaController.getInstance().getPricesForSymbol("EURUSD") != null));
        Parent root = newOrderDialog();
        ComboBox<String> type = (ComboBox<String>) root.lookup("#orderTypeComboBox");
        Button place = (Button) root.lookup("#placeOrderButton");

        // A Buy Limit at pending price 0.0 must leave Place Order disabled, so this refusal is
        // checked in the dialog itself, not in a server reply.
        FxTestSupport.runFx(() -> {
            type.setValue("Buy Limit");
            ((Spinner<Double>) root.lookup("#pendingPriceSpinner")).getValueFactory().setValue(0.0);
        });
        assertTrue(place.isDisabled());

        // 100 lots: the server refuses it (not enough money) and the account line keeps the server's margin
        Label margin = FxTestSupport.onFx(() -> (Label) mainRoot.lookup("#marginLabel"));
        // 100 lots of EURUSD at a price near 1.1 need about 100 x 100000 x 1.1 / 100 = 110000 of
        // margin, which the test expects to exceed the account's free margin; the Journal must
        // then show Not enough money.
        FxTestSupport.runFx(() -> {
            type.setValue("Market Execution");
            ((Spinner<Double>) root.lookup("#volumeSpinner")).getValueFactory().setValue(100.0);
            ((Button) root.lookup("#buyButton")).fire();
        });
        assertTrue(FxTestSupport.waitFor(() -> JournalService.getInstance().getEvents().stream()
                .anyMatch(e -> e.getMessage().contains("Not enough money"))));
        // settle(300) lets any account update after the refusal arrive; replace(',', '.') lets the
        // label parse when it is shown with a decimal comma, and 0 confirms no position was
        // opened.
        FxTestSupport.settle(300);
        assertEquals(0, Double.parseDouble(FxTestSupport.onFx(margin::getText).replace(',', '.')), 1e-9);

        // A fresh dialog is opened for the real order instead of reusing the first one.
        Parent again = newOrderDialog();
        FxTestSupport.runFx(() -> {
            ((ComboBox<String>) again.lookup("#orderTypeComboBox")).setValue("Market Execution");
            ((Spinner<Double>) again.lookup("#volumeSpinner")).getValueFactory().setValue(0.10);
            ((Button) again.lookup("#buyButton")).fire();
        });
        assertTrue(FxTestSupport.waitFor(() -> openTrade() != null));
        Trade trade = openTrade();
        // toUpperCase lets both BUY and Buy pass.
        assertEquals("BUY", trade.getType().toUpperCase());
        assertEquals(0.10, trade.getVolume(), 1e-9);
        // the order's margin (0.10 lot x 100000 x price / 1:100) shows in the account line
        double shown = Double.parseDouble(FxTestSupport.onFx(margin::getText).replace(',', '.'));
        // E.g. at an open price of 1.1 the margin is 0.10 x 100000 x 1.1 / 100 = 110.00; the 0.5
        // tolerance covers rounding of the shown figure.
        assertEquals(0.10 * 100000 * trade.getOpenPrice() / 100, shown, 0.5);
    }

    /** The New Order dialog of EURUSD, opened as the Trade tab opens it. */
    private static Parent newOrderDialog() throws Exception {
        // Symbol and account are set before the dialog shows. setDialogReference hands the
        // controller its Dialog, whose only button is Close, since orders go through the
        // controller's own buttons. settle(600) gives the dialog time before callers read its
        // nodes.
        FXMLLoader loader = FxTestSupport.onFx(() -> {
            FXMLLoader l = new FXMLLoader(TradingDialogsTest.class.getResource("/com/zalronix/view/NewOrderDialog.fxml"));
            Parent root = l.load();
            NewOrderDialogController c = l.getController();
            c.setSymbol("EURUSD");
            c.setAccountNumber(account[0]);
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.getDialogPane().setContent(root);
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            c.setDialogReference(dialog);
            dialog.show();
            return l;
        });
        FxTestSupport.settle(600);
        return loader.getRoot();
    }

    @Test
    @Order(3)
    @SuppressWarnings("unchecked")
    void closeDialogClosesPartOfThePosition() throws Exception {
        // Relies on order 2's 0.10-lot trade; its ticket is kept to show later that the same
        // position survives the partial close.
        Trade trade = openTrade();
        assertNotNull(trade);
        String ticket = trade.getTicket();
        FXMLLoader loader = FxTestSupport.onFx(() -> {
            FXMLLoader l = new FXMLLoader(getClass().getResource("/com/zalronix/view/CloseOrderDialog.fxml"));
            Parent root = l.load();
            CloseOrderDialogController c = l.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            c.setDialogStage(stage);
            c.setAccountNumber(account[0]);
            // The controller gets the trade and element 0 of the EURUSD price array from Market
            // Watch.
            c.setTradeDetails(trade, MarketWatchAreaController.getInstance().getPricesForSymbol("EURUSD")[0]);
            stage.show();
            return l;
        });
        Parent root = loader.getRoot();

        // Closing 0.04 of 0.10 lots must report Remaining: 0.06 and leave the same ticket in the
        // Trade tab with a volume of 0.06, within 1e-9.
        FxTestSupport.withMessagesAnswered(() -> {
            ((Spinner<Double>) root.lookup("#closeVolumeSpinner")).getValueFactory().setValue(0.04);
            ((Button) root.lookup("#closeTradeButton")).fire();
        });

        assertTrue(FxTestSupport.messages.stream().anyMatch(m -> m.contains("Remaining: 0.06")),
                FxTestSupport.messages.toString());
        assertTrue(FxTestSupport.waitFor(() -> openTrade() != null && ticket.equals(openTrade().getTicket())
                && Math.abs(openTrade().getVolume() - 0.06) < 1e-9));
    }

    @Test
    @Order(4)
    @SuppressWarnings("unchecked")
    void chartLinesFollowTheModifyDialogAndGoBackWhenTheServerRefusesADrag() throws Exception {
        Trade trade = openTrade();
        SimpleChartController chart = FxTestSupport.onFx(() -> main.openChart("EURUSD", "H1"));
        // The private chartTrades list is read once by reflection; the waits below assume the
        // chart updates this same list object in place.
        List<SimpleChartController.ChartTrade> lines = StandIn.privateField(chart, "chartTrades");
        assertTrue(FxTestSupport.waitFor(() -> lines.size() == 1), "the chart draws the position");
        TableView<Trade> table = StandIn.privateField(BottomTabsAreaController.getInstance(), "tradeTable");
        // The row is matched by identity (==) to this Trade, and its context menu is shown first,
        // so the Modify item belongs to a showing popup.
        MenuItem modify = FxTestSupport.onFx(() -> {
            TableRow<?> row = (TableRow<?>) table.lookupAll(".table-row-cell").stream()
                    .filter(n -> ((TableRow<?>) n).getItem() == trade).findFirst().orElseThrow();
            row.getContextMenu().show(row, Side.BOTTOM, 0, 0);
            return row.getContextMenu().getItems().stream()
                    .filter(i -> "Modify or Delete Order".equals(i.getText())).findFirst().orElseThrow();
        });
        // The popup is hidden before the item fires, as a real click closes the menu; both run
        // later on the FX thread, so a dialog opened by the item cannot hold up this thread.
        Platform.runLater(() -> { modify.getParentPopup().hide(); modify.fire(); });
        // The Modify dialog is found only by its title, Modify Order # followed by the ticket.
        String title = "Modify Order #" + trade.getTicket();
        assertTrue(FxTestSupport.waitFor(() -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle()))));
        Parent dialog = FxTestSupport.onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().orElseThrow()
                .getScene().getRoot());
        // The stop loss is 0.005 below the current price, rounded to 5 decimals, e.g. 1.10234 -
        // 0.005 = 1.09734, below the price of a BUY and so a valid stop.
        double sl = Math.round((trade.getCurrentPrice() - 0.005) * 100000) / 100000.0;
        FxTestSupport.runFx(() -> {
            ((Spinner<Double>) dialog.lookup("#slPriceSpinner")).getValueFactory().setValue(sl);
            ((Button) dialog.lookup("#addSLButton")).fire();
            ((Button) dialog.lookup("#applyButton")).fire();
        });
        // After Add SL and Apply, the one chart line must carry the same stop loss.
        assertTrue(FxTestSupport.waitFor(() -> lines.size() == 1 && Math.abs(lines.get(0).getStopLoss() - sl) < 1e-9));

        // a take profit dragged below the price of a BUY: the server refuses it, the Journal says why and
        // the line goes back to the Trade tab's level
        SimpleChartController.TradeModificationCallback drag = StandIn.privateField(chart, "tradeModificationCallback");
        java.lang.reflect.Field hovered = SimpleChartController.class.getDeclaredField("hoveredTrade");
        hovered.setAccessible(true);
        // hoveredTrade is pointed at the one line, as if the mouse rested on it, so the check at
        // the end can show that the object behind the tooltip was reset too.
        hovered.set(chart, lines.get(0));   // the mouse rests on the line
        // The line's take profit is first moved to sl, below the price, and then modifyTrade is
        // called with that value as tp and null as the stop loss, as a drag would do. The server
        // is expected to refuse it with Invalid take profit in the Journal, and the line's take
        // profit must return to the trade's tp.
        FxTestSupport.runFx(() -> {
            lines.get(0).setTakeProfit(sl);
            drag.modifyTrade(trade.getTicket(), null, sl, account[0], false);
        });
        assertTrue(FxTestSupport.waitFor(() -> JournalService.getInstance().getEvents().stream().anyMatch(e ->
                e.getMessage().startsWith("Modify #" + trade.getTicket() + " EURUSD failed: Invalid take profit"))));
        // Compared with ==, so the line must get exactly the trade's tp back.
        assertTrue(FxTestSupport.waitFor(() -> lines.get(0).getTakeProfit() == trade.getTp()));
        assertEquals(trade.getTp(), ((SimpleChartController.ChartTrade) hovered.get(chart)).getTakeProfit());   // its tooltip
    }

    @Test
    @Order(5)
    void trailingStopAppliedInTheModifyDialogIsShownWhenItOpensAgain() throws Exception {
        // Turns on the trailing stop for the position left by the earlier tests and applies it;
        // the dialog closing counts as acceptance. A second dialog for the same Trade must then
        // show the box ticked.
        Trade trade = openTrade();
        FXMLLoader first = FxTestSupport.show("ModifyTradeDialog.fxml");
        Parent root = first.getRoot();
        FxTestSupport.runFx(() -> {
            ((ModifyTradeDialogController) first.getController()).setTrade(trade);   // it has a stop loss
            ((CheckBox) root.lookup("#trailingStopCheckBox")).setSelected(true);
            ((Button) root.lookup("#applyButton")).fire();
        });
        assertTrue(FxTestSupport.waitFor(() -> !root.getScene().getWindow().isShowing()), "the server accepts it");

        FXMLLoader again = FxTestSupport.show("ModifyTradeDialog.fxml");
        ModifyTradeDialogController controller = again.getController();
        FxTestSupport.runFx(() -> controller.setTrade(trade));
        boolean shown = FxTestSupport.onFx(() -> ((CheckBox) ((Parent) again.getRoot()).lookup("#trailingStopCheckBox")).isSelected());
        // cleanup runs before the assert, so a failed assert cannot skip it.
        FxTestSupport.runFx(controller::cleanup);
        assertTrue(shown);
    }

    @Test
    @Order(6)
    @SuppressWarnings("unchecked")
    void newOrderKeepsAStopLossTypedBelowOne() throws Exception {
        Parent root = newOrderDialog();
        Label price = (Label) root.lookup("#priceLabel");
        // Switching to USDCHF, quoted below 1; the wait until the price label starts with 0.
        // ensures the new symbol's quote is in place before typing.
        FxTestSupport.runFx(() -> ((ComboBox<String>) root.lookup("#symbolComboBox")).setValue("USDCHF"));
        assertTrue(FxTestSupport.waitFor(() -> price.getText().startsWith("0.")));   // quoted near 0.905
        Spinner<Double> sl = (Spinner<Double>) root.lookup("#stopLossSpinner");
        // The stop loss is reset to 0.0, then 0.89000 is typed into the editor and committed as a
        // user's entry would be; the value must come back as 0.89 within 1e-9.
        FxTestSupport.runFx(() -> {
            sl.getValueFactory().setValue(0.0);
            sl.getEditor().setText("0.89000");
            sl.commitValue();
        });
        FxTestSupport.settle(300);
        assertEquals(0.89, sl.getValue(), 1e-9);
    }

    @Test
    @Order(7)
    @SuppressWarnings("unchecked")
    void newOrderKeepsAStopLossUnderADecimalCommaLocale() throws Exception {
        Parent root = newOrderDialog();
        Spinner<Double> sl = (Spinner<Double>) root.lookup("#stopLossSpinner");
        // The default locale is switched to Germany only around the set-and-commit and restored in
        // finally, so later tests see the old locale.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            FxTestSupport.runFx(() -> {
                sl.getValueFactory().setValue(1.1);
                // Under the German locale the spinner's text uses a decimal comma; commitValue
                // parses that text back, and the value must still be 1.1.
                sl.commitValue();   // the shown text is read back, as on Enter or leaving the field
            });
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(1.1, sl.getValue(), 1e-9);
    }
}
