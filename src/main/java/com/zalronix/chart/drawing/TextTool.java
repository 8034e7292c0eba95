/*
 * A text annotation pinned to a single chart time and price. One mouse press places it: the pixel
 * position is converted to time and price through the controller, and the tool registers itself,
 * clears the controller's current tool and redraws. Each draw converts the anchor back to pixels,
 * so the text follows whatever mapping the controller has at that moment. Selection draws the text
 * in red with a blue bounding box and anchor dot. The setters ignore null or blank input and
 * redraw right away.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class TextTool extends AbstractDrawingTool {

    /**
     * The anchor is kept in chart coordinates (time, price), not pixels, and is converted on every
     * draw and hit test.
     */
    private LocalDateTime anchorDateTime;
    private double anchorPrice;
    private String textContent;
    private Font currentFont;
    private Color textColor;

    public TextTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.TEXT_LABEL);
        this.textContent = "Text";
        this.currentFont = new Font("Arial", 12);
        this.textColor = Color.BLACK;
        // NaN marks "not yet placed"; draw checks for it before rendering.
        this.anchorPrice = Double.NaN;
        this.drawingCompleted = false;
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        // Only the first press places the text; later presses on a completed tool are ignored
        // here.
        if (!drawingCompleted) {
            anchorDateTime = chartController.getDateTimeForX(event.getX());
            anchorPrice = chartController.getPriceForY(event.getY());
            drawingCompleted = true;

            // Добавляем на график
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
            chartController.redrawChart();
        }
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        // Текст не меняет размер при перетаскивании
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // Ничего не делаем
    }

    @Override
    public void draw(GraphicsContext gc) {
        // Nothing is drawn until a press has set both anchor values.
        if (anchorDateTime == null || Double.isNaN(anchorPrice)) return;

        double x = chartController.getXForDateTime(anchorDateTime);
        double y = chartController.getYForPrice(anchorPrice);

        // A result of -1 from the controller is treated as having no valid pixel position, so
        // nothing is drawn.
        if (x == -1 || y == -1) return;

        // Рисуем текст
        gc.setFill(isSelected() ? Color.RED : textColor);
        gc.setFont(currentFont);
        // fillText treats y as the text baseline, so the glyphs extend upward from the anchor
        // point.
        gc.fillText(textContent, x, y);

        // Рисуем рамку выделения
        if (isSelected()) {
            gc.setStroke(Color.BLUE);
            gc.setLineWidth(1);

            // Примерная ширина и высота текста
            Text textNode = new Text(textContent);
            textNode.setFont(currentFont);
            double width = textNode.getLayoutBounds().getWidth();
            double height = textNode.getLayoutBounds().getHeight();

            gc.strokeRect(x, y - height, width, height);

            // Точка привязки
            gc.setFill(Color.BLUE);
            double hotspotSize = 5;
            // A 5px dot centred on the anchor: a 2.5px offset in each direction.
            gc.fillOval(x - hotspotSize/2, y - hotspotSize/2, hotspotSize, hotspotSize);
        }
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        if (drawingCompleted) return;

        double currentX = chartController.getCurrentMouseX();
        double currentY = chartController.getCurrentMouseY();

        if (currentX == -1 || currentY == -1) return;

        // A half-transparent gray copy of the text follows the mouse until placement.
        gc.setFill(Color.GRAY.deriveColor(0, 1, 1, 0.5));
        gc.setFont(currentFont);
        gc.fillText(textContent, currentX, currentY);
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    @Override
    public boolean hitTest(double x, double y) {
        if (!isDrawingFinished()) return false;

        double objX = chartController.getXForDateTime(anchorDateTime);
        double objY = chartController.getYForPrice(anchorPrice);

        if (objX == -1 || objY == -1) return false;

        // Примерная область текста
        Text textNode = new Text(textContent);
        textNode.setFont(currentFont);
        double width = textNode.getLayoutBounds().getWidth();
        double height = textNode.getLayoutBounds().getHeight();

        // Adds 5px tolerance on each side. Example: anchor (100, 200) with text 40 wide and 15
        // high accepts x from 95 to 145 and y from 180 to 205.
        double padding = 5;
        return x >= objX - padding && x <= objX + width + padding &&
                y >= objY - height - padding && y <= objY + padding;
    }

    /**
     * Shifts only the time by round-tripping through pixels; the price stays unchanged.
     */
    @Override
    public void move(double dx_px) {
        double originalX = chartController.getXForDateTime(anchorDateTime);
        anchorDateTime = chartController.getDateTimeForX(originalX + dx_px);
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        TextToolPropertiesDialog.show(this, chartController);
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return anchorDateTime;
    }

    /**
     * Since getXForDateTime(anchor) + dx equals newX, the anchor ends at the time for newX. For
     * example, origX 300 and newX 340 give dx 40 and a final x of 340.
     */
    @Override
    public void updatePositionFromTime(LocalDateTime newTime, double newX) {
        double origX = chartController.getXForDateTime(getAnchorDateTime());
        chartController.getYForPrice(getStartPrice());
        double dx = newX - origX;

        anchorDateTime = chartController.getDateTimeForX(
                chartController.getXForDateTime(anchorDateTime) + dx);
    }

    /**
     * A single-point tool, so the start and end getters all return the same anchor.
     */
    public LocalDateTime getStartDateTime() {
        return anchorDateTime;
    }

    public double getStartPrice() {
        return anchorPrice;
    }

    public LocalDateTime getEndDateTime() {
        return anchorDateTime;
    }

    public double getEndPrice() {
        return anchorPrice;
    }

    /**
     * Blank or whitespace-only text is ignored, so the label is never set empty through this
     * setter.
     */
    public void setText(String text) {
        if (text != null && !text.trim().isEmpty()) {
            this.textContent = text;
            chartController.redrawChart();
        }
    }

    public String getText() {
        return textContent;
    }

    public void setFont(Font font) {
        if (font != null) {
            this.currentFont = font;
            chartController.redrawChart();
        }
    }

    public Font getFont() {
        return currentFont;
    }

    public void setTextColor(Color color) {
        if (color != null) {
            this.textColor = color;
            chartController.redrawChart();
        }
    }

    public Color getTextColor() {
        return textColor;
    }
}
