/*
 * Creates the local HTTP server and hands it the chart and market watch controllers that incoming
 * prices are pushed to. Each register method stores the controller here and forwards it to the
 * server. start fills in the market watch from the shared instance when none was registered, then
 * launches the server. Controllers can be registered before or after start, because the server
 * reads its references each time a request arrives. stop and isRunning delegate to the server.
 */
package com.zalronix.integration;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.controller.MarketWatchAreaController;

/**
 * MT5 Integration Starter - Uses shared instances
 */
public class MT5IntegrationStarter {
    
    private SimpleHTTPServer httpServer;
    private ChartAreaController activeChart;
    private MarketWatchAreaController marketWatch;
    
    public MT5IntegrationStarter() {
        // The no-argument form uses port 8080.
        this(8080);
    }
    
    public MT5IntegrationStarter(int port) {
        System.out.println("\ud83d\ude80 Starting MT5 Integration...");
        // The server is only constructed here; it does not listen until start is called.
        this.httpServer = new SimpleHTTPServer(port);
        System.out.println("\u2705 MT5 Integration ready");
    }
    
    /**
     * Register active chart
     */
    public void registerChart(ChartAreaController chart) {
        this.activeChart = chart;
        this.httpServer.setActiveChart(chart);
        System.out.println("\u2705 Chart registered with MT5 integration");
    }
    
    /**
     * Register MarketWatch - IMPORTANT!
     */
    public void registerMarketWatch(MarketWatchAreaController marketWatch) {
        this.marketWatch = marketWatch;
        this.httpServer.setMarketWatch(marketWatch);
        System.out.println("\u2705 MarketWatch registered with MT5 integration");
    }
    
    /**
     * Start the integration server
     */
    public void start() {
        // If MarketWatch not registered, try to get singleton instance
        if (marketWatch == null) {
            // The shared instance is used only when nothing was registered explicitly; if it is
            // also null, the server runs without a market watch and price ticks update only the
            // chart.
            MarketWatchAreaController singletonMW = 
                MarketWatchAreaController.getInstance();
            if (singletonMW != null) {
                registerMarketWatch(singletonMW);
            }
        }
        
        // Start HTTP server for Python Bridge
        httpServer.start();
        
        // The server start call returns at once and binds its socket on a background thread, so
        // these messages can print before the port is actually open.
        System.out.println("\u2705 MT5 Integration started successfully");
        System.out.println("\n" + "=".repeat(70));
        System.out.println("\ud83d\udce1 Ready to receive data from Python Bridge");
        System.out.println("   Make sure Python Bridge is running!");
        System.out.println("=".repeat(70) + "\n");
    }
    
    /**
     * Stop the integration
     */
    public void stop() {
        if (httpServer != null) {
            httpServer.stop();
        }
        System.out.println("\ud83d\uded1 MT5 Integration stopped");
    }
    
    /**
     * Get HTTP server instance
     */
    public SimpleHTTPServer getHttpServer() {
        return httpServer;
    }
    
    /**
     * Check if running
     */
    public boolean isRunning() {
        // True only once the server thread has bound its socket, and until stop clears the flag.
        return httpServer != null && httpServer.isRunning();
    }
}
