/*
 * Parses loose text, display labels and arbitrary objects into one of three chart styles, and
 * gives each style its own metadata. That metadata is an English and an Arabic label, a
 * description, a default colour set, OHLC support, a minimum data-point count and recommended
 * timeframes. For unrecognised text the parsers return CANDLE rather than throwing, usually with a
 * warning on standard error. fromDisplayName and fromLegacyChartType both end by handing unmatched
 * text to fromString, so changing its aliases changes all three paths.
 */
package com.zalronix.model;

public enum ChartType {
    /**
     * Each constant takes its English label first and its Arabic label second; fromDisplayName
     * matches both ignoring case, and toString returns the English one.
     */
    CANDLE("Candlesticks", "شموع يابانية"),
    BAR("Bars", "أعمدة"),
    LINE("Line", "خط");

    private final String displayName;
    private final String arabicName;

    ChartType(String displayName, String arabicName) {
        this.displayName = displayName;
        this.arabicName = arabicName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getArabicName() {
        return arabicName;
    }

    public String getLocalizedName(boolean isArabic) {
        return isArabic ? arabicName : displayName;
    }

    /**
     * The input is trimmed and upper-cased before the aliases are matched, so " candlesticks "
     * gives CANDLE and "price_line" gives LINE. Null, empty or whitespace-only input returns
     * CANDLE without a warning; any other unmatched text also returns CANDLE but prints one.
     * "OHLC" maps to CANDLE while "OHLC_BAR" maps to BAR.
     */
    public static ChartType fromString(String type) {
        if (type == null || type.trim().isEmpty()) {
            return CANDLE; // Default fallback
        }

        switch (type.trim().toUpperCase()) {
            case "CANDLE":
            case "CANDLESTICK":
            case "CANDLESTICKS":
            case "JAPANESE":
            case "OHLC":
                return CANDLE;
            case "BAR":
            case "BARS":
            case "OHLC_BAR":
            case "VERTICAL_BAR":
                return BAR;
            case "LINE":
            case "LINES":
            case "CLOSE_LINE":
            case "PRICE_LINE":
                return LINE;
            default:
                System.err.println("⚠️ Unknown ChartType: " + type + ", defaulting to CANDLE");
                return CANDLE;
        }
    }

    /**
     * Only the exact constant names match after upper-casing, so an alias like "LINES" is rejected
     * here and yields CANDLE with a warning. The input is not trimmed, so " bar" also falls back
     * to CANDLE.
     */
    public static ChartType fromEnumName(String enumName) {
        try {
            return ChartType.valueOf(enumName.toUpperCase());
        } catch (IllegalArgumentException e) {
            System.err.println("⚠️ Invalid enum name: " + enumName + ", defaulting to CANDLE");
            return CANDLE;
        }
    }

    /**
     * Both labels of every constant are compared ignoring case, so "line" or "خط" returns LINE.
     * Text that is no label goes to fromString, which still resolves constant names and aliases
     * such as "OHLC_BAR".
     */
    public static ChartType fromDisplayName(String displayName) {
        if (displayName == null) {
            return CANDLE;
        }

        for (ChartType type : values()) {
            if (type.displayName.equalsIgnoreCase(displayName) ||
                    type.arabicName.equalsIgnoreCase(displayName)) {
                return type;
            }
        }

        return fromString(displayName);
    }

    /**
     * A fresh array is built in declaration order, so index i lines up with values()[i] and with
     * getAllArabicNames()[i].
     */
    public static String[] getAllDisplayNames() {
        ChartType[] values = values();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].displayName;
        }
        return names;
    }

    public static String[] getAllArabicNames() {
        ChartType[] values = values();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].arabicName;
        }
        return names;
    }

    /**
     * fromString maps every input, null and unknown text included, to a constant without throwing,
     * so this returns true for any argument. It also prints fromString's warning as a side effect.
     */
    public static boolean isValidType(String type) {
        try {
            ChartType.fromString(type);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getDescription() {
        switch (this) {
            case CANDLE:
                return "Japanese candlestick chart showing open, high, low, and close prices";
            case BAR:
                return "Traditional bar chart with OHLC data representation";
            case LINE:
                return "Simple line chart connecting closing prices";
            default:
                return "Chart type: " + displayName;
        }
    }

    /**
     * A new ChartTypeColors is returned on each call, with hex strings in the order up, down,
     * line, border; LINE repeats one colour for up, down and line.
     */
    public ChartTypeColors getDefaultColors() {
        switch (this) {
            case CANDLE:
                return new ChartTypeColors(
                        "#00FF00",  // Green for up candles
                        "#FF0000",  // Red for down candles
                        "#FFFFFF",  // White line
                        "#808080"   // Gray borders
                );
            case BAR:
                return new ChartTypeColors(
                        "#00AA00",  // Green for up bars
                        "#AA0000",  // Red for down bars
                        "#FFFFFF",  // White line
                        "#606060"   // Darker gray borders
                );
            case LINE:
                return new ChartTypeColors(
                        "#00CCFF",  // Blue line
                        "#00CCFF",  // Same blue
                        "#00CCFF",  // Line color
                        "#AAAAAA"   // Light gray borders
                );
            default:
                return new ChartTypeColors(
                        "#FFFFFF",  // White default
                        "#FFFFFF",
                        "#FFFFFF",
                        "#808080"
                );
        }
    }

    /**
     * Holds four colour strings, stored as given with no format check, so constructor arguments
     * must follow the order up, down, line, border.
     */
    public static class ChartTypeColors {
        private final String upColor;
        private final String downColor;
        private final String lineColor;
        private final String borderColor;

        public ChartTypeColors(String upColor, String downColor, String lineColor, String borderColor) {
            this.upColor = upColor;
            this.downColor = downColor;
            this.lineColor = lineColor;
            this.borderColor = borderColor;
        }

        public String getUpColor() { return upColor; }
        public String getDownColor() { return downColor; }
        public String getLineColor() { return lineColor; }
        public String getBorderColor() { return borderColor; }
    }

    public boolean supportsVolume() {
        return true;
    }

    /**
     * Returns true only for CANDLE and BAR; getInfo reports this value.
     */
    public boolean supportsOHLC() {
        switch (this) {
            case CANDLE:
            case BAR:
                return true;
            case LINE:
                return false; // Only uses close prices
            default:
                return false;
        }
    }

    /**
     * Gives 4 for CANDLE and BAR and 1 for LINE; getInfo prints this number.
     */
    public int getMinimumDataPoints() {
        switch (this) {
            case CANDLE:
            case BAR:
                return 4;  // Need at least 4 for OHLC
            case LINE:
                return 1;  // Only needs close prices
            default:
                return 1;
        }
    }

    /**
     * Upper-cases the object's toString and tests substrings in a fixed order: CANDLESTICK, then
     * BAR, then LINE. So "OHLC_BAR" gives BAR, and "BARLINE" gives BAR because BAR is tested
     * first. A ChartType argument works because its toString is the English label, e.g. "Bars"
     * becomes "BARS". Other text goes to fromString, and any exception is logged and turned into
     * CANDLE.
     */
    public static ChartType fromLegacyChartType(Object legacyType) {
        if (legacyType == null) {
            return CANDLE;
        }

        try {
            // Handle any legacy chart type objects
            String typeString = legacyType.toString().toUpperCase();

            // Map common legacy type names
            if (typeString.contains("CANDLESTICK")) {
                return CANDLE;
            } else if (typeString.contains("BAR")) {
                return BAR;
            } else if (typeString.contains("LINE")) {
                return LINE;
            } else {
                return fromString(typeString);
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error converting legacy chart type: " + e.getMessage());
            return CANDLE;
        }
    }

    /**
     * Returns this constant itself typed as Object, so callers must cast it back.
     */
    public Object toChartAreaControllerType() {
        return this;
    }

    /**
     * Returns the English label, not the constant name; round-trip through fromDisplayName,
     * because fromEnumName("Bars") finds no constant and returns CANDLE.
     */
    @Override
    public String toString() {
        return displayName;
    }

    public boolean isValidForTrading() {
        return true; // All chart types are valid for trading
    }

    public boolean isRealTimeCompatible() {
        return true; // All types support real-time updates
    }

    /**
     * A new array is built on each call; LINE drops M1 and M5 from the list used for CANDLE and
     * BAR.
     */
    public String[] getRecommendedTimeframes() {
        switch (this) {
            case CANDLE:
            case BAR:
                return new String[]{"M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN1"};
            case LINE:
                return new String[]{"M15", "M30", "H1", "H4", "D1", "W1", "MN1"};
            default:
                return new String[]{"M15", "H1", "D1"};
        }
    }

    /**
     * The seven arguments fill the placeholders in order, with %d taking the int from
     * getMinimumDataPoints, so a new line needs its argument at the matching position. The text
     * block strips its common indentation, and the closing quotes sit on the last line, so the
     * result has no trailing newline.
     */
    public String getInfo() {
        return String.format("""
            ChartType Info:
            - Name: %s
            - Display: %s
            - Arabic: %s
            - Supports OHLC: %s
            - Supports Volume: %s
            - Min Data Points: %d
            - Description: %s""",
                this.name(),
                displayName,
                arabicName,
                supportsOHLC(),
                supportsVolume(),
                getMinimumDataPoints(),
                getDescription()
        );
    }

    /**
     * Prints the constant name followed by the English label, for example "  - BAR (Bars)".
     */
    public static void printAllTypes() {
        System.out.println("📊 Available Chart Types:");
        for (ChartType type : values()) {
            System.out.println("  - " + type.name() + " (" + type.displayName + ")");
        }
    }

}
