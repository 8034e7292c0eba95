/*
 * Draws a price chart onto three canvases (main plot, price axis, time axis) and lets the user
 * zoom the price scale vertically from the price axis pane. redrawAll throttles requests to at
 * most one every 33 ms and hands off to doRedrawAll. doRedrawAll runs drawChart, then the axis and
 * panel updates, then repositions the oscillator border handles. drawChart layers grid, candles,
 * indicators, trades and oscillator windows in a fixed order. drawCandles picks the visible slice
 * and price range, stores that range and the slot geometry in fields, and passes them to the
 * renderer for the current chart type.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class SimpleChartController {

    @FXML private AnchorPane chartPane;
    @FXML private AnchorPane priceAxisPane;

    @FXML private Canvas mainCanvas;
    @FXML private Canvas priceAxisCanvas;
    @FXML private Canvas timeAxisCanvas;

    /**
     * Candles in chronological order; the newest candle is the last element, and scrollOffset
     * counts candles back from it.
     */
    private List<OhlcData> candles = new ArrayList<>();
    private ChartType currentChartType = ChartType.CANDLE;

    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];
    private double fixedCandleGap = FIXED_CANDLE_GAPS[3];

    /**
     * Number of candle slots in the window; drawCandles calls recalculateVisibleCandles(width)
     * before using it, so it follows the canvas width rather than staying fixed.
     */
    private int visibleCandles = 200;
    /**
     * How many candles the right edge sits before the newest one; 0 means the newest candle is
     * visible, and autoScroll forces it back to 0 on every redraw.
     */
    private int scrollOffset = 0;
    /**
     * Multiplier on the price range, clamped to 0.05..10 by every handler that changes it; it only
     * takes effect while autoScale is false.
     */
    private double verticalZoom = 1.0;

    private boolean autoScroll = false;
    private boolean autoScale = true;

    /**
     * Volatile because it may be set away from the render pass; drawChart clears it before
     * recalculating, so a request that arrives during the recalculation still triggers another
     * pass next frame.
     */
    private volatile boolean indicatorsNeedRecalc = false;

    /**
     * Geometry of the most recent drawCandles pass (first index, slot count, left edge, slot
     * pitch, body width, gap), kept so it can be reused without recomputing the layout.
     */
    private int lastDrawStartIndex = 0;
    private int lastDrawCount = 0;
    private double lastDrawStartX = 0;
    private double lastDrawTotalSpace = 0;
    private double lastDrawBodyWidth = 0;
    private double lastDrawSpacing = 0;

    /**
     * Drag state for the price axis: set on primary press, read on drag and cleared on release.
     */
    private boolean isVerticalZooming = false;
    private double verticalZoomStartY;
    private double initialVerticalZoom;
    /**
     * Price range captured the first time a vertical zoom starts, taken from
     * currentMinPrice/currentMaxPrice; resetVerticalZoom clears the flag so the next zoom captures
     * it again.
     */
    private double defaultMinPrice = 0;
    private double defaultMaxPrice = 0;
    private boolean verticalZoomDefaultsSet = false;

    private boolean chartShiftEnabled = false;

    private boolean mouseOverIndicatorLine = false;
    private boolean mouseOverShiftBadgeArea = false;

    private boolean mouseOverOscillatorBorder = false;

    private double mouseX = 0;
    private double mouseY = 0;

    /**
     * Holds regions recorded during a frame; drawChart empties it just before the trade lines are
     * drawn each frame.
     */
    private final List<double[]> leftBadgeOccupiedRegions = new ArrayList<>();

    private ChartTrade hoveredTrade = null;

    private final List<OscillatorWindow> oscillatorWindows = new ArrayList<>();

    private boolean showGrid = true;

    /**
     * Invisible drag strips reused across redraws, one per visible oscillator window; extras are
     * hidden rather than removed.
     */
    private final List<Region> oscillatorBorderHandles = new ArrayList<>();

    /**
     * The displayed price range of the last candle pass, margins included; 0 until candles have
     * been drawn once.
     */
    private double currentMinPrice = 0;
    private double currentMaxPrice = 0;

    private volatile boolean historyReady = true;

    private long lastRedrawTime = 0;
    /**
     * True while a deferred redraw is scheduled, so bursts of redraw requests within 33 ms
     * collapse into a single timer.
     */
    private boolean redrawPending = false;

    private boolean showVolumes = false;

    private Color bullColor = Color.web("#0000FF");
    private Color bearColor = Color.web("#FF0000");
    private Color backgroundColor = Color.WHITE;
    private Color gridColor = Color.web("#E8E8E8");

    /**
     * Installs the price-axis interactions: dragging zooms, the wheel steps the zoom, and a double
     * click resets it. All of these except the hover cursor are event filters that consume the
     * event, so the gestures never reach other handlers.
     */
    private void setupVerticalZoom() {
        if (priceAxisPane == null) return;

        priceAxisPane.setCursor(Cursor.V_RESIZE);

        priceAxisPane.setOnMouseEntered(e -> {

            // Leaves the cursor alone while another hover target owns it, so entering the axis
            // does not override that target's cursor.
            if (mouseOverOscillatorBorder || mouseOverShiftBadgeArea || mouseOverIndicatorLine) return;

            javafx.scene.Scene scene = priceAxisPane.getScene();
            if (scene != null && scene.getCursor() != Cursor.V_RESIZE) {
                scene.setCursor(Cursor.V_RESIZE);
            }
        });

        priceAxisPane.setOnMouseExited(e -> {
            // Keeps the resize cursor while a drag is in progress, even when the pointer leaves
            // the pane.
            if (isVerticalZooming) return;
            if (mouseOverOscillatorBorder || mouseOverShiftBadgeArea || mouseOverIndicatorLine) return;

            javafx.scene.Scene scene = priceAxisPane.getScene();
            if (scene != null) {
                scene.setCursor(null);
            }
        });

        // Records the start point and the current zoom; each drag step scales this snapshot, so
        // the zoom depends on the total drag distance and does not compound.
        priceAxisPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;

            isVerticalZooming = true;
            verticalZoomStartY = e.getY();
            initialVerticalZoom = verticalZoom;

            // Zooming switches to manual scaling, because drawCandles ignores verticalZoom while
            // autoScale is on.
            if (autoScale) {
                autoScale = false;
                System.out.println("📊 Auto-scale disabled (user started vertical zoom)");
            }

            // Needs a range from a previous candle pass; before the first draw both values are 0
            // and nothing is captured.
            if (!verticalZoomDefaultsSet && currentMinPrice > 0 && currentMaxPrice > 0) {
                defaultMinPrice = currentMinPrice;
                defaultMaxPrice = currentMaxPrice;
                verticalZoomDefaultsSet = true;
            }

            e.consume();
        });

        priceAxisPane.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (!isVerticalZooming) return;

            double deltaY = e.getY() - verticalZoomStartY;

            // Dragging up gives a negative deltaY and zooms in. For example, from zoom 1.0 a drag
            // of -100 px gives factor 1.3, and +100 px gives 0.7. A drag of +400 px gives a
            // negative factor, which the clamp turns into 0.05.
            double zoomFactor = 1.0 - deltaY * 0.003;
            verticalZoom = Math.max(0.05, Math.min(10.0, initialVerticalZoom * zoomFactor));

            redrawAll();

            javafx.scene.Scene scene = priceAxisPane.getScene();
            if (scene != null) {
                // The 5 px dead band keeps the existing cursor for small drags and shows N_RESIZE
                // or S_RESIZE only for a clear direction.
                if (deltaY < -5) {
                    if (scene.getCursor() != Cursor.N_RESIZE) {
                        scene.setCursor(Cursor.N_RESIZE);
                    }
                } else if (deltaY > 5) {
                    if (scene.getCursor() != Cursor.S_RESIZE) {
                        scene.setCursor(Cursor.S_RESIZE);
                    }
                }
            }

            e.consume();
        });

        priceAxisPane.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (isVerticalZooming) {
                isVerticalZooming = false;
                javafx.scene.Scene scene = priceAxisPane.getScene();
                if (scene != null && scene.getCursor() != Cursor.V_RESIZE) {
                    scene.setCursor(Cursor.V_RESIZE);
                }
                System.out.println("📊 Vertical zoom: " + (int)(verticalZoom * 100) + "%");
            }
            e.consume();
        });

        // Each wheel notch multiplies or divides the zoom by 1.15, so one notch up and one down
        // return to the same value; a zero delta is ignored and does not disable auto-scale.
        priceAxisPane.addEventFilter(ScrollEvent.SCROLL, e -> {
            double zoomDelta;
            if (e.getDeltaY() > 0) {
                zoomDelta = verticalZoom * 1.15;
            } else if (e.getDeltaY() < 0) {
                zoomDelta = verticalZoom / 1.15;
            } else {
                return;
            }

            if (autoScale) {
                autoScale = false;
                System.out.println("📊 Auto-scale disabled (user scrolled on price axis)");
            }

            verticalZoom = Math.max(0.05, Math.min(10.0, zoomDelta));
            redrawAll();
            System.out.println("📊 Vertical zoom (scroll): " + (int)(verticalZoom * 100) + "%");
            e.consume();
        });

        // Only a primary double click is consumed; single clicks pass through this filter.
        priceAxisPane.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                resetVerticalZoom();
                e.consume();
            }
        });

        System.out.println("   ✅ Vertical zoom configured on price axis");
    }

    /**
     * Returns to automatic scaling at 100% and forgets the captured default range, so the next
     * zoom gesture captures a fresh one.
     */
    public void resetVerticalZoom() {
        verticalZoom = 1.0;
        verticalZoomDefaultsSet = false;
        autoScale = true;
        redrawAll();
        System.out.println("📊 Vertical zoom reset to 100% (autoScale re-enabled)");
    }

    private void resizeCanvases() {
        double mainWidth = mainCanvas.getWidth();
        double mainHeight = mainCanvas.getHeight();

        System.out.println("📊 Canvas sizes - Main: " + mainWidth + "x" + mainHeight);
    }

    /**
     * Throttles redraws to about 30 per second. For example, with the last redraw at t=100 and a
     * call at t=120, sinceLast is 20 and one redraw is scheduled 13 ms later; further calls before
     * it fires are dropped because redrawPending is already set.
     */
    public void redrawAll() {

        long now = System.currentTimeMillis();
        long sinceLast = now - lastRedrawTime;

        // A clock that moved backwards would make sinceLast negative and block redraws, so it is
        // treated as a full interval and drawn at once.
        if (sinceLast < 0) {
            sinceLast = 33; // Bei Zeitumstellung redrawen
        }

        if (sinceLast < 33) {
            if (!redrawPending) {
                redrawPending = true;
                long delay = Math.max(1, 33 - sinceLast);
                javafx.animation.PauseTransition pt = new javafx.animation.PauseTransition(
                        javafx.util.Duration.millis(delay));
                pt.setOnFinished(e -> {
                    redrawPending = false;
                    doRedrawAll();
                });
                pt.play();
            }
            return;
        }

        doRedrawAll();
    }

    private void doRedrawAll() {
        // Auto-scroll pins the view to the newest candle, so any scroll left over from earlier
        // interaction is discarded before layout.
        if (autoScroll && scrollOffset != 0) {
            System.out.println("🔒 AUTO-SCROLL FIX: forcing scrollOffset from " + scrollOffset + " to 0");
            scrollOffset = 0;
        }

        // Stamped before drawing, so the throttle counts from the start of this pass.
        lastRedrawTime = System.currentTimeMillis();

        double mainW = mainCanvas.getWidth();
        double mainH = mainCanvas.getHeight();
        double priceW = priceAxisCanvas.getWidth();
        double priceH = priceAxisCanvas.getHeight();
        double timeW = timeAxisCanvas.getWidth();
        double timeH = timeAxisCanvas.getHeight();

        // Before first layout the canvas can be 0 x 0. The code forces a layout and tries once
        // more after 50 ms; if the size is still 0 nothing is drawn and no further retry is
        // scheduled.
        if (mainW <= 0 || mainH <= 0) {
            System.out.println("⚠️ redrawAll() skipped - Canvas size is 0");
            Platform.runLater(() -> {

                if (chartPane != null) {
                    chartPane.requestLayout();
                    chartPane.layout();
                }
                javafx.animation.PauseTransition pt = new javafx.animation.PauseTransition(
                        javafx.util.Duration.millis(50));
                pt.setOnFinished(ev -> {
                    double checkW = mainCanvas.getWidth();
                    double checkH = mainCanvas.getHeight();
                    if (checkW > 0 && checkH > 0) {
                        System.out.println("✅ redrawAll() retry - Canvas size now: " + checkW + "x" + checkH);
                        drawChart();
                        drawPriceAxis();
                        drawTimeAxis();
                        updateOhlcPanel();
                        updateOverlayIndicatorValues();
                        updateCurrentPriceLine();
                    }
                });
                pt.play();
            });
            return;
        }

        // Order matters: drawChart sets currentMinPrice/currentMaxPrice and the lastDraw fields,
        // and the price axis and panels drawn afterwards use the range from this pass.
        drawChart();
        drawPriceAxis();
        drawTimeAxis();
        updateOhlcPanel();
        updateOverlayIndicatorValues();
        updateCurrentPriceLine();

        updateOscillatorBorderHandles();
    }

    /**
     * Places one 8 px strip at the top edge of each visible oscillator window, stacking the
     * windows from the bottom of the main chart area downward; it creates strips only when more
     * are needed.
     */
    private void updateOscillatorBorderHandles() {
        if (chartPane == null || mainCanvas == null) return;

        double paneW = chartPane.getWidth();
        if (paneW <= 0) return;

        double chartH = getChartAreaHeight();

        int visibleCount = 0;
        for (OscillatorWindow w : oscillatorWindows) {
            if (w.isVisible()) visibleCount++;
        }

        while (oscillatorBorderHandles.size() < visibleCount) {
            Region handle = new Region();
            // Unmanaged so the pane's layout does not move the strip; its position is set by hand
            // below.
            handle.setManaged(false);
            handle.setMouseTransparent(false);
            handle.setPickOnBounds(true);
            handle.setStyle("-fx-background-color: transparent;");
            handle.setCursor(Cursor.N_RESIZE);
            handle.setPrefHeight(8);

            chartPane.getChildren().add(handle);
            oscillatorBorderHandles.add(handle);
        }

        int handleIdx = 0;
        double currentY = chartH;

        for (OscillatorWindow w : oscillatorWindows) {
            if (!w.isVisible()) continue;

            Region handle = oscillatorBorderHandles.get(handleIdx);
            // Offset by half the 8 px height so the strip is centred on the border. With chartH
            // 400 and a 100 px window, the first strip sits at y 396 and the next at 496.
            double handleY = currentY - 4;

            // Each property is compared before it is set, so a redraw with unchanged geometry does
            // not change the nodes.
            if (handle.getLayoutX() != 0) handle.setLayoutX(0);
            if (handle.getLayoutY() != handleY) handle.setLayoutY(handleY);
            if (handle.getPrefWidth() != paneW) handle.setPrefWidth(paneW);
            if (!handle.isVisible()) handle.setVisible(true);

            currentY += w.getHeight();
            handleIdx++;
        }

        // Strips left over after a window is hidden stay in the pane and are only made invisible,
        // ready for reuse.
        for (int i = handleIdx; i < oscillatorBorderHandles.size(); i++) {
            Region h = oscillatorBorderHandles.get(i);
            if (h.isVisible()) h.setVisible(false);
        }
    }

    public void redrawChart() { redrawAll(); }

    /**
     * Paints the main canvas in layers, each drawn over the previous one: grid, background
     * indicators, price series, volumes, indicators, drawing tools, trade and order lines, robot
     * objects, tooltip, and finally the oscillator windows.
     */
    private void drawChart() {

        double width = mainCanvas.getWidth();
        double height = mainCanvas.getHeight();

        // Returns before clearing, so while history is not ready or there are no candles the
        // previous image stays on the canvas.
        if (!historyReady || candles == null || candles.isEmpty()) {
            return;
        }

        if (width <= 0 || height <= 0) {
            System.out.println("⚠️ drawChart: Canvas size is 0! width=" + width + ", height=" + height);
            return;
        }

        GraphicsContext gc = mainCanvas.getGraphicsContext2D();

        gc.clearRect(0, 0, width, height);
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, width, height);

        // The oscillator windows take their height from the bottom of the canvas; every main-chart
        // layer gets only the height above them.
        double oscHeight = getOscillatorWindowsHeight();
        double mainChartHeight = height - oscHeight;

        if (showGrid) {
            drawGrid(gc, width, mainChartHeight);
        }

        if (!candles.isEmpty()) {
            drawBSLIndicatorsBackground(gc, width, mainChartHeight);

            drawCandles(gc, width, mainChartHeight);

            if (showVolumes) {
                drawVolumes(gc, width, mainChartHeight);
            }

            // Recalculates only when requested and after the candles are drawn, so the indicators
            // use the candle list as it stands in this pass.
            if (indicatorsNeedRecalc) {
                indicatorsNeedRecalc = false;
                recalculateAllIndicators();
            }

            drawIndicators(gc);
            drawDrawingTools(gc);

            leftBadgeOccupiedRegions.clear();

            drawTradeLines(gc, width, mainChartHeight);

            drawPendingOrderLines(gc, width, mainChartHeight);

            drawRobotChartObjects(gc, width, mainChartHeight);

            if (hoveredTrade != null) {
                drawTradeTooltip(gc, mouseX, mouseY);
            }

            drawOscillatorWindows(gc, mainChartHeight);
        } else {
            System.out.println("⚠️ drawChart: candles list is EMPTY!");
            gc.setFill(Color.web("#888888"));
            gc.setFont(Font.font(14));
            gc.setTextAlign(TextAlignment.CENTER);
            gc.fillText("Waiting for data...", width / 2, mainChartHeight / 2);
        }
    }

    /**
     * Draws five evenly spaced horizontal lines (height/6 apart) and up to ten vertical lines.
     * With 200 visible candles that is 10 vertical lines, with 50 it is 5, and below 10 candles
     * there are none.
     */
    private void drawGrid(GraphicsContext gc, double width, double height) {
        gc.setStroke(gridColor);
        gc.setLineWidth(1.0);

        int horizontalLines = 5;
        double verticalSpacing = height / (horizontalLines + 1);

        for (int i = 1; i <= horizontalLines; i++) {
            double y = i * verticalSpacing;
            gc.strokeLine(0, y, width, y);
        }

        int verticalLines = Math.min(10, visibleCandles / 10);
        if (verticalLines > 0) {
            double horizontalSpacing = width / (verticalLines + 1);
            for (int i = 1; i <= verticalLines; i++) {
                double x = i * horizontalSpacing;
                gc.strokeLine(x, 0, x, height);
            }
        }
    }

    /**
     * Picks the visible slice, works out the displayed price range, stores it for the axis and
     * zoom code, and hands the layout to the renderer for the current chart type.
     */
    private void drawCandles(GraphicsContext gc, double width, double height) {
        if (candles.isEmpty()) {
            System.out.println("⚠️ drawCandles: candles is empty!");
            return;
        }

        recalculateVisibleCandles(width);

        if (autoScroll && scrollOffset != 0) {
            System.out.println("🔒 AUTO-SCROLL ENFORCED in drawCandles: scroll was " + scrollOffset + " → 0");
            scrollOffset = 0;
        }

        // Counts back from the newest candle. With 1000 candles, 200 visible and a scroll of 50,
        // the slice is indices 750..949. With only 150 candles the start clamps to 0 and 150 slots
        // are drawn.
        int startIndex = Math.max(0, candles.size() - visibleCandles - scrollOffset);
        int endIndex = Math.min(candles.size(), startIndex + visibleCandles);
        int count = endIndex - startIndex;

        System.out.println("📊 V20 DRAW DEBUG: total=" + candles.size() +
                ", visible=" + visibleCandles +
                ", scroll=" + scrollOffset +
                ", startIdx=" + startIndex +
                ", endIdx=" + endIndex +
                ", count=" + count);

        if (count > 0) {
            OhlcData firstCandle = candles.get(startIndex);
            OhlcData lastCandle = candles.get(endIndex - 1);

        }

        if (count <= 0) {
            System.out.println("⚠️ drawCandles: count <= 0");
            return;
        }

        double effectiveChartWidth = getEffectiveChartWidth(width);
        System.out.println("📊 V4.0: chartShiftEnabled=" + chartShiftEnabled
                + ", width=" + width
                + ", effectiveWidth=" + effectiveChartWidth
                + ", fixedCandleWidth=" + fixedCandleWidth);

        // With chart shift, the price range only covers the candles that fit into the effective width
        int priceStartIndex = startIndex;
        {
            // With chart shift on, only the rightmost candles that fit the effective width set the
            // price range. For example, an effective width of 800 with a slot of 10 px gives 80
            // candles, so the range covers endIndex-80 up to endIndex.
            double candleSizeForWindow = fixedCandleWidth + fixedCandleGap + 1;
            if (candleSizeForWindow > 0 && chartShiftEnabled) {
                int windowCount = Math.max(1, (int)(effectiveChartWidth / candleSizeForWindow));
                windowCount = Math.min(windowCount, count);
                priceStartIndex = endIndex - windowCount;
            }
        }

        double minPrice = Double.MAX_VALUE;
        double maxPrice = -Double.MAX_VALUE;

        for (int i = priceStartIndex; i < endIndex; i++) {
            OhlcData candle = candles.get(i);
            minPrice = Math.min(minPrice, candle.getLow());
            maxPrice = Math.max(maxPrice, candle.getHigh());
        }

        if (minPrice == Double.MAX_VALUE || maxPrice == Double.MIN_VALUE || minPrice >= maxPrice) {
            System.out.println("⚠️ drawCandles: Invalid price range - min=" + minPrice + ", max=" + maxPrice);
            return;
        }

        double priceRange = maxPrice - minPrice;
        if (priceRange == 0) {
            priceRange = minPrice * 0.01;
        }

        // Zoom is applied around the middle of the range, so zooming keeps the centre price fixed
        // on screen.
        double priceCenter = (maxPrice + minPrice) / 2;

        double displayRange;
        if (autoScale) {
            displayRange = priceRange;
        } else {
            displayRange = priceRange / verticalZoom;
        }

        // Adds 12 px of headroom at the top and the bottom in price units. With height 600 and a
        // displayed range of 10, the margin is 0.2 and a centre of 105 gives 99.8..110.2.
        double topBottomMarginPx = 12;
        double marginRatio = height > 0 ? topBottomMarginPx / height : 0;
        double margin = displayRange * marginRatio;

        double displayMin = priceCenter - displayRange / 2 - margin;
        double displayMax = priceCenter + displayRange / 2 + margin;
        double displayRangeWithMargin = displayMax - displayMin;

        // Stored with the margin included, which is the same range the renderers use to map prices
        // to pixels.
        currentMinPrice = displayMin;
        currentMaxPrice = displayMax;

        System.out.println("📊 drawCandles: " + count + " candles, canvas=" + width + "x" + height
                + ", price=" + String.format("%.2f-%.2f", displayMin, displayMax));

        double candleSpacing = fixedCandleGap;
        // Each slot is body width + gap + 1 px; the renderers use the same formula, so positions
        // agree between passes.
        double candleSize = fixedCandleWidth + candleSpacing + 1;
        double actualCandleWidth = fixedCandleWidth;

        if (actualCandleWidth < 1) {
            actualCandleWidth = 1;
            candleSpacing = candleSize - actualCandleWidth;
            if (candleSpacing < 0) candleSpacing = 1;
        }

        double totalCandleWidth = candleSize;

        System.out.println("📊 V4.0: Candle positioning: effectiveWidth=" + effectiveChartWidth
                + ", count=" + count + ", fixedCandleWidth=" + fixedCandleWidth
                + ", totalSpace=" + totalCandleWidth);

        double totalCandlesWidth = count * totalCandleWidth;

        // The slots are aligned so the newest candle ends at the right edge of the effective
        // width; when they are wider than the canvas, startX becomes negative and the oldest slots
        // fall off the left.
        double startX = effectiveChartWidth - totalCandlesWidth;

        lastDrawStartIndex = startIndex;
        lastDrawCount = count;
        lastDrawStartX = startX;
        lastDrawTotalSpace = totalCandleWidth;
        lastDrawBodyWidth = Math.max(3, actualCandleWidth);
        lastDrawSpacing = candleSpacing;

        // Every renderer receives the same slice, range and slot geometry, so switching chart type
        // keeps the candles in the same place.
        switch (currentChartType) {
            case LINE:
                drawLineChart(gc, startIndex, count, effectiveChartWidth, height, displayMin, displayRangeWithMargin, actualCandleWidth, candleSpacing);
                break;
            case BAR:
                drawBarChart(gc, startIndex, count, effectiveChartWidth, height, displayMin, displayRangeWithMargin, actualCandleWidth, candleSpacing);
                break;
            case CANDLE:
            default:
                drawCandlestickChart(gc, startIndex, count, effectiveChartWidth, height, displayMin, displayRangeWithMargin, actualCandleWidth, candleSpacing);
                break;
        }
    }

    /**
     * Draws each candle as a wick and a filled body within the slot layout computed by
     * drawCandles; the price argument is the range including margins.
     */
    private void drawCandlestickChart(GraphicsContext gc, int startIndex, int count, double width, double height,
                                      double minPrice, double priceRange, double actualCandleWidth, double candleSpacing) {

        if (priceRange <= 0) return;

        if (count <= 0) return;

        double candleSize = actualCandleWidth + candleSpacing + 1;

        double totalCandlesWidth = count * candleSize;
        double startX = width - totalCandlesWidth;

        // Bodies are at least 3 px wide even when the configured width is smaller, matching
        // lastDrawBodyWidth.
        double candleWidth = Math.max(3, actualCandleWidth);

        for (int i = 0; i < count; i++) {
            int candleIndex = startIndex + i;
            OhlcData candle = candles.get(candleIndex);

            // Skip empty placeholder candles
            if (candle.getVolume() == 0 &&
                    candle.getOpen() == candle.getHigh() &&
                    candle.getHigh() == candle.getLow() &&
                    candle.getLow() == candle.getClose()) {
                continue;
            }

            // Skipped placeholder candles still use up their slot, because x comes from i, so gaps
            // appear where they are.
            double xPos = startX + i * candleSize + candleSpacing / 2;

            // Slots entirely left of the canvas are skipped; slots past the right edge are not
            // checked because the layout ends at the effective width.
            if (xPos + candleWidth < 0) {
                continue;
            }

            double x = xPos + candleWidth / 2;

            double open = candle.getOpen();
            double high = candle.getHigh();
            double low = candle.getLow();
            double close = candle.getClose();

            // Maps a price linearly onto the pixel height, where displayMin lands at the bottom.
            // With min 99.8, range 10.4 and height 600, a price of 105 lands at y 300.
            double openY = height - ((open - minPrice) / priceRange) * height;
            double closeY = height - ((close - minPrice) / priceRange) * height;
            double highY = height - ((high - minPrice) / priceRange) * height;
            double lowY = height - ((low - minPrice) / priceRange) * height;

            // Clamping keeps prices outside the zoomed range from being drawn above the chart or
            // into the oscillator area below it.
            openY = Math.max(0, Math.min(height, openY));
            closeY = Math.max(0, Math.min(height, closeY));
            highY = Math.max(0, Math.min(height, highY));
            lowY = Math.max(0, Math.min(height, lowY));

            boolean isBullish = close >= open;
            Color candleColor = isBullish ? bullColor : bearColor;

            gc.setStroke(candleColor);
            gc.setLineWidth(1.0);

            double bodyTop = Math.min(openY, closeY);
            double bodyBottom = Math.max(openY, closeY);

            // The wick is drawn as two segments, above and below the body, so it never shows
            // through the body.
            if (highY < bodyTop) {
                gc.strokeLine(x, highY, x, bodyTop);
            }

            if (lowY > bodyBottom) {
                gc.strokeLine(x, bodyBottom, x, lowY);
            }

            double bodyHeight = Math.abs(closeY - openY);

            // Bodies under 1 px, such as when open and close are almost equal, are drawn as a
            // horizontal line at the open price so the candle stays visible.
            if (bodyHeight < 1) {
                gc.setStroke(candleColor);
                gc.setLineWidth(1.0);
                gc.strokeLine(xPos, openY, xPos + candleWidth, openY);
            } else {
                if (isBullish) {
                    gc.setFill(bullColor);
                    gc.fillRect(xPos, bodyTop, candleWidth, bodyHeight);
                    gc.setStroke(bullColor.darker());
                    gc.setLineWidth(0.5);
                    gc.strokeRect(xPos, bodyTop, candleWidth, bodyHeight);
                } else {
                    gc.setFill(bearColor);
                    gc.fillRect(xPos, bodyTop, candleWidth, bodyHeight);
                    gc.setStroke(bearColor.darker());
                    gc.setLineWidth(0.5);
                    gc.strokeRect(xPos, bodyTop, candleWidth, bodyHeight);
                }
            }
        }
    }

}
