/*
 * Holds the state and defaults shared by chart drawing tools: selection, editing and deletion
 * flags, a completion flag and an anchor time, plus helpers for dash styles and point-to-segment
 * distance. Subclasses supply drawing, preview, hit testing, moving and press, drag and release
 * handling, while mouse-move and mouse-exit do nothing here. A double click on a vertical line,
 * horizontal line or one of three channel tools selects it, opens the channel properties dialog
 * and asks the controller to redraw. isDrawingCompleted and isDrawingFinished both read the flag
 * that setDrawingFinished writes.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;

public abstract class AbstractDrawingTool implements DrawingTool {
  protected ChartAreaController chartController;
  private boolean editing = false;
  private boolean isDrawingInProgress = false;

  protected boolean selected = false;
  protected boolean markedForDeletion = false;
  /**
   * Defaults to the moment the tool object is created; nothing in this class changes it
   * afterwards.
   */
  protected LocalDateTime anchorDateTime = LocalDateTime.now();
  protected boolean drawingCompleted = false;
  private final DrawingToolType toolType;

  public AbstractDrawingTool(ChartAreaController chartController, DrawingToolType toolType) {
    this.chartController = chartController;
    this.toolType = toolType;
  }

  public boolean isInDrawingMode() {
    return isDrawingInProgress;
  }

  public void openPropertiesDialog(ChartAreaController controller) {
    ToolPropertiesDialogController.showForTool(this, controller);
  }

  public void onMouseMoved(MouseEvent e) {}

  public void onMouseExited(MouseEvent e) {}

  public boolean isDrawingCompleted() {
    return drawingCompleted;
  }

  protected void applyLineStyle(GraphicsContext gc, LineStyle style) {
    // The dash arrays 6 and 2 give dashed and dotted strokes; any other style sets 0, which turns
    // dashing off so a pattern left on the shared context by an earlier stroke doesn't carry over.
    if (style == LineStyle.DASHED) gc.setLineDashes(6);
    else if (style == LineStyle.DOTTED) gc.setLineDashes(2);
    else gc.setLineDashes(0);
  }

  @Override
  public DrawingToolType getToolType() {
    return toolType;
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setEditing(boolean editing) {
    this.editing = editing;
  }

  public boolean isEditing() {
    return editing;
  }

  @Override
  public boolean isMarkedForDeletion() {
    return markedForDeletion;
  }

  @Override
  public void markForDeletion() {
    this.markedForDeletion = true;
  }

  @Override
  public LocalDateTime getAnchorDateTime() {
    return anchorDateTime;
  }

  /**
   * Empty by default, so tools that don't override it ignore time-based repositioning and keep
   * their anchor time.
   */
  @Override
  public void updatePositionFromTime(LocalDateTime newDate, double newPrice) {
    // Must be implemented per tool if needed
  }

  @Override
  public void onDoubleClick(MouseEvent event) {
    System.out.println("Double clicked on a drawing tool.");
    // Opens the properties dialog for line and channel tools
    if (this instanceof VerticalLineTool v) {
      v.setSelected(true);
      ChannelPropertiesDialog.show(v, v.getChartController());
      chartController.requestRedraw();
    } else if (this instanceof HorizontalLineTool h) {
      h.setSelected(true);
      ChannelPropertiesDialog.show(h, chartController);
      chartController.requestRedraw();
    } else if (
        this instanceof StandardDeviationChannelTool ||
            this instanceof EquidistantChannelTool ||
            this instanceof RegressionChannelTool
    ) {
      this.setSelected(true);
      ChannelPropertiesDialog.show(this, chartController);
      chartController.requestRedraw();
    }
  }

  // Abstract method to be implemented by subclasses
  // for drawing-specific logic
  @Override
  public abstract void draw(GraphicsContext gc); // Debe estar implementado en subclases


  /**
   * Hit test genérico para todos los tools.
   * Debe ser implementado por cada tool según su geometría.
   *
   * @param x Coordenada X en pantalla
   * @param y Coordenada Y en pantalla
   * @return true si el punto toca el dibujo
   */
  @Override
  public abstract boolean hitTest(double x, double y);

  // Abstract method to be implemented by subclasses
  @Override
  public abstract void move(double deltaPixels);

  @Override
  public abstract void onMousePressed(MouseEvent event);

  @Override
  public abstract void onMouseDragged(MouseEvent event);

  @Override
  public abstract void onMouseReleased(MouseEvent event);

  @Override
  public abstract void drawPreview(GraphicsContext gc);

  @Override
  public boolean isDrawingFinished() {
    return drawingCompleted;
  }

  protected void setDrawingFinished(boolean finished) {
    this.drawingCompleted = finished;
  }

  // Utility method to calculate distance to a line segment
  protected double distToSegment(double px, double py, double x1, double y1, double x2, double y2) {
    // l2 is the squared segment length; when it is zero the segment is a single point and the
    // distance to that point is returned, avoiding a division by zero below.
    double l2 = Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2);
    if (l2 == 0) return Math.sqrt(Math.pow(px - x1, 2) + Math.pow(py - y1, 2));

    // t is the projection of the point onto the segment as a fraction of its length; clamping it
    // to 0..1 keeps the nearest point on the segment. Example: point (1,1) and segment (0,0)-(2,0)
    // give t = 2/4 = 0.5, nearest (1,0), distance 1; point (3,1) gives t = 1.5, clamped to 1,
    // nearest (2,0), distance √2 ≈ 1.414.
    double t = ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / l2;
    t = Math.max(0, Math.min(1, t));

    return Math.sqrt(Math.pow(px - (x1 + t * (x2 - x1)), 2) + Math.pow(py - (y1 + t * (y2 - y1)), 2));
  }
}
