/*
 * Each test runs BSL source through BSLLexer.tokenize and then BSLParser.parse. Tests that run
 * code hand the program to a BSLInterpreter built over an environment that
 * BSLStandardLibrary.registerAll has filled. execute comes before callOnStart, so OnStart runs
 * against the declarations the program made. Results are read back from captured standard output
 * or from globals in the BSLEnvironment, and each test picks values for which a wrong binding,
 * branch or conversion gives a different number. BSLValue arithmetic and equality are also checked
 * directly, without a script.
 */
package com.zalronix.bsl;

import com.zalronix.bsl.core.BSLASTNodes;
import com.zalronix.bsl.core.BSLLexer;
import com.zalronix.bsl.core.BSLParser;
import com.zalronix.bsl.core.BSLToken;
import com.zalronix.bsl.runtime.BSLEnvironment;
import com.zalronix.bsl.runtime.BSLInterpreter;
import com.zalronix.bsl.runtime.BSLStandardLibrary;
import com.zalronix.bsl.runtime.BSLValue;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A BSL script goes through lexer, parser and interpreter and prints what it computed. */
class BSLInterpreterTest {

    /**
     * Expected output, traced: the loop skips even i and adds 1 + 3 + 5 + 7 + 9 = 25 up to LIMIT
     * 10; Factorial(5) = 120; 0xFF & Mask is 0xFF & 0x0F = 15; avg = 25 / 5.0 = 5.0, which is
     * above 4.5, so the ternary picks "high". The #property line, the line comment and the block
     * comment must lex and parse without errors.
     */
    private static final String SCRIPT =
        "#property strict\n" +
        "#define LIMIT 10\n" +
        "input int Mask = 0x0F; // hex input\n" +
        "/* a block\n   comment */\n" +
        "int Factorial(int n) { if (n <= 1) return 1; return n * Factorial(n - 1); }\n" +
        "void OnStart() {\n" +
        "    int sum = 0;\n" +
        "    for (int i = 1; i <= LIMIT; i++) { if (i % 2 == 0) continue; sum += i; }\n" +
        "    double avg = sum / 5.0;\n" +
        "    string s = \"sum=\" + IntegerToString(sum) + \"\\tfact=\" + IntegerToString(Factorial(5));\n" +
        "    Print(s, \" masked=\", 0xFF & Mask, \" avg=\", avg > 4.5 ? \"high\" : \"low\");\n" +
        "}\n";

    @Test
    void scriptComputesAndPrints() {
        BSLLexer lexer = new BSLLexer(SCRIPT);
        List<BSLToken> tokens = lexer.tokenize();
        // The message supplier builds the error text only when the assertion fails.
        assertFalse(lexer.hasErrors(), () -> lexer.getErrors().toString());
        // The last token is checked rather than the token count, which changes with the script.
        assertEquals(BSLToken.TokenType.EOF, tokens.get(tokens.size() - 1).getType());

        BSLParser parser = new BSLParser(tokens, "test.bsl");
        BSLASTNodes.ProgramNode program = parser.parse();
        assertFalse(parser.hasErrors(), () -> parser.getErrors().toString());

        BSLEnvironment env = new BSLEnvironment();
        BSLStandardLibrary.registerAll(env);
        BSLInterpreter interpreter = new BSLInterpreter(env);

        // System.out is swapped for an autoflushing stream over a byte buffer so that Print output
        // can be searched. The finally block puts the saved stream back even when the script
        // throws, so later tests print to the console again.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // execute handles the top-level declarations first; callOnStart then runs OnStart
            // against the same environment.
            interpreter.execute(program);
            interpreter.callOnStart();
        } finally {
            System.setOut(saved);
        }
        String printed = out.toString();
        // The expected text keeps the tab from "\t" and expects a space between the " masked="
        // argument and the value 15.
        assertTrue(printed.contains("sum=25\tfact=120"), printed);
        assertTrue(printed.contains("masked= 15"), printed);
        assertTrue(printed.contains("avg= high"), printed);
    }

    @Test
    void methodCallBindsEachArgumentToItsParameter() {
        // r = Diff(7, 2) is 7 - 2 = 5. Binding the arguments in reverse order would give -5, so
        // the check tells the two apart.
        BSLParser parser = new BSLParser(new BSLLexer(
            "class Calc {\n" +
            "public:\n" +
            "    int Diff(int a, int b) { return a - b; }\n" +
            "};\n" +
            "int r;\n" +
            "void OnStart() { Calc c = new Calc(); r = c.Diff(7, 2); }\n").tokenize(), "method.bsl");
        BSLASTNodes.ProgramNode program = parser.parse();
        assertFalse(parser.hasErrors(), () -> parser.getErrors().toString());
        BSLEnvironment env = new BSLEnvironment();
        BSLStandardLibrary.registerAll(env);
        BSLInterpreter interpreter = new BSLInterpreter(env);
        interpreter.execute(program);
        interpreter.callOnStart();
        assertEquals(5, env.getVariable("r").asInt());
    }

    @Test
    void directiveAloneOnItsLineKeepsTheNextLine() {
        // The source holds an empty #ifdef DEBUG ... #endif block and one declaration. Exactly one
        // declaration after parsing shows that the line after #endif was not swallowed along with
        // the directive.
        BSLParser parser = new BSLParser(new BSLLexer("#ifdef DEBUG\n#endif\nint kept = 1;\n").tokenize(), "test.bsl");
        BSLASTNodes.ProgramNode program = parser.parse();
        assertFalse(parser.hasErrors(), () -> parser.getErrors().toString());
        assertEquals(1, program.getDeclarations().size(), "the line after #endif is parsed");
    }

    @Test
    void localPointerDeclarationParses() {
        // CTrade is not declared in the script, so this checks only that a pointer local of an
        // undeclared class name parses.
        BSLParser parser = new BSLParser(new BSLLexer("void OnStart() { CTrade *trade; }\n").tokenize(), "test.bsl");
        parser.parse();
        assertFalse(parser.hasErrors(), () -> parser.getErrors().toString());
    }

    @Test
    void lexerReportsBadTokensWithTheirLine() {
        BSLLexer lexer = new BSLLexer("int a = 1;\nstring s = \"open;\nint b = 2 @ 3;\n");
        lexer.tokenize();
        assertEquals(2, lexer.getErrors().size(), lexer.getErrors().toString());
        assertEquals(2, lexer.getErrors().get(0).getLine());
        assertEquals(3, lexer.getErrors().get(1).getLine());
    }

    @Test
    void longRemainderAndColourEquality() {
        // 5,000,000,000 = 7 × 714,285,714 + 2, so the remainder is 2; the dividend does not fit in
        // an int.
        assertEquals(2L, BSLValue.fromLong(5_000_000_000L).modulo(BSLValue.fromInt(7)).asLong());
        // The divisor 2^32 does not fit in 32 bits either; as a long, 10 % 4294967296 is 10.
        assertEquals(10L, BSLValue.fromInt(10).modulo(BSLValue.fromLong(1L << 32)).asLong());
        // Colours with different values compare unequal, and equal values compare equal.
        assertFalse(BSLValue.fromColor(0xFF0000).equal(BSLValue.fromColor(0x0000FF)).asBool());
        assertTrue(BSLValue.fromColor(0xFF0000).equal(BSLValue.fromColor(0xFF0000)).asBool());
    }

    /** Parses and runs a script through OnStart, failing on any parse error. */
    private static BSLEnvironment runOnStart(String source) {
        BSLParser parser = new BSLParser(new BSLLexer(source).tokenize(), "test.bsl");
        BSLASTNodes.ProgramNode program = parser.parse();
        assertFalse(parser.hasErrors(), () -> parser.getErrors().toString());
        BSLEnvironment env = new BSLEnvironment();
        BSLStandardLibrary.registerAll(env);
        BSLInterpreter interpreter = new BSLInterpreter(env);
        // Exceptions from execute or OnStart reach the caller; the const test below relies on
        // this.
        interpreter.execute(program);
        interpreter.callOnStart();
        return env;
    }

    @Test
    void classWithConstructorAndDestructorParsesAndConstructs() {
        // The constructor stores 5 in r. Finding r still 5 after OnStart shows that the
        // constructor ran with its argument and that the destructor's -1 was not left in r.
        BSLEnvironment env = runOnStart("int r;\n" +
            "class CFoo {\n" +
            "public:\n" +
            "    CFoo(int v) { r = v; }\n" +
            "    ~CFoo() { r = -1; }\n" +
            "};\n" +
            "void OnStart() { CFoo f = new CFoo(5); }\n");
        assertEquals(5, env.getVariable("r").asInt());
    }

    @Test
    void hexMaskAboveSignedMaximumParses() {
        // Sixteen F digits set all 64 bits, which is -1 as a signed long. The literal is above
        // Long.MAX_VALUE, so it must not be rejected as out of range.
        BSLEnvironment env = runOnStart("ulong mask = 0xFFFFFFFFFFFFFFFF;\n");
        assertEquals(-1L, env.getVariable("mask").asLong());
    }

    @Test
    void continueInSwitchSkipsTheFollowingCases() {
        // Trace: i = 0 falls to default, giving r = 1; i = 1 hits continue, which starts the next
        // loop pass and skips default; i = 2 gives r = 2. A continue that fell through to default
        // would give 3.
        BSLEnvironment env = runOnStart("int r;\n" +
            "void OnStart() { for (int i = 0; i < 3; i++) { switch (i) { case 1: continue; default: r += 1; } } }\n");
        assertEquals(2, env.getVariable("r").asInt());
    }

    @Test
    void classFieldsDeclaredTogetherAreKept() {
        // Both names in a comma-separated field declaration must become fields of the class.
        BSLEnvironment env = runOnStart("class C {\npublic:\n    int a, b;\n};\n");
        assertTrue(env.getBSLClass("C").hasField("a") && env.getBSLClass("C").hasField("b"));
    }

    @Test
    void methodDoesNotTakeTheSlotOfAFreeFunction() {
        // The free function and the method share the name OnStart. r = 1 shows that callOnStart
        // ran the free function and that the method declared after it did not replace it.
        BSLEnvironment env = runOnStart("int r;\n" +
            "void OnStart() { r = 1; }\n" +
            "class C {\npublic:\n    void OnStart() { r = 2; }\n};\n");
        assertEquals(1, env.getVariable("r").asInt());
    }

    @Test
    void constInOneFunctionLeavesAVariableOfTheSameNameElsewhereAssignable() {
        // Setup's const n sets r = 5. OnStart's own n is assigned 7, so r = 5 + 7 = 12. The const
        // mark on one n must not make the other n read-only.
        BSLEnvironment env = runOnStart("int r;\n" +
            "void Setup() { const int n = 5; r = n; }\n" +
            "void OnStart() { Setup(); int n = 1; n = 7; r += n; }\n");
        assertEquals(12, env.getVariable("r").asInt());
        // Assigning to a const inside its own function must throw at run time.
        assertThrows(RuntimeException.class, () -> runOnStart("void OnStart() { const int k = 1; k = 2; }\n"));
    }

    @Test
    void functionMacroComputesItsExpression() {
        // MIN(7, 3) expands to ((7) < (3) ? (7) : (3)), which is 3; stored in a double global it
        // reads 3.0.
        BSLEnvironment env = runOnStart("#define MIN(a,b) ((a) < (b) ? (a) : (b))\n" +
            "double r;\n" +
            "void OnStart() { r = MIN(7, 3); }\n");
        assertEquals(3.0, env.getVariable("r").asDouble());
    }

    @Test
    void structFieldsDeclaredTogetherParse() {
        BSLEnvironment env = runOnStart("struct Quote { double bid, ask; };\n");
        assertTrue(env.getBSLClass("Quote").hasField("bid") && env.getBSLClass("Quote").hasField("ask"));
    }

    @Test
    void stringDefineKeepsItsText() {
        // EA_NAME is replaced by the string literal, so s holds the text without its quotes.
        BSLEnvironment env = runOnStart("#define EA_NAME \"Trend EA\"\n" +
            "string s;\n" +
            "void OnStart() { s = EA_NAME; }\n");
        assertEquals("Trend EA", env.getVariable("s").asString());
    }

    @Test
    void hexAndExponentDefinesAreNumbers() {
        // MASK is 0x10 = 16, so m = 17; BIG is 1e3 = 1000, so b = 1001. A define read as text or
        // as 0 would give a different value.
        BSLEnvironment env = runOnStart("#define MASK 0x10\n#define BIG 1e3\n" +
            "long m; double b;\n" +
            "void OnStart() { m = MASK + 1; b = BIG + 1; }\n");
        assertEquals(17L, env.getVariable("m").asLong());
        assertEquals(1001.0, env.getVariable("b").asDouble());
    }
}
