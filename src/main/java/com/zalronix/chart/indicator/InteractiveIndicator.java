package com.zalronix.chart.indicator;

/**
 * Інтерфейс для інтерактивних індикаторів
 */
public interface InteractiveIndicator {
    
    /**
     * Обчислює відстань від точки до найближчого елемента індикатора
     * 
     * @param x Координата X курсора
     * @param y Координата Y курсора
     * @param canvasX Ширина полотна
     * @param canvasY Висота полотна
     * @param visibleStart Початковий індекс видимої області
     * @param visibleEnd Кінцевий індекс видимої області
     * @param priceHigh Найвище значення ціни на видимій області
     * @param priceLow Найнижче значення ціни на видимій області
     * @param volumeMax Максимальне значення об'єму на видимій області
     * @return Відстань до найближчого елемента
     */
    double getDistanceToPoint(double x, double y, double canvasX, double canvasY, 
                            double visibleStart, double visibleEnd,
                            double priceHigh, double priceLow, double volumeMax);
}
