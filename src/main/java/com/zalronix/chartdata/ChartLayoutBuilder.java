/*
 * Opens chart windows through a ChartWindowManager from ChartConfig entries (the built-in default
 * trio, a caller's list, or a single symbol and timeframe) and reports each step to an optional
 * ConfigListener. For each entry, a window is created, then onConfigApplied fires, then
 * onIndicatorApplied fires when an indicator name is present. After all windows exist, the layout
 * methods arrange the manager's windows and only then call onLayoutCompleted with the list they
 * built. The demo methods only assemble fixed config lists and delegate to openLayout, so the
 * arrangement rules live in one place.
 */
package com.zalronix.chartdata;

import java.util.ArrayList;
import java.util.List;

/**
 * チャートレイアウト自動構築クラス
 *
 * 指定された設定に基づいてチャートウィンドウを一括作成し、配置する
 */
public class ChartLayoutBuilder {

    // =========================================================================
    // チャート設定データクラス
    // =========================================================================

    /**
     * 単一チャートの設定
     */
    public static class ChartConfig {
        /**
         * Passed straight to ChartWindowManager.createWindow, which uses it as the window's symbol
         * and the minimized-button label.
         */
        public final String symbol;           // 通貨ペア/銘柄
        public final String timeframe;        // タイムフレーム
        /**
         * A null name tells openDefaultLayout and openLayout to skip the onIndicatorApplied
         * notification for this entry.
         */
        public final String indicatorName;    // 適用するインディケータ名 (任意)
        /**
         * Comes from varargs, so a constructor call with no trailing arguments stores an empty
         * array rather than null; the array is kept as given and handed unchanged to
         * onIndicatorApplied.
         */
        public final Object[] parameters;     // インディケータパラメータ (任意)

        public ChartConfig(String symbol, String timeframe, String indicatorName, Object... parameters) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.indicatorName = indicatorName;
            this.parameters = parameters;
        }
    }

    // =========================================================================
    // リスナーインターフェース
    // =========================================================================

    public interface ConfigListener {
        /**
         * 設定適用時のコールバック
         */
        void onConfigApplied(ChartWindow window, ChartConfig config);

        /**
         * 全レイアウト構築完了時のコールバック
         */
        void onLayoutCompleted(List<ChartWindow> windows);

        /**
         * インディケータ適用通知
         */
        void onIndicatorApplied(ChartWindow window, String indicatorName, Object[] parameters);
    }

    // =========================================================================
    // フィールド
    // =========================================================================

    /**
     * デフォルトのチャート設定
     * デフォルトレイアウトで開く3つのチャート
     */
    private static final List<ChartConfig> DEFAULT_CONFIGS = List.of(
            // 1. XAUUSD + H1 - Moving Average
            new ChartConfig("XAUUSD", "H1", "Moving Average", 20, "SMA", "Close"),

            // 2. USDCHF + H1 - RSI
            new ChartConfig("USDCHF", "H1", "RSI", 14, 70, 30),

            // 3. XAGUSD + H1 - Stochastic
            new ChartConfig("XAGUSD", "H1", "Stochastic", 14, 3, 3, 80, 20)
    );

    /**
     * Optional; every notification site checks it for null, so with no listener set, windows are
     * still created and arranged.
     */
    private ConfigListener listener;

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    // =========================================================================
    // 主要メソッド: デフォルトレイアウト構築
    // =========================================================================

    /**
     * デフォルトの3チャートレイアウトを開く
     *
     * 軸1: XAUUSD, H1, Moving Average
     * 軸2: USDCHF, H1, RSI
     * 軸3: XAGUSD, H1, Stochastic
     */
    public List<ChartWindow> openDefaultLayout(ChartWindowManager windowManager) {
        // May contain null entries, because createWindow returns null on failure and the result
        // is added unchecked.
        List<ChartWindow> windows = new ArrayList<>();

        // 各設定からウィンドウを作成
        for (ChartConfig config : DEFAULT_CONFIGS) {
            // Windows are created in list order, which also sets each window's cascade slot and
            // its position in the later tiling order.
            ChartWindow window = windowManager.createWindow(config.symbol, config.timeframe);
            windows.add(window);

            // コンフィグ適用通知
            if (listener != null) {
                // The window passed here can be null when createWindow failed, since it is
                // forwarded without a check.
                listener.onConfigApplied(window, config);
            }

            // インディケータが指定されていれば適用通知
            if (config.indicatorName != null && listener != null) {
                listener.onIndicatorApplied(window, config.indicatorName, config.parameters);
            }
        }

        // タイル状に配置
        windowManager.tileWindows();

        // 完了通知
        if (listener != null) {
            listener.onLayoutCompleted(windows);
        }

        // The list holds one entry per config in config order, so index i matches
        // DEFAULT_CONFIGS.get(i).
        return windows;
    }

    /**
     * カスタム設定でレイアウトを構築
     *
     * @param windowManager ウィンドウマネージャー参照
     * @param configs       チャート設定リスト
     * @return 作成されたウィンドウリスト
     */
    public List<ChartWindow> openLayout(ChartWindowManager windowManager,
                                         List<ChartConfig> configs) {
        // Collects results in config order, one entry per config, including any null from a failed
        // createWindow.
        List<ChartWindow> windows = new ArrayList<>();

        // An empty list creates nothing, but the arrangement and the onLayoutCompleted call below
        // still run.
        for (ChartConfig config : configs) {
            ChartWindow window = windowManager.createWindow(config.symbol, config.timeframe);
            windows.add(window);

            if (listener != null) {
                listener.onConfigApplied(window, config);
            }

            // インディケータが指定されていれば適用通知
            if (config.indicatorName != null && listener != null) {
                listener.onIndicatorApplied(window, config.indicatorName, config.parameters);
            }
        }

        // 2つ以下なら横並び、それ以外はタイル配置
        if (configs.size() <= 2) {
            windowManager.arrangeColumns();
        } else {
            windowManager.tileWindows();
        }

        if (listener != null) {
            // Fires only after arrangement, so a listener reading window positions sees the final
            // layout.
            listener.onLayoutCompleted(windows);
        }

        return windows;
    }

    /**
     * デフォルト設定(変更用)を取得
     */
    public static List<ChartConfig> getDefaultConfigs() {
        // The list is a fresh mutable copy, so callers can add or drop entries without touching
        // the constant; the ChartConfig objects inside, and their parameter arrays, are the same
        // instances.
        return new ArrayList<>(DEFAULT_CONFIGS);
    }

    /**
     * 単一チャートを開く
     */
    public ChartWindow openWindow(ChartWindowManager windowManager,
                                   String symbol, String timeframe) {
        ChartWindow window = windowManager.createWindow(symbol, timeframe);
        // Built with no indicator, so parameters is an empty array; only onConfigApplied fires and
        // no arrangement runs, leaving the window at its cascade position.
        ChartConfig config = new ChartConfig(symbol, timeframe, null);

        if (listener != null) {
            listener.onConfigApplied(window, config);
        }

        return window;
    }

    /**
     * インディケータ付きでチャートを開く
     */
    public ChartWindow openWindowWithIndicator(ChartWindowManager windowManager,
                                                String symbol,
                                                String timeframe,
                                                String indicatorName,
                                                Object... parameters) {
        ChartWindow window = windowManager.createWindow(symbol, timeframe);
        ChartConfig config = new ChartConfig(symbol, timeframe, indicatorName, parameters);

        if (listener != null) {
            // Both callbacks fire whenever a listener is set, with indicatorName and parameters
            // forwarded exactly as given; no arrangement follows.
            listener.onConfigApplied(window, config);
            listener.onIndicatorApplied(window, indicatorName, parameters);
        }

        return window;
    }

    // =========================================================================
    // 便利メソッド: 個別インディケータデモ用
    // =========================================================================

    /**
     * Moving Average (移動平均) デモレイアウト
     * USDCHF + H1 + 移動平均(20期間)
     */
    public List<ChartWindow> openMovingAverageDemo(ChartWindowManager windowManager) {
        List<ChartConfig> configs = List.of(
                new ChartConfig("USDCHF", "H1", "Moving Average", 20, "SMA", "Close")
        );
        // One config means openLayout picks arrangeColumns.
        return openLayout(windowManager, configs);
    }

    /**
     * Bollinger Bands (ボリンジャーバンド) デモレイアウト
     * 2つのチャートでボリンジャーバンドを表示
     */
    public List<ChartWindow> openBollingerDemo(ChartWindowManager windowManager) {
        List<ChartConfig> configs = List.of(
                new ChartConfig("XAUUSD", "H1", "Bollinger Bands", 20, 2.0),
                new ChartConfig("XAGUSD", "H1", "Bollinger Bands", 20, 2.0)
        );
        // Two configs also take the column arrangement, placing the charts side by side.
        return openLayout(windowManager, configs);
    }

    /**
     * MACD デモレイアウト
     * XAUUSD + H1 + MACD(12, 26, 9)
     */
    public List<ChartWindow> openMacdDemo(ChartWindowManager windowManager) {
        List<ChartConfig> configs = List.of(
                new ChartConfig("XAUUSD", "H1", "MACD", 12, 26, 9)
        );
        return openLayout(windowManager, configs);
    }

    /**
     * Stochastic デモレイアウト
     * 3チャートでストキャスティクスを表示
     */
    public List<ChartWindow> openStochasticDemo(ChartWindowManager windowManager) {
        List<ChartConfig> configs = List.of(
                new ChartConfig("XAUUSD", "H1", "Stochastic", 14, 3, 3, 80, 20),
                new ChartConfig("USDCHF", "H1", "Stochastic", 14, 3, 3, 80, 20),
                new ChartConfig("XAGUSD", "H1", "Stochastic", 14, 3, 3, 80, 20)
        );
        // Three configs exceed two, so openLayout tiles them.
        return openLayout(windowManager, configs);
    }

    /**
     * Ichimoku (一目均衡表) デモレイアウト
     * XAUUSD, USDCHF, XAGUSD の3銘柄
     */
    public List<ChartWindow> openIchimokuDemo(ChartWindowManager windowManager) {
        List<ChartConfig> configs = List.of(
                new ChartConfig("XAUUSD", "H1", "Ichimoku", 9, 26, 52),
                new ChartConfig("USDCHF", "H1", "Ichimoku", 9, 26, 52),
                new ChartConfig("XAGUSD", "H1", "Ichimoku", 9, 26, 52)
        );
        return openLayout(windowManager, configs);
    }
}
