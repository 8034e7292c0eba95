/*
 * Lets the user place a line segment on the chart and see its angle, pixel length and price
 * change. A press starts the line at the pointer, drags move its end, and the release finishes it
 * and hands the tool to the chart controller. After that, presses select the line, drag its
 * endpoints or midpoint, or open a properties dialog. All points are stored with Y_OFFSET already
 * subtracted from the mouse Y, and every price lookup adds it back. draw renders the line, angle
 * arc, info box and handles from the same fields the mouse handlers update.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * 角度測定ツール
 * 2点を指定して線を引き、角度・長さ・価格変動などの情報を表示
 */
public class AngleLineTool extends AbstractDrawingTool {
	
	// Y座標ズレ調整定数
	private static final double Y_OFFSET = 35.0;
	
	// 始点・終点座標（Y_OFFSET補正後）
	private double startX;
	/**
	 * Stored Y values are mouse Y minus Y_OFFSET; a press at Y 135 stores 100, and price
	 * conversion queries the controller at 135 again.
	 */
	private double startY;
	private double endX;
	private double endY;
	
	// 表示設定
    private Color lineColor = Color.ORANGE;
    /**
     * Besides the stroke, this width widens the hit tolerance in isPointOnLine; setLineWidth keeps
     * it within 0.5 to 10.
     */
    private double lineWidth = 2.0;
    private double opacity = 0.9;
    private LineStyle lineStyle = LineStyle.SOLID;
    
    // 表示情報設定
    private boolean showAngle = true;
    private boolean showLength = true;
    private boolean showPriceChange = true;
    
    // テキスト表示設定
    private Color textColor = Color.WHITE;
    /**
     * Black at 70 % alpha, so the chart shows faintly through the info box.
     */
    private Color backgroundColor = Color.BLACK.deriveColor(0, 1, 1, 0.7);
    private int fontSize = 12;
    
    // 描画中の状態
    private boolean isDrawing = false;
    
    // ドラッグ用の状態
    private boolean isDragging = false;
    /**
     * Non-null only between startDragging and the next mouse release.
     */
    private Handle draggedHandle = null;
    /**
     * Set only when the midpoint is grabbed; endpoint drags ignore these offsets.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    
    // ダブルクリック検出用
    private long lastClickTime = 0;
    /**
     * Milliseconds, compared against differences of System.currentTimeMillis in onMousePressed.
     */
    private static final long DOUBLE_CLICK_DELAY = 300;
    
    /**
     * 線のスタイル
     */
    public enum LineStyle {
    	/**
    	 * toString returns the display name, so any place that turns a style into text shows
    	 * "Solid" rather than "SOLID".
    	 */
    	SOLID("Solid"),
    	DASHED("Dashed"),
    	DOTTED("Dotted"),
    	DASH_DOT("Dash-Dot");
    
    	private final String displayName;
    
    	LineStyle(String displayName) {
    		this.displayName = displayName;
    	}
    
    	@Override
    	public String toString() {
    		return displayName;
    	}
    }
    
    /**
     * 編集用ハンドルの種類
     */
    private enum Handle {
        /**
         * START and END move one endpoint each, while MIDDLE translates both ends together.
         */
        START, END, MIDDLE
    }
    
    /**
     * コンストラクタ
     */
    public AngleLineTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.ANGLE_LINE);
    }
    
    /**
     * マウスボタン押下時の処理
     */
    @Override
    public void onMousePressed(MouseEvent event) {
    	// Pointer Y converted into the same offset space as the stored points before any hit test.
    	double adjustedY = event.getY() - Y_OFFSET;
    	
    	// ダブルクリック検出
    	long currentTime = System.currentTimeMillis();
    	// A second press within 300 ms on a finished line counts as a double click: presses at
    	// 1000 and 1250 ms differ by 250 and open the dialog instead of starting a drag.
    	if (currentTime - lastClickTime < DOUBLE_CLICK_DELAY && drawingCompleted) {
    		if (isPointOnLine(event.getX(), adjustedY)) {
    			openPropertiesDialog();
    			return;
    		}
    	}
    	// Updated on every press that did not return through the double-click path, so the next
    	// press measures from here.
    	lastClickTime = currentTime;
    	
    	// 右クリックでプロパティを開く
    	if (event.getButton() == MouseButton.SECONDARY && drawingCompleted) {
    		// A right-click off the line falls through to the selection logic below instead of
    		// being ignored.
    		if (isPointOnLine(event.getX(), adjustedY)) {
    			setSelected(true);
    			openPropertiesDialog();
    			chartController.redrawChart();
    			return;
    		}
    	}
    	
    	// Three cases: no line yet starts one; a selected line is dragged or deselected; an
    	// unselected line becomes selected only when the press lands on it.
    	if (!drawingCompleted) {
    		// 新規描画開始
    		this.startX = event.getX();
    		// Start and end coincide until the first drag, which distanceToLine handles as a
    		// zero-length segment.
    		this.startY = adjustedY;
    		this.endX = event.getX();
    		this.endY = adjustedY;
    		this.isDrawing = true;
    		setSelected(true);
    	} else if (isSelected()) {
    		// 既存の線のハンドルをクリック？
    		Handle handle = getHandleAt(event.getX(), adjustedY);
    		if (handle != null) {
    			// Handles are tested before the line body, so grabbing an endpoint reshapes the
    			// line rather than moving all of it.
    			startDragging(handle, event.getX(), adjustedY);
    		} else if (isPointOnLine(event.getX(), adjustedY)) {
    			// 線全体を移動
    			startDragging(Handle.MIDDLE, event.getX(), adjustedY);
    		} else {
    			// 選択解除
    			setSelected(false);
    		}
    	} else {
    		// 線をクリックして選択
    		if (isPointOnLine(event.getX(), adjustedY)) {
    			setSelected(true);
    		}
    	}
    	
    	// Every press repaints so selection and handle changes show at once.
    	chartController.redrawChart();
    }
    
    /**
     * マウスドラッグ時の処理
     */
    @Override
    public void onMouseDragged(MouseEvent event) {
    	double adjustedY = event.getY() - Y_OFFSET;
    	
    	// While the line is first being drawn, drags only move the end point; handle editing
    	// applies only after completion.
    	if (isDrawing) {
    		// 新規描画中
    		this.endX = event.getX();
    		this.endY = adjustedY;
    	} else if (isDragging && draggedHandle != null) {
    		// 編集中
    		updateHandlePosition(draggedHandle, event.getX(), adjustedY);
    	}
    	
    	chartController.redrawChart();
    }
    
    /**
     * マウスボタンリリース時の処理
     */
    @Override
    public void onMouseReleased(MouseEvent event) {
    	if (isDrawing) {
    		// 描画完了
    		isDrawing = false;
    		// Completion is marked before addDrawing so the controller receives a finished line; a
    		// release without any drag still finishes a zero-length line.
    		this.drawingCompleted = true;
    		
    		// ChartAreaControllerの完了処理を呼ぶ
    		chartController.addDrawing(this);
    		// Clears the active tool so later mouse events are no longer routed here for creation.
    		chartController.setCurrentDrawingTool(null);
    	} else if (isDragging) {
    		// ドラッグ完了
    		isDragging = false;
    		draggedHandle = null;
    	}
    	
    	chartController.redrawChart();
    }
    
    /**
     * マウス移動時の処理
     */
    @Override
    public void onMouseMoved(MouseEvent event) {
    	if (isSelected() && drawingCompleted) {
    		double adjustedY = event.getY() - Y_OFFSET;
    		Handle handle = getHandleAt(event.getX(), adjustedY);
    		if (handle != null) {
    			// ハンドル上にカーソル
    		} else if (isPointOnLine(event.getX(), adjustedY)) {
    			// 線上にカーソル
    		}
    	}
    }
    
    /**
     * ダブルクリック時の処理
     */
    @Override
    public void onDoubleClick(MouseEvent event) {
    	double adjustedY = event.getY() - Y_OFFSET;
    	
    	// Same result as the timed double-click in onMousePressed: select the line and open its
    	// properties.
    	if (drawingCompleted && isPointOnLine(event.getX(), adjustedY)) {
    		setSelected(true);
    		openPropertiesDialog();
    		chartController.redrawChart();
    	}
    }
    
    /**
     * 本体を描画
     */
    @Override
    public void draw(GraphicsContext gc) {
    	// save and restore enclose the alpha, dashes and stroke changes so they do not leak into
    	// other drawings on the same canvas.
    	gc.save();
    	gc.setGlobalAlpha(opacity);
    	
    	// 線を描画
    	gc.setStroke(isSelected() ? lineColor.brighter() : lineColor);
    	gc.setLineWidth(isSelected() ? lineWidth + 0.5 : lineWidth);
    	applyLineStyle(gc);
    	gc.strokeLine(startX, startY, endX, endY);
    	
    	// 角度を表す円弧を描画
    	if (drawingCompleted && showAngle) {
    		drawAngleIndicator(gc);
    	}
    	
    	// 情報ボックスを描画
    	if (drawingCompleted) {
    		drawInfoBox(gc);
    	}
    	
    	// ハンドルを描画
    	if (isSelected() && drawingCompleted) {
    		drawHandles(gc);
    	}
    	
    	gc.restore();
    }
    
    /**
     * プレビュー描画（描画中）
     */
    @Override
    public void drawPreview(GraphicsContext gc) {
    	// Runs only during creation: a thin dashed line at 60 % alpha with the signed angle beside
    	// the end point.
    	if (!isDrawing) return;
    	
    	gc.save();
    	gc.setGlobalAlpha(0.6);
    	gc.setStroke(lineColor);
    	gc.setLineWidth(1.0);
    	gc.setLineDashes(5, 5);
    	gc.strokeLine(startX, startY, endX, endY);
    	
    	// 簡易的な角度表示
    	double angle = calculateAngle();
    	gc.setFill(textColor);
    	gc.setFont(Font.font("Arial", fontSize));
    	// Label sits 5 px right of and 5 px above the moving end point.
    	gc.fillText(String.format("%.1f°", angle), endX + 5, endY - 5);
    	
    	gc.restore();
    }
    
    /**
     * 角度を示す円弧を描画
     */
    private void drawAngleIndicator(GraphicsContext gc) {
    	// Screen Y grows downward, so a line going up and to the right (dx 10, dy -10) yields
    	// -45°.
    	double angle = calculateAngle();
    	double radius = 40.0; // 円弧の半径
    	
    	gc.save();
    	
    	// 水平基準線
    	gc.setStroke(lineColor.deriveColor(0, 1, 0.8, 0.5));
    	gc.setLineWidth(1.0);
    	gc.setLineDashes(3, 3);
    	// Dashed horizontal reference, 40 px long to the right of the start, that the angle is
    	// measured from.
    	gc.strokeLine(startX, startY, startX + radius, startY);
    	
    	// 角度の円弧
    	gc.setStroke(lineColor);
    	gc.setLineWidth(1.5);
    	gc.setLineDashes(null);
    	// The bounding box is radius wide, so the arc itself has radius 20 around the start.
    	// JavaFX arc extents run counterclockwise, hence -angle: -45° becomes +45 and the arc
    	// sweeps upward, matching the line.
    	gc.strokeArc(startX - radius/2, startY - radius/2, 
    			radius, radius, 0, -angle, ArcType.OPEN);
    	
    	// 角度値の表示
    	double labelAngle = Math.toRadians(angle / 2);
    	double labelX = startX + radius * 0.7 * Math.cos(labelAngle);
    	double labelY = startY + radius * 0.7 * Math.sin(labelAngle);
    	
    	gc.setFill(lineColor);
    	gc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
    	// Shows the unsigned angle rounded to whole degrees, while the info box shows the signed
    	// value to one decimal.
    	gc.fillText(String.format("%.0f°", Math.abs(angle)), labelX - 10, labelY + 3);
    	
    	gc.restore();
    }
    
    /**
     * 情報ボックスを描画
     */
    private void drawInfoBox(GraphicsContext gc) {
    	List<String> infoLines = new ArrayList<>();
    	
    	// 表示する情報を準備
    	if (showAngle) {
    		double angle = calculateAngle();
    		infoLines.add(String.format("Angle: %.1f°", angle));
    	}
    	
    	if (showLength) {
    		double length = calculateLength();
    		infoLines.add(String.format("Length: %.0f px", length));
    	}
    	
    	if (showPriceChange) {
    		// Y_OFFSET is added back because the controller converts unshifted mouse coordinates
    		// to prices.
    		double priceStart = chartController.getPriceForY(startY + Y_OFFSET);
    		double priceEnd = chartController.getPriceForY(endY + Y_OFFSET);
    		double priceChange = priceEnd - priceStart;
    		// Relative to the start price: 100 to 105 shows "Price: 5.00 (5.00%)".
    		double percentChange = (priceChange / priceStart) * 100;
    		infoLines.add(String.format("Price: %.2f (%.2f%%)", priceChange, percentChange));
    	}
    	
    	// With all three display flags off, no box is drawn at all.
    	if (infoLines.isEmpty()) return;
    	
    	// ボックスの描画位置を計算
    	double padding = 10;
    	// Box starts 15 px right of the rightmost endpoint and is vertically centred on the line's
    	// midpoint.
    	double boxX = Math.max(startX, endX) + 15;
    	double boxY = (startY + endY) / 2;
    	
    	gc.setFont(Font.font("Arial", FontWeight.NORMAL, fontSize));
    	gc.setTextAlign(TextAlignment.LEFT);
    	
    	// 文字数からおおよその幅を推定
    	double maxWidth = 0;
    	for (String line : infoLines) {
    		// Width is estimated at 0.6 × fontSize per character, since text is not measured;
    		// "Angle: -45.0°" (13 chars) at size 12 gives 93.6, so the box is 113.6 wide.
    		maxWidth = Math.max(maxWidth, line.length() * fontSize * 0.6);
    	}
    	
    	double boxWidth = maxWidth + padding * 2;
    	// Each row takes fontSize + 5; three rows at size 12 give 51 + 10 = 61 px.
    	double boxHeight = infoLines.size() * (fontSize + 5) + padding;
    	
    	// 背景
    	gc.setFill(backgroundColor);
    	gc.fillRoundRect(boxX, boxY - boxHeight/2, boxWidth, boxHeight, 5, 5);
    	
    	// 枠線
    	gc.setStroke(lineColor);
    	gc.setLineWidth(1.0);
    	gc.strokeRoundRect(boxX, boxY - boxHeight/2, boxWidth, boxHeight, 5, 5);
    	
    	// テキスト
    	gc.setFill(textColor);
    	// First baseline is one row height below the box top.
    	double textY = boxY - boxHeight/2 + fontSize + 5;
    	for (String line : infoLines) {
    		gc.fillText(line, boxX + padding, textY);
    		textY += fontSize + 5;
    	}
    }
    
    /**
     * ハンドルを描画（選択時）
     */
    private void drawHandles(GraphicsContext gc) {
    	// Handles are drawn 5 px wide, but getHandleAt accepts clicks within 10 px of each centre.
    	double handleSize = 5.0;
    	
    	gc.setFill(Color.DODGERBLUE);
    	gc.setStroke(Color.WHITE);
    	gc.setLineWidth(1.0);
    	
    	// 始点ハンドル
    	gc.fillOval(startX - handleSize/2, startY - handleSize/2, handleSize, handleSize);
    	gc.strokeOval(startX - handleSize/2, startY - handleSize/2, handleSize, handleSize);
    	
    	// 終点ハンドル
    	gc.fillOval(endX - handleSize/2, endY - handleSize/2, handleSize, handleSize);
    	gc.strokeOval(endX - handleSize/2, endY - handleSize/2, handleSize, handleSize);
    	
    	// 中点ハンドル（移動用）
    	double midX = (startX + endX) / 2;
    	double midY = (startY + endY) / 2;
    	// The midpoint uses a square, unlike the round endpoint handles, to mark it as the move
    	// handle.
    	gc.fillRect(midX - handleSize/2, midY - handleSize/2, handleSize, handleSize);
    	gc.strokeRect(midX - handleSize/2, midY - handleSize/2, handleSize, handleSize);
    }
    
    /**
     * ヒットテスト
     */
    @Override
    public boolean hitTest(double x, double y) {
    	// Unlike the private helpers, this takes raw mouse Y and applies Y_OFFSET itself.
    	if (!drawingCompleted) return false;
    	// Y座標補正をかけて線とのヒットテスト
    	return isPointOnLine(x, y - Y_OFFSET);
    }
    
    /**
     * 移動
     */
    @Override
    public void move(double deltaX) {
    	// Only X shifts, so the prices at both ends stay the same.
    	this.startX += deltaX;
    	this.endX += deltaX;
    }
    
    /**
     * 座標変換メソッド：始点のX座標から日時を取得
     */
    public LocalDateTime getStartDateTime() {
    	// X needs no offset correction; only Y is stored shifted.
    	return chartController.getDateTimeForX(startX);
    }
    
    /**
     * 座標変換メソッド：終点のX座標から日時を取得
     */
    public LocalDateTime getEndDateTime() {
    	return chartController.getDateTimeForX(endX);
    }
    
    /**
     * 座標変換メソッド：始点のY座標から価格を取得
     */
    public double getStartPrice() {
    	return chartController.getPriceForY(startY + Y_OFFSET);
    }
    
    /**
     * 座標変換メソッド：終点のY座標から価格を取得
     */
    public double getEndPrice() {
    	return chartController.getPriceForY(endY + Y_OFFSET);
    }
    
    /**
     * AbstractDrawingToolで必要とされるアンカー点の日時を返す
     */
    @Override
    public LocalDateTime getAnchorDateTime() {
    	// 角度線では始点を基準点とする
    	return getStartDateTime();
    }
    
    /**
     * AbstractDrawingToolで必要とされる描画完了状態を返す
     */
    @Override
    public boolean isDrawingFinished() {
    	// 角度線は始点と終点の2点で完了
    	return this.drawingCompleted;
    }
    
    /**
     * AbstractDrawingToolで必要とされる位置更新メソッド
     */
    @Override
    public void updatePositionFromTime(LocalDateTime newAnchorDateTime, double newAnchorX) {
    	// 角度線では始点を基準に移動
    	double deltaX = newAnchorX - this.startX;
    	// Shifts both ends by the same delta so the start lands on newAnchorX while length and
    	// angle are kept.
    	move(deltaX);
    }
    
    // --- ドラッグ・座標計算・その他のメソッド ---
    
    /**
     * ドラッグ開始
     */
    private void startDragging(Handle handle, double x, double y) {
    	this.isDragging = true;
    	this.draggedHandle = handle;
    	
    	// Only a midpoint drag needs the grab offset; endpoint drags snap that endpoint to the
    	// pointer.
    	if (handle == Handle.MIDDLE) {
    		// 中点からクリック位置へのオフセット
    		double midX = (startX + endX) / 2;
    		double midY = (startY + endY) / 2;
    		this.dragOffsetX = x - midX;
    		this.dragOffsetY = y - midY;
    	}
    }
    
    /**
     * ハンドル位置更新
     */
    private void updateHandlePosition(Handle handle, double x, double y) {
    	switch (handle) {
    	case START:
    		this.startX = x;
    		this.startY = y;
    		break;
    	case END:
    		this.endX = x;
    		this.endY = y;
    		break;
    	case MIDDLE:
    		// 線全体を移動
    		double newCenterX = x - dragOffsetX;
    		double newCenterY = y - dragOffsetY;
    		double offsetX = newCenterX - (startX + endX) / 2;
    		double offsetY = newCenterY - (startY + endY) / 2;
    		this.startX += offsetX;
    		this.startY += offsetY;
    		this.endX += offsetX;
    		this.endY += offsetY;
    		break;
    	}
    }
    
    /**
     * 指定座標にあるハンドルを取得
     */
    private Handle getHandleAt(double x, double y) {
    	// START is checked first, so when both endpoints lie within 10 px of the pointer the start
    	// wins; the midpoint is tried last.
    	double handleRadius = 10.0;
    	
    	if (distance(x, y, startX, startY) <= handleRadius) {
    		return Handle.START;
    	} else if (distance(x, y, endX, endY) <= handleRadius) {
    		return Handle.END;
    	} else {
    		double midX = (startX + endX) / 2;
    		double midY = (startY + endY) / 2;
    		if (distance(x, y, midX, midY) <= handleRadius) {
    			return Handle.MIDDLE;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * 指定座標が線上にあるか判定
     */
    private boolean isPointOnLine(double x, double y) {
    	double tolerance = 5.0;
    	// With the default width 2, a point within 7 px of the segment counts as on it.
    	return distanceToLine(x, y, startX, startY, endX, endY) <= tolerance + lineWidth;
    }
    
    /**
     * 2点間距離
     */
    private double distance(double x1, double y1, double x2, double y2) {
    	double dx = x2 - x1;
    	double dy = y2 - y1;
    	return Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * 点から線分までの距離
     */
    private double distanceToLine(double px, double py, double x1, double y1, double x2, double y2) {
    	double len = distance(x1, y1, x2, y2);
    	// A zero-length segment is treated as a point, which avoids dividing by zero below.
    	if (len == 0) return distance(px, py, x1, y1);
    	
    	// The projection parameter is clamped to [0,1], so the distance is to the segment, not the
    	// infinite line: for (0,0)-(10,0) and point (15,3), t = 1.5 becomes 1, nearest (10,0),
    	// distance about 5.83.
    	double t = Math.max(0, Math.min(1, ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / (len * len)));
    	double nearestX = x1 + t * (x2 - x1);
    	double nearestY = y1 + t * (y2 - y1);
    	
    	return distance(px, py, nearestX, nearestY);
    }
    
    /**
     * 角度計算
     * @return 角度（度数法、時計回りが正）
     */
    private double calculateAngle() {
    	double dx = endX - startX;
    	double dy = endY - startY;
    	// atan2の結果はラジアンで返るので度に変換
    	double angleRadians = Math.atan2(dy, dx);
    	return Math.toDegrees(angleRadians);
    }
    
    /**
     * 線の長さ計算
     */
    private double calculateLength() {
    	return distance(startX, startY, endX, endY);
    }
    
    /**
     * 線スタイル適用
     */
    private void applyLineStyle(GraphicsContext gc) {
    	// Dash arrays alternate on and off lengths in pixels; null restores a solid stroke.
    	switch (lineStyle) {
    	case DASHED:
    		gc.setLineDashes(10, 5);
    		break;
    	case DOTTED:
    		gc.setLineDashes(2, 4);
    		break;
    	case DASH_DOT:
    		gc.setLineDashes(10, 4, 2, 4);
    		break;
    	case SOLID:
    	default:
    		gc.setLineDashes(null);
    		break;
    	}
    }
    
    /**
     * プロパティダイアログを開く
     */
    private void openPropertiesDialog() {
    	AngleLinePropertiesDialog dialog = new AngleLinePropertiesDialog(this, chartController);
    	// Blocks until the dialog closes, then repaints only when it reports true.
    	dialog.showAndWait().ifPresent(updated -> {
    		if (updated) {
    			chartController.redrawChart();
    		}
    	});
    }
    
    // --- ゲッター・セッター ---
    public Color getLineColor() {
    	return lineColor;
    }
    
    public void setLineColor(Color color) {
    	this.lineColor = color;
    }
    
    public double getLineWidth() {
    	return lineWidth;
    }
    
    public void setLineWidth(double width) {
    	// Clamped to 0.5–10, so 20 becomes 10.
    	this.lineWidth = Math.max(0.5, Math.min(10.0, width));
    }
    
    public double getOpacity() {
    	return opacity;
    }
    
    public void setOpacity(double opacity) {
    	// Clamped to the alpha range 0–1 used by setGlobalAlpha.
    	this.opacity = Math.max(0.0, Math.min(1.0, opacity));
    }
    
    public LineStyle getLineStyle() {
    	return lineStyle;
    }
    
    public void setLineStyle(LineStyle style) {
    	this.lineStyle = style;
    }
    
    public boolean isShowAngle() {
    	return showAngle;
    }
    
    public void setShowAngle(boolean show) {
    	this.showAngle = show;
    }
    
    public boolean isShowLength() {
    	return showLength;
    }
    
    public void setShowLength(boolean show) {
    	this.showLength = show;
    }
    
    public boolean isShowPriceChange() {
    	return showPriceChange;
    }
    
    public void setShowPriceChange(boolean show) {
    	this.showPriceChange = show;
    }
    
    public Color getTextColor() {
    	return textColor;
    }
    
    public void setTextColor(Color color) {
    	this.textColor = color;
    }
    
    public Color getBackgroundColor() {
    	return backgroundColor;
    }
    
    public void setBackgroundColor(Color color) {
    	this.backgroundColor = color;
    }
    
    public int getFontSize() {
    	return fontSize;
    }
    
    public void setFontSize(int size) {
    	// Clamped to 8–24; the info box layout scales from this value.
    	this.fontSize = Math.max(8, Math.min(24, size));
    }
}
