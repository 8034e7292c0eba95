/*
 * Draws and edits a price channel on a JavaFX canvas as two parallel segments: AB, and a copy of
 * AB shifted sideways by the perpendicular distance of a third screen point C. The mouse handlers
 * run a fixed sequence: a press puts A and B at the cursor, dragging moves B, and release places a
 * default C and finishes the drawing. Later presses pick a handle or a line, and each drag event
 * shifts points by the movement since the previous event. draw, hitTest and detectHandle each
 * recompute the same geometry from the stored pixel points, while setSelected and the
 * external-click helpers clear selection and drag state.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * Równoległobok - kanał cenowy
 * Interakcja: Drag & Drop
 */
public class EquidistantChannelTool extends AbstractDrawingTool implements EditableDrawingTool {

    private static final double HANDLE_SIZE = 6.0;
    private static final double HIT_TOLERANCE = 5.0;

    // Właściwości narzędzia
    private Color color = Color.DARKBLUE;
    /**
     * Changed only through setStrokeWidth, which keeps it within 0.5 to 5.0.
     */
    private double strokeWidth = 1.5;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;

    // Punkty na ekranie (w pikselach)
    private Double x1 = null, y1 = null;  // Punkt A
    private Double x2 = null, y2 = null;  // Punkt B
    /**
     * Only C's perpendicular distance from line AB is used; its position along the line is
     * ignored, and its handle is drawn over the midpoint of AB instead.
     */
    private Double x3 = null, y3 = null;  // Punkt C (offset)

    // Stan interakcji
    private boolean isDrawingMode = false;
    private boolean isDragging = false;
    private DragHandle activeHandle = DragHandle.NONE;
    /**
     * Cursor position at the last press or drag event, so each drag step applies only the movement
     * since then.
     */
    private double dragStartX, dragStartY;

    // Stan kliknięć
    private long lastClickTime = 0;
    /**
     * In milliseconds, compared against the gap between successive presses in onMousePressed.
     */
    private static final long DOUBLE_CLICK_TIME = 300;

    private enum DragHandle {
        NONE,
        START,   // Punkt A
        END,     // Punkt B
        OFFSET,  // Punkt C
        CHANNEL  // Cała linia kanału
    }

    // Flag to track if we received click before selection
    private boolean receivedClick = false;

    public EquidistantChannelTool(ChartAreaController chartAreaController) {
        super(chartAreaController, DrawingToolType.EQUIDISTANT_CHANNEL);
    }

    @Override
    public void draw(GraphicsContext gc) {
        // Saving and restoring the context keeps this tool's alpha, width, dashes and colours from
        // leaking into whatever is drawn after it.
        gc.save();

        gc.setGlobalAlpha(opacity);
        gc.setLineWidth(strokeWidth);
        applyLineStyle(gc, lineStyle);
        gc.setStroke(color);

        // Rysuj kanał
        if (x1 != null && x2 != null) {
            // Linia AB (linia główna)
            gc.strokeLine(x1, y1, x2, y2);

            // Oblicz offset z punktu C
            double offset = -50; // Domyślny offset
            // The offset is the dot product of C - A with the unit normal (-dy, dx)/length, i.e. a
            // signed perpendicular distance. For A(0,0), B(100,0) and C(30,-40) the normal is
            // (0,1), so offset = -40 and the second line runs from (0,-40) to (100,-40).
            if (x3 != null) {
                // Oblicz odległość punktu C od linii AB
                double dx = x2 - x1;
                double dy = y2 - y1;
                double length = Math.sqrt(dx * dx + dy * dy);
                if (length > 0) {
                    // Odległość prostopadła
                    offset = (x3 - x1) * (-dy / length) + (y3 - y1) * (dx / length);
                }
            }

            // Linia CD (linia równoległa) - przesunięta o offset
            double dx = x2 - x1;
            double dy = y2 - y1;
            double length = Math.sqrt(dx * dx + dy * dy);
            // When A and B coincide there is no direction to offset along, so only AB is stroked,
            // as a single point.
            if (length > 0) {
                double perpX = -dy / length;
                double perpY = dx / length;

                double startX = x1 + perpX * offset;
                double startY = y1 + perpY * offset;
                double endX = x2 + perpX * offset;
                double endY = y2 + perpY * offset;

                gc.strokeLine(startX, startY, endX, endY);
            }
        }

        // Rysuj punkty kontrolne
        if (isSelected() && isDrawingFinished() && !isDrawingMode) {
            // Handles need all three points, so a channel whose drawing never finished shows none.
            if (x1 != null && x2 != null && x3 != null) {
                gc.setFill(Color.WHITE);
                gc.setStroke(Color.BLACK);
                gc.setLineWidth(1.0);
                // Dashes from the channel's line style would otherwise also apply to the handle
                // outlines.
                gc.setLineDashes(0);

                // Punkt A
                drawHandle(gc, x1, y1);

                // Punkt B
                drawHandle(gc, x2, y2);

                // Punkt C
                if (x3 != null) {
                    double dx = x2 - x1;
                    double dy = y2 - y1;
                    double length = Math.sqrt(dx * dx + dy * dy);
                    if (length > 0) {
                        double perpX = -dy / length;
                        double perpY = dx / length;
                        double offset = (x3 - x1) * perpX + (y3 - y1) * perpY;

                        double midX = (x1 + x2) / 2;
                        double midY = (y1 + y2) / 2;
                        double cX = midX + perpX * offset;
                        double cY = midY + perpY * offset;

                        // This is the midpoint of AB moved by the offset, which is the same point
                        // detectHandle tests for OFFSET.
                        drawHandle(gc, cX, cY);
                    }
                }
            }
        }

        gc.restore();
    }

    private void drawHandle(GraphicsContext gc, double x, double y) {
        // r is half the side, so the 6-pixel square is centred on (x, y).
        double r = HANDLE_SIZE / 2;
        gc.fillRect(x - r, y - r, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeRect(x - r, y - r, HANDLE_SIZE, HANDLE_SIZE);
    }

    @Override
    public void onMousePressed(MouseEvent e) {
        double px = e.getX();
        double py = e.getY();

        // Check for duplicate press
        long currentTime = System.currentTimeMillis();
        long timeSinceLastClick = currentTime - lastClickTime;

        // A press within 300 ms of the previous one is dropped, and the timestamp still moves
        // forward, so a run of quick presses is all ignored. For presses at 1000, 1200 and 1450
        // ms, the last two are each within 300 ms of the one before and are skipped.
        if (timeSinceLastClick < DOUBLE_CLICK_TIME) {
            lastClickTime = currentTime;
            System.out.println("EquidistantChannel: Ignoring second click of double-click");
            return;
        }

        lastClickTime = currentTime;

        // Mark that we received a click
        receivedClick = true;

        // Jeśli nie ma jeszcze punktów, rozpocznij rysowanie NOWEGO narzędzia
        if (x1 == null) {
            // A and B start at the same point, so the drag that follows stretches AB out from
            // here.
            x1 = px;
            y1 = py;
            x2 = px;
            y2 = py;
            isDrawingMode = true;
            System.out.println("EquidistantChannel: Starting new drawing");
            // NIE ustawiamy selected(true) tutaj!
        }
        else if (!isDrawingMode && isDrawingFinished()) {
            // Sprawdź czy kliknięto na uchwyt
            activeHandle = detectHandle(px, py);
            boolean hitTest = hitTest(px, py);

            System.out.println("EquidistantChannel: Click at (" + px + ", " + py + ")");
            System.out.println("  - Hit test: " + hitTest);
            System.out.println("  - Active handle: " + activeHandle);
            System.out.println("  - Currently selected: " + isSelected());

            // detectHandle also returns CHANNEL for any press within tolerance of either line, so
            // a press on a line starts a whole-channel drag here and selects the channel.
            if (activeHandle != DragHandle.NONE) {
                isDragging = true;
                dragStartX = px;
                dragStartY = py;
                // Ensure selected when dragging
                setSelected(true);
                System.out.println("  -> Starting drag with handle: " + activeHandle);
            } else if (hitTest) {
                // Kliknięto na kanał
                if (!isSelected()) {
                    // First click on channel - select it
                    setSelected(true);
                    System.out.println("  -> Selecting channel");
                } else {
                    // Channel already selected - start drag
                    isDragging = true;
                    activeHandle = DragHandle.CHANNEL;
                    dragStartX = px;
                    dragStartY = py;
                    System.out.println("  -> Starting channel drag");
                }
            } else {
                // Kliknięto poza kanałem - TYLKO usuń zaznaczenie kanału
                if (isSelected()) {
                    setSelected(false);
                    System.out.println("  -> DESELECTING - clicked outside!");
                } else {
                    System.out.println("  -> Already deselected");
                }
                // When there are no points yet, the first press starts a drawing instead.
                receivedClick = false; // Reset flag
            }
        }

        chartController.requestRedraw();
    }

    @Override
    public void onMouseDragged(MouseEvent e) {
        double px = e.getX();
        double py = e.getY();

        // Rysowanie nowego narzędzia
        if (isDrawingMode && x1 != null && x3 == null) {
            x2 = px;
            y2 = py;
            chartController.requestRedraw();
            return;
        }

        // Przeciąganie uchwytów
        if (isDragging && activeHandle != DragHandle.NONE) {
            double dx = px - dragStartX;
            double dy = py - dragStartY;

            // The start point advances on every event, so each step adds only its own small delta
            // rather than the total since the press.
            dragStartX = px;
            dragStartY = py;

            switch (activeHandle) {
                case START:
                    // Moving one end while C stays put changes C's perpendicular distance from the
                    // new AB, so the channel width can change as an endpoint is dragged.
                    x1 += dx;
                    y1 += dy;
                    break;
                case END:
                    x2 += dx;
                    y2 += dy;
                    break;
                case OFFSET:
                    // Przeciąganie linii równoległej
                    x3 += dx;
                    y3 += dy;
                    break;
                case CHANNEL:
                    // Przeciąganie całego kanału
                    x1 += dx;
                    y1 += dy;
                    x2 += dx;
                    y2 += dy;
                    if (x3 != null) {
                        x3 += dx;
                        y3 += dy;
                    }
                    break;
            }

            chartController.requestRedraw();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent e) {
        // Zakończenie rysowania
        if (isDrawingMode && x2 != null && x3 == null) {
            // Oblicz domyślny offset (linia równoległa pod punktem początkowym)
            double dx = x2 - x1;
            double dy = y2 - y1;
            double length = Math.sqrt(dx * dx + dy * dy);
            if (length > 0) {
                // Przesuń punkt C o -50 pikseli prostopadle do AB
                double perpX = -dy / length;
                double perpY = dx / length;
                double offset = -50;

                double midX = (x1 + x2) / 2;
                double midY = (y1 + y2) / 2;

                // C goes 50 px along the normal (-dy, dx)/length, taken with a negative sign, from
                // the midpoint of AB. For A(0,0) and B(100,0) that gives C = (50,-50), and draw
                // then puts the second line at y = -50, above AB on screen.
                x3 = midX + perpX * offset;
                y3 = midY + perpY * offset;
            } else {
                // Fallback
                x3 = x1;
                // A zero-length AB has no normal, so C is put 50 px straight above A, although
                // draw shows no second line until A and B differ.
                y3 = y1 - 50;
            }

            setDrawingFinished(true);

            // Deselect immediately after drawing
            setSelected(false);

            isDrawingMode = false;
            setCursor(javafx.scene.Cursor.DEFAULT);
        }
        // Zakończenie przeciągania
        else if (isDragging) {
            isDragging = false;
            activeHandle = DragHandle.NONE;

            // After dragging, deselect the channel
            setSelected(false);

            setCursor(javafx.scene.Cursor.DEFAULT);
        }

        chartController.requestRedraw();
    }

    @Override
    public void onMouseMoved(MouseEvent e) {
        // Cursor changes
        if (isDrawingMode) {
            // While a channel is being drawn, the crosshair is shown whatever the cursor is over.
            setCursor(javafx.scene.Cursor.CROSSHAIR);
        } else if (!isSelected()) {
            // Not selected - default cursor
            setCursor(javafx.scene.Cursor.DEFAULT);
        } else {
            DragHandle handle = detectHandle(e.getX(), e.getY());
            // CHANNEL counts as a handle here too, so over a line of a selected channel the cursor
            // becomes HAND.
            if (handle != DragHandle.NONE) {
                setCursor(javafx.scene.Cursor.HAND);
            } else if (hitTest(e.getX(), e.getY())) {
                setCursor(javafx.scene.Cursor.MOVE);
            } else {
                setCursor(javafx.scene.Cursor.DEFAULT);
            }
        }
    }

    private void setCursor(javafx.scene.Cursor cursor) {
        // Try to get the chart canvas from ChartAreaController
        try {
            // The canvas is looked up by reflection as a public getChartCanvas method on the
            // controller's runtime class. If the method is missing, fails, or returns something
            // that is not a Canvas, the cursor is left unchanged.
            java.lang.reflect.Method method = chartController.getClass().getMethod("getChartCanvas");
            Object canvas = method.invoke(chartController);
            if (canvas instanceof javafx.scene.canvas.Canvas) {
                ((javafx.scene.canvas.Canvas) canvas).setCursor(cursor);
            }
        } catch (Exception e) {
            // Silent fallback
        }
    }

    private DragHandle detectHandle(double px, double py) {
        // The checks run in order A, B, C, then the lines, so where areas overlap an endpoint
        // wins. A handle counts as hit within 6 px of its centre, a wider area than the 6-pixel
        // square drawn for it.
        if (x1 != null && distance(px, py, x1, y1) < HANDLE_SIZE) {
            return DragHandle.START;
        }
        if (x2 != null && distance(px, py, x2, y2) < HANDLE_SIZE) {
            return DragHandle.END;
        }

        // Punkt C
        if (x3 != null) {
            double dx = x2 - x1;
            double dy = y2 - y1;
            double length = Math.sqrt(dx * dx + dy * dy);
            if (length > 0) {
                double perpX = -dy / length;
                double perpY = dx / length;
                double offset = (x3 - x1) * perpX + (y3 - y1) * perpY;

                double midX = (x1 + x2) / 2;
                double midY = (y1 + y2) / 2;
                double cX = midX + perpX * offset;
                double cY = midY + perpY * offset;

                if (distance(px, py, cX, cY) < HANDLE_SIZE) {
                    return DragHandle.OFFSET;
                }
            }
        }

        if (hitTest(px, py)) {
            return DragHandle.CHANNEL;
        }

        return DragHandle.NONE;
    }

    @Override
    public boolean hitTest(double x, double y) {
        // With no points yet the channel has no area and never reports a hit.
        if (x1 == null || x2 == null) return false;

        // Test linii AB
        if (distLine(x, y, x1, y1, x2, y2) < HIT_TOLERANCE) {
            return true;
        }

        // Test linii CD
        if (x3 != null) {
            double dx = x2 - x1;
            double dy = y2 - y1;
            double length = Math.sqrt(dx * dx + dy * dy);
            if (length > 0) {
                double perpX = -dy / length;
                double perpY = dx / length;
                double offset = (x3 - x1) * perpX + (y3 - y1) * perpY;

                // These are A and B shifted by C's signed offset, the same corners draw uses for
                // the second line.
                double c1X = x1 + perpX * offset;
                double c1Y = y1 + perpY * offset;
                double c2X = x2 + perpX * offset;
                double c2Y = y2 + perpY * offset;

                if (distLine(x, y, c1X, c1Y, c2X, c2Y) < HIT_TOLERANCE) {
                    return true;
                }
            }
        }

        return false;
    }

    private double distance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x1 - x2, y1 - y2);
    }

    private double distLine(double px, double py, double x1, double y1, double x2, double y2) {
        // lineLengthSq is zero when both ends coincide, which is handled next to avoid dividing by
        // zero.
        double lineLengthSq = Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2);
        if (lineLengthSq == 0) {
            return distance(px, py, x1, y1);
        }
        // t is the projection of the point onto the segment, clamped to 0..1 so the nearest point
        // stays between the ends. For segment (0,0)-(10,0) and point (15,3), t = 150/100 = 1.5,
        // which is clamped to 1, giving a distance of hypot(5,3) ≈ 5.83.
        double t = Math.max(0, Math.min(1, ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / lineLengthSq));
        return distance(px, py, x1 + t * (x2 - x1), y1 + t * (y2 - y1));
    }

    @Override
    public void onDoubleClick(MouseEvent e) {
        // Otwórz dialog właściwości
        ChannelPropertiesDialog.show(this, chartController);
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // Rysuj identycznie jak normalnie
        draw(gc);
    }

    @Override
    public void move(double deltaBars) {
        // The delta is added straight to the pixel x of each point that is set, shifting the
        // channel sideways with no change in y.
        if (x1 != null) x1 += deltaBars;
        if (x2 != null) x2 += deltaBars;
        if (x3 != null) x3 += deltaBars;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime newDateTime, double deltaPrice) {
        // Implementacja w razie potrzeby
    }

    // Gettery
    public double getStartPrice() {
        // The pixel y is turned into a price by the controller. If there is no point yet the
        // result is 0, and the time getters return null.
        return y1 != null ? chartController.getPriceForY(y1) : 0;
    }

    public LocalDateTime getStartDateTime() {
        return x1 != null ? chartController.getDateTimeForX(x1) : null;
    }

    public double getEndPrice() {
        return y2 != null ? chartController.getPriceForY(y2) : 0;
    }

    public LocalDateTime getEndDateTime() {
        return x2 != null ? chartController.getDateTimeForX(x2) : null;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
        chartController.requestRedraw();
    }

    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setStrokeWidth(double width) {
        // Widths outside the range are pinned to its ends, e.g. 8.0 becomes 5.0 and 0.1 becomes
        // 0.5.
        this.strokeWidth = Math.max(0.5, Math.min(5.0, width));
        chartController.requestRedraw();
    }

    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle(LineStyle style) {
        this.lineStyle = style;
        chartController.requestRedraw();
    }

    @Override
    public double getOpacity() {
        return opacity;
    }

    @Override
    public void setOpacity(double opacity) {
        // Opacity is clamped to 0..1 before draw uses it as the global alpha.
        this.opacity = Math.max(0, Math.min(1, opacity));
        chartController.requestRedraw();
    }

    @Override
    protected void applyLineStyle(GraphicsContext gc, LineStyle style) {
        switch (style) {
            case DASHED:
                gc.setLineDashes(5, 5);
                break;
            case DOTTED:
                gc.setLineDashes(2, 2);
                break;
            default:
                // SOLID and any style other than DASHED or DOTTED clear the dash pattern.
                gc.setLineDashes(0);
                break;
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        System.out.println("EquidistantChannel.setSelected(" + selected + ") - isSelected now: " + isSelected());

        // Reset ALL drag states when deselecting
        if (!selected) {
            isDragging = false;
            activeHandle = DragHandle.NONE;
            setCursor(javafx.scene.Cursor.DEFAULT);
        }

        // The controller is checked for null here, unlike in the other methods that call it.
        if (chartController != null) {
            chartController.requestRedraw();
        }
    }

    /**
     * Deselects the channel when a mouse press lands outside its lines
     */
    public void handleExternalMousePress(double px, double py) {
        if (isSelected()) {
            // Check if click is outside our area
            boolean hitTest = hitTest(px, py);
            if (!hitTest) {
                System.out.println("EquidistantChannel: External click - deselecting");
                setSelected(false);
                isDragging = false;
                activeHandle = DragHandle.NONE;
                setCursor(javafx.scene.Cursor.DEFAULT);
                chartController.requestRedraw();
            }
        }
    }

    /**
     * Check if we should deselect based on click position
     */
    public boolean checkAndHandleExternalClick(double px, double py) {
        if (isSelected()) {
            boolean hitTest = hitTest(px, py);
            DragHandle handle = detectHandle(px, py);

            // A press counts as inside if it hits a line or any handle, and the true result tells
            // the caller the press was used for deselecting.
            if (!hitTest && handle == DragHandle.NONE) {
                System.out.println("EquidistantChannel: External click detected - deselecting");
                setSelected(false);
                chartController.requestRedraw();
                return true; // Click was handled
            }
        }
        return false; // Click was not handled
    }

    /**
     * Check if click outside selected channel
     */
    public boolean shouldDeselect(double px, double py) {
        // This only checks and changes nothing, so callers can decide before acting;
        // handleExternalClick below relies on it.
        if (!isSelected()) return false;

        boolean hitTest = hitTest(px, py);
        DragHandle handle = detectHandle(px, py);

        return !hitTest && handle == DragHandle.NONE;
    }

    /**
     * Deselects the channel for a click outside it
     */
    public void handleExternalClick(double px, double py) {
        // When the channel is already unselected or the press hits it, nothing happens and no
        // redraw is asked for.
        if (shouldDeselect(px, py)) {
            setSelected(false);
            System.out.println("Deselecting channel from external click");
            chartController.requestRedraw();
        }
    }
}
