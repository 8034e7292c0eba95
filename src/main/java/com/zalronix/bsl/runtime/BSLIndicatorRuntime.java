/*
 * Hosts one chart indicator script. The constructor reads the source, takes drawing defaults from
 * its #property lines and gives the source to a BSLRuntimeBridge; runInit and runStart then run
 * the script through that bridge. Each built-in call from the bridge lands in
 * executeBuiltInFunction. It resolves aliases, then tries the switch in executeLocal, then a
 * reflective match on library classes, then the functions registered in its own BSLEnvironment.
 * Local cases read the candles and bid/ask set by the host, and write per-buffer drawing arrays
 * and named chart objects that the host reads back through getters and an IndicatorContext.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.bsl.indicator.IndicatorContext;
import com.zalronix.bsl.stdlib.BSLConstants;
import com.zalronix.bsl.stdlib.BSLMathFunctions;
import com.zalronix.bsl.stdlib.BSLStringFunctions;
import com.zalronix.bsl.stdlib.BSLTimeFunctions;
import com.zalronix.chart.data.OhlcData;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runtime of one BSL indicator attached to a chart.
 *
 * Holds the market data, input parameters, indicator buffers and chart objects of the indicator,
 * and runs its code through BSLRuntimeBridge. The built-in functions that the bridge forwards
 * here are handed to the existing libraries (BSLMathFunctions, BSLStringFunctions,
 * BSLTimeFunctions, BSLGlobalVariableStore, BSLFileManager, BSLStandardLibrary and
 * BSLRobotIndicatorCalculator); only the indicator-specific ones are done here.
 */
public class BSLIndicatorRuntime {

    /** The bridge writes buffer indices 0-31. */
    private static final int MAX_BUFFERS = 32;

    /**
     * A chart object created by ObjectCreate; the engine turns these into ChartObjectResults.
     */
    public static class ChartObject {
        public String name;
        public int type;
        public long time1;
        public long time2;
        public double price1;
        public double price2;
        /**
         * ObjectCreate sets only the name, type and both anchor points. The remaining fields keep
         * these defaults until the ObjectSet cases or ObjectSetText change them.
         */
        public int color = BSLConstants.clrRed;
        public int style;
        public int width = 1;
        public boolean back;
        public boolean fill;
        public String text = "";
        public String fontName = "Arial";
        public int fontSize = 10;
        public int corner;
        public int xDistance;
        public int yDistance;
    }

    /**
     * Holds every public static field of BSLConstants, keyed by field name and filled once by the
     * static block. It is shared by all runtimes and turns constant names found in #property
     * values and string arguments into numbers.
     */
    private static final Map<String, Object> CONSTANTS = new LinkedHashMap<>();
    /**
     * Maps alternate built-in names to the name that is dispatched on, applied before any lookup.
     * For example, fabs runs as MathAbs and _Symbol as Symbol.
     */
    private static final Map<String, String> ALIASES = new HashMap<>();
    /**
     * The groups are kind, an optional buffer number and the value, with any trailing // comment
     * dropped. For example, '#property indicator_color2 clrBlue // signal' gives color, 2 and
     * clrBlue. MULTILINE lets ^ and $ match at each source line.
     */
    private static final Pattern PROPERTY = Pattern.compile(
        "^\\s*#property\\s+indicator_(buffers|color|width|style)(\\d*)\\s+(.+?)\\s*(//.*)?$", Pattern.MULTILINE);

    static {
        for (Field f : BSLConstants.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                try {
                    // get(null) works because only static fields reach this line. A field that
                    // cannot be read is simply left out.
                    CONSTANTS.put(f.getName(), f.get(null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        String[][] aliases = {
            {"fabs", "MathAbs"}, {"ceil", "MathCeil"}, {"floor", "MathFloor"}, {"fmod", "MathMod"},
            {"fmin", "MathMin"}, {"fmax", "MathMax"}, {"sqrt", "MathSqrt"}, {"pow", "MathPow"},
            {"sin", "MathSin"}, {"cos", "MathCos"}, {"tan", "MathTan"}, {"log", "MathLog"},
            {"log10", "MathLog10"}, {"exp", "MathExp"}, {"rand", "MathRand"}, {"srand", "MathSrand"},
            {"asin", "MathArcsin"}, {"acos", "MathArccos"}, {"atan", "MathArctan"},
            {"StrToDouble", "StringToDouble"}, {"StrToInteger", "StringToInteger"},
            {"ShortToString", "CharToString"}, {"GlobalVariableDelete", "GlobalVariableDel"},
            {"Highest", "iHighest"}, {"Lowest", "iLowest"}, {"iHighest2", "iHighest"},
            {"iClose2", "iClose"}, {"_Symbol", "Symbol"}, {"_Period", "Period"}, {"ChartSymbol", "Symbol"},
            {"ChartPeriod", "Period"}, {"ChartWindowFind", "WindowFind"}, {"printf", "PrintFormat"}
        };
        for (String[] a : aliases) ALIASES.put(a[0], a[1]);
    }

    private final File indicatorFile;
    private final String symbol;
    private final int timeframe;
    private final BSLRuntimeBridge bridge;
    /**
     * Answers bar prices and the technical indicator calls from the candle list that setCandles
     * hands it.
     */
    private final BSLRobotIndicatorCalculator calc = new BSLRobotIndicatorCalculator();
    /**
     * A private environment with the standard library registered, consulted last by
     * executeBuiltInFunction. Its trading context is set only on first need.
     */
    private final BSLEnvironment libraryEnv = new BSLEnvironment();
    /**
     * Stays null until setIndicatorContext is called. Cases that use it do nothing while it is
     * null.
     */
    private IndicatorContext indicatorContext;

    private final Map<String, Object> inputParameters = new LinkedHashMap<>();
    /**
     * Never null, because setCandles replaces null with an empty list. It is volatile so that
     * another thread sees a replaced list.
     */
    private volatile List<OhlcData> candles = Collections.emptyList();
    private double bid;
    private double ask;
    /**
     * Reported to the script by IndicatorCounted and changed only through setPrevCalculated.
     */
    private int prevCalculated = 0;

    /**
     * Per-buffer value arrays, indexed by buffer number. Their slots start null and reach callers
     * through getBuffers and bindContext.
     */
    private final double[][] buffers = new double[MAX_BUFFERS][];
    /**
     * One more than the highest index passed to SetIndexBuffer, so SetIndexBuffer(2) alone makes
     * it 3.
     */
    private int usedBuffers = 0;
    /**
     * The count from #property indicator_buffers, capped at MAX_BUFFERS, or 0 when absent.
     * SetIndexBuffer hides indices at or above it.
     */
    private int declaredBuffers = 0;
    /**
     * Per-buffer drawing settings, all indexed by buffer number. The constructor fills defaults,
     * #property lines override them, and the SetIndex and PlotIndex cases override them again at
     * run time.
     */
    private final int[] bufferDrawTypes = new int[MAX_BUFFERS];
    private final int[] bufferColors = new int[MAX_BUFFERS];
    private final int[] bufferWidths = new int[MAX_BUFFERS];
    private final int[] bufferStyles = new int[MAX_BUFFERS];
    private final int[] bufferArrowCodes = new int[MAX_BUFFERS];
    private final String[] bufferLabels = new String[MAX_BUFFERS];
    private final int[] bufferDrawBegins = new int[MAX_BUFFERS];
    private final int[] bufferShifts = new int[MAX_BUFFERS];
    private final double[] bufferEmptyValues = new double[MAX_BUFFERS];

    /**
     * Chart objects keyed by name. A ConcurrentHashMap lets other threads read it while the script
     * changes it. It keeps no order, so ObjectName sorts the names.
     */
    private final Map<String, ChartObject> chartObjects = new ConcurrentHashMap<>();

    public BSLIndicatorRuntime(File indicatorFile, String symbol, int timeframe) {
        this.indicatorFile = indicatorFile;
        this.symbol = symbol;
        this.timeframe = timeframe;
        // Defaults are written before readProperties runs, so #property values override them
        // rather than the reverse.
        for (int i = 0; i < MAX_BUFFERS; i++) {
            bufferDrawTypes[i] = BSLConstants.DRAW_LINE;
            bufferColors[i] = BSLConstants.clrRed;
            bufferWidths[i] = 1;
            bufferArrowCodes[i] = 159;
            bufferLabels[i] = "Buffer " + i;
            bufferEmptyValues[i] = BSLConstants.EMPTY_VALUE;
        }
        // Registered in the constructor so libraryEnv is complete before the bridge is created.
        BSLStandardLibrary.registerAll(libraryEnv);

        // A file that cannot be read gives an empty source, so construction still completes.
        String source = readSource(indicatorFile);
        readProperties(source);
        // The bridge receives this runtime, so it is created only after defaults, properties and
        // the library are in place.
        this.bridge = new BSLRuntimeBridge(this);
        bridge.parseAndPrepare(source);
    }

    private static String readSource(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // A UTF-16 little-endian byte order mark is skipped and the rest is decoded as
            // UTF-16LE. The big-endian mark below is handled the same way.
            if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
                return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
            }
            if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
                return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
            }
            // Anything without a UTF-16 mark is decoded as UTF-8.
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("❌ BSLIndicatorRuntime: cannot read " + file + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * #property indicator_buffers / indicator_colorN / indicator_widthN / indicator_styleN; the
     * interpreter skips #property, so the drawing defaults are read here.
     */
    private void readProperties(String source) {
        Matcher m = PROPERTY.matcher(source);
        while (m.find()) {
            String kind = m.group(1);
            String value = m.group(3).trim();
            if (kind.equals("buffers")) {
                // A count that is neither a number nor a known constant becomes 0, which turns the
                // hiding check in SetIndexBuffer off. Counts above 32 are capped.
                declaredBuffers = Math.min(MAX_BUFFERS, (int) toNumber(value));
                continue;
            }
            // A color, width or style line without a buffer number is ignored.
            if (m.group(2).isEmpty()) continue;
            // Property numbers count from 1, so indicator_width1 sets index 0. indicator_color0
            // and numbers above 32 fall outside the range and are skipped.
            int idx = Integer.parseInt(m.group(2)) - 1;
            if (idx < 0 || idx >= MAX_BUFFERS) continue;
            switch (kind) {
                case "color": bufferColors[idx] = toColor(value); break;
                case "width": bufferWidths[idx] = (int) toNumber(value); break;
                // Only style reaches default, since the regex allows four kinds and buffers is
                // handled above.
                default: bufferStyles[idx] = (int) toNumber(value); break;
            }
        }
    }

    private static double toNumber(String value) {
        // A constant name wins over numeric parsing. For example, '2' gives 2.0 and 'abc' gives 0.
        Object c = CONSTANTS.get(value);
        if (c instanceof Number) return ((Number) c).doubleValue();
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ══════════════════════════════════════════════════════════
    // Setup and market data
    // ══════════════════════════════════════════════════════════

    public void setIndicatorContext(IndicatorContext context) {
        this.indicatorContext = context;
        // Pushes the current buffer state at once, so the context can be attached before or after
        // SetIndexBuffer runs.
        bindContext();
    }

    private void bindContext() {
        if (indicatorContext == null) return;
        // usedBuffers is passed as a plain int, so this must run again whenever it grows.
        indicatorContext.buffers().bindRuntime(buffers, usedBuffers, bufferDrawTypes, bufferColors,
            bufferLabels, bufferDrawBegins, bufferShifts, bufferEmptyValues);
        indicatorContext.buffers().bindRuntimeExtra(bufferStyles, bufferWidths);
    }

    public void setInputParameter(String name, Object value) {
        // Keeps insertion order. A repeated name replaces the earlier value.
        inputParameters.put(name, value);
    }

    /**
     * Both getters return the same live map.
     */
    public Map<String, Object> getInputParameters() { return inputParameters; }

    public Map<String, Object> getInputs() { return inputParameters; }

    public void setCandles(List<OhlcData> candles) {
        this.candles = candles != null ? candles : Collections.emptyList();
        // The calculator is handed the same list object that getCandles returns.
        calc.setCandles(this.candles);
    }

    public List<OhlcData> getCandles() { return candles; }

    public int getCandleCount() { return candles.size(); }

    public void setBidAsk(double bid, double ask) {
        this.bid = bid;
        this.ask = ask;
    }

    public double getBid() {
        // Falls back to the last candle's close while no positive bid has been set. With no
        // candles, the stored bid is returned as is.
        return bid > 0 || candles.isEmpty() ? bid : candles.get(candles.size() - 1).getClose();
    }

    /**
     * Without a positive ask, ask equals bid, so the spread reads as zero.
     */
    public double getAsk() { return ask > 0 ? ask : getBid(); }

    /** Same symbol rules as BSLTradingBridge.getDigits for robots. */
    public int getDigits() {
        String s = symbol != null ? symbol.toUpperCase() : "";
        // The checks run in this order on the upper-cased name, so 'usdjpy' gives 3 and 'XAUUSD'
        // gives 2. Any other name, or null, gives 5.
        if (s.contains("JPY") || s.contains("XAG") || s.contains("SILVER")) return 3;
        if (s.contains("XAU") || s.contains("GOLD")) return 2;
        return 5;
    }

    /**
     * For example, 5 digits give 0.00001 and 3 digits give 0.001.
     */
    public double getPoint() { return Math.pow(10, -getDigits()); }

    public String getSymbolName() { return symbol; }

    public int getTimeframe() { return timeframe; }

    // ══════════════════════════════════════════════════════════
    // Running
    // ══════════════════════════════════════════════════════════

    public void runInit() {
        bridge.runInit();
    }

    public void callOnInit() {
        // Same as runInit.
        runInit();
    }

    public void runStart() {
        bridge.runStart();
    }

    public int getPrevCalculated() { return prevCalculated; }

    public void setPrevCalculated(int prevCalculated) { this.prevCalculated = prevCalculated; }

    /**
     * Returns the static CONSTANTS map shared by every runtime, so a change made through it is
     * seen by all of them.
     */
    public Map<String, Object> getVariablesMap() { return CONSTANTS; }

    // ══════════════════════════════════════════════════════════
    // Buffers and objects
    // ══════════════════════════════════════════════════════════

    public double[][] getBuffers() { return buffers; }

    public int getUsedBuffers() { return usedBuffers; }

    public int[] getBufferDrawTypes() { return bufferDrawTypes; }

    public int[] getBufferWidths() { return bufferWidths; }

    public int[] getBufferStyles() { return bufferStyles; }

    public int[] getBufferArrowCodes() { return bufferArrowCodes; }

    public int[] getBufferColors() { return bufferColors; }

    public String[] getBufferLabels() { return bufferLabels; }

    public Map<String, ChartObject> getChartObjects() { return chartObjects; }

    // ══════════════════════════════════════════════════════════
    // Built-in functions
    // ══════════════════════════════════════════════════════════

    /**
     * Runs a built-in for the bridge. Arguments are Integer, Double, Boolean, String, null, or a
     * BSLValue for arrays; the result goes back through BSLRuntimeBridge.objectToBSLValue, so a
     * null result reads as 0.
     */
    public Object executeBuiltInFunction(String name, List<Object> args) {
        // Aliases resolve first, so every later stage sees only the canonical name.
        String fn = ALIASES.getOrDefault(name, name);
        try {
            // null is a real answer from a local case, so "not handled here" is signalled by the
            // NOT_HANDLED sentinel instead.
            Object local = executeLocal(fn, args);
            if (local != NOT_HANDLED) return local;

            Object library = invokeLibrary(fn, args);
            if (library != NOT_HANDLED) return library;

            // The last stage is a built-in registered in libraryEnv. Arguments are wrapped as
            // BSLValue before the call.
            BSLFunction std = libraryEnv.getFunction(fn);
            if (std != null && std.isBuiltIn()) {
                // Order and Account functions attach the shared trading bridge on their first
                // call, because the environment starts without one.
                if ((fn.startsWith("Order") || fn.startsWith("Account")) && libraryEnv.getTradingContext() == null) {
                    libraryEnv.setTradingContext(BSLTradingBridge.getInstance());
                }
                BSLValue[] bslArgs = new BSLValue[args.size()];
                for (int i = 0; i < bslArgs.length; i++) {
                    bslArgs[i] = BSLRuntimeBridge.objectToBSLValue(args.get(i));
                }
                return std.executeBuiltIn(bslArgs, libraryEnv);
            }
        } catch (Exception e) {
            // An exception in any stage is logged and the call yields null, which the bridge reads
            // as 0. A local case that throws does not fall through to the library stages.
            System.err.println("⚠️ BSLIndicatorRuntime: " + name + "() failed: " + e.getMessage());
        }
        // Also reached when no stage knows the name.
        return null;
    }

    /**
     * A unique object compared by identity, so it cannot collide with any real result.
     */
    private static final Object NOT_HANDLED = new Object();

    private Object executeLocal(String fn, List<Object> a) {
        switch (fn) {
            // ── Market data ──
            case "Symbol": return symbol;
            case "Period": return timeframe;
            case "Digits": return getDigits();
            case "Point": return getPoint();
            case "Bid": return getBid();
            case "Ask": return getAsk();
            // Bars and iBars both give the full candle count. iBars ignores its symbol and
            // timeframe.
            case "Bars": case "iBars": return getCandleCount();
            case "MarketInfo": {
                // The mode is argument 1, after the symbol, and unlisted modes give 0. The spread
                // is in points: ask 1.10020, bid 1.10000 and point 0.00001 give 20.
                switch (i(a, 1)) {
                    case BSLConstants.MODE_BID: return getBid();
                    case BSLConstants.MODE_ASK: return getAsk();
                    case BSLConstants.MODE_POINT: return getPoint();
                    case BSLConstants.MODE_DIGITS: return getDigits();
                    case BSLConstants.MODE_SPREAD: return (int) Math.round((getAsk() - getBid()) / getPoint());
                    default: return 0;
                }
            }
            // Looks for ASK or POINT in the text of argument 1. Anything else gives the bid.
            case "SymbolInfoDouble": return str(a, 1).contains("ASK") ? getAsk() : str(a, 1).contains("POINT") ? getPoint() : getBid();
            // Every integer property answers with the digit count.
            case "SymbolInfoInteger": return getDigits();
            case "SymbolInfoString": return symbol;
            // Argument 2 is the shift. The symbol and timeframe arguments are ignored, and the
            // chart's own candles are used.
            case "iOpen": return calc.getOpen(i(a, 2));
            case "iHigh": return calc.getHigh(i(a, 2));
            case "iLow": return calc.getLow(i(a, 2));
            case "iClose": return calc.getClose(i(a, 2));
            // Cast so that the bridge receives a double.
            case "iVolume": return (double) calc.getVolume(i(a, 2));
            case "iTime": return calc.getTime(i(a, 2));
            case "iBarShift": {
                // Scans shifts from 0 upward and returns the first whose bar time is at or before
                // t. With the exact flag set, a bar whose time differs from t gives -1. A t before
                // every bar also gives -1.
                long t = l(a, 2);
                for (int s = 0; s < getCandleCount(); s++) {
                    if (calc.getTime(s) <= t) return (a.size() > 3 && b(a, 3) && calc.getTime(s) != t) ? -1 : s;
                }
                return -1;
            }
            // Arguments are symbol, timeframe, type, count and start, so the calculator receives
            // count, type and start.
            case "iHighest": return calc.iHighest(i(a, 3), i(a, 2), i(a, 4));
            case "iLowest": return calc.iLowest(i(a, 3), i(a, 2), i(a, 4));
            // Gives the value the host last set with setPrevCalculated.
            case "IndicatorCounted": return prevCalculated;
            // Nothing is fetched; it always reports success.
            case "RefreshRates": return true;

            // ── Technical indicators (MQL4 argument order) ──
            case "iMA": return calc.iMA(i(a, 2), i(a, 3), i(a, 4), i(a, 5), i(a, 6));
            case "iRSI": return calc.iRSI(i(a, 2), i(a, 3), i(a, 4));
            case "iMACD": return calc.iMACD(i(a, 2), i(a, 3), i(a, 4), i(a, 5), i(a, 6), i(a, 7));
            // The deviation at argument 3 is read as a double, so a value such as 2.5 keeps its
            // fraction.
            case "iBands": return calc.iBands(i(a, 2), d(a, 3), i(a, 4), i(a, 5), i(a, 6), i(a, 7));
            case "iStochastic": return calc.iStochastic(i(a, 2), i(a, 3), i(a, 4), i(a, 5), i(a, 6), i(a, 7), i(a, 8));
            case "iATR": return calc.iATR(i(a, 2), i(a, 3));
            case "iADX": return calc.iADX(i(a, 2), i(a, 3), i(a, 4), i(a, 5));
            case "iCCI": return calc.iCCI(i(a, 2), i(a, 3), i(a, 4));
            case "iMomentum": return calc.iMomentum(i(a, 2), i(a, 3), i(a, 4));
            case "iWPR": return calc.iWPR(i(a, 2), i(a, 3));
            case "iOsMA": return calc.iOsMA(i(a, 2), i(a, 3), i(a, 4), i(a, 5), i(a, 6));
            case "iStdDev": return calc.iStdDev(i(a, 2), i(a, 3), i(a, 4), i(a, 5), i(a, 6));
            case "iEnvelopes": return calc.iEnvelopes(i(a, 2), i(a, 3), i(a, 4), i(a, 5), d(a, 6), i(a, 7), i(a, 8));
            case "iDeMarker": return calc.iDeMarker(i(a, 2), i(a, 3));
            case "iForce": return calc.iForce(i(a, 2), i(a, 3), i(a, 4), i(a, 5));
            case "iBWMFI": return calc.iBWMFI(i(a, 2));
            case "iRVI": return calc.iRVI(i(a, 2), i(a, 3), i(a, 4));
            case "iAO": return calc.iAO(i(a, 2));
            case "iOBV": return calc.iOBV(i(a, 2), i(a, 3));
            case "iSAR": return calc.iSAR(d(a, 2), d(a, 3), i(a, 4));
            case "iIchimoku": return calc.iIchimoku(i(a, 2), i(a, 3), i(a, 4), i(a, 5), i(a, 6));
            case "iGator": return calc.iGator(i(a, 2), i(a, 3), i(a, 4), i(a, 5), i(a, 6), i(a, 7), i(a, 8), i(a, 9), i(a, 10), i(a, 11));
            case "iAlligator": return calc.iAlligator(i(a, 2), i(a, 3), i(a, 4), i(a, 5), i(a, 6), i(a, 7), i(a, 8), i(a, 9), i(a, 10), i(a, 11));

            // ── Indicator buffers ──
            case "IndicatorBuffers": return true;
            case "SetIndexBuffer": {
                int idx = i(a, 0);
                if (idx < 0 || idx >= MAX_BUFFERS) return false;
                // Indices past a declared count are hidden. With indicator_buffers 2, index 2 or
                // above gets DRAW_NONE. With no declared count, nothing is hidden.
                if (declaredBuffers > 0 && idx >= declaredBuffers) bufferDrawTypes[idx] = BSLConstants.DRAW_NONE;
                // Only growth is sent to the context again. Binding a lower index a second time
                // changes nothing.
                if (idx + 1 > usedBuffers) {
                    usedBuffers = idx + 1;
                    bindContext();
                }
                return true;
            }
            case "SetIndexStyle": {
                int idx = i(a, 0);
                if (idx < 0 || idx >= MAX_BUFFERS) return false;
                // Argument 1 always replaces the draw type. Style, width and color change only
                // when present, non-null and in range, so -1 keeps the current value.
                bufferDrawTypes[idx] = i(a, 1);
                if (a.size() > 2 && a.get(2) != null && i(a, 2) >= 0) bufferStyles[idx] = i(a, 2);
                if (a.size() > 3 && a.get(3) != null && i(a, 3) > 0) bufferWidths[idx] = i(a, 3);
                if (a.size() > 4 && a.get(4) != null && toColor(a.get(4)) >= 0) bufferColors[idx] = toColor(a.get(4));
                return true;
            }
            case "SetIndexLabel": return setBuffer(i(a, 0), () -> bufferLabels[i(a, 0)] = str(a, 1));
            case "SetIndexDrawBegin": return setBuffer(i(a, 0), () -> bufferDrawBegins[i(a, 0)] = i(a, 1));
            case "SetIndexShift": return setBuffer(i(a, 0), () -> bufferShifts[i(a, 0)] = i(a, 1));
            case "SetIndexEmptyValue": return setBuffer(i(a, 0), () -> bufferEmptyValues[i(a, 0)] = d(a, 1));
            case "SetIndexArrow": return setBuffer(i(a, 0), () -> bufferArrowCodes[i(a, 0)] = i(a, 1));
            case "PlotIndexSetInteger": {
                int idx = i(a, 0);
                // The value is the last argument, so both the three-argument form and the form
                // with a modifier before the value work.
                int value = i(a, a.size() - 1);
                return setBuffer(idx, () -> {
                    switch (i(a, 1)) {
                        case BSLConstants.PLOT_DRAW_TYPE: bufferDrawTypes[idx] = value; break;
                        case BSLConstants.PLOT_ARROW: bufferArrowCodes[idx] = value; break;
                        case BSLConstants.PLOT_LINE_STYLE: bufferStyles[idx] = value; break;
                        case BSLConstants.PLOT_LINE_WIDTH: bufferWidths[idx] = value; break;
                        // Color goes through toColor on the raw argument, so a color name in text
                        // also works. Unknown property ids change nothing but still return true.
                        case BSLConstants.PLOT_LINE_COLOR: bufferColors[idx] = toColor(a.get(a.size() - 1)); break;
                        case BSLConstants.PLOT_DRAW_BEGIN: bufferDrawBegins[idx] = value; break;
                        case BSLConstants.PLOT_SHIFT: bufferShifts[idx] = value; break;
                        default: break;
                    }
                });
            }
            // Always sets the empty value; the property id in argument 1 is not checked.
            case "PlotIndexSetDouble": return setBuffer(i(a, 0), () -> bufferEmptyValues[i(a, 0)] = d(a, 2));
            case "PlotIndexSetString": return setBuffer(i(a, 0), () -> bufferLabels[i(a, 0)] = str(a, 2));
            case "IndicatorShortName":
                // Ignored while no context is attached. The null result reads as 0 in the bridge.
                if (indicatorContext != null) indicatorContext.setShortName(str(a, 0));
                return null;
            case "IndicatorDigits":
                if (indicatorContext != null) indicatorContext.setIndicatorDigits(i(a, 0));
                return null;
            case "IndicatorSetString":
                if (indicatorContext != null && i(a, 0) == BSLConstants.INDICATOR_SHORTNAME) indicatorContext.setShortName(str(a, a.size() - 1));
                return null;
            // Accepted and ignored.
            case "IndicatorSetInteger": case "IndicatorSetDouble": return null;

            // ── Chart objects ──
            case "ObjectCreate": {
                int o = a.size() > 0 && a.get(0) instanceof String ? 0 : 1;   // MQL5 form starts with chart_id
                ChartObject obj = new ChartObject();
                obj.name = str(a, o);
                obj.type = i(a, o + 1);
                // Argument o+2 is not read. Times and prices come from o+3 to o+6, and missing
                // ones read as 0.
                obj.time1 = l(a, o + 3);
                obj.price1 = d(a, o + 4);
                obj.time2 = l(a, o + 5);
                obj.price2 = d(a, o + 6);
                // An empty name, or one already in use, returns false and leaves the existing
                // object untouched.
                if (obj.name.isEmpty() || chartObjects.containsKey(obj.name)) return false;
                chartObjects.put(obj.name, obj);
                return true;
            }
            // True only when an object with that name existed.
            case "ObjectDelete": return chartObjects.remove(str(a, objNameIndex(a))) != null;
            // 0 when the object exists, -1 when it does not.
            case "ObjectFind": return chartObjects.containsKey(str(a, objNameIndex(a))) ? 0 : -1;
            case "ObjectsTotal": return chartObjects.size();
            case "ObjectName": {
                // Names are sorted on every call, so an index means position in name order, not
                // creation order. For example, objects B then A give index 0 = A.
                List<String> names = new ArrayList<>(chartObjects.keySet());
                Collections.sort(names);
                // The index is argument 1 when a chart_id comes first. Out of range gives an empty
                // string.
                int idx = i(a, a.size() > 1 ? 1 : 0);
                return idx >= 0 && idx < names.size() ? names.get(idx) : "";
            }
            case "ObjectsDeleteAll": {
                // Arguments are ignored: every object is removed and the number removed is
                // returned.
                int n = chartObjects.size();
                chartObjects.clear();
                return n;
            }
            case "ObjectType": {
                // These take the name at argument 0 only. A missing object gives -1 here and an
                // empty string in ObjectDescription.
                ChartObject obj = chartObjects.get(str(a, 0));
                return obj != null ? obj.type : -1;
            }
            case "ObjectDescription": {
                ChartObject obj = chartObjects.get(str(a, 0));
                return obj != null ? obj.text : "";
            }
            case "ObjectSetText": {
                ChartObject obj = chartObjects.get(str(a, 0));
                if (obj == null) return false;
                // The text is always replaced. Size changes only when above 0, the font only when
                // non-empty, and the color only when given.
                obj.text = str(a, 1);
                if (a.size() > 2 && i(a, 2) > 0) obj.fontSize = i(a, 2);
                if (a.size() > 3 && !str(a, 3).isEmpty()) obj.fontName = str(a, 3);
                if (a.size() > 4 && a.get(4) != null) obj.color = toColor(a.get(4));
                return true;
            }
            case "ObjectMove": {
                ChartObject obj = chartObjects.get(str(a, objNameIndex(a)));
                if (obj == null) return false;
                int o = objNameIndex(a);
                // Point 0 moves the first anchor; any other point index moves the second.
                if (i(a, o + 1) == 0) { obj.time1 = l(a, o + 2); obj.price1 = d(a, o + 3); }
                else { obj.time2 = l(a, o + 2); obj.price2 = d(a, o + 3); }
                return true;
            }
            // The value is the last argument and no modifier is passed, so OBJPROP_TIME and
            // OBJPROP_PRICE write the first anchor.
            case "ObjectSet": return setObjectProperty(str(a, 0), i(a, 1), a.get(a.size() - 1), -1);
            case "ObjectSetInteger": case "ObjectSetDouble": case "ObjectSetString": {
                // For example, ObjectSetDouble(0, "L", OBJPROP_PRICE, 1, 1.2) gives o = 1 and five
                // arguments, so the modifier is 1 and price2 becomes 1.2.
                int o = objNameIndex(a);
                // An optional modifier before the value selects the anchor point (0 or 1).
                int modifier = a.size() > o + 3 ? i(a, o + 2) : -1;
                return setObjectProperty(str(a, o), i(a, o + 1), a.get(a.size() - 1), modifier);
            }
            case "ObjectGet": return getObjectProperty(str(a, 0), i(a, 1), -1);
            case "ObjectGetInteger": case "ObjectGetDouble": case "ObjectGetString": {
                int o = objNameIndex(a);
                // A third argument after the name and property is the modifier. Without it, -1
                // selects the first anchor.
                Object v = getObjectProperty(str(a, o), i(a, o + 1), a.size() > o + 2 ? i(a, o + 2) : -1);
                // The value is turned into text, so a width of 2 gives "2".
                if (fn.equals("ObjectGetString")) return v != null ? v.toString() : "";
                return v;
            }

            // ── Chart / window ──
            case "ChartID": return 0;
            case "WindowFind": return 0;
            case "WindowsTotal": return 1;
            case "WindowIsVisible": return true;
            // Every candle counts as visible, so this is the oldest shift, and never below 0.
            case "WindowFirstVisibleBar": return Math.max(0, getCandleCount() - 1);
            case "WindowBarsPerChart": return getCandleCount();
            // Ranges over every candle, and gives 0 when there are none.
            case "WindowPriceMin": return candles.stream().mapToDouble(OhlcData::getLow).min().orElse(0);
            case "WindowPriceMax": return candles.stream().mapToDouble(OhlcData::getHigh).max().orElse(0);
            case "ChartRedraw": return null;

            // ── Output ──
            case "PrintFormat":
                // Argument 0 is the format and the rest are its values. The line is tagged with
                // the indicator file name.
                System.out.println("📝 [" + indicatorFile.getName() + "] " + BSLStringFunctions.StringFormat(str(a, 0), a.subList(1, a.size()).toArray()));
                return null;

            // ── Copy functions: (symbol, timeframe, start, count, array), series order ──
            case "CopyOpen": case "CopyHigh": case "CopyLow": case "CopyClose": case "CopyTime":
            case "CopyTickVolume": {
                // Needs the target array as argument 4; otherwise returns -1.
                if (a.size() < 5 || !(a.get(4) instanceof BSLValue)) return -1;
                BSLValue target = (BSLValue) a.get(4);
                int start = i(a, 2);
                // The target is never grown. Count 10 into a 5-element array copies shifts start
                // to start+4 and returns 5.
                int n = Math.min(i(a, 3), target.arraySize());
                for (int k = 0; k < n; k++) {
                    int s = start + k;
                    // Element k takes the bar at shift start+k.
                    target.setElement(k, switch (fn) {
                        case "CopyOpen" -> BSLValue.fromDouble(calc.getOpen(s));
                        case "CopyHigh" -> BSLValue.fromDouble(calc.getHigh(s));
                        case "CopyLow" -> BSLValue.fromDouble(calc.getLow(s));
                        case "CopyClose" -> BSLValue.fromDouble(calc.getClose(s));
                        case "CopyTime" -> BSLValue.fromLong(calc.getTime(s));
                        default -> BSLValue.fromLong(calc.getVolume(s));
                    });
                }
                return n;
            }

            // ── Colors and type helpers ──
            case "C": return (i(a, 0) & 0xFF) << 16 | (i(a, 1) & 0xFF) << 8 | (i(a, 2) & 0xFF);
            case "StringToColor": return BSLConstants.colorFromName(str(a, 0));
            case "ColorToString": return BSLConstants.colorToHex(i(a, 0));
            // Returns the argument's own text, not a symbolic name. No arguments give an empty
            // string.
            case "EnumToString": case "TypeNameOf": case "typename": return String.valueOf(a.isEmpty() ? "" : a.get(0));

            // ── Time of the current bar / server ──
            case "Day": return BSLTimeFunctions.TimeDay(BSLTimeFunctions.TimeCurrent());
            case "DayOfWeek": return BSLTimeFunctions.TimeDayOfWeek(BSLTimeFunctions.TimeCurrent());
            case "DayOfYear": return BSLTimeFunctions.TimeDayOfYear(BSLTimeFunctions.TimeCurrent());
            case "Month": return BSLTimeFunctions.TimeMonth(BSLTimeFunctions.TimeCurrent());
            case "Year": return BSLTimeFunctions.TimeYear(BSLTimeFunctions.TimeCurrent());
            case "Hour": return BSLTimeFunctions.TimeHour(BSLTimeFunctions.TimeCurrent());
            case "Minute": return BSLTimeFunctions.TimeMinute(BSLTimeFunctions.TimeCurrent());
            case "Seconds": return BSLTimeFunctions.TimeSeconds(BSLTimeFunctions.TimeCurrent());
            // Unknown names go on to the library stages.
            default: return NOT_HANDLED;
        }
    }

    /**
     * Checks the index before running the setter, so the lambdas can index the arrays directly.
     * Out of range returns false and changes nothing.
     */
    private boolean setBuffer(int idx, Runnable setter) {
        if (idx < 0 || idx >= MAX_BUFFERS) return false;
        setter.run();
        return true;
    }

    /** MQL4 object functions start with the name, MQL5 ones with a chart_id before it. */
    private static int objNameIndex(List<Object> a) {
        // For example, (0, "Line", ...) gives 1 and ("Line", ...) gives 0. A single non-string
        // argument still gives 0.
        return a.size() > 1 && !(a.get(0) instanceof String) ? 1 : 0;
    }

    /**
     * A missing object gives false. An unknown property is ignored but still returns true.
     */
    private boolean setObjectProperty(String name, int prop, Object value, int modifier) {
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return false;
        // Numbers pass through, booleans become 1 or 0, and anything else becomes 0. Color, font
        // and text read the raw value instead.
        double num = value instanceof Number ? ((Number) value).doubleValue()
            : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : 0;
        switch (prop) {
            case BSLConstants.OBJPROP_TIME1: obj.time1 = (long) num; break;
            case BSLConstants.OBJPROP_PRICE1: obj.price1 = num; break;
            case BSLConstants.OBJPROP_TIME2: obj.time2 = (long) num; break;
            case BSLConstants.OBJPROP_PRICE2: obj.price2 = num; break;
            // Modifier 1 selects the second anchor; anything else, including -1, selects the
            // first.
            case BSLConstants.OBJPROP_TIME: if (modifier == 1) obj.time2 = (long) num; else obj.time1 = (long) num; break;
            case BSLConstants.OBJPROP_PRICE: if (modifier == 1) obj.price2 = num; else obj.price1 = num; break;
            case BSLConstants.OBJPROP_COLOR: obj.color = toColor(value); break;
            case BSLConstants.OBJPROP_STYLE: obj.style = (int) num; break;
            case BSLConstants.OBJPROP_WIDTH: obj.width = (int) num; break;
            case BSLConstants.OBJPROP_BACK: obj.back = num != 0; break;
            case BSLConstants.OBJPROP_FILL: obj.fill = num != 0; break;
            case BSLConstants.OBJPROP_XDISTANCE: obj.xDistance = (int) num; break;
            case BSLConstants.OBJPROP_YDISTANCE: obj.yDistance = (int) num; break;
            case BSLConstants.OBJPROP_CORNER: obj.corner = (int) num; break;
            case BSLConstants.OBJPROP_FONTSIZE: obj.fontSize = (int) num; break;
            case BSLConstants.OBJPROP_FONT: obj.fontName = String.valueOf(value); break;
            case BSLConstants.OBJPROP_TEXT: obj.text = String.valueOf(value); break;
            default: break;
        }
        return true;
    }

    private Object getObjectProperty(String name, int prop, int modifier) {
        ChartObject obj = chartObjects.get(name);
        // A missing object and an unknown property both give 0.
        if (obj == null) return 0;
        switch (prop) {
            case BSLConstants.OBJPROP_TIME1: return obj.time1;
            case BSLConstants.OBJPROP_PRICE1: return obj.price1;
            case BSLConstants.OBJPROP_TIME2: return obj.time2;
            case BSLConstants.OBJPROP_PRICE2: return obj.price2;
            case BSLConstants.OBJPROP_TIME: return modifier == 1 ? obj.time2 : obj.time1;
            case BSLConstants.OBJPROP_PRICE: return modifier == 1 ? obj.price2 : obj.price1;
            case BSLConstants.OBJPROP_COLOR: return obj.color;
            case BSLConstants.OBJPROP_STYLE: return obj.style;
            case BSLConstants.OBJPROP_WIDTH: return obj.width;
            case BSLConstants.OBJPROP_BACK: return obj.back;
            case BSLConstants.OBJPROP_FILL: return obj.fill;
            case BSLConstants.OBJPROP_TYPE: return obj.type;
            case BSLConstants.OBJPROP_XDISTANCE: return obj.xDistance;
            case BSLConstants.OBJPROP_YDISTANCE: return obj.yDistance;
            case BSLConstants.OBJPROP_CORNER: return obj.corner;
            case BSLConstants.OBJPROP_FONTSIZE: return obj.fontSize;
            case BSLConstants.OBJPROP_FONT: return obj.fontName;
            case BSLConstants.OBJPROP_TEXT: return obj.text;
            default: return 0;
        }
    }

    // ── Hand-off to the existing library classes by name ──

    /**
     * Finds a method of the same name (or its lowerCamel form on the global-variable and file
     * stores) whose parameters take the given arguments, and calls it.
     */
    private Object invokeLibrary(String fn, List<Object> args) throws Exception {
        Object[] targets = {BSLMathFunctions.class, BSLStringFunctions.class, BSLTimeFunctions.class,
            BSLGlobalVariableStore.getInstance(), BSLFileManager.getInstance()};
        // Instance methods on the two stores are matched by this lowerCamel form, so
        // GlobalVariableGet becomes globalVariableGet. Static methods keep fn.
        String camel = Character.toLowerCase(fn.charAt(0)) + fn.substring(1);
        for (Object target : targets) {
            boolean isStatic = target instanceof Class;
            Class<?> cls = isStatic ? (Class<?>) target : target.getClass();
            for (Method m : cls.getMethods()) {
                // Only static methods count on the three classes, and only instance methods on the
                // two store objects, so static members of the stores such as getInstance are
                // skipped.
                if (Modifier.isStatic(m.getModifiers()) != isStatic) continue;
                if (!m.getName().equals(isStatic ? fn : camel)) continue;
                Object[] converted = convertArgs(m, args);
                // The first method whose name and converted arguments fit is called. getMethods
                // returns methods in no set order, so when several overloads fit, which one runs
                // is not fixed.
                if (converted == null) continue;
                Object result = m.invoke(isStatic ? null : target, converted);
                // A char result is returned as its int code.
                if (result instanceof Character) return (int) (Character) result;
                return result;
            }
        }
        // No target had a matching name with an argument list that converts.
        return NOT_HANDLED;
    }

    private static Object[] convertArgs(Method m, List<Object> args) {
        Class<?>[] types = m.getParameterTypes();
        boolean varArgs = m.isVarArgs();
        int fixed = varArgs ? types.length - 1 : types.length;
        // Fixed-arity methods need exactly that many arguments. Varargs methods need at least the
        // fixed part, so (String, Object...) accepts one or more.
        if (varArgs ? args.size() < fixed : args.size() != fixed) return null;
        Object[] out = new Object[types.length];
        for (int k = 0; k < fixed; k++) {
            out[k] = convert(args.get(k), types[k]);
            // One argument that does not convert rejects this method, and the caller tries the
            // next.
            if (out[k] == null) return null;
        }
        if (varArgs) {
            Class<?> comp = types[fixed].getComponentType();
            Object rest = Array.newInstance(comp, args.size() - fixed);
            for (int k = fixed; k < args.size(); k++) {
                // Extra arguments fill an array of the varargs component type. For String parts
                // each value is turned into text; other values are stored as given.
                Object v = comp == String.class ? String.valueOf(args.get(k)) : args.get(k);
                Array.set(rest, k - fixed, v);
            }
            out[fixed] = rest;
        }
        return out;
    }

    private static Object convert(Object v, Class<?> type) {
        // A String parameter accepts only a String, never a number.
        if (type == String.class) return v instanceof String ? v : null;
        // Booleans count as 1 or 0 for the numeric checks below.
        if (v instanceof Boolean) v = ((Boolean) v) ? 1 : 0;
        if (!(v instanceof Number)) return null;
        Number n = (Number) v;
        boolean whole = n instanceof Integer || n instanceof Long;
        if (type == double.class) return n.doubleValue();
        // int, long and char parameters take only Integer or Long, so a Double such as 2.5 never
        // matches them. A double parameter takes any number.
        if (type == int.class) return whole ? (Object) n.intValue() : null;
        if (type == long.class) return whole ? (Object) n.longValue() : null;
        if (type == char.class) return whole ? (Object) (char) n.intValue() : null;
        // Non-zero means true.
        if (type == boolean.class) return n.doubleValue() != 0;
        // Any other parameter type, such as an array, never matches.
        return null;
    }

    // ── Argument helpers ──

    private static Object arg(List<Object> a, int idx) {
        // An out-of-range index reads as null, so optional arguments can be probed without size
        // checks. A non-array BSLValue is unwrapped to its raw value; arrays pass through.
        Object v = idx >= 0 && idx < a.size() ? a.get(idx) : null;
        return v instanceof BSLValue && !((BSLValue) v).isArray() ? ((BSLValue) v).getRawValue() : v;
    }

    private static int i(List<Object> a, int idx) {
        Object v = arg(a, idx);
        // Doubles are truncated, so 2.9 gives 2. Strings go through toNumber, so a constant name
        // gives its value. null and arrays give 0.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v instanceof String) return (int) toNumber((String) v);
        return 0;
    }

    private static long l(List<Object> a, int idx) {
        Object v = arg(a, idx);
        // Only non-numbers fall back to i, so they pass through an int first.
        return v instanceof Number ? ((Number) v).longValue() : i(a, idx);
    }

    private static double d(List<Object> a, int idx) {
        Object v = arg(a, idx);
        // As in l, a string such as "2.5" ends as 2.0, not 2.5.
        return v instanceof Number ? ((Number) v).doubleValue() : i(a, idx);
    }

    private static boolean b(List<Object> a, int idx) {
        return i(a, idx) != 0;
    }

    private static String str(List<Object> a, int idx) {
        Object v = arg(a, idx);
        // A missing or null argument gives an empty string.
        return v == null ? "" : v.toString();
    }

    /** Colors arrive as 0xRRGGBB ints or as text (C'r,g,b', clrRed, #hex). */
    private static int toColor(Object v) {
        // Integer color values pass through unchanged.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            Object c = CONSTANTS.get(((String) v).trim());
            // A trimmed constant name that holds an Integer wins. Other text goes to colorFromName
            // untrimmed.
            return c instanceof Integer ? (Integer) c : BSLConstants.colorFromName((String) v);
        }
        // Anything else, including null, gives red.
        return BSLConstants.clrRed;
    }
}
