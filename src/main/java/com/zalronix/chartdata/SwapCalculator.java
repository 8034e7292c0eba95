package com.zalronix.chartdata;

import com.zalronix.model.Symbol;
import com.zalronix.model.Trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

/**
 * Calculates overnight position carrying costs (swap/rollover)
 * including Wednesday triple swap days and futures contract rollovers
 */
public class SwapCalculator {
    /**
     * Intermediate swap scale of five decimals before the final rounding to two.
     */
    private static final int RATE_SCALE = 5; // Scale for swap rates
    /**
     * A Wednesday counts three nights.
     */
    private static final BigDecimal TRIPLE_SWAP_MULTIPLIER = new BigDecimal("3");

    /**
     * Calculate swap for a single trade for one night
     * @param trade Trade object
     * @param symbol Symbol with swap rates
     * @param isTripleSwapDay Whether this is a Wednesday (triple swap)
     * @param excludeSwap Whether swap exclusion is enabled for this account
     * @return Swap amount in currency units
     */
    public static BigDecimal calculateSwap(Trade trade, Symbol symbol,
                                           boolean isTripleSwapDay, boolean excludeSwap) {
        // Any exception, such as a volume string that cannot be parsed, gives zero swap and is
        // logged.
        try {
            // If swap exclusion is enabled, return zero
            if (excludeSwap) {
                return BigDecimal.ZERO;
            }

            // Get swap rate based on position type
            BigDecimal swapRate = "BUY".equalsIgnoreCase(trade.getType())
                    ? (symbol.getSwapLong() != null ? symbol.getSwapLong() : BigDecimal.ZERO)
                    : (symbol.getSwapShort() != null ? symbol.getSwapShort() : BigDecimal.ZERO);

            // Calculate swap = (volume * contract_size * swap_rate_percent) / 100
            BigDecimal swap = new BigDecimal(trade.getVolume())
                    .multiply(symbol.getContractSize() != null ? symbol.getContractSize() : new BigDecimal("100000"))
                    .multiply(swapRate)
                    .divide(new BigDecimal("100"), RATE_SCALE, RoundingMode.HALF_UP);

            // Apply triple swap on Wednesdays
            if (isTripleSwapDay) {
                swap = swap.multiply(TRIPLE_SWAP_MULTIPLIER);
            }

            // Rounded to two decimals after the triple multiply, so triple days are rounded once,
            // not three times.
            return swap.setScale(2, RoundingMode.HALF_UP);

        } catch (Exception e) {
            System.err.println("Error calculating swap for trade: " + e.getMessage());
            return BigDecimal.ZERO;
        }
    }

    /**
     * Calculate accumulated swap since trade was opened
     * @param trade Trade object with open time
     * @param symbol Symbol with swap rates
     * @param excludeSwap Whether swap exclusion is enabled
     * @return Total accumulated swap
     */
    public static BigDecimal calculateAccumulatedSwap(Trade trade, Symbol symbol, boolean excludeSwap) {
        try {
            if (excludeSwap) {
                return BigDecimal.ZERO;
            }

            LocalDateTime openTime = trade.getOpenTime();
            if (openTime == null) {
                System.err.println("Trade has no open time");
                return BigDecimal.ZERO;
            }

            // Calculate nights between open and now
            long days = ChronoUnit.DAYS.between(openTime.toLocalDate(), LocalDate.now());
            // Same day, or an open time in the future, gives zero.
            if (days <= 0) {
                return BigDecimal.ZERO;
            }

            // Calculate swap for each night
            BigDecimal totalSwap = BigDecimal.ZERO;

            for (int i = 0; i < days; i++) {
                // Night i is dated on its start date, so a position held over a Wednesday night is
                // charged three times.
                LocalDate nightDate = openTime.toLocalDate().plusDays(i);
                // Saturday and Sunday nights are covered by the Wednesday triple swap.
                if (nightDate.getDayOfWeek() == DayOfWeek.SATURDAY
                        || nightDate.getDayOfWeek() == DayOfWeek.SUNDAY) {
                    continue;
                }
                boolean isWednesday = nightDate.getDayOfWeek() == DayOfWeek.WEDNESDAY;

                // Each night is rounded to cents before adding, so the total can differ from
                // rounding the sum.
                BigDecimal nightSwap = calculateSwap(trade, symbol, isWednesday, false);
                totalSwap = totalSwap.add(nightSwap);
            }

            return totalSwap.setScale(2, RoundingMode.HALF_UP);

        } catch (Exception e) {
            System.err.println("Error calculating accumulated swap: " + e.getMessage());
            return BigDecimal.ZERO;
        }
    }

    /**
     * Check if today is a Wednesday (triple swap day)
     */
    public static boolean isTripleSwapDay() {
        return LocalDate.now().getDayOfWeek() == DayOfWeek.WEDNESDAY;
    }

    /**
     * Check if a specific date is a Wednesday
     */
    public static boolean isTripleSwapDate(LocalDate date) {
        return date.getDayOfWeek() == DayOfWeek.WEDNESDAY;
    }

    /**
     * Get the next triple swap date (upcoming Wednesday)
     */
    public static LocalDate getNextTripleSwapDate() {
        LocalDate today = LocalDate.now();
        DayOfWeek currentDay = today.getDayOfWeek();

        if (currentDay == DayOfWeek.WEDNESDAY) {
            return today;
        }

        // Days until next Wednesday
        int daysToAdd = (DayOfWeek.WEDNESDAY.getValue() - currentDay.getValue() + 7) % 7;
        // Never hit, because Wednesday returns early.
        if (daysToAdd == 0) daysToAdd = 7;

        return today.plusDays(daysToAdd);
    }

    /**
     * Check if swap rate is zero
     */
    public static boolean isZero(BigDecimal rate) {
        return rate != null && rate.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Multiply with rounding
     */
    public static BigDecimal multiplyRounded(BigDecimal a, BigDecimal b) {
        // A null or zero b gives zero even when a is null; a null a with a nonzero b throws.
        if (b == null || b.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return a.multiply(b).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Check if a symbol is a futures contract
     * Format: SYMBOL + 4-digit expiry (YYMM)
     */
    public static boolean isFuturesSymbol(String symbol) {
        if (symbol == null) return false;

        // Check for 4-digit expiry at end: YY MM
        return symbol.matches(".*\\d{4}$") ||
                symbol.contains("FUT") ||
                symbol.contains("!") ||
                symbol.matches(".*[FGHJKMNQUVXZ]\\d{2}$");
    }

    /**
     * Get futures expiry date from symbol
     * Supports formats: SYMBOL + YYMM or SYMBOL + month code + YY
     */
    public static LocalDate getFuturesExpiry(String symbol) {
        try {
            // Four trailing digits are read as YYMM; a month outside 1 to 12 makes LocalDate
            // throw, and the method returns null.
            if (symbol.matches(".*\\d{4}$")) {
                // Format: SYMBOL + YYMM
                String expiry = symbol.substring(symbol.length() - 4);
                // Years always fall in 2000 to 2099.
                int year = 2000 + Integer.parseInt(expiry.substring(0, 2));
                int month = Integer.parseInt(expiry.substring(2, 4));
                // Expiry is the last day of the month: "2402" gives 2024-02-29.
                return LocalDate.of(year, month, 1)
                        .plusMonths(1)
                        .minusDays(1); // Last day of month
            } else if (symbol.matches(".*[FGHJKMNQUVXZ]\\d{2}$")) {
                // Format: SYMBOL + month code + YY
                char monthCode = symbol.charAt(symbol.length() - 3);
                int year = 2000 + Integer.parseInt(symbol.substring(symbol.length() - 2));
                int month = futuresMonthFromCode(monthCode);
                return LocalDate.of(year, month, 1)
                        .plusMonths(1)
                        .minusDays(1);
            }
        } catch (Exception e) {
            System.err.println("Error extracting futures expiry: " + e.getMessage());
        }
        return null;
    }

    /**
     * Check if futures contract is expiring soon (within 3 days)
     */
    public static boolean isExpiringSoon(String symbol) {
        LocalDate expiry = getFuturesExpiry(symbol);
        if (expiry == null) return false;

        // Counts zero to three days inclusive, so the expiry day itself counts.
        long daysUntilExpiry = ChronoUnit.DAYS.between(LocalDate.now(), expiry);
        return daysUntilExpiry >= 0 && daysUntilExpiry <= 3;
    }

    /**
     * Check if futures contract is expired
     */
    public static boolean isExpired(String symbol) {
        LocalDate expiry = getFuturesExpiry(symbol);
        if (expiry == null) return false;

        // Expired only after the expiry date, not on it.
        return LocalDate.now().isAfter(expiry);
    }

    /**
     * Get next contract symbol
     * Rolls the expiry forward by one month
     */
    public static String nextContractSymbol(String currentSymbol) {
        try {
            if (!isFuturesSymbol(currentSymbol)) {
                return currentSymbol;
            }

            LocalDate expiry = getFuturesExpiry(currentSymbol);
            if (expiry == null) return currentSymbol;

            // Add one month
            LocalDate nextExpiry = expiry.plusMonths(1);

            // Extract base symbol (remove expiry part)
            boolean monthCodeFormat = !currentSymbol.matches(".*\\d{4}$");
            String baseSymbol = monthCodeFormat
                    ? currentSymbol.substring(0, currentSymbol.length() - 3)
                    : currentSymbol.replaceAll("\\d{4}$", "");

            // Format new expiry
            int month = nextExpiry.getMonthValue();
            // "2412" rolls to "2501".
            int year = nextExpiry.getYear() % 100;

            if (monthCodeFormat) {
                return baseSymbol + "FGHJKMNQUVXZ".charAt(month - 1) + String.format("%02d", year);
            }
            return baseSymbol + String.format("%02d%02d", year, month);

        } catch (Exception e) {
            System.err.println("Error generating next contract symbol: " + e.getMessage());
            return currentSymbol;
        }
    }

    /**
     * Get rollover notice for notifications
     */
    public static String rolloverNotice(Trade trade, String nextSymbol) {
        return String.format(
                "ROLLOVER NOTICE: Trade #%s (%s) will be rolled over to %s on expiry. " +
                        "Please close position before expiry to avoid automatic rollover.",
                trade.getTicket(), trade.getSymbol(), nextSymbol);
    }

    /**
     * Check if it's time for rollover reminder
     * 7 days, 3 days, and 1 day before expiry
     */
    public static boolean isRolloverReminderDay(String symbol) {
        if (!isFuturesSymbol(symbol)) return false;

        LocalDate expiry = getFuturesExpiry(symbol);
        if (expiry == null) return false;

        long daysUntilExpiry = ChronoUnit.DAYS.between(LocalDate.now(), expiry);
        // Reminders fall only on exactly 7, 3 or 1 days before expiry; a day not checked is not
        // caught up later.
        return daysUntilExpiry == 7 || daysUntilExpiry == 3 || daysUntilExpiry == 1;
    }

    // Helper method for futures month codes
    private static int futuresMonthFromCode(char code) {
        switch(code) {
            case 'F': return 1;   // January
            case 'G': return 2;   // February
            case 'H': return 3;   // March
            case 'J': return 4;   // April
            case 'K': return 5;   // May
            case 'M': return 6;   // June
            case 'N': return 7;   // July
            case 'Q': return 8;   // August
            case 'U': return 9;   // September
            case 'V': return 10;  // October
            case 'X': return 11;  // November
            case 'Z': return 12;  // December
            // Unknown codes fall back to January; the regex admits only the twelve codes listed.
            default: return 1;
        }
    }

    /**
     * Get total swap for all open trades with one night
     * @param trades List of all open trades
     * @param symbols Map of symbols indexed by symbol name
     * @param excludeSwap Whether swap exclusion is enabled
     * @return Total swap amount
     */
    public static BigDecimal totalSwap(List<Trade> trades, Map<String, Symbol> symbols, boolean excludeSwap) {
        if (excludeSwap) {
            return BigDecimal.ZERO;
        }

        BigDecimal total = BigDecimal.ZERO;
        // One day flag is used for all trades.
        boolean isTripleSwap = isTripleSwapDay();

        for (Trade trade : trades) {
            Symbol symbol = symbols.get(trade.getSymbol());
            // Trades whose symbol is missing are skipped, not counted as zero.
            if (symbol == null) {
                System.err.println("Symbol not found: " + trade.getSymbol());
                continue;
            }

            BigDecimal swap = calculateSwap(trade, symbol, isTripleSwap, false);
            total = total.add(swap);
        }

        return total.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Get time until next swap
     * @return Hours until midnight (when swaps are calculated)
     */
    public static long getDaysUntilNextSwap() {
        LocalDateTime now = LocalDateTime.now();
        // Seconds are zeroed but not nanoseconds, so the target can be a fraction after midnight;
        // a whole-hour count truncates, giving 23 at 00:30.
        LocalDateTime nextSwap = now.plusDays(1)
                .withHour(0)
                .withMinute(0)
                .withSecond(0);

        return ChronoUnit.HOURS.between(now, nextSwap);
    }

    /**
     * Swap summary for display
     */
    public static class SwapSummary {
        private BigDecimal totalSwap;
        private int tradesWithSwap;
        private boolean tripleSwapDay;
        private LocalDate nextTripleSwapDate;
        private long hoursUntilNextSwap;
        private BigDecimal projectedDailySwap;

        public SwapSummary(BigDecimal totalSwap, int tradesWithSwap, boolean tripleSwapDay,
                           LocalDate nextTripleSwapDate, long hoursUntilNextSwap, BigDecimal projectedDailySwap) {
            this.totalSwap = totalSwap;
            this.tradesWithSwap = tradesWithSwap;
            this.tripleSwapDay = tripleSwapDay;
            this.nextTripleSwapDate = nextTripleSwapDate;
            this.hoursUntilNextSwap = hoursUntilNextSwap;
            this.projectedDailySwap = projectedDailySwap;
        }

        public BigDecimal getTotalSwap() { return totalSwap; }
        public int getTradesWithSwap() { return tradesWithSwap; }
        public boolean isTripleSwapDay() { return tripleSwapDay; }
        public LocalDate getNextTripleSwapDate() { return nextTripleSwapDate; }
        public long getHoursUntilNextSwap() { return hoursUntilNextSwap; }
        public BigDecimal getProjectedDailySwap() { return projectedDailySwap; }

        public void setTotalSwap(BigDecimal totalSwap) {
            this.totalSwap = totalSwap;
        }

        public void setTradesWithSwap(int tradesWithSwap) {
            this.tradesWithSwap = tradesWithSwap;
        }

        public void setTripleSwapDay(boolean tripleSwapDay) {
            this.tripleSwapDay = tripleSwapDay;
        }

        public void setNextTripleSwapDate(LocalDate nextTripleSwapDate) {
            this.nextTripleSwapDate = nextTripleSwapDate;
        }

        public void setHoursUntilNextSwap(long hoursUntilNextSwap) {
            this.hoursUntilNextSwap = hoursUntilNextSwap;
        }

        public void setProjectedDailySwap(BigDecimal projectedDailySwap) {
            this.projectedDailySwap = projectedDailySwap;
        }
    }

    /**
     * Get complete swap summary for all trades
     */
    public static SwapSummary getSwapSummary(List<Trade> trades, Map<String, Symbol> symbols,
                                             boolean excludeSwap) {
        boolean isTripleSwap = isTripleSwapDay();
        BigDecimal totalSwap = totalSwap(trades, symbols, excludeSwap);

        // Calculate how many trades have swap applied
        int tradesWithSwap = 0;
        if (!excludeSwap) {
            for (Trade trade : trades) {
                Symbol symbol = symbols.get(trade.getSymbol());
                if (symbol != null) {
                    // Counted without the triple flag; only whether the swap is nonzero matters
                    // here.
                    BigDecimal swap = calculateSwap(trade, symbol, false, false);
                    if (swap.compareTo(BigDecimal.ZERO) != 0) {
                        tradesWithSwap++;
                    }
                }
            }
        }

        // The total and trade count come from separate loops over the same inputs.
        return new SwapSummary(
                totalSwap,
                tradesWithSwap,
                isTripleSwap,
                getNextTripleSwapDate(),
                getDaysUntilNextSwap(),
                totalSwap // Projected daily = current total
        );
    }
}
