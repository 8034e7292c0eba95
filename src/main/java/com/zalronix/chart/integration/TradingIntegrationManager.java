/*
 * Turns trading actions into JSON messages for the single IntegrationClient and turns the server's
 * replies back into state. Every outgoing message gets the session's account number when it has
 * none, and every incoming one is parsed into a map and routed by its "type". Replies for an
 * account other than the locked session account are dropped, except price updates, which fill a
 * per-symbol cache holding the latest tick. Account snapshots become AccountDetails and Trade rows
 * for the account panel, the bottom tabs and the BSL bridge, with bottom-tab changes posted to the
 * FX thread. History requests are matched to their replies through a request id and a map of
 * waiting callbacks.
 */
package com.zalronix.chart.integration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.bsl.runtime.BSLTradingBridge;
import com.zalronix.chartdata.JournalLog;
import com.zalronix.controller.AccountInfoController;
import com.zalronix.controller.BottomTabsAreaController;
import com.zalronix.controller.MainController;
import com.zalronix.model.AccountDetails;
import com.zalronix.model.Trade;

import javafx.application.Platform;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Trading traffic with the broker server over the IntegrationClient: orders, closes, modifications
 * and history requests go out; the server's answers are routed to the parts that wait for them
 * (BSLTradingBridge, BSLEngine, the bottom tabs). Every price tick is kept per symbol for robots.
 * Login replies, orders sent, accepted or refused, and closes are written to the Journal.
 */
public class TradingIntegrationManager {

    /** The last quote of a symbol; high and low are null when the server sent none. */
    public static class PriceTick {
        public final String symbol;
        public final double bid;
        public final double ask;
        public final Double high;
        public final Double low;
        /**
         * The message's timestamp truncated to a long; 0 when the message had none.
         */
        public final long timestamp;

        public PriceTick(String symbol, double bid, double ask, Double high, Double low, long timestamp) {
            this.symbol = symbol;
            this.bid = bid;
            this.ask = ask;
            this.high = high;
            this.low = low;
            this.timestamp = timestamp;
        }
    }

    /**
     * Created lazily by the synchronized getInstance, so only one instance ever registers a
     * handler on the client.
     */
    private static TradingIntegrationManager instance;

    private final Gson gson = new Gson();
    /**
     * Gson reads into this type as nested maps and lists, with every JSON number as a Double; str
     * and num below undo that, so a ticket sent as 12345 is read back as "12345" and not
     * "12345.0".
     */
    private final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
    /**
     * Holds only the latest tick per symbol; each PRICE_UPDATE replaces the entry for its symbol.
     */
    private final Map<String, PriceTick> tickCache = new ConcurrentHashMap<>();
    /**
     * Callbacks waiting for ACCOUNT_HISTORY_RESPONSE, keyed by the requestId each request carries;
     * an entry leaves the map when its answer arrives or when its send fails.
     */
    private final Map<String, Consumer<Map<String, Object>>> historyCallbacks = new ConcurrentHashMap<>();

    /**
     * Volatile because the message handler writes and reads these on the client's thread while
     * callers set and read them from their own threads.
     */
    private volatile String sessionAccount;
    private volatile String sessionMode;
    private volatile boolean loggedIn;
    /**
     * Starts true and changes only when a successful LOGIN_RESPONSE carries a boolean eaAllowed.
     */
    private volatile boolean eaAllowed = true;
    private volatile boolean firstPriceReceived;

    private TradingIntegrationManager() {
        // Runs once, since the constructor is only reached through getInstance; from then on every
        // message the client receives reaches handleMessage on the client's thread.
        IntegrationClient.getInstance().addMessageHandler(this::handleMessage);
    }

    public static synchronized TradingIntegrationManager getInstance() {
        if (instance == null) {
            instance = new TradingIntegrationManager();
        }
        return instance;
    }

    // ==================== STATE ====================

    public boolean isConnected() {
        return IntegrationClient.getInstance().isConnected();
    }

    /** Connected and logged in to a trade account. */
    public boolean isIntegrationActive() {
        // The connection is checked live on each call, while loggedIn stays true from a successful
        // LOGIN_RESPONSE until the account changes or clearCurrentSession runs.
        return isConnected() && loggedIn;
    }

    public boolean isEAAllowed() {
        return eaAllowed;
    }

    /** True once a price has come in; SymbolDataService counts them also from before this manager existed. */
    public boolean hasReceivedFirstPrice() {
        return firstPriceReceived || SymbolDataService.getInstance().getPriceUpdateCount() > 0;
    }

    /** Locks the session to one account; answers for other accounts are ignored. */
    public void setCurrentSession(String accountNumber, String mode) {
        // Switching to another account drops the login flag until that account's LOGIN_RESPONSE
        // arrives; setting the same account again keeps it, and a null account leaves it as it is.
        if (accountNumber != null && !accountNumber.equals(sessionAccount)) loggedIn = false;
        sessionAccount = accountNumber;
        sessionMode = mode;
    }

    public void clearCurrentSession() {
        sessionAccount = null;
        sessionMode = null;
        loggedIn = false;
    }

    public String getCurrentSessionAccountNumber() {
        return sessionAccount;
    }

    public PriceTick getLastTickFromCache(String symbol) {
        // A null symbol returns null before the lookup, because ConcurrentHashMap rejects null
        // keys.
        return symbol == null ? null : tickCache.get(symbol);
    }

    // ==================== REQUESTS ====================

    /** Asks for the account's details, positions, pending orders and closed trades. */
    public boolean loadAccount(String accountNumber) {
        // A null accountNumber here makes send fall back to the session account.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("type", "GET_ACCOUNT_DATA");
        request.put("accountNumber", accountNumber);
        return send(request);
    }

    /** A market or pending order; the payload's "type" is the side (BUY/SELL). */
    public boolean sendTradeExecution(Map<String, Object> trade) {
        // Copied so the caller's map is not changed; "side" keeps a side the caller already gave,
        // else takes BUY/SELL from "type", which is then overwritten with the message type.
        Map<String, Object> message = new LinkedHashMap<>(trade);
        message.putIfAbsent("side", trade.get("type"));
        message.put("type", "TRADE_EXECUTION");
        boolean sent = send(message);
        // The Journal shows the order type for pending orders and the side otherwise: orderType
        // "BUY_LIMIT" logs as BUY_LIMIT, while "MARKET" with type "SELL" logs as SELL. Nothing is
        // logged when the send fails.
        String orderType = str(trade.get("orderType"));
        if (sent) JournalLog.logOrderSent(str(trade.get("symbol")), orderType.matches("(?i).*(limit|stop).*")
                ? orderType : str(message.get("side")), num(trade.get("volume")), num(trade.get("price")));
        return sent;
    }

    /** The same order path for market and pending orders; the order type tells them apart. */
    public boolean submitUnifiedTrade(Map<String, Object> trade) {
        return sendTradeExecution(trade);
    }

    /** A close, partial close (TRADE_PARTIAL_CLOSE) or batch close (TRADE_CLOSE_BATCH_REQUEST). */
    public boolean sendCloseRequest(Map<String, Object> request) {
        Map<String, Object> message = new LinkedHashMap<>(request);
        // Only supplies a default type, so a caller's TRADE_PARTIAL_CLOSE or
        // TRADE_CLOSE_BATCH_REQUEST goes out unchanged.
        message.putIfAbsent("type", "TRADE_CLOSE_REQUEST");
        return send(message);
    }

    public boolean sendPartialCloseRequest(String ticket, double lots, double price, String accountNumber) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "TRADE_PARTIAL_CLOSE");
        message.put("ticket", ticket);
        // The lot count goes out under both volume and volumeToClose.
        message.put("volume", lots);
        message.put("volumeToClose", lots);
        message.put("closePrice", price);
        message.put("accountNumber", accountNumber);
        message.put("timestamp", System.currentTimeMillis());
        return send(message);
    }

    /** New stop loss and take profit (null leaves one unchanged) of a position or pending order. */
    public boolean sendModifyTrade(String ticket, Double stopLoss, Double takeProfit, String accountNumber,
                                   boolean pendingOrder) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "TRADE_MODIFY_REQUEST");
        message.put("ticket", ticket);
        message.put("accountNumber", accountNumber);
        // A null level is left out of the message entirely rather than sent as null.
        if (stopLoss != null) message.put("sl", stopLoss);
        if (takeProfit != null) message.put("tp", takeProfit);
        message.put("pendingOrder", pendingOrder);
        message.put("timestamp", System.currentTimeMillis());
        return send(message);
    }

    /** Closed trades between two ISO local date-times; the answer goes to the callback on the FX thread. */
    public void requestHistoryRange(String accountNumber, String fromIso, String toIso,
                                    Consumer<Map<String, Object>> callback) {
        // The id goes out with the request and comes back in the reply, where it picks this
        // callback.
        String requestId = "H" + System.nanoTime();
        // Stored before sending so that a reply arriving right away still finds its callback.
        historyCallbacks.put(requestId, callback);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "GET_ACCOUNT_HISTORY");
        message.put("requestId", requestId);
        message.put("accountNumber", accountNumber);
        message.put("from", fromIso);
        message.put("to", toIso);
        // A failed send removes the entry, so the callback is not called for that request.
        if (!send(message)) historyCallbacks.remove(requestId);
    }

    private boolean send(Map<String, Object> message) {
        // Fills the account only when the key is missing or null; this writes into the map passed
        // in, which every caller above builds fresh or copies.
        if (message.get("accountNumber") == null && sessionAccount != null) {
            message.put("accountNumber", sessionAccount);
        }
        return IntegrationClient.getInstance().send(message);
    }

    // ==================== ANSWERS ====================

    private void handleMessage(String text) {
        Map<String, Object> m;
        try {
            // Text that isn't a JSON object makes Gson throw and the message is dropped; empty
            // text parses to null and is dropped just below.
            m = gson.fromJson(text, mapType);
        } catch (Exception e) {
            return;
        }
        if (m == null) return;
        String type = str(m.get("type"));
        String account = str(m.get("accountNumber"));
        // With session account 1001 locked, a reply for 1002 is ignored, a reply without
        // accountNumber is handled and prices always pass; with no session locked, every message
        // passes.
        if (!account.isEmpty() && sessionAccount != null && !account.equals(sessionAccount)
                && !"PRICE_UPDATE".equals(type)) {
            return;
        }
        switch (type) {
            case "PRICE_UPDATE" -> onPrice(m);
            case "LOGIN_RESPONSE" -> onLogin(m);
            case "ACCOUNT_DATA" -> onAccountData(m);
            // A missing ticket reaches the bridge as 0 and a missing message as "".
            case "TRADE_EXECUTION_ACK" -> {
                if (Boolean.TRUE.equals(m.get("success"))) JournalLog.logOrderAccepted(str(m.get("ticket")));
                else JournalLog.logOrderRejected(str(m.get("message")));
                bridge(b -> b.onOrderResponse(str(m.get("orderId")),
                        (long) num(m.get("ticket")), Boolean.TRUE.equals(m.get("success")), str(m.get("message"))));
            }
            case "TRADE_CLOSE_ACK" -> {
                if (Boolean.TRUE.equals(m.get("success"))) JournalLog.logOrderClosed(str(m.get("ticket")), num(m.get("profit")));
                else JournalLog.logOrderRejected(str(m.get("message")));
                bridge(b -> b.onCloseResponse(str(m.get("ticket")),
                        Boolean.TRUE.equals(m.get("success")), str(m.get("message"))));
            }
            // Runs on the FX thread because it reads the Trade tab's rows and asks the charts to
            // redraw; the symbol is "" when the tabs don't exist or no open row has that ticket.
            case "TRADE_MODIFY_ERROR" -> Platform.runLater(() -> {
                BottomTabsAreaController tabs = BottomTabsAreaController.getInstance();
                String ticket = str(m.get("ticket"));
                String symbol = tabs == null ? "" : tabs.getOpenTradesList().stream().filter(t -> ticket.equals(t.getTicket()))
                        .map(Trade::getSymbol).findFirst().orElse("");
                com.zalronix.service.JournalService.getInstance().log(
                        com.zalronix.model.JournalEvent.tradeModifyFailed(ticket, symbol, str(m.get("message"))));
                // A refused chart-line drag leaves its level on the chart; the charts draw the Trade tab's levels again.
                MainController main = MainController.getInstance();
                if (main != null) main.pushTradesToAllCharts();
            });
            case "ERROR" -> JournalLog.logError("TRADE", str(m.get("message")));
            case "ACCOUNT_HISTORY_RESPONSE" -> {
                // Removed rather than read, so each callback serves one reply and a reply with an
                // unknown or repeated id is ignored.
                Consumer<Map<String, Object>> callback = historyCallbacks.remove(str(m.get("requestId")));
                if (callback != null) Platform.runLater(() -> callback.accept(m));
            }
            default -> { }
        }
    }

    private void onPrice(Map<String, Object> m) {
        String symbol = str(m.get("symbol"));
        // Ticks without a symbol are skipped; a missing bid or ask is stored as 0.
        if (symbol.isEmpty()) return;
        // Null rather than 0 when absent or not a number, so readers can tell a missing high or
        // low from a price.
        Double high = m.get("high") instanceof Number n ? n.doubleValue() : null;
        Double low = m.get("low") instanceof Number n ? n.doubleValue() : null;
        tickCache.put(symbol, new PriceTick(symbol, num(m.get("bid")), num(m.get("ask")), high, low,
                (long) num(m.get("timestamp"))));
        firstPriceReceived = true;
    }

    private void onLogin(Map<String, Object> m) {
        if (!Boolean.TRUE.equals(m.get("success"))) {
            // Only a string reason is passed on; anything else becomes null.
            JournalLog.logLoginFailed(m.get("message") instanceof String reason ? reason : null);
            return;
        }
        // The account filter in handleMessage has already passed this reply, so it names the
        // session account or no account at all.
        loggedIn = true;
        JournalLog.logLoginSuccess(str(m.get("accountNumber")));
        // The BSL engine is told of the new permission as well; if that fails, the error is logged
        // and the flag keeps its new value.
        if (m.get("eaAllowed") instanceof Boolean allowed) {
            eaAllowed = allowed;
            try {
                BSLEngine.getInstance().onTradingPermissionsUpdate(allowed);
            } catch (Exception e) {
                System.err.println("⚠️ Trading permissions not applied: " + e.getMessage());
            }
        }
    }

    /** The account snapshot the server sends after a login and after every change. */
    @SuppressWarnings("unchecked")
    private void onAccountData(Map<String, Object> m) {
        // A missing or non-object account block gives an empty map, so every figure below reads as
        // 0 or "".
        Map<String, Object> a = m.get("account") instanceof Map ? (Map<String, Object>) m.get("account") : Map.of();
        AccountDetails details = new AccountDetails();
        details.setAccountNumber(str(m.get("accountNumber")));
        details.setBalance(num(a.get("balance")));
        details.setEquity(num(a.get("equity")));
        details.setMargin(num(a.get("margin")));
        details.setFreeMargin(num(a.get("freeMargin")));
        details.setMarginLevel(num(a.get("marginLevel")));
        details.setProfit(num(a.get("profit")));
        details.setCredit(num(a.get("credit")));
        details.setCurrency(str(a.get("currency")));
        details.setLeverage(str(a.get("leverage")));
        // The mode comes from setCurrentSession, not from the message.
        details.setServerMode(sessionMode);

        List<Trade> open = trades(m.get("openTrades"));
        List<Trade> pending = trades(m.get("pendingOrders"));
        List<Trade> closed = trades(m.get("closedTrades"));
        // Counts open positions only, because the pending orders are appended after the sum.
        double volume = 0;
        for (Trade t : open) volume += t.getVolume();
        details.setTotalVolume(volume);
        // The Trade tab gets positions and pending orders in one list, positions first.
        open.addAll(pending);

        bridge(b -> {
            b.updateCachedAccountData(details.getBalance(), details.getEquity(), details.getFreeMargin(),
                    details.getMargin(), details.getProfit(), details.getLeverageAsInt(), details.getCurrency());
            b.notifyPendingOrdersDeleted(pending.size());
        });
        AccountInfoController info = AccountInfoController.getInstance();
        // Skipped while the account panel doesn't exist.
        if (info != null) {
            info.updateAccountInfo(details);
            info.updateClientName(str(m.get("name")));
        }
        Platform.runLater(() -> {
            BottomTabsAreaController tabs = BottomTabsAreaController.getInstance();
            if (tabs == null) return;
            tabs.setCurrentAccountDetails(details);
            updateOpenTrades(tabs, open);
            tabs.setClosedTrades(closed);
        });
    }

    /** Same tickets and types as shown: the rows are updated in place (keeps the selection); else replaced. */
    private void updateOpenTrades(BottomTabsAreaController tabs, List<Trade> fresh) {
        List<Trade> shown = tabs.getOpenTradesList();
        // Rows match position by position: shown [1 BUY, 2 SELL] against fresh [1 BUY, 2 SELL]
        // updates in place, while fresh [2 SELL, 1 BUY] or a different count replaces the whole
        // list.
        boolean same = shown.size() == fresh.size();
        for (int i = 0; same && i < fresh.size(); i++) {
            same = fresh.get(i).getTicket().equals(shown.get(i).getTicket())
                    && fresh.get(i).getType().equals(shown.get(i).getType());
        }
        if (!same) {
            tabs.setOpenTrades(fresh);
            return;
        }
        // Only volume, SL, TP and open price move a chart line; changes in current price, profit
        // and swap just refresh the table.
        boolean linesMoved = false;
        for (int i = 0; i < fresh.size(); i++) {
            Trade from = fresh.get(i);
            Trade to = shown.get(i);
            linesMoved |= to.getVolume() != from.getVolume() || to.getSl() != from.getSl()
                    || to.getTp() != from.getTp() || to.getOpenPrice() != from.getOpenPrice();
            to.setVolume(from.getVolume());
            to.setSl(from.getSl());
            to.setTp(from.getTp());
            to.setOpenPrice(from.getOpenPrice());
            to.setCurrentPrice(from.getCurrentPrice());
            to.setProfit(from.getProfit());
            to.setSwap(from.getSwap());
        }
        tabs.refreshTradesTable();
        // The charts' trade lines follow the Trade tab's list changes; rows changed in place move them here.
        MainController main = MainController.getInstance();
        if (linesMoved && main != null) main.pushTradesToAllCharts();
    }

    /** Rows as in Account History: ticket, symbol, type, volume, prices, sl, tp, profit, times. */
    @SuppressWarnings("unchecked")
    private List<Trade> trades(Object rows) {
        List<Trade> list = new ArrayList<>();
        // A missing or non-list value gives an empty list, and rows that aren't objects are
        // skipped.
        if (!(rows instanceof List)) return list;
        for (Object row : (List<Object>) rows) {
            if (!(row instanceof Map)) continue;
            Map<String, Object> r = (Map<String, Object>) row;
            Trade t = new Trade();
            t.setTicket(str(r.get("ticket")));
            // The ID is set to the ticket too, so both hold the same string.
            t.setID(str(r.get("ticket")));
            t.setSymbol(str(r.get("symbol")));
            t.setType(str(r.get("type")));
            t.setVolume(num(r.get("volume")));
            t.setOpenPrice(num(r.get("openPrice")));
            t.setSl(num(r.get("sl")));
            t.setTp(num(r.get("tp")));
            t.setCurrentPrice(num(r.get("currentPrice")));
            t.setClosePrice(num(r.get("closePrice")));
            t.setProfit(num(r.get("profit")));
            t.setSwap(num(r.get("swap")));
            t.setCommission(num(r.get("commission")));
            t.setComment(str(r.get("comment")));
            // Times must be ISO local date-time text; LocalDateTime.parse throws on anything else,
            // which ends the handling of this whole message.
            if (r.get("openTime") != null) t.setOpenTime(LocalDateTime.parse(str(r.get("openTime"))));
            if (r.get("closeTime") != null) t.setCloseTime(LocalDateTime.parse(str(r.get("closeTime"))));
            list.add(t);
        }
        return list;
    }

    private static void bridge(Consumer<BSLTradingBridge> call) {
        // Any exception from getting the bridge or from the call itself is logged and dropped, so
        // the rest of the handler still runs.
        try {
            call.accept(BSLTradingBridge.getInstance());
        } catch (Exception e) {
            System.err.println("⚠️ BSLTradingBridge not updated: " + e.getMessage());
        }
    }

    private static String str(Object o) {
        // Whole Doubles print without a fraction: 7.0 gives "7" and 7.5 gives "7.5"; null gives ""
        // and any other value its toString.
        return o == null ? "" : o instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : o.toString();
    }

    private static double num(Object o) {
        // Numbers and numeric strings convert, while null or text that won't parse gives 0: "1.25"
        // gives 1.25 and "n/a" gives 0.
        if (o instanceof Number n) return n.doubleValue();
        try {
            return o == null ? 0 : Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
