package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.Cursor;

/**
 * ChartModeManager - Manages chart interaction modes (Normal, Crosshair, Drawing)
 */
public class ChartModeManager {
    
    public enum ChartMode {
        NORMAL,      // Regular mouse interaction
        CROSSHAIR,   // Show crosshair lines
        DRAWING      // Drawing mode for tools
    }
    
    private ChartMode mode = ChartMode.NORMAL;
    private ChartAreaController chartController;
    
    /**
     * Constructor
     * @param chartController Reference to the chart controller
     */
    public ChartModeManager(ChartAreaController chartController) {
        this.chartController = chartController;
    }
    
    /**
     * Change the chart mode
     * @param newMode The new mode to set
     */
    public void setMode(ChartMode newMode) {
        // Setting the current mode again does nothing, so the cleanup and cursor calls do not
        // repeat.
        if (mode == newMode) return; // No change needed
        
        System.out.println("📊 Changing chart mode from " + mode + " to " + newMode);
        
        // Clean up old mode
        leaveMode();
        
        // Set new mode
        mode = newMode;
        
        // Initialize new mode
        enterMode();
    }
    
    /**
     * Get current mode
     */
    public ChartMode getMode() {
        return mode;
    }
    
    /**
     * Check if in crosshair mode
     */
    public boolean isCrosshairActive() {
        return mode == ChartMode.CROSSHAIR;
    }
    
    /**
     * Check if in drawing mode
     */
    public boolean isDrawingActive() {
        return mode == ChartMode.DRAWING;
    }
    
    /**
     * Check if in normal mode
     */
    public boolean isNormalMode() {
        return mode == ChartMode.NORMAL;
    }
    
    /**
     * Called when leaving a mode to clean up
     */
    private void leaveMode() {
        switch (mode) {
            case CROSSHAIR:
                chartController.hideCrosshairLines();
                break;
            case DRAWING:
                // Clear any active drawing tool
                if (chartController.getCurrentDrawingTool() != null) {
                    chartController.setCurrentDrawingTool(null);
                }
                break;
            case NORMAL:
                // Nothing to clean up
                break;
        }
    }
    
    /**
     * Called when entering a new mode to initialize
     */
    private void enterMode() {
        switch (mode) {
            case CROSSHAIR:
                chartController.updateCursor(Cursor.CROSSHAIR);
                chartController.showCrosshairLines();
                break;
            case DRAWING:
                // Drawing also uses the crosshair cursor, but the crosshair lines are not shown.
                chartController.updateCursor(Cursor.CROSSHAIR);
                break;
            case NORMAL:
                chartController.updateCursor(Cursor.DEFAULT);
                break;
        }
    }
    
    /**
     * Reset to normal mode
     */
    public void reset() {
        setMode(ChartMode.NORMAL);
    }
    
    /**
     * Toggle crosshair mode on/off
     */
    public void toggleCrosshair() {
        // From drawing, toggling goes to crosshair; from crosshair it goes back to normal, never
        // to drawing.
        if (mode == ChartMode.CROSSHAIR) {
            setMode(ChartMode.NORMAL);
        } else {
            setMode(ChartMode.CROSSHAIR);
        }
    }
    
    /**
     * Check if currently in normal mode
     */
    public boolean isNormal() {
        return mode == ChartMode.NORMAL;
    }
    
    /**
     * Check if not in drawing mode
     */
    public boolean isNotDrawing() {
        return mode != ChartMode.DRAWING;
    }
    
    @Override
    public String toString() {
        return "ChartModeManager{" +
                "currentMode=" + mode +
                '}';
    }
}
