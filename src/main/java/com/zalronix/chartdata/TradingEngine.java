/*
 * Runs a simulated trading account against the chart's live bid and ask. openBuy and openSell open
 * trades at once with fixed-distance stops and targets. placeOrder queues validated pending orders
 * that the monitor turns into trades, and SL/TP hits are closed through closeTrade, which books
 * profit into the balance. Each list is paired with an id map, and every add and remove keeps the
 * two in step. recalculateAccount rebuilds margin, equity and free margin from the open trades
 * whenever a trade opens or closes, and chart updates go through Platform.runLater.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.model.Order;
import com.zalronix.model.Trade;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Simulated account: market and pending orders become trades that a 100 ms daemon thread checks
 * against the chart's bid/ask. Public methods and the monitor thread both mutate the observable
 * lists while holding the engine's lock.
 */
public class TradingEngine {

    private final ChartAreaController chartController;
    private final ObservableList<Order> pendingOrders = FXCollections.observableArrayList();
    private final ObservableList<Trade> activeTrades = FXCollections.observableArrayList();
    private final ObservableList<Trade> closedTrades = FXCollections.observableArrayList();
    /**
     * Id lookups for cancelOrder, closeTrade and the modify methods; an entry exists exactly while
     * its object is in the matching list.
     */
    private final Map<String, Order> pendingOrdersById = new ConcurrentHashMap<>();
    private final Map<String, Trade> activeTradesById = new ConcurrentHashMap<>();
    
    private double totalProfit = 0.0;
    private double totalLoss = 0.0;
    private int totalWins = 0;
    private int totalLosses = 0;
    /**
     * balance changes only when a trade closes; equity adds the floating P/L of open trades, and
     * freeMargin is equity minus margin.
     */
    private double balance = 10000.0;
    private double equity = 10000.0;
    private double margin = 0.0;
    private double freeMargin = 10000.0;
    
    private double spreadPips = 2.0;
    /**
     * Pip distances, converted at 0.00001 price per pip, for the stop loss and take profit of
     * market trades.
     */
    private double stopLossPips = 50.0;
    private double takeProfitPips = 100.0;
    
    public TradingEngine(ChartAreaController chartController) {
        this.chartController = chartController;
        // The monitor thread starts with the engine and loops until interrupted; nothing in this
        // class interrupts it.
        startPriceMonitor();
    }
    
    public synchronized void openBuy(String symbol, double volume, double price) {
        Trade trade = new Trade();
        trade.setID(generateTradeId());
        trade.setSymbol(symbol);
        trade.setType("BUY");
        trade.setVolume(volume);
        trade.setOpenPrice(price);
        trade.setOpenTime(LocalDateTime.now());
        trade.setCurrentPrice(price);
            // With the defaults, a buy at 1.10000 gets SL 1.09950 (50 × 0.00001 below) and TP
            // 1.10100 (100 × 0.00001 above).
            double stopLoss = price - (stopLossPips * 0.00001);
            double takeProfit = price + (takeProfitPips * 0.00001);
        trade.setSl(stopLoss);
        trade.setTp(takeProfit);
        
        activeTrades.add(trade);
        activeTradesById.put(trade.getID(), trade);
        
        // The current price equals the open price here, so the new trade adds margin (volume ×
        // 1000) but no floating P/L.
        recalculateAccount();
        
        logTrade("BUY MARKET", trade);
        Platform.runLater(() -> {
            if (chartController != null) {
                chartController.addActiveTrade(trade);
            }
        });
    }
    
    public synchronized void openSell(String symbol, double volume, double price) {
        Trade trade = new Trade();
        trade.setID(generateTradeId());
        trade.setSymbol(symbol);
        trade.setType("SELL");
        trade.setVolume(volume);
        trade.setOpenPrice(price);
        trade.setOpenTime(LocalDateTime.now());
        trade.setCurrentPrice(price);
            // Mirrored for a sell: the stop sits above the entry and the target below it.
            double stopLoss = price + (stopLossPips * 0.00001);
            double takeProfit = price - (takeProfitPips * 0.00001);
        trade.setSl(stopLoss);
        trade.setTp(takeProfit);
        
        activeTrades.add(trade);
        activeTradesById.put(trade.getID(), trade);
        
        recalculateAccount();
        
        logTrade("SELL MARKET", trade);
        Platform.runLater(() -> {
            if (chartController != null) {
                chartController.addActiveTrade(trade);
            }
        });
    }
    
    public synchronized void placeOrder(Order order) {
        if (order == null) return;
        
        // Validation needs a symbol, a positive volume and price, and free margin for volume ×
        // 1000; the order's own SL and TP are carried into the trade when it triggers.
        if (validateOrder(order)) {
            pendingOrders.add(order);
            pendingOrdersById.put(order.getId(), order);
            logOrder("PENDING ORDER PLACED", order);
            
            Platform.runLater(() -> {
                if (chartController != null) {
                    chartController.addPendingOrder(order);
                }
            });
        } else {
            System.err.println("Order validation failed: " + order);
        }
    }
    
    public synchronized void cancelOrder(String orderId) {
        Order order = pendingOrdersById.get(orderId);
        // Only orders still pending can be cancelled; unknown ids and other statuses are ignored.
        if (order != null && order.isPending()) {
            order.setStatus("CANCELLED");
            pendingOrders.remove(order);
            pendingOrdersById.remove(orderId);
            logOrder("ORDER CANCELLED", order);
            
            Platform.runLater(() -> {
                if (chartController != null) {
                    chartController.removePendingOrder(order);
                }
            });
        }
    }
    
    /**
     * Also called from checkTradeLevels with the lock already held; Java monitors are reentrant,
     * so this does not block.
     */
    public synchronized void closeTrade(String tradeId, double closePrice) {
        Trade trade = activeTradesById.get(tradeId);
        if (trade != null) {
            trade.setClosePrice(closePrice);
            trade.setCloseTime(LocalDateTime.now());
            
            // Profit is computed before the trade leaves the active list, and recalculateAccount
            // runs after removal, so its margin and floating P/L no longer count it.
            double profit = calculateProfit(trade);
            trade.setProfit(profit);
            
            updateStatistics(trade);
            
            activeTrades.remove(trade);
            closedTrades.add(trade);
            activeTradesById.remove(tradeId);
            
            recalculateAccount();
            
            logTrade("TRADE CLOSED", trade);
            Platform.runLater(() -> {
                if (chartController != null) {
                    chartController.removeActiveTrade(trade);
                }
            });
        }
    }
    
    public void modifyTrade(String tradeId, double newSl, double newTp) {
        Trade trade = activeTradesById.get(tradeId);
        if (trade != null) {
            // Non-positive values mean leave unchanged, so SL or TP cannot be set to 0 here.
            if (newSl > 0) trade.setSl(newSl);
            if (newTp > 0) trade.setTp(newTp);
            logTrade("TRADE MODIFIED", trade);
            
            Platform.runLater(() -> {
                if (chartController != null) {
                    chartController.redrawChart();
                }
            });
        }
    }
    
    public void modifyOrder(String orderId, double newPrice, double newVolume) {
        Order order = pendingOrdersById.get(orderId);
        if (order != null && order.isPending()) {
            // Same rule: a non-positive price or volume keeps the current value.
            if (newPrice > 0) order.setPrice(newPrice);
            if (newVolume > 0) order.setVolume(newVolume);
            logOrder("ORDER MODIFIED", order);
            
            Platform.runLater(() -> {
                if (chartController != null) {
                    chartController.redrawChart();
                }
            });
        }
    }

    private void startPriceMonitor() {
        Thread monitorThread = new Thread(() -> {
            while (true) {
                try {
                    // Sleeps before each pass, so the first check runs 100 ms after construction.
                    // Orders are checked before trade levels, so a trade opened by a trigger has
                    // its SL and TP tested in the same pass.
                    Thread.sleep(100);
                    checkPendingOrders();
                    checkTradeLevels();
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        monitorThread.setDaemon(true);
        monitorThread.start();
    }
    
    private synchronized void checkPendingOrders() {
        if (chartController == null) return;
        
        double currentBid = chartController.getCurrentBid();
        double currentAsk = chartController.getCurrentAsk();
        
        List<Order> ordersToTrigger = new ArrayList<>();
        
        for (Order order : pendingOrders) {
            boolean shouldTrigger = false;
            
            // Limits trigger when price reaches a better level (buy limit: ask at or below the
            // price; sell limit: bid at or above). Stops trigger when price breaks through (buy
            // stop: ask at or above; sell stop: bid at or below). Unknown types never trigger.
            switch (order.getType()) {
                case "BUY_LIMIT":
                    if (currentAsk <= order.getPrice()) shouldTrigger = true;
                    break;
                case "SELL_LIMIT":
                    if (currentBid >= order.getPrice()) shouldTrigger = true;
                    break;
                case "BUY_STOP":
                    if (currentAsk >= order.getPrice()) shouldTrigger = true;
                    break;
                case "SELL_STOP":
                    if (currentBid <= order.getPrice()) shouldTrigger = true;
                    break;
            }
            
            if (shouldTrigger) {
                ordersToTrigger.add(order);
            }
        }
        
        // Triggering removes from pendingOrders, so doing it inside the loop above would throw
        // ConcurrentModificationException; matches are collected first.
        for (Order order : ordersToTrigger) {
            triggerOrder(order);
        }
    }
    
    /**
     * Runs only from checkPendingOrders, so the engine's lock is already held.
     */
    private void triggerOrder(Order order) {
        Trade trade = new Trade();
        trade.setID(generateTradeId());
        trade.setSymbol(order.getSymbol());
        // Any type containing "BUY" opens a buy; every other type opens a sell.
        trade.setType(order.getType().contains("BUY") ? "BUY" : "SELL");
        trade.setVolume(order.getVolume());
        // The trade opens at the order's price, not at the bid or ask that triggered it.
        trade.setOpenPrice(order.getPrice());
        trade.setOpenTime(LocalDateTime.now());
        trade.setCurrentPrice(order.getPrice());
        trade.setSl(order.getStopLoss());
        trade.setTp(order.getTakeProfit());
        
        pendingOrders.remove(order);
        pendingOrdersById.remove(order.getId());
        order.setStatus("TRIGGERED");
        
        activeTrades.add(trade);
        activeTradesById.put(trade.getID(), trade);
        
        recalculateAccount();
        
        logOrder("ORDER TRIGGERED", order);
        logTrade("TRADE OPENED", trade);
        
        Platform.runLater(() -> {
            if (chartController != null) {
                chartController.removePendingOrder(order);
                chartController.addActiveTrade(trade);
            }
        });
    }
    
    private synchronized void checkTradeLevels() {
        if (chartController == null) return;
        
        double currentBid = chartController.getCurrentBid();
        double currentAsk = chartController.getCurrentAsk();
        
        List<Trade> tradesToClose = new ArrayList<>();
        
        for (Trade trade : activeTrades) {
            // Buys are valued at the bid and sells at the ask, the side each would close on.
            trade.setCurrentPrice(trade.getType().equals("BUY") ? currentBid : currentAsk);
            
            // A level of 0 or below means none is set.
            if (trade.getSl() > 0) {
                if (trade.getType().equals("BUY") && currentBid <= trade.getSl()) {
                    tradesToClose.add(trade);
                } else if (trade.getType().equals("SELL") && currentAsk >= trade.getSl()) {
                    tradesToClose.add(trade);
                }
            }
            
            if (trade.getTp() > 0) {
                if (trade.getType().equals("BUY") && currentBid >= trade.getTp()) {
                    // A trade meeting both conditions is listed twice; its second closeTrade finds
                    // no id and does nothing.
                    tradesToClose.add(trade);
                } else if (trade.getType().equals("SELL") && currentAsk <= trade.getTp()) {
                    tradesToClose.add(trade);
                }
            }
        }
        
        for (Trade trade : tradesToClose) {
            // Closes at the current bid or ask, which can lie past the SL or TP level itself.
            closeTrade(trade.getID(), trade.getCurrentPrice());
        }
        
        // Runs on every pass, so equity tracks price moves even when nothing closes.
        recalculateAccount();
    }
    private double calculateProfit(Trade trade) {
        double profit = 0;
        if (trade.getType().equals("BUY")) {
            // Volume in lots times 100000 units: a 0.1-lot buy from 1.10000 closed at 1.10100
            // earns 0.001 × 0.1 × 100000 = 10.
            profit = (trade.getClosePrice() - trade.getOpenPrice()) * trade.getVolume() * 100000;
        } else if (trade.getType().equals("SELL")) {
            profit = (trade.getOpenPrice() - trade.getClosePrice()) * trade.getVolume() * 100000;
        }
        return profit;
    }
    
    private void updateStatistics(Trade trade) {
        double profit = trade.getProfit();
        // A zero result counts as a loss.
        if (profit > 0) {
            totalProfit += profit;
            totalWins++;
        } else {
            totalLoss += Math.abs(profit);
            totalLosses++;
        }
        balance += profit;
    }
    
    private void recalculateAccount() {
        margin = 0;
        double totalProfitLoss = 0;
        
        for (Trade trade : activeTrades) {
            // Margin is a flat 1000 per lot, so 0.5 lots holds 500.
            margin += trade.getVolume() * 1000;
            // Floating P/L is valued at each trade's current price with the same contract size
            // as calculateProfit.
            double diff = trade.getCurrentPrice() - trade.getOpenPrice();
            totalProfitLoss += (trade.getType().equals("BUY") ? diff : -diff) * trade.getVolume() * 100000;
        }
        
        // Example: a balance of 10000 with one 0.1-lot buy from 1.10000, now at a bid of 1.09900,
        // gives equity 9990 and, with margin 100, free margin 9890.
        equity = balance + totalProfitLoss;
        freeMargin = equity - margin;
    }
    
    private boolean validateOrder(Order order) {
        if (order.getSymbol() == null || order.getSymbol().isEmpty()) return false;
        if (order.getVolume() <= 0) return false;
        if (order.getPrice() <= 0) return false;
        
        // With free margin 10000 this allows up to 10 lots; only this order's own margin is
        // compared, not the sum of the pending orders.
        if (order.getVolume() * 1000 > freeMargin) {
            System.err.println("Insufficient margin for order");
            return false;
        }
        
        return true;
    }
    
    private String generateTradeId() {
        // Millisecond time plus a random number from 0 to 9999.
        return "TRD_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 10000);
    }
    
    private void logTrade(String action, Trade trade) {
        // P/L is the stored profit, which closeTrade sets.
        String log = String.format("[%s] %s: %s %s %.2f @ %.5f, P/L: %.2f",
            LocalDateTime.now().toString(),
            action,
            trade.getType(),
            trade.getSymbol(),
            trade.getVolume(),
            trade.getOpenPrice(),
            trade.getProfit());
        System.out.println(log);
    }
    
    private void logOrder(String action, Order order) {
        String log = String.format("[%s] %s: %s %s %.2f @ %.5f",
            LocalDateTime.now().toString(),
            action,
            order.getType(),
            order.getSymbol(),
            order.getVolume(),
            order.getPrice());
        System.out.println(log);
    }
    
    /**
     * These return the live lists the engine mutates, on the caller's thread and on the monitor
     * thread, not copies.
     */
    public ObservableList<Order> getPendingOrders() { return pendingOrders; }
    public ObservableList<Trade> getActiveTrades() { return activeTrades; }
    public ObservableList<Trade> getClosedTrades() { return closedTrades; }
    public double getBalance() { return balance; }
    public double getEquity() { return equity; }
    public double getMargin() { return margin; }
    public double getFreeMargin() { return freeMargin; }
    public double getTotalProfit() { return totalProfit; }
    public double getTotalLoss() { return totalLoss; }
    public int getTotalWins() { return totalWins; }
    public int getTotalLosses() { return totalLosses; }
 
}
