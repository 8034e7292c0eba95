package com.zalronix.controller;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Represents a symbol in the Market Watch table.
 * Uses JavaFX Properties so TableView cells can bind to changes.
 */
public class MarketSymbol
{
    /**
     * Each value is held as text, so the table shows bid, ask and time exactly as supplied. The
     * setters on these properties update the bound cells in place.
     */
    private final StringProperty symbol;
    private final StringProperty bid;
    private final StringProperty ask;
    private final StringProperty time;

    public MarketSymbol(String symbol, String bid, String ask, String time)
    {
        this.symbol = new SimpleStringProperty(symbol);
        this.bid = new SimpleStringProperty(bid);
        this.ask = new SimpleStringProperty(ask);
        this.time = new SimpleStringProperty(time);
    }

    // Property getters for TableView binding
    public StringProperty symbolProperty()
    {
        return symbol;
    }

    public StringProperty bidProperty()
    {
        return bid;
    }

    public StringProperty askProperty()
    {
        return ask;
    }

    public StringProperty timeProperty()
    {
        return time;
    }

}
