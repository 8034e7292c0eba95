/*
 * Turns a trade's open and close prices, side and volume into a profit figure. The formula is
 * picked from the symbol's stored profit mode, except for names that match index or oil patterns,
 * which get a mode from the name instead. calculateProfit reads settings from the shared
 * SymbolCache and dispatches to one per-mode method. Every formula starts from price difference ×
 * volume × contract size × a ±1 direction, and some then convert a quote or profit currency to
 * USD. Conversion rates come from one ConcurrentHashMap that also holds symbol prices fed through
 * updatePrice and updatePrices, then from a fixed table, and only then from the optional external
 * provider, whose answers are written back into the same map. Any exception inside calculateProfit
 * yields 0.0.
 */
package com.zalronix.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Calculates trade profit in USD according to the symbol's profit mode.
 *
 * Index and oil instruments are detected by symbol name and forced into
 * INDEX / COMMODITY mode regardless of the stored profit mode.
 * Conversion rates come from the price cache, hardcoded fallbacks or an
 * optional external price provider.
 */
public class ProfitCalculator {
    /**
     * Created lazily by getInstance; because the constructor is private, every caller shares this
     * one instance and therefore one price map.
     */
    private static ProfitCalculator instance;
    private final SymbolCache symbolCache;
    /**
     * Keys are symbol or currency-pair names; values are either a bid from
     * updatePrice/updatePrices or a provider mid. Conversion lookups and getCurrentPrice read the
     * same map, so a symbol price doubles as a conversion rate when its name is a currency
     * followed by USD.
     */
    private final Map<String, Double> currentPrices = new ConcurrentHashMap<>();

    // External price provider for conversion rates
    private BiFunction<String, Boolean, double[]> externalPriceProvider;

    private ProfitCalculator() {
        this.symbolCache = SymbolCache.getInstance();
        System.out.println("✅ ProfitCalculator v3.1.0 UNIVERSAL+OVERRIDE initialized");
    }

    /**
     * synchronized so that concurrent first calls cannot each construct an instance.
     */
    public static synchronized ProfitCalculator getInstance() {
        if (instance == null) {
            instance = new ProfitCalculator();
        }
        return instance;
    }

    /**
     * Can be replaced at any time; passing null turns external lookups off.
     */
    public void setExternalPriceProvider(BiFunction<String, Boolean, double[]> priceProvider) {
        this.externalPriceProvider = priceProvider;
        System.out.println("✅ External price provider set for conversion rates");
    }

    // =================================================================
    // Helper: Detect index instruments
    // =================================================================
    private boolean isIndexSymbol(String symbol) {
    // Matching is by substring after upper-casing and stripping '&', so 'us30', 'GER40.cash' and
    // 'S&P500' all match, and any name containing GER, JPN, NAS, RUS, SMI and the like counts as
    // an index. The final S&P test uses the unmodified name, case-sensitively.
    String upper = symbol.toUpperCase();
    upper = upper.replace("&", "");
    return upper.contains("US30") ||
           upper.contains("US500") ||
           upper.contains("SP500") ||
           upper.contains("SP5") ||
           upper.contains("NAS100") ||
           upper.contains("NAS") ||
           upper.contains("UK100") ||
           upper.contains("GER40") ||
           upper.contains("GER30") ||
           upper.contains("GER") ||
           upper.contains("DAX40") ||
           upper.contains("DAX30") ||
           upper.contains("DAX") ||
           upper.contains("JPN225") ||
           upper.contains("JPN") ||
           upper.contains("NKD") ||
           upper.contains("CAC40") ||
           upper.contains("CAC") ||
           upper.contains("ASX200") ||
           upper.contains("ASX") ||
           upper.contains("RUS2000") ||
           upper.contains("RUS") ||
           upper.contains("FTSE100") ||
           upper.contains("FTSE") ||
           upper.contains("SMI") ||
           upper.contains("ESX50") ||
           upper.contains("STOXX") ||
           upper.contains("AUS200") ||
           symbol.contains("S&P");
}

    /**
     * Detect oil and gas symbols that must be treated as COMMODITY
     */
    private boolean isOilSymbol(String symbol) {
        // calculateProfit tests isIndexSymbol first, so a name matching both lists gets INDEX;
        // calculateSmartProfit tests oil first.
        String upper = symbol.toUpperCase();
        return upper.contains("USO") || upper.contains("UKO") ||
               upper.contains("USOIL") || upper.contains("UKOIL") ||
               upper.contains("WTI") || upper.contains("BRENT") ||
               upper.contains("XTI") || upper.contains("XBR") ||
               upper.contains("NGAS") || upper.contains("XNG") ||
               upper.contains("NATGAS");
    }

    /**
     * Safe contract size for indexes - only values between 0 and 10000 are trusted
     */
    private double safeIndexContractSize(SymbolCache.SymbolSettings settings, double openPrice) {
        // If settings has valid contractSize, use it; otherwise 1
        if (settings.contractSize > 0 && settings.contractSize < 10000) {
            return settings.contractSize;
        }
        return 1.0;
    }

    /**
     * Safe contract size for oil
     */
    private double safeOilContractSize(SymbolCache.SymbolSettings settings) {
        // Same 0–10000 window as the index check, but an out-of-range size falls back to 1000.0.
        if (settings.contractSize > 0 && settings.contractSize < 10000) {
            return settings.contractSize;
        }
        return 1000.0; // Default 1000 for oil
    }

    // =================================================================
    // UNIVERSAL profit calculation
    // =================================================================
    public double calculateProfit(String symbol, String side, double openPrice,
                                  double closePrice, double volume) {
        try {
            // Settings are read even when the mode is overridden, because contract size and
            // currencies still come from them.
            SymbolCache.SymbolSettings settings = symbolCache.getSymbolSettings(symbol);
            String mode = settings.profitMode;

            // =================================================================
            // 🔧 CODE-LEVEL OVERRIDE — mode decided by symbol name, not DB
            // =================================================================

            // OVERRIDE #1: INDEX — Always force INDEX mode
            if (isIndexSymbol(symbol)) {
                mode = "INDEX";
                // About one call in twenty logs the override; the random sampling affects only
                // logging, never the result.
                if (Math.random() < 0.05) {
                    System.out.println("💰 [INDEX OVERRIDE] " + symbol +
                        " | DB mode was: " + settings.profitMode +
                        " | DB contractSize: " + settings.contractSize +
                        " | Safe contractSize: " + safeIndexContractSize(settings, openPrice));
                }
            }
            // OVERRIDE #2: OIL — Force COMMODITY mode
            else if (isOilSymbol(symbol)) {
                mode = "COMMODITY";
                if (Math.random() < 0.05) {
                    System.out.println("💰 [OIL OVERRIDE] " + symbol +
                        " | DB mode was: " + settings.profitMode +
                        " | Safe contractSize: " + safeOilContractSize(settings));
                }
            }
            // =================================================================

            if (Math.random() < 0.1) {
                System.out.println("💰 Calculating: " + symbol + " | Mode: " + mode +
                                 " | Vol: " + volume + " | Open: " + openPrice +
                                 " | Close: " + closePrice);
            }

            double profit;
            // Mode strings must match exactly, case included; anything else, such as a lower-case
            // stored mode, goes to calculateSmartProfit. A null mode that no override replaced
            // makes the switch throw, and the catch turns that into 0.0.
            switch (mode) {
                case "FOREX":
                    profit = calculateForexProfit(symbol, side, openPrice, closePrice, volume, settings);
                    break;
                case "CROSS":
                    profit = calculateCrossProfit(symbol, side, openPrice, closePrice, volume, settings);
                    break;
                case "CFD":
                    profit = calculateCFDProfit(symbol, side, openPrice, closePrice, volume, settings);
                    break;
                case "CRYPTO":
                    profit = calculateCryptoProfit(symbol, side, openPrice, closePrice, volume, settings);
                    break;
                case "FUTURES":
                    profit = calculateFuturesProfit(symbol, side, openPrice, closePrice, volume, settings);
                    break;
                case "INDEX":
                    profit = calculateIndexProfit(symbol, side, openPrice, closePrice, volume, settings);
                    break;
                case "COMMODITY":
                    profit = calculateCommodityProfit(symbol, side, openPrice, closePrice, volume, settings);
                    break;
                case "SHARES":
                    profit = calculateSharesProfit(symbol, side, openPrice, closePrice, volume, settings);
                    break;
                default:
                    profit = calculateSmartProfit(symbol, side, openPrice, closePrice, volume, settings);
            }

            return profit;
        } catch (Exception e) {
            System.err.println("❌ Error calculating profit for " + symbol + ": " + e.getMessage());
            return 0.0;
        }
    }

    // ── Forex: Standard (USD quote) vs Inverse (USD base) ─────────────
    private double calculateForexProfit(String symbol, String side, double openPrice,
                                       double closePrice, double volume,
                                       SymbolCache.SymbolSettings settings) {
        double priceDiff = closePrice - openPrice;
        // Anything other than 'BUY' in any case, including null, counts as a sell.
        int direction = "BUY".equalsIgnoreCase(side) ? 1 : -1;

        String baseCurrency = settings.baseCurrency;
        boolean isStandardForex = "USD".equalsIgnoreCase(settings.quoteCurrency);
        boolean isInverseForex = "USD".equalsIgnoreCase(baseCurrency);

        double profit;
        if (isStandardForex) {
            // Example: EURUSD buy 1.1000 → 1.1050, volume 1, contract size 100000: 0.0050 × 1 ×
            // 100000 × 1 = 500.
            profit = priceDiff * volume * settings.contractSize * direction;
        } else if (isInverseForex) {
            double rawProfit = priceDiff * volume * settings.contractSize * direction;
            // Dividing by the close turns quote-currency profit into USD. Example: USDJPY buy 150
            // → 151, volume 1, size 100000: raw 100000, divided by 151 ≈ 662.25. A non-positive
            // close gives 0.
            profit = (closePrice > 0) ? (rawProfit / closePrice) : 0;
        } else {
            // Neither currency is USD: convert via the quote currency
            profit = calculateCrossProfit(symbol, side, openPrice, closePrice, volume, settings);
        }

        return profit;
    }

    // ── CROSS: convert quote currency to USD ──────────────────────────
    // Falls back to the external price provider for the conversion rate
    private double calculateCrossProfit(String symbol, String side, double openPrice,
                                       double closePrice, double volume,
                                       SymbolCache.SymbolSettings settings) {
        double priceDiff = closePrice - openPrice;
        int direction = "BUY".equalsIgnoreCase(side) ? 1 : -1;

        // This amount is in the quote currency; it is returned unconverted when the quote is null,
        // empty or USD.
        double profit = priceDiff * volume * settings.contractSize * direction;

        String quoteCurrency = settings.quoteCurrency;
        if (quoteCurrency != null && !quoteCurrency.isEmpty()
            && !"USD".equalsIgnoreCase(quoteCurrency)) {

            // Cache first, then the fixed table; the provider is tried only when both give
            // nothing, which never happens for currencies listed in the table.
            double usdConversionRate = getUsdConversionRate(quoteCurrency);

            if (usdConversionRate <= 0) {
                usdConversionRate = getExternalConversionRate(quoteCurrency);
            }

            if (usdConversionRate <= 0) {
                System.err.println("⚠️ [" + symbol + "] Cannot convert " + quoteCurrency +
                                 " to USD! Returning raw profit.");
                // With no rate at all, the quote-currency amount is returned as though it were
                // USD; only the log line marks the difference.
                return profit;
            }

            double convertedProfit;
            // Currencies in isUsdBasePair are read as units per USD and divided; the rest are read
            // as USD per unit and multiplied. Example: GBPJPY raw 15000 JPY at the table rate 150
            // gives 100; EURGBP raw 100 GBP at 1.27 gives 127.
            if (isUsdBasePair(quoteCurrency)) {
                convertedProfit = profit / usdConversionRate;
            } else {
                convertedProfit = profit * usdConversionRate;
            }
            return convertedProfit;
        }
        return profit;
    }

    /**
     * Fetch conversion rate from the external provider and store it in the currentPrices cache.
     */
    private double getExternalConversionRate(String currency) {
        if (externalPriceProvider == null) return 0;

        try {
            // Tries USDxxx first, then xxxUSD. The returned rate is the mid of the first two array
            // elements, taken as bid and ask. It is cached under whichever pair answered, except
            // that a USDxxx answer for a currency outside isUsdBasePair is inverted and cached as
            // xxxUSD.
            String directPair = "USD" + currency;
            double[] prices = externalPriceProvider.apply(directPair, true);
            if (prices != null && prices.length >= 2 && prices[0] > 0) {
                // Example: first elements 150.00 and 150.02 give a mid of 150.01. Only the first
                // element is checked for positivity.
                double rate = (prices[0] + prices[1]) / 2.0;
                if (!isUsdBasePair(currency)) {
                    // Callers multiply these currencies, so store and return USD per unit
                    rate = 1.0 / rate;
                    currentPrices.put(currency + "USD", rate);
                    return rate;
                }
                currentPrices.put(directPair, rate);
                return rate;
            }

            String reversePair = currency + "USD";
            double[] reversePrices = externalPriceProvider.apply(reversePair, true);
            if (reversePrices != null && reversePrices.length >= 2 && reversePrices[0] > 0) {
                double rate = (reversePrices[0] + reversePrices[1]) / 2.0;
                currentPrices.put(reversePair, rate);
                return rate;
            }
        } catch (Exception e) {
            // A provider exception is treated like no answer, so the method falls through and
            // returns 0.
            System.err.println("⚠️ External price fetch failed for " + currency + ": " + e.getMessage());
        }

        return 0;
    }

    // ── CFD ───────────────────────────────────────────────────────────
    private double calculateCFDProfit(String symbol, String side, double openPrice,
                                     double closePrice, double volume,
                                     SymbolCache.SymbolSettings settings) {
        double priceDiff = closePrice - openPrice;
        int direction = "BUY".equalsIgnoreCase(side) ? 1 : -1;

        // The amount is in the profit currency; a null or USD profit currency leaves it unchanged.
        double profit = priceDiff * volume * settings.contractSize * direction;

        String profitCurrency = settings.profitCurrency;
        if (profitCurrency != null && !"USD".equalsIgnoreCase(profitCurrency)) {
            double usdConversionRate = getUsdConversionRate(profitCurrency);
            if (usdConversionRate <= 0) {
                usdConversionRate = getExternalConversionRate(profitCurrency);
            }
            // Unlike calculateCrossProfit, a missing rate returns the unconverted amount without
            // logging anything.
            if (usdConversionRate > 0) {
                if (isUsdBasePair(profitCurrency)) {
                    profit = profit / usdConversionRate;
                } else {
                    profit = profit * usdConversionRate;
                }
            }
        }
        return profit;
    }

    // ── INDEX: DAX, S&P, etc ──────────────────────────────────────────
    // Safe contract size + convert to USD if needed
    private double calculateIndexProfit(String symbol, String side, double openPrice,
                                       double closePrice, double volume,
                                       SymbolCache.SymbolSettings settings) {
        double priceDiff = closePrice - openPrice;
        int direction = "BUY".equalsIgnoreCase(side) ? 1 : -1;

        // Example: a 50-point move at volume 2 with a stored size of 100000 uses size 1.0, giving
        // 50 × 2 × 1 = 100 before conversion.
        double safeContractSize = safeIndexContractSize(settings, openPrice);

        double profit = priceDiff * volume * safeContractSize * direction;

        // Convert to USD when the profit currency differs
        String profitCurrency = settings.profitCurrency;
        // Example: a EUR profit currency with no cached pair uses the table rate 1.08, so 100
        // becomes 108.
        if (profitCurrency != null && !"USD".equalsIgnoreCase(profitCurrency)) {
            double usdConversionRate = getUsdConversionRate(profitCurrency);
            if (usdConversionRate <= 0) {
                usdConversionRate = getExternalConversionRate(profitCurrency);
            }
            if (usdConversionRate > 0) {
                if (isUsdBasePair(profitCurrency)) {
                    profit = profit / usdConversionRate;
                } else {
                    profit = profit * usdConversionRate;
                }
            }
        }
        return profit;
    }

    // ── COMMODITY: Gold, Silver, Oil ──────────────────────────────────
    // Safe contract sizes for XAU/XAG/oil
    private double calculateCommodityProfit(String symbol, String side, double openPrice,
                                           double closePrice, double volume,
                                           SymbolCache.SymbolSettings settings) {
        double priceDiff = closePrice - openPrice;
        int direction = "BUY".equalsIgnoreCase(side) ? 1 : -1;

        // No currency conversion happens in this mode, so the result stays in the symbol's price
        // currency.
        String upper = symbol.toUpperCase();
        double contractSize;

        // The checks run in order: XAU, XAG, oil, then everything else. Silver accepts stored
        // sizes up to 100000, the others only below 10000. Example: XAUUSD buy 2000 → 2010, volume
        // 0.5, size 100: 10 × 0.5 × 100 = 500.
        if (upper.contains("XAU")) {
            // Gold: default 100
            contractSize = (settings.contractSize > 0 && settings.contractSize < 10000)
                ? settings.contractSize : 100.0;
        } else if (upper.contains("XAG")) {
            // Silver: default 5000
            contractSize = (settings.contractSize > 0 && settings.contractSize < 100000)
                ? settings.contractSize : 5000.0;
        } else if (isOilSymbol(symbol)) {
            // Oil: default 1000
            contractSize = safeOilContractSize(settings);
        } else {
            // Other commodities with no usable size fall back to 1.0.
            contractSize = (settings.contractSize > 0 && settings.contractSize < 10000)
                ? settings.contractSize : 1.0;
        }

        return priceDiff * volume * contractSize * direction;
    }

    // ── CRYPTO (BTC/ETH) ──────────────────────────────────────────────
    private double calculateCryptoProfit(String symbol, String side, double openPrice,
                                        double closePrice, double volume,
                                        SymbolCache.SymbolSettings settings) {
        double priceDiff = closePrice - openPrice;
        int direction = "BUY".equalsIgnoreCase(side) ? 1 : -1;

        // Any positive stored size is used with no upper bound; zero or negative gives 1.0.
        double contractSize = settings.contractSize > 0 ? settings.contractSize : 1.0;
        return priceDiff * volume * contractSize * direction;
    }

    // ── SHARES ────────────────────────────────────────────────────────
    private double calculateSharesProfit(String symbol, String side, double openPrice,
                                        double closePrice, double volume,
                                        SymbolCache.SymbolSettings settings) {
        double priceDiff = closePrice - openPrice;
        int direction = "BUY".equalsIgnoreCase(side) ? 1 : -1;
        // The fallback here is 100, unlike the 1.0 that crypto uses.
        double contractSize = settings.contractSize > 0 ? settings.contractSize : 100.0;
        return priceDiff * volume * contractSize * direction;
    }

    // ── FUTURES ───────────────────────────────────────────────────────
    private double calculateFuturesProfit(String symbol, String side, double openPrice,
                                         double closePrice, double volume,
                                         SymbolCache.SymbolSettings settings) {
        double priceDiff = closePrice - openPrice;
        int direction = "BUY".equalsIgnoreCase(side) ? 1 : -1;
        // The stored size is used unchecked, so a zero size yields zero profit.
        return priceDiff * volume * settings.contractSize * direction;
    }

    // ── ✅ SMART Fallback Calculator (safe contract size) ─────────────
    private double calculateSmartProfit(String symbol, String side, double openPrice,
                                       double closePrice, double volume,
                                       SymbolCache.SymbolSettings settings) {
        double priceDiff = closePrice - openPrice;
        int direction = "BUY".equalsIgnoreCase(side) ? 1 : -1;

        double contractSize;
        String upper = symbol.toUpperCase();

        // The checks run from crypto names to XAU, XAG, oil, index and then the generic pair
        // logic; the first match returns, so 'XAUUSD' never reaches the pair logic.
        if (upper.contains("BTC") || upper.contains("ETH") ||
            upper.contains("LTC") || upper.contains("XRP")) {
            contractSize = settings.contractSize > 0 ? settings.contractSize : 1.0;
            return priceDiff * volume * contractSize * direction;
        }

        if (upper.contains("XAU")) {
            contractSize = (settings.contractSize > 0 && settings.contractSize < 10000)
                ? settings.contractSize : 100.0;
            return priceDiff * volume * contractSize * direction;
        }

        if (upper.contains("XAG")) {
            contractSize = (settings.contractSize > 0 && settings.contractSize < 100000)
                ? settings.contractSize : 5000.0;
            return priceDiff * volume * contractSize * direction;
        }

        // OIL first (before index check)
        if (isOilSymbol(symbol)) {
            contractSize = safeOilContractSize(settings);
            return priceDiff * volume * contractSize * direction;
        }

        // INDEX — use safe method
        if (isIndexSymbol(symbol)) {
            // Same size rule and currency conversion as calculateIndexProfit.
            double safeCs = safeIndexContractSize(settings, openPrice);
            double profit = priceDiff * volume * safeCs * direction;

            // Convert to USD when the profit currency differs
            String profitCurrency = settings.profitCurrency;
            if (profitCurrency != null && !"USD".equalsIgnoreCase(profitCurrency)) {
                double usdConversionRate = getUsdConversionRate(profitCurrency);
                if (usdConversionRate <= 0) {
                    usdConversionRate = getExternalConversionRate(profitCurrency);
                }
                if (usdConversionRate > 0) {
                    if (isUsdBasePair(profitCurrency)) {
                        profit = profit / usdConversionRate;
                    } else {
                        profit = profit * usdConversionRate;
                    }
                }
            }
            return profit;
        }

        // Example: a stored size of 100000 with open 2500 becomes 1, while 100000 with open 1.10
        // is kept. With no stored size, the size is 1 above a price of 100 and 100000 otherwise.
        if (settings.contractSize > 0) {
            // A contract size of 10000 or more on a high-priced symbol is treated as wrong
            if (openPrice > 200 && settings.contractSize >= 10000) {
                contractSize = 1.0;
                System.out.println("⚠️ SMART OVERRIDE: " + symbol + " openPrice=" + openPrice +
                    " contractSize overridden from " + settings.contractSize + " to 1");
            } else {
                contractSize = settings.contractSize;
            }
        } else if (openPrice > 100) {
            contractSize = 1.0;
        } else {
            contractSize = 100000.0;
        }

        String quoteCurrency = "";

        if (upper.length() >= 6) {
            // Takes the fourth to sixth characters of the upper-cased name: 'AUDCHF' gives 'CHF',
            // and 'EURUSD.m' gives 'USD'.
            quoteCurrency = upper.substring(3, 6);
        }

        // Standard xxxUSD pair → profit directly in USD
        if (upper.endsWith("USD")) {
            // Only an exact suffix counts here; 'EURUSD.m' skips this branch, but its extracted
            // quote USD has rate 1.0, so the result is the same.
            return priceDiff * volume * contractSize * direction;
        }

        // Inverse USDxxx pair → divide by close
        if (upper.startsWith("USD")) {
            // Divides by the close, as inverse forex does; a non-positive close gives 0.
            return closePrice > 0 ? (priceDiff * volume * contractSize * direction) / closePrice : 0;
        }

        // Cross pair non-USD base (AUDCHF, EURSGD, GBPJPY) → convert quoteCurrency to USD
        double rawProfit = priceDiff * volume * contractSize * direction;
        // Example: AUDCHF raw 1000 CHF at the table rate 0.88; CHF is in isUsdBasePair, so 1000 /
        // 0.88 ≈ 1136.36.
        double usdConversionRate = getUsdConversionRate(quoteCurrency);
        if (usdConversionRate <= 0) {
            usdConversionRate = getExternalConversionRate(quoteCurrency);
        }

        if (usdConversionRate > 0) {
            if (isUsdBasePair(quoteCurrency)) {
                return rawProfit / usdConversionRate;
            } else {
                return rawProfit * usdConversionRate;
            }
        }

        System.err.println("⚠️ SMART: Cannot convert " + quoteCurrency + " to USD for " + symbol);
        // An unconvertible amount is returned as raw quote-currency profit.
        return rawProfit;
    }

    /**
     * Fixed list of currencies whose rate is read as units per USD; every caller divides by the
     * rate for these and multiplies for all others. Null gives false.
     */
    private boolean isUsdBasePair(String currency) {
        if (currency == null) return false;
        String cur = currency.toUpperCase();
        return "JPY".equals(cur) || "CHF".equals(cur) || "CAD".equals(cur) ||
               "CNH".equals(cur) || "CNY".equals(cur) || "SGD".equals(cur) || "HKD".equals(cur) ||
               "MXN".equals(cur) || "ZAR".equals(cur) || "TRY".equals(cur) ||
               "SEK".equals(cur) || "NOK".equals(cur) || "DKK".equals(cur) ||
               "PLN".equals(cur) || "CZK".equals(cur) || "HUF".equals(cur);
    }

    private double getUsdConversionRate(String currency) {
        // A null currency passes on to lookups of keys built from 'null' and ends at the table's
        // 0.0.
        if ("USD".equalsIgnoreCase(currency)) return 1.0;

        String directPair = currency + "USD";
        // The currency-first pair is preferred; a USD-first value is returned as is, not inverted,
        // and callers choose divide or multiply through isUsdBasePair.
        Double rate = currentPrices.get(directPair);
        if (rate != null && rate > 0) return rate;

        String reversePair = "USD" + currency;
        Double reverseRate = currentPrices.get(reversePair);
        if (reverseRate != null && reverseRate > 0) return reverseRate;

        return getHardcodedFallbackRate(currency);
    }

    private double getHardcodedFallbackRate(String currency) {
        if (currency == null) return 0.0;
        switch (currency.toUpperCase()) {
            // Entries follow the orientation that callers assume: USD per unit for EUR, GBP, AUD
            // and NZD, which are outside isUsdBasePair, and units per USD for the rest.
            case "EUR": return 1.08;
            case "GBP": return 1.27;
            case "AUD": return 0.66;
            case "NZD": return 0.60;
            case "CAD": return 1.36;
            case "CHF": return 0.88;
            case "JPY": return 150.0;
            case "HUF": return 370.0;
            case "CZK": return 23.0;
            case "PLN": return 4.00;
            case "SEK": return 10.50;
            case "NOK": return 10.80;
            case "DKK": return 6.90;
            case "SGD": return 1.34;
            case "HKD": return 7.80;
            case "ZAR": return 18.50;
            case "MXN": return 17.00;
            case "TRY": return 34.00;
            case "CNH":
            case "CNY": return 7.25;
            // Unlisted currencies give 0.0, which lets conversion callers fall through to the
            // external provider.
            default: return 0.0;
        }
    }

    // ── PRICE UPDATE HELPERS ──────────────────────────────────────────
    public void updatePrice(String symbol, double bid) {
        // Names are upper-cased and non-positive prices are ignored, so a zero cannot overwrite a
        // good rate.
        if (symbol != null && bid > 0) {
            currentPrices.put(symbol.toUpperCase(), bid);
        }
    }

    public void updatePrices(Map<String, Double> prices) {
        if (prices == null) return;
        for (Map.Entry<String, Double> entry : prices.entrySet()) {
            // Null or non-positive values are skipped one entry at a time; a null key would throw
            // from toUpperCase.
            if (entry.getValue() != null && entry.getValue() > 0) {
                currentPrices.put(entry.getKey().toUpperCase(), entry.getValue());
            }
        }
    }

    /**
     * Get current price — asks the external provider on cache miss.
     */
    public double getCurrentPrice(String symbol) {
        // Looked up with the name exactly as given, not upper-cased as updatePrice stores it.
        Double price = currentPrices.get(symbol);
        
        if (price == null && externalPriceProvider != null) {
            try {
                double[] prices = externalPriceProvider.apply(symbol, true);
                if (prices != null && prices.length >= 2 && prices[0] > 0) {
                    price = (prices[0] + prices[1]) / 2.0;
                    // The mid is cached, so later calls skip the provider until clearPrices runs.
                    currentPrices.put(symbol, price);
                }
            } catch (Exception e) {
                // Silent fail
            }
        }
        
        // 0.0 means neither the cache nor the provider had a price.
        return price != null ? price : 0.0;
    }

    /**
     * Calculate floating profit of an open position from the current market price
     * against its open price.
     */
    public double calculateCurrentProfit(String symbol, String side,
                                          double openPrice, double volume) {
        double currentPrice = getCurrentPrice(symbol);
        // Returning early avoids computing profit against a zero close.
        if (currentPrice == 0.0) {
            return 0.0; // No price available → can't calculate floating PnL
        }
        // The close is whatever getCurrentPrice found: the last bid stored by updatePrice or a
        // provider mid.
        return calculateProfit(symbol, side, openPrice, currentPrice, volume);
    }

    public double calculatePips(String symbol, double openPrice, double closePrice) {
        SymbolCache.SymbolSettings settings = symbolCache.getSymbolSettings(symbol);
        // Example: pipPosition 4, prices 1.1000 and 1.1050: 0.0050 × 10^4 = 50. Math.abs drops the
        // direction.
        return Math.abs(closePrice - openPrice) * Math.pow(10, settings.pipPosition);
    }

    public void clearPrices() {
        // This also clears conversion rates, so until prices arrive again, conversions fall back
        // to the fixed table or the provider.
        currentPrices.clear();
        System.out.println("🗑️ ProfitCalculator price cache cleared");
    }

    public int getCacheSize() {
        return currentPrices.size();
    }

    /**
     * Check if a conversion rate exists (cache, hardcoded or external provider)
     */
    public boolean hasConversionRate(String currency) {
        // Short-circuits: the provider is asked only when the cache and table have nothing, and a
        // successful answer is cached as a side effect. 'USD' always returns true.
        return getUsdConversionRate(currency) > 0 ||
               getExternalConversionRate(currency) > 0;
    }
}
