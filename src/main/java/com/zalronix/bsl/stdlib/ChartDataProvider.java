/*
 * Declares what a host must supply to the built-ins: symbol and quote facts, per-bar OHLCV values
 * and times addressed by shift, bar lookup, named chart objects, chart control, and indicator
 * buffers with styling. The interface holds no state; every value comes from the implementation.
 */
package com.zalronix.bsl.stdlib;

import java.time.LocalDateTime;

/**
 * Interface for supplying market data to the BS Language time series built-ins.
 * Also provides methods for technical analysis, chart objects and indicators.
 */
public interface ChartDataProvider {
    // Basic chart data
    String getSymbol();

    int getTimeframe();
    double getPoint();
    int getDigits();
    double getBid();
    double getAsk();
    double getSpread();
    int getBarsCount();

    // OHLCV data
    double getOpen(int shift);
    double getHigh(int shift);
    double getLow(int shift);
    double getClose(int shift);
    long   getVolume(int shift);
    long   getTime(int shift);
    LocalDateTime getTimeAsDateTime(int shift);

    // Technical analysis functions
    int iBarShift(long time, boolean exact);
    int iHighest(int volumeType, int count, int start);
    int iLowest(int volumeType, int count, int start);

    // Object manipulation functions
    boolean objectCreate(String name, int type, int window, long time1, double price1, long time2, double price2);
    boolean objectDelete(String name);
    int objectFind(String name);
    /**
     * Properties are written through three setters chosen by value type, each keyed by name and
     * propId; reads come back through objectGet as a double or objectGetString as text.
     */
    boolean objectSet(String name, int propId, long value);
    boolean objectSetDouble(String name, int propId, double value);
    boolean objectSetString(String name, int propId, String value);
    double objectGet(String name, int propId);
    String objectGetString(String name, int propId);
    boolean objectSetText(String name, String text, int fontSize, String fontName, int color);
    int objectsTotal();
    String objectName(int index);
    int objectsDeleteAll(String prefix);
    
    // Control functions
    void chartRedraw();
    void chartComment(String str);
    long chartId();

    // Indicator management functions
    void setIndicatorValue(int bufferIndex, int shift, double value);
    /**
     * Takes the same bufferIndex and shift pair, in the same order, as setIndicatorValue.
     */
    double getIndicatorValue(int bufferIndex, int shift);
    void setIndexStyle(int bufferIndex, int style, int drawType, int arrowCode, int color);
    void setIndexLabel(int bufferIndex, String label);
    String indicatorShortName();
    /**
     * The no-argument overload returns the short name; this one-argument form sets it.
     */
    void indicatorShortName(String name);
    void indicatorDigits(int digits);
}
