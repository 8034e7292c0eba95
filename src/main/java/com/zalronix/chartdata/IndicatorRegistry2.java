/*
 * Maps display names to indicator classes in a static table that is filled once when the class
 * loads. Callers can list the names, look up a class, or create a fresh instance by name. Creation
 * goes through reflection on a zero-argument constructor. Lookups are exact and case-sensitive, so
 * "RSI" resolves but "rsi" yields null.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.indicator.ACIndicator;
import com.zalronix.chart.indicator.AOIndicator;
import com.zalronix.chart.indicator.AlligatorIndicator;
import com.zalronix.chart.indicator.BearsPowerIndicator;
import com.zalronix.chart.indicator.BullsPowerIndicator;
import com.zalronix.chart.indicator.DeMarkerIndicator;
import com.zalronix.chart.indicator.EnvelopesIndicator;
import com.zalronix.chart.indicator.FractalsIndicator;
import com.zalronix.chart.indicator.IchimokuKinkoHyoIndicator;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.MACDIndicator;
import com.zalronix.chart.indicator.OsMAIndicator;
import com.zalronix.chart.indicator.ParabolicSARIndicator;
import com.zalronix.chart.indicator.RSIIndicator;
import com.zalronix.chart.indicator.RVIIndicator;
import com.zalronix.chart.indicator.StochasticOscillatorIndicator;
import com.zalronix.chart.indicator.VolatilityRatioIndicator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndicatorRegistry2 {

    /**
     * A HashMap does not keep insertion order, so the names returned by getAvailableIndicatorNames
     * come back in no fixed order. Callers that show a menu must sort the names themselves. The
     * map is written only in the static block below.
     */
    private static final Map<String, Class<? extends Indicator>> INDICATORS_BY_NAME = new HashMap<>();

    static {
        INDICATORS_BY_NAME.put("RSI", RSIIndicator.class);
        INDICATORS_BY_NAME.put("MACD", MACDIndicator.class);
        INDICATORS_BY_NAME.put("Stochastic", StochasticOscillatorIndicator.class);
        INDICATORS_BY_NAME.put("Envelopes", EnvelopesIndicator.class);
        INDICATORS_BY_NAME.put("Bulls Power", BullsPowerIndicator.class);
        INDICATORS_BY_NAME.put("Bears Power", BearsPowerIndicator.class);
        INDICATORS_BY_NAME.put("Parabolic SAR", ParabolicSARIndicator.class);
        INDICATORS_BY_NAME.put("AC", ACIndicator.class);
        INDICATORS_BY_NAME.put("AO", AOIndicator.class);
        INDICATORS_BY_NAME.put("Alligator", AlligatorIndicator.class);
        INDICATORS_BY_NAME.put("Ichimoku Kinko Hyo", IchimokuKinkoHyoIndicator.class);
        INDICATORS_BY_NAME.put("Fractals", FractalsIndicator.class);
        INDICATORS_BY_NAME.put("DeMarker", DeMarkerIndicator.class);
        INDICATORS_BY_NAME.put("OsMA", OsMAIndicator.class);
        INDICATORS_BY_NAME.put("Volatility Ratio", VolatilityRatioIndicator.class);
        INDICATORS_BY_NAME.put("RVI", RVIIndicator.class);
    }

    public static List<String> getAvailableIndicatorNames() {
        // Builds a new list on every call, so callers may sort or edit it without touching the
        // registry.
        return new ArrayList<>(INDICATORS_BY_NAME.keySet());
    }

    /**
     * Returns a new instance on each call. An unknown name returns null quietly. A reflection
     * failure prints a stack trace and also returns null, so callers cannot tell the two cases
     * apart.
     */
    public static Indicator createIndicatorByName(String name) {
        try {
            Class<? extends Indicator> indicatorClass = INDICATORS_BY_NAME.get(name);
            if (indicatorClass == null) {
                return null;
            }
            // Needs a zero-argument constructor. A registered class that only has constructors
            // with parameters throws NoSuchMethodException, which is caught below.
            Constructor<? extends Indicator> constructor = indicatorClass.getDeclaredConstructor();
            return constructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds and returns the Class object associated with the given indicator
     * name.
     *
     * @param name The user-friendly name of the indicator (e.g., "RSI").
     * @return The corresponding Class object, or null if not found.
     */
    public static Class<? extends Indicator> findIndicatorClass(String name) {
        // Returns the class without creating an instance.
        return INDICATORS_BY_NAME.get(name);
    }
}
