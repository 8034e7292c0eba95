/*
 * Tests the terminal's bottom tabs: the trade list, Exposure, Account History, Journal and
 * Mailbox. Each test loads the FXML view through FxTestSupport, changes it on the FX thread, then
 * reads controls and private fields back. Private controllers and tables are reached with
 * privateField, and private methods with call. Every test but the last uses local data only. The
 * last starts StandIn, logs in a demo account, and expects its orders, hedge and closes to come
 * back as table changes, which is why any server session is ended before and after each test.
 * waitFor polls for those asynchronous results for up to about 30 seconds.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.zalronix.chart.integration.StandIn.privateField;

import com.zalronix.chart.integration.IntegrationClient;
import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.model.ExposureEntry;
import com.zalronix.model.JournalEvent;
import com.zalronix.model.Trade;
import com.zalronix.service.JournalService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import javafx.geometry.Side;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BottomTabsAreaControllerTest {

    /**
     * A new temporary folder per test, for the CSV, HTML and journal files.
     */
    @TempDir Path dir;

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    /** A server session left by another test would keep replacing the terminal's trades. */
    @BeforeEach
    @AfterEach
    void endServerSession() {
        // Both calls are skipped when no account is in session, so tests that never logged in
        // leave the client alone.
        if (TradingIntegrationManager.getInstance().getCurrentSessionAccountNumber() != null) {
            TradingIntegrationManager.getInstance().clearCurrentSession();
            IntegrationClient.getInstance().prepareForNewLogin();
        }
    }

    private static BottomTabsAreaController loadTabs() throws Exception {
        return FxTestSupport.show("BottomTabsArea.fxml").getController();
    }

    /**
     * Invokes the first method in getDeclaredMethods with a matching name and parameter count,
     * without checking parameter types. Only methods declared on the target's own class are
     * searched, not inherited ones. Exceptions thrown by the method arrive wrapped in
     * InvocationTargetException. AlertEditorDialogControllerTest uses it too.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void tradesAndPendingOrdersShowInTradeTabAndPositionsInExposure() throws Exception {
        BottomTabsAreaController tabs = loadTabs();
        FxTestSupport.runFx(() -> {
            // The second trade's type is lower-case sell, so the netting below must treat it as a
            // sell.
            tabs.addTradeDirectly("1001", "2026.12.18 10:00", "BUY", 1.0, "EURUSD", 1.1, 0.0, 0.0, 0.0, 0.0, 0.0);
            tabs.addTradeDirectly("1002", "2026.12.18 10:05", "sell", 0.4, "EURUSD", 1.1, 0.0, 0.0, 0.0, 0.0, 0.0);
            tabs.addPendingOrder("SELL_LIMIT", "GBPUSD", 1.3, 0.2);
        });

        List<Trade> open = tabs.getOpenTradesList();
        // Two positions plus the pending order make three open entries, with the order last. Its
        // SELL_LIMIT code comes back as Sell Limit.
        assertEquals(3, open.size());
        Trade pending = open.get(2);
        assertEquals("Sell Limit", pending.getType());
        assertTrue(pending.isPending());
        assertEquals(1.3, pending.getOpenPrice());
        assertEquals(0.2, pending.getVolume());

        TableView<ExposureEntry> exposure = privateField(privateField(tabs, "exposureTabController"), "exposureTable");
        assertEquals(1, exposure.getItems().size(), "pending orders carry no exposure");
        ExposureEntry eurusd = exposure.getItems().get(0);
        assertEquals("EURUSD", eurusd.getSymbol());
        assertEquals("Long", eurusd.getNetPositionType());
        // Net EURUSD is 1.0 bought minus 0.4 sold, which is 0.6 Long. The pending GBPUSD order
        // adds no row.
        assertEquals(0.6, eurusd.getNetVolume(), 1e-9);

        // the row menu of a position still offers Close after the table refreshes (every tick does)
        TableView<Trade> trades = privateField(tabs, "tradeTable");
        ContextMenu menu = FxTestSupport.onFx(() -> {
            // Finds the rendered row whose item is the first position, compared by identity.
            TableRow<?> row = (TableRow<?>) trades.lookupAll(".table-row-cell").stream()
                    .filter(n -> ((TableRow<?>) n).getItem() == open.get(0)).findFirst().orElseThrow();
            // The menu is shown before refresh, so the check covers a menu that is already open
            // when the table redraws its rows.
            row.getContextMenu().show(row, Side.BOTTOM, 0, 0);
            trades.refresh();
            return row.getContextMenu();
        });
        // Gives the refresh 300 ms to take effect before Close Order is read.
        FxTestSupport.settle(300);
        MenuItem close = menu.getItems().stream().filter(i -> "Close Order".equals(i.getText())).findFirst().orElseThrow();
        assertFalse(close.isDisable());
        // Hides the menu so it does not stay open into later tests.
        FxTestSupport.runFx(menu::hide);
    }

    /** The Market Watch whose ticks the bottom tabs follow; loaded first, as in the main window. */
    private static MarketWatchAreaController marketWatch() throws Exception {
        return FxTestSupport.show("MarketWatchArea.fxml").getController();
    }

    @Test
    void tickMovesThePriceAndLeavesTheProfitOfTheServersSnapshot() throws Exception {
        MarketWatchAreaController mw = marketWatch();
        BottomTabsAreaController tabs = loadTabs();
        // A 0.1-lot USDJPY buy opened at 150.0. Its profit of 13.31 is set directly, as a server
        // snapshot would give it.
        Trade position = new Trade("USDJPY", "3001", "3001", "BUY", 0.1, 150.0, "", LocalDateTime.now(), 0, 0, 0, 0, 0);
        position.setProfit(13.31);
        FxTestSupport.runFx(() -> tabs.setOpenTrades(List.of(position)));
        FxTestSupport.runFx(() -> mw.updatePriceFromIntegration("USDJPY", 150.2, 150.21, 0));
        FxTestSupport.settle(200);
        // The tick moves the current price to the bid, 150.2, but the profit stays 13.31. Equity
        // is expected to equal that profit.
        assertEquals(150.2, position.getCurrentPrice());
        assertEquals(13.31, position.getProfit());
        assertEquals(13.31, tabs.getCurrentAccountDetails().getEquity(), 1e-9);
    }

    @Test
    void exposureRowMenuActsOnItsSymbolAfterATick() throws Exception {
        MarketWatchAreaController mw = marketWatch();
        BottomTabsAreaController tabs = loadTabs();
        FxTestSupport.runFx(() -> tabs.addTradeDirectly("3101", "2026.12.18 10:00", "BUY", 0.3, "EURUSD", 1.1, 0.0, 0.0, 0.0, 0.0, 0.0));
        // The menu is opened before the tick, so the item fired belongs to a menu built on the old
        // price.
        ContextMenu menu = exposureRowMenu(tabs);
        FxTestSupport.runFx(() -> mw.updatePriceFromIntegration("EURUSD", 1.1010, 1.1012, 0));
        FxTestSupport.settle(300);
        MenuItem hedge = menu.getItems().stream().filter(i -> i.getText().startsWith("Close Hedge Gap")).findFirst().orElseThrow();
        // Hides the menu before firing the item, as a click on it would. Message boxes are
        // answered, so the handler cannot block the test.
        FxTestSupport.withMessagesAnswered(() -> { menu.hide(); hedge.fire(); });
        // The message must name an offsetting trade for EURUSD, the row's symbol.
        assertTrue(FxTestSupport.messages.stream().anyMatch(m -> m.contains("offsetting trade for EURUSD")),
                FxTestSupport.messages.toString());
    }

    /** The first Exposure row's menu, shown. */
    private static ContextMenu exposureRowMenu(BottomTabsAreaController tabs) throws Exception {
        TableView<ExposureEntry> exposure = privateField(privateField(tabs, "exposureTabController"), "exposureTable");
        return FxTestSupport.onFx(() -> {
            TableRow<?> row = (TableRow<?>) exposure.lookupAll(".table-row-cell").stream()
                    .filter(n -> ((TableRow<?>) n).getItem() != null).findFirst().orElseThrow();
            row.getContextMenu().show(row, Side.BOTTOM, 0, 0);
            return row.getContextMenu();
        });
    }

    @Test
    void closedTradeReachesAccountHistoryAndItsExports() throws Exception {
        BottomTabsAreaController tabs = loadTabs();
        FxTestSupport.runFx(() -> {
            // Trade 2001 is a 0.5-lot buy opened at 1.1 with a stop loss of 1.09 and a take profit
            // of 1.12. It is then closed at 1.105 with a profit of 250.0.
            tabs.addTradeDirectly("2001", "2026.12.18 09:00", "BUY", 0.5, "EURUSD", 1.1, 1.09, 1.12, 0.0, 0.0, 0.0);
            tabs.markTradeClosed("2001", 1.105, 250.0);
        });
        assertTrue(tabs.getOpenTradesList().isEmpty());
        assertEquals(1, tabs.getClosedTradesList().size());

        AccountHistoryTabController history = FxTestSupport.onFx(() -> privateField(tabs, "accountHistoryTabController"));
        File csv = dir.resolve("history.csv").toFile();
        File html = dir.resolve("history.html").toFile();
        FxTestSupport.runFx(() -> {
            try {
                // Both report writers are private methods that take the output file, so they are
                // reached through call on the FX thread.
                call(history, "generateCSVReport", csv);
                call(history, "generateHTMLReport", html);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one trade row.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("2001,EURUSD,BUY,0.50,"), lines.get(1));
        // Volume prints with two decimals (0.50) and prices with five (1.10500, 1.09000, 1.12000),
        // followed by the profit with two (250.00). The close price comes before the stop loss and
        // take profit.
        assertTrue(lines.get(1).contains(",1.10500,1.09000,1.12000,250.00,"), lines.get(1));
        String report = Files.readString(html.toPath());
        assertTrue(report.contains("<td>2001</td>") && report.contains("$250.00"), report);
    }

    @Test
    @SuppressWarnings("unchecked")
    void journalFiltersByLevelAndSearchAndSavesToFile() throws Exception {
        // JournalService is a shared singleton, so other tests' events may already be in the
        // table. The assertions allow for this by filtering to ERROR or searching for 4711.
        JournalService journal = JournalService.getInstance();
        Parent root = FxTestSupport.show("JournalTab.fxml").getRoot();
        FxTestSupport.runFx(() -> {
            journal.logInfo("TRADE", "order 4711 opened");
            journal.logError("NETWORK", "connection lost");
        });
        // Waits for the logged events to reach the table.
        FxTestSupport.settle(200);
        TableView<JournalEvent> table = (TableView<JournalEvent>) root.lookup("#journalTable");
        ComboBox<String> level = (ComboBox<String>) root.lookup("#levelFilterCombo");
        TextField search = (TextField) root.lookup("#searchField");

        FxTestSupport.runFx(() -> level.getSelectionModel().select("ERROR"));
        // The ERROR view must be non-empty and hold only ERROR events.
        assertFalse(table.getItems().isEmpty());
        assertTrue(table.getItems().stream().allMatch(e -> e.getLevel().equals("ERROR")));

        // Level goes back to All before the search, so the search alone narrows the table to the
        // single 4711 event, whose category is TRADE.
        FxTestSupport.runFx(() -> { level.getSelectionModel().select("All"); search.setText("4711"); });
        assertEquals(1, table.getItems().size());
        assertEquals("TRADE", table.getItems().get(0).getCategory());

        Path saved = dir.resolve("journal.log");
        journal.saveToFile(saved);
        assertTrue(Files.readString(saved).contains("order 4711 opened"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void mailboxListsServerMessagesMarksReadOnSelectAndDeletes() throws Exception {
        javafx.fxml.FXMLLoader loader = FxTestSupport.show("Mailbox.fxml");
        MailboxController mailbox = loader.getController();
        Parent root = loader.getRoot();
        // The controller's private handler for server messages is called directly with a JSON
        // reply, so no connection is needed.
        java.util.function.Consumer<String> fromServer = privateField(mailbox, "messageHandler");
        // Two unread messages: id 7, Welcome, and id 8, Margin. Welcome stays first in the list.
        fromServer.accept("{\"type\":\"MAILBOX_MESSAGES_RESPONSE\",\"messages\":["
                + "{\"id\":7,\"sender\":\"Broker\",\"subject\":\"Welcome\",\"content\":\"Hi\",\"isRead\":false,\"createdAt\":\"2026-12-18T09:00:00\"},"
                + "{\"id\":8,\"sender\":\"Risk\",\"subject\":\"Margin\",\"content\":\"Check\",\"isRead\":false,\"createdAt\":\"2026-12-17T09:00:00\"}]}");
        FxTestSupport.settle(300);
        javafx.scene.control.ListView<com.zalronix.model.MailMessage> list =
                (javafx.scene.control.ListView<com.zalronix.model.MailMessage>) root.lookup("#messagesListView");
        javafx.scene.control.Label unread = (javafx.scene.control.Label) root.lookup("#unreadCountLabel");
        assertEquals(2, list.getItems().size());
        assertEquals("Welcome", list.getItems().get(0).getSubject());
        assertEquals(7L, list.getItems().get(0).getId());
        assertEquals("2", unread.getText());

        // Selecting Welcome marks it read and drops the unread count from 2 to 1.
        FxTestSupport.runFx(() -> list.getSelectionModel().select(0));
        FxTestSupport.settle(300);
        assertTrue(list.getItems().get(0).isRead());
        assertEquals("1", unread.getText());

        // Delete removes the selected message, Welcome, and leaves Margin.
        FxTestSupport.runFx(() -> ((javafx.scene.control.Button) root.lookup("#deleteButton")).fire());
        FxTestSupport.settle(300);
        assertEquals(1, list.getItems().size());
        assertEquals("Margin", list.getItems().get(0).getSubject());
    }

    /** JSON escapes become their characters, and a style block over several lines is not shown as text. */
    @Test
    void mailboxShowsEscapedCharactersAndHidesAMultiLineStyleBlock() throws Exception {
        javafx.fxml.FXMLLoader loader = FxTestSupport.show("Mailbox.fxml");
        Parent root = loader.getRoot();
        java.util.function.Consumer<String> fromServer = privateField(loader.getController(), "messageHandler");
        // The Java literal keeps the JSON escapes as text, so the handler must turn the unicode
        // escape into é in the subject and the \n sequences into line breaks inside the style
        // block.
        fromServer.accept("{\"type\":\"MAILBOX_MESSAGES_RESPONSE\",\"messages\":[{\"id\":9,\"sender\":\"Broker\","
                + "\"subject\":\"Caf\\u00e9\",\"htmlContent\":\"<style>\\nbody {color:red}\\n</style><p>Hello</p>\","
                + "\"isRead\":false,\"createdAt\":\"2026-12-18T09:00:00\"}]}");
        FxTestSupport.settle(300);
        FxTestSupport.runFx(() -> ((javafx.scene.control.ListView<?>) root.lookup("#messagesListView")).getSelectionModel().select(0));
        // The body is shown in a WebView whose fx:id is messageContentLabel.
        javafx.scene.web.WebEngine page = ((javafx.scene.web.WebView) root.lookup("#messageContentLabel")).getEngine();
        // The WebView loads its page asynchronously, so the check waits until a p element exists.
        FxTestSupport.waitFor(() -> page.getDocument() != null && page.getDocument().getElementsByTagName("p").getLength() > 0);
        assertEquals("Café", ((javafx.scene.control.Label) root.lookup("#messageSubjectLabel")).getText());
        // The trimmed body text is only Hello, so none of the style rules appear as text.
        assertEquals("Hello", FxTestSupport.onFx(() -> page.executeScript("document.body.textContent.trim()")));
    }

    @Test
    void exposureHedgeCloseAllCloseSymbolAndChartPendingOrdersGoThroughTheServer() throws Exception {
        com.zalronix.chart.integration.StandIn.start();
        BottomTabsAreaController tabs = loadTabs();
        IntegrationClient client = IntegrationClient.getInstance();
        TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
        // After StandIn.start and loading the tabs, the client must report connected before the
        // login is sent.
        waitFor(client::isConnected);
        String[] account = com.zalronix.chart.integration.StandIn.demoAccount();
        // The session is set on the manager before the LOGIN request goes out.
        manager.setCurrentSession(account[0], "DEMO");
        client.send(new java.util.HashMap<>(java.util.Map.of("type", "LOGIN", "accountNumber", account[0],
                "username", account[0], "password", account[1], "requestedAccountMode", "DEMO")));
        // Login counts as done once the account details show the demo account's number.
        waitFor(() -> account[0].equals(tabs.getCurrentAccountDetails().getAccountNumber()));
        for (double volume : new double[]{0.3, 0.2}) {
            // Two market BUYs of 0.3 and 0.2 lots at price 0.0. String concatenation makes their
            // order ids B0.3 and B0.2.
            manager.submitUnifiedTrade(new java.util.HashMap<>(java.util.Map.of("orderId", "B" + volume,
                    "symbol", "EURUSD", "type", "BUY", "volume", volume, "price", 0.0)));
        }
        waitFor(() -> tabs.getOpenTradesList().size() == 2);
        TableView<ExposureEntry> exposure = privateField(privateField(tabs, "exposureTabController"), "exposureTable");
        // Together the buys are 0.5 lots long, which Exposure shows as Long once it updates.
        waitFor(() -> exposure.getItems().stream().anyMatch(e -> "Long".equals(e.getNetPositionType())));

        // A 0.5-lot SELL exactly offsets the 0.5 long. The result is three open trades, and every
        // Exposure row must read Flat.
        FxTestSupport.runFx(() -> tabs.requestHedgeGapClosure("EURUSD", "SELL", 0.5));
        waitFor(() -> tabs.getOpenTradesList().size() == 3
                && exposure.getItems().stream().allMatch(e -> "Flat".equals(e.getNetPositionType())));

        FxTestSupport.runFx(tabs::handleCloseAllBuyOrders);
        // Closing all buys moves both to the closed list and leaves only the SELL open.
        waitFor(() -> tabs.getOpenTradesList().size() == 1 && tabs.getClosedTradesList().size() == 2);
        assertEquals("SELL", tabs.getOpenTradesList().get(0).getType());

        double bid = manager.getLastTickFromCache("EURUSD").bid;
        // The sell limit is placed 0.01 above the last cached EURUSD bid.
        FxTestSupport.runFx(() -> tabs.addPendingOrder("SELL_LIMIT", "EURUSD", bid + 0.01, 0.1));
        // Waits until a pending entry's ticket no longer starts with #. That entry is the one
        // asserted below.
        waitFor(() -> tabs.getOpenTradesList().stream().anyMatch(t -> t.isPending() && !t.getTicket().startsWith("#")));
        Trade pending = tabs.getOpenTradesList().stream().filter(Trade::isPending).findFirst().orElseThrow();
        assertEquals("Sell Limit", pending.getType());
        assertEquals(bid + 0.01, pending.getOpenPrice(), 1e-9);

        // Exposure's row menu closes the symbol's positions once confirmed; its pending order stays
        ContextMenu menu = exposureRowMenu(tabs);
        MenuItem closeSymbol = menu.getItems().stream().filter(i -> i.getText().equals("Close All Trades for Symbol")).findFirst().orElseThrow();
        FxTestSupport.withMessagesAnswered(() -> { menu.hide(); closeSymbol.fire(); });
        // Closing the symbol first asks to confirm closing all EURUSD trades.
        assertTrue(FxTestSupport.messages.stream().anyMatch(m -> m.contains("close all EURUSD trades?")), FxTestSupport.messages.toString());
        // The SELL joins the closed list (2 to 3), and the pending order stays as the only open
        // entry.
        waitFor(() -> tabs.getClosedTradesList().size() == 3 && tabs.getOpenTradesList().size() == 1);
        assertTrue(tabs.getOpenTradesList().get(0).isPending());
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 300 polls 100 ms apart, about 30 seconds in all. The final check runs once more,
        // so a condition that becomes true during the last sleep still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
