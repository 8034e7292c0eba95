package com.zalronix.chartdata;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Order placement only logs the request and returns a random UUID; no order is sent anywhere.
 */
public class TradingClient {

    private static final Logger LOG = Logger.getLogger(TradingClient.class.getName());

    /**
     * Starts with fixed values: balance 10000.0, equity 9800.0, margin 500.0.
     */
    private Map<String, Object> accountInfo = new HashMap<>();

    public TradingClient() {
        // Default mock balance + equity + margin
        accountInfo.put("balance", 10000.0);
        accountInfo.put("equity", 9800.0);
        accountInfo.put("margin", 500.0);
    }

    //  BUY with explicit parameters
    public String placeBuyOrder(String symbol, double volume, double price) {
        LOG.info(String.format("Placing BUY order: Symbol=%s, Volume=%.2f, Price=%.5f", symbol, volume, price));
        // Every call returns a new ID and always succeeds, whatever the volume or price.
        // Simulate success
        return UUID.randomUUID().toString();
    }

    //  SELL with explicit parameters
    public String placeSellOrder(String symbol, double volume, double price) {
        LOG.info(String.format("Placing SELL order: Symbol=%s, Volume=%.2f, Price=%.5f", symbol, volume, price));
        // Simulate success
        return UUID.randomUUID().toString();
    }

    //  Get account info
    public Map<String, Object> getAccountInfo() {
        // Returns the live map itself, so changes made by callers alter this client's state.
        return accountInfo;
    }
}
