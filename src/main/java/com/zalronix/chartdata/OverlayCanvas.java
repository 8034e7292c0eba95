/*
 * A JavaFX Canvas subclass that keeps both constructors and adds no state or drawing.
 */
package com.zalronix.chartdata;

import javafx.scene.canvas.Canvas;

public class OverlayCanvas extends Canvas {
    public OverlayCanvas(double width, double height) {
        super(width, height);
    }

    public OverlayCanvas() {
        super();
    }
}
