/*
 * Keeps the price window and candle-index window of a chart and converts between prices, candle
 * indices, candle times and pixel coordinates. Candle data, chart size, timeframe and redraw
 * requests come from the controller passed to the constructor, which also copies its chart-shift
 * settings and, through reflection, its bid/ask fields. recalculate clamps startIndex/endIndex to
 * the candle list, scans the visible candles' lows and highs into a padded base range, and then
 * applyVerticalZoom derives minPrice/maxPrice from that base. Navigation methods and the
 * index/count setters change the window, then recalculate and request a redraw. The coordinate
 * methods read the current fields, so they reflect only the last recalculation.
 */
package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

/**
 * Kapselt alle Viewport-bezogenen Operationen
 */
public class ChartViewport {

    /**
     * Supplies candles, chart width/height and timeframe, and receives every redraw request made
     * here.
     */
    private final ChartAreaController controller;

    // Viewport-bezogene Felder
    private double minPrice, maxPrice;
    /**
     * Divides the base range, so 1.0 shows the base range unchanged and 2.0 shows half of it.
     */
    private double verticalZoomFactor = 1.0;
    private boolean hasCustomZoom = false;
    /**
     * Padded data range before vertical zoom; minPrice/maxPrice are always derived from these two
     * values.
     */
    private double baseMinPrice = 1.0, baseMaxPrice = 1.1;

    // Sichtbarer Bereich
    private int startIndex = 0;
    /**
     * Exclusive end of the visible window; only recalculate assigns it.
     */
    private int endIndex;
    /**
     * Number of candle slots laid across the usable width; zoomIn/zoomOut step it within 50..300,
     * while the setter accepts 1..500.
     */
    private int visibleCandleCount = 150;

    // Chart-Shift Konfiguration
    private boolean chartShiftEnabled = false;
    /**
     * Share of the usable width left empty on the right when shifting is on; 25 leaves 75% for
     * candles.
     */
    private double chartShiftPercentage = 25.0;

    // Bid/Ask-Informationen für Viewport-Bereich
    private double currentBid = 0.0;
    private double currentAsk = 0.0;

    // Konstanten
    private static final double MIN_PRICE_RANGE = 0.00001;
    private static final double DEFAULT_PADDING = 0.1;
    /**
     * Subtracted from the chart width before slots are laid out, in every width-based method.
     */
    private static final double RIGHT_PADDING_PIXELS = 10;

    public ChartViewport(ChartAreaController controller) {
        this.controller = controller;
        initializeFromController();
    }

    /**
     * Initialisiert Werte vom Controller
     */
    private void initializeFromController() {
        // getDeclaredField searches only the controller's exact runtime class. Any failure is
        // swallowed, so values already copied stay, and bid/ask keep 0.0 if their fields are not
        // found.
        try {
            // Chart-Shift-Einstellungen vom Controller übernehmen
            this.chartShiftEnabled = controller.isChartShiftEnabled();
            this.chartShiftPercentage = controller.getChartShiftPercentage();

            // Bid/Ask über Reflection abrufen
            Field bidField = controller.getClass().getDeclaredField("currentBid");
            bidField.setAccessible(true);
            this.currentBid = bidField.getDouble(controller);

            Field askField = controller.getClass().getDeclaredField("currentAsk");
            askField.setAccessible(true);
            this.currentAsk = askField.getDouble(controller);

        } catch (Exception e) {
            // Fehler beim Zugriff auf Felder - verwende Defaults
        }
    }

    // ===== HAUPT-BERECHNUNGSMETHODEN =====

    /**
     * Berechnet Viewport-Bereich - MIT GENERIC CANDLE SUPPORT
     */
    public void recalculate() {
        // Works on a copy of the controller's list, so the indices and subList below refer to one
        // fixed snapshot.
        List<Object> allCandles = new ArrayList<>(controller.getCompatibleCandleData());

        if (allCandles.isEmpty()) {
            setDefaultRange();
            return;
        }

        // Exclusive end. For example, start 100, count 150 and 200 candles give end 200.
        endIndex = Math.min(startIndex + visibleCandleCount, allCandles.size());

        // Scrolled past the data: snap to the last full window. For example, 120 candles with
        // count 150 give start 0 and end 120.
        if (startIndex >= allCandles.size()) {
            startIndex = Math.max(0, allCandles.size() - visibleCandleCount);
            endIndex = allCandles.size();
        }

        if (startIndex < 0) {
            startIndex = 0;
            endIndex = Math.min(visibleCandleCount, allCandles.size());
        }

        // Bounds are clamped again so subList cannot throw even if endIndex is below startIndex.
        List<Object> visibleCandles = allCandles.subList(
                Math.max(0, startIndex),
                Math.min(allCandles.size(), endIndex)
        );

        calculatePriceRange(visibleCandles);
    }

    /**
     * Setzt Standard-Bereich basierend auf aktuellen Bid/Ask-Preisen
     */
    private void setDefaultRange() {
        // With both quotes positive, the range is centred on the mid price with a half-width of 20
        // spreads, or 0.1% of mid when that half-width is under 0.001. For example, bid 1.1000 and
        // ask 1.1002 give a padding of 0.004, so the range is 1.0961..1.1041.
        if (currentBid > 0 && currentAsk > 0) {
            double midPrice = (currentBid + currentAsk) / 2.0;
            double spread = Math.abs(currentAsk - currentBid);

            double padding = spread * 20;
            if (padding < 0.001) {
                padding = midPrice * 0.001;
            }

            minPrice = midPrice - padding;
            maxPrice = midPrice + padding;
        } else {
            minPrice = 1.08;
            maxPrice = 1.09;
        }

        // Stored as the base so that the vertical zoom applies to the default range too.
        baseMinPrice = minPrice;
        baseMaxPrice = maxPrice;

        applyVerticalZoom();
    }

    /**
     * Berechnet Preisbereich - MIT GENERIC CANDLE SUPPORT
     */
    private void calculatePriceRange(List<Object> candles) {
        if (candles.isEmpty()) {
            setDefaultRange();
            return;
        }

        double candleMin = Double.MAX_VALUE;
        // Double.MIN_VALUE is the smallest positive double, not the most negative. This works as a
        // sentinel only because highs must be positive to be counted.
        double candleMax = Double.MIN_VALUE;

        for (Object candle : candles) {
            try {
                double low = extractPrice(candle, "getLow");
                double high = extractPrice(candle, "getHigh");

                // Candles with a non-positive low or high are skipped, including those whose
                // extraction failed and returned 0.0.
                if (low > 0 && high > 0) {
                    candleMin = Math.min(candleMin, low);
                    candleMax = Math.max(candleMax, high);
                }
            } catch (Exception e) {
                // Fehler beim Extrahieren - Kerze überspringen
            }
        }

        // Falls back when no candle was usable or the range is flat, for example a single candle
        // whose low equals its high.
        if (candleMin == Double.MAX_VALUE || candleMax == Double.MIN_VALUE || candleMin >= candleMax) {
            setDefaultRange();
            return;
        }

        double range = candleMax - candleMin;
        double padding;

        // The padding fraction shrinks as the price level rises. For example, lows of 1.08 and
        // highs of 1.10 give a range of 0.02, a padding of 0.003 and a base of 1.077..1.103.
        if (candleMin < 10) {
            padding = range * 0.15;
        } else if (candleMin < 1000) {
            padding = range * 0.1;
        } else {
            padding = range * 0.08;
        }

        double adjustedMin = candleMin - padding;
        double adjustedMax = candleMax + padding;

        baseMinPrice = adjustedMin;
        baseMaxPrice = adjustedMax;

        applyVerticalZoom();
    }

    // ===== HELPER METHODEN FÜR GENERIC CANDLES =====

    /**
     * HELPER-METHODE: Extrahiert Preisdaten aus verschiedenen Candle-Typen
     */
    private double extractPrice(Object candle, String getterName) {
        // CandleData is read directly, where an unknown getter name yields 0.0. Other types are
        // read through a public no-argument getter by reflection. A missing method, an exception
        // or a non-Number result all give 0.0.
        try {
            if (candle instanceof CandleData) {
                CandleData cd = (CandleData) candle;
                return switch (getterName) {
                    case "getLow" -> cd.getLow();
                    case "getHigh" -> cd.getHigh();
                    case "getOpen" -> cd.getOpen();
                    case "getClose" -> cd.getClose();
                    default -> 0.0;
                };
            }

            Object result = candle.getClass().getMethod(getterName).invoke(candle);
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
        } catch (Exception e) {
            // Fehler beim Aufruf - 0.0 zurückgeben
        }
        return 0.0;
    }

    /**
     * HELPER-METHODE: Extrahiert DateTime aus verschiedenen Candle-Typen
     */
    private LocalDateTime extractDateTime(Object candle) {
        try {
            if (candle instanceof CandleData) {
                return ((CandleData) candle).getTime();
            }

            // Getters are tried in this order and the first LocalDateTime result wins. If none
            // matches, the current time is returned, which never equals a stored candle time in
            // getXForDateTime.
            String[] timeMethods = {"getTime", "getDateTime", "getTimestamp"};
            for (String methodName : timeMethods) {
                try {
                    Object result = candle.getClass().getMethod(methodName).invoke(candle);
                    if (result instanceof LocalDateTime) {
                        return (LocalDateTime) result;
                    }
                } catch (Exception e) {
                    // Fortfahren mit der nächsten Methode
                }
            }

        } catch (Exception e) {
            // Fehler beim Extrahieren - verwende Fallback
        }

        return LocalDateTime.now();
    }

    // ===== VERTIKALES ZOOM =====

    private void applyVerticalZoom() {
        // Zooms around the base midpoint. A base of 1.0..1.1 with zoom 2 gives 1.025..1.075.
        double baseRange = baseMaxPrice - baseMinPrice;
        if (baseRange <= 0) {
            minPrice = baseMinPrice;
            maxPrice = baseMaxPrice;
            return;
        }

        double zoom = verticalZoomFactor;
        if (zoom <= 0) zoom = 1.0;

        double mid = (baseMinPrice + baseMaxPrice) / 2.0;
        double adjusted = baseRange / zoom;
        if (adjusted <= 0) adjusted = baseRange;

        minPrice = mid - adjusted / 2.0;
        maxPrice = mid + adjusted / 2.0;

        // Non-finite or inverted results revert to the unzoomed base.
        if (!Double.isFinite(minPrice) || !Double.isFinite(maxPrice) || maxPrice <= minPrice) {
            minPrice = baseMinPrice;
            maxPrice = baseMaxPrice;
        }
    }

    /**
     * Setzt vertikalen Zoom relativ zu einem Mittelpunkt
     */
    public void setVerticalZoomAround(double newZoom, double anchorPrice) {
        // Clamps the factor to 0.1..10 and centres the window on the anchor instead of the base
        // midpoint. A base of 1.0..1.1, zoom 2 and anchor 1.09 give 1.065..1.115, which can reach
        // past the base. The next recalculate re-centres on the base midpoint.
        if (newZoom <= 0) newZoom = 1.0;
        verticalZoomFactor = Math.max(0.1, Math.min(10.0, newZoom));

        double b0 = baseMinPrice;
        double b1 = baseMaxPrice;

        // The negated comparison also catches NaN bounds. The range is recomputed once, and the
        // method gives up if it is still invalid.
        if (!(b1 > b0)) {
            recalculate();
            b0 = baseMinPrice;
            b1 = baseMaxPrice;
            if (!(b1 > b0)) return;
        }

        if (!Double.isFinite(anchorPrice)) {
            anchorPrice = (b0 + b1) / 2.0;
        }
        if (anchorPrice < b0) anchorPrice = b0;
        if (anchorPrice > b1) anchorPrice = b1;

        double rb = Math.max(1e-9, b1 - b0);
        double adjusted = rb / verticalZoomFactor;

        minPrice = anchorPrice - adjusted / 2.0;
        maxPrice = anchorPrice + adjusted / 2.0;
    }

    // ===== KOORDINATEN-KONVERTIERUNG =====

    public double priceToY(double price) {
        // Maps prices into the top 80% of the height, with maxPrice at y 0. For a height of 500
        // (usable 400), a range of 1.0..1.1 and a price of 1.075, the ratio is 0.25 and y is 100.
        // Results are clamped to the usable band.
        double h = controller.getChartHeight();
        if (h <= 0) h = 400.0;

        double usableHeight = h * 0.8;
        double range = maxPrice - minPrice;
        if (range <= 0) return usableHeight / 2.0;

        double ratio = (maxPrice - price) / range;
        double y = ratio * usableHeight;

        return Math.max(0.0, Math.min(usableHeight, y));
    }

    /**
     * Inverse of priceToY but unclamped, so y values below the usable band give prices under
     * minPrice.
     */
    public double yToPrice(double y) {
        double h = controller.getChartHeight();
        if (h <= 0) h = 400.0;

        double usableHeight = h * 0.8;
        double range = maxPrice - minPrice;
        if (range <= 0 || usableHeight <= 0) {
            return (maxPrice + minPrice) / 2.0;
        }

        return maxPrice - (y / usableHeight) * range;
    }

    /**
     * Places each index at the centre of its slot. A width of 810 without shift gives 800 usable
     * pixels; with 160 candles each slot is 5 pixels, so index startIndex+3 lands at 17.5.
     * Off-screen indices pile up at 0 or usableWidth because of the clamp.
     */
    public double indexToX(int index) {
        double w = controller.getChartWidth();
        if (w <= 0) w = 800.0;

        double usableWidth = w - RIGHT_PADDING_PIXELS;

        if (chartShiftEnabled) {
            usableWidth = usableWidth * (1.0 - chartShiftPercentage / 100.0);
        }

        if (visibleCandleCount <= 0) return 0.0;

        double cw = usableWidth / visibleCandleCount;
        double local = index - startIndex;
        double x = local * cw + cw / 2.0;

        return Math.max(0.0, Math.min(usableWidth, x));
    }

    /**
     * Rounds to the nearest slot. With slot width 5, x 17 gives 17/5−0.5 = 2.9, which rounds to 3.
     * The result is not clamped, so it can be negative or past the list.
     */
    public double xToIndex(double x) {
        double w = controller.getChartWidth();
        if (w <= 0) w = 800.0;

        double usableWidth = w - RIGHT_PADDING_PIXELS;

        if (chartShiftEnabled) {
            usableWidth = usableWidth * (1.0 - chartShiftPercentage / 100.0);
        }

        if (usableWidth <= 0) return startIndex;

        double candleWidth = usableWidth / Math.max(1, visibleCandleCount);
        int local = (int)Math.round(x / candleWidth - 0.5);

        return startIndex + local;
    }

    /**
     * Indices outside the list fall back to the current time.
     */
    public LocalDateTime getDateTimeForX(double x) {
        int index = (int)Math.round(xToIndex(x));
        List<Object> allCandles = new ArrayList<>(controller.getCompatibleCandleData());

        if (index >= 0 && index < allCandles.size()) {
            Object candle = allCandles.get(index);
            return extractDateTime(candle);
        }
        return LocalDateTime.now();
    }

    /**
     * Linear scan for the first exact LocalDateTime match; −1 means that no candle has this time.
     */
    public double getXForDateTime(LocalDateTime datetime) {
        List<Object> allCandles = new ArrayList<>(controller.getCompatibleCandleData());

        for (int i = 0; i < allCandles.size(); i++) {
            Object candle = allCandles.get(i);
            LocalDateTime candleTime = extractDateTime(candle);
            if (candleTime.equals(datetime)) {
                return indexToX(i);
            }
        }
        return -1;
    }

    // ===== SICHTBARER BEREICH =====

    public List<Object> getVisibleCandles() {
        List<Object> allCandles = new ArrayList<>(controller.getCompatibleCandleData());
        if (allCandles.isEmpty()) return new ArrayList<>();

        // Clamped independently of endIndex. If startIndex is past the data, s becomes the last
        // index and only that candle is returned.
        int s = Math.max(0, Math.min(startIndex, allCandles.size() - 1));
        int e = Math.max(s, Math.min(startIndex + visibleCandleCount, allCandles.size()));

        return new ArrayList<>(allCandles.subList(s, e));
    }

    /**
     * Never narrower than 2 pixels; 8 is used when the width or count is not positive.
     */
    public double getCandleWidth() {
        double w = controller.getChartWidth();
        if (w <= 0 || visibleCandleCount <= 0) return 8.0;

        double usableWidth = w - RIGHT_PADDING_PIXELS;

        if (chartShiftEnabled) {
            usableWidth = usableWidth * (1.0 - chartShiftPercentage / 100.0);
        }

        return Math.max(2, usableWidth / visibleCandleCount);
    }

    /**
     * Candle width divided by minutes per candle. H4 gives 240 minutes, so a 6-pixel candle gives
     * 0.025.
     */
    public double getPixelsPerMinute() {
        try {
            String timeframe = controller.getTimeframe();
            int minutes = parseMinutesFromTimeframe(timeframe);
            if (minutes <= 0) return 0.1;

            double candleWidth = getCandleWidth();
            return candleWidth / minutes;
        } catch (Exception e) {
            return 0.1;
        }
    }

    /**
     * "M15" gives 15 and "H4" gives 240. D and W return fixed values regardless of any suffix.
     * Unknown prefixes and unparsable numbers such as "M" alone give 15.
     */
    private int parseMinutesFromTimeframe(String timeframe) {
        if (timeframe == null || timeframe.isEmpty()) return 15;

        try {
            if (timeframe.startsWith("M")) {
                return Integer.parseInt(timeframe.substring(1));
            } else if (timeframe.startsWith("H")) {
                return Integer.parseInt(timeframe.substring(1)) * 60;
            } else if (timeframe.startsWith("D")) {
                return 1440;
            } else if (timeframe.startsWith("W")) {
                return 10080;
            }
        } catch (NumberFormatException e) {
            // Fehler beim Parsen - Default zurückgeben
        }

        return 15;
    }

    /**
     * Uses the same 80% height convention as priceToY, so it matches that mapping's slope.
     */
    public double getPixelsPerPriceUnit() {
        double priceRange = maxPrice - minPrice;
        double chartHeight = controller.getChartHeight();
        if (chartHeight <= 0) chartHeight = 400;

        double usableHeight = chartHeight * 0.8;

        if (priceRange <= 0 || usableHeight <= 0) {
            return 1.0;
        }

        return usableHeight / priceRange;
    }

    // ===== NAVIGATION =====

    public void scrollToLatest() {
        List<Object> allCandles = new ArrayList<>(controller.getCompatibleCandleData());
        if (allCandles.isEmpty()) return;

        // Shows the last full window, or everything from 0 when there are fewer candles than the
        // count.
        startIndex = Math.max(0, allCandles.size() - visibleCandleCount);
        recalculate();
    }

    public void zoomIn() {
        // Steps down by 10 but not below 50; 55 becomes 50. Counts already under 50 stay
        // unchanged, and then nothing is recalculated.
        int newCount = Math.max(Math.min(50, visibleCandleCount), visibleCandleCount - 10);
        if (newCount != visibleCandleCount) {
            visibleCandleCount = newCount;
            recalculate();
            controller.requestRedraw();
        }
    }

    public void zoomOut() {
        // Steps up by 10 but not above 300; 295 becomes 300. Counts already above 300 stay
        // unchanged.
        int newCount = Math.min(Math.max(300, visibleCandleCount), visibleCandleCount + 10);
        if (newCount != visibleCandleCount) {
            visibleCandleCount = newCount;
            recalculate();
            controller.requestRedraw();
        }
    }

    public void scrollLeft() {
        int newStartIndex = Math.max(0, startIndex - 10);
        if (newStartIndex != startIndex) {
            startIndex = newStartIndex;
            recalculate();
            controller.requestRedraw();
        }
    }

    public void scrollRight() {
        List<Object> allCandles = new ArrayList<>(controller.getCompatibleCandleData());
        // Caps the start so the window stays full at the right edge.
        int maxStartIndex = Math.max(0, allCandles.size() - visibleCandleCount);
        int newStartIndex = Math.min(maxStartIndex, startIndex + 10);

        if (newStartIndex != startIndex) {
            startIndex = newStartIndex;
            recalculate();
            controller.requestRedraw();
        }
    }

    // ===== BID/ASK UPDATE =====

    /**
     * Aktualisiert Bid/Ask-Preise für Viewport
     */
    public void updateBidAskPrices(double bid, double ask) {
        // Only stored; the values affect the view only through setDefaultRange, which runs when no
        // usable candles exist.
        this.currentBid = bid;
        this.currentAsk = ask;
    }

    /**
     * Aktualisiert Chart-Shift-Einstellungen
     */
    public void updateChartShift(boolean enabled, double percentage) {
        this.chartShiftEnabled = enabled;
        // The percentage is clamped to 5..50 on the calling thread. The recalculation and redraw
        // are queued to the JavaFX application thread.
        this.chartShiftPercentage = Math.max(5, Math.min(50, percentage));

        Platform.runLater(() -> {
            recalculate();
            controller.requestRedraw();
        });
    }

    // ===== PUBLIC GETTER UND SETTER =====

    public double getMinPrice() { return minPrice; }
    /**
     * Rejects NaN and infinities only, without any check against maxPrice. The next recalculate or
     * zoom overwrites the value.
     */
    public void setMinPrice(double minPrice) {
        if (!Double.isNaN(minPrice) && !Double.isInfinite(minPrice)) {
            this.minPrice = minPrice;
        }
    }

    public double getMaxPrice() { return maxPrice; }
    public void setMaxPrice(double maxPrice) {
        if (!Double.isNaN(maxPrice) && !Double.isInfinite(maxPrice)) {
            this.maxPrice = maxPrice;
        }
    }

    public double getVerticalZoomFactor() { return verticalZoomFactor; }
    /**
     * Accepts values in (0, 10]. Unlike setVerticalZoomAround there is no 0.1 lower bound, and the
     * window re-centres on the base midpoint.
     */
    public void setVerticalZoomFactor(double zoomFactor) {
        if (zoomFactor > 0 && zoomFactor <= 10.0) {
            this.verticalZoomFactor = zoomFactor;
            applyVerticalZoom();
            controller.requestRedraw();
        }
    }

    public boolean isHasCustomZoom() { return hasCustomZoom; }
    public void setHasCustomZoom(boolean hasCustomZoom) { this.hasCustomZoom = hasCustomZoom; }

    public int getStartIndex() { return startIndex; }
    /**
     * Negative values are ignored; recalculate pulls a start past the data back to the last full
     * window.
     */
    public void setStartIndex(int startIndex) {
        if (startIndex >= 0) {
            this.startIndex = startIndex;
            recalculate();
            controller.requestRedraw();
        }
    }

    public int getEndIndex() { return endIndex; }

    public int getVisibleCandleCount() { return visibleCandleCount; }
    /**
     * Accepts 1..500 candles, which is wider than the 50..300 band that zoomIn/zoomOut step
     * within.
     */
    public void setVisibleCandleCount(int visibleCandleCount) {
        if (visibleCandleCount > 0 && visibleCandleCount <= 500) {
            this.visibleCandleCount = visibleCandleCount;
            recalculate();
            controller.requestRedraw();
        }
    }

    public double getPriceRange() { return maxPrice - minPrice; }

    public boolean isChartShiftEnabled() { return chartShiftEnabled; }
    public double getChartShiftPercentage() { return chartShiftPercentage; }

    public double getCurrentBid() { return currentBid; }
    public double getCurrentAsk() { return currentAsk; }
}
