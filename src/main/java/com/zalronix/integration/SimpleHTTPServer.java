/*
 * Runs a minimal HTTP listener on the loopback interface that takes price ticks, candle history
 * and batched prices as JSON posts and relays them to the registered chart and market watch
 * controllers. A daemon thread accepts connections and hands each one to a ten-thread pool.
 * handleRequest reads the request line, the headers and a body of Content-Length characters,
 * routes by path and method, writes a JSON reply with status 200 and closes the socket. Values are
 * pulled out with plain string searches rather than a JSON parser. UI changes go through
 * Platform.runLater onto the JavaFX thread, while the previous-bid map and the update counter are
 * shared by the pool threads.
 */
package com.zalronix.integration;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.CandleData;
import com.zalronix.controller.MarketWatchAreaController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

/**
 * Simple HTTP Server - Uses raw sockets (no external dependencies)
 */
public class SimpleHTTPServer {
    
    /**
     * Both controller references are read by pool threads when a request arrives; a null reference
     * makes the matching handler skip its update.
     */
    private ChartAreaController activeChart;
    private MarketWatchAreaController marketWatch;
    private static final DateTimeFormatter FORMATTER = 
        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    
    private int port = 8080;
    /**
     * volatile so that the accept loop and isRunning see a stop made from another thread.
     */
    private volatile boolean isRunning = false;
    private ServerSocket serverSocket;
    private ExecutorService executor;
    /**
     * Counts accepted single-price ticks; it is incremented under the previousBidPrices lock.
     */
    private int priceUpdateCount = 0;
    /**
     * Last bid per symbol, used to compute the change sent with the next tick for that symbol;
     * access is guarded by synchronizing on the map itself.
     */
    private Map<String, Double> previousBidPrices = new HashMap<>();
    
    public SimpleHTTPServer(int port) {
        this.port = port;
        // Ten workers bound how many requests are handled at once; further accepted sockets wait
        // in the pool's queue.
        this.executor = Executors.newFixedThreadPool(10);
    }
    
    public void setActiveChart(ChartAreaController chart) {
        this.activeChart = chart;
        System.out.println("\u2705 Active chart set for HTTP server");
    }
    
    public void setMarketWatch(MarketWatchAreaController marketWatch) {
        this.marketWatch = marketWatch;
        System.out.println("\u2705 MarketWatch set for HTTP server");
    }
    
    public void start() {
        // Binding and accepting happen on this thread, so start returns without blocking its
        // caller.
        Thread serverThread = new Thread(() -> {
            try {
                // Loopback only: the bridge posts from this machine
                serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                // Set only after the bind succeeds, so a failed bind leaves isRunning false and
                // the loop never runs.
                isRunning = true;
                
                System.out.println("\u2705 HTTP Server started on port " + port);
                System.out.println("   Endpoints:");
                System.out.println("   - POST http://localhost:" + port + "/api/mt5/price");
                System.out.println("   - POST http://localhost:" + port + "/api/mt5/historical");
                System.out.println("   - POST http://localhost:" + port + "/api/mt5/bridge/prices/batch");
                System.out.println("   - GET  http://localhost:" + port + "/api/mt5/health");
                
                while (isRunning) {
                    try {
                        // accept blocks; stop clears isRunning and then closes the socket, which
                        // makes accept throw, and the loop exits without logging that exception.
                        Socket clientSocket = serverSocket.accept();
                        executor.execute(() -> handleRequest(clientSocket));
                    } catch (IOException e) {
                        if (isRunning) {
                            System.err.println("Error accepting connection: " + e.getMessage());
                        }
                    }
                }
            } catch (IOException e) {
                System.err.println("\u274c Failed to start HTTP server: " + e.getMessage());
                e.printStackTrace();
            }
        });
        // As a daemon, this thread does not keep the JVM alive at exit.
        serverThread.setDaemon(true);
        serverThread.start();
    }
    
    private void handleRequest(Socket socket) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream()));
             OutputStream out = socket.getOutputStream()) {
            
            // Read request line
            String requestLine = in.readLine();
            // A connection closed before sending a request line is dropped without a reply; the
            // finally block still closes the socket.
            if (requestLine == null) return;
            
            // For example, "POST /api/mt5/price HTTP/1.1" gives method POST and path
            // /api/mt5/price; a query string stays part of the path and then matches no route.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            
            String method = parts[0];
            String path = parts[1];
            
            // Read headers
            String line;
            int contentLength = 0;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // The header name is matched case-insensitively; substring(15) skips the 15
                // characters of "content-length:".
                if (line.toLowerCase().startsWith("content-length:")) {
                    contentLength = Integer.parseInt(line.substring(15).trim());
                }
            }
            
            // Read body; a single read may return only part of it
            String body = "";
            // A body is read only for POST with a positive length; GET and other methods get an
            // empty body.
            if ("POST".equals(method) && contentLength > 0) {
                StringBuilder bodyBuilder = new StringBuilder();
                char[] buffer = new char[8192];
                int remaining = contentLength;
                // Keeps reading until the declared length has arrived or the stream ends, at most
                // 8192 characters per read; a 10000-character body takes at least two reads, of
                // 8192 and 1808.
                while (remaining > 0) {
                    int count = in.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (count == -1) break;
                    bodyBuilder.append(buffer, 0, count);
                    remaining -= count;
                }
                body = bodyBuilder.toString();
            }
            
            // Route request
            String response;
            // A route needs both its path and its method to match; every other combination falls
            // through to the not-found body.
            if ("/api/mt5/price".equals(path) && "POST".equals(method)) {
                response = handleSinglePrice(body);
            } else if ("/api/mt5/historical".equals(path) && "POST".equals(method)) {
                response = handleHistorical(body);
            } else if ("/api/mt5/bridge/prices/batch".equals(path) && "POST".equals(method)) {
                response = handleLivePrices(body);
            } else if ("/api/mt5/health".equals(path) && "GET".equals(method)) {
                response = handleHealth();
            } else {
                // Unknown routes still get status 200, with the error only in the JSON body.
                response = "{\"error\":\"Not found\"}";
            }
            
            // Send response
            String httpResponse = "HTTP/1.1 200 OK\r\n" +
                                "Content-Type: application/json\r\n" +
                                "Content-Length: " + response.length() + "\r\n" +
                                "\r\n" +
                                response;
            
            out.write(httpResponse.getBytes());
            out.flush();
            
        } catch (IOException e) {
            System.err.println("Error handling request: " + e.getMessage());
        } finally {
            try {
                // Runs on every path, including the early returns.
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
    
    /**
     * Handles one tick carrying symbol, bid and ask: it validates them, computes the bid change
     * since the previous tick for that symbol, queues the UI updates and counts the tick.
     */
    private String handleSinglePrice(String json) {
        try {
            String symbol = extractValue(json, "symbol");
            String bidStr = extractValue(json, "bid");
            String askStr = extractValue(json, "ask");
            
            // extractValue returns an empty string for a missing key, so the isEmpty checks reject
            // ticks that lack a bid or an ask.
            if (symbol == null || symbol.isEmpty() || bidStr.isEmpty() || askStr.isEmpty()) {
                return "{\"status\":\"ERROR\",\"message\":\"Invalid data\"}";
            }
            
            double bid = Double.parseDouble(bidStr);
            double ask = Double.parseDouble(askStr);
            
            // Calculate price change
            double priceChange = 0.0;
            // The read and the write share one lock, so each tick sees the bid stored by the tick
            // before it; a previous bid of 1.1000 and a new bid of 1.1005 give a change of about
            // 0.0005, and the first tick for a symbol reports 0.0.
            synchronized (previousBidPrices) {
                if (previousBidPrices.containsKey(symbol)) {
                    double previousBid = previousBidPrices.get(symbol);
                    priceChange = bid - previousBid;
                }
                previousBidPrices.put(symbol, bid);
            }
            
            // Update MarketWatch if registered
            if (marketWatch != null) {
                // Capture variables for lambda
                final String finalSymbol = symbol;
                final double finalBid = bid;
                final double finalAsk = ask;
                final double finalChange = priceChange;
                
                // The update is queued for the JavaFX thread; the OK reply goes out without
                // waiting for it, and any error inside is only logged.
                Platform.runLater(() -> {
                    try {
                        marketWatch.updatePriceFromIntegration(
                            finalSymbol, finalBid, finalAsk, finalChange);
                    } catch (Exception e) {
                        System.err.println("\u26a0\ufe0f Error updating MarketWatch: " + e.getMessage());
                    }
                });
            }
            
            // Update chart if registered and symbol matches
            if (activeChart != null && symbol.equals(activeChart.getSymbol())) {
                // The chart is synced only when the tick's symbol equals the chart's symbol.
                Platform.runLater(() -> {
                    try {
                        activeChart.syncChartWithMarketData(bid, ask);
                    } catch (Exception e) {
                        System.err.println("\u26a0\ufe0f Error updating chart: " + e.getMessage());
                    }
                });
            }
            
            int updateCount;
            synchronized (previousBidPrices) {
                // The counter shares the map's lock; the local copy lets the check and the log run
                // outside it, so a line prints on the 100th, 200th and each later multiple of 100.
                updateCount = ++priceUpdateCount;
            }
            if (updateCount % 100 == 0) {
                System.out.println("\ud83d\udcca Price updates received: " + updateCount + 
                                 " (Last: " + symbol + ")");
            }
            
            return "{\"status\":\"OK\"}";
            
        } catch (Exception e) {
            System.err.println("\u274c Error handling single price: " + e.getMessage());
            e.printStackTrace();
            // The exception message is escaped so quotes or control characters cannot break the
            // JSON reply; a null message becomes the text null.
            return "{\"status\":\"ERROR\",\"message\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }
    
    /**
     * Treats the body as a list of candle objects: splitting on the exact text "},{" gives one
     * fragment per candle, each still holding its own keys, so two candles give two fragments.
     */
    private String handleHistorical(String json) {
        try {
            // Without a chart there is nowhere to add candles, so the body is not parsed.
            if (activeChart == null) {
                return "{\"error\":\"No active chart\"}";
            }
            
            String[] candlesJson = json.split("\\},\\{");
            
            System.out.println("\ud83d\udcca Received " + candlesJson.length + " historical candles");
            
            // Parsing and adding run later on the JavaFX thread, so the OK reply and the logged
            // count reflect fragments received, not candles actually added.
            Platform.runLater(() -> {
                int added = 0;
                for (String candleStr : candlesJson) {
                    try {
                        // A fragment that lacks a numeric key yields an empty string that fails to
                        // parse; that candle is skipped and the loop continues with the rest.
                        String timeStr = extractValue(candleStr, "time");
                        double open = Double.parseDouble(extractValue(candleStr, "open"));
                        double high = Double.parseDouble(extractValue(candleStr, "high"));
                        double low = Double.parseDouble(extractValue(candleStr, "low"));
                        double close = Double.parseDouble(extractValue(candleStr, "close"));
                        long volume = Long.parseLong(extractValue(candleStr, "volume"));
                        
                        // The time must match yyyy.MM.dd HH:mm exactly; a value that also carries
                        // seconds fails to parse and skips that candle.
                        LocalDateTime time = LocalDateTime.parse(timeStr, FORMATTER);
                        CandleData candle = new CandleData(time, open, high, low, close, volume);
                        
                        activeChart.addCandleFromRealData(candle);
                        added++;
                        
                    } catch (Exception e) {
                        System.err.println("\u26a0\ufe0f Error parsing candle: " + e.getMessage());
                    }
                }
                
                // The viewport moves only when at least one candle was added.
                if (added > 0) {
                    activeChart.updateViewportToLatest();
                    System.out.println("\u2705 Added " + added + " historical candles");
                }
            });
            
            return "{\"status\":\"OK\"}";
            
        } catch (Exception e) {
            System.err.println("\u274c Error handling historical data: " + e.getMessage());
            return "{\"error\":\"" + escapeJson(e.getMessage()) + "\"}";
        }
    }
    
    /**
     * Looks only for the active chart's symbol in the batch; every outcome, errors included,
     * replies OK.
     */
    private String handleLivePrices(String json) {
        try {
            if (activeChart == null) return "{\"status\":\"OK\"}";
            
            String symbol = activeChart.getSymbol();
            // The symbol must appear in double quotes exactly as the chart reports it; for a chart
            // on XYZ the body must contain "XYZ".
            if (!json.contains("\"" + symbol + "\"")) {
                return "{\"status\":\"OK\"}";
            }
            
            // Cuts the body at the first quoted occurrence of the symbol, and extractValue then
            // takes the first bid and ask found after that point.
            String symbolData = json.substring(json.indexOf("\"" + symbol + "\""));
            double bid = Double.parseDouble(extractValue(symbolData, "bid"));
            double ask = Double.parseDouble(extractValue(symbolData, "ask"));
            
            Platform.runLater(() -> activeChart.syncChartWithMarketData(bid, ask));
            
            return "{\"status\":\"OK\"}";
            
        } catch (Exception e) {
            System.err.println("\u26a0\ufe0f Error handling live prices: " + e.getMessage());
            return "{\"status\":\"OK\"}";
        }
    }
    
    /**
     * The count reported is the single-price tally, not the number of requests.
     */
    private String handleHealth() {
        return "{\"status\":\"UP\",\"chart\":\"" + 
               (activeChart != null ? "connected" : "not connected") + 
               "\",\"marketWatch\":\"" + 
               (marketWatch != null ? "connected" : "not connected") + 
               "\",\"pricesReceived\":" + priceUpdateCount + "}";
    }
    
    // Escapes text for use inside a JSON string literal
    private String escapeJson(String text) {
        // Null becomes the bare text null; callers place the result inside quotes.
        if (text == null) return "null";
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Finds the first occurrence of the quoted key followed directly by a colon anywhere in the
     * text, without regard to nesting, and returns an empty string when the key is absent. For
     * {"bid": 1.2345,"ask":1.2347} and key bid, the space after the colon is skipped and the scan
     * stops at the comma, giving 1.2345.
     */
    private String extractValue(String json, String key) {
        String pattern = "\"" + key + "\":";
        int start = json.indexOf(pattern);
        if (start == -1) return "";
        
        start += pattern.length();
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) {
            start++;
        }
        
        // A value that starts with a quote is read up to the next quote; any other value runs up
        // to the next comma, closing brace or bracket.
        boolean isString = json.charAt(start) == '"';
        if (isString) start++;
        
        int end = start;
        if (isString) {
            end = json.indexOf('"', start);
        } else {
            while (end < json.length()) {
                char c = json.charAt(end);
                if (c == ',' || c == '}' || c == ']') break;
                end++;
            }
        }
        
        // trim drops whitespace before the delimiter, so "1.5 }" gives 1.5.
        return json.substring(start, end).trim();
    }
    
    /**
     * Acts only while running. The flag is cleared before the socket closes, so the accept loop
     * takes the resulting exception as a shutdown. Shutting down the pool lets queued requests
     * finish but takes no new ones.
     */
    public void stop() {
        if (isRunning) {
            isRunning = false;
            try {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdown();
                }
                System.out.println("\ud83d\uded1 HTTP Server stopped");
            } catch (IOException e) {
                System.err.println("Error stopping server: " + e.getMessage());
            }
        }
    }
    
    public boolean isRunning() {
        return isRunning;
    }
}
