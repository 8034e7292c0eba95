/*
 * Draws the parts of a price chart onto JavaFX canvases: OHLC bars or a close-price line, volume
 * bars, the price and time axes, and axis badges for horizontal and vertical drawing tools and the
 * crosshair. All of it reads one shared candles list whose visible window comes from
 * visibleCandles and scrollOffset counted back from the newest candle. Every series lays candles
 * out in slots of body width plus gap plus one pixel, right-aligned, and marks each candle at the
 * slot's left edge plus half the gap plus half the body. drawVolumes reuses the lastDraw* geometry
 * instead of computing it again, while drawTimeAxis works out the window itself. Changing the
 * chart type goes through setChartType, which stores the type, redraws and logs the change.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.service.JournalService;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * Simple chart controller: draws candles, bars, lines, volumes, axes and drawing tool badges.
 */
public class SimpleChartController {

    // =========================================================================
    // CHART TYPE ENUM
    // =========================================================================

    public enum ChartType {
        /**
         * Declaration order matters: switchToNextChartType cycles by ordinal, so the sequence is
         * CANDLE, BAR, LINE and back to CANDLE.
         */
        CANDLE,   // Candlesticks japoneses (velas) - DEFAULT
        BAR,      // Barras OHLC
        LINE      // Línea de cierre
    }

    // =========================================================================
    // FXML INJECTED ELEMENTS
    // =========================================================================

    @FXML private Canvas priceAxisCanvas;
    /**
     * Only drawPlaceholderAxes checks these canvases for null; the other axis methods assume FXML
     * has already injected them.
     */
    @FXML private Canvas timeAxisCanvas;

    // =========================================================================
    // CHART STATE
    // =========================================================================

    private String symbol = "EURUSD";
    /**
     * Timeframe codes decide the time-axis label pattern and the snapping in snapToTimeframe; an
     * unknown code gets "d MMM HH:mm" labels and times that are not snapped.
     */
    private String timeframe = "H1";
    /**
     * The newest candle is last: the visible window is taken from the end of the list, and
     * scrollOffset moves it back toward older candles.
     */
    private List<OhlcData> candles = new ArrayList<>();

    // ========== CHART TYPE ==========
    private ChartType currentChartType = ChartType.CANDLE;

    // ========== CONFIGURABLE CANDLE DIMENSIONS ==========

    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];
    /**
     * A slot is width plus gap plus one extra pixel; for example a width of 6 and a gap of 2 give
     * a 9-pixel slot.
     */
    private double fixedCandleGap = FIXED_CANDLE_GAPS[3]; // Separación entre velas

    /**
     * The window starts at max(0, size - visibleCandles - scrollOffset) and ends at min(size,
     * start + visibleCandles); with 500 candles, 200 visible and offset 50, candles 250 to 449 are
     * shown.
     */
    private int visibleCandles = 200;
    private int scrollOffset = 0;

    // Track the actual drawn range for time axis synchronization
    private int lastDrawStartIndex = 0;
    /**
     * drawVolumes reads these values as they are and does not recompute them; a lastDrawCount of
     * zero makes it draw nothing.
     */
    private int lastDrawCount = 0;
    private double lastDrawStartX = 0;
    private double lastDrawTotalSpace = 0;
    private double lastDrawBodyWidth = 0;
    private double lastDrawSpacing = 0;

    // Crosshair
    private boolean crosshairEnabled = true;
    /**
     * The crosshair badges are drawn only while both flags are true; mouseY is compared with the
     * price area height, so it shares the chart's vertical coordinates.
     */
    private boolean crosshairVisible = false;
    private double mouseX = 0;
    private double mouseY = 0;

    // Drawing tools
    private final List<DrawingTool> drawingTools = new ArrayList<>();

    // Calculated ranges
    private double currentMinPrice = 0;
    /**
     * drawPriceAxis draws no labels or badges unless min is positive and max is above min.
     */
    private double currentMaxPrice = 0;

    // Colors
    private Color bullColor = Color.web("#0000FF");   // Blue
    private Color bearColor = Color.web("#FF0000");   // Red
    private Color backgroundColor = Color.WHITE;
    private Color gridColor = Color.web("#E8E8E8");   // Subtle gray
    private Color textColor = Color.web("#333333");
    private Color lineColor = Color.web("#2196F3");   // Blue for line chart

    // =========================================================================
    // DRAWING TOOL INTERFACE
    // =========================================================================

    public interface DrawingTool {
        /**
         * draw and hitTest receive the controller so a tool can map its own values to the screen;
         * the axis badge methods look only at HorizontalLine and VerticalLine instances.
         */
        void draw(GraphicsContext gc, SimpleChartController chart);
        boolean hitTest(double mouseX, double mouseY, SimpleChartController chart);
        void setSelected(boolean selected);
        boolean isSelected();
        String getToolType();

        /**
         * The default setter ignores its argument, so a tool that does not override both methods
         * always reports foreground drawing.
         */
        default boolean isDrawAsBackground() { return false; }
        default void setDrawAsBackground(boolean drawAsBackground) {}
    }


    // =========================================================================
    // CHART TYPE DRAWING METHODS
    // =========================================================================

    /**
     * Draw bar (OHLC) chart: vertical high-low line, open tick on the left, close tick on the right.
     */
    private void drawBarChart(GraphicsContext gc, int startIndex, int drawCount,
                              double startX, double chartHeight,
                              double minPrice, double priceRange,
                              double candleBodyWidth, double candleSpacing) {
        // Nothing to draw, and a zero range would divide by zero in the price-to-Y mapping.
        if (drawCount <= 0) return;
        if (priceRange <= 0) return;

        // startX is the right edge of the series: with 100 candles in 9-pixel slots and startX
        // 800, the first slot begins at -100 and the last one ends at 800.
        double totalSpace = candleBodyWidth + candleSpacing + 1.0;
        double totalWidth = drawCount * totalSpace;
        double startXOffset = startX - totalWidth;

        for (int i = 0; i < drawCount; i++) {
            int candleIndex = startIndex + i;
            // candles.get has no bounds check, so startIndex + drawCount must not exceed the list
            // size.
            OhlcData candle = candles.get(candleIndex);

            // Skip empty candles
            if (candle.getVolume() == 0 && candle.getOpen() == candle.getHigh() &&
                    candle.getHigh() == candle.getLow() && candle.getLow() == candle.getClose()) {
                continue;
            }

            // Half the gap comes before the body so the body sits centered in its slot; with an
            // offset of -100, gap 2 and width 6, candle 0 has its left edge at -99 and its center
            // at -96.
            double leftX = startXOffset + (i * totalSpace) + (candleSpacing / 2);
            double barWidth = candleBodyWidth;
            double barCenterX = leftX + barWidth / 2;

            // Only bars wholly left of the canvas are skipped; right-alignment keeps the bars from
            // running past startX on the right.
            if (leftX + barWidth < 0) continue;

            // Y is inverted so maxPrice maps to 0 and minPrice to chartHeight; with min 1.1000,
            // range 0.0100 and height 500, a price of 1.1050 lands at y 250.
            double openY = chartHeight - ((candle.getOpen() - minPrice) / priceRange * chartHeight);
            double closeY = chartHeight - ((candle.getClose() - minPrice) / priceRange * chartHeight);
            double highY = chartHeight - ((candle.getHigh() - minPrice) / priceRange * chartHeight);
            double lowY = chartHeight - ((candle.getLow() - minPrice) / priceRange * chartHeight);

            // Color based on candle direction
            boolean isBullish = candle.getClose() >= candle.getOpen();
            gc.setStroke(isBullish ? bullColor : bearColor);
            gc.setLineWidth(1.5);

            // Vertical line (high to low)
            gc.strokeLine(barCenterX, highY, barCenterX, lowY);

            // Open tick (left)
            gc.strokeLine(barCenterX, openY, barCenterX - barWidth / 2, openY);

            // Close tick (right)
            gc.strokeLine(barCenterX, closeY, barCenterX + barWidth / 2, closeY);
        }
    }

    /**
     * Draw line chart - Connects close prices
     */
    private void drawLineChart(GraphicsContext gc, int startIndex, int drawCount,
                               double startX, double chartHeight,
                               double minPrice, double priceRange,
                               double candleBodyWidth, double candleSpacing) {
        // At least two candles are needed to form a segment.
        if (drawCount < 2) return;
        if (priceRange <= 0) return;

        // Calculate area for centering pattern
        double totalSpace = candleBodyWidth + candleSpacing + 1.0;
        double totalWidth = drawCount * totalSpace;
        double startXOffset = startX - totalWidth;

        gc.setStroke(lineColor);
        gc.setLineWidth(2.0);
        // The whole series is built as one path and stroked once at the end.
        gc.beginPath();

        boolean firstPoint = true;
        for (int i = 0; i < drawCount; i++) {
            int candleIndex = startIndex + i;
            OhlcData candle = candles.get(candleIndex);

            // Skip empty candles
            if (candle.getVolume() == 0 && candle.getOpen() == candle.getHigh() &&
                    candle.getHigh() == candle.getLow() && candle.getLow() == candle.getClose()) {
                // A skipped candle adds no point, so the line runs straight from the previous
                // non-empty close to the next one.
                continue;
            }

            // Centered pattern using precalculated variables
            double x = startXOffset + (i * totalSpace) + (candleSpacing / 2) + (candleBodyWidth / 2);
            double y = chartHeight - ((candle.getClose() - minPrice) / priceRange * chartHeight);

            // The first point is the first non-empty candle rather than i == 0, because leading
            // candles may be skipped; if every candle is empty, the path has no points and nothing
            // is stroked.
            if (firstPoint) {
                gc.moveTo(x, y);
                firstPoint = false;
            } else {
                gc.lineTo(x, y);
            }
        }

        gc.stroke();
    }

    // =========================================================================
    // VOLUME BARS
    // =========================================================================

    private void drawVolumes(GraphicsContext gc, double startX, double volumeAreaTop) {
        if (candles.isEmpty()) return;

        // Use the exact same variables from the last candle draw
        int startIndex = lastDrawStartIndex;
        int drawCount = lastDrawCount;

        // Safety check
        if (drawCount <= 0) return;

        // lastDrawStartX is used as the origin of the first slot as stored, with no subtraction of
        // the total width.
        double actualStartX = lastDrawStartX;
        double totalSpace = lastDrawTotalSpace;
        double candleBodyWidth = lastDrawBodyWidth;
        double candleSpacing = lastDrawSpacing;

        // Calculate max volume for scaling
        long maxVolume = 0;
        // This loop is also limited by candles.size(), which covers a list that has shrunk since
        // the last draw.
        for (int i = startIndex; i < startIndex + drawCount && i < candles.size(); i++) {
            maxVolume = Math.max(maxVolume, candles.get(i).getVolume());
        }
        // When every visible volume is zero, a divisor of 1 keeps the scaling from dividing by
        // zero.
        if (maxVolume == 0) maxVolume = 1;

        // The tallest bar is 15% of volumeAreaTop; with a top of 400 it is 60 pixels, and a volume
        // half of the maximum gets 30.
        double volumeHeight = volumeAreaTop * 0.15;

        // Draw volume bars
        gc.setStroke(Color.web("#32CD32"));  // Green for volume
        gc.setLineWidth(1.0);

        for (int i = 0; i < drawCount; i++) {
            int candleIndex = startIndex + i;

            // break rather than continue, because every later index is larger and would also be
            // out of range.
            if (candleIndex >= candles.size()) break;

            OhlcData candle = candles.get(candleIndex);

            if (candle.getVolume() == 0 && candle.getOpen() == candle.getHigh() &&
                    candle.getHigh() == candle.getLow() && candle.getLow() == candle.getClose()) {
                continue;
            }

            // Same calculation as candles
            double leftX = actualStartX + (i * totalSpace) + (candleSpacing / 2);
            double centerX = leftX + (candleBodyWidth / 2);

            if (leftX + candleBodyWidth < 0) continue;

            long volume = candle.getVolume();
            // A non-empty candle with zero volume gets a 2-pixel stub; other volumes scale with
            // the maximum, with a floor of 1 pixel so tiny volumes stay visible.
            double height = volume > 0 ? (volume / (double) maxVolume * volumeHeight) : 2;
            height = Math.max(1, height);

            // Draw vertical line exactly at candle center
            gc.strokeLine(centerX, volumeAreaTop, centerX, volumeAreaTop - height);
        }
    }

    // =========================================================================
    // CHART TYPE MANAGEMENT
    // =========================================================================

    /**
     * Set the chart type and redraw
     */
    public void setChartType(ChartType type) {
        // The type is stored before redrawAll so the redraw uses it; a null type reaches
        // type.toString() below, which throws.
        this.currentChartType = type;
        redrawAll();
        System.out.println("📊 Chart type changed to: " + type);
        // The journal entry falls back to "N/A" when no symbol is set.
        JournalService.getInstance()
                .logChartTypeChanged(this.symbol != null ? this.symbol : "N/A", type.toString());
    }

    /**
     * Set the chart type from String or Object (for FXML/Integration)
     */
    public void setChartType(Object chartType) {
        // Strings are matched by case-insensitive substring with LINE tested before BAR, so "Bar
        // Chart" gives BAR, "line bar" gives LINE and anything else, the empty string included,
        // gives CANDLE; other object types are ignored without a redraw.
        if (chartType instanceof ChartType) {
            setChartType((ChartType) chartType);
        } else if (chartType instanceof String) {
            String typeStr = chartType.toString().toUpperCase();
            if (typeStr.contains("LINE")) {
                setChartType(ChartType.LINE);
            } else if (typeStr.contains("BAR")) {
                setChartType(ChartType.BAR);
            } else {
                setChartType(ChartType.CANDLE);
            }
        }
    }

    /**
     * Get the current chart type
     */
    public ChartType getChartType() {
        return currentChartType;
    }

    /**
     * Switch to line chart
     */
    public void switchToLineChart() {
        setChartType(ChartType.LINE);
    }

    /**
     * Switch to candlestick chart
     */
    public void switchToCandlestickChart() {
        setChartType(ChartType.CANDLE);
    }

    /**
     * Switch to bar chart
     */
    public void switchToBarChart() {
        setChartType(ChartType.BAR);
    }

    /**
     * Switch to next chart type (cycles through)
     */
    public void switchToNextChartType() {
        ChartType[] types = ChartType.values();
        // The modulo wraps LINE back to CANDLE.
        int nextIndex = (currentChartType.ordinal() + 1) % types.length;
        setChartType(types[nextIndex]);
    }

    // =========================================================================
    // PRICE AXIS
    // =========================================================================

    private void drawPriceAxis() {
        // The whole canvas is repainted on each call: background, border, price levels,
        // horizontal-line badges, current and ask price badges, and finally the crosshair badge on
        // top.
        double width = priceAxisCanvas.getWidth();
        double height = priceAxisCanvas.getHeight();
        if (width <= 0 || height <= 0) return;

        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, width, height);
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, width, height);

        // Left border
        gc.setStroke(gridColor);
        gc.setLineWidth(1);
        gc.strokeLine(0, 0, 0, height);

        // Calculate oscillator area height
        double oscillatorHeight = getOscillatorWindowsHeight();
        // The price area leaves out the oscillator windows; if they take up the whole height or
        // more, the full height is used instead.
        double chartHeight = height - oscillatorHeight;
        if (chartHeight <= 0) chartHeight = height;

        double minPrice = currentMinPrice;
        double maxPrice = currentMaxPrice;

        // A non-positive minimum or an empty range leaves only the background and border.
        if (minPrice <= 0 || maxPrice <= minPrice) return;

        gc.setFill(textColor);
        gc.setFont(Font.font("Arial", 12));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);

        double priceRange = maxPrice - minPrice;

        // Calcular paso para buen espaciado: una etiqueta cada ~35 pixeles, entre 5 y 20
        int targetLabels = Math.max(5, Math.min((int) (chartHeight / 35), 20));
        // With a range of 0.0100 and 14 labels the raw step is about 0.000714, which
        // calculateNiceStep rounds to 0.001.
        double rawStep = priceRange / targetLabels;

        // Redondear a un "numero bonito" (1, 2, 2.5, 5, 10, etc)
        double step = calculateNiceStep(rawStep);

        // Encontrar el primer precio redondo por debajo del minimo
        double firstPrice = Math.floor(minPrice / step) * step;
        // Makes sure the first level is at or below minPrice, so the bottom edge of the area gets
        // a label.
        if (firstPrice > minPrice) {
            firstPrice -= step;
        }

        // Dibujar niveles de precio
        for (double price = firstPrice; price <= maxPrice + step; price += step) {
            double y = chartHeight - ((price - minPrice) / priceRange * chartHeight);

            if (y >= -5 && y <= chartHeight + 5) {
                // Linea de la escala de precio
                gc.setStroke(gridColor);
                gc.strokeLine(0, y, 3, y);

                // Etiqueta de precio
                gc.setFill(textColor);
                String priceText = formatPrice(price);
                gc.fillText(priceText, (double) width / 2, y);
            }
        }

        // ===== DIBUJAR BADGES DE LOS HORIZONTAL LINES =====
        drawHorizontalLineBadges(gc, width, chartHeight);

        // Draw current price indicator and ASK price if available
        drawCurrentPriceBadge(gc, width, chartHeight);
        drawAskPriceBadge(gc, width, chartHeight);

        // Mouse crosshair price indicator
        if (crosshairVisible && crosshairEnabled && priceRange > 0) {
            if (mouseY >= 0 && mouseY <= chartHeight) {
                // This inverts the price mapping: with max 1.11, range 0.01 and height 500, mouseY
                // 125 reads as 1.1075.
                double mousePrice = maxPrice - (mouseY / chartHeight) * priceRange;
                drawPriceBadge(gc, width, mouseY, mousePrice);
            }
        }
    }

    // ----------------------------------------------------------------------------
    // DIBUJAR BADGES DE LOS HORIZONTAL LINES (precios)
    // ----------------------------------------------------------------------------
    /**
     * Dibuja badges en el eje derecho para cada línea horizontal al precio exacto donde está
     */
    private void drawHorizontalLineBadges(GraphicsContext gc, double axisWidth, double chartHeight) {
        for (DrawingTool tool : drawingTools) {
            if (!(tool instanceof HorizontalLine)) continue;

            HorizontalLine hLine = (HorizontalLine) tool;
            // The badge is skipped when the line's Y falls more than 10 pixels outside the price
            // area.
            double y = priceToScreenY(hLine.getPrice());

            // Solo dibujar si está visible en la vista
            if (y < -10 || y > chartHeight + 10) continue;

            String priceText = formatPrice(hLine.getPrice());
            Color lineColor = hLine.getColor();

            double badgeHeight = 20;
            double badgeWidth = priceText.length() * 8 + 12;

            // Asegurar que el badge esté completamente dentro del área
            double badgeY = Math.max(0, Math.min(y - badgeHeight / 2, chartHeight - badgeHeight));

            // Fondo del badge con color de la línea
            gc.setFill(lineColor);
            gc.fillRect(0, badgeY, axisWidth, badgeHeight);

            // Texto del precio
            gc.setFill(Color.WHITE);
            gc.setFont(Font.font("Arial", FontWeight.BOLD, 13));
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.CENTER);
            gc.fillText(priceText, axisWidth / 2, badgeY + badgeHeight / 2);
        }
    }

    /**
     * Calcula un paso "bonito" para el eje de precios
     * Redondea a 1, 2, 2.5, 5, 10, 20, 50, 100, etc.
     */
    private double calculateNiceStep(double rawStep) {
        // Non-positive input gets a small positive step so callers never advance by zero.
        if (rawStep <= 0) return 0.0001;

        // Encontrar la potencia de 10 mas cercana (abajo)
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));

        // Normalizar rawStep al rango 1-10
        double normalized = rawStep / magnitude;

        // Elegir el "numero bonito" mas cercano
        double niceStep;
        // normalized lies in [1, 10), and each threshold rounds up, so the step is never smaller
        // than rawStep and the label count stays at or below the target.
        if (normalized <= 1) {
            niceStep = 1;
        } else if (normalized <= 2) {
            niceStep = 2;
        } else if (normalized <= 2.5) {
            niceStep = 2.5;
        } else if (normalized <= 5) {
            niceStep = 5;
        } else {
            niceStep = 10;
        }

        return niceStep * magnitude;
    }

    private void drawPriceBadge(GraphicsContext gc, double axisWidth, double y, double price) {
        double badgeHeight = 20;
        // The badge is clamped to the whole canvas height, not to the price area.
        double badgeY = Math.max(0, Math.min(y - badgeHeight / 2, priceAxisCanvas.getHeight() - badgeHeight));

        gc.setFill(Color.web("#333333"));
        gc.fillRect(0, badgeY, axisWidth, badgeHeight);

        gc.setFill(Color.WHITE);
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.fillText(formatPrice(price), axisWidth / 2, badgeY + badgeHeight / 2);
    }

    // =========================================================================
    // TIME AXIS
    // =========================================================================

    private void drawTimeAxis() {
        // This method rebuilds the window from candles, visibleCandles and scrollOffset rather
        // than reading the lastDraw* fields.
        double width = timeAxisCanvas.getWidth();
        double height = timeAxisCanvas.getHeight();
        if (width <= 0 || height <= 0) return;

        GraphicsContext gc = timeAxisCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, width, height);
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, width, height);

        // Top border
        gc.setStroke(gridColor);
        gc.setLineWidth(1);
        gc.strokeLine(0, 0, width, 0);

        if (candles.isEmpty()) return;

        // USAR EL ÁREA REAL DE DIBUJO (no todo el width)
        double chartWidth = getEffectiveChartWidth(width);

        gc.setFill(textColor);
        gc.setFont(Font.font("Arial", 10));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);

        // 1. Calculate visible range
        int startIndex = Math.max(0, candles.size() - visibleCandles - scrollOffset);
        int endIndex = Math.min(candles.size(), startIndex + visibleCandles);
        int drawCount = endIndex - startIndex;

        if (drawCount <= 0) return;

        // 2. Use fixed widths and gaps
        double candleBodyWidth = fixedCandleWidth;
        double candleSpacing = fixedCandleGap;
        double totalSpace = candleBodyWidth + candleSpacing + 1.0;

        // 3. Calculate start X - right-aligned like the candles
        double totalWidth = drawCount * totalSpace;
        // The last candle's slot ends exactly at chartWidth, the same right-alignment the series
        // use.
        double startX = chartWidth - totalWidth;

        // 4. Label interval
        int labelInterval = Math.max(1, (int)(90 / totalSpace));
        labelInterval = Math.min(labelInterval, Math.max(1, drawCount / 3));

        // 5. Choose format based on timeframe
        DateTimeFormatter labelFormatter;
        // Daily, weekly and monthly frames show only the date; every other frame adds hours and
        // minutes.
        if (timeframe.equals("D1") || timeframe.equals("W1") || timeframe.equals("MN1")) {
            labelFormatter = DateTimeFormatter.ofPattern("d MMM yyyy");
        } else if (timeframe.equals("H4") || timeframe.equals("H1")) {
            labelFormatter = DateTimeFormatter.ofPattern("d MMM HH:mm");
        } else {
            labelFormatter = DateTimeFormatter.ofPattern("d MMM HH:mm");
        }

        System.out.println("📊 V20 TIME AXIS DEBUG: count=" + drawCount + ", totalSpace=" + totalSpace +
                ", labelInterval=" + labelInterval);

        // =========================================================================
        // Draw time labels
        // =========================================================================

        for (int i = 0; i < drawCount; i += labelInterval) {
            int candleIndex = startIndex + i;

            if (candleIndex < candles.size()) {
                OhlcData candle = candles.get(candleIndex);

                if (candle.getTime() != null) {
                    // Calculate the CENTER of the candle (same visual position)
                    double centerX = startX + (i * totalSpace) + (fixedCandleGap / 2) + (fixedCandleWidth / 2);

                    // Make sure it doesn't go off screen (with margin)
                    if (centerX < -50) continue;

                    // Vertical grid line (subtle) - in the time axis
                    gc.setStroke(gridColor);
                    gc.strokeLine(centerX, 0, centerX, 3);

                    String timeStr = candle.getTime().format(labelFormatter);

                    // Draw centered label
                    gc.setFill(textColor);
                    gc.fillText(timeStr, centerX, height / 2);

                    // DEBUG: Verify the last label
                    if (i + labelInterval >= drawCount) {
                        System.out.println("   Last time label: " + timeStr + " at X=" + centerX +
                                " (candle index=" + candleIndex + ")");
                    }
                }
            }
        }

        // ===== DIBUJAR BADGES DE LOS VERTICAL LINES =====
        drawVerticalLineBadges(gc, width, height);

        // Mouse crosshair time indicator
        if (crosshairVisible && crosshairEnabled) {
            OhlcData candleAtMouse = getCandleAtMouse();
            if (candleAtMouse != null && candleAtMouse.getTime() != null) {
                // The badge is centered on the raw mouse X rather than on the candle's center.
                drawTimeBadge(gc, mouseX, candleAtMouse.getTime());
            }
        }
    }

    // ----------------------------------------------------------------------------
    // DIBUJAR BADGES DE LOS VERTICAL LINES (fechas)
    // ----------------------------------------------------------------------------
    /**
     * Dibuja badges en el eje inferior para cada línea vertical al índice exacto donde está
     */
    private void drawVerticalLineBadges(GraphicsContext gc, double axisWidth, double axisHeight) {
        for (DrawingTool tool : drawingTools) {
            if (!(tool instanceof VerticalLine)) continue;

            VerticalLine vLine = (VerticalLine) tool;
            // The badge is skipped when indexToScreenX puts the line more than 50 pixels outside
            // the axis.
            int lineIndex = vLine.getIndex();

            // Calcular posición X de la línea
            double x = indexToScreenX(lineIndex);

            // Solo dibujar si está visible en la vista
            if (x < -50 || x > axisWidth + 50) continue;

            String timeText = formatTime(lineIndex);
            // A line whose index formatTime cannot render as a time gets no badge.
            if ("N/A".equals(timeText)) continue;

            // Acortar si es muy largo
            if (timeText.length() > 11) {
                // Texts longer than 11 characters lose their first five characters to fit the
                // badge.
                timeText = timeText.substring(5);
            }

            Color lineColor = vLine.getColor();

            // The width estimates 7.5 pixels per character plus 14 of padding; 11 characters give
            // 96.5 pixels.
            double badgeWidth = timeText.length() * 7.5 + 14;
            double badgeHeight = 20;

            // Asegurar que el badge esté completamente dentro del área
            double badgeX = Math.max(0, Math.min(x - badgeWidth / 2, axisWidth - badgeWidth));
            double badgeY = (axisHeight - badgeHeight) / 2;

            // Fondo del badge con color de la línea
            gc.setFill(lineColor);
            gc.fillRect(badgeX, badgeY, badgeWidth, badgeHeight);

            // Texto de la fecha
            gc.setFill(Color.WHITE);
            gc.setFont(Font.font("Arial", FontWeight.BOLD, 12));
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.CENTER);
            gc.fillText(timeText, badgeX + badgeWidth / 2, badgeY + badgeHeight / 2);
        }
    }


    /**
     * Draw time badge at mouse position
     */
    private void drawTimeBadge(GraphicsContext gc, double x, LocalDateTime time) {
        double badgeWidth = 120;
        double badgeHeight = 20;
        // A fixed 120-pixel badge is clamped inside the time canvas and sits 2 pixels below its
        // top.
        double badgeX = Math.max(0, Math.min(x - badgeWidth / 2, timeAxisCanvas.getWidth() - badgeWidth));
        double badgeY = 2;

        gc.setFill(Color.web("#333333"));
        gc.fillRect(badgeX, badgeY, badgeWidth, badgeHeight);

        gc.setFill(Color.WHITE);
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
        // The time is floored to the start of its bar for the current timeframe; the caller has
        // already checked it for null, so the snapped result is not null.
        LocalDateTime snappedDateTime = snapToTimeframe(time, this.timeframe);
        gc.fillText(snappedDateTime.format(formatter), badgeX + badgeWidth / 2, badgeY + badgeHeight / 2);
    }

    /**
     * Draws empty axes with a loading message on the price axis.
     */
    private void drawPlaceholderAxes() {
        // Nothing is drawn until both canvases have been injected.
        if (priceAxisCanvas == null || timeAxisCanvas == null) return;

        // Eje de precios - inicializar con color de fondo
        GraphicsContext gcPrice = priceAxisCanvas.getGraphicsContext2D();
        double priceWidth = priceAxisCanvas.getWidth();
        double priceHeight = priceAxisCanvas.getHeight();
        // A canvas with no size yet is left untouched.
        if (priceWidth > 0 && priceHeight > 0) {
            gcPrice.clearRect(0, 0, priceWidth, priceHeight);
            gcPrice.setFill(backgroundColor);
            gcPrice.fillRect(0, 0, priceWidth, priceHeight);
            // Borde izquierdo
            gcPrice.setStroke(gridColor);
            gcPrice.setLineWidth(1);
            gcPrice.strokeLine(0, 0, 0, priceHeight);

            // Mensaje de carga
            gcPrice.setFill(textColor);
            gcPrice.setFont(Font.font("Arial", 10));
            gcPrice.setTextAlign(TextAlignment.CENTER);
            gcPrice.setTextBaseline(VPos.CENTER);
            gcPrice.fillText("Loading...", priceWidth / 2, priceHeight / 2);
        }

        // Eje de tiempo - inicializar con color de fondo
        GraphicsContext gcTime = timeAxisCanvas.getGraphicsContext2D();
        double timeWidth = timeAxisCanvas.getWidth();
        double timeHeight = timeAxisCanvas.getHeight();
        if (timeWidth > 0 && timeHeight > 0) {
            gcTime.clearRect(0, 0, timeWidth, timeHeight);
            gcTime.setFill(backgroundColor);
            gcTime.fillRect(0, 0, timeWidth, timeHeight);
            // Borde superior
            gcTime.setStroke(gridColor);
            gcTime.setLineWidth(1);
            gcTime.strokeLine(0, 0, timeWidth, 0);
        }
    }

    // =========================================================================
    // HELPER METHODS
    // =========================================================================

    /**
     * Safely parses a String timestamp into LocalDateTime.
     * Handles various formats including ISO-8601 with/without offset.
     *
     * @param timeStr The string to parse (can be null, empty, or various formats)
     * @return LocalDateTime or null if parsing fails
     */
    private LocalDateTime parseCandleTimeSafe(String timeStr) {
        // Null, blank and unparseable input all return null; every parse failure is caught, so
        // this method never throws.
        if (timeStr == null) return null;
        String str = timeStr.trim();
        if (str.isEmpty()) return null;

        try {
            // Handle ISO format with 'T'
            if (str.contains("T")) {
                try {
                    // Check if it has timezone offset (Z, +HH:MM, or -HH:MM after position 10)
                    // The '-' in dates like '2026-01-23' is at position 4 & 7, not > 10
                    boolean hasTimezone = str.endsWith("Z") ||
                            str.contains("+") ||
                            (str.lastIndexOf('-') > 10);

                    // toLocalDateTime keeps the wall-clock time as written and drops the offset
                    // without converting it to another zone.
                    if (hasTimezone) {
                        // Has timezone - parse as OffsetDateTime
                        OffsetDateTime odt = OffsetDateTime.parse(str);
                        return odt.toLocalDateTime();
                    }
                } catch (Exception ex) {
                    // Fall back to parsing without offset
                }

                // No timezone - parse as LocalDateTime
                // Truncate to 19 chars (yyyy-MM-ddTHH:mm:ss) to handle extra precision
                String truncated = str.length() > 19 ? str.substring(0, 19) : str;
                return LocalDateTime.parse(truncated);
            }

            // Handle space-separated format: "yyyy-MM-dd HH:mm:ss" (19 chars)
            if (str.length() >= 19) {
                return LocalDateTime.parse(str.substring(0, 19),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            }

            // Handle "yyyy-MM-dd HH:mm" (16 chars)
            if (str.length() >= 16 && str.charAt(4) == '-' && str.charAt(10) == ' ') {
                return LocalDateTime.parse(str.substring(0, 16),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            }

            // Handle date-only: "yyyy-MM-dd" (10 chars)
            if (str.length() == 10 && str.charAt(4) == '-') {
                // A date with no time maps to midnight.
                return LocalDate.parse(str).atStartOfDay();
            }

            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Floors a time to the start of its bar; a null time gives null, and a null or unknown
     * timeframe returns the time unchanged.
     */
    private LocalDateTime snapToTimeframe(LocalDateTime dt, String timeframe) {
        if (dt == null) return null;
        if (timeframe == null) return dt;

        return switch (timeframe) {
            case "M1"  -> dt.withSecond(0).withNano(0);
            case "M5"  -> snapToMinuteBucket(dt, 5);
            case "M15" -> snapToMinuteBucket(dt, 15);
            case "M30" -> snapToMinuteBucket(dt, 30);
            case "H1"  -> dt.withMinute(0).withSecond(0).withNano(0);
            // Integer division floors the hour to a 4-hour block, so 14:37 becomes 12:00.
            case "H4"  -> dt.withHour((dt.getHour() / 4) * 4).withMinute(0).withSecond(0).withNano(0);
            case "D1"  -> dt.toLocalDate().atStartOfDay();
            case "W1"  -> {
                DayOfWeek dow = dt.getDayOfWeek();
                int monday = dow.getValue(); // 1=Monday ... 7=Sunday
                // (value + 6) % 7 is the number of days since Monday: Monday 1 gives 0, Wednesday
                // 3 gives 2 and Sunday 7 gives 6.
                yield dt.toLocalDate().minusDays((monday + 6) % 7).atStartOfDay();
            }
            // A monthly bar starts at midnight on the first day of the month.
            case "MN1" -> dt.withDayOfMonth(1).toLocalDate().atStartOfDay();
            default    -> dt;
        };
    }
}
