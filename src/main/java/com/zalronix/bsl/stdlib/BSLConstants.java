/*
 * Supplies the fixed integer codes that scripts use as named globals, and converts colors between
 * text, packed integers and display forms. A color is an int laid out as 0xRRGGBB, and any
 * negative value means no color. colorFromName turns script text into that packed form, handing
 * C'R,G,B' literals to parseCColorLiteral. colorToHex and colorToFX turn a packed color into a CSS
 * string or a JavaFX Color for drawing. Every member is static and nothing here changes after
 * class load, so callers may use it from any thread in any order.
 */
package com.zalronix.bsl.stdlib;

import javafx.scene.paint.Color;

/**
 * Expected BSL globals used by common indicators and scripts.
 */
public final class BSLConstants {

    /**
     * Private and empty, so the class cannot be instantiated and serves only as a holder for
     * static members.
     */
    private BSLConstants() {}

    // ====================================================================
    // Special values
    // ====================================================================
    public static final double EMPTY_VALUE = 2147483647.0;
    /**
     * EMPTY, INVALID_HANDLE and WRONG_VALUE all share -1, so a caller that receives -1 cannot tell
     * from the number alone which of these meanings was intended. WHOLE_ARRAY is 0, which sets it
     * apart from the -1 markers.
     */
    public static final int EMPTY = -1;
    public static final int WHOLE_ARRAY = 0;
    public static final int CHARTS_MAX = 100;
    public static final int INVALID_HANDLE = -1;
    public static final int WRONG_VALUE = -1;

    // ====================================================================
    // Color constants (MQL named colors)
    // ====================================================================
    public static final int CLR_NONE = -1;

    /**
     * Same value as CLR_NONE. Both converters below treat any negative int as no color, so -1
     * yields "transparent" or Color.TRANSPARENT rather than a real shade. The table that follows
     * packs red into the high byte, for example clrOrange 0xFFA500 is red 255, green 165, blue 0,
     * matching the shift order used by colorToHex.
     */
    public static final int clrNONE = -1;
    public static final int clrBlack = 0x000000;
    public static final int clrDarkGreen = 0x006400;
    public static final int clrDarkSlateGray = 0x2F4F4F;
    public static final int clrOlive = 0x808000;
    public static final int clrGreen = 0x008000;
    public static final int clrTeal = 0x008080;
    public static final int clrNavy = 0x000080;
    public static final int clrPurple = 0x800080;
    public static final int clrMaroon = 0x800000;
    public static final int clrIndigo = 0x4B0082;
    public static final int clrMidnightBlue = 0x191970;
    public static final int clrDarkBlue = 0x00008B;
    public static final int clrDarkOliveGreen = 0x556B2F;
    public static final int clrSaddleBrown = 0x8B4513;
    public static final int clrForestGreen = 0x228B22;
    public static final int clrOliveDrab = 0x6B8E23;
    public static final int clrSeaGreen = 0x2E8B57;
    public static final int clrDarkGoldenrod = 0xB8860B;
    public static final int clrDarkSlateBlue = 0x483D8B;
    public static final int clrSienna = 0xA0522D;
    public static final int clrMediumBlue = 0x0000CD;
    public static final int clrBrown = 0xA52A2A;
    public static final int clrDarkTurquoise = 0x00CED1;
    public static final int clrDimGray = 0x696969;
    public static final int clrLightSeaGreen = 0x20B2AA;
    public static final int clrDarkViolet = 0x9400D3;
    public static final int clrFireBrick = 0xB22222;
    public static final int clrMediumVioletRed = 0xC71585;
    public static final int clrMediumSeaGreen = 0x3CB371;
    public static final int clrChocolate = 0xD2691E;
    public static final int clrCrimson = 0xDC143C;
    public static final int clrSteelBlue = 0x4682B4;
    public static final int clrGoldenrod = 0xDAA520;
    public static final int clrMediumSpringGreen = 0x00FA9A;
    public static final int clrLawnGreen = 0x7CFC00;
    public static final int clrCadetBlue = 0x5F9EA0;
    public static final int clrDarkOrchid = 0x9932CC;
    public static final int clrYellowGreen = 0x9ACD32;
    public static final int clrLimeGreen = 0x32CD32;
    public static final int clrOrangeRed = 0xFF4500;
    public static final int clrDarkOrange = 0xFF8C00;
    public static final int clrOrange = 0xFFA500;
    public static final int clrGold = 0xFFD700;
    public static final int clrYellow = 0xFFFF00;
    public static final int clrChartreuse = 0x7FFF00;
    public static final int clrLime = 0x00FF00;
    public static final int clrSpringGreen = 0x00FF7F;
    public static final int clrAqua = 0x00FFFF;
    /**
     * Equal to clrAqua (0x00FFFF), so turning a packed value back into a name cannot recover which
     * of the two spellings was used.
     */
    public static final int clrCyan = 0x00FFFF;
    public static final int clrDeepSkyBlue = 0x00BFFF;
    public static final int clrDodgerBlue = 0x1E90FF;
    public static final int clrRoyalBlue = 0x4169E1;
    public static final int clrBlue = 0x0000FF;
    public static final int clrMagenta = 0xFF00FF;
    /**
     * Shares 0xFF00FF with clrMagenta, and the switch in colorFromName maps both words to the same
     * value in one case.
     */
    public static final int clrFuchsia = 0xFF00FF;
    public static final int clrRed = 0xFF0000;
    public static final int clrTomato = 0xFF6347;
    public static final int clrCoral = 0xFF7F50;
    public static final int clrHotPink = 0xFF69B4;
    public static final int clrDeepPink = 0xFF1493;
    public static final int clrDarkSalmon = 0xE9967A;
    public static final int clrSalmon = 0xFA8072;
    public static final int clrLightSalmon = 0xFFA07A;
    public static final int clrSandyBrown = 0xF4A460;
    public static final int clrPeru = 0xCD853F;
    public static final int clrDarkKhaki = 0xBDB76B;
    public static final int clrGray = 0x808080;
    /**
     * The grey spelling is an alias of clrGray. Only these gray, darkgray and lightgray pairs
     * exist as constants, although the switch below also accepts grey spellings for dimgray and
     * the slate grays.
     */
    public static final int clrGrey = 0x808080;
    public static final int clrSlateGray = 0x708090;
    public static final int clrLightSlateGray = 0x778899;
    public static final int clrMediumAquamarine = 0x66CDAA;
    public static final int clrMediumTurquoise = 0x48D1CC;
    public static final int clrMediumOrchid = 0xBA55D3;
    public static final int clrMediumPurple = 0x9370DB;
    public static final int clrCornflowerBlue = 0x6495ED;
    public static final int clrSlateBlue = 0x6A5ACD;
    public static final int clrMediumSlateBlue = 0x7B68EE;
    public static final int clrTan = 0xD2B48C;
    public static final int clrBurlyWood = 0xDEB887;
    public static final int clrRosyBrown = 0xBC8F8F;
    public static final int clrDarkGray = 0xA9A9A9;
    /**
     * Dark gray 0xA9A9A9 is lighter than plain gray 0x808080, since each channel is 169 against
     * 128.
     */
    public static final int clrDarkGrey = 0xA9A9A9;
    public static final int clrSilver = 0xC0C0C0;
    public static final int clrPaleVioletRed = 0xDB7093;
    public static final int clrIndianRed = 0xCD5C5C;
    public static final int clrOrchid = 0xDA70D6;
    public static final int clrPlum = 0xDDA0DD;
    public static final int clrKhaki = 0xF0E68C;
    public static final int clrPaleGoldenrod = 0xEEE8AA;
    public static final int clrViolet = 0xEE82EE;
    public static final int clrLightGreen = 0x90EE90;
    public static final int clrPaleGreen = 0x98FB98;
    public static final int clrAquamarine = 0x7FFFD4;
    public static final int clrPaleTurquoise = 0xAFEEEE;
    public static final int clrLightBlue = 0xADD8E6;
    public static final int clrLightGray = 0xD3D3D3;
    /**
     * Each channel of light gray is 0xD3, or 211, which places it between clrSilver (192) and
     * clrGainsboro (220).
     */
    public static final int clrLightGrey = 0xD3D3D3;
    public static final int clrLightSkyBlue = 0x87CEFA;
    public static final int clrSkyBlue = 0x87CEEB;
    public static final int clrPowderBlue = 0xB0E0E6;
    public static final int clrLightSteelBlue = 0xB0C4DE;
    public static final int clrThistle = 0xD8BFD8;
    public static final int clrGainsboro = 0xDCDCDC;
    public static final int clrPink = 0xFFC0CB;
    public static final int clrLightPink = 0xFFB6C1;
    public static final int clrPeachPuff = 0xFFDAB9;
    public static final int clrNavajoWhite = 0xFFDEAD;
    public static final int clrMoccasin = 0xFFE4B5;
    public static final int clrBisque = 0xFFE4C4;
    public static final int clrMistyRose = 0xFFE4E1;
    public static final int clrBlanchedAlmond = 0xFFEBCD;
    public static final int clrPapayaWhip = 0xFFEFD5;
    public static final int clrAntiqueWhite = 0xFAEBD7;
    public static final int clrLinen = 0xFAF0E6;
    public static final int clrBeige = 0xF5F5DC;
    public static final int clrWheat = 0xF5DEB3;
    public static final int clrCornsilk = 0xFFF8DC;
    public static final int clrLemonChiffon = 0xFFFACD;
    public static final int clrLightGoldenrod = 0xFAFAD2;
    public static final int clrLightYellow = 0xFFFFE0;
    public static final int clrOldLace = 0xFDF5E6;
    public static final int clrFloralWhite = 0xFFFAF0;
    public static final int clrSeashell = 0xFFF5EE;
    public static final int clrHoneydew = 0xF0FFF0;
    public static final int clrMintCream = 0xF5FFFA;
    public static final int clrAzure = 0xF0FFFF;
    public static final int clrAliceBlue = 0xF0F8FF;
    public static final int clrGhostWhite = 0xF8F8FF;
    public static final int clrLavender = 0xE6E6FA;
    public static final int clrLavenderBlush = 0xFFF0F5;
    public static final int clrLightCyan = 0xE0FFFF;
    public static final int clrSnow = 0xFFFAFA;
    public static final int clrIvory = 0xFFFFF0;
    public static final int clrWhiteSmoke = 0xF5F5F5;
    /**
     * clrWhite is also the fallback that colorFromName and parseCColorLiteral return for empty or
     * unparsable input. A caller therefore cannot tell a real "white" from a failed parse by the
     * result alone.
     */
    public static final int clrWhite = 0xFFFFFF;
    public static final int clrGreenYellow = 0xADFF2F;
    /**
     * This is the last named color constant. Any color added here also needs a matching case in
     * the switch of colorFromName, because that switch repeats every value as a literal instead of
     * reading these fields.
     */
    public static final int clrTurquoise = 0x40E0D0;

    // ====================================================================
    // ColorFromName - converts MQL color string to RGB int
    // ====================================================================
    /**
     * Converts a color string (named MQL color, #hex, or 0x hex) to RGB int.
     */
    public static int colorFromName(String colorStr) {
        // The emptiness test runs before trimming. A string of only spaces still gets through,
        // trims to "", fails every numeric parse and the switch, and ends in the default branch,
        // which also returns clrWhite.
        if (colorStr == null || colorStr.isEmpty()) return clrWhite;
        // Every later check runs on the trimmed copy, so " #FF0000 " is read the same way as
        // "#FF0000".
        String c = colorStr.trim();

        // C'R,G,B' literal
        if (c.startsWith("C'") && c.endsWith("'")) {
            // The check is case-sensitive, so only an upper-case C starts a literal. A bare "C'"
            // also matches, because it both starts and ends with the quote, and the helper then
            // returns white.
            return parseCColorLiteral(c);
        }

        // Hex color: #RRGGBB or 0xRRGGBB
        if (c.startsWith("#")) {
            // The text after '#' is read as base-16 into an int, for example "#1E90FF" gives
            // 0x1E90FF. Text that is longer than the int range, such as eight F digits, or that
            // holds non-hex characters throws, and the catch turns that into white.
            try { return Integer.parseInt(c.substring(1), 16); } catch (Exception e) { return clrWhite; }
        }
        // The 0x prefix is matched in either case. Because this check comes before the decimal
        // parse, "0x10" yields 16 and is never read as a decimal number.
        if (c.startsWith("0x") || c.startsWith("0X")) {
            // Two characters are cut off for the prefix, so "0x" with nothing after it parses an
            // empty string, throws, and returns white.
            try { return Integer.parseInt(c.substring(2), 16); } catch (Exception e) { return clrWhite; }
        }

        // Numeric (decimal)
        try { return Integer.parseInt(c); } catch (Exception ignored) {}

        // Named MQL color
        String lower = c.startsWith("clr") ? c.substring(3) : c;
        // The decimal parse just above takes any string of plain digits first. For example,
        // "808080" becomes decimal 808080, which is 0x0C5490, and not gray. Only text that fails
        // that parse reaches this point, where a leading "clr" is removed (case-sensitive, so
        // "CLRRed" keeps its prefix) and the remainder is lowercased, so "clrDodgerBlue" and
        // "dodgerblue" both match.
        switch (lower.toLowerCase()) {
            // "none" and "clrNONE" resolve to -1, which the converters below render as
            // transparent.
            case "none": return CLR_NONE;
            case "black": return 0x000000;
            case "darkgreen": return 0x006400;
            // Both spellings of each gray name are accepted here, even where only one of them
            // exists as a constant field.
            case "darkslategray": case "darkslategrey": return 0x2F4F4F;
            case "olive": return 0x808000;
            case "green": return 0x008000;
            case "teal": return 0x008080;
            case "navy": return 0x000080;
            case "purple": return 0x800080;
            case "maroon": return 0x800000;
            case "indigo": return 0x4B0082;
            case "midnightblue": return 0x191970;
            case "darkblue": return 0x00008B;
            case "darkolivegreen": return 0x556B2F;
            case "saddlebrown": return 0x8B4513;
            case "forestgreen": return 0x228B22;
            case "olivedrab": return 0x6B8E23;
            case "seagreen": return 0x2E8B57;
            case "darkgoldenrod": return 0xB8860B;
            case "darkslateblue": return 0x483D8B;
            case "sienna": return 0xA0522D;
            case "mediumblue": return 0x0000CD;
            case "brown": return 0xA52A2A;
            case "darkturquoise": return 0x00CED1;
            case "dimgray": case "dimgrey": return 0x696969;
            case "lightseagreen": return 0x20B2AA;
            case "darkviolet": return 0x9400D3;
            case "firebrick": return 0xB22222;
            case "mediumvioletred": return 0xC71585;
            case "mediumseagreen": return 0x3CB371;
            case "chocolate": return 0xD2691E;
            case "crimson": return 0xDC143C;
            case "steelblue": return 0x4682B4;
            case "goldenrod": return 0xDAA520;
            case "mediumspringgreen": return 0x00FA9A;
            case "lawngreen": return 0x7CFC00;
            case "cadetblue": return 0x5F9EA0;
            case "darkorchid": return 0x9932CC;
            case "yellowgreen": return 0x9ACD32;
            case "limegreen": return 0x32CD32;
            case "orangered": return 0xFF4500;
            case "darkorange": return 0xFF8C00;
            case "orange": return 0xFFA500;
            case "gold": return 0xFFD700;
            case "yellow": return 0xFFFF00;
            case "chartreuse": return 0x7FFF00;
            case "lime": return 0x00FF00;
            case "springgreen": return 0x00FF7F;
            // This case and the magenta/fuchsia case below use Java switch fall-through, so two
            // labels share one return.
            case "aqua": case "cyan": return 0x00FFFF;
            case "deepskyblue": return 0x00BFFF;
            case "dodgerblue": return 0x1E90FF;
            case "royalblue": return 0x4169E1;
            case "blue": return 0x0000FF;
            case "magenta": case "fuchsia": return 0xFF00FF;
            case "red": return 0xFF0000;
            case "tomato": return 0xFF6347;
            case "coral": return 0xFF7F50;
            case "hotpink": return 0xFF69B4;
            case "deeppink": return 0xFF1493;
            case "darksalmon": return 0xE9967A;
            case "salmon": return 0xFA8072;
            case "lightsalmon": return 0xFFA07A;
            case "sandybrown": return 0xF4A460;
            case "peru": return 0xCD853F;
            case "darkkhaki": return 0xBDB76B;
            // gray and grey both return 0x808080, the same value as clrGray and clrGrey.
            case "gray": case "grey": return 0x808080;
            case "slategray": case "slategrey": return 0x708090;
            case "lightslategray": case "lightslategrey": return 0x778899;
            case "mediumaquamarine": return 0x66CDAA;
            case "mediumturquoise": return 0x48D1CC;
            case "mediumorchid": return 0xBA55D3;
            case "mediumpurple": return 0x9370DB;
            case "cornflowerblue": return 0x6495ED;
            case "slateblue": return 0x6A5ACD;
            case "mediumslateblue": return 0x7B68EE;
            case "tan": return 0xD2B48C;
            case "burlywood": return 0xDEB887;
            case "rosybrown": return 0xBC8F8F;
            case "darkgray": case "darkgrey": return 0xA9A9A9;
            case "silver": return 0xC0C0C0;
            case "palevioletred": return 0xDB7093;
            case "indianred": return 0xCD5C5C;
            case "orchid": return 0xDA70D6;
            case "plum": return 0xDDA0DD;
            case "khaki": return 0xF0E68C;
            case "palegoldenrod": return 0xEEE8AA;
            case "violet": return 0xEE82EE;
            case "lightgreen": return 0x90EE90;
            case "palegreen": return 0x98FB98;
            case "aquamarine": return 0x7FFFD4;
            case "paleturquoise": return 0xAFEEEE;
            case "lightblue": return 0xADD8E6;
            case "lightgray": case "lightgrey": return 0xD3D3D3;
            case "lightskyblue": return 0x87CEFA;
            case "skyblue": return 0x87CEEB;
            case "powderblue": return 0xB0E0E6;
            case "lightsteelblue": return 0xB0C4DE;
            case "thistle": return 0xD8BFD8;
            case "gainsboro": return 0xDCDCDC;
            case "pink": return 0xFFC0CB;
            case "lightpink": return 0xFFB6C1;
            case "peachpuff": return 0xFFDAB9;
            case "navajowhite": return 0xFFDEAD;
            case "moccasin": return 0xFFE4B5;
            case "bisque": return 0xFFE4C4;
            case "mistyrose": return 0xFFE4E1;
            case "blanchedalmond": return 0xFFEBCD;
            case "papayawhip": return 0xFFEFD5;
            case "antiquewhite": return 0xFAEBD7;
            case "linen": return 0xFAF0E6;
            case "beige": return 0xF5F5DC;
            case "wheat": return 0xF5DEB3;
            case "cornsilk": return 0xFFF8DC;
            case "lemonchiffon": return 0xFFFACD;
            case "lightgoldenrod": return 0xFAFAD2;
            case "lightyellow": return 0xFFFFE0;
            case "oldlace": return 0xFDF5E6;
            case "floralwhite": return 0xFFFAF0;
            case "seashell": return 0xFFF5EE;
            case "honeydew": return 0xF0FFF0;
            case "mintcream": return 0xF5FFFA;
            case "azure": return 0xF0FFFF;
            case "aliceblue": return 0xF0F8FF;
            case "ghostwhite": return 0xF8F8FF;
            case "lavender": return 0xE6E6FA;
            case "lavenderblush": return 0xFFF0F5;
            case "lightcyan": return 0xE0FFFF;
            case "snow": return 0xFFFAFA;
            case "ivory": return 0xFFFFF0;
            case "whitesmoke": return 0xF5F5F5;
            // The explicit "white" case returns the same number as the failure fallback.
            case "white": return 0xFFFFFF;
            case "greenyellow": return 0xADFF2F;
            case "turquoise": return 0x40E0D0;
            default:
                // Any word that is not a known name is tried as bare hex with no prefix. "abc"
                // becomes 0xABC, while a word with non-hex letters such as "purplish" throws and
                // yields white. Since "clr" was only removed to build the lowercase key, this
                // parse uses the original trimmed text, so "clrFoo" is never read as hex.
                try { return Integer.parseInt(c, 16); } catch (Exception e) { return clrWhite; }
        }
    }

    /**
     * Expects the whole literal including the C' and the closing quote. Any exception, from
     * substring or from parseInt, becomes clrWhite.
     */
    private static int parseCColorLiteral(String lit) {
        try {
            // Removes the two-character C' prefix and the trailing quote, so "C'255,128,0'" leaves
            // "255,128,0". For the bare "C'" the end index 1 falls before the start index 2, which
            // throws.
            String inner = lit.substring(2, lit.length() - 1);
            // A missing component such as "C'10,,20'" leaves an empty part, and parsing that part
            // throws and yields white. Parts after the third are ignored.
            String[] rgb = inner.split(",");
            // With fewer than three parts, for example "C'10,20'", the result is white.
            if (rgb.length < 3) return clrWhite;
            // Masking keeps only the low 8 bits, so out-of-range parts wrap instead of failing:
            // 256 becomes 0 and -1 becomes 255.
            int r = Integer.parseInt(rgb[0].trim()) & 0xFF;
            int g = Integer.parseInt(rgb[1].trim()) & 0xFF;
            int b = Integer.parseInt(rgb[2].trim()) & 0xFF;
            // Packs the channels as 0xRRGGBB. For example, 255, 128 and 0 give 0xFF0000 | 0x8000 |
            // 0x00, which is 0xFF8000.
            return (r << 16) | (g << 8) | b;
        } catch (Exception e) { return clrWhite; }
    }

    /** Converts an RGB-packed color to CSS hex string. */
    public static String colorToHex(int color) {
        // Every negative int, not only CLR_NONE, is reported as "transparent", a keyword CSS
        // accepts wherever a color goes.
        if (color < 0) return "transparent";
        // Only the low 24 bits are read, so a positive value with higher bits set, such as
        // 0x01FF0000, prints as "#FF0000".
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Each channel is written as two upper-case hex digits with zero padding, so 0x00008B
        // gives "#00008B".
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /** Converts an RGB-packed color to JavaFX Color. */
    public static Color colorToFX(int color) {
        // Applies the same negative-means-none rule as colorToHex, so both renderers agree on what
        // counts as no color.
        if (color < 0) return Color.TRANSPARENT;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Color.rgb takes 0–255 channels and builds a fully opaque color. A packed int has no
        // alpha channel, so transparency comes only from the negative branch above.
        return Color.rgb(r, g, b);
    }

    // ====================================================================
    // Object type constants
    // ====================================================================
    public static final int OBJ_VLINE = 0;
    /**
     * Graphical object types are numbered one after another, starting from 0 for OBJ_VLINE up to
     * 32. A number outside that span is not any of these types.
     */
    public static final int OBJ_HLINE = 1;
    public static final int OBJ_TREND = 2;
    public static final int OBJ_TRENDBYANGLE = 3;
    public static final int OBJ_REGRESSION = 4;
    public static final int OBJ_CHANNEL = 5;
    public static final int OBJ_STDDEVCHANNEL = 6;
    public static final int OBJ_GANNLINE = 7;
    public static final int OBJ_GANNFAN = 8;
    public static final int OBJ_GANNGRID = 9;
    public static final int OBJ_FIBO = 10;
    public static final int OBJ_FIBOTIMES = 11;
    public static final int OBJ_FIBOFAN = 12;
    public static final int OBJ_FIBOARC = 13;
    public static final int OBJ_FIBOCHANNEL = 14;
    public static final int OBJ_EXPANSION = 15;
    public static final int OBJ_ELLIOTWAVE5 = 16;
    public static final int OBJ_ELLIOTWAVE3 = 17;
    public static final int OBJ_RECTANGLE = 18;
    public static final int OBJ_TRIANGLE = 19;
    public static final int OBJ_ELLIPSE = 20;
    public static final int OBJ_PITCHFORK = 21;
    public static final int OBJ_CYCLES = 22;
    public static final int OBJ_TEXT = 23;
    public static final int OBJ_ARROW = 24;
    public static final int OBJ_LABEL = 25;
    public static final int OBJ_BUTTON = 26;
    public static final int OBJ_CHART = 27;
    public static final int OBJ_BITMAP = 28;
    public static final int OBJ_BITMAP_LABEL = 29;
    public static final int OBJ_EDIT = 30;
    public static final int OBJ_EVENT = 31;
    public static final int OBJ_RECTANGLE_LABEL = 32;

    // Arrow codes -> map to icon identifiers
    public static final int OBJ_ARROW_THUMB_UP = 67; // 'C'
    /**
     * Arrow codes are numbered separately from the object types and have gaps.
     * OBJ_ARROW_LEFT_PRICE (5) and OBJ_ARROW_RIGHT_PRICE (6) equal OBJ_CHANNEL and
     * OBJ_STDDEVCHANNEL, so whether a number is a type or an arrow code depends on where it is
     * used.
     */
    public static final int OBJ_ARROW_THUMB_DOWN = 68; // 'D'
    public static final int OBJ_ARROW_UP = 241;
    public static final int OBJ_ARROW_DOWN = 242;
    public static final int OBJ_ARROW_STOP = 251;
    public static final int OBJ_ARROW_CHECK = 252;
    public static final int OBJ_ARROW_LEFT_PRICE = 5;
    public static final int OBJ_ARROW_RIGHT_PRICE = 6;
    public static final int OBJ_ARROW_BUY = 253;
    public static final int OBJ_ARROW_SELL = 254;

    // ====================================================================
    // Drawing style constants
    // ====================================================================
    public static final int DRAW_LINE = 0;
    /**
     * Declaration order does not follow value order. DRAW_NONE is 12 and sits between 4 and 7, and
     * no style here takes 5 or 6. Any code that loops over styles by counting up would meet those
     * unused numbers.
     */
    public static final int DRAW_SECTION = 1;
    public static final int DRAW_HISTOGRAM = 2;
    public static final int DRAW_ARROW = 3;
    public static final int DRAW_ZIGZAG = 4;
    public static final int DRAW_NONE = 12;
    public static final int DRAW_FILLING = 7;
    public static final int DRAW_BARS = 8;
    public static final int DRAW_CANDLES = 9;
    public static final int DRAW_COLOR_LINE = 10;
    public static final int DRAW_COLOR_SECTION = 11;
    public static final int DRAW_COLOR_HISTOGRAM = 13;
    public static final int DRAW_COLOR_BARS = 14;
    public static final int DRAW_COLOR_CANDLES = 15;
    public static final int DRAW_COLOR_ZIGZAG = 16;
    public static final int DRAW_COLOR_ARROW = 17;

    // ====================================================================
    // Line style constants
    // ====================================================================
    public static final int STYLE_SOLID = 0;
    /**
     * Line styles run from 0 to 4 with no gaps. STYLE_SOLID, at 0, is what a zero-initialised
     * style field would hold.
     */
    public static final int STYLE_DASH = 1;
    public static final int STYLE_DOT = 2;
    public static final int STYLE_DASHDOT = 3;
    public static final int STYLE_DASHDOTDOT = 4;

    // ====================================================================
    // Applied price constants
    // ====================================================================
    public static final int PRICE_CLOSE = 0;
    /**
     * Applied price codes run from 0 to 6, with PRICE_CLOSE at 0. The ordering differs from the
     * MODE_OPEN to MODE_CLOSE series codes further down, where close is 3, so the two sets cannot
     * be swapped for each other.
     */
    public static final int PRICE_OPEN = 1;
    public static final int PRICE_HIGH = 2;
    public static final int PRICE_LOW = 3;
    public static final int PRICE_MEDIAN = 4;
    public static final int PRICE_TYPICAL = 5;
    public static final int PRICE_WEIGHTED = 6;

    // ====================================================================
    // Timeframe period constants
    // ====================================================================
    public static final int PERIOD_CURRENT = 0;
    /**
     * Each value equals the period's length in minutes: H1 is 60, H4 is 4 × 60 = 240, D1 is 24 ×
     * 60 = 1440, W1 is 7 × 1440 = 10080, and MN1 is 30 × 1440 = 43200. PERIOD_CURRENT uses 0,
     * which no real period has.
     */
    public static final int PERIOD_M1 = 1;
    public static final int PERIOD_M5 = 5;
    public static final int PERIOD_M15 = 15;
    public static final int PERIOD_M30 = 30;
    public static final int PERIOD_H1 = 60;
    public static final int PERIOD_H4 = 240;
    public static final int PERIOD_D1 = 1440;
    public static final int PERIOD_W1 = 10080;
    public static final int PERIOD_MN1 = 43200;

    // ====================================================================
    // Moving average method constants
    // ====================================================================
    public static final int MODE_SMA = 0;
    /**
     * Moving-average methods take 0 to 3. These numbers are also used by MODE_MAIN, MODE_SIGNAL
     * and other MODE_ fields below, so the method a value means depends on which argument it is
     * passed as.
     */
    public static final int MODE_EMA = 1;
    public static final int MODE_SMMA = 2;
    public static final int MODE_LWMA = 3;

    // ====================================================================
    // Buffer index constants
    // ====================================================================
    public static final int MODE_MAIN = 0;
    /**
     * Buffer indices are reused across indicators. MODE_SIGNAL, MODE_UPPER, MODE_PLUSDI,
     * MODE_GATORJAW and MODE_TENKANSEN are all 1, so a number cannot be mapped back to a single
     * name without knowing the indicator.
     */
    public static final int MODE_SIGNAL = 1;
    public static final int MODE_UPPER = 1;
    public static final int MODE_LOWER = 2;
    public static final int MODE_PLUSDI = 1;
    public static final int MODE_MINUSDI = 2;
    public static final int MODE_GATORJAW = 1;
    public static final int MODE_GATORTEETH = 2;
    public static final int MODE_GATORLIPS = 3;
    public static final int MODE_TENKANSEN = 1;
    public static final int MODE_KIJUNSEN = 2;
    public static final int MODE_SENKOUSPANA = 3;
    public static final int MODE_SENKOUSPANB = 4;
    public static final int MODE_CHIKOUSPAN = 5;
    /**
     * Series field codes use the order open, low, high, close, volume, time (0 to 5). Here low is
     * 1 and high is 2, the reverse of PRICE_HIGH (2) and PRICE_LOW (3).
     */
    public static final int MODE_OPEN = 0;
    public static final int MODE_LOW = 1;
    public static final int MODE_HIGH = 2;
    public static final int MODE_CLOSE = 3;
    public static final int MODE_VOLUME = 4;
    public static final int MODE_TIME = 5;

    // ====================================================================
    // MarketInfo constants
    // ====================================================================
    public static final int MODE_BID = 9;
    /**
     * Market-info codes start at 9, above every MODE_ buffer and series code declared earlier, and
     * leave gaps at 20–22 and 26–31. MODE_MARGINREQUIRED (32) is declared after MODE_FREEZELEVEL
     * (33), so the listing is not in numeric order.
     */
    public static final int MODE_ASK = 10;
    public static final int MODE_POINT = 11;
    public static final int MODE_DIGITS = 12;
    public static final int MODE_SPREAD = 13;
    public static final int MODE_STOPLEVEL = 14;
    public static final int MODE_LOTSIZE = 15;
    public static final int MODE_TICKVALUE = 16;
    public static final int MODE_TICKSIZE = 17;
    public static final int MODE_SWAPLONG = 18;
    public static final int MODE_SWAPSHORT = 19;
    public static final int MODE_MINLOT = 23;
    public static final int MODE_LOTSTEP = 24;
    public static final int MODE_MAXLOT = 25;
    public static final int MODE_FREEZELEVEL = 33;
    public static final int MODE_MARGINREQUIRED = 32;

    // ====================================================================
    // Chart corner / anchor constants
    // ====================================================================
    public static final int CORNER_LEFT_UPPER = 0;
    /**
     * Corners run from 0 to 3, pairing left/right with upper/lower. CORNER_LEFT_UPPER, at 0, is
     * the default a zero-initialised field would hold.
     */
    public static final int CORNER_LEFT_LOWER = 1;
    public static final int CORNER_RIGHT_UPPER = 2;
    public static final int CORNER_RIGHT_LOWER = 3;

    /**
     * Anchors go round the edge from left-upper (0) to upper (7), with the center at 8.
     */
    public static final int ANCHOR_LEFT_UPPER = 0;
    public static final int ANCHOR_LEFT = 1;
    public static final int ANCHOR_LEFT_LOWER = 2;
    public static final int ANCHOR_LOWER = 3;
    public static final int ANCHOR_RIGHT_LOWER = 4;
    public static final int ANCHOR_RIGHT = 5;
    public static final int ANCHOR_RIGHT_UPPER = 6;
    public static final int ANCHOR_UPPER = 7;
    public static final int ANCHOR_CENTER = 8;
    /**
     * ANCHOR_TOP and ANCHOR_BOTTOM are aliases. They share 0 with ANCHOR_LEFT_UPPER and 3 with
     * ANCHOR_LOWER, so anything keyed by anchor value treats each pair as one entry.
     */
    public static final int ANCHOR_TOP = 0;
    public static final int ANCHOR_BOTTOM = 3;

    // ====================================================================
    // Trade operation constants
    // ====================================================================
    public static final int OP_BUY = 0;
    /**
     * Every buy kind is even and every sell kind is odd (0/1, 2/3, 4/5), so value % 2 gives the
     * direction. Values of 2 and above are the limit and stop kinds.
     */
    public static final int OP_SELL = 1;
    public static final int OP_BUYLIMIT = 2;
    public static final int OP_SELLLIMIT = 3;
    public static final int OP_BUYSTOP = 4;
    public static final int OP_SELLSTOP = 5;

    // ====================================================================
    // Date/time format constants for TimeToStr
    // ====================================================================
    public static final int TIME_DATE = 1;
    /**
     * These are separate bits (1, 2, 4), so they can be OR-ed together. For example, TIME_DATE |
     * TIME_SECONDS is 5, and each part can still be tested with a bitwise AND.
     */
    public static final int TIME_MINUTES = 2;
    public static final int TIME_SECONDS = 4;

    // ====================================================================
    // Indicator buffer property IDs (for IndicatorBuffers / SetIndexBuffer)
    // ====================================================================
    public static final int INDICATOR_DATA = 0;
    /**
     * All three INDICATOR_ fields are 0, so a receiver cannot tell them apart by value. Which one
     * is meant can only come from the call they are passed to.
     */
    public static final int INDICATOR_DIGITS = 0;
    public static final int INDICATOR_SHORTNAME = 0;

    // ====================================================================
    // Plot property constants (for SetIndexStyle)
    // ====================================================================
    public static final int PLOT_DRAW_TYPE = 0;
    /**
     * Plot property IDs skip 4 and 8. PLOT_DRAW_TYPE, at 0, is the first entry.
     */
    public static final int PLOT_ARROW = 1;
    public static final int PLOT_LINE_STYLE = 2;
    public static final int PLOT_LINE_WIDTH = 3;
    public static final int PLOT_LINE_COLOR = 5;
    public static final int PLOT_DRAW_BEGIN = 6;
    public static final int PLOT_SHIFT = 7;
    public static final int PLOT_EMPTY_VALUE = 9;

    // ====================================================================
    // ChartProperty constants for ChartGetInteger / ChartSetInteger
    // ====================================================================
    public static final int CHART_FIRST_VISIBLE_BAR = 2;
    /**
     * Chart property IDs start at 2 and skip 6. CHART_BRING_TO_TOP (9) is the highest.
     */
    public static final int CHART_WIDTH_IN_BARS = 3;
    public static final int CHART_WIDTH_IN_PIXELS = 4;
    public static final int CHART_HEIGHT_IN_PIXELS = 5;
    public static final int CHART_VISIBLE_BARS = 7;
    public static final int CHART_SCALE = 8;
    public static final int CHART_BRING_TO_TOP = 9;

    // ====================================================================
    // UninitializeReason constants
    // ====================================================================
    public static final int REASON_PROGRAM = 0;
    /**
     * Reasons run from 0 to 5 without gaps, with REASON_PROGRAM at 0.
     */
    public static final int REASON_REMOVE = 1;
    public static final int REASON_RECOMPILE = 2;
    public static final int REASON_CHARTCHANGE = 3;
    public static final int REASON_CHARTCLOSE = 4;
    public static final int REASON_PARAMETERS = 5;

    // ====================================================================
    // Init return codes
    // ====================================================================
    public static final int INIT_SUCCEEDED = 0;
    /**
     * INIT_FAILED uses -1, the same number as EMPTY and INVALID_HANDLE, while success is 0.
     */
    public static final int INIT_FAILED = -1;

    // ====================================================================
    // ArraySort mode constants
    // ====================================================================
    public static final int MODE_ASCEND = 0;
    /**
     * Sort direction uses 0 and 1. These overlap MODE_SMA/MODE_EMA and MODE_MAIN/MODE_SIGNAL, so
     * again the meaning comes from the argument position.
     */
    public static final int MODE_DESCEND = 1;

    // ====================================================================
    // SeriesInfoInteger constants
    // ====================================================================
    public static final int SERIES_BARS_COUNT = 0;
    /**
     * Series info IDs are 0, 1 and 5. SERIES_LASTBAR_DATE jumps to 5, so the numbers 2 to 4 have
     * no name in this set.
     */
    public static final int SERIES_FIRSTDATE = 1;
    public static final int SERIES_LASTBAR_DATE = 5;

    // ====================================================================
    // Object property constants for ObjectSetInteger/ObjectGetInteger
    // ====================================================================
    /** Time coordinate of the first point */
    public static final int OBJPROP_TIME1 = 0;
    /** Price coordinate of the first point */
    public static final int OBJPROP_PRICE1 = 1;
    /** Time coordinate of the second point */
    public static final int OBJPROP_TIME2 = 2;
    /** Price coordinate of the second point */
    public static final int OBJPROP_PRICE2 = 3;
    /** Time coordinate of the third point */
    public static final int OBJPROP_TIME3 = 4;
    /** Price coordinate of the third point */
    public static final int OBJPROP_PRICE3 = 5;
    /** Line color */
    public static final int OBJPROP_COLOR = 6;
    /** Line style */
    public static final int OBJPROP_STYLE = 7;
    /** Line width */
    public static final int OBJPROP_WIDTH = 8;
    /** Background object */
    public static final int OBJPROP_BACK = 9;
    /** Priority for mouse click */
    public static final int OBJPROP_ZORDER = 10;
    /** Fill with color */
    public static final int OBJPROP_FILL = 11;
    /** Hide object in the object list */
    public static final int OBJPROP_HIDDEN = 12;
    /** Object is selected */
    public static final int OBJPROP_SELECTED = 13;
    /** Read-only flag */
    public static final int OBJPROP_READONLY = 14;
    /** Type of graphical object (read-only) */
    public static final int OBJPROP_TYPE = 15;
    /** Time coordinate of a specified point */
    public static final int OBJPROP_TIME = 16;
    /** Price coordinate of a specified point */
    public static final int OBJPROP_PRICE = 17;
    /** Number of levels */
    public static final int OBJPROP_LEVELS = 18;
    /** Level line color */
    public static final int OBJPROP_LEVELCOLOR = 19;
    /** Level line style */
    public static final int OBJPROP_LEVELSTYLE = 20;
    /** Level line width */
    public static final int OBJPROP_LEVELWIDTH = 21;
    /** Text Align */
    public static final int OBJPROP_ALIGN = 22;
    /** Distance from left edge */
    public static final int OBJPROP_XDISTANCE = 23;
    /** Distance from top edge */
    public static final int OBJPROP_YDISTANCE = 24;
    /** Graphical object bound corner */
    public static final int OBJPROP_CORNER = 25;
    /** Horizontal size of a rectangle */
    public static final int OBJPROP_XSIZE = 26;
    /** Vertical size of a rectangle */
    public static final int OBJPROP_YSIZE = 27;
    /** Horizontal offset of image */
    public static final int OBJPROP_XOFFSET = 28;
    /** Vertical offset of image */
    public static final int OBJPROP_YOFFSET = 29;
    /** Border type */
    public static final int OBJPROP_BORDER_TYPE = 30;
    /** Border color */
    public static final int OBJPROP_BORDER_COLOR = 31;
    /** Button status */
    public static final int OBJPROP_STATE = 32;
    /** Font type */
    public static final int OBJPROP_FONT = 33;
    /** Font size */
    public static final int OBJPROP_FONTSIZE = 34;
    /** Ray to the left */
    public static final int OBJPROP_RAY_LEFT = 35;
    /** Ray to the right */
    public static final int OBJPROP_RAY_RIGHT = 36;
    /** Ray */
    public static final int OBJPROP_RAY = 37;
    /** Display full ellipse */
    public static final int OBJPROP_ELLIPSE = 38;
    /** Arrow code for "Arrows" object */
    public static final int OBJPROP_ARROWCODE = 39;
    /** Scale */
    public static final int OBJPROP_SCALE = 40;
    /** Line angle */
    public static final int OBJPROP_ANGLE = 41;
    /** Additional deviation for "Standard Deviation Channel" */
    public static final int OBJPROP_DEVIATION = 42;
    /** Object direction */
    public static final int OBJPROP_DIRECTION = 43;
    /** Degree */
    public static final int OBJPROP_DEGREE = 44;
    /** Draw lines */
    public static final int OBJPROP_DRAWLINES = 45;
    /** Enabling display of Fibonacci levels */
    public static final int OBJPROP_FIBOLEVELS = 46;
    /** Fibo level value */
    public static final int OBJPROP_LEVELVALUE = 47;
    /** Fibo level description */
    public static final int OBJPROP_LEVELTEXT = 48;
    /** First level line number */
    public static final int OBJPROP_FIRSTLEVEL = 49;
    /** Path to bitmap file */
    public static final int OBJPROP_BMPFILE = 50;
    /** Wingdings symbol code */
    public static final int OBJPROP_SYMBOL = 51;
    /** Graphical object text description */
    public static final int OBJPROP_TEXT = 52;
    /** Text tooltip */
    public static final int OBJPROP_TOOLTIP = 53;
    /** Select graphical object */
    public static final int OBJPROP_SELECTABLE = 54;
    /** Chart id on which the object is located */
    public static final int OBJPROP_CHART_ID = 55;
    /** Graphical object name */
    public static final int OBJPROP_NAME = 56;
    /** Chart object creation time */
    public static final int OBJPROP_CREATETIME = 57;
    /** Anchor point of graphical objects */
    public static final int OBJPROP_ANCHOR = 58;
    /** Period flags for visibility of graphical objects */
    public static final int OBJPROP_TIMEFRAMES = 59;
    /** Background color */
    public static final int OBJPROP_BGCOLOR = 60;
}
