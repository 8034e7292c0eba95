/*
 * Rewrites MQL5 source text into BSL source text as a fixed chain of string and regex passes, all
 * driven by convert. Preprocessor conditionals, includes and function-like macros are handled
 * first, then enums, trade-library objects, structs and classes are flattened, and then API calls,
 * constants, types and literals are mapped. The passes share static state: convertUserStructs
 * fills the struct maps that resolveStructMemberAccess reads, and detectIndicatorHandles fills the
 * handle map that convertCopyBuffer and the output header read. convert resets all of this state
 * first, and getConversionReport reads what it left. So each conversion must finish before the
 * next one starts, and before its report is built.
 */
package com.zalronix.bsl.editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MQL5 to BSL Converter.
 * Flattens OOP constructs, resolves preprocessor conditionals, turns macros into functions,
 * expands struct instances and maps MQL5 API calls to their BSL counterparts.
 */
public class MQL5ToBSLConverter {
    /**
     * Maps a handle variable name to the full indicator call text, for example "h" to
     * "iMA(Symbol(), 0, 14, 0, MODE_SMA, PRICE_CLOSE)". It is filled in step 7 and read when
     * CopyBuffer calls are rewritten, and its size goes into the header note and the report.
     */
    private static Map<String, String> handleMap = new LinkedHashMap<>();
    /**
     * Maps a struct name to its members, each member name mapped to its type. Linked maps keep
     * declaration order, so the expanded fields come out in source order, with inherited members
     * first.
     */
    private static Map<String, Map<String, String>> structDefinitions = new LinkedHashMap<>();
    /**
     * When two declarations use the same variable name, the later struct type overwrites the
     * earlier entry, and only that type's members are resolved for that name.
     */
    private static Map<String, String> structInstances = new LinkedHashMap<>(); // "myPoint" → "Point"

    /**
     * These counters are only incremented during a conversion and only read by
     * getConversionReport.
     */
    private static int preprocessorCount = 0;
    private static int macroFuncCount = 0;
    private static int structCount = 0;
    private static int classCount = 0;
    private static List<String> warnings = new ArrayList<>();

    /** Detect source file type: indicator, expert, script, or unknown */
    public static String detectFileType(String code) {
        // Plain substring checks in a fixed order, where the first hit wins. Code that contains
        // both OnCalculate and OrderSend is reported as "indicator", and words inside comments or
        // strings count too.
        if (code.contains("#property indicator_") || code.contains("OnCalculate") ||
            code.contains("IndicatorSetString") || code.contains("SetIndexBuffer")) return "indicator";
        if (code.contains("CTrade") || code.contains("OrderSend") || code.contains("PositionSelect")) return "expert";
        if (code.contains("OnStart")) return "script";
        return "unknown";
    }

    /**
     * Returns a fixed header, then an optional handle note, then the rewritten code. For null or
     * blank input it returns the error line before any state is reset, so a later report still
     * describes the previous conversion.
     */
    public static String convert(String mql5Code) {
        if (mql5Code == null || mql5Code.trim().isEmpty()) {
            return "// Error: Empty input code";
        }

        // Resets every shared map and counter before any pass runs, so structs, handles and counts
        // from an earlier input cannot leak into this one.
        handleMap.clear();
        structDefinitions.clear();
        structInstances.clear();
        preprocessorCount = 0;
        macroFuncCount = 0;
        structCount = 0;
        classCount = 0;
        warnings.clear();

        String code = mql5Code;
        // The type is detected on the raw input, before line endings or file extensions are
        // rewritten.
        String fileType = detectFileType(code);

        StringBuilder output = new StringBuilder();
        output.append("//+------------------------------------------------------------------+\n");
        output.append("//| Converted from MQL5 to BSL                                       |\n");
        output.append("//| Conversion: Automatic by BSL Editor v3.4                         |\n");
        // String.format with "%54s" and an empty argument yields 54 spaces, which are placed after
        // the upper-cased type name.
        output.append("//| Type: " + fileType.toUpperCase() + String.format("%54s", "") + "|\n");
        output.append("//+------------------------------------------------------------------+\n\n");

        // Normalize line endings and file extensions
        code = code.replace("\r\n", "\n").replace("\r", "\n")
            .replace(".mq5", ".bsl").replace(".mqh", ".bsh").replace(".ex5", ".bsx");

        // ═══════════════════════════════════════════════════════════
        // Phase 0: Preprocessor directives & macros (MUST be first)
        // ═══════════════════════════════════════════════════════════

        // Step 1: Resolve #ifdef/#ifndef/#else/#endif
        code = processPreprocessorConditionals(code);

        // Step 2: Convert #include directives
        code = convertIncludes(code);

        // Step 3: Convert #define macros with parameters to functions
        code = convertMacroFunctions(code);

        // ═══════════════════════════════════════════════════════════
        // Phase 1: Standard MQL5 → BSL conversions
        // ═══════════════════════════════════════════════════════════

        // Step 1: Convert enum to #define
        code = convertEnums(code);

        // Step 2: Convert CTrade class (before general OOP conversion)
        code = convertCTrade(code);

        // Step 3: Convert CPositionInfo, CSymbolInfo, CAccountInfo
        code = convertCPositionInfo(code);

        // Step 4: Convert user-defined structs
        code = convertUserStructs(code);

        // Step 5: Convert user-defined classes to functions
        code = convertUserClasses(code);

        // Step 6: Resolve struct member access (structInstance.field → structInstance_field)
        code = resolveStructMemberAccess(code);

        // Step 7: Detect indicator handles (iMA, iRSI, etc.)
        code = detectIndicatorHandles(code);

        // Step 8: Convert CopyBuffer with resolved handles
        code = convertCopyBuffer(code);

        // Step 9: Convert position management functions
        code = convertPositionFunctions(code);

        // Step 10: Convert predefined variables
        code = convertPredefinedVariables(code);

        // Step 11: Convert symbol information functions
        code = convertSymbolInfo(code);

        // Step 12: Convert account information functions
        code = convertAccountInfo(code);

        // Step 13: Convert common constants
        code = convertConstants(code);

        // Step 14: Modern modifiers (uchar, ushort, uint, virtual, override)
        code = convertTypeModifiers(code);

        // Step 15: Input groups → comments
        code = convertInputGroups(code);

        // Step 16: Event handlers restructuring
        code = convertEventHandlers(code);

        // Step 17: Clean up remaining OOP constructs (new, delete, this, templates)
        code = cleanupOOPConstructs(code);

        // Step 18: Fix common issues (WINAPI, namespaces, const calls, etc.)
        code = fixCommonIssues(code);

        // The note is written between the header and the code, and only when at least one "int h =
        // iXXX(...);" declaration was found.
        if (handleMap.size() > 0) {
            output.append("// Note: ").append(handleMap.size()).append(" indicator handles converted to direct calls\n\n");
        }

        output.append(code);

        return output.toString();
    }

    // ━━━ Preprocessor directives ━━━

    /**
     * Process #ifdef/#ifndef/#else/#endif blocks.
     * The first branch is always kept; the #else branch is commented out.
     */
    private static String processPreprocessorConditionals(String code) {
        // Process from innermost to outermost using repeated matching
        // Handle #ifdef...#else...#endif and #ifndef...#endif
        int iterations = 20; // safety limit
        // Each pass recompiles the pattern and searches from the start of the text, and at most 20
        // blocks are resolved this way. Any directive left over falls through to the plain
        // replacements after the loop.
        while (iterations-- > 0) {
            // Find #ifdef/#ifndef that doesn't contain nested #ifdef/#ifndef
            Pattern ifPattern = Pattern.compile(
                "(#ifn?def\\s+(\\w+))\\s*\\n" +
                "((?:(?!(?<!\\[BSL\\] )#(?:ifn?def|endif)).)*?)" +
                "(?:(#else)\\s*\\n((?:(?!(?<!\\[BSL\\] )#(?:ifn?def|endif)).)*?))?" +
                "(?<!\\[BSL\\] )(#endif)",
                Pattern.DOTALL
            );
            // The tempered groups refuse to cross another #ifdef, #ifndef or #endif that is not a
            // resolved marker, so the first match is always an innermost block, and nesting
            // unwinds from the inside out.
            Matcher m = ifPattern.matcher(code);
            // No block without nesting is left, so every remaining directive is handled by the
            // plain replacements below.
            if (!m.find()) break;

            preprocessorCount++;
            // Group 1 is the whole directive with its name, group 2 the name, group 3 the first
            // branch and group 5 the #else branch. Trimming drops the indentation of each branch's
            // first line.
            String directive = m.group(1).trim();
            String varName = m.group(2);
            String thenBlock = m.group(3) != null ? m.group(3).trim() : "";
            String elseBlock = m.group(5) != null ? m.group(5).trim() : "";

            // Keep thenBlock, comment out elseBlock
            StringBuilder replacement = new StringBuilder();
            // Every marker starts with "[BSL] " before the "#", so the lookbehinds in the pattern
            // let later passes cross these markers when they resolve an enclosing block.
            replacement.append("// [BSL] ").append(directive).append(" (resolved)\n");
            // The first branch is kept whether the directive was #ifdef or #ifndef.
            if (!thenBlock.isEmpty()) {
                replacement.append(thenBlock).append("\n");
            }
            // For example, "#ifdef DBG\nPrint(1);\n#else\nPrint(2);\n#endif" becomes "// [BSL]
            // #ifdef DBG (resolved)", "Print(1);", "// [BSL] #else DBG:", "// Print(2);" and "//
            // [BSL] #endif", each on its own line.
            if (!elseBlock.isEmpty()) {
                replacement.append("// [BSL] #else ").append(varName).append(":\n");
                // Blank lines of the #else branch are dropped, and every other line is prefixed
                // with "// ".
                for (String line : elseBlock.split("\n")) {
                    if (!line.trim().isEmpty()) {
                        replacement.append("// ").append(line).append("\n");
                    }
                }
            }
            replacement.append("// [BSL] #endif\n");

            // Only the text up to "#endif" is consumed, so the newline that followed it stays
            // after the replacement's own trailing newline.
            code = code.substring(0, m.start()) + replacement.toString() + code.substring(m.end());
        }

        // Also handle bare #ifdef/#ifndef/#else/#endif that may remain
        code = code.replaceAll("#ifdef\\s+\\w+\\s*\\n", "// [BSL] #ifdef\n");
        // Directives still present here, for example beyond the 20-pass limit or without a
        // matching #endif, become markers that no longer carry their macro names.
        code = code.replaceAll("#ifndef\\s+\\w+\\s*\\n", "// [BSL] #ifndef\n");
        code = code.replaceAll("#else\\s*\\n", "// [BSL] #else\n");
        code = code.replaceAll("#endif\\s*\\n?", "// [BSL] #endif\n");

        return code;
    }

    /** Convert #define MACRO(args) expr → double MACRO(args) { return expr; } */
    private static String convertMacroFunctions(String code) {
        // Match #define NAME(p1, p2) expression
        Pattern macroPattern = Pattern.compile(
            "#define\\s+(\\w+)\\(([^)]+)\\)[ \\t]+(.+?)\\s*(?://[^\"\\n]*)?$",
            Pattern.MULTILINE
        );

        // Only one-line macros that take parameters match, with "(" right after the name.
        // Object-like defines, even with a value in parentheses, are left unchanged.
        Matcher m = macroPattern.matcher(code);
        // appendReplacement and appendTail rebuild the text, with each matching macro line
        // replaced and all other text copied unchanged.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Counted once per converted macro, for the report.
            macroFuncCount++;
            String name = m.group(1);
            String params = m.group(2);
            String body = m.group(3);

            // Determine return type from body
            String returnType = "double";
            // Parameters are split on commas together with the spaces around them, so "a , b"
            // gives "a" and "b".
            String[] paramList = params.split("\\s*,\\s*");
            // A body that holds a double quote or the text "String" gives a string function, and
            // any other body gives double. For example, "#define SQR(x) ((x)*(x))" becomes "double
            // SQR(double x) { return ((x)*(x)); }".
            if (body.contains("\"") || body.contains("String")) {
                returnType = "string";
            }

            StringBuilder replacement = new StringBuilder();
            replacement.append("// Macro ").append(name).append(" → function\n");
            replacement.append(returnType).append(" ").append(name).append("(");

            for (int i = 0; i < paramList.length; i++) {
                if (i > 0) replacement.append(", ");
                String param = paramList[i].trim();
                // If param has type already (MQL5 style), keep it
                if (param.contains(" ")) {
                    replacement.append(param);
                } else {
                    replacement.append(returnType).append(" ").append(param);
                }
            }
            // The body is copied verbatim. A trailing // comment is left out by the pattern unless
            // that comment contains a double quote.
            replacement.append(") { return ").append(body).append("; }");

            // quoteReplacement makes any "$" or "\" in the body literal instead of a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ━━━ Struct support ━━━

    private static String convertUserStructs(String code) {
        // The body must contain no "}", so a struct with an inline method body or a nested brace
        // block does not match and stays unchanged. The optional part after the colon captures a
        // single parent name.
        Pattern structPattern = Pattern.compile(
            "struct\\s+(\\w+)(?:\\s*:\\s*(?:public\\s+)?(\\w+))?\\s*\\{([^}]+)\\}\\s*;",
            Pattern.DOTALL
        );
        Matcher m = structPattern.matcher(code);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Counted once per struct definition, for the report.
            structCount++;
            String structName = m.group(1);
            String parentName = m.group(2); // may be null
            String body = m.group(3);

            // Parse members
            Map<String, String> members = parseMembers(body);

            // Handle inheritance: prepend parent members
            if (parentName != null && structDefinitions.containsKey(parentName)) {
                Map<String, String> parentMembers = structDefinitions.get(parentName);
                Map<String, String> merged = new LinkedHashMap<>(parentMembers);
                merged.putAll(members);
                members = merged;
            }

            // A later struct with the same name replaces the earlier member map.
            structDefinitions.put(structName, members);
            // The whole definition is removed, leaving only a marker line, because its fields are
            // re-emitted at each instance.
            m.appendReplacement(sb, Matcher.quoteReplacement("// struct " + structName + " (flattened)\n"));
        }
        m.appendTail(sb);
        code = sb.toString();

        // Now find struct instances and convert: Point myPoint; → double myPoint_x; etc.
        for (Map.Entry<String, Map<String, String>> entry : structDefinitions.entrySet()) {
            String typeName = entry.getKey();
            Map<String, String> members = entry.getValue();

            // Pattern: StructType varName optionalBrackets;
            Pattern instancePat = Pattern.compile(
                "^(\\s*)" + Pattern.quote(typeName) + "\\s+(\\w+)(\\s*\\[\\d+\\])?\\s*;",
                Pattern.MULTILINE
            );
            Matcher im = instancePat.matcher(code);
            StringBuffer isb = new StringBuffer();
            while (im.find()) {
                String indent = im.group(1);
                String varName = im.group(2);
                String arrayPart = im.group(3); // e.g. "[5]" or null

                // Register instance
                structInstances.put(varName, typeName);

                StringBuilder replacement = new StringBuilder();
                replacement.append(indent).append("// ").append(typeName).append(" ").append(varName).append(" (struct instance)\n");

                // With "struct Point { double x; double y; };", the line "Point p;" becomes a
                // marker line followed by "double p_x = 0;" and "double p_y = 0;". The line "Point
                // a[5];" gives "double a_x[5];" and "double a_y[5];", with no initializer.
                for (Map.Entry<String, String> member : members.entrySet()) {
                    replacement.append(indent).append(member.getValue()).append(" ").append(varName).append("_").append(member.getKey());
                    if (arrayPart != null) {
                        replacement.append(arrayPart);
                    } else {
                        replacement.append(" = ").append(getDefault(member.getValue()));
                    }
                    replacement.append(";\n");
                }
                im.appendReplacement(isb, Matcher.quoteReplacement(replacement.toString()));
            }
            im.appendTail(isb);
            code = isb.toString();
        }

        return code;
    }

    /**
     * Reads simple field declarations from a struct body, one line at a time, and returns each
     * field name mapped to its type in order of appearance.
     */
    private static Map<String, String> parseMembers(String body) {
        Map<String, String> members = new LinkedHashMap<>();
        String[] lines = body.split("\n");
        for (String line : lines) {
            line = line.trim();
            // Any line that has both parentheses is treated as a method and skipped, together with
            // blank lines, comment lines and access labels.
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("/*") ||
                line.matches("(public|private|protected):") ||
                (line.contains("(") && line.contains(")"))) continue; // skip methods here

            // Remove trailing comment
            int ci = line.indexOf("//");
            if (ci >= 0) line = line.substring(0, ci).trim();

            // Parse: type name1, name2; or type name[N];
            line = line.replace(";", "").trim();
            if (line.isEmpty()) continue;

            // The first word is taken as the type and the rest as a comma-separated list of names.
            String[] parts = line.split("\\s+", 2);
            if (parts.length < 2) continue;
            String type = parts[0];
            String names = parts[1];
            for (String name : names.split(",")) {
                // Array sizes and initializers are cut from each name. For example, "int a, b[4] =
                // {0}" gives a and b, both of type int, and the array size is dropped.
                name = name.trim().split("[\\[=]")[0].trim();
                if (!name.isEmpty() && name.matches("\\w+")) {
                    // A repeated name overwrites its type but keeps its first position.
                    members.put(name, type);
                }
            }
        }
        return members;
    }

    /**
     * Chooses the initializer used for expanded scalar struct fields. The match ignores case, and
     * every other type, including numeric and nested struct types, gets "0".
     */
    private static String getDefault(String type) {
        switch (type.toLowerCase()) {
            case "bool": return "false";
            case "string": return "\"\"";
            case "color": return "clrNone";
            default: return "0";
        }
    }

    // ━━━ OOP class support ━━━

    private static String convertUserClasses(String code) {
        // Find class declarations
        Pattern classPattern = Pattern.compile(
            "class\\s+(\\w+)(?:\\s*:\\s*(?:public\\s+)?(\\w+))?\\s*\\{"
        );
        // After each conversion the matcher is created again on the changed text. The marker that
        // replaces a class has "(" after the name instead of "{", so it never matches again and
        // the loop ends.
        Matcher cm = classPattern.matcher(code);
        while (cm.find()) {
            String className = cm.group(1);
            // Skip CTrade, CPositionInfo, CSymbolInfo, CAccountInfo — handled separately
            if (className.startsWith("CTrade") || className.startsWith("CPosition") ||
                className.startsWith("CSymbol") || className.startsWith("CAccount") ||
                className.startsWith("COrder") || className.startsWith("CDeal")) continue;

            classCount++;
            // Find the class body (matching braces)
            int bodyStart = cm.end() - 1;
            // bodyStart points at the "{" that ends the match, which findMatchingBrace requires.
            int bodyEnd = findMatchingBrace(code, bodyStart);
            // An unbalanced class body stops the conversion of this class and of every class after
            // it.
            if (bodyEnd < 0) break;

            String body = code.substring(bodyStart + 1, bodyEnd);
            String replacement = extractMethods(className, body);

            // Find end of class declaration (the semicolon after })
            int declEnd = bodyEnd + 1;
            while (declEnd < code.length() && Character.isWhitespace(code.charAt(declEnd))) declEnd++;
            // Skips whitespace and consumes the ";" that closes the declaration, if there is one,
            // so no stray semicolon is left behind.
            if (declEnd < code.length() && code.charAt(declEnd) == ';') declEnd++;

            // The declaration, body and semicolon are replaced by a marker line followed by the
            // extracted functions and fields.
            code = code.substring(0, cm.start()) +
                   "// class " + className + " (converted to functions)\n" +
                   replacement + "\n" +
                   code.substring(declEnd);

            // Reset matcher
            cm = classPattern.matcher(code);
        }
        return code;
    }

    /**
     * Turns a class body into top-level text. Members between methods are kept line by line, and
     * each method becomes a function named Class_method.
     */
    private static String extractMethods(String className, String body) {
        StringBuilder sb = new StringBuilder();
        // Remove access specifiers
        body = body.replaceAll("(?m)^\\s*(public|private|protected)\\s*:\\s*$", "");

        // Extract method definitions: returnType name(params) { body }. Only a constructor or
        // destructor, named after the class, has no return type and may have an initializer list.
        Pattern methodPat = Pattern.compile(
            "(?:(\\w+)\\s+|(?=~?" + Pattern.quote(className) + "\\s*\\())" +
            "(~?\\w+)\\s*\\(([^)]*)\\)\\s*(?:const)?\\s*(?::[^{;]*)?\\{"
        );
        // The pattern also matches statements inside method bodies, such as "else if (a) {", which
        // looks like return type "else" and name "if".
        Matcher mm = methodPat.matcher(body);
        int lastEnd = 0;
        while (mm.find()) {
            // Matches that begin inside a method body already copied are ignored, which drops the
            // statement-like matches described above.
            if (mm.start() < lastEnd) continue;
            // Add text between methods (member variables, comments)
            String between = body.substring(lastEnd, mm.start()).trim();
            if (!between.isEmpty()) {
                for (String bl : between.split("\n")) {
                    bl = bl.trim();
                    if (!bl.isEmpty() && !bl.matches("(public|private|protected):"))
                        sb.append(bl).append("\n");
                }
            }

            // This is null for a constructor or destructor, which matched the lookahead
            // alternative that has no return type.
            String returnType = mm.group(1);
            String methodName = mm.group(2);
            String params = mm.group(3);

            // The pattern ends at the method's "{", so the end of the match minus one is the
            // opening brace.
            int methodBodyStart = mm.end() - 1;
            int methodBodyEnd = findMatchingBrace(body, methodBodyStart);
            // For an unbalanced method body, extraction stops here. The rest of the body is still
            // copied by the loop after this one.
            if (methodBodyEnd < 0) break;

            String methodBody = body.substring(methodBodyStart + 1, methodBodyEnd);

            // Skip constructors (methodName == className)
            if (methodName.equals(className) || methodName.startsWith("~")) {
                sb.append("// ").append(className).append(" constructor/destructor skipped\n");
                lastEnd = methodBodyEnd + 1;
                continue;
            }

            // Convert to standalone function
            String funcName = className + "_" + methodName;
            // The parameter list is copied verbatim.
            sb.append(returnType).append(" ").append(funcName).append("(").append(params).append(") {\n");
            // Remove 'this->' references
            methodBody = methodBody.replace("this.", "").replace("this->", "");
            sb.append(methodBody).append("\n}\n\n");

            lastEnd = methodBodyEnd + 1;
        }
        // Copies whatever follows the last method, such as fields declared at the end of the
        // class.
        for (String bl : body.substring(lastEnd).split("\n")) {
            bl = bl.trim();
            if (!bl.isEmpty() && !bl.matches("(public|private|protected):"))
                sb.append(bl).append("\n");
        }

        return sb.toString();
    }

    // ━━━ Struct member access ━━━

    private static String resolveStructMemberAccess(String code) {
        // Runs after struct and class conversion, so instances declared anywhere, including inside
        // converted method bodies, have been recorded.
        for (Map.Entry<String, String> inst : structInstances.entrySet()) {
            String varName = inst.getKey();
            String typeName = inst.getValue();
            Map<String, String> members = structDefinitions.get(typeName);
            // Skipped when the recorded type has no member map.
            if (members == null) continue;

            // Each member gets two rewrites. "p.x" becomes "p_x", where the trailing word boundary
            // keeps "p.xy" from matching member x. The form "a[i].x" does not fit the first
            // rewrite, because "[" follows the name.
            for (String member : members.keySet()) {
                // Pattern: varName.member → varName_member
                code = Pattern.compile("\\b" + Pattern.quote(varName) + "\\." + Pattern.quote(member) + "\\b").matcher(code)
                    .replaceAll(Matcher.quoteReplacement(varName + "_" + member));
                // Pattern: varName[i].member → varName_member[i]
                Pattern arrayAccess = Pattern.compile(
                    "\\b" + Pattern.quote(varName) + "\\[([^\\]]+)\\]\\." + Pattern.quote(member)
                );
                // "a[i + 1].x" becomes "a_x[i + 1]". An index that contains "]" does not match.
                code = arrayAccess.matcher(code).replaceAll(varName + "_" + member + "[$1]");
            }
        }
        return code;
    }

    // ━━━ Cleanup OOP constructs ━━━

    private static String cleanupOOPConstructs(String code) {
        // new ClassName() → ClassName_Create()
        code = Pattern.compile("new\\s+(\\w+)\\s*\\(([^)]*)\\)").matcher(code).replaceAll("$1_Create($2)");

        // delete ptr → // delete ptr
        code = Pattern.compile("delete\\s+(\\w+)\\s*;").matcher(code).replaceAll("// delete $1;");

        // this-> → (remove)
        code = code.replace("this.", "").replace("this->", "").replace("->", ".");

        // sizeof(type) → 8
        code = Pattern.compile("sizeof\\s*\\(([^)]+)\\)").matcher(code)
            .replaceAll("8 /* sizeof($1) */");

        // Remove template declarations
        code = Pattern.compile("template\\s*<[^>]*>\\s*\\n?").matcher(code)
            .replaceAll("// template removed\n");

        // By this point "new Foo(a)" has become "Foo_Create(a)", "delete p;" is commented out,
        // every remaining "->" is now ".", each sizeof(...) is the literal 8 with the original
        // text kept in a comment, and template headers are marker lines.
        return code;
    }

    /** Find matching closing brace from position of opening brace */
    private static int findMatchingBrace(String code, int openPos) {
        // The caller passes the index of an opening brace, so the depth starts at one and the scan
        // begins after it.
        int depth = 1;
        boolean inString = false, inLineComment = false, inBlockComment = false;
        for (int i = openPos + 1; i < code.length(); i++) {
            char c = code.charAt(i);
            // The previous character detects escaped quotes and the end of a block comment, and
            // the next character detects the start of a comment.
            char prev = i > 0 ? code.charAt(i - 1) : 0;
            char next = i + 1 < code.length() ? code.charAt(i + 1) : 0;

            // Braces inside line comments are ignored until the newline.
            if (inLineComment) { if (c == '\n') inLineComment = false; continue; }
            if (inBlockComment) { if (c == '/' && prev == '*') inBlockComment = false; continue; }
            // Comment openers are recognised only outside strings, so "//" inside a string literal
            // does not hide the rest of the line.
            if (!inString && c == '/' && next == '/') { inLineComment = true; continue; }
            if (!inString && c == '/' && next == '*') { inBlockComment = true; continue; }

            // A quote preceded by a backslash is escaped and does not toggle the string state.
            if (c == '"' && prev != '\\') { inString = !inString; continue; }
            if (inString) continue;

            if (c == '{') depth++;
            // Returns the index of the closing brace that brings the depth back to zero.
            if (c == '}') { depth--; if (depth == 0) return i; }
        }
        // -1 means the text ran out while braces were still open, and callers stop converting when
        // they see it.
        return -1;
    }

    // ━━━ Basic conversions ━━━

    private static String convertIncludes(String code) {
        // #include <Trade\Trade.mqh> → comment out (CTrade converted to direct calls)
        code = Pattern.compile("#include\\s*<Trade\\\\Trade\\.(?:mqh|bsh)>\\s*\\n?").matcher(code)
            .replaceAll("// #include <Trade\\\\Trade.mqh> removed (use OrderSend directly)\n");
        // convert has already turned ".mqh" into ".bsh", so each pattern accepts either extension.
        // The trailing whitespace, including following blank lines, is folded into the single
        // newline of the replacement.
        code = Pattern.compile("#include\\s*<Trade\\\\PositionInfo\\.(?:mqh|bsh)>\\s*\\n?").matcher(code)
            .replaceAll("// #include <Trade\\\\PositionInfo.mqh> removed\n");
        code = Pattern.compile("#include\\s*<Trade\\\\SymbolInfo\\.(?:mqh|bsh)>\\s*\\n?").matcher(code)
            .replaceAll("// #include <Trade\\\\SymbolInfo.mqh> removed\n");
        code = Pattern.compile("#include\\s*<Trade\\\\AccountInfo\\.(?:mqh|bsh)>\\s*\\n?").matcher(code)
            .replaceAll("// #include <Trade\\\\AccountInfo.mqh> removed\n");
        code = Pattern.compile("#include\\s*<Trade\\\\OrderInfo\\.(?:mqh|bsh)>\\s*\\n?").matcher(code)
            .replaceAll("// #include <Trade\\\\OrderInfo.mqh> removed\n");
        code = Pattern.compile("#include\\s*<Trade\\\\DealInfo\\.(?:mqh|bsh)>\\s*\\n?").matcher(code)
            .replaceAll("// #include <Trade\\\\DealInfo.mqh> removed\n");

        // Other library includes keep their path and get the ".bsh" extension, in both
        // angle-bracket and quoted forms.
        code = Pattern.compile("#include\\s*<([^>]+)\\.mqh>").matcher(code).replaceAll("#include <$1.bsh>");
        code = Pattern.compile("#include\\s*\"([^\"]+)\\.mqh\"").matcher(code).replaceAll("#include \"$1.bsh\"");
        return code;
    }

    /**
     * Each "enum Name { ... };" becomes a series of #define lines. A body that contains "}" does
     * not match.
     */
    private static String convertEnums(String code) {
        Pattern enumPattern = Pattern.compile("enum\\s+(\\w+)\\s*\\{([^}]+)\\}\\s*;", Pattern.DOTALL);
        Matcher m = enumPattern.matcher(code);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String enumName = m.group(1);
            String enumBody = m.group(2).trim();
            StringBuilder replacement = new StringBuilder();
            replacement.append("// enum ").append(enumName).append(" (constants)\n");
            // Holds the value for the next item that has no explicit value.
            int value = 0;
            // Moves a trailing comment in front of its comma, so that splitting on commas keeps
            // each comment with its own item. "A, // first" becomes "A // first,".
            String[] items = enumBody.replaceAll(",[ \\t]*(//[^\\n]*)", " $1,").split(",");
            for (String item : items) {
                item = item.trim();
                if (item.isEmpty()) continue;
                String comment = "";
                int commentIdx = item.indexOf("//");
                // The comment is cut off the item and appended to its #define line.
                if (commentIdx >= 0) { comment = " " + item.substring(commentIdx); item = item.substring(0, commentIdx).trim(); }
                // The explicit value text is copied as it is. The next value is that number plus
                // one if it parses as an int, or else the previous value plus one. "A, B = 5, C"
                // gives 0, 5 and 6, while "A, B = X, C" gives 0, X and 2.
                if (item.contains("=")) {
                    String[] parts = item.split("=", 2);
                    replacement.append("#define ").append(parts[0].trim()).append(" ").append(parts[1].trim()).append(comment).append("\n");
                    try { value = Integer.parseInt(parts[1].trim()) + 1; } catch (Exception e) { value++; }
                } else {
                    replacement.append("#define ").append(item).append(" ").append(value).append(comment).append("\n");
                    value++;
                }
            }
            // quoteReplacement keeps any "$" or "\" in item text literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ━━━ CTrade ━━━

    private static String convertCTrade(String code) {
        // Removes CTrade variable declarations, because their method calls are rewritten into
        // direct calls below.
        code = Pattern.compile("CTrade\\s+(\\w+)\\s*;\\s*\\n?").matcher(code).replaceAll("// CTrade $1 -> direct calls\n");
        // Volume, symbol, price, stop-loss and take-profit go to their own slots. Otherwise the
        // whole argument text goes into the volume slot. For example, trade.Buy(0.1) becomes
        // OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0, "", 0).
        code = Pattern.compile("(\\w+)\\.Buy\\s*\\(\\s*([^,;()]+(?:\\(\\))?),\\s*([^,;()]+(?:\\(\\))?),\\s*([^,;()]+(?:\\(\\))?),\\s*([^,;()]+(?:\\(\\))?),\\s*([^,;()]+(?:\\(\\))?)\\s*\\)").matcher(code)
            .replaceAll("OrderSend($3, OP_BUY, $2, $4, 3, $5, $6, \"\", 0)");
        // The five-argument forms run before the short forms below, because the short forms would
        // otherwise take all five arguments into the volume slot. For example, t.Sell(0.2, sym, p,
        // sl, tp) becomes OrderSend(sym, OP_SELL, 0.2, p, 3, sl, tp, "", 0).
        code = Pattern.compile("(\\w+)\\.Sell\\s*\\(\\s*([^,;()]+(?:\\(\\))?),\\s*([^,;()]+(?:\\(\\))?),\\s*([^,;()]+(?:\\(\\))?),\\s*([^,;()]+(?:\\(\\))?),\\s*([^,;()]+(?:\\(\\))?)\\s*\\)").matcher(code)
            .replaceAll("OrderSend($3, OP_SELL, $2, $4, 3, $5, $6, \"\", 0)");
        // The receiver name is dropped in this rewrite and in all the others in this method. Buy
        // uses Ask and Sell uses Bid as the price.
        code = Pattern.compile("(\\w+)\\.Buy\\s*\\(\\s*([^)]+)\\s*\\)").matcher(code)
            .replaceAll("OrderSend(Symbol(), OP_BUY, $2, Ask, 3, 0, 0, \"\", 0)");
        code = Pattern.compile("(\\w+)\\.Sell\\s*\\(\\s*([^)]+)\\s*\\)").matcher(code)
            .replaceAll("OrderSend(Symbol(), OP_SELL, $2, Bid, 3, 0, 0, \"\", 0)");
        // The argument is used as the ticket. The close price is chosen at run time from the
        // selected order's type.
        code = Pattern.compile("(\\w+)\\.PositionClose\\s*\\(\\s*([^)]+)\\s*\\)").matcher(code)
            .replaceAll("OrderClose($2, OrderLots(), OrderType() == OP_BUY ? Bid : Ask, 3)");
        // The three arguments map to ticket, stop loss and take profit, the open price is read
        // again with OrderOpenPrice(), and the expiration is 0.
        code = Pattern.compile("(\\w+)\\.PositionModify\\s*\\(\\s*([^,]+),\\s*([^,]+),\\s*([^)]+)\\s*\\)").matcher(code)
            .replaceAll("OrderModify($2, OrderOpenPrice(), $3, $4, 0)");
        return code;
    }

    private static String convertCPositionInfo(String code) {
        // Declarations of these three helper classes are removed, and their getters become direct
        // Order* calls below.
        code = Pattern.compile("CPositionInfo\\s+(\\w+)\\s*;\\s*\\n?").matcher(code).replaceAll("// CPositionInfo $1 -> direct calls\n");
        code = Pattern.compile("CSymbolInfo\\s+(\\w+)\\s*;\\s*\\n?").matcher(code).replaceAll("// CSymbolInfo $1 -> direct calls\n");
        code = Pattern.compile("CAccountInfo\\s+(\\w+)\\s*;\\s*\\n?").matcher(code).replaceAll("// CAccountInfo $1 -> direct calls\n");

        // These rewrites match any receiver, not only CPositionInfo variables. They run before
        // user structs and classes are converted, so calls such as "obj.Profit()" inside class
        // methods are also rewritten.
        code = Pattern.compile("(\\w+)\\.Volume\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderLots()");
        code = Pattern.compile("(\\w+)\\.PriceOpen\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderOpenPrice()");
        code = Pattern.compile("(\\w+)\\.PriceCurrent\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderClosePrice()");
        code = Pattern.compile("(\\w+)\\.StopLoss\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderStopLoss()");
        code = Pattern.compile("(\\w+)\\.TakeProfit\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderTakeProfit()");
        code = Pattern.compile("(\\w+)\\.Profit\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderProfit()");
        code = Pattern.compile("(\\w+)\\.Ticket\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderTicket()");
        code = Pattern.compile("(\\w+)\\.PositionType\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderType()");
        code = Pattern.compile("(\\w+)\\.Symbol\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderSymbol()");
        code = Pattern.compile("(\\w+)\\.Magic\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderMagicNumber()");
        return code;
    }

    // ━━━ Indicator handles ━━━

    private static String detectIndicatorHandles(String code) {
        // Only declarations of the form "int h = iXXX(...);" are recorded. A later plain
        // assignment such as "h = iMA(...);" is neither recorded nor rewritten.
        Pattern pattern = Pattern.compile(
            "int\\s+(\\w+)\\s*=\\s*(iMA|iRSI|iMACD|iStochastic|iBands|iATR|iADX|iCCI|iMomentum|iWPR|iCustom)\\s*\\(([^;]+)\\)\\s*;"
        );
        Matcher m = pattern.matcher(code);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String handleVar = m.group(1);
            String indicatorName = m.group(2);
            // The argument text runs from after the first "(" to the last ")" before the ";", so
            // nested calls such as Symbol() stay whole.
            String indicatorParams = m.group(3).trim();
            // MQL5's iBands takes the bands shift before the deviation; the built-in takes the deviation first.
            if (indicatorName.equals("iBands"))
                indicatorParams = indicatorParams.replaceFirst("^((?:[^,]*,){3})([^,]*),([^,]*),", "$1$3,$2,");
            // The full call text is stored so convertCopyBuffer can append the line and shift arguments to it.
            handleMap.put(handleVar, indicatorName + "(" + indicatorParams + ")");
            // The declaration is commented out, and the recorded call is placed inline wherever
            // its handle is used with CopyBuffer.
            m.appendReplacement(sb, Matcher.quoteReplacement("// int " + handleVar + " = " + indicatorName + "(" + indicatorParams + "); // Handle -> direct calls"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String convertCopyBuffer(String code) {
        // The handle must be a plain identifier. The last argument runs to the first ")", so a
        // destination written with parentheses does not match.
        Pattern pattern = Pattern.compile(
            "CopyBuffer\\s*\\(\\s*(\\w+)\\s*,\\s*([^,]+)\\s*,\\s*([^,]+)\\s*,\\s*([^,]+)\\s*,\\s*([^)]+)\\s*\\)"
        );
        Matcher m = pattern.matcher(code);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String handle = m.group(1).trim();
            String buffer = m.group(2).trim();
            String startPos = m.group(3).trim();
            String count = m.group(4).trim();
            String buffVar = m.group(5).trim();
            // A handle that was not recorded in step 7 gives only an explanatory comment, and
            // nothing is inserted before its line.
            String indicatorResolved = handleMap.get(handle);
            String replacement;
            String fill = "";
            if (indicatorResolved != null) {
                // The multi-line built-ins take the line (buffer) before the shift, iADX after an
                // applied price. At the start of the call's line the array is sized to count and
                // element k is read at shift start + k; the call itself becomes count.
                String line = indicatorResolved.startsWith("iADX(") ? "PRICE_CLOSE, " + buffer + ", "
                    : indicatorResolved.matches("(iMACD|iStochastic|iBands|iCustom)\\(.*") ? buffer + ", " : "";
                // With h mapped to "iMA(Symbol(), 0, 14, 0, MODE_SMA, PRICE_CLOSE)" and the call
                // "CopyBuffer(h, 0, 0, 3, buf)", the inserted text is "ArrayResize(buf, 3); for
                // (int _k = 0; _k < 3; _k++) buf[_k] = iMA(Symbol(), 0, 14, 0, MODE_SMA,
                // PRICE_CLOSE, 0 + _k);". For iMACD with buffer 1, "1, " comes before the shift.
                fill = "ArrayResize(" + buffVar + ", " + count + "); for (int _k = 0; _k < " + count + "; _k++) " + buffVar + "[_k] = " +
                    indicatorResolved.substring(0, indicatorResolved.lastIndexOf(')')) + ", " + line + startPos + " + _k); ";
                replacement = "/* CopyBuffer(" + handle + ") -> " + indicatorResolved + " shift=" + startPos + " buf=" + buffer + " */ " + count;
            } else {
                replacement = "/* CopyBuffer(" + handle + ", " + buffer + ", " + startPos + ", " + count + ", " + buffVar + ") -> Replace with direct indicator call */";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            // The fill text goes right after the last newline already written, which is the start
            // of the line that holds the call. With no newline yet, lastIndexOf returns -1, and
            // the text goes at the very start.
            sb.insert(sb.lastIndexOf("\n") + 1, fill);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String convertPositionFunctions(String code) {
        // Exact-text replacements match only the written form, with no spaces inside the
        // parentheses.
        code = code.replace("PositionsTotal()", "OrdersTotal()");
        // "PositionSelectByTicket(" does not match this pattern, because "B" follows
        // "PositionSelect". The next line handles it separately. A symbol selection stays the
        // built-in PositionSelect, which leaves that position selected for the Order* reads below.
        code = Pattern.compile("PositionSelect\\s*\\(\\s*([^)]+)\\s*\\)").matcher(code).replaceAll("PositionSelect($1)");
        // OrderSelect by ticket selects the order that the Order* getters below then read.
        code = Pattern.compile("PositionSelectByTicket\\s*\\(\\s*([^)]+)\\s*\\)").matcher(code).replaceAll("OrderSelect($1, SELECT_BY_TICKET)");

        // Each getter is mapped only for this exact spelling. "PositionGetDouble( POSITION_VOLUME
        // )" with spaces stays unchanged.
        code = code.replace("PositionGetDouble(POSITION_VOLUME)", "OrderLots()");
        code = code.replace("PositionGetDouble(POSITION_PRICE_OPEN)", "OrderOpenPrice()");
        code = code.replace("PositionGetDouble(POSITION_PRICE_CURRENT)", "OrderClosePrice()");
        code = code.replace("PositionGetDouble(POSITION_SL)", "OrderStopLoss()");
        code = code.replace("PositionGetDouble(POSITION_TP)", "OrderTakeProfit()");
        code = code.replace("PositionGetDouble(POSITION_PROFIT)", "OrderProfit()");
        code = code.replace("PositionGetDouble(POSITION_SWAP)", "OrderSwap()");
        code = code.replace("PositionGetDouble(POSITION_COMMISSION)", "OrderCommission()");
        code = code.replace("PositionGetInteger(POSITION_TICKET)", "OrderTicket()");
        code = code.replace("PositionGetInteger(POSITION_TYPE)", "OrderType()");
        code = code.replace("PositionGetInteger(POSITION_MAGIC)", "OrderMagicNumber()");
        code = code.replace("PositionGetInteger(POSITION_TIME)", "OrderOpenTime()");
        code = code.replace("PositionGetString(POSITION_SYMBOL)", "OrderSymbol()");
        code = code.replace("PositionGetString(POSITION_COMMENT)", "OrderComment()");

        // Runs after the getter rewrites, where "POSITION_TYPE" only appears inside the
        // parentheses and never next to "_BUY" or "_SELL".
        code = code.replace("POSITION_TYPE_BUY", "OP_BUY");
        code = code.replace("POSITION_TYPE_SELL", "OP_SELL");

        // The whole call, with its arguments, becomes a comment, and the text around it stays as
        // it was.
        code = Pattern.compile("HistorySelect\\s*\\([^)]*\\)").matcher(code).replaceAll("/* HistorySelect */");
        // Deal totals and order totals both map to the same history count.
        code = code.replace("HistoryDealsTotal()", "OrdersHistoryTotal()");
        code = code.replace("HistoryOrdersTotal()", "OrdersHistoryTotal()");
        return code;
    }

    private static String convertPredefinedVariables(String code) {
        // Word boundaries mean "my_Symbol" is not matched, because "y" and "_" are both word
        // characters. This runs before the symbol-info step so that "_Symbol" arguments already
        // read "Symbol()" there.
        code = Pattern.compile("\\b_Symbol\\b").matcher(code).replaceAll("Symbol()");
        code = Pattern.compile("\\b_Period\\b").matcher(code).replaceAll("Period()");
        code = Pattern.compile("\\b_Point\\b").matcher(code).replaceAll("Point");
        code = Pattern.compile("\\b_Digits\\b").matcher(code).replaceAll("Digits");
        code = Pattern.compile("\\b_LastError\\b").matcher(code).replaceAll("GetLastError()");
        return code;
    }

    private static String convertSymbolInfo(String code) {
        // Only calls on the current symbol written as "Symbol(), " with one space are mapped.
        // Calls for any other symbol stay unchanged.
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_ASK)", "Ask");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_BID)", "Bid");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_POINT)", "Point");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_TRADE_TICK_SIZE)", "Point");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_VOLUME_MIN)", "MarketInfo(Symbol(), MODE_MINLOT)");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_VOLUME_MAX)", "MarketInfo(Symbol(), MODE_MAXLOT)");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_VOLUME_STEP)", "MarketInfo(Symbol(), MODE_LOTSTEP)");
        code = code.replace("SymbolInfoInteger(Symbol(), SYMBOL_DIGITS)", "Digits");
        code = code.replace("SymbolInfoInteger(Symbol(), SYMBOL_SPREAD)", "MarketInfo(Symbol(), MODE_SPREAD)");
        // Ask and Bid are matched again with any spacing, which catches forms that the exact-text
        // replacements above did not match.
        code = Pattern.compile("SymbolInfoDouble\\s*\\(\\s*Symbol\\(\\)\\s*,\\s*SYMBOL_ASK\\s*\\)").matcher(code).replaceAll("Ask");
        code = Pattern.compile("SymbolInfoDouble\\s*\\(\\s*Symbol\\(\\)\\s*,\\s*SYMBOL_BID\\s*\\)").matcher(code).replaceAll("Bid");
        return code;
    }

    private static String convertAccountInfo(String code) {
        // Exact-text replacements, each mapping one account property to its matching function.
        code = code.replace("AccountInfoDouble(ACCOUNT_BALANCE)", "AccountBalance()");
        code = code.replace("AccountInfoDouble(ACCOUNT_EQUITY)", "AccountEquity()");
        code = code.replace("AccountInfoDouble(ACCOUNT_FREEMARGIN)", "AccountFreeMargin()");
        code = code.replace("AccountInfoDouble(ACCOUNT_MARGIN)", "AccountMargin()");
        code = code.replace("AccountInfoDouble(ACCOUNT_PROFIT)", "AccountProfit()");
        code = code.replace("AccountInfoDouble(ACCOUNT_CREDIT)", "AccountCredit()");
        code = code.replace("AccountInfoInteger(ACCOUNT_LOGIN)", "AccountNumber()");
        code = code.replace("AccountInfoInteger(ACCOUNT_LEVERAGE)", "AccountLeverage()");
        code = code.replace("AccountInfoString(ACCOUNT_CURRENCY)", "AccountCurrency()");
        code = code.replace("AccountInfoString(ACCOUNT_COMPANY)", "AccountCompany()");
        code = code.replace("AccountInfoString(ACCOUNT_NAME)", "AccountName()");
        return code;
    }

    private static String convertConstants(String code) {
        // Longer names first so shorter prefixes don't consume them
        code = code.replace("ORDER_TYPE_BUY_STOP_LIMIT", "OP_BUYSTOP /* STOP_LIMIT */");
        code = code.replace("ORDER_TYPE_SELL_STOP_LIMIT", "OP_SELLSTOP /* STOP_LIMIT */");
        // If ORDER_TYPE_BUY were replaced first, "ORDER_TYPE_BUY_LIMIT" would become
        // "OP_BUY_LIMIT" and never reach this line.
        code = code.replace("ORDER_TYPE_BUY_LIMIT", "OP_BUYLIMIT");
        code = code.replace("ORDER_TYPE_SELL_LIMIT", "OP_SELLLIMIT");
        code = code.replace("ORDER_TYPE_BUY_STOP", "OP_BUYSTOP");
        code = code.replace("ORDER_TYPE_SELL_STOP", "OP_SELLSTOP");
        code = code.replace("ORDER_TYPE_BUY", "OP_BUY");
        code = code.replace("ORDER_TYPE_SELL", "OP_SELL");
        // Trade actions become numeric literals, with the original name kept in a comment.
        code = code.replace("TRADE_ACTION_DEAL", "0 /* TRADE_ACTION_DEAL */");
        code = code.replace("TRADE_ACTION_PENDING", "1 /* TRADE_ACTION_PENDING */");
        code = code.replace("TRADE_ACTION_MODIFY", "2 /* TRADE_ACTION_MODIFY */");
        code = code.replace("TRADE_ACTION_REMOVE", "3 /* TRADE_ACTION_REMOVE */");
        // These use plain replace without word boundaries, so any identifier that contains one of
        // these names is changed as well.
        code = code.replace("SYMBOL_TRADE_CONTRACT_SIZE", "MODE_LOTSIZE");
        code = code.replace("SYMBOL_TRADE_TICK_VALUE", "MODE_TICKVALUE");
        code = code.replace("SYMBOL_TRADE_STOPS_LEVEL", "MODE_STOPLEVEL");
        code = code.replace("SYMBOL_TRADE_FREEZE_LEVEL", "MODE_FREEZELEVEL");
        code = code.replace("SYMBOL_SWAP_LONG", "MODE_SWAPLONG");
        code = code.replace("SYMBOL_SWAP_SHORT", "MODE_SWAPSHORT");
        return code;
    }

    private static String convertTypeModifiers(String code) {
        // Word boundaries keep longer identifiers that contain these type names unchanged.
        code = Pattern.compile("\\buchar\\b").matcher(code).replaceAll("int");
        code = Pattern.compile("\\bushort\\b").matcher(code).replaceAll("int");
        code = Pattern.compile("\\buint\\b").matcher(code).replaceAll("int");
        code = Pattern.compile("\\bulong\\b").matcher(code).replaceAll("long");
        code = Pattern.compile("\\bfloat\\b").matcher(code).replaceAll("double");
        // Remove C++-style modifiers
        code = Pattern.compile("\\bvirtual\\s+").matcher(code).replaceAll("");
        // Only the keyword is removed here, while the other modifiers take their following
        // whitespace with them.
        code = Pattern.compile("\\boverride\\b").matcher(code).replaceAll("");
        code = Pattern.compile("\\binline\\s+").matcher(code).replaceAll("");
        code = Pattern.compile("\\bexplicit\\s+").matcher(code).replaceAll("");
        code = Pattern.compile("\\bregister\\s+").matcher(code).replaceAll("");
        code = Pattern.compile("\\bvolatile\\s+").matcher(code).replaceAll("");
        return code;
    }

    private static String convertInputGroups(String code) {
        // For example, input group "Risk" becomes "// === Input Group: Risk ===".
        code = Pattern.compile("input\\s+group\\s+\"([^\"]+)\"").matcher(code).replaceAll("// === Input Group: $1 ===");
        return code;
    }

    private static String convertEventHandlers(String code) {
        // A script's OnStart is renamed OnTick, so its body runs as the tick handler.
        code = Pattern.compile("void\\s+OnStart\\s*\\(\\s*\\)").matcher(code).replaceAll("void OnTick()");
        code = Pattern.compile("void\\s+OnDeinit\\s*\\(\\s*const\\s+int\\s+(\\w+)\\s*\\)").matcher(code).replaceAll("void OnDeinit(int $1)");
        code = code.replaceAll("#property\\s+strict\\s*\n?", "");
        code = code.replaceAll("#property\\s+version\\s+(\"[^\"]*\")\\s*\n?", "// version $1\n");
        code = code.replaceAll("#property\\s+description\\s+(\"[^\"]*\")\\s*\n?", "// description $1\n");
        code = code.replaceAll("#property\\s+link\\s+(\"[^\"]*\")\\s*\n?", "// link $1\n");
        code = code.replaceAll("#property\\s+copyright\\s+(\"[^\"]*\")\\s*\n?", "// copyright $1\n");
        return code;
    }

    private static String fixCommonIssues(String code) {
        // " WINAPI " is removed only when it has a space on both sides.
        code = code.replace(" WINAPI ", " ").replace("__stdcall ", "");
        code = Pattern.compile("namespace\\s+\\w+\\s*\\{").matcher(code).replaceAll("// namespace removed {");
        // Each ";;" pair collapses once per pass, so ";;;" becomes ";;". A pair right after "(" or
        // before ")", as in for(;;), is kept.
        code = code.replaceAll("(?<!\\();;(?!\\s*\\))", ";");
        // The two stochastic price-field names become numeric literals.
        code = code.replaceAll("\\bSTO_LOWHIGH\\b", "0");
        code = code.replaceAll("\\bSTO_CLOSECLOSE\\b", "1");
        // Clean up const in function parameters
        code = code.replaceAll("\\(\\s*const\\s+", "(");
        code = code.replaceAll(",\\s*const\\s+", ", ");
        // Only a literal zero inside the parentheses is unwrapped.
        code = code.replaceAll("return\\s*\\(\\s*0\\s*\\)\\s*;", "return 0;");
        code = code.replaceAll("\\bCLR_NONE\\b", "-1 /* CLR_NONE */");
        code = code.replaceAll("\\bclrNONE\\b", "-1 /* clrNONE */");
        // input/extern string Note...; → comment
        code = Pattern.compile("(?:input|extern)\\s+string\\s+(Note\\d*|\\w+_Setting_Group)\\s*=\\s*\"([^\"]*)\"\\s*;")
            .matcher(code).replaceAll("// === $2 ===");
        // #include <stdlib.bsh> → comment (ErrorDescription is built-in)
        code = code.replaceAll("#include\\s*<stdlib\\.bsh>", "// #include <stdlib.bsh> // ErrorDescription() is built-in in BSL");

        // NULL, EMPTY_VALUE, WHOLE_ARRAY, INT_MAX, DBL_MAX
        code = code.replaceAll("\\bNULL\\b", "0 /* NULL */");
        // EMPTY_VALUE becomes the largest int value, the same literal used for INT_MAX below.
        code = code.replaceAll("\\bEMPTY_VALUE\\b", "2147483647 /* EMPTY_VALUE */");
        code = code.replaceAll("\\bWHOLE_ARRAY\\b", "0 /* WHOLE_ARRAY */");
        code = code.replaceAll("\\bINT_MAX\\b", "2147483647");
        code = code.replaceAll("\\bINT_MIN\\b", "-2147483648");
        code = code.replaceAll("\\bDBL_MAX\\b", "1.7976931348623158e+308");
        code = code.replaceAll("\\bDBL_EPSILON\\b", "2.2204460492503131e-016");

        // StringToDouble → StrToDouble, DoubleToString → DoubleToStr, etc.
        code = code.replaceAll("\\bStringToDouble\\b", "StrToDouble");
        code = code.replaceAll("\\bStringToInteger\\b", "StrToInteger");
        code = code.replaceAll("\\bDoubleToString\\b", "DoubleToStr");
        code = code.replaceAll("\\bIntegerToString\\b", "IntegerToStr");
        code = code.replaceAll("\\bCharToString\\b", "CharToStr");

        // C'r,g,b' → C(r,g,b)
        code = Pattern.compile("C'(\\d+),(\\d+),(\\d+)'").matcher(code).replaceAll("C($1,$2,$3)");

        // D'date' → StrToTime("date")
        code = Pattern.compile("D'([^']+)'").matcher(code).replaceAll("StrToTime(\"$1\")");

        // const type name = value → #define name value (line-level in functions)
        code = Pattern.compile("(?m)^(\\s*)const\\s+(int|double|bool|string|long|float)\\s+(\\w+)\\s*=\\s*([^;]+);")
            .matcher(code).replaceAll("$1#define $3 $4 // const $2");
        // Also: bare const type (any remaining)
        code = code.replaceAll("(?m)^(\\s*)const\\s+(int|double|bool|string|long)\\s+", "$1$2 ");

        // OnCalculate(const int ...) → OnCalculate(int ...)
        code = Pattern.compile("int\\s+OnCalculate\\s*\\(\\s*const\\s+int\\s+(\\w+)")
            .matcher(code).replaceAll("int OnCalculate(int $1");

        // ChartID() → 0
        code = code.replaceAll("\\bChartID\\s*\\(\\s*\\)", "0 /* ChartID */");

        // CHART_CURRENT_SYMBOL → Symbol()
        code = code.replaceAll("\\bCHART_CURRENT_SYMBOL\\b", "Symbol()");

        // TimeDayOfWeek → DayOfWeek
        code = code.replaceAll("\\bTimeDayOfWeek\\b", "DayOfWeek");
        // MqlDateTime variables are replaced by mdt_* globals
        code = Pattern.compile("(?m)^\\s*MqlDateTime\\s+(\\w+)\\s*;\\s*\n?")
            .matcher(code).replaceAll("// MqlDateTime $1 (use mdt_* globals)\n");
        // TimeToStruct(time, var) → TimeToStruct(time)
        code = Pattern.compile("TimeToStruct\\s*\\(\\s*([^,)]+)\\s*,\\s*\\w+\\s*\\)")
            .matcher(code).replaceAll("TimeToStruct($1)");
        // StructToTime(var) → StructToTime()
        code = Pattern.compile("StructToTime\\s*\\(\\s*\\w+\\s*\\)")
            .matcher(code).replaceAll("StructToTime()");
        // .year → mdt_year etc. on any variable
        code = Pattern.compile("(\\w+)\\.year\\b").matcher(code).replaceAll("mdt_year");
        code = Pattern.compile("(\\w+)\\.mon\\b").matcher(code).replaceAll("mdt_mon");
        code = Pattern.compile("(\\w+)\\.day\\b").matcher(code).replaceAll("mdt_day");
        code = Pattern.compile("(\\w+)\\.hour\\b").matcher(code).replaceAll("mdt_hour");
        // "x.min" is rewritten on any object, including ones that have nothing to do with dates.
        code = Pattern.compile("(\\w+)\\.min\\b").matcher(code).replaceAll("mdt_min");
        code = Pattern.compile("(\\w+)\\.sec\\b").matcher(code).replaceAll("mdt_sec");
        code = Pattern.compile("(\\w+)\\.day_of_week\\b").matcher(code).replaceAll("mdt_day_of_week");
        code = Pattern.compile("(\\w+)\\.day_of_year\\b").matcher(code).replaceAll("mdt_day_of_year");

        // TFMT_* → period in minutes
        code = code.replaceAll("\\bTFMT_M1\\b", "1");
        code = code.replaceAll("\\bTFMT_M5\\b", "5");
        code = code.replaceAll("\\bTFMT_M15\\b", "15");
        code = code.replaceAll("\\bTFMT_M30\\b", "30");
        code = code.replaceAll("\\bTFMT_H1\\b", "60");
        code = code.replaceAll("\\bTFMT_H4\\b", "240");
        code = code.replaceAll("\\bTFMT_D1\\b", "1440");
        code = code.replaceAll("\\bTFMT_W1\\b", "10080");
        code = code.replaceAll("\\bTFMT_MN1\\b", "43200");
        // PERIOD_* in minutes
        code = code.replaceAll("\\bPERIOD_M1\\b", "1");
        code = code.replaceAll("\\bPERIOD_M5\\b", "5");
        code = code.replaceAll("\\bPERIOD_M15\\b", "15");
        code = code.replaceAll("\\bPERIOD_M30\\b", "30");
        code = code.replaceAll("\\bPERIOD_H1\\b", "60");
        code = code.replaceAll("\\bPERIOD_H4\\b", "240");
        code = code.replaceAll("\\bPERIOD_D1\\b", "1440");
        code = code.replaceAll("\\bPERIOD_W1\\b", "10080");
        code = code.replaceAll("\\bPERIOD_MN1\\b", "43200");
        // The current period becomes a Period() call.
        code = code.replaceAll("\\bPERIOD_CURRENT\\b", "Period()");
        code = code.replaceAll("\\bWRONG_VALUE\\b", "-1");
        // The word boundary keeps names such as EMPTY_VALUE intact, since "_" is a word character.
        code = code.replaceAll("\\bEMPTY\\b", "-1");

        return code;
    }

    /** Build a report of the last conversion */
    public static String getConversionReport(String originalCode, String convertedCode) {
        // Apart from the two line counts, every figure comes from the shared state of the last
        // convert call, not from the arguments passed in.
        StringBuilder report = new StringBuilder();
        report.append("═══ MQL5→BSL Conversion Report (v3.4) ═══\n\n");
        // The handle count is always listed, and the other counts only when they are nonzero.
        report.append("Indicator handles: ").append(handleMap.size()).append("\n");
        if (preprocessorCount > 0)
            report.append("Preprocessor resolved: ").append(preprocessorCount).append("\n");
        if (macroFuncCount > 0)
            report.append("Macros → functions: ").append(macroFuncCount).append("\n");
        if (structCount > 0)
            report.append("Structs flattened: ").append(structCount).append("\n");
        if (classCount > 0)
            report.append("Classes → functions: ").append(classCount).append("\n");
        // Line counts of the two texts passed in, for example the raw source and the output of
        // convert.
        report.append("Lines: ").append(countLines(originalCode)).append(" → ").append(countLines(convertedCode)).append("\n");
        // The Warnings section is printed only when the warnings list has entries.
        if (!warnings.isEmpty()) {
            report.append("\nWarnings:\n");
            for (String w : warnings) report.append("  - ").append(w).append("\n");
        }
        return report.toString();
    }

    /**
     * String.split drops trailing empty strings, so "a\nb\n" counts 2 and "\n\n" counts 0. Null
     * and empty text count 0.
     */
    private static int countLines(String code) {
        return code == null || code.isEmpty() ? 0 : code.split("\n").length;
    }
}
