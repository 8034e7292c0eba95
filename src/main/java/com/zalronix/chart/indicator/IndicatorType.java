package com.zalronix.chart.indicator;

/**
 * Тип індикатора
 */
public enum IndicatorType {
    /**
     * Основний індикатор (наприклад, об'єм, свічки)
     */
    MAIN,
    
    /**
     * Накладений на графік (наприклад, ковзне середнє)
     */
    ON_PRICE_CHART,
    
    /**
     * Розміщення у підвікні, яке можна змінювати в розмірах
     * (наприклад, MACD, Stochastic, RSI)
     */
    SUB_WINDOW
}
