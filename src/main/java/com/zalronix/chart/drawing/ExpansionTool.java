/*
 * Draws a two-point chart object whose anchors are stored as time/price pairs, plus rays from the
 * start point scaled by each level's ratio along the start-to-end vector. A press before
 * completion sets both anchors to the press point, and drags and the release move the end. The
 * release marks the drawing complete, hands it to the controller and clears the active tool; after
 * that, presses only change selection through hitTest. Drawing, preview and hit testing convert
 * anchors to pixels through the controller on every call, so the object follows the current view.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class ExpansionTool extends AbstractDrawingTool implements HasLevels, HasLineProperties {
    /**
     * Anchors are kept in chart units rather than pixels; a null time or NaN price means unset,
     * and draw and hitTest return early while any anchor is unset.
     */
    private LocalDateTime startDateTime;
    private double startPrice;
    private LocalDateTime endDateTime;
    private double endPrice;
    private List<Level> levels;

    private Color baseLineColor = Color.MAGENTA;
    private double lineWidth = 2;
    private LineStyle lineStyle = LineStyle.SOLID;
    private Color handleColor = Color.BLUE;
    private double handleSize = 7;

    public ExpansionTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.FIBONACCI_EXPANSION);
        this.startPrice = Double.NaN;
        this.endDateTime = null;
        this.endPrice = Double.NaN;
        // While false, the next press starts the drawing instead of testing for selection.
        this.drawingCompleted = false;
        initializeLevels();
    }

    private void initializeLevels() {
        levels = new ArrayList<>();
        // Each ratio becomes a visible gray dashed level of width 1, labelled with three decimals,
        // so 1.0 shows as "1.000" and 4.236 as "4.236".
        double[] defaultRatios = {0.618, 1.0, 1.618, 2.618, 4.236};
        for (double ratio : defaultRatios) {
            levels.add(new Level(ratio, Color.GRAY, 1.0, String.format("%.3f", ratio), true, LineStyle.DASHED));
        }
    }

    // region Event Handling
    @Override
    public void onMousePressed(MouseEvent event) {
        double screenX = event.getX();
        double screenY = event.getY();

        if (!drawingCompleted) {
            this.startDateTime = chartController.getDateTimeForX(screenX);
            this.startPrice = chartController.getPriceForY(screenY);
            // Copying start into end gives draw complete points before any drag; a click without a
            // drag yields a zero-length line.
            this.endDateTime = this.startDateTime;
            this.endPrice = this.startPrice;
            this.drawingCompleted = false;
        } else {
            // Once complete, a press never moves the anchors; it only sets or clears selection.
            if (hitTest(screenX, screenY)) {
                setSelected(true);
            } else {
                setSelected(false);
            }
        }
        chartController.redrawChart();
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        if (!drawingCompleted) {
            this.endDateTime = chartController.getDateTimeForX(event.getX());
            this.endPrice = chartController.getPriceForY(event.getY());
            chartController.redrawChart();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        if (!drawingCompleted) {
            this.endDateTime = chartController.getDateTimeForX(event.getX());
            this.endPrice = chartController.getPriceForY(event.getY());
            // Completion registers this instance with the controller and clears the current tool;
            // the redraw below runs whether or not this branch was taken.
            this.drawingCompleted = true;
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
        }
        chartController.redrawChart();
    }
    // endregion

    @Override
    public void draw(GraphicsContext gc) {
        if (startDateTime == null || endDateTime == null || Double.isNaN(startPrice) || Double.isNaN(endPrice))
            return;

        double x1 = chartController.getXForDateTime(startDateTime);
        double y1 = chartController.getYForPrice(startPrice);
        double x2 = chartController.getXForDateTime(endDateTime);
        double y2 = chartController.getYForPrice(endPrice);

        // A coordinate of exactly -1 is taken as unmappable, and then nothing is drawn.
        if (x1 == -1 || y1 == -1 || x2 == -1 || y2 == -1) return;

        // Saving here and restoring at the end keeps the dashes, strokes and fills set below from
        // carrying over to later drawing on the same context.
        gc.save();

        // Selection brightens the colour and widens the line by 0.5, so the default width of 2
        // draws as 2.5.
        Color currentLineColor = isSelected() ? baseLineColor.brighter() : baseLineColor;
        double currentLineWidth = isSelected() ? this.lineWidth + 0.5 : this.lineWidth;
        gc.setStroke(currentLineColor);
        gc.setLineWidth(currentLineWidth);
        applyLineStyle(gc, this.lineStyle);
        gc.strokeLine(x1, y1, x2, y2);

        if (this.drawingCompleted) {
            // These are pixel offsets. With start (100,200), end (150,150) and ratio 1.618, the
            // offsets 50 and -50 put the ray end at about (180.9,119.1). The label sits 6 px right
            // of it and 4 px above it. Ratio 1.0 lies on the base line.
            double priceDiffX = x2 - x1;
            double priceDiffY = y2 - y1;
            for (Level level : levels) {
                if (!level.isVisible()) continue;
                double levelValue = level.getValue();
                double levelXEnd = x1 + priceDiffX * levelValue;
                double levelYEnd = y1 + priceDiffY * levelValue;
                gc.setStroke(level.getColor());
                gc.setLineWidth(1);
                applyLineStyle(gc, level.getLineStyle());
                gc.strokeLine(x1, y1, levelXEnd, levelYEnd);
                gc.setFill(level.getColor());
                gc.fillText(level.getLabel(), levelXEnd + 6, levelYEnd - 4);
            }
        }

        // Dashes are cleared so the handle circles are outlined solid whatever style the last
        // level used.
        gc.setLineDashes(null);
        // Handles show while the drawing is still in progress and while it is selected.
        if (isSelected() || !this.drawingCompleted) {
            gc.setFill(handleColor);
            gc.setStroke(Color.WHITE);
            gc.setLineWidth(1);
            gc.fillOval(x1 - handleSize / 2, y1 - handleSize / 2, handleSize, handleSize);
            gc.strokeOval(x1 - handleSize / 2, y1 - handleSize / 2, handleSize, handleSize);
            gc.fillOval(x2 - handleSize / 2, y2 - handleSize / 2, handleSize, handleSize);
            gc.strokeOval(x2 - handleSize / 2, y2 - handleSize / 2, handleSize, handleSize);
        }
        gc.restore();
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // The preview exists only between a press and completion. Its end follows the live mouse
        // position, not the stored end, and it uses half alpha and a fixed 5/7 dash whatever
        // lineStyle holds.
        if (drawingCompleted || this.startDateTime == null || Double.isNaN(this.startPrice)) return;

        double x1 = chartController.getXForDateTime(this.startDateTime);
        double y1 = chartController.getYForPrice(this.startPrice);
        double x2 = chartController.getCurrentMouseX();
        double y2 = chartController.getCurrentMouseY();

        gc.save();
        gc.setStroke(baseLineColor.deriveColor(0,1,1,0.5));
        gc.setLineWidth(this.lineWidth);
        gc.setLineDashes(5, 7);
        gc.strokeLine(x1, y1, x2, y2);

        gc.setFill(handleColor.deriveColor(0,1,1,0.5));
        gc.fillOval(x1 - handleSize / 2, y1 - handleSize / 2, handleSize, handleSize);
        gc.fillOval(x2 - handleSize / 2, y2 - handleSize / 2, handleSize, handleSize);

        // Show the expansion level lines while previewing as well
        double priceDiffX = x2 - x1;
        // Preview rays are drawn without labels or per-level styles, so they keep the 5/7 dash set
        // above.
        double priceDiffY = y2 - y1;
        gc.setLineWidth(1);
        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double levelValue = level.getValue();
            double levelXEnd = x1 + priceDiffX * levelValue;
            double levelYEnd = y1 + priceDiffY * levelValue;
            gc.setStroke(level.getColor().deriveColor(0,1,1,0.5));
            gc.strokeLine(x1, y1, levelXEnd, levelYEnd);
        }
        gc.restore();
    }

    @Override
    public boolean hitTest(double screenX, double screenY) {
        if (this.startDateTime == null || this.endDateTime == null || Double.isNaN(startPrice) || Double.isNaN(endPrice)) return false;

        double x1 = chartController.getXForDateTime(this.startDateTime);
        double y1 = chartController.getYForPrice(this.startPrice);
        double x2 = chartController.getXForDateTime(this.endDateTime);
        double y2 = chartController.getYForPrice(this.endPrice);

        if (x1 == -1 || y1 == -1 || x2 == -1 || y2 == -1) return false;

        // With the default handle size the tolerance is 9 px. Both endpoints and the base segment
        // are checked first, and the visible level rays are checked only after completion.
        double proximity = handleSize + 2;
        if (Math.hypot(screenX - x1, screenY - y1) < proximity) return true;
        if (Math.hypot(screenX - x2, screenY - y2) < proximity) return true;
        if (distToSegment(screenX, screenY, x1, y1, x2, y2) < proximity) return true;

        if (this.drawingCompleted) {
            // Hit test against the expansion level lines
            double priceDiffX = x2 - x1;
            double priceDiffY = y2 - y1;
            for (Level level : levels) {
                if (!level.isVisible()) continue;
                double levelValue = level.getValue();
                double lx2 = x1 + priceDiffX * levelValue;
                double ly2 = y1 + priceDiffY * levelValue;
                if (distToSegment(screenX, screenY, x1, y1, lx2, ly2) < proximity) return true;
            }
        }
        return false;
    }

    @Override
    public void move(double deltaPixelsX) {
        // Pixels are turned into whole milliseconds, truncated toward zero, and then into
        // nanoseconds. For example, 50 px at 0.001 px/ms shifts both anchors by 50,000 ms. Prices
        // stay fixed, so the move is horizontal only, and nothing moves when the scale is not
        // positive.
        double pixelsPerMillisecond = chartController.getPixelsPerMs();
        if (pixelsPerMillisecond > 0) {
            long timeDeltaMs = (long) (deltaPixelsX / pixelsPerMillisecond);
            if (this.startDateTime != null) this.startDateTime = this.startDateTime.plusNanos(timeDeltaMs * 1_000_000);
            if (this.endDateTime != null) this.endDateTime = this.endDateTime.plusNanos(timeDeltaMs * 1_000_000);
        }
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        if (hitTest(event.getX(), event.getY())) {
            // The properties dialog opens only when the double-click lands on the drawing.
            FibonacciUnifiedPropertiesDialog.showFor(this, chartController);
        }
    }

    @Override
    public LocalDateTime getAnchorDateTime() { return this.startDateTime; }

    @Override
    public void updatePositionFromTime(LocalDateTime newAnchorTime, double targetXCoordinate) {
        // Both anchors shift by the same time, which keeps the span. For example, if newAnchorTime
        // maps to x=300 and the target is 320, the 20 px are converted to time as in move.
        if (newAnchorTime == null || this.startDateTime == null || this.endDateTime == null) return;
        double currentX = chartController.getXForDateTime(newAnchorTime);
        double deltaPixels = targetXCoordinate - currentX;
        double pixelsPerMillisecond = chartController.getPixelsPerMs();
        if (pixelsPerMillisecond > 0) {
            long timeDeltaMs = (long) (deltaPixels / pixelsPerMillisecond);
            this.startDateTime = this.startDateTime.plusNanos(timeDeltaMs * 1_000_000);
            this.endDateTime = this.endDateTime.plusNanos(timeDeltaMs * 1_000_000);
        }
    }

    @Override
    public boolean isDrawingFinished() { return drawingCompleted; }

    /**
     * These setters change anchors without requesting a redraw, unlike the line-property setters
     * below.
     */
    public LocalDateTime getStartDateTime() { return startDateTime; }
    public void setStartDateTime(LocalDateTime startDateTime) { this.startDateTime = startDateTime; }
    public double getStartPrice() { return startPrice; }
    public void setStartPrice(double startPrice) { this.startPrice = startPrice; }
    public LocalDateTime getEndDateTime() { return endDateTime; }
    public void setEndDateTime(LocalDateTime endDateTime) { this.endDateTime = endDateTime; }
    public double getEndPrice() { return endPrice; }
    public void setEndPrice(double endPrice) { this.endPrice = endPrice; }

    @Override
    public List<Level> getLevels() {
        // The stored list itself is returned, so changes made through it reach draw directly but
        // trigger no redraw.
        return levels;
    }

    @Override
    public void setLevels(List<Level> newLevels) {
        // The given list is stored as is and a redraw is requested when a controller is present.
        this.levels = newLevels;
        if (chartController != null) {
            chartController.requestRedraw();
        }
    }

    // HasLineProperties
    @Override
    public Color getColor() { return this.baseLineColor; }

    @Override
    public void setColor(Color color) {
        this.baseLineColor = color;
        if (chartController != null) chartController.requestRedraw();
    }

    @Override
    public double getStrokeWidth() { return this.lineWidth; }

    @Override
    public void setStrokeWidth(double width) {
        // The width is clamped to [0.5, 5.0], so 8 becomes 5.0 and 0.1 becomes 0.5; selection can
        // still draw it 0.5 wider.
        this.lineWidth = Math.max(0.5, Math.min(5.0, width));
        if (chartController != null) chartController.requestRedraw();
    }

    @Override
    public LineStyle getLineStyle() { return this.lineStyle; }

    @Override
    public void setLineStyle(LineStyle style) {
        // The style applies to the base line only; levels keep their own styles.
        this.lineStyle = style;
        if (chartController != null) chartController.requestRedraw();
    }
}
