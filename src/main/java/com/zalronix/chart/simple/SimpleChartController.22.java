/*
 * Holds the drawing tools, indicators and theme of a candlestick chart, and lets the user add,
 * edit, delete and draw them. Tools live in drawingTools, with a parallel map of timestamps, and
 * every add, remove, clear or delete updates both before calling redrawAll. moveToolHandle is
 * driven by pointer drags: editingTool and dragHandle pick the shape and the part to change, and
 * dragStartX/dragStartY hold the last pointer position for whole-shape moves. Indicators are
 * calculated on the current candles when added, and oscillator indicators get their own window.
 * Additions and removals are also logged through JournalService under the chart's symbol.
 */
package com.zalronix.chart.simple;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.service.JournalService;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TextInputDialog;
import javafx.scene.paint.Color;

public class SimpleChartController {

    // Indicator types
    public enum IndicatorPlacement {
        OVERLAY,
        /**
         * addIndicator gives indicators with this placement their own window through
         * setupOscillatorWindow, and removeIndicator drops that window again; OVERLAY indicators
         * get no window.
         */
        OSCILLATOR
    }

    /**
     * Drawing Tool interface
     */
    public interface DrawingTool {
        /**
         * The controller is passed in so that each tool can query the chart while painting itself.
         */
        void draw(GraphicsContext gc, SimpleChartController controller);
        /**
         * Takes screen coordinates and reports whether that point touches the tool, which is how a
         * tool under the pointer is found.
         */
        boolean hitTest(double x, double y, SimpleChartController controller);
        void setSelected(boolean selected);
        boolean isSelected();
        String getToolType();
        /**
         * drawDrawingTools paints tools that return true in a first pass, beneath all other tools;
         * the default is false.
         */
        default boolean isDrawAsBackground() {
            return false;
        }

        /**
         * The default setter does nothing, so a tool that does not override both methods always
         * stays in the foreground pass.
         */
        default void setDrawAsBackground(boolean v) {
        }
    }

    /**
     * Candle series that addIndicator passes to Indicator.calculate; an empty list is passed on as
     * it is.
     */
    private List<OhlcData> candles = new ArrayList<>();

    // Interaction state
    private double dragStartX, dragStartY;

    // Drawing tools
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    /**
     * The tool being drawn right now; drawDrawingTools paints it only while isDrawingMode is true,
     * after all stored tools.
     */
    private DrawingTool currentDrawingTool = null;
    private boolean isDrawingMode = false;
    /**
     * Per-tool timestamps kept in step with drawingTools: each method here that adds or removes a
     * tool also adds or removes its entry. Keys are the tool objects themselves, so lookups follow
     * the tools' equals and hashCode.
     */
    private final Map<DrawingTool, List<LocalDateTime>> toolTimestamps = new HashMap<>();

    // Indicators
    private final List<Indicator> activeIndicators = new ArrayList<>();
    /**
     * removeIndicator drops every window whose indicator list contains the removed indicator.
     */
    private final List<OscillatorWindow> oscillatorWindows = new ArrayList<>();

    // Theme
    private Color backgroundColor = Color.WHITE;

    // Tool editing state
    private DrawingTool editingTool = null;
    /**
     * Handle being dragged; any negative value means none, and moveToolHandle then returns without
     * changes. In most tools 0 is the start point, 1 moves the whole shape and 2 is the end point;
     * rectangles, circles and parallel channels give 3 and 4 extra meanings.
     */
    private int dragHandle = -1;

    /**
     * Symbol named in journal entries; when it is null, entries use "N/A" instead.
     */
    private String symbol = "EURUSD";

    /**
     * Converts the pointer to a candle index and a price, then changes the editing tool according
     * to its type and handle. Type checks run in order and the first match wins, so a type tested
     * earlier never reaches a later branch even if it would also match.
     */
    private void moveToolHandle(double x, double y) {
        if (editingTool == null || dragHandle < 0) return;

        int newIdx = getCandleIndexAtX(x);
        double newPrice = getPriceAtY(y);
        Point2D newPoint = new Point2D(newIdx, newPrice);

        if (editingTool instanceof TrendLine) {
            TrendLine t = (TrendLine) editingTool;
            if (dragHandle == 0) {
                t.setStartPoint(newPoint);
            } else if (dragHandle == 1) {
                double dx = x - dragStartX;
                double dy = y - dragStartY;
                // Handle 1 shifts the shape by the candle and price difference since the previous
                // pointer position: if dragStartX maps to candle 10 and x to candle 13, and the
                // price goes from 1.1000 to 1.1050, both points move by 3 candles and 0.0050.
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = t.getStartPoint();
                Point2D p2 = t.getEndPoint();
                t.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                t.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY() + dPrice));
                // Resetting the drag start makes the next event apply only its own difference;
                // without it the whole distance since the press would be added again on every
                // event and the shape would run away from the pointer.
                dragStartX = x;
                dragStartY = y;
            } else if (dragHandle == 2) {
                t.setEndPoint(newPoint);
            }
        } else if (editingTool instanceof HorizontalLine) {
            ((HorizontalLine) editingTool).setPrice(newPrice);
        } else if (editingTool instanceof VerticalLine) {
            ((VerticalLine) editingTool).setIndex(newIdx);
        } else if (editingTool instanceof RectangleTool) {
            RectangleTool r = (RectangleTool) editingTool;
            if (dragHandle == 0) {
                r.setStartPoint(newPoint);
            } else if (dragHandle == 1) {
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = r.getStartPoint();
                Point2D p2 = r.getEndPoint();
                r.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                r.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            } else if (dragHandle == 2) {
                r.setEndPoint(newPoint);
            } else if (dragHandle == 3) {
                // Handle 3 moves the corner at (start index, end price), keeping start price and
                // end index. With start (10, 1.20), end (20, 1.10) and the pointer at (8, 1.05),
                // the box becomes start (8, 1.20), end (20, 1.05).
                Point2D p1 = r.getStartPoint();
                Point2D p2 = r.getEndPoint();
                r.setStartPoint(new Point2D(newIdx, p1.getY()));
                r.setEndPoint(new Point2D(p2.getX(), newPrice));
            } else if (dragHandle == 4) {
                // Handle 4 moves the other free corner, at (end index, start price), in the same
                // way.
                Point2D p1 = r.getStartPoint();
                Point2D p2 = r.getEndPoint();
                r.setStartPoint(new Point2D(p1.getX(), newPrice));
                r.setEndPoint(new Point2D(newIdx, p2.getY()));
            }
        } else if (editingTool instanceof CircleTool) {
            CircleTool c = (CircleTool) editingTool;
            // Circles have no handle 0; handle 1 moves the centre, while handles 2 and 3 set the
            // radii.
            if (dragHandle == 1) {
                c.setCenter(newPoint);
            } else if (dragHandle == 2) {
                // Radii are kept in screen pixels, measured from the screen position of the
                // centre, whose index is cut to an int first: a centre at x 200 and a pointer at x
                // 170 give radiusX 30. A perfect circle copies the new radius to the other axis.
                double newRadX = Math.abs(x - indexToScreenX((int)c.getCenter().getX()));
                c.setRadiusX(newRadX);
                if (c.isPerfectCircle()) c.setRadiusY(c.getRadiusX());
            } else if (dragHandle == 3) {
                double newRadY = Math.abs(y - priceToScreenY(c.getCenter().getY()));
                c.setRadiusY(newRadY);
                if (c.isPerfectCircle()) c.setRadiusX(c.getRadiusY());
            }
        } else if (editingTool instanceof ArrowTool) {
            ArrowTool a = (ArrowTool) editingTool;
            if (dragHandle == 0) a.setStartPoint(newPoint);
            else if (dragHandle == 2) a.setEndPoint(newPoint);
        } else if (editingTool instanceof ParallelChannel) {
            ParallelChannel p = (ParallelChannel) editingTool;
            if (dragHandle == 0) {
                p.setStartPoint(newPoint);
            } else if (dragHandle == 1) {
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = p.getStartPoint();
                Point2D p2 = p.getEndPoint();
                p.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                p.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            } else if (dragHandle == 2) {
                p.setEndPoint(newPoint);
            } else if (dragHandle == 3) {
                // Handle 3 sets the parallel line's offset from the midpoint of the two anchor
                // prices: anchors at 100 and 110 give a base of 105, so a pointer at price 112
                // sets the offset to 7 and one at 101 sets it to -4.
                double basePrice = (p.getStartPoint().getY() + p.getEndPoint().getY()) / 2;
                p.setPriceOffset(getPriceAtY(y) - basePrice);
            }
        } else if (editingTool instanceof TriangleTool) {
            TriangleTool t = (TriangleTool) editingTool;
            if (dragHandle == 0) t.setStartPoint(newPoint);
            else if (dragHandle == 2) t.setEndPoint(newPoint);
        } else if (editingTool instanceof ArrowLineTool) {
            ArrowLineTool al = (ArrowLineTool) editingTool;
            if (dragHandle == 0) al.setStartPoint(newPoint);
            else if (dragHandle == 1) {
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = al.getStartPoint();
                Point2D p2 = al.getEndPoint();
                al.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                al.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            } else if (dragHandle == 2) al.setEndPoint(newPoint);
        } else if (editingTool instanceof ArrowMarker) {
            ((ArrowMarker) editingTool).setPosition(newPoint);
        } else if (editingTool instanceof TextLabel) {
            ((TextLabel) editingTool).setPosition(newPoint);
        } else if (editingTool instanceof AngleLineTool) {
            AngleLineTool a = (AngleLineTool) editingTool;
            if (dragHandle == 0) a.setStartPoint(newPoint);
            else if (dragHandle == 1) {
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = a.getStartPoint();
                Point2D p2 = a.getEndPoint();
                a.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                a.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            } else if (dragHandle == 2) a.setEndPoint(newPoint);
        } else if (editingTool instanceof ArcTool) {
            ArcTool a = (ArcTool) editingTool;
            // Arc handles change only the candle index and keep each point's price; the move
            // handle shifts horizontally and so updates dragStartX alone.
            if (dragHandle == 0) a.setStartPoint(new Point2D(newIdx, a.getStartPoint().getY()));
            else if (dragHandle == 1) {
                int dIdx = newIdx - getCandleIndexAtX(dragStartX);
                Point2D p1 = a.getStartPoint();
                Point2D p2 = a.getEndPoint();
                a.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY()));
                a.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY()));
                dragStartX = x;
            } else if (dragHandle == 2) a.setEndPoint(new Point2D(newIdx, a.getEndPoint().getY()));
        } else if (editingTool instanceof ChannelTool) {
            ChannelTool c = (ChannelTool) editingTool;
            if (dragHandle == 0) c.setStartPoint(newPoint);
            else if (dragHandle == 1) {
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = c.getStartPoint();
                Point2D p2 = c.getEndPoint();
                c.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                c.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            } else if (dragHandle == 2) c.setEndPoint(newPoint);
        } else if (editingTool instanceof TwoPointTool) {
            TwoPointTool tp = (TwoPointTool) editingTool;
            if (dragHandle == 0) tp.setStartPoint(newPoint);
            else if (dragHandle == 1) {
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = tp.getStartPoint();
                Point2D p2 = tp.getEndPoint();
                tp.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                tp.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            } else if (dragHandle == 2) tp.setEndPoint(newPoint);
        } else if (editingTool instanceof FreehandTool) {
            FreehandTool f = (FreehandTool) editingTool;
            // Only the start point is shifted for freehand tools; the end point is left as it is.
            if (dragHandle == 0) f.setStartPoint(newPoint);
            else if (dragHandle == 1) {
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = f.getStartPoint();
                f.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            }
        } else if (editingTool instanceof LabelTool) {
            LabelTool l = (LabelTool) editingTool;
            // Both handles 0 and 1 move the label by the pointer difference, so neither of them
            // resizes it.
            if (dragHandle == 0 || dragHandle == 1) {
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = l.getStartPoint();
                l.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            }
        } else if (editingTool instanceof CalloutTool) {
            CalloutTool c = (CalloutTool) editingTool;
            // Like the arc, the callout's handles change only candle indexes and keep prices.
            if (dragHandle == 0) c.setStartPoint(new Point2D(newIdx, c.getStartPoint().getY()));
            else if (dragHandle == 1) {
                int dIdx = newIdx - getCandleIndexAtX(dragStartX);
                Point2D p1 = c.getStartPoint();
                Point2D p2 = c.getEndPoint();
                c.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY()));
                c.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY()));
                dragStartX = x;
            } else if (dragHandle == 2) c.setEndPoint(new Point2D(newIdx, c.getEndPoint().getY()));
        } else if (editingTool instanceof FibonacciFanTool) {
            FibonacciFanTool fan = (FibonacciFanTool) editingTool;
            if (dragHandle == 0) {
                fan.setStartPoint(newPoint);
            } else if (dragHandle == 1) {
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = fan.getStartPoint();
                Point2D p2 = fan.getEndPoint();
                fan.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                fan.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            } else if (dragHandle == 2) {
                fan.setEndPoint(newPoint);
            }
        } else if (editingTool instanceof FibonacciArcTool) {
            FibonacciArcTool arc = (FibonacciArcTool) editingTool;
            if (dragHandle == 0) {
                arc.setStartPoint(newPoint);
            } else if (dragHandle == 1) {
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = arc.getStartPoint();
                Point2D p2 = arc.getEndPoint();
                arc.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                arc.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            } else if (dragHandle == 2) {
                arc.setEndPoint(newPoint);
            }
        } else if (editingTool instanceof ExtendedSegmentTool) {
            ExtendedSegmentTool seg = (ExtendedSegmentTool) editingTool;
            if (dragHandle == 0) {
                seg.setStartPoint(newPoint);
            } else if (dragHandle == 1) { // Move
                int dIdx = getCandleIndexAtX(x) - getCandleIndexAtX(dragStartX);
                double dPrice = getPriceAtY(y) - getPriceAtY(dragStartY);
                Point2D p1 = seg.getStartPoint();
                Point2D p2 = seg.getEndPoint();
                seg.setStartPoint(new Point2D(p1.getX() + dIdx, p1.getY() + dPrice));
                seg.setEndPoint(new Point2D(p2.getX() + dIdx, p2.getY() + dPrice));
                dragStartX = x;
                dragStartY = y;
            } else if (dragHandle == 2) {
                seg.setEndPoint(newPoint);
            }
        }

        // Timestamps are saved again after every move so that the stored entry follows the tool's
        // new position; the repaint follows.
        if (editingTool != null) {
            saveToolTimestamps(editingTool); // Update timestamp while moving
        }

        redrawAll();
    }

    /**
     * A square box test, not a distance: both axis differences must be strictly below tolerance.
     * With tolerance 5, an offset of (4, 4) passes although it lies about 5.66 away, while (5, 0)
     * fails.
     */
    private boolean isNearPoint(double x1, double y1, double x2, double y2, double tolerance) {
        return Math.abs(x1 - x2) < tolerance && Math.abs(y1 - y2) < tolerance;
    }

    private void drawDrawingTools(GraphicsContext gc) {
        // Without a graphics context, nothing is painted.
        if (gc == null) return;

        // Draw background tools first
        for (DrawingTool tool : drawingTools) {
            if (tool.isDrawAsBackground()) {
                tool.draw(gc, this);
            }
        }

        // Draw normal tools
        for (DrawingTool tool : drawingTools) {
            if (!tool.isDrawAsBackground()) {
                tool.draw(gc, this);
            }
        }

        // Draw current tool being drawn
        if (currentDrawingTool != null && isDrawingMode) {
            // Painted last so that the shape being drawn sits above every stored tool.
            currentDrawingTool.draw(gc, this);
        }
    }

    /**
     * Blocks until the dialog closes, and JavaFX requires showAndWait to run on the application
     * thread. The field starts filled with "Text"; cancelling returns null.
     */
    private String showTextInputDialog() {
        TextInputDialog dialog = new TextInputDialog("Text");
        dialog.setTitle("Add Text");
        dialog.setHeaderText("Enter text to display on chart:");
        dialog.setContentText("Text:");

        java.util.Optional<String> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Returns the live list, not a copy, so changes made through it skip timestamp upkeep, journal
     * logging and the redraw.
     */
    public List<DrawingTool> getDrawingTools() {
        return drawingTools;
    }

    public int getDrawingToolsCount() {
        return drawingTools.size();
    }

    public boolean hasDrawingTools() {
        return !drawingTools.isEmpty();
    }

    public void clearAllDrawings() {
        // Both the list and the timestamps are emptied; unlike removeDrawingTool, no journal entry
        // is written.
        drawingTools.clear();
        toolTimestamps.clear();
        System.out.println("🧹 All drawing tools cleared");
        redrawAll();
    }

    public void deleteSelectedDrawings() {
        // Timestamps are removed first, while the selected tools are still in the list to be
        // found; removeIf then drops the same tools. No journal entry is written.
        drawingTools.stream()
                .filter(DrawingTool::isSelected)
                .forEach(toolTimestamps::remove);
        drawingTools.removeIf(DrawingTool::isSelected);
        System.out.println("🗑️ Selected drawing tools deleted");
        redrawAll();
    }

    public void addDrawingTool(DrawingTool tool) {
        // Null is ignored; otherwise the tool is stored, its timestamps saved, the addition
        // journaled, and the chart repainted, in that order.
        if (tool != null) {
            drawingTools.add(tool);
            saveToolTimestamps(tool);
            JournalService.getInstance().logDrawingAdded(
                    symbol != null ? symbol : "N/A",
                    tool.getToolType());
            redrawAll();
        }
    }

    public void removeDrawingTool(DrawingTool tool) {
        if (tool != null) {
            // List.remove matches by equals and removes only the first occurrence.
            drawingTools.remove(tool);
            toolTimestamps.remove(tool);
            JournalService.getInstance().logDrawingRemoved(
                    symbol != null ? symbol : "N/A",
                    tool.getToolType());
            redrawAll();
        }
    }

    public void startDrawingEquidistantChannel() {
        // Both entry points hand a tool name to startDrawingTool; this one uses a fixed name.
        startDrawingTool("Equidistant Channel");
    }

    public void activateDrawingMode(String toolName) {
        startDrawingTool(toolName);
    }

    // ───────────────────────────────────────────────────────────────────────────
    // HELPER METHODS
    // ───────────────────────────────────────────────────────────────────────────
    public boolean isDarkMode() {
        // Dark when brightness is below 0.5 or the colour equals one of the two listed values; a
        // null background counts as light.
        return backgroundColor != null && (
                backgroundColor.getBrightness() < 0.5 ||
                        backgroundColor.equals(Color.web("#1a1a2e")) ||
                        backgroundColor.equals(Color.web("#131722"))
        );
    }

    public Color getThemeTextColor() {
        // The colour is chosen on each call, so it follows any change to backgroundColor.
        return isDarkMode() ? Color.web("#aaaaaa") : Color.web("#555555");
    }

    public Color getThemeBorderColor() {
        return isDarkMode() ? Color.web("#333355") : Color.web("#cccccc");
    }

    // ───────────────────────────────────────────────────────────────────────────
    // INDICATOR MANAGEMENT
    // ───────────────────────────────────────────────────────────────────────────

    /**
     * Add indicator to chart
     */
    public void addIndicator(Indicator indicator) {
        if (indicator == null) return;

        // Calculated on the current candles before it is listed, so it has values when redrawAll
        // paints it; later changes to candles do not rerun this call.
        indicator.calculate(candles);
        activeIndicators.add(indicator);

        if (indicator.getType() == IndicatorPlacement.OSCILLATOR) {
            setupOscillatorWindow(indicator);
        }

        System.out.println("📊 Indicator added: " + indicator.getName());
        JournalService.getInstance().logIndicatorAdded(
                symbol != null ? symbol : "N/A",
                indicator.getName());
        redrawAll();

        // Chart state is saved after the indicator is listed and painted, so the saved state
        // includes it.
        saveChartState();
    }

    public void removeIndicator(Indicator indicator) {
        if (indicator == null) return;

        activeIndicators.remove(indicator);

        // A whole window goes at once when it contains this indicator.
        oscillatorWindows.removeIf(osc -> osc.getIndicators().contains(indicator));

        System.out.println("🗑️ Indicator removed: " + indicator.getName());
        JournalService.getInstance().logIndicatorRemoved(
                symbol != null ? symbol : "N/A",
                indicator.getName());
        redrawAll();

        saveChartState();
    }

}
