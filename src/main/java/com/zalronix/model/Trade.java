/*
 * Models one trading position or pending order, holding prices, costs, stop-loss and take-profit
 * levels and a selection flag for JavaFX views. Stop-loss and take-profit each exist twice: as the
 * single `sl`/`tp` value and as an observable list of `PartialTarget` entries. Constructors and
 * the sl/tp setters seed a list when it is empty, and the add methods fill `sl`/`tp` when it is
 * zero. Profit is recomputed only when `setCurrentPrice` is called, so changing volume, type or
 * open price leaves `profit` stale until the next price update. Identity rests on the ticket when
 * one is present, and on the opening fields when it is not.
 */
package com.zalronix.model;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Trade {
    private String symbol;
    private String ticket;
    private String id;
    private String type;
    private double volume;
    private double openPrice;
    private double currentPrice;
    private double profit;
    private String comment;
    private LocalDateTime openTime;
    private double sl;
    private double tp;
    private String orderType;
    private double commission;
    private double tax;
    private double swap;
    /**
     * Each `PartialTarget` pairs a price level with a volume. The `sl` and `tp` fields mirror a
     * level from these lists, but the class only keeps them in sync at the points described on the
     * constructors and mutators.
     */
    private ObservableList<PartialTarget> partialStopLosses;
    private ObservableList<PartialTarget> partialTakeProfits;
    /**
     * A JavaFX property, so a table checkbox or other binding can observe selection changes.
     * `isSelected`/`setSelected` read and write the same property.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    private LocalDateTime closeTime;
    private double closePrice;

    /**
     * These trailing-stop settings are only stored and returned; no method in this class reads
     * them.
     */
    private boolean trailingStopEnabled = false;
    private double trailingDistance = 10.0;
    private double trailingStep = 1.0;

    /**
     * `currentPrice` starts at the open price, so profit stays 0 until `setCurrentPrice` is
     * called. Any non-zero sl or tp, negative values included, seeds one partial target covering
     * the full volume. `ticket`, `id` and `comment` start as empty strings, which makes `equals`
     * and `hashCode` use the field-based path.
     */
    public Trade(String symbol, String type, double volume, double openPrice, double sl, double tp, LocalDateTime openTime) {
        this.symbol = symbol;
        this.type = type;
        this.volume = volume;
        this.openPrice = openPrice;
        this.openTime = openTime;
        this.currentPrice = openPrice;
        this.ticket = "";
        this.id = "";
        this.comment = "";
        this.profit = 0;
        this.selected.set(false);
        this.commission = 0;
        this.tax = 0;
        this.swap = 0;
        this.partialStopLosses = FXCollections.observableArrayList();
        this.partialTakeProfits = FXCollections.observableArrayList();

        this.sl = sl;
        this.tp = tp;

        if (sl != 0) {
            partialStopLosses.add(new PartialTarget(sl, this.volume));
        }
        if (tp != 0) {
            partialTakeProfits.add(new PartialTarget(tp, this.volume));
        }
    }

    /**
     * `openTime` is the moment of construction. `orderType` and `closeTime` are left null, and
     * both partial lists start empty.
     */
    public Trade() {
        this.symbol = "";
        this.type = "";
        this.volume = 0.0;
        this.openPrice = 0.0;
        this.openTime = LocalDateTime.now();
        this.currentPrice = 0.0;
        this.ticket = "";
        this.id = "";
        this.comment = "";
        this.profit = 0.0;
        this.selected.set(false);
        this.partialStopLosses = FXCollections.observableArrayList();
        this.partialTakeProfits = FXCollections.observableArrayList();
        this.sl = 0.0;
        this.tp = 0.0;
        this.commission = 0.0;
        this.tax = 0.0;
        this.swap = 0.0;
    }

    /**
     * The given lists are copied into new observable lists. `sl` and `tp` take the level of the
     * first element, not the nearest one; an empty list gives 0.0.
     */
    public Trade(String symbol, String ticket, String id, String type, double volume, double openPrice,
                 String comment, LocalDateTime openTime, List<PartialTarget> stopLosses, List<PartialTarget> takeProfits) {
        this.symbol = symbol;
        this.ticket = ticket;
        this.id = id;
        this.type = type;
        this.volume = volume;
        this.openPrice = openPrice;
        this.comment = comment;
        this.openTime = openTime;
        this.currentPrice = openPrice;
        this.profit = 0;
        this.selected.set(false);
        this.commission = 0;
        this.tax = 0;
        this.swap = 0;
        this.partialStopLosses = FXCollections.observableArrayList(stopLosses);
        this.partialTakeProfits = FXCollections.observableArrayList(takeProfits);

        this.sl = (stopLosses != null && !stopLosses.isEmpty()) ? stopLosses.get(0).getPriceLevel() : 0.0;
        this.tp = (takeProfits != null && !takeProfits.isEmpty()) ? takeProfits.get(0).getPriceLevel() : 0.0;
    }

    /**
     * Unlike the first constructor, only strictly positive sl/tp values seed a partial target.
     * Costs are taken as given, and `profit` still starts at 0.
     */
    public Trade(String symbol, String ticket, String id, String type, double volume, double openPrice,
                 String comment, LocalDateTime openTime, double sl, double tp, double commission, double tax, double swap) {
        this.symbol = symbol;
        this.ticket = ticket;
        this.id = id;
        this.type = type;
        this.volume = volume;
        this.openPrice = openPrice;
        this.comment = comment;
        this.openTime = openTime;
        this.currentPrice = openPrice;
        this.profit = 0;
        this.selected.set(false);
        this.sl = sl;
        this.tp = tp;
        this.commission = commission;
        this.tax = tax;
        this.swap = swap;
        this.partialStopLosses = FXCollections.observableArrayList();
        this.partialTakeProfits = FXCollections.observableArrayList();
        if (sl > 0) {
            this.partialStopLosses.add(new PartialTarget(sl, volume));
        }
        if (tp > 0) {
            this.partialTakeProfits.add(new PartialTarget(tp, volume));
        }
    }

    /**
     * This is the only method that triggers `calculateProfit`.
     */
    public void setCurrentPrice(double currentPrice) {
        this.currentPrice = currentPrice;
        calculateProfit();
    }

    /**
     * Example: BUY, open 1.1000, current 1.1050, volume 0.5 gives 0.0050 × 0.5 × 100000 = 250. A
     * SELL with the same numbers gives −250. A zero or negative volume gives 0 before the type is
     * checked. Any type other than a case-insensitive "BUY" or "SELL", such as "Buy Limit", also
     * gives 0.
     */
    private void calculateProfit() {
        double contractSize = 100000;
        if (volume <= 0) {
            this.profit = 0;
            return;
        }
        if ("BUY".equalsIgnoreCase(type) || "buy".equalsIgnoreCase(type)) {
            profit = (currentPrice - openPrice) * volume * contractSize;
        } else if ("SELL".equalsIgnoreCase(type) || "sell".equalsIgnoreCase(type)) {
            profit = (openPrice - currentPrice) * volume * contractSize;
        } else {
            profit = 0;
        }
    }

    /**
     * Example: profit 250, swap −2, commission 7 and tax 1 give 250 − 2 − 7 − 1 = 240. Swap is
     * added with its own sign, while commission and tax are always subtracted.
     */
    public double getNetProfit() {
        // Net profit after costs
        return profit + swap - commission - tax;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getOpenPrice() {
        return openPrice;
    }

    public void setOpenPrice(double openPrice) {
        this.openPrice = openPrice;
    }

    public double getCurrentPrice() {
        return currentPrice;
    }

    public double getProfit() {
        return profit;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public LocalDateTime getOpenTime() {
        return openTime;
    }

    public void setOpenTime(LocalDateTime openTime) {
        this.openTime = openTime;
    }

    public double getSl() {
        return sl;
    }

    /**
     * A positive sl adds a full-volume partial target only when the list is null or empty. If
     * targets already exist, they keep their old levels, so `sl` and the list can then disagree.
     */
    public void setSl(double sl) {
        this.sl = sl;
        if (sl > 0 && (partialStopLosses == null || partialStopLosses.isEmpty())) {
            if (partialStopLosses == null) {
                partialStopLosses = FXCollections.observableArrayList();
            }
            partialStopLosses.add(new PartialTarget(sl, volume));
        }
    }

    public double getTp() {
        return tp;
    }

    public void setTp(double tp) {
        this.tp = tp;
        if (tp > 0 && (partialTakeProfits == null || partialTakeProfits.isEmpty())) {
            if (partialTakeProfits == null) {
                partialTakeProfits = FXCollections.observableArrayList();
            }
            partialTakeProfits.add(new PartialTarget(tp, volume));
        }
    }

    public double getCommission() {
        return commission;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getSwap() {
        return swap;
    }

    public void setSwap(double swap) {
        this.swap = swap;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public ObservableList<PartialTarget> getPartialStopLosses() {
        return partialStopLosses;
    }

    public ObservableList<PartialTarget> getPartialTakeProfits() {
        return partialTakeProfits;
    }

    /**
     * `sl` takes the target's level only while it is exactly 0. Later additions never move `sl`,
     * even if they are nearer to the price.
     */
    public void addPartialStopLoss(PartialTarget target) {
        partialStopLosses.add(target);
        if (this.sl == 0) {
            this.sl = target.getPriceLevel();
        }
    }

    /**
     * `sl` is left unchanged, even when the removed target's level is the one it holds.
     */
    public void removePartialStopLoss(PartialTarget target) {
        partialStopLosses.remove(target);
    }

    /**
     * Works like `addPartialStopLoss`: `tp` is filled only while it is 0.
     */
    public void addPartialTakeProfit(PartialTarget target) {
        partialTakeProfits.add(target);
        if (this.tp == 0) {
            this.tp = target.getPriceLevel();
        }
    }

    public void removePartialTakeProfit(PartialTarget target) {
        partialTakeProfits.remove(target);
    }

    public boolean isSelected() {
        return selected.get();
    }

    public void setSelected(boolean value) {
        this.selected.set(value);
    }

    /**
     * Exposes the property itself, so callers can bind to it rather than poll `isSelected`.
     */
    public BooleanProperty selectedProperty() {
        return selected;
    }

    public LocalDateTime getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(LocalDateTime closeTime) {
        this.closeTime = closeTime;
    }

    public double getClosePrice() {
        return closePrice;
    }

    public void setClosePrice(double closePrice) {
        this.closePrice = closePrice;
    }

    /**
     * Writes the open price, the same as `setOpenPrice`. It neither touches `currentPrice` nor
     * recomputes profit.
     */
    public void setPrice(double openPrice) {
        this.openPrice = openPrice;
    }

    public boolean isPending() {
        // The substring checks are case-sensitive and cover only "Limit", "limit", "Stop" and
        // "stop". A null type counts as not pending, so `isActive` returns true for it. The
        // exact-match tests can only succeed where a substring test already has.
        return type != null && (type.contains("Limit") || type.contains("Stop") || type.contains("limit") || type.contains("stop") || type.equals("Buy Limit") || type.equals("Sell Limit") || type.equals("Buy Stop") || type.equals("Sell Stop"));
    }

    public boolean isActive() {
        // Defined purely as the opposite of `isPending`; no close time or price is consulted.
        return !isPending();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the `getClass` comparison, a subclass instance is never equal to a plain
        // `Trade`.
        if (o == null || getClass() != o.getClass()) return false;

        Trade trade = (Trade) o;

        // When either trade carries a non-empty ticket, the trades are equal only when the tickets
        // match, even if every other field differs. When both tickets are blank, equality falls
        // back to symbol, type, open price, open time and volume.
        if ((ticket != null && !ticket.isEmpty()) || (trade.ticket != null && !trade.ticket.isEmpty())) {
            return ticket != null && ticket.equals(trade.ticket);
        }

        // `Double.compare` treats NaN as equal to itself and 0.0 as different from −0.0. A null
        // symbol, type or open time on this side makes the result false.
        return symbol != null && symbol.equals(trade.symbol) &&
                type != null && type.equals(trade.type) &&
                Double.compare(openPrice, trade.openPrice) == 0 &&
                openTime != null && openTime.equals(trade.openTime) &&
                Double.compare(volume, trade.volume) == 0;
    }

    @Override
    public int hashCode() {
        // This stays consistent with `equals`: equal trades with a ticket share the ticket's hash,
        // and blank-ticket trades hash the same five fields that `equals` compares. A trade whose
        // ticket is set after it was placed in a hash set or map changes its hash.
        if (ticket != null && !ticket.isEmpty()) {
            return ticket.hashCode();
        }

        int result = 17;
        result = 31 * result + (symbol != null ? symbol.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + Double.hashCode(openPrice);
        result = 31 * result + Double.hashCode(volume);
        result = 31 * result + (openTime != null ? openTime.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The "price" shown is the current price, to five decimals; open price, sl and tp are not
        // printed.
        return String.format("Trade{symbol='%s', type='%s', volume=%.2f, price=%.5f, profit=%.2f, commission=%.2f, tax=%.2f, swap=%.2f}",
                symbol, type, volume, currentPrice, profit, commission, tax, swap);
    }

    public boolean isTrailingStopEnabled() {
        return trailingStopEnabled;
    }

    public void setTrailingStopEnabled(boolean trailingStopEnabled) {
        this.trailingStopEnabled = trailingStopEnabled;
    }

    public double getTrailingDistance() {
        return trailingDistance;
    }

    public void setTrailingDistance(double trailingDistance) {
        this.trailingDistance = trailingDistance;
    }

    public double getTrailingStep() {
        return trailingStep;
    }

    public void setTrailingStep(double trailingStep) {
        this.trailingStep = trailingStep;
    }

    /**
     * Replaces the list object itself, so `sl` is not updated. Listeners attached to the old list
     * stop seeing changes.
     */
    public void setPartialStopLosses(ObservableList<PartialTarget> partialStopLosses) {
        this.partialStopLosses = partialStopLosses;
    }

    public void setPartialTakeProfits(ObservableList<PartialTarget> partialTakeProfits) {
        this.partialTakeProfits = partialTakeProfits;
    }

    /**
     * Gets the stop loss closest to current price
     * @return PartialTarget with the closest stop loss
     */
    public PartialTarget getClosestStopLoss() {
        // Returns null for a null or empty list. Example: a BUY with stops at 1.0950 and 1.0980
        // gets 1.0980; a SELL with stops at 1.1100 and 1.1150 gets 1.1100.
        if (partialStopLosses == null || partialStopLosses.isEmpty()) {
            return null;
        }
        
        // Any type starting with "BUY" in any case, pending ones included, picks the highest stop.
        // Every other type is treated as a sell.
        if (type != null && type.regionMatches(true, 0, "BUY", 0, 3)) {
            // For buy positions, the stop loss is below price, so get highest value (closest to price)
            return partialStopLosses.stream()
                .max(Comparator.comparingDouble(PartialTarget::getPriceLevel))
                .orElse(null);
        } else {
            // For sell positions, the stop loss is above price, so get lowest value (closest to price)
            return partialStopLosses.stream()
                .min(Comparator.comparingDouble(PartialTarget::getPriceLevel))
                .orElse(null);
        }
    }
    
    /**
     * Gets the take profit closest to current price
     * @return PartialTarget with the closest take profit
     */
    public PartialTarget getClosestTakeProfit() {
        // Example: a BUY with targets at 1.1100 and 1.1200 gets 1.1100. A "Buy Limit" is not
        // exactly "BUY", so it falls to the other branch and gets 1.1200.
        if (partialTakeProfits == null || partialTakeProfits.isEmpty()) {
            return null;
        }
        
        // Only "BUY" in any case picks the lowest take profit, and every other type takes the
        // highest.
        if ("BUY".equalsIgnoreCase(type)) {
            // For buy positions, the take profit is above price, so get lowest value (closest to price)
            return partialTakeProfits.stream()
                .min(Comparator.comparingDouble(PartialTarget::getPriceLevel))
                .orElse(null);
        } else {
            // For sell positions, the take profit is below price, so get highest value (closest to price)
            return partialTakeProfits.stream()
                .max(Comparator.comparingDouble(PartialTarget::getPriceLevel))
                .orElse(null);
        }
    }
}
