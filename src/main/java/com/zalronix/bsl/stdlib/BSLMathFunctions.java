package com.zalronix.bsl.stdlib;

import java.util.Locale;
import java.util.Random;

/**
 * Mathematical functions for BSL language.
 * Provides REAL64 (double) math operations similar to MQL4/MQL5.
 */
public final class BSLMathFunctions {
    
    /**
     * One generator is shared by every caller, so MathSrand reseeds the sequence that MathRand and
     * MathRandom draw from for all scripts in the process.
     */
    private static final Random random = new Random();
    
    // ==================== BASIC MATH FUNCTIONS ====================
    
    /** Returns absolute value of a double */
    public static double MathAbs(double value) {
        return Math.abs(value);
    }
    
    /** Returns absolute value of an int */
    public static int MathAbs(int value) {
        // Math.abs of Integer.MIN_VALUE is still negative, because its positive counterpart does
        // not fit in an int.
        return Math.abs(value);
    }
    
    /** Returns the smallest integer greater than or equal to value */
    public static double MathCeil(double value) {
        return Math.ceil(value);
    }
    
    /** Returns the largest integer less than or equal to value */
    public static double MathFloor(double value) {
        return Math.floor(value);
    }
    
    /** Returns value rounded to the nearest integer */
    public static double MathRound(double value) {
        // Math.round returns a long rounded half up, so -2.5 gives -2 and 2.5 gives 3; the long is
        // widened back to double.
        return Math.round(value);
    }
    
    /** Returns value rounded to specified decimal places */
    public static double MathRound(double value, int digits) {
        // Negative digits round to tens, hundreds and so on: digits -2 gives a multiplier of 0.01,
        // and 1234.0 comes out as 1200.0.
        double multiplier = Math.pow(10, digits);
        // If value times multiplier goes past the long range, Math.round clamps it, so very large
        // values or many digits give a wrong result.
        return Math.round(value * multiplier) / multiplier;
    }
    
    /** Returns the larger of two values */
    public static double MathMax(double a, double b) {
        return Math.max(a, b);
    }
    
    /** Returns the larger of two integers */
    public static int MathMax(int a, int b) {
        return Math.max(a, b);
    }
    
    /** Returns the smaller of two values */
    public static double MathMin(double a, double b) {
        return Math.min(a, b);
    }
    
    /** Returns the smaller of two integers */
    public static int MathMin(int a, int b) {
        return Math.min(a, b);
    }
    
    /** Returns the remainder of value divided by divisor */
    public static double MathMod(double value, double divisor) {
        // A zero divisor returns 0 instead of NaN for doubles or an ArithmeticException for ints.
        if (divisor == 0) return 0;
        // The remainder takes the sign of the dividend: -7 % 3 is -1, not 2.
        return value % divisor;
    }
    
    /** Returns the remainder of value divided by divisor */
    public static int MathMod(int value, int divisor) {
        if (divisor == 0) return 0;
        return value % divisor;
    }
    
    // ==================== POWER AND ROOT FUNCTIONS ====================
    
    /** Returns value^power */
    public static double MathPow(double value, double power) {
        return Math.pow(value, power);
    }
    
    /** Returns the square root of value */
    public static double MathSqrt(double value) {
        return Math.sqrt(value);
    }
    
    /** Returns e^value */
    public static double MathExp(double value) {
        return Math.exp(value);
    }
    
    /** Returns the natural logarithm (base e) of value */
    public static double MathLog(double value) {
        return Math.log(value);
    }
    
    /** Returns the base-10 logarithm of value */
    public static double MathLog10(double value) {
        return Math.log10(value);
    }
    
    // ==================== TRIGONOMETRIC FUNCTIONS ====================
    
    /** Returns the sine of value (in radians) */
    public static double MathSin(double value) {
        return Math.sin(value);
    }
    
    /** Returns the cosine of value (in radians) */
    public static double MathCos(double value) {
        return Math.cos(value);
    }
    
    /** Returns the tangent of value (in radians) */
    public static double MathTan(double value) {
        return Math.tan(value);
    }
    
    /** Returns the arc sine of value (in radians) */
    public static double MathArcsin(double value) {
        return Math.asin(value);
    }
    
    /** Returns the arc cosine of value (in radians) */
    public static double MathArccos(double value) {
        return Math.acos(value);
    }
    
    /** Returns the arc tangent of value (in radians) */
    public static double MathArctan(double value) {
        return Math.atan(value);
    }
    
    /** Returns the angle whose tangent is y/x (in radians) */
    public static double MathArctan2(double y, double x) {
        return Math.atan2(y, x);
    }
    
    // ==================== HYPERBOLIC FUNCTIONS ====================
    
    /** Returns the hyperbolic sine of value */
    public static double MathSinh(double value) {
        return Math.sinh(value);
    }
    
    /** Returns the hyperbolic cosine of value */
    public static double MathCosh(double value) {
        return Math.cosh(value);
    }
    
    /** Returns the hyperbolic tangent of value */
    public static double MathTanh(double value) {
        return Math.tanh(value);
    }
    
    /** Returns the inverse hyperbolic sine of value */
    public static double MathArcsinh(double value) {
        // Computed directly from the log formula; for large negative values the sum cancels out
        // and loses precision.
        return Math.log(value + Math.sqrt(value * value + 1));
    }
    
    /** Returns the inverse hyperbolic cosine of value */
    public static double MathArccosh(double value) {
        // Real results exist only for value >= 1; smaller inputs take the square root of a
        // negative and yield NaN.
        return Math.log(value + Math.sqrt(value * value - 1));
    }
    
    /** Returns the inverse hyperbolic tangent of value */
    public static double MathArctanh(double value) {
        // value 1 gives Infinity, -1 gives -Infinity, and |value| > 1 gives NaN from a negative
        // log argument.
        return 0.5 * Math.log((1 + value) / (1 - value));
    }
    
    // ==================== RANDOM NUMBER FUNCTIONS ====================
    
    /** Sets the seed for random number generation */
    public static void MathSrand(int seed) {
        random.setSeed(seed);
    }
    
    /** Returns a random integer between 0 and 32767 */
    public static int MathRand() {
        // Upper bound is exclusive, so results fall in 0..32767.
        return random.nextInt(32768);
    }
    
    /** Returns a random double between 0.0 and 1.0 */
    public static double MathRandom() {
        // Range is [0.0, 1.0); 1.0 itself is never returned.
        return random.nextDouble();
    }
    
    // ==================== SPECIAL FUNCTIONS ====================
    
    /** Returns true if value is a valid number (not NaN or infinite) */
    public static boolean MathIsValidNumber(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
    
    /** Returns the sign of value: -1, 0, or 1 */
    public static double MathSign(double value) {
        // Returns a double, and NaN and signed zero pass through unchanged.
        return Math.signum(value);
    }
    
    // ==================== CONVERSION FUNCTIONS ====================
    
    /**
     * Rounds value to specified number of digits.
     * 
     * @param value The value to normalize
     * @param digits Number of decimal places
     * @return Normalized value
     */
    public static double NormalizeDouble(double value, int digits) {
        // Same arithmetic as MathRound(value, digits); keep both in step if one changes. With
        // digits 2, 1.005 scales to about 100.4999 and rounds to 1.0.
        double multiplier = Math.pow(10, digits);
        return Math.round(value * multiplier) / multiplier;
    }
    
    /**
     * Converts a double to a string with specified number of digits.
     * 
     * @param value The double value to convert
     * @param digits Number of decimal places
     * @return String representation
     */
    public static String DoubleToStr(double value, int digits) {
        // digits goes straight into the format pattern; a negative value makes an invalid pattern
        // that String.format rejects. Output always uses a dot as the decimal separator.
        return String.format(Locale.ROOT, "%." + digits + "f", value);
    }
    
    /** Converts a double to a string with specified number of digits */
    public static String DoubleToString(double value, int digits) {
        return DoubleToStr(value, digits);
    }
    
    /** Converts an integer to a string */
    public static String IntegerToString(long value) {
        return String.valueOf(value);
    }
    
    /** Converts an integer to a string with specified padding */
    public static String IntegerToString(long value, int width, char fill) {
        String s = String.valueOf(value);
        // Values already as wide as width are returned untruncated. The fill goes before the sign,
        // so -5 at width 4 with '0' gives "00-5".
        if (s.length() >= width) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < width; i++) {
            sb.append(fill);
        }
        sb.append(s);
        return sb.toString();
    }
    
    /** Converts a string to a double */
    public static double StringToDouble(String s) {
        try {
            // A null s throws inside the try, so null, blank and unparsable input all return 0.0,
            // the same as a real "0".
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }
    
    /** Converts a string to an integer */
    public static long StringToInteger(String s) {
        try {
            // Only a plain decimal long parses; "1.5", values past the long range and null all
            // return 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
    
    // ==================== STATISTICAL FUNCTIONS ====================
    
    /** Returns the mean (average) of a set of values */
    public static double MathMean(double[] values) {
        // An empty or null set gives a mean of 0.0, not NaN.
        if (values == null || values.length == 0) return 0.0;
        double sum = 0.0;
        for (double v : values) {
            sum += v;
        }
        return sum / values.length;
    }
    
    /** Returns the standard deviation of a set of values */
    public static double MathStandardDeviation(double[] values) {
        // Sample deviation with an n - 1 divisor, so fewer than two values would divide by zero;
        // they return 0.0 instead. For {1, 3}: mean 2, squares 2, sqrt(2/1) ≈ 1.414.
        if (values == null || values.length < 2) return 0.0;
        double mean = MathMean(values);
        double sumSquares = 0.0;
        for (double v : values) {
            double diff = v - mean;
            sumSquares += diff * diff;
        }
        return Math.sqrt(sumSquares / (values.length - 1));
    }
    
    /** Returns the variance of a set of values */
    public static double MathVariance(double[] values) {
        // Sample variance (n - 1). It equals the square of MathStandardDeviation for the same
        // input.
        if (values == null || values.length < 2) return 0.0;
        double mean = MathMean(values);
        double sumSquares = 0.0;
        for (double v : values) {
            double diff = v - mean;
            sumSquares += diff * diff;
        }
        return sumSquares / (values.length - 1);
    }

    /**
     * Static helpers only.
     */
    private BSLMathFunctions() {
        // Prevent instantiation
    }
}
