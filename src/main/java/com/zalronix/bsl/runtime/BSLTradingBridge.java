/*
 * Connects a BSL robot's trading calls to the application's trading layer. Market, account and
 * order queries are answered from cached ticks, the bottom-tabs controller's trade lists and
 * cached account values. Order sends, closes, modifications and batch closes become payloads
 * handed to TradingIntegrationManager. Synchronous sends and closes park a CompletableFuture keyed
 * by order id or ticket, and block until onOrderResponse or onCloseResponse completes it or a
 * timeout expires. Duplicates are absorbed by a 200 ms open cooldown, a 30 s recently-closed cache
 * and a per-ticket in-flight close lock, which a daemon sweep prunes every 30 s. Asynchronous
 * sends create LocalPendingOrder entries that orderSelect and the order getters see alongside real
 * trades, so orderSelect must run before those getters.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.chart.integration.TradingIntegrationManager;
import com.zalronix.controller.BottomTabsAreaController;
import com.zalronix.model.AccountDetails;
import com.zalronix.model.Trade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

/**
 * Every TradingContext method returns a value even when nothing is connected: price getters give
 * 0.0 without a cached tick, account getters fall back to cached fields, and the indicator and
 * chart-object methods return -1, false or 0.0 without doing anything.
 */
public class BSLTradingBridge implements BSLEnvironment.TradingContext {
    
    /**
     * Built eagerly when the class is loaded, so the private constructor runs then. It captures
     * the TradingIntegrationManager singleton and starts the cleanup sweep once for the life of
     * the process.
     */
    private static final BSLTradingBridge INSTANCE = new BSLTradingBridge();
    
    /**
     * Assigned only in the constructor; isReady also requires its integration to be active before
     * any order path builds a payload.
     */
    private TradingIntegrationManager tradingManager;
    /**
     * Null until setBottomTabsController is called. Readers check for null and then fall back to
     * cached values, zero counts or a rejection, so a robot can run before the UI is wired.
     */
    private BottomTabsAreaController bottomTabsController;
    
    public static BSLTradingBridge getInstance() {
        return INSTANCE;
    }
    
    /**
     * Keyed by the orderId that orderSend builds. onOrderResponse removes and completes the entry,
     * and orderSend removes it itself on a failed send or a timeout. Its size is what the
     * MAX_PENDING_ORDERS cap counts.
     */
    private final Map<String, CompletableFuture<Long>> pendingOrderResponses = new ConcurrentHashMap<>();
    /**
     * Keyed by ticket string. The in-flight lock keeps a second orderClose for the same ticket
     * from reaching put and replacing the first caller's future while that close is unresolved.
     */
    private final Map<String, CompletableFuture<Boolean>> pendingCloseResponses = new ConcurrentHashMap<>();
    /**
     * How long orderSend blocks its caller for a ticket, in milliseconds; the close path uses the
     * shorter CLOSE_RESPONSE_TIMEOUT_MS instead.
     */
    private static final long RESPONSE_TIMEOUT_MS = 5000;
    
    /** How long orderClose waits for the server to confirm a close. */
    private static final long CLOSE_RESPONSE_TIMEOUT_MS = 1500;
    
    /**
     * Per-ticket in-flight close lock. Each entry also records when it was taken
     * (see {@link #closeInFlightAddedAt}) so the cleanup sweep, running every 30s,
     * can evict any entry older than {@link #CLOSE_INFLIGHT_TTL_MS} in case a
     * release was missed.
     */
    private final Set<String> closeInFlightTickets = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** ticket → epoch-ms timestamp when the lock was acquired (for TTL eviction). */
    private final java.util.concurrent.ConcurrentHashMap<String, Long> closeInFlightAddedAt =
        new java.util.concurrent.ConcurrentHashMap<>();
    /** Absolute TTL for an in-flight lock — if a response callback never fires, the lock
     *  can be acquired again after this much time. */
    private static final long CLOSE_INFLIGHT_TTL_MS = 30_000L;

    /**
     * Set.add on the concurrent key set is atomic, so when several threads race on one ticket
     * exactly one sees true and goes on to send; the others are told the close is already in
     * flight. Only the winner records a timestamp, which is what lets the sweep age the lock out
     * after CLOSE_INFLIGHT_TTL_MS.
     */
    private boolean inFlightAcquire(String ticketKey) {
        if (closeInFlightTickets.add(ticketKey)) {
            closeInFlightAddedAt.put(ticketKey, System.currentTimeMillis());
            return true;
        }
        return false;
    }
    /**
     * Clears both the lock and its timestamp. It runs from orderClose's finally, onCloseResponse,
     * the late-confirmation task and a failed batch send, so one ticket may be released more than
     * once; removing an absent key simply does nothing.
     */
    private void inFlightRelease(String ticketKey) {
        closeInFlightTickets.remove(ticketKey);
        closeInFlightAddedAt.remove(ticketKey);
    }
    
    /**
     * Recently-closed ticket tracking — a close request for a ticket that was closed
     * within the last 30 seconds is absorbed (reported as success) without sending
     * anything to the server.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, Long> recentlyClosedTickets =
        new java.util.concurrent.ConcurrentHashMap<>();
    /** TTL for the recently-closed cache: 30 seconds. */
    private static final long RECENTLY_CLOSED_TTL_MS = 30_000L;

    /**
     * Per-(symbol|direction|magic) OPEN cooldown. A second open with the same key
     * within {@link #OPEN_COOLDOWN_MS} is absorbed. The key is stamped in orderSend()
     * BEFORE the send so racing threads see it and get rejected synchronously.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, Long> recentlyOpenedKeys =
        new java.util.concurrent.ConcurrentHashMap<>();
    /** TTL for the open cooldown — 200 ms. */
    private static final long OPEN_COOLDOWN_MS = 200L;

    /** Scheduled task for cache cleanup — evicts stale entries. */
    private ScheduledFuture<?> antiDuplicateCleanupTask;

    /**
     * The null check makes the sweep start at most once. Its first run is 30 s after construction
     * and then every 30 s on one daemon thread, which does not keep the JVM alive at exit.
     */
    private void startAntiDuplicateCleanup() {
        if (antiDuplicateCleanupTask != null) return;
        antiDuplicateCleanupTask = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BSL-AntiDuplicate-Cleanup");
            t.setDaemon(true);
            return t;
        }).scheduleAtFixedRate(() -> {
            try {
                // One "now" is used for all three maps, and an entry goes only when its age is
                // strictly greater than its TTL. Example: a ticket closed at T is kept by a sweep
                // at exactly T+30000 ms and removed by the next at T+60000 ms. Gate 1 in
                // orderClose compares the age itself, so this sweep only bounds memory.
                long cutoff = System.currentTimeMillis();
                int closedRemoved = 0;
                int openRemoved = 0;
                int inFlightRemoved = 0;
                java.util.Iterator<Map.Entry<String, Long>> it = recentlyClosedTickets.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Long> e = it.next();
                    if (cutoff - e.getValue() > RECENTLY_CLOSED_TTL_MS) { it.remove(); closedRemoved++; }
                }
                // Open stamps stop blocking after OPEN_COOLDOWN_MS because orderSend and
                // orderSendAsync compare the age inside compute. Here they are only dropped from
                // memory, so an expired stamp can sit in the map for up to one sweep period
                // without any effect.
                java.util.Iterator<Map.Entry<String, Long>> itOpen = recentlyOpenedKeys.entrySet().iterator();
                while (itOpen.hasNext()) {
                    Map.Entry<String, Long> e = itOpen.next();
                    if (cutoff - e.getValue() > OPEN_COOLDOWN_MS) { itOpen.remove(); openRemoved++; }
                }
                // Evict in-flight locks that have been alive longer than CLOSE_INFLIGHT_TTL_MS
                // (a release that never happened would otherwise block the ticket forever).
                java.util.Iterator<Map.Entry<String, Long>> itIF = closeInFlightAddedAt.entrySet().iterator();
                // Only the timestamp map is walked, because the lock set itself carries no ages; a
                // lock is evicted through its timestamp entry.
                while (itIF.hasNext()) {
                    Map.Entry<String, Long> e = itIF.next();
                    if (cutoff - e.getValue() > CLOSE_INFLIGHT_TTL_MS) {
                        // Removing the key from the set and then the timestamp through the
                        // iterator lets inFlightAcquire succeed again for this ticket on its next
                        // call.
                        closeInFlightTickets.remove(e.getKey());
                        itIF.remove();
                        inFlightRemoved++;
                        System.out.println("[ROBOT-LOG] 🧹 V103 in-flight EVICTED (leaked >" + (CLOSE_INFLIGHT_TTL_MS / 1000) + "s) ticket=" + e.getKey());
                    }
                }
                if (closedRemoved > 0 || openRemoved > 0 || inFlightRemoved > 0) {
                    System.out.println("[ROBOT-LOG] 🧹 V47.2/V103 cleanup: evicted "
                        + closedRemoved + " closed + " + openRemoved + " opened + "
                        + inFlightRemoved + " in-flight entries (remaining: "
                        + recentlyClosedTickets.size() + " closed, "
                        + recentlyOpenedKeys.size() + " opened, "
                        + closeInFlightTickets.size() + " in-flight)");
                }
            } catch (Exception ignored) {}
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Cap on outstanding synchronous order requests. When reached, orderSend returns -1.
     */
    private static final int MAX_PENDING_ORDERS = 10;

    /** Counter for generating optimistic tickets. */
    private final AtomicLong optimisticTicketCounter = new AtomicLong(900000L);
    /** Optimistic ticket → orderId */
    private final Map<Long, String> optimisticTickets = new ConcurrentHashMap<>();
    /** Maps orderId → real server-assigned ticket (after server confirms) */
    private final Map<String, Long> orderIdToRealTicket = new ConcurrentHashMap<>();
    
    /**
     * LocalPendingOrder - pending order created locally by orderSendAsync.
     * Lets a robot select it with OrderSelect() before the server reports it.
     */
    public static class LocalPendingOrder {
        /**
         * Comes from asyncTicketCounter, so it is unique within a process run. orderSelect by
         * ticket and orderDelete match on this value.
         */
        public long ticket;              // Local ticket
        public String symbol;
        public int type;                 // ORDER_TYPE_BUY_LIMIT, ORDER_TYPE_SELL_STOP, etc.
        public double lots;
        public double openPrice;
        public double sl;
        public double tp;
        /**
         * Epoch seconds set in the constructor. The 10-second grace check in
         * syncLocalPendingWithBroker and orderOpenTime both read it.
         */
        public long openTime;
        public String comment;
        /**
         * Returned directly by orderMagicNumber for a selected local order, without the cache
         * lookup and comment parsing used for real trades.
         */
        public int magic;
        /**
         * Set before an entry is removed, or left set while the entry stays in the list. Every
         * reader skips flagged entries, so a flagged entry still in the list is invisible to
         * ordersTotal, orderSelect and getLocalPendingOrders.
         */
        public boolean isHistory = false;  // true = deleted/executed
        
        public LocalPendingOrder(long ticket, String symbol, int type, double lots, 
                                 double openPrice, double sl, double tp, String comment, int magic) {
            this.ticket = ticket;
            this.symbol = symbol;
            this.type = type;
            this.lots = lots;
            this.openPrice = openPrice;
            this.sl = sl;
            this.tp = tp;
            this.comment = comment;
            this.magic = magic;
            // Divides by 1000 so the value is in the same epoch-second unit that orderOpenTime
            // returns for real trades.
            this.openTime = System.currentTimeMillis() / 1000;
        }
    }
    
    /** List of local pending orders created by OrderSend from the robot */
    private final List<LocalPendingOrder> localPendingOrders = Collections.synchronizedList(new ArrayList<>());
    
    /** Currently selected local pending order (from OrderSelect) */
    private volatile LocalPendingOrder selectedLocalOrder = null;
    
    /** Counter for local tickets handed out by orderSendAsync */
    private final AtomicLong asyncTicketCounter = new AtomicLong(100000L);
    
    // ─── Pending Order Chart Line Listener ────────────────────────
    /** Listener notified when a pending order is placed/removed for chart line drawing */
    public interface PendingOrderChartListener {
        /**
         * The notify methods of this bridge call it on the JavaFX thread through
         * Platform.runLater, so an implementation can update chart nodes directly.
         */
        void onPendingOrderPlaced(String symbol, long ticket, int orderType, double price, double sl, double tp);
        void onPendingOrderRemoved(String symbol, long ticket);
    }
    /**
     * Volatile so a listener set from the UI thread is seen by robot threads. Each notify copies
     * it into a local first, so a concurrent change to null cannot slip in between the null check
     * and the call.
     */
    private volatile PendingOrderChartListener pendingOrderChartListener;
    
    public void setPendingOrderChartListener(PendingOrderChartListener listener) {
        this.pendingOrderChartListener = listener;
    }
    
    /** Notify chart listener that a pending order was placed (async from robot thread) */
    private void notifyPendingOrderPlaced(String symbol, long ticket, int type, double price, double sl, double tp) {
        PendingOrderChartListener listener = this.pendingOrderChartListener;
        if (listener != null) {
            // runLater queues the call and returns at once, so the robot thread never waits for
            // chart drawing; the arguments are captured by the lambda when it is queued.
            javafx.application.Platform.runLater(() -> 
                listener.onPendingOrderPlaced(symbol, ticket, type, price, sl, tp));
        }
    }
    
    /** Notify chart listener that a pending order was removed (async) */
    private void notifyPendingOrderRemoved(String symbol, long ticket) {
        PendingOrderChartListener listener = this.pendingOrderChartListener;
        if (listener != null) {
            javafx.application.Platform.runLater(() -> 
                listener.onPendingOrderRemoved(symbol, ticket));
        }
    }
    
    /**
     * Sync local pending orders with the broker's open trades.
     * If the broker shows 0 open trades, all local pending orders are cleared —
     * unless one of them is younger than 10 seconds.
     */
    private void syncLocalPendingWithBroker() {
        // Returning early avoids touching the controller at all when no local order exists.
        if (localPendingOrders.isEmpty()) return; // Nothing to sync
        try {
            int brokerPendingCount = 0;
            if (bottomTabsController != null) {
                // The size of the whole open-trades list is taken as the broker's count, and only
                // a size of exactly 0 leads to clearing.
                List<com.zalronix.model.Trade> tradesList = bottomTabsController.getOpenTradesList();
                if (tradesList != null) {
                    brokerPendingCount = tradesList.size();
                }
            }
            if (brokerPendingCount == 0) {
                // Broker says no pending orders — clear all local pending, but not while
                // any of them was created within the grace period.
                long nowSec = System.currentTimeMillis() / 1000;
                // Example: an order created at second 1000 and checked at 1007 has age 7, which is
                // under 10, so noneInGrace turns false and nothing is cleared this time; from 1010
                // on it no longer blocks clearing.
                long graceSec = 10; // grace period: don't clear while an order is younger than 10s
                boolean noneInGrace = true;
                // Iterating a synchronizedList needs the list's own monitor. Holding it across
                // both the grace check and the clear keeps orderSendAsync's add from landing
                // between them.
                synchronized (localPendingOrders) {
                    for (LocalPendingOrder lpo : localPendingOrders) {
                        if (!lpo.isHistory && (nowSec - lpo.openTime) < graceSec) {
                            noneInGrace = false; // found an order still within the grace period
                            break;
                        }
                    }
                    if (noneInGrace && !localPendingOrders.isEmpty()) {
                        System.out.println("🧹 Sync: Broker shows 0 orders - clearing stale local pending orders");
                        // Each still-active entry is flagged and has its chart line removal queued
                        // first; removeIf then drops every flagged entry, including ones flagged
                        // earlier.
                        for (LocalPendingOrder local : localPendingOrders) {
                            if (!local.isHistory) {
                                local.isHistory = true;
                                notifyPendingOrderRemoved(local.symbol, local.ticket);
                            }
                        }
                        localPendingOrders.removeIf(p -> p.isHistory);
                    }
                }
            }
            // If broker count > 0, do NOT clear
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Partial cleanup — only removes local pending orders when the broker's
     * actual count tells us to.
     * If brokerPendingCount == 0, all local pending orders are stale → remove all.
     * Otherwise only the local orders that exceed the broker count are removed,
     * oldest first.
     */
    public void notifyPendingOrdersDeleted(int brokerPendingCount) {
        // The list monitor is held for the whole reconciliation, so the count and the removals see
        // one consistent list.
        synchronized (localPendingOrders) {
            if (brokerPendingCount == 0) {
                // Broker says ZERO pending orders — clear ALL local pending
                for (LocalPendingOrder local : localPendingOrders) {
                    if (!local.isHistory) {
                        local.isHistory = true;
                        notifyPendingOrderRemoved(local.symbol, local.ticket);
                    }
                }
                // clear also drops entries already flagged as history, so the list is empty
                // afterwards.
                localPendingOrders.clear();
                System.out.println("🧹 All local pending orders cleared (0 remaining in UI)");
            } else {
                // Broker has some pending orders — remove only excess local ones
                int localActiveCount = 0;
                for (LocalPendingOrder lo : localPendingOrders) {
                    if (!lo.isHistory) localActiveCount++;
                }
                // Example: 5 active local orders and brokerPendingCount 3 give toRemove 2. The
                // iterator walks in insertion order, so the two oldest active entries are flagged,
                // notified and removed; history entries are skipped and not counted.
                if (localActiveCount > brokerPendingCount) {
                    int toRemove = localActiveCount - brokerPendingCount;
                    java.util.Iterator<LocalPendingOrder> it = localPendingOrders.iterator();
                    int removed = 0;
                    while (it.hasNext() && removed < toRemove) {
                        LocalPendingOrder local = it.next();
                        if (!local.isHistory) {
                            local.isHistory = true;
                            notifyPendingOrderRemoved(local.symbol, local.ticket);
                            // Removal goes through the iterator, because removing through the list
                            // during iteration would throw ConcurrentModificationException.
                            it.remove();
                            removed++;
                        }
                    }
                    System.out.println("🧹 Removed " + removed + " local pending orders (" + brokerPendingCount + " remaining in UI)");
                }
            }
        }
        // A selected local order is dropped on every call, even when nothing was removed; a
        // selected real trade is kept.
        selectedLocalOrder = null;
    }

    /**
     * Update cached account data directly and forward it to the BSL engine.
     */
    public void updateCachedAccountData(double balance, double equity, double freeMargin, 
                                         double margin, double profit, int leverage, String currency) {
        // The five money values are overwritten unconditionally, zeros included. Leverage and
        // currency keep their cached values unless the new value is positive or non-empty.
        cachedBalance = balance;
        cachedEquity = equity;
        cachedFreeMargin = freeMargin;
        cachedMargin = margin;
        cachedProfit = profit;
        if (leverage > 0) cachedLeverage = leverage;
        if (currency != null && !currency.isEmpty()) cachedCurrency = currency;
        
        // The same figures are pushed into the BSL engine, so scripts that read account data from
        // the engine see what this bridge caches.
        BSLEngine.getInstance().updateAccountData(balance, equity, freeMargin, margin, profit);
    }
    
    /**
     * Overload without leverage/currency — keeps the cached values.
     */
    public void updateCachedAccountData(double balance, double equity, double freeMargin, double margin, double profit) {
        // Passing the cached leverage and currency back in makes the guarded assignments in the
        // main overload rewrite them with their own values.
        updateCachedAccountData(balance, equity, freeMargin, margin, profit, cachedLeverage, cachedCurrency);
    }
    
    /**
     * Defaults apply until setCurrentSymbol or setCurrentPeriod is called. getPoint, getDigits,
     * getAsk, getBid and the batch close all read currentSymbol.
     */
    private String currentSymbol = "EURUSD";
    private int currentPeriod = 60;
    
    /**
     * Selection state written by orderSelect and read by the order getters. Every caller of the
     * singleton shares this one selection.
     */
    private Trade selectedTrade = null;
    private int selectedIndex = -1;
    private int selectedPool = 0;
    
    /**
     * Set by each order path before it returns and read through getLastError. 0 follows a
     * successful call; every other value is a code assigned in that path.
     */
    private int lastError = 0;
    
    /**
     * Non-null while the 5-second refresh is scheduled. startAccountDataRefresh uses it to avoid
     * scheduling twice, and stopAccountDataRefresh cancels it.
     */
    private ScheduledFuture<?> accountRefreshFuture;
    
    private BSLTradingBridge() {
        this.tradingManager = TradingIntegrationManager.getInstance();
        startAntiDuplicateCleanup(); // start periodic cleanup of anti-duplicate caches
    }
    
    /**
     * Replacing the controller repeats the initial cache fill. The refresh loop is started only
     * once, because startAccountDataRefresh returns early while one is scheduled.
     */
    public void setBottomTabsController(BottomTabsAreaController controller) {
        this.bottomTabsController = controller;
        System.out.println("✅ BSLTradingBridge: BottomTabsController connected");
        
        if (controller != null) {
            try {
                // Read on the caller's thread, unlike the periodic refresh, which reads on the
                // JavaFX thread. A null currency is stored as USD.
                AccountDetails initialDetails = controller.getCurrentAccountDetails();
                if (initialDetails != null) {
                    updateCachedAccountData(
                        initialDetails.getBalance(),
                        initialDetails.getEquity(),
                        initialDetails.getFreeMargin(),
                        initialDetails.getMargin(),
                        initialDetails.getProfit(),
                        initialDetails.getLeverageAsInt(),
                        initialDetails.getCurrency() != null ? initialDetails.getCurrency() : "USD"
                    );
                    System.out.println("✅ BSLTradingBridge: Account data cached - Balance=" + 
                        initialDetails.getBalance() + " FreeMargin=" + initialDetails.getFreeMargin());
                } else {
                    System.out.println("⚠️ BSLTradingBridge: AccountDetails is null at connect time - will refresh later");
                }
            } catch (Exception e) {
                System.err.println("⚠️ BSLTradingBridge: Could not cache initial account data: " + e.getMessage());
            }
            
            // Started after the first fill so the 5-second loop keeps the cache current. A null
            // controller skips both the fill and the loop.
            startAccountDataRefresh();
        }
    }
    
    public boolean isReady() {
        // Each order path checks this first and rejects the call when it is false.
        return tradingManager != null && tradingManager.isIntegrationActive();
    }
    
    /**
     * Blocks the caller until the JavaFX thread has read the controller, or for at most 2 seconds.
     * The result of await is ignored, so on timeout the method returns with the cache unchanged
     * while the queued read still runs later.
     */
    public void refreshAccountDataFromFXThread() {
        if (bottomTabsController == null) {
            System.out.println("⚠️ BSLTradingBridge: bottomTabsController is NULL - cannot refresh account data");
            return;
        }
        
        try {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                    
                    if (details != null) {
                        updateCachedAccountData(
                            details.getBalance(),
                            details.getEquity(),
                            details.getFreeMargin(),
                            details.getMargin(),
                            details.getProfit(),
                            details.getLeverageAsInt(),
                            details.getCurrency() != null ? details.getCurrency() : "USD"
                        );
                        System.out.println("✅ BSLTradingBridge: Account data refreshed from FX thread - " +
                            "Balance=" + details.getBalance() + " FreeMargin=" + details.getFreeMargin() + " Equity=" + details.getEquity());
                    } else {
                        System.out.println("⚠️ BSLTradingBridge: getCurrentAccountDetails() returned null");
                    }
                } catch (Exception e) {
                    System.err.println("❌ BSLTradingBridge: Error refreshing account data: " + e.getMessage());
                } finally {
                    // countDown sits in finally so the waiting thread is released even when
                    // reading the details throws.
                    latch.countDown();
                }
            });
            latch.await(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.err.println("❌ BSLTradingBridge: refreshAccountDataFromFXThread failed: " + e.getMessage());
        }
    }
    
    /**
     * One daemon thread queues a JavaFX read every 5 s after a 1 s delay. Only a positive balance
     * is cached, so a zero balance from an account that is not yet loaded does not overwrite good
     * values in this path.
     */
    public void startAccountDataRefresh() {
        if (accountRefreshFuture != null) return;
        
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BSL-AccountRefresh");
            t.setDaemon(true);
            return t;
        });
        
        accountRefreshFuture = executor.scheduleAtFixedRate(() -> {
            try {
                if (bottomTabsController != null) {
                    Platform.runLater(() -> {
                        try {
                            AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                            if (details != null && details.getBalance() > 0) {
                            // The five-argument overload keeps leverage and currency as they were
                            // first cached.
                            updateCachedAccountData(
                                details.getBalance(),
                                details.getEquity(),
                                details.getFreeMargin(),
                                details.getMargin(),
                                details.getProfit()
                            );
                            }
                        } catch (Exception e) {
                            // Silently ignore
                        }
                    });
                }
            } catch (Exception e) {
                // Silently ignore
            }
        }, 1, 5, TimeUnit.SECONDS);
        
        System.out.println("✅ BSLTradingBridge: Account data refresh started (every 5s)");
    }
    
    public void stopAccountDataRefresh() {
        if (accountRefreshFuture != null) {
            // cancel(false) lets a running tick finish. The executor thread itself is not shut
            // down, and resetting the field lets startAccountDataRefresh schedule again on a new
            // executor.
            accountRefreshFuture.cancel(false);
            accountRefreshFuture = null;
        }
    }
    
    public void setCurrentSymbol(String symbol) { this.currentSymbol = symbol; }
    public void setCurrentPeriod(int period) { this.currentPeriod = period; }
    
    @Override
    public String getSymbol() { return currentSymbol; }
    
    @Override
    public int getPeriod() { return currentPeriod; }
    
    /**
     * Reads the last cached tick for currentSymbol. 0.0 means no tick has been cached, and
     * orderProfit treats a non-positive bid that way.
     */
    @Override
    public double getAsk() {
        com.zalronix.chart.integration.TradingIntegrationManager.PriceTick tick = 
            tradingManager.getLastTickFromCache(currentSymbol);
        return tick != null ? tick.ask : 0.0;
    }
    
    @Override
    public double getBid() {
        com.zalronix.chart.integration.TradingIntegrationManager.PriceTick tick = 
            tradingManager.getLastTickFromCache(currentSymbol);
        return tick != null ? tick.bid : 0.0;
    }
    
    /**
     * These symbol-specific variants let orderProfit price any trade and look up conversion pairs
     * such as USDJPY, whatever currentSymbol is.
     */
    public double getAsk(String symbol) {
        com.zalronix.chart.integration.TradingIntegrationManager.PriceTick tick = 
            tradingManager.getLastTickFromCache(symbol);
        return tick != null ? tick.ask : 0.0;
    }
    
    public double getBid(String symbol) {
        com.zalronix.chart.integration.TradingIntegrationManager.PriceTick tick = 
            tradingManager.getLastTickFromCache(symbol);
        return tick != null ? tick.bid : 0.0;
    }
    
    /**
     * Chosen by substring of currentSymbol in this order: JPY, then gold, then silver, else
     * five-digit FX. Example: USDJPY gives 0.001, XAUUSD gives 0.01 and EURUSD gives 0.00001.
     */
    @Override
    public double getPoint() {
        if (currentSymbol.contains("JPY")) return 0.001;
        if (currentSymbol.contains("XAU") || currentSymbol.contains("GOLD")) return 0.01;
        if (currentSymbol.contains("XAG") || currentSymbol.contains("SILVER")) return 0.001;
        return 0.00001;
    }
    
    /**
     * Matches getPoint branch by branch, so in each case the point equals 10 to the power of minus
     * digits.
     */
    @Override
    public int getDigits() {
        if (currentSymbol.contains("JPY")) return 3;
        if (currentSymbol.contains("XAU") || currentSymbol.contains("GOLD")) return 2;
        if (currentSymbol.contains("XAG") || currentSymbol.contains("SILVER")) return 3;
        return 5;
    }
    
    /**
     * The shift argument is not used; every shift returns the current bid from getBid.
     */
    @Override
    public double getOpen(int shift) {
        return getBid();
    }
    
    @Override
    public double getHigh(int shift) {
        // High and low come from the cached tick when it carries them and otherwise equal the
        // current bid; shift is not used.
        com.zalronix.chart.integration.TradingIntegrationManager.PriceTick tick = 
            tradingManager.getLastTickFromCache(currentSymbol);
        return (tick != null && tick.high != null) ? tick.high : getBid();
    }
    
    @Override
    public double getLow(int shift) {
        com.zalronix.chart.integration.TradingIntegrationManager.PriceTick tick = 
            tradingManager.getLastTickFromCache(currentSymbol);
        return (tick != null && tick.low != null) ? tick.low : getBid();
    }
    
    @Override
    public double getClose(int shift) {
        return getBid();
    }
    
    @Override
    public long getVolume(int shift) {
        return 0;
    }
    
    /**
     * Returns the current epoch second for every shift.
     */
    @Override
    public long getTime(int shift) {
        return System.currentTimeMillis() / 1000;
    }
    
    /**
     * A fixed count of 1000 is reported whatever the symbol or history.
     */
    @Override
    public int getBars() {
        return 1000;
    }
    
    /**
     * Volatile because the refresh thread, the JavaFX thread and robot threads all write and read
     * them. The zero defaults make the getters below consult the controller until a positive value
     * has been cached.
     */
    private volatile double cachedBalance = 0;
    private volatile double cachedEquity = 0;
    private volatile double cachedFreeMargin = 0;
    private volatile double cachedMargin = 0;
    private volatile double cachedProfit = 0;
    /**
     * Used until the controller reports a positive leverage or a non-empty currency.
     */
    private volatile int cachedLeverage = 100;
    private volatile String cachedCurrency = "USD";
    
    /**
     * A positive cached balance wins. Only when the cache is zero does it read the controller
     * directly on the caller's thread, caching a positive result; exceptions are swallowed and the
     * cached zero is returned.
     */
    @Override
    public double getAccountBalance() {
        if (cachedBalance > 0) return cachedBalance;
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null && details.getBalance() > 0) {
                    cachedBalance = details.getBalance();
                    return details.getBalance();
                }
            }
        } catch (Exception e) {}
        return cachedBalance;
    }
    
    /**
     * Same pattern for equity: a zero cache triggers a direct read, and only a positive equity is
     * cached.
     */
    @Override
    public double getAccountEquity() {
        if (cachedEquity > 0) return cachedEquity;
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null && details.getEquity() > 0) {
                    cachedEquity = details.getEquity();
                    return details.getEquity();
                }
            }
        } catch (Exception e) {}
        return cachedEquity;
    }
    
    /**
     * Same pattern for free margin: a zero cache triggers a direct read, and only a positive value
     * is cached.
     */
    @Override
    public double getAccountFreeMargin() {
        if (cachedFreeMargin > 0) return cachedFreeMargin;
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null && details.getFreeMargin() > 0) {
                    cachedFreeMargin = details.getFreeMargin();
                    return details.getFreeMargin();
                }
            }
        } catch (Exception e) {}
        return cachedFreeMargin;
    }
    
    /**
     * Margin, unlike the getters above, is read live from the controller first and taken from the
     * cache only as a fallback, so a real zero margin is returned as is.
     */
    public double getAccountMargin() {
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null) {
                    return details.getMargin();
                }
            }
        } catch (Exception e) {}
        return cachedMargin;
    }
    
    /**
     * Live leverage wins when positive; otherwise the cached value is used, 100 by default.
     */
    public int getAccountLeverage() {
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null) {
                    int lev = details.getLeverageAsInt();
                    if (lev > 0) return lev;
                }
            }
        } catch (Exception e) {}
        return cachedLeverage;
    }
    
    /**
     * Live currency wins when present; the cached value, USD by default, covers a missing
     * controller or null details.
     */
    @Override
    public String getAccountCurrency() {
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null && details.getCurrency() != null) {
                    return details.getCurrency();
                }
            }
        } catch (Exception e) {}
        return cachedCurrency;
    }
    
    /**
     * Every non-digit is stripped before parsing. Example: "AB-1234" becomes 1234. A string with
     * no digits becomes empty, so parseLong throws and 0 is returned, as for a null account
     * number.
     */
    @Override
    public long getAccountNumber() {
        String accountNum = tradingManager.getCurrentSessionAccountNumber();
        if (accountNum != null) {
            try {
                return Long.parseLong(accountNum.replaceAll("[^0-9]", ""));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * Profit is read live first; the cached value covers a missing controller, null details or an
     * exception.
     */
    public double getAccountProfit() {
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null) {
                    return details.getProfit();
                }
            }
        } catch (Exception e) {}
        return cachedProfit;
    }
    
    /**
     * orderSend WITHOUT magic — delegates to the 9-param version with magic=0.
     */
    @Override
    public long orderSend(String symbol, int type, double volume, double price, int slippage, 
                          double stopLoss, double takeProfit, String comment) {
        // Magic 0 also means the comment gets no _MAGIC_ suffix and the cooldown key ends in "|0".
        return orderSend(symbol, type, volume, price, slippage, stopLoss, takeProfit, comment, 0);
    }
    
    /**
     * Send an order through TradingIntegrationManager and wait for the server's ticket.
     */
    public long orderSend(String symbol, int type, double volume, double price, int slippage, 
                          double stopLoss, double tp, String comment, int magic) {
        // Blocks the caller for up to RESPONSE_TIMEOUT_MS. The checks run in a fixed order
        // (readiness, volume, symbol, pending cap, cooldown), so the first failing check decides
        // lastError and no payload is built.
        long startMs = System.currentTimeMillis();
        if (!isReady()) {
            lastError = 4106;
            System.out.println("[ROBOT-LOG] ❌ OrderSend REJECTED (bridge not ready) symbol=" + symbol);
            return -1;
        }

        // Reject non-positive volume before anything is sent.
        if (volume <= 0) {
            lastError = 4107;
            System.out.println("[ROBOT-LOG] ❌ OrderSend REJECTED (volume<=0: " + volume + ") symbol=" + symbol);
            return -1;
        }
        
        if (symbol == null || symbol.isEmpty()) {
            lastError = 4107;
            System.out.println("[ROBOT-LOG] ❌ OrderSend REJECTED (empty symbol)");
            return -1;
        }

        // Enforce MAX_PENDING_ORDERS outstanding requests.
        if (pendingOrderResponses.size() >= MAX_PENDING_ORDERS) {
            lastError = 4108;
            System.out.println("[ROBOT-LOG] ⚠️ OrderSend REJECTED (pending=" + pendingOrderResponses.size() + ")");
            return -1;
        }

        // Same (symbol|direction|magic) OPEN cooldown: a 2nd open with the same key
        // within OPEN_COOLDOWN_MS is dropped.
        String openKey = symbol + "|" + (type == 0 || type == 2 || type == 4 ? "BUY" : "SELL") + "|" + magic;
        // Example of the key built above: EURUSD with type 2 and magic 7 gives "EURUSD|BUY|7".
        // Types 0, 2 and 4 map to BUY, and every other type to SELL. nowMs is captured once, so
        // the stamp and the later conditional removes use the same value.
        long nowMs = System.currentTimeMillis();
        boolean[] allowed = {false};
        long[] prevOpenMs = {0L};
        // compute runs atomically per key, so two threads sending the same key cannot both pass;
        // the second sees an age under 200 ms and leaves the first stamp in place. One-element
        // arrays carry results out of the lambda. Example: a stamp at 1000 and a call at 1150 is
        // absorbed with 50 ms remaining; a call at 1200 passes.
        recentlyOpenedKeys.compute(openKey, (k, prev) -> {
            if (prev != null && (nowMs - prev) < OPEN_COOLDOWN_MS) {
                // Hit cooldown — keep prev unchanged so the legitimate
                // (first) open window stays valid
                prevOpenMs[0] = prev;
                allowed[0] = false;
                return prev;
            }
            allowed[0] = true;
            return nowMs;
        });
        if (!allowed[0]) {
            lastError = 4108;
            long agoMs = (nowMs - prevOpenMs[0]);
            System.out.println("[ROBOT-LOG] 🔒 OrderSend ABSORBED (cooldown/in-flight "
                + (OPEN_COOLDOWN_MS - agoMs) + "ms remaining) key=" + openKey
                + " — preventing duplicate rapid-fire open");
            return -1;
        }
        
        try {
            // The order id joins the send millisecond with the calling thread's id.
            // onOrderResponse must report back under exactly this id to wake this call.
            String orderId = "EA_" + System.currentTimeMillis() + "_" + Thread.currentThread().getId();
            
            String orderTypeStr = (type == 0 || type == 2 || type == 4) ? "BUY" : "SELL";
            
            // A null comment becomes "BSL Robot", and a non-zero magic is appended as _MAGIC_ plus
            // the number; parseMagicFromComment and resolveTradeMagic later read that marker back.
            // Example: comment "grid" with magic 42 becomes "grid_MAGIC_42".
            String fullComment = comment != null ? comment : "BSL Robot";
            if (magic != 0) {
                fullComment += "_MAGIC_" + magic;
            }
            
            Map<String, Object> orderPayload = new LinkedHashMap<>();
            orderPayload.put("orderId", orderId);
            orderPayload.put("symbol", symbol);
            orderPayload.put("type", orderTypeStr);
            // Types 0 and 1 are sent as Market. Types 2 to 5 get their names from
            // getOrderTypeForPayload, which also maps any other type to Market.
            String orderType = (type <= 1) ? "Market" : getOrderTypeForPayload(type);
            orderPayload.put("orderType", orderType);
            orderPayload.put("volume", volume);
            orderPayload.put("price", price);
            orderPayload.put("stopLoss", stopLoss);
            orderPayload.put("takeProfit", tp);
            orderPayload.put("comment", fullComment);
            orderPayload.put("timestamp", System.currentTimeMillis());
            
            System.out.println("[ROBOT-LOG] 📤 OrderSend orderId=" + orderId + " symbol=" + symbol
                + " type=" + orderTypeStr + " volume=" + volume + " price=" + price
                + " sl=" + stopLoss + " tp=" + tp + " magic=" + magic);
            
            CompletableFuture<Long> responseFuture = new CompletableFuture<>();
            // The future is registered before sending, so a response that arrives before get is
            // called still completes it.
            pendingOrderResponses.put(orderId, responseFuture);
            
            boolean sent = tradingManager.sendTradeExecution(orderPayload);
            
            if (!sent) {
                pendingOrderResponses.remove(orderId);
                // Roll back the cooldown — send never went out, so don't block
                // the next legitimate open.
                recentlyOpenedKeys.remove(openKey, nowMs);
                // The cooldown removal just above passes nowMs, so it deletes only this call's own
                // stamp and leaves alone a newer stamp written by another call.
                lastError = 4109;
                System.out.println("[ROBOT-LOG] ❌ OrderSend SEND_FAILED orderId=" + orderId);
                return -1;
            }
            
            try {
                // get waits for onOrderResponse, which completes the future with the server ticket
                // on success or with -1 on failure. A ticket of 0 or less counts as a rejection.
                Long ticket = responseFuture.get(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                long elapsed = System.currentTimeMillis() - startMs;
                if (ticket != null && ticket > 0) {
                    lastError = 0;
                    // SUCCESS — re-stamp the cooldown so it starts when the
                    // execution is confirmed, not when it was sent.
                    recentlyOpenedKeys.put(openKey, System.currentTimeMillis());
                    System.out.println("[ROBOT-LOG] ✅ OrderSend SUCCESS orderId=" + orderId + " ticket=" + ticket + " elapsed=" + elapsed + "ms");
                    return ticket;
                } else {
                    // Server rejected — drop the cooldown so the next
                    // attempt isn't blocked.
                    recentlyOpenedKeys.remove(openKey, nowMs);
                    // As on the failed send, the conditional removal above frees the key only if
                    // this call's stamp is still the stored one.
                    lastError = 4110;
                    System.out.println("[ROBOT-LOG] ❌ OrderSend REJECTED orderId=" + orderId + " symbol=" + symbol + " volume=" + volume + " elapsed=" + elapsed + "ms (server returned no ticket)");
                    return -1;
                }
            } catch (TimeoutException e) {
                // On timeout the future is removed, so a late onOrderResponse has nothing to
                // complete; it still records a successful ticket in orderIdToRealTicket.
                pendingOrderResponses.remove(orderId);
                // Timeout — drop the cooldown.
                recentlyOpenedKeys.remove(openKey, nowMs);
                lastError = 4110;
                long elapsed = System.currentTimeMillis() - startMs;
                System.out.println("[ROBOT-LOG] ⏱️ OrderSend TIMEOUT orderId=" + orderId + " symbol=" + symbol + " volume=" + volume + " lots elapsed=" + elapsed + "ms — returning FAILURE");
                return -1;
            }
            
        } catch (Exception e) {
            // Exception — drop the cooldown.
            recentlyOpenedKeys.remove(openKey, nowMs);
            // Any other exception, including an interrupt while waiting in get, ends here after
            // the call's own cooldown stamp is removed.
            lastError = 4110;
            System.err.println("[ROBOT-LOG] ❌ OrderSend EXCEPTION symbol=" + symbol + " error=" + e.getMessage());
            return -1;
        }
    }
    
    /**
     * Asynchronous orderSend: records a local pending order, returns its local ticket
     * immediately and sends the order to the server in the background.
     */
    public long orderSendAsync(String symbol, int type, double volume, double price, 
                               int slippage, double sl, double tp, String comment, int magic) {
        // Returns a local ticket without waiting for the server. The only rejections are
        // readiness, volume, symbol and the shared cooldown, and failures on the background send
        // do not reach lastError.
        if (!isReady()) {
            lastError = 4106;
            return -1;
        }
        
        if (volume <= 0) {
            lastError = 4107;
            System.out.println("❌ OrderSendAsync REJECTED: Volume <= 0 (" + volume + ") for " + symbol);
            return -1;
        }
        
        if (symbol == null || symbol.isEmpty()) {
            lastError = 4107;
            System.out.println("❌ OrderSendAsync REJECTED: Empty symbol");
            return -1;
        }

        // Async path enforces the SAME cooldown: same 200ms window,
        // same (symbol|direction|magic) key.
        String asyncOpenKey = symbol + "|" + (type == 0 || type == 2 || type == 4 ? "BUY" : "SELL") + "|" + magic;
        // Uses the same recentlyOpenedKeys map and key format as orderSend, so a synchronous and
        // an asynchronous open with the same symbol, direction and magic also block each other
        // within 200 ms.
        long nowMs = System.currentTimeMillis();
        boolean[] allowed = {false};
        long[] prevMs = {0L};
        recentlyOpenedKeys.compute(asyncOpenKey, (k, prev) -> {
            if (prev != null && (nowMs - prev) < OPEN_COOLDOWN_MS) {
                prevMs[0] = prev;
                allowed[0] = false;
                return prev;
            }
            allowed[0] = true;
            return nowMs;
        });
        if (!allowed[0]) {
            lastError = 4108;
            long agoMs = nowMs - prevMs[0];
            System.out.println("[ROBOT-LOG] 🔒 OrderSendAsync ABSORBED (cooldown "
                + (OPEN_COOLDOWN_MS - agoMs) + "ms remaining) key=" + asyncOpenKey);
            return -1;
        }
        
        // Generate unique local ticket immediately
        long optimisticTicket = asyncTicketCounter.incrementAndGet();
        
        // Track the order locally so OrderSelect can find it
        LocalPendingOrder localPending = new LocalPendingOrder(
            optimisticTicket, symbol, type, volume, price, sl, tp, comment, magic);
        // The local order is added before the background send starts, so orderSelect and
        // ordersTotal see it as soon as this method returns. Tickets come from asyncTicketCounter,
        // and the first one is 100001.
        localPendingOrders.add(localPending);
        
        System.out.println("⚡ [BSL Robot] Async OrderSend: " + getOrderTypeForPayload(type) + " " + symbol + " @ " + price + " SL=" + sl + " TP=" + tp + " | Ticket: " + optimisticTicket);
        
        // Stagger the sends by ticket so bursts don't share a timestamp
        long staggerMs = (optimisticTicket % 10) * 50;  // 0-450ms stagger per order
        
        // Send to server for actual processing (async)
        CompletableFuture.runAsync(() -> {
            // The stagger computed above comes from the ticket's last digit: ticket 100007 waits 7
            // × 50 = 350 ms and ticket 100010 sends at once, so ten consecutive tickets spread
            // over 0 to 450 ms.
            try {
                if (staggerMs > 0) {
                    Thread.sleep(staggerMs);
                }
                
                // This order id uses the local ticket instead of the thread id, and nothing is
                // registered in pendingOrderResponses, so no caller waits for the reply.
                String orderId = "EA_" + System.currentTimeMillis() + "_" + optimisticTicket;
                String orderTypeStr;
                // Unlike orderSend, the type field carries the full pending-order name. A type
                // outside 0 to 5 falls to the default branch and is sent as SELL, since its check
                // for 0 cannot match there.
                switch (type) {
                    case 2: orderTypeStr = "BUY_LIMIT"; break;
                    case 3: orderTypeStr = "SELL_LIMIT"; break;
                    case 4: orderTypeStr = "BUY_STOP"; break;
                    case 5: orderTypeStr = "SELL_STOP"; break;
                    case 0: orderTypeStr = "BUY"; break;
                    case 1: orderTypeStr = "SELL"; break;
                    default: orderTypeStr = (type == 0) ? "BUY" : "SELL"; break;
                }
                
                Map<String, Object> orderPayload = new LinkedHashMap<>();
                orderPayload.put("orderId", orderId);
                orderPayload.put("symbol", symbol);
                orderPayload.put("type", orderTypeStr);
                orderPayload.put("orderType", getOrderTypeForPayload(type));
                orderPayload.put("volume", volume);
                orderPayload.put("price", price);
                orderPayload.put("stopLoss", sl);
                orderPayload.put("takeProfit", tp);
                orderPayload.put("comment", (comment != null ? comment : "BSL Robot") + (magic != 0 ? "_MAGIC_" + magic : ""));
                orderPayload.put("timestamp", System.currentTimeMillis());
                orderPayload.put("source", "BSL_ROBOT");
                
                // Server will process; if the send did not go out, undo the local order and cooldown
                if (!tradingManager.sendTradeExecution(orderPayload)) {
                    // A send that does not go out undoes the optimistic state: the cooldown stamp,
                    // the local order and its chart line.
                    recentlyOpenedKeys.remove(asyncOpenKey, nowMs);
                    localPending.isHistory = true;
                    localPendingOrders.remove(localPending);
                    notifyPendingOrderRemoved(symbol, optimisticTicket);
                    System.err.println("❌ Async OrderSend not sent: ticket " + optimisticTicket);
                }
                
            } catch (Exception e) {
                // If the async send threw, allow the next open by dropping the cooldown.
                recentlyOpenedKeys.remove(asyncOpenKey, nowMs);
                System.err.println("❌ Async OrderSend failed: " + e.getMessage());
            }
        });
        
        // Notify chart to draw pending order line (SL/TP)
        notifyPendingOrderPlaced(symbol, optimisticTicket, type, price, sl, tp);
        
        // lastError is 0 and the local ticket is returned even though the send may still fail on
        // the background thread.
        lastError = 0;
        return optimisticTicket;
    }
    
    /**
     * Get active local pending orders, optionally filtered by symbol.
     */
    public List<LocalPendingOrder> getLocalPendingOrders(String symbol) {
        // Returns a new list built under the list's lock, but the entries are shared objects, so
        // field changes made by a caller are seen by the bridge. A null symbol selects every
        // active order.
        List<LocalPendingOrder> result = new ArrayList<>();
        synchronized (localPendingOrders) {
            for (LocalPendingOrder lo : localPendingOrders) {
                if (!lo.isHistory && (symbol == null || lo.symbol.equals(symbol))) {
                    result.add(lo);
                }
            }
        }
        return result;
    }
    
    /**
     * Clear the local pending orders of one symbol.
     */
    public void clearLocalPendingOrders(String symbol) {
        // Notify chart to remove their pending order lines
        synchronized (localPendingOrders) {
            // Chart lines are removed only for active entries, while removeIf drops every entry of
            // the symbol, history ones included.
            for (LocalPendingOrder lo : localPendingOrders) {
                if (!lo.isHistory && lo.symbol.equals(symbol)) {
                    notifyPendingOrderRemoved(lo.symbol, lo.ticket);
                }
            }
            localPendingOrders.removeIf(lo -> lo.symbol.equals(symbol));
        }
        // The volatile field is read once into a local, so the null check and the symbol
        // comparison use the same object.
        LocalPendingOrder selected = selectedLocalOrder;
        if (selected != null && selected.symbol.equals(symbol)) selectedLocalOrder = null;
    }
    
    /**
     * Close an order via TradingIntegrationManager and wait for the server's confirmation.
     * Duplicates are absorbed via the recently-closed cache and the in-flight lock.
     */
    @Override
    public boolean orderClose(long ticket, double lots, double price, int slippage) {
        // Returns true without sending when gate 1 or gate 2 absorbs the call, so true means
        // closed or already being closed, not that this call closed it. Otherwise it blocks for up
        // to CLOSE_RESPONSE_TIMEOUT_MS.
        long startMs = System.currentTimeMillis();
        if (!isReady()) {
            lastError = 4106;
            System.out.println("[ROBOT-LOG] ❌ OrderClose REJECTED (bridge not ready) ticket=" + ticket);
            return false;
        }
        String ticketStr = String.valueOf(ticket);

        // GATE 1: Already closed this ticket recently? → silently succeed.
        Long lastCloseMs = recentlyClosedTickets.get(ticketStr);
        // Example: a ticket closed 12000 ms ago is absorbed. One closed 31000 ms ago is past
        // RECENTLY_CLOSED_TTL_MS, so its entry is removed here and the close proceeds.
        if (lastCloseMs != null) {
            long agoMs = System.currentTimeMillis() - lastCloseMs;
            if (agoMs < RECENTLY_CLOSED_TTL_MS) {
                System.out.println("[ROBOT-LOG] 🔒 OrderClose ABSORBED (recently closed " + agoMs + "ms ago) ticket=" + ticket);
                lastError = 0;
                return true;
            }
            recentlyClosedTickets.remove(ticketStr);
        }

        // GATE 2: close already IN-FLIGHT for this ticket? → silently succeed.
        boolean inFlightAdded = inFlightAcquire(ticketStr);
        // Absorbed callers get true even though the first close may still fail; only the caller
        // holding the lock sees the real outcome.
        if (!inFlightAdded) {
            System.out.println("[ROBOT-LOG] 🔒 OrderClose ABSORBED (in-flight) ticket=" + ticket);
            lastError = 0;
            return true;
        }

        // Cleared only on the timeout path, which hands the lock over to the late-confirmation
        // task and onCloseResponse; every other exit releases it in finally.
        boolean releaseInFlight = true;
        try {
            String accountNumber = tradingManager.getCurrentSessionAccountNumber();
            
            System.out.println("[ROBOT-LOG] 📤 OrderClose ticket=" + ticket + " volume=" + (lots > 0 ? lots : "FULL") + " price=" + price);
            
            // Wait for the server's ACK through this future
            CompletableFuture<Boolean> closeResponseFuture = new CompletableFuture<>();
            // Registered before the send so an immediate reply from the server completes this
            // future.
            pendingCloseResponses.put(ticketStr, closeResponseFuture);
            
            boolean sent;
            // Positive lots go out as a partial close through their own call. Zero or negative
            // lots build a full-close payload with no volume, and orderDelete relies on this by
            // passing 0.
            if (lots > 0) {
                // PARTIAL CLOSE: send volume in dedicated field
                sent = tradingManager.sendPartialCloseRequest(ticketStr, lots, price, accountNumber);
            } else {
                // FULL CLOSE: no volume field
                Map<String, Object> closePayload = new LinkedHashMap<>();
                closePayload.put("type", "TRADE_CLOSE_REQUEST");
                closePayload.put("ticket", ticketStr);
                closePayload.put("closePrice", price);
                closePayload.put("accountNumber", accountNumber);
                closePayload.put("timestamp", System.currentTimeMillis());
                sent = tradingManager.sendCloseRequest(closePayload);
            }
            
            if (!sent) {
                pendingCloseResponses.remove(ticketStr);
                lastError = 4109;
                System.out.println("[ROBOT-LOG] ❌ OrderClose SEND_FAILED ticket=" + ticket);
                return false;
            }
            
            // Wait for server to CONFIRM the close (up to CLOSE_RESPONSE_TIMEOUT_MS)
            try {
                // onCloseResponse completes this with the server's success flag. A confirmed close
                // is stamped into recentlyClosedTickets so repeats within 30 s are absorbed by
                // gate 1.
                Boolean confirmed = closeResponseFuture.get(CLOSE_RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                long elapsed = System.currentTimeMillis() - startMs;
                if (Boolean.TRUE.equals(confirmed)) {
                    lastError = 0;
                    recentlyClosedTickets.put(ticketStr, System.currentTimeMillis());
                    System.out.println("[ROBOT-LOG] ✅ OrderClose SUCCESS ticket=" + ticket + " elapsed=" + elapsed + "ms");
                    return true;
                } else {
                    lastError = 4108;
                    System.out.println("[ROBOT-LOG] ❌ OrderClose REJECTED ticket=" + ticket + " elapsed=" + elapsed + "ms (server rejected)");
                    return false;
                }
            } catch (TimeoutException te) {
                // No confirmation in time → report failure.
                long elapsed = System.currentTimeMillis() - startMs;
                System.out.println("[ROBOT-LOG] ⏱️ OrderClose TIMEOUT ticket=" + ticket + " elapsed=" + elapsed + "ms (no ACK within " + CLOSE_RESPONSE_TIMEOUT_MS + "ms) → returning FAILURE");
                lastError = 4108;
                // Keep the future in the map and let it complete later if server does respond
                releaseInFlight = false;
                // The background wait gives the server up to 25 more seconds, about 26.5 s after
                // the first wait began, which is within the 30 s in-flight TTL. If the reply
                // comes, onCloseResponse has already released the lock and stamped a success. If
                // it does not, the catch removes only this exact future and releases the lock.
                CompletableFuture.runAsync(() -> {
                    try {
                        Boolean eventuallyConfirmed = closeResponseFuture.get(25000, TimeUnit.MILLISECONDS);
                        if (Boolean.TRUE.equals(eventuallyConfirmed)) {
                            recentlyClosedTickets.put(ticketStr, System.currentTimeMillis());
                        }
                    } catch (Exception ignore) {
                        // Only reached on a second timeout or exception; removes only this
                        // close's own entry and releases the in-flight lock it kept.
                        pendingCloseResponses.remove(ticketStr, closeResponseFuture);
                        inFlightRelease(ticketStr);
                    }
                });
                return false;
            }
            
        } catch (Exception e) {
            // Reached for exceptions from the send calls or from get, such as an interrupt or an
            // ExecutionException; finally still releases the lock.
            lastError = 4110;
            System.err.println("[ROBOT-LOG] ❌ OrderClose EXCEPTION ticket=" + ticket + " error=" + e.getMessage());
            return false;
        } finally {
            // Released on every exit except timeout, where the late-confirmation task or
            // onCloseResponse releases it; removing a missing key is harmless.
            if (inFlightAdded && releaseInFlight) inFlightRelease(ticketStr);
        }
    }
    
    /**
     * Modify SL/TP of an order via sendModifyTrade.
     */
    @Override
    public boolean orderModify(long ticket, double price, double stopLoss, double takeProfit) {
        // Returns true as soon as the request is handed off. Unlike orderClose, it waits for no
        // server confirmation, and the price argument is not used.
        if (!isReady()) {
            lastError = 4106;
            return false;
        }
        
        String ticketStr = String.valueOf(ticket);
        String accountNumber = tradingManager.getCurrentSessionAccountNumber();
        
        System.out.println("📤 OrderModify via TradingIntegrationManager: Ticket #" + ticket);
        System.out.println("   New SL: " + stopLoss + " | New TP: " + takeProfit);
        
        // A stop-loss or take-profit of 0 or less is passed as null rather than as a number.
        boolean sent = tradingManager.sendModifyTrade(ticketStr, 
                                                     stopLoss > 0 ? stopLoss : null, 
                                                     takeProfit > 0 ? takeProfit : null, 
                                                     accountNumber, 
                                                     false);
        
        if (sent) {
            lastError = 0;
            System.out.println("✅ OrderModify SUCCESS");
            return true;
        }
        lastError = 4109;
        return false;
    }
    
    /**
     * Delete a pending order (uses close).
     */
    @Override
    public boolean orderDelete(long ticket) {
        // Check if this is a local pending order - mark as history and remove
        boolean localDeleted = false;
        // Only the first active local order with this ticket is flagged. It stays in the list as
        // history, so readers skip it, but it is not removed here.
        synchronized (localPendingOrders) {
            for (LocalPendingOrder lo : localPendingOrders) {
                if (lo.ticket == ticket && !lo.isHistory) {
                    lo.isHistory = true;
                    System.out.println("✅ Local pending order deleted: " + ticket);
                    // Notify chart to remove the pending order line
                    notifyPendingOrderRemoved(lo.symbol, ticket);
                    localDeleted = true;
                    break;
                }
            }
        }
        if (localDeleted) {
            // Also try sending to server in case it's a real order
            try { orderClose(ticket, 0, 0, 0); } catch (Exception e) { /* ignore */ }
            // Once a local order is found the result is true whatever the server does; orderClose
            // with lots 0 sends a full close and its result is discarded.
            return true;
        }
        return orderClose(ticket, 0, 0, 0);
    }
    
    // =====================================================================
    // BATCH CLOSE-BY-MAGIC
    // =====================================================================
    /**
     * Close all open positions on the current symbol whose magic number matches,
     * in a single batch request.
     * Returns the number of positions in the batch.
     */
    public int closeAllByMagic(int magicNumber) {
        // An order type of -1 turns off the direction filter in closeAllByMagicAndType.
        return closeAllByMagicAndType(magicNumber, -1);
    }

    /** Same as {@link #closeAllByMagic(int)} but narrows to a single trade direction.
     *  @param orderType 0 = buy, 1 = sell, or -1 for both. */
    public int closeAllByMagicAndType(int magicNumber, int orderType) {
        // The return value is the number of tickets put into the request, not the number the
        // server closed. No future is registered for the batch, so the call does not wait for the
        // server.
        long startMs = System.currentTimeMillis();
        if (!isReady()) {
            System.out.println("[ROBOT-LOG] ❌ BatchClose REJECTED (bridge not ready) magic=" + magicNumber);
            return 0;
        }
        if (bottomTabsController == null) {
            System.out.println("[ROBOT-LOG] ❌ BatchClose REJECTED (no controller) magic=" + magicNumber);
            return 0;
        }

        String accountNumber = tradingManager.getCurrentSessionAccountNumber();
        if (accountNumber == null) {
            System.out.println("[ROBOT-LOG] ❌ BatchClose REJECTED (no account) magic=" + magicNumber);
            return 0;
        }

        // Snapshot the open trades list
        java.util.List<Trade> snapshot;
        try {
            java.util.List<Trade> openTrades = bottomTabsController.getOpenTradesList();
            if (openTrades == null || openTrades.isEmpty()) {
                System.out.println("[ROBOT-LOG] ⚠️ BatchClose: openTradesList is empty magic=" + magicNumber);
                return 0;
            }
            // The copy lets the loop below filter a fixed list while other threads may change the
            // controller's list.
            snapshot = new java.util.ArrayList<>(openTrades);
        } catch (Exception ex) {
            System.err.println("[ROBOT-LOG] ❌ BatchClose snapshot failed: " + ex.getMessage());
            return 0;
        }

        // A null currentSymbol becomes empty, which turns off the symbol filter so trades of every
        // symbol can match.
        String symbol = (currentSymbol != null) ? currentSymbol : "";
        java.util.List<java.util.Map<String, Object>> trades = new java.util.ArrayList<>(snapshot.size());
        java.util.List<String> ticketStrs = new java.util.ArrayList<>();
        int totalOpenSeen = snapshot.size();
        int filteredBySymbol = 0;
        int filteredByMagic = 0;
        int filteredByType = 0;
        int filteredByDedup = 0;
        // Filters run in order: symbol, magic, direction, then dedup. Each filtered trade adds to
        // one counter for the diagnostic log, while trades with a null ticket are skipped without
        // counting. Dedup skips tickets closed within 30 s or already locked by orderClose or
        // another batch.
        for (Trade t : snapshot) {
            if (t == null || t.getTicket() == null) continue;
            if (!symbol.isEmpty() && !symbol.equals(t.getSymbol())) { filteredBySymbol++; continue; }
            int tradeMagic = resolveTradeMagic(t);
            if (tradeMagic != magicNumber) { filteredByMagic++; continue; }
            if (orderType >= 0 && resolveTradeType(t) != orderType) { filteredByType++; continue; }
            String ticketStr = String.valueOf(t.getTicket());
            Long lastCloseMs = recentlyClosedTickets.get(ticketStr);
            if (lastCloseMs != null && (System.currentTimeMillis() - lastCloseMs) < RECENTLY_CLOSED_TTL_MS) { filteredByDedup++; continue; }
            // The lock is taken last, so only tickets that will be sent hold one. These locks are
            // released by a failed send, onCloseResponse or the 30 s sweep.
            if (!inFlightAcquire(ticketStr)) { filteredByDedup++; continue; }
            ticketStrs.add(ticketStr);
            java.util.Map<String, Object> ticketEntry = new java.util.LinkedHashMap<>();
            ticketEntry.put("ticket", ticketStr);
            trades.add(ticketEntry);
        }

        if (trades.isEmpty()) {
            System.out.println("[ROBOT-LOG] ⚠️ BatchClose: 0 tickets matched magic=" + magicNumber
                + (orderType >= 0 ? " type=" + orderType : "")
                + " | seen=" + totalOpenSeen + " sym!=" + filteredBySymbol + " mag!=" + filteredByMagic
                + " typ!=" + filteredByType + " dedup=" + filteredByDedup
                + " | currentSymbol=" + symbol);
            // Up to three trades from the snapshot are logged with their resolved magic, to show
            // why none matched.
            int shown = 0;
            for (Trade t : snapshot) {
                if (shown >= 3) break;
                if (t == null) continue;
                System.out.println("[ROBOT-LOG]    sample trade: ticket=" + t.getTicket() + " symbol=" + t.getSymbol()
                    + " type=" + t.getType()
                    + " resolvedMagic=" + resolveTradeMagic(t)
                    + " comment=" + t.getComment());
                shown++;
            }
            return 0;
        }

        java.util.Map<String, Object> request = new java.util.LinkedHashMap<>();
        request.put("type", "TRADE_CLOSE_BATCH_REQUEST");
        request.put("batchId", "bsl-batch-" + System.currentTimeMillis());
        request.put("accountNumber", accountNumber);
        request.put("reason", "BSL robot batch close (magic=" + magicNumber
            + (orderType >= 0 ? ", type=" + orderType : "") + ")");
        request.put("tickets", trades);
        request.put("timestamp", System.currentTimeMillis());

        boolean sent = tradingManager.sendCloseRequest(request);
        if (!sent) {
            // On a failed send every lock taken in the loop is released, so single closes of those
            // tickets are not blocked for 30 s.
            for (String ts : ticketStrs) inFlightRelease(ts);
            System.out.println("[ROBOT-LOG] ❌ BatchClose SEND_FAILED magic=" + magicNumber + " count=" + trades.size());
            return 0;
        }
        long elapsedMs = System.currentTimeMillis() - startMs;
        System.out.println("[ROBOT-LOG] 📤 BatchClose SENT magic=" + magicNumber
            + (orderType >= 0 ? " type=" + orderType : "")
            + " count=" + trades.size() + " buildMs=" + elapsedMs);
        return trades.size();
    }
    
    /**
     * Resolves in order: the ticketMagicMap cache, then the digits right after the first MAGIC_ in
     * the comment. Example: "grid_MAGIC_42x" gives 42. A comment without MAGIC_ gives 0, since
     * there is no trailing-number fallback as in parseMagicFromComment, and a non-numeric ticket
     * also yields 0.
     */
    private int resolveTradeMagic(Trade t) {
        if (t == null || t.getTicket() == null) return 0;
        long ticket;
        try { ticket = Long.parseLong(String.valueOf(t.getTicket())); } catch (NumberFormatException e) { return 0; }
        Integer cached = ticketMagicMap.get(ticket);
        if (cached != null) return cached;
        String cmt = t.getComment();
        if (cmt == null) return 0;
        int idx = cmt.indexOf("MAGIC_");
        if (idx < 0) return 0;
        String tail = cmt.substring(idx + 6);
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < tail.length(); i++) {
            char c = tail.charAt(i);
            // Collection stops at the first non-digit, so a sign or a space right after MAGIC_
            // gives an empty string and a result of 0.
            if (c < '0' || c > '9') break;
            digits.append(c);
        }
        if (digits.length() == 0) return 0;
        // parseInt can still fail when the digits exceed int range, and that case returns 0.
        try { return Integer.parseInt(digits.toString()); } catch (NumberFormatException e) { return 0; }
    }
    
    /** Returns 0 for buy, 1 for sell, or -1 if unknown. */
    private int resolveTradeType(Trade t) {
        // Matches substrings after upper-casing, so "BUY_LIMIT" or "Buy Stop" count as buy; BUY is
        // tested before SELL.
        if (t == null) return -1;
        String type = t.getType();
        if (type == null) return -1;
        String upper = type.toUpperCase();
        if (upper.contains("BUY"))  return 0; // BUY
        if (upper.contains("SELL")) return 1; // SELL
        return -1;
    }
    
    /**
     * Filled by registerTicketMagic and by magic parsed in orderSelect and orderMagicNumber.
     * resolveTradeMagic and orderMagicNumber read it first, so a known magic wins over comment
     * parsing.
     */
    private final Map<Long, Integer> ticketMagicMap = new java.util.concurrent.ConcurrentHashMap<>();
    
    /**
     * Tickets of 0 or less and a magic of 0 are ignored, and a later call for the same ticket
     * overwrites the earlier magic.
     */
    public void registerTicketMagic(long ticket, int magic) {
        if (ticket > 0 && magic != 0) {
            ticketMagicMap.put(ticket, magic);
        }
    }
    
    /**
     * Every call first clears both selections and selectedIndex, so a failed select leaves nothing
     * selected and the getters return their empty defaults. Pool 1 reads closed trades; any other
     * pool value reads open trades plus local pending orders.
     */
    @Override
    public boolean orderSelect(int index, int select, int pool) {
        this.selectedTrade = null;
        this.selectedLocalOrder = null;
        this.selectedIndex = -1;
        this.selectedPool = pool;
        
        // pool 1 = history
        if (pool == 1) {
            if (bottomTabsController == null) {
                lastError = 4105;
                return false;
            }
            
            List<Trade> closedTrades = bottomTabsController.getClosedTradesList();
            if (closedTrades == null || closedTrades.isEmpty()) {
                lastError = 4105;
                return false;
            }
            
            // select 0 = by position, anything else = by ticket
            if (select != 0) {
                // In the history pool any non-zero select means by ticket, while the open pool
                // below treats only 1 that way. Tickets are compared as strings, so the int index
                // is matched against the trade's ticket text.
                String targetTicketStr = String.valueOf(index);
                for (int i = 0; i < closedTrades.size(); i++) {
                    Trade t = closedTrades.get(i);
                    if (t.getTicket() != null && t.getTicket().equals(targetTicketStr)) {
                        this.selectedTrade = t;
                        this.selectedIndex = i;
                        lastError = 0;
                        // Auto-cache magic for future lookups
                        autoCacheMagicFromTrade(selectedTrade);
                        return true;
                    }
                }
                lastError = 4105;
                return false;
            }
            
            // By position, the index must fall inside the closed-trades list; negative or
            // too-large indexes fail.
            if (index >= 0 && index < closedTrades.size()) {
                this.selectedTrade = closedTrades.get(index);
                this.selectedIndex = index;
                lastError = 0;
                // Auto-cache magic for future lookups
                autoCacheMagicFromTrade(selectedTrade);
                return true;
            }
            lastError = 4105;
            return false;
        }
        
        List<Trade> openTrades = null;
        if (bottomTabsController != null) {
            openTrades = bottomTabsController.getOpenTradesList();
        }
        
        int openTradesCount = openTrades != null ? openTrades.size() : 0;
        
        // select 1 = by ticket
        if (select == 1) {
            // Open trades are searched first, by ticket text. A ticket not found there is then
            // looked up among active local pending orders by its numeric value.
            String targetTicketStr = String.valueOf(index);
            
            if (openTrades != null) {
                for (int i = 0; i < openTrades.size(); i++) {
                    Trade t = openTrades.get(i);
                    if (t.getTicket() != null && t.getTicket().equals(targetTicketStr)) {
                        this.selectedTrade = t;
                        this.selectedIndex = i;
                        lastError = 0;
                        // Auto-cache magic for future lookups
                        autoCacheMagicFromTrade(selectedTrade);
                        return true;
                    }
                }
            }
            
            // Fall back to local pending orders
            synchronized (localPendingOrders) {
                for (LocalPendingOrder lo : localPendingOrders) {
                    if (!lo.isHistory && lo.ticket == index) {
                        selectedLocalOrder = lo;
                        this.selectedIndex = index;
                        lastError = 0;
                        return true;
                    }
                }
            }
            
            lastError = 4105;
            return false;
        }
        
        // Positions 0 to openTradesCount-1 address open trades in list order.
        if (index >= 0 && index < openTradesCount) {
            this.selectedTrade = openTrades.get(index);
            this.selectedIndex = index;
            lastError = 0;
            // Auto-cache magic for future lookups
            autoCacheMagicFromTrade(selectedTrade);
            return true;
        }
        
        // Positions past the open trades address the active local pending orders
        int localIndex = index - openTradesCount;
        // Example: with 3 open trades, index 3 selects the first active local pending order and
        // index 4 the second, and history entries are not counted. A negative index gives a
        // negative localIndex, which no count reaches.
        synchronized (localPendingOrders) {
            int localCount = 0;
            for (LocalPendingOrder lo : localPendingOrders) {
                if (!lo.isHistory) {
                    if (localCount == localIndex) {
                        this.selectedLocalOrder = lo;
                        this.selectedIndex = index;
                        lastError = 0;
                        return true;
                    }
                    localCount++;
                }
            }
        }
        
        lastError = 4105;
        return false;
    }
    
    /**
     * Auto-cache magic number from a Trade object's comment.
     * Called during orderSelect so later OrderMagicNumber calls can use the cache.
     */
    private void autoCacheMagicFromTrade(Trade trade) {
        // The cache is filled only when the ticket has no entry yet, so a magic set by
        // registerTicketMagic is not replaced by comment parsing. A non-numeric ticket makes
        // parseLong throw, and the call then does nothing.
        if (trade == null || trade.getTicket() == null) return;
        try {
            long ticket = Long.parseLong(trade.getTicket());
            if (!ticketMagicMap.containsKey(ticket)) {
                String comment = trade.getComment();
                int magic = parseMagicFromComment(comment);
                if (magic != 0) {
                    ticketMagicMap.put(ticket, magic);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }
    
    /**
     * Parse magic/EA ID from a Trade comment string.
     * Handles "MAGIC_XXXXX" and a trailing numeric segment like "Robot_20012345".
     */
    private int parseMagicFromComment(String comment) {
        // Two strategies: the text after the first MAGIC_ up to the next underscore, then the last
        // underscore-separated segment if it is positive. Example: "grid_MAGIC_42_x" gives 42 and
        // "Robot_20012345" gives 20012345. "MAGIC_4a" fails the first parse, then tries "4a" as
        // the last segment and gives 0.
        if (comment == null || comment.isEmpty()) return 0;
        int magicIdx = comment.indexOf("MAGIC_");
        if (magicIdx >= 0) {
            try {
                String magicPart = comment.substring(magicIdx + 6);
                if (magicPart.contains("_")) magicPart = magicPart.substring(0, magicPart.indexOf("_"));
                return Integer.parseInt(magicPart.trim());
            } catch (Exception ignored) {}
        }
        // Try the last "_"-separated segment as a number
        try {
            String[] parts = comment.split("_");
            if (parts.length > 0) {
                String last = parts[parts.length - 1].trim();
                int val = Integer.parseInt(last);
                if (val > 0) return val;
            }
        } catch (Exception ignored) {}
        return 0;
    }
    
    /**
     * Counts open trades plus active local pending orders, the same index range orderSelect uses
     * when selecting by position.
     */
    @Override
    public int ordersTotal() {
        int positions = 0;
        if (bottomTabsController != null) {
            List<Trade> openTrades = bottomTabsController.getOpenTradesList();
            if (openTrades != null) positions = openTrades.size();
        }
        
        int pending = 0;
        synchronized (localPendingOrders) {
            for (LocalPendingOrder lo : localPendingOrders) {
                if (!lo.isHistory) pending++;
            }
        }
        
        return positions + pending;
    }
    
    /**
     * Returns the size of the closed-trades list, or 0 when the controller or list is missing.
     */
    @Override
    public int ordersHistoryTotal() {
        if (bottomTabsController != null) {
            List<Trade> closedTrades = bottomTabsController.getClosedTradesList();
            if (closedTrades != null) return closedTrades.size();
        }
        return 0;
    }
    
    /**
     * A selected local order takes priority over a selected trade in this and the getters below;
     * orderSelect sets at most one of the two.
     */
    @Override
    public long orderTicket() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.ticket;
        }
        if (selectedTrade != null && selectedTrade.getTicket() != null) {
            try {
                return Long.parseLong(selectedTrade.getTicket());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
    
    @Override
    public String orderSymbol() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.symbol;
        }
        return selectedTrade != null ? selectedTrade.getSymbol() : "";
    }
    
    /**
     * Exact BUY and SELL map to 0 and 1. Other strings are matched by substring, so "BUY LIMIT"
     * gives 2 and "SELL_STOP" gives 5, and anything else, or no selection, gives -1.
     */
    @Override
    public int orderType() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.type;
        }
        if (selectedTrade != null) {
            String type = selectedTrade.getType();
            if (type != null) {
                String upperType = type.toUpperCase();
                // Market order types
                if (upperType.equals("BUY")) return 0;
                if (upperType.equals("SELL")) return 1;
                // Pending order types
                if (upperType.contains("BUY") && upperType.contains("LIMIT")) return 2;
                if (upperType.contains("SELL") && upperType.contains("LIMIT")) return 3;
                if (upperType.contains("BUY") && upperType.contains("STOP")) return 4;
                if (upperType.contains("SELL") && upperType.contains("STOP")) return 5;
            }
        }
        return -1;
    }
    
    @Override
    public double orderLots() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.lots;
        }
        return selectedTrade != null ? selectedTrade.getVolume() : 0.0;
    }
    
    @Override
    public double orderOpenPrice() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.openPrice;
        }
        return selectedTrade != null ? selectedTrade.getOpenPrice() : 0.0;
    }
    
    @Override
    public double orderClosePrice() {
        // Local orders have no close price and report 0.0.
        if (selectedLocalOrder != null) {
            return 0.0;
        }
        return selectedTrade != null ? selectedTrade.getClosePrice() : 0.0;
    }
    
    @Override
    public double orderStopLoss() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.sl;
        }
        return selectedTrade != null ? selectedTrade.getSl() : 0.0;
    }
    
    @Override
    public double orderTakeProfit() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.tp;
        }
        return selectedTrade != null ? selectedTrade.getTp() : 0.0;
    }
    
    /**
     * Live profit of the selected trade from current quotes, converted to USD when the
     * quote currency isn't USD. Falls back to the trade's stored profit when data is missing.
     */
    @Override
    public double orderProfit() {
        if (selectedLocalOrder != null) {
            return 0.0;
        }
        if (selectedTrade == null) {
            return 0.0;
        }
        
        try {
            double openPrice = selectedTrade.getOpenPrice();
            double volume = selectedTrade.getVolume();
            String type = selectedTrade.getType();
            String symbol = selectedTrade.getSymbol();
            
            // Any missing input falls back to the profit stored on the trade.
            if (openPrice <= 0 || volume <= 0 || type == null || symbol == null) {
                return selectedTrade.getProfit();
            }
            
            double bid = getBid(symbol);
            double ask = getAsk(symbol);
            
            if (bid <= 0) {
                // No quote available — fall back to stored profit
                return selectedTrade.getProfit();
            }
            
            double contractSize = calcContractSize(symbol);
            double profit = 0.0;
            
            String upperType = type.toUpperCase();
            if (upperType.equals("BUY")) {
                // Longs are valued at the bid and shorts at the ask. Example: BUY EURUSD of 0.5
                // lots opened at 1.10000 with bid 1.10100 gives 0.001 × 0.5 × 100000 = 50. Types
                // other than exact BUY or SELL return the stored profit.
                profit = (bid - openPrice) * volume * contractSize;
            } else if (upperType.equals("SELL")) {
                profit = (openPrice - ask) * volume * contractSize;
            } else {
                return selectedTrade.getProfit();
            }
            
            // Quote currency conversion
            String upperSym = symbol.toUpperCase();
            // Conversion applies only to symbols of at least six characters with the 100000
            // contract, and characters four to six are taken as the quote currency. Example: BUY
            // USDJPY 1 lot from 150.00 to bid 150.30 gives 30000 in JPY; with a USDJPY bid of
            // 150.30 it becomes about 199.6 in USD.
            if (upperSym.length() >= 6 && contractSize == 100000.0) {
                String quote = upperSym.substring(3, 6);
                if (!"USD".equals(quote)) {
                    double usdRate = getBid("USD" + quote);
                    if (usdRate > 0) {
                        profit = profit / usdRate;
                    } else {
                        // Without a USD-first rate, a quote-first USD bid multiplies instead: 100
                        // in GBP with GBPUSD at 1.25 becomes 125. If neither pair has a cached
                        // bid, the fixed table divides.
                        double revRate = getBid(quote + "USD");
                        if (revRate > 0) {
                            profit = profit * revRate;
                        } else {
                            double hardcoded = getHardcodedFallbackRate(quote);
                            if (hardcoded > 0) profit = profit / hardcoded;
                        }
                    }
                }
            }
            
            return profit;
        } catch (Exception e) {
            return selectedTrade.getProfit();
        }
    }
    
    /**
     * Fixed divisors for turning a quote-currency profit into USD when no live pair is cached.
     * Example: 30000 JPY / 150 = 200. An unknown currency returns 0, which leaves the profit
     * unconverted.
     */
    private double getHardcodedFallbackRate(String quoteCurrency) {
        switch (quoteCurrency) {
            case "JPY": return 150.0;
            case "CHF": return 0.88;
            case "CAD": return 1.36;
            case "SEK": return 10.5;
            case "NOK": return 10.8;
            case "DKK": return 6.9;
            case "SGD": return 1.34;
            case "HKD": return 7.8;
            case "PLN": return 4.0;
            case "ZAR": return 18.5;
            case "MXN": return 17.0;
            case "TRY": return 34.0;
            case "CNH": case "CNY": return 7.25;
            case "HUF": return 370.0;
            case "CZK": return 23.0;
            default: return 0;
        }
    }
    
    /**
     * Substring checks run top to bottom and the first match wins; null and unmatched symbols are
     * treated as 100000-unit FX contracts. Example: XAUUSD gives 100 and BTCUSD gives 1.
     */
    private double calcContractSize(String symbol) {
        if (symbol == null) return 100000.0;
        String sym = symbol.toUpperCase();
        
        if (sym.contains("XAU") || sym.contains("GOLD")) return 100.0;
        if (sym.contains("XAG") || sym.contains("SILVER")) return 5000.0;
        if (sym.contains("XPT") || sym.contains("PLATINUM")) return 50.0;
        if (sym.contains("BTC") || sym.contains("ETH") || sym.contains("LTC")) return 1.0;
        if (sym.contains("US30") || sym.contains("DOW")) return 1.0;
        if (sym.contains("SPX") || sym.contains("US500") || sym.contains("SP500")) return 1.0;
        if (sym.contains("NAS") || sym.contains("US100")) return 1.0;
        if (sym.contains("GER") || sym.contains("DAX") || sym.contains("DE30")) return 1.0;
        if (sym.contains("UK100") || sym.contains("FTSE")) return 1.0;
        if (sym.contains("OIL") || sym.contains("WTI") || sym.contains("BRENT")) return 100.0;
        if (sym.contains("NGAS")) return 1000.0;
        
        return 100000.0;
    }
    
    /**
     * Converts the trade's local date-time to epoch seconds in the system time zone; local orders
     * already store epoch seconds.
     */
    @Override
    public long orderOpenTime() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.openTime;
        }
        if (selectedTrade != null && selectedTrade.getOpenTime() != null) {
            return selectedTrade.getOpenTime().atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        }
        return 0;
    }
    
    @Override
    public long orderCloseTime() {
        if (selectedLocalOrder != null) {
            return 0;
        }
        if (selectedTrade != null && selectedTrade.getCloseTime() != null) {
            return selectedTrade.getCloseTime().atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        }
        return 0;
    }
    
    @Override
    public String orderComment() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.comment;
        }
        return selectedTrade != null ? selectedTrade.getComment() : "";
    }
    
    /**
     * Resolution order for real trades: a non-zero cached magic, then comment parsing, whose
     * non-zero result is cached. Otherwise it logs the miss and returns 0.
     */
    @Override
    public int orderMagicNumber() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.magic;
        }
        if (selectedTrade != null) {
            // FIRST: Check cached magic
            try {
                // A cached 0 counts as missing, and a null or non-numeric ticket throws and falls
                // through to comment parsing.
                long ticket = Long.parseLong(selectedTrade.getTicket());
                Integer cachedMagic = ticketMagicMap.get(ticket);
                if (cachedMagic != null && cachedMagic != 0) {
                    return cachedMagic;
                }
            } catch (Exception e) {
                // Continue to comment parsing
            }
            
            // SECOND: Extract magic from comment using parseMagicFromComment
            String comment = selectedTrade.getComment();
            int parsed = parseMagicFromComment(comment);
            if (parsed != 0) {
                // Auto-cache for future lookups
                try {
                    long ticket = Long.parseLong(selectedTrade.getTicket());
                    ticketMagicMap.put(ticket, parsed);
                } catch (Exception e) {
                    // ignore
                }
                return parsed;
            }
            
            System.out.println("⚠️ orderMagicNumber: ticket=" + selectedTrade.getTicket() 
                + " comment='" + comment + "' → MAGIC=0 (not found!)");
        }
        return 0;
    }
    
    /**
     * When a local order is selected, orderSelect has cleared selectedTrade, so this and orderSwap
     * return 0.0.
     */
    public double orderCommission() {
        return selectedTrade != null ? selectedTrade.getCommission() : 0.0;
    }
    
    public double orderSwap() {
        return selectedTrade != null ? selectedTrade.getSwap() : 0.0;
    }
    
    /**
     * Indicator handles are not supported: this returns -1, and copyBuffer returns false without
     * filling the buffer.
     */
    @Override
    public int createIndicatorHandle(String symbol, String indicatorName, int timeframe, Object[] params) {
        return -1;
    }
    
    @Override
    public boolean copyBuffer(int handle, int bufferIndex, int startPos, int count, double[] buffer) {
        return false;
    }
    
    /**
     * print, alert and comment only write a tagged line to standard output; nothing is drawn on a
     * chart.
     */
    @Override
    public void print(String message) {
        System.out.println("[BSL] " + message);
    }
    
    @Override
    public void alert(String message) {
        System.out.println("🔔 [BSL ALERT] " + message);
    }
    
    @Override
    public void comment(String text) {
        System.out.println("💬 [BSL COMMENT] " + text);
    }
    
    @Override
    public int getLastError() {
        return lastError;
    }
    
    @Override
    public void resetLastError() {
        lastError = 0;
    }
    
    /**
     * The chart-object methods do nothing and report failure or 0.0.
     */
    @Override
    public boolean objectCreate(String name, int type, int window, long time1, double price1) {
        return false;
    }
    
    @Override
    public boolean objectDelete(String name) {
        return false;
    }
    
    @Override
    public boolean objectSet(String name, int property, double value) {
        return false;
    }
    
    @Override
    public double objectGet(String name, int property) {
        return 0.0;
    }
    
    /**
     * Called when the server answers an order, it completes the waiting orderSend's future with
     * the ticket or -1. An orderId with no waiting future, as after a timeout or from
     * orderSendAsync, is skipped, but a successful ticket is still recorded.
     */
    public void onOrderResponse(String orderId, long realTicket, boolean success, String message) {
        CompletableFuture<Long> future = pendingOrderResponses.remove(orderId);
        if (future != null) {
            future.complete(success ? realTicket : -1L);
        }
        
        // Map the orderId to the real ticket
        if (success && realTicket > 0) {
            orderIdToRealTicket.put(orderId, realTicket);
        }
    }
    
    /**
     * Complete the close confirmation future when the server answers.
     * On success the ticket is added to recentlyClosedTickets; the in-flight lock is always released.
     */
    public void onCloseResponse(String ticket, boolean success, String message) {
        // Completes the future orderClose is waiting on, whether in its 1.5 s wait or the later 25
        // s background wait. The ticket must not be null, because ConcurrentHashMap.remove throws
        // NullPointerException on a null key.
        CompletableFuture<Boolean> future = pendingCloseResponses.remove(ticket);
        if (future != null) {
            future.complete(success);
        }
        
        // Add to recently-closed cache on successful close so duplicate attempts auto-absorb
        if (success && ticket != null && !ticket.isEmpty()) {
            // Stamped after the future is completed; orderClose also writes this stamp itself on a
            // confirmed success, so either writer leaves the ticket absorbed for 30 s.
            recentlyClosedTickets.put(ticket, System.currentTimeMillis());
        }
        
        // Always release the in-flight lock when the response callback fires
        inFlightRelease(ticket);
    }
    
    /**
     * Maps the order type to the name sent in orderType: 0, 1 and any unknown value give Market,
     * and 2 to 5 give the limit and stop names.
     */
    private String getOrderTypeForPayload(int type) {
        switch (type) {
            case 0: return "Market";
            case 1: return "Market";
            case 2: return "Buy Limit";
            case 3: return "Sell Limit";
            case 4: return "Buy Stop";
            case 5: return "Sell Stop";
            default: return "Market";
        }
    }
    
    /**
     * Rounds half up at the given number of decimals. Example: 1.234567 with 5 digits gives factor
     * 100000, Math.round(123456.7) = 123457, and the result 1.23457.
     */
    public double normalizeDouble(double value, int digits) {
        double factor = Math.pow(10, digits);
        return Math.round(value * factor) / factor;
    }
}
