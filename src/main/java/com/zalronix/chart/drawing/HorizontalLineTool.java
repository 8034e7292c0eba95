package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.geometry.Bounds;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * خط أفقي يمثل مستوى سعر ثابت
 */
public class HorizontalLineTool extends AbstractDrawingTool implements EditableDrawingTool {

	/**
	 * Price level in chart price units; it is set only on the first press, by a vertical drag, or
	 * through setPrice.
	 */
	private double price; // السعر ثابت
	private boolean dragging = false;
	private boolean showLabel = true;
	/**
	 * Pixel distance above or below the line that still counts as a hit in hitTest.
	 */
	private static final double HIT_TOLERANCE = 5.0;

	// خصائص التصميم الافتراضية - خط عادي
	private Color color = Color.rgb(178, 34, 34); // Firebrick color for regular line
	private double strokeWidth = 1.0;
	private LineStyle lineStyle = LineStyle.SOLID; // خط مُصمت
	private double opacity = 1.0;

	// Badge styling - شارة ملونة على محور Y
	private static final Color BADGE_BACKGROUND_COLOR = Color.rgb(178, 34, 34); // Firebrick background
	private static final Color BADGE_TEXT_COLOR = Color.WHITE; // White text
	private Font labelFont = Font.font("Arial", FontWeight.NORMAL, 11); // Normal font

	// Badge dimensions
	private static final double BADGE_PADDING_H = 6.0; // horizontal padding
	private static final double BADGE_PADDING_V = 3.0; // vertical padding
	private static final double BADGE_CORNER_RADIUS = 3.0;
	private static final double BADGE_MARGIN_FROM_AXIS = 2.0; // distance from Y-axis

	/**
	 * The tool starts unfinished, so the first mouse press places the line instead of hit-testing
	 * it.
	 */
	public HorizontalLineTool(ChartAreaController chartController) {
		super(chartController, DrawingToolType.HORIZONTAL_LINE);
		this.drawingCompleted = false; // يبدأ غير مكتمل
	}

	/**
	 * A double-click on a finished line only selects it and returns early, so it never starts a
	 * drag.
	 */
	@Override
	public void onMousePressed(MouseEvent event) {
		// Handle double-click first
		if (event.getClickCount() == 2 && drawingCompleted && hitTest(event.getX(), event.getY())) {
			System.out.println("🖱️ Double click detected on HorizontalLineTool");
			setSelected(true);
			if (chartController != null) {
				chartController.requestRedraw();
			}
			event.consume();
			return;
		}

		// Handle single clicks
		if (!drawingCompleted) {
			// The first press fixes the price at the clicked Y, registers the tool with the
			// controller and clears the current tool, so later presses go to the hit-test branch.
			price = chartController.getPriceForY(event.getY());
			drawingCompleted = true;
			setSelected(false);
			chartController.addDrawing(this);
			chartController.setCurrentDrawingTool(null); // تعيين currentDrawingTool إلى null
			chartController.redrawChart(); // إعادة رسم فورية
			System.out.println("✅ HorizontalLine drawing completed at price: " + price);
		} else if (drawingCompleted && hitTest(event.getX(), event.getY())) {
			dragging = true;
			setSelected(true);
			System.out.println("✅ HorizontalLine drag started");
		}
		event.consume(); // منع السلوك الافتراضي
	}

	@Override
	public void onMouseDragged(MouseEvent event) {
		if (dragging) {
			// نسحب بحسب Y لتغيير السعر
			double y = event.getY();
			double topPadding = getTopPadding();
			// The Y value is clamped to the plot area from 0 to chartHeight, so dragging past the
			// edge pins the price at the top or bottom visible price.
			y = Math.max(topPadding, Math.min(topPadding + chartController.getChartHeight(), y));
			price = chartController.getPriceForY(y);
			chartController.redrawChart(); // إعادة رسم فورية
			System.out.println("🔄 HorizontalLine moved to price: " + price);
		}
		event.consume(); // منع السلوك الافتراضي
	}

	@Override
	public void onMouseReleased(MouseEvent event) {
		if (dragging) {
			dragging = false;
			// Selection is dropped on release, so the handles drawn while dragging disappear after
			// the drop.
			setSelected(false);
			chartController.redrawChart(); // إعادة رسم فورية
			System.out.println("✅ HorizontalLine drag ended");
		}
		event.consume(); // منع السلوك الافتراضي
	}

	/**
	 * This only detects a double-click; selecting the line is done in onMousePressed.
	 */
	public void onMouseClicked(MouseEvent event) {
		// التعامل مع النقر المزدوج
		if (event.getClickCount() == 2 && drawingCompleted && hitTest(event.getX(), event.getY())) {
			System.out.println("🖱️ Double click detected on HorizontalLineTool");
		}
		event.consume(); // منع السلوك الافتراضي
	}

	/**
	 * The plot area is taken to start at Y = 0. Every clamp and bounds check in this class relies
	 * on this value.
	 */
	private double getTopPadding() {
		return 0.0;
	}

	/**
	 * Falls back to mid-height if the controller throws, so the preview line is still drawn.
	 */
	private double getCurrentMouseY() {
		// الحصول على موضع Y الحالي للماوس
		try {
			return chartController.getCurrentMouseY();
		} catch (Exception e) {
			return chartController.getChartHeight() / 2.0; // وسط الشاشة كافتراضي
		}
	}

	@Override
	public void draw(GraphicsContext gc) {
		// The controller returns -1 when the price cannot be mapped; nothing is drawn in that
		// case.
		double y = chartController.getYCoordForPrice(price);
		if (y == -1)
			return; // خارج نطاق الشارت

		double chartWidth = chartController.getChartWidth();
		double leftPadding = chartController.getLeftPadding();
		double topPadding = getTopPadding();
		double chartHeight = chartController.getChartHeight();

		// تحقق من أن السعر داخل نطاق الشارت المرئي
		if (y < topPadding || y > topPadding + chartHeight)
			return;

		gc.save();
		gc.setGlobalAlpha(opacity);

		// اختيار لون الخط حسب حالة الأداة
		if (dragging) {
			gc.setStroke(color.brighter().brighter()); // لون أفتح عند السحب
			gc.setLineWidth(strokeWidth + 1.0);
		} else if (isSelected()) {
			gc.setStroke(color.brighter()); // لون أفتح عند التحديد
			gc.setLineWidth(strokeWidth + 0.5);
		} else {
			gc.setStroke(color);
			gc.setLineWidth(strokeWidth);
		}

		// تطبيق نمط الخط
		applyLineStyle(gc, lineStyle);

		gc.strokeLine(leftPadding, y, leftPadding + chartWidth, y);

		// رسم مقابض التحكم عند السحب والتحديد
		if (dragging && isSelected()) {
			drawHandles(gc, y, leftPadding, chartWidth);
		}

		// restore undoes the alpha, stroke and dash changes, so other drawings are unaffected.
		gc.restore();
	}

	/**
	 * رسم الشارة الحمراء على يمين منطقة الرسم عند محور Y (فقط عند اكتمال الرسم)
	 */
	public void drawBadge(GraphicsContext gc) {
		if (!drawingCompleted || !showLabel)
			return;

		double y = chartController.getYCoordForPrice(price);
		if (y == -1)
			return;

		// The price is always shown with five decimals, for example 1.2 becomes "1.20000".
		String text = String.format("%.5f", price);

		// حساب أبعاد النص
		Text t = new Text(text);
		t.setFont(labelFont);
		Bounds bounds = t.getBoundsInLocal();
		double textWidth = bounds.getWidth();
		double textHeight = bounds.getHeight();

		double badgeWidth = textWidth + (BADGE_PADDING_H * 2);
		double badgeHeight = textHeight + (BADGE_PADDING_V * 2);

		// حساب موضع الشارة على محور Y الأيمن (fixed)
		double chartWidth = chartController.getChartWidth();
		double leftPadding = chartController.getLeftPadding();
		double badgeX = leftPadding + chartWidth + BADGE_MARGIN_FROM_AXIS;
		double badgeY = y - (badgeHeight / 2);

		// تحقق من أن الشارة ضمن حدود الشارت
		double topPadding = getTopPadding();
		double chartHeight = chartController.getChartHeight();
		// A badge that would stick out at the top or bottom is pinned 2px inside that edge, so it
		// stops following the line there.
		if (badgeY < topPadding) {
			badgeY = topPadding + BADGE_MARGIN_FROM_AXIS;
		} else if (badgeY + badgeHeight > topPadding + chartHeight) {
			badgeY = topPadding + chartHeight - badgeHeight - BADGE_MARGIN_FROM_AXIS;
		}

		gc.save();
		gc.setGlobalAlpha(opacity);

		// رسم خلفية الشارة الحمراء
		gc.setFill(BADGE_BACKGROUND_COLOR);
		gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);

		// رسم حدود الشارة
		gc.setStroke(BADGE_BACKGROUND_COLOR.darker());
		gc.setLineWidth(1.0);
		gc.strokeRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);

		// رسم النص الأبيض
		gc.setFill(BADGE_TEXT_COLOR);
		gc.setFont(labelFont);
		double textX = badgeX + BADGE_PADDING_H;
		// The baseline is placed 2px above the bottom padding to allow for the descent of the
		// measured text bounds.
		double textY = badgeY + badgeHeight - BADGE_PADDING_V - 2; // baseline

		gc.fillText(text, textX, textY);

		gc.restore();
	}

	/**
	 * رسم مقابض التحكم على الخط
	 */
	private void drawHandles(GraphicsContext gc, double y, double leftPadding, double chartWidth) {
		gc.setFill(Color.WHITE);
		gc.setStroke(color);
		gc.setLineWidth(1.5);

		double handleSize = 8.0;

		// مقبض على الجانب الأيسر
		double leftX = leftPadding + 10;
		gc.fillOval(leftX - handleSize / 2, y - handleSize / 2, handleSize, handleSize);
		gc.strokeOval(leftX - handleSize / 2, y - handleSize / 2, handleSize, handleSize);

		// مقبض في الوسط
		double centerX = leftPadding + chartWidth / 2;
		gc.fillOval(centerX - handleSize / 2, y - handleSize / 2, handleSize, handleSize);
		gc.strokeOval(centerX - handleSize / 2, y - handleSize / 2, handleSize, handleSize);

		// مقبض على الجانب الأيمن
		double rightX = leftPadding + chartWidth - 10;
		gc.fillOval(rightX - handleSize / 2, y - handleSize / 2, handleSize, handleSize);
		gc.strokeOval(rightX - handleSize / 2, y - handleSize / 2, handleSize, handleSize);
	}

	@Override
	public boolean hitTest(double x, double y) {
		double yLine = chartController.getYCoordForPrice(price);
		if (yLine == -1)
			return false;

		double leftPadding = chartController.getLeftPadding();
		double rightX = leftPadding + chartController.getChartWidth();

		// A hit needs both conditions: within the tolerance vertically and inside the plot's X
		// range.
		return Math.abs(y - yLine) <= HIT_TOLERANCE && x >= leftPadding && x <= rightX;
	}

	/**
	 * This is a no-op because a horizontal line has no time anchor; only a vertical drag moves it.
	 */
	@Override
	public void move(double deltaX) {
		// الخط الأفقي لا يتحرك أفقياً، فقط عمودياً
		// يتم التعامل مع التحريك العمودي في onMouseDragged
	}

	/**
	 * Returns null because the line has no time anchor; callers must handle that.
	 */
	public LocalDateTime getStartDateTime() {
		return null; // الخط الأفقي لا يحتوي على تاريخ محدد
	}

	public LocalDateTime getEndDateTime() {
		return null; // الخط الأفقي لا يحتوي على تاريخ محدد
	}

	public double getStartPrice() {
		return price;
	}

	public double getEndPrice() {
		return price;
	}

	@Override
	public void setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
	}

	@Override
	public LineStyle getLineStyle() {
		return lineStyle;
	}

	@Override
	public void setStrokeWidth(double strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	@Override
	public double getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	public void setOpacity(double opacity) {
		this.opacity = opacity;
	}

	@Override
	public double getOpacity() {
		return opacity;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public Color getColor() {
		return color;
	}

	/**
	 * رسم شارة السعر على نهاية محور Y - دائماً مرئية (للخطوط المكتملة)
	 */
	private void drawPriceBadgeAlways(GraphicsContext gc) {
		double y = chartController.getYCoordForPrice(price);
		if (y == -1)
			return;

		// Format price with proper decimal places
		String text = String.format("%.5f", price);

		// حساب أبعاد النص
		Text t = new Text(text);
		t.setFont(labelFont);
		Bounds bounds = t.getBoundsInLocal();
		double textWidth = bounds.getWidth();
		double textHeight = bounds.getHeight();

		double badgeWidth = textWidth + (BADGE_PADDING_H * 2);
		double badgeHeight = textHeight + (BADGE_PADDING_V * 2);

		// حساب موضع الشارة على محور Y الأيمن
		double chartWidth = chartController.getChartWidth();
		double leftPadding = chartController.getLeftPadding();
		double badgeX = leftPadding + chartWidth + BADGE_MARGIN_FROM_AXIS;
		double badgeY = y - (badgeHeight / 2);

		// تحقق من أن الشارة ضمن حدود الشارت
		double topPadding = getTopPadding();
		double chartHeight = chartController.getChartHeight();
		if (badgeY < topPadding) {
			badgeY = topPadding + BADGE_MARGIN_FROM_AXIS;
		} else if (badgeY + badgeHeight > topPadding + chartHeight) {
			badgeY = topPadding + chartHeight - badgeHeight - BADGE_MARGIN_FROM_AXIS;
		}

		gc.save();
		gc.setGlobalAlpha(opacity);

		// رسم خلفية الشارة الحمراء
		gc.setFill(BADGE_BACKGROUND_COLOR);
		gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);

		// رسم حدود الشارة
		gc.setStroke(BADGE_BACKGROUND_COLOR.darker());
		gc.setLineWidth(1.0);
		gc.strokeRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);

		// رسم النص الأبيض
		gc.setFill(BADGE_TEXT_COLOR);
		gc.setFont(labelFont);
		double textX = badgeX + BADGE_PADDING_H;
		double textY = badgeY + badgeHeight - BADGE_PADDING_V - 2; // baseline

		gc.fillText(text, textX, textY);

		gc.restore();
	}

	/**
	 * A left-edge variant placed at x = 5 and clamped to the whole canvas height with a 2px
	 * margin, not to the plot area.
	 */
	public void drawPriceBadge(GraphicsContext gc) {
		double y = chartController.getYCoordForPrice(price);
		if (y == -1 || !showLabel)
			return;

		String text = String.format("%.5f", price);

		// حساب أبعاد النص
		Text t = new Text(text);
		t.setFont(labelFont);
		Bounds bounds = t.getBoundsInLocal();
		double textWidth = bounds.getWidth();
		double textHeight = bounds.getHeight();

		double badgeWidth = textWidth + (BADGE_PADDING_H * 2);
		double badgeHeight = textHeight + (BADGE_PADDING_V * 2);

		// حساب موضع الشارة على الجانب الأيسر
		double badgeX = 5; // موضع على الجانب الأيسر
		double badgeY = y - (badgeHeight / 2);

		// تحقق من أن الشارة ضمن حدود الشارت
		badgeY = Math.max(2, Math.min(gc.getCanvas().getHeight() - badgeHeight - 2, badgeY));

		gc.save();
		gc.setGlobalAlpha(opacity);

		// رسم خلفية الشارة الحمراء
		gc.setFill(BADGE_BACKGROUND_COLOR);
		gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);

		// رسم حدود الشارة
		gc.setStroke(BADGE_BACKGROUND_COLOR.darker());
		gc.setLineWidth(1.0);
		gc.strokeRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);

		// رسم النص الأبيض
		gc.setFill(BADGE_TEXT_COLOR);
		gc.setFont(labelFont);
		double textX = badgeX + BADGE_PADDING_H;
		double textY = badgeY + badgeHeight - BADGE_PADDING_V - 2; // baseline

		gc.fillText(text, textX, textY);

		gc.restore();
	}

	/**
	 * No save/restore here, so the 0.6 alpha and stroke settings stay on gc for whatever is drawn
	 * next.
	 */
	@Override
	public void drawPreview(GraphicsContext gc) {
		// رسم معاينة الخط الأفقي أثناء التحريك
		gc.setStroke(color.brighter());
		gc.setLineWidth(strokeWidth);
		gc.setGlobalAlpha(0.6);

		double leftPadding = chartController.getLeftPadding();
		double chartWidth = chartController.getChartWidth();

		// رسم خط أفقي عند موضع Y الحالي للماوس
		double mouseY = getCurrentMouseY();
		gc.strokeLine(leftPadding, mouseY, leftPadding + chartWidth, mouseY);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public boolean isDragging() {
		return dragging;
	}

	@Override
	public boolean isDrawingCompleted() {
		return drawingCompleted;
	}
}
