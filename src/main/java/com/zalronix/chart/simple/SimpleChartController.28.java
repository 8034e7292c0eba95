/*
 * Draws a trading chart's overlay on a JavaFX canvas: horizontal entry, stop-loss and take-profit
 * lines with labels for open trades and pending orders, a hover tooltip, and mouse dragging of
 * SL/TP lines. Every drawing and hit test maps prices to pixels with the shared
 * currentMinPrice/currentMaxPrice scale, so that range must be set before lines, hover or drag
 * work. A drag is a three-step sequence: checkTradeLineDrag grabs a line, updateTradeLineDrag
 * moves it, and endTradeLineDrag reports the change through the modification callback. Public
 * methods that change pending orders or margin state queue a redraw with Platform.runLater, so
 * other threads can call them.
 */
package com.zalronix.chart.simple;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

public class SimpleChartController {

    /**
     * Holds one pending order's ticket, numeric type and prices; sl or tp at zero or below means
     * that line is not drawn.
     */
    private static class OrderSnapshot {
        long ticket;
        int type;
        double price;
        double sl;
        double tp;
        OrderSnapshot(long ticket, int type, double price, double sl, double tp) {
            this.ticket = ticket; this.type = type; this.price = price; this.sl = sl; this.tp = tp;
        }
    }

    @FXML private Canvas mainCanvas;

    private String symbol = "EURUSD";

    /**
     * Copy-on-write, so drawing, hover and drag loops can iterate while trades are added or
     * removed elsewhere without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ChartTrade> chartTrades = new CopyOnWriteArrayList<>();
    private boolean showTradeLines = true;

    /**
     * Drag state: set together by checkTradeLineDrag and cleared together by endTradeLineDrag;
     * dragStartPrice is compared at release to decide whether anything changed.
     */
    private ChartTrade draggingTrade = null;
    private String draggingLineType = null;
    private double dragStartPrice = 0;

    private final Color ENTRY_LINE_COLOR_BUY = Color.web("#2196F3");
    private final Color ENTRY_LINE_COLOR_SELL = Color.web("#FF5722");
    private final Color SL_LINE_COLOR = Color.web("#F44336");
    private final Color TP_LINE_COLOR = Color.web("#4CAF50");
    private final Color TRADE_LABEL_BG = Color.web("#333333", 0.85);

    /**
     * Each entry is {top, bottom, left, width} of a label already placed at the left edge;
     * placeLeftBadgeX reads and appends to it.
     */
    private final List<double[]> leftBadgeOccupiedRegions = new ArrayList<>();

    /**
     * Zero in liquidationPrice means no liquidation level is known; the two levels are percentages
     * compared against marginLevel.
     */
    private double liquidationPrice = 0;
    private double marginLevel = 0;
    private double marginCallLevel = 100.0;
    private double stopOutLevel = 50.0;
    private boolean isMarginCall = false;

    private final Color PENDING_BUY_LINE_COLOR =
            Color.web("#2196F3", 0.7);
    private final Color PENDING_SELL_LINE_COLOR =
            Color.web("#FF5722", 0.7);

    /**
     * Keyed by ticket in practice, because addPendingOrderLine removes any entry with the same
     * ticket before adding.
     */
    private final CopyOnWriteArrayList<OrderSnapshot> pendingOrderLineData =
            new CopyOnWriteArrayList<>();

    private ChartTrade hoveredTrade = null;
    private String hoveredTradeLineType = null;

    private TradeModificationCallback tradeModificationCallback;

    /**
     * Visible price scale shared by every price-to-pixel conversion; both at zero means no scale
     * has been set yet.
     */
    private double currentMinPrice = 0, currentMaxPrice = 0;
    private double currentBid = 0;

/**
 * The entry line is always stroked, even when off-canvas, while SL and TP use -1 as a "no level"
 * marker that fails the pixel range test. Pending trades get a longer dash (6,4) and fainter SL/TP
 * colours, and only open trades get drag handles, 20 px from the right edge, matching the fact
 * that only those lines are meant to be dragged.
 */
private void drawSingleTradeLine(GraphicsContext gc, ChartTrade trade,
        double width, double height, double priceRange) {

    boolean isBuy = trade.isBuy();
    boolean isPending = trade.isPending();
    double entryY = tradeLinePriceToY(trade.getOpenPrice(), height, priceRange);
    double slY = trade.getStopLoss() > 0 ? tradeLinePriceToY(trade.getStopLoss(), height, priceRange) : -1;
    double tpY = trade.getTakeProfit() > 0 ? tradeLinePriceToY(trade.getTakeProfit(), height, priceRange) : -1;

    Color entryColor;
    String entryLabel;

    if (isPending) {
        entryColor = isBuy ? Color.rgb(33, 150, 243, 0.8) : Color.rgb(255, 87, 34, 0.8);
        // A null trade type falls back to a stop-order name by direction.
        String tradeTypeName = trade.getTradeType() != null ? trade.getTradeType() :
                               (isBuy ? "Buy Stop" : "Sell Stop");
        entryLabel = tradeTypeName + " #" + trade.getTicket() + " @ " + formatTradePrice(trade.getOpenPrice());

        gc.setStroke(entryColor);
        gc.setLineWidth(0.8);
        gc.setLineDashes(6, 4);
    } else {
        entryColor = isBuy ? ENTRY_LINE_COLOR_BUY : ENTRY_LINE_COLOR_SELL;
        entryLabel = (isBuy ? "▲ BUY" : "▼ SELL") + " " + formatTradePrice(trade.getOpenPrice());

        gc.setStroke(entryColor);
        gc.setLineWidth(0.8);
        gc.setLineDashes(4, 3);
    }

    gc.strokeLine(0, entryY, width, entryY);
    // Dashes are part of the GraphicsContext state, so they are reset after each dashed stroke or
    // the label outline and later strokes would be dashed too.
    gc.setLineDashes(null);
    drawTradeLabel(gc, entryLabel, 5, entryY, entryColor, true);

    if (slY > 0 && slY < height) {
        Color slColor = isPending ? Color.rgb(244, 67, 54, 0.5) : SL_LINE_COLOR;
        gc.setStroke(slColor);
        gc.setLineWidth(0.8);
        gc.setLineDashes(4, 3);
        gc.strokeLine(0, slY, width, slY);
        gc.setLineDashes(null);
        drawTradeLabel(gc, "SL " + formatTradePrice(trade.getStopLoss()), 5, slY, slColor, true);

        if (!isPending) {
            drawTradeDragHandle(gc, width - 20, slY, SL_LINE_COLOR);
        }
    }

    if (tpY > 0 && tpY < height) {
        Color tpColor = isPending ? Color.rgb(76, 175, 80, 0.5) : TP_LINE_COLOR;
        gc.setStroke(tpColor);
        gc.setLineWidth(0.8);
        gc.setLineDashes(4, 3);
        gc.strokeLine(0, tpY, width, tpY);
        gc.setLineDashes(null);
        drawTradeLabel(gc, "TP " + formatTradePrice(trade.getTakeProfit()), 5, tpY, tpColor, true);

        if (!isPending) {
            drawTradeDragHandle(gc, width - 20, tpY, TP_LINE_COLOR);
        }
    }
}

/**
 * Linear map with the minimum price at the bottom edge. Example: height 500, min 1.1000, range
 * 0.0100, price 1.1050 gives 500 - 0.5 * 500 = 250; prices outside the range give y below 0 or
 * above height.
 */
private double tradeLinePriceToY(double price, double height, double priceRange) {
    return height - ((price - currentMinPrice) / priceRange) * height;
}

    /**
     * Acts as an upsert: an existing snapshot with the same ticket is replaced, so repeated
     * updates for one order never draw duplicate lines.
     */
    public void addPendingOrderLine(long ticket, int type, double price,
            double sl, double tp) {
        pendingOrderLineData.removeIf(o -> o.ticket == ticket);
        pendingOrderLineData.add(
                new OrderSnapshot(ticket, type, price, sl, tp));
        Platform.runLater(this::drawChart);
    }

    public void removePendingOrderLine(long ticket) {
        // A redraw is queued only when a snapshot was actually removed.
        if (pendingOrderLineData.removeIf(o -> o.ticket == ticket)) {
            Platform.runLater(this::drawChart);
        }
    }

    public void clearPendingOrderLines() {
        pendingOrderLineData.clear();
        Platform.runLater(this::drawChart);
    }

    /**
     * Draws pending-order snapshots independently of chartTrades, and skips everything while no
     * price scale is set or the range is not positive, which also prevents division by zero in the
     * y mapping.
     */
    private void drawPendingOrderLines(GraphicsContext gc,
            double width, double height) {
        if (pendingOrderLineData.isEmpty()
                || currentMinPrice == 0 && currentMaxPrice == 0) {
            return;
        }

        double priceRange = currentMaxPrice - currentMinPrice;
        if (priceRange <= 0) return;

        for (OrderSnapshot order : pendingOrderLineData) {
            // Types 0, 2 and 4 count as buy for colouring; types 0 and 1 and any other unknown
            // type fall to the generic "Pending" label.
            boolean isBuy = order.type == 0 || order.type == 2 || order.type == 4;
            Color lineColor = isBuy ? PENDING_BUY_LINE_COLOR : PENDING_SELL_LINE_COLOR;
            String typeName =
                    switch (order.type) {
                        case 2 -> "Buy Limit";
                        case 3 -> "Sell Limit";
                        case 4 -> "Buy Stop";
                        case 5 -> "Sell Stop";
                        default -> "Pending";
                    };

            double y = tradeLinePriceToY(order.price, height, priceRange);
            // Strict bounds: a line exactly on the top or bottom edge, or outside the range, is
            // not drawn.
            if (y > 0 && y < height) {
                gc.setStroke(lineColor);
                gc.setLineWidth(0.8);
                gc.setLineDashes(6, 4);
                gc.strokeLine(0, y, width, y);
                gc.setLineDashes(null);

                drawTradeLabel(gc, typeName + " #" + order.ticket + " @ "
                        + formatTradePrice(order.price), 5, y, lineColor, true);
            }

            if (order.sl > 0) {
                double slY =
                        tradeLinePriceToY(order.sl, height, priceRange);
                if (slY > 0 && slY < height) {
                    // SL and TP strokes here are thinner and at half alpha, but their labels keep
                    // the full-strength colour for the outline.
                    gc.setStroke(SL_LINE_COLOR.deriveColor(0, 1, 1, 0.5));
                    gc.setLineWidth(0.5);
                    gc.setLineDashes(3, 3);
                    gc.strokeLine(0, slY, width, slY);
                    gc.setLineDashes(null);
                    drawTradeLabel(gc, "SL " + formatTradePrice(order.sl),
                            5, slY, SL_LINE_COLOR, true);
                }
            }

            if (order.tp > 0) {
                double tpY =
                        tradeLinePriceToY(order.tp, height, priceRange);
                if (tpY > 0 && tpY < height) {
                    gc.setStroke(TP_LINE_COLOR.deriveColor(0, 1, 1, 0.5));
                    gc.setLineWidth(0.5);
                    gc.setLineDashes(3, 3);
                    gc.strokeLine(0, tpY, width, tpY);
                    gc.setLineDashes(null);
                    drawTradeLabel(gc, "TP " + formatTradePrice(order.tp),
                            5, tpY, TP_LINE_COLOR, true);
                }
            }
        }
    }

    /**
     * Label width is estimated at 5.5 px per character rather than measured; for example "SL
     * 1.10500" has 10 characters, so the box is 55 + 4 = 59 px wide and 15 px high, centred on y.
     */
    private void drawTradeLabel(GraphicsContext gc, String text,
            double x, double y, Color color, boolean rightAligned) {
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));

        double textWidth = text.length() * 5.5;
        double labelHeight = 11;
        double padding = 2;
        double totalHeight = labelHeight + padding * 2;
        double totalWidth = textWidth + padding * 2;

        // Labels at the left edge are stacked so they do not overlap
        double labelX;
        // Only labels requested at x = 5 take part in stacking; other right-aligned labels start
        // at x, and left-aligned ones end at x.
        if (rightAligned && Math.abs(x - 5) < 0.01) {
            labelX = placeLeftBadgeX(y, totalHeight, totalWidth);
        } else if (rightAligned) {
            labelX = x;
        } else {
            labelX = x - textWidth - padding * 2;
        }

        double labelY = y - labelHeight / 2 - padding;

        gc.setFill(TRADE_LABEL_BG);
        gc.fillRoundRect(labelX, labelY, totalWidth, totalHeight, 3, 3);
        gc.setStroke(color);
        gc.setLineWidth(0.5);
        gc.strokeRoundRect(labelX, labelY, totalWidth, totalHeight, 3, 3);
        gc.setFill(Color.WHITE);
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setTextBaseline(VPos.CENTER);
        // The text baseline is centred, so the text sits on the line's y, not on labelY.
        gc.fillText(text, labelX + padding, y);
    }

    /**
     * Slides a new badge right until it no longer overlaps any recorded badge that shares vertical
     * space. Example: a first 59 px badge at x 5 covers 5..64, so an overlapping second one moves
     * to 64 + 4 = 68. Touching edges count as overlapping because the separation tests are strict.
     * After 20 shifts the last candidate is used even if it still collides, and the chosen box is
     * always recorded.
     */
    private double placeLeftBadgeX(double y, double totalHeight,
            double totalWidth) {
        double top = y - totalHeight / 2;
        double bottom = top + totalHeight;
        double x = 5;
        double gap = 4;
        int maxAttempts = 20;
        double candidateX = x;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            boolean collision = false;
            for (double[] region : leftBadgeOccupiedRegions) {
                double regionTop = region[0];
                double regionBottom = region[1];
                double regionLeft = region[2];
                double regionWidth = region[3];
                boolean ySeparate =
                        bottom < regionTop || top > regionBottom;
                if (ySeparate) continue;
                boolean xOverlap =
                        !(candidateX + totalWidth < regionLeft
                                || candidateX > regionLeft + regionWidth);
                if (xOverlap) {
                    candidateX = regionLeft + regionWidth + gap;
                    collision = true;
                    break;
                }
            }
            if (!collision) break;
        }
        leftBadgeOccupiedRegions.add(
                new double[]{top, bottom, candidateX, totalWidth});
        return candidateX;
    }

    /**
     * Draws a 6 px filled square with a white outline centred on (x, y).
     */
    private void drawTradeDragHandle(GraphicsContext gc,
            double x, double y, Color color) {
        double size = 6;
        gc.setFill(color);
        gc.fillRect(x - size / 2, y - size / 2, size, size);
        gc.setStroke(Color.WHITE);
        gc.setLineWidth(0.5);
        gc.strokeRect(x - size / 2, y - size / 2, size, size);
    }

    /**
     * Margin call needs used margin and a level at or under marginCallLevel; for example level 85
     * with the default 100 triggers it, and with no used margin the state and liquidation price
     * are reset. A supplied stopOutPrice above zero always wins; otherwise the price is estimated
     * from open trades during a margin call, and during a margin call with no trades the previous
     * value is kept.
     */
    public void updateMarginStatus(double marginLevel, double equity,
            double usedMargin, double stopOutPrice) {
        this.marginLevel = marginLevel;
        boolean wasMarginCall = isMarginCall;
        if (usedMargin > 0) {
            isMarginCall =
                    marginLevel <= marginCallLevel
                            || marginLevel <= 0;
        } else {
            isMarginCall = false;
            liquidationPrice = 0;
        }

        if (stopOutPrice > 0) {
            liquidationPrice = stopOutPrice;
        } else if (isMarginCall && !chartTrades.isEmpty()) {
            liquidationPrice =
                    estimateStopOutPrice(equity, usedMargin);
        } else if (!isMarginCall) {
            liquidationPrice = 0;
        }

        // A redraw is queued only when the margin-call state flips or a broker stop-out price
        // arrives during a margin call, which avoids redrawing on every status tick.
        if (wasMarginCall != isMarginCall
                || isMarginCall && stopOutPrice > 0) {
            Platform.runLater(this::redrawAll);
        }

        if (isMarginCall) {
            System.out.println("🔴 MARGIN CALL on " + symbol
                    + ": Level=" + String.format("%.1f%%", marginLevel)
                    + " StopOutPrice="
                    + formatTradePrice(liquidationPrice));
        }
    }

    /**
     * Only stores the thresholds; they take effect at the next updateMarginStatus and
     * estimateStopOutPrice calls, with no redraw.
     */
    public void setMarginLevels(double marginCallLevel,
            double stopOutLevel) {
        this.marginCallLevel = marginCallLevel;
        this.stopOutLevel = stopOutLevel;
        System.out.println("📊 Margin levels set: Call="
                + marginCallLevel + "%, StopOut="
                + stopOutLevel + "%");
    }

    /**
     * Finds the price at which equity would fall to the stop-out margin, assuming one direction
     * only. Example: equity 1000, used margin 1000, stop-out 50 gives 1000 - 500 = 500 of
     * headroom; a single 1.0 lot buy at average 1.1000 gives 1.1000 - 500 / (1.0 * 100000) =
     * 1.0950. Hedged positions (both sides open) return 0, meaning no line.
     */
    private double estimateStopOutPrice(double equity,
            double usedMargin) {
        if (chartTrades.isEmpty() || usedMargin <= 0) return 0;
        double stopOutEquity = equity - usedMargin * (stopOutLevel / 100.0);

        // With no equity headroom left, the current bid is returned as the level.
        if (stopOutEquity <= 0) {
            return currentBid;
        }

        double totalBuyVolume = 0, totalSellVolume = 0;
        double avgBuyPrice = 0, avgSellPrice = 0;

        for (ChartTrade trade : chartTrades) {
            if (trade.isBuy()) {
                totalBuyVolume += trade.getVolume();
                // Open prices are weighted by volume here and divided by the total volume below to
                // give the average entry.
                avgBuyPrice += trade.getOpenPrice() * trade.getVolume();
            } else {
                totalSellVolume += trade.getVolume();
                avgSellPrice += trade.getOpenPrice() * trade.getVolume();
            }
        }

        final double contractSize = 100000.0;

        if (totalBuyVolume > 0 && totalSellVolume == 0) {
            avgBuyPrice /= totalBuyVolume;
            return avgBuyPrice - stopOutEquity
                    / (totalBuyVolume * contractSize);
        } else if (totalSellVolume > 0 && totalBuyVolume == 0) {
            avgSellPrice /= totalSellVolume;
            return avgSellPrice + stopOutEquity
                    / (totalSellVolume * contractSize);
        }
        return 0;
    }

    public void clearLiquidationLine() {
        liquidationPrice = 0;
        isMarginCall = false;
        Platform.runLater(this::redrawAll);
    }

    /**
     * Layout: three fixed lines plus optional SL and TP lines, 14 px each plus 10, so all five
     * give 80 px. The box sits above and to the right of the cursor, flips below when it would
     * start within 5 px of the top, and flips left when it would pass the right edge less 10 px.
     * The border colour follows the hovered line type.
     */
    private void drawTradeTooltip(GraphicsContext gc,
            double mouseX, double mouseY) {
        if (hoveredTrade == null || !showTradeLines) return;

        boolean isBuy = hoveredTrade.isBuy();
        String tradeType = isBuy ? "BUY" : "SELL";
        Color tradeColor =
                isBuy ? ENTRY_LINE_COLOR_BUY : ENTRY_LINE_COLOR_SELL;

        if ("SL".equals(hoveredTradeLineType)) {
            tradeColor = SL_LINE_COLOR;
        } else if ("TP".equals(hoveredTradeLineType)) {
            tradeColor = TP_LINE_COLOR;
        }

        String line1 = tradeType + " "
                + hoveredTrade.getVolume() + " lots";
        String line2 = "Price: "
                + formatTradePrice(hoveredTrade.getOpenPrice());
        String line3 = "Ticket: #" + hoveredTrade.getTicket();
        String line4 = hoveredTrade.getStopLoss() > 0
                ? "SL: " + formatTradePrice(
                        hoveredTrade.getStopLoss())
                : "";
        String line5 = hoveredTrade.getTakeProfit() > 0
                ? "TP: " + formatTradePrice(
                        hoveredTrade.getTakeProfit())
                : "";

        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
        double tooltipWidth = 140;
        int lines = 3;
        if (!line4.isEmpty()) lines++;
        if (!line5.isEmpty()) lines++;
        double lineHeight = 14;
        double tooltipHeight = lines * lineHeight + 10;
        double padding = 5;

        double tooltipX = mouseX + 15;
        double tooltipY = mouseY - tooltipHeight - 5;

        if (tooltipY < 5) tooltipY = mouseY + 15;
        if (tooltipX + tooltipWidth > mainCanvas.getWidth() - 10) {
            tooltipX = mouseX - tooltipWidth - 15;
        }

        gc.setFill(Color.web("#1a1a2e", 0.95));
        gc.fillRoundRect(tooltipX, tooltipY, tooltipWidth, tooltipHeight, 5, 5);
        gc.setStroke(tradeColor);
        gc.setLineWidth(1);
        gc.strokeRoundRect(tooltipX, tooltipY, tooltipWidth, tooltipHeight, 5, 5);

        gc.setFill(Color.WHITE);
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setTextBaseline(VPos.TOP);

        double y = tooltipY + padding;
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
        gc.fillText(line1, tooltipX + padding, y);
        y += lineHeight;
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
        gc.fillText(line2, tooltipX + padding, y);
        y += lineHeight;
        gc.fillText(line3, tooltipX + padding, y);
        y += lineHeight;

        if (!line4.isEmpty()) {
            gc.setFill(SL_LINE_COLOR);
            gc.fillText(line4, tooltipX + padding, y);
            y += lineHeight;
        }
        if (!line5.isEmpty()) {
            gc.setFill(TP_LINE_COLOR);
            gc.fillText(line5, tooltipX + padding, y);
        }
    }

    /**
     * The first line within 5 px wins, checked per trade in list order as entry, SL, then TP, so
     * overlapping lines resolve to the earlier trade. Uses getChartAreaHeight for the mapping.
     */
    private void updateTradeLineHover(double mouseX, double mouseY) {
        if (!showTradeLines || chartTrades.isEmpty()) {
            hoveredTrade = null;
            hoveredTradeLineType = null;
            return;
        }

        double height = getChartAreaHeight();
        double priceRange = currentMaxPrice - currentMinPrice;

        // Only hoveredTrade is cleared here; the tooltip is already suppressed by a null
        // hoveredTrade.
        if (priceRange <= 0) {
            hoveredTrade = null;
            return;
        }

        final double yTolerance = 5.0;

        for (ChartTrade trade : chartTrades) {
            double entryY = tradeLinePriceToY(
                    trade.getOpenPrice(), height, priceRange);
            if (Math.abs(mouseY - entryY) <= yTolerance) {
                hoveredTrade = trade;
                hoveredTradeLineType = "ENTRY";
                return;
            }
            if (trade.getStopLoss() > 0) {
                double slY = tradeLinePriceToY(
                        trade.getStopLoss(), height, priceRange);
                if (Math.abs(mouseY - slY) <= yTolerance) {
                    hoveredTrade = trade;
                    hoveredTradeLineType = "SL";
                    return;
                }
            }
            if (trade.getTakeProfit() > 0) {
                double tpY = tradeLinePriceToY(
                        trade.getTakeProfit(), height, priceRange);
                if (Math.abs(mouseY - tpY) <= yTolerance) {
                    hoveredTrade = trade;
                    hoveredTradeLineType = "TP";
                    return;
                }
            }
        }

        hoveredTrade = null;
        hoveredTradeLineType = null;
    }

    /**
     * Decimals shrink as price grows: 1.23456 prints "1.23456", 150.1234 prints "150.123",
     * 2345.678 prints "2345.68", and 100000 or more prints one decimal; anything below 10,
     * including negatives, gets five.
     */
    private String formatTradePrice(double price) {
        if (price < 10) return String.format("%.5f", price);
        if (price < 1000) return String.format("%.3f", price);
        if (price < 100000) return String.format("%.2f", price);
        return String.format("%.1f", price);
    }

    /**
     * Only SL and TP lines can be grabbed, within 8 px (strict), the first match in list order
     * winning; the entry line is never draggable. Returns true when a drag began, after recording
     * the trade, line type and starting price that endTradeLineDrag compares against.
     */
    private boolean checkTradeLineDrag(double mouseX, double mouseY) {
        if (!showTradeLines || chartTrades.isEmpty()) return false;

        double height = mainCanvas.getHeight();
        double priceRange = currentMaxPrice - currentMinPrice;
        if (priceRange <= 0) return false;

        final double dragThreshold = 8.0;

        for (ChartTrade trade : chartTrades) {
            if (trade.getStopLoss() > 0) {
                double slY = tradeLinePriceToY(
                        trade.getStopLoss(), height, priceRange);
                if (Math.abs(mouseY - slY) < dragThreshold) {
                    draggingTrade = trade;
                    draggingLineType = "SL";
                    dragStartPrice = trade.getStopLoss();
                    setChartCursor(Cursor.V_RESIZE);
                    System.out.println(
                            "📊 V34: Started dragging SL for trade "
                                    + trade.getTicket());
                    return true;
                }
            }
            if (trade.getTakeProfit() > 0) {
                double tpY = tradeLinePriceToY(
                        trade.getTakeProfit(), height, priceRange);
                if (Math.abs(mouseY - tpY) < dragThreshold) {
                    draggingTrade = trade;
                    draggingLineType = "TP";
                    dragStartPrice = trade.getTakeProfit();
                    setChartCursor(Cursor.V_RESIZE);
                    System.out.println(
                            "📊 V34: Started dragging TP for trade "
                                    + trade.getTicket());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inverts the price mapping: mouseY 250 of 500 with min 1.1000 and range 0.0100 gives 1.1000 +
     * 0.5 * 0.0100 = 1.1050.
     */
    private void updateTradeLineDrag(double mouseY) {
        if (draggingTrade == null || draggingLineType == null) return;

        double height = mainCanvas.getHeight();
        double priceRange = currentMaxPrice - currentMinPrice;
        if (priceRange <= 0) return;

        double newPrice = currentMinPrice
                + (1.0 - mouseY / height) * priceRange;
        boolean isBuy = draggingTrade.isBuy();
        double entryPrice = draggingTrade.getOpenPrice();

        // A move is applied only if the level stays on its valid side of entry: SL below entry for
        // buys and above for sells, TP the opposite. Rejected moves leave the line at its last
        // accepted price, and the trade object is changed directly before the synchronous redraw.
        if ("SL".equals(draggingLineType)) {
            if (isBuy && newPrice < entryPrice
                    || !isBuy && newPrice > entryPrice) {
                draggingTrade.setStopLoss(newPrice);
                redrawAll();
            }
        } else if ("TP".equals(draggingLineType)) {
            if (isBuy && newPrice > entryPrice
                    || !isBuy && newPrice < entryPrice) {
                draggingTrade.setTakeProfit(newPrice);
                redrawAll();
            }
        }
    }

    /**
     * A line counts as moved only when it differs from its starting price by more than 0.00001;
     * the unchanged side is sent as null so the callback only alters what was dragged. The drag
     * state is cleared whether or not a modification was sent.
     */
    private void endTradeLineDrag() {
        if (draggingTrade == null) return;
        setChartCursor(Cursor.DEFAULT);

        double newSL = draggingTrade.getStopLoss();
        double newTP = draggingTrade.getTakeProfit();
        boolean slChanged = "SL".equals(draggingLineType)
                && Math.abs(newSL - dragStartPrice) > 0.00001;
        boolean tpChanged = "TP".equals(draggingLineType)
                && Math.abs(newTP - dragStartPrice) > 0.00001;

        if ((slChanged || tpChanged)
                && tradeModificationCallback != null) {
            System.out.println("📊 V34: Sending trade modification: ticket="
                    + draggingTrade.getTicket() + ", SL=" + newSL
                    + ", TP=" + newTP);
            tradeModificationCallback.modifyTrade(
                    draggingTrade.getTicket(),
                    slChanged ? newSL : null,
                    tpChanged ? newTP : null,
                    draggingTrade.getAccountNumber(),
                    draggingTrade.isDemoAccount());
        }
        draggingTrade = null;
        draggingLineType = null;
        dragStartPrice = 0;
    }

    /**
     * The drag is considered active from a successful grab until release, judged by draggingTrade
     * alone.
     */
    private boolean isDraggingTradeLine() {
        return draggingTrade != null;
    }

}
