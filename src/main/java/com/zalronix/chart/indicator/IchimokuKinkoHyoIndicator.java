/*
 * Computes the five Ichimoku lines from a candle list and paints them on the price chart.
 * calculate rebuilds every line from scratch into its own list, each list starting at the first
 * candle its window fills, and stores the combined range of all five in the inherited minValue and
 * maxValue. draw, the kumo checks and the value lookups turn an absolute candle index into a list
 * index using the line's period, and for the spans also displacement, while the crossover checks
 * read only the last two entries. Setters and applySettings only mark the indicator stale, so
 * calculate must run again before the lists reflect new periods.
 */
package com.zalronix.chart.indicator;

import com.zalronix.chart.data.CandleData;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class IchimokuKinkoHyoIndicator extends Indicator {

    /**
     * tenkanPeriod, kijunPeriod and senkouBPeriod are window lengths in candles: entry k of the
     * matching list is the midpoint of the high and low over the window that ends at candle k +
     * period - 1.
     */
    private int tenkanPeriod = 9;
    private int kijunPeriod = 26;
    private int senkouBPeriod = 52;
    /**
     * Number of bars the spans are drawn ahead and the chikou is drawn behind; it also shifts the
     * candle index in the kumo checks.
     */
    private int displacement = 26;

    private Color tenkanColor = Color.RED;
    private Color kijunColor = Color.BLUE;
    private Color chikouColor = Color.LIME;
    private Color senkouAColor = Color.GREEN;
    private Color senkouBColor = Color.RED;

    /**
     * Holds a copy of tenkanValues after each calculate and is what getValues returns.
     */
    private List<Double> values = new ArrayList<>();
    private List<Double> tenkanValues = new ArrayList<>();
    private List<Double> kijunValues = new ArrayList<>();
    private List<Double> senkouAValues = new ArrayList<>();
    private List<Double> senkouBValues = new ArrayList<>();
    /**
     * One close per candle, so its index equals the candle index.
     */
    private List<Double> chikouValues = new ArrayList<>();

    public IchimokuKinkoHyoIndicator() {
        super("ICHIMOKU", "Ichimoku Kinko Hyo", IndicatorType.ON_PRICE_CHART);
    }

    /**
     * Values are stored as given, without the greater-than-zero check the setters apply.
     */
    public IchimokuKinkoHyoIndicator(int tenkanPeriod, int kijunPeriod, int senkouBPeriod, int displacement) {
        this();
        this.tenkanPeriod = tenkanPeriod;
        this.kijunPeriod = kijunPeriod;
        this.senkouBPeriod = senkouBPeriod;
        this.displacement = displacement;
    }

    @Override
    public void calculate(List<CandleData> data) {
        // Every list is cleared first, so a run that stops at the size check keeps no results from
        // an earlier run.
        values.clear();
        tenkanValues.clear();
        kijunValues.clear();
        senkouAValues.clear();
        senkouBValues.clear();
        chikouValues.clear();

        // Fewer candles than senkouBPeriod leave every list empty, and calculated is reset to
        // false; draw then returns early because tenkanValues is empty.
        if (data.size() < senkouBPeriod) {
            calculated = false;
            return;
        }

        // Worked sizes for 100 candles with default periods: tenkan 92 entries, kijun 75, span A
        // 75, span B 49, chikou 100.
        calculateTenkanSen(data);

        calculateKijunSen(data);

        // Span A must run after tenkan and kijun because it is built only from their lists.
        calculateSenkouSpanA();

        calculateSenkouSpanB(data);

        calculateChikouSpan(data);

        values.addAll(tenkanValues);

        // minValue and maxValue end up spanning all five lists, not just the tenkan entries copied
        // into values.
        updateMinMaxValues();
        calculated = true;
        lastCalculation = LocalDateTime.now();
    }

    private void calculateTenkanSen(List<CandleData> data) {
        // Starts at the first candle with a full window; for tenkanPeriod 9, i = 8 averages the
        // high and low of candles 0 to 8 into entry 0.
        for (int i = tenkanPeriod - 1; i < data.size(); i++) {
            double high9 = findHighestLocal(data, i - tenkanPeriod + 1, i);
            double low9 = findLowestLocal(data, i - tenkanPeriod + 1, i);
            tenkanValues.add((high9 + low9) / 2);
        }
    }

    /**
     * Same windowing with kijunPeriod, so with defaults entry k belongs to candle k + 25.
     */
    private void calculateKijunSen(List<CandleData> data) {
        for (int i = kijunPeriod - 1; i < data.size(); i++) {
            double high26 = findHighestLocal(data, i - kijunPeriod + 1, i);
            double low26 = findLowestLocal(data, i - kijunPeriod + 1, i);
            kijunValues.add((high26 + low26) / 2);
        }
    }

    private void calculateSenkouSpanA() {
        // Tenkan has more entries than kijun when tenkanPeriod < kijunPeriod, so tenkan is read at
        // an offset that makes span A at i pair tenkan and kijun for candle i + kijunPeriod - 1.
        int tenkanOffset = kijunPeriod - tenkanPeriod;
        
        // With tenkanPeriod 30 and kijunPeriod 26 the offset is -4, so i starts at 4 and kijun
        // entry 4 (candle 29) pairs with tenkan entry 0 (candle 29); the loop stops as soon as
        // either list runs out.
        for (int i = Math.max(0, -tenkanOffset); i < kijunValues.size() && i + tenkanOffset < tenkanValues.size(); i++) {
            double spanA = (tenkanValues.get(i + tenkanOffset) + kijunValues.get(i)) / 2;
            senkouAValues.add(spanA);
        }
    }

    private void calculateSenkouSpanB(List<CandleData> data) {
        // With fewer than senkouBPeriod candles this loop would add nothing; calculate returns
        // before reaching it in that case.
        for (int i = senkouBPeriod - 1; i < data.size(); i++) {
            double high52 = findHighestLocal(data, i - senkouBPeriod + 1, i);
            double low52 = findLowestLocal(data, i - senkouBPeriod + 1, i);
            senkouBValues.add((high52 + low52) / 2);
        }
    }

    /**
     * Stores raw closes with no shift; displacement is applied only when drawing.
     */
    private void calculateChikouSpan(List<CandleData> data) {
        for (int i = 0; i < data.size(); i++) {
            chikouValues.add(data.get(i).getClose());
        }
    }

    /**
     * Starting from -Double.MAX_VALUE means a window whose highs are all zero or negative returns
     * the real high.
     */
    private double findHighestLocal(List<CandleData> data, int start, int end) {
        // The loop also stops at the end of data, so an end past the last candle is cut short, and
        // a range with no candles returns -Double.MAX_VALUE.
        double highest = -Double.MAX_VALUE;
        for (int i = start; i <= end && i < data.size(); i++) {
            highest = Math.max(highest, data.get(i).getHigh());
        }
        return highest;
    }

    /**
     * Mirrors findHighestLocal with lows; a range with no candles returns Double.MAX_VALUE.
     */
    private double findLowestLocal(List<CandleData> data, int start, int end) {
        double lowest = Double.MAX_VALUE;
        for (int i = start; i <= end && i < data.size(); i++) {
            lowest = Math.min(lowest, data.get(i).getLow());
        }
        return lowest;
    }

    /**
     * Overloads the inherited updateMinMaxValues(List) rather than calling it: it starts from
     * opposite extremes and widens over all five lists, without that method's NaN and infinity
     * filtering.
     */
    private void updateMinMaxValues() {
        minValue = Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;
        
        updateMinMax(tenkanValues);
        updateMinMax(kijunValues);
        updateMinMax(senkouAValues);
        updateMinMax(senkouBValues);
        updateMinMax(chikouValues);
    }
    
    /**
     * Only ever widens the range, so lists can be folded in one after another; an empty list
     * leaves it unchanged.
     */
    private void updateMinMax(List<Double> valueList) {
        for (double value : valueList) {
            if (value < minValue) {
                minValue = value;
            }
            if (value > maxValue) {
                maxValue = value;
            }
        }
    }

    @Override
    public void draw(GraphicsContext gc, double width, double height,
                    int startIndex, int endIndex, double startX,
                    List<CandleData> visibleData, double minPrice, double maxPrice) {

        // Nothing is drawn until calculate has produced tenkan entries, and the visibleData check
        // also keeps candleWidth from dividing by zero.
        if (tenkanValues.isEmpty() || visibleData.isEmpty()) return;

        // visibleData is taken to start at absolute candle startIndex; each visible bar i gets a
        // slot candleWidth wide, and the line helpers add their own offset to reach list entries.
        double priceRange = maxPrice - minPrice;
        double candleWidth = width / visibleData.size();

        // Spans are stroked first, so tenkan, kijun and chikou are painted over them.
        drawSenkouSpans(gc, width, height, visibleData, startIndex, candleWidth, minPrice, priceRange);

        drawTenkanSen(gc, width, height, visibleData, startIndex, candleWidth, minPrice, priceRange);

        drawKijunSen(gc, width, height, visibleData, startIndex, candleWidth, minPrice, priceRange);

        drawChikouSpan(gc, width, height, visibleData, startIndex, candleWidth, minPrice, priceRange);
    }

    private void drawSenkouSpans(GraphicsContext gc, double width, double height,
                                List<CandleData> visibleData, int startIndex, double candleWidth,
                                double minPrice, double priceRange) {
        
        // Span A entry 0 belongs to candle kijunPeriod - 1 and is plotted displacement bars later;
        // with defaults the offset is 51, so the visible bar at candle 60 shows entry 9, computed
        // at candle 34.
        drawLine(gc, senkouAValues, senkouAColor, width, height, visibleData, 
                startIndex, candleWidth, minPrice, priceRange, kijunPeriod - 1 + displacement);

        // With defaults the offset is 77: entry 0 was computed at candle 51 and is shown at candle
        // 77.
        drawLine(gc, senkouBValues, senkouBColor, width, height, visibleData, 
                startIndex, candleWidth, minPrice, priceRange, senkouBPeriod - 1 + displacement);

    }

    private void drawTenkanSen(GraphicsContext gc, double width, double height,
                              List<CandleData> visibleData, int startIndex, double candleWidth,
                              double minPrice, double priceRange) {
        // Offset tenkanPeriod - 1 places each entry under the candle that closes its window.
        drawLine(gc, tenkanValues, tenkanColor, width, height, visibleData, 
                startIndex, candleWidth, minPrice, priceRange, tenkanPeriod - 1);
    }

    private void drawKijunSen(GraphicsContext gc, double width, double height,
                             List<CandleData> visibleData, int startIndex, double candleWidth,
                             double minPrice, double priceRange) {
        drawLine(gc, kijunValues, kijunColor, width, height, visibleData, 
                startIndex, candleWidth, minPrice, priceRange, kijunPeriod - 1);
    }

    private void drawChikouSpan(GraphicsContext gc, double width, double height,
                               List<CandleData> visibleData, int startIndex, double candleWidth,
                               double minPrice, double priceRange) {
        if (chikouValues.isEmpty()) return;

        // Chikou is stroked at width 1, thinner than the 1.5 used by drawLine.
        gc.setStroke(chikouColor);
        gc.setLineWidth(1);

        double prevX = 0, prevY = 0;
        boolean first = true;

        for (int i = 0; i < visibleData.size(); i++) {
            // Adding displacement reads the close from a later candle, so each close shows
            // displacement bars to the left of its own candle.
            int dataIndex = startIndex + i + displacement;
            if (dataIndex >= 0 && dataIndex < chikouValues.size()) {
                double chikouValue = chikouValues.get(dataIndex);
                double x = i * candleWidth + candleWidth / 2;
                double y = height - ((chikouValue - minPrice) / priceRange) * height;

                if (!first) {
                    gc.strokeLine(prevX, prevY, x, y);
                }

                prevX = x;
                prevY = y;
                first = false;
            }
        }
    }

    private void drawLine(GraphicsContext gc, List<Double> lineValues, Color color,
                         double width, double height, List<CandleData> visibleData,
                         int startIndex, double candleWidth, double minPrice, 
                         double priceRange, int offset) {
        
        if (lineValues.isEmpty()) return;

        gc.setStroke(color);
        gc.setLineWidth(1.5);

        double prevX = 0, prevY = 0;
        // first keeps the first valid point from being joined to (0, 0); after it, each valid
        // point is joined to the one before.
        boolean first = true;

        for (int i = 0; i < visibleData.size(); i++) {
            // Bars whose list index falls before entry 0 or past the last entry are skipped; since
            // dataIndex rises with i, the drawn points form one unbroken run.
            int dataIndex = startIndex + i - offset;
            if (dataIndex >= 0 && dataIndex < lineValues.size()) {
                double lineValue = lineValues.get(dataIndex);
                double x = i * candleWidth + candleWidth / 2;
                // Maps price to canvas height with minPrice at the bottom: minPrice 100, maxPrice
                // 200, height 400 and a value of 150 give y = 200.
                double y = height - ((lineValue - minPrice) / priceRange) * height;

                if (!first) {
                    gc.strokeLine(prevX, prevY, x, y);
                }

                prevX = x;
                prevY = y;
                first = false;
            }
        }
    }

    /**
     * True only on the bar where tenkan moves from at or below kijun to above it: previous 10 vs
     * 10 and current 11 vs 10 give true, while 11 vs 10 on both bars gives false.
     */
    public boolean isBullishSignal() {
        if (tenkanValues.isEmpty() || kijunValues.isEmpty()) {
            return false;
        }

        // Both lists are read from their ends, so the compared tenkan and kijun belong to the
        // same candles.
        int minLength = Math.min(tenkanValues.size(), kijunValues.size());
        int lastIndex = minLength - 1;

        // At least two entries are needed in both lists to compare a previous bar with the current
        // one.
        if (lastIndex < 1) {
            return false;
        }

        double currentTenkan = tenkanValues.get(tenkanValues.size() - 1);
        double currentKijun = kijunValues.get(kijunValues.size() - 1);
        double prevTenkan = tenkanValues.get(tenkanValues.size() - 2);
        double prevKijun = kijunValues.get(kijunValues.size() - 2);

        return (currentTenkan > currentKijun) && (prevTenkan <= prevKijun);
    }

    /**
     * Mirror of isBullishSignal: true only when tenkan falls from at or above kijun to below it.
     */
    public boolean isBearishSignal() {
        if (tenkanValues.isEmpty() || kijunValues.isEmpty()) {
            return false;
        }

        int minLength = Math.min(tenkanValues.size(), kijunValues.size());
        int lastIndex = minLength - 1;

        if (lastIndex < 1) {
            return false;
        }

        double currentTenkan = tenkanValues.get(tenkanValues.size() - 1);
        double currentKijun = kijunValues.get(kijunValues.size() - 1);
        double prevTenkan = tenkanValues.get(tenkanValues.size() - 2);
        double prevKijun = kijunValues.get(kijunValues.size() - 2);

        return (currentTenkan < currentKijun) && (prevTenkan >= prevKijun);
    }

    /**
     * The close must be strictly above the higher of the two spans; a close equal to that top edge
     * returns false.
     */
    public boolean isPriceAboveKumo(List<CandleData> data, int currentIndex) {
        if (senkouAValues.isEmpty() || senkouBValues.isEmpty()) {
            return false;
        }

        // Maps a candle index, shifted back by displacement, to span A and span B list indices
        // using each span's own starting candle.
        int kumoIndex = currentIndex - displacement - kijunPeriod + 1;
        int kumoBIndex = currentIndex - displacement - senkouBPeriod + 1;
        // With defaults and currentIndex 100, kumoIndex is 49 and kumoBIndex is 23, both entries
        // computed at candle 74; an index too early or too late for either span returns false
        // instead of throwing.
        if (kumoIndex < 0 || kumoBIndex < 0 || kumoIndex >= senkouAValues.size() || kumoBIndex >= senkouBValues.size()) {
            return false;
        }

        // data is read directly, so it must be the series calculate ran on for the indices to line
        // up; an index past its end returns false.
        if (currentIndex >= data.size()) {
            return false;
        }

        double currentPrice = data.get(currentIndex).getClose();
        double senkouA = senkouAValues.get(kumoIndex);
        double senkouB = senkouBValues.get(kumoBIndex);

        return currentPrice > Math.max(senkouA, senkouB);
    }

    /**
     * The close must be strictly below the lower of the two spans; the index mapping and bounds
     * checks match isPriceAboveKumo.
     */
    public boolean isPriceBelowKumo(List<CandleData> data, int currentIndex) {
        if (senkouAValues.isEmpty() || senkouBValues.isEmpty()) {
            return false;
        }

        int kumoIndex = currentIndex - displacement - kijunPeriod + 1;
        int kumoBIndex = currentIndex - displacement - senkouBPeriod + 1;
        if (kumoIndex < 0 || kumoBIndex < 0 || kumoIndex >= senkouAValues.size() || kumoBIndex >= senkouBValues.size()) {
            return false;
        }

        if (currentIndex >= data.size()) {
            return false;
        }

        double currentPrice = data.get(currentIndex).getClose();
        double senkouA = senkouAValues.get(kumoIndex);
        double senkouB = senkouBValues.get(kumoBIndex);

        return currentPrice < Math.min(senkouA, senkouB);
    }

    @Override
    public String getValueAt(int index) {
        // index is an absolute candle index; with tenkanPeriod 9, index 8 reads entry 0 and
        // anything below 8 returns N/A.
        int tenkanIndex = index - (tenkanPeriod - 1);
        if (tenkanIndex >= 0 && tenkanIndex < tenkanValues.size()) {
            return formatValue(tenkanValues.get(tenkanIndex));
        }
        return "N/A";
    }

    @Override
    public Map<String, String> getAllValuesAt(int index) {
        // Only Tenkan and Kijun are reported, and a key is left out when its line has no entry at
        // index, so the map can be empty.
        Map<String, String> allValues = new HashMap<>();
        
        int tenkanIndex = index - (tenkanPeriod - 1);
        if (tenkanIndex >= 0 && tenkanIndex < tenkanValues.size()) {
            allValues.put("Tenkan", formatValue(tenkanValues.get(tenkanIndex)));
        }

        int kijunIndex = index - (kijunPeriod - 1);
        if (kijunIndex >= 0 && kijunIndex < kijunValues.size()) {
            allValues.put("Kijun", formatValue(kijunValues.get(kijunIndex)));
        }

        return allValues;
    }

    @Override
    public Indicator createCopy() {
        // The new instance has empty lists and calculated false, so it must be calculated before
        // it draws or reports values.
        IchimokuKinkoHyoIndicator copy = new IchimokuKinkoHyoIndicator(tenkanPeriod, kijunPeriod, senkouBPeriod, displacement);
        copy.tenkanColor = this.tenkanColor;
        copy.kijunColor = this.kijunColor;
        copy.chikouColor = this.chikouColor;
        copy.senkouAColor = this.senkouAColor;
        copy.senkouBColor = this.senkouBColor;
        copy.visible = this.visible;
        copy.precision = this.precision;
        return copy;
    }

    @Override
    public void applySettings(Map<String, Object> settings) {
        // Only Integer values reach the period setters and only Boolean reaches visible; other
        // types are ignored, each setter rejects zero or less, and whole-number strings from
        // loadFromProperties arrive here as Integer.
        if (settings.containsKey("tenkanPeriod")) {
            Object period = settings.get("tenkanPeriod");
            if (period instanceof Integer) {
                setTenkanPeriod((Integer) period);
            }
        }
        if (settings.containsKey("kijunPeriod")) {
            Object period = settings.get("kijunPeriod");
            if (period instanceof Integer) {
                setKijunPeriod((Integer) period);
            }
        }
        if (settings.containsKey("senkouBPeriod")) {
            Object period = settings.get("senkouBPeriod");
            if (period instanceof Integer) {
                setSenkouBPeriod((Integer) period);
            }
        }
        if (settings.containsKey("displacement")) {
            Object disp = settings.get("displacement");
            if (disp instanceof Integer) {
                setDisplacement((Integer) disp);
            }
        }
        if (settings.containsKey("visible")) {
            Object visible = settings.get("visible");
            if (visible instanceof Boolean) {
                setVisible((Boolean) visible);
            }
        }
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("tenkanPeriod", tenkanPeriod);
        settings.put("kijunPeriod", kijunPeriod);
        settings.put("senkouBPeriod", senkouBPeriod);
        settings.put("displacement", displacement);
        settings.put("visible", visible);
        return settings;
    }

    @Override
    public boolean requiresVolumeData() {
        return false;
    }

    @Override
    public int getRequiredHistorySize() {
        // Matches the size check in calculate, so the inherited canCalculate accepts exactly the
        // candle counts calculate will process.
        return senkouBPeriod;
    }

    public int getTenkanPeriod() { return tenkanPeriod; }
    /**
     * Positive values only; a change clears values and marks the indicator stale, while the other
     * line lists keep their old contents until calculate runs again.
     */
    public void setTenkanPeriod(int tenkanPeriod) {
        if (tenkanPeriod > 0) {
            this.tenkanPeriod = tenkanPeriod;
            values.clear();
            invalidate();
        }
    }

    public int getKijunPeriod() { return kijunPeriod; }
    public void setKijunPeriod(int kijunPeriod) {
        if (kijunPeriod > 0) {
            this.kijunPeriod = kijunPeriod;
            values.clear();
            invalidate();
        }
    }

    public int getSenkouBPeriod() { return senkouBPeriod; }
    public void setSenkouBPeriod(int senkouBPeriod) {
        if (senkouBPeriod > 0) {
            this.senkouBPeriod = senkouBPeriod;
            values.clear();
            invalidate();
        }
    }

    public int getDisplacement() { return displacement; }
    /**
     * Zero is rejected along with negative values, as in the period setters.
     */
    public void setDisplacement(int displacement) {
        if (displacement > 0) {
            this.displacement = displacement;
            values.clear();
            invalidate();
        }
    }

    /**
     * Each line getter returns a fresh copy, so callers cannot alter the indicator's lists through
     * it.
     */
    public List<Double> getTenkanValues() { return new ArrayList<>(tenkanValues); }
    public List<Double> getKijunValues() { return new ArrayList<>(kijunValues); }
    public List<Double> getSenkouAValues() { return new ArrayList<>(senkouAValues); }
    public List<Double> getSenkouBValues() { return new ArrayList<>(senkouBValues); }
    public List<Double> getChikouValues() { return new ArrayList<>(chikouValues); }

    public double getCurrentValue() {
        // Returns 0 before any calculation, which cannot be told apart from a real tenkan of 0.
        return tenkanValues.isEmpty() ? 0 : tenkanValues.get(tenkanValues.size() - 1);
    }

    public double getPreferredHeight() {
        return 0;
    }
    
    /**
     * Returns the list field itself, not a copy, holding the tenkan entries from the last
     * calculate.
     */
    public List<Double> getValues() {
        return values;
    }
}
