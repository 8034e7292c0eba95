/*
 * Keeps one process-wide bridge that routes bid/ask ticks to registered chart controllers and to
 * an optional price synchronizer. Charts go into a concurrent map keyed by a generated id.
 * onPriceUpdate forwards each tick to the synchronizer first, then queues updatePrices on the
 * JavaFX thread for every active chart with a matching symbol, counting totals and successes.
 * initialize must finish with a non-null main controller before any tick is handled, because
 * isActive starts false. A two-thread daemon scheduler runs maintenance every five minutes, and
 * shutdown clears the charts, shuts the synchronizer and stops the scheduler.
 */
package com.zalronix.chart.integration;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chartdata.ChartPriceSynchronizer;
import com.zalronix.controller.MainController;
import com.zalronix.controller.MarketWatchAreaController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

/**
 * CHART MARKET BRIDGE - SIMPLE VERSION
 *
 * Simplified bridge system connecting multiple charts with Market Watch
 */
public class ChartMarketBridge {

    // Singleton
    private static volatile ChartMarketBridge instance;
    /**
     * LOCK guards only the first creation in getInstance; together with the volatile instance
     * field it makes double-checked locking publish a fully built bridge.
     */
    private static final Object LOCK = new Object();

    // Core dependencies
    private MainController mainController;
    /**
     * Set only by initialize; read only by null checks and the diagnostics text.
     */
    private MarketWatchAreaController marketWatchController;
    /**
     * May stay null when the lookup returns null or throws; every use checks for null, so the
     * bridge then falls back to direct chart updates only.
     */
    private ChartPriceSynchronizer priceSynchronizer;

    /**
     * If the constructor throws, the assignment never happens and instance stays null, so a later
     * call tries to build the bridge again.
     */
    public static ChartMarketBridge getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ChartMarketBridge();
                }
            }
        }
        return instance;
    }

    // Chart management - thread-safe
    private final ConcurrentHashMap<String, ChartData> activeCharts = new ConcurrentHashMap<>();
    /**
     * Gates onPriceUpdate. It becomes true only at the end of a successful initialize and false
     * again in safeShutdown.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    /**
     * Read only by the statistics snapshot and the diagnostics text; it does not gate any
     * behaviour.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);

    // Lightweight thread pool
    private ScheduledExecutorService executorService;
    /**
     * Two threads are shared by the five-minute maintenance job and the per-tick background tasks
     * submitted from onPriceUpdate.
     */
    private static final int CORE_POOL_SIZE = 2;

    // Statistics
    private final AtomicLong totalUpdates = new AtomicLong(0);
    /**
     * Counts onPriceUpdate calls whose forwarding did not throw. A chart update that later fails
     * on the JavaFX thread is caught inside ChartData and still counts here.
     */
    private final AtomicLong successfulUpdates = new AtomicLong(0);
    /**
     * Written only by the maintenance job on the executor thread.
     */
    private long lastStatisticsReset = System.currentTimeMillis();

    // ================== CHART DATA CLASS ==================

    public static class ChartData {
        public final ChartAreaController controller;
        public final String symbol;
        public final String chartId;
        /**
         * Stays 0 until the first successful sync. Volatile because it is written on the JavaFX
         * thread and read by cleanup on an executor thread.
         */
        public volatile long lastUpdate = 0;
        /**
         * Once cleared by cleanup, updatePrices does nothing and the next cleanupStaleDataSimple
         * pass removes the entry.
         */
        public volatile boolean isActive = true;

        public ChartData(ChartAreaController controller, String symbol) {
            this.controller = controller;
            this.symbol = symbol;
            // The id is symbol, identity hash and creation millis, e.g. "EURUSD_<hash>_<millis>".
            // Registering the same controller twice therefore usually yields two distinct entries;
            // within one millisecond the second put replaces the first.
            this.chartId = generateChartId(controller, symbol);

            System.out.println("\u2705 ChartData created for: " + chartId);
        }

        private String generateChartId(ChartAreaController controller, String symbol) {
            return symbol + "_" + System.identityHashCode(controller) + "_" + System.currentTimeMillis();
        }

        /**
         * Runs on the JavaFX thread through Platform.runLater. A thrown sync is logged and leaves
         * lastUpdate unchanged.
         */
        public void updatePrices(double bid, double ask) {
            if (controller != null && isActive) {
                try {
                    controller.syncChartWithMarketData(bid, ask);
                    lastUpdate = System.currentTimeMillis();
                } catch (Exception e) {
                    System.err.println("\u274c Failed to update prices for " + chartId + ": " + e.getMessage());
                }
            }
        }

        /**
         * Only flips the flag; removal from activeCharts is left to the caller or to the next
         * cleanup pass.
         */
        public void cleanup() {
            isActive = false;
            System.out.println("\ud83d\uded1 ChartData cleaned up: " + chartId);
        }
    }

    // ================== CONSTRUCTOR ==================

    private ChartMarketBridge() {
        // initializePriceSynchronizer swallows its own failures, so executor setup is the step
        // that can make construction fail.
        try {
            setupExecutorService();
            initializePriceSynchronizer();
            System.out.println("\u2705 ChartMarketBridge created successfully (Simple Mode)");
        } catch (Exception e) {
            System.err.println("\u274c ChartMarketBridge initialization failed: " + e.getMessage());
            throw new RuntimeException("Failed to initialize ChartMarketBridge", e);
        }
    }

    private void setupExecutorService() {
        // Daemon threads, so pending maintenance never keeps the JVM alive. Both threads get the
        // same name.
        executorService = Executors.newScheduledThreadPool(CORE_POOL_SIZE, r -> {
            Thread t = new Thread(r, "ChartMarketBridge-Simple");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        });
        System.out.println("\u2705 Simple executor service configured with " + CORE_POOL_SIZE + " threads");
    }

    private void initializePriceSynchronizer() {
        try {
            // Any exception here leaves priceSynchronizer null, and the bridge continues without
            // it.
            priceSynchronizer = ChartPriceSynchronizer.getInstance();
            if (priceSynchronizer != null) {
                System.out.println("\u2705 ChartPriceSynchronizer connected (Simple Mode)");
            } else {
                System.out.println("\u2139\ufe0f ChartPriceSynchronizer not available - using direct updates only");
            }
        } catch (Exception e) {
            System.err.println("\u274c Failed to initialize ChartPriceSynchronizer: " + e.getMessage());
            // Continue without ChartPriceSynchronizer
        }
    }

    // ================== INITIALIZATION ==================

    public void initialize(MainController mainController,
                           MarketWatchAreaController marketWatchController) {
        System.out.println("\ud83d\ude80 Initializing ChartMarketBridge (Simple Mode)...");

        // Both fields are stored before validation. If a step fails, the catch calls safeShutdown,
        // which shuts the executor for good. A later initialize on this singleton then schedules
        // no maintenance, and onPriceUpdate submits no background work. Each successful call
        // schedules one more maintenance job.
        try {
            this.mainController = mainController;
            this.marketWatchController = marketWatchController;

            // Validate critical dependencies
            if (mainController == null) {
                throw new IllegalArgumentException("MainController cannot be null");
            }
            if (marketWatchController == null) {
                System.err.println("\u26a0\ufe0f MarketWatchAreaController is null - some features will be limited");
            }

            // Setup basic integrations
            setupIntegrations();

            // Start background services
            startBackgroundServices();

            // Flags are set only after integrations and services are started, so ticks arriving
            // earlier are ignored.
            isActive.set(true);
            isInitialized.set(true);
            System.out.println("\u2705 ChartMarketBridge fully initialized (Simple Mode)");

        } catch (Exception e) {
            System.err.println("\u274c ChartMarketBridge initialization failed: " + e.getMessage());
            safeShutdown();
            throw new RuntimeException("ChartMarketBridge initialization failed", e);
        }
    }

    private void setupIntegrations() {
        try {
            // Basic MarketWatch integration
            if (marketWatchController != null) {
                System.out.println("\u2705 MarketWatch integration established (Simple Mode)");
            }

            // Setup price synchronizer integration
            if (priceSynchronizer != null) {
                // A failure here is logged inside setupIntegrations and does not stop initialize
                // from succeeding.
                priceSynchronizer.connectToMarketWatch();
                System.out.println("\u2705 PriceSynchronizer integration established");
            }

        } catch (Exception e) {
            System.err.println("\u274c Integration setup failed: " + e.getMessage());
        }
    }

    // ================== CHART REGISTRATION ==================

    public void registerChart(ChartAreaController chartController) {
        if (chartController == null) {
            System.err.println("\u274c Cannot register null chart");
            return;
        }

        try {
            // getSymbol exceptions are turned into null by getChartSymbol, so such a chart is
            // rejected like one with a blank symbol.
            String symbol = getChartSymbol(chartController);
            if (symbol == null || symbol.trim().isEmpty()) {
                System.err.println("\u274c Cannot register chart with null/empty symbol");
                return;
            }

            ChartData chartData = new ChartData(chartController, symbol);
            String chartId = chartData.chartId;

            // There is no check for an existing entry of this controller. A second registration
            // adds a second entry, and that chart then receives each tick twice.
            activeCharts.put(chartId, chartData);

            // Start ChartPriceSynchronizer if this is active chart
            if (isActiveChart(chartController) && priceSynchronizer != null) {
                priceSynchronizer.start(chartController);
            }

            System.out.println("\u2705 Chart registered (Simple): " + chartId + " (" + symbol + ")");

        } catch (Exception e) {
            System.err.println("\u274c Failed to register chart: " + e.getMessage());
        }
    }

    public void unregisterChart(ChartAreaController chartController) {
        if (chartController == null) return;

        try {
            // findChartId returns the first match only, so one call removes one entry when the
            // controller was registered more than once.
            String chartId = findChartId(chartController);
            if (chartId != null) {
                ChartData chartData = activeCharts.remove(chartId);
                if (chartData != null) {
                    chartData.cleanup();
                    System.out.println("\u2705 Chart unregistered: " + chartId);
                }
            }

            // Stop ChartPriceSynchronizer if this was active chart
            if (isActiveChart(chartController) && priceSynchronizer != null) {
                // Runs whenever the main controller still reports this chart as active, even if no
                // entry was found.
                priceSynchronizer.stop();
            }

        } catch (Exception e) {
            System.err.println("\u274c Error unregistering chart: " + e.getMessage());
        }
    }

    // ================== ACTIVE CHART MANAGEMENT ==================

    public void setActiveChart(ChartAreaController chartController) {
        try {
            // A null chart means "no active chart": the synchronizer is stopped and nothing else
            // changes.
            if (chartController == null) {
                if (priceSynchronizer != null) {
                    priceSynchronizer.stop();
                }
                return;
            }

            String chartId = findChartId(chartController);
            if (chartId != null) {
                // Start ChartPriceSynchronizer with new active chart
                if (priceSynchronizer != null) {
                    priceSynchronizer.start(chartController);
                }

                System.out.println("\u2705 Active chart set to: " + chartId);
            } else {
                // Auto-register if not found
                registerChart(chartController);
                // Retry after registration
                if (findChartId(chartController) != null) {
                    // The retry runs on the JavaFX thread. By then the entry exists, so the retry
                    // takes the branch that starts the synchronizer.
                    Platform.runLater(() -> setActiveChart(chartController));
                }
            }

        } catch (Exception e) {
            System.err.println("\u274c Error setting active chart: " + e.getMessage());
        }
    }

    // ================== PRICE UPDATE HANDLING ==================

    public void onPriceUpdate(String symbol, double bid, double ask, double spread) {
        // Ignored before initialize completes and after shutdown.
        if (!isActive.get()) return;

        totalUpdates.incrementAndGet();

        try {
            // Primary channel: ChartPriceSynchronizer (if available)
            if (priceSynchronizer != null) {
                // If the synchronizer throws, the direct chart updates, the background task and
                // the success count are all skipped for this tick.
                priceSynchronizer.updatePrice(symbol, bid, ask);
            }

            // Secondary channel: direct chart updates
            updateChartsForSymbolSimple(symbol, bid, ask);

            // Background: simple processing
            if (executorService != null && !executorService.isShutdown()) {
                // One task is submitted per tick. It reads totalUpdates when it runs, not when it
                // was submitted.
                executorService.submit(() -> {
                    processSimpleBackgroundTask(symbol);
                });
            }

            successfulUpdates.incrementAndGet();

        } catch (Exception e) {
            System.err.println("\u274c Error processing price update for " + symbol + ": " + e.getMessage());
        }
    }

    public void onMarketDataUpdate(String symbol, double bid, double ask, double spread) {
        onPriceUpdate(symbol, bid, ask, spread);
    }

    private void updateChartsForSymbolSimple(String symbol, double bid, double ask) {
        if (symbol == null || activeCharts.isEmpty()) return;

        // Symbol matching is exact and case-sensitive. Every matching active entry gets its own
        // queued update, with bid and ask captured per tick.
        activeCharts.values().stream()
                .filter(chartData -> symbol.equals(chartData.symbol) && chartData.isActive)
                .forEach(chartData -> {
                    Platform.runLater(() -> chartData.updatePrices(bid, ask));
                });
    }

    private void processSimpleBackgroundTask(String symbol) {
        try {
            // Simple periodic cleanup
            if (totalUpdates.get() % 100 == 0) {
                cleanupStaleDataSimple();
            }
        } catch (Exception e) {
            // Fail silently
        }
    }

    // ================== BACKGROUND SERVICES ==================

    private void startBackgroundServices() {
        if (executorService != null && !executorService.isShutdown()) {
            try {
                // Simple periodic maintenance
                executorService.scheduleAtFixedRate(
                        this::performSimpleMaintenance,
                        5, 5, TimeUnit.MINUTES
                );

                System.out.println("\u2705 Simple background services started");
            } catch (Exception e) {
                System.err.println("\u274c Failed to start background services: " + e.getMessage());
            }
        }
    }

    private void performSimpleMaintenance() {
        try {
            cleanupStaleDataSimple();
            updateSimpleStatistics();
        } catch (Exception e) {
            System.err.println("\u274c Simple maintenance error: " + e.getMessage());
        }
    }

    private void updateSimpleStatistics() {
        long now = System.currentTimeMillis();
        // The check runs only on the five-minute maintenance tick, so the report appears on the
        // first tick more than 15 minutes after the previous report.
        if (now - lastStatisticsReset > TimeUnit.MINUTES.toMillis(15)) { // Report every 15 minutes
            System.out.println("\ud83d\udcca Bridge Stats: " + activeCharts.size() + " charts, " +
                    successfulUpdates.get() + "/" + totalUpdates.get() + " updates");
            lastStatisticsReset = now;
        }
    }

    // ================== HELPER METHODS ==================

    private String getChartSymbol(ChartAreaController chartController) {
        try {
            return chartController != null ? chartController.getSymbol() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isActiveChart(ChartAreaController chartController) {
        if (mainController == null || chartController == null) return false;
        try {
            // Any exception from the main controller is treated as "not active".
            return chartController.equals(mainController.getActiveChartController());
        } catch (Exception e) {
            return false;
        }
    }

    private String findChartId(ChartAreaController chartController) {
        if (chartController == null) return null;

        // Linear scan of all entries. Stored controllers are never null because registerChart
        // rejects null.
        return activeCharts.entrySet().stream()
                .filter(entry -> entry.getValue().controller.equals(chartController))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    private void cleanupStaleDataSimple() {
        long now = System.currentTimeMillis();
        long staleTimeout = TimeUnit.MINUTES.toMillis(10); // 10 minutes timeout

        int cleanedCount = 0;
        for (var iterator = activeCharts.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            ChartData chartData = entry.getValue();

            // A new chart has lastUpdate 0, so it counts as stale until a price arrives; staleness
            // alone does not remove a chart, since a new or quiet chart still needs prices.
            boolean isStale = (now - chartData.lastUpdate) > staleTimeout;
            boolean isInactive = !chartData.isActive;

            // Only entries flagged inactive are removed. The entry-set iterator of
            // ConcurrentHashMap allows removal while other threads keep updating the map.
            if (isInactive) {
                chartData.cleanup();
                iterator.remove();
                cleanedCount++;
            }
        }

        if (cleanedCount > 0) {
            System.out.println("\ud83e\uddf9 Cleaned up " + cleanedCount + " stale charts (Simple)");
        }
    }

    // ================== STATISTICS & MONITORING ==================

    public BridgeStatistics getStatistics() {
        return new BridgeStatistics();
    }

    /**
     * Inner class, so it reads the bridge's counters at construction. Each value is read
     * separately, so the set is not one atomic snapshot.
     */
    public class BridgeStatistics {
        public final int activeChartsCount;
        public final boolean isSyncActive;
        public final long totalUpdates;
        public final long successfulUpdates;
        public final double successRate;
        public final boolean isInitialized;

        public BridgeStatistics() {
            this.activeChartsCount = activeCharts.size();
            this.isSyncActive = priceSynchronizer != null && priceSynchronizer.isActive();
            this.totalUpdates = ChartMarketBridge.this.totalUpdates.get();
            this.successfulUpdates = ChartMarketBridge.this.successfulUpdates.get();
            // Uses the copied fields, e.g. 95 successes of 100 ticks gives 95.0. With no ticks the
            // rate is 0.0 instead of dividing by zero.
            this.successRate = totalUpdates > 0 ? (successfulUpdates * 100.0 / totalUpdates) : 0.0;
            this.isInitialized = ChartMarketBridge.this.isInitialized.get();
        }

        @Override
        public String toString() {
            return String.format(
                    "BridgeStats{charts=%d, syncActive=%s, updates=%d/%d (%.1f%%), initialized=%s}",
                    activeChartsCount, isSyncActive, successfulUpdates, totalUpdates, successRate, isInitialized
            );
        }
    }

    public String getDiagnosticInfo() {
        StringBuilder info = new StringBuilder();
        info.append("ChartMarketBridge Diagnostics (Simple Mode):\n");
        info.append("- Initialized: ").append(isInitialized.get()).append("\n");
        info.append("- Active: ").append(isActive.get()).append("\n");
        info.append("- Active Charts: ").append(activeCharts.size()).append("\n");
        info.append("- Price Synchronizer: ").append(
                priceSynchronizer != null ? (priceSynchronizer.isActive() ? "ACTIVE" : "INACTIVE") : "NULL"
        ).append("\n");
        info.append("- Executor Service: ").append(
                executorService != null ? (executorService.isShutdown() ? "SHUTDOWN" : "RUNNING") : "NULL"
        ).append("\n");
        info.append("- Main Controller: ").append(mainController != null ? "CONNECTED" : "NULL").append("\n");
        info.append("- Market Watch: ").append(marketWatchController != null ? "CONNECTED" : "NULL").append("\n");
        info.append("- Charts Details:\n");
        if (activeCharts.isEmpty()) {
            info.append("  * No active charts\n");
        } else {
            // One line per entry with its id, registered symbol and active flag.
            activeCharts.forEach((id, data) -> {
                info.append("  * ").append(id).append(": ")
                        .append(data.symbol).append(" (active: ").append(data.isActive).append(")\n");
            });
        }
        return info.toString();
    }

    public void printStatusReport() {
        System.out.println("=== ChartMarketBridge Status Report (Simple Mode) ===");
        System.out.println(getDiagnosticInfo());
        // Printed through BridgeStatistics.toString, so the counters are those at this moment.
        System.out.println(getStatistics());
        System.out.println("====================================================");
    }

    // ================== CONVENIENCE METHODS ==================

    public void onActiveChartChanged(ChartAreaController chartController) {
        setActiveChart(chartController);
    }

    public void registerChartWithMainController(ChartAreaController chartController) {
        registerChart(chartController);
        if (mainController != null) {
            try {
                Platform.runLater(() -> {
                    // Basic integration without advanced manager
                });
            } catch (Exception e) {
                System.err.println("\u274c Error integrating with MainController: " + e.getMessage());
            }
        }
    }

    // ================== SHUTDOWN ==================

    public void shutdown() {
        safeShutdown();
    }

    private void safeShutdown() {
        System.out.println("\ud83d\uded1 Shutting down ChartMarketBridge (Simple Mode)...");

        try {
            // Flags are cleared first so concurrent onPriceUpdate calls return early while the
            // charts are torn down.
            isActive.set(false);
            isInitialized.set(false);

            // Shutdown all managed charts
            activeCharts.values().forEach(chartData -> {
                try {
                    chartData.cleanup();
                } catch (Exception e) {
                    System.err.println("\u274c Error cleaning up chart " + chartData.chartId);
                }
            });

            // Cleared after each entry is marked inactive, so updates already queued on the JavaFX
            // thread find isActive false and do nothing.
            activeCharts.clear();

            // Shutdown components safely
            if (priceSynchronizer != null) {
                try {
                    priceSynchronizer.shutdown();

                } catch (Exception e) {
                    System.err.println("\u274c Error shutting down price synchronizer");
                }
            }

            shutdownExecutorServiceSimple();

            System.out.println("\u2705 ChartMarketBridge shutdown completed (Simple Mode)");

        } catch (Exception e) {
            System.err.println("\u274c Error during ChartMarketBridge shutdown: " + e.getMessage());
        }
    }

    private void shutdownExecutorServiceSimple() {
        if (executorService != null && !executorService.isShutdown()) {
            try {
                executorService.shutdown();
                // Waits up to three seconds for running tasks, then interrupts them.
                if (!executorService.awaitTermination(3, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                // Restores the interrupt status that awaitTermination consumed.
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Whether integration mode is enabled
     */
    private final AtomicBoolean integrationActive = new AtomicBoolean(false);

    /**
     * ENABLE/DISABLE INTEGRATION
     */
    public void setIntegrationActive(boolean active) {
        // getAndSet returns the previous value, so a message prints only on a real change. The
        // flag is read only by isIntegrationActive.
        boolean wasActive = integrationActive.getAndSet(active);

        if (active && !wasActive) {
            System.out.println("\ud83d\udfe2 Integration ACTIVATED - Switching to LIVE DATA");
            System.out.println("\ud83d\udcca Market Watch switched to LIVE DATA");
        } else if (!active && wasActive) {
            System.out.println("\ud83d\udd34 Integration DEACTIVATED");
        }
    }

    public boolean isIntegrationActive() {
        return integrationActive.get();
    }
}
