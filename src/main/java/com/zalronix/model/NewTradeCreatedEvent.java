/*
 * Carries a newly created Trade to the event's receivers; constructing it with a null trade throws
 * IllegalArgumentException.
 */
package com.zalronix.model;

public class NewTradeCreatedEvent {
    private final Trade trade;

    public NewTradeCreatedEvent(Trade trade) {
        if (trade == null) {
            throw new IllegalArgumentException("Trade cannot be null for NewTradeCreatedEvent");
        }
        this.trade = trade;
    }

    public Trade getTrade() {
        return trade;
    }
}
