/*
 * Draws OHLC candles on a JavaFX canvas and turns the stored mouse position into a floating
 * tooltip describing whatever lies under the cursor. It also declares the nested types other chart
 * code plugs into: trades, robot-placed objects, indicators drawn either over the candles or in
 * oscillator windows below them, and drawing tools that can be hit-tested. The mouseX/mouseY
 * fields are mapped to a candle index and to screen or price coordinates. Hover targets are then
 * tried in a fixed priority: overlay indicators, BSL engine chart objects, drawing tools, robot
 * horizontal lines, and finally oscillator windows. The setup methods must add the tooltip nodes
 * to chartPane before any update runs, because the update methods only guard on indicatorTooltip
 * being null.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.BSLIndicatorEngine;
import com.zalronix.chart.data.OhlcData;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Holds the shared chart state (symbol, timeframe, candles, chart id, mouse position) that the
 * tooltip and refresh methods all read instead of taking it as parameters.
 */
public class SimpleChartController {

    // =====================================================================
    // FXML COMPONENTS
    // =====================================================================

    @FXML private AnchorPane chartPane;
    /**
     * Its width sets the right-hand limit used when placing the indicator tooltip.
     */
    @FXML private Canvas mainCanvas;
    // =====================================================================
    // CHART DATA
    // =====================================================================

    private String symbol = "EURUSD";
    /**
     * Converted to minutes with getTimeframeMinutes before the BSL engine is queried, so it must
     * be a code that method understands.
     */
    private String timeframe = "H1";
    /**
     * Both tooltip updates return at once while this list is empty, and every candle index derived
     * from mouse X is checked against its size before it is read.
     */
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Null until assigned; it is passed as-is, together with symbol and timeframe minutes, to
     * engine.getIndicators.
     */
    private String chartId = null;

    // =====================================================================
    // CHART SHIFT
    // =====================================================================

    private boolean chartShiftEnabled = false;

    // =====================================================================
    // MOUSE STATE
    // =====================================================================

    private double mouseX = 0;
    /**
     * The tooltip update methods read mouseX and mouseY from these fields, so both must be stored
     * before either update is called; mouseY below getChartAreaHeight() means the main chart,
     * otherwise the oscillator panels.
     */
    private double mouseY = 0;

    // =====================================================================
    // TOOLTIP SYSTEMS
    // =====================================================================

    private CandleTooltip candleTooltip;
    /**
     * Built by setupIndicatorTooltip; while it is null, updateIndicatorTooltip and
     * updateBSLChartObjectTooltip do nothing.
     */
    private VBox indicatorTooltip;
    /**
     * Title row of the tooltip, set to the indicator, BSL instance, drawing tool or robot object
     * name.
     */
    private Label indicatorTooltipName;
    /**
     * Shows the hovered candle's time, prefixed with "Time: ".
     */
    private Label indicatorTooltipTime;
    /**
     * Shows the formatted value, prefixed with "Value: ".
     */
    private Label indicatorTooltipValue;

    // =====================================================================
    // ROBOT CHART OBJECTS
    // =====================================================================

    // Chart objects drawn by robots
    private final ConcurrentHashMap<String, RobotChartObject> robotChartObjects =
        new ConcurrentHashMap<>();
    // =====================================================================
    // OSCILLATOR INDICATORS
    // =====================================================================

    // List of oscillator windows displayed below the chart
    private final List<OscillatorWindow> oscillatorWindows = new ArrayList<>();

    private static SimpleChartController instance;

    /**
     * A trade or pending order shown on the chart.
     */
    public static class ChartTrade {
        private final String ticket;
        /**
         * Classified by case-insensitive substring, so "buy_limit" counts as both a buy and a
         * pending order.
         */
        private final String tradeType; // "BUY", "SELL", "BUY_STOP", "SELL_STOP", etc.
        private final String accountNumber; // Owner of the trade
        private boolean demoAccount; // Whether owner is on demo account
        private final double openPrice;
        /**
         * Stop loss and take profit are the only trade levels that can change after construction;
         * open price and volume are final.
         */
        private double stopLoss;
        private double takeProfit;
        private final double volume;

        /**
         * Parameter order differs from field order: accountNumber and demoAccount come last, after
         * volume.
         */
        public ChartTrade(String ticket, String tradeType, double openPrice,
                         double stopLoss, double takeProfit, double volume,
                         String accountNumber, boolean demoAccount) {
            this.ticket = ticket;
            this.tradeType = tradeType;
            this.openPrice = openPrice;
            this.stopLoss = stopLoss;
            this.takeProfit = takeProfit;
            this.volume = volume;
            this.accountNumber = accountNumber;
            this.demoAccount = demoAccount;
        }

        // Getters and setters
        public String getTicket() { return ticket; }
        public String getTradeType() { return tradeType; }
        public double getOpenPrice() { return openPrice; }
        public double getStopLoss() { return stopLoss; }
        public double getTakeProfit() { return takeProfit; }
        public double getVolume() { return volume; }

        public String getAccountNumber() { return accountNumber; }
        public boolean isDemoAccount() { return demoAccount; }

        public void setStopLoss(double stopLoss) { this.stopLoss = stopLoss; }
        public void setTakeProfit(double takeProfit) { this.takeProfit = takeProfit; }

        /**
         * Check if this trade is a BUY (including BUY_STOP, BUY_LIMIT).
         */
        public boolean isBuy() {
            // A null type becomes an empty string, so isBuy returns false instead of throwing.
            String upperType = tradeType != null ? tradeType.toUpperCase() : "";
            // "BUY", "BUY_STOP" and "BUY_LIMIT" all match; "SELL_STOP" does not.
            return upperType.contains("BUY");
        }

        /**
         * Check if this is a pending order (BUY_STOP, SELL_STOP, BUY_LIMIT, SELL_LIMIT).
         */
        public boolean isPending() {
            String upperType = tradeType != null ? tradeType.toUpperCase() : "";
            // "SELL_LIMIT" gives true while plain "BUY" gives false; a null type gives false.
            return upperType.contains("STOP") || upperType.contains("LIMIT");
        }

    }

    // Snapshot of an order's state
    private static class OrderSnapshot {
        /**
         * Unlike ChartTrade, the ticket is a long and the order type is an int code.
         */
        long ticket;
        int type;
        double price;
        double sl;
        double tp;

        OrderSnapshot(long ticket, int type, double price, double sl, double tp) {
            this.ticket = ticket;
            this.type = type;
            this.price = price;
            this.sl = sl;
            this.tp = tp;
        }
    }

    /**
     * Chart object drawn by a robot
     */
    public static class RobotChartObject {
        public String name;
        /**
         * The hover check treats type 1 as a horizontal line and ignores every other type.
         */
        public int type;
        /**
         * Only values above zero are considered when hover-testing a robot line.
         */
        public double price1;
        public long time1;
        /**
         * Defaults for a new object: red, width 1, style 0, visible.
         */
        public Color color = Color.RED;
        public int width = 1;
        public int style = 0;
        public boolean visible = true;
        public String text;
    }

    /**
     * Callback receiving two optional values, two strings and a flag
     */
    public interface ChartActionListener {
        /**
         * The two values are boxed Doubles, so a listener can receive null for either one.
         */
        void onAction(String key, Double first, Double second, String label, boolean flag);
    }

    // =====================================================================
    // CHART TYPE ENUM
    // =====================================================================

    /**
     * Chart display type
     */
    public enum ChartType {
        CANDLE,
        BAR,
        LINE
    }

    // =====================================================================
    // INDICATOR INTERFACE
    // =====================================================================

    /**
     * Indicator placement on chart
     */
    public enum IndicatorPlacement {
        OVERLAY,      // Drawn on main chart (MA, Bollinger, etc.)
        OSCILLATOR    // Drawn in separate panel below (RSI, MACD, etc.)
    }

    /**
     * Indicator interface
     */
    public interface Indicator {
        String getName();

        String getShortName();
        /**
         * Decides whether the indicator is drawn over the candles or in an oscillator window below
         * them.
         */
        IndicatorPlacement getType();
        /**
         * Receives the whole candle list; draw is given the graphics context and this controller.
         */
        void calculate(List<OhlcData> candles);
        void draw(GraphicsContext gc, SimpleChartController chart);
        Map<String, Object> getParameters();
        void setParameters(Map<String, Object> params);
        Color getColor();
        void setColor(Color color);
        boolean isVisible();
        void setVisible(boolean visible);
        void attach(SimpleChartController chart);
        /**
         * Unless overridden, the setters below are no-ops and the getters keep returning "Solid"
         * and 1.
         */
        default String getLineStyle() { return "Solid"; }
        default void setLineStyle(String style) { /* no-op by default */ }
        default int getLineWidth() { return 1; }
        default void setLineWidth(int width) { /* no-op by default */ }

        // Per-buffer property overrides (colors/widths/styles)
        default void setBufferColors(Color[] colors) {  // single setter for dynamic buffers
            if (colors != null && colors.length > 0) {
                setColor(colors[0]);
            }
        }
        /**
         * Builds a fresh one-element array from getColor() on every call.
         */
        default Color[] getBufferColors() {            // single getter for dynamic buffers
            return new Color[]{ getColor() };
        }
        /**
         * As with colors, only the first width is used, through setLineWidth.
         */
        default void setBufferWidths(int[] widths) {
            if (widths != null && widths.length > 0) {
                setLineWidth(widths[0]);
            }
        }
        default void setBufferStyles(int[] styles) {
            if (styles == null || styles.length == 0) return;
            // Maps the first style index to a name: 0 Solid, 1 Dash, 2 Dot, 3 DashDot, 4
            // DashDotDot. For example, {2} sets "Dot"; -1 or 5 leaves the style unchanged.
            String[] arr = new String[]{"Solid", "Dash", "Dot", "DashDot", "DashDotDot"};
            if (styles[0] >= 0 && styles[0] < arr.length) {
                setLineStyle(arr[styles[0]]);
            }
        }
        // Optional custom names for buffers (data window)
        default String getBufferName(int bufferIndex) { return null; }
    }

    /**
     * Drawing tool interface - objects that can be drawn on the chart
     */
    public interface DrawingTool {
        void draw(GraphicsContext gc, SimpleChartController chart);
        /**
         * Takes the same screen coordinates as the mouse fields; findDrawingToolAt uses it to
         * choose the tool shown in the tooltip.
         */
        boolean hitTest(double x, double y, SimpleChartController chart);
        void setSelected(boolean selected);
        boolean isSelected();
        /**
         * Used as the tooltip title on hover; null or empty is replaced with "Drawing".
         */
        String getToolType();

        // Drawing layer control - tools drawn as background stay behind candles
        default boolean isDrawAsBackground() { return false; }
        /**
         * With these defaults a tool is always drawn in front of the candles, because the setter
         * stores nothing.
         */
        default void setDrawAsBackground(boolean drawAsBackground) { /* no-op by default */ }
    }

    /**
     * Abstract base class for drawing tools (optional convenience)
     */
    public static abstract class AbstractChartTool implements DrawingTool {
        /**
         * False until setSelected is called.
         */
        protected boolean selected;
        protected boolean drawAsBackground = false; // Default: draw in front of candles

        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        @Override
        public boolean isDrawAsBackground() {
            return drawAsBackground;
        }

        /**
         * Stores the flag so the layer choice persists, unlike the interface default, which
         * discards it.
         */
        @Override
        public void setDrawAsBackground(boolean drawAsBackground) {
            this.drawAsBackground = drawAsBackground;
        }
    }

    /**
     * Close callback; not used by this controller
     */
    public void setCloseCallback(Runnable callback) {
    }

    public void setSimpleChartController(SimpleChartController controller) {
    }

    // =====================================================================
    // INITIALIZATION
    // =====================================================================

    /**
     * Setup candle OHLC tooltip (floating panel that follows mouse)
     */
    private void setupCandleTooltip() {
        // Requires chartPane to be injected already, since the tooltip node is added to it
        // straight away.
        candleTooltip = new CandleTooltip();
        chartPane.getChildren().add(candleTooltip);
        // Raised above the canvas and other children so the candle data stays visible over the
        // drawing.
        candleTooltip.toFront();
        System.out.println("   ✅ Candle tooltip configured (professional behavior)");
    }

    /**
     * Setup professional indicator tooltip
     */
    private void setupIndicatorTooltip() {
        // Stacks name, time and value labels with 2 pixels between rows.
        indicatorTooltip = new VBox(2);
        indicatorTooltip.setStyle("-fx-background-color: rgba(255,255,255,0.92);" +
                               "-fx-border-color: #AAAAAA;" +
                               "-fx-border-width: 1;" +
                               "-fx-padding: 4 8;" +
                               "-fx-background-radius: 2;" +
                               "-fx-border-radius: 2;");
        // Mouse events pass through the tooltip, so it cannot take the hover away from the chart
        // under it.
        indicatorTooltip.setMouseTransparent(true);
        indicatorTooltip.setVisible(false);
        // Hidden and unmanaged, the box is ignored by pane layout until showIndicatorTooltipAt
        // makes it visible and managed.
        indicatorTooltip.setManaged(false);

        indicatorTooltipName = new Label("");
        indicatorTooltipName.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #333333;");

        indicatorTooltipTime = new Label("");
        indicatorTooltipTime.setStyle("-fx-font-size: 10px; -fx-text-fill: #666666;");

        indicatorTooltipValue = new Label("");
        indicatorTooltipValue.setStyle("-fx-font-size: 10px; -fx-text-fill: #333333;");

        // Row order here fixes the display order: name, then time, then value.
        indicatorTooltip.getChildren().addAll(indicatorTooltipName, indicatorTooltipTime, indicatorTooltipValue);
        chartPane.getChildren().add(indicatorTooltip);
        indicatorTooltip.toFront();
        System.out.println("   ✅ Indicator tooltip configured (Contoso style)");
    }

    /**
     * Update indicator tooltip position and content based on mouse position
     */
    private void updateIndicatorTooltip() {
        // Returns without hiding anything, so a tooltip already shown keeps its last content.
        if (indicatorTooltip == null || candles.isEmpty()) {
            return;
        }

        // Get candle index at mouse X position
        int candleIndex = getCandleIndexAtX(mouseX);
        // A cursor past either end of the data hides the tooltip.
        if (candleIndex < 0 || candleIndex >= candles.size()) {
            indicatorTooltip.setVisible(false);
            return;
        }

        double chartAreaHeight = getChartAreaHeight();
        // The strict comparison puts a cursor exactly at chartAreaHeight in the oscillator area.
        boolean inMainChart = mouseY < chartAreaHeight;
        // Once a priority below sets this flag, every later priority is skipped, so only the first
        // match is shown.
        boolean hovering = false;

        if (inMainChart) {
            // PRIORITY 1: Check if hovering near an overlay indicator
            Indicator overlayIndicator = findOverlayIndicatorAt(mouseX, mouseY);
            if (overlayIndicator != null) {
                // A null value means the indicator has nothing at this candle, so the check falls
                // through to BSL objects.
                String value = getIndicatorValueStringAtIndex(overlayIndicator, candleIndex);
                if (value != null) {
                    showIndicatorTooltipAt(overlayIndicator.getName(), candles.get(candleIndex).getTime(), value, mouseX, mouseY);
                    hovering = true;
                }
            }

            if (!hovering) {
                // PRIORITY 2: Check for BSL chart objects
                try {
                    BSLIndicatorEngine engine = BSLIndicatorEngine.getInstance();
                    int chartTimeframeMinutes = getTimeframeMinutes(timeframe);
                    // Looks up the engine's indicators for this chart id, symbol and timeframe in
                    // minutes; a null result skips this priority.
                    List<BSLIndicatorEngine.IndicatorInstance> instances = engine.getIndicators(chartId, symbol, chartTimeframeMinutes);

                    if (instances != null) {
                        // Mouse tolerance for detecting hover (in pixels)
                        final double HOVER_TOLERANCE = 5.0;

                        for (BSLIndicatorEngine.IndicatorInstance instance : instances) {
                            // Instances without chart objects are skipped because only their
                            // objects are hover-tested here.
                            if (instance.chartObjects == null || instance.chartObjects.isEmpty()) {
                                continue;
                            }

                            // Check each chart object
                            for (BSLIndicatorEngine.ChartObjectResult obj : instance.chartObjects) {
                                if (obj==null) continue;


                                // A horizontal line matches when the cursor is within 5 pixels
                                // vertically; for a line at y 200, mouse y 203 matches and 206
                                // does not.
                                if ("HLINE".equals(obj.type)) {
                                    // Horizontal line - check if mouse is near price level
                                    double lineY = priceToScreenY(obj.price1);
                                    if (Math.abs(mouseY - lineY) <= HOVER_TOLERANCE) {
                                        String objName = obj.name != null ? obj.name : "HLine";
                                        // The format width comes from getSymbolDigits; with 5
                                        // digits the pattern is "%.5f".
                                        String price = String.format("%." + getSymbolDigits() + "f", obj.price1);
                                        String value = objName + ": " + price;
                                        showIndicatorTooltipAt(instance.indicatorName, candles.get(candleIndex).getTime(), value, mouseX, mouseY);
                                        hovering = true;
                                        break;
                                    }
                                } else if ("TREND".equals(obj.type) && obj.time1 != null && obj.time2 != null) {
                                    // Trendline - calculate Y at mouse X position
                                    int idx1 = getIndexForTime(obj.time1);
                                    int idx2 = getIndexForTime(obj.time2);

                                    // Both anchor times become candle indices and then screen X,
                                    // so the line follows the current scroll and zoom.
                                    double x1 = indexToScreenX(idx1);
                                    double y1 = priceToScreenY(obj.price1);
                                    double x2 = indexToScreenX(idx2);
                                    double y2 = priceToScreenY(obj.price2);

                                    // Check if mouse X is within line's X range
                                    double minX = Math.min(x1, x2);
                                    double maxX = Math.max(x1, x2);
                                    // The 5-pixel tolerance also applies horizontally, which
                                    // allows hits just past either end of the segment.
                                    if (mouseX >= minX - HOVER_TOLERANCE && mouseX <= maxX + HOVER_TOLERANCE) {
                                        // Interpolate line Y at mouse X:
                                        // y = y1 + (y2 - y1) * (x - x1) / (x2 - x1)
                                        double lineY;
                                        // Anchors less than a pixel apart are treated as vertical,
                                        // which avoids dividing by a near-zero width.
                                        if (Math.abs(x2 - x1) < 1) {
                                            // Vertical line - no interpolation
                                            lineY = y1;
                                        } else {
                                            // Linear interpolation: with (100,300) and (200,200),
                                            // mouse X 150 gives line Y 250.
                                            lineY = y1 + (y2 - y1) * (mouseX - x1) / (x2 - x1);
                                        }

                                        // Check if mouse Y is near the line
                                        if (Math.abs(mouseY - lineY) <= HOVER_TOLERANCE) {
                                            String objName = obj.name != null ? obj.name : "Trend";
                                            // Calculate price at mouse position
                                            double mousePriceValue;
                                            // A line that is flat in price reports price1
                                            // directly.
                                            if (Math.abs(obj.price2 - obj.price1) < 0.000001) {
                                                mousePriceValue = obj.price1;
                                            } else {
                                                // Price is interpolated by the cursor's horizontal
                                                // fraction between the anchors; for prices 1.1000
                                                // and 1.1100, a cursor halfway across gives 1.1050.
                                                mousePriceValue = obj.price1 + (mouseX - x1) / (x2 - x1) * (obj.price2 - obj.price1);
                                            }
                                            String price = String.format("%." + getSymbolDigits() + "f", mousePriceValue);
                                            String value = objName + ": " + price;
                                            showIndicatorTooltipAt(instance.indicatorName, candles.get(candleIndex).getTime(), value, mouseX, mouseY);
                                            hovering = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Stops scanning further instances once an object matched, so the
                            // first hit in engine order wins.
                            if (hovering) break;
                        }
                    }
                } catch (Exception e) {
                    // Silently fail if indicators not available
                }
            }

            if (!hovering) {
                // PRIORITY 3: Check if hovering near any drawing object (H-Line, Trend Line, etc.)
                try {
                    // Any exception from this lookup is swallowed, and the robot-line check still
                    // runs.
                    DrawingTool hoveredTool = findDrawingToolAt(mouseX, mouseY);
                    if (hoveredTool != null) {
                        // Get object type and info
                        String objType = hoveredTool.getToolType();
                        if (objType == null || objType.isEmpty()) {
                            objType = "Drawing";
                        }

                        // Get price at mouse Y position
                        String priceText;
                        int digits = getSymbolDigits();
                        // A horizontal line shows its own price, so the value does not change as
                        // the cursor moves within its hit range.
                        if (hoveredTool instanceof HorizontalLine) {
                            // For H-Line, show the line's actual price
                            HorizontalLine hLine = (HorizontalLine) hoveredTool;
                            priceText = String.format("Price: %." + digits + "f", hLine.getPrice());
                        } else {
                            // For other drawing tools, show price at mouse position
                            double price = getPriceAtY(mouseY);
                            // Other tools show the price under the cursor rather than a price
                            // belonging to the tool.
                            priceText = String.format("Price: %." + digits + "f", price);
                        }

                        showIndicatorTooltipAt(objType, candles.get(candleIndex).getTime(), priceText, mouseX, mouseY);
                        hovering = true;
                    }
                } catch (Exception e) {
                    // Silently fail if drawing tools not available
                }
            }

            if (!hovering) {
                // PRIORITY 4: Check if hovering near a robot line
                try {
                    // Skipped when no robot objects exist, so the common case avoids formatting
                    // work.
                    if (!robotChartObjects.isEmpty()) {
                        final double HOVER_TOLERANCE = 5.0;
                        int digits = getSymbolDigits();

                        // Iterating a ConcurrentHashMap view does not throw if robots add or
                        // remove objects during the scan; map order decides which overlapping line
                        // wins.
                        for (RobotChartObject robotObj : robotChartObjects.values()) {
                            if (robotObj == null) continue;
                            // Check if it's a HLINE type with a valid price
                            if (robotObj.type == 1 && robotObj.price1 > 0) {
                                double lineY = priceToScreenY(robotObj.price1);
                                if (Math.abs(mouseY - lineY) <= HOVER_TOLERANCE) {
                                    // Show tooltip with object name and price
                                    String objName = robotObj.name != null && !robotObj.name.isEmpty() ? robotObj.name : "Robot Line";
                                    String priceText = String.format("%." + digits + "f", robotObj.price1);
                                    String value = "Price: " + priceText;
                                    showIndicatorTooltipAt(objName, candles.get(candleIndex).getTime(), value, mouseX, mouseY);
                                    hovering = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Silently fail if robot objects not available
                }
            }
        }

        // If not hovering in main chart, check oscillator windows
        if (!hovering && mouseY >= chartAreaHeight) {
            // Find which oscillator window we're hovering over
            double currentY = chartAreaHeight;
            // Windows are stacked in list order starting at chartAreaHeight. With a height of 400
            // and windows of 100 and 150, the first covers 400 to 500 and the second 500 to 650.
            for (OscillatorWindow window : oscillatorWindows) {
                // Hidden windows are skipped before currentY advances, so they take up no vertical
                // space.
                if (!window.isVisible()) continue;

                double windowHeight = window.getHeight();
                // Both bounds are inclusive, so y 500 in that example falls in the first window.
                if (mouseY >= currentY && mouseY <= currentY + windowHeight) {
                    // Found the window we're hovering over
                    for (Indicator indicator : window.getIndicators()) {
                        if (!indicator.isVisible()) continue;

                        // The first visible indicator in the window that has a value at this
                        // candle supplies the tooltip.
                        String value = getIndicatorValueStringAtIndex(indicator, candleIndex);
                        if (value != null) {
                            showIndicatorTooltipAt(indicator.getName(), candles.get(candleIndex).getTime(), value, mouseX, mouseY);
                            hovering = true;
                            break;
                        }
                    }
                    // Leaves the window loop as soon as the inner loop found a value.
                    if (hovering) break;
                }
                currentY += windowHeight;
            }
        }

        // Reached when nothing in either area matched, which clears any tooltip left from an
        // earlier hover.
        if (!hovering) {
            indicatorTooltip.setVisible(false);
        }
    }

    /**
     * Show indicator tooltip at specified position
     */
    private void showIndicatorTooltipAt(String name, LocalDateTime time, String value, double x, double y) {
        // Update tooltip content
        indicatorTooltipName.setText(name);
        // Times are shown as "yyyy.MM.dd HH:mm"; a null time would throw here.
        indicatorTooltipTime.setText("Time: " + time.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")));
        indicatorTooltipValue.setText("Value: " + value);

        // Show at position near mouse (offset to avoid cursor overlap)
        indicatorTooltip.setVisible(true);
        // Reverses the unmanaged state set at setup so the box takes part in layout while shown.
        indicatorTooltip.setManaged(true);

        // Calculate position with offset from mouse cursor
        double tooltipX = x + 15;
        // Default position is 15 pixels right of the cursor and 60 pixels above it.
        double tooltipY = y - 60; // Position above cursor

        // Ensure tooltip stays within chart bounds
        double canvasWidth = mainCanvas.getWidth();
        double canvasHeight = mainCanvas.getHeight();

        // Assumes the box is about 200 pixels wide. With a canvas width of 800 and x 650, 665 +
        // 200 exceeds 800, so X becomes 460.
        if (tooltipX + 200 > canvasWidth) {
            tooltipX = x - 190; // Show on left side if too close to right edge
        }
        // Near the top the box moves below the cursor: y 40 gives -20, which is replaced by 60.
        if (tooltipY < 5) {
            tooltipY = y + 20; // Show below cursor if too close to top
        }
        // The left clamp runs after the flip, so a flip near a narrow canvas still cannot place
        // the box left of 5.
        if (tooltipX < 5) {
            tooltipX = 5;
        }

        indicatorTooltip.setLayoutX(tooltipX);
        indicatorTooltip.setLayoutY(tooltipY);
    }

    /**
     * Check for BSL chart objects (trendlines, HLines) and show tooltip.
     * This checks all indicators with chart objects.
     */
    private void updateBSLChartObjectTooltip() {
        // Performs only the BSL chart object check from updateIndicatorTooltip, but hides the
        // tooltip whenever no object matches.
        if (indicatorTooltip == null || candles.isEmpty()) {
            return;
        }

        // Get candle index at mouse X position
        int candleIndex = getCandleIndexAtX(mouseX);
        if (candleIndex < 0 || candleIndex >= candles.size()) {
            indicatorTooltip.setVisible(false);
            return;
        }

        double chartAreaHeight = getChartAreaHeight();
        // Oscillator panels are never checked here; the tooltip is hidden instead.
        if (mouseY >= chartAreaHeight) {
            // Not in main chart area
            indicatorTooltip.setVisible(false);
            return;
        }

        try {
            BSLIndicatorEngine engine = BSLIndicatorEngine.getInstance();
            int chartTimeframeMinutes = getTimeframeMinutes(timeframe);
            List<BSLIndicatorEngine.IndicatorInstance> instances = engine.getIndicators(chartId, symbol, chartTimeframeMinutes);

            if (instances != null) {
                // Mouse tolerance for detecting hover (in pixels)
                final double HOVER_TOLERANCE = 5.0;

                // Objects are tested in engine order, and the first match returns.
                for (BSLIndicatorEngine.IndicatorInstance instance : instances) {
                    if (instance.chartObjects == null || instance.chartObjects.isEmpty()) {
                        continue;
                    }

                    // Check each chart object
                    for (BSLIndicatorEngine.ChartObjectResult obj : instance.chartObjects) {
                        if (obj==null) continue;

                        if ("HLINE".equals(obj.type)) {
                            // Horizontal line - check if mouse is near price level
                            double lineY = priceToScreenY(obj.price1);
                            if (Math.abs(mouseY - lineY) <= HOVER_TOLERANCE) {
                                String objName = obj.name != null ? obj.name : "HLine";
                                String price = String.format("%." + getSymbolDigits() + "f", obj.price1);
                                String value = objName + ": " + price;
                                showIndicatorTooltipAt(instance.indicatorName, candles.get(candleIndex).getTime(), value, mouseX, mouseY);
                                // Returning here keeps the tooltip visible; every path that finds
                                // no match, including a caught exception, reaches the hide at the
                                // end.
                                return;
                            }
                        } else if ("TREND".equals(obj.type) && obj.time1 != null && obj.time2 != null) {
                            // Trendline - calculate Y at mouse X position
                            int idx1 = getIndexForTime(obj.time1);
                            int idx2 = getIndexForTime(obj.time2);

                            double x1 = indexToScreenX(idx1);
                            double y1 = priceToScreenY(obj.price1);
                            double x2 = indexToScreenX(idx2);
                            double y2 = priceToScreenY(obj.price2);

                            // Check if mouse X is within line's X range
                            double minX = Math.min(x1, x2);
                            double maxX = Math.max(x1, x2);
                            // Same 5-pixel tolerance around the segment's X range as in
                            // updateIndicatorTooltip.
                            if (mouseX >= minX - HOVER_TOLERANCE && mouseX <= maxX + HOVER_TOLERANCE) {
                                // Interpolate line Y at mouse X:
                                // y = y1 + (y2 - y1) * (x - x1) / (x2 - x1)
                                double lineY;
                                if (Math.abs(x2 - x1) < 1) {
                                    // Vertical line - no interpolation
                                    lineY = y1;
                                } else {
                                    lineY = y1 + (y2 - y1) * (mouseX - x1) / (x2 - x1);
                                }

                                // Check if mouse Y is near the line
                                if (Math.abs(mouseY - lineY) <= HOVER_TOLERANCE) {
                                    String objName = obj.name != null ? obj.name : "Trend";
                                    // Calculate price at mouse position
                                    double mousePriceValue;
                                    if (Math.abs(obj.price2 - obj.price1) < 0.000001) {
                                        mousePriceValue = obj.price1;
                                    } else {
                                        // Price is interpolated by the cursor's horizontal
                                        // fraction, as in the main hover path.
                                        mousePriceValue = obj.price1 + (mouseX - x1) / (x2 - x1) * (obj.price2 - obj.price1);
                                    }
                                    String price = String.format("%." + getSymbolDigits() + "f", mousePriceValue);
                                    String value = objName + ": " + price;
                                    showIndicatorTooltipAt(instance.indicatorName, candles.get(candleIndex).getTime(), value, mouseX, mouseY);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Silently fail if indicators not available
        }

        // No object found at mouse position
        indicatorTooltip.setVisible(false);
    }

    /**
     * Refresh display after history chunk load completes.
     */
    private void refreshAfterHistoryLoad() {
        // The visible candle range is recalculated first because the index-based steps that follow
        // depend on the newly loaded candles.
        recalculateVisibleCandles();
        // Drawing tools are anchored by candle index, so their indices are rebuilt after history
        // is added to the candle list.
        recalculateDrawingToolsIndices();
        recalculateAllIndicators();
        // The redraw comes after all recalculation so it paints the updated state.
        redrawAll();

        // The shift badge is repositioned only when chart shift is on.
        if (chartShiftEnabled) updateShiftBadgePosition();
    }

}
