/*
 * Declares an empty class in the chart data package, with no members.
 */
package com.zalronix.chart.data;

public class CandleDataAdapter {

}
