/*
 * Holds the selected chart timeframe and its minutes per candle. From it the class derives label
 * formats, candle alignment, neighbouring candle times and display hints. setTimeframe writes both
 * fields together, and next/previousTimeframe go through it, so the name and the minutes stay
 * paired from the starting M15/15 onward.
 */
package com.zalronix.chartdata;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

public class Timeframe {

    private String currentTimeframe = "M15";
    private int minutesPerCandle = 15;
    
    /**
     * Ordered from shortest to longest; nextTimeframe and previousTimeframe rely on this order.
     */
    private static final List<String> AVAILABLE_TIMEFRAMES = Arrays.asList(
        "M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN1"
    );
    /**
     * Minutes per name; MN1 counts as 30 days here, though nextCandleTime and previousCandleTime
     * step MN1 by calendar months instead.
     */
    private static final String[][] TIMEFRAME_MINUTES = {
        {"M1", "1"}, {"M5", "5"}, {"M15", "15"}, {"M30", "30"},
        {"H1", "60"}, {"H4", "240"}, {"D1", "1440"}, {"W1", "10080"},
        {"MN1", "43200"}
    };

    public void setTimeframe(String timeframe) {
        // Case-insensitive: "h4" selects H4 with 240 minutes; null or unknown names leave the
        // current setting unchanged.
        if (timeframe != null && AVAILABLE_TIMEFRAMES.contains(timeframe.toUpperCase())) {
            currentTimeframe = timeframe.toUpperCase();
            minutesPerCandle = parseMinutes(currentTimeframe);
        }
    }

    public String getTimeframe() {
        return currentTimeframe;
    }

    public int getMinutesPerCandle() {
        return minutesPerCandle;
    }

    public List<String> getAvailableTimeframes() {
        return AVAILABLE_TIMEFRAMES;
    }

    private int parseMinutes(String timeframe) {
        for (String[] tf : TIMEFRAME_MINUTES) {
            if (tf[0].equals(timeframe)) {
                return Integer.parseInt(tf[1]);
            }
        }
        // Every listed name has a row, so this fallback is reached only for a name missing from
        // the table.
        return 15;
    }

    public String formatCandleTime(LocalDateTime dateTime) {
        if (dateTime == null) return "";
        
        switch (currentTimeframe) {
            case "M1":
            case "M5":
            case "M15":
            case "M30":
                return dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
            case "H1":
            case "H4":
                // Only the minutes are printed as 00; the hour is not rounded, so H4 labels show
                // the block start only for aligned times.
                return dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:00"));
            case "D1":
                return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            case "W1":
                // Uses the week-based year and week number under the default locale's week rules,
                // so a date at the turn of the year can carry the neighbouring year.
                return dateTime.format(DateTimeFormatter.ofPattern("YYYY-'W'ww"));
            case "MN1":
                return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            default:
                return dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
        }
    }

    public String getTimeframeDescription() {
        switch (currentTimeframe) {
            case "M1": return "1 Minute";
            case "M5": return "5 Minutes";
            case "M15": return "15 Minutes";
            case "M30": return "30 Minutes";
            case "H1": return "1 Hour";
            case "H4": return "4 Hours";
            case "D1": return "1 Day";
            case "W1": return "1 Week";
            case "MN1": return "1 Month";
            default: return "Unknown";
        }
    }

    public boolean isIntradayTimeframe() {
        // The intraday list and the daily-or-higher list split the nine names between them.
        return Arrays.asList("M1", "M5", "M15", "M30", "H1", "H4").contains(currentTimeframe);
    }

    public boolean isDailyOrHigher() {
        return Arrays.asList("D1", "W1", "MN1").contains(currentTimeframe);
    }
    
    public void nextTimeframe() {
        int idx = AVAILABLE_TIMEFRAMES.indexOf(currentTimeframe);
        // At MN1, the last entry, nothing changes; previousTimeframe likewise stops at M1.
        if (idx < AVAILABLE_TIMEFRAMES.size() - 1) {
            setTimeframe(AVAILABLE_TIMEFRAMES.get(idx + 1));
        }
    }

    public void previousTimeframe() {
        int idx = AVAILABLE_TIMEFRAMES.indexOf(currentTimeframe);
        if (idx > 0) {
            setTimeframe(AVAILABLE_TIMEFRAMES.get(idx - 1));
        }
    }
 
    public int candleCountForMinutes(int minutes) {
        // Whole candles in the given minutes: 60 on M15 gives 4; a part candle is dropped.
        return minutes / minutesPerCandle;
    }
    
    public int getCandleCountForSession() {
        // Candles in an 8-hour (480-minute) span by integer division: 32 on M15, 2 on H4, 0 on D1
        // and longer.
        return 480 / minutesPerCandle;
    }
    
    public LocalDateTime alignToCandle(LocalDateTime time) {
        // A null time yields the current time, unaligned.
        if (time == null) return LocalDateTime.now();
        
        switch (currentTimeframe) {
            case "M1":
                return time.withSecond(0).withNano(0);
            case "M5":
                return time.withMinute((time.getMinute() / 5) * 5).withSecond(0).withNano(0);
            case "M15":
                // Minutes round down to the bucket start, so 10:52:33 becomes 10:45:00.
                return time.withMinute((time.getMinute() / 15) * 15).withSecond(0).withNano(0);
            case "M30":
                return time.withMinute((time.getMinute() / 30) * 30).withSecond(0).withNano(0);
            case "H1":
                return time.withMinute(0).withSecond(0).withNano(0);
            case "H4":
                // Hours round down to blocks starting at 0, 4, 8, 12, 16 and 20, so 14:20 becomes
                // 12:00.
                return time.withHour((time.getHour() / 4) * 4).withMinute(0).withSecond(0).withNano(0);
            case "D1":
                return time.withHour(0).withMinute(0).withSecond(0).withNano(0);
            case "W1":
                // DayOfWeek as an adjuster moves within the Monday-to-Sunday week, so a Sunday
                // goes back six days to its Monday.
                return time.with(java.time.DayOfWeek.MONDAY).withHour(0).withMinute(0).withSecond(0).withNano(0);
            case "MN1":
                return time.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
            default:
                return time.withSecond(0).withNano(0);
        }
    }
    
    public LocalDateTime nextCandleTime(LocalDateTime currentTime) {
        // For MN1 this steps one calendar month, so the result stays on the first of the month.
        if ("MN1".equals(currentTimeframe)) return alignToCandle(currentTime).plusMonths(1);
        return alignToCandle(currentTime).plusMinutes(minutesPerCandle);
    }
    
    public LocalDateTime previousCandleTime(LocalDateTime currentTime) {
        if ("MN1".equals(currentTimeframe)) return alignToCandle(currentTime).minusMonths(1);
        // Steps back one candle from the aligned start, so 10:52 on M15 gives 10:30.
        return alignToCandle(currentTime).minusMinutes(minutesPerCandle);
    }
    
    public int getRecommendedVisibleCandles() {
        switch (currentTimeframe) {
            case "M1": return 100;
            case "M5": return 150;
            case "M15": return 150;
            case "M30": return 100;
            case "H1": return 80;
            case "H4": return 60;
            case "D1": return 50;
            case "W1": return 40;
            case "MN1": return 30;
            default: return 150;
        }
    }
    
    public String getDetailLevel() {
        // H4 and all daily-or-longer frames fall through to LOW.
        if (Arrays.asList("M1", "M5").contains(currentTimeframe)) {
            return "HIGH";
        } else if (Arrays.asList("M15", "M30", "H1").contains(currentTimeframe)) {
            return "MEDIUM";
        } else {
            return "LOW";
        }
    }
    
    public String getTimeframeInfo() {
        return String.format("Timeframe: %s (%s) - %d minutes per candle",
                currentTimeframe, getTimeframeDescription(), minutesPerCandle);
    }

    public boolean isValidTimeframe(String timeframe) {
        return timeframe != null && AVAILABLE_TIMEFRAMES.contains(timeframe.toUpperCase());
    }
    
}
