package com.zalronix.model;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Utility class to provide dummy data for MarketWatchSymbol.
 */
public class MarketWatchUtil {

    /**
     * Fixed symbol list; the output always has one row per entry, in this order.
     */
    private static final String[] SYMBOLS = {
            "EURUSD", "GBPUSD", "USDJPY", "AUDUSD", "USDCAD", "USDCHF", "EURJPY"
    };

    /**
     * Generates a list of dummy MarketWatchSymbol objects with random data.
     * @return List<MarketWatchSymbol> with generated data.
     */
    public static List<Symbol> generateDummyMarketData() {
        List<Symbol> marketData = new ArrayList<>();
        Random rand = new Random();
        LocalDateTime now = LocalDateTime.now();
        for (String symbol : SYMBOLS) {
            // Not a realistic level per pair; every symbol gets a random bid between 1.0 and 2.5.
            double bid = 1.0 + rand.nextDouble() * 1.5; // e.g. 1.0 - 2.5
            double spread = 0.0003 + rand.nextDouble() * 0.0007; // 3–10 points
            double ask = bid + spread;
            // High is at or above bid and low at or below it, each within 0.01, but ask may exceed
            // high.
            double high = bid + rand.nextDouble() * 0.01;
            double low = bid - rand.nextDouble() * 0.01;
            marketData.add(
                    new Symbol(
                            symbol,
                            round5(bid),
                            round5(ask),
                            round5(high),
                            round5(low),
                            now
                    )
            );
        }
        return marketData;
    }

    /** Rounds a double to 5 decimal places */
    private static double round5(double value) {
        // Example: 1.234567 becomes 123456.7, rounds to 123457, and gives 1.23457.
        return Math.round(value * 100000.0) / 100000.0;
    }
}
