/*
 * Base renderer whose draw method takes a graphics context, the canvas size and four margins, and
 * paints nothing unless a subclass overrides it.
 */
package com.zalronix.chartdata;

import javafx.scene.canvas.GraphicsContext;

public class CanvasRenderer {
    
    public void draw(GraphicsContext gc, double width, double height, 
                     double leftMargin, double rightMargin,
                     double topMargin, double bottomMargin) {
        // Draws nothing by default
    }
    
}
