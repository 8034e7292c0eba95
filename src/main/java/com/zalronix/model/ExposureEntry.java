/*
 * One symbol's aggregated exposure, held as JavaFX properties so bindings and listeners see every
 * change made through the setters. The short constructor fills only symbol, net volume, position
 * type and profit/loss and zeroes the other four; the long one sets all eight. Nothing ties the
 * values together: net volume is not computed from buy and sell volume, and the percentage is
 * stored as given.
 */
package com.zalronix.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Exposure entry representing aggregated position exposure by symbol
 */
public class ExposureEntry {

    /**
     * Every property field is final, so each property object is created once and anything bound to
     * it stays attached; only its value changes.
     */
    private final StringProperty symbol;
    private final DoubleProperty netVolume;
    private final StringProperty netPositionType;
    private final DoubleProperty netProfitLoss;
    private final DoubleProperty buyVolume;
    private final DoubleProperty sellVolume;
    private final IntegerProperty tradesCount;
    private final DoubleProperty percentageOfTotal;

    // Constructor
    public ExposureEntry(String symbol, double netVolume, String netPositionType,
                         double netProfitLoss) {
        this.symbol = new SimpleStringProperty(symbol);
        this.netVolume = new SimpleDoubleProperty(netVolume);
        this.netPositionType = new SimpleStringProperty(netPositionType);
        this.netProfitLoss = new SimpleDoubleProperty(netProfitLoss);
        // With this constructor, buy and sell volume, trade count and percentage all start at
        // zero; callers must set them afterwards, and toString shows trades=0 until then.
        this.buyVolume = new SimpleDoubleProperty(0.0);
        this.sellVolume = new SimpleDoubleProperty(0.0);
        this.tradesCount = new SimpleIntegerProperty(0);
        this.percentageOfTotal = new SimpleDoubleProperty(0.0);
    }

    /**
     * Arguments map one-to-one to properties in field order, and percentageOfTotal is stored
     * exactly as passed, in whatever scale the caller uses.
     */
    public ExposureEntry(String symbol, double netVolume, String netPositionType,
                         double netProfitLoss, double buyVolume, double sellVolume,
                         int tradesCount, double percentageOfTotal) {
        this.symbol = new SimpleStringProperty(symbol);
        this.netVolume = new SimpleDoubleProperty(netVolume);
        this.netPositionType = new SimpleStringProperty(netPositionType);
        this.netProfitLoss = new SimpleDoubleProperty(netProfitLoss);
        this.buyVolume = new SimpleDoubleProperty(buyVolume);
        this.sellVolume = new SimpleDoubleProperty(sellVolume);
        this.tradesCount = new SimpleIntegerProperty(tradesCount);
        this.percentageOfTotal = new SimpleDoubleProperty(percentageOfTotal);
    }

    // Getters and Property methods

    public String getSymbol() { return symbol.get(); }
    /**
     * Each setter writes through the property, so listeners and bindings on it are notified rather
     * than bypassed.
     */
    public void setSymbol(String symbol) { this.symbol.set(symbol); }
    /**
     * Returning the property object itself lets callers bind to it or add listeners, not just read
     * a snapshot.
     */
    public StringProperty symbolProperty() { return symbol; }

    public double getNetVolume() { return netVolume.get(); }
    public void setNetVolume(double netVolume) { this.netVolume.set(netVolume); }
    public DoubleProperty netVolumeProperty() { return netVolume; }

    public String getNetPositionType() { return netPositionType.get(); }
    public void setNetPositionType(String netPositionType) { this.netPositionType.set(netPositionType); }
    public StringProperty netPositionTypeProperty() { return netPositionType; }

    public double getNetProfitLoss() { return netProfitLoss.get(); }
    public void setNetProfitLoss(double netProfitLoss) { this.netProfitLoss.set(netProfitLoss); }
    public DoubleProperty netProfitLossProperty() { return netProfitLoss; }

    public double getBuyVolume() { return buyVolume.get(); }
    public void setBuyVolume(double buyVolume) { this.buyVolume.set(buyVolume); }
    public DoubleProperty buyVolumeProperty() { return buyVolume; }

    public double getSellVolume() { return sellVolume.get(); }
    public void setSellVolume(double sellVolume) { this.sellVolume.set(sellVolume); }
    public DoubleProperty sellVolumeProperty() { return sellVolume; }

    public int getTradesCount() { return tradesCount.get(); }
    public void setTradesCount(int tradesCount) { this.tradesCount.set(tradesCount); }
    public IntegerProperty tradesCountProperty() { return tradesCount; }

    public double getPercentageOfTotal() { return percentageOfTotal.get(); }
    public void setPercentageOfTotal(double percentageOfTotal) { this.percentageOfTotal.set(percentageOfTotal); }
    public DoubleProperty percentageOfTotalProperty() { return percentageOfTotal; }

    // toString method for debugging
    @Override
    public String toString() {
        // Volume and P/L are formatted to two decimals with the default locale, so 1.5 prints as
        // 1.50. Buy volume, sell volume and percentage are left out.
        return String.format("ExposureEntry{symbol='%s', netVolume=%.2f, type='%s', P/L=%.2f, trades=%d}",
                getSymbol(), getNetVolume(), getNetPositionType(), getNetProfitLoss(), getTradesCount());
    }
}
