package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Text label drawing tool.
 * Displays custom text at a specified position on the chart.
 */
public class TextLabelTool extends AbstractDrawingTool {
    
    /**
     * Only a time and price are stored, never pixels. The label therefore follows the chart
     * through pan and zoom, because draw converts them each time.
     */
    private LocalDateTime startDateTime;
    private double startPrice;
    private String label = "Label";
    private Color labelColor = Color.DARKBLUE;
    private Color backgroundColor = Color.TRANSPARENT;
    private Color borderColor = Color.TRANSPARENT;
    private Font labelFont = new Font("Arial", 12);
    private boolean showBorder = false;
    private boolean showBackground = false;
    private double borderWidth = 1.0;
    
    private boolean dragging = false;
    
    /**
     * Creates a text label tool.
     * 
     * @param chartController Reference to the chart controller
     */
    public TextLabelTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.TEXT_LABEL);
        // NaN marks the label as not yet placed. draw and hitTest both skip it until a price is
        // set.
        this.startPrice = Double.NaN;  
    }
    
    @Override
    public void onMousePressed(MouseEvent e) {
        // The first press places the label, registers it with the controller and clears the
        // current tool. Any later press selects it or deselects it.
        if (!isDrawingFinished()) {  
            // First click: place the text
            double mouseX = e.getX();
            double mouseY = e.getY();
            
            // Store in chart coordinates
            startDateTime = chartController.getDateTimeForX(mouseX);
            startPrice = chartController.getPriceForY(mouseY);
            
            setDrawingFinished(true);
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);  // Reset for next drawing
            
            // Redraw the chart with the new drawing
            chartController.redrawChart();
        } 
        else if (hitTest(e.getX(), e.getY())) {
            setSelected(true);
            dragging = true;
        }
        else {
            // If we clicked elsewhere, deselect
            setSelected(false);
            chartController.setCurrentDrawingTool(null);
        }
    }
    
    @Override
    public void onMouseDragged(MouseEvent e) {
        if (isSelected() && dragging) {
            // Move the text label
            double mouseX = e.getX();
            double mouseY = e.getY();
            
            // Update position in chart coordinates
            LocalDateTime newDateTime = chartController.getDateTimeForX(mouseX);
            double newPrice = chartController.getPriceForY(mouseY);
            
            startDateTime = newDateTime;
            startPrice = newPrice;
            
            // Redraw the chart
            chartController.redrawChart();
        }
    }
    
    @Override
    public void onMouseReleased(MouseEvent e) {
        dragging = false;
        chartController.redrawChart();
    }
    
    @Override
    public void draw(GraphicsContext gc) {
        // Don't draw if we don't have a position
        if (startDateTime == null || Double.isNaN(startPrice)) {
            return;
        }
        
        // Convert chart coordinates to screen coordinates
        double x = chartController.getXForDateTime(startDateTime);
        double y = chartController.getYForPrice(startPrice);
        
        // Set the label font
        javafx.scene.text.Font fxFont = javafx.scene.text.Font.font(labelFont.getFamily(), labelFont.getSize());
        gc.setFont(fxFont);
        
        // Get the text dimensions
        Text textNode = new Text(label);
        textNode.setFont(fxFont);
        // Text size is measured with a Text node in the same font, so the background, border and
        // hit box match the painted text.
        double textWidth = textNode.getLayoutBounds().getWidth();
        double textHeight = textNode.getLayoutBounds().getHeight();
        
        // Draw background if needed
        if (showBackground && !backgroundColor.equals(Color.TRANSPARENT)) {
            gc.setFill(backgroundColor);
            double padding = 3;
            gc.fillRect(
                x - padding,
                y - textHeight - padding,
                textWidth + padding * 2,
                textHeight + padding * 2
            );
        }
        
        // Draw border if needed
        if (showBorder && !borderColor.equals(Color.TRANSPARENT)) {
            gc.setStroke(borderColor);
            gc.setLineWidth(borderWidth);
            double padding = 3;
            gc.strokeRect(
                x - padding,
                y - textHeight - padding,
                textWidth + padding * 2,
                textHeight + padding * 2
            );
        }
        
        // Draw the text
        gc.setFill(isSelected() ? Color.RED : labelColor);
        gc.fillText(label, x, y);

        if (isSelected()) {
            // Draw selection rectangle
            gc.setStroke(Color.BLUE);
            gc.setLineWidth(1.0);
            gc.strokeRect(x,  y - textHeight,  textWidth, textHeight);
            
            // Draw anchor point
            gc.setFill(Color.BLUE);
            double handleSize = 5;
            gc.fillOval(x - handleSize/2, y - handleSize/2, handleSize, handleSize);
        }
    }
    
    @Override
    public void drawPreview(GraphicsContext gc) {
        if (isDrawingFinished()) {
            return;
        }
        
        // Draw a preview at the current mouse position
        double mouseX = chartController.getCurrentMouseX();
        double mouseY = chartController.getCurrentMouseY();
        
        // Draw preview with the selected style but lower opacity
        gc.setFill(Color.GRAY.deriveColor(0, 1, 1, 0.7));
        javafx.scene.text.Font fxFont = javafx.scene.text.Font.font(labelFont.getFamily(), labelFont.getSize());
        gc.setFont(fxFont);
        gc.fillText(label, mouseX, mouseY);
    }
    
    @Override
    public boolean hitTest(double x, double y) {
        // Don't check hit if we don't have a position
        if (startDateTime == null || Double.isNaN(startPrice)) {
            return false;
        }
        
        // Convert chart coordinates to screen coordinates
        double screenX = chartController.getXForDateTime(startDateTime);
        double screenY = chartController.getYForPrice(startPrice);
        
        // Get text dimensions
        javafx.scene.text.Font fxFont = javafx.scene.text.Font.font(labelFont.getFamily(), labelFont.getSize());
        Text textNode = new Text(label);
        textNode.setFont(fxFont);
        double textWidth = textNode.getLayoutBounds().getWidth();
        double textHeight = textNode.getLayoutBounds().getHeight();
        
        // Check if the point is within the text bounds
        double margin = 5.0;
        // The hit box is the text bounds grown by 5 px on every side, with y as the baseline.
        return x >= screenX - margin && x <= screenX + textWidth + margin &&
               y >= screenY - textHeight - margin && y <= screenY + margin;
    }
    
    @Override
    public void move(double deltaX) {
        // Convert pixel delta to time delta using current zoom
        long millis = 0L;
        // When the scale is 0 or negative, the shift is 0 and nothing divides by it.
        if (chartController.getPixelsPerMs() > 0) {
            millis = (long)(deltaX / chartController.getPixelsPerMs());
        }
    
        if (startDateTime != null) {
            // Shift the anchor point by the calculated time delta
            startDateTime = startDateTime.plusNanos(millis * 1_000_000L);
        }
    }
    
    @Override
    public void onDoubleClick(MouseEvent event) {
        // Show the text properties dialog
        TextLabelToolPropertiesDialog.show(this, chartController);
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        // simple label – its position is the DateTime itself
        return startDateTime;   
    }

    @Override
    public void updatePositionFromTime(LocalDateTime newTime, double newXPixel) {
        // Does nothing until the label is placed.
        if (startDateTime == null) {
            return;
        }
        // Shift the anchor by the pixel delta, as in move(...)
        double oldXPixel  = chartController.getXForDateTime(getAnchorDateTime());
        double deltaPixel = newXPixel - oldXPixel;
        long millis = 0;
        if (chartController.getPixelsPerMs() > 0) {
            millis = (long)(deltaPixel / chartController.getPixelsPerMs());
        }
        startDateTime = startDateTime.plusNanos(millis * 1_000_000);
    }

    @Override
    public boolean isDrawingFinished() {
        return super.isDrawingFinished();
    }
        
    // Getters and Setters
    
    /**
     * Sets the text label.
     * 
     * @param label The new text label
     */
    public void setLabel(String label) {
        // Null or blank text is ignored, so the label always has something to measure and draw.
        if (label != null && !label.trim().isEmpty()) {
            this.label = label;
            chartController.redrawChart();
        }
    }
    
    /**
     * Gets the text label.
     * 
     * @return The text label
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * Gets the start date/time.
     * 
     * @return The start date/time
     */
    public LocalDateTime getStartDateTime() {
        return startDateTime;
    }
    
    /**
     * Sets the start date/time.
     * 
     * @param startDateTime The new start date/time
     */
    public void setStartDateTime(LocalDateTime startDateTime) {
        this.startDateTime = startDateTime;
    }
    
    /**
     * Gets the start price.
     * 
     * @return The start price
     */
    public double getStartPrice() {
        return startPrice;
    }
    
    /**
     * Sets the start price.
     * 
     * @param startPrice The new start price
     */
    public void setStartPrice(double startPrice) {
        this.startPrice = startPrice;
    }
    
    /**
     * Same as the start date/time.
     * 
     * @return The start date/time
     */
    public LocalDateTime getEndDateTime() {
        // A label has one point, so the end values are the same as the start values.
        return startDateTime;
    }
    
    /**
     * Same as the start price.
     * 
     * @return The start price
     */
    public double getEndPrice() {
        return startPrice;
    }
    
    /**
     * Gets the label color.
     * 
     * @return The color used to display the text
     */
    public Color getLabelColor() {
        return labelColor;
    }
    
    /**
     * Sets the label color.
     * 
     * @param labelColor The new label color
     */
    public void setLabelColor(Color labelColor) {
        if (labelColor != null) {
            this.labelColor = labelColor;
            chartController.redrawChart();
        }
    }
    
    /**
     * Gets the background color.
     * 
     * @return The background color
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }
    
    /**
     * Sets the background color.
     * 
     * @param backgroundColor The new background color
     */
    public void setBackgroundColor(Color backgroundColor) {
        if (backgroundColor != null) {
            this.backgroundColor = backgroundColor;
            chartController.redrawChart();
        }
    }
    
    /**
     * Gets the border color.
     * 
     * @return The border color
     */
    public Color getBorderColor() {
        return borderColor;
    }
    
    /**
     * Sets the border color.
     * 
     * @param borderColor The new border color
     */
    public void setBorderColor(Color borderColor) {
        if (borderColor != null) {
            this.borderColor = borderColor;
            chartController.redrawChart();
        }
    }
    
    /**
     * Gets the label font.
     * 
     * @return The label font
     */
    public Font getLabelFont() {
        return labelFont;
    }
    
    /**
     * Sets the label font.
     * 
     * @param labelFont The new label font
     */
    public void setLabelFont(Font labelFont) {
        if (labelFont != null) {
            this.labelFont = labelFont;
            chartController.redrawChart();
        }
    }
    
    /**
     * Checks if the text has a border.
     * 
     * @return True if the text has a border, false otherwise
     */
    public boolean isShowBorder() {
        return showBorder;
    }
    
    /**
     * Sets whether the text has a border.
     * 
     * @param showBorder True to show a border, false otherwise
     */
    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        chartController.redrawChart();
    }
    
    /**
     * Checks if the text has a background.
     * 
     * @return True if the text has a background, false otherwise
     */
    public boolean isShowBackground() {
        return showBackground;
    }
    
    /**
     * Sets whether the text has a background.
     * 
     * @param showBackground True to show a background, false otherwise
     */
    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
        chartController.redrawChart();
    }
    
    /**
     * Gets the border width.
     * 
     * @return The border width
     */
    public double getBorderWidth() {
        return borderWidth;
    }
    
    /**
     * Sets the border width.
     * 
     * @param borderWidth The new border width
     */
    public void setBorderWidth(double borderWidth) {
        // The value is not clamped, unlike the stroke setters of the channel tool.
        this.borderWidth = borderWidth;
        chartController.redrawChart();
    }
}
