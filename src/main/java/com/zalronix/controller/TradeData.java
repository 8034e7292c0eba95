/*
 * Immutable holder for one trade: type, symbol, volume, price and time are fixed in the
 * constructor and only read back through getters. The time stays a preformatted string, so no date
 * parsing or ordering happens here.
 */
package com.zalronix.controller;

public class TradeData {
    private final String type;
    private final String symbol;
    private final double volume;
    private final double price;
    private final String time;

    public TradeData(String type, String symbol, double volume, double price, String time) {
        this.type = type;
        this.symbol = symbol;
        this.volume = volume;
        this.price = price;
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getVolume() {
        return volume;
    }

    public double getPrice() {
        return price;
    }

    public String getTime() {
        return time;
    }
}
