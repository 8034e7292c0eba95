/*
 * Runs a once-per-second check on one daemon thread that looks up TradingIntegrationManager and
 * logs when the integration is inactive; start and stop share a volatile running flag with that
 * task. stop shuts the executor down, so a later start on the same instance cannot schedule a new
 * task.
 */
package com.zalronix.chart.integration;

import com.zalronix.controller.MarketWatchAreaController;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MT5PricePoller {

    private final MarketWatchAreaController marketWatch;
    private final ScheduledExecutorService scheduler;
    private volatile boolean running = false;

    public MT5PricePoller(MarketWatchAreaController marketWatch) {
        this.marketWatch = marketWatch;
        // A daemon thread keeps the poller from holding the JVM open at exit.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MT5PricePoller");
            t.setDaemon(true);
            return t;
        });
    }

    public void start() {
        if (running) {
            System.out.println("\u26a0\ufe0f MT5 Price Poller already running");
            return;
        }

        running = true;
        System.out.println("\ud83d\udd04 MT5 Price Poller started (monitoring mode)");

        scheduler.scheduleAtFixedRate(() -> {
            try {
                // Checked on each tick so a run that starts after stop does nothing.
                if (!running) return;

                TradingIntegrationManager manager = TradingIntegrationManager.getInstance();

                // Monitor integration status (simplified)
                if (manager == null || !manager.isIntegrationActive()) {
                    // Only log occasionally (about once every 10 seconds)
                    if (System.currentTimeMillis() % 10000 < 1000) {
                        // The modulo test passes only during the first second of each 10-second
                        // wall-clock window, so with 1-second ticks it logs about once per 10
                        // seconds.
                        System.out.println("\u26a0\ufe0f Integration not active - no live prices");
                    }
                    return;
                }

            } catch (Exception e) {
                // Catching here matters because an exception escaping a scheduleAtFixedRate task
                // cancels all later runs.
                System.err.println("\u274c MT5 Price Poller error: " + e.getMessage());
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        running = false;
        scheduler.shutdown();
        System.out.println("\ud83d\uded1 MT5 Price Poller stopped");
    }

    public boolean isRunning() {
        return running;
    }
}
