package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.controller.MarketWatchAreaController;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class ChartAreaController implements MarketWatchAreaController.PriceUpdateListener, Initializable {

    // ===== FXML FIELDS =====
    @FXML private AnchorPane chartRootPane;
    @FXML private Canvas priceCanvas;
    @FXML private Canvas drawingCanvas;
    @FXML private Canvas timeAxisCanvas;
    @FXML private Canvas priceAxisCanvas;

    // ===== DRAWING & INDICATOR CONTRACTS =====
    public interface DrawingTool {
        void draw(GraphicsContext gc, ChartAreaController chart);

        boolean hitTest(double x, double y, ChartAreaController chart);

        void setSelected(boolean selected);

        boolean isSelected();
    }

    public interface TechnicalIndicator {
        String getName();

        void calculate(List<CandleData> data);

        void draw(GraphicsContext gc, ChartAreaController chart);

        Map<String, Object> getParameters();

        void setParameters(Map<String, Object> parameters);
    }

    // ===== DATA PROPERTIES =====
    private final ObservableList<CandleData> chartData = FXCollections.observableArrayList();

    // ===== VIEWPORT PROPERTIES =====
    private ChartViewport viewport;

    // ===== TECHNICAL INDICATORS & DRAWING =====
    private final List<DrawingTool> drawingTools = new ArrayList<>();

    // ===== CHART STATE =====
    private double candleWidth = 8.0;

    // ===== COLOR THEME =====
    private Color backgroundColor = Color.web("#1e1e1e");
    private Color gridColor = Color.web("#333333");
    private Color bullishColor = Color.web("#00ff00");
    private Color bearishColor = Color.web("#ff0000");
    private Color textColor = Color.WHITE;

    private boolean autoScrollEnabled = true;

    private boolean showGrid = true;
    private boolean showVolumes = true;
    private double currentPrice = 1.0850;           // قيمة ابتدائية


    // ===== 1.1 Core Chart Properties =====


    private final BooleanProperty chartShiftProperty = new SimpleBooleanProperty(false);
    private final DoubleProperty zoomLevelProperty = new SimpleDoubleProperty(1.0);



    private final List<TechnicalIndicator> indicators = new ArrayList<>();





    private double viewStartIndex = 0;
    private double viewEndIndex = 100;


    private double priceMin = 0.0;
    private double priceMax = 100.0;

    // ===== END SECTION 1.1 =====

    // ===== DEPENDENCY INJECTION =====
    private MarketWatchAreaController marketWatchController;


    private boolean showBidLine = true;


    /**
     * A redraw is requested right away, so the line appears or disappears on the next frame.
     */
    public void setShowBidLine(boolean showBidLine) {
        this.showBidLine = showBidLine;
        System.out.println("📉 Bid line visibility set to: " + showBidLine);
        requestRedraw();
    }

    /**
     * The toggle reads and writes through the accessors, so setter side effects such as a redraw
     * still run.
     */
    public void toggleAskLine() {
        setShowAskLine(!isShowAskLine());
    }

    public void toggleBidLine() {
        setShowBidLine(!isShowBidLine());
    }


    private Point2D lastMousePosition;

    public void switchToLineChart() {
        setChartType(com.zalronix.model.ChartType.LINE);
        System.out.println("📈 Switched to: " + com.zalronix.model.ChartType.LINE.getDisplayName());
    }

    public void switchToCandlestickChart() {
        setChartType(com.zalronix.model.ChartType.CANDLE);
        System.out.println("🕯️ Switched to: " + com.zalronix.model.ChartType.CANDLE.getDisplayName());
    }

    public void switchToBarChart() {
        setChartType(com.zalronix.model.ChartType.BAR);
        System.out.println("📊 Switched to: " + com.zalronix.model.ChartType.BAR.getDisplayName());
    }

    /**
     * دورة بين أنواع الشارت المختلفة
     */
    public void switchToNextChartType() {
        com.zalronix.model.ChartType currentType = getChartType();
        com.zalronix.model.ChartType[] allTypes = com.zalronix.model.ChartType.values();

        // البحث عن النوع الحالي وإيجاد النوع التالي
        int currentIndex = 0;
        for (int i = 0; i < allTypes.length; i++) {
            if (allTypes[i] == currentType) {
                currentIndex = i;
                break;
            }
        }

        // The modulo wraps the last type back to the first. If the current type is not found, the
        // index stays 0, so the result is the second type.
        int nextIndex = (currentIndex + 1) % allTypes.length;
        com.zalronix.model.ChartType nextType = allTypes[nextIndex];

        setChartType(nextType);

        System.out.println("🔄 Cycled to next chart type: " + nextType.getDisplayName());
    }

    /**
     * الحصول على قائمة بأنواع الشارت المتاحة
     */
    public String[] getAvailableChartTypes() {
        return com.zalronix.model.ChartType.getAllDisplayNames();
    }

    /**
     * الحصول على قائمة بأنواع الشارت بالعربية
     */
    public String[] getAvailableChartTypesArabic() {
        return com.zalronix.model.ChartType.getAllArabicNames();
    }


    /**
     * This resets both the horizontal and vertical zoom before snapping to the latest data, then
     * clears the custom-zoom flag so later updates may rescale.
     */
    public void resetZoom() {
        zoomLevelProperty.set(1.0);
        setVerticalZoomFactor(1.0);
        updateViewportToLatest();
        setHasCustomZoom(false);
        System.out.println("🔍 Zoom reset to default");
    }

    /**
     * Unlike resetZoom, this leaves the zoom level and the vertical factor as they are.
     */
    public void fitToScreen() {
        updateViewportToLatest();
        setHasCustomZoom(false);
        System.out.println("📺 Chart fitted to screen");
    }

    public void toggleGridVisibility() {
        showGrid = !showGrid;
        System.out.println("🔲 Grid visibility toggled to: " + showGrid);
        requestRedraw();
    }

    public void toggleVolumesVisibility() {
        showVolumes = !showVolumes;
        System.out.println("📊 Volumes visibility toggled to: " + showVolumes);
        requestRedraw();
    }

    /**
     * فتح نافذة خصائص الشارت (Chart Properties Dialog)
     */
    public void handleOpenChartPropertiesDialogAction() {
        System.out.println("⚙️ Chart properties dialog opened");

        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.INFORMATION);
        alert.setTitle("Chart Properties - خصائص الشارت");
        alert.setHeaderText("Chart Configuration - إعدادات الشارت");

        // عرض معلومات الشارت الحالية
        com.zalronix.model.ChartType currentType = getChartType(); // ChartType enum
        StringBuilder info = new StringBuilder();
        info.append("=== BASIC INFO ===\n");
        info.append("Symbol: ").append(getSymbol()).append("\n");
        info.append("Timeframe: ").append(getTimeframe()).append("\n");
        info.append("Data Points: ").append(chartData.size()).append("\n\n");

        info.append("=== CHART TYPE ===\n");
        info.append("Type: ").append(currentType.getDisplayName())
                .append(" (").append(currentType.getArabicName()).append(")\n");
        info.append("Description: ").append(currentType.getDescription()).append("\n");
        info.append("Supports OHLC: ").append(currentType.supportsOHLC()).append("\n");
        info.append("Supports Volume: ").append(currentType.supportsVolume()).append("\n");
        info.append("Min Data Points: ").append(currentType.getMinimumDataPoints()).append("\n\n");

        info.append("=== DISPLAY ===\n");
        info.append("Show Grid: ").append(isShowGrid()).append("\n");
        info.append("Show Volumes: ").append(isShowVolumes()).append("\n");
        info.append("Show Ask Line: ").append(isShowAskLine()).append("\n");
        info.append("Show Bid Line: ").append(isShowBidLine()).append("\n");
        info.append("Chart Shift: ").append(isChartShiftEnabled()).append("\n");
        info.append("Auto Scroll: ").append(isAutoScrollEnabled()).append("\n\n");

        info.append("=== VIEWPORT ===\n");
        // The visible count is the index difference truncated to an int, one less than the
        // inclusive candle count.
        info.append("Visible Candles: ").append((int)(viewEndIndex - viewStartIndex)).append("\n");
        info.append("Price Range: ").append(String.format("%.5f - %.5f", priceMin, priceMax)).append("\n");
        info.append("Candle Width: ").append(candleWidth).append("px\n");
        info.append("Zoom Level: ").append(String.format("%.1fx", getVerticalZoomFactor())).append("\n\n");

        info.append("=== INDICATORS ===\n");
        info.append("Count: ").append(indicators.size()).append("\n");
        for (TechnicalIndicator indicator : indicators) {
            info.append("- ").append(indicator.getName()).append("\n");
        }

        info.append("\n=== DRAWING TOOLS ===\n");
        info.append("Count: ").append(drawingTools.size()).append("\n");
        for (DrawingTool tool : drawingTools) {
            info.append("- ").append(tool.getClass().getSimpleName()).append("\n");
        }

        info.append("\n=== COLORS ===\n");
        info.append("Background: ").append(colorToHex(backgroundColor)).append("\n");
        info.append("Grid: ").append(colorToHex(gridColor)).append("\n");
        info.append("Bullish: ").append(colorToHex(bullishColor)).append("\n");
        info.append("Bearish: ").append(colorToHex(bearishColor)).append("\n");
        info.append("Text: ").append(colorToHex(textColor)).append("\n");

        alert.setContentText(info.toString());
        // This blocks until the dialog is closed, so it must run on the FX thread.
        alert.showAndWait();
    }

    /**
     * Helper method لتحويل Color إلى Hex String
     * @param color اللون المراد تحويله
     * @return سلسلة hex بتنسيق #RRGGBB
     */
    private String colorToHex(Color color) {
        // A null color prints as black rather than throwing.
        if (color == null) {
            return "#000000";
        }

        // The channels are in 0.0 to 1.0, so they are scaled to 0 to 255 and rounded. Alpha is
        // dropped.
        int r = (int) Math.round(color.getRed() * 255);
        int g = (int) Math.round(color.getGreen() * 255);
        int b = (int) Math.round(color.getBlue() * 255);

        return String.format("#%02X%02X%02X", r, g, b);
    }



    /**
     * Get the main chart root pane for overlay positioning
     */
    public Pane getChartPane() {
        return chartRootPane;
    }

    /**
     * Get price axis canvas for overlay positioning
     */
    public Canvas getPriceAxisCanvas() {
        return priceAxisCanvas;
    }

    /**
     * Get time axis canvas for overlay positioning
     */
    public Canvas getTimeAxisCanvas() {
        return timeAxisCanvas;
    }

// ===== CALCULATED PROPERTIES FOR INDICATOR RENDERING =====

    /**
     * Get currently visible candles based on viewport
     */
    public List<CandleData> getVisibleCandles() {
        List<CandleData> visible = new ArrayList<>();

        // An empty list is returned rather than null when there is no data.
        if (chartData.isEmpty()) return visible;

        // The start index is truncated toward zero and floored at 0.
        int startIndex = Math.max(0, (int) viewStartIndex);
        // The end index is inclusive, hence the +1. It is clamped to the list size, so a view
        // running past the data returns only the candles that exist.
        int endIndex = Math.min(chartData.size(), (int) viewEndIndex + 1);

        for (int i = startIndex; i < endIndex; i++) {
            if (i >= 0 && i < chartData.size()) {
                visible.add(chartData.get(i));
            }
        }

        return visible;
    }

    /**
     * Alias of getVisibleCandles
     */
    public List<CandleData> getVisibleCandlesInternal() {
        return getVisibleCandles();
    }

    /**
     * Force refresh of Price Axis
     */
    public void renderPriceAxis() {
        updatePriceAxis();
    }

    /**
     * Force refresh of Time Axis
     */
    public void renderTimeAxis() {
        updateTimeAxis();
    }

    /**
     * Get chart data in compatible format for indicators
     * Returns the CandleData objects as a list of generic Objects
     */
    public List<Object> getCompatibleCandleData() {
        List<Object> compatible = new ArrayList<>();
        // Each element is the same CandleData object, not a copy. The list itself is new on each
        // call.
        for (var candle : chartData) {
            compatible.add((Object) candle);
        }
        return compatible;
    }

    /**
     * Get X coordinate for specific datetime
     */
    public double getXForDateTime(LocalDateTime dateTime) {
        // ابحث عن أول شمعة في التاريخ المطلوب أو بعده
        for (int i = 0; i < chartData.size(); i++) {
            CandleData candle = chartData.get(i);
            if (candle.getTime().equals(dateTime) ||
                    candle.getTime().isAfter(dateTime)) {
                return indexToX(i);
            }
        }

        // إذا لم نجد، استخدم آخر شمعة
        return indexToX(chartData.size() - 1);
    }

    /**
     * Get Y coordinate for specific price
     */
    public double getYCoordForPrice(double price) {
        return priceToY(price);
    }

    /**
     * Update last mouse position for tools that need it
     */
    public void updateLastMousePosition(double x, double y) {
        this.lastMousePosition = new Point2D(x, y);
        System.out.println("🖱️ Mouse position updated: (" + x + ", " + y + ")");
    }

    /**
     * Set chart cursor style
     */
    public void setChartCursor(javafx.scene.Cursor cursor) {
        updateCursor(cursor);
    }

    /**
     * Get main chart canvas for drawing operations
     */
    public Canvas getChartCanvas() {
        // Tools draw on the overlay canvas when it is injected and fall back to the price canvas
        // otherwise.
        return drawingCanvas != null ? drawingCanvas : priceCanvas;
    }

    /**
     * Get left padding for chart area
     */
    public double getLeftPadding() {
        return 10.0; // Default left padding
    }


    /**
     * Get price at specific Y coordinate
     * Alternative method name for getPriceForY
     */
    public double getPriceAtY(double y) {
        return getPriceForY(y);
    }

    /**
     * Get X coordinate at specific datetime
     * Alternative method name for getXForDateTime
     */
    public double getXAtDateTime(LocalDateTime dateTime) {
        return getXForDateTime(dateTime);
    }

    /**
     * Get Y coordinate at specific price
     * Alternative method name for getYCoordForPrice
     */
    public double getYAtPrice(double price) {
        return getYCoordForPrice(price);
    }

    /**
     * Get canvas width for coordinate calculations
     */
    public double getCanvasWidth() {
        Canvas canvas = getChartCanvas();
        // With no canvas, this falls back to the root pane, which then must not be null.
        return canvas != null ? canvas.getWidth() : chartRootPane.getWidth();
    }

    /**
     * Get canvas height for coordinate calculations
     */
    public double getCanvasHeight() {
        Canvas canvas = getChartCanvas();
        return canvas != null ? canvas.getHeight() : chartRootPane.getHeight();
    }

    /**
     * Get datetime at specific X coordinate
     * Helper method for drawing tools
     */
    public LocalDateTime getDateTimeAtX(double x) {
        // The index is rounded to the nearest candle. Outside the data, the current time is
        // returned instead of null.
        int candleIndex = (int) Math.round(xToIndex(x));

        if (candleIndex >= 0 && candleIndex < chartData.size()) {
            return chartData.get(candleIndex).getTime();
        }

        return LocalDateTime.now(); // Fallback
    }

    /**
     * Check if coordinate is within valid chart area
     */
    public boolean isValidChartCoordinate(double x, double y) {
        return x >= 0 && y >= 0 &&
                x <= getCanvasWidth() && y <= getCanvasHeight();
    }

    /**
     * Check if price is within valid range
     */
    public boolean isValidPrice(double price) {
        // The price must lie inside the displayed range, not just be finite.
        return price >= priceMin && price <= priceMax &&
                Double.isFinite(price);
    }

    /**
     * Check if index is within valid range
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < chartData.size();
    }

    /**
     * Get minimum X coordinate of the chart area
     */
    public double getChartMinX() {
        return 0.0;
    }

    /**
     * Get maximum X coordinate of the chart area
     */
    public double getChartMaxX() {
        return getCanvasWidth();
    }

    /**
     * Get minimum Y coordinate of the chart area
     */
    public double getChartMinY() {
        return 0.0;
    }

    /**
     * Get maximum Y coordinate of the chart area
     */
    public double getChartMaxY() {
        // Only the top 80% of the canvas height counts as the price area here.
        return getCanvasHeight() * 0.8; // 80% height
    }

    public double getRightPadding() {
        return 10.0;
    }

    public double getTopPadding() {
        return 10.0;
    }

    public double getBottomPadding() {
        return 10.0;
    }

    /**
     * Get the graphics context for drawing tools
     * Returns the drawing canvas context for tool overlays
     */
    public GraphicsContext getDrawingContext() {
        Canvas canvas = getChartCanvas();
        return canvas != null ? canvas.getGraphicsContext2D() : null;
    }


    public double getYForPrice(double price) {
        return priceToY(price);
    }


    /**
     * حساب عدد البكسلات لكل ميلي ثانية.
     * يعتمد على عرض الشارت الكلي والوقت الزمني للبيانات المرئية.
     * @return نسبة البكسلات لكل ميلي ثانية.
     */
    public double getPixelsPerMs() {
        if (chartData.isEmpty() || chartRootPane == null) {
            // The fallback ratio of 0.1 keeps callers from dividing by zero when there is no data,
            // no pane, or no time span.
            return 0.1; // قيمة افتراضية لمنع القسمة على صفر
        }

        double chartWidth = chartRootPane.getWidth();

        // تأمين: العثور على النطاق الزمني للبيانات المرئية
        int visibleStart = Math.max(0, (int) viewStartIndex);
        // Both ends are clamped into the data. If the view covers fewer than two candles, there is
        // no time span, and the fallback is used.
        int visibleEnd = Math.min(chartData.size() - 1, (int) viewEndIndex);

        if (visibleEnd - visibleStart <= 0) {
            return 0.1;
        }

        LocalDateTime startTime = chartData.get(visibleStart).getTime();
        LocalDateTime endTime = chartData.get(visibleEnd).getTime();

        long durationMs = java.time.Duration.between(startTime, endTime).toMillis();

        // Equal or out-of-order timestamps give a zero or negative duration, so the fallback is
        // used.
        if (durationMs <= 0) {
            return 0.1;
        }

        // Example: an 800 px wide pane spanning 100 fifteen-minute candles (1,500,000 ms) gives
        // about 0.000533 px per ms.
        return chartWidth / durationMs;
    }

    /**
     * حساب عدد البكسلات لكل ثانية.
     * @return نسبة البكسلات لكل ثانية.
     */
    public double getPixelsPerSecond() {
        return getPixelsPerMs() * 1000.0;
    }

    /**
     * حساب عدد البكسلات لكل دقيقة.
     * @return نسبة البكسلات لكل دقيقة.
     */
    public double getPixelsPerMinute() {
        return getPixelsPerMs() * (60 * 1000);
    }

    /**
     * حساب عدد البكسلات لكل وحدة سعرية.
     * @return نسبة البكسلات لكل وحدة سعرية.
     */
    public double getPixelsPerPriceUnit() {
        double chartHeight = getChartHeight();
        double priceRange = getMaxPrice() - getMinPrice();

        // A degenerate price range or height returns 1.0 rather than dividing by zero or a
        // negative number.
        if (priceRange <= 0 || chartHeight <= 0) {
            return 1.0; // قيمة افتراضية
        }

        return chartHeight / priceRange;
    }

    // نسبة الـ shift
    private double chartShiftPercentage = 20.0; // 20% كنقطة بداية

    // ===== CHART STATE MANAGEMENT =====

    /**
     * ✅ Set chart shift percentage (0-100%)
     */
    public void setChartShiftPercentage(double percentage) {
        // Values outside 0 to 100 are logged and ignored, leaving the old percentage in place.
        if (percentage >= 0 && percentage <= 100) {
            this.chartShiftPercentage = percentage;

            // إذا كان الـ shift مفعل، حدث الخط فوراً
            if (chartShiftProperty.get()) {
                updateChartShiftLine();
            }

            System.out.println("📊 Chart shift percentage set to: " + percentage + "%");
        } else {
            System.err.println("⚠️ Invalid shift percentage: " + percentage + " (must be 0-100)");
        }
    }

    /**
     * ✅ Get current chart shift percentage
     */
    public double getChartShiftPercentage() {
        return chartShiftPercentage;
    }

    /**
     * ✅ Update chart display
     * Public wrapper for requestRedraw()
     */
    public void updateChart() {
        requestRedraw();
        System.out.println("🔄 Chart update requested via updateChart()");
    }

    /**
     * ✅ Enable chart shift functionality
     */
    public void enableChartShift() {
        chartShiftProperty.set(true);
        System.out.println("✅ Chart shift enabled");
    }

    /**
     * ✅ Disable chart shift functionality
     */
    public void disableChartShift() {
        chartShiftProperty.set(false);
        System.out.println("❌ Chart shift disabled");
    }

    // ===== DRAWING TOOLS MANAGEMENT =====

    /**
     * ✅ Add drawing tool to chart
     * Public wrapper for addDrawing()
     */
    public void addDrawingTool(Object tool) {
        addDrawing(tool);
        System.out.println("🖊️ Drawing tool added via addDrawingTool()");
    }

    /**
     * ✅ Remove drawing tool from chart
     * Public wrapper for removeDrawing()
     */
    public void removeDrawingTool(Object tool) {
        removeDrawing(tool);
        System.out.println("🗑️ Drawing tool removed via removeDrawingTool()");
    }

    /**
     * ✅ Clear all drawing tools
     * Public wrapper for clearAllDrawings()
     */
    public void clearDrawingTools() {
        clearAllDrawings();
        System.out.println("🧹 All drawing tools cleared via clearDrawingTools()");
    }

    /**
     * ✅ Get current drawing tools
     * Public wrapper for getDrawingTools()
     */
    public List<DrawingTool> getDrawingToolsList() {
        return getDrawingTools();
    }

    /**
     * ✅ Get drawing tools count
     */
    public int getDrawingToolsCount() {
        return drawingTools.size();
    }

    /**
     * ✅ Check if any drawing tools exist
     */
    public boolean hasDrawingTools() {
        return !drawingTools.isEmpty();
    }

//      =========================================================
//      Chart Viewport System - إدارة منطقة الرؤية
// =========================================================


    /**
     * ضمان وجود viewport صالح ومحدث
     */
    public void ensureViewport() {
        // إنشاء viewport إذا لم يكن موجود
        if (viewport == null) {
            // The viewport is created lazily only once. Later calls only recalculate and copy its
            // bounds.
            viewport = new ChartViewport(this);
            viewport.setVisibleCandleCount(150); // القيمة الافتراضية
            System.out.println("✅ Viewport created");
        }

        // إعادة حساب الحدود
        viewport.recalculate();

        // مزامنة القيم مع المتغيرات المحلية
        priceMin = viewport.getMinPrice();
        priceMax = viewport.getMaxPrice();
        viewStartIndex = viewport.getStartIndex();
        viewEndIndex = viewport.getEndIndex();

        System.out.println(String.format("✅ Viewport synced: Price[%.5f-%.5f] Index[%d-%d]",
                priceMin, priceMax, (int)viewStartIndex, (int)viewEndIndex));
    }

    /**
     * الحصول على حدود الأسعار الحالية
     * @return مصفوفة تحتوي [priceMin, priceMax]
     */
    public double[] getPriceRange() {
        return new double[]{priceMin, priceMax};
    }

    /**
     * تطبيق تكبير رأسي
     * @param zoomFactor عامل التكبير (< 1 = تصغير، > 1 = تكبير)
     */
    public void applyVerticalZoom(double zoomFactor) {
        // Zero or negative factors are rejected here, before the division below, so the range can
        // never flip or become infinite.
        if (zoomFactor <= 0) {
            System.err.println("⚠️ Invalid zoom factor: " + zoomFactor);
            return;
        }

        // حساب مدى الأسعار الحالي
        double currentRange = priceMax - priceMin;

        // A zero or negative range is rebuilt before scaling, because scaling a zero width would
        // leave it at zero.
        if (currentRange <= 0) {
            // إذا كانت الحدود غير صالحة، أعد ضبطها
            updateViewport();
            currentRange = priceMax - priceMin;
        }

        double centerPrice = (priceMin + priceMax) / 2.0;
        // The zoom keeps the center price fixed. Example: the range 1.0800 to 1.0900 with a factor
        // of 2 becomes 1.0825 to 1.0875.
        double newRange = currentRange / zoomFactor;
        double newMin = centerPrice - (newRange / 2.0);
        double newMax = centerPrice + (newRange / 2.0);

        setPriceRange(newMin, newMax);

    }

    /**
     * تطبيق تكبير رأسي عند نقطة معينة
     * @param zoomFactor عامل التكبير
     * @param anchorY نقطة الارتكاز Y
     */
    public void applyVerticalZoomAtPoint(double zoomFactor, double anchorY) {
        if (zoomFactor <= 0) {
            System.err.println("⚠️ Invalid zoom factor: " + zoomFactor);
            return;
        }

        // حساب السعر عند نقطة الارتكاز
        double anchorPrice = yToPrice(anchorY);

        // حساب مدى الأسعار الحالي
        double currentRange = priceMax - priceMin;

        // An empty or inverted range is rebuilt from the viewport first, so that the division and
        // the ratio below work on a positive width.
        if (currentRange <= 0) {
            updateViewport();
            currentRange = priceMax - priceMin;
        }

        // A factor above 1 narrows the price range, which zooms in, and a factor below 1 widens
        // it. Example: a range of 0.0100 with a factor of 2 becomes 0.0050.
        double newRange = currentRange / zoomFactor;

        // حساب النسبة التي يقع فيها السعر ضمن النطاق (محصورة بين 0.1 و 0.9)
        double ratioFromTop = Math.max(0.1, Math.min(0.9, (priceMax - anchorPrice) / currentRange));

        // إعتماد النسبة نفسها للنطاق الجديد
        double newMax = anchorPrice + (newRange * ratioFromTop);
        double newMin = anchorPrice - (newRange * (1.0 - ratioFromTop));

        setPriceRange(newMin, newMax);

    }

    /**
     * إعادة ضبط المحور الرأسي للوضع الافتراضي
     */
    public void resetVerticalZoomToDefault() {
        updateViewport();
        requestRedraw();
        System.out.println("↩️ Vertical zoom reset to default");
    }

    /**
     * تحديث وإعادة رسم المنطقة المرئية
     * دالة مساعدة شاملة
     */
    public void refreshViewport() {
        ensureViewport();
        requestRedraw();
    }

    /**
     * تحديث عرض محور الأسعار
     */
    public void updatePriceAxisDisplay() {
        // تشغيل على UI Thread
        Platform.runLater(() -> {
            drawPriceAxis();
        });
    }

    /**
     * الحصول على التكبير الحالي
     * @return معامل التكبير الحالي
     */
    public double getCurrentVerticalZoom() {
        if (chartData.isEmpty()) {
            return 1.0;
        }

        // حساب التكبير بناءً على النطاق المرئي
        double minPrice = Double.MAX_VALUE;
        double maxPrice = Double.MIN_VALUE;

        int startIdx = Math.max(0, (int) viewStartIndex);
        int endIdx = Math.min(chartData.size(), (int) viewEndIndex + 1);

        for (int i = startIdx; i < endIdx; i++) {
            CandleData candle = chartData.get(i);
            minPrice = Math.min(minPrice, candle.getLow());
            maxPrice = Math.max(maxPrice, candle.getHigh());
        }

        // If no candle is visible, or the highs and lows are flat, the zoom is reported as 1.0.
        if (minPrice >= maxPrice) {
            return 1.0;
        }

        double dataRange = maxPrice - minPrice;
        double viewRange = priceMax - priceMin;

        if (viewRange <= 0) {
            return 1.0;
        }

        // Values above 1 mean the view is narrower than the data range, so it is zoomed in.
        // Example: a data range of 0.0100 shown in a 0.0050 view gives 2.0.
        return dataRange / viewRange;
    }

    /**
     * تعيين مستوى التكبير الرأسي
     * @param zoomLevel مستوى التكبير (أكبر من 0 وحتى 10)
     */
    public void setVerticalZoom(double zoomLevel) {
        // Only levels in (0, 10] are accepted. The level is passed on as a relative factor applied
        // to the current range, so it is not an absolute zoom.
        if (zoomLevel <= 0 || zoomLevel > 10) {
            System.err.println("⚠️ Invalid zoom factor: " + zoomLevel +
                    " (must be between 0.1 and 10)");
            return;
        }

        // تطبيق التكبير
        applyVerticalZoom(zoomLevel);

    }

    /**
     * التحقق من حالة التكبير الحالية
     * @return true إذا كان هناك تكبير عمودي مختلف عن الافتراضي
     */
    public boolean hasActiveVerticalZoom() {
        double currentZoom = getCurrentVerticalZoom();
        // Within 1% of the data range counts as no zoom.
        return Math.abs(currentZoom - 1.0) > 0.01; // فرق أكثر من 1%
    }

    private Timeline priceUpdateTimeline;
    private Random random = new Random();
    private double currentBid = 1.0850;
    private double currentAsk = 1.0852;

    /**
     * بدء محاكاة تحديث الأسعار المباشرة
     */
    public void startLivePriceSimulation() {
        // إيقاف المؤقت السابق إن وجد
        if (priceUpdateTimeline != null) {
            // Stopping the old timeline first keeps two simulations from ticking at once when this
            // method is called again.
            priceUpdateTimeline.stop();
        }

        // 🔥 إعداد مؤقت تحديث الأسعار كل ثانية
        priceUpdateTimeline = new Timeline(
                new KeyFrame(Duration.seconds(1), e -> {
                    // محاكاة تغيير سعر عشوائي
                    double priceChange = (random.nextDouble() - 0.5) * 0.001; // تغيير صغير
                    // The step is uniform in [-0.0005, +0.0005) per second, and it is not bounded
                    // over time.
                    currentPrice += priceChange;

                    // 🔥 إضافة شمعة جديدة كل 5 ثوانٍ للمحاكاة
                    if (System.currentTimeMillis() % 5000 < 1000) {
                        addNewLiveCandle();
                    }

                    requestRedraw();
                    // تحديث currentBid و currentAsk بناءً على currentPrice
                    currentBid = currentPrice;
                    // The ask is always the bid plus a fixed 0.0002.
                    currentAsk = currentPrice + 0.0002; // افتراض فرق 2 نقطة

                })
        );

        priceUpdateTimeline.setCycleCount(Timeline.INDEFINITE);
        priceUpdateTimeline.play();

        System.out.println("📈 Live price simulation started!");
    }

    /**
     * 🔥 إضافة شمعة جديدة للمحاكاة المباشرة
     */
    private void addNewLiveCandle() {
        // With no existing candle, there is nothing to extend, so no candle is created.
        if (chartData == null || chartData.isEmpty()) return;

        // الحصول على آخر شمعة
        CandleData lastCandle = chartData.get(chartData.size() - 1);

        // إنشاء شمعة جديدة بالأوقات
        LocalDateTime newTime = lastCandle.getTime().plusMinutes(15);
        double open = lastCandle.getClose();

        // محاكاة تقلبات عشوائية
        double high = open + (random.nextDouble() * 0.0015);
        double low = open - (random.nextDouble() * 0.0015);
        // The close is picked uniformly between low and high, so the candle always satisfies low
        // <= open, close <= high.
        double close = low + (random.nextDouble() * (high - low));
        long volume = 100 + (long)(random.nextDouble() * 500);

        // إنشاء شمعة جديدة - ترتيب صحيح (time, open, high, low, close, volume)
        CandleData newCandle = new CandleData(newTime, open, high, low, close, volume);

        // إضافة الشمعة
        chartData.add(newCandle);

        // تحديث viewport إذا كان auto-scroll مفعل
        if (autoScrollEnabled) {
            // The view is pinned to the newest candle and shows up to 101 candles, from index
            // end-100 to end inclusive.
            viewEndIndex = chartData.size() - 1;
            viewStartIndex = Math.max(0, viewEndIndex - 100);
            updateViewport();
        }

        requestRedraw();

        System.out.println("🕯️ New candle added: " + String.format("%.5f", close));
    }
}
