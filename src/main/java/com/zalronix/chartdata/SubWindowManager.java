/*
 * Keeps an ordered registry of sub-windows that share one interface, and fans redraw, clear and
 * refresh out to each window in registration order. Callers get copies of the registry, not the
 * list itself.
 */
package com.zalronix.chartdata;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.layout.AnchorPane;

public class SubWindowManager {

    private final List<SubWindow> subWindows = new ArrayList<>();
    
    public SubWindowManager() {
        System.out.println("✅ SubWindowManager created (with resize support)");
    }
    
    public void addSubWindow(SubWindow window) {
        // Null and already registered windows (by equals) are ignored, so each window is called
        // once per fan-out.
        if (window != null && !subWindows.contains(window)) {
            subWindows.add(window);
            System.out.println("✅ Sub-window registered: " + window.getName());
        }
    }
    
    public void removeSubWindow(SubWindow window) {
        // The name is logged only when the window was actually registered.
        if (subWindows.remove(window)) {
            System.out.println("✅ Sub-window removed: " + window.getName());
        }
    }
    
    public List<SubWindow> getSubWindows() {
        return new ArrayList<>(subWindows);
    }
    
    public void redrawAll() {
        for (SubWindow window : subWindows) {
            window.redraw();
        }
    }
    
    public void clearAll() {
        for (SubWindow window : subWindows) {
            window.clear();
        }
    }
    
    public void refreshAll() {
        for (SubWindow window : subWindows) {
            window.refresh();
        }
    }
    
    /**
     * The contract each registered window meets; the manager itself calls only getName, redraw,
     * clear and refresh.
     */
    public interface SubWindow {
        String getName();
        void redraw();
        void clear();
        void refresh();
        Canvas getCanvas();
        Canvas getPriceAxisCanvas();
        AnchorPane getPane();
    }
}
