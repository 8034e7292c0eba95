/*
 * Defines drawing tools that paint onto the controller's JavaFX canvas: one Gann angle ray, a fan
 * of Gann rays above and below an anchor, and Fibonacci time-zone verticals. Each tool stores its
 * points unconverted; on every draw and hit test it truncates a point's x to an int for
 * indexToScreenX and passes its y to priceToScreenY, then sizes its lines from mainCanvas's
 * current width and height. draw and hitTest each compute the same geometry on their own, so a
 * change to one must be matched in the other. Each draw sets stroke, width and dashes on the
 * shared GraphicsContext and clears the dashes before returning.
 */
package com.zalronix.chart.simple;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class SimpleChartController {

    /**
     * Injected by FXML, so it is null until the FXML loader has run. The nested tool classes read
     * its width and height directly, which Java allows because they are nested in this class.
     */
    @FXML
    private Canvas mainCanvas;

    /**
     * 绘制工具接口
     */
    public interface DrawingTool {
        /**
         * Receives the controller so the tool can convert its stored points to screen pixels and
         * read the canvas size at paint time rather than caching them.
         */
        void draw(GraphicsContext gc, SimpleChartController controller);
        /**
         * x and y are screen pixels, in the same space that draw paints in; each tool uses its own
         * pixel tolerance.
         */
        boolean hitTest(double x, double y, SimpleChartController controller);
        void setSelected(boolean selected);
        boolean isSelected();
        /**
         * Returns a fixed display name per tool class, not the class name.
         */
        String getToolType();

        // 绘制层级控制：默认不是背景（即绘制在K线之上）
        default boolean isDrawAsBackground() {
            // A tool that does not override this pair always reports false and silently ignores
            // the setter, so only overriding tools can change layer.
            return false;
        }
        default void setDrawAsBackground(boolean drawAsBackground) {
            // 默认实现不做任何事，子类需要支持的话就重写
        }
    }


    /**
     * Gann角度线
     */
    public static class CalloutTool2 implements DrawingTool {
        /**
         * startPoint is the ray's origin; endPoint is stored and returned but never read by draw
         * or hitTest, which use only startPoint and gannAngle.
         */
        private Point2D startPoint;
        private Point2D endPoint;
        private boolean selected = false;
        private Color color = Color.RED;
        private String lineStyle = "Solid";
        private int lineWidth = 1;
        /**
         * Degrees counter-clockwise from the positive x axis as seen on screen; ratioLabel turns
         * the nine grid angles into ratio names.
         */
        private double gannAngle = 45.0;  // 默认45度（1x1）

        public CalloutTool2(Point2D start, Point2D end) {
            this.startPoint = start;
            this.endPoint = end;
        }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController controller) {
            // The anchor's x is truncated toward zero before conversion, so a fractional x of 10.9
            // lands on the same screen position as 10.
            double startX = controller.indexToScreenX((int) startPoint.getX());
            double startY = controller.priceToScreenY(startPoint.getY());

            // 设置颜色和线条样式
            Color drawColor = selected ? Color.CYAN : color;
            gc.setStroke(drawColor);
            // Selection makes the line one pixel wider and cyan; the ratio label below still uses
            // the unselected colour.
            gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
            applyLineStyle(gc, lineStyle);

            // 计算从起点出发的Gann角度线
            double angleRad = Math.toRadians(gannAngle);

            // 计算线条长度（延伸到画布边界之外）
            double lineLength = Math.max(controller.mainCanvas.getWidth(), controller.mainCanvas.getHeight()) * 2;

            // 计算线条终点
            double endX = startX + lineLength * Math.cos(angleRad);
            // Screen y grows downward, so subtracting sine makes positive angles rise; at 45
            // degrees with length 1600 the end is about 1131 pixels right of and 1131 pixels above
            // the start.
            double endY = startY - lineLength * Math.sin(angleRad);

            // 绘制斜线
            gc.strokeLine(startX, startY, endX, endY);

            // 标注角度比率
            String ratioLabel = ratioLabel();
            gc.setFill(color);
            gc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
            // The label sits at a fixed offset of 30 right and 10 up from the anchor, whatever the
            // angle.
            gc.fillText(ratioLabel, startX + 30, startY - 10);

            // 重置线条样式
            gc.setLineDashes(null);

            // 如果选中，绘制端点
            if (selected) {
                gc.setFill(Color.WHITE);
                gc.fillOval(startX - 4, startY - 4, 8, 8);
            }
        }

        /**
         * 获取角度比率标签（如1x1, 2x1等）
         */
        private String ratioLabel() {
            // Exact double equality works here because every listed angle is a multiple of 0.25
            // and so is stored exactly; any other angle, such as 30, falls through to the
            // formatted text 30.0°, whose decimal separator follows the default locale.
            if (gannAngle == 82.5) return "8x1";
            else if (gannAngle == 75.0) return "4x1";
            else if (gannAngle == 71.25) return "3x1";
            else if (gannAngle == 63.75) return "2x1";
            else if (gannAngle == 45.0) return "1x1";
            else if (gannAngle == 26.25) return "1x2";
            else if (gannAngle == 18.75) return "1x3";
            else if (gannAngle == 15.0) return "1x4";
            else if (gannAngle == 7.5) return "1x8";
            else return String.format("%.1f°", gannAngle);
        }

        @Override
        public boolean hitTest(double x, double y, SimpleChartController controller) {
            // 计算起点
            double startX = controller.indexToScreenX((int) startPoint.getX());
            // Rebuilds the exact ray that draw paints so that clicks match what is on screen;
            // hitTest must be changed whenever draw's geometry is.
            double startY = controller.priceToScreenY(startPoint.getY());

            // 计算角度线的终点（延伸到画布边界之外）
            double angleRad = Math.toRadians(gannAngle);
            double lineLength = Math.max(controller.mainCanvas.getWidth(), controller.mainCanvas.getHeight()) * 2;
            double endX = startX + lineLength * Math.cos(angleRad);
            double endY = startY - lineLength * Math.sin(angleRad);

            // 计算点到线段的距离
            double lineVecX = endX - startX;
            double lineVecY = endY - startY;
            double pointVecX = x - startX;
            double pointVecY = y - startY;

            // 处理线段长度为0的情况
            double lenSq = lineVecX * lineVecX + lineVecY * lineVecY;
            // Only reachable if both canvas sides are zero, which makes lineLength zero and the
            // segment a point.
            if (lenSq == 0) return false;

            // 计算投影系数 t
            double t = (pointVecX * lineVecX + pointVecY * lineVecY) / lenSq;
            // Clamping t to 0..1 measures distance to the finite segment: a click behind the
            // anchor is measured to the anchor itself, and one beyond the far end to that end.
            t = Math.max(0, Math.min(1, t));  // 限制在线段范围内

            // 计算最近点
            double projectionX = startX + t * lineVecX;
            double projectionY = startY + t * lineVecY;

            // 计算距离
            double dist = Math.sqrt((x - projectionX) * (x - projectionX) + (y - projectionY) * (y - projectionY));

            // 距离小于8像素视为命中
            return dist < 8;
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
            return "Gann Line";
        }

        public void setStartPoint(Point2D start) {
            this.startPoint = start;
        }

        public void setEndPoint(Point2D end) {
            this.endPoint = end;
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

        public String getLineStyle() {
            return lineStyle;
        }

        public void setLineStyle(String lineStyle) {
            this.lineStyle = lineStyle;
        }

        public int getLineWidth() {
            return lineWidth;
        }

        public void setLineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
        }

        public double getGannAngle() {
            return gannAngle;
        }

        public void setGannAngle(double gannAngle) {
            this.gannAngle = gannAngle;
        }
    }


    /**
     * Gann网格
     */
    public static class LabelTool implements DrawingTool {
        /**
         * As in the single-ray tool, only startPoint drives drawing and hit testing; endPoint is
         * kept for its accessors.
         */
        private Point2D startPoint;
        private Point2D endPoint;
        private boolean selected = false;
        private Color color = Color.RED;
        private String lineStyle = "Solid";
        private int lineWidth = 1;
        /**
         * Unlike the interface default, this tool starts on the background layer; the setter below
         * lets it be moved to the foreground.
         */
        private boolean drawAsBackground = true; // 默认作为背景绘制

        // Gann网格默认角度
        private static final double[] gannAngles = {
                82.5,    // 8x1
                75.0,    // 4x1
                71.25,   // 3x1
                63.75,   // 2x1
                45.0,    // 1x1（主要角度线）
                26.25,   // 1x2
                18.75,   // 1x3
                15.0,    // 1x4
                7.5     // 1x8
        };

        public LabelTool(Point2D start, Point2D end) {
            this.startPoint = start;
            this.endPoint = end;
        }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController controller) {
            double startX = controller.indexToScreenX((int) startPoint.getX());
            double startY = controller.priceToScreenY(startPoint.getY());

            // 计算线条长度（足够长以覆盖整个画布）
            double lineLength = Math.max(controller.mainCanvas.getWidth(), controller.mainCanvas.getHeight()) * 2;

            // 设置基础样式
            Color drawColor = selected ? Color.CYAN : color;
            gc.setStroke(drawColor);
            // Each loop iteration below sets its own width, replacing this one, so selection
            // mostly shows through the cyan stroke.
            gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);

            // 绘制所有角度线（上方）
            for (double angle : gannAngles) {
                double angleRad = Math.toRadians(angle);
                double endX = startX + lineLength * Math.cos(angleRad);
                double endY = startY - lineLength * Math.sin(angleRad); // 向上

                // 主要角度线（1x1）使用设定线型，其他使用虚线
                if (angle == 45.0) { // 1x1线
                    gc.setLineWidth(lineWidth + 1);
                    applyLineStyle(gc, lineStyle);
                } else {
                    gc.setLineWidth(lineWidth);
                    gc.setLineDashes(3, 3); // 虚线
                }

                gc.strokeLine(startX, startY, endX, endY);
            }

            // 绘制所有角度线（下方）
            for (double angle : gannAngles) {
                // Negating the angle flips the sine, so with the same subtraction as above the ray
                // points below the anchor.
                double angleRad = Math.toRadians(-angle); // 负角度表示向下
                double endX = startX + lineLength * Math.cos(angleRad);
                double endY = startY - lineLength * Math.sin(angleRad); // 向下

                // 主要角度线（1x1）使用设定线型，其他使用虚线
                if (angle == 45.0) { // 1x1线
                    gc.setLineWidth(lineWidth + 1);
                    applyLineStyle(gc, lineStyle);
                } else {
                    gc.setLineWidth(lineWidth);
                    gc.setLineDashes(3, 3); // 虚线
                }

                gc.strokeLine(startX, startY, endX, endY);
            }

            // 重置线条样式
            gc.setLineDashes(null);

            // 标记主要角度线
            gc.setFill(color);
            gc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
            // The label is fixed 50 pixels right and 50 pixels up from the anchor, the 45-degree
            // direction, so it sits beside the upper 1x1 ray.
            gc.fillText("1x1", startX + 50, startY - 50);

            // 如果选中，绘制端点
            if (selected) {
                gc.setFill(Color.WHITE);
                gc.fillOval(startX - 4, startY - 4, 8, 8);
            }
        }

        @Override
        public boolean hitTest(double x, double y, SimpleChartController controller) {
            // 1. 点击起点附近作为命中条件
            double startX = controller.indexToScreenX((int) startPoint.getX());
            double startY = controller.priceToScreenY(startPoint.getY());
            double distToStart = Math.sqrt((x - startX) * (x - startX) + (y - startY) * (y - startY));
            // A 30-pixel disk around the anchor counts as a hit first, so clicks where all 18 rays
            // converge never need the per-ray test.
            if (distToStart < 30) {
                return true;
            }

            // 2. 检查是否点击任一角度线
            for (double angle : gannAngles) {
                // 正角度方向
                double angleRad = Math.toRadians(angle);
                double cosA = Math.cos(angleRad);
                // Negating sine turns the angle into a screen-space unit direction, matching
                // draw's upward rays for positive angles.
                double sinA = -Math.sin(angleRad);  // 注意Y轴方向向下，所以用负值
                double dx = x - startX;
                double dy = y - startY;
                double projLen = dx * cosA + dy * sinA;
                // Only the forward half-line counts, and there is no upper bound on projLen, so
                // unlike the single-ray tool the hit area continues past the painted length.
                // Example at 45 degrees: a click 50 right and 45 up gives projLen about 67.2, a
                // foot 47.5 right and up, and a distance of about 3.5, which is a hit.
                if (projLen > 0) {  // 仅检测射线方向
                    double projX = startX + projLen * cosA;
                    double projY = startY + projLen * sinA;
                    double distToLine = Math.sqrt((x - projX) * (x - projX) + (y - projY) * (y - projY));
                    if (distToLine < 8) {  // 线宽容差
                        return true;
                    }
                }

                // 负角度方向（向下延伸）
                double angleRadNeg = Math.toRadians(-angle);
                double cosAN = Math.cos(angleRadNeg);
                double sinAN = -Math.sin(angleRadNeg);
                // Same projection against the mirrored downward ray; dx and dy are reused from the
                // upward check.
                double projLenN = dx * cosAN + dy * sinAN;
                if (projLenN > 0) {
                    double projXN = startX + projLenN * cosAN;
                    double projYN = startY + projLenN * sinAN;
                    double distToLineN = Math.sqrt((x - projXN) * (x - projXN) + (y - projYN) * (y - projYN));
                    if (distToLineN < 8) {  // 线宽容差
                        return true;
                    }
                }
            }

            return false;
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
            return "Gann Grid";
        }

        @Override
        public boolean isDrawAsBackground() {
            return drawAsBackground;
        }

        @Override
        public void setDrawAsBackground(boolean drawAsBackground) {
            this.drawAsBackground = drawAsBackground;
        }

        public void setStartPoint(Point2D start) {
            this.startPoint = start;
        }

        public void setEndPoint(Point2D end) {
            this.endPoint = end;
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

        public String getLineStyle() {
            return lineStyle;
        }

        public void setLineStyle(String lineStyle) {
            this.lineStyle = lineStyle;
        }

        public int getLineWidth() {
            return lineWidth;
        }

        public void setLineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
        }
    }

    /**
     * 斐波那契时间区域
     */
    public static class CalloutTool implements DrawingTool {
        private Point2D startPoint;
        private Point2D endPoint;
        private boolean selected = false;
        private Color color = Color.RED;
        private String lineStyle = "Solid";
        private int lineWidth = 1;
        /**
         * Offsets in units of the start-to-end spacing; the leading 0 puts a line on the start
         * itself, and the repeated 1 draws the line at one spacing twice.
         */
        private static final int[] fibonacciSequence = {0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144};

        public CalloutTool(Point2D start, Point2D end) {
            this.startPoint = start;
            this.endPoint = end;
        }

        @Override
        public void draw(GraphicsContext gc, SimpleChartController controller) {
            double startX = controller.indexToScreenX((int) startPoint.getX());
            double endX = controller.indexToScreenX((int) endPoint.getX());
            double height = controller.mainCanvas.getHeight();
            double width = controller.mainCanvas.getWidth();

            // 设置颜色和线条样式
            Color drawColor = selected ? Color.CYAN : color;
            gc.setStroke(drawColor);
            gc.setLineWidth(selected ? lineWidth + 1 : lineWidth);
            applyLineStyle(gc, lineStyle);

            // 计算两点之间的距离（像素）
            double distance = Math.abs(endX - startX);
            // Spacing below 5 pixels, including start and end on the same bar, is replaced by 20
            // so the zones still spread out.
            if (distance < 5) distance = 20; // 最小间距

            // 绘制斐波那契时间区域的垂直线
            gc.setFont(Font.font("Arial", 9));
            // With start 100, end 130 and width 800 the spacing is 30, giving lines at 100, 130,
            // 130, 160, 190, 250, 340, 490 and 730; the offset 34 gives 1120, which ends the loop.
            for (int fibNum : fibonacciSequence) {
                double x = startX + fibNum * distance;

                // 如果超出可视区域，则停止
                if (x > width) break;

                // 绘制垂直线
                gc.strokeLine(x, 0, x, height);

                // 标记斐波那契数字
                gc.setFill(color);
                gc.fillText(String.valueOf(fibNum), x + 3, 15);
            }

            // 重置线条样式
            gc.setLineDashes(null);

            // 如果选中，绘制端点
            if (selected) {
                gc.setFill(Color.WHITE);
                // The selection handles sit at a fixed y of 30 near the top, since this tool has
                // no price position.
                gc.fillOval(startX - 4, 30, 8, 8);
                gc.fillOval(endX - 4, 30, 8, 8);
            }
        }

        @Override
        public boolean hitTest(double x, double y, SimpleChartController controller) {
            // 计算起点和终点
            double startX = controller.indexToScreenX((int) startPoint.getX());
            double endX = controller.indexToScreenX((int) endPoint.getX());
            double distance = Math.abs(endX - startX);
            // Must use the same 20-pixel minimum as draw, or clicks would miss the painted lines.
            if (distance < 5) distance = 20; // 最小间距

            // 检查是否在某个斐波那契时间线上
            for (int fibNum : fibonacciSequence) {
                // All 13 offsets are tested with a 5-pixel horizontal tolerance and no y check, so
                // any height on a line, including lines past the right edge that draw skips,
                // counts as a hit.
                double lineX = startX + fibNum * distance;

                if (Math.abs(x - lineX) < 5) {
                    return true;
                }
            }

            return false;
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
            return "Fibonacci Time Zones";
        }

        public void setStartPoint(Point2D start) {
            this.startPoint = start;
        }

        public void setEndPoint(Point2D end) {
            this.endPoint = end;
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

        public String getLineStyle() {
            return lineStyle;
        }

        public void setLineStyle(String lineStyle) {
            this.lineStyle = lineStyle;
        }

        public int getLineWidth() {
            return lineWidth;
        }

        public void setLineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
        }
    }

    /**
     * Pairs a level string with its description text; both fields are set once by the constructor.
     */
    private static class FibonacciLevel {
        String level;
        String description;

        FibonacciLevel(String level, String description) {
            this.level = level;
            this.description = description;
        }
    }

}
