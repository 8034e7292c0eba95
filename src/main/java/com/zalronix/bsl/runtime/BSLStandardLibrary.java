/*
 * Fills a BSLEnvironment with the named constants and built-in functions a BSL script can call.
 * registerAll is the entry point and hands the environment to one private helper per group; each
 * helper adds values with addDefine or functions with defineFunction. Each function is a
 * BSLFunction.builtIn lambda that receives the positional argument array and the calling
 * environment. The trading, account, market, indicator and output functions look up the
 * environment's TradingContext on every call and fall back to fixed values when none is set, while
 * the rest work only with the Java standard library. Two pieces of state are shared: one static
 * Random behind MathRand and MathSrand, and the mdt_* globals that TimeToStruct writes and
 * StructToTime reads back.
 */
package com.zalronix.bsl.runtime;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Standard library functions for BSL runtime
 */
public class BSLStandardLibrary {
    
    /**
     * A single static generator serves every environment registered in this JVM, so a MathSrand
     * call in one script reseeds the sequence that every other script's MathRand draws from.
     */
    private static final Random random = new Random();
    
    /**
     * Register all standard library functions
     */
    public static void registerAll(BSLEnvironment env) {
        // Constants
        registerConstants(env);
        
        // Math functions
        registerMathFunctions(env);
        
        // String functions
        registerStringFunctions(env);
        
        // Array functions
        registerArrayFunctions(env);
        
        // Time functions
        registerTimeFunctions(env);
        
        // Trading functions
        registerTradingFunctions(env);
        
        // Account functions
        registerAccountFunctions(env);
        
        // Market data functions
        registerMarketFunctions(env);
        
        // Indicator functions
        registerIndicatorFunctions(env);
        
        // Utility functions
        registerUtilityFunctions(env);
    }
    
    /**
     * Numbers repeat across groups: 0 is OP_BUY, SELECT_BY_POS, MODE_TRADES, MODE_SMA,
     * PRICE_CLOSE, ERR_NO_ERROR and INIT_SUCCEEDED all at once. The functions in this class pass
     * these values on as plain ints, so nothing checks which group a script's value came from.
     */
    private static void registerConstants(BSLEnvironment env) {
        // Boolean constants
        env.addDefine("true", BSLValue.fromBool(true));
        env.addDefine("false", BSLValue.fromBool(false));
        env.addDefine("NULL", BSLValue.nullValue());
        
        // Order types
        env.addDefine("OP_BUY", BSLValue.fromInt(0));
        env.addDefine("OP_SELL", BSLValue.fromInt(1));
        env.addDefine("OP_BUYLIMIT", BSLValue.fromInt(2));
        env.addDefine("OP_SELLLIMIT", BSLValue.fromInt(3));
        env.addDefine("OP_BUYSTOP", BSLValue.fromInt(4));
        env.addDefine("OP_SELLSTOP", BSLValue.fromInt(5));
        
        // Order select
        env.addDefine("SELECT_BY_POS", BSLValue.fromInt(0));
        // SELECT_BY_POS and MODE_TRADES are both 0, the same values OrderSelect uses when its
        // second and third arguments are left out.
        env.addDefine("SELECT_BY_TICKET", BSLValue.fromInt(1));
        
        // Order pool
        env.addDefine("MODE_TRADES", BSLValue.fromInt(0));
        env.addDefine("MODE_HISTORY", BSLValue.fromInt(1));
        
        // Timeframes
        env.addDefine("PERIOD_M1", BSLValue.fromInt(1));
        // The timeframe values rise with the bar length, and the 60 of PERIOD_H1 is also what
        // Period() returns when no trading context is set.
        env.addDefine("PERIOD_M5", BSLValue.fromInt(5));
        env.addDefine("PERIOD_M15", BSLValue.fromInt(15));
        env.addDefine("PERIOD_M30", BSLValue.fromInt(30));
        env.addDefine("PERIOD_H1", BSLValue.fromInt(60));
        env.addDefine("PERIOD_H4", BSLValue.fromInt(240));
        env.addDefine("PERIOD_D1", BSLValue.fromInt(1440));
        env.addDefine("PERIOD_W1", BSLValue.fromInt(10080));
        env.addDefine("PERIOD_MN1", BSLValue.fromInt(43200));
        
        // MA methods
        env.addDefine("MODE_SMA", BSLValue.fromInt(0));
        env.addDefine("MODE_EMA", BSLValue.fromInt(1));
        env.addDefine("MODE_SMMA", BSLValue.fromInt(2));
        env.addDefine("MODE_LWMA", BSLValue.fromInt(3));
        
        // Price types
        env.addDefine("PRICE_CLOSE", BSLValue.fromInt(0));
        env.addDefine("PRICE_OPEN", BSLValue.fromInt(1));
        env.addDefine("PRICE_HIGH", BSLValue.fromInt(2));
        env.addDefine("PRICE_LOW", BSLValue.fromInt(3));
        env.addDefine("PRICE_MEDIAN", BSLValue.fromInt(4));
        env.addDefine("PRICE_TYPICAL", BSLValue.fromInt(5));
        env.addDefine("PRICE_WEIGHTED", BSLValue.fromInt(6));
        
        // MACD modes
        env.addDefine("MODE_MAIN", BSLValue.fromInt(0));
        env.addDefine("MODE_SIGNAL", BSLValue.fromInt(1));
        
        // Indicator buffers
        env.addDefine("MODE_MAINLINE", BSLValue.fromInt(0));
        env.addDefine("MODE_SIGNALLINE", BSLValue.fromInt(1));
        // MODE_UPPER shares 1 with MODE_SIGNAL and MODE_SIGNALLINE, and MODE_MAIN shares 0 with
        // MODE_MAINLINE. iMACD, iStochastic and iBands pass the mode straight through as a buffer
        // index, so only the number matters.
        env.addDefine("MODE_UPPER", BSLValue.fromInt(1));
        env.addDefine("MODE_LOWER", BSLValue.fromInt(2));
        
        // Error codes
        env.addDefine("ERR_NO_ERROR", BSLValue.fromInt(0));
        env.addDefine("ERR_NO_RESULT", BSLValue.fromInt(1));
        env.addDefine("ERR_COMMON_ERROR", BSLValue.fromInt(2));
        env.addDefine("ERR_INVALID_TRADE_PARAMETERS", BSLValue.fromInt(3));
        env.addDefine("ERR_SERVER_BUSY", BSLValue.fromInt(4));
        env.addDefine("ERR_OLD_VERSION", BSLValue.fromInt(5));
        env.addDefine("ERR_NO_CONNECTION", BSLValue.fromInt(6));
        env.addDefine("ERR_NOT_ENOUGH_RIGHTS", BSLValue.fromInt(7));
        env.addDefine("ERR_TOO_FREQUENT_REQUESTS", BSLValue.fromInt(8));
        env.addDefine("ERR_MALFUNCTIONAL_TRADE", BSLValue.fromInt(9));
        // The error codes jump from 9 to 129, so scripts should compare GetLastError results
        // against these names and not assume a contiguous range.
        env.addDefine("ERR_INVALID_PRICE", BSLValue.fromInt(129));
        env.addDefine("ERR_INVALID_STOPS", BSLValue.fromInt(130));
        env.addDefine("ERR_INVALID_TRADE_VOLUME", BSLValue.fromInt(131));
        env.addDefine("ERR_MARKET_CLOSED", BSLValue.fromInt(132));
        env.addDefine("ERR_TRADE_DISABLED", BSLValue.fromInt(133));
        env.addDefine("ERR_NOT_ENOUGH_MONEY", BSLValue.fromInt(134));
        env.addDefine("ERR_PRICE_CHANGED", BSLValue.fromInt(135));
        env.addDefine("ERR_OFF_QUOTES", BSLValue.fromInt(136));
        
        // Math constants
        env.addDefine("M_PI", BSLValue.fromDouble(Math.PI));
        env.addDefine("M_E", BSLValue.fromDouble(Math.E));
        
        // Color constants
        env.addDefine("clrRed", BSLValue.fromColor(0xFF0000));
        env.addDefine("clrGreen", BSLValue.fromColor(0x00FF00));
        env.addDefine("clrBlue", BSLValue.fromColor(0x0000FF));
        env.addDefine("clrWhite", BSLValue.fromColor(0xFFFFFF));
        env.addDefine("clrBlack", BSLValue.fromColor(0x000000));
        env.addDefine("clrYellow", BSLValue.fromColor(0xFFFF00));
        env.addDefine("clrOrange", BSLValue.fromColor(0xFFA500));
        env.addDefine("clrGold", BSLValue.fromColor(0xFFD700));
        env.addDefine("clrSilver", BSLValue.fromColor(0xC0C0C0));
        env.addDefine("clrGray", BSLValue.fromColor(0x808080));
        
        // Init return codes
        env.addDefine("INIT_SUCCEEDED", BSLValue.fromInt(0));
        env.addDefine("INIT_FAILED", BSLValue.fromInt(1));
        env.addDefine("INIT_PARAMETERS_INCORRECT", BSLValue.fromInt(2));
    }
    
    private static void registerMathFunctions(BSLEnvironment env) {
        // The math built-ins in this group read their arguments by position with no length check,
        // so a call with too few arguments throws ArrayIndexOutOfBoundsException instead of using
        // a default. The extended math functions registered in the utility group check args.length
        // first.
        env.defineFunction(BSLFunction.builtIn("MathAbs", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.abs(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathCeil", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.ceil(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathFloor", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.floor(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathRound", "double", (args, env1) -> {
            // Math.round returns a long, rounding half up toward positive infinity, so 2.5 gives
            // 3.0 and -2.5 gives -2.0. NaN becomes 0, and values beyond the long range clamp to
            // Long.MAX_VALUE or Long.MIN_VALUE before being widened back to double.
            return BSLValue.fromDouble(Math.round(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathSqrt", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.sqrt(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathPow", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.pow(args[0].asDouble(), args[1].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathLog", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.log(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathLog10", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.log10(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathExp", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.exp(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathSin", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.sin(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathCos", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.cos(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathTan", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.tan(args[0].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathMax", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.max(args[0].asDouble(), args[1].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathMin", "double", (args, env1) -> {
            return BSLValue.fromDouble(Math.min(args[0].asDouble(), args[1].asDouble()));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathRand", "int", (args, env1) -> {
            // nextInt(32768) returns a value from 0 to 32767 inclusive, drawn from the shared
            // static generator.
            return BSLValue.fromInt(random.nextInt(32768));
        }));
        
        env.defineFunction(BSLFunction.builtIn("MathSrand", "void", (args, env1) -> {
            // java.util.Random is deterministic for a given seed, so the same seed here makes the
            // following MathRand calls repeat the same sequence.
            random.setSeed(args[0].asLong());
            return BSLValue.voidValue();
        }));
        
        env.defineFunction(BSLFunction.builtIn("NormalizeDouble", "double", (args, env1) -> {
            double value = args[0].asDouble();
            int digits = args[1].asInt();
            // The value is scaled by 10^digits, rounded with Math.round and scaled back. For
            // example, 1.23456 with 2 digits gives 123.456, then 123, then 1.23. A digit count of
            // -1 rounds to tens: 1234 becomes 123.4, then 123, then 1230. The result is still a
            // binary double, so 1.23 is only its nearest representable value.
            double multiplier = Math.pow(10, digits);
            return BSLValue.fromDouble(Math.round(value * multiplier) / multiplier);
        }));
    }
    
    private static void registerStringFunctions(BSLEnvironment env) {
        // String.length counts UTF-16 code units, so a character outside the Basic Multilingual
        // Plane counts as 2.
        env.defineFunction(BSLFunction.builtIn("StringLen", "int", (args, env1) -> {
            return BSLValue.fromInt(args[0].asString().length());
        }));
        
        env.defineFunction(BSLFunction.builtIn("StringSubstr", "string", (args, env1) -> {
            String str = args[0].asString();
            int start = args[1].asInt();
            // When the length is omitted it covers everything from start to the end, so "Hello"
            // with start 1 gets len 4 and yields "ello".
            int len = args.length > 2 ? args[2].asInt() : str.length() - start;
            
            // Any start outside 0..length-1 returns an empty string before substring is reached,
            // and that includes every start on an empty string.
            if (start < 0 || start >= str.length()) {
                return BSLValue.fromString("");
            }
            
            // end is clamped to the string length. For "Hello" with start 1, len 3 gives end 4 and
            // "ell", while len 10 gives min(11, 5) = 5 and "ello".
            int end = Math.min(start + len, str.length());
            return BSLValue.fromString(str.substring(start, end));
        }));
        
        env.defineFunction(BSLFunction.builtIn("StringFind", "int", (args, env1) -> {
            String str = args[0].asString();
            String substr = args[1].asString();
            int start = args.length > 2 ? args[2].asInt() : 0;
            // String.indexOf returns -1 when the substring is not found and treats a negative
            // start as 0. For example, ("abcabc", "c", 3) returns 5. An empty substring with a
            // start past the end returns the string length instead of -1.
            return BSLValue.fromInt(str.indexOf(substr, start));
        }));
        
        env.defineFunction(BSLFunction.builtIn("StringConcatenate", "string", (args, env1) -> {
            // Arguments are joined with no separator, each converted by asString, and a call with
            // no arguments yields an empty string.
            StringBuilder sb = new StringBuilder();
            for (BSLValue arg : args) {
                sb.append(arg.asString());
            }
            return BSLValue.fromString(sb.toString());
        }));
        
        env.defineFunction(BSLFunction.builtIn("StringTrimLeft", "string", (args, env1) -> {
            // stripLeading and stripTrailing remove characters for which Character.isWhitespace is
            // true. This differs from trim in StringToInteger and StringToDouble, which removes
            // code points up to U+0020.
            return BSLValue.fromString(args[0].asString().stripLeading());
        }));
        
        env.defineFunction(BSLFunction.builtIn("StringTrimRight", "string", (args, env1) -> {
            return BSLValue.fromString(args[0].asString().stripTrailing());
        }));
        
        env.defineFunction(BSLFunction.builtIn("StringToUpper", "string", (args, env1) -> {
            // toUpperCase and toLowerCase without a Locale use the JVM default locale, so letters
            // such as i can map differently by locale. DoubleToString, by contrast, pins
            // Locale.ROOT.
            return BSLValue.fromString(args[0].asString().toUpperCase());
        }));
        
        env.defineFunction(BSLFunction.builtIn("StringToLower", "string", (args, env1) -> {
            return BSLValue.fromString(args[0].asString().toLowerCase());
        }));
        
        env.defineFunction(BSLFunction.builtIn("StringReplace", "int", (args, env1) -> {
            // Not implemented; always reports one replacement
            return BSLValue.fromInt(1);
        }));
        
        env.defineFunction(BSLFunction.builtIn("IntegerToString", "string", (args, env1) -> {
            // The value goes through asLong first, and String.valueOf prints plain decimal digits
            // with a leading minus sign and no grouping.
            long val = args[0].asLong();
            return BSLValue.fromString(String.valueOf(val));
        }));
        
        env.defineFunction(BSLFunction.builtIn("DoubleToString", "string", (args, env1) -> {
            double val = args[0].asDouble();
            // With no digit argument, eight decimals are printed, so 1.0/3 becomes "0.33333333".
            int digits = args.length > 1 ? args[1].asInt() : 8;
            // The digit count goes straight into the format pattern. For example, 2 gives "%.2f",
            // so 1.005 prints with a dot as the decimal separator. A negative count
            // produces an invalid pattern and String.format throws.
            String format = "%." + digits + "f";
            return BSLValue.fromString(String.format(Locale.ROOT, format, val));
        }));
        
        env.defineFunction(BSLFunction.builtIn("StringToInteger", "long", (args, env1) -> {
            try {
                // The text is trimmed before parsing, so " 42 " gives 42 and "+7" gives 7. Text
                // such as "12.5", an empty string or a number beyond the long range throws
                // NumberFormatException and becomes 0, so a result of 0 can also mean a parse
                // failure.
                return BSLValue.fromLong(Long.parseLong(args[0].asString().trim()));
            } catch (NumberFormatException e) {
                return BSLValue.fromLong(0);
            }
        }));
        
        env.defineFunction(BSLFunction.builtIn("StringToDouble", "double", (args, env1) -> {
            try {
                // Double.parseDouble also accepts forms such as "1e3" (1000.0), "NaN" and
                // "Infinity". Unparsable text becomes 0.0, which cannot be told apart from a
                // parsed "0".
                return BSLValue.fromDouble(Double.parseDouble(args[0].asString().trim()));
            } catch (NumberFormatException e) {
                return BSLValue.fromDouble(0.0);
            }
        }));
    }
    
    private static void registerArrayFunctions(BSLEnvironment env) {
        env.defineFunction(BSLFunction.builtIn("ArraySize", "int", (args, env1) -> {
            // The size comes from the value's own arraySize, with no argument-count check, so
            // calling ArraySize with no arguments throws.
            return BSLValue.fromInt(args[0].arraySize());
        }));
        
        env.defineFunction(BSLFunction.builtIn("ArrayResize", "int", (args, env1) -> {
            // Does not resize; returns the requested size
            return BSLValue.fromInt(args.length > 1 ? args[1].asInt() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("ArrayInitialize", "int", (args, env1) -> {
            // Every slot receives the same initValue reference. The return value is array.length,
            // which is 0 for an empty array.
            BSLValue[] array = args[0].asArray();
            BSLValue initValue = args[1];
            for (int i = 0; i < array.length; i++) {
                array[i] = initValue;
            }
            return BSLValue.fromInt(array.length);
        }));
        
        env.defineFunction(BSLFunction.builtIn("ArrayMaximum", "int", (args, env1) -> {
            BSLValue[] array = args[0].asArray();
            // count defaults to the whole array and startIndex to 0. When the range is not empty,
            // startIndex must be non-negative, because array[i] with a negative i throws.
            int count = args.length > 1 ? args[1].asInt() : array.length;
            int startIndex = args.length > 2 ? args[2].asInt() : 0;
            
            int maxIndex = startIndex;
            // Starting from -Double.MAX_VALUE lets any finite element win the first comparison.
            // NaN never compares greater, so NaN elements are skipped. If nothing wins, or the
            // range is empty, the result stays at startIndex.
            double maxValue = -Double.MAX_VALUE;
            
            // The bound min(startIndex + count, length) clips an oversized count: for [3,7,7,1]
            // with start 2 and count 10, only indices 2 and 3 are scanned and 2 is returned. The
            // strict > keeps the first of equal maxima, so the whole array gives 1, not 2.
            for (int i = startIndex; i < Math.min(startIndex + count, array.length); i++) {
                if (array[i].asDouble() > maxValue) {
                    maxValue = array[i].asDouble();
                    maxIndex = i;
                }
            }
            
            // The result is the position of the maximum, not its value.
            return BSLValue.fromInt(maxIndex);
        }));
        
        env.defineFunction(BSLFunction.builtIn("ArrayMinimum", "int", (args, env1) -> {
            BSLValue[] array = args[0].asArray();
            int count = args.length > 1 ? args[1].asInt() : array.length;
            int startIndex = args.length > 2 ? args[2].asInt() : 0;
            
            int minIndex = startIndex;
            // ArrayMinimum mirrors ArrayMaximum: it starts at Double.MAX_VALUE, and the strict <
            // keeps the first minimum, so [3,1,1,5] gives 1. An empty range returns startIndex.
            double minValue = Double.MAX_VALUE;
            
            for (int i = startIndex; i < Math.min(startIndex + count, array.length); i++) {
                if (array[i].asDouble() < minValue) {
                    minValue = array[i].asDouble();
                    minIndex = i;
                }
            }
            
            return BSLValue.fromInt(minIndex);
        }));
        
        env.defineFunction(BSLFunction.builtIn("ArrayCopy", "int", (args, env1) -> {
            BSLValue[] dest = args[0].asArray();
            BSLValue[] src = args[1].asArray();
            int destStart = args.length > 2 ? args[2].asInt() : 0;
            int srcStart = args.length > 3 ? args[3].asInt() : 0;
            int count = args.length > 4 ? args[4].asInt() : src.length;
            
            int copied = 0;
            // The loop stops at whichever limit comes first: count, the end of src or the end of
            // dest. For example, with src length 5, dest length 3, destStart 1 and the default
            // count of 5, src[0] and src[1] land in dest[1] and dest[2], then the dest bound ends
            // the loop.
            for (int i = 0; i < count && (srcStart + i) < src.length && (destStart + i) < dest.length; i++) {
                dest[destStart + i] = src[srcStart + i];
                copied++;
            }
            
            // The return value is the number of elements actually copied, which can be less than
            // the requested count. It is 0 when either start lies beyond its array.
            return BSLValue.fromInt(copied);
        }));
    }
    
    private static void registerTimeFunctions(BSLEnvironment env) {
        env.defineFunction(BSLFunction.builtIn("TimeCurrent", "datetime", (args, env1) -> {
            // TimeCurrent and TimeGMT return the same Unix seconds value. No server or GMT offset
            // is applied; TimeLocal carries local wall time, so its fields show the local hour.
            return BSLValue.fromLong(System.currentTimeMillis() / 1000);
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeLocal", "datetime", (args, env1) -> {
            // LocalDateTime.now() reads the wall clock in the JVM default zone, and
            // toEpochSecond(UTC) encodes it as if it were UTC. In a zone at UTC+2, TimeLocal is
            // therefore 7200 larger than TimeGMT. Both values drop sub-second parts.
            return BSLValue.fromLong(LocalDateTime.now().toEpochSecond(ZoneOffset.UTC));
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeGMT", "datetime", (args, env1) -> {
            return BSLValue.fromLong(System.currentTimeMillis() / 1000);
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeYear", "int", (args, env1) -> {
            // The calendar fields come from whatever LocalDateTime asDatetime produces. These
            // helpers apply no zone adjustment of their own.
            LocalDateTime dt = args[0].asDatetime();
            return BSLValue.fromInt(dt.getYear());
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeMonth", "int", (args, env1) -> {
            LocalDateTime dt = args[0].asDatetime();
            return BSLValue.fromInt(dt.getMonthValue());
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeDay", "int", (args, env1) -> {
            LocalDateTime dt = args[0].asDatetime();
            return BSLValue.fromInt(dt.getDayOfMonth());
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeHour", "int", (args, env1) -> {
            LocalDateTime dt = args[0].asDatetime();
            return BSLValue.fromInt(dt.getHour());
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeMinute", "int", (args, env1) -> {
            LocalDateTime dt = args[0].asDatetime();
            return BSLValue.fromInt(dt.getMinute());
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeSeconds", "int", (args, env1) -> {
            LocalDateTime dt = args[0].asDatetime();
            return BSLValue.fromInt(dt.getSecond());
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeDayOfWeek", "int", (args, env1) -> {
            LocalDateTime dt = args[0].asDatetime();
            // getValue numbers Monday 1 through Sunday 7, and % 7 turns only Sunday's 7 into 0.
            // Saturday stays 6, which is the same numbering TimeToStruct writes into
            // mdt_day_of_week.
            return BSLValue.fromInt(dt.getDayOfWeek().getValue() % 7); // MQL4 uses 0=Sunday
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeDayOfYear", "int", (args, env1) -> {
            LocalDateTime dt = args[0].asDatetime();
            return BSLValue.fromInt(dt.getDayOfYear());
        }));
        
        env.defineFunction(BSLFunction.builtIn("TimeToString", "string", (args, env1) -> {
            LocalDateTime dt = args[0].asDatetime();
            // The pattern gives a four-digit year, then two-digit month and day separated by dots,
            // then zero-padded 24-hour time to the second, with no milliseconds.
            return BSLValue.fromString(dt.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss")));
        }));
    }
    
    /**
     * Every lambda calls env1.getTradingContext() when it runs and does not capture a context at
     * registration time, so a context attached to the environment after registerAll is still seen.
     */
    private static void registerTradingFunctions(BSLEnvironment env) {
        env.defineFunction(BSLFunction.builtIn("OrderSend", "int", (args, env1) -> {
            // Without a context OrderSend returns -1 before reading any argument. With a context
            // it needs at least five arguments.
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) {
                return BSLValue.fromInt(-1);
            }
            
            String symbol = args[0].asString();
            int type = args[1].asInt();
            double lots = args[2].asDouble();
            double price = args[3].asDouble();
            int slippage = args[4].asInt();
            // Stop loss and take profit default to 0, and the comment defaults to an empty string,
            // when the call stops short of them.
            double sl = args.length > 5 ? args[5].asDouble() : 0;
            double tp = args.length > 6 ? args[6].asDouble() : 0;
            String comment = args.length > 7 ? args[7].asString() : "";
            
            // The context's ticket is passed through unchanged as a long, so whatever value the
            // context uses to signal a failure reaches the script as it is.
            long ticket = ctx.orderSend(symbol, type, lots, price, slippage, sl, tp, comment);
            return BSLValue.fromLong(ticket);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderClose", "bool", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) {
                return BSLValue.fromBool(false);
            }
            
            // OrderClose needs all four arguments, with no defaults. It returns false without a
            // context before indexing any of them.
            long ticket = args[0].asLong();
            double lots = args[1].asDouble();
            double price = args[2].asDouble();
            int slippage = args[3].asInt();
            
            boolean result = ctx.orderClose(ticket, lots, price, slippage);
            return BSLValue.fromBool(result);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderModify", "bool", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) {
                return BSLValue.fromBool(false);
            }
            
            // OrderModify likewise needs exactly four leading arguments, ticket, price, sl and tp,
            // and returns false with no context before reading them.
            long ticket = args[0].asLong();
            double price = args[1].asDouble();
            double sl = args[2].asDouble();
            double tp = args[3].asDouble();
            
            boolean result = ctx.orderModify(ticket, price, sl, tp);
            return BSLValue.fromBool(result);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderDelete", "bool", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) {
                return BSLValue.fromBool(false);
            }
            
            // Only the ticket is read, so any extra arguments are ignored.
            long ticket = args[0].asLong();
            boolean result = ctx.orderDelete(ticket);
            return BSLValue.fromBool(result);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderSelect", "bool", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) {
                return BSLValue.fromBool(false);
            }
            
            int index = args[0].asInt();
            // The defaults of 0 equal SELECT_BY_POS and MODE_TRADES, so OrderSelect(i) selects by
            // position among the open trades.
            int select = args.length > 1 ? args[1].asInt() : 0;
            int pool = args.length > 2 ? args[2].asInt() : 0;
            
            boolean result = ctx.orderSelect(index, select, pool);
            return BSLValue.fromBool(result);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrdersTotal", "int", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // With no context the count is 0, so a script's loop over orders runs zero times.
            return BSLValue.fromInt(ctx != null ? ctx.ordersTotal() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrdersHistoryTotal", "int", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromInt(ctx != null ? ctx.ordersHistoryTotal() : 0);
        }));
        
        // Order info functions
        env.defineFunction(BSLFunction.builtIn("OrderTicket", "int", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // These order getters pass no ticket or index, so which order they describe is decided
            // inside the context. Without a context OrderTicket gives 0.
            return BSLValue.fromLong(ctx != null ? ctx.orderTicket() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderSymbol", "string", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromString(ctx != null ? ctx.orderSymbol() : "");
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderType", "int", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // -1 lies outside the OP_BUY..OP_SELLSTOP range of 0 to 5, so a script can tell the
            // no-context result from a real order type.
            return BSLValue.fromInt(ctx != null ? ctx.orderType() : -1);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderLots", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.orderLots() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderOpenPrice", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.orderOpenPrice() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderClosePrice", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.orderClosePrice() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderStopLoss", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.orderStopLoss() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderTakeProfit", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.orderTakeProfit() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderProfit", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.orderProfit() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderOpenTime", "datetime", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromLong(ctx != null ? ctx.orderOpenTime() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderCloseTime", "datetime", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromLong(ctx != null ? ctx.orderCloseTime() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderComment", "string", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromString(ctx != null ? ctx.orderComment() : "");
        }));
        
        env.defineFunction(BSLFunction.builtIn("OrderMagicNumber", "int", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromInt(ctx != null ? ctx.orderMagicNumber() : 0);
        }));
    }
    
    private static void registerAccountFunctions(BSLEnvironment env) {
        env.defineFunction(BSLFunction.builtIn("AccountBalance", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.getAccountBalance() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("AccountEquity", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.getAccountEquity() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("AccountFreeMargin", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.getAccountFreeMargin() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("AccountCurrency", "string", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // Without a context the currency falls back to "USD".
            return BSLValue.fromString(ctx != null ? ctx.getAccountCurrency() : "USD");
        }));
        
        env.defineFunction(BSLFunction.builtIn("AccountNumber", "int", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromLong(ctx != null ? ctx.getAccountNumber() : 0);
        }));
    }
    
    private static void registerMarketFunctions(BSLEnvironment env) {
        env.defineFunction(BSLFunction.builtIn("Symbol", "string", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // The fallback symbol is "EURUSD", and Period's fallback of 60 equals PERIOD_H1.
            return BSLValue.fromString(ctx != null ? ctx.getSymbol() : "EURUSD");
        }));
        
        env.defineFunction(BSLFunction.builtIn("Period", "int", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromInt(ctx != null ? ctx.getPeriod() : 60);
        }));
        
        env.defineFunction(BSLFunction.builtIn("Ask", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.getAsk() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("Bid", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromDouble(ctx != null ? ctx.getBid() : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("Point", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // The fallback Point of 0.00001 is 10^-5, which matches the fallback Digits of 5.
            return BSLValue.fromDouble(ctx != null ? ctx.getPoint() : 0.00001);
        }));
        
        env.defineFunction(BSLFunction.builtIn("Digits", "int", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromInt(ctx != null ? ctx.getDigits() : 5);
        }));
        
        env.defineFunction(BSLFunction.builtIn("Bars", "int", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            return BSLValue.fromInt(ctx != null ? ctx.getBars() : 0);
        }));
        
        // iOpen, iHigh, iLow, iClose, iVolume, iTime
        env.defineFunction(BSLFunction.builtIn("iOpen", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // Only the shift at index 2 is read; the symbol and timeframe at indices 0 and 1 are
            // ignored. The context getter receives just the shift, so the bar comes from the
            // context's own series. With fewer than three arguments the shift is 0. iHigh, iLow,
            // iClose, iVolume and iTime follow the same rule.
            int shift = args.length > 2 ? args[2].asInt() : 0;
            return BSLValue.fromDouble(ctx != null ? ctx.getOpen(shift) : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("iHigh", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            int shift = args.length > 2 ? args[2].asInt() : 0;
            return BSLValue.fromDouble(ctx != null ? ctx.getHigh(shift) : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("iLow", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            int shift = args.length > 2 ? args[2].asInt() : 0;
            return BSLValue.fromDouble(ctx != null ? ctx.getLow(shift) : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("iClose", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            int shift = args.length > 2 ? args[2].asInt() : 0;
            return BSLValue.fromDouble(ctx != null ? ctx.getClose(shift) : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("iVolume", "long", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            int shift = args.length > 2 ? args[2].asInt() : 0;
            return BSLValue.fromLong(ctx != null ? ctx.getVolume(shift) : 0);
        }));
        
        env.defineFunction(BSLFunction.builtIn("iTime", "datetime", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            int shift = args.length > 2 ? args[2].asInt() : 0;
            return BSLValue.fromLong(ctx != null ? ctx.getTime(shift) : 0);
        }));
    }
    
    /**
     * Each indicator reads its arguments by position, asks the context for a handle keyed by an
     * indicator name and a parameter array, then copies one value from one buffer at the requested
     * shift.
     */
    private static void registerIndicatorFunctions(BSLEnvironment env) {
        // iMA - Moving Average
        env.defineFunction(BSLFunction.builtIn("iMA", "double", (args, env1) -> {
            // iMA needs seven arguments. Without a context it returns 0 before reading any of
            // them.
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) return BSLValue.fromDouble(0);
            
            String symbol = args[0].asString();
            int timeframe = args[1].asInt();
            int period = args[2].asInt();
            int maShift = args[3].asInt();
            int maMethod = args[4].asInt();
            int appliedPrice = args[5].asInt();
            int shift = args[6].asInt();
            
            // The parameters travel as an Object[] of autoboxed Integers whose order is period,
            // maShift, maMethod, appliedPrice. The context reads them by position, so reordering
            // them changes their meaning. A handle is requested on every call.
            int handle = ctx.createIndicatorHandle("MA", symbol, timeframe, 
                new Object[]{period, maShift, maMethod, appliedPrice});
            
            // Java zero-fills the one-element buffer, so if copyBuffer writes nothing the function
            // returns 0.0.
            double[] buffer = new double[1];
            ctx.copyBuffer(handle, 0, shift, 1, buffer);
            
            return BSLValue.fromDouble(buffer[0]);
        }));
        
        // iRSI
        env.defineFunction(BSLFunction.builtIn("iRSI", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // iRSI and iStochastic fall back to 50 without a context, while the other indicators
            // fall back to 0.
            if (ctx == null) return BSLValue.fromDouble(50);
            
            String symbol = args[0].asString();
            int timeframe = args[1].asInt();
            int period = args[2].asInt();
            int price = args[3].asInt();
            int shift = args[4].asInt();
            
            int handle = ctx.createIndicatorHandle("RSI", symbol, timeframe,
                new Object[]{period, price});
            
            double[] buffer = new double[1];
            ctx.copyBuffer(handle, 0, shift, 1, buffer);
            
            return BSLValue.fromDouble(buffer[0]);
        }));
        
        // iMACD
        env.defineFunction(BSLFunction.builtIn("iMACD", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) return BSLValue.fromDouble(0);
            
            String symbol = args[0].asString();
            int timeframe = args[1].asInt();
            int fastPeriod = args[2].asInt();
            int slowPeriod = args[3].asInt();
            int signalPeriod = args[4].asInt();
            int price = args[5].asInt();
            int mode = args[6].asInt();
            int shift = args[7].asInt();
            
            int handle = ctx.createIndicatorHandle("MACD", symbol, timeframe,
                new Object[]{fastPeriod, slowPeriod, signalPeriod, price});
            
            double[] buffer = new double[1];
            // mode is used directly as the buffer index, with MODE_MAIN 0 and MODE_SIGNAL 1.
            ctx.copyBuffer(handle, mode, shift, 1, buffer);
            
            return BSLValue.fromDouble(buffer[0]);
        }));
        
        // iStochastic
        env.defineFunction(BSLFunction.builtIn("iStochastic", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) return BSLValue.fromDouble(50);
            
            String symbol = args[0].asString();
            int timeframe = args[1].asInt();
            int kPeriod = args[2].asInt();
            int dPeriod = args[3].asInt();
            int slowing = args[4].asInt();
            int maMethod = args[5].asInt();
            int priceField = args[6].asInt();
            int mode = args[7].asInt();
            int shift = args[8].asInt();
            
            int handle = ctx.createIndicatorHandle("Stochastic", symbol, timeframe,
                new Object[]{kPeriod, dPeriod, slowing, maMethod, priceField});
            
            double[] buffer = new double[1];
            // iStochastic needs nine arguments. The mode selects the buffer, with MODE_MAINLINE 0
            // and MODE_SIGNALLINE 1.
            ctx.copyBuffer(handle, mode, shift, 1, buffer);
            
            return BSLValue.fromDouble(buffer[0]);
        }));
        
        // iBands
        env.defineFunction(BSLFunction.builtIn("iBands", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) return BSLValue.fromDouble(0);
            
            String symbol = args[0].asString();
            int timeframe = args[1].asInt();
            int bandsPeriod = args[2].asInt();
            double deviation = args[3].asDouble();
            int bandsShift = args[4].asInt();
            int priceField = args[5].asInt();
            int mode = args[6].asInt();
            int shift = args[7].asInt();
            
            // deviation is read as a double and boxed as a Double, while the other parameters are
            // Integers, so the context must accept mixed types by position. The mode picks
            // MODE_MAIN 0, MODE_UPPER 1 or MODE_LOWER 2.
            int handle = ctx.createIndicatorHandle("Bands", symbol, timeframe,
                new Object[]{bandsPeriod, deviation, bandsShift, priceField});
            
            double[] buffer = new double[1];
            ctx.copyBuffer(handle, mode, shift, 1, buffer);
            
            return BSLValue.fromDouble(buffer[0]);
        }));
        
        // iATR
        env.defineFunction(BSLFunction.builtIn("iATR", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) return BSLValue.fromDouble(0);
            
            String symbol = args[0].asString();
            int timeframe = args[1].asInt();
            int period = args[2].asInt();
            int shift = args[3].asInt();
            
            // iATR takes four arguments and sends a one-element parameter array holding only the
            // period.
            int handle = ctx.createIndicatorHandle("ATR", symbol, timeframe,
                new Object[]{period});
            
            double[] buffer = new double[1];
            ctx.copyBuffer(handle, 0, shift, 1, buffer);
            
            return BSLValue.fromDouble(buffer[0]);
        }));
        
        // iCCI
        env.defineFunction(BSLFunction.builtIn("iCCI", "double", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx == null) return BSLValue.fromDouble(0);
            
            String symbol = args[0].asString();
            int timeframe = args[1].asInt();
            int period = args[2].asInt();
            int price = args[3].asInt();
            int shift = args[4].asInt();
            
            // iCCI takes five arguments, and period and applied price are sent in that order.
            int handle = ctx.createIndicatorHandle("CCI", symbol, timeframe,
                new Object[]{period, price});
            
            double[] buffer = new double[1];
            ctx.copyBuffer(handle, 0, shift, 1, buffer);
            
            return BSLValue.fromDouble(buffer[0]);
        }));
    }
    
    private static void registerUtilityFunctions(BSLEnvironment env) {
        // Print function
        env.defineFunction(BSLFunction.builtIn("Print", "void", (args, env1) -> {
            // Arguments are joined with single spaces, so ("a", "b") prints "a b", and no
            // arguments prints an empty line.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(" ");
                sb.append(args[i].asString());
            }
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            if (ctx != null) {
                ctx.print(sb.toString());
            } else {
                // Without a context the line goes to standard output with a "[BSL] " prefix.
                System.out.println("[BSL] " + sb.toString());
            }
            return BSLValue.voidValue();
        }));
        
        // Alert function
        env.defineFunction(BSLFunction.builtIn("Alert", "void", (args, env1) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(" ");
                sb.append(args[i].asString());
            }
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // Alert builds its text the same way as Print but routes it to the context's alert.
            // Without a context it falls back to standard output with an "[ALERT] " prefix.
            if (ctx != null) {
                ctx.alert(sb.toString());
            } else {
                System.out.println("[ALERT] " + sb.toString());
            }
            return BSLValue.voidValue();
        }));
        
        // Comment function
        env.defineFunction(BSLFunction.builtIn("Comment", "void", (args, env1) -> {
            // Comment joins its arguments with line breaks instead of spaces, so ("a", "b")
            // becomes two lines.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append("\n");
                sb.append(args[i].asString());
            }
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // Without a context the text is discarded; unlike Print and Alert, Comment writes
            // nothing to standard output.
            if (ctx != null) {
                ctx.comment(sb.toString());
            }
            return BSLValue.voidValue();
        }));
        
        // GetLastError
        env.defineFunction(BSLFunction.builtIn("GetLastError", "int", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // Without a context the result is 0, the same value as ERR_NO_ERROR.
            return BSLValue.fromInt(ctx != null ? ctx.getLastError() : 0);
        }));
        
        // ResetLastError
        env.defineFunction(BSLFunction.builtIn("ResetLastError", "void", (args, env1) -> {
            BSLEnvironment.TradingContext ctx = env1.getTradingContext();
            // ResetLastError does nothing when no context is set.
            if (ctx != null) {
                ctx.resetLastError();
            }
            return BSLValue.voidValue();
        }));
        
        // Sleep
        env.defineFunction(BSLFunction.builtIn("Sleep", "void", (args, env1) -> {
            try {
                // The argument is in milliseconds and blocks the thread running the script.
                Thread.sleep(args[0].asLong());
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here. That keeps the interruption visible to later Thread.isInterrupted
                // checks such as IsStopped below; the sleep itself ends early.
                Thread.currentThread().interrupt();
            }
            return BSLValue.voidValue();
        }));
        
        // GetTickCount
        env.defineFunction(BSLFunction.builtIn("GetTickCount", "uint", (args, env1) -> {
            // This is the full epoch time in milliseconds, not a counter from startup, so only the
            // difference between two calls measures elapsed time.
            return BSLValue.fromLong(System.currentTimeMillis());
        }));
        
        // IsStopped - Check if the current thread was interrupted
        env.defineFunction(BSLFunction.builtIn("IsStopped", "bool", (args, env1) -> {
            // isInterrupted reads the flag without clearing it, unlike Thread.interrupted, so
            // repeated calls keep reporting true.
            return BSLValue.fromBool(Thread.currentThread().isInterrupted());
        }));
        
        // IsTradeAllowed - Check if trading is allowed
        env.defineFunction(BSLFunction.builtIn("IsTradeAllowed", "bool", (args, env1) -> {
            return BSLValue.fromBool(true); // Always allowed
        }));
        
        // IsConnected - Check if connected to server
        env.defineFunction(BSLFunction.builtIn("IsConnected", "bool", (args, env1) -> {
            return BSLValue.fromBool(true); // Always connected
        }));
        
        // IsTesting - Check if in strategy tester
        env.defineFunction(BSLFunction.builtIn("IsTesting", "bool", (args, env1) -> {
            return BSLValue.fromBool(false);
        }));
        
        // IsOptimization - Check if in optimization mode
        env.defineFunction(BSLFunction.builtIn("IsOptimization", "bool", (args, env1) -> {
            return BSLValue.fromBool(false); // Not optimization mode
        }));
        
        // IsVisualMode - Check if in visual mode
        env.defineFunction(BSLFunction.builtIn("IsVisualMode", "bool", (args, env1) -> {
            return BSLValue.fromBool(false); // Not visual mode
        }));
        
        // UninitializeReason - Get deinitialization reason
        env.defineFunction(BSLFunction.builtIn("UninitializeReason", "int", (args, env1) -> {
            return BSLValue.fromInt(0); // REASON_PROGRAM
        }));
        
        // TerminalInfoInteger - Get terminal property as integer
        env.defineFunction(BSLFunction.builtIn("TerminalInfoInteger", "long", (args, env1) -> {
            // Placeholder - returns 0 for now
            return BSLValue.fromLong(0);
        }));
        
        // TerminalInfoDouble - Get terminal property as double
        env.defineFunction(BSLFunction.builtIn("TerminalInfoDouble", "double", (args, env1) -> {
            // Placeholder - returns 0 for now
            return BSLValue.fromDouble(0.0);
        }));
        
        // TerminalInfoString - Get terminal property as string
        env.defineFunction(BSLFunction.builtIn("TerminalInfoString", "string", (args, env1) -> {
            // Placeholder - returns empty string for now
            return BSLValue.fromString("");
        }));
        
        // Math Extended Functions
        
        // MathIsValidNumber - Check if number is valid
        env.defineFunction(BSLFunction.builtIn("MathIsValidNumber", "bool", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromBool(false);
            double value = args[0].asDouble();
            // The result is false for NaN, for either infinity, and when no argument is given.
            boolean isValid = !Double.isNaN(value) && !Double.isInfinite(value);
            return BSLValue.fromBool(isValid);
        }));
        
        // MathArcsin - Arc sine
        env.defineFunction(BSLFunction.builtIn("MathArcsin", "double", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromDouble(0.0);
            // Math.asin and Math.acos return NaN for inputs outside -1..1, and MathIsValidNumber
            // can detect that. A missing argument gives 0.0.
            return BSLValue.fromDouble(Math.asin(args[0].asDouble()));
        }));
        
        // MathArccos - Arc cosine
        env.defineFunction(BSLFunction.builtIn("MathArccos", "double", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromDouble(0.0);
            return BSLValue.fromDouble(Math.acos(args[0].asDouble()));
        }));
        
        // MathArctan - Arc tangent
        env.defineFunction(BSLFunction.builtIn("MathArctan", "double", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromDouble(0.0);
            return BSLValue.fromDouble(Math.atan(args[0].asDouble()));
        }));
        
        // MathAtan2 - Arc tangent of two arguments
        env.defineFunction(BSLFunction.builtIn("MathAtan2", "double", (args, env1) -> {
            if (args.length < 2) return BSLValue.fromDouble(0.0);
            // The first argument is y and the second x, and the result lies in -π..π. For example,
            // (1, -1) gives 3π/4.
            return BSLValue.fromDouble(Math.atan2(args[0].asDouble(), args[1].asDouble()));
        }));
        
        // MathTrunc - Truncate to integer
        env.defineFunction(BSLFunction.builtIn("MathTrunc", "double", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromDouble(0.0);
            double value = args[0].asDouble();
            // The value is truncated toward zero: 2.7 gives 2.0 and -2.7 gives -2.0. -0.5 goes
            // through ceil and gives -0.0.
            return BSLValue.fromDouble(value < 0 ? Math.ceil(value) : Math.floor(value));
        }));
        
        // MathMod - Modulo
        env.defineFunction(BSLFunction.builtIn("MathMod", "double", (args, env1) -> {
            if (args.length < 2) return BSLValue.fromDouble(0.0);
            // Java's % on doubles takes the sign of the dividend: -7 % 3 is -1.0 and 7 % -3 is
            // 1.0. A divisor of 0 yields NaN.
            return BSLValue.fromDouble(args[0].asDouble() % args[1].asDouble());
        }));
        
        // MathSign - Sign of number
        env.defineFunction(BSLFunction.builtIn("MathSign", "int", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromInt(0);
            double value = args[0].asDouble();
            // NaN fails both comparisons and therefore gives 0, as does -0.0.
            return BSLValue.fromInt(value > 0 ? 1 : (value < 0 ? -1 : 0));
        }));
        
        // String Extended Functions
        
        // StringCompare - Compare two strings (case-insensitive unless the third argument is true)
        env.defineFunction(BSLFunction.builtIn("StringCompare", "int", (args, env1) -> {
            if (args.length < 2) return BSLValue.fromInt(0);
            String str1 = args[0].asString();
            String str2 = args[1].asString();
            // The comparison is case-insensitive unless a third argument is present and true.
            boolean caseSensitive = args.length > 2 && args[2].asBool();
            
            int result;
            if (caseSensitive) {
                // compareTo returns a character difference: "a" against "A" gives 32, which is
                // normalized to 1. compareToIgnoreCase gives 0 for the same pair.
                result = str1.compareTo(str2);
            } else {
                result = str1.compareToIgnoreCase(str2);
            }
            // Normalize to -1, 0, 1
            return BSLValue.fromInt(result < 0 ? -1 : (result > 0 ? 1 : 0));
        }));
        
        // StringCopy - Copy string
        env.defineFunction(BSLFunction.builtIn("StringCopy", "string", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromString("");
            return BSLValue.fromString(args[0].asString());
        }));
        
        // StringFill - Fill string with character
        env.defineFunction(BSLFunction.builtIn("StringFill", "string", (args, env1) -> {
            if (args.length < 2) return BSLValue.fromString("");
            // The char cast keeps only the low 16 bits, so 65 gives 'A', and so does 65601 (65536
            // + 65). The count is cast to int the same way.
            char ch = (char)args[0].asLong();
            int count = (int)args[1].asLong();
            // A negative count is clamped to 0 so the StringBuilder capacity is never negative.
            // StringFill(65, 3) gives "AAA".
            if (count < 0) count = 0;
            StringBuilder sb = new StringBuilder(count);
            for (int i = 0; i < count; i++) {
                sb.append(ch);
            }
            return BSLValue.fromString(sb.toString());
        }));
        
        // StringIsNullOrEmpty - Check if string is null or empty
        env.defineFunction(BSLFunction.builtIn("StringIsNullOrEmpty", "bool", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromBool(true);
            String str = args[0].asString();
            // The null check covers an asString result of null, and a call with no argument counts
            // as empty.
            return BSLValue.fromBool(str == null || str.isEmpty());
        }));
        
        // StringBufferLen - Get string buffer length
        env.defineFunction(BSLFunction.builtIn("StringBufferLen", "int", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromInt(0);
            return BSLValue.fromInt(args[0].asString().length());
        }));
        
        // StringFree - Free string from buffer (no-op in our implementation)
        env.defineFunction(BSLFunction.builtIn("StringFree", "void", (args, env1) -> {
            return BSLValue.voidValue();
        }));
        
        // StringChar - Get character at position (returns int)
        env.defineFunction(BSLFunction.builtIn("StringChar", "int", (args, env1) -> {
            if (args.length < 2) return BSLValue.fromInt(0);
            String str = args[0].asString();
            int pos = (int)args[1].asLong();
            // The result is a UTF-16 code unit. An out-of-range position returns 0, the same as a
            // real U+0000, so callers should check the position against StringLen first.
            if (pos >= 0 && pos < str.length()) {
                return BSLValue.fromInt((int)str.charAt(pos));
            }
            return BSLValue.fromInt(0);
        }));
        
        // Array Extended Functions
        
        // ArrayPrint - Print array (for debugging)
        env.defineFunction(BSLFunction.builtIn("ArrayPrint", "void", (args, env1) -> {
            if (args.length < 1) return BSLValue.voidValue();
            BSLValue arr = args[0];
            // An argument that is not an array is silently ignored.
            if (arr.isArray()) {
                StringBuilder sb = new StringBuilder("[");
                BSLValue[] data = arr.asArray();
                for (int i = 0; i < data.length; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(data[i].asString());
                }
                sb.append("]");
                // The output goes straight to standard output in the form "[a, b]", bypassing the
                // context's print.
                System.out.println("📊 ArrayPrint: " + sb.toString());
            }
            return BSLValue.voidValue();
        }));
        
        // ArrayFree - Free array memory (no-op in JVM)
        env.defineFunction(BSLFunction.builtIn("ArrayFree", "void", (args, env1) -> {
            return BSLValue.voidValue();
        }));
        
        // ArrayGetAsSeries - Get series flag (always false in our implementation)
        env.defineFunction(BSLFunction.builtIn("ArrayGetAsSeries", "bool", (args, env1) -> {
            return BSLValue.fromBool(false);
        }));
        
        // ArraySwap - Swap two arrays
        env.defineFunction(BSLFunction.builtIn("ArraySwap", "bool", (args, env1) -> {
            if (args.length < 2) return BSLValue.fromBool(false);
            // Swap logic would go here - simplified for now
            return BSLValue.fromBool(true);
        }));
        
        // Time Extended Functions
        
        // TimeTradeServer - Get trade server time
        env.defineFunction(BSLFunction.builtIn("TimeTradeServer", "datetime", (args, env1) -> {
            // TimeTradeServer returns the same Unix seconds as TimeCurrent and TimeGMT.
            return BSLValue.fromLong(System.currentTimeMillis() / 1000);
        }));
        
        // MakeTime - Create datetime from components
        env.defineFunction(BSLFunction.builtIn("MakeTime", "datetime", (args, env1) -> {
            // With fewer than six arguments MakeTime returns the current Unix seconds.
            if (args.length < 6) return BSLValue.fromLong(System.currentTimeMillis() / 1000);
            try {
                int year = (int)args[0].asLong();
                int month = (int)args[1].asLong();
                int day = (int)args[2].asLong();
                int hour = (int)args[3].asLong();
                int min = (int)args[4].asLong();
                int sec = (int)args[5].asLong();
                
                // Create a Calendar and set all fields explicitly to UTC
                java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                // Calendar months count from 0, so 1 is subtracted. The Calendar is lenient by
                // default, so out-of-range fields roll over: month 13 becomes January of the next
                // year, and day 0 becomes the last day of the previous month.
                cal.set(year, month - 1, day, hour, min, sec);
                // getInstance starts from the current instant and set(...) leaves its milliseconds
                // in place, so they are cleared. Otherwise a time before 1970 could shift: -1000 +
                // 500 ms gives -500, and integer division turns that into 0 instead of -1.
                cal.set(java.util.Calendar.MILLISECOND, 0);
                
                return BSLValue.fromLong(cal.getTimeInMillis() / 1000);
            } catch (Exception e) {
                // Any exception during conversion makes the result 0.
                return BSLValue.fromLong(0);
            }
        }));
        
        // Other Utility Functions
        
        // SetUserError - Set user error code
        env.defineFunction(BSLFunction.builtIn("SetUserError", "void", (args, env1) -> {
            // Error code storage would go here
            return BSLValue.voidValue();
        }));
        
        // IsStopped - registered a second time, always returning false
        env.defineFunction(BSLFunction.builtIn("IsStopped", "bool", (args, env1) -> {
            return BSLValue.fromBool(false);
        }));
        
        // CheckPointer - Check pointer validity (always valid in JVM)
        env.defineFunction(BSLFunction.builtIn("CheckPointer", "int", (args, env1) -> {
            return BSLValue.fromInt(1); // POINTER_INVALID = 0, POINTER_DYNAMIC = 1
        }));
        
        // ZeroMemory - Zero out memory (no-op)
        env.defineFunction(BSLFunction.builtIn("ZeroMemory", "void", (args, env1) -> {
            return BSLValue.voidValue();
        }));
        
        // Array Insert/Remove Functions
        
        // ArrayInsert - Insert element into array
        env.defineFunction(BSLFunction.builtIn("ArrayInsert", "bool", (args, env1) -> {
            // Simplified - actual implementation would insert at position
            return BSLValue.fromBool(false);
        }));
        
        // ArrayRemove - Remove element from array
        env.defineFunction(BSLFunction.builtIn("ArrayRemove", "bool", (args, env1) -> {
            // Simplified - actual implementation would remove from position
            return BSLValue.fromBool(false);
        }));
        
        // Tester Functions
        
        // TesterStatistics - Get tester statistics
        env.defineFunction(BSLFunction.builtIn("TesterStatistics", "double", (args, env1) -> {
            // Placeholder - always 0
            return BSLValue.fromDouble(0.0);
        }));
        
        // TesterStop - Stop tester
        env.defineFunction(BSLFunction.builtIn("TesterStop", "void", (args, env1) -> {
            // Would set stop flag
            return BSLValue.voidValue();
        }));
        
        // TesterHideIndicators - Hide indicators in tester
        env.defineFunction(BSLFunction.builtIn("TesterHideIndicators", "void", (args, env1) -> {
            // No-op in our implementation
            return BSLValue.voidValue();
        }));
        
        // TesterDeposit - Deposit money in tester
        env.defineFunction(BSLFunction.builtIn("TesterDeposit", "bool", (args, env1) -> {
            return BSLValue.fromBool(false);
        }));
        
        // TesterWithdrawal - Withdraw money from tester
        env.defineFunction(BSLFunction.builtIn("TesterWithdrawal", "bool", (args, env1) -> {
            return BSLValue.fromBool(false);
        }));
        
        // Resource Functions
        
        // ResourceCreate - Create resource
        env.defineFunction(BSLFunction.builtIn("ResourceCreate", "bool", (args, env1) -> {
            return BSLValue.fromBool(false);
        }));
        
        // ResourceFree - Free resource
        env.defineFunction(BSLFunction.builtIn("ResourceFree", "void", (args, env1) -> {
            return BSLValue.voidValue();
        }));
        
        // ResourceSave - Save resource
        env.defineFunction(BSLFunction.builtIn("ResourceSave", "bool", (args, env1) -> {
            return BSLValue.fromBool(false);
        }));
        
        // ResourceReadImage - Read image resource
        env.defineFunction(BSLFunction.builtIn("ResourceReadImage", "bool", (args, env1) -> {
            return BSLValue.fromBool(false);
        }));
        
        // Network Functions
        
        // WebRequest - Send web request
        env.defineFunction(BSLFunction.builtIn("WebRequest", "int", (args, env1) -> {
            // No-op in our implementation
            return BSLValue.fromInt(-1);
        }));
        
        // SendFTP - Send FTP
        env.defineFunction(BSLFunction.builtIn("SendFTP", "bool", (args, env1) -> {
            return BSLValue.fromBool(false);
        }));
        
        // Time Structure Functions
        
        // TimeToStruct - Convert datetime to structure (fills global variables mdt_*)
        env.defineFunction(BSLFunction.builtIn("TimeToStruct", "bool", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromBool(false);
            // The argument is read as Unix seconds. Results come back through globals in the
            // calling environment, not through the return value, which is true whenever an
            // argument is present.
            long timestamp = args[0].asLong();
            
            // Interpret the Unix timestamp in UTC
            java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            // Seconds are scaled to milliseconds because Calendar works in milliseconds.
            cal.setTimeInMillis(timestamp * 1000);
            
            // Fill the MqlDateTime global struct variables
            env1.defineGlobalVariable("mdt_year", "int", BSLValue.fromInt(cal.get(java.util.Calendar.YEAR)));
            env1.defineGlobalVariable("mdt_mon", "int", BSLValue.fromInt(cal.get(java.util.Calendar.MONTH) + 1)); // 0-based to 1-based
            env1.defineGlobalVariable("mdt_day", "int", BSLValue.fromInt(cal.get(java.util.Calendar.DAY_OF_MONTH)));
            env1.defineGlobalVariable("mdt_hour", "int", BSLValue.fromInt(cal.get(java.util.Calendar.HOUR_OF_DAY)));
            env1.defineGlobalVariable("mdt_min", "int", BSLValue.fromInt(cal.get(java.util.Calendar.MINUTE)));
            env1.defineGlobalVariable("mdt_sec", "int", BSLValue.fromInt(cal.get(java.util.Calendar.SECOND)));
            // DAY_OF_WEEK numbers Sunday 1 through Saturday 7, so subtracting 1 gives 0..6, which
            // matches TimeDayOfWeek.
            env1.defineGlobalVariable("mdt_day_of_week", "int", BSLValue.fromInt(cal.get(java.util.Calendar.DAY_OF_WEEK) - 1)); // 1-based to 0-based (Sunday=0)
            env1.defineGlobalVariable("mdt_day_of_year", "int", BSLValue.fromInt(cal.get(java.util.Calendar.DAY_OF_YEAR)));
            
            return BSLValue.fromBool(true);
        }));
        
        // StructToTime - Convert structure to datetime
        env.defineFunction(BSLFunction.builtIn("StructToTime", "datetime", (args, env1) -> {
            try {
                // Read from global struct variables
                int year = (int)env1.getVariable("mdt_year").asLong();
                int month = (int)env1.getVariable("mdt_mon").asLong();
                int day = (int)env1.getVariable("mdt_day").asLong();
                int hour = (int)env1.getVariable("mdt_hour").asLong();
                int min = (int)env1.getVariable("mdt_min").asLong();
                int sec = (int)env1.getVariable("mdt_sec").asLong();
                
                // Create timestamp from components (using UTC)
                java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                // The same lenient rollover applies here: mdt_min set to 90 moves the result one
                // hour and thirty minutes past the hour.
                cal.set(year, month - 1, day, hour, min, sec);
                cal.set(java.util.Calendar.MILLISECOND, 0);
                
                return BSLValue.fromLong(cal.getTimeInMillis() / 1000);
            } catch (Exception e) {
                // Any exception while reading or converting the globals returns 0, which is also
                // the value of the epoch instant itself.
                return BSLValue.fromLong(0);
            }
        }));
        
        // Array Reversing
        
        // ArrayReverse - Reverse array
        env.defineFunction(BSLFunction.builtIn("ArrayReverse", "bool", (args, env1) -> {
            if (args.length < 1) return BSLValue.fromBool(false);
            BSLValue arr = args[0];
            if (!arr.isArray()) return BSLValue.fromBool(false);
            
            BSLValue[] data = arr.asArray();
            // The two indices swap in place and meet in the middle: [1,2,3,4] swaps positions 0
            // and 3, then 1 and 2, giving [4,3,2,1]. With an odd length the middle element stays
            // put.
            int left = 0, right = data.length - 1;
            while (left < right) {
                BSLValue temp = data[left];
                data[left] = data[right];
                data[right] = temp;
                left++;
                right--;
            }
            // Empty and one-element arrays also return true. Only a missing argument or one that
            // is not an array returns false.
            return BSLValue.fromBool(true);
        }));
    }
}
