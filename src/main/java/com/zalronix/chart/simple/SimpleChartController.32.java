/*
 * Defines the drawing objects a chart controller renders on its JavaFX canvas: trend lines,
 * horizontal and vertical lines, rectangles and a Fibonacci retracement. Each object stores its
 * anchors in chart space, with a bar index as x and a price as y. On every draw or hit test it
 * converts them to pixels through the controller's indexToScreenX and priceToScreenY, so pixel
 * positions are recomputed on each call rather than stored. The controller is passed into each
 * call rather than held, and selection, colour, line style and width are per-object state that
 * draw reads. Stroke, fill and font settings are left on the shared GraphicsContext from one
 * object to the next, while dashes are cleared after each stroke.
 */
package com.zalronix.chart.simple;

import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * The nested tool classes are static, so they reach the canvas size and the coordinate helpers
 * only through the chart argument each method receives.
 */
public class SimpleChartController {

    /**
     * Injected by the FXML loader and null until then; HorizontalLine, VerticalLine and the
     * Fibonacci tool read its width or height directly, so it must be injected before any of them
     * draws.
     */
    @FXML private Canvas mainCanvas;

    //  ==================== 绘图工具 ====================

    public interface DrawingTool {
        /**
         * Implementations set stroke, width and fill on gc themselves and do not save or restore
         * the context.
         */
        void draw(GraphicsContext gc, SimpleChartController chart);
        /**
         * x and y are canvas pixel coordinates; each implementation picks its own test, from a
         * strict 5-pixel distance to an inclusive inside-the-box check.
         */
        boolean hitTest(double x, double y, SimpleChartController chart);
        void setSelected(boolean selected);
        boolean isSelected();
        /**
         * Returns a display label; RectangleTool picks one of two values from its square flag.
         */
        String getToolType();

        /** 是否作为背景绘制 */
        default boolean isDrawAsBackground() { return false; }
        /**
         * The default ignores the value, so an implementation that overrides neither background
         * method always reports false, as the Fibonacci tool does.
         */
        default void setDrawAsBackground(boolean v) {}
    }

    /** 绘图工具抽象基类 (共享 selected + background) */
    public static abstract class AbstractChartTool implements DrawingTool {
        protected boolean selected;
        /**
         * Nothing here acts on this flag; it is only stored and returned.
         */
        protected boolean drawAsBackground = false;
        @Override public void setSelected(boolean selected) { this.selected = selected; }
        @Override public boolean isSelected() { return selected; }
        @Override public boolean isDrawAsBackground() { return drawAsBackground; }
        @Override public void setDrawAsBackground(boolean v) { drawAsBackground = v; }
    }

    public static class TrendLine implements DrawingTool {
        /**
         * Anchor in chart space: x is a bar index kept as a double and truncated with (int) on
         * use, so 12.9 resolves to bar 12; y is a price.
         */
        private Point2D startPoint;
        private Point2D endPoint;
        private boolean selected;
        private Color color = Color.RED;
        private boolean drawAsBackground = false;
        private String lineStyle = "Solid";
        private int lineWidth = 1;
        /**
         * Either ray needs the two endpoints to differ horizontally by more than 0.001 pixels; a
         * vertical segment is drawn without extension even when a ray flag is set.
         */
        private boolean rayRight = false;    // 右侧射线: 从终点向右延伸到画布边缘
        private boolean rayLeft = false;     // 左侧射线: 从起点向左延伸到画布边缘
        
        public TrendLine(Point2D start, Point2D end) {
            this.startPoint = start;
            this.endPoint = end;
        }
        
        /**
         * Converts both anchors to pixels and strokes the segment, lengthened by any rays. When
         * selected it then adds three square handles and two price labels, all placed at the
         * unextended anchors so they stay put while the ray runs to an edge.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            double startX = chart.indexToScreenX((int)startPoint.getX());
            double startY = chart.priceToScreenY(startPoint.getY());
            double endX = chart.indexToScreenX((int)endPoint.getX());
            double endY = chart.priceToScreenY(endPoint.getY());
            
            // Selection overrides the colour with cyan and adds one pixel of width; the stored
            // colour and width are untouched, so deselecting restores them.
            gc.setStroke(selected ? Color.CYAN : color);
            gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
            applyLineStyle(gc, lineStyle);
            
            // 计算绘制端点 (考虑射线延伸)
            double drawStartX = startX, drawStartY = startY;
            double drawEndX = endX, drawEndY = endY;
            
            double canvasWidth = chart.getTotalCanvasWidth();
            double dx = endX - startX, dy = endY - startY;
            // Extends along the same slope to the right edge. Example: start (100,200), end
            // (200,150) and canvas width 800 give slope -0.5 and a drawn end of (800,-150), above
            // the top, where the canvas clips it.
            if (rayRight && Math.abs(dx) > 0.001) {
                // 向右延伸到画布右边缘
                double slope = dy / dx;
                drawEndX = canvasWidth;
                drawEndY = endY + slope * (canvasWidth - endX);
            }
            // Uses the same slope back to x=0; with the example above drawStartY = 200 - (-0.5 ×
            // 100) = 250.
            if (rayLeft && Math.abs(dx) > 0.001) {
                // 向左延伸到画布左边缘 (x=0)
                double slope = dy / dx;
                drawStartX = 0;
                drawStartY = startY - slope * (startX - 0);
            }
            
            gc.strokeLine(drawStartX, drawStartY, drawEndX, drawEndY);
            // Clears the dash pattern so a dashed style does not carry into the handle outlines or
            // the next object drawn on this context.
            gc.setLineDashes(null); // 重置
            
            // 选中时绘制端点控制点
            if (selected) {
                // The middle handle sits at the centre of the unextended segment, not of the drawn
                // ray.
                double midX = (startX + endX) / 2;
                double midY = (startY + endY) / 2;
                double r = 4;
                gc.setFill(Color.WHITE);
                gc.setStroke(Color.GRAY);
                gc.setLineWidth(1);
                
                // 绘制三个控制点 (起点、中点、终点)
                gc.fillRect(startX - r, startY - r, r * 2, r * 2);
                gc.strokeRect(startX - r, startY - r, r * 2, r * 2);
                gc.fillRect(midX - r, midY - r, r * 2, r * 2);
                gc.strokeRect(midX - r, midY - r, r * 2, r * 2);
                gc.fillRect(endX - r, endY - r, r * 2, r * 2);
                gc.strokeRect(endX - r, endY - r, r * 2, r * 2);
                
                // 绘制价格标签
                gc.setFill(Color.web("#333333"));
                // Labels show formatPrice of the stored prices, offset 10 px right of and 5 px
                // above each anchor.
                gc.setFont(Font.font("Arial", 9));
                String startLabel = chart.formatPrice(startPoint.getY());
                String endLabel = chart.formatPrice(endPoint.getY());
                gc.fillText(startLabel, startX + 10, startY - 5);
                gc.fillText(endLabel, endX + 10, endY - 5);
            }
        }
        
        /**
         * Only the segment between the two anchors is tested, not any ray extension.
         */
        @Override
        public boolean hitTest(double x, double y, SimpleChartController chart) {
            double startX = chart.indexToScreenX((int)startPoint.getX());
            double startY = chart.priceToScreenY(startPoint.getY());
            double endX = chart.indexToScreenX((int)endPoint.getX());
            double endY = chart.priceToScreenY(endPoint.getY());
            
            // 计算点到线段的距离
            double distance = distanceFromLine(x, y, startX, startY, endX, endY);
            // Strict less-than, so a point exactly 5 px away misses.
            return distance < 5; // 5 pixel tolerance
        }
        
        /**
         * Projects the point onto the segment with t clamped to [0,1], so a point beyond an end is
         * measured to that endpoint. Example: segment (0,0)-(10,0) and point (5,3) give t=0.5,
         * projection (5,0), distance 3, a hit; point (15,0) gives t=1.5 clamped to 1, distance 5,
         * a miss.
         */
        private double distanceFromLine(double px, double py, double x1, double y1, double x2, double y2) {
            double dx = x2 - x1, dy = y2 - y1;
            double len = Math.sqrt(dx * dx + dy * dy);
            // Coincident endpoints give zero length; returning the plain distance to the point
            // avoids dividing by zero when computing t.
            if (len == 0) return Math.sqrt((px - x1) * (px - x1) + (py - y1) * (py - y1));
            
            double t = Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / (len * len)));
            double projX = x1 + t * dx;
            double projY = y1 + t * dy;
            return Math.sqrt((px - projX) * (px - projX) + (py - projY) * (py - projY));
        }
        
        @Override
        public void setSelected(boolean selected) { this.selected = selected; }
        
        @Override
        public boolean isSelected() { return selected; }
        
        @Override
        public String getToolType() { return "Trend Line"; }
        
        @Override
        public boolean isDrawAsBackground() { return drawAsBackground; }
        @Override
        public void setDrawAsBackground(boolean v) { drawAsBackground = v; }
        
        /**
         * Point2D is immutable, so an anchor is moved by passing a whole new point.
         */
        public void setEndPoint(Point2D p) { this.endPoint = p; }
        public void setColor(Color c) { this.color = c; }
        public Color getColor() { return color; }
        public Point2D getStartPoint() { return startPoint; }
        public Point2D getEndPoint() { return endPoint; }
        public void setStartPoint(Point2D p) { this.startPoint = p; }
        public String getLineStyle() { return lineStyle; }
        public void setLineStyle(String s) { this.lineStyle = s; }
        public int getLineWidth() { return lineWidth; }
        public void setLineWidth(int w) { this.lineWidth = w; }
        public boolean isRayRight() { return rayRight; }
        public void setRayRight(boolean v) { this.rayRight = v; }
        public boolean isRayLeft() { return rayLeft; }
        public void setRayLeft(boolean v) { this.rayLeft = v; }
    }
    
    /** 水平线绘图对象 */
    public static class HorizontalLine implements DrawingTool {
        /**
         * Only a price is stored; the line always spans the full canvas width, so it has no
         * horizontal position.
         */
        private double price;
        private boolean selected;
        private Color color = Color.RED;
        private String lineStyle = "Dash";  // 默认 Dash
        private int lineWidth = 1;
        private boolean drawAsBackground = false;

        public HorizontalLine(double price) { this.price = price; }

        /**
         * Strokes from x=0 to the canvas width. When selected it adds 8-pixel square handles at
         * x=2, at the centre and at width minus 12, so the right handle ends 4 px inside the edge.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            double y = chart.priceToScreenY(price);
            double canvasWidth = chart.mainCanvas.getWidth();
            
            gc.setStroke(selected ? Color.CYAN : color);
            gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
            applyLineStyle(gc, lineStyle);
            gc.strokeLine(0, y, canvasWidth, y);
            gc.setLineDashes(null);
            
            // 选中时绘制左端/中间/右端方块控制点
            if (selected) {
                gc.setFill(Color.WHITE);
                // Handle outlines use the stored colour, not the cyan the line gets while
                // selected.
                gc.setStroke(color);
                gc.setLineWidth(1);
                double r = 4;
                // 左端
                gc.fillRect(2, y - r, r * 2, r * 2);
                gc.strokeRect(2, y - r, r * 2, r * 2);
                // 中间
                gc.fillRect(canvasWidth / 2 - r, y - r, r * 2, r * 2);
                gc.strokeRect(canvasWidth / 2 - r, y - r, r * 2, r * 2);
                // 右端
                gc.fillRect(canvasWidth - r * 3, y - r, r * 2, r * 2);
                gc.strokeRect(canvasWidth - r * 3, y - r, r * 2, r * 2);
            }
        }
        
        /**
         * Only vertical distance counts, so a click at any x on that row can hit. Example: a line
         * at y=300 is hit by a click at y=307.9 but not at y=308.
         */
        @Override
        public boolean hitTest(double x, double y, SimpleChartController chart) {
            double lineY = chart.priceToScreenY(price);
            return Math.abs(y - lineY) < 8; // 8 pixel tolerance
        }
        
        @Override
        public void setSelected(boolean selected) { this.selected = selected; }
        
        @Override
        public boolean isSelected() { return selected; }
        
        @Override
        public String getToolType() { return "Horizontal Line"; }
        
        @Override
        public boolean isDrawAsBackground() { return drawAsBackground; }
        @Override
        public void setDrawAsBackground(boolean v) { drawAsBackground = v; }
        
        public void setPrice(double p) { this.price = p; }
        public double getPrice() { return price; }
        public void setColor(Color c) { this.color = c; }
        public Color getColor() { return color; }
        public String getLineStyle() { return lineStyle; }
        public void setLineStyle(String s) { this.lineStyle = s; }
        public int getLineWidth() { return lineWidth; }
        public void setLineWidth(int w) { this.lineWidth = w; }
    }
    
    /** 垂直线绘图对象 */
    public static class VerticalLine implements DrawingTool {
        /**
         * A bar index only, converted with indexToScreenX on each draw and hit test; the line
         * spans the full canvas height.
         */
        private int index;
        private boolean selected;
        private Color color = Color.RED;
        private String lineStyle = "Dash";  // 默认 Dash
        private int lineWidth = 1;
        private boolean drawAsBackground = false;

        public VerticalLine(int index) { this.index = index; }

        /**
         * Handles sit at y=2, at the middle and at height minus 12, mirroring HorizontalLine
         * rotated.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            double x = chart.indexToScreenX(index);
            double canvasHeight = chart.mainCanvas.getHeight();
            
            gc.setStroke(selected ? Color.CYAN : color);
            gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
            applyLineStyle(gc, lineStyle);
            gc.strokeLine(x, 0, x, canvasHeight);
            gc.setLineDashes(null);
            
            // 选中时绘制上/中/下方块控制点
            if (selected) {
                gc.setFill(Color.WHITE);
                gc.setStroke(color);
                gc.setLineWidth(1);
                double r = 4;
                // 上端
                gc.fillRect(x - r, 2, r * 2, r * 2);
                gc.strokeRect(x - r, 2, r * 2, r * 2);
                // 中间
                gc.fillRect(x - r, canvasHeight / 2 - r, r * 2, r * 2);
                gc.strokeRect(x - r, canvasHeight / 2 - r, r * 2, r * 2);
                // 下端
                gc.fillRect(x - r, canvasHeight - r * 3, r * 2, r * 2);
                gc.strokeRect(x - r, canvasHeight - r * 3, r * 2, r * 2);
            }
        }
        
        /**
         * Only horizontal distance counts, with a strict 8-pixel band, so a click at any height in
         * that column can hit.
         */
        @Override
        public boolean hitTest(double x, double y, SimpleChartController chart) {
            double lineX = chart.indexToScreenX(index);
            return Math.abs(x - lineX) < 8; // 8 pixel tolerance
        }
        
        @Override
        public void setSelected(boolean selected) { this.selected = selected; }
        
        @Override
        public boolean isSelected() { return selected; }
        
        @Override
        public String getToolType() { return "Vertical Line"; }
        
        @Override
        public boolean isDrawAsBackground() { return drawAsBackground; }
        @Override
        public void setDrawAsBackground(boolean v) { drawAsBackground = v; }
        
        public void setIndex(int index) { this.index = index; }
        public void setColor(Color c) { this.color = c; }
        public Color getColor() { return color; }
        public int getIndex() { return index; }
        public String getLineStyle() { return lineStyle; }
        public void setLineStyle(String s) { this.lineStyle = s; }
        public int getLineWidth() { return lineWidth; }
        public void setLineWidth(int w) { this.lineWidth = w; }
    }
    
    /** 矩形/正方形 绘图对象 */
    public static class RectangleTool implements DrawingTool {
        /**
         * Two opposite corners in chart space, in either order; draw and hitTest normalise them
         * with min and max.
         */
        private Point2D startPoint;
        private Point2D endPoint;
        private boolean selected;
        /**
         * Set only by the constructor; in this code it changes only the tool type label, and draw
         * does not force equal sides.
         */
        private boolean square = false;
        /**
         * The fill defaults to the border's base colour at 0.3 opacity.
         */
        private Color borderColor = Color.web("#FFD700");
        private Color fillColor = Color.web("#FFD700", 0.3);
        private boolean drawAsBackground = false;
        private String lineStyle = "Solid";
        private int lineWidth = 1;
        private boolean showFill = true;           // 是否填充颜色
        
        public RectangleTool(Point2D start, Point2D end) {
            this.startPoint = start;
            this.endPoint = end;
            this.square = false;
        }
        
        public RectangleTool(Point2D start, Point2D end, boolean square) {
            this.startPoint = start;
            this.endPoint = end;
            this.square = square;
        }
        
        /**
         * Fill is painted before the border so the stroke lies on top; the fill is skipped
         * entirely when showFill is off.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            double startX = chart.indexToScreenX((int)startPoint.getX());
            double startY = chart.priceToScreenY(startPoint.getY());
            double endX = chart.indexToScreenX((int)endPoint.getX());
            double endY = chart.priceToScreenY(endPoint.getY());
            
            double x = Math.min(startX, endX);
            double y = Math.min(startY, endY);
            // Absolute sizes keep the box valid for any drag direction. Example: start x 300 and
            // end x 200 give x=200 and w=100.
            double w = Math.abs(endX - startX);
            double h = Math.abs(endY - startY);
            
            // 填充 (仅 showFill 开启时绘制)
            if (showFill) {
                gc.setFill(fillColor);
                gc.fillRect(x, y, w, h);
            }
            
            // 描边
            gc.setStroke(selected ? Color.CYAN : borderColor);
            gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
            applyLineStyle(gc, lineStyle);
            gc.strokeRect(x, y, w, h);
            gc.setLineDashes(null);
            
            // 选中时绘制角点
            if (selected) {
                gc.setFill(Color.WHITE);
                double r = 4;
                gc.fillOval(startX - r, startY - r, r * 2, r * 2);
                gc.fillOval(endX - r, endY - r, r * 2, r * 2);
                gc.fillOval(startX - r, endY - r, r * 2, r * 2);
                gc.fillOval(endX - r, startY - r, r * 2, r * 2);
            }
        }
        
        /**
         * Tests the whole interior with inclusive edges, so a click anywhere inside selects it;
         * there is no tolerance outside the border.
         */
        @Override
        public boolean hitTest(double x, double y, SimpleChartController chart) {
            double startX = chart.indexToScreenX((int)startPoint.getX());
            double startY = chart.priceToScreenY(startPoint.getY());
            double endX = chart.indexToScreenX((int)endPoint.getX());
            double endY = chart.priceToScreenY(endPoint.getY());
            
            double left = Math.min(startX, endX);
            double right = Math.max(startX, endX);
            double top = Math.min(startY, endY);
            double bottom = Math.max(startY, endY);
            
            return x >= left && x <= right && y >= top && y <= bottom;
        }
        
        @Override
        public void setSelected(boolean selected) { this.selected = selected; }
        
        @Override
        public boolean isSelected() { return selected; }
        
        @Override
        public String getToolType() { return square ? "Square" : "Rectangle"; }
        
        @Override
        public boolean isDrawAsBackground() { return drawAsBackground; }
        @Override
        public void setDrawAsBackground(boolean v) { drawAsBackground = v; }
        
        public void setEndPoint(Point2D p) { this.endPoint = p; }
        public void setStartPoint(Point2D p) { this.startPoint = p; }
        /**
         * Sets both colours in one call, fill first, then border.
         */
        public void setColors2(Color fill, Color border) { this.fillColor = fill; this.borderColor = border; }
        public boolean isSquare() { return square; }
        public Color getFillColor() { return fillColor; }
        public Color getBorderColor() { return borderColor; }
        public Point2D getStartPoint() { return startPoint; }
        public Point2D getEndPoint() { return endPoint; }
        public void setShowFill(boolean v) { this.showFill = v; }
        public boolean isShowFill() { return showFill; }
        public void setFillColor(Color c) { this.fillColor = c; }
        public void setBorderColor(Color c) { this.borderColor = c; }
        public String getLineStyle() { return lineStyle; }
        public void setLineStyle(String s) { this.lineStyle = s; }
        public int getLineWidth() { return lineWidth; }
        public void setLineWidth(int w) { this.lineWidth = w; }
    }
    
    /** 斐波那契回撤绘图对象 */
    public static class ArrowTool implements DrawingTool {
        /**
         * The two anchor prices define the 0% and 100% levels; the x indices place the connector
         * and, for left-aligned labels, the label column.
         */
        private Point2D startPoint;
        private Point2D endPoint;
        private boolean selected;
        private Color color = Color.RED;
        private String lineStyle = "Solid";
        private int lineWidth = 1;
        // 7个回撤比例, 从起点价格 (0.0) 到终点价格 (1.0)
        private static final double[] FIB_LEVELS = {0.0, 0.236, 0.382, 0.5, 0.618, 0.786, 1.0};

        public ArrowTool(Point2D start, Point2D end) {
            this.startPoint = start;
            this.endPoint = end;
        }
        
        /**
         * For each ratio it computes price = start + range × ratio, draws a full-width horizontal
         * line and a label, then draws a white connector between the anchors, with dots on them
         * when selected.
         */
        @Override
        public void draw(GraphicsContext gc, SimpleChartController chart) {
            double startX = chart.indexToScreenX((int)startPoint.getX());
            double endX = chart.indexToScreenX((int)endPoint.getX());
            double startPrice = startPoint.getY();
            double endPrice = endPoint.getY();
            
            // Negative when the end price is below the start, so the levels step downward; the
            // start price always maps to 0%.
            double range = endPrice - startPrice;
            
            gc.setStroke(selected ? Color.CYAN : color);
            gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
            
            // ----- 绘制所有 Fib 水平线 -----
            gc.setFont(Font.font("Arial", 10));
            // Used only to place left-aligned labels; the level lines always run from 0 to the
            // canvas width.
            double lineLeft = Math.min(startX, endX);
            Math.max(startX, endX);
            double canvasWidth = chart.mainCanvas.getWidth();
            
            for (double level : FIB_LEVELS) {
                // Example: start 1.1000 and end 1.2000 give range 0.1; level 0.618 gives 1.1618,
                // labelled "61.8% (1.16180)".
                double price = startPrice + range * level;
                double levelY = chart.priceToScreenY(price);
                
                // 0% 和 100% 用设定线型, 其他用虚线
                if (level == 0.0 || level == 1.0) {
                    applyLineStyle(gc, lineStyle);
                } else {
                    // Inner levels always use a fixed 3-on, 3-off dash, whatever lineStyle is set.
                    gc.setLineDashes(3, 3);
                }
                gc.strokeLine(0, levelY, canvasWidth, levelY);
                
                // 标签: 比例与价格, 按 labelPosition 对齐
                gc.setFill(color);
                String label = String.format("%.1f%% (%.5f)", level * 100, price);
                if ("Right".equals(labelPosition)) {
                    // 文字靠右
                    double labelWidth = label.length() * 6;
                    gc.fillText(label, canvasWidth - labelWidth - 10, levelY - 3);
                } else {
                    // 文字靠左
                    gc.fillText(label, lineLeft + 5, levelY - 3);
                }
            }
            gc.setLineDashes(null);
            
            // ----- 绘制起点到终点的连线 -----
            double startY = chart.priceToScreenY(startPrice);
            double endY = chart.priceToScreenY(endPrice);
            // The connector is always white at 1 px, whatever the selection or colour.
            gc.setStroke(Color.WHITE);
            gc.setLineWidth(1);
            gc.strokeLine(startX, startY, endX, endY);
            
            if (selected) {
                gc.setFill(Color.WHITE);
                gc.fillOval(startX - 4, startY - 4, 8, 8);
                gc.fillOval(endX - 4, endY - 4, 8, 8);
            }
        }
        
        /**
         * Hits when y is strictly within 5 px of any of the seven level rows; x is ignored,
         * matching the full-width lines.
         */
        @Override
        public boolean hitTest(double x, double y, SimpleChartController chart) {
            // 检测是否点在任一斐波那契水平线上
            double sp = startPoint.getY();
            double ep = endPoint.getY();
            for (double level : FIB_LEVELS) {
                double price = sp + (ep - sp) * level;
                double levelY = chart.priceToScreenY(price);
                if (Math.abs(y - levelY) < 5) return true;
            }
            return false;
        }
        
        @Override
        public void setSelected(boolean selected) { this.selected = selected; }
        
        @Override
        public boolean isSelected() { return selected; }
        
        @Override
        public String getToolType() { return "Fibonacci Retracement"; }
        
        public void setEndPoint(Point2D p) { this.endPoint = p; }
        public void setStartPoint(Point2D p) { this.startPoint = p; }
        public void setColor(Color c) { this.color = c; }
        public Color getColor() { return color; }
        public Point2D getStartPoint() { return startPoint; }
        public Point2D getEndPoint() { return endPoint; }
        public String getLineStyle() { return lineStyle; }
        public void setLineStyle(String s) { this.lineStyle = s; }
        public int getLineWidth() { return lineWidth; }
        public void setLineWidth(int w) { this.lineWidth = w; }

        /**
         * Any value other than exactly "Right", including null, gives left alignment, because
         * equals is called on the literal.
         */
        private String labelPosition = "Right"; // "Right" 靠右, 其他值靠左

        public String getLabelPosition() { return labelPosition; }
        public void setLabelPosition(String pos) { this.labelPosition = pos; }
    }

}
