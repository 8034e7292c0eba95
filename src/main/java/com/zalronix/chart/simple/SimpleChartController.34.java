/*
 * Defines the chart's drawing tools as one interface and five shape classes nested in the
 * controller: circle or ellipse, triangle, arrowed line, Fibonacci fan and Fibonacci arc. Each
 * tool stores its anchor points with x truncated to int and passed to the controller's
 * indexToScreenX, and y passed to priceToScreenY. Every draw and hit test redoes that conversion,
 * so shapes follow the chart when its mapping changes. All tools paint on one shared
 * GraphicsContext, and each sets its own stroke, fill, width and dashes. Selection only changes
 * how a tool is painted: a cyan outline, a line one pixel wider, and white handles.
 */
package com.zalronix.chart.simple;

import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;

/**
 * Holds the FXML-injected canvas and the nested tool types; tools get an instance of it so they
 * can convert coordinates and, for the fan, read the canvas width.
 */
public class SimpleChartController {
    
    /**
     * Filled in by the FXML loader. FibonacciFanTool reads its width directly, so it must be set
     * before any fan is drawn.
     */
    @FXML private Canvas mainCanvas;

    /**
     * draw paints the tool in canvas pixels, and hitTest receives a canvas-pixel point and says
     * whether that point grabs the tool. The background flag defaults to false with a no-op
     * setter, so only tools that override both (CircleTool, TriangleTool) remember a value.
     */
    public interface DrawingTool {
        void draw(GraphicsContext gc, SimpleChartController controller);
        boolean hitTest(double x, double y, SimpleChartController controller);
        void setSelected(boolean selected);
        boolean isSelected();
        String getToolType();
        default boolean isDrawAsBackground() { return false; }
        default void setDrawAsBackground(boolean drawAsBackground) {}
    }
    /**
     * Anchors a center in chart space while keeping radiusX and radiusY in canvas pixels, so the
     * shape's on-screen size stays fixed as the center moves with the chart.
     */
    public static class CircleTool implements DrawingTool {
        /**
         * Its x is cast to int before conversion, so a center of (12.7, 100.0) is drawn at the
         * column for 12.
         */
        private Point2D center;
        private double radiusX = 30;
        private double radiusY = 30;
        /**
         * Only changes the name from getToolType and how many knobs are drawn; setRadiusX and
         * setRadiusY can still make the radii differ while this is true.
         */
        private boolean perfectCircle = true; // true for circle, false for ellipse
        private boolean selected = false;
        private Color borderColor = Color.web("#9370DB"); // Medium Purple

    private boolean drawAsBackground = false;
    /**
     * Handed unchanged to applyLineStyle on every draw.
     */
    private String lineStyle = "Solid";
    
    /**
     * While selected the outline is drawn one pixel wider than this.
     */
    private int lineWidth = 1;
    private boolean showFill = true;
    private Color fillColor = Color.web("#9370DB", 0.3); // Semi-transparent fill    
    
        /**
         * Both radii start equal even when perfectCircle is false; an ellipse only gets its shape
         * through later setRadiusX or setRadiusY calls.
         */
        public CircleTool(Point2D center, double radius, boolean perfectCircle) {
            this.center = center;
            this.radiusX = radius;
            this.radiusY = radius;
            this.perfectCircle = perfectCircle;
        }
        
        @Override
        public void draw(GraphicsContext gc, SimpleChartController controller) {
            double centerX = controller.indexToScreenX((int)center.getX());
            double centerY = controller.priceToScreenY(center.getY());

        // --- Draw fill first if showFill is true ---
        if (showFill) {
        gc.setFill(fillColor);
        // The fill comes before the outline so the stroke stays on top. The bounding box is the
        // center minus each radius: center (200,150) with radii 30 gives the box (170,120,60,60).
        gc.fillOval(centerX - radiusX, centerY - radiusY, radiusX * 2, radiusY * 2);
        }
        
            // Draw outline
            gc.setStroke(selected ? Color.CYAN : borderColor);
        gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
        // Apply line style
        applyLineStyle(gc, lineStyle);
            gc.strokeOval(centerX - radiusX, centerY - radiusY, radiusX * 2, radiusY * 2);
        // The GraphicsContext is shared, so clearing the dashes here keeps this outline's pattern
        // out of the knobs and out of the next tool drawn.
        gc.setLineDashes(null); // Reset
            
            // Draw resize handles (knobs) if selected
            if (selected) {
                gc.setFill(Color.WHITE);
                gc.setStroke(Color.GRAY);
                gc.setLineWidth(1);
                // Each knob is centred on its point by offsetting it half its size, 4 px, in both
                // directions.
                double knobSize = 8;

                // Center knob
                gc.fillRect(centerX - knobSize/2, centerY - knobSize/2, knobSize, knobSize);
                gc.strokeRect(centerX - knobSize/2, centerY - knobSize/2, knobSize, knobSize);

                // Right resize knob
                gc.fillRect(centerX + radiusX - knobSize/2, centerY - knobSize/2, knobSize, knobSize);
                gc.strokeRect(centerX + radiusX - knobSize/2, centerY - knobSize/2, knobSize, knobSize);

                // Top resize knob
                gc.fillRect(centerX - knobSize/2, centerY - radiusY - knobSize/2, knobSize, knobSize);
                gc.strokeRect(centerX - knobSize/2, centerY - radiusY - knobSize/2, knobSize, knobSize);

                // For ellipse only - left and bottom knobs
                if (!perfectCircle) {
                    gc.fillRect(centerX - radiusX - knobSize/2, centerY - knobSize/2, knobSize, knobSize);
                    gc.strokeRect(centerX - radiusX - knobSize/2, centerY - knobSize/2, knobSize, knobSize);
                    gc.fillRect(centerX - knobSize/2, centerY + radiusY - knobSize/2, knobSize, knobSize);
                    gc.strokeRect(centerX - knobSize/2, centerY + radiusY - knobSize/2, knobSize, knobSize);
                }
            }
        }
        
        @Override
        public boolean hitTest(double x, double y, SimpleChartController controller) {
            double centerX = controller.indexToScreenX((int)center.getX());
            double centerY = controller.priceToScreenY(center.getY());

        // A zero or negative radius never hits, and returning here also keeps the divisions below
        // from dividing by zero.
        if (radiusX <= 0 || radiusY <= 0) {
        return false;
        }

        // After dividing by the radii, a point exactly on the ellipse gives dx*dx + dy*dy = 1. The
        // interior counts as a hit too.
        double dx = (x - centerX) / radiusX; // Normalized x offset
        // The 1.2 bound reaches about 9.5% past the edge (sqrt 1.2). With radii 30, a point 32 px
        // right of center gives 1.138 and hits, while 33 px gives 1.21 and misses.
        double dy = (y - centerY) / radiusY; // Normalized y offset

        // Allow a margin outside the ellipse for easier selection
        return dx * dx + dy * dy <= 1.2;
        }
        
        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
        
        @Override
        public boolean isSelected() {
            return selected;
        }
        
        @Override
        public String getToolType() {
            return perfectCircle ? "Circle" : "Ellipse";
        }
        
        @Override
        public boolean isDrawAsBackground() {
            return drawAsBackground;
        }
        
        @Override
        public void setDrawAsBackground(boolean drawAsBackground) {
            this.drawAsBackground = drawAsBackground;
        }
        
public void setRadiusX(double radiusX) {
    this.radiusX = radiusX;
}

public void setRadiusY(double radiusY) {
    this.radiusY = radiusY;
}

/**
 * Gives both axes the same value, which turns an ellipse back into a circle on screen.
 */
public void setRadius(double radius) {
    this.radiusX = radius;
    this.radiusY = radius;
}

/**
 * Replaces fill and outline colors in one call; the fill is only painted while showFill is true.
 */
public void setColors4(Color fillColor, Color borderColor) {
    this.fillColor = fillColor;
    this.borderColor = borderColor;
}

public boolean isPerfectCircle() {
    return perfectCircle;
}

public double getRadiusX() {
    return radiusX;
}

public double getRadiusY() {
    return radiusY;
}

public Point2D getCenter() {
        return center;
        }

public void setCenter(Point2D center) {
        this.center = center;
           }
           
    public Color getFillColor() { return fillColor; }
    public Color getBorderColor() { return borderColor; }

      /**
       * Turning this off only skips painting the fill; hitTest still accepts interior points.
       */
      public void setShowFill(boolean showFill) {
        this.showFill = showFill;
    }
    public boolean isShowFill() { return showFill; }
    public void setFillColor(Color fillColor) { this.fillColor = fillColor; }
    public void setBorderColor(Color borderColor) { this.borderColor = borderColor; }

 // Getters/Setters
    public String getLineStyle() { return lineStyle; }
    public void setLineStyle(String lineStyle) { this.lineStyle = lineStyle; }

      public int getLineWidth() { return lineWidth; }
    public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }   
           
           
    }
 // TRIANGLE TOOL
public static class TriangleTool implements DrawingTool {
            private Point2D startPoint, endPoint; // Two triangle points
            private boolean selected = false;
            private Color borderColor = Color.web("#00CED1"); // Dark Turquoise
            
    private boolean drawAsBackground = false;
private String lineStyle = "Solid"; 

private int lineWidth = 1; 
/**
 * Controls only whether the polygon is filled; the outline is always stroked.
 */
private boolean showFill = true;
private Color fillColor = Color.web("#00CED1", 0.3); // Semi-transparent fill 
            
    
     public TriangleTool(Point2D startPoint, Point2D endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }
    
    @Override
    public void draw(GraphicsContext gc, SimpleChartController controller) {
        double x1 = controller.indexToScreenX((int)startPoint.getX());
        double y1 = controller.priceToScreenY(startPoint.getY());
        double x2 = controller.indexToScreenX((int)endPoint.getX());
        double y2 = controller.priceToScreenY(endPoint.getY());

    // Apex at the horizontal midpoint on the start row, base on the end row
        double[] xPoints = {(x1 + x2)/2, x1, x2};
        double[] yPoints = {y1, y2, y2};

        // --- Draw fill first if showFill is true ---
        if (showFill) {
            gc.setFill(fillColor);
            // The fill is painted before the outline so the border stays visible on top of the
            // translucent color.
            gc.fillPolygon(xPoints, yPoints, 3);
        }

        // Draw outline
        gc.setStroke(selected ? Color.CYAN : borderColor);
        gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
        applyLineStyle(gc, lineStyle);
        gc.strokePolygon(xPoints, yPoints, 3);
        // Clears the dash pattern before the handles, and before whichever tool is drawn next on
        // the same context.
        gc.setLineDashes(null);

        // Draw handles if selected
        if (selected) {
            gc.setFill(Color.WHITE);
            // Draws a white dot of 8 px diameter, with no outline, on each of the three vertices:
            // apex, base-left and base-right.
            for (int i = 0; i < 3; i++) {
                gc.fillOval(xPoints[i] - 4, yPoints[i] - 4, 8, 8);
            }
        }
}
    
    @Override
    public boolean hitTest(double x, double y, SimpleChartController controller) {
        // Convert to screen coordinates and check if within triangle bounds
        double x1 = controller.indexToScreenX((int)startPoint.getX());
        double y1 = controller.priceToScreenY(startPoint.getY());
        double x2 = controller.indexToScreenX((int)endPoint.getX());
        double y2 = controller.priceToScreenY(endPoint.getY());
        
        // Simple bounding box check
        double minX = Math.min(x1, x2);
        double maxX = Math.max(x1, x2);
        double minY = Math.min(y1, y2);
        double maxY = Math.max(y1, y2);
        
        // Tests the rectangle spanned by the two corners, bounds included, rather than the
        // triangle. With corners (100,50) and (200,150), the point (105,55) counts even though it
        // lies beside the apex.
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
    
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    @Override
    public boolean isSelected() {
        return selected;
    }
    
    @Override
    public String getToolType() {
        return "Triangle";
    }
  
          @Override
    public boolean isDrawAsBackground() {
        return drawAsBackground;
    }
    
    @Override
    public void setDrawAsBackground(boolean drawAsBackground) {
        this.drawAsBackground = drawAsBackground;
    }
    
    
    /**
     * Anchors are read on every draw and hitTest, so a new point takes effect on the next repaint.
     */
    public void setEndPoint(Point2D endPoint) {
        this.endPoint = endPoint;
    }
    
    public void setStartPoint(Point2D startPoint) {
        this.startPoint = startPoint;
    }
    
   
public void setColors3(Color fillColor, Color borderColor) {
    this.fillColor = fillColor;
    this.borderColor = borderColor;
}

public Color getBorderColor() {
    return borderColor;
}

public void setBorderColor(Color borderColor) {
    this.borderColor = borderColor;
}

public Point2D getStartPoint() {
    return startPoint;
}

public Point2D getEndPoint() {
    return endPoint;
}
public void setShowFill(boolean showFill) {
        this.showFill = showFill;
    }
    public boolean isShowFill() { return showFill; }
    public void setFillColor(Color fillColor) { this.fillColor = fillColor; }
    public Color getFillColor() { return fillColor; }
    
     // Getters/Setters
    public String getLineStyle() { return lineStyle; }
    public void setLineStyle(String lineStyle) { this.lineStyle = lineStyle; }

      public int getLineWidth() { return lineWidth; }
    public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }   
}

// ARROWED LINE TOOL
public static class ArrowLineTool implements DrawingTool {
    private Point2D startPoint, endPoint;
    private boolean selected = false;
    private Color color = Color.RED;
private String lineStyle = "Solid";
private int lineWidth = 1;
    
    public ArrowLineTool(Point2D startPoint, Point2D endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }
    
@Override
public void draw(GraphicsContext gc, SimpleChartController controller) {
    double x1 = controller.indexToScreenX((int)startPoint.getX());
    double y1 = controller.priceToScreenY(startPoint.getY());
    double x2 = controller.indexToScreenX((int)endPoint.getX());
    double y2 = controller.priceToScreenY(endPoint.getY());
    
    gc.setStroke(selected ? Color.CYAN : color);
gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);

applyLineStyle(gc, lineStyle);
    gc.strokeLine(x1, y1, x2, y2);
      // The head is a filled polygon and is not affected by dashes; this reset is for the handles
      // and for later tools on the shared context.
      gc.setLineDashes(null); 
   
    // Draw arrowhead
    double angle = Math.atan2(y2 - y1, x2 - x1);
    double arrowLength = 15;
    double arrowAngle = Math.toRadians(25);
    
    double arrowX1 = x2 - arrowLength * Math.cos(angle - arrowAngle);
    double arrowY1 = y2 - arrowLength * Math.sin(angle - arrowAngle);
    double arrowX2 = x2 - arrowLength * Math.cos(angle + arrowAngle);
    double arrowY2 = y2 - arrowLength * Math.sin(angle + arrowAngle);
    
    // The head is filled with the same color as the line, cyan when selected, so line and head
    // always match.
    gc.setFill(selected ? Color.CYAN : color);
    gc.fillPolygon(new double[]{x2, arrowX1, arrowX2}, new double[]{y2, arrowY1, arrowY2}, 3);
    
    // Draw endpoints for selection
    if (selected) {
        gc.setFill(Color.WHITE);
        gc.fillOval(x1 - 4, y1 - 4, 8, 8);
        gc.fillOval(x2 - 4, y2 - 4, 8, 8);
    }
}
    
    @Override
    public boolean hitTest(double x, double y, SimpleChartController controller) {
        double x1 = controller.indexToScreenX((int)startPoint.getX());
        double y1 = controller.priceToScreenY(startPoint.getY());
        double x2 = controller.indexToScreenX((int)endPoint.getX());
        double y2 = controller.priceToScreenY(endPoint.getY());
        
        double distance = distanceFromLine(x, y, x1, y1, x2, y2);
        // The bound is strict, so a point exactly 5 px from the segment does not hit.
        return distance < 5;
    }
    
    /**
     * Projects the point onto the segment, clamps the result to the nearer end when it falls
     * outside, and returns the straight-line distance. For segment (0,0)-(10,0), the point (5,3)
     * projects at param 0.5 to (5,0), a distance of 3; the point (14,3) clamps to (10,0), a
     * distance of 5.
     */
    private double distanceFromLine(double px, double py, double x1, double y1, double x2, double y2) {
        double A = px - x1;
        double B = py - y1;
        double C = x2 - x1;
        double D = y2 - y1;

        double dot = A * C + B * D;
        double lenSq = C * C + D * D;
        // A zero-length segment is a single point, so the distance to that point is returned,
        // which also avoids dividing by zero.
        if (lenSq == 0) return Math.sqrt(A * A + B * B);

        double param = dot / lenSq;

        double closestX, closestY;
        if (param < 0) {
            closestX = x1; closestY = y1;
        } else if (param > 1) {
            closestX = x2; closestY = y2;
        } else {
            closestX = x1 + param * C;
            closestY = y1 + param * D;
        }

        double dx = px - closestX;
        double dy = py - closestY;
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    @Override
    public boolean isSelected() {
        return selected;
    }
    
    @Override
    public String getToolType() {
        return "Arrowed Line";
    }
    
     public void setEndPoint(Point2D endPoint) {
        this.endPoint = endPoint;
    }
    
    public void setStartPoint(Point2D startPoint) {
        this.startPoint = startPoint;
    }
    
    public void setColor(Color color) {
    this.color = color;
}

public Color getColor() {
    return color;
}
public Point2D getStartPoint() {
    return startPoint;
}

public Point2D getEndPoint() {
    return endPoint;
}

  // Getters/Setters
    public String getLineStyle() { return lineStyle; }
    public void setLineStyle(String lineStyle) { this.lineStyle = lineStyle; }

      public int getLineWidth() { return lineWidth; }
    public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }      
}


// FIBONACCI FAN TOOL
public static class FibonacciFanTool implements DrawingTool {
    private Point2D startPoint, endPoint;
    private boolean selected = false;
    private Color color = Color.RED;
private String lineStyle = "Solid";
private int lineWidth = 1;
    
    /**
     * Shared by every fan; the labels format these values as 38.2%, 50.0% and 61.8%.
     */
    private static final double[] levels = {0.382, 0.5, 0.618};
    
    public FibonacciFanTool(Point2D startPoint, Point2D endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }
    
  @Override 
public void draw(GraphicsContext gc, SimpleChartController controller) {
    double x1 = controller.indexToScreenX((int)startPoint.getX());
    double y1 = controller.priceToScreenY(startPoint.getY());
    double x2 = controller.indexToScreenX((int)endPoint.getX());
    double y2 = controller.priceToScreenY(endPoint.getY());
    
    // Draw main trend line
    gc.setStroke(selected ? Color.CYAN : color);
    gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
    applyLineStyle(gc, lineStyle);
    // The main line uses the configured style; the fan rays below always switch to a 3-3 dash.
    gc.strokeLine(x1, y1, x2, y2);
    
    // Get full canvas width for extending to right edge
    double canvasWidth = controller.mainCanvas.getWidth();
    
    // Calculate Fibonacci fan lines from start point
    for (double level : levels) {
        // Calculate target y-coordinate on the main trend line
        double targetY = y1 + (y2 - y1) * level;
        
        // Extend the fan line from start point to right edge of screen
        // Calculate where this line would intersect the right edge
        double endX = canvasWidth;
        // The ray's slope makes it pass through (x2, targetY). With start (100,300), end
        // (200,200), width 800 and level 0.5, targetY is 250, the slope is -0.5, and endY = 300 -
        // 0.5 * 700 = -50, which is above the canvas top.
        double endY = y1 + (targetY - y1) / (x2 - x1) * (endX - x1);
        
        gc.setLineDashes(3, 3);
        gc.strokeLine(x1, y1, endX, endY);
        
        // Add level label near the right edge
        gc.setFill(color);
        gc.setFont(Font.font("Arial", 9));
        // The label sits 40 px left of the right edge and 3 px above the ray's end.
        gc.fillText(String.format("%.1f%%", level * 100), endX - 40, endY - 3);
    }
    // Placed after the loop so the dashes set for the rays are cleared only once, before the
    // handles and the next tool.
    gc.setLineDashes(null);
    
    // Draw endpoints for selection
    if (selected) {
        gc.setFill(Color.WHITE);
        gc.fillOval(x1 - 4, y1 - 4, 8, 8);
        gc.fillOval(x2 - 4, y2 - 4, 8, 8);
    }
}
    
    @Override
    public boolean hitTest(double x, double y, SimpleChartController controller) {
        double x1 = controller.indexToScreenX((int)startPoint.getX());
        double y1 = controller.priceToScreenY(startPoint.getY());
        double x2 = controller.indexToScreenX((int)endPoint.getX());
        double y2 = controller.priceToScreenY(endPoint.getY());
        
        // Check if point is close to the main trend line
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        
        // Coinciding points never hit. ArrowLineTool handles the same case differently, by
        // measuring to the point.
        if (length == 0) return false;
        
        // t is the projection of the click onto the trend line, clamped to 0..1, so only the main
        // line within 10 px counts. The fan rays cannot be grabbed.
        double t = Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / (length * length)));
        double closestX = x1 + t * dx;
        double closestY = y1 + t * dy;
        
        double distance = Math.sqrt((x - closestX) * (x - closestX) + (y - closestY) * (y - closestY));
        return distance < 10;
    }
    
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    @Override
    public boolean isSelected() {
        return selected;
    }
    
    @Override
    public String getToolType() {
        return "Fibonacci Fan";
    }

    public void setEndPoint(Point2D endPoint) {
        this.endPoint = endPoint;
    }
    
    public void setStartPoint(Point2D startPoint) {
        this.startPoint = startPoint;
    }
    
   public void setColor(Color color) {
    this.color = color;
}

public Color getColor() {
    return color;
}
public Point2D getStartPoint() {
    return startPoint;
}

public Point2D getEndPoint() {
    return endPoint;
}

  // Getters/Setters
    public String getLineStyle() { return lineStyle; }
    public void setLineStyle(String lineStyle) { this.lineStyle = lineStyle; }

      public int getLineWidth() { return lineWidth; }
    public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }      
} 

// FIBONACCI ARC TOOL
public static class FibonacciArcTool implements DrawingTool {
    private Point2D startPoint, endPoint; // Two points to define the circle
    private boolean selected = false;
    private Color color = Color.RED;
private String lineStyle = "Solid";
private int lineWidth = 1;
    
    private static final double[] levels = {0.382, 0.5, 0.618};
    
    public FibonacciArcTool(Point2D startPoint, Point2D endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }
    
    @Override
    public void draw(GraphicsContext gc, SimpleChartController controller) {
        double x1 = controller.indexToScreenX((int)startPoint.getX());
        double y1 = controller.priceToScreenY(startPoint.getY());
        double x2 = controller.indexToScreenX((int)endPoint.getX());
        double y2 = controller.priceToScreenY(endPoint.getY());
        
        // Draw the defining line
        gc.setStroke(selected ? Color.CYAN : color);
gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
applyLineStyle(gc, lineStyle);
        gc.strokeLine(x1, y1, x2, y2);
        
        // Calculate radius for Fibonacci arcs
        double radius = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        
        // Draw Fibonacci arcs
        for (double level : levels) {
            double circleRadius = radius * level;
            gc.setLineDashes(3, 3);
            
            // Draw half-circle arc
            gc.strokeArc(x2 - circleRadius, y2 - circleRadius, 
                        circleRadius * 2, circleRadius * 2, 
                        0, 180, ArcType.OPEN);
            
            // Level label
           gc.setFill(color);
            gc.setFont(Font.font("Arial", 9));
            // The label sits 5 px right of the arc's rightmost point, at the end point's height.
            gc.fillText(String.format("%.1f%%", level * 100), 
                       x2 + circleRadius + 5, y2);
        }
        
        gc.setLineDashes(null);
        
        // Draw endpoints for selection
        if (selected) {
            gc.setFill(Color.WHITE);
            gc.fillOval(x1 - 4, y1 - 4, 8, 8);
            gc.fillOval(x2 - 4, y2 - 4, 8, 8);
        }
    }
    
    @Override
    public boolean hitTest(double x, double y, SimpleChartController controller) {
        double x2 = controller.indexToScreenX((int)endPoint.getX());
        double y2 = controller.priceToScreenY(endPoint.getY());
        
        // Only the distance from the end point matters, with a fixed 100 px regardless of arc
        // size. With the end at (300,200), clicking (360,280) gives exactly 100 and misses.
        double distance = Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2));
        return distance < 100; // Larger hit area due to arcs
    }
    
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    @Override
    public boolean isSelected() {
        return selected;
    }
    
    @Override
    public String getToolType() {
        return "Fibonacci Arc";
    }
    
     public void setEndPoint(Point2D endPoint) {
        this.endPoint = endPoint;
    }
    
    public void setStartPoint(Point2D startPoint) {
        this.startPoint = startPoint;
    }
    
    public void setColor(Color color) {
    this.color = color;
}

public Color getColor() {
    return color;
}
public Point2D getStartPoint() {
    return startPoint;
}

public Point2D getEndPoint() {
    return endPoint;
}

  // Getters/Setters
    public String getLineStyle() { return lineStyle; }
    public void setLineStyle(String lineStyle) { this.lineStyle = lineStyle; }

      public int getLineWidth() { return lineWidth; }
    public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }      
}
}
