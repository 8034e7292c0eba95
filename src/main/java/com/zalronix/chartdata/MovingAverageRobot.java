package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.util.Collections;
import java.util.List;

/**
 * An example robot holding a short and a long moving average period.
 * Its candle handler does nothing yet.
 */
public class MovingAverageRobot implements Robot {

    /**
     * The id is unique only per millisecond; two robots built in the same millisecond share it.
     */
    private final String robotId = "MA_Robot_" + System.currentTimeMillis();
    private String name = "Moving Average Robot";
    private int shortPeriod = 10;
    private int longPeriod = 20;

    @Override
    public String getId() {
        return robotId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void initialize(Object config) {
        System.out.println(name + " initialized with periods " + shortPeriod + " and " + longPeriod);
    }

    @Override
    public void onCandle(OhlcData candle) {
    }

    @Override
    public void deinitialize() {
        System.out.println(name + " deinitialized.");
    }

    @Override
    public List<Object> getParameters() {
        return Collections.emptyList();
    }

    /**
     * Each period is changed only when its argument is an Integer; others leave it as it was.
     */
    @Override
    public void setParameters(Object... params) {
        // The robot can update its parameters on the fly.
        if (params != null) {
            // The first parameter is the short period, the second is the long period.
            if (params.length > 0 && params[0] instanceof Integer) {
                this.shortPeriod = (int) params[0];
            }
            if (params.length > 1 && params[1] instanceof Integer) {
                this.longPeriod = (int) params[1];
            }
        }
        // Printed even when params is null or nothing changed.
        System.out.println(name + " parameters set to: P1=" + shortPeriod + ", P2=" + longPeriod);
    }
}
