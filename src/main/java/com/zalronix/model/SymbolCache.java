/*
 * Keeps one process-wide map from trading symbol to a SymbolSettings record holding currencies,
 * contract size, pip and tick sizes, digits, profit mode, conversion symbol and swap terms. The
 * constructor seeds the map with a fixed table of forex, metals, indices, crypto and energy
 * symbols through addSymbol. updateSymbolSettings builds a record from a loosely typed parameter
 * map and replaces any existing entry, handleSymbolRenamed moves an entry to a new key, and
 * removeSymbol and clear drop entries. getSymbolSettings reads the map and, on a miss, derives a
 * record from the symbol's text without storing it, so every later miss derives it again.
 */
package com.zalronix.model;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe symbol settings cache with contract conventions.
 *
 * Contract sizes are stored as multipliers (e.g. XAU=100, XAG=5000).
 * Unknown symbols get auto-detected default settings.
 */
public class SymbolCache {

    /**
     * Keyed by the exact symbol string, so lookups are case-sensitive: "eurusd" misses the seeded
     * "EURUSD" entry and gets derived defaults instead. ConcurrentHashMap allows the reads and
     * writes below without extra locking.
     */
    private final Map<String, SymbolSettings> symbolSettings = new ConcurrentHashMap<>();
    /**
     * Created lazily and only inside the synchronized getInstance, so a single cache is ever
     * built.
     */
    private static SymbolCache instance;

    /**
     * Apart from the two futures fields, every field is final, so changing settings means building
     * a new record and putting it into the map.
     */
    public static class SymbolSettings {
        public final String symbol;
        public final String category;
        public final String baseCurrency;
        public final String quoteCurrency;
        public final double contractSize;
        public final String contractSizeUnit;
        /**
         * Seeded and derived values pair pipPosition with tickSize and digits, e.g. EURUSD has
         * pipPosition 4, tickSize 0.00001 and digits 5, while JPY-quoted pairs have 2, 0.001 and
         * 3.
         */
        public final int pipPosition;
        public final double tickSize;
        public final double pipValue;
        public final int digits;
        public final String profitMode;
        public final String profitCurrency;
        public final String conversionSymbol;
        public final String swapType;
        public final double swapLong;
        public final double swapShort;
        public final int swap3Days;

        // Futures settings
        public LocalDate expirationDate;
        /**
         * These two fields are public and mutable, unlike the rest. They are not constructor
         * arguments, so a new record starts with both null unless they are set afterwards, as
         * handleSymbolRenamed does.
         */
        public String nextContract;

        /**
         * Assigns each argument to its field unchanged; nothing is validated, so null currencies
         * or a zero contract size are stored as given.
         */
        public SymbolSettings(String symbol, String category, String baseCurrency, String quoteCurrency,
                              double contractSize, String contractSizeUnit,
                              int pipPosition, double tickSize, double pipValue, String profitMode,
                              String profitCurrency, String conversionSymbol, String swapType,
                              double swapLong, double swapShort, int swap3Days, int digits) {
            this.symbol = symbol;
            this.category = category;
            this.baseCurrency = baseCurrency;
            this.quoteCurrency = quoteCurrency;
            this.contractSize = contractSize;
            this.contractSizeUnit = contractSizeUnit;
            this.pipPosition = pipPosition;
            this.tickSize = tickSize;
            this.pipValue = pipValue;
            this.digits = digits;
            this.profitMode = profitMode;
            this.profitCurrency = profitCurrency;
            this.conversionSymbol = conversionSymbol;
            this.swapType = swapType;
            this.swapLong = swapLong;
            this.swapShort = swapShort;
            this.swap3Days = swap3Days;
        }

        public SymbolSettings(String symbol, String category, String baseCurrency, String quoteCurrency,
                              double contractSize,
                              int pipPosition, double tickSize, double pipValue, String profitMode,
                              String profitCurrency, String conversionSymbol, String swapType,
                              double swapLong, double swapShort, int swap3Days, int digits) {
            // Same as the full constructor, but with contractSizeUnit fixed to "Units"; every
            // seeded and derived record in this class is built this way.
            this(symbol, category, baseCurrency, quoteCurrency, contractSize, "Units",
                    pipPosition, tickSize, pipValue, profitMode,
                    profitCurrency, conversionSymbol, swapType, swapLong, swapShort, swap3Days, digits);
        }

        @Override
        public String toString() {
            // Shows symbol, currencies, profit mode, contract size with its unit, and digits;
            // category, tick and pip values and swap terms are left out.
            return String.format(
                    "SymbolSettings{symbol='%s', base='%s', quote='%s', mode='%s', contractSize=%.2f (%s), digits=%d}",
                    symbol, baseCurrency, quoteCurrency, profitMode, contractSize, contractSizeUnit, digits
            );
        }

        /**
         * The comparison ignores case and is false for a null base currency, which happens for
         * createBasicForexSettings records.
         */
        public boolean isUsdBase() {
            return "USD".equalsIgnoreCase(baseCurrency);
        }

        public boolean isUsdQuote() {
            return "USD".equalsIgnoreCase(quoteCurrency);
        }

        /**
         * Unlike the USD checks, this comparison is case-sensitive, so only the exact value
         * "CROSS" set by the detection code counts.
         */
        public boolean isCrossPair() {
            return "CROSS".equals(profitMode);
        }
    }

    /**
     * Seeding runs inside the private constructor, so the table is already loaded when getInstance
     * first hands the cache out.
     */
    private SymbolCache() {
        System.out.println("✅ SymbolCache initialized (FIXED VERSION)");
        initializeDefaultSymbols();
    }

    /**
     * The method is synchronized, so two threads calling it at the same moment cannot each build a
     * cache and seed it twice.
     */
    public static synchronized SymbolCache getInstance() {
        if (instance == null) {
            instance = new SymbolCache();
        }
        return instance;
    }

    /**
     * Every entry goes through addSymbol, so each one gets "POINTS" swaps with zero long and short
     * rates and a swap3Days of 3. A symbol repeated in the table would keep only its last entry.
     */
    private void initializeDefaultSymbols() {
        int defaultDigits = 5;
        // ===== MAJOR FOREX =====
        addSymbol("EURUSD", "Major Forex", "EUR", "USD", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("GBPUSD", "Major Forex", "GBP", "USD", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("AUDUSD", "Major Forex", "AUD", "USD", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("NZDUSD", "Major Forex", "NZD", "USD", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        // The JPY-quoted majors and crosses use pipPosition 2, tickSize 0.001 and 3 digits instead
        // of the 4, 0.00001 and 5 used by the other pairs.
        addSymbol("USDJPY", "Major Forex", "USD", "JPY", "FOREX", null, 100000, 2, 0.001, 10.0, "USD", 3);
        addSymbol("USDCAD", "Major Forex", "USD", "CAD", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("USDCHF", "Major Forex", "USD", "CHF", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);

        // ===== EXOTIC USD PAIRS =====
        addSymbol("USDCNH", "Major Forex", "USD", "CNH", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("USDMXN", "Major Forex", "USD", "MXN", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("USDZAR", "Major Forex", "USD", "ZAR", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("USDTRY", "Major Forex", "USD", "TRY", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("USDSGD", "Major Forex", "USD", "SGD", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("USDHKD", "Major Forex", "USD", "HKD", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("USDSEK", "Major Forex", "USD", "SEK", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("USDNOK", "Major Forex", "USD", "NOK", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("USDDKK", "Major Forex", "USD", "DKK", "FOREX", null, 100000, 4, 0.00001, 10.0, "USD", defaultDigits);

        // ===== CROSS PAIRS =====
        addSymbol("EURGBP", "Minor Forex", "EUR", "GBP", "CROSS", "GBPUSD", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("EURJPY", "Minor Forex", "EUR", "JPY", "CROSS", "USDJPY", 100000, 2, 0.001, 10.0, "USD", 3);
        addSymbol("EURCHF", "Minor Forex", "EUR", "CHF", "CROSS", "USDCHF", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("EURCAD", "Minor Forex", "EUR", "CAD", "CROSS", "USDCAD", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("EURAUD", "Minor Forex", "EUR", "AUD", "CROSS", "AUDUSD", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("EURNZD", "Minor Forex", "EUR", "NZD", "CROSS", "NZDUSD", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("GBPJPY", "Minor Forex", "GBP", "JPY", "CROSS", "USDJPY", 100000, 2, 0.001, 10.0, "USD", 3);
        addSymbol("GBPCHF", "Minor Forex", "GBP", "CHF", "CROSS", "USDCHF", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("GBPCAD", "Minor Forex", "GBP", "CAD", "CROSS", "USDCAD", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("GBPAUD", "Minor Forex", "GBP", "AUD", "CROSS", "AUDUSD", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("GBPNZD", "Minor Forex", "GBP", "NZD", "CROSS", "NZDUSD", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("AUDJPY", "Minor Forex", "AUD", "JPY", "CROSS", "USDJPY", 100000, 2, 0.001, 10.0, "USD", 3);
        addSymbol("AUDCAD", "Minor Forex", "AUD", "CAD", "CROSS", "USDCAD", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("AUDCHF", "Minor Forex", "AUD", "CHF", "CROSS", "USDCHF", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("AUDNZD", "Minor Forex", "AUD", "NZD", "CROSS", "NZDUSD", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("NZDJPY", "Minor Forex", "NZD", "JPY", "CROSS", "USDJPY", 100000, 2, 0.001, 10.0, "USD", 3);
        addSymbol("NZDCAD", "Minor Forex", "NZD", "CAD", "CROSS", "USDCAD", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("NZDCHF", "Minor Forex", "NZD", "CHF", "CROSS", "USDCHF", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);
        addSymbol("CHFJPY", "Minor Forex", "CHF", "JPY", "CROSS", "USDJPY", 100000, 2, 0.001, 10.0, "USD", 3);
        addSymbol("CADJPY", "Minor Forex", "CAD", "JPY", "CROSS", "USDJPY", 100000, 2, 0.001, 10.0, "USD", 3);
        addSymbol("CADCHF", "Minor Forex", "CAD", "CHF", "CROSS", "USDCHF", 100000, 4, 0.00001, 10.0, "USD", defaultDigits);

        // ===== GOLD & SILVER CFDs =====
        addSymbol("XAUUSD", "Commodities", "XAU", "USD", "CFD", null, 100, 2, 0.01, 1.0, "USD", 2);
        addSymbol("XAGUSD", "Commodities", "XAG", "USD", "CFD", null, 5000, 3, 0.001, 5.0, "USD", 3);
        addSymbol("XAUEUR", "Commodities", "XAU", "EUR", "CFD", "EURUSD", 100, 2, 0.01, 1.0, "USD", 2);

        // ===== INDICES CFDs =====
        addSymbol("US30", "Indices", "US30", "USD", "CFD", null, 1, 0, 1.0, 1.0, "USD", 2);
        addSymbol("DJ30", "Indices", "DJ30", "USD", "CFD", null, 1, 0, 1.0, 1.0, "USD", 2);
        addSymbol("SPX500", "Indices", "SPX", "USD", "CFD", null, 1, 0, 0.1, 0.1, "USD", 2);
        addSymbol("US500", "Indices", "US500", "USD", "CFD", null, 1, 0, 0.1, 0.1, "USD", 2);
        addSymbol("NAS100", "Indices", "NAS", "USD", "CFD", null, 1, 0, 0.1, 0.1, "USD", 2);
        addSymbol("US100", "Indices", "US100", "USD", "CFD", null, 1, 0, 0.1, 0.1, "USD", 2);
        addSymbol("UK100", "Indices", "UK100", "GBP", "CFD", "GBPUSD", 1, 0, 0.1, 0.1, "USD", 2);
        addSymbol("GER40", "Indices", "GER40", "EUR", "CFD", "EURUSD", 1, 0, 0.1, 0.1, "USD", 2);
        addSymbol("DE30", "Indices", "DE30", "EUR", "CFD", "EURUSD", 1, 0, 0.1, 0.1, "USD", 2);
        addSymbol("DAX", "Indices", "DAX", "EUR", "CFD", "EURUSD", 1, 0, 0.1, 0.1, "USD", 2);
        addSymbol("JP225", "Indices", "JP225", "JPY", "CFD", "USDJPY", 1, 0, 1.0, 1.0, "USD", 0);
        addSymbol("FTSE", "Indices", "FTSE", "GBP", "CFD", "GBPUSD", 1, 0, 0.1, 0.1, "USD", 2);

        // ===== CRYPTOCURRENCIES =====
        addSymbol("BTCUSD", "Crypto", "BTC", "USD", "CRYPTO", null, 1, 2, 0.01, 1.0, "USD", 2);
        addSymbol("ETHUSD", "Crypto", "ETH", "USD", "CRYPTO", null, 1, 2, 0.01, 1.0, "USD", 2);
        addSymbol("LTCUSD", "Crypto", "LTC", "USD", "CRYPTO", null, 1, 2, 0.01, 1.0, "USD", 2);
        addSymbol("XRPUSD", "Crypto", "XRP", "USD", "CRYPTO", null, 1, 4, 0.0001, 1.0, "USD", 4);
        addSymbol("DOTUSD", "Crypto", "DOT", "USD", "CRYPTO", null, 1, 2, 0.01, 1.0, "USD", 2);
        addSymbol("SOLUSD", "Crypto", "SOL", "USD", "CRYPTO", null, 1, 2, 0.01, 1.0, "USD", 2);
        addSymbol("ADAUSD", "Crypto", "ADA", "USD", "CRYPTO", null, 1, 4, 0.0001, 1.0, "USD", 4);
        addSymbol("DOGEUSD", "Crypto", "DOGE", "USD", "CRYPTO", null, 1, 5, 0.00001, 1.0, "USD", 5);
        addSymbol("BCHUSD", "Crypto", "BCH", "USD", "CRYPTO", null, 1, 2, 0.01, 1.0, "USD", 2);
        addSymbol("BNBUSD", "Crypto", "BNB", "USD", "CRYPTO", null, 1, 2, 0.01, 1.0, "USD", 2);
        addSymbol("DSHUSD", "Crypto", "DSH", "USD", "CRYPTO", null, 1, 2, 0.01, 1.0, "USD", 2);
        addSymbol("LNKUSD", "Crypto", "LNK", "USD", "CRYPTO", null, 1, 2, 0.01, 1.0, "USD", 2);
        addSymbol("XLMUSD", "Crypto", "XLM", "USD", "CRYPTO", null, 1, 4, 0.0001, 1.0, "USD", 4);
        addSymbol("EOSUSD", "Crypto", "EOS", "USD", "CRYPTO", null, 1, 3, 0.001, 1.0, "USD", 3);
        addSymbol("TRXUSD", "Crypto", "TRX", "USD", "CRYPTO", null, 1, 5, 0.00001, 1.0, "USD", 5);
        addSymbol("MATICUSD", "Crypto", "MATIC", "USD", "CRYPTO", null, 1, 4, 0.0001, 1.0, "USD", 4);
        addSymbol("AVAXUSD", "Crypto", "AVAX", "USD", "CRYPTO", null, 1, 2, 0.01, 1.0, "USD", 2);
        addSymbol("ATOMUSD", "Crypto", "ATOM", "USD", "CRYPTO", null, 1, 3, 0.001, 1.0, "USD", 3);
        addSymbol("UNIUSD", "Crypto", "UNI", "USD", "CRYPTO", null, 1, 3, 0.001, 1.0, "USD", 3);
        addSymbol("SHIBUSD", "Crypto", "SHIB", "USD", "CRYPTO", null, 1, 8, 0.00000001, 1.0, "USD", 8);

        // ===== ENERGIES CFDs =====
        addSymbol("USOIL", "Energies", "OIL", "USD", "CFD", null, 1000, 2, 0.01, 10.0, "USD", 2);
        addSymbol("UKOIL", "Energies", "BRENT", "USD", "CFD", null, 1000, 2, 0.01, 10.0, "USD", 2);
        addSymbol("NGAS", "Energies", "NGAS", "USD", "CFD", null, 10000, 3, 0.001, 10.0, "USD", 3);

        System.out.println("✅ Default symbols initialized: " + symbolSettings.size() + " symbols");
    }

    /**
     * Converts the seed table's shorter argument list into the 16-argument constructor order and
     * fills in the fixed swap defaults.
     */
    private void addSymbol(String symbol, String category, String base, String quote,
                           String profitMode, String conversionSymbol, double contractSize,
                           int pipPosition, double tickSize, double pipValue, String profitCurrency,
                           int digits) {
        SymbolSettings settings = new SymbolSettings(
                symbol, category, base, quote, contractSize, pipPosition, tickSize, pipValue,
                profitMode, profitCurrency, conversionSymbol, "POINTS", 0, 0, 3, digits
        );
        // put replaces any existing entry, so calling clear, which reseeds, also overwrites
        // entries of the same name.
        symbolSettings.put(symbol, settings);
    }


    /**
     * Builds a complete new record from params and replaces the entry for symbol. Fields missing
     * from params get the defaults below, not the values of the current entry. Any exception, such
     * as a ClassCastException when a string-typed parameter holds another type, is caught and
     * logged, and the map is left unchanged.
     */
    public void updateSymbolSettings(String symbol, Map<String, Object> params) {
        try {
            // Map.getOrDefault falls back only when the key is absent, so a key mapped to null
            // yields null here and in the other string lookups.
            String category = (String) params.getOrDefault("category", "Major Forex");
            String baseCurrency = (String) params.get("baseCurrency");
            String quoteCurrency = (String) params.get("quoteCurrency");
            // profitMode is never read from params; it is always derived from this asset type and
            // the two currencies.
            String assetType = (String) params.getOrDefault("assetType", "SPOT");

            double contractSize = getDouble(params, "contractSize", 100000.0);
            String contractSizeUnit = (String) params.getOrDefault("contractSizeUnit", "Units");

            int pipPosition = getInt(params, "pipPosition", 4);
            double tickSize = getDouble(params, "tickSize", 0.00001);
            double pipValue = getDouble(params, "pipValue", 10.0);
            int digits = getInt(params, "digits", 5);

            // Example: assetType "spot" with EUR and GBP gives "CROSS"; "crypto" gives "CRYPTO"
            // whatever the currencies are.
            String profitMode = detectProfitModeByAssetType(assetType, baseCurrency, quoteCurrency);
            String profitCurrency = (String) params.getOrDefault("profitCurrency", "USD");
            String conversionSymbol = (String) params.get("conversionSymbol");

            // A caller-supplied conversion symbol is kept. Only an absent or empty one is derived,
            // from the quote currency: EURGBP gets "GBPUSD", and an unlisted quote such as "PLN"
            // leaves it null.
            if ("CROSS".equals(profitMode) && (conversionSymbol == null || conversionSymbol.isEmpty())) {
                conversionSymbol = autoDetectConversionSymbol(quoteCurrency);
            }

            // Swap defaults match those addSymbol uses for seeded entries.
            String swapType = (String) params.getOrDefault("swapType", "POINTS");
            double swapLong = getDouble(params, "swapLong", 0.0);
            double swapShort = getDouble(params, "swapShort", 0.0);
            int swap3Days = getInt(params, "swap3Days", 3);

            // The new record's futures fields start null; any expirationDate or nextContract on
            // the replaced entry is not carried over here.
            SymbolSettings settings = new SymbolSettings(
                    symbol, category, baseCurrency, quoteCurrency,
                    contractSize, contractSizeUnit,
                    pipPosition, tickSize, pipValue, profitMode,
                    profitCurrency, conversionSymbol, swapType,
                    swapLong, swapShort, swap3Days, digits
            );

            // Storing happens only after every parse has succeeded, so a failing update never
            // leaves a partly built record in the map.
            symbolSettings.put(symbol, settings);

            System.out.println("✅ Symbol updated: " + symbol);
            System.out.println("   Asset Type: " + assetType + " → Profit Mode: " + profitMode);
            System.out.println("   Base: " + baseCurrency + ", Quote: " + quoteCurrency);
            System.out.println("   Contract Size: " + contractSize + " (" + contractSizeUnit + ")");
            System.out.println("   Digits: " + digits);
        } catch (Exception e) {
            // The error is only logged, so callers get no signal that the update did not take
            // effect.
            System.err.println("❌ Error updating symbol: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Maps the caller's asset type to the profit mode stored on the record. Matching ignores case
     * because the type is upper-cased first.
     */
    private String detectProfitModeByAssetType(String assetType, String baseCurrency, String quoteCurrency) {
        // A null type is handled as SPOT, which also covers an explicit null value in the update
        // parameters.
        if (assetType == null) assetType = "SPOT";
        String upperAssetType = assetType.toUpperCase();

        // These checks come before the currency test, so CFD, CRYPTO, FUTURES and OPTIONS types
        // never become CROSS, even with two non-USD currencies.
        if ("CFD".equals(upperAssetType)) return "CFD";
        if ("CRYPTO".equals(upperAssetType)) return "CRYPTO";
        if ("FUTURES".equals(upperAssetType)) return "FUTURES";
        // OPTIONS gets "CFD" rather than a mode of its own.
        if ("OPTIONS".equals(upperAssetType)) return "CFD";

        // Unknown asset types default to FOREX
        if (!"SPOT".equals(upperAssetType) && !"FOREX".equals(upperAssetType)) return "FOREX";

        // SPOT/FOREX: a pair without USD on either side is a cross
        boolean baseIsUsd = "USD".equalsIgnoreCase(baseCurrency);
        // For SPOT or FOREX, a null currency counts as non-USD, so a pair with both currencies
        // null is classed as "CROSS".
        boolean quoteIsUsd = "USD".equalsIgnoreCase(quoteCurrency);
        // Examples: EUR/USD and USD/JPY give "FOREX", and EUR/GBP gives "CROSS".
        return (!quoteIsUsd && !baseIsUsd) ? "CROSS" : "FOREX";
    }

    /**
     * Derives the mode from the category text instead of an asset type, using case-insensitive
     * substrings: "Indices" contains "ind" and "Energies" contains "energ", so both give "CFD".
     */
    @Deprecated
    private String detectProfitMode(String baseCurrency, String quoteCurrency, String category) {
        if (category != null && category.toLowerCase().contains("crypto")) return "CRYPTO";
        if (category != null && (category.toLowerCase().contains("ind") ||
                category.toLowerCase().contains("commod") || category.toLowerCase().contains("energ"))) return "CFD";

        // With the category not matched, the same USD rule as in detectProfitModeByAssetType
        // applies, but a null currency returns "FOREX" here instead of "CROSS".
        if (baseCurrency != null && quoteCurrency != null) {
            boolean baseIsUsd = "USD".equalsIgnoreCase(baseCurrency);
            boolean quoteIsUsd = "USD".equalsIgnoreCase(quoteCurrency);
            return (!quoteIsUsd && !baseIsUsd) ? "CROSS" : "FOREX";
        }
        return "FOREX";
    }

    /**
     * Returns the symbol used to turn a quote currency into USD, following the direction of the
     * seeded majors.
     */
    private String autoDetectConversionSymbol(String currency) {
        if (currency == null) return null;
        if ("JPY".equalsIgnoreCase(currency) || "CHF".equalsIgnoreCase(currency) ||
                "CAD".equalsIgnoreCase(currency) || "CNH".equalsIgnoreCase(currency) ||
                "SGD".equalsIgnoreCase(currency) || "HKD".equalsIgnoreCase(currency) ||
                "MXN".equalsIgnoreCase(currency) || "ZAR".equalsIgnoreCase(currency) ||
                "TRY".equalsIgnoreCase(currency) || "SEK".equalsIgnoreCase(currency) ||
                "NOK".equalsIgnoreCase(currency) || "DKK".equalsIgnoreCase(currency)) {
            // Currencies seeded as USD-based pairs get a USD prefix, e.g. "CHF" gives "USDCHF".
            // The input's case is kept, so "chf" gives "USDchf".
            return "USD" + currency;
        }
        if ("EUR".equalsIgnoreCase(currency) || "GBP".equalsIgnoreCase(currency) ||
                "AUD".equalsIgnoreCase(currency) || "NZD".equalsIgnoreCase(currency)) {
            // Currencies seeded as USD-quoted pairs get a USD suffix, e.g. "AUD" gives "AUDUSD".
            return currency + "USD";
        }
        // Any other currency, including "USD" itself, yields null, so the record has no conversion
        // symbol.
        return null;
    }

    /**
     * Checks only the shape of the symbol: exactly six characters whose two three-letter halves
     * are both in the listed codes.
     */
    private boolean isKnownForexPair(String symbol) {
        // Rejects "EURUSD.m" and "EUR/USD" because of the exact length check.
        if (symbol == null || symbol.length() != 6) return false;
        String base = symbol.substring(0, 3).toUpperCase();
        String quote = symbol.substring(3, 6).toUpperCase();
        Set<String> currencies = Set.of("EUR", "USD", "GBP", "JPY", "AUD", "NZD", "CAD", "CHF",
                "CNH", "SGD", "HKD", "MXN", "ZAR", "TRY", "SEK", "NOK", "DKK");
        // Both halves may be the same code, so "USDUSD" also passes.
        return currencies.contains(base) && currencies.contains(quote);
    }

    /**
     * Never returns null: a miss logs a warning and returns a derived record that is not put into
     * the map.
     */
    public SymbolSettings getSymbolSettings(String symbol) {
        SymbolSettings settings = symbolSettings.get(symbol);

        // Since derived records are not cached, each miss logs again and builds a new object, and
        // hasSymbol keeps returning false for that symbol.
        if (settings == null) {
            System.out.println("⚠️ Symbol not found: " + symbol + " - using auto-detected defaults");
            return getDefaultSettings(symbol);
        }

        return settings;
    }

    /**
     * Classifies an unknown symbol by trying, in a fixed order, crypto, gold, silver, indices,
     * energies and six-letter forex, and falls back to generic forex. The first matching branch
     * wins, so moving a branch changes the result for names that match more than one.
     */
    private SymbolSettings getDefaultSettings(String symbol) {
        // A null symbol still gets a record, named "UNKNOWN".
        if (symbol == null) return createBasicForexSettings("UNKNOWN");

        // The crypto test checks listed prefixes and also accepts any other name of at most eight
        // characters ending in "USD" that is not a six-letter currency pair and has no gold or
        // silver marker. So "EURUSD" goes on to the forex branch, while "ABCUSD" is classed as
        // crypto.
        String upperSymbol = symbol.toUpperCase();

        // ===== CRYPTOCURRENCIES =====
        if (upperSymbol.startsWith("BTC") || upperSymbol.startsWith("ETH") ||
                upperSymbol.startsWith("LTC") || upperSymbol.startsWith("XRP") ||
                upperSymbol.startsWith("DOT") || upperSymbol.startsWith("SOL") ||
                upperSymbol.startsWith("ADA") || upperSymbol.startsWith("DOGE") ||
                upperSymbol.startsWith("BCH") || upperSymbol.startsWith("BNB") ||
                upperSymbol.startsWith("DSH") || upperSymbol.startsWith("DASH") ||
                upperSymbol.startsWith("LNK") || upperSymbol.startsWith("LINK") ||
                upperSymbol.startsWith("XLM") || upperSymbol.startsWith("EOS") ||
                upperSymbol.startsWith("TRX") || upperSymbol.startsWith("MATIC") ||
                upperSymbol.startsWith("AVAX") || upperSymbol.startsWith("ATOM") ||
                upperSymbol.startsWith("UNI") || upperSymbol.startsWith("SHIB") ||
                upperSymbol.startsWith("FIL") || upperSymbol.startsWith("VET") ||
                upperSymbol.startsWith("ALGO") || upperSymbol.startsWith("XTZ") ||
                upperSymbol.startsWith("THETA") || upperSymbol.startsWith("ICP") ||
                upperSymbol.startsWith("AAVE") || upperSymbol.startsWith("NEO") ||
                upperSymbol.startsWith("COMP") || upperSymbol.startsWith("MKR") ||
                upperSymbol.startsWith("SNX") || upperSymbol.startsWith("SUSHI") ||
                upperSymbol.startsWith("CRV") || upperSymbol.startsWith("YFI") ||
                upperSymbol.startsWith("1INCH") || upperSymbol.startsWith("ENJ") ||
                upperSymbol.startsWith("MANA") || upperSymbol.startsWith("SAND") ||
                upperSymbol.startsWith("AXS") || upperSymbol.startsWith("APE") ||
                upperSymbol.startsWith("GMT") || upperSymbol.startsWith("OP") ||
                upperSymbol.startsWith("ARB") || upperSymbol.startsWith("PEPE") ||
                (upperSymbol.endsWith("USD") && upperSymbol.length() <= 8 && !isKnownForexPair(upperSymbol) &&
                        !upperSymbol.startsWith("XAU") && !upperSymbol.startsWith("XAG") &&
                        !upperSymbol.contains("GOLD"))) {

            // Strips "USDT" before "USD" so "SOLUSDT" gives "SOL" rather than "SOLT". Every
            // occurrence of both strings is removed, not only a suffix.
            String baseName = upperSymbol.replace("USDT", "").replace("USD", "");

            // Two digits by default, eight for SHIB and PEPE, and five for XRP, ADA, DOGE and TRX.
            // Other names get two, e.g. "XLMUSD" gets 2 here although the seeded XLMUSD entry uses
            // 4.
            int digits = 2;
            if (baseName.equals("SHIB") || baseName.equals("PEPE")) {
                digits = 8;
            } else if (baseName.equals("XRP") || baseName.equals("ADA") ||
                    baseName.equals("DOGE") || baseName.equals("TRX")) {
                digits = 5;
            }

            // The digits value is also passed as pipPosition, and tickSize is derived from it:
            // digits 5 gives 1/10^5 = 0.00001.
            return new SymbolSettings(
                    symbol, "Crypto", baseName, "USD",
                    1, digits, 1.0 / Math.pow(10, digits), 1.0, "CRYPTO", "USD", null, "POINTS", 0, 0, 3, digits
            );
        }

        // ===== GOLD & SILVER =====
        if (upperSymbol.startsWith("XAU") || upperSymbol.contains("GOLD")) {
            // Only a trailing "EUR" changes the quote. Any other ending, including "GOLD" alone,
            // is treated as USD.
            String quoteCurrency = upperSymbol.endsWith("USD") ? "USD" :
                    (upperSymbol.endsWith("EUR") ? "EUR" : "USD");
            // Mirrors the seeded XAUUSD values; a EUR quote adds EURUSD as the conversion symbol,
            // as XAUEUR has.
            return new SymbolSettings(
                    symbol, "Commodities", "XAU", quoteCurrency,
                    100,  // 100 oz multiplier
                    2, 0.01, 1.0, "CFD", "USD",
                    quoteCurrency.equals("EUR") ? "EURUSD" : null,
                    "POINTS", 0, 0, 3, 2
            );
        }

        // Silver always gets a USD quote and the seeded XAGUSD values, including the 5000
        // multiplier and pipValue 5.0.
        if (upperSymbol.startsWith("XAG") || upperSymbol.contains("SILVER")) {
            return new SymbolSettings(
                    symbol, "Commodities", "XAG", "USD",
                    5000,  // 5000 oz multiplier
                    3, 0.001, 5.0, "CFD", "USD", null, "POINTS", 0, 0, 3, 3
            );
        }

        // ===== INDICES =====
        if (upperSymbol.startsWith("US30") || upperSymbol.startsWith("DJ30") || upperSymbol.startsWith("DOW") ||
                upperSymbol.startsWith("SPX") || upperSymbol.startsWith("US500") ||
                upperSymbol.startsWith("US100") || upperSymbol.startsWith("NAS") || upperSymbol.startsWith("NDX") ||
                upperSymbol.startsWith("UK1") || upperSymbol.startsWith("FTSE") ||
                upperSymbol.startsWith("GER") || upperSymbol.startsWith("DAX") || upperSymbol.startsWith("DE30") ||
                upperSymbol.startsWith("DE40") || upperSymbol.startsWith("JP2") || upperSymbol.startsWith("NIK") ||
                upperSymbol.startsWith("CAC") || upperSymbol.startsWith("FRA") ||
                upperSymbol.startsWith("AUS") || (upperSymbol.startsWith("HK") && !isKnownForexPair(upperSymbol)) ||
                upperSymbol.startsWith("CHINA") || upperSymbol.startsWith("SPA") || upperSymbol.startsWith("IBEX") ||
                upperSymbol.startsWith("SUI") || upperSymbol.startsWith("SMI") || upperSymbol.startsWith("STOXX")) {
            // Reached only when no earlier branch matched. The symbol text itself becomes the base
            // currency and the quote is always USD with no conversion symbol, whatever the index's
            // home market. The "HK" prefix is excluded for real pairs, so "HKDUSD" goes on to the
            // forex branch and gets "FOREX".
            return new SymbolSettings(symbol, "Indices", symbol, "USD",
                    1, 0, 1.0, 1.0, "CFD", "USD", null, "POINTS", 0, 0, 3, 2);
        }

        // ===== ENERGIES =====
        if (upperSymbol.contains("OIL") || upperSymbol.equals("USOIL") || upperSymbol.equals("UKOIL") ||
                upperSymbol.equals("BRENT")) {
            // The substring test already covers USOIL and UKOIL; "BRENT" needs its own exact match
            // because it has no "OIL" in it.
            return new SymbolSettings(symbol, "Energies", "OIL", "USD",
                    1000,
                    2, 0.01, 10.0, "CFD", "USD", null, "POINTS", 0, 0, 3, 2);
        }

        // ===== FOREX PAIRS =====
        if (upperSymbol.length() == 6) {
            // Any six-character name left over is split into two three-letter currencies, even if
            // they are not real currency codes.
            String baseCurrency = upperSymbol.substring(0, 3);
            String quoteCurrency = upperSymbol.substring(3, 6);
            boolean baseIsUsd = "USD".equals(baseCurrency);
            boolean quoteIsUsd = "USD".equals(quoteCurrency);
            boolean quoteIsJpy = "JPY".equals(quoteCurrency);

            // JPY-quoted pairs get 3 digits, pipPosition 2 and a 0.001 tick; all others get 5, 4
            // and 0.00001, matching the seeded table.
            int digits = quoteIsJpy ? 3 : 5;
            int pipPosition = quoteIsJpy ? 2 : 4;
            double tickSize = quoteIsJpy ? 0.001 : 0.00001;

            String profitMode, conversionSymbol = null;
            // Example: "EURGBP" has neither side USD, so it becomes "CROSS" with conversion symbol
            // "GBPUSD"; "EURPLN" is also "CROSS" but has a null conversion symbol.
            if (!quoteIsUsd && !baseIsUsd) {
                profitMode = "CROSS";
                conversionSymbol = autoDetectConversionSymbol(quoteCurrency);
            } else {
                profitMode = "FOREX";
            }

            // Every derived pair is labelled "Major Forex", crosses included, unlike the seeded
            // crosses, which use "Minor Forex".
            return new SymbolSettings(
                    symbol, "Major Forex", baseCurrency, quoteCurrency,
                    100000, pipPosition, tickSize, 10.0, profitMode, "USD", conversionSymbol,
                    "POINTS", 0, 0, 3, digits
            );
        }

        // Names of any other length that matched nothing get generic forex values with null
        // currencies.
        return createBasicForexSettings(symbol);
    }

    /** Creates generic forex settings under the given symbol name. */
    private SymbolSettings createBasicForexSettings(String symbol) {
        // The null base and quote make isUsdBase and isUsdQuote both false for these records.
        return new SymbolSettings(
                symbol,
                "Major Forex", null, null, 100000, 4, 0.00001, 10.0, "FOREX", "USD", null, "POINTS", 0, 0, 3, 5
        );
    }

    /**
     * Accepts any Number or any text that parses as a double, e.g. the string "0.5" gives 0.5.
     * Anything that fails to parse falls back to the default instead of throwing.
     */
    private double getDouble(Map<String, Object> params, String key, double defaultValue) {
        Object value = params.get(key);
        if (value == null) return defaultValue;
        // Checking Number first means Integer, Long and BigDecimal values all work without going
        // through string parsing.
        if (value instanceof Number) return ((Number) value).doubleValue();

        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Same fallback rules as getDouble, but for whole numbers.
     */
    private int getInt(Map<String, Object> params, String key, int defaultValue) {
        Object value = params.get(key);
        if (value == null) return defaultValue;
        // intValue truncates toward zero, so a Double 4.9 becomes 4.
        if (value instanceof Number) return ((Number) value).intValue();

        try {
            // Integer.parseInt rejects decimal text, so the string "4.0" fails here and the
            // default is returned.
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Restores the seeded table and drops every entry added by updates or renames.
     */
    public void clear() {
        symbolSettings.clear();
        // Between the clear and the reseed, concurrent readers find no entries and get derived
        // defaults from getSymbolSettings.
        initializeDefaultSymbols();
        System.out.println("✅ Symbol cache cleared and reset");
    }

    /**
     * Counts only stored entries; derived defaults returned for misses are never included.
     */
    public int getCacheSize() {
        return symbolSettings.size();
    }

    /**
     * The map is a new copy, so callers cannot add or remove cache entries through it. The
     * SymbolSettings objects inside are the same instances, so changing their futures fields
     * changes the cached records.
     */
    public Map<String, SymbolSettings> getAllSymbols() {
        return new ConcurrentHashMap<>(symbolSettings);
    }

    /**
     * Uses the exact key, so it is false for symbols that getSymbolSettings answers only with
     * derived defaults.
     */
    public boolean hasSymbol(String symbol) {
        return symbolSettings.containsKey(symbol);
    }

    /**
     * In-place rename: move entry from oldSymbol key → newSymbol key,
     * copying all settings (with the new symbol name) so nothing is lost.
     */
    public void handleSymbolRenamed(String oldSymbol, String newSymbol) {
        // Removal and insertion are two separate steps, so a concurrent reader may briefly find
        // neither key.
        System.out.println("🔄 SymbolCache: Renaming " + oldSymbol + " → " + newSymbol);
        // remove returns the old record, which becomes the template for the new one. If newSymbol
        // already has an entry, the put below overwrites it.
        SymbolSettings old = symbolSettings.remove(oldSymbol);
        if (old != null) {
            // Carry all settings across to the new key so nothing is dropped
            SymbolSettings renamed = new SymbolSettings(
                    newSymbol,
                    old.category,
                    old.baseCurrency,
                    old.quoteCurrency,
                    old.contractSize,
                    old.contractSizeUnit,
                    old.pipPosition,
                    old.tickSize,
                    old.pipValue,
                    old.profitMode,
                    old.profitCurrency,
                    old.conversionSymbol,
                    old.swapType,
                    old.swapLong,
                    old.swapShort,
                    old.swap3Days,
                    old.digits
            );
            // Futures fields are not constructor arguments, copy them explicitly
            renamed.expirationDate = old.expirationDate;
            renamed.nextContract = old.nextContract;
            // Only the symbol name changes; every other value, futures fields included, matches
            // the removed record.
            symbolSettings.put(newSymbol, renamed);
            System.out.println("✅ SymbolCache: Renamed " + oldSymbol + " → " + newSymbol
                    + " (digits=" + renamed.digits + ", contractSize=" + renamed.contractSize + ")");
        } else {
            // When the old symbol is missing, nothing is stored under the new name, so lookups for
            // it return derived defaults until updateSymbolSettings stores a record.
            System.out.println("⚠️ SymbolCache: Old symbol not found: " + oldSymbol
                    + " — will be created on next settings update");
        }
    }

    /**
     * Remove a symbol from cache.
     */
    public void removeSymbol(String symbol) {
        // Removing a missing symbol is a no-op, but the success message is still printed. Later
        // lookups for a removed symbol return derived defaults.
        symbolSettings.remove(symbol);
        System.out.println("✅ Symbol removed: " + symbol);
    }
}
