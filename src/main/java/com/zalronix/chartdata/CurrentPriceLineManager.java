package com.zalronix.chartdata;

import javafx.application.Platform;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * ✅ CurrentPriceLineManager
 * Quản lý đường Bid (đỏ) và Ask (xanh) trên chart
 */
public class CurrentPriceLineManager {
    
    // ✅ Canvas references
    private Canvas priceCanvas;
    private Canvas priceAxisCanvas;
    
    // ✅ Thông tin giá
    private volatile double currentBid = 0;  // Giá Bid (đỏ)
    private volatile double currentAsk = 0;  // Giá Ask (xanh)
    
    // ✅ Chart area info
    private double minPrice = 0;
    private double maxPrice = 0;
    private double chartHeight = 0;
    
    // ✅ Styling
    private final Color bidColor = Color.rgb(239, 83, 80);    // Đỏ
    private final Color askColor = Color.rgb(38, 166, 154);    // Xanh
   
    private final Font labelFont = Font.font("Arial", 11);
    
    // ✅ Flag để kiểm soát hiển thị
    private boolean isActive = false;
    
    /**
     * ✅ Khởi tạo manager với 2 canvas
     */
    public void initialize(Canvas priceCanvas, Canvas priceAxisCanvas) {
        this.priceCanvas = priceCanvas;
        this.priceAxisCanvas = priceAxisCanvas;
        this.isActive = true;
        System.out.println("\u2705 CurrentPriceLineManager initialized");
    }
    
    /**
     * ✅ Cập nhật giá Bid/Ask
     */
    public void updatePrices(double bid, double ask) {
        this.currentBid = bid;
        this.currentAsk = ask;
        
        // Vẽ lại
        Platform.runLater(this::redraw);
    }
    
    /**
     * ✅ Cập nhật thông tin vùng chart
     */
    public void setPriceRange(double minPrice, double maxPrice, double chartHeight) {
        // Callers must keep minPrice < maxPrice and chartHeight > 0, or redraw draws nothing. This
        // does not redraw by itself; the new range shows on the next price update or explicit
        // redraw.
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.chartHeight = chartHeight;
    }
    
    /**
     * ✅ Vẽ lại cả đường giá và nhãn
     */
    public void redraw() {
        // Nothing is drawn before initialize or after shutdown, since both flip isActive.
        if (!isActive || priceCanvas == null || priceAxisCanvas == null) {
            return;
        }
        
        // Kiểm tra giá trị hợp lệ
        if (currentBid <= 0 || currentAsk <= 0 || minPrice >= maxPrice || chartHeight <= 0) {
            return;
        }
        
        // Vẽ đường giá
        drawPriceLines();
        
        // Vẽ nhãn trên trục giá
        drawPriceLabels();
    }
    
    /**
     * ✅ Vẽ 2 đường ngang trên canvas giá
     */
    private void drawPriceLines() {
        GraphicsContext gc = priceCanvas.getGraphicsContext2D();
        double canvasWidth = priceCanvas.getWidth();
        
        // Tính toán vị trí Y của từng giá
        double yBid = priceToY(currentBid);
        double yAsk = priceToY(currentAsk);
        
        // Vẽ đường Bid (đỏ)
        gc.setStroke(bidColor);
        gc.setLineWidth(1.5);
        // The dash pattern is set again for each line so the Ask line does not rely on the Bid
        // line's state.
        gc.setLineDashes(5, 5); // Nét đứt
        gc.strokeLine(0, yBid, canvasWidth, yBid);
        
        // Vẽ đường Ask (xanh)
        gc.setStroke(askColor);
        gc.setLineWidth(1.5);
        gc.setLineDashes(5, 5); // Nét đứt
        gc.strokeLine(0, yAsk, canvasWidth, yAsk);
        
        // Reset dash pattern
        gc.setLineDashes(null);
    }
    
    /**
     * ✅ Vẽ nhãn giá trên canvas trục giá
     */
    private void drawPriceLabels() {
        if (priceAxisCanvas == null) return;
        
        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
        double canvasWidth = priceAxisCanvas.getWidth();
        
        // Tính toán vị trí Y
        double yBid = priceToY(currentBid);
        double yAsk = priceToY(currentAsk);
        
        // Vẽ nhãn Bid
        drawPriceLabel(gc, currentBid, yBid, canvasWidth, bidColor, "BID");
        
        // Vẽ nhãn Ask
        drawPriceLabel(gc, currentAsk, yAsk, canvasWidth, askColor, "ASK");
    }
    
    /**
     * ✅ Vẽ một nhãn giá cụ thể
     */
    private void drawPriceLabel(GraphicsContext gc, double price, double y, 
                                 double canvasWidth, Color color, String label) {
        double labelHeight = 20;
        // The 20 px label is centred on the price line. Example: y = 5 gives labelY = -5, which is
        // clamped to 0 so the label stays fully visible.
        double labelY = y - labelHeight / 2;
        
        // Đảm bảo nhãn không vượt quá canvas
        if (labelY < 0) labelY = 0;
        // The bottom clamp uses chartHeight, not the axis canvas height, and is skipped when the
        // chart is shorter than one label.
        double maxLabelY = chartHeight - labelHeight;
        if (labelY > maxLabelY && maxLabelY > 0) labelY = maxLabelY;
        
        // Vẽ nền của nhãn
        gc.setFill(color);
        gc.fillRect(0, labelY, canvasWidth, labelHeight);
        
        // Vẽ text giá
        gc.setFill(Color.WHITE);
        gc.setFont(labelFont);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        
        // Format giá (5 chữ số thập phân)
        String priceText = String.format("%.5f", price);
        gc.fillText(priceText, canvasWidth / 2, labelY + labelHeight / 2);
    }
    
    /**
     * ✅ Chuyển đổi giá sang tọa độ Y trên canvas
     */
    private double priceToY(double price) {
        // A degenerate range puts every price at mid-height instead of dividing by zero.
        if (maxPrice <= minPrice || chartHeight <= 0) {
            return chartHeight / 2;
        }
        
        double priceRange = maxPrice - minPrice;
        // Higher prices map to smaller Y because canvas Y grows downwards. Example: min 1.1000,
        // max 1.1100, height 200, price 1.1050 gives 0.5 and Y = 100. Prices outside the range
        // give Y outside 0..chartHeight.
        double valuePercent = (price - minPrice) / priceRange;
        
        // Y = chartHeight - (valuePercent * chartHeight)
        return chartHeight - (valuePercent * chartHeight);
    }
    
    /**
     * ✅ Xóa tất cả
     */
    public void clear() {
        if (priceCanvas != null) {
            GraphicsContext gc = priceCanvas.getGraphicsContext2D();
            gc.clearRect(0, 0, priceCanvas.getWidth(), priceCanvas.getHeight());
        }
        
        if (priceAxisCanvas != null) {
            GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
            gc.clearRect(0, 0, priceAxisCanvas.getWidth(), priceAxisCanvas.getHeight());
        }
    }
    
    /**
     * ✅ Lấy giá hiện tại
     */
    public double getCurrentBid() {
        return currentBid;
    }
    
    public double getCurrentAsk() {
        return currentAsk;
    }
    
    public boolean isActive() {
        return isActive;
    }
    
    /**
     * ✅ Dọn dẹp và tắt manager
     */
    public void shutdown() {
        // isActive is cleared before clearing so that a redraw still queued from updatePrices
        // draws nothing afterwards.
        isActive = false;
        clear();
        System.out.println("\ud83d\uded1 CurrentPriceLineManager shutdown");
    }
    
    // ========================================
    // METHODS FOR COMPATIBILITY
    // ========================================
    
    /**
     * Set visibility of ask line (only logs; the line is always drawn)
     */
    public void setShowAskLine(boolean show) {
        // These setters only log. The colors, widths and visibility stay as set in the fields.
        System.out.println("\u2139\ufe0f Ask line visibility: " + show);
    }
    
    /**
     * Set ask line color (only logs; the color is fixed)
     */
    public void setAskLineColor(Color color) {
        if (color != null) {
            System.out.println("\u2139\ufe0f Ask line color set");
        }
    }
    
    /**
     * Set bid line color (only logs; the color is fixed)
     */
    public void setBidLineColor(Color color) {
        if (color != null) {
            System.out.println("\u2139\ufe0f Bid line color set");
        }
    }
    
    /**
     * Set bid line width (only logs; the width is fixed)
     */
    public void setBidLineWidth(double width) {
        if (width > 0) {
            System.out.println("\u2139\ufe0f Bid line width set to: " + width);
        }
    }
    
    /**
     * Set ask line width (only logs; the width is fixed)
     */
    public void setAskLineWidth(double width) {
        if (width > 0) {
            System.out.println("\u2139\ufe0f Ask line width set to: " + width);
        }
    }
}
