/*
 * Computes the margin an account needs for its trades and judges whether it can open another trade
 * or has reached margin-call or stop-out levels. calculateRequiredMargin reads a symbol's category
 * and contract size from SymbolCache, caps the account leverage per category, and divides notional
 * value by that leverage. calculateTotalMargin sums this over non-pending trades, swaps in a
 * hedge-reduced total when it is lower, and packs equity, free margin and margin level into a
 * MarginInfo. canOpenTrade, isMarginCall and isStopOut read a MarginInfo built earlier, so it must
 * be rebuilt after trades or leverage change.
 */
package com.zalronix.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class MarginCalculator {

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls build
     * only one instance.
     */
    private static MarginCalculator instance;
    private final SymbolCache symbolCache;
    private final ProfitCalculator profitCalculator;

    // Account settings
    private double accountBalance = 0.0;
    /**
     * Upper bound for every category's leverage in getSymbolLeverage; FOREX and unlisted
     * categories use it unchanged, so setAccountLeverage changes every later margin result.
     */
    private int accountLeverage = 100; // Default 1:100
    /**
     * A percentage compared with MarginInfo.marginLevel in isMarginCall; 100.0 means equity equal
     * to used margin.
     */
    private double marginCallLevel = 100.0; // 100%
    /**
     * Percentage threshold for isStopOut; with the defaults a level of 40% is both a margin call
     * and a stop out.
     */
    private double stopOutLevel = 50.0; // 50%

    // Current prices
    private final Map<String, Double> currentPrices = new ConcurrentHashMap<>();

    private MarginCalculator() {
        this.symbolCache = SymbolCache.getInstance();
        this.profitCalculator = ProfitCalculator.getInstance();

        System.out.println("✅ MarginCalculator initialized");
    }

    /**
     * Get singleton instance
     */
    public static synchronized MarginCalculator getInstance() {
        if (instance == null) {
            instance = new MarginCalculator();
        }
        return instance;
    }

    /**
     * Calculate required margin for a trade
     * Formula: volume × contractSize × price / leverage
     */
    public double calculateRequiredMargin(String symbol, String tradeType,
                                          double volume, double price) {
        // Any failure, including a symbol with no settings, is logged and yields NaN margin, so
        // callers cannot treat the trade as covered.
        try {
            SymbolCache.SymbolSettings settings = symbolCache.getSymbolSettings(symbol);

            System.out.println("💰 Calculating Margin:");
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Type: " + tradeType);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + price);
            System.out.println("   Category: " + settings.category);

            double requiredMargin = 0.0;
            // Leverage depends on the asset class
            int leverage = getSymbolLeverage(symbol, settings.category);

            // Calculate based on category
            switch (settings.category) {
                // Every branch divides notional value by the leverage chosen above, so categories
                // differ only in that cap. Example: FOREX with volume 1, contract size 100000,
                // price 1.10 and account leverage 100 gives 110000 / 100 = 1100.
                case "FOREX":
                    requiredMargin = calculateForexMargin(volume, price, settings.contractSize, leverage);
                    break;

                case "COMMODITIES":
                    requiredMargin = calculateCFDMargin(volume, price, settings.contractSize, leverage);
                    break;

                case "INDICES":
                    requiredMargin = calculateCFDMargin(volume, price, settings.contractSize, leverage);
                    break;

                case "CRYPTO":
                    requiredMargin = calculateCryptoMargin(volume, price, settings.contractSize, leverage);
                    break;

                case "FUTURES":
                    requiredMargin = calculateFuturesMargin(volume, price, settings.contractSize, leverage);
                    break;

                // Categories not listed use the FOREX formula and, in getSymbolLeverage, the
                // uncapped account leverage.
                default:
                    requiredMargin = calculateForexMargin(volume, price, settings.contractSize, leverage);
                    break;
            }

            System.out.println("   Leverage: 1:" + leverage);
            System.out.println("   ✅ MARGIN: $" + String.format("%.2f", requiredMargin));

            return requiredMargin;

        } catch (Exception e) {
            System.err.println("❌ Error calculating margin: " + e.getMessage());
            e.printStackTrace();
            // Added into calculateTotalMargin's sum, this NaN makes the used margin NaN as well,
            // and the hedge comparison there (anything < NaN is false) leaves it NaN.
            return Double.NaN;
        }
    }

    /**
     * FOREX margin calculation
     * Formula: (volume × contractSize × price) / leverage
     */

    private double calculateForexMargin(double volume, double price, double contractSize, int leverage) {
        double margin = (volume * contractSize * price) / leverage;

        System.out.println("   📊 FOREX Margin:");
        System.out.println("      Contract Size: " + contractSize);
        System.out.println("      Calculation: (" + volume + " * " + contractSize + " * " + price + ") / " + leverage);

        return margin;
    }

    /**
     * CFD margin (Commodities, Indices)
     * Same formula as Forex, with the category's leverage
     */
    private double calculateCFDMargin(double volume, double price,
                                      double contractSize, int leverage) {
        // Example: Gold 1 lot = 100 oz, price $2000 → notional $200,000
        double margin = (volume * contractSize * price) / leverage;

        System.out.println("   📈 CFD Margin:");
        System.out.println("      Contract Size: " + contractSize);

        // Continuing the gold example: at account leverage 100 the precious-metal cap of 200 does
        // not bind, so 1 lot needs 200,000 / 100 = 2,000.
        return margin;
    }

    /**
     * Cryptocurrency margin
     * Uses the lower crypto leverage
     */
    private double calculateCryptoMargin(double volume, double price,
                                         double contractSize, int leverage) {
        // Crypto notional = volume × price × contractSize
        double margin = (volume * price * contractSize) / leverage;

        System.out.println("   ₿ CRYPTO Margin:");
        System.out.println("      Lower Leverage: 1:" + leverage);

        // Example: 0.5 lots, contract size 1, price 60,000 at account leverage 100 gives capped
        // leverage 10 and margin 30,000 / 10 = 3,000.
        return margin;
    }

    /**
     * Futures margin
     * Calculated as a percentage of notional value
     */
    private double calculateFuturesMargin(double volume, double price,
                                          double contractSize, int leverage) {
        // Same notional-over-leverage formula; at account leverage 100 the cap of 50 doubles the
        // result, so notional 100,000 needs 2,000 instead of 1,000.
        double margin = (volume * contractSize * price) / leverage;

        System.out.println("   📅 FUTURES Margin:");
        System.out.println("      Contract Size: " + contractSize);

        return margin;
    }

    /**
     * Get leverage for specific symbol/category
     * Crypto = LOW, Forex = HIGH, Commodities = MEDIUM
     */
    private int getSymbolLeverage(String symbol, String category) {
        // Each case returns the smaller of the account leverage and a category cap, so an account
        // leverage below a cap (say 1:30) makes that cap irrelevant; a null category throws here,
        // and calculateRequiredMargin catches it.
        switch(category) {
            case "FOREX":
                return accountLeverage; // Fiat-to-fiat: account leverage

            // Metals are recognised only by an XAU or XAG prefix, case-sensitive; every other
            // commodity symbol gets the lower cap.
            case "COMMODITIES":
                // Gold/Silver high, Oil/others medium
                if (symbol.startsWith("XAU") || symbol.startsWith("XAG"))
                    return Math.min(accountLeverage, 200); // Precious metals: max 1:200
                else
                    return Math.min(accountLeverage, 100); // Oil etc: max 1:100

            case "INDICES":
                return Math.min(accountLeverage, 100);    // Indices: max 1:100

            case "CRYPTO":
                return Math.min(accountLeverage, 10);     // Crypto: max 1:10 (volatile!)

            case "FUTURES":
                return Math.min(accountLeverage, 50);     // Futures: max 1:50

            default:
                return accountLeverage;
        }
    }




    /**
     * Calculate total margin info from trades
     */
    public MarginInfo calculateTotalMargin(List<Trade> trades, double balance) {
        double usedMargin = 0.0;
        double floatingPL = 0;

        // Calculate used margin and floating P/L
        for (Trade trade : trades) {
            // Pending trades add neither margin nor floating profit.
            if (!trade.isPending()) {
                // Margin is taken at each trade's open price, so it stays fixed while the trade is
                // open; floating P/L comes from the profit already stored on the trade.
                double margin = calculateRequiredMargin(
                        trade.getSymbol(),
                        trade.getType(),
                        trade.getVolume(),
                        trade.getOpenPrice()
                );
                usedMargin += margin;

                // Floating P/L
                floatingPL += trade.getProfit();
            }
        }

        // Hedged position adjustment
        double hedgedMargin = calculateHedgedMargin(trades);
        // The hedge factor lies between 0.5 and 1, so the hedged total drops below the plain sum
        // only when some symbol holds trades in both directions.
        if (hedgedMargin < usedMargin) {
            usedMargin = hedgedMargin;
            System.out.println("💡 Hedged margin applied: $" +
                    String.format("%.2f", usedMargin));
        }

        // Equity = Balance + Floating P/L
        double equity = balance + floatingPL;

        // Free Margin = Equity - Used Margin
        double freeMargin = equity - usedMargin;

        // Margin Level = (Equity / Used Margin) × 100
        double marginLevel = usedMargin > 0 ? (equity / usedMargin) * 100 : 0;

        // Example: balance 1,000, floating P/L +50 and used margin 1,000 give equity 1,050, free
        // margin 50 and level 105%; with no open trades the level is 0, which isMarginCall and
        // isStopOut ignore.
        return new MarginInfo(balance, equity, usedMargin, freeMargin,
                marginLevel, floatingPL);
    }

    /**
     * Calculate margin for hedged positions
     * If you have opposite BUY and SELL on same symbol, margin is reduced
     */
    private double calculateHedgedMargin(List<Trade> trades) {
        // Group trades by symbol
        Map<String, List<Trade>> tradesBySymbol = trades.stream()
                .filter(t -> !t.isPending())
                .collect(Collectors.groupingBy(Trade::getSymbol));

        double totalHedgedMargin = 0.0;

        // Each symbol's trades are summed at full margin, then scaled down if hedged; the
        // per-symbol results add up to the returned total.
        for (Map.Entry<String, List<Trade>> entry : tradesBySymbol.entrySet()) {
            String symbol = entry.getKey();
            List<Trade> symbolTrades = entry.getValue();

            // Check if we have both BUY and SELL
            double buyVolume = 0.0;
            double sellVolume = 0.0;
            double totalMargin = 0.0;

            for (Trade trade : symbolTrades) {
                // Calculate margin for this trade
                double margin = calculateRequiredMargin(
                        trade.getSymbol(),
                        trade.getType(),
                        trade.getVolume(),
                        trade.getOpenPrice()
                );
                totalMargin += margin;

                // Only a type equal to BUY, ignoring case, counts as buying; every other type
                // string is added to the sell side.
                if ("BUY".equalsIgnoreCase(trade.getType())) {
                    buyVolume += trade.getVolume();
                } else {
                    sellVolume += trade.getVolume();
                }
            }

            // If both directions exist, reduce margin by up to 50% in proportion to the hedged volume
            double hedgedVolume = Math.min(buyVolume, sellVolume);
            if (hedgedVolume > 0) {
                // Example: BUY 2 lots and SELL 1 lot give ratio 1/2, factor 0.75 and a 25% cut;
                // equal volumes give ratio 1 and the largest cut, 50%.
                double hedgeRatio = hedgedVolume / Math.max(buyVolume, sellVolume);
                totalMargin *= (1.0 - hedgeRatio * 0.5); // Apply reduction

                System.out.println("🔄 Hedged position detected: " + symbol);
                System.out.println("   BUY: " + buyVolume + ", SELL: " + sellVolume);
                System.out.println("   Margin reduction: " + (hedgeRatio * 50) + "%");
            }

            totalHedgedMargin += totalMargin;
        }

        return totalHedgedMargin;
    }

    /**
     * Check if can open new trade
     */
    public boolean canOpenTrade(String symbol, String type, double volume,
                                double price, MarginInfo marginInfo) {
        // Margin is computed at the price passed in and compared with the supplied snapshot's free
        // margin, which does not yet include this trade.
        double requiredMargin = calculateRequiredMargin(symbol, type, volume, price);

        // Equal margin is enough; a failed margin calculation returns NaN and so never passes.
        boolean canTrade = marginInfo.freeMargin >= requiredMargin;

        System.out.println("❓ Can Open Trade?");
        System.out.println("   Required Margin: $" + String.format("%.2f", requiredMargin));
        System.out.println("   Free Margin: $" + String.format("%.2f", marginInfo.freeMargin));
        System.out.println("   Result: " + (canTrade ? "✅ YES" : "❌ NO - Insufficient margin"));

        return canTrade;
    }

    /**
     * Check if margin call level reached
     */
    public boolean isMarginCall(MarginInfo marginInfo) {
        // Strictly below the threshold, so a level equal to marginCallLevel is not a call; a level
        // of 0, meaning no used margin, is excluded.
        boolean inMarginCall = marginInfo.marginLevel < marginCallLevel &&
                marginInfo.marginLevel > 0;

        if (inMarginCall) {
            System.out.println("⚠️ MARGIN CALL!");
            System.out.println("   Current Level: " +
                    String.format("%.2f", marginInfo.marginLevel) + "%");
            System.out.println("   Call Level: " + marginCallLevel + "%");
        }

        return inMarginCall;
    }

    /**
     * Check if stop out level reached
     */
    public boolean isStopOut(MarginInfo marginInfo) {
        // With the default 50%, a level of 49.9% stops out but 50.0% does not; the 0 level of an
        // account with no open trades is excluded.
        boolean inStopOut = marginInfo.marginLevel < stopOutLevel &&
                marginInfo.marginLevel > 0;

        if (inStopOut) {
            System.out.println("🛑 STOP OUT!");
            System.out.println("   Current Level: " +
                    String.format("%.2f", marginInfo.marginLevel) + "%");
            System.out.println("   Stop Out Level: " + stopOutLevel + "%");
        }

        return inStopOut;
    }

    // ============= SETTERS =============

    public void setAccountBalance(double balance) {
        // Stored and reset by clear; calculateTotalMargin takes its balance as a parameter instead
        // of reading this field.
        this.accountBalance = balance;
    }

    public void setAccountLeverage(int leverage) {
        // Affects every later calculateRequiredMargin call; MarginInfo objects built earlier keep
        // their old figures.
        this.accountLeverage = leverage;
        System.out.println("✅ Account leverage set to 1:" + leverage);
    }

    public void setMarginCallLevel(double level) {
        this.marginCallLevel = level;
        System.out.println("✅ Margin call level set to " + level + "%");
    }

    public void setStopOutLevel(double level) {
        this.stopOutLevel = level;
        System.out.println("✅ Stop out level set to " + level + "%");
    }

    // ============= GETTERS =============

    public int getAccountLeverage() {
        return accountLeverage;
    }

    public double getMarginCallLevel() {
        return marginCallLevel;
    }

    public double getStopOutLevel() {
        return stopOutLevel;
    }

    /**
     * Update current price
     */
    public void updatePrice(String symbol, double price) {
        // A later put for the same symbol replaces its price; ConcurrentHashMap rejects a null
        // symbol.
        currentPrices.put(symbol, price);
    }

    /**
     * Clear all data
     */
    public void clear() {
        // Only prices and balance are reset; leverage and the margin-call and stop-out levels keep
        // their values.
        currentPrices.clear();
        accountBalance = 0.0;
        System.out.println("🗑️ Margin calculator cleared");
    }

    // ============= INNER CLASS =============

    /**
     * Margin information class
     */
    public static class MarginInfo {
        public final double balance;
        public final double equity;
        /**
         * Used margin after any hedge reduction applied in calculateTotalMargin.
         */
        public final double margin;
        public final double freeMargin;
        public final double marginLevel;
        public final double floatingPL;

        public MarginInfo(double balance, double equity, double margin,
                          double freeMargin, double marginLevel, double floatingPL) {
            this.balance = balance;
            this.equity = equity;
            this.margin = margin;
            this.freeMargin = freeMargin;
            this.marginLevel = marginLevel;
            this.floatingPL = floatingPL;
        }

        @Override
        public String toString() {
            // Example: MarginInfo{balance=1000.00, equity=1050.00, margin=1000.00, free=50.00,
            // level=105.00%, P/L=50.00}; the %% prints a literal percent sign.
            return String.format(
                    "MarginInfo{balance=%.2f, equity=%.2f, margin=%.2f, free=%.2f, level=%.2f%%, P/L=%.2f}",
                    balance, equity, margin, freeMargin, marginLevel, floatingPL
            );
        }
    }
}
