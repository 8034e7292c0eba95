/*
 * Static pass-through to the shared JournalService instance, so callers can log journal events
 * without holding a service reference. Most methods forward their arguments unchanged. A few
 * replace null with default text, build formatted messages for price and margin events, or expand
 * one trade into two entries.
 */
package com.zalronix.chartdata;

import com.zalronix.model.Trade;
import com.zalronix.service.JournalService;

/**
 * Centralized Journal Logger - Static Facade
 * 
 * Provides easy access to Journal logging from anywhere in the application.
 * 
 * Usage:
 *   JournalLog.logSystemStarted();
 *   JournalLog.logConnected("broker server");
 *   JournalLog.logTradeOpened(trade);
 *   JournalLog.logError("SOCKET", "Connection refused");
 */
public class JournalLog {
    
    /**
     * Fetched once at class initialization, so JournalService.getInstance must work by the time
     * any method here is first used; the reference stays fixed afterwards.
     */
    private static final JournalService journal = JournalService.getInstance();
    
    // ==================== SYSTEM EVENTS ====================
    
    public static void logSystemStarted() {
        journal.logSystemStarted();
    }
    
    public static void logSystemShutdown() {
        journal.logSystemShutdown();
    }
    
    // ==================== CONNECTION EVENTS ====================
    
    public static void logConnected(String server) {
        // A null server becomes the text "broker server", so the journal never receives null from
        // this method.
        journal.logConnected(server != null ? server : "broker server");
    }
    
    public static void logDisconnected() {
        journal.logDisconnected();
    }
    
    public static void logReconnecting() {
        journal.logReconnecting();
    }
    
    // ==================== AUTHENTICATION EVENTS ====================
    
    public static void logLoginSuccess(String account) {
        // Unlike logConnected and logLoginFailed, this passes a null account through unchanged.
        journal.logLoginSuccess(account);
    }
    
    public static void logLoginFailed(String reason) {
        // A null reason becomes "Unknown error".
        journal.logLoginFailed(reason != null ? reason : "Unknown error");
    }
    
    public static void logLoggedOut() {
        journal.logLoggedOut();
    }
    
    // ==================== TRADE EVENTS ====================
    
    public static void logOrderSent(String symbol, String type, double volume, double price) {
        journal.logOrderSent(symbol, type, volume, price);
    }
    
    public static void logOrderAccepted(String ticket) {
        journal.logOrderAccepted(ticket);
    }
    
    public static void logOrderFilled(String ticket, double price) {
        journal.logOrderFilled(ticket, price);
    }
    
    public static void logOrderRejected(String reason) {
        journal.logOrderRejected(reason);
    }
    
    public static void logOrderClosed(String ticket, double profit) {
        journal.logOrderClosed(ticket, profit);
    }
    
    public static void logTradeOpened(Trade trade) {
        // A null trade is ignored and nothing is logged.
        if (trade == null) return;
        // Log as order accepted and filled
        logOrderAccepted(trade.getTicket());
        // Both entries use the same ticket, and the fill entry reports the trade's open price as
        // the fill price.
        logOrderFilled(trade.getTicket(), trade.getOpenPrice());
    }
    
    // ==================== CHART/PRICE EVENTS ====================
    
    public static void logPriceUpdate(String symbol, double bid, double ask) {
        // Prices are formatted to five decimals, so bid 1.1 with ask 1.10002 appears as 1.10000 /
        // 1.10002. String.format uses the default locale, so the decimal separator can vary.
        journal.logInfo("PRICE", String.format("%s price update: %.5f / %.5f", symbol, bid, ask));
    }
    
    // ==================== ACCOUNT EVENTS ====================
    
    public static void logNotEnoughMoney() {
        journal.logNotEnoughMoney();
    }
    
    public static void logInvalidStops() {
        journal.logInvalidStops();
    }
    
    public static void logMarketClosed() {
        journal.logMarketClosed();
    }
    
    public static void logTradeContextBusy() {
        journal.logTradeContextBusy();
    }
    
    // ==================== GENERIC LOGGING ====================
    
    public static void logInfo(String category, String message) {
        journal.logInfo(category, message);
    }
    
    public static void logWarn(String category, String message) {
        journal.logWarn(category, message);
    }
    
    public static void logError(String category, String message) {
        journal.logError(category, message);
    }
    
    /**
     * Log margin call (warning level)
     */
    public static void logMarginCall(String account, double marginLevel) {
        // %.2f%% prints two decimals followed by a literal percent sign, so 85.456 becomes 85.46%.
        journal.logWarn("MARGIN", String.format("🟠 MARGIN CALL - Account %s, Margin Level: %.2f%%", account, marginLevel));
    }
    
    /**
     * Log stop out (error level)
     */
    public static void logStopOut(String account, double marginLevel) {
        // Logged at error level under the same MARGIN category as the margin-call warning. This
        // only writes the entry; it does not close any positions.
        journal.logError("MARGIN", String.format("🔴 STOP OUT - Account %s, Margin Level: %.2f%% - Liquidating positions!", account, marginLevel));
    }
    
    /**
     * Log position auto-closed
     */
    public static void logPositionAutoClosed(String ticket, String symbol, double volume) {
        // Volume is shown to two decimals, so 0.1 prints as 0.10 lots.
        journal.logWarn("MARGIN", String.format("Position #%s (%s %.2f lots) auto-closed due to insufficient margin", ticket, symbol, volume));
    }
}
