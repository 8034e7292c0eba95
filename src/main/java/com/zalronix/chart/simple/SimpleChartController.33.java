/*
 * Defines chart annotations that paint themselves onto a JavaFX canvas and answer mouse hit tests:
 * a two-line channel with optional fill and edge rays, a text label, and a set of symbol markers.
 * Each tool stores its anchors as data points, with X as a bar index and Y as a price. On every
 * draw and hitTest call it converts them to pixels through the controller's indexToScreenX and
 * priceToScreenY, so annotations are placed from the current scale each time. All tools share one
 * GraphicsContext, so each sets its own fill, stroke, font and dash state before painting, and the
 * channel and marker restore dashes and text alignment afterward. The channel's parallel line
 * follows price only after initPriceOffset or setPriceOffset gives a nonzero offset; until then it
 * sits a fixed pixel distance away.
 */
package com.zalronix.chart.simple;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * The outer class is passed to every tool as the controller; tools call its conversion and
 * formatting methods, and the channel reads its price bounds directly, which nested classes may do
 * even though those fields are private.
 */
public class SimpleChartController {

    // Chart settings
    private double currentMinPrice = 0;
    /**
     * Bounds of the price range that initPriceOffset reads; both start at 0, and with equal bounds
     * the computed default offset is 0.
     */
    private double currentMaxPrice = 0;

    // ==================== DRAWING TOOL INTERFACE ====================

    public interface DrawingTool {
        /**
         * Contract for every annotation: draw paints at the current scale, hitTest reports whether
         * a pixel position falls on the tool, and the selection flag changes how draw paints.
         */
        void draw(GraphicsContext gc, SimpleChartController controller);
        boolean hitTest(double screenX, double screenY, SimpleChartController controller);
        void setSelected(boolean selected);
        boolean isSelected();
        String getToolType();

        // Default: draw as foreground (on top of candles)
        default boolean isDrawAsBackground() {
            return false;
        }

        /**
         * The default ignores the request, so only tools that override both methods, such as the
         * channel, can be flagged as background; PointMarker and ArrowMarker always report false.
         */
        default void setDrawAsBackground(boolean drawBg) {
            // Default no-op - subclasses can override
        }
    }

    // ==================== EQUIDISTANT CHANNEL TOOL ====================

    public static class EquidistantChannelTool implements DrawingTool {
        /**
         * Anchors are data points whose X is truncated to an int bar index when drawn (12.7
         * becomes 12) and whose Y is a price. The second line is always derived from these anchors
         * plus priceOffset or channelOffset and has no stored points of its own.
         */
        private Point2D startPoint;
        private Point2D endPoint;
        /**
         * Signed price distance from the main line to the parallel line; draw and hitTest use it
         * only when offsetInitialized is true and the value is nonzero.
         */
        private double priceOffset = 0.0;  // Price offset for parallel line (in price units)
        /**
         * Becomes true through initPriceOffset or setPriceOffset and is never reset, so
         * initPriceOffset returns early on every later call.
         */
        private boolean offsetInitialized = false;
        private boolean selected = false;
        private javafx.scene.paint.Color color = Color.RED;
        private boolean showFill = true;
        private javafx.scene.paint.Color fillColor = Color.web("#00FFFF", 0.08);
        private boolean drawAsBackground = false;  // Draw before candles
        private String lineStyle = "Solid";  // Line style
        private int lineWidth = 1;  // Line thickness
        private boolean rayRight = false;  // Extend main line to right edge
        private boolean rayLeft = false;   // Extend main line to left edge
        /**
         * Perpendicular distance in pixels, so in this mode the gap stays the same on screen
         * whatever the price scale.
         */
        private double channelOffset = 50.0;  // Pixel offset used until the price offset is set

        public EquidistantChannelTool(Point2D startPoint, Point2D endPoint) {
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        /**
         * Paints the fill first, then both lines, then the anchor boxes, so the lines sit over the
         * shaded band and the handles over everything.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController controller) {
            // Convert data points to screen coordinates
            double startX = controller.indexToScreenX((int)startPoint.getX());
            double startY = controller.priceToScreenY(startPoint.getY());
            double endX = controller.indexToScreenX((int)endPoint.getX());
            double endY = controller.priceToScreenY(endPoint.getY());

            // Set line color and width with style
            javafx.scene.paint.Color activeColor = selected ? Color.CYAN : color;
            gc.setStroke(activeColor);
            // A selected channel is drawn one pixel thicker and in cyan instead of its color.
            gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
            // The dash pattern set here stays on the shared context until the reset after both
            // lines are stroked.
            applyLineStyle(gc, lineStyle);

            // Calculate parallel line with PRICE-BASED offset (not pixel-based)
            // This ensures the offset scales correctly when price range changes
            double parallelStartX, parallelStartY;
            double parallelEndX, parallelEndY;

            // Price mode shifts both endpoints vertically by the same price amount; for example,
            // with priceOffset 5 and a start price of 100, the parallel start is drawn where price
            // 105 maps.
            if (offsetInitialized && priceOffset != 0.0) {
                // Use PRICE offset
                // Convert price offset to screen Y delta
                parallelStartY = controller.priceToScreenY(startPoint.getY() + priceOffset);
                parallelEndY = controller.priceToScreenY(endPoint.getY() + priceOffset);
                parallelStartX = startX;  // Same X (vertical offset)
                parallelEndX = endX;
            } else {
                // FALLBACK: Perpendicular pixel offset (before the price offset is set)
                double dx = endX - startX;
                // The fallback moves the whole segment along the unit normal (-dy, dx)/length by
                // channelOffset pixels.
                double dy = endY - startY;
                double length = Math.sqrt(dx * dx + dy * dy);

                double perpX, perpY;
                if (length > 0) {
                    perpX = -dy / length;
                    perpY = dx / length;

                    boolean lineGoesDown = endY < startY;
                    // Flips the normal so that when endY is smaller than startY the parallel line
                    // lies above on screen, and otherwise below. Example: start (0,100) and end
                    // (100,0) give a normal of (0.707, 0.707); since endY < startY and perpY > 0,
                    // it flips to (-0.707, -0.707), and with offset 50 the parallel start becomes
                    // about (-35.4, 64.6).
                    if ((lineGoesDown && perpY > 0) || (!lineGoesDown && perpY < 0)) {
                        perpX = -perpX;
                        perpY = -perpY;
                    }

                    parallelStartX = startX + perpX * channelOffset;
                    parallelStartY = startY + perpY * channelOffset;
                    parallelEndX = endX + perpX * channelOffset;
                    parallelEndY = endY + perpY * channelOffset;
                } else {
                    // Both anchors map to the same pixel, so no direction exists; the parallel
                    // points are placed channelOffset pixels straight up.
                    parallelStartX = startX;
                    parallelStartY = startY - channelOffset;
                    parallelEndX = endX;
                    parallelEndY = endY - channelOffset;
                }
            }

            // Draw shaded fill between lines if enabled
            if (showFill) {
                gc.setFill(fillColor);
                // Create polygon for the shaded area
                double[] xPoints = {startX, endX, parallelEndX, parallelStartX};
                double[] yPoints = {startY, endY, parallelEndY, parallelStartY};
                gc.fillPolygon(xPoints, yPoints, 4);
            }

            // Calculate line endpoints with ray extension
            double drawStartX = startX, drawStartY = startY;
            double drawEndX = endX, drawEndY = endY;
            double pdrawStartX = parallelStartX, pdrawStartY = parallelStartY;
            double pdrawEndX = parallelEndX, pdrawEndY = parallelEndY;

            // Extend main line if ray options enabled
            double totalWidth = controller.getTotalCanvasWidth();
            // Skipped when the anchors are less than 0.001 px apart horizontally, which keeps the
            // slope division finite, so near-vertical channels are never extended. In both offset
            // modes the parallel line has the same horizontal span as the main line, so pSlope is
            // covered by the same test.
            if (rayRight && Math.abs(endX - startX) > 0.001) {
                double slope = (endY - startY) / (endX - startX);
                drawEndX = totalWidth;
                // Example: start (100,200), end (200,150) and width 1000 give a slope of -0.5, so
                // the right end lands at (1000, -250), above the top of the canvas.
                drawEndY = endY + slope * (totalWidth - endX);
                // Extend parallel line
                double pSlope = (parallelEndY - parallelStartY) / (parallelEndX - parallelStartX);
                pdrawEndX = totalWidth;
                pdrawEndY = parallelEndY + pSlope * (totalWidth - parallelEndX);
            }
            if (rayLeft && Math.abs(endX - startX) > 0.001) {
                double slope = (endY - startY) / (endX - startX);
                drawStartX = 0;
                // Follows the line back to x = 0; with the same example the left end is at y = 200
                // + 0.5 * 100 = 250.
                drawStartY = startY - slope * startX;
                // Extend parallel line
                double pSlope = (parallelEndY - parallelStartY) / (parallelEndX - parallelStartX);
                pdrawStartX = 0;
                pdrawStartY = parallelStartY - pSlope * parallelStartX;
            }

            // Draw main line (with ray extension)
            gc.strokeLine(drawStartX, drawStartY, drawEndX, drawEndY);

            // Draw parallel line (with ray extension)
            gc.strokeLine(pdrawStartX, pdrawStartY, pdrawEndX, pdrawEndY);

            // Reset dash pattern
            gc.setLineDashes(null);

            // Draw anchors when selected
            if (selected) {
                // Handles go at the start, midpoint and end of the main line and at the midpoint
                // of the parallel line, each an 8 by 8 square centered on its point.
                double midX = (startX + endX) / 2;
                double midY = (startY + endY) / 2;
                double pMidX = (parallelStartX + parallelEndX) / 2;
                double pMidY = (parallelStartY + parallelEndY) / 2;

                // Draw white rectangles with gray border
                gc.setFill(Color.WHITE);
                gc.setStroke(Color.GRAY);
                gc.setLineWidth(1);
                gc.fillRect(startX - 4, startY - 4, 8, 8);
                gc.strokeRect(startX - 4, startY - 4, 8, 8);
                gc.fillRect(midX - 4, midY - 4, 8, 8);
                gc.strokeRect(midX - 4, midY - 4, 8, 8);
                gc.fillRect(endX - 4, endY - 4, 8, 8);
                gc.strokeRect(endX - 4, endY - 4, 8, 8);
                gc.fillRect(pMidX - 4, pMidY - 4, 8, 8);
                gc.strokeRect(pMidX - 4, pMidY - 4, 8, 8);
            }
        }

        /**
         * Returns true when the pixel is within 10 px of either line segment. The parallel line is
         * rebuilt with the same branches as draw, so the two methods must change together for
         * clicks to match what is painted. Only the segments between anchors count, not ray
         * extensions or the fill.
         */
        @Override
        public boolean hitTest(double screenX, double screenY, SimpleChartController controller) {
            // Convert data points to screen coordinates
            double startX = controller.indexToScreenX((int)startPoint.getX());
            double startY = controller.priceToScreenY(startPoint.getY());
            double endX = controller.indexToScreenX((int)endPoint.getX());
            double endY = controller.priceToScreenY(endPoint.getY());

            // Check main line
            if (distanceFromLine(screenX, screenY, startX, startY, endX, endY) < 10) {
                return true;
            }

            // Calculate and check parallel line using same logic as draw()
            double parallelStartX, parallelStartY, parallelEndX, parallelEndY;

            if (offsetInitialized && priceOffset != 0.0) {
                // Use PRICE offset - convert to screen Y delta
                parallelStartY = controller.priceToScreenY(startPoint.getY() + priceOffset);
                parallelEndY = controller.priceToScreenY(endPoint.getY() + priceOffset);
                parallelStartX = startX;
                parallelEndX = endX;
            } else {
                // FALLBACK: Perpendicular pixel offset
                double dx = endX - startX;
                double dy = endY - startY;
                double length = Math.sqrt(dx * dx + dy * dy);

                double perpX, perpY;
                if (length > 0) {
                    perpX = -dy / length;
                    perpY = dx / length;

                    boolean lineGoesDown = endY < startY;
                    if ((lineGoesDown && perpY > 0) || (!lineGoesDown && perpY < 0)) {
                        perpX = -perpX;
                        perpY = -perpY;
                    }

                    parallelStartX = startX + perpX * channelOffset;
                    parallelStartY = startY + perpY * channelOffset;
                    parallelEndX = endX + perpX * channelOffset;
                    parallelEndY = endY + perpY * channelOffset;
                } else {
                    parallelStartX = startX;
                    parallelStartY = startY - channelOffset;
                    parallelEndX = endX;
                    parallelEndY = endY - channelOffset;
                }
            }

            return distanceFromLine(screenX, screenY, parallelStartX, parallelStartY, parallelEndX, parallelEndY) < 10;
        }

        /**
         * Initialize the price offset based on current chart state.
         * This sets a default parallel line ~5% of price range away.
         * Does nothing if the offset is already initialized.
         */
        public void initPriceOffset(SimpleChartController controller) {
            // Once an offset is set, by this method or by setPriceOffset, it is kept, so later
            // changes to the price bounds do not move the parallel line.
            if (offsetInitialized) return;

            double startPrice = startPoint.getY();
            double endPrice = endPoint.getY();

            // Calculate price range for default offset (5% of visible range)
            double priceRange = controller.currentMaxPrice - controller.currentMinPrice;
            double defaultOffset = priceRange * 0.05;

            // Apply offset direction based on line slope:
            // - endPrice >= startPrice: positive offset
            // - endPrice < startPrice: negative offset
            if (endPrice >= startPrice) {
                priceOffset = Math.abs(defaultOffset);
            } else {
                priceOffset = -Math.abs(defaultOffset);
            }

            offsetInitialized = true;
        }

        /**
         * Set the price offset explicitly (for manual adjustment).
         */
        public void setPriceOffset(double offset) {
            // Marks the offset initialized, so initPriceOffset will not overwrite it; a value of
            // 0.0 still sends draw and hitTest to the pixel fallback.
            this.priceOffset = offset;
            this.offsetInitialized = true;
        }

        /**
         * Get the current price offset.
         */
        public double getPriceOffset() {
            return priceOffset;
        }

        /**
         * Check if the channel offset has been initialized.
         */
        public boolean isOffsetInitialized() {
            return offsetInitialized;
        }

        /**
         * Measures distance to the segment, not the infinite line: the projection factor t is
         * clamped to 0..1, so points past an end measure to that end. Example: segment
         * (0,0)-(10,0) and point (15,3) give t = 150/100 = 1.5, clamped to 1, so the distance is
         * to (10,0), about 5.83. A zero-length segment falls back to the distance to its single
         * point.
         */
        private double distanceFromLine(double px, double py, double x1, double y1, double x2, double y2) {
            double dx = x2 - x1;
            double dy = y2 - y1;
            double length = Math.sqrt(dx * dx + dy * dy);

            if (length == 0) {
                return Math.sqrt((px - x1) * (px - x1) + (py - y1) * (py - y1));
            }

            double t = Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / (length * length)));
            double projX = x1 + t * dx;
            double projY = y1 + t * dy;

            return Math.sqrt((px - projX) * (px - projX) + (py - projY) * (py - projY));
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
            return "Equidistant Channel";
        }

        @Override
        public boolean isDrawAsBackground() {
            return drawAsBackground;
        }

        @Override
        public void setDrawAsBackground(boolean drawBg) {
            this.drawAsBackground = drawBg;
        }

        public void setEndPoint(Point2D endPoint) {
            this.endPoint = endPoint;
        }

        public void setStartPoint(Point2D startPoint) {
            this.startPoint = startPoint;
        }

        /**
         * Pixel gap used only while no nonzero price offset is set.
         */
        public void setChannelOffset(double offset) {
            this.channelOffset = offset;
        }

        public double getChannelOffset() {
            return channelOffset;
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

        // Line Style
        public String getLineStyle() {
            return lineStyle;
        }

        public void setLineStyle(String lineStyle) {
            this.lineStyle = lineStyle;
        }

        // Line Width
        public int getLineWidth() {
            return lineWidth;
        }

        public void setLineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
        }

        // Show Fill
        public void setShowFill(boolean show) {
            this.showFill = show;
        }

        public boolean isShowFill() {
            return showFill;
        }

        // Fill Color
        public void setFillColor(Color color) {
            this.fillColor = color;
        }

        public Color getFillColor() {
            return fillColor;
        }

        // Ray options
        public boolean isRayRight() {
            return rayRight;
        }

        public void setRayRight(boolean rayRight) {
            this.rayRight = rayRight;
        }

        public boolean isRayLeft() {
            return rayLeft;
        }

        public void setRayLeft(boolean rayLeft) {
            this.rayLeft = rayLeft;
        }
    }

    // ==================== POINT MARKER TOOL ====================

    public static class PointMarker implements DrawingTool {
        /**
         * Text label anchored at a data point. draw relies on the context's text alignment and
         * baseline, which ArrowMarker restores to LEFT and BASELINE after its own drawing; in that
         * state the anchor is the left end of the text baseline.
         */
        private Point2D position;
        private String text = "Text";
        private boolean selected = false;
        private javafx.scene.paint.Color color = Color.RED;
        private int fontSize = 14;

        public PointMarker(Point2D position, String text) {
            this.position = position;
            this.text = text;
        }

        /**
         * A selected label is drawn in cyan and outlined with a box built from the same width
         * estimate as hitTest, padded 2 px on each side and 4 px below the baseline.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController controller) {
            // Convert data points to screen coordinates
            double x = controller.indexToScreenX((int)position.getX());
            double y = controller.priceToScreenY(position.getY());

            // Set style - cyan if selected
            gc.setFill(selected ? Color.CYAN : color);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, fontSize));

            // Draw text
            gc.fillText(text, x, y);

            // If selected, draw a box around the text
            if (selected) {
                gc.setStroke(Color.CYAN);
                gc.setLineWidth(1);
                gc.strokeRect(x - 2, y - fontSize, text.length() * fontSize * 0.6 + 4, fontSize + 4);
            }
        }

        @Override
        public boolean hitTest(double screenX, double screenY, SimpleChartController controller) {
            // Convert data points to screen coordinates
            double x = controller.indexToScreenX((int)position.getX());
            double y = controller.priceToScreenY(position.getY());

            // Estimate text bounds
            double textWidth = text.length() * fontSize * 0.6;  // Rough estimate
            double textHeight = fontSize;

            // The hit box runs right from the anchor and from fontSize above the baseline down to
            // it, bounds inclusive, so descenders below the baseline are not hit.
            return screenX >= x && screenX <= x + textWidth &&
                    screenY >= y - textHeight && screenY <= y;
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
            return "Text";
        }

        // Getters and setters for editing
        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }

        /**
         * Also scales the estimated hit width and height and the selection box.
         */
        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getFontSize() {
            return fontSize;
        }

        public Point2D getPosition() {
            return position;
        }

        public void setPosition(Point2D position) {
            this.position = position;
        }
    }

    // ==================== MARKER SHAPE ENUM ====================
    /**
     * MarkerShape - All available marker shapes in the application.
     * Each shape has a name, display symbol, and default color.
     */
    public enum MarkerShape {
        /**
         * Each constant carries a display name, which ArrowMarker returns as its tool type, a
         * symbol string, and the color a new marker starts with.
         */
        ARROW_UP("Arrow Up", "↑", Color.LIMEGREEN),
        ARROW_DOWN("Arrow Down", "↓", Color.RED),
        THUMBS_UP("Thumbs Up", "👍", Color.LIMEGREEN),
        THUMBS_DOWN("Thumbs Down", "👎", Color.RED),
        STOP_SIGN("Stop Sign", "⛔", Color.RED),
        CHECK_SIGN("Check Sign", "✓", Color.LIMEGREEN),
        LEFT_PRICE_LABEL("Left Price Label", "◀", Color.DEEPSKYBLUE),
        RIGHT_PRICE_LABEL("Right Price Label", "▶", Color.DEEPSKYBLUE);

        private final String name;
        private final String symbol;
        private final Color defaultColor;

        MarkerShape(String name, String symbol, Color defaultColor) {
            this.name = name;
            this.symbol = symbol;
            this.defaultColor = defaultColor;
        }

        public String getName() { return name; }
        public String getSymbol() { return symbol; }
        public Color getDefaultColor() { return defaultColor; }
    }

    // ==================== MARKER TOOL ====================

    public static class ArrowMarker implements DrawingTool {
        /**
         * Marker centered on a data point; its shape chooses the drawing branch, and its name is
         * the tool type.
         */
        private Point2D position;
        private MarkerShape arrowType = MarkerShape.ARROW_UP;
        private boolean selected = false;
        /**
         * Both constructors set this to the shape's default color; setArrowType later leaves it
         * unchanged.
         */
        private javafx.scene.paint.Color color;

        /**
         * Constructor using boolean isUp
         * @param isUp true for ARROW_UP, false for ARROW_DOWN
         */
        public ArrowMarker(Point2D position, boolean isUp) {
            this.position = position;
            this.arrowType = isUp ? MarkerShape.ARROW_UP : MarkerShape.ARROW_DOWN;
            this.color = arrowType.getDefaultColor();
        }

        /**
         * Constructor using MarkerShape
         */
        public ArrowMarker(Point2D position, MarkerShape shape) {
            this.position = position;
            this.arrowType = shape;
            this.color = shape.getDefaultColor();
        }

        /**
         * Centers text on the point by switching the shared context to center alignment and center
         * baseline, then always restores LEFT and BASELINE at the end, which PointMarker depends
         * on. A selected marker is drawn in cyan and gets a white 24 by 24 box.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController controller) {
            // Convert data points to screen coordinates
            double x = controller.indexToScreenX((int)position.getX());
            double y = controller.priceToScreenY(position.getY());

            gc.setFill(selected ? Color.CYAN : color);
            gc.setFont(Font.font("Arial", FontWeight.BOLD, 18));
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.CENTER);

            switch (arrowType) {
                case ARROW_UP:
                    // Upward triangle
                    double[] upX = {x, x - 10, x + 10};
                    double[] upY = {y - 18, y, y};
                    gc.fillPolygon(upX, upY, 3);
                    if (selected) {
                        gc.setStroke(Color.WHITE);
                        gc.setLineWidth(1);
                        gc.strokePolygon(upX, upY, 3);
                    }
                    break;

                case ARROW_DOWN:
                    // Downward triangle
                    double[] downX = {x, x - 10, x + 10};
                    double[] downY = {y + 18, y, y};
                    gc.fillPolygon(downX, downY, 3);
                    if (selected) {
                        gc.setStroke(Color.WHITE);
                        gc.setLineWidth(1);
                        gc.strokePolygon(downX, downY, 3);
                    }
                    break;

                case THUMBS_UP:
                    // Emoji glyphs are drawn as text, centered on the point by the alignment set
                    // above, with no outline beyond the common selection box.
                    gc.setFont(Font.font("Segoe UI Emoji", 20));
                    gc.fillText("👍", x, y);
                    break;

                case THUMBS_DOWN:
                    gc.setFont(Font.font("Segoe UI Emoji", 20));
                    gc.fillText("👎", x, y);
                    break;

                case STOP_SIGN:
                    // Red octagon
                    gc.setFill(Color.RED);
                    double[] octX = new double[8];
                    double[] octY = new double[8];
                    for (int i = 0; i < 8; i++) {
                        // Vertices sit at 22.5, 67.5, 112.5 degrees and so on, on a 12 px radius;
                        // the half-step shift gives the octagon flat top, bottom and sides.
                        double angle = Math.PI * (i + 0.5) / 4;
                        octX[i] = x + 12 * Math.cos(angle);
                        octY[i] = y + 12 * Math.sin(angle);
                    }
                    gc.fillPolygon(octX, octY, 8);
                    gc.setFill(Color.WHITE);
                    gc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
                    gc.fillText("X", x, y);
                    break;

                case CHECK_SIGN:
                    // Checkmark
                    gc.setStroke(selected ? Color.CYAN : color);
                    gc.setLineWidth(3);
                    gc.strokeLine(x - 8, y, x - 2, y + 6);
                    gc.strokeLine(x - 2, y + 6, x + 10, y - 8);
                    break;

                case LEFT_PRICE_LABEL:
                    // Triangle with its tip pointing left
                    gc.fillPolygon(
                        new double[]{x - 12, x, x, x - 12},
                        new double[]{y, y - 8, y + 8, y},
                        4);
                    // Price label
                    String priceLeft = controller.formatPrice(position.getY());
                    gc.setFill(javafx.scene.paint.Color.WHITE);
                    gc.setFont(Font.font("Arial", 9));
                    gc.setTextAlign(TextAlignment.LEFT);
                    gc.fillText(priceLeft, x + 3, y + 3);
                    break;

                case RIGHT_PRICE_LABEL:
                    // Triangle with its tip pointing right
                    gc.fillPolygon(
                        new double[]{x + 12, x, x, x + 12},
                        new double[]{y, y - 8, y + 8, y},
                        4);
                    // Price label
                    String priceRight = controller.formatPrice(position.getY());
                    gc.setFill(javafx.scene.paint.Color.WHITE);
                    gc.setFont(Font.font("Arial", 9));
                    gc.setTextAlign(TextAlignment.RIGHT);
                    gc.fillText(priceRight, x - 3, y + 3);
                    break;

                default:
                    break;
            }

            // Draw selection box
            if (selected) {
                gc.setStroke(Color.WHITE);
                gc.setLineWidth(1);
                gc.strokeRect(x - 12, y - 12, 24, 24);
            }

            // Reset text alignment
            gc.setTextAlign(TextAlignment.LEFT);
            gc.setTextBaseline(VPos.BASELINE);
        }

        @Override
        public boolean hitTest(double screenX, double screenY, SimpleChartController controller) {
            double x = controller.indexToScreenX((int)position.getX());
            double y = controller.priceToScreenY(position.getY());
            // The hit area is a 30 by 30 px square centered on the anchor with strict bounds, a
            // little larger than the 24 px selection box.
            return Math.abs(screenX - x) < 15 && Math.abs(screenY - y) < 15;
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
            // Reads the current shape, so the reported type changes after setArrowType.
            return arrowType.getName();
        }

        public void setArrowType(MarkerShape arrowType) {
            this.arrowType = arrowType;
        }

        public MarkerShape getArrowType() {
            return arrowType;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }

        public Point2D getPosition() {
            return position;
        }

        public void setPosition(Point2D position) {
            this.position = position;
        }
    }

}
