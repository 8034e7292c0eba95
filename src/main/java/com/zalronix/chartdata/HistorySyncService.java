/*
 * Keeps the local candle cache in step with the history server and with live ticks. loadChartData
 * hands back cached candles at once and queues a background fetch on a three-thread pool. That
 * fetch is an incremental request for bars after the cached last time, or a request for the newest
 * 10000 when nothing is cached. fetchCandles does the HTTP GET and JSON parsing for both kinds of
 * request. Results are written to LocalHistoryCache and reported through single-slot callbacks
 * that run on the worker thread. applyTick separately folds mid prices into the last cached
 * candle, bucketing timestamps by period.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.integration.ServerConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * 历史数据同步服务 - MetaTrader 风格
 *
 * <p>核心逻辑：
 * <ul>
 *   <li>首次加载：获取最新 10000 根 K 线</li>
 *   <li>重新打开：只获取本地最后时间之后的 K 线（最多 1000 根），追加到本地缓存尾部</li>
 *   <li>强制重载：清空本地缓存，重新执行初始加载</li>
 * </ul>
 */
public class HistorySyncService {

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static HistorySyncService instance;

    private final LocalHistoryCache store;
    /**
     * Three fixed threads, so up to three loads run at once and further submissions wait in the
     * queue.
     */
    private final ExecutorService executor;
    private final Gson gson;

    // 回调通知
    private Consumer<SyncResult> onSyncComplete;
    /**
     * Each callback slot holds a single consumer that its setter replaces; while a slot is null,
     * that event is dropped.
     */
    private Consumer<String> onSyncError;
    private Consumer<ProgressEvent> onProgress;

    /**
     * Prefix of every request URL; setServerUrl changes it only for requests built afterwards.
     */
    private String serverUrl = "http://localhost:8081";
    /**
     * Read from ServerConfig once, when the singleton is built; later changes reach requests only
     * through setBrokerId. It is joined into the URL by string concatenation, so a null id is sent
     * as the text null.
     */
    private Long brokerId = ServerConfig.getInstance().getBrokerId();

    // 首次加载数量
    private static final int INITIAL_COUNT = 10000;
    // 增量同步数量
    private static final int INCREMENTAL_COUNT = 1000;
    // 连接超时
    private static final int CONNECT_TIMEOUT_MS = 10000;
    // 读取超时
    private static final int READ_TIMEOUT_MS = 30000;

    public static synchronized HistorySyncService getInstance() {
        if (instance == null) {
            instance = new HistorySyncService();
        }
        return instance;
    }

    private HistorySyncService() {
        this.store = LocalHistoryCache.getInstance();
        this.executor = Executors.newFixedThreadPool(3);
        this.gson = new Gson();
        System.out.println("✅ HistorySyncService initialized");
    }

    // ==================== 核心同步流程 ====================

    /**
     * 加载图表（核心入口）
     *
     * <p>1. 如果本地缓存存在，立即返回本地数据（快速显示）
     * <p>2. 后台线程：增量同步最新 N 根
     * <p>3. 如果没有缓存，执行初始加载 10000 根
     *
     * @param symbol    交易品种
     * @param timeframe 周期
     * @return 加载的 K 线数据
     */
    public List<LocalHistoryCache.Candle> loadChartData(String symbol, String timeframe) {
        System.out.println("📊 Loading chart data: " + symbol + " " + timeframe);

        // 1. 加载本地缓存（立即返回）
        List<LocalHistoryCache.Candle> candles = store.loadCandles(symbol, timeframe);

        // A non-empty cache leads to fetching only newer bars; an empty one leads to the full
        // 10000-bar load. Either way the caller gets the cached list right away.
        if (!candles.isEmpty()) {
            System.out.println("   ✅ Loaded " + candles.size() + " candles from local cache");

            // 2. 后台异步增量同步最新数据
            syncAsync(symbol, timeframe);
        } else {
            System.out.println("   📂 No local cache, performing initial load...");

            // 3. 无缓存：异步执行初始加载
            initialLoadAsync(symbol, timeframe);
        }

        // May be empty; fetched data reaches the caller only through onSyncComplete.
        return candles;
    }

    /**
     * 强制完整重新同步
     *
     * @param symbol    交易品种
     * @param timeframe 周期
     */
    public void forceFullSync(String symbol, String timeframe) {
        // Clearing happens on the caller's thread before the load is queued; if the server then
        // returns no bars, nothing is saved back.
        System.out.println("🔄 Force full sync: " + symbol + " " + timeframe);

        // 清空缓存
        store.clearCache(symbol, timeframe);

        // 重新初始加载
        initialLoadAsync(symbol, timeframe);
    }

    /**
     * 增量同步（公开 API）
     *
     * @param symbol    交易品种
     * @param timeframe 周期
     * @return 同步结果
     */
    public SyncResult syncSymbol(String symbol, String timeframe) {
        // Runs on the calling thread, reports failure through the result instead of throwing, and
        // fires no callbacks.
        try {
            return doIncrementalSync(symbol, timeframe);
        } catch (Exception e) {
            return new SyncResult(symbol, timeframe, 0, 0, false, e.getMessage());
        }
    }

    /**
     * 获取本地 K 线数据
     */
    public List<LocalHistoryCache.Candle> getCandles(String symbol, String timeframe) {
        return store.getCandles(symbol, timeframe);
    }

    // ==================== 异步同步 ====================

    /**
     * 异步增量同步 - 只获取 last_time > 现有最后时间 的数据
     */
    private void syncAsync(String symbol, String timeframe) {
        executor.submit(() -> {
            try {
                // Callbacks run on this pool thread; consumers that touch UI must hand off, as
                // ChartDataManager does with Platform.runLater.
                SyncResult result = doIncrementalSync(symbol, timeframe);
                if (onSyncComplete != null) {
                    onSyncComplete.accept(result);
                }
            } catch (Exception e) {
                // Network failures, non-200 codes and server error texts from fetchCandles all end
                // here; getMessage can be null for exceptions built without a message.
                System.err.println("❌ Sync error: " + e.getMessage());
                if (onSyncError != null) {
                    onSyncError.accept(e.getMessage());
                }
            }
        });
    }

    /**
     * 异步初始加载 - 获取 10000 根
     */
    private void initialLoadAsync(String symbol, String timeframe) {
        executor.submit(() -> {
            try {
                // doInitialLoad's own no-data result goes to onSyncComplete, not onSyncError.
                SyncResult result = doInitialLoad(symbol, timeframe);
                if (onSyncComplete != null) {
                    onSyncComplete.accept(result);
                }
            } catch (Exception e) {
                System.err.println("❌ Initial load error: " + e.getMessage());
                if (onSyncError != null) {
                    onSyncError.accept(e.getMessage());
                }
            }
        });
    }

    // ==================== 核心逻辑 ====================

    /**
     * 增量同步 - 只获取 last_time > 现有最后时间 的数据
     *
     * @return 同步结果
     */
    private SyncResult doIncrementalSync(String symbol, String timeframe) throws Exception {
        // A last time of 0 is taken as no local data, and the request becomes a full initial load.
        long lastTime = store.getLastTime(symbol, timeframe);

        if (lastTime == 0) {
            // 本地无数据，执行初始加载
            return doInitialLoad(symbol, timeframe);
        }

        System.out.println("🔄 Incremental sync: " + symbol + " " + timeframe +
                " (after " + LocalDateTime.ofInstant(
                        Instant.ofEpochSecond(lastTime),
                        ZoneOffset.UTC) + ")");

        // 构建请求 URL - 只获取 time > lastTime 的数据
        String url = serverUrl + "/api/history/sync?" +
                "brokerId=" + brokerId +
                "&symbol=" + URLEncoder.encode(symbol, StandardCharsets.UTF_8) +
                "&timeframe=" + timeframe +
                "&after=" + lastTime +
                "&count=" + INCREMENTAL_COUNT;

        // after is the last cached open time in epoch seconds and count caps the reply at 1000
        // bars; the symbol is URL-encoded, the timeframe is not.
        List<LocalHistoryCache.Candle> newCandles = fetchCandles(url);

        // An empty reply still counts as success; totalCount is the current cached size.
        if (newCandles.isEmpty()) {
            System.out.println("   ✅ Already up to date");
            return new SyncResult(symbol, timeframe, 0, store.getCandles(symbol, timeframe).size(), true, null);
        }

        // 追加到本地缓存尾部
        store.appendCandles(symbol, timeframe, newCandles);

        // totalCount is re-read after the append: with 9500 cached and 20 fetched it reports 20
        // new and, if the cache keeps all of them, 9520 total.
        System.out.println("   ✅ Synced " + newCandles.size() + " new candles");
        return new SyncResult(symbol, timeframe, newCandles.size(),
                store.getCandles(symbol, timeframe).size(), true, null);
    }

    /**
     * 初始加载 - 获取最新 10000 根
     */
    private SyncResult doInitialLoad(String symbol, String timeframe) throws Exception {
        System.out.println("📥 Initial load: " + symbol + " " + timeframe +
                " (count=" + INITIAL_COUNT + ")");

        if (onProgress != null) {
            onProgress.accept(new ProgressEvent(symbol, timeframe, 0, "Starting initial load..."));
        }

        // 构建请求 URL - 获取最新 10000 根
        String url = serverUrl + "/api/history/last?" +
                "brokerId=" + brokerId +
                "&symbol=" + URLEncoder.encode(symbol, StandardCharsets.UTF_8) +
                "&timeframe=" + timeframe +
                "&count=" + INITIAL_COUNT;

        List<LocalHistoryCache.Candle> allCandles = fetchCandles(url);

        // No bars is returned as success false with an error text instead of an exception, and the
        // cache is left untouched.
        if (allCandles.isEmpty()) {
            System.out.println("   ⚠️ No data available from server");
            return new SyncResult(symbol, timeframe, 0, 0, false, "No data available");
        }

        // 保存到本地缓存
        store.saveCandles(symbol, timeframe, allCandles);

        if (onProgress != null) {
            onProgress.accept(new ProgressEvent(symbol, timeframe, 100, "Complete"));
        }

        System.out.println("   ✅ Initial load complete: " + allCandles.size() + " candles");
        // Both counts are the fetched size rather than a re-read of the cache.
        return new SyncResult(symbol, timeframe, allCandles.size(), allCandles.size(), true, null);
    }

    /**
     * 从服务器获取 K 线数据
     */
    private List<LocalHistoryCache.Candle> fetchCandles(String urlString) throws Exception {
        List<LocalHistoryCache.Candle> candles = new ArrayList<>();

        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("Accept", "application/json");

        // getResponseCode sends the request; the 10 s connect and 30 s read timeouts surface as
        // exceptions here or from the reads below.
        int responseCode = conn.getResponseCode();

        // Any final status other than 200 becomes an exception carrying the code.
        if (responseCode != 200) {
            conn.disconnect();
            throw new Exception("Server returned " + responseCode);
        }

        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream()))) {
            String line;
            // Lines are joined without separators, which the JSON parser tolerates.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }

        JsonObject json = gson.fromJson(response.toString(), JsonObject.class);

        // A missing or false success field throws with the server's error text, or Unknown error
        // if there is none; success without a candles array yields an empty list.
        if (json.has("success") && json.get("success").getAsBoolean()) {
            if (json.has("candles")) {
                JsonArray candlesArray = json.getAsJsonArray("candles");

                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
                DateTimeFormatter spaceFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

                for (JsonElement elem : candlesArray) {
                    JsonObject bar = elem.getAsJsonObject();

                    // Times are read as UTC wall-clock text, first in the T-separated form and
                    // then with a space; a bar matching neither is skipped rather than failing the
                    // whole response.
                    String timeStr = bar.get("time").getAsString();
                    long time;
                    try {
                        LocalDateTime dt = LocalDateTime.parse(timeStr, formatter);
                        time = dt.toEpochSecond(ZoneOffset.UTC);
                    } catch (Exception e) {
                        try {
                            LocalDateTime dt = LocalDateTime.parse(timeStr, spaceFormatter);
                            time = dt.toEpochSecond(ZoneOffset.UTC);
                        } catch (Exception e2) {
                            continue;
                        }
                    }

                    double open = bar.get("open").getAsDouble();
                    double high = bar.get("high").getAsDouble();
                    double low = bar.get("low").getAsDouble();
                    double close = bar.get("close").getAsDouble();
                    // A missing tickVolume becomes 0, but a missing time, open, high, low or close
                    // makes get return null, and the call on it throws, aborting the fetch.
                    long volume = bar.has("tickVolume") ? bar.get("tickVolume").getAsLong() : 0;

                    candles.add(new LocalHistoryCache.Candle(time, open, high, low, close, volume));
                }
            }
        } else {
            String error = json.has("error") ? json.get("error").getAsString() : "Unknown error";
            throw new Exception(error);
        }

        return candles;
    }

    // ==================== 实时 Tick 应用 ====================

    /**
     * 应用实时 Tick 更新最后一根 K 线
     *
     * <p>刷新策略：
     * <ul>
     *   <li>tick 到来 → 更新最后一根 K 线</li>
     *   <li>新周期 K 线生成 → K 线计数 +1</li>
     * </ul>
     *
     * @param symbol    交易品种
     * @param timeframe 周期
     * @param bid       Bid 价
     * @param ask       Ask 价
     * @param timestamp 时间戳
     */
    public void applyTick(String symbol, String timeframe, double bid, double ask, long timestamp) {
        // The candle is built from the bid/ask midpoint: bid 1.1000 and ask 1.1002 give 1.1001.
        double price = (bid + ask) / 2.0;

        // 获取当前周期最后一根 K 线
        List<LocalHistoryCache.Candle> candles = store.getCandles(symbol, timeframe);
        // Ticks are ignored until the pair has cached history, so live data never creates the
        // first candle.
        if (candles.isEmpty()) {
            return;
        }

        LocalHistoryCache.Candle lastCandle = candles.get(candles.size() - 1);
        long candleTime = alignToPeriod(timestamp, timeframe);

        // Three cases by the tick's aligned period start: equal to the last candle's updates it, a
        // later one starts a new candle, and an earlier one, such as a late tick, is dropped.
        if (candleTime == lastCandle.getTime()) {
            // 更新当前 K 线
            double newHigh = Math.max(lastCandle.getHigh(), price);
            double newLow = Math.min(lastCandle.getLow(), price);

            // Time and open are kept, high and low widen to the price, close becomes the price and
            // volume counts ticks: a bar with high 1.2, low 1.1 and volume 7 hit at 1.25 becomes
            // high 1.25, low 1.1, close 1.25, volume 8.
            LocalHistoryCache.Candle updated = new LocalHistoryCache.Candle(
                    lastCandle.getTime(),
                    lastCandle.getOpen(),
                    newHigh,
                    newLow,
                    price,
                    lastCandle.getVolume() + 1
            );
            store.upsertCandle(symbol, timeframe, updated);

        } else if (candleTime > lastCandle.getTime()) {
            // 新周期 K 线生成，K 线计数 +1
            LocalHistoryCache.Candle newCandle = new LocalHistoryCache.Candle(
                    candleTime, price, price, price, price, 1
            );
            // Stored under the aligned start, so on M15 a tick at 2000 s opens the bar at 1800
            // with all four prices at the tick price and volume 1; periods without ticks between
            // the two bars leave no bars.
            store.upsertCandle(symbol, timeframe, newCandle);

            System.out.println("📊 New candle started: " + symbol + " " + timeframe);
        }
    }

    private long alignToPeriod(long timestamp, String timeframe) {
        int periodSeconds = periodSeconds(timeframe);
        // Floors to the period start; with M5, 1000 seconds gives 900. D1 and W1 boundaries are
        // UTC-based. W1 buckets start on Monday, as the server's weekly candles do; epoch second 0
        // was a Thursday, so weeks are counted from Monday 1970-01-05.
        if (periodSeconds == 604800) {
            // With W1, timestamp 604800 gives 604800 - 345600 = 259200, floorDiv 0, so the week
            // starts at 345600; floorDiv puts earlier times such as 0 in the week before, at
            // -259200.
            long monday = 4 * 86400L;
            return Math.floorDiv(timestamp - monday, periodSeconds) * periodSeconds + monday;
        }
        // Integer division truncates, which floors only for non-negative timestamps.
        return (timestamp / periodSeconds) * periodSeconds;
    }

    private int periodSeconds(String timeframe) {
        // Matching is case-insensitive, so m5 and M5 both give 300; any unlisted timeframe is
        // treated as one hour.
        return switch (timeframe.toUpperCase()) {
            case "M1" -> 60;
            case "M5" -> 300;
            case "M15" -> 900;
            case "M30" -> 1800;
            case "H1" -> 3600;
            case "H4" -> 14400;
            case "D1" -> 86400;
            case "W1" -> 604800;
            default -> 3600;
        };
    }

    // ==================== 配置 ====================

    public void setServerUrl(String url) {
        this.serverUrl = url;
    }

    public void setBrokerId(Long brokerId) {
        this.brokerId = brokerId;
    }

    /**
     * ChartDataManager fills this slot in its constructor; calling the setter again replaces that
     * handler.
     */
    public void setOnSyncComplete(Consumer<SyncResult> callback) {
        this.onSyncComplete = callback;
    }

    public void setOnSyncError(Consumer<String> callback) {
        this.onSyncError = callback;
    }

    public void setOnProgress(Consumer<ProgressEvent> callback) {
        this.onProgress = callback;
    }

    // ==================== 关闭 ====================

    public void shutdown() {
        System.out.println("🔌 Shutting down HistorySyncService...");
        // The cache is flushed once queued syncs have finished or the wait has ended.
        executor.shutdown();
        try {
            // Waits up to five seconds for queued and running loads; after a timeout or an
            // interrupt, running tasks are interrupted and queued ones are dropped.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
        // Reached on every path, including after a timed-out or interrupted wait.
        store.flushAll();
    }

    // ==================== 内部类 ====================

    public static class SyncResult {
        public final String symbol;
        public final String timeframe;
        /**
         * newCount is the number of bars fetched in this run, all of them for an initial load, and
         * totalCount the cached size afterwards; on failure both are 0 and error holds the
         * message.
         */
        public final int newCount;
        public final int totalCount;
        public final boolean success;
        public final String error;

        public SyncResult(String symbol, String timeframe, int newCount, int totalCount, boolean success, String error) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.newCount = newCount;
            this.totalCount = totalCount;
            this.success = success;
            this.error = error;
        }
    }

    /**
     * Emitted only by doInitialLoad, at 0 and at 100 percent, with nothing reported in between.
     */
    public static class ProgressEvent {
        public final String symbol;
        public final String timeframe;
        public final int percent;
        public final String message;

        public ProgressEvent(String symbol, String timeframe, int percent, String message) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.percent = percent;
            this.message = message;
        }
    }
}
