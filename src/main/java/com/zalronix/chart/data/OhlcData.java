package com.zalronix.chart.data;

import java.time.LocalDateTime;

/**
 * One mutable OHLC bar as the chart, its renderers and the BSL engine hold it: the live tick updates
 * change the last bar in place. The immutable, validated form of the same bar is {@link CandleData}.
 */
public class OhlcData {

  private LocalDateTime time;
  private double open;
  private double high;
  private double low;
  private double close;
  private long volume;

  public OhlcData() {
  }

  public OhlcData(LocalDateTime time, double open, double high, double low, double close, long volume) {
    this.time = time;
    this.open = open;
    this.high = high;
    this.low = low;
    this.close = close;
    this.volume = volume;
  }

  public LocalDateTime getTime() { return time; }
  public void setTime(LocalDateTime time) { this.time = time; }

  public double getOpen() { return open; }
  public void setOpen(double open) { this.open = open; }

  public double getHigh() { return high; }
  public void setHigh(double high) { this.high = high; }

  public double getLow() { return low; }
  public void setLow(double low) { this.low = low; }

  public double getClose() { return close; }
  public void setClose(double close) { this.close = close; }

  public long getVolume() { return volume; }
  public void setVolume(long volume) { this.volume = volume; }

  @Override
  public String toString() {
    return "OhlcData[" + time + " O:" + open + " H:" + high + " L:" + low + " C:" + close + " V:" + volume + "]";
  }
}
