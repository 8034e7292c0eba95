/*
 * Checks the terminal's client singletons and several JavaFX panels against the broker server that
 * StandIn.start runs on loopback: logins, symbols and quotes, chart history, orders, account
 * history, mailbox, password changes, updates and the MT5 bridge server. Setup runs once. It
 * starts the FX toolkit and the server, then loads the BottomTabsArea controller, whose trade
 * lists and account details the tests read, and waits for the client to connect. Each test queues
 * every incoming message as parsed JSON, and await pulls from that queue by message type. Work on
 * JavaFX nodes goes through Platform.runLater, with a CompletableFuture carrying the result back
 * to the test thread.
 */
package com.zalronix.chart.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalronix.chart.simple.OneClickTradePanel;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.chartdata.DomTradePanel;
import com.zalronix.chartdata.HistorySyncService;
import com.zalronix.chartdata.OptionsDialog;
import com.zalronix.controller.BottomTabsAreaController;
import com.zalronix.integration.SimpleHTTPServer;
import com.zalronix.model.Trade;
import com.zalronix.service.JournalService;
import com.zalronix.update.AutoUpdater;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The terminal's client classes against the stand-in broker server. */
class TradingServerTest {

    /**
     * Loaded once in setup and shared by all tests; its open and closed trade lists and account
     * details show how server messages reached the UI.
     */
    private static BottomTabsAreaController tabs;
    /**
     * An instance field, and JUnit makes a new instance for each test method, so every test starts
     * with its own empty queue.
     */
    private final LinkedBlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    /**
     * Parses each raw message into a JsonObject as it arrives, so await can read its type and
     * fields without parsing again.
     */
    private final Consumer<String> collector = text -> received.add(JsonParser.parseString(text).getAsJsonObject());
    /**
     * Taken through getInstance, the same way the loaded controller and StandIn reach them, so
     * connection, session and tick cache carry over from test to test.
     */
    private final IntegrationClient client = IntegrationClient.getInstance();
    private final TradingIntegrationManager manager = TradingIntegrationManager.getInstance();

    @BeforeAll
    static void server() throws Exception {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // for example after another test class started it. Catching it lets setup run in both
            // cases.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
        // Without this, closing the last open window (as the dialog tests do) would shut the FX
        // toolkit down, and every later runLater would never run.
        Platform.setImplicitExit(false);
        // Starts the server and sets the active server in ServerConfig before the FXML loads, so
        // the connection made during loading goes to the StandIn server.
        StandIn.start();
        // FXML has to be loaded on the FX thread. The future hands the controller, or the load
        // error, back to this thread.
        CompletableFuture<BottomTabsAreaController> loaded = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(TradingServerTest.class.getResource("/com/zalronix/view/BottomTabsArea.fxml"));
                loader.load();
                loaded.complete(loader.getController());
            } catch (Exception e) {
                loaded.completeExceptionally(e);
            }
        });
        // A load failure comes back as an ExecutionException, and a hang becomes a
        // TimeoutException after 30 s. Either one fails setup for the whole class.
        tabs = loaded.get(30, TimeUnit.SECONDS);
        // Every test sends over this one connection, so setup fails here if the connection is not
        // up within waitFor's roughly 60 s.
        waitFor(IntegrationClient.getInstance()::isConnected, "connection to the stand-in");
    }

    @BeforeEach
    void listen() {
        // Added for each test and removed after it, so the collector of a finished test stops
        // filling a queue that no one reads.
        client.addMessageHandler(collector);
    }

    @AfterEach
    void stopListening() {
        client.removeMessageHandler(collector);
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Checks up to 600 times with 100 ms sleeps, about 60 s in total, and stops early once the
        // condition holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        // Checks once more after the loop, so a condition that becomes true during the last sleep
        // still passes.
        assertTrue(condition.getAsBoolean(), "timed out waiting for " + what);
    }

    private JsonObject await(String type, Predicate<JsonObject> match) throws InterruptedException {
        // Each call has a 20 s deadline. A message of another type, or one that fails the match,
        // is taken off the queue and lost to later awaits.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Polling for 200 ms at a time lets the deadline be checked again even when nothing
            // arrives.
            JsonObject m = received.poll(200, TimeUnit.MILLISECONDS);
            if (m != null && type.equals(m.get("type").getAsString()) && match.test(m)) return m;
        }
        throw new AssertionError("no " + type + " received");
    }

    private JsonObject login(String account, String password) throws InterruptedException {
        // The manager's session is set before the LOGIN is sent, so the reply and the account data
        // that follow belong to this account in DEMO mode.
        manager.setCurrentSession(account, "DEMO");
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("type", "LOGIN");
        login.put("accountNumber", account);
        login.put("username", account);
        login.put("password", password);
        login.put("accountType", "Demo Account");
        login.put("requestedAccountMode", "DEMO");
        // Clears the queue first, so the LOGIN_RESPONSE matched below answers this send and not an
        // earlier login.
        received.clear();
        assertTrue(client.send(login));
        // Accepts any LOGIN_RESPONSE, success or not, so callers can assert either outcome.
        return await("LOGIN_RESPONSE", m -> true);
    }

    private String[] loggedInDemoAccount() throws Exception {
        // Each call creates a new account, so the trades and balances a test checks start from
        // that account's 10000 balance.
        String[] account = StandIn.demoAccount();
        assertTrue(login(account[0], account[1]).get("success").getAsBoolean());
        // Account details arrive after the login reply, so this waits until the tabs controller
        // shows this account number.
        waitFor(() -> account[0].equals(tabs.getCurrentAccountDetails().getAccountNumber()), "account details");
        return account;
    }

    private Trade open(String ticket) {
        // Iterates over a copy because the FX thread can change the live list meanwhile. Returns
        // null when no open entry has this ticket.
        for (Trade t : List.copyOf(tabs.getOpenTradesList())) if (ticket.equals(t.getTicket())) return t;
        return null;
    }

    /** Waits for a line in the Journal, which adds its events on the FX thread. */
    private static void journalShows(String text) throws InterruptedException {
        // Each check sends the Journal lookup to the FX thread and blocks on join for the answer,
        // so every round of waitFor's loop makes one trip to the FX thread.
        waitFor(() -> {
            CompletableFuture<Boolean> found = new CompletableFuture<>();
            Platform.runLater(() -> found.complete(JournalService.getInstance().getEvents().stream()
                    .anyMatch(e -> e.getMessage().contains(text))));
            return found.join();
        }, "the Journal line " + text);
    }

    @Test
    void loginRefusesAWrongPasswordAndLogsInAndOutADemoAccount() throws Exception {
        String[] account = StandIn.demoAccount();

        // Appending "x" makes the password wrong while the account exists, so the refusal comes
        // from the password check. No session becomes active after it.
        JsonObject refused = login(account[0], account[1] + "x");
        assertFalse(refused.get("success").getAsBoolean());
        assertEquals("Invalid password", refused.get("message").getAsString());
        assertFalse(manager.isIntegrationActive());
        journalShows("Login failed: Invalid password");

        // Logging in again over the same connection works after the refusal.
        JsonObject accepted = login(account[0], account[1]);
        assertTrue(accepted.get("success").getAsBoolean());
        assertFalse(accepted.get("accessToken").getAsString().isEmpty());
        waitFor(manager::isIntegrationActive, "active session");
        journalShows("Login successful: " + account[0]);
        // 10000 is the balance that StandIn.demoAccount sends when it creates the account.
        waitFor(() -> tabs.getCurrentAccountDetails().getBalance() == 10000, "balance of the new account");

        // Clearing the session and preparing for a new login gives a reconnected but
        // unauthenticated client.
        manager.clearCurrentSession();
        client.prepareForNewLogin();
        waitFor(client::isConnected, "reconnection");
        assertFalse(manager.isIntegrationActive());
        received.clear();
        // The send itself succeeds, but with no login on the new connection the server answers
        // with an ERROR that reads "Not logged in".
        assertTrue(manager.loadAccount(account[0]));
        assertEquals("Not logged in", await("ERROR", m -> true).get("message").getAsString());
        journalShows("Not logged in");
    }

    @Test
    void settingsUrlStartUsesTheListedBrokersWebSocket() throws Exception {
        // setProperty returns the previous value, which the finally block puts back (or clears),
        // so later config reads see the setting they saw before this test.
        String previous = System.setProperty("broker.server.url", StandIn.start());
        try {
            // Calls the private constructor for a new ServerConfig that reads the system property
            // from scratch, separate from the shared instance that StandIn.start already set up.
            java.lang.reflect.Constructor<ServerConfig> ctor = ServerConfig.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            ServerConfig fresh = ctor.newInstance();
            // A config started from the settings URL should take the broker id and WebSocket URL
            // of the first listed server. StandIn.start, like the selection dialog, picks the last
            // entry instead.
            ServerDiscovery.ServerInfo listed = ServerDiscovery.fetchServers("stand").get(0);
            assertEquals(listed.brokerId, fresh.getBrokerId());
            assertEquals(listed.wsUrl, fresh.getWsUrl());
        } finally {
            if (previous == null) System.clearProperty("broker.server.url");
            else System.setProperty("broker.server.url", previous);
        }
    }

    @Test
    void symbolsCarryContractDataAndQuotesMove() throws Exception {
        loggedInDemoAccount();
        SymbolDataService symbols = SymbolDataService.getInstance();
        // Symbol data is requested for the broker that StandIn.start made active.
        symbols.requestSymbolsData(ServerConfig.getInstance().getBrokerId());
        waitFor(symbols::isDataLoaded, "symbol list");
        // Contract sizes and digits come from the server's symbol data: 100000 for EURUSD, 100 for
        // XAUUSD, and 3 digits for USDJPY.
        assertEquals(100000, symbols.getSymbol("EURUSD").getContractSize());
        assertEquals(100, symbols.getSymbol("XAUUSD").getContractSize());
        assertEquals(3, symbols.getSymbol("USDJPY").getDigits());

        waitFor(() -> manager.getLastTickFromCache("EURUSD") != null, "first tick");
        // Keeps the first tick, so the next wait compares against a fixed bid and passes only once
        // a later tick has a different one.
        TradingIntegrationManager.PriceTick first = manager.getLastTickFromCache("EURUSD");
        assertTrue(first.ask > first.bid);
        waitFor(() -> manager.getLastTickFromCache("EURUSD").bid != first.bid, "a moving quote");
        assertTrue(manager.hasReceivedFirstPrice());
    }

    /** A symbols reply without its folder list leaves the loaded symbols in place. */
    @Test
    void symbolsStayAfterAReplyWithoutFolders() throws Exception {
        loggedInDemoAccount();
        SymbolDataService symbols = SymbolDataService.getInstance();
        // Clears, requests, and waits for the server's own reply, so the real symbols are loaded
        // before the folderless reply is sent in.
        received.clear();
        symbols.requestSymbolsData(ServerConfig.getInstance().getBrokerId());
        await("SYMBOLS_DATA_RESPONSE", m -> true);
        waitFor(() -> symbols.getSymbol("EURUSD") != null, "symbol list");

        // handleMessage is private. It is called through reflection with a failed reply that has
        // no folders, the same way an incoming message would be handled.
        Method handle = SymbolDataService.class.getDeclaredMethod("handleMessage", String.class);
        handle.setAccessible(true);
        handle.invoke(symbols, "{\"type\":\"SYMBOLS_DATA_RESPONSE\",\"success\":false}");
        assertNotNull(symbols.getSymbol("EURUSD"));
        assertEquals(100000, symbols.getSymbol("EURUSD").getContractSize());
    }

    @Test
    void chartHistoryLoadsAndSyncsFromTheServer() throws Exception {
        HistorySyncService history = HistorySyncService.getInstance();
        // History comes over the HTTP API endpoint, not the socket, so this test needs no login,
        // only the active broker id.
        history.setServerUrl(IntegrationConfig.getInstance().getApiEndpoint());
        history.setBrokerId(ServerConfig.getInstance().getBrokerId());
        history.forceFullSync("GBPUSD", "H1");
        // Thirty days of hourly bars come to 30 × 24 = 720. Waiting for more than 700 leaves room
        // for a few missing hours.
        waitFor(() -> history.getCandles("GBPUSD", "H1").size() > 700, "30 days of H1 candles");

        // A second sync after the full one must succeed. If it fails, its error text becomes the
        // assertion message.
        HistorySyncService.SyncResult again = history.syncSymbol("GBPUSD", "H1");
        assertTrue(again.success, again.error);
        List<com.zalronix.chartdata.LocalHistoryCache.Candle> candles = history.getCandles("GBPUSD", "H1");
        // Each time is required to be strictly later than the one before, which also rules out
        // duplicate candles left by the second sync.
        for (int i = 1; i < candles.size(); i++) {
            assertTrue(candles.get(i).getTime() > candles.get(i - 1).getTime(), "candles in time order");
        }
    }

    @Test
    void ordersOpenModifyCloseAndMoveTheAccountFigures() throws Exception {
        String[] account = loggedInDemoAccount();
        waitFor(() -> manager.getLastTickFromCache("EURUSD") != null, "EURUSD quote");
        // A market buy is priced at the current ask taken from the manager's tick cache.
        double ask = manager.getLastTickFromCache("EURUSD").ask;

        Map<String, Object> buy = new LinkedHashMap<>();
        buy.put("orderId", "T-BUY");
        buy.put("symbol", "EURUSD");
        buy.put("type", "BUY");
        buy.put("volume", 1.0);
        buy.put("price", ask);
        buy.put("stopLoss", 0.0);
        buy.put("takeProfit", 0.0);
        received.clear();
        assertTrue(manager.submitUnifiedTrade(buy));
        // Matches on orderId, because acks for other orders may also be in the queue.
        JsonObject ack = await("TRADE_EXECUTION_ACK", m -> m.get("orderId").getAsString().equals("T-BUY"));
        assertTrue(ack.get("success").getAsBoolean());
        String ticket = ack.get("ticket").getAsString();
        waitFor(() -> open(ticket) != null, "position in the Trade tab");
        Trade position = open(ticket);
        // Expected margin is volume × contract size 100000 × open price ÷ leverage 100. For
        // example, 1.0 lot at 1.10000 gives 1100.00, and the check allows 0.01 of difference.
        double margin = position.getVolume() * 100000 * position.getOpenPrice() / 100;
        waitFor(() -> Math.abs(tabs.getCurrentAccountDetails().getMargin() - margin) < 0.01, "used margin");

        // A buy stop just above the ask fills when the quote rises to it. The seeded quote may walk down
        // for minutes, so one not filled in 5 s is deleted and placed again above the new ask (a refused
        // placement or delete means the quote passed the price first).
        Map<String, Object> stop = new LinkedHashMap<>(buy);
        // Copies the buy, including symbol, type BUY and zero stops, then turns it into a 0.1 lot
        // Buy Stop.
        stop.put("orderType", "Buy Stop");
        stop.put("volume", 0.1);
        // Counts as filled only when the open entry for the ticket has type BUY, not as soon as
        // the ticket appears.
        Predicate<String> filled = t -> open(t) != null && "BUY".equals(open(t).getType());
        String stopTicket = null;
        // At most 30 rounds. The loop ends early once a stop order is known to be filled.
        for (int i = 0; i < 30 && stopTicket == null; i++) {
            String id = "T-STOP" + i;
            stop.put("orderId", id);
            // Two 5-digit points above the current ask. For example, ask 1.08500 puts the stop at
            // 1.08502.
            stop.put("price", manager.getLastTickFromCache("EURUSD").ask + 0.00002);
            assertTrue(manager.submitUnifiedTrade(stop));
            JsonObject placed = await("TRADE_EXECUTION_ACK", m -> m.get("orderId").getAsString().equals(id));
            // A refused placement means the quote already passed the price, so the next round
            // tries again above the new ask.
            if (!placed.get("success").getAsBoolean()) continue;
            String t = placed.get("ticket").getAsString();
            // 50 checks 100 ms apart give each stop order about 5 s to fill.
            for (int w = 0; w < 50 && !filled.test(t); w++) Thread.sleep(100);
            if (filled.test(t)) {
                stopTicket = t;
            } else {
                assertTrue(client.send(new LinkedHashMap<>(Map.of("type", "PENDING_ORDER_DELETE", "ticket", t,
                        "accountNumber", account[0]))));
                // A refused delete means the order filled between the last check and the delete,
                // so its ticket is kept as the filled one.
                if (!await("PENDING_ORDER_DELETE_ACK", m -> m.get("ticket").getAsString().equals(t))
                        .get("success").getAsBoolean()) stopTicket = t;
            }
        }
        assertNotNull(stopTicket, "the stop order never filled");
        // A final copy of the ticket for use in the lambda below.
        String stopFilled = stopTicket;
        waitFor(() -> filled.test(stopFilled), "the stop order to fill");

        double bid = manager.getLastTickFromCache("EURUSD").bid;
        // For a buy, a stop loss 0.0100 below the bid and a take profit 0.0100 above it are valid,
        // so the modify is accepted.
        assertTrue(manager.sendModifyTrade(ticket, bid - 0.0100, bid + 0.0100, account[0], false));
        await("TRADE_MODIFY_ACK", m -> true);
        waitFor(() -> Math.abs(open(ticket).getSl() - (bid - 0.0100)) < 1e-9, "new stop loss");
        // A stop loss above the bid is on the wrong side for a buy. The server answers with
        // TRADE_MODIFY_ERROR, and its message mentions the stop loss.
        assertTrue(manager.sendModifyTrade(ticket, bid + 0.0100, null, account[0], false));
        assertTrue(await("TRADE_MODIFY_ERROR", m -> true).get("message").getAsString().contains("stop loss"));

        // Closing 0.4 of the 1.0 lot leaves 0.6 open under the same ticket and adds the closed
        // part as a history row.
        assertTrue(manager.sendPartialCloseRequest(ticket, 0.4, 0, account[0]));
        waitFor(() -> open(ticket) != null && Math.abs(open(ticket).getVolume() - 0.6) < 1e-9, "partial close");
        Map<String, Object> close = new LinkedHashMap<>();
        close.put("type", "TRADE_CLOSE_REQUEST");
        close.put("ticket", ticket);
        // The same request map is reused, and only its ticket changes between the two closes.
        assertTrue(manager.sendCloseRequest(close));
        close.put("ticket", stopTicket);
        assertTrue(manager.sendCloseRequest(close));
        // Three closed rows: the 0.4 part, the remaining 0.6 of the buy, and the filled stop
        // order.
        waitFor(() -> tabs.getOpenTradesList().isEmpty() && tabs.getClosedTradesList().size() == 3, "closed trades");
        journalShows("Order #" + ticket + " closed");

        double realized = 0;
        // Adds up the profit of each closed row. With nothing left open, the balance should be
        // 10000 plus this sum, within 0.02.
        for (Trade t : List.copyOf(tabs.getClosedTradesList())) realized += t.getProfit();
        double expected = 10000 + realized;
        waitFor(() -> Math.abs(tabs.getCurrentAccountDetails().getBalance() - expected) < 0.02, "balance after closes");
        // With nothing open, equity must equal balance and used margin must be zero.
        assertEquals(tabs.getCurrentAccountDetails().getBalance(), tabs.getCurrentAccountDetails().getEquity(), 1e-9);
        assertEquals(0, tabs.getCurrentAccountDetails().getMargin(), 1e-9);

        CompletableFuture<Map<String, Object>> history = new CompletableFuture<>();
        // The range runs from yesterday at midnight to tomorrow at this time, so it covers today's
        // trades whatever the time of day. The callback completes the future.
        manager.requestHistoryRange(account[0], LocalDate.now().minusDays(1).atStartOfDay().toString(),
                LocalDateTime.now().plusDays(1).toString(), history::complete);
        Map<String, Object> data = history.get(20, TimeUnit.SECONDS);
        assertEquals(3, ((List<?>) data.get("closedTrades")).size());
        @SuppressWarnings("unchecked")
        Map<String, Object> summary = (Map<String, Object>) data.get("historySummary");
        // The server's history summary has to agree with the profit summed from the closed rows in
        // the UI.
        assertEquals(realized, ((Number) summary.get("profit")).doubleValue(), 0.02);
    }

    @Test
    void pendingOrderIsRefusedAtAWrongPriceAndDeleted() throws Exception {
        String[] account = loggedInDemoAccount();
        waitFor(() -> manager.getLastTickFromCache("XAUUSD") != null, "XAUUSD quote");
        // Gold prices are large, so 20 is a price distance and not a number of points.
        double bid = manager.getLastTickFromCache("XAUUSD").bid;
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderId", "P-BAD");
        order.put("symbol", "XAUUSD");
        order.put("type", "SELL");
        order.put("orderType", "Sell Limit");
        order.put("volume", 0.5);
        // A Sell Limit below the bid is on the wrong side of the market, so the server refuses it
        // as an invalid price.
        order.put("price", bid - 20);
        received.clear();
        assertTrue(manager.sendTradeExecution(order));
        assertFalse(await("TRADE_EXECUTION_ACK", m -> m.get("orderId").getAsString().equals("P-BAD"))
                .get("success").getAsBoolean());
        journalShows("Order rejected: Invalid price");

        order.put("orderId", "P-OK");
        // The same order 20 above the bid is valid and stays pending until the price gets there.
        order.put("price", bid + 20);
        assertTrue(manager.sendTradeExecution(order));
        String ticket = await("TRADE_EXECUTION_ACK", m -> m.get("orderId").getAsString().equals("P-OK"))
                .get("ticket").getAsString();
        waitFor(() -> open(ticket) != null && open(ticket).isPending(), "pending order in the Trade tab");

        Map<String, Object> delete = new LinkedHashMap<>();
        delete.put("type", "PENDING_ORDER_DELETE");
        delete.put("ticket", ticket);
        delete.put("accountNumber", account[0]);
        // The delete is sent as a raw client message. The pending entry leaving the open list
        // confirms it.
        assertTrue(client.send(delete));
        waitFor(() -> open(ticket) == null, "pending order deleted");
    }

    /** The chart's one-click BUY opens a position where the volume field shows a decimal comma. */
    @Test
    void oneClickBuyOpensAPositionWithADecimalCommaLocale() throws Exception {
        loggedInDemoAccount();
        waitFor(() -> manager.getLastTickFromCache("EURUSD") != null, "EURUSD quote");
        Locale before = Locale.getDefault();
        CompletableFuture<OneClickTradePanel> panel = new CompletableFuture<>();
        try {
            // With the German locale the panel's volume field shows a decimal comma, such as
            // "0,01". The position must still open at 0.01 lots.
            Locale.setDefault(Locale.GERMANY);
            received.clear();
            Platform.runLater(() -> {
                // The panel is built and its BUY button fired on the FX thread. The future is
                // completed before firing, so the finally block can clean the panel up even if
                // firing fails.
                OneClickTradePanel p = new OneClickTradePanel(new SimpleChartController());
                panel.complete(p);
                p.lookupAll(".button").stream().map(Button.class::cast)
                        .filter(b -> "BUY".equals(b.getText())).findFirst().orElseThrow().fire();
            });
            // Only this panel sends an order in this test, so the first ack is taken as its
            // answer.
            JsonObject ack = await("TRADE_EXECUTION_ACK", m -> true);
            assertTrue(ack.get("success").getAsBoolean());
            String ticket = ack.get("ticket").getAsString();
            waitFor(() -> open(ticket) != null, "position in the Trade tab");
            assertEquals(0.01, open(ticket).getVolume(), 1e-9);
            assertTrue(manager.sendCloseRequest(new LinkedHashMap<>(Map.of("type", "TRADE_CLOSE_REQUEST", "ticket", ticket))));
        } finally {
            Locale.setDefault(before);
            // Runs cleanup on the FX thread only if the panel was ever built.
            if (panel.isDone()) Platform.runLater(panel.get()::cleanup);
        }
    }

    /** The Depth of Market's Buy with a stop loss sends no order while no quote has reached the panel. */
    @Test
    void domBuyBeforeTheFirstQuoteSendsNoOrder() throws Exception {
        String[] account = loggedInDemoAccount();
        received.clear();
        CompletableFuture<Void> pressed = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Made for EURUSD with 5 digits, a point of 0.00001 and contract size 100000. The
                // account is logged in, but no quote has reached this panel yet.
                DomTradePanel dom = new DomTradePanel("EURUSD", 5, 0.00001, 100000);
                // Sets the private stop-loss spinner to 20, so the Buy press comes with a stop
                // loss to place.
                StandIn.<Spinner<Integer>>privateField(dom, "slSpinner").getValueFactory().setValue(20);
                StandIn.<Button>privateField(dom, "buyButton").fire();
                pressed.complete(null);
            } catch (Exception e) {
                pressed.completeExceptionally(e);
            }
        });
        pressed.get(20, TimeUnit.SECONDS);
        // The server answers in order, so an order sent by the press is answered before this.
        client.sendMessage(Map.of("type", "GET_MAILBOX_MESSAGES", "accountNumber", account[0]));
        List<String> replies = new ArrayList<>();
        // Collects the types of all replies up to the mailbox reply, waiting at most 20 s for each
        // one.
        while (!replies.contains("MAILBOX_MESSAGES_RESPONSE")) {
            JsonObject m = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(m, "no MAILBOX_MESSAGES_RESPONSE received");
            replies.add(m.get("type").getAsString());
        }
        assertFalse(replies.contains("TRADE_EXECUTION_ACK"), replies.toString());
    }

    @Test
    void accountHistoryKeepsTheChosenPeriodWhenSnapshotsArrive() throws Exception {
        String[] account = loggedInDemoAccount();
        // A 0.2 lot market buy sent with price 0.0.
        Map<String, Object> buy = new LinkedHashMap<>(Map.of("orderId", "H-BUY", "symbol", "EURUSD", "type", "BUY",
                "volume", 0.2, "price", 0.0));
        received.clear();
        assertTrue(manager.submitUnifiedTrade(buy));
        String ticket = await("TRADE_EXECUTION_ACK", m -> m.get("orderId").getAsString().equals("H-BUY"))
                .get("ticket").getAsString();
        waitFor(() -> open(ticket) != null, "position in the Trade tab");
        // a closed part today; the open rest makes the server send a snapshot every second
        assertTrue(manager.sendPartialCloseRequest(ticket, 0.1, 0, account[0]));
        // The closed 0.1 part is the only row in Account History, and it is dated today.
        waitFor(() -> tabs.getClosedTradesList().size() == 1, "the closed part in Account History");

        // Reaches through two private fields, the account history tab controller and then its
        // table, to get the table's context menu.
        TableView<Trade> table = StandIn.privateField(StandIn.privateField(tabs, "accountHistoryTabController"), "accountHistoryTable");
        MenuItem yesterday = table.getContextMenu().getItems().stream()
                .filter(i -> "Yesterday".equals(i.getText())).findFirst().orElseThrow();
        // Reads the table's items on the FX thread and blocks until the answer comes back.
        BooleanSupplier nothingShown = () -> {
            CompletableFuture<Boolean> empty = new CompletableFuture<>();
            Platform.runLater(() -> empty.complete(table.getItems().isEmpty()));
            return empty.join();
        };
        Platform.runLater(yesterday::fire);
        // Today's part is the only closed trade, so the server's history for yesterday is empty.
        waitFor(nothingShown, "the server's history of yesterday");
        // Keeps the current details object, so the next wait passes only once a newer snapshot has
        // replaced it.
        Object details = tabs.getCurrentAccountDetails();
        waitFor(() -> tabs.getCurrentAccountDetails() != details, "the next account snapshot");
        // Once the snapshot has arrived, the table must still show yesterday's empty list and not
        // go back to today's row.
        assertTrue(nothingShown.getAsBoolean(), "yesterday's rows only");
    }

    @Test
    void mailboxListsMarksReadAndDeletesMessages() throws Exception {
        String[] account = loggedInDemoAccount();
        LinkedBlockingQueue<String> mailbox = new LinkedBlockingQueue<>();
        // Registers a second handler that gets the raw text of mailbox messages, next to the JSON
        // collector.
        client.registerMailboxMessageHandler(mailbox::add);

        received.clear();
        client.sendMessage(Map.of("type", "GET_MAILBOX_MESSAGES", "accountNumber", account[0]));
        JsonObject list = await("MAILBOX_MESSAGES_RESPONSE", m -> true);
        // A new account has exactly one message, an unread welcome that contains the account
        // number.
        assertEquals(1, list.getAsJsonArray("messages").size());
        JsonObject welcome = list.getAsJsonArray("messages").get(0).getAsJsonObject();
        assertTrue(welcome.get("content").getAsString().contains(account[0]));
        assertFalse(welcome.get("isRead").getAsBoolean());
        await("UNREAD_COUNT_RESPONSE", m -> m.get("unreadCount").getAsLong() == 1);
        assertTrue(mailbox.stream().anyMatch(s -> s.contains("\"type\":\"MAILBOX_MESSAGES_RESPONSE\"")));

        // Marking the welcome read should bring the unread count from 1 down to 0.
        client.sendMessage(Map.of("type", "MARK_MESSAGE_READ", "messageId", welcome.get("id").getAsLong()));
        await("UNREAD_COUNT_RESPONSE", m -> m.get("unreadCount").getAsLong() == 0);
        client.sendMessage(Map.of("type", "DELETE_MESSAGE", "messageId", welcome.get("id").getAsLong()));
        // Sent right after the delete. The server answers in order, so this list already reflects
        // the delete.
        client.sendMessage(Map.of("type", "GET_MAILBOX_MESSAGES", "accountNumber", account[0]));
        await("MAILBOX_MESSAGES_RESPONSE", m -> m.getAsJsonArray("messages").size() == 0);
    }

    @Test
    void changePasswordNeedsTheCurrentOneAndTheNewOneLogsIn() throws Exception {
        String[] account = StandIn.demoAccount();
        // changePassword is a private static method, so it is called with a null target. Its
        // arguments are the API URL, account, current password, new password and "master".
        Method change = OptionsDialog.class.getDeclaredMethod("changePassword",
                String.class, String.class, String.class, String.class, String.class);
        change.setAccessible(true);
        String api = ServerConfig.getInstance().getApiUrl();

        // A wrong current password is refused, and the account keeps its password.
        assertFalse((Boolean) change.invoke(null, api, account[0], "wrong", "NewPass123", "master"));
        assertTrue((Boolean) change.invoke(null, api, account[0], account[1], "NewPass123", "master"));

        // After the change, the old password no longer logs in and the new one does.
        assertFalse(login(account[0], account[1]).get("success").getAsBoolean());
        assertTrue(login(account[0], "NewPass123").get("success").getAsBoolean());
    }

    /** The Change Password window shows its progress text while the request is on its way. */
    @Test
    void changePasswordWindowShowsProgressWhileTheRequestRuns() throws Exception {
        String[] account = StandIn.demoAccount();
        CompletableFuture<OptionsDialog> options = new CompletableFuture<>();
        // Runs on the FX thread. The options future is completed before Change is fired, because
        // firing does not return while the Change Password window is open.
        Platform.runLater(() -> {
            OptionsDialog d = new OptionsDialog(null, "StandIn-Demo", account[0], ServerConfig.getInstance().getApiUrl(),
                    new OptionsDialog.Settings());
            d.show();
            options.complete(d);
            // the Server tab's Change opens the window and waits here until it closes
            d.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> "Change".equals(b.getText())).findFirst().orElseThrow().fire();
        });
        options.get(20, TimeUnit.SECONDS);
        // The Change Password window is found by its title among all open windows.
        waitFor(() -> changeWindow() != null, "the Change Password window");
        javafx.stage.Stage window = changeWindow();
        try {
            CompletableFuture<String> shown = new CompletableFuture<>();
            Platform.runLater(() -> {
                // The three password fields come in order: current, new, and confirm.
                List<javafx.scene.control.PasswordField> fields = window.getScene().getRoot().lookupAll(".password-field")
                        .stream().map(javafx.scene.control.PasswordField.class::cast).toList();
                fields.get(0).setText(account[1]);
                fields.get(1).setText("NewPass456");
                fields.get(2).setText("NewPass456");
                window.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                        .filter(b -> "Change".equals(b.getText())).findFirst().orElseThrow().fire();
                // The status is read right after the Change press, in the same FX task, so it
                // shows the text set before the request finishes.
                shown.complete(statusText(window));
            });
            assertEquals("Changing password...", shown.get(30, TimeUnit.SECONDS));
            waitFor(() -> {
                CompletableFuture<String> now = new CompletableFuture<>();
                Platform.runLater(() -> now.complete(statusText(window)));
                // Polls until the status starts with the success mark that statusText looks for.
                return now.join().startsWith("✅");
            }, "the changed password");
        } finally {
            // Both windows are closed on the FX thread, even when an assertion failed.
            Platform.runLater(() -> {
                window.close();
                options.join().close();
            });
        }
    }

    /** Cancel in the Options window leaves the settings the caller passed in as they were. */
    @Test
    void optionsCancelKeepsTheCallersSettings() throws Exception {
        OptionsDialog.Settings settings = new OptionsDialog.Settings();
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            // No API URL is given, since this test only uses the settings and Cancel.
            OptionsDialog d = new OptionsDialog(null, "StandIn-Demo", "1", null, settings);
            d.show();
            // Toggles the Keep personal checkbox and then presses Cancel, both within one FX task.
            d.getScene().getRoot().lookupAll(".check-box").stream().map(javafx.scene.control.CheckBox.class::cast)
                    .filter(c -> c.getText().startsWith("Keep personal")).findFirst().orElseThrow().fire();
            d.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> "Cancel".equals(b.getText())).findFirst().orElseThrow().fire();
            done.complete(null);
        });
        done.get(20, TimeUnit.SECONDS);
        // The assertion expects true, so the checkbox toggle must not reach the caller's Settings
        // object once Cancel is pressed.
        assertTrue(settings.keepPersonalSettings);
    }

    private static javafx.stage.Stage changeWindow() {
        CompletableFuture<javafx.stage.Stage> found = new CompletableFuture<>();
        // Window.getWindows is read on the FX thread. The result is null when no open stage has
        // the title Change Password.
        Platform.runLater(() -> found.complete(javafx.stage.Window.getWindows().stream()
                .filter(w -> w instanceof javafx.stage.Stage st && "Change Password".equals(st.getTitle()))
                .map(javafx.stage.Stage.class::cast).findFirst().orElse(null)));
        return found.join();
    }

    /** The status line: the one label of the window below the password fields. */
    private static String statusText(javafx.stage.Stage window) {
        // Picks the first label whose text starts with one of the four status prefixes, or an
        // empty string if there is none.
        return window.getScene().getRoot().lookupAll(".label").stream().map(javafx.scene.control.Label.class::cast)
                .map(javafx.scene.control.Label::getText)
                .filter(t -> t.startsWith("Changing") || t.startsWith("✅") || t.startsWith("❌") || t.startsWith("⚠"))
                .findFirst().orElse("");
    }

    @Test
    void updateCheckFindsTheNewerReleaseOnTheServer() {
        assertNotNull(com.zalronix.config.BrokerConfig.getInstance().getUpdateServerUrl());
        // StandIn.start put a release on the server whose major version is one above the current
        // one, so the silent check finds an update.
        assertTrue(new AutoUpdater().checkForUpdateSilent());
    }

    /** Runs the update download of the stand-in's release, with or without its hash; the update button's text after it. */
    private static String downloadUpdate(boolean withHash) throws Exception {
        // Reads the release's version, download URL and sha256 from the StandIn server's
        // version.json.
        JsonObject release = JsonParser.parseString(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                StandIn.start() + "/update/version.json")).build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
        AutoUpdater updater = new AutoUpdater();
        Field info = AutoUpdater.class.getDeclaredField("latestVersionInfo");
        info.setAccessible(true);
        // Fills the private latestVersionInfo with just the version, as a finished update check
        // would.
        info.set(updater, Map.<String, Object>of("version", release.get("version").getAsString()));
        Method download = AutoUpdater.class.getDeclaredMethod("downloadAndApplyWindows", String.class, String.class,
                long.class, ProgressBar.class, Label.class, Button.class, Button.class, Stage.class);
        download.setAccessible(true);
        Button updateBtn = new Button("Update Now");
        String userDir = System.getProperty("user.dir");
        // Points user.dir at a new temporary directory for the download and restores it
        // afterwards, so anything resolved against the working directory lands there.
        System.setProperty("user.dir", Files.createTempDirectory("app").toString());
        try {
            // Passes no hash when withHash is false. The window is null and the other controls are
            // new, unattached nodes.
            download.invoke(updater, release.get("downloadUrl").getAsString(), withHash ? release.get("sha256").getAsString() : null,
                    0L, new ProgressBar(), new Label(), updateBtn, new Button(), null);
            // A change in the button text marks the end of the download, whatever the result.
            waitFor(() -> !"Update Now".equals(updateBtn.getText()), "the update download");
        } finally {
            System.setProperty("user.dir", userDir);
        }
        return updateBtn.getText();
    }

    @Test
    void updateDownloadWithoutAHashIsRefused() throws Exception {
        // With no hash to check, the download is refused and the button offers Retry.
        assertEquals("Retry", downloadUpdate(false));
    }

    @Test
    void updateDownloadRecordsNoNewVersionBeforeTheRestart() throws Exception {
        String current = AutoUpdater.getCurrentVersion();
        assertEquals("Restart & Apply", downloadUpdate(true));
        // Reads the version again. An unchanged value shows that the download alone records no new
        // version before the restart.
        AutoUpdater.reloadVersion();
        assertEquals(current, AutoUpdater.getCurrentVersion());
    }

    @Test
    void mt5BridgeServerAnswersOnLoopbackOnlyWithoutAWildcardOrigin() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, and the socket is closed again before
        // the bridge server uses that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SimpleHTTPServer server = new SimpleHTTPServer(port);
        server.start();
        try {
            waitFor(server::isRunning, "the MT5 bridge server");
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                // A bare HTTP/1.1 request sent directly on the socket. readAllBytes returns once
                // the server closes the connection.
                socket.getOutputStream().write("GET /api/mt5/health HTTP/1.1\r\n\r\n".getBytes());
                String reply = new String(socket.getInputStream().readAllBytes());
                assertTrue(reply.contains("\"status\":\"UP\""), reply);
                // The health reply must not include an Access-Control-Allow-Origin header at all.
                assertFalse(reply.contains("Access-Control-Allow-Origin"), reply);
            }
            // another address of this machine, as a host on the network would reach it
            assertThrows(IOException.class, () -> new Socket("127.0.0.2", port).close());
        } finally {
            // Stops the server even when an assertion failed, so its port is released.
            server.stop();
        }
    }
}
