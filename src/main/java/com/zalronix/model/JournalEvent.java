/*
 * Holds one journal entry as four JavaFX properties (timestamp, level, category, message), which
 * UI code can bind to or observe. The static factories below build the message text for each kind
 * of event and choose the level by calling info, warn or error. Those three in turn call the
 * three-argument constructor, which stamps the entry with LocalDateTime.now().
 * getFormattedTimestamp and toString turn an entry into display text using the shared formatter.
 */
package com.zalronix.model;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class JournalEvent {

    /**
     * The getters read the current property values, so any change made through a property accessor
     * shows up in later getters, getFormattedTimestamp and toString.
     */
    private final ObjectProperty<LocalDateTime> timestamp;
    private final StringProperty level;      // INFO, WARN, ERROR
    private final StringProperty category;   // SYSTEM, NETWORK, LOGIN, CHART, INDICATOR, etc.
    private final StringProperty message;

    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance serves every event.
     * The pattern gives year.month.day, then 24-hour time with three-digit milliseconds.
     */
    private static final DateTimeFormatter FORMATTER =
        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss.SSS");

    /**
     * Values are stored as given with no null checks; a null timestamp is accepted here but makes
     * getFormattedTimestamp and toString throw NullPointerException.
     */
    public JournalEvent(LocalDateTime timestamp, String level, String category, String message) {
        this.timestamp = new SimpleObjectProperty<>(timestamp);
        this.level = new SimpleStringProperty(level);
        this.category = new SimpleStringProperty(category);
        this.message = new SimpleStringProperty(message);
    }

    /**
     * Every factory in this class ends up here, so an event's time is the moment the factory ran,
     * read from the system clock in the default time zone.
     */
    public JournalEvent(String level, String category, String message) {
        this(LocalDateTime.now(), level, category, message);
    }

    public LocalDateTime getTimestamp() { return timestamp.get(); }
    public ObjectProperty<LocalDateTime> timestampProperty() { return timestamp; }
    /**
     * Throws NullPointerException if the timestamp was constructed as null or later set to null
     * through timestampProperty.
     */
    public String getFormattedTimestamp() { return timestamp.get().format(FORMATTER); }

    public String getLevel() { return level.get(); }
    public StringProperty levelProperty() { return level; }

    public String getCategory() { return category.get(); }
    public StringProperty categoryProperty() { return category; }

    public String getMessage() { return message.get(); }
    public StringProperty messageProperty() { return message; }

    // Factory methods for common events
    public static JournalEvent info(String category, String message) {
        // info, warn and error fix the level string; each factory below calls one of these three,
        // so factory events only ever carry INFO, WARN or ERROR.
        return new JournalEvent("INFO", category, message);
    }

    public static JournalEvent warn(String category, String message) {
        return new JournalEvent("WARN", category, message);
    }

    public static JournalEvent error(String category, String message) {
        return new JournalEvent("ERROR", category, message);
    }

    // System
    public static JournalEvent systemStarted() {
        return info("SYSTEM", "Terminal started");
    }

    public static JournalEvent systemShutdown() {
        return info("SYSTEM", "Terminal shutdown");
    }

    // Network
    public static JournalEvent connected(String server) {
        // Plain string concatenation turns a null argument into the text "null" here and in the
        // other concatenating factories.
        return info("NETWORK", "Connected to " + server);
    }

    public static JournalEvent disconnected() {
        return warn("NETWORK", "Connection lost");
    }

    public static JournalEvent reconnecting() {
        return info("NETWORK", "Reconnecting...");
    }

    public static JournalEvent connectionFailed(String server, String reason) {
        // For example, server "S" and reason "timeout" give "Connection to S failed: timeout" at
        // ERROR level.
        return error("NETWORK", "Connection to " + server + " failed: " + reason);
    }

    public static JournalEvent webSocketConnected() {
        return info("NETWORK", "WebSocket connection established");
    }

    public static JournalEvent webSocketDisconnected(String reason) {
        return warn("NETWORK", "WebSocket disconnected: " + reason);
    }

    public static JournalEvent webSocketError(String error) {
        return error("NETWORK", "WebSocket error: " + error);
    }

    // Login
    public static JournalEvent loginSuccess(String account) {
        return info("LOGIN", "Login successful: " + account);
    }

    public static JournalEvent loginFailed(String reason) {
        return error("LOGIN", "Login failed: " + reason);
    }

    public static JournalEvent loggedOut() {
        return info("LOGIN", "Logged out");
    }

    public static JournalEvent accountSwitch(String from, String to, String server) {
        // For example, ("A", "B", "S") gives "Switched from A to B (S)".
        return info("LOGIN", "Switched from " + from + " to " + to + " (" + server + ")");
    }

    // Chart
    public static JournalEvent chartOpened(String symbol, String timeframe) {
        // Symbol and timeframe are joined by a comma with no space, as in "SYM,TF"; the chart,
        // data and history messages use the same form.
        return info("CHART", "Chart opened: " + symbol + "," + timeframe);
    }

    public static JournalEvent chartClosed(String symbol, String timeframe) {
        return info("CHART", "Chart closed: " + symbol + "," + timeframe);
    }

    public static JournalEvent chartSymbolChanged(String chartName, String oldSymbol, String newSymbol) {
        // The arrow is a non-ASCII character, so the source must be compiled with an encoding that
        // can represent it, such as UTF-8.
        return info("CHART", chartName + " symbol changed: " + oldSymbol + " → " + newSymbol);
    }

    public static JournalEvent chartTimeframeChanged(String chartName, String oldTF, String newTF) {
        return info("CHART", chartName + " timeframe changed: " + oldTF + " → " + newTF);
    }

    public static JournalEvent chartTypeChanged(String chartName, String chartType) {
        return info("CHART", chartName + " chart type: " + chartType);
    }

    public static JournalEvent chartTemplateApplied(String chartName, String templateName) {
        return info("CHART", chartName + " template applied: " + templateName);
    }

    public static JournalEvent chartTemplateSaved(String templateName) {
        return info("CHART", "Template saved: " + templateName);
    }

    public static JournalEvent chartDataLoaded(String symbol, String timeframe, int barCount) {
        return info("CHART", symbol + "," + timeframe + ": " + barCount + " bars loaded");
    }

    public static JournalEvent chartDataError(String symbol, String timeframe, String error) {
        return error("CHART", symbol + "," + timeframe + " data error: " + error);
    }

    // Indicator
    public static JournalEvent indicatorAdded(String chartName, String indicator, String params) {
        // Parameters are appended in parentheses only when they are non-null and non-empty. For
        // example, ("C1", "MA", "14") gives "C1: MA added (14)", while null or "" gives "C1: MA
        // added".
        String msg = chartName + ": " + indicator + " added";
        if (params != null && !params.isEmpty()) {
            msg += " (" + params + ")";
        }
        return info("INDICATOR", msg);
    }

    public static JournalEvent indicatorAdded(String chartName, String indicator) {
        // Passing null takes the no-parentheses path of the three-argument overload.
        return indicatorAdded(chartName, indicator, null);
    }

    public static JournalEvent indicatorRemoved(String chartName, String indicator) {
        return info("INDICATOR", chartName + ": " + indicator + " removed");
    }

    public static JournalEvent indicatorModified(String chartName, String indicator, String params) {
        // Unlike indicatorAdded, params is concatenated with no check, so null appears as "null".
        return info("INDICATOR", chartName + ": " + indicator + " parameters changed to " + params);
    }

    public static JournalEvent indicatorError(String chartName, String indicator, String error) {
        return error("INDICATOR", chartName + ": " + indicator + " error: " + error);
    }

    public static JournalEvent customIndicatorLoaded(String name, String path) {
        return info("INDICATOR", "Custom indicator loaded: " + name + " from " + path);
    }

    public static JournalEvent customIndicatorCompiled(String name, boolean success, String message) {
        // On success the message argument is dropped and the level is INFO. On failure the level
        // is ERROR and the message follows " - ".
        if (success) {
            return info("INDICATOR", "Compiled: " + name);
        } else {
            return error("INDICATOR", "Compilation failed: " + name + " - " + message);
        }
    }

    // Drawings
    public static JournalEvent drawingAdded(String chartName, String drawingType) {
        return info("DRAWING", chartName + ": " + drawingType + " added");
    }

    public static JournalEvent drawingRemoved(String chartName, String drawingType) {
        return info("DRAWING", chartName + ": " + drawingType + " removed");
    }

    public static JournalEvent drawingModified(String chartName, String drawingType, String what) {
        String msg = chartName + ": " + drawingType + " modified";
        // The detail is appended after " - " only when it is non-null and non-empty.
        if (what != null && !what.isEmpty()) {
            msg += " - " + what;
        }
        return info("DRAWING", msg);
    }

    public static JournalEvent allDrawingsRemoved(String chartName) {
        return info("DRAWING", chartName + ": All objects removed");
    }

    // Expert Advisor (Robot)
    public static JournalEvent robotLoaded(String chartName, String robotName) {
        return info("EXPERT", chartName + ": Robot '" + robotName + "' loaded");
    }

    public static JournalEvent robotUnloaded(String chartName, String robotName) {
        return info("EXPERT", chartName + ": Robot '" + robotName + "' unloaded");
    }

    public static JournalEvent robotStarted(String chartName, String robotName) {
        return info("EXPERT", chartName + ": Robot '" + robotName + "' started");
    }

    public static JournalEvent robotStopped(String chartName, String robotName, String reason) {
        String msg = chartName + ": Robot '" + robotName + "' stopped";
        // The reason is added in parentheses only when it is non-null and non-empty. The event
        // stays at INFO level even when a reason is given.
        if (reason != null && !reason.isEmpty()) {
            msg += " (" + reason + ")";
        }
        return info("EXPERT", msg);
    }

    public static JournalEvent robotError(String chartName, String robotName, String error) {
        return error("EXPERT", chartName + ": Robot '" + robotName + "' error: " + error);
    }

    public static JournalEvent autoTradingEnabled() {
        return info("EXPERT", "Auto Trading enabled");
    }

    public static JournalEvent autoTradingDisabled() {
        // Disabling is logged at WARN, while enabling is logged at INFO.
        return warn("EXPERT", "Auto Trading disabled");
    }

    // Trade (OrderSend style logging)
    public static JournalEvent orderSent(String symbol, String type, double lots, double price) {
        // String.format puts the type first, then lots to two decimals, symbol, and price to five
        // decimals. For example, ("SYM", "BUY", 0.1, 1.2345) gives "OrderSend BUY 0.10 SYM at
        // 1.23450". The default locale decides the decimal separator.
        return info("TRADE", String.format("OrderSend %s %.2f %s at %.5f", type, lots, symbol, price));
    }

    public static JournalEvent orderAccepted(String ticket) {
        return info("TRADE", "Order #" + ticket + " accepted");
    }

    public static JournalEvent orderFilled(String ticket, double fillPrice) {
        return info("TRADE", String.format("Order #%s filled at %.5f", ticket, fillPrice));
    }

    public static JournalEvent orderRejected(String reason) {
        return error("TRADE", "Order rejected: " + reason);
    }

    public static JournalEvent orderClosed(String ticket, double profit) {
        // %+ always prints a sign: a profit of 12.5 gives "+12.50" and -3 gives "-3.00".
        return info("TRADE", String.format("Order #%s closed: %+.2f", ticket, profit));
    }

    // Trade operations (market orders)
    public static JournalEvent orderFailed(String symbol, String type, double lots, String reason) {
        // The argument order in the text differs from the parameter order: type, lots, symbol,
        // then reason.
        return error("TRADE", String.format("%s %.2f %s failed: %s", type, lots, symbol, reason));
    }

    public static JournalEvent tradeOpened(String ticket, String symbol, String type, double lots, double price) {
        return info("TRADE", String.format("Trade #%s opened: %s %.2f %s at %.5f", ticket, type, lots, symbol, price));
    }

    public static JournalEvent tradeClosed(String ticket, String symbol, String type, double lots, double price, double profit) {
        // Price is printed to five decimals and profit with a forced sign to two, as in "... at
        // 1.10000 P/L: -4.20".
        return info("TRADE", String.format("Trade #%s closed: %s %.2f %s at %.5f P/L: %+.2f", ticket, type, lots, symbol, price, profit));
    }

    public static JournalEvent tradeCloseAttempt(String ticket, String symbol) {
        return info("TRADE", "Closing trade #" + ticket + " " + symbol + "...");
    }

    public static JournalEvent tradeCloseFailed(String ticket, String symbol, String reason) {
        return error("TRADE", "Failed to close #" + ticket + " " + symbol + ": " + reason);
    }

    public static JournalEvent tradeModified(String ticket, String symbol, String field, String oldVal, String newVal) {
        return info("TRADE", "Trade #" + ticket + " " + symbol + " " + field + ": " + oldVal + " → " + newVal);
    }

    public static JournalEvent tradeModifyFailed(String ticket, String symbol, String reason) {
        return error("TRADE", "Modify #" + ticket + " " + symbol + " failed: " + reason);
    }

    public static JournalEvent slModified(String ticket, String symbol, double oldSL, double newSL) {
        return info("TRADE", String.format("Trade #%s %s SL: %.5f → %.5f", ticket, symbol, oldSL, newSL));
    }

    public static JournalEvent tpModified(String ticket, String symbol, double oldTP, double newTP) {
        return info("TRADE", String.format("Trade #%s %s TP: %.5f → %.5f", ticket, symbol, oldTP, newTP));
    }

    public static JournalEvent partialClose(String ticket, String symbol, double lotsClosed, double lotsRemaining, double price) {
        // The format arguments reorder the parameters: lotsClosed, then price, then lotsRemaining.
        // For example, lotsClosed 0.3, lotsRemaining 0.7 and price 1.1 give "partial close: 0.30
        // at 1.10000, remaining: 0.70".
        return info("TRADE", String.format("Trade #%s %s partial close: %.2f at %.5f, remaining: %.2f", ticket, symbol, lotsClosed, price, lotsRemaining));
    }

    public static JournalEvent closeAllAttempt(int count) {
        return info("TRADE", "Closing all " + count + " open trades...");
    }

    public static JournalEvent closeAllCompleted(int success, int failed) {
        // Only failed == 0 gives INFO, as in (5, 0) → "All 5 trades closed successfully". Any
        // other value, negative included, gives WARN, as in (3, 2) → "3 trades closed, 2 failed".
        if (failed == 0) {
            return info("TRADE", "All " + success + " trades closed successfully");
        } else {
            return warn("TRADE", success + " trades closed, " + failed + " failed");
        }
    }

    // Pending orders
    public static JournalEvent pendingOrderPlaced(String ticket, String symbol, String type, double lots, double price) {
        return info("TRADE", String.format("Pending #%s placed: %s %.2f %s at %.5f", ticket, type, lots, symbol, price));
    }

    public static JournalEvent pendingOrderModified(String ticket, String symbol, String field, String oldVal, String newVal) {
        return info("TRADE", "Pending #" + ticket + " " + symbol + " " + field + ": " + oldVal + " → " + newVal);
    }

    public static JournalEvent pendingOrderDeleted(String ticket, String symbol, String type) {
        return info("TRADE", "Pending #" + ticket + " deleted: " + type + " " + symbol);
    }

    public static JournalEvent pendingOrderDeleteFailed(String ticket, String symbol, String reason) {
        return error("TRADE", "Delete pending #" + ticket + " " + symbol + " failed: " + reason);
    }

    public static JournalEvent pendingOrderTriggered(String ticket, String symbol, String type, double lots, double price) {
        return info("TRADE", String.format("Pending #%s triggered: %s %.2f %s at %.5f", ticket, type, lots, symbol, price));
    }

    public static JournalEvent pendingOrderExpired(String ticket, String symbol, String type) {
        return warn("TRADE", "Pending #" + ticket + " expired: " + type + " " + symbol);
    }

    // Trade Retcodes / Errors
    public static JournalEvent notEnoughMoney() {
        return error("TRADE", "Not enough money");
    }

    public static JournalEvent invalidStops() {
        return error("TRADE", "Invalid stops");
    }

    public static JournalEvent marketClosed() {
        return error("TRADE", "Market closed");
    }

    public static JournalEvent tradeContextBusy() {
        return warn("TRADE", "Trade context busy");
    }

    public static JournalEvent invalidVolume(double volume) {
        // Concatenation uses Double.toString rather than a format, so 0.1 prints as "0.1", without
        // padding and regardless of locale.
        return error("TRADE", "Invalid volume: " + volume);
    }

    public static JournalEvent requoteReceived(String symbol, double oldPrice, double newPrice) {
        // A requote is logged at WARN. Both prices are printed to five decimals.
        return warn("TRADE", String.format("Requote %s: %.5f → %.5f", symbol, oldPrice, newPrice));
    }

    // Market Watch
    public static JournalEvent symbolAdded(String symbol) {
        return info("MARKETWATCH", "Symbol added: " + symbol);
    }

    public static JournalEvent symbolRemoved(String symbol) {
        return info("MARKETWATCH", "Symbol removed: " + symbol);
    }

    public static JournalEvent showAllSymbols() {
        return info("MARKETWATCH", "Show All Symbols");
    }

    public static JournalEvent symbolSpecification(String symbol) {
        return info("MARKETWATCH", "Specification opened: " + symbol);
    }

    public static JournalEvent highSpreadAlert(String symbol, double spread) {
        // Spread is printed with one decimal, so 12.34 gives "spread=12.3".
        return warn("MARKETWATCH", String.format("High spread: %s spread=%.1f", symbol, spread));
    }

    public static JournalEvent oneClickBuy(String symbol, double lots, double price) {
        // These one-click events, though grouped under Market Watch, are filed under the TRADE
        // category.
        return info("TRADE", String.format("One-Click BUY %.2f %s at %.5f", lots, symbol, price));
    }

    public static JournalEvent oneClickSell(String symbol, double lots, double price) {
        return info("TRADE", String.format("One-Click SELL %.2f %s at %.5f", lots, symbol, price));
    }

    public static JournalEvent alertCreated(String symbol, String type, double price) {
        return info("ALERT", String.format("Alert created: %s %s %.5f", symbol, type, price));
    }

    public static JournalEvent alertTriggered(String symbol, String type, double price) {
        // A triggered alert is logged at WARN, while creation and deletion are logged at INFO.
        return warn("ALERT", String.format("Alert triggered: %s %s %.5f", symbol, type, price));
    }

    public static JournalEvent alertDeleted(String symbol) {
        return info("ALERT", "Alert deleted: " + symbol);
    }

    // BSL Editor
    public static JournalEvent bslEditorOpened() {
        return info("BSL", "BSL Editor opened");
    }

    public static JournalEvent bslFileOpened(String fileName) {
        return info("BSL", "File opened: " + fileName);
    }

    public static JournalEvent bslCompiled(String fileName, boolean success, int errors) {
        if (success) {
            // The errors count is used only in the failure message and is ignored on success.
            return info("BSL", fileName + " compiled successfully");
        } else {
            return error("BSL", fileName + " compilation failed: " + errors + " error(s)");
        }
    }

    // History / Data
    public static JournalEvent historyRequested(String symbol, String timeframe) {
        return info("DATA", "Requesting: " + symbol + "," + timeframe);
    }

    public static JournalEvent historyReceived(String symbol, String timeframe, int bars) {
        return info("DATA", symbol + "," + timeframe + ": " + bars + " bars received");
    }

    public static JournalEvent historyError(String symbol, String timeframe, String error) {
        return error("DATA", symbol + "," + timeframe + " error: " + error);
    }

    // Settings
    public static JournalEvent profileLoaded(String profileName) {
        return info("SYSTEM", "Profile loaded: " + profileName);
    }

    public static JournalEvent profileSaved(String profileName) {
        return info("SYSTEM", "Profile saved: " + profileName);
    }

    public static JournalEvent settingChanged(String category, String setting, String value) {
        // The category argument becomes part of the message text, while the event's own category
        // is always SYSTEM. For example, ("Chart", "Grid", "true") gives "Chart: Grid → true".
        return info("SYSTEM", category + ": " + setting + " → " + value);
    }

    public static JournalEvent themeChanged(String theme) {
        return info("SYSTEM", "Theme changed: " + theme);
    }

    // Mail
    public static JournalEvent mailReceived(String from, String subject) {
        // Sender and subject are placed into the text as given, under the MAIL category.
        return info("MAIL", "New message from " + from + ": " + subject);
    }

    @Override
    public String toString() {
        // Produces "[timestamp] LEVEL - CATEGORY: message" from the current property values.
        // Throws NullPointerException if the timestamp is null.
        return String.format("[%s] %s - %s: %s",
            getFormattedTimestamp(), level.get(), category.get(), message.get());
    }
}
