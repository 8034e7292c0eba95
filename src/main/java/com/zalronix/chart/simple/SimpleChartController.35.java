/*
 * Defines the drawing objects that a chart controller paints on its canvas: angle lines, repeating
 * vertical cycle lines, Fibonacci-style expansion levels and two kinds of shaded channel. Each
 * tool stores two anchors in chart space, with x as a bar index and y as a price. On every draw
 * and hitTest call it converts them to pixels through the controller's indexToScreenX and
 * priceToScreenY, so nothing in pixels is cached between calls. Selection is a flag on each tool:
 * when set, draw strokes in cyan one pixel wider and adds white 8-pixel handles. Several tools
 * read the controller's mainCanvas size directly, so drawing and hit testing need that canvas in
 * place first.
 */
package com.zalronix.chart.simple;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class SimpleChartController {

    /**
     * Injected by FXML loading; the nested tools read its width and height directly, so it is null
     * until the FXML has been loaded.
     */
    @FXML private Canvas mainCanvas;

    // --- 1. INTERFACCIA E OGGETTI GRAFICI (DrawingTool) ---
    public interface DrawingTool {
        /**
         * Paints the tool with the given context, using the controller to turn stored chart
         * coordinates into pixels; tools change stroke, fill, font and dashes on the shared
         * context.
         */
        void draw(GraphicsContext g, SimpleChartController c);
        /**
         * Takes screen pixel coordinates; each tool uses its own pixel tolerance and tests only
         * some of the shapes it draws.
         */
        boolean hitTest(double screenX, double screenY, SimpleChartController c);
        void setSelected(boolean s);
        boolean isSelected();
        String getToolType();
        /**
         * Defaults to false; only FreehandTool and ChannelTool keep a real flag behind this.
         */
        default boolean isDrawAsBackground() { return false; }
        /**
         * Ignored by tools that keep no background flag, so calling it on them has no effect.
         */
        default void setDrawAsBackground(boolean background) {}
    }

    public static class AngleLineTool implements DrawingTool {
        /**
         * Anchors are Point2D values in chart space, with x holding a bar index that is truncated
         * to int on every use.
         */
        private Point2D startPoint; private Point2D endPoint; private boolean selected;
        private Color color = Color.RED; 
        private String lineStyle = "Solid";
        private int strokeWidth = 1;
        
        public AngleLineTool(Point2D s, Point2D e) { this.startPoint = s; this.endPoint = e; }

        /**
         * Draws the main segment, a short dashed horizontal baseline from the start, an arc
         * between them and the angle in degrees as text.
         */
        @Override public void draw(GraphicsContext g, SimpleChartController c) {
            // The (int) cast drops any fractional index, so an anchor at 10.7 is drawn at bar 10.
            double x1 = c.indexToScreenX((int)startPoint.getX()); double y1 = c.priceToScreenY(startPoint.getY());
            double x2 = c.indexToScreenX((int)endPoint.getX()); double y2 = c.priceToScreenY(endPoint.getY());

            g.setStroke(isSelected() ? Color.CYAN : color);
            g.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);
            applyLineStyle(g, lineStyle);
            
            // Draw Main Line
            g.strokeLine(x1, y1, x2, y2);
            
            // Draw Horizontal Reference Line (Dashed)
            g.setLineDashes(2, 2); // Very short dashes
            // The 50-pixel baseline starts at the start point and runs to the right, marking 0
            // degrees for the arc and label.
            g.strokeLine(x1, y1, x1 + 50, y1); 
            g.setLineDashes(null); // Reset

            // Calculate Angle (Atan2 returns radians, -PI to PI)
            double radians = Math.atan2(y1 - y2, x2 - x1); // Inverted Y because screen Y is down
            // The screen y difference is negated so that upward is positive. For a start at
            // (100,200) and an end at (200,100), atan2(100,100) gives 45°. For an end at (0,300),
            // the result is -135°, which the next step turns into 225°.
            double degrees = Math.toDegrees(radians);
            // Normalize to 0-360
            if (degrees < 0) degrees += 360;

            // Draw Arc
            double arcRadius = 30;
            // The arc is centred on the start point, 30 px in radius, and begins at 0° (east). Its
            // extent is the normalised angle, so it always sweeps counterclockwise from the
            // baseline to the main line.
            g.strokeArc(x1 - arcRadius, y1 - arcRadius, arcRadius * 2, arcRadius * 2, 0, degrees, ArcType.OPEN);

            // Draw Angle Text
            g.setFill(color);
            g.setFont(Font.font("Arial", FontWeight.BOLD, 11));
            // The label sits 35 px right of the start point, just outside the 30-pixel arc, and 10
            // px above it.
            g.fillText(String.format("%.1f°", degrees), x1 + 35, y1 - 10);

            // Dashes were already cleared after the baseline; this clears them again so the next
            // tool starts with solid strokes.
            g.setLineDashes(null); // RESET

            if (isSelected()) {
                g.setFill(Color.WHITE);
                g.fillOval(x1-4, y1-4, 8, 8); g.fillOval(x2-4, y2-4, 8, 8);
            }
        }

        /**
         * Projects the click onto the segment and measures the distance to the nearest point. The
         * baseline, arc and label cannot be hit.
         */
        @Override public boolean hitTest(double sx, double sy, SimpleChartController c) {
            double x1 = c.indexToScreenX((int)startPoint.getX()); double y1 = c.priceToScreenY(startPoint.getY());
            double x2 = c.indexToScreenX((int)endPoint.getX()); double y2 = c.priceToScreenY(endPoint.getY());

            double A = sx - x1; double B = sy - y1; double C = x2 - x1; double D = y2 - y1;
            double dot = A * C + B * D; double len_sq = C * C + D * D;
            // A segment of zero length cannot be hit
            if (len_sq == 0) return false;
            // param is the click's position along the segment as a fraction: 0 is at the start, 1
            // at the end.
            double param = dot / len_sq;
            double xx, yy;
            // Clamps to the nearer endpoint outside the segment. For a segment (0,0)-(100,0) and a
            // click at (50,3), param is 0.5, the nearest point is (50,0), and the distance of 3 is
            // a hit. A click at (-4,0) gives param -0.04, clamps to (0,0), and its distance of 4
            // is still a hit.
            if (param < 0) { xx = x1; yy = y1; } else if (param > 1) { xx = x2; yy = y2; } else { xx = x1 + param * C; yy = y1 + param * D; }
            double dx = sx - xx; double dy = sy - yy;
            // The test is strictly less than 5 px, so a click exactly 5 px away misses.
            return Math.sqrt(dx * dx + dy * dy) < 5.0;
        }
        @Override public void setSelected(boolean s) { this.selected = s; }
        @Override public boolean isSelected() { return selected; }
        @Override public String getToolType() { return "Angle Line"; }
        
        /**
         * Point2D is immutable, so moving an anchor means replacing it here; the next draw and
         * hitTest pick up the new position.
         */
        public void setEndPoint(Point2D p) { this.endPoint = p; }
        public void setColor(Color c) { this.color = c; }
        public Color getColor() { return color; }
        public Point2D getStartPoint() { return startPoint; }
        public Point2D getEndPoint() { return endPoint; }
        public void setStartPoint(Point2D p) { this.startPoint = p; }
        public String getLineStyle() { return lineStyle; }
        public void setLineStyle(String s) { this.lineStyle = s; }
        public int getLineWidth() { return strokeWidth; }
        public void setLineWidth(int w) { this.strokeWidth = w; }
    }
    
    // --- 5. CYCLE LINES (Colonne clonate) ---
    public static class ArcTool implements DrawingTool {
        /**
         * Only the x of each anchor matters; the prices are never read.
         */
        private Point2D startPoint; private Point2D endPoint; private boolean selected;
        private Color color = Color.RED; 
        private String lineStyle = "Solid";
        private int strokeWidth = 1;
        
        public ArcTool(Point2D s, Point2D e) { this.startPoint = s; this.endPoint = e; }

        /**
         * Draws full-height vertical lines repeated at the pixel distance between the two anchors,
         * starting from the leftmost anchor.
         */
        @Override public void draw(GraphicsContext g, SimpleChartController c) {
            double x1 = c.indexToScreenX((int)startPoint.getX());
            double x2 = c.indexToScreenX((int)endPoint.getX());
            double h = c.mainCanvas.getHeight();

            g.setStroke(isSelected() ? Color.CYAN : color);
            g.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);
            applyLineStyle(g, lineStyle);
            
            double width = Math.abs(x2 - x1);
            // Anchors closer than 5 px would crowd the canvas with lines, so a fixed 50-pixel
            // spacing is used instead.
            if (width < 5) width = 50; // Fallback if points are too close
            
            // Clone lines to the right
            double startX = Math.min(x1, x2); // Start from leftmost point
            
            // With x1=100 and x2=160, the spacing is 60 and lines fall at 100, 160, 220 and so on.
            // The loop stops at the first line past the canvas width or after 50 lines, and never
            // draws to the left of the leftmost anchor.
            for (int i = 0; i < 50; i++) { // At most 50 lines
                double nextX = startX + (i * width);
                if (nextX > c.mainCanvas.getWidth()) break;
                
                // Each line spans from y=0 to the full canvas height.
                g.strokeLine(nextX, 0, nextX, h);
            }
            // Clears any dash pattern left by applyLineStyle so the next tool starts solid.
            g.setLineDashes(null);
            
            if (isSelected()) {
                g.setFill(Color.WHITE);
                // Handles are drawn at a fixed height, y 46 to 54, because the vertical lines have
                // no price position of their own.
                g.fillOval(x1-4, 46, 8, 8); g.fillOval(x2-4, 46, 8, 8); // Control points
            }
        }

        /**
         * Repeats draw's spacing and fallback and walks the same line positions to the canvas
         * width.
         */
        @Override public boolean hitTest(double sx, double sy, SimpleChartController c) {
            double x1 = c.indexToScreenX((int)startPoint.getX());
            double x2 = c.indexToScreenX((int)endPoint.getX());
            double width = Math.abs(x2 - x1);
            if (width < 5) width = 50;
            double startX = Math.min(x1, x2);
            
            // Check hit on any of the cloned lines
            for (double x = startX; x <= c.mainCanvas.getWidth(); x += width) {
                // A hit is a horizontal distance under 5 px from any line, at any height.
                if (Math.abs(sx - x) < 5) return true;
            }
            return false;
        }
        @Override public void setSelected(boolean s) { this.selected = s; }
        @Override public boolean isSelected() { return selected; }
        @Override public String getToolType() { return "Cycle Lines"; }
        
        public void setEndPoint(Point2D p) { this.endPoint = p; }
        public void setStartPoint(Point2D p) { this.startPoint = p; }
        public void setColor(Color c) { this.color = c; }
        public Color getColor() { return color; }
        public Point2D getStartPoint() { return startPoint; }
        public Point2D getEndPoint() { return endPoint; }
        public String getLineStyle() { return lineStyle; }
        public void setLineStyle(String s) { this.lineStyle = s; }
        public int getLineWidth() { return strokeWidth; }
        public void setLineWidth(int w) { this.strokeWidth = w; }
    }
    
    // 6. FIBONACCI EXPANSION
    public static class ExtendedSegmentTool implements DrawingTool {
        private Point2D startPoint; private Point2D endPoint; private boolean selected;
        private Color color = Color.RED; 
        private String lineStyle = "Solid";
        private int strokeWidth = 1;
        /**
         * Static and shared by all instances: the ratios of the start-to-end price range at which
         * horizontal levels are drawn.
         */
        private static final double[] fibLevels = {0.618, 1.0, 1.618, 2.618}; // Common expansion levels

        public ExtendedSegmentTool(Point2D s, Point2D e) { this.startPoint = s; this.endPoint = e; }

        /**
         * Draws one full-width horizontal line per ratio, each labelled with its percentage, and
         * then draws the anchor segment on top of them.
         */
        @Override public void draw(GraphicsContext g, SimpleChartController c) {
            double x1 = c.indexToScreenX((int)startPoint.getX()); double y1 = c.priceToScreenY(startPoint.getY());
            double x2 = c.indexToScreenX((int)endPoint.getX()); double y2 = c.priceToScreenY(endPoint.getY());
            
            g.setStroke(isSelected() ? Color.CYAN : color);
            g.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);

            // Draw Fibonacci levels
            double priceRange = endPoint.getY() - startPoint.getY();

            // Level lines run the whole canvas width, whatever the anchors' x positions.
            double canvasWidth = c.mainCanvas.getWidth();

            // Draw levels based on the defined fibLevels array
            for (double level : fibLevels) {

                // With a start price of 100 and an end price of 110, the range is 10 and the
                // levels fall at 106.18, 110, 116.18 and 126.18. Level 1.0 always lands on the end
                // price. If the end is below the start, the levels extend downward.
                double levelPrice = startPoint.getY() + priceRange * level;
                double yLevel = c.priceToScreenY(levelPrice);

                
                // Applica lo stile a queste linee
                if (level == 1.0) {
                    // Se è la linea principale (100%), usa il tratto scelto dall'utente (Solid, Dash, ecc.)
                    applyLineStyle(g, lineStyle);
                } else {
                    // Le altre linee sempre tratteggiate per distinguerle
                    g.setLineDashes(5, 5);
                }
                
                // The dash pattern is set anew for every level, so the order of fibLevels does not
                // affect any line's style.
                g.strokeLine(0, yLevel, canvasWidth, yLevel); // Draw line across the canvas
                


                g.setFill(color);
                g.setFont(Font.font("Arial", 10));
                // A label such as "FE 61.8%" is drawn at x=5, 3 px above its line, in the tool
                // colour rather than the selection colour.
                g.fillText(String.format("FE %.1f%%", level * 100), 5, yLevel - 3);
            }

            
            
            // The last ratio, 2.618, leaves the 5,5 dash set, so dashes are cleared before the
            // segment is styled.
            g.setLineDashes(null);

            // Re-applies the user's style so the anchor segment matches the 100% line instead of
            // the dashed levels.
            applyLineStyle(g, lineStyle);


            // Original segment line (drawn on top)
            g.strokeLine(x1, y1, x2, y2);

            
            if (isSelected()) {
                g.setFill(Color.WHITE);
                g.fillOval(x1-4, y1-4, 8, 8); g.fillOval(x2-4, y2-4, 8, 8);
            }
            // Clears dashes that applyLineStyle may have set, so the next tool does not inherit
            // them.
            g.setLineDashes(null); // Reset
        }

        /**
         * Only the horizontal levels are tested, across any x, with a vertical tolerance under 5
         * px; the anchor segment is not tested on its own.
         */
        @Override public boolean hitTest(double sx, double sy, SimpleChartController c) {
            // Check hit on Fibonacci levels
            double priceRange = endPoint.getY() - startPoint.getY();
            // Use all levels from the defined array for clickable areas
            for (double level : fibLevels) {
                // Uses the same price formula as draw, so hit positions match the drawn levels.
                double levelPrice = startPoint.getY() + priceRange * level;
                double yLevel = c.priceToScreenY(levelPrice);
                if (Math.abs(sy - yLevel) < 5) return true; // Hit on horizontal line
            }
            return false;
        }
        @Override public void setSelected(boolean s) { this.selected = s; }
        @Override public boolean isSelected() { return selected; }
        @Override public String getToolType() { return "Fibonacci Expansion"; }
        
        public void setEndPoint(Point2D p) { this.endPoint = p; }
        public void setStartPoint(Point2D p) { this.startPoint = p; }
        public void setColor(Color c) { this.color = c; }
        public Color getColor() { return color; }
        public Point2D getStartPoint() { return startPoint; }
        public Point2D getEndPoint() { return endPoint; }
        public String getLineStyle() { return lineStyle; }
        public void setLineStyle(String s) { this.lineStyle = s; }
        public int getLineWidth() { return strokeWidth; }
        public void setLineWidth(int w) { this.strokeWidth = w; }
    }

    public static class FreehandTool implements DrawingTool {
        private Point2D startPoint; private Point2D endPoint; private boolean selected;
        private Color color = Color.RED; 
        private String lineStyle = "Solid";
        private int strokeWidth = 1;
        /**
         * Consulted only through isDrawAsBackground; it has no effect inside draw.
         */
        private boolean drawAsBackground = false;
        
        // Parametri Fill
        private boolean showFill = true;
        /**
         * A semi-transparent default, so price data stays visible under the filled band.
         */
        private Color fillColor = Color.web("#9932CC", 0.1); // Viola trasparente

        public FreehandTool(Point2D s, Point2D e) { this.startPoint = s; this.endPoint = e; }

        /**
         * Draws a centre line between the anchors, two dashed parallels offset perpendicular to
         * it, and an optional filled band between them.
         */
        @Override public void draw(GraphicsContext g, SimpleChartController c) {
            double x1 = c.indexToScreenX((int) startPoint.getX());
            double y1 = c.priceToScreenY(startPoint.getY());
            double x2 = c.indexToScreenX((int) endPoint.getX());
            double y2 = c.priceToScreenY(endPoint.getY());

            // 1. CALCOLA VETTORE DIREZIONE E LARGHEZZA
            // Dx e Dy tra i due punti
            double dx = x2 - x1;
            double dy = y2 - y1;
            // length is in pixels, so the band width follows the current screen scale rather than
            // price.
            double length = Math.sqrt(dx*dx + dy*dy);
            
            // Larghezza del canale (15% della lunghezza, min 30px)
            double width = length * 0.15; 
            // A 400-pixel segment gives a 60-pixel offset, while a 100-pixel one would give 15 and
            // is raised to the 30-pixel minimum.
            if (width < 30) width = 30;
            
            // Vettore Normale (Perpendicolare) per spostare su e giù
            double nx = -dy / length * width;
            // (-dy, dx) is the segment direction turned 90°. Dividing by length and multiplying by
            // width makes it exactly width long. A horizontal segment with dx=400 and dy=0 gives
            // nx=0 and ny=60, so the parallels sit 60 px above and below.
            double ny = dx / length * width;

            // 2. DISEGNA FILL (Se richiesto)
            g.setStroke(isSelected() ? Color.CYAN : color);
            g.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);
            applyLineStyle(g, lineStyle);
            
            if (showFill) {
                g.setFill(fillColor);
                // Disegna il rettangolo ruotato tra le 4 linee
                // Sopra (Start+N -> End+N) + Sotto (End-N -> Start-N)
                double[] xPoints = { x1 + nx, x2 + nx, x2 - nx, x1 - nx };
                // The corners go along one parallel and back along the other, so the four points
                // form a non-crossing quadrilateral.
                double[] yPoints = { y1 + ny, y2 + ny, y2 - ny, y1 - ny };
                // The fill is painted before any line, so the strokes stay on top of it.
                g.fillPolygon(xPoints, yPoints, 4);
            }

            // 3. DISEGNA LINEA CENTRALE (Principale)
            g.strokeLine(x1, y1, x2, y2);
            
            // 4. DISEGNA LINEE PARALLELE (Superiore e Inferiore)
            // Usiamo uno stile tratteggiato per distinguerle
            g.setLineDashes(5, 3); 
            g.strokeLine(x1 + nx, y1 + ny, x2 + nx, y2 + ny); // Sopra
            g.strokeLine(x1 - nx, y1 - ny, x2 - nx, y2 - ny); // Sotto
            // Clears the 5,3 dashes so the handles and the next tool draw solid.
            g.setLineDashes(null);

            if (isSelected()) {
                g.setFill(Color.WHITE);
                g.fillOval(x1-4, y1-4, 8, 8); g.fillOval(x2-4, y2-4, 8, 8); 
                // The third handle marks one corner of the band: the start point moved by the
                // normal offset.
                g.fillOval(x1 + nx - 4, y1 + ny - 4, 8, 8); // Handle Width
            }
        }

        /**
         * Approximates the band with a widened box and a vertical distance test, not a
         * perpendicular one.
         */
        @Override public boolean hitTest(double sx, double sy, SimpleChartController c) {
            double x1 = c.indexToScreenX((int) startPoint.getX());
            double y1 = c.priceToScreenY(startPoint.getY());
            double x2 = c.indexToScreenX((int) endPoint.getX());
            double y2 = c.priceToScreenY(endPoint.getY());

            // Hit test semplificato: area approssimata tra le due linee parallele
            double dx = x2 - x1;
            double dy = y2 - y1;
            double length = Math.sqrt(dx*dx + dy*dy);
            double widthTol = length * 0.15;
            // Matches draw's width rule, so the tolerance grows with the segment's screen length.
            if (widthTol < 30) widthTol = 30;
            
            // Check semplificato sulla linea centrale con tolleranza
            double minX = Math.min(x1, x2) - widthTol; // Rough bbox
            double maxX = Math.max(x1, x2) + widthTol;
            // Rejects clicks further left or right than the band half-width beyond either anchor.
            if (sx < minX || sx > maxX) return false;

            // Calcola distanza del punto dalla linea centrale (approx)
            // y atteso = y1 + slope * (sx - x1)
            double expectedY = y1 + (sx - x1) / dx * dy;
            // Compares the click to the centre line's y at the same screen x. For a horizontal
            // line at y=200 with a width of 60, a hit needs y strictly between 130 and 270, using
            // 10 px of extra slack.
            return Math.abs(sy - expectedY) < widthTol + 10;
        }

        @Override public void setSelected(boolean s) { this.selected = s; }
        @Override public boolean isSelected() { return selected; }
        @Override public String getToolType() { return "Regression Channel"; }
        @Override public boolean isDrawAsBackground() { return drawAsBackground; }
        @Override public void setDrawAsBackground(boolean b) { this.drawAsBackground = b; }

        public void setEndPoint(Point2D p) { this.endPoint = p; }
        public void setStartPoint(Point2D p) { this.startPoint = p; }
        public void setColor(Color c) { this.color = c; }
        public Color getColor() { return color; }
        public Point2D getStartPoint() { return startPoint; }
        public Point2D getEndPoint() { return endPoint; }
        public String getLineStyle() { return lineStyle; }
        public void setLineStyle(String s) { this.lineStyle = s; }
        public int getLineWidth() { return strokeWidth; }
        public void setLineWidth(int w) { this.strokeWidth = w; }
        
        public boolean isShowFill() { return showFill; }
        public void setShowFill(boolean b) { this.showFill = b; }
        public Color getFillColor() { return fillColor; }
        public void setFillColor(Color c) { this.fillColor = c; }
    }

    public static class ChannelTool implements DrawingTool {
        private Point2D startPoint; private Point2D endPoint; private boolean selected;
        private Color color = Color.RED; 
        private String lineStyle = "Solid";
        private int strokeWidth = 1;
        private boolean drawAsBackground = false;
        
        // Parametri Fill
        private boolean showFill = true;
        /**
         * The default fill is semi-transparent, so candles stay visible through the band.
         */
        private Color fillColor = Color.web("#FF6347", 0.1); // Colore trasparente di default (Tomato)
        /**
         * Scales the band offset and is shown in the ± labels; 2.0 gives labels "+2.0σ" and
         * "-2.0σ".
         */
        private double deviations = 2.0; // Parametro per larghezza (approssimativa)
        
        public ChannelTool(Point2D s, Point2D e) { this.startPoint = s; this.endPoint = e; }

        /**
         * Draws a trend line with dashed upper and lower bands shifted straight up and down by a
         * fixed pixel offset, plus an optional fill and labels at the right end.
         */
        @Override public void draw(GraphicsContext g, SimpleChartController c) {
            double x1 = c.indexToScreenX((int) startPoint.getX());
            double y1 = c.priceToScreenY(startPoint.getY());
            double x2 = c.indexToScreenX((int) endPoint.getX());
            double y2 = c.priceToScreenY(endPoint.getY());

            // Calcolo offset verticale per i canali paralleli
            double offset = c.mainCanvas.getHeight() * 0.08 * deviations; // Larghezza dev
            // The offset comes from canvas height, not price. A 500-pixel canvas with deviations 2
            // gives 80 px, while deviations 0.5 gives 20, which is raised to the 40-pixel minimum.
            if (offset < 40) offset = 40;

            g.setStroke(isSelected() ? Color.CYAN : color);
            g.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);

            // 1. DISEGNA FILL (Se richiesto)
            if (showFill) {
                g.setFill(fillColor);
                // Crea il poligono che riempe lo spazio tra le linee
                double[] xPoints = {x1, x2, x2, x1};
                double[] yPoints = {y1 - offset, y2 - offset, y2 + offset, y1 + offset};
                // The fill quadrilateral spans only between the anchors' x positions, joining the
                // upper and lower band ends.
                g.fillPolygon(xPoints, yPoints, 4);
            }

            // 2. DISEGNA LINEE PRINCIPALI (Trend e Bandes)
            applyLineStyle(g, lineStyle);
            // Sets the width again after applyLineStyle, so the selected trend line is always one
            // pixel wider.
            g.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);
            
            g.strokeLine(x1, y1, x2, y2); // Trend Line
            
            // Linee superiore e inferiore tratteggiate
            g.setLineDashes(6, 4);
            // The bands always use the base width, even when the tool is selected.
            g.setLineWidth(strokeWidth);
            g.strokeLine(x1, y1 - offset, x2, y2 - offset); // Upper
            g.strokeLine(x1, y1 + offset, x2, y2 + offset); // Lower
            // Clears the band dashes so the labels, handles and the next tool are not dashed.
            g.setLineDashes(null);

            // Etichette
            g.setFill(color);
            g.setFont(Font.font("Arial", FontWeight.BOLD, 10));
            // Labels sit 5 px right of the end anchor; the +4 offset roughly centres the 10-point
            // text on each line.
            g.fillText(String.format("+%.1fσ", deviations), x2 + 5, y2 - offset + 4);
            g.fillText("0", x2 + 5, y2 + 4);
            g.fillText(String.format("-%.1fσ", deviations), x2 + 5, y2 + offset + 4);

            if (isSelected()) {
                g.setFill(Color.WHITE);
                g.fillOval(x1-4, y1-4, 8, 8); g.fillOval(x2-4, y2-4, 8, 8); // Start/End
                // The third handle is at the midpoint of the trend line.
                g.fillOval((x1+x2)/2-4, (y1+y2)/2-4, 8, 8); // Handle centrale
            }
        }

        /**
         * Tests a vertical band around the trend line between the anchors' x positions, using the
         * same offset as draw.
         */
        @Override public boolean hitTest(double sx, double sy, SimpleChartController c) {
            double x1 = c.indexToScreenX((int) startPoint.getX());
            double y1 = c.priceToScreenY(startPoint.getY());
            double x2 = c.indexToScreenX((int) endPoint.getX());
            double y2 = c.priceToScreenY(endPoint.getY());

            // Hit test semplificato sulla linea centrale e bandes
            // (Controlliamo se è nel bounding box allargato)
            double minX = Math.min(x1, x2);
            double maxX = Math.max(x1, x2);
            // Allows 10 px of slack past either anchor horizontally.
            if (sx < minX - 10 || sx > maxX + 10) return false;

            // Approssimazione lineare
            double slope = (x2 != x1) ? (y2 - y1) / (x2 - x1) : 0;
            // When both anchors share an x, the slope falls back to 0 so there is no division by
            // zero; expectedY is then just y1.
            double expectedY = y1 + slope * (sx - x1);
            
            // Calcola larghezza in pixel usata nel draw
            double offset = c.mainCanvas.getHeight() * 0.08 * deviations;
            // Recomputed the same way as in draw, so the clickable band matches the drawn one for
            // the current canvas height.
            if (offset < 40) offset = 40;

            // A hit is anywhere within the offset plus 15 px of the trend line, so clicks inside
            // the fill also hit.
            return Math.abs(sy - expectedY) < offset + 15; // +15px tolleranza click
        }

        @Override public void setSelected(boolean s) { this.selected = s; }
        @Override public boolean isSelected() { return selected; }
        @Override public String getToolType() { return "Standard Deviation Channel"; }
        @Override public boolean isDrawAsBackground() { return drawAsBackground; }
        @Override public void setDrawAsBackground(boolean b) { this.drawAsBackground = b; }

        public void setEndPoint(Point2D p) { this.endPoint = p; }
        public void setStartPoint(Point2D p) { this.startPoint = p; }
        public void setColor(Color c) { this.color = c; }
        public Color getColor() { return color; }
        public Point2D getStartPoint() { return startPoint; }
        public Point2D getEndPoint() { return endPoint; }
        public String getLineStyle() { return lineStyle; }
        public void setLineStyle(String s) { this.lineStyle = s; }
        public int getLineWidth() { return strokeWidth; }
        public void setLineWidth(int w) { this.strokeWidth = w; }

 
        public boolean isShowFill() { return showFill; }
        public void setShowFill(boolean b) { this.showFill = b; }
        public Color getFillColor() { return fillColor; }
        public void setFillColor(Color c) { this.fillColor = c; }
        
        public double getDeviations() { return deviations; }
        /**
         * Changes the band offset on the next draw and hitTest, as well as the ± labels; a value
         * of 0 still leaves the 40-pixel minimum band.
         */
        public void setDeviations(double d) { this.deviations = d; }
    }
}
