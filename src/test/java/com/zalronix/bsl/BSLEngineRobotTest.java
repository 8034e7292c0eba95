/*
 * Exercises the BSL runtime through the BSLEngine singleton. Robot sources are written to
 * Trading/Probe.bsl under a temporary home, attached on EURUSD, ticked once and inspected through
 * their variables, then detached. Other tests call BSLTradingBridge for point, digits and pending
 * orders, BSLExecutor for the path with live trading off, and BSLFileManager for a file round trip
 * under a German locale. The engine, bridge and file manager are shared singletons, so attached
 * robots are detached and the injected pending order is cleared in finally blocks.
 */
package com.zalronix.bsl;

import com.zalronix.bsl.runtime.BSLContext;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.bsl.runtime.BSLEnvironment;
import com.zalronix.bsl.runtime.BSLExecutor;
import com.zalronix.bsl.runtime.BSLFileManager;
import com.zalronix.bsl.runtime.BSLTradingBridge;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.integration.StandIn;
import com.zalronix.platform.PlatformPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/** A robot attached through BSLEngine runs OnTick with the robot built-ins on its chart candles. */
class BSLEngineRobotTest {

    /**
     * OnTick stores each result in a global so the test can read it from the interpreter's
     * environment after a single tick.
     */
    private static final String ROBOT =
        "double hi, lo, custom;\n" +
        "int OnInit() { return 0; }\n" +
        "void OnTick() {\n" +
        "    hi = iHighest(NULL, 0, MODE_HIGH, 3, 0);\n" +
        "    lo = iLowest(NULL, 0, MODE_LOW, 3, 0);\n" +
        "    custom = iCustom(NULL, 0, \"CloseEcho\", 0, 1);\n" +
        "}\n";

    /** Buffer b0 copies close[]; iCustom reads buffer 0 at the given shift. */
    private static final String CLOSE_ECHO =
        "double b0[5];\n" +
        "int OnCalculate(const int rates_total, const int prev_calculated, const double &time[],\n" +
        "                const double &open[], const double &high[], const double &low[], const double &close[],\n" +
        "                const long &tick_volume[], const int &spread[]) {\n" +
        "    for (int i = 0; i < rates_total; i++) b0[i] = close[i];\n" +
        "    return rates_total;\n" +
        "}\n";

    private static String savedHome;

    @BeforeAll
    static void home() throws Exception {
        savedHome = System.getProperty("user.home");
        // The temp home must be in place before getIndicatorsDir is called, so CloseEcho.bsl is
        // written to the Indicators folder that iCustom("CloseEcho") is expected to read.
        System.setProperty("user.home", Files.createTempDirectory("bslrobot").toString());
        Files.writeString(new File(PlatformPaths.getIndicatorsDir(), "CloseEcho.bsl").toPath(), CLOSE_ECHO);
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", savedHome);
    }

    /**
     * Builds an hourly bar on one fixed day with volume 100; only the hour and the prices vary
     * between bars.
     */
    private static OhlcData bar(int hour, double open, double high, double low, double close) {
        return new OhlcData(LocalDateTime.of(2024, 1, 1, hour, 0), open, high, low, close, 100);
    }

    @Test
    void robotBuiltInsReadTheRightBars() throws Exception {
        File robot = new File(new File(PlatformPaths.getAppDataDir(), "Trading"), "Probe.bsl");
        Files.writeString(robot.toPath(), ROBOT);
        // Oldest first; shift 0 is the last bar. Highest high is at shift 1, lowest low at shift 2.
        List<OhlcData> candles = List.of(
            bar(0, 1.10, 1.20, 1.05, 1.15),
            bar(1, 1.12, 1.22, 1.06, 1.18),
            bar(2, 1.28, 1.30, 1.00, 1.26),
            bar(3, 1.22, 1.50, 1.20, 1.33),
            bar(4, 1.30, 1.40, 1.25, 1.35));

        BSLEngine engine = BSLEngine.getInstance();
        // attachRobot returns null when attaching fails, for example when OnInit fails (see
        // robotWhoseOnInitFailsIsNotStarted).
        String id = engine.attachRobot(robot, "EURUSD", new BSLEngine.RobotSettings());
        assertNotNull(id);
        try {
            // Candles are set after attach and before the first tick, which reads them through
            // iHighest, iLowest and iCustom.
            engine.setCandleData(id, candles);
            BSLEngine.RobotInstance inst = engine.getRobot(id);
            assertTrue(inst.useInterpreter, "robot runs in the full interpreter");
            inst.interpreter.callOnTick();

            BSLEnvironment env = inst.interpreter.getEnvironment();
            // Over shifts 0, 1 and 2 the highs are 1.40, 1.50 and 1.30, so the highest is at shift
            // 1. The lows are 1.25, 1.20 and 1.00, so the lowest is at shift 2. Buffer 0 at shift
            // 1 is the hour-3 close, 1.33.
            assertEquals(1, env.getVariable("hi").asInt(), "iHighest(MODE_HIGH, count 3)");
            assertEquals(2, env.getVariable("lo").asInt(), "iLowest(MODE_LOW, count 3)");
            assertEquals(1.33, env.getVariable("custom").asDouble(), 1e-9, "iCustom close[] at shift 1");
        } finally {
            engine.detachRobot(id);
        }
    }

    /** Attaches the robot source on EURUSD, runs OnTick once and returns the robot's variables. */
    private static BSLEnvironment tickOnce(String source) throws Exception {
        File robot = new File(new File(PlatformPaths.getAppDataDir(), "Trading"), "Probe.bsl");
        Files.writeString(robot.toPath(), source);
        BSLEngine engine = BSLEngine.getInstance();
        String id = engine.attachRobot(robot, "EURUSD", new BSLEngine.RobotSettings());
        assertNotNull(id);
        try {
            // No candles are set here, so these probes must not depend on chart data; the
            // environment is taken before detachRobot runs in finally, and the caller reads it
            // afterwards.
            engine.getRobot(id).interpreter.callOnTick();
            return engine.getRobot(id).interpreter.getEnvironment();
        } finally {
            engine.detachRobot(id);
        }
    }

    @Test
    void symbolInfoConstantsSelectTheirProperty() throws Exception {
        BSLEnvironment env = tickOnce(
            "double pt, vmin; int dg;\n" +
            "void OnTick() {\n" +
            "    pt = SymbolInfoDouble(Symbol(), SYMBOL_POINT);\n" +
            "    vmin = SymbolInfoDouble(Symbol(), SYMBOL_VOLUME_MIN);\n" +
            "    dg = SymbolInfoInteger(Symbol(), SYMBOL_DIGITS);\n" +
            "}\n");
        // EURUSD quotes five digits, so one point is 0.00001.
        assertEquals(0.00001, env.getVariable("pt").asDouble(), 1e-12, "EURUSD point");
        assertEquals(0.01, env.getVariable("vmin").asDouble(), 1e-12, "minimum volume");
        assertEquals(5, env.getVariable("dg").asInt(), "EURUSD digits");
    }

    @Test
    void pointIsOneStepOfTheLastDigit() {
        BSLTradingBridge bridge = BSLTradingBridge.getInstance();
        // The bridge is a shared singleton and nothing resets its symbol, so it stays on USDJPY
        // after this test.
        bridge.setCurrentSymbol("USDJPY");
        // Three digits give a point of 10^-3 = 0.001.
        assertEquals(0.001, bridge.getPoint(), 1e-12, "three-digit yen pair");
        assertEquals(3, bridge.getDigits());
    }

    @Test
    void ctradeSendsNoOrderWhileAutoTradingIsOff() throws Exception {
        // Precondition: auto trading is off in the engine; the test relies on that state rather
        // than setting it.
        assertFalse(BSLEngine.getInstance().isAutoTradingEnabled());
        BSLEnvironment env = tickOnce(
            "bool sent = true; int err = -1;\n" +
            "void OnTick() {\n" +
            "    CTrade trade = new CTrade();\n" +
            "    ResetLastError();\n" +
            "    sent = trade.Buy(0.1);\n" +
            "    err = GetLastError();\n" +
            "}\n");
        // sent starts true and err starts at -1, so both must have been overwritten: Buy returned
        // false and GetLastError reported 0.
        assertFalse(env.getVariable("sent").asBool());
        assertEquals(0, env.getVariable("err").asInt(), "the order never reached the bridge");
    }

    @Test
    void methodCallOnBuiltInClassKeepsItsArgumentVariable() throws Exception {
        BSLEnvironment env = tickOnce(
            "int magic = 7;\n" +
            "void OnTick() {\n" +
            "    CTrade trade = new CTrade();\n" +
            "    trade.SetExpertMagicNumber(magic);\n" +
            "}\n");
        // Passing a global to a built-in class method must leave that variable at 7.
        assertEquals(7, env.getVariable("magic").asInt());
    }

    @Test
    void robotWhoseOnInitFailsIsNotStarted() throws Exception {
        File robot = new File(new File(PlatformPaths.getAppDataDir(), "Trading"), "Probe.bsl");
        Files.writeString(robot.toPath(), "int OnInit() { return INIT_FAILED; }\nvoid OnTick() { }\n");
        String id = BSLEngine.getInstance().attachRobot(robot, "EURUSD", new BSLEngine.RobotSettings());
        // Detaches when attach unexpectedly succeeded, so a failing assertion leaves no robot
        // attached.
        if (id != null) BSLEngine.getInstance().detachRobot(id);
        assertNull(id, "a failed OnInit is reported as a failed attach");
    }

    @Test
    void detachingARobotKeepsThePendingOrdersOfOtherSymbols() throws Exception {
        BSLTradingBridge bridge = BSLTradingBridge.getInstance();
        // Reads the bridge's private localPendingOrders list by field name and adds a GBPUSD order
        // to it directly.
        List<BSLTradingBridge.LocalPendingOrder> local = StandIn.privateField(bridge, "localPendingOrders");
        local.add(new BSLTradingBridge.LocalPendingOrder(1, "GBPUSD", 2, 0.1, 1.2, 0, 0, "other robot", 0));
        try {
            // Attaching and then detaching a EURUSD robot must not drop the pending orders of
            // other symbols.
            tickOnce("void OnTick() { }\n");
            assertEquals(1, bridge.getLocalPendingOrders("GBPUSD").size(), "the GBPUSD robot's order stays");
        } finally {
            // Cleared because the bridge singleton outlives this test.
            local.clear();
        }
    }

    /** Runs OnTick with live trading off: a send that is reached leaves error 4109 and sends nothing. */
    private static int fallbackTickError(String body) {
        BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();
        // With live trading off, an OrderSend that is reached records error 4109 instead of
        // sending, so the last error shows whether any send ran.
        settings.allowLiveTrading = false;
        BSLExecutor executor = new BSLExecutor(new BSLContext("EURUSD", settings));
        // The body is wrapped in OnTick and run without any attach or candle data.
        executor.parse("void OnTick() {\n" + body + "\n}\n");
        executor.callOnTick();
        return executor.getLastError();
    }

    @Test
    void fallbackExecutorDoesNotSendAGuardedOrder() {
        // Both guards are expected to be false for EURUSD, so the single-statement send and the
        // braced send are both skipped and the error stays 0.
        assertEquals(0, fallbackTickError(
            "if (Bid > 1000) OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0);\n" +
            "if (Bid > 1000) {\n    OrderSend(Symbol(), OP_SELL, 0.1, Bid, 3, 0, 0);\n}"),
            "no guarded OrderSend was reached");
    }

    @Test
    void fallbackExecutorSkipsCommentsButNotTheCodeAfterThem() {
        assertEquals(0, fallbackTickError("/* OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0); */"),
            "a send inside a block comment is not reached");
        // The line comment ends at the newline, so the OrderSend on the next line runs and leaves
        // 4109.
        assertEquals(4109, fallbackTickError("// buy\nOrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0);"),
            "a send after a comment line is reached");
    }

    @Test
    void robotFileKeepsItsNumbersWhenReopenedForReadAndWrite() {
        BSLFileManager files = BSLFileManager.getInstance();
        Locale saved = Locale.getDefault();
        // The German locale writes decimals with a comma, so a locale-dependent format or parse
        // would break the 1.25 round trip.
        Locale.setDefault(Locale.GERMANY);
        try {
            int h = files.fileOpen("Probe.txt", BSLFileManager.FILE_WRITE | BSLFileManager.FILE_TXT);
            files.fileWriteDouble(h, 1.25, 2);
            files.fileClose(h);
            // Opening with both the read and write flags must keep the stored value readable as
            // 1.25.
            h = files.fileOpen("Probe.txt", BSLFileManager.FILE_READ | BSLFileManager.FILE_WRITE | BSLFileManager.FILE_TXT);
            assertEquals(1.25, files.fileReadDouble(h), 1e-9, "value written with a decimal point survives the reopen");
            files.fileClose(h);
        } finally {
            Locale.setDefault(saved);
            // Restores the locale and deletes the file even when an assertion above fails.
            files.fileDelete("Probe.txt");
        }
    }
}
