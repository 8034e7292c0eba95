/*
 * Holds one symbol's bid, ask, high and low as JavaFX properties, so UI controls can bind to the
 * property accessors and refresh when the setters change a value. Prices pass in and out as boxed
 * Double but are stored as primitive doubles.
 */
package com.zalronix.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class MarketData {
    private final StringProperty symbol;
    private final DoubleProperty bid;
    private final DoubleProperty ask;
    private final DoubleProperty high;
    private final DoubleProperty low;

    public MarketData(
            String symbol,
            Double bid,
            Double ask,
            Double high,
            Double low
    ) {
        this.symbol = new SimpleStringProperty(symbol);
        // Unboxing a null Double throws NullPointerException here, so every price argument must be
        // non-null.
        this.bid = new SimpleDoubleProperty(bid);   // unboxing
        this.ask = new SimpleDoubleProperty(ask);   // unboxing
        this.high = new SimpleDoubleProperty(high); // unboxing
        this.low = new SimpleDoubleProperty(low);   // unboxing
    }

    // Symbol
    public String getSymbol() { return symbol.get(); }
    public StringProperty symbolProperty() { return symbol; }
    public void setSymbol(String symbolValue) { symbol.set(symbolValue); }

    // Bid
    public Double getBid() { return bid.get(); }   // autoboxing: double->Double
    public DoubleProperty bidProperty() { return bid; }
    /**
     * The same holds for each setter: null throws NullPointerException rather than clearing the
     * value.
     */
    public void setBid(Double bidValue) { bid.set(bidValue); } // Double -> unboxing

    // Ask
    public Double getAsk() { return ask.get(); }
    public DoubleProperty askProperty() { return ask; }
    public void setAsk(Double askValue) { ask.set(askValue); }

    // High
    public Double getHigh() { return high.get(); }
    public DoubleProperty highProperty() { return high; }
    public void setHigh(Double highValue) { high.set(highValue); }

    // Low
    public Double getLow() { return low.get(); }
    public DoubleProperty lowProperty() { return low; }
    public void setLow(Double lowValue) { low.set(lowValue); }
}
