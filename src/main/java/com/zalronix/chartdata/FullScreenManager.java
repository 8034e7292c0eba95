/*
 * Switches the chart's window in and out of full screen, bound to F11. It first tries a
 * no-argument toggleFullScreen method found by reflection on the chart controller's main
 * controller, and handles the switch itself only when that call is impossible or fails. The
 * fallback saves the window bounds, sets the stage to full screen, asks the main controller, again
 * through reflection, to hide the other UI, and schedules forceRedrawOnResize. Exiting reverses
 * those steps. isFullScreen tracks only the fallback path; a one-shot listener catches the stage
 * leaving full screen by other means so that the bounds and the UI are still restored.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * ✅ FullScreenManager - Quản lý chế độ toàn màn hình cho chart
 * - Phím tắt: F11
 */
public class FullScreenManager {
    
    private final ChartAreaController chartController;
    
    // State
    private boolean isFullScreen = false;
    
    // Saved state for restore
    private double savedWidth;
    /**
     * The saved bounds are the windowed bounds captured just before entering full screen; they
     * stay zero until the first enter.
     */
    private double savedHeight;
    private double savedX;
    private double savedY;
    
    // ========================================
    // CONSTRUCTOR
    // ========================================
    
    public FullScreenManager(ChartAreaController chartController) {
        this.chartController = chartController;
        installF11Shortcut();
    }
    
    private void installF11Shortcut() {
        // Deferred onto the FX thread. If the root pane is still null when this runs, no shortcut
        // is installed and nothing retries.
        Platform.runLater(() -> {
            Node chartRootPane = chartController.getChartRootPane();
            if (chartRootPane != null) {
                // An event filter runs during the capturing phase, before handlers on child nodes,
                // and consuming the event keeps F11 from reaching them.
                chartRootPane.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (event.getCode() == KeyCode.F11) {
                        toggleFullScreen();
                        event.consume();
                    }
                });
            }
        });
    }
    
    // ========================================
    // FULL SCREEN MODE
    // ========================================
    
    public void toggleFullScreen() {
        // ✅ Gọi toggleFullScreen() của MainController nếu có
        if (chartController.getMainController() != null) {
            Object mainController = chartController.getMainController();
            try {
                // On success this returns without touching isFullScreen. Any failure falls through
                // to the fallback, whether the method is missing or not public or throws an
                // exception.
                mainController.getClass().getMethod("toggleFullScreen").invoke(mainController);
                return;
            } catch (Exception e) {
                System.out.println("\u26a0\ufe0f Could not call toggleFullScreen: " + e.getMessage());
            }
        }
        
        // Fallback: tự xử lý nếu không gọi được MainController
        Platform.runLater(() -> {
            if (!isFullScreen) {
                enterFullScreen();
            } else {
                exitFullScreen();
            }
        });
    }
    
    private void enterFullScreen() {
        // The root pane is assumed non-null here; a scene or window that is not yet present leaves
        // everything unchanged.
        Scene scene = chartController.getChartRootPane().getScene();
        if (scene == null) return;
        
        Stage window = (Stage) scene.getWindow();
        if (window == null) return;
        
        // Save current state
        savedWidth = window.getWidth();
        savedHeight = window.getHeight();
        savedX = window.getX();
        savedY = window.getY();
        
        // Enter full screen
        window.setFullScreen(true);
        isFullScreen = true;
        // Catches exits this class did not start, such as the stage's own exit key. The listener
        // removes itself on the first change to false, so listeners do not pile up across repeated
        // enters.
        window.fullScreenProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean was, Boolean now) {
                if (!now) {
                    obs.removeListener(this);
                    // When exitFullScreen itself caused the change, the flag is already false, so
                    // this does not run the exit a second time.
                    if (isFullScreen) {
                        exitFullScreen();
                    }
                }
            }
        });
        
        // Ẩn các UI khác nếu có MainController
        if (chartController.getMainController() != null) {
            hideOtherUI();
        }
        
        // Redraw chart
        Platform.runLater(() -> chartController.forceRedrawOnResize());
        
        System.out.println("\u2705 Entered full screen mode");
    }
    
    private void exitFullScreen() {
        Scene scene = chartController.getChartRootPane().getScene();
        if (scene == null) return;
        
        Stage window = (Stage) scene.getWindow();
        if (window == null) return;
        
        // Cleared before setFullScreen(false) so that the listener registered on enter sees false
        // and skips its own call to exitFullScreen.
        isFullScreen = false;
        
        // Exit full screen
        window.setFullScreen(false);
        
        // Restore previous size and position
        window.setWidth(savedWidth);
        window.setHeight(savedHeight);
        window.setX(savedX);
        window.setY(savedY);
        
        // Hiện lại các UI khác nếu có MainController
        if (chartController.getMainController() != null) {
            restoreOtherUI();
        }
        
        // Redraw chart
        Platform.runLater(() -> chartController.forceRedrawOnResize());
        
        System.out.println("\u2705 Exited full screen mode");
    }
    
    private void hideOtherUI() {
        if (chartController.getMainController() != null) {
            Object mainController = chartController.getMainController();
            try {
                // getMethod matches parameter types exactly, so the target must declare an
                // AnchorPane parameter.
                mainController.getClass().getMethod("hideAllUIExceptChart", AnchorPane.class)
                    .invoke(mainController, chartController.getChartRootPane());
            } catch (Exception e) {
                System.out.println("\u26a0\ufe0f Could not call hideAllUIExceptChart: " + e.getMessage());
            }
        }
    }
    
    private void restoreOtherUI() {
        if (chartController.getMainController() != null) {
            Object mainController = chartController.getMainController();
            try {
                mainController.getClass().getMethod("restoreAllUI").invoke(mainController);
            } catch (Exception e) {
                System.out.println("\u26a0\ufe0f Could not call restoreAllUI: " + e.getMessage());
            }
        }
    }
    
    public boolean isFullScreen() {
        return isFullScreen;
    }
    
    // ========================================
    // UTILITY METHODS
    // ========================================
    
    /**
     * ✅ Đảm bảo chart ở full screen
     */
    public void ensureFullScreen() {
        // Calls enterFullScreen directly, without runLater or the main controller, so the caller
        // must already be on the FX thread.
        if (!isFullScreen) {
            enterFullScreen();
        }
    }
    
    /**
     * ✅ Thoát full screen nếu đang ở chế độ đó
     */
    public void exitIfFullScreen() {
        if (isFullScreen) {
            exitFullScreen();
        }
    }
    
    /**
     * ✅ Dọn dẹp: thoát full screen nếu đang bật
     */
    public void cleanup() {
        // Only a full screen entered through the fallback path is undone here.
        if (isFullScreen) {
            exitFullScreen();
        }
    }
}
