/*
 * Builds a chain of random one-minute candles in which each candle opens at the previous close,
 * starting from 100.0.
 */
package com.zalronix.model;

import com.zalronix.chart.data.CandleData;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CandleDataUtil {
    
    public static List<CandleData> generateRandomCandles(int count) {
        List<CandleData> candles = new ArrayList<>();
        Random random = new Random();
        // Starts count minutes back, so for count 3 the candles are stamped now-3, now-2 and now-1
        // minutes.
        LocalDateTime baseTime = LocalDateTime.now().minusMinutes(count);
        
        double currentClose = 100.0;
        
        for (int i = 0; i < count; i++) {
            double open = currentClose;
            double high = open + (random.nextDouble() * 2.0);
            double low = open - (random.nextDouble() * 2.0);
            // High lies up to 2.0 above the open and low up to 2.0 below it, so close falls within
            // [low, high).
            double close = low + (random.nextDouble() * (high - low));
            
            // Random volume entre 100 y 1000
            double volume = 100 + (random.nextDouble() * 900);
            
            CandleData candle = new CandleData(
                baseTime.plusMinutes(i),
                open, high, low, close, volume
            );
            
            candles.add(candle);
            currentClose = close;
        }
        
        return candles;
    }
}
