/*
 * Lets a user add one built-in chart indicator by name and draws the visible overlay indicators
 * onto a JavaFX canvas. addBuiltInIndicator first builds a typed default-parameter map for the
 * name. It then opens the settings dialog with that map, reads the confirmed values back through
 * the get*Param helpers and appends the new indicator. Finally it restyles that most recently
 * appended indicator from the dialog's per-buffer colors, widths and styles. The indicator list,
 * the candle list and the symbol are shared between the add path and the drawing path, and the
 * small shape helpers draw arrows and crosses through a GraphicsContext.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Holds the chart's symbol, candle data and indicator lists, plus the logic that turns an
 * indicator name into a configured indicator and the canvas helpers used to draw it.
 */
@SuppressWarnings("unused")
public class SimpleChartController {

    // State

    private String symbol = "EURUSD";
    /**
     * Read by drawIndicators, which draws nothing at all, including BSL indicators, while this
     * list is null or empty.
     */
    private List<OhlcData> candles = new ArrayList<>();


    // Indicator rendering state

    private final List<Indicator> activeIndicators = new ArrayList<>();
    /**
     * Filled by setupOscillatorWindow, which appends one new window per call, each holding a
     * single indicator.
     */
    private final List<OscillatorWindow> oscillatorWindows = new ArrayList<>();


    // Built-in indicator management


    public void addBuiltInIndicator(String name) {
        // Everything below is inside one try, so a failure in the dialog, a parameter read, a
        // constructor or the color loop is logged and the method returns normally. Anything
        // already appended stays in the list.
        try {
            // Each entry maps a parameter name to a two-element array of a type tag ("int" or
            // "double") and its default value. LinkedHashMap keeps insertion order, so the dialog
            // receives the parameters in the order they are put here.
            LinkedHashMap<String, Object[]> parameters = new LinkedHashMap<>();

            // The same name strings appear in three switches: defaults here, titles below and
            // construction further down. A new indicator needs a case in the first and third at
            // least, or it is rejected here or silently adds nothing.
            switch (name) {
                case "SMA":
                    // The construction switch reads values back under these exact key strings with
                    // the same fallbacks. If a key is renamed only here, the getter misses it and
                    // quietly uses its default.
                    parameters.put("Period", new Object[]{"int", 14});
                    parameters.put("Shift", new Object[]{"int", 0});
                    break;
                case "EMA":
                    parameters.put("Period", new Object[]{"int", 14});
                    parameters.put("Shift", new Object[]{"int", 0});
                    break;
                case "BollingerBands":
                    parameters.put("Period", new Object[]{"int", 20});
                    parameters.put("Deviation", new Object[]{"double", 2.0});
                    parameters.put("Shift", new Object[]{"int", 0});
                    break;
                case "Envelopes":
                    parameters.put("Period", new Object[]{"int", 14});
                    parameters.put("Deviation", new Object[]{"double", 0.1});
                    break;
                case "Ichimoku":
                    parameters.put("Tenkan", new Object[]{"int", 9});
                    parameters.put("Kijun", new Object[]{"int", 26});
                    parameters.put("Senkou", new Object[]{"int", 52});
                    break;
                case "ParabolicSAR":
                    parameters.put("Step", new Object[]{"double", 0.02});
                    parameters.put("Maximum", new Object[]{"double", 0.2});
                    break;
                case "StdDev":
                    parameters.put("Period", new Object[]{"int", 20});
                    break;
                case "ADX":
                    parameters.put("Period", new Object[]{"int", 14});
                    break;
                case "RSI":
                    parameters.put("Period", new Object[]{"int", 14});
                    parameters.put("OverboughtLevel", new Object[]{"int", 70});
                    parameters.put("OversoldLevel", new Object[]{"int", 30});
                    break;
                case "MACD":
                    parameters.put("FastEMA", new Object[]{"int", 12});
                    parameters.put("SlowEMA", new Object[]{"int", 26});
                    parameters.put("SignalSMA", new Object[]{"int", 9});
                    break;
                case "Stochastic":
                    parameters.put("KPeriod", new Object[]{"int", 5});
                    parameters.put("DPeriod", new Object[]{"int", 3});
                    parameters.put("Slowing", new Object[]{"int", 3});
                    break;
                case "CCI":
                    parameters.put("Period", new Object[]{"int", 14});
                    break;
                case "Williams":
                    parameters.put("Period", new Object[]{"int", 14});
                    break;
                case "Momentum":
                    parameters.put("Period", new Object[]{"int", 14});
                    break;
                case "DeMarker":
                    parameters.put("Period", new Object[]{"int", 14});
                    break;
                case "BearsPower":
                    parameters.put("Period", new Object[]{"int", 13});
                    break;
                case "BullsPower":
                    parameters.put("Period", new Object[]{"int", 13});
                    break;
                case "ForceIndex":
                    parameters.put("Period", new Object[]{"int", 13});
                    break;
                case "ATR":
                    parameters.put("Period", new Object[]{"int", 14});
                    break;
                case "Volumes":
                // Volumes falls through to OBV, so both open the dialog with an empty parameter
                // map.
                case "OBV":
                    // No parameters
                    break;
                case "MFI":
                    parameters.put("Period", new Object[]{"int", 14});
                    break;
                case "Alligator":
                    parameters.put("JawPeriod", new Object[]{"int", 13});
                    parameters.put("JawShift", new Object[]{"int", 8});
                    parameters.put("TeethPeriod", new Object[]{"int", 8});
                    parameters.put("TeethShift", new Object[]{"int", 5});
                    parameters.put("LipsPeriod", new Object[]{"int", 5});
                    parameters.put("LipsShift", new Object[]{"int", 3});
                    break;
                case "AO":
                case "Fractals":
                case "BW_MFI":
                case "AD":
                    // No parameters
                    break;
                case "GatorOscillator":
                    parameters.put("JawPeriod", new Object[]{"int", 13});
                    parameters.put("JawShift", new Object[]{"int", 8});
                    parameters.put("TeethPeriod", new Object[]{"int", 8});
                    parameters.put("TeethShift", new Object[]{"int", 5});
                    parameters.put("LipsPeriod", new Object[]{"int", 5});
                    parameters.put("LipsShift", new Object[]{"int", 3});
                    break;
                // An unrecognised name returns here, before any dialog opens. That is why the
                // title and construction switches need no error branch of their own.
                default:
                    System.err.println("⚠️ Unknown built-in indicator: " + name);
                    return;
            }

            // Display names for the dialog title
            String dialogTitle = name;
            // Names without a case, such as "RSI" or "MACD", keep the raw name as the dialog
            // title.
            switch (name) {
                case "SMA": dialogTitle = "Moving Average (SMA)"; break;
                case "EMA": dialogTitle = "Exponential MA (EMA)"; break;
                case "BollingerBands": dialogTitle = "Bollinger Bands"; break;
                case "ParabolicSAR": dialogTitle = "Parabolic SAR"; break;
                case "Stochastic": dialogTitle = "Stochastic Oscillator"; break;
                case "Williams": dialogTitle = "Williams %R"; break;
                case "StdDev": dialogTitle = "Standard Deviation"; break;
                case "MFI": dialogTitle = "Money Flow Index"; break;
                case "Alligator": dialogTitle = "Alligator"; break;
                case "AO": dialogTitle = "Awesome Oscillator"; break;
                case "Fractals": dialogTitle = "Fractals"; break;
                case "GatorOscillator": dialogTitle = "Gator Oscillator"; break;
                case "BW_MFI": dialogTitle = "Market Facilitation Index"; break;
                case "AD": dialogTitle = "Accumulation/Distribution"; break;
                default: break;
            }

            // Open the settings dialog
            com.zalronix.chartdata.IndicatorDialog.IndicatorSettings settings =
                com.zalronix.chartdata.IndicatorDialog.openBuiltIn(dialogTitle, symbol, parameters);

            // When the dialog is cancelled, nothing is created, restyled, redrawn or saved.
            if (!settings.confirmed) {
                return; // User cancelled
            }

            // Values typed in the dialog arrive as Object, so each read below goes through a
            // helper that accepts Integer, any Number or a numeric String. Anything else falls
            // back to the default passed in.
            Map<String, Object> params = settings.values;

            // Create indicator with parameters
            switch (name) {
                case "SMA":
                    // "Color" is not among the parameters built above, so the colour is taken from
                    // the dialog values only if present there; otherwise the given default is
                    // used.
                    int smaPeriod = getIntParam(params, "Period", 14);
                    Color smaColor = getColorParam(params, "Color", Color.ORANGE);
                    addIndicator(new MovingAverageIndicator(smaPeriod, "SMA", smaColor));
                    break;
                case "EMA":
                    int emaPeriod = getIntParam(params, "Period", 14);
                    Color emaColor = getColorParam(params, "Color", Color.web("#2196F3"));
                    addIndicator(new MovingAverageIndicator(emaPeriod, "EMA", emaColor));
                    break;
                case "BollingerBands":
                    int bbPeriod = getIntParam(params, "Period", 20);
                    double bbDev = getDoubleParam(params, "Deviation", 2.0);
                    addIndicator(new BollingerBandsIndicator(bbPeriod, bbDev));
                    break;
                case "Envelopes":
                    int envPeriod = getIntParam(params, "Period", 14);
                    double envDev = getDoubleParam(params, "Deviation", 0.1);
                    addIndicator(new EnvelopesIndicator(envPeriod, envDev));
                    break;
                case "Ichimoku":
                    addIndicator(new IchimokuIndicator());
                    break;
                case "ParabolicSAR":
                    double psarStep = getDoubleParam(params, "Step", 0.02);
                    double psarMax = getDoubleParam(params, "Maximum", 0.2);
                    addIndicator(new ParabolicSarIndicator(psarStep, psarMax));
                    break;
                case "StdDev":
                    int stdPeriod = getIntParam(params, "Period", 20);
                    addIndicator(new StdDevIndicator(stdPeriod));
                    break;
                case "ADX":
                    int adxPeriod = getIntParam(params, "Period", 14);
                    addIndicator(new AdxIndicator(adxPeriod));
                    break;
                case "RSI":
                    int rsiPeriod = getIntParam(params, "Period", 14);
                    addIndicator(new RsiIndicator(rsiPeriod));
                    break;
                case "MACD":
                    int macdFast = getIntParam(params, "FastEMA", 12);
                    int macdSlow = getIntParam(params, "SlowEMA", 26);
                    int macdSignal = getIntParam(params, "SignalSMA", 9);
                    addIndicator(new MacdIndicator(macdFast, macdSlow, macdSignal));
                    break;
                case "Stochastic":
                    int stochK = getIntParam(params, "KPeriod", 5);
                    int stochD = getIntParam(params, "DPeriod", 3);
                    int stochS = getIntParam(params, "Slowing", 3);
                    addIndicator(new StochasticIndicator(stochK, stochD, stochS));
                    break;
                case "CCI":
                    int cciPeriod = getIntParam(params, "Period", 14);
                    addIndicator(new CciIndicator(cciPeriod));
                    break;
                case "Williams":
                    int wrPeriod = getIntParam(params, "Period", 14);
                    addIndicator(new WilliamsRIndicator(wrPeriod));
                    break;
                case "Momentum":
                    int momPeriod = getIntParam(params, "Period", 14);
                    addIndicator(new MomentumIndicator(momPeriod));
                    break;
                case "DeMarker":
                    int dmPeriod = getIntParam(params, "Period", 14);
                    addIndicator(new DeMarkerIndicator(dmPeriod));
                    break;
                case "BearsPower":
                    int bearsPeriod = getIntParam(params, "Period", 13);
                    addIndicator(new BearsPowerIndicator(bearsPeriod));
                    break;
                case "BullsPower":
                    int bullsPeriod = getIntParam(params, "Period", 13);
                    addIndicator(new BullsPowerIndicator(bullsPeriod));
                    break;
                case "ForceIndex":
                    int forcePeriod = getIntParam(params, "Period", 13);
                    addIndicator(new ForceIndexIndicator(forcePeriod));
                    break;
                case "ATR":
                    int atrPeriod = getIntParam(params, "Period", 14);
                    addIndicator(new AtrIndicator(atrPeriod));
                    break;
                case "Volumes":
                    addIndicator(new ObvIndicator());
                    break;
                case "OBV":
                    addIndicator(new ObvIndicator());
                    break;
                case "MFI":
                    int mfiPeriod = getIntParam(params, "Period", 14);
                    addIndicator(new MfiIndicator(mfiPeriod));
                    break;
                case "Alligator":
                    int alJawPer = getIntParam(params, "JawPeriod", 13);
                    int alJawShi = getIntParam(params, "JawShift", 8);
                    int alTeetPer = getIntParam(params, "TeethPeriod", 8);
                    int alTeetShi = getIntParam(params, "TeethShift", 5);
                    int alLipsPer = getIntParam(params, "LipsPeriod", 5);
                    int alLipsShi = getIntParam(params, "LipsShift", 3);
                    addIndicator(new AlligatorIndicator(alJawPer, alJawShi, alTeetPer, alTeetShi, alLipsPer, alLipsShi));
                    break;
                case "AO":
                    addIndicator(new AwesomeOscillatorIndicator());
                    break;
                case "Fractals":
                    addIndicator(new FractalsIndicator());
                    break;
                case "GatorOscillator":
                    int goJawPer = getIntParam(params, "JawPeriod", 13);
                    int goJawShi = getIntParam(params, "JawShift", 8);
                    int goTeetPer = getIntParam(params, "TeethPeriod", 8);
                    int goTeetShi = getIntParam(params, "TeethShift", 5);
                    int goLipsPer = getIntParam(params, "LipsPeriod", 5);
                    int goLipsShi = getIntParam(params, "LipsShift", 3);
                    addIndicator(new GatorOscillatorIndicator(goJawPer, goJawShi, goTeetPer, goTeetShi, goLipsPer, goLipsShi));
                    break;
                case "BW_MFI":
                    addIndicator(new BillWilliamsMfiIndicator());
                    break;
                case "AD":
                    addIndicator(new AccumulationDistribution());
                    break;
            }

            // Apply Colors tab settings to the newly created indicator
            if (settings.bufferCount > 0 && settings.bufferColors != null && !activeIndicators.isEmpty()) {
                Indicator lastIndicator = activeIndicators.get(activeIndicators.size() - 1);
                // Logs the raw dialog arrays before conversion, which helps when the counts and
                // array lengths disagree.
                System.out.println("🎨 Applying Colors tab: bufferCount=" + settings.bufferCount +
                                  ", colors=" + Arrays.toString(settings.bufferColors) +
                                  ", widths=" + Arrays.toString(settings.bufferWidths) +
                                  ", styles=" + Arrays.toString(settings.bufferStyles));

                // Convert ARGB int[] to JavaFX Color[]
                Color[] bufferColors = new Color[settings.bufferCount];
                // Only bufferCount entries are read. If bufferColors is shorter, the index fails,
                // the catch below logs it and the indicator stays added with its own colours.
                for (int i = 0; i < settings.bufferCount; i++) {
                    // Worked example: 0x80FF0000 gives r = 255, g = 0, b = 0. The masks with 0xFF
                    // keep each byte positive even though >> sign-extends a negative ARGB value.
                    // The alpha byte is never read, so every resulting Color is fully opaque.
                    int argb = settings.bufferColors[i];
                    // ARGB format: 0xAARRGGBB
                    int r = (argb >> 16) & 0xFF;
                    int g = (argb >> 8) & 0xFF;
                    int b = argb & 0xFF;
                    bufferColors[i] = Color.rgb(r, g, b);
                }

                // Colours are always set once this branch is taken; widths and styles below are
                // each optional and applied independently.
                lastIndicator.setBufferColors(bufferColors);
                if (settings.bufferWidths != null) {
                    lastIndicator.setBufferWidths(settings.bufferWidths);
                }
                if (settings.bufferStyles != null) {
                    lastIndicator.setBufferStyles(settings.bufferStyles);
                }

                System.out.println("✅ Applied Colors tab: " + settings.bufferCount + " buffer(s) to " + lastIndicator.getName());

                // Redraw chart with new colors
                redrawAll();
                saveChartState();
            }

        } catch (Exception e) {
            // Only the message is printed here; the stack trace follows for the full cause.
            System.err.println("❌ Failed to add built-in indicator " + name + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ==================== HELPER METHODS ====================

    private int getIntParam(Map<String, Object> params, String key, int defaultValue) {
        // params must be non-null, because get is called on it directly. A missing key gives null,
        // which matches no instanceof and returns the default.
        Object val = params.get(key);
        if (val instanceof Integer) return (Integer) val;
        // Other numeric types are truncated: a Double 14.9 becomes 14.
        if (val instanceof Number) return ((Number) val).intValue();
        if (val instanceof String) {
            try {
                // "20" parses to 20. Text such as "2.5", " 20" or "abc" throws, and the catch
                // returns the default instead.
                return Integer.parseInt((String) val);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Mirrors getIntParam: a Double is returned as is, an Integer 3 becomes 3.0, "0.05" parses to
     * 0.05, and unparsable text, null or other types give the default.
     */
    private double getDoubleParam(Map<String, Object> params, String key, double defaultValue) {
        Object val = params.get(key);
        if (val instanceof Double) return (Double) val;
        if (val instanceof Number) return ((Number) val).doubleValue();
        if (val instanceof String) {
            try {
                return Double.parseDouble((String) val);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Unlike the numeric getters, this one accepts a null map. A key present with a null value
     * yields the four-character string "null", not the default, because String.valueOf(Object) is
     * used.
     */
    @SuppressWarnings("SameParameterValue")
    private String getStringParam(Map<String, Object> params, String key, String defaultValue) {
        if (params == null || !params.containsKey(key)) {
            return defaultValue;
        }
        return String.valueOf(params.get(key));
    }

    /**
     * Only String values are interpreted; a value already held as a Color object, or any other
     * type, returns the default.
     */
    private Color getColorParam(Map<String, Object> params, String key, Color defaultValue) {
        Object val = params.get(key);
        if (val instanceof String) {
            try {
                String colorStr = (String) val;
                // Try hex format first
                if (colorStr.startsWith("#")) {
                    // Hex text such as "#FF8800" goes straight to Color.web. A malformed hex
                    // string throws and is caught below, giving the default.
                    return Color.web(colorStr);
                }
                // Try common color names
                switch (colorStr.toLowerCase()) {
                    case "orange": return Color.ORANGE;
                    case "red": return Color.RED;
                    case "blue": return Color.BLUE;
                    case "green": return Color.GREEN;
                    case "yellow": return Color.YELLOW;
                    case "white": return Color.WHITE;
                    case "black": return Color.BLACK;
                    // Any other name is handed to Color.web, which throws for unknown text; the
                    // catch then returns the default.
                    default: return Color.web(colorStr); // Any other web color
                }
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Calling this twice for the same indicator creates two separate windows, since nothing checks
     * whether one already exists.
     */
    private void setupOscillatorWindow(Indicator indicator) {
        OscillatorWindow window = new OscillatorWindow(indicator.getName(), 80.0);
        window.addIndicator(indicator);
        oscillatorWindows.add(window);
    }

    // ==================== DRAWING METHODS ====================

    private void drawUpArrow(GraphicsContext gc, double x, double y, double size) {
        // Seven-vertex arrow pointing up, with its tip at (x, y - size). The head spans ±0.7·size
        // at y - 0.1·size, and the shaft is 0.5·size wide, reaching down to y + 0.7·size. With
        // size 10 the tip is at y - 10, the head base at y - 1 and the shaft bottom at y + 7.
        gc.fillPolygon(
            new double[]{x, x - size * 0.7, x - size * 0.25, x - size * 0.25,
                         x + size * 0.25, x + size * 0.25, x + size * 0.7},
            new double[]{y - size, y - size * 0.1, y - size * 0.1, y + size * 0.7,
                         y + size * 0.7, y - size * 0.1, y - size * 0.1},
            7
        );
    }

    /**
     * Vertical mirror of drawUpArrow about y, with the same x coordinates and every y offset
     * negated, so the tip sits at (x, y + size) and the shaft rises to y - 0.7·size.
     */
    private void drawDownArrow(GraphicsContext gc, double x, double y, double size) {
        gc.fillPolygon(
            new double[]{x, x - size * 0.7, x - size * 0.25, x - size * 0.25,
                         x + size * 0.25, x + size * 0.25, x + size * 0.7},
            new double[]{y + size, y + size * 0.1, y + size * 0.1, y - size * 0.7,
                         y - size * 0.7, y + size * 0.1, y + size * 0.1},
            7
        );
    }

    @SuppressWarnings("unused")
    private void drawStar(GraphicsContext gc, double x, double y, double size) {
        // Delegates to drawCross, so a star and a cross render identically.
        drawCross(gc, x, y, size);
    }

    /**
     * Draws two diagonals of a square with half-side r centred on (cx, cy). It leaves the
     * context's line width changed for later drawing.
     */
    private void drawCross(GraphicsContext gc, double cx, double cy, double r) {
        // Line width scales with r but never drops below 1.5: r = 10 gives 4.0, while r = 2 gives
        // 1.5.
        gc.setLineWidth(Math.max(1.5, r * 0.4));
        gc.strokeLine(cx - r, cy - r, cx + r, cy + r);
        gc.strokeLine(cx - r, cy + r, cx + r, cy - r);
    }


    // ==================== INDICATOR DRAWING METHODS ====================

    private void drawIndicators(GraphicsContext gc) {
        // Draw all visible overlay indicators
        if (gc == null || candles == null || candles.isEmpty()) return;
        
        // Only visible OVERLAY indicators are drawn here, in list order, so later additions paint
        // over earlier ones. Each receives this controller so it can read chart state while
        // drawing.
        for (Indicator indicator : activeIndicators) {
            // OSCILLATOR indicators are skipped here even when visible.
            if (indicator.isVisible() && indicator.getType() == IndicatorPlacement.OVERLAY) {
                indicator.draw(gc, this);
            }
        }
        
        // BSL indicators
        drawBSLIndicators(gc);
    
    }


    /**
     * drawIndicators filters on this value to decide which indicators it paints on the main
     * canvas.
     */
    public enum IndicatorPlacement {
        OVERLAY,      // drawn on the main chart panel
        OSCILLATOR    // drawn in a separate window
    }


}
