package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.util.Collections;
import java.util.List;

/**
 * Interface that all trading robots must implement.
 * Provides a contract for robot lifecycle management and parameter handling.
 */
public interface Robot {

    /**
     * Returns the unique identifier for the robot.
     */
    String getId();

    /**
     * Returns the user-friendly name of the robot.
     */
    String getName();

    /**
     * Initializes the robot with necessary settings.
     * @param config A configuration object (can be null if not needed).
     */
    default void initialize(Object config) {
        // Default implementation does nothing
    }

    /**
     * Handles a new candle.
     * This is where the robot's core logic resides.
     * @param candle The newly available OHLC data.
     */
    default void onCandle(OhlcData candle) {
        // Default implementation does nothing
    }

    /**
     * Deinitializes the robot.
     */
    default void deinitialize() {
        // Default implementation does nothing
    }

    /**
     * Gets the current parameters of the robot.
     * @return A list of parameter objects.
     */
    default List<Object> getParameters() {
        // Returns an immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * Sets the parameters for the robot.
     * @param params The parameters to set.
     */
    default void setParameters(Object... params) {
        // Default implementation does nothing
    }
}
