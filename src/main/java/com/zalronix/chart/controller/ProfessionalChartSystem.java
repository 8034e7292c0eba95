/*
 * Turns mouse, scroll and key input on the price canvas into changes to a chart viewport, and
 * redraws the visible candles on the JavaFX thread. Input handlers move or resize the viewport
 * through reflective accessors and then call requestStableUpdate, which posts one render task at a
 * time through performStableUpdate; a 100 ms Timeline calls performStableUpdate as well. The three
 * atomic flags and the error counters are shared by the timeline, the event handlers and a
 * background recovery thread. Repeated failures pause the timeline, and a recovery thread later
 * resets the state and plays it again. The timeline runs only after start() is called.
 */
package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * PROFESSIONAL CHART SYSTEM - VERSION AVEC PROTECTION
 */
public class ProfessionalChartSystem {
    
    /**
     * Source of the canvas, root pane, data model and viewport; every accessor below reads them
     * afresh on each call, so replacing them on the controller takes effect on the next event or
     * tick.
     */
    private final ChartAreaController controller;
    /**
     * Set when an update task is posted and cleared in that task's finally block, so at most one
     * posted update is waiting on the JavaFX thread at a time.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);
    /**
     * Guards the draw inside the posted update so that two renders cannot overlap.
     */
    private final AtomicBoolean isRendering = new AtomicBoolean(false);
    /**
     * Master switch read by the timeline, the input handlers and requestStableUpdate; it is
     * cleared by a failed initialisation, a failed recovery and emergencyStop, and set again by
     * attemptRecovery.
     */
    private final AtomicBoolean systemEnabled = new AtomicBoolean(true);
    
    private Timeline updateTimeline;
    /**
     * Time of the last update that requestStableUpdate let through; it only moves when an update
     * actually fires.
     */
    private long lastUpdateTime = 0;
    private static final long MIN_UPDATE_INTERVAL = 50L;
    /**
     * Time of the last viewport recalculation, used to drop posted updates that arrive within
     * MIN_VIEWPORT_INTERVAL of it.
     */
    private long lastViewportRecalc = 0;
    private static final long MIN_VIEWPORT_INTERVAL = 200L;
    
    // Protection contre les crashes
    private int consecutiveErrors = 0;
    private static final int MAX_CONSECUTIVE_ERRORS = 3;
    
    private double lastMouseX = 0, lastMouseY = 0;
    private boolean isDragging = false;
    private double dragStartX = 0;
    /**
     * Viewport start captured on mouse press, so each drag offset is measured from the press point
     * and truncation does not build up across drag events.
     */
    private int dragStartIndex = 0;
    
    private static final double ZOOM_FACTOR = 1.1;
    private static final int SCROLL_STEP = 5;
    private static final int MIN_VISIBLE_CANDLES = 20;
    private static final int MAX_VISIBLE_CANDLES = 500;
    
    // Protection rendu
    private static final int MAX_RENDER_ATTEMPTS = 2;
    private int renderAttempts = 0;
    
    /**
     * The controller must already expose its canvas and root pane here, because handlers are
     * attached only if those are non-null at construction time.
     */
    public ProfessionalChartSystem(ChartAreaController controller) {
        this.controller = controller;
        initializeSystem();
    }
    
    /**
     * ✅ INITIALISATION PRUDENTE
     */
    private void initializeSystem() {
        System.out.println("🎯 Initializing Stable Chart System...");
        
        try {
            // The timeline is built before the handlers are attached because the press and release
            // handlers pause and play it; if building it throws, the handlers are skipped and the
            // system is disabled.
            setupStableUpdateTimeline();
            setupSimpleEventHandlers();
            optimizeForStability();
            
            System.out.println("✅ Stable Chart System initialized");
            
        } catch (Exception e) {
            System.err.println("❌ Error initializing system: " + e.getMessage());
            // With the switch off, input handlers, ticks and requestStableUpdate all return at
            // once until attemptRecovery sets it again.
            systemEnabled.set(false);
        }
    }
    
    /**
     * ✅ TIMELINE AVEC PROTECTION CONTRE LES ERREURS
     */
    private void setupStableUpdateTimeline() {
        // Each 100 ms tick attempts an update only while the system is enabled, no update is
        // pending and fewer than three consecutive errors have been counted; otherwise the tick
        // does nothing.
        updateTimeline = new Timeline(
            new KeyFrame(Duration.millis(100), event -> {
                if (systemEnabled.get() && !isUpdating.get() && consecutiveErrors < MAX_CONSECUTIVE_ERRORS) {
                    try {
                        performStableUpdate();
                    } catch (Exception e) {
                        handleUpdateError(e);
                    }
                }
            })
        );
        // Only the cycle count is set here; nothing plays the timeline until start(), a mouse
        // release after a pause, or a recovery.
        updateTimeline.setCycleCount(Timeline.INDEFINITE);
    }
    
    /**
     * 🆕 GESTION DES ERREURS AVEC RÉCUPÉRATION AUTOMATIQUE
     */
    private void handleUpdateError(Exception e) {
        // Counts only exceptions thrown synchronously by performStableUpdate on the tick; the
        // third in a row pauses the timeline and starts recovery.
        consecutiveErrors++;
        System.err.println("⚠️ Update error #" + consecutiveErrors + ": " + e.getMessage());
        
        // Errors from the runLater task in performStableUpdate are counted there, pause the
        // timeline and schedule the same recovery.
        if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
            System.err.println("🚨 Too many errors, disabling system temporarily");
            emergencyPause();
            
            // Auto-recovery après 1 seconde
            scheduleRecovery();
        }
    }
    
    private void scheduleRecovery() {
        // Recovery waits on its own thread so the JavaFX thread is not blocked by the one-second
        // sleep; together with the half-second sleep in attemptRecovery, the restart comes about
        // 1.5 seconds after the third error.
        Thread recoveryThread = new Thread(() -> {
            try {
                Thread.sleep(1000);
                attemptRecovery();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        // As a daemon thread it does not keep the JVM alive if the application exits while it
        // sleeps.
        recoveryThread.setDaemon(true);
        recoveryThread.start();
    }
    
    /**
     * 🆕 TENTATIVE DE RÉCUPÉRATION
     */
    private void attemptRecovery() {
        System.out.println("🔄 Attempting system recovery...");
        
        try {
            // Clearing the counters and both flags here lets the tick gate and performStableUpdate
            // accept work again once the timeline plays.
            consecutiveErrors = 0;
            renderAttempts = 0;
            isUpdating.set(false);
            isRendering.set(false);
            
            System.gc(); // Nettoyage mémoire
            Thread.sleep(500);
            
            // systemEnabled is set to true here whatever had set it false, including
            // emergencyStop.
            systemEnabled.set(true);
            // Timeline control is posted to the JavaFX thread because this runs on the recovery
            // thread; the timeline is played whenever it is not running, even after stop().
            Platform.runLater(() -> {
                if (updateTimeline.getStatus() != Animation.Status.RUNNING) {
                    updateTimeline.play();
                }
            });
            
            System.out.println("✅ System recovery successful");
            
        } catch (Exception e) {
            System.err.println("❌ Recovery failed: " + e.getMessage());
            systemEnabled.set(false);
        }
    }
    
    /**
     * 🆕 ARRÊT D'URGENCE
     */
    private void emergencyPause() {
        try {
            // Pausing rather than stopping keeps the status PAUSED, so a later mouse release
            // through resumeUpdates can also restart the timeline.
            if (updateTimeline.getStatus() == Animation.Status.RUNNING) {
                updateTimeline.pause();
            }
            isUpdating.set(false);
            isRendering.set(false);
        } catch (Exception e) {
            System.err.println("❌ Error in emergency pause: " + e.getMessage());
        }
    }
    
    /**
     * ✅ GESTIONNAIRES D'ÉVÉNEMENTS SIMPLIFIÉS
     */
    private void setupSimpleEventHandlers() {
        try {
            // Canvas event handlers
            if (controller.getPriceCanvas() != null) {
                // Drag, zoom and scroll are tied to the price canvas only; events over other parts
                // of the chart do not reach these handlers.
                controller.getPriceCanvas().setOnMousePressed(this::handleMousePressed);
                controller.getPriceCanvas().setOnMouseDragged(this::handleMouseDragged);
                controller.getPriceCanvas().setOnMouseReleased(this::handleMouseReleased);
                controller.getPriceCanvas().setOnMouseMoved(this::handleMouseMoved);
                controller.getPriceCanvas().setOnScroll(this::handleScroll);
            }
            
            // Keyboard handlers
            if (controller.getChartRootPane() != null) {
                controller.getChartRootPane().setOnKeyPressed(this::handleKeyPressed);
                // Key events go to the root pane, so it must hold focus; making it focus
                // traversable and requesting focus on mouse press provides that.
                controller.getChartRootPane().setFocusTraversable(true);
            }
            
        } catch (Exception e) {
            System.err.println("⚠️ Error setting up event handlers: " + e.getMessage());
        }
    }
    
    /**
     * 🆕 OPTIMISATIONS POUR LA STABILITÉ
     */
    private void optimizeForStability() {
        try {
            // Réduire les optimisations agressives
            System.setProperty("prism.order", "sw"); // Force software rendering
            // These calls only set JVM system properties; their effect depends on when the
            // graphics pipeline reads them.
            System.setProperty("prism.vsync", "false");
            System.setProperty("javafx.animation.fullspeed", "false");
            System.setProperty("prism.allowhidpi", "false");
            System.setProperty("prism.subpixeltext", "false");
            System.setProperty("prism.lcdtext", "false");
            
            // Optimiser le canvas
            if (controller.getPriceCanvas() != null) {
                // With setManaged(false) the parent's layout no longer sizes or positions the
                // canvas, so its width and height come only from whatever sets them directly.
                controller.getPriceCanvas().setCache(false); // Désactiver le cache
                controller.getPriceCanvas().setManaged(false); // Gestion manuelle
            }
            
            System.out.println("🔧 System optimized for stability");
            
        } catch (Exception e) {
            System.err.println("⚠️ Error optimizing for stability: " + e.getMessage());
        }
    }
    
    // =========================================================================
    // 🖱️ GESTION DES ÉVÉNEMENTS SÉCURISÉE
    // =========================================================================
    
    private void handleMousePressed(MouseEvent event) {
        try {
            lastMouseX = event.getX();
            lastMouseY = event.getY();
            isDragging = true;
            
            dragStartX = event.getX();
            // Read through reflection; if the viewport is missing this is 0 and the drag is
            // measured from the first candle.
            dragStartIndex = getViewportStartIndex();
            
            controller.getChartRootPane().requestFocus();
            // Timer updates stop while the button is held, so during a drag only the throttled
            // updates requested by the drag itself redraw the chart.
            pauseUpdatesTemporarily();
            
        } catch (Exception e) {
            System.err.println("⚠️ Error in mouse pressed: " + e.getMessage());
        }
    }
    
    private void handleMouseDragged(MouseEvent event) {
        if (!isDragging || !systemEnabled.get()) return;
        
        try {
            double deltaX = event.getX() - dragStartX;
            double candleWidth = controller.getCandleWidth();
            
            if (candleWidth > 0) {
                // Example: with candles 10 px wide, dragging 35 px to the right gives a delta of 3
                // (the cast truncates toward zero), moving the start three candles earlier;
                // dragging left moves it later.
                int candleDelta = (int)(deltaX / candleWidth);
                int newStartIndex = Math.max(0, dragStartIndex - candleDelta);
                
                int maxStartIndex = Math.max(0, getDataModelSize() - getViewportVisibleCandleCount());
                // The start is kept in [0, size - visible]: with 1000 candles and 100 visible the
                // last allowed start is 900, and with fewer candles than the window it stays at 0.
                newStartIndex = Math.min(newStartIndex, maxStartIndex);
                
                if (newStartIndex != getViewportStartIndex()) {
                    setViewportStartIndex(newStartIndex);
                    requestStableUpdate(); // Update non intrusif
                }
            }
            
            lastMouseX = event.getX();
            lastMouseY = event.getY();
            
        } catch (Exception e) {
            System.err.println("⚠️ Error in mouse dragged: " + e.getMessage());
        }
    }
    
    private void handleMouseReleased(MouseEvent event) {
        try {
            isDragging = false;
            // Plays the timeline only if it is PAUSED and the system is enabled, and then asks for
            // one more update so the final drag position is drawn.
            resumeUpdates();
            requestStableUpdate();
        } catch (Exception e) {
            System.err.println("⚠️ Error in mouse released: " + e.getMessage());
        }
    }
    
    private void handleMouseMoved(MouseEvent event) {
        try {
            lastMouseX = event.getX();
            lastMouseY = event.getY();
            // Only the coordinates are passed to the controller; no redraw is requested here.
            controller.setMousePosition(event.getX(), event.getY());
        } catch (Exception e) {
            // Silent error - mouse move is not critical
        }
    }
    
    private void handleScroll(ScrollEvent event) {
        if (!systemEnabled.get()) return;
        
        try {
            double deltaY = event.getDeltaY();
            
            // Ctrl+wheel changes the vertical zoom, Shift+wheel scrolls through time, and a plain
            // wheel changes how many candles are visible; the event is consumed in each case.
            if (event.isControlDown()) {
                handleVerticalZoom(deltaY);
            } else if (event.isShiftDown()) {
                handleHorizontalScroll(deltaY);
            } else {
                handleHorizontalZoom(deltaY);
            }
            
            event.consume();
            
        } catch (Exception e) {
            System.err.println("⚠️ Error in scroll: " + e.getMessage());
        }
    }
    
    private void handleKeyPressed(KeyEvent event) {
        if (!systemEnabled.get()) return;
        
        try {
            boolean handled = true;
            
            switch (event.getCode()) {
                // Holding Shift triples the step to 15 candles; UP zooms in, DOWN zooms out, and 0
                // restores the default zoom; other keys are left unconsumed.
                case LEFT -> scrollLeft(event.isShiftDown() ? SCROLL_STEP * 3 : SCROLL_STEP);
                case RIGHT -> scrollRight(event.isShiftDown() ? SCROLL_STEP * 3 : SCROLL_STEP);
                case UP -> zoomIn();
                case DOWN -> zoomOut();
                case HOME -> goToStart();
                case END -> goToEnd();
                case DIGIT0 -> resetZoom();
                default -> handled = false;
            }
            
            if (handled) {
                event.consume();
            }
            
        } catch (Exception e) {
            System.err.println("⚠️ Error in key pressed: " + e.getMessage());
        }
    }
    
    // =========================================================================
    // 🔧 MÉTHODES ROBUSTES POUR ACCÉDER AUX DONNÉES
    // =========================================================================
    
    /**
     * 🔧 MÉTHODE SÉCURISÉE POUR OBTENIR STARTINDEX
     */
    private int getViewportStartIndex() {
        try {
            ChartViewport viewport = controller.getViewport();
            // Each reflective getter falls back to a fixed default (0 here) when the viewport is
            // missing, the method is absent or fails, or the result has an unexpected type, so
            // callers never see an exception.
            if (viewport == null) return 0;
            
            // getMethod finds only public methods, so a non-public getStartIndex on the viewport
            // class also falls back to 0.
            Method getStartIndex = viewport.getClass().getMethod("getStartIndex");
            Object result = getStartIndex.invoke(viewport);
            return result instanceof Integer ? (Integer) result : 0;
        } catch (Exception e) {
            System.err.println("⚠️ Error getting viewport start index: " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * 🔧 SETTER SÉCURISÉ POUR STARTINDEX
     */
    private void setViewportStartIndex(int startIndex) {
        try {
            ChartViewport viewport = controller.getViewport();
            if (viewport != null) {
                Method setStartIndex = viewport.getClass().getMethod("setStartIndex", int.class);
                setStartIndex.invoke(viewport, startIndex);
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error setting viewport start index: " + e.getMessage());
        }
    }
    
    /**
     * 🔧 MÉTHODE SÉCURISÉE POUR OBTENIR VISIBLECANDLECOUNT
     */
    private int getViewportVisibleCandleCount() {
        try {
            ChartViewport viewport = controller.getViewport();
            // 100 is the count assumed when the viewport cannot answer; range clamps and zoom
            // steps then work from it.
            if (viewport == null) return 100;
            
            Method getVisibleCount = viewport.getClass().getMethod("getVisibleCandleCount");
            Object result = getVisibleCount.invoke(viewport);
            return result instanceof Integer ? (Integer) result : 100;
        } catch (Exception e) {
            System.err.println("⚠️ Error getting viewport visible candle count: " + e.getMessage());
            return 100;
        }
    }
    
    /**
     * 🔧 SETTER SÉCURISÉ POUR VISIBLECANDLECOUNT
     */
    private void setViewportVisibleCandleCount(int count) {
        try {
            ChartViewport viewport = controller.getViewport();
            if (viewport != null) {
                Method setVisibleCount = viewport.getClass().getMethod("setVisibleCandleCount", int.class);
                setVisibleCount.invoke(viewport, count);
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error setting viewport visible candle count: " + e.getMessage());
        }
    }
    
    /**
     * 🔧 MÉTHODE SÉCURISÉE POUR OBTENIR VERTICALZOOMFACTOR
     */
    private double getViewportVerticalZoomFactor() {
        try {
            ChartViewport viewport = controller.getViewport();
            if (viewport == null) return 1.0;
            
            Method getVerticalZoom = viewport.getClass().getMethod("getVerticalZoomFactor");
            Object result = getVerticalZoom.invoke(viewport);
            // The boxed result must be a Double; any other type yields the neutral factor 1.0.
            return result instanceof Double ? (Double) result : 1.0;
        } catch (Exception e) {
            System.err.println("⚠️ Error getting viewport vertical zoom factor: " + e.getMessage());
            return 1.0;
        }
    }
    
    /**
     * 🔧 SETTER SÉCURISÉ POUR VERTICALZOOMFACTOR
     */
    private void setViewportVerticalZoomFactor(double factor) {
        try {
            ChartViewport viewport = controller.getViewport();
            if (viewport != null) {
                Method setVerticalZoom = viewport.getClass().getMethod("setVerticalZoomFactor", double.class);
                setVerticalZoom.invoke(viewport, factor);
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error setting viewport vertical zoom factor: " + e.getMessage());
        }
    }
    
    /**
     * 🔧 OBTENIR LA TAILLE DU MODÈLE DE DONNÉES
     */
    private int getDataModelSize() {
        try {
            ChartAreaController.ChartDataModel dataModel = controller.getDataModel();
            if (dataModel == null) return 0;
            
            // size is looked up by name on the model's runtime class; a missing model or failed
            // call counts as zero candles, which also makes isSystemReady false.
            Method sizeMethod = dataModel.getClass().getMethod("size");
            Object result = sizeMethod.invoke(dataModel);
            return result instanceof Integer ? (Integer) result : 0;
            
        } catch (Exception e) {
            System.err.println("⚠️ Error getting data model size: " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * 🔧 OBTENIR LES BOUGIES VISIBLES
     */
    private List<CandleData> getVisibleCandles() {
        try {
            ChartViewport viewport = controller.getViewport();
            if (viewport == null) return Collections.emptyList();
            
            Method getCandlesMethod = viewport.getClass().getMethod("getVisibleCandles");
            Object result = getCandlesMethod.invoke(viewport);
            // Only the List type is checked, not its elements; renderBasicCandles reads them as
            // CandleData.
            return result instanceof List ? (List<CandleData>) result : Collections.emptyList();
            
        } catch (Exception e) {
            System.err.println("⚠️ Error getting visible candles: " + e.getMessage());
            return Collections.emptyList();
        }
    }
    
    /**
     * 🔧 RECALCULER LE VIEWPORT
     */
    private void recalculateViewport() {
        try {
            ChartViewport viewport = controller.getViewport();
            if (viewport != null) {
                // Called on each posted update that passes the 200 ms throttle, before the visible
                // candles are read, so the list reflects the latest start index and count.
                Method recalculateMethod = viewport.getClass().getMethod("recalculate");
                recalculateMethod.invoke(viewport);
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error recalculating viewport: " + e.getMessage());
        }
    }
    
    // =========================================================================
    // 🎮 FONCTIONS DE CONTRÔLE SIMPLIFIÉES
    // =========================================================================
    
    private void handleHorizontalZoom(double deltaY) {
        int currentVisibleCount = getViewportVisibleCandleCount();
        int newVisibleCount;
        
        if (deltaY > 0) {
            // A positive wheel delta zooms in: 100 visible becomes 100 / 1.1 = 90.9, cast to 90,
            // never below 20; otherwise 100 becomes 110, never above 500, and a zero delta also
            // zooms out.
            newVisibleCount = Math.max(MIN_VISIBLE_CANDLES, (int)(currentVisibleCount / ZOOM_FACTOR));
        } else {
            newVisibleCount = Math.min(MAX_VISIBLE_CANDLES, (int)(currentVisibleCount * ZOOM_FACTOR));
        }
        
        // At a limit the new count equals the old (20 / 1.1 = 18 is raised back to 20), so nothing
        // is set or redrawn.
        if (newVisibleCount != currentVisibleCount) {
            setViewportVisibleCandleCount(newVisibleCount);
            requestStableUpdate();
            safeUpdateZoomLabel();
        }
    }
    
    private void handleVerticalZoom(double deltaY) {
        double currentFactor = getViewportVerticalZoomFactor();
        double newFactor;
        
        if (deltaY > 0) {
            // The vertical factor moves by ×1.1 or ÷1.1 and stays in [0.5, 3.0]; example: 1.0
            // becomes 1.1 on a positive delta.
            newFactor = Math.min(3.0, currentFactor * ZOOM_FACTOR);
        } else {
            newFactor = Math.max(0.5, currentFactor / ZOOM_FACTOR);
        }
        
        // At 3.0 or 0.5 the new factor equals the old one, so this check skips the setter and the
        // redraw.
        if (Math.abs(newFactor - currentFactor) > 0.01) {
            setViewportVerticalZoomFactor(newFactor);
            requestStableUpdate();
        }
    }
    
    private void handleHorizontalScroll(double deltaY) {
        int currentIndex = getViewportStartIndex();
        int newIndex;
        
        if (deltaY > 0) {
            // A positive delta moves five candles toward the start; otherwise five toward the end,
            // stopping at size - visible.
            newIndex = Math.max(0, currentIndex - SCROLL_STEP);
        } else {
            int maxIndex = Math.max(0, getDataModelSize() - getViewportVisibleCandleCount());
            newIndex = Math.min(maxIndex, currentIndex + SCROLL_STEP);
        }
        
        if (newIndex != currentIndex) {
            setViewportStartIndex(newIndex);
            requestStableUpdate();
        }
    }
    
    private void scrollLeft(int steps) {
        int currentIndex = getViewportStartIndex();
        // Unlike the wheel path, the key scrolls set the index and request an update even when the
        // index does not change.
        int newIndex = Math.max(0, currentIndex - steps);
        setViewportStartIndex(newIndex);
        requestStableUpdate();
    }
    
    private void scrollRight(int steps) {
        int currentIndex = getViewportStartIndex();
        // Example: 1000 candles, 100 visible, start 890: pressing RIGHT with Shift asks for 905,
        // which is clamped to 900.
        int maxIndex = Math.max(0, getDataModelSize() - getViewportVisibleCandleCount());
        int newIndex = Math.min(maxIndex, currentIndex + steps);
        setViewportStartIndex(newIndex);
        requestStableUpdate();
    }
    
    private void zoomIn() {
        int currentVisibleCount = getViewportVisibleCandleCount();
        // Same step and lower bound as the wheel zoom, but applied without an equality check, so
        // the zoom label is refreshed even at 20.
        int newVisibleCount = Math.max(MIN_VISIBLE_CANDLES, (int)(currentVisibleCount / ZOOM_FACTOR));
        setViewportVisibleCandleCount(newVisibleCount);
        requestStableUpdate();
        safeUpdateZoomLabel();
    }
    
    private void zoomOut() {
        int currentVisibleCount = getViewportVisibleCandleCount();
        int newVisibleCount = Math.min(MAX_VISIBLE_CANDLES, (int)(currentVisibleCount * ZOOM_FACTOR));
        setViewportVisibleCandleCount(newVisibleCount);
        requestStableUpdate();
        safeUpdateZoomLabel();
    }
    
    private void goToStart() {
        setViewportStartIndex(0);
        requestStableUpdate();
    }
    
    private void goToEnd() {
        // Places the window so its last candle is the last in the model; with 1000 candles and 150
        // visible the start becomes 850.
        int maxIndex = Math.max(0, getDataModelSize() - getViewportVisibleCandleCount());
        setViewportStartIndex(maxIndex);
        requestStableUpdate();
    }
    
    private void resetZoom() {
        // The default view is 150 candles at vertical factor 1.0.
        setViewportVisibleCandleCount(150);
        setViewportVerticalZoomFactor(1.0);
        requestStableUpdate();
        safeUpdateZoomLabel();
    }
    
    // =========================================================================
    // ⚡ SYSTÈME DE MISE À JOUR STABLE
    // =========================================================================
    
    public void requestStableUpdate() {
        if (!systemEnabled.get() || consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) return;
        
        long currentTime = System.currentTimeMillis();
        
        // Example: calls at 0, 30 and 60 ms let through the first and third, since 30 is under the
        // 50 ms gap and 60 is not; dropped requests are not queued.
        if (currentTime - lastUpdateTime >= MIN_UPDATE_INTERVAL) {
            performStableUpdate();
            lastUpdateTime = currentTime;
        }
    }
    
    private void performStableUpdate() {
        // getAndSet claims the pending slot atomically; if a task is already posted this call is
        // dropped rather than queued.
        if (!systemEnabled.get() || isUpdating.getAndSet(true)) return;
        
        Platform.runLater(() -> {
            try {
                // A return inside the try still runs the finally block, so isUpdating is cleared
                // on every path out of the task.
                if (!isSystemReady()) return;
                
                long currentTime = System.currentTimeMillis();
                
                // Éviter les recalculs trop fréquents
                if (currentTime - lastViewportRecalc < MIN_VIEWPORT_INTERVAL) {
                    return;
                }
                
                recalculateViewport();
                lastViewportRecalc = currentTime;
                
                List<CandleData> visibleCandles = getVisibleCandles();
                
                // An empty visible list leaves the previous frame on the canvas instead of
                // clearing it.
                if (!visibleCandles.isEmpty() && !isRendering.getAndSet(true)) {
                    try {
                        // Rendu simple et sécurisé
                        renderSimpleChart(visibleCandles);
                    } finally {
                        isRendering.set(false);
                    }
                }
                
            } catch (Exception e) {
                // Exceptions thrown on the JavaFX thread are counted here, since the caller has
                // already returned by the time the task runs.
                consecutiveErrors++;
                System.err.println("❌ Error in stable update: " + e.getMessage());
                
                if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
                    emergencyPause();
                    scheduleRecovery();
                }
            } finally {
                isUpdating.set(false);
            }
        });
    }
    
    /**
     * ✅ RENDU SIMPLE ET ROBUSTE
     */
    private void renderSimpleChart(List<CandleData> visibleCandles) {
        Canvas canvas = controller.getPriceCanvas();
        
        // Vérifications de sécurité renforcées
        if (!validateCanvasForRendering(canvas) || visibleCandles.isEmpty()) {
            return;
        }
        
        // The counter goes up before drawing and is reset only after a full draw, so with
        // MAX_RENDER_ATTEMPTS = 2 a third call without an intervening success is skipped. A skip
        // counts as an update error, so repeated skips pause the system and schedule recovery.
        renderAttempts++;
        if (renderAttempts > MAX_RENDER_ATTEMPTS) {
            throw new IllegalStateException("Max render attempts reached, skipping");
        }
        
        try {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            if (gc == null) return;
            
            double width = canvas.getWidth();
            double height = canvas.getHeight();
            
            // Effacer le canvas
            gc.clearRect(0, 0, width, height);
            
            // Dessiner un fond simple
            gc.setFill(Color.rgb(30, 30, 32));
            gc.fillRect(0, 0, width, height);
            
            // Dessiner les bougies de manière simple
            renderBasicCandles(gc, visibleCandles, width, height);
            // Only a render that ran to the end resets the counter, so two straight early exits
            // or failures block rendering until recovery or start() resets it. It also ends a run
            // of update errors, so only consecutive ones add up to the pause.
            renderAttempts = 0; // Reset après succès
            consecutiveErrors = 0;
            
        } catch (Exception e) {
            System.err.println("⚠️ Error in simple rendering: " + e.getMessage());
            // Setting the counter to the limit makes the very next call exceed it and skip, until
            // recovery or start() resets it.
            renderAttempts = MAX_RENDER_ATTEMPTS; // Arrêter les tentatives
        }
    }
    
    /**
     * 🆕 RENDU BASIQUE DES BOUGIES
     */
    private void renderBasicCandles(GraphicsContext gc, List<CandleData> candles, double width, double height) {
        try {
            // Trouver les valeurs min/max pour le scaling
            double minPrice = candles.stream().mapToDouble(CandleData::getLow).min().orElse(0);
            double maxPrice = candles.stream().mapToDouble(CandleData::getHigh).max().orElse(1);
            double priceRange = maxPrice - minPrice;
            
            if (priceRange <= 0) priceRange = 1;
            
            // Example: an 800 px canvas with 100 candles gives 8 px slots, so candle 0 is centred
            // at x = 4 with a 6.4 px line; slots never go below 1 px.
            double candleWidth = Math.max(1, width / candles.size());
            
            for (int i = 0; i < candles.size(); i++) {
                CandleData candle = candles.get(i);
                
                double x = i * candleWidth + candleWidth / 2;
                // Higher prices map higher on screen: with range 100–110 and height 500, a high of
                // 105 gives y = 500 - 0.5 × 500 = 250.
                double yHigh = height - ((candle.getHigh() - minPrice) / priceRange) * height;
                double yLow = height - ((candle.getLow() - minPrice) / priceRange) * height;
                
                // Dessiner la ligne verticale (wick)
                gc.setStroke(candle.getClose() > candle.getOpen() ? Color.LIGHTGREEN : Color.LIGHTCORAL);
                gc.setLineWidth(Math.max(1, candleWidth * 0.8));
                gc.strokeLine(x, yHigh, x, yLow);
            }
            
        } catch (Exception e) {
            // Drawing errors are caught here, so renderSimpleChart still sees a completed render
            // and resets its counters.
            System.err.println("⚠️ Error in basic candle rendering: " + e.getMessage());
        }
    }
    
    private boolean validateCanvasForRendering(Canvas canvas) {
        try {
            if (canvas == null) return false;
            
            double width = canvas.getWidth();
            double height = canvas.getHeight();
            
            // Accepts sizes strictly between 0 and 5000 pixels on both axes; NaN already fails the
            // first comparison.
            return width > 0 && height > 0 && 
                   width < 5000 && height < 5000 && // Sanité
                   Double.isFinite(width) && Double.isFinite(height);
        } catch (Exception e) {
            return false;
        }
    }
    
    private boolean isSystemReady() {
        try {
            // Requires the JavaFX thread, which holds inside the posted task, plus a canvas,
            // model, viewport and at least one candle.
            return Platform.isFxApplicationThread() &&
                   controller.getPriceCanvas() != null &&
                   controller.getDataModel() != null &&
                   controller.getViewport() != null &&
                   getDataModelSize() > 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    private void pauseUpdatesTemporarily() {
        // pause rather than stop, so resumeUpdates can tell the press-time pause apart by its
        // PAUSED status.
        if (updateTimeline.getStatus() == Timeline.Status.RUNNING) {
            updateTimeline.pause();
        }
    }
    
    private void resumeUpdates() {
        // After stop() the status is STOPPED, so releasing the mouse does not restart the
        // timeline.
        if (systemEnabled.get() && updateTimeline.getStatus() == Timeline.Status.PAUSED) {
            updateTimeline.play();
        }
    }
    
    private void safeUpdateZoomLabel() {
        try {
            // The method is looked up on each call; when the controller lacks it, a message is
            // printed on each zoom step.
            Method updateZoomMethod = controller.getClass().getMethod("updateZoomLabel");
            updateZoomMethod.invoke(controller);
        } catch (NoSuchMethodException e) {
            // Méthode pas encore disponible, pas grave
            System.out.println("📊 updateZoomLabel() method not available - continuing without zoom label update");
        } catch (Exception e) {
            System.err.println("⚠️ Error updating zoom label: " + e.getMessage());
        }
    }
    
    public void requestSmoothUpdate() {
        // Goes through the same 50 ms throttle and single pending slot as requestStableUpdate.
        requestStableUpdate();
    }
    
    // =========================================================================
    // 🎮 CONTRÔLE SYSTÈME PUBLIC
    // =========================================================================
    
    public void start() {
        // Does nothing while the system is disabled, so after emergencyStop this call has no
        // effect until recovery sets the switch again.
        if (systemEnabled.get() && updateTimeline.getStatus() != Timeline.Status.RUNNING) {
            consecutiveErrors = 0; // Reset on start
            renderAttempts = 0;
            updateTimeline.play();
            System.out.println("🎯 Stable Chart System started");
        }
    }
    
    public void stop() {
        // Stopping leaves systemEnabled on, so start() can play the timeline again, and a
        // scheduled recovery can restart it too.
        if (updateTimeline.getStatus() == Timeline.Status.RUNNING) {
            updateTimeline.stop();
        }
        isUpdating.set(false);
        isRendering.set(false);
        System.out.println("⏹️ Stable Chart System stopped");
    }
    
    public void emergencyStop() {
        try {
            // The switch is cleared first so that handlers and requests arriving during the stop
            // already return early.
            systemEnabled.set(false);
            if (updateTimeline != null) {
                updateTimeline.stop();
            }
            isUpdating.set(false);
            isRendering.set(false);
            System.out.println("🚨 Emergency stop completed");
        } catch (Exception e) {
            System.err.println("❌ Error during emergency stop: " + e.getMessage());
        }
    }
    
    public String getSystemInfo() {
        try {
            // Values come from the same reflective getters, so a missing viewport or model shows
            // their defaults rather than an error.
            return String.format(
                "Stable Chart System Status:\n" +
                "- Enabled: %s\n" +
                "- Running: %s\n" +
                "- Data Size: %d\n" +
                "- Visible Candles: %d\n" +
                "- Consecutive Errors: %d\n" +
                "- Render Attempts: %d\n" +
                "- Is Updating: %s\n" +
                "- Is Rendering: %s",
                systemEnabled.get(),
                updateTimeline.getStatus() == Timeline.Status.RUNNING,
                getDataModelSize(),
                getViewportVisibleCandleCount(),
                consecutiveErrors,
                renderAttempts,
                isUpdating.get(),
                isRendering.get()
            );
        } catch (Exception e) {
            return "System Status: Error retrieving info - " + e.getMessage();
        }
    }
}
