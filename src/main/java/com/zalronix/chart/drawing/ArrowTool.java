/*
 * Places a single-point chart marker (an arrow, a price pointer or a symbol glyph), lets the user
 * select, drag and restyle it, and paints it onto a canvas. Mouse handlers store the position in a
 * space shifted up by Y_OFFSET from event coordinates, and price lookups add that offset back
 * before asking the controller. The first press places the marker and hands it to the controller;
 * later presses select it, start a drag, or deselect it. draw picks a shape routine from the
 * current style and, when enabled, paints a text label whose content and placement also depend on
 * that style.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * Arrow tool that works with candle time coordinate system
 */
public class ArrowTool extends AbstractDrawingTool {
    private static final double HANDLE_SIZE = 7.0;
    /**
     * Extra pixels added around half the arrow size when hit-testing, so small markers stay easy
     * to click.
     */
    private static final double HIT_TOLERANCE = 10.0;
    /**
     * Vertical shift between mouse event Y and the stored arrowY; every read of event.getY()
     * subtracts it and every price conversion adds it back, so the two must stay paired.
     */
    private static final double Y_OFFSET = 35.0;

    // Arrow types enum
    public enum ArrowStyle {
        /**
         * Each constant carries a display name, a glyph, a default fill colour and whether the
         * label shows the price at the marker's height.
         */
        ARROW_UP("Arrow Up", "↑", Color.GREEN, true),
        ARROW_DOWN("Arrow Down", "↓", Color.RED, true),
        THUMB_UP("Thumbs Up", "👍", Color.GREEN, false),
        THUMB_DOWN("Thumbs Down", "👎", Color.RED, false),
        CHECK_SIGN("Check Sign", "✓", Color.BLUE, false),
        STOP_SIGN("Stop Sign", "✕", Color.BLUE, false),
        LEFT_PRICE_LABEL("Left Price Label", "◄", Color.GRAY, true),
        RIGHT_PRICE_LABEL("Right Price Label", "►", Color.GRAY, true);

        private final String displayName;
        /**
         * Painted as text only by the symbol styles; the polygon styles ignore it.
         */
        private final String symbol;
        private final Color defaultColor;
        /**
         * When true, drawLabel prefixes the label with the price at arrowY; otherwise only the
         * custom label can produce text.
         */
        private final boolean showPrice;

        ArrowStyle(String displayName, String symbol, Color defaultColor, boolean showPrice) {
            this.displayName = displayName;
            this.symbol = symbol;
            this.defaultColor = defaultColor;
            this.showPrice = showPrice;
        }

        @Override
        public String toString() {
            return displayName;
        }

        public String getSymbol() {
            return symbol;
        }

        public Color getDefaultColor() {
            return defaultColor;
        }

        public boolean isShowPrice() {
            return showPrice;
        }
    }

    // Arrow properties
    private double arrowX; // Position X
    /**
     * Stored in Y_OFFSET-adjusted space, not raw canvas space; see getStartPrice for the
     * conversion back.
     */
    private double arrowY; // Position Y
    private ArrowStyle arrowStyle = ArrowStyle.ARROW_UP;
    /**
     * Starts as the style's default, and setArrowStyle only replaces it while it still equals the
     * old style's default.
     */
    private Color arrowColor;
    private double arrowSize = 15.0;
    private double opacity = 0.9;
    private boolean showLabel = false;
    private String customLabel = "";
    private Color labelColor = Color.WHITE;
    private Color labelBackground = Color.BLACK.deriveColor(0, 1, 1, 0.7);
    private int fontSize = 12;

    // Drag properties
    private boolean isDragging = false;
    /**
     * Distance from the arrow's anchor to the grab point, kept so the arrow does not jump to the
     * cursor when a drag starts.
     */
    private double dragOffsetX, dragOffsetY;

    public ArrowTool(ChartAreaController controller) {
        super(controller, DrawingToolType.ARROW);
        // The colour is taken from the default style so it matches ARROW_UP's green.
        this.arrowColor = arrowStyle.getDefaultColor();
    }

    public ArrowTool(ChartAreaController controller, ArrowStyle style) {
        super(controller, DrawingToolType.ARROW);
        this.arrowStyle = style;
        this.arrowColor = style.getDefaultColor();
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        double mouseX = event.getX();
        // Converted once here so every hit test and placement below works in the same shifted
        // space as arrowX and arrowY.
        double mouseY = event.getY() - Y_OFFSET; // Adjust Y for consistency

        // FIRST: Check for double-click for properties (highest priority)
        if (event.getClickCount() == 2 && drawingCompleted) {
            // Checked before any other branch so a double-click on a placed arrow opens properties
            // instead of also starting a drag.
            if (isPointOnArrow(mouseX, mouseY)) {
                setSelected(true);
                onDoubleClick(event);
                return;
            }
        }

        // SECOND: Context menu for properties (right-click)
        if (event.getButton() == MouseButton.SECONDARY && drawingCompleted) {
            if (isPointOnArrow(mouseX, mouseY)) {
                setSelected(true);
                openPropertiesDialog();
                chartController.redrawChart();
                return;
            }
        }

        // THIRD: Handle new drawing creation
        if (!drawingCompleted) {
            // Create new arrow
            this.arrowX = mouseX;
            this.arrowY = mouseY;
            drawingCompleted = true;
            setSelected(true);
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);

            // Automatically open properties dialog after placing arrow
            openPropertiesDialog();
            chartController.redrawChart();
        }
        // FOURTH: Handle selection and dragging of existing arrow
        else if (isPointOnArrow(mouseX, mouseY)) {
            if (!isSelected()) {
                setSelected(true);
            } else {
                // Start dragging
                isDragging = true;
                dragOffsetX = mouseX - arrowX;
                dragOffsetY = mouseY - arrowY;
            }
        }
        // FIFTH: Deselect if clicked elsewhere
        else {
            setSelected(false);
        }

        // Reached by every branch except the early returns, so the canvas reflects any change in
        // selection or placement.
        chartController.redrawChart();
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        // Ignored unless onMousePressed began a drag; the stored offsets keep the grab point under
        // the cursor, e.g. grabbed 3 px right of arrowX stays 3 px right.
        if (isDragging) {
            double mouseX = event.getX();
            double mouseY = event.getY() - Y_OFFSET; // Adjust Y

            arrowX = mouseX - dragOffsetX;
            arrowY = mouseY - dragOffsetY;

            chartController.redrawChart();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        if (isDragging) {
            isDragging = false;
        }
        chartController.redrawChart();
    }

    @Override
    public void onMouseMoved(MouseEvent event) {
    }

    /**
     * Cycle through arrow types
     */
    private void cycleArrowType() {
        ArrowStyle[] styles = ArrowStyle.values();
        int currentIndex = arrowStyle.ordinal();
        // Wraps past the last constant: from RIGHT_PRICE_LABEL (ordinal 7 of 8) the next index is
        // (7 + 1) % 8 = 0, ARROW_UP.
        int nextIndex = (currentIndex + 1) % styles.length;
        setArrowStyle(styles[nextIndex]);
        System.out.println("Arrow type changed to: " + arrowStyle);
    }

    /**
     * Cycle through arrow types backwards
     */
    private void cycleArrowTypePrevious() {
        ArrowStyle[] styles = ArrowStyle.values();
        int currentIndex = arrowStyle.ordinal();
        // Adding the length before the modulo avoids a negative index: from ARROW_UP, (0 - 1 + 8)
        // % 8 = 7, RIGHT_PRICE_LABEL.
        int nextIndex = (currentIndex - 1 + styles.length) % styles.length;
        setArrowStyle(styles[nextIndex]);
        System.out.println("Arrow type changed to: " + arrowStyle);
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY() - Y_OFFSET; // Adjust Y

        // Same hit test as onMousePressed, so it also works when the controller calls this
        // directly rather than through the double-click branch.
        if (drawingCompleted && isPointOnArrow(mouseX, mouseY)) {
            setSelected(true);
            openPropertiesDialog();
            chartController.redrawChart();
        }
    }

    /**
     * Open properties dialog for arrow (currently only logs a message)
     */
    private void openPropertiesDialog() {
        try {
            System.out.println("Arrow properties dialog would open here");
        } catch (Exception e) {
            System.err.println("Error opening properties dialog: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void draw(GraphicsContext gc) {
        // Nothing is painted before placement, since arrowX and arrowY are not set yet.
        if (!drawingCompleted) return;

        // Save context state
        gc.save();

        // Set opacity
        gc.setGlobalAlpha(opacity);

        // Draw arrow
        drawArrow(gc);

        // Draw label if enabled
        if (showLabel && (arrowStyle.isShowPrice() || !customLabel.isEmpty())) {
            drawLabel(gc);
        }

        // Restore context
        gc.restore();
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
    }

    /**
     * Draw the appropriate arrow based on type
     */
    private void drawArrow(GraphicsContext gc) {
        // Each of the eight constants has a case; a new style needs a case here or nothing is
        // drawn for it.
        switch (arrowStyle) {
            case ARROW_UP:
            case ARROW_DOWN:
                // Draw directional arrows
                drawDirectionalArrow(gc);
                break;

            case LEFT_PRICE_LABEL:
            case RIGHT_PRICE_LABEL:
                // Draw price label variations
                drawPriceArrow(gc);
                break;

            case THUMB_UP:
            case THUMB_DOWN:
            case CHECK_SIGN:
            case STOP_SIGN:
                // Draw symbols
                drawSymbolArrow(gc);
                break;
        }
    }

    /**
     * Draw directional arrows (up/down)
     */
    private void drawDirectionalArrow(GraphicsContext gc) {
        gc.setFill(arrowColor);

        // With the default size 15, halfSize is 7.5: the head spans 15 px wide at arrowY with its
        // tip 7.5 px above, and the shaft is 5 px wide (halfSize/3 each side) and runs 7.5 px
        // below.
        double halfSize = arrowSize / 2;

        // Draw the arrow shape (head and shaft)
        double[] xPoints;
        double[] yPoints;

        if (arrowStyle == ArrowStyle.ARROW_UP) {
            xPoints = new double[]{arrowX, arrowX - halfSize, arrowX - halfSize/3, arrowX - halfSize/3, arrowX + halfSize/3, arrowX + halfSize/3, arrowX + halfSize};
            yPoints = new double[]{arrowY - halfSize, arrowY, arrowY, arrowY + halfSize, arrowY + halfSize, arrowY, arrowY};
        } else { // ARROW_DOWN
            xPoints = new double[]{arrowX, arrowX - halfSize, arrowX - halfSize/3, arrowX - halfSize/3, arrowX + halfSize/3, arrowX + halfSize/3, arrowX + halfSize};
            // Same x points with the y offsets mirrored, so the tip sits below arrowY and the
            // shaft above.
            yPoints = new double[]{arrowY + halfSize, arrowY, arrowY, arrowY - halfSize, arrowY - halfSize, arrowY, arrowY};
        }

        gc.fillPolygon(xPoints, yPoints, xPoints.length);
    }

    /**
     * Draw price label arrows (left/right)
     */
    private void drawPriceArrow(GraphicsContext gc) {
        gc.setFill(arrowColor);

        // At size 15 the left pointer has its tip 7.5 px left of arrowX, its head base 3.75 px
        // right with a half-height of 3.75, and a shaft 5 px tall reaching 7.5 px right.
        double halfSize = arrowSize / 2;

        // Draw arrow pointing to the price line
        double[] xPoints;
        double[] yPoints;

        if (arrowStyle == ArrowStyle.LEFT_PRICE_LABEL) {
            // Arrow pointing left
            xPoints = new double[]{arrowX - halfSize, arrowX + halfSize/2, arrowX + halfSize/2, arrowX + halfSize, arrowX + halfSize, arrowX + halfSize/2, arrowX + halfSize/2};
            yPoints = new double[]{arrowY, arrowY - halfSize/2, arrowY - halfSize/3, arrowY - halfSize/3, arrowY + halfSize/3, arrowY + halfSize/3, arrowY + halfSize/2};
        } else { // RIGHT_PRICE_LABEL
            // Arrow pointing right
            xPoints = new double[]{arrowX + halfSize, arrowX - halfSize/2, arrowX - halfSize/2, arrowX - halfSize, arrowX - halfSize, arrowX - halfSize/2, arrowX - halfSize/2};
            yPoints = new double[]{arrowY, arrowY - halfSize/2, arrowY - halfSize/3, arrowY - halfSize/3, arrowY + halfSize/3, arrowY + halfSize/3, arrowY + halfSize/2};
        }

        gc.fillPolygon(xPoints, yPoints, xPoints.length);
    }

    /**
     * Draw symbol arrows (emoji-like symbols)
     */
    private void drawSymbolArrow(GraphicsContext gc) {
        // Draw background for emojis
        if (arrowStyle == ArrowStyle.THUMB_UP || arrowStyle == ArrowStyle.THUMB_DOWN) {
            gc.setFill(Color.WHITE.deriveColor(0, 1, 1, 0.8));
            gc.fillOval(arrowX - arrowSize/2, arrowY - arrowSize/2, arrowSize, arrowSize);
        }

        // Draw the symbol
        gc.setFill(arrowColor);
        gc.setFont(Font.font("Arial", FontWeight.BOLD, arrowSize));
        gc.setTextAlign(TextAlignment.CENTER);
        // Moving the baseline down by a third of the font size puts the glyph roughly centred on
        // arrowY instead of sitting above it.
        double textY = arrowY + arrowSize / 3;
        gc.fillText(arrowStyle.getSymbol(), arrowX, textY);
    }

    /**
     * Draw label next to the arrow
     */
    private void drawLabel(GraphicsContext gc) {
        String labelText = "";

        if (arrowStyle.isShowPrice()) {
            // Show corresponding price
            double priceAtY = chartController.getPriceForY(arrowY + Y_OFFSET);
            labelText = String.format("%.2f", priceAtY);
        }

        // With both parts present the text reads as the price, " - ", then the custom label.
        if (!customLabel.isEmpty()) {
            if (!labelText.isEmpty()) {
                labelText += " - ";
            }
            labelText += customLabel;
        }

        // Guards against an empty rounded box when neither a price nor a custom label applies.
        if (labelText.isEmpty()) return;

        // Position label near the arrow
        double labelX = arrowX;
        double labelY = arrowY;

        // Up arrows put the label above the tip, down arrows and symbols below, and price pointers
        // to the side they point toward, one arrowSize plus 10 px away.
        switch (arrowStyle) {
            case ARROW_UP:
                labelY = arrowY - arrowSize - 10;
                break;
            case ARROW_DOWN:
                labelY = arrowY + arrowSize + 20;
                break;
            case LEFT_PRICE_LABEL:
                labelX = arrowX - arrowSize - 10;
                break;
            case RIGHT_PRICE_LABEL:
                labelX = arrowX + arrowSize + 10;
                break;
            default:
                labelY = arrowY + arrowSize + 20;
        }

        // Draw label background
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, fontSize));
        // Estimated from the character count rather than measured; e.g. "123.45" at size 12 gives
        // 6 * 12 * 0.6 = 43.2 px, and with height 16 the box drawn is 53.2 by 20 px.
        double textWidth = labelText.length() * fontSize * 0.6; // Approximate text width
        double textHeight = fontSize + 4;

        gc.setFill(labelBackground);
        gc.fillRoundRect(labelX - textWidth/2 - 5, labelY - textHeight/2 - 2,
                textWidth + 10, textHeight + 4, 5, 5);

        // Draw label text
        gc.setFill(labelColor);
        gc.setTextAlign(TextAlignment.CENTER);
        // fontSize/3 is integer division, so at 12 the baseline drops 4 px and at 13 also 4 px.
        gc.fillText(labelText, labelX, labelY + fontSize/3);
    }

    @Override
    public boolean hitTest(double x, double y) {
        if (!drawingCompleted) return false;

        // Check if point is inside the arrow's bounding area
        return isPointOnArrow(x, y - Y_OFFSET); // Adjust Y for consistency
    }

    private boolean isPointOnArrow(double x, double y) {
        // An axis-aligned square, not the drawn shape: at size 15 it reaches 7.5 + 10 = 17.5 px
        // each way, a 35 by 35 px box.
        double hitArea = arrowSize / 2 + HIT_TOLERANCE;
        return x >= arrowX - hitArea && x <= arrowX + hitArea &&
                y >= arrowY - hitArea && y <= arrowY + hitArea;
    }

    @Override
    public void move(double deltaX) {
        arrowX += deltaX;
    }

    public LocalDateTime getStartDateTime() {
        return chartController.getDateTimeForX(arrowX);
    }

    public LocalDateTime getEndDateTime() {
        // A marker has one point, so start and end time match; the same holds for the prices
        // below.
        return getStartDateTime();
    }

    public double getStartPrice() {
        return chartController.getPriceForY(arrowY + Y_OFFSET);
    }

    public double getEndPrice() {
        return getStartPrice();
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return getStartDateTime();
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime newTime, double newCandleCenterX) {
        // Snaps to the supplied candle centre; newTime is not stored, so time is always derived
        // from arrowX through the controller.
        this.arrowX = newCandleCenterX;
    }

    // Getters and setters
    public ArrowStyle getArrowStyle() {
        return arrowStyle;
    }

    public void setArrowStyle(ArrowStyle arrowStyle) {
        ArrowStyle previousStyle = this.arrowStyle;
        this.arrowStyle = arrowStyle;
        // If color matches default of previous style, update to new default
        if (arrowColor.equals(previousStyle.getDefaultColor())) {
            this.arrowColor = arrowStyle.getDefaultColor();
        }
    }

    public Color getArrowColor() {
        return arrowColor;
    }

    public void setArrowColor(Color arrowColor) {
        // Null is ignored so drawing never receives a null fill; the label colour setters follow
        // the same rule.
        if (arrowColor != null) {
            this.arrowColor = arrowColor;
        }
    }

    public double getArrowSize() {
        return arrowSize;
    }

    public void setArrowSize(double arrowSize) {
        // Clamped to 10 to 100 px, so e.g. 4 becomes 10 and the hit area is always at least 15 px
        // from the anchor.
        this.arrowSize = Math.max(10, Math.min(100, arrowSize));
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        // Clamped to the 0 to 1 range that setGlobalAlpha accepts.
        this.opacity = Math.max(0, Math.min(1, opacity));
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public String getCustomLabel() {
        return customLabel;
    }

    public void setCustomLabel(String customLabel) {
        // Null becomes empty so the isEmpty checks in draw and drawLabel never see null.
        this.customLabel = customLabel != null ? customLabel : "";
    }

    public Color getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Color labelColor) {
        if (labelColor != null) {
            this.labelColor = labelColor;
        }
    }

    public Color getLabelBackground() {
        return labelBackground;
    }

    public void setLabelBackground(Color labelBackground) {
        if (labelBackground != null) {
            this.labelBackground = labelBackground;
        }
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        // Clamped to 8 to 24, which also bounds the estimated label box size.
        this.fontSize = Math.max(8, Math.min(24, fontSize));
    }

    public void handleScroll(ScrollEvent event) {
        // Only the placed, selected marker reacts, so scrolling over the chart otherwise does
        // nothing here.
        if (drawingCompleted && isSelected()) {
            // A positive deltaY moves forward through the styles; zero or negative moves backward.
            if (event.getDeltaY() > 0) {
                cycleArrowType();
            } else {
                cycleArrowTypePrevious();
            }
            chartController.redrawChart();
        }
    }

    public double getArrowX() {
        return arrowX;
    }

    public double getArrowY() {
        return arrowY;
    }

    public void setArrowX(double arrowX) {
        // Taken as is, in the same Y_OFFSET-adjusted space the mouse handlers use, with no
        // clamping or redraw.
        this.arrowX = arrowX;
    }

    public void setArrowY(double arrowY) {
        this.arrowY = arrowY;
    }
}
