/*
 * Draws a draggable triangle badge on the chart pane that sets how far from the right edge of the
 * price canvas the chart is shifted, as a fraction of canvas width kept between 0.05 and 0.50.
 * initialize must run first: it fetches the pane and builds the badge and a dashed guide line, and
 * both are added to the pane later on the FX thread. Pressing the badge shows the line, and each
 * drag event moves the badge and the line together. Release hides the line, pushes the fraction
 * times 100 to the controller and asks it to update and redraw. setEnabled toggles visibility and
 * applies or clears the shift; cleanup detaches both nodes.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;

public class ChartShiftControl {
    
    private final ChartAreaController chartController;
    /**
     * Both nodes are null before initialize and after cleanup; the update methods check for null
     * and return early.
     */
    private Polygon shiftBadge;
    private Line shiftLine;
    private Pane chartPane;
    private boolean enabled = false;
    private boolean isDragging = false;
    /**
     * Fraction of canvas width kept empty to the right; the badge x is width × (1 − fraction), so
     * 0.25 on an 800 px canvas puts it at 600 px.
     */
    private double shiftFraction = 0.25;
    /**
     * Scene x of the previous drag event, reset on every event so each delta is incremental.
     */
    private double dragStartX;
    
    private static final double MIN_SHIFT_FRACTION = 0.05;
    private static final double MAX_SHIFT_FRACTION = 0.50;
    private static final Color BADGE_COLOR = Color.rgb(80, 80, 80);
    private static final Color LINE_COLOR = Color.rgb(80, 80, 80, 0.7);
    
    public ChartShiftControl(ChartAreaController chartController) {
        this.chartController = chartController;
    }
    
    public void initialize() {
        chartPane = chartController.getChartPane();
        buildShiftBadge();
        buildShiftLine();
        setVisible(false);
    }
    
    private void buildShiftBadge() {
        shiftBadge = new Polygon();
        // A downward-pointing triangle 5 px wide and 8 px tall; updateBadgePosition subtracts half
        // that width to centre it on the shift x.
        shiftBadge.getPoints().addAll(
            0.0, 0.0,
            5.0, 0.0,
            2.0, 8.0
        );
        shiftBadge.setFill(BADGE_COLOR);
        shiftBadge.setStroke(Color.rgb(60, 60, 60));
        shiftBadge.setStrokeWidth(1.0);
        shiftBadge.setCursor(javafx.scene.Cursor.H_RESIZE);
        
        // The position is computed later on the FX thread, after initialize has finished building
        // both nodes.
        Platform.runLater(() -> updateBadgePosition());
        
        shiftBadge.setOnMousePressed(this::handleMousePressed);
        shiftBadge.setOnMouseDragged(this::handleMouseDragged);
        shiftBadge.setOnMouseReleased(this::handleMouseReleased);
        
        shiftBadge.setOnMouseEntered(e -> {
            if (!isDragging) {
                shiftBadge.setFill(Color.rgb(100, 100, 100));
                shiftBadge.setScaleX(1.1);
                shiftBadge.setScaleY(1.1);
            }
        });
        
        shiftBadge.setOnMouseExited(e -> {
            if (!isDragging) {
                shiftBadge.setFill(BADGE_COLOR);
                shiftBadge.setScaleX(1.0);
                shiftBadge.setScaleY(1.0);
            }
        });
        
        // Adding is deferred and guarded by contains, since JavaFX rejects a node added twice to
        // the same children list.
        Platform.runLater(() -> {
            if (chartPane != null && !chartPane.getChildren().contains(shiftBadge)) {
                chartPane.getChildren().add(shiftBadge);
                shiftBadge.toFront();
            }
        });
    }
    
    private void buildShiftLine() {
        shiftLine = new Line();
        shiftLine.setStroke(LINE_COLOR);
        shiftLine.setStrokeWidth(2.0);
        shiftLine.getStrokeDashArray().addAll(5.0, 5.0);
        shiftLine.setVisible(false);
        // Mouse-transparent so the line never takes the press or drag events meant for the badge
        // or the chart.
        shiftLine.setMouseTransparent(true);
        
        Platform.runLater(() -> {
            if (chartPane != null && !chartPane.getChildren().contains(shiftLine)) {
                chartPane.getChildren().add(shiftLine);
            }
        });
    }
    
    private void handleMousePressed(MouseEvent event) {
        isDragging = true;
        dragStartX = event.getSceneX();
        
        // The deferred add in buildShiftLine may not have run yet when the first press arrives.
        if (!chartPane.getChildren().contains(shiftLine)) {
            chartPane.getChildren().add(shiftLine);
        }
        
        updateShiftLinePosition();
        shiftLine.setVisible(true);
        shiftLine.toFront();
        
        System.out.println("📍 Started dragging shift line");
    }
    
    private void handleMouseDragged(MouseEvent event) {
        if (!isDragging) return;
        
        double currentX = event.getSceneX();
        // deltaX moves the pixel position, which converts back to fraction − deltaX / width: on an
        // 800 px canvas at 0.25 (600 px), a 40 px move right gives 640 px and fraction 0.20.
        // Dragging right shrinks the shift and dragging left grows it, before the clamp.
        double deltaX = currentX - dragStartX;
        double chartWidth = getCanvasWidth();
        double currentPixelPosition = chartWidth - (chartWidth * shiftFraction);
        double newPixelPosition = currentPixelPosition + deltaX;
        double newFraction = (chartWidth - newPixelPosition) / chartWidth;
        
        newFraction = Math.max(MIN_SHIFT_FRACTION, Math.min(MAX_SHIFT_FRACTION, newFraction));
        shiftFraction = newFraction;
        
        updateBadgePosition();
        updateShiftLinePosition();
        // Without this the next event would add the whole distance from the press point again on
        // top of the movement already applied.
        dragStartX = currentX;
    }
    
    private double getCanvasWidth() {
        return chartController.getPriceCanvas().getWidth();
    }
    
    public double getShiftLineX() {
        if (chartPane == null) {
            // Before initialize there is no pane, and the canvas width is not read.
            return 0;
        }
        double chartWidth = getCanvasWidth();
        return chartWidth * (1.0 - shiftFraction);
    }
    
    private void handleMouseReleased(MouseEvent event) {
        if (!isDragging) return;
        
        isDragging = false;
        shiftLine.setVisible(false);
        shiftBadge.setCursor(javafx.scene.Cursor.H_RESIZE);
        
        // applyChartShift queues updateChart before the runLater below, so the viewport update and
        // redraw run after it on the FX thread.
        applyChartShift();
        
        Platform.runLater(() -> {
            chartController.updateViewportToLatest();
            chartController.requestRedraw();
        });
        
        System.out.println("📍 Chart shift applied: " + (shiftFraction * 100) + "%");
    }
    
    private void updateBadgePosition() {
        if (shiftBadge == null || chartPane == null) return;
        
        double chartWidth = getCanvasWidth();
        double shiftPixelPosition = chartWidth - (chartWidth * shiftFraction);
        // badgeY 5 plus the 8 px triangle height is 13, where the guide line starts, so the line
        // hangs from the badge tip.
        double badgeX = shiftPixelPosition - 2.5;
        double badgeY = 5.0;
        
        shiftBadge.setLayoutX(badgeX);
        shiftBadge.setLayoutY(badgeY);
    }
    
    private void updateShiftLinePosition() {
        if (shiftLine == null || chartPane == null) return;
        
        double chartWidth = getCanvasWidth();
        double chartHeight = chartPane.getHeight();
        double shiftPixelPosition = chartWidth - (chartWidth * shiftFraction);
        
        shiftLine.setStartX(shiftPixelPosition);
        shiftLine.setStartY(13.0);
        shiftLine.setEndX(shiftPixelPosition);
        // The line stops 30 px above the bottom of the pane.
        shiftLine.setEndY(chartHeight - 30.0);
    }
    
    private void applyChartShift() {
        chartController.setChartShiftPercentage(shiftFraction * 100);
        Platform.runLater(() -> chartController.updateChart());
        System.out.println("📍 Chart shift applied: " + (shiftFraction * 100) + "%");
    }
    
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        
        this.enabled = enabled;
        setVisible(enabled);
        
        if (enabled) {
            // The percentage is pushed before updateChart so that the update already uses it.
            chartController.setChartShiftPercentage(shiftFraction * 100);
            Platform.runLater(() -> {
                chartController.updateChart();
                // The nested runLater queues repositioning behind anything updateChart itself
                // posts to the FX queue.
                Platform.runLater(() -> {
                    updateBadgePosition();
                    updateShiftLinePosition();
                    if (shiftBadge != null) shiftBadge.toFront();
                });
            });
        } else {
            chartController.updateChart();
        }
        
        System.out.println("📍 Chart shift " + (enabled ? "enabled" : "disabled"));
    }
    
    private void setVisible(boolean visible) {
        Platform.runLater(() -> {
            if (shiftBadge != null) {
                shiftBadge.setVisible(visible);
                // Unmanaged while hidden so the pane's layout ignores the badge.
                shiftBadge.setManaged(visible);
                if (visible) shiftBadge.toFront();
            }
            if (shiftLine != null) {
                // The guide line is shown only during a drag, so any visibility change hides it.
                shiftLine.setVisible(false);
            }
        });
    }
    
    public void refreshLayout() {
        Platform.runLater(() -> {
            updateBadgePosition();
            // The line is hidden unless a drag is in progress, so only then is it repositioned.
            if (isDragging) {
                updateShiftLinePosition();
            }
        });
    }
    
    public double getShiftPercentage() {
        // Returns the raw fraction, for example 0.25, not multiplied by 100; returns 0 while
        // disabled.
        return enabled ? shiftFraction : 0;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    
    public void cleanup() {
        Platform.runLater(() -> {
            if (chartPane != null) {
                chartPane.getChildren().removeAll(shiftBadge, shiftLine);
            }
            // Nulling both fields turns later badge and line updates into no-ops through their
            // null checks.
            shiftBadge = null;
            shiftLine = null;
        });
    }
}
