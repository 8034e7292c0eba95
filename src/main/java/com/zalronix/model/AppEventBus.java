/*
 * Process-wide publish/subscribe point for new-trade notifications, with all state held in one
 * static subscriber list. publishNewTradeEvent wraps a trade in a NewTradeCreatedEvent and calls
 * each registered consumer in registration order, on the caller's thread, before returning.
 */
package com.zalronix.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AppEventBus {
    
    private static final List<Consumer<NewTradeCreatedEvent>> newTradeSubscribers = new ArrayList<>();
    
    /**
     * Suscribirse a eventos de nueva operación
     */
    public static void subscribeToNewTradeEvent(Consumer<NewTradeCreatedEvent> subscriber) {
        // Duplicates are detected with equals, so registering the same consumer instance twice
        // leaves one entry.
        if (!newTradeSubscribers.contains(subscriber)) {
            newTradeSubscribers.add(subscriber);
        }
    }
    
    /**
     * Cancelar suscripción
     */
    public static void unsubscribeFromNewTradeEvent(Consumer<NewTradeCreatedEvent> subscriber) {
        newTradeSubscribers.remove(subscriber);
    }
    
    public static void publishNewTradeEvent(Trade trade) {
        if (trade == null) return;
        
        NewTradeCreatedEvent event = new NewTradeCreatedEvent(trade);
        
        // Notificar a todos los suscriptores
        List<Consumer<NewTradeCreatedEvent>> subscribers = new ArrayList<>(newTradeSubscribers);
        for (Consumer<NewTradeCreatedEvent> subscriber : subscribers) {
            // A throwing subscriber is logged and skipped, so the ones after it still receive the
            // event.
            try {
                subscriber.accept(event);
            } catch (Exception e) {
                System.err.println("Error in event subscriber: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
