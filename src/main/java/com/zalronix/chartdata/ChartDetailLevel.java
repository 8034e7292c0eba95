package com.zalronix.chartdata;

/**
 * Defines the discrete detail levels (0-5) for candle filtering. Each level
 * corresponds to a specific number of candles to display.
 */
public enum ChartDetailLevel {
    LEVEL_0(1400), // Finest detail
    LEVEL_1(700),
    LEVEL_2(360),
    LEVEL_3(200),
    LEVEL_4(88),
    LEVEL_5(45); // Coarsest detail

    /**
     * Candle count shrinks as the level rises, roughly halving each step from 1400 at LEVEL_0 to
     * 45 at LEVEL_5.
     */
    private final int candleCount;

    public static final int MIN_LEVEL = 0;
    public static final int MAX_LEVEL = 5;

    ChartDetailLevel(int candleCount) {
        this.candleCount = candleCount;
    }

    public int getCandleCount() {
        return candleCount;
    }

    /**
     * Helper to get candle count directly from an integer level. Defaults to
     * LEVEL_2's count for unknown levels.
     */
    public static int candleCountForLevel(int levelValue) {
        // The integer cases mirror MIN_LEVEL..MAX_LEVEL, so adding a constant means adding a case
        // here too.
        switch (levelValue) {
            case 0:
                return LEVEL_0.getCandleCount();
            case 1:
                return LEVEL_1.getCandleCount();
            case 2:
                return LEVEL_2.getCandleCount();
            case 3:
                return LEVEL_3.getCandleCount();
            case 4:
                return LEVEL_4.getCandleCount();
            case 5:
                return LEVEL_5.getCandleCount();
            default:
                // Any level outside 0..5, including negatives, falls back to LEVEL_2's 360 candles
                // rather than failing.
                return LEVEL_2.getCandleCount();
        }
    }
}
