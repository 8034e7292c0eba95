/*
 * Maps a pointer position to the index of a drag handle on a selected drawing tool, returning -1
 * when no handle is hit. getHandleAtPosition tests the tool's concrete type and converts its
 * stored anchors to screen pixels, rounding the X index down to an int and mapping prices through
 * priceToScreenY. It then compares the pointer against fixed pixel tolerances. The returned code
 * follows one scheme for all tools: 0 is the start anchor, 1 is the middle or whole-body move, 2
 * is the end anchor, and 3 or 4 are extra handles. The only shared state the method reads is the
 * controller's coordinate mapping.
 */
package com.zalronix.chart.simple;
import javafx.scene.canvas.GraphicsContext;

/**
 * Holds the DrawingTool contract and the handle lookup that maps a screen position to one of a
 * tool's grab points.
 */
public class SimpleChartController {

    /**
     * Interface for drawing tools (lines, shapes, etc.)
     */
    public interface DrawingTool {

        /**
         * The controller is passed in alongside the graphics context, so a tool can reach the
         * controller's methods while painting.
         */
        void draw(GraphicsContext gc, SimpleChartController controller);

        /**
         * ArcTool and CalloutTool call this from getHandleAtPosition with this controller, and a
         * true result there counts as a body drag (code 1).
         */
        boolean hitTest(double x, double y, SimpleChartController controller);

        void setSelected(boolean selected);

        boolean isSelected();

        String getToolType();

        /** If true, draw BEFORE candles/volume/divider so the tool is behind everything. */
        default boolean isDrawAsBackground() { return false; }

        /** Set whether this tool should draw as background. */
        default void setDrawAsBackground(boolean bg) {}
    }

    /**
     * The first instanceof branch that matches decides the result, and within a branch the first
     * handle test that succeeds wins. When handles overlap, as on a very short line, the earlier
     * check (usually the start) takes precedence. A null tool, an unrecognised type, or a miss on
     * every handle all yield -1.
     */
    private int getHandleAtPosition(double x, double y, DrawingTool tool) {
        if (tool == null) return -1;

        // This is a pixel tolerance in screen space, so the grab area stays the same size at every
        // zoom level.
        double handleSize = 10.0;

        if (tool instanceof TrendLine line) {
            // Start point handle
            double startX = indexToScreenX((int)line.getStartPoint().getX());
            double startY = priceToScreenY(line.getStartPoint().getY());
            // End point handle
            double endX = indexToScreenX((int)line.getEndPoint().getX());
            double endY = priceToScreenY(line.getEndPoint().getY());
            // Middle handle
            double midX = (startX + endX) / 2.0;
            double midY = (startY + endY) / 2.0;

            // Middle is tested between start and end, so on a short line the start handle still
            // wins over a middle that lies within 10 px of it.
            if (isNearPoint(x, y, startX, startY, handleSize)) return 0; // Start handle
            if (isNearPoint(x, y, midX, midY, handleSize)) return 1; // Middle handle
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2; // End handle

        } else if (tool instanceof HorizontalLine hLine) {
            double hy = priceToScreenY(hLine.getPrice());
            // Only the vertical distance matters, so a click anywhere across the width within 10
            // px of the price line returns the move handle.
            if (Math.abs(y - hy) < handleSize) return 1; // Middle (only handle for horizontal line)

        } else if (tool instanceof VerticalLine vLine) {
            double vx = indexToScreenX(vLine.getIndex());
            // Mirrors the horizontal case: only horizontal distance is checked, at any height.
            if (Math.abs(x - vx) < handleSize) return 1; // Middle (only handle for vertical line)

        } else if (tool instanceof RectangleTool rect) {
            double startX = indexToScreenX((int)rect.getStartPoint().getX());
            double startY = priceToScreenY(rect.getStartPoint().getY());
            double endX = indexToScreenX((int)rect.getEndPoint().getX());
            double endY = priceToScreenY(rect.getEndPoint().getY());
            double midX = (startX + endX) / 2.0;
            double midY = (startY + endY) / 2.0;

            // All four corners are tested before the centre, so on a rectangle under about 20 px
            // across a corner grab takes priority over moving the whole shape.
            if (isNearPoint(x, y, startX, startY, handleSize)) return 0; // Start corner
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2; // End corner
            if (isNearPoint(x, y, startX, endY, handleSize)) return 3; // Start-x / end-y corner
            if (isNearPoint(x, y, endX, startY, handleSize)) return 4; // End-x / start-y corner
            if (isNearPoint(x, y, midX, midY, handleSize)) return 1; // Middle

        } else if (tool instanceof CircleTool circle) {
            double cx = indexToScreenX((int)circle.getCenter().getX());
            double cy = priceToScreenY(circle.getCenter().getY());
            // The radii are added to pixel coordinates without conversion, so they are treated as
            // screen-pixel lengths.
            double rx = circle.getRadiusX();
            double ry = circle.getRadiusY();

            if (isNearPoint(x, y, cx, cy, handleSize)) return 1; // Center
            if (isNearPoint(x, y, cx + rx, cy, handleSize)) return 2; // Right edge
            // The top edge uses cy - ry because canvas Y grows downward.
            if (isNearPoint(x, y, cx, cy - ry, handleSize)) return 3; // Top edge

        } else if (tool instanceof ArrowTool arrowTool) {
            double startX = indexToScreenX((int)arrowTool.getStartPoint().getX());
            double startY = priceToScreenY(arrowTool.getStartPoint().getY());
            double endX = indexToScreenX((int)arrowTool.getEndPoint().getX());
            double endY = priceToScreenY(arrowTool.getEndPoint().getY());

            // Arrows expose no middle handle, so this branch never returns 1.
            if (isNearPoint(x, y, startX, startY, handleSize)) return 0; // Start handle
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2; // End handle

        } else if (tool instanceof ParallelChannel pChannel) {
            double startX = indexToScreenX((int)pChannel.getStartPoint().getX());
            double startY = priceToScreenY(pChannel.getStartPoint().getY());
            double alongEndX = indexToScreenX((int)pChannel.getEndPoint().getX());
            double alongEndY = priceToScreenY(pChannel.getEndPoint().getY());
            double midX = (startX + alongEndX) / 2.0;
            double midY = (startY + alongEndY) / 2.0;

            // Perpendicular handle at channel offset from midpoint
            double perpX, perpY;
            // When a price offset has been set, the offset handle sits straight above or below the
            // channel midpoint. For example, with start price 100, end price 110 and offset 5, the
            // handle is at price 110 at midX.
            if (pChannel.isOffsetInitialized() && pChannel.getPriceOffset() != 0) {
                double midPrice = (pChannel.getStartPoint().getY() + pChannel.getEndPoint().getY()) / 2.0;
                perpY = priceToScreenY(midPrice + pChannel.getPriceOffset());
                perpX = midX;
            } else {
                // Otherwise the handle lies along the unit normal of the base line, scaled by the
                // channel offset. For example, with dx=30, dy=40 and off=10, len is 50, so the
                // handle sits at midX-8, midY+6.
                double dx = alongEndX - startX;
                double dy = alongEndY - startY;
                double len = Math.sqrt(dx * dx + dy * dy);
                double off = pChannel.getChannelOffset();
                perpX = len > 0 ? midX - dy / len * off : midX;
                // A zero-length base line has no direction, so the offset is applied vertically
                // from the midpoint to avoid dividing by zero.
                perpY = len > 0 ? midY + dx / len * off : midY + off;
            }

            if (isNearPoint(x, y, startX, startY, handleSize)) return 0; // Start
            if (isNearPoint(x, y, midX, midY, handleSize)) return 1;     // Middle
            if (isNearPoint(x, y, alongEndX, alongEndY, handleSize)) return 2; // End
            // The offset handle is tested last, so if it falls within 10 px of the middle, the
            // middle handle (1) wins.
            if (isNearPoint(x, y, perpX, perpY, handleSize)) return 3;   // Perpendicular (parallel offset)

        } else if (tool instanceof TriangleTool triTool) {
            double startX = indexToScreenX((int)triTool.getStartPoint().getX());
            double startY = priceToScreenY(triTool.getStartPoint().getY());
            double endX = indexToScreenX((int)triTool.getEndPoint().getX());
            double endY = priceToScreenY(triTool.getEndPoint().getY());

            // Like the arrow branch, this branch exposes only the two anchors.
            if (isNearPoint(x, y, startX, startY, handleSize)) return 0; // Start handle
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2; // End handle

        } else if (tool instanceof ArrowLineTool aLineTool) {
            double startX = indexToScreenX((int)aLineTool.getStartPoint().getX());
            double startY = priceToScreenY(aLineTool.getStartPoint().getY());
            double endX = indexToScreenX((int)aLineTool.getEndPoint().getX());
            double endY = priceToScreenY(aLineTool.getEndPoint().getY());
            double midX = (startX + endX) / 2;
            double midY = (startY + endY) / 2;

            if (isNearPoint(x, y, startX, startY, handleSize)) return 0;
            if (isNearPoint(x, y, midX, midY, handleSize)) return 1;
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2;

        } else if (tool instanceof ArrowMarker aMarker) {
            double px = indexToScreenX((int)aMarker.getPosition().getX());
            double py = priceToScreenY(aMarker.getPosition().getY());
            // Single-point markers get a wider 15 px tolerance and only ever return 0, because the
            // one handle moves the whole marker.
            if (isNearPoint(x, y, px, py, handleSize + 5)) return 0;

        } else if (tool instanceof TextLabel txtLabel) {
            double px = indexToScreenX((int)txtLabel.getPosition().getX());
            double py = priceToScreenY(txtLabel.getPosition().getY());
            if (isNearPoint(x, y, px, py, handleSize + 5)) return 0;

        } else if (tool instanceof AngleLineTool aLine) {
            double startX = indexToScreenX((int)aLine.getStartPoint().getX());
            double startY = priceToScreenY(aLine.getStartPoint().getY());
            double endX = indexToScreenX((int)aLine.getEndPoint().getX());
            double endY = priceToScreenY(aLine.getEndPoint().getY());
            double midX = (startX + endX) / 2;
            double midY = (startY + endY) / 2;
            if (isNearPoint(x, y, startX, startY, handleSize)) return 0;
            if (isNearPoint(x, y, midX, midY, handleSize)) return 1;
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2;

        } else if (tool instanceof ArcTool arcT) {
            // Only the X coordinates are used, because the arc's handles are placed in a fixed
            // band at the top of the canvas rather than at the anchors' prices.
            double startX = indexToScreenX((int)arcT.getStartPoint().getX());
            double endX = indexToScreenX((int)arcT.getEndPoint().getX());
            double midX = (startX + endX) / 2;
            // Handles sit in the top band
            if (Math.abs(x - startX) < handleSize + 8 && y < 50 + handleSize + 8) return 0;
            if (Math.abs(x - endX) < handleSize + 8 && y < 50 + handleSize + 8) return 2;
            if (Math.abs(x - midX) < handleSize + 8 && y < 50 + handleSize + 8) return 1;
            // Click on the line itself (not just handles) = body drag
            if (arcT.hitTest(x, y, this)) return 1;

        } else if (tool instanceof ChannelTool chTool) {
            double startX = indexToScreenX((int)chTool.getStartPoint().getX());
            double startY = priceToScreenY(chTool.getStartPoint().getY());
            double endX = indexToScreenX((int)chTool.getEndPoint().getX());
            double endY = priceToScreenY(chTool.getEndPoint().getY());
            double midX = (startX + endX) / 2;
            double midY = (startY + endY) / 2;
            if (isNearPoint(x, y, startX, startY, handleSize)) return 0;
            if (isNearPoint(x, y, midX, midY, handleSize)) return 1;
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2;

        } else if (tool instanceof FreehandTool fhTool) {
            double startX = indexToScreenX((int)fhTool.getStartPoint().getX());
            double startY = priceToScreenY(fhTool.getStartPoint().getY());
            double endX = indexToScreenX((int)fhTool.getEndPoint().getX());
            double endY = priceToScreenY(fhTool.getEndPoint().getY());
            double midX = (startX + endX) / 2;
            double midY = (startY + endY) / 2;
            if (isNearPoint(x, y, startX, startY, handleSize)) return 0;
            if (isNearPoint(x, y, midX, midY, handleSize)) return 1;
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2;

        } else if (tool instanceof CalloutTool2 c2) {
            // The anchor is tested before the text band, so clicking the anchor itself returns 0
            // rather than 1.
            double startX = indexToScreenX((int)c2.getStartPoint().getX());
            double startY = priceToScreenY(c2.getStartPoint().getY());
            if (isNearPoint(x, y, startX, startY, handleSize)) return 0;
            // Horizontal band to the right of the anchor
            if (Math.abs(y - startY) < handleSize + 30 && x > startX) return 1;

        } else if (tool instanceof LabelTool lbl) {
            double px = indexToScreenX((int)lbl.getStartPoint().getX());
            double py = priceToScreenY(lbl.getStartPoint().getY());
            // Labels use the widest point tolerance, 20 px, and a hit moves the whole label.
            if (isNearPoint(x, y, px, py, handleSize + 10)) return 0;

        } else if (tool instanceof CalloutTool callout) {
            double startX = indexToScreenX((int)callout.getStartPoint().getX());
            double endX = indexToScreenX((int)callout.getEndPoint().getX());
            // The band is fixed at 30 px from the canvas top and does not depend on the callout's
            // prices; handles match when y is below 48.
            double topY = 30; // top band
            // Handles in the top band
            if (Math.abs(x - startX) < handleSize + 8 && y < topY + handleSize + 8) return 0;
            if (Math.abs(x - endX) < handleSize + 8 && y < topY + handleSize + 8) return 2;
            // The middle handle's X is computed inline as the average of the two anchor X values.
            if (Math.abs(x - (startX + endX) / 2) < handleSize + 8 && y < topY + handleSize + 8) return 1;
            // Anywhere on the tool = body drag
            if (callout.hitTest(x, y, this)) return 1;

        } else if (tool instanceof FibonacciFanTool fanTool) {
            double startX = indexToScreenX((int)fanTool.getStartPoint().getX());
            double startY = priceToScreenY(fanTool.getStartPoint().getY());
            double endX = indexToScreenX((int)fanTool.getEndPoint().getX());
            double endY = priceToScreenY(fanTool.getEndPoint().getY());
            double midX = (startX + endX) / 2.0;
            double midY = (startY + endY) / 2.0;

            // These two-anchor tools all share the start, middle and end layout, tested in that
            // order.
            if (isNearPoint(x, y, startX, startY, handleSize)) return 0; // Start handle
            if (isNearPoint(x, y, midX, midY, handleSize)) return 1;     // Move all
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2;     // End handle

        } else if (tool instanceof FibonacciArcTool arcTool) {
            double startX = indexToScreenX((int)arcTool.getStartPoint().getX());
            double startY = priceToScreenY(arcTool.getStartPoint().getY());
            double endX = indexToScreenX((int)arcTool.getEndPoint().getX());
            double endY = priceToScreenY(arcTool.getEndPoint().getY());
            double midX = (startX + endX) / 2.0;
            double midY = (startY + endY) / 2.0;

            if (isNearPoint(x, y, startX, startY, handleSize)) return 0;
            if (isNearPoint(x, y, midX, midY, handleSize)) return 1;
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2;

        } else if (tool instanceof ExtendedSegmentTool segTool) {
            double startX = indexToScreenX((int)segTool.getStartPoint().getX());
            double startY = priceToScreenY(segTool.getStartPoint().getY());
            double endX = indexToScreenX((int)segTool.getEndPoint().getX());
            double endY = priceToScreenY(segTool.getEndPoint().getY());
            double midX = (startX + endX) / 2.0;
            double midY = (startY + endY) / 2.0;

            if (isNearPoint(x, y, startX, startY, handleSize)) return 0; // Start
            if (isNearPoint(x, y, midX, midY, handleSize)) return 1;     // Move
            if (isNearPoint(x, y, endX, endY, handleSize)) return 2;     // End
        }

        // Also returned when the type matched a branch but every distance check failed; for
        // example, with a CalloutTool2, a click to the left of the anchor that misses it.
        return -1; // No handle hit
    }

}
