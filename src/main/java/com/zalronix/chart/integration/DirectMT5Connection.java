/*
 * Polls a local HTTP price endpoint every 100 ms on one daemon thread and pushes each returned
 * bid/ask into the market watch controller on the JavaFX thread. connect sets the flags and
 * schedules the poll; disconnect cancels it; stop disconnects and shuts the scheduler permanently,
 * so scheduling after stop is rejected. Most errors are logged only until the first successful
 * update and are silent afterwards. Each symbol is sent under five suffixed names.
 */
package com.zalronix.chart.integration;

import com.zalronix.controller.MarketWatchAreaController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Connects to Broker Admin REST API
 * API: http://localhost:8080/api/mt5/prices
 */
public class DirectMT5Connection {

    private static final String GATEWAY_API = "http://localhost:8080/api/mt5/prices";
    /**
     * Fixed-rate runs never overlap, so a request that waits out its 500 ms timeouts delays the
     * following polls.
     */
    private static final int POLL_INTERVAL_MS = 100;

    private final ScheduledExecutorService scheduler;
    private final MarketWatchAreaController marketWatch;
    private final Gson gson = new Gson();

    /**
     * Volatile because the flags are set from the caller's thread and read on the poll thread.
     */
    private volatile boolean running = false;
    private volatile boolean connected = false;
    private ScheduledFuture<?> pollTask = null;

    /**
     * updateCount is written on the poll thread; successCount is written on the JavaFX thread.
     */
    private long updateCount = 0;
    private long successCount = 0;

    public DirectMT5Connection(MarketWatchAreaController marketWatch) {
        this.marketWatch = marketWatch;

        // A single thread, so polls run one at a time.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "GatewayConnection");
            t.setDaemon(true);
            return t;
        });
    }

    public void connect() {
        if (connected) {
            System.out.println("\u26a0\ufe0f Gateway Connection already connected");
            return;
        }

        System.out.println("\ud83d\udd17 Connecting to Broker Admin Gateway...");
        // No request is made before this point. "Connected" means polling is scheduled, not that
        // the endpoint answered.
        connected = true;
        running = true;
        startPolling();
        System.out.println("\u2705 Gateway: Connected successfully");
    }

    public void disconnect() {
        if (!connected) {
            System.out.println("\u26a0\ufe0f Gateway Connection already disconnected");
            return;
        }

        System.out.println("\ud83d\udd0c Disconnecting from Gateway...");
        connected = false;
        running = false;
        stopPolling();
        System.out.println("\u2705 Gateway: Disconnected successfully");
    }

    /**
     * Only prints a banner; polling begins with connect.
     */
    public void start() {
        System.out.println("======================================================================");
        System.out.println("\ud83d\udd25 GATEWAY CONNECTION INITIALIZED");
        System.out.println("======================================================================");
        System.out.println("\ud83d\udce1 API: " + GATEWAY_API);
        System.out.println("\u26a1 Poll interval: " + POLL_INTERVAL_MS + "ms");
        System.out.println("\u23f8\ufe0f Status: Waiting for login to connect...");
        System.out.println("======================================================================");
    }

    private void startPolling() {
        // Prevents a second fixed-rate task when connect runs while a task is still scheduled.
        if (pollTask != null && !pollTask.isCancelled()) {
            System.out.println("\u26a0\ufe0f Polling task already running");
            return;
        }

        pollTask = scheduler.scheduleAtFixedRate(() -> {
            try {
                // Checked on every run, so clearing either flag stops work even before the task is
                // cancelled.
                if (!running || !connected) return;

                pollAndUpdate();

            } catch (Exception e) {
                if (updateCount == 0) {
                    System.err.println("\u274c Gateway: " + e.getMessage());
                }
            }
        }, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);

        System.out.println("\u25b6\ufe0f Gateway: Polling started");
    }

    private void stopPolling() {
        if (pollTask != null) {
            // false lets a request already in flight finish.
            pollTask.cancel(false);
            pollTask = null;
            System.out.println("\u23f8\ufe0f Gateway: Polling stopped");
        }
    }

    private void pollAndUpdate() {
        try {
            URL url = new URL(GATEWAY_API);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(500);
            conn.setReadTimeout(500);

            int responseCode = conn.getResponseCode();

            // A non-200 reply leaves updateCount unchanged, so the error keeps being logged until
            // a poll succeeds.
            if (responseCode != 200) {
                if (updateCount == 0) {
                    System.err.println("\u274c Gateway API returned: " + responseCode);
                }
                conn.disconnect();
                return;
            }

            StringBuilder response = new StringBuilder();
            // Lines are joined without separators, which the JSON parse tolerates.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                conn.disconnect();
            }

            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            // Gson turns JSON numbers in Object-typed values into Double, which the Number casts
            // below rely on.
            Map<String, Object> data = gson.fromJson(response.toString(), type);

            Object pricesObj = data.get("prices");
            if (pricesObj == null) {
                if (updateCount == 0) {
                    System.err.println("\u274c No 'prices' field in response");
                }
                return;
            }

            // Expected shape: {"prices": {"EURUSD": {"bid": 1.1, "ask": 1.2}}}. A different shape
            // raises a ClassCastException, which is caught below.
            Map<String, Map<String, Object>> prices = (Map<String, Map<String, Object>>) pricesObj;

            if (prices.isEmpty()) {
                if (updateCount == 0) {
                    System.err.println("\u26a0\ufe0f Prices map is empty");
                }
                return;
            }

            // Counts polls that carried a non-empty price map, not individual symbols.
            updateCount++;

            if (updateCount == 1) {
                System.out.println("\ud83c\udfaf FIRST PRICE UPDATE FROM GATEWAY:");
                System.out.println("   Symbols: " + prices.size());
                int count = 0;
                for (String symbol : prices.keySet()) {
                    System.out.println("      - " + symbol);
                    if (++count >= 5) break;
                }
            }

            // At 100 ms per poll this prints about every ten seconds while polls succeed.
            if (updateCount % 100 == 0) {
                System.out.println("\ud83d\udcca Gateway: " + updateCount + " updates, " + prices.size() + " symbols");
            }

            for (Map.Entry<String, Map<String, Object>> entry : prices.entrySet()) {
                String symbol = entry.getKey();
                Map<String, Object> priceData = entry.getValue();

                Object bidObj = priceData.get("bid");
                Object askObj = priceData.get("ask");

                // Entries missing either price are skipped without a log.
                if (bidObj == null || askObj == null) continue;

                double bid = ((Number) bidObj).doubleValue();
                double ask = ((Number) askObj).doubleValue();
                double spread = 0.0;

                // Broker symbol suffix variants
                String[] variations = {symbol, symbol + ".", symbol + "m", symbol + ".E", symbol + "#"};

                for (String sym : variations) {
                    // One JavaFX task per name, so each symbol queues five tasks per poll.
                    // successCount rises once for each call that returns without throwing.
                    Platform.runLater(() -> {
                        try {
                            marketWatch.updatePriceFromIntegration(sym, bid, ask, spread);
                            successCount++;
                        } catch (Exception e) {
                            // Ignore
                        }
                    });
                }
            }

        } catch (ConnectException e) {
            // Raised when nothing accepts the connection; logged only before the first update.
            if (updateCount == 0) {
                System.err.println("\u274c Gateway: Cannot connect to Broker Admin");
                System.err.println("   Make sure Broker Admin is running on port 8080");
            }
        } catch (SocketTimeoutException e) {
            if (updateCount == 0) {
                System.err.println("\u274c Gateway: Connection timeout");
            }
        } catch (Exception e) {
            if (updateCount == 0) {
                System.err.println("\u274c Gateway: " + e.getMessage());
            }
        }
    }

    public void stop() {
        disconnect();

        // disconnect only warns if already disconnected, so the scheduler is shut down either way.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }

        System.out.println("\ud83d\uded1 Gateway Connection stopped");
        System.out.println("   Updates: " + updateCount);
        System.out.println("   Success: " + successCount);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRunning() {
        return running;
    }

    public long getUpdateCount() {
        return updateCount;
    }

    public long getSuccessCount() {
        return successCount;
    }
}
