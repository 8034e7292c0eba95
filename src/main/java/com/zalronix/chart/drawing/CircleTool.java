package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Herramienta de dibujo de círculos y elipses.
 *
 * Permite crear la figura arrastrando desde el centro, moverla arrastrando el cuerpo
 * o el handle central, y redimensionarla con 4 handles cardinales y 4 diagonales.
 */
public class CircleTool extends AbstractDrawingTool implements HasLineProperties {

    // Elementos geométricos del círculo
    private double centerX, centerY;           // Centro del círculo
    private double radiusX, radiusY;           // Radios X e Y (para soportar elipses)
    private boolean showRadius = true;         // Mostrar información de radio
    private boolean perfectCircle = false;     // Mantener forma circular perfecta
    private LocalDateTime anchorDateTime = null; // Anclaje temporal para paneo

    // Propiedades visuales personalizables
    private Color strokeColor = Color.BLUE;
    private Color fillColor = Color.TRANSPARENT;
    private double strokeWidth = 2.0;
    private double opacity = 1.0;
    private LineStyle lineStyle = LineStyle.SOLID;

    private static final double HANDLE_SIZE = 8.0;      // Lado del handle cuadrado
    private static final double MIN_SIZE = 10.0;       // Tamaño mínimo del círculo

    // Estados de interacción
    private boolean isDrawing = false;         // Durante creación inicial
    private boolean isDragging = false;        // Arrastre del círculo
    private boolean isResizing = false;        // Redimensión

    // Handles de redimensionamiento
    private String resizeHandle = null;        // Handle que se está arrastrando

    // Variables para el arrastre
    private double dragStartX, dragStartY;     // Posición inicial de drag
    private double originalCenterX, originalCenterY;     // Posición original del centro
    private double originalRadiusX, originalRadiusY;     // Radios originales

    // Estado del ratón
    private double lastMouseX = -1, lastMouseY = -1;    // Última posición del ratón (-1 = ninguna)
    private boolean mousePressed = false;               // Estado del botón del ratón

    /**
     * Constructor principal
     */
    public CircleTool(ChartAreaController controller) {
        super(controller, DrawingToolType.CIRCLE);
    }

    // ===== EVENTOS DE RATÓN =====

    /**
     * Inicia el dibujo o detecta la interacción con un círculo existente.
     */
    @Override
    public void onMousePressed(MouseEvent e) {
        double mouseX = e.getX();
        double mouseY = e.getY();

        System.out.println("\ud83d\uddb1\ufe0f CircleTool.onMousePressed - X: " + mouseX + ", Y: " + mouseY);
        System.out.println("  \ud83d\udd0d drawingCompleted: " + drawingCompleted);

        // Registrar estado del ratón
        mousePressed = true;
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        // Si no hay círculo, comenzar dibujo
        if (!drawingCompleted) {
            centerX = mouseX;
            centerY = mouseY;
            radiusX = 0;
            radiusY = 0;
            isDrawing = true;
            System.out.println("\ud83c\udfa8 Started drawing circle at: (" + centerX + ", " + centerY + ")");
            return;
        }

        // El círculo existe: detectar interacción
        System.out.println("\ud83d\udd0d Checking interaction at: (" + mouseX + ", " + mouseY + ")");
        System.out.println("   Circle: center=(" + centerX + ", " + centerY + "), radius=" + radiusX + "x" + radiusY);

        // Guardar posiciones originales para el arrastre
        originalCenterX = centerX;
        originalCenterY = centerY;
        originalRadiusX = radiusX;
        originalRadiusY = radiusY;
        dragStartX = mouseX;
        dragStartY = mouseY;

        // Verificar handles primero
        String handle = getHandleAt(mouseX, mouseY);
        System.out.println("   Handle found: " + handle);

        if (handle != null) {
            setSelected(true);
            // The CENTER handle moves the shape and never resizes it.
            if (handle.equals("CENTER")) {
                isDragging = true;
                isResizing = false;
                resizeHandle = null;
                System.out.println("\ud83c\udfaf Started dragging circle from center");
            } else {
                isResizing = true;
                isDragging = false;
                resizeHandle = handle;
                System.out.println("\ud83d\udccf Started resizing from handle: " + handle);
            }
            return;
        }

        // Verificar el cuerpo del círculo para arrastrarlo
        if (isPointInsideCircle(mouseX, mouseY)) {
            setSelected(true);
            isDragging = true;
            isResizing = false;
            resizeHandle = null;
            System.out.println("\ud83c\udfaf Started dragging circle from body");
            return;
        }

        // Click fuera: deseleccionar
        setSelected(false);
        isDragging = false;
        isResizing = false;
        resizeHandle = null;
        System.out.println("\u274c Clicked outside circle");
    }

    /**
     * Actualiza el dibujo, el arrastre o la redimensión en curso.
     */
    @Override
    public void onMouseDragged(MouseEvent e) {
        double mouseX = e.getX();
        double mouseY = e.getY();

        // Activación tardía: el arrastre llega sin un press previo en esta herramienta
        if (!mousePressed && drawingCompleted && !isResizing && !isDragging) {
            String handle = getHandleAt(lastMouseX, lastMouseY);
            // CENTER is left out here. A centre grab falls to the body test below and becomes a
            // move, never a resize.
            if (handle != null && !handle.equals("CENTER")) {
                // Iniciar resize tardío
                mousePressed = true;
                isResizing = true;
                isDragging = false;
                resizeHandle = handle;
                originalCenterX = centerX;
                originalCenterY = centerY;
                originalRadiusX = radiusX;
                originalRadiusY = radiusY;
                System.out.println("\ud83d\udd04 Started resizing from onMouseDragged - handle: " + handle);
            } else if (isPointInsideCircle(lastMouseX, lastMouseY)) {
                // Iniciar drag tardío
                mousePressed = true;
                isDragging = true;
                isResizing = false;
                // The drag origin is the remembered position, not the current event. The first
                // delta therefore covers the whole movement since that point.
                dragStartX = lastMouseX;
                dragStartY = lastMouseY;
                originalCenterX = centerX;
                originalCenterY = centerY;
                System.out.println("\ud83d\udd04 Started dragging from onMouseDragged");
            }
        }

        // Drawing needs isDrawing, which only a press on an unfinished shape sets. A bare drag
        // never creates a shape.
        if (isDrawing && !drawingCompleted) {
            // Dibujando el círculo inicial
            if (perfectCircle) {
                // Crear círculo perfecto
                double distance = Math.sqrt(Math.pow(mouseX - centerX, 2) + Math.pow(mouseY - centerY, 2));
                // Perfect-circle mode uses the straight distance. From centre (0,0) to mouse
                // (30,40), both radii become 50.
                radiusX = distance;
                radiusY = distance;
            } else {
                // Crear elipse
                radiusX = Math.abs(mouseX - centerX);
                radiusY = Math.abs(mouseY - centerY);
            }
            System.out.println("\ud83d\udcd0 Drawing circle: radius=" + radiusX + "x" + radiusY);

        } else if (isDragging && isSelected()) {
            // Arrastre del círculo completo
            double deltaX = mouseX - dragStartX;
            double deltaY = mouseY - dragStartY;

            // The offset is measured from the press point and applied to the centre saved at press
            // time. It is not added step by step, so repeated drags events do not build up error.
            centerX = originalCenterX + deltaX;
            centerY = originalCenterY + deltaY;

            System.out.println("\ud83d\udd04 Circle dragged to: (" + centerX + ", " + centerY + ")");

        } else if (isResizing && isSelected() && resizeHandle != null) {
            handleResize(mouseX, mouseY);
        }

        // Actualizar última posición
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        if (chartController != null) {
            chartController.requestRedraw();
        }
    }

    /**
     * Finaliza la interacción en curso y limpia los estados.
     */
    @Override
    public void onMouseReleased(MouseEvent e) {
        System.out.println("\ud83d\uddb1\ufe0f CircleTool.onMouseReleased");

        // Finalizar dibujo inicial si supera el tamaño mínimo
        if (isDrawing && !drawingCompleted) {
            // One radius above MIN_SIZE is enough, so a 15x2 ellipse is kept. If both stay at or
            // below 10, or either is 0, drawingCompleted remains false and the next press starts a fresh drawing.
            if ((radiusX > MIN_SIZE || radiusY > MIN_SIZE) && radiusX > 0 && radiusY > 0) {
                drawingCompleted = true;
                // The anchor is taken only once the shape exists. It ties the shape to a time for
                // panning.
                anchorDateTime = chartController.getDateTimeForX(centerX);
                System.out.println("\u2705 Circle drawn: center=(" + centerX + ", " + centerY + "), radius=" + radiusX + "x" + radiusY);
            }
        } else if (isDragging) {
            // Actualizar ancla temporal después del arrastre
            anchorDateTime = chartController.getDateTimeForX(centerX);
            System.out.println("\u2705 Finished dragging circle");
        } else if (isResizing) {
            System.out.println("\u2705 Finished resizing circle");
        }

        // Limpiar todos los estados
        isDrawing = false;
        isDragging = false;
        isResizing = false;
        resizeHandle = null;
        mousePressed = false;
        // Reset to the "no position" sentinel. A later drag without a press then finds no handle
        // at (-1,-1).
        lastMouseX = -1;
        lastMouseY = -1;

        if (chartController != null) {
            chartController.requestRedraw();
        }
    }

    /**
     * Detección de hover; no produce ningún efecto visible.
     */
    @Override
    public void onMouseMoved(MouseEvent e) {
        if (drawingCompleted) {
            double mouseX = e.getX();
            double mouseY = e.getY();

            String handle = getHandleAt(mouseX, mouseY);
            if (handle == null && isPointInsideCircle(mouseX, mouseY)) {
                // Hover sobre el cuerpo del círculo: sin acción
            }
        }
    }

    // ===== RENDERIZADO =====

    /**
     * Dibuja el círculo, la etiqueta de radio y los handles si está seleccionado.
     */
    @Override
    public void draw(GraphicsContext gc) {
        // Skips rendering a degenerate oval, for example right after the first press, when both
        // radii are 0.
        if (radiusX <= 0 || radiusY <= 0) return;

        gc.save();
        gc.setGlobalAlpha(opacity);
        gc.setLineWidth(strokeWidth);
        gc.setLineCap(StrokeLineCap.ROUND);
        gc.setLineJoin(StrokeLineJoin.ROUND);

        // 1. Color base con feedback visual
        if (isDragging || isResizing) {
            gc.setStroke(strokeColor.brighter().brighter()); // Más brillante durante la interacción
            gc.setLineWidth(strokeWidth + 1);
        } else if (isSelected()) {
            gc.setStroke(strokeColor.brighter());
            gc.setLineWidth(strokeWidth + 0.5);
        } else {
            gc.setStroke(strokeColor);
        }

        applyLineStyle(gc);

        // 2. Relleno si corresponde
        if (fillColor != Color.TRANSPARENT) {
            gc.setFill(fillColor);
            gc.fillOval(centerX - radiusX, centerY - radiusY, radiusX * 2, radiusY * 2);
        }

        // 3. Contorno principal
        gc.strokeOval(centerX - radiusX, centerY - radiusY, radiusX * 2, radiusY * 2);

        // 4. Etiqueta de radio (si está habilitada y el dibujo está completado)
        if (showRadius && drawingCompleted) {
            gc.setFill(strokeColor);
            gc.setFont(Font.font("Arial", FontWeight.NORMAL, 12));
            // Clears any dash pattern from applyLineStyle so it does not carry into the label
            // state or later strokes.
            gc.setLineDashes(null);

            String radiusText;
            // Within 0.1 px the radii count as equal. 20.04 and 20.0 show a single "R: 20.0".
            if (perfectCircle || Math.abs(radiusX - radiusY) < 0.1) {
                radiusText = String.format("R: %.1f", radiusX);
            } else {
                radiusText = String.format("Rx: %.1f, Ry: %.1f", radiusX, radiusY);
            }

            // Etiqueta sobre el círculo, o debajo si no cabe arriba
            double labelY = centerY - radiusY - 15;
            // Above the top edge the label would sit under y=20, so it moves below. With centerY
            // 50 and radiusY 30, 50-30-15=5 is less than 20, so the label goes to 50+30+25=105.
            if (labelY < 20) labelY = centerY + radiusY + 25;

            // The x offset of -30 roughly centres the text on the shape.
            gc.fillText(radiusText, centerX - 30, labelY);
        }

        // 5. Handles
        if (isSelected() && drawingCompleted) {
            drawHandles(gc);
        }

        // Restores alpha, line width, dashes and colours, so other drawings are not affected.
        gc.restore();
    }

    /**
     * La previsualización usa el mismo dibujo.
     */
    @Override
    public void drawPreview(GraphicsContext gc) {
        draw(gc);
    }

    /**
     * Dibuja los handles cardinales, diagonales y el indicador central.
     */
    private void drawHandles(GraphicsContext gc) {
        gc.setFill(Color.WHITE);
        gc.setStroke(strokeColor);
        gc.setLineWidth(1.5);
        gc.setLineDashes(null);

        // Handles cardinales
        drawHandle(gc, centerX, centerY - radiusY, "TOP");
        drawHandle(gc, centerX, centerY + radiusY, "BOTTOM");
        drawHandle(gc, centerX + radiusX, centerY, "RIGHT");
        drawHandle(gc, centerX - radiusX, centerY, "LEFT");

        // Handles diagonales
        double cos45 = 0.707, sin45 = 0.707; // cos(45°) y sin(45°)

        drawHandle(gc, centerX + radiusX * cos45, centerY - radiusY * sin45, "TOP_RIGHT");
        drawHandle(gc, centerX - radiusX * cos45, centerY - radiusY * sin45, "TOP_LEFT");
        drawHandle(gc, centerX + radiusX * cos45, centerY + radiusY * sin45, "BOTTOM_RIGHT");
        drawHandle(gc, centerX - radiusX * cos45, centerY + radiusY * sin45, "BOTTOM_LEFT");

        // Indicador central (para arrastrar)
        gc.setFill(strokeColor.deriveColor(0, 1, 1, 0.5));
        gc.fillOval(centerX - 4, centerY - 4, 8, 8);
        gc.setFill(Color.WHITE);
        gc.fillOval(centerX - 2, centerY - 2, 4, 4);
    }

    /**
     * Dibuja un handle individual; el handle activo se rellena con el color del trazo.
     */
    private void drawHandle(GraphicsContext gc, double x, double y, String type) {
        // resizeHandle is null outside a resize. equals on a non-null type then returns false, so
        // every handle is white.
        if (type.equals(resizeHandle)) {
            gc.setFill(strokeColor);
        } else {
            gc.setFill(Color.WHITE);
        }

        // Handle cuadrado
        gc.fillRect(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeRect(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
    }

    /**
     * Devuelve el nombre del handle bajo el punto, o null si no hay ninguno.
     */
    private String getHandleAt(double mouseX, double mouseY) {
        if (!drawingCompleted) return null;

        // The hit area is a square 16 px from the handle's point on each side, twice the drawn
        // handle size. CENTER is tested first, so it wins where areas overlap. With radiusY 12,
        // the TOP handle lies 12 px from the centre and returns CENTER.
        double hitRadius = HANDLE_SIZE * 2; // Área de hit mayor que el handle

        // Centro primero
        if (Math.abs(mouseX - centerX) < hitRadius && Math.abs(mouseY - centerY) < hitRadius) {
            return "CENTER";
        }

        // Handles cardinales
        if (Math.abs(mouseX - centerX) < hitRadius && Math.abs(mouseY - (centerY - radiusY)) < hitRadius) {
            return "TOP";
        }
        if (Math.abs(mouseX - centerX) < hitRadius && Math.abs(mouseY - (centerY + radiusY)) < hitRadius) {
            return "BOTTOM";
        }
        if (Math.abs(mouseX - (centerX + radiusX)) < hitRadius && Math.abs(mouseY - centerY) < hitRadius) {
            return "RIGHT";
        }
        if (Math.abs(mouseX - (centerX - radiusX)) < hitRadius && Math.abs(mouseY - centerY) < hitRadius) {
            return "LEFT";
        }

        // Handles diagonales
        double cos45 = 0.707, sin45 = 0.707;
        double diagRadiusX = radiusX * cos45;
        double diagRadiusY = radiusY * sin45;

        if (Math.abs(mouseX - (centerX + diagRadiusX)) < hitRadius && Math.abs(mouseY - (centerY - diagRadiusY)) < hitRadius) {
            return "TOP_RIGHT";
        }
        if (Math.abs(mouseX - (centerX - diagRadiusX)) < hitRadius && Math.abs(mouseY - (centerY - diagRadiusY)) < hitRadius) {
            return "TOP_LEFT";
        }
        if (Math.abs(mouseX - (centerX + diagRadiusX)) < hitRadius && Math.abs(mouseY - (centerY + diagRadiusY)) < hitRadius) {
            return "BOTTOM_RIGHT";
        }
        if (Math.abs(mouseX - (centerX - diagRadiusX)) < hitRadius && Math.abs(mouseY - (centerY + diagRadiusY)) < hitRadius) {
            return "BOTTOM_LEFT";
        }

        return null;
    }

    /**
     * Redimensiona según el handle activo; en modo círculo perfecto ambos radios siguen la distancia al centro.
     */
    private void handleResize(double mouseX, double mouseY) {
        if (resizeHandle == null) return;

        System.out.println("\ud83d\udccf handleResize called: handle=" + resizeHandle + ", mouse=(" + mouseX + ", " + mouseY + "), center=(" + centerX + ", " + centerY + ")");

        if (perfectCircle) {
            // Modo círculo perfecto
            double deltaX = mouseX - centerX;
            double deltaY = mouseY - centerY;
            // In perfect mode the handle does not matter. Any handle sets both radii to the
            // distance from the centre, never below MIN_SIZE.
            double newRadius = Math.max(MIN_SIZE, Math.sqrt(deltaX * deltaX + deltaY * deltaY));
            radiusX = newRadius;
            radiusY = newRadius;
        } else {
            // Modo elipse: resize según el handle
            double oldRadiusX = radiusX;
            double oldRadiusY = radiusY;

            switch (resizeHandle) {
                case "TOP":
                    // Solo radio Y
                    radiusY = Math.max(MIN_SIZE, Math.abs(centerY - mouseY));
                    break;

                case "BOTTOM":
                    // Solo radio Y
                    radiusY = Math.max(MIN_SIZE, Math.abs(mouseY - centerY));
                    break;

                case "LEFT":
                    // Solo radio X
                    radiusX = Math.max(MIN_SIZE, Math.abs(centerX - mouseX));
                    break;

                case "RIGHT":
                    // Solo radio X
                    radiusX = Math.max(MIN_SIZE, Math.abs(mouseX - centerX));
                    break;

                case "TOP_LEFT":
                case "TOP_RIGHT":
                case "BOTTOM_LEFT":
                case "BOTTOM_RIGHT":
                    // Resize diagonal - ambos radios
                    double cos45 = 0.707, sin45 = 0.707;
                    if (resizeHandle.equals("TOP_RIGHT")) {
                        radiusX = Math.max(MIN_SIZE, Math.abs(mouseX - centerX) / cos45);
                        radiusY = Math.max(MIN_SIZE, Math.abs(centerY - mouseY) / sin45);
                    } else if (resizeHandle.equals("TOP_LEFT")) {
                        radiusX = Math.max(MIN_SIZE, Math.abs(centerX - mouseX) / cos45);
                        radiusY = Math.max(MIN_SIZE, Math.abs(centerY - mouseY) / sin45);
                    } else if (resizeHandle.equals("BOTTOM_RIGHT")) {
                        radiusX = Math.max(MIN_SIZE, Math.abs(mouseX - centerX) / cos45);
                        radiusY = Math.max(MIN_SIZE, Math.abs(mouseY - centerY) / sin45);
                    } else if (resizeHandle.equals("BOTTOM_LEFT")) {
                        radiusX = Math.max(MIN_SIZE, Math.abs(centerX - mouseX) / cos45);
                        radiusY = Math.max(MIN_SIZE, Math.abs(mouseY - centerY) / sin45);
                    }
                    break;

                // The press and late-activation paths send CENTER to dragging, so this branch is
                // not reached through them.
                case "CENTER":
                    // El centro mueve, no redimensiona
                    System.out.println("\u26a0\ufe0f CENTER handle in resize - this shouldn't happen!");
                    return;
                default:
                    System.out.println("\u26a0\ufe0f Unknown handle: " + resizeHandle);
                    return;
            }

            // Comparison is only for logging and does not change state.
            if (oldRadiusX != radiusX || oldRadiusY != radiusY) {
                System.out.println("\ud83d\udccf Resized: " + resizeHandle + " from (" + oldRadiusX + "x" + oldRadiusY + ") to (" + radiusX + "x" + radiusY + ")");
            }
        }
    }

    // ===== MÉTODOS DE INTERACCIÓN =====

    /**
     * Comprueba si el punto está dentro de la elipse.
     */
    private boolean isPointInsideCircle(double mouseX, double mouseY) {
        // This guard avoids dividing by zero radii while a shape is just starting or empty.
        if (radiusX <= 0 || radiusY <= 0) return false;

        // Ecuación de elipse: (x-h)²/a² + (y-k)²/b² <= 1
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        double normalizedX = dx / radiusX;
        double normalizedY = dy / radiusY;

        // Each axis is scaled to its radius. With radii 20x10 and offset (10,5), the sum is
        // 0.25+0.25=0.5, which is inside.
        return (normalizedX * normalizedX + normalizedY * normalizedY) <= 1.0;
    }

    /**
     * Detección para selección: handles o interior del círculo.
     */
    @Override
    public boolean hitTest(double mouseX, double mouseY) {
        if (!drawingCompleted) return false;

        // 1. Verificar handles primero
        if (getHandleAt(mouseX, mouseY) != null) return true;

        // 2. Verificar dentro del círculo
        return isPointInsideCircle(mouseX, mouseY);
    }

    /**
     * Desplaza el círculo horizontalmente y actualiza el ancla temporal.
     */
    @Override
    public void move(double offsetX) {
        // Moves only along X. Once the shape is finished, the anchor follows the new centre.
        centerX += offsetX;
        if (drawingCompleted) {
            anchorDateTime = chartController.getDateTimeForX(centerX);
        }
    }

    /**
     * Fija el centro X y el ancla temporal.
     */
    @Override
    public void updatePositionFromTime(LocalDateTime anchorTime, double rightEdgeX) {
        // The given x becomes the centre directly, and the time is stored as the new anchor.
        centerX = rightEdgeX;
        this.anchorDateTime = anchorTime;
    }

    // ===== MÉTODOS DE UTILIDAD =====

    private void applyLineStyle(GraphicsContext gc) {
        switch (lineStyle) {
            case DASHED -> gc.setLineDashes(10.0, 5.0);
            case DOTTED -> gc.setLineDashes(2.0, 5.0);
            default -> gc.setLineDashes(null);
        }
    }

    @Override
    public void onDoubleClick(MouseEvent e) {
        // A double click opens properties only on a finished shape, when it lands on a handle or
        // inside the body.
        if (drawingCompleted && hitTest(e.getX(), e.getY())) {
            setSelected(true);
            openPropertiesDialog();
        }
    }

    private void openPropertiesDialog() {
        ChannelPropertiesDialog.show(this, chartController);
    }

    /**
     * Inicia el arrastre desde coordenadas capturadas fuera de la herramienta.
     */
    public void startDragging(double mouseX, double mouseY) {
        // Verificar si podemos iniciar el arrastre desde estas coordenadas
        if (isPointInsideCircle(mouseX, mouseY) || getHandleAt(mouseX, mouseY) != null) {
            mousePressed = true;
            isDragging = true;
            lastMouseX = mouseX;
            lastMouseY = mouseY;

            // Guardar posiciones iniciales
            dragStartX = mouseX;
            dragStartY = mouseY;
            originalCenterX = centerX;
            originalCenterY = centerY;

            System.out.println("\ud83c\udfaf External drag start initiated");
        }
    }

    /**
     * Verifica si el círculo está siendo arrastrado
     */
    public boolean isDragging() {
        return isDragging;
    }

    @Override
    public boolean isDrawingFinished() {
        return drawingCompleted;
    }

    // ===== IMPLEMENTACIÓN DE HasLineProperties =====

    @Override
    public Color getColor() {
        return strokeColor;
    }

    @Override
    public void setColor(Color color) {
        this.strokeColor = color;
    }

    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setStrokeWidth(double width) {
        this.strokeWidth = width;
    }

    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle(LineStyle style) {
        this.lineStyle = style;
    }

    // ===== PROPIEDADES DE CIRCLETOOL =====

    /**
     * Obtiene el precio en el borde superior del círculo.
     */
    public double getStartPrice() {
        // Screen Y grows downward, so the top edge, centerY minus radiusY, is used for the start
        // price.
        return chartController.getPriceForY(centerY - radiusY);
    }

    /**
     * Obtiene el precio en el borde inferior del círculo.
     */
    public double getEndPrice() {
        return chartController.getPriceForY(centerY + radiusY);
    }

    /**
     * Obtiene la fecha/hora inicial (izquierda).
     */
    public LocalDateTime getStartDateTime() {
        // The left edge gives the start time and the right edge gives the end time.
        return chartController.getDateTimeForX(centerX - radiusX);
    }

    /**
     * Obtiene la fecha/hora final (derecha).
     */
    public LocalDateTime getEndDateTime() {
        return chartController.getDateTimeForX(centerX + radiusX);
    }

    /**
     * Obtiene el ancla temporal para el paneo.
     */
    @Override
    public LocalDateTime getAnchorDateTime() {
        // Without a stored anchor, the time is derived from the current centre each call.
        return anchorDateTime != null ? anchorDateTime : chartController.getDateTimeForX(centerX);
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        // Clamped to 0..1. A value of 1.5 becomes 1.0 and -0.2 becomes 0.0.
        this.opacity = Math.max(0.0, Math.min(1.0, opacity));
    }

    // Getters específicos para CircleTool
    public double getCenterX() { return centerX; }
    public double getCenterY() { return centerY; }
    public double getRadiusX() { return radiusX; }
    public double getRadiusY() { return radiusY; }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public boolean isShowRadius() {
        return showRadius;
    }

    public void setShowRadius(boolean showRadius) {
        this.showRadius = showRadius;
    }

    public boolean isPerfectCircle() {
        return perfectCircle;
    }

    public void setPerfectCircle(boolean perfectCircle) {
        this.perfectCircle = perfectCircle;
        // Only a finished shape is reshaped here. Radii of 20 and 40 both become 30.
        if (perfectCircle && drawingCompleted) {
            // Convertir a círculo perfecto con el radio medio
            double avgRadius = (radiusX + radiusY) / 2;
            radiusX = avgRadius;
            radiusY = avgRadius;
        }
    }

    /**
     * Obtiene información completa de la herramienta
     */
    public Map<String, Object> getToolData() {
        Map<String, Object> data = new HashMap<>();
        data.put("type", "CIRCLE");
        data.put("centerX", centerX);
        data.put("centerY", centerY);
        data.put("radiusX", radiusX);
        data.put("radiusY", radiusY);
        // The colours are stored as their toString text, which Color.web reads back in
        // loadFromData.
        data.put("strokeColor", strokeColor.toString());
        data.put("fillColor", fillColor.toString());
        data.put("strokeWidth", strokeWidth);
        data.put("lineStyle", lineStyle.name());
        data.put("opacity", opacity);
        data.put("showRadius", showRadius);
        data.put("perfectCircle", perfectCircle);
        if (anchorDateTime != null) {
            // The anchor is stored in ISO text form, which LocalDateTime.parse reads back. Without
            // an anchor the key is left out.
            data.put("anchorDateTime", anchorDateTime.toString());
        }
        return data;
    }

    /**
     * Carga datos desde un mapa
     */
    public void loadFromData(Map<String, Object> data) {
        // Numbers must be Double and flags Boolean, or the casts throw. Missing keys keep their
        // current values.
        if (data.containsKey("centerX")) centerX = (Double) data.get("centerX");
        if (data.containsKey("centerY")) centerY = (Double) data.get("centerY");
        if (data.containsKey("radiusX")) radiusX = (Double) data.get("radiusX");
        if (data.containsKey("radiusY")) radiusY = (Double) data.get("radiusY");
        if (data.containsKey("strokeColor")) strokeColor = Color.web((String) data.get("strokeColor"));
        if (data.containsKey("fillColor")) fillColor = Color.web((String) data.get("fillColor"));
        if (data.containsKey("strokeWidth")) strokeWidth = (Double) data.get("strokeWidth");
        // valueOf requires an exact LineStyle constant name, as written by getToolData.
        if (data.containsKey("lineStyle")) lineStyle = LineStyle.valueOf((String) data.get("lineStyle"));
        if (data.containsKey("opacity")) opacity = (Double) data.get("opacity");
        if (data.containsKey("showRadius")) showRadius = (Boolean) data.get("showRadius");
        if (data.containsKey("perfectCircle")) perfectCircle = (Boolean) data.get("perfectCircle");
        if (data.containsKey("anchorDateTime")) {
            anchorDateTime = LocalDateTime.parse((String) data.get("anchorDateTime"));
        }
        // Loading always marks the shape as finished, even when the map has no geometry keys.
        drawingCompleted = true;
    }
}
