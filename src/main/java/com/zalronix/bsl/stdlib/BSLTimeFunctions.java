package com.zalronix.bsl.stdlib;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Time and date functions for the BSL language.
 * These functions mirror the MetaTrader 4/5 time functions.
 */
public final class BSLTimeFunctions {

    /**
     * The offset is in whole hours and applies only to the clock path of TimeCurrent.
     */
    private static int serverTimeOffset = 0; // in hours
    /**
     * This is shared static state, so a chart time set in one place fixes TimeCurrent for every
     * caller until it is reset to 0.
     */
    private static long chartTime = 0;       // chart time override

    public static void setServerTimeOffset(int offset) {
        serverTimeOffset = offset;
    }

    /** Sets the chart time. Pass 0 to clear. */
    public static void setChartTime(long epochSecond) {
        chartTime = epochSecond;
    }

    /** Returns current server time as epoch seconds. */
    public static long TimeCurrent() {
        // If chart time is set, use it
        if (chartTime > 0) {
            // Any positive override freezes time here and the server offset is skipped; 0 or a
            // negative value falls back to the clock.
            return chartTime;
        }
        return (Instant.now().getEpochSecond() + (serverTimeOffset * 3600L));
    }

    /** Returns current time in seconds since Jan 1, 1970 (alias for TimeCurrent) */
    public static long CurTime() {
        return TimeCurrent();
    }

    /** Returns local PC time as epoch seconds. */
    public static long TimeLocal() {
        // This carries local wall time, like server-shifted datetimes, so field extraction shows
        // the local hour and date.
        return LocalDateTime.now().toEpochSecond(ZoneOffset.UTC);
    }

    /** Returns GMT time as epoch seconds. */
    public static long TimeGMT() {
        return Instant.now().getEpochSecond();
    }

    /** Returns 3600 if daylight savings time is in effect, 0 otherwise. */
    public static int TimeDaylightSavings() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        return now.getZone().getRules().isDaylightSavings(now.toInstant()) ? 3600 : 0;
    }

    /** Returns the local GMT offset in seconds. */
    public static int TimeGMTOffset() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        return now.getOffset().getTotalSeconds();
    }

    /** Extracts the year from a datetime value. */
    public static int TimeYear(long epochSecond) {
        // All field extraction reads the value as UTC, so datetimes carry server-shifted wall
        // time, not a zone.
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        return dt.getYear();
    }

    /** Extracts the month (1-12) from a datetime value. */
    public static int TimeMonth(long epochSecond) {
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        return dt.getMonthValue();
    }

    /** Extracts the day of month (1-31) from a datetime value. */
    public static int TimeDay(long epochSecond) {
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        return dt.getDayOfMonth();
    }

    /** Extracts the hour (0-23) from a datetime value. */
    public static int TimeHour(long epochSecond) {
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        return dt.getHour();
    }

    /** Extracts the minute (0-59) from a datetime value. */
    public static int TimeMinute(long epochSecond) {
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        return dt.getMinute();
    }

    /** Extracts the seconds (0-59) from a datetime value. */
    public static int TimeSeconds(long epochSecond) {
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        return dt.getSecond();
    }

    /** Extracts the day of week (0=Sunday, 6=Saturday) from a datetime value. */
    public static int TimeDayOfWeek(long epochSecond) {
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        // ISO numbers Monday 1 to Sunday 7, so % 7 makes Sunday 0.
        return dt.getDayOfWeek().getValue() % 7; // Sunday=0, Monday=1, ..., Saturday=6
    }

    /** Extracts the day of year (1-366) from a datetime value. */
    public static int TimeDayOfYear(long epochSecond) {
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        return dt.getDayOfYear();
    }

    /** Formats datetime value as "yyyy.mm.dd hh:mi:ss", with parts selected by mode. */
    public static String TimeToStr(long epochSecond, int mode) {
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        StringBuilder sb = new StringBuilder();

        // mode is a bit set: 1 date, 2 hours:minutes, 4 seconds. For example 7 gives "2024.01.02
        // 13:45:30".
        if ((mode & 1) != 0) { // TIME_DATE
            sb.append(dt.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")));
        }
        if ((mode & 2) != 0) { // TIME_MINUTES
            if (sb.length() > 0) sb.append(" ");
            sb.append(dt.format(DateTimeFormatter.ofPattern("HH:mm")));
        }
        if ((mode & 4) != 0) { // TIME_SECONDS
            // When minutes are already written, only ":ss" is added so the time reads HH:mm:ss.
            if ((mode & 2) != 0) {
                sb.append(dt.format(DateTimeFormatter.ofPattern(":ss")));
            } else {
                if (sb.length() > 0) sb.append(" ");
                sb.append(dt.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            }
        }
        // A mode with no known bits still prints the date rather than an empty string.
        if (sb.length() == 0) {
            sb.append(dt.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")));
        }
        return sb.toString();
    }

    /** Default version of TimeToStr; returns date and time. */
    public static String TimeToStr(long epochSecond) {
        return TimeToStr(epochSecond, 3);
    }

    /** Unified time format conversion (alias for TimeToStr). */
    public static String TimeToString(long epochSecond, int mode) {
        return TimeToStr(epochSecond, mode);
    }

    /** Unified time format conversion (default version). */
    public static String TimeToString(long epochSecond) {
        return TimeToStr(epochSecond);
    }

    /** Parse a string date in formats like "yyyy.mm.dd hh:mi:ss", "yyyy-mm-dd hh:mi:ss", "yyyy/mm/dd hh:mi:ss", "hh:mi", etc. */
    public static long StrToTime(String timeValue) {
        if (timeValue == null || timeValue.isEmpty()) {
            return 0;
        }

        try {
            // First trim the input
            timeValue = timeValue.trim();

            // Check for minimal time format first (just HH:MI or HH:MI:SS)
            if (timeValue.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
                // A time given alone is placed on the current date of the system default zone,
                // then read as UTC.
                LocalDate today = LocalDate.now();
                String[] parts = timeValue.split(":");
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);
                int second = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                LocalDateTime dateTime = LocalDateTime.of(today, LocalTime.of(hour, minute, second));
                return dateTime.toEpochSecond(ZoneOffset.UTC);
            }

            // Handle space-separated date and time
            if (timeValue.contains(" ")) {
                // Only the first two space-separated tokens are used, so double spaces leave the
                // time empty and the parse fails.
                String[] parts = timeValue.split(" ");
                String datePart = parts[0];
                // A missing date part throws index errors that the catch turns into 0.
                String timePart = parts.length > 1 ? parts[1] : "00:00";

                // Parse date part - handle '.', '-' and '/' separators
                String normalizedDate = datePart.replace("/", ".").replace("-", ".");
                String[] dateParts = normalizedDate.split("\\.");
                int year = Integer.parseInt(dateParts[0]);
                int month = Integer.parseInt(dateParts[1]);
                int day = Integer.parseInt(dateParts[2]);

                // Parse time part
                String[] timeParts = timePart.split(":");
                int hour = Integer.parseInt(timeParts[0]);
                int minute = timeParts.length > 1 ? Integer.parseInt(timeParts[1]) : 0;
                int second = timeParts.length > 2 ? Integer.parseInt(timeParts[2]) : 0;

                LocalDateTime dateTime = LocalDateTime.of(year, month, day, hour, minute, second);
                return dateTime.toEpochSecond(ZoneOffset.UTC);
            }

            // For any remaining cases, try to parse as date only
            String normalized = timeValue.replace("/", ".").replace("-", ".");
            String[] dateParts = normalized.split("\\.");
            int year = Integer.parseInt(dateParts[0]);
            int month = Integer.parseInt(dateParts[1]);
            int day = Integer.parseInt(dateParts[2]);

            LocalDateTime dateTime = LocalDateTime.of(year, month, day, 0, 0, 0);
            return dateTime.toEpochSecond(ZoneOffset.UTC);

        } catch (Exception e) {
            // Every parse failure returns 0, the same as the epoch itself, and logs to stderr.
            System.err.println("StrToTime error: " + e.getMessage() + " for: " + timeValue);
            return 0;
        }
    }

    /** Parse a string date (alias for StrToTime) */
    public static long StringToTime(String timeValue) {
        return StrToTime(timeValue);
    }

    /** Returns the current broker server time (alias for TimeCurrent). */
    public static long TimeTradeServer() {
        return TimeCurrent();
    }

    /** Converts a structured datetime (year, month, day, hour, minute, second) to epoch seconds. */
    public static long StructToTime(int year, int month, int day, int hour, int minute, int second) {
        try {
            // Invalid fields such as month 13 or Feb 30 return 0 instead of throwing.
            LocalDateTime dt = LocalDateTime.of(year, month, day, hour, minute, second);
            return dt.toEpochSecond(ZoneOffset.UTC);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Helper to convert LocalDateTime to BSL time (epoch seconds). */
    public static long toBslTime(LocalDateTime dateTime) {
        if (dateTime == null) return 0;
        return dateTime.toEpochSecond(ZoneOffset.UTC);
    }

    /** Helper to convert BSL time (epoch seconds) to LocalDateTime. */
    public static LocalDateTime fromBslTime(long epochSecond) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
    }

    /** Check if a given year is a leap year. */
    public static boolean isLeapYear(int year) {
        return Year.isLeap(year);
    }

    /** Get the number of days in a particular month. */
    public static int daysInMonth(int year, int month) {
        // month must be 1-12 or YearMonth throws.
        YearMonth ym = YearMonth.of(year, month);
        return ym.lengthOfMonth();
    }

    private BSLTimeFunctions() {}
}
