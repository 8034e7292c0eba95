/*
 * Compiles a BSL indicator script and runs its entry points against a BSLIndicatorRuntime.
 * parseAndPrepare cleans the source, lexes and parses it into an AST, then builds a fresh
 * BSLEnvironment seeded with built-in functions that forward to the runtime by name, runtime
 * constants, market-data arrays and input parameters, and finally executes the program's top-level
 * declarations. runInit, runStart and runDeinit each do nothing unless that whole preparation
 * succeeded, and each calls at most one entry point per run. Arrays bound by the script's
 * SetIndexBuffer calls are kept in two maps shared by the SetIndexBuffer built-in,
 * growBoundBuffers and syncBuffersFromEnvironment, so they are widened before each tick and copied
 * back into the runtime's buffers after it.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.bsl.core.BSLASTNodes;
import com.zalronix.bsl.core.BSLLexer;
import com.zalronix.bsl.core.BSLParser;
import com.zalronix.bsl.stdlib.BSLTimeFunctions;
import com.zalronix.chart.data.OhlcData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BSLRuntimeBridge — full BSL execution via BSLInterpreter when AST is available.
 *
 * Flow:
 *   parseAndPrepare(source) → BSLLexer → BSLParser → AST →
 *                              register all built-in functions in BSLEnvironment
 *   runInit()   → calls user's init()/OnInit() in BSLInterpreter
 *   runStart()  → calls user's start()/OnCalculate/OnTick via interpreter when available
 *   runDeinit() → calls user's deinit()/OnDeinit()
 */
public class BSLRuntimeBridge {

    // ── fields ─────────────────────────────────────────────────
    private final BSLIndicatorRuntime runtime;
    /**
     * Replaced by a new environment on every parseAndPrepare call, and stays null until the first
     * call reaches that step; every run method and updateInputParameters reads it.
     */
    private BSLEnvironment            environment;
    /**
     * Built over the current environment; the run methods use it to call script functions by name.
     */
    private BSLInterpreter            interpreter;
    /**
     * Result of the most recent parse, assigned before the later setup steps, so it can be
     * replaced even when parseAndPrepare then fails.
     */
    private BSLASTNodes.ProgramNode   programAST;
    /**
     * Gate for all run methods: true only after lexing, parsing, registration and top-level
     * execution have all finished without an exception, and reset to false on any failure.
     */
    private boolean                   parsed = false;

    /** Bindings: buffer index → BSL array value.
     *  Set when SetIndexBuffer(N, ...) is called during init;
     *  read back after each tick in runStart() into the runtime buffers. */
    private final Map<Integer, BSLValue> bufferArrayBindings = new HashMap<>();

    /** Buffer index → name of the BSL array variable bound by SetIndexBuffer. */
    private final Map<Integer, String> bufferArrayNames = new HashMap<>();

    // ── constructor ─────────────────────────────────────────────
    public BSLRuntimeBridge(BSLIndicatorRuntime runtime) {
        // The runtime supplies candles, prices, symbol data, inputs, the constants map and the
        // indicator buffers, and executes every delegated built-in; nothing else is set up until
        // parseAndPrepare runs.
        this.runtime = runtime;
    }

    // ══════════════════════════════════════════════════════════
    // 1. PARSE SOURCE → AST  &  BUILD INTERPRETER
    // ══════════════════════════════════════════════════════════
    public boolean parseAndPrepare(String source) {
        // Any exception from cleaning, lexing, parsing, registration or top-level execution lands
        // in the catch below, which logs it, clears the parsed flag and returns false.
        try {
            // 1. Очистка исходного кода
            String cleanSource = cleanSourceCode(source);

            // 2. Лексический анализ
            BSLLexer lexer = new BSLLexer(cleanSource);
            // The raw token list goes straight to the parser; the name indicator.bsl is passed to
            // the parser along with the tokens.
            List tokens = lexer.tokenize();

            // 3. Синтаксический анализ
            BSLParser astParser = new BSLParser(tokens, "indicator.bsl");
            // Parse errors do not stop preparation: they are only printed below, and whatever AST
            // the parser returned is still executed.
            this.programAST = astParser.parse();

            // DIAGNOSTIC: print what was parsed into AST
            int astFunctions = 0, astVars = 0, astOther = 0;
            if (programAST != null && programAST.getDeclarations() != null) {
                for (BSLASTNodes.ASTNode d : programAST.getDeclarations()) {
                    if (d instanceof BSLASTNodes.FunctionDeclarationNode) {
                        astFunctions++;
                        System.out.println("  📌 Function: " + ((BSLASTNodes.FunctionDeclarationNode) d).getName());
                    } else if (d instanceof BSLASTNodes.VariableDeclarationNode) {
                        astVars++;
                    } else if (d != null) {
                        astOther++;
                        System.out.println("  ❓ Other node: " + d.getClass().getSimpleName() + " at line " + d.getLine());
                    }
                }
            }
            // Reporting only: reported parser errors do not change the method's result.
            if (astParser.hasErrors()) {
                System.out.println("⚠️ BSLParser errors:");
                for (Object err : astParser.getErrors()) {
                    System.out.println("  ❌ " + err);
                }
            }
            System.out.println("📋 BSLRuntimeBridge AST: " + (programAST != null && programAST.getDeclarations() != null ? programAST.getDeclarations().size() : 0) +
                    " declarations (funcs=" + astFunctions + ", vars=" + astVars + ", other=" + astOther + ")");

            // 4. Окружение — пользовательская функция может перезаписать built-in
            this.environment = new BSLEnvironment();
            // Built-ins come first, so the script's own function declarations, executed further
            // down, are defined after them.
            registerAllBuiltInFunctions();
            // Constants copied from the runtime's variables map; some names it accepts, such as
            // Open, are defined again by the next step.
            registerAllConstants();
            // Defines the price arrays as empty and the symbol scalars from their current runtime
            // values; they are refilled with candles by updateMarketDataArrays.
            registerMarketDataArrays();
            // Inputs are defined before the program runs, so top-level code can already read them.
            registerInputParameters();

            // 5. Интерпретатор — сразу выполнить AST
            this.interpreter = new BSLInterpreter(environment);
            // Runs the top-level declarations, after which the lookups below find user functions;
            // no entry point such as init or start is called here.
            this.interpreter.execute(programAST);

            // DIAGNOSTIC: print what functions are now available in environment
            System.out.println("🔍 BSLRuntimeBridge: Registered functions in environment:");
            // These names are only probed for the diagnostic listing and have no effect on what is
            // registered or returned.
            String[] lookFor = {"init", "deinit", "start", "OnInit", "OnDeinit", "OnCalculate", "OnTick",
                    "CreateObjects", "DeleteObjects", "DrawObjects", "DrawPrices", "decDateTradeDay"};
            for (String fn : lookFor) {
                BSLFunction f = environment.getFunction(fn);
                // isBuiltIn tells a name still served by the bridge's table from one the script
                // defined itself.
                System.out.println("   " + fn + ": " + (f != null ? (f.isBuiltIn() ? "BUILT-IN" : "USER") : "NOT FOUND"));
            }

            // Set only now, after top-level execution succeeded, so a failure anywhere above
            // leaves the run methods disabled.
            this.parsed = true;
            // Counts only function declarations in the AST, not functions present in the
            // environment.
            int funcCount = countUserFunctions();
            System.out.println("✅ BSLRuntimeBridge: AST parsed successfully" +
                               " | AST Functions: " + funcCount +
                               " | Total Declarations: " + (programAST != null && programAST.getDeclarations() != null ? programAST.getDeclarations().size() : 0));
            return true;

        } catch (Exception e) {
            System.err.println("❌ BSLRuntimeBridge parse error: " + e.getMessage());
            e.printStackTrace();
            this.parsed = false;
            return false;
        }
    }
    
    /**
     * Очистить исходный код от невалидных символов.
     */
    private String cleanSourceCode(String source) {
        // A null source becomes an empty string, so the lexer still receives text rather than
        // null.
        if (source == null) return "";
        
        // Убираем нулевые символы и другие невалидные байты
        String cleaned = source
            .replace("\0", "")
            .replace("\uFFFE", "")
            .replace("\uFEFF", ""); // BOM

        // Посимвольная фильтрация: не-ASCII символы заменяются пробелом
        StringBuilder sb = new StringBuilder(cleaned.length());
        // Walks every UTF-16 char once and writes at most one char per input char: printable ASCII
        // and line breaks are copied, U+FFFD is dropped, and any char from 128 up becomes one
        // space, so a Cyrillic word of four letters inside a string literal or comment turns into
        // four spaces. Control chars other than tab, LF and CR, and DEL (127), fall to the final
        // branch and are copied unchanged; NUL never reaches this loop because it was removed
        // above.
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            // Range 32 to 126 is printable ASCII: space through tilde.
            if (c >= 32 && c < 127) {
                sb.append(c);
            } else if (c == '\n' || c == '\r' || c == '\t') {
                // Tab, LF and CR are kept, so line structure survives for the lexer and parser.
                sb.append(c);
            } else if (c == '\uFFFD' || c == 0xFFFE || c == 0xFEFF) {
                // Пропускаем невалидные символы
            } else if (c >= 128) {
                // Расширенный символ — заменяем на пробел
                sb.append(' ');
            } else {
                // Остальные — оставляем как есть
                sb.append(c);
            }
        }
        
        // Убираем текстовые последовательности вида "\xff\xfe" в строках
        String result = sb.toString()
            .replaceAll("\\\\x[fF]{2}\\\\x[fF][eE]", "")  // \xff\xfe
            .replaceAll("\\\\x[fF][eE]\\\\x[fF]{2}", "");  // \xfe\xff
        
        // The two regex passes work on the filtered text and delete the literal escape text
        // backslash-x-f-f-backslash-x-f-e and its reverse, in either letter case, wherever it
        // appears, including inside string literals.
        return result;
    }

    // ══════════════════════════════════════════════════════════
    // 2. RUN INIT  — via BSLInterpreter.callFunction
    // ══════════════════════════════════════════════════════════
    public void runInit() {
        // Without a successful parse there is no environment or interpreter, so init is skipped
        // silently.
        if (!parsed) return;

        // Exceptions from refreshing data or from the script's init are logged here and not passed
        // to the caller.
        try {
            // Обновляем рыночные данные
            bufferArrayBindings.clear();
            // Bindings from an earlier init are dropped, so only SetIndexBuffer calls made during
            // this init decide which arrays are copied back on later ticks.
            bufferArrayNames.clear();
            // Gives init the current candles; if the runtime has no candles, the arrays keep
            // whatever they held before, which is empty after a fresh parse.
            updateMarketDataArrays();
            // Re-defines every input as a global, so values changed in the runtime since the parse
            // reach this init.
            updateInputParameters();

            // Проверяем есть ли init() или OnInit() в AST
            BSLFunction userInit = environment.getFunction("init");
            // init wins over OnInit: if both exist, only init is called.
            if (userInit != null) {
                System.out.println("🚀 BSLRuntimeBridge: Calling init()...");
                // Both init forms are called with no arguments.
                interpreter.callFunction("init", new BSLValue[0]);
                // The chart object count is logged to show what init created through the object
                // built-ins.
                System.out.println("✅ BSLRuntimeBridge: init() completed | ChartObjects: " +
                                   runtime.getChartObjects().size());
                return;
            }
            // OnInit is tried only when no init function exists.
            userInit = environment.getFunction("OnInit");
            if (userInit != null) {
                System.out.println("🚀 BSLRuntimeBridge: Calling OnInit()...");
                interpreter.callFunction("OnInit", new BSLValue[0]);
                System.out.println("✅ BSLRuntimeBridge: OnInit() completed | ChartObjects: " +
                                   runtime.getChartObjects().size());
                return;
            }

            // Having neither entry point is not treated as an error; the script simply has no
            // initialisation.
            System.out.println("⚠️ BSLRuntimeBridge: No init()/OnInit() found in environment");

        } catch (Exception e) {
            System.err.println("⚠️ BSLRuntimeBridge init() error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ══════════════════════════════════════════════════════════
    // 3. RUN TICK (start / OnCalculate / OnTick)
    // ══════════════════════════════════════════════════════════
    public void runStart() {
        // Ticks are ignored until a parse has succeeded.
        if (!parsed) return;

        // The outer catch logs with a stack trace any failure from refreshing data, growing
        // buffers, start or OnTick.
        try {
            // Fresh series arrays and scalars are stored before the script runs, so each tick
            // reads the candle list as it is now.
            updateMarketDataArrays();
            // Must run after the refresh and before the script: bound arrays are widened to the
            // new bar count so writes to the newest bar indices stay inside the array.
            growBoundBuffers();

            // Entry points are tried in the order start, OnCalculate, OnTick, and the first one
            // found ends the tick.
            BSLFunction userStart = environment.getFunction("start");
            if (userStart != null) {
                // start takes no arguments; its return value is ignored, and the bound buffers are
                // copied to the runtime right after it returns.
                interpreter.callFunction("start", new BSLValue[0]);
                // After tick execution, sync buffer arrays back to runtime
                syncBuffersFromEnvironment();
                return;
            }

            // OnCalculate(rates_total, prev_calculated, Time, Open, High, Low, Close, Volume, plus two empty arrays)
            try {
                // Only OnCalculate has its own catch: if it throws, the error message is logged
                // without a stack trace, no buffers are synced, and control falls through to the
                // OnTick lookup in the same tick.
                userStart = environment.getFunction("OnCalculate");
                if (userStart != null) {
                    // rates_total is the runtime's candle count, which updateMarketDataArrays also
                    // used as the length of the price arrays.
                    int ratesTotal = runtime.getCandleCount();
                    // prev_calculated comes from the runtime and is replaced below by
                    // OnCalculate's own return value.
                    int prevCalculated = runtime.getPrevCalculated();
                    // Use environment variables (set by updateMarketDataArrays) instead of empty placeholders
                    BSLValue timeArr   = getEnvVar("Time");
                    BSLValue openArr   = getEnvVar("Open");
                    BSLValue highArr   = getEnvVar("High");
                    BSLValue lowArr    = getEnvVar("Low");
                    BSLValue closeArr  = getEnvVar("Close");
                    BSLValue volArr    = getEnvVar("Volume");
                    // Ten arguments in fixed positions: two counts, then Time, Open, High, Low,
                    // Close and Volume, each replaced by an empty array if missing, then two
                    // arrays that are always empty.
                    BSLValue result = interpreter.callFunction("OnCalculate", new BSLValue[]{
                            BSLValue.fromInt(ratesTotal),
                            BSLValue.fromInt(prevCalculated),
                            timeArr != null ? timeArr : BSLValue.fromArray(new BSLValue[0]),
                            openArr != null ? openArr : BSLValue.fromArray(new BSLValue[0]),
                            highArr != null ? highArr : BSLValue.fromArray(new BSLValue[0]),
                            lowArr  != null ? lowArr  : BSLValue.fromArray(new BSLValue[0]),
                            closeArr != null ? closeArr : BSLValue.fromArray(new BSLValue[0]),
                            volArr  != null ? volArr  : BSLValue.fromArray(new BSLValue[0]),
                            BSLValue.fromArray(new BSLValue[0]), BSLValue.fromArray(new BSLValue[0]) });
                    // Only a numeric result is stored: returning 500 makes the next tick pass
                    // prev_calculated 500, while a non-numeric or null result keeps the previous
                    // value. The long is narrowed to int by a cast.
                    if (result != null && result.isNumeric()) {
                        runtime.setPrevCalculated((int) result.asLong());
                    }
                    // After tick execution, sync buffer arrays back to runtime
                    syncBuffersFromEnvironment();
                    // Ends the tick after a successful OnCalculate, so OnTick is never also
                    // called.
                    return;
                }
            } catch (Exception e) {
                // Only the message is logged here, and execution moves on to the OnTick lookup.
                System.err.println("⚠️ BSLRuntimeBridge OnCalculate error: " + e.getMessage());
            }

            // OnTick()
            userStart = environment.getFunction("OnTick");
            // OnTick is reached when neither start nor OnCalculate exists, or when OnCalculate
            // threw.
            if (userStart != null) {
                // No arguments; bound buffers are synced afterwards, as with the other entry
                // points.
                interpreter.callFunction("OnTick", new BSLValue[0]);
                syncBuffersFromEnvironment();
                return;
            }

            // Informational only; the tick finishes without touching the buffers.
            System.out.println("⚠️ BSLRuntimeBridge: No start()/OnCalculate()/OnTick() found");

        } catch (Exception e) {
            // Errors are logged and swallowed, so one failing tick does not stop later calls to
            // runStart.
            System.err.println("⚠️ BSLRuntimeBridge Runtime error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Enlarge bound buffer arrays that are shorter than the current bar count. */
    private void growBoundBuffers() {
        // Target length is the runtime's current candle count.
        int bars = runtime.getCandleCount();
        // entry.setValue below replaces a binding in place during iteration, which the map's entry
        // set allows.
        for (Map.Entry<Integer, BSLValue> entry : bufferArrayBindings.entrySet()) {
            BSLValue arr = entry.getValue();
            // Entries that are null, not arrays, or hold no array are left untouched.
            if (arr == null || !arr.isArray() || arr.asArray() == null) continue;
            BSLValue[] old = arr.asArray();
            // Arrays are only grown, never shrunk: one already as long as or longer than the bar
            // count is kept as it is.
            if (old.length >= bars) continue;
            // New bars are padded with zeros at the front. With 100 old values and 103 bars,
            // offset is 3, slots 0 to 2 get 0.0 and old index i moves to i+3. Since
            // syncBuffersFromEnvironment copies index i to runtime slot bars-1-i, an old value
            // that went to slot 99-i still goes to 102-(i+3) = 99-i.
            BSLValue[] grown = new BSLValue[bars];
            int offset = bars - old.length;
            for (int i = 0; i < offset; i++) grown[i] = BSLValue.fromDouble(0.0);
            System.arraycopy(old, 0, grown, offset, old.length);
            BSLValue grownVal = BSLValue.fromArray(grown);
            entry.setValue(grownVal);
            // Without rebinding the variable, the script would keep writing into the old, shorter
            // array, and its writes would no longer reach the binding that is synced.
            String name = bufferArrayNames.get(entry.getKey());
            // Buffers bound without a variable name are grown in the map only.
            if (name != null) environment.setVariable(name, grownVal);
        }
    }

    /**
     * After tick execution — read back values from BSL array variables
     * that were bound to indicator buffers via SetIndexBuffer,
     * and sync them into runtime's internal buffers (runtime.getBuffers()).
     */
    private void syncBuffersFromEnvironment() {
        // Nothing was bound during init, so there is nothing to copy back.
        if (bufferArrayBindings.isEmpty()) return;

        // The runtime's buffer array is written in place: replaced rows and copied values are
        // visible to the runtime right away.
        double[][] runtimeBuffers = runtime.getBuffers();
        // The copy is limited to the current bar count, even when a bound array is longer.
        int bars = runtime.getCandleCount();

        for (Map.Entry<Integer, BSLValue> entry : bufferArrayBindings.entrySet()) {
            int idx = entry.getKey();
            BSLValue arr = entry.getValue();

            // Indices outside the runtime's buffer array are skipped instead of throwing.
            if (idx < 0 || idx >= runtimeBuffers.length) continue;
            // Bindings that are null or not arrays are skipped.
            if (arr == null || !arr.isArray()) continue;

            // A binding whose array is null is skipped as well.
            BSLValue[] values = arr.asArray();
            if (values == null) continue;

            // Ensure runtime buffer is sized correctly
            if (runtimeBuffers[idx] == null || runtimeBuffers[idx].length != bars) {
                // A row that is missing or has a different length is replaced by a new zeroed row;
                // this discards its old values, so slots the script leaves null read 0.0.
                runtimeBuffers[idx] = new double[bars];
            }

            // Copy values (non-series: reverse onto series array)
            int n = Math.min(values.length, bars);
            // Copies the first min(length, bars) values with reversed indices: with bars 5,
            // values[0] goes to slot 4 and values[4] to slot 0, turning series order (newest
            // first) into slot order (newest last).
            for (int i = 0; i < n; i++) {
                // A null value leaves its slot as it was, keeping the previous tick's value or 0.0
                // in a fresh row.
                if (values[i] != null) {
                    int barIndex = bars - 1 - i;
                    if (barIndex >= 0 && barIndex < bars) {
                        // Each value is converted with asDouble before it is stored.
                        runtimeBuffers[idx][barIndex] = values[i].asDouble();
                    }
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════
    // 4. RUN DEINIT
    // ══════════════════════════════════════════════════════════
    public void runDeinit(int reason) {
        // Deinit is skipped without a successful parse.
        if (!parsed) return;
        // Errors are logged and swallowed, as in init.
        try {
            // deinit wins over OnDeinit; deinit is called with no arguments, and the reason is
            // passed only to OnDeinit.
            BSLFunction userDeinit = environment.getFunction("deinit");
            if (userDeinit != null) {
                interpreter.callFunction("deinit", new BSLValue[0]);
                return;
            }
            // OnDeinit is tried only when there is no deinit.
            userDeinit = environment.getFunction("OnDeinit");
            if (userDeinit != null) {
                // The caller's reason code is passed on unchanged as an int.
                interpreter.callFunction("OnDeinit", new BSLValue[]{ BSLValue.fromInt(reason) });
            }
        } catch (Exception e) {
            // Logged with a stack trace; the caller gets no sign of the failure.
            System.err.println("⚠️ BSLRuntimeBridge deinit() error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ══════════════════════════════════════════════════════════
    // 5. REGISTER ALL BUILT-IN FUNCTIONS IN ENVIRONMENT
    // ══════════════════════════════════════════════════════════
    private void registerAllBuiltInFunctions() {
        // Function delegates to runtime.executeBuiltInFunction()

        String[][] funcDefs = {
            // ── Market data ──────────────────────────────────
            {"Symbol",              "string"},
            {"Period",              "int"},
            {"Digits",              "int"},
            {"Point",               "double"},
            {"Bid",                 "double"},
            {"Ask",                 "double"},
            {"Bars",                "int"},
            {"MarketInfo",          "double"},
            // ── Price / bar arrays ───────────────────────────
            {"iOpen",               "double"},
            {"iClose",              "double"},
            {"iHigh",               "double"},
            {"iLow",                "double"},
            {"iVolume",             "double"},
            {"iTime",               "datetime"},
            {"iClose2",             "double"},
            // ── Object management ─────────────────────────────
            {"ObjectCreate",        "bool"},
            {"ObjectDelete",        "bool"},
            {"ObjectSet",           "bool"},
            {"ObjectSetText",       "bool"},
            {"ObjectFind",          "int"},
            {"ObjectGet",           "double"},
            {"ObjectGetInteger",    "int"},
            {"ObjectSetInteger",    "bool"},
            {"ObjectGetDouble",     "double"},
            {"ObjectSetDouble",     "bool"},
            {"ObjectGetString",     "string"},
            {"ObjectSetString",     "bool"},
            {"ObjectName",          "string"},
            {"ObjectsTotal",        "int"},
            {"ObjectDescription",   "string"},
            {"ObjectMove",          "bool"},
            {"ObjectType",          "int"},
            {"ObjectsDeleteAll",    "int"},
            // ── Indicator buffers ─────────────────────────────
            {"IndicatorBuffers",    "bool"},
            {"SetIndexBuffer",      "bool"},
            {"SetIndexStyle",       "bool"},
            {"SetIndexLabel",       "bool"},
            {"SetIndexDrawBegin",   "bool"},
            {"SetIndexShift",       "bool"},
            {"SetIndexEmptyValue",  "bool"},
            {"SetIndexArrow",       "bool"},
            {"PlotIndexSetInteger", "bool"},
            {"PlotIndexSetDouble",  "bool"},
            {"PlotIndexSetString",  "bool"},
            {"IndicatorShortName", "void"},
            {"IndicatorDigits", "void"},
            {"IndicatorSetInteger", "void"},
            {"IndicatorSetDouble", "void"},
            {"IndicatorSetString", "void"},
            // ── Time / date ───────────────────────────────────
            {"TimeCurrent",         "datetime"},
            {"CurTime",             "datetime"},
            {"TimeYear",            "int"},
            {"TimeMonth",           "int"},
            {"TimeDay",             "int"},
            {"TimeHour",            "int"},
            {"TimeMinute",          "int"},
            {"TimeSeconds",         "int"},
            {"TimeDayOfWeek",       "int"},
            {"TimeToStr",           "string"},
            {"TimeToString",        "string"},
            {"StrToTime",           "datetime"},
            {"StringToTime",        "datetime"},
            // ── Math ─────────────────────────────────────────
            {"MathAbs",             "double"},
            {"MathMax",             "double"},
            {"MathMin",             "double"},
            {"MathRound",           "double"},
            {"MathFloor",           "double"},
            {"MathCeil",            "double"},
            {"MathSqrt",            "double"},
            {"MathPow",             "double"},
            {"MathMod",             "double"},
            {"MathLog",             "double"},
            {"MathLog10",           "double"},
            {"MathExp",             "double"},
            {"MathSin",             "double"},
            {"MathCos",             "double"},
            {"MathTan",             "double"},
            {"MathArcsin",          "double"},
            {"MathArccos",          "double"},
            {"MathArctan",          "double"},
            {"asin",                "double"},
            {"acos",                "double"},
            {"atan",                "double"},
            {"MathRand",            "int"},
            {"MathSrand",           "void"},
            {"MathIsValidNumber",   "bool"},
            {"NormalizeDouble",     "double"},
            // ── Strings ───────────────────────────────────────
            {"StringLen",           "int"},
            {"StringSubstr",        "string"},
            {"StringFind",          "int"},
            {"StringConcatenate",   "string"},
            {"StringTrimLeft",      "string"},
            {"StringTrimRight",     "string"},
            {"StringToUpper",       "string"},
            {"StringToLower",       "string"},
            {"StringReplace",       "int"},
            {"StringFormat",        "string"},
            {"StringGetChar",       "int"},
            {"StringGetCharacter",  "int"},
            {"IntegerToString",     "string"},
            {"DoubleToString",      "string"},
            {"DoubleToStr",         "string"},
            {"StringToInteger",     "int"},
            {"StringToDouble",      "double"},
            {"CharToStr",           "string"},
            {"CharToString",        "string"},
            {"ShortToString",       "string"},
            // ── Arrays ────────────────────────────────────────
            {"ArraySize",           "int"},
            {"ArrayResize",         "int"},
            {"ArrayInitialize",     "int"},
            {"ArrayCopy",           "int"},
            {"ArrayMaximum",        "int"},
            {"ArrayMinimum",        "int"},
            {"ArraySort",           "int"},
            {"ArrayFree",           "void"},
            {"ArraySetAsSeries",    "void"},
            // ── Chart ─────────────────────────────────────────
            {"ChartID",             "int"},
            {"ChartPeriod",         "int"},
            {"ChartSymbol",         "string"},
            {"ChartRedraw",         "void"},
            {"ChartSetInteger",     "bool"},
            {"ChartSetDouble",      "bool"},
            {"ChartSetString",      "bool"},
            {"ChartGetInteger",     "int"},
            {"ChartGetDouble",      "double"},
            {"ChartGetString",      "string"},
            {"ChartWindowFind",     "int"},
            {"WindowFind",          "int"},
            {"WindowFirstVisibleBar", "int"},
            {"WindowBarsPerChart",  "int"},
            {"WindowPriceMin",      "double"},
            {"WindowPriceMax",      "double"},
            {"WindowIsVisible",     "bool"},
            {"WindowPriceOnDropped", "double"},
            {"WindowTimeOnDropped",  "datetime"},
            {"WindowXOnDropped",     "int"},
            {"WindowYOnDropped",     "int"},
            // ── Technical indicators ──────────────────────────
            {"iMA",                 "double"},
            {"iRSI",                "double"},
            {"iBands",              "double"},
            {"iMACD",               "double"},
            {"iStochastic",         "double"},
            {"iATR",                "double"},
            {"iADX",                "double"},
            {"iCCI",                "double"},
            {"iMomentum",           "double"},
            {"iWPR",                "double"},
            {"iBarShift",           "int"},
            {"iBars",               "int"},
            {"iHighest",            "int"},
            {"iHighest2",           "int"},
            {"iLowest",             "int"},
            {"Highest",             "int"},
            {"Lowest",              "int"},
            // ── Account / order info ──────────────────────────
            {"AccountBalance",          "double"},
            {"AccountEquity",           "double"},
            {"AccountFreeMargin",       "double"},
            {"AccountMargin",           "double"},
            {"AccountProfit",           "double"},
            {"AccountNumber",           "int"},
            {"AccountCurrency",         "string"},
            {"AccountCompany",          "string"},
            {"AccountName",             "string"},
            {"AccountLeverage",         "int"},
            {"AccountStopoutLevel",     "double"},
            {"AccountStopoutMode",      "int"},
            {"AccountFreeMarginCheck",  "double"},
            {"AccountFreeMarginMode",   "int"},
            {"AccountInfoDouble",       "double"},
            {"AccountInfoInteger",      "int"},
            {"AccountInfoString",       "string"},
            {"OrderSend",               "int"},
            {"OrderClose",              "bool"},
            {"OrderModify",             "bool"},
            {"OrderDelete",             "bool"},
            {"OrderSelect",             "bool"},
            {"OrdersTotal",             "int"},
            {"OrdersHistoryTotal",      "int"},
            {"OrderTicket",             "int"},
            {"OrderSymbol",             "string"},
            {"OrderType",               "int"},
            {"OrderLots",               "double"},
            {"OrderOpenPrice",          "double"},
            {"OrderClosePrice",         "double"},
            {"OrderStopLoss",           "double"},
            {"OrderTakeProfit",         "double"},
            {"OrderProfit",             "double"},
            {"OrderOpenTime",           "datetime"},
            {"OrderCloseTime",          "datetime"},
            {"OrderComment",            "string"},
            {"OrderMagicNumber",        "int"},
            {"OrderExpiration",         "datetime"},
            {"OrderCommission",         "double"},
            {"OrderSwap",               "double"},
            {"OrderPrint",              "void"},
            // ── Utility ───────────────────────────────────────
            {"Print",               "void"},
            {"Comment",             "void"},
            {"Alert",               "void"},
            {"printf",              "void"},
            {"PlaySound",           "void"},
            {"SendMail",            "void"},
            {"SendNotification",    "void"},
            {"MessageBox",          "int"},
            {"GetLastError",        "int"},
            {"ResetLastError",      "void"},
            {"Sleep",               "void"},
            {"RefreshRates",        "void"},
            {"IsTradeAllowed",      "bool"},
            {"IsTesting",           "bool"},
            {"IsOptimization",      "bool"},
            {"IsDemo",              "bool"},
            {"IsConnected",         "bool"},
            {"IsExpertEnabled",     "bool"},
            {"IsStopped",           "bool"},
            {"IsTradeContextBusy",  "bool"},
            {"IsVisualMode",        "bool"},
            {"GetTickCount",        "int"},
            {"UninitializeReason",  "int"},
            {"TerminalInfoInteger", "int"},
            {"TerminalInfoDouble",  "double"},
            {"TerminalInfoString",  "string"},
            {"GlobalVariableSet",   "datetime"},
            {"GlobalVariableGet",   "double"},
            {"GlobalVariableDel",   "bool"},
            {"GlobalVariableDelete","bool"},
            {"GlobalVariableCheck", "bool"},
            // ── Symbol info ───────────────────────────────────
            {"SymbolInfoDouble",    "double"},
            {"SymbolInfoInteger",   "int"},
            {"SymbolInfoString",    "string"},
            {"SeriesInfoInteger",   "int"},
            // ── Copy functions ────────────────────────────────
            {"CopyClose",           "int"},
            {"CopyHigh",            "int"},
            {"decDateTradeDay",     "datetime"},
            {"IndicatorCounted",    "int"},
            {"iCustom",             "double"},
            // ── C math aliases (lowercase) ────────────────────
            {"fabs",                "double"},
            {"ceil",                "double"},
            {"floor",               "double"},
            {"fmod",                "double"},
            {"fmin",                "double"},
            {"fmax",                "double"},
            {"sqrt",                "double"},
            {"pow",                 "double"},
            {"sin",                 "double"},
            {"cos",                 "double"},
            {"tan",                 "double"},
            {"log",                 "double"},
            {"log10",               "double"},
            {"exp",                 "double"},
            {"rand",                "int"},
            {"srand",               "void"},
            {"MathArctan2",         "double"},
            // ── Extended indicators ───────────────────────────
            {"iOsMA",               "double"},
            {"iStdDev",             "double"},
            {"iEnvelopes",          "double"},
            {"iDeMarker",           "double"},
            {"iForce",              "double"},
            {"iBWMFI",              "double"},
            {"iRVI",                "double"},
            {"iAO",                 "double"},
            {"iOBV",                "double"},
            {"iSAR",                "double"},
            {"iIchimoku",           "double"},
            {"iGator",              "double"},
            {"iAlligator",          "double"},
            // ── File I/O ──────────────────────────────────────
            {"FileOpen",            "int"},
            {"FileClose",           "void"},
            {"FileReadString",      "string"},
            {"FileReadNumber",      "double"},
            {"FileReadDouble",      "double"},
            {"FileReadInteger",     "int"},
            {"FileWriteString",     "int"},
            {"FileWrite",           "int"},
            {"FileWriteDouble",     "int"},
            {"FileWriteInteger",    "int"},
            {"FileDelete",          "bool"},
            {"FileIsExist",         "bool"},
            {"FileIsEnding",        "bool"},
            {"FileSize",            "long"},
            {"FileFlush",           "void"},
            {"FileTell",            "long"},
            {"FileSeek",            "bool"},
            {"FileCopy",            "bool"},
            {"FileMove",            "bool"},
            // ── Type / enum helpers ───────────────────────────
            {"ColorToString",       "string"},
            {"StringToColor",       "int"},
            {"TypeNameOf",          "string"},
            {"typename",            "string"},
            {"EnumToString",        "string"},
            {"C",                   "int"},
            // ── Extended string functions ─────────────────────
            {"StringInit",          "bool"},
            {"StringSplit",         "int"},
            {"StringSetCharacter",  "bool"},
            {"StrToDouble",         "double"},
            {"StrToInteger",        "int"},
            // ── Time function aliases ─────────────────────────
            {"TimeLocal",           "datetime"},
            {"TimeGMT",             "datetime"},
            {"DayOfWeek",           "int"},
            {"DayOfYear",           "int"},
            {"Day",                 "int"},
            {"Month",               "int"},
            {"Year",                "int"},
            {"Hour",                "int"},
            {"Minute",              "int"},
            {"Seconds",             "int"},
            // ── Event / OnTimer ───────────────────────────────
            {"EventSetTimer",       "bool"},
            {"EventKillTimer",      "void"},
            {"EventSetMillisecondTimer", "bool"},
            // ── Account extended ──────────────────────────────
            {"AccountServer",       "string"},
            {"AccountCredit",       "double"},
            // ── Array extended ────────────────────────────────
            {"ArrayBsearch",        "int"},
            {"ArrayFill",           "void"},
            {"ArrayRange",          "int"},
            {"ArrayIsDynamic",      "bool"},
            {"ArrayIsSeries",       "bool"},
            // ── Copy extended ─────────────────────────────────
            {"CopyLow",             "int"},
            {"CopyOpen",            "int"},
            {"CopyTime",            "int"},
            {"CopyTickVolume",      "int"},
            {"CopyRates",           "int"},
            {"CopySpread",          "int"},
            // ── Global variables extended ─────────────────────
            {"GlobalVariableSetOnCondition", "bool"},
            {"GlobalVariableTemp",  "bool"},
            {"GlobalVariableTime",  "datetime"},
            {"GlobalVariablesDeleteAll", "bool"},
            {"GlobalVariablesTotal", "int"},
            // ── Chart extended ────────────────────────────────
            {"WindowsTotal",        "int"},
            {"ChartNavigate",       "bool"},
            {"ChartOpen",           "long"},
            {"ChartClose",          "bool"},
            {"ChartFirst",          "long"},
            {"ChartNext",           "long"},
            {"ChartWindowOnDropped","int"},
            {"ObjectGetTimeByValue","datetime"},
            {"ObjectGetValueByTime","double"},
            // ── MQL5 string / array conversion ────────────────
            {"CharArrayToString",   "string"},
            {"StringToCharArray",   "int"},
            {"ShortArrayToString",  "string"},
            {"StringToShortArray",  "int"},
            // ── MQL5 built-in vars as functions ───────────────
            {"_Period",             "int"},
            {"_Symbol",             "string"},
        };

        // Every row becomes a built-in whose body forwards the call, by the same name, to
        // runtime.executeBuiltInFunction; the second column is only the declared return type.
        for (String[] def : funcDefs) {
            // Copied into final locals so the lambda can capture this row's name and type.
            final String fname = def[0];
            final String ftype = def[1];
            // The lambda converts each argument with bslValueToObject, runs the runtime's
            // implementation and wraps the result with objectToBSLValue, so a null result becomes
            // the int 0.
            BSLFunction fn = BSLFunction.builtIn(fname, ftype,
                (args, env) -> {
                    // Convert BSLValue args to raw Objects for runtime
                    List<Object> rawArgs = new ArrayList<>();
                    // Arguments keep their order; arrays go through as BSLValue wrappers, not as
                    // Java arrays.
                    for (BSLValue bv : args) {
                        rawArgs.add(bslValueToObject(bv));
                    }
                    // The name captured from the table selects the runtime implementation, so the
                    // table and the runtime must agree on spelling.
                    Object result = runtime.executeBuiltInFunction(fname, rawArgs);
                    // The runtime result is wrapped back into a BSLValue before the script sees
                    // it.
                    return objectToBSLValue(result);
                }
            );
            // Each definition goes into the environment created by this parse.
            environment.defineFunction(fn);
        }

        // ── Override specific functions that need special bridge handling ──
        // Bid/Ask: return the current runtime values
        environment.defineFunction(BSLFunction.builtIn("Bid", "double",
            (args, env) -> BSLValue.fromDouble(runtime.getBid())));
        // Bid and Ask are defined again here, after the generic loop, with bodies that read the
        // runtime's price at call time instead of forwarding by name.
        environment.defineFunction(BSLFunction.builtIn("Ask", "double",
            (args, env) -> BSLValue.fromDouble(runtime.getAsk())));

        // SetIndexBuffer: auto-bind BSL array to runtime buffer
        environment.defineFunction(BSLFunction.builtIn("SetIndexBuffer", "bool",
            (args, env) -> {
                // Fewer than two arguments returns false and binds nothing.
                if (args.length < 2) return BSLValue.fromBool(false);
                // The buffer index is truncated from the numeric argument, so 1.9 selects buffer
                // 1.
                int bufIdx = (int) args[0].asLong();
                // Only indices 0 through 31 are bound; any other index returns false without
                // touching the runtime.
                if (bufIdx >= 0 && bufIdx < 32) {
                    // The array is sized from the current candle count, and 1000 is used when
                    // there are no candles yet.
                    int bars = runtime.getCandleCount();
                    if (bars <= 0) bars = 1000;

                    // Create array and store in environment
                    BSLValue[] arr = new BSLValue[bars];
                    // A new zero-filled array is created for the buffer; none of the script's
                    // array contents is copied into it.
                    for (int i = 0; i < bars; i++) arr[i] = BSLValue.fromDouble(0.0);
                    BSLValue arrayVal = BSLValue.fromArray(arr);

                    // A repeated call for the same index replaces the earlier binding.
                    bufferArrayBindings.put(bufIdx, arrayVal);

                    // If 3rd arg is a string (array name in BSL), register it in environment
                    String arrayName = null;
                    // The interpreter appends the array's name as the last argument, after an
                    // optional INDICATOR_DATA; without a name the buffer binds no script variable.
                    if (args.length >= 3 && args[args.length - 1].isString()) {
                        // For the arguments (0, array, INDICATOR_DATA, "ExtBuf") the name is
                        // ExtBuf; for (0, array) there is no third argument and so no name.
                        arrayName = args[args.length - 1].asString();
                    }
                    // An empty name is treated the same as no name.
                    if (arrayName != null && !arrayName.isEmpty()) {
                        // The script variable is overwritten with the bound array, so later writes
                        // to it reach the map entry that is synced after each tick.
                        environment.setVariable(arrayName, arrayVal);
                        // Growth uses this name to rebind the variable when the bar count
                        // increases.
                        bufferArrayNames.put(bufIdx, arrayName);
                        // The interpreter writes changed built-in arguments back to their
                        // variables, so the argument must hold the bound array too.
                        args[1] = arrayVal;
                        // Logs the index, the bound variable name and the array length.
                        System.out.println("📌 SetIndexBuffer(" + bufIdx + ") → " + arrayName + "[] | bars=" + bars);
                    } else {
                        System.out.println("📌 SetIndexBuffer(" + bufIdx + ") bound (no var name) | bars=" + bars);
                    }

                    // Also register in runtime buffers
                    List<Object> rawArgs = new ArrayList<>();
                    // The runtime receives the index and the name, or __ast_buffer_N when no name
                    // is known, so it also keeps its own record of the buffer.
                    rawArgs.add(bufIdx);
                    rawArgs.add(arrayName != null ? arrayName : ("__ast_buffer_" + bufIdx));
                    // The runtime's own SetIndexBuffer handler runs before the bridge sets the
                    // row.
                    runtime.executeBuiltInFunction("SetIndexBuffer", rawArgs);
                    // Done after the runtime call, so the row holds a new zeroed array of bars
                    // length whatever that call stored there.
                    runtime.getBuffers()[bufIdx] = new double[bars];
                    // True only when the index was in range and the binding was made.
                    return BSLValue.fromBool(true);
                }
                // Out-of-range indices are reported to the script as false.
                return BSLValue.fromBool(false);
            }));
    }

    // ══════════════════════════════════════════════════════════
    // 6. REGISTER ALL CONSTANTS FROM runtime.getVariablesMap()
    // ══════════════════════════════════════════════════════════
    private void registerAllConstants() {
        // Only names accepted by isConstantName are copied; every copy is declared with type int,
        // while the stored value keeps the kind objectToBSLValue gives it, so a Double stays a
        // double value.
        Map<String, Object> vars = runtime.getVariablesMap();
        for (Map.Entry<String, Object> entry : vars.entrySet()) {
            String name  = entry.getKey();
            Object value = entry.getValue();
            // Names that fail the test, such as lower-case ones, are not exposed to the script.
            if (isConstantName(name)) {
                // A null entry becomes the int 0.
                BSLValue bslVal = objectToBSLValue(value);
                // Defined after the built-in functions and before the market arrays and inputs.
                environment.defineVariable(name, "int", bslVal);
            }
        }
    }

    /**
     * Accepts a name by any of three rules: a known prefix, a capitalised word, or an
     * all-upper-case name without a parenthesis. Null or empty names are rejected first.
     */
    private boolean isConstantName(String name) {
        if (name == null || name.isEmpty()) return false;
        // Prefix check, case-sensitive, including the lower-case clr prefix; OBJPROP_COLOR and
        // clrRed both pass here.
        if (name.startsWith("OBJ_") || name.startsWith("OBJPROP_") ||
            name.startsWith("DRAW_") || name.startsWith("STYLE_") ||
            name.startsWith("PRICE_") || name.startsWith("PERIOD_") ||
            name.startsWith("MODE_")  || name.startsWith("OP_") ||
            name.startsWith("CORNER_") || name.startsWith("ANCHOR_") ||
            name.startsWith("CHART_") || name.startsWith("CHARTEVENT_") ||
            name.startsWith("ENUM_") || name.startsWith("SYMBOL_") ||
            name.startsWith("TERMINAL_") || name.startsWith("ACCOUNT_") ||
            name.startsWith("ORDER_") || name.startsWith("POSITION_") ||
            name.startsWith("SERIES_") || name.startsWith("INDICATOR_") ||
            name.startsWith("PLOT_") || name.startsWith("CLR_") ||
            name.startsWith("clr") || name.startsWith("TIME_"))
            return true;
        // Capitalised-word rule: Open and Symbol pass, while Ab (only two chars) and open do not.
        if (name.length() > 2 &&
            Character.isUpperCase(name.charAt(0)) &&
            Character.isLowerCase(name.charAt(1)))
            return true;
        // All-caps rule: EMPTY_VALUE and A1 pass, a single char such as X does not, and neither
        // does anything containing a parenthesis.
        if (name.equals(name.toUpperCase()) && name.length() > 1 && !name.contains("("))
            return true;
        // Everything else, such as myVar, is left out.
        return false;
    }

    // ── market arrays ─────────────────────────────────────────
    private void registerMarketDataArrays() {
        // The price arrays start empty and are filled only when updateMarketDataArrays finds
        // candles.
        environment.defineVariable("Open",   "double[]",   BSLValue.fromArray(new BSLValue[0]));
        environment.defineVariable("High",   "double[]",   BSLValue.fromArray(new BSLValue[0]));
        environment.defineVariable("Low",    "double[]",   BSLValue.fromArray(new BSLValue[0]));
        environment.defineVariable("Close",  "double[]",   BSLValue.fromArray(new BSLValue[0]));
        environment.defineVariable("Volume", "long[]",     BSLValue.fromArray(new BSLValue[0]));
        environment.defineVariable("Time",   "datetime[]", BSLValue.fromArray(new BSLValue[0]));
        // Scalars here are snapshots taken at parse time; Bars, Bid, Ask, Point, Digits, Symbol
        // and Period are refreshed by updateMarketDataArrays.
        environment.defineVariable("Bars",   "int",        BSLValue.fromInt(runtime.getCandleCount()));
        environment.defineVariable("Bid",    "double",     BSLValue.fromDouble(runtime.getBid()));
        environment.defineVariable("Ask",    "double",     BSLValue.fromDouble(runtime.getAsk()));
        environment.defineVariable("Point",  "double",     BSLValue.fromDouble(runtime.getPoint()));
        environment.defineVariable("Digits", "int",        BSLValue.fromInt(runtime.getDigits()));
        // A null symbol name becomes an empty string; Symbol and _Symbol share the same value.
        String symName = runtime.getSymbolName() != null ? runtime.getSymbolName() : "";
        environment.defineVariable("Symbol", "string", BSLValue.fromString(symName));
        environment.defineVariable("_Symbol", "string", BSLValue.fromString(symName));
        environment.defineVariable("Period", "int", BSLValue.fromInt(runtime.getTimeframe()));
        environment.defineVariable("_Period","int", BSLValue.fromInt(runtime.getTimeframe()));
        // IndicatorCounted is defined as a variable fixed at 0 here, and also exists as a built-in
        // function.
        environment.defineVariable("IndicatorCounted", "int", BSLValue.fromInt(0));

        // ── Built-in constants ──────────────────────────────
        environment.defineVariable("True",  "bool",   BSLValue.fromBool(true));
        // Both capitalised and lower-case spellings of the boolean constants are defined.
        environment.defineVariable("true",  "bool",   BSLValue.fromBool(true));
        environment.defineVariable("False", "bool",   BSLValue.fromBool(false));
        environment.defineVariable("false", "bool",   BSLValue.fromBool(false));
        environment.defineVariable("NULL",  "int",    BSLValue.fromInt(0));
        // EMPTY_VALUE is Integer.MAX_VALUE stored as a double, 2147483647.0.
        environment.defineVariable("EMPTY_VALUE", "double", BSLValue.fromDouble(Integer.MAX_VALUE));
        // EMPTY and INVALID_HANDLE are both -1.
        environment.defineVariable("EMPTY", "int",    BSLValue.fromInt(-1));
        // WHOLE_ARRAY is 0.
        environment.defineVariable("WHOLE_ARRAY", "int", BSLValue.fromInt(0));
        // Fixed value, not taken from the runtime.
        environment.defineVariable("INVALID_HANDLE", "int", BSLValue.fromInt(-1));
    }

    /**
     * Rebuilds every price array from the runtime's candle list on each call; called by runInit
     * and by every runStart.
     */
    private void updateMarketDataArrays() {
        // The list is read in its stored order; index 0 is taken as the oldest candle.
        List<OhlcData> candles = runtime.getCandles();

        // With no candles, nothing is updated: arrays and scalars such as Bid and Bars keep their
        // previous values.
        if (candles == null || candles.isEmpty()) {
            return;
        }

        // All six arrays share this length, which also becomes Bars.
        int size = candles.size();

        // New arrays on every call, so a script holding a reference from an earlier tick keeps the
        // old data.
        BSLValue[] opens  = new BSLValue[size];
        BSLValue[] highs  = new BSLValue[size];
        BSLValue[] lows   = new BSLValue[size];
        BSLValue[] closes = new BSLValue[size];
        BSLValue[] volumes = new BSLValue[size];
        BSLValue[] times  = new BSLValue[size];

        // Series order: index 0 = newest (last), index size-1 = oldest (first)
        // This matches MQL4/MQL5 AsSeries behavior where Open[0] = current bar
        for (int i = 0; i < size; i++) {
            // Reversal example with 3 candles: candle 0 goes to slot 2, candle 1 to slot 1, and
            // candle 2, the newest, to slot 0.
            int seriesIdx = size - 1 - i;  // Reverse: oldest to newest → series newest to oldest
            // Each candle fills the same slot in all six arrays.
            OhlcData c = candles.get(i);
            opens[seriesIdx]  = BSLValue.fromDouble(c.getOpen());
            highs[seriesIdx]  = BSLValue.fromDouble(c.getHigh());
            lows[seriesIdx]   = BSLValue.fromDouble(c.getLow());
            closes[seriesIdx] = BSLValue.fromDouble(c.getClose());
            // Volume is stored as a long.
            volumes[seriesIdx] = BSLValue.fromLong(c.getVolume());
            // A candle with no time gets 0; otherwise BSLTimeFunctions converts it to the script's
            // datetime value.
            times[seriesIdx]  = BSLValue.fromLong(
                    c.getTime() != null ? BSLTimeFunctions.toBslTime(c.getTime()) : 0L);
        }

        // Always use setVariable (not defineVariable) to override existing array variables.
        environment.setVariable("Open",   BSLValue.fromArray(opens));
        // Each array is stored with setVariable, replacing the previous array of the same name.
        environment.setVariable("High",   BSLValue.fromArray(highs));
        environment.setVariable("Low",    BSLValue.fromArray(lows));
        environment.setVariable("Close",  BSLValue.fromArray(closes));
        environment.setVariable("Volume", BSLValue.fromArray(volumes));
        environment.setVariable("Time",   BSLValue.fromArray(times));

        // Update scalars
        double realBid = runtime.getBid();
        // Bars always equals the length of the arrays just built, which matches rates_total in
        // runStart.
        environment.setVariable("Bars",   BSLValue.fromInt(size));
        // Bid and Ask variables are refreshed here, while the Bid and Ask functions read the
        // runtime at call time.
        environment.setVariable("Bid",    BSLValue.fromDouble(realBid));
        environment.setVariable("Ask",    BSLValue.fromDouble(runtime.getAsk()));
        environment.setVariable("Point",  BSLValue.fromDouble(runtime.getPoint()));
        // Point and Digits are re-read on every call, so symbol changes in the runtime are picked
        // up.
        environment.setVariable("Digits", BSLValue.fromInt(runtime.getDigits()));
        environment.setVariable("Symbol", BSLValue.fromString(runtime.getSymbolName()));
        // Period comes from the runtime's timeframe; _Period and _Symbol are not refreshed here.
        environment.setVariable("Period", BSLValue.fromInt(runtime.getTimeframe()));
    }

    // ── input parameters ─────────────────────────────────────
    private void registerInputParameters() {
        // Runs once per parse, before the program's top-level code, with the type label input for
        // every entry.
        Map<String, Object> inputs = runtime.getInputParameters();
        // Each value is converted with objectToBSLValue, so a null input becomes the int 0.
        for (Map.Entry<String, Object> entry : inputs.entrySet()) {
            BSLValue val = objectToBSLValue(entry.getValue());
            environment.defineVariable(entry.getKey(), "input", val);
        }
    }

    /**
     * Public, and called by runInit on every init; it requires the environment, so it can only be
     * used after parseAndPrepare has created one.
     */
    public void updateInputParameters() {
        // Reads the runtime's current input map, so edits made there since the parse are applied.
        Map<String, Object> inputs = runtime.getInputParameters();
        for (Map.Entry<String, Object> entry : inputs.entrySet()) {
            BSLValue val = objectToBSLValue(entry.getValue());
            // Uses defineGlobalVariable, unlike the initial registration, with the same input type
            // label.
            environment.defineGlobalVariable(entry.getKey(), "input", val);
        }
    }

    // ── conversion helpers ────────────────────────────────────

    /** Extract raw Object from BSLValue; arrays are passed through as BSLValue */
    private Object bslValueToObject(BSLValue v) {
        // Null, the null kind and void all become Java null for the runtime.
        if (v == null || v.isNull() || v.isVoid()) return null;
        // Strings and booleans pass through as Java String and Boolean.
        if (v.isString()) return v.asString();
        if (v.isBool())   return v.asBool();
        // Arrays are handed over as the BSLValue itself, so the runtime works on the script's
        // array object.
        if (v.isArray())  return v;
        // Everything else is read as a double.
        double d = v.asDouble();
        // Whole numbers within int range are passed as Integer
        if (d == Math.floor(d) && !Double.isInfinite(d) && Math.abs(d) < Integer.MAX_VALUE) {
            // 3.0 becomes Integer 3, 2.5 stays a Double, 3e9 stays a Double because it is outside
            // int range, and NaN stays a Double because NaN never equals its floor.
            return (int) d;
        }
        // Fractional, infinite, NaN and large values go to the runtime as Double.
        return d;
    }

    /** Wrap Object back into BSLValue */
    static BSLValue objectToBSLValue(Object obj) {
        // Null becomes the int 0, so built-ins that return nothing give the script 0.
        if (obj == null)                    return BSLValue.fromInt(0);
        // BSLValues, such as arrays passed through, are returned unchanged.
        if (obj instanceof BSLValue)       return (BSLValue) obj;
        if (obj instanceof Integer)        return BSLValue.fromInt((Integer) obj);
        // Long keeps its integral kind; Float is widened to a double below.
        if (obj instanceof Long)           return BSLValue.fromLong((Long) obj);
        if (obj instanceof Double)         return BSLValue.fromDouble((Double) obj);
        if (obj instanceof Float)          return BSLValue.fromDouble(((Float) obj).doubleValue());
        if (obj instanceof Boolean)        return BSLValue.fromBool((Boolean) obj);
        if (obj instanceof String)         return BSLValue.fromString((String) obj);
        // Any other Number subtype, such as Short, is widened to a double.
        if (obj instanceof Number)         return BSLValue.fromDouble(((Number) obj).doubleValue());
        // Anything else is turned into its toString text.
        return BSLValue.fromString(obj.toString());
    }

    // ── helpers ──────────────────────────────────────────────

    /** Safely read a variable from the BSL environment. Returns null if not found. */
    private BSLValue getEnvVar(String name) {
        // Any exception from the lookup is swallowed and null is returned; the OnCalculate call
        // replaces null with an empty array.
        try {
            return environment.getVariable(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Number of user-defined functions in the parsed AST */
    public int countUserFunctions() {
        // Returns 0 before any parse, and otherwise counts the function declarations in the last
        // AST.
        if (programAST == null) return 0;
        int count = 0;
        for (BSLASTNodes.ASTNode decl : programAST.getDeclarations())
            if (decl instanceof BSLASTNodes.FunctionDeclarationNode) count++;
        // The count covers only function declaration nodes, not built-ins.
        return count;
    }

    /** Whether source was successfully parsed into AST */
    public boolean isParsed() { return parsed; }

    /** Access to the environment */
    public BSLEnvironment getEnvironment() { return environment; }

    /** Access to the interpreter (e.g. for direct callFunction) */
    public BSLInterpreter getInterpreter() { return interpreter; }
}
