/*
 * Represents a trade order as JavaFX properties, each with a getter, a setter and a property
 * accessor for UI binding. Every new order gets a generated ID, its creation time and the status
 * PENDING. Direction and kind come from substring checks on the type string; state comes from
 * exact matches on the status string.
 */
package com.zalronix.model;

import java.time.LocalDateTime;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Order {

    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty symbol = new SimpleStringProperty();
    private final StringProperty type = new SimpleStringProperty();
    private final DoubleProperty price = new SimpleDoubleProperty();
    private final DoubleProperty volume = new SimpleDoubleProperty();
    /**
     * Stop loss and take profit read 0.0 until set; expiration time stays null.
     */
    private final DoubleProperty stopLoss = new SimpleDoubleProperty();
    private final DoubleProperty takeProfit = new SimpleDoubleProperty();
    private final ObjectProperty<LocalDateTime> creationTime = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDateTime> expirationTime = new SimpleObjectProperty<>();
    private final StringProperty comment = new SimpleStringProperty();
    /**
     * isPending, isTriggered and isCancelled compare exact, case-sensitive strings, so any other
     * status makes all three false.
     */
    private final StringProperty status = new SimpleStringProperty("PENDING");
    private final LongProperty magicNumber = new SimpleLongProperty();

    public Order() {
        this.id.set(generateOrderId());
        this.creationTime.set(LocalDateTime.now());
    }

    public Order(String symbol, String type, double price, double volume) {
        // Calls the no-argument constructor first, so the ID and creation time are set before the
        // trade fields.
        this();
        this.symbol.set(symbol);
        this.type.set(type);
        this.price.set(price);
        this.volume.set(volume);
    }

    private String generateOrderId() {
        // Shape: ORD_, the current epoch milliseconds, an underscore, then a random integer from 0
        // to 9999; setId can replace it.
        return "ORD_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 10000);
    }

    public String getId() { return id.get(); }
    public void setId(String id) { this.id.set(id); }
    public StringProperty idProperty() { return id; }

    public String getSymbol() { return symbol.get(); }
    public void setSymbol(String symbol) { this.symbol.set(symbol); }
    public StringProperty symbolProperty() { return symbol; }

    public String getType() { return type.get(); }
    public void setType(String type) { this.type.set(type); }
    public StringProperty typeProperty() { return type; }

    public double getPrice() { return price.get(); }
    public void setPrice(double price) { this.price.set(price); }
    public DoubleProperty priceProperty() { return price; }

    public double getVolume() { return volume.get(); }
    public void setVolume(double volume) { this.volume.set(volume); }
    public DoubleProperty volumeProperty() { return volume; }

    public double getStopLoss() { return stopLoss.get(); }
    public void setStopLoss(double stopLoss) { this.stopLoss.set(stopLoss); }
    public DoubleProperty stopLossProperty() { return stopLoss; }

    public double getTakeProfit() { return takeProfit.get(); }
    public void setTakeProfit(double takeProfit) { this.takeProfit.set(takeProfit); }
    public DoubleProperty takeProfitProperty() { return takeProfit; }

    public LocalDateTime getCreationTime() { return creationTime.get(); }
    public void setCreationTime(LocalDateTime creationTime) { this.creationTime.set(creationTime); }
    public ObjectProperty<LocalDateTime> creationTimeProperty() { return creationTime; }

    public LocalDateTime getExpirationTime() { return expirationTime.get(); }
    public void setExpirationTime(LocalDateTime expirationTime) { this.expirationTime.set(expirationTime); }
    public ObjectProperty<LocalDateTime> expirationTimeProperty() { return expirationTime; }

    public String getComment() { return comment.get(); }
    public void setComment(String comment) { this.comment.set(comment); }
    public StringProperty commentProperty() { return comment; }

    public String getStatus() { return status.get(); }
    public void setStatus(String status) { this.status.set(status); }
    public StringProperty statusProperty() { return status; }

    public long getMagicNumber() { return magicNumber.get(); }
    public void setMagicNumber(long magicNumber) { this.magicNumber.set(magicNumber); }
    public LongProperty magicNumberProperty() { return magicNumber; }

    public boolean isBuyOrder() {
        // Case-sensitive substring match: a type such as BUY_LIMIT makes both isBuyOrder and
        // isLimitOrder true, buy_limit matches neither, and a null type makes every type check
        // false.
        return type.get() != null && type.get().contains("BUY");
    }

    public boolean isSellOrder() {
        return type.get() != null && type.get().contains("SELL");
    }

    public boolean isLimitOrder() {
        return type.get() != null && type.get().contains("LIMIT");
    }

    public boolean isStopOrder() {
        // True for any type containing STOP anywhere, so a type containing both STOP and LIMIT
        // passes both checks.
        return type.get() != null && type.get().contains("STOP");
    }

    public boolean isPending() {
        return "PENDING".equals(status.get());
    }

    public boolean isTriggered() {
        return "TRIGGERED".equals(status.get());
    }

    public boolean isCancelled() {
        return "CANCELLED".equals(status.get());
    }

    @Override
    public String toString() {
        // Example: type BUY, symbol EURUSD, volume 0.1, price 1.1 gives "BUY EURUSD 0.10000 @
        // 1.10000"; a null type or symbol prints as null.
        return String.format("%s %s %.5f @ %.5f",
                type.get(), symbol.get(), volume.get(), price.get());
    }
}
