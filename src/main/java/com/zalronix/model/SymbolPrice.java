/*
 * Holds one quote row as JavaFX observable properties, so listeners and bindings attached through
 * the property accessors see every change. The spread is derived as ask minus bid when the object
 * is built, and again whenever setBid or setAsk runs. The time string is captured once at
 * construction and changes only through setTime.
 */
package com.zalronix.model;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Represents price information for a trading symbol.
 */
public class SymbolPrice {
    private final StringProperty symbol;
    private final DoubleProperty bid;
    private final DoubleProperty ask;
    private final DoubleProperty high;
    private final DoubleProperty low;
    private final DoubleProperty spread;
    private final StringProperty time;

    /**
     * Creates a new symbol price instance.
     */
    public SymbolPrice(String symbol, double bid, double ask, double high, double low) {
        this.symbol = new SimpleStringProperty(symbol);
        this.bid = new SimpleDoubleProperty(bid);
        this.ask = new SimpleDoubleProperty(ask);
        this.high = new SimpleDoubleProperty(high);
        this.low = new SimpleDoubleProperty(low);
        // Example: bid 1.1000 and ask 1.1002 give 0.0002, measured in price units, not pips.
        this.spread = new SimpleDoubleProperty(ask - bid);
        // Local time of day only, with no date part, taken when the object is built.
        this.time = new SimpleStringProperty(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
    }

    // Property getters
    public StringProperty symbolProperty() { return symbol; }
    public DoubleProperty bidProperty() { return bid; }
    public DoubleProperty askProperty() { return ask; }
    public DoubleProperty highProperty() { return high; }
    public DoubleProperty lowProperty() { return low; }
    public DoubleProperty spreadProperty() { return spread; }
    public StringProperty timeProperty() { return time; }

    // Value getters
    public String getSymbol() { return symbol.get(); }
    public double getBid() { return bid.get(); }
    public double getAsk() { return ask.get(); }
    public double getHigh() { return high.get(); }
    public double getLow() { return low.get(); }
    public double getSpread() { return spread.get(); }
    public String getTime() { return time.get(); }

    // Value setters
    public void setSymbol(String value) { this.symbol.set(value); }
    public void setBid(double value) { 
        this.bid.set(value);
        // Passes the new bid with the stored ask so the spread follows. The bid property notifies
        // its listeners before the spread is updated, so a listener on bid still reads the old
        // spread.
        updateSpreadAndHighLow(value, this.ask.get());
    }
    public void setAsk(double value) { 
        this.ask.set(value);
        updateSpreadAndHighLow(this.bid.get(), value);
    }
    /**
     * Changing high or low leaves the spread as it is.
     */
    public void setHigh(double value) { this.high.set(value); }
    public void setLow(double value) { this.low.set(value); }
    /**
     * A spread set here holds only until the next setBid or setAsk recomputes it from the prices.
     */
    public void setSpread(double value) { this.spread.set(value); }
    public void setTime(String value) { this.time.set(value); }

    // Only the spread is recalculated; high and low are left unchanged
    private void updateSpreadAndHighLow(double bidPrice, double askPrice) {
        this.spread.set(askPrice - bidPrice);
    }
}
