package com.zalronix.chart.data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Represents candlestick/OHLC data.
 * Provides access to open, high, low, close prices, volume, and derived values like body size, shadows, etc.
 *
 * Basic requirements:
 * - Volume: Always present, can be zero
 * - Validation: high >= open/close, low <= open/close
 *
 * <ul>
 *   <li>Cálculos técnicos con caché de valores frecuentemente usados</li>
 *   <li>Validación de datos OHLC</li>
 *   <li>Métodos de análisis de patrones de velas (Doji, Hammer, Shooting Star, etc.)</li>
 *   <li>Cálculos de indicadores técnicos básicos (Typical Price, Weighted Close)</li>
 *   <li>Métodos de comparación</li>
 *   <li>Formateo con 5 decimales</li>
 *   <li>Builder pattern para construcción fluida</li>
 *   <li>Inmutabilidad para seguridad de hilos</li>
 * </ul>
 *
 */
public class CandleData {

  /**
   * Date and time of this candle's period start
   */
  private final LocalDateTime dateTime;

  /**
   * Opening price
   */
  private final double open;

  /**
   * Highest price
   */
  private final double high;

  /**
   * Lowest price
   */
  private final double low;

  /**
   * Closing price
   */
  private final double close;

  /**
   * Volume traded in this period (can be zero)
   */
  private final long volume;

  /**
   * Cached values for performance optimization
   */
  private final boolean isBullish;        // close > open
  /**
   * Derived values are computed once in the constructor, so they are always consistent with the
   * final OHLC fields and never need recalculation.
   */
  private final double bodySize;          // abs(close - open)
  private final double upperShadow;       // high - max(open, close)
  private final double lowerShadow;       // min(open, close) - low
  private final double priceRange;        // high - low

  /**
   * Constructor with validation and cached value calculation.
   *
   * @param dateTime Date and time of candle
   * @param open Opening price
   * @param high Highest price
   * @param low Lowest price
   * @param close Closing price
   * @param volume Volume traded (can be zero)
   * @throws IllegalArgumentException if validation fails
   */
  public CandleData(LocalDateTime dateTime, double open, double high, double low, double close, long volume) {
    // Validation
    if (dateTime == null) {
      // A null dateTime is rejected up front because compareTo, equals, hashCode and the format
      // methods all dereference it without checks.
      throw new IllegalArgumentException("DateTime cannot be null");
    }

    // Validate OHLC relationship
    if (high < Math.max(open, close) || low > Math.min(open, close)) {
      // NaN slips through: every comparison with NaN is false, so a NaN price passes both tests;
      // isValid() is the check that catches non-finite values.
      throw new IllegalArgumentException("Invalid OHLC values: High must be >= max(open,close) and Low must be <= min(open,close)");
    }

    // Zero volume is accepted; only negative values are refused.
    if (volume < 0) {
      throw new IllegalArgumentException("Volume cannot be negative");
    }

    // Assign values
    this.dateTime = dateTime;
    this.open = open;
    this.high = high;
    this.low = low;
    this.close = close;
    this.volume = volume;

    // Calculate and cache derived values for performance
    this.isBullish = close > open;
    // Body and shadows are never negative once the OHLC check above has passed, e.g. O=1.2, H=1.5,
    // L=1.0, C=1.3 gives body 0.1, upper 0.2, lower 0.2, range 0.5.
    this.bodySize = Math.abs(close - open);
    this.upperShadow = high - Math.max(open, close);
    this.lowerShadow = Math.min(open, close) - low;
    this.priceRange = high - low;
  }

  /**
   * Constructor for double volume (converts to long)
   */
  public CandleData(LocalDateTime dateTime, double open, double high, double low, double close, double volume) {
    // The cast truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0 and passes the
    // negative check; NaN becomes 0 and values beyond the long range clamp to Long.MAX_VALUE or
    // MIN_VALUE.
    this(dateTime, open, high, low, close, (long) volume);
  }

  // ==================== CORE GETTERS ====================

  /**
   * Gets the date and time of this candle
   */
  public LocalDateTime getDateTime() { return dateTime; }

  /**
   * Returns the same value as getDateTime().
   */
  public LocalDateTime getTime() { return dateTime; }

  /**
   * Gets the opening price
   */
  public double getOpen() { return open; }

  /**
   * Gets the highest price
   */
  public double getHigh() { return high; }

  /**
   * Gets the lowest price
   */
  public double getLow() { return low; }

  /**
   * Gets the closing price
   */
  public double getClose() { return close; }

  /**
   * Gets the volume (can be zero)
   */
  public long getVolume() { return volume; }

  /**
   * Widening a long above 2^53 to double can lose precision.
   */
  public double getVolumeAsDouble() { return volume;}

  // ==================== CANDLE ANALYSIS ====================

  /**
   * Checks if this is a bullish candle (close > open)
   */
  public boolean isBullish() { return isBullish; }

  /**
   * Checks if this is a bearish candle (close <= open)
   */
  public boolean isBearish() { return !isBullish; }

  /**
   * Gets the body size (absolute difference between open and close)
   */
  public double getBodySize() { return bodySize; }

  /**
   * Gets the upper part of the candle body (max of open/close)
   */
  public double getBodyTop() { return Math.max(open, close); }

  /**
   * Gets the lower part of the candle body (min of open/close)
   */
  public double getBodyBottom() { return Math.min(open, close); }

  /**
   * Gets the upper shadow length
   */
  public double getUpperShadow() { return upperShadow; }

  /**
   * Gets the lower shadow length
   */
  public double getLowerShadow() { return lowerShadow; }

  /**
   * Gets the total price range (high - low)
   */
  public double getPriceRange() { return priceRange; }

  /**
   * Gets the price change (close - open)
   */
  public double getPriceChange() { return close - open; }

  /**
   * Gets the price change percentage
   */
  public double getPercentageChange() {
    // A zero open returns 0.0 rather than dividing by zero, e.g. O=2.0, C=2.1 gives 5.0 percent.
    return open != 0 ? ((close - open) / open) * 100.0 : 0.0;
  }

  /**
   * Gets typical price (HLC/3)
   */
  public double getTypicalPrice() { return (high + low + close) / 3.0; }

  /**
   * Gets weighted close price ((H+L+C+C)/4)
   */
  public double getWeightedClose() { return (high + low + close + close) / 4.0; }

  /**
   * Gets the pivot point (HLC/3) - same as typical price
   */
  public double getPivotPoint() { return (high + low + close) / 3.0; }

  // ==================== CANDLE PATTERNS ====================

  /**
   * Checks if this is a doji candle (open ≈ close)
   */
  public boolean isDoji() {
    // When high equals low, the range and threshold are both 0, and the OHLC check then forces a
    // zero body, so every flat candle is a doji.
    double threshold = priceRange * 0.05; // 5% of range as tolerance
    return bodySize <= threshold;
  }

  /**
   * Checks if this is a hammer pattern (long lower shadow, small upper shadow)
   */
  public boolean isHammer() {
    // A zero-body candle passes the upper-shadow test only if it has no upper shadow, and passes
    // the lower-shadow test with any lower shadow, including zero.
    return lowerShadow >= (2.0 * bodySize) && upperShadow <= (0.5 * bodySize);
  }

  /**
   * Checks if this is a shooting star pattern (long upper shadow, small lower shadow)
   */
  public boolean isShootingStar() {
    return upperShadow >= (2.0 * bodySize) && lowerShadow <= (0.5 * bodySize);
  }

  /**
   * Checks if this is a marubozu pattern (no shadows or very small shadows)
   */
  public boolean isMarubozu() {
    // Like isDoji, a zero range makes every candle a marubozu.
    double threshold = priceRange * 0.02; // 2% of range
    return upperShadow <= threshold && lowerShadow <= threshold;
  }

  /**
   * Checks if this is a long body candle (body at least 60% of range)
   */
  public boolean isLongBody() {
    // With a zero range this is true, so a flat candle is both long-body and short-body.
    return bodySize >= (priceRange * 0.6);
  }

  /**
   * Checks if this is a short body candle (body at most 30% of range)
   */
  public boolean isShortBody() {
    return bodySize <= (priceRange * 0.3);
  }

  // ==================== COMPARISON METHODS ====================

  /**
   * Compares this candle with another based on datetime
   */
  public int compareTo(CandleData other) {
    if (other == null) return 1;
    // Orders only by time, so two different candles at the same instant compare as 0 while
    // equals() is false. The class does not implement Comparable.
    return this.dateTime.compareTo(other.dateTime);
  }

  /**
   * Checks if this candle is higher than the other
   */
  public boolean isHigherThan(CandleData other) {
    return other != null && this.close > other.close;
  }

  /**
   * Checks if this candle is lower than the other
   */
  public boolean isLowerThan(CandleData other) {
    return other != null && this.close < other.close;
  }

  /**
   * Checks if this candle has higher volume than the other
   */
  public boolean hasHigherVolume(CandleData other) {
    return other != null && this.volume > other.volume;
  }

  // ==================== FORMATTING METHODS ====================

  /**
   * Formats the OHLC values with 5 decimal places
   */
  public String formatOHLC() {
    return String.format("O:%.5f H:%.5f L:%.5f C:%.5f", open, high, low, close);
  }

  /**
   * Formats the OHLC values without labels
   */
  public String formatOHLCSimple() {
    return String.format("%.5f/%.5f/%.5f/%.5f", open, high, low, close);
  }

  /**
   * Formats the date and time
   */
  public String formatDateTime() {
    return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
  }

  /**
   * Formats the date only
   */
  public String formatDate() {
    return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
  }

  /**
   * Formats the time only
   */
  public String formatTime() {
    return dateTime.format(DateTimeFormatter.ofPattern("HH:mm"));
  }

  /**
   * Formats the volume with appropriate scale
   */
  public String formatVolume() {
    // For example, 1_250_000 becomes "1.3M" and 999 stays "999"; the decimal separator follows the
    // default locale.
    if (volume >= 1_000_000L) {
      return String.format("%.1fM", volume / 1_000_000.0);
    } else if (volume >= 1_000L) {
      return String.format("%.1fK", volume / 1_000.0);
    } else {
      return String.valueOf(volume);
    }
  }

  /**
   * Formats the price change with sign and percentage
   */
  public String formatPriceChange() {
    double change = getPriceChange();
    // Zero change shows "+"; negative values already carry their own minus sign from the format.
    String sign = change >= 0 ? "+" : "";
    return String.format("%s%.5f (%.2f%%)", sign, change, getPercentageChange());
  }

  // ==================== STRING REPRESENTATIONS ====================

  /**
   * Gets a comprehensive string representation
   */
  public String getFullInfo() {
    return String.format("CandleData[%s] %s V:%s Change:%s Range:%.5f %s",
      formatDateTime(),
      formatOHLC(),
      formatVolume(),
      formatPriceChange(),
      priceRange,
      isBullish ? "BULL" : "BEAR"
    );
  }

  /**
   * Gets a technical analysis summary
   */
  public String getTechnicalInfo() {
    return String.format("%s %s Body:%.5f Shadows:%.5f/%.5f %s",
      formatTime(),
      formatOHLCSimple(),
      bodySize,
      upperShadow,
      lowerShadow,
      getCandlePatternInfo()
    );
  }

  /**
   * Gets pattern information for this candle
   */
  public String getCandlePatternInfo() {
    // The order sets priority when several patterns match; a zero-range candle always reports
    // DOJI.
    if (isDoji()) return "DOJI";
    if (isHammer()) return "HAMMER";
    if (isShootingStar()) return "STAR";
    if (isMarubozu()) return "MARUBOZU";
    if (isLongBody()) return "LONG";
    if (isShortBody()) return "SHORT";
    return "NORMAL";
  }

  /**
   * Gets a compact string representation
   */
  @Override
  public String toString() {
    return String.format("Candle[%s] %s V:%s %s",
      formatDateTime(),
      formatOHLCSimple(),
      formatVolume(),
      isBullish ? "↗" : "↘"
    );
  }

  // ==================== UTILITY METHODS ====================

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass rather than instanceof, so a subclass instance never equals a CandleData
    // instance.
    if (o == null || getClass() != o.getClass()) return false;
    CandleData that = (CandleData) o;
    // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
    // equals consistent with Double.hashCode below.
    return dateTime.equals(that.dateTime) &&
      Double.compare(that.open, open) == 0 &&
      Double.compare(that.high, high) == 0 &&
      Double.compare(that.low, low) == 0 &&
      Double.compare(that.close, close) == 0 &&
      volume == that.volume;
  }

  @Override
  public int hashCode() {
    int result = dateTime.hashCode();
    result = 31 * result + Double.hashCode(open);
    result = 31 * result + Double.hashCode(high);
    result = 31 * result + Double.hashCode(low);
    result = 31 * result + Double.hashCode(close);
    result = 31 * result + Long.hashCode(volume);
    return result;
  }

  // ==================== BUILDER PATTERN ====================

  /**
   * Builder for CandleData with fluent interface and validation
   */
  public static class Builder {
    private LocalDateTime dateTime;
    /**
     * All prices default to 0.0, so building without ohlc() gives a flat zero candle. Without
     * dateTime(), build() throws IllegalArgumentException.
     */
    private double open = 0.0d;
    private double high = 0.0d;
    private double low = 0.0d;
    private double close = 0.0d;
    private long volume = 0L;

    public Builder dateTime(LocalDateTime dateTime) {
      this.dateTime = dateTime;
      return this;
    }

    public Builder open(double open) {
      this.open = open;
      return this;
    }

    public Builder high(double high) {
      this.high = high;
      return this;
    }

    public Builder low(double low) {
      this.low = low;
      return this;
    }

    public Builder close(double close) {
      this.close = close;
      return this;
    }

    public Builder volume(long volume) {
      this.volume = volume;
      return this;
    }

    public Builder volume(double volume) {
      // Uses the same truncating cast as the double-volume constructor.
      this.volume = (long) volume;
      return this;
    }

    /**
     * Sets all OHLC values at once
     */
    public Builder ohlc(double open, double high, double low, double close) {
      this.open = open;
      this.high = high;
      this.low = low;
      this.close = close;
      return this;
    }

    public CandleData build() {
      // All validation is deferred to the CandleData constructor, so invalid input fails only
      // here.
      return new CandleData(dateTime, open, high, low, close, volume);
    }
  }

  /**
   * Creates a new builder instance
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Static factory method for creating candle data
   */
  public static CandleData create(LocalDateTime dateTime, double open, double high, double low, double close, long volume) {
    return new CandleData(dateTime, open, high, low, close, volume);
  }

  /**
   * Static factory method for creating doji candle
   */
  public static CandleData createDoji(LocalDateTime dateTime, double price, long volume) {
    // For a negative price the range is negative, making high < low and failing the OHLC check;
    // for price 100 the candle spans 99.9 to 100.1.
    double tinyRange = price * 0.001; // 0.1% range
    return new CandleData(dateTime, price, price + tinyRange, price - tinyRange, price, volume);
  }

  /**
   * Static factory method for creating bullish candle
   */
  public static CandleData createBullish(LocalDateTime dateTime, double open, double close, long volume) {
    double bodySize = close - open;
    // This needs close >= open. If close < open the body is negative and the high falls below
    // open, so the constructor throws. For example, O=10 and C=12 give H=12.4 and L=9.8.
    return new CandleData(dateTime, open, close + bodySize * 0.2, open - bodySize * 0.1, close, volume);
  }

  /**
   * Static factory method for creating bearish candle
   */
  public static CandleData createBearish(LocalDateTime dateTime, double open, double close, long volume) {
    double bodySize = open - close;
    // This needs open >= close, the mirror of createBullish. For example, O=12 and C=10 give
    // H=12.2 and L=9.6.
    return new CandleData(dateTime, open, open + bodySize * 0.1, close - bodySize * 0.2, close, volume);
  }

  /**
   * Validates if this candle data is valid for trading
   */
  public boolean isValid() {
    // Constructed instances already satisfy the null, OHLC and volume rules, so in practice only
    // the finiteness checks can fail.
    return dateTime != null &&
      Double.isFinite(open) &&
      Double.isFinite(high) &&
      Double.isFinite(low) &&
      Double.isFinite(close) &&
      high >= Math.max(open, close) &&
      low <= Math.min(open, close) &&
      volume >= 0;
  }

  /**
   * Gets validation error messages if any
   */
  public String getValidationErrors() {
    StringBuilder errors = new StringBuilder();

    if (dateTime == null) errors.append("DateTime is null; ");
    if (!Double.isFinite(open)) errors.append("Open price is not finite; ");
    if (!Double.isFinite(high)) errors.append("High price is not finite; ");
    if (!Double.isFinite(low)) errors.append("Low price is not finite; ");
    if (!Double.isFinite(close)) errors.append("Close price is not finite; ");
    if (high < Math.max(open, close)) errors.append("High < max(open, close); ");
    if (low > Math.min(open, close)) errors.append("Low > min(open, close); ");
    if (volume < 0) errors.append("Volume is negative; ");

    // Returns an empty string when there are no errors; otherwise each message ends with "; ".
    return errors.toString();
  }

  /**
   * Creates a copy of this candle data updated with new datetime
   */
  public CandleData withTime(LocalDateTime newDateTime) {
    // Passing a null time throws, just as the constructor does.
    return new CandleData(newDateTime, open, high, low, close, volume);
  }

  /**
   * Creates a copy of this candle data updated with new volume
   */
  public CandleData withVolume(long newVolume) {
    return new CandleData(dateTime, open, high, low, close, newVolume);
  }

  /**
   * Gets all values as array [open, high, low, close, volume]
   */
  public double[] toArray() {
    // Volume is widened to double to fit the array and sits at index 4.
    return new double[]{open, high, low, close, volume};
  }

  /**
   * Checks if this candle represents active trading (volume > 0, range > 0 and body > 0)
   */
  public boolean isActiveTrading() {
    return volume > 0 && priceRange > 0 && bodySize > 0;
  }
}
