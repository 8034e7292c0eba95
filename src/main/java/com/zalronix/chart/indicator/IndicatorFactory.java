/*
 * Maps a free-form indicator name to a new indicator object with default settings by normalising
 * the text and matching it against a fixed table of short codes and full names. Each call builds a
 * fresh instance and nothing is cached between calls. An unrecognised name yields null after an
 * error line is written to standard error.
 */
package com.zalronix.chart.indicator;

public class IndicatorFactory {

    /**
     * Створює екземпляр індикатора на основі його назви (типу) та стандартних параметрів.
     * @param indicatorName Назва/тип індикатора (без урахування регістру)
     * @return Екземпляр Indicator або null, якщо назва не розпізнана.
     */
    public static Indicator createByName(String indicatorName) {
        // Trimming and upper-casing make the match ignore case and surrounding spaces, so " ema "
        // and "Exponential Moving Average" both reach EMAIndicator. Inner spacing must still match
        // exactly, which is why "MOVINGAVERAGE" needs its own label. A null name throws
        // NullPointerException here, before any case is tried.
        switch (indicatorName.trim().toUpperCase()) {
            case "SMA":
            case "SIMPLE MOVING AVERAGE":
            // "MOVINGAVERAGE" without a space and the registry display name "Moving Average" are
            // accepted, but the registry key "MA" is not.
            case "MOVINGAVERAGE":
            case "MOVING AVERAGE":
                return new SMAIndicator();
            case "EMA":
            case "EXPONENTIAL MOVING AVERAGE":
                return new EMAIndicator();
            case "RSI":
            case "RELATIVE STRENGTH INDEX":
                return new RSIIndicator();
            case "MACD":
            case "MOVING AVERAGE CONVERGENCE DIVERGENCE":
                return new MACDIndicator();
            case "STOCHASTIC":
            case "STOCHASTIC OSCILLATOR":
                return new StochasticOscillatorIndicator();
            case "CCI":
            case "COMMODITY CHANNEL INDEX":
                return new CCIIndicator();
            case "ADX":
            case "AVERAGE DIRECTIONAL INDEX":
                return new ADXIndicator();
            case "BOLLINGER":
            case "BOLLINGER BANDS":
                return new BollingerBandsIndicator();
            case "ATR":
            case "AVERAGE TRUE RANGE":
                return new ATRIndicator();
            case "ENVELOPE":
            case "ENVELOPES":
                return new EnvelopesIndicator();
            case "AO":
            case "AWESOME OSCILLATOR":
                return new AOIndicator();
            case "AC":
            case "ACCELERATOR OSCILLATOR":
                return new ACIndicator();
            // The percent sign is unchanged by upper-casing, so "Williams %R" matches this label
            // as well as plain "Williams".
            case "WILLIAMS %R":
            case "WILLIAMS":
                return new WilliamsPercentRangeIndicator();
            case "RVI":
            case "RELATIVE VIGOR INDEX":
                return new RVIIndicator();
            case "STDDEV":
            case "STANDARD DEVIATION":
                return new StandardDeviationIndicator();
            case "VOLATILITY RATIO":
            case "VR":
                return new VolatilityRatioIndicator();
            // Callers must check for null; the message echoes the name as it was passed, before
            // trimming.
            default:
                System.err.println("IndicatorFactory: Unknown indicator requested: " + indicatorName);
                return null;
        }
    }
}
