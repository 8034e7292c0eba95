/*
 * Keeps the finished drawing tools of a candle chart and re-anchors them to candles when the
 * candle list changes. finishDrawing commits the tool being drawn, records the candle time under
 * each of its anchor x indices, resets the drawing state, redraws and notifies the main
 * controller. recalculateDrawingToolsIndices later maps each recorded time back to the nearest
 * index in the current candles and writes it into the tool's x coordinate while keeping y. The
 * candles, drawingTools and toolTimestamps fields are shared by all of these steps, and the
 * selection helpers hit-test tools in list order.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.controller.MainController;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;

/**
 * Tool x coordinates are treated as candle indices throughout, so a tool's x value is meaningful
 * only against the candle list that was loaded when it was placed or last re-anchored.
 */
public class SimpleChartController {

    /**
     * Injected from FXML. Every cursor change checks it for null, so the drawing methods also work
     * before injection.
     */
    @FXML private AnchorPane chartPane;

    /**
     * Read only by notifyDrawingCompleted, which reaches it through reflection. A null value means
     * no notification is sent.
     */
    private MainController mainController;

    // ===== DATA =====
    private List<OhlcData> candles = new ArrayList<>();

    // ===== DRAWING =====
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    /**
     * The tool being drawn. It is not part of drawingTools until finishDrawing adds it.
     */
    private DrawingTool currentDrawingTool = null;
    /**
     * Reset to null together with the other drawing fields whenever a drawing is finished or
     * cancelled.
     */
    private String currentDrawingMode = null;
    /**
     * Must be true for finishDrawing to commit currentDrawingTool. Otherwise the tool is dropped
     * during the reset.
     */
    private boolean isDrawingMode = false;
    /**
     * Cleared on finish and on cancel, so no start point carries over into the next drawing.
     */
    private Point2D drawingStartPoint = null;
    /** Candle timestamps of each tool's anchor points, used to re-anchor tools when data changes. */
    private final Map<DrawingTool, List<LocalDateTime>> toolTimestamps = new HashMap<>();

    /**
     * The hit-test coordinates are chart coordinates, and the controller is passed in so a tool
     * can convert between them and its own points.
     */
    public interface DrawingTool {
        void draw(GraphicsContext gc, SimpleChartController controller);

        /**
         * Check if mouse point (in chart coordinates) hits this tool.
         * @return true if tool should be selected
         */
        boolean hitTest(double px, double py, SimpleChartController controller);

        /** Mark this tool as selected/deselected. */
        void setSelected(boolean selected);

        /** Check if tool is currently selected. */
        boolean isSelected();

        /** Human readable type name for debugging. */
        String getToolType();

        /** Whether the tool is drawn on the background. Default = false. */
        default boolean isDrawAsBackground() { return false; }

        /** Set background mode; ignored by default. */
        default void setDrawAsBackground(boolean v) {}
    }

    /**
     * Commits a tool only when one exists and drawing mode is on. In every case it resets the
     * drawing state, restores the default cursor, redraws and notifies the main controller.
     */
    private void finishDrawing() {
        if (currentDrawingTool != null && isDrawingMode) {
            // The channel receives the controller before it is stored, so initPriceOffset runs
            // while the chart state it was drawn against is still in place.
            if (currentDrawingTool instanceof ParallelChannel ch) {
                ch.initPriceOffset(this);
            }
            // Tools are appended, so list order is creation order, and the selection helpers rely
            // on that order.
            drawingTools.add(currentDrawingTool);
            // Runs after the tool is added, using the candles present at this moment, so a later
            // data reload can put the tool back on the same times.
            saveToolTimestamps(currentDrawingTool);
            System.out.println("✅ Drawing finished: " + currentDrawingTool.getToolType() + " (Total: " + drawingTools.size() + ")");
        }
        currentDrawingTool = null;
        isDrawingMode = false;
        currentDrawingMode = null;
        drawingStartPoint = null;
        if (chartPane != null) setChartCursor(Cursor.DEFAULT);
        // Runs after the reset, so the redraw sees no current tool.
        redrawAll();
        // Notify main controller that drawing is completed
        notifyDrawingCompleted();
    }
    
    /**
     * Notify main controller that drawing is completed.
     */
    private void notifyDrawingCompleted() {
        // Looks up a public no-argument onDrawingCompleted on the controller's runtime class. A
        // missing method, an access failure or an exception thrown inside the method is swallowed,
        // so drawing never fails because of the notification.
        if (mainController != null) {
            try {
                // Called by reflection
                mainController.getClass().getMethod("onDrawingCompleted").invoke(mainController);
            } catch (Exception e) {
                // Silently ignore - main controller may not have this method
            }
        }
    }

    /**
     * The first matching instanceof branch wins, so a type that also matches a later branch is
     * handled by the earlier one. Two-anchor tools store start then end, one-anchor tools store
     * one time, and any other type stores an empty list that the recalculation skips.
     */
    private void saveToolTimestamps(DrawingTool tool) {
        List<LocalDateTime> timestamps = new ArrayList<>();

        if (tool instanceof TrendLine tl) {
            // The cast truncates toward zero, so x = 12.7 reads candle 12 and x = -0.5 reads
            // candle 0. getTimestampForIndex then clamps the result into range.
            timestamps.add(getTimestampForIndex((int) tl.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) tl.getEndPoint().getX()));
        } else if (tool instanceof HorizontalLine) {
            // Stores the current time rather than a candle time. recalculateDrawingToolsIndices
            // has no HorizontalLine branch, so this entry is never read back.
            timestamps.add(LocalDateTime.now());
        } else if (tool instanceof VerticalLine vl) {
            timestamps.add(getTimestampForIndex(vl.getIndex()));
        } else if (tool instanceof RayLine rl) {
            timestamps.add(getTimestampForIndex((int) rl.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) rl.getEndPoint().getX()));
        } else if (tool instanceof CircleTool ct) {
            timestamps.add(getTimestampForIndex((int) ct.getCenter().getX()));
        } else if (tool instanceof ArrowTool al) {
            timestamps.add(getTimestampForIndex((int) al.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) al.getEndPoint().getX()));
        } else if (tool instanceof ParallelChannel pc) {
            timestamps.add(getTimestampForIndex((int) pc.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) pc.getEndPoint().getX()));
        } else if (tool instanceof TriangleTool tt) {
            timestamps.add(getTimestampForIndex((int) tt.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) tt.getEndPoint().getX()));
        } else if (tool instanceof ArrowLineTool al) {
            timestamps.add(getTimestampForIndex((int) al.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) al.getEndPoint().getX()));
        } else if (tool instanceof ArrowMarker am) {
            timestamps.add(getTimestampForIndex((int) am.getPosition().getX()));
        } else if (tool instanceof TextLabel tl) {
            timestamps.add(getTimestampForIndex((int) tl.getPosition().getX()));
        } else if (tool instanceof AngleLineTool al) {
            timestamps.add(getTimestampForIndex((int) al.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) al.getEndPoint().getX()));
        } else if (tool instanceof ArcTool at) {
            timestamps.add(getTimestampForIndex((int) at.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) at.getEndPoint().getX()));
        } else if (tool instanceof ChannelTool ct) {
            timestamps.add(getTimestampForIndex((int) ct.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) ct.getEndPoint().getX()));
        } else if (tool instanceof FreehandTool ft) {
            timestamps.add(getTimestampForIndex((int) ft.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) ft.getEndPoint().getX()));
        } else if (tool instanceof CalloutTool2 ct) {
            timestamps.add(getTimestampForIndex((int) ct.getStartPoint().getX()));
        } else if (tool instanceof LabelTool lt) {
            timestamps.add(getTimestampForIndex((int) lt.getStartPoint().getX()));
        } else if (tool instanceof CalloutTool ct) {
            timestamps.add(getTimestampForIndex((int) ct.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) ct.getEndPoint().getX()));
        } else if (tool instanceof FibonacciFanTool ff) {
            timestamps.add(getTimestampForIndex((int) ff.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) ff.getEndPoint().getX()));
        } else if (tool instanceof FibonacciArcTool fa) {
            timestamps.add(getTimestampForIndex((int) fa.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) fa.getEndPoint().getX()));
        } else if (tool instanceof ExtendedSegmentTool et) {
            timestamps.add(getTimestampForIndex((int) et.getStartPoint().getX()));
            timestamps.add(getTimestampForIndex((int) et.getEndPoint().getX()));
        }

        // Replaces any earlier entry for the same tool object, so saving again overwrites the old
        // anchors.
        toolTimestamps.put(tool, timestamps);
    }

    /**
     * Clamps the index into the candle range. With 100 candles, -3 becomes 0 and 150 becomes 99.
     */
    private LocalDateTime getTimestampForIndex(int index) {
        // With no candles, every anchor gets the nowBrokerTime() value instead of a candle time.
        if (candles == null || candles.isEmpty()) return nowBrokerTime();
        if (index < 0) index = 0;
        if (index >= candles.size()) index = candles.size() - 1;
        OhlcData candle = candles.get(index);
        // A candle without a time also falls back to nowBrokerTime().
        return candle.getTime() != null ? candle.getTime() : nowBrokerTime();
    }

    /**
     * Scans the candles for the time nearest the target and returns its index. It returns 0 when
     * there are no candles or the timestamp is null, so such anchors snap to the first candle.
     */
    private int getIndexForTimestamp(LocalDateTime timestamp) {
        if (candles == null || candles.isEmpty() || timestamp == null) return 0;

        // Because the comparison below is strict, a tie keeps the earlier candle.
        int bestIndex = 0;
        long minDiff = Long.MAX_VALUE;
        for (int i = 0; i < candles.size(); i++) {
            LocalDateTime t = candles.get(i).getTime();
            if (t == null) continue;
            // Duration.between is negative when t is after the timestamp, so abs makes candles
            // before and after comparable. getSeconds drops fractions of a second.
            long diff = Math.abs(Duration.between(t, timestamp).getSeconds());
            if (diff < minDiff) {
                minDiff = diff;
                bestIndex = i;
            }
            // With candles at 10:00, 10:05 and 10:10 and a target of 10:06, the differences are
            // 360, 60 and 240 seconds. At 10:10 the candle is past the target and 240 > 60, so the
            // loop stops and index 1 is returned. The early stops assume ascending times.
            if (diff <= 1) break; // exact match (within 1 sec)
            // Past the timestamp and moving away from it: stop.
            if (t.isAfter(timestamp) && diff > minDiff) break;
        }
        return bestIndex;
    }

    /**
     * Must run after candles holds the new data, since it reads candles. It only rewrites x
     * indices and keeps each y, and it does not redraw, so the caller has to redraw afterwards.
     */
    public void recalculateDrawingToolsIndices() {
        System.out.println("🔄 Recalculating drawing tools indices for new data...");
        for (DrawingTool tool : drawingTools) {
            List<LocalDateTime> timestamps = toolTimestamps.get(tool);
            // Skips tools with no saved anchors, such as types that saveToolTimestamps does not
            // recognise.
            if (timestamps == null || timestamps.isEmpty()) continue;

            // Each tool is updated inside its own try block, so a failure on one tool leaves the
            // remaining tools to be processed.
            try {
                // The branch order mirrors saveToolTimestamps, so each timestamp list is read by
                // the same tool type that wrote it. The size checks keep get(1) from running on a
                // one-entry list.
                if (tool instanceof TrendLine tl && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    tl.setStartPoint(new Point2D(i1, tl.getStartPoint().getY()));
                    tl.setEndPoint(new Point2D(i2, tl.getEndPoint().getY()));
                } else if (tool instanceof VerticalLine vl && timestamps.size() >= 1) {
                    int i = getIndexForTimestamp(timestamps.get(0));
                    vl.setIndex(i);
                } else if (tool instanceof RayLine rl && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    rl.setStartPoint(new Point2D(i1, rl.getStartPoint().getY()));
                    rl.setEndPoint(new Point2D(i2, rl.getEndPoint().getY()));
                } else if (tool instanceof CircleTool ct && timestamps.size() >= 1) {
                    int i = getIndexForTimestamp(timestamps.get(0));
                    ct.setCenter(new Point2D(i, ct.getCenter().getY()));
                } else if (tool instanceof ArrowTool al && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    al.setStartPoint(new Point2D(i1, al.getStartPoint().getY()));
                    al.setEndPoint(new Point2D(i2, al.getEndPoint().getY()));
                } else if (tool instanceof ParallelChannel pc && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    pc.setStartPoint(new Point2D(i1, pc.getStartPoint().getY()));
                    pc.setEndPoint(new Point2D(i2, pc.getEndPoint().getY()));
                } else if (tool instanceof TriangleTool tt && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    tt.setStartPoint(new Point2D(i1, tt.getStartPoint().getY()));
                    tt.setEndPoint(new Point2D(i2, tt.getEndPoint().getY()));
                } else if (tool instanceof ArrowLineTool al && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    al.setStartPoint(new Point2D(i1, al.getStartPoint().getY()));
                    al.setEndPoint(new Point2D(i2, al.getEndPoint().getY()));
                } else if (tool instanceof ArrowMarker am && timestamps.size() >= 1) {
                    int i = getIndexForTimestamp(timestamps.get(0));
                    am.setPosition(new Point2D(i, am.getPosition().getY()));
                } else if (tool instanceof TextLabel tl && timestamps.size() >= 1) {
                    int i = getIndexForTimestamp(timestamps.get(0));
                    tl.setPosition(new Point2D(i, tl.getPosition().getY()));
                } else if (tool instanceof AngleLineTool al && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    al.setStartPoint(new Point2D(i1, al.getStartPoint().getY()));
                    al.setEndPoint(new Point2D(i2, al.getEndPoint().getY()));
                } else if (tool instanceof ArcTool at && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    at.setStartPoint(new Point2D(i1, at.getStartPoint().getY()));
                    at.setEndPoint(new Point2D(i2, at.getEndPoint().getY()));
                } else if (tool instanceof ChannelTool ct && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    ct.setStartPoint(new Point2D(i1, ct.getStartPoint().getY()));
                    ct.setEndPoint(new Point2D(i2, ct.getEndPoint().getY()));
                } else if (tool instanceof FreehandTool ft && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    ft.setStartPoint(new Point2D(i1, ft.getStartPoint().getY()));
                    ft.setEndPoint(new Point2D(i2, ft.getEndPoint().getY()));
                } else if (tool instanceof CalloutTool2 ct && timestamps.size() >= 1) {
                    int i = getIndexForTimestamp(timestamps.get(0));
                    ct.setStartPoint(new Point2D(i, ct.getStartPoint().getY()));
                } else if (tool instanceof LabelTool lt && timestamps.size() >= 1) {
                    int i = getIndexForTimestamp(timestamps.get(0));
                    lt.setStartPoint(new Point2D(i, lt.getStartPoint().getY()));
                } else if (tool instanceof CalloutTool ct && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    ct.setStartPoint(new Point2D(i1, ct.getStartPoint().getY()));
                    ct.setEndPoint(new Point2D(i2, ct.getEndPoint().getY()));
                } else if (tool instanceof FibonacciFanTool ff && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    ff.setStartPoint(new Point2D(i1, ff.getStartPoint().getY()));
                    ff.setEndPoint(new Point2D(i2, ff.getEndPoint().getY()));
                } else if (tool instanceof FibonacciArcTool fa && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    fa.setStartPoint(new Point2D(i1, fa.getStartPoint().getY()));
                    fa.setEndPoint(new Point2D(i2, fa.getEndPoint().getY()));
                } else if (tool instanceof ExtendedSegmentTool et && timestamps.size() >= 2) {
                    int i1 = getIndexForTimestamp(timestamps.get(0));
                    int i2 = getIndexForTimestamp(timestamps.get(1));
                    et.setStartPoint(new Point2D(i1, et.getStartPoint().getY()));
                    et.setEndPoint(new Point2D(i2, et.getEndPoint().getY()));
                }
            } catch (Exception e) {
                // Only the exception message is printed. The tool keeps whatever coordinates were
                // set before the failure.
                System.err.println("⚠️ Error updating tool indices: " + e.getMessage());
            }
        }
        System.out.println("✅ Drawing tools indices recalculated for " + drawingTools.size() + " tools");
    }

    /**
     * Cancel current drawing.
     */
    private void cancelDrawing() {
        // Drops the tool being drawn without adding it or saving timestamps. Unlike finishDrawing,
        // it also deselects every tool and does not notify the main controller.
        currentDrawingTool = null;
        isDrawingMode = false;
        currentDrawingMode = null;
        drawingStartPoint = null;
        if (chartPane != null) {
            setChartCursor(Cursor.DEFAULT);
        }
        // Deselect everything when canceling
        for (DrawingTool tool : drawingTools) {
            // Cancelling clears the selection on every stored tool.
            tool.setSelected(false);
        }
        // Redraws after the reset and deselection, so no unfinished tool or selection mark is
        // left.
        redrawAll();
    }

    /**
     * Try to select a drawing tool under the mouse cursor.
     */
    private void selectDrawingToolAt(double px, double py) {
        // First deselect all
        for (DrawingTool t : drawingTools) {
            // Clearing every tool first guarantees that at most one tool is selected afterwards.
            t.setSelected(false);
        }

        // Select the first tool under cursor
        for (DrawingTool t : drawingTools) {
            // The first hit in list order is chosen, which is the earliest-added tool among those
            // under the point. redrawAll is called only in this branch.
            if (t.hitTest(px, py, this)) {
                t.setSelected(true);
                System.out.println("✅ Selected: " + t.getToolType());
                redrawAll();
                return;
            }
        }
    }

    /**
     * Find the first tool under cursor, or null.
     */
    private DrawingTool findDrawingToolAt(double px, double py) {
        // Uses the same list order as selectDrawingToolAt but changes no selection state. It
        // returns null when no tool reports a hit.
        for (DrawingTool t : drawingTools) {
            if (t.hitTest(px, py, this)) {
                return t;
            }
        }
        return null;
    }

}
