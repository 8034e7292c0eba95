package com.zalronix.chart.simple;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.integration.ServerConfig;
import com.zalronix.chartdata.DomTradePanel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

/**
 * The static collections in this class are shared by every chart instance and are concurrent or
 * synchronized, so invalidateCandleCache can touch them from any thread, while per-instance UI
 * work is pushed onto the FX thread with Platform.runLater.
 */
public class SimpleChartController {

    // ═══════════════════════════════════════════════════════════════════════════
    // STATIC: All Charts Registry (for cache invalidation)
    // ═══════════════════════════════════════════════════════════════════════════
    private static List<SimpleChartController> allChartControllers =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    // MainController-Referenz
    private com.zalronix.controller.MainController mainController;

    /**
     * Replaces the broker id that the field initializer took from ServerConfig, or 0 when
     * ServerConfig was not configured.
     */
    public void setBrokerId(Long brokerId) {
        this.brokerId = brokerId;
    }

    /**
     * The field starts as null; the open-trades fallback request builds its base address through
     * getBrokerAdminUrl().
     */
    public void setBrokerAdminUrl(String brokerAdminUrl) {
        this.brokerAdminUrl = brokerAdminUrl;
    }


    // ═══════════════════════════════════════════════════════════════════════════
    // FXML Components
    // ═══════════════════════════════════════════════════════════════════════════
    @FXML private AnchorPane chartPane;
    /**
     * symbolLabel and timeframeLabel may be left uninjected, so initializeChart checks each for
     * null before setting its text.
     */
    @FXML private Label symbolLabel;
    @FXML private Label timeframeLabel;

    // ═══════════════════════════════════════════════════════════════════════════
    // Chart State
    // ═══════════════════════════════════════════════════════════════════════════
    private String symbol = "EURUSD";
    /**
     * symbol and timeframe default to EURUSD and H1 and are replaced together by initializeChart;
     * joined as symbol_timeframe, e.g. EURUSD_H1, they form the cache key and decide which charts
     * invalidateCandleCache reloads.
     */
    private String timeframe = "H1";
    /**
     * The last entry's close is the price fallback when currentPrice is 0; forceReloadData and
     * invalidateCandleCache clear this list before reloading.
     */
    private List<OhlcData> candles = new ArrayList<>();

    // Cache
    private static final Map<String, List<OhlcData>> candleCache = new java.util.concurrent.ConcurrentHashMap<>();
    // Cache-Zeitstempel
    private static final Map<String, Long> cacheTimestamps = new java.util.concurrent.ConcurrentHashMap<>();


    // ═══════════════════════════════════════════════════════════════════════════
    // Scroll & Zoom
    // ═══════════════════════════════════════════════════════════════════════════
    private int visibleCandles = 200;
    /**
     * Offset 0 means the view is at the newest candle; initializeChart resets it to 0, and
     * setCurrentPrice only queues a redraw at offset 0 or while autoScroll is on.
     */
    private int scrollOffset = 0;
    private boolean autoScroll = false;

    // ═══════════════════════════════════════════════════════════════════════════
    // TRADE-LINIEN
    // ═══════════════════════════════════════════════════════════════════════════
    private final java.util.concurrent.CopyOnWriteArrayList<ChartTrade> chartTrades =
        new java.util.concurrent.CopyOnWriteArrayList<>();

    // ═══════════════════════════════════════════════════════════════════════════
    // Chart Bounds
    // ═══════════════════════════════════════════════════════════════════════════
    private double currentMinPrice = 0;
    /**
     * currentMinPrice and currentMaxPrice bound the visible price range; every price-to-y mapping
     * here divides by their difference, so all marker and badge code returns early when max is not
     * above min, as with the initial 0 and 0.
     */
    private double currentMaxPrice = 0;

    // ════════════════════════════════════════════════════════
    // History Loading Flag
    // ════════════════════════════════════════════════════════
    private volatile boolean historyLoading = false;
    
    // ════════════════════════════════════════════════════════
    // Broker-Verbindung
    // ════════════════════════════════════════════════════════
    private String brokerAdminUrl = null;
    /**
     * Evaluated once per instance at construction: the configured broker id when ServerConfig
     * reports it is configured, otherwise 0; setBrokerId can replace it later.
     */
    private Long brokerId = ServerConfig.getInstance().isConfigured() ? ServerConfig.getInstance().getBrokerId() : 0L;
    /**
     * Besides filtering the HTTP fallback, the account decides demo mode for parsed trades: an
     * account number containing DEMO in any letter case marks its ChartTrade entries as demo.
     */
    private String currentAccountNumber = null;  // Für Trade-Linien API

    /**
     * needsReloadOnFirstTick, lastDataCheckTime and lastPriceLogTime are set back to these
     * starting values by initializeChart, so a new symbol starts with fresh tick bookkeeping.
     */
    private volatile boolean needsReloadOnFirstTick = true;
    private volatile long lastDataCheckTime = 0;
    private long lastPriceLogTime = 0;

    // Statisches Set für Cache-Invalidierung
    private static final java.util.Set<String> forceFreshLoad = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    // Statisches Set für pending Cache-Invalidierung
    private static final java.util.Set<String> pendingCacheInvalidations = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    // ═══════════════════════════════════════════════════════════════════════════
    // CURRENT PRICE LINE (Preis-Zeitstrahl)
    // ═══════════════════════════════════════════════════════════════════════════
    private Line currentPriceLine;
    /**
     * Created together with currentPriceLine in setupCurrentPriceLine; both stay hidden until
     * their update method finds a valid price range, price and pane size.
     */
    private Line askPriceLine;              // Ask-Preis-Linie
    /**
     * Latest price handed to setCurrentPrice; when above 0 it outranks the last candle close for
     * the price line and badge, and 0 means none is known yet.
     */
    private double currentPrice = 0;
    private boolean showCurrentPriceLine = true;
    /**
     * The ask line and ask badge are off by default; while this is false updateAskPriceLine hides
     * the line and drawAskPriceBadge draws nothing.
     */
    private boolean showAskLine = false;

    // ═══════════════════════════════════════════════════════════════════════════
    // Live Candle Update State
    // ═══════════════════════════════════════════════════════════════════════════
    private java.time.LocalDateTime currentCandleTime = null;  // Start-Zeit der aktuellen Kerze
    /**
     * Reset to false by every reload path (initializeChart, reloadAfterLogin, forceReloadData and
     * invalidateCandleCache), together with currentCandleTime and lastLiveCandlePrice, so no fetch
     * flag or candle time from earlier data survives a reload.
     */
    private volatile boolean isFetchingMissingCandle = false;
    private double lastLiveCandlePrice = 0;
    
    // DOM Window Reference
    private DomTradePanel activeDomWindow;
    
    // Hintergrundfarbe für den Kontrast-Check
    private javafx.scene.paint.Color backgroundColor = javafx.scene.paint.Color.WHITE;
    /**
     * currentBid and currentAsk use 0 for unknown; setCurrentPrice then substitutes the plain
     * price for the bid and price plus getTypicalSpread() for the ask, and the ask line and badge
     * stay hidden.
     */
    private double currentBid = 0.0;
    private double currentAsk = 0.0;

    /**
     * Setzt die Account-Nummer für Trade-Linien und loggt sie.
     */
    public void setCurrentAccountNumber(String accountNumber) {
        // Unlike setCurrentAccountNumberSilent this also logs the new value; neither setter
        // reloads trade lines.
        this.currentAccountNumber = accountNumber;
        System.out.println(
                "📊 V37: Account number set to: " + accountNumber
        );
    }
    
    /**
     * Setzt die Account-Nummer ohne Log-Ausgabe.
     */
    public void setCurrentAccountNumberSilent(String accountNumber) {
        this.currentAccountNumber = accountNumber;
    }

    /**
     * Gibt die aktuelle Account-Nummer zurück
     */
    public String getCurrentAccountNumber() {
        return currentAccountNumber;
    }
    
    /**
     * Gibt das aktuelle Symbol zurück
     */
    public String getSymbol() {
        return symbol;
    }
    
    /**
     * Gibt den aktuellen Timeframe zurück
     */
    public String getTimeframe() {
        return timeframe;
    }
    
    /**
     * Gibt die Anzahl sichtbarer Kerzen zurück
     */
    public int getVisibleCandles() {
        return visibleCandles;
    }
    
    /**
     * Gibt den aktuellen Scroll-Offset zurück
     */
    public int getScrollOffset() {
        return scrollOffset;
    }
    
    /**
     * Gibt zurück ob AutoScroll aktiv ist
     */
    public boolean isAutoScroll() {
        return autoScroll;
    }
    
    /**
     * Gibt die Kerzen-Liste zurück
     */
    public List<OhlcData> getCandles() {
        // Returns the list itself rather than a copy, so a caller's changes act on this chart's
        // own data.
        return candles;
    }
    
    /**
     * Alias für getSymbol()
     */
    public String getCurrentSymbol() {
        return symbol;
    }
    
    /**
     * Alias für getTimeframe()
     */
    public String getCurrentTimeframe() {
        return timeframe;
    }

    /**
     * Initialisiert den Chart mit Symbol und Timeframe.
     */
    public void initializeChart(String symbol, String timeframe) {
        System.out.println("📊 initializeChart() called: " + symbol + " " + timeframe);
        
        // Reset vorheriger Zustand für neues Symbol
        this.scrollOffset = 0;  // Live-Kerze immer im sichtbaren Bereich
        // These fields describe the previous symbol's forming candle and prices, so they are reset
        // before the new symbol is stored; zero prices make the marker code fall back to candle
        // closes or stay hidden until new ticks arrive.
        this.currentCandleTime = null;
        this.lastLiveCandlePrice = 0;
        this.isFetchingMissingCandle = false;
        this.needsReloadOnFirstTick = true;
        this.lastDataCheckTime = 0;
        this.lastPriceLogTime = 0;
        this.currentPrice = 0;
        this.currentBid = 0;
        this.currentAsk = 0;
        
        // Prüfen ob es ein reiner Symbolwechsel ist (gleicher Timeframe, anderes Symbol)
        boolean isSymbolChangeOnly = this.timeframe != null 
            && this.timeframe.equals(timeframe) 
            && !symbol.equals(this.symbol);
        
        // The symbol-change test above must run before these assignments because it compares
        // against the old values. Example: EURUSD H1 to GBPUSD H1 gives true and skips restoring
        // saved state, while EURUSD H1 to EURUSD M15 gives false.
        this.symbol = symbol;
        this.timeframe = timeframe;

        // Update UI Labels
        if (symbolLabel != null) symbolLabel.setText(symbol);
        if (timeframeLabel != null) timeframeLabel.setText(timeframe);
        
        // Preis- und Zeitachse sofort initial zeichnen
        Platform.runLater(() -> {
            // Queued on the FX thread, so the axes are drawn after this method returns, with
            // whatever price bounds are current at that time.
            drawPriceAxis();
            drawTimeAxis();
        });
        
        // Current Price Line sofort initialisieren
        setupCurrentPriceLine();

        // Load historical data
        loadHistoricalData();
        
        // Trades verzögert (nach 800ms) laden
        Platform.runLater(() -> {
            // A new daemon Timer is created on each call and waits 800 ms before hopping back to
            // the FX thread; trade lines are requested only if chartTrades is still empty then, so
            // lines already present are not requested again.
            java.util.Timer tradeTimer = new java.util.Timer(true);
            tradeTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    javafx.application.Platform.runLater(() -> {
                        // Nur Trades laden wenn noch keine vorhanden sind
                        if (chartTrades.isEmpty()) {
                            loadOpenTradesForSymbol();
                        }
                    });
                }
            }, 800);
        });

        // Only restore saved state if NOT a pure symbol change via Drag&Drop
        if (!isSymbolChangeOnly) {
            // Restore saved chart state after short delay
            new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(
                    javafx.util.Duration.millis(2500),
                    e -> loadChartState()
                )
            ).play();
        } else {
            // Only reached for a same-timeframe symbol change, where the 2500 ms loadChartState
            // restore in the other branch is skipped so the window keeps its current view
            // settings.
            System.out.println("📊 V27: Symbol changed via Drag & Drop - keeping window settings");
        }
    }
    
    /**
     * Lädt Trade-Linien für das aktuelle Symbol.
     * PRIMÄR: Direkter Aufruf von pushTradesToChart().
     * FALLBACK: API-Call mit Timeout.
     */
    private void loadOpenTradesForSymbol() {
        // Without a symbol neither the main controller nor the API is asked.
        if (symbol == null || symbol.isEmpty()) return;
        
        System.out.println("📊 V37: Trade lines requested for " + symbol + " (Account: " + currentAccountNumber + ")");
        
        // ═══ PRIMÄR: Direkter Aufruf des MainController ═══
        if (mainController != null) {
            // The main controller path wins whenever it is set: after a successful
            // pushTradesToChart the method returns, and the HTTP fallback runs only when that call
            // throws or no main controller is present.
            try {
                mainController.pushTradesToChart(this);
                return;
            } catch (Exception e) {
                System.out.println("📊 V37: Error calling pushTradesToChart: " + e.getMessage());
                // Fallthrough zur API wenn der direkte Aufruf fehlschlägt
            }
        }
        
        // ═══ FALLBACK: API-Call mit Timeout ═══
        if (currentAccountNumber == null || currentAccountNumber.isEmpty()) {
            // The HTTP fallback filters by account number, so without one there is nothing to
            // request.
            System.out.println("📊 V37: No account number - skipping API fallback");
            return;
        }
        
        // The request runs on a named daemon thread, so the FX thread never waits on the network
        // and the thread does not keep the JVM alive.
        Thread tradeThread = new Thread(() -> {
            try {
                // Both query values are URL-encoded as UTF-8, so symbols or account numbers with
                // reserved characters keep the query string intact.
                String urlStr = String.format("%s/api/trading/open-trades?accountNumber=%s&symbol=%s",
                                              getBrokerAdminUrl(),
                                              java.net.URLEncoder.encode(String.valueOf(currentAccountNumber),
                                                      java.nio.charset.StandardCharsets.UTF_8),
                                              java.net.URLEncoder.encode(String.valueOf(symbol),
                                                      java.nio.charset.StandardCharsets.UTF_8));
                System.out.println("📊 V35: Fetching trades from: " + urlStr);
                
                java.net.URL url = new java.net.URL(urlStr);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                
                // The 2 s connect and 3 s read timeouts bound how long the thread can hang; a
                // timeout lands in the SocketTimeoutException branch and is only logged.
                conn.setConnectTimeout(2000);  // 2 Sekunden
                conn.setReadTimeout(3000);     // 3 Sekunden
                conn.setUseCaches(false);      // Kein Caching für aktuelle Daten
                
                int responseCode = conn.getResponseCode();
                // Only status 200 is read; any other code is logged and chartTrades is left
                // unchanged.
                if (responseCode == 200) {
                    // Lines are joined without separators, which is enough for the string search
                    // in parseAndAddTrades.
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
                    StringBuilder json = new StringBuilder(1024);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        json.append(line);
                    }
                    reader.close();
                    
                    String responseStr = json.toString();
                    // Responses of 50 characters or fewer are not logged; longer ones log their
                    // length and at most the first 500 characters.
                    if (responseStr.length() > 50) {
                        System.out.println("📊 V35: API Response received (" + responseStr.length() + " bytes)");
                        System.out.println("📊 V35 DEBUG: First 500 chars: " + responseStr.substring(0, Math.min(500, responseStr.length())));
                    }
                    
                    // Parsen und Trade-Linien hinzufügen
                    parseAndAddTrades(responseStr);
                    
                    // Nach dem Laden: Chart neu zeichnen
                    if (!chartTrades.isEmpty()) {
                        // parseAndAddTrades queues its additions with Platform.runLater before
                        // this point, so this redraw runs after them on the FX thread.
                        javafx.application.Platform.runLater(() -> {
                            System.out.println("📊 V35: Loaded " + chartTrades.size() + " trades for " + symbol);
                            drawChart();
                        });
                    }
                } else {
                    System.out.println("📊 V35: API returned code " + responseCode);
                }
                
                conn.disconnect();
            } catch (java.net.SocketTimeoutException timeout) {
                System.out.println("📊 V35: Trade lines API timeout - will retry later");
            } catch (java.net.ConnectException connErr) {
                System.out.println("📊 V35: Cannot connect to Broker Admin - trade lines disabled");
            } catch (Exception e) {
                System.out.println("📊 V35: Error loading trades: " + e.getMessage());
            }
        });
        tradeThread.setDaemon(true);
        tradeThread.setName("TradeLines-" + symbol);
        tradeThread.start();
    }
    
    /**
     * Parst Trade-Daten und fügt Trade-Linien hinzu.
     * Format: {"success":true, "trades":[{"ticket":123,"tradeType":"BUY",...}], "count":1}
     * 
     * Vorhandene chartTrades werden nicht gelöscht, nur neue Trades werden hinzugefügt.
     */
    private void parseAndAddTrades(String json) {
        try {
            // Two substring checks gate parsing: the text must contain success:true written with
            // no space after the colon and a trades array; anything else, including success:false,
            // is ignored.
            if (!json.contains("\"success\":true") || !json.contains("\"trades\":[")) {
                System.out.println("📊 V35: No trades in response or request failed");
                return;  // Keine Trades
            }
            
            // The marker "trades":[ is 10 characters long, so +10 points just past the opening
            // bracket; when the marker is absent, indexOf gives -1 and tradesStart becomes 9,
            // which the check below rejects. The end is the last ] in the whole response.
            int tradesStart = json.indexOf("\"trades\":[") + 10;
            int tradesEnd = json.lastIndexOf("]");
            if (tradesStart < 10 || tradesEnd < tradesStart) {
                return;
            }
            String tradesJson = json.substring(tradesStart, tradesEnd);
            // An empty array such as trades:[] gives an empty substring and stops here.
            if (tradesJson.isEmpty() || tradesJson.equals("")) {
                System.out.println("📊 V35: Empty trades array");
                return;  // Leeres Array
            }
            
            // Einzelne Trade-Objekte trennen
            String[] tradeEntries = tradesJson.split("\\},\\{");
            
            // Objects are split at each },{ boundary and every remaining brace is then stripped,
            // so {"ticket":1},{"ticket":2} becomes the entries "ticket":1 and "ticket":2.
            for (String entry : tradeEntries) {
                try {
                    // Despite its name this variable holds the whole object text, and each field
                    // is read from it by key.
                    String ticket = entry.replace("{", "").replace("}", "");
                    
                    String ticket_str = extractJsonValue(ticket, "ticket");
                    String tradeType = extractJsonValue(ticket, "tradeType");
                    double openPrice = parseJsonDouble(ticket, "openPrice");
                    double stopLoss = parseJsonDouble(ticket, "stopLoss");
                    double takeProfit = parseJsonDouble(ticket, "takeProfit");
                    double volume = parseJsonDouble(ticket, "volume");
                    
                    // Nur gültige Trades hinzufügen
                    if (ticket_str == null || ticket_str.isEmpty() || openPrice <= 0) {
                        // Entries without a ticket, or with an open price of 0 or less (including
                        // one parseJsonDouble could not parse and turned into 0), are dropped; a
                        // missing stopLoss, takeProfit or volume simply stays 0.
                        continue;  // Skip invalid trade entries
                    }
                    
                    // Mode bestimmen: DEMO vs LIVE basierend auf Account-Nummer
                    boolean isDemoMode = (currentAccountNumber != null) && currentAccountNumber.toUpperCase().contains("DEMO");
                    
                    // Account and demo mode come from the chart's current account, not from the
                    // response; existing chartTrades entries are kept and no ticket is checked for
                    // duplicates, so repeated loads can add the same ticket again.
                    ChartTrade trade = new ChartTrade(ticket_str, tradeType, openPrice, stopLoss, takeProfit, volume, 
                                                      currentAccountNumber, isDemoMode);
                    
                    // Auf dem FX-Thread hinzufügen
                    final ChartTrade finalTrade = trade;
                    // The add is queued on the FX thread, so the list may still be unchanged when
                    // this loop finishes.
                    javafx.application.Platform.runLater(() -> {
                        chartTrades.add(finalTrade);
                        System.out.println("📊 V35: Added trade " + ticket_str + " " + tradeType + 
                                         " @ " + openPrice + " SL:" + stopLoss + " TP:" + takeProfit);
                    });
                    
                } catch (Exception e) {
                    // A failure in one entry is logged and skipped without affecting the others.
                    System.out.println("📊 V35: Error parsing trade: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            System.out.println("📊 V35: Error parsing trades JSON: " + e.getMessage());
        }
    }
    
    /**
     * Extrahiert einen JSON-Wert per String-Suche.
     */
    private String extractJsonValue(String json, String key) {
        try {
            // The key must be quoted and followed directly by a colon with no space; the first
            // occurrence in the text wins.
            String searchFor = "\"" + key + "\":";
            int keyIndex = json.indexOf(searchFor);
            if (keyIndex < 0) return null;
            
            int valueStart = keyIndex + searchFor.length();
            
            // A quoted value runs to the next quote character; e.g. "tradeType":"BUY" yields BUY.
            if (json.charAt(valueStart) == '"') {
                // String-Wert
                valueStart++;
                int valueEnd = json.indexOf("\"", valueStart);
                return json.substring(valueStart, valueEnd);
            } else {
                // Numerischer Wert
                int valueEnd = json.indexOf(",", valueStart);
                if (valueEnd < 0) valueEnd = json.length();
                return json.substring(valueStart, valueEnd).trim();
            }
        } catch (Exception e) {
            // A key at the very end with no value makes charAt throw; that and any other failure
            // give null.
            return null;
        }
    }
    
    /**
     * Parst double aus JSON
     */
    private double parseJsonDouble(String json, String key) {
        try {
            String value = extractJsonValue(json, key);
            // Missing keys, JSON null, empty values and any text Double.parseDouble rejects all
            // map to 0, so 0 stands for unknown in stopLoss, takeProfit and volume.
            if (value == null || value.equals("null") || value.isEmpty()) return 0;
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Lädt die Trade-Linien für das aktuelle Symbol neu.
     */
    public void refreshTradeLines() {
        // chartTrades is not cleared here; loaded lines are kept and the fallback parser only
        // appends.
        System.out.println("📊 V35: Refreshing trade lines for " + symbol);
        
        // Nur Trade-Linien laden, keine historischen Daten
        loadOpenTradesForSymbol();
    }

    /**
     * Lädt historische Daten und Trade-Linien nach dem Login neu.
     */
    public void reloadAfterLogin() {
        // Unlike forceReloadData, this keeps the candle list when calling loadHistoricalData; both
        // ask for trade lines right after starting the history load.
        System.out.println("📊 V18: reloadAfterLogin() called for " + symbol + " " + timeframe);

        // Reset für Neuladen
        this.currentCandleTime = null;
        this.lastLiveCandlePrice = 0;
        this.isFetchingMissingCandle = false;

        // Reload historical data
        loadHistoricalData();
        
        // Trade-Linien neu laden
        loadOpenTradesForSymbol();
    }

    /**
     * Zwingt einen vollständigen Neuaufbau der Chart-Daten & Trades.
     */
    public void forceReloadData() {
        // Clearing candles first also stops setCurrentPrice from updating a live candle until new
        // data arrives, since that update requires a non-empty list.
        System.out.println("📊 V18: forceReloadData() called for " + symbol + " " + timeframe);

        // Reset alles für Neuladen
        candles.clear();
        currentCandleTime = null;
        lastLiveCandlePrice = 0;
        isFetchingMissingCandle = false;

        loadHistoricalData();
        
        // Trade-Linien neu laden
        loadOpenTradesForSymbol();
    }

    /**
     * Statische Cache-Invalidierung für alle Charts:
     * verwirft RAM- und Disk-Cache und lädt alle passenden Charts neu.
     */
    public static void invalidateCandleCache(String symbol, String timeframe) {
        // Null arguments make this a no-op; the key format symbol_timeframe, e.g. EURUSD_H1, must
        // match the one used wherever candleCache is filled.
        if (symbol == null || timeframe == null) return;

        final String cacheKey = symbol + "_" + timeframe;
        
        // RAM-Cache bereinigen
        candleCache.remove(cacheKey);
        // The timestamp is set to 0 rather than removed, so the key stays present with the oldest
        // possible time.
        cacheTimestamps.put(cacheKey, 0L);
        System.out.println("[CandleEdit] RAM cache expired: " + cacheKey);

        // Cache in forceFreshLoad vormerken
        forceFreshLoad.add(cacheKey);

        // Disk-Cache-Datei löschen, damit keine alte Datei geladen wird
        try {
            // A missing file is skipped, a refused delete is silent and any exception is only
            // logged, so invalidation always goes on to the reload step.
            java.io.File diskFile = getDiskCacheFile(cacheKey);
            if (diskFile.exists()) {
                if (diskFile.delete()) {
                    System.out.println("[CandleEdit] Disk cache deleted: " + diskFile.getName());
                }
            }
        } catch (Exception e) {
            System.err.println("[CandleEdit] Could not delete disk cache: " + e.getMessage());
        }

        // Pending-Flag setzen
        pendingCacheInvalidations.add(cacheKey);

        // Alle passenden Charts neu laden
        int reloadedCount = 0;
        // Which charts match is decided now on the calling thread, while their reset and reload
        // run later on the FX thread.
        for (SimpleChartController controller : allChartControllers) {
            try {
                if (symbol.equals(controller.symbol) && timeframe.equals(controller.timeframe)) {
                    // Load flags are forced to false before loadHistoricalData, whatever load was
                    // in progress; the pending mark for this key is removed by the first matching
                    // chart's task.
                    javafx.application.Platform.runLater(() -> {
                        // Interne Ladezustände zurücksetzen
                        controller.historyLoading = false;
                        controller.isFetchingMissingCandle = false;
                        controller.currentCandleTime = null;
                        controller.lastLiveCandlePrice = 0;

                        // Candles löschen → zwingt zu einem echten Neuaufbau
                        controller.candles.clear();

                        // Flag aus pending löschen
                        pendingCacheInvalidations.remove(cacheKey);

                        // Neu laden
                        controller.loadHistoricalData();

                        System.out.println("[CandleEdit] Chart reload triggered: " + symbol + " " + timeframe);
                    });
                    // The count covers reloads queued, not finished; with no matching chart it
                    // stays 0 and the key remains in pendingCacheInvalidations.
                    reloadedCount++;
                }
            } catch (Exception e) {
                System.err.println("[CandleEdit] Error reloading chart: " + e.getMessage());
            }
        }

        System.out.println("[CandleEdit] invalidateCandleCache done - " + reloadedCount + " chart(s) for " + cacheKey);
    }

    /**
     * Erstellt die aktuelle Preis-Linie und die Ask-Linie.
     * Wird nur einmal erstellt.
     */
    private void setupCurrentPriceLine() {
        // Runs once per instance; the lines are attached to chartPane only on that first call, so
        // chartPane must be injected before initializeChart first runs or the lines never reach
        // the pane.
        if (currentPriceLine != null) return;  // bereits erstellt

        currentPriceLine = new Line();
        // The marker colour follows backgroundColor at creation time; with the default white
        // background it is the dark grey.
        updateCurrentPriceLineColor();
        currentPriceLine.setStrokeWidth(1);
        // Dashes are 5 px drawn and 3 px gap; mouse transparency lets clicks pass through to the
        // chart underneath.
        currentPriceLine.getStrokeDashArray().addAll(5.0, 3.0);
        currentPriceLine.setVisible(false);
        currentPriceLine.setMouseTransparent(true);
        
        // Ask-Preis-Linie
        askPriceLine = new Line();
        askPriceLine.setStroke(Color.RED);
        askPriceLine.setStrokeWidth(1);
        askPriceLine.getStrokeDashArray().addAll(5.0, 3.0);
        askPriceLine.setVisible(false);
        askPriceLine.setMouseTransparent(true);

        // Linien zum chartPane hinzufügen
        if (chartPane != null) {
            chartPane.getChildren().add(currentPriceLine);
            chartPane.getChildren().add(askPriceLine);
            System.out.println("   ✅ Current price line + Ask line added to chartPane");
        }

    }
    
    /**
     * Aktualisiert die Farbe der Current-Price-Line basierend auf der Hintergrundfarbe:
     * bei dunklem Hintergrund weiß, sonst dunkelgrau.
     */
    private void updateCurrentPriceLineColor() {
        if (currentPriceLine == null) return;
        // Uses the same contrast rule as the price badge, so line and badge colours match.
        javafx.scene.paint.Color markerColor = isDarkBackground()
            ? javafx.scene.paint.Color.WHITE
            : javafx.scene.paint.Color.web("#4A4A4A");
        currentPriceLine.setStroke(markerColor);
    }

    /**
     * Holt den aktuellen Preis.
     * @return Schlusskurs der letzten Kerze, sonst der gespeicherte Preis
     */
    private double getCurrentPriceFromCandles() {
        // Falls back to currentPrice only when there are no candles, so the result can be 0 before
        // any data arrives.
        if (!candles.isEmpty()) {
            return candles.get(candles.size() - 1).getClose();
        }
        return currentPrice;  // Fallback auf gespeicherten Preis
    }

    /**
     * Aktualisiert die Position der Preis-Linie (und der Ask-Linie).
     */
    private void updateCurrentPriceLine() {
        // Erst die Ask-Linie aktualisieren (unabhängig von currentPriceLine)
        updateAskPriceLine();
        
        // updateAskPriceLine is called before these checks, so the ask line is still updated when
        // the bid line is switched off or not yet created.
        if (!showCurrentPriceLine || currentPriceLine == null) return;
        if (currentMaxPrice <= currentMinPrice) return;  // Kein Preisbereich definiert

        // Preis holen (gespeicherter Preis hat Priorität)
        double priceToShow = currentPrice > 0 ? currentPrice : getCurrentPriceFromCandles();
        // Priority example: a currentPrice of 1.1050 is used even if the last close is 1.1040;
        // with currentPrice 0 the close is used, and if that is also 0 the line is hidden.
        if (priceToShow <= 0) {
            currentPriceLine.setVisible(false);
            return;
        }

        double chartHeight = chartPane.getHeight();
        double chartWidth = chartPane.getWidth();
        // A pane that is not laid out yet has size 0; the line is then left as it was, not hidden.
        if (chartHeight <= 0 || chartWidth <= 0) return;

        // Höhe des Preisbereichs (ohne Oszillator-Fenster)
        double oscWindowsHeight = getOscillatorWindowsHeight();
        double pricePlotHeight = chartHeight - oscWindowsHeight;
        // When oscillator windows take the whole height or more, the full pane height is used
        // instead of a zero or negative plot height.
        if (pricePlotHeight <= 0) pricePlotHeight = chartHeight;

        // Y-Berechnung
        double priceRange = currentMaxPrice - currentMinPrice;
        // Linear map with the top of the plot at currentMaxPrice: min 1.1000, max 1.1200, price
        // 1.1150 and plot height 400 give 400 - 0.75*400 = 100. The clamp pins prices outside the
        // range to the top or bottom edge so the line stays visible.
        double rawY = pricePlotHeight - ((priceToShow - currentMinPrice) / priceRange) * pricePlotHeight;
        double priceY = Math.max(0, Math.min(rawY, pricePlotHeight));

        // Sichtbar machen
        if (currentPriceLine.getStartX() != 0) currentPriceLine.setStartX(0);
        if (currentPriceLine.getEndX() != chartWidth) currentPriceLine.setEndX(chartWidth);
        if (currentPriceLine.getStartY() != priceY) currentPriceLine.setStartY(priceY);
        if (currentPriceLine.getEndY() != priceY) currentPriceLine.setEndY(priceY);
        if (!currentPriceLine.isVisible()) currentPriceLine.setVisible(true);
    }
    
    /**
     * Aktualisiert die Ask-Preis-Linie.
     * Wird nur angezeigt wenn showAskLine gesetzt ist.
     */
    private void updateAskPriceLine() {
        if (askPriceLine == null) return;
        // Hidden whenever the ask line is switched off, the range is empty or no ask is known.
        if (!showAskLine || currentMaxPrice <= currentMinPrice || currentAsk <= 0) {
            askPriceLine.setVisible(false);
            return;
        }
        
        double chartHeight = chartPane.getHeight();
        double chartWidth = chartPane.getWidth();
        if (chartHeight <= 0 || chartWidth <= 0) return;
        
        // Höhe des Preisbereichs (ohne Oszillator-Fenster)
        double oscWindowsHeight = getOscillatorWindowsHeight();
        double pricePlotHeight = chartHeight - oscWindowsHeight;
        if (pricePlotHeight <= 0) pricePlotHeight = chartHeight;
        
        // Y-Berechnung für Ask-Preis
        double priceRange = currentMaxPrice - currentMinPrice;
        double rawY = pricePlotHeight - ((currentAsk - currentMinPrice) / priceRange) * pricePlotHeight;
        
        // Ausblenden, wenn die Ask-Linie deutlich außerhalb des sichtbaren Bereichs liegt
        if (rawY < -50 || rawY > pricePlotHeight + 50) {
            // Unlike the bid line, an ask more than 50 px beyond the plot is hidden rather than
            // pinned; within 50 px it is clamped to the edge. Example: with plot height 400, rawY
            // 430 is drawn at 400 and rawY 460 is hidden.
            askPriceLine.setVisible(false);
            return;
        }
        
        double priceY = Math.max(0, Math.min(rawY, pricePlotHeight));
        
        // Sichtbar machen
        if (askPriceLine.getStartX() != 0) askPriceLine.setStartX(0);
        if (askPriceLine.getEndX() != chartWidth) askPriceLine.setEndX(chartWidth);
        if (askPriceLine.getStartY() != priceY) askPriceLine.setStartY(priceY);
        if (askPriceLine.getEndY() != priceY) askPriceLine.setEndY(priceY);
        if (!askPriceLine.isVisible()) askPriceLine.setVisible(true);
    }

    /**
     * Zeichnet das aktuelle Preis-Label auf die Preisachse.
     * Positioniert an der Y-Position der Preis-Linie.
     */
    private void drawCurrentPriceBadge(javafx.scene.canvas.GraphicsContext gc, double width, double contentHeight) {
        // Works on the contentHeight passed by the caller instead of subtracting oscillator
        // windows, so it lines up with the price line only when the caller passes the same plot
        // height; unlike the line, it also needs at least one candle.
        if (!showCurrentPriceLine) return;
        if (currentMaxPrice <= currentMinPrice) return;
        if (candles.isEmpty()) return;

        // Preis holen (gespeicherter Preis hat Priorität)
        double priceToShow = currentPrice > 0 ? currentPrice : candles.get(candles.size() - 1).getClose();
        if (priceToShow <= 0) return;

        // Y-Position der Preis-Linie
        double priceRange = currentMaxPrice - currentMinPrice;
        double rawPriceY = contentHeight - ((priceToShow - currentMinPrice) / priceRange) * contentHeight;
        
        final double labelHeight = 20;
        double labelY;
        // A price above the range pins the 20 px label to the top and one below it to the bottom;
        // otherwise the label is centred on the line and clamped. Example: contentHeight 400 and
        // rawPriceY 100 give labelY 90, while rawPriceY 5 gives max(0, -5) = 0.
        if (rawPriceY < 0) {
            labelY = 0;
        } else if (rawPriceY > contentHeight) {
            labelY = contentHeight - labelHeight;
        } else {
            // Zentriert auf der Preislinie, aber innerhalb der Grenzen
            labelY = Math.max(0, Math.min(rawPriceY - labelHeight / 2, contentHeight - labelHeight));
        }

        // Kontrastreiche Farben
        javafx.scene.paint.Color bgColor = isDarkBackground() 
            ? javafx.scene.paint.Color.WHITE
            : javafx.scene.paint.Color.web("#4A4A4A");
        // Colours are inverse pairs: a white box with black text on a dark background, otherwise
        // dark grey with white text.
        javafx.scene.paint.Color textColor = isDarkBackground() 
            ? javafx.scene.paint.Color.BLACK 
            : javafx.scene.paint.Color.WHITE;

        // Label zeichnen (volle Breite)
        gc.setFill(bgColor);
        gc.fillRect(0, labelY, width, labelHeight);
        
        // Text zentriert
        gc.setFill(textColor);
        gc.setFont(javafx.scene.text.Font.font("Arial", javafx.scene.text.FontWeight.BOLD, 13));
        gc.setTextAlign(javafx.scene.text.TextAlignment.CENTER);
        gc.setTextBaseline(javafx.geometry.VPos.CENTER);
        // The text is centred both ways inside the box and formatted by formatPrice.
        gc.fillText(formatPrice(priceToShow), width / 2, labelY + labelHeight / 2);
    }
    
    /**
     * Zeichnet das Ask-Preis-Label auf die Preisachse.
     * Wird nur angezeigt wenn showAskLine gesetzt ist.
     */
    private void drawAskPriceBadge(javafx.scene.canvas.GraphicsContext gc, double width, double contentHeight) {
        // Uses the same placement rules as the price badge, but draws in red with white text and
        // only while showAskLine is on and an ask is known.
        if (!showAskLine) return;
        if (currentMaxPrice <= currentMinPrice) return;
        if (currentAsk <= 0) return;
        
        // Y-Position der Ask-Linie
        double priceRange = currentMaxPrice - currentMinPrice;
        double rawPriceY = contentHeight - ((currentAsk - currentMinPrice) / priceRange) * contentHeight;
        
        final double labelHeight = 20;
        double labelY;
        if (rawPriceY < 0) {
            labelY = 0;
        } else if (rawPriceY > contentHeight) {
            labelY = contentHeight - labelHeight;
        } else {
            labelY = Math.max(0, Math.min(rawPriceY - labelHeight / 2, contentHeight - labelHeight));
        }
        
        // Rote Farben für Ask
        javafx.scene.paint.Color bgColor = javafx.scene.paint.Color.RED;
        javafx.scene.paint.Color textColor = javafx.scene.paint.Color.WHITE;
        
        // Label zeichnen
        gc.setFill(bgColor);
        gc.fillRect(0, labelY, width, labelHeight);
        
        // Text zentriert
        gc.setFill(textColor);
        gc.setFont(javafx.scene.text.Font.font("Arial", javafx.scene.text.FontWeight.BOLD, 13));
        gc.setTextAlign(javafx.scene.text.TextAlignment.CENTER);
        gc.setTextBaseline(javafx.geometry.VPos.CENTER);
        gc.fillText(formatPrice(currentAsk), width / 2, labelY + labelHeight / 2);
    }
    
    /**
     * Prüft ob der Hintergrund dunkel oder hell ist.
     * @return true wenn dunkler Hintergrund (helle Schrift), false wenn heller Hintergrund (dunkle Schrift)
     */
    private boolean isDarkBackground() {
        // Luminanz berechnen
        double luminance = 0.299 * backgroundColor.getRed() 
                         + 0.587 * backgroundColor.getGreen() 
                         + 0.114 * backgroundColor.getBlue();
        // Weighted sum of the 0..1 RGB channels with weights 0.299, 0.587 and 0.114, where below
        // 0.5 counts as dark. White gives 1.0 and is light; a grey of 0.2 per channel gives 0.2
        // and is dark.
        return luminance < 0.5;
    }

    /**
     * Setzt den aktuellen Preis (für Live-Updates).
     * Aktualisiert die Live-Kerze, ein offenes DOM-Fenster und zeichnet den Chart neu.
     */
    public void setCurrentPrice(double price) {
        // The price is stored before anything else, so even during a history load the lines and
        // badges see it on the next redraw.
        this.currentPrice = price;
        
        // Live-Kerzen-Update (wenn nicht im Reload)
        if (!candles.isEmpty() && !historyLoading) {
            // The live candle is only updated when candles exist and no history load is running;
            // with no quote known, the bid falls back to the plain price and the ask to price plus
            // getTypicalSpread().
            double bid = this.currentBid > 0 ? this.currentBid : price;
            double ask = this.currentAsk > 0 ? this.currentAsk : price + getTypicalSpread();
            // Candle time comes from nowBrokerTime() rather than the local clock.
            java.time.LocalDateTime brokerTime = nowBrokerTime();
            updateLiveCandle(bid, ask, brokerTime);
        }
        
        // DOM-Preise auch aktualisieren
        if (activeDomWindow != null && activeDomWindow.isShowing()) {
            // The DOM panel receives the same fallback bid and ask, but only while it is showing.
            double bidToPass = this.currentBid > 0 ? this.currentBid : price;
            double askToPass = this.currentAsk > 0 ? this.currentAsk : price + getTypicalSpread();
            activeDomWindow.updatePrices(bidToPass, askToPass);
        }
        
        // Chart neu zeichnen
        if (autoScroll || scrollOffset == 0) {
            // The redraw always runs on the FX thread, whichever thread calls this; when the user
            // has scrolled back and autoScroll is off, the view is left alone.
            Platform.runLater(() -> redrawAll());
        }
    }
    
}
