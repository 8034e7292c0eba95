/*
 * Draws a ray from a start point through an end point and extends it far past the end, with both
 * points stored as date-time and price so they follow the chart's scale. While the drawing is
 * unfinished, a press sets both points, dragging moves the end point, and the release finishes the
 * ray and registers it with the controller. Once finished, a press picks the start handle, the end
 * handle or the body, and later drags move that part. Shared state is the `activeHandle` and
 * `dragging` pair, set on press and cleared on release, plus the previous mouse position used for
 * body drags.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class RayTool extends AbstractDrawingTool implements EditableDrawingTool {

	private LocalDateTime startDateTime;
	private double startPrice;
	private LocalDateTime endDateTime;
	private double endPrice;

	private boolean dragging = false;
	/**
	 * -1 means no part is grabbed; `onMouseReleased` always resets it to -1.
	 */
	private int activeHandle = -1; // 0:start,1:end,2:entire
	/**
	 * Last mouse position, so each body drag applies only the movement since the previous event.
	 */
	private double prevMouseX, prevMouseY;

	private static final double HANDLE_SIZE = 8.0;
	private static final double HIT_TOLERANCE = 8.0;

	private Color color = Color.YELLOW;
	private double strokeWidth = 1.5;
	private double opacity = 1.0;
	private LineStyle lineStyle = LineStyle.SOLID;

	public RayTool(ChartAreaController chartController) {
		super(chartController, DrawingToolType.TREND_LINE);
		clear();
	}

	/**
	 * Puts the tool back in its unfinished state, with NaN prices and null times, so the next
	 * press starts a new ray.
	 */
	public void clear() {
		startDateTime = null;
		endDateTime = null;
		startPrice = Double.NaN;
		endPrice = Double.NaN;
		setDrawingFinished(false);
		dragging = false;
		activeHandle = -1;
		setSelected(false);
	}

	@Override
	public void onMousePressed(MouseEvent e) {
		double x = e.getX();
		double y = e.getY();

		// Both points start at the press location, so a click with no drag leaves a zero-length
		// ray.
		if (!isDrawingFinished()) {
			// بداية الرسم
			startDateTime = chartController.getDateTimeForX(x);
			startPrice = chartController.getPriceForY(y);
			endDateTime = startDateTime;
			endPrice = startPrice;
			setSelected(true);
		} else {
			// تحقق من الضغط على مقبض
			double sx = chartController.getXForDateTime(startDateTime);
			double sy = chartController.getYForPrice(startPrice);
			double ex = chartController.getXForDateTime(endDateTime);
			double ey = chartController.getYForPrice(endPrice);

			// Handles are tested before the body, start before end, so a press near a handle grabs
			// the handle. The pick radius is `HANDLE_SIZE` (8 px), which is twice the drawn
			// handle's radius.
			if (Math.hypot(x - sx, y - sy) < HANDLE_SIZE) {
				activeHandle = 0;
				dragging = true;
				setSelected(true);
			} else if (Math.hypot(x - ex, y - ey) < HANDLE_SIZE) {
				activeHandle = 1;
				dragging = true;
				setSelected(true);
			} else if (hitTest(x, y)) {
				activeHandle = 2;
				dragging = true;
				setSelected(true);
				prevMouseX = x;
				prevMouseY = y;
			} else {
				activeHandle = -1;
				dragging = false;
				setSelected(false);
			}
		}

		// Recorded in every branch, so the first drag delta is measured from the press point.
		prevMouseX = x;
		prevMouseY = y;
		chartController.redrawChart();
	}

	@Override
	public void onMouseDragged(MouseEvent e) {
		double x = e.getX();
		double y = e.getY();

		if (!isDrawingFinished()) {
			// رسم أثناء السحب
			endDateTime = chartController.getDateTimeForX(x);
			endPrice = chartController.getPriceForY(y);
		} else if (dragging) {
			switch (activeHandle) {
			case 0:
				startDateTime = chartController.getDateTimeForX(x);
				startPrice = chartController.getPriceForY(y);
				break;
			case 1:
				endDateTime = chartController.getDateTimeForX(x);
				endPrice = chartController.getPriceForY(y);
				break;
			case 2:
				// تحريك الشعاع بالكامل بنقطتيه
				double deltaX = x - prevMouseX;
				double deltaY = y - prevMouseY;

				if (chartController.getPixelsPerMs() > 0) {
					// Pixels become milliseconds and then nanoseconds. At 0.001 px/ms, a 30 px
					// drag gives 30000 ms, so both times move 30 s. The cast drops any fraction of
					// a millisecond.
					long deltaMs = (long) (deltaX / chartController.getPixelsPerMs());
					startDateTime = startDateTime.plusNanos(deltaMs * 1_000_000L);
					endDateTime = endDateTime.plusNanos(deltaMs * 1_000_000L);
				}

				double pixelsPerPriceUnit = chartController.getPixelsPerPriceUnit();
				if (pixelsPerPriceUnit > 0) {
					// Screen y grows downward, hence the minus sign. At 100 px per price unit, a
					// 20 px drag down gives -0.2.
					double priceDelta = -deltaY / pixelsPerPriceUnit;
					if (!Double.isNaN(startPrice))
						startPrice += priceDelta;
					if (!Double.isNaN(endPrice))
						endPrice += priceDelta;
				}

				// Updated after each body drag so deltas stay incremental rather than cumulative.
				prevMouseX = x;
				prevMouseY = y;
				break;
			}
		}
		chartController.redrawChart();
	}

	@Override
	public void onMouseReleased(MouseEvent e) {
		// Finishing happens here, not on press. The release point becomes the end, and the tool is
		// added to the controller's drawings and stops being the current tool.
		if (!isDrawingFinished()) {
			endDateTime = chartController.getDateTimeForX(e.getX());
			endPrice = chartController.getPriceForY(e.getY());
			setDrawingFinished(true);
			chartController.addDrawing(this);
			chartController.setCurrentDrawingTool(null);
		}
		dragging = false;
		activeHandle = -1;
		chartController.redrawChart();
	}

	@Override
	public void onDoubleClick(MouseEvent e) {
		if (hitTest(e.getX(), e.getY())) {
			ToolPropertiesDialogController.showForTool(this, chartController);
		}
	}

	@Override
	public void draw(GraphicsContext gc) {
		if (startDateTime == null || endDateTime == null)
			return;

		double sx = chartController.getXForDateTime(startDateTime);
		double sy = chartController.getYForPrice(startPrice);
		double ex = chartController.getXForDateTime(endDateTime);
		double ey = chartController.getYForPrice(endPrice);

		// حساب اتجاه الأشعة الموسعة
		double dx = ex - sx;
		double dy = ey - sy;

		// always extend in drawing direction
		double MULT = 10000; // مضاعف كبير لضمان الامتداد الكامل داخل الرسم
		// Example: dx=5 and dy=-2 put the far end at sx+50000 and sy-20000, which is well past the
		// visible area.
		double rayEndX = sx + dx * MULT;
		double rayEndY = sy + dy * MULT;

		gc.save();
		gc.setGlobalAlpha(opacity);
		gc.setStroke(isSelected() ? color.brighter() : color);
		gc.setLineWidth(strokeWidth);

		// تطبيق نمط الخط
		applyLineStyle(gc, lineStyle);

		// رسم الأشعة
		gc.strokeLine(sx, sy, rayEndX, rayEndY);

		// Handles are drawn at full alpha even when the line's opacity is lower. An unfinished ray
		// always shows its handles.
		if (isSelected() || !isDrawingFinished()) {
			gc.setGlobalAlpha(1.0);
			drawHandle(gc, sx, sy, activeHandle == 0);
			drawHandle(gc, ex, ey, activeHandle == 1);
		}

		gc.restore();
	}

	@Override
	public void drawPreview(GraphicsContext gc) {
		if (!isDrawingFinished()) {
			draw(gc);
		}
	}

	/**
	 * The grabbed handle is drawn with its colors swapped, so the user can see which point is
	 * moving.
	 */
	private void drawHandle(GraphicsContext gc, double x, double y, boolean active) {
		if (active) {
			gc.setFill(color);
			gc.setStroke(Color.WHITE);
		} else {
			gc.setFill(Color.WHITE);
			gc.setStroke(color);
		}
		gc.fillOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
		gc.setLineWidth(1.5);
		gc.strokeOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
	}

	@Override
	public boolean hitTest(double x, double y) {
		if (startDateTime == null || endDateTime == null)
			return false;

		double sx = chartController.getXForDateTime(startDateTime);
		double sy = chartController.getYForPrice(startPrice);
		double ex = chartController.getXForDateTime(endDateTime);
		double ey = chartController.getYForPrice(endPrice);

		// only the segment between the two handles is hit-tested
		return distToSegment(x, y, sx, sy, ex, ey) < HIT_TOLERANCE;
	}

	/**
	 * Moves both times by a pixel offset and leaves the prices unchanged. A zero or negative scale
	 * leaves the ray as it is.
	 */
	@Override
	public void move(double deltaX) {
		// shift both points in time
		if (chartController.getPixelsPerMs() <= 0)
			return;

		long deltaMs = (long) (deltaX / chartController.getPixelsPerMs());
		if (startDateTime != null) {
			startDateTime = startDateTime.plusNanos(deltaMs * 1_000_000L);
		}
		if (endDateTime != null) {
			endDateTime = endDateTime.plusNanos(deltaMs * 1_000_000L);
		}
	}

	@Override
	public LocalDateTime getAnchorDateTime() {
		return startDateTime;
	}

	@Override
	public void updatePositionFromTime(LocalDateTime newStartTime, double targetX) {
		// shift both points by the pixel offset between newStartTime and targetX
		if (newStartTime == null || startDateTime == null || endDateTime == null)
			return;

		// Example: if `newStartTime` maps to x=200 and `targetX` is 250, then deltaX is 50 and a
		// start at x=120 moves to 170. The end moves by the same 50 px.
		double currentX = chartController.getXForDateTime(newStartTime);
		double deltaX = targetX - currentX;

		LocalDateTime newStart = chartController
				.getDateTimeForX(chartController.getXForDateTime(startDateTime) + deltaX);
		LocalDateTime newEnd = chartController.getDateTimeForX(chartController.getXForDateTime(endDateTime) + deltaX);

		startDateTime = newStart;
		endDateTime = newEnd;
	}

	public LocalDateTime getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(LocalDateTime t) {
		startDateTime = t;
	}

	public double getStartPrice() {
		return startPrice;
	}

	public void setStartPrice(double p) {
		startPrice = p;
	}

	public LocalDateTime getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(LocalDateTime t) {
		endDateTime = t;
	}

	public double getEndPrice() {
		return endPrice;
	}

	public void setEndPrice(double p) {
		endPrice = p;
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color c) {
		// A null color falls back to yellow. This setter and the style setters below redraw at
		// once when a controller exists.
		this.color = c == null ? Color.YELLOW : c;
		if (chartController != null)
			chartController.redrawChart();
	}

	@Override
	public double getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	public void setStrokeWidth(double sw) {
		// Clamped to 0.5–10, so 12 becomes 10 and 0.2 becomes 0.5.
		this.strokeWidth = Math.max(0.5, Math.min(10.0, sw));
		if (chartController != null)
			chartController.redrawChart();
	}

	@Override
	public double getOpacity() {
		return opacity;
	}

	@Override
	public void setOpacity(double o) {
		// Clamped to the 0–1 alpha range.
		this.opacity = Math.max(0.0, Math.min(1.0, o));
		if (chartController != null)
			chartController.redrawChart();
	}

	@Override
	public LineStyle getLineStyle() {
		return lineStyle;
	}

	@Override
	public void setLineStyle(LineStyle s) {
		this.lineStyle = s == null ? LineStyle.SOLID : s;
		if (chartController != null)
			chartController.redrawChart();
	}

	/**
	 * Show context menu for ray tool on right-click
	 */
	public void showContextMenu(MouseEvent event) {
		// Only a right-click on the segment between the handles opens the menu. A click on the
		// extended part of the ray does not.
		if (event.getButton() != MouseButton.SECONDARY)
			return;
		if (!hitTest(event.getX(), event.getY()))
			return;

		ContextMenu contextMenu = new ContextMenu();

		// Properties menu item
		MenuItem propertiesItem = new MenuItem("خصائص الشعاع...");
		propertiesItem.setOnAction(e -> {
			ToolPropertiesDialogController.showForTool(this, chartController);
		});

		// Delete menu item
		MenuItem deleteItem = new MenuItem("حذف");
		deleteItem.setOnAction(e -> {
			chartController.removeDrawing(this);
		});

		contextMenu.getItems().addAll(propertiesItem, deleteItem);

		// Show context menu at mouse position
		contextMenu.show(chartController.getChartCanvas(), event.getScreenX(), event.getScreenY());
	}
}
