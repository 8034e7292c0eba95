package com.zalronix.bsl.stdlib;

import java.util.regex.Pattern;

/**
 * String manipulation functions for BSL language.
 * Provides string operations similar to MQL4/MQL5.
 */
public final class BSLStringFunctions {
    
    // ==================== BASIC STRING FUNCTIONS ====================
    
    /** Returns the length of a string */
    public static int StringLen(String s) {
        return s == null ? 0 : s.length();
    }
    
    /** Returns the length of a string buffer */
    public static int StringBufferLen(String s) {
        return StringLen(s);
    }
    
    /** Returns a substring starting at start_pos */
    public static String StringSubstr(String s, int startPos) {
        // An out-of-range start or null s gives "" instead of an exception.
        if (s == null || startPos < 0 || startPos >= s.length()) return "";
        return s.substring(startPos);
    }
    
    /** Returns a substring starting at start_pos with specified length */
    public static String StringSubstr(String s, int startPos, int count) {
        if (s == null || startPos < 0 || startPos >= s.length()) return "";
        // Clamps the end to the string length. A negative count makes endPos less than startPos
        // and substring throws.
        int endPos = Math.min(startPos + count, s.length());
        return s.substring(startPos, endPos);
    }
    
    /** Returns the character code at position pos */
    public static int StringGetCharacter(String s, int pos) {
        if (s == null || pos < 0 || pos >= s.length()) return 0;
        // Returns a UTF-16 code unit, so characters outside the BMP come back as surrogate halves.
        return s.charAt(pos);
    }
    
    /** Returns the character code at position pos (alias) */
    public static int StringGetChar(String s, int pos) {
        return StringGetCharacter(s, pos);
    }
    
    /** Sets a character at position pos */
    public static boolean StringSetCharacter(StringBuilder sb, int pos, int ch) {
        if (sb == null || pos < 0 || pos >= sb.length()) return false;
        // The int is cut to its low 16 bits by the char cast.
        sb.setCharAt(pos, (char) ch);
        return true;
    }
    
    /** Sets a character at position pos */
    public static String StringSetChar(String s, int pos, int ch) {
        // On a bad position the input is returned as is, which may be null.
        if (s == null || pos < 0 || pos >= s.length()) return s;
        StringBuilder sb = new StringBuilder(s);
        sb.setCharAt(pos, (char) ch);
        return sb.toString();
    }
    
    /** Finds the first occurrence of a substring */
    public static int StringFind(String s, String substring) {
        return StringFind(s, substring, 0);
    }
    
    /** Finds the first occurrence of a substring starting from start_pos */
    public static int StringFind(String s, String substring, int startPos) {
        if (s == null || substring == null) return -1;
        // A negative start is treated as 0. A start past the end leaves indexOf to return -1.
        if (startPos < 0) startPos = 0;
        return s.indexOf(substring, startPos);
    }
    
    /** Concatenates multiple strings */
    public static String StringConcatenate(Object... args) {
        StringBuilder result = new StringBuilder();
        // A null args array throws here; a null element adds nothing.
        for (Object arg : args) {
            if (arg != null) {
                result.append(arg.toString());
            } else {
                result.append("");
            }
        }
        return result.toString();
    }
    
    /** Adds text to a string buffer */
    public static boolean StringAdd(StringBuilder sb, String text) {
        if (sb == null) return false;
        sb.append(text != null ? text : "");
        return true;
    }
    
    /** Replaces all occurrences of a substring with another */
    public static int StringReplace(StringBuilder sb, String find, String replace) {
        if (sb == null || find == null || find.isEmpty()) return 0;
        String s = sb.toString();
        String newStr = s.replace(find, replace != null ? replace : "");
        // Without a replacement, every match shrinks the text by find.length(): for "aXaXa" with
        // "X", (5 - 3) / 1 = 2.
        int count = (sb.length() - newStr.length()) / find.length();
        if (replace != null) {
            // With a replacement the lengths may be equal, so matches are counted by splitting the
            // original. The limit -1 keeps trailing empty pieces so matches at the end count too.
            count = sb.toString().split(Pattern.quote(find), -1).length - 1;
        }
        // The buffer is overwritten only after both counts are taken from the original content.
        sb.setLength(0);
        sb.append(newStr);
        return count;
    }
    
    /** Replaces all occurrences of a substring with another */
    public static String StringReplace(String s, String find, String replace) {
        if (s == null || find == null) return s;
        return s.replace(find, replace != null ? replace : "");
    }
    
    // ==================== STRING CASE CONVERSION ====================
    
    /** Converts a string to uppercase */
    public static String StringToUpper(String s) {
        // Uses the default locale, so results can change with the host locale.
        return s == null ? "" : s.toUpperCase();
    }
    
    /** Converts a string to lowercase */
    public static String StringToLower(String s) {
        return s == null ? "" : s.toLowerCase();
    }
    
    /** Converts a string buffer to uppercase */
    public static boolean StringToUpper(StringBuilder sb) {
        if (sb == null) return false;
        String s = sb.toString().toUpperCase();
        sb.setLength(0);
        sb.append(s);
        return true;
    }
    
    /** Converts a string buffer to lowercase */
    public static boolean StringToLower(StringBuilder sb) {
        if (sb == null) return false;
        String s = sb.toString().toLowerCase();
        sb.setLength(0);
        sb.append(s);
        return true;
    }
    
    // ==================== TRIM FUNCTIONS ====================
    
    /** Removes leading whitespace from a string */
    public static String StringTrimLeft(String s) {
        if (s == null) return "";
        // Regex \s covers only ASCII whitespace, unlike String.trim, which drops all control
        // characters up to the space character.
        return s.replaceAll("^\\s+", "");
    }
    
    /** Removes trailing whitespace from a string */
    public static String StringTrimRight(String s) {
        if (s == null) return "";
        return s.replaceAll("\\s+$", "");
    }
    
    /** Removes leading whitespace from a string buffer */
    public static int StringTrimLeft(StringBuilder sb) {
        if (sb == null) return 0;
        String s = sb.toString();
        String trimmed = s.replaceAll("^\\s+", "");
        // Returns the number of characters removed so callers can tell whether anything changed.
        int removed = s.length() - trimmed.length();
        sb.setLength(0);
        sb.append(trimmed);
        return removed;
    }
    
    /** Removes trailing whitespace from a string buffer */
    public static int StringTrimRight(StringBuilder sb) {
        if (sb == null) return 0;
        String s = sb.toString();
        String trimmed = s.replaceAll("\\s+$", "");
        int removed = s.length() - trimmed.length();
        sb.setLength(0);
        sb.append(trimmed);
        return removed;
    }
    
    // ==================== STRING COMPARISON ====================
    
    /** Compares two strings case-sensitively. Returns 0 if equal, negative if s1 < s2, positive if s1 > s2 */
    public static int StringCompare(String s1, String s2) {
        return StringCompare(s1, s2, true);
    }
    
    /** Compares two strings, case-sensitively or not */
    public static int StringCompare(String s1, String s2, boolean caseSensitive) {
        if (s1 == null) s1 = "";
        if (s2 == null) s2 = "";
        if (caseSensitive) {
            return s1.compareTo(s2);
        } else {
            return s1.compareToIgnoreCase(s2);
        }
    }
    
    // ==================== STRING SPLIT ====================
    
    /** Splits a string into array using separator character */
    public static int StringSplit(String s, char separator, String[] array) {
        if (s == null || array == null) return 0;
        // split without a limit drops trailing empty fields: "a,b,," gives 2 parts. The separator
        // is quoted, so '.' or '|' match literally.
        String[] parts = s.split(Pattern.quote(String.valueOf(separator)));
        // Extra parts beyond the array's length are dropped silently; the return value is the
        // number actually stored.
        int count = Math.min(parts.length, array.length);
        System.arraycopy(parts, 0, array, 0, count);
        return count;
    }
    
    /** Splits a string into array using separator string */
    public static String[] StringSplit(String s, String separator) {
        if (s == null) return new String[0];
        // An empty separator would split between every character, so the whole string is returned
        // as a single element.
        if (separator == null || separator.isEmpty()) return new String[]{s};
        return s.split(Pattern.quote(separator));
    }
    
    // ==================== STRING INITIALIZATION ====================
    
    /** Initializes a string buffer to empty string */
    public static boolean StringInit(StringBuilder sb) {
        if (sb == null) return false;
        sb.setLength(0);
        return true;
    }
    
    /** Initializes a string buffer to the specified length, filled with null characters */
    public static boolean StringInit(StringBuilder sb, int capacity) {
        if (sb == null) return false;
        sb.setLength(0);
        sb.setLength(capacity);
        return true;
    }
    
    /** Initializes a string buffer with specified length and fill character */
    public static boolean StringInit(StringBuilder sb, int capacity, char fill) {
        if (sb == null) return false;
        sb.setLength(0);
        for (int i = 0; i < capacity; i++) {
            sb.append(fill);
        }
        return true;
    }
    
    /** Fills a string buffer with a character */
    public static boolean StringFill(StringBuilder sb, char ch) {
        if (sb == null) return false;
        int len = sb.length();
        sb.setLength(0);
        for (int i = 0; i < len; i++) {
            sb.append(ch);
        }
        return true;
    }
    
    // ==================== CHARACTER CONVERSION ====================
    
    /** Returns the character code unchanged */
    public static int CharToStr(int charCode) {
        // Returns the code itself, not a string.
        return charCode;
    }
    
    /** Converts ASCII/Unicode code to string */
    public static String CharToString(int charCode) {
        return String.valueOf((char) charCode);
    }
    
    /** Converts a char array to string */
    public static String CharArrayToString(char[] chars) {
        // A null array throws here, unlike the offset overload.
        return new String(chars);
    }
    
    /** Converts a char array to string with offset and count */
    public static String CharArrayToString(char[] chars, int offset, int count) {
        if (chars == null) return "";
        // A count past the end is clamped. A negative offset or count is not checked, and the
        // String constructor throws.
        int endPos = Math.min(offset + count, chars.length);
        return new String(chars, offset, endPos - offset);
    }
    
    /** Copies string characters into a char array */
    public static int StringToCharArray(String s, char[] chars) {
        return StringToCharArray(s, chars, 0, -1);
    }
    
    /** Copies string characters into a char array at offset, up to count characters */
    public static int StringToCharArray(String s, char[] chars, int offset, int count) {
        if (s == null || chars == null) return 0;
        // A negative count means copy the whole string, as far as the array has room.
        if (count < 0) count = s.length();
        // An offset past the array end makes the room negative; getChars then throws.
        int copyCount = Math.min(count, Math.min(s.length(), chars.length - offset));
        s.getChars(0, copyCount, chars, offset);
        return copyCount;
    }
    
    // ==================== FORMAT FUNCTIONS ====================
    
    /** Formats a string with placeholders */
    public static String StringFormat(String format, Object... args) {
        if (format == null) return "";
        try {
            // Handle BSL-specific format specifiers
            String converted = format
                .replace("%s", "%s")
                .replace("%d", "%d")
                .replace("%i", "%d")
                .replace("%f", "%f")
                .replace("%g", "%g")
                .replace("%e", "%e");
            // Only %i is really rewritten, to %d; the other replacements map each specifier to
            // itself. Any formatting error returns the raw format string.
            return String.format(converted, args);
        } catch (Exception e) {
            return format;
        }
    }
    
    // ==================== STRING BUFFER ====================
    
    /** Allocates string buffer capacity */
    public static boolean StringReserve(StringBuilder sb, int capacity) {
        if (sb == null) return false;
        sb.ensureCapacity(capacity);
        return true;
    }
    
    /** Sets string buffer length */
    public static int StringSetLength(StringBuilder sb, int length) {
        if (sb == null) return 0;
        int oldLen = sb.length();
        sb.setLength(length);
        // Returns the larger of the old and new length, not the resulting length.
        return oldLen < length ? length : oldLen;
    }
    
    // ==================== ALIAS METHODS ====================
    
    /** Alias for StringLen */
    public static int StrLen(String s) {
        return StringLen(s);
    }
    
    /** Alias for StringSubstr */
    public static String SubStr(String s, int startPos) {
        return StringSubstr(s, startPos);
    }
    
    /** Alias for StringSubstr */
    public static String SubStr(String s, int startPos, int count) {
        return StringSubstr(s, startPos, count);
    }
    
    /** Alias for StringFind */
    public static int StrFind(String s, String substring) {
        return StringFind(s, substring);
    }

    /** Alias for StringFind */
    public static int StrFind(String s, String substring, int startPos) {
        return StringFind(s, substring, startPos);
    }

    private BSLStringFunctions() {
        // Prevent instantiation
    }
}
