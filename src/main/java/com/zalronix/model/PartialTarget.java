/*
 * Describes one step of a partial close: the price level at which to close and the volume to close
 * there, both held as JavaFX properties so UI tables can bind and edit them.
 */
package com.zalronix.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class PartialTarget {
    private final DoubleProperty priceLevel;
    private final DoubleProperty volumeToClose;

    public PartialTarget(double priceLevel, double volumeToClose) {
        this.priceLevel = new SimpleDoubleProperty(priceLevel);
        this.volumeToClose = new SimpleDoubleProperty(volumeToClose);
    }

    public double getPriceLevel() { return priceLevel.get(); }
    public void setPriceLevel(double priceLevel) { this.priceLevel.set(priceLevel); }
    public DoubleProperty priceLevelProperty() { return priceLevel; }

    public double getVolumeToClose() { return volumeToClose.get(); }
    public void setVolumeToClose(double volumeToClose) { this.volumeToClose.set(volumeToClose); }
    public DoubleProperty volumeToCloseProperty() { return volumeToClose; }

    @Override
    public String toString() {
        // Example: price 1.2345 and volume 0.5 print as "Price: 1.23450, Volume: 0.50".
        return String.format("Price: %.5f, Volume: %.2f", priceLevel.get(), volumeToClose.get());
    }
}
