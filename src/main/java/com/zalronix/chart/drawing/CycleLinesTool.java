package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Cycle Lines Tool - draws vertical lines at regular intervals.
 * The user clicks a start and an end position; their distance defines the cycle,
 * and lines are repeated to the right and to the left across the whole chart.
 */
public class CycleLinesTool extends AbstractDrawingTool implements HasLineProperties {

  private Double startX = null; // First click X position
  private Double endX = null; // Second click X position (for interval calculation) - nullable
  private LocalDateTime anchorDateTime; // Time at the start position
  private LocalDateTime endDateTime; // Time at the end position
  private double intervalPixels = 50.0;
  private List<Double> linePositions = new ArrayList<>();

  // Visual properties
  private Color lineColor = Color.BLUE;
  private double lineWidth = 1.0;
  private LineStyle lineStyle = LineStyle.SOLID;
  private double opacity = 0.8;

  // Interaction state
  private boolean isDragging = false;
  private DragHandle activeHandle = DragHandle.NONE;
  private double dragStartX;

  // Hit tolerances
  private static final double HANDLE_SIZE = 8.0;
  private static final double HIT_TOLERANCE = 10.0;

  enum DragHandle {
    NONE, START, END, MIDDLE, BODY
  }

  public CycleLinesTool(ChartAreaController chartController) {
    super(chartController, DrawingToolType.CYCLE_LINES);
  }

  @Override
  public void draw(GraphicsContext gc) {
    // Nothing is drawn before the first click. After one click the interval is 0, so only the
    // handle check below runs, and it needs both ends.
    if (startX == null)
      return;

    System.out.println("\ud83c\udfa8 Drawing CycleLines - isSelected=" + isSelected() + ", drawingCompleted=" + drawingCompleted);

    gc.save();
    gc.setGlobalAlpha(opacity);
    gc.setLineWidth(lineWidth);
    applyLineStyle(gc);

    // Selected tools are drawn in a brighter variant of the line color
    if (isSelected()) {
      gc.setStroke(lineColor.brighter());
    } else {
      gc.setStroke(lineColor);
    }

    // Calculate actual interval
    double actualInterval = (endX != null) ? Math.abs(endX - startX) : 0;

    // Draw equal spaced vertical lines using the actual interval
    if (actualInterval > 0) {
      // Start from the leftmost line position
      double startPos = Math.min(startX, endX);

      // Draw lines to the right
      double x = startPos;
      double chartWidth = chartController.getChartWidth();
      double chartHeight = chartController.getChartHeight();

      // Lines repeat every |endX - startX| pixels from the leftmost anchor until they pass the
      // chart width; a zero interval is skipped above, since it would never advance this loop.
      while (x <= chartWidth) {
        gc.strokeLine(x, 0, x, chartHeight);
        x += actualInterval;
      }

      // Draw lines to the left
      x = startPos - actualInterval;
      // Starts one interval left of the anchor so the anchor line is not stroked twice. Example:
      // anchor 130, interval 50 gives lines at 80 and 30 here, then stops before -20.
      while (x >= 0) {
        gc.strokeLine(x, 0, x, chartHeight);
        x -= actualInterval;
      }
    }

    // Draw drag handles when selected and completed
    if (isSelected() && drawingCompleted && startX != null && endX != null) {
      System.out.println("\ud83c\udfaf Drawing handles at: startX=" + startX + ", endX=" + endX);

      // Handles are always outlined solid, whatever line style the cycle lines use.
      gc.setLineDashes();
      gc.setFill(Color.WHITE);
      gc.setStroke(lineColor);
      gc.setLineWidth(2.0);

      // Use fixed Y position for handles (vertical center of the chart)
      double handleY = chartController.getChartHeight() / 2.0;

      // Start handle
      gc.fillRect(startX - HANDLE_SIZE / 2, handleY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
      gc.strokeRect(startX - HANDLE_SIZE / 2, handleY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
      gc.setFill(lineColor);
      gc.fillText("S", startX - 10, handleY - 15);

      // End handle
      gc.fillRect(endX - HANDLE_SIZE / 2, handleY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
      gc.strokeRect(endX - HANDLE_SIZE / 2, handleY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
      gc.fillText("E", endX - 10, handleY - 15);

      // Middle handle for dragging whole tool
      double middleX = (startX + endX) / 2;
      gc.setFill(Color.YELLOW);
      gc.fillOval(middleX - HANDLE_SIZE / 2, handleY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
      gc.setStroke(lineColor);
      gc.strokeOval(middleX - HANDLE_SIZE / 2, handleY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);

      // Display interval text
      String intervalText = formatInterval(getCycleIntervalMinutes());
      gc.setFill(lineColor);
      gc.setFont(Font.font("Arial", FontWeight.BOLD, 12));
      // The label is centred roughly under the middle handle with a fixed offset, not by measuring
      // its text width.
      gc.fillText(intervalText, middleX - 30, handleY + 25);
    }

    // Restores the alpha, dashes, fonts and colours saved at the start so they do not carry over
    // to other drawings.
    gc.restore();
  }

  private String formatInterval(int minutes) {
    // Example: 45 gives "45 min", 90 gives "1h 30m", 120 gives "2 hrs", 1500 gives "1d 1h". In the
    // day form, leftover minutes under one hour are dropped.
    if (minutes < 60) {
      return minutes + " min";
    } else if (minutes < 1440) { // less than 24 hours
      int hours = minutes / 60;
      int remainingMinutes = minutes % 60;
      if (remainingMinutes == 0) {
        return hours + " hrs";
      } else {
        return hours + "h " + remainingMinutes + "m";
      }
    } else {
      int days = minutes / 1440;
      int hours = (minutes % 1440) / 60;
      if (hours == 0) {
        return days + " days";
      } else {
        return days + "d " + hours + "h";
      }
    }
  }

  @Override
  public void drawPreview(GraphicsContext gc) {
    // Preview is same as draw
    draw(gc);
  }

  @Override
  public boolean hitTest(double x, double y) {
    // Hit test against the handles and the vertical cycle lines
    if (!drawingCompleted || startX == null || endX == null)
      return false;

    // Check drag handles first
    double handleY = chartController.getChartHeight() / 2.0;

    // Handles use a box of 8 px across and 16 px down around the vertical centre, taller than it
    // is wide, so a click slightly above or below a handle still counts.
    if (Math.abs(y - handleY) <= HANDLE_SIZE * 2) {
      if (Math.abs(x - startX) <= HANDLE_SIZE)
        return true;
      if (Math.abs(x - endX) <= HANDLE_SIZE)
        return true;
      if (Math.abs(x - (startX + endX) / 2) <= HANDLE_SIZE)
        return true;
    }

    // Check vertical lines - calculate interval
    double lineInterval = Math.abs(endX - startX);
    // A zero interval would make the line loops below never advance, so it counts as a miss
    // instead.
    if (lineInterval <= 0) return false;

    // Check for intersection with each vertical line
    double startPos = Math.min(startX, endX);

    // Check lines to the right
    double checkX = startPos;
    // This walks the same line positions that draw() strokes, so a click near any visible line
    // selects the tool.
    while (checkX <= chartController.getChartWidth()) {
      if (Math.abs(x - checkX) <= HIT_TOLERANCE) {
        return true;
      }
      checkX += lineInterval;
    }

    // Check lines to the left
    checkX = startPos - lineInterval;
    while (checkX >= 0) {
      if (Math.abs(x - checkX) <= HIT_TOLERANCE) {
        return true;
      }
      checkX -= lineInterval;
    }

    return false;
  }

  @Override
  public void move(double deltaX) {
    // Move anchor horizontally
    if (startX != null) {
      startX += deltaX;
    }

    // Also move endX to maintain the cycle interval
    if (endX != null) {
      endX += deltaX;
      endDateTime = chartController.getDateTimeForX(endX);
    }

    // Note: vertical lines are dynamically generated based on startX and interval
    // so no need to update them manually
  }

  // ===== Mouse Interaction =====

  @Override
  public void onMousePressed(MouseEvent e) {
    double x = e.getX();
    double y = e.getY();

    System.out.println("\ud83c\udfaf CycleLines.onMousePressed - x=" + x + ", y=" + y +
        ", drawingCompleted=" + drawingCompleted + ", isSelected=" + isSelected());

    if (!drawingCompleted) {
      // Drawing mode - two clicks
      if (startX == null) {
        // First click - set start position
        startX = x;
        anchorDateTime = chartController.getDateTimeForX(startX);
        // After the first click the tool is still unfinished; only the second click completes it
        // and selects it.
        setDrawingFinished(false);
        System.out.println("\ud83d\udccd First click at X=" + startX + ", Time: " + anchorDateTime);
      } else {
        // Second click - set end position
        endX = x;
        endDateTime = chartController.getDateTimeForX(endX);

        drawingCompleted = true;
        setDrawingFinished(true);
        // The new tool is selected at once, so its handles and interval label show right after it
        // is placed.
        setSelected(true); // Auto-select after completing

        // Calculate in minutes for proper display
        int intervalMinutes = getCycleIntervalMinutes();
        System.out.println(
            "\ud83d\udccd Second click at X=" + endX + " - Drawing completed!");
        System.out.println("\u23f1\ufe0f Cycle interval: " + intervalMinutes + " minutes");
      }

      chartController.requestRedraw();
    } else {
      // Interaction mode
      if (isSelected()) {
        // Check which handle was clicked - use simple Y check
        double handleY = chartController.getChartHeight() / 2.0;

        // Start handle
        if (startX != null && Math.abs(x - startX) <= HANDLE_SIZE &&
            Math.abs(y - handleY) <= HANDLE_SIZE * 2) {
          activeHandle = DragHandle.START;
          System.out.println("\u2705 Start handle clicked");
        }
        // End handle
        else if (endX != null && Math.abs(x - endX) <= HANDLE_SIZE &&
            Math.abs(y - handleY) <= HANDLE_SIZE * 2) {
          activeHandle = DragHandle.END;
          System.out.println("\u2705 End handle clicked");
        }
        // Middle handle
        else if (Math.abs(x - (startX + endX) / 2) <= HANDLE_SIZE &&
            Math.abs(y - handleY) <= HANDLE_SIZE * 2) {
          activeHandle = DragHandle.MIDDLE;
          System.out.println("\u2705 Middle handle clicked");
        }
        // Body
        else if (hitTest(x, y)) {
          activeHandle = DragHandle.BODY;
          System.out.println("\u2705 Tool body clicked");
        }

        // activeHandle stays NONE when nothing was hit, so no drag starts and the mouse-dragged
        // handler ignores later motion.
        if (activeHandle != DragHandle.NONE) {
          isDragging = true;
          dragStartX = x;
          System.out.println("\ud83c\udfaf Started dragging: " + activeHandle);
        }
      }
    }

    e.consume();
  }

  @Override
  public void onMouseDragged(MouseEvent e) {
    if (isDragging && activeHandle != DragHandle.NONE) {
      double x = e.getX();
      // Deltas are taken from the previous event, not the press point, so each event moves the
      // tool by the step since the last one.
      double deltaX = x - dragStartX;
      dragStartX = x;

      System.out.println("\ud83c\udfaf Dragging " + activeHandle + " - dx=" + deltaX);

      switch (activeHandle) {
        case START:
          // Move start point
          if (startX != null) {
            startX += deltaX;
            // The anchor time follows the start handle, so getAnchorDateTime and getStartDateTime
            // report the moved position.
            anchorDateTime = chartController.getDateTimeForX(startX);
            System.out.println("\ud83d\udccd Moved start to X=" + startX + ", New time: " + anchorDateTime);
          }
          break;
        case END:
          // Move end point
          if (endX != null) {
            // Only the end moves, which changes the cycle length; the start and its anchor time
            // stay put.
            endX += deltaX;
            endDateTime = chartController.getDateTimeForX(endX);
            int intervalMinutes = getCycleIntervalMinutes();
            System.out.println("\ud83d\udccd Moved end to X=" + endX + ", Interval: " +
                intervalMinutes + " min");
          }
          break;
        case MIDDLE:
        case BODY:
          // Move whole tool
          if (startX != null && endX != null) {
            startX += deltaX;
            endX += deltaX;
            endDateTime = chartController.getDateTimeForX(endX);
            // Both ends shift by the same amount, so the spacing is kept and only the anchor time
            // changes.
            anchorDateTime = chartController.getDateTimeForX(startX);
            System.out.println("\ud83d\udccd Moved both - startX=" + startX + ", endX=" + endX);
          }
          break;
        default:
          break;
      }

      chartController.requestRedraw();
      e.consume();
      return;
    }
  }

  @Override
  public void onMouseReleased(MouseEvent e) {
    if (isDragging) {
      System.out.println("\ud83d\uded1 Stopped dragging");
    }
    isDragging = false;
    activeHandle = DragHandle.NONE;
    e.consume();
  }

  @Override
  public void onMouseMoved(MouseEvent e) {
    double x = e.getX();
    double y = e.getY();

    if (!drawingCompleted) {
      chartController.setChartCursor(Cursor.CROSSHAIR);
    } else if (isSelected()) {
      // Update cursor for handle hovering
      double handleY = chartController.getChartHeight() / 2.0;

      // Both positions are read without null checks; this branch only runs after drawing is
      // completed, when both are set.
      if ((Math.abs(x - startX) <= HANDLE_SIZE && Math.abs(y - handleY) <= HANDLE_SIZE * 2) ||
          (Math.abs(x - endX) <= HANDLE_SIZE && Math.abs(y - handleY) <= HANDLE_SIZE * 2)) {
        chartController.setChartCursor(Cursor.H_RESIZE);
      } else if (Math.abs(x - (startX + endX) / 2) <= HANDLE_SIZE &&
          Math.abs(y - handleY) <= HANDLE_SIZE * 2) {
        chartController.setChartCursor(Cursor.MOVE);
      } else if (hitTest(x, y)) {
        chartController.setChartCursor(Cursor.HAND);
      } else {
        chartController.setChartCursor(Cursor.DEFAULT);
      }
    }
  }

  @Override
  public void onDoubleClick(MouseEvent e) {
    if (isSelected()) {
      UnifiedPropertiesDialog.showFor(this, chartController);
    }
  }

  @Override
  public void openPropertiesDialog(ChartAreaController controller) {
    UnifiedPropertiesDialog.showFor(this, controller);
  }

  private void applyLineStyle(GraphicsContext gc) {
    switch (lineStyle) {
      case DASHED:
        gc.setLineDashes(10, 5);
        break;
      case DOTTED:
        gc.setLineDashes(3, 3);
        break;
      case SOLID:
      default:
        gc.setLineDashes();
        break;
    }
  }

  // LineProperties implementation
  @Override
  public Color getColor() {
    return lineColor;
  }

  @Override
  public void setColor(Color color) {
    this.lineColor = color;
    chartController.requestRedraw();
  }

  @Override
  public double getStrokeWidth() {
    return lineWidth;
  }

  @Override
  public void setStrokeWidth(double width) {
    this.lineWidth = width;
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

  public double getOpacity() {
    return opacity;
  }

  public void setOpacity(double opacity) {
    this.opacity = opacity;
    chartController.requestRedraw();
  }

  // Additional methods for CycleLines properties dialog
  public java.time.LocalDateTime getStartDateTime() {
    return anchorDateTime;
  }

  public java.time.LocalDateTime getEndDateTime() {
    if (endX != null && startX != null) {
      return chartController.getDateTimeForX(endX);
    }
    // Before the second click the end time falls back to the start time.
    return anchorDateTime;
  }

  public double getStartPrice() {
    // Returns 0 because the tool only has horizontal positions.
    return 0; // CycleLines is vertical, price doesn't matter
  }

  public double getEndPrice() {
    return 0; // CycleLines is vertical, price doesn't matter
  }

  // Time-based anchor support for CycleLines
  @Override
  public LocalDateTime getAnchorDateTime() {
    return this.anchorDateTime;
  }

  @Override
  public void updatePositionFromTime(LocalDateTime time, double newStartX) {
    // Place startX on the new position and endX on the position of its stored time
    double offset = (endX != null) ? endX - startX : 0;
    startX = newStartX;
    Double newEndX = (endDateTime != null) ? chartController.getXForDateTime(endDateTime) : null;
    if (endX != null) {
      endX = (newEndX != null) ? newEndX : newStartX + offset;
    }
  }
  
  /**
   * Get the cycle interval in minutes (time-aware)
   * This calculates the time interval between the start and end positions
   */
  public int getCycleIntervalMinutes() {
    if (startX != null && endX != null) {
      // Calculate interval based on time using X positions
      LocalDateTime startTime = chartController.getDateTimeForX(startX);
      LocalDateTime endTime = chartController.getDateTimeForX(endX);
      
      if (startTime != null && endTime != null) {
        // The absolute value makes the interval the same whichever click was further left. A span
        // over Integer.MAX_VALUE minutes would not fit the int cast below.
        long minutes = Math.abs(Duration.between(startTime, endTime).toMinutes());
        System.out.println("\ud83d\udcca Cycle interval calculation:");
        System.out.println("   Start X: " + startX + " -> Time: " + startTime);
        System.out.println("   End X: " + endX + " -> Time: " + endTime);
        System.out.println("   Interval: " + minutes + " minutes");
        return (int) minutes;
      }
    }
    
    // Default: 60 minutes if not properly initialized
    return 60;
  }
  
  /**
   * Set cycle interval in minutes (time-aware)
   * Updates endX to match the new interval
   */
  public void setCycleIntervalMinutes(int intervalMinutes) {
    // Non-positive values and an unplaced start are ignored, leaving the current interval
    // unchanged.
    if (intervalMinutes > 0 && startX != null) {
      // Calculate new endX position based on the desired interval
      LocalDateTime startTime = chartController.getDateTimeForX(startX);
      if (startTime != null) {
        // Add the desired interval in minutes to get target time
        LocalDateTime endTime = startTime.plusMinutes(intervalMinutes);
        // The new end is placed to the right of the start in time, whichever side it was on
        // before; if the time has no X position, endX stays as it was.
        Double newEndX = chartController.getXForDateTime(endTime);
        
        if (newEndX != null) {
          this.endX = newEndX;
          this.endDateTime = endTime;
          System.out.println("\ud83d\udccf Set cycle interval to " + intervalMinutes + " minutes");
          System.out.println("   New end X: " + endX);
          chartController.requestRedraw();
        }
      }
    }
  }
}
