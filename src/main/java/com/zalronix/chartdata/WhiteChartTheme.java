/*
 * Supplies a fixed light color scheme for the chart: white background, off-white axes, gray grid,
 * green up candles with black down candles and wicks, and semi-transparent volume bars. Every
 * color and font is built once as a final field when the single instance is created. Each getter
 * returns that same object, except getIndicatorColors, which returns a copy of the eight-color
 * palette. Opacities, grid line width and a short CSS string are literal constants. Callers reach
 * the theme through getInstance.
 */
package com.zalronix.chartdata;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * ============================================================================
 * WHITE CHART THEME - MetaTrader Style
 * ============================================================================
 * White theme in MetaTrader style.
 * ============================================================================
 */
public class WhiteChartTheme implements ChartTheme {

    // ========================================================================
    // SINGLETON PATTERN
    // ========================================================================

    private static WhiteChartTheme instance;

    /**
     * Private so that getInstance is the only way to get the theme.
     */
    private WhiteChartTheme() {
    }

    /**
     * Lazily creates the shared theme while holding the class's own monitor. The outer check skips
     * the lock once the instance exists, and the inner one keeps two racing callers from building
     * two themes.
     */
    public static WhiteChartTheme getInstance() {
        if (instance == null) {
            synchronized (WhiteChartTheme.class) {
                if (instance == null) {
                    instance = new WhiteChartTheme();
                }
            }
        }
        return instance;
    }

    // ========================================================================
    // COLOR DEFINITIONS
    // ========================================================================

    // Background Colors
    private final Color background = Color.WHITE;
    /**
     * Both axes use the same off-white, a shade darker than the chart body, so the axis strips
     * stand apart from the plot area.
     */
    private final Color priceAxisBackground = Color.rgb(248, 248, 248);     // #f8f8f8
    private final Color timeAxisBackground = Color.rgb(248, 248, 248);      // #f8f8f8
    /**
     * Volume area sits between the body and the axes in brightness, at 252 per channel.
     */
    private final Color volumeAreaBackground = Color.rgb(252, 252, 252);    // #fcfcfc

    // Grid & Lines
    private final Color grid = Color.rgb(192, 192, 192);                    // #C0C0C0
    /**
     * Minor grid lines are lighter than the main grid at 192, so they recede behind it.
     */
    private final Color minorGrid = Color.rgb(224, 224, 224);               // #e0e0e0

    // Candle Colors - MetaTrader Style
    private final Color bullishCandle = Color.rgb(0, 128, 0);               // #008000 green
    /**
     * Bearish fill, bearish border and wicks all share the same black.
     */
    private final Color bearishCandle = Color.rgb(0, 0, 0);                 // #000000 black
    private final Color bullishCandleBorder = Color.rgb(0, 128, 0);         // #008000
    private final Color bearishCandleBorder = Color.rgb(0, 0, 0);           // #000000
    private final Color wick = Color.rgb(0, 0, 0);                          // Black wicks
    /**
     * Doji candles, where open equals close, take a mid gray instead of either the up or the down
     * color.
     */
    private final Color doji = Color.rgb(128, 128, 128);                    // #808080 gray

    // Volume (semi-transparent)
    private final Color bullishVolume = Color.rgb(0, 128, 0, 0.5);          // green with 50% opacity
    /**
     * Down-volume bars use crimson while down candles are black, so bar and candle colors differ
     * on falling bars. Both volume colors carry 0.5 alpha.
     */
    private final Color bearishVolume = Color.rgb(220, 20, 60, 0.5);        // crimson with 50% opacity

    // Live Price Lines (Bid/Ask)
    private final Color bidLine = Color.rgb(128, 128, 128);                 // #808080 gray
    /**
     * Bid and ask lines share one gray; the badges below tell them apart, red for bid and blue for
     * ask.
     */
    private final Color askLine = Color.rgb(128, 128, 128);                 // #808080 gray
    private final Color currentPriceLine = Color.rgb(100, 149, 237);        // Cornflower blue
    private final Color bidBadge = Color.rgb(220, 50, 50);                  // Red bid badge
    private final Color askBadge = Color.rgb(50, 120, 220);                 // Blue ask badge
    /**
     * White badge text is drawn on both the red and the blue badge.
     */
    private final Color priceBadgeText = Color.WHITE;                       // Badge text

    // Text Colors
    private final Color text = Color.rgb(0, 0, 0);                          // #000000 black
    private final Color secondaryText = Color.rgb(128, 128, 128);           // #808080 gray
    private final Color priceAxisText = Color.rgb(64, 64, 64);              // #404040 dark gray
    private final Color timeAxisText = Color.rgb(64, 64, 64);               // #404040 dark gray

    // Crosshair
    private final Color crosshair = Color.rgb(128, 128, 128);               // #808080 gray
    /**
     * Crosshair labels are black text on a pale yellow box.
     */
    private final Color crosshairLabelBackground = Color.rgb(255, 255, 200); // Light yellow
    private final Color crosshairLabelText = Color.rgb(0, 0, 0);            // Black

    // Borders & Separators
    private final Color border = Color.rgb(192, 192, 192);                  // #C0C0C0
    private final Color axisSeparator = Color.rgb(160, 160, 160);           // #A0A0A0

    // Selection & Hover
    private final Color selection = Color.rgb(0, 120, 215, 0.3);            // #0078D7 with alpha
    /**
     * Same blue as the selection color at alpha 0.1 instead of 0.3, so hover is fainter than a
     * selection.
     */
    private final Color hover = Color.rgb(0, 120, 215, 0.1);                // #0078D7 with low alpha

    // Order Markers
    private final Color buyOrder = Color.rgb(0, 120, 215);                  // #0078D7 blue
    /**
     * The sell marker reuses the bid badge's red, and the buy marker uses the selection blue at
     * full opacity.
     */
    private final Color sellOrder = Color.rgb(220, 50, 50);                 // #DC3232 red
    private final Color stopLoss = Color.rgb(255, 0, 0);                    // #FF0000 red
    private final Color takeProfit = Color.rgb(0, 180, 0);                  // #00B400 green
    /**
     * Stop loss is pure red, take profit a mid green, and pending orders orange, so the three
     * order lines stay distinct.
     */
    private final Color pendingOrder = Color.rgb(255, 165, 0);              // #FFA500 orange

    // Drawing Tools
    private final Color drawingTool = Color.rgb(255, 0, 0);                   // Red
    /**
     * Generic drawing tools and Fibonacci levels share the same pure red.
     */
    private final Color fibonacci = Color.rgb(255, 0, 0);                     // Red
    private final Color trendLine = Color.rgb(0, 128, 0);                   // Green
    private final Color supportResistance = Color.rgb(0, 0, 255);           // Blue

    // Indicator Colors
    private final Color[] indicatorColors = {
            Color.rgb(255, 0, 0),           // Red
            Color.rgb(0, 128, 0),           // Green
            Color.rgb(0, 0, 255),           // Blue
            Color.rgb(255, 165, 0),         // Orange
            Color.rgb(128, 0, 128),         // Purple
            Color.rgb(0, 128, 128),         // Teal
            Color.rgb(255, 20, 147),        // Pink
            Color.rgb(139, 69, 19)          // Brown
    };

    // Font Definitions
    private final Font mainFont = Font.font("Segoe UI", 11);
    /**
     * The price axis, time axis and price badge share one family: size 10 on the axes, bold size
     * 11 on the badge. The main and OHLC text use another family at size 11, with OHLC in bold.
     */
    private final Font priceAxisFont = Font.font("Consolas", 10);
    private final Font timeAxisFont = Font.font("Consolas", 10);
    private final Font ohlcFont = Font.font("Segoe UI", FontWeight.BOLD, 11);
    private final Font priceBadgeFont = Font.font("Consolas", FontWeight.BOLD, 11);

    // ========================================================================
    // INTERFACE IMPLEMENTATION
    // ========================================================================

    @Override
    public String getName() {
        // Short display name.
        return "White";
    }

    @Override
    public String getDescription() {
        return "Professional white theme (MetaTrader style)";
    }

    // Background Colors
    @Override
    public Color getBackgroundColor() {
        return background;
    }

    @Override
    public Color getPriceAxisBackgroundColor() {
        return priceAxisBackground;
    }

    @Override
    public Color getTimeAxisBackgroundColor() {
        return timeAxisBackground;
    }

    @Override
    public Color getVolumeAreaBackgroundColor() {
        return volumeAreaBackground;
    }

    // Grid & Lines
    @Override
    public Color getGridColor() {
        return grid;
    }

    @Override
    public Color getMinorGridColor() {
        return minorGrid;
    }

    @Override
    public double getGridLineWidth() {
        // Grid lines are half a unit wide, before getGridOpacity is applied.
        return 0.5;
    }

    // Candle Colors
    @Override
    public Color getBullishCandleColor() {
        return bullishCandle;
    }

    @Override
    public Color getBearishCandleColor() {
        return bearishCandle;
    }

    @Override
    public Color getBullishCandleBorderColor() {
        return bullishCandleBorder;
    }

    @Override
    public Color getBearishCandleBorderColor() {
        return bearishCandleBorder;
    }

    @Override
    public Color getWickColor() {
        return wick;
    }

    @Override
    public Color getDojiColor() {
        return doji;
    }

    // Volume Colors
    @Override
    public Color getBullishVolumeColor() {
        return bullishVolume;
    }

    @Override
    public Color getBearishVolumeColor() {
        return bearishVolume;
    }

    // Live Price Lines
    @Override
    public Color getBidLineColor() {
        return bidLine;
    }

    @Override
    public Color getAskLineColor() {
        return askLine;
    }

    @Override
    public Color getCurrentPriceLineColor() {
        return currentPriceLine;
    }

    @Override
    public Color getBidBadgeColor() {
        return bidBadge;
    }

    @Override
    public Color getAskBadgeColor() {
        return askBadge;
    }

    @Override
    public Color getPriceBadgeTextColor() {
        return priceBadgeText;
    }

    // Text Colors
    @Override
    public Color getTextColor() {
        return text;
    }

    @Override
    public Color getSecondaryTextColor() {
        return secondaryText;
    }

    @Override
    public Color getPriceAxisTextColor() {
        return priceAxisText;
    }

    @Override
    public Color getTimeAxisTextColor() {
        return timeAxisText;
    }

    // Crosshair
    @Override
    public Color getCrosshairColor() {
        return crosshair;
    }

    @Override
    public Color getCrosshairLabelBackgroundColor() {
        return crosshairLabelBackground;
    }

    @Override
    public Color getCrosshairLabelTextColor() {
        return crosshairLabelText;
    }

    // Borders & Separators
    @Override
    public Color getBorderColor() {
        return border;
    }

    @Override
    public Color getAxisSeparatorColor() {
        return axisSeparator;
    }

    // Selection & Hover
    @Override
    public Color getSelectionColor() {
        return selection;
    }

    @Override
    public Color getHoverColor() {
        return hover;
    }

    // Order Markers
    @Override
    public Color getBuyOrderColor() {
        return buyOrder;
    }

    @Override
    public Color getSellOrderColor() {
        return sellOrder;
    }

    @Override
    public Color getStopLossColor() {
        return stopLoss;
    }

    @Override
    public Color getTakeProfitColor() {
        return takeProfit;
    }

    @Override
    public Color getPendingOrderColor() {
        return pendingOrder;
    }

    // Indicator Colors
    @Override
    public Color[] getIndicatorColors() {
        // Returns a clone, so callers cannot reorder or replace entries in the shared palette;
        // JavaFX Color instances are immutable themselves. With eight entries,
        // ChartTheme.indicatorColor wraps around, so index 9 gives 9 % 8 = 1, which is the green.
        return indicatorColors.clone();
    }

    // Drawing Tools
    @Override
    public Color getDrawingToolColor() {
        return drawingTool;
    }

    @Override
    public Color getFibonacciColor() {
        return fibonacci;
    }

    @Override
    public Color getTrendLineColor() {
        return trendLine;
    }

    @Override
    public Color getSupportResistanceColor() {
        return supportResistance;
    }

    // Fonts
    @Override
    public Font getMainFont() {
        return mainFont;
    }

    @Override
    public Font getPriceAxisFont() {
        return priceAxisFont;
    }

    @Override
    public Font getTimeAxisFont() {
        return timeAxisFont;
    }

    @Override
    public Font getOhlcFont() {
        return ohlcFont;
    }

    @Override
    public Font getPriceBadgeFont() {
        return priceBadgeFont;
    }

    // Opacity Settings
    @Override
    public double getVolumeOpacity() {
        // Same 0.5 as the alpha already built into both volume colors.
        return 0.5;
    }

    @Override
    public double getGridOpacity() {
        // Grid opacity of 0.5 halves the visibility of the 0.5-wide grid lines.
        return 0.5;
    }

    @Override
    public double getDrawingFillOpacity() {
        // Filled drawing shapes are drawn at 20 percent opacity.
        return 0.2;
    }

    // CSS Style
    @Override
    public String getStyle() {
        // Inline CSS repeating three theme colors as hex: white background, black text, and the
        // same 192 gray as the grid and border.
        return "-fx-background-color: #FFFFFF; " +
                "-fx-text-fill: #000000; " +
                "-fx-border-color: #C0C0C0;";
    }

    // ========================================================================
    // UTILITY METHODS
    // ========================================================================

    /**
     * Converts Color to hex string for CSS
     */
    public static String toHex(Color color) {
        // Scales each 0 to 1 channel by 255, truncates to an int rather than rounding, and prints
        // two uppercase hex digits per channel; alpha is dropped. Example: Color.WHITE has every
        // channel at 1.0, giving 255 each and #FFFFFF.
        return String.format("#%02X%02X%02X",
                (int)(color.getRed() * 255),
                (int)(color.getGreen() * 255),
                (int)(color.getBlue() * 255));
    }
}
