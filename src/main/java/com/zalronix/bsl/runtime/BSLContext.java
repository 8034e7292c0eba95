/*
 * Holds the execution state that scripts read for one symbol: current prices, a bar history,
 * account figures, input parameters, global and local variables, and the engine's robot settings.
 * The constructor derives digits and point from the symbol text; setSymbolProperties can later
 * replace them. addBar inserts the newest bar at index 0, so shift 0 is the latest bar, and the
 * history is capped at 1000 bars. Bar getters return 0 for shifts that are out of range, except
 * getTime, which returns the current time. Settings checks treat missing settings as disabled, and
 * the position mode then defaults to "Long & Short".
 */
package com.zalronix.bsl.runtime;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BSLContext - Execution context for BlackSentinel EA
 * Provides access to market data, account info, and environment variables
 */
public class BSLContext {
    private String symbol;
    /**
     * These are the latest quote values set by updatePrice; they are separate from the bar lists
     * read by getHigh(int) and getLow(int).
     */
    private double bid, ask, high, low;
    private double point;
    private int digits;
    private double tickValue;
    private double tickSize;
    private double lotStep;
    private double minLot;
    private double maxLot;

    // OHLC data
    private List<Double> openPrices = new ArrayList<>();
    private List<Double> highPrices = new ArrayList<>();
    private List<Double> lowPrices = new ArrayList<>();
    private List<Double> closePrices = new ArrayList<>();
    private List<Long> volumes = new ArrayList<>();
    private List<Long> times = new ArrayList<>();

    // Account information
    private double accountBalance = 10000.0;
    private double accountEquity = 10000.0;
    private double accountFreeMargin = 10000.0;
    private double accountMargin = 0.0;
    private int accountLeverage = 100;
    private String accountCurrency = "USD";
    private int accountNumber = 123456;
    private String accountName = "Demo Account";
    private String accountServer = "BSTrader-Demo";

    // EA inputs (parameters)
    private Map<String, Object> inputs = new LinkedHashMap<>();

    // Global variables
    private Map<String, Object> globals = new LinkedHashMap<>();

    // Local variables
    private Map<String, Object> locals = new LinkedHashMap<>();

    // Settings from BSLEngine
    private BSLEngine.RobotSettings settings;

    /**
     * The symbol must be non-null, because initSymbolProperties calls contains on it.
     */
    public BSLContext(String symbol, BSLEngine.RobotSettings settings) {
        this.symbol = symbol;
        this.settings = settings;
        initSymbolProperties();
    }

    private void initSymbolProperties() {
        // Default forex properties based on symbol
        if (symbol.contains("JPY")) {
            digits = 3;
            point = 0.001;
        } else if (symbol.equals("XAUUSD") || symbol.contains("GOLD")) {
            digits = 2;
            point = 0.01;
        } else if (symbol.equals("XAGUSD") || symbol.contains("SILVER")) {
            digits = 3;
            point = 0.001;
        } else {
            digits = 5;
            point = 0.00001;
        }

        // Tick value, lot limits and lot step are the same for every symbol, and tick size equals
        // point until setSymbolProperties is called.
        tickValue = 10.0;
        tickSize = point;
        lotStep = 0.01;
        minLot = 0.01;
        maxLot = 100.0;
    }

    public void updatePrice(double bid, double ask, double high, double low) {
        this.bid = bid;
        this.ask = ask;
        this.high = high;
        this.low = low;
    }

    public double getBid() { return bid; }
    public double getAsk() { return ask; }
    public double getHigh() { return high; }
    public double getLow() { return low; }
    public double getPoint() { return point; }
    public int getDigits() { return digits; }
    public String getSymbol() { return symbol; }

    // OHLC data methods
    public void addBar(double open, double high, double low, double close, long volume, long time) {
        // Each list inserts at index 0, which shifts existing entries so that shift 0 is always
        // the newest bar. All six lists are updated together and so keep equal lengths.
        openPrices.add(0, open);
        highPrices.add(0, high);
        lowPrices.add(0, low);
        closePrices.add(0, close);
        volumes.add(0, volume);
        times.add(0, time);

        // Keep only last 1000 bars
        if (openPrices.size() > 1000) {
            openPrices.remove(openPrices.size() - 1);
            highPrices.remove(highPrices.size() - 1);
            lowPrices.remove(lowPrices.size() - 1);
            closePrices.remove(closePrices.size() - 1);
            volumes.remove(volumes.size() - 1);
            times.remove(times.size() - 1);
        }
    }

    public double getOpen(int shift) {
        if (shift >= 0 && shift < openPrices.size()) {
            return openPrices.get(shift);
        }
        // A missing bar reads as 0.0, which cannot be told apart from a real zero price.
        return 0.0;
    }

    public double getHigh(int shift) {
        if (shift >= 0 && shift < highPrices.size()) {
            return highPrices.get(shift);
        }
        return 0.0;
    }

    public double getLow(int shift) {
        if (shift >= 0 && shift < lowPrices.size()) {
            return lowPrices.get(shift);
        }
        return 0.0;
    }

    public double getClose(int shift) {
        if (shift >= 0 && shift < closePrices.size()) {
            return closePrices.get(shift);
        }
        return 0.0;
    }

    public long getVolume(int shift) {
        if (shift >= 0 && shift < volumes.size()) {
            return volumes.get(shift);
        }
        return 0;
    }

    public long getTime(int shift) {
        if (shift >= 0 && shift < times.size()) {
            return times.get(shift);
        }
        // An out-of-range shift returns the current Unix time in seconds, not 0.
        return System.currentTimeMillis() / 1000;
    }

    public int getBars() {
        // Counted from openPrices, which addBar keeps at the same length as the other five lists.
        return openPrices.size();
    }

    // Account methods
    public double getAccountBalance() { return accountBalance; }
    public double getAccountEquity() { return accountEquity; }
    public double getAccountFreeMargin() { return accountFreeMargin; }
    public double getAccountMargin() { return accountMargin; }
    public int getAccountLeverage() { return accountLeverage; }
    public String getAccountCurrency() { return accountCurrency; }
    public int getAccountNumber() { return accountNumber; }
    public String getAccountName() { return accountName; }
    public String getAccountServer() { return accountServer; }

    public void updateAccountInfo(double balance, double equity, double freeMargin, double margin) {
        this.accountBalance = balance;
        this.accountEquity = equity;
        this.accountFreeMargin = freeMargin;
        this.accountMargin = margin;
    }

    public void setAccountInfo(int number, String name, String server, int leverage, String currency) {
        this.accountNumber = number;
        this.accountName = name;
        this.accountServer = server;
        this.accountLeverage = leverage;
        this.accountCurrency = currency;
    }

    // Input parameter methods
    public void setInputs(Map<String, Object> inputParams) {
        // The inputs are cleared first so keys from an earlier call do not carry over; a null map
        // leaves no inputs.
        inputs.clear();
        if (inputParams != null) {
            inputs.putAll(inputParams);
        }
    }

    public Object getInput(String name) {
        return inputs.get(name);
    }

    public int getInputInt(String name, int defaultValue) {
        Object value = inputs.get(name);
        if (value instanceof Number) {
            // Numbers are truncated, so 2.9 becomes 2. A string such as "2.5" fails parseInt and
            // yields the default.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public double getInputDouble(String name, double defaultValue) {
        Object value = inputs.get(name);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public boolean getInputBool(String name, boolean defaultValue) {
        Object value = inputs.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            // Any string other than "true" (in any case) gives false, not the default; for
            // example, "yes" gives false.
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public String getInputString(String name, String defaultValue) {
        Object value = inputs.get(name);
        // Any non-null input is returned through its toString, whatever its type.
        return value != null ? value.toString() : defaultValue;
    }

    // Global variable methods
    public void setGlobal(String name, Object value) {
        globals.put(name, value);
    }

    public Object getGlobal(String name) {
        return globals.get(name);
    }

    // Local variable methods
    public void setLocal(String name, Object value) {
        locals.put(name, value);
    }

    public Object getLocal(String name) {
        return locals.get(name);
    }

    public void clearLocals() {
        // Only locals are cleared; globals and inputs persist across calls.
        locals.clear();
    }

    // Settings methods
    public boolean isLiveTradingAllowed() {
        // With null settings, this check and the two below it report false.
        return settings != null && settings.allowLiveTrading;
    }

    public boolean isDllImportsAllowed() {
        return settings != null && settings.allowDllImports;
    }

    public boolean isAlertsEnabled() {
        return settings != null && settings.enableAlerts;
    }

    public String getPositionMode() {
        return settings != null ? settings.positionMode : "Long & Short";
    }

    public boolean canOpenBuy() {
        String mode = getPositionMode();
        // Modes are matched as exact strings. "Only Long" allows buys but not sells, and any
        // unrecognised mode string blocks both directions.
        return mode.equals("Long & Short") || mode.equals("Only Long");
    }

    public boolean canOpenSell() {
        String mode = getPositionMode();
        return mode.equals("Long & Short") || mode.equals("Only Short");
    }

    // Symbol property methods
    public double getTickValue() { return tickValue; }
    public double getTickSize() { return tickSize; }
    public double getLotStep() { return lotStep; }
    public double getMinLot() { return minLot; }
    public double getMaxLot() { return maxLot; }

    /**
     * This replaces the values derived from the symbol in the constructor without checking them,
     * for example that tickSize matches point.
     */
    public void setSymbolProperties(double tickValue, double tickSize, double lotStep, double minLot, double maxLot, int digits, double point) {
        this.tickValue = tickValue;
        this.tickSize = tickSize;
        this.lotStep = lotStep;
        this.minLot = minLot;
        this.maxLot = maxLot;
        this.digits = digits;
        this.point = point;
    }

    // Time functions
    public long getTimeCurrent() {
        // Unix time in whole seconds from the system clock.
        return System.currentTimeMillis() / 1000;
    }

    public int getTimeYear() {
        // LocalDateTime.now uses the system default time zone. Each of these getters reads the
        // clock separately, so values combined from several calls can straddle a boundary such as
        // a minute rollover.
        return LocalDateTime.now().getYear();
    }

    public int getTimeMonth() {
        return LocalDateTime.now().getMonthValue();
    }

    public int getTimeDay() {
        return LocalDateTime.now().getDayOfMonth();
    }

    public int getTimeHour() {
        return LocalDateTime.now().getHour();
    }

    public int getTimeMinute() {
        return LocalDateTime.now().getMinute();
    }

    public int getTimeSeconds() {
        return LocalDateTime.now().getSecond();
    }

    public int getTimeDayOfWeek() {
        // ISO numbering: Monday is 1 and Sunday is 7.
        return LocalDateTime.now().getDayOfWeek().getValue();
    }
}
