/*
 * Fronts the chart data layer: loadChart returns whatever the shared HistorySyncService reads from
 * the local cache, and that service fetches missing candles on its worker threads. The constructor
 * registers this manager's handlers in the service's completion and error slots. Each slot holds
 * one consumer, so a later setter call would replace them. Sync results come back here, are paired
 * with the current cache contents and are posted to every registered DataListener on the JavaFX
 * application thread. Ticks go the other way: they are folded into the cached last candles through
 * the service and then announced to listeners.
 */
package com.zalronix.chartdata;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * 图表数据管理器 - MetaTrader 风格
 *
 * <p>封装普通图表的数据管理：
 * <ul>
 *   <li>初始加载 10000 根数据</li>
 *   <li>增量同步最新 1000 根</li>
 *   <li>tick 实时更新当前 K 线</li>
 * </ul>
 *
 * <pre>
 * 1. 启动加载本地缓存
 * 2. 后台执行增量同步，追加缺失数据
 * 3. 同步完成后刷新图表
 * </pre>
 */
public class ChartDataManager {

    /**
     * Created lazily by getInstance; the synchronized getter keeps two threads from building two
     * managers that would each register callbacks on the service.
     */
    private static ChartDataManager instance;

    private final LocalHistoryCache store;
    private final HistorySyncService syncService;
    /**
     * Copy-on-write, so the runLater loops iterate a snapshot while listeners are added or removed
     * from any thread, including from inside a callback.
     */
    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ChartDataManager getInstance() {
        if (instance == null) {
            instance = new ChartDataManager();
        }
        return instance;
    }

    private ChartDataManager() {
        this.store = LocalHistoryCache.getInstance();
        this.syncService = HistorySyncService.getInstance();

        // 设置回调
        syncService.setOnSyncComplete(this::handleSyncComplete);
        syncService.setOnSyncError(this::handleSyncError);

        System.out.println("✅ ChartDataManager initialized (MetaTrader-style)");
    }

    // ==================== 核心入口 ====================

    /**
     * 加载图表（核心入口）
     *
     * <p>1. 如果本地缓存存在，立即返回本地数据（快速显示）
     * <p>2. 后台线程：增量同步最新 1000 根
     * <p>3. 如果没有缓存，执行初始加载 10000 根
     *
     * @param symbol    交易品种
     * @param timeframe 周期
     * @return 本地缓存 K 线数据（可能是空列表，此时需要等待同步完成）
     */
    public List<LocalHistoryCache.Candle> loadChart(String symbol, String timeframe) {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("📊 ChartDataManager.loadChart: " + symbol + " " + timeframe);
        System.out.println("═══════════════════════════════════════════════════════════════");

        // 调用 syncService 处理完整逻辑
        List<LocalHistoryCache.Candle> cached = syncService.loadChartData(symbol, timeframe);

        // The list may be empty when nothing is cached; the data then arrives later through
        // onSyncComplete once the background initial load finishes.
        System.out.println("   📈 Returning " + cached.size() + " candles from local cache");
        System.out.println("   🔄 Background sync started...");

        return cached;
    }

    /**
     * 强制完整重新同步
     *
     * @param symbol    交易品种
     * @param timeframe 周期
     */
    public void forceReload(String symbol, String timeframe) {
        System.out.println("🔄 Force reload: " + symbol + " " + timeframe);
        // Returns at once; the refilled series is reported later through onSyncComplete, or
        // through onSyncError if the request throws.
        syncService.forceFullSync(symbol, timeframe);
    }

    // ==================== 数据查询 ====================

    /**
     * 获取 K 线数据
     */
    public List<LocalHistoryCache.Candle> getCandles(String symbol, String timeframe) {
        return store.getCandles(symbol, timeframe);
    }

    // ==================== 实时推送 ====================

    /**
     * 推送新行情
     */
    public void publishTick(String symbol, double bid, double ask) {
        // Epoch seconds, the unit that applyTick's period alignment works in.
        long now = System.currentTimeMillis() / 1000;
        // Every listed timeframe gets the same tick, W1 included, so weekly candles advance too.
        for (String tf : new String[]{"M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1"}) {
            syncService.applyTick(symbol, tf, bid, ask, now);
        }
        // Listeners are told once per tick, not once per timeframe, even when no timeframe had
        // cached candles to update.
        notifyTick(symbol, bid, ask);
    }

    /**
     * 更新当前周期 K 线
     */
    public void updateCandle(String symbol, String timeframe, double bid, double ask, long timestamp) {
        // timestamp must be in epoch seconds, as publishTick passes it; only this one timeframe's
        // last candle is touched.
        syncService.applyTick(symbol, timeframe, bid, ask, timestamp);
        notifyTick(symbol, bid, ask);
    }

    // ==================== 监听器 ====================

    public void addListener(DataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DataListener listener) {
        listeners.remove(listener);
    }

    /**
     * 添加数据更新回调
     */
    public void setOnDataUpdated(Consumer<ChartUpdate> callback) {
        // Each call adds another listener that is never handed back, so it cannot be passed to
        // removeListener; calling this twice delivers every update twice.
        addListener(new DataListener() {
            @Override
            public void onSyncComplete(String symbol, String timeframe, List<LocalHistoryCache.Candle> candles, int newCount) {
                callback.accept(new ChartUpdate(symbol, timeframe, candles, newCount, UpdateType.SYNC_COMPLETE));
            }

            @Override
            public void onTick(String symbol, double bid, double ask) {
                // tick 不通过这个回调
            }

            @Override
            public void onSyncError(String symbol, String timeframe, String error) {
                // Error updates carry null candles and a zero count; symbol and timeframe are null
                // as well when they come from handleSyncError.
                callback.accept(new ChartUpdate(symbol, timeframe, null, 0, UpdateType.ERROR));
            }
        });
    }

    // ==================== 内部回调 ====================

    private void handleSyncComplete(HistorySyncService.SyncResult result) {
        System.out.println("✅ Sync complete: " + result.symbol + " " + result.timeframe +
                " (" + result.newCount + " new, " + result.totalCount + " total)");

        // Read on the sync worker thread before posting, so listeners get the cache contents as of
        // completion. A result with success false, such as an initial load that got no candles,
        // also lands here rather than in handleSyncError.
        List<LocalHistoryCache.Candle> candles = store.getCandles(result.symbol, result.timeframe);

        // Platform.runLater moves delivery onto the JavaFX application thread, which must already
        // be running.
        Platform.runLater(() -> {
            for (DataListener l : listeners) {
                l.onSyncComplete(result.symbol, result.timeframe, candles, result.newCount);
            }
        });
    }

    private void handleSyncError(String error) {
        System.err.println("❌ Sync error: " + error);

        Platform.runLater(() -> {
            for (DataListener l : listeners) {
                // The service's error callback carries only the message, so listeners cannot tell
                // which symbol or timeframe failed.
                l.onSyncError(null, null, error);
            }
        });
    }

    private void notifyTick(String symbol, double bid, double ask) {
        Platform.runLater(() -> {
            for (DataListener l : listeners) {
                l.onTick(symbol, bid, ask);
            }
        });
    }

    // ==================== 配置 ====================

    public void setServerUrl(String url) {
        syncService.setServerUrl(url);
    }

    public void setBrokerId(Long brokerId) {
        syncService.setBrokerId(brokerId);
    }

    // ==================== 关闭 ====================

    public void shutdown() {
        System.out.println("🔌 Shutting down ChartDataManager...");
        // Blocks for up to about five seconds while the service drains its queued loads and
        // flushes the cache.
        syncService.shutdown();
    }

    // ==================== 内部类 ====================

    public interface DataListener {
        void onSyncComplete(String symbol, String timeframe, List<LocalHistoryCache.Candle> candles, int newCount);
        void onTick(String symbol, double bid, double ask);
        void onSyncError(String symbol, String timeframe, String error);
    }

    /**
     * Snapshot handed to setOnDataUpdated callbacks; type tells whether candles holds the
     * refreshed series (SYNC_COMPLETE) or is null (ERROR).
     */
    public static class ChartUpdate {
        public final String symbol;
        public final String timeframe;
        public final List<LocalHistoryCache.Candle> candles;
        public final int newCount;
        public final UpdateType type;

        public ChartUpdate(String symbol, String timeframe, List<LocalHistoryCache.Candle> candles, int newCount, UpdateType type) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.candles = candles;
            this.newCount = newCount;
            this.type = type;
        }
    }

    public enum UpdateType {
        SYNC_COMPLETE,
        TICK_UPDATE,
        ERROR
    }
}
