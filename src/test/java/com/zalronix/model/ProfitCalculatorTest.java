package com.zalronix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Trade profit converted to US dollars. */
class ProfitCalculatorTest {

    @Test
    void yuanProfitIsDividedByTheYuanPerDollarRate() {
        // 0.01 on one lot of 100000 is 1000 CNY; at the fallback 7.25 CNY per USD that is 137.93 USD
        double profit = ProfitCalculator.getInstance().calculateProfit("EURCNY", "BUY", 7.80, 7.81, 1);

        assertEquals(1000 / 7.25, profit, 0.01);
    }
}
