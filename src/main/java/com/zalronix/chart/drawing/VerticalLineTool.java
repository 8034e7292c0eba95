/*
 * Marks one point in time on a chart with a vertical line that spans the chart height. The
 * position is stored as a LocalDateTime and turned into a canvas x through the controller on every
 * draw, hit test and move, so the line stays on its time when the controller's x mapping changes.
 * The mouse handlers have two phases. Before completion, a press or drag sets the time from the
 * cursor and the release completes the drawing. After completion, a press or drag near the line
 * starts a drag that moves it, and the release ends it. The draw method strokes the line with
 * emphasis that depends on state, and the badge methods paint a rounded time label below the chart
 * or at its top, kept inside the canvas width.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.geometry.Bounds;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class VerticalLineTool extends AbstractDrawingTool implements EditableDrawingTool {

    /**
     * The time the line marks. It stays null until the first press or drag while placing, and
     * draw, hitTest, move and every badge method return early or report no hit while it is null.
     */
    private LocalDateTime dateTime;
    private String label = "";
    /**
     * True only from a press or drag that hits the completed line until the next release. While
     * set, draw uses the brightest, thickest stroke and adds the handles.
     */
    private boolean dragging = false;
    private boolean showLabel = true;
    
    // Última posição X conhecida do mouse, usada como fallback no preview
    private double lastMouseX = -1;
    private boolean mousePressed = false;
    
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM HH:mm");
    /**
     * Horizontal distance in pixels on either side of the line that still counts as a hit, so the
     * clickable band is 30 pixels wide.
     */
    private static final double HIT_TOLERANCE = 15;
    
    // Propriedades visuais
    private Color color = Color.rgb(70, 130, 180);
    private double strokeWidth = 1.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;
    
    /**
     * The badge colours are fixed and do not follow the line colour set through setColor.
     */
    private static final Color BADGE_BACKGROUND_COLOR = Color.rgb(70, 130, 180);
    private static final Color BADGE_TEXT_COLOR = Color.WHITE;
    private Font labelFont = Font.font("Arial", FontWeight.NORMAL, 11);
    /**
     * Badge size is the measured text bounds plus padding on each side. For text 60 wide and 13
     * high the badge is 72 by 19.
     */
    private static final double BADGE_PADDING_H = 6;
    private static final double BADGE_PADDING_V = 3;
    private static final double BADGE_CORNER_RADIUS = 3;
    /**
     * Gap between the chart bottom and the badge. It is also the smallest distance kept from the
     * left and right canvas edges when the badge is clamped.
     */
    private static final double BADGE_MARGIN_FROM_AXIS = 2;

    /**
     * Passes the VERTICAL_LINE type to the base class and starts incomplete, so the first press
     * and drag place the line instead of dragging it.
     */
    public VerticalLineTool(ChartAreaController chartController) {
        super(chartController, DrawingToolType.VERTICAL_LINE);
        // Inicia como não completado para mostrar preview
        this.drawingCompleted = false;
    }

    @Override
    public boolean isDrawingCompleted() {
        // Becomes true only in onMouseReleased, and only once a time has been captured.
        return drawingCompleted;
    }

    private static final DateTimeFormatter FULL_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * Used by move to rewrite the label as hour and minute.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    
    private double lastDrawnX = -1;
    
    /**
     * Returns 0, so lines, previews and bottom badges start at the canvas top. Every vertical
     * position in the drawing methods adds this value.
     */
    private double getTopPadding() {
        // Sem padding superior
        return 0;
    }
    
    /**
     * Asks the controller for the live mouse x. If that call throws, it falls back to lastMouseX,
     * or to half the chart width while lastMouseX still holds the -1 sentinel. For example, with a
     * chart 800 wide the fallback is 400.
     */
    private double getCurrentMouseX() {
        try {
            return chartController.getCurrentMouseX();
        } catch (Exception e) {
            return lastMouseX != -1 ? lastMouseX : chartController.getChartWidth() / 2;
        }
    }

    @Override
    public void onMousePressed(MouseEvent event) {
        // A press before completion only converts x to a time and leaves completion to the
        // release. After completion, a press starts dragging only when hitTest accepts the point.
        double x = event.getX();
        double y = event.getY();
        
        System.out.println("🖱️ VerticalLineTool.onMousePressed - X: " + x + ", Y: " + y);
        System.out.println("  🔍 drawingCompleted: " + drawingCompleted);
        
        if (!drawingCompleted) {
            this.dateTime = chartController.getDateTimeForX(x);
            System.out.println("📅 VerticalLine dateTime set: " + this.dateTime);
            // onMouseReleased completes the drawing
        } else if (drawingCompleted && this.dateTime != null) {
            // Check if clicking on the line to drag
            if (hitTest(x, y)) {
                dragging = true;
                setSelected(true);
                System.out.println("✅ VerticalLine drag started - dragging: " + dragging);
            }
        }

        // Consumed in every branch, so other handlers on the chart do not also react to presses
        // meant for this tool.
        event.consume();
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        double x = event.getX();
        
        // While placing, each drag rewrites dateTime so the line follows the cursor, and each step
        // triggers a redraw.
        if (!drawingCompleted) {
            // Drawing mode - follow mouse without completing
            this.dateTime = chartController.getDateTimeForX(x);
            if (chartController != null) {
                chartController.requestRedraw();
            }
        } else if (drawingCompleted && dragging) {
            // Dragging mode - update position
            LocalDateTime newDateTime = chartController.getDateTimeForX(x);
            // Null times and unchanged times are skipped, so moving within one time slot triggers
            // no redraw.
            if (newDateTime != null && !newDateTime.equals(this.dateTime)) {
                this.dateTime = newDateTime;
                System.out.println("🔄 VerticalLine moved to new dateTime: " + this.dateTime);
                if (chartController != null) {
                    chartController.requestRedraw();
                }
            }
        } else if (drawingCompleted && !dragging) {
            // Verificar se estamos tentando começar a arrastar a partir do onMouseDragged
            if (hitTest(x, event.getY())) {
                // A drag that reaches the line without a hitting press can also start dragging
                // here. The position then updates from the next drag event on.
                dragging = true;
                setSelected(true);
                System.out.println("🔄 Started dragging from onMouseDragged");
            }
        }

        event.consume();
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        System.out.println("🖱️ VerticalLineTool.onMouseReleased - dragging: " + dragging);
        
        // A release completes the placement only if a time was captured. With dateTime still null,
        // the tool stays incomplete and the next press tries again.
        if (!drawingCompleted && dateTime != null) {
            drawingCompleted = true;
            setSelected(false);
            System.out.println("✅ VerticalLine drawing completed");
        }
        // Ending a drag also clears selection, so draw goes back to the plain stroke and stops
        // drawing handles.
        if (dragging) {
            dragging = false;
            setSelected(false);
            System.out.println("✅ VerticalLine drag ended");
        }
        // Sempre atualiza a visualização após soltar o mouse
        if (chartController != null) {
            chartController.requestRedraw();
        }

        event.consume();
    }

    @Override
    public void draw(GraphicsContext gc) {
        if (dateTime == null) return;

        // A value of -1 from the controller is treated as having no position, and nothing is
        // drawn.
        double x = chartController.getXForDateTime(dateTime);
        if (x == -1) return;

        double chartHeight = chartController.getChartHeight(); // Usando altura real do chart
        double topPadding = getTopPadding();

        // Saving and restoring around the stroke keeps alpha, colour, width and line style from
        // leaking into later drawing on the same context.
        gc.save();
        gc.setGlobalAlpha(opacity);

        // Cores baseadas no estado
        if (dragging) {
            // Dragging takes precedence over selection: two brightening steps and +1 width while
            // dragging, one step and +0.5 while only selected. A width of 1.0 becomes 2.0 or 1.5.
            gc.setStroke(color.brighter().brighter());
            gc.setLineWidth(strokeWidth + 1);
        } else if (isSelected()) {
            gc.setStroke(color.brighter());
            gc.setLineWidth(strokeWidth + 0.5);
        } else {
            gc.setStroke(color);
            gc.setLineWidth(strokeWidth);
        }

        // Aplica estilo da linha
        applyLineStyle(gc, lineStyle);

        // Desenha a linha vertical
        gc.strokeLine(x, topPadding, x, topPadding + chartHeight);

        // Desenha handles durante o arraste
        if (dragging && isSelected()) {
            // Handles need both flags. onMousePressed and onMouseDragged set them together, and
            // onMouseReleased clears both. The handles are drawn inside this method's
            // save/restore.
            drawHandles(gc, x, topPadding, chartHeight);
        }

        gc.restore();
    }
    
    // Desenha o badge de tempo abaixo do chart quando o desenho está completo e o label visível
    public void drawBadge(GraphicsContext gc) {
        // Draws only after completion and while showLabel is on. drawTimeBadgeAlways skips both of
        // these checks.
        if (!drawingCompleted || !showLabel || dateTime == null) return;
        
        // Formatar hora (dd/MM HH:mm)
        String timeText = dateTime.format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
        
        // Calcular tamanho do badge
        Text tempText = new Text(timeText);
        // The text is measured with the same font later passed to fillText, so the badge width
        // matches the painted text.
        tempText.setFont(labelFont);
        javafx.geometry.Bounds textBounds = tempText.getBoundsInLocal();
        
        double badgeWidth = textBounds.getWidth() + BADGE_PADDING_H * 2;
        double badgeHeight = textBounds.getHeight() + BADGE_PADDING_V * 2;
        
        double x = chartController.getXForDateTime(dateTime);
        if (x == -1) return;
        
        // Posicionar na parte inferior do chart
        double topPadding = getTopPadding();
        double chartHeight = chartController.getChartHeight();
        double badgeX = x - badgeWidth / 2;
        double badgeY = topPadding + chartHeight + BADGE_MARGIN_FROM_AXIS;
        
        // Conter dentro da canvas
        double canvasWidth = gc.getCanvas().getWidth();
        
        // Keeps the badge inside the canvas. With canvas 800 and badge 72, x 790 gives 754,
        // clamped to 726. x 10 gives -26, clamped to 2.
        badgeX = Math.max(BADGE_MARGIN_FROM_AXIS,
                          Math.min(canvasWidth - badgeWidth - BADGE_MARGIN_FROM_AXIS, badgeX));
        
        gc.save();
        gc.setGlobalAlpha(opacity);
        
        // Desenhar badge
        gc.setFill(BADGE_BACKGROUND_COLOR);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, 
                        BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);
        
        // Borda sutil
        gc.setStroke(BADGE_BACKGROUND_COLOR.darker());
        gc.setLineWidth(1);
        gc.strokeRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, 
                          BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);
        
        // Texto
        gc.setFill(BADGE_TEXT_COLOR);
        gc.setFont(labelFont);
        double textX = badgeX + BADGE_PADDING_H;
        // fillText places the baseline at this y, which is the badge top plus the top padding plus
        // the measured text height.
        double textY = badgeY + textBounds.getHeight() + BADGE_PADDING_V;
        gc.fillText(timeText, textX, textY);
        
        gc.restore();
    }

    /**
     * Three 8-pixel circles: 10 pixels below the top, at the middle, and 10 pixels above the
     * bottom. With height 600 they sit at y 10, 300 and 590.
     */
    private void drawHandles(GraphicsContext gc, double x, double topPadding, double height) {
        gc.setFill(Color.WHITE);
        gc.setStroke(color);
        gc.setLineWidth(1.5);

        double handleSize = 8;

        // Top handle
        double topY = topPadding + 10;
        gc.fillOval(x - handleSize/2, topY - handleSize/2, handleSize, handleSize);
        gc.strokeOval(x - handleSize/2, topY - handleSize/2, handleSize, handleSize);

        // Middle handle
        double middleY = topPadding + height / 2;
        gc.fillOval(x - handleSize/2, middleY - handleSize/2, handleSize, handleSize);
        gc.strokeOval(x - handleSize/2, middleY - handleSize/2, handleSize, handleSize);

        // Bottom handle
        double bottomY = topPadding + height - 10;
        gc.fillOval(x - handleSize/2, bottomY - handleSize/2, handleSize, handleSize);
        gc.strokeOval(x - handleSize/2, bottomY - handleSize/2, handleSize, handleSize);
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        // Linha de preview na posição atual do mouse
        gc.setStroke(color.brighter());
        gc.setLineWidth(strokeWidth);
        // Draws at the live mouse x, not at the stored time, with a lighter colour at 60 percent
        // alpha.
        gc.setGlobalAlpha(0.6);
        
        double topPadding = getTopPadding();
        double chartHeight = chartController.getChartHeight();
        double previewX = getCurrentMouseX();
        gc.strokeLine(previewX, topPadding, previewX, topPadding + chartHeight);
    }

    @Override
    public boolean hitTest(double x, double y) {
        // Only the horizontal distance is checked, so any y matches. For a line at x 200, any x
        // from 185 to 215 hits.
        if (dateTime == null) return false;

        double lineX = chartController.getXForDateTime(dateTime);
        if (lineX == -1) return false;

        return Math.abs(x - lineX) <= HIT_TOLERANCE;
    }

    @Override
    public void move(double dx) {
        // Shifts the line by dx pixels by converting time to x, adding dx and converting back. If
        // the controller returns no time, the line and label stay unchanged. A successful move
        // also replaces the label with the new hour and minute.
        if (dateTime != null) {
            double currentX = chartController.getXForDateTime(dateTime);
            double newX = currentX + dx;
            LocalDateTime newDateTime = chartController.getDateTimeForX(newX);
            if (newDateTime != null) {
                dateTime = newDateTime;
                label = dateTime.format(TIME_FORMATTER);
            }
        }
    }

    public double getStartPrice() {
        // The line has no price coordinate, so both price getters return NaN, and both date
        // getters return the single stored time.
        return Double.NaN;
    }

    public double getEndPrice() {
        return Double.NaN;
    }

    public LocalDateTime getStartDateTime() {
        return dateTime;
    }

    public LocalDateTime getEndDateTime() {
        return dateTime;
    }

    @Override
    public void setLineStyle(LineStyle style) { 
        this.lineStyle = style; 
    }
    
    @Override
    public LineStyle getLineStyle() { 
        return lineStyle; 
    }

    @Override
    public void setStrokeWidth(double width) { 
        this.strokeWidth = width; 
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
    
    // Método para desenhar o badge sempre visível no eixo X
    public void drawTimeBadgeAlways(GraphicsContext gc) {
        // Same layout as drawBadge, placed below the chart and clamped, but it draws whenever a
        // time exists, whatever the completion and showLabel flags.
        if (dateTime == null) return;
        
        // Formatar hora (dd/MM HH:mm)
        String timeText = dateTime.format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
        
        // Calcular tamanho do badge
        Text tempText = new Text(timeText);
        tempText.setFont(labelFont);
        javafx.geometry.Bounds textBounds = tempText.getBoundsInLocal();
        
        double badgeWidth = textBounds.getWidth() + BADGE_PADDING_H * 2;
        double badgeHeight = textBounds.getHeight() + BADGE_PADDING_V * 2;
        
        double x = chartController.getXForDateTime(dateTime);
        if (x == -1) return;
        
        double topPadding = getTopPadding();
        double chartHeight = chartController.getChartHeight();
        
        // Posição na parte inferior
        double badgeX = x - badgeWidth / 2;
        double badgeY = topPadding + chartHeight + BADGE_MARGIN_FROM_AXIS;
        
        // Ajustar para não sair da tela
        double canvasWidth = gc.getCanvas().getWidth();
        badgeX = Math.max(BADGE_MARGIN_FROM_AXIS, 
                         Math.min(canvasWidth - badgeWidth - BADGE_MARGIN_FROM_AXIS, badgeX));
        
        gc.save();
        gc.setGlobalAlpha(opacity);
        
        // Desenhar badge
        gc.setFill(BADGE_BACKGROUND_COLOR);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, 
                        BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);
        
        // Borda sutil
        gc.setStroke(BADGE_BACKGROUND_COLOR.darker());
        gc.setLineWidth(1);
        gc.strokeRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, 
                          BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);
        
        // Texto
        gc.setFill(BADGE_TEXT_COLOR);
        gc.setFont(labelFont);
        double textX = badgeX + BADGE_PADDING_H;
        double textY = badgeY + textBounds.getHeight() + BADGE_PADDING_V;
        gc.fillText(timeText, textX, textY);
        
        gc.restore();
    }
    
    // Método auxiliar para desenhar o badge no topo
    public void drawTimeBadge(GraphicsContext gc) {
        // Same badge as drawTimeBadgeAlways, but pinned near the canvas top instead of below the
        // chart.
        if (dateTime == null) return;
        
        // Formatar hora (dd/MM HH:mm)
        String timeText = dateTime.format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
        
        // Calcular tamanho do badge
        Text tempText = new Text(timeText);
        tempText.setFont(labelFont);
        javafx.geometry.Bounds textBounds = tempText.getBoundsInLocal();
        
        double badgeWidth = textBounds.getWidth() + BADGE_PADDING_H * 2;
        double badgeHeight = textBounds.getHeight() + BADGE_PADDING_V * 2;
        
        double x = chartController.getXForDateTime(dateTime);
        if (x == -1) return;
        
        // Badge sempre no topo
        double badgeX = x - badgeWidth / 2;
        // A fixed 2-pixel offset from the canvas top, independent of getTopPadding and the chart
        // height.
        double badgeY = 2; // Posição fixa no topo
        
        // Ajustar para não sair da tela
        double canvasWidth = gc.getCanvas().getWidth();
        badgeX = Math.max(BADGE_MARGIN_FROM_AXIS, 
                         Math.min(canvasWidth - badgeWidth - BADGE_MARGIN_FROM_AXIS, badgeX));
        
        gc.save();
        gc.setGlobalAlpha(opacity);
        
        // Desenhar badge
        gc.setFill(BADGE_BACKGROUND_COLOR);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, 
                        BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);
        
        // Borda sutil
        gc.setStroke(BADGE_BACKGROUND_COLOR.darker());
        gc.setLineWidth(1);
        gc.strokeRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, 
                          BADGE_CORNER_RADIUS, BADGE_CORNER_RADIUS);
        
        // Texto
        gc.setFill(BADGE_TEXT_COLOR);
        gc.setFont(labelFont);
        double textX = badgeX + BADGE_PADDING_H;
        double textY = badgeY + textBounds.getHeight() + BADGE_PADDING_V;
        gc.fillText(timeText, textX, textY);
        
        gc.restore();
    }

    public String getLabel() { 
        // The label is separate from the badge text, because all badges format dateTime directly.
        // setLabel values are replaced by the next move.
        return label; 
    }
    
    public void setLabel(String label) { 
        this.label = label; 
    }

    public boolean isShowLabel() { 
        return showLabel; 
    }
    
    public void setShowLabel(boolean showLabel) { 
        // Only drawBadge reads this flag. The other two badge methods draw regardless.
        this.showLabel = showLabel; 
    }

    public void onMouseClicked(MouseEvent event) {
        // Double click on the line is only logged
        if (event.getClickCount() == 2 && drawingCompleted && hitTest(event.getX(), event.getY())) {
            System.out.println("🖱️ Double click detected on VerticalLineTool");
        }
        event.consume();
    }
    
    public ChartAreaController getChartController() {
        return chartController;
    }
    
    public LocalDateTime getDateTime() {
        return dateTime;
    }
    
    public void setDateTime(LocalDateTime dateTime) {
        // Sets the time directly without touching drawingCompleted or the label. Passing null
        // makes every drawing method skip the line and hitTest return false.
        this.dateTime = dateTime;
    }
}
