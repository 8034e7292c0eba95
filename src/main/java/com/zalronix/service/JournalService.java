/*
 * Lazily created singleton that keeps the journal as one ObservableList. log adds directly on the
 * FX thread and otherwise queues the add with Platform.runLater; if the toolkit isn't running, it
 * adds at once under a lock on the list. Readers copy the list before walking it. Every log*
 * helper builds its event through a JournalEvent factory and passes it to log, so the same thread
 * rule holds for all of them.
 */
package com.zalronix.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.zalronix.model.JournalEvent;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Journal store of the terminal: one observable list of JournalEvent, shown by the Journal tab.
 * The log* methods mirror the factories of JournalEvent. Events logged off the FX thread are
 * added on it, so the table bound to the list is only changed there.
 */
public class JournalService {

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static JournalService instance;

    private final ObservableList<JournalEvent> events = FXCollections.observableArrayList();

    private JournalService() {
    }

    /**
     * Synchronized so two threads calling at the same time can't create two instances.
     */
    public static synchronized JournalService getInstance() {
        if (instance == null) {
            instance = new JournalService();
        }
        return instance;
    }

    /**
     * The live list itself, not a copy; a table bound to it must only see changes made on the FX
     * thread.
     */
    public ObservableList<JournalEvent> getEvents() {
        return events;
    }

    public void log(JournalEvent event) {
        // On the FX thread the event is added at once, ahead of any adds still queued from other
        // threads.
        if (Platform.isFxApplicationThread()) {
            events.add(event);
            return;
        }
        // Off the FX thread the add is queued, so getEventCount and the readers below don't see
        // the event until the FX thread runs it.
        try {
            Platform.runLater(() -> events.add(event));
        } catch (IllegalStateException toolkitNotRunning) {
            // Reached when runLater throws IllegalStateException because the JavaFX toolkit hasn't
            // started, as in tests or before launch; the event is then added on the calling
            // thread.
            synchronized (events) {
                events.add(event);
            }
        }
    }

    /** Categories of the events held, in the order they first appear. */
    public List<String> getActiveCategories() {
        Set<String> categories = new LinkedHashSet<>();
        // Copying first means a change to the list during the loop doesn't end it with
        // ConcurrentModificationException.
        for (JournalEvent event : new ArrayList<>(events)) {
            categories.add(event.getCategory());
        }
        // Duplicates are dropped, and categories keep the order of their first event, oldest
        // first.
        return new ArrayList<>(categories);
    }

    public void clear() {
        // Clears on the calling thread, without going through the FX thread.
        events.clear();
    }

    /** Writes every event, one line each, in JournalEvent's text form. */
    public void saveToFile(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        // The copy is taken before formatting, and each line is JournalEvent.toString().
        for (JournalEvent event : new ArrayList<>(events)) {
            lines.add(event.toString());
        }
        // With no open options, Files.write creates the file or truncates an existing one and
        // writes UTF-8; an empty journal gives an empty file.
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    public int getEventCount() {
        // Counts only events already added; ones still queued with runLater aren't included yet.
        return events.size();
    }

    // Generic
    public void logInfo(String category, String message) { log(JournalEvent.info(category, message)); }
    /**
     * Category and message are passed on unchanged; the level comes from which factory is called.
     */
    public void logWarn(String category, String message) { log(JournalEvent.warn(category, message)); }
    public void logError(String category, String message) { log(JournalEvent.error(category, message)); }

    // System
    public void logSystemStarted() { log(JournalEvent.systemStarted()); }
    public void logSystemShutdown() { log(JournalEvent.systemShutdown()); }

    // Network
    public void logConnected(String server) { log(JournalEvent.connected(server)); }
    public void logDisconnected() { log(JournalEvent.disconnected()); }
    public void logReconnecting() { log(JournalEvent.reconnecting()); }

    // Login
    public void logLoginSuccess(String account) { log(JournalEvent.loginSuccess(account)); }
    public void logLoginFailed(String reason) { log(JournalEvent.loginFailed(reason)); }
    public void logLoggedOut() { log(JournalEvent.loggedOut()); }

    // Chart
    public void logChartSymbolChanged(String chartName, String oldSymbol, String newSymbol) {
        log(JournalEvent.chartSymbolChanged(chartName, oldSymbol, newSymbol));
    }
    public void logChartTimeframeChanged(String chartName, String oldTF, String newTF) {
        log(JournalEvent.chartTimeframeChanged(chartName, oldTF, newTF));
    }
    public void logChartTypeChanged(String chartName, String chartType) {
        log(JournalEvent.chartTypeChanged(chartName, chartType));
    }

    // Drawings and indicators
    public void logDrawingAdded(String chartName, String drawingType) { log(JournalEvent.drawingAdded(chartName, drawingType)); }
    public void logDrawingRemoved(String chartName, String drawingType) { log(JournalEvent.drawingRemoved(chartName, drawingType)); }
    public void logIndicatorAdded(String chartName, String indicator) { log(JournalEvent.indicatorAdded(chartName, indicator)); }
    public void logIndicatorRemoved(String chartName, String indicator) { log(JournalEvent.indicatorRemoved(chartName, indicator)); }

    // Robots
    public void logRobotLoaded(String chartName, String robotName) { log(JournalEvent.robotLoaded(chartName, robotName)); }
    public void logRobotUnloaded(String chartName, String robotName) { log(JournalEvent.robotUnloaded(chartName, robotName)); }
    public void logRobotStarted(String chartName, String robotName) { log(JournalEvent.robotStarted(chartName, robotName)); }
    public void logRobotStopped(String chartName, String robotName, String reason) {
        log(JournalEvent.robotStopped(chartName, robotName, reason));
    }
    public void logRobotError(String chartName, String robotName, String error) {
        log(JournalEvent.robotError(chartName, robotName, error));
    }
    public void logAutoTradingEnabled() { log(JournalEvent.autoTradingEnabled()); }
    public void logAutoTradingDisabled() { log(JournalEvent.autoTradingDisabled()); }

    // Orders
    public void logOrderSent(String symbol, String type, double volume, double price) {
        // Volume and price are passed on as raw doubles; any formatting is left to
        // JournalEvent.orderSent.
        log(JournalEvent.orderSent(symbol, type, volume, price));
    }
    public void logOrderAccepted(String ticket) { log(JournalEvent.orderAccepted(ticket)); }
    public void logOrderFilled(String ticket, double price) { log(JournalEvent.orderFilled(ticket, price)); }
    public void logOrderRejected(String reason) { log(JournalEvent.orderRejected(reason)); }
    public void logOrderClosed(String ticket, double profit) { log(JournalEvent.orderClosed(ticket, profit)); }

    // Trade errors
    public void logNotEnoughMoney() { log(JournalEvent.notEnoughMoney()); }
    public void logInvalidStops() { log(JournalEvent.invalidStops()); }
    public void logMarketClosed() { log(JournalEvent.marketClosed()); }
    public void logTradeContextBusy() { log(JournalEvent.tradeContextBusy()); }
}
