/*
 * Models one dynamically typed runtime value as a type tag plus a boxed Java payload. Factory
 * methods build tagged values, and the as-methods convert between types with lenient fallbacks
 * instead of throwing. The arithmetic, comparison, logical and bitwise operators build on those
 * conversions, picking a result type from the operand tags. The only exceptions thrown on purpose
 * are for division or modulo by zero.
 */
package com.zalronix.bsl.runtime;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

/**
 * Represents a runtime value in BSL.
 */
public class BSLValue {

    /**
     * The tag decides how the payload is cast. INT and COLOR both store an Integer, so only the
     * tag tells them apart.
     */
    public enum ValueType {
        VOID,
        BOOL,
        CHAR,
        INT,
        LONG,
        DOUBLE,
        STRING,
        DATETIME,
        COLOR,
        ARRAY,
        OBJECT,
        NULL
    }

    private final ValueType type;
    /**
     * Holds a Boolean, Character, Integer, Long, Double, String, LocalDateTime, BSLValue[] or
     * BSLObject, matching the tag, or null for VOID and NULL. The reference is final, but an array
     * payload's elements can still be changed through setElement or asArray.
     */
    private final Object value;

    private BSLValue(ValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    // Factory methods
    public static BSLValue voidValue() {
        return new BSLValue(ValueType.VOID, null);
    }

    public static BSLValue nullValue() {
        return new BSLValue(ValueType.NULL, null);
    }

    public static BSLValue fromBool(boolean v) {
        return new BSLValue(ValueType.BOOL, v);
    }

    public static BSLValue fromChar(char v) {
        return new BSLValue(ValueType.CHAR, v);
    }

    public static BSLValue fromInt(int v) {
        return new BSLValue(ValueType.INT, v);
    }

    public static BSLValue fromLong(long v) {
        return new BSLValue(ValueType.LONG, v);
    }

    public static BSLValue fromDouble(double v) {
        return new BSLValue(ValueType.DOUBLE, v);
    }

    public static BSLValue fromString(String v) {
        return new BSLValue(ValueType.STRING, v);
    }

    public static BSLValue fromDatetime(LocalDateTime v) {
        return new BSLValue(ValueType.DATETIME, v);
    }

    public static BSLValue fromColor(int v) {
        return new BSLValue(ValueType.COLOR, v);
    }

    public static BSLValue fromArray(BSLValue[] v) {
        return new BSLValue(ValueType.ARRAY, v);
    }

    public static BSLValue fromObject(BSLObject v) {
        return new BSLValue(ValueType.OBJECT, v);
    }

    // Type query
    public ValueType getType() { return type; }
    public boolean isVoid() { return type == ValueType.VOID; }
    public boolean isNull() { return type == ValueType.NULL; }
    public boolean isBool() { return type == ValueType.BOOL; }
    public boolean isChar() { return type == ValueType.CHAR; }
    public boolean isInt() { return type == ValueType.INT; }
    public boolean isLong() { return type == ValueType.LONG; }
    public boolean isDouble() { return type == ValueType.DOUBLE; }
    public boolean isString() { return type == ValueType.STRING; }
    public boolean isDatetime() { return type == ValueType.DATETIME; }
    public boolean isColor() { return type == ValueType.COLOR; }
    public boolean isArray() { return type == ValueType.ARRAY; }
    public boolean isObject() { return type == ValueType.OBJECT; }
    /**
     * BOOL, STRING, DATETIME and COLOR are not counted as numeric, though the as-methods can still
     * convert them.
     */
    public boolean isNumeric() { return isInt() || isLong() || isDouble() || isChar(); }

    // Value getters
    public boolean asBool() {
        // Numbers are true when nonzero and strings when non-empty. NULL is false. Every other
        // tag, including CHAR '\0', is true whenever its payload is non-null, so VOID comes out
        // false.
        if (isBool()) return (Boolean) value;
        if (isInt()) return (Integer) value != 0;
        if (isLong()) return (Long) value != 0;
        if (isDouble()) return (Double) value != 0.0;
        if (isString()) return !((String) value).isEmpty();
        if (isNull()) return false;
        return value != null;
    }

    public char asChar() {
        if (isChar()) return (Character) value;
        // Narrows the int to a 16-bit char, so 65 gives 'A'. LONG, DOUBLE and other tags fall
        // through to '\0'.
        if (isInt()) return (char) (int) (Integer) value;
        if (isString()) {
            String s = (String) value;
            return s.isEmpty() ? '\0' : s.charAt(0);
        }
        return '\0';
    }

    public int asInt() {
        if (isInt()) return (Integer) value;
        // Narrowing keeps only the low 32 bits, so 4294967297L gives 1.
        if (isLong()) return ((Long) value).intValue();
        // Truncates toward zero: 2.9 gives 2, -2.9 gives -2, and NaN gives 0.
        if (isDouble()) return ((Double) value).intValue();
        if (isChar()) return (Character) value;
        if (isBool()) return (Boolean) value ? 1 : 0;
        if (isString()) {
            try {
                // Parsing is strict, so "12 " with a trailing space or "1.5" fails and yields 0.
                // Tags not handled here, such as COLOR and DATETIME, also give 0.
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public long asLong() {
        if (isLong()) return (Long) value;
        if (isInt()) return ((Integer) value).longValue();
        if (isDouble()) return ((Double) value).longValue();
        if (isChar()) return (Character) value;
        if (isColor()) return ((Integer) value).longValue();
        if (isBool()) return (Boolean) value ? 1L : 0L;
        if (isString()) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        if (isDatetime()) {
            // Converts to whole seconds since the Unix epoch, reading the local time as UTC. One
            // second past midnight at the epoch gives 1.
            return ((LocalDateTime) value).toEpochSecond(ZoneOffset.UTC);
        }
        return 0L;
    }

    public double asDouble() {
        if (isDouble()) return (Double) value;
        if (isInt()) return (Integer) value;
        if (isLong()) return (Long) value;
        if (isChar()) return (Character) value;
        if (isBool()) return (Boolean) value ? 1.0 : 0.0;
        if (isString()) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return 0.0;
    }

    public String asString() {
        if (isString()) return (String) value;
        // NULL and VOID print differently: NULL gives the literal text "NULL", VOID gives an empty
        // string.
        if (isNull()) return "NULL";
        if (isVoid()) return "";
        if (isArray()) {
            // Elements are printed recursively, so a nested array shows as {1, {2, 3}}.
            BSLValue[] elements = (BSLValue[]) value;
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < elements.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(elements[i].asString());
            }
            sb.append("}");
            return sb.toString();
        }
        // Other tags use Java's default text for the payload: a DOUBLE prints as 2.0 and a COLOR
        // as its decimal int.
        return String.valueOf(value);
    }

    public LocalDateTime asDatetime() {
        if (isDatetime()) return (LocalDateTime) value;
        // Only LONG is read as epoch seconds. An INT falls through to the current time.
        if (isLong()) {
            return LocalDateTime.ofEpochSecond((Long) value, 0, ZoneOffset.UTC);
        }
        if (isString()) {
            try {
                // Expects ISO-8601 local date-time text. Text that cannot be parsed, and every
                // unhandled tag, yields the current clock time, so results differ between calls.
                return LocalDateTime.parse((String) value);
            } catch (Exception e) {
                return LocalDateTime.now();
            }
        }
        return LocalDateTime.now();
    }

    public int asColor() {
        if (isColor()) return (Integer) value;
        if (isInt()) return (Integer) value;
        if (isLong()) return ((Long) value).intValue();
        if (isString()) {
            // Try parsing as RGB string
            String s = (String) value;
            String[] parts = s.split(",");
            if (parts.length >= 3) {
                try {
                    int r = Integer.parseInt(parts[0].trim());
                    int g = Integer.parseInt(parts[1].trim());
                    int b = Integer.parseInt(parts[2].trim());
                    // Packs the first three fields as 0xRRGGBB. "255,128,0" gives 16711680 | 32768
                    // | 0 = 16744448. Any fields after the third are ignored, and fewer than three
                    // fields give 0.
                    return (r << 16) | (g << 8) | b;
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public BSLValue[] asArray() {
        // Returns the backing array itself, so writes into it change this value.
        if (isArray()) return (BSLValue[]) value;
        return new BSLValue[0];
    }

    public BSLObject asObject() {
        if (isObject()) return (BSLObject) value;
        return null;
    }

    public Object getRawValue() {
        return value;
    }

    // Array operations
    public int arraySize() {
        if (!isArray()) return 0;
        return ((BSLValue[]) value).length;
    }

    public BSLValue getElement(int index) {
        if (!isArray()) return nullValue();
        BSLValue[] arr = (BSLValue[]) value;
        // Out-of-range reads return a fresh NULL value instead of throwing.
        if (index < 0 || index >= arr.length) {
            return nullValue();
        }
        return arr[index];
    }

    public void setElement(int index, BSLValue v) {
        if (!isArray()) return;
        BSLValue[] arr = (BSLValue[]) value;
        // Out-of-range writes, and writes to non-arrays, are silently ignored.
        if (index >= 0 && index < arr.length) {
            arr[index] = v;
        }
    }

    // Arithmetic operations
    public BSLValue add(BSLValue other) {
        // String concatenation
        if (isString() || other.isString()) {
            // String concatenation takes priority over numbers, so "a" + 1 gives "a1" and 1 + "2"
            // gives "12".
            return fromString(asString() + other.asString());
        }

        // Numeric addition
        if (isDouble() || other.isDouble()) {
            // Otherwise the result widens to DOUBLE, then LONG, then INT. INT plus LONG gives
            // LONG, and CHAR 'a' plus 'b' gives INT 195. INT and LONG overflow wrap around
            // silently.
            return fromDouble(asDouble() + other.asDouble());
        }
        if (isLong() || other.isLong()) {
            return fromLong(asLong() + other.asLong());
        }
        return fromInt(asInt() + other.asInt());
    }

    public BSLValue subtract(BSLValue other) {
        if (isDouble() || other.isDouble()) {
            return fromDouble(asDouble() - other.asDouble());
        }
        if (isLong() || other.isLong()) {
            return fromLong(asLong() - other.asLong());
        }
        return fromInt(asInt() - other.asInt());
    }

    public BSLValue multiply(BSLValue other) {
        if (isDouble() || other.isDouble()) {
            return fromDouble(asDouble() * other.asDouble());
        }
        if (isLong() || other.isLong()) {
            return fromLong(asLong() * other.asLong());
        }
        return fromInt(asInt() * other.asInt());
    }

    public BSLValue divide(BSLValue other) {
        // The divisor is checked after conversion, so a STRING such as "abc" converts to 0.0 and
        // also throws.
        double divisor = other.asDouble();
        if (divisor == 0.0) {
            throw new ArithmeticException("Division by zero");
        }
        // Division always produces a DOUBLE, so 7 / 2 gives 3.5, never 3.
        return fromDouble(asDouble() / divisor);
    }

    public BSLValue modulo(BSLValue other) {
        if (isDouble() || other.isDouble()) {
            double divisor = other.asDouble();
            if (divisor == 0.0) {
                throw new ArithmeticException("Modulo by zero");
            }
            return fromDouble(asDouble() % divisor);
        }
        // Integer modulo uses long arithmetic when either side is LONG, and keeps the dividend's
        // sign: -7 % 3 gives -1.
        if (isLong() || other.isLong()) {
            long longDivisor = other.asLong();
            if (longDivisor == 0L) {
                throw new ArithmeticException("Modulo by zero");
            }
            return fromLong(asLong() % longDivisor);
        }
        int divisor = other.asInt();
        if (divisor == 0) {
            throw new ArithmeticException("Modulo by zero");
        }
        return fromInt(asInt() % divisor);
    }

    public BSLValue negate() {
        if (isDouble()) return fromDouble(-asDouble());
        if (isLong()) return fromLong(-asLong());
        // CHAR, BOOL and other non-DOUBLE, non-LONG values are negated as INT, so -'A' gives -65.
        return fromInt(-asInt());
    }

    // Comparison operations
    public BSLValue equal(BSLValue other) {
        // The checks run in a fixed order. Two strings compare by text. Any DOUBLE operand
        // switches to a tolerance of 1e-10, so 0.1 + 0.2 equals 0.3. Two arrays compare element by
        // element, and Arrays.equals calls equals, which recurses back into this method. Mixed
        // array or object cases compare payload references.
        if (isString() && other.isString()) {
            return fromBool(asString().equals(other.asString()));
        }
        if (isDouble() || other.isDouble()) {
            return fromBool(Math.abs(asDouble() - other.asDouble()) < 1e-10);
        }
        if (isArray() && other.isArray()) {
            return fromBool(Arrays.equals((BSLValue[]) value, (BSLValue[]) other.value));
        }
        if (isArray() || other.isArray() || isObject() || other.isObject()) {
            return fromBool(value == other.value);
        }
        // Everything else compares as long, so INT 65 equals CHAR 'A', STRING "5" equals INT 5,
        // and NULL equals INT 0.
        return fromBool(asLong() == other.asLong());
    }

    public BSLValue notEqual(BSLValue other) {
        return fromBool(!equal(other).asBool());
    }

    public BSLValue lessThan(BSLValue other) {
        if (isString() && other.isString()) {
            // String ordering follows String.compareTo, comparing UTF-16 code units, so "Z" sorts
            // before "a".
            return fromBool(asString().compareTo(other.asString()) < 0);
        }
        if (isDouble() || other.isDouble()) {
            return fromBool(asDouble() < other.asDouble());
        }
        // Non-string, non-double operands compare as long, so a STRING compared with an INT is
        // parsed first.
        return fromBool(asLong() < other.asLong());
    }

    public BSLValue lessOrEqual(BSLValue other) {
        if (isString() && other.isString()) {
            return fromBool(asString().compareTo(other.asString()) <= 0);
        }
        if (isDouble() || other.isDouble()) {
            return fromBool(asDouble() <= other.asDouble());
        }
        return fromBool(asLong() <= other.asLong());
    }

    public BSLValue greaterThan(BSLValue other) {
        // Swaps the operands and reuses lessThan, so the same promotion rules apply.
        return other.lessThan(this);
    }

    public BSLValue greaterOrEqual(BSLValue other) {
        return other.lessOrEqual(this);
    }

    // Logical operations
    public BSLValue logicalAnd(BSLValue other) {
        // Both operands are already evaluated BSLValues, so short-circuiting skips only the asBool
        // conversion, not any script expression.
        return fromBool(this.asBool() && other.asBool());
    }

    public BSLValue logicalOr(BSLValue other) {
        return fromBool(this.asBool() || other.asBool());
    }

    public BSLValue logicalNot() {
        return fromBool(!asBool());
    }

    // Bitwise operations
    public BSLValue bitwiseAnd(BSLValue other) {
        // Every bitwise result is LONG, even when both inputs are INT.
        return fromLong(asLong() & other.asLong());
    }

    public BSLValue bitwiseOr(BSLValue other) {
        return fromLong(asLong() | other.asLong());
    }

    public BSLValue bitwiseXor(BSLValue other) {
        return fromLong(asLong() ^ other.asLong());
    }

    public BSLValue bitwiseNot() {
        return fromLong(~asLong());
    }

    public BSLValue leftShift(BSLValue other) {
        // Java uses only the low six bits of a long shift count, so a shift by 65 acts like a
        // shift by 1.
        return fromLong(asLong() << other.asInt());
    }

    public BSLValue rightShift(BSLValue other) {
        // Arithmetic shift keeps the sign: -8 >> 1 gives -4.
        return fromLong(asLong() >> other.asInt());
    }

    // Type casting
    public BSLValue castTo(String typeName) {
        // Unsigned type names map to the same signed representation with no range check, so "uint"
        // gives a plain INT. An unknown name returns this value unchanged.
        return switch (typeName.toLowerCase()) {
            case "bool" -> fromBool(asBool());
            case "char", "uchar" -> fromChar(asChar());
            case "short", "ushort", "int", "uint" -> fromInt(asInt());
            case "long", "ulong" -> fromLong(asLong());
            case "float", "double" -> fromDouble(asDouble());
            case "string" -> fromString(asString());
            case "datetime" -> fromDatetime(asDatetime());
            case "color" -> fromColor(asColor());
            default -> this;
        };
    }

    @Override
    public String toString() {
        return String.format("BSLValue[%s: %s]", type, asString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BSLValue other)) return false;
        // Java equality uses the script's loose equality, so an INT and a STRING holding the same
        // number compare equal.
        return equal(other).asBool();
    }

    @Override
    public int hashCode() {
        // VOID and NULL both hash to 0. Arrays hash by their contents, matching the element-wise
        // comparison in equal.
        if (value == null) return 0;
        if (isArray()) return Arrays.hashCode((BSLValue[]) value);
        return value.hashCode();
    }

    /**
     * Create a default value for a type.
     */
    public static BSLValue defaultFor(String typeName) {
        // Unlike castTo, an unknown type name here yields a NULL value rather than an error.
        // DATETIME defaults to the start of the Unix epoch, which asLong turns into 0.
        return switch (typeName.toLowerCase()) {
            case "void" -> voidValue();
            case "bool" -> fromBool(false);
            case "char", "uchar" -> fromChar('\0');
            case "short", "ushort", "int", "uint" -> fromInt(0);
            case "long", "ulong" -> fromLong(0L);
            case "float", "double" -> fromDouble(0.0);
            case "string" -> fromString("");
            case "datetime" -> fromDatetime(LocalDateTime.of(1970, 1, 1, 0, 0));
            case "color" -> fromColor(0);
            default -> nullValue();
        };
    }
}
