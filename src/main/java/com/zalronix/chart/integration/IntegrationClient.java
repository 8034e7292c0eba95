package com.zalronix.chart.integration;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * WebSocket client of the broker server: JSON messages with a "type", sent as text frames.
 * <p>
 * It connects to IntegrationConfig's WebSocket URL on first use and reconnects every few seconds
 * while the connection is down. Every received message goes to each registered handler on the
 * client's thread. After a login, auto-login sends the same LOGIN again on every reconnect.
 */
public class IntegrationClient {

    private static final long RECONNECT_SECONDS = 3;
    private static IntegrationClient instance;

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final Gson gson = new Gson();
    private final CopyOnWriteArrayList<Consumer<String>> handlers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "IntegrationClient");
        t.setDaemon(true);
        return t;
    });

    private final Object sendLock = new Object();

    private volatile WebSocket webSocket;
    private volatile boolean connecting;
    private volatile Consumer<String> mailboxHandler;
    private volatile String brokerTimezone;

    private volatile Map<String, Object> lastLogin;
    private volatile boolean autoLogin;
    private volatile String autoLoginAccount;

    private IntegrationClient() {
        scheduler.scheduleWithFixedDelay(() -> {
            if (!isConnected()) connect();
        }, 0, RECONNECT_SECONDS, TimeUnit.SECONDS);
    }

    public static synchronized IntegrationClient getInstance() {
        if (instance == null) {
            instance = new IntegrationClient();
        }
        return instance;
    }

    public boolean isConnected() {
        WebSocket ws = webSocket;
        return ws != null && !ws.isOutputClosed() && !ws.isInputClosed();
    }

    private synchronized void connect() {
        if (connecting || isConnected()) return;
        String url = IntegrationConfig.getInstance().getWebSocketUrl();
        if (url == null || url.isBlank()) return;
        connecting = true;
        try {
            webSocket = httpClient.newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .buildAsync(URI.create(url.trim()), new Listener())
                    .get(10, TimeUnit.SECONDS);
            System.out.println("🔌 IntegrationClient: connected to " + url);
            Map<String, Object> login = lastLogin;
            if (autoLogin && login != null) {
                System.out.println("🔁 IntegrationClient: auto-login " + autoLoginAccount);
                send(login);
            }
        } catch (Exception e) {
            webSocket = null;
        } finally {
            connecting = false;
        }
    }

    /** Drops the connection; the next reconnect goes to the URL configured now. */
    public void reconnect() {
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws != null) ws.abort();
        scheduler.execute(this::connect);
    }

    /** Sends one message as JSON. False when not connected or the send fails. */
    public boolean send(Map<String, Object> message) {
        WebSocket ws = webSocket;
        if (ws == null || !isConnected()) return false;
        if ("LOGIN".equals(message.get("type"))) lastLogin = message;
        try {
            synchronized (sendLock) {
                ws.sendText(gson.toJson(message), true).get(10, TimeUnit.SECONDS);
            }
            return true;
        } catch (Exception e) {
            System.err.println("❌ IntegrationClient: send failed: " + e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public boolean sendMessage(Map<String, ?> message) {
        return send((Map<String, Object>) message);
    }

    public void addMessageHandler(Consumer<String> handler) {
        if (handler != null) handlers.addIfAbsent(handler);
    }

    public void removeMessageHandler(Consumer<String> handler) {
        handlers.remove(handler);
    }

    /** The mailbox has one handler; registering again replaces it. */
    public void registerMailboxMessageHandler(Consumer<String> handler) {
        Consumer<String> old = mailboxHandler;
        if (old != null) handlers.remove(old);
        mailboxHandler = handler;
        addMessageHandler(handler);
    }

    /** After a successful login the same LOGIN is sent again whenever the connection comes back. */
    public void enableAutoLogin(String accountNumber, String mode) {
        autoLoginAccount = accountNumber;
        autoLogin = true;
    }

    public void disableAutoLogin() {
        autoLogin = false;
    }

    /** Starts a fresh connection, so the next LOGIN opens a new session on the server. */
    public void prepareForNewLogin() {
        lastLogin = null;
        reconnect();
    }

    /** The broker's time zone as the server announced it, or null. */
    public String getBrokerTimezone() {
        return brokerTimezone;
    }

    private void dispatch(String message) {
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            if (json.has("brokerTimezone") && !json.get("brokerTimezone").isJsonNull()) {
                brokerTimezone = json.get("brokerTimezone").getAsString();
            }
        } catch (Exception ignored) {}
        for (Consumer<String> handler : handlers) {
            try {
                handler.accept(message);
            } catch (Exception e) {
                System.err.println("⚠️ IntegrationClient: handler failed: " + e.getMessage());
            }
        }
    }

    private class Listener implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);
                dispatch(message);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            if (webSocket == ws) webSocket = null;
            System.out.println("🔌 IntegrationClient: connection closed (" + statusCode + " " + reason + ")");
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            if (webSocket == ws) webSocket = null;
            System.err.println("❌ IntegrationClient: " + error.getMessage());
        }
    }
}
