/*
 * Holds one table row of trade fields, each wrapped in its own observable string property so that
 * a bound table cell can read it and see later changes. Every field is text, including
 * numeric-looking ones such as volume, price, sl, tp and profit, so any number formatting has to
 * happen before construction.
 */
package com.zalronix.controller;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TradeRow {
    private final StringProperty symbol;
    private final StringProperty ticket;
    private final StringProperty id;
    private final StringProperty type;
    private final StringProperty volume;
    private final StringProperty price;
    private final StringProperty sl;
    private final StringProperty tp;
    private final StringProperty profit;
    private final StringProperty comment;

    /**
     * Each argument goes into a fresh property as given; a null argument leaves that property
     * holding null rather than failing.
     */
    public TradeRow(String symbol, String ticket, String id, String type, String volume, String price, String sl, String tp, String profit, String comment) {
        this.symbol = new SimpleStringProperty(symbol);
        this.ticket = new SimpleStringProperty(ticket);
        this.id = new SimpleStringProperty(id);
        this.type = new SimpleStringProperty(type);
        this.volume = new SimpleStringProperty(volume);
        this.price = new SimpleStringProperty(price);
        this.sl = new SimpleStringProperty(sl);
        this.tp = new SimpleStringProperty(tp);
        this.profit = new SimpleStringProperty(profit);
        this.comment = new SimpleStringProperty(comment);
    }

    /**
     * Each accessor returns the live property itself, so setting a value through it updates any
     * cell bound to that property.
     */
    public StringProperty symbolProperty() { return symbol; }
    public StringProperty ticketProperty() { return ticket; }
    public StringProperty idProperty() { return id; }
    public StringProperty typeProperty() { return type; }
    public StringProperty volumeProperty() { return volume; }
    public StringProperty priceProperty() { return price; }
    public StringProperty slProperty() { return sl; }
    public StringProperty tpProperty() { return tp; }
    public StringProperty profitProperty() { return profit; }
    public StringProperty commentProperty() { return comment; }

}
