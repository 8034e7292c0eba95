package com.zalronix.bsl.editor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MQL4 to BSL Converter v5.4
 * 
 * Converts raw MQL4 source code (.mq4, .mqh) to BSL format (.bsl, .bsh, .bsx),
 * adapting the syntax differences.
 * 
 * Features:
 * - UTF-16 BOM detection and proper decoding
 * - File type detection (indicator/expert/script)
 * - #include, #import, extern, init/deinit conversion
 * - enum/struct/class flattening
 * - #define macro conversion
 * - #ifdef/#ifndef/#else/#endif resolution
 * - Type modifier conversion (uchar→int, ushort→int, etc.)
 */
public class MQL4ToBSLConverter {

    // ── Statistics ──
    private static int externCount = 0;
    private static int initCount = 0;
    private static int startCount = 0;
    private static int deinitCount = 0;
    private static int includeCount = 0;
    private static int importCount = 0;
    private static int enumCount = 0;
    private static int structCount = 0;
    private static int defineCount = 0;
    private static int classCount = 0;
    private static int preprocessorCount = 0;
    private static int macroFuncCount = 0;

    private static List<String> warnings = new ArrayList<>();

    // Struct member types: structName → {memberName → type}
    private static Map<String, Map<String, String>> structDefinitions = new LinkedHashMap<>();

    // Struct instances: varName → structTypeName (for resolving member access)
    // e.g. In_PrevGTF → ST_STRATEGIC_MEMORY_LOAD
    private static Map<String, String> structInstances = new LinkedHashMap<>();

    // ═══════════════════════════════════════════════════════════
    // PUBLIC API
    // ═══════════════════════════════════════════════════════════

    /**
     * Convert a file by path. Handles encoding detection automatically.
     * 
     * @param inputFile The MQL4 source file
     * @return Converted BSL source code
     */
    public static String convertFile(File inputFile) {
        String source = readFileWithEncodingDetection(inputFile.toPath());
        return convert(source);
    }

    /**
     * Read a file with automatic encoding detection:
     * - UTF-16 LE with BOM (FF FE) → decode as UTF-16
     * - UTF-16 BE with BOM (FE FF) → decode as UTF-16
     * - UTF-8 with BOM (EF BB BF) → decode as UTF-8
     * - Embedded UTF-16 BOM → split at BOM, decode each part appropriately
     * - Frequent null bytes → assume UTF-16 without BOM
     * - Otherwise → decode as UTF-8
     * An IOException is rethrown unchanged without being declared.
     */
    public static String readFileWithEncodingDetection(Path path) {
        try {
            byte[] rawBytes = Files.readAllBytes(path);
            return decodeWithEncodingDetection(rawBytes);
        } catch (IOException e) {
            // The call is written as a throw so the compiler sees this path end here. sneakyThrow
            // always throws, so nothing is actually returned.
            throw sneakyThrow(e);
        }
    }

    /**
     * Decode raw bytes with encoding detection.
     */
    public static String decodeWithEncodingDetection(byte[] rawBytes) {
        if (rawBytes == null || rawBytes.length == 0)
            return "";

        // 1. Check for UTF-16 LE BOM at start: FF FE
        if (rawBytes.length >= 2 && (rawBytes[0] & 0xFF) == 0xFF && (rawBytes[1] & 0xFF) == 0xFE) {
            String decoded = new String(rawBytes, StandardCharsets.UTF_16LE);
            // Java's UTF_16LE decoder keeps a leading BOM as U+FEFF, so it is removed here by
            // hand. Otherwise it would end up as an invisible character at the start of the
            // converted code.
            if (decoded.length() > 0 && decoded.charAt(0) == '\uFEFF') {
                decoded = decoded.substring(1);
            }
            return cleanDecodedText(decoded);
        }

        // 2. Check for UTF-16 BE BOM at start: FE FF
        if (rawBytes.length >= 2 && (rawBytes[0] & 0xFF) == 0xFE && (rawBytes[1] & 0xFF) == 0xFF) {
            String decoded = new String(rawBytes, StandardCharsets.UTF_16BE);
            if (decoded.length() > 0 && decoded.charAt(0) == '\uFEFF') {
                decoded = decoded.substring(1);
            }
            return cleanDecodedText(decoded);
        }

        // 3. Check for UTF-8 BOM: EF BB BF
        if (rawBytes.length >= 3 && (rawBytes[0] & 0xFF) == 0xEF
                && (rawBytes[1] & 0xFF) == 0xBB && (rawBytes[2] & 0xFF) == 0xBF) {
            // The three BOM bytes are skipped by offset, so no U+FEFF reaches the output.
            return cleanDecodedText(new String(rawBytes, 3, rawBytes.length - 3, StandardCharsets.UTF_8));
        }

        // 4. Check for embedded UTF-16 BOMs (mixed encoding files)
        // This handles files where a UTF-8 header is followed by UTF-16 content
        int embeddedBOM = findEmbeddedUTF16BOM(rawBytes);
        // An index of 0 cannot occur, because the search starts at byte 1 and a leading FF FE is
        // handled by step 1. The bytes before the mark are read as UTF-8 and the rest as UTF-16.
        if (embeddedBOM > 0 && embeddedBOM < 2000) {
            // Content before BOM as UTF-8, content after as UTF-16
            String firstPart = new String(rawBytes, 0, embeddedBOM, StandardCharsets.UTF_8);
            byte[] secondBytes = new byte[rawBytes.length - embeddedBOM];
            System.arraycopy(rawBytes, embeddedBOM, secondBytes, 0, secondBytes.length);
            // The UTF_16 charset reads the leading FF FE as a byte order mark, picks little-endian
            // and drops the mark. The second part therefore needs no manual BOM stripping.
            String secondPart = new String(secondBytes, StandardCharsets.UTF_16);
            return cleanDecodedText(firstPart + secondPart);
        }

        // 5. Check for null bytes (indicates UTF-16 without BOM)
        if (hasFrequentNullBytes(rawBytes)) {
            return cleanDecodedText(new String(rawBytes, StandardCharsets.UTF_16LE));
        }

        // 6. Default: treat as UTF-8
        return cleanDecodedText(new String(rawBytes, StandardCharsets.UTF_8));
    }

    /**
     * Find position of embedded UTF-16 BOM (FF FE) in byte data.
     * Returns -1 if not found.
     */
    private static int findEmbeddedUTF16BOM(byte[] data) {
        // Only bytes 1 to 1999 are searched. The bound data.length - 1 keeps data[i + 1] inside
        // the array.
        for (int i = 1; i < data.length - 1 && i < 2000; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xFE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Check if bytes frequently contain null bytes (UTF-16 indicator).
     */
    private static boolean hasFrequentNullBytes(byte[] data) {
        int nullCount = 0;
        // Short files are checked in full, so the threshold is relative to the bytes actually
        // present.
        int checkSize = Math.min(data.length, 200);
        for (int i = 0; i < checkSize; i++) {
            if (data[i] == 0)
                nullCount++;
        }
        // A file counts as UTF-16 when more than a fifth of its first 200 bytes are zero. With 200
        // bytes that takes 41 nulls. With a 4-byte file, 4 / 5 is 0, so a single null byte is
        // enough.
        return nullCount > checkSize / 5;
    }

    /**
     * Clean up decoded text - remove artifacts from mixed encoding.
     */
    private static String cleanDecodedText(String text) {
        if (text == null)
            return "";
        // Remove null chars
        text = text.replace("\0", "");
        // Remove replacement characters (from failed decoding)
        text = text.replace("\uFFFD", "");
        // Normalize line endings
        text = text.replace("\r\n", "\n").replace("\r", "\n");
        return text;
    }

    /**
     * Detect the MQL4 file type based on content markers.
     * 
     * @return "indicator", "expert", "script", or "unknown"
     */
    public static String detectFileType(String source) {
        // Indicator markers
        if (source.contains("#property indicator_") ||
                source.contains("IndicatorBuffers") ||
                source.contains("SetIndexBuffer") ||
                source.contains("SetIndexStyle") ||
                source.contains("OnCalculate")) {
            return "indicator";
        }
        // Expert Advisor markers
        if (source.contains("OrderSend") || source.contains("OrderClose") ||
                source.contains("OrderModify")) {
            return "expert";
        }
        // Script markers
        if (source.contains("OnStart") || source.contains("void start")) {
            return "script";
        }
        return "unknown";
    }

    /**
     * Main entry point: convert raw MQL4 source (byte array) to BSL (String).
     */
    public static String convert(byte[] rawBytes) {
        String source = decodeWithEncodingDetection(rawBytes);
        return convert(source);
    }

    /**
     * Main entry point: convert raw MQL4 source to BSL.
     */
    public static String convert(String mql4Code) {
        // Blank or whitespace-only input returns a comment string instead of a header plus empty
        // body.
        if (mql4Code == null || mql4Code.trim().isEmpty())
            return "// Error: Empty input code";

        // The counters, warnings and struct maps are static and shared by every call. Each
        // conversion clears them first, so structs from an earlier input are never used to flatten
        // this one.
        resetCounters();

        String result = cleanDecodedText(mql4Code);

        // Detect file type
        String fileType = detectFileType(result);

        // Build header
        StringBuilder header = new StringBuilder();
        header.append("//+------------------------------------------------------------------+\n");
        header.append("//| Converted from MQL4 to BSL                                       |\n");
        header.append("//| Conversion: Automatic by BSL Editor v5.4                         |\n");
        // The type name is followed by 54 padding spaces whatever its length, so the closing bar
        // does not line up with the other header lines.
        header.append("//| Type: " + fileType.toUpperCase() + String.format("%54s", "") + "|\n");
        header.append("//+------------------------------------------------------------------+\n\n");

        // Apply transformations in order
        result = result.replace("\r\n", "\n").replace("\r", "\n");
        // These are plain text replacements anywhere in the source, including inside strings and
        // comments. For example, "x.mq4" becomes "x.bsl".
        result = result.replace(".mq4", ".bsl");
        result = result.replace(".mqh", ".bsh");
        result = result.replace(".ex4", ".bsx");

        // Phase 1: Preprocessor directives
        result = processPreprocessorConditionals(result);
        result = convertIncludes(result);

        // Phase 2: Type definitions
        result = convertImports(result);
        // Enums become #define lines before convertDefines runs. That pass only rewrites defines
        // with a parenthesized parameter list right after the name.
        result = convertEnums(result);
        result = convertDefines(result);

        // Phase 3: Struct/Class resolution
        result = convertStructsAndClasses(result);
        result = resolveStructMemberAccess(result);

        // Phase 4: Structural changes
        result = convertExternToInput(result);
        result = convertEventHandlers(result);
        result = convertReturnStatements(result);
        result = convertDeprecatedFunctions(result);

        // Phase 5: Advanced OOP/Type fixes
        result = convertTypeModifiers(result);
        result = cleanupOOPConstructs(result);

        // Phase 6: Cleanup
        result = fixCommonIssues(result);

        return header.toString() + result;
    }

    // ═══════════════════════════════════════════════════════════
    // PHASE 1: PREPROCESSOR
    // ═══════════════════════════════════════════════════════════

    /**
     * Resolve #ifdef/#ifndef/#else/#endif blocks (including multi-line):
     * the if-branch is kept, the #else branch is kept as commented-out lines.
     * Remaining unmatched directives are turned into comments.
     */
    private static String processPreprocessorConditionals(String code) {
        // Process non-nested blocks only
        // Pattern matches: #ifdef/#ifndef ... optional #else ... #endif
        // Uses non-greedy matching to handle multiple sequential blocks
        int maxIterations = 20; // Safety limit
        for (int iter = 0; iter < maxIterations; iter++) {
            // The if-block and else-block may not contain #ifdef, #ifndef or #endif other than a
            // resolved "[BSL] " marker, so only innermost blocks match. Nested blocks are resolved
            // from the inside out, one per iteration, up to 20. For both #ifdef and #ifndef the
            // first branch is kept without checking whether the macro is defined.
            Pattern p = Pattern.compile(
                    "(#ifn?def\\s+(\\w+))" + // $1: #ifdef/#ifndef + macro name, $2: macro name
                            "\\s*\\n" + // separator
                            "((?:(?!(?<!\\[BSL\\] )#(?:ifn?def|endif)).)*?)" + // $3: if-block content (non-nested)
                            "(?:" +
                            "(#else)\\s*\\n" + // $4: #else keyword
                            "((?:(?!(?<!\\[BSL\\] )#(?:ifn?def|endif)).)*?)" + // $5: else-block content
                            ")?" +
                            "(?<!\\[BSL\\] )(#endif)", // $6: #endif
                    Pattern.DOTALL);
            // The pattern is searched from the start of the edited text on every iteration,
            // because the previous replacement shifted all positions.
            Matcher m = p.matcher(code);
            if (!m.find())
                break; // No more #ifdef blocks to process

            preprocessorCount++;
            String directiveType = m.group(1).trim();
            String macro = m.group(2);
            String ifBlock = m.group(3) != null ? m.group(3).trim() : "";
            String elseBlock = m.group(5) != null ? m.group(5).trim() : "";

            StringBuilder replacement = new StringBuilder();
            replacement.append("// [BSL] ").append(directiveType).append(" (resolved)\n");

            if (!ifBlock.isEmpty()) {
                replacement.append(ifBlock).append("\n");
            }

            if (!elseBlock.isEmpty()) {
                replacement.append("// [BSL] #else branch for ").append(macro).append(":\n");
                String[] elseLines = elseBlock.split("\n");
                for (String el : elseLines) {
                    if (!el.trim().isEmpty()) {
                        // Else lines are kept only as comments, so that branch never reaches the
                        // output as code.
                        replacement.append("// ").append(el).append("\n");
                    }
                }
            }

            replacement.append("// [BSL] #endif\n");

            // Replace first occurrence
            code = code.substring(0, m.start()) + replacement.toString() + code.substring(m.end());
        }

        // Handle any remaining unmatched #ifdef/#ifndef/#endif/#else
        code = code.replaceAll("#ifdef\\s+\\w+\\s*\\n", "// [BSL] #ifdef (unresolved)\n");
        code = code.replaceAll("#ifndef\\s+\\w+\\s*\\n", "// [BSL] #ifndef (unresolved)\n");
        code = code.replaceAll("#else\\s*\\n", "// [BSL] #else\n");
        // The trailing newline is optional so an #endif on the last line without a newline is also
        // caught.
        code = code.replaceAll("#endif\\s*\\n?", "// [BSL] #endif\n");

        return code;
    }

    /**
     * Rename .mqh includes to .bsh and annotate the standard ones:
     * #include <stdlib.mqh> → #include <stdlib.bsh> // BSL Standard Library
     * #include <stderror.mqh> → #include <stderror.bsh> // Error codes
     */
    private static String convertIncludes(String code) {
        // Includes are counted before the rename, so both <...> and "..." forms are counted,
        // whatever their extension.
        Matcher matcher = Pattern.compile("#include\\s*[<\"]").matcher(code);
        while (matcher.find())
            includeCount++;

        // Only names ending in .mqh are renamed. Others keep their text.
        code = code.replaceAll("#include\\s*<([^>]+)\\.mqh>", "#include <$1.bsh>");
        code = code.replaceAll("#include\\s*\"([^\"]+)\\.mqh\"", "#include \"$1.bsh\"");

        // The exact text "#include <stdlib.bsh>" is matched, so it only applies to the
        // angle-bracket form with a single space.
        code = code.replace("#include <stdlib.bsh>",
                "#include <stdlib.bsh> // BSL Standard Library");
        code = code.replace("#include <stderror.bsh>",
                "#include <stderror.bsh> // Error codes");

        return code;
    }

    /**
     * Comment out #import blocks (DLL imports - not supported in BSL):
     * #import "kernel32.dll" ... #import → commented
     */
    private static String convertImports(String code) {
        // The block body may not contain '#', and the closing #import must end its line. A block
        // with any other directive inside is left as is.
        Pattern p = Pattern.compile(
                "#import\\s+\"([^\"]+)\"" + // $1 = library name
                        "\\s*\\n" +
                        "([^#]*?)" + // $2 = internal content
                        "#import\\s*$",
                Pattern.MULTILINE | Pattern.DOTALL);

        Matcher m = p.matcher(code);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            importCount++;
            String dllName = m.group(1);
            String content = m.group(2).trim();

            StringBuilder replacement = new StringBuilder();
            replacement.append("// #import \"").append(dllName)
                    .append("\" (DLL imports not supported in BSL)\n");
            String[] lines = content.split("\n");
            for (String line : lines) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty()) {
                    replacement.append("// [DLL] ").append(trimmed).append("\n");
                }
            }
            replacement.append("// #import end\n");

            // quoteReplacement keeps '$' and '\' in the commented DLL lines from being read as
            // group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
        }
        m.appendTail(sb);

        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════
    // PHASE 2: TYPE DEFINITIONS
    // ═══════════════════════════════════════════════════════════

    /**
     * Convert enum declarations to constants.
     * enum EA_FLOW_STATE { STATE_IDLE = 0, STATE_ANALYZING } →
     * #define STATE_IDLE 0
     * #define STATE_ANALYZING 1
     */
    private static String convertEnums(String code) {
        // The body may not contain '}' and the declaration must end with ';'. Enums without a
        // trailing semicolon are left unchanged.
        Pattern p = Pattern.compile(
                "enum\\s+(\\w+)\\s*\\{([^}]+)\\}\\s*;",
                Pattern.DOTALL);

        Matcher m = p.matcher(code);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            enumCount++;
            String enumName = m.group(1);
            String content = m.group(2).trim();

            StringBuilder replacement = new StringBuilder();
            replacement.append("// enum ").append(enumName).append(" (converted to constants)\n");

            // Items are split on commas. A comment after an item's comma is moved before it first,
            // so a comment attached to an item is carried onto its own #define line.
            String[] items = content.replaceAll(",[ \\t]*(//[^\\n]*)", " $1,").split(",");
            int autoValue = 0;

            for (String item : items) {
                String trimmed = item.trim();
                if (trimmed.isEmpty())
                    continue;

                String comment = "";
                int commentIdx;
                // A comment runs to the end of its line. A name on a later line stays in the item.
                while ((commentIdx = trimmed.indexOf("//")) >= 0) {
                    int commentEnd = trimmed.indexOf('\n', commentIdx);
                    if (commentEnd < 0)
                        commentEnd = trimmed.length();
                    comment += " " + trimmed.substring(commentIdx, commentEnd).trim();
                    trimmed = (trimmed.substring(0, commentIdx) + trimmed.substring(commentEnd)).trim();
                }
                if (trimmed.isEmpty())
                    continue;

                if (trimmed.contains("=")) {
                    String[] parts = trimmed.split("=", 2);
                    String name = parts[0].trim();
                    String value = parts[1].trim();
                    replacement.append("#define ").append(name).append(" ").append(value);
                    if (!comment.isEmpty())
                        replacement.append(comment);
                    replacement.append("\n");
                    try {
                        // The next implicit value continues from an explicit integer. For example,
                        // A = 5, B gives A 5 and B 6. A non-numeric value such as A = X just
                        // advances the previous counter by one.
                        autoValue = Integer.parseInt(value.trim()) + 1;
                    } catch (NumberFormatException e) {
                        autoValue++;
                    }
                } else {
                    // An implicit item takes the running counter, which starts at 0 for each enum.
                    replacement.append("#define ").append(trimmed).append(" ").append(autoValue);
                    if (!comment.isEmpty())
                        replacement.append(comment);
                    replacement.append("\n");
                    autoValue++;
                }
            }

            m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
        }
        m.appendTail(sb);

        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════
    // PHASE 3: STRUCT/CLASS RESOLUTION
    // ═══════════════════════════════════════════════════════════

    /**
     * Convert struct and class declarations to flat declarations.
     * Order matters:
     * 1. Convert struct declarations → store definition + comment
     * 2. Flatten struct instances (which needs StructDefinitions)
     * 3. Convert classes to standalone functions
     */
    private static String convertStructsAndClasses(String code) {
        code = convertStructDeclarations(code);
        code = flattenStructInstances(code);
        code = convertClassDeclarations(code);
        return code;
    }

    /**
     * Convert struct declarations to comments.
     * Store the struct definition for later instance flattening.
     */
    private static String convertStructDeclarations(String code) {
        // The body pattern stops at the first '}', so a struct whose members contain braces, such
        // as inline methods, is not matched.
        Pattern structPattern = Pattern.compile(
                "struct\\s+(\\w+)(?:\\s*:\\s*(?:public\\s+)?(\\w+))?\\s*\\{([^}]+)\\}\\s*;",
                Pattern.DOTALL);
        Matcher m = structPattern.matcher(code);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            structCount++;
            String structName = m.group(1);
            String inheritsFrom = m.group(2);
            String structBody = m.group(3);

            // Parse struct members and store in StructDefinitions
            Map<String, String> members = parseStructMembers(structBody);

            // Handle inheritance
            if (inheritsFrom != null && structDefinitions.containsKey(inheritsFrom)) {
                Map<String, String> parentDef = new LinkedHashMap<>(
                        structDefinitions.get(inheritsFrom));
                parentDef.putAll(members);
                members = parentDef;
            }

            // A later struct with the same name replaces the earlier definition.
            structDefinitions.put(structName, members);

            // Replace with comment (struct declaration removed)
            StringBuilder replacement = new StringBuilder();
            replacement.append("// struct ").append(structName);
            if (inheritsFrom != null)
                replacement.append(" : ").append(inheritsFrom);
            replacement.append(" (flattened to variables by BSL converter)\n");
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Parse struct member declarations into name→type map.
     */
    private static Map<String, String> parseStructMembers(String body) {
        Map<String, String> members = new LinkedHashMap<>();
        String[] lines = body.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("/*") ||
                    line.equals("public:") || line.equals("private:") || line.equals("protected:")) {
                continue;
            }
            // Any line with both parentheses is treated as a method or constructor and ignored.
            if (line.contains("(") && line.contains(")")) {
                continue;
            }
            int commentIdx = line.indexOf("//");
            if (commentIdx >= 0)
                line = line.substring(0, commentIdx).trim();
            line = line.replace(";", "").trim();
            if (line.isEmpty())
                continue;

            // The first whitespace-separated token is taken as the type, and everything after it
            // as a comma-separated name list.
            String[] parts = line.split("\\s+", 2);
            if (parts.length >= 2) {
                String type = parts[0];
                String namesPart = parts[1];
                String[] names = namesPart.split(",");
                for (String name : names) {
                    name = name.trim();
                    // Only the name before '[' or '=' is kept. For example, "a[10]" and "b = 3"
                    // give members a and b, and array sizes and initializers are dropped.
                    String varName = name.split("[\\[=]")[0].trim();
                    if (!varName.isEmpty() && varName.matches("\\w+")) {
                        members.put(varName, type);
                    }
                }
            }
        }
        return members;
    }

    /**
     * Detect struct instance declarations and flatten to _member variables.
     * Matches: StructType varName ;
     * Also stores struct instance → struct type mapping for member access
     * resolution.
     */
    private static String flattenStructInstances(String code) {
        for (Map.Entry<String, Map<String, String>> entry : structDefinitions.entrySet()) {
            String structType = entry.getKey();
            Map<String, String> members = entry.getValue();

            // The declaration must start a line and be exactly "Type name;" or "Type name[N];".
            // Pointers, initializers and several names per line are not matched.
            Pattern instDecl = Pattern.compile(
                    "^(\\s*)" + Pattern.quote(structType) + "\\s+(\\w+)(\\s*\\[\\d+\\])?\\s*;",
                    Pattern.MULTILINE);
            Matcher m = instDecl.matcher(code);
            StringBuffer sb = new StringBuffer();

            while (m.find()) {
                String indent = m.group(1);
                String instName = m.group(2);
                String arraySize = m.group(3);

                // Store instance → struct type mapping for later member access resolution
                structInstances.put(instName, structType);

                StringBuilder decl = new StringBuilder();
                decl.append(indent).append("// ").append(structType).append(" ").append(instName);
                if (arraySize != null)
                    decl.append(arraySize);
                decl.append(" (struct instance)\n");

                for (Map.Entry<String, String> memberEntry : members.entrySet()) {
                    String memberName = memberEntry.getKey();
                    String memberType = memberEntry.getValue();

                    // Each member becomes its own variable named instance_member. For example, "ST
                    // p;" with member double x gives "double p_x = 0;".
                    decl.append(indent).append(memberType).append(" ").append(instName)
                            .append("_").append(memberName);
                    // Arrays get the instance's array size on every member and no initializer. For
                    // example, "ST p[3];" gives "double p_x[3];".
                    if (arraySize != null) {
                        decl.append(arraySize);
                    } else {
                        decl.append(" = ").append(getDefaultValue(memberType));
                    }
                    decl.append(";\n");
                }

                m.appendReplacement(sb, Matcher.quoteReplacement(decl.toString()));
            }
            m.appendTail(sb);
            code = sb.toString();
        }
        return code;
    }

    private static String getDefaultValue(String type) {
        // Matching is case-insensitive. Any type not listed, including int and double, defaults to
        // 0.
        switch (type.toLowerCase()) {
            case "string":
                return "\"\"";
            case "bool":
                return "false";
            case "datetime":
                return "0";
            case "color":
                return "clrNone";
            default:
                return "0";
        }
    }

    /**
     * Convert class declarations to standalone functions.
     * class CTradeRecord { public: datetime Time; ... } →
     * // class CTradeRecord (converted to standalone functions)
     * // Methods become standalone functions, constructors removed
     */
    private static String convertClassDeclarations(String code) {
        Pattern classPattern = Pattern.compile(
                "class\\s+(\\w+)(?:\\s*:\\s*(?:public\\s+)?(\\w+))?\\s*\\{");
        Matcher m = classPattern.matcher(code);

        while (m.find()) {
            classCount++;
            String className = m.group(1);
            // m.end() - 1 is the index of the opening brace, because the pattern ends with '{'.
            int classStart = m.end() - 1;

            int classEnd = findMatchingBrace(code, classStart);
            if (classEnd < 0) {
                // Conversion of classes stops at the first unmatched brace. That class and all
                // later ones are left in place.
                warnings.add("Unmatched brace in class " + className);
                break;
            }

            String body = code.substring(classStart + 1, classEnd);
            String converted = convertClassBodyToFunctions(className, body);

            int afterBrace = classEnd + 1;
            // A trailing ';' after the closing brace, even after whitespace or newlines, is
            // consumed with the class.
            while (afterBrace < code.length() && Character.isWhitespace(code.charAt(afterBrace)))
                afterBrace++;
            if (afterBrace < code.length() && code.charAt(afterBrace) == ';')
                afterBrace++;

            String replacement = "// class " + className + " (converted to standalone functions)\n" +
                    converted + "\n";

            code = code.substring(0, m.start()) + replacement + code.substring(afterBrace);
            // The text changed, so the matcher is rebuilt and searching restarts at the beginning.
            // The replacement's "// class Name (" has no brace after the name, so it does not
            // match again.
            m = classPattern.matcher(code);
        }

        return code;
    }

    /**
     * Convert class body members to standalone functions.
     * Constructor (same name as class) → removed (implicit init)
     * Destructor (~Name) → removed
     * Methods → function ClassName_MethodName(params) { body }
     * Member variables → standalone variable declarations
     */
    private static String convertClassBodyToFunctions(String className, String body) {
        StringBuilder result = new StringBuilder();

        // Access labels are removed first, so they are not copied out as member-variable lines.
        body = body.replaceAll("(?m)^\\s*(public|private|protected)\\s*:\\s*$", "");

        // A method needs a return type followed by a name, optional static or virtual, and a
        // parameter list without nested parentheses. Only a constructor or destructor, named after
        // the class, has no return type, and it may have an initializer list. The search resumes
        // after each matched method's closing brace, so text inside a method is skipped.
        Pattern methodPattern = Pattern.compile(
                "((?:static\\s+)?(?:virtual\\s+)?)" +
                        "(?:(\\w+)\\s+|(?=~?" + Pattern.quote(className) + "\\s*\\())" +
                        "(~?\\w+)\\s*\\(([^)]*)\\)\\s*(?:const)?\\s*(?::[^{;]*)?\\{");
        Matcher mm = methodPattern.matcher(body);

        int lastEnd = 0;
        while (mm.find(lastEnd)) {
            // Text between the previous method's end and this method, such as field declarations,
            // is copied out line by line as standalone statements.
            String beforeMethod = body.substring(lastEnd, mm.start()).trim();
            if (!beforeMethod.isEmpty()) {
                String[] varLines = beforeMethod.split("\n");
                for (String vl : varLines) {
                    vl = vl.trim();
                    if (!vl.isEmpty() && !vl.matches("(public|private|protected):")) {
                        result.append(vl).append("\n");
                    }
                }
            }

            String methodReturnType = mm.group(2);
            String methodName = mm.group(3);
            String methodParams = mm.group(4);

            int braceStart = mm.end() - 1;
            int braceEnd = findMatchingBrace(body, braceStart);
            // An unmatched method brace stops conversion, and only what was built so far is
            // returned.
            if (braceEnd < 0) {
                lastEnd = body.length();
                break;
            }

            String methodBody = body.substring(braceStart + 1, braceEnd);

            // Methods named like the class are dropped entirely, with a comment left in their
            // place.
            boolean isConstructor = methodName.equals(className) ||
                    methodName.startsWith("~");

            if (isConstructor) {
                result.append("// ").append(className).append(" ").append(methodName)
                        .append("() skipped\n");
            } else {
                // Methods are renamed to ClassName_MethodName. For example, Add in CTradeRecord
                // becomes CTradeRecord_Add.
                String functionName = className + "_" + methodName;
                result.append(methodReturnType).append(" ").append(functionName)
                        .append("(").append(methodParams).append(") {\n");

                // this. and this-> are stripped so member access inside the body refers to the
                // flat names.
                methodBody = methodBody.replace("this.", "");
                methodBody = methodBody.replace("this->", "");

                result.append(methodBody).append("\n}\n\n");
            }

            lastEnd = braceEnd + 1;
        }

        // Text after the last method, such as trailing field declarations, is copied out too.
        for (String vl : body.substring(lastEnd).trim().split("\n")) {
            vl = vl.trim();
            if (!vl.isEmpty() && !vl.matches("(public|private|protected):")) {
                result.append(vl).append("\n");
            }
        }

        return result.toString();
    }

    /**
     * Find matching closing brace from position after opening brace.
     * Handles nested braces, strings, and comments.
     */
    private static int findMatchingBrace(String code, int openBracePos) {
        // The caller passes the index of the opening brace, so scanning starts at depth 1 after
        // it. The return value is the index of the matching '}', or -1 if the text ends first.
        int depth = 1;
        boolean inString = false, inLineComment = false, inBlockComment = false;

        for (int i = openBracePos + 1; i < code.length(); i++) {
            char c = code.charAt(i);
            // A quote preceded by a backslash does not toggle string state, so "a\"{" does not
            // count the brace.
            char prev = (i > 0) ? code.charAt(i - 1) : 0;
            char next = (i + 1 < code.length()) ? code.charAt(i + 1) : 0;

            if (inLineComment) {
                if (c == '\n')
                    inLineComment = false;
                continue;
            }
            if (inBlockComment) {
                if (c == '/' && prev == '*')
                    inBlockComment = false;
                continue;
            }
            if (!inString && c == '/' && next == '/') {
                inLineComment = true;
                continue;
            }
            if (!inString && c == '/' && next == '*') {
                inBlockComment = true;
                continue;
            }
            if (c == '"' && prev != '\\') {
                inString = !inString;
                continue;
            }
            if (inString)
                continue;

            // Braces are counted only outside strings and comments.
            if (c == '{')
                depth++;
            if (c == '}') {
                depth--;
                if (depth == 0)
                    return i;
            }
        }

        return -1;
    }

    /**
     * Resolve struct member access patterns:
     *   varName.memberName → varName_memberName (for known struct instances)
     *   arrayName[0].member → arrayName_member[0] (for arrays)
     * 
     * This runs AFTER flattenStructInstances has populated structInstances map.
     */
    private static String resolveStructMemberAccess(String code) {
        // This runs once per instance and member over the whole text. The work grows with
        // instances × members × text length.
        for (Map.Entry<String, String> entry : structInstances.entrySet()) {
            String instName = entry.getKey();
            String structType = entry.getValue();
            Map<String, String> members = structDefinitions.get(structType);
            
            if (members == null) continue;
            
            for (String memberName : members.keySet()) {
                // Pattern 1: varName.memberName → varName_memberName
                String simpleDot = instName + "." + memberName;
                String simpleUnderscore = instName + "_" + memberName;
                // The instance name must start a word, for example p.x → p_x while xp.x is kept. It
                // also rewrites the prefix of a longer name, so p.xy becomes p_xy.
                code = Pattern.compile("\\b" + Pattern.quote(simpleDot)).matcher(code)
                        .replaceAll(Matcher.quoteReplacement(simpleUnderscore));
                
                // Pattern 2: arrayName[i].memberName → arrayName_memberName[i]
                // e.g. wt_1_strategic_memory_load[id].Id1 → wt_1_strategic_memory_load_Id1[id]
                Pattern arrayPattern = Pattern.compile(
                    "\\b" + Pattern.quote(instName) + "\\[([^\\]]+)\\]\\." + Pattern.quote(memberName));
                Matcher am = arrayPattern.matcher(code);
                // Instance and member names are \w+ only, so the unquoted replacement contains no
                // '$' or '\' other than the group reference.
                code = am.replaceAll(instName + "_" + memberName + "[$1]");
            }
        }
        return code;
    }

    // ═══════════════════════════════════════════════════════════
    // PHASE 4: STRUCTURAL CHANGES
    // ═══════════════════════════════════════════════════════════

    /**
     * Convert #define macros with parameters to functions:
     * #define ADD(A,B) (A+B) → double ADD(double A, double B) { return (A+B); }
     */
    private static String convertDefines(String code) {
        // Detect #define with parameters: #define NAME(params) body
        Pattern macroPattern = Pattern.compile(
                "#define\\s+(\\w+)\\(([^)]+)\\)[ \\t]+(.+?)\\s*(?://[^\"\\n]*)?$",
                Pattern.MULTILINE);
        Matcher m = macroPattern.matcher(code);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            defineCount++;
            // Each converted macro increments both defineCount and macroFuncCount.
            macroFuncCount++;
            String macroName = m.group(1);
            String macroParams = m.group(2);
            String macroBody = m.group(3);

            // Parse parameter list to detect typed parameters
            String[] paramList = macroParams.split("\\s*,\\s*");

            // Determine return type from macro body
            String returnType = detectMacroReturnType(macroBody);

            // Build the function with 'return' keyword
            StringBuilder funcDef = new StringBuilder();
            funcDef.append("// Macro ").append(macroName).append(" converted to function\n");
            funcDef.append(returnType).append(" ").append(macroName).append("(");

            // Build parameter list (type-qualified or default to the return type)
            for (int i = 0; i < paramList.length; i++) {
                if (i > 0)
                    funcDef.append(", ");
                String param = paramList[i].trim();
                // If param already has a type (like "string symbol"), keep it
                if (param.contains(" ")) {
                    funcDef.append(param);
                } else {
                    // Untyped parameters take the return type
                    funcDef.append(returnType).append(" ").append(param);
                }
            }

            // The body is wrapped verbatim in a return. For example, #define ADD(A,B) (A+B) gives
            // double ADD(double A, double B) { return (A+B); }.
            funcDef.append(") { return ").append(macroBody).append("; }");

            m.appendReplacement(sb, Matcher.quoteReplacement(funcDef.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Detect the return type of a macro body.
     * Returns "string", "bool", or "double" based on body content.
     */
    private static String detectMacroReturnType(String body) {
        // The string check comes first, so a body with both a quote and && is typed string.
        if (body.contains("StringConcatenate") || body.contains("\"")) {
            return "string";
        }
        if (body.contains("&&") || body.contains("||")) {
            return "bool";
        }
        return "double"; // Default for numeric expressions
    }

    /**
     * extern → input (MQL4 extern variables become BSL input parameters).
     * extern double SL_Pips = 3.0; → input double SL_Pips = 3.0;
     * sinput is normalized to input as well.
     */
    private static String convertExternToInput(String code) {
        // Only extern declarations with the listed types are counted, but the replacement below
        // rewrites every extern.
        Matcher externCountMatcher = Pattern.compile("extern\\s+(int|double|bool|string|color|datetime|long|float|short|char|uchar|uint|ulong|ushort)\\s+").matcher(code);
        while (externCountMatcher.find()) externCount++;

        // extern is replaced before sinput. Because "input" has no leading s, the second pass does
        // not touch already converted lines.
        String converted = Pattern.compile(
            "extern\\s+").matcher(code).replaceAll("input ");
        return Pattern.compile("sinput\\s+").matcher(converted).replaceAll("input ");
    }

    /**
     * init(), deinit() → OnInit(), OnDeinit(); start() is left unchanged.
     */
    private static String convertEventHandlers(String code) {
        // The required whitespace before init keeps OnInit from matching. The counter goes up once
        // even when replaceAll rewrites several matches.
        Matcher m = Pattern.compile("(?:int|void)\\s+init\\s*\\(\\s*\\)").matcher(code);
        if (m.find()) {
            initCount++;
            code = m.replaceAll("int OnInit()");
        }

        m = Pattern.compile("(?:int|void)\\s+deinit\\s*\\(\\s*\\)").matcher(code);
        if (m.find()) {
            deinitCount++;
            // deinit always gains an int reason parameter, because the old signature has none.
            code = m.replaceAll("void OnDeinit(int reason)");
        }

        // The optional newline is consumed, so no blank line is left where the directive was.
        code = code.replaceAll("#property\\s+strict\\s*\n?", "");
        code = code.replaceAll("#property\\s+version\\s+(\"[^\"]*\")\\s*\n?",
                "// version $1\n");
        code = code.replaceAll("#property\\s+description\\s+(\"[^\"]*\")\\s*\n?",
                "// description $1\n");
        code = code.replaceAll("#property\\s+link\\s+(\"[^\"]*\")\\s*\n?",
                "// link $1\n");
        code = code.replaceAll("#property\\s+copyright\\s+(\"[^\"]*\")\\s*\n?",
                "// copyright $1\n");

        // Fix OnDeinit(const int reason) → OnDeinit(int reason)
        code = Pattern.compile(
                "void\\s+OnDeinit\\s*\\(\\s*const\\s+int\\s+(\\w+)\\s*\\)")
                .matcher(code).replaceAll("void OnDeinit(int $1)");

        // Fix void OnInit() → int OnInit()
        code = Pattern.compile(
                "void\\s+OnInit\\s*\\(\\s*\\)")
                .matcher(code).replaceAll("int OnInit()");

        return code;
    }

    /**
     * return (value) → return value
     * return (0) → return
     */
    private static String convertReturnStatements(String code) {
        // return (0); must become return; before the general rule runs. Otherwise it would turn
        // into return 0;.
        code = Pattern.compile("return\\s*\\(\\s*0\\s*\\)\\s*;").matcher(code).replaceAll("return;");
        // The value may not contain ')'. For example, return (x + 1); becomes return x + 1;, but
        // return (f(x)); is left unchanged.
        code = Pattern.compile("return\\s*\\(\\s*([^)]+)\\s*\\)\\s*;").matcher(code).replaceAll("return $1;");
        return code;
    }

    /**
     * Placeholder for converting deprecated MQL4 functions.
     * All MQL4 functions are supported by BSL, so the code is returned unchanged.
     */
    private static String convertDeprecatedFunctions(String code) {
        return code;
    }

    /**
     * Convert MQL4/C++ type modifiers to BSL-compatible base types.
     * BSL doesn't have: uchar, ushort, uint, char
     * Also handles:
     * - float → double
     * - static removal from declarations of basic types
     * - virtual/override removal
     */
    private static String convertTypeModifiers(String code) {
        // Converting to 'int' as placeholder. Code that needs unsigned ranges
        // may behave differently.

        // Type modifiers → standard MQL4 types
        code = code.replaceAll("\\buchar\\b", "int"); // unsigned char → int
        code = code.replaceAll("\\bushort\\b", "int"); // unsigned short → int
        code = code.replaceAll("\\buint\\b", "int"); // unsigned int → int
        code = code.replaceAll("\\bulong\\b", "long"); // unsigned long → long
        // The lookahead leaves char followed by '*' untouched.
        code = code.replaceAll("\\bchar\\b(?!\\s*\\*)", "int"); // char → int (but not char*)
        code = code.replaceAll("\\bfloat\\b", "double"); // float → double

        // static removal at line start before basic types
        code = code.replaceAll("(?m)^(\\s*)static\\s+(int|double|bool|string|long|datetime)\\s+",
                "$1$2 ");

        // virtual/override: not supported in BSL
        code = code.replaceAll("\\bvirtual\\s+", "");
        code = code.replaceAll("\\boverride\\b", "");

        // inline/explicit/register/volatile: not supported in BSL
        code = code.replaceAll("\\binline\\s+", "");
        code = code.replaceAll("\\bexplicit\\s+", "");
        code = code.replaceAll("\\bregister\\s+", "");
        code = code.replaceAll("\\bvolatile\\s+", "");

        return code;
    }

    // ═══════════════════════════════════════════════════════════
    // PHASE 5: OOP CONSTRUCT CLEANUP
    // ═══════════════════════════════════════════════════════════

    /**
     * Remove/adapt C++ OOP constructs not supported in BSL:
     * - new ClassName() → ClassName_Create()
     * - delete ptr → comment
     * - this->member → member (BSL has flat scope)
     * - Template syntax → comment
     * - sizeof → approximate
     */
    private static String cleanupOOPConstructs(String code) {
        // Replace new ClassName(args) with ClassName_Create(args) (BSL has no heap allocation)
        Pattern newPattern = Pattern.compile("new\\s+(\\w+)\\s*\\(([^)]*)\\)");
        Matcher m = newPattern.matcher(code);
        code = m.replaceAll("$1_Create($2) /* new converted */");

        // Replace delete with comment
        Pattern deletePattern = Pattern.compile("delete\\s+(\\w+)\\s*;");
        m = deletePattern.matcher(code);
        // Only delete followed by a single identifier and ';' is matched.
        code = m.replaceAll("// delete $1; // not needed in BSL");

        // this-> → removed (flat scope in BSL)
        code = code.replace("this.", "");
        code = code.replace("this->", "");

        // -> member access → . member access
        code = code.replace("->", ".");

        // sizeof(x) → 8, with the original kept in a comment
        Pattern sizeofPattern = Pattern.compile("sizeof\\s*\\(([^)]+)\\)");
        m = sizeofPattern.matcher(code);
        // Every sizeof becomes the literal 8 whatever its argument, and the original is kept in a
        // comment.
        code = m.replaceAll("8 /* sizeof($1) */");

        // Template syntax: template<typename T> → comment
        Pattern templatePattern = Pattern.compile("template\\s*<[^>]+>[ \\t]*");
        m = templatePattern.matcher(code);
        // The template header is turned into a comment prefix, so the declaration after it on the
        // same line is commented out too.
        code = m.replaceAll("// template removed: ");

        return code;
    }

    // ═══════════════════════════════════════════════════════════
    // PHASE 6: FINAL CLEANUP
    // ═══════════════════════════════════════════════════════════

    /**
     * Fix common formatting issues.
     */
    private static String fixCommonIssues(String code) {
        code = code.replaceAll("(?<!\\();;(?!\\s*\\))", ";");

        // Empty braces
        code = code.replaceAll("else\\s*\\{\\s*\\}", "else { /* empty */ }");

        // Remove #undef with comment
        code = code.replaceAll("#undef\\s+\\w+", "// #undef removed");

        // BSL builtin constants
        code = code.replaceAll("\\bSTO_LOWHIGH\\b", "0");
        code = code.replaceAll("\\bSTO_CLOSECLOSE\\b", "1");

        // Remove const qualifiers from parameters (BSL doesn't support const)
        code = code.replaceAll("\\(\\s*const\\s+", "(");
        code = code.replaceAll(",\\s*const\\s+", ", ");

        // return (0); → return;
        code = code.replaceAll("return\\s*\\(\\s*0\\s*\\)\\s*;", "return;");

        // stdlib include is commented out: ErrorDescription() is built into BSL
        code = code.replaceAll("#include\\s*<stdlib\\.bsh>",
                "// #include <stdlib.bsh> // ErrorDescription() is built-in in BSL");
        code = code.replaceAll("\\bCLR_NONE\\b", "-1 /* CLR_NONE */");

        // Convert "Note" input strings to section comments
        // This handles: Note, Note1, Note7, S1_RiskManagementSetting,
        //               S3_ProfitManagementSetting_Group, etc.
        code = Pattern.compile("(?:input|extern)\\s+string\\s+"
                + "(Note\\d*|S\\d+_\\w+Setting|\\w+_Setting_Group|\\w+Setting_Group)"
                + "\\s*=\\s*\"([^\"]*)\"\\s*;")
                .matcher(code)
                .replaceAll("// === $2 ===");

        // std::string → string
        code = Pattern.compile("\\bstd::string\\b").matcher(code).replaceAll("string");

        // std::cout → comment out line in-place
        code = Pattern.compile("\\bstd::cout\\b.*?\\n").matcher(code).replaceAll("// cout removed\n");

        // C-style string cast: (string)var → IntegerToString(var)
        code = Pattern.compile("\\(string\\)(\\w+)").matcher(code).replaceAll("IntegerToString($1)");

        // NULL → 0
        code = code.replaceAll("\\bNULL\\b", "0 /* NULL */");

        // EMPTY_VALUE → use large number
        code = code.replaceAll("\\bEMPTY_VALUE\\b", "2147483647 /* EMPTY_VALUE */");
        code = code.replaceAll("\\bWHOLE_ARRAY\\b", "0 /* WHOLE_ARRAY */");

        // Numeric limits → literal values
        code = code.replaceAll("\\bINT_MAX\\b", "2147483647");
        code = code.replaceAll("\\bINT_MIN\\b", "-2147483648");
        code = code.replaceAll("\\bDBL_MAX\\b", "1.7976931348623158e+308");
        code = code.replaceAll("\\bDBL_MIN\\b", "2.2250738585072014e-308");
        code = code.replaceAll("\\bDBL_EPSILON\\b", "2.2204460492503131e-016");

        // String conversion functions - MQL4 → BSL (shorter names)
        code = code.replaceAll("\\bStringToDouble\\b", "StrToDouble");
        code = code.replaceAll("\\bStringToInteger\\b", "StrToInteger");
        code = code.replaceAll("\\bDoubleToString\\b", "DoubleToStr");
        code = code.replaceAll("\\bIntegerToString\\b", "IntegerToStr");
        code = code.replaceAll("\\bCharToString\\b", "CharToStr");

        // Color literals - MQL4 C'r,g,b' → BSL C(r,g,b)
        code = Pattern.compile("C'(\\d+),(\\d+),(\\d+)'").matcher(code).replaceAll("C($1,$2,$3)");

        // Date literals - MQL4 D'date' → BSL StrToTime("date")
        code = Pattern.compile("D'([^']+)'").matcher(code).replaceAll("StrToTime(\"$1\")");

        // Fix const in variable declarations - BSL doesn't support const
        // const int X = 5; → #define X 5 // const int
        code = Pattern.compile("(?m)^(\\s*)const\\s+(int|double|bool|string|long|float)\\s+(\\w+)\\s*=\\s*([^;]+);")
                .matcher(code).replaceAll("$1#define $3 $4 // const $2");
        // Remaining const (without initializer) → remove const keyword
        code = Pattern.compile("(?m)^(\\s*)const\\s+(int|double|bool|string|long)\\s+")
                .matcher(code).replaceAll("$1$2 ");

        // Remove multi-var for loop markers
        code = code.replaceAll("/\\* BSL: split multi-var for loop \\*/ ", "");

        // Timeframe constants → plain values
        code = code.replaceAll("\\bPERIOD_M1\\b", "1");
        code = code.replaceAll("\\bPERIOD_M5\\b", "5");
        code = code.replaceAll("\\bPERIOD_M15\\b", "15");
        code = code.replaceAll("\\bPERIOD_M30\\b", "30");
        code = code.replaceAll("\\bPERIOD_H1\\b", "60");
        code = code.replaceAll("\\bPERIOD_H4\\b", "240");
        code = code.replaceAll("\\bPERIOD_D1\\b", "1440");
        code = code.replaceAll("\\bPERIOD_W1\\b", "10080");
        code = code.replaceAll("\\bPERIOD_MN1\\b", "43200");
        code = code.replaceAll("\\bPERIOD_CURRENT\\b", "Period()");

        // Misc constants
        code = code.replaceAll("\\bWRONG_VALUE\\b", "-1");
        // EMPTY_VALUE was already replaced above. \b also fails between Y and '_', so the
        // lookahead only guards the same case twice.
        code = code.replaceAll("\\bEMPTY\\b(?!_VALUE)", "-1");

        // GetPointer - BSL pointer handling is different, strip the call
        code = Pattern.compile("GetPointer\\s*\\(\\s*(\\w+)\\s*\\)").matcher(code)
                .replaceAll("$1 /* GetPointer */");

        // Pointer constants
        code = code.replaceAll("\\bPOINTER_DYNAMIC\\b", "1");
        code = code.replaceAll("\\bPOINTER_AUTOMATIC\\b", "2");
        code = code.replaceAll("\\bPOINTER_INVALID\\b", "0");

        // Preprocessor: #define NAME value \ newline body → single-line #define
        code = Pattern.compile("#define\\s+(\\w+)\\s+([^\\\\\n]+)\\\\\\s*\n\\s*(.+)")
                .matcher(code).replaceAll("#define $1 $2 $3");

        return code;
    }

    // ═══════════════════════════════════════════════════════════
    // UTILITY
    // ═══════════════════════════════════════════════════════════

    public static String getConversionReport(String originalCode, String convertedCode) {
        StringBuilder report = new StringBuilder();
        report.append("═══ MQL4→BSL Conversion Report (v5.4) ═══\n\n");

        // The total adds every counter. A macro is counted in both defineCount and macroFuncCount.
        int total = externCount + initCount + startCount + deinitCount + includeCount +
                importCount + enumCount + structCount + defineCount + classCount +
                preprocessorCount + macroFuncCount;

        report.append("Total conversions: ").append(total).append("\n\n");

        if (externCount > 0)
            report.append("  ✅ extern → input: ").append(externCount).append("\n");
        if (initCount > 0)
            report.append("  ✅ init() → OnInit(): ").append(initCount).append("\n");
        if (startCount > 0)
            report.append("  ✅ start() → OnTick(): ").append(startCount).append("\n");
        if (deinitCount > 0)
            report.append("  ✅ deinit() → OnDeinit(): ").append(deinitCount).append("\n");
        if (includeCount > 0)
            report.append("  ✅ #include converted: ").append(includeCount).append("\n");
        if (importCount > 0)
            report.append("  ✅ #import (DLL): ").append(importCount).append("\n");
        if (enumCount > 0)
            report.append("  ✅ enum → constants: ").append(enumCount).append("\n");
        if (structCount > 0)
            report.append("  ✅ struct → variables: ").append(structCount).append("\n");
        if (classCount > 0)
            report.append("  ✅ class → functions: ").append(classCount).append("\n");
        if (defineCount > 0)
            report.append("  ✅ #define: ").append(defineCount).append("\n");
        if (macroFuncCount > 0)
            report.append("  ✅ macro → function: ").append(macroFuncCount).append("\n");
        if (preprocessorCount > 0)
            report.append("  ✅ #ifdef resolved: ").append(preprocessorCount).append("\n");

        if (!warnings.isEmpty()) {
            report.append("\n⚠️ Warnings:\n");
            for (String w : warnings)
                report.append("  - ").append(w).append("\n");
        }

        report.append("\nLines: ").append(countLines(originalCode)).append(" → ")
                .append(countLines(convertedCode)).append("\n");

        if (total == 0) {
            report.append("\n  No changes needed - code is BSL compatible!\n");
        }

        return report.toString();
    }

    /**
     * Get the list of ALL MQL4 functions that are COMPATIBLE with BSL.
     * These do NOT need conversion - inform user they work as-is.
     */
    public static String getSupportedFunctions() {
        StringBuilder sb = new StringBuilder();
        sb.append("═══ BSL Supported Functions (no conversion needed) ═══\n\n");
        sb.append("Trading: OrderSend, OrderClose, OrderModify, OrderDelete, OrderSelect\n");
        sb.append("Account: AccountBalance, AccountEquity, AccountFreeMargin, etc.\n");
        sb.append("Indicators: iMA, iRSI, iMACD, iStochastic, iBands, iATR, etc.\n");
        sb.append("Math: MathAbs, MathSqrt, MathPow, MathFloor, MathCeil, etc.\n");
        sb.append("String: StringLen, StringSubstr, StringFind, StringConcatenate, etc.\n");
        sb.append("Array: ArraySize, ArrayResize, ArraySort, ArrayCopy, etc.\n");
        sb.append("Time: TimeCurrent, TimeLocal, Year, Month, Day, Hour, Minute\n");
        sb.append("Objects: ObjectCreate, ObjectDelete, ObjectSet, ObjectGet, etc.\n");
        sb.append("Properties: #property indicator_*, SetIndexBuffer, SetIndexStyle\n");
        sb.append("Constants: 400+ (OP_*, MODE_*, PRICE_*, PERIOD_*, OBJ_*, etc.)\n");
        sb.append("Colors: 140 color constants (clrRed, LimeGreen, Gold, etc.)\n");
        return sb.toString();
    }

    /**
     * Struct maps are cleared along with the counters, so definitions never carry over between
     * conversions.
     */
    private static void resetCounters() {
        externCount = 0;
        initCount = 0;
        startCount = 0;
        deinitCount = 0;
        includeCount = 0;
        importCount = 0;
        enumCount = 0;
        structCount = 0;
        defineCount = 0;
        classCount = 0;
        preprocessorCount = 0;
        macroFuncCount = 0;
        warnings.clear();
        structDefinitions.clear();
        structInstances.clear();
    }

    private static int countLines(String code) {
        if (code == null || code.isEmpty())
            return 0;
        // split drops trailing empty strings, so trailing blank lines are not counted.
        return code.split("\n").length;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is inferred as RuntimeException at the call site, so the compiler
        // requires no throws clause. The unchecked cast is erased at runtime, so the original
        // checked exception propagates unchanged and this method never returns normally.
        throw (T) thrown;
    }
}
