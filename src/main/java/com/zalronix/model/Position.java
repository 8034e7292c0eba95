/*
 * Holds one position's data as a value object. The constructor takes all sixteen values in field
 * order, and each getter returns one of them unchanged. No method changes a field after
 * construction, and nothing is parsed, checked or computed, so identifiers and time stay the
 * strings the caller passed.
 */
package com.zalronix.model;

public class Position {
    private String symbol;
    private String ticket;
    private String id;
    private String time;
    private String type;
    private double volume;
    private double price;
    private double sl;
    private double tp;
    private double currentPrice;
    /**
     * value, profit and change are stored as passed; nothing here derives them from price, volume
     * or currentPrice.
     */
    private double value;
    private double swap;
    private double profit;
    private double change;
    private String magic;
    private String comment;

    /**
     * Nine double parameters run back to back from volume to change, so swapped arguments still
     * compile; callers must follow the declared order exactly.
     */
    public Position(String symbol, String ticket, String id, String time, String type, double volume,
                   double price, double sl, double tp, double currentPrice, double value,
                   double swap, double profit, double change, String magic, String comment) {
        this.symbol = symbol;
        this.ticket = ticket;
        this.id = id;
        this.time = time;
        this.type = type;
        this.volume = volume;
        this.price = price;
        this.sl = sl;
        this.tp = tp;
        this.currentPrice = currentPrice;
        this.value = value;
        this.swap = swap;
        this.profit = profit;
        this.change = change;
        this.magic = magic;
        this.comment = comment;
    }

    public String getSymbol() { return symbol; }
    public String getTicket() { return ticket; }
    public String getId() { return id; }
    public String getTime() { return time; }
    public String getType() { return type; }
    public double getVolume() { return volume; }
    public double getPrice() { return price; }
    public double getSl() { return sl; }
    public double getTp() { return tp; }
    public double getCurrentPrice() { return currentPrice; }
    public double getValue() { return value; }
    public double getSwap() { return swap; }
    public double getProfit() { return profit; }
    public double getChange() { return change; }
    public String getMagic() { return magic; }
    public String getComment() { return comment; }
}
