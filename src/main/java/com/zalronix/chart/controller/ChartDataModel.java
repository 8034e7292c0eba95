/*
 * Holds a candle series in a copy-on-write list, along with symbol, timeframe and live-data
 * labels, so readers on other threads can take snapshots while candles are appended or the last
 * one is replaced. Every read that returns a list hands out a fresh ArrayList copy. Index-based
 * lookups clamp or return null instead of throwing. The range analytics build on getRange, so they
 * share its clamping and return zero for an empty series.
 */
package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores and manages OHLCV candlestick data.
 */
public class ChartDataModel {
    
    /**
     * Each write copies the backing array, which keeps iteration and subList reads consistent but
     * makes every append cost time proportional to the series length.
     */
    private final CopyOnWriteArrayList<CandleData> data;
    private String symbol;
    private String timeframe;
    private boolean isLiveData;

    public ChartDataModel() {
        this.data = new CopyOnWriteArrayList<>();
        // Defaults that hold until a setter is called; the setters' null fallbacks are different
        // values ("UNKNOWN" and "M1").
        this.symbol = "EURUSD";
        this.timeframe = "M15";
        this.isLiveData = false;
    }

    // ==================== DATA MANAGEMENT ====================

    public void addCandle(CandleData candle) {
        if (candle != null) {
            data.add(candle);
        }
    }

    public void addCandles(List<CandleData> candles) {
        if (candles != null && !candles.isEmpty()) {
            data.addAll(candles);
        }
    }

    public void setData(List<CandleData> candles) {
        // Clear and addAll are separate writes, so a concurrent reader can briefly see an empty
        // series between them.
        data.clear();
        if (candles != null && !candles.isEmpty()) {
            data.addAll(candles);
        }
    }

    public List<CandleData> getData() {
        return new ArrayList<>(data);
    }

    public int size() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public CandleData getCandle(int index) {
        if (index >= 0 && index < data.size()) {
            return data.get(index);
        }
        return null;
    }

    public CandleData getLastCandle() {
        // The size read and the get are not atomic. If a clear runs between them, the list was
        // empty at that moment, so null is returned.
        try {
            int size = data.size();
            return size == 0 ? null : data.get(size - 1);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public CandleData getFirstCandle() {
        return data.isEmpty() ? null : data.get(0);
    }

    public List<CandleData> getRange(int fromIndex, int toIndex) {
        if (data.isEmpty()) {
            return new ArrayList<>();
        }

        // Clamps both ends: with 100 candles, (-5, 150) returns all 100, (120, 130) returns only
        // the last candle, and (10, 5) returns an empty list because safeTo never falls below
        // safeFrom.
        int safeFrom = Math.max(0, Math.min(fromIndex, data.size() - 1));
        int safeTo = Math.max(safeFrom, Math.min(toIndex, data.size()));

        return new ArrayList<>(data.subList(safeFrom, safeTo));
    }

    public void updateLastCandle(CandleData candle) {
        if (candle != null && !data.isEmpty()) {
            // Replaces rather than merges, so the caller passes the whole updated candle; on an
            // empty series the call does nothing.
            data.set(data.size() - 1, candle);
        }
    }

    public void clear() {
        data.clear();
    }

    // ==================== ANALYTICS ====================

    public double getHighestPrice(int fromIndex, int toIndex) {
        // An empty range yields 0.0 here, and the two methods below likewise return zero.
        return getRange(fromIndex, toIndex)
                .stream()
                .mapToDouble(CandleData::getHigh)
                .max()
                .orElse(0.0);
    }

    public double getLowestPrice(int fromIndex, int toIndex) {
        return getRange(fromIndex, toIndex)
                .stream()
                .mapToDouble(CandleData::getLow)
                .min()
                .orElse(0.0);
    }

    public long getHighestVolume(int fromIndex, int toIndex) {
        return getRange(fromIndex, toIndex)
                .stream()
                .mapToLong(CandleData::getVolume)
                .max()
                .orElse(0);
    }

    // ==================== GETTERS/SETTERS ====================

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol != null ? symbol : "UNKNOWN";
    }

    public String getTimeframe() {
        return timeframe;
    }

    public void setTimeframe(String timeframe) {
        this.timeframe = timeframe != null ? timeframe : "M1";
    }

    public boolean isLiveData() {
        return isLiveData;
    }

    public void setLiveData(boolean liveData) {
        this.isLiveData = liveData;
    }

    public String getInfo() {
        return String.format(
                "Symbol: %s, Timeframe: %s, Candles: %d, Live: %s",
                symbol, timeframe, data.size(), isLiveData ? "Yes" : "No"
        );
    }
}
