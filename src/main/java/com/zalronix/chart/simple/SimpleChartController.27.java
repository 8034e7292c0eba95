/*
 * Keeps the drawing tools and open trades shown on a price chart and paints trade-related overlays
 * onto a JavaFX canvas. A saved JSON array of tools is rebuilt into DrawingTool objects by
 * splitting it into top-level objects and reading each key with small string-search helpers, not a
 * JSON library. Trades live in a copy-on-write list that other threads can change; each change
 * queues redrawAll on the JavaFX thread. drawTradeLines reads that list together with the current
 * visible price range and the liquidation fields, so it draws nothing until a non-empty range is
 * set.
 */
package com.zalronix.chart.simple;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class SimpleChartController {

    /**
     * Only appears in the log message of setChartTrades here.
     */
    private String symbol = "EURUSD";

    // ===== Drawing Tools =====
    private final List<DrawingTool> drawingTools = new ArrayList<>();

    // Anchor timestamps of each drawing tool
    private final Map<DrawingTool, List<LocalDateTime>> toolTimestamps = new HashMap<>();

    /**
     * An empty input (null, "", or exactly "[]") returns before anything is cleared, so the tools
     * already loaded stay and no redraw happens. Any other input replaces the whole tool list.
     */
    public void importDrawingToolsFromJson(String json) {
        if (json == null || json.isEmpty() || json.equals("[]")) {
            System.out.println("⚠️ No drawing tools to import");
            return;
        }
        drawingTools.clear();
        toolTimestamps.clear();
        System.out.println("🎨 Importing drawing tools from JSON (" + json.length() + " chars)...");
        // The outer try covers only the splitting and the summary. Each object has its own try
        // below, so a bad object skips only that tool.
        try {
            // Split top-level objects
            List<String> objects = new ArrayList<>();
            // braceCount is the current nesting depth and startIdx is where the open top-level
            // object began, or -1 when none is open. For the input [{"a":{"b":1}},{"c":2}], depth
            // goes 1,2,1,0 and then 1,0, which yields two strings; the inner {"b":1} stays inside
            // its parent.
            int braceCount = 0, startIdx = -1;
            for (int ci = 0; ci < json.length(); ci++) {
                char ch = json.charAt(ci);
                if (ch == '{') {
                    if (braceCount == 0) startIdx = ci;
                    braceCount++;
                } else if (ch == '}') {
                    braceCount--;
                    // The startIdx check stops a stray closing brace from cutting a substring when
                    // no object has been opened.
                    if (braceCount == 0 && startIdx >= 0) {
                        objects.add(json.substring(startIdx, ci + 1));
                        startIdx = -1;
                    }
                }
            }
            int imported = 0;
            for (String objStr : objects) {
                try {
                    String type = extractJsonString(objStr, "type");
                    // An object without a readable type key is skipped and not counted. It still
                    // counts in the total shown in the summary line.
                    if (type == null) continue;
                    DrawingTool tool = null;
                    switch (type) {
                        case "Trend Line": {
                            double sx = extractJsonDouble(objStr, "sx", 0);
                            double sy = extractJsonDouble(objStr, "sy", 0);
                            double ex = extractJsonDouble(objStr, "ex", 0);
                            double ey = extractJsonDouble(objStr, "ey", 0);
                            TrendLine tl = new TrendLine(new Point2D(sx, sy), new Point2D(ex, ey));
                            tl.setColor(parseColorSafe(extractJsonString(objStr, "color"), Color.RED));
                            // A missing lineStyle falls back to a default for each tool kind:
                            // Solid here, Dash for horizontal and vertical lines.
                            tl.setLineStyle(extractJsonString(objStr, "lineStyle") != null ? extractJsonString(objStr, "lineStyle") : "Solid");
                            tl.setLineWidth(extractJsonInt(objStr, "lineWidth", 1));
                            tl.setRayRight(extractJsonBoolean(objStr, "rayRight", false));
                            tl.setRayLeft(extractJsonBoolean(objStr, "rayLeft", false));
                            tool = tl;
                            break;
                        }
                        case "Horizontal Line": {
                            double price = extractJsonDouble(objStr, "price", 0);
                            HorizontalLine hl = new HorizontalLine(price);
                            hl.setColor(parseColorSafe(extractJsonString(objStr, "color"), Color.RED));
                            hl.setLineStyle(extractJsonString(objStr, "lineStyle") != null ? extractJsonString(objStr, "lineStyle") : "Dash");
                            hl.setLineWidth(extractJsonInt(objStr, "lineWidth", 1));
                            tool = hl;
                            break;
                        }
                        case "Vertical Line": {
                            int vIdx = extractJsonInt(objStr, "index", 0);
                            VerticalLine vl = new VerticalLine(vIdx);
                            vl.setColor(parseColorSafe(extractJsonString(objStr, "color"), Color.RED));
                            vl.setLineStyle(extractJsonString(objStr, "lineStyle") != null ? extractJsonString(objStr, "lineStyle") : "Dash");
                            vl.setLineWidth(extractJsonInt(objStr, "lineWidth", 1));
                            tool = vl;
                            break;
                        }
                        case "Rectangle": case "Square": {
                            double sx = extractJsonDouble(objStr, "sx", 0);
                            double sy = extractJsonDouble(objStr, "sy", 0);
                            double ex = extractJsonDouble(objStr, "ex", 0);
                            double ey = extractJsonDouble(objStr, "ey", 0);
                            // An explicit "square" key wins over the type name, so a "Rectangle"
                            // object that has "square":true is built as a square.
                            boolean sq = extractJsonBoolean(objStr, "square", "Square".equals(type));
                            RectangleTool rt = new RectangleTool(new Point2D(sx, sy), new Point2D(ex, ey), sq);
                            rt.setBorderColor(parseColorSafe(extractJsonString(objStr, "borderColor"), Color.web("#FFD700")));
                            rt.setFillColor(parseColorSafe(extractJsonString(objStr, "fillColor"), Color.web("#FFD700", 0.3)));
                            rt.setShowFill(extractJsonBoolean(objStr, "showFill", true));
                            rt.setLineStyle(extractJsonString(objStr, "lineStyle") != null ? extractJsonString(objStr, "lineStyle") : "Solid");
                            rt.setLineWidth(extractJsonInt(objStr, "lineWidth", 1));
                            tool = rt;
                            break;
                        }
                        case "Fibonacci Retracement": {
                            double sx = extractJsonDouble(objStr, "sx", 0);
                            double sy = extractJsonDouble(objStr, "sy", 0);
                            double ex = extractJsonDouble(objStr, "ex", 0);
                            double ey = extractJsonDouble(objStr, "ey", 0);
                            FibonacciRetracementTool ft = new FibonacciRetracementTool(new Point2D(sx, sy), new Point2D(ex, ey));
                            ft.setColor(parseColorSafe(extractJsonString(objStr, "color"), Color.RED));
                            ft.setLineStyle(extractJsonString(objStr, "lineStyle") != null ? extractJsonString(objStr, "lineStyle") : "Solid");
                            ft.setLineWidth(extractJsonInt(objStr, "lineWidth", 1));
                            String labelPos = extractJsonString(objStr, "labelPosition");
                            if (labelPos != null) ft.setLabelPosition(labelPos);
                            tool = ft;
                            break;
                        }
                        case "Equidistant Channel": {
                            double sx = extractJsonDouble(objStr, "sx", 0);
                            double sy = extractJsonDouble(objStr, "sy", 0);
                            double ex = extractJsonDouble(objStr, "ex", 0);
                            double ey = extractJsonDouble(objStr, "ey", 0);
                            ParallelChannel pc = new ParallelChannel(new Point2D(sx, sy), new Point2D(ex, ey));
                            // A missing channelOffset falls back to 50, in the same units as the
                            // anchor coordinates given to the channel.
                            pc.setChannelOffset(extractJsonDouble(objStr, "channelOffset", 50));
                            pc.setColor(parseColorSafe(extractJsonString(objStr, "color"), Color.RED));
                            pc.setFillColor(parseColorSafe(extractJsonString(objStr, "fillColor"), Color.web("#00FFFF", 0.08)));
                            pc.setShowFill(extractJsonBoolean(objStr, "showFill", true));
                            pc.setLineStyle(extractJsonString(objStr, "lineStyle") != null ? extractJsonString(objStr, "lineStyle") : "Solid");
                            pc.setLineWidth(extractJsonInt(objStr, "lineWidth", 1));
                            pc.setRayRight(extractJsonBoolean(objStr, "rayRight", false));
                            pc.setRayLeft(extractJsonBoolean(objStr, "rayLeft", false));
                            tool = pc;
                            break;
                        }
                        case "Text": {
                            double px = extractJsonDouble(objStr, "px", 0);
                            double py = extractJsonDouble(objStr, "py", 0);
                            String text = extractJsonString(objStr, "text");
                            TextLabel tl = new TextLabel(new Point2D(px, py), text != null ? text : "Text");
                            tl.setColor(parseColorSafe(extractJsonString(objStr, "color"), Color.RED));
                            tl.setFontSize(extractJsonInt(objStr, "fontSize", 14));
                            tool = tl;
                            break;
                        }
                        case "Arrow Up": case "Arrow Down": case "Thumbs Up": case "Thumbs Down":
                        case "Stop Sign": case "Check Sign": case "Left Price Label": case "Right Price Label": {
                            double px = extractJsonDouble(objStr, "px", 0);
                            double py = extractJsonDouble(objStr, "py", 0);
                            String atName = extractJsonString(objStr, "arrowType");
                            // The marker kind comes from the arrowType key, not from the type
                            // string that picked this branch. An unknown or missing name leaves
                            // ARROW_UP, because valueOf throws on a bad name and the catch
                            // swallows it.
                            ArrowType at = ArrowType.ARROW_UP;
                            if (atName != null) {
                                try { at = ArrowType.valueOf(atName); } catch (Exception ignored) {}
                            }
                            ArrowMarker am = new ArrowMarker(new Point2D(px, py), at);
                            // With no color key, the default is the chosen ArrowType's own color,
                            // not red.
                            am.setColor(parseColorSafe(extractJsonString(objStr, "color"), at.getDefaultColor()));
                            tool = am;
                            break;
                        }
                        case "Circle": case "Ellipse": {
                            double cx = extractJsonDouble(objStr, "cx", 0);
                            double cy = extractJsonDouble(objStr, "cy", 0);
                            double rx = extractJsonDouble(objStr, "radiusX", 30);
                            double ry = extractJsonDouble(objStr, "radiusY", 30);
                            boolean isCirc = extractJsonBoolean(objStr, "circle", "Circle".equals(type));
                            // The constructor gets only the X radius, so the Y radius is set right
                            // after. Both default to 30 when their keys are missing.
                            CircleTool ct = new CircleTool(new Point2D(cx, cy), rx, isCirc);
                            ct.setRadiusY(ry);
                            ct.setBorderColor(parseColorSafe(extractJsonString(objStr, "borderColor"), Color.web("#9370DB")));
                            ct.setFillColor(parseColorSafe(extractJsonString(objStr, "fillColor"), Color.web("#9370DB", 0.3)));
                            ct.setShowFill(extractJsonBoolean(objStr, "showFill", true));
                            ct.setLineStyle(extractJsonString(objStr, "lineStyle") != null ? extractJsonString(objStr, "lineStyle") : "Solid");
                            ct.setLineWidth(extractJsonInt(objStr, "lineWidth", 1));
                            tool = ct;
                            break;
                        }
                        case "Triangle": {
                            double sx = extractJsonDouble(objStr, "sx", 0);
                            double sy = extractJsonDouble(objStr, "sy", 0);
                            double ex = extractJsonDouble(objStr, "ex", 0);
                            double ey = extractJsonDouble(objStr, "ey", 0);
                            TriangleTool tt = new TriangleTool(new Point2D(sx, sy), new Point2D(ex, ey));
                            tt.setBorderColor(parseColorSafe(extractJsonString(objStr, "borderColor"), Color.web("#00CED1")));
                            tt.setFillColor(parseColorSafe(extractJsonString(objStr, "fillColor"), Color.web("#00CED1", 0.3)));
                            tt.setShowFill(extractJsonBoolean(objStr, "showFill", true));
                            tt.setLineStyle(extractJsonString(objStr, "lineStyle") != null ? extractJsonString(objStr, "lineStyle") : "Solid");
                            tt.setLineWidth(extractJsonInt(objStr, "lineWidth", 1));
                            tool = tt;
                            break;
                        }
                        case "Arrowed Line": {
                            double sx = extractJsonDouble(objStr, "sx", 0);
                            double sy = extractJsonDouble(objStr, "sy", 0);
                            double ex = extractJsonDouble(objStr, "ex", 0);
                            double ey = extractJsonDouble(objStr, "ey", 0);
                            ArrowLineTool alt = new ArrowLineTool(new Point2D(sx, sy), new Point2D(ex, ey));
                            alt.setColor(parseColorSafe(extractJsonString(objStr, "color"), Color.RED));
                            alt.setLineStyle(extractJsonString(objStr, "lineStyle") != null ? extractJsonString(objStr, "lineStyle") : "Solid");
                            alt.setLineWidth(extractJsonInt(objStr, "lineWidth", 1));
                            tool = alt;
                            break;
                        }
                        case "Fibonacci Fan": {
                            double sx = extractJsonDouble(objStr, "sx", 0);
                            double sy = extractJsonDouble(objStr, "sy", 0);
                            double ex = extractJsonDouble(objStr, "ex", 0);
                            double ey = extractJsonDouble(objStr, "ey", 0);
                            FibonacciFanTool ff = new FibonacciFanTool(new Point2D(sx, sy), new Point2D(ex, ey));
                            ff.setColor(parseColorSafe(extractJsonString(objStr, "color"), Color.RED));
                            ff.setLineStyle(extractJsonString(objStr, "lineStyle") != null ? extractJsonString(objStr, "lineStyle") : "Solid");
                            ff.setLineWidth(extractJsonInt(objStr, "lineWidth", 1));
                            tool = ff;
                            break;
                        }
                        // Unknown types leave tool null, so nothing is added and imported is not
                        // increased.
                        default:
                            System.out.println("   ⚠️ Unknown drawing tool type: " + type + " (skipped)");
                            break;
                    }
                    if (tool != null) {
                        drawingTools.add(tool);
                        imported++;
                    }
                } catch (Exception te) {
                    System.err.println("   ⚠️ Failed to import drawing tool: " + te.getMessage());
                }
            }
            System.out.println("   ✅ Drawing tools restored: " + imported + "/" + objects.size());
        } catch (Exception e) {
            System.err.println("⚠️ Failed to import drawing tools: " + e.getMessage());
        }
        // Runs even when the outer parse fails, so the chart then shows whatever survived after
        // the clear. Unlike the trade methods, it is called directly instead of through
        // Platform.runLater, so it runs on the caller's thread.
        redrawAll();
    }

    /** Safe hex color parser - returns fallback on null/invalid */
    private Color parseColorSafe(String hex, Color fallback) {
        // Empty and null both map to the fallback. Color.web throws on text it cannot parse, and
        // the catch turns that into the fallback too.
        if (hex == null || hex.isEmpty()) return fallback;
        try { return Color.web(hex); } catch (Exception e) { return fallback; }
    }

    /** Extract double from JSON by key */
    private double extractJsonDouble(String json, String key, double defaultVal) {
        // The pattern needs the colon right after the closing quote, so "sx" : 5 with a space
        // before the colon is not found and the default is returned. Only the first match anywhere
        // in the object is used, including matches inside nested objects.
        String search = "\"" + key + "\":";
        int idx = json.indexOf(search);
        if (idx < 0) return defaultVal;
        int start = idx + search.length();
        StringBuilder sb = new StringBuilder();
        // Characters before the first number character, such as a space after the colon, are
        // skipped. Collection stops at the first other character after that. For "sx": -3e2} this
        // collects "-3e2" and returns -300.0; for "sx":12.5,"sy" it returns 12.5.
        for (int ci = start; ci < json.length(); ci++) {
            char ch = json.charAt(ci);
            if (Character.isDigit(ch) || ch == '.' || ch == '-' || ch == 'E' || ch == 'e' || ch == '+') {
                sb.append(ch);
            } else if (sb.length() > 0) break;
        }
        // A run such as "--" or "1.2.3" fails to parse and yields defaultVal instead of throwing.
        try { return Double.parseDouble(sb.toString()); } catch (Exception e) { return defaultVal; }
    }

    /** Extract boolean from JSON by key */
    private boolean extractJsonBoolean(String json, String key, boolean defaultVal) {
        // Matches only the exact text with no whitespace, so "showFill": true with a space is not
        // seen and the default is returned. The true check runs first, so if both forms appear in
        // the object the result is true.
        String searchTrue = "\"" + key + "\":true";
        String searchFalse = "\"" + key + "\":false";
        if (json.contains(searchTrue)) return true;
        if (json.contains(searchFalse)) return false;
        return defaultVal;
    }

    /** Convert Color to hex string */
    private String colorToHexStr(Color c) {
        // Alpha is dropped and each channel is truncated, not rounded. A channel of 0.5 gives
        // (int)127.5 = 127, which is "7f", and 1.0 gives "ff".
        if (c == null) return "#000000";
        return String.format("#%02x%02x%02x", (int)(c.getRed()*255), (int)(c.getGreen()*255), (int)(c.getBlue()*255));
    }

    /** Simple JSON string escape */
    private String escapeJsonStr(String s) {
        if (s == null) return "";
        // Backslashes are replaced first; if quotes were escaped first, the backslashes added for
        // them would be doubled again. Null becomes "" rather than failing.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * SL and TP are boxed Doubles so a caller can pass null for either. What null, action and send
     * mean is left to the implementation.
     */
    public interface TradeModificationCallback {
        void modifyTrade(String ticket, Double sl, Double tp, String action, boolean send);
    }

    private TradeModificationCallback tradeModificationCallback;

    // ===== Trade Line Drawing =====
    private final CopyOnWriteArrayList<ChartTrade> chartTrades = new CopyOnWriteArrayList<>();
    private boolean showTradeLines = true; // Enable trade line drawing on chart

    // ===== Liquidation Level Line =====
    private final Color LIQUIDATION_LINE_COLOR = Color.web("#FF0000");  // Red for liquidation level
    private final Color LIQUIDATION_BG_COLOR = Color.web("#FF0000", 0.08);  // Subtle red fill zone
    /**
     * Zero or a negative value turns the liquidation drawing off, whatever isMarginCall says.
     */
    private double liquidationPrice = 0.0;       // Calculated liquidation/stop-out price
    private boolean isMarginCall = false;         // When true, the stop-out level is drawn

    /**
     * Both values still being 0 means no visible range has been set yet, and drawTradeLines then
     * draws nothing.
     */
    private double currentMinPrice = 0.0;
    private double currentMaxPrice = 0.0;

    /**
     * Set trade modification callback for TP/SL updates
     */
    public void setTradeModificationCallback(TradeModificationCallback callback) {
        this.tradeModificationCallback = callback;
    }

    /**
     * Add a trade to be drawn on the chart
     */
    public void addChartTrade(ChartTrade trade) {
        // A null trade is ignored, with no redraw and no log.
        if (trade != null) {
            // Remove if already exists (update)
            chartTrades.removeIf(t -> t.getTicket().equals(trade.getTicket()));
            chartTrades.add(trade);
            // Queued on the JavaFX thread because trades may arrive from other threads, while
            // redrawAll paints the canvas.
            Platform.runLater(this::redrawAll);
            System.out.println("📊 V34: Trade added to chart: " + trade.getTicket() + " " + trade.getTradeType() + " @ " + trade.getOpenPrice());
        }
    }

    /**
     * Add a trade to be drawn on the chart (parameters)
     */
    public void addChartTrade(String ticket, String tradeType, double openPrice, double stopLoss, double takeProfit, double lots, String comment, boolean isDemoAccount) {
        addChartTrade(new ChartTrade(ticket, tradeType, openPrice, stopLoss, takeProfit, lots, comment, isDemoAccount));
    }

    /**
     * Remove a trade from chart
     */
    public void removeChartTrade(String ticket) {
        // An unknown ticket changes nothing but still queues a redraw.
        chartTrades.removeIf(t -> t.getTicket().equals(ticket));
        Platform.runLater(this::redrawAll);
        System.out.println("📊 V34: Trade removed from chart: " + ticket);
    }

    /** Clear all chart trades */
    public void clearChartTrades() {
        // No redraw is queued here, so lines already painted stay until something else triggers
        // redrawAll.
        chartTrades.clear();
        System.out.println("📊 V37: All trades cleared from chart");
    }

    /**
     * Set all chart trades at once (replaces existing list).
     */
    public void setChartTrades(List<ChartTrade> trades) {
        // Clear-then-add replaces the list. A null list just empties it, and this path does not
        // remove duplicate tickets.
        chartTrades.clear();
        if (trades != null) {
            chartTrades.addAll(trades);
        }
        Platform.runLater(this::redrawAll);
        System.out.println("📊 V37: Set " + chartTrades.size() + " trades on " + symbol + " chart");
    }

    /**
     * Update trade TP/SL on chart
     */
    public void updateChartTrade(String ticket, double newSL, double newTP) {
        // Changes the first trade with a matching ticket in place, so other holders of that
        // ChartTrade see the new SL and TP. An unknown ticket returns with no redraw or log.
        for (ChartTrade trade : chartTrades) {
            if (trade.getTicket().equals(ticket)) {
                trade.setStopLoss(newSL);
                trade.setTakeProfit(newTP);
                Platform.runLater(this::redrawAll);
                System.out.println("📊 V34: Trade updated: " + ticket + " SL=" + newSL + " TP=" + newTP);
                return;
            }
        }
    }

    /**
     * Enable/disable trade line drawing
     */
    public void setShowTradeLines(boolean show) {
        this.showTradeLines = show;
        // Redraws at once on the calling thread, so the toggle takes effect immediately when
        // called from the JavaFX thread.
        redrawAll();
    }

    /**
     * Get enabled state of trade lines
     */
    public boolean isShowTradeLines() {
        return showTradeLines;
    }

    /**
     * Get the number of trades being displayed on chart
     */
    public int getChartTradesCount() {
        return chartTrades.size();
    }

    /**
     * Draws every trade through drawSingleTradeLine and then the stop-out level, all scaled
     * against the range between currentMinPrice and currentMaxPrice.
     */
    private void drawTradeLines(GraphicsContext gc, double width, double height) {
        if (!showTradeLines || chartTrades.isEmpty()) return;
        if (currentMinPrice == 0 && currentMaxPrice == 0) return;

        double priceRange = currentMaxPrice - currentMinPrice;
        // An inverted or flat range is rejected here, so the price-to-Y helpers are never given a
        // zero or negative range.
        if (priceRange <= 0) return;

        for (ChartTrade trade : chartTrades) {
            drawSingleTradeLine(gc, trade, width, height, priceRange);
        }

        // ===== Liquidation Level Line (STOP OUT) =====
        if (liquidationPrice > 0 && isMarginCall) {
            double liqY = tradeLinePriceToY(liquidationPrice, height, priceRange);
            // Strict bounds skip the level when it sits exactly on an edge or off the canvas. That
            // also means the label box above it is never drawn with the line itself hidden.
            if (liqY > 0 && liqY < height) {
                gc.setFill(LIQUIDATION_BG_COLOR);
                // The shaded zone runs from the line down to the bottom edge, so its height is
                // height - liqY.
                gc.fillRect(0, liqY, width, height - liqY);

                gc.setStroke(LIQUIDATION_LINE_COLOR);
                gc.setLineWidth(1.5);
                // Clears any dash pattern left by an earlier trade line so the stop-out line is
                // always solid.
                gc.setLineDashes(null);
                gc.strokeLine(0, liqY, width, liqY);

                // Label box at the right edge, just above the line
                String label = "\u26a0 STOP OUT " + formatTradePrice(liquidationPrice);
                gc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
                // Width is estimated at 6 px per character instead of measured. For example, an
                // 11-character prefix plus a 7-character price gives 18 chars, so 108 px, and
                // labelX = width - 123.
                double labelWidth = label.length() * 6.0;
                double labelX = width - labelWidth - 15;
                double labelY = liqY - 14;
                gc.setFill(LIQUIDATION_LINE_COLOR);
                // The box spans from liqY - 15 to liqY - 1, ending one pixel above the line, with
                // 4 px padding on each side of the estimated text width.
                gc.fillRoundRect(labelX - 4, labelY - 1, labelWidth + 8, 14, 3, 3);
                gc.setFill(Color.WHITE);
                // The text baseline sits 10 px below labelY, inside the 14 px box.
                gc.fillText(label, labelX, labelY + 10);
            }
        }
    }
}
