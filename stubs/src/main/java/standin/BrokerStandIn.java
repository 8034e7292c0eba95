// STAND-IN for the broker's server (not part of the product). It serves, on loopback only, the
// REST routes and the WebSocket messages the terminal uses: accounts, login, symbols, moving
// quotes, candle history, orders, history, mailbox, news, server list, update files.
// Start: mvn -q -f stubs/pom.xml compile exec:java  [-Dexec.args="--port 8081 --seed 1 --timezone UTC --updates DIR"]
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BrokerStandIn {

    static final int TICK_MS = 500;

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Market market;
    final Accounts accounts;
    final File updates;
    final String brokerName = "Stand-in Broker";
    private final Map<WebSocketChannel, Accounts.Account> sessions = new ConcurrentHashMap<>();
    private final Map<WebSocketChannel, Boolean> investor = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> news = new ArrayList<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private Undertow server;
    private int tickCount;

    public BrokerStandIn(long seed, ZoneId zone, File updates) {
        this.market = new Market(seed, zone);
        this.accounts = new Accounts(market);
        this.updates = updates;
    }

    public static void main(String[] args) {
        Map<String, String> opt = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        BrokerStandIn s = new BrokerStandIn(Long.parseLong(opt.getOrDefault("seed", "1")),
                ZoneId.of(opt.getOrDefault("timezone", "UTC")),
                opt.containsKey("updates") ? new File(opt.get("updates")) : null);
        s.start(Integer.parseInt(opt.getOrDefault("port", "8081")));
        System.out.println("Stand-in broker server on http://127.0.0.1:" + s.port() + " (WebSocket /integration/ws/1)");
    }

    public void start(int port) {
        server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(Handlers.path()
                        .addPrefixPath("/integration/ws", Handlers.websocket((exchange, channel) -> {
                            channel.getReceiveSetter().set(new AbstractReceiveListener() {
                                @Override
                                protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                                    onMessage(ch, message.getData());
                                }
                            });
                            channel.addCloseTask(ch -> {
                                sessions.remove(ch);
                                investor.remove(ch);
                            });
                            channel.resumeReceives();
                        }))
                        .addPrefixPath("/", this::http))
                .build();
        server.start();
        ticker.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    public int port() {
        return ((java.net.InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    public void stop() {
        ticker.shutdownNow();
        server.stop();
    }

    // ==================== TICKS ====================

    private void tick() {
        try {
            market.tick(60000 / TICK_MS);
            tickCount++;
            for (Market.Sym s : market.symbols.values()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("type", "PRICE_UPDATE");
                m.put("symbol", s.name);
                m.put("bid", s.bid);
                m.put("ask", s.ask);
                m.put("high", s.dayHigh);
                m.put("low", s.dayLow);
                m.put("timestamp", System.currentTimeMillis());
                String json = gson.toJson(m);
                for (WebSocketChannel ch : sessions.keySet()) WebSockets.sendText(json, ch, null);
            }
            for (Accounts.Account a : new ArrayList<>(accounts.accounts.values())) {
                boolean changed = accounts.onTick(a);
                if (changed || (tickCount % 2 == 0 && !a.open.isEmpty())) sendAccount(a);
            }
            if (tickCount % (3600 * 1000 / TICK_MS) == 1) writeNews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A market report of the last hour per symbol, computed from the quotes. */
    private synchronized void writeNews() {
        long now = LocalDateTime.now(market.zone).toEpochSecond(ZoneOffset.UTC);
        for (Market.Sym s : market.symbols.values()) {
            List<double[]> bars = market.candles(s.name, "M1", now - 3600, now);
            if (bars.isEmpty()) continue;
            double open = bars.get(0)[1], close = bars.get(bars.size() - 1)[4];
            double change = (close - open) / open * 100;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("title", String.format("%s %s %.2f%% in the last hour to %." + s.digits + "f",
                    s.name, change >= 0 ? "rises" : "falls", Math.abs(change), close));
            item.put("description", s.description + ": opened the hour at " + String.format("%." + s.digits + "f", open)
                    + ", day range " + String.format("%." + s.digits + "f - %." + s.digits + "f", s.dayLow, s.dayHigh) + ".");
            item.put("url", "");
            item.put("publishedAt", java.time.OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString());
            item.put("source", Map.of("name", brokerName));
            news.add(0, item);
        }
        while (news.size() > 50) news.remove(news.size() - 1);
    }

    // ==================== WEBSOCKET ====================

    private void send(WebSocketChannel ch, Map<String, Object> m) {
        WebSockets.sendText(gson.toJson(m), ch, null);
    }

    void sendAccount(Accounts.Account a) {
        String json = gson.toJson(accounts.snapshot(a));
        sessions.forEach((ch, acc) -> {
            if (acc == a) WebSockets.sendText(json, ch, null);
        });
    }

    private static Map<String, Object> reply(String type, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static double d(Object o) {
        if (o instanceof Number n) return n.doubleValue();
        try {
            return o == null ? 0 : Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String s(Object o) {
        return o == null ? "" : o instanceof Double x && x == Math.rint(x) ? String.valueOf(x.longValue()) : o.toString();
    }

    @SuppressWarnings("unchecked")
    void onMessage(WebSocketChannel ch, String text) {
        Map<String, Object> m = gson.fromJson(text, new TypeToken<Map<String, Object>>() {}.getType());
        String type = s(m.get("type"));
        Accounts.Account a = sessions.get(ch);
        switch (type) {
            case "LOGIN" -> login(ch, m);
            case "SYMBOLS_DATA_REQUEST" -> send(ch, symbols());
            case "GET_GROUPS_SETTINGS" -> send(ch, reply("GROUPS_SETTINGS_RESPONSE",
                    "demoLeverageOptions", List.of("1:50", "1:100", "1:200", "1:500"),
                    "standardLeverageOptions", List.of("1:50", "1:100", "1:200"),
                    "demoGroup", Map.of("defaultLeverage", 100, "currencies", List.of("USD", "EUR", "GBP")),
                    "standardGroup", Map.of("defaultLeverage", 100, "currencies", List.of("USD", "EUR"))));
            default -> {
                if (a == null) {
                    send(ch, reply("ERROR", "message", "Not logged in", "request", type));
                } else {
                    account(ch, a, type, m);
                }
            }
        }
    }

    private void login(WebSocketChannel ch, Map<String, Object> m) {
        String number = s(m.get("accountNumber"));
        Accounts.Account a = accounts.accounts.get(number);
        String mode = s(m.get("requestedAccountMode"));
        String password = s(m.get("password"));
        String error = a == null ? "Account not found"
                : !password.equals(a.password) && !password.equals(a.investorPassword) ? "Invalid password"
                : !mode.isEmpty() && !mode.equalsIgnoreCase(a.mode) ? "This is a " + a.mode + " account, not " + mode
                : null;
        if (error != null) {
            send(ch, reply("LOGIN_RESPONSE", "success", false, "message", error, "accountNumber", number));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, a.number);
        sessions.put(ch, a);
        investor.put(ch, password.equals(a.investorPassword));
        send(ch, reply("LOGIN_RESPONSE", "success", true, "message", "Login successful", "accountNumber", a.number,
                "accessToken", token, "accountMode", a.mode, "brokerTimezone", market.zone.getId(), "eaAllowed", true));
        sendAccount(a);
    }

    private Map<String, Object> symbols() {
        Map<String, List<Object>> byCategory = new LinkedHashMap<>();
        long id = 0;
        for (Market.Sym s : market.symbols.values()) {
            Map<String, Object> sym = new LinkedHashMap<>();
            sym.put("id", ++id);
            sym.put("symbol", s.name);
            sym.put("name", s.name);
            sym.put("description", s.description);
            sym.put("category", s.category);
            sym.put("digits", s.digits);
            sym.put("contractSize", s.contractSize);
            sym.put("tickSize", s.point());
            sym.put("tickValue", market.convert(s.point() * s.contractSize, s.quote, "USD"));
            sym.put("minLot", 0.01);
            sym.put("maxLot", 100.0);
            sym.put("lotStep", 0.01);
            sym.put("maxLeverage", 500);
            sym.put("spread", s.spreadPoints);
            sym.put("commission", 0.0);
            sym.put("swapLong", 0.0);
            sym.put("swapShort", 0.0);
            sym.put("baseCurrency", s.base);
            sym.put("quoteCurrency", s.quote);
            sym.put("displayOrder", id);
            sym.put("isActive", true);
            sym.put("isVisible", true);
            byCategory.computeIfAbsent(s.category, k -> new ArrayList<>()).add(sym);
        }
        List<Object> folders = new ArrayList<>();
        long folderId = 0;
        for (Map.Entry<String, List<Object>> e : byCategory.entrySet()) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", ++folderId);
            f.put("folderName", e.getKey());
            f.put("folderCode", e.getKey());
            f.put("description", e.getKey());
            f.put("displayOrder", folderId);
            f.put("isVisible", true);
            f.put("isSystemFolder", false);
            f.put("symbols", e.getValue());
            folders.add(f);
        }
        return reply("SYMBOLS_DATA_RESPONSE", "folders", folders);
    }

    @SuppressWarnings("unchecked")
    private void account(WebSocketChannel ch, Accounts.Account a, String type, Map<String, Object> m) {
        String ticket = s(m.get("ticket"));
        boolean trade = type.startsWith("TRADE_") || type.equals("PENDING_ORDER_DELETE");
        if (trade && Boolean.TRUE.equals(investor.get(ch))) {
            send(ch, reply(type.equals("TRADE_MODIFY_REQUEST") ? "TRADE_MODIFY_ERROR"
                            : type.equals("TRADE_EXECUTION") ? "TRADE_EXECUTION_ACK" : "TRADE_CLOSE_ACK",
                    "success", false, "ticket", ticket, "orderId", s(m.get("orderId")),
                    "message", "Trading is disabled for an investor login"));
            return;
        }
        try {
            switch (type) {
                case "GET_ACCOUNT_DATA" -> sendAccount(a);
                case "TRADE_EXECUTION" -> {
                    String t = accounts.execute(a, s(m.get("symbol")), s(m.get("side")), s(m.get("orderType")),
                            d(m.get("volume")), d(m.get("price")), d(m.get("stopLoss")), d(m.get("takeProfit")),
                            s(m.get("comment")));
                    send(ch, reply("TRADE_EXECUTION_ACK", "orderId", s(m.get("orderId")), "ticket", Long.parseLong(t),
                            "success", true, "message", "Done"));
                }
                case "TRADE_CLOSE_REQUEST", "TRADE_PARTIAL_CLOSE" -> {
                    double volume = type.equals("TRADE_PARTIAL_CLOSE") ? d(m.get("volumeToClose")) : 0;
                    Accounts.Position p = accounts.close(a, ticket, volume);
                    send(ch, reply("TRADE_CLOSE_ACK", "ticket", ticket, "success", true, "message", "Closed",
                            "closePrice", p.closePrice, "profit", p.profit, "volume", p.volume));
                }
                case "TRADE_CLOSE_BATCH_REQUEST" -> {
                    for (Object o : (List<Object>) m.get("tickets")) {
                        String t = s(o instanceof Map ? ((Map<String, Object>) o).get("ticket") : o);
                        try {
                            accounts.close(a, t, 0);
                            send(ch, reply("TRADE_CLOSE_ACK", "ticket", t, "success", true, "message", "Closed"));
                        } catch (IllegalArgumentException e) {
                            send(ch, reply("TRADE_CLOSE_ACK", "ticket", t, "success", false, "message", e.getMessage()));
                        }
                    }
                }
                case "TRADE_MODIFY_REQUEST" -> {
                    double sl = m.containsKey("sl") ? d(m.get("sl")) : first(m.get("stopLosses"));
                    double tp = m.containsKey("tp") ? d(m.get("tp")) : first(m.get("takeProfits"));
                    accounts.modify(a, ticket, sl, tp, d(m.get("openPrice")));
                    send(ch, reply("TRADE_MODIFY_ACK", "status", "SUCCESS", "ticket", ticket));
                }
                case "PENDING_ORDER_DELETE" -> {
                    accounts.deletePending(a, ticket);
                    send(ch, reply("PENDING_ORDER_DELETE_ACK", "ticket", ticket, "success", true));
                }
                case "GET_ACCOUNT_HISTORY" -> {
                    Map<String, Object> r = accounts.history(a, LocalDateTime.parse(s(m.get("from"))),
                            LocalDateTime.parse(s(m.get("to"))));
                    r.put("type", "ACCOUNT_HISTORY_RESPONSE");
                    r.put("requestId", s(m.get("requestId")));
                    r.put("accountNumber", a.number);
                    send(ch, r);
                    return;
                }
                case "GET_MAILBOX_MESSAGES" -> {
                    List<Object> list = new ArrayList<>();
                    synchronized (accounts) {
                        for (Accounts.Mail mail : a.mailbox) {
                            Map<String, Object> x = new LinkedHashMap<>();
                            x.put("id", mail.id);
                            x.put("accountNumber", a.number);
                            x.put("sender", mail.sender);
                            x.put("subject", mail.subject);
                            x.put("content", mail.content);
                            x.put("isRead", mail.read);
                            x.put("createdAt", mail.createdAt.toString());
                            list.add(x);
                        }
                    }
                    send(ch, reply("MAILBOX_MESSAGES_RESPONSE", "messages", list));
                    sendUnread(ch, a);
                    return;
                }
                case "MARK_MESSAGE_READ", "MARK_ALL_MESSAGES_READ", "DELETE_MESSAGE" -> {
                    long id = (long) d(m.get("messageId"));
                    synchronized (accounts) {
                        if (type.equals("DELETE_MESSAGE")) a.mailbox.removeIf(x -> x.id == id);
                        for (Accounts.Mail x : a.mailbox) if (x.id == id || type.equals("MARK_ALL_MESSAGES_READ")) x.read = true;
                    }
                    sendUnread(ch, a);
                    return;
                }
                default -> {
                    send(ch, reply("ERROR", "message", "Unknown request " + type));
                    return;
                }
            }
        } catch (IllegalArgumentException e) {
            switch (type) {
                case "TRADE_EXECUTION" -> send(ch, reply("TRADE_EXECUTION_ACK", "orderId", s(m.get("orderId")),
                        "ticket", -1, "success", false, "message", e.getMessage()));
                case "TRADE_MODIFY_REQUEST" -> send(ch, reply("TRADE_MODIFY_ERROR", "ticket", ticket, "message", e.getMessage()));
                default -> send(ch, reply(type.startsWith("PENDING") ? "PENDING_ORDER_DELETE_ACK" : "TRADE_CLOSE_ACK",
                        "ticket", ticket, "success", false, "message", e.getMessage()));
            }
            return;
        }
        sendAccount(a);
    }

    /** The nearest level of a list of {price, volume}; NaN (unchanged) when no list was sent. */
    @SuppressWarnings("unchecked")
    private static double first(Object list) {
        if (!(list instanceof List)) return Double.NaN;
        return ((List<Object>) list).isEmpty() ? 0 : d(((Map<String, Object>) ((List<Object>) list).get(0)).get("price"));
    }

    private void sendUnread(WebSocketChannel ch, Accounts.Account a) {
        long unread;
        synchronized (accounts) {
            unread = a.mailbox.stream().filter(x -> !x.read).count();
        }
        send(ch, reply("UNREAD_COUNT_RESPONSE", "unreadCount", unread));
    }

    private void notifyMail(Accounts.Account a, Accounts.Mail mail) {
        sessions.forEach((ch, acc) -> {
            if (acc == a) send(ch, reply("NEW_MESSAGE_NOTIFICATION", "message", Map.of("id", mail.id, "subject", mail.subject)));
        });
    }

    // ==================== REST ====================

    private void http(HttpServerExchange ex) throws Exception {
        if (ex.isInIoThread()) {
            ex.dispatch(this::http);
            return;
        }
        ex.startBlocking();
        String path = ex.getRequestPath();
        String body = new String(ex.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> in = body.isBlank() ? Map.of()
                : gson.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
        Object out;
        try {
            out = route(ex, path, in);
        } catch (IllegalArgumentException e) {
            ex.setStatusCode(400);
            out = Map.of("success", false, "message", e.getMessage());
        }
        if (out == null) return;
        if (out instanceof byte[] bytes) {
            ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/octet-stream");
            ex.getResponseSender().send(ByteBuffer.wrap(bytes));
            return;
        }
        boolean text = out instanceof String;
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, text ? "text/csv" : "application/json");
        ex.getResponseSender().send(text ? (String) out : gson.toJson(out), StandardCharsets.UTF_8);
    }

    private String q(HttpServerExchange ex, String name) {
        Deque<String> v = ex.getQueryParameters().get(name);
        return v == null ? "" : v.getFirst();
    }

    private Object route(HttpServerExchange ex, String path, Map<String, Object> in) throws Exception {
        long now = LocalDateTime.now(market.zone).toEpochSecond(ZoneOffset.UTC);
        switch (path) {
            case "/api/public/servers": {
                String search = q(ex, "search").toLowerCase();
                String base = "http://127.0.0.1:" + port();
                List<Object> list = new ArrayList<>();
                for (String type : new String[]{"LIVE", "DEMO"}) {
                    String name = "StandIn-" + (type.equals("LIVE") ? "Live" : "Demo");
                    if (!search.isEmpty() && !(brokerName + " " + name).toLowerCase().contains(search)) continue;
                    list.add(Map.of("brokerId", 1, "brokerName", brokerName, "serverName", name, "serverType", type,
                            "apiUrl", base, "wsUrl", "ws://127.0.0.1:" + port() + "/integration/ws/1",
                            "description", type.equals("LIVE") ? "Live trading" : "Demo trading"));
                }
                return list;
            }
            case "/api/public/demo/create": {
                Accounts.Account a = accounts.create(s(in.get("name")), s(in.get("email")), "DEMO",
                        s(in.get("currency")).isEmpty() ? "USD" : s(in.get("currency")),
                        (int) d(s(in.get("leverage")).replaceFirst("^1:", "")),
                        in.containsKey("balance") ? d(in.get("balance")) : 10000);
                return Map.of("success", true, "accountNumber", a.number, "password", a.password,
                        "investorPassword", a.investorPassword, "server", s(in.get("server")));
            }
            case "/api/account/change-password": {
                Accounts.Account a = accounts.accounts.get(s(in.get("accountNumber")));
                String current = s(in.get("currentPassword")), next = s(in.get("newPassword"));
                if (a == null || !current.equals(a.password)) {
                    ex.setStatusCode(403);
                    return Map.of("success", false, "message", "Invalid password");
                }
                if (next.length() < 5) throw new IllegalArgumentException("Password too short");
                Accounts.Mail mail;
                synchronized (accounts) {
                    if ("investor".equals(s(in.get("passwordType")))) a.investorPassword = next;
                    else a.password = next;
                    mail = accounts.mail(a, "Password changed", "The " + s(in.get("passwordType"))
                            + " password of account " + a.number + " was changed.");
                }
                notifyMail(a, mail);
                return Map.of("success", true, "message", "Password changed");
            }
            case "/api/auth/login": case "/api/auth/auto-login": {
                Accounts.Account a = path.endsWith("auto-login")
                        ? accounts.accounts.get(tokens.getOrDefault("R" + s(in.get("rememberToken")), ""))
                        : accounts.accounts.get(s(in.get("username")));
                if (a == null || (path.endsWith("/login") && !s(in.get("password")).equals(a.password))) {
                    return Map.of("success", false, "message", a == null ? "Account not found" : "Invalid password",
                            "errorCode", "INVALID_CREDENTIALS");
                }
                String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
                String remember = UUID.randomUUID().toString();
                tokens.put(access, a.number);
                tokens.put("F" + refresh, a.number);
                tokens.put("R" + remember, a.number);
                long expiry = System.currentTimeMillis() + 3600_000;
                Map<String, Object> user = Map.of("id", Long.parseLong(a.number), "username", a.number,
                        "email", a.email == null ? "" : a.email, "fullName", a.name == null ? "" : a.name,
                        "role", "TRADER", "brokerId", 1, "active", true);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("success", true);
                r.put("message", "Login successful");
                r.put("accessToken", access);
                r.put("refreshToken", refresh);
                r.put("rememberToken", remember);
                r.put("accessTokenExpiry", expiry);
                r.put("refreshTokenExpiry", expiry + 86400_000L * 30);
                r.put("user", user);
                r.put("rememberMeEnabled", Boolean.TRUE.equals(in.get("rememberMe")));
                r.put("accountType", a.mode);
                return r;
            }
            case "/api/auth/refresh": {
                String number = tokens.get("F" + s(in.get("refreshToken")));
                if (number == null) return Map.of("success", false, "message", "Invalid refresh token");
                String access = UUID.randomUUID().toString();
                tokens.put(access, number);
                return Map.of("success", true, "message", "Token refreshed", "accessToken", access);
            }
            case "/api/auth/validate": {
                String number = tokens.get(s(in.get("token")));
                return number == null ? Map.of("valid", false, "message", "Invalid token")
                        : Map.of("valid", true, "message", "Token valid", "userId", Long.parseLong(number),
                        "username", number, "role", "TRADER");
            }
            case "/api/auth/logout": {
                String user = s(in.get("userId"));
                tokens.values().removeIf(user::equals);
                return Map.of("success", true);
            }
            case "/api/chart/broker-timezone":
                return Map.of("timezone", market.zone.getId());
            case "/api/history/last": case "/api/history/latest": case "/api/history/sync": {
                int count = q(ex, "count").isEmpty() ? 5000 : Integer.parseInt(q(ex, "count"));
                long after = path.endsWith("sync") ? Long.parseLong(q(ex, "after")) + 1 : 0;
                List<double[]> all = market.candles(q(ex, "symbol"), q(ex, "timeframe"), after, now);
                List<Object> candles = new ArrayList<>();
                int from = path.endsWith("sync") ? 0 : Math.max(0, all.size() - count);
                for (int i = from; i < Math.min(all.size(), from + count); i++) candles.add(Market.candleJson(all.get(i)));
                return Map.of("success", true, "symbol", q(ex, "symbol"), "timeframe", q(ex, "timeframe"), "candles", candles);
            }
            case "/api/history/download": {
                long from = LocalDateTime.parse(q(ex, "from")).toEpochSecond(ZoneOffset.UTC);
                long to = LocalDateTime.parse(q(ex, "to")).toEpochSecond(ZoneOffset.UTC);
                StringBuilder csv = new StringBuilder("time,open,high,low,close,tickVolume\n");
                for (double[] c : market.candles(q(ex, "symbol"), q(ex, "timeframe"), from, to)) {
                    Map<String, Object> j = Market.candleJson(c);
                    csv.append(j.get("time")).append(',').append(c[1]).append(',').append(c[2]).append(',')
                            .append(c[3]).append(',').append(c[4]).append(',').append((long) c[5]).append('\n');
                }
                return csv.toString();
            }
            case "/api/history/categories": case "/api/history/symbols": {
                Map<String, List<Object>> byCategory = new LinkedHashMap<>();
                for (Market.Sym s : market.symbols.values()) {
                    byCategory.computeIfAbsent(s.category, k -> new ArrayList<>()).add(Map.of("symbol", s.name));
                }
                return Map.of("success", true, "symbolsByCategory", byCategory);
            }
            case "/api/trading/open-trades": {
                Accounts.Account a = accounts.accounts.get(q(ex, "accountNumber"));
                List<Object> list = new ArrayList<>();
                if (a != null) {
                    synchronized (accounts) {
                        for (Accounts.Position p : a.open) {
                            if (!p.symbol.equals(q(ex, "symbol"))) continue;
                            list.add(Map.of("ticket", p.ticket, "tradeType", p.type, "openPrice", p.openPrice,
                                    "stopLoss", p.sl, "takeProfit", p.tp, "volume", p.volume));
                        }
                    }
                }
                return Map.of("success", true, "trades", list);
            }
            case "/api/news/top-headlines": {
                synchronized (this) {
                    return Map.of("status", "ok", "totalResults", news.size(), "articles", new ArrayList<>(news));
                }
            }
            case "/api/mt5/prices": {
                Map<String, Object> prices = new LinkedHashMap<>();
                for (Market.Sym s : market.symbols.values()) prices.put(s.name, Map.of("bid", s.bid, "ask", s.ask));
                return Map.of("prices", prices);
            }
            case "/api/mt5/health":
                return Map.of("status", "OK", "symbols", market.symbols.size());
            case "/update/version.json":
                return release(null);
            default:
                if (path.startsWith("/update/") && updates != null) return release(path.substring(8));
                ex.setStatusCode(404);
                return Map.of("success", false, "message", "Not found: " + path);
        }
    }

    /**
     * The newest bs-trade-&lt;version&gt;.jar in the updates folder: its version.json (version,
     * checksum, size, download URL), or the jar itself when its name is asked for.
     */
    private Object release(String file) throws Exception {
        File newest = null;
        String version = null;
        File[] jars = updates == null ? null : updates.listFiles((dir, n) -> n.matches("bs-trade-[0-9.]+\\.jar"));
        for (File f : jars == null ? new File[0] : jars) {
            String v = f.getName().replaceAll("^bs-trade-|\\.jar$", "");
            if (version == null || compare(v, version) > 0) {
                version = v;
                newest = f;
            }
        }
        if (newest == null) throw new IllegalArgumentException("No release in the updates folder");
        byte[] bytes = Files.readAllBytes(newest.toPath());
        if (file != null) {
            if (!file.equals(newest.getName())) throw new IllegalArgumentException("Unknown file " + file);
            return bytes;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", version);
        m.put("buildNumber", 1);
        m.put("mandatory", false);
        m.put("fileSize", bytes.length);
        m.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        m.put("downloadUrl", "http://127.0.0.1:" + port() + "/update/" + newest.getName());
        m.put("changelog", List.of("Release " + version));
        return m;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }
}
