/*
 * Models one price-alert row as JavaFX properties, so table columns and editors can bind to each
 * field through the *Property accessors and see changes made through the setters. The constructor
 * sets every field, starts the trigger counter at zero and seeds the event description from the
 * action text. The helper methods combine the enabled flag, the expiration time and the counter
 * against maxIterations. incrementCounter advances the count that hasReachedMaxIterations,
 * canTrigger and getRemainingIterations compare with the limit, and resetCounter clears it.
 */
package com.zalronix.model;

import java.time.LocalDateTime;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AlertEntry {
    // Active toggle (checkbox)
    private final BooleanProperty enabled;
    
    // Delete icon column
    private final StringProperty action;
    
    // Symbol
    private final StringProperty symbol;
    
    // Sound source
    private final StringProperty soundSource;
    
    // Timeout
    private final StringProperty timeout;
    
    // Expiration (DateTime)
    private final ObjectProperty<LocalDateTime> expiration;
    
    // Condition & Value
    private final StringProperty condition;
    /**
     * Condition and value are held as plain strings, and nothing in this class parses or evaluates
     * them.
     */
    private final StringProperty value;
    
    // Counter
    private final IntegerProperty maxIterations;
    /**
     * counter is changed only by setCounter, incrementCounter and resetCounter; the helper methods
     * measure it against maxIterations.
     */
    private final IntegerProperty counter;
    
    // Event description
    private final StringProperty eventDescription;
    
    public AlertEntry(
            boolean enabled,
            String action,
            String symbol,
            String soundSource,
            String timeout,
            LocalDateTime expiration,
            String condition,
            String value,
            int maxIterations) {
        
        this.enabled = new SimpleBooleanProperty(enabled);
        this.action = new SimpleStringProperty(action);
        this.symbol = new SimpleStringProperty(symbol);
        this.soundSource = new SimpleStringProperty(soundSource);
        this.timeout = new SimpleStringProperty(timeout);
        this.expiration = new SimpleObjectProperty<>(expiration);
        this.condition = new SimpleStringProperty(condition);
        this.value = new SimpleStringProperty(value);
        this.maxIterations = new SimpleIntegerProperty(maxIterations);
        this.counter = new SimpleIntegerProperty(0); // Always starts at 0
        // The description starts as a copy of the action text but is a separate property
        // afterwards, so a later setAction does not change it.
        this.eventDescription = new SimpleStringProperty(action);
    }
    
    // Getters and Property methods
    
    public boolean isEnabled() {
        return enabled.get();
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }
    
    /**
     * Returns the live property rather than a copy of its value, which is what lets a bound
     * checkbox and setEnabled stay in step.
     */
    public BooleanProperty enabledProperty() {
        return enabled;
    }
    
    public String getAction() {
        return action.get();
    }
    
    public void setAction(String action) {
        this.action.set(action);
    }
    
    public StringProperty actionProperty() {
        return action;
    }
    
    public String getSymbol() {
        return symbol.get();
    }
    
    public void setSymbol(String symbol) {
        this.symbol.set(symbol);
    }
    
    public StringProperty symbolProperty() {
        return symbol;
    }
    
    public String getSoundSource() {
        return soundSource.get();
    }
    
    public void setSoundSource(String soundSource) {
        this.soundSource.set(soundSource);
    }
    
    public StringProperty soundSourceProperty() {
        return soundSource;
    }
    
    public String getTimeout() {
        return timeout.get();
    }
    
    public void setTimeout(String timeout) {
        this.timeout.set(timeout);
    }
    
    public StringProperty timeoutProperty() {
        return timeout;
    }
    
    public LocalDateTime getExpiration() {
        return expiration.get();
    }
    
    public void setExpiration(LocalDateTime expiration) {
        this.expiration.set(expiration);
    }
    
    public ObjectProperty<LocalDateTime> expirationProperty() {
        return expiration;
    }
    
    public String getCondition() {
        return condition.get();
    }
    
    public void setCondition(String condition) {
        this.condition.set(condition);
    }
    
    public StringProperty conditionProperty() {
        return condition;
    }
    
    public String getValue() {
        return value.get();
    }
    
    public void setValue(String value) {
        this.value.set(value);
    }
    
    public StringProperty valueProperty() {
        return value;
    }
    
    public int getMaxIterations() {
        return maxIterations.get();
    }
    
    public void setMaxIterations(int maxIterations) {
        this.maxIterations.set(maxIterations);
    }
    
    public IntegerProperty maxIterationsProperty() {
        return maxIterations;
    }
    
    public int getCounter() {
        return counter.get();
    }
    
    public void setCounter(int counter) {
        this.counter.set(counter);
    }
    
    public IntegerProperty counterProperty() {
        return counter;
    }
    
    /**
     * Adds one without checking the limit, so the counter can pass maxIterations. Each call fires
     * any counter listeners once.
     */
    public void incrementCounter() {
        this.counter.set(counter.get() + 1);
    }
    
    public String getEventDescription() {
        return eventDescription.get();
    }
    
    public void setEventDescription(String eventDescription) {
        this.eventDescription.set(eventDescription);
    }
    
    public StringProperty eventDescriptionProperty() {
        return eventDescription;
    }
    
    // Helper methods
    
    /**
     * Reset counter to 0
     */
    public void resetCounter() {
        // Clearing the counter lets an alert that reached its limit pass hasReachedMaxIterations
        // again, as long as it is still enabled and unexpired.
        this.counter.set(0);
    }
    
    /**
     * Check if alert has expired
     */
    public boolean isExpired() {
        // No expiration set means never expired, so canTrigger then depends only on enabled and
        // the counter.
        if (expiration.get() == null) {
            return false;
        }
        // isAfter is strict, so at exactly the expiration instant the alert is not yet expired.
        // The comparison uses the system clock in the default time zone.
        return LocalDateTime.now().isAfter(expiration.get());
    }
    
    /**
     * Check if alert has reached max iterations
     */
    public boolean hasReachedMaxIterations() {
        // With maxIterations 3, a counter of 3 counts as reached. A limit of 0 or below is reached
        // immediately, so such an alert can never trigger.
        return counter.get() >= maxIterations.get();
    }
    
    /**
     * Check if alert can still trigger (not expired, not reached max iterations)
     */
    public boolean canTrigger() {
        // All three conditions must hold. An enabled, unexpired alert at 2 of 3 can trigger; after
        // one incrementCounter it is at 3 of 3 and cannot.
        return isEnabled() && !isExpired() && !hasReachedMaxIterations();
    }
    
    /**
     * Get remaining iterations
     */
    public int getRemainingIterations() {
        // Clamped at zero: if setCounter pushed the count to 5 against a limit of 3, this returns
        // 0 rather than -2.
        return Math.max(0, maxIterations.get() - counter.get());
    }
    
    @Override
    public String toString() {
        // Prints the counter as "count/limit", for example "counter=2/5"; action, sound, timeout
        // and expiration are left out.
        return "AlertEntry{" +
                "symbol='" + symbol.get() + '\'' +
                ", condition='" + condition.get() + '\'' +
                ", value='" + value.get() + '\'' +
                ", enabled=" + enabled.get() +
                ", counter=" + counter.get() + "/" + maxIterations.get() +
                '}';
    }
}
