/*
 * Lists the chart periods from one minute to one month, each with a readable label that fromString
 * can map back to its constant.
 */
package com.zalronix.chart.data;

public enum Timeframe {
  M1("1 Minute"),
  M5("5 Minutes"),
  M15("15 Minutes"),
  M30("30 Minutes"),
  H1("1 Hour"),
  H4("4 Hours"),
  D1("1 Day"),
  W1("1 Week"),
  MN1("1 Month");

  private final String displayName;

  Timeframe(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public static Timeframe fromString(String text) {
    for (Timeframe tf : Timeframe.values()) {
      // Either form matches regardless of case, so "1 hour" and "h1" both give H1; a null text
      // matches nothing and reaches the exception.
      if (tf.displayName.equalsIgnoreCase(text) || tf.name().equalsIgnoreCase(text)) {
        return tf;
      }
    }
    throw new IllegalArgumentException("No constant with text " + text + " found");
  }
}
