package com.zalronix.chartdata;

import java.text.DecimalFormat;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class PriceAxisRenderer2 {

    // Colors
    private Color backgroundColor = Color.rgb(30, 30, 30);
    private Color textColor = Color.rgb(180, 180, 180);
    private final Color gridColor = Color.rgb(50, 50, 50);
    private final Color axisColor = Color.rgb(45, 45, 45);
    private final Font font = Font.font("Consolas", 10);

    // Price formatting
    private DecimalFormat priceFormatter = new DecimalFormat("#0.00000");

    /**
     * Các giá trị màu nền và màu chữ có thể được thiết lập thông qua các phương thức setter.
     */
    public PriceAxisRenderer2(GraphicsContext gcInstance, int width, int height, int i) {
    }

    public PriceAxisRenderer2() {
    }
    public void setTextColor(Color color){if(color !=null) this. textColor = color;}
    public void setBackgroundColor(Color color){if(color !=null) this. backgroundColor = color;}
    /**
     * Sets the DecimalFormat used for formatting price labels.
     */
    public void setPriceFormatter(DecimalFormat priceFormatter) {
        if (priceFormatter != null) {
            this.priceFormatter = priceFormatter;
        }
    }

    /**
     * Draws the entire price axis content onto the provided GraphicsContext.
     * <p>
     * This method clears the canvas and then redraws all labels and grid lines.
     *
     * @param gc               The GraphicsContext of the canvas to draw on.
     * @param minPrice         The minimum price of the Y-axis range.
     * @param maxPrice         The maximum price of the Y-axis range.
     * @param priceRange       The price range (maxPrice - minPrice).
     * @param panelTopY        The Y-coordinate of the top of the price chart panel (not used).
     * @param panelHeight      The height of the price chart panel; nothing is drawn unless positive.
     * @param currentBackgroundColor The background color for this draw operation (can override default).
     * @param currentTextColor The text color for this draw operation (can override default).
     */
    public void draw(GraphicsContext gc,
                     double minPrice,
                     double maxPrice,
                     double priceRange,
                     double panelTopY,
                     double panelHeight,
                     double candleSpacing,
                     double canvasWidth,
                     Color currentTextColor,
                     Color currentBackgroundColor) {

        // An empty or inverted range or non-positive panel height draws nothing, which also avoids
        // dividing by zero below.
        if (gc == null || minPrice >= maxPrice || panelHeight <= 0) return;

        // Labels are laid out over the canvas height, not panelHeight or panelTopY.
        double canvasWidthVal = gc.getCanvas().getWidth();
        double canvasHeight = gc.getCanvas().getHeight();

        // Clear canvas for this axis before redrawing
        gc.clearRect(0, 0, canvasWidthVal, canvasHeight);

        // Apply overriding colors if provided, otherwise use instance defaults
        gc.setFill(currentBackgroundColor != null ? currentBackgroundColor : this.backgroundColor);
        gc.fillRect(0, 0, canvasWidthVal, canvasHeight);

        int numPriceLabels = labelCount(canvasHeight); // Determine number of labels based on canvas height
        // priceRange is trusted as given; if it differs from maxPrice - minPrice the labels no
        // longer span min to max.
        double priceStepValue = priceRange / numPriceLabels; // Price difference between labels

        gc.setFont(this.font);
        gc.setTextAlign(TextAlignment.CENTER); // Text will be centered horizontally on its draw position
        gc.setTextBaseline(VPos.CENTER);     // Text will be centered vertically on its y position

        // Inclusive loop draws one more label than intervals; e.g. 8 intervals give 9 labels from
        // minPrice to maxPrice.
        for (int i = 0; i <= numPriceLabels; i++) {
            double currentPrice = minPrice + i * priceStepValue; // Current price for this label
            double labelY = priceToY(currentPrice, minPrice, maxPrice, canvasHeight); // Y position of this label

            // Draw small tick mark on the axis line
            gc.setStroke(this.axisColor);
            gc.setLineWidth(1.0);
            gc.strokeLine(0, labelY, 8, labelY); // Draw tick mark (offset from left edge)

            // Even indexes, including both ends when the count is even, also get a full-width grid
            // line.
            if (i % 2 == 0) { // Draw grid line only for every second label to reduce clutter
                gc.setStroke(this.gridColor);
                gc.strokeLine(0, labelY, canvasWidthVal, labelY);
            }


            // Draw price label text
            gc.setFill(currentTextColor != null ? currentTextColor : this.textColor);
            String formattedPrice = formatPrice(currentPrice);
            gc.fillText(formattedPrice, canvasWidthVal / 2, labelY); // Center text horizontally in axis width, at labelY
        }

        // Draw axis line for the price scale itself
        gc.setStroke(gridColor);
        gc.setLineWidth(1.0);
        gc.strokeLine(0, 0, 0, canvasHeight); // Vertical line on the left edge
    }

    // Số lượng nhãn dựa trên chiều cao của canvas
    private int labelCount(double height) {
        if (height < 200) return 5;
        if (height < 400) return 8;
        if (height < 600) return 10;
        return 12;
    }

    private String formatPrice(double price) {
        return priceFormatter.format(price);
    }

    private double priceToY(double price, double minPrice, double maxPrice, double height) {
        if (maxPrice <= minPrice || height <= 0) return height / 2;
        // Inverted Y: minPrice maps to the bottom and maxPrice to 0; e.g. mid-range on a 400 px
        // canvas gives y = 200.
        return height - ((price - minPrice) / (maxPrice - minPrice)) * height;
    }
}
