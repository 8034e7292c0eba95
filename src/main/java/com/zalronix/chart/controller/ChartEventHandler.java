package com.zalronix.chart.controller;

import com.zalronix.chart.drawing.AbstractDrawingTool;

import javafx.scene.canvas.Canvas;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * Chart Event Handler
 * 
 * Responsibility: Route and handle chart interactions.
 * 
 * Features: Mouse event routing, drawing tool interactions, zoom/drag handling, crosshair processing.
 */
public class ChartEventHandler {
    
    // === CORE DEPENDENCIES ===
    private final ChartAreaController controller;
    
    // === INTERACTION STATE ===
    private AbstractDrawingTool currentDrawingTool;
    private double dragStartX, dragStartY;
    private boolean isDragging = false;
    
    // === MODE CONSTANTS ===
    private static final String MODE_NORMAL = "NORMAL";
    private static final String MODE_CROSSHAIR = "CROSSHAIR";
    private static final String MODE_DRAWING = "DRAWING";
    
    /**
     * Constructor with controller dependency
     */
    public ChartEventHandler(ChartAreaController controller) {
        this.controller = controller;
    }
    
    // === PRIMARY MOUSE EVENT HANDLERS ===
    
    /**
     * 🎯 PRIMARY MOUSE PRESSED HANDLER - mode routing
     */
    public void handleMousePressed(MouseEvent e) {
        controller.setMousePosition(e.getX(), e.getY());
        
        // Route based on current mode
        String currentMode = getCurrentMode();
        
        // Switches on String use equals, so the mode manager has to return exactly these literals.
        // Any other value matches no case and is ignored.
        switch (currentMode) {
            case MODE_DRAWING:
                // Drawing handling is completely delegated to drawing tools
                if (currentDrawingTool != null) {
                    currentDrawingTool.onMousePressed(e);
                }
                break;
                
            case MODE_CROSSHAIR:
                // In crosshair mode a press moves the crosshair but does not start a pan.
                controller.updateCrosshair(e.getX(), e.getY());
                break;
                
            case MODE_NORMAL:
                // Start of a pan drag
                if (e.getButton() == MouseButton.PRIMARY) {
                    dragStartX = e.getX();
                    dragStartY = e.getY();
                    isDragging = true;
                }
                break;
        }
    }
    
    /**
     * 🎯 PRIMARY MOUSE DRAGGED HANDLER
     */
    public void handleMouseDragged(MouseEvent e) {
        controller.setMousePosition(e.getX(), e.getY());
        
        String currentMode = getCurrentMode();
        
        switch (currentMode) {
            case MODE_DRAWING:
                if (currentDrawingTool != null) {
                    currentDrawingTool.onMouseDragged(e);
                }
                break;
                
            case MODE_CROSSHAIR:
                controller.updateCrosshair(e.getX(), e.getY());
                break;
                
            case MODE_NORMAL:
                // MouseEvent.getButton on a drag event reports the button that caused it. A
                // secondary-button drag never pans, even after a primary press set isDragging.
                if (isDragging && e.getButton() == MouseButton.PRIMARY) {
                    double dx = e.getX() - dragStartX;
                    
                    try {
                        // Basic horizontal panning, in whole candles
                        ChartViewport viewport = controller.getViewport();
                        // dx is divided by the candle width and truncated toward zero, so only
                        // whole candles move. With a width of 8, a 20 px drag gives 2 and a 7 px
                        // drag gives 0, which leaves the start point where it was.
                        int candleMove = (int)(dx / (Double) viewport.getClass().getMethod("getCandleWidth").invoke(viewport));
                        
                        if (candleMove != 0) {
                            // Dragging right gives a positive move, which lowers the start index.
                            // Clamping at 0 stops the view from going before the first candle, but
                            // there is no upper clamp here.
                            int newStartIndex = Math.max(0,
                                    (Integer) viewport.getClass().getMethod("getStartIndex").invoke(viewport) - candleMove);
                            viewport.getClass().getMethod("setStartIndex", int.class).invoke(viewport, newStartIndex);
                            controller.redrawChart();
                            // The anchor moves only after a shift is applied, so drags smaller
                            // than one candle add up until they reach a full candle. Truncation
                            // leaves the remainder behind, and it is never carried over.
                            dragStartX = e.getX();
                        }
                    } catch (Exception ex) {
                        System.err.println("⚠️ Error handling chart drag: " + ex.getMessage());
                    }
                }
                break;
        }
    }
    
    /**
     * 🎯 PRIMARY MOUSE RELEASED HANDLER
     */
    public void handleMouseReleased(MouseEvent e) {
        controller.setMousePosition(e.getX(), e.getY());
        
        String currentMode = getCurrentMode();
        
        switch (currentMode) {
            case MODE_DRAWING:
                if (currentDrawingTool != null) {
                    currentDrawingTool.onMouseReleased(e);
                }
                break;
                
            case MODE_NORMAL:
                // Drag state is cleared only in normal mode. If the mode changes while a drag is
                // in progress, isDragging can stay true until the next normal-mode release.
                isDragging = false;
                break;
        }
    }
    
    /**
     * 🎯 PRIMARY MOUSE MOVED HANDLER
     */
    public void handleMouseMoved(MouseEvent e) {
        controller.setMousePosition(e.getX(), e.getY());
        
        // Handle crosshair mode
        if (isCrosshairActive()) {
            controller.updateCrosshair(e.getX(), e.getY());
        }
        
        // Handle OHLC display
        if (controller.isShowOHLC()) {
            try {
                // Get renderer from controller and render OHLC display
                Object renderer = controller.getRenderer();
                // The renderer is found by reflection. If the method is absent or throws, the
                // catch falls back to a plain price-info update, so a hover never ends the event
                // chain.
                renderer.getClass().getMethod("renderOHLCDisplay", 
                    Canvas.class, double.class, double.class)
                    .invoke(renderer, controller.getPriceCanvas(), e.getX(), e.getY());
            } catch (Exception ex) {
                // Fallback to simple update
                controller.updatePriceInfo(e.getX(), e.getY());
            }
        }
    }
    
    /**
     * 🎯 PRIMARY SCROLL HANDLER
     */
    public void handleScroll(ScrollEvent event) {
        // Don't scroll/zoom when in drawing mode
        if (isDrawingActive()) {
            return;
        }
        
        if (event.isControlDown()) {
            // Ctrl + Scroll = Vertical zoom
            if (event.getDeltaY() > 0) {
                // Zoom in vertically
                double newZoom = controller.getVerticalZoomFactor() * 1.1;
                // Each wheel step scales the vertical zoom by 10%, clamped to 0.2 through 5.0. For
                // example, 4.8 times 1.1 gives 5.28, which is capped at 5.0.
                controller.setVerticalZoomFactor(Math.min(5.0, newZoom));
            } else {
                // Zoom out vertically
                double newZoom = controller.getVerticalZoomFactor() * 0.9;
                controller.setVerticalZoomFactor(Math.max(0.2, newZoom));
            }
        } else {
            // Regular scroll = Horizontal zoom
            if (event.getDeltaY() > 0) {
                // A delta of zero counts as zoom out, because only a positive delta zooms in.
                controller.zoomInChart();
            } else {
                controller.zoomOutChart();
            }
        }
        
        // The event is consumed so that parents such as a scroll pane do not scroll as well.
        event.consume();
    }
    
    // === DRAWING TOOL MANAGEMENT ===
    
    /**
     * Set current drawing tool for event handling
     */
    public void setCurrentDrawingTool(AbstractDrawingTool tool) {
        this.currentDrawingTool = tool;
    }
    
    /**
     * Get current drawing tool
     */
    public AbstractDrawingTool getCurrentDrawingTool() {
        return currentDrawingTool;
    }
    
    // === UTILITY METHODS ===
    
    /**
     * Check if currently dragging
     */
    public boolean isDragging() {
        return isDragging;
    }
    
    /**
     * Get current mode from the mode manager via reflection
     */
    private String getCurrentMode() {
        try {
            Object modeManager = controller.getModeManager();
            return (String) modeManager.getClass()
                .getMethod("getMode")
                .invoke(modeManager);
        } catch (Exception e) {
            System.err.println("⚠️ Error getting chart mode: " + e.getMessage());
            // Any reflection failure, a missing method or a null manager, falls back to normal
            // mode. The pan path then runs instead of a drawing tool.
            return MODE_NORMAL;
        }
    }
    
    /**
     * Check if crosshair is active via reflection
     */
    private boolean isCrosshairActive() {
        try {
            Object modeManager = controller.getModeManager();
            return (Boolean) modeManager.getClass()
                .getMethod("isCrosshairActive")
                .invoke(modeManager);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Check if drawing is active via reflection
     */
    private boolean isDrawingActive() {
        try {
            Object modeManager = controller.getModeManager();
            return (Boolean) modeManager.getClass()
                .getMethod("isDrawingActive")
                .invoke(modeManager);
        } catch (Exception e) {
            return false;
        }
    }
}
