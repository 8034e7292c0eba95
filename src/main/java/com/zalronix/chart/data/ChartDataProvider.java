/*
 * loadCandles ignores its symbol and timeframe arguments and returns an immutable empty list.
 */
package com.zalronix.chart.data;

import java.util.Collections;
import java.util.List;

public class ChartDataProvider {

  public List<CandleData> loadCandles(String symbol, String timeframe) {
    return Collections.emptyList();
  }
}
